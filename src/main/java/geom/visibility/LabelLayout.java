/*
 * Keeps up to four independent slots of label shapes and turns them into depth ranks. addEntry
 * stores each shape with an area as a pooled VisibilityPolygon, and keeps only the centre point of
 * a flat one. computeRanking reads the slot's rows from GameState.current(), rescales and compares
 * every pair of stored polygons, and gives each polygon a score. It then scores every row, either
 * from its own polygon or from the first polygon that covers its point. The scaled result is
 * written back into column 2 of each row. The pools and counts are static and persist between
 * calls until reset or resetAll clears the counts.
 */
package geom.visibility;

import app.core.ArrayUtil;
import app.core.GameState;

public final class LabelLayout {
    /**
     * Slot arguments index arrays of this length, so they must be 0 to 3.
     */
    private static final int MAX_SLOTS = 4;
    private static int[] entryCounts = new int[MAX_SLOTS]; // per-slot count of stored entries
    /**
     * Each pool grows by one and keeps its polygon objects after reset, so later addEntry calls
     * reuse them.
     */
    private static VisibilityPolygon[][] entries = new VisibilityPolygon[MAX_SLOTS][0];
    /**
     * Each alternate record holds tag, centre x and centre y of a polygon with zero width or zero
     * height.
     */
    private static int[] altEntryCounts = new int[MAX_SLOTS];
    private static int[][][] altEntries = new int[MAX_SLOTS][0][0];
    private static int pendingCount;
    /**
     * When false, addEntry stores nothing and computeRanking returns at once; the only setter is
     * enable.
     */
    private static boolean enabled = true;
    private static int[] buffer = new int[8];
    /**
     * Maps a row index (a tag) to the polygon's position after sorting, or -1 when no polygon has
     * that tag.
     */
    private static int[] orderIndex = new int[0];
    private static int[] altIndex = new int[0];
    /**
     * Reused as the queue of polygons whose order with the others is incomplete.
     */
    private static int[] order = new int[0];
    private static float[] scores = new float[0];

    private LabelLayout() {
    }

    public static void resetAll() {
        for (int i = 0; i < MAX_SLOTS; i++) {
            reset(i);
        }
    }

    /**
     * Only the counts are cleared, so the arrays stay allocated for reuse.
     */
    public static void reset(int slot) {
        entryCounts[slot] = 0;
        altEntryCounts[slot] = 0;
    }

    public static void computeRanking(int slot, int offset) {
        pendingCount = 0;
        if (!enabled) {
            return;
        }
        GameState state = GameState.current();
        int slotEntryCount = state.slotCounts[slot];
        int[][] slotEntries = state.slotData[slot];
        int entriesStored = entryCounts[slot];
        VisibilityPolygon[] storedEntries = entries[slot];
        int altEntriesStored = altEntryCounts[slot];
        int[][] alternateEntries = altEntries[slot];

        // The scratch arrays only ever grow, with five spare cells; tags used as indexes below
        // must stay under their length.
        if (orderIndex.length < slotEntryCount) {
            orderIndex = new int[slotEntryCount + 5];
            altIndex = new int[slotEntryCount + 5];
            scores = new float[slotEntryCount + 5];
        }
        if (order.length < entriesStored) {
            order = new int[entriesStored + 5];
        }

        for (int i = 0; i < entriesStored; i++) {
            VisibilityPolygon polygon = storedEntries[i];
            for (int j = 0; j < polygon.segmentCount; j++) {
                // Rescales y in place as (value + offset) / 100 in integer arithmetic, e.g. 250
                // with offset 50 gives 3.
                polygon.coords[j * 4 + 1] = (polygon.coords[j * 4 + 1] + offset) / 100;
                polygon.coords[j * 4 + 3] = (polygon.coords[j * 4 + 3] + offset) / 100;
            }
            // prepare runs after the rescale, so whatever it derives sees the new y values.
            polygon.prepare();
        }

        // Record the pairwise ordering between all stored polygons
        for (int a = 0; a < entriesStored; a++) {
            for (int b = a + 1; b < entriesStored; b++) {
                // A result of 1 or 2 marks a or b, and that one gains a pending and a resolved
                // count. Any other result (-1, no order) adds to resolved on both sides, so
                // pending == resolved means the polygon has an order with every other one, and its
                // pending count (the polygons it is in front of) is its exact score.
                int order2 = VisibilityPolygon.compareOrder(storedEntries[a], storedEntries[b]);
                if (order2 == 1) {
                    storedEntries[a].pending++;
                    storedEntries[a].resolved++;
                } else if (order2 == 2) {
                    storedEntries[b].pending++;
                    storedEntries[b].resolved++;
                } else {
                    storedEntries[a].resolved++;
                    storedEntries[b].resolved++;
                }

                // Only a result of -1 leaves the pair out of both neighbour lists.
                if (order2 == -1) {
                    continue;
                }

                VisibilityPolygon polygonA = storedEntries[a];
                if (polygonA.cursorA >= polygonA.lastSteps.length) {
                    polygonA.lastSteps = ArrayUtil.resize(polygonA.lastSteps, polygonA.cursorA + 5);
                    polygonA.prev = ArrayUtil.resize(polygonA.prev, polygonA.cursorA + 5);
                }
                polygonA.lastSteps[polygonA.cursorA] = b;
                // Flag 0 means this polygon was the one marked by the comparison (result 1 for a,
                // 2 for b); any other result stores 1.
                polygonA.prev[polygonA.cursorA] = order2 == 1 ? 0 : 1;
                polygonA.cursorA++;

                VisibilityPolygon polygonB = storedEntries[b];
                if (polygonB.cursorA >= polygonB.lastSteps.length) {
                    polygonB.lastSteps = ArrayUtil.resize(polygonB.lastSteps, polygonB.cursorA + 5);
                    polygonB.prev = ArrayUtil.resize(polygonB.prev, polygonB.cursorA + 5);
                }
                polygonB.lastSteps[polygonB.cursorA] = a;
                polygonB.prev[polygonB.cursorA] = order2 == 2 ? 0 : 1;
                polygonB.cursorA++;
            }
        }

        int[] queue = order;
        int stored = 0;
        for (int j = 0; j < entriesStored; j++) {
            // A polygon ordered against every other one is scored at once and flagged as done.
            if (storedEntries[j].pending == storedEntries[j].resolved) {
                storedEntries[j].score = storedEntries[j].pending;
                storedEntries[j].flagged = true;
            } else {
                queue[stored] = j;
                stored++;
            }
        }

        for (int j = 0; j < stored; j++) {
            VisibilityPolygon polygon = storedEntries[queue[j]];
            // cursorB counts neighbours that already have a score.
            for (int k = 0; k < polygon.cursorA; k++) {
                if (storedEntries[polygon.lastSteps[k]].flagged) {
                    polygon.cursorB++;
                }
            }
            polygon.cursorC = polygon.cursorA;
            if (polygon.cursorA > 0) {
                // The priority is dominated by the scored fraction of neighbours, e.g. 3 of 4
                // scored gives 4 + 7500 = 7504, so the neighbour count only breaks close ties.
                polygon.cursorC += polygon.cursorB * 10000 / polygon.cursorA;
            }
        }

        // Resolve the remaining polygons, highest priority first
        while (stored > 0) {
            int bestValue = storedEntries[queue[0]].cursorC;
            int bestStored = 0;
            for (int j = 1; j < stored; j++) {
                // The strict comparison keeps the earliest queue entry on ties.
                if (bestValue < storedEntries[queue[j]].cursorC) {
                    bestValue = storedEntries[queue[j]].cursorC;
                    bestStored = j;
                }
            }

            VisibilityPolygon picked = storedEntries[queue[bestStored]];
            // Removal shifts later entries down, which keeps the queue order for later tie-breaks.
            for (int j = bestStored + 1; j < stored; j++) {
                queue[j - 1] = queue[j];
            }
            stored--;

            // upper rises to the highest pending count or score among flag-0 neighbours, and lower
            // falls to the lowest resolved count or score among flag-1 neighbours.
            float upper = picked.pending;
            float lower = picked.resolved;
            for (int k = 0; k < picked.cursorA; k++) {
                VisibilityPolygon polygon = storedEntries[picked.lastSteps[k]];
                if (!polygon.flagged) {
                    if (picked.prev[k] == 0) {
                        if (upper <= polygon.pending) {
                            upper = polygon.pending;
                        }
                    }
                    if (picked.prev[k] == 1) {
                        if (polygon.resolved < lower) {
                            lower = polygon.resolved;
                        }
                    }
                } else {
                    if (picked.prev[k] == 0) {
                        if (upper <= polygon.score) {
                            upper = polygon.score;
                        }
                    }
                    if (picked.prev[k] == 1) {
                        if (polygon.score < lower) {
                            lower = polygon.score;
                        }
                    }
                }
            }

            // The midpoint of the two bounds, e.g. upper 2 and lower 6 give 4.
            picked.score = (lower - upper) / 2.0F + upper;
            picked.flagged = true;

            // Each unscored neighbour gains one scored neighbour, so its priority is recomputed
            // before the next pick.
            for (int k = 0; k < picked.cursorA; k++) {
                VisibilityPolygon polygon = storedEntries[picked.lastSteps[k]];
                if (!polygon.flagged) {
                    polygon.cursorB++;
                    polygon.cursorC = polygon.cursorA;
                    if (polygon.cursorA > 0) {
                        polygon.cursorC += polygon.cursorB * 10000 / polygon.cursorA;
                    }
                }
            }
        }

        // With no entries the call gets right = -1 and returns from its first pass.
        sortByScore(storedEntries, 0, entriesStored - 1);
        float previousScore = -1.0F;
        float scoreFloor = 0.0F;
        // Scores within 0.001 of the previous distinct score share its value, and each new score
        // becomes 1e6 times its sorted position, e.g. 1, 1, 3 become 0, 0, 2e6.
        for (int j = 0; j < entriesStored; j++) {
            VisibilityPolygon polygon = storedEntries[j];
            if (Math.abs(polygon.score - previousScore) < 0.001F) {
                polygon.score = scoreFloor;
            } else {
                previousScore = polygon.score;
                scoreFloor = 1.0E6F * j;
                polygon.score = scoreFloor;
            }
        }

        int[] altLookup = altIndex;
        ArrayUtil.fill(altLookup, -1);
        for (int i = 0; i < altEntriesStored; i++) {
            // Tags index the lookup tables directly, so a tag must be a valid row index.
            altLookup[alternateEntries[i][0]] = i;
        }

        int[] orderLookup = orderIndex;
        ArrayUtil.fill(orderLookup, -1);
        for (int i = 0; i < entriesStored; i++) {
            orderLookup[storedEntries[i].tag] = i;
        }

        float[] scoreOut = scores;
        for (int i = 0; i < slotEntryCount; i++) {
            int[] row = slotEntries[i];
            // A row with no polygon of its own is ranked by the polygon that covers its point.
            if (orderLookup[i] == -1) {
                int width = row[5];
                int yOrigin = row[2];
                // An alternate record replaces the values from the row with its stored centre
                // point.
                if (altLookup[i] != -1) {
                    width = alternateEntries[altLookup[i]][1];
                    yOrigin = alternateEntries[altLookup[i]][2];
                } else if (row[0] == 3 || row[0] == 7 || row[0] == 15) {
                    width += 30;
                }
                // The same rescale used for the polygon coordinates, so the point and the edges
                // share units.
                int y = (yOrigin + offset) / 100;
                int leftRight = width + y * 2;
                int leftLow = y - width / 2;
                // By default the point ranks one bucket past the last polygon.
                scoreOut[i] = 1.0E6F * entriesStored;
                // Take the score of the first polygon that covers this point
                for (int j = 0; j < entriesStored; j++) {
                    VisibilityPolygon polygon = storedEntries[j];
                    boolean intersects = false;
                    // Polygons whose maxY lies below y are skipped without testing their edges.
                    if (polygon.maxY >= y) {
                        if (polygon.axisAligned) {
                            for (int k = 0; k < polygon.edgeCount; k++) {
                                if (leftRight <= polygon.sortKeys[k * 2 + 0] && leftLow <= polygon.sortKeys[k * 2 + 1]) {
                                    intersects = true;
                                    break;
                                }
                            }
                        } else {
                            for (int k = 0; k < polygon.edgeCount; k++) {
                                // The point counts as covered when, for one edge, the first
                                // expression is non-negative and the second is non-positive.
                                if ((polygon.edges[k * 6 + 3] - y) * polygon.edges[k * 6 + 0]
                                        + (polygon.edges[k * 6 + 1] - polygon.edges[k * 6 + 3]) * width
                                        + (y - polygon.edges[k * 6 + 1]) * polygon.edges[k * 6 + 2] >= 0
                                    && (polygon.edges[k * 6 + 5] - y) * polygon.edges[k * 6 + 0]
                                        + (polygon.edges[k * 6 + 1] - polygon.edges[k * 6 + 5]) * width
                                        + (y - polygon.edges[k * 6 + 1]) * polygon.edges[k * 6 + 4] <= 0) {
                                    intersects = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (intersects) {
                        scoreOut[i] = polygon.score;
                        break;
                    }
                }
                // Subtracting half a bucket puts the point just before the polygon it took the
                // score from, and adding the raw y orders points within that gap.
                scoreOut[i] = scoreOut[i] - 500000.0F + (row[2] + offset);
            } else {
                // A row with its own polygon takes that polygon's bucketed score directly.
                scoreOut[i] = storedEntries[orderLookup[i]].score;
            }
        }

        float maxScore = 0.0F;
        for (int i = 0; i < slotEntryCount; i++) {
            float magnitude = Math.abs(scoreOut[i]);
            if (magnitude > maxScore) {
                maxScore = magnitude;
            }
        }
        // The largest magnitude maps to about 2.147e9, close to the int limit; when every score is
        // zero the factor divides by 1.
        float factor = 2.1474835E9F / (maxScore == 0.0F ? 1.0F : maxScore);
        for (int i = 0; i < slotEntryCount; i++) {
            // Column 2 is read above as a y origin and is overwritten here with the scaled rank.
            slotEntries[i][2] = (int) GameState.clamp(scoreOut[i] * factor, -2.1474835E9F, 2.1474835E9F);
        }
    }

    /**
     * polygon holds flat x, y pairs relative to (x, y); an empty array leaves the bounds at their
     * start values and is stored as a polygon with no points.
     */
    public static void addEntry(int slot, int x, int y, int[] polygon, int tag) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int polygonLength = polygon.length;
        if (enabled) {
            int maxX = Integer.MIN_VALUE;
            int minX = Integer.MAX_VALUE;
            for (int j = 0; j < polygonLength; j += 2) {
                if (polygon[j + 0] < minX) {
                    minX = polygon[j + 0];
                }
                if (polygon[j + 0] > maxX) {
                    maxX = polygon[j + 0];
                }
                if (polygon[j + 1] < minY) {
                    minY = polygon[j + 1];
                }
                if (polygon[j + 1] > maxY) {
                    maxY = polygon[j + 1];
                }
            }

            // Polygons with an area are stored as such; degenerate ones only keep their centre
            if (minY != maxY && minX != maxX) {
                // The polygon pool grows by exactly one object at a time.
                if (entries[slot].length <= entryCounts[slot]) {
                    VisibilityPolygon[] grown = new VisibilityPolygon[entries[slot].length + 1];
                    System.arraycopy(entries[slot], 0, grown, 0, entries[slot].length);
                    for (int i = entries[slot].length; i < grown.length; i++) {
                        grown[i] = new VisibilityPolygon();
                    }
                    entries[slot] = grown;
                }
                entries[slot][entryCounts[slot]].setSegments(x, y, polygon, polygonLength, tag);
                entryCounts[slot]++;
                return;
            }

            // The alternate pool grows by five records of three ints each.
            if (altEntryCounts[slot] >= altEntries[slot].length) {
                int[][] grown = new int[altEntryCounts[slot] + 5][];
                System.arraycopy(altEntries[slot], 0, grown, 0, altEntries[slot].length);
                for (int i = altEntries[slot].length; i < grown.length; i++) {
                    grown[i] = new int[3];
                }
                altEntries[slot] = grown;
            }
            int[] record = altEntries[slot][altEntryCounts[slot]];
            record[0] = tag;
            // Centre x is x + minX + half the width, e.g. x 10, minX 2, maxX 8 gives 15.
            record[1] = (maxX - minX) / 2 + (x + minX);
            record[2] = y + minY + (maxY - minY) / 2;
            altEntryCounts[slot]++;
        }
    }

    // Quicksort of the polygons by ascending score
    private static void sortByScore(VisibilityPolygon[] items, int left, int right) {
        while (left != right) {
            int pivotIdx = left + 1;
            // Finds the first element whose score differs from items[left].
            while (pivotIdx <= right && items[left].score == items[pivotIdx].score) {
                pivotIdx++;
            }

            // If every score in the range is equal, the range is already sorted.
            if (pivotIdx > right) {
                pivotIdx = -1;
            } else if (items[left].score >= items[pivotIdx].score) {
                // The pivot is the larger of the two differing scores, so both partitions are
                // non-empty and each pass makes progress.
                pivotIdx = left;
            }

            if (pivotIdx == -1) {
                return;
            }

            float pivot = items[pivotIdx].score;
            int l = left;
            int r = right;
            while (l <= r) {
                while (l <= right && items[l].score < pivot) {
                    l++;
                }
                // Scores equal to the pivot go to the right part.
                while (r >= left && items[r].score >= pivot) {
                    r--;
                }
                if (l > r) {
                    break;
                }
                VisibilityPolygon tmp = items[l];
                items[l] = items[r];
                items[r] = tmp;
                l++;
                r--;
            }
            // Recurses on the lower part and loops on the upper part, which limits recursion to
            // one side.
            sortByScore(items, left, l - 1);
            left = l;
        }
    }

    public static void enable() {
        enabled = true;
    }
}
