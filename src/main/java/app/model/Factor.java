/*
 * Describes eleven factor kinds through static tables of localized name templates and a per-kind
 * formula that turns a level into a bonus value, which the static text helpers put into display
 * strings. Each instance is built from one tab-separated record and tracks a runtime level plus a
 * flag that marks its first activation. Raising the level from 0 to 1, through reset or
 * activateFactor, marks this factor's slot in the shared GameState factor table. save and load
 * handle the level and flag in the same order, so a stream must be read back exactly as it was
 * written.
 */
package app.model;

import app.core.ArrayUtil;
import app.core.GameState;
import app.map.ActionKey;
import app.map.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

/**
 * 角色因子
 */
public final class Factor extends FlaggedEntry {
    /**
     * Cached from GameState.getInstance() by the first constructor call and shared by all
     * instances; setLevel depends on it being set.
     */
    private static GameState gameState;
    public static final int[][] factorIds = {
            {2},                       // 体力因子
            {3},                       // 速度因子
            {4},                       // 灵巧因子
            {5},                       // 瞬发因子
            {6},                       // 毅力因子
            {7},                       // 起跑因子
            {8},                       // 智慧因子
            {9},                       // 体质因子
            {13},                       // 草坪因子
            {14},                       // 沙土因子
            {15},                       // 记忆因子
    };

    /** 因子名称 */
    private static String[][] factorNames = {{
            "体力因子",
            "上限 <co=0,0,255>+<0></co>",
            "体力上限<co=0,0,255>+<0></co>",
            "体力"
    }, {
            "速度因子",
            "上限 <co=0,0,255>+<0></co>",
            "速度上限<co=0,0,255>+<0></co>",
            "速度"
    }, {
            "灵巧因子",
            "上限 <co=0,0,255>+<0></co>",
            "灵巧上限<co=0,0,255>+<0></co>",
            "灵巧"
    }, {
            "瞬发因子",
            "上限 <co=0,0,255>+<0></co>",
            "瞬发上限<co=0,0,255>+<0></co>",
            "瞬发"
    }, {
            "毅力因子",
            "能力 <co=0,0,255>+<0></co>",
            "毅力能力<co=0,0,255>+<0></co>",
            "毅力"
    }, {
            "起跑因子",
            "能力 <co=0,0,255>+<0></co>",
            "起跑能力<co=0,0,255>+<0></co>",
            "起跑"
    }, {
            "智慧因子",
            "能力 <co=0,0,255>+<0></co>",
            "智慧能力<co=0,0,255>+<0></co>",
            "智慧"
    }, {
            "体质因子",
            "能力 <co=0,0,255>+<0></co>",
            "体质能力<co=0,0,255>+<0></co>",
            "体质"
    }, {
            " 草坪 因子",
            "适应 <co=0,0,255>+<0></co>",
            " 草坪适应<co=0,0,255>+<0></co>",
            " 草坪 "
    }, {
            "沙土因子",
            "适应 <co=0,0,255>+<0></co>",
            "沙土适应<co=0,0,255>+<0></co>",
            "沙土"
    }, {
            "记忆因子",
            "扩张 <co=0,0,255>+<0></co>",
            "记忆扩张<co=0,0,255>+<0></co>",
            "记忆"
    }
    };

    /****
     * 因子数值
     * @param i_type 因子索引
     * @param i_level 因子等级
     * @return 因子数值
     */
    public static int factorValue(final int i_type, int i_level) {
        // Each kind scales linearly with level: kinds 0 to 3 give 50 per level, 4 to 7 give 20, 8
        // and 9 give 2 per level plus 1, and 10 gives the level itself. For example kind 0 at
        // level 3 gives 50*2+50 = 150, and kind 8 at level 1 gives 3. Unknown kinds return the
        // level unchanged.
        final int level = i_level - 1;
        switch (i_type) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 50 * level + 50;
            case 4:
            case 5:
            case 6:
            case 7:
                return 20 * level + 20;
            case 8:
            case 9:
                return 2 * level + 3;
            case 10:
                return 1 * level + 1;
            default:
                return i_level;
        }
    }


    /**
     * 因子名称
     *
     * @param i_index 因子索引
     * @return 名称
     */
    public static String getFactorName(int i_index) {
        return getFactorLabel(i_index, -1);
    }

    /**
     * 因子名称, 按等级加后缀
     *
     * @param i_index 因子索引
     * @param i_level 等级
     * @return 名称
     */
    public static String getFactorLabel(int i_index, final int i_level) {
        // i_index must be 0 to 10 or the table lookup throws; levels other than 2 and 3, including
        // the -1 passed by getFactorName, leave the name without a suffix.
        String content = Strings.localize(factorNames[i_index][0]);
        if (i_level == 1) {
            content += "";
        } else if (i_level == 2) {
            content += Strings.localize(":強");
        } else if (i_level == 3) {
            content += Strings.localize(":极");
        }
        return content;
    }

    /**
     * 上限 +(x)
     *
     * @param i_index 类别
     * @return 说明
     */
    public static String getUpperLimitText(final int i_index, final int i_level) {
        // Column 1 of the name table is the short template; the computed value, such as 40 for
        // kind 4 at level 2, is passed as its single argument.
        return GameScreen.formatLocalized(factorNames[i_index][1], String.valueOf(factorValue(i_index, i_level)));
    }

    /**
     * 名称上限 +(x)
     *
     * @param i_index 类别
     * @return 说明
     */
    public static String getUpgradeText(final int i_index, final int i_level) {
        return GameScreen.formatLocalized(factorNames[i_index][2], String.valueOf(factorValue(i_index, i_level)));
    }

    public int level;

    private boolean firstActivation;
    public String name;
    private String description;
    public int horseIndex;
    public String[][] parts;
    public int[][] sets;
    public int[][] ranges;
    public int[] multipliers;
    public int maxLevel;
    public int minLevel;
    public String code;


    /**
     * Expects at least 11 tab-separated fields in the order read below; a missing field throws an
     * index exception and a non-numeric number field throws NumberFormatException.
     */
    public Factor(final int i_slot, final String i_command) {
        slot = i_slot;
        if (gameState == null) {
            gameState = GameState.getInstance();
        }
        // This local array hides the field of the same name, which is why the field is filled
        // through this.parts.
        String[] parts = StringUtil.split(i_command, "\t", true);
        name = parts[0];
        description = parts[1];
        horseIndex = Integer.parseInt(parts[2]);
        // Field 3 is a list of groups separated by '&', and each group is split again on commas
        // into one row of parts.
        String[] buffer = StringUtil.split(parts[3], "&", true);
        this.parts = new String[buffer.length][];
        for (int i = 0; i < buffer.length; ++i) {
            this.parts[i] = StringUtil.split(buffer[i], ",", true);
        }
        sets = ArrayUtil.parseInts2D(parts[4]);
        ranges = ArrayUtil.parseInts2D(parts[5]);
        multipliers = ArrayUtil.parseInts(parts[6]);
        maxLevel = Integer.parseInt(parts[7]);
        minLevel = Integer.parseInt(parts[8]);
        code = parts[9];
        flags = Integer.parseInt(parts[10]);
    }

    /**
     * 重新开始
     */
    public final void reset() {
        // Clearing the flag and calling setLevel(0) first means a factor with flag bit 1 starts at
        // level 1 with firstActivation true, because the second call sees level 0.
        firstActivation = false;
        setLevel(0);
        if (hasFlag(1)) {
            setLevel(1);
        }
    }

    /** 设置当前状态 */
    private void setLevel(int i_level) {
        // firstActivation is raised only on a change from 0 to 1; calling again at level 1 leaves
        // it as it is, and a drop to 0 does not clear the shared slot mark.
        if (level == 0 && i_level == 1) {
            firstActivation = true;
        }
        level = i_level;
        if (level == 1) {
            gameState.factorState.flags[1][slot] = 1;
        }
    }

    /**
     * 读取数据
     *
     * @param i_is .
     */
    public final void load(final InputStream i_is) {
        // Reads in the order save writes and assigns the fields directly, so the shared factor
        // table is not updated on load.
        level = PacketIO.readShort(i_is);
        firstActivation = PacketIO.readBoolean(i_is);
    }

    /**
     * 保存数据
     *
     * @param i_os .
     * @throws IOException .
     */
    public final void save(final OutputStream i_os) throws IOException {
        // The level is narrowed to a short, so it must fit in 16 bits to survive a save and load.
        PacketIO.writeShort(i_os, (short) level);
        PacketIO.writeBoolean(i_os, firstActivation);
    }

    /**
     * 激活因子
     */
    public final ActionKey activateFactor() {
        // Always returns null after setting the level to 1.
        setLevel(1);
        return null;
    }

}
