/*
 * Converts text to and from UTF-8 bytes and renders bytes as URL-encoded form text, lowercase hex
 * or padded Base64. All methods are static and keep no state. urlEncode works on the bytes from
 * toBytes, and the HEX table serves both urlEncode and toHex.
 */
package unnamed;

/** Text and byte encodings for the account protocol: UTF-8, URL encoding, hex and Base64. */
public final class Codec {
    private static final String HEX = "0123456789abcdef";
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * If the runtime throws for the UTF-8 name, this falls back to the platform's default
     * encoding, so the result may then not be UTF-8.
     */
    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    /**
     * Mirrors toBytes: decodes UTF-8, with the same fallback to the default encoding.
     */
    public static String toText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /** UTF-8 bytes, letters, digits and -_.* kept, a space as +, the rest as %XX. */
    public static String urlEncode(String text) {
        byte[] bytes = toBytes(text);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so bytes of multi-byte characters are escaped instead of
            // becoming negative indexes into HEX; ü gives bytes C3 BC, sent as %C3%BC.
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) != -1) {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append(Character.toUpperCase(HEX.charAt(b >> 4))).append(Character.toUpperCase(HEX.charAt(b & 15)));
            }
        }
        return out.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits: for -1, -1 >> 4 is -1 and & 15 gives
            // 15, so the byte prints as "ff".
            out.append(HEX.charAt(bytes[i] >> 4 & 15)).append(HEX.charAt(bytes[i] & 15));
        }
        return out.toString();
    }

    /** The Base64 text of the bytes, as ASCII bytes, padded with '='. */
    public static byte[] toBase64(byte[] data) {
        // Each started group of three bytes gives four characters: 5 bytes give (5 + 2) / 3 * 4 =
        // 8.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
            // Packs up to three bytes into 24 bits; bytes past the end stay zero, and the
            // characters they would fill become '=' below.
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            out[o] = (byte) BASE64.charAt(n >> 18 & 63);
            out[o + 1] = (byte) BASE64.charAt(n >> 12 & 63);
            out[o + 2] = (byte) (i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            out[o + 3] = (byte) (i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return out;
    }
}
