package app.map;

/**
 * Loaded with the other classes at boot; it holds nothing.
 */
public class CharacterInfo {

    public CharacterInfo() {
    }
}
