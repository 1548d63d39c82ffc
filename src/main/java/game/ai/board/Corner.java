package game.ai.board;

/**
 * A cell of a placed building that units pass through: its row (index) and column.
 */
public class Corner {
    public int index;
    public int col;

    public Corner(int index, int col) {
        this.index = index;
        this.col = col;
    }
}
