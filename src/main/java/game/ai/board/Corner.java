package game.ai.board;

/**
 * A cell of a placed building that units pass through: its row and column.
 */
public class Corner {
    public int row;
    public int col;

    public Corner(int row, int col) {
        this.row = row;
        this.col = col;
    }
}
