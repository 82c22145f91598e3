/*
 * Checks scoring, levels, game over, saving, awards, resource reading and text helpers by calling
 * GameBoard, GameEngine and ResourceInputStream directly from the test thread, setting and reading
 * private fields by reflection. Each board test calls startGame first, so the tests need no order
 * between them, though award flags and the saved game stay shared statics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on; the board is driven from the test while the MIDlet sits in its menu. */
public class GameRulesTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    @Test
    public void fourRowsClearedScoreAndRaiseTheLevel() throws Exception {
        // With every award already held, no award can be granted during the drop.
        Arrays.fill(GameBoard.awardFlags, (byte) 1);
        GameBoard.startGame(false);
        int[][][] shapes = (int[][][]) get(GameBoard.class, "pieceShapes");
        set(GameBoard.class, "currentPieceType", 6);
        set(GameBoard.class, "currentPiece", shapes[6]);
        int cellSize = (Integer) get(GameBoard.class, "cellSize");
        // The upright bar fills the second column of its shape.
        int gap = ((Integer) get(GameBoard.class, "pieceX") - (Integer) get(GameBoard.class, "boardX")) / cellSize + 2;
        int[] bits = (int[]) get(GameBoard.class, "columnBits");
        // Row 1 is blank after startGame, so its value serves as the empty row, whatever bits it
        // keeps set.
        int empty = bits[1];
        for (int row = 1; row <= 4; row++) {
            // Rows 1 to 4 are full except for the bar's column, so the bar completes all four.
            bits[row] = ~(1 << gap);
        }
        // Row 5 holds one block; after the clear it should fall to row 1, which shows that row 1
        // is the bottom.
        bits[5] = empty | 2;
        // 90 plus 10 for the drop is exactly 100, so the score > 100 test below also waits for the
        // row clear; with 700 for four rows it ends at 800.
        GameBoard.score = 90;
        set(GameBoard.class, "state", 5);
        // update is called from the test thread until the board takes keys again with the clear
        // scored.
        await(() -> {
            GameBoard.update();
            return boardState() == 2 && GameBoard.score > 100;
        });
        // 10 for the hard drop, 700 for four rows: 800 reaches level 2 and speeds the fall.
        assertEquals(800, GameBoard.score);
        assertEquals(2, get(GameBoard.class, "level"));
        assertEquals(4, get(GameBoard.class, "bonus"));
        assertEquals(449L, get(GameBoard.class, "baseFallDelay"));
        assertEquals(empty | 2, bits[1]);
        assertEquals(empty, bits[2]);
    }

    @Test
    public void aHardDropThatOverflowsEndsTheGame() throws Exception {
        Arrays.fill(GameBoard.awardFlags, (byte) 1);
        GameBoard.startGame(false);
        int[] bits = (int[]) get(GameBoard.class, "columnBits");
        // Every row is full but for its first column, so none clears and the piece overflows.
        for (int row = 1; row <= 18; row++) {
            // ~2 leaves only bit 1, the first column, open in all 18 rows.
            bits[row] = ~2;
        }
        set(GameBoard.class, "state", 5);
        await(() -> {
            GameBoard.update();
            // The loop runs until the board leaves state 5; game over is state 3.
            return boardState() != 5;
        });
        assertEquals(3, boardState());
    }

    @Test
    public void aBulkReadPastTheEndOfAResourceCountsWhatItCopies() throws Exception {
        InputStream plain = Main.getResource("/font0.dat");
        int size = 0;
        // The byte count comes from the plain resource stream, reading one byte at a time.
        while (plain.read() != -1) {
            size++;
        }
        ResourceInputStream in = new ResourceInputStream("/font0.dat");
        in.read();
        // After one single read, asking for 10 bytes more than remain returns size - 1, the count
        // actually copied, and the next bulk read gives -1.
        assertEquals(size - 1, in.read(new byte[size + 10]));
        assertEquals(-1, in.read(new byte[10]));
    }

    @Test
    public void theSaveRecordRestoresTheGame() throws Exception {
        GameBoard.startGame(false);
        int[] bits = (int[]) get(GameBoard.class, "columnBits");
        // Cells 4 to 7 of row 1 and one grid colour are set so the restore has content beyond an
        // empty board to compare.
        bits[1] |= 0x0F0;
        ((int[][]) get(GameBoard.class, "cellGrid"))[0][4] = 5;
        GameBoard.score = 1234;
        int[] savedBits = bits.clone();
        Object type = get(GameBoard.class, "currentPieceType");
        Object x = get(GameBoard.class, "pieceX");
        // pause(true) writes the save and makes the game resumable; startGame(true) then reads it
        // back over the zeroed score.
        GameBoard.pause(true);
        assertTrue(GameEngine.canResume);
        GameBoard.score = 0;
        GameBoard.startGame(true);
        assertEquals(1234, GameBoard.score);
        assertArrayEquals(savedBits, (int[]) get(GameBoard.class, "columnBits"));
        assertEquals(5, ((int[][]) get(GameBoard.class, "cellGrid"))[0][4]);
        assertEquals(type, get(GameBoard.class, "currentPieceType"));
        assertEquals(x, get(GameBoard.class, "pieceX"));
    }

    @Test
    public void awardsGrantOneTierAtATimeAndTheLastOneForAll() {
        Arrays.fill(GameBoard.awardFlags, (byte) 0);
        // Awards 12 to 14 are tiers of one kind: each earning call grants only the next, so the
        // first call sets 12 and the second 13.
        assertEquals("Award: Two clears of 2 rows in a row", GameBoard.awardIfEarned(12, false, true, true, true));
        assertEquals(1, GameBoard.awardFlags[12] + GameBoard.awardFlags[13] + GameBoard.awardFlags[14]);
        GameBoard.awardIfEarned(12, false, true, true, true);
        assertEquals(1, GameBoard.awardFlags[13]);
        assertEquals(0, GameBoard.awardFlags[14]);
        // With the last flag false, nothing is granted and null comes back.
        assertNull(GameBoard.awardIfEarned(12, false, true, true, false));
        Arrays.fill(GameBoard.awardFlags, 0, 32, (byte) 1);
        // With flags 0 to 31 held, one grant yields two lines: award 32 and then flag 33, the
        // award for holding all.
        assertEquals("Award: Award 32\nAward: All awards", GameBoard.awardIfEarned(30, false, false, false, true));
        assertEquals(1, GameBoard.awardFlags[33]);
        byte[] incoming = new byte[34];
        Arrays.fill(GameBoard.awardFlags, (byte) 0);
        incoming[5] = 1;
        GameBoard.awardFlags[9] = 1;
        // mergeAwards ORs the incoming flags in, so award 5 arrives while award 9 is kept.
        GameBoard.mergeAwards(incoming);
        assertEquals(1, GameBoard.awardFlags[5] & GameBoard.awardFlags[9]);
    }

    @Test
    public void textIsWrappedIntoLinesOfWords() {
        TextFont font = new TextFont(0, Font.SIZE_MEDIUM);
        // The width fits "aaa bbb" exactly, so "ccc" starts a new line, the overlong word stays
        // whole on a line of its own, and "\n" forces a break.
        int width = font.stringWidth("aaa bbb");
        String[][] lines = GameEngine.wrapText("aaa bbb ccc\nddddddddddddddddddd e", font, width);
        assertEquals("[[aaa, bbb], [ccc], [ddddddddddddddddddd], [e]]", Arrays.deepToString(lines));
        // split keeps empty fields, including the leading one.
        assertArrayEquals(new String[] { "", "a", "", "b" }, GameEngine.split("|a||b", '|'));
        assertEquals("Award: x and x", GameEngine.replace("Award: %s0 and %s0", "%s0", "x"));
        // A missing key comes back as the key itself.
        assertEquals("no_such_key", GameEngine.getText("no_such_key"));
    }
}
