package app.map;

import app.core.ArrayUtil;
import app.core.GameState;
import app.core.PendingGroup;
import app.model.Chapter;
import app.model.Horse;
import app.model.Horse2;
import app.model.Research;
import app.model.Trainee;
import game.ai.Unit;
import game.ai.board.Card;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.Offscreen;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

public final class BattleScreen extends GameScreen {
	private static final int[][] CELL_OFFSETS = { { 7, 5, 13, 6 }, { 5, 5, 6, 12 }, { 5, 3, 13, 4 }, { 3, 3, 4, 12 },
			{ 3, 1, 13, 2 }, { 1, 1, 2, 12 }, };

	public long elapsed;
	private static int cachedTop = 0;
	public static boolean debugMode = false;
	private AssignmentTask infoPanel;
	private int animTick2, anchorIndex;
	private int cursorMode, state;
	private int anchorRow;
	public int cursorRow;
	private int animStep;
	public int counter;
	public int lastKind;
	public int frameLimit;
	public static int headerHeight = 23;

	public int mode;
	private int cursor, cursorWidth;
	public boolean flagged;
	private boolean dragged;
	private boolean lateFlag;
	private boolean[][] blocked, cachedGrid;
	private int[][] cellValues;
	private int anchorX, anchorY;
	private Unit activeRide;
	private int cursorX, cursorY, selectedIndex;
	public Unit selectedUnit;
	private boolean dragging;
	private int damageDealt;
	private int topOffset;
	private int leftOffset;
	private int attackPower, attackCount, moveRange, attackRange;

	@Override
	public final boolean onUpdate() {
		super.onUpdate();

		// cursorMode marks how far the update got, and toString reports it with mode and state.
		int speedUp = 1;
		this.state = 1;
		this.cursorMode = 0;
		this.cursorMode = 2000;
		// At 10 frames per second or fewer, each frame does twice the work.
		if (Controller.frameRate() <= 10) {
			speedUp = 2;
		}
		// Mode 6 holds the update until anchorIndex passes 5, then falls through to mode 0 in the
		// same frame.
		if (mode == 6) {
			anchorIndex += speedUp;
			if (anchorIndex <= 5) {
				state = -1;
				return true;
			}
			setMode(0);
		}

		{
			// Removes references a layer-64 card still holds to units whose heldSlot now points
			// elsewhere, so each unit is listed only by the card holding it.
			for (int i = 0; i < gameState.mapGrid.layers[64].size(); ++i) {
				Card ps = (Card) gameState.mapGrid.layers[64].elementAt(i);
				if (ps.units != null) {
					for (int j = 0; j < ps.units.length; ++j) {
						Unit csp = ps.units[j];
						if (csp != null) {
							if (csp.heldSlot != ps) {
								ps.units[j] = null;
							}
						}
					}
				}
			}
		}
		this.cursorMode = 2002;

		gameState.advance(1);
		this.cursorMode = 2003;
		this.cursorMode = 2004;
		this.cursorMode = 2005;
		Trainee tr = null;
		int getit = 1;
		// Two update steps per frame happen only in mode 0 with ints[11] set to 1.
		if (gameState.vars.ints[11] == 1) {
			getit = 2;
		}
		if (mode != 0) {
			getit = 1;
		}
		cursorMode = 2006;
		if (-1 != gameState.vars.ints[18]) {
			tr = gameState.trainees[gameState.vars.ints[21]];
			cursorMode = 2007;

			if (gameState.vars.ints[48] == 1) {
				for (int i = 0; i < gameState.playerSlots.length; ++i) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
					// Each maturity value has one bit in ints[49], so it is announced at most once
					// while that bit stays set. Java masks the shift to five bits, so maturity 32
					// would reuse bit 0.
					int bit = 0x1 << h.maturity;
					if ((gameState.vars.ints[49] & bit) == 0) {
						gameState.vars.ints[49] |= bit;
						if (h.maturity == 2) {
							if (!gameState.isDone(225)) {
								gameState.addMessage(225,
										h.name + "\t" + Strings.localize(Trainee.maturityNames[h.maturity]));
							} else {
								gameState.addMessage(141,
										h.name + "\t" + Strings.localize(Trainee.maturityNames[h.maturity]));
							}
						} else if (h.maturity > 2) {
							gameState.addMessage(140,
									h.name + "\t" + Strings.localize(Trainee.maturityNames[h.maturity]));
						}
					}
				}
				for (int i = 0; i < gameState.trainees.length; ++i) {
					Trainee t = gameState.trainees[i];
					if (t.phase == 0 && t.hasFlag(2)) {
						boolean satisfied = false;
						for (int j = 0; j < gameState.playerSlots.length; ++j) {
							Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[j][0]);
							// One horse at the required tier is enough.
							if (h.maturity == t.tier) {
								satisfied = true;
							}
							if (satisfied)
								break;
						}
						if (satisfied) {
							int kv[] = { 13, i };
							gameState.addEvent(kv, 0, null, 200);
						}
					}
				}

				if (!gameState.isDone(166)) {
					for (int i = 0; i < gameState.playerSlots.length; ++i) {
						Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
						if (h.maturity >= 6) {
							gameState.vars.ints[6] = gameState.vars.ints[6] | (1 << 8);

							gameState.addMessage(166, h.name);
							break;
						}
					}
				}

				for (int i = 0; i < gameState.playerSlots.length; ++i) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
					if (h.sortKey != -1) {
						int val = h.sortKey;
						// A sortKey of -1 means nothing is pending. It is cleared before
						// applyOutcome, so the outcome applies once.
						h.sortKey = -1;
						h.applyOutcome(val);
						// stats[1] drops to 95% with truncation, so 57 becomes 54.
						h.stats[1] = h.stats[1] * 95 / 100;
					}
				}
				if (gameState.vars.ints[18] == 0) {
					if (!gameState.isDone(209)) {
						gameState.addEvent(209,
								((Horse) gameState.horses.elementAt(gameState.vars.ints[61])).name, null);
					}
				}
				if (gameState.vars.ints[29] > 0) {
					int time = gameState.timeOfDay() + 1800;
					// Times outside 32400 to 43199 fall back to 32400.
					if (time < 32400 || 43200 <= time)
						time = 32400;

					int[][] indexList = tr.candidateRows();
					Vector lst = new Vector();
					for (int i = 0; i < indexList.length; ++i) {
						Horse2 h2 = gameState.horse2s[indexList[i][0]];
						if (h2.hasFlag(64)) {
							int n = 0;
							int ratio = h2.level * 100 / h2.maxLevel();
							if (ratio >= 10) {
								// Entry count scales with the level percentage: below 10% it is 0,
								// 10% gives 100, and 90% gives 100 + 80*250/80 = 350. The hundreds
								// are whole entries and the remainder is a percent chance of one
								// more, so 350 means 3 entries plus a 50% chance of a 4th.
								n = 100 + (ratio - 10) * 250 / 80;
							}
							if (n > 0) {
								int m = n % 100;
								n = n / 100;
								int a = ArrayUtil.nextInt(100);
								if (a < m)
									n++;
								for (int j = 0; j < n; ++j) {
									lst.addElement(new Integer(indexList[i][0]));
								}
							}
						}
					}

					{
						// shuffle the queued entries
						for (int i = 0; i < lst.size(); ++i) {
							ArrayUtil.swap(lst, i, ArrayUtil.nextInt(lst.size()));
						}
					}
					if (lst.size() > 0) {
						PendingGroup g = new PendingGroup();
						g.kind = 1;
						g.items = lst;
						g.time = time;
						gameState.pendingGroups.addElement(g);
					}
				}
				if (!gameState.isDone(142) && !gameState.isDone(143)) {
					Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[0][0]);
					if (gameState.vars.ints[18] == 0) {
						gameState.addMessage(142, h.name);
					} else {
						gameState.addMessage(143, h.name);
					}
					// Marks both as seen so neither message appears again.
					gameState.seenFlags[143] = gameState.seenFlags[142] = 1;
				}

				if (tr.eventId != -1) {
					Chapter ce = gameState.chapters[tr.eventId];
					int phaseNo = 0;

					// phaseNo is tr's 1-based position in the chapter's stages, or 0 if tr is
					// absent.
					for (int i = 0; i < ce.stages.length; ++i) {
						if (ce.stages[i] == tr) {
							phaseNo = i + 1;
							break;
						}
					}
					for (int i = 0; i < gameState.playerSlots.length; ++i) {
						Horse h = (Horse) gameState.horses.elementAt(gameState.playerSlots[i][0]);
						int count = h.countActiveIn(ce);
						if (phaseNo == 2 && count == 2) {
							gameState.addMessage(265, h.name);
							break;
						}
					}
				}
				if (tr.tier >= 6 && !gameState.isDone(264)) {
					if (gameState.vars.ints[18] == 0) {
						gameState.vars.ints[72] = 0;
					} else {
						gameState.vars.ints[72] += 1;
						if (gameState.vars.ints[72] > 0) {
							gameState.addMessage(264);
						}
					}
				}
				if (gameState.vars.ints[69] != -1) {
					if (GameState.canAct(this) && !gameState.isDone(235)) {
						gameState.addMessage(235,
								((Horse) gameState.horses.elementAt(gameState.vars.ints[69])).name);
					}
					gameState.vars.ints[69] = -1;
				}

			}
			cursorMode = 2013;

			tr.currentRow++;
			int n = tr.currentRow;
			// The last row gets the final-match announcement. cooldowns holds a zero-based month,
			// shown plus one.
			if (n < tr.rowData.length) {
				int month = tr.cooldowns[n] + 1;
				if (n == tr.rowData.length - 1) {
					gameState.addEvent(0, formatLocalized("最终战在 <0>月 <1>", month + "\t" + tr.getLabel()));
				} else {
					gameState.addEvent(0, formatLocalized("下回挑战在 <0>月 <1>", month + "\t" + tr.getLabel()));
				}
			} else {
				// pendingRow keeps the smallest ints[18] seen, and -1 means it is not yet set.
				if (tr.pendingRow == -1) {
					tr.pendingRow = gameState.vars.ints[18];
				} else if (tr.pendingRow > gameState.vars.ints[18]) {
					tr.pendingRow = gameState.vars.ints[18];
				}
				tr.startTurn(gameState.vars.ints[18] == 0);
				if (gameState.vars.ints[18] == 0) {
					tr.score += 1;
					Horse h = (Horse) gameState.horses.elementAt(gameState.vars.ints[61]);

					// Rewards go out only on the first score.
					if (tr.score == 1) {
						if (gameState.meetsCondition(tr.effects)) {
							gameState.addEvent(tr.reactions, true, tr.name + "\t" + h.name, null, 0);
						} else {
							gameState.addEvent(tr.rewards, true, tr.name + "\t" + h.name, null, 0);
						}
						if (tr.energy > 0) {
							int kv[] = { 12, tr.energy };
							gameState.addEvent(kv, 3, formatLocalized("副奖『<co=0000C8><0></co>』<1>枚获得",
									"马奖牌" + tr.energy));
						}
						if (tr.table.length > 0) {
							for (int i = 0; i < tr.table.length; ++i) {
								Research res = gameState.researches[tr.table[i][0]];
								if (res.kind == 5) {
									// Kind-5 rewards are granted once per slotId, tracked in
									// unlocks table 6 at slotId + 100.
									if (gameState.unlocks.table[6][tr.slotId + 100] != 1) {
										gameState.unlocks.table[6][tr.slotId + 100] = 1;
										String str = "";
										if (tr.table[i][1] > 1)
											str = formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得",
													res.title + "\t" + tr.table[i][1]);
										else
											str = formatLocalized("副奖『<co=0000C8><0></co>』获得", res.title);
										int kv[] = { 22, tr.table[i][0], tr.table[i][1] };
										gameState.addEvent(kv, 3, str);
									}
								} else {
									// Other rewards are granted only when none are owned, or when
									// maxOwned is 0.
									if (res.ownedCount() <= 0 || res.maxOwned == 0) {
										String str = "";
										if (tr.table[i][1] > 1)
											str = formatLocalized("副奖『<co=0000C8><0></co>』<1>个获得",
													res.title + "\t" + tr.table[i][1]);
										else
											str = formatLocalized("副奖『<co=0000C8><0></co>』获得", res.title);
										int kv[] = { 22, tr.table[i][0], tr.table[i][1] };
										gameState.addEvent(kv, 3, str);
									}
								}
							}
						}
					}

					if (tr.hasFlag(8)) {
						tr.setPhase(2);
					}
				}
			}

			// Clearing these ends the result: ints[18] is -1 again, so the block above runs once
			// per result.
			gameState.vars.ints[18] = -1;
			gameState.vars.ints[48] = 0;
			gameState.vars.ints[21] = -1;
			if (gameState.vars.strs[1].length() > 0) {
				// strs[1] holds tab-separated "horse,value" pairs, and the first field is an index
				// into horses.
				String sv[] = StringUtil.split(gameState.vars.strs[1], "\t");
				for (int i = 0; i < sv.length; ++i) {
					String sv1[] = StringUtil.split(sv[i], ",");
					Horse h = (Horse) gameState.horses.elementAt(Integer.parseInt(sv1[0]));
					if (h.status == 2 && h.sortKey != 3) {
						Integer.parseInt(sv1[1]);
						// vid is 2 to 5 and val is 5 to 9. When the stat is at its maximum, val is
						// divided by 3, so 5 gives 1 and 9 gives 3.
						int vid = ArrayUtil.nextInt(4) + 2;
						int val = ArrayUtil.nextInt(5) + 5;
						if (h.stats[vid] >= h.getMaxStat(vid)) {
							val = val / 3;
							val = GameState.atLeast(val, 1);
						}
						int kv[] = { 26, h.slotIndex, vid, val };
						gameState.addEvent(kv, 0, formatLocalized("<co=0,0,200><0></co>的<co=0,0,200><1></co> <co=0,0,200>+<2></co> 提升",
								h.name + "\t" + Horse.energyNames[vid] + "\t" + val));
					}
				}
			}
			// Emptied so the same pairs are not applied again.
			gameState.vars.strs[1] = "";
			debugMode = true;
		}
		this.cursorMode = 2017;

		boolean u = true;

		if (GameState.isSet(4)) {
			state = -1;
			u = runAssignment(infoPanel);
		} else if (GameState.isSet(3)) {
			state = -1;
			u = runAssignment(new AssignmentTask(11));
		} else {
			if (GameState.isSet(2)) {
				setMode(0);
			}
			// A drag this frame limits the frame to single steps.
			boolean a4 = (dragged);
			dragged = false;
			if (a4)
				getit = 1;
			cursorMode = 2020;

			{
				// Runs up to getit * speedUp steps, at most 4, and stops as soon as canAct fails.
				for (int k = 0; k < getit * speedUp && GameState.canAct(this); ++k) {
					boolean bl = 0 < k;

					if (!bl || GameState.canAct(this))
						update(k);
				}
			}
			state = -1;
			// Wraps before Integer.MAX_VALUE so the tick never goes negative.
			animTick2 = (animTick2 + 1) % ((int) Integer.MAX_VALUE);
			// The rebuild waits until after this frame's updates.
			if (lateFlag) {
				gameState.rebuild(true);
				lateFlag = false;
			}
		}
		return u;
	}

	@Override
	public final int getStatusValue(int a, int b) {
		return super.getStatusValue(a, b);
	}

	@Override
	public final boolean onPause() {
		super.onPause();
		gameState.reset();
		gameState.events.removeAllElements();
		if (Controller.sceneState(gameState.sceneRef) == -1) {
			Application.quit();
		}

		return true;
	}

	@Override
	public final void applySetting(int a, int b) {
		super.applySetting(a, b);
	}

	public final boolean openSlot(int slotIndex) {
		int mid = gameState.entries[slotIndex].messageId;
		return selectPlayer(slotIndex, true, null, mid);
	}

	public final int progressPercent() {
		return ((Screen.now() - cachedTop) * 100) / safeMaxHp();
	}

	public final int offsetFromTop() {
		return cachedTop - topOffset;
	}

	public final int remainingSlots() {
		return headerHeight - leftOffset;
	}

	public final void resetBounds() {
		cursorWidth = Integer.MAX_VALUE;
		cursor = Integer.MAX_VALUE;
	}

	public final void initView() {
		if (gameState.renderTarget != null) {
			// The canvas is released before the render target it came from. Both are then
			// recreated at the screen width by headerHeight.
			gameState.canvas.release();
			gameState.renderTarget.release();
		}
		gameState.renderTarget = Offscreen.create(Screen.now(), headerHeight);
		gameState.canvas = gameState.renderTarget.canvas();
		frameLimit = -1;
		cursorRow = -1;
		elapsed = -1L;
		lastKind = -1;
		counter = -1;

		gameState.canvas.setColor(DrawCanvas.rgb(0, 0, 0));
		gameState.canvas.setClip(0.0F, 0.0F, gameState.renderTarget.width(), gameState.renderTarget.height());
		resetBounds();
	}

	public final boolean prepareBoard() {
		setMode(3);
		cursorX = -1;
		cursorY = -1;
		// Arrays are reallocated only when the grid dimensions change; otherwise they are reused
		// and overwritten below.
		if (blocked == null || blocked.length != gameState.mapGrid.rows()
				|| blocked[0].length != gameState.mapGrid.columns()) {
			blocked = (boolean[][]) Array.newInstance(boolean.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}
		if (cellValues == null || cellValues.length != gameState.mapGrid.rows()
				|| cellValues[0].length != gameState.mapGrid.columns()) {
			cellValues = (int[][]) Array.newInstance(int.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}

		{
			for (int i = 0; i < blocked.length; ++i) {
				for (int j = 0; j < blocked[i].length; ++j) {
					blocked[i][j] = false;
					if (gameState.mapGrid.tiles[i][j] != null) {
						blocked[i][j] = gameState.mapGrid.tiles[i][j].isBlocked() ? true : false;
					}
				}
			}
		}

		if (cachedGrid == null || cachedGrid.length != gameState.mapGrid.rows()
				|| cachedGrid[0].length != gameState.mapGrid.columns()) {
			cachedGrid = (boolean[][]) Array.newInstance(boolean.class,
					new int[] { gameState.mapGrid.rows(), gameState.mapGrid.columns() });
		}

		{
			// cachedGrid starts as a copy of blocked.
			for (int i = 0; i < cachedGrid.length; ++i) {
				for (int j = 0; j < cachedGrid[i].length; ++j) {
					cachedGrid[i][j] = blocked[i][j];
				}
			}
		}

		selectedUnit = null;
		flagged = false;
		activeRide = null;
		damageDealt = 0;
		dragging = false;
		return true;
	}

	public final void chooseRange() {
		selectedUnit = null;
		activeRide = null;
		animStep = 0;
		anchorX = gameState.vars.ints[4];
		anchorY = gameState.vars.ints[5];

		setMode(8);
		flagged = false;
		// Each row is {attackPower, attackCount, end, end}, and the ranges are inclusive spans.
		// For example, {7,5,13,6} gives moveRange 13-7+1 = 7 and attackRange 6-5+1 = 2. ints[52]
		// is advanced after each pick.
		int[] v = CELL_OFFSETS[GameState.roll(gameState.vars.ints[52], CELL_OFFSETS.length - 1)];
		gameState.vars.ints[52] = gameState.vars.ints[52] + 1;

		attackPower = v[0];
		attackCount = v[1];
		moveRange = v[2] - v[0] + 1;
		attackRange = v[3] - v[1] + 1;

		Controller.attach(this);

	}

	@Override
	public final String toString() {
		return "FarmForm:" + mode + "," + state + "," + cursorMode;
	}

}
