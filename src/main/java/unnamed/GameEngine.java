/*
 * Loads the strings, images, font and sounds, keeps one settings record and drives the screens
 * outside a game: a menu and a wrapped message, scrolled by keys or drags and drawn by render.
 * tick and render branch on the static state field and hand control to GameBoard while a game
 * runs. The hold field turns a pause request into a stopped game that waits for a key. init must
 * run before tick or render, and saveSettings writes the same fields in the same order that
 * loadSettings reads them. Text entry goes through a blocking form that commandAction completes,
 * and account work goes through AccountApi.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Starts, draws and joins the game: the strings, images, font and sounds, the settings record,
 * the menu and message screens, the forms, and the account calls.
 */
public final class GameEngine implements CommandListener {
    /** 0 the menu, 1 a message screen, 2 a game. */
    public static int state = -1;
    /**
     * Set in init from GameBoard.hasSave; refreshMenu offers menu_continue only when it is true.
     */
    public static boolean canResume;
    /**
     * Set when a game starts; pause marks a hold only while it is true.
     */
    public static boolean inGame;
    /**
     * onHide clears this; a stopped game resumes only while it is true.
     */
    public static boolean visible = true;
    /**
     * While this is set, tick scrolls the list by pointer movement and treats the drag's end as a
     * tap.
     */
    public static boolean dragging;
    public static int sizeClass;
    public static int iconSize;
    public static int gameId = 1;
    public static String language;
    public static boolean useGet;
    public static Image[] images;
    public static SoundBank music;

    /**
     * Record store that holds all saved settings in record 1.
     */
    private static final String SETTINGS_STORE = "_set";
    private static GameEngine instance;
    /**
     * Maps each key to its text from /strings.txt; getText falls back to the key itself.
     */
    private static Hashtable texts = new Hashtable();
    private static TextFont font;
    private static Vector menuItems;
    /**
     * The lines of the message on screen, each an array of words, as wrapText builds them.
     */
    private static String[][] messageLines;
    /**
     * True when the message on screen offers the score table on key 11.
     */
    private static boolean tableAction;
    /**
     * Index of the highlighted menu item; refreshMenu keeps it inside the list.
     */
    private static int selection;
    /**
     * Pixels the list is moved up; tick clamps it between 0 and the list's overflow.
     */
    private static int scrollY;
    /** 0 running, 1 asked to stop by hideNotify or pauseApp, 2 stopped until a key. */
    private static int hold;
    private static int bestScore;
    /**
     * Random non-negative id made on first start and stored; 0 means none yet.
     */
    private static int localId;
    private static String lastName = "";
    /**
     * Id the server returned for the last submitted score; it is sent again when the table is
     * asked for.
     */
    private static int recordId;
    /**
     * askText sets this and commandAction clears it; formAccepted then tells whether OK was
     * chosen.
     */
    private static boolean formPending;
    private static boolean formAccepted;

    public GameEngine() {
        // commandAction needs an instance, so askText registers the last one made as the form's
        // listener.
        instance = this;
    }

    /**
     * The order matters: texts must be filled before getText is first used, settings must be read
     * before hasCredentials decides whether to log in, and resize must set the screen size before
     * anything is drawn.
     */
    public static void init() throws Exception {
        InputStream in = Main.getResource("/strings.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole resource first so it can be decoded as UTF-8 in one piece.
        for (int b; (b = in.read()) != -1;) {
            bytes.write(b);
        }
        in.close();
        String[] lines = split(Codec.toText(bytes.toByteArray()), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // eq > 0 skips lines without '=' and lines starting with it. Key and value are
            // trimmed, so a carriage return before the newline is dropped. A later duplicate key
            // replaces the earlier one.
            if (eq > 0) {
                texts.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
        useGet = getText("yourcraft_use_get").equals("1");
        language = System.getProperty("microedition.locale");
        if (language == null) {
            language = "en";
        }
        // Only slots 0 and 18 to 22 are loaded here; the others stay null. The height of slot 0
        // sets iconSize.
        images = new Image[23];
        images[0] = Image.createImage("/img0.png");
        for (int i = 18; i <= 22; i++) {
            images[i] = Image.createImage("/img" + i + ".png");
        }
        iconSize = images[0].getHeight();
        GameBoard.textPainter = new BitmapFont();
        GameBoard.textPainter.load("/font");
        music = new SoundBank();
        font = new TextFont(0x00FFFFFF, Font.SIZE_MEDIUM);
        GameBoard.awardFlags = new byte[34];
        // Settings are read before the account URLs and commands are set up; the credentials they
        // hold decide at the end whether to authorize at once.
        loadSettings();
        AccountApi.loadUrls();
        Main.canvas.initCommands();
        resize(Main.canvas.getWidth(), Main.canvas.getHeight());
        canResume = GameBoard.hasSave();
        setScreen(0, true);
        refreshMenu();
        if (AccountApi.hasCredentials()) {
            authorize();
        }
    }

    /**
     * Reads record 1 in the order saveSettings writes it. Any failure, including a short record,
     * leaves the fields not yet read at their defaults and is ignored.
     */
    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                AccountApi.load(in);
                GameBoard.readState(in);
                bestScore = in.readInt();
                localId = in.readInt();
                lastName = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // With no id read, makes a random one; masking the sign bit keeps it non-negative. It is
        // saved at once so later starts reuse it.
        if (localId == 0) {
            localId = new Random().nextInt() & 0x7FFFFFFF;
            saveSettings();
        }
    }

    /**
     * Serialises AccountApi, GameBoard, the best score, the id and the name, in this order, which
     * loadSettings depends on. Record 1 is replaced if present; otherwise the data is added as the
     * first record. Errors are swallowed, so a failed save leaves the old record in place.
     */
    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            AccountApi.save(out);
            GameBoard.writeState(out);
            out.writeInt(bestScore);
            out.writeInt(localId);
            out.writeUTF(lastName);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int getLocalId() {
        return localId;
    }

    /**
     * Runs once per frame. In a game it updates GameBoard or steps the hold and then returns;
     * otherwise it turns the mapped key and the pointer into selection, scrolling and actions.
     */
    public static void tick() {
        MotionTracker.update();
        int key = GameCanvas.mappedKey;
        if (state == 2) {
            if (hold == 0) {
                GameBoard.update();
            } else if (hold == 1) {
                hold = 2;
                GameBoard.pause(false);
                music.stop();
            } else if (visible && key != -1) {
                hold = 0;
                GameCanvas.mappedKey = -1;
                GameBoard.resume(true);
            }
            return;
        }
        // Consumes the key for the menu and messages; the local copy is still used below.
        GameCanvas.mappedKey = -1;
        int count = state == 0 ? menuItems.size() : messageLines.length;
        int lineH = lineHeight();
        // dragState 0 marks a finished drag. The end point, relative to the list top, picks the
        // row: with lineH 32, y 70 selects item 2.
        if (dragging && GameCanvas.dragState == 0) {
            // A tap chooses the item under it; on a message it closes the message.
            int y = GameCanvas.dragEndY - contentTop(count);
            if (state == 1) {
                key = 9;
            } else if (y >= 0 && y < count * lineH) {
                selection = y / lineH;
                key = 9;
            }
        }
        // Any drag state other than 1 ends dragging and resets dragState to -1.
        if (dragging && GameCanvas.dragState != 1) {
            dragging = false;
            GameCanvas.dragState = -1;
        }
        if (dragging) {
            // Adds the pointer's upward movement since the last update.
            scrollY += MotionTracker.prevLastY - MotionTracker.lastY;
        }
        scrollY += MotionTracker.offsetY;
        if (state == 0 && (key == 3 || key == 4)) {
            // Wraps around: with 5 items, key 3 at item 0 gives (0 + 5 - 1) % 5 = 4, and key 4 at
            // item 4 gives 0. Adding count keeps the dividend positive.
            selection = (selection + count + (key == 3 ? -1 : 1)) % count;
            // Keeps the chosen item on the screen.
            int y = contentTop(count) + selection * lineH;
            if (y < 0) {
                scrollY += y;
            } else if (y + lineH > GameCanvas.screenHeight - font.height) {
                scrollY += y + lineH - GameCanvas.screenHeight + font.height;
            }
        }
        // The largest scroll puts the last line just above the command bar. When the list fits,
        // that bound is negative and the max makes the scroll 0.
        scrollY = Math.max(0, Math.min(scrollY, count * lineH - GameCanvas.screenHeight + font.height));
        // Keys 9, 10 and 11 close a message and return to the menu; key 11 also asks for the score
        // table when the message offered it.
        if (state == 1 && (key == 9 || key == 10 || key == 11)) {
            setScreen(0, true);
            if (key == 11 && tableAction) {
                AccountApi.submitRecord(getText("yourcraft_ugc_url"), gameId, lastName, recordId);
            }
        } else if (state == 0 && (key == 9 || key == 10)) {
            choose((String) menuItems.elementAt(selection));
        }
    }

    /**
     * Acts on the menu item's text key; continue and new differ only in the flag passed to
     * GameBoard.startGame.
     */
    private static void choose(String item) {
        if (item.equals("menu_continue") || item.equals("menu_new")) {
            hold = 0;
            inGame = true;
            GameBoard.startGame(item.equals("menu_continue"));
            state = 2;
        } else if (item.equals("menu_login")) {
            if (AccountApi.promptLogin(false)) {
                authorize();
            }
        } else if (item.equals("menu_logout")) {
            // The settings are saved at once, so the stored record matches the logged-out state.
            AccountApi.clearSession();
            saveSettings();
            refreshMenu();
        } else if (item.equals("menu_friend")) {
            String number = askText("friend_title", "friend_phone", "", TextField.PHONENUMBER);
            if (number != null) {
                // Whether SmsSender reports success picks the text key of the message.
                showMessage(getText(SmsSender.sendSms(number, getText("friend_text")) ? "friend_sent" : "friend_failed"), false);
            }
        } else if (item.equals("menu_exit")) {
            Main.started = false;
        }
    }

    /** Logs in or registers with the credentials AccountApi holds and merges the awards. */
    private static void authorize() {
        // Sends the local award flags. On success the returned flags are merged and saved; on
        // failure the error code picks the message and the session is dropped. The menu is rebuilt
        // either way so it shows login or logout.
        byte[] awards = AccountApi.authorize(true, false, GameBoard.awardFlags);
        if (AccountApi.authorized) {
            GameBoard.mergeAwards(awards);
            saveSettings();
        } else {
            showMessage(getText("yourcraft_err_" + AccountApi.errorCode), false);
            AccountApi.clearSession();
        }
        refreshMenu();
    }

    private static int lineHeight() {
        // Menu rows are two font lines high; message lines are one.
        return state == 0 ? font.height * 2 : font.height;
    }

    private static int contentTop(int count) {
        // Centres the block in the space above the command bar, or puts its top at 0 when it does
        // not fit, then moves it by scrollY. Example: screen 320, font 16 and 5 menu rows of 32
        // give (320 - 16 - 160) >> 1 = 72.
        return Math.max(0, (GameCanvas.screenHeight - font.height - count * lineHeight()) >> 1) - scrollY;
    }

    public static void render() {
        // menuItems stays null until init calls refreshMenu, so an earlier repaint draws nothing.
        if (menuItems == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        if (state == 2) {
            GameBoard.paint(g);
            return;
        }
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x00243B6C);
        g.fillRect(0, 0, w, h);
        int count = state == 0 ? menuItems.size() : messageLines.length;
        int lineH = lineHeight();
        int y = contentTop(count);
        for (int i = 0; i < count; i++, y += lineH) {
            if (state == 1) {
                font.drawLines(messageLines[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
                continue;
            }
            if (i == selection) {
                g.setColor(0x00425795);
                g.fillRect(4, y, w - 8, lineH);
            }
            // Centres the label vertically in its row: (32 - 16) >> 1 = 8 pixels down for a
            // 16-pixel font.
            font.drawText(getText((String) menuItems.elementAt(i)), w >> 1, y + (lineH - font.height >> 1), Graphics.HCENTER | Graphics.TOP);
        }
        // The command bar is painted last so it covers rows scrolled beneath it.
        g.setColor(0x00243B6C);
        g.fillRect(0, h - font.height, w, font.height);
        font.drawText(getText("ok"), 2, h, Graphics.LEFT | Graphics.BOTTOM);
        if (state == 1 && tableAction) {
            font.drawText(getText("score_table"), w - 2, h, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Resetting puts the highlight on the first item and the list at its top.
     */
    public static void setScreen(int screen, boolean resetSelection) {
        state = screen;
        if (resetSelection) {
            selection = 0;
            scrollY = 0;
        }
    }

    public static void refreshMenu() {
        Vector items = new Vector();
        if (canResume) {
            items.addElement("menu_continue");
        }
        items.addElement("menu_new");
        items.addElement(AccountApi.authorized ? "menu_logout" : "menu_login");
        items.addElement("menu_friend");
        items.addElement("menu_exit");
        // The list can lose menu_continue, so the selection is pulled back to the last item if it
        // would fall past the end.
        selection = Math.min(selection, items.size() - 1);
        menuItems = items;
    }

    private static void showMessage(String text, boolean withTable) {
        // Wraps 16 pixels narrower than the screen, 8 on each side.
        messageLines = wrapText(text, font, GameCanvas.screenWidth - 16);
        tableAction = withTable;
        setScreen(1, true);
    }

    /** Leaving a game: the music stops, the awards are synchronised and the settings saved. */
    public static void leaveGame() {
        // Awards are synchronised only while logged in; the settings are saved either way.
        music.stop();
        if (AccountApi.authorized) {
            GameBoard.mergeAwards(AccountApi.syncAchievements(GameBoard.awardFlags));
        }
        saveSettings();
    }

    public static void pause() {
        // Only a running game is marked; a pause while already held leaves the hold unchanged.
        if (inGame && hold == 0) {
            hold = 1;
        }
    }

    public static void onHide() {
        visible = false;
        pause();
    }

    public static void destroy() {
        saveSettings();
    }

    public static void resize(int width, int height) {
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
        // Under 128 pixels wide gives 0, 128 to 175 gives 1, 176 to 239 gives 2, and 240 or more
        // gives 3; for example, 176 gives 2.
        sizeClass = width < 128 ? 0 : width < 176 ? 1 : width < 240 ? 2 : 3;
    }

    /** Keeps the best score; true when this one beats it. */
    public static boolean submitScore(int score) {
        if (score <= bestScore) {
            return false;
        }
        // The new best is stored only when the next saveSettings runs.
        bestScore = score;
        return true;
    }

    /** Asks the player's name, sends the score and shows its place. */
    public static void showScoreEntry() {
        String name = askText("score_title", "score_name", lastName, TextField.ANY);
        if (name == null) {
            return;
        }
        // The name is kept and saved before sending, so it is offered again even if the send
        // fails.
        lastName = name;
        saveSettings();
        int[] answer = AccountApi.submitScores(name, gameId, GameBoard.score, "");
        // answer[0] is the place shown and answer[1] the record id kept for the table; anything
        // null or shorter counts as a failure, and the message comes from AccountApi.errorCode.
        if (answer == null || answer.length < 2) {
            showMessage(getText("yourcraft_err_" + AccountApi.errorCode), false);
        } else {
            recordId = answer[1];
            showMessage(replace(getText("score_place"), "%s0", answer[0] + ""), true);
        }
    }

    /** Shows a form with one text field until OK or Back; null for Back. */
    private static String askText(String title, String label, String value, int constraints) {
        // The field holds at most 25 characters, and constraints such as PHONENUMBER limit what
        // can be typed.
        TextField field = new TextField(getText(label), value, 25, constraints);
        Form form = new Form(getText(title), new Item[] { field });
        form.addCommand(new Command(getText("ok"), Command.OK, 1));
        form.addCommand(new Command(getText("back"), Command.BACK, 2));
        form.setCommandListener(instance);
        // The flag is set before the form is shown, so a quick command cannot clear it first. The
        // loop then polls every 30 ms, blocking the caller until commandAction runs on another
        // thread.
        formPending = true;
        GameCanvas.showScreen(form);
        while (formPending) {
            Main.sleepMillis(30L);
        }
        GameCanvas.showScreen(Main.canvas);
        // The trimmed text is returned only for OK; Back gives null.
        return formAccepted ? field.getString().trim() : null;
    }

    public void commandAction(Command c, Displayable d) {
        // formAccepted is written before formPending is cleared, so askText reads the answer to
        // this command.
        formAccepted = c.getCommandType() == Command.OK;
        formPending = false;
    }

    public static String getText(String key) {
        String text = (String) texts.get(key);
        // A missing key returns the key itself, so unknown keys show as their names.
        return text == null ? key : text;
    }

    public static String replace(String s, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Example: replacing "%s0" with "1" in "at %s0 place" gives "at 1 place"; the text after
        // the last match is appended at the end.
        for (int i; (i = s.indexOf(from, start)) != -1; start = i + from.length()) {
            out.append(s.substring(start, i)).append(to);
        }
        return out.append(s.substring(start)).toString();
    }

    /** Splits at each separator, keeping empty parts. */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Example: "a,,b" split at ',' gives "a", "" and "b"; an empty string gives one empty
        // part.
        for (int i; (i = s.indexOf(separator, start)) != -1; start = i + 1) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The lines of the text within width, each an array of its words; '\n' starts a line. */
    public static String[][] wrapText(String text, TextFont textFont, int width) {
        Vector lines = new Vector();
        String[] paragraphs = split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = split(paragraphs[p], ' ');
            Vector line = new Vector();
            int lineW = 0;
            for (int i = 0; i < words.length; i++) {
                int wordW = textFont.stringWidth(words[i]);
                // A word moves to a new line only when the line already holds one, so a word wider
                // than width gets a line of its own. Example with width 100, a 5-pixel space and
                // words of 40: the line grows to 40, then 85, and the third word would make 130,
                // so it starts a new line.
                if (!line.isEmpty() && lineW + textFont.charWidth(' ') + wordW > width) {
                    lines.addElement(line);
                    line = new Vector();
                }
                lineW = line.isEmpty() ? wordW : lineW + textFont.charWidth(' ') + wordW;
                line.addElement(words[i]);
            }
            // Each paragraph ends its last line, so an empty paragraph gives a line holding one
            // empty word.
            lines.addElement(line);
        }
        String[][] result = new String[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            Vector line = (Vector) lines.elementAt(i);
            line.copyInto(result[i] = new String[line.size()]);
        }
        return result;
    }

    /**
     * Draws frame number frame, w x h, of the strip images[image] at x, y. The second, fourth,
     * fifth and last arguments are not used.
     */
    public static void drawIcon(int image, int unused, int frame, int unused2, int unused3, int x, int y, int w, int h,
            boolean unused4) {
        Graphics g = GameCanvas.graphics;
        g.setClip(x, y, w, h);
        // Shifting left by frame * w shows that frame through the clip: frame 2 of width 16 draws
        // the strip at x - 32.
        g.drawImage(images[image], x - frame * w, y, Graphics.LEFT | Graphics.TOP);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void playSound(int id, int loops) {
        music.play(id, loops);
    }

    public static void playMusic(int track, int loops) {
        // Stops the music tracks first, then restarts this one from its beginning with the given
        // loop count.
        music.stop();
        music.play(track, loops);
    }
}
