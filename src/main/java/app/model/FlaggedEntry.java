/*
 * Common base holding a slot index and a flag bit mask; isReady and tryStart answer false unless
 * overridden.
 */
package app.model;

public class FlaggedEntry {
    public int slot;
    public int flags;

    public boolean isReady() {
        return false;
    }

    public boolean tryStart() {
        return false;
    }


    /**
     * 标志
     *
     * @param i_flag 标志位
     * @return 是否设置
     */
    public final boolean hasFlag(final int i_flag) {
        return (flags & i_flag) != 0;
    }
}
