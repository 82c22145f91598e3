package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/** Runs the MIDlet headless in the test JVM and plays it the way a user does: keys, taps, forms. */
final class Harness {
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once and waits for the main menu. */
    static void start() throws Exception {
        if (Main.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.Main" });
        }
        await(() -> GameEngine.state == 0 && Display.getDisplay(Main.instance).getCurrent() == Main.canvas);
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A press long enough for a frame to see it, then the release. */
    static void key(int code) throws Exception {
        Main.canvas.keyPressed(code);
        Thread.sleep(120);
        Main.canvas.keyReleased(code);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        Main.canvas.pointerPressed(x, y);
        Main.canvas.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Chooses a menu item by its key, moving with the down key and firing. */
    static void choose(String item) throws Exception {
        await(() -> GameEngine.state == 0 && Display.getDisplay(Main.instance).getCurrent() == Main.canvas);
        int index = ((Vector) get(GameEngine.class, "menuItems")).indexOf(item);
        assertTrue(item, index >= 0);
        while ((Integer) get(GameEngine.class, "selection") != index) {
            key(-2);
        }
        key(-5);
    }

    /** Back to the menu from a game, a dialog, a message or a form. */
    static void toMenu() throws Exception {
        await(() -> {
            if (Display.getDisplay(Main.instance).getCurrent() instanceof Form) {
                command(Command.BACK);
            } else if (GameEngine.state != 0) {
                key(dialogOpen() ? -5 : -7);
            }
            return GameEngine.state == 0 && Display.getDisplay(Main.instance).getCurrent() == Main.canvas;
        });
    }

    static boolean dialogOpen() throws Exception {
        return (Boolean) get(GameBoard.class, "dialogOpen");
    }

    static Form form() throws Exception {
        await(() -> Display.getDisplay(Main.instance).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(Main.instance).getCurrent();
    }

    /** Gives the shown form's command of that type to its listener, as its soft key does. */
    static void command(int type) throws Exception {
        Form form = form();
        CommandListener listener = (CommandListener) call(Displayable.class, form, "getCommandListener");
        for (Object c : (Vector) call(Displayable.class, form, "getCommands")) {
            if (((Command) c).getCommandType() == type) {
                listener.commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError("no command " + type);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class<?> owner, Object target, String name) throws Exception {
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    static int boardState() throws Exception {
        return (Integer) get(GameBoard.class, "state");
    }
}
