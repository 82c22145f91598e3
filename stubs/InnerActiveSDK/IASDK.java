/*
 * Stand-in for the ad SDK (InnerActiveSDK.IASDK), which can't be had here. It shows no ads:
 * start and displayAd answer 0 (success), and each call writes a line to the console.
 */
package InnerActiveSDK;

import javax.microedition.midlet.MIDlet;

public final class IASDK {
    public static int start(MIDlet midlet) {
        System.out.println("IASDK: start " + midlet.getClass().getName());
        return 0;
    }

    public static int displayAd() {
        System.out.println("IASDK: displayAd");
        return 0;
    }

    public static void exitApp() {
        System.out.println("IASDK: exitApp");
    }
}
