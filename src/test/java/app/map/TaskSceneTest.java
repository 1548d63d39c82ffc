package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import app.model.Horse;
import game.ai.Unit;

/**
 * The task scene (ActionKey) as the ranch map of a new game opens it (Main runs once for the class):
 * the info panel and the main menu on the soft keys, the menu's choice left in selection, and tasks
 * made with only an id showing their message with the names of their subjects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskSceneTest
{
    @Rule
    public final ExternalResource held = RanchDriver.heldBetweenTests();

    @AfterClass
    public static void stop()
    {
        RanchDriver.stop();
    }

    @Test
    public void infoOpensTheRanchInfoAndMenuTheMainMenuWhoseChoiceIsKept() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        d.command(4);
        assertTrue(d.run.waitFor(() -> "牧场情报".equals(d.shown()), 2000));
        assertEquals(2, d.task().id);
        d.select();
        assertSame(d.map(), d.run.top());
        // Back closes the menu with -1 and leaves the map as it was.
        d.key(KeyEvent.KEYCODE_MENU, 1);
        ActionKey menu = d.task();
        assertEquals("主菜单", d.shown());
        d.key(KeyEvent.KEYCODE_BACK, 1);
        d.run.frames(1);
        assertEquals(-1, menu.selection);
        assertSame(d.map(), d.run.top());
        assertEquals(0, d.mode());
        // The third entry: selection 2, the move mode.
        d.key(KeyEvent.KEYCODE_MENU, 1);
        menu = d.task();
        d.key(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        d.select();
        assertEquals(2, menu.selection);
        assertEquals(4, d.mode());
        d.command(2);
    }

    @Test
    public void selectOnAFacilityOpensItsTaskNamingIt() throws Exception
    {
        RanchDriver d = RanchDriver.newGame();
        // A stable (type 64) of 3 x 2 tiles, built with the main menu.
        d.build(-7);
        d.cursor(9, 10);
        d.select();
        d.command(2);
        d.atMap();
        // The main house: task 28 with its tile, closed by SELECT.
        d.cursor(11, 9);
        d.select();
        ActionKey task = d.task();
        assertEquals(28, task.id);
        assertSame(d.tile(11, 9), task.tile);
        assertEquals("设施『主屋』", d.shown());
        d.select();
        assertEquals(0, task.selection);
        assertSame(d.map(), d.run.top());
        // A stable: task 28 with every stable and the index of this one, closed by back.
        d.cursor(8, 9);
        d.select();
        task = d.task();
        assertEquals("设施『马厩』", d.shown());
        assertEquals(d.g.map.slotLists[64].size(), task.tiles.length);
        assertSame(d.tile(9, 10), task.tiles[task.index]);
        d.key(KeyEvent.KEYCODE_BACK, 1);
        d.run.frames(1);
        assertEquals(-1, task.selection);
        // Grass is no facility: nothing opens.
        d.cursor(7, 7);
        d.select();
        assertSame(d.map(), d.run.top());
    }

    @Test
    public void detailTasksNameTheSubjectsTheMapGivesThem() throws Exception
    {
        GameState g = RanchDriver.newGame().g;
        Horse horse = (Horse) g.horses.elementAt(0);
        Horse other = (Horse) g.horses.elementAt(1);
        Unit person = unit(0, 1);
        Vector<Unit> line = new Vector<Unit>();
        line.addElement(unit(1, horse));
        line.addElement(unit(1, other));

        ActionKey task = new ActionKey(32);
        task.unit = person;
        assertEquals(g.characters[1].name + "的情况", text(task));
        task = new ActionKey(32);
        task.model = g.characters[1];
        assertEquals(g.characters[1].name + "的情况", text(task));
        task = new ActionKey(64);
        task.cargo = horse;
        assertEquals(horse.name + "的详细情况", text(task));
        task = new ActionKey(81);
        task.factor = g.factors[0];
        task.horse = other;
        assertEquals(g.factors[0].name + "血统可以配种了。", text(task));
        task = new ActionKey(51);
        task.trainee = g.trainees[0];
        assertEquals("『" + g.trainees[0].name + "』比赛开始了！", text(task));
        task = new ActionKey(44);
        task.assignees = line;
        assertEquals("这个血统的马：" + horse.name + "、" + other.name, text(task));
        assertEquals("牧场的经营期间结束了。辛苦了！", text(new ActionKey(14)));
    }

    /** What the task shows once the program has created it. */
    private static String text(ActionKey task)
    {
        task.onCreate();
        return task.getText();
    }

    /** A unit as the map makes them: a person or visitor by character slot, a horse by its horse. */
    private static Unit unit(int kind, Object who)
    {
        Unit unit = new Unit();
        unit.mode = kind;
        if (who instanceof Horse) {
            unit.attach((Horse) who);
        } else {
            unit.typeIndex = (Integer) who;
        }
        return unit;
    }
}
