/*
 * Chapter entry read from one tab-separated line, holding a course list and progress state. reset
 * clears progress, collects the Trainees whose eventId equals this slot sorted by requiredId, and
 * completes at once when flag 1 is set. tryStart completes only when the pass rule holds in
 * GameState. complete counts stored horses that match the first course, applies the lesson rule
 * effects with the title and that count, and activates courses still in phase 0. courses is null
 * until reset runs, so reset must come before findCourse, complete or tryStart.
 */
package app.model;

import app.core.GameState;
import app.map.BattleScreen;

import java.util.Vector;

import ralrarex.android.util.StringUtil;

public final class Chapter extends FlaggedEntry {
    /**
     * Shared by all instances and fetched on the first construction.
     */
    private static GameState game;
    public int state;
    public boolean unlocked;
    public int completedCount;
    public boolean started;
    public Trainee[] courses;
    public String title;
    public int stars;
    public int unlockCost;
    public int prize;
    public int[][] slotRules;
    public int sortKey;
    private int[][] passRule;
    public int[][] lessonRules;
    public int[][] cellRules;
    public String code;

    public Chapter(int slot, String line) {
        this.slot = slot;
        if(game == null) {
            game = GameState.getInstance();
        }

        // Needs eleven fields in order. Fewer fields throw ArrayIndexOutOfBoundsException, and a
        // non-numeric number field throws NumberFormatException.
        String[] fields = StringUtil.split(line, "\t", true);
        this.title = fields[0];
        this.stars = Integer.parseInt(fields[1]);
        this.unlockCost = Integer.parseInt(fields[2]);
        this.prize = Integer.parseInt(fields[3]);
        this.slotRules = app.core.ArrayUtil.parseIntTable(fields[4]);
        this.sortKey = Integer.parseInt(fields[5]);
        this.passRule = Condition.parseMatrix(fields[6]);
        this.lessonRules = Condition.parseMatrix(fields[7]);
        this.cellRules = Condition.parseMatrix(fields[8]);
        this.code = fields[9];
        this.flags = Integer.parseInt(fields[10]);
    }

    private void setState(int newState) {
        // unlocked is raised only on the step from 0 to 1 and stays set until reset.
        if(this.state == 0 && newState == 1) {
            this.unlocked = true;
        }

        this.state = newState;
    }

    public final Trainee findCourse(int requiredId) {
        for(int index = 0; index < this.courses.length; ++index) {
            if(this.courses[index].requiredId == requiredId) {
                return this.courses[index];
            }
        }

        return null;
    }

    public final void reset() {
        this.unlocked = false;
        this.completedCount = 0;
        this.started = false;
        Vector list = new Vector();

        int index;
        Trainee trainee;
        for(index = 0; index < game.trainees.length; ++index) {
            trainee = game.trainees[index];
            if(trainee.eventId == this.slot) {
                list.addElement(trainee);
            }
        }

        this.courses = new Trainee[list.size()];

        for(index = 0; index < this.courses.length; ++index) {
            this.courses[index] = (Trainee)list.elementAt(index);
        }

        // Sort by requiredId
        for(index = 0; index < this.courses.length - 1; ++index) {
            for(int inner = this.courses.length - 1; inner > index; --inner) {
                // Bubble sort that swaps only on a strict greater-than, so equal ids keep their
                // order; [3,1,2] becomes [1,3,2] after the first pass and [1,2,3] after the
                // second.
                if(this.courses[inner - 1].requiredId > this.courses[inner].requiredId) {
                    trainee = this.courses[inner];
                    this.courses[inner] = this.courses[inner - 1];
                    this.courses[inner - 1] = trainee;
                }
            }
        }

        this.setState(0);
        if(this.hasFlag(1)) {
            this.complete();
        }

    }

    @Override
    public final boolean isReady() {
        // True while state is 0, which reset sets and complete leaves.
        return this.state == 0;
    }

    public final void complete() {
        int count = 0;

        for(int index = 0; index < game.horses.size(); ++index) {
            Horse horse = (Horse)game.horses.elementAt(index);
            // With no courses the count stays 0.
            if(horse.state == 2 && this.courses.length > 0 && this.courses[0].matches(horse)) {
                ++count;
            }
        }

        this.setState(1);
        // The message passed with the effects is the title, a tab and the count.
        game.applyEffects(this.lessonRules, true, this.title + "\t" + count, null, 0);

        for(int index = 0; index < this.courses.length; ++index) {
            if(this.courses[index].phase == 0) {
                this.courses[index].activate();
            }
        }

        BattleScreen.debugMode = true;
    }

    @Override
    public final boolean tryStart() {
        boolean passed = game.checkConditions(this.passRule);
        if(passed) {
            this.complete();
        }

        return passed;
    }
}
