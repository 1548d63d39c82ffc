package app.map;

import game.Unit;
import game.world.MapGrid;
import game.world.Tile;
import geom.GameState;
import geom.visibility.LabelLayout;
import java.util.Vector;
import ralrarex.android.graphics.vector.Vector3;
import ralrarex.android.numeric.MathUtil;
import ralrarex.android.resource.ArchiveStore;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.UiPanel;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Strings;
import app.model.Building;
import app.model.FlaggedEntry;

// Map screen: draws the status header, scrolls the view and queries the tiles under the cursor.
public final class BattleScreen extends BaseForm {
    private static final int[][] CELL_OFFSETS = { { 3, 4 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 0 }, { 0, 0 }, { 0, 2 }, { 0, 0 } };
    private static int baseTick = 0;
    public static int headerHeight = 23;
    private static int viewWidth = 240;
    private static int viewHeight = 240 - BattleScreen.headerHeight;
    private static int highlightColor = DrawCanvas.rgb(89, 182, 50);
    private static int accentColor = DrawCanvas.rgb(255, 0, 255);

    private ActionKey baseLayer;
    private ActionKey infoPanel;
    private int cachedLeft;
    private int anchorIndex;
    private int selectedIndex;
    private int[] cellFlags;
    private int lastWeek;
    private int dragX;
    private int columnCount;
    private int state;
    private int cursorMode;
    private int transitionTimer;
    private int dragY;
    private int animTick2;
    private boolean active;
    private int bonusAmount;
    private int bannerTimer;
    private int selectedIndex2;
    private int targetY;
    private boolean dragging;
    private boolean needsCenter;
    private long elapsedTime;
    private int cursorX;
    private int cursorY;
    private int scrollX;
    private int scrollY;
    private int cursorWidth;
    private int cursor;
    private int animFrame;
    private int actionPoints;
    private Unit activeRide;
    private Tile activeTile;
    private int animStep;
    private int anchorX;
    private int anchorY;
    private boolean backBufferGraphics;
    public int mode;
    public Unit selectedUnit;
    public boolean flagged;
    public int counter;
    public int frameLimit;
    public int cursorRow;
    public int lastKind;
    public long elapsed;
    public int maxHp;
    private float zoom = 1.0F;
    private int[] pathDirs = new int[2];
    private int[][] dirtyRects;
    private int[] cursorPos;
    private int[] cursorBuffer;
    private int[][] neighborOffsets;
    private Vector3 cameraVelocity;
    private Vector3 cameraOffset;
    private int[] backScratch;
    private int[] backScratchGraphics;

    // Redraws the status header (date, clock, status icon and money) when a shown value changed.
    private void drawClock() {
        int totalSec = Game.currentTime();
        // Rounds the clock down to a half hour, so the header redraws at most twice an hour of
        // game time: 45000 s gives 750 min, shown as 12:30.
        int totalMin = (totalSec / 60 / 30) * 30;
        int[] vs = Game.vars.values;
        long time = Game.vars.times[0];
        int statusIcon;
        if (Game.isSpectator()) {
            statusIcon = 4;
        }
        else {
            statusIcon = GameState.getStatusIndex(vs[1]);
        }
        // Each compared field caches the last drawn value. A slide in progress (transitionTimer
        // not MAX_VALUE) forces a redraw on every call until it ends.
        if (
                frameLimit != vs[0] ||
                        cursorRow != vs[1] ||
                        lastKind != totalMin ||
                        elapsed != time ||
                        transitionTimer != Integer.MAX_VALUE ||
                        counter != statusIcon) {
            DrawCanvas canv = GlCanvas.createCanvas(Game.bgImage);
            canv.reset();
            Game.hud.drawPart(canv, 0.0F, 0.0F, 4, 0);
            Game.hud.drawPart(canv, 24.0F, 0.0F, 4, 1);
            Game.hud.drawPart(canv, 133.0F, 0.0F, 4, 2);
            int x = Screen.width() - 0x94 - 2;
            GameState.drawBar(canv, 0x94, 0, Game.hud.parts[4], 3, x);
            Game.hud.drawPart(canv, x + 0x94, 0.0F, 4, 4);
            int numberOffset;
            // Shifts the second number right once the first shown value (stored value plus one)
            // reaches three digits, e.g. 99 is shown as 100.
            if (!Strings.isWideFormat() && 100 <= Game.vars.values[0] + 1) {
                numberOffset = 10;
            }
            else {
                numberOffset = 0;
            }

            if (Strings.isWideFormat()) {
                Game.hud.drawPart(canv, 47.0F, 6.0F, 1, 0);
                Game.drawLabel(canv, 0x15, "", Game.vars.values[0] + 1, "",
                        45.0F, 6.0F, 0, 4);
            }
            else {
                Game.hud.parts[1].drawPart(canv, 28.0F, 7.0F, Game.fonts.base, 0);
                Game.drawValue(canv, 0x15, String.valueOf(Game.vars.values[0] + 1),
                        numberOffset + 0x3C, 7.0F, 0);
            }
            // Cache right after drawing so the change test above stays quiet until the value
            // changes again.
            frameLimit = Game.vars.values[0];
            if (Strings.isWideFormat()) {
                Game.hud.drawPart(canv, 83.0F, 6.0F, 1, 1);
                Game.drawLabel(canv, 0x15, "", Game.vars.values[1] + 1, "",
                        81.0F, 6.0F, 0, 4);
            }
            else {
                Game.hud.parts[1].drawPart(canv, 0x42 + numberOffset, 7.0F, Game.fonts.base, 1);
                Game.drawValue(canv, 0x15, String.valueOf(Game.vars.values[1] + 1),
                        numberOffset + 98, 7.0F, 0);
            }
            cursorRow = Game.vars.values[1];
            // 43200 s is 12 h, so this picks the first or second half-day icon.
            int dem = (totalSec < 43200) ? 0 : 1;
            Game.hud.drawPart(canv, 99.0F, 2.0F, 45, dem);
            // 12-hour display: 810 min (13:30) shows hours 1, minutes 30. Minutes are always 0 or
            // 30 after the rounding above, so the padding only turns 0 into "00".
            int hours = (totalMin / 60) % 12;
            int minutes = totalMin % 60;
            String padding = (minutes < 10) ? "0" : "";
            Game.drawLabel(canv, 0x16, "", hours, "", 116.0F, 11.0F, 0, 4);
            Game.drawLabel(canv, 0x16, padding, minutes, "", 137.0F, 11.0F, 0, 4);
            Game.fonts.drawPart(canv, 117.0F, 11.0F, 0x16, 10);
            lastKind = totalMin;
            // MAX_VALUE is the sentinel for "no slide running"; onCreate sets it so a new screen
            // starts without a slide.
            if (transitionTimer == Integer.MAX_VALUE) {
                int playerFlag = GameState.getStatusIndex(Game.vars.values[1]);
                if (Game.isSpectator()) {
                    playerFlag = 4;
                }
                Game.hud.drawPart(canv, 0.0F, 0.0F, 0x2C, playerFlag);
                counter = statusIcon;
            }
            else {
                if (Game.isSpectator()) {
                    pathDirs[0] = 4;
                    pathDirs[1] = GameState.getStatusIndex(Game.vars.values[1]);
                }
                else {
                    pathDirs[0] = GameState.getStatusIndex(Game.vars.values[1]);
                    pathDirs[1] = 4;
                }

                // Slide the old status icon out and the new one in.
                canv.clipRect(1.0F, 2.0F, 22.0F, 19.0F);
                ++transitionTimer;
                int t = MathUtil.scale(0, 24, 0xF, transitionTimer, 50);
                // One icon is drawn 24 px above the other inside a 19 px high clip, so only the
                // sliding pair shows.
                Game.hud.drawPart(canv, 0.0F, t - 24, 0x2C, pathDirs[0]);
                Game.hud.drawPart(canv, 0.0F, t, 0x2C, pathDirs[1]);
                // The slide lasts 15 calls, then returns to the sentinel.
                if (transitionTimer >= 15) {
                    transitionTimer = Integer.MAX_VALUE;
                }
                canv.restoreClip();
                // Counter is cleared so the next call compares against -1 and goes through the
                // settled branch to draw the final icon.
                counter = -1;
            }
            // Negative amounts are drawn in red.
            if (Game.vars.times[0] >= 0L) {
                canv.setColor(DrawCanvas.rgb(0, 0, 0));
            }
            else {
                canv.setColor(DrawCanvas.rgb(0xFF, 0, 0));
            }
            canv.drawNumberAt(formatAmount(Game.vars.times[0]),
                    Screen.width() - 9, 6.0F, 4);
            elapsed = Game.vars.times[0];
            GlCanvas.releaseCanvas(canv);
        }
    }

    // Scrolls the back surface by the scroll delta and returns the rectangles that still need drawing.
    private int[][] updateDirtyRects() {
        int[][] rects = null;
        // cursorWidth/cursor hold the scroll last drawn. No change returns null, meaning nothing
        // needs drawing.
        if (cursorWidth != scrollX || cursor != scrollY) {
            DrawCanvas g = GlCanvas.createCanvas(GameState.backSurface);
            // The view size is swapped for the scrollable size while drawing. The finally block
            // restores it even if drawing throws.
            int savedW = viewWidth;
            int savedH = viewHeight;
            try {
                viewWidth = progressPercent();
                viewHeight = scrollMax();
                boolean grayscale = (Game.vars.values[10] == 1);
                int[][] rects2 = dirtyRects;
                rects = rects2;
                int color = highlightColor;
                if (grayscale) {
                    color = accentColor;
                }
                // MAX_VALUE in cursorWidth requests a full repaint of the view instead of a
                // shifted copy.
                if (cursorWidth == Integer.MAX_VALUE) {
                    rects2[0][0] = baseTick;
                    rects2[0][1] = headerHeight;
                    rects2[0][2] = viewWidth;
                    rects2[0][3] = viewHeight;
                    if (grayscale) {
                        GameState.overlay.clear();
                    }
                    else {
                        g.setColor(color);
                        g.fillRect(baseTick, headerHeight, viewWidth,
                                viewHeight);
                    }
                }
                else {
                    // Delta is old minus new scroll: scrolling right by 8 gives dx2 = -8, the
                    // image moves 8 px left, and an 8 px strip on the right is exposed.
                    int dx2 = cursorWidth - scrollX;
                    int dy2 = cursor - scrollY;
                    int adx = Math.abs(dx2);
                    int ady = Math.abs(dy2);
                    int sx = baseTick;
                    int sy = headerHeight;
                    int sw = viewWidth;
                    int sh = viewHeight;
                    sw -= adx;
                    if (dx2 < 0) {
                        sx += adx;
                    }

                    sh -= ady;
                    if (dy2 < 0) {
                        sy += ady;
                    }

                    int n = 0;
                    // A scroll larger than the view leaves nothing to copy, so the whole view
                    // becomes one dirty rectangle.
                    if (sw < 0 || sh < 0) {
                        rects2[0][0] = baseTick;
                        rects2[0][1] = headerHeight;
                        rects2[0][2] = viewWidth;
                        rects2[0][3] = viewHeight;
                        ++n;
                    }
                    else {
                        if (dx2 != 0 || dy2 != 0) {
                            g.copyRegion(sx, sy, sw, sh, dx2, dy2);
                        }

                        // At most one horizontal and one vertical strip are added, so dirtyRects
                        // needs at least two rows.
                        if (dx2 < 0) {
                            rects2[n][0] = viewWidth - adx;
                            rects2[n][1] = headerHeight;
                            rects2[n][2] = adx;
                            rects2[n][3] = viewHeight;
                            ++n;
                        }
                        else if (dx2 > 0) {
                            rects2[n][0] = 0;
                            rects2[n][1] = headerHeight;
                            rects2[n][2] = adx;
                            rects2[n][3] = viewHeight;
                            ++n;
                        }

                        if (dy2 < 0) {
                            rects2[n][0] = baseTick;
                            rects2[n][1] = headerHeight + viewHeight - ady;
                            rects2[n][2] = viewWidth;
                            rects2[n][3] = ady;
                            ++n;
                        }
                        else if (dy2 > 0) {
                            rects2[n][0] = baseTick;
                            rects2[n][1] = headerHeight;
                            rects2[n][2] = viewWidth;
                            rects2[n][3] = ady;
                            ++n;
                        }

                    }

                    // In grayscale mode the strips are returned but not filled here.
                    if (!grayscale) {
                        g.setColor(color);
                        for (int idx1 = 0; idx1 < n; ++idx1) {
                            g.fillRect(rects2[idx1][0], rects2[idx1][1],
                                    rects2[idx1][2], rects2[idx1][3]);
                        }

                    }
                }

                // Record the drawn scroll only after copying, so the next delta is measured from
                // it.
                cursorWidth = scrollX;
                cursor = scrollY;
            }            finally {
                GlCanvas.releaseCanvas(g);
                viewWidth = savedW;
                viewHeight = savedH;
            }

        }

        return rects;
    }

    private void refresh() {
        applyModeSize(mode);
    }

    // Moves the cursor or the view from the keys or from a drag near the screen edge; returns whether the cursor moved.
    private boolean updateCamera() {
        // Speed grows with elapsedTime: 75 gives zoom 1.5, and the value is clamped to 1..2.
        zoom = GameState.clampFloat(elapsedTime / 50.0F, 1.0F, 2.0F);
        int panStep = 0;
        int zoomStep = 0;
        // animFrame counts frames the pan has been held. At zoom 1, steps are 3/4 px up to frame
        // 3, 6/8 px up to frame 20, then 12/10 px.
        if (animFrame <= (int) (3.0F / zoom)) {
            panStep = (int) (3.0F * zoom);
            zoomStep = (int) (4.0F * zoom);
        }
        else if (animFrame <= (int) (20.0F / zoom)) {
            panStep = (int) (6.0F * zoom);
            zoomStep = (int) (8.0F * zoom);
        }
        else {
            panStep = (int) (12.0F * zoom);
            zoomStep = (int) (10.0F * zoom);
        }

        boolean panUp = GlCanvas.isKeyDown(131072);
        boolean panDown = GlCanvas.isKeyDown(524288);
        boolean panLeft = GlCanvas.isKeyDown(65536);
        boolean panRight = GlCanvas.isKeyDown(262144);
        boolean dragPan = false;
        // Edge panning only applies when no direction key is down, in modes 1 to 4, with key 17
        // held and no drag running. Each edge band is 24 px wide, and the bottom band sits 22 px
        // above the view's bottom.
        if (!panUp && !panDown && !panLeft && !panRight && (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                && Screen.isKeyHeld(17) && !dragging && backBufferGraphics) {
            int mx = Screen.pointerX;
            int my = Screen.pointerY;
            int vw = viewWidth;
            int vh = viewHeight - 22;
            if (my < headerHeight + 24) {
                panUp = true;
            }

            if (mx > baseTick + vw - 24) {
                panRight = true;
            }

            if (my > headerHeight + vh - 24) {
                panDown = true;
            }

            if (mx < baseTick + 24) {
                panLeft = true;
            }

            dragPan = panUp || panDown || panLeft || panRight;
        }

        int stepX = 0;
        int stepZ = 0;
        int dx;
        int dy;
        // Diagonals move a full step in x and half in y: zoomStep 8 gives dx 8, dy ±4.
        if (panRight && panUp) {
            dx = zoomStep / 1;
            dy = -zoomStep / 2;
        }
        else if (panRight && panDown) {
            dx = zoomStep / 1;
            dy = zoomStep / 2;
        }
        else if (panLeft && panUp) {
            dx = -zoomStep / 1;
            dy = -zoomStep / 2;
        }
        else if (panLeft && panDown) {
            dx = -zoomStep / 1;
            dy = zoomStep / 2;
        }
        else {
            if (panUp) {
                stepZ = -panStep;
            }
            else if (panDown) {
                stepZ = panStep;
            }
            else if (panRight) {
                stepX = panStep;
            }
            else if (panLeft) {
                stepX = -panStep;
            }

            dx = stepX;
            dy = stepZ;
        }

        int oldX = Game.vars.values[4];
        int oldY = Game.vars.values[5];
        // With no input, leftover velocity keeps moving the view. It is divided by 1.75 each frame
        // and zeroed below 0.5.
        if (dx == 0 && dy == 0) {
            animFrame = 0;
            if (cameraVelocity.x != 0.0F || cameraVelocity.z != 0.0F) {
                // Let the remaining velocity slow down and move by its whole-pixel part.
                cameraOffset.add(cameraVelocity.x, cameraVelocity.y, cameraVelocity.z);
                cameraVelocity.set(cameraVelocity.x / 1.75F, cameraVelocity.y / 1.75F,
                        cameraVelocity.z / 1.75F);
                if (Math.abs(cameraVelocity.x) < 0.5F) {
                    cameraVelocity.x = 0.0F;
                }

                if (Math.abs(cameraVelocity.z) < 0.5F) {
                    cameraVelocity.z = 0.0F;
                }

                // Only whole pixels are applied; the fraction stays in cameraOffset, e.g. 2.7
                // moves 2 and keeps 0.7.
                int fdx2 = (int) cameraOffset.x;
                int fdy2 = (int) cameraOffset.z;
                cameraOffset.add(-fdx2, 0.0F, -fdy2);
                // Modes 1 to 4 move the cursor; all other modes move the view.
                if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                    setPosition(fdx2 + scrollX, fdy2 + scrollY);
                }
                else {
                    placeCursor(fdx2 + Game.vars.values[4],
                            fdy2 + Game.vars.values[5]);
                }

                if (cameraVelocity.x == 0.0F && cameraVelocity.z == 0.0F) {
                    actionPoints = 40;
                }
                else if (mode == 0 || mode == 5 || mode == 8) {
                    actionPoints = 0;
                }

                return true;
            }
        }
        else {
            ++animFrame;
            if (dragPan) {
                MapGrid ag = Game.map;
                int limitX = ag.left + ag.width;
                int limitY = ag.top + ag.height;
                // The cursor is kept at least 6 units inside the map's right and bottom edges. The
                // view is kept within the map less its own size.
                Game.vars.values[4] = GameState.clampInt(
                        Game.vars.values[4] + dx, ag.left, limitX - 6);
                Game.vars.values[5] = GameState.clampInt(
                        Game.vars.values[5] + dy, ag.top, limitY - 6);
                scrollX = GameState.clampInt(dx + scrollX, ag.left,
                        limitX - progressPercent());
                scrollY = GameState.atLeast(scrollY + dy, ag.top);
                // The upper bound is applied last, so it wins when the map is shorter than the
                // view.
                scrollY = GameState.atMost(scrollY,
                        limitY - scrollMax());
            }
            else {
                // The first key step after a centring request starts from the middle of the view.
                if (needsCenter) {
                    Game.vars.values[4] = scrollX + progressPercent() / 2;
                    Game.vars.values[5] = scrollY + scrollMax() / 2;
                    needsCenter = false;
                }

                placeCursor(Game.vars.values[4] + dx,
                        Game.vars.values[5] + dy);
            }

            cameraVelocity.set(0.0F, 0.0F, 0.0F);
        }

        boolean moved = (oldX != Game.vars.values[4]
                || oldY != Game.vars.values[5]);
        if (moved) {
            actionPoints = 40;
        }
        else {
            // Counts down to 0 while the cursor rests; any move resets it to 40.
            actionPoints = GameState.atLeast(actionPoints - 1, 0);
        }

        return moved;
    }

    private Tile getTileAtCursor() {
        int[] p = findCursorTile();
        // Tiles are indexed [row][col]. Outside the map there is no tile, and the result is null.
        return Game.map.inBounds(p[0], p[1])
                ? Game.map.tiles[p[1]][p[0]]
                : null;
    }

    // Finds the cell under the cursor, letting a raised neighbouring tile take the hit.
    private int[] findCursorTile() {
        // Neighbours are tried in neighborOffsets order. The first whose elevation moves the hit
        // to another cell wins, and the rest are skipped.
        int px = Game.vars.values[4];
        int py = MapGrid.toRow(Game.vars.values[5]);
        int[] cell = Game.map.toCell(px, py);
        int col = cell[0];
        int row = cell[1];
        int[][] neighbors = neighborOffsets;
        for (int i = 0; i < neighbors.length; ++i) {
            int nc = neighbors[i][0] + col;
            int nr = neighbors[i][1] + row;
            if (Game.map.hasCell(nc, nr)) {
                int[] shifted = Game.map.toCell(px, Game.map.tiles[nr][nc].elevation() + py);
                if (shifted[0] != col || shifted[1] != row) {
                    col = shifted[0];
                    row = shifted[1];
                    break;
                }
            }
        }

        cursorBuffer[0] = col;
        cursorBuffer[1] = row;
        cursorPos[0] = cursorBuffer[0];
        cursorPos[1] = cursorBuffer[1];
        // Returns the shared cursorPos array, which the next call overwrites; callers that keep it
        // must copy it.
        return cursorPos;
    }

    // Collects the occupied tiles on the straight line from the range start to the cursor.
    private Vector getTilesInRange() {
        int[] ep = findCursorTile();
        Vector result = new Vector();
        // cursorX == -1 means no range start, giving an empty result.
        if (cursorX != -1) {
            int minCol = GameState.minOf(cursorX, ep[0]);
            int minRow = GameState.minOf(cursorY, ep[1]);
            int maxCol = GameState.maxOf(cursorX, ep[0]);
            int maxRow = GameState.maxOf(cursorY, ep[1]);
            int startCol, endCol, startRow, endRow, direction;
            // The line follows the longer axis, and ties go vertical. From (2,5) to cursor (7,6),
            // it covers columns 2..7 in row 5 with direction 4.
            if (maxCol - minCol > maxRow - minRow) {
                startCol = minCol;
                endCol = maxCol;
                startRow = cursorY;
                endRow = cursorY;
                direction = 4;
            }
            else {
                startCol = cursorX;
                endCol = cursorX;
                startRow = minRow;
                endRow = maxRow;
                direction = 0;
            }

            for (int row = startRow; row <= endRow; ++row) {
                for (int col = startCol; col <= endCol; ++col) {
                    // Cells off the map are skipped, so a line may run past the edge.
                    if (col >= 0 && col < Game.map.columns()
                            && row >= 0
                            && row < Game.map.rows()) {
                        Tile t = Game.map.tiles[row][col];
                        if (t.occupant() != null) {
                            result.addElement(new int[] {
                                    t.col, t.row, direction });
                        }
                    }
                }
            }
        }

        return result;
    }

    private int countMatchingTiles() {
        Vector range = getTilesInRange();
        Building bld = Game.buildings[selectedIndex2];
        int count = 0;

        for (int i = 0; i < range.size(); ++i) {
            int[] entry = (int[]) range.elementAt(i);
            Tile t = Game.map.tiles[entry[1]][entry[0]];
            // Each qualifying tile adds the building's bonus once. Type 65 also counts free
            // passable tiles whose terrain is not 65.
            if (
                    (Game.map.hasCell(t.col, t.row)
                            && canEnter(bld.type, t.col,
                            t.row))
                            || (bld.type == 65 && t.isPassable()
                            && t.getOccupancy() == 0
                            && t.terrain != 65)) {
                count += Game.buildings[selectedIndex2].bonus;
            }
        }

        return count;
    }

    private void clearSelection() {
        // In mode 3 the building stays selected.
        if (mode != 3 && selectedIndex2 != -1
                && Game.buildings[selectedIndex2].selected) {
            Game.buildings[selectedIndex2].selected = false;
        }

    }

    public final void selectUnit(Unit unit) {
        selectedUnit = unit;
        activeRide = unit;
        activeTile = null;
        animStep = 0;
        anchorX = Game.vars.values[4];
        anchorY = Game.vars.values[5];
        setMode(5);
        flagged = true;
    }

    @Override
    public final void onPaint(DrawCanvas g) {
        super.onPaint(g);
        // View size follows the current screen on every paint. state is 2 only while drawMap runs.
        viewWidth = Screen.width() - baseTick;
        viewHeight = Screen.height() - headerHeight;
        state = 2;
        cursorMode = 0;
        // Keeps maxHp within menuHeight()..240 and calls setZoom only when clamping changed it.
        int value = GameState.clampInt(maxHp, menuHeight(), 240);
        if (value != maxHp) {
            setZoom(value);
        }

        drawMap(g);
        state = -1;
    }

    @Override
    public final boolean onCreate() {
        ResourceArchive packet = null;
        super.onCreate();
        if (!active) {
            // A pending reset flag starts ready entries from group 1 onward, clears queues, and is
            // then cleared so it runs once.
            if (Game.vars.values[30] == 1) {
                for (int i = 1; i < Game.flags.length; ++i) {
                    FlaggedEntry[] entries = Game.flags[i];
                    for (int j = 0; j < entries.length; ++j) {
                        FlaggedEntry entry = entries[j];
                        if (entry.isReady()) {
                            entry.tryStart();
                        }
                    }
                }

                Game.effects.removeAllElements();
                Game.pathQueue.removeAllElements();
                Game.vars.values[30] = 0;
            }

            // Panels are disposed before their reference is dropped.
            if (Game.panel != null) {
                Game.panel.dispose();
            }

            Game.panel = null;
            if (infoPanel == null) {
                infoPanel = new ActionKey(2, 5, 25);
            }

            placeCursor(Game.vars.values[4], Game.vars.values[5]);
            anchorIndex = 0;
            cachedLeft = 0;
            Game.pathQueue.removeAllElements();
        }

        transitionTimer = Integer.MAX_VALUE;
        if (Game.overlay != null) {
            Game.overlay.dispose();
        }

        Game.overlay = null;
        if (Game.popup != null) {
            Game.popup.dispose();
        }

        Game.popup = null;
        if (Game.hud != null) {
            Game.hud.dispose();
        }

        Game.hud = new UiPanel();
        Game.hud.load(ArchiveStore.read(1, 14));
        if (Game.panel == null) {
            Game.panel = new UiPanel(
                    "img" + Game.currentStage() + ".inf",
                    null, null, null, null, null, null);
            Game.panel.load(ArchiveStore.read(1, 25));
        }

        if (Game.mapCode.startsWith("P")) {
            if (Game.slotPanels[0] != null) {
                Game.slotPanels[0].dispose();
            }

            Game.slotPanels[0] = null;
            if (Game.slotPanels[1] != null) {
                Game.slotPanels[1].dispose();
            }

            Game.slotPanels[1] = null;

            try {
                byte[] raw = ArchiveStore.read(1, 15);
                packet = new ResourceArchive(raw);

                // Both slots were just released, so each is rebuilt from the same archive. The
                // finally block closes the archive even if loading fails.
                for (int slot = Game.slotPanels.length - 1; slot >= 0; --slot) {
                    if (Game.slotPanels[slot] != null) {
                        Game.slotPanels[slot].dispose();
                    }

                    Game.slotPanels[slot] = new UiPanel(
                            GameState.slotNames[slot],
                            null, null, null,
                            null, null, null);
                    Game.slotPanels[slot].loadArchive(packet);

                    // Keep only the images of the selected variant.
                    for (int index = 0; index <= 15; ++index) {
                        if (Game.vars.values[35] != index) {
                            Game.slotPanels[slot].slots[0][index] = null;
                        }
                    }

                    Game.slotPanels[slot].loadImages(packet);
                }
            }            finally {
                if (packet != null) {
                    packet.close();
                }

            }
        }

        maxHp = 100;
        targetY = 120;
        initView();
        // Covers the path where the screen was already active and the block above was skipped.
        if (infoPanel == null) {
            infoPanel = new ActionKey(2, 5, 25);
        }

        if (Game.vars.values[18] != -1) {
            setMode(6);
        }
        else {
            setMode(0);
        }

        anchorIndex = 0;
        selectedIndex = 0;
        cellFlags = new int[2];
        lastWeek = 0;
        columnCount = 0;
        dragX = 0;
        dragY = 0;
        animTick2 = 0;
        cachedLeft = 0;
        Game.pathQueue.removeAllElements();
        LabelLayout.enable();
        updateCursorRange();
        // The banner shows for 10 ticks only when there is a positive bonus.
        if (bonusAmount > 0) {
            bannerTimer = 10;
        }
        else {
            bannerTimer = 0;
        }

        DeviceSettings.setOrientation(Game.config.values[16]);
        super.applySetting(393216, super.getStatusValue(393216, 0));
        centerCursor();
        return true;
    }

}
