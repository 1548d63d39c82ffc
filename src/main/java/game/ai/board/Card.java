package game.ai.board;

import app.model.Building;
import game.ai.Unit;
import java.util.Vector;

/**
 * A building placed on the map. Its footprint is rows x cols tiles, tiles[0][0] the top-left one;
 * the anchor (tile) is the bottom-right one, which draws the whole building.
 */
public class Card {
    public Building building;
    /** Same object as building. */
    public Building source;
    /** Orientation. */
    public int orientation;
    public Tile tile;
    /** Same tile as tile. */
    public Tile entry;
    public Tile[][] tiles;
    public int rows;
    public int cols;
    /** The cell in the passage row that units stand on (gates). */
    public Corner spec;
    /** 0 closed, 1 open, 2 occupied (gates). */
    public int state;
    /** Units held in its slots (stalls, beds); each has home set to this card. */
    public Unit[] units;
    /** Horse index of the owner and the slot it books, -1 for none. */
    public int owner = -1;
    public int slotIndex = -1;
    /** Icon shown over the building for iconSteps frames (-1 none), and the icon shown while idle. */
    public int hitIcon = -1;
    public int idleIcon = -1;
    public int iconStep;
    public int iconSteps;
    public int idleStep;
    /** Pop-ups over the building, int[] {value, sign}; null when there are none. */
    public Vector hitQueue;
    public int hitAge;
    public int hitStep;

    public Card() {
    }

    Card(Building building, int orientation, Tile[][] tiles) {
        this.building = this.source = building;
        this.orientation = orientation;
        this.tiles = tiles;
        this.rows = tiles.length;
        this.cols = tiles[0].length;
        this.tile = this.entry = tiles[this.rows - 1][this.cols - 1];
        this.spec = new Corner(this.tile.row, this.tile.col);
        this.units = new Unit[building.slotCount];
    }

    public Tile getTile() {
        return this.tile;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean hasFlag(int flag) {
        return this.building.hasFlag(flag);
    }

    /** How far the icons over it are raised: the building's height. */
    public int yOffset() {
        return this.building.heightOffset;
    }

    /** Index of a free slot, -1 when all are taken. */
    public int freeSlot() {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
