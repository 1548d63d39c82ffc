package app.map;

import core.GameState;
import game.ai.Unit;
import game.ai.grid.MapGrid;
import game.ai.grid.Tile;
import ralrarex.android.geom.Rects;
import ralrarex.android.graphics.math.Vec3;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.util.Bits;
import ralrarex.android.util.ObjectList;

// Handles the touch, drag and zoom input for the map and the units, and the
// setup of the current selection.
public final class BattleScreen extends BaseForm {
    public static int headerHeight = 23;
    private ActionKey baseLayer;
    private ActionKey infoPanel;
    private int velX;
    private int selectedId;
    private int zoom;
    private boolean dragging;
    private int px;
    private int py;
    private boolean isLocked;
    private int pulseTicks;
    private boolean dragged;
    private boolean cursorPending;
    private int selectedSlot;
    private boolean[][] selectable;
    private int[][] cellLevels;
    private boolean[][] initialSelectable;
    private int cursorX;
    private int mx;
    private int my;
    private boolean canScroll;
    private int placedIds;
    private int scrollX;
    private int bitSize;
    private int velY;
    private int selectTicks;
    private Unit activeRide;
    private Tile activeTile;
    private int animStep;
    private int targetX;
    private int targetY;
    private boolean backBuffer;
    private boolean backBufferGraphics;
    public int mode;
    public Unit selectedUnit;
    public boolean flagged;
    public int cursorRow;
    public int lastKind;
    public int maxHp;
    private Vec3 cameraVelocity;
    private Vec3 cameraOffset;
    private ObjectList moveCalc;
    private int[] backScratchGraphics;

    public final boolean prepareTrack(Tile tile) {
        MapGrid grid = Game.map;
        int gw = grid.width();
        int gh = grid.height();
        // The grids are reallocated only when the map size differs from the last call, so repeated
        // calls on the same map reuse and overwrite the same arrays.
        if (selectable == null || selectable.length != gh || selectable[0].length != gw) {
            selectable = new boolean[gh][gw];
        }
        if (cellLevels == null || cellLevels.length != gh || cellLevels[0].length != gw) {
            cellLevels = new int[gh][gw];
        }
        // With no start tile, every tile carrying flag 2048 becomes selectable, and nothing is
        // preselected.
        if (tile == null) {
            for (int gy = 0; gy < selectable.length; gy++) {
                for (int gx = 0; gx < selectable[gy].length; gx++) {
                    selectable[gy][gx] = false;
                    Tile cell = grid.tiles[gy][gx];
                    if (cell != null && cell.hasFlag(2048)) {
                        selectable[gy][gx] = true;
                    }
                }
            }
            // initialSelectable keeps a copy of the selectable grid as first built. Later changes
            // to selectable do not reach it.
            if (initialSelectable == null || initialSelectable.length != gh || initialSelectable[0].length != gw) {
                initialSelectable = new boolean[gh][gw];
            }

            for (int gy = 0; gy < initialSelectable.length; gy++) {
                for (int gx = 0; gx < initialSelectable[gy].length; gx++) {
                    initialSelectable[gy][gx] = selectable[gy][gx];
                }
            }

            // -1 in mx, my and selectedId means there is no start tile. The mode 4 confirm in case
            // 5 requires selectedId and mx to differ from -1.
            mx = -1;
            my = -1;
            selectedId = -1;
        } else {
            // Row, column, index and slot are read from a copy of the given tile.
            Tile start = tile.copy();
            mx = start.col;
            my = start.row;
            selectedId = start.index();
            selectPlayer(selectedId, false, start, start.getSlot());
            canScroll = false;
        }
        // Either path ends in mode 4 with no unit selected, no ride and no drag in progress.
        setMode(4);
        selectedUnit = null;
        flagged = false;
        activeRide = null;
        placedIds = 0;
        dragging = false;
        return true;
    }


    @Override
    public final boolean handleEvent(TouchEvent e2) {
        boolean result = false;
        if (e2.source.kind == 17) {
            int type = e2.action;
            // Screen pixels become map units through the zoom percentage. For example, with
            // safeMaxHp() at 200 and x at 50, the map x is scrollX + 25. The header strip is
            // removed from y first.
            int wx = scrollX + e2.x * 100 / safeMaxHp();
            int wy = bitSize + (e2.y - headerHeight) * 100 / safeMaxHp();
            // The integer division happens before the float cast, so dx and dy are already
            // truncated.
            float dx = (float) (e2.dx * 100 / safeMaxHp());
            float dy = (float) (e2.dy * 100 / safeMaxHp());
            switch (type) {
                case 0: {
                    moveCalc.clear();
                    cameraVelocity.set(0f, 0f, 0f);
                    backBuffer = true;
                    backBufferGraphics = false;
                    // On touch down the drag history and camera velocity are cleared. The gesture
                    // starts as a camera scroll (backBuffer) rather than a cursor drag
                    // (backBufferGraphics).
                    velY = 40;
                    px = e2.x;
                    py = e2.y;
                    dragging = false;
                    isLocked = true;
                    pulseTicks = 0;
                    if (mode == 0) {
                        Game.cursorState.values[4] = wx;
                        Game.cursorState.values[5] = wy;
                        cursorPending = true;
                        Unit touched = null;
                        int mx = Game.cursorState.values[4];
                        int my = Game.cursorState.values[5];

                        // Scanning stops at the first visible unit whose box contains the point
                        // and is collidable. Earlier units in Game.units therefore win over
                        // overlapping later ones.
                        for (int i = 0; i < Game.units.size(); ++i) {
                            Unit unit = (Unit) Game.units.elementAt(i);
                            if (!unit.visible || !unit.isVisible()) {
                                continue;
                            }
                            int[] frame = unit.actions[0];
                            int sx = unit.retreatCount;
                            int sy = unit.pivotY;
                            int w = 22;
                            int h = 34;
                            if (unit.mode == 1) {
                                w = 28;
                                h = 40;
                            }

                            // the selected unit gets a larger touch area
                            if (flagged && selectedUnit == unit) {
                                w += 16;
                                h += 16;
                            }

                            // The box is centred horizontally on the unit's anchor and rises h
                            // pixels above it. The comparisons are strict, so a touch exactly on
                            // an edge misses.
                            int x1 = frame[5] - sx - w / 2;
                            int y1 = frame[6] - sy - h;
                            boolean inside = x1 < mx && mx < x1 + w && y1 < my && my < y1 + h;
                            if (!inside || !unit.isCollidable()) {
                                continue;
                            }
                            float fx = unit.posX2;
                            float fy = unit.posY2;
                            int ax = (int) (fx - (float) mx);
                            int ay = (int) (fy - 15.0f - (float) my);
                            if (ax * ax + ay * ay < Integer.MAX_VALUE) {
                                touched = unit;
                            }
                            break;
                        }

                        // An empty tap clears the selection only over a tile with flag 256, or
                        // once selectTicks has run down to zero or below.
                        if (touched == null) {
                            if (selectedUnit != null) {
                                int[] ipos = findCursorTile();
                                if (Game.map.isInBounds(ipos[0], ipos[1]) && Game.map.tiles[ipos[1]][ipos[0]].hasFlag(256)) {
                                    selectedUnit = null;
                                }

                                if (selectTicks <= 0) {
                                    selectedUnit = null;
                                }
                            }
                            break;
                        }

                        if (touched != null && selectedUnit != touched) {
                            selectedUnit = touched;
                            // A new selection starts selectTicks at 6 and posts event 2 carrying
                            // the unit.
                            selectTicks = 6;
                            flagged = false;
                            Events.post(2, 0, 0, -1, null).data = selectedUnit;
                        }
                        break;
                    }
                    if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                        break;
                    }
                    backBufferGraphics = false;
                    int[] tile = Game.map.pickTile(wx, wy);
                    int tcx = tile[0];
                    int tcy = tile[1];
                    Tile cursorTile = getTileAtCursor();
                    int[] ipos;
                    if (cursorTile != null) {
                        ipos = backScratchGraphics;
                        ipos[0] = cursorTile.col;
                        ipos[1] = cursorTile.row;
                    } else {
                        ipos = null;
                    }
                    // When the touch picks a different tile than the cursor tile, it still counts
                    // if it falls inside a box around the cursor tile's screen position. That box
                    // is lifted by the terrain height and padded vertically by 2000 / maxHp, which
                    // is 20 at maxHp 100.
                    if (ipos != null && Game.map.isInBounds(ipos[0], ipos[1])) {
                        if (tcx != ipos[0] || tcy != ipos[1]) {
                            int col = ipos[0];
                            int row = ipos[1];
                            int[] touch = GameState.toWorld(wx, wy);
                            int sx = touch[0];
                            int sy = touch[1];
                            int offset = 2000 / maxHp;
                            int[] screen = Game.tileToScreen(col, row);
                            screen[0] += 30;
                            screen[1] -= Game.map.heightAt((float) col, (float) row);
                            int[] topLeft = GameState.toWorld(screen[0], screen[1] - offset);
                            int left = topLeft[0];
                            int top = topLeft[1];
                            int[] bottomRight = GameState.toWorld(screen[0], offset + (screen[1] + 30));
                            boolean hit = Rects.contains(sx, sy, left, top, bottomRight[0] - left, bottomRight[1] - top);
                            if (!hit) {
                                break;
                            }
                        }

                        // From here the gesture drags the cursor instead of scrolling the camera.
                        backBufferGraphics = true;
                        backBuffer = false;
                        if (mode == 2 && cursorX == -1) {
                            // In mode 2 with cursorX at -1, a zero delta is queued, so case 5 no
                            // longer treats the release as a tap.
                            moveCalc.add(new int[]{0, 0});
                            GlCanvas.pressKey(1048576);
                        }
                    }
                    break;
                }
                case 1: {
                    // The fling velocity is set only if the gesture was still scrolling. It is the
                    // current delta minus the newest recorded one.
                    if (moveCalc.size > 0 && backBuffer) {
                        int[] first = (int[]) moveCalc.items[0];
                        cameraVelocity.set((int) dx - first[0], 0.0F, (int) dy - first[1]);
                        cameraOffset.set(0f, 0f, 0f);
                    }
                    backBuffer = false;
                    break;
                }
                case 5: {
                    // A release counts as a tap only if no move deltas were recorded during the
                    // gesture.
                    if (moveCalc.size == 0) {
                        if (mode == 0) {
                            if (selectedUnit != null) {
                                if (flagged) {
                                    int sx = scrollX + e2.x * 100 / safeMaxHp();
                                    int sy = bitSize + (e2.y - headerHeight) * 100 / safeMaxHp();
                                    int px = (int) selectedUnit.posX2;
                                    int py = (int) (selectedUnit.posY2 - selectedUnit.level - selectedUnit.headHeight());
                                    if (selectedUnit.isCollidable()) {
                                        boolean hit = Rects.contains(sx, sy, px - 13, py - 38, 26, 38);
                                        if (hit) {
                                            GlCanvas.pressKey(1048576);
                                        }
                                    }
                                } else {
                                    Game.cursorState.values[4] = scrollX + scrollMax() / 2;
                                    Game.cursorState.values[5] = bitSize + menuHeight() / 2;
                                    focusOn(selectedUnit);
                                    // Bit 32768 of values[6] records that the tracking hint was
                                    // shown, so it appears only on the first tap.
                                    if (!Bits.isSet(Game.cursorState.values[6], 32768)) {
                                        if (selectedUnit.mode == 1) {
                                            showMessage(ActionKey.text("马匹追踪开始。<br>在这之后，再次点击可查看马的详细情报。", ""));
                                        } else {
                                            showMessage(ActionKey.text("人物追踪开始。<br>在这之后，再次点击可查看人物的详细情报。", ""));
                                        }

                                        Game.cursorState.values[6] |= 32768;
                                    }
                                }
                            } else {
                                GlCanvas.pressKey(1048576);
                            }
                        }

                        if (backBufferGraphics) {
                            GlCanvas.pressKey(1048576);
                            Tile cursorTile = getTileAtCursor();
                            // In mode 4 a confirm needs a start tile and a selectable cursor tile
                            // that is not the start tile. Mode 1 needs only a selectable cursor
                            // tile. Other modes post nothing.
                            boolean movedTile = mode == 4 && selectedId != -1 && mx != -1 && cursorTile != null && selectable[cursorTile.row][cursorTile.col] && (cursorTile.col != mx || cursorTile.row != my);
                            if (mode != 1 || cursorTile == null || !selectable[cursorTile.row][cursorTile.col]) {
                                if (mode != 4) {
                                    break;
                                }

                                if (!movedTile) {
                                    break;
                                }
                            }

                            int[] ipos = findCursorTile();
                            if (Game.map.isInBounds(ipos[0], ipos[1])) {
                                // Event 3 carries column, row, start index and start slot.
                                Events.post(3, 0, 0, -1, null).data = new int[]{ipos[0], ipos[1], selectedId, selectedSlot};
                            }
                            break;
                        }

                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                            break;
                        }

                        wx = scrollX + e2.x * 100 / safeMaxHp();
                        wy = bitSize + (e2.y - headerHeight) * 100 / safeMaxHp();
                        int[] tilex = Game.map.pickTile(wx, wy);
                        if (Game.map.isInBounds(tilex[0], tilex[1])) {
                            Game.cursorState.values[4] = scrollX + scrollMax() / 2;
                            Game.cursorState.values[5] = bitSize + menuHeight() / 2;
                            Tile tapped = Game.map.tiles[tilex[1]][tilex[0]];
                            selectedUnit = null;
                            activeRide = null;
                            activeTile = tapped;
                            animStep = 0;
                            targetX = Game.cursorState.values[4];
                            targetY = Game.cursorState.values[5];
                            flagged = false;
                            dragging = true;
                        }
                    }
                    break;
                }
                case 8: {
                    // ignore small movements right after the touch went down
                    if (isLocked && Math.abs(px - e2.x) < 4 && Math.abs(py - e2.y) < 4) {
                        break;
                    }

                    isLocked = false;
                    if (backBuffer) {
                        if (cursorPending) {
                            placeCursor(scrollX + scrollMax() / 2, bitSize + menuHeight() / 2);
                            cursorPending = false;
                        }

                        // 625 is 25 squared, so any single delta longer than 25 map units marks
                        // the gesture as dragged.
                        if (dx * dx + dy * dy > 625.0f) {
                            dragged = true;
                        }

                        velY = 0;
                        // Outside modes 1 to 4 the camera scrolls. In those modes the cursor moves
                        // against the finger instead.
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                            setPosition(scrollX - (int) dx, bitSize - (int) dy);
                        } else {
                            placeCursor(Game.cursorState.values[4] - (int) dx, Game.cursorState.values[5] - (int) dy);
                        }
                    }

                    if (backBufferGraphics) {
                        Game.cursorState.values[4] = wx;
                        Game.cursorState.values[5] = wy;
                        cursorPending = true;
                    }

                    if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                        velY = 40;
                    }

                    // keeps the last five drag deltas, newest first
                    int[] delta;
                    // The history holds at most five deltas. Once full, the oldest array is reused
                    // as the new head, so no allocation happens.
                    if (moveCalc.size < 5) {
                        delta = new int[]{(int) dx, (int) dy};
                    } else {
                        delta = (int[]) moveCalc.lastElement();
                        delta[0] = (int) dx;
                        delta[1] = (int) dy;
                        moveCalc.setSize(moveCalc.size - 1);
                    }

                    moveCalc.insertAt(delta, 0);
                    break;
                }
                case 12: {
                    backBufferGraphics = false;
                    // The stored zoom stays within minZoom() and 240. Values above 100 are shifted
                    // down by 40 before wrapping, so 180 becomes 140 before the wrap.
                    this.zoom = GameState.clamp(this.zoom + e2.wheel, minZoom(), 240);
                    int tmp = this.zoom;
                    if (tmp > 100) {
                        tmp -= 40;
                        tmp = GameState.wrap(tmp, 100);
                    }

                    setZoom(tmp);
                    backBuffer = false;
                    break;
                }
                default:
                    break;
            }
        } else {
            result = true;
        }

        return result;
    }
}
