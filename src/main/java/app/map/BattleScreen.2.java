package app.map;

import app.model.Building;
import game.ai.Unit;
import game.ai.board.Card;
import game.ai.board.MapGrid;
import game.ai.board.Tile;
import geom.ArrayUtil;
import geom.GameState;
import geom.visibility.LabelLayout;

import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.ui.UiPanel;
import ralrarex.android.util.BitUtil;

/**
 * Draws the visible part of the battle map and queues sprites, icons and labels for it. Each call
 * also advances per-card icon and hit-popup animation state.
 */
public final class BattleScreen extends BaseForm {
    private static int baseTick = 0;
    public static int headerHeight = 23;
    private static int viewWidth = 240;
    /**
     * The map view sits below the header: 240 - 23 = 217 pixels high.
     */
    private static int viewHeight = 240 - BattleScreen.headerHeight;
    private static int[] pickScores = new int[4];
    private AssignmentTask baseLayer;
    private AssignmentTask infoPanel;
    private int frameIndex;
    private int[] cellFlags;
    private int moveSpeed;
    private int stanceCode;
    private int cycleBuildingTypeSlot;
    private int frameLimit;
    private int panelIndex;
    private int animFrame;
    private int selectedIndex2;
    private int cursorMode;
    private boolean dragging;
    private int tileActorCount;
    private int hoverRange;
    private boolean[][] blockedTiles;
    private int[][] cellLevels;
    private int clickCount;
    private boolean[][] blockedTilesIgnoringUnits;
    private int hoverIndex;
    private int attackCount;
    private boolean cancelRequested;
    private int damageDealt;
    private int cursorX2;
    private int cursorY2;
    private int hoverZ;
    private int cursorX;
    private int cursorY;
    private Unit activeRide;
    public int mode;
    public int facing;
    public Unit selectedUnit;
    public boolean flagged;
    public int cursorRow;
    public int cursorColumn;
    public int cachedLeft;
    public int cachedTop;
    public long elapsed;
    public int animSpeed;
    private float zoom = 1.0F;
    private int[] buffer = new int[4];
    private Tile[] tileActors;

    private void drawVisible(int[] clip, int[][] mask) {
        int flagA = Game.isZoomEnabled() && Game.isFilterEnabled() ? 1 : 0;
        int dxA = baseTick - cursorX2;
        int dyA = headerHeight - cursorY2;
        int flagB = Game.isFilterEnabled() && Game.isZoomEnabled() ? 1 : 0;
        int hasExtra = Game.settings.values[10] == 1 ? 1 : 0;
        Game.grid.layoutState(Game.settings.values[4], Game.grid.getLayout());
        MapGrid grid = Game.grid;
        int relX = cursorX2 - grid.origin[0];
        int relY = cursorY2 - grid.origin[1];
        // Cells are 60 by 45 pixels, and the range is clamped to the grid. For example, relX 130
        // gives first column 2, and (130 + 240) / 60 gives last column 6.
        int minCol = GameState.clamp(relX / 60, 0, grid.cells[0].length - 1);
        int minRow = GameState.clamp(relY / 45, 0, grid.cells.length - 1);
        int maxCol = GameState.clamp((relX + viewWidth) / 60, 0, grid.cells[0].length - 1);
        int maxRow = GameState.clamp((viewHeight + relY) / 45, 0, grid.cells.length - 1);
        // Collect the tiles in view once each, together with their anchor tiles.
        this.tileActorCount = 0;
        for (; minRow <= maxRow; minRow++) {
            for (int col = minCol; col <= maxCol; col++) {
                Vector cell = grid.cells[minRow][col];
                if (cell != null) {
                    for (int k = 0; k < cell.size(); k++) {
                        Tile tile = (Tile) cell.elementAt(k);
                        // The visited flag keeps a tile that lies in several cells from being
                        // collected twice. The bounds test drops tiles outside the grid's active
                        // column and row range. tileActors is never grown here, so it must already
                        // hold every tile in view plus its anchor.
                        if (tile != null && !tile.visited && tile.col >= grid.minCol && grid.maxCol >= tile.col && tile.row >= grid.minRow && grid.maxRow >= tile.row) {
                            tileActors[this.tileActorCount] = tile;
                            this.tileActorCount++;
                            tile.visited = true;
                            Tile anchor = tile.anchor();
                            // An anchor is added even when it lies outside the scanned cells,
                            // because the anchor draws the whole footprint.
                            if (!anchor.visited) {
                                tileActors[this.tileActorCount] = anchor;
                                this.tileActorCount++;
                                anchor.visited = true;
                            }
                        }
                    }
                }
            }
        }
        // The visited flags must be cleared before the next call, or those tiles would be skipped.
        for (int col = 0; col < this.tileActorCount; col++) {
            tileActors[col].visited = false;
        }
        int viewDx = baseTick - cursorX2;
        int viewDy = headerHeight - cursorY2;
        Tile[] tiles = tileActors;
        int count = this.tileActorCount;
        for (int t = 0; t < count; t++) {
            Tile tile = tiles[t];
            Building building = tile.getBuilding();
            Card card = tile.getCard();
            int slot = building.slot;
            int level = tile.getType();
            int tileX = tile.offsetX() + viewDx;
            int tileY = tile.offsetY() + viewDy;
            int topLayer = tile.valueAt(0);
            int w = building.widthFor(level);
            int h = building.heightFor(level);
            int flagC = 0;
            if (flagB != 0) {flagC = 1;}
            if (tile.hasOverlay()) {
                drawVisibleTileFrame(tileX, tileY, topLayer - 1, flagC, tile, tile.variant, tile.variantStep, mask, clip);
            } else if (mask != null) {
                int dirMask = building.dirMask(level);
                int dirIndex = -1;
                if (dirMask != 0 && (building.isCorner(level) || tile.isOwned())) {
                    int relCol = 0;
                    int relRow = 0;
                    if (card != null) {
                        relCol = tile.col - card.tiles[0][0].col;
                        relRow = tile.row - card.tiles[0][0].row;
                    }
                    // The tests run in order, so with dirMask 7 the far corner gets 0, any other
                    // last-column tile gets 1, and any other last-row tile gets 2. Index 3 is
                    // reached only when bit 1 is set without the pairs above, at the far corner.
                    if ((dirMask & 7) == 7 && relCol == w - 1 && relRow == h - 1) {dirIndex = 0;} else if ((dirMask & 5) == 5 && relCol == w - 1) {dirIndex = 1;} else if ((dirMask & 3) == 3 && relRow == h - 1) {dirIndex = 2;} else if ((dirMask & 1) == 1 && relCol == w - 1 && relRow == h - 1) {dirIndex = 3;}
                }
                if (tile.isOwned()) {
                    if (dirIndex == -1) {
                        // An owned tile with no matching edge falls back to frame 4.
                        dirIndex = 4;
                    }
                    // The sprite is drawn only where overlapMask reports overlap with the mask.
                    int sprite = overlapMask(mask, Game.getSpriteRect(Game.mainPanel.layers[57], tileX, tileY, dirIndex));
                    if (sprite != 0) {
                        drawTileFull(tile, Game.mainPanel, sprite, tileX, tileY, 57, dirIndex, flagC);
                    }
                } else if (dirIndex != -1) {
                    drawVisibleTileFrame(tileX, tileY, topLayer - 1, flagC, tile, 65, dirIndex, mask, clip);
                }
            }
            // Only the anchor draws multi-tile pieces. The footprint is read back from the
            // anchor's row and column, so the anchor is its bottom-right tile.
            if (tile.anchor() == tile) {
                if (tile.isOwned()) {
                    int dirMask = building.dirMask(level);
                    // This branch reads card without a null check, so owned anchors are expected
                    // to carry a card.
                    int span = card.rows - card.cols;
                    for (int relRow = 0; relRow < h; relRow++) {
                        for (int relCol = 0; relCol < w; relCol++) {
                            Tile sub = grid.tiles[tile.row - (h - 1) + relRow][tile.col - (w - 1) + relCol];
                            int subX = sub.offsetX() + viewDx;
                            int subY = sub.offsetY() + viewDy;
                            // Frame grows with how much taller than wide the card is, capped at 2.
                            // For example, rows 4 and cols 2 give 2 * 3 / 4 = 1, and equal rows
                            // and cols give 0.
                            int frame = GameState.min(span * 3 / card.rows, 2);
                            int[] spriteRect = Game.getSpriteRect(Game.mainPanel.layers[55], subX, subY, frame);
                            int hit = 0;
                            // The overlap test against the clip rectangle (x, y, w, h) is
                            // inclusive, so a touching edge counts.
                            if (clip[0] <= spriteRect[0] + spriteRect[2] && clip[1] <= spriteRect[1] + spriteRect[3] && clip[0] + clip[2] >= spriteRect[0] && clip[1] + clip[3] >= spriteRect[1]) {
                                hit = 1;
                            }
                            if (hit != 0) {
                                drawTileFull(sub, Game.mainPanel, hit, subX, subY, 55, frame, flagC);
                                int edge = -1;
                                if (relCol == w - 1 && relRow == h - 1) {edge = 0;} else if (relCol == w - 1) {edge = 1;} else if (relRow == h - 1) {edge = 2;}
                                if (edge != -1 && dirMask == 0) {edge += 3;}
                                if (edge != -1) {
                                    drawTileFull(sub, Game.mainPanel, hit, subX, subY, 56, edge, flagC);
                                }
                                // The first column and first row get side pieces half a tile out.
                                // The offsets are shorter at the corner when the building has a
                                // direction mask.
                                if (relCol == 0) {
                                    if (relRow == h - 1 && dirMask != 0) {drawTileFull(sub, Game.mainPanel, hit, subX - 24, subY - 12, 56, 6, flagC);} else {drawTileFull(sub, Game.mainPanel, hit, subX - 30, subY - 15, 56, 4, flagC);}
                                }
                                if (relRow == 0) {
                                    if (relCol == w - 1 && dirMask != 0) {drawTileFull(sub, Game.mainPanel, hit, subX + 24, subY - 12, 56, 7, flagC);} else {drawTileFull(sub, Game.mainPanel, hit, subX + 30, subY - 15, 56, 5, flagC);}
                                }
                            }
                        }
                    }
                } else if (!tile.isHidden()) {
                    drawVisibleTileFrame(tileX, tileY, topLayer, flagC, tile, slot, level, mask, clip);
                    if (slot == 64) {
                        if (tile.hasFlag(0)) {
                            drawTile(tile, Game.mainPanel, tileX, tileY, 54, 1);
                        }
                        if (tile.hasFlag(1)) {
                            drawTile(tile, Game.mainPanel, tileX, tileY, 54, 2);
                        }
                    }
                    if (slot == 70 && tile.hasFlag(0)) {
                        drawTile(tile, Game.mainPanel, tileX, tileY, 62, 0);
                    }
                    if (slot == 94 && tile.isSpecial()) {
                        drawTile(tile, Game.mainPanel, tileX, tileY, 17, 1);
                    }
                }
            }
        }
        int extraFlag = 0;
        if (Game.isFilterEnabled() && Game.isZoomEnabled()) {
            extraFlag = 1;
        }
        // The border strip runs down the last column, leaving out the bottom tile, then along the
        // bottom row. The bottom-right tile uses frame 2, and each piece is drawn 15 pixels lower.
        if (hasExtra != 0) {
            int cols = grid.columns();
            int rows = grid.rows();
            for (int t = 0; t < rows - 1; t++) {
                Tile tile = grid.tiles[t][cols - 1];
                int tileX = tile.offsetX() + viewDx;
                int tileY = tile.offsetY() + 15 + viewDy;
                int layerValue = tile.valueAt(10);
                int[] spriteRect = Game.getSpriteRect(Game.mainPanel.layers[52], tileX, tileY, 1);
                // Only border pieces that overlap the view rectangle below the header are queued.
                if (baseTick <= spriteRect[0] + spriteRect[2] && headerHeight <= spriteRect[1] + spriteRect[3] && baseTick + viewWidth >= spriteRect[0] && headerHeight + viewHeight >= spriteRect[1]) {
                    Game.queueAnim(0, 5, layerValue, 52, 1, tileX, tileY, extraFlag);
                }
            }
            for (int t = 0; t < cols; t++) {
                Tile tile = grid.tiles[rows - 1][t];
                int tileX = tile.offsetX() + viewDx;
                int tileY = tile.offsetY() + 15 + viewDy;
                int layerValue = tile.valueAt(25);
                int frame = 0;
                if (t == cols - 1) {
                    frame = 2;
                }
                int[] spriteRect = Game.getSpriteRect(Game.mainPanel.layers[52], tileX, tileY, frame);
                if (baseTick <= spriteRect[0] + spriteRect[2] && headerHeight <= spriteRect[1] + spriteRect[3] && baseTick + viewWidth >= spriteRect[0] && headerHeight + viewHeight >= spriteRect[1]) {
                    Game.queueAnim(0, 5, layerValue, 52, frame, tileX, tileY, extraFlag);
                }
            }
        }
        for (int t = 0; t < grid.cards.size(); t++) {
            Card card = (Card) grid.cards.elementAt(t);
            Tile anchorTile = card.tile;
            if (card.hitIcon != -1 || card.idleIcon != -1) {
                Building building = card.building;
                int cols = building.widthFor(card.level);
                int rows = building.heightFor(card.level);
                // The icon is centred over the footprint. For example, with cols 3 and rows 2:
                // iconX = offX + 30 - 30, iconX2 = iconX + 15, and iconY = offY + 15 - 15 - 7.
                int iconX = anchorTile.offsetX() + 30 - (cols - 1) * 30 / 2;
                int iconX2 = (rows - 1) * 30 / 2 + iconX;
                int iconY = anchorTile.offsetY() + 15 - (cols - 1) * 15 / 2 - (rows - 1) * 15 / 2;
                int depth = iconY * 100 + 500;
                int offsetY = -30 - card.yOffset();
                if (building.hasFlag(2)) {
                    offsetY = -15;
                }
                int drawX = iconX2 + viewDx;
                int drawY = iconY + (offsetY + viewDy);
                if (card.hitIcon != -1) {
                    Game.queueSprite(0, 0, -1, depth, 30, card.hitIcon, drawX, drawY, 0, card.iconStep);
                    // A hit icon advances one step per frame and clears itself after iconSteps.
                    // The idle icon is not stepped here.
                    if (++card.iconStep >= card.iconSteps) {
                        card.hitIcon = -1;
                    }
                } else if (card.idleIcon != -1 && mode == 0) {
                    Game.queueSprite(0, 0, -1, depth, 30, card.idleIcon, drawX, drawY, 0, card.idleStep);
                }
            }
        }
        for (int t = 0; t < grid.cards.size(); t++) {
            Card card = (Card) grid.cards.elementAt(t);
            if (card.hitQueue != null && card.hitQueue.size() > 0) {
                Tile anchorTile = card.tile;
                Building building = card.building;
                int cols = building.widthFor(card.level);
                int rows = building.heightFor(card.level);
                int iconX = anchorTile.offsetX() + 30 - (cols - 1) * 30 / 2 + (rows - 1) * 30 / 2;
                int iconY = anchorTile.offsetY() + 15 - (cols - 1) * 15 / 2 - (rows - 1) * 15 / 2;
                int depth = iconY * 100 + 500;
                int offsetY = -30 - card.yOffset();
                if (building.hasFlag(2)) {
                    offsetY = -15;
                }
                int drawX = iconX + viewDx;
                int drawY = iconY + (offsetY + viewDy);
                // Only the head of the queue is shown. The sign of hit[1] picks whether it bobs
                // up, bobs down, or sits 3 pixels up.
                int[] hit = (int[]) card.hitQueue.firstElement();
                if (hit[1] == 0) {
                    drawY -= 3;
                } else if (hit[1] > 0) {
                    drawY -= Tween.offset(0, 3, 3, card.hitStep, 0);
                } else if (hit[1] < 0) {
                    drawY += Tween.offset(0, 3, 3, card.hitStep, 0);
                }
                if (card.hitQueue.size() > 0 && RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, drawX - 40, drawY - 20, 80, 20)) {
                    Game.queueIcon(0, 22, t, depth + 1000 + 100, 0, -1, drawX, drawY);
                }
                card.hitAge++;
                card.hitStep++;
                if (card.hitAge >= 32) {
                    card.hitAge = 0;
                    card.hitQueue.removeElementAt(0);
                    if (card.hitQueue.size() == 0) {
                        card.hitQueue = null;
                    }
                }
            }
        }
        cycleBuildingTypeSlot = 13;
        for (int t = 0; t < Game.units.size(); t++) {
            Unit unit = (Unit) Game.units.elementAt(t);
            if (unit.currentTile() != null) {
                int flagD;
                if (flagA != 0) {
                    flagD = 1;
                } else {
                    flagD = 0;
                }
                int unitX = (int) unit.posX2 + dxA;
                int unitY = (int) (unit.posY2 - unit.getSurfaceHeight()) + dyA;
                // Unit depth is y * 100. Overlays add 1000 or more so they sort above units.
                int depth = (int) unit.posY2 * 100;
                if (unit.visible) {
                    for (int k = 0; k < unit.pathLength; k++) {
                        int[] act = unit.actions[k];
                        if (act[1] == -1) {
                            // This writes the unit's list index into the stored action, so later
                            // frames keep that index.
                            act[1] = t;
                        }
                        // The zoom-and-filter flag is ORed into each action's flags.
                        Game.queueSprite(0, act[0], act[1], act[2], act[3], act[4], act[5], act[6], act[7] | flagD, act[8]);
                    }
                } else if (unit.mode == 0 && (unit.state == 6 || unit.state == 7)) {
                    int iy = unitY - 35;
                    int ix = (int) unit.posY2 * 100 + 1000 + 50;
                    int ux;
                    // A unit holding a slot shows its icon at that slot's tile instead of at
                    // itself.
                    if (unit.heldSlot != null) {
                        int[] pos = unit.heldSlot.tile.getPosition();
                        int px = pos[0];
                        int py = pos[1];
                        ix = py * 100 + 1000 + 50;
                        ux = px + dxA;
                        iy = py + (dyA - 25);
                    } else {
                        ux = unitX;
                    }
                    Game.queueIcon(0, 18, t, ix, 0, 0, ux, iy);
                }
                if (GameState.showsOverlays(this)) {
                    if (unit.counterK != -1 && mode == 0) {
                        int by = unit.tileIndex + dyA - 2 - 4;
                        if (unit.bonusB > 0) {
                            by -= 8;
                        }
                        if (unit.mode == 1) {
                            by -= 4;
                        }
                        if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, unitX - 40, by - 20, 80, 20)) {
                            Game.queueSprite(0, 0, -1, depth + 1000 + 100, 30, unit.counterK, unitX, by, 0, unit.blinkIndex);
                        }
                    }
                    if (unit.mode == 1 && unit.cargo.stage == 2) {
                        if (unit.effects != null && unit.effects.size() > 0) {
                            int ey = unitY - 20;
                            if (unit.targetIndex != -1) {
                                ey -= 10;
                            }
                            int ey2 = ey - Tween.offset(0, 6, 4, unit.comboTimer, 80);
                            if (unit.effects.size() > 0 && RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, unitX - 40, ey2 - 20, 80, 20)) {
                                Game.queueIcon(0, 17, t, depth + 1000 + 100, 0, -1, unitX, ey2);
                            }
                        } else if (unit.state == 5 && unit.attachment != null && unit.attachment.source.count > 0) {
                            int ax = unitX - 16;
                            int ay = unitY - 40;
                            if (unit.targetIndex != -1) {
                                ay -= 10;
                            }
                            int iconIndex = 0;
                            if (unit.attachment.hasFlag(8388608)) {
                                iconIndex = 2;
                            }
                            int[] rect = Game.overlayPanel.layers[15].spriteAt(iconIndex, 0);
                            if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, ax, ay, rect[4], rect[5])) {
                                Game.queueIcon(0, 16, t, depth + 1000 + 50, 15, iconIndex, ax, ay);
                            }
                        }
                    }
                    // Mode 3 units show this marker only while they have a bonus or are the
                    // selected unit.
                    if ((unit.mode == 3 && (unit.bonusB > 0 || selectedUnit == unit) ? 1 : 0) != 0) {
                        int ax = unit.stepCount + dxA;
                        int ay = unit.tileIndex + dyA - 2 - 5;
                        int[] rect = Game.getSpriteRect(Game.mainPanel.layers[63], ax, ay, 0);
                        if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, rect[0] - 10, rect[1], rect[2] + 20, rect[3])) {
                            Game.queueIcon(0, 20, t, depth + 1000, 0, 0, ax, ay);
                        }
                    }
                }
            }
        }
        // The viewport rectangle is (x, y, w, h), which is (0, 23, 240, 217) with the starting
        // values.
        buffer[0] = baseTick;
        buffer[1] = headerHeight;
        buffer[2] = viewWidth;
        buffer[3] = viewHeight;
        Game.setViewport(dxA, dyA, buffer);
    }

    /**
     * True only when tileCost, called without an origin, returns 0.
     */
    private boolean canEnter(int unit, int col, int row) {
        return tileCost(unit, col, row, null) == 0;
    }

    /**
     * Resets selection state for the chosen building. A negative range becomes 0, and
     * cancelRequested is cleared only on reset. Always returns true.
     */
    private boolean selectPlayer(int index, boolean reset, Tile origin, int range) {
        Building building = Game.buildings[index];
        selectedIndex2 = index;
        hoverRange = GameState.max(range, 0);
        hoverIndex = -1;
        attackCount = -1;
        if (reset) {
            cancelRequested = false;
        }
        // Buildings with flag 1024 use mode 2, and all others use mode 1.
        if (BitUtil.has(building.flags, 1024)) {
            setMode(2);
        } else {
            setMode(1);
        }
        // selectedIndex2 must be set before this, because updateReachMap reads it.
        updateReachMap(origin);
        clickCount = 0;
        selectedUnit = null;
        flagged = false;
        activeRide = null;
        damageDealt = 0;
        dragging = false;
        return true;
    }

    /**
     * Returns the shared static pickScores array, so callers must read it before the next call.
     * Bits 0 to 3 of mask choose which of the four queues get a sprite. Unchosen entries, and all
     * entries when mask is 0, stay -1.
     */
    private int[] computeFrames(int mask, int kind, int key, int value, int layer, int spriteSet, int x, int y, int spriteIndex, int part) {
        ArrayUtil.fill(pickScores, -1);
        int[] scores;
        if (mask == 0) {
            scores = pickScores;
        } else {
            for (int k = 0; k < 4; k++) {
                if (BitUtil.has(mask, 1 << k)) {
                    pickScores[k] = Game.queueSprite(k, kind, key, value, layer, spriteSet, x, y, spriteIndex, part);
                }
            }
            scores = pickScores;
        }
        return scores;
    }

    /**
     * Rebuilds both reach maps for selectedIndex2. The arrays are reallocated only when the grid
     * size changes. The grid must have at least one row, since column counts are read from row 0.
     */
    private void updateReachMap(Tile origin) {
        MapGrid grid = Game.grid;
        int cols = grid.columns();
        int rows = grid.rows();
        if (blockedTiles == null || blockedTiles.length != rows || blockedTiles[0].length != cols) {
            int[] dims = new int[]{rows, cols};
            blockedTiles = (boolean[][]) Array.newInstance(boolean.class, dims);
        }
        if (cellLevels == null || cellLevels.length != rows || cellLevels[0].length != cols) {
            int[] dims = new int[]{rows, cols};
            cellLevels = (int[][]) Array.newInstance(int.class, dims);
        }
        for (int i = 0; i < blockedTiles.length; i++) {
            for (int j = 0; j < blockedTiles[i].length; j++) {
                // Arrays are indexed [row][column], but tileCost takes column first. cellLevels
                // keeps the raw cost, and blockedTiles marks cost 0.
                cellLevels[i][j] = tileCost(selectedIndex2, j, i, origin);
                blockedTiles[i][j] = cellLevels[i][j] == 0;
            }
        }
        if (blockedTilesIgnoringUnits == null || blockedTilesIgnoringUnits.length != rows || blockedTilesIgnoringUnits[0].length != cols) {
            int[] dims = new int[]{rows, cols};
            blockedTilesIgnoringUnits = (boolean[][]) Array.newInstance(boolean.class, dims);
        }
        for (int i = 0; i < blockedTilesIgnoringUnits.length; i++) {
            for (int j = 0; j < blockedTilesIgnoringUnits[i].length; j++) {
                // This second map uses the checked cost with the flag set to true.
                blockedTilesIgnoringUnits[i][j] = tileCostChecked(selectedIndex2, j, i, origin, true) == 0;
            }
        }
    }

    private void drawSpriteList(Tile tile, UiPanel panel, int player, int x, int y, int layer, int spriteSet, int spriteIndex) {
        // The key is unique only while columns stay below 100.
        int key = tile.row * 100 + tile.col;
        if (tile == null) {
            return;
        }
        int[][] rects = panel.layers[layer].spritesFor(spriteSet);
        if (rects.length <= 0) {
            return;
        }
        // The main panel uses kind 5. Side panels use kind 15, with the layer folded to 0–999 for
        // the first and 1000–1999 for the second; for example, layer 57 becomes 57 or 1057. Any
        // other panel uses kind 6.
        int kind = 6;
        if (panel == Game.mainPanel) {
            kind = 5;
        } else if (panel == Game.sidePanels[0]) {
            kind = 15;
            layer %= 1000;
        } else if (panel == Game.sidePanels[1]) {
            kind = 15;
            layer = layer % 1000 + 1000;
        }
        int value = tile.getStatusLevel() + 0;
        int[] label = null;
        for (int t = 0; t < rects.length; t++) {
            // A -9 entry changes the value used by the parts after it. A -8 entry stores a label
            // that attaches only to the next drawn part and is then dropped.
            if (rects[t][1] == -9) {
                value = tile.valueAt(panel.layers[layer % 1000].spriteAt(spriteSet, t)[7]) + 0;
            } else if (rects[t][1] == -8) {
                label = GameState.copy(rects[t]);
            } else {
                int[] frames = computeFrames(player, kind, key, value, layer, spriteSet, x, y, spriteIndex, t);
                if (label != null) {
                    // Label depth converts the screen y back to map y and uses the same times-100
                    // scale as units.
                    int depth = (y - (headerHeight - cursorY2)) * 100;
                    for (int f = 0; f < frames.length; f++) {
                        if (frames[f] != -1) {
                            LabelLayout.addEntry(f, x, depth, label, frames[f]);
                        }
                    }
                    label = null;
                }
            }
        }
    }
}
