package app.model;

import app.core.ArrayUtil;
import app.core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.UiPanel;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;

/**
 * A ranch facility or map chip from chips.txt: what it costs, its footprint in each orientation,
 * where it may stand, its pictures, and how many are placed.
 */
public final class Building extends FlaggedEntry {
    /** Row of the map picture (GameState.mainPanel) holding building 0's frames; building n is 100 + n. */
    private static final int SPRITE_ROW = 100;
    /** Row drawn for a building without frames of its own. */
    private static final int DEFAULT_ROW = 55;
    public String name;
    public String description;
    /** Placing price (per tile for line builds). */
    public int price;
    public int removeCost;
    /** Category 1 buildings may share a cell. */
    public int category;
    /** Buildings it may stand on. */
    public int[] allowedTypes;
    public int rows;
    public int cols;
    /** Orientation cycle: rows {index, orientation, edge mask}. */
    public int[][] sequence;
    /** Unit slots, such as stalls. */
    public int slotCount;
    /** Draw layer 0..3. */
    public int layer;
    /** Label polygons (x,y pairs) by label index. */
    public int[][] labelPolygons;
    /** Per sprite variant: the objects under it still count. */
    public boolean[] stackable;
    /** Placings left of a flag-512 building. */
    public int durability;
    /** Pixels the cursor marker is raised on it. */
    public int heightOffset;
    /** Orientation openSlot starts with. */
    public int startOrientation;
    private int initialDurability;
    private int[][] requirements;
    private int[][] rewards;
    /** 0 locked, 1 available. */
    public int state;
    /** Number placed on the map. */
    public int count;
    /** Newly available, not yet picked. */
    public boolean selected;
    /** Hit frames [orientation][p] {frame, priority, label index, x, y, w, h}, made by loadFrames. */
    public int[][][] hitFrames;

    public Building() {
    }

    /** One chips.txt row: name, description, price, removeCost, category, allowedTypes, rows, cols, sequence, slotCount, layer, labelPolygons, stackable, durability, heightOffset, startOrientation, requirements, rewards, flags. */
    public Building(int slot, String line) {
        this.slot = slot;
        String[] fields = StringUtil.split(line, "\t", true);
        name = fields[0];
        description = fields[1];
        price = Integer.parseInt(fields[2]);
        removeCost = Integer.parseInt(fields[3]);
        category = Integer.parseInt(fields[4]);
        allowedTypes = ArrayUtil.parseInts(fields[5]);
        rows = Integer.parseInt(fields[6]);
        cols = Integer.parseInt(fields[7]);
        sequence = ArrayUtil.parseInts2D(fields[8]);
        slotCount = Integer.parseInt(fields[9]);
        layer = Integer.parseInt(fields[10]);
        labelPolygons = ArrayUtil.parseInts2D(fields[11]);
        int[] stack = ArrayUtil.parseInts(fields[12]);
        stackable = new boolean[stack.length];
        for (int i = 0; i < stack.length; i++)
            stackable[i] = stack[i] == 1;
        initialDurability = Integer.parseInt(fields[13]);
        heightOffset = Integer.parseInt(fields[14]);
        startOrientation = Integer.parseInt(fields[15]);
        requirements = Condition.parseMatrix(fields[16]);
        rewards = Condition.parseMatrix(fields[17]);
        flags = Integer.parseInt(fields[18]);
    }

    /** Set-up after all tables are read: the hit frames are made when first drawn. */
    public static void init() {
        GameState game = GameState.getInstance();
        for (int i = 0; i < game.buildings.length; i++)
            game.buildings[i].hitFrames = null;
    }

    /** New game: locked unless flagged 1, none placed. */
    public void reset() {
        state = hasFlag(1) ? 1 : 0;
        count = 0;
        durability = initialDurability;
        selected = false;
    }

    @Override
    public boolean isReady() {
        return state == 0;
    }

    @Override
    public boolean tryStart() {
        boolean ok = GameState.getInstance().meetsRequirements(requirements);
        if (ok)
            unlock();
        return ok;
    }

    /** Makes it available, marked new, with its unlock effects. */
    public void unlock() {
        if (state == 0)
            selected = true;
        state = 1;
        GameState.getInstance().applyEffects(rewards, true, name, null, 0);
    }

    public void readState(InputStream in) {
        state = PacketIO.readByte(in);
        count = PacketIO.readShort(in);
        durability = PacketIO.readShort(in);
        selected = PacketIO.readBoolean(in);
    }

    public void writeState(OutputStream out) throws IOException {
        PacketIO.writeByte(out, (byte) state);
        PacketIO.writeShort(out, (short) count);
        PacketIO.writeShort(out, (short) durability);
        PacketIO.writeBoolean(out, selected);
    }

    /** Footprint width (columns) in orientation orient; odd orientations swap rows and columns. */
    public int widthFor(int orient) {
        return (orient & 1) == 0 ? cols : rows;
    }

    public int heightFor(int orient) {
        return (orient & 1) == 0 ? rows : cols;
    }

    /** Same as widthFor. */
    public int width(int orient) {
        return widthFor(orient);
    }

    /** Same as heightFor. */
    public int height(int orient) {
        return heightFor(orient);
    }

    /** Same as widthFor. */
    public int widthAt(int orient) {
        return widthFor(orient);
    }

    /** Same as heightFor. */
    public int heightAt(int orient) {
        return heightFor(orient);
    }

    /** Edge bits of orientation orient (column 2 of its sequence row, 0 without one). */
    public int dirMask(int orient) {
        for (int i = 0; i < sequence.length; i++)
            if (sequence[i].length > 2 && sequence[i][1] == orient)
                return sequence[i][2];
        return 0;
    }

    /** All three edge bits are set. */
    public boolean isCorner(int orient) {
        return (dirMask(orient) & 7) == 7;
    }

    /** Plain ground (building 0): others are built over it. */
    public boolean isFloor() {
        return slot == 0;
    }

    /** Has more than one orientation, so it can be rotated. */
    public boolean isRotatable() {
        return sequence.length > 1;
    }

    /** May be placed over a road in orientation orient. */
    public boolean canBuild(int orient) {
        return ArrayUtil.indexOf(allowedTypes, 65) != -1;
    }

    /** Reason code against placing in orientation orient over a road: 0 none. */
    public int checkBuild(int orient) {
        return dirMask(orient) == 0 ? 0 : 1;
    }

    /** Frames of its picture: row 100 + slot of the map picture, else the plain block row. */
    public Layer getSpriteSet() {
        UiPanel panel = GameState.getInstance().mainPanel;
        if (panel == null)
            return null;
        if (SPRITE_ROW + slot < panel.frames.length && panel.frames[SPRITE_ROW + slot] != null)
            return panel.frames[SPRITE_ROW + slot];
        return DEFAULT_ROW < panel.frames.length ? panel.frames[DEFAULT_ROW] : null;
    }

    /**
     * Makes hitFrames once: per orientation (0..7, frames taken modulo) one entry a drawn part of its
     * frame: the part's index, its priority (the part's parameter: -99900 or less for ground the map
     * keeps in its back layer, else added to the depth of the front tile), its label (the row of
     * labelPolygons for the orientation, taken modulo; -1 for ground or without labels), and the
     * part's box.
     */
    public void loadFrames() {
        if (hitFrames != null)
            return;
        Layer set = getSpriteSet();
        int count = set == null ? 0 : set.getFrameCount();
        hitFrames = new int[8][][];
        for (int orient = 0; orient < hitFrames.length; orient++) {
            int[][] parts = count == 0 ? new int[0][] : set.getFrame(orient % count);
            int drawn = 0;
            for (int k = 0; k < parts.length; k++)
                if (parts[k][1] >= 0)
                    drawn++;
            hitFrames[orient] = new int[drawn][];
            drawn = 0;
            for (int k = 0; k < parts.length; k++)
                if (parts[k][1] >= 0)
                    hitFrames[orient][drawn++] = new int[] { k, parts[k][7], labelPolygons.length > 0 && parts[k][7] > -99900 ? orient % labelPolygons.length : -1,
                            parts[k][2], parts[k][3], parts[k][4], parts[k][5] };
        }
    }
}
