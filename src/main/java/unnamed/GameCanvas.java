/*
 * Full-screen canvas that passes painting to GameEngine.render and turns device input into static
 * state read elsewhere. Keys become a code in mappedKey, and keyUp records the release. OK and
 * SCREEN commands are replayed as soft-key presses. In engine state 2 pointer events go to
 * GameBoard; otherwise they feed MotionTracker and a tap/drag detector based on press time and
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener {
    /**
     * The _ALT codes start at 0 and are also matched as soft keys.
     */
    public static int LEFT_SOFT_KEY = -6;
    public static int LEFT_SOFT_KEY_ALT = 0;
    public static int RIGHT_SOFT_KEY = -7;
    public static int RIGHT_SOFT_KEY_ALT = 0;

    static boolean keyUp;
    public static int mappedKey = -1;
    /**
     * When true, OK commands act as the right soft key and SCREEN commands as the left.
     */
    static boolean swapSoftKeys;

    private static Command okCommand = new Command(" ", Command.OK, 1);
    private static Command cancelCommand = new Command(" ", Command.SCREEN, 2);

    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;

    /**
     * -1 means idle, 0 follows a quick tap and 1 a long-press drag; dragEndX and dragEndY hold the
     * point where it was recognised.
     */
    static int dragState = -1;
    static int dragEndX = -1;
    static int dragEndY = -1;
    private static long pressTime;
    private static int pressX;
    static int pressY;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is drawn before this returns.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Stored so render can draw through the static field; it is valid only during this call.
        graphics = g;
        GameEngine.render();
    }

    public final void commandAction(Command cmd, Displayable d) {
        int commandType = cmd.getCommandType();
        if (commandType == Command.OK || commandType == Command.SCREEN) {
            // XOR with swapSoftKeys: OK maps to the left soft key and SCREEN to the right, and
            // both are reversed when swapped.
            keyPressed(commandType == Command.OK ^ swapSoftKeys ? LEFT_SOFT_KEY : RIGHT_SOFT_KEY);
        }
    }

    protected final void keyPressed(int code) {
        keyUp = false;
        if (code == LEFT_SOFT_KEY || code == LEFT_SOFT_KEY_ALT) {
            mappedKey = 10;
            return;
        }
        if (code == RIGHT_SOFT_KEY || code == RIGHT_SOFT_KEY_ALT) {
            mappedKey = 11;
            return;
        }

        switch (code) {
            case KEY_POUND:
                mappedKey = 12;
                return;
            case KEY_STAR:
                mappedKey = 13;
                return;
            // Digits share codes with directions: 4/6/2/8 give 1/2/3/4 like LEFT/RIGHT/UP/DOWN, 5
            // gives 9 like FIRE, and 1/3/7/9 give 5/6/7/8.
            case KEY_NUM1:
                mappedKey = 5;
                return;
            case KEY_NUM2:
                mappedKey = 3;
                return;
            case KEY_NUM3:
                mappedKey = 6;
                return;
            case KEY_NUM4:
                mappedKey = 1;
                return;
            case KEY_NUM5:
                mappedKey = 9;
                return;
            case KEY_NUM6:
                mappedKey = 2;
                return;
            case KEY_NUM7:
                mappedKey = 7;
                return;
            case KEY_NUM8:
                mappedKey = 4;
                return;
            case KEY_NUM9:
                mappedKey = 8;
                return;
            default: {
                // Other keys fall back to the device's game action mapping
                int action = -1;
                // getGameAction throws for an invalid code; action then stays -1 and mappedKey is
                // left unchanged.
                try {
                    action = getGameAction(code);
                } catch (Exception ignored) {
                }
                switch (action) {
                    case UP:
                        mappedKey = 3;
                        return;
                    case LEFT:
                        mappedKey = 1;
                        return;
                    case RIGHT:
                        mappedKey = 2;
                        return;
                    case DOWN:
                        mappedKey = 4;
                        return;
                    case FIRE:
                        mappedKey = 9;
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    protected final void keyReleased(int code) {
        keyUp = true;
    }

    static boolean openUrl(String url) {
        try {
            return Main.instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (GameEngine.state == 2) {
            GameBoard.onPointerPressed(x, y);
        } else {
            // A new press is recorded only when no tap or drag is pending.
            if (dragState == -1) {
                pressX = x;
                pressY = y;
                dragState = -1;
                pressTime = Main.lastFrameTime;
                GameEngine.dragging = false;
            }
            MotionTracker.setInput(x, y, 1);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (GameEngine.state == 2) {
            GameBoard.onPointerReleased(x, y);
        } else {
            // A tap needs less than 300 between press and release in Main.lastFrameTime; for
            // example, 1000 to 1250 gives dragState 0 at the press point.
            if (Main.lastFrameTime - pressTime < 300L) {
                dragEndX = pressX;
                dragEndY = pressY;
                dragState = 0;
                GameEngine.dragging = true;
            } else {
                dragState = -1;
            }
            MotionTracker.setInput(x, y, 0);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (GameEngine.state == 2) {
            GameBoard.onPointerDragged(x, y);
        } else {
            // A drag starts only once per gesture: after more than 5 pixels of vertical movement
            // and at least 300 of frame time since the press. The press point is then moved to the
            // pointer.
            if (!GameEngine.dragging && Math.abs(y - pressY) > 5 && Main.lastFrameTime - pressTime >= 300L) {
                dragEndX = pressX = x;
                dragEndY = pressY = y;
                dragState = 1;
                GameEngine.dragging = true;
            }
            MotionTracker.setInput(x, y, 2);
        }
    }

    protected final void sizeChanged(int width, int height) {
        GameEngine.resize(width, height);
    }

    /**
     * Both commands have a blank label; commandAction turns them into soft-key presses.
     */
    public final void initCommands() {
        setCommandListener(this);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    /**
     * Returns null when the platform cannot build the image, for example when rgb is shorter than
     * width*height.
     */
    public static Image createImage(int[] rgb, int width, int height) {
        Image image = null;
        try {
            image = Image.createRGBImage(rgb, width, height, true);
        } catch (Exception ignored) {
        }
        return image;
    }

    public static void showScreen(Displayable displayable) {
        Display.getDisplay(Main.instance).setCurrent(displayable);
    }

    protected final void hideNotify() {
        GameEngine.onHide();
    }

    protected final void showNotify() {
        GameEngine.visible = true;
    }
}
