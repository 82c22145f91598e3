package unnamed;

import InnerActiveSDK.IASDK;

public final class AdSdk {
    public static boolean startSdk() {
        boolean started = false;
        try {
            int result = IASDK.start(Main.instance);
            started = result == 0;
        } catch (Throwable ignored) {
        }
        return started;
    }

    public static boolean showAd() {
        boolean visible = false;
        try {
            int result = IASDK.displayAd();
            visible = result == 0;
        } catch (Exception ignored) {
        }
        Main.sleepMillis(30L);
        return visible;
    }
}
