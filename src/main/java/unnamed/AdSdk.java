/*
 * Wraps the ad SDK's start and display calls. A zero return code becomes true, and any failure,
 * including a missing SDK class at start, becomes false.
 */
package unnamed;

import InnerActiveSDK.IASDK;

public final class AdSdk {
    public static boolean startSdk() {
        boolean started = false;
        try {
            started = IASDK.start(Main.instance) == 0;
        } catch (Throwable ignored) {
        }
        return started;
    }

    public static boolean showAd() {
        boolean visible = false;
        try {
            visible = IASDK.displayAd() == 0;
        } catch (Exception ignored) {
        }
        Main.sleepMillis(30L);
        return visible;
    }
}
