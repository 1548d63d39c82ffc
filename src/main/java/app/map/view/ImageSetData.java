package app.map.view;

/**
 * The image set a screen draws with; it holds nothing yet.
 */
public class ImageSetData {
}
