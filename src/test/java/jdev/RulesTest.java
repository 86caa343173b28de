/*
 * Checks the game rules by calling the model directly on the board and hero of one new game made
 * before all tests, plus fresh Pieces. JUnit fixes no order here, so each test sets the hero
 * values it reads, and emptyBag clears the bag first. The hero's shield timer is set high so enemy
 * attacks leave its health alone.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play jobs rest on, run on the live objects of a new game. */
public class RulesTest {
    static MapManager board;
    static ActionMenu hero;

    @BeforeClass
    public static void newGame() {
        board = Game.newGame();
        hero = board.cursor;
        hero.coords[15] = 30000;
    }

    /**
     * Zeroes every byte from values[46], the 24 six-byte bag slots.
     */
    static void emptyBag() {
        for (int i = 46; i < hero.values.length; i++) hero.values[i] = 0;
    }

    @Test
    public void defenceCutsDamageInStepsButLeavesAtLeastOne() {
        // coords[5] is health and coords[7] its maximum.
        Piece p = new Piece(board, 0, 0);
        p.coords[5] = p.coords[7] = 500;
        // Defence 12 cuts 100 to 77 in the steps the message gives, leaving 423; 100 with no
        // defence then leaves 323.
        p.takeDamage(100, 12, false);
        assertEquals("100 -> 90 -> 81 -> 77", 500 - 77, p.coords[5]);
        p.takeDamage(100, 0, false);
        assertEquals("no defence", 423 - 100, p.coords[5]);
        // Defence 40 against 1 damage still takes one, and leaves floatValue at -1.
        p.takeDamage(1, 40, true);
        assertEquals("at least one", 322, p.coords[5]);
        assertEquals(-1, p.floatValue);
        // At full health, the shield set in newGame makes the hero ignore the hit.
        hero.coords[5] = hero.coords[7];
        int health = hero.coords[5];
        hero.takeDamage(100, 0, false);
        assertEquals("the shield timer makes the hero ignore damage", health, hero.coords[5]);
    }

    @Test
    public void experiencePastTheLimitLevelsUpWithGrowingLimits() {
        // coords[11] is experience against the limit in coords[13]; coords[12] holds the limit
        // before it.
        hero.coords[11] = 0;
        hero.coords[12] = 2;
        hero.coords[13] = 3;
        int level = hero.values[5], points = hero.coords[9], skillPoints = hero.coords[10], attack = hero.coords[3];
        // Adding 3 reaches the limit of 3 without a level; the next call, adding 0, levels up.
        hero.advanceDay(3);
        assertEquals("at the limit, no level yet", level, hero.values[5]);
        hero.advanceDay(0);
        assertEquals(level + 1, hero.values[5]);
        assertEquals(0, hero.coords[11]);
        // Each new limit is the sum of the last two: 2 + 3 = 5, then 3 + 5 = 8.
        assertEquals(3, hero.coords[12]);
        assertEquals(5, hero.coords[13]);
        assertEquals(points + 3, hero.coords[9]);
        assertEquals(skillPoints + 1, hero.coords[10]);
        assertTrue("stats grow with the level", hero.coords[7] > 0 && hero.coords[3] >= attack);
        hero.advanceDay(0);
        assertEquals(8, hero.coords[13]);
    }

    @Test
    public void theBagStacksItemsTakesGearOneASlotAndHoldsTwentyFour() {
        emptyBag();
        // reserveSlot takes the id plus one: two 60s of herb id 0 make one stack of 99, not 120.
        assertTrue(hero.reserveSlot(1, 60, true));
        assertTrue(hero.reserveSlot(1, 60, true));
        assertEquals("one stack, capped at 99", 99, hero.values[47]);
        // Two claws, stored id 14, take a slot each and push the herb stack to the third slot,
        // whose id byte reads 0.
        assertTrue(hero.reserveSlot(15, 1, true));
        assertTrue(hero.reserveSlot(15, 1, true));
        assertEquals("gear takes a slot each; the newest first", 14, hero.values[46]);
        assertEquals(14, hero.values[52]);
        assertEquals(0, hero.values[58]);
        // One herb stack, two claws and these 21 fill all 24 slots.
        for (int id = 1; id <= 21; id++) assertTrue(hero.reserveSlot(id + 1, 1, true));
        assertFalse("24 slots are full", hero.reserveSlot(24, 1, false));
        assertFalse(hero.reserveSlot(24, 1, true));
        // Item 1 is held, so it fits with no free slot; taking 5 from its stack of 1 is refused.
        assertTrue("a held item still stacks", hero.reserveSlot(2, 1, false));
        assertFalse("cannot take more than held", hero.reserveSlot(2, -5, false));
        // Id 0 is gold in coords[14]: with 10, -11 is refused and -10 leaves 0.
        hero.coords[14] = 10;
        assertFalse("money cannot go below zero", hero.reserveSlot(0, -11, true));
        assertTrue(hero.reserveSlot(0, -10, true));
        assertEquals(0, hero.coords[14]);
    }

    @Test
    public void craftingNeedsDistinctItemsOfAKindAndTakesOneOfEach() {
        emptyBag();
        for (int id = 0; id < 6; id++) hero.reserveSlot(id + 1, 2, true);
        assertFalse("six herbs", hero.isSetComplete(0, 0));
        hero.reserveSlot(7, 1, true);
        assertTrue("seven different herbs", hero.isSetComplete(0, 0));
        // With 1 as the second argument the call crafts: 13 herbs held less one of each of 7
        // leaves 6.
        hero.isSetComplete(0, 1);
        assertFalse(hero.isSetComplete(0, 0));
        int left = 0;
        for (int i = 0; i < 24; i++) left += hero.values[47 + i * 6];
        assertEquals("one of each taken", 6, left);
        // Potions are ids 7 to 10; the three of id 8 count as one kind, so three kinds fail and
        // the fourth passes. Elixirs, ids 11 and 12, need two kinds.
        hero.reserveSlot(8, 1, true);
        hero.reserveSlot(9, 3, true);
        hero.reserveSlot(10, 1, true);
        assertFalse("three potions, counted once each", hero.isSetComplete(7, 0));
        hero.reserveSlot(11, 1, true);
        assertTrue("four potions", hero.isSetComplete(7, 0));
        hero.reserveSlot(12, 1, true);
        assertFalse(hero.isSetComplete(11, 0));
        hero.reserveSlot(13, 1, true);
        assertTrue("two elixirs", hero.isSetComplete(11, 0));
    }

    @Test
    public void defeatedEnemiesDropLootByStrengthAndGiveExperience() {
        emptyBag();
        hero.coords[11] = 0;
        // A limit of 1000 keeps a level-up from resetting the experience checked below.
        hero.coords[13] = 1000;
        Piece weak = new Piece(board, 0, 0);
        // values[5] is the enemy's strength, which picks its loot and experience.
        weak.values[5] = 4;
        weak.onDefeat();
        int id = hero.values[46];
        assertTrue("weak enemies drop herbs", hero.values[47] == 1 && id >= 0 && id <= 6);
        assertEquals("experience: one more than the halvings of 4", 3, hero.coords[11]);
        emptyBag();
        Piece strong = new Piece(board, 0, 0);
        strong.values[5] = 26;
        strong.onDefeat();
        int count = 0;
        for (int i = 0; i < 24; i++) {
            if (hero.values[47 + i * 6] > 0) {
                assertTrue("strong enemies drop potions", hero.values[46 + i * 6] >= 7 && hero.values[46 + i * 6] <= 10);
                count += hero.values[47 + i * 6];
            }
        }
        // (26 % 16) / 5 + 1 = 10 / 5 + 1 = 3 potions.
        assertEquals("(26 % 16) / 5 + 1 items", 3, count);
    }

    @Test
    public void skillsScaleWithLevelAndAreasReachTheirShapes() {
        // scaledStat(1, level, 3) is skill 1's cost and scaledStat(1, level, 4) its amount.
        assertEquals("cost 10 at level 1", 10, board.scaledStat(1, 1, 3));
        assertEquals("cost falls with level", 5, board.scaledStat(1, 7, 3));
        assertEquals("amount 12 at level 1", 12, board.scaledStat(1, 1, 4));
        assertEquals("amount grows with level", 24, board.scaledStat(1, 4, 4));
        Piece caster = new Piece(board, 0, 0), target = new Piece(board, 0, 0);
        // Facing 1 counts a target at +40 on x as ahead; -40 puts it behind.
        caster.values[13] = 1;
        target.coords[0] = 40;
        assertTrue("ahead in line", caster.inRange(target, 1, 2));
        assertTrue("the line both ways", caster.inRange(target, 2, 2));
        target.coords[0] = -40;
        assertFalse("behind", caster.inRange(target, 1, 2));
        // The second argument picks the area: 1 a line ahead, 2 the line both ways, 4 a cross, 5 a
        // diamond; 9 is none of them.
        assertTrue("diamond reaches behind", caster.inRange(target, 5, 2));
        target.coords[1] = 30;
        assertFalse("the cross misses diagonals", caster.inRange(target, 4, 3));
        assertTrue(caster.inRange(target, 5, 3));
        assertFalse("unknown areas never match", caster.inRange(target, 3, 9));
    }

    /**
     * Key from bit 28, entity flag at bit 27, state in bits 24 to 26, type in bits 20 to 23,
     * parameters below; key 8 lands in the sign bit, so that word is negative.
     */
    static int word(int key, int entity, int state, int type, int params) {
        return key << 28 | entity << 27 | state << 24 | type << 20 | params;
    }

    /** Command type 7 raising the hero's guard (stat code 1) by n. */
    static int guard(int key, int entity, int state, int n) {
        // E.g. guard(7, 0, 0, 1) is 7<<28 | 7<<20 | 1<<14 | 8001.
        return word(key, entity, state, 7, 1 << 14 | (8000 + n));
    }

    @Test
    public void commandsRunForTheirKeyWhenTheStateFiltersMatch() {
        int[] table = {guard(7, 0, 0, 1), guard(7, 0, 2, 2), guard(7, 1, 3, 4), guard(8, 0, 0, 8)};
        hero.values[7] = 0;
        // The last two arguments are the states matched: filter 0 runs for states 1 to 3, filter 2
        // needs the first to be 2, filter 3 with the entity flag needs the second to be 3, giving
        // 1, then 1 + 1 + 2 = 4, then 4 + 1 + 4 = 9; with 7 nothing runs, and key 8 adds 8 for 17.
        assertFalse(board.runCommands(table, 7, 1, 1, null, null));
        assertEquals("any state only", 1, hero.values[7]);
        board.runCommands(table, 7, 2, 1, null, null);
        assertEquals("and the row in state 2", 1 + 1 + 2, hero.values[7]);
        board.runCommands(table, 7, 1, 3, null, null);
        assertEquals("and the map in state 3", 4 + 1 + 4, hero.values[7]);
        board.runCommands(table, 7, 7, 3, null, null);
        assertEquals("state 7 turns every command off", 9, hero.values[7]);
        board.runCommands(table, 8, 1, 1, null, null);
        assertEquals("key 8", 17, hero.values[7]);
        // setState(1, 1) makes the hero busy first, so the touch command's stop to 0 shows.
        hero.setState(1, 1);
        assertTrue("touch commands report themselves", board.runCommands(new int[] {guard(4, 0, 0, 1)}, 4, 1, 1, null, null));
        assertEquals("and stop the hero", 0, hero.values[14]);
    }

    @Test
    public void cellStateRowsAreKeptPerVisitedLevel() {
        assertEquals("unvisited level", 7, board.cellState(1, 0, 0, false));
        assertEquals("row out of range", 7, board.cellState(0, 99, 0, false));
        assertEquals("rows start at 1", 1, board.cellState(0, 5, 0, false));
        // Type 3 packs level << 12, row << 4 and value; type 8 packs level << 10, row << 5 and
        // value, and leaves unvisited level 1 at 7.
        board.runCommands(new int[] {word(1, 0, 0, 3, 0 << 12 | 5 << 4 | 6)}, 1, 1, 1, null, null);
        assertEquals(6, board.cellState(0, 5, 0, false));
        board.runCommands(new int[] {word(1, 0, 0, 8, 1 << 10 | 3 << 5 | 2)}, 1, 1, 1, null, null);
        assertEquals("another level is left alone until visited", 7, board.cellState(1, 2, 0, false));
        board.runCommands(new int[] {word(1, 0, 0, 8, 0 << 10 | 4 << 5 | 4)}, 1, 1, 1, null, null);
        assertEquals(4, board.cellState(0, 4, 0, false));
    }

    @Test
    public void theSaveRecordHoldsStatesLevelsHeroAndPiecesInOrder() throws Exception {
        // Layout read back: a boolean, a short of 3, three ints, a count of visited-level bytes
        // equal to actionTables.length + 1, those bytes, a cave byte of 0, the hero, then each
        // piece in board.entities order, and nothing more.
        assertTrue(board.saveGame());
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("ma", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        in.readBoolean();
        assertEquals(3, in.readShort());
        for (int i = 0; i < 3; i++) in.readInt();
        int visited = in.readByte();
        assertEquals(board.actionTables.length + 1, visited);
        in.skipBytes(visited);
        assertEquals("the cave is unvisited", 0, in.readByte());
        // The hero's record loads into a fresh ActionMenu; strength values[6] and maximum health
        // coords[7] must survive.
        Piece copy = new ActionMenu(board);
        copy.load(in);
        assertEquals(hero.values[6], copy.values[6]);
        assertEquals(hero.coords[7], copy.coords[7]);
        for (Object o : board.entities) {
            Piece piece = new Piece(board, 0, 0);
            piece.load(in);
            assertEquals(((Piece) o).values[12], piece.values[12]);
        }
        assertEquals("nothing after the pieces", 0, in.available());
    }
}
