package ralrarex.android.io;

import core.GameConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.PacketIO;

/**
 * Numbered archives of numbered entries. Archive 0 is the save store: 5 slots (0 system record,
 * 1 and 2 saves, 3 and 4 auto saves), one file store0_slot.bin per slot. Archive 1 holds the
 * read-only assets, the classpath resources /assets/1/entry.bin.
 */
public final class ArchiveStore {

    /** Number of slots of the save store. */
    private static final int SLOTS = 5;

    /** The configuration handed over at boot. */
    private static GameConfig config;

    /** The archive this handle reads and writes. */
    private final int archive;

    private ArchiveStore(int archive) {
        this.archive = archive;
    }

    /** Prepares the save directory; called again by every access, so it is optional. */
    public static void init() {
        saveDir();
    }

    /** Handle to an archive. */
    public static ArchiveStore open(int archive) {
        return new ArchiveStore(archive);
    }

    /**
     * Bytes of an entry. An asset that is missing, or an empty save slot, throws IoException.
     */
    public static byte[] readAsset(int archive, int entry) {
        if (archive == 0) {
            File file = slotFile(entry);
            if (!file.exists()) {
                throw new IoException("empty slot " + entry);
            }
            return readFile(file);
        }
        return Storage.readResource("/assets/" + archive + "/" + entry + ".bin");
    }

    /** Same as readAsset. */
    public static byte[] read(int archive, int entry) {
        return readAsset(archive, entry);
    }

    /** Same as readAsset. */
    public static byte[] load(int archive, int entry) {
        return readAsset(archive, entry);
    }

    /** Same as readAsset. */
    public static byte[] open(int archive, int entry) {
        return readAsset(archive, entry);
    }

    /** Same as readAsset. */
    public static byte[] readSlot(int archive, int entry) {
        return readAsset(archive, entry);
    }

    /** Writes save slot slot of the save store. */
    public static void store(int slot, byte[] data) {
        open(0).writeBytes(slot, data);
    }

    /** Keeps the configuration. */
    public static void setConfig(GameConfig gameConfig) {
        config = gameConfig;
    }

    /** Writes are on disk at once, so there is nothing left to write. */
    public void flush() {
    }

    /** Bytes of an entry; an empty save slot gives an empty array. */
    public byte[] readBytes(int entry) {
        if (archive == 0 && !slotFile(entry).exists()) {
            return new byte[0];
        }
        return readAsset(archive, entry);
    }

    /** Same as readBytes. */
    public byte[] read(int entry) {
        return readBytes(entry);
    }

    /** Byte length of a save slot, 0 when empty. */
    public int sizeOf(int entry) {
        return (int) slotFile(entry).length();
    }

    /** Number of slots; callers ask the save store only. */
    public int count() {
        return SLOTS;
    }

    /** Replaces a save slot; null empties it. */
    public void writeBytes(int entry, byte[] data) {
        File file = slotFile(entry);
        if (data == null) {
            file.delete();
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    /** File of a save slot. */
    private static File slotFile(int slot) {
        return new File(saveDir(), "store0_" + slot + ".bin");
    }

    /** System property horse.saveDir, else the Activity's files folder; created when missing. */
    private static File saveDir() {
        String path = System.getProperty("horse.saveDir");
        File dir = path != null ? new File(path) : IApplication.getInstance().getFilesDir();
        dir.mkdirs();
        return dir;
    }

    /** Whole content of a file. */
    private static byte[] readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return PacketIO.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
}
