/*
 * Drives the running MIDlet through whole user journeys with Harness keys, taps and form commands,
 * then reads GameEngine and GameBoard statics by reflection to check each step. One MIDlet serves
 * every test, and the methods run by name from j01 to j12, so later tests inherit earlier state
 * such as the record store and bestScore. j12 ends the MIDlet and so must sort last. newGame and
 * hardDrop hold the waits that board state changes need, so a press never lands mid-transition.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game played as a user plays it, on the MIDlet as it runs; one MIDlet for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // start launches the emulator only while Main.instance is null, so a class run later in
        // the same JVM reuses this MIDlet.
        start();
    }

    @Before
    public void backToMenu() throws Exception {
        // The previous test may have left a game, dialog or form showing; toMenu keeps sending
        // back or fire until state 0 and the canvas return.
        toMenu();
    }

    /** New game from the menu, with any award dialog closed. */
    static void newGame() throws Exception {
        choose("menu_new");
        await(() -> GameEngine.state == 2);
        // One start can raise several award dialogs in a row (j07 forces one), so fire is pressed
        // until none is open.
        while (dialogOpen()) {
            key(-5);
        }
        await(() -> boardState() == 2);
    }

    /** A short press of down, once the board takes keys; an award dialog is closed instead. */
    static void hardDrop() throws Exception {
        // Board state 2 takes keys and 3 is game over; waiting for either, a dialog, or the engine
        // leaving state 2 keeps the press from landing mid-transition.
        await(() -> boardState() == 2 || boardState() == 3 || dialogOpen() || GameEngine.state != 2);
        if (dialogOpen()) {
            key(-5);
        } else if (boardState() == 2 && GameEngine.state == 2) {
            // Score and pieceY are taken before the press so the wait below can tell that the drop
            // finished.
            int score = GameBoard.score;
            int y = (Integer) get(GameBoard.class, "pieceY");
            key(-2);
            // A piece that lands while down is held is followed by a new one, higher up.
            await(() -> GameBoard.score > score || (Integer) get(GameBoard.class, "pieceY") < y || boardState() == 3);
        }
    }

    @Test
    public void j01_startShowsTheMenu() throws Exception {
        assertTrue(Main.started);
        assertEquals("New game", GameEngine.getText("menu_new"));
        // The item order fixes the index that choose steps to with the down key; menu_continue is
        // absent while no game can be resumed.
        assertEquals(Arrays.asList("menu_new", "menu_login", "menu_friend", "menu_exit"), get(GameEngine.class, "menuItems"));
    }

    @Test
    public void j02_menuKeysAndTaps() throws Exception {
        choose("menu_login");
        assertEquals("Registration", form().getTitle());
        command(Command.BACK);
        await(() -> Display.getDisplay(Main.instance).getCurrent() == Main.canvas);
        // Menu lines are twice the font height. For example, with height 10 and a 320-pixel
        // screen, lineH is 20 and top is (320 - 10 - 80) / 2 = 115, so the tap lands at 125, on
        // the first item; the wait for state 2 confirms it started a game.
        int lineH = ((TextFont) get(GameEngine.class, "font")).height * 2;
        int top = (GameCanvas.screenHeight - lineH / 2 - 4 * lineH) / 2;
        tap(GameCanvas.screenWidth / 2, top + lineH / 2);
        await(() -> GameEngine.state == 2);
    }

    @Test
    public void j03_playWithKeys() throws Exception {
        newGame();
        int x = (Integer) get(GameBoard.class, "pieceX");
        // Key -4 moves the piece right, as the assertion checks.
        key(-4);
        assertTrue((Integer) get(GameBoard.class, "pieceX") > x);
        Object piece = get(GameBoard.class, "currentPiece");
        // Fire swaps currentPiece for a different array, which assertNotSame detects.
        key(-5);
        assertNotSame(piece, get(GameBoard.class, "currentPiece"));
        hardDrop();
        // A single hard drop is worth 10 points; GameRulesTest counts it the same way.
        assertEquals(10, GameBoard.score);
    }

    @Test
    public void j04_playWithTouch() throws Exception {
        newGame();
        int x = (Integer) get(GameBoard.class, "pieceX");
        int y = GameCanvas.screenHeight / 3;
        // A 30-pixel drag to the right moves the piece right, like key -4.
        Main.canvas.pointerPressed(x, y);
        Main.canvas.pointerDragged(x + 30, y);
        Main.canvas.pointerReleased(x + 30, y);
        assertTrue((Integer) get(GameBoard.class, "pieceX") > x);
        Object piece = get(GameBoard.class, "currentPiece");
        tap(x, y);
        assertNotSame(piece, get(GameBoard.class, "currentPiece"));
        // The press is held for 150 ms before the 60-pixel downward drag; this gesture drops the
        // piece, and the wait expects the same 10 points as a keyed drop.
        Main.canvas.pointerPressed(x, y);
        Thread.sleep(150);
        Main.canvas.pointerDragged(x, y + 60);
        Main.canvas.pointerReleased(x, y + 60);
        await(() -> GameBoard.score == 10 && boardState() == 2);
        // A tap in the bottom-right corner leaves the game for the menu and keeps it resumable.
        tap(GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
        await(() -> GameEngine.state == 0 && GameEngine.canResume);
    }

    @Test
    public void j05_pauseAndContinue() throws Exception {
        newGame();
        hardDrop();
        // The clone keeps the board contents fixed, because the live array is compared again after
        // the game is restored.
        int[] bits = ((int[]) get(GameBoard.class, "columnBits")).clone();
        toMenu();
        assertTrue(GameEngine.canResume && GameBoard.hasSave());
        // Zeroing the score proves that continuing reads the 10 points back from the save.
        GameBoard.score = 0;
        choose("menu_continue");
        await(() -> GameEngine.state == 2);
        assertEquals(10, GameBoard.score);
        assertTrue(Arrays.equals(bits, (int[]) get(GameBoard.class, "columnBits")));
    }

    @Test
    public void j06_gameOverAsksTheNameThenFireRestarts() throws Exception {
        newGame();
        // Drops continue until something other than the canvas is shown: the name form that a new
        // best opens at game over.
        while (Display.getDisplay(Main.instance).getCurrent() == Main.canvas) {
            hardDrop();
        }
        command(Command.BACK);
        await(() -> GameEngine.state == 0);
        // Leaving that game over discards it, so nothing can be resumed and no save remains.
        assertFalse(GameEngine.canResume || GameBoard.hasSave());
        // No new best this time, so no score entry holds the restart back.
        set(GameEngine.class, "bestScore", 1000000);
        newGame();
        // The loop stops at board state 3, game over without a name form, because bestScore is out
        // of reach.
        while (boardState() != 3) {
            hardDrop();
        }
        // A drag after game over moves no piece and leaves the game over as it is.
        int x = (Integer) get(GameBoard.class, "pieceX");
        Main.canvas.pointerPressed(x, GameCanvas.screenHeight / 3);
        Main.canvas.pointerDragged(x + 30, GameCanvas.screenHeight / 3);
        Main.canvas.pointerReleased(x + 30, GameCanvas.screenHeight / 3);
        assertEquals(x, get(GameBoard.class, "pieceX"));
        assertEquals(3, boardState());
        // At game over, fire restarts the game at once with a zero score.
        key(-5);
        assertEquals(2, boardState());
        assertEquals(0, GameBoard.score);
    }

    @Test
    public void j07_awardDialogAndItsPersistence() throws Exception {
        Arrays.fill(GameBoard.awardFlags, (byte) 0);
        set(GameBoard.class, "gamesStarted", 1L);
        choose("menu_new");
        await(() -> (Boolean) get(GameBoard.class, "dialogOpen"));
        assertEquals(6, get(GameBoard.class, "dialogIcon"));
        key(-5);
        await(() -> boardState() == 2);
        toMenu();
        RecordStore store = RecordStore.openRecordStore("_set", false);
        // Record 1 of "_set" holds the award flags from byte 4 on, so award 6 sits at byte 10.
        assertEquals(1, store.getRecord(1)[4 + 6]);
        store.closeRecordStore();
        // Clearing the flag and calling loadSettings proves the flag comes back from the record
        // store.
        GameBoard.awardFlags[6] = 0;
        call(GameEngine.class, null, "loadSettings");
        assertEquals(1, GameBoard.awardFlags[6]);
    }

    @Test
    public void j10_tellAFriend() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Sent messages are written to System.out, so it is captured; finally restores it even if
        // a wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            // The second number contains a dash, which the SMS connection refuses, so only the
            // first number prints a line; both paths end in state 1, which fire dismisses.
            for (String number : new String[] { "+4455501", "55-01" }) {
                choose("menu_friend");
                ((TextField) form().get(0)).setString(number);
                command(Command.OK);
                await(() -> GameEngine.state == 1);
                key(-5);
            }
        } finally {
            System.setOut(console);
        }
        assertEquals("SMS to +4455501: " + GameEngine.getText("friend_text") + System.lineSeparator(), printed.toString());
    }

    @Test
    public void j11_hiddenGameWaitsForAKey() throws Exception {
        newGame();
        // hideNotify moves the board to state -1. showNotify alone does not resume play, as the
        // 100 ms check shows; only a key does.
        Main.canvas.hideNotify();
        await(() -> boardState() == -1);
        Main.canvas.showNotify();
        Thread.sleep(100);
        assertEquals(-1, boardState());
        key(-3);
        await(() -> boardState() == 2);
    }

    @Test
    public void j12_exitEndsTheMidlet() throws Exception {
        choose("menu_exit");
        // choose leaves the MIDlet stopped, so this must be the last test by name.
        await(() -> get(Main.class, "gameThread") == null);
        assertFalse(Main.started);
    }
}
