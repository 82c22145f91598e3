/*
 * Checks Codec's encodings against expected strings and java.util.Base64, and checks Utils'
 * reading and comparison helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Base64;

import org.junit.Test;

public class CodecTest {
    @Test
    public void encodesAsTheProtocolNeeds() {
        // A space becomes '+', '&' and '=' are escaped, ü gives its two UTF-8 bytes as %C3%BC, and
        // -_.* stay as they are.
        assertEquals("a+b%26%3D%C3%BC-_.*", Codec.urlEncode("a b&=ü-_.*"));
        // The bytes 0, -1 and 127 give 00, ff and 7f.
        assertEquals("00ff7f", Codec.toHex(new byte[] { 0, -1, 127 }));
        assertEquals("ü", Codec.toText(Codec.toBytes("ü")));
        byte[] data = { -5, 0, 17, 99, -128 };
        // Prefixes of 0 to 5 bytes cover empty input and both padding cases, one '=' and two.
        for (int n = 0; n <= data.length; n++) {
            byte[] part = java.util.Arrays.copyOf(data, n);
            assertEquals(Base64.getEncoder().encodeToString(part), new String(Codec.toBase64(part)));
        }
    }

    @Test(expected = EOFException.class)
    public void readFullyRefusesShortInput() throws Exception {
        // Three bytes of input for a request of four must raise EOFException.
        Utils.readFully(new DataInputStream(new ByteArrayInputStream(new byte[3])), new byte[4], 4);
    }

    @Test
    public void arraysEqualComparesContents() {
        assertTrue(Utils.arraysEqual(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
        assertFalse(Utils.arraysEqual(new byte[] { 1, 2 }, new byte[] { 1, 3 }));
        assertFalse(Utils.arraysEqual(new byte[] { 1 }, new byte[] { 1, 0 }));
    }
}
