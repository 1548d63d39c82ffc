/*
 * Runs the boot screen: onCreate prepares persisted values and starts a loader thread on run,
 * which walks a small state machine (0 check save counters, 2 fetch save data, 1 load every asset
 * and data table into gameState, then 4 start the game, or 3 on any failure). The loader thread
 * writes state, progress, countdown and elapsed, and the paint and update callbacks read them:
 * onPaint draws the progress bar through drawLoadingBar, and onUpdate switches to the game at
 * state 4 or raises error forms at state 3.
 */
package app.map;

import app.model.Building;
import app.model.Chapter;
import app.model.Condition;
import app.model.Course;
import app.model.Factor;
import app.model.Horse;
import app.model.Apprentice;
import app.model.Level;
import app.model.Quest;
import app.model.Research;
import app.model.Skill;
import app.model.Trainee;
import app.core.ArrayUtil;
import core.GameConfig;
import app.core.GameState;
import game.ai.Marker;
import game.ai.Unit;
import game.ai.board.Card;
import game.ai.board.Corner;
import game.ai.board.MapGrid;
import game.ai.board.Tile;
import game.vehicle.ai.Target;
import game.vehicle.ai.Track;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import ralrarex.android.util.ParsedData;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;
import ralrarex.android.io.ArchiveStore;
import ralrarex.android.io.NetworkClient;
import ralrarex.android.io.Storage;
import ralrarex.android.math.Oscillator;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.Layer;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.UiPanel;
import ralrarex.net.ServerUrls;

public final class BootForm extends GameScreen implements Runnable {
	/**
	 * One pair per state value 0 to 4; setState uses the pair as two indexes into
	 * GameState.settingValues.
	 */
	private static final int[][] stateTargets = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Static, so it is filled at most once per process, by the first run that finds it null; the
	 * instances are only stored.
	 */
	private static Vector forms;
	private UiPanel loadingView;
	private int state;
	private int frame;
	private int paintTick;
	/**
	 * Ticks left in the post-load wait; paint code treats any non-zero value as the wait being
	 * active.
	 */
	private int countdown;
	/**
	 * Wait ticks already spent, which drives the marker position during the wait.
	 */
	private int elapsed;
	private int progressMax;
	private int progress;
	private int markerX;
	private int animCounter;
	/**
	 * Zero until the marker passes the right edge, then incremented on every paint; it picks the
	 * sliding sprite set and the indicator frame.
	 */
	private int slideTimer;
	/**
	 * Save data fetched in state 2; its second line decides whether the post-load wait is skipped.
	 */
	private byte[] savedData;
	private Exception error;
	/**
	 * Form pushed once in state 3; while it is set, later updates only run the controller.
	 */
	private ActionKey pendingForm;
	private String message;
	private Thread loaderThread;

	public BootForm() {
		super(0);
	}

	/**
	 * Draws the frame, a filled bar, the label, and a clipped marker and indicator; with max 0, as
	 * in state 2, no bar is drawn. Example: value 15 and max 30 give a bar 15 * 120 / 30 = 60
	 * pixels wide, and 30 of 30 fills the full 120.
	 */
	private void drawLoadingBar(DrawCanvas canvas, String label, int value, int max) {
		// The modulo keeps the tick from wrapping negative, which would give negative sprite
		// frames below.
		paintTick = (paintTick + 1) % Integer.MAX_VALUE;
		loadingView.draw(canvas, 120.0f, 91.0f, 3, 0);
		if (max > 0) {
			int barWidth = value * 120 / max;
			// Five fills in different shades over the same width: a base strip, then one-pixel
			// rows on top for the shading.
			canvas.setColor(DrawCanvas.rgb(255, 0, 14));
			canvas.fillRect(45.0f, 133.0f, barWidth, 4.0f);
			canvas.setColor(DrawCanvas.rgb(255, 163, 168));
			canvas.fillRect(45.0f, 132.0f, barWidth, 1.0f);
			canvas.setColor(DrawCanvas.rgb(250, 0, 14));
			canvas.fillRect(45.0f, 133.0f, barWidth, 1.0f);
			canvas.setColor(DrawCanvas.rgb(198, 0, 11));
			canvas.fillRect(45.0f, 134.0f, barWidth, 1.0f);
			canvas.setColor(DrawCanvas.rgb(230, 0, 13));
			canvas.fillRect(45.0f, 135.0f, barWidth, 1.0f);
		}
		canvas.setRgb(0, 77, 255);
		canvas.drawText(label, 84.0f, 75.0f, DrawCanvas.rgb(255, 255, 255));
		// Everything drawn until resetClip stays inside this box, so the marker and indicator
		// cannot leave the bar area.
		canvas.clipRect(41.0f, 93.0f, 159.0f, 50.0f);
		if (slideTimer > 0)
			slideTimer++;
		// During the wait the marker moves 10 pixels per tick from 163; at elapsed 1 it is at 173,
		// and 173 + 10 > 181 starts slideTimer. Otherwise, in state 1, it follows the bar end: 15
		// of 30 puts it at 60 + 43 = 103.
		if (countdown > 0) {
			markerX = elapsed * 10 + 165 - 2;
			if (slideTimer == 0 && 181 < markerX + 10)
				slideTimer = 1;
		} else if (state == 1 && max > 0)
			markerX = value * 120 / max + 45 - 2;
		animCounter++;
		// markerX stays 0 until one of the branches above sets it, so nothing is drawn in state 2
		// before the wait.
		if (markerX != 0) {
			// Each of the four frames is held for two paints; the sliding set uses sprites 4 to 7.
			int spriteFrame = paintTick / 2 % 4;
			int sprite = slideTimer > 0 ? spriteFrame + 4 : spriteFrame;
			loadingView.draw(canvas, markerX, 135.0f, 4, sprite);
		}
		// The frame advances every four paints and is capped at the row's last frame; slideTimer 9
		// gives 9 / 4 + 1 = 3.
		int indicator = slideTimer > 0 ? GameState.min(slideTimer / 4 + 1, loadingView.rows[1].getCount() - 1)
				: 0;
		loadingView.draw(canvas, 181.0f, Oscillator.value(53, 93, 15, animCounter, -80), 1, indicator);
		canvas.resetClip();
	}

	/**
	 * Applies the two settings for the new state before publishing it, and resets frame so the dot
	 * animation restarts.
	 */
	private void setState(int newState) {
		int[] pair = stateTargets[newState];
		applySetting(GameState.settingValues[pair[0]], GameState.settingValues[pair[1]]);
		state = newState;
		frame = 0;
	}

	/**
	 * Replaces every UI panel and data table in gameState, disposing each old panel first so
	 * reloading does not keep the previous ones. progressMax is 30, and the progress increments
	 * below total exactly 30, so the bar ends full. Any IOException or parse error leaves the
	 * remaining steps undone and reaches run, which moves to state 3.
	 */
	private void loadAssets() throws IOException {
		progressMax = 30;
		progress = 0;
		if (gameState.headerPanel != null)
			gameState.headerPanel.dispose();
		gameState.headerPanel = new UiPanel();
		gameState.headerPanel.load(ArchiveStore.readAsset(1, 1));
		progress++;
		if (gameState.hud != null)
			gameState.hud.dispose();
		// A region code starting with P builds the HUD with the seven-argument constructor instead
		// of the default one.
		if (gameState.regionCode.startsWith("P"))
			gameState.hud = new UiPanel("", null, "", "", "", "", "");
		else
			gameState.hud = new UiPanel();
		gameState.hud.load(ArchiveStore.readAsset(1, 14));
		progress++;
		if (gameState.iconPanels[0] != null)
			gameState.iconPanels[0].dispose();
		gameState.iconPanels[0] = new UiPanel("", null, "", "", "", "", "");
		gameState.iconPanels[0].load(ArchiveStore.readAsset(1, 7));
		if (gameState.iconPanels[1] != null) {
			gameState.iconPanels[1].dispose();
			// The cached icon index is reset only when an old panel existed, so the new panel's
			// icons are looked up again.
			gameState.lastIconIndex = -1;
		}
		gameState.iconPanels[1] = new UiPanel();
		gameState.iconPanels[1].load(ArchiveStore.readAsset(1, 17));
		gameState.setPage(0);
		if (gameState.statPanel != null)
			gameState.statPanel.dispose();
		gameState.statPanel = new UiPanel();
		gameState.statPanel.load(ArchiveStore.readAsset(1, 12));
		// One value per stat row: the negated element 7 of a value entry whose element 1 is 0; if
		// a row has several such entries the last one wins, and with none the value stays 0.
		gameState.statValues = new int[gameState.statPanel.rows.length];
		for (int i = 0; i < gameState.statValues.length; i++) {
			int[][] values = gameState.statPanel.rows[i].getValues(0);
			for (int j = 0; j < values.length; j++)
				if (values[j][1] == 0)
					gameState.statValues[i] = -values[j][7];
		}
		progress++;
		ResourceArchive cardArchive = null;
		try {
			byte[] data = ArchiveStore.readAsset(1, 15);
			cardArchive = new ResourceArchive(data);
			// Card panels are built in reverse order from one shared archive, which the finally
			// block closes even when a panel fails to load.
			for (int i = gameState.cardPanels.length - 1; i >= 0; i--) {
				if (gameState.cardPanels[i] != null)
					gameState.cardPanels[i].dispose();
				gameState.cardPanels[i] = new UiPanel(GameState.cardNames[i], null, null, null, null, null, null);
				gameState.cardPanels[i].loadFrom(cardArchive);
			}
		} finally {
			if (cardArchive != null)
				cardArchive.close();
		}
		progress++;
		if (gameState.listPanel != null)
			gameState.listPanel.dispose();
		gameState.listPanel = new UiPanel();
		gameState.listPanel.load(ArchiveStore.readAsset(1, 13));
		progress++;
		if (gameState.titlePanel != null)
			gameState.titlePanel.dispose();
		gameState.titlePanel = new UiPanel();
		gameState.titlePanel.load(ArchiveStore.readAsset(1, 5));
		progress++;
		if (gameState.buttonPanel != null)
			gameState.buttonPanel.dispose();
		gameState.buttonPanel = new UiPanel();
		gameState.buttonPanel.load(ArchiveStore.readAsset(1, 20));
		ResourceArchive itemArchive = null;
		try {
			byte[] data = ArchiveStore.readAsset(1, 21);
			itemArchive = new ResourceArchive(data);
			for (int i = gameState.itemPanels.length - 1; i >= 0; i--) {
				if (gameState.itemPanels[i] != null)
					gameState.itemPanels[i].dispose();
				gameState.itemPanels[i] = new UiPanel(GameState.itemNames[i], null, null, null, null, null, null);
				gameState.itemPanels[i].loadFrom(itemArchive);
			}
		} finally {
			if (itemArchive != null)
				itemArchive.close();
		}
		progress++;
		ResourceArchive courseArchive = null;
		try {
			ArchiveStore store = ArchiveStore.open(1);
			courseArchive = new ResourceArchive(store.read(11));
			gameState.parseInfo(new String(courseArchive.readFile("info.csv")));
			// courseNames is read only after parseInfo has processed info.csv, and one image is
			// read per name.
			gameState.courseImages = new byte[gameState.courseNames.length][];
			// Course limits and lists have 99 fixed slots; a slot whose text file is absent keeps
			// limit 0 and an empty list.
			gameState.courseLimits = new int[99];
			gameState.courseLists = new int[99][0];
			for (int i = 0; i < gameState.courseImages.length; i++)
				gameState.courseImages[i] = courseArchive
						.readFile("course" + StringUtil.padLeft(String.valueOf(i), '0') + ".gif");
			for (int i = 0; i < gameState.courseLimits.length; i++) {
				String fileName = "course" + StringUtil.padLeft(String.valueOf(i), '0') + ".txt";
				if (courseArchive.exists(fileName)) {
					byte[] data = courseArchive.readFile(fileName);
					String[] lines = StringUtil.split(new String(data), "\n");
					// The first line is the limit and an optional second line is the list; an
					// empty or non-numeric first line throws and fails the whole load.
					gameState.courseLimits[i] = Integer.parseInt(lines[0]);
					gameState.courseLists[i] = new int[0];
					if (1 < lines.length)
						gameState.courseLists[i] = ArrayUtil.parseList(lines[1]);
				}
			}
		} finally {
			if (courseArchive != null)
				courseArchive.close();
		}
		progress++;
		if (gameState.tabPanel != null)
			gameState.tabPanel.dispose();
		gameState.tabPanel = null;
		gameState.tabPanel = new UiPanel();
		gameState.tabPanel.setIndex(GameState.menuTable[1][4]);
		// Cells whose flagTable entry is -1 get state 1 and are not refreshed; all others get
		// state 0 and a refresh.
		for (int i = 0; i < gameState.tabPanel.cells.length; i++)
			if (ArrayUtil.valueAt(GameState.flagTable, i) == -1)
				gameState.tabPanel.cells[i].setState(1);
			else {
				gameState.tabPanel.cells[i].setState(0);
				gameState.tabPanel.cells[i].refresh();
			}
		// Cell 18 is refreshed whatever its flag, which requires at least 19 cells.
		gameState.tabPanel.cells[18].refresh();
		progress++;
		if (gameState.bottomPanel != null)
			gameState.bottomPanel.dispose();
		gameState.bottomPanel = new UiPanel();
		gameState.bottomPanel.load(ArchiveStore.readAsset(1, 2));
		progress++;
		if (gameState.rowPanel != null)
			gameState.rowPanel.dispose();
		gameState.rowPanel = new UiPanel();
		gameState.rowPanel.load(ArchiveStore.readAsset(1, 6));
		progress++;
		if (gameState.infoPanel != null)
			gameState.infoPanel.dispose();
		gameState.infoPanel = new UiPanel();
		gameState.infoPanel.load(ArchiveStore.readAsset(1, 22));
		progress++;
		if (gameState.imagePanel != null)
			gameState.imagePanel.dispose();
		gameState.imagePanel = new UiPanel("img1.inf", null, null, null, null, null, null);
		gameState.imagePanel.load(ArchiveStore.readAsset(1, 9));
		progress++;
		final byte[] data = ArchiveStore.readAsset(1, 0);
		progress++;
		// The config is set before the data archive is parsed below.
		ArchiveStore.setConfig(new GameConfig());
		ResourceArchive dataArchive = null;
		try {
			dataArchive = new ResourceArchive(data);
			InputStream stream = null;
			// Each text stream is closed in its own finally block and the variable is cleared
			// before it is reused.
			try {
				stream = dataArchive.open("manual.txt");
				byte[] bytes = PacketIO.readAll(stream);
				gameState.manualLines = StringUtil.split(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			stream = null;
			progress++;
			try {
				stream = dataArchive.open("talk.txt");
				byte[] bytes = PacketIO.readAll(stream);
				GameState.talkLines = StringUtil.split(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			stream = null;
			progress++;
			try {
				stream = dataArchive.open("news.txt");
				byte[] bytes = PacketIO.readAll(stream);
				String[] newsLines = StringUtil.split(new String(bytes), "|");
				gameState.newsIds = new int[newsLines.length];
				gameState.newsTitles = new String[newsLines.length];
				gameState.newsBodies = new String[newsLines.length];
				for (int i = 0; i < newsLines.length; i++) {
					// Each news entry must hold id, title and body separated by tabs; fewer fields
					// or a non-numeric id throws and fails the load.
					String[] fields = StringUtil.split(newsLines[i], "\t");
					gameState.newsIds[i] = Integer.parseInt(fields[0]);
					gameState.newsTitles[i] = fields[1];
					gameState.newsBodies[i] = fields[2];
				}
			} finally {
				if (stream != null)
					stream.close();
			}
			stream = null;
			progress++;
			Vector eventVector = new Vector<Object>();
			String[] eventLines = StringUtil.readLines(dataArchive, "events.txt");
			gameState.events = new Condition[eventLines.length];
			for (int i = 0; i < eventLines.length; i++) {
				gameState.events[i] = new Condition(eventLines[i]);
				// Only events with no requirements, or whose first requirement starts with a
				// non-zero value, go into eventList; an event whose first requirement begins with
				// 0 is kept only in events.
				if (gameState.events[i].requirements.length == 0 ||
						(gameState.events[i].requirements[0])[0] != 0)
					eventVector.addElement(gameState.events[i]);
			}
			gameState.events = (Condition[]) GameState.prepareArray(gameState.events, 2);
			gameState.eventList = new Condition[eventVector.size()];
			for (int i = 0; i < gameState.eventList.length; i++)
				gameState.eventList[i] = (Condition) eventVector.elementAt(i);
			progress++;
			try {
				stream = dataArchive.open("evtmsgs.txt");
				byte[] bytes = PacketIO.readAll(stream);
				gameState.eventMessages = StringUtil.split(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			stream = null;
			progress++;
			try {
				stream = dataArchive.open("strtbl.txt");
				byte[] bytes = PacketIO.readAll(stream);
				Condition.labels = StringUtil.split(new String(bytes), "\n");
			} finally {
				if (stream != null)
					stream.close();
			}
			progress++;
			gameState.characterLines = StringUtil.readLines(dataArchive, "charas.txt");
			gameState.characters = new Apprentice[gameState.characterLines.length];
			for (int i = 0; i < gameState.characterLines.length; i++)
				gameState.characters[i] = new Apprentice(i, gameState.characterLines[i]);
			gameState.characters = (Apprentice[]) GameState.prepareArray(gameState.characters, 0);
			String[] chipLines = StringUtil.readLines(dataArchive, "chips.txt");
			gameState.buildings = new Building[chipLines.length];
			for (int i = 0; i < gameState.buildings.length; i++)
				gameState.buildings[i] = new Building(i, chipLines[i]);
			gameState.buildings = (Building[]) GameState.prepareArray(gameState.buildings, 1);
			gameState.buildingIndex = new int[gameState.buildings.length];
			// buildingIndex maps a building to its position in flaggedBuildings, or -1; if only
			// buildings 2 and 5 carry flag 524288, index[2] is 0 and index[5] is 1.
			ArrayUtil.fill(gameState.buildingIndex, -1);
			Vector flagged = new Vector<Object>();
			for (int i = 0; i < gameState.buildings.length; i++)
				if (gameState.buildings[i] != null && gameState.buildings[i].hasFlag(524288)) {
					gameState.buildingIndex[i] = flagged.size();
					flagged.addElement(gameState.buildings[i]);
				}
			gameState.flaggedBuildings = new Building[flagged.size()];
			for (int i = 0; i < flagged.size(); i++)
				gameState.flaggedBuildings[i] = (Building) flagged.elementAt(i);
			progress++;
			String[] circuitLines = StringUtil.readLines(dataArchive, "circuits.txt");
			gameState.courses = new Course[circuitLines.length];
			for (int i = 0; i < gameState.courses.length; i++)
				gameState.courses[i] = new Course(circuitLines[i]);
			gameState.courses = (Course[]) GameState.prepareArray(gameState.courses, 3);
			progress++;
			String[] entryLines = StringUtil.readLines(dataArchive, "entries.txt");
			gameState.trainees = new Trainee[entryLines.length];
			for (int i = 0; i < gameState.trainees.length; i++)
				gameState.trainees[i] = new Trainee(i, entryLines[i]);
			gameState.trainees = (Trainee[]) GameState.prepareArray(gameState.trainees, 4);
			progress++;
			String[] bloodLines = StringUtil.readLines(dataArchive, "bloods.txt");
			gameState.factors = new Factor[bloodLines.length];
			for (int i = 0; i < gameState.factors.length; i++)
				gameState.factors[i] = new Factor(i, bloodLines[i]);
			progress++;
			String[] itemLines = StringUtil.readLines(dataArchive, "items.txt");
			gameState.researches = new Research[itemLines.length];
			for (int i = 0; i < gameState.researches.length; i++)
				gameState.researches[i] = new Research(i, itemLines[i]);
			progress++;
			String[] trainingLines = StringUtil.readLines(dataArchive, "trainings.txt");
			gameState.quests = new Quest[trainingLines.length];
			for (int i = 0; i < gameState.quests.length; i++)
				gameState.quests[i] = new Quest(i, trainingLines[i]);
			progress++;
			String[] abilityLines = StringUtil.readLines(dataArchive, "abilities.txt");
			gameState.skills = new Skill[abilityLines.length];
			for (int i = 0; i < gameState.skills.length; i++)
				gameState.skills[i] = new Skill(i, abilityLines[i]);
			progress++;
			String[] estimateLines = StringUtil.readLines(dataArchive, "estimate_events.txt");
			gameState.levels = new Level[estimateLines.length];
			for (int i = 0; i < gameState.levels.length; i++)
				gameState.levels[i] = new Level(i, estimateLines[i]);
			String[] crownLines = StringUtil.readLines(dataArchive, "triple_crowns.txt");
			gameState.chapters = new Chapter[crownLines.length];
			for (int i = 0; i < gameState.chapters.length; i++)
				gameState.chapters[i] = new Chapter(i, crownLines[i]);
			progress++;
			String[] horseLines = StringUtil.readLines(dataArchive, "horses.txt");
			gameState.baseHorses = new Horse[horseLines.length];
			for (int i = 0; i < gameState.baseHorses.length; i++)
				gameState.baseHorses[i] = new Horse(i, horseLines[i]);
			progress++;
			// bonusItemIndex ends as the last research with flag 64 that has a grid row starting
			// with 11 and a negative second value; if none matches it is left unchanged.
			for (int i = 0; i < gameState.researches.length; i++) {
				Research research = gameState.researches[i];
				if (research.hasFlag(64))
					for (int j = 0; j < research.grid.length; j++)
						if (research.grid[j][0] == 11 && research.grid[j][1] < 0)
							GameState.bonusItemIndex = i;
			}
		} finally {
			if (dataArchive != null)
				dataArchive.close();
		}
		progress++;
		// Runs after the data archive is closed, once the buildings table is filled.
		Building.init();
		// Save tables are only allocated when empty, so existing saved bytes are kept; their sizes
		// follow the tables just loaded, for example five bytes per character in table 4.
		if (gameState.saveData.tables[0].length == 0)
			gameState.saveData.tables[0] = new byte[gameState.characters.length];
		if (gameState.saveData.tables[1].length == 0)
			gameState.saveData.tables[1] = new byte[gameState.factors.length];
		if (gameState.saveData.tables[2].length == 0)
			gameState.saveData.tables[2] = new byte[50];
		if (gameState.saveData.tables[3].length == 0)
			gameState.saveData.tables[3] = new byte[gameState.buildings.length];
		if (gameState.saveData.tables[4].length == 0)
			gameState.saveData.tables[4] = new byte[gameState.characters.length * 5];
		if (gameState.saveData.tables[5].length == 0)
			gameState.saveData.tables[5] = new byte[gameState.researches.length];
		if (gameState.saveData.tables[6].length == 0)
			gameState.saveData.tables[6] = new byte[200];
	}

	@Override
	public final void onPaint(DrawCanvas canvas) {
		super.onPaint(canvas);
		canvas.setColor(DrawCanvas.rgb(70, 28, 142));
		canvas.fillRect(0.0f, 0.0f, Screen.getWidth(), Screen.getHeight());
		for (int y = 0; y < Screen.getHeight(); y += 23)
			for (int x = 0; x < Screen.getWidth(); x += 240)
				loadingView.draw(canvas, x, y, 0);
		canvas.translate((Screen.getWidth() - 240) / 2, (Screen.getHeight() - 240) / 2);
		if (state != 0)
			if (state == 1) {
				String text = Strings.getText("\u6570\u636e\u8bfb\u53d6\u4e2d");
				// With frame cycling 0 to 15, the label gets one dot from frame 5, two from 9 and
				// three from 13; no dots are added during the wait.
				int i = 4;
				for (; i < frame && countdown == 0; i += 4)
					text = text + ".";
				drawLoadingBar(canvas, text, progress, progressMax);
			} else if (state == 2) {
				String text = Strings.getText("\u8ba4\u8bc1\u4e2d");
				for (int i = 4; i < frame && countdown == 0; i += 4)
					text = text + ".";
				// Passing max 0 draws the label and frame without a bar.
				drawLoadingBar(canvas, text, 0, 0);
			}
		canvas.translate(0, 0);
	}

	@Override
	public final boolean onCreate() {
		super.onCreate();
		// On a first start the archive store is initialized and saved values are loaded and
		// written back before anything reads them below.
		if (!gameState.isReady()) {
			ArchiveStore.init();
			ArchiveStore store = ArchiveStore.open(0);
			store.flush();
			store.flush();
			store.flush();
			store.flush();
			store.flush();
			gameState.load();
			gameState.save();
		}
		// Each row holds a value index, a text index for the label, a text index for the number,
		// and the asset to parse.
		int[][] pairs = { { 6, 2, 4, 1 }, { 7, 3, 5, 2 }, { 8, 6, 8, 3 }, { 9, 7, 9, 4 } };
		boolean changed = false;
		for (int i = 0; i < pairs.length; i++) {
			int[] row = pairs[i];
			int valueIndex = row[0];
			int labelIndex = row[1];
			int numberIndex = row[2];
			int assetId = row[3];
			// Only values still at -1 are filled; a parse failure is swallowed and leaves -1, so
			// the next boot tries again.
			if (gameState.saveData.values[valueIndex] == -1)
				try {
					byte[] data = ArchiveStore.readAsset(0, assetId);
					ParsedData parsed = new ParsedData(GameState.tableA, GameState.tableB, GameState.tableC,
							GameState.tableD, GameState.tableE);
					parsed.parse(data);
					// Three parts are packed into one number: values 1, 2 and 3 give 1 * 10000 + 2
					// * 100 + 3 = 10203.
					gameState.saveData.values[valueIndex] = parsed.values[0] * 100 * 100
							+ parsed.values[1] * 100 + parsed.values[2];
					gameState.saveData.texts[numberIndex] = String.valueOf(parsed.numbers[0]);
					gameState.saveData.texts[labelIndex] = parsed.texts[0];
					changed = true;
				} catch (Throwable ex) {
				}
		}
		// The save is written only when at least one value was filled.
		if (changed)
			gameState.save();
		GlCanvas.prepare();
		GlCanvas.start();
		loadingView = new UiPanel();
		// The loading view must be loaded before the thread starts, because painting uses it at
		// once.
		loadingView.load(Storage.readFile("load.dat"));
		paintTick = 0;
		countdown = 0;
		elapsed = 0;
		slideTimer = 0;
		markerX = 0;
		animCounter = 0;
		setState(0);
		message = null;
		savedData = null;
		// Loading runs on this thread so the paint and update callbacks keep running while assets
		// load.
		loaderThread = new Thread(this);
		loaderThread.start();
		return true;
	}

	@Override
	public final boolean onUpdate() {
		super.onUpdate();
		// The guard is needed because onPause disposes the view and sets it to null.
		if (loadingView != null)
			loadingView.rows[3].tick();
		// Each press of key 2 flips the offline flag for server access.
		if (GlCanvas.isPressed(2))
			ServerUrls.forceOffline = !ServerUrls.forceOffline;
		// frame cycles 0 to 15 and drives the dot animation in onPaint.
		frame = (frame + 1) % 16;
		boolean running = true;
		if (state == 3) {
			// Once the error form has been pushed, later updates only watch key 0x800, which opens
			// BackupSendForm with the stored exception.
			if (pendingForm != null) {
				if ((GlCanvas.getKeys() & 0x800) != 0)
					controller.push(new BackupSendForm(error));
				running = controller.update();
			} else if (gameState.headerPanel != null) {
				if (NetworkClient.getStatus() == -1)
					pendingForm = ActionKey.createError(message);
				else
					pendingForm = ActionKey.createInfo(message);
				running = controller.push(pendingForm);
			} else {
				// Without the header panel the dialog is built and shown again on every update.
				MessageDialog dialog = new MessageDialog(0, "ｴｰﾗｰ");
				dialog.setText(message);
				dialog.show();
				if ((GlCanvas.getKeys() & 0x800) != 0)
					controller.push(new BackupSendForm(error));
				running = controller.update();
			}
		} else {
			// State 4 is set by the loader thread once loading and the wait are done.
			if (state == 4)
				controller.switchTo(gameState.startGame());
			try {
				// Outside state 3 each update sleeps 50 ms; an interrupt is rethrown unchecked.
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
				throw sneakyThrow(ex);
			}
		}
		return running;
	}

	@Override
	public final boolean onPause() {
		super.onPause();
		if (loadingView != null)
			loadingView.dispose();
		loadingView = null;
		return true;
	}

	/**
	 * Moves through states 0, 2, 1 and then 4 in that order, skipping state 2 unless the save
	 * counter runs out; each failure stores the exception and message, sets state 3 and returns.
	 * The finally block clears loaderThread on every exit.
	 */
	public final void run() {
		progressMax = 0;
		progress = 0;
		if (forms == null) {
			(forms = new Vector<Object>()).addElement(new ActionKey());
			forms.addElement(new CharacterInfo());
			forms.addElement(new Card());
			forms.addElement(new MapGrid());
			forms.addElement(new Tile());
			forms.addElement(new Corner(0, 0));
			forms.addElement(new Track());
			forms.addElement(new Target(0, 0, 0));
			forms.addElement(new Unit());
			forms.addElement(new Marker());
			forms.addElement(new Screen.Overlay());
			forms.addElement(new Layer());
			forms.addElement(new Marker());
			forms.addElement(new Condition());
			forms.addElement(new Apprentice(0));
			forms.addElement(new Building());
			forms.addElement(new Research());
		}
		try {
			if (state == 0) {
				try {
					// values[0] is raised to at least 103 and never lowered.
					if (gameState.saveData.values[0] < 103) {
						gameState.saveData.values[0] = 103;
						gameState.save();
					}
					// values[5] counts boots down; reaching 0 or less sends the loader through
					// state 2. Example: 1 becomes 0, so the fetch runs.
					gameState.saveData.values[5]--;
					gameState.save();
					if (gameState.saveData.values[5] <= 0)
						setState(2);
					else
						setState(1);
				} catch (Exception ex) {
					error = ex;
					message = Strings.getText("\u8bfb\u53d6\u5931\u8d25\u3002");
					setState(3);
					return;
				}
			}
			if (state == 2) {
				try {
					savedData = GameState.fetchSave("-1", "0");
					// After a fetch the counter restarts at 30, so the fetch comes back on the
					// thirtieth boot after.
					gameState.saveData.values[5] = 30;
					gameState.save();
					setState(1);
				} catch (Exception ex) {
					error = ex;
					message = GameState.getErrorText();
					setState(3);
					return;
				}
			}
			if (state == 1) {
				try {
					loadAssets();
					gameState.save();
				} catch (Exception ex) {
					error = ex;
					System.out.println("" + error);
					message = Strings.getText("\u8bfb\u53d6\u5931\u8d25\u3002");
					setState(3);
					return;
				}
			}
			// Sets up a wait of 10 ticks of 50 ms; it is skipped when the fetched data's second
			// line is a number above 103 or cannot be parsed. With no fetched data the wait runs.
			try {
				countdown = 10;
				elapsed = 0;
				if (savedData != null && Integer.parseInt(StringUtil.split(new String(savedData), "\n")[1]) > 103)
					countdown = 0;
			} catch (Exception ex) {
				countdown = 0;
			}
			while (countdown > 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ex) {
				}
				countdown--;
				elapsed++;
				// Key 1048576 ends the wait early.
				if (GlCanvas.isPressed(1048576))
					countdown = 0;
			}
			// Publishing state 4 lets onUpdate switch to the game.
			setState(4);
		} finally {
			loaderThread = null;
		}
	}

	@Override
	public final String toString() {
		// Includes the current state, which is enough to tell boot stages apart in logs.
		return "BootForm:" + state;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
