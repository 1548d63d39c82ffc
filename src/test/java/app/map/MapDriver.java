package app.map;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;
import ralrarex.android.scene.FrameLoop;

/**
 * Drives the running map for the time tests: Main is started once per test class from a save behind
 * the licence check; changes to the game are made while the game thread waits between two frames;
 * the map is run for a number of its updates while the task scenes it opens (messages, task ids)
 * are collected and closed.
 */
final class MapDriver
{
	static GameRunner run;

	private MapDriver()
	{
	}

	/** Starts Main once and waits until the map runs with nothing over it. */
	static GameState boot() throws Exception
	{
		GameState g = GameState.getInstance();
		if (run == null) {
			run = GameRunner.fresh(true).start();
			assertTrue("top: " + run.top(),
				run.waitFor(() -> g.mapScene != null && FrameTimer.getInstance().indexOf(g.mapScene) >= 0, 60000));
			updates(2);
		}
		return g;
	}

	/**
	 * Runs r while the game thread waits between two frames: the loop is paused, r runs once the
	 * game thread is held at the start of its next frame, and the loop resumes.
	 */
	static void onGame(Runnable r)
	{
		FrameTimer loop = FrameTimer.getInstance();
		loop.onPause();
		try {
			assertTrue("game thread" + gameStack(), run.waitFor(MapDriver::held, 20000));
			r.run();
		} finally {
			loop.onResume();
		}
	}

	/** True while the game thread waits in the paused loop. */
	private static boolean held()
	{
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("game")) {
				StackTraceElement[] stack = t.getStackTrace();
				for (int i = 0; t.getState() == Thread.State.WAITING && i < stack.length && i < 4; i++) {
					if (stack[i].getClassName().equals(FrameLoop.class.getName()) && stack[i].getMethodName().equals("runNext")) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/** Where the game thread is, for a failure message. */
	private static String gameStack()
	{
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("game")) {
				return java.util.Arrays.toString(t.getStackTrace()).replace(", ", "\n  ");
			}
		}
		return " (no game thread)";
	}

	/**
	 * Lets the map run n updates; returns the task scenes it opened meanwhile (and the messages
	 * still queued), all closed.
	 */
	static List<ActionKey> updates(int n)
	{
		GameState g = GameState.getInstance();
		List<ActionKey> opened = new ArrayList<ActionKey>();
		int end = g.mapTicks + n;
		long limit = System.currentTimeMillis() + 60000;
		while (g.mapTicks < end && System.currentTimeMillis() < limit) {
			if (run.top() != g.mapScene) {
				opened.addAll(close());
			}
			run.waitFor(() -> g.mapTicks >= end || run.top() != g.mapScene, 200);
		}
		assertTrue("map updates", g.mapTicks >= end);
		opened.addAll(close());
		return opened;
	}

	/** Closes every scene over the map and empties the message queue; returns the task scenes. */
	private static List<ActionKey> close()
	{
		GameState g = GameState.getInstance();
		List<ActionKey> closed = new ArrayList<ActionKey>();
		onGame(() -> {
			Object[] stack = scenes().toArray();
			for (int i = scenes().indexOf(g.mapScene) + 1; i < stack.length; i++) {
				if (stack[i] instanceof ActionKey) {
					closed.add((ActionKey) stack[i]);
				}
			}
			for (Object o : g.eventQueue) {
				closed.add((ActionKey) o);
			}
			g.eventQueue.removeAllElements();
			FrameTimer.getInstance().attach(g.mapScene);
		});
		return closed;
	}

	private static Vector scenes()
	{
		return (Vector) read(FrameLoop.class, FrameTimer.getInstance(), "scenes");
	}

	/** The text of a task scene (null: the message of its id). */
	static String text(ActionKey task)
	{
		return (String) read(ActionKey.class, task, "text");
	}

	/** Texts of the given tasks that contain part. */
	static List<String> texts(List<ActionKey> tasks, String part)
	{
		List<String> found = new ArrayList<String>();
		for (ActionKey t : tasks) {
			if (text(t) != null && text(t).contains(part)) {
				found.add(text(t));
			}
		}
		return found;
	}

	/** The first task of the given id, or null. */
	static ActionKey task(List<ActionKey> tasks, int id)
	{
		for (ActionKey t : tasks) {
			if (t.id == id && text(t) == null) {
				return t;
			}
		}
		return null;
	}

	static Object read(Class<?> type, Object from, String name)
	{
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(from);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void write(Class<?> type, Object to, String name, Object value)
	{
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(to, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
