package app.map;

import app.core.ArrayUtil;
import app.core.Game;
import app.core.ScheduledEvent;
import app.model.Chapter;
import app.model.Factor;
import app.model.Horse;
import app.model.Horse2;
import app.model.Research;
import app.model.Trainee;
import game.ai.Unit;
import game.ai.board.Card;
import game.ai.board.Tile;
import java.util.Vector;
import ralrarex.android.framework.asset.Resource;
import ralrarex.android.helper.Curve;

public final class BattleScreen extends BaseForm {
    private static final int[][] RANGES = {{3, 4}, {0, 2}, {0, 2}, {0, 2}, {0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0}};
    private static int sharedIndex = 0;
    public static int rowHeight = 23;
    private static int panelWidth = 240;
    public static boolean debugMode = false;
    private static int[] tempRect = new int[4];
    private AssignmentTask baseLayer;
    private AssignmentTask infoPanel;
    private int offsetX;
    private int offsetY;
    private int[] cellFlags;
    private int state;
    private int cursorMode;
    private int pendingReset;
    private int cachedTop;
    private int waitTicks;
    private int lastPickSlot;
    private boolean active;
    private int bonusAmount;
    private int downX;
    private boolean dragged;
    private boolean lateFlag;
    private int hoverIndex;
    private int cursorX2;
    private int cursor;
    private int actionPoints;
    private int targetIndex;
    private Unit activeRide;
    private int anchorX;
    private int anchorY;
    private int[] cursorIndexes;
    public int selectedId;
    public int selectedType;
    public boolean visible;
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    public long lastWeek;
    public int pageIndex;
    private float zoom = 1.0F;
    private int[] clipRect = new int[4];
    private int[] viewRect = new int[4];
    private int[] order;
    private Resource resource;

    // Advances the in-game clock by the given number of seconds and runs every time-driven event.
    private void advanceTime(int delta) {
        // These snapshots must be taken before the clock changes. Every later check compares old
        // against new, so it acts only on the call that crosses a boundary.
        int oldSeconds = this.game.gameVars.ints[3];
        int oldTotal = this.game.totalSeconds();
        int oldWeek = this.game.gameVars.ints[0];
        int oldDay = this.game.gameVars.ints[1];
        int oldYear = this.game.gameVars.ints[2];
        int oldStage = this.game.stage();
        int oldProgress = this.game.progressLevel();
        this.game.gameVars.ints[3] += delta;
        // A while loop lets a large delta carry several times in one call. Every 86400 seconds
        // bumps ints[2], every 4 of those bumps ints[1], and every 12 of those bumps ints[0].
        while (this.game.gameVars.ints[3] >= 86400) {
            this.game.gameVars.ints[2]++;
            this.game.gameVars.ints[3] -= 86400;
            for (int idx = 0; idx < this.game.trainees.length; idx++) {
                Trainee trainee = this.game.trainees[idx];
                // Counters of the trainees named by ints[20] and ints[19] are frozen. Other
                // trainees in phase 1 drop one per ints[2] step and stop at 0.
                if (trainee.id != this.game.gameVars.ints[20] && trainee.id != this.game.gameVars.ints[19] && trainee.phase == 1 && trainee.counter > 0) {
                    trainee.counter--;
                }
            }
            if (this.game.gameVars.ints[2] >= 4) {
                this.game.gameVars.ints[2] = 0;
                this.game.gameVars.ints[1]++;
                for (int idx = 0; idx < this.game.horses.size(); idx++) {
                    Horse horse = (Horse) this.game.horses.elementAt(idx);
                    if (horse.state == 2 && !horse.hasPartner) {
                        int rate;
                        if (horse.recovering) {
                            rate = 20;
                            Unit unit = this.game.findUnit(horse);
                            // A unit with no held slot halves the recovery rate from 20 to 10.
                            if (unit != null && unit.heldSlot == null) {
                                rate = 10;
                            }
                        } else {
                            rate = -20;
                        }
                        int gain = rate * ArrayUtil.rampValue(25, 100, 7, horse.moodLevel) / 100;
                        // stats[10] stays within 0..100. moodLevel cycles from 0 to 7, and every
                        // eighth step flips recovering, so the horse alternates between gaining
                        // and losing.
                        horse.stats[10] = Game.clamp(gain + horse.stats[10], 0, 100);
                        horse.moodLevel++;
                        if (horse.moodLevel >= 8) {
                            horse.moodLevel = 0;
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
        int thresholdHours = Game.totalHours(oldYear, oldSeconds) / 3600;
        if (this.game.totalSeconds() / 3600 < thresholdHours) {
            this.lateFlag = true;
        }
        // These countdowns are armed on a boundary and then tick once per call, whatever the
        // delta. The arming call also ticks, so 40 becomes 39 at the end of that call. Reaching 0
        // clears the matching entry of game.timers.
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
            // lastPickSlot counts calls while longs[0] stays below 30000 and restarts at 0 once it
            // reaches it. The payout fires at 80 or more.
            if (this.game.gameVars.longs[0] < (long)30000) {
                this.lastPickSlot++;
                if (this.lastPickSlot >= 80) {
                    this.game.logEvent(104, null, new int[] {100000});
                    this.game.addMessage(0, formatLocalized("临时收入 <co=000080><0></co>入手", formatYuan((long)100000)));
                }
            } else {
                this.lastPickSlot = 0;
            }
        }
        if (this.game.gameVars.ints[36] != -1) {
            this.game.gameVars.ints[37] = Game.min(this.game.gameVars.ints[37] + delta, this.game.gameVars.ints[38]);
            // Progress is capped at ints[38]. Resetting ints[36] to -1 makes the completion task
            // fire only once.
            if (this.game.gameVars.ints[37] >= this.game.gameVars.ints[38]) {
                Factor factor = this.game.factors[this.game.gameVars.ints[36]];
                Vector factorUnits = this.game.unitsForFactor(factor);
                this.game.markDone(134, factor.name + "\t" + factorUnits.size());
                AssignmentTask task = new AssignmentTask(44);
                task.assignees = factorUnits;
                queueTask(task);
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
                    this.game.stats[0][idx][j] = (long)0;
                }
            }
            this.game.gameVars.ints[15]++;
            this.game.advanceSeason(4);
            int maint = this.game.maintenanceCost();
            int upkeep = this.game.upkeepCost();
            int total = maint + upkeep;
            // Both charges are booked separately, under 2 and 4, but the message shows only their
            // sum. Neither is booked when the sum is 0 or less.
            if (total > 0) {
                this.game.spend(maint, 2);
                this.game.spend(upkeep, 4);
                this.game.addMessage(0, formatLocalized("维修费 增长了<0> ", formatYuan((long)total)));
            }
        }
        if (this.game.gameVars.ints[45] == 1 && oldStage < 20 && 20 <= this.game.stage() && 3 <= this.game.gameVars.ints[1]) {
            this.game.gameVars.ints[45] = 0;
        }
        if (oldWeek != this.game.gameVars.ints[0]) {
            for (int idx = 0; idx < this.game.stats[1].length; idx++) {
                for (int j = 0; j < this.game.stats[1][idx].length; j++) {
                    this.game.stats[1][idx][j] = (long)0;
                }
            }
            boolean fruitRipe = false;
            boolean ageUp = false;
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                ArrayUtil.resetCount(horse.records, 0);
                if (horse.state == 2 || horse.state == 3) {
                    horse.age++;
                    ageUp = true;
                    if (horse.state == 2) {
                        // Checked after the increment, so 227 and 228 fire in the week a horse
                        // reaches 3 or 10.
                        if (horse.age == 3 && !this.game.isDone(227)) {
                            this.game.markDone(227, horse.name);
                        }
                        if (horse.age == 10 && !this.game.isDone(228)) {
                            this.game.markDone(228, horse.name);
                        }
                    }
                    if (horse.age >= 20) {
                        int chance = Curve.interpolate(0, 100, 20, horse.age - 20, 0);
                        // Once one horse has taken event 3 this week, later horses only get it
                        // when their chance is exactly 100. Below certainty, at most one horse per
                        // week is hit.
                        if ((chance == 100 || !fruitRipe) && ArrayUtil.randomInt(100) < chance) {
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
            // Only the first qualifying horse is reported, and only on the call where the stage
            // crosses 7 while ints[1] is 0.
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
                // This runs after the aging loop above, so the horses scaled here are the ones
                // that just turned three. Scaling uses integer math: 57 * 70 / 100 = 39.
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && horse.age == 3) {
                    for (int j = 0; j < Horse.trainIndexesA.length; j++) {
                        int k = Horse.trainIndexesA[j];
                        horse.abilities[k] = horse.abilities[k] * 70 / 100;
                    }
                    this.game.addMessage(null, 0, formatLocalized("<co=60,100,200><0></co>变为三岁马", horse.name));
                }
            }
        }
        if (oldStage != this.game.stage()) {
            // debugMode is static. It is set on every stage change and never cleared here.
            BattleScreen.debugMode = true;
        }
        if (oldStage < 14 && 14 <= this.game.stage() && this.game.gameVars.ints[1] == 1 && !this.game.isDone(243) && this.game.gameVars.ints[59] > 0) {
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                this.game.chapters[idx].complete();
            }
            this.game.markDone(243);
            this.queueTask(new AssignmentTask(77));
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
            // Only chapters 0 and 1 are counted, so at least two chapters must exist even though
            // every chapter is scanned above.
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
                // hit marks horses, not chapter matches, so a horse that qualifies for both
                // chapters is counted once.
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
                Game game = this.game;
                // This gives 257 when one of chapters 0 and 1 has a matching horse, and 258 when
                // both do. count is always 1 or 2 at this point.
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
        // ints[1] + 1 == 11 holds only when ints[1] is 10.
        if (this.game.stage() == 8 && oldProgress < 15 && 15 <= this.game.progressLevel() && this.game.gameVars.ints[1] + 1 == 11) {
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
                    int score = horse.countActiveIn(chosen);
                    // The strict comparison keeps the earliest horse on ties. It also leaves best
                    // null when every score is 0, and the bestScore == 0 branch handles that case
                    // before best is read.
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
                    best.titlesWon[chosen.id] = true;
                    best.totalEarnings += (long)chosen.timeLimit;
                    // A third of the prize, rounded down to hundreds: a timeLimit of 100000 gives
                    // 33333, stored as 33300.
                    best.bonusEarnings += chosen.timeLimit / 3 / 100 * 100;
                    this.game.markDone(250, best.name + "\t" + chosen.title);
                    this.game.logEvent(267, formatYuan((long)chosen.timeLimit) + "\t" + chosen.unlockCost, new int[] {chosen.timeLimit, chosen.unlockCost});
                    for (int idx = 0; idx < chosen.slotRules.length; idx++) {
                        Research research = this.game.researches[chosen.slotRules[idx][0]];
                        String text = chosen.slotRules[idx][1] > 1 ? formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得", research.title + "\t" + chosen.slotRules[idx][1]) : formatLocalized("副奖『<co=0000C8><0></co>』获得", research.title + "\t" + chosen.slotRules[idx][1]);
                        this.game.addMessage(new int[] {22, chosen.slotRules[idx][0], chosen.slotRules[idx][1]}, 3, text);
                    }
                    this.game.openRace(chosen.cellRules, true, chosen.title + "\t" + best.name, null, 0);
                    chosen.completedCount++;
                    this.game.markDone(268, best.name);
                    if (chosen.id == 0 && !this.game.isDone(262)) {
                        this.game.markDone(262, best.name);
                    }
                    if (chosen.id == 1 && !this.game.isDone(263)) {
                        this.game.markDone(263, best.name);
                    }
                }
            }
            // This runs whether or not a chapter was chosen, so started flags and ints[73] are
            // cleared after every check here.
            for (int idx = 0; idx < this.game.chapters.length; idx++) {
                this.game.chapters[idx].started = false;
            }
            this.game.gameVars.ints[73] = 0;
        }
        if (oldStage < 12 && 12 <= this.game.stage() && !this.game.isDone(222) && this.game.gameVars.ints[68] != -1) {
            // ints[68] is written from horse.id further down and read back here as a position in
            // horses, so a horse's id must equal its index in that vector.
            Horse horse = (Horse) this.game.horses.elementAt(this.game.gameVars.ints[68]);
            if (horse.state == 2) {
                this.game.markDone(222, horse.name);
            }
            this.game.gameVars.ints[68] = -1;
        }
        if (oldStage < 12 && 13 <= this.game.stage() && !this.game.isDone(169)) {
            for (int idx = 0; idx < this.game.horses.size(); idx++) {
                Horse horse = (Horse) this.game.horses.elementAt(idx);
                if (horse.state == 2 && (horse.careerStage == 1 || horse.careerStage == 2)) {
                    this.game.markDone(169, horse.name + "\t" + Horse.conditionNames[horse.careerStage]);
                    break;
                }
            }
        }
        // Applies only while oldStage is between 9 and 15. Bit 2048 of ints[6] is set together
        // with 137.
        if (!this.game.isDone(137) && this.game.getCoins() > 0 && 9 <= oldStage && oldStage < 16 && this.game.getGems() > 0) {
            this.game.markDone(137);
            this.game.gameVars.ints[6] |= 2048;
        }
        int minuteOfHour = this.game.totalSeconds() / 60 % 60;
        if (oldProgress < 15 && 15 <= minuteOfHour || oldProgress < 45 && 45 <= minuteOfHour) {
            for (int idx = 0; idx < this.game.board.slotLists[70].size(); idx++) {
                Card card = (Card) this.game.board.slotLists[70].elementAt(idx);
                // A closed card (state 0) opens only when nothing is racing, the countdown is 0
                // and no unit stands on its tile. Open or occupied cards close while racing.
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
        // unitLists[0] stands on its tile in row spec.index, and goes back to 1 when none does.
        for (int idx = 0; idx < this.game.board.slotLists[70].size(); idx++) {
            Card card = (Card) this.game.board.slotLists[70].elementAt(idx);
            if (card.state != 0) {
                boolean occupied = false;
                for (int j = 0; j < this.game.unitLists[1].size(); j++) {
                    Tile tile = ((Unit) this.game.unitLists[1].elementAt(j)).currentTile();
                    if (tile != null && tile.getCard() == card && tile.row == card.spec.index) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    for (int j = 0; j < this.game.unitLists[0].size(); j++) {
                        Tile tile = ((Unit) this.game.unitLists[0].elementAt(j)).currentTile();
                        if (tile != null && tile.getCard() == card && tile.row == card.spec.index) {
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
                    if (unit != null && unit.heldSlot == null) {
                        inCenter = true;
                    }
                    if (horse.stats[1] > 0 && !inCenter) {
                        // speedRating accumulates a fractional rate/24 on each stage change. Only
                        // the whole part leaves stats[1], and the fraction carries over. With a
                        // rate of 30 the step is 1.25: stats[1] drops by 1 and 0.25 stays for next
                        // time.
                        horse.speedRating += horse.computeSpeedRate() / (float)24;
                        int whole = (int)horse.speedRating;
                        if (whole > 0) {
                            horse.stats[1] = Game.max(horse.stats[1] - whole, 0);
                        }
                        horse.speedRating -= (float)whole;
                    }
                    if (inCenter) {
                        horse.speedRating -= Horse.passThrough(5) / (float)24;
                        // The cast truncates toward zero. A negative accumulator therefore yields
                        // a negative whole, which is added back to stat 1, and leaves a fraction
                        // between -1 and 0.
                        int whole = (int)horse.speedRating;
                        if (whole < 0) {
                            horse.addStat(1, -whole);
                        }
                        horse.speedRating -= (float)whole;
                    }
                    if (horse.careerStage != 0) {
                        horse.staminaRating += horse.computeStaminaRate() / (float)24;
                        int whole = (int)horse.staminaRating;
                        if (whole > 0) {
                            horse.addStat(12, -whole);
                        }
                        horse.staminaRating -= (float)whole;
                    }
                    // 70% of the maximum: a max of 150 triggers at 105.
                    if (!this.game.isDone(188) && horse.stats[1] >= horse.getMaxStat(1) * 70 / 100) {
                        this.game.markDone(188, horse.name);
                    }
                }
            }
        }
        if (!this.game.isDone(150) && this.game.stage() == 4 && oldProgress < 30 && 30 <= this.game.progressLevel() && this.game.getTickets() > 0) {
            this.game.gameVars.ints[51]++;
            // Needs at least two such crossings. ints[8] then takes the first racer with status 2
            // whose unit holds a slot.
            if (this.game.gameVars.ints[51] >= 2) {
                for (int idx = 0; idx < this.game.racers.length; idx++) {
                    Horse2 racer = this.game.racers[idx];
                    if (racer.status == 2) {
                        Unit unit = this.game.findUnitById(racer.id);
                        if (unit != null && unit.heldSlot != null) {
                            this.game.gameVars.ints[8] = racer.id;
                            this.game.markDone(150);
                            break;
                        }
                    }
                }
            }
        }
        // ints[33] is a cooldown of 60 calls, so only one finishing partner horse is announced per
        // cooldown. The others wait with startTime held at endTime and are announced once it
        // expires.
        if (this.game.gameVars.ints[33] > 0) {
            this.game.gameVars.ints[33]--;
        }
        for (int idx = 0; idx < this.game.horses.size(); idx++) {
            Horse horse = (Horse) this.game.horses.elementAt(idx);
            if (horse.hasPartner && horse.state == 2) {
                horse.startTime = Game.min(horse.startTime + delta, horse.endTime);
                if (horse.startTime >= horse.endTime && this.game.gameVars.ints[33] <= 0) {
                    this.game.logEvent(223, horse.name, null);
                    AssignmentTask task = new AssignmentTask(57);
                    task.horse = horse;
                    this.queueTask(task);
                    this.game.gameVars.ints[68] = horse.id;
                    this.game.gameVars.ints[33] = 60;
                }
            }
        }
        if (this.game.gameVars.ints[31] > 0) {
            this.game.gameVars.ints[31]--;
        }
        // Each entry holds: [0] horse index, [1] factor index, [2] progress capped at [3], and
        // [4], which is 0 until announced and then counts calls up to 40. ints[31] spaces
        // announcements 60 calls apart.
        for (int idx = 0; idx < this.game.pendingHorses.size(); idx++) {
            int[] pending = (int[]) this.game.pendingHorses.elementAt(idx);
            pending[2] = Game.min(pending[2] + delta, pending[3]);
            if (pending[2] >= pending[3]) {
                if (pending[4] != 0) {
                    pending[4]++;
                    if (pending[4] >= 40) {
                        Horse parent = (Horse) this.game.horses.elementAt(pending[0]);
                        parent.away = false;
                        Horse child = Horse.createOffspring(parent, this.game.factors[pending[1]]);
                        // Appending leaves the indexes of existing horses unchanged, so pending[0]
                        // in other entries stays valid.
                        this.game.horses.addElement(child);
                        Horse partner = child.getSire();
                        if (partner != null && partner.state == 2) {
                            this.game.addMessage(0, formatLocalized("<co=60,100,200><0></co>和幼马一起回来了", parent.name));
                        } else {
                            this.game.addMessage(0, formatLocalized("幼马 <co=60,100,200><0></co>过来了", child.name));
                        }
                        this.game.gameVars.ints[32]++;
                        this.game.pendingHorses.removeElementAt(idx);
                        // Steps back after the removal so the entry that shifted into this index
                        // is not skipped.
                        idx--;
                    }
                } else if (this.game.gameVars.ints[31] == 0) {
                    this.game.gameVars.ints[31] = 60;
                    pending[4] = 1;
                    AssignmentTask task = new AssignmentTask(56);
                    task.horse = (Horse) this.game.horses.elementAt(pending[0]);
                    task.factor = this.game.factors[pending[1]];
                    this.queueTask(task);
                }
            }
        }
        if (oldDay != this.game.gameVars.ints[1] && this.isFlagSet(this.game.gameVars.ints[6])) {
            boolean flag10016 = false;
            boolean flag10017 = false;
            Vector regular = new Vector<>();
            Vector bulk = new Vector<>();
            // pendingReset is stepped through increasing codes between phases. On a normal return
            // only the final write, 10020, remains.
            this.pendingReset = 10013;
            for (int idx = 0; idx < this.game.researches.length; idx++) {
                Research research = this.game.researches[idx];
                if (research.hasFlag(32) && research.stage != 0 && research.steps[2] != 0) {
                    research.progress++;
                    // A stocked item whose progress lands exactly on costs[2] loses its stock and
                    // skips restocking this day. Items with flag 128 never expire here. Every
                    // other item is queued: flag 256 into bulk, the rest into regular.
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
                // Each entry is guarded on its own, so an exception drops only that research for
                // this day and the rest are still processed.
                try {
                    Research research = this.game.researches[((Integer) regular.elementAt(idx)).intValue()];
                    int baseCost = research.costs[0];
                    int pool = this.game.gameVars.ints[62] + baseCost;
                    boolean ok = true;
                    // Skips items already at their cap. costs[4] limits counter plus stock, and
                    // costs[6] limits remaining. A cap of 0 or less means no limit.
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
                                flag10016 = true;
                            }
                        } else {
                            // costs[3] picks the restock odds: 0 always restocks, 1 at 30%, 2 at
                            // 10%, and any other value never does.
                            int kind = research.costs[3];
                            int chance = 0;
                            if (kind == 0) {
                                chance = 100;
                            } else if (kind == 1) {
                                chance = 30;
                            } else if (kind == 2) {
                                chance = 10;
                            }
                            if (ArrayUtil.randomInt(100) < chance) {
                                int mult = 1;
                                // When ints[62] is 2, the base amount rises to 2 and the random
                                // pool shrinks by one.
                                if (this.game.gameVars.ints[62] == 2) {
                                    mult = 2;
                                    pool--;
                                }
                                research.maxValue = mult + ArrayUtil.randomInt(pool);
                                if (research.maxValue > 0) {
                                    flag10016 = true;
                                }
                            }
                        }
                        if (research.maxValue > 0) {
                            research.progress = 0;
                            if (research.hasFlag(4)) {
                                this.game.addMessage(null, 1, this.formatLocalized("<co=000080><0></co>到货", research.title));
                                // An item with flag 4 gets its own arrival message. flag10017 then
                                // suppresses the shared message, even if later steps set flag10016
                                // again.
                                flag10016 = false;
                                flag10017 = true;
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
                    // need drops by one at counter 30 and by two at counter 60. Items with a
                    // higher counter therefore come back after fewer empty days, since level
                    // counts days without stock.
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
                // Only one overdue item is restocked per day, picked at random.
                Research research = (Research) overdue.elementAt(ArrayUtil.randomInt(overdue.size()));
                research.maxValue = ArrayUtil.randomInt(research.costs[0]) + 1;
                if (research.maxValue > 0) {
                    flag10016 = true;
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
                // The bubble sort below swaps only on strict less-than, so it keeps the existing
                // order of equal items. Shuffling first puts equal-progress items in random order,
                // which breaks ties for the two slots randomly.
                for (int idx = 0; idx < ids.length; idx++) {
                    int swap = ArrayUtil.randomInt(ids.length);
                    if (idx != swap) {
                        int tmp = ids[swap];
                        ids[swap] = ids[idx];
                        ids[idx] = tmp;
                    }
                }
                // Sorts by progress, highest first, so the two items furthest past their threshold
                // get a stock of 2.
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
                    flag10016 = true;
                }
            }
            this.pendingReset = 10017;
            Vector arrivals = null;
            if (bulk.size() > 0) {
                // Rolls every bulk item for up to 100 rounds and keeps results across rounds. It
                // stops once there are two arrivals, or one arrival of at least 2. An item can be
                // added in more than one round, because its maxValue is not set until the arrivals
                // are applied; the later entry then wins.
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
                            if (ArrayUtil.randomInt(100) < chance) {
                                int mult = 1;
                                if (this.game.gameVars.ints[62] == 2) {
                                    mult = 2;
                                    pool--;
                                }
                                int amount = ArrayUtil.randomInt(pool) + mult;
                                if (arrivals == null) {
                                    arrivals = new Vector<>();
                                }
                                arrivals.addElement(new int[] {research.id, amount});
                            }
                        }
                    }
                    // arrivals becomes non-null only when an entry is added, so elementAt(0)
                    // always exists here.
                    if (arrivals != null && (arrivals.size() >= 2 || ((int[]) arrivals.elementAt(0))[1] >= 2)) {
                        break;
                    }
                }
            }
            this.pendingReset = 10018;
            if (arrivals != null) {
                int limit = 2;
                // Up to 3 arrivals keep 2, 4 to 6 keep 3, and 7 or more keep 4. Surplus entries
                // are dropped at random.
                if (arrivals.size() >= 7) {
                    limit = 4;
                } else if (arrivals.size() >= 4) {
                    limit = 3;
                }
                int picks = Game.min(limit, arrivals.size());
                while (picks < arrivals.size()) {
                    arrivals.removeElementAt(ArrayUtil.randomInt(arrivals.size()));
                }
                for (int idx = 0; idx < arrivals.size(); idx++) {
                    int[] entry = (int[]) arrivals.elementAt(idx);
                    Research research = this.game.researches[entry[0]];
                    research.maxValue = entry[1];
                    if (research.maxValue > 0) {
                        research.progress = 0;
                    }
                    if (research.maxValue > 0) {
                        flag10016 = true;
                    }
                }
            }
            if (flag10016 && !flag10017) {
                this.game.addMessage(null, 1, "商品已到货");
            }
            // level counts consecutive days without stock and resets on any day an item holds
            // stock. It runs after all restocking, so today's arrivals reset it.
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
        for (int idx = 0; idx < this.game.events.size(); idx++) {
            ScheduledEvent event = (ScheduledEvent) this.game.events.elementAt(idx);
            // Marks events whose time lies in (oldTotal, now]. The next call starts from this
            // call's total, so an event at exactly that total is not marked twice.
            if (!event.fired && oldTotal < event.time && event.time <= this.game.totalSeconds()) {
                event.fired = true;
            }
        }
        this.pendingReset = 10011;
        // Only one fired event is handled per call: the last one in the list, which is removed
        // before the loop breaks. Other fired events keep their flag and are handled on later
        // calls.
        int evIdx = this.game.events.size() - 1;
        while (evIdx >= 0) {
            ScheduledEvent event = (ScheduledEvent) this.game.events.elementAt(evIdx);
            if (!event.fired) {
                evIdx--;
                continue;
            }
            if (event.kind == 0) {
                this.pendingReset = 10012;
                Tile anchor = this.game.board.getCorners()[0];
                int side;
                if (anchor.row == this.game.board.bottomRow) {
                    side = 2;
                } else if (anchor.row == this.game.board.topRow) {
                    side = 0;
                } else if (anchor.col == this.game.board.leftCol) {
                    side = 1;
                } else if (anchor.col == this.game.board.rightCol) {
                    side = 3;
                } else {
                    side = 0;
                }
                // The spawn offset is one step along the next side's direction, with x doubled.
                int dx = Game.DIRECTIONS[(side + 1) % 4][0] * 2;
                int dy = Game.DIRECTIONS[(side + 1) % 4][1] * 1;
                this.pendingReset = 10013;
                for (int k = 0; k < event.indices.size(); k++) {
                    Horse2 racer = this.game.racers[((Integer) event.indices.elementAt(k)).intValue()];
                    Unit unit = this.game.spawnUnit(3, racer.id);
                    Tile target = null;
                    // side is always 0 to 3 here, so target is always assigned.
                    if (side == 3) {
                        target = this.game.board.tiles[anchor.row][this.game.board.leftCol];
                    } else if (side == 1) {
                        target = this.game.board.tiles[anchor.row][this.game.board.rightCol];
                    } else if (side == 0) {
                        target = this.game.board.tiles[this.game.board.bottomRow][anchor.col];
                    } else if (side == 2) {
                        target = this.game.board.tiles[this.game.board.topRow][anchor.col];
                    }
                    unit.skinIndex = 0;
                    for (int m = 0; m < this.game.board.jumps.length; m++) {
                        int[] jump = this.game.board.jumps[m];
                        if (jump[0] == target.col && jump[1] == target.row) {
                            unit.skinIndex = evIdx;
                        }
                    }
                    int[] origin = anchor.position();
                    unit.placeAt((float)(origin[0] + dx), (float)(origin[1] + dy), side);
                    // Staggers the racers by 20 per position in the event.
                    unit.addStopOrder(k * 20);
                    int[] center = ((Card) this.game.board.stacks[3].firstElement()).getTile().getCenter();
                    unit.addAnimOrder(center[0] + dx, center[1] + dy);
                    unit.triggerSiren();
                    unit.actionFlags |= 4;
                }
                this.pendingReset = 10014;
            } else if (event.kind == 1) {
                this.pendingReset = 10015;
                int col = this.game.board.leftCol;
                int row = this.game.board.lanes[1];
                Tile tileA = this.game.board.tiles[row][col];
                Unit unit = this.game.spawnUnit(4, -1);
                int[] pos = tileA.position();
                unit.placeAt((float) pos[0], (float) pos[1], 1);
                unit.mission = new Vector<>();
                for (int k = 0; k < event.indices.size(); k++) {
                    Horse2 racer = this.game.racers[((Integer) event.indices.elementAt(k)).intValue()];
                    unit.mission.addElement(new Integer(racer.id));
                }
                Tile tileB = ((Card) this.game.board.stacks[3].firstElement()).getTile();
                int[] edge = this.game.board.tiles[row][tileB.col].getEdge(2);
                unit.moveTo(edge[0], edge[1], 0);
                unit.addStopOrder(20);
                unit.triggerFlash();
                unit.addStopOrder(20);
                int[] pos2 = this.game.board.tiles[row][this.game.board.rightCol].position();
                unit.moveTo(pos2[0], pos2[1], 1);
                unit.triggerHorn();
                this.pendingReset = 10016;
            }
            this.pendingReset = 10017;
            this.game.events.removeElementAt(evIdx);
            break;
        }
        this.pendingReset = 10018;
        if (Game.dayIndex(oldTotal) != this.game.getCurrentDay() && this.game.isPaused()) {
            resetBounds();
        }
        // Each applyStage runs once, on the call that crosses stage 4 or 12.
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
                // A type 1 trainee becomes eligible from 7200 in ints[3], and type 0 from 14400.
                // Both also require ints[1] to equal the cooldown for the trainee's current row.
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
                    this.game.gameVars.ints[21] = trainee.id;
                    Vector valid = new Vector<>();
                    boolean horseMissing = false;
                    boolean riderMissing = false;
                    for (int k = 0; k < this.game.assignments.length; k++) {
                        int[] slot = this.game.assignments[k];
                        // Broken pairs are cleared in place and dropped, and entries already at -1
                        // are dropped too. After the rebuild, assignments holds only valid pairs.
                        if (slot[0] != -1 && slot[1] != -1) {
                            Horse horse = (Horse) this.game.horses.elementAt(slot[0]);
                            Horse2 racer = this.game.racers[slot[1]];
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
                    this.game.assignments = new int[valid.size()][];
                    for (int k = 0; k < this.game.assignments.length; k++) {
                        this.game.assignments[k] = (int[]) valid.elementAt(k);
                    }
                    if (this.game.assignments.length > 0) {
                        this.game.logEvent(108, trainee.name, null);
                        AssignmentTask task = new AssignmentTask(51);
                        task.trainee = trainee;
                        this.queueTask(task);
                    } else if (horseMissing) {
                        trainee.buildSnapshot();
                        this.queueTask(AssignmentTask.of("由于没有登录竞赛马，因此出场被取消", null));
                    } else if (riderMissing) {
                        trainee.buildSnapshot();
                        this.queueTask(AssignmentTask.of("由于没有登录骑手，因此出场被取消", null));
                    }
                    // Only one trainee is handled per call, even if both qualify.
                    break;
                }
            }
        }
        this.pendingReset = 10020;
    }
}
