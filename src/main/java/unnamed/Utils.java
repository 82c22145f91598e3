package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Utils {
    /** Reads exactly length bytes into buffer; a stream that ends first throws. */
    public static void readFully(DataInputStream in, byte[] buffer, int length) throws IOException {
        in.readFully(buffer, 0, length);
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
