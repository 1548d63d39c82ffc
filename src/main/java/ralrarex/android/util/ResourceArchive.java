package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import ralrarex.android.io.IoException;

/**
 * A container of named files: a ZIP file held in memory.
 */
public class ResourceArchive {

    /** Entry name to its bytes. */
    private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

    /** Reads every file of the ZIP data. */
    public ResourceArchive(byte[] data) {
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), PacketIO.readAll(zip));
                }
            }
            zip.close();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    /** Bytes of a file, or null if there is none. */
    public byte[] readFile(String name) {
        return entries.get(name);
    }

    public boolean exists(String name) {
        return entries.containsKey(name);
    }

    /** Stream over a file; IoException if there is none. */
    public InputStream open(String name) {
        byte[] data = entries.get(name);
        if (data == null) {
            throw new IoException("missing " + name);
        }
        return new ByteArrayInputStream(data);
    }

    /** Drops the files. */
    public void close() {
        entries.clear();
    }
}
