package game.ai.world;

import game.ai.board.MapGrid;
import game.ai.board.Tile;

/**
 * An effect playing on a tile for some frames; when it ends, what stands on the tile is cleared
 * away (the map's pending effects are finished once a frame).
 */
public class TileEffect {
    public Tile tile;
    public int frames;
    /** Look of the effect. */
    public int kind;
    /** Ran out and waits to be finished. */
    public boolean pending;
    /** Finish without clearing the tile this once. */
    public boolean suppressed;
    private MapGrid grid;

    public TileEffect(MapGrid grid, Tile tile, int frames, int kind) {
        this.grid = grid;
        this.tile = tile;
        this.frames = frames;
        this.kind = kind;
    }

    /** One frame; true when the effect ran out now, so the map refreshes its units and bounds. */
    public boolean update() {
        if (this.pending || --this.frames > 0) {
            return false;
        }
        this.pending = true;
        this.grid.pendingEffects.addElement(this);
        return true;
    }

    /** Ends the effect; with clear the building left on the tile is removed. */
    public void finish(boolean clear) {
        this.pending = false;
        this.grid.effects.removeElement(this);
        if (clear && this.tile.hasObject()) {
            this.grid.removeBuilding(this.tile, true);
        }
    }
}
