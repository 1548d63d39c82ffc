package app.map;

import app.model.Apprentice;
import app.model.Factor;
import app.model.FlaggedEntry;
import app.model.Horse;
import app.model.Research;
import game.ai.Card;
import game.ai.Unit;
import game.ai.world.MapGrid;
import game.ai.world.Tile;
import game.ai.world.TileEffect;
import util.ArrayUtil;
import util.GameState;
import java.util.Vector;

import ralrarex.android.math.Curve;
import ralrarex.android.motion.camera.CameraVelocity;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UrlLauncher;

/**
 * 地图界面
 */
public final class BattleScreen extends BaseForm {

    /**
     * Each row holds a pair of indexes into GameState.CONSTANTS, and the row number is the mode,
     * so only modes 0 to 8 have a row.
     */
    private static final int[][] CELL_OFFSETS = {{3, 4}, {0, 2}, {0, 2}, {0, 2},
            {0, 2}, {0, 0}, {0, 0}, {0, 2},
            {0, 0}};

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
     */
    private static int viewHeight = 240 - BattleScreen.headerHeight;

    public static boolean debugMode = false;

    private static final int[][] cursorFrames = {
            {7, 5, 13, 6},
            {5, 5, 6, 12},
            {5, 3, 13, 4},
            {3, 3, 4, 12},
            {3, 1, 13, 2},
            {1, 1, 2, 12}};

    private static int highlightColor = DrawCanvas.rgb(89, 182, 50);
    private static int accentColor = DrawCanvas.rgb(255, 0, 255);

    private ActionKey infoPanel;
    private ActionKey baseLayer;

    private int anchorIndex;
    private int animTick;
    private int[] cellFlags;
    private int cursorMode;
    private int cursor;
    private int animFrame;
    private boolean cancelRequested;
    private int selectedIndex;

    /**
     * 高亮块
     */
    private int anchorX, anchorY;

    private int attackCount;
    private int attackRange;

    private boolean dragging;
    private int animStep;
    private int pickedIndex;
    private boolean active;

    /**
     * 视图左上角坐标
     */
    private int viewX;
    private int viewY;

    private int attackPower;
    private int moveRange;
    private int actionPoints;

    private Unit activeRide;
    private Tile activeTile;

    private int panStep;
    private int cursorX;
    private int cursorY;

    private int[] slotIndexes;

    public int mode;
    public int buildCooldown;

    /**
     * 目标单位
     */
    public Unit selectedUnit;

    public boolean flagged;
    public int frameLimit;
    public int counter;
    public int lastKind;
    public long disabledUntil;
    public int clickCount;

    private float zoom = 1.0F;
    private int[] rect = new int[4];
    private int[][] gridCells;

    private CameraVelocity cameraVelocity;

    /**
     * 以指定坐标为焦点移动视图
     */
    private void placeCursor(int x, int y) {
        // The focus in record values 4 and 5 is clamped to the grid, staying 6 short of the right
        // and bottom edges. The view origin is then centred on it and kept inside the grid. With
        // grid.left 0, width 100 and x 200, the focus becomes 94.
        MapGrid grid = Game.map;
        int right = grid.left + grid.width;
        int bottom = grid.top + grid.height;
        Game.record.values[4] = GameState.clamp(x, grid.left, right - 6);
        Game.record.values[5] = GameState.clamp(y, grid.top, bottom - 6);
        this.viewX = GameState.clamp(Game.record.values[4] - progressPercent() / 2, grid.left, right - progressPercent());
        // The lower bound is applied before the upper one, so when the grid is shorter than
        // scrollMax() the upper bound wins.
        this.viewY = GameState.atLeast(Game.record.values[5] - scrollMax() / 2, grid.top);
        this.viewY = GameState.atMost(this.viewY, bottom - scrollMax());
    }

    /// <summary>
    /// 每帧更新地图界面
    /// </summary>
    private boolean update(int pass) {
        boolean result = true;
        // The view size is re-read every frame, with baseTick taken off the width.
        viewWidth = Screen.width() - baseTick;
        viewHeight = Screen.height() - BattleScreen.headerHeight;
        // cursorMode is overwritten with increasing markers through the frame, so its value shows
        // how far the last frame got.
        this.cursorMode = 1;
        Game.pickId = -1;
        Game.pickObject = null;
        Game.pickTarget = null;
        Game.pickInfo = null;
        Game.pickIndex = -1;
        Game.pickSlot = -1;
        this.cursorMode = 2;
        if (infoPanel != null) {
            // While a panel is open, only pass 0 handles it, and later passes return true at once.
            if (pass > 0) {
                return result;
            }
            marketCheck: {
                try {
                    // Only panel id 100 opens the store page. The finally clears the panel for
                    // every id, even if the launch throws, so a panel is handled once.
                    if (infoPanel.id != 100) {
                        break marketCheck;
                    }
                    SceneManager.closeTop();
                    String packageName = IApplication.getActivity().getPackageName();
                    // The last character of the package name is dropped.
                    UrlLauncher.open("market://details?id=" + packageName.substring(0, packageName.length() - 1));
                } finally {
                    infoPanel = null;
                }
                return result;
            }
        }
        this.cursorMode = 3;
        if (infoPanel == null) {
            if (pass > 0 && SceneManager.current() != this) {
                result = false;
            } else {
                // The modulo wraps anchorIndex to 0 at Integer.MAX_VALUE instead of letting it
                // overflow.
                this.anchorIndex = (this.anchorIndex + 1) % Integer.MAX_VALUE;
                int hour = Game.hour();
                this.cursorMode = 4;
                // Until flag 100 is set, event 100 is triggered every frame and nothing else
                // updates.
                if (!Game.hasFlag(100)) {
                    Game.triggerEvent(100, Game.record.texts[0], null);
                    result = false;
                } else {
                    // The selection is dropped when its unit reaches state 8 or 1 or is no longer
                    // in Game.units.
                    if (this.selectedUnit != null && (this.selectedUnit.state == 8 || this.selectedUnit.state == 1 || Game.units.indexOf(this.selectedUnit) == -1))
                        this.selectedUnit = null;

                    // Mode 5 and dragging pan from (cursorX, cursorY) to the ride or tile over
                    // panStep 0 to 5. At step 6, mode 5 returns to mode 0 and dragging ends. A
                    // tile target is offset by 30 and 15 from its screen position. A ride target
                    // is raised by 10 plus its elevation.
                    if (this.mode == 5 || dragging) {
                        int tmpCoordX, tmpCoordY;
                        if (activeRide != null) {
                            tmpCoordX = (int) activeRide.x;
                            tmpCoordY = (int) activeRide.y - 10 - activeRide.elevation + 0;
                        } else {
                            Tile cur = activeTile;
                            tmpCoordX = cur.screenX() + 30;
                            tmpCoordY = cur.screenY() + 15;
                        }
                        this.placeCursor(Curve.interpolate(cursorX, tmpCoordX, 5, this.panStep, 0), Curve.interpolate(cursorY, tmpCoordY, 5, this.panStep, 0));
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
                            // The pan target is the middle tile along the longer side of the area.
                            // For a 6 by 2 area anchored at column 10, row 4, it is column 13, row
                            // 4. For a 2 by 6 area at the same anchor, it is column 10, row 7.
                            if (attackCount > attackRange) {
                                tmp = grid.tiles[anchorY][anchorX + attackCount / 2];
                            } else {
                                tmp = grid.tiles[anchorY + attackRange / 2][anchorX];
                            }

                            int a2 = tmp.centerX;
                            int b2 = tmp.centerY;

                            // The mode 8 sequence is driven by panStep. Steps 0 to 9 pan toward
                            // the middle tile, step 20 clears the area and rebuilds its border,
                            // and step 30 or later finishes.
                            if (this.panStep <= 9) {
                                this.placeCursor(Curve.interpolate(this.cursorX, a2, 8, this.panStep, 0), Curve.interpolate(cursorY, b2, 8, this.panStep, 0));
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
                                // The grid's minimum column and row grow to include the cleared
                                // area before the border is rebuilt around it.
                                if (anchorX < grid.minCol) {
                                    grid.minCol = anchorX;
                                }
                                if (anchorY < grid.minRow) {
                                    grid.minRow = anchorY;
                                }
                                // Both border loops run with updateEnabled off, and it is switched
                                // back on after them.
                                Game.map.updateEnabled = false;
                                // The border loops read column minCol - 1 and row minRow - 1, so
                                // the cleared area must never start at column or row 0. Every
                                // border tile that is not already type 58 is cleared and replaced
                                // with type 58.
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
                            // The cursor is re-centred on the current view before returning to
                            // mode 0, event 162 and the finished notice.
                            if (this.panStep >= 30) {
                                grid.recalculate();
                                this.placeCursor(this.viewX + viewWidth / 2, this.viewY + viewHeight / 2);
                                this.setMode(0);
                                Game.triggerEvent(162, null, null);
                                SceneManager.onFinished(this);
                            }
                            this.panStep++;
                        }
                        if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 8 || this.mode == 8) {
                            Game.tickWorld();
                            Game.tickEffects();
                        }
                        if (this.mode == 0) {
                            // debugMode is a one-shot request that clears the selection once and
                            // is then reset.
                            if (BattleScreen.debugMode) {
                                this.clearSelection();
                                BattleScreen.debugMode = false;
                            }
                            this.cursorMode = 12;
                            int heroa = 0;
                            // Each horse with status 2 that is not away and has no unit gets one,
                            // placed at the first entrance. The first unit spawned this frame gets
                            // behaviour 0, and each later one follows at 20 per position. A
                            // compact horse sits 5 closer, so at position 2 it follows at 35
                            // instead of 40.
                            for (int i = 0; i < Game.horses.size(); i++) {
                                Horse horse = (Horse) Game.horses.elementAt(i);
                                if (horse.status == 2 && !horse.away && Game.findUnit(horse) == null) {

                                    Unit u = Game.createUnit(1, horse.id + 1000);

                                    u.attach(horse);

                                    int[] a = Game.map.entrances()[0].position();

                                    u.setPosition((float) a[0], (float) a[1], 6);
                                    if (heroa == 0) {
                                        u.setBehavior(0);
                                    } else {
                                        int dis = heroa * 20;
                                        if (horse.compact) {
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
                            // The group is walked from the end, so removing a unit does not skip
                            // the next one if removeUnit takes it out of this group. son counts
                            // the removals.
                            for (int i = Game.unitGroups[1].size() - 1; i >= 0; i--) {
                                Unit u = (Unit) Game.unitGroups[1].elementAt(i);
                                if (u.horse.status != 2) {
                                    u.stop();
                                    u.clearPath();
                                    Game.removeUnit(u);
                                    son++;
                                }
                            }
                            // Apprentices continue the same heroa count as the horses. They
                            // therefore follow behind any horses spawned this frame, at 10 per
                            // position.
                            for (int i = 0; i < Game.apprentices.length; i++) {
                                Apprentice h2 = Game.apprentices[i];
                                if (h2.status == 2 && Game.findUnitById(h2.id) == null) {

                                    Unit u = Game.createUnit(0, h2.id);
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
                            // Units are refreshed only when something was spawned or removed this
                            // frame.
                            if (heroa > 0 || son > 0) {
                                Game.refreshUnits();
                            }
                            // Record value 41 is a countdown. Once it is at or below zero the roll
                            // is made every frame until it succeeds, and the countdown is then set
                            // back to 40.
                            if (--Game.record.values[41] <= 0) {
                                int hour2 = Game.hour();
                                int a2 = 0;
                                int a1 = 0;
                                for (int i = 0; i < Game.apprentices.length; i++) {
                                    Apprentice h2 = Game.apprentices[i];
                                    if (h2.hasTrait(64)) {
                                        a1 += h2.power();
                                        a2 += h2.level;
                                    }
                                }
                                // rate is a percentage applied to chance, interpolated between 110
                                // and 90 from the summed power and level of apprentices with trait
                                // 64. The roll succeeds with 1 in max(chance * rate / 100, 1).
                                // Examples: hour 10 with rate 100 gives 1 in 84, and hour 2 with
                                // rate 90 gives 1 in 324. Hours 5, 17 and 18 use 120.
                                int rate = Curve.interpolate(110, 90, a1, a2, 80);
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
                            for (int i = 0; i < Game.apprentices.length; i++) {
                                if (Game.apprentices[i].cooldown > 0) {
                                    Game.apprentices[i].cooldown--;
                                }
                            }
                            int idx1 = -1;
                            // Every pending event's timer[1] counts down. idx1 ends as the first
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
                                idx1 = idx1 == -1 && timer[1] <= 0 ? i : idx1;
                            }
                            if (Game.eventQueue.size() == 0 && idx1 != -1) {
                                Object[] objs = (Object[]) Game.pendingEvents.elementAt(idx1);
                                Game.pendingEvents.removeElementAt(idx1);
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
                            // A card with an hour set waits for that hour, and its hour then
                            // becomes -1. From then on its delay drops by one each frame. When the
                            // delay runs out, the card is removed before its effects apply, and i
                            // and num step back so the next card is not skipped. Its position goes
                            // into record values 8 and 9 first.
                            int num = Game.cards.size();
                            for (int i = 0; i < num; i++) {
                                Card card = (Card) Game.cards.elementAt(i);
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
                            // The channels are reset only on pass 0.
                            if (pass == 0) {
                                Game.channels.items[0].reset();
                                Game.channels.items[1].reset();
                            }
                            // scanIndexes[1] is reset every frame, so group 1 is scanned from its
                            // start while later groups resume from their saved index. An available
                            // and ready entry ends the scan without advancing past it, and the
                            // delay is set to random(40) + 40 frames.
                            Game.scanIndexes[1] = 0;
                            if (Game.scanDelay <= 0) {
                                int[] iS = Game.scanIndexes;
                                scan: for (int i = 1; i < Game.entryGroups.length; i++) {
                                    FlaggedEntry[] gMS = Game.entryGroups[i];
                                    while (iS[i] < gMS.length) {
                                        FlaggedEntry gM = gMS[iS[i]];
                                        if (gM.isAvailable() && gM.isReady()) {
                                            Game.scanDelay = ArrayUtil.random(40) + 40;
                                            break scan;
                                        }
                                        iS[i]++;
                                    }
                                }
                            } else {
                                Game.scanDelay--;
                            }
                            // Record value 42 holds an index into actionSources, with -1 for none.
                            // Value 43 counts frames until it reaches value 44, and the action
                            // then runs once and 42 is cleared.
                            if (Game.record.values[42] != -1) {
                                Game.record.values[43]++;
                                if (Game.record.values[43] >= Game.record.values[44]) {
                                    this.runAction(ActionKey.from(Game.actionSources[Game.record.values[42]]));

                                    Game.record.values[42] = -1;
                                }
                            }

                            // Researches in state 2 gain one progress per frame. When done, kind 5
                            // returns to state 1 and activates the factor stored in record value
                            // 60 through action 81 with its horse. Other kinds go to state 3 and
                            // apply rewards, using baseRewards only when rewards is empty.
                            for (int i = 0; i < Game.researches.length; i++) {
                                Research rs = Game.researches[i];
                                if (rs.state == 2) {
                                    rs.progress++;
                                    if (rs.progress >= rs.duration) {
                                        if (rs.kind == 5) {
                                            rs.setState(1);
                                            Factor r = Game.factors[Game.record.values[60]];
                                            r.activate();
                                            ActionKey move = new ActionKey(81);
                                            move.factor = r;
                                            move.horse = (Horse) Game.horses.elementAt(r.horseIndex);
                                            this.runAction(move);
                                            Game.record.values[60] = -1;
                                        } else {
                                            rs.setState(3); //研究完成
                                            if (rs.rewards.length == 0 && rs.baseRewards.length > 0) {
                                                Game.applyEffects(rs.baseRewards, true, null, null, 0);
                                            } else {
                                                Game.applyEffects(rs.rewards, true, null, null, 0);
                                            }
                                            Game.showMessage(0, formatText("<co=0,0,200><0></co>的研究结束", rs.name));
                                            // Flag 213 is set once the applied reward list holds
                                            // an entry of type 9.
                                            if (!Game.hasFlag(213)) {
                                                int[][] data2 = rs.rewards;
                                                if (data2.length == 0) {
                                                    data2 = rs.baseRewards;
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
                            // Time advances 1600 per frame only when not busy, nothing is pending,
                            // and every unit of kind 0 or 1 is in state 4, 7 or 10. Otherwise it
                            // advances 160.
                            boolean hmax = Game.isBusy();
                            int hour2;

                            if (!hmax) {
                                boolean suc = true;
                                if (Game.pendingCount() > 0) {
                                    suc = false;
                                } else {
                                    for (int i = 0; i < Game.units.size() && suc; i++) {
                                        Unit ut = (Unit) Game.units.elementAt(i);
                                        if (ut.kind == 1 || ut.kind == 0) {
                                            if (ut.state == 4 || ut.state == 7 || ut.state == 10) {

                                            } else {
                                                suc = false;
                                            }
                                        }
                                    }
                                }
                                if (suc) {
                                    hour2 = 1600; //增加时间速率
                                } else {
                                    hour2 = 160;
                                }
                            } else {
                                hour2 = 160;
                            }
                            this.advanceTime(hour2);
                            if (Game.cachedLevel != Game.computeLevel()) {
                                Game.updateLevel();
                                this.resetBounds();
                            }
                            this.cursorMode = 14;
                            // This is a one-time trigger guarded by record value 12. It fires when
                            // values 0, 1 and 2 are 15, 2 and 3 and hour2 plus value 3 reaches
                            // 86400. The game is saved before event 101 and action 14, and the
                            // frame ends with that action's result.
                            if (Game.record.values[12] == 0 && Game.record.values[0] == 15 && Game.record.values[1] == 2 && Game.record.values[2] == 3 && hour2 + Game.record.values[3] >= 86400) {
                                Game.record.values[12] = 1;
                                Game.settings.values[11] = 1;

                                Game.saveState();
                                Game.triggerEvent(101, Game.record.texts[0] + "\t16", null);
                                ActionKey rs = new ActionKey(14);

                                return this.runAction(rs);
                            }
                            // When the busy state ended during this frame, units of kind 0 or 1
                            // left in state 0 or 5 are stopped and put back on their routine.
                            if (hmax && !Game.isBusy()) {
                                for (int i = 0; i < Game.units.size(); i++) {
                                    Unit ut = (Unit) Game.units.elementAt(i);
                                    if (ut.kind == 1 || ut.kind == 0) {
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
                                // Units are updated back to front. Inactive ones are only queued
                                // during the postUpdate pass and removed after it, so the list
                                // being walked does not shift. A removal that throws is skipped so
                                // the rest of the queue is still removed.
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
                            // Effects update with effectUpdateEnabled off. An effect that throws
                            // is dropped and the index steps back. If any effect reports true,
                            // units and bounds are refreshed once.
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
                        // updateByMode runs only on pass 0, and later passes report true.
                        result = pass == 0 ? this.updateByMode() : true;
                        this.cursorMode = 10001;
                        try {
                            // Pending effects are finished back to front, passing true unless the
                            // effect was suppressed, and the suppressed mark is then cleared. The
                            // list is emptied afterwards in every case, so an effect is finished
                            // at most once. An exception stops the remaining effects for this
                            // frame, but the list is still cleared.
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
        // applyModeSize runs before this.mode is assigned, so inside it this.mode is still the
        // previous mode and the argument is the new one.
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
        // This is the reverse of placeCursor: the origin is clamped first, and the focus is then
        // derived as the centre of the view.
        MapGrid grid = Game.map;
        int right = grid.left + grid.width;
        int bottom = grid.top + grid.height;
        this.viewX = GameState.clamp(x, grid.left, right - this.progressPercent());
        this.viewY = GameState.atLeast(y, grid.top);
        this.viewY = GameState.atMost(this.viewY, bottom - this.scrollMax());
        Game.record.values[4] = this.viewX + this.progressPercent() / 2;
        Game.record.values[5] = this.viewY + this.scrollMax() / 2;
    }

    private void applyModeSize(int mode) {
        // The row for the mode gives two indexes into GameState.CONSTANTS. The first becomes 9 for
        // special buildings in the listed cases. The second becomes 16 while the current mode is 2
        // with a picked index.
        int[] data = CELL_OFFSETS[mode];
        if (data != null) {
            int a = data[0];
            int b = data[1];
            if ((mode == 1 || (mode == 2 && this.pickedIndex == -1) || (mode == 4 && this.selectedIndex != -1)) && Game.buildings[this.selectedIndex].isSpecial()) {
                a = 9;
            }
            if (this.mode == 2 && this.pickedIndex != -1) {
                b = 16;
            }
            applySetting(GameState.CONSTANTS[a], GameState.CONSTANTS[b]);
        }
    }
}
