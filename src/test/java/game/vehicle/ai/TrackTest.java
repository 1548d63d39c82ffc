package game.vehicle.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.GameState;
import app.map.BattleScreen;
import org.junit.Test;

/**
 * Track turns a course file into a race: the racing line along the inner rail gives the lap, the
 * finish line the race distance, and the start the gate slots.
 */
public class TrackTest {

    private static Track squareOval(boolean finish) throws Exception {
        GameState game = GameState.getInstance();
        game.buildings = TrackFixture.buildings();
        game.screen = new BattleScreen();
        Track track = new Track();
        track.load(TrackFixture.squareOval(finish));
        track.buildTrack(0, 2);
        return track;
    }

    @Test
    public void squareOvalGivesLapRaceDistanceAndGateSlots() throws Exception {
        Track track = squareOval(true);

        // A straight and a bend per corner; the lap hugs the inner rail, so it is longer than the
        // inner rail and shorter than the outer one.
        assertEquals(8, track.waypoints.length);
        float straight = (float) Math.hypot(4 * 30, 4 * 15);
        assertTrue(track.totalLength > 4 * straight);
        assertTrue(track.totalLength < 8 * straight);
        // Two laps end at the finish line, 1.5 corners after the start on the first straight.
        float step = (float) Math.hypot(30, 15);
        assertEquals(track.totalLength + 1.5F * step, track.raceDistance, 1.0F);
        // The gate slots stand between the rails (1 < v < 3 on the first straight) and step from
        // the inner rail towards the outer one.
        float lastV = 3;
        for (int slot = 0; slot < 4; slot++) {
            int[] p = track.getDisplayOffset(slot);
            float v = (p[1] / 15.0F - (p[0] - 30) / 30.0F) / 2;
            assertTrue("slot " + slot + " at v " + v, 1 < v && v < lastV);
            lastV = v;
        }
    }

    @Test
    public void withoutAFinishLineTheRaceEndsAtTheStartLine() throws Exception {
        Track track = squareOval(false);
        // Two laps: the start line is crossed at the start and once more, a lap later.
        assertEquals(track.totalLength, track.raceDistance, 1.0F);
    }

    @Test
    public void anObjectAddedToAnEmptyCellIsRemovedFromItAgain() throws Exception {
        Track track = squareOval(true);
        track.addObject(2, 3, 4, 0);
        assertEquals(1, track.objects[3][2].length);
        track.removeObject(track.objects[3][2][0]);
        // The cell's last object is turned into grass (building 0) rather than taken away.
        assertEquals(1, track.objects[3][2].length);
        assertSame(GameState.getInstance().buildings[0], track.objects[3][2][0].getBuilding());
    }
}
