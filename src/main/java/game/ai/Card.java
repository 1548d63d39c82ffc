package game.ai;

import app.model.Horse;

/**
 * A timed effect: it waits for its hour (-1 once reached), then for delay frames, and then applies
 * its effect rows at (posX, posY).
 */
public class Card {
    public int hour;
    public int delay;
    public int posX;
    public int posY;
    public int mode;
    public int[][] effects;
    /** Label shown with the effects. */
    public String source;
    public Horse target;
}
