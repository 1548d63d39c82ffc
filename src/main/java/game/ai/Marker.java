package game.ai;

/**
 * A place mark on the map; the loader only makes sure the class is there.
 */
public class Marker {
}
