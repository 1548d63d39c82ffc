package app.map.view;

/**
 * The view objects every screen starts with.
 */
public final class ViewConstants {

    public static SpriteDrawer defaultDrawer = new SpriteDrawer();
    public static ImageSetData defaultImages = new ImageSetData();

    private ViewConstants() {
    }
}
