package game.vehicle.ai;

import app.model.Building;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A small race course in the layout Track.load reads: a square oval on a 10 x 10 grid. On the grid
 * of tile corners (u, v), at map pixel (30 (u - v) + 30, 15 (u + v)), the inner rail runs round
 * (3,3) (7,3) (7,7) (3,7) and the outer rail round (1,1) (9,1) (9,9) (1,9). The start is tile (5, 1)
 * heading along +u; the finish line crosses the first straight at u = 6.
 */
final class TrackFixture {
    private TrackFixture() {
    }

    /** Map pixel of corner (u, v). */
    static int x(float u, float v) {
        return (int) (30 * (u - v) + 30);
    }

    static int y(float u, float v) {
        return (int) (15 * (u + v));
    }

    /** With finish false, the finish line's two ends are one point: the course stores none. */
    static byte[] squareOval(boolean finish) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);
        out.writeByte(10);
        // one start: tile (5, 1), direction 1 = (2, 1) on the screen, which is +u
        out.writeByte(1);
        out.writeShort(5);
        out.writeShort(1);
        out.writeByte(1);
        // finish line from the outer to the inner rail at u = 6
        out.writeInt(x(6, 1));
        out.writeInt(y(6, 1));
        out.writeInt(x(6, finish ? 3 : 1));
        out.writeInt(y(6, finish ? 3 : 1));
        int[][] inner = { { 3, 3 }, { 7, 3 }, { 7, 7 }, { 3, 7 } };
        int[][] outer = { { 1, 1 }, { 9, 1 }, { 9, 9 }, { 1, 9 } };
        for (int[][] rail : new int[][][] { inner, outer }) {
            out.writeByte(rail.length);
            for (int[] p : rail) {
                out.writeShort(x(p[0], p[1]));
                out.writeShort(y(p[0], p[1]));
            }
        }
        // no corner data on either rail
        out.writeByte(0);
        out.writeByte(0);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (col == 5 && row == 5) {
                    // in the infield: a rock without a variant byte, and a type byte of -1 (the main house)
                    out.writeByte(2);
                    out.writeByte(0x80 | 9);
                    out.writeByte(-1);
                } else if (col == 0 && row == 0) {
                    // a pine, variant 0
                    out.writeByte(1);
                    out.writeByte(4);
                    out.writeByte(0);
                } else {
                    out.writeByte(0);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Buildings 0..9 as chips.txt rows: grass, dirt, sand, main house, pine and small decor. */
    static Building[] buildings() {
        String[] names = { "草地", "泥地", "沙地", "主屋", "松树", "樱花树", "枫树", "灌木", "花坛", "岩石" };
        int[] flags = { 8196, 9220, 9220, 2304, 2048, 2048, 2048, 2048, 2048, 2048 };
        Building[] buildings = new Building[names.length];
        for (int i = 0; i < names.length; i++) {
            buildings[i] = new Building(i, names[i] + "\t\t100\t0\t0\t\t1\t1\t0,0\t0\t1\t\t0\t0\t10\t0\t\t\t" + flags[i]);
        }
        return buildings;
    }
}
