package game.ai.board;

import app.core.GameState;
import app.model.Building;
import game.ai.Unit;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.PacketIO;

/**
 * The ranch map: tiles[row][col] of 60 x 30 diamonds (column steps go right-down on the screen, row
 * steps left-down). Only the bought area minCol..maxCol x minRow..maxRow is used; land is bought
 * towards the lower columns and rows, and a fence (type 58) runs along the column and row just
 * outside it.
 */
public class MapGrid {
    /** Size of the map, and the area bought at the start. */
    private static final int COLUMNS = 14;
    private static final int ROWS = 13;
    private static final int START_COL = 7;
    private static final int START_ROW = 7;
    /** Pixels above a tile's box that a picture standing on it may reach, besides its height. */
    private static final int HEADROOM = 30;
    public Tile[][] tiles = new Tile[0][];
    /** The bought area, inclusive. */
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    /** Pixel bounds of the bought area with its fence, for scrolling. */
    public int left;
    public int top;
    public int width;
    public int height;
    /** Same values as top and height. */
    public int offsetY;
    public int pixelHeight;
    /** Pixel origin of cells, the draw buckets of 60 x 45 pixels listing the tiles drawn in them. */
    public int[] origin = new int[2];
    public Vector[][] cells = new Vector[0][0];
    /** Every placed building (Card), and the placed buildings by type. */
    public Vector cards = new Vector();
    public Vector[] slotLists = new Vector[128];
    /** Same array as slotLists. */
    public Vector[] tileLists = slotLists, layers = slotLists, stacks = slotLists;
    /** Running TileEffects, and those that ran out and wait to be finished. */
    public Vector effects = new Vector();
    public Vector pendingEffects = new Vector();
    /** Cells {col, row} where units leave the map, one per entrance. */
    public int[][] routePoints = new int[0][];
    /** Same array as routePoints. */
    public int[][] jumps = routePoints;
    /** Rows of the road across the map. */
    public int[] lanes = { 11, 12 };
    /** Off while effects run, and while many tiles change at once (shapes follow on recalculate). */
    public boolean effectUpdateEnabled = true;
    public boolean updateEnabled = true;
    /** On: removing a building sends the units held in it out. */
    public boolean locked = true;
    /** Edit count; the draw buckets are rebuilt when it moved on. */
    int turn;
    private int layoutTurn = -1;
    private Tile[] entrances = new Tile[0];
    /** Marked rectangle (col, row, last col, last row) that commit updates; col -1 for none. */
    private int[] marked = { -1, 0, 0, 0 };

    public MapGrid() {
        for (int i = 0; i < this.slotLists.length; i++) {
            this.slotLists[i] = new Vector();
        }
    }

    public int columns() {
        return this.tiles.length > 0 ? this.tiles[0].length : 0;
    }

    public int rows() {
        return this.tiles.length;
    }

    /** The map of a new game: grass, the fence around the first area, a road, the main house and a gate. */
    public void reset() {
        build(COLUMNS, ROWS);
        this.minCol = START_COL;
        this.maxCol = COLUMNS - 1;
        this.minRow = START_ROW;
        this.maxRow = ROWS - 1;
        for (int c = this.minCol; c <= this.maxCol; c++) {
            for (int i = 0; i < this.lanes.length; i++) {
                this.tiles[this.lanes[i]][c].setType(65, 0);
            }
        }
        for (int r = this.minRow; r <= this.maxRow; r++) {
            placeTile(58, this.minCol - 1, r, true, 4);
        }
        for (int c = this.minCol; c <= this.maxCol; c++) {
            placeTile(58, c, this.minRow - 1, true, 3);
        }
        placeTile(3, this.maxCol - 1, this.lanes[0] - 1, true, 0);
        placeTile(70, this.maxCol, this.lanes[1], true, 1);
        recalculate();
    }

    /** Empty map of grass. */
    private void build(int cols, int rows) {
        this.tiles = new Tile[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                this.tiles[r][c] = new Tile(this, c, r);
            }
        }
        this.cards.removeAllElements();
        for (int i = 0; i < this.slotLists.length; i++) {
            this.slotLists[i].removeAllElements();
        }
        this.effects.removeAllElements();
        this.pendingEffects.removeAllElements();
        this.turn++;
    }

    /** Size, bought area, every tile's ground and every placed building {type, col, row, orientation, state}. */
    public void save(OutputStream out) {
        PacketIO.writeByte(out, (byte) columns());
        PacketIO.writeByte(out, (byte) rows());
        PacketIO.writeByte(out, (byte) this.minCol);
        PacketIO.writeByte(out, (byte) this.maxCol);
        PacketIO.writeByte(out, (byte) this.minRow);
        PacketIO.writeByte(out, (byte) this.maxRow);
        for (int r = 0; r < rows(); r++) {
            for (int c = 0; c < columns(); c++) {
                PacketIO.writeByte(out, (byte) this.tiles[r][c].groundType);
                PacketIO.writeByte(out, (byte) this.tiles[r][c].groundValue);
            }
        }
        PacketIO.writeShort(out, (short) this.cards.size());
        for (int i = 0; i < this.cards.size(); i++) {
            Card card = (Card) this.cards.elementAt(i);
            PacketIO.writeByte(out, (byte) card.building.slot);
            PacketIO.writeByte(out, (byte) card.tile.col);
            PacketIO.writeByte(out, (byte) card.tile.row);
            PacketIO.writeByte(out, (byte) card.orientation);
            PacketIO.writeByte(out, (byte) card.state);
        }
    }

    /** Reads what save wrote; the building counts are the buildings' own. */
    public void load(InputStream in) {
        int cols = PacketIO.readByte(in);
        int rows = PacketIO.readByte(in);
        build(cols, rows);
        this.minCol = PacketIO.readByte(in);
        this.maxCol = PacketIO.readByte(in);
        this.minRow = PacketIO.readByte(in);
        this.maxRow = PacketIO.readByte(in);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                this.tiles[r][c].setType(PacketIO.readByte(in), PacketIO.readByte(in));
            }
        }
        int n = PacketIO.readShort(in);
        for (int i = 0; i < n; i++) {
            Card card = place(PacketIO.readByte(in), PacketIO.readByte(in), PacketIO.readByte(in), PacketIO.readByte(in));
            card.state = PacketIO.readByte(in);
        }
        recalculate();
    }

    /**
     * Everything that follows from the bought area: pixel bounds, entrances (the road's cells on
     * the last column) with their exits on the first, road shapes and draw buckets.
     */
    public void recalculate() {
        this.left = (this.minCol - 1 - this.maxRow) * 30;
        this.top = (this.minCol + this.minRow - 2) * 15;
        this.width = (this.maxCol - this.minRow + 1) * 30 + 60 - this.left;
        this.height = (this.maxCol + this.maxRow) * 15 + 30 - this.top;
        this.offsetY = this.top;
        this.pixelHeight = this.height;
        this.entrances = new Tile[this.lanes.length];
        this.routePoints = this.jumps = new int[this.lanes.length][];
        for (int i = 0; i < this.lanes.length; i++) {
            this.entrances[i] = this.tiles[this.lanes[i]][this.maxCol];
            this.routePoints[i] = new int[] { this.minCol, this.lanes[i] };
        }
        updateShapes(0, 0, columns(), rows());
        layout();
    }

    /** The cells where units come onto the map. */
    public Tile[] entrances() {
        return this.entrances;
    }

    /** In the bought area. */
    public boolean isInside(int col, int row) {
        return this.minCol <= col && col <= this.maxCol && this.minRow <= row && row <= this.maxRow;
    }

    public boolean isInBounds(int col, int row) {
        return isInside(col, row);
    }

    public boolean hasCell(int col, int row) {
        return isInside(col, row);
    }

    public boolean inBounds(int col, int row) {
        return isInside(col, row);
    }

    public boolean contains(int col, int row) {
        return isInside(col, row);
    }

    /** Cell {col, row} under map pixel (x, y); the inverse of Tile.offsetX/offsetY. */
    public int[] toCell(int x, int y) {
        int col = ((y * 30 / 15 + x - 30 + 3000) / 30 - 100) / 2;
        int row = ((y - x * 15 / 30 + 15 + 1500) / 15 - 100) / 2;
        return new int[] { col, row };
    }

    public int[] pickTile(int x, int y) {
        return toCell(x, y);
    }

    /** Cursor y to look up with toCell: the ranch is flat, so the same. */
    public static int toRow(int y) {
        return y;
    }

    /** Lift of the ground at a cell: the ranch is flat. */
    public int heightAt(float col, float row) {
        return 0;
    }

    /**
     * Places building type with its bottom-right tile at (col, row) in orientation rot; the footprint
     * runs towards lower columns and rows. Buildings in the way are removed (the ground stays). free
     * marks a placing that is not a purchase (the fence, turning in place); both are placed alike.
     * Returns the bottom-right tile.
     */
    public Tile placeTile(int type, int col, int row, boolean free, int rot) {
        Card card = place(type, col, row, rot);
        card.building.count++;
        return card.tile;
    }

    /** Places a line piece (road, fence) shaped by its neighbours, or another building in orientation 0. */
    public Tile placeTile(int type, int col, int row, boolean free) {
        Building building = GameState.getInstance().buildings[type];
        return placeTile(type, col, row, free, building.hasFlag(1024) ? getFlags(col, row, type) : 0);
    }

    private Card place(int type, int col, int row, int rot) {
        Building building = GameState.getInstance().buildings[type];
        int w = building.widthFor(rot);
        int h = building.heightFor(rot);
        Tile[][] footprint = new Tile[h][w];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                Tile tile = this.tiles[row - h + 1 + i][col - w + 1 + j];
                if (tile.card != null) {
                    remove(tile.card);
                }
                footprint[i][j] = tile;
            }
        }
        Card card = new Card(building, rot, footprint);
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                footprint[i][j].card = card;
            }
        }
        this.cards.addElement(card);
        this.slotLists[type].addElement(card);
        changed(col - w, row - h, w + 2, h + 2);
        return card;
    }

    /** Takes a building off the map; its ground shows again, and its units come out when locked. */
    private void remove(Card card) {
        for (int i = 0; i < card.rows; i++) {
            for (int j = 0; j < card.cols; j++) {
                card.tiles[i][j].card = null;
            }
        }
        this.cards.removeElement(card);
        this.slotLists[card.building.slot].removeElement(card);
        if (this.locked) {
            for (int i = 0; i < card.units.length; i++) {
                Unit unit = card.units[i];
                card.units[i] = null;
                if (unit != null && unit.home == card) {
                    unit.home = null;
                    unit.leaveSlot();
                }
            }
        }
        changed(card.tiles[0][0].col - 1, card.tiles[0][0].row - 1, card.cols + 2, card.rows + 2);
    }

    /** Removes the building standing on tile; the ground under it shows again. */
    public void removeBuilding(Tile tile, boolean keepGround) {
        if (tile.card != null) {
            Card card = tile.card;
            remove(card);
            if (!keepGround) {
                for (int i = 0; i < card.rows; i++) {
                    for (int j = 0; j < card.cols; j++) {
                        card.tiles[i][j].prepare();
                    }
                }
            }
        }
    }

    /** Removes what lies on top of tile: the building on it, else a road or other ground (back to grass). */
    public void removeTile(Tile tile) {
        if (tile.card != null) {
            remove(tile.card);
        } else {
            tile.prepare();
            changed(tile.col - 1, tile.row - 1, 3, 3);
        }
    }

    /**
     * Clears tile for new land: its ground goes back to grass. A building on it stays until the
     * effect the caller starts on it (hasObject, playEffect) ends.
     */
    public void clearTile(Tile tile) {
        tile.prepare();
        changed(tile.col - 1, tile.row - 1, 3, 3);
    }

    /**
     * Shape of a line piece of type at (col, row) by its neighbours of the same type: 0 none, 1 along
     * the rows, 2 along the columns, 3 both.
     */
    public int getFlags(int col, int row, int type) {
        boolean rows = isType(col, row - 1, type) || isType(col, row + 1, type);
        boolean cols = isType(col - 1, row, type) || isType(col + 1, row, type);
        return rows && cols ? 3 : rows ? 1 : cols ? 2 : 0;
    }

    private boolean isType(int col, int row, int type) {
        return row >= 0 && row < rows() && col >= 0 && col < columns() && this.tiles[row][col].getType() == type;
    }

    /** Line pieces in the rectangle take the shape of their neighbours. */
    void updateShapes(int col, int row, int w, int h) {
        for (int r = Math.max(row, 0); r < Math.min(row + h, rows()); r++) {
            for (int c = Math.max(col, 0); c < Math.min(col + w, columns()); c++) {
                Tile tile = this.tiles[r][c];
                if (tile.card == null) {
                    if (GameState.getInstance().buildings[tile.groundType].hasFlag(1024)) {
                        tile.groundValue = getFlags(c, r, tile.groundType);
                    }
                } else if (tile.card.building.hasFlag(1024) && tile.card.rows == 1 && tile.card.cols == 1) {
                    tile.card.orientation = getFlags(c, r, tile.card.building.slot);
                }
            }
        }
    }

    /** A change in the rectangle: its line pieces follow unless updates are off, and the layout is due. */
    private void changed(int col, int row, int w, int h) {
        if (this.updateEnabled && this.effectUpdateEnabled) {
            updateShapes(col, row, w, h);
        }
        this.turn++;
    }

    /** Marks w x h tiles from (col, row) as edited; commit makes them final. */
    public void markTile(int col, int row, int w, int h) {
        if (this.marked[0] == -1) {
            this.marked[0] = col;
            this.marked[1] = row;
            this.marked[2] = col + w - 1;
            this.marked[3] = row + h - 1;
        } else {
            this.marked[0] = Math.min(this.marked[0], col);
            this.marked[1] = Math.min(this.marked[1], row);
            this.marked[2] = Math.max(this.marked[2], col + w - 1);
            this.marked[3] = Math.max(this.marked[3], row + h - 1);
        }
    }

    /** Ends an edit: the line pieces around the marked tiles take their shapes, and the layout is due. */
    public void commit() {
        if (this.marked[0] != -1) {
            updateShapes(this.marked[0] - 1, this.marked[1] - 1, this.marked[2] - this.marked[0] + 3, this.marked[3] - this.marked[1] + 3);
            this.marked[0] = -1;
        }
        this.turn++;
    }

    /** Edit count of the map. */
    public int getCurrentTurn() {
        return this.turn;
    }

    /** Rebuilds the draw buckets when the map was edited after turn; x (the cursor) does not change them. */
    public void refresh(int x, int turn) {
        if (turn != this.layoutTurn) {
            layout();
        }
    }

    /** The edit count the draw buckets must match, for layoutState. */
    public Object getLayout() {
        return Integer.valueOf(this.turn);
    }

    public void layoutState(int x, Object layout) {
        refresh(x, ((Integer) layout).intValue());
    }

    /**
     * Lists every tile in the buckets its picture reaches: its own box, for a building's anchor the
     * whole footprint, raised by the height of what stands on it.
     */
    private void layout() {
        int cols = columns();
        int rows = rows();
        this.origin[0] = -(rows - 1) * 30;
        this.origin[1] = -HEADROOM - 100;
        int w = (cols + rows) * 30;
        int h = (cols + rows) * 15 + HEADROOM + 100;
        this.cells = new Vector[(h + 44) / 45][(w + 59) / 60];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Tile tile = this.tiles[r][c];
                int x1 = tile.offsetX();
                int y1 = tile.offsetY();
                int x2 = x1 + 60;
                int y2 = y1 + 30;
                if (tile.card != null && tile.card.tile == tile) {
                    Tile first = tile.card.tiles[0][0];
                    x1 -= (tile.card.cols - 1) * 30;
                    x2 += (tile.card.rows - 1) * 30;
                    y1 = first.offsetY();
                }
                y1 -= tile.building().heightOffset + HEADROOM;
                for (int by = (y1 - this.origin[1]) / 45; by <= (y2 - 1 - this.origin[1]) / 45; by++) {
                    for (int bx = (x1 - this.origin[0]) / 60; bx <= (x2 - 1 - this.origin[0]) / 60; bx++) {
                        if (this.cells[by][bx] == null) {
                            this.cells[by][bx] = new Vector();
                        }
                        this.cells[by][bx].addElement(tile);
                    }
                }
            }
        }
        this.layoutTurn = this.turn;
    }
}
