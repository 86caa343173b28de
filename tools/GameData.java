/*
 * Builds two binary resource files from the tables in this class. resimg.png is a run of
 * length-prefixed PNG images; res.png is a head followed by data blocks that the head's section
 * arrays point at by byte offset. Small encoders pack script commands, sprite tiles, frame flags
 * and map cells into ints. frameSets and every group call fill the shared groups list, which head
 * writes out, so all group calls must come before the head is built. main renders the images,
 * builds the item and skill tables, three sprite sets and two maps, then builds the head twice and
 * checks the total size against the first word.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, src/main/resources/res.png and resimg.png, in the layout that
 * SpriteMenuCanvas reads (see GAME-DATA.md beside the repository). Run from the repository root:
 * java tools/GameData.java
 * The art is missing: every image is a blank placeholder of one plain colour.
 */
public class GameData {
    /**
     * Screen width and height in pixels. The title backdrop fills this size, and head writes both
     * values into the screen size block.
     */
    static final int W = 176, H = 176;

    // ---- images: one plain colour each (width, height, colour) ----
    static final int[][] IMAGES = {
        {96, 64, 0xF0E080},   // 0 splash
        {W, H, 0x102050},     // 1 title backdrop
        {16, 16, 0xC0A080},   // 2 UI parts
        {65, 7, 0xFFFFFF},    // 3 digit strip, 13 glyphs 5 px apart
        {16, 16, 0x40A040},   // 4 grass
        {16, 16, 0x806040},   // 5 wall
        {16, 16, 0x3060D0},   // 6 water
        {16, 24, 0x206020},   // 7 tree
        {16, 16, 0xF08020},   // 8 hero
        {16, 16, 0xA040C0},   // 9 slime
        {16, 16, 0xD02020},   // 10 bat
        {16, 16, 0xF0F040},   // 11 villager
        {16, 16, 0x40E0E0},   // 12 shopkeeper
        {16, 16, 0x905020},   // 13 chest
        {39, 28, 0x402010},   // 14 HUD, left part
        {8, 24, 0xFF3030},    // 15 health bar
        {8, 24, 0x3050FF},    // 16 magic bar
        {16, 16, 0xFFC0E0},   // 17 skill effect
        {16, 16, 0xD0D0D0},   // 18 icons
        {24, 24, 0xE0C090},   // 19 portraits
        {16, 16, 0x505050},   // 20 cave floor
        {16, 16, 0x202020},   // 21 gate
    };

    // ---- tiles: image, width, height (source at 0,0) ----
    static final int[][] TILES = {
        {0, 96, 64}, {1, W, H}, {2, 4, 4}, {2, 10, 2}, {2, 2, 8}, {2, 8, 6}, {2, 4, 6}, {3, 5, 7},
        {4, 16, 16}, {5, 16, 16}, {6, 16, 16}, {7, 14, 20}, {8, 12, 14}, {9, 12, 10}, {10, 14, 10},
        {11, 12, 14}, {12, 12, 14}, {13, 12, 10}, {14, 39, 28}, {15, 5, 22}, {16, 5, 22}, {17, 10, 10},
        {18, 8, 8}, {19, 24, 24}, {20, 16, 16}, {21, 16, 16}, {18, 12, 10}, {17, 6, 6},
    };
    /**
     * Indices into TILES in its order, so a tile inserted in the middle shifts every later
     * constant.
     */
    static final int T_SPLASH = 0, T_TITLE = 1, T_CORNER = 2, T_HEDGE = 3, T_VEDGE = 4, T_MARK = 5,
        T_ARROW = 6, T_DIGIT = 7, T_GRASS = 8, T_WALL = 9, T_WATER = 10, T_TREE = 11, T_HERO = 12,
        T_SLIME = 13, T_BAT = 14, T_VILLAGER = 15, T_SHOPKEEPER = 16, T_CHEST = 17, T_HUD = 18,
        T_HEALTH = 19, T_MAGIC = 20, T_FX = 21, T_ICON = 22, T_PORTRAIT = 23, T_FLOOR = 24, T_GATE = 25,
        T_HOTKEY = 26, T_SPARK = 27;

    // ---- texts[] ----
    static final String[] TEXTS = {
        "New game\nLoad game\nHelp\nExit",
        "Examine\nSave\nHelp\nQuit to title",
        "Attack\nDefence\nHealth\nMagic\nExp",
        "#Keys\nArrows: turn, then walk.\n0, 3, 5: attack.\n1, 2: cast the skills on the hotkeys.\n"
            + "4: examine or talk to what is next to the cat.\n6, 7, 8, 9 and fire: the character menu.\n"
            + "The # key: a toggle kept in the save.\n"
            + "Left soft key: the game menu.\nTaps walk the cat and press the buttons.\n"
            + "#Goal\nFind the Great Cat deep in the cave.",
        "Starting in %0\nLoading...\nA new game could not start.\nThere is no saved game.\n"
            + "Game saved.\nThe game could not be saved.",
        "Yes\nNo\nOK\nClose\nClose",
        "The journey is over.\nYour code: %0\nThanks for playing!",
        "Save before quitting?",
        "A cat wakes in the meadow.",
        "There is nothing here.\nMap %0 is missing.",
        "Status\nItems\nGear\nSkills",
        "Points\nGold",
        "Strength\nGuard\nVigour\nSpirit\nLevel",
        "Skill\nLevel\nCost",
        "Raise\nLearn\nCast\nSell\nBuy\nUse",
        "Item\nQty/Kind\nPrice",
        "Gear\nQty/Fused\nPrice",
        "Buy\nSell items\nSell gear\nSkills",
        "You were defeated...",
        "Sell %0 for %1 gold?",
        "Buy %0 for %1 gold?",
        "Use\nDrop\nCraft",
        "Equip\nDrop\nFuse",
        "Drop %0?",
        "Level up!",
        "%0 used.\n%0 days of experience.\n+%0 stat points.\n+%0 skill points.\n"
            + "Power rank %0.\nA warm glow stays with you.",
        "Only gear can be fused.\nThis gear is fused to the limit.\nThere is nothing to fuse with.\n"
            + "%1 takes in %0: %2 +%3.",
        "It takes %0 different %1 to make a %2.\nThis cannot be crafted.\nMade %0 from %1 %2.\n"
            + "Got %0.\nGot %0 gold.",
        "Herb\nPotion\nElixir\nRelic\nWeapon\nArmour\nCharm\nRing",
    };

    // ---- items: name, kind, attack, defence, health, magic, price ----
    static final Object[][] ITEMS = {
        {"Mint", 0, 0, 0, 0, 0, 4}, {"Sage", 0, 0, 0, 0, 0, 4}, {"Thyme", 0, 0, 0, 0, 0, 5},
        {"Basil", 0, 0, 0, 0, 0, 5}, {"Clover", 0, 0, 0, 0, 0, 6}, {"Fern", 0, 0, 0, 0, 0, 6},
        {"Moss", 0, 0, 0, 0, 0, 8},
        {"Red potion", 1, 0, 0, 0, 0, 20}, {"Blue potion", 1, 0, 0, 0, 0, 20},
        {"Green potion", 1, 0, 0, 0, 0, 24}, {"Gold potion", 1, 0, 0, 0, 0, 30},
        {"Elixir of might", 2, 0, 0, 0, 0, 60}, {"Elixir of mind", 2, 0, 0, 0, 0, 60},
        {"Star relic", 3, 0, 0, 0, 0, 200},
        {"Wooden claw", 4, 4, 0, 0, 0, 16}, {"Leather vest", 5, 0, 3, 0, 0, 16},
        {"Lucky charm", 6, 0, 0, 1, 0, 30}, {"Iron claw", 4, 8, 0, 0, 0, 40},
        {"Chain vest", 5, 0, 6, 0, 0, 40}, {"Moon ring", 7, 0, 0, 0, 1, 30},
        {"Bell collar", 6, 2, 2, 0, 0, 36}, {"Silver claw", 4, 12, 0, 0, 0, 80},
        {"Scale vest", 5, 0, 9, 0, 0, 80}, {"Sun ring", 7, 2, 0, 0, 2, 60},
    };
    /**
     * Seven fields, one for each column of an ITEMS row. table() writes Name as a string and the
     * other six as ints.
     */
    static final String[] ITEM_FIELDS = {"Name", "Kind", "Attack", "Defence", "Health", "Magic", "Price"};

    // ---- skills: name, effect (0 harm, 1 heal, 2 poison, 3 stun, 4 drain), range, area, cost, amount ----
    static final Object[][] SKILLS = {
        {"Fire spit", 0, 3, 1, 8, 9}, {"Purr", 1, 2, 5, 10, 12}, {"Venom", 2, 2, 1, 8, 30},
        {"Hiss", 3, 2, 4, 10, 20}, {"Drain", 4, 2, 5, 6, 8}, {"Pounce", 0, 1, 5, 4, 8},
        {"Thunder", 0, 3, 4, 14, 14}, {"Mend", 1, 3, 5, 16, 20}, {"Stare", 3, 2, 5, 12, 30},
    };
    /**
     * Six fields for SKILLS rows, written the same way.
     */
    static final String[] SKILL_FIELDS = {"Name", "Effect", "Range", "Area", "Cost", "Amount"};

    // ---- command words (MapManager.runCommands) ----
    static int cmd(int key, int entity, int state, int type, int params) {
        // Bits 28-31 hold the key, 27 the entity, 24-26 the state, 20-23 the type and 0-19 the
        // params. Nothing is masked, so each argument must fit its width. A key of 8 or more sets
        // the sign bit, so those words are negative ints. Example: message(7, 2, 1) = 7 << 28 | 2
        // << 24 | 1 << 10 = 0x72000400.
        return key << 28 | entity << 27 | state << 24 | type << 20 | params;
    }
    static int message(int key, int state, int line) { return cmd(key, 0, state, 0, line << 10); }
    static int changeMap(int key, int level, int x, int y, int facing) {
        // Type 1. Level starts at bit 12, column at bit 7, row at bit 2 and facing at bits 0-1, so
        // columns and rows go up to 31. changeMap(4, 1, 1, 8, 1) gives params 4096 + 128 + 32 + 1
        // = 4257.
        return cmd(key, 0, 0, 1, level << 12 | x << 7 | y << 2 | facing);
    }
    /**
     * Type 2, with the tick count as the whole params field.
     */
    static int timer(int key, int state, int ticks) { return cmd(key, 0, state, 2, ticks); }
    static int rowState(int key, int state, int level, int row, int value) {
        // Type 3. Level starts at bit 12, row at bit 4, and the value fills bits 0-3.
        return cmd(key, 0, state, 3, level << 12 | row << 4 | value);
    }
    static int shop(int key, int level) { return cmd(key, 0, 0, 4, level); }
    static int reshape(int key, int entity, int state, int strength, int facing) {
        // Type 5. Strength starts at bit 12 and facing sits in the low bits; entity goes to bit 27
        // through cmd.
        return cmd(key, entity, state, 5, strength << 12 | facing);
    }
    /** code 0 is money, code n is item n - 1. */
    static int give(int key, int state, int code, int amount) {
        // Type 6. The amount is stored plus 500 so that negatives fit: -5 becomes 495, and the ten
        // bits below code hold -500 to 523.
        return cmd(key, 0, state, 6, code << 10 | (amount + 500));
    }
    static int heroStat(int key, int state, int code, int value) {
        // Type 7. The value is stored plus 8000 in the 14 bits below code, so heroStat(7, 0, 13,
        // 150) stores 8150, and the range is -8000 to 8383.
        return cmd(key, 0, state, 7, code << 14 | (value + 8000));
    }
    static int anyRowState(int key, int state, int level, int row, int value) {
        // Type 8 orders its fields unlike rowState: level from bit 10, value from bit 5 and row in
        // bits 0-4.
        return cmd(key, 0, state, 8, level << 10 | value << 5 | row);
    }
    /**
     * Types 9 and 10 carry no params.
     */
    static int save(int key, int state) { return cmd(key, 0, state, 9, 0); }
    static int finish(int key, int state) { return cmd(key, 0, state, 10, 0); }
    /** Asks labels[label]; item is a code as in give. */
    static int ask(int key, int state, int label, int code, int price) {
        // Type 11. Label starts at bit 14, code fills bits 8-13 and price bits 0-7, so a price
        // runs 0 to 255.
        return cmd(key, 0, state, 11, label << 14 | code << 8 | price);
    }

    static final int[] GLOBAL_COMMANDS = { message(0, 0, 8), changeMap(0, 0, 3, 3, 0) };

    // ---- frame sets ----
    static int tile(int t, int dx, int dy) { return t << 20 | (dx + 512) << 10 | (dy + 512); }
    /**
     * Shared by every group call. A group's place in the list is its id, and head writes the list
     * in this order.
     */
    static final List<int[]> groups = new ArrayList<>();
    /**
     * Sets bit 31, which tile() words with tile indices below 2048 leave clear, and keeps the list
     * index below it, so the first call returns 0x80000000. Each call adds a new entry, even for
     * tiles already grouped.
     */
    static int group(int... entries) { groups.add(entries); return 0x80000000 | (groups.size() - 1); }

    /**
     * Frame set indices, in the order frameSets adds them.
     */
    static final int FS_HERO = 0, FS_SLIME = 1, FS_BAT = 2, FS_VILLAGER = 3, FS_SHOPKEEPER = 4,
        FS_CHEST = 5, FS_GATE = 6, FS_TREE = 7;
    /**
     * Action ids in map cells line up one ahead of this array: A_SLIME, 2, pairs with entry 1,
     * FS_SLIME, and A_GATE, 7, with entry 6, FS_GATE.
     */
    static final byte[] ACTION_FRAMES = {FS_HERO, FS_SLIME, FS_BAT, FS_VILLAGER, FS_SHOPKEEPER, FS_CHEST, FS_GATE};
    static final int A_SLIME = 2, A_BAT = 3, A_VILLAGER = 4, A_SHOPKEEPER = 5, A_CHEST = 6, A_GATE = 7;
    /**
     * The tree's top object 1 in the meadow legend lines up with entry 0 here.
     */
    static final byte[] TOP_FRAMES = {FS_TREE};

    static int frameFlags(int period, int type, int step, int halfWidth, int halfHeight) {
        // Period fills bits 0-3, type starts at bit 4, step at bit 10, half width at bit 16 and
        // half height at bit 24. The hero's frameFlags(2, 0, 4, 6, 6) is 2 | 4 << 10 | 6 << 16 | 6
        // << 24 = 0x06061002.
        return period | type << 4 | step << 10 | halfWidth << 16 | halfHeight << 24;
    }

    /** Animations by state for a body tile: idle, walk, attack, stunned, defeated, casting. */
    static int[][] bodyAnimations(int t, int dx, int dy) {
        // Each state is a list of tile words, one per step. Walk bobs up a pixel, attack lunges 3
        // and then 4 pixels along (dx, dy), stunned shifts a pixel right, and defeated sinks two
        // pixels.
        return new int[][] {
            {tile(t, 0, 0)},
            {tile(t, 0, 0), tile(t, 0, -1)},
            {tile(t, 0, 0), tile(t, dx * 3, dy * 3), tile(t, dx * 4, dy * 4)},
            {tile(t, 0, 0), tile(t, 1, 0)},
            {tile(t, 0, 0), tile(t, 0, 1), tile(t, 0, 2)},
            {tile(t, 0, 0), tile(t, 0, -1), tile(t, 0, 0)},
        };
    }

    /**
     * Each entry is a tile() word: the tile index from bit 20, with dx + 512 and dy + 512 in ten
     * bits each, so offsets run -512 to 511. Example: tile(T_FX, -10, 0) is 21 << 20 | 502 << 10 |
     * 512.
     */
    static int[][] effect() {
        // The first step is one group of five sparks in a cross, and the next two are a single
        // spark 8 and then 12 pixels up. Every call registers a fresh group.
        return new int[][] {{group(tile(T_FX, 0, 0), tile(T_FX, -10, 0), tile(T_FX, 10, 0), tile(T_FX, 0, -10),
            tile(T_FX, 0, 10)), tile(T_FX, 0, -8), tile(T_FX, 0, -12)}};
    }

    static List<int[][]> frameSets() {
        List<int[][]> sets = new ArrayList<>();
        // The hero's animation list is built in order. Facing f of state s is animation s * 4 + f
        // among the first 24, the 13 effects follow as 24 to 36, then the icons are 37 and the
        // portrait 38; withFlags later shifts each index up by one.
        List<int[]> hero = new ArrayList<>();
        // South, east, north, west: the facing order that values[13] uses in the tests.
        int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (int state = 0; state < 6; state++)
            for (int dir = 0; dir < 4; dir++)
                hero.add(bodyAnimations(T_HERO, dirs[dir][0], dirs[dir][1])[state]);
        for (int s = 24; s <= 36; s++)
            hero.add(effect()[0]);
        // Eighteen icon entries. Entries 8 to 17 start as the same plain icon, and entry 15 then
        // becomes the spark.
        int[] icons = new int[18];
        // the left part only: the middle is redrawn with the numbers, the right with the enemy bar
        icons[0] = tile(T_HUD, 19, -14);
        // The health and magic bars sit at dx 6 and 14, the x positions where ScreensTest finds
        // their colours.
        icons[1] = tile(T_HEALTH, 6, -14);
        icons[2] = tile(T_MAGIC, 14, -14);
        icons[3] = tile(T_VEDGE, 0, -20);
        icons[4] = tile(T_CORNER, -3, -26);
        icons[5] = tile(T_ICON, 47, -8);
        icons[6] = tile(T_ICON, -4, 6);
        icons[7] = group(tile(T_HOTKEY, 32, -20), tile(T_HOTKEY, 32, -9));
        for (int i = 8; i < 18; i++)
            icons[i] = tile(T_ICON, 0, 0);
        icons[15] = tile(T_SPARK, 4, 0);
        hero.add(icons);
        hero.add(new int[] {tile(T_PORTRAIT, 0, 0)});
        sets.add(withFlags(frameFlags(2, 0, 4, 6, 6), hero.toArray(new int[0][])));
        // A foe's attack lands at the end of its attack animation: the slime's 10 steps and the
        // bat's 12 at period 2 take about 1.2 and 1.4 seconds, time for a new hero to strike back.
        sets.add(withFlags(frameFlags(2, 1, 2, 6, 5), enemy(T_SLIME, 10)));
        sets.add(withFlags(frameFlags(2, 2, 3, 7, 5), enemy(T_BAT, 12)));
        // The villager and the shopkeeper share one set of flags, and each has a body animation
        // and a portrait animation.
        sets.add(withFlags(frameFlags(4, 7, 0, 6, 7), new int[][] {{tile(T_VILLAGER, 0, 0)}, {tile(T_PORTRAIT, 0, 0)}}));
        sets.add(withFlags(frameFlags(4, 7, 0, 6, 7), new int[][] {{tile(T_SHOPKEEPER, 0, 0)}, {tile(T_PORTRAIT, 0, 0)}}));
        // The chest and the gate each have two animations drawn from the same tile.
        sets.add(withFlags(frameFlags(4, 7, 0, 6, 5), new int[][] {{tile(T_CHEST, 0, 0)}, {tile(T_CHEST, 0, 0)}}));
        sets.add(withFlags(frameFlags(4, 6, 0, 8, 8), new int[][] {{tile(T_GATE, 0, 0)}, {tile(T_GATE, 0, 0)}}));
        sets.add(withFlags(0, new int[][] {{tile(T_TREE, 0, -4)}}));
        return sets;
    }

    /** An enemy's animations; its attack draws back for attack - 2 steps, then lunges. */
    static int[][] enemy(int t, int attack) {
        // Eight slots: the six body animations facing south, then the effect at 6 and the portrait
        // at 7.
        int[][] a = new int[8][];
        System.arraycopy(bodyAnimations(t, 0, 1), 0, a, 0, 6);
        a[2] = new int[attack];
        // For attack = 10, steps 0 to 7 sit 1 pixel up, step 8 is at i + 5 - attack = 3 pixels
        // down and step 9 at 4.
        for (int i = 0; i < attack; i++) a[2][i] = tile(t, 0, i < attack - 2 ? -1 : i + 5 - attack);
        a[6] = effect()[0];
        a[7] = new int[] {tile(T_PORTRAIT, 0, 0)};
        return a;
    }

    /** A frame set is stored as its flags in a one-int first row, then the animations. */
    static int[][] withFlags(int flags, int[][] animations) {
        // The set is one row longer than the animations, so animation a is set[a + 1] once the
        // flags sit in set[0].
        int[][] set = new int[animations.length + 1][];
        set[0] = new int[] {flags};
        System.arraycopy(animations, 0, set, 1, animations.length);
        return set;
    }

    // ---- maps ----
    /** Terrain pairs: tile, blocker bits (15 = the whole cell). Terrain value n is pair n. */
    static final short[] TERRAIN = {T_GRASS, 0, T_WALL, 15, T_WATER, 15, T_FLOOR, 0, T_WALL, 3};
    static final int GRASS = 1, WALL = 2, WATER = 3, FLOOR = 4, FENCE = 5;

    /**
     * One map table: labels are the texts its commands show, and commands are its script words.
     * Null labels are written as an empty array.
     */
    static class Table {
        String[] labels;
        int[] commands;
        Table(String[] labels, int... commands) { this.labels = labels; this.commands = commands; }
    }

    /**
     * A map in source form: rows is the grid with one character per cell, own is the map's table
     * and tables are the per-cell tables.
     */
    static class MapDef {
        String label;
        String[] rows;
        Table own;
        Table[] tables;
        /** For each character: terrain, top object, action id, table. */
        int[][] legend;
        /**
         * Character i of keys selects legend[i]. A row character missing from keys makes indexOf
         * return -1, and map() then fails with an index error.
         */
        String keys;
    }

    static int cell(int terrain, int top, int action, int table) {
        // Example: N in the meadow is GRASS, 0, A_VILLAGER, 1, which packs to 1 | 4 << 8 | 1 << 12
        // = 5121. Table numbers line up one ahead of tables, with 0 for none, so N's 1 is
        // tables[0].
        return terrain | top << 4 | action << 8 | table << 12;
    }

    /** Slimes of the given strength, back 800 updates after their defeat. */
    static Table slimes(int strength) {
        // Key 1 shapes the slime, key 2 starts an 800-tick timer, and key 8 shapes it again at the
        // same strength. Unlike the cave's h table, no gold is given.
        return new Table(null, reshape(1, 0, 0, strength, 4), timer(2, 0, 800), reshape(8, 0, 0, strength, 4));
    }

    static MapDef meadow() {
        MapDef m = new MapDef();
        m.label = "Meadow";
        m.rows = new String[] {
            "################",
            "#..............#",
            "#..T.....C..T..#",
            "#..............#",
            "#....N.....~~~.#",
            "#..........~~~.#",
            "#..H.......===.#",
            "#..............#",
            "#..............E",
            "#.....T........#",
            "#.s..........s.#",
            "#..............#",
            "#...T..........#",
            "#.......T......#",
            "#...........b..#",
            "################",
        };
        // Each character's legend row has the same index, from '#' at 0 to 'b' at 10.
        m.keys = "#.~=TNHCEsb";
        m.legend = new int[][] {
            {WALL, 0, 0, 0}, {GRASS, 0, 0, 0}, {WATER, 0, 0, 0}, {FENCE, 0, 0, 0}, {GRASS, 1, 0, 0},
            {GRASS, 0, A_VILLAGER, 1}, {GRASS, 0, A_SHOPKEEPER, 2}, {GRASS, 0, A_CHEST, 3},
            {GRASS, 0, 0, 4}, {GRASS, 0, A_SLIME, 6}, {GRASS, 0, A_BAT, 5},
        };
        m.own = new Table(null);
        // Meadow tables in legend order 1 to 6: villager, shop, chest, the east way out, bat and
        // slimes. The villager's key 7 in state 1 gives 30 gold, runs heroStat code 5 and sets row
        // 1 of level 0 to 2, and key 7 in state 2 then shows label 1.
        m.tables = new Table[] {
            new Table(new String[] {
                "@Good morning, little cat.\n^Where am I?\n@In the meadow. The cave lies east.\n"
                    + "@Take some coins, and learn to purr: it heals.",
                "@Good luck in the cave."},
                message(7, 1, 0), give(7, 1, 0, 30), heroStat(7, 1, 5, 1), rowState(7, 1, 0, 1, 2),
                message(7, 2, 1)),
            new Table(new String[] {"@Welcome to my shop!"}, message(7, 0, 0), shop(7, 1)),
            new Table(new String[] {"The chest is empty."},
                give(7, 1, 15, 1), give(7, 1, 9, 1), rowState(7, 1, 0, 3, 2), message(7, 2, 0)),
            new Table(null, changeMap(4, 1, 1, 8, 1)),
            new Table(null, reshape(1, 0, 0, 3, 4), give(2, 0, 0, 15)),
            slimes(4),
        };
        return m;
    }

    static MapDef cave() {
        MapDef m = new MapDef();
        m.label = "Cave";
        m.rows = new String[] {
            "################",
            "#......#.......#",
            "#.k....#...G...#",
            "#......#.......#",
            "#......#.......#",
            "#......#.S.....#",
            "#......#.......#",
            "#......#.....p.#",
            "E......g.......#",
            "#......#.......#",
            "#....t.#.......#",
            "#......#.......#",
            "#......#....h..#",
            "#......#.o...o.#",
            "#......#.......#",
            "################",
        };
        m.keys = "#.EktgGSpoh";
        m.legend = new int[][] {
            {WALL, 0, 0, 0}, {FLOOR, 0, 0, 0}, {FLOOR, 0, 0, 1}, {FLOOR, 0, A_VILLAGER, 2},
            {FLOOR, 0, A_VILLAGER, 4}, {FLOOR, 0, A_GATE, 3}, {FLOOR, 0, A_VILLAGER, 5},
            {FLOOR, 0, A_CHEST, 6}, {FLOOR, 0, A_CHEST, 7}, {FLOOR, 0, A_SLIME, 9}, {FLOOR, 0, A_BAT, 8},
        };
        // The cave's own table: key 0 shows label 0 and starts a 120-tick timer, and key 8 shows
        // label 1. ScriptsTest sees both on the first visit.
        m.own = new Table(new String[] {"A cold, dark cave.", "Water drips somewhere in the dark."},
            message(0, 0, 0), timer(0, 0, 120), message(8, 0, 1));
        // Cave tables in legend order 1 to 9: west way out, kitten, gate, toll keeper, Great Cat,
        // save stone, spring, the h piece and slimes. In the ask tables, key 9 runs on yes and key
        // 10 on no or too little gold, as ScriptsTest shows.
        m.tables = new Table[] {
            new Table(null, changeMap(4, 0, 14, 8, 3)),
            new Table(new String[] {"Give the kitten a Mint?", "@Thank you! Take this.", "@Mew..."},
                ask(7, 1, 0, 1, 1), message(9, 0, 1), give(9, 0, 12, 1), rowState(9, 0, 1, 2, 2),
                message(10, 0, 2), message(7, 2, 2)),
            new Table(null, reshape(1, 0, 1, 50, 0)),
            new Table(new String[] {"Pay 20 gold and I open the gate?", "@The gate is open.",
                    "@No gold, no gate.", "@Go on, then."},
                ask(7, 1, 0, 0, 20), anyRowState(9, 0, 1, 3, 2), rowState(9, 0, 1, 4, 2), message(9, 0, 1),
                message(10, 0, 2), message(7, 2, 3)),
            new Table(new String[] {"@You found me, little one!\n^The Great Cat!\n@Take my strength home with you."},
                message(7, 0, 0), heroStat(7, 0, 0, 1), finish(7, 0)),
            new Table(new String[] {"The stone glows: the game is saved."}, save(7, 0), message(7, 0, 0)),
            new Table(new String[] {"You toss 5 gold and a Sage leaf into the spring. You feel protected."},
                give(7, 0, 0, -5), give(7, 0, 2, -1), heroStat(7, 0, 13, 150), message(7, 0, 0)),
            new Table(null, reshape(1, 0, 0, 4, 4), give(2, 0, 0, 15), timer(2, 0, 100), reshape(8, 0, 0, 6, 4)),
            slimes(8),
        };
        return m;
    }

    // ---- writing ----
    static void utfArray(DataOutputStream out, String[] a) throws IOException {
        // A null array is written as length 0, the same as an empty one, so reading cannot tell
        // the two apart.
        if (a == null) { out.writeShort(0); return; }
        out.writeShort(a.length);
        for (String s : a) out.writeUTF(s);
    }
    static void intArray(DataOutputStream out, int[] a) throws IOException {
        // A two-byte count, then each value as four big-endian bytes, as DataOutputStream writes
        // them.
        if (a == null) { out.writeShort(0); return; }
        out.writeShort(a.length);
        for (int v : a) out.writeInt(v);
    }
    static void shortArray(DataOutputStream out, short[] a) throws IOException {
        if (a == null) { out.writeShort(0); return; }
        out.writeShort(a.length);
        for (short v : a) out.writeShort(v);
    }

    static byte[] table(String[] fields, Object[][] rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The table starts with the field count, the row count, the field names, and then one
        // descriptor int per field.
        out.writeShort(fields.length);
        out.writeShort(rows.length);
        for (String f : fields) out.writeUTF(f);
        // descriptor: type | int index << 8 | shift or string index << 16 | width << 24
        out.writeInt(0);
        for (int f = 1; f < fields.length; f++) out.writeInt(1 | (f - 1) << 8 | 32 << 24);
        // Next come the number of strings per row, 1, and the number of ints per row, fields - 1,
        // before the rows themselves.
        out.writeShort(1);
        out.writeShort(fields.length - 1);
        for (Object[] row : rows) {
            out.writeUTF((String) row[0]);
            // Every value after the name must be an Integer, and a row shorter than fields throws.
            for (int f = 1; f < fields.length; f++) out.writeInt((Integer) row[f]);
        }
        return b.toByteArray();
    }

    static byte[] spriteSet(short[] images, int[] frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // A sprite set is its image indices as shorts, followed by its frame words as ints.
        shortArray(out, images);
        intArray(out, frames);
        return b.toByteArray();
    }

    static byte[] map(MapDef m, short[] images) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Block order: label, image indices, the map's own table, layout bytes, five masks,
        // terrain pairs, top and action frame lists, tables, size, then the cells.
        out.writeUTF(m.label);
        shortArray(out, images);
        utfArray(out, m.own.labels);
        intArray(out, m.own.commands);
        // tileParams: [1] terrain, [2] top object, [3] action id and [4] table shifts; [6] column
        // x step, [7] column y step, [8] row y step, [9] row x step, [10], [11] cell size
        out.write(new byte[] {0, 0, 4, 8, 12, 0, 16, 0, 16, 0, 16, 16});
        for (int mask : new int[] {15, 15, 15, 63, 0}) out.writeInt(mask);
        // The count is of pairs, not shorts: ten shorts give 5.
        out.writeShort(TERRAIN.length / 2);
        for (short s : TERRAIN) out.writeShort(s);
        out.writeShort(TOP_FRAMES.length);
        out.write(TOP_FRAMES);
        out.writeShort(ACTION_FRAMES.length);
        out.write(ACTION_FRAMES);
        out.writeShort(m.tables.length);
        for (Table t : m.tables) {
            utfArray(out, t.labels);
            intArray(out, t.commands);
        }
        // Width, taken from the first row, and height are written as bytes, so each is at most
        // 255. Every row must be as long as the first for the cells to line up.
        out.writeByte(m.rows[0].length());
        out.writeByte(m.rows.length);
        for (String row : m.rows)
            for (char c : row.toCharArray()) {
                int[] l = m.legend[m.keys.indexOf(c)];
                out.writeInt(cell(l[0], l[1], l[2], l[3]));
            }
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        // An argument overrides the output directory; otherwise the path is relative to the
        // working directory.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // resimg.png: records of a short length and a PNG
        ByteArrayOutputStream imgs = new ByteArrayOutputStream();
        DataOutputStream imgOut = new DataOutputStream(imgs);
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            // Each image is filled with its single colour and encoded as a PNG in memory.
            BufferedImage img = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(IMAGES[i][2]));
            g.fillRect(0, 0, IMAGES[i][0], IMAGES[i][1]);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            // The offset is taken before the length prefix, so it points at the record's two-byte
            // size; size() is the count of bytes written so far.
            imageOffsets[i] = imgOut.size();
            // writeShort limits each PNG to 65535 bytes.
            imgOut.writeShort(png.size());
            imgOut.write(png.toByteArray());
        }

        // blocks that the section offsets point at
        List<byte[]> blocks = new ArrayList<>();
        // The block order fixes the offsets used below: 0 items, 1 skills, 2 to 4 the splash,
        // title and UI sprite sets, 5 and 6 the meadow and the cave.
        blocks.add(table(ITEM_FIELDS, ITEMS));
        blocks.add(table(SKILL_FIELDS, SKILLS));
        // These three groups are made first, so they take ids 0, 1 and 2, ahead of the frame set
        // groups.
        int ui = group(tile(T_CORNER, -2, -2), tile(T_CORNER, 2, -2), tile(T_CORNER, 2, 2), tile(T_CORNER, -2, 2),
            tile(T_HEDGE, 0, -2), tile(T_VEDGE, -2, 0));
        int marks = group(tile(T_MARK, 4, -3), tile(T_MARK, 4, -3), tile(T_MARK, -4, -3), tile(T_MARK, -4, -3));
        int arrows = group(tile(T_ARROW, -3, 0), tile(T_ARROW, 3, 0));
        blocks.add(spriteSet(new short[] {0}, new int[] {tile(T_SPLASH, 0, 0)}));
        blocks.add(spriteSet(new short[] {1}, new int[] {tile(T_TITLE, 0, 0)}));
        // The UI set draws from images 2 and 3, with three group frames and the digit tile.
        blocks.add(spriteSet(new short[] {2, 3}, new int[] {ui, marks, arrows, tile(T_DIGIT, 2, 3)}));
        // frameSets must run before head, because it adds the groups that head writes.
        List<int[][]> sets = frameSets();
        blocks.add(map(meadow(), new short[] {4, 5, 6, 7}));
        blocks.add(map(cave(), new short[] {5, 20, 21}));

        // the head: everything up to the blocks, written twice so the offsets are known
        byte[] head = head(new int[6][], imageOffsets, sets);
        int[] blockOffsets = new int[blocks.size()];
        // Offsets count from the start of res.png: 4 bytes for the first word, then the head, then
        // each block in turn.
        int at = 4 + head.length;
        for (int i = 0; i < blocks.size(); i++) {
            blockOffsets[i] = at;
            at += blocks.get(i).length;
        }
        // Section 1 points at the two tables, 3 at the images in resimg.png, 4 at the three sprite
        // sets and 5 at the two maps. Sections 0 and 2 are written empty.
        int[][] sections = {
            null,
            {blockOffsets[0], blockOffsets[1]},
            null,
            imageOffsets,
            {blockOffsets[2], blockOffsets[3], blockOffsets[4]},
            {blockOffsets[5], blockOffsets[6]},
        };
        head = head(sections, imageOffsets, sets);

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(res);
        // First word: the section count 6 in the top byte, bit 23 set, and the total size below
        // it, so the size must stay under 2^23.
        out.writeInt(sections.length << 24 | 1 << 23 | at);
        out.write(head);
        for (byte[] block : blocks) out.write(block);
        // This holds only if the head kept the same length in both passes and the blocks were
        // written in the order their offsets were counted.
        if (res.size() != at) throw new IllegalStateException("size " + res.size() + " != " + at);

        try (FileOutputStream f = new FileOutputStream(new File(dir, "res.png"))) { f.write(res.toByteArray()); }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "resimg.png"))) { f.write(imgs.toByteArray()); }
        System.out.println("res.png " + res.size() + " bytes, resimg.png " + imgs.size() + " bytes");
    }

    /**
     * Writes the six section arrays, the id string, TEXTS, GLOBAL_COMMANDS, the tiles, the groups,
     * the frame sets and the screen size block. In main's first pass every section entry is null.
     */
    static byte[] head(int[][] sections, int[] imageOffsets, List<int[][]> sets) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int i = 0; i < 6; i++) {
            int[] s = sections[i];
            // before the offsets are known, arrays of the final length stand in
            if (s == null && i == 1) s = new int[2];
            if (s == null && i == 3) s = imageOffsets;
            if (s == null && i == 4) s = new int[3];
            if (s == null && i == 5) s = new int[2];
            intArray(out, s);
        }
        out.writeUTF("catmid");
        utfArray(out, TEXTS);
        intArray(out, GLOBAL_COMMANDS);
        out.writeShort(TILES.length);
        for (int[] t : TILES) {
            // Each tile is two ints. The first holds the image index in the top byte and two
            // 12-bit fields of 2048; the second is width << 12 | height, so the tree tile {7, 14,
            // 20} gives 57364.
            out.writeInt(t[0] << 24 | 2048 << 12 | 2048);
            out.writeInt(t[1] << 12 | t[2]);
        }
        out.writeShort(groups.size());
        // Each group is written as a counted int array, in id order.
        for (int[] g : groups) intArray(out, g);
        out.writeByte(sets.size());
        for (int[][] set : sets) {
            // Each set is written as its flags, an animation count in one byte, and then each
            // animation; the hero's 39 animations fit in that byte.
            out.writeInt(set[0][0]);
            out.writeByte(set.length - 1);
            for (int a = 1; a < set.length; a++) intArray(out, set[a]);
        }
        // screen size block: flags, width, height, key pairs. The emulator puts the canvas Command
        // on its right soft key, where it acts as the left one, so '*' (42) stands in as the
        // right soft key (-7).
        out.writeByte(0);
        out.writeShort(W);
        out.writeShort(H);
        // The count of key pairs, which must match the bytes that follow.
        out.writeByte(1);
        out.write(new byte[] {42, -7});
        return b.toByteArray();
    }
}
