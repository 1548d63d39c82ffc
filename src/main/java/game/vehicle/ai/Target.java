package game.vehicle.ai;

import app.core.GameState;
import app.model.Building;

/**
 * A decor object standing in a cell of the course (a building type and its variant).
 */
public class Target {
    /** Place in its cell's stack, and the cell. */
    private int index;
    private int col;
    private int row;
    private int type;
    private int variant;
    private int flags;
    private Building building;

    public Target(int index, int col, int row) {
        this.index = index;
        this.col = col;
        this.row = row;
    }

    public int getCol() {
        return this.col;
    }

    public int getRow() {
        return this.row;
    }

    /** Screen x of the cell's 60 x 30 box: columns go right-down, rows left-down. */
    public int getX() {
        return (this.col - this.row) * 30;
    }

    /** Screen y of the cell's box. */
    public int getY() {
        return (this.col + this.row) * 15;
    }

    public void setType(int type, int variant) {
        this.type = type;
        this.variant = variant;
        this.building = null;
    }

    /** The building of the object's type. */
    public Building getBuilding() {
        if (this.building == null) {
            this.building = GameState.getInstance().buildings[this.type];
        }
        return this.building;
    }

    public int getVariant() {
        return this.variant;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Drops the building reference when the course is cleared. */
    public void release() {
        this.building = null;
    }
}
