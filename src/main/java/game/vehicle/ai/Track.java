/*
 * Holds a race track's tile objects, its two outline sides and the path derived from them. load
 * reads the binary layout into start positions, an optional finish line, both outline sides,
 * corner tables and a per-tile object stack; buildTrack must follow, as it reads those fields.
 * buildTrack rotates the outlines to the chosen start, buckets objects into a coarse screen-space
 * grid, then turns each outline segment into an Edge and each joint into a Curve, walking them to
 * produce waypoints, total length and race distance. addObject and removeObject keep the tile
 * stacks and grid buckets in step.
 */
package game.vehicle.ai;

import app.model.Building;
import app.core.GameState;
import game.ai.Order;
import game.ai.Unit;
import java.io.ByteArrayInputStream;
import java.util.Vector;
import ralrarex.android.math.MathUtil;
import ralrarex.android.graphics.math.Vec3;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.Geometry;
import lombok.SneakyThrows;

public final class Track {
	/**
	 * Offsets indexed by a start position's third value (its direction), tested against an edge
	 * direction in orientOutline.
	 */
	private static final float[][] corners = { { 2.0F, -1.0F }, { 2.0F, 1.0F }, { -2.0F, 1.0F }, { -2.0F, -1.0F } };
	public TrackPart[] parts;
	public Vec3[] finishLine;
	public int startSegment;
	public int startPosition;
	public int startLineDistance;
	public Waypoint[] waypoints;
	public float totalLength;
	public float raceDistance;
	public Edge currentSpot;
	public int startDirection;
	public boolean mirrored;
	/**
	 * One row per start position: tile column, tile row, direction, as read by load.
	 */
	private int[][] positions;
	private Vec3 lineCenter;
	/**
	 * Two vertex lists, one per track side, each a closed loop of screen points; after buildTrack,
	 * index i on both sides starts the same segment.
	 */
	private int[][][] outline;
	private float startOffset;
	private static int[][] cells = new int[0][];
	public int originX;
	public int originY;
	public int width;
	public int height;
	GameState engine;
	public Target[][][] objects;
	public Target[][] objectsByType;
	/**
	 * Spatial buckets of 60 by 45 screen pixels, measured from originX and originY, each holding
	 * every object whose bounds touch it.
	 */
	public Target[][][] grid;
	public int[][][] cornerData;
	public float[][][] cornerWeights;
	public int[] screenPos = new int[2];
	private static int[] offsetBuffer = new int[2];
	private int[] tileBuffer = new int[2];
	private boolean ready;
	private boolean loading;
	private boolean enabled;
	/**
	 * Reused by cellRangeOf as its return value, so a caller must finish with one range before
	 * asking for another.
	 */
	private int[] cellRange;
	private int[] scratch;

	/**
	 * Grows each covered bucket by one slot with a copy, so the order in a bucket is insertion
	 * order; a null range from cellRangeOf leaves the grid unchanged.
	 */
	private void addToGrid(Target obj) {
		int[] cells = cellRangeOf(obj);

		if (cells != null) {
			for (int cx = 0; cx < cells[2]; cx++) {
				for (int cy = 0; cy < cells[3]; cy++) {
					int gx = cells[0] + cx;
					int gy = cells[1] + cy;

					if (this.grid[gy][gx] == null) {
						this.grid[gy][gx] = (new Target[] { obj });
					} else {
						Target[] newCell = new Target[this.grid[gy][gx].length + 1];
						System.arraycopy(this.grid[gy][gx], 0, newCell, 0, this.grid[gy][gx].length);
						newCell[newCell.length - 1] = obj;
						this.grid[gy][gx] = newCell;
					}
				}
			}
		}
	}

	// Rotates the outline so that it begins at the edge nearest to the start position.
	private void orientOutline(int side, int startIdx) {
		// Start tile centre in screen space, x = (col - row) * 30 + 30 and y = (col + row) * 15 +
		// 15; tile (2, 1) gives (60, 60).
		int cx = this.positions[startIdx][0] * 30 - this.positions[startIdx][1] * 30 + 30;
		int cy = this.positions[startIdx][0] * 15 + this.positions[startIdx][1] * 15 + 15;
		int corner = this.positions[startIdx][2];
		int[][] edges = this.outline[side];
		boolean reversed = false;
		int bestIdx = -1;
		float bestDist = Float.MAX_VALUE;

		int i;

		for (i = 0; i < edges.length; i++) {
			int[] v1 = edges[i];
			int[] v2 = edges[(i + 1) % edges.length];
			float dx = (float) (v2[0] - v1[0]);
			float dy = (float) (v2[1] - v1[1]);
			double len = Math.sqrt((double) (dx * dx + dy * dy));
			float nx = (float) (dx / len);
			float ny = (float) (dy / len);
			// The result is compared with 0 and the edge length, so only edges whose span the
			// centre projects onto are candidates.
			float proj = Geometry.signedDistance((float) v1[0], (float) v1[1], (float) v1[0] + nx, (float) v1[1] + ny, cx, cy);

			if (!(proj < 0.0F) && !(len < proj)) {
				float px = (float) v1[0] + nx * proj;
				float py = (float) v1[1] + ny * proj;
				float ddx = px - cx;
				float ddy = py - cy;
				float d = ddx * ddx + ddy * ddy;

				if (d < bestDist) {
					bestDist = d;
					bestIdx = i;
					// Records, for the current best edge, whether the start direction's corner
					// offset lies on the negative side of that edge's direction.
					reversed = Geometry.signedDistance(0.0F, 0.0F, nx, ny, corners[corner][0], corners[corner][1]) < 0.0F;
				}
			}
		}

		if (reversed) {
			// When reversed, the walk starts at the far vertex of the nearest edge and steps
			// backwards, so that edge still comes first.
			bestIdx = (bestIdx + 1) % edges.length;
		}

		// If no edge qualified, bestIdx stays -1 and the loop below rotates the list to begin at
		// its last vertex.
		int direction = reversed ? -1 : 1;
		Vector shifted = new Vector();

		for (i = 0; i < edges.length; i++) {
			// Adding twice the length keeps the left operand non-negative for %; with 5 vertices,
			// bestIdx 3 and direction -1, i = 4 gives (-4 + 3 + 10) % 5 = 4.
			int sourceIdx = (i * direction + bestIdx + edges.length * 2) % edges.length;
			shifted.addElement(edges[sourceIdx]);
		}

		for (i = 0; i < shifted.size(); i++) {
			edges[i] = (int[]) shifted.elementAt(i);
		}

		// edges is rewritten in place, so this assignment stores the same array.
		this.outline[side] = edges;
	}

	// Range of grid cells covered by the object's bounds: start column, start row, columns, rows.
	private int[] cellRangeOf(Target obj) {
		int[] result = null;

		if (obj != null) {
			short[] bbox = null;
			Building building = obj.getBuilding();

			try {
				// Any exception from the sprite lookup leaves bbox null and the method returns
				// null, which callers treat as covering no cells.
				bbox = this.engine.getBounds(null, building.getSpriteSet().getFrame(obj.getVariant()));
			} catch (Exception ex) {
			}

			if (bbox != null) {
				int ox = bbox[0] + obj.getX();
				int oy = bbox[1] + obj.getY();
				int w = bbox[2];
				int h = bbox[3];
				int x = ox;
				int y = oy;
				x -= this.originX;
				y -= this.originY;
				// Cell columns are 60 pixels and rows 45; bounds at x 130, y 50, width 20, height
				// 10 give column 2 and row 1 for both ends, so a 1 by 1 range.
				int startX = GameState.clamp(x / 60, 0, this.grid[0].length - 1);
				int startY = GameState.clamp(y / 45, 0, this.grid.length - 1);
				int endX = GameState.clamp((x + w - 1) / 60, 0, this.grid[0].length - 1);
				int endY = GameState.clamp((y + h - 1) / 45, 0, this.grid.length - 1);
				this.cellRange[0] = startX;
				this.cellRange[1] = startY;
				this.cellRange[2] = GameState.max(endX - startX + 1, 1);
				this.cellRange[3] = GameState.max(endY - startY + 1, 1);
				result = this.cellRange;
			}
		}

		return result;
	}

	/**
	 * Zero when no rows exist, as before load.
	 */
	public int getColumns() {
		return this.objects.length > 0 ? this.objects[0].length : 0;
	}

	public void buildTrack(int startIdx, int lapCount) {
		// Both sides are rotated against the same start tile so their vertex indices pair up into
		// segments.
		this.orientOutline(0, startIdx);
		this.orientOutline(1, startIdx);
		Vec3[] startBounds = new Vec3[4];

		for (int i = 0; i < startBounds.length; i++) {
			startBounds[i] = new Vec3();
		}

		int[][] leftSide = this.outline[0];
		int[][] rightSide = this.outline[1];
		int[] startCoord = this.engine.toScreen(this.positions[startIdx][0], this.positions[startIdx][1]);

		// Each segment's quad is built left-start, left-end, right-end, right-start; the quad
		// holding the start tile decides mirrored from which side of the right line the left
		// midpoint lies.
		for (int i = 0; i < leftSide.length; i++) {
			int[] l1 = leftSide[i];
			int[] l2 = leftSide[(i + 1) % leftSide.length];
			int[] r1 = rightSide[i];
			int[] r2 = rightSide[(i + 1) % rightSide.length];
			startBounds[0].set((float) l1[0], 0.0F, (float) l1[1]);
			startBounds[1].set((float) l2[0], 0.0F, (float) l2[1]);
			startBounds[2].set((float) r2[0], 0.0F, (float) r2[1]);
			startBounds[3].set((float) r1[0], 0.0F, (float) r1[1]);

			if (Geometry.containsPoint(startBounds, startCoord[0], startCoord[1])) {
				int midX = l1[0] + (l2[0] - l1[0]) / 2;
				int midY = l1[1] + (l2[1] - l1[1]) / 2;
				this.mirrored = Geometry.sideOf(midX, midY, r1[0], r1[1], r2[0], r2[1]) == 1;
				break;
			}
		}

		int[] lineCo = this.engine.toScreen(this.positions[startIdx][0], this.positions[startIdx][1]);
		int lineX = lineCo[0];
		int lineY = lineCo[1];
		this.lineCenter = new Vec3((float) lineX, (float) lineY);
		// Screen bounds come from the four corner tiles, which load fills with a placeholder when
		// the file leaves them empty, so these cells are never null.
		int gridCols = this.objects[0].length - 1;
		int gridRows = this.objects.length - 1;
		int minX = this.objects[gridRows][0][0].getX();
		int maxX = this.objects[0][gridCols][0].getX() + 30 * 2;
		int minY = this.objects[0][0][0].getY();
		int maxY = this.objects[gridRows][gridCols][0].getY() + 15 * 2 - 1;
		this.originX = minX;
		this.originY = minY - (15 * 2 - 1);
		this.width = maxX - this.originX;
		this.height = maxY + (15 * 2 - 1) - this.originY - 15;
		this.ready = true;
		int cellSize = 30 * 2;
		// Rounds up: a width of 250 gives (250 + 59) / 60 = 5 columns.
		int gridW = (this.width + cellSize - 1) / cellSize;
		int gridH = (this.height + 45 - 1) / 45;
		this.grid = new Target[gridH][gridW][];

		for (int gy = 0; gy < this.objects.length; gy++) {
			for (int gx = 0; gx < this.objects[gy].length; gx++) {
				if (this.objects[gy][gx] != null) {
					for (int i = 0; i < this.objects[gy][gx].length; i++) {
						// A null entry is skipped without ending the scan of that tile's stack.
						if (this.objects[gy][gx][i] != null) {
							this.addToGrid(this.objects[gy][gx][i]);
							Target topObj = this.objects[gy][gx][i];
							Building topBuild = topObj.getBuilding();
							int topVar = topObj.getVariant();

							// Only stackable variants let the objects beneath them be registered as well
							if ((topBuild == null) || (topBuild.stackable == null) || (topVar < 0) || (topBuild.stackable.length <= topVar) || !topBuild.stackable[topVar]) {
								break;
							}
						}
					}
				}
			}
		}

		leftSide = this.outline[0];
		rightSide = this.outline[1];
		Edge[] edges = new Edge[leftSide.length];

		for (int i = 0; i < leftSide.length; i++) {
			int[] l1 = leftSide[i];
			int[] l2 = leftSide[(i + 1) % leftSide.length];
			int[] r1 = rightSide[i];
			int[] r2 = rightSide[(i + 1) % rightSide.length];
			Edge edge = new Edge(this);
			edge.leftLine = new Vec3[] { new Vec3((float) l1[0], (float) l1[1]), new Vec3((float) l2[0], (float) l2[1]) };
			edge.rightLine = new Vec3[] { new Vec3((float) r1[0], (float) r1[1]), new Vec3((float) r2[0], (float) r2[1]) };
			// First width estimate: distance from the left segment's midpoint to the nearest point
			// on the right line; replaced below when the normal meets the right segment.
			float midX = l1[0] + (l2[0] - l1[0]) / 2;
			float midY = l1[1] + (l2[1] - l1[1]) / 2;
			Vec3 outsidep = new Vec3(midX, midY);
			Vec3 cp = Geometry.closestPoint(edge.rightLine[0], edge.rightLine[1], outsidep);
			float ddx = outsidep.x - cp.x;
			float ddy = outsidep.z - cp.z;
			edge.width = (float) Math.sqrt((double) (ddx * ddx + ddy * ddy));
			float dvx = edge.leftLine[1].x - edge.leftLine[0].x;
			float dvy = edge.leftLine[1].z - edge.leftLine[0].z;
			Vec3 diagonal = new Vec3(dvx, dvy);
			// Angle of the left segment with x halved and z negated, shifted by 45 degrees into 0
			// to 359.
			edge.direction = (int) (Geometry.angleOf(diagonal.x / 2.0F, -diagonal.z) - 45.0F + 360.0F) % 360;
			// Quantises into 16 sectors of 22.5 degrees, the 11.25 rounding to the nearest; 100
			// degrees gives 111.25 / 22.5 = 4.94, sector 4.
			edge.direction = (int) ((edge.direction + 11.25F) / (360.0F / 16)) % 16;
			edge.tangent.set(edge.leftLine[1].x - edge.leftLine[0].x, 0.0F, edge.leftLine[1].z - edge.leftLine[0].z);
			edge.tangent.normalize();

			// The normal is the left segment's perpendicular, sign flipped when mirrored, then x
			// doubled and z halved before normalising.
			if (!this.mirrored) {
				edge.normal.set(-(l2[1] - l1[1]), 0.0F, l2[0] - l1[0]);
			} else {
				edge.normal.set(l2[1] - l1[1], 0.0F, -(l2[0] - l1[0]));
			}

			edge.normal.x = edge.normal.x * 2.0F;
			edge.normal.z /= 2.0F;
			edge.normal.normalize();
			float leftLen = (edge.leftLine[1].x - edge.leftLine[0].x) * (edge.leftLine[1].x - edge.leftLine[0].x) + (edge.leftLine[1].z - edge.leftLine[0].z) * (edge.leftLine[1].z - edge.leftLine[0].z);
			float rightLen = (edge.rightLine[1].x - edge.rightLine[0].x) * (edge.rightLine[1].x - edge.rightLine[0].x) + (edge.rightLine[1].z - edge.rightLine[0].z) * (edge.rightLine[1].z - edge.rightLine[0].z);

			// An Edge's length is the shorter of its two side segments.
			if (leftLen < rightLen) {
				edge.length = (float) Math.sqrt((double) leftLen);
			} else {
				edge.length = (float) Math.sqrt((double) rightLen);
			}

			float segMidX = (float) l1[0] + (float) (l2[0] - l1[0]) / 2.0F;
			float segMidY = (float) l1[1] + (float) (l2[1] - l1[1]) / 2.0F;
			Vec3 inter = Geometry.segmentIntersection(segMidX, segMidY, segMidX + edge.normal.x, segMidY + edge.normal.z, (float) r1[0], (float) r1[1], (float) r2[0], (float) r2[1]);

			if (inter != null) {
				edge.width = Geometry.projectLength(edge.normal.x, edge.normal.z, inter.x - segMidX, inter.z - segMidY);
			}

			edges[i] = edge;
		}

		Curve[] bends = new Curve[leftSide.length];

		// Curve i joins edge i - 1 to edge i, so curve 0 closes the loop from the last edge back
		// to the first.
		for (int i = 0; i < leftSide.length; i++) {
			int[] l1 = leftSide[i];
			int[] r1 = rightSide[i];
			Edge edge1 = edges[(i - 1 + edges.length) % edges.length];
			Edge edge2 = edges[i];
			Curve curve = new Curve(this);
			curve.fromDirection = edge1.direction;
			curve.toDirection = edge2.direction;
			curve.turn = curve.toDirection - curve.fromDirection;

			// Wraps the turn into -7 to 8 sectors; from sector 14 to sector 2 the raw -12 becomes
			// +4.
			if (curve.turn <= -8) {
				curve.turn += 16;
			} else if (curve.turn > 8) {
				curve.turn -= 16;
			}

			curve.leftPoint.set((float) l1[0], 0.0F, (float) l1[1]);
			curve.rightPoint.set((float) r1[0], 0.0F, (float) r1[1]);
			curve.inTangent = edge1.tangent;
			curve.outTangent = edge2.tangent;
			float cx = curve.inTangent.x + curve.outTangent.x;
			float cz = curve.inTangent.z + curve.outTangent.z;
			// Normalised sum of both tangents, the bisecting direction of the joint.
			curve.center = new Vec3(cx, cz);
			curve.center.normalize();
			bends[i] = curve;
		}

		this.parts = new TrackPart[edges.length + bends.length];
		int idx = 0;

		// Parts alternate edge then the curve that follows it, so the last part is curve 0 and the
		// first is edge 0; the casts below depend on this.
		for (int i = 0; i < edges.length; i++) {
			this.parts[idx++] = edges[i];
			this.parts[idx++] = bends[(i + 1) % bends.length];
		}

		for (int i = 0; i < this.parts.length; i++) {
			this.parts[i].index = i;
		}

		float[][] cornerList = new float[bends.length][3];

		for (int i = 0; i < bends.length; i++) {
			Curve c = bends[i];
			Vec3 p1 = c.leftPoint;
			Vec3 p2 = c.rightPoint;

			if (c.isReversed()) {
				p1 = c.rightPoint;
				p2 = c.leftPoint;
			}

			float d2x = p2.x - p1.x;
			float d2y = p2.z - p1.z;
			cornerList[i][0] = p1.x + d2x / 2.0F;
			cornerList[i][1] = p1.z + d2y / 2.0F;
			cornerList[i][2] = (float) Math.sqrt((double) (d2x * d2x + d2y * d2y)) / 2.0F;

			if (MathUtil.abs(c.turn) <= 1.0F) {
				cornerList[i][2] = cornerList[i][2] * 2.0F;
			}
		}

		Vector wps = new Vector();
		Curve lastCurve = (Curve) this.parts[this.parts.length - 1];
		Edge firstEdge = (Edge) this.parts[0];
		// Seeds the previous point for the first waypoint; it sits on the loop's closing curve on
		// the side that curve selects.
		Waypoint startWp = new Waypoint(this);

		if (!lastCurve.isReversed()) {
			startWp.anchor = (startWp.point = lastCurve.leftPoint);
			float edgeX = startWp.point.x + firstEdge.normal.x * firstEdge.width;
			float edgeZ = startWp.point.z + firstEdge.normal.z * firstEdge.width;
			startWp.oppositePoint = new Vec3(edgeX, edgeZ);
		} else {
			startWp.anchor = (startWp.point = lastCurve.rightPoint);
			float edgeX = startWp.point.x - firstEdge.normal.x * firstEdge.width;
			float edgeZ = startWp.point.z - firstEdge.normal.z * firstEdge.width;
			startWp.oppositePoint = new Vec3(edgeX, edgeZ);
		}

		startWp.reversed = lastCurve.isReversed();
		this.totalLength = 0.0F;

		for (int i = 0; i < this.parts.length; i++) {
			Waypoint lastWp = wps.size() > 0 ? (Waypoint) wps.lastElement() : startWp;

			// Kind 0 parts are handled as Edges, all others as Curves.
			if (this.parts[i].getKind() == 0) {
				Edge edge = (Edge) this.parts[i];
				Curve c = (Curve) this.parts[(i + 1) % this.parts.length];
				Waypoint wp = new Waypoint(this);
				wp.part = edge;

				// The side that the following curve selects supplies the point, and the opposite
				// point lies one width across along the edge normal.
				if (!c.isReversed()) {
					wp.point = c.leftPoint;
					float raX = wp.point.x + edge.normal.x * edge.width;
					float raZ = wp.point.z + edge.normal.z * edge.width;
					wp.oppositePoint = new Vec3(raX, raZ);
					wp.normal = edge.normal;
				} else {
					wp.point = c.rightPoint;
					float raX = wp.point.x - edge.normal.x * edge.width;
					float raZ = wp.point.z - edge.normal.z * edge.width;
					wp.oppositePoint = new Vec3(raX, raZ);
					wp.normal = new Vec3(-edge.normal.x, -edge.normal.z);
				}

				wp.side = Geometry.sideOf(wp.point.x + edge.tangent.x * 10.0F, wp.point.z + edge.tangent.z * 10.0F, wp.point.x, wp.point.z, wp.oppositePoint.x, wp.oppositePoint.z);
				wp.reversed = c.isReversed();
				Vec3 lA = lastWp.point;
				Vec3 lB = wp.point;
				float fx = lB.x - lA.x;
				float fz = lB.z - lA.z;
				wp.direction = new Vec3(fx, fz);
				wp.direction.normalize();
				// Length of the straight run from the previous waypoint's point to this one,
				// measured along its own direction.
				wp.length = Geometry.signedDistance(lA.x, lA.z, lA.x + wp.direction.x, lA.z + wp.direction.z, lB.x, lB.z);
				wp.startDistance = this.totalLength;
				wp.heading = edge.direction;
				wps.addElement(wp);

				if (i == 0) {
					// For the first edge, startLineDistance is how far along that run the line
					// through lineCenter in the normal's direction crosses it.
					Vec3 crossing = Geometry.segmentIntersection(lA.x, lA.z, lB.x, lB.z, this.lineCenter.x, this.lineCenter.z, this.lineCenter.x + wp.normal.x, this.lineCenter.z + wp.normal.z);
					float sd = Geometry.signedDistance(lA.x, lA.z, lA.x + wp.direction.x, lA.z + wp.direction.z, crossing.x, crossing.z);
					this.startLineDistance = (int) sd;
				}

				this.totalLength += wp.length;
			} else {
				Edge edge1 = (Edge) this.parts[(i - 1 + this.parts.length) % this.parts.length];
				Curve c = (Curve) this.parts[i];
				Edge edge2 = (Edge) this.parts[(i + 1) % this.parts.length];
				Waypoint wp = new Waypoint(this);
				wp.part = c;

				if (!c.isReversed()) {
					wp.point = c.leftPoint;
					float raX = wp.point.x + edge2.normal.x * edge2.width;
					float raZ = wp.point.z + edge2.normal.z * edge2.width;
					wp.oppositePoint = new Vec3(raX, raZ);
					wp.inNormal = edge1.normal;
					wp.outNormal = edge2.normal;
				} else {
					wp.point = c.rightPoint;
					float raX = wp.point.x - edge2.normal.x * edge2.width;
					float raZ = wp.point.z - edge2.normal.z * edge2.width;
					wp.oppositePoint = new Vec3(raX, raZ);
					wp.inNormal = new Vec3(-edge1.normal.x, -edge1.normal.z);
					wp.outNormal = new Vec3(-edge2.normal.x, -edge2.normal.z);
				}

				wp.side = Geometry.sideOf(wp.point.x + edge2.tangent.x * 10.0F, wp.point.z + edge2.tangent.z * 10.0F, wp.point.x, wp.point.z, wp.oppositePoint.x, wp.oppositePoint.z);
				wp.reversed = c.isReversed();
				wp.prevNormal = edge1.normal;
				wp.nextNormal = edge2.normal;
				wp.prevEdge = edge1;
				wp.nextEdge = edge2;
				// The returned values carry the arc centre in 0 and 1 and the radius in 2.
				Order plan = Unit.planLane(c.index, Float.NaN, Float.NaN, 100.0F, 0.0F, 100.0F, null, 1, Float.NaN);
				wp.anchor = wp.point;
				wp.radius = plan.values[2];
				wp.arcCenter = new Vec3(plan.values[0], plan.values[1]);
				wp.angle = Geometry.angleBetween(wp.inNormal.x, wp.inNormal.z, wp.outNormal.x, wp.outNormal.z);

				// Keeps the turning angle in the range above -180 up to 180 degrees.
				if (wp.angle > 180.0F) {
					wp.angle -= 360.0F;
				}

				wp.startDistance = this.totalLength;
				// Arc length is the angle's share of a full circle; 90 degrees at radius 40 gives
				// 0.25 * 251.3 = 62.8.
				wp.length = Math.abs(wp.angle) % 360.0F * (6.2831855F * wp.radius) / 360.0F;
				wp.toCenter = new Vec3(wp.arcCenter.x - wp.anchor.x, wp.arcCenter.z - wp.anchor.z);
				// Twice the distance from the anchor to the arc centre.
				wp.diameter = (float) Math.sqrt((double) (wp.toCenter.x * 2.0F * (wp.toCenter.x * 2.0F) + wp.toCenter.z * 2.0F * (wp.toCenter.z * 2.0F)));
				wp.toCenter.normalize();
				wps.addElement(wp);
				this.totalLength += wp.length;
			}
		}

		this.waypoints = new Waypoint[wps.size()];

		for (int i = 0; i < this.waypoints.length; i++) {
			this.waypoints[i] = (Waypoint) wps.elementAt(i);
		}

		int[] spawnCo = this.engine.toScreen(this.positions[startIdx][0], this.positions[startIdx][1]);
		this.screenPos[0] = spawnCo[0];
		this.screenPos[1] = spawnCo[1];
		this.startDirection = this.positions[startIdx][2];
		this.currentSpot = Unit.findNearestEdge(0, (float) this.screenPos[0], (float) this.screenPos[1]);
		Vec3[] leftLine = this.currentSpot.leftLine;
		Vec3 side = this.currentSpot.normal;
		// Moves the spawn point onto the nearest edge's left line, travelling against that edge's
		// normal.
		Vec3 snapped = Geometry.segmentIntersection(leftLine[0].x, leftLine[0].z, leftLine[1].x, leftLine[1].z, (float) this.screenPos[0], (float) this.screenPos[1], (float) this.screenPos[0] - side.x, (float) this.screenPos[1] - side.z);
		this.screenPos[0] = (int) snapped.x;
		this.screenPos[1] = (int) snapped.z;
		// No finish line stored (its ends one point): the start line serves, so startOffset stays 0.
		this.startSegment = this.finishLine == null ? -1 : Unit.findNearestEdge(0, this.finishLine[0].x + (this.finishLine[1].x - this.finishLine[0].x) / 2.0F, this.finishLine[0].z + (this.finishLine[1].z - this.finishLine[0].z) / 2.0F).index;
		this.startOffset = 0.0F;

		for (int i = 0; i < this.waypoints.length; i++) {
			// Part indices are at least 0, so with startSegment -1 nothing matches here.
			if (this.waypoints[i].part.index == this.startSegment) {
				Waypoint wp = this.waypoints[i];
				Vec3 prevPoint = this.waypoints[(i - 1 + this.waypoints.length) % this.waypoints.length].point;
				Vec3 nextPoint = this.waypoints[i].point;
				Vec3 startInter = Geometry.segmentIntersection(prevPoint.x, prevPoint.z, nextPoint.x, nextPoint.z, this.finishLine[0].x, this.finishLine[0].z, this.finishLine[1].x, this.finishLine[1].z);
				float sd = Geometry.signedDistance(prevPoint.x, prevPoint.z, prevPoint.x + wp.direction.x, prevPoint.z + wp.direction.z, startInter.x, startInter.z);
				this.startPosition = (int) sd;
				// Start offset is the finish crossing's distance into its run plus that run's
				// start distance, minus the start line's distance into the first run.
				this.startOffset = sd + ((float) wp.startDistance - (float) this.startLineDistance);
			}
		}

		// Full laps after the first, plus the offset; total 1000, 3 laps and offset 50 give 2050.
		this.raceDistance = this.totalLength * (float) (lapCount - 1) + this.startOffset;
		this.engine.screen.invalidate();
	}

	/**
	 * The new object takes its stack height as its index and sits on top; grid must already exist
	 * from buildTrack.
	 */
	public void addObject(int col, int row, int type, int variant) {
		Target[] oldCell = this.objects[row][col] == null ? new Target[0] : this.objects[row][col];
		this.objects[row][col] = new Target[oldCell.length + 1];
		System.arraycopy(oldCell, 0, this.objects[row][col], 0, oldCell.length);
		this.objects[row][col][this.objects[row][col].length - 1] = new Target(oldCell.length, col, row);
		Target obj = this.objects[row][col][this.objects[row][col].length - 1];
		obj.setType(type, variant);
		this.addToGrid(obj);
		this.engine.screen.invalidate();
	}

	public void removeObject(Target obj) {
		int col = obj.getCol();
		int row = obj.getRow();
		// Bounds are taken before any type change so the same buckets that received the object are
		// searched.
		int[] cells = this.cellRangeOf(obj);

		if (cells != null) {
			for (int cx = 0; cx < cells[2]; cx++) {
				for (int cy = 0; cy < cells[3]; cy++) {
					int gx = cells[0] + cx;
					int gy = cells[1] + cy;

					if (this.grid[gy][gx] != null) {
						int remIdx = -1;

						for (int i = 0; i < this.grid[gy][gx].length; i++) {
							// Matching is by identity, and only the first occurrence in each
							// bucket is taken out.
							if (obj == this.grid[gy][gx][i]) {
								remIdx = i;
								break;
							}
						}

						if (remIdx != -1) {
							Target[] newCell = new Target[this.grid[gy][gx].length - 1];
							int ni = 0;

							for (int i = 0; i < this.grid[gy][gx].length; i++) {
								if (i != remIdx) {
									newCell[ni++] = this.grid[gy][gx][i];
								}
							}

							this.grid[gy][gx] = newCell;
						}
					}
				}
			}
		}

		Vector remaining = new Vector();
		Target[] oldCell = this.objects[row][col];

		int i;

		for (i = 0; i < oldCell.length; i++) {
			if (obj != oldCell[i]) {
				remaining.addElement(oldCell[i]);
			}
		}

		// A cell never becomes empty: the last object is reset instead of removed
		if (remaining.size() == 0) {
			// The reset object may have new bounds, so it is registered in the grid again.
			obj.setType(0, 0);
			this.addToGrid(obj);
			remaining.addElement(obj);
		}

		this.objects[row][col] = new Target[remaining.size()];

		for (i = 0; i < remaining.size(); i++) {
			this.objects[row][col][i] = (Target) remaining.elementAt(i);
		}

		this.engine.screen.invalidate();
	}

	/**
	 * IOException from the reads propagates unchecked; finally still closes the stream and clears
	 * loading.
	 */
	@SneakyThrows
	public void load(byte[] data) {
		this.loading = true;
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream(data);
			// Column and row counts are read unsigned; the start count is read as a signed byte.
			int gridCols = PacketIO.readByte(bais) & 0xFF;
			int gridRows = PacketIO.readByte(bais) & 0xFF;
			int numStarts = PacketIO.readByte(bais);
			this.positions = new int[numStarts][3];

			for (int i = 0; i < this.positions.length; i++) {
				this.positions[i][0] = PacketIO.readShort(bais);
				this.positions[i][1] = PacketIO.readShort(bais);
				this.positions[i][2] = PacketIO.readByte(bais);
			}

			int lfx1 = PacketIO.readInt(bais);
			int lfy1 = PacketIO.readInt(bais);
			int lfx2 = PacketIO.readInt(bais);
			int lfy2 = PacketIO.readInt(bais);

			// A finish line is kept only when its two ends differ.
			if ((lfx1 != lfx2) || (lfy1 != lfy2)) {
				this.finishLine = new Vec3[] { new Vec3((float) lfx1, (float) lfy1), new Vec3((float) lfx2, (float) lfy2) };
			}

			this.outline = new int[2][][];

			for (int s = 0; s < this.outline.length; s++) {
				byte numCorners = PacketIO.readByte(bais);
				this.outline[s] = new int[numCorners][2];

				for (int i = 0; i < numCorners; i++) {
					this.outline[s][i][0] = PacketIO.readShort(bais);
					this.outline[s][i][1] = PacketIO.readShort(bais);
				}
			}

			this.cornerData = new int[2][][];
			this.cornerWeights = new float[2][][];

			for (int s = 0; s < this.cornerData.length; s++) {
				byte numCorners = PacketIO.readByte(bais);
				this.cornerData[s] = new int[numCorners][4];
				this.cornerWeights[s] = new float[numCorners][2];

				for (int i = 0; i < numCorners; i++) {
					for (int j = 0; j < this.cornerData[s][i].length; j++) {
						this.cornerData[s][i][j] = PacketIO.readInt(bais);
					}

					for (int j = 0; j < this.cornerWeights[s][i].length; j++) {
						this.cornerWeights[s][i][j] = PacketIO.readFloat(bais);
					}
				}
			}

			byte maxType = 127;
			Vector[] tempObjects = new Vector[maxType + 1];
			this.objects = new Target[gridRows][gridCols][];

			for (int y = 0; y < this.objects.length; y++) {
				for (int x = 0; x < this.objects[y].length; x++) {
					byte numObjs = PacketIO.readByte(bais);

					// Empty cells stay null except the four corners, which get a placeholder with
					// flags 3 so buildTrack can read their positions.
					if (numObjs == 0) {
						if (((y == 0) || (y == this.objects.length - 1)) && ((x == 0) || (x == this.objects[0].length - 1))) {
							this.objects[y][x] = new Target[1];
							this.objects[y][x][0] = new Target(0, x, y);
							this.objects[y][x][0].setFlags(3);
						}
					} else {
						this.objects[y][x] = new Target[numObjs];

						for (int i = 0; i < this.objects[y][x].length; i++) {
							Target obj = new Target(i, x, y);
							this.objects[y][x][i] = obj;
							byte type = PacketIO.readByte(bais);
							byte variant = 0;

							// High bit set: no variant byte follows
							if ((type & 0x80) != 0) {
								type = type == -1 ? type : (byte) (type & 0x7F);
							} else {
								variant = PacketIO.readByte(bais);
							}

							// Type -1 is stored as type 3.
							if (type == -1) {
								type = 3;
							}

							// Only types whose building has flag 8 are collected into
							// objectsByType; all 128 slots end up non-null, empty when unused.
							if (this.engine.buildings[type].hasFlag(8)) {
								if (tempObjects[type] == null) {
									tempObjects[type] = new Vector();
								}

								tempObjects[type].addElement(obj);
							}

							obj.setType(type, variant);
						}
					}
				}
			}

			this.objectsByType = new Target[tempObjects.length][];

			for (int t = 0; t < tempObjects.length; t++) {
				if (tempObjects[t] == null) {
					this.objectsByType[t] = new Target[0];
				} else {
					this.objectsByType[t] = new Target[tempObjects[t].size()];

					for (int i = 0; i < this.objectsByType[t].length; i++) {
						this.objectsByType[t][i] = (Target) tempObjects[t].elementAt(i);
					}
				}
			}
		} finally {
			if (bais != null) {
				bais.close();
			}

			this.loading = false;
		}
	}

	// Screen position of the given grid slot, stepping away from the start line along its normal.
	public int[] getDisplayOffset(int idx) {
		Vec3 f = this.currentSpot.normal;

		// Picks one of four directions from the signs of the normal; a zero z leaves it at 0.
		int dir = 0;

		if (f.x > 0.0F) {
			if (f.z < 0.0F) {
				dir = 0;
			}

			if (f.z > 0.0F) {
				dir = 1;
			}
		} else {
			if (f.z > 0.0F) {
				dir = 2;
			}

			if (f.z < 0.0F) {
				dir = 3;
			}
		}

		// Each slot steps 14 pixels times the x offset and 7 times the y offset, plus a base of 10
		// and 5; slot 2 moves 38 and 19 units.
		int offsetX = this.screenPos[0] + idx * 7 * 2 * GameState.directionOffsets[dir][0];
		offsetX += GameState.directionOffsets[dir][0] * 10;
		int offsetY = this.screenPos[1] + idx * 7 * GameState.directionOffsets[dir][1];
		offsetY += GameState.directionOffsets[dir][1] * 5;
		offsetBuffer[0] = offsetX;
		offsetBuffer[1] = offsetY;
		// The buffer is static, so every call on every Track overwrites the last result.
		return offsetBuffer;
	}

	public Target[] getObjectsAt(float x, float y) {
		int[] cell = this.toGridCoords((int) x, (int) y);
		int c = cell[0];
		int r = cell[1];
		// Null for positions off the tile grid; an empty tile inside it also yields null.
		Target[] result = (r >= 0) && (this.objects.length > r) && (c >= 0) && (this.objects[r].length > c) ? this.objects[cell[1]][cell[0]] : null;
		return result;
	}

	public int getRows() {
		return this.objects.length;
	}

	// Converts isometric screen coordinates to tile column and row.
	public int[] toGridCoords(int screenX, int screenY) {
		// Inverts the tile-to-screen mapping; the added 3000 and 1500 keep values positive so
		// integer division rounds down before 100 is taken off.
		this.tileBuffer[0] = screenY * 30 / 15 + screenX - 30 + 3000;
		this.tileBuffer[1] = screenY - screenX * 15 / 30 + 15 + 1500;
		this.tileBuffer[0] = (this.tileBuffer[0] / 30 - 100) / 2;
		// Screen (60, 60) gives 3150 / 30 = 105 and 1545 / 15 = 103, so tile (2, 1), the centre
		// computed in orientOutline.
		this.tileBuffer[1] = (this.tileBuffer[1] / 15 - 100) / 2;
		return this.tileBuffer;
	}

	public void clear() {
		for (int y = 0; y < this.objects.length; y++) {
			for (int x = 0; x < this.objects[y].length; x++) {
				if (this.objects[y][x] != null) {
					for (int i = 0; i < this.objects[y][x].length; i++) {
						this.objects[y][x][i].release();
						this.objects[y][x][i] = null;
					}

					this.objects[y][x] = null;
				}
			}

			// Leaves the outer array's length but nulls its rows, and objectsByType becomes null,
			// so load must run again before use.
			this.objects[y] = null;
		}

		for (int t = 0; t < this.objectsByType.length; t++) {
			if (this.objectsByType[t] != null) {
				for (int i = 0; i < this.objectsByType[t].length; i++) {
					this.objectsByType[t][i] = null;
				}

				this.objectsByType[t] = null;
			}
		}

		this.objectsByType = null;
	}

	public Track() {
		// An empty stack array lets getRows and getColumns return 0 before any load.
		this.objects = new Target[0][][];
		this.engine = GameState.getInstance();
		this.loading = false;
		this.enabled = true;
		this.cellRange = new int[4];
		this.scratch = new int[2];
	}
}
