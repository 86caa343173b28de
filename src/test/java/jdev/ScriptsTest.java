/*
 * Covers the second half of play: moving between the meadow and the cave, the scripts in each
 * map's tables, the chest, saving and loading, pausing while hidden, and the ending. The tests run
 * in name order on one game: a_ leaves it on the title, b_ starts it, and each later test relies
 * on the map, position and state the one before it leaves. The helpers wrap Game and PlayTest.
 * enter walks until the level changes and waits for the new map to settle; choose and gameMenu
 * pick menu rows by pressing DOWN; talkTo and talkFrom place the hero beside a piece and press 4.
 */
package jdev;

import static jdev.Game.DOWN;
import static jdev.Game.FIRE;
import static jdev.Game.LEFT;
import static jdev.Game.RIGHT;
import static jdev.Game.SOFT_LEFT;
import static jdev.Game.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map changes, the scripts of both maps, saving and loading, quitting and the ending, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {
    static MapManager board() {
        return Game.board();
    }

    static ActionMenu hero() {
        return board().cursor;
    }

    /**
     * Field 2 of packed word 0 holds the level: 0 for the meadow and 1 for the cave, the levels
     * GameData's changeMap commands name.
     */
    static int level() {
        return board().packedField(2, 0, false);
    }

    static byte state() {
        return (Byte) Game.get(Game.canvas, "screenState");
    }

    /** Walks into a way out and waits until the new map runs. */
    static void enter(int key, int level) {
        Game.walk(key, () -> level() == level);
        // A level match alone does not mean the new map runs. This also waits for field 0 of word
        // 0 to be 4 and busy to be false, then allows 200 ms more.
        Game.waitFor("the map to run", () -> board().packedField(0, 0, false) == 4 && !(Boolean) Game.get(board(), "busy"));
        Game.sleep(200);
    }

    /** Takes option n of the menu that is open. */
    static void choose(int n) {
        Game.waitFor("a menu", () -> Game.get(Game.canvas, "currentOptions") != null);
        // Option n is reached with n DOWN presses, so this assumes the menu opens on row 0.
        for (int i = 0; i < n; i++) Game.key(DOWN);
        Game.key(FIRE);
    }

    static void gameMenu(int n) {
        // gameMenu(1) picks Save and gameMenu(3) picks Quit to title, by the rows of the game menu
        // text.
        Game.sleep(200);
        Game.key(SOFT_LEFT);
        choose(n);
    }

    static void talkTo(int col, int row) {
        // Stands on the cell north of the piece and faces 0, south, so the piece is the next cell.
        talkFrom(col, row - 1, 0);
    }

    /** Examines from a cell where the piece is the first one next to the hero. */
    static void talkFrom(int col, int row, int dir) {
        // Directions follow GameData's dirs table: 0 south, 1 east, 2 north, 3 west.
        PlayTest.place(col, row, dir);
        // Key 4 examines or talks, as the help text lists.
        Game.key('4');
    }

    @Test
    public void a_loadingWithNothingSavedStaysOnTheTitle() {
        Game.title();
        // Row 1 of the title menu is Load game.
        choose(1);
        assertEquals("There is no saved game.", Game.answer());
        Game.waitFor("the title menu", () -> state() == 100 && Game.get(Game.canvas, "currentOptions") != null);
    }

    @Test
    public void b_walkingIntoAnEdgeTriggerChangesMapsBothWays() {
        Game.key(FIRE);
        // The answer taken here is the opening message that New game shows.
        Game.answer();
        Game.newGameDone();
        ActionMenu hero = hero();
        // coords[15] is the shield timer that the spring's type 7 command sets, and a high value
        // covers the walks that follow.
        hero.coords[15] = 30000;
        Game.walk(RIGHT, () -> hero.values[0] >= 14);
        Game.walk(DOWN, () -> hero.values[1] >= 8);
        // the way out is one cell wide: line up with it
        PlayTest.place(14, 8, 1);
        Game.walk(RIGHT, () -> level() == 1);
        assertEquals("first visit: key 0", "A cold, dark cave.", Game.answer());
        assertEquals("Cave", board().label);
        // The meadow's E table runs changeMap(4, 1, 1, 8, 1): level 1, column 1, row 8, facing
        // east.
        assertEquals(1, hero.values[0]);
        assertEquals(8, hero.values[1]);
        assertEquals(1, hero.values[13]);
        // pieceAt(7, 8) is the cave's gate g. Its values[11] is at or above 0 while the gate is
        // shown and below 0 once it is hidden, as the later asserts use it.
        assertTrue("key 1 showed the gate", PlayTest.pieceAt(7, 8).values[11] >= 0);
        // The cave's own table starts timer(0, 0, 120) under key 0, and message(8, 0, 1) shows
        // this label.
        assertEquals("the map's own timer ran out", "Water drips somewhere in the dark.", Game.answer());
        enter(LEFT, 0);
        assertEquals("Meadow", board().label);
        // The cave's E cell runs changeMap(4, 0, 14, 8, 3), back to the meadow at column 14, row
        // 8, facing west.
        assertEquals(14, hero.values[0]);
        assertEquals(8, hero.values[1]);
        assertEquals(3, hero.values[13]);
        // After the return the hero faces west, so one press first turns it east.
        Game.key(RIGHT);
        enter(RIGHT, 1);
        Game.sleep(500);
        // Key 0 runs only on a first visit, so the second time no cave message opens.
        assertNull("a revisit runs only key 1", Game.dialogText());
        assertTrue(PlayTest.pieceAt(7, 8).values[11] >= 0);
    }

    @Test
    public void c_scriptsAskPayGiveTakeAndChangeStates() {
        ActionMenu hero = hero();
        // type 11 with an item: the kitten takes a Mint (key 9) and gives an elixir, once (type 3)
        talkTo(2, 2);
        assertEquals("Give the kitten a Mint?", Game.answer());
        assertEquals("Thank you! Take this.", Game.answer());
        assertEquals("Got Elixir of might.", Game.answer());
        assertEquals(-1, PlayTest.slotOf(0));
        assertTrue(PlayTest.slotOf(11) >= 0);
        talkTo(2, 2);
        assertEquals("Mew...", Game.answer());
        // type 11 with money: too poor (key 10), declined (key 10), paid (key 9, type 8 opens the gate)
        hero.coords[14] = 10;
        talkTo(5, 10);
        assertEquals("No gold, no gate.", Game.answer());
        hero.coords[14] = 25;
        talkTo(5, 10);
        assertEquals("Pay 20 gold and I open the gate?", Game.waitForDialog("the toll"));
        // The right soft key answers no, which runs key 10 as well and leaves the gold untouched.
        Game.key(SOFT_RIGHT);
        assertEquals("No gold, no gate.", Game.answer());
        assertEquals(25, hero.coords[14]);
        talkTo(5, 10);
        assertEquals("Pay 20 gold and I open the gate?", Game.answer());
        assertEquals("The gate is open.", Game.answer());
        // Paying 20 of 25 leaves 5. Key 9 then runs anyRowState(9, 0, 1, 3, 2), which sets row 3
        // of level 1 to 2 and hides the gate.
        assertEquals(5, hero.coords[14]);
        assertTrue("type 8 hid the gate", PlayTest.pieceAt(7, 8).values[11] < 0);
        assertEquals(2, board().cellState(1, 3, 0, false));
        talkTo(5, 10);
        assertEquals("Go on, then.", Game.answer());
        // type 6 takes money, type 7 sets the shield timer
        hero.coords[14] = 12;
        // Reads the Sage count from the byte after the item's slot.
        int sage = hero.values[PlayTest.slotOf(1) + 1];
        // The spring p is at column 13, row 7, so the hero stands west of it facing east.
        talkFrom(12, 7, 1);
        // give(7, 0, 0, -5) takes 5 gold, give(7, 0, 2, -1) takes one Sage (code 2 is item 1), and
        // heroStat code 13 sets the shield timer to 150.
        assertEquals("You toss 5 gold and a Sage leaf into the spring. You feel protected.", Game.answer());
        assertEquals(7, hero.coords[14]);
        assertEquals(sage - 1, PlayTest.slotOf(1) < 0 ? 0 : hero.values[PlayTest.slotOf(1) + 1]);
        // Some updates have passed since the spring, so the timer may sit below 150 but stays
        // above 100.
        assertTrue(hero.coords[15] > 100 && hero.coords[15] <= 150);
        hero.coords[15] = 30000;
        // a piece's own timer (type 2) runs key 8, which reshapes it (type 5)
        Piece ghost = PlayTest.pieceAt(12, 12);
        // The h piece at 12, 12 uses the cave's table 8. Key 1 shapes it at strength 4; key 2 pays
        // 15 gold and starts a 100-tick timer, and key 8 brings it back at strength 6.
        assertEquals(4, ghost.values[5]);
        hero.values[6] = 99;
        hero.resetStats(hero.values[5], 0, 0, false, true);
        // Each pass puts the hero north of the piece, facing south, and presses 0, an attack key
        // in the help text, until its health coords[5] reaches 0.
        while (ghost.coords[5] > 0) {
            PlayTest.place(ghost.values[0], ghost.values[1] - 1, 0);
            Game.key('0');
        }
        assertEquals("Got 15 gold.", Game.answer());
        Game.sleep(300);
        // Level up! may or may not open here, so it is answered only when it is the open dialog.
        if ("Level up!".equals(Game.dialogText())) Game.answer();
        Game.waitFor("the ghost to go", () -> ghost.values[11] < 0);
        Game.waitFor("the ghost to come back", () -> ghost.values[11] >= 0);
        assertEquals(6, ghost.values[5]);
        assertEquals(ghost.coords[7], ghost.coords[5]);
    }

    @Test
    public void d_theChestGivesOnceAndKeepsItsStateAcrossMaps() {
        ActionMenu hero = hero();
        // The cave's west way out is column 0 of row 8, so the hero stands at 1, 8 facing west.
        PlayTest.place(1, 8, 3);
        enter(LEFT, 0);
        // The chest C at column 9, row 2 gives code 15 (item 14) and code 9 (item 8), then sets
        // row 3 of level 0 to 2, so a later look shows its label 0.
        talkTo(9, 2);
        assertEquals("Got Wooden claw.", Game.answer());
        assertEquals("Got Blue potion.", Game.answer());
        assertTrue(PlayTest.slotOf(14) >= 0 && PlayTest.slotOf(8) >= 0);
        PlayTest.place(14, 8, 1);
        enter(RIGHT, 1);
        PlayTest.place(1, 8, 3);
        enter(LEFT, 0);
        talkTo(9, 2);
        assertEquals("The chest is empty.", Game.answer());
        // Row states are kept per level, so both the meadow's chest and the cave's gate hold after
        // the map changes.
        assertEquals(2, board().cellState(0, 3, 0, false));
        assertTrue("the cave remembers its gate", board().cellState(1, 3, 0, false) == 2);
        PlayTest.place(14, 8, 1);
        enter(RIGHT, 1);
        assertTrue("and does not show it again", PlayTest.pieceAt(7, 8).values[11] < 0);
        hero.coords[15] = 30000;
    }

    @Test
    public void e_savingAndLoadingRestoreTheGame() {
        ActionMenu hero = hero();
        gameMenu(1);
        assertEquals("Game saved.", Game.answer());
        // The stone S at column 9, row 5 runs save(7, 0) and then its message.
        talkFrom(8, 5, 1);
        assertEquals("The stone glows: the game is saved.", Game.answer());
        short x = hero.coords[0], y = hero.coords[1];
        // This snapshot, taken after both saves, is what the load must bring back.
        byte[] values = hero.values.clone();
        short money = hero.coords[14];
        Piece ghost = PlayTest.pieceAt(12, 12);
        short ghostHealth = ghost.coords[5];
        // quit to the title, saving first
        gameMenu(3);
        assertEquals("Save before quitting?", Game.answer());
        Game.waitFor("the title menu", () -> state() == 100 && Game.get(Game.canvas, "currentOptions") != null);
        assertNull(board().grid);
        choose(1);
        // After Load game, play must reach state 101 with the map running and not idle before any
        // values are compared.
        Game.waitFor("play", () -> state() == 101 && board().packedField(0, 0, false) == 4 && !board().isIdle());
        assertEquals(1, level());
        assertEquals(x, hero.coords[0]);
        assertEquals(y, hero.coords[1]);
        assertEquals(money, hero.coords[14]);
        for (int i = 5; i < values.length; i++)
            if (i != 10 && i != 11 && i != 14 && i != 15 && i != 17 && i != 19) assertEquals("value " + i, values[i], hero.values[i]);
        assertEquals(2, board().cellState(1, 3, 0, false));
        assertEquals(2, board().cellState(0, 3, 0, false));
        assertTrue(PlayTest.pieceAt(7, 8).values[11] < 0);
        // The h piece's health carries across the save and the load too.
        assertEquals(ghostHealth, PlayTest.pieceAt(12, 12).coords[5]);
    }

    @Test
    public void f_hidingTheCanvasPausesTheLoopUntilItIsShownOrStartedAgain() throws Exception {
        MapManager board = board();
        // The microemu display access lets the test put a plain Form over the canvas, as another
        // screen would.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Game.waitFor("the canvas to hide", () -> Game.canvas.paused);
        Game.sleep(200);
        // stateWords[0] counts frames, so a value unchanged after 500 ms shows that the loop has
        // stopped.
        int frame = board.stateWords[0];
        Game.sleep(500);
        assertEquals(frame, board.stateWords[0]);
        display.setCurrent(Game.canvas);
        Game.waitFor("the loop to resume", () -> board.stateWords[0] > frame);
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Game.waitFor("the canvas to hide", () -> Game.canvas.paused);
        // hideNotify is called once more while the canvas is already hidden. startApp, which MIDP
        // calls when a MIDlet resumes, must then bring back both the canvas and the loop.
        Game.canvas.hideNotify();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        int paused = board.stateWords[0];
        Game.waitFor("startApp to resume", () -> board.stateWords[0] > paused && Game.current() == Game.canvas);
    }

    @Test
    public void g_theGreatCatEndsTheGameWithTheHerosCode() {
        ActionMenu hero = hero();
        hero.values[6] = 50;
        // The Great Cat G is at column 11, row 2, and the hero stands below it facing north.
        talkFrom(11, 3, 2);
        assertEquals("You found me, little one!", Game.answer());
        assertEquals("The Great Cat!", Game.answer());
        assertEquals("Take my strength home with you.", Game.answer());
        // heroStat(7, 0, 0, 1) adds 1 to values[6], taking it from 50 to 51.
        assertEquals(51, hero.values[6]);
        // finish(7, 0) leads to text 6 of TEXTS, with %0 filled by the hero's code, and then back
        // to the title.
        assertEquals("The journey is over.", Game.answer());
        assertEquals("Your code: " + hero.getCode(), Game.answer());
        assertEquals("Thanks for playing!", Game.answer());
        Game.waitFor("the title menu", () -> state() == 100 && Game.get(Game.canvas, "currentOptions") != null);
        assertNull(board().grid);
    }
}
