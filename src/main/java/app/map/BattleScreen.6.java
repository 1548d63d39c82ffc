package app.map;

import app.model.Building;
import game.ai.Unit;
import game.ai.tile.Card;
import game.ai.tile.Tile;
import util.ArrayUtil;
import util.GameState;
import java.util.Vector;

public final class BattleScreen extends GameScreen {
    private static final int[][] CELL_OFFSETS = {{3, 4}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0}};
    public static boolean debugMode = false;
    private ActionKey baseLayer;
    private int anchorIndex;
    private int cursorMode;
    private int selectedIndex2;
    private long lastTimeMillis;
    private long elapsedTime;
    private int hoverRange;
    private boolean[][] blockedTiles;
    private int[][] cellLevels;
    private int clickCount;
    private int lastTileX;
    private int lastTileY;
    private int cursorX;
    private int cursorY;
    private int anchorCol;
    private int anchorRow;
    private boolean cancelRequested;
    private int damageTaken;
    private int cursorX2;
    private int cursorY2;
    private int actionPoints;
    private int animSpeed;
    public int mode;
    public int buildCooldown;
    public Unit selectedUnit;
    public boolean flagged;
    public int counter;
    public int frameLimit;
    public int cursorRow;
    public long elapsed;
    public int maxHp;
    private int[] backScratch;

    /**
     * Maps a placement reason code from cellLevels to its message. Codes outside 1..9 give no
     * text.
     */
    private static String buildErrorMessage(int code) {
        return code == 1 ? "无法在这里建造"
                : code == 2 ? "还无法在这里建造"
                : code == 3 ? "与设施重叠了"
                : code == 4 ? "与墙壁重叠了"
                : code == 5 ? "无法在同一地方进行配置替换"
                : code == 6 ? "没有面对道路"
                : code == 7 ? "请把桥和陆地接续起来"
                : code == 8 ? "无法在斜坡上建造"
                : code == 9 ? "无法在斜坡以外建造" : "";
    }

    /**
     * Sums the cost of in-range tiles of the given type that lie inside the map. Null tiles are
     * skipped, and cells are stored as {x, y} while tiles is indexed [y][x].
     */
    private int totalCostOfType(int type) {
        Vector vector = getTilesInRange();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] cell = (int[]) vector.elementAt(i);
            Tile tile = gameState.map.tiles[cell[1]][cell[0]];
            if (tile != null && tile.getType() == type && gameState.map.isInside(tile.x, tile.y)) {
                total += tile.getCost();
            }
        }
        return total;
    }

    private void setZoom(int zoom) {
        // backScratch must already hold at least two slots. Here it carries the lower and upper
        // zoom bounds.
        this.backScratch[0] = menuHeight();
        this.backScratch[1] = 200;
        int[] scratch = this.backScratch;
        int clamped = GameState.clamp(zoom, scratch[0], scratch[1]);
        // The view moves by half the size change. For example, if progressPercent() goes from 100
        // to 140, the x position drops by 20.
        if (clamped != maxHp) {
            int oldProgress = progressPercent();
            int oldScroll = scrollMax();
            maxHp = clamped;
            // Keep the view centred on the same point when the size changes.
            setPosition(cursorX2 - (progressPercent() - oldProgress) / 2, cursorY2 - (scrollMax() - oldScroll) / 2);
            resetBounds();
        }
    }

    private boolean updateByMode() {
        int flag = 0;
        long now = System.currentTimeMillis();
        // The frame delta is capped to 0..1000 ms, so a backwards clock step or a long pause
        // counts as at most one second.
        elapsedTime = GameState.clamp(now - lastTimeMillis, 0L, 1000L);
        lastTimeMillis = now;
        // cursorMode records the last stage reached in this update. Mode 4 steps it through
        // 10200..10204, and it ends at 10206.
        cursorMode = 10100;
        if (mode == 0) {
            // The counter is reset to 6 on every hit. When nothing is under the pointer, the
            // selection is dropped once it runs out, so it lingers for a few frames after the
            // pointer leaves.
            animSpeed--;
            int mouseX = this.gameState.player.stats[4];
            int mouseY = this.gameState.player.stats[5];
            if (updateCamera()) {
                int k = 0;
                Unit unit;
                while (true) {
                    if (k >= this.gameState.units.size()) {
                        unit = null;
                        break;
                    }
                    unit = (Unit) this.gameState.units.elementAt(k);
                    if (unit.isVisible()) {
                        int[] cells = unit.actions[0];
                        // The hit box is 15 x 25, or 21 x 31 for mode-1 units. It is centred
                        // horizontally on the unit, with its bottom edge at the unit's raised foot
                        // position. For example, x 100 and width 15 give a box from 93 to 108.
                        int w = 15;
                        int h = 25;
                        if (unit.mode == 1) {
                            w = 21;
                            h = 31;
                        }
                        int ux = cells[5] - unit.retreatCount - w / 2;
                        int uy = cells[6] - unit.offsetY - h;
                        // The strict comparisons exclude the box edges. The first unit in list
                        // order that matches wins.
                        if ((ux < mouseX && mouseX < w + ux && uy < mouseY && mouseY < uy + h ? 1 : 0) != 0 && unit.isCollidable()) {
                            break;
                        }
                    }
                    k++;
                }
                if (unit == null && selectedUnit != null) {
                    Tile tile = getTileAtCursor();
                    if (tile != null && tile.isLocked()) {
                        selectedUnit = null;
                    }
                    if (animSpeed <= 0) {
                        selectedUnit = null;
                    }
                } else if (unit != null) {
                    selectedUnit = unit;
                    animSpeed = 6;
                }
                flagged = false;
            } else if (!flagged && actionPoints > 0) {
                int k = 0;
                Unit unit;
                while (true) {
                    if (k >= this.gameState.units.size()) {
                        unit = null;
                        break;
                    }
                    unit = (Unit) this.gameState.units.elementAt(k);
                    if (unit.isVisible() && unit.isCollidable()) {
                        int w = 15;
                        int h = 25;
                        if (unit.mode == 1) {
                            w = 21;
                            h = 31;
                        }
                        int[] cells = unit.actions[0];
                        if (ralrarex.android.util.Geometry.contains(mouseX, mouseY, cells[5] - unit.retreatCount - w / 2, cells[6] - unit.offsetY - h, w, h)) {
                            break;
                        }
                    }
                    k++;
                }
                if (unit != null) {
                    selectedUnit = unit;
                    animSpeed = 6;
                }
            }
            if (flagged) {
                if (selectedUnit != null) {
                    // The cursor is placed 10 above the unit's anchor.
                    placeCursor(selectedUnit.slot, selectedUnit.initDefaults + 0 - 10);
                } else {
                    flagged = false;
                }
            }
            if (menuPanel.isFlagSet(1048576)) {
                if (selectedUnit != null) {
                    if (flagged) {
                        if (selectedUnit.mode == 0) {
                            ActionKey action = new ActionKey(32);
                            action.unit = selectedUnit;
                            dispatch(action);
                            // Returning flag != 0 here yields false, since flag is still 0, and
                            // skips the refresh() and the final cursorMode write at the end of the
                            // method. Every early return in this method skips them too.
                            return flag != 0;
                        }
                        if (selectedUnit.mode == 3) {
                            ActionKey action = new ActionKey(78);
                            action.unit = selectedUnit;
                            dispatch(action);
                            return flag != 0;
                        }
                        // A mode-1 unit with a target offers a choice in mode 7, where option 0
                        // acts on the target and option 1 on the cargo.
                        if (selectedUnit.mode == 1 && selectedUnit.targetIndex != -1) {
                            setMode(7);
                            return flag != 0;
                        }
                        if (selectedUnit.mode == 1) {
                            if (selectedUnit.cargo.empty) {
                                ActionKey action = new ActionKey(39);
                                action.cargo = selectedUnit.cargo;
                                dispatch(action);
                                return flag != 0;
                            }
                            ActionKey action = new ActionKey(64);
                            action.cargo = selectedUnit.cargo;
                            dispatch(action);
                        }
                        return flag != 0;
                    }
                    selectUnit(selectedUnit);
                    return flag != 0;
                }
                Tile tile = getTileAtCursor();
                if (tile != null && tile.hasFlag(256)) {
                    Card card = tile.card();
                    if (card != null && card.units != null && card.units.length > 0 && card.units[0] != null && tile.getType() == 61) {
                        ActionKey action = new ActionKey(32);
                        action.model = card.units[0].getModel();
                        return dispatch(action);
                    }
                    if (tile.getType() == 64) {
                        ActionKey action = new ActionKey(28);
                        action.tile = tile;
                        Vector vector = new Vector<>();
                        // The action carries every type-64 entry on the map. index points at the
                        // tapped tile's own card, and it keeps the ActionKey default if that card
                        // is absent from the list.
                        for (int i = 0; i < this.gameState.map.tileLists[64].size(); i++) {
                            Card other = (Card) this.gameState.map.tileLists[64].elementAt(i);
                            vector.addElement(other.entry);
                            if (card == other) {
                                action.index = vector.size() - 1;
                            }
                        }
                        action.tiles = new Tile[vector.size()];
                        // flag is reused as the copy index here. Its value after the loop does not
                        // matter because the method returns at once.
                        for (; flag < vector.size(); flag++) {
                            action.tiles[flag] = (Tile) vector.elementAt(flag);
                        }
                        return dispatch(action);
                    }
                    ActionKey action = new ActionKey(28);
                    action.tile = tile;
                    return dispatch(action);
                }
            }
        } else if (mode == 1) {
            updateCamera();
            Tile tile = getTileAtCursor();
            // The cooldown is cleared when there is no tile under the cursor or the cursor has
            // left the tile last built on.
            if (tile == null || buildCooldown > 0 && (tile.x != lastTileX || tile.y != lastTileY)) {
                buildCooldown = 0;
            }
            if (menuPanel.isFlagSet(1048576) && tile != null) {
                Building building = this.gameState.buildings[selectedIndex2];
                // A false entry rejects the tile. cellLevels holds the reason code that
                // buildErrorMessage turns into text.
                if (!blockedTiles[tile.y][tile.x]) {
                    return dispatch(ActionKey.message(buildErrorMessage(cellLevels[tile.y][tile.x])));
                }
                if (building.price > this.gameState.player.gold[0]) {
                    return dispatch(ActionKey.message(ralrarex.android.res.Strings.get("资金不足")));
                }
                Card card;
                Unit[] units;
                // The old card's units are copied before placeTile replaces the tile. Afterwards
                // they are put on the new card, and each one's heldSlot is repointed to it.
                if (building.hasFlag(262144) && tile.hasFlag(262144) && (card = tile.card()) != null) {
                    units = new Unit[card.units.length];
                    System.arraycopy(card.units, 0, units, 0, units.length);
                } else {
                    units = null;
                }
                this.gameState.resetSelection();
                this.gameState.spend(building.price, 1);
                this.gameState.setPhase(15);
                // The footprint extends left and up from the tapped tile, sized for the current
                // orientation. For example, width 2 and height 3 at (10, 8) cover x 9..10 and y
                // 6..8.
                int width = building.widthAt(hoverRange);
                int height = building.heightAt(hoverRange);
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        int x = tile.x - j;
                        int y = tile.y - i;
                        Tile t = this.gameState.map.tiles[y][x];
                        if (t.hasFlag(4)) {
                            if (!t.isOccupied(t.getType())) {
                                t.setType(t.getType(), t.getValue());
                            }
                        } else if (t.getType() == 65 && building.canBuild(hoverRange) && building.checkBuild(hoverRange) == 0 && !t.isOccupied(t.getType())) {
                            t.setType(t.getType(), t.getValue());
                        }
                    }
                }
                // Durability is lowered, floored at 0, before placement. The check after placement
                // then leaves build mode once it reaches 0.
                if (building.hasFlag(512)) {
                    this.gameState.buildings[selectedIndex2].durability = GameState.max(this.gameState.buildings[selectedIndex2].durability - 1, 0);
                }
                Tile placed = this.gameState.map.placeTile(selectedIndex2, tile.x, tile.y, false, hoverRange);
                if (units != null) {
                    Card newCard = placed.card();
                    newCard.units = new Unit[units.length];
                    for (int i = 0; i < units.length; i++) {
                        newCard.units[i] = units[i];
                        if (units[i] != null) {
                            units[i].heldSlot = newCard;
                        }
                    }
                }
                if (this.gameState.buildings[selectedIndex2].hasFlag(512) && this.gameState.buildings[selectedIndex2].durability <= 0) {
                    this.gameState.resetSelection();
                    setMode(0);
                } else {
                    selectPlayer(selectedIndex2, false, null, hoverRange);
                }
                // Remembering the tile lets the cooldown reset once the cursor leaves it.
                lastTileX = tile.x;
                lastTileY = tile.y;
                buildCooldown = 40;
                clearSelection();
            } else if (GameState.isPressed(2)) {
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cancelRequested = true;
                cycleBuildingType();
            }
        } else if (mode == 3) {
            this.gameState.map.refresh(this.gameState.player.stats[4], this.gameState.map.getCurrentTurn());
            updateCamera();
            if (menuPanel.isFlagSet(1048576)) {
                // Mode 3 takes two steps. A tap on a tile with flag 1024 stores its type and
                // position, and the next tap applies to every tile in range. cursorX == -1 means
                // no first point has been chosen yet.
                if (cursorX != -1) {
                    int cost = totalCostOfType(damageTaken);
                    if (cost > 0 && cost > this.gameState.player.gold[0]) {
                        flag = 1;
                    } else {
                        this.gameState.setPhase(16);
                        Vector vector = getTilesInRange();
                        for (int i = 0; i < vector.size(); i++) {
                            int[] cell = (int[]) vector.elementAt(i);
                            Tile tile = this.gameState.map.tiles[cell[1]][cell[0]];
                            if (this.gameState.map.isInside(tile.x, tile.y)) {
                                // Tiles of the stored building type are removed, and free,
                                // unoccupied tiles owned by that type are reset. Each reset runs
                                // prepare, apply, mark and finish in that order.
                                if (tile.building().type == damageTaken) {
                                    this.gameState.map.removeTile(tile);
                                } else if (tile.isFree() && tile.occupancy() == 0 && tile.ownerId == damageTaken) {
                                    tile.prepare();
                                    tile.apply();
                                    this.gameState.map.markTile(tile.x, tile.y, 1, 1);
                                    tile.finish();
                                }
                            }
                        }
                        // The map is committed once after the whole range is processed, not per
                        // tile.
                        this.gameState.map.commit();
                        resetBounds();
                        refreshBoard();
                        clearSelection();
                    }
                } else {
                    Tile tile = getTileAtCursor();
                    if (tile != null && blockedTiles[tile.y][tile.x]) {
                        if (tile.hasFlag(1024)) {
                            damageTaken = tile.getType();
                            cursorX = tile.x;
                            cursorY = tile.y;
                        } else {
                            Building building = tile.building();
                            // The affordability check runs only for a positive cost. flag set to 1
                            // here makes the shared insufficient-funds message below fire.
                            if (building.cost > 0 && !this.gameState.canAfford(building.cost)) {
                                flag = 1;
                            }
                            if (flag == 0) {
                                this.gameState.spend(building.cost, 1);
                                // For types with flag 512, a unit of durability is given back to
                                // the building entry when its tile is removed.
                                if (tile.hasFlag(512)) {
                                    int buildingIndex = tile.getType();
                                    this.gameState.buildings[buildingIndex].durability++;
                                }
                                this.gameState.setPhase(16);
                                this.gameState.map.placeTile(tile, true);
                                refreshBoard();
                            }
                        }
                    }
                }
                if (flag != 0) {
                    return dispatch(ActionKey.message(ralrarex.android.res.Strings.get("资金不足")));
                }
            } else if (GameState.isPressed(2)) {
                resetBounds();
                this.gameState.resetSelection();
                setMode(0);
            }
        } else if (mode == 2) {
            this.gameState.map.refresh(this.gameState.player.stats[4], this.gameState.map.getCurrentTurn());
            updateCamera();
            Tile tile = getTileAtCursor();
            if (menuPanel.isFlagSet(1048576)) {
                // Mode 2 also takes two steps. The first tap fixes one corner, the second charges
                // countMatchingTiles() and fills the range. Key 16 drops the first corner.
                if (cursorX == -1) {
                    if (tile != null) {
                        cursorX = tile.x;
                        cursorY = tile.y;
                        refresh();
                    }
                } else {
                    Building building = this.gameState.buildings[selectedIndex2];
                    int cost = countMatchingTiles();
                    if (cost > this.gameState.player.gold[0]) {
                        return dispatch(ActionKey.message(ralrarex.android.res.Strings.get("资金不足")));
                    }
                    this.gameState.setPhase(15);
                    this.gameState.spend(cost, 1);
                    Vector vector = getTilesInRange();
                    for (int i = 0; i < vector.size(); i++) {
                        int[] cell = (int[]) vector.elementAt(i);
                        Tile t = this.gameState.map.tiles[cell[1]][cell[0]];
                        if (this.gameState.map.isInside(t.x, t.y)) {
                            if (canEnter(this.gameState.buildings[selectedIndex2].type, t.x, t.y)) {
                                if (t.getType() != -1) {
                                    t.setType(t.getType(), t.getValue());
                                }
                                this.gameState.map.placeTile(selectedIndex2, cell[0], cell[1], false);
                            } else if (building.type == 65 && t.isFree() && t.occupancy() == 0) {
                                // Only tiles already owned by type 65 are prepared before their
                                // type is set, and every such tile then gets the cost computed for
                                // type 65.
                                if (t.ownerId == 65) {
                                    t.prepare();
                                }
                                t.setType(65, this.gameState.map.computeCost(t.x, t.y, 65));
                                t.apply();
                                this.gameState.map.markTile(t.x, t.y, 1, 1);
                                t.finish();
                            }
                        }
                    }
                    this.gameState.map.commit();
                    resetBounds();
                    selectPlayer(selectedIndex2, false, null, hoverRange);
                    clearSelection();
                }
            } else if (GameState.isPressed(2)) {
                resetBounds();
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cycleBuildingType();
            } else if (GameState.isPressed(16)) {
                this.gameState.resetSelection();
                cursorX = -1;
                cursorY = -1;
            }
        } else if (mode == 4) {
            cursorMode = 10200;
            updateCamera();
            cursorMode = 10201;
            Tile tile = getTileAtCursor();
            if (menuPanel.isFlagSet(1048576) && tile != null) {
                cursorMode = 10202;
                if (selectedIndex2 != -1) {
                    if (blockedTiles[tile.y][tile.x]) {
                        Building building = this.gameState.buildings[selectedIndex2];
                        Tile origin = this.gameState.map.tiles[anchorRow][anchorCol];
                        Building originBuilding = origin.building();
                        Card originCard = origin.card();
                        // Units and their states are captured before the origin tile is removed,
                        // so they can be reattached to the card of the re-placed building. The
                        // loop reads originCard.units up to the origin building's slotCount.
                        Unit[] units = new Unit[originBuilding.slotCount];
                        int[] state = new int[originBuilding.slotCount];
                        ArrayUtil.fill(state, -1);
                        if (originCard != null && originCard.units != null) {
                            for (int i = 0; i < units.length; i++) {
                                units[i] = originCard.units[i];
                                if (units[i] != null) {
                                    state[i] = units[i].state;
                                }
                            }
                        }
                        // Tapping the anchor tile again either cancels, when the orientation is
                        // unchanged, or rotates the building in place without a charge. Tapping
                        // any other allowed tile moves the building there for 5000.
                        if (tile.x == anchorCol && tile.y == anchorRow) {
                            if (tile.getValue() == hoverRange) {
                                selectTile(null);
                            } else {
                                // The map lock is lifted only for the removal and restored right
                                // after, so the later placement runs with the lock on.
                                this.gameState.map.locked = false;
                                this.gameState.map.placeTile(tile, true);
                                this.gameState.map.locked = true;
                                for (int i = 0; i < building.rows; i++) {
                                    for (int j = 0; j < building.cols; j++) {
                                        int x = tile.x - j;
                                        int y = tile.y - i;
                                        Tile t = this.gameState.map.tiles[y][x];
                                        if (t.hasFlag(4) && !t.isOccupied(t.getType())) {
                                            t.setType(t.getType(), t.getValue());
                                        }
                                    }
                                }
                                Tile placed = this.gameState.map.placeTile(building.type, tile.x, tile.y, true, hoverRange);
                                Card placedCard = placed.card();
                                Building placedBuilding = placed.building();
                                placedBuilding.count--;
                                if (placedBuilding.hasFlag(262144)) {
                                    placedCard.units = new Unit[units.length];
                                    for (int i = 0; i < units.length; i++) {
                                        placedCard.units[i] = units[i];
                                        if (placedCard.units[i] != null) {
                                            placedCard.units[i].heldSlot = placedCard;
                                            // Units that were in state 6 or 7 have that stage
                                            // applied again after they are moved to the new card.
                                            if (state[i] == 6 || state[i] == 7) {
                                                units[i].applyStage(state[i]);
                                            }
                                        }
                                    }
                                }
                                if (placedCard != null) {
                                    placedCard.owner = -1;
                                    placedCard.slotIndex = -1;
                                }
                                selectTile(null);
                            }
                        } else {
                            this.gameState.map.placeTile(origin, true);
                            this.gameState.setPhase(15);
                            this.gameState.spend(5000, 1);
                            for (int i = 0; i < building.rows; i++) {
                                for (int j = 0; j < building.cols; j++) {
                                    int x = tile.x - j;
                                    int y = tile.y - i;
                                    Tile t = this.gameState.map.tiles[y][x];
                                    if (t.hasFlag(4) && !t.isOccupied(t.getType())) {
                                        t.setType(t.getType(), t.getValue());
                                    }
                                }
                            }
                            Tile placed = this.gameState.map.placeTile(building.type, tile.x, tile.y, false, hoverRange);
                            Card placedCard = placed.card();
                            Building placedBuilding = placed.building();
                            placedBuilding.count--;
                            if (placedBuilding.hasFlag(262144)) {
                                placedCard.units = new Unit[units.length];
                                for (int i = 0; i < units.length; i++) {
                                    placedCard.units[i] = units[i];
                                    if (placedCard.units[i] != null) {
                                        placedCard.units[i].heldSlot = placedCard;
                                        if (state[i] == 6 || state[i] == 7) {
                                            units[i].applyStage(state[i]);
                                        }
                                    }
                                }
                            }
                            selectTile(null);
                            buildCooldown = 40;
                            clearSelection();
                        }
                    }
                } else if (blockedTiles[tile.y][tile.x]) {
                    // The full move cost of 5000 must be available before a building can be picked
                    // up. It is charged only when it is dropped on a different tile.
                    if (5000L > this.gameState.player.gold[0]) {
                        return dispatch(ActionKey.message(ralrarex.android.res.Strings.get("资金不足")));
                    }
                    selectTile(tile);
                }
                cursorMode = 10203;
            } else if (GameState.isPressed(2)) {
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cancelRequested = true;
                cycleBuildingType();
            }
            cursorMode = 10204;
        } else if (mode == 7) {
            // Cycle between the two choices.
            if (!menuPanel.isHeld(65536) && !menuPanel.isHeld(131072)) {
                if (menuPanel.isHeld(262144) || menuPanel.isHeld(524288)) {
                    // Both directions toggle between 0 and 1. The + 2 keeps the left operand
                    // non-negative, because Java's % keeps the sign of the dividend: from 0, (0 -
                    // 1 + 2) % 2 = 1 rather than -1.
                    this.gameState.player.stats[70] = (this.gameState.player.stats[70] + 1 + 2) % 2;
                }
            } else {
                this.gameState.player.stats[70] = (this.gameState.player.stats[70] - 1 + 2) % 2;
            }
            if (menuPanel.isFlagSet(1048576)) {
                ActionKey action;
                if (this.gameState.player.stats[70] == 0) {
                    action = new ActionKey(32);
                    action.unit = this.gameState.findUnit(selectedUnit.targetIndex);
                } else {
                    action = new ActionKey(64);
                    action.cargo = selectedUnit.cargo;
                }
                dispatch(action);
                setMode(0);
            } else if (GameState.isPressed(2)) {
                setMode(0);
            }
        }
        cursorMode = 10205;
        refresh();
        cursorMode = 10206;
        return true;
    }

    private void cycleBuildingType() {
        Building building = gameState.buildings[selectedIndex2];
        // Steps to the orientation after the current one, wrapping around. With three entries, the
        // last one goes back to the first. If no entry matches, hoverRange is left unchanged.
        for (int i = 0; i < building.sequence.length; i++) {
            if (building.sequence[i][1] == hoverRange) {
                int[][] seq = building.sequence;
                i++;
                hoverRange = seq[i % building.sequence.length][1];
                break;
            }
        }
        // While moving a building, the reach map is rebuilt from the picked-up origin tile.
        // Otherwise it is rebuilt with no origin.
        if (mode == 4 && selectedIndex2 != -1) {
            updateReachMap(gameState.map.tiles[anchorRow][anchorCol]);
        } else {
            updateReachMap(null);
        }
        clickCount = 0;
    }
}
