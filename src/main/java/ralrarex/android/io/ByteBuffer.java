package ralrarex.android.io;

import java.io.ByteArrayOutputStream;

/**
 * Growing output buffer that PacketIO writes into.
 */
public class ByteBuffer extends ByteArrayOutputStream {

    /** Copy of length bytes from offset. */
    public byte[] slice(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(buf, offset, part, 0, length);
        return part;
    }
}
