/*
 * Reads and writes single values on a caller's stream, turning every IOException into the
 * unchecked IoException so callers need no try blocks. Each primitive call wraps the stream in a
 * new DataInputStream or DataOutputStream. These hold no buffer, so consecutive calls on one
 * stream stay in step. readBytes and writeBytes with withLength form a pair: an int length, with
 * -1 standing for null, then the bytes. No method here closes a stream; the caller owns it.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.IoException;

/**
 * Big-endian reads and writes on streams, in the formats of DataInput and DataOutput. Strings are
 * modified UTF-8 with a 2-byte length; byte arrays an int length (-1 for null) and the bytes. A
 * failure or the end of the stream throws IoException.
 */
public final class PacketIO {

    private PacketIO() {
    }

    /** Everything left in the stream. */
    public static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The chunk size only bounds each read. The result holds exactly the bytes read, so an
            // empty stream gives an empty array.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    /** One byte; not 0 is true. */
    public static boolean readBoolean(InputStream in) {
        // Any non-zero byte counts as true, so 1 from writeBoolean and any other value read back
        // alike.
        return readByte(in) != 0;
    }

    public static byte readByte(InputStream in) {
        try {
            // A stream that ends too early throws EOFException, which is an IOException, so it
            // surfaces as IoException.
            return new DataInputStream(in).readByte();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static short readShort(InputStream in) {
        try {
            return new DataInputStream(in).readShort();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static int readInt(InputStream in) {
        try {
            return new DataInputStream(in).readInt();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static long readLong(InputStream in) {
        try {
            return new DataInputStream(in).readLong();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static float readFloat(InputStream in) {
        try {
            return new DataInputStream(in).readFloat();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static String readString(InputStream in) {
        try {
            // readUTF takes a 2-byte unsigned length, then that many bytes of modified UTF-8.
            return new DataInputStream(in).readUTF();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    /** An int length, then the bytes; length -1 gives null. */
    public static byte[] readBytes(InputStream in) {
        int length = readInt(in);
        // -1 is the null marker that writeBytes writes for a null array.
        if (length == -1) {
            return null;
        }
        byte[] data = new byte[length];
        try {
            // readFully waits for all length bytes. If the stream ends first, it throws instead of
            // returning a partly filled array.
            new DataInputStream(in).readFully(data);
        } catch (IOException e) {
            throw new IoException(e);
        }
        return data;
    }

    public static void writeBoolean(OutputStream out, boolean v) {
        writeByte(out, (byte) (v ? 1 : 0));
    }

    public static void writeByte(OutputStream out, byte v) {
        try {
            // write(int) keeps only the low 8 bits, so the sign extension of a negative byte is
            // dropped: -1 goes out as 0xFF.
            out.write(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static void writeShort(OutputStream out, short v) {
        try {
            new DataOutputStream(out).writeShort(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static void writeInt(OutputStream out, int v) {
        try {
            new DataOutputStream(out).writeInt(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static void writeLong(OutputStream out, long v) {
        try {
            new DataOutputStream(out).writeLong(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static void writeFloat(OutputStream out, float v) {
        try {
            new DataOutputStream(out).writeFloat(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public static void writeString(OutputStream out, String v) {
        try {
            // writeUTF throws UTFDataFormatException, an IOException, when the encoded text is
            // longer than 65535 bytes.
            new DataOutputStream(out).writeUTF(v);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    /** The data, led by its int length when withLength is set; null is written as length -1. */
    public static void writeBytes(OutputStream out, byte[] data, boolean withLength) {
        // Without the length only the raw bytes are written. readBytes expects the length first,
        // so it pairs only with withLength true.
        if (withLength) {
            writeInt(out, data == null ? -1 : data.length);
        }
        // A null array writes nothing more; with withLength set, only the -1 marker is on the
        // stream.
        if (data == null) {
            return;
        }
        try {
            out.write(data);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
}
