/*
 * Runs the game's account flows against an AccountServer on port 8080 and, in one test, against a
 * small HttpServer of the test's own, driving the menu and forms through Harness helpers. The
 * tests run in name order because each builds on the last: a1 registers "ann", the login that a2
 * to a4 use. They also share the static state of GameEngine, AccountApi and GameBoard. Before each
 * test the game is returned to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import server.AccountServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Login, registration and the online score against the account server stand-in on the strings file's port, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    private static final String SERVER = "http://127.0.0.1:8080";
    private static AccountServer server;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        server = new AccountServer();
        server.start(8080);
        start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void backToMenu() throws Exception {
        toMenu();
    }

    /** Fills the login form (registration ticked when confirm is not null) and submits it. */
    static Form login(String login, String password, String confirm) throws Exception {
        // Logs out first so that the menu holds the login item, not logout.
        if (AccountApi.authorized) {
            choose("menu_logout");
        }
        choose("menu_login");
        return fill(form(), login, password, confirm);
    }

    /**
     * Form positions used here: 0 is the login, 1 the password, 2 the choice whose first entry is
     * ticked for registration, and 3 the confirmation. OK then submits the form.
     */
    static Form fill(Form form, String login, String password, String confirm) throws Exception {
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(password);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, confirm != null);
        ((TextField) form.get(3)).setString(confirm == null ? "" : confirm);
        command(Command.OK);
        return form;
    }

    /**
     * Waits 100 ms for the status item at index 6 to update after OK.
     */
    static String status(Form form) throws Exception {
        Thread.sleep(100);
        return ((StringItem) form.get(6)).getText();
    }

    @Test
    public void a1_registerChecksTheFieldsThenMergesTheAwards() throws Exception {
        // Award 3 is set before registering so that a2 can check the server kept it.
        GameBoard.awardFlags[3] = 1;
        // An empty form, and then a confirmation that differs from the password, each keep the
        // form open with a status text from the strings file; only matching fields register and
        // bring up the logout item.
        Form form = login("", "", "");
        assertEquals(GameEngine.getText("yourcraft_err_130"), status(form));
        fill(form, "ann", "secret", "other");
        assertEquals(GameEngine.getText("yourcraft_err_129"), status(form));
        fill(form, "ann", "secret", "secret");
        await(() -> ((Vector) get(GameEngine.class, "menuItems")).contains("menu_logout"));
        assertTrue(AccountApi.authorized);
    }

    @Test
    public void a2_loginWithAWrongThenTheRightPasswordAndAgainAtStart() throws Exception {
        // A wrong password leaves the player logged out and shows a message screen with the
        // server's code.
        login("ann", "wrong", null);
        await(() -> GameEngine.state == 1);
        assertEquals(2, AccountApi.errorCode);
        assertFalse(AccountApi.authorized);
        toMenu();
        // Clearing award 3 locally shows that the value after login comes from the server.
        GameBoard.awardFlags[3] = 0;
        login("ann", "secret", null);
        await(() -> AccountApi.authorized);
        // The server kept the award sent at registration.
        assertEquals(1, GameBoard.awardFlags[3]);
        // Running init again with the flag cleared checks that the saved credentials log in again
        // at start.
        AccountApi.authorized = false;
        GameEngine.init();
        assertTrue(AccountApi.authorized);
    }

    @Test
    public void a3_aTakenLoginIsRefused() throws Exception {
        // Registering a login that already exists ends on a message with code 1.
        login("ann", "again", "again");
        await(() -> GameEngine.state == 1);
        assertEquals(1, AccountApi.errorCode);
    }

    @Test
    public void a4_scoreEntrySendsTheScoreAndOpensTheTable() throws Exception {
        login("ann", "secret", null);
        await(() -> AccountApi.authorized);
        GameBoard.score = 300;
        // showScoreEntry blocks in askText until OK, so it runs on its own thread while this one
        // fills in the name.
        new Thread(GameEngine::showScoreEntry).start();
        ((TextField) form().get(0)).setString("Ann");
        command(Command.OK);
        await(() -> GameEngine.state == 1);
        // Joins the wrapped lines with spaces to compare them with score_place showing place 1.
        assertEquals(GameEngine.replace(GameEngine.getText("score_place"), "%s0", "1"), 
                java.util.Arrays.stream((String[][]) get(GameEngine.class, "messageLines")).map(line -> String.join(" ", line)).reduce((a, b) -> a + " " + b).get());
        key(-7);
        // The table page for the kept record id must mark that row as the player's; the row shows
        // the login "ann", not the typed "Ann".
        String page = read(new URL(SERVER + "/top?game_id=1&top_count=10&record_id=" + get(GameEngine.class, "recordId")).openStream());
        assertTrue(page, page.contains("<tr class=\"mine\"><td>1</td><td>ann</td><td>300</td></tr>"));
    }

    /** Posts a score record whose key or length is damaged: both are refused with code 3. */
    @Test
    public void a5_damagedScoreDataIsRefused() throws Exception {
        // The record is assembled by hand with DataOutputStream; its last field is the hex of
        // "51bob1", a key the server refuses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(50);
        out.writeUTF("");
        out.writeUTF("bob");
        out.writeInt(1);
        out.writeUTF(Codec.toHex(Codec.toBytes("51bob1")));
        byte[] record = bytes.toByteArray();
        assertEquals(3, postScore(record));
        // Cutting the same record to 10 bytes gives the damaged-length case.
        assertEquals(3, postScore(java.util.Arrays.copyOf(record, 10)));
    }

    /** Against a server of the test's own whose first session has expired: fields arrive whole, the session is renewed once. */
    @Test
    public void a6_fieldsArriveWholeAndAnExpiredSessionIsRenewed() throws Exception {
        List<Map<String, String>> calls = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer expiring = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        expiring.createContext("/sess", e -> answer(e, "new".getBytes()));
        expiring.createContext("/api", e -> {
            Map<String, String> f = new HashMap<>();
            // The query and body are joined and split at '&', and each value is URL-decoded, so a
            // '+' sent unescaped would come back as a space.
            for (String part : (e.getRequestURI().getQuery() + read(e.getRequestBody())).split("&")) {
                f.put(part.replaceAll("=.*", ""), URLDecoder.decode(part.replaceAll("^[^=]*=?", ""), "UTF-8"));
            }
            calls.add(f);
            boolean register = f.get("action").equals("register");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Registration always succeeds with session "sess:old". Any other call succeeds only
            // when its password field is "new" followed by "a b+c", and "new" is what /sess hands
            // out.
            if (register || f.get("password").equals("new" + "a b+c")) {
                out.writeInt(0);
                out.writeInt(34);
                out.write(new byte[34]);
                out.writeUTF("sess:" + (register ? "old" : "new"));
            } else {
                // The expired token is refused; a client that keeps sending it is cut off.
                out.writeInt(calls.size() < 5 ? 12 : 2);
            }
            answer(e, bytes.toByteArray());
        });
        expiring.start();
        try {
            // Points AccountApi at this server; the finally block restores the configured URLs
            // with loadUrls.
            Harness.set(AccountApi.class, "usersApiUrl", "http://127.0.0.1:" + expiring.getAddress().getPort() + "/api");
            Harness.set(AccountApi.class, "sessionApiUrl", "http://127.0.0.1:" + expiring.getAddress().getPort() + "/sess");
            if (AccountApi.authorized) {
                choose("menu_logout");
            }
            choose("menu_login");
            Form form = form();
            ((TextField) form.get(5)).setString("+4455501");
            fill(form, "cat", "a b+c", "a b+c");
            await(() -> AccountApi.authorized);
            assertEquals("+4455501", calls.get(0).get("phone"));
            // Call 0 is the registration; its password must arrive exactly as typed, space and '+'
            // included, which urlEncode sends as "a+b%2Bc".
            assertEquals("a b+c", calls.get(0).get("password"));
            AccountApi.syncAchievements(GameBoard.awardFlags);
            assertEquals(0, AccountApi.errorCode);
            // The sync succeeds after one refusal: three calls in all, the registration, the
            // refused call and one retry.
            assertEquals(3, calls.size());
        } finally {
            expiring.stop(0);
            AccountApi.loadUrls();
        }
    }

    static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
        // Sends a fixed-length reply of exactly body.length bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static int postScore(byte[] record) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/users/api?action=submit_scores").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Base64 may hold '+' and '/', so it is URL-encoded before going into the form body.
            out.write(("dat=" + Codec.urlEncode(new String(Codec.toBase64(record))) + "&lid=1").getBytes());
        }
        return new DataInputStream(c.getInputStream()).readInt();
    }

    static String read(InputStream in) {
        // "\\A" matches only at the start of the input, so the single token read is the whole
        // stream.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
