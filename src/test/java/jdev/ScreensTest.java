/*
 * Plays the MIDlet in the emulator from the splash, through the title menu and help, into a new
 * game, walking on the first map and the in-game menu. Game's key, tap, hold and wait helpers
 * drive it, and the checks read private canvas fields by name and sample screen pixels. All tests
 * share one running game, and JUnit runs them in name order, so the letter prefix sets the order
 * of steps. Each test starts on the screen the one before it left, so a test run alone can fail.
 */
package jdev;

import static jdev.Game.DOWN;
import static jdev.Game.FIRE;
import static jdev.Game.RIGHT;
import static jdev.Game.SOFT_LEFT;
import static jdev.Game.SOFT_RIGHT;
import static jdev.Game.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens from the splash to walking on the first map, played in one run in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    /**
     * Reads the canvas field screenState, whose cast needs a Byte. The values these tests wait on
     * are 0 on the splash, 2 on help, 100 on a title menu and 101 in play.
     */
    static byte state() {
        return (Byte) Game.get(Game.canvas, "screenState");
    }

    /**
     * Index of the highlighted option; on the help screen it is the scroll line, as test c reads
     * it.
     */
    static int selected() {
        return (Integer) Game.get(Game.canvas, "selected");
    }

    @Test
    public void a_splashCountsDownUntilAKeyCutsItShort() {
        SpriteMenuCanvas canvas = Game.start();
        assertEquals(0, state());
        assertEquals("Starting in %0", canvas.getLine(4, 0));
        Game.sleep(400);
        // More than 30 frames in 400 ms shows that the splash loop runs before any key arrives.
        assertTrue("still counting", (Integer) Game.get(canvas, "frameCounter") > 30);
        Game.key(FIRE);
        Game.waitFor("the title backdrop", () -> state() >= 1);
        Game.waitFor("the title menu", () -> state() == 100 && Game.get(canvas, "currentOptions") != null);
        // 0x102050 is the colour GameData gives the title backdrop image, so this pixel comes from
        // the backdrop and not the splash.
        assertEquals(0x102050, Game.pixel(88, 20));
    }

    @Test
    public void b_titleMenuMovesWithKeysAndTapsAndCannotBeCancelled() {
        Game.title();
        // The four labels are text 0 of GameData's TEXTS, split at its newlines.
        assertArrayEquals(new String[] {"New game", "Load game", "Help", "Exit"}, (String[]) Game.get(Game.canvas, "currentOptions"));
        Game.key(DOWN);
        Game.key(DOWN);
        assertEquals(2, selected());
        Game.key(UP);
        assertEquals(1, selected());
        // On the title menu the right soft key leaves the state at 100 with the options still
        // open, because this menu has no cancel.
        Game.key(SOFT_RIGHT);
        assertEquals(100, state());
        assertNotNull(Game.get(Game.canvas, "currentOptions"));
        // the first row sits one line above the list's centre
        int lineHeight = Game.canvas.lineHeight;
        // With a 16-pixel line, top = 176 - 64 - 10 = 102, and the tap below lands at 102 + 1 + 48
        // + 8 = 159. That is the middle of the fourth row, so selected becomes 3.
        int top = 176 - lineHeight * 4 - 10;
        Game.tap(88, top + 1 + lineHeight * 3 + lineHeight / 2);
        assertEquals(3, selected());
        Game.key(UP);
        Game.key(UP);
        Game.key(UP);
        assertEquals(0, selected());
    }

    @Test
    public void c_helpScrollsAndReturnsToTheTitle() {
        Game.title();
        Game.key(DOWN);
        Game.key(DOWN);
        // With Help highlighted, the left soft key selects it.
        Game.key(SOFT_LEFT);
        Game.waitFor("the help screen", () -> state() == 2);
        String[] lines = (String[]) Game.get(Game.canvas, "helpLines");
        assertEquals("#Keys", lines[0]);
        // On help, DOWN and UP move selected as a scroll position, not as a menu choice.
        Game.key(DOWN);
        assertEquals(1, selected());
        Game.key(UP);
        assertEquals(0, selected());
        Game.key(SOFT_RIGHT);
        Game.waitFor("the title menu", () -> state() == 100 && Game.get(Game.canvas, "currentOptions") != null);
    }

    @Test
    public void d_newGameLoadsTheFirstMapWithTheHeroAndHud() {
        Game.title();
        assertEquals(0, selected());
        Game.key(FIRE);
        // This is text 8 of TEXTS, which GameData's GLOBAL_COMMANDS shows under key 0.
        assertEquals("A cat wakes in the meadow.", Game.waitForDialog("the opening message"));
        Game.key(FIRE);
        MapManager board = Game.newGameDone();
        ActionMenu hero = board.cursor;
        // packedField(2, 0, false) is the level number, as ScriptsTest's level() reads it; 0 is
        // the meadow.
        assertEquals(0, board.packedField(2, 0, false));
        assertEquals("Meadow", board.label);
        // Column 3 and row 3 come from the global changeMap(0, 0, 3, 3, 0) in GameData.
        assertEquals(3, hero.values[0]);
        assertEquals(3, hero.values[1]);
        // The meadow's rows hold six cells with an action id: N, H, C, two s and b.
        assertEquals(7, board.entities.size());
        // hero, grass, the HUD strip, health and magic bars
        assertEquals(0xF08020, Game.pixel(hero.coords[0] + board.viewport[6], hero.coords[1] + board.viewport[7]));
        assertEquals(0x40A040, Game.pixel(40, 56));
        // The x values 6 and 14 match the dx of the health and magic tiles in the hero's icon
        // frame in GameData.
        assertEquals(0xFF3030, Game.pixel(6, 158));
        assertEquals(0x3050FF, Game.pixel(14, 158));
    }

    @Test
    public void e_walkingIsStoppedByTreesPiecesWallsAndTheViewFollows() {
        MapManager board = Game.board();
        ActionMenu hero = board.cursor;
        Game.key(UP);
        // values[13] is the facing, in the order of GameData's dirs table: 0 south, 1 east, 2
        // north, 3 west. The first press only turns the hero.
        assertEquals("turned north", 2, hero.values[13]);
        Game.hold(UP, 600);
        // The tree at column 3, row 2 of the meadow stops the hero at row 3.
        assertEquals("the tree north of the start blocks", 3, hero.values[1]);
        Game.key(DOWN);
        Game.hold(DOWN, 1500);
        // The shopkeeper H stands at column 3, row 6, so the walk down ends at row 5.
        assertEquals("the shopkeeper blocks", 5, hero.values[1]);
        Game.key(RIGHT);
        Game.hold(RIGHT, 3000);
        // The pond fills columns 11 to 13 on rows 4 and 5, which stops the hero at column 10.
        assertEquals("the pond blocks", 10, hero.values[0]);
        int x = hero.coords[0] + board.viewport[6], y = hero.coords[1] + board.viewport[7];
        // 64 pixels above the hero is four 16-pixel cells north. Holding the press for 2 s walks
        // the hero up to row 1, under the top wall.
        Game.canvas.pointerPressed(x, y - 64);
        Game.sleep(2000);
        Game.canvas.pointerReleased(x, y - 64);
        assertEquals("a tap turns the hero north", 2, hero.values[13]);
        assertEquals("and holding it walks there", 1, hero.values[1]);
        Game.key(RIGHT);
        Game.hold(RIGHT, 1500);
        assertEquals("the east wall blocks", 14, hero.values[0]);
        // The meadow is 16 cells of 16 pixels, 256 wide, on a 176-wide screen, so the view scrolls
        // at most 256 - 176 = 80 pixels left.
        assertEquals("the view stops at the east edge", 176 - 256, board.viewport[6]);
        assertEquals("and at the north edge", 0, board.viewport[7]);
        Game.key(DOWN);
        Game.hold(DOWN, 1500);
        assertTrue("the view follows south", board.viewport[7] < 0);
    }

    @Test
    public void f_inGameMenuOpensWithTheLeftSoftKeyAndItsHelpReturnsToPlay() {
        Game.key(SOFT_LEFT);
        Game.waitFor("the game menu", () -> Game.get(Game.canvas, "currentOptions") != null);
        assertArrayEquals(new String[] {"Examine", "Save", "Help", "Quit to title"}, (String[]) Game.get(Game.canvas, "currentOptions"));
        // Unlike the title menu, the right soft key closes the game menu and play goes on in state
        // 101.
        Game.key(SOFT_RIGHT);
        Game.waitFor("the menu to close", () -> Game.get(Game.canvas, "currentOptions") == null);
        assertEquals(101, state());
        Game.sleep(300);
        // A null Command with the canvas as its source goes through commandAction, the route the
        // emulator's soft-key Command takes, and it opens the same game menu.
        Game.canvas.commandAction(null, Game.canvas);
        Game.waitFor("the game menu from the Command", () -> Game.get(Game.canvas, "currentOptions") != null);
        Game.key(DOWN);
        Game.key(DOWN);
        // Option 2 of the game menu is Help, and FIRE on the help screen goes straight back to
        // play rather than to the menu.
        Game.key(FIRE);
        Game.waitFor("the help screen", () -> state() == 2);
        Game.key(FIRE);
        Game.waitFor("play", () -> state() == 101);
        assertNull(Game.get(Game.canvas, "currentOptions"));
    }
}
