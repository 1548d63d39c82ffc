package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import ralrarex.android.util.ResourceArchive;

/**
 * A panel: a sparse array of rows (Layer, null where the file names none) and the images its
 * parts draw.
 * <p>
 * Panel data is a ZIP container (ResourceArchive). The entry named by the panel (or "panel.inf"
 * when the name is empty) is UTF-8 text, one record a line, fields split on ","; empty lines and
 * lines starting with "#" are skipped; numbers are decimal, or hexadecimal after "0x":
 * <ul>
 * <li>{@code P,row,frame,img,kind,dx,dy,w,h,color,param[,word[,wordColor]]} one part of a frame:
 * the eight numbers after row and frame are the part's int[] columns 0..7 (image index in
 * images[0], -1 none; kind, 0 drawn, -8 label polygon, -9 value switch, never drawn; dx, dy from
 * the draw point; width and height the image is scaled to; 0xRRGGBB fill drawn when the image is
 * missing, -1 none; parameter). The optional word is drawn centred on the part in wordColor
 * (0xRRGGBB, default black).</li>
 * <li>{@code I,group,index,file} image file of the same container, slots[group][index].</li>
 * <li>{@code F,row,count} the row has at least count frames (frames without parts draw nothing).</li>
 * <li>{@code D,row,ticks} ticks each frame of the row is shown by tick() (default 1).</li>
 * </ul>
 * A row's frame count is its highest frame + 1. Images are PNG files.
 */
public class UiPanel {

    /** Entry read when the panel has no name. */
    private static final String DEFAULT_ENTRY = "panel.inf";

    /** Entry name inside the container. */
    private String name;
    /** Rows; rows, layers, parts and panels are the same array. */
    public Layer[] frames = new Layer[0];
    public Layer[] rows = frames;
    public Layer[] layers = frames;
    public Layer[] parts = frames;
    public Layer[] panels = frames;
    /** Image file names per group. */
    public String[][] slots = new String[0][];
    /** Decoded images, as slots; palette and offset are the same array. */
    public Bitmap[][] base = new Bitmap[0][];
    public Bitmap[][] palette = base;
    public Bitmap[][] offset = base;
    /** Cells made by setIndex. */
    public Layer[] cells = new Layer[0];

    /** A panel without a name. */
    public UiPanel() {
        this("", null, null, null, null, null, null);
    }

    /** A panel read from the entry name of a container; the other arguments have no use here. */
    public UiPanel(String name, String a, String b, String c, String d, String e, String f) {
        this.name = name;
    }

    /** Reads the panel and its images from container data. */
    public void load(byte[] data) {
        loadFrom(new ResourceArchive(data));
    }

    /** Same as load. */
    public void setData(byte[] data) {
        load(data);
    }

    /** Reads the panel and its images. */
    public void loadFrom(ResourceArchive archive) {
        loadArchive(archive);
        loadImages(archive);
    }

    /** Reads the rows and the image names. */
    public void loadArchive(ResourceArchive archive) {
        String text = new String(archive.readFile(name.length() == 0 ? DEFAULT_ENTRY : name), StandardCharsets.UTF_8);
        ArrayList<String[]> records = new ArrayList<String[]>();
        int rowCount = 0;
        int groupCount = 0;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] f = line.split(",", -1);
            records.add(f);
            if (f[0].equals("I"))
                groupCount = Math.max(groupCount, Integer.decode(f[1]) + 1);
            else
                rowCount = Math.max(rowCount, Integer.decode(f[1]) + 1);
        }
        Layer[] read = new Layer[rowCount];
        int[] groupSizes = new int[groupCount];
        for (int i = 0; i < records.size(); i++) {
            String[] f = records.get(i);
            int n = Integer.decode(f[1]);
            if (f[0].equals("I")) {
                groupSizes[n] = Math.max(groupSizes[n], Integer.decode(f[2]) + 1);
                continue;
            }
            if (read[n] == null)
                read[n] = new Layer();
            if (f[0].equals("P")) {
                int[] part = new int[8];
                for (int k = 0; k < 8; k++)
                    part[k] = Integer.decode(f[3 + k]);
                read[n].addPart(Integer.decode(f[2]), part, f.length > 11 ? f[11] : null,
                        f.length > 12 ? Integer.decode(f[12]) : 0);
            } else if (f[0].equals("F"))
                read[n].ensureFrames(Integer.decode(f[2]));
            else if (f[0].equals("D"))
                read[n].delay = Integer.decode(f[2]);
        }
        slots = new String[groupCount][];
        base = new Bitmap[groupCount][];
        for (int g = 0; g < groupCount; g++) {
            slots[g] = new String[groupSizes[g]];
            base[g] = new Bitmap[groupSizes[g]];
        }
        for (int i = 0; i < records.size(); i++) {
            String[] f = records.get(i);
            if (f[0].equals("I"))
                slots[Integer.decode(f[1])][Integer.decode(f[2])] = f[3];
        }
        for (int i = 0; i < read.length; i++)
            if (read[i] != null)
                read[i].images = base;
        setRows(read);
        palette = base;
        offset = base;
    }

    /** Decodes every named image of the container; a missing file stays null. */
    public void loadImages(ResourceArchive archive) {
        for (int g = 0; g < slots.length; g++)
            for (int i = 0; i < slots[g].length; i++)
                if (slots[g][i] != null) {
                    byte[] data = archive.readFile(slots[g][i]);
                    if (data != null)
                        base[g][i] = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
    }

    /** Makes n empty cells. */
    public void setIndex(int n) {
        cells = new Layer[n];
        for (int i = 0; i < n; i++)
            cells[i] = new Layer();
    }

    /** Draws frame frame (modulo the row's frame count) of row row at (x, y); a missing row draws nothing. */
    public void drawIcon(DrawCanvas c, float x, float y, int row, int frame) {
        if (row < frames.length && frames[row] != null)
            frames[row].draw(c, x, y, base, frame);
    }

    /** Draws the current animation frame of row row. */
    public void drawIcon(DrawCanvas c, float x, float y, int row) {
        if (row < frames.length && frames[row] != null)
            frames[row].draw(c, x, y, base);
    }

    /** Draws a frame placed by the anchor: 4 puts its right edge at x, 2 its centre, 64 its bottom at y. */
    public void drawIcon(DrawCanvas c, float x, float y, int row, int frame, int anchor) {
        if (row >= frames.length || frames[row] == null || frames[row].getFrameCount() == 0)
            return;
        int[] b = frames[row].getBounds(frame);
        if ((anchor & 4) != 0)
            x -= b[2];
        else if ((anchor & 2) != 0)
            x -= b[2] / 2;
        if ((anchor & 64) != 0)
            y -= b[3];
        drawIcon(c, x, y, row, frame);
    }

    public void draw(DrawCanvas c, float x, float y, int row, int frame) {
        drawIcon(c, x, y, row, frame);
    }

    public void draw(DrawCanvas c, float x, float y, int row) {
        drawIcon(c, x, y, row);
    }

    public void drawPart(DrawCanvas c, float x, float y, int row, int frame) {
        drawIcon(c, x, y, row, frame);
    }

    public void drawFrame(DrawCanvas c, float x, float y, int row, int frame) {
        drawIcon(c, x, y, row, frame);
    }

    public void drawOverlay(DrawCanvas c, float x, float y, int row, int frame) {
        drawIcon(c, x, y, row, frame);
    }

    public void drawOverlay(DrawCanvas c, float x, float y, int row, int frame, int anchor) {
        drawIcon(c, x, y, row, frame, anchor);
    }

    /** Same as dispose. */
    public void release() {
        dispose();
    }

    /** Drops the rows and recycles the images. */
    public void dispose() {
        for (int g = 0; g < base.length; g++)
            for (int i = 0; i < base[g].length; i++)
                if (base[g][i] != null) {
                    base[g][i].recycle();
                    base[g][i] = null;
                }
        setRows(new Layer[0]);
    }

    /** Sets the rows under each of their names. */
    private void setRows(Layer[] rows) {
        frames = rows;
        this.rows = rows;
        layers = rows;
        parts = rows;
        panels = rows;
    }
}
