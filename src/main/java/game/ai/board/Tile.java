package game.ai.board;

import app.core.GameState;
import app.model.Building;
import game.ai.Unit;
import game.ai.world.TileEffect;
import java.util.Vector;

/**
 * A 60 x 30 diamond cell of the ranch map. It carries a ground (a floor building such as grass or a
 * road, groundType with its value) and may be covered by a placed building (card).
 */
public class Tile {
    public int col;
    public int row;
    /** Map pixel of the diamond's centre. */
    public int centerX;
    public int centerY;
    /** Ground type (0 grass, 65 road ...) and its value (orientation or road shape). */
    public int groundType;
    public int groundValue;
    /** Building type whose frame variantStep is drawn over the tile, -1 for none. */
    public int variant = -1;
    public int variantStep;
    /** Set while the map collects the tiles to draw. */
    public boolean visited;
    MapGrid grid;
    Card card;

    public Tile() {
    }

    Tile(MapGrid grid, int col, int row) {
        this.grid = grid;
        this.col = col;
        this.row = row;
        this.centerX = offsetX() + 30;
        this.centerY = offsetY() + 15;
    }

    /** The building covering the tile, else its ground. */
    public Building building() {
        return this.card != null ? this.card.building : GameState.getInstance().buildings[this.groundType];
    }

    public Building getBuilding() {
        return building();
    }

    public Card card() {
        return this.card;
    }

    public Card getCard() {
        return card();
    }

    /** The tile that draws the building: the bottom-right one of its footprint, else this tile. */
    public Tile anchor() {
        return this.card != null ? this.card.tile : this;
    }

    public Tile getTarget() {
        return anchor();
    }

    /** A snapshot of the anchor tile: its place, building and ground. */
    public Tile copy() {
        Tile source = anchor();
        Tile copy = new Tile(source.grid, source.col, source.row);
        copy.card = source.card;
        copy.groundType = source.groundType;
        copy.groundValue = source.groundValue;
        return copy;
    }

    /** Map pixel of the top-left of the tile's 60 x 30 box: columns run right-down, rows left-down. */
    public int offsetX() {
        return (this.col - this.row) * 30;
    }

    public int offsetY() {
        return (this.col + this.row) * 15;
    }

    public int getPixelX() {
        return offsetX();
    }

    public int getPixelY() {
        return offsetY();
    }

    public int screenX() {
        return offsetX();
    }

    public int screenY() {
        return offsetY();
    }

    /** Where a unit stands on the tile: its centre. */
    public int[] position() {
        return new int[] { this.centerX, this.centerY };
    }

    public int[] screenPos() {
        return position();
    }

    public int[] getPosition() {
        return position();
    }

    public int[] getCenter() {
        return position();
    }

    /** Middle of the diamond's edge on side (0 up-right, 1 down-right, 2 down-left, 3 up-left). */
    public int[] getEdge(int side) {
        return new int[] { this.centerX + GameState.directions[side][0] * 15, this.centerY + GameState.directions[side][1] * 7 };
    }

    /** Type of the building on the tile (the ground's when nothing is built). */
    public int getType() {
        return this.card != null ? this.card.building.slot : this.groundType;
    }

    public int type() {
        return getType();
    }

    public int index() {
        return getType();
    }

    /** Orientation of the building on the tile, or the ground's value. */
    public int getValue() {
        return this.card != null ? this.card.orientation : this.groundValue;
    }

    public int rotation() {
        return getValue();
    }

    public int getDirection() {
        return getValue();
    }

    public int getSlot() {
        return getValue();
    }

    /** Sets the ground, which shows again when a building over it is removed. */
    public void setType(int type, int value) {
        this.groundType = type;
        this.groundValue = value;
    }

    /** The ground already is type. */
    public boolean isOccupied(int type) {
        return this.groundType == type;
    }

    public boolean hasFlag(int flag) {
        return building().hasFlag(flag);
    }

    /** The ground has no slope. */
    public boolean isFlat() {
        return getHeight() == 0;
    }

    /** A facility that opens when tapped, so a tap on it drops the followed unit. */
    public boolean isLocked() {
        return hasFlag(256);
    }

    /** The cursor marker shows on it in browse mode: a facility that opens when tapped. */
    public boolean canAct() {
        return hasFlag(256);
    }

    /** The building is drawn from the floor and edge pieces (flag 16) instead of its own picture. */
    public boolean isOwned() {
        return hasFlag(16);
    }

    /** The building draws nothing of its own (flag 32). */
    public boolean isHidden() {
        return hasFlag(32);
    }

    /** The building is switched on (a gate open or occupied). */
    public boolean isSpecial() {
        return this.card != null && this.card.state != 0;
    }

    /** A line can be laid on it: buildable ground. */
    public boolean isAlive() {
        return hasFlag(4);
    }

    public boolean hasObject() {
        return this.card != null;
    }

    public boolean hasOverlay() {
        return this.variant != -1;
    }

    /** Can be demolished: a facility or a line piece, but not the main house the visitors walk to. */
    public boolean isBlocked() {
        return (hasFlag(2048) || hasFlag(1024)) && getType() != 3;
    }

    /** Nothing is built on it. */
    public boolean isFree() {
        return this.card == null;
    }

    public boolean isPassable() {
        return isFree();
    }

    /** Number of units standing on it. */
    public int occupancy() {
        Vector units = GameState.getInstance().units;
        int n = 0;
        for (int i = 0; i < units.size(); i++) {
            if (((Unit) units.elementAt(i)).currentTile() == this) {
                n++;
            }
        }
        return n;
    }

    public int getOccupancy() {
        return occupancy();
    }

    /** What stands on the tile: its building or ground. */
    public Object occupant() {
        return building();
    }

    /** Lift of the ground in pixels: the ranch is flat. */
    public int getHeight() {
        return 0;
    }

    public int elevation() {
        return getHeight();
    }

    /** State of the building on it (0 without one). */
    public int getStatus() {
        return this.card != null ? this.card.state : 0;
    }

    /** Sort key of the tile's pictures: the front edge of its box. */
    public int getStatusLevel() {
        return valueAt(30);
    }

    /** Sort key of a point offset pixels below the top of the tile's box (units sort by foot y x 100). */
    public int valueAt(int offset) {
        return (offsetY() + offset) * 100;
    }

    /** Demolition cost of what stands on it. */
    public int getCost() {
        return building().removeCost;
    }

    /** A number below n fixed for the tile, so its blinking does not jump between frames. */
    public int randomBelow(int n) {
        return (this.col * 7 + this.row * 13 + this.col * this.row) % n;
    }

    /** Starts an edit of the ground: it goes back to grass. */
    public void prepare() {
        this.groundType = 0;
        this.groundValue = 0;
    }

    /** Applies the edit: the road shapes of this tile and its neighbours follow it. */
    public void apply() {
        this.grid.updateShapes(this.col - 1, this.row - 1, 3, 3);
    }

    /** Ends the edit: the map's draw layout is due again. */
    public void finish() {
        this.grid.turn++;
    }

    /** Starts an effect on the tile lasting frames frames (kind picks its look). */
    public void playEffect(int frames, int kind) {
        this.grid.effects.addElement(new TileEffect(this.grid, this, frames, kind));
    }
}
