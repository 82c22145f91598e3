/*
 * Keeps the player's account state in static fields and talks over HTTP to a users API and a
 * session API. promptLogin shows a registration form and blocks until it closes, then stores what
 * was entered. authorize then registers or logs in, and submitScores, syncAchievements and
 * submitRecord send a per-session token instead of the plain password. Server calls go through
 * post and request, which set errorCode and can read a leading int status from the reply. A shared
 * Hashtable cache holds the session id under "sess" and key/value pairs from replies; loadUrls
 * creates it, so it must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountApi {
    /**
     * Default endpoints; loadUrls overwrites both with localized text entries.
     */
    private static String usersApiUrl = "http://wap.portal.example/users/api";
    private static String sessionApiUrl = "http://wap.portal.example/api/get_session";

    /**
     * Result of the last server exchange, with 0 meaning success. request resets it before each
     * call, then sets it from the reply's leading int or from a local failure code (128, 131 or
     * 132).
     */
    public static int errorCode = 0;

    /**
     * Null until loadUrls runs, so clearSession, authorize and any server call must come after
     * loadUrls.
     */
    private static Hashtable cache;
    /**
     * When true, the next authorize registers instead of logging in. It is set by the form's
     * new-user choice and by clearSession, and cleared after a registration attempt whatever its
     * outcome.
     */
    private static boolean registrationPending = false;

    /**
     * Set to errorCode == 0 after a login or registration request. While true, authorize returns
     * null at once and the submit calls add login and token to their requests.
     */
    public static boolean authorized = false;
    public static String login = "";
    private static String password = "";
    private static String email = "";
    private static String phone = "";

    private static String sessionId = null;
    /**
     * save and load both check this flag, so the stream layout stays the same on both sides.
     */
    private static boolean persistEnabled = true;

    /**
     * Must run before any other method. It creates the cache and replaces both endpoints with text
     * from GameEngine; the result of the first getText call is not kept.
     */
    public static void loadUrls() {
        cache = new Hashtable();

        GameEngine.getText("yourcraft_ugc_url");
        usersApiUrl = GameEngine.getText("yourcraft_users_url");
        sessionApiUrl = GameEngine.getText("yourcraft_sess_url");
    }

    /**
     * True only when the caller does not ignore errors and the last exchange left a nonzero
     * errorCode.
     */
    public static boolean hasError(boolean ignoreOtherErrors) {
        return !ignoreOtherErrors && errorCode != 0;
    }

    /**
     * Writes login and then password as two UTF strings. load reads them back in the same order,
     * so the two methods must change together.
     */
    public static void save(DataOutputStream out) throws IOException {
        if (!persistEnabled) {
            return;
        }
        out.writeUTF(login);
        out.writeUTF(password);
    }

    public static void load(DataInputStream in) throws IOException {
        if (!persistEnabled) {
            return;
        }
        login = in.readUTF();
        password = in.readUTF();
    }

    /**
     * Also resets errorCode to 0 as a side effect. Returns true only when both login and password
     * are non-empty.
     */
    public static boolean hasCredentials() {
        errorCode = 0;
        return !login.equals("") && !password.equals("");
    }

    /**
     * Forgets the credentials and makes the next authorize register rather than log in.
     */
    public static void clearSession() {
        login = "";
        password = "";
        registrationPending = true;
        authorized = false;
        cache.clear();
    }

    /**
     * Returns true at once when credentials are already stored. Otherwise it builds the form,
     * shows it and polls every 30 ms until the form clears pending, then puts the game canvas
     * back. The return value tells whether the form was submitted.
     */
    public static boolean promptLogin(boolean silent) {
        String[] defaults = { "", "", "", "", "" };
        if (hasCredentials()) {
            return true;
        }

        AuthForm form = new AuthForm();
        // The login-only layout is never chosen; the form always offers registration.
        boolean loginOnly = false;
        form.locked = loginOnly;
        form.submitCommand = new Command(GameEngine.getText("cont"), Command.OK, 1);
        form.cancelCommand = new Command(GameEngine.getText("back"), Command.BACK, 2);
        // Each field accepts at most 25 characters; both password fields mask their input.
        form.loginField = new TextField(GameEngine.getText("yourcraft_login"), defaults[0], 25, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        form.passwordField = new TextField(GameEngine.getText("yourcraft_pass"), defaults[1], 25, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        form.confirmField = new TextField(GameEngine.getText("yourcraft_confpass"), defaults[2], 25, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        form.emailField = new TextField(GameEngine.getText("yourcraft_email"), defaults[3], 25, TextField.EMAILADDR);
        form.phoneField = new TextField(GameEngine.getText("yourcraft_phone"), defaults[4], 25, TextField.PHONENUMBER);
        form.statusItem = new StringItem("", "");

        Item[] items;
        String title;
        if (loginOnly) {
            form.modeFlags = new boolean[1];
            items = new Item[] { form.loginField, form.passwordField };
            title = GameEngine.getText("yourcraft_autorization");
        } else {
            // Registration layout: one multiple-choice option, checked by default and mirrored in
            // modeFlags[0], which becomes registrationPending after submit.
            form.modeChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            form.modeChoice.append(GameEngine.getText("yourcraft_newuser"), null);
            form.modeChoice.setSelectedIndex(0, true);
            form.modeFlags = new boolean[form.modeChoice.size()];
            form.modeFlags[0] = true;
            items = new Item[] { form.loginField, form.passwordField, form.modeChoice, form.confirmField,
                    form.emailField, form.phoneField, form.statusItem };
            title = GameEngine.getText("yourcraft_registration");
        }

        form.form = new Form(title, items);
        form.form.addCommand(form.submitCommand);
        form.form.addCommand(form.cancelCommand);
        form.form.setCommandListener(form);
        if (!loginOnly) {
            form.form.setItemStateListener(form);
        }

        // The loop below ends only when the form sets pending to false.
        form.pending = true;
        GameCanvas.showScreen(form.form);
        while (form.pending) {
            Main.sleepMillis(30L);
        }
        GameCanvas.showScreen(Main.canvas);

        if (form.submitted) {
            // modeFlags[0] holds the new-user choice; true makes the next authorize call register.
            registrationPending = form.modeFlags[0];
            login = form.login;
            password = form.password;
            email = form.email;
            phone = form.phone;
        }
        return form.submitted;
    }

    /**
     * Hands the URL to the platform to open instead of fetching it. The URL carries the game id,
     * the URL-encoded table name, a fixed top count of 10 and the record id, plus login and
     * session token when authorized. Returns false when no token can be obtained or the platform
     * request fails.
     */
    public static boolean submitRecord(String endpoint, int gameId, String name, int recordId) {
        String authSuffix = "";
        if (authorized) {
            String token = sessionToken();
            if (token == null) {
                return false;
            }
            authSuffix = "&login=" + Codec.urlEncode(login) + "&password=" + token;
        }
        String url = endpoint + "?game_id=" + gameId + "&table=" + Codec.urlEncode(name) + "&top_count=" + 10 + "&record_id=" + recordId
                + authSuffix;
        return GameCanvas.openUrl(url);
    }

    /**
     * When authorized, the login replaces name and the token is appended to the body. The record
     * from buildSubmission is Base64- and URL-encoded and posted to submit_scores. The reply holds
     * a '|'-separated int list followed by a session string that is merged into the cache. Returns
     * null if the token or the request fails. If parsing fails after the list was read, errorCode
     * becomes 132 but the list is still returned.
     */
    public static int[] submitScores(String name, int gameId, int score, String payload) {
        DataInputStream in = null;
        String authSuffix = "";
        if (authorized) {
            String token = sessionToken();
            if (token == null) {
                return null;
            }
            authSuffix = "&login=" + Codec.urlEncode(login) + "&password=" + token;
            name = login;
        }

        byte[] request = buildSubmission(name, gameId, score, payload);
        String encoded = new String(Codec.toBase64(request));
        String body = "&dat=" + Codec.urlEncode(encoded) + authSuffix + "&lid=" + GameEngine.getLocalId();

        byte[] response = post(usersApiUrl + "?action=submit_scores", body);
        int[] intResult = null;
        if (errorCode == 0) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(response));
                intResult = readIntList(in);
                String sessionPayload = in.readUTF();
                loadSessionData(sessionPayload);
            } catch (Exception e) {
                errorCode = 132;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored2) {
                }
            }
        }
        return intResult;
    }

    /**
     * Returns null at once when already authorized. The cache is cleared so a fresh session id is
     * fetched. When achievements are requested, hasPayload is forced false, so login never sends
     * the payload and the request at the same time.
     */
    public static byte[] authorize(boolean hasPayload, boolean requestAchievements, byte[] payload) {
        if (authorized) {
            return null;
        }

        cache.clear();
        byte[] result;
        if (registrationPending) {
            result = register(hasPayload, payload);
            registrationPending = false;
        } else {
            result = login(requestAchievements ? false : hasPayload, requestAchievements, payload);
        }
        return result;
    }

    /**
     * Posts the Base64 payload to the achievements action and returns the 34-byte block from the
     * reply. On a parse failure the cache is cleared, but this method does not set errorCode
     * itself.
     */
    public static byte[] syncAchievements(byte[] payload) {
        DataInputStream in = null;
        String token = sessionToken();
        if (token == null) {
            return null;
        }

        String encoded = new String(Codec.toBase64(payload));
        String body = "&login=" + Codec.urlEncode(login) + "&password=" + token + "&game_id=" + GameEngine.gameId
                + "&achievements=" + Codec.urlEncode(encoded);
        byte[] response = post(usersApiUrl + "?action=achievements", body);
        byte[] result = null;
        if (errorCode == 0) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(response));
                result = readPayload(in);
                if (result == null) {
                    throw new Exception();
                }
                String payloadText = in.readUTF();
                loadSessionData(payloadText);
            } catch (Exception e) {
                cache.clear();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Sends the login with the session token, language and game id, and optionally the Base64
     * payload and a get_achievements flag. A 34-byte block is read only when one of those two was
     * sent, and a session string always follows. Returns null with authorized unchanged when no
     * token can be obtained.
     */
    private static byte[] login(boolean hasPayload, boolean requestAchievements, byte[] payload) {
        String token = sessionToken();
        if (token == null) {
            return null;
        }

        String payloadText = "";
        if (hasPayload) {
            payloadText = new String(Codec.toBase64(payload));
        }

        String body = "&login=" + Codec.urlEncode(login) + "&password=" + token + "&language="
                + Codec.urlEncode(GameEngine.language) + "&game_id=" + GameEngine.gameId
                + (hasPayload ? "&achievements=" + Codec.urlEncode(payloadText) : "")
                + (requestAchievements ? "&get_achievements" : "");

        byte[] response = post(usersApiUrl + "?action=auth", body);
        DataInputStream in = null;
        byte[] result = null;
        if (errorCode == 0) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(response));
                if (hasPayload || requestAchievements) {
                    result = readPayload(in);
                    if (result == null) {
                        throw new Exception();
                    }
                }
                String sessionPayload = in.readUTF();
                loadSessionData(sessionPayload);
            } catch (Exception e) {
                errorCode = 132;
                cache.clear();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        authorized = errorCode == 0;
        return result;
    }

    /**
     * The length must be exactly 34. Any other value sets errorCode 132 and returns null without
     * reading further; callers then throw to reach their error path.
     */
    private static byte[] readPayload(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] result = null;
        if (length == 34) {
            result = new byte[length];
            Utils.readFully(in, result, length);
        } else {
            errorCode = 132;
        }
        return result;
    }

    /**
     * Unlike login, sends the password URL-encoded rather than a session token, together with
     * email and phone. The reply always starts with the 34-byte block.
     */
    private static byte[] register(boolean hasPayload, byte[] payload) {
        DataInputStream in = null;
        String payloadText = "";
        if (hasPayload) {
            payloadText = new String(Codec.toBase64(payload));
        }
        String body = "&login=" + Codec.urlEncode(login) + "&password=" + Codec.urlEncode(password) + "&email="
                + Codec.urlEncode(email) + "&phone=" + Codec.urlEncode(phone)
                + (hasPayload ? "&achievements=" + Codec.urlEncode(payloadText) : "");
        byte[] response = post(usersApiUrl + "?action=register", body);
        byte[] result = null;
        if (errorCode == 0) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(response));
                result = readPayload(in);
                if (result == null) {
                    throw new Exception();
                }
                String sessionPayload = in.readUTF();
                loadSessionData(sessionPayload);
            } catch (Exception e) {
                errorCode = 132;
                cache.clear();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        authorized = errorCode == 0;
        return result;
    }

    /**
     * Reuses the id cached under "sess" unless force is set or nothing is cached. A fetch sends
     * only the login, without a status int, and takes the whole reply body as the new id. The old
     * entry is removed first, so a failed fetch leaves no stale id in the cache. Returns whether
     * sessionId ends up non-null.
     */
    private static boolean refreshSession(boolean force) {
        boolean needRefresh = force;
        // Cleared up front so that any failure leaves sessionId null.
        sessionId = null;
        if (!needRefresh && (sessionId = (String) cache.get("sess")) == null) {
            needRefresh = true;
        }
        if (needRefresh) {
            cache.remove("sess");
            byte[] body = request(sessionApiUrl, "login=" + Codec.urlEncode(login), false);
            if (body == null) {
                return false;
            }
            sessionId = new String(body);
            cache.put("sess", sessionId);
        }
        return sessionId != null;
    }

    /**
     * Null when no session id can be obtained; every caller abandons its request in that case.
     */
    private static String sessionToken() {
        String token = null;
        if (refreshSession(false)) {
            token = tokenOf(sessionId);
        }
        return token;
    }

    /** The password field for a session: its id followed by the password. */
    private static String tokenOf(String session) {
        return Codec.urlEncode(Codec.toText(Codec.toBytes(session + password)));
    }

    /**
     * Record layout: int 1, int score, UTF payload, UTF name, int gameId, then a UTF hex string of
     * the key. For example, payload "a", score 5, name "bob" and gameId 7 give the key "a5bob7".
     * Any write failure sets errorCode 131 and returns null.
     */
    private static byte[] buildSubmission(String name, int gameId, int score, String payload) {
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;
        byte[] result = null;
        try {
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeInt(1);
            out.writeInt(score);
            out.writeUTF(payload);
            out.writeUTF(name);
            out.writeInt(gameId);
            String key = payload + score + name + gameId;
            out.writeUTF(Codec.toHex(Codec.toBytes(key)));
            result = baos.toByteArray();
        } catch (Exception e) {
            errorCode = 131;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * If the status is 12, it rebuilds the token the body was made with from the current
     * sessionId, forces a new session and sends once more. Only one retry is made.
     */
    private static byte[] post(String url, String body) {
        byte[] result = request(url, body, true);
        if (errorCode == 12) {
            String staleToken = "&password=" + tokenOf(sessionId);
            if (refreshSession(true)) {
                // Sent once more, with the new session's token in place of the expired one.
                result = request(url, GameEngine.replace(body, staleToken, "&password=" + sessionToken()), true);
            }
        }
        return result;
    }

    /**
     * Resets errorCode, then uses GET or POST as GameEngine.useGet says. Bodies are appended to
     * the URL for GET, adding '?' only when the URL has none. For example, "api?action=auth" plus
     * "&login=x" gives "api?action=auth&login=x". With withStatus, the reply's first int becomes
     * errorCode, a nonzero value clears the cache, and the rest of the stream is returned.
     */
    private static byte[] request(String url, String body, boolean withStatus) {
        boolean useGet = GameEngine.useGet;
        String method = useGet ? "GET" : "POST";
        byte[] result = null;
        DataInputStream in = null;
        HttpConnection conn = null;
        DataOutputStream out = null;
        errorCode = 0;
        try {
            String requestUrl = url;
            if (method == "GET") {
                requestUrl = requestUrl + (requestUrl.indexOf('?') == -1 ? "?" : "");
                requestUrl = requestUrl + body;
            }
            conn = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE);
            conn.setRequestMethod(method);
            if (method == "POST") {
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("Connection", "close");
            if (method == "POST" && body != null) {
                out = conn.openDataOutputStream();
                out.write(Codec.toBytes(body));
            }
            // A non-200 response gives errorCode 132 and null; the finally block still closes
            // every stream that was opened.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                errorCode = 132;
                return null;
            }
            in = conn.openDataInputStream();
            if (withStatus) {
                errorCode = in.readInt();
                if (errorCode != 0) {
                    cache.clear();
                }
            }
            result = readAll(in);
        } catch (ConnectionNotFoundException e) {
            errorCode = 128;
            result = null;
        } catch (Exception e) {
            errorCode = 131;
            result = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Copies the stream to its end in 1024-byte chunks; an empty reply gives an empty array.
     */
    private static byte[] readAll(DataInputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }

    /**
     * Parses ';'-separated "key:value" pairs into the cache, so "a:1;b:2" stores a=1 and b=2. A
     * pair without ':' throws, which sets errorCode 131 and clears the cache. refreshSession then
     * reuses any "sess" entry or fetches one. A null payload returns true and leaves the cache
     * unchanged.
     */
    private static boolean loadSessionData(String payload) {
        if (payload == null) {
            return true;
        }
        try {
            String[] parts = GameEngine.split(payload, ';');
            for (int i = 0; i < parts.length; i++) {
                String[] kv = GameEngine.split(parts[i], ':');
                cache.put(kv[0], kv[1]);
            }
            refreshSession(false);
        } catch (Exception e) {
            errorCode = 131;
            cache.clear();
        }
        return errorCode == 0;
    }

    /**
     * Reads one UTF string of '|'-separated integers, so "3|17|42" gives {3, 17, 42}. A
     * non-numeric part throws NumberFormatException to the caller.
     */
    private static int[] readIntList(DataInputStream in) throws IOException {
        String payload = in.readUTF();
        String[] parts = GameEngine.split(payload, '|');
        int[] scores = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            scores[i] = Integer.parseInt(parts[i]);
        }
        return scores;
    }
}
