/*
 * Base scene for the game's screens that combines shared text formatting, a centred panel-drawing
 * helper and the handling of encoded settings. onCreate binds the application, game state, view
 * manager, frame timer and default sprite drawer and images, and the instance methods that use
 * those references need it to have run first. A setting travels as one int whose high bits pick
 * the setting and whose low 16 bits carry the value, which is how action builds it. applySetting
 * writes the value into the game state's option or config tables, and getStatusValue reads the
 * same slots back. Money formatting depends on config slot 17, which setting 0xb0000 writes.
 */
package app.map;

import app.core.GameState;
import app.map.view.FocusManager;
import app.map.view.ImageSetData;
import app.map.view.SpriteDrawer;
import app.map.view.ViewConstants;
import app.model.Horse;
import ralrarex.android.paint.ButtonPainter;
import ralrarex.android.core.InputEvent;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DateFormatter;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.ViewManager;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

/**
 * Subclasses pass a scene key through the protected constructor and reuse the helpers. The two
 * counters advance once per onPaint call and once per onUpdate call.
 */
public class GameScreen extends Scene {

    // == 核心引用 ==
    protected IApplication application;
    /**
     * Filled from GameState.getInstance() in onCreate and null until then.
     */
    protected GameState    gameState;
    // The same instance as gameState, under the names the older screens use.
    protected GameState    Game;
    protected GameState    GameData;
    protected GameState    game;
    protected ViewManager  menuPanel;
    protected FrameTimer     controller;
    protected SpriteDrawer spritePainter;
    protected ImageSetData imageSet;

    // == 状态 ==
    protected ActionKey actionKey;
    /**
     * Set to -1 in onCreate, then holds the key last chosen through runAction.
     */
    protected int selection;
    /**
     * Created on the first panel draw and reused after that. Every caller of the panel methods
     * gets the same array, so a later draw overwrites the results of an earlier one.
     */
    private int[] bounds;
    private int frameCount; // 递增帧计数器
    /**
     * Advanced in onPaint. The panel arrows use it modulo 20 to shift by 0 to 3 pixels.
     */
    private int animTick;   // 动画时钟

    protected GameScreen(int key) { super(key); }

    // ============================================================
    //  格式化
    // ============================================================

    public static String formatYuan(long value) {
        // Goes through formatCurrency, so the result depends on config slot 17 and
        // Strings.isLocalUnit() as well as on value.
        return formatCurrency("\u5143", value);
    }

    protected static String padNumber(int value, int width) {
        return StringUtil.pad(String.valueOf(value), width, ' ');
    }

    public static String formatMoneyWithUnit(long value, String unit) {
        return formatCurrency(unit, value);
    }

    public static String formatLabelInt(String label, int value) {
        // The label is first looked up through Strings.get, then the value's decimal text is
        // substituted into the resulting pattern.
        return StringUtil.format(Strings.get(label), String.valueOf(value));
    }

    /** Same as formatLabelInt. */
    public static String formatLabel(String label, int value) {
        return formatLabelInt(label, value);
    }


    public static String formatAmountWithUnit(String unit, long value) {
        return formatCurrency(unit, value);
    }


    /** Same as formatYuan. */
    public static String formatMoney(long value) {
        return formatYuan(value);
    }

    /**
     * Builds the text from the rightmost digit and inserts a comma before each further group of
     * three. For example, -1234567 gives "-1,234,567" and 999 gives "999". The sign is removed
     * with Math.abs and put back at the end.
     */
    private static String formatDigits(long value) {
        boolean negative = value < 0L;
        String str = String.valueOf(Math.abs(value));
        int len = str.length();
        String msg = "";
        int n = 0;
        for (int i = len - 1; i >= 0; --i) {
            // n counts the digits already placed, so a comma goes in only after the third, sixth
            // and later digits and never at the front.
            if (n > 0 && n % 3 == 0) {
                msg = "," + msg;
            }
            msg = str.charAt(i) + msg;
            ++n;
        }
        if (negative) {
            msg = "-" + msg;
        }
        return msg;
    }

    public static String localize(String text) {
        return Strings.get(text);
    }

    public static String formatNumberWithSuffix(String suffix, long value) {
        // Unlike formatCurrency, this ignores the currency setting and never scales value.
        return formatDigits(value) + suffix;
    }

    // 高位为设置键, 低 16 位为值
    public static int action(int i, int j) {
        // The cast keeps only the low 16 bits of j, so -1 becomes 0xffff, and i supplies the high
        // bits. For example, action(0x90000, 3) gives 0x90003, whose high part matches case
        // 0x90000 in applySetting and getStatusValue.
        return (short) j & 0xffff | i;
    }

    protected static boolean isFlagSet(int i) {
        // True when bit 0x80 of i is set, whatever the other bits are.
        return (i & 0x80) != 0;
    }

    public static int subtractOffset(int i) {
        return i - 16;
    }

    public static int addOffset(int i) {
        return i + 4;
    }

    private static String formatCurrency(String unit, long value) {
        // Config slot 17 equal to 1 selects the dollar style, and setting 0xb0000 writes that same
        // slot.
        boolean usd = GameState.getInstance().config.values[17] == 1;
        // In dollar mode this unit divides by 10 and shows one decimal, so 12345 gives "$1,234.5k"
        // and -25 gives "$-2.5k" because sign and magnitude are formatted separately. In the
        // prefixed non-local form the value is instead multiplied by 10 before the "k".
        if (unit.equals("\u4e07\u5143") || unit.equals("\u4e07")) {
            if (usd) return "$" + (value < 0 ? "-" : "") + formatDigits(Math.abs(value) / 10L) + "." + Math.abs(value) % 10L + "k";
            if (!Strings.isLocalUnit()) return "\u00a5" + formatDigits(value * 10L) + "k";
        } else if (unit.equals("\u5143")) {
            // The dollar form uses integer division by 100, so 12399 shows as "$123" and the
            // remainder is dropped.
            if (usd) return "$" + formatDigits(value / 100L);
            if (!Strings.isLocalUnit()) return "\u00a5" + formatDigits(value);
        } else if (unit.equals("\\")) {
            if (usd) return "$" + formatDigits(value / 100L);
            if (!Strings.isLocalUnit()) return "\u00a5" + formatDigits(value);
            // Only this unit keeps its own prefix when isLocalUnit is true. The other units in
            // that case fall through to the bottom and are written as a suffix.
            return "\\" + formatDigits(value);
        }
        // Any other unit string arrives here and is still divided by 100 in dollar mode, so the
        // unit text stays but the number is scaled.
        if (usd) return formatDigits(value / 100L) + unit;
        return formatDigits(value) + unit;
    }

    public static String formatLocalized(String prefix, String suffix) {
        return StringUtil.format(Strings.get(prefix), suffix);
    }

    public final void applySettingIndex(int i, int j) {
        // Both arguments are indices into GameState.CONSTANTS. The looked-up values, not the
        // indices, become the key and index for applySetting.
        applySetting(GameState.CONSTANTS[i], GameState.CONSTANTS[j]);
    }

    public static DateFormatter resolveStyle(String prefix) {
        return DateFormatter.of(prefix);
    }

    // ============================================================
    //  生命周期
    // ============================================================

    @Override
    public void onPaint(DrawCanvas g) {
        // The modulo wraps the counter to 0 when it reaches Integer.MAX_VALUE, so it never goes
        // negative.
        animTick = (animTick + 1) % Integer.MAX_VALUE;
    }

    @Override
    public boolean onCreate() {
        application = IApplication.getInstance();
        gameState = GameState.getInstance();
        // All four names refer to one object, so a write through any of them is visible through
        // the others.
        Game = GameData = game = gameState;
        menuPanel = ViewManager.getInstance();
        controller = FrameTimer.getInstance();
        spritePainter = ViewConstants.defaultDrawer;
        imageSet = ViewConstants.defaultImages;
        // -1 means nothing has been chosen yet.
        selection = -1;
        menuPanel.reset();
        // Focus goes to the sprite drawer here and again in onPause.
        FocusManager.getInstance().focus(spritePainter);
        return true;
    }

    protected final boolean runAction(int key) {
        // selection is stored before finish() is called, so it already holds the key during that
        // call.
        selection = key;
        return finish();
    }

    protected final boolean runNamedAction(String key) {
        return runAction(ActionKey.parse(key));
    }

    protected final boolean runPairedAction(String a, String b) {
        // The built key stays in actionKey after the call as well as being passed on.
        actionKey = ActionKey.of(a, b);
        return runActionKey(actionKey);
    }

    /**
     * Returns true for every event without acting on it. Subclasses override it to react to input.
     */
    public boolean handleEvent(InputEvent event) { return true; }

    // == 公共工具 ==

    /**
     * 面板简版 — 绘制内容框, 不分页
     * @param canvas  DrawCanvas 画布
     * @param contentW  面板宽度
     * @param contentH  面板高度
     * @param name    面板标题
     * @param padX  内容框左右内边距
     * @param padTop 内容框顶部内边距
     * @param padBottom 内容框底部内边距
     * @return int[12] 边界数组
     */
    protected final int[] drawPanel(DrawCanvas canvas, int contentW, int contentH,
                                    String name, int padX, int padTop, int padBottom) {
        // Flag 4 draws the content box only. pageCount -1 gives no page label and no arrows.
        return drawPagedPanel(canvas, contentW, contentH, name, padX, padTop, padBottom,
                4, 0, -1);
    }

    /**
     * 绘制面板, 箭头不使用特效
     */
    protected final int[] drawPagedPanel(DrawCanvas canvas, int width, int height, String title,
                                         int padX, int padTop, int padBottom, int flags, int page, int pageCount) {
        // Passes false for effects, so the arrows are drawn with a null painter.
        return drawPagedPanelWithEffects(canvas, width, height, title, padX, padTop, padBottom, flags, page, pageCount, false);
    }

    /**
     * 绘制区域边框
     * @param canvas DrawCanvas 画布对象
     * @param width  面板宽度
     * @param height 面板高度
     * @param title  面板标题 (分页时自动拼接页码)
     * @param padX      内容框左右内边距
     * @param padTop    内容框顶部内边距
     * @param padBottom 内容框底部内边距
     * @param flags     绘制标志 (1=左箭头, 2=右箭头, 4=内容框, 8=不绘制箭头)
     * @param page      当前页 (从 0 开始)
     * @param pageCount 总页数 (大于 1 时显示左右箭头)
     * @param effects   箭头是否使用特效
     * @return int[12] 边界数组
     */
    protected final int[] drawPagedPanelWithEffects(DrawCanvas canvas, int width, int height, String title, int padX, int padTop, int padBottom, int flags, int page, int pageCount, boolean effects) {
        if (bounds == null) {
            bounds = new int[12];
        }
        // Example: page index 1 of 5 gives the title plus " 2/5". pageCount <= 0 shows the title alone.
        String label = pageCount > 0 ? title + " " + (page + 1) + "/" + pageCount : title;
        if (pageCount > 1) {
            // More than one page forces both arrow bits, 1 and 2, on. Flag 8 can still hide them.
            flags |= 3;
        }
        try {
            // Slots: 0 top, 1 right, 2 bottom, 3 left, 4 and 5 outer size, 6 to 9 the inner top,
            // right, bottom and left, 10 and 11 inner size. The panel is centred on 120 with its
            // top moved down by 16. For width 200, height 100, padX 8 and padTop and padBottom 4,
            // this gives a frame from 20,86 to 220,170 of size 201x85, and an inner box from 28,90
            // to 212,166 of size 185x77.
            bounds[0] = 120 - height / 2 + 16;
            bounds[3] = 120 - width / 2;
            bounds[1] = bounds[3] + width;
            bounds[2] = bounds[0] + height - 16;
            bounds[4] = bounds[1] - bounds[3] + 1;
            bounds[5] = bounds[2] - bounds[0] + 1;
            bounds[9] = bounds[3] + padX;
            bounds[7] = bounds[1] - padX;
            bounds[6] = bounds[0] + padTop;
            bounds[8] = bounds[2] - padBottom;
            bounds[10] = bounds[7] - bounds[9] + 1;
            bounds[11] = bounds[8] - bounds[6] + 1;
            // The window is drawn 3 pixels wider than width, with the built label as its caption.
            gameState.drawWindow(canvas, width + 3, height, 0, label);
            // Arrows appear only while this scene is the current one.
            if (GameState.isCurrent(this) && !BitUtil.has(flags, 8)) {
                ButtonPainter painter;
                painter = null;
                if (effects) painter = ButtonPainter.get(4);
                if (BitUtil.has(flags, 1)) {
                    // animTick % 20 / 5 steps through 0, 1, 2 and 3, so the left arrow drifts left
                    // by up to 3 pixels and the right arrow drifts right by the same amount.
                    int x = 120 - width / 2 + 15 - animTick % 20 / 5;
                    SpriteDrawer.draw(
                            canvas, 1, x, (240 - height) / 2 + 8, gameState.style.values[5], 3, 16, painter);
                }
                if (BitUtil.has(flags, 2)) {
                    int x2 = width / 2 + 120 - 15 + animTick % 20 / 5;
                    SpriteDrawer.draw(
                            canvas, 1, x2 - 5, (240 - height) / 2 + 8, gameState.style.values[5], 1, 18, painter);
                }
            }
            if (BitUtil.has(flags, 4)) {
                gameState.drawBox(canvas, bounds[9], bounds[6], bounds[7], bounds[8]);
            }
        } catch (Exception e) {
            canvas.setColor(255, 255, 255);
            canvas.fillRect(bounds[3], bounds[0], bounds[4], bounds[5]);
            canvas.setColor(0, 0, 0);
            canvas.drawRect(bounds[3], bounds[0], bounds[4], bounds[5]);
            if (BitUtil.has(flags, 4)) {
                canvas.drawRect(bounds[9], bounds[6], bounds[10], bounds[11]);
            }
        }
        return bounds;
    }

    // == 辅助方法 ==

    protected final boolean isReady() { return GameState.isCurrent(this); }
    protected static boolean isWideFormat() { return Strings.isLocalUnit(); }
    protected static boolean isFlagEnabled() { return Strings.isAltMode(); }

    protected final boolean runFormAction(String page, String key) {
        actionKey = ActionKey.ofForm(page, key);
        return runActionKey(actionKey);
    }
    // ============================================================
    //  可重写钩子
    // ============================================================
    @Override
    public void applySetting(int key, int index) {
        boolean wide;
        SoundManager m = SoundManager.getInstance();
        // The low 16 bits are masked off, so only the setting part of key picks the case, and
        // index carries the value.
        switch (~0xffff & key) {
            case 0: {
                // Command ids: the soft keys' pair.
                super.applySetting(key, index);
                break;
            }
            case 0x10000: {
                // index is a bit position, so index 2 sets the flags to 4.
                menuPanel.setFlags(1 << index);
                break;
            }
            case 0x60000: {
                gameState.options.values[77] = index;
                // Index 1 turns the wide layout on and any other value turns it off. Both views
                // are then invalidated and the controller refreshed.
                wide = index == 1;
                menuPanel.setWide(wide);
                gameState.mainView.invalidate();
                gameState.subView.invalidate();
                controller.refresh();
                break;
            }
            case 0x70000: {
                gameState.options.values[11] = index;
                break;
            }
            case 0x80000: {
                gameState.options.values[64] = index;
                break;
            }
            case 0x90000: {
                // An unchanged level breaks out early and skips the sound manager calls. Volume is
                // level times 51, so level 5 gives 255 and level 0 mutes channel 0.
                if (gameState.config.values[3] == index) break;
                gameState.config.values[3] = index;
                m.setVolume(0, gameState.config.values[3] * 51);
                m.setMuted(0, gameState.config.values[3] == 0);
                m.apply();
                break;
            }
            case 0xa0000: {
                if (gameState.config.values[4] == index) break;
                gameState.config.values[4] = index;
                m.setVolume(1, gameState.config.values[4] * 51);
                m.setMuted(1, gameState.config.values[4] == 0);
                m.apply();
                // Unlike channel 0, a change here also plays the sound id held in audio slot 8.
                m.play(gameState.audio.ids[8]);
                break;
            }
            case 0xb0000: {
                gameState.config.values[17] = index;
                // The main view's cached fields are reset to -1 and the controller refreshed only
                // when the controller holds that view.
                if (controller.indexOf(gameState.mainView) != -1) {
                    gameState.mainView.frameLimit = -1;
                    gameState.mainView.cursorRow = -1;
                    gameState.mainView.lastKind = -1;
                    gameState.mainView.elapsed = -1L;
                    gameState.mainView.counter = -1;
                    controller.refresh();
                }
                break;
            }
            case 0xc0000: {
                gameState.config.values[16] = index;
                // -1 is passed straight to setMode. Any other index restores the application's
                // default mode and is otherwise kept only in config slot 16.
                if (index == -1) {
                    application.setMode(-1);
                } else {
                    application.setMode(application.getDefaultMode());
                }
                gameState.mainView.invalidate();
                gameState.subView.invalidate();
                controller.refresh();
                // The current view may be null, so it is marked dirty only when one exists.
                if (this.menuPanel.getCurrentView() == null) break;
                this.menuPanel.getCurrentView().setDirty(true);
                break;
            }
            case 0x100000: {
                gameState.options.values[70] = index;
                break;
            }
            case 0x150000: {
                byte actorId;
                // index is cast to short and split with BitUtil.split. Element 0 picks the horse
                // in gameState.horses and element 1 becomes its jockeyIndex.
                actorId = BitUtil.split((short) index)[0];
                Horse horse = (Horse)gameState.horses.elementAt(actorId);
                horse.jockeyIndex = BitUtil.split((short) index)[1];
            }
        }
    }
    @Override
    public boolean onUpdate() {
        // Counts update calls and wraps to 0 at Integer.MAX_VALUE, like animTick.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        return true;
    }
    @Override
    public int getStatusValue(int key, int fallback) {
        // The decimal cases are applySetting's hex keys: 458752 is 0x70000, 655360 is 0xa0000,
        // 1048576 is 0x100000, 589824 is 0x90000, 720896 is 0xb0000, 393216 is 0x60000, 524288 is
        // 0x80000 and 786432 is 0xc0000. Each returns the slot its setting writes. Settings
        // 0x10000 and 0x150000 reach default, which returns 0 and does not use fallback.
        switch (~0xffff & key) {
            case 458752: return gameState.options.values[11];
            case 655360: return gameState.config.values[4];
            case 1048576: return gameState.options.values[70];
            case 589824: return gameState.config.values[3];
            case 720896: return gameState.config.values[17];
            case 393216: return gameState.options.values[77];
            case 524288: return gameState.options.values[64];
            case 786432: return gameState.config.values[16];
            default: return 0;
        }
    }
    /**
     * Gives focus back to the sprite drawer, as onCreate did, and reports success.
     */
    @Override
    public boolean onPause() { FocusManager.getInstance().focus(spritePainter); return true; }
}
