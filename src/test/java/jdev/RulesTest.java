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

    static void emptyBag() {
        for (int i = 46; i < hero.values.length; i++) hero.values[i] = 0;
    }

    @Test
    public void defenceCutsDamageInStepsButLeavesAtLeastOne() {
        Piece p = new Piece(board, 0, 0);
        p.coords[5] = p.coords[7] = 500;
        p.takeDamage(100, 12, false);
        assertEquals("100 -> 90 -> 81 -> 77", 500 - 77, p.coords[5]);
        p.takeDamage(100, 0, false);
        assertEquals("no defence", 423 - 100, p.coords[5]);
        p.takeDamage(1, 40, true);
        assertEquals("at least one", 322, p.coords[5]);
        assertEquals(-1, p.floatValue);
        int health = hero.coords[5];
        hero.takeDamage(100, 0, false);
        assertEquals("the shield timer makes the hero ignore damage", health, hero.coords[5]);
    }

    @Test
    public void experiencePastTheLimitLevelsUpWithGrowingLimits() {
        hero.coords[11] = 0;
        hero.coords[12] = 2;
        hero.coords[13] = 3;
        int level = hero.values[5], points = hero.coords[9], skillPoints = hero.coords[10], attack = hero.coords[3];
        hero.advanceDay(3);
        assertEquals("at the limit, no level yet", level, hero.values[5]);
        hero.advanceDay(0);
        assertEquals(level + 1, hero.values[5]);
        assertEquals(0, hero.coords[11]);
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
        assertTrue(hero.reserveSlot(1, 60, true));
        assertTrue(hero.reserveSlot(1, 60, true));
        assertEquals("one stack, capped at 99", 99, hero.values[47]);
        assertTrue(hero.reserveSlot(15, 1, true));
        assertTrue(hero.reserveSlot(15, 1, true));
        assertEquals("gear takes a slot each; the newest first", 14, hero.values[46]);
        assertEquals(14, hero.values[52]);
        assertEquals(0, hero.values[58]);
        for (int id = 1; id <= 21; id++) assertTrue(hero.reserveSlot(id + 1, 1, true));
        assertFalse("24 slots are full", hero.reserveSlot(24, 1, false));
        assertFalse(hero.reserveSlot(24, 1, true));
        assertTrue("a held item still stacks", hero.reserveSlot(2, 1, false));
        assertFalse("cannot take more than held", hero.reserveSlot(2, -5, false));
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
        hero.isSetComplete(0, 1);
        assertFalse(hero.isSetComplete(0, 0));
        int left = 0;
        for (int i = 0; i < 24; i++) left += hero.values[47 + i * 6];
        assertEquals("one of each taken", 6, left);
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
        hero.coords[13] = 1000;
        Piece weak = new Piece(board, 0, 0);
        weak.values[5] = 4;
        weak.deploy();
        int id = hero.values[46];
        assertTrue("weak enemies drop herbs", hero.values[47] == 1 && id >= 0 && id <= 6);
        assertEquals("experience: one more than the halvings of 4", 3, hero.coords[11]);
        emptyBag();
        Piece strong = new Piece(board, 0, 0);
        strong.values[5] = 26;
        strong.deploy();
        int count = 0;
        for (int i = 0; i < 24; i++) {
            if (hero.values[47 + i * 6] > 0) {
                assertTrue("strong enemies drop potions", hero.values[46 + i * 6] >= 7 && hero.values[46 + i * 6] <= 10);
                count += hero.values[47 + i * 6];
            }
        }
        assertEquals("(26 % 16) / 5 + 1 items", 3, count);
    }

    @Test
    public void skillsScaleWithLevelAndAreasReachTheirShapes() {
        assertEquals("cost 10 at level 1", 10, board.scaledStat(1, 1, 3));
        assertEquals("cost falls with level", 5, board.scaledStat(1, 7, 3));
        assertEquals("amount 12 at level 1", 12, board.scaledStat(1, 1, 4));
        assertEquals("amount grows with level", 24, board.scaledStat(1, 4, 4));
        Piece caster = new Piece(board, 0, 0), target = new Piece(board, 0, 0);
        caster.values[13] = 1;
        target.coords[0] = 40;
        assertTrue("ahead in line", caster.inRange(target, 1, 2));
        target.coords[0] = -40;
        assertFalse("behind", caster.inRange(target, 1, 2));
        assertTrue("diamond reaches behind", caster.inRange(target, 5, 2));
        target.coords[1] = 30;
        assertFalse("the cross misses diagonals", caster.inRange(target, 4, 3));
        assertTrue(caster.inRange(target, 5, 3));
        assertFalse("unknown areas never match", caster.inRange(target, 3, 9));
    }
}
