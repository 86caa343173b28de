/*
 * Plays the game from a new game to the hero's defeat, each test going on from the screen,
 * position and bag the one before left behind, which is why the methods run in name order a_ to
 * g_. The helpers read the live hero (the board's cursor) and pieces straight from their arrays,
 * and read canvas and menu fields by reflection through Game. Several tests write hero values
 * directly, such as coords[15], the shield timer that RulesTest shows makes the hero ignore
 * damage. Only e_ starts a second game, and f_ and g_ go on with it.
 */
package jdev;

import static jdev.Game.DOWN;
import static jdev.Game.FIRE;
import static jdev.Game.LEFT;
import static jdev.Game.RIGHT;
import static jdev.Game.SOFT_LEFT;
import static jdev.Game.SOFT_RIGHT;
import static jdev.Game.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking, the shop, the character menu, enemies, combat and skills, played in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Fetched on each call, so it follows the board the game holds now, also after e_ starts a new
     * game.
     */
    static ActionMenu hero() {
        return Game.board().cursor;
    }

    /**
     * Matches on values[2] and values[3], while the tests use values[0] and values[1] as the cell
     * a piece stands on; when nothing matches it throws, so the test fails at the lookup.
     */
    static Piece pieceAt(int col, int row) {
        for (Object o : Game.board().entities) {
            Piece p = (Piece) o;
            if (p.values[2] == col && p.values[3] == row) return p;
        }
        throw new AssertionError("no piece at " + col + "," + row);
    }

    /**
     * The cast fails if the field holds anything but a Byte.
     */
    static int menuByte(String field) {
        return (Byte) Game.get(hero(), field);
    }

    static Object menu(String field) {
        return Game.get(hero(), field);
    }

    /**
     * Screen code 5 is the open menu, while newGameDone waits for 4, plain play.
     */
    static boolean menuOpen() {
        return Game.board().packedField(0, 0, false) == 5;
    }

    @Test
    public void a_examiningTalksWithPortraitsAndRunsTheScript() {
        // The only game start in this class until e_; the tests that follow go on from the state
        // this one leaves.
        MapManager board = Game.newGame();
        ActionMenu hero = hero();
        Piece elder = pieceAt(5, 4);
        // '4' examines the cell ahead; with nothing there the game answers with a plain message.
        Game.key('4');
        assertEquals("There is nothing here.", Game.answer());
        // The hero walks to column 5, and DOWN then points it at the elder's cell (5, 4).
        Game.walk(RIGHT, () -> hero.values[0] >= 5);
        Game.key(DOWN);
        Game.key('4');
        assertEquals("Good morning, little cat.", Game.waitForDialog("the elder"));
        // dialogIcons holds the frame of whoever speaks, so the same check against the hero below
        // shows the portrait switching with the speaker.
        assertSame(elder.getLastFrame(), Game.get(Game.canvas, "dialogIcons"));
        Game.answer();
        assertEquals("Where am I?", Game.waitForDialog("the hero's answer"));
        assertSame(hero.getLastFrame(), Game.get(Game.canvas, "dialogIcons"));
        Game.answer();
        Game.answer();
        Game.answer();
        assertEquals("Got 30 gold.", Game.answer());
        // coords[14] is gold: 40 after a gift of 30 means the hero began with 10.
        assertEquals(40, hero.coords[14]);
        assertEquals("the elder taught skill 1", 1, hero.getStrength(1));
        // the second talk takes the other branch, through the game menu's Examine
        Game.key(SOFT_LEFT);
        Game.waitFor("the game menu", () -> Game.get(Game.canvas, "currentOptions") != null);
        Game.key(FIRE);
        assertEquals("Good luck in the cave.", Game.answer());
        assertNull(Game.get(Game.canvas, "wrappedLines"));
        // Gold unchanged on the second talk shows the reward branch ran once.
        assertEquals(40, hero.coords[14]);
        assertEquals(4, board.packedField(0, 0, false));
    }

    @Test
    public void b_shopBuysAndSellsAtHalfPrice() {
        ActionMenu hero = hero();
        Game.walk(LEFT, () -> hero.values[0] <= 3);
        Game.walk(DOWN, () -> hero.values[1] >= 5);
        Game.key(DOWN);
        Game.key('4');
        assertEquals("Welcome to my shop!", Game.answer());
        Game.waitFor("the shop", PlayTest::menuOpen);
        String[][] cells = (String[][]) menu("cells");
        assertArrayEquals(new String[] {"Mint", "Thyme", "Fern", "Red potion", "Wooden claw", "Scale vest"}, cells[0]);
        byte[] flags = (byte[]) menu("flags2");
        // flags2 holds one byte a row: 5 marks a row that can be bought, 0 a greyed one; with 40
        // gold the 80-gold vest is greyed.
        assertEquals("affordable rows buy", 5, flags[4]);
        assertEquals("the vest (80) is greyed", 0, flags[5]);
        Game.key(UP);
        Game.key(UP);
        assertEquals(4, menuByte("cursor"));
        int lh = Game.canvas.lineHeight;
        // The y passes two header bands, 2*lh+4 and lh+2, then two rows and one pixel, the top of
        // the third row on screen; with lh 12 that is 28+14+24+1 = 67.
        Game.tap(60, lh * 2 + 4 + lh + 2 + 2 * lh + 1);
        assertEquals("the top of the third row shown, with the list scrolled by one", 3, menuByte("cursor"));
        Game.key(DOWN);
        Game.key(FIRE);
        assertEquals("Buy Wooden claw for 16 gold?", Game.answer());
        // 40 gold less the claw's 16 leaves 24, and selling it below at half, 8, brings it to 32.
        assertEquals(24, hero.coords[14]);
        // Two RIGHTs step to tab 2, the selling list, where the claw just bought comes first.
        Game.key(RIGHT);
        assertEquals(1, menuByte("menuIdx"));
        Game.key(RIGHT);
        assertEquals(2, menuByte("menuIdx"));
        assertEquals("Wooden claw", ((String[][]) menu("cells"))[0][0]);
        Game.key(FIRE);
        assertEquals("Sell Wooden claw for 8 gold?", Game.answer());
        assertEquals(32, hero.coords[14]);
        Game.key(LEFT);
        Game.key(LEFT);
        // Copies the values so the bag can be put back, then fills every free slot with stored
        // item 14, one slot each; with false reserveSlot only asks whether the item fits, with
        // true it also takes it.
        byte[] bag = hero.values.clone();
        while (hero.reserveSlot(15, 1, false)) hero.reserveSlot(15, 1, true);
        // RIGHT then LEFT re-enters the buying tab so its flags2 are rebuilt against the full bag.
        Game.key(RIGHT);
        Game.key(LEFT);
        assertEquals("a held herb can still be bought", 5, ((byte[]) menu("flags2"))[0]);
        assertEquals("no room for new gear", 0, ((byte[]) menu("flags2"))[4]);
        // The whole bag: 24 slots of 6 bytes, 144 bytes from values[46].
        System.arraycopy(bag, 46, hero.values, 46, 144);
        Game.key(SOFT_RIGHT);
        Game.waitFor("the shop to close", () -> !menuOpen());
    }

    /** Opens the row's action menu and takes the given choice. */
    static void rowAction(int choice) {
        Game.key(FIRE);
        Game.waitFor("the row menu", () -> Game.get(Game.canvas, "currentOptions") != null);
        // DOWN presses count from the top entry of the options.
        for (int i = 0; i < choice; i++) Game.key(DOWN);
        Game.key(FIRE);
    }

    /**
     * The bag is 24 six-byte slots from values[46]: byte 0 holds the id in its low seven bits,
     * with 0x80 set once equipped, and byte 1 the count; empty slots are skipped. The result is
     * the slot's first index, e.g. 58 for the third slot, or -1.
     */
    static int slotOf(int id) {
        for (int i = 0; i < 24; i++)
            if (hero().values[47 + i * 6] > 0 && (hero().values[46 + i * 6] & 0x7f) == id) return 46 + i * 6;
        return -1;
    }

    @Test
    public void c_characterMenuTabsStatusItemsGearAndSkills() {
        ActionMenu hero = hero();
        // Opens on the status tab; FIRE on its first row spends one stat point.
        Game.key('6');
        Game.waitFor("the character menu", PlayTest::menuOpen);
        assertEquals(0, menuByte("menuIdx"));
        // status: spend a stat point on strength
        Game.key(FIRE);
        assertEquals(15, hero.coords[9]);
        assertEquals(11, hero.values[6]);
        assertEquals(24, hero.coords[3]);
        // items: use a herb, drop one, fail to craft
        Game.key(RIGHT);
        assertArrayEquals(new String[] {"Mint", "Sage", "Thyme"}, ((String[][]) menu("cells"))[0]);
        // coords[11] is experience, which a level-up sets back to 0 (see RulesTest), so reaching
        // level 2 also passes the check below.
        int days = hero.coords[11];
        rowAction(0);
        assertTrue(Game.answer().startsWith("Mint used."));
        // Gives a level-up message, if the herb brought one, time to open.
        Game.sleep(300);
        if ("Level up!".equals(Game.dialogText())) Game.answer();
        assertTrue("a herb gives experience", hero.coords[11] > days || hero.values[5] == 2);
        assertEquals(-1, slotOf(0));
        rowAction(1);
        assertEquals("Drop Sage?", Game.answer());
        assertEquals(-1, slotOf(1));
        rowAction(2);
        assertEquals("It takes 7 different Herb to make a Potion.", Game.answer());
        // crafting with seven different herbs makes a potion from one of each
        for (int id = 0; id < 7; id++) hero.reserveSlot(id + 1, 1, true);
        Game.key(LEFT);
        Game.key(RIGHT);
        rowAction(2);
        assertTrue(Game.answer().endsWith("from 7 Herb."));
        // Thyme was held once and added once, and crafting took one of each herb.
        assertEquals("one Thyme left of two", 1, hero.values[slotOf(2) + 1]);
        assertEquals(-1, slotOf(0));
        assertTrue("a potion", slotOf(7) >= 0 || slotOf(8) >= 0 || slotOf(9) >= 0 || slotOf(10) >= 0);
        // an elixir of might gives a stat point, a relic two of each, a shield and a level
        hero.reserveSlot(12, 1, true);
        Game.key(LEFT);
        Game.key(RIGHT);
        int points = hero.coords[9], skillPoints = hero.coords[10], level = hero.values[5];
        rowAction(0);
        assertTrue(Game.answer().startsWith("Elixir of might used."));
        if ("Level up!".equals(Game.waitForDialog("the level up"))) Game.answer();
        // The elixir may also bring a level with points of its own, so only a rise of at least one
        // is checked.
        assertTrue(hero.coords[9] >= points + 1);
        // Stored id 13; the sums below split into this item's two stat and two skill points and
        // the level's three stat points and one skill point.
        hero.reserveSlot(14, 1, true);
        Game.key(LEFT);
        Game.key(RIGHT);
        points = hero.coords[9];
        skillPoints = hero.coords[10];
        level = hero.values[5];
        rowAction(0);
        assertTrue(Game.answer().contains("A warm glow stays with you."));
        assertEquals(points + 2 + 3, hero.coords[9]);
        assertEquals(skillPoints + 2 + 1, hero.coords[10]);
        assertEquals(level + 1, hero.values[5]);
        assertEquals(1, hero.values[23]);
        assertTrue(hero.coords[15] > 100);
        // gear: equip a claw (its bonus shows in status and combat), fuse a herb into it
        hero.reserveSlot(15, 1, true);
        Game.key(RIGHT);
        assertEquals(2, menuByte("menuIdx"));
        rowAction(0);
        assertTrue((hero.values[slotOf(14)] & 0x80) != 0);
        // getStat(0) is attack: the 24 checked as coords[3] above plus the claw's 4.
        assertEquals(24 + 4, hero.getStat(0));
        rowAction(2);
        Game.waitFor("the fuse list", () -> Game.get(Game.canvas, "currentOptions") != null);
        Game.key(FIRE);
        String fused = Game.answer();
        assertTrue(fused, fused.startsWith("Wooden claw takes in "));
        int claw = slotOf(14);
        // claw + 4 counts fusions and claw + 2 holds the bonus the fused herb adds to attack.
        assertEquals(1, hero.values[claw + 4]);
        assertEquals(24 + 4 + hero.values[claw + 2], hero.getStat(0));
        // Setting the count to the cap of five makes the next fuse refuse.
        hero.values[claw + 4] = 5;
        rowAction(2);
        assertEquals("five fusions at most", "This gear is fused to the limit.", Game.answer());
        Game.key(LEFT);
        Game.key(LEFT);
        assertEquals("24(+" + (4 + hero.values[claw + 2]) + ")", ((String[][]) menu("cells"))[3][0]);
        // skills: raise Pounce with a skill point, bind Purr to hotkey 1, cast from the menu
        hero.coords[10] = 2;
        Game.key(LEFT);
        assertEquals(3, menuByte("menuIdx"));
        assertArrayEquals(new String[] {"Pounce", "Purr"}, ((String[][]) menu("cells"))[0]);
        // Skill slots are byte pairs from values[26], id then level, so values[27] and values[29]
        // are the first and second slots' levels.
        Game.key(FIRE);
        assertEquals(2, hero.values[27]);
        Game.key(DOWN);
        Game.key(FIRE);
        assertEquals(0, hero.coords[10]);
        assertEquals(2, hero.values[29]);
        // The hotkey byte values[24 + key - '1'] holds the slot number plus one.
        Game.key('1');
        assertEquals("hotkey 1 holds the second skill slot", 2, hero.values[24]);
        assertEquals("and the row shows it", 0x83, ((byte[]) menu("flags2"))[1] & 0xff);
        int magic = hero.coords[6];
        // State 5 in values[14] is casting; coords[6] is magic.
        Game.key('5');
        Game.waitFor("the menu to close for the cast", () -> !menuOpen());
        Game.waitFor("the cast", () -> hero.values[14] == 5 || hero.coords[6] < magic);
        // scaledStat(1, level, 3) is skill 1's cost at that level; one point of regrowth during
        // the wait is allowed.
        int cost = Game.board().scaledStat(1, 2, 3);
        assertTrue("the cast costs its magic (one may grow back)", hero.coords[6] - (magic - cost) <= 1);
        // taps: a tab, a row, the close button
        Game.waitFor("the cast to end", () -> hero.values[14] == 0);
        Game.key('9');
        Game.waitFor("the skills tab", () -> menuOpen() && menuByte("menuIdx") == 3);
        Game.tap(3, 4);
        assertEquals(0, menuByte("menuIdx"));
        int lh = Game.canvas.lineHeight;
        // Two header lines and 4 pixels, then four rows and half of the fifth: with lh 12, 28+48+6
        // = 82, mid-row on index 4.
        Game.tap(60, lh * 2 + 4 + 4 * lh + lh / 2);
        assertEquals(4, menuByte("cursor"));
        // The bottom-right corner of the 176-pixel screen is the close button.
        Game.tap(170, 170);
        Game.waitFor("the menu to close", () -> !menuOpen());
    }

    /** Puts the hero on a cell, facing dir, and the view on it. */
    static void place(int col, int row, int dir) {
        MapManager board = Game.board();
        ActionMenu hero = board.cursor;
        // Pixel position into coords[0] and coords[1] and the cell into values[0] and values[1],
        // so both agree before the view is centred; dirtyFlags 127 forces a full repaint and the
        // sleep lets the game loop catch up.
        board.cellToPixel(col, row, hero.coords);
        hero.values[0] = (byte) col;
        hero.values[1] = (byte) row;
        hero.setState(dir, 0);
        board.centerView(hero.coords[0], hero.coords[1], false, true);
        board.dirtyFlags = 127;
        Game.sleep(200);
    }

    static int distance(Piece a, Piece b) {
        return Math.abs(a.coords[0] - b.coords[0]) + Math.abs(a.coords[1] - b.coords[1]);
    }

    @Test
    public void d_enemiesAppearWaitOffScreenThenCloseInAndAttack() {
        ActionMenu hero = hero();
        // values[11] >= 0 marks a shown piece (it goes below 0 once beaten, see e_), and coords[5]
        // equal to coords[7] is full health.
        Piece slime = pieceAt(13, 10), bat = pieceAt(12, 14), other = pieceAt(2, 10);
        for (Piece enemy : new Piece[] {slime, bat, other}) {
            assertTrue("shown on entering", enemy.values[11] >= 0);
            assertTrue(enemy.coords[5] > 0 && enemy.coords[5] == enemy.coords[7]);
        }
        assertEquals("the bat's script gives strength 3", 3, bat.values[5]);
        // From (3, 1) the slime is off screen, so for a second it must not move.
        place(3, 1, 0);
        short x = slime.coords[0], y = slime.coords[1];
        Game.sleep(1000);
        assertEquals("off screen it stands still", x, slime.coords[0]);
        assertEquals(y, slime.coords[1]);
        // Shield off so a hit can land; then the hero is placed near the slime, which must close
        // by more than 8 pixels.
        hero.coords[15] = 0;
        int health = hero.coords[5];
        place(12, 8, 0);
        int start = distance(slime, hero);
        Game.waitFor("the slime to close in", () -> distance(slime, hero) < start - 8);
        Game.waitFor("an enemy to attack or cast", () -> hero.coords[5] < health);
        hero.coords[15] = 3000;
        Game.waitFor("an enemy to cast skill 0", () -> slime.values[14] == 5 || bat.values[14] == 5);
        Piece caster = slime.values[14] == 5 ? slime : bat;
        assertSame(caster.frames[6], caster.overlay);
        assertEquals(0, caster.values[18]);
    }

    static int bagCount() {
        int items = 0;
        for (int i = 0; i < 24; i++) items += hero().values[47 + i * 6];
        return items;
    }

    /** Turns toward the foe and presses 0 at a player's pace until the foe is beaten. */
    static void fight(Piece foe) {
        ActionMenu hero = hero();
        // Indexed by the direction code directionFromDelta writes: 0 down, 1 right, 2 up, 3 left.
        // The hero turns only when idle and facing away, acts only within 24 pixels on both axes,
        // and '0' attacks; any dialog, or 30 seconds, fails the fight.
        int[] arrows = {DOWN, RIGHT, UP, LEFT};
        byte[] dirs = new byte[4];
        long end = System.currentTimeMillis() + 30000;
        while (foe.coords[5] > 0) {
            assertTrue("the fight is over in time", System.currentTimeMillis() < end);
            assertNull("the hero stands", Game.dialogText());
            if (Math.abs(foe.coords[0] - hero.coords[0]) > 24 || Math.abs(foe.coords[1] - hero.coords[1]) > 24) {
                Game.sleep(50);
                continue;
            }
            hero.directionFromDelta(dirs, foe.coords[0], foe.coords[1]);
            if (hero.values[13] != dirs[0] && hero.values[14] == 0) Game.key(arrows[dirs[0]]);
            Game.key('0');
        }
    }

    @Test
    public void e_aNewHeroPreparedByKeysBeatsTheMeadowSlimesForLootExperienceAndALevel() {
        // a new game, through the game menu and without saving
        ScriptsTest.gameMenu(3);
        assertEquals("Save before quitting?", Game.waitForDialog("the question"));
        // SOFT_RIGHT declines saving and returns to the title, where FIRE and one answer start a
        // new game.
        Game.key(SOFT_RIGHT);
        Game.waitFor("the title menu", () -> ScriptsTest.state() == 100 && Game.get(Game.canvas, "currentOptions") != null);
        Game.key(FIRE);
        Game.answer();
        Game.newGameDone();
        ActionMenu hero = hero();
        // the starting points on strength and vigour, the chest's claw equipped
        Game.key('6');
        Game.waitFor("the status tab", PlayTest::menuOpen);
        // Eight FIREs on the first status row and eight on the third spend all starting points, as
        // coords[9] at 0 confirms.
        for (int i = 0; i < 8; i++) Game.key(FIRE);
        Game.key(DOWN);
        Game.key(DOWN);
        for (int i = 0; i < 8; i++) Game.key(FIRE);
        assertEquals(0, hero.coords[9]);
        Game.key(SOFT_RIGHT);
        Game.waitFor("the menu to close", () -> !menuOpen());
        Game.walk(RIGHT, () -> hero.values[0] >= 9);
        Game.key(UP);
        Game.key('4');
        assertEquals("Got Wooden claw.", Game.answer());
        assertEquals("Got Blue potion.", Game.answer());
        Game.key('8');
        Game.waitFor("the gear tab", PlayTest::menuOpen);
        rowAction(0);
        Game.key(SOFT_RIGHT);
        Game.waitFor("the menu to close", () -> !menuOpen());
        // 35 from the spent points plus the claw's 4; coords[7] is the raised maximum health.
        assertEquals("attack 35 and the claw's 4", 39, hero.getStat(0));
        assertEquals(146, hero.coords[7]);
        // each slime comes to the hero when it is in view; 0 alone beats it
        int bag = bagCount();
        Game.walk(DOWN, () -> hero.values[1] >= 7);
        Piece slime = pieceAt(13, 10);
        fight(slime);
        Game.waitFor("the slime to go", () -> slime.values[11] < 0);
        assertEquals("loot", bag + 1, bagCount());
        assertEquals("experience", 3, hero.coords[11]);
        assertEquals(1, hero.values[5]);
        Piece other = pieceAt(2, 10);
        Game.walk(LEFT, () -> hero.values[0] <= 4);
        fight(other);
        assertEquals("Level up!", Game.answer());
        assertEquals(2, hero.values[5]);
        assertEquals(3, hero.coords[9]);
        assertEquals(bag + 2, bagCount());
    }

    /** Casts the skill from a hotkey and returns the animation it drew. */
    static int[] castHotkey(int skill, int key) {
        ActionMenu hero = hero();
        // Expected to put the skill in one of the eight slots at values[26 + slot * 2], which the
        // loop binds to the key as slot + 1. Magic is filled to coords[8], and the overlay is read
        // while the key is held, as the cast's animation.
        hero.applyEffect(4 + skill, 1);
        for (int slot = 0; slot < 8; slot++)
            if (hero.values[26 + slot * 2] == skill) hero.values[24 + key - '1'] = (byte) (slot + 1);
        hero.coords[6] = hero.coords[8];
        Game.waitFor("the hero to be idle", () -> hero.values[14] == 0);
        Game.canvas.keyPressed(key);
        Game.waitFor("the cast", () -> hero.overlay != null);
        int[] animation = hero.overlay;
        Game.canvas.keyReleased(key);
        Game.waitFor("the cast to end", () -> hero.values[14] == 0);
        return animation;
    }

    @Test
    public void f_hotkeysCastHarmHealPoisonStunAndDrain() {
        // Shield on for the whole test; direction 0 is down, so the hero stands above the foe
        // facing it.
        ActionMenu hero = hero();
        Piece foe = pieceAt(12, 14);
        hero.coords[15] = 3000;
        place(foe.values[0], foe.values[1] - 1, 0);
        // The hotkey icon at (32, 156) has this colour while there is magic for it; the last check
        // sees it hidden at 0 magic.
        assertEquals("the hotkey icon shows", 0xFFC0E0, Game.pixel(32, 156));
        int health = foe.coords[5];
        castHotkey(5, '2');
        assertTrue("harm", foe.coords[5] < health);
        // Health 10 leaves room for the heal to show.
        hero.coords[5] = 10;
        castHotkey(1, '1');
        assertTrue("heal the caster", hero.coords[5] > 10);
        // A cast may move the foe, so the hero is placed above it again.
        place(foe.values[0], foe.values[1] - 1, 0);
        castHotkey(2, '1');
        assertTrue("poison", foe.values[16] > 0);
        int poison = foe.values[16];
        // values[16] is the poison left, which ticks down.
        Game.waitFor("the poison to tick", () -> foe.values[16] < poison);
        place(foe.values[0], foe.values[1] - 1, 0);
        castHotkey(3, '2');
        assertEquals("stun", 3, foe.values[14]);
        assertSame("the last skill draws the animation after the seventh's four", hero.frames[36], castHotkey(8, '2'));
        place(foe.values[0], foe.values[1] - 1, 0);
        int magic = foe.coords[6];
        castHotkey(4, '1');
        assertTrue("drain", foe.coords[6] < magic);
        hero.coords[6] = 0;
        assertEquals("the hotkey icon hides without magic", 0x402010, Game.pixel(32, 156));
    }

    @Test
    public void g_aDefeatedHeroWakesAtTheStartWithLosses() {
        ActionMenu hero = hero();
        // Shield off so 5000 damage defeats the hero; gold 50 and stat points 8 make the halving
        // to 25 and 4 plain.
        hero.coords[15] = 0;
        hero.coords[14] = 50;
        hero.coords[9] = 8;
        hero.takeDamage(5000, 0, false);
        assertEquals("You were defeated...", Game.answer());
        Game.waitFor("the hero back", () -> hero.values[11] >= 0 && hero.values[14] == 0);
        // The hero wakes at (3, 3) with full health, and coords[15] is back at 200, give or take
        // 10.
        assertEquals(3, hero.values[0]);
        assertEquals(3, hero.values[1]);
        assertEquals(hero.coords[7], hero.coords[5]);
        assertEquals(25, hero.coords[14]);
        assertEquals(4, hero.coords[9]);
        assertEquals(200, hero.coords[15], 10);
    }
}
