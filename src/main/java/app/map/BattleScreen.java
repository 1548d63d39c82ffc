package app.map;

import game.Unit;
import game.grid.MapGrid;
import game.grid.Tile;
import ralrarex.android.anim.motion.Motion;
import ralrarex.android.calc.MoveCalc;
import ralrarex.android.math.MathUtil;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.UiPanel;
import app.model.Building;
import app.model.Horse2;
import util.ArrayUtil;
import util.GameState;
import geom.visibility.LabelLayout;

public final class BattleScreen extends BaseForm {
    private static final int[][] modeRanges = new int[][]{{3, 4}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0}};
    private static int sharedTick = 0;
    public static int headerHeight = 23;
    private static int viewWidth = 240;
    /**
     * Computed once at class load from the value headerHeight has then, 240 - 23 = 217; later
     * changes to headerHeight do not update it.
     */
    private static int viewHeight = 240 - BattleScreen.headerHeight;
    public static boolean debugMode = false;
    private static final int[][] cursorFrames = new int[][]{{7, 5, 13, 6}, {5, 5, 6, 12}, {5, 3, 13, 4}, {3, 3, 4, 12}, {3, 1, 13, 2}, {1, 1, 2, 12}};
    private static int highlightColor = ColorUtil.rgb(89, 182, 50);
    private static int accentColor = ColorUtil.rgb(255, 0, 255);
    private static int[] sharedRect = new int[4];
    private static int[] sharedRect2 = new int[4];
    private AssignmentTask baseLayer;
    private AssignmentTask infoPanel;
    private int animStep;
    private int downX;
    private int downY;
    private int[] moodLevels;
    private int clickCount;
    private int cursorX;
    private int cursorY;
    private int state;
    private int animTick;
    private int moveRange;
    private int attackRange;
    private int lastTileY;
    private int lastTileX;
    private boolean active;
    private int bonusAmount;
    private int enemyRow;
    private int actionPoints;
    private int frameLimit;
    private int hoverIndex;
    private int dragX;
    private int targetY;
    private int anchorCol;
    private int anchorRow;
    private boolean dragging;
    private int baseTick;
    private int lastPickSlot;
    private boolean cancelRequested;
    private int cachedLeft;
    private boolean lateFlag;
    private boolean isLocked;
    private boolean backBufferGraphics;
    private long elapsed;
    private long lastTimeMillis;
    private int cachedTop;
    private int hoverRange;
    private boolean[][] blockedTiles;
    private int[][] cellLevels;
    private int bannerTimer;
    private boolean[][] blockedTilesIgnoringUnits;
    private int selectedIndex;
    private int pulseTicks;
    private int lastWeek;
    private int spareRows;
    private int attackPower;
    private int attackCount;
    private boolean needsCenter;
    private int columnCount;
    private int animSpeed;
    private int anchorX;
    private int anchorY;
    private int animFrame;
    private int damageTaken;
    private int damageDealt;
    private int dragY;
    private int scrollX;
    private Unit activeRide;
    private Tile activeTile;
    private int scrollY;
    private int menuIndex;
    private int menuOffset;
    private int[] pickScores;
    private boolean dragged;
    private boolean backBuffer;
    public int mode;
    public int cursor;
    public Unit selectedUnit;
    public boolean flagged;
    public int buildCooldown;
    public int cursorRow;
    public int lastKind;
    public int counter;
    public long elapsed2;
    public int maxHp;
    private float zoom = 1.0F;
    private int[] buffer;
    private int[] auxBuffer;
    private int[][] dayNightKeyframes;
    private int[] pathX;
    private int[] pathY;
    private int[][] dirtyRects;
    private Tile[] tileActors;
    private int[] cursorPos;
    private int[] cursorBuffer;
    private int[][] neighborOffsets;
    private Motion cameraVelocity;
    private Motion cameraOffset;
    private MoveCalc moveCalc;
    private int[] backScratch;
    private int[] backScratchGraphics;

    public BattleScreen() {
        super(2);
        this.buffer = new int[4];
        this.auxBuffer = new int[4];
        this.dayNightKeyframes = new int[][]{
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
        this.neighborOffsets = new int[][]{{0, 1}, {1, 0}, {1, 1}};
        this.cameraVelocity = new Motion();
        this.cameraOffset = new Motion();
        this.moveCalc = new MoveCalc();
        this.backScratch = new int[2];
        this.backScratchGraphics = new int[2];
    }

    private boolean notInMode6() {
        return mode != 6;
    }

    /**
     * Picks a horse at random by weight, spawns it as a unit at an entrance and sends it to the
     * opposite edge. Returns false when no horse has a positive weight. There must be at least one
     * entrance.
     */
    private boolean selectAllowed() {
        if (this.pickScores == null) {
            this.pickScores = new int[GameData.horses.length];
        }

        int[] weights = this.pickScores;
        // The array is reused between calls, so it is cleared. Horses that fail the status and
        // flag test keep weight 0 and cannot be picked.
        ArrayUtil.fill(weights, 0);
        Tile[] t = GameData.grid.entrances();
        int i = 0;
        // When queue 3 is empty, the first entrance is always used.
        if (GameData.queues[3].size() > 0) {
            i = ArrayUtil.random(t.length);
        }

        Tile tile = t[i];
        // Edge code for the entrance: minRow 2, maxRow 0, minCol 1, maxCol 3. A corner tile
        // matches the row tests first. An interior tile keeps 0.
        int j = 0;
        if (tile.row == GameData.grid.minRow) {
            j = 2;
        } else if (tile.row == GameData.grid.maxRow) {
            j = 0;
        } else if (tile.col == GameData.grid.minCol) {
            j = 1;
        } else if (tile.col == GameData.grid.maxCol) {
            j = 3;
        }

        // Offset along the next direction after j, doubled on x. Start and exit get the same
        // offset, so the path stays parallel to the edge line.
        int mx = GameState.directions[(j + 1) % 4][0] * 2;
        int my = GameState.directions[(j + 1) % 4][1] * 1;

        for (int k = 0; k < GameData.horses.length; ++k) {
            Horse2 horse = GameData.horses[k];
            if (horse.status == 1 && horse.hasFlag(64)) {
                // Integer stamina percent; 45 of 100 gives 45, which falls in the 30..59 band and
                // yields weight 20.
                int pri = horse.stamina * 100 / horse.maxStamina();
                int q = 10;
                if (pri >= 60) {
                    q = 30;
                } else if (pri >= 30) {
                    q = 20;
                }

                if (horse.fatigue > 0) {
                    q = MathUtil.interpolate(q, 0, 300, horse.fatigue, 0);
                }

                weights[k] = q;
            }
        }

        int picked = ArrayUtil.weightedPick(weights);
        if (picked == -1) {
            return false;
        } else {
            Horse2 horse = GameData.horses[picked];
            Unit unit = GameData.createUnit(3, horse.id);
            // j is always 0..3, so exit is always assigned below.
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

            // Falls back to the entrance index. A route point at the exit overrides it, and the
            // last match wins.
            unit.routeIndex = i;

            for (int r = 0; r < GameData.grid.routePoints.length; ++r) {
                int[] point = GameData.grid.routePoints[r];
                if (point[0] == exit.col && point[1] == exit.row) {
                    unit.routeIndex = r;
                }
            }

            int[] pos = tile.screenPos();
            unit.placeAt((float) (pos[0] + mx), (float) (pos[1] + my), j);
            int[] exitPos = exit.screenPos();
            unit.moveTo(exitPos[0] + mx, exitPos[1] + my);
            unit.activate();
            return true;
        }
    }

    private void updateCursorRange() {
        int deepest = 0;
        int count;
        // If session slot 19 names an event that is already assigned, the count is 0 and enemyRow
        // keeps its old value.
        if (GameData.session.values[19] != -1 && GameData.events[GameData.session.values[19]].assignedId != -1) {
            count = 0;
        } else {
            int[] idx = GameData.openEventIndices();
            count = idx.length;
            if (idx.length > 0) {
                // Uses the first open event's slot value minus 2.
                deepest = GameData.events[idx[0]].slots[0][2] - 1 - 1;
            }
        }

        this.bonusAmount = count;
        if (count > 0) {
            this.enemyRow = deepest;
        }
    }

    private int scaledSize() {
        return Display.width() > 240 ? 75 : 60;
    }

    /**
     * A non-positive maxHp falls back to 100 so scrollMax never divides by zero.
     */
    private int safeMaxHp() {
        return this.maxHp <= 0 ? 100 : this.maxHp;
    }

    private int scrollMax() {
        // Worked example: height 240 and header 23 give 217*100/100 = 217; with maxHp 200 the
        // result is 108.
        return (Display.height() - headerHeight) * 100 / this.safeMaxHp();
    }

    private Tile currentTile() {
        return this.getTileAtCursor();
    }

    private boolean isMenuState() {
        // True only for modes 0 through 4.
        return this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 0;
    }

    private void centerCursor() {
        // Session slots 4 and 5 receive the anchor offset by half of each span.
        GameData.session.values[4] = this.anchorX + this.progressPercent() / 2;
        GameData.session.values[5] = this.anchorY + this.scrollMax() / 2;
    }

    private int tileCost(int build_type, int ix, int iy, Tile ignore) {
        return tileCostChecked(build_type, ix, iy, ignore, false);
    }

    /**
     * Returns 0 when every cell accepts the building, 3 on a same-type cell or a flag-2048 cell,
     * and 1 otherwise. It stops at the first cell that fails, scanning row by row. The footprint
     * runs from (ix, iy) toward lower columns and rows. require_empty checks only the anchor cell.
     */
    private int tileCostChecked(int build_type, int ix, int iy, Tile ignore, boolean require_empty) {
        MapGrid grid = GameData.grid;
        Tile[][] tiles = grid.tiles;
        Building build = GameData.buildings[build_type];
        int dx_begin = build.width(this.hoverRange);
        int dy_begin = build.height(this.hoverRange);
        if (require_empty) {
            dy_begin = dx_begin = 1;
        }

        for (int dy = 0; dy < dy_begin; ++dy) {
            for (int dx = 0; dx < dx_begin; ++dx) {
                int x = ix - dx;
                int y = iy - dy;
                if (!grid.contains(x, y)) {
                    return 1;
                }

                Tile tile;
                Building build2;
                int build_type2;
                int build2_dx_end;
                int build2_dy_end;
                // The ignored tile's footprint is anchored the same way, at its own col and row,
                // and extends back by width-1 and height-1.
                if (ignore != null) {
                    build2 = ignore.building();
                    build2_dx_end = build2.width(ignore.rotation());
                    build2_dy_end = build2.height(ignore.rotation());
                    // cells covered by the ignored tile's own footprint are skipped
                    if (ignore.col - (build2_dx_end - 1) <= x && x <= ignore.col && ignore.row - (build2_dy_end - 1) <= y && y <= ignore.row) {
                        continue;
                    }
                }

                tile = tiles[y][x];
                if (tile == null) {
                    return 1;
                }

                build2 = tile.building();
                build_type2 = build2.typeId;
                // Type 3 buildings need a flat cell.
                if (build.typeId == 3 && !tile.isFlat()) {
                    return 1;
                }

                if (build_type2 == build.typeId) {
                    return 3;
                }

                // A cell must carry flag 4 or be floor. This is checked before the category rule.
                if (!build2.hasFlag(4) && !build2.isFloor()) {
                    return 1;
                }

                // Two category-1 buildings may share a cell.
                if (build.category == 1 && build2.category == 1) {
                    continue;
                }

                // With no allowed types, only flag-8192 cells pass.
                if (build.allowedTypes.length == 0) {
                    if (build2.hasFlag(8192)) {
                        continue;
                    }

                    return build2.hasFlag(2048) ? 3 : 1;
                }

                // With a list of allowed types, the occupying type must appear in it.
                if (ArrayUtil.indexOf(build.allowedTypes, build_type2) == -1) {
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
                if (rects[i][0] <= hitbox[0] + hitbox[2] && rects[i][1] <= hitbox[1] + hitbox[3] && rects[i][0] + rects[i][2] >= hitbox[0] && rects[i][1] + rects[i][3] >= hitbox[1]) {
                    mask |= 1 << i + 1;
                }
            }
        }

        return mask;
    }

    private void drawTileHits(int sx, int sy, int w_u, int h_u, Tile tile, int build_type, int cur_frac_val, int[][] hits_rects, int[] hitbox) {
        if (build_type != -1) {
            Building build = GameData.buildings[build_type];
            boolean island = build.hasFlag(2);
            build.loadFrames();
            // The shared buffer is overwritten for every frame entry, so results must not be kept
            // across iterations.
            int[] combined_hitbox = this.buffer;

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
                    // Worked example: a priority of -99950 becomes 101500 - 99950 = 1550.
                    pri = 101500 + pri;
                } else {
                    hit_type = 0;
                    if (hitbox[0] <= combined_hitbox[0] + combined_hitbox[2] && hitbox[1] <= combined_hitbox[1] + combined_hitbox[3] && hitbox[0] + hitbox[2] >= combined_hitbox[0] && hitbox[1] + hitbox[3] >= combined_hitbox[1]) {
                        hit_type = 1;
                    }
                }

                if (hit_type != 0) {
                    // The key packs type, row and col as typeId*10000 + row*100 + col; type 5, row
                    // 12, col 7 gives 51207. Keys stay distinct only while row and col are below
                    // 100.
                    int hits_weapon = build.typeId * 10000 + tile.row * 100;
                    int[] results = this.computeFrames(hit_type, 3, tile.col + hits_weapon, pri + w_u, build.layer, cur_frac_val, sx, sy, h_u, hits[0]);
                    // A label index of -1 means the entry adds nothing to the label layout.
                    if (hits[2] != -1) {
                        for (int q = 0; q < results.length; ++q) {
                            if (results[q] != -1) {
                                LabelLayout.addEntry(q, sx, tile.level * 100, build.frameColors[hits[2]], results[q]);
                            }
                        }
                    }
                }
            }
        }

    }

    private void drawTile(Tile tile, UiPanel tileActor, int hp_eval, int are_hp, int hp_eval2, int retreat_eval) {
        this.drawUnitSprites(tile, tileActor, 1, hp_eval, are_hp, hp_eval2, retreat_eval, 0);
    }

    private void drawTileFull(Tile tile, UiPanel tileActor, int hp_eval, int are_hp, int hp_eval2, int retreat_eval, int alert, int lod_level_) {
        this.drawUnitSprites(tile, tileActor, hp_eval, are_hp, hp_eval2, retreat_eval, alert, lod_level_);
    }

}
