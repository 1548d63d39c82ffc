package app.map;

import java.util.Vector;

import app.core.ArrayUtil;
import app.core.GameState;
import app.model.Building;
import app.model.Factor;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Quest;
import app.model.Research;
import app.model.Skill;
import app.model.Trainee;
import game.ai.Unit;
import game.ai.board.Tile;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

/**
 * The task scene (type 5), opened over the screen that posts it: a text with options, or, for a
 * task made with only an id, the message of that id naming its subject. UP/DOWN move the cursor,
 * SELECT chooses, back gives -1. The choice is left in selection (0 = the first option, yes).
 * Task 11 is the map's main menu: build (a list of the facilities), demolish, move, expand, the
 * records, sending data, hiring, breeding, research, the shop, race entry and the settings. Task 64
 * (a horse) offers its training, skills and sale, task 2 (the info panel) the store page.
 */
public class ActionKey extends GameScreen {

    /** Keys and soft-key command the scene reads. */
    private static final int UP = 131072;
    private static final int DOWN = 524288;
    private static final int SELECT = 1048576;
    /** Entries of the main menu (task 11), and the id of its list of facilities to build. */
    private static final String[] MAIN_MENU = { "建造", "拆除", "移动", "扩张牧场", "记录", "数据发送", "雇用", "配种", "研究",
            "商店", "出赛登记", "设置" };
    private static final String[] HORSE_MENU = { "训练", "特技", "出售" };
    private static final String[] INFO_MENU = { "评价" };
    /** Ids of the lists opened from the menus. */
    private static final int BUILD_LIST = -11, HIRE_LIST = -12, MATING_LIST = -13, RESEARCH_LIST = -14, SHOP_LIST = -15,
            RACE_LIST = -16, ENTRANT_LIST = -17, SETTINGS_LIST = -18, TRAINING_LIST = -19, SKILL_LIST = -20;
    /** The settings: their names, GameScreen.applySetting keys and counts of values (0: -1 or the default). */
    private static final String[] SETTINGS = { "音乐", "音效", "美元", "方向", "宽屏", "省电", "加速", "画质" };
    private static final int[] SETTING_KEYS = { 0x90000, 0xa0000, 0xb0000, 0xc0000, 0x60000, 0x80000, 0x70000 };
    private static final int[] SETTING_COUNTS = { 6, 6, 2, 0, 2, 3, 2 };
    /** Game seconds from a mating to the birth; the code gives none, so one month is taken. */
    private static final int GESTATION = 345600;
    /** Option rows shown at once; longer lists scroll with the cursor. */
    private static final int ROWS = 10;

    /** Task id (0 for a text task). */
    public int id;
    /** Kept by FrameTimer.onEnter between tasks. */
    public int step, mode, state;
    public long startTime;
    /** Index of the chosen entry in tiles. */
    public int index;
    /** Subjects of the task. */
    public Horse horse, cargo;
    public Factor factor;
    public Trainee trainee;
    public Unit unit;
    public Tile tile;
    public Tile[] tiles;
    public Object model, target;
    public Vector assignees;

    /** Title, text (lines split on "<br>" or "\n"; null = the id's message) and options. */
    private String title = "信息";
    private String text;
    private String[] options = new String[0];
    /** Option under the cursor, the first option shown, and the top of its row as last painted. */
    private int cursor;
    private int first;
    private int optionTop;

    public ActionKey() {
        this(0);
    }

    public ActionKey(int id) {
        this(id, 0, 0);
    }

    public ActionKey(int id, int step, int mode) {
        super(5);
        this.id = id;
        this.step = step;
        this.mode = mode;
        if (id == 11) {
            options = MAIN_MENU;
        } else if (id == 64) {
            options = HORSE_MENU;
        } else if (id == 2) {
            options = INFO_MENU;
        }
    }

    /** A text with options, tab-separated ("是\t否"); null or "" gives none. */
    public static ActionKey of(String text, String options) {
        ActionKey task = new ActionKey();
        task.text = text;
        if (options != null && options.length() > 0) {
            task.options = StringUtil.split(options, "\t");
        }
        return task;
    }

    public static ActionKey message(String text) {
        return of(text, null);
    }

    public static ActionKey text(String text, String options) {
        return of(text, options);
    }

    public static ActionKey ofForm(String text, String options) {
        return of(text, options);
    }

    public static ActionKey createInfo(String text) {
        return of(text, null);
    }

    public static ActionKey createError(String text) {
        ActionKey task = of(text, null);
        task.title = "错误";
        return task;
    }

    /** A delayed action: the task itself, a task id, or a text. */
    public static ActionKey from(Object source) {
        if (source instanceof ActionKey) {
            return (ActionKey) source;
        }
        if (source instanceof Integer) {
            return new ActionKey(((Integer) source).intValue());
        }
        return message(String.valueOf(source));
    }

    /** The number a named action stands for. */
    public static int parse(String key) {
        return Integer.parseInt(key.trim());
    }

    @Override
    public boolean onUpdate() {
        super.onUpdate();
        if (options.length > 0 && GlCanvas.isHeld(UP)) {
            cursor = (cursor - 1 + options.length) % options.length;
        } else if (options.length > 0 && GlCanvas.isHeld(DOWN)) {
            cursor = (cursor + 1) % options.length;
        } else if (GlCanvas.isPressed(SELECT)) {
            runAction(cursor);
            choose();
            return false;
        } else if (GameState.isPressed(2)) {
            return runAction(-1);
        }
        return true;
    }

    /** Carries out the choice made in the main menu (task 11), a horse's task (64), the info panel (2) or their lists. */
    private void choose() {
        BattleScreen map = gameState.mainView;
        GameState g = gameState;
        if (selection >= options.length) {
            return;
        }
        int pick = model instanceof int[] ? ((int[]) model)[selection] : -1;
        Vector names = new Vector(), picks = new Vector();
        if (id == BUILD_LIST) {
            map.openSlot(selection);
        } else if (id == 11 && selection == 0) {
            ActionKey list = new ActionKey(BUILD_LIST);
            list.text = MAIN_MENU[0];
            list.options = new String[gameState.buildings.length];
            for (int i = 0; i < list.options.length; i++) {
                list.options[i] = gameState.buildings[i].name;
            }
            runActionKey(list);
        } else if (id == 11 && selection == 1) {
            map.prepareBoard();
        } else if (id == 11 && selection == 2) {
            map.prepareTrack(null);
        } else if (id == 11 && selection == 3) {
            map.chooseRange();
        } else if (id == 11 && selection == 4) {
            runActionKey(new RankForm());
        } else if (id == 11 && selection == 5) {
            runActionKey(new BackupSendForm());
        } else if (id == 11 && selection == 6) {
            for (int i = 0; i < g.characters.length; i++) {
                if (g.characters[i].status == 1) {
                    add(names, picks, g.characters[i].name, i);
                }
            }
            openList(HIRE_LIST, 0, MAIN_MENU[6], names, picks);
        } else if (id == HIRE_LIST) {
            g.characters[pick].setStatus(2);
        } else if (id == 11 && selection == 7) {
            for (int i = 0; i < g.horses.size(); i++) {
                Horse h = (Horse) g.horses.elementAt(i);
                for (int f = 0; f < g.factors.length && (h.state == 2 || h.state == 3) && !h.isFoal && !h.matingBooked; f++) {
                    if (g.factors[f].level == 1) {
                        add(names, picks, h.name + "×" + g.factors[f].name, i * 100 + f);
                    }
                }
            }
            openList(MATING_LIST, 0, MAIN_MENU[7], names, picks);
        } else if (id == MATING_LIST) {
            Horse dam = (Horse) g.horses.elementAt(pick / 100);
            g.pendingHorses.addElement(new int[] { pick / 100, pick % 100, 0, GESTATION, 0 });
            dam.matingBooked = true;
            // The dam leaves the map at once, as the map makes no unit for a booked horse.
            Unit unit = g.findUnit(dam);
            if (unit != null) {
                g.removeUnit(unit);
            }
        } else if (id == 11 && (selection == 8 || selection == 9)) {
            for (int i = 0; i < g.researches.length; i++) {
                Research r = g.researches[i];
                if (selection == 8 ? r.stage == 1 && r.duration > 0 && !r.hasFlag(32) : r.hasFlag(32) && r.stage != 0 && r.maxValue > 0) {
                    add(names, picks, r.title + " " + formatYuan(r.price), i);
                }
            }
            if (selection == 9) {
                g.vars.values[6] |= 0x80;
            }
            openList(selection == 8 ? RESEARCH_LIST : SHOP_LIST, 0, MAIN_MENU[selection], names, picks);
        } else if (id == RESEARCH_LIST || id == SHOP_LIST) {
            Research r = g.researches[pick];
            if (!g.canAfford(r.price)) {
                runActionKey(message("资金不足"));
                return;
            }
            if (r.kind == 5 && id == RESEARCH_LIST) {
                // The bloodline the research makes usable: the first inactive one.
                g.vars.values[60] = -1;
                for (int f = g.factors.length - 1; f >= 0; f--) {
                    if (g.factors[f].level == 0) {
                        g.vars.values[60] = f;
                    }
                }
            }
            if (id == RESEARCH_LIST && r.kind == 5 && g.vars.values[60] == -1) {
                return;
            }
            g.spend(r.price, 0);
            r.counter++;
            r.recalcPrice();
            if (id == SHOP_LIST) {
                r.maxValue--;
                g.applyEffect(new int[] { 22, r.slot, 1 }, false);
            } else {
                r.progress = 0;
                r.setStage(2);
            }
        } else if (id == 11 && selection == 10) {
            int[] open = g.openEventIndices();
            for (int i = 0; i < open.length && g.vars.values[19] == -1 && g.vars.values[20] == -1; i++) {
                Trainee t = g.trainees[open[i]];
                add(names, picks, t.name + " " + (t.getStartSlot() + 1) + "月", open[i]);
            }
            openList(RACE_LIST, 2, MAIN_MENU[10], names, picks);
        } else if (id == RACE_LIST) {
            Trainee t = g.trainees[pick];
            for (int i = 0; i < g.horses.size(); i++) {
                Horse h = (Horse) g.horses.elementAt(i);
                for (int c = 0; c < g.characters.length && h.state == 2 && t.matches(h); c++) {
                    if (g.characters[c].hasFlag(8) || g.characters[c].status == 2) {
                        add(names, picks, h.name + "/" + g.characters[c].name, i * 100 + c);
                    }
                }
            }
            openList(ENTRANT_LIST, 2, t.name, names, picks).trainee = t;
        } else if (id == ENTRANT_LIST) {
            trainee.beginSession();
            g.playerSlots = new int[][] { { pick / 100, pick % 100 } };
        } else if (id == 11 && selection == 11 || id == SETTINGS_LIST) {
            if (id == SETTINGS_LIST && selection == SETTING_KEYS.length) {
                g.vars.values[10] ^= 1;
                map.invalidate();
            } else if (id == SETTINGS_LIST) {
                int key = SETTING_KEYS[selection], value = getStatusValue(key, 0);
                applySetting(key, key == 0xc0000 ? (value == -1 ? 0 : -1) : (value + 1) % SETTING_COUNTS[selection]);
            }
            for (int i = 0; i < SETTINGS.length; i++) {
                add(names, picks, SETTINGS[i] + " " + (i < SETTING_KEYS.length ? getStatusValue(SETTING_KEYS[i], 0) : g.vars.values[10]), i);
            }
            openList(SETTINGS_LIST, 0, MAIN_MENU[11], names, picks).cursor = id == SETTINGS_LIST ? selection : 0;
        } else if (id == 64 && selection == 0) {
            for (int i = 0; i < g.quests.length; i++) {
                if (g.quests[i].state == 1) {
                    add(names, picks, g.quests[i].name + " " + Horse.markSymbols[cargo.scoreEffects(g.quests[i])], i);
                }
            }
            openList(TRAINING_LIST, 0, HORSE_MENU[0], names, picks).cargo = cargo;
        } else if (id == TRAINING_LIST) {
            Quest q = g.quests[pick];
            if (!g.canAfford(q.cost)) {
                runActionKey(message("资金不足"));
                return;
            }
            g.spend(q.cost, 0);
            int[][] effects = cargo.computeEffects(q);
            for (int i = 0; i < effects.length; i++) {
                if (Quest.statIndex[effects[i][0]] != -1) {
                    cargo.stats[Quest.statIndex[effects[i][0]]] += effects[i][1];
                }
            }
            cargo.trainingCounts[q.slot]++;
        } else if (id == 64 && selection == 1) {
            for (int i = 0; i < g.skills.length; i++) {
                if (!cargo.hasSkill(g.skills[i])) {
                    add(names, picks, g.skills[i].name, i);
                }
            }
            openList(SKILL_LIST, 0, HORSE_MENU[1], names, picks).cargo = cargo;
        } else if (id == SKILL_LIST) {
            for (int i = 0; i < cargo.equippedSkills.length; i++) {
                if (cargo.equippedSkills[i] == -1) {
                    cargo.equippedSkills[i] = pick;
                    g.skills[pick].markDone();
                    break;
                }
            }
        } else if (id == 64 && selection == 2) {
            g.spend(-cargo.salePrice(), 0);
            cargo.enterIdle();
        } else if (id == 2 && selection == 0) {
            // The map reads the id back once this task has closed, and opens the store page for 100.
            id = 100;
        }
    }

    private static void add(Vector names, Vector picks, String name, int pick) {
        names.addElement(name);
        picks.addElement(Integer.valueOf(pick));
    }

    /** Opens a list of names over this task; picks (the entries shown, in order) stand in its model. */
    private ActionKey openList(int id, int step, String title, Vector names, Vector picks) {
        ActionKey list = new ActionKey(id, step, 0);
        list.text = title;
        list.options = new String[names.size()];
        names.copyInto(list.options);
        list.model = ArrayUtil.toIntArray(picks);
        runActionKey(list);
        return list;
    }

    /** Closing task 51 runs its race; closing task 57 lets the foal grow up. */
    @Override
    public boolean onPause() {
        if (id == 51 && trainee != null) {
            runRace();
        } else if (id == 57 && horse != null && horse.isFoal) {
            horse.inheritFromParents();
        }
        return super.onPause();
    }

    /**
     * Runs the race at once, without animation: the model draws the field, and each entrant leaves
     * its place, win, promotion and prize where the map's return block reads them.
     */
    private void runRace() {
        GameState g = gameState;
        trainee.buildSnapshot();
        int[][] field = trainee.candidateRows();
        String ran = "";
        for (int k = 0; k < g.playerSlots.length; k++) {
            Horse h = (Horse) g.horses.elementAt(g.playerSlots[k][0]);
            // The place is the one rule the code does not give: the horse's stats 2-5 with its rider's
            // bonuses, scaled by its aptitude for the surface and going (as buildComment judges a
            // horse) and by one random roll of 1-100 %, against each runner's rider's bonuses.
            int mine = strength(h, g.characters[g.playerSlots[k][1]]) * h.surfaceAptitude(trainee.surface(), trainee.trackCondition())
                    / 100 * (ArrayUtil.random(100) + 1) / 100;
            int place = 0;
            for (int i = 0; i < field.length; i++) {
                if (strength(null, g.characters[trainee.candidates[field[i][0]]]) > mine) {
                    place++;
                }
            }
            if (g.vars.values[48] == 0 || place < g.vars.values[18]) {
                g.vars.values[18] = place;
                g.vars.values[61] = h.slot;
            }
            g.vars.values[48] = 1;
            if (place == 0) {
                h.raceWins[trainee.slot]++;
            }
            int grade = trainee.findThreshold(place, h.grade);
            if (grade != -1) {
                h.grade = grade;
            }
            g.spend(-trainee.scaledValue(trainee.currentRow, Math.min(place, 11)), 0);
            ran += (k > 0 ? "\t" : "") + h.slot + "," + place;
        }
        g.vars.texts[1] = ran;
        if (trainee.eventId != -1) {
            g.vars.values[73]++;
        }
    }

    /** Stats 2-5 of a horse (none: 0) and its rider's bonuses for them. */
    private static int strength(Horse horse, Apprentice rider) {
        int sum = 0;
        for (int i = 0; i < Horse.trainIndexesA.length; i++) {
            sum += rider.getTrainingBonus(Horse.trainIndexesA[i]) + (horse == null ? 0 : horse.getStat(Horse.trainIndexesA[i]));
        }
        return sum;
    }

    /** A tap on an option puts the cursor there; any tap is SELECT. */
    @Override
    public int hitTest(int x, int y) {
        int row = (y - (Screen.getHeight() - 240) / 2 - optionTop) / 16;
        if (y - (Screen.getHeight() - 240) / 2 >= optionTop && row < Math.min(options.length - first, ROWS)) {
            cursor = first + row;
        }
        return SELECT;
    }

    @Override
    public void onPaint(DrawCanvas canvas) {
        super.onPaint(canvas);
        canvas.translate(Screen.getMargin(), (Screen.getHeight() - 240) / 2);
        try {
            Vector lines = wrap(canvas.getFontMetrics(), getText(), 184);
            int shown = Math.min(options.length, ROWS);
            first = Math.max(0, Math.min(first, cursor));
            first = Math.max(first, cursor - ROWS + 1);
            int height = 16 + 8 + (lines.size() + shown) * 16 + 8;
            int[] box = drawPanel(canvas, 200, height, title, 8, 4, 4);
            int y = box[6] + 4;
            canvas.setColorRgb(30, 30, 30);
            for (int i = 0; i < lines.size(); i++, y += 16) {
                canvas.drawString((String) lines.elementAt(i), box[9] + 4, y);
            }
            optionTop = y;
            for (int i = first; i < first + shown; i++, y += 16) {
                if (i == cursor) {
                    canvas.setColorRgb(200, 200, 255);
                    canvas.fillRect(box[9] + 2, y - 1, box[10] - 4, 16);
                }
                canvas.setColorRgb(30, 30, 30);
                canvas.drawString(options[i], 120, y, 2);
            }
        } finally {
            canvas.translate(0, 0);
        }
    }

    /** The text shown: the text, or the message of the id with the names of its subjects. */
    String getText() {
        if (text != null) {
            return text;
        }
        String[] messages = gameState.eventMessages;
        if (id < 0 || id >= messages.length || messages[id] == null) {
            return "";
        }
        Object[] subjects = { horse, cargo, target, unit, trainee, tile, model, factor, assignees };
        String names = "";
        for (int i = 0; i < subjects.length; i++) {
            String name = nameOf(subjects[i]);
            if (name != null) {
                names += (names.length() > 0 ? "\t" : "") + name;
            }
        }
        return StringUtil.format(Strings.translate(messages[id].trim()), names);
    }

    /** Name of a horse, person, bloodline, race, unit or facility, or the names of a list of them ("、"); null for anything else. */
    private static String nameOf(Object subject) {
        if (subject instanceof Vector) {
            String names = null;
            for (int i = 0; i < ((Vector) subject).size(); i++) {
                String name = nameOf(((Vector) subject).elementAt(i));
                names = names == null ? name : name == null ? names : names + "、" + name;
            }
            return names;
        }
        if (subject instanceof Horse) return ((Horse) subject).name;
        if (subject instanceof Apprentice) return ((Apprentice) subject).name;
        if (subject instanceof Factor) return ((Factor) subject).name;
        if (subject instanceof Trainee) return ((Trainee) subject).name;
        if (subject instanceof Building) return ((Building) subject).name;
        if (subject instanceof Unit) {
            Unit u = (Unit) subject;
            return u.horse != null ? u.horse.name : nameOf(u.apprentice());
        }
        if (subject instanceof Tile) return nameOf(((Tile) subject).building());
        return null;
    }

    /** Lines of the text at most width wide; "<br>" and "\n" break, other tags are dropped. */
    private static Vector wrap(FontMetrics font, String text, int width) {
        Vector lines = new Vector();
        String[] parts = StringUtil.split(text.replace("<br>", "\n").replaceAll("<[^>]*>", ""), "\n");
        for (int i = 0; i < parts.length; i++) {
            String line = parts[i];
            int end = 1;
            while (line.length() > 0) {
                while (end < line.length() && font.stringWidth(line.substring(0, end + 1)) <= width) {
                    end++;
                }
                lines.addElement(line.substring(0, end));
                line = line.substring(end);
                end = 1;
            }
        }
        return lines;
    }
}
