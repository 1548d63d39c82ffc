package geom.visibility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * VisibilityPolygon orders map outlines (walls, fences) for drawing: compareOrder gives the one in
 * front, whose covered area lies behind it (smaller screen y).
 */
public class VisibilityPolygonTest {

    private static VisibilityPolygon polygon(int x, int y, int... segments) {
        VisibilityPolygon p = new VisibilityPolygon();
        p.setSegments(x, y, segments, segments.length, 0);
        p.prepare();
        return p;
    }

    @Test
    public void wallBelowComesInFrontOfWallAboveAndUnrelatedWallsHaveNoOrder() {
        // Iso wall along the (2,1) axis, the same wall 20 px higher (behind it), one far away.
        VisibilityPolygon front = polygon(0, 20, 0, 0, 40, 20);
        VisibilityPolygon back = polygon(0, 0, 0, 0, 40, 20);
        VisibilityPolygon aside = polygon(200, 0, 0, 0, 40, 20);
        assertEquals(1, VisibilityPolygon.compareOrder(front, back));
        assertEquals(2, VisibilityPolygon.compareOrder(back, front));
        assertEquals(-1, VisibilityPolygon.compareOrder(front, aside));

        // Crossing segments: the steep one's middle (25,20) lies above the flat one, so the flat one is in front.
        VisibilityPolygon flat = polygon(0, 0, 0, 20, 60, 26);
        VisibilityPolygon steep = polygon(0, 0, 20, 0, 30, 40);
        assertEquals(1, VisibilityPolygon.compareOrder(flat, steep));
        assertEquals(2, VisibilityPolygon.compareOrder(steep, flat));
    }
}
