/*
 * Timer callback that starts the ad SDK. If that fails, the MIDlet is destroyed; otherwise the
 * game canvas is shown and Main.started is set.
 */
package unnamed;

import java.util.TimerTask;

final class ExitTimerTask extends TimerTask {
    private final Main main;

    ExitTimerTask(Main main) {
        this.main = main;
    }

    public final void run() {
        if (!AdSdk.startSdk()) {
            main.notifyDestroyed();
        } else {
            GameCanvas.showScreen(Main.canvas);
            Main.started = true;
        }
    }
}
