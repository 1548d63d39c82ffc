/*
 * Holds one polygon as a list of integer segments and decides which of two such polygons comes
 * first. setSegments copies, orders and translates the segments and resets the per-polygon
 * counters. prepare must run next to derive the screen box, up to two wedge-shaped edge regions, a
 * box in skewed coordinates (x + 2y, y - x/2) and, when every segment moves at most 1 in some
 * skewed axis, sort keys for the edge apexes. compareOrder reads only what prepare stored: it
 * first tries a quick answer from sort keys or from one polygon's points lying in the other's edge
 * regions, and if the boxes overlap it looks for a crossing segment pair and lets splitSide pick a
 * side.
 */
package geom.visibility;

import app.core.ArrayUtil;

/**
 * A polygon built from line segments, with the bounding boxes and edge data
 * used to decide which of two polygons comes first.
 */
public final class VisibilityPolygon {

    private static final int[] scratchSmall = new int[4];

    private static final int[] scratchLarge = new int[8];

    /**
     * Segment endpoints, four ints (x1, y1, x2, y2) per segment.
     */
    public int[] coords;

    /**
     * How many segments are stored in coords.
     */
    public int segmentCount;

    public float score;

    public int tag;

    /**
     * pending, resolved, score and flagged are reset by setSegments each time the segments are
     * replaced.
     */
    public int pending;

    public int resolved;

    public boolean flagged;

    /**
     * Largest y over all stored endpoints, written by prepare; unlike the other box fields it is
     * public.
     */
    public int maxY;

    /**
     * True when every segment is nearly axis-aligned in the skewed coordinate space.
     * Enables the faster comparison path in compareOrder.
     */
    public boolean axisAligned;

    /**
     * Shape class (0-4) picked from the first segments; selects how the edges are built.
     */
    private int shape;

    /**
     * The left-most x-coordinate.
     */
    private int left;

    /**
     * The top-most y-coordinate.
     */
    private int top;

    /**
     * Pixels between the left-most x-coord and right-most x-coord.
     * Just a range, not an x-coord.
     */
    private int boxWidth;

    /**
     * Pixels between the top-most y-coord and bottom-most y-coord.
     * Just a range, not a y-coord.
     */
    private int boxHeight;

    /**
     * The right-most x-coordinate.
     */
    private int right;

    /**
     * Six ints per edge: an apex (x, y), then a point P1 and a point P2; checkCoverage counts a
     * point as inside when it is on the non-negative side of apex to P1 and the non-positive side
     * of apex to P2. Allocated once with room for 24 ints.
     */
    public int[] edges;
    /**
     * Set by prepare: 0 for shape 3, 2 for shape 2, 1 otherwise.
     */
    public int edgeCount;

    /**
     * Skewed coordinates of each edge's first point, filled when axisAligned.
     */
    public int[] sortKeys;

    /**
     * Smallest skewed x and skewed y over all endpoints, from prepare.
     */
    private int bboxLeft;
    private int bboxTop;

    /**
     * Width of the box surrounding the points in skewed coordinates.
     */
    private int bboxWidth;

    /**
     * Height of the box surrounding the points in skewed coordinates.
     */
    private int bboxHeight;

    /**
     * Allocated as an empty array by setSegments only when null, so earlier contents survive later
     * calls.
     */
    public int[] lastSteps;

    /**
     * Allocated as an empty array by setSegments only when null.
     */
    public int[] prev;

    /**
     * All three are reset to 0 at the end of every prepare call.
     */
    public int cursorA;
    public int cursorB;
    public int cursorC;

    /**
     * Determines the relative ordering of two polygons.
     *
     * @return 1 or 2 for the polygon that comes first, -1 when no order is found.
     */
    public static int compareOrder(VisibilityPolygon a, VisibilityPolygon b) {
        // In the skewed path, true when every apex of b is strictly smaller in both sort keys than
        // some apex of a; in the coverage path, true when a's coverage check of b returned 0.
        boolean aIsEnclosed;

        boolean bIsEnclosed;

        if (a.axisAligned && b.axisAligned) {
            aIsEnclosed = true;

            // Each b apex that finds a dominating a apex moves to the next; the first that finds
            // none clears the flag. Example: b key (8,3) is dominated by a key (10,5). If b has no
            // edges the loop does not run and 1 is returned.
            outerLoop:
            for (int i = 0; i < b.edgeCount; i++) {
                for (int j = 0; j < a.edgeCount; j++) {
                    if (b.sortKeys[i * 2 + 0] < a.sortKeys[j * 2 + 0] && b.sortKeys[i * 2 + 1] < a.sortKeys[j * 2 + 1]) {
                        continue outerLoop;
                    }
                }
                aIsEnclosed = false;
                break;
            }

            if (aIsEnclosed) {
                return 1;
            }

            bIsEnclosed = true;

            outerLoop:
            for (int i = 0; i < a.edgeCount; i++) {
                for (int j = 0; j < b.edgeCount; j++) {
                    if (a.sortKeys[i * 2 + 0] < b.sortKeys[j * 2 + 0] && a.sortKeys[i * 2 + 1] < b.sortKeys[j * 2 + 1]) {
                        continue outerLoop;
                    }
                }
                bIsEnclosed = false;
                break;
            }

            if (bIsEnclosed) {
                return 2;
            }

            // Whether any apex of a is at or past the minimum corner of b's skewed box in both
            // axes.
            boolean aContainsAnyB = false;

            for (int i = 0; i < a.edgeCount; i++) {
                if (b.bboxLeft <= a.sortKeys[i * 2 + 0] && b.bboxTop <= a.sortKeys[i * 2 + 1]) {
                    aContainsAnyB = true;
                    break;
                }
            }

            boolean bContainsAnyA = false;

            for (int i = 0; i < b.edgeCount; i++) {
                if (a.bboxLeft <= b.sortKeys[i * 2 + 0] && a.bboxTop <= b.sortKeys[i * 2 + 1]) {
                    bContainsAnyA = true;
                    break;
                }
            }

            // Neither holds gives -1, only b's gives 2, only a's gives 1; both holding goes on to
            // the box overlap test.
            if (!aContainsAnyB) {
                if (bContainsAnyA) {
                    return 2;
                }
                return -1;
            }
            if (!bContainsAnyA) {
                return 1;
            }

            // Inclusive overlap; widths carry +1, so a gap of one unit still counts: b spanning
            // 0..4 has width 5, and a starting at 5 passes 5 <= 5.
            if (a.bboxLeft <= b.bboxLeft + b.bboxWidth
                && a.bboxTop <= b.bboxTop + b.bboxHeight
                && a.bboxLeft + a.bboxWidth >= b.bboxLeft
                && a.bboxTop + a.bboxHeight >= b.bboxTop) {
                // Proceed with crossing-edge checks.
            } else {
                return -1;
            }
        } else {
            // checkCoverage returns 1, 0 or -1; a full hold by either side decides at once, a's
            // check first.
            int aEnclosesB = a.checkCoverage(b);
            if (aEnclosesB == 1) {
                return 1;
            }
            int bEnclosesA = b.checkCoverage(a);
            if (bEnclosesA == 1) {
                return 2;
            }

            // A 0 means partial coverage or an edge crossing; the polygon holding a 0 comes first,
            // both 0 needs the screen box test, and both -1 gives -1.
            aIsEnclosed = aEnclosesB == 0;
            bIsEnclosed = bEnclosesA == 0;

            if (aIsEnclosed) {
                if (bIsEnclosed) {
                    // Same inclusive overlap test as the skewed path, on the screen boxes.
                    if (a.left <= b.left + b.boxWidth
                        && a.top <= b.top + b.boxHeight
                        && a.left + a.boxWidth >= b.left
                        && a.top + a.boxHeight >= b.top) {
                        // Proceed with crossing-edge checks.
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            } else if (bIsEnclosed) {
                return 2;
            } else {
                return -1;
            }
        }

        // Check whether any segment of A crosses any segment of B.
        int offsetA = 0;
        // The first pair found in a-major order decides. Lengths are compared squared, in float,
        // so on a tie aIsShorter is false and splitSide tests b's midpoint.
        for (int i = 0; i < a.segmentCount; i++) {
            int offsetB = 0;
            for (int j = 0; j < b.segmentCount; j++) {
                if (ArrayUtil.segmentsCross(
                    a.coords[offsetA + 0],
                    a.coords[offsetA + 1],
                    a.coords[offsetA + 2],
                    a.coords[offsetA + 3],
                    b.coords[offsetB + 0],
                    b.coords[offsetB + 1],
                    b.coords[offsetB + 2],
                    b.coords[offsetB + 3]
                )) {
                    float dxA = a.coords[offsetA + 2] - a.coords[offsetA + 0];
                    float dyA = a.coords[offsetA + 3] - a.coords[offsetA + 1];
                    float dxB = b.coords[offsetB + 2] - b.coords[offsetB + 0];
                    float dyB = b.coords[offsetB + 3] - b.coords[offsetB + 1];

                    boolean aIsShorter = dxA * dxA + dyA * dyA < dxB * dxB + dyB * dyB;

                    return splitSide(
                        a.coords[offsetA + 0],
                        a.coords[offsetA + 1],
                        a.coords[offsetA + 2],
                        a.coords[offsetA + 3],
                        b.coords[offsetB + 0],
                        b.coords[offsetB + 1],
                        b.coords[offsetB + 2],
                        b.coords[offsetB + 3],
                        aIsShorter
                    );
                }
                offsetB += 4;
            }

            offsetA += 4;
        }

        // Retry with both segments lengthened by half a unit at each end.
        offsetA = 0;
        // Each segment is lengthened by half a unit at both ends along its direction: (0,0)-(6,8)
        // has length 10, shift (0.3, 0.4), giving (-0.3,-0.4)-(6.3,8.4). Ends that fall within
        // half a unit of each other can then count as crossing.
        for (int i = 0; i < a.segmentCount; i++) {
            float ax1geom = a.coords[offsetA + 0];
            float ay1geom = a.coords[offsetA + 1];
            float ax2geom = a.coords[offsetA + 2];
            float ay2geom = a.coords[offsetA + 3];

            float axPrime = ax2geom - ax1geom;
            float ayPrime = ay2geom - ay1geom;

            float hypeA = (float) Math.sqrt(axPrime * axPrime + ayPrime * ayPrime);
            float hypeA2 = 2f;

            float projScaleA = axPrime / hypeA / hypeA2;
            float projScaleAy = ayPrime / hypeA / hypeA2;

            ax1geom -= projScaleA;
            ay1geom -= projScaleAy;
            ax2geom += projScaleA;
            ay2geom += projScaleAy;

            int offsetB = 0;
            for (int j = 0; j < b.segmentCount; j++) {
                // b's extended segment is recomputed for every a segment, inside the inner loop.
                int bx1 = b.coords[offsetB + 0];
                int by1 = b.coords[offsetB + 1];
                int bx2 = b.coords[offsetB + 2];
                int by2 = b.coords[offsetB + 3];
                float bxPrime = bx2 - bx1;
                float byPrime = by2 - by1;
                float hypeB = (float) Math.sqrt(bxPrime * bxPrime + byPrime * byPrime);
                float hypeB2 = 2f;

                float projScaleBx = bxPrime / hypeB / hypeB2;
                float projScaleBy = byPrime / hypeB / hypeB2;

                if (ArrayUtil.segmentsCross(
                    ax1geom, ay1geom, ax2geom, ay2geom,
                    bx1 - projScaleBx,
                    by1 - projScaleBy,
                    bx2 + projScaleBx,
                    by2 + projScaleBy)
                ) {
                    // splitSide still gets the unextended integer endpoints, and aIsShorter uses
                    // the original lengths.
                    float dxA = a.coords[offsetA + 2] - a.coords[offsetA + 0];
                    float dyA = a.coords[offsetA + 3] - a.coords[offsetA + 1];
                    float dxB = b.coords[offsetB + 2] - b.coords[offsetB + 0];
                    float dyB = b.coords[offsetB + 3] - b.coords[offsetB + 1];

                    boolean aIsShorter = dxA * dxA + dyA * dyA < dxB * dxB + dyB * dyB;

                    return splitSide(
                        a.coords[offsetA + 0], a.coords[offsetA + 1],
                        a.coords[offsetA + 2], a.coords[offsetA + 3],
                        b.coords[offsetB + 0], b.coords[offsetB + 1],
                        b.coords[offsetB + 2], b.coords[offsetB + 3],
                        aIsShorter
                    );
                }

                offsetB += 4;
            }

            offsetA += 4;
        }

        // No pair crosses even after lengthening.
        return -1;
    }

    /**
     * Decides which of two crossing segments comes first by testing the midpoint of the
     * segment picked by aIsShorter against the line through the other one.
     *
     * @return 1 or 2.
     */
    private static int splitSide(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, boolean aIsShorter) {
        int wallSide;
        int longSide;

        // Midpoints below add half of these deltas; integer division truncates toward zero, so
        // (0,0)-(3,1) gives midpoint (1,0).
        int adx = x2 - x1;
        int ady = y2 - y1;
        int bdx = x4 - x3;
        int bdy = y4 - y3;

        if (aIsShorter) {
            // Midpoint of A against the line through B.
            int midX = x1 + adx / 2;
            int midY = y1 + ady / 2;
            // Twice the signed area of B's first point, B's second point and the midpoint.
            // Example: B (0,-2)-(4,-2) and midpoint (2,0) give 8, so wallSide is 1.
            int cross = midX * (y3 - y4) + (y4 - midY) * x3 + (midY - y3) * x4;
            if (cross != 0) {
                wallSide = cross > 0 ? 1 : 2;
            } else if (y1 > y2) {
                wallSide = y1 >= y3 && y1 >= y4 ? 1 : 2;
            } else {
                wallSide = y2 >= y3 && y2 >= y4 ? 1 : 2;
            }
            // wallSide describes A here, so it maps straight to the result.
            if (wallSide == 1) {
                longSide = 1;
            } else {
                longSide = 2;
            }
        } else {
            // Midpoint of B against the line through A.
            int midX = x3 + bdx / 2;
            int midY = y3 + bdy / 2;
            // Same test with the roles swapped: B's midpoint against the line through A.
            int cross = midX * (y1 - y2) + (y2 - midY) * x1 + (midY - y1) * x2;
            if (cross != 0) {
                wallSide = cross > 0 ? 1 : 2;
            } else if (y3 > y4) {
                wallSide = y3 >= y1 && y3 >= y2 ? 1 : 2;
            } else {
                wallSide = y4 >= y1 && y4 >= y2 ? 1 : 2;
            }
            // wallSide describes B here, so the result is inverted.
            if (wallSide == 1) {
                longSide = 2;
            } else {
                longSide = 1;
            }
        }

        return longSide;
    }

    /**
     * Tests the points of <b>other</b> against the edge regions of this polygon.
     *
     * @return 1 when all tested points of <b>other</b> lie inside the edge regions.
     * <br/>
     * 0 when only some of them do, or none do but a segment of <b>other</b> crosses an edge.
     * <br/>
     * -1 when none do and no segment crosses an edge.
     */
    private int checkCoverage(VisibilityPolygon other) {
        int allAreInside = 0;

        int coveredCount = 0;

        // Reads segmentCount + 1 points at offsets (i + i/2) * 2: 0, 2, 6, 8, 12, 14 for i = 0..5,
        // i.e. both ends of segment 0, the end of segment 1, the start of segment 2, and so on.
        // With no segments it still reads coords[0..1], which exist because coords holds at least
        // 8 ints.
        for (int i = 0; i < other.segmentCount + 1; i++) {
            int bigOffset = (i + i / 2) * 2;
            int x = other.coords[bigOffset + 0];
            int y = other.coords[bigOffset + 1];

            boolean isInside = false;
            for (int j = 0; j < edgeCount; j++) {
                int j6 = j * 6;
                // Twice the signed area of apex, P1 and the point; a negative value puts the point
                // outside this edge.
                int sideA = (edges[j6 + 3] - y) * edges[j6 + 0] + (edges[j6 + 1] - edges[j6 + 3]) * x + (y - edges[j6 + 1]) * edges[j6 + 2];
                if (sideA < 0) {
                    continue;
                }
                // Same against apex to P2; points on either boundary count as inside.
                int sideB = (edges[j6 + 5] - y) * edges[j6 + 0] + (edges[j6 + 1] - edges[j6 + 5]) * x + (y - edges[j6 + 1]) * edges[j6 + 4];
                if (sideB > 0) {
                    continue;
                }

                isInside = true;
                break;
            }

            // After the first covered point, the next uncovered one ends the scan, so coveredCount
            // is the length of the first run of covered points and equals segmentCount + 1 only
            // when all are covered.
            if (isInside) {
                coveredCount += 1;
            } else if (coveredCount > 0) {
                break;
            }
        }

        if (other.segmentCount + 1 == coveredCount) {
            allAreInside = 1;
        } else if (coveredCount <= 0) {
            // No point covered: every segment of other is tested against both boundaries of every
            // edge; a hit returns 0, since allAreInside is still 0 here.
            int bigCount = other.segmentCount * 2;
            int limit = bigCount * 2;

            for (int bigOffset = 0; bigOffset < limit; bigOffset += 4) {
                for (int m = 0; m < edgeCount; m++) {
                    int m6 = m * 6;
                    if (segmentsCross(edges[m6 + 0], edges[m6 + 1], edges[m6 + 2], edges[m6 + 3], other.coords[bigOffset + 0], other.coords[bigOffset + 1], other.coords[bigOffset + 2], other.coords[bigOffset + 3]) ||
                        segmentsCross(edges[m6 + 0], edges[m6 + 1], edges[m6 + 4], edges[m6 + 5], other.coords[bigOffset + 0], other.coords[bigOffset + 1], other.coords[bigOffset + 2], other.coords[bigOffset + 3])) {
                        return allAreInside;
                    }
                }
            }

            // Also reached when this polygon has no edges (shape 3).
            allAreInside = -1;
        }
        return allAreInside;
    }

    /**
     * One-sided test: true when B's endpoints straddle or touch the line through A (B's first
     * orientation is zero, or the product of both is at most zero) and A's first point is on the
     * non-negative side of the line through B; A's second point is never tested.
     */
    private static final boolean segmentsCross(int ax, int ay, int ax2, int ay2, int bx, int by, int bx2, int by2) {
        int sideB1 = (ay - ay2) * bx + (ay2 - by) * ax + (by - ay) * ax2;
        return (sideB1 == 0 || sideB1 * ((ay - ay2) * bx2 + (ay2 - by2) * ax + (by2 - ay) * ax2) <= 0)
            && (by - by2) * ax + (by2 - ay) * bx + (ay - by) * bx2 >= 0;
    }

    /**
     * Compute bounding boxes and edges.
     */
    public final void prepare() {
        // With zero or one segment, a vertical segment gives shape 3 (no edge regions), a
        // horizontal one shape 4, and any other slope shape 0. coords holds at least 8 ints, so
        // coords[0..3] can be read even when segmentCount is 0.
        if (segmentCount <= 1) {
            if (coords[0] == coords[2]) {
                shape = 3;
            } else if (coords[1] == coords[3]) {
                shape = 4;
            } else {
                shape = 0;
            }
        } else if (coords[1] >= coords[3] && coords[7] >= coords[5]) {
            shape = 2;
        } else {
            shape = 1;
        }

        int xMin = coords[0];
        int xMax = coords[0];
        int yMin = coords[1];
        int yMax = coords[1];
        int bigCount = segmentCount * 2;
        int limit = bigCount * 2;
        // Starts at offset 2 because coords[0..1] seeded the extremes; steps over every endpoint.
        for (int bigOffset = 2; bigOffset < limit; bigOffset += 2) {
            if (coords[bigOffset + 0] < xMin) {
                xMin = coords[bigOffset + 0];
            }
            if (coords[bigOffset + 0] > xMax) {
                xMax = coords[bigOffset + 0];
            }
            if (coords[bigOffset + 1] < yMin) {
                yMin = coords[bigOffset + 1];
            }
            if (coords[bigOffset + 1] > yMax) {
                yMax = coords[bigOffset + 1];
            }
        }
        left = xMin;
        top = yMin;
        right = xMax;
        maxY = yMax;
        // Inclusive counts: x from 3 to 7 gives boxWidth 5.
        boxWidth = xMax - xMin + 1;
        boxHeight = yMax - yMin + 1;

        // Allocated on the first call and reused by later ones.
        if (edges == null) {
            edges = new int[24];
        }
        switch (shape) {
            case 0:
                edgeCount = 1;
                // The apex is the endpoint with the larger y, and the third point is (x - 2*dy, y
                // + dx/2) from the apex, (dx, dy) running to the other endpoint: coords (0,0,10,5)
                // give apex (10,5), P1 (0,0), P2 (20,0). Otherwise P1 is (x + 2*dy, y - dx/2):
                // coords (0,5,10,0) give P1 (-10,0).
                if (coords[1] < coords[3]) {
                    edges[0] = coords[2];
                    edges[1] = coords[3];
                    edges[2] = coords[0];
                    edges[3] = coords[1];
                    edges[4] = edges[0] - (edges[3] - edges[1]) * 2;
                    edges[5] = edges[1] + (edges[2] - edges[0]) / 2;
                } else {
                    edges[0] = coords[0];
                    edges[1] = coords[1];
                    edges[4] = coords[2];
                    edges[5] = coords[3];
                    edges[2] = edges[0] + (edges[5] - edges[1]) * 2;
                    edges[3] = edges[1] - (edges[4] - edges[0]) / 2;
                }
                break;
            // One edge with its apex at the end of segment 0, bounded by the start of segment 0
            // and the end of segment 1.
            case 1:
                edgeCount = 1;
                edges[0] = coords[2];
                edges[1] = coords[3];
                edges[2] = coords[0];
                edges[3] = coords[1];
                edges[4] = coords[6];
                edges[5] = coords[7];
                break;
            // Two edges built like shape 0: apex at segment 0's start with P2 its end and P1
            // derived, and apex at segment 1's end with P1 its start and P2 derived.
            case 2:
                edgeCount = 2;
                edges[0] = coords[0];
                edges[1] = coords[1];
                edges[4] = coords[2];
                edges[5] = coords[3];
                edges[2] = edges[0] + (edges[5] - edges[1]) * 2;
                edges[3] = edges[1] - (edges[4] - edges[0]) / 2;
                edges[6] = coords[6];
                edges[7] = coords[7];
                edges[8] = coords[4];
                edges[9] = coords[5];
                edges[10] = edges[6] - (edges[9] - edges[7]) * 2;
                edges[11] = edges[7] + (edges[8] - edges[6]) / 2;
                break;
            case 3:
                edgeCount = 0;
                break;
            // Horizontal: apex is the left end, since setSegments stores the smaller x first, P2
            // the right end, and P1 is Integer.MAX_VALUE in both coordinates.
            case 4:
                edgeCount = 1;
                edges[0] = coords[0];
                edges[1] = coords[1];
                edges[4] = coords[2];
                edges[5] = coords[3];
                edges[2] = Integer.MAX_VALUE;
                edges[3] = Integer.MAX_VALUE;
                break;
        }

        // Starts true and is cleared by the first segment whose skewed endpoints differ by more
        // than 1 in both axes. Example transform: (4,3) becomes (4 + 6, 3 - 2) = (10, 1).
        axisAligned = true;
        bigCount = segmentCount * 2;
        limit = bigCount * 2;
        int bboxMinX = Integer.MAX_VALUE;
        int bboxMaxX = Integer.MIN_VALUE;
        int bboxMinY = Integer.MAX_VALUE;
        int bboxMaxY = Integer.MIN_VALUE;
        for (int bigOffset = 0; bigOffset < limit; bigOffset += 4) {
            // Skewed coordinates of both endpoints of the segment.
            int ax1 = coords[bigOffset + 0] + coords[bigOffset + 1] * 2;
            int ay1 = coords[bigOffset + 1] - coords[bigOffset + 0] / 2;
            int ax2 = coords[bigOffset + 3] * 2 + coords[bigOffset + 2];
            int ay2 = coords[bigOffset + 3] - coords[bigOffset + 2] / 2;

            if (axisAligned && Math.abs(ax2 - ax1) > 1 && Math.abs(ay2 - ay1) > 1) {
                axisAligned = false;
            }

            if (ax1 < bboxMinX) {
                bboxMinX = ax1;
            }
            if (ax1 > bboxMaxX) {
                bboxMaxX = ax1;
            }
            if (ax2 < bboxMinX) {
                bboxMinX = ax2;
            }
            if (ax2 > bboxMaxX) {
                bboxMaxX = ax2;
            }
            if (ay1 < bboxMinY) {
                bboxMinY = ay1;
            }
            if (ay1 > bboxMaxY) {
                bboxMaxY = ay1;
            }
            if (ay2 < bboxMinY) {
                bboxMinY = ay2;
            }
            if (ay2 > bboxMaxY) {
                bboxMaxY = ay2;
            }
        }
        bboxLeft = bboxMinX;
        bboxTop = bboxMinY;
        bboxWidth = bboxMaxX - bboxMinX + 1;
        bboxHeight = bboxMaxY - bboxMinY + 1;

        // Two ints per edge, enough for the two edges prepare builds. When axisAligned is false
        // the keys keep their old values, and compareOrder reads them only when both polygons are
        // axis-aligned.
        if (sortKeys == null) {
            sortKeys = new int[4];
        }
        if (axisAligned) {
            for (int j = 0; j < edgeCount; j++) {
                int edgeX = edges[j * 6 + 0];
                int edgeY = edges[j * 6 + 1];
                // Each edge's apex in the same skewed transform as the box above.
                sortKeys[j * 2 + 0] = edgeX + edgeY * 2;
                sortKeys[j * 2 + 1] = edgeY - edgeX / 2;
            }
        }

        cursorA = 0;
        cursorB = 0;
        cursorC = 0;
    }

    /**
     * Copies four ints per segment from polySegs, orders each segment's endpoints and shifts every
     * point by (x, y); segmentCount is polySegN / 4, so a remainder of 1 to 3 ints is ignored.
     */
    public final void setSegments(int x, int y, int[] polySegs, int polySegN, int tag) {
        // At least 8 ints so prepare and checkCoverage can read the first two segments' slots with
        // fewer segments; a large enough array is reused and keeps old values past polySegN.
        int coordCount = polySegN < 8 ? 8 : polySegN;
        if (coords == null || coords.length < coordCount) {
            coords = new int[coordCount];
        }

        segmentCount = polySegN / 4;
        // Example: (5,1,2,4) is stored as (2,4,5,1), and (3,1,3,6) as (3,6,3,1).
        for (int s = 0; s < segmentCount; s++) {
            int s4 = s * 4;
            // Store the endpoint with the smaller x first; on equal x, the one with the larger y.
            if (polySegs[s4 + 0] < polySegs[s4 + 2] || polySegs[s4 + 0] == polySegs[s4 + 2] && polySegs[s4 + 1] > polySegs[s4 + 3]) {
                coords[s4 + 0] = polySegs[s4 + 0];
                coords[s4 + 1] = polySegs[s4 + 1];
                coords[s4 + 2] = polySegs[s4 + 2];
                coords[s4 + 3] = polySegs[s4 + 3];
            } else {
                coords[s4 + 0] = polySegs[s4 + 2];
                coords[s4 + 1] = polySegs[s4 + 3];
                coords[s4 + 2] = polySegs[s4 + 0];
                coords[s4 + 3] = polySegs[s4 + 1];
            }
        }

        int bigCount = segmentCount * 2;
        int limit = bigCount * 2;
        // Runs after ordering; the same shift on both ends keeps the endpoint order.
        for (int bigOffset = 0; bigOffset < limit; bigOffset += 2) {
            coords[bigOffset + 0] += x;
            coords[bigOffset + 1] += y;
        }

        // Stored as given; nothing in this class reads it.
        this.tag = tag;

        pending = 0;
        resolved = 0;
        score = 0;
        flagged = false;

        if (lastSteps == null) {
            lastSteps = new int[0];
        }

        if (prev == null) {
            prev = new int[0];
        }
    }
}
