package game.ai;

import app.core.ArrayUtil;
import app.core.GameState;
import app.model.Horse;
import app.model.Apprentice;
import game.ai.board.Card;
import game.ai.board.MapGrid;
import game.ai.board.Tile;
import game.vehicle.ai.Curve;
import game.vehicle.ai.Edge;
import game.vehicle.ai.Track;
import game.vehicle.ai.TrackPart;
import java.util.Vector;
import ralrarex.android.graphics.math.Vec3;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.UiPanel;

/**
 * Someone walking on the ranch map: a person (mode 0), a horse (1), a visitor (3) or the racers'
 * van (4). It follows its orders (walk, wait, go inside, signal) and otherwise the routine of the
 * day: in the morning (state 6) horses and people are out and about, from noon (7) they rest in
 * their stall or bed (home); without one they idle on the map (4). Visitors and the van leave
 * when their orders are done.
 */
public class Unit {
    /** The race course the racers run on: the one whose parts were built last. */
    public static Track track;
    /** Picture row (GameState.mainPanel) by mode; horses draw their parts from the side panels. */
    private static final int[] SPRITE_ROWS = { 58, 58, 58, 59, 60 };
    /** Pixels a frame by mode. */
    private static final float[] SPEEDS = { 1.0F, 1.5F, 1.0F, 1.0F, 3.0F };
    /** Building types a horse or a person rests in. */
    private static final int[][] HOMES = { { 61 }, { 64, 63 }, {}, {}, {} };
    /** actionFlags bits of the van's signals. */
    private static final int SIREN = 1;
    private static final int FLASH = 2;
    private static final int HORN = 8;

    /** 0 person, 1 horse, 3 visitor, 4 van. */
    public int mode;
    /** 0 walking its orders, 1 gone, 4 idle, 5 at work, 6 morning, 7 noon rest. */
    public int state;
    /** Character (Apprentice) slot, horse slot + 1000, or -1. */
    public int typeIndex;
    /** Foot position in map pixels, and the lift of the ground under it. */
    public float footX;
    public float footY;
    public int elevation;
    /** Facing, an index of GameState.directions. */
    public int direction;
    /** Foot as whole pixels (x, y), made by postUpdate. */
    public int pixelX;
    public int pixelY;
    /** Screen x and head y of the unit, set by the map when it draws. */
    public int screenX;
    public int headY;
    /** On the screen this frame (set by the map). */
    public boolean visible;
    /** Picture rows {kind, key, depth, layer, frame, x, y, flags, part}, rowCount of them in use. */
    public int[][] rows = new int[1][9];
    public int rowCount;
    /** Offsets of the hit box from the foot. */
    public int hitOffsetX;
    public int hitOffsetY;
    /** The horse it is (mode 1). */
    public Horse horse;
    /** The building it rests in, and its slot there. */
    public Card home;
    public int homeSlot;
    /** Id of the unit riding or leading it, -1 for none. */
    public int targetIndex = -1;
    /** Exit the visitor walks to. */
    public int routeIndex;
    public int attribute;
    /** Icon over it (-1 none), its blink frame, bonus marks and the bob counter. */
    public int icon = -1;
    public int blinkFrame;
    public int bonusMarks;
    public int bobCounter;
    /** Pop-ups waiting over the horse. */
    public Vector effects;
    /** The facility it works at (state 5). */
    public Card attachment;
    /** Racer ids the van collects. */
    public Vector mission;
    /** Signal bits (1 siren, 2 flash, 8 horn) and marks the map sets. */
    public int actionFlags;
    private Vector orders = new Vector();
    /** 0 its own routine, 1 following a unit of its group. */
    private int behavior;
    private int followIndex;
    private int followDistance;
    /** Inside its home or another building, so not drawn. */
    private boolean inside;
    private int signalTime;

    /** Puts it at (x, y) facing dir. */
    public void placeAt(float x, float y, int dir) {
        this.footX = x;
        this.footY = y;
        this.direction = dir;
    }

    public void setPosition(float x, float y, int dir) {
        placeAt(x, y, dir);
    }

    public void attach(Horse horse) {
        this.horse = horse;
    }

    /** The person or visitor it is. */
    public Apprentice apprentice() {
        return GameState.getInstance().characters[this.typeIndex];
    }

    /** The horse or the character it shows. */
    public Object getModel() {
        return this.mode == 1 ? (Object) this.horse : apprentice();
    }

    /** Height of its picture above the foot. */
    public int getLength() {
        return this.mode == 1 ? 31 : 25;
    }

    /** Extra height of a rider on top. */
    public int headHeight() {
        return this.targetIndex != -1 ? 10 : 0;
    }

    public int getSurfaceHeight() {
        return this.elevation;
    }

    public boolean isVisible() {
        return !this.inside;
    }

    /** Can be drawn and picked: out on the map. */
    public boolean isCollidable() {
        return !this.inside && currentTile() != null;
    }

    /** Still on the map; a gone unit is removed. */
    public boolean isActive() {
        return this.state != 1;
    }

    /** The tile under its foot, null off the map. */
    public Tile currentTile() {
        MapGrid map = GameState.getInstance().map;
        int[] cell = map.toCell((int) this.footX, (int) this.footY);
        if (cell[1] < 0 || cell[1] >= map.rows() || cell[0] < 0 || cell[0] >= map.columns()) {
            return null;
        }
        return map.tiles[cell[1]][cell[0]];
    }

    /** Walks to (x, y). */
    public void moveTo(int x, int y) {
        moveTo(x, y, 0);
    }

    /** Walks to (x, y); pace 1 goes twice as fast. */
    public void moveTo(int x, int y, int pace) {
        this.orders.addElement(new Order(Order.MOVE, new float[] { x, y, 1 + pace }));
    }

    /** Walks to (x, y) and goes inside there. */
    public void addAnimOrder(int x, int y) {
        this.orders.addElement(new Order(Order.ENTER, new float[] { x, y, 1 }));
    }

    /** Waits ticks frames. */
    public void addStopOrder(int ticks) {
        this.orders.addElement(new Order(Order.STOP, new float[] { ticks }));
    }

    public void triggerSiren() {
        this.orders.addElement(new Order(Order.SIGNAL, new float[] { SIREN }));
    }

    public void triggerFlash() {
        this.orders.addElement(new Order(Order.SIGNAL, new float[] { FLASH }));
    }

    public void triggerHorn() {
        this.orders.addElement(new Order(Order.SIGNAL, new float[] { HORN }));
    }

    /** Sets off on its orders. */
    public void activate() {
        this.state = 0;
    }

    /** Stops where it is: the order under way is dropped and work left. */
    public void stop() {
        if (this.orders.size() > 0) {
            this.orders.removeElementAt(0);
        }
        this.attachment = null;
    }

    public void clearPath() {
        this.orders.removeAllElements();
    }

    /** 0 its own routine, 1 follow the unit set with setTarget. */
    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setFollowDistance(int distance) {
        this.followDistance = distance;
    }

    /** Follows the index-th unit of its own group. */
    public void setTarget(int index) {
        this.followIndex = index;
    }

    /** Back to the routine of the hour. */
    public void resumeRoutine() {
        applyStage(routineStage());
    }

    /** Part of the day: 6 from 4 o'clock, 7 from noon. */
    private static int routineStage() {
        int hour = GameState.getInstance().stage();
        return 4 <= hour && hour < 12 ? 6 : 7;
    }

    /** Takes up a part of the day: 6 out on the map, 7 resting in its stall or bed. */
    public void applyStage(int stage) {
        this.state = stage;
        this.behavior = 0;
        this.orders.removeAllElements();
        if (stage != 7) {
            leaveSlot();
            return;
        }
        if (this.home == null) {
            findHome();
        }
        if (this.home == null) {
            this.state = 4;
        } else if (!this.inside) {
            // On its way it walks its orders (0), so the map's clock keeps the walking pace until
            // it is in; then its routine makes it 7 (resting, when the clock runs fast).
            this.state = 0;
            int[] home = this.home.tile.position();
            addAnimOrder(home[0], home[1]);
        }
    }

    /** Takes a free slot in a building of its kind. */
    private void findHome() {
        MapGrid map = GameState.getInstance().map;
        for (int t = 0; t < HOMES[this.mode].length; t++) {
            Vector cards = map.slotLists[HOMES[this.mode][t]];
            for (int i = 0; i < cards.size(); i++) {
                Card card = (Card) cards.elementAt(i);
                int free = card.freeSlot();
                if (free != -1) {
                    card.units[free] = this;
                    this.home = card;
                    this.homeSlot = free;
                    return;
                }
            }
        }
    }

    /** Comes out of the building it is in; on its way there or resting, it stays out on the map. */
    public void leaveSlot() {
        this.inside = false;
        if (this.state == 7) {
            this.state = 4;
            this.orders.removeAllElements();
        }
    }

    /** One frame: the order under way, else following, else the routine of the hour. */
    public void update() {
        if (this.state == 1) {
            return;
        }
        if (this.orders.size() > 0) {
            runOrder((Order) this.orders.elementAt(0));
        } else if (this.mode == 3 || this.mode == 4) {
            this.state = 1;
        } else if (this.behavior == 1) {
            follow();
        } else if (this.state == 0 || this.state == 6 && routineStage() == 7 || (this.state == 4 || this.state == 7) && routineStage() == 6) {
            resumeRoutine();
        } else if ((this.state == 6 || this.state == 4) && ArrayUtil.random(150) == 0) {
            wander();
        }
    }

    private void runOrder(Order order) {
        float[] v = order.values;
        if (order.type == Order.STOP) {
            if (--v[0] <= 0) {
                this.orders.removeElementAt(0);
            }
        } else if (order.type == Order.SIGNAL) {
            this.actionFlags |= (int) v[0];
            this.signalTime = 20;
            this.orders.removeElementAt(0);
        } else if (step(v[0], v[1], SPEEDS[this.mode] * v[2])) {
            this.orders.removeElementAt(0);
            if (order.type == Order.ENTER) {
                this.inside = true;
            }
        }
    }

    /** Walks towards (x, y); true once there. */
    private boolean step(float x, float y, float speed) {
        float dx = x - this.footX;
        float dy = y - this.footY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d <= speed) {
            this.footX = x;
            this.footY = y;
            return true;
        }
        this.direction = dx >= 0.0F ? (dy < 0.0F ? 0 : 1) : (dy < 0.0F ? 3 : 2);
        this.footX += dx * speed / d;
        this.footY += dy * speed / d;
        return false;
    }

    /** Keeps followDistance behind its leader, in the leader's state, until the leader is gone or inside. */
    private void follow() {
        Vector group = GameState.getInstance().unitGroups[this.mode];
        Unit leader = this.followIndex < group.size() ? (Unit) group.elementAt(this.followIndex) : null;
        if (leader == null || leader == this || leader.inside || !leader.isActive()) {
            this.behavior = 0;
            resumeRoutine();
            return;
        }
        this.state = leader.state;
        float dx = leader.footX - this.footX;
        float dy = leader.footY - this.footY;
        if (dx * dx + dy * dy > this.followDistance * this.followDistance) {
            step(leader.footX, leader.footY, SPEEDS[this.mode]);
        }
    }

    /** Strolls to a free tile of the bought area. */
    private void wander() {
        MapGrid map = GameState.getInstance().map;
        int col = map.minCol + ArrayUtil.random(map.maxCol - map.minCol + 1);
        int row = map.minRow + ArrayUtil.random(map.maxRow - map.minRow + 1);
        if (map.tiles[row][col].isFree()) {
            int[] p = map.tiles[row][col].position();
            moveTo(p[0], p[1]);
        }
    }

    /** After the frame: its foot, picture rows and counters. */
    public void postUpdate() {
        this.pixelX = (int) this.footX;
        this.pixelY = (int) this.footY - this.elevation;
        this.bobCounter = (this.bobCounter + 1) % 8;
        this.blinkFrame = this.bobCounter / 4;
        if (this.signalTime > 0 && --this.signalTime == 0) {
            this.actionFlags &= ~(SIREN | FLASH | HORN);
        }
        this.rowCount = 0;
        if (this.mode == 1 && this.horse != null) {
            for (int layer = 0; layer < 2; layer++) {
                for (int i = 0; i < this.horse.partsWithMane[layer].length; i++) {
                    addRow(15, layer * 1000 + this.horse.partsWithMane[layer][i]);
                }
            }
        }
        if (this.rowCount == 0) {
            addRow(5, SPRITE_ROWS[this.mode]);
        }
    }

    /** One picture row a part of frame direction of picture row layer (kind 15: of side panel layer / 1000). */
    private void addRow(int kind, int layer) {
        GameState game = GameState.getInstance();
        UiPanel panel = kind == 15 ? game.sidePanels[layer / 1000] : game.mainPanel;
        Layer row = panel != null && layer % 1000 < panel.frames.length ? panel.frames[layer % 1000] : null;
        int parts = row == null || row.getFrameCount() == 0 ? 1 : Math.max(row.getFrame(this.direction % row.getFrameCount()).length, 1);
        for (int part = 0; part < parts; part++) {
            if (this.rowCount == this.rows.length) {
                int[][] grown = new int[this.rowCount + 4][];
                System.arraycopy(this.rows, 0, grown, 0, this.rowCount);
                this.rows = grown;
            }
            this.rows[this.rowCount++] = new int[] { kind, -1, (int) this.footY * 100, layer, this.direction, this.pixelX, this.pixelY, 0, part };
        }
    }

    /** Moves its picture rows to the screen: the foot plus the view offset. */
    public void applyOffset(int dx, int dy) {
        for (int i = 0; i < this.rowCount; i++) {
            this.rows[i][5] = this.pixelX + dx;
            this.rows[i][6] = this.pixelY + dy;
        }
    }

    /** The straight of the course nearest to (x, y), measured to its middle line. */
    public static Edge findNearestEdge(int kind, float x, float y) {
        Edge best = null;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < track.parts.length; i++) {
            TrackPart part = track.parts[i];
            if (part.getKind() == kind) {
                Edge edge = (Edge) part;
                float ax = (edge.leftLine[0].x + edge.rightLine[0].x) / 2.0F;
                float az = (edge.leftLine[0].z + edge.rightLine[0].z) / 2.0F;
                float bx = (edge.leftLine[1].x + edge.rightLine[1].x) / 2.0F;
                float bz = (edge.leftLine[1].z + edge.rightLine[1].z) / 2.0F;
                float len2 = (bx - ax) * (bx - ax) + (bz - az) * (bz - az);
                float t = len2 == 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, ((x - ax) * (bx - ax) + (y - az) * (bz - az)) / len2));
                float dx = ax + (bx - ax) * t - x;
                float dz = az + (bz - az) * t - y;
                if (dx * dx + dz * dz < bestDist) {
                    bestDist = dx * dx + dz * dz;
                    best = edge;
                }
            }
        }
        return best;
    }

    /**
     * The arc a racer takes round bend part: centre halfway between its two rail corners (or (x, z)
     * when given), radius half their distance, doubled for a turn of one sector or less (or radius
     * when given), scaled by percent and widened by offset. speed, racer and lane do not change it.
     */
    public static Order planLane(int part, float x, float z, float speed, float offset, float percent, Object racer, int lane, float radius) {
        Curve curve = (Curve) track.parts[part];
        Vec3 p1 = curve.leftPoint;
        Vec3 p2 = curve.rightPoint;
        float cx = Float.isNaN(x) ? (p1.x + p2.x) / 2.0F : x;
        float cz = Float.isNaN(z) ? (p1.z + p2.z) / 2.0F : z;
        float r = radius;
        if (Float.isNaN(r)) {
            r = (float) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.z - p1.z) * (p2.z - p1.z)) / 2.0F;
            if (Math.abs(curve.turn) <= 1) {
                r *= 2.0F;
            }
        }
        return new Order(Order.ARC, new float[] { cx, cz, r * percent / 100.0F + offset });
    }
}
