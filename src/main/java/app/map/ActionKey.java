package app.map;

import java.util.Vector;

import app.core.GameState;
import app.model.Building;
import app.model.Factor;
import app.model.Horse;
import app.model.Horse2;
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
 * records and sending data.
 */
public class ActionKey extends GameScreen {

    /** Keys and soft-key command the scene reads. */
    private static final int UP = 131072;
    private static final int DOWN = 524288;
    private static final int SELECT = 1048576;
    /** Entries of the main menu (task 11), and the id of its list of facilities to build. */
    private static final String[] MAIN_MENU = { "建造", "拆除", "移动", "扩张牧场", "记录", "数据发送" };
    private static final int BUILD_LIST = -11;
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

    /** Carries out the choice made in the main menu (task 11) or in its list of facilities. */
    private void choose() {
        BattleScreen map = gameState.mainView;
        if (selection >= options.length) {
            return;
        }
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
        }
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
        if (subject instanceof Horse2) return ((Horse2) subject).name;
        if (subject instanceof Factor) return ((Factor) subject).name;
        if (subject instanceof Trainee) return ((Trainee) subject).name;
        if (subject instanceof Building) return ((Building) subject).name;
        if (subject instanceof Unit) {
            Unit u = (Unit) subject;
            return u.cargo != null ? u.cargo.name : nameOf(u.apprentice());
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
