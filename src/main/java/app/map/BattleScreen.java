/*
 * Runs the map screen. onUpdate drives one or more update passes per frame, and each pass advances
 * the game clock through advanceTime, moves units, effects and scheduled events, and then hands
 * input to updateByMode for the current mode. onPaint draws through drawMap, which builds a
 * scrolled static layer from dirty strips (updateDirtyRects, drawVisible), lays per-frame sprites
 * over it and scales the result into the view. handleEvent turns touches, drags and wheel steps
 * into cursor, scroll and zoom changes. All three paths share mode, placingIndex, orientation, the
 * blockedTiles and cellLevels maps and the cursor kept in game values 4 and 5, and modes change
 * through setMode.
 */
package app.map;

import android.graphics.Bitmap;
import app.core.ArrayUtil;
import app.core.GameState;
import app.core.ScheduledEvent;
import app.map.view.SpriteDrawer;
import app.model.Building;
import app.model.Chapter;
import app.model.Factor;
import app.model.FlaggedEntry;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Research;
import app.model.Trainee;
import game.ai.Unit;
import game.ai.board.Card;
import game.ai.board.MapGrid;
import game.ai.board.Tile;
import game.ai.world.TileEffect;
import geom.visibility.LabelLayout;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.core.InputEvent;
import ralrarex.android.event.EventQueue;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.graphics.math.Vec3;
import ralrarex.android.io.ArchiveStore;
import ralrarex.android.math.MathUtil;
import ralrarex.android.paint.ButtonPainter;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DisplaySettings;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Offscreen;
import ralrarex.android.ui.UiPanel;
import ralrarex.android.ui.UrlLauncher;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Colors;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

/**
 * 地图界面
 */
// Map screen: draws the status header, scrolls the view and queries the tiles under the cursor.
// Handles the touch, drag and zoom input for the map and the units, and the
// setup of the current selection.
public final class BattleScreen extends GameScreen {
    /**
     * Indexed by mode, 0 to 8. applyModeSize passes GameState.CONSTANTS[row[0]] and
     * GameState.CONSTANTS[row[1]] to applySetting. It swaps the first index for 9 while a
     * rotatable building is being placed, and the second for 16 once a mode-2 start cell is
     * chosen. Modes 5, 6 and 8 use {0, 0}.
     */
    private static final int[][] modeRanges = new int[][]{{3, 4}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0}};
    private static int sharedTick = 0;
    /**
     * Left edge of the map view in screen pixels. View origins, clip rectangles and visibility
     * tests add it, and progressPercent subtracts it from the screen width.
     */
    private static int baseTick = 0;
    /**
     * 头标题的高度
     */
    public static int headerHeight = 23;
    /**
     * 游戏场景宽度
     */
    private static int viewWidth = 240;
    /**
     * 游戏场景高度
     * Computed once at class load from the value headerHeight has then, 240 - 23 = 217; later
     * changes to headerHeight do not update it.
     */
    private static int viewHeight = 240 - BattleScreen.headerHeight;
    /**
     * A request to drop the building selection. advanceTime sets it when the stage changes and
     * onUpdate sets it after applying a round result; the next mode-0 update calls clearSelection
     * and sets it back to false.
     */
    public static boolean debugMode = false;
    /**
     * chooseRange takes one row per call, in order, and repeats the last row once game value 52
     * passes the end. Each row starts further up and left than the one before, from (7,5) to
     * (1,1). The rows alternate between a strip two rows high and a strip two columns wide: the
     * first covers columns 7 to 13 of rows 5 and 6, the second columns 5 and 6 of rows 5 to 12.
     */
    private static final int[][] cursorFrames = new int[][]{{7, 5, 13, 6}, {5, 5, 6, 12}, {5, 3, 13, 4}, {3, 3, 4, 12}, {3, 1, 13, 2}, {1, 1, 2, 12}};
    /**
     * Fill colour for newly exposed strips of the static layer in updateDirtyRects. When game
     * value 10 is 1 the strips are cleared instead of filled.
     */
    private static int highlightColor = DrawCanvas.rgb(89, 182, 50);
    private static int accentColor = DrawCanvas.rgb(255, 0, 255);
    /**
     * Four entries, one per sprite queue, matching the four mask bits that computeFrames tests.
     */
    private static int[] sharedRect = new int[4];
    private static int[] sharedRect2 = new int[4];
    private static int[] tempRect = new int[4];
    private ActionKey baseLayer;
    /**
     * onCreate seeds it with the info panel key ActionKey(2, 5, 25). update reads its id on the
     * next frame: 100 makes it open a market: URL and end the frame, and any other id is simply
     * cleared.
     */
    private ActionKey infoPanel;
    private int animStep;
    private int downX;
    private int downY;
    private int[] moodLevels = new int[4];
    /**
     * Counts 0 to 19 in modes 1, 2 and 4 while the cursor marker can show. In mode 1, drawMap
     * draws the ghost building while the count is below 10 and the tile marker from 10 on, so the
     * two blink in turn. selectBuilding and cycleOrientation reset it to 0 so the ghost appears at
     * once.
     */
    private int clickCount;
    /**
     * Start cell of a mode-2 line or a mode-3 removal range, or -1 while no start is chosen.
     * getTilesInRange measures from here to the cursor, and applyModeSize, drawMap and
     * updateByMode all switch on whether cursorX is -1.
     */
    private int cursorX;
    private int cursorY;
    /**
     * 1 while onUpdate runs, 2 while onPaint runs, -1 after either. toString reports it together
     * with mode and cursorMode.
     */
    private int state;
    /**
     * Frame counter advanced once per onUpdate. drawMap divides it by 4 to step the marker
     * animations and passes it to drawBuilding for the ghost.
     */
    private int animTick;
    private int moveRange;
    /**
     * Height in rows of the block that mode 8 clears, from chooseRange; attackCount is its width.
     */
    private int attackRange;
    /**
     * Cell of the last building placed in mode 1. Moving the cursor off this cell, or off the map,
     * ends buildCooldown early.
     */
    private int lastTileY;
    private int lastTileX;
    private boolean active;
    /**
     * Number of open events from updateCursorRange, drawn as digits on the sliding banner. The
     * banner slides in while this is above 0 and out when it is 0.
     */
    private int bonusAmount;
    /**
     * Banner icon input, derived from the first open event's slot data. drawMap compares it with
     * player value 1; it keeps its old value while the count is 0.
     */
    private int enemyRow;
    /**
     * Idle countdown for the cursor. Cursor moves and placement-mode drags set it to 40,
     * updateCamera lowers it by one for each frame the cursor stays put, and coasting in modes 0,
     * 5 and 8 zeroes it. drawMap shows the cursor marker and overlays only while it is above 0,
     * and isIdle needs it at 0.
     */
    private int actionPoints;
    /**
     * Header cache: the value 0 that drawClock last drew. initView sets this field, cursorRow,
     * lastKind, elapsed and counter to -1, so the next drawClock redraws every part.
     */
    public int frameLimit;
    private int hoverIndex;
    private int dragX;
    /**
     * Wheel accumulator, kept between menuHeight() and 240 and mapped to a zoom in handleEvent.
     * onCreate starts it at 120, which maps to zoom 100.
     */
    private int targetY;
    /**
     * Cell of the building being moved in mode 4, or -1 before a source is picked. updateByMode
     * compares the target with it to tell a rotation in place from a move, and cycleOrientation
     * rebuilds the reach maps ignoring the footprint of the building on this cell.
     */
    private int anchorCol;
    private int anchorRow;
    /**
     * True while the cursor pans toward a tapped cell (activeTile) in a placement mode. update
     * clears it after six pan steps, and setMode clears it as well.
     */
    private boolean dragging;
    /**
     * Counts advanceTime calls while money (game long 0) is below 30000, and restarts at 0 when it
     * is not. At 80 the one-off grant tied to event 104 is logged.
     */
    private int lastPickSlot;
    private boolean cancelRequested;
    private int cachedLeft;
    /**
     * Set by advanceTime when the hour count falls below the one derived from the old counters.
     * onUpdate then calls rebuild(true) once and clears it.
     */
    private boolean lateFlag;
    /**
     * True from touch-down until the finger first moves 4 or more pixels on an axis. Smaller moves
     * are ignored, so a tap does not scroll.
     */
    private boolean isLocked;
    /**
     * True when the current touch grabbed the cursor cell in a placement mode. Drags then move the
     * cursor under the finger and a tap confirms. Edge panning and edge hints work only while it
     * is set.
     */
    private boolean backBufferGraphics;
    public long elapsed;
    /**
     * Wall-clock time of the previous updateByMode. elapsedTime is the gap, clamped to 0..1000 ms,
     * and it sets the scroll speed factor in updateCamera.
     */
    private long lastTimeMillis;
    private int cachedTop;
    /**
     * Orientation of the building being placed. Footprints, reach maps, the ghost sprite and
     * posted placement events all read it, and cycleOrientation steps it through the building's
     * sequence.
     */
    private int orientation;
    /**
     * Per-cell map indexed [row][col] whose meaning depends on the mode. In modes 1 and 2, and in
     * mode 4 once a source is picked, true means the building fits there (cost 0).
     * prepareTrack(null) marks flag-2048 tiles as movable sources, and prepareBoard marks tiles
     * whose isBlocked() is true as removable.
     */
    private boolean[][] blockedTiles;
    /**
     * The raw tileCostChecked result for each cell, kept beside blockedTiles so that the bottom
     * bar and updateByMode can show the matching buildErrorMessage for a cell that does not fit.
     */
    private int[][] cellLevels;
    /**
     * Slide position of the event banner, from 0 (hidden) to 10 (fully in). drawMap moves it one
     * step per frame toward 10 while bonusAmount is above 0, and toward 0 otherwise.
     */
    private int bannerTimer;
    /**
     * Filled by updateReachMap like blockedTiles, except that each cell is tested alone, as if the
     * building covered one cell.
     */
    private boolean[][] blockedTilesIgnoringUnits;
    private int selectedIndex;
    /**
     * Frames since the last touch-down. The four cursor arrows stay fully opaque for 20 frames and
     * then fade.
     */
    private int pulseTicks;
    private int lastWeek;
    private int spareRows;
    private int attackPower;
    private int attackCount;
    /**
     * Set when a touch moves the cursor to the finger. The next key step or drag first puts the
     * cursor back at the view centre, so movement continues from what is on screen.
     */
    private boolean needsCenter;
    private int columnCount;
    /**
     * Grace countdown after a unit is selected. It is set to 6 and lowered once per mode-0 update;
     * an empty tap or a hover miss drops the selection once it is 0 or below.
     */
    private int animSpeed;
    /**
     * 高亮块
     */
    private int anchorX;
    /**
     * Top-left cell of the mode-8 block (anchorX is the column, anchorY the row), taken from a
     * cursorFrames row. update clears the block from here and lowers the map's minimum column and
     * row to reach it.
     */
    private int anchorY;
    /**
     * Number of frames the scroll keys have been held. updateCamera picks the slow, medium or fast
     * step from it, and resets it to 0 when no key is down.
     */
    private int animFrame;
    /**
     * Type chosen for a mode-3 range removal. Only cells whose building slot or ground type equals
     * it are removed and priced.
     */
    private int damageTaken;
    /**
     * Cycles 0 to 19 in modes 1 to 4 and animates the pulsing range cursor in drawMap.
     */
    private int damageDealt;
    private int dragY;
    /**
     * 视图左上角坐标
     */
    private int scrollX;
    /**
     * Pan target for update: a followed unit set by selectUnit, or a tapped cell (activeTile) set
     * by handleEvent. Whichever is used, the other is null.
     */
    private Unit activeRide;
    private Tile activeTile;
    /**
     * scrollX and scrollY are the world position of the view's top-left corner. placeCursor and
     * setPosition keep them inside the map's left, top, width and height.
     */
    private int scrollY;
    private int menuIndex;
    private int menuOffset;
    /**
     * Per-character weights for selectAllowed, allocated once with the character count.
     */
    private int[] pickScores;
    /**
     * Set when one drag move goes past 25 pixels. onUpdate reads and clears it and runs a single
     * update pass that frame.
     */
    private boolean dragged;
    /**
     * True from touch-down until release, or until the touch turns out to grab the cursor cell.
     * While it is set, drags scroll the view or the cursor, and release can start a fling.
     */
    private boolean backBuffer;
    /**
     * Current screen mode, 0 to 8. updateByMode and drawMap branch on it: 0 browse and select, 1
     * place one building, 2 lay a line of tiles, 3 remove, 4 move a building, 5 pan to a unit, 6
     * fade in, 7 choice between rider and horse, 8 map expansion.
     */
    public int mode;
    /**
     * drawnScrollX and drawnScrollY hold the scroll that was last drawn into the static layer.
     * resetBounds sets them to Integer.MAX_VALUE to force a full repaint.
     */
    public int drawnScrollY;
    /**
     * 目标单位
     */
    public Unit selectedUnit;
    /**
     * True while the selected unit is followed. update keeps the cursor on the unit, and a confirm
     * opens the unit's action instead of starting a follow.
     */
    public boolean flagged;
    /**
     * Frames after a placement during which the mode-1 bottom bar shows the build message instead
     * of a price. It is set to 40 and counted down by update.
     */
    public int buildCooldown;
    public int cursorRow;
    public int lastKind;
    public int counter;
    public long elapsed2;
    /**
     * Zoom in percent, 100 for 1:1. View sizes and touch conversions divide by it through
     * safeMaxHp. setZoom keeps it between menuHeight() and 200.
     */
    public int maxHp;
    /**
     * Frame-time factor, elapsedTime / 50 clamped to 1..2, which scales scroll steps so they grow
     * on slow frames: at 50 ms per frame it is 1, at 100 ms it is 2.
     */
    private float zoom = 1.0F;
    /**
     * Scratch rectangle reused by drawVisibleTileFrame for each part's box and by drawVisible for
     * the viewport.
     */
    private int[] buffer;
    private int[] auxBuffer;
    private int[][] dayNightKeyframes;
    private int[] pathX;
    private int[] pathY;
    /**
     * Up to two rectangles returned by updateDirtyRects: one strip per scroll axis, or the whole
     * view in slot 0.
     */
    private int[][] dirtyRects;
    /**
     * Tiles collected by drawVisible each frame, each tile once, with room for 1024.
     */
    private Tile[] tileActors;
    /**
     * findCursorTile returns cursorPos itself, so each call overwrites the result of the previous
     * one.
     */
    private int[] cursorPos;
    private int[] cursorBuffer;
    /**
     * Grid offsets (col, row) of (0,1), (1,0) and (1,1): the neighbours findCursorTile checks for
     * raised tiles that cover the cursor cell.
     */
    private int[][] neighborOffsets;
    /**
     * Fling state. handleEvent sets the velocity on release; updateCamera moves by the whole-pixel
     * part each frame and keeps the fraction in cameraOffset. Only x and z are used, as screen x
     * and y.
     */
    private Vec3 cameraVelocity;
    private Vec3 cameraOffset;
    /**
     * The last five drag deltas, newest first. Any entry also marks the touch as a drag, so the
     * tap handler ignores its release.
     */
    private ObjectList moveCalc;
    /**
     * Two-int scratch arrays: backScratch holds the zoom limits inside setZoom,
     * backScratchGraphics holds the cursor cell during touch-down.
     */
    private int[] backScratch;
    private int[] backScratchGraphics;
    private int frameIndex;
    private int[] cellFlags;
    private int moveSpeed;
    private int stanceCode;
    private int cycleBuildingTypeSlot;
    private int panelIndex;
    /**
     * Index into the building table for placement, or -1 in mode 4 before a source is picked. Mode
     * 1, applyModeSize and cycleOrientation use it as an index directly, so it must be valid on
     * those paths.
     */
    private int placingIndex;
    /**
     * Progress marker set at checkpoints through update, drawMap and updateByMode. toString
     * reports it, so the last point a frame reached can be seen.
     */
    private int cursorMode;
    private int tileActorCount;
    private int hoverZ;
    public int facing;
    public int cursorColumn;
    /**
     * Frames since the last setMode; update adds one per pass, and onUpdate adds one or two per
     * frame in mode 6. Mode 6 fades by it, and mode 7 grows its cards and scrolls their titles by
     * it.
     */
    private int anchorIndex;
    private boolean layoutDirty;
    /**
     * Cursor position when a pan starts. update interpolates from here to the pan target.
     */
    public int cursorX1;
    public int cursorY1;
    private int[][] regionRects;
    private int[] rowOffsets;
    private int[] columnOffsets;
    /**
     * Step of the current pan: 0 to 5 for a unit or cell pan, 0 to 30 for the mode-8 expansion.
     */
    private int panStep;
    private int[] slotIndexes;
    public long disabledUntil;
    private int[] rect = new int[4];
    private int[][] gridCells;
    private int offsetX;
    private int offsetY;
    /**
     * Progress marker advanced through the blocks of advanceTime, from 10011 to 10020.
     */
    private int pendingReset;
    private int waitTicks;
    private int targetIndex;
    private int[] cursorIndexes;
    public int selectedType;
    public boolean visible;
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    public int pageIndex;
    private int[] clipRect = new int[4];
    private int[] viewRect = new int[4];
    private int[] order;
    private long elapsedTime;
    /**
     * Step of the header status-icon slide, or Integer.MAX_VALUE when no slide runs. onCreate sets
     * MAX_VALUE, and drawClock returns to it after 15 steps.
     */
    private int transitionTimer;
    private int drawnScrollX;
    /**
     * Old and new status icon indexes used by the slide in drawClock.
     */
    private int[] pathDirs = new int[2];
    private int velX;
    /**
     * Screen position of the touch-down, used for the 4-pixel dead zone.
     */
    private int px;
    private int py;
    /**
     * Copy of the source map that prepareTrack(null) builds.
     */
    private boolean[][] initialSelectable;
    private boolean canScroll;
    /**
     * Copy of the removal map that prepareBoard builds.
     */
    private boolean[][] cachedGrid;
	private int[][] cellValues;

    /**
     * Passes 2 to GameScreen and allocates the scratch arrays once, so they are reused across
     * frames instead of reallocated.
     */
    public BattleScreen() {
        super(2);
        this.buffer = new int[4];
        this.auxBuffer = new int[4];
        // Rows for hours 0 and 24 both hold the night values, so every second of the day falls
        // between two rows. At 5:30 the rows for hours 5 and 6 give percent 50, colour (0, 15, 30)
        // and alpha 64. From 6 to 19 the colour is black, which drawMap skips.
        this.dayNightKeyframes = new int[][]{
                //{hour, r, g, b, alpha}
                {0, 0, 30, 60, 160},
                {4, 0, 30, 60, 160},
                {5, 0, 30, 60, 128},
                {6, 0, 0, 0, 0},
                {19, 0, 0, 0, 0},
                {20, 60, 30, 0, 128},
                {21, 0, 30, 60, 160},
                {24, 0, 30, 60, 160}
        };
        this.pathX = new int[2];
        this.pathY = new int[2];
        this.dirtyRects = new int[2][4];
        this.tileActors = new Tile[1024];
        this.cursorPos = new int[2];
        this.cursorBuffer = new int[2];
        // Offsets of the three neighbours that findCursorTile tests, in order.
        this.neighborOffsets = new int[][]{{0, 1}, {1, 0}, {1, 1}};
        this.cameraVelocity = new Vec3();
        this.cameraOffset = new Vec3();
        this.moveCalc = new ObjectList();
        this.backScratch = new int[2];
        this.backScratchGraphics = new int[2];
    }

    private boolean isNotState6() {
        return mode != 6;
    }

    /**
     * Spawns one walk-through visitor (unit kind 3) for a weighted random character with status 1
     * and flag 64. The visitor enters at a map entrance and heads to the cell on the opposite
     * edge. Returns false and spawns nothing when no character qualifies.
     */
    private boolean selectAllowed() {
        if (this.pickScores == null) {
            this.pickScores = new int[GameData.characters.length];
        }

        int[] weights = this.pickScores;
        // Weights are cleared on every call, so characters that fail the test below keep weight 0
        // and cannot be picked.
        ArrayUtil.fill(weights, 0);
        Tile[] t = GameData.grid.entrances();
        int i = 0;
        // The first entrance is used while queue 3 is empty; otherwise a random one.
        if (GameData.queues[3].size() > 0) {
            i = ArrayUtil.random(t.length);
        }

        Tile tile = t[i];
        int j = 0;
        // j records the map edge the entrance lies on, tested as min row, max row, min column,
        // then max column. An entrance on none of them keeps 0.
        if (tile.row == GameData.grid.minRow) {
            j = 2;
        } else if (tile.row == GameData.grid.maxRow) {
            j = 0;
        } else if (tile.col == GameData.grid.minCol) {
            j = 1;
        } else if (tile.col == GameData.grid.maxCol) {
            j = 3;
        }

        // Offset along the direction after j, doubled on x, so walkers keep to one side. The same
        // offset is added to both the start and the exit point.
        int mx = GameState.directions[(j + 1) % 4][0] * 2;
        int my = GameState.directions[(j + 1) % 4][1] * 1;

        for (int k = 0; k < GameData.characters.length; ++k) {
            Apprentice horse = GameData.characters[k];
            if (horse.status == 1 && horse.hasFlag(64)) {
                // Health as a percentage of its cap picks the base weight: 65% gives 30, 45% gives
                // 20 and 20% gives 10.
                int pri = horse.getStat(0) * 100 / horse.getCap();
                int q = 10;
                if (pri >= 60) {
                    q = 30;
                } else if (pri >= 30) {
                    q = 20;
                }

                // Fatigue scales the weight through MathUtil.interpolate, from q toward 0 over a
                // span of 300.
                if (horse.fatigue > 0) {
                    q = MathUtil.interpolate(q, 0, 300, horse.fatigue, 0);
                }

                weights[k] = q;
            }
        }

        // -1 means every weight was 0.
        int picked = ArrayUtil.weightedIndex(weights);
        if (picked == -1) {
            return false;
        } else {
            Apprentice horse = GameData.characters[picked];
            Unit unit = GameData.createUnit(3, horse.slot);
            Tile exit = null;
            // the unit leaves through the tile on the opposite edge of the map
            if (j == 3) {
                exit = GameData.grid.tiles[tile.row][GameData.grid.minCol];
            } else if (j == 1) {
                exit = GameData.grid.tiles[tile.row][GameData.grid.maxCol];
            } else if (j == 0) {
                exit = GameData.grid.tiles[GameData.grid.minRow][tile.col];
            } else if (j == 2) {
                exit = GameData.grid.tiles[GameData.grid.maxRow][tile.col];
            }

            // The route defaults to the entrance's index. Any route point on the exit cell then
            // replaces it, and with several matches the last one wins.
            unit.routeIndex = i;

            for (int r = 0; r < GameData.grid.routePoints.length; ++r) {
                int[] point = GameData.grid.routePoints[r];
                if (point[0] == exit.col && point[1] == exit.row) {
                    unit.routeIndex = r;
                }
            }

            // Start and goal are the screen positions of the two tiles plus the lane offset.
            // placeAt also takes j as the facing.
            int[] pos = tile.screenPos();
            unit.placeAt((float) (pos[0] + mx), (float) (pos[1] + my), j);
            int[] exitPos = exit.screenPos();
            unit.moveTo(exitPos[0] + mx, exitPos[1] + my);
            unit.activate();
            return true;
        }
    }

    /**
     * Recomputes the banner inputs. bonusAmount is 0 while the trainee named by session value 19
     * has a pending row, and otherwise the number of open events. enemyRow becomes slots[0][2]
     * minus 2 of the first open event, and it stays unchanged when the count is 0.
     */
    private void updateCursorRange() {
        int deepest = 0;
        int count;
        if (GameData.session.values[19] != -1 && GameData.trainees[GameData.session.values[19]].pendingRow != -1) {
            count = 0;
        } else {
            int[] idx = GameData.openEventIndices();
            count = idx.length;
            if (idx.length > 0) {
                deepest = GameData.trainees[idx[0]].slots[0][2] - 1 - 1;
            }
        }

        this.bonusAmount = count;
        if (count > 0) {
            this.enemyRow = deepest;
        }
    }

    /**
     * Smallest zoom percent allowed: 75 on screens wider than 240 pixels, otherwise 60.
     */
    private int menuHeight() {
        return Screen.getWidth() > 240 ? 75 : 60;
    }

    /**
     * Returns 100 while maxHp is unset or not positive, so the divisions by zoom never divide by
     * zero.
     */
    private int safeMaxHp() {
        return this.maxHp <= 0 ? 100 : this.maxHp;
    }

    /**
     * Height of the view in world pixels at the current zoom; progressPercent gives the width.
     * With a 320-pixel screen, the 23-pixel header and zoom 150 this is (320 - 23) * 100 / 150 =
     * 198.
     */
    private int scrollMax() {
        return (Screen.getHeight() - headerHeight) * 100 / this.safeMaxHp();
    }

    private Tile currentTile() {
        return this.getTileAtCursor();
    }

    /**
     * True in modes 0 to 4, where drawMap paints the background behind the view.
     */
    private boolean isMenuState() {
        return this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 0;
    }

    /**
     * Puts the cursor at the centre of the current view.
     */
    private void centerCursor() {
        GameData.session.values[4] = this.scrollX + this.progressPercent() / 2;
        GameData.session.values[5] = this.scrollY + this.scrollMax() / 2;
    }

    /**
     * Placement test for the whole footprint of build_type.
     */
    private int tileCost(int build_type, int ix, int iy, Tile ignore) {
        return tileCostChecked(build_type, ix, iy, ignore, false);
    }

    /**
     * Returns 0 when building build_type fits with its anchor, the bottom-right cell, at (ix, iy).
     * It returns 1 for a cell that is off the map, missing or unsuitable, and 3 for an overlap.
     * These codes are the ones buildErrorMessage maps. Cells inside ignore's own footprint are
     * skipped, so a building can be tested where it already stands.
     */
    private int tileCostChecked(int build_type, int ix, int iy, Tile ignore, boolean require_empty) {
        MapGrid grid = GameData.grid;
        Tile[][] tiles = grid.tiles;
        Building build = GameData.buildings[build_type];
        // Width and height follow this.orientation rather than a parameter, so the current
        // placement orientation decides the footprint.
        int width = build.width(this.orientation);
        int height = build.height(this.orientation);
        if (require_empty) {
            height = width = 1;
        }

        // The footprint extends left and up from the anchor: a 2 by 2 building anchored at column
        // 5, row 7 covers columns 4 and 5 of rows 6 and 7.
        for (int dy = 0; dy < height; ++dy) {
            for (int dx = 0; dx < width; ++dx) {
                int x = ix - dx;
                int y = iy - dy;
                if (!grid.contains(x, y)) {
                    return 1;
                }

                Tile tile;
                Building other;
                int otherSlot;
                int otherWidth;
                int otherHeight;
                if (ignore != null) {
                    other = ignore.building();
                    otherWidth = other.width(ignore.rotation());
                    otherHeight = other.height(ignore.rotation());
                    // cells covered by the ignored tile's own footprint are skipped
                    if (ignore.col - (otherWidth - 1) <= x && x <= ignore.col && ignore.row - (otherHeight - 1) <= y && y <= ignore.row) {
                        continue;
                    }
                }

                tile = tiles[y][x];
                if (tile == null) {
                    return 1;
                }

                other = tile.building();
                otherSlot = other.slot;
                // Slot 3 buildings need flat cells.
                if (build.slot == 3 && !tile.isFlat()) {
                    return 1;
                }

                // A cell that already holds the same building slot counts as an overlap.
                if (otherSlot == build.slot) {
                    return 3;
                }

                // A cell can be built over only when its building has flag 4 or is floor.
                if (!other.hasFlag(4) && !other.isFloor()) {
                    return 1;
                }

                // Two category-1 buildings may share cells.
                if (build.category == 1 && other.category == 1) {
                    continue;
                }

                // A building with no allowed types accepts only flag-8192 cells. Over a flag-2048
                // building it reports an overlap (3), and over anything else a block (1).
                if (build.allowedTypes.length == 0) {
                    if (other.hasFlag(8192)) {
                        continue;
                    }

                    return other.hasFlag(2048) ? 3 : 1;
                }

                // Otherwise the cell's building slot must appear in the allowed list.
                if (ArrayUtil.indexOf(build.allowedTypes, otherSlot) == -1) {
                    return 1;
                }
            }
        }

        return 0;
    }

    // bit i + 1 is set for every rect that overlaps the hitbox
    private static int overlapMask(int[][] rects, int[] hitbox) {
        int mask = 0;
        if (rects != null) {
            for (int i = 0; i < rects.length; ++i) {
                // Edges count as touching, so a rect that ends at x 100 overlaps a hitbox that
                // starts at x 100. Rect 0 sets bit 1, so the mask never uses bit 0; computeFrames
                // reserves that bit for queue 0, the per-frame queue.
                if (rects[i][0] <= hitbox[0] + hitbox[2] && rects[i][1] <= hitbox[1] + hitbox[3] && rects[i][0] + rects[i][2] >= hitbox[0] && rects[i][1] + rects[i][3] >= hitbox[1]) {
                    mask |= 1 << i + 1;
                }
            }
        }

        return mask;
    }

    /**
     * Queues each part of frame cur_frac_val of building build_type that overlaps something. Parts
     * of flag-2 buildings, and parts whose depth is -99900 or less, go into the dirty-rect queues
     * through overlapMask. Other parts go into queue 0 when they touch hitbox. The depth passed on
     * is the part's depth plus w_u.
     */
    private void drawVisibleTileFrame(int sx, int sy, int w_u, int h_u, Tile tile, int build_type, int cur_frac_val, int[][] hits_rects, int[] hitbox) {
        if (build_type != -1) {
            Building build = GameData.buildings[build_type];
            boolean island = build.hasFlag(2);
            build.loadFrames();
            int[] combined_hitbox = this.buffer;

            // Each part row holds the part index at 0, a depth at 1, a label polygon index at 2
            // (-1 for none), and the box offset and size at 3 to 6.
            for (int p = 0; p < build.hitFrames[cur_frac_val].length; ++p) {
                int[] hits = build.hitFrames[cur_frac_val][p];
                int pri = hits[1];
                combined_hitbox[0] = hits[3] + sx;
                combined_hitbox[1] = hits[4] + sy;
                combined_hitbox[2] = hits[5];
                combined_hitbox[3] = hits[6];
                int hit_type;
                if (island) {
                    hit_type = overlapMask(hits_rects, combined_hitbox);
                } else if (pri <= -99900) {
                    // entries at or below -99900 are tested against the rect list and carry an offset priority
                    hit_type = overlapMask(hits_rects, combined_hitbox);
                    // A part depth of -100000 becomes 1500 here.
                    pri = 101500 + pri;
                } else {
                    hit_type = 0;
                    if (hitbox[0] <= combined_hitbox[0] + combined_hitbox[2] && hitbox[1] <= combined_hitbox[1] + combined_hitbox[3] && hitbox[0] + hitbox[2] >= combined_hitbox[0] && hitbox[1] + hitbox[3] >= combined_hitbox[1]) {
                        hit_type = 1;
                    }
                }

                if (hit_type != 0) {
                    // The key packs type, row and col as slot*10000 + row*100 + col; type 5, row
                    // 12, col 7 gives 51207. Keys stay distinct only while row and col are below
                    // 100.
                    int hits_weapon = build.slot * 10000 + tile.row * 100;
                    int[] results = this.computeFrames(hit_type, 3, tile.col + hits_weapon, pri + w_u, build.layer, cur_frac_val, sx, sy, h_u, hits[0]);
                    // A part with a label polygon adds one label entry for each queue its sprite
                    // went into, at depth offsetY() * 100.
                    if (hits[2] != -1) {
                        for (int q = 0; q < results.length; ++q) {
                            if (results[q] != -1) {
                                LabelLayout.addEntry(q, sx, tile.offsetY() * 100, build.labelPolygons[hits[2]], results[q]);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Queues a tile decoration into queue 0 only. The parameters after tileActor are x, y, layer
     * and sprite set.
     */
    private void drawTile(Tile tile, UiPanel tileActor, int hp_eval, int are_hp, int hp_eval2, int retreat_eval) {
        this.drawUnitSprites(tile, tileActor, 1, hp_eval, are_hp, hp_eval2, retreat_eval, 0);
    }

    /**
     * Same as drawTile, except that hp_eval is the queue mask (as overlapMask builds it) and the
     * last two parameters are the sprite set and the sprite index.
     */
    private void drawTileFull(Tile tile, UiPanel tileActor, int hp_eval, int are_hp, int hp_eval2, int retreat_eval, int alert, int lod_level_) {
        this.drawUnitSprites(tile, tileActor, hp_eval, are_hp, hp_eval2, retreat_eval, alert, lod_level_);
    }

    /**
     * Queues everything on the map that needs drawing this frame. Static tile and building sprites
     * go to the queues chosen by the dirty rects in mask, while units, icons and hit bubbles go to
     * queue 0. clip is the widened view rectangle from drawMap. The method ends by handing the
     * real view origin to setViewport.
     */
    private void drawVisible(int[] clip, int[][] mask) {
        // flagA and flagB are the same test and are 1 when zoom and filtering are both on. flagA
        // is ORed into unit sprite flags, and flagB is passed on with tile sprites.
        int flagA = Game.isZoomEnabled() && Game.isFilterEnabled() ? 1 : 0;
        int dxA = baseTick - scrollX;
        int dyA = headerHeight - scrollY;
        int flagB = Game.isFilterEnabled() && Game.isZoomEnabled() ? 1 : 0;
        // Setting value 10 turns on the edge strips drawn along the last column and row.
        int hasExtra = Game.settings.values[10] == 1 ? 1 : 0;
        Game.grid.layoutState(Game.settings.values[4], Game.grid.getLayout());
        MapGrid grid = Game.grid;
        // Grid cells bucket tiles into blocks of 60 by 45 world pixels measured from the grid
        // origin, and only the blocks under the view are scanned. With scrollX 250, origin x 10
        // and a 240-pixel view, columns 4 to 8 are read.
        int relX = scrollX - grid.origin[0];
        int relY = scrollY - grid.origin[1];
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
                        // Tiles outside the current min/max bounds are skipped. The visited flag
                        // stops a tile that sits in several blocks, or is reached again as an
                        // anchor, from being queued twice.
                        if (tile != null && !tile.visited && tile.col >= grid.minCol && grid.maxCol >= tile.col && tile.row >= grid.minRow && grid.maxRow >= tile.row) {
                            tileActors[this.tileActorCount] = tile;
                            this.tileActorCount++;
                            tile.visited = true;
                            // A multi-cell building's anchor tile is added even when it lies
                            // outside the scanned blocks, because the anchor draws the whole
                            // building.
                            Tile anchor = tile.anchor();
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
        // Visited flags are cleared straight away, so the next frame starts with them false.
        for (int col = 0; col < this.tileActorCount; col++) {
            tileActors[col].visited = false;
        }
        int viewDx = baseTick - scrollX;
        int viewDy = headerHeight - scrollY;
        Tile[] tiles = tileActors;
        int count = this.tileActorCount;
        for (int t = 0; t < count; t++) {
            Tile tile = tiles[t];
            Building building = tile.getBuilding();
            Card card = tile.getCard();
            int slot = building.slot;
            // level is the tile's value, and the building's size for that value gives w and h.
            int level = tile.getValue();
            int tileX = tile.offsetX() + viewDx;
            int tileY = tile.offsetY() + viewDy;
            int topLayer = tile.valueAt(0);
            int w = building.widthFor(level);
            int h = building.heightFor(level);
            int flagC = 0;
            if (flagB != 0) {flagC = 1;}
            // Overlay tiles draw their variant frame instead of their own building's frame.
            if (tile.hasOverlay()) {
                drawVisibleTileFrame(tileX, tileY, topLayer - 1, flagC, tile, tile.variant, tile.variantStep, mask, clip);
            } else if (mask != null) {
                // For tiles without an overlay, while dirty rects exist: dirMask bits tell which
                // edge pieces the building uses, and the tile's place in its card, measured from
                // the card's first tile, picks the corner (0), the right edge (1), the bottom edge
                // (2) or 3.
                int dirMask = building.dirMask(level);
                int dirIndex = -1;
                if (dirMask != 0 && (building.isCorner(level) || tile.isOwned())) {
                    int relCol = 0;
                    int relRow = 0;
                    if (card != null) {
                        relCol = tile.col - card.tiles[0][0].col;
                        relRow = tile.row - card.tiles[0][0].row;
                    }
                    if ((dirMask & 7) == 7 && relCol == w - 1 && relRow == h - 1) {dirIndex = 0;} else if ((dirMask & 5) == 5 && relCol == w - 1) {dirIndex = 1;} else if ((dirMask & 3) == 3 && relRow == h - 1) {dirIndex = 2;} else if ((dirMask & 1) == 1 && relCol == w - 1 && relRow == h - 1) {dirIndex = 3;}
                }
                // Owned tiles draw layer 57 with dirIndex (4 when no edge applies), and only when
                // that sprite overlaps a dirty rect. Other tiles that have an edge draw frame
                // dirIndex of building 65.
                if (tile.isOwned()) {
                    if (dirIndex == -1) {
                        dirIndex = 4;
                    }
                    int sprite = overlapMask(mask, Game.getSpriteRect(Game.mainPanel.layers[57], tileX, tileY, dirIndex));
                    if (sprite != 0) {
                        drawTileFull(tile, Game.mainPanel, sprite, tileX, tileY, 57, dirIndex, flagC);
                    }
                } else if (dirIndex != -1) {
                    drawVisibleTileFrame(tileX, tileY, topLayer - 1, flagC, tile, 65, dirIndex, mask, clip);
                }
            }
            // The anchor tile draws for the whole building. Owned buildings draw each footprint
            // cell's ground from layer 55 and its edges from layer 56; others draw their frame
            // once, plus extras for slots 64, 70 and 94.
            if (tile.anchor() == tile) {
                if (tile.isOwned()) {
                    int dirMask = building.dirMask(level);
                    // The ground frame grows with how far rows exceed cols: span * 3 / rows,
                    // capped at 2. A card with 4 rows and 1 column gives 9 / 4 = 2.
                    int span = card.rows - card.cols;
                    for (int relRow = 0; relRow < h; relRow++) {
                        for (int relCol = 0; relCol < w; relCol++) {
                            Tile sub = grid.tiles[tile.row - (h - 1) + relRow][tile.col - (w - 1) + relCol];
                            int subX = sub.offsetX() + viewDx;
                            int subY = sub.offsetY() + viewDy;
                            int frame = GameState.min(span * 3 / card.rows, 2);
                            int[] spriteRect = Game.getSpriteRect(Game.mainPanel.layers[55], subX, subY, frame);
                            int hit = 0;
                            // Footprint cells are tested against clip, the whole view, not against
                            // the dirty rects, and hit 1 sends them to queue 0.
                            if (clip[0] <= spriteRect[0] + spriteRect[2] && clip[1] <= spriteRect[1] + spriteRect[3] && clip[0] + clip[2] >= spriteRect[0] && clip[1] + clip[3] >= spriteRect[1]) {
                                hit = 1;
                            }
                            if (hit != 0) {
                                drawTileFull(sub, Game.mainPanel, hit, subX, subY, 55, frame, flagC);
                                int edge = -1;
                                // Edge piece 0 goes on the corner cell, 1 on the last column and 2
                                // on the last row, moved up to 3 to 5 when the building has no
                                // dirMask. Cells in the first column or the first row also get
                                // side pieces offset by half a tile.
                                if (relCol == w - 1 && relRow == h - 1) {edge = 0;} else if (relCol == w - 1) {edge = 1;} else if (relRow == h - 1) {edge = 2;}
                                if (edge != -1 && dirMask == 0) {edge += 3;}
                                if (edge != -1) {
                                    drawTileFull(sub, Game.mainPanel, hit, subX, subY, 56, edge, flagC);
                                }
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
                    // Slot 64 draws layer 54 pieces 1 and 2 for tile flags 0 and 1. Slot 70 draws
                    // layer 62 piece 0 for flag 0, and slot 94 draws layer 17 piece 1 when the
                    // tile is special.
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
        // Edge strips run along the last column and the last row, 15 pixels below the tiles, and
        // each piece is queued only when its sprite touches the view. The last cell of the bottom
        // row uses frame 2.
        if (hasExtra != 0) {
            int cols = grid.columns();
            int rows = grid.rows();
            for (int t = 0; t < rows - 1; t++) {
                Tile tile = grid.tiles[t][cols - 1];
                int tileX = tile.offsetX() + viewDx;
                int tileY = tile.offsetY() + 15 + viewDy;
                int layerValue = tile.valueAt(10);
                int[] spriteRect = Game.getSpriteRect(Game.mainPanel.layers[52], tileX, tileY, 1);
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
        // Card icons. A hit icon plays once: iconStep advances every frame until iconSteps, and
        // then the icon clears itself. An idle icon shows only in mode 0 and is not advanced here.
        for (int t = 0; t < grid.cards.size(); t++) {
            Card card = (Card) grid.cards.elementAt(t);
            Tile anchorTile = card.tile;
            if (card.hitIcon != -1 || card.idleIcon != -1) {
                Building building = card.building;
                int cols = building.widthFor(card.orientation);
                int rows = building.heightFor(card.orientation);
                // The icon sits above the middle of the footprint. Each extra column moves it 15
                // pixels left and 7 up, and each extra row 15 right and 7 up, using integer halves
                // of 30 and 15.
                int iconX = anchorTile.offsetX() + 30 - (cols - 1) * 30 / 2;
                int iconX2 = (rows - 1) * 30 / 2 + iconX;
                int iconY = anchorTile.offsetY() + 15 - (cols - 1) * 15 / 2 - (rows - 1) * 15 / 2;
                // Depth is y * 100 plus 500, so icons sort above the sprites on the same row; unit
                // overlays add 1000 or more.
                int depth = iconY * 100 + 500;
                // Flag-2 buildings hold the icon 15 pixels up; others hold it 30 pixels up plus
                // the card's yOffset().
                int offsetY = -30 - card.yOffset();
                if (building.hasFlag(2)) {
                    offsetY = -15;
                }
                int drawX = iconX2 + viewDx;
                int drawY = iconY + (offsetY + viewDy);
                if (card.hitIcon != -1) {
                    Game.queueSprite(0, 0, -1, depth, 30, card.hitIcon, drawX, drawY, 0, card.iconStep);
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
                int cols = building.widthFor(card.orientation);
                int rows = building.heightFor(card.orientation);
                int iconX = anchorTile.offsetX() + 30 - (cols - 1) * 30 / 2 + (rows - 1) * 30 / 2;
                int iconY = anchorTile.offsetY() + 15 - (cols - 1) * 15 / 2 - (rows - 1) * 15 / 2;
                int depth = iconY * 100 + 500;
                int offsetY = -30 - card.yOffset();
                if (building.hasFlag(2)) {
                    offsetY = -15;
                }
                int drawX = iconX + viewDx;
                int drawY = iconY + (offsetY + viewDy);
                // Hit bubbles. The first queued hit bobs by 3 pixels, up for a positive value and
                // down for a negative one. Each hit stays for 32 frames, and the queue is set to
                // null once it is empty.
                int[] hit = (int[]) card.hitQueue.firstElement();
                if (hit[1] == 0) {
                    drawY -= 3;
                } else if (hit[1] > 0) {
                    drawY -= MathUtil.interpolate(0, 3, 3, card.hitStep, 0);
                } else if (hit[1] < 0) {
                    drawY += MathUtil.interpolate(0, 3, 3, card.hitStep, 0);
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
        // Units that stand on a tile. A visible unit queues every row of its prepared sprite list,
        // and a -1 key in a row is filled with the unit's index. A hidden unit in mode 0 and state
        // 6 or 7 gets an icon over its home card, or over itself when it has no home.
        for (int t = 0; t < Game.units.size(); t++) {
            Unit unit = (Unit) Game.units.elementAt(t);
            if (unit.currentTile() != null) {
                int flagD;
                if (flagA != 0) {
                    flagD = 1;
                } else {
                    flagD = 0;
                }
                int unitX = (int) unit.footX + dxA;
                int unitY = (int) (unit.footY - unit.getSurfaceHeight()) + dyA;
                int depth = (int) unit.footY * 100;
                if (unit.visible) {
                    for (int k = 0; k < unit.rowCount; k++) {
                        int[] act = unit.rows[k];
                        if (act[1] == -1) {
                            act[1] = t;
                        }
                        Game.queueSprite(0, act[0], act[1], act[2], act[3], act[4], act[5], act[6], act[7] | flagD, act[8]);
                    }
                } else if (unit.mode == 0 && (unit.state == 6 || unit.state == 7)) {
                    int iy = unitY - 35;
                    int ix = (int) unit.footY * 100 + 1000 + 50;
                    int ux;
                    if (unit.home != null) {
                        int[] pos = unit.home.tile.getPosition();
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
                // Status overlays appear only while GameState.showsOverlays allows them: the unit
                // icon in mode 0, the effect or carried-item bubble over mode-1 units whose horse
                // is in state 2, and the marker over mode-3 units that have bonus marks or are
                // selected.
                if (GameState.showsOverlays(this)) {
                    if (unit.icon != -1 && mode == 0) {
                        // by starts 6 pixels above the head, moves 8 higher with bonus marks and 4
                        // higher for mode-1 units.
                        int by = unit.headY + dyA - 2 - 4;
                        if (unit.bonusMarks > 0) {
                            by -= 8;
                        }
                        if (unit.mode == 1) {
                            by -= 4;
                        }
                        if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, unitX - 40, by - 20, 80, 20)) {
                            Game.queueSprite(0, 0, -1, depth + 1000 + 100, 30, unit.icon, unitX, by, 0, unit.blinkFrame);
                        }
                    }
                    if (unit.mode == 1 && unit.horse.state == 2) {
                        if (unit.effects != null && unit.effects.size() > 0) {
                            int ey = unitY - 20;
                            if (unit.targetIndex != -1) {
                                ey -= 10;
                            }
                            // ey2 bobs by up to 6 pixels with bobCounter.
                            int ey2 = ey - MathUtil.interpolate(0, 6, 4, unit.bobCounter, 80);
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
                    if ((unit.mode == 3 && (unit.bonusMarks > 0 || selectedUnit == unit) ? 1 : 0) != 0) {
                        int ax = unit.screenX + dxA;
                        int ay = unit.headY + dyA - 2 - 5;
                        int[] rect = Game.getSpriteRect(Game.mainPanel.layers[63], ax, ay, 0);
                        if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, rect[0] - 10, rect[1], rect[2] + 20, rect[3])) {
                            Game.queueIcon(0, 20, t, depth + 1000, 0, 0, ax, ay);
                        }
                    }
                }
            }
        }
        // The real view rectangle and origin go to setViewport, for use when the queues are drawn.
        buffer[0] = baseTick;
        buffer[1] = headerHeight;
        buffer[2] = viewWidth;
        buffer[3] = viewHeight;
        Game.setViewport(dxA, dyA, buffer);
    }

    /**
     * True where the full footprint of the building at index unit fits with its anchor at (col,
     * row).
     */
    private boolean canEnter(int unit, int col, int row) {
        return tileCost(unit, col, row, null) == 0;
    }

    /**
     * Resets selection state for the chosen building. A negative orientation becomes 0, and
     * cancelRequested is cleared only on reset. Always returns true.
     */
    private boolean selectBuilding(int index, boolean reset, Tile origin, int orientation) {
        Building building = Game.buildings[index];
        placingIndex = index;
        this.orientation = GameState.max(orientation, 0);
        cursorX = -1;
        cursorY = -1;
        if (reset) {
            cancelRequested = false;
        }
        // placingIndex is set before setMode because applyModeSize reads it. Flag-1024 buildings
        // are laid as a line (mode 2); others are placed one at a time (mode 1).
        if (BitUtil.has(building.flags, 1024)) {
            setMode(2);
        } else {
            setMode(1);
        }
        // placingIndex must be set before this, because updateReachMap reads it.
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
     * Returns the shared static sharedRect array, so callers must read it before the next call.
     * Bits 0 to 3 of mask choose which of the four queues get a sprite. Unchosen entries, and all
     * entries when mask is 0, stay -1.
     */
    private int[] computeFrames(int mask, int kind, int key, int value, int layer, int spriteSet, int x, int y, int spriteIndex, int part) {
        ArrayUtil.fill(sharedRect, -1);
        int[] scores;
        if (mask == 0) {
            scores = sharedRect;
        } else {
            // Bit k sends the sprite to queue k. The value queueSprite returns is stored per
            // queue, and callers use it to attach labels.
            for (int k = 0; k < 4; k++) {
                if (BitUtil.has(mask, 1 << k)) {
                    sharedRect[k] = Game.queueSprite(k, kind, key, value, layer, spriteSet, x, y, spriteIndex, part);
                }
            }
            scores = sharedRect;
        }
        return scores;
    }

    /**
     * Rebuilds both reach maps for placingIndex. The arrays are reallocated only when the grid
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
                // Each cell is tested as the anchor of the footprint, and origin's footprint is
                // ignored so a building being moved can stay where it is.
                cellLevels[i][j] = tileCost(placingIndex, j, i, origin);
                blockedTiles[i][j] = cellLevels[i][j] == 0;
            }
        }
        if (blockedTilesIgnoringUnits == null || blockedTilesIgnoringUnits.length != rows || blockedTilesIgnoringUnits[0].length != cols) {
            int[] dims = new int[]{rows, cols};
            blockedTilesIgnoringUnits = (boolean[][]) Array.newInstance(boolean.class, dims);
        }
        for (int i = 0; i < blockedTilesIgnoringUnits.length; i++) {
            for (int j = 0; j < blockedTilesIgnoringUnits[i].length; j++) {
                // The single-cell map uses require_empty, so only the anchor cell is tested.
                blockedTilesIgnoringUnits[i][j] = tileCostChecked(placingIndex, j, i, origin, true) == 0;
            }
        }
    }

    /**
     * Queues every sprite of set spriteSet in layer layer for the tile, keyed row * 100 + col. The
     * panel decides the sprite kind: 5 for the main panel, 15 for either side panel, and 6
     * otherwise.
     */
    private void drawUnitSprites(Tile tile, UiPanel panel, int player, int x, int y, int layer, int spriteSet, int spriteIndex) {
        // tile must be non-null, because its row and column are read before the check below.
        int key = tile.row * 100 + tile.col;
        if (tile == null) {
            return;
        }
        int[][] rects = panel.layers[layer].spritesFor(spriteSet);
        if (rects.length <= 0) {
            return;
        }
        int kind = 6;
        if (panel == Game.mainPanel) {
            kind = 5;
        } else if (panel == Game.sidePanels[0]) {
            kind = 15;
            // Side panel 0 uses the layer modulo 1000 and side panel 1 the same plus 1000, so the
            // two panels keep their layers apart.
            layer %= 1000;
        } else if (panel == Game.sidePanels[1]) {
            kind = 15;
            layer = layer % 1000 + 1000;
        }
        int value = tile.getStatusLevel() + 0;
        int[] label = null;
        for (int t = 0; t < rects.length; t++) {
            // A -9 row sets the value passed with later sprites from a tile value. A -8 row holds
            // a label, which is attached to the next sprite queued and then dropped.
            if (rects[t][1] == -9) {
                value = tile.valueAt(panel.layers[layer % 1000].spriteAt(spriteSet, t)[7]) + 0;
            } else if (rects[t][1] == -8) {
                label = GameState.copy(rects[t]);
            } else {
                int[] frames = computeFrames(player, kind, key, value, layer, spriteSet, x, y, spriteIndex, t);
                if (label != null) {
                    // Label depth is the sprite's y turned back into world terms, times 100.
                    int depth = (y - (headerHeight - scrollY)) * 100;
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

    /**
     * Draws one frame of the screen: the header from drawClock, the map through the back buffers,
     * cursor and range markers, edge hints, the event banner, the bottom bar for the mode, and the
     * mode-7 cards or the mode-6 fade. It reads the state that updateByMode leaves behind, chiefly
     * mode, placingIndex, cursorX and the reach maps.
     */
    private void drawMap(DrawCanvas canvas) {
        int gamma = gameState.player.values[10] == 1 ? 1 : 0;
        // Increasing scrollX or scrollY moves the map left or up on screen.
        int originOffsetX = baseTick - scrollX;
        int originOffsetY = headerHeight - scrollY;

        // cursordw is 0 in modes 7 and 8, which hides the cursor marker, the queue-0 redraw, the
        // translated view and the overlays.
        int cursordw = 1;

        if (mode == 7) {
            cursordw = 0;
        }

        if (mode == 8) {
            cursordw = 0;
        }

        cursorMode = 3;
        // While the screen is not ready, the banner snaps fully in or out instead of sliding.
        if (!this.isReady()) {
            if (bonusAmount > 0) {
                bannerTimer = 10;
            } else {
                bannerTimer = 0;
            }
        }

        // The pixel format follows player value 10: ARGB_8888 for the variant with sky and tint,
        // RGB_565 otherwise.
        Bitmap.Config format;
        if (gamma != 0) {
            format = Bitmap.Config.ARGB_8888;
        } else {
            format = Bitmap.Config.RGB_565;
        }
        // Both buffers are sized for the widest view. The smallest zoom is 60 percent, so a
        // 240-pixel screen needs 240 * 100 / 60 + 1 = 401 world pixels.
        int bb = Screen.getWidth() * 100 / 60 + 1, cc = Screen.getHeight() * 100 / 60 + 1;

        // recreate both off-screen layers when their size or pixel format no longer fits
        if (GameState.backBuffer == null || GameState.backBuffer.getWidth() != bb || GameState.backBuffer.getHeight() != cc
                || ((Bitmap) GameState.backBuffer.getBitmap()).getConfig() != format) {
            if (GameState.backBuffer != null) {
                GameState.backBufferGraphics.dispose();
                GameState.backBuffer.recycle();
                GameState.backScratchGraphics.dispose();
                GameState.backScratch.recycle();
            }
            GameState.backBufferGraphics = (GameState.backBuffer = Offscreen.create(bb, cc, false, format)).getCanvas();
            // Formats with alpha start transparent; RGB_565 starts black.
            if (format == Bitmap.Config.ARGB_4444 || format == Bitmap.Config.ARGB_8888) {
                GameState.backBuffer.clear();
            } else {
                GameState.backBufferGraphics.setColorRgb(0, 0, 0);
                GameState.backBufferGraphics.fillRect(0, 0, bb, cc);
            }
            GameState.backScratchGraphics = (GameState.backScratch = Offscreen.create(bb, cc, false, format)).getCanvas();
            if (format == Bitmap.Config.ARGB_4444 || format == Bitmap.Config.ARGB_8888) {
                GameState.backScratch.clear();
            } else {
                GameState.backScratchGraphics.setColorRgb(0, 0, 0);
                GameState.backScratchGraphics.fillRect(0, 0, bb, cc);
            }

            // resetBounds makes the next updateDirtyRects repaint the new buffers in full, and the
            // cursor is re-centred in the view.
            resetBounds();
            centerCursor();
        }

        if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2 || mode == 5 || mode == 4 || mode == 7 || mode == 8) {
            // Each unit first takes its screen anchor from its pixel position; only collidable
            // units are marked visible and shifted by the view origin. An exception ends the pass,
            // and later units stay hidden for this frame.
            int unitIndex = 0;
            try {
                for (; unitIndex < gameState.units.size(); unitIndex++) {
                    Unit unit = (Unit) gameState.units.elementAt(unitIndex);

                    unit.visible = false;
                    unit.screenX = unit.pixelX;
                    unit.headY = unit.pixelY + 0 - unit.getLength();

                    if (unit.isCollidable()) {
                        unit.visible = true;
                        unit.applyOffset(originOffsetX, originOffsetY);
                    }
                }
            } catch (Exception ex) {
            }

            // The cursor tile is looked up once and reused for everything below that depends on
            // the cursor.
            Tile activeTile = getTileAtCursor();

            cursorMode = 5;

            cursorMode = 6;
            if (this.isMenuState()) {
                // With pointer flag 17 the background is drawn oversized, at scale 40, so it
                // covers the whole screen. Mode 0 also draws the header frame over the top of the
                // view.
                if (Screen.hasFlag(17)) {
                    SpriteDrawer.draw(canvas, 17, -1000, -1000, 2000, 2000, 0, ButtonPainter.getDefault().scaled(40));
                } else {
                    SpriteDrawer.draw(canvas, 17, baseTick, headerHeight, viewWidth, viewHeight, 0, ButtonPainter.getDefault());
                }

                if (mode == 0) {
                    SpriteDrawer.draw(canvas, 4, baseTick, -200, viewWidth, headerHeight + 200 + 10, 22, ButtonPainter.get(32));
                }
            }

            // The header render target is rebuilt when the screen width or the header height
            // changes.
            if (Screen.getWidth() != gameState.renderTarget.getWidth() || headerHeight != gameState.renderTarget.getHeight()) {
                initView();
            }
            gameState.updateMap();

            // drawClock repaints the header into renderTarget only when a shown value changed; the
            // blit below copies it every frame.
            drawClock();

            canvas.drawBitmap(gameState.renderTarget, 0.0F, 0.0F, 0, 0, gameState.renderTarget.getWidth(), headerHeight);

            if (gamma != 0) {
                MapGrid grid = gameState.map;
                int offsetY = grid.offsetY;
                // toolbarY moves with scrollBase1 / 10, so the ribbon shifts one pixel for every
                // ten the view scrolls, kept between 0 and scrollBase2 pixels of offset.
                int scrollBase1 = grid.pixelHeight + offsetY - viewHeight - scrollY;
                int scrollBase2 = Screen.getHeight() - viewHeight + 40;
                int toolbarY = Screen.getHeight() - 240 + headerHeight - GameState.clamp(scrollBase2 - scrollBase1 / 10, 0, scrollBase2);

                // sky tint interpolated between the two keyframes around the time of day
                int timeOfDay = gameState.getTimeOfDay();
                int tintAlpha = 0;
                int tintColor = 0;
                for (int i = 1; i < dayNightKeyframes.length; ++i) {
                    if (timeOfDay >= dayNightKeyframes[i][0] * 60 * 60) {
                        continue;
                    }
                    // Example: at 20:30 the rows for hours 20 and 21 give percent 50, colour (30,
                    // 30, 30) and alpha 144.
                    int percent = (timeOfDay - dayNightKeyframes[i - 1][0] * 60 * 60) * 100
                            / (dayNightKeyframes[i][0] * 60 * 60 - dayNightKeyframes[i - 1][0] * 60 * 60);
                    tintColor = DrawCanvas.rgb((dayNightKeyframes[i - 1][1] * (100 - percent) + dayNightKeyframes[i][1] * percent) / 100,
                            (dayNightKeyframes[i - 1][2] * (100 - percent) + dayNightKeyframes[i][2] * percent) / 100,
                            (dayNightKeyframes[i - 1][3] * (100 - percent) + dayNightKeyframes[i][3] * percent) / 100);
                    int startAlpha = dayNightKeyframes[i - 1][4] * (100 - percent);
                    tintAlpha = (dayNightKeyframes[i][4] * percent + startAlpha) / 100;
                    break;
                }

                canvas.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);
                GameState.drawSprite(canvas, baseTick, toolbarY, gameState.ribbonSet.frames[0], 0, viewWidth);

                gameState.ribbonSet.drawIcon(canvas, baseTick, toolbarY, 0);

                // Above the ribbon the view is filled with sky colour.
                if (headerHeight < toolbarY) {
                    canvas.setColorRgb(98, 237, 253);
                    canvas.fillRect(baseTick, headerHeight, viewWidth, toolbarY - headerHeight);
                }

                // Black means no tint, so daytime skips the overlay.
                if (tintColor != DrawCanvas.rgb(0, 0, 0)) {
                    canvas.setBlend(1, tintAlpha, 255 - tintAlpha);
                    canvas.setColor(tintColor);
                    canvas.fillRect(baseTick, headerHeight, viewWidth, viewHeight);
                    canvas.resetPaint();
                }

                canvas.restore();
            }

            // the viewport is widened while drawing into the back buffer and restored afterwards
            int savedWidth = viewWidth;
            int savedHeight = viewHeight;
            DrawCanvas graphics = canvas;
            try {
                graphics = GlCanvas.beginCanvas(GameState.backBufferGraphics);

                viewWidth = progressPercent();
                viewHeight = scrollMax();

                // Back buffers with alpha are cleared every frame, so the sky drawn on canvas
                // shows through empty map areas when the buffer is blitted.
                Bitmap.Config config = ((Bitmap) GameState.backBuffer.getBitmap()).getConfig();
                if (config == Bitmap.Config.ARGB_4444 || config == Bitmap.Config.ARGB_8888) {
                    GameState.backBuffer.clear();
                }

                // dirtyRegions is null when the scroll has not changed. overlapMask then returns
                // 0, so only sprites tested against the view reach queue 0, and backScratch is
                // reused unchanged.
                int[][] dirtyRegions = updateDirtyRects();
                // moodLevels carries the widened view as the clip rectangle for drawVisible.
                moodLevels[0] = baseTick;
                moodLevels[1] = headerHeight;
                moodLevels[2] = viewWidth;
                moodLevels[3] = viewHeight;

                drawVisible(moodLevels, dirtyRegions);

                int gammaFlag;
                // gammaFlag decides whether the cursor tile marker is drawn. Modes 0 and 5 need a
                // tile that canAct() and no follow or selection, and mode 8 never draws it. Modes
                // 1 to 4 also advance their blink counters here.
                if (activeTile != null) {
                    gammaFlag = 1;
                } else {
                    gammaFlag = 0;
                }

                if (gammaFlag != 0) {
                    if (mode == 0 || mode == 5) {
                        if (!activeTile.canAct()) {
                            gammaFlag = 0;
                        }

                        if (this.flagged || this.selectedUnit != null) {
                            gammaFlag = 0;
                        }
                    } else if (mode == 1 || mode == 2) {
                        clickCount = (clickCount + 1) % 20;
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 4) {
                        clickCount = (clickCount + 1) % 20;
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 3) {
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 8) {
                        gammaFlag = 0;
                    }
                }

                if (cursordw == 0) {
                    gammaFlag = 0;
                }

                cursorMode = 7;
                // The marker needs cursor activity (actionPoints) except in modes 1 to 4, and in
                // mode 1 it alternates with the ghost building by clickCount.
                if (gammaFlag != 0 && (actionPoints > 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4) && activeTile != null
                        && (mode != 1 || clickCount >= 10)) {
                    int markerY = activeTile.getPixelY() + originOffsetY;
                    if (!activeTile.isFree()) {
                        markerY -= activeTile.getBuilding().heightOffset;
                    }
                    Tile poi = activeTile.getTarget();
                    // The marker is queued as an event keyed by the cell, row * 100 + col, with a
                    // delay drawn from the tile's target. Mode 3 uses sprite 39 and the other
                    // modes sprite 43, with the frame taken from animTick / 4.
                    if (mode == 3) {
                        int delay = poi.randomBelow(240) + 1;
                        int frame = animTick / 4 % gameState.sprites.frames[39].getFrameCount();
                        gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, delay, 39, frame, activeTile.getPixelX() + originOffsetX, markerY);
                    } else {
                        int delay = poi.randomBelow(240);
                        int frame = animTick / 4 % gameState.sprites.frames[43].getFrameCount();
                        gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, delay, 43, frame, activeTile.getPixelX() + originOffsetX, markerY);

                        // Mode 4 before a source is picked adds sprite 41 five pixels above the
                        // cell.
                        if (mode == 4 && placingIndex == -1) {
                            gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, activeTile.randomBelow(30) - 1, 41, 1,
                                    activeTile.getPixelX() + originOffsetX, activeTile.getPixelY() + originOffsetY - 5);
                        }
                    }
                }

                // && binds tighter than ||, so this runs in mode 2 always and in mode 3 only once
                // a start tile is chosen (cursorX != -1). The same grouping recurs below.
                if (mode == 2 || mode == 3 && cursorX != -1) {
                    for (int row = gameState.map.minRow; row <= gameState.map.maxRow; ++row) {
                        for (int col = gameState.map.minCol; col <= gameState.map.maxCol; ++col) {
                            Tile tile = gameState.map.tiles[row][col];
                            // While a range is active, cells with flag 8192, or alive with status
                            // 0, get sprite 38 when they are on screen.
                            if (tile != null && (tile.hasFlag(8192) || tile.getStatus() == 0 && tile.isAlive())) {
                                int tileX = tile.getPixelX() + originOffsetX;
                                int tileY = tile.getPixelY() + originOffsetY;
                                if (baseTick <= tileX + 60 && headerHeight <= tileY + 30 && baseTick + viewWidth >= tileX && headerHeight + viewHeight >= tileY) {
                                    int delay = tile.getTarget().randomBelow(5);
                                    GameState game = this.gameState;
                                    int rowBase = tile.row * 100;
                                    game.addEvent(0, 5, tile.col + rowBase, delay, 38, 0, tileX, tileY);
                                }
                            }
                        }
                    }
                }

                // Each queue is sorted with the view's y offset times 100, matching the y * 100
                // depth keys used when sprites were queued.
                for (int layer = 0; layer < 4; ++layer) {
                    gameState.orderQueue(layer, originOffsetY * 100);
                }

                // Queue r + 1 holds the sprites whose boxes touched dirty rect r (see
                // overlapMask). Each queue is drawn into backScratch clipped to its rect, so the
                // parts of the static layer that were copied stay as they are.
                if (dirtyRegions != null) {
                    DrawCanvas scratch = GlCanvas.beginCanvas(GameState.backScratchGraphics);
                    try {
                        for (int region = 0; region < dirtyRegions.length; ++region) {
                            scratch.clipRect((float) dirtyRegions[region][0], (float) dirtyRegions[region][1], (float) dirtyRegions[region][2],
                                    (float) dirtyRegions[region][3]);
                            gameState.drawQueue(scratch, region + 1, Colors.blend(-1, 1));
                            scratch.restore();
                        }
                    } finally {
                        GlCanvas.endCanvas(scratch);
                    }
                }
                // backScratch is the persistent static layer. It is copied into the back buffer,
                // and queue 0 (units, markers and other per-frame sprites) is drawn over it.
                graphics.drawBitmap(GameState.backScratch, baseTick, headerHeight, baseTick, headerHeight, viewWidth, viewHeight);

                graphics.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);

                gameState.drawQueue(graphics, 0, Colors.blend(-1, 5373953));

                if (mode == 1 || mode == 2 || mode == 3 && cursorX != -1) {
                    // tx runs 14 frames ahead of damageDealt, so over 20 frames the range cursor
                    // grows from 1.1 to 1.48 times its size while its alpha falls from 128 toward
                    // 0.
                    int tx = (damageDealt + 14) % 20;
                    int id = 37;
                    int animFrameIndex = 0;
                    if (mode == 3) {
                        id = 39;
                        animFrameIndex = 1;
                        // If sprite 39 has one frame or none, frameCount - 1 is used instead of
                        // frame 1.
                        if (1 >= gameState.sprites.frames[39].getFrameCount()) {
                            animFrameIndex = gameState.sprites.frames[39].getFrameCount() - 1;
                            id = 39;
                        }
                    }

                    int[] res = gameState.sprites.frames[id].getFrame(animFrameIndex, 0);
                    float scale = 1.1F + tx * 0.02F;
                    int alpha = MathUtil.interpolate(128, 0, 20, tx, 0);
                    int scaledWidth = (int) (res[4] * scale);
                    int scaledHeight = (int) (scale * res[5]);

                    int[] dmp = findCursorTile();
                    if (this.gameState.map.isInside(dmp[0], dmp[1])) {
                        graphics.setAlpha(1, alpha);
                        Tile cursorTile = gameState.map.tiles[dmp[1]][dmp[0]];
                        if (mode == 2 || mode == 3 && cursorX != -1) {
                            cursorTile = currentTile();
                        }
                        int cx1 = cursorTile.getPixelX() + originOffsetX + (res[4] - scaledWidth) / 2;
                        int cy1 = cursorTile.getPixelY() + originOffsetY - cursorTile.getHeight();
                        GameState.drawSpriteSized(graphics, cx1, (res[5] - scaledHeight) / 2 + cy1, gameState.sprites.frames[id], animFrameIndex, scaledWidth, scaledHeight);
                        graphics.resetPaint();
                    }
                }

                if (getStatusValue(393216, 0) == 1) {
                    graphics.setBlend(1, 96, 159);
                    gameState.drawQueue(graphics, 0, 2050);
                    graphics.setBlend(0, 255, 0);
                }

                cursorMode = 20;
                // The ghost building is drawn at the cursor in the current orientation during the
                // first half of the clickCount cycle.
                if (gammaFlag != 0 && placingIndex != -1 && (mode == 1 || mode == 4 && placingIndex != -1) && clickCount < 10 && activeTile != null) {
                    Building selObj = gameState.buildings[placingIndex];
                    if (mode != 2 || cursorX == -1) {
                        gameState.drawBuilding(graphics, selObj, activeTile.getPixelX() + originOffsetX, activeTile.getPixelY() + originOffsetY, orientation, false, animTick);
                    }
                }

                if (cursordw != 0 && mode != 6) {
                    gameState.drawQueue(graphics, 0, 5373953);
                }

                cursorMode = 26;
                if (mode == 1) {
                    // Mode 1 requires placingIndex to be a valid index into buildings.
                    Building selObj = gameState.buildings[placingIndex];
                    // Flag-512 buildings show their description to the right of the cursor.
                    if (activeTile != null && selObj.hasFlag(512)) {
                        gameState.drawText(graphics, 20, ":", selObj.description, "", activeTile.getPixelX() + 60 + 11 + originOffsetX, activeTile.getPixelY() - 14 + originOffsetY, 2, 4);
                    }
                }

                if (mode == 2 || mode == 3 && cursorX != -1) {
                    // Each range cell gets sprite 20 and two lines along its 60 by 30 diamond.
                    // cell[2] of 3 or less (a vertical range, direction 0) draws the lower-right
                    // edge and a line parallel to it; direction 4 draws the lower-left pair.
                    Vector attackable = getTilesInRange();

                    for (int n = 0; n < attackable.size(); ++n) {
                        int[] cell = (int[]) attackable.elementAt(n);
                        Tile tile = gameState.map.tiles[cell[1]][cell[0]];
                        int xx = tile.getPixelX() + originOffsetX;
                        int yy = tile.getPixelY() + originOffsetY;

                        graphics.setColorRgb(255, 0, 0);

                        int[] bounds = gameState.getSpriteBounds(gameState.sprites.frames[20], xx, yy, 0);

                        if (RectUtil.intersects(baseTick, headerHeight, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                            gameState.sprites.frames[20].draw(graphics, xx, yy, gameState.sprites.palette, 0);
                        }

                        // A single cell uses its edge flags from getFlags instead. Flag value 0
                        // draws four lines and 3 a small diamond, and both end the loop, which has
                        // only that one entry. Value 1 picks the direction-0 pair, and anything
                        // else the direction-4 pair.
                        if (attackable.size() == 1) {
                            int edge = gameState.map.getFlags(cell[0], cell[1], 65);

                            if (edge == 0) {
                                graphics.drawLine(xx + 22 + 8, yy + 15 + 11 - 4, xx + 30 + 22 + 8, yy + 11 - 4);
                                graphics.drawLine(xx + 30, yy + 30, xx + 60, yy + 15);
                                graphics.drawLine(xx, yy + 15, xx + 30, yy + 30);
                                graphics.drawLine(xx + 30 - 22 - 8, yy + 11 - 4, xx + 60 - 22 - 8, yy + 15 + 11 - 4);
                                break;
                            }
                            if (edge == 3) {
                                graphics.drawLine(xx + 30, yy + 30, xx + 30 - 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30, xx + 30 + 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30 - 8, xx + 30 - 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30 - 8, xx + 30 + 8, yy + 30 - 4);
                                break;
                            }
                            if (edge == 1) {
                                cell[2] = 0;
                            } else {
                                cell[2] = 4;
                            }
                        }

                        if (cell[2] <= 3) {
                            graphics.drawLine(xx + 22, yy + 15 + 11, xx + 30 + 22, yy + 11);
                            graphics.drawLine(xx + 30, yy + 30, xx + 60, yy + 15);
                        } else {
                            graphics.drawLine(xx, yy + 15, xx + 30, yy + 30);
                            graphics.drawLine(xx + 30 - 22, yy + 11, xx + 60 - 22, yy + 15 + 11);
                        }
                    }
                }

                if (cursordw != 0 && mode != 6) {
                    gameState.translateView(graphics, -originOffsetX, -originOffsetY);
                }

                // Overlay 14 marks a selected unit that is not yet followed, at the x of its first
                // sprite row.
                if (GameState.isActive(this) && cursordw != 0 && !flagged && actionPoints > 0 && selectedUnit != null && isNotState6()) {
                    // This is a y position taken from headY, raised 10 more pixels when the
                    // unit's mode is 3.
                    int hp = selectedUnit.headY + originOffsetY - 4;
                    if (selectedUnit.mode == 3) {
                        hp -= 10;
                    }
                    gameState.overlay.drawOverlay(graphics, selectedUnit.rows[0][5], hp, 14, 0);
                }
                if (GameState.isActive(this) && cursordw != 0 && actionPoints > 0 && !flagged && isNotState6()) {
                    // Overlay 13 is the cursor. Its state is 1 in modes 1, 3 and 4 when the cursor
                    // cell is off the map or not marked in blockedTiles, and 0 otherwise or during
                    // a mode-1 build cooldown.
                    int freeCursor = (mode == 1 || mode == 3 || mode == 4) && (activeTile == null || !blockedTiles[activeTile.row][activeTile.col]) ? 1 : 0;
                    int cursorState = mode == 1 && buildCooldown > 0 ? 0 : freeCursor;
                    gameState.overlay.drawOverlay(graphics, gameState.player.values[4] + originOffsetX, gameState.player.values[5] + originOffsetY, 13, cursorState);
                }
                cursorMode = 31;

                cursorMode = 32;
                graphics.restore();
            } finally {
                // The finally block ends the back-buffer canvas and restores the normal view size
                // even when drawing throws.
                GlCanvas.endCanvas(graphics);
                viewWidth = savedWidth;
                viewHeight = savedHeight;
                // The blit runs after the restore, so it scales the widened source area
                // (progressPercent() by scrollMax()) down to the normal view rectangle.
                canvas.drawBitmap(GameState.backBuffer, baseTick, headerHeight, viewWidth, viewHeight, baseTick, headerHeight, progressPercent(), scrollMax());
            }

            canvas.setColorRgb(0, 0, 0);
            // A half-pixel black rule separates the header from the view.
            canvas.fillRect(0.0F, headerHeight - 0.25F, Screen.getWidth(), 0.5F);

            canvas.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);
            // Edge hints and cursor arrows show only while the finger holds the cursor cell in a
            // placement mode with flag 17 set and no pan running.
            if ((mode == 1 || mode == 2 || mode == 3 || mode == 4) && Screen.hasFlag(17) && !dragging && backBufferGraphics) {
                // The arrows stay opaque for 20 frames after touch-down and then fade over 20
                // more.
                pulseTicks++;
                int alpha = 0xff;
                if (pulseTicks > 20) {
                    alpha = MathUtil.interpolate(0xff, 0, 20, pulseTicks - 20, 0);
                }

                if (alpha > 0) {
                    canvas.setAlpha(1, alpha);

                    int[] dmp = findCursorTile();
                    int[] screenPos = gameState.toScreen(dmp[0], dmp[1]);
                    // The cell centre is turned from world to screen by maxHp / 100, and the
                    // arrows sit 60 pixels out diagonally from it.
                    int arrowX = baseTick + (screenPos[0] + 30 - scrollX) * this.maxHp / 100;
                    int arrowY = headerHeight + (screenPos[1] + 15 - scrollY) * this.maxHp / 100;
                    gameState.sprites.drawIcon(canvas, arrowX + 60, arrowY - 30, 25, 0);
                    gameState.sprites.drawIcon(canvas, arrowX + 60, arrowY + 30, 25, 1);
                    gameState.sprites.drawIcon(canvas, arrowX - 60, arrowY + 30, 25, 2);
                    gameState.sprites.drawIcon(canvas, arrowX - 60 - 2, arrowY - 30 - 7, 25, 3);
                    canvas.resetPaint();
                }

                // scroll hints along the edges the pointer is close to
                int mouseX = Screen.mouseX;
                int mouseY = Screen.mouseY;
                int xx = viewWidth;
                int yy = viewHeight - 22;
                // The 24-pixel hint bands match the bands updateCamera uses for edge panning; the
                // bottom band stops 22 pixels short of the screen bottom to clear the bar.
                if (mouseY < headerHeight + 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight, gameState.sprites.frames[23], 0, xx, -1);
                    gameState.sprites.drawIcon(canvas, baseTick + xx / 2, headerHeight, 24, 0);
                }
                if (mouseX > baseTick + xx - 24) {
                    GameState.drawSpriteSized(canvas, baseTick + xx, headerHeight, gameState.sprites.frames[23], 1, -1, yy);
                    gameState.sprites.drawIcon(canvas, baseTick + xx, headerHeight + yy / 2, 24, 1);
                }
                if (mouseY > headerHeight + yy - 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight + yy, gameState.sprites.frames[23], 2, xx, -1);
                    gameState.sprites.drawIcon(canvas, baseTick + xx / 2, headerHeight + yy, 24, 2);
                }
                if (mouseX < baseTick + 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight, gameState.sprites.frames[23], 3, -1, yy);
                    gameState.sprites.drawIcon(canvas, baseTick, headerHeight + yy / 2, 24, 3);
                }
            }
            canvas.restore();

            // The medal counter shows when state flag 512 is set or the player holds medals
            // (player value 17). While the flag is not set, each showing also ORs 0x200 into
            // player value 6 and posts message 174.
            if (gameState.hasStateFlag(512) || gameState.player.values[17] > 0) {
                int headerX = Screen.getWidth() - 52 - 1;
                int headerY = headerHeight + 1;
                gameState.overlay.drawOverlay(canvas, headerX, headerY, 45, 1);
                gameState.drawNumber(canvas, 44, (long) gameState.player.values[17], (float) (headerX + 48 - 1), (float) (headerY + 4), 0, 4);
                if (!gameState.hasStateFlag(512)) {
                    gameState.player.values[6] |= 0x200;
                    gameState.showMessage(174, "马奖牌" + '\t' + gameState.player.values[17]);
                }
            }

            Scene scene = controller.getCurrentScene();
            int yGlobal;
            // The banner sits under the header when the screen is ready. In scene type 5, step 2,
            // it sits above the bottom bar, raised 15 for a trainee row, 28 for the banner and 3
            // more when both show. Otherwise it is hidden.
            if (this.isReady()) {
                yGlobal = headerHeight + 1;
            } else if (scene.getType() == 5 && ((ActionKey) scene).step == 2) {
                int stackHeight = 0;
                if (gameState.player.values[19] != -1) {
                    stackHeight = 15;
                }
                if (bannerTimer != 0) {
                    stackHeight += 28;
                }
                int totalHeight = gameState.player.values[19] != -1 && bannerTimer != 0 ? stackHeight + 3 : stackHeight;
                yGlobal = Screen.getHeight() - 22 - totalHeight;
            } else {
                yGlobal = Integer.MAX_VALUE;
            }

            // The timer moves even while the banner is hidden, so it is in the right place when
            // the banner shows again.
            if (bonusAmount == 0) {
                bannerTimer = GameState.max(bannerTimer - 1, 0);
            } else {
                bannerTimer = GameState.min(bannerTimer + 1, 10);
            }

            if (yGlobal != Integer.MAX_VALUE) {
                if (bannerTimer != 0) {
                    int slide;
                    if (bonusAmount == 0) {
                        slide = -80;
                    } else {
                        slide = 80;
                    }
                    // bannerX slides from -95 to 0 as bannerTimer goes from 2 to 10.
                    int bannerX = MathUtil.interpolate(-95, 0, 8, bannerTimer - 2, slide);
                    // Icon 1 when enemyRow equals player value 1, 2 when it is one more, and
                    // enemyRow + 3 otherwise; enemyRow 5 with player value 1 at 3 gives icon 8.
                    int icon = enemyRow == gameState.player.values[1] ? 1 : enemyRow == gameState.player.values[1] + 1 ? 2 : enemyRow + 3;
                    gameState.sprites.drawIcon(canvas, bannerX, yGlobal, 9, icon);

                    gameState.sprites.drawIcon(canvas, bannerX + 73, yGlobal + 2, 7);
                    // Digits are drawn right to left, 5 pixels apart: 123 draws 3 at bannerX + 65,
                    // 2 at + 60 and 1 at + 55. A count of 0 draws no digits.
                    int remaining = bonusAmount;
                    int digitX = bannerX + 65;
                    while (remaining > 0) {
                        int v = remaining % 10;
                        gameState.sprites.drawIcon(canvas, digitX, yGlobal + 3, 8, v);
                        remaining /= 10;
                        digitX -= 5;
                    }
                    yGlobal += MathUtil.interpolate(0, 31, 10, bannerTimer, slide);
                }

                // A trainee in player value 19 adds its own icon under the banner, chosen the same
                // way from its cooldowns[0].
                if (gameState.player.values[19] != -1) {
                    Trainee trainee = gameState.trainees[gameState.player.values[19]];
                    int icon = trainee.cooldowns[0] == gameState.player.values[1] ? 1 : trainee.cooldowns[0] == gameState.player.values[1] + 1 ? 2 : trainee.cooldowns[0] + 3;
                    gameState.sprites.drawIcon(canvas, 0.0F, yGlobal, 10, icon);
                }
            }

            // The bottom bar spans from the margin to stripRight minus the margin and is at least
            // 240 pixels wide; tc is its right text edge.
            int stripRight = GameState.max(Screen.getWidth(), Screen.getMargin() * 2 + 240);
            int yy = Screen.getMargin();
            int tb = stripRight - yy * 2;
            int tc = stripRight - yy;

            //bottom
            DrawCanvas drawable = gameState.beginLayer(canvas);
            int td = Screen.getHeight() + 0;
            if (mode == 0 && isReady()) {
                if (selectedUnit != null) {
                    if (selectedUnit.mode != 0) {
                        if (selectedUnit.mode == 1) {
                            td -= 22;
                            final Horse sh = selectedUnit.horse;
                            int n = Screen.getHeight() - 17 + 1;

                            GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                            drawable.setColorRgb(0, 0, 0);
                            drawable.fillRect(yy + 27 - 6, n, 3.0F, 12.0F);
                            int barHeight = sh.stats[0] * 14 / sh.getCap(0);

                            drawable.setColorRgb(255, 169, 248);
                            drawable.fillRect(yy + 27 - 7, n + 12 - barHeight, 1.0F, barHeight);
                            drawable.setColorRgb(218, 0, 158);
                            drawable.fillRect(yy + 27 - 7 + 1, n + 12 - barHeight, 2.0F, barHeight);
                            drawable.setColorRgb(249, 0, 237);
                            drawable.fillRect(yy + 27 - 7 + 3, n + 12 - barHeight, 1.0F, barHeight);

                            gameState.drawHorseIcon(drawable, yy + 11, n + 15, sh, 11, 0);

                            if (gameState.player.values[10] == 1) {
                                drawable.setColorRgb(0, 0, 0);
                                drawable.drawString(sh.name, yy + 27, n + 1);
                                drawable.drawString(sh.name, yy + 27 + 1, n + 1);
                                drawable.drawString(sh.name, yy + 27 + 1, n);
                            }
                            drawable.setColorRgb(255, 255, 255);

                            drawable.drawString(sh.name, yy + 27, n);

                            if (sh.isFoal) {
                                drawable.setColorRgb(200, 255, 255);
                                drawable.drawString(sh.describeGrowth(false), tc - 8, n, 4);
                            } else {
                                drawable.setColorRgb(200, 255, 255);
                                drawable.drawString("疲劳", yy + 104, n);
                                gameState.drawHorseRange(drawable, yy + 133, n, tb - 133 - 57, sh.getStat(1), 1, sh);

                                gameState.overlay.drawOverlay(drawable, tc - 8, n + 12, 94, sh.grade, 68);
                            }
                        }
                    }
                }
            }
            if (mode == 1) {
                Building selObj = gameState.buildings[placingIndex];
                String name = selObj.name;
                int costValue = selObj.price;
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                if (buildCooldown > 0) {
                    String message = selObj.durability == 0 ? formatLocalized("<0>建筑完毕", name) : formatLocalized("<0>建造中", name);
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                } else {
                    int errorCode = -1;
                    int price = -1;
                    Tile cursorTile = this.getTileAtCursor();

                    if (cursorTile != null) {
                        if (blockedTiles[cursorTile.row][cursorTile.col]) {
                            drawable.setColorRgb(255, 255, 255);
                            drawable.drawString(formatLocalized("住所(<0>,<1>)", cursorTile.col + "\t" + cursorTile.row), yy + 8,
                                    Screen.getHeight() - 17 + 1);
                            price = costValue;
                        } else {
                            errorCode = cellLevels[cursorTile.row][cursorTile.col];
                        }
                    } else {
                        errorCode = 1;
                    }

                    if (price != -1) {
                        String priceText = formatYuan(price);
                        if (price > gameState.player.limits[0]) {
                            drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                        } else {
                            drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                        }
                        drawable.drawString(priceText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                    }
                    if (errorCode != -1) {
                        String message = buildErrorMessage(errorCode);
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                    }
                }
            }
            if (mode == 3) {
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);
                Tile cursorTile = this.getTileAtCursor();
                int cost;
                if (cursorX == -1) {
                    String name;
                    if (cursorTile != null && cursorTile.getBuilding() != null && blockedTiles[cursorTile.row][cursorTile.col]) {
                        Building building = cursorTile.getBuilding();
                        name = building.name;
                        cost = building.removeCost;
                    } else {
                        name = null;
                        cost = -1;
                    }
                    if (name != null) {
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString(formatLocalized("拆除『<0>』", name), yy + 8, Screen.getHeight() - 17 + 1);
                    }
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString("要拆除到哪里为止？", yy + 8, Screen.getHeight() - 17 + 1);
                    cost = totalCostOfType(damageTaken);
                }
                if (cost > 0) {
                    String costText = formatYuan(cost);
                    if (cost > gameState.player.limits[0]) {
                        drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                    } else {
                        drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                    }
                    drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                }
            }
            if (mode == 2) {
                String name2 = gameState.buildings[placingIndex].name;
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                if (cursorX == -1) {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString(formatLocalized("要从哪里开始铺<0> ？", name2), yy + 8, Screen.getHeight() - 17 + 1);
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString("要铺到哪里为止？", yy + 8, Screen.getHeight() - 17 + 1);
                    int x = countMatchingTiles();
                    if (x != -1) {
                        String costText = formatYuan(x);
                        if (x > gameState.player.limits[0]) {
                            drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                        } else {
                            drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                        }
                        drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                    }
                }
            }

            if (mode == 4) {
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);
                Tile cursorTile = this.getTileAtCursor();
                int x;
                if (placingIndex == -1) {
                    String name2 = null;
                    if (cursorTile != null && cursorTile.getBuilding() != null && blockedTiles[cursorTile.row][cursorTile.col]) {
                        name2 = cursorTile.getBuilding().name;
                    }
                    if (name2 != null) {
                        drawable.setColorRgb(255, 255, 255);
                        String message = formatLocalized("『<0>』配置替换", name2);
                        drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                        x = 5000;
                    } else {
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString("要和哪一个设施进行配置替换？", yy + 8, Screen.getHeight() - 17 + 1);
                        x = -1;
                    }
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    if (cursorTile != null && cursorTile.col == anchorCol && cursorTile.row == anchorRow) {
                        if (orientation == cursorTile.getDirection()) {
                            drawable.drawString("要移动到哪里？", yy + 8, Screen.getHeight() - 17 + 1);
                            x = -1;
                        } else {
                            drawable.drawString("旋转到这个方向", yy + 8, Screen.getHeight() - 17 + 1);
                            x = -1;
                        }
                    } else {
                        drawable.drawString("要在哪里配置？", yy + 8, Screen.getHeight() - 17 + 1);
                        x = 5000;
                    }
                }
                if (x > 0) {
                    String costText = formatYuan(x);
                    if (x > gameState.player.limits[0]) {
                        drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                    } else {
                        drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                    }
                    drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                }
            }

            //bottom label
            if (GameState.isActive(this) && cursordw != 0 && (mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
                int m = -1;
                if (mode != 0) {
                    m = 100;
                }

                if (mode == 1 || mode == 2 || mode == 3) {
                    td -= 22;
                }
                drawable.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) (td - headerHeight));

                gameState.drawFooter(drawable, td, m);
                gameState.drawFooterFlag(drawable, td, true, m);

                drawable.restore();
            }

            if (mode == 7) {
                int cx1 = (int) selectedUnit.footX + originOffsetX;
                int cy1 = (int) selectedUnit.footY + originOffsetY;
                int panelX = cx1 - 80 - 5;
                if (panelX < 0) {
                    panelX = 0;
                }
                int left = panelX + 160 + 10 >= Screen.getWidth() ? Screen.getWidth() - 170 : panelX;
                int panelY = cy1 - 60 - 30;
                int top = panelY < headerHeight ? cy1 + 10 : panelY;

                int selectX = 0;
                int selectY = 0;
                for (int m = 0; m < 2; ++m) {
                    int bOffsetX = MathUtil.interpolate(cx1, left + 40 + m * 90, 2, anchorIndex, 80);
                    int bOffsetY = MathUtil.interpolate(cy1, top + 30, 2, anchorIndex, 80);
                    int bWidth = MathUtil.interpolate(0, 80, 2, anchorIndex, 80);
                    int bHeight = MathUtil.interpolate(0, 60, 2, anchorIndex, 80);

                    if (bWidth * bHeight > 0) {
                        int bRow = bOffsetX - bWidth / 2;
                        int bCol = bOffsetY - bHeight / 2;
                        drawable.setBlend(1, 220, 35);
                        this.gameState.clipRectOf(drawable, bRow, bCol, bRow + bWidth, bCol + bHeight);
                        SpriteDrawer.draw(drawable, 3, bRow, bCol, bWidth, bHeight, 0x100000 | m);
                        drawable.resetPaint();

                        if (gameState.player.values[70] == m) {
                            drawable.setBlend(1, 96, 255);
                            drawable.setColorRgb(0, 255, 0);
                            drawable.drawRect(bRow + 3, bCol + 3, bWidth - 6, bHeight - 6);
                            drawable.resetPaint();
                            selectX = bRow + bWidth;
                            selectY = bCol + (bHeight - 20) / 2;
                        }

                        if (anchorIndex >= 2) {
                            drawable.setPen(GameState.dimPen);
                            drawable.drawLine(bRow + 2, bCol + bHeight - 20, bRow + bWidth - 3, bCol + bHeight - 20);
                            String title;
                            if (m == 0) {
                                // The rider's card: the character the horse's targetIndex names
                                // (the horse's own typeIndex is its slot + 1000).
                                this.gameState.drawPortrait(drawable, bRow + bWidth / 2, bCol + bHeight - 23 + 2, 2, gameState.getFrameIndex(2, anchorIndex), selectedUnit.targetIndex);
                                title = gameState.unitNames[selectedUnit.targetIndex].label;
                            } else {
                                this.gameState.drawHorseIcon(drawable, bRow + bWidth / 2, bCol + bHeight - 23 - 2, selectedUnit.horse, 0, 5);
                                gameState.drawHorseIcon(drawable, bRow + bWidth / 2, bCol + bHeight - 23 - 2, selectedUnit.horse, 2, gameState.getAnimIndex(2, anchorIndex, 5));
                                title = selectedUnit.horse.name;
                            }

                            bRow += 5;
                            int textWidth = bWidth - 10;
                            int textY = bCol + bHeight - 16;
                            int titleWidth = drawable.getFont().stringWidth(title);

                            // titles wider than the card scroll left and back again
                            int textX;
                            if (titleWidth > textWidth + 3) {
                                int time = anchorIndex % 160;
                                int overflow = titleWidth - textWidth;
                                if (20 <= time && time < 100) {
                                    textX = bRow - GameState.min(time - 20, overflow);
                                } else {
                                    textX = bRow;
                                }
                                if (100 <= time && time < 160) {
                                    time -= 100;
                                    textX -= GameState.max(overflow - time, 0);
                                }
                            } else {
                                textX = (textWidth - titleWidth) / 2 + bRow;
                            }
                            drawable.setClip(bRow, 0.0F, textWidth, Screen.getHeight());
                            drawable.setColorRgb(30, 30, 30);
                            drawable.drawString(title, textX, textY);
                            drawable.clipEnd();
                        }
                    }
                }
                if (anchorIndex >= 2) {
                    gameState.overlay.drawOverlay(drawable, selectX - 5, selectY, 0, anchorIndex);
                }
            }
            if (mode == 6) {
                int fade = MathUtil.interpolate(0xff, 0, 5, anchorIndex, 0);
                drawable.setBlend(1, fade, 255 - fade);
                drawable.setColor(DrawCanvas.rgb(0, 0, 0));
                drawable.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
                drawable.setBlend(0, 255, 0);
            }
        }

        cursorMode = 33;
    }

    /**
     * 以指定坐标为焦点移动视图
     */
    private void placeCursor(int x, int y) {
        MapGrid grid = Game.map;
        int right = grid.left + grid.width;
        int bottom = grid.top + grid.height;
        Game.record.values[4] = GameState.clamp(x, grid.left, right - 6);
        Game.record.values[5] = GameState.clamp(y, grid.top, bottom - 6);
        this.scrollX = GameState.clamp(Game.record.values[4] - progressPercent() / 2, grid.left, right - progressPercent());
        this.scrollY = GameState.atLeast(Game.record.values[5] - scrollMax() / 2, grid.top);
        this.scrollY = GameState.atMost(this.scrollY, bottom - scrollMax());
    }

    /// <summary>
    /// 每帧更新地图界面
    /// </summary>
    private boolean update(int pass) {
        boolean result = true;
        viewWidth = Screen.getWidth() - baseTick;
        viewHeight = Screen.getHeight() - BattleScreen.headerHeight;
        this.cursorMode = 1;
        Game.pickId = -1;
        Game.pickObject = null;
        Game.pickTarget = null;
        Game.pickInfo = null;
        Game.pickIndex = -1;
        Game.pickSlot = -1;
        this.cursorMode = 2;
        if (infoPanel != null) {
            if (pass > 0) {
                return result;
            }
            marketCheck: {
                try {
                    if (infoPanel.id != 100) {
                        break marketCheck;
                    }
                    controller.closeTop();
                    String packageName = IApplication.getActivity().getPackageName();
                    UrlLauncher.open("market://details?id=" + packageName.substring(0, packageName.length() - 1));
                } finally {
                    infoPanel = null;
                }
                return result;
            }
        }
        this.cursorMode = 3;
        if (infoPanel == null) {
            if (pass > 0 && controller.getCurrentScene() != this) {
                result = false;
            } else {
                this.anchorIndex = (this.anchorIndex + 1) % Integer.MAX_VALUE;
                int hour = Game.hour();
                this.cursorMode = 4;
                if (!Game.hasFlag(100)) {
                    Game.triggerEvent(100, Game.record.texts[0], null);
                    result = false;
                } else {
                    if (this.selectedUnit != null && (this.selectedUnit.state == 8 || this.selectedUnit.state == 1 || Game.units.indexOf(this.selectedUnit) == -1))
                        this.selectedUnit = null;

                    // Mode 5 and dragging pan from (cursorX1, cursorY1) to the ride or tile over
                    // panStep 0 to 5. At step 6, mode 5 returns to mode 0 and dragging ends. A
                    // tile target is offset by 30 and 15 from its screen position. A ride target
                    // is raised by 10 plus its elevation.
                    if (this.mode == 5 || dragging) {
                        int tmpCoordX, tmpCoordY;
                        if (activeRide != null) {
                            tmpCoordX = (int) activeRide.footX;
                            tmpCoordY = (int) activeRide.footY - 10 - activeRide.elevation + 0;
                        } else {
                            Tile cur = activeTile;
                            tmpCoordX = cur.screenX() + 30;
                            tmpCoordY = cur.screenY() + 15;
                        }
                        this.placeCursor(MathUtil.interpolate(cursorX1, tmpCoordX, 5, this.panStep, 0), MathUtil.interpolate(cursorY1, tmpCoordY, 5, this.panStep, 0));
                        actionPoints = 40;
                        if (++this.panStep >= 6) {
                            if (this.mode == 5) {
                                this.setMode(0);
                            } else {
                                dragging = false;
                            }
                        }
                    }

                    if (!dragging) {
                        if (this.mode == 8) {
                            MapGrid grid = Game.map;
                            Tile tmp;
                            if (attackCount > attackRange) {
                                tmp = grid.tiles[anchorY][anchorX + attackCount / 2];
                            } else {
                                tmp = grid.tiles[anchorY + attackRange / 2][anchorX];
                            }

                            int a2 = tmp.centerX;
                            int b2 = tmp.centerY;

                            if (this.panStep <= 9) {
                                this.placeCursor(MathUtil.interpolate(this.cursorX1, a2, 8, this.panStep, 0), MathUtil.interpolate(cursorY1, b2, 8, this.panStep, 0));
                                this.actionPoints = 40;
                            }
                            if (this.panStep == 20) {
                                for (int y = 0; y < attackRange; y++) {
                                    for (int x = 0; x < attackCount; x++) {
                                        int i = anchorX + x;
                                        int j = anchorY + y;
                                        Game.map.clearTile(grid.tiles[j][i]);
                                        if (grid.tiles[j][i].hasObject()) {
                                            grid.tiles[j][i].playEffect(60, ArrayUtil.random(3));
                                        }
                                    }
                                }
                                if (anchorX < grid.minCol) {
                                    grid.minCol = anchorX;
                                }
                                if (anchorY < grid.minRow) {
                                    grid.minRow = anchorY;
                                }
                                Game.map.updateEnabled = false;
                                for (int y = grid.minRow; y <= grid.maxRow; y++) {
                                    int x = grid.minCol - 1;
                                    if (grid.tiles[y][x].type() != 58) {
                                        Game.map.clearTile(grid.tiles[y][x]);
                                        Game.map.placeTile(58, x, y, true, 4);
                                    }
                                }
                                for (int x = grid.minCol; x <= grid.maxCol; x++) {
                                    int y = grid.minRow - 1;
                                    if (grid.tiles[y][x].type() != 58) {
                                        Game.map.clearTile(grid.tiles[y][x]);
                                        Game.map.placeTile(58, x, y, true, 3);
                                    }
                                }
                                Game.map.updateEnabled = true;
                            }
                            if (this.panStep >= 30) {
                                grid.recalculate();
                                this.placeCursor(this.scrollX + viewWidth / 2, this.scrollY + viewHeight / 2);
                                this.setMode(0);
                                Game.triggerEvent(162, null, null);
                                controller.onFinished(this);
                            }
                            this.panStep++;
                        }
                        if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 8 || this.mode == 8) {
                            Game.tickWorld();
                            Game.tickEffects();
                        }
                        if (this.mode == 0) {
                            if (BattleScreen.debugMode) {
                                this.clearSelection();
                                BattleScreen.debugMode = false;
                            }
                            this.cursorMode = 12;
                            int heroa = 0;
                            for (int i = 0; i < Game.horses.size(); i++) {
                                Horse horse = (Horse) Game.horses.elementAt(i);
                                if (horse.state == 2 && !horse.matingBooked && Game.findUnit(horse) == null) {

                                    Unit u = Game.createUnit(1, horse.slot + 1000);

                                    u.attach(horse);

                                    int[] a = Game.map.entrances()[0].position();

                                    u.setPosition((float) a[0], (float) a[1], 6);
                                    if (heroa == 0) {
                                        u.setBehavior(0);
                                    } else {
                                        int dis = heroa * 20;
                                        if (horse.isFoal) {
                                            dis = (heroa - 1) * 20 + 15;
                                        }
                                        u.setBehavior(1);
                                        u.setFollowDistance(dis);
                                        u.setTarget(0);
                                    }
                                    u.attribute = horse.getStat(2);
                                    heroa++;
                                    if (!Game.hasFlag(135)) {
                                        Game.setFlag(135);
                                    }
                                }
                            }

                            int son = 0;
                            for (int i = Game.unitGroups[1].size() - 1; i >= 0; i--) {
                                Unit u = (Unit) Game.unitGroups[1].elementAt(i);
                                if (u.horse.state != 2) {
                                    u.stop();
                                    u.clearPath();
                                    Game.removeUnit(u);
                                    son++;
                                }
                            }
                            for (int i = 0; i < Game.characters.length; i++) {
                                Apprentice h2 = Game.characters[i];
                                if (h2.status == 2 && Game.findUnitById(h2.slot) == null) {

                                    Unit u = Game.createUnit(0, h2.slot);
                                    int[] a = Game.map.entrances()[0].position();

                                    u.setPosition((float) a[0], (float) a[1], 3);
                                    if (heroa == 0) {
                                        u.setBehavior(0);
                                    } else {
                                        u.setBehavior(1);
                                        u.setFollowDistance(heroa * 10);
                                        u.setTarget(0);
                                    }
                                    heroa++;
                                }
                            }

                            for (int i = Game.unitGroups[0].size() - 1; i >= 0; i--) {
                                Unit u = (Unit) Game.unitGroups[0].elementAt(i);
                                if (u.apprentice().status != 2) {
                                    u.stop();
                                    u.clearPath();
                                    Game.removeUnit(u);
                                    son++;
                                }
                            }
                            if (heroa > 0 || son > 0) {
                                Game.refreshUnits();
                            }
                            if (--Game.record.values[41] <= 0) {
                                int hour2 = Game.hour();
                                int levelSum = 0;
                                int powerSum = 0;
                                for (int i = 0; i < Game.characters.length; i++) {
                                    Apprentice h2 = Game.characters[i];
                                    if (h2.hasFlag(64)) {
                                        powerSum += h2.power;
                                        levelSum += h2.level;
                                    }
                                }
                                int rate = MathUtil.interpolate(110, 90, powerSum, levelSum, 80);
                                int chance = 120;
                                if (6 <= hour2 && hour2 <= 16) {
                                    chance = 84;
                                } else if (hour2 < 5 || 18 < hour2) {
                                    chance = 360;
                                }
                                if (ArrayUtil.random(GameState.atLeast(chance * rate / 100, 1)) == 0) {
                                    this.selectAllowed();
                                    Game.record.values[41] = 40;
                                }
                            }
                            for (int i = 0; i < Game.characters.length; i++) {
                                if (Game.characters[i].cooldown > 0) {
                                    Game.characters[i].cooldown--;
                                }
                            }
                            int dueIndex = -1;
                            // Every pending event's timer[1] counts down. dueIndex ends as the first
                            // event whose timer has run out. At most one such event is applied per
                            // frame, and only while eventQueue is empty. Empty text applies the
                            // effect with true and shows no message. Message kind 2 also passes
                            // timer[0].
                            for (int i = 0; i < Game.pendingEvents.size(); i++) {
                                Object[] meetData = (Object[]) Game.pendingEvents.elementAt(i);
                                int[] timer = (int[]) meetData[3];
                                if (timer[1] > 0) {
                                    timer[1]--;
                                }
                                dueIndex = dueIndex == -1 && timer[1] <= 0 ? i : dueIndex;
                            }
                            if (Game.eventQueue.size() == 0 && dueIndex != -1) {
                                Object[] objs = (Object[]) Game.pendingEvents.elementAt(dueIndex);
                                Game.pendingEvents.removeElementAt(dueIndex);
                                String text = (String) objs[2];
                                Game.applyEffect((int[]) objs[0], text.length() == 0);
                                if (text.length() > 0) {
                                    int m = (Integer) objs[1];
                                    int[] timer = (int[]) objs[3];
                                    if (m == 2) {
                                        Game.showMessage(m, text, timer[0]);
                                    } else {
                                        Game.showMessage(m, text);
                                    }
                                }
                            }
                            int num = Game.cards.size();
                            for (int i = 0; i < num; i++) {
                                game.ai.Card card = (game.ai.Card) Game.cards.elementAt(i);
                                if (card.hour != -1) {
                                    if (hour != card.hour) {
                                        continue;
                                    }
                                    card.hour = -1;
                                }
                                card.delay--;
                                if (card.delay <= 0) {
                                    Game.cards.removeElementAt(i);
                                    i--;
                                    Game.record.values[8] = card.posX;
                                    Game.record.values[9] = card.posY;
                                    Game.applyEffects(card.effects, true, card.source, card.target, card.mode);
                                    num--;
                                }
                            }
                            this.cursorMode = 13;
                            if (pass == 0) {
                                Game.channels.items[0].reset();
                                Game.channels.items[1].reset();
                            }
                            // scanIndexes[1] is reset every frame, so group 1 is scanned from its
                            // start while later groups resume from their saved index. A ready entry
                            // whose start succeeds ends the scan without advancing past it, and the
                            // delay is set to random(40) + 40 frames.
                            Game.scanIndexes[1] = 0;
                            if (Game.scanDelay <= 0) {
                                int[] iS = Game.scanIndexes;
                                scan: for (int i = 1; i < Game.entryGroups.length; i++) {
                                    FlaggedEntry[] gMS = Game.entryGroups[i];
                                    while (iS[i] < gMS.length) {
                                        FlaggedEntry gM = gMS[iS[i]];
                                        if (gM.isReady() && gM.tryStart()) {
                                            Game.scanDelay = ArrayUtil.random(40) + 40;
                                            break scan;
                                        }
                                        iS[i]++;
                                    }
                                }
                            } else {
                                Game.scanDelay--;
                            }
                            if (Game.record.values[42] != -1) {
                                Game.record.values[43]++;
                                if (Game.record.values[43] >= Game.record.values[44]) {
                                    this.dispatch(ActionKey.from(Game.actionSources[Game.record.values[42]]));

                                    Game.record.values[42] = -1;
                                }
                            }

                            // Researches in state 2 gain one progress per frame. When done, kind 5
                            // returns to state 1 and activates the factor stored in record value
                            // 60 through action 81 with its horse. Other kinds go to state 3 and
                            // apply rewards, using extraRewards only when rewards is empty.
                            for (int i = 0; i < Game.researches.length; i++) {
                                Research rs = Game.researches[i];
                                if (rs.stage == 2) {
                                    rs.progress++;
                                    if (rs.progress >= rs.duration) {
                                        if (rs.kind == 5) {
                                            rs.setStage(1);
                                            Factor r = Game.factors[Game.record.values[60]];
                                            r.activateFactor();
                                            ActionKey move = new ActionKey(81);
                                            move.factor = r;
                                            move.horse = (Horse) Game.horses.elementAt(r.horseIndex);
                                            this.dispatch(move);
                                            Game.record.values[60] = -1;
                                        } else {
                                            rs.setStage(3); //研究完成
                                            if (rs.rewards.length == 0 && rs.extraRewards.length > 0) {
                                                Game.applyEffects(rs.extraRewards, true, null, null, 0);
                                            } else {
                                                Game.applyEffects(rs.rewards, true, null, null, 0);
                                            }
                                            Game.showMessage(0, formatLocalized("<co=0,0,200><0></co>的研究结束", rs.title));
                                            if (!Game.hasFlag(213)) {
                                                int[][] data2 = rs.rewards;
                                                if (data2.length == 0) {
                                                    data2 = rs.extraRewards;
                                                }
                                                for (int j = 0; j < data2.length; j++) {
                                                    if (data2[j][0] == 9) {
                                                        Game.setFlag(213);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            boolean wasBusy = Game.isBusy();
                            int timeStep;

                            if (!wasBusy) {
                                boolean suc = true;
                                if (Game.pendingCount() > 0) {
                                    suc = false;
                                } else {
                                    for (int i = 0; i < Game.units.size() && suc; i++) {
                                        Unit ut = (Unit) Game.units.elementAt(i);
                                        if (ut.mode == 1 || ut.mode == 0) {
                                            if (ut.state == 4 || ut.state == 7 || ut.state == 10) {

                                            } else {
                                                suc = false;
                                            }
                                        }
                                    }
                                }
                                if (suc) {
                                    timeStep = 1600; //增加时间速率
                                } else {
                                    timeStep = 160;
                                }
                            } else {
                                timeStep = 160;
                            }
                            this.advanceTime(timeStep);
                            if (Game.cachedLevel != Game.computeLevel()) {
                                Game.updateLevel();
                                this.resetBounds();
                            }
                            this.cursorMode = 14;
                            // This is a one-time trigger guarded by record value 12. It fires when
                            // values 0, 1 and 2 are 15, 2 and 3 and timeStep plus value 3 reaches
                            // 86400. The game is saved before event 101 and action 14, and the
                            // frame ends with that action's result.
                            if (Game.record.values[12] == 0 && Game.record.values[0] == 15 && Game.record.values[1] == 2 && Game.record.values[2] == 3 && timeStep + Game.record.values[3] >= 86400) {
                                Game.record.values[12] = 1;
                                Game.settings.values[11] = 1;

                                Game.saveState();
                                Game.triggerEvent(101, Game.record.texts[0] + "\t16", null);
                                ActionKey rs = new ActionKey(14);

                                return this.dispatch(rs);
                            }
                            if (wasBusy && !Game.isBusy()) {
                                for (int i = 0; i < Game.units.size(); i++) {
                                    Unit ut = (Unit) Game.units.elementAt(i);
                                    if (ut.mode == 1 || ut.mode == 0) {
                                        if (ut.state == 0 || ut.state == 5) {
                                            ut.stop();
                                            ut.clearPath();
                                            ut.resumeRoutine();
                                        }
                                    }
                                }
                            }


                            this.cursorMode = 15;
                            if (!GameState.canContinue(this)) {
                                return result;
                            }
                            this.cursorMode = 133;
                            try {
                                for (int i = Game.units.size() - 1; i >= 0; i--) {
                                    Unit unt = (Unit) Game.units.elementAt(i);
                                    unt.update();
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                            this.cursorMode = 134;
                            Vector<Unit> removeQueue = null;
                            try {
                                for (int i = Game.units.size() - 1; i >= 0; i--) {
                                    Unit unt = (Unit) Game.units.elementAt(i);
                                    if (unt.isActive()) {
                                        unt.postUpdate();
                                    } else {
                                        if (removeQueue == null) {
                                            removeQueue = new Vector<Unit>();
                                        }
                                        removeQueue.addElement(unt);
                                    }
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                            this.cursorMode = 135;
                            if (removeQueue != null) {
                                for (int i = 0; i < removeQueue.size(); i++) {
                                    try {
                                        Game.removeUnit(removeQueue.elementAt(i));
                                    } catch (Exception ex) {}
                                }
                            }
                            this.cursorMode = 22;
                            Game.map.effectUpdateEnabled = false;
                            boolean isTick = false;
                            for (int i = 0; i < Game.map.effects.size(); i++) {
                                try {
                                    TileEffect ev = (TileEffect) Game.map.effects.elementAt(i);
                                    if (ev.update()) {
                                        isTick = true;
                                    }
                                } catch (Exception ex) {
                                    Game.map.effects.removeElementAt(i);
                                    i--;
                                }
                            }
                            Game.map.effectUpdateEnabled = true;
                            if (isTick) {
                                Game.refreshUnits();
                                this.resetBounds();
                            }
                            Game.endTick();
                        } else if (this.mode == 1 && buildCooldown > 0) {
                            buildCooldown--;
                        }
                        this.cursorMode = 10000;
                        result = pass == 0 ? this.updateByMode() : true;
                        this.cursorMode = 10001;
                        try {
                            for (int i = Game.map.pendingEffects.size() - 1; i >= 0; i--) {
                                TileEffect ev = (TileEffect) Game.map.pendingEffects.elementAt(i);
                                if (ev.pending) {
                                    ev.finish(!ev.suppressed);
                                    ev.suppressed = false;
                                }
                            }
                        } catch (Exception ex) {}
                        if (Game.map.pendingEffects.size() > 0) {
                            Game.map.pendingEffects.removeAllElements();
                        }
                        this.cursorMode = 10002;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 改变模式并重置选中
     */
    private void setMode(int mode) {
        this.applyModeSize(mode);
        this.anchorIndex = 0;
        this.infoPanel = null;
        this.mode = mode;
        this.dragging = false;
    }

    /**
     * 设置视图左上角坐标并更新焦点
     */
    private void setPosition(int x, int y) {
        MapGrid grid = Game.map;
        int right = grid.left + grid.width;
        int bottom = grid.top + grid.height;
        this.scrollX = GameState.clamp(x, grid.left, right - this.progressPercent());
        this.scrollY = GameState.atLeast(y, grid.top);
        this.scrollY = GameState.atMost(this.scrollY, bottom - this.scrollMax());
        Game.record.values[4] = this.scrollX + this.progressPercent() / 2;
        Game.record.values[5] = this.scrollY + this.scrollMax() / 2;
    }

    private void applyModeSize(int mode) {
        int[] data = modeRanges[mode];
        if (data != null) {
            int a = data[0];
            int b = data[1];
            if ((mode == 1 || (mode == 2 && this.cursorX == -1) || (mode == 4 && this.placingIndex != -1)) && Game.buildings[this.placingIndex].isRotatable()) {
                a = 9;
            }
            if (this.mode == 2 && this.cursorX != -1) {
                b = 16;
            }
            applySetting(GameState.CONSTANTS[a], GameState.CONSTANTS[b]);
        }
    }

    // Advances the in-game clock by the given number of seconds and runs every time-driven event.
    private void advanceTime(int delta) {
        int oldSeconds = this.game.gameVars.ints[3];
        int oldTotal = this.game.totalSeconds();
        int oldWeek = this.game.gameVars.ints[0];
        int oldDay = this.game.gameVars.ints[1];
        int oldYear = this.game.gameVars.ints[2];
        int oldStage = this.game.stage();
        int oldProgress = this.game.minute();
        this.game.gameVars.ints[3] += delta;
        while (this.game.gameVars.ints[3] >= 86400) {
            this.game.gameVars.ints[2]++;
            this.game.gameVars.ints[3] -= 86400;
            for (int idx = 0; idx < this.game.trainees.length; idx++) {
                Trainee trainee = this.game.trainees[idx];
                if (trainee.slot != this.game.gameVars.ints[20] && trainee.slot != this.game.gameVars.ints[19] && trainee.phase == 1 && trainee.counter > 0) {
                    trainee.counter--;
                }
            }
            if (this.game.gameVars.ints[2] >= 4) {
                this.game.gameVars.ints[2] = 0;
                this.game.gameVars.ints[1]++;
                for (int idx = 0; idx < this.game.horses.size(); idx++) {
                    Horse horse = (Horse) this.game.horses.elementAt(idx);
                    if (horse.state == 2 && !horse.isFoal) {
                        int rate;
                        if (horse.recovering) {
                            rate = 20;
                            Unit unit = this.game.findUnit(horse);
                            if (unit != null && unit.home == null) {
                                rate = 10;
                            }
                        } else {
                            rate = -20;
                        }
                        int gain = rate * MathUtil.interpolate(25, 100, 7, horse.paceLevel, 0) / 100;
                        // stats[10] stays within 0..100. paceLevel cycles from 0 to 7, and every
                        // eighth step flips recovering, so the horse alternates between gaining
                        // and losing.
                        horse.stats[10] = Game.clamp(gain + horse.stats[10], 0, 100);
                        horse.paceLevel++;
                        if (horse.paceLevel >= 8) {
                            horse.paceLevel = 0;
                            horse.recovering = !horse.recovering;
                        }
                    }
                }
                if (this.game.gameVars.ints[1] >= 12) {
                    this.game.gameVars.ints[1] = 0;
                    this.game.gameVars.ints[0]++;
                }
            }
        }
        int thresholdHours = Game.secondOfDay(oldYear, oldSeconds) / 3600;
        if (this.game.totalSeconds() / 3600 < thresholdHours) {
            this.lateFlag = true;
        }
        if (oldStage != this.game.stage()) {
            this.game.gameVars.ints[24] = 40;
        }
        if (oldStage < 9 && 9 <= this.game.stage()) {
            this.game.gameVars.ints[25] = 80;
        }
        if (oldDay != this.game.gameVars.ints[1]) {
            this.game.gameVars.ints[26] = 120;
            if (this.game.gameVars.ints[1] % 3 == 0) {
                this.game.gameVars.ints[27] = 160;
            }
        }
        if (this.game.gameVars.ints[24] > 0) {
            this.game.gameVars.ints[24]--;
            if (this.game.gameVars.ints[24] <= 0) {
                this.game.timers[2] = 0;
            }
        }
        if (this.game.gameVars.ints[25] > 0) {
            this.game.gameVars.ints[25]--;
            if (this.game.gameVars.ints[25] <= 0) {
                this.game.timers[3] = 0;
            }
        }
        if (this.game.gameVars.ints[26] > 0) {
            this.game.gameVars.ints[26]--;
            if (this.game.gameVars.ints[26] <= 0) {
                this.game.timers[4] = 0;
            }
        }
        if (this.game.gameVars.ints[27] > 0) {
            this.game.gameVars.ints[27]--;
            if (this.game.gameVars.ints[27] <= 0) {
                this.game.timers[5] = 0;
            }
        }
        if (!this.game.isDone(104)) {
            if (this.game.gameVars.longs[0] < 30000) {
                this.lastPickSlot++;
                if (this.lastPickSlot >= 80) {
                    this.game.logEvent(104, null, new int[] {100000});
                    this.game.addMessage(0, formatLocalized("临时收入 <co=000080><0></co>入手", formatYuan(100000)));
                }
            } else {
                this.lastPickSlot = 0;
            }
        }
        if (this.game.gameVars.ints[36] != -1) {
            this.game.gameVars.ints[37] = Game.min(this.game.gameVars.ints[37] + delta, this.game.gameVars.ints[38]);
            if (this.game.gameVars.ints[37] >= this.game.gameVars.ints[38]) {
                Factor factor = this.game.factors[this.game.gameVars.ints[36]];
                Vector factorUnits = this.game.unitsForFactor(factor);
                this.game.markDone(134, factor.name + "\t" + factorUnits.size());
                ActionKey task = new ActionKey(44);
                task.assignees = factorUnits;
                dispatch(task);
                this.game.gameVars.ints[36] = -1;
            }
        }
        if (Game.dayIndex(oldTotal) != Game.dayIndex(this.game.totalSeconds())) {
            resetBounds();
            this.cachedTop = 0;
        }
        if (oldDay != this.game.gameVars.ints[1]) {
            for (int idx = 0; idx < this.game.stats[0].length; idx++) {
                for (int j = 0; j < this.game.stats[0][idx].length; j++) {
                    this.game.stats[0][idx][j] = 0;
                }
            }
            this.game.gameVars.ints[15]++;
            this.game.advanceSeason(4);
            int maint = this.game.maintenanceCost();
            int upkeep = this.game.upkeepCost();
            int total = maint + upkeep;
            if (total > 0) {
                this.game.spend(maint, 2);
                this.game.spend(upkeep, 4);
                this.game.addMessage(0, formatLocalized("维修费 增长了<0> ", formatYuan(total)));
            }
        }
        if (this.game.gameVars.ints[45] == 1 && oldStage < 20 && 20 <= this.game.stage() && 3 <= this.game.gameVars.ints[1]) {
            this.game.gameVars.ints[45] = 0;
        }
        if (oldWeek != this.game.gameVars.ints[0]) {
            for (int idx = 0; idx < this.game.stats[1].length; idx++) {
                for (int j = 0; j < this.game.stats[1][idx].length; j++) {
                    this.game.stats[1][idx][j] = 0;
                }
            }
            boolean fruitRipe = false;
            boolean ageUp = false;
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                ArrayUtil.fill(horse.raceRecords, 0);
                if (horse.state == 2 || horse.state == 3) {
                    horse.age++;
                    ageUp = true;
                    if (horse.state == 2) {
                        if (horse.age == 3 && !this.game.isDone(227)) {
                            this.game.markDone(227, horse.name);
                        }
                        if (horse.age == 10 && !this.game.isDone(228)) {
                            this.game.markDone(228, horse.name);
                        }
                    }
                    if (horse.age >= 20) {
                        int chance = MathUtil.interpolate(0, 100, 20, horse.age - 20, 0);
                        if ((chance == 100 || !fruitRipe) && ArrayUtil.random(100) < chance) {
                            horse.applyEvent(3);
                            fruitRipe = true;
                        }
                    }
                }
            }
            if (ageUp) {
                this.game.addMessage(null, 0, "马的年龄增长了");
            }
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                this.game.chapters[idx].started = false;
            }
            this.game.gameVars.ints[73] = 0;
        }
        if (!this.game.isDone(214) && this.game.gameVars.ints[1] == 0 && oldStage < 7 && 7 <= this.game.stage()) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && horse.age >= 4) {
                    this.game.markDone(214, horse.name + "\t" + horse.age);
                    break;
                }
            }
        }
        if (!this.game.isDone(215) && this.game.gameVars.ints[1] == 0 && oldStage < 6 && 6 <= this.game.stage()) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && horse.age == 3) {
                    this.game.markDone(215, horse.name + "\t" + horse.age);
                    break;
                }
            }
        }
        if (oldWeek != this.game.gameVars.ints[0]) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && horse.age == 3) {
                    for (int j = 0; j < Horse.trainIndexesA.length; j++) {
                        int k = Horse.trainIndexesA[j];
                        horse.stats[k] = horse.stats[k] * 70 / 100;
                    }
                    this.game.addMessage(null, 0, formatLocalized("<co=60,100,200><0></co>变为三岁马", horse.name));
                }
            }
        }
        if (oldStage != this.game.stage()) {
            BattleScreen.debugMode = true;
        }
        if (oldStage < 14 && 14 <= this.game.stage() && this.game.gameVars.ints[1] == 1 && !this.game.isDone(243) && this.game.gameVars.ints[59] > 0) {
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                this.game.chapters[idx].complete();
            }
            this.game.markDone(243);
            this.dispatch(new ActionKey(77));
        }
        if (oldStage < 10 && 10 <= this.game.stage() && this.game.gameVars.ints[1] == 2 && this.game.chapters[0].state == 1) {
            int[] ids = new int[this.game.chapters.length];
            boolean[] hit = new boolean[this.game.horses.size()];
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                Chapter chapter = this.game.chapters[idx];
                for (int j = 0; j < this.game.horses.size(); j++) {
                    Horse horse = (Horse) this.game.horses.elementAt(j);
                    if (horse.state == 2 && chapter.courses[0].matches(horse)) {
                        ids[idx]++;
                        hit[j] = true;
                    }
                }
            }
            int count = 0;
            if (ids[0] > 0) {
                count = 1;
            }
            if (ids[1] > 0) {
                count++;
            }
            if (count == 0) {
                this.game.markDone(245);
            } else {
                int hitCount = 0;
                for (int j = 0; j < hit.length; j++) {
                    if (hit[j]) {
                        hitCount++;
                    }
                }
                this.game.markDone(246, String.valueOf(hitCount));
                String names = "";
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j] > 0) {
                        Chapter chapter = this.game.chapters[j];
                        chapter.started = true;
                        if (names.length() > 0) {
                            names = names + "\t";
                        }
                        names = names + chapter.title;
                    }
                }
                GameState game = this.game;
                count = 257 + count;
                game.markDone(count - 1, names);
            }
        }
        if (oldStage < 18 && 18 <= this.game.stage() && this.game.gameVars.ints[19] == -1) {
            boolean found = false;
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                Chapter chapter = this.game.chapters[idx];
                if (chapter.started && chapter.courses[0].getStartSlot() - 1 == this.game.gameVars.ints[1]) {
                    found = true;
                    break;
                }
            }
            if (found) {
                this.game.markDone(261);
            }
        }
        if (this.game.stage() == 8 && oldProgress < 15 && 15 <= this.game.minute() && this.game.gameVars.ints[1] + 1 == 11) {
            Chapter chosen = null;
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                if (this.game.chapters[idx].started) {
                    chosen = this.game.chapters[idx];
                    break;
                }
            }
            if (chosen != null && this.game.gameVars.ints[73] > 0) {
                int bestScore = 0;
                Horse best = null;
                for (int idx = 0; idx < this.game.horses.size(); idx++) {
                    Horse horse = (Horse) this.game.horses.elementAt(idx);
                    int score = horse.countWinsIn(chosen);
                    if (bestScore < score) {
                        bestScore = score;
                        best = horse;
                    }
                }
                this.game.markDone(266, chosen.title);
                if (bestScore == 0) {
                    this.game.markDone(248, chosen.title);
                } else if (bestScore < 3) {
                    String text = "";
                    if (bestScore == 1) {
                        text = this.localize("一冠");
                    } else if (bestScore == 2) {
                        text = this.localize("二冠");
                    }
                    this.game.markDone(249, best.name + "\t" + text);
                } else if (bestScore == 3) {
                    best.titleFlags[chosen.slot] = true;
                    best.earnings += chosen.prize;
                    // A third of the prize, rounded down to hundreds: a prize of 100000 gives
                    // 33333, stored as 33300.
                    best.value += chosen.prize / 3 / 100 * 100;
                    this.game.markDone(250, best.name + "\t" + chosen.title);
                    this.game.logEvent(267, formatYuan(chosen.prize) + "\t" + chosen.unlockCost, new int[] {chosen.prize, chosen.unlockCost});
                    for (int idx = 0; idx < chosen.slotRules.length; idx++) {
                        Research research = this.game.researches[chosen.slotRules[idx][0]];
                        String text = chosen.slotRules[idx][1] > 1 ? formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得", research.title + "\t" + chosen.slotRules[idx][1]) : formatLocalized("副奖『<co=0000C8><0></co>』获得", research.title + "\t" + chosen.slotRules[idx][1]);
                        this.game.addMessage(new int[] {22, chosen.slotRules[idx][0], chosen.slotRules[idx][1]}, 3, text);
                    }
                    this.game.applyEffects(chosen.cellRules, true, chosen.title + "\t" + best.name, null, 0);
                    chosen.completedCount++;
                    this.game.markDone(268, best.name);
                    if (chosen.slot == 0 && !this.game.isDone(262)) {
                        this.game.markDone(262, best.name);
                    }
                    if (chosen.slot == 1 && !this.game.isDone(263)) {
                        this.game.markDone(263, best.name);
                    }
                }
            }
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                this.game.chapters[idx].started = false;
            }
            this.game.gameVars.ints[73] = 0;
        }
        if (oldStage < 12 && 12 <= this.game.stage() && !this.game.isDone(222) && this.game.gameVars.ints[68] != -1) {
            Horse horse = (Horse) this.game.horses.elementAt(this.game.gameVars.ints[68]);
            if (horse.state == 2) {
                this.game.markDone(222, horse.name);
            }
            this.game.gameVars.ints[68] = -1;
        }
        if (oldStage < 13 && 13 <= this.game.stage() && !this.game.isDone(169)) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && (horse.condition == 1 || horse.condition == 2)) {
                    this.game.markDone(169, horse.name + "\t" + Horse.conditionNames[horse.condition]);
                    break;
                }
            }
        }
        if (!this.game.isDone(137) && this.game.getCoins() > 0 && 9 <= oldStage && oldStage < 16 && this.game.getGems() > 0) {
            this.game.markDone(137);
            this.game.gameVars.ints[6] |= 2048;
        }
        int minuteOfHour = this.game.totalSeconds() / 60 % 60;
        if (oldProgress < 15 && 15 <= minuteOfHour || oldProgress < 45 && 45 <= minuteOfHour) {
            for (int idx = 0; idx < this.game.board.slotLists[70].size(); idx++) {
                Card card = (Card) this.game.board.slotLists[70].elementAt(idx);
                if (card.state == 0) {
                    if (!this.game.isRacing()) {
                        boolean open;
                        if (this.game.getCountdown() == 0) {
                            open = true;
                        } else {
                            open = false;
                        }
                        if (open) {
                            for (int j = 0; j < this.game.units.size(); j++) {
                                Tile tile = ((Unit) this.game.units.elementAt(j)).currentTile();
                                if (tile != null && tile.getCard() == card) {
                                    open = false;
                                    break;
                                }
                            }
                            if (open) {
                                card.setState(1);
                            }
                        }
                    }
                } else if ((card.state == 1 || card.state == 2) && this.game.isRacing()) {
                    card.setState(0);
                }
            }
        }
        // Runs on every call. An open card becomes occupied (2) when a unit from unitLists[1] or
        // unitLists[0] stands on its tile in row spec.row, and goes back to 1 when none does.
        for (int idx = 0; idx < this.game.board.slotLists[70].size(); idx++) {
            Card card = (Card) this.game.board.slotLists[70].elementAt(idx);
            if (card.state != 0) {
                boolean occupied = false;
                for (int j = 0; j < this.game.unitLists[1].size(); j++) {
                    Tile tile = ((Unit) this.game.unitLists[1].elementAt(j)).currentTile();
                    if (tile != null && tile.getCard() == card && tile.row == card.spec.row) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    for (int j = 0; j < this.game.unitLists[0].size(); j++) {
                        Tile tile = ((Unit) this.game.unitLists[0].elementAt(j)).currentTile();
                        if (tile != null && tile.getCard() == card && tile.row == card.spec.row) {
                            occupied = true;
                            break;
                        }
                    }
                }
                if (card.state == 1 && occupied) {
                    card.setState(2);
                } else if (card.state == 2 && !occupied) {
                    card.setState(1);
                }
            }
        }
        if (oldStage != this.game.stage()) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2) {
                    boolean inCenter = false;
                    Unit unit = this.game.findUnit(horse);
                    if (unit != null && unit.home == null) {
                        inCenter = true;
                    }
                    if (horse.stats[1] > 0 && !inCenter) {
                        horse.speedRating += horse.conditionFactor() / (float)24;
                        int whole = (int)horse.speedRating;
                        if (whole > 0) {
                            horse.stats[1] = Game.max(horse.stats[1] - whole, 0);
                        }
                        horse.speedRating -= (float)whole;
                    }
                    if (inCenter) {
                        horse.speedRating -= Horse.passThrough(5) / (float)24;
                        int whole = (int)horse.speedRating;
                        if (whole < 0) {
                            horse.addStat(1, -whole);
                        }
                        horse.speedRating -= (float)whole;
                    }
                    if (horse.condition != 0) {
                        horse.staminaRating += horse.conditionFactorStrict() / (float)24;
                        int whole = (int)horse.staminaRating;
                        if (whole > 0) {
                            horse.addStat(12, -whole);
                        }
                        horse.staminaRating -= (float)whole;
                    }
                    if (!this.game.isDone(188) && horse.stats[1] >= horse.getCap(1) * 70 / 100) {
                        this.game.markDone(188, horse.name);
                    }
                }
            }
        }
        if (!this.game.isDone(150) && this.game.stage() == 4 && oldProgress < 30 && 30 <= this.game.minute() && this.game.getTickets() > 0) {
            this.game.gameVars.ints[51]++;
            if (this.game.gameVars.ints[51] >= 2) {
                for (int idx = 0; idx < this.game.characters.length; idx++) {
                    Apprentice racer = this.game.characters[idx];
                    if (racer.status == 2) {
                        Unit unit = this.game.findUnitById(racer.slot);
                        if (unit != null && unit.home != null) {
                            this.game.gameVars.ints[8] = racer.slot;
                            this.game.markDone(150);
                            break;
                        }
                    }
                }
            }
        }
        // ints[33] is a cooldown of 60 calls, so only one finishing partner horse is announced per
        // cooldown. The others wait with ageTimer held at ageLimit and are announced once it
        // expires.
        if (this.game.gameVars.ints[33] > 0) {
            this.game.gameVars.ints[33]--;
        }
        for (int idx = 0; idx < this.game.horses.size(); idx++) {
            Horse horse = (Horse) this.game.horses.elementAt(idx);
            if (horse.isFoal && horse.state == 2) {
                horse.ageTimer = Game.min(horse.ageTimer + delta, horse.ageLimit);
                if (horse.ageTimer >= horse.ageLimit && this.game.gameVars.ints[33] <= 0) {
                    this.game.logEvent(223, horse.name, null);
                    ActionKey task = new ActionKey(57);
                    task.horse = horse;
                    this.dispatch(task);
                    this.game.gameVars.ints[68] = horse.slot;
                    this.game.gameVars.ints[33] = 60;
                }
            }
        }
        if (this.game.gameVars.ints[31] > 0) {
            this.game.gameVars.ints[31]--;
        }
        for (int idx = 0; idx < this.game.pendingHorses.size(); idx++) {
            int[] pending = (int[]) this.game.pendingHorses.elementAt(idx);
            pending[2] = Game.min(pending[2] + delta, pending[3]);
            if (pending[2] >= pending[3]) {
                if (pending[4] != 0) {
                    pending[4]++;
                    if (pending[4] >= 40) {
                        Horse parent = (Horse) this.game.horses.elementAt(pending[0]);
                        parent.matingBooked = false;
                        Horse child = Horse.createOffspring(parent, this.game.factors[pending[1]]);
                        this.game.horses.addElement(child);
                        Horse partner = child.getDam();
                        if (partner != null && partner.state == 2) {
                            this.game.addMessage(0, formatLocalized("<co=60,100,200><0></co>和幼马一起回来了", parent.name));
                        } else {
                            this.game.addMessage(0, formatLocalized("幼马 <co=60,100,200><0></co>过来了", child.name));
                        }
                        this.game.gameVars.ints[32]++;
                        this.game.pendingHorses.removeElementAt(idx);
                        idx--;
                    }
                } else if (this.game.gameVars.ints[31] == 0) {
                    this.game.gameVars.ints[31] = 60;
                    pending[4] = 1;
                    ActionKey task = new ActionKey(56);
                    task.horse = (Horse) this.game.horses.elementAt(pending[0]);
                    task.factor = this.game.factors[pending[1]];
                    this.dispatch(task);
                }
            }
        }
        if (oldDay != this.game.gameVars.ints[1] && this.isFlagSet(this.game.gameVars.ints[6])) {
            boolean restocked = false;
            boolean ownNotice = false;
            Vector regular = new Vector<>();
            Vector bulk = new Vector<>();
            this.pendingReset = 10013;
            for (int idx = 0; idx < this.game.researches.length; idx++) {
                Research research = this.game.researches[idx];
                if (research.hasFlag(32) && research.stage != 0 && research.steps[2] != 0) {
                    research.progress++;
                    if (research.costs[2] <= 0 || research.progress != research.costs[2] || research.maxValue <= 0 || research.hasFlag(128)) {
                        if (research.hasFlag(256)) {
                            bulk.addElement(new Integer(idx));
                        } else {
                            regular.addElement(new Integer(idx));
                        }
                    } else {
                        research.maxValue = 0;
                    }
                }
            }
            this.pendingReset = 10014;
            for (int idx = 0; idx < regular.size(); idx++) {
                try {
                    Research research = this.game.researches[((Integer) regular.elementAt(idx)).intValue()];
                    int baseCost = research.costs[0];
                    int pool = this.game.gameVars.ints[62] + baseCost;
                    boolean ok = true;
                    if (research.costs[4] > 0 && research.counter + research.maxValue >= research.costs[4]) {
                        ok = false;
                    }
                    if (research.costs[6] > 0 && research.remaining >= research.costs[6]) {
                        ok = false;
                    }
                    if (!ok) {
                        continue;
                    }
                    int threshold = research.costs[1];
                    if (research.progress > threshold && research.maxValue == 0) {
                        if (research.hasFlag(128)) {
                            research.maxValue = research.costs[0];
                            if (research.maxValue > 0) {
                                restocked = true;
                            }
                        } else {
                            int kind = research.costs[3];
                            int chance = 0;
                            if (kind == 0) {
                                chance = 100;
                            } else if (kind == 1) {
                                chance = 30;
                            } else if (kind == 2) {
                                chance = 10;
                            }
                            if (ArrayUtil.random(100) < chance) {
                                int mult = 1;
                                if (this.game.gameVars.ints[62] == 2) {
                                    mult = 2;
                                    pool--;
                                }
                                research.maxValue = mult + ArrayUtil.random(pool);
                                if (research.maxValue > 0) {
                                    restocked = true;
                                }
                            }
                        }
                        if (research.maxValue > 0) {
                            research.progress = 0;
                            if (research.hasFlag(4)) {
                                this.game.addMessage(null, 1, this.formatLocalized("<co=000080><0></co>到货", research.title));
                                // An item with flag 4 gets its own arrival message. ownNotice then
                                // suppresses the shared message, even if later steps set restocked
                                // again.
                                restocked = false;
                                ownNotice = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            Vector overdue = new Vector<>();
            for (int idx = 0; idx < this.game.researches.length; idx++) {
                Research research = this.game.researches[idx];
                if (research.maxValue <= 0 && research.costs[5] > 0) {
                    int need = research.costs[5];
                    if (research.counter >= 30) {
                        need--;
                    }
                    if (research.counter >= 60) {
                        need--;
                    }
                    if (research.stage == 1 && research.hasFlag(32) && !research.hasFlag(128) && research.level >= need) {
                        overdue.addElement(research);
                    }
                }
            }
            if (overdue.size() > 0) {
                Research research = (Research) overdue.elementAt(ArrayUtil.random(overdue.size()));
                research.maxValue = ArrayUtil.random(research.costs[0]) + 1;
                if (research.maxValue > 0) {
                    restocked = true;
                }
            }
            this.pendingReset = 10015;
            Vector candidates = new Vector<>();
            for (int idx = 0; idx < regular.size(); idx++) {
                Research research = this.game.researches[((Integer) regular.elementAt(idx)).intValue()];
                if (research.maxValue <= 0 && research.kind == 2 && !research.hasFlag(128) && research.progress >= research.costs[1] + 1) {
                    candidates.addElement(regular.elementAt(idx));
                }
            }
            this.pendingReset = 10016;
            if (candidates.size() > 0) {
                int[] ids = ArrayUtil.toIntArray(candidates);
                for (int idx = 0; idx < ids.length; idx++) {
                    int swap = ArrayUtil.random(ids.length);
                    if (idx != swap) {
                        int tmp = ids[swap];
                        ids[swap] = ids[idx];
                        ids[idx] = tmp;
                    }
                }
                for (int idx = 0; idx < ids.length - 1; idx++) {
                    for (int j = ids.length - 1; j > idx; j--) {
                        if (this.game.researches[ids[j - 1]].progress < this.game.researches[ids[j]].progress) {
                            int tmp = ids[j];
                            ids[j] = ids[j - 1];
                            ids[j - 1] = tmp;
                        }
                    }
                }
                for (int idx = 0; idx < 2 && idx < ids.length; idx++) {
                    this.game.researches[ids[idx]].maxValue = 2;
                    this.game.researches[ids[idx]].progress = 0;
                    restocked = true;
                }
            }
            this.pendingReset = 10017;
            Vector arrivals = null;
            if (bulk.size() > 0) {
                for (int idx = 0; idx < 100; idx++) {
                    for (int j = 0; j < bulk.size(); j++) {
                        Research research = this.game.researches[((Integer) bulk.elementAt(j)).intValue()];
                        int baseCost = research.costs[0];
                        int pool = this.game.gameVars.ints[62] + baseCost;
                        if (research.progress > research.costs[1] && research.maxValue == 0) {
                            int kind = research.costs[3];
                            int chance = 0;
                            if (kind == 0) {
                                chance = 100;
                            } else if (kind == 1) {
                                chance = 30;
                            } else if (kind == 2) {
                                chance = 10;
                            }
                            if (research.costs[6] > 0 && research.remaining >= research.costs[6]) {
                                chance = 0;
                            }
                            if (ArrayUtil.random(100) < chance) {
                                int mult = 1;
                                if (this.game.gameVars.ints[62] == 2) {
                                    mult = 2;
                                    pool--;
                                }
                                int amount = ArrayUtil.random(pool) + mult;
                                if (arrivals == null) {
                                    arrivals = new Vector<>();
                                }
                                arrivals.addElement(new int[] {research.slot, amount});
                            }
                        }
                    }
                    if (arrivals != null && (arrivals.size() >= 2 || ((int[]) arrivals.elementAt(0))[1] >= 2)) {
                        break;
                    }
                }
            }
            this.pendingReset = 10018;
            if (arrivals != null) {
                int limit = 2;
                if (arrivals.size() >= 7) {
                    limit = 4;
                } else if (arrivals.size() >= 4) {
                    limit = 3;
                }
                int picks = Game.min(limit, arrivals.size());
                while (picks < arrivals.size()) {
                    arrivals.removeElementAt(ArrayUtil.random(arrivals.size()));
                }
                for (int idx = 0; idx < arrivals.size(); idx++) {
                    int[] entry = (int[]) arrivals.elementAt(idx);
                    Research research = this.game.researches[entry[0]];
                    research.maxValue = entry[1];
                    if (research.maxValue > 0) {
                        research.progress = 0;
                    }
                    if (research.maxValue > 0) {
                        restocked = true;
                    }
                }
            }
            if (restocked && !ownNotice) {
                this.game.addMessage(null, 1, "商品已到货");
            }
            for (int idx = 0; idx < this.game.researches.length; idx++) {
                Research research = this.game.researches[idx];
                if (research.stage == 1 && research.hasFlag(32) && !research.hasFlag(128)) {
                    if (research.maxValue == 0) {
                        research.level++;
                    } else {
                        research.level = 0;
                    }
                }
            }
            this.pendingReset = 10019;
        }
        for (int idx = 0; idx < this.game.pendingGroups.size(); idx++) {
            ScheduledEvent event = (ScheduledEvent) this.game.pendingGroups.elementAt(idx);
            if (!event.fired && oldTotal < event.time && event.time <= this.game.totalSeconds()) {
                event.fired = true;
            }
        }
        this.pendingReset = 10011;
        int evIdx = this.game.pendingGroups.size() - 1;
        while (evIdx >= 0) {
            ScheduledEvent event = (ScheduledEvent) this.game.pendingGroups.elementAt(evIdx);
            if (!event.fired) {
                evIdx--;
                continue;
            }
            if (event.kind == 0) {
                this.pendingReset = 10012;
                Tile anchor = this.game.board.entrances()[0];
                int side;
                if (anchor.row == this.game.board.minRow) {
                    side = 2;
                } else if (anchor.row == this.game.board.maxRow) {
                    side = 0;
                } else if (anchor.col == this.game.board.minCol) {
                    side = 1;
                } else if (anchor.col == this.game.board.maxCol) {
                    side = 3;
                } else {
                    side = 0;
                }
                int dx = Game.directions[(side + 1) % 4][0] * 2;
                int dy = Game.directions[(side + 1) % 4][1] * 1;
                this.pendingReset = 10013;
                for (int k = 0; k < event.indices.size(); k++) {
                    Apprentice racer = this.game.characters[((Integer) event.indices.elementAt(k)).intValue()];
                    Unit unit = this.game.spawnUnit(3, racer.slot);
                    Tile target = null;
                    if (side == 3) {
                        target = this.game.board.tiles[anchor.row][this.game.board.minCol];
                    } else if (side == 1) {
                        target = this.game.board.tiles[anchor.row][this.game.board.maxCol];
                    } else if (side == 0) {
                        target = this.game.board.tiles[this.game.board.minRow][anchor.col];
                    } else if (side == 2) {
                        target = this.game.board.tiles[this.game.board.maxRow][anchor.col];
                    }
                    unit.routeIndex = 0;
                    for (int m = 0; m < this.game.board.jumps.length; m++) {
                        int[] jump = this.game.board.jumps[m];
                        if (jump[0] == target.col && jump[1] == target.row) {
                            unit.routeIndex = m;
                        }
                    }
                    int[] origin = anchor.position();
                    unit.placeAt((float)(origin[0] + dx), (float)(origin[1] + dy), side);
                    unit.addStopOrder(k * 20);
                    int[] center = ((Card) this.game.board.stacks[3].firstElement()).getTile().getCenter();
                    unit.addAnimOrder(center[0] + dx, center[1] + dy);
                    unit.triggerSiren();
                    unit.actionFlags |= 4;
                }
                this.pendingReset = 10014;
            } else if (event.kind == 1) {
                this.pendingReset = 10015;
                int col = this.game.board.minCol;
                int row = this.game.board.lanes[1];
                Tile tileA = this.game.board.tiles[row][col];
                Unit unit = this.game.spawnUnit(4, -1);
                int[] pos = tileA.position();
                unit.placeAt((float) pos[0], (float) pos[1], 1);
                unit.mission = new Vector<>();
                for (int k = 0; k < event.indices.size(); k++) {
                    Apprentice racer = this.game.characters[((Integer) event.indices.elementAt(k)).intValue()];
                    unit.mission.addElement(new Integer(racer.slot));
                }
                Tile tileB = ((Card) this.game.board.stacks[3].firstElement()).getTile();
                int[] edge = this.game.board.tiles[row][tileB.col].getEdge(2);
                unit.moveTo(edge[0], edge[1], 0);
                unit.addStopOrder(20);
                unit.triggerFlash();
                unit.addStopOrder(20);
                int[] pos2 = this.game.board.tiles[row][this.game.board.maxCol].position();
                unit.moveTo(pos2[0], pos2[1], 1);
                unit.triggerHorn();
                this.pendingReset = 10016;
            }
            this.pendingReset = 10017;
            this.game.pendingGroups.removeElementAt(evIdx);
            break;
        }
        this.pendingReset = 10018;
        if (Game.dayIndex(oldTotal) != this.game.getCurrentDay() && this.game.isPaused()) {
            resetBounds();
        }
        if (oldStage < 4 && 4 <= this.game.stage()) {
            this.game.applyStage(0);
        }
        if (oldStage < 12 && 12 <= this.game.stage()) {
            this.game.applyStage(1);
        }
        this.pendingReset = 10019;
        if (this.game.gameVars.ints[18] == -1 && 8 <= oldStage && oldStage <= 9) {
            for (int side = 0; side < 2; side++) {
                int trainIdx;
                if (side == 0) {
                    trainIdx = this.game.gameVars.ints[20];
                } else {
                    trainIdx = this.game.gameVars.ints[19];
                }
                if (trainIdx == -1) {
                    continue;
                }
                Trainee trainee = this.game.trainees[trainIdx];
                boolean eligible = true;
                if (trainee.type == 1 && this.game.gameVars.ints[3] < 7200) {
                    eligible = false;
                }
                if (trainee.type == 0 && this.game.gameVars.ints[3] < 14400) {
                    eligible = false;
                }
                if (this.game.gameVars.ints[1] != trainee.cooldowns[trainee.currentRow]) {
                    eligible = false;
                }
                if (eligible) {
                    this.game.gameVars.ints[21] = trainee.slot;
                    Vector valid = new Vector<>();
                    boolean horseMissing = false;
                    boolean riderMissing = false;
                    for (int k = 0; k < this.game.playerSlots.length; k++) {
                        int[] slot = this.game.playerSlots[k];
                        // Broken pairs are cleared in place and dropped, and entries already at -1
                        // are dropped too. After the rebuild, playerSlots holds only valid pairs.
                        if (slot[0] != -1 && slot[1] != -1) {
                            Horse horse = (Horse) this.game.horses.elementAt(slot[0]);
                            Apprentice racer = this.game.characters[slot[1]];
                            boolean horseOk = horse.state == 2;
                            boolean racerOk = racer.hasFlag(8) || racer.status == 2;
                            if (horseOk && racerOk) {
                                valid.addElement(slot);
                            } else {
                                slot[1] = -1;
                                slot[0] = -1;
                                if (!horseOk) {
                                    horseMissing = true;
                                }
                                if (!racerOk) {
                                    riderMissing = true;
                                }
                            }
                        }
                    }
                    this.game.playerSlots = new int[valid.size()][];
                    for (int k = 0; k < this.game.playerSlots.length; k++) {
                        this.game.playerSlots[k] = (int[]) valid.elementAt(k);
                    }
                    if (this.game.playerSlots.length > 0) {
                        this.game.logEvent(108, trainee.name, null);
                        ActionKey task = new ActionKey(51);
                        task.trainee = trainee;
                        this.dispatch(task);
                    } else if (horseMissing) {
                        trainee.buildSnapshot();
                        this.dispatch(ActionKey.of("由于没有登录竞赛马，因此出场被取消", null));
                    } else if (riderMissing) {
                        trainee.buildSnapshot();
                        this.dispatch(ActionKey.of("由于没有登录骑手，因此出场被取消", null));
                    }
                    break;
                }
            }
        }
        this.pendingReset = 10020;
    }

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

    private int totalCostOfType(int type) {
        Vector vector = getTilesInRange();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] cell = (int[]) vector.elementAt(i);
            Tile tile = gameState.map.tiles[cell[1]][cell[0]];
            if (tile != null && tile.getType() == type && gameState.map.isInside(tile.col, tile.row)) {
                total += tile.getCost();
            }
        }
        return total;
    }

    private void setZoom(int zoom) {
        this.backScratch[0] = menuHeight();
        this.backScratch[1] = 200;
        int[] scratch = this.backScratch;
        int clamped = GameState.clamp(zoom, scratch[0], scratch[1]);
        if (clamped != maxHp) {
            int oldProgress = progressPercent();
            int oldScroll = scrollMax();
            maxHp = clamped;
            // Keep the view centred on the same point when the size changes.
            setPosition(scrollX - (progressPercent() - oldProgress) / 2, scrollY - (scrollMax() - oldScroll) / 2);
            resetBounds();
        }
    }

    private boolean updateByMode() {
        int flag = 0;
        long now = System.currentTimeMillis();
        elapsedTime = GameState.clamp(now - lastTimeMillis, 0L, 1000L);
        lastTimeMillis = now;
        cursorMode = 10100;
        if (mode == 0) {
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
                        int[] cells = unit.rows[0];
                        int w = 15;
                        int h = 25;
                        if (unit.mode == 1) {
                            w = 21;
                            h = 31;
                        }
                        int ux = cells[5] - unit.hitOffsetX - w / 2;
                        int uy = cells[6] - unit.hitOffsetY - h;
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
                        int[] cells = unit.rows[0];
                        if (RectUtil.contains(mouseX, mouseY, cells[5] - unit.hitOffsetX - w / 2, cells[6] - unit.hitOffsetY - h, w, h)) {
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
                    placeCursor(selectedUnit.pixelX, selectedUnit.pixelY + 0 - 10);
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
                            return flag != 0;
                        }
                        if (selectedUnit.mode == 3) {
                            ActionKey action = new ActionKey(78);
                            action.unit = selectedUnit;
                            dispatch(action);
                            return flag != 0;
                        }
                        // A mode-1 unit with a target offers a choice in mode 7, where option 0
                        // acts on the target and option 1 on its horse.
                        if (selectedUnit.mode == 1 && selectedUnit.targetIndex != -1) {
                            setMode(7);
                            return flag != 0;
                        }
                        if (selectedUnit.mode == 1) {
                            if (selectedUnit.horse.isFoal) {
                                ActionKey action = new ActionKey(39);
                                action.cargo = selectedUnit.horse;
                                dispatch(action);
                                return flag != 0;
                            }
                            ActionKey action = new ActionKey(64);
                            action.cargo = selectedUnit.horse;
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
                        for (int i = 0; i < this.gameState.map.tileLists[64].size(); i++) {
                            Card other = (Card) this.gameState.map.tileLists[64].elementAt(i);
                            vector.addElement(other.entry);
                            if (card == other) {
                                action.index = vector.size() - 1;
                            }
                        }
                        action.tiles = new Tile[vector.size()];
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
            if (tile == null || buildCooldown > 0 && (tile.col != lastTileX || tile.row != lastTileY)) {
                buildCooldown = 0;
            }
            if (menuPanel.isFlagSet(1048576) && tile != null) {
                Building building = this.gameState.buildings[placingIndex];
                if (!blockedTiles[tile.row][tile.col]) {
                    return dispatch(ActionKey.message(buildErrorMessage(cellLevels[tile.row][tile.col])));
                }
                if (building.price > this.gameState.player.gold[0]) {
                    return dispatch(ActionKey.message(Strings.get("资金不足")));
                }
                Card card;
                Unit[] units;
                // The old card's units are copied before placeTile replaces the tile. Afterwards
                // they are put on the new card, and each one's home is repointed to it.
                if (building.hasFlag(262144) && tile.hasFlag(262144) && (card = tile.card()) != null) {
                    units = new Unit[card.units.length];
                    System.arraycopy(card.units, 0, units, 0, units.length);
                } else {
                    units = null;
                }
                this.gameState.resetSelection();
                this.gameState.spend(building.price, 1);
                this.gameState.playSound(15);
                int width = building.widthAt(orientation);
                int height = building.heightAt(orientation);
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        int x = tile.col - j;
                        int y = tile.row - i;
                        Tile t = this.gameState.map.tiles[y][x];
                        if (t.hasFlag(4)) {
                            if (!t.isOccupied(t.getType())) {
                                t.setType(t.getType(), t.getValue());
                            }
                        } else if (t.getType() == 65 && building.canBuild(orientation) && building.checkBuild(orientation) == 0 && !t.isOccupied(t.getType())) {
                            t.setType(t.getType(), t.getValue());
                        }
                    }
                }
                if (building.hasFlag(512)) {
                    this.gameState.buildings[placingIndex].durability = GameState.max(this.gameState.buildings[placingIndex].durability - 1, 0);
                }
                Tile placed = this.gameState.map.placeTile(placingIndex, tile.col, tile.row, false, orientation);
                if (units != null) {
                    Card newCard = placed.card();
                    newCard.units = new Unit[units.length];
                    for (int i = 0; i < units.length; i++) {
                        newCard.units[i] = units[i];
                        if (units[i] != null) {
                            units[i].home = newCard;
                        }
                    }
                }
                if (this.gameState.buildings[placingIndex].hasFlag(512) && this.gameState.buildings[placingIndex].durability <= 0) {
                    this.gameState.resetSelection();
                    setMode(0);
                } else {
                    selectBuilding(placingIndex, false, null, orientation);
                }
                lastTileX = tile.col;
                lastTileY = tile.row;
                buildCooldown = 40;
                clearSelection();
            } else if (GameState.isPressed(2)) {
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cancelRequested = true;
                cycleOrientation();
            }
        } else if (mode == 3) {
            this.gameState.map.refresh(this.gameState.player.stats[4], this.gameState.map.getCurrentTurn());
            updateCamera();
            if (menuPanel.isFlagSet(1048576)) {
                if (cursorX != -1) {
                    int cost = totalCostOfType(damageTaken);
                    if (cost > 0 && cost > this.gameState.player.gold[0]) {
                        flag = 1;
                    } else {
                        // The range's removal cost, shown and checked above, is charged as a
                        // single removal's is.
                        this.gameState.spend(cost, 1);
                        this.gameState.playSound(16);
                        Vector vector = getTilesInRange();
                        for (int i = 0; i < vector.size(); i++) {
                            int[] cell = (int[]) vector.elementAt(i);
                            Tile tile = this.gameState.map.tiles[cell[1]][cell[0]];
                            if (this.gameState.map.isInside(tile.col, tile.row)) {
                                if (tile.building().slot == damageTaken) {
                                    this.gameState.map.removeTile(tile);
                                } else if (tile.isFree() && tile.occupancy() == 0 && tile.groundType == damageTaken) {
                                    tile.prepare();
                                    tile.apply();
                                    this.gameState.map.markTile(tile.col, tile.row, 1, 1);
                                    tile.finish();
                                }
                            }
                        }
                        this.gameState.map.commit();
                        resetBounds();
                        prepareBoard();
                        clearSelection();
                    }
                } else {
                    Tile tile = getTileAtCursor();
                    if (tile != null && blockedTiles[tile.row][tile.col]) {
                        if (tile.hasFlag(1024)) {
                            damageTaken = tile.getType();
                            cursorX = tile.col;
                            cursorY = tile.row;
                        } else {
                            Building building = tile.building();
                            if (building.removeCost > 0 && !this.gameState.canAfford(building.removeCost)) {
                                flag = 1;
                            }
                            if (flag == 0) {
                                this.gameState.spend(building.removeCost, 1);
                                if (tile.hasFlag(512)) {
                                    int buildingIndex = tile.getType();
                                    this.gameState.buildings[buildingIndex].durability++;
                                }
                                this.gameState.playSound(16);
                                this.gameState.map.removeBuilding(tile, true);
                                prepareBoard();
                            }
                        }
                    }
                }
                if (flag != 0) {
                    return dispatch(ActionKey.message(Strings.get("资金不足")));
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
                if (cursorX == -1) {
                    if (tile != null) {
                        cursorX = tile.col;
                        cursorY = tile.row;
                        refresh();
                    }
                } else {
                    Building building = this.gameState.buildings[placingIndex];
                    int cost = countMatchingTiles();
                    if (cost > this.gameState.player.gold[0]) {
                        return dispatch(ActionKey.message(Strings.get("资金不足")));
                    }
                    this.gameState.playSound(15);
                    this.gameState.spend(cost, 1);
                    Vector vector = getTilesInRange();
                    for (int i = 0; i < vector.size(); i++) {
                        int[] cell = (int[]) vector.elementAt(i);
                        Tile t = this.gameState.map.tiles[cell[1]][cell[0]];
                        if (this.gameState.map.isInside(t.col, t.row)) {
                            if (canEnter(this.gameState.buildings[placingIndex].slot, t.col, t.row)) {
                                if (t.getType() != -1) {
                                    t.setType(t.getType(), t.getValue());
                                }
                                this.gameState.map.placeTile(placingIndex, cell[0], cell[1], false);
                            } else if (building.slot == 65 && t.isFree() && t.occupancy() == 0) {
                                if (t.groundType == 65) {
                                    t.prepare();
                                }
                                t.setType(65, this.gameState.map.getFlags(t.col, t.row, 65));
                                t.apply();
                                this.gameState.map.markTile(t.col, t.row, 1, 1);
                                t.finish();
                            }
                        }
                    }
                    this.gameState.map.commit();
                    resetBounds();
                    selectBuilding(placingIndex, false, null, orientation);
                    clearSelection();
                }
            } else if (GameState.isPressed(2)) {
                resetBounds();
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cycleOrientation();
            } else if (GameState.isPressed(16)) {
                this.gameState.resetSelection();
                cursorX = -1;
                cursorY = -1;
                // The right soft key gives back again once the start is dropped.
                refresh();
            }
        } else if (mode == 4) {
            cursorMode = 10200;
            updateCamera();
            cursorMode = 10201;
            Tile tile = getTileAtCursor();
            if (menuPanel.isFlagSet(1048576) && tile != null) {
                cursorMode = 10202;
                if (placingIndex != -1) {
                    if (blockedTiles[tile.row][tile.col]) {
                        Building building = this.gameState.buildings[placingIndex];
                        Tile origin = this.gameState.map.tiles[anchorRow][anchorCol];
                        Building originBuilding = origin.building();
                        Card originCard = origin.card();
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
                        if (tile.col == anchorCol && tile.row == anchorRow) {
                            if (tile.getValue() == orientation) {
                                prepareTrack(null);
                            } else {
                                this.gameState.map.locked = false;
                                this.gameState.map.removeBuilding(tile, true);
                                this.gameState.map.locked = true;
                                for (int i = 0; i < building.rows; i++) {
                                    for (int j = 0; j < building.cols; j++) {
                                        int x = tile.col - j;
                                        int y = tile.row - i;
                                        Tile t = this.gameState.map.tiles[y][x];
                                        if (t.hasFlag(4) && !t.isOccupied(t.getType())) {
                                            t.setType(t.getType(), t.getValue());
                                        }
                                    }
                                }
                                Tile placed = this.gameState.map.placeTile(building.slot, tile.col, tile.row, true, orientation);
                                Card placedCard = placed.card();
                                Building placedBuilding = placed.building();
                                placedBuilding.count--;
                                if (placedBuilding.hasFlag(262144)) {
                                    placedCard.units = new Unit[units.length];
                                    for (int i = 0; i < units.length; i++) {
                                        placedCard.units[i] = units[i];
                                        if (placedCard.units[i] != null) {
                                            placedCard.units[i].home = placedCard;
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
                                prepareTrack(null);
                            }
                        } else {
                            this.gameState.map.removeBuilding(origin, true);
                            this.gameState.playSound(15);
                            this.gameState.spend(5000, 1);
                            for (int i = 0; i < building.rows; i++) {
                                for (int j = 0; j < building.cols; j++) {
                                    int x = tile.col - j;
                                    int y = tile.row - i;
                                    Tile t = this.gameState.map.tiles[y][x];
                                    if (t.hasFlag(4) && !t.isOccupied(t.getType())) {
                                        t.setType(t.getType(), t.getValue());
                                    }
                                }
                            }
                            Tile placed = this.gameState.map.placeTile(building.slot, tile.col, tile.row, false, orientation);
                            Card placedCard = placed.card();
                            Building placedBuilding = placed.building();
                            placedBuilding.count--;
                            if (placedBuilding.hasFlag(262144)) {
                                placedCard.units = new Unit[units.length];
                                for (int i = 0; i < units.length; i++) {
                                    placedCard.units[i] = units[i];
                                    if (placedCard.units[i] != null) {
                                        placedCard.units[i].home = placedCard;
                                        if (state[i] == 6 || state[i] == 7) {
                                            units[i].applyStage(state[i]);
                                        }
                                    }
                                }
                            }
                            prepareTrack(null);
                            buildCooldown = 40;
                            clearSelection();
                        }
                    }
                } else if (blockedTiles[tile.row][tile.col]) {
                    if (5000L > this.gameState.player.gold[0]) {
                        return dispatch(ActionKey.message(Strings.get("资金不足")));
                    }
                    prepareTrack(tile);
                }
                cursorMode = 10203;
            } else if (GameState.isPressed(2)) {
                this.gameState.resetSelection();
                setMode(0);
            } else if (GameState.isPressed(9)) {
                cancelRequested = true;
                cycleOrientation();
            }
            cursorMode = 10204;
        } else if (mode == 7) {
            // Cycle between the two choices.
            if (!menuPanel.isHeld(65536) && !menuPanel.isHeld(131072)) {
                if (menuPanel.isHeld(262144) || menuPanel.isHeld(524288)) {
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
                    action.cargo = selectedUnit.horse;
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

    private void cycleOrientation() {
        Building building = gameState.buildings[placingIndex];
        // Steps to the orientation after the current one, wrapping around. With three entries, the
        // last one goes back to the first. If no entry matches, orientation is left unchanged.
        for (int i = 0; i < building.sequence.length; i++) {
            if (building.sequence[i][1] == orientation) {
                int[][] seq = building.sequence;
                i++;
                orientation = seq[i % building.sequence.length][1];
                break;
            }
        }
        if (mode == 4 && placingIndex != -1) {
            updateReachMap(gameState.map.tiles[anchorRow][anchorCol]);
        } else {
            updateReachMap(null);
        }
        clickCount = 0;
    }

    // Redraws the status header (date, clock, status icon and money) when a shown value changed.
    private void drawClock() {
        int totalSec = Game.currentTime();
        int totalMin = (totalSec / 60 / 30) * 30;
        int[] vs = Game.vars.values;
        long time = Game.vars.times[0];
        int statusIcon;
        if (Game.isRacing()) {
            statusIcon = 4;
        }
        else {
            statusIcon = GameState.season(vs[1]);
        }
        if (
                frameLimit != vs[0] ||
                        cursorRow != vs[1] ||
                        lastKind != totalMin ||
                        elapsed != time ||
                        transitionTimer != Integer.MAX_VALUE ||
                        counter != statusIcon) {
            DrawCanvas canv = GlCanvas.beginCanvas(Game.canvas);
            canv.reset();
            Game.hud.drawPart(canv, 0.0F, 0.0F, 4, 0);
            Game.hud.drawPart(canv, 24.0F, 0.0F, 4, 1);
            Game.hud.drawPart(canv, 133.0F, 0.0F, 4, 2);
            int x = Screen.getWidth() - 0x94 - 2;
            GameState.drawSprite(canv, x, 0, Game.hud.parts[4], 3, 0x94);
            Game.hud.drawPart(canv, x + 0x94, 0.0F, 4, 4);
            int numberOffset;
            if (!isWideFormat() && 100 <= Game.vars.values[0] + 1) {
                numberOffset = 10;
            }
            else {
                numberOffset = 0;
            }

            if (isWideFormat()) {
                Game.hud.drawPart(canv, 47.0F, 6.0F, 1, 0);
                Game.drawLabel(canv, 0x15, "", Game.vars.values[0] + 1, "",
                        45.0F, 6.0F, 0, 4);
            }
            else {
                Game.hud.parts[1].drawPart(canv, 28.0F, 7.0F, Game.fonts.base, 0);
                Game.drawValue(canv, 0x15, String.valueOf(Game.vars.values[0] + 1),
                        numberOffset + 0x3C, 7.0F, 0);
            }
            frameLimit = Game.vars.values[0];
            if (isWideFormat()) {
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
            int dem = (totalSec < 43200) ? 0 : 1;
            Game.hud.drawPart(canv, 99.0F, 2.0F, 45, dem);
            int hours = (totalMin / 60) % 12;
            int minutes = totalMin % 60;
            String padding = (minutes < 10) ? "0" : "";
            Game.drawLabel(canv, 0x16, "", hours, "", 116.0F, 11.0F, 0, 4);
            Game.drawLabel(canv, 0x16, padding, minutes, "", 137.0F, 11.0F, 0, 4);
            Game.fonts.drawPart(canv, 117.0F, 11.0F, 0x16, 10);
            lastKind = totalMin;
            if (transitionTimer == Integer.MAX_VALUE) {
                int playerFlag = GameState.season(Game.vars.values[1]);
                if (Game.isRacing()) {
                    playerFlag = 4;
                }
                Game.hud.drawPart(canv, 0.0F, 0.0F, 0x2C, playerFlag);
                counter = statusIcon;
            }
            else {
                if (Game.isRacing()) {
                    pathDirs[0] = 4;
                    pathDirs[1] = GameState.season(Game.vars.values[1]);
                }
                else {
                    pathDirs[0] = GameState.season(Game.vars.values[1]);
                    pathDirs[1] = 4;
                }

                // Slide the old status icon out and the new one in.
                canv.clipRect(1.0F, 2.0F, 22.0F, 19.0F);
                ++transitionTimer;
                int t = MathUtil.interpolate(0, 24, 0xF, transitionTimer, 50);
                Game.hud.drawPart(canv, 0.0F, t - 24, 0x2C, pathDirs[0]);
                Game.hud.drawPart(canv, 0.0F, t, 0x2C, pathDirs[1]);
                if (transitionTimer >= 15) {
                    transitionTimer = Integer.MAX_VALUE;
                }
                canv.restoreClip();
                counter = -1;
            }
            if (Game.vars.times[0] >= 0L) {
                canv.setColor(DrawCanvas.rgb(0, 0, 0));
            }
            else {
                canv.setColor(DrawCanvas.rgb(0xFF, 0, 0));
            }
            canv.drawNumberAt(formatYuan(Game.vars.times[0]),
                    Screen.getWidth() - 9, 6.0F, 4);
            elapsed = Game.vars.times[0];
            GlCanvas.endCanvas(canv);
        }
    }

    // Scrolls the back surface by the scroll delta and returns the rectangles that still need drawing.
    private int[][] updateDirtyRects() {
        int[][] rects = null;
        // drawnScrollX/drawnScrollY hold the scroll last drawn. No change returns null, meaning nothing
        // needs drawing.
        if (drawnScrollX != scrollX || drawnScrollY != scrollY) {
            DrawCanvas g = GlCanvas.beginCanvas(GameState.backScratchGraphics);
            int savedW = viewWidth;
            int savedH = viewHeight;
            try {
                viewWidth = progressPercent();
                viewHeight = scrollMax();
                boolean grayscale = (Game.vars.values[10] == 1);
                rects = dirtyRects;
                int color = highlightColor;
                if (grayscale) {
                    color = accentColor;
                }
                // MAX_VALUE in drawnScrollX requests a full repaint of the view instead of a
                // shifted copy.
                if (drawnScrollX == Integer.MAX_VALUE) {
                    rects[0][0] = baseTick;
                    rects[0][1] = headerHeight;
                    rects[0][2] = viewWidth;
                    rects[0][3] = viewHeight;
                    if (grayscale) {
                        GameState.backScratch.clear();
                    }
                    else {
                        g.setColor(color);
                        g.fillRect(baseTick, headerHeight, viewWidth,
                                viewHeight);
                    }
                }
                else {
                    int dx2 = drawnScrollX - scrollX;
                    int dy2 = drawnScrollY - scrollY;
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
                    if (sw < 0 || sh < 0) {
                        rects[0][0] = baseTick;
                        rects[0][1] = headerHeight;
                        rects[0][2] = viewWidth;
                        rects[0][3] = viewHeight;
                        ++n;
                    }
                    else {
                        if (dx2 != 0 || dy2 != 0) {
                            g.copyRegion(sx, sy, sw, sh, dx2, dy2);
                        }

                        if (dx2 < 0) {
                            rects[n][0] = viewWidth - adx;
                            rects[n][1] = headerHeight;
                            rects[n][2] = adx;
                            rects[n][3] = viewHeight;
                            ++n;
                        }
                        else if (dx2 > 0) {
                            rects[n][0] = 0;
                            rects[n][1] = headerHeight;
                            rects[n][2] = adx;
                            rects[n][3] = viewHeight;
                            ++n;
                        }

                        if (dy2 < 0) {
                            rects[n][0] = baseTick;
                            rects[n][1] = headerHeight + viewHeight - ady;
                            rects[n][2] = viewWidth;
                            rects[n][3] = ady;
                            ++n;
                        }
                        else if (dy2 > 0) {
                            rects[n][0] = baseTick;
                            rects[n][1] = headerHeight;
                            rects[n][2] = viewWidth;
                            rects[n][3] = ady;
                            ++n;
                        }

                    }

                    // In grayscale mode the strips are returned cleared (the sky shows through), not
                    // filled.
                    if (!grayscale) {
                        g.setColor(color);
                        for (int i = 0; i < n; ++i) {
                            g.fillRect(rects[i][0], rects[i][1],
                                    rects[i][2], rects[i][3]);
                        }

                    }
                    else {
                        for (int i = 0; i < n; ++i) {
                            g.clearRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
                        }
                    }
                }

                drawnScrollX = scrollX;
                drawnScrollY = scrollY;
            }            finally {
                GlCanvas.endCanvas(g);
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
        zoom = GameState.clamp(elapsedTime / 50.0F, 1.0F, 2.0F);
        int panStep = 0;
        int zoomStep = 0;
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
        if (!panUp && !panDown && !panLeft && !panRight && (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                && Screen.hasFlag(17) && !dragging && backBufferGraphics) {
            int mx = Screen.mouseX;
            int my = Screen.mouseY;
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

                int fdx2 = (int) cameraOffset.x;
                int fdy2 = (int) cameraOffset.z;
                cameraOffset.add(-fdx2, 0.0F, -fdy2);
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
                Game.vars.values[4] = GameState.clamp(
                        Game.vars.values[4] + dx, ag.left, limitX - 6);
                Game.vars.values[5] = GameState.clamp(
                        Game.vars.values[5] + dy, ag.top, limitY - 6);
                scrollX = GameState.clamp(dx + scrollX, ag.left,
                        limitX - progressPercent());
                scrollY = GameState.atLeast(scrollY + dy, ag.top);
                scrollY = GameState.atMost(scrollY,
                        limitY - scrollMax());
            }
            else {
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
            actionPoints = GameState.atLeast(actionPoints - 1, 0);
        }

        return moved;
    }

    private Tile getTileAtCursor() {
        int[] p = findCursorTile();
        return Game.map.inBounds(p[0], p[1])
                ? Game.map.tiles[p[1]][p[0]]
                : null;
    }

    // Finds the cell under the cursor, letting a raised neighbouring tile take the hit.
    private int[] findCursorTile() {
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
        return cursorPos;
    }

    // Collects the occupied tiles on the straight line from the range start to the cursor.
    private Vector getTilesInRange() {
        int[] ep = findCursorTile();
        Vector result = new Vector();
        if (cursorX != -1) {
            int minCol = GameState.min(cursorX, ep[0]);
            int minRow = GameState.min(cursorY, ep[1]);
            int maxCol = GameState.max(cursorX, ep[0]);
            int maxRow = GameState.max(cursorY, ep[1]);
            int startCol, endCol, startRow, endRow, direction;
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
        Building bld = Game.buildings[placingIndex];
        int count = 0;

        for (int i = 0; i < range.size(); ++i) {
            int[] entry = (int[]) range.elementAt(i);
            Tile t = Game.map.tiles[entry[1]][entry[0]];
            if (
                    (Game.map.hasCell(t.col, t.row)
                            && canEnter(bld.slot, t.col,
                            t.row))
                            || (bld.slot == 65 && t.isPassable()
                            && t.getOccupancy() == 0
                            && t.groundType != 65)) {
                count += Game.buildings[placingIndex].price;
            }
        }

        return count;
    }

    private void clearSelection() {
        if (mode != 3 && placingIndex != -1
                && Game.buildings[placingIndex].selected) {
            Game.buildings[placingIndex].selected = false;
        }

    }

    public final void selectUnit(Unit unit) {
        selectedUnit = unit;
        activeRide = unit;
        activeTile = null;
        panStep = 0;
        cursorX1 = Game.vars.values[4];
        cursorY1 = Game.vars.values[5];
        setMode(5);
        flagged = true;
    }

    @Override
    public final void onPaint(DrawCanvas g) {
        super.onPaint(g);
        viewWidth = Screen.getWidth() - baseTick;
        viewHeight = Screen.getHeight() - headerHeight;
        state = 2;
        cursorMode = 0;
        int value = GameState.clamp(maxHp, menuHeight(), 240);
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
        animTick = 0;
        cachedLeft = 0;
        Game.pathQueue.removeAllElements();
        LabelLayout.enable();
        updateCursorRange();
        if (bonusAmount > 0) {
            bannerTimer = 10;
        }
        else {
            bannerTimer = 0;
        }

        DisplaySettings.setOrientation(Game.config.values[16]);
        super.applySetting(393216, super.getStatusValue(393216, 0));
        centerCursor();
        return true;
    }

    public final boolean prepareTrack(Tile tile) {
        MapGrid grid = Game.map;
        int gw = grid.columns();
        int gh = grid.rows();
        if (blockedTiles == null || blockedTiles.length != gh || blockedTiles[0].length != gw) {
            blockedTiles = new boolean[gh][gw];
        }
        if (cellLevels == null || cellLevels.length != gh || cellLevels[0].length != gw) {
            cellLevels = new int[gh][gw];
        }
        if (tile == null) {
            for (int gy = 0; gy < blockedTiles.length; gy++) {
                for (int gx = 0; gx < blockedTiles[gy].length; gx++) {
                    blockedTiles[gy][gx] = false;
                    Tile cell = grid.tiles[gy][gx];
                    if (cell != null && cell.hasFlag(2048)) {
                        blockedTiles[gy][gx] = true;
                    }
                }
            }
            if (initialSelectable == null || initialSelectable.length != gh || initialSelectable[0].length != gw) {
                initialSelectable = new boolean[gh][gw];
            }

            for (int gy = 0; gy < initialSelectable.length; gy++) {
                for (int gx = 0; gx < initialSelectable[gy].length; gx++) {
                    initialSelectable[gy][gx] = blockedTiles[gy][gx];
                }
            }

            // -1 in anchorCol, anchorRow and placingIndex means there is no start tile. The mode 4 confirm in case
            // 5 requires placingIndex and anchorCol to differ from -1.
            anchorCol = -1;
            anchorRow = -1;
            placingIndex = -1;
        } else {
            Tile start = tile.copy();
            anchorCol = start.col;
            anchorRow = start.row;
            placingIndex = start.index();
            selectBuilding(placingIndex, false, start, start.getSlot());
            canScroll = false;
        }
        setMode(4);
        selectedUnit = null;
        flagged = false;
        activeRide = null;
        damageDealt = 0;
        dragging = false;
        return true;
    }


    @Override
    public final boolean handleEvent(InputEvent e2) {
        boolean result = false;
        if (e2.source.kind == 17) {
            int type = e2.action;
            int wx = scrollX + e2.x * 100 / safeMaxHp();
            int wy = scrollY + (e2.y - headerHeight) * 100 / safeMaxHp();
            float dx = (float) (e2.dx * 100 / safeMaxHp());
            float dy = (float) (e2.dy * 100 / safeMaxHp());
            switch (type) {
                case 0: {
                    moveCalc.clear();
                    cameraVelocity.set(0f, 0f, 0f);
                    backBuffer = true;
                    backBufferGraphics = false;
                    actionPoints = 40;
                    px = e2.x;
                    py = e2.y;
                    dragging = false;
                    isLocked = true;
                    pulseTicks = 0;
                    if (mode == 0) {
                        Game.cursorState.values[4] = wx;
                        Game.cursorState.values[5] = wy;
                        needsCenter = true;
                        Unit touched = null;
                        int mx = Game.cursorState.values[4];
                        int my = Game.cursorState.values[5];

                        for (int i = 0; i < Game.units.size(); ++i) {
                            Unit unit = (Unit) Game.units.elementAt(i);
                            if (!unit.visible || !unit.isVisible()) {
                                continue;
                            }
                            int[] frame = unit.rows[0];
                            int sx = unit.hitOffsetX;
                            int sy = unit.hitOffsetY;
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

                            int x1 = frame[5] - sx - w / 2;
                            int y1 = frame[6] - sy - h;
                            boolean inside = x1 < mx && mx < x1 + w && y1 < my && my < y1 + h;
                            if (!inside || !unit.isCollidable()) {
                                continue;
                            }
                            float fx = unit.footX;
                            float fy = unit.footY;
                            int ax = (int) (fx - (float) mx);
                            int ay = (int) (fy - 15.0f - (float) my);
                            if (ax * ax + ay * ay < Integer.MAX_VALUE) {
                                touched = unit;
                            }
                            break;
                        }

                        // An empty tap clears the selection only over a tile with flag 256, or
                        // once animSpeed has run down to zero or below.
                        if (touched == null) {
                            if (selectedUnit != null) {
                                int[] ipos = findCursorTile();
                                if (Game.map.isInBounds(ipos[0], ipos[1]) && Game.map.tiles[ipos[1]][ipos[0]].hasFlag(256)) {
                                    selectedUnit = null;
                                }

                                if (animSpeed <= 0) {
                                    selectedUnit = null;
                                }
                            }
                            break;
                        }

                        if (touched != null && selectedUnit != touched) {
                            selectedUnit = touched;
                            // A new selection starts animSpeed at 6 and posts event 2 carrying
                            // the unit.
                            animSpeed = 6;
                            flagged = false;
                            EventQueue.post(2, 0, 0, -1, null).data = selectedUnit;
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
                            boolean hit = RectUtil.contains(sx, sy, left, top, bottomRight[0] - left, bottomRight[1] - top);
                            if (!hit) {
                                break;
                            }
                        }

                        backBufferGraphics = true;
                        backBuffer = false;
                        if (mode == 2 && cursorX == -1) {
                            moveCalc.add(new int[]{0, 0});
                            GlCanvas.pressKey(1048576);
                        }
                    }
                    break;
                }
                case 1: {
                    if (moveCalc.size > 0 && backBuffer) {
                        int[] first = (int[]) moveCalc.items[0];
                        cameraVelocity.set((int) dx - first[0], 0.0F, (int) dy - first[1]);
                        cameraOffset.set(0f, 0f, 0f);
                    }
                    backBuffer = false;
                    break;
                }
                case 5: {
                    if (moveCalc.size == 0) {
                        if (mode == 0) {
                            if (selectedUnit != null) {
                                if (flagged) {
                                    int sx = scrollX + e2.x * 100 / safeMaxHp();
                                    int sy = scrollY + (e2.y - headerHeight) * 100 / safeMaxHp();
                                    int px = (int) selectedUnit.footX;
                                    int py = (int) (selectedUnit.footY - selectedUnit.elevation - selectedUnit.headHeight());
                                    if (selectedUnit.isCollidable()) {
                                        boolean hit = RectUtil.contains(sx, sy, px - 13, py - 38, 26, 38);
                                        if (hit) {
                                            GlCanvas.pressKey(1048576);
                                        }
                                    }
                                } else {
                                    Game.cursorState.values[4] = scrollX + progressPercent() / 2;
                                    Game.cursorState.values[5] = scrollY + scrollMax() / 2;
                                    selectUnit(selectedUnit);
                                    if (!BitUtil.has(Game.cursorState.values[6], 32768)) {
                                        if (selectedUnit.mode == 1) {
                                            dispatch(ActionKey.text("马匹追踪开始。<br>在这之后，再次点击可查看马的详细情报。", ""));
                                        } else {
                                            dispatch(ActionKey.text("人物追踪开始。<br>在这之后，再次点击可查看人物的详细情报。", ""));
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
                            boolean movedTile = mode == 4 && placingIndex != -1 && anchorCol != -1 && cursorTile != null && blockedTiles[cursorTile.row][cursorTile.col] && (cursorTile.col != anchorCol || cursorTile.row != anchorRow);
                            if (mode != 1 || cursorTile == null || !blockedTiles[cursorTile.row][cursorTile.col]) {
                                if (mode != 4) {
                                    break;
                                }

                                if (!movedTile) {
                                    break;
                                }
                            }

                            int[] ipos = findCursorTile();
                            if (Game.map.isInBounds(ipos[0], ipos[1])) {
                                EventQueue.post(3, 0, 0, -1, null).data = new int[]{ipos[0], ipos[1], placingIndex, orientation};
                            }
                            break;
                        }

                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                            break;
                        }

                        wx = scrollX + e2.x * 100 / safeMaxHp();
                        wy = scrollY + (e2.y - headerHeight) * 100 / safeMaxHp();
                        int[] tilex = Game.map.pickTile(wx, wy);
                        if (Game.map.isInBounds(tilex[0], tilex[1])) {
                            Game.cursorState.values[4] = scrollX + progressPercent() / 2;
                            Game.cursorState.values[5] = scrollY + scrollMax() / 2;
                            Tile tapped = Game.map.tiles[tilex[1]][tilex[0]];
                            selectedUnit = null;
                            activeRide = null;
                            activeTile = tapped;
                            panStep = 0;
                            cursorX1 = Game.cursorState.values[4];
                            cursorY1 = Game.cursorState.values[5];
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
                        if (needsCenter) {
                            placeCursor(scrollX + progressPercent() / 2, scrollY + scrollMax() / 2);
                            needsCenter = false;
                        }

                        if (dx * dx + dy * dy > 625.0f) {
                            dragged = true;
                        }

                        actionPoints = 0;
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                            setPosition(scrollX - (int) dx, scrollY - (int) dy);
                        } else {
                            placeCursor(Game.cursorState.values[4] - (int) dx, Game.cursorState.values[5] - (int) dy);
                        }
                    }

                    if (backBufferGraphics) {
                        Game.cursorState.values[4] = wx;
                        Game.cursorState.values[5] = wy;
                        needsCenter = true;
                    }

                    if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                        actionPoints = 40;
                    }

                    // keeps the last five drag deltas, newest first
                    int[] delta;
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
                    // The stored zoom stays within menuHeight() and 240. Values above 100 are shifted
                    // down by 40 before wrapping, so 180 becomes 140 before the wrap.
                    this.targetY = GameState.clamp(this.targetY + e2.wheel, menuHeight(), 240);
                    int tmp = this.targetY;
                    if (tmp > 100) {
                        tmp -= 40;
                        tmp = GameState.atLeast(tmp, 100);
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

	@Override
	public final boolean onUpdate() {
		super.onUpdate();

		int speedUp = 1;
		this.state = 1;
		this.cursorMode = 0;
		this.cursorMode = 2000;
		if (controller.getFps() <= 10) {
			speedUp = 2;
		}
		if (mode == 6) {
			anchorIndex += speedUp;
			if (anchorIndex <= 5) {
				state = -1;
				return true;
			}
			setMode(0);
		}

		{
			// Removes references a layer-64 card still holds to units whose home now points
			// elsewhere, so each unit is listed only by the card holding it.
			for (int i = 0; i < gameState.mapGrid.layers[64].size(); ++i) {
				Card ps = (Card) gameState.mapGrid.layers[64].elementAt(i);
				if (ps.units != null) {
					for (int j = 0; j < ps.units.length; ++j) {
						Unit csp = ps.units[j];
						if (csp != null) {
							if (csp.home != ps) {
								ps.units[j] = null;
							}
						}
					}
				}
			}
		}
		this.cursorMode = 2002;

		gameState.advance(1);
		this.cursorMode = 2003;
		this.cursorMode = 2004;
		this.cursorMode = 2005;
		Trainee tr = null;
		int getit = 1;
		if (gameState.vars.ints[11] == 1) {
			getit = 2;
		}
		if (mode != 0) {
			getit = 1;
		}
		cursorMode = 2006;
		if (-1 != gameState.vars.ints[18]) {
			tr = gameState.trainees[gameState.vars.ints[21]];
			cursorMode = 2007;

			if (gameState.vars.ints[48] == 1) {
				for (int i = 0; i < gameState.playerSlots.length; ++i) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
					// Each grade value has one bit in ints[49], so it is announced at most once
					// while that bit stays set. Java masks the shift to five bits, so grade 32
					// would reuse bit 0.
					int bit = 0x1 << h.grade;
					if ((gameState.vars.ints[49] & bit) == 0) {
						gameState.vars.ints[49] |= bit;
						if (h.grade == 2) {
							if (!gameState.isDone(225)) {
								gameState.addMessage(225,
										h.name + "\t" + localize(Trainee.raceNames[h.grade]));
							} else {
								gameState.addMessage(141,
										h.name + "\t" + localize(Trainee.raceNames[h.grade]));
							}
						} else if (h.grade > 2) {
							gameState.addMessage(140,
									h.name + "\t" + localize(Trainee.raceNames[h.grade]));
						}
					}
				}
				for (int i = 0; i < gameState.trainees.length; ++i) {
					Trainee t = gameState.trainees[i];
					if (t.phase == 0 && t.hasFlag(2)) {
						boolean satisfied = false;
						for (int j = 0; j < gameState.playerSlots.length; ++j) {
							Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[j][0]);
							if (h.grade == t.tier) {
								satisfied = true;
							}
							if (satisfied)
								break;
						}
						if (satisfied) {
							int kv[] = { 13, i };
							gameState.addEvent(kv, 0, null, 200);
						}
					}
				}

				if (!gameState.isDone(166)) {
					for (int i = 0; i < gameState.playerSlots.length; ++i) {
						Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
						if (h.grade >= 6) {
							gameState.vars.ints[6] = gameState.vars.ints[6] | (1 << 8);

							gameState.addMessage(166, h.name);
							break;
						}
					}
				}

				for (int i = 0; i < gameState.playerSlots.length; ++i) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
					if (h.conditionTarget != -1) {
						int val = h.conditionTarget;
						// A conditionTarget of -1 means nothing is pending. It is cleared before
						// applyCondition, so the outcome applies once.
						h.conditionTarget = -1;
						h.applyCondition(val);
						h.stats[1] = h.stats[1] * 95 / 100;
					}
				}
				if (gameState.vars.ints[18] == 0) {
					if (!gameState.isDone(209)) {
						gameState.addEvent(209,
								((Horse) gameState.horses.elementAt(gameState.vars.ints[61])).name, null);
					}
				}
				if (gameState.vars.ints[29] > 0) {
					int time = gameState.timeOfDay() + 1800;
					if (time < 32400 || 43200 <= time)
						time = 32400;

					int[][] indexList = tr.candidateRows();
					Vector lst = new Vector();
					for (int i = 0; i < indexList.length; ++i) {
						Apprentice h2 = gameState.characters[indexList[i][0]];
						if (h2.hasFlag(64)) {
							int n = 0;
							int ratio = h2.level * 100 / h2.power;
							if (ratio >= 10) {
								n = 100 + (ratio - 10) * 250 / 80;
							}
							if (n > 0) {
								int m = n % 100;
								n = n / 100;
								int a = ArrayUtil.random(100);
								if (a < m)
									n++;
								for (int j = 0; j < n; ++j) {
									lst.addElement(new Integer(indexList[i][0]));
								}
							}
						}
					}

					{
						// shuffle the queued entries
						for (int i = 0; i < lst.size(); ++i) {
							ArrayUtil.swap(lst, i, ArrayUtil.random(lst.size()));
						}
					}
					if (lst.size() > 0) {
						ScheduledEvent g = new ScheduledEvent();
						g.kind = 1;
						g.indices = lst;
						g.time = time;
						gameState.pendingGroups.addElement(g);
					}
				}
				if (!gameState.isDone(142) && !gameState.isDone(143)) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[0][0]);
					if (gameState.vars.ints[18] == 0) {
						gameState.addMessage(142, h.name);
					} else {
						gameState.addMessage(143, h.name);
					}
					gameState.seenFlags[143] = gameState.seenFlags[142] = 1;
				}

				if (tr.eventId != -1) {
					Chapter ce = gameState.chapters[tr.eventId];
					int phaseNo = 0;

					for (int i = 0; i < ce.courses.length; ++i) {
						if (ce.courses[i] == tr) {
							phaseNo = i + 1;
							break;
						}
					}
					for (int i = 0; i < gameState.playerSlots.length; ++i) {
						Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
						int count = h.countWinsIn(ce);
						if (phaseNo == 2 && count == 2) {
							gameState.addMessage(265, h.name);
							break;
						}
					}
				}
				if (tr.tier >= 6 && !gameState.isDone(264)) {
					if (gameState.vars.ints[18] == 0) {
						gameState.vars.ints[72] = 0;
					} else {
						gameState.vars.ints[72] += 1;
						if (gameState.vars.ints[72] > 0) {
							gameState.addMessage(264);
						}
					}
				}
				if (gameState.vars.ints[69] != -1) {
					if (GameState.canAct(this) && !gameState.isDone(235)) {
						gameState.addMessage(235,
								((Horse) gameState.horses.elementAt(gameState.vars.ints[69])).name);
					}
					gameState.vars.ints[69] = -1;
				}

			}
			cursorMode = 2013;

			tr.currentRow++;
			int n = tr.currentRow;
			if (n < tr.rowData.length) {
				int month = tr.cooldowns[n] + 1;
				if (n == tr.rowData.length - 1) {
					gameState.addEvent(0, formatLocalized("最终战在 <0>月 <1>", month + "\t" + tr.getLabel()));
				} else {
					gameState.addEvent(0, formatLocalized("下回挑战在 <0>月 <1>", month + "\t" + tr.getLabel()));
				}
			} else {
				if (tr.pendingRow == -1) {
					tr.pendingRow = gameState.vars.ints[18];
				} else if (tr.pendingRow > gameState.vars.ints[18]) {
					tr.pendingRow = gameState.vars.ints[18];
				}
				tr.startTurn(gameState.vars.ints[18] == 0);
				if (gameState.vars.ints[18] == 0) {
					tr.score += 1;
					Horse h = (Horse) gameState.horses.elementAt(gameState.vars.ints[61]);

					if (tr.score == 1) {
						if (gameState.meetsCondition(tr.effects)) {
							gameState.addEvent(tr.reactions, true, tr.name + "\t" + h.name, null, 0);
						} else {
							gameState.addEvent(tr.rewards, true, tr.name + "\t" + h.name, null, 0);
						}
						if (tr.energy > 0) {
							int kv[] = { 12, tr.energy };
							gameState.addEvent(kv, 3, formatLocalized("副奖『<co=0000C8><0></co>』<1>枚获得",
									"马奖牌\t" + tr.energy));
						}
						if (tr.table.length > 0) {
							for (int i = 0; i < tr.table.length; ++i) {
								Research res = gameState.researches[tr.table[i][0]];
								if (res.kind == 5) {
									if (gameState.unlocks.table[6][tr.slot + 100] != 1) {
										gameState.unlocks.table[6][tr.slot + 100] = 1;
										String str = "";
										if (tr.table[i][1] > 1)
											str = formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得",
													res.title + "\t" + tr.table[i][1]);
										else
											str = formatLocalized("副奖『<co=0000C8><0></co>』获得", res.title);
										int kv[] = { 22, tr.table[i][0], tr.table[i][1] };
										gameState.addEvent(kv, 3, str);
									}
								} else {
									if (res.remaining <= 0 || res.costs[6] == 0) {
										String str = "";
										if (tr.table[i][1] > 1)
											str = formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得",
													res.title + "\t" + tr.table[i][1]);
										else
											str = formatLocalized("副奖『<co=0000C8><0></co>』获得", res.title);
										int kv[] = { 22, tr.table[i][0], tr.table[i][1] };
										gameState.addEvent(kv, 3, str);
									}
								}
							}
						}
					}

					if (tr.hasFlag(8)) {
						tr.setPhase(2);
					}
				}
			}

			gameState.vars.ints[18] = -1;
			gameState.vars.ints[48] = 0;
			gameState.vars.ints[21] = -1;
			if (gameState.vars.strs[1].length() > 0) {
				String sv[] = StringUtil.split(gameState.vars.strs[1], "\t");
				for (int i = 0; i < sv.length; ++i) {
					String sv1[] = StringUtil.split(sv[i], ",");
					Horse h = (Horse) gameState.horses.elementAt(Integer.parseInt(sv1[0]));
					if (h.state == 2 && h.conditionTarget != 3) {
						Integer.parseInt(sv1[1]);
						int vid = ArrayUtil.random(4) + 2;
						int val = ArrayUtil.random(5) + 5;
						if (h.stats[vid] >= h.getCap(vid)) {
							val = val / 3;
							val = GameState.atLeast(val, 1);
						}
						int kv[] = { 26, h.slot, vid, val };
						gameState.addEvent(kv, 0, formatLocalized("<co=0,0,200><0></co>的<co=0,0,200><1></co> <co=0,0,200>+<2></co> 提升",
								h.name + "\t" + Horse.energyNames[vid] + "\t" + val));
					}
				}
			}
			gameState.vars.strs[1] = "";
			debugMode = true;
		}
		this.cursorMode = 2017;

		boolean u = true;

		if (GameState.isPressed(4)) {
			state = -1;
			u = dispatch(infoPanel);
		} else if (GameState.isPressed(3)) {
			state = -1;
			u = dispatch(new ActionKey(11));
		} else {
			if (GameState.isPressed(2)) {
				setMode(0);
			}
			boolean a4 = (dragged);
			dragged = false;
			if (a4)
				getit = 1;
			cursorMode = 2020;

			{
				for (int k = 0; k < getit * speedUp && GameState.canAct(this); ++k) {
					boolean bl = 0 < k;

					if (!bl || GameState.canAct(this))
						update(k);
				}
			}
			state = -1;
			animTick = (animTick + 1) % ((int) Integer.MAX_VALUE);
			if (lateFlag) {
				gameState.rebuild(true);
				lateFlag = false;
			}
		}
		return u;
	}

	@Override
	public final int getStatusValue(int a, int b) {
		return super.getStatusValue(a, b);
	}

	@Override
	public final boolean onPause() {
		super.onPause();
		gameState.reset();
		gameState.pendingGroups.removeAllElements();
		if (controller.indexOf(gameState.sceneRef) == -1) {
			application.exitApplication();
		}

		return true;
	}

	@Override
	public final void applySetting(int a, int b) {
		super.applySetting(a, b);
	}

	public final boolean openSlot(int slotIndex) {
		int mid = gameState.buildings[slotIndex].startOrientation;
		return selectBuilding(slotIndex, true, null, mid);
	}

	public final int progressPercent() {
		return ((Screen.getWidth() - baseTick) * 100) / safeMaxHp();
	}

	public final int offsetFromTop() {
		return baseTick - scrollX;
	}

	public final int remainingSlots() {
		return headerHeight - scrollY;
	}

	public final void resetBounds() {
		drawnScrollX = Integer.MAX_VALUE;
		drawnScrollY = Integer.MAX_VALUE;
	}

	public final void initView() {
		if (gameState.renderTarget != null) {
			gameState.canvas.release();
			gameState.renderTarget.release();
		}
		gameState.renderTarget = Offscreen.create(Screen.getWidth(), headerHeight);
		gameState.canvas = gameState.renderTarget.canvas();
		frameLimit = -1;
		cursorRow = -1;
		elapsed = -1L;
		lastKind = -1;
		counter = -1;

		gameState.canvas.setColor(DrawCanvas.rgb(0, 0, 0));
		gameState.canvas.setClip(0.0F, 0.0F, gameState.renderTarget.width(), gameState.renderTarget.height());
		resetBounds();
	}

	public final boolean prepareBoard() {
		setMode(3);
		cursorX = -1;
		cursorY = -1;
		if (blockedTiles == null || blockedTiles.length != gameState.mapGrid.rows()
				|| blockedTiles[0].length != gameState.mapGrid.columns()) {
			blockedTiles = (boolean[][]) Array.newInstance(boolean.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}
		if (cellValues == null || cellValues.length != gameState.mapGrid.rows()
				|| cellValues[0].length != gameState.mapGrid.columns()) {
			cellValues = (int[][]) Array.newInstance(int.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}

		{
			for (int i = 0; i < blockedTiles.length; ++i) {
				for (int j = 0; j < blockedTiles[i].length; ++j) {
					blockedTiles[i][j] = false;
					if (gameState.mapGrid.tiles[i][j] != null) {
						blockedTiles[i][j] = gameState.mapGrid.tiles[i][j].isBlocked() ? true : false;
					}
				}
			}
		}

		if (cachedGrid == null || cachedGrid.length != gameState.mapGrid.rows()
				|| cachedGrid[0].length != gameState.mapGrid.columns()) {
			cachedGrid = (boolean[][]) Array.newInstance(boolean.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}

		{
			// cachedGrid starts as a copy of blockedTiles.
			for (int i = 0; i < cachedGrid.length; ++i) {
				for (int j = 0; j < cachedGrid[i].length; ++j) {
					cachedGrid[i][j] = blockedTiles[i][j];
				}
			}
		}

		selectedUnit = null;
		flagged = false;
		activeRide = null;
		damageDealt = 0;
		dragging = false;
		return true;
	}

	public final void chooseRange() {
		selectedUnit = null;
		activeRide = null;
		panStep = 0;
		cursorX1 = gameState.vars.ints[4];
		cursorY1 = gameState.vars.ints[5];

		setMode(8);
		flagged = false;
		// Each row is {anchorX, anchorY, end, end}, and the ranges are inclusive spans.
		// For example, {7,5,13,6} gives attackCount 13-7+1 = 7 and attackRange 6-5+1 = 2. ints[52]
		// is advanced after each pick.
		int[] v = cursorFrames[GameState.min(gameState.vars.ints[52], cursorFrames.length - 1)];
		gameState.vars.ints[52] = gameState.vars.ints[52] + 1;

		anchorX = v[0];
		anchorY = v[1];
		attackCount = v[2] - v[0] + 1;
		attackRange = v[3] - v[1] + 1;

		controller.attach(this);

	}

	@Override
	public final String toString() {
		return "FarmForm:" + mode + "," + state + "," + cursorMode;
	}

    /**
     * Opens a task scene over the map and keeps it in infoPanel, where the next update reads back
     * its id. Several may be opened in one frame; the last one opened is shown first. No task
     * (infoPanel, which the first update clears) opens the info panel ActionKey(2, 5, 25) afresh,
     * so command 4 opens it at any time.
     */
    private boolean dispatch(ActionKey task) {
        infoPanel = task != null ? task : new ActionKey(2, 5, 25);
        return runActionKey(infoPanel);
    }

    /**
     * True while the map waits for input: mode 0, nothing followed or dragged, the view at rest
     * and the cursor idle counter run out. FrameTimer then slows the frame rate in power-save
     * mode 2.
     */
    public boolean isIdle() {
        return mode == 0 && !flagged && !dragging && actionPoints <= 0
                && cameraVelocity.x == 0.0F && cameraVelocity.z == 0.0F;
    }

    /**
     * Forces a full repaint of the map, as after a layout or orientation change.
     */
    public void invalidate() {
        resetBounds();
    }
}
