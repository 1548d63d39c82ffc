package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import ralrarex.android.util.PacketIO;

/**
 * Top-level packaged files: classpath resources under /assets/.
 */
public final class Storage {

    private Storage() {
    }

    /** Bytes of the packaged file /assets/name; IoException if it is missing. */
    public static byte[] readFile(String name) {
        return readResource("/assets/" + name);
    }

    /** Bytes of a classpath resource; IoException if it is missing. */
    static byte[] readResource(String path) {
        InputStream in = Storage.class.getResourceAsStream(path);
        if (in == null) {
            throw new IoException("missing " + path);
        }
        try {
            return PacketIO.readAll(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
