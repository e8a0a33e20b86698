/*
 * Checks Unit's movement, combat and experience rules on small hand-built maps with every roll
 * pinned to one chosen value. A single battle canvas is started once for its tables, and
 * BattleCanvas.random is swapped for a FixedRandom until all tests finish. Before each test the
 * terrain costs are reset and the roll goes back to 0. Each test builds a fresh TileMap with map()
 * before placing units with unit(), since unit() writes into that map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Unit: move area, paths, hit and critical rolls, damage and level-up arithmetic.
 */
public class UnitRulesTest extends GameDriver {

    /** Gives every roll the same value, so a rule's outcome is fixed. */
    static final class FixedRandom extends Random {
        /**
         * The value every roll returns; tests set it just before the call whose outcome it should
         * decide.
         */
        int value;

        /**
         * Only the no-argument nextInt is overridden, so a rule sees the fixed value only if it
         * rolls through this method.
         */
        public int nextInt() {
            return this.value;
        }
    }

    /**
     * Canvas from one emulator start, kept for its terrain table and tile renderer. Tests
     * overwrite the terrain table, so each test must reset it first.
     */
    private static BattleCanvas tables;
    private static final FixedRandom ROLL = new FixedRandom();
    /**
     * The canvas's own random source, held so restore() can put it back for later test classes.
     */
    private static Random saved;
    private TileMap map;

    @BeforeClass
    public static void emulator() {
        clearRecords();
        tables = start();
        stop();
        // Saved before the swap, so the original is not lost.
        saved = BattleCanvas.random;
        BattleCanvas.random = ROLL;
    }

    @AfterClass
    public static void restore() {
        BattleCanvas.random = saved;
    }

    @Before
    public void costs() {
        // terrain 0, 1 and 2 cost 1, 2 and 3 to enter
        tables.terrainTable = new int[][] {{1, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0}};
        // Resets the roll so a value left over from an earlier test cannot change the next one.
        ROLL.value = 0;
    }

    /** A map from rows of terrain digits, y = 0 first. */
    private void map(String[] rows) {
        // Each call replaces the map, so units placed before are gone.
        this.map = new TileMap(BattleCanvas.resources, tables);
        this.map.width = rows[0].length();
        this.map.height = rows.length;
        // Terrain is indexed [x][y], so a row string gives the x positions for one y.
        this.map.terrain = new byte[this.map.width][this.map.height];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < this.map.width; x++) {
                // A digit picks a row of the terrain table; with the table from costs(), '2' costs
                // 3 to enter.
                this.map.terrain[x][y] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        // Entities are set up after width and height, which must already be known here.
        this.map.initEntities();
        Unit.initialize(this.map, 3, 8);
    }

    private Unit unit(int side, boolean ignoreTerrain, int moveRange, int x, int y) {
        // The id x * 10 + y differs for each tile on these small maps. The flag passes as 1 or 0,
        // and the unit is then placed on its own tile.
        Unit u = new Unit(x * 10 + y, 0, "u", 0, 0, 10, 20, 0, 1, side, tables.tileRenderer, ignoreTerrain ? 1 : 0, moveRange,
            12, 10, 20, 8, 2, 1, 3, 1, 5, 5, 4, 0, 100, 1, x, y, 4, false);
        this.map.setEntity(x, y, u);
        return u;
    }

    private static boolean contains(Vector tiles, int x, int y) {
        for (int i = 0; i < tiles.size(); i++) {
            // Each tile is an int[] holding x at index 0 and y at index 1.
            int[] t = (int[]) tiles.elementAt(i);
            if (t[0] == x && t[1] == y) {
                return true;
            }
        }
        return false;
    }

    private static String route(Vector path) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            int[] t = (int[]) path.elementAt(i);
            b.append('(').append(t[0]).append(',').append(t[1]).append(')');
        }
        return b.toString();
    }

    @Test
    public void pathDownGoesThroughTheTileWithTheMostMoveLeft() {
        // Unit on (3,4), move range 5.
        map(new String[] {"01112", "01111", "11002", "11222", "00112"});
        Unit u = unit(1, false, 5, 3, 4);
        assertTrue(contains(u.getMoveRange(), 2, 3));
        u.setPath(2, 3);
        // Going left, entering (2,4) costs 2 and (2,3) costs 3, which uses all 5 points. Going up
        // first through (3,3) costs 3 + 3 = 6 and is out of range.
        assertEquals("(3,4)(2,4)(2,3)", route(u.path));
    }

    @Test
    public void moveAreaPaysTerrainUnlessTheUnitMovesFreely() {
        map(new String[] {"02000"});
        Vector area = unit(1, false, 3, 0, 0).getMoveRange();
        assertTrue(contains(area, 1, 0));
        assertFalse("3 + 1 is more than 3", contains(area, 2, 0));
        assertTrue("the start tile comes first", ((int[]) area.elementAt(0))[0] == 0);
        map(new String[] {"02000"});
        // A unit that moves freely pays 1 per tile whatever the terrain, so 3 points reach x = 3
        // but not x = 4.
        area = unit(1, true, 3, 0, 0).getMoveRange();
        assertTrue(contains(area, 3, 0));
        assertFalse(contains(area, 4, 0));
    }

    @Test
    public void sameSideUnitsAreCrossedButNotReturnedOtherSidesBlock() {
        map(new String[] {"0000"});
        Unit u = unit(1, false, 3, 0, 0);
        unit(1, false, 3, 1, 0);
        // The area is computed from the current map's occupants, so units must be placed before
        // this call.
        Vector area = u.getMoveRange();
        assertFalse(contains(area, 1, 0));
        assertTrue(contains(area, 2, 0));
        map(new String[] {"0000"});
        u = unit(1, false, 3, 0, 0);
        unit(2, false, 3, 1, 0);
        area = u.getMoveRange();
        assertFalse(contains(area, 1, 0));
        assertFalse(contains(area, 2, 0));
    }

    @Test
    public void pathToAnOccupiedOrUnreachedTileIsRefused() {
        map(new String[] {"0000"});
        Unit u = unit(1, false, 1, 0, 0);
        unit(1, false, 1, 1, 0);
        u.getMoveRange();
        // setPath relies on the area computed by getMoveRange above; a refused goal leaves path
        // null.
        u.setPath(1, 0);
        assertNull(u.path);
        u.setPath(2, 0);
        assertNull(u.path);
    }

    @Test
    public void moveToCutsTheRouteAtTheMoveRangeAndDropsOccupiedEnds() {
        map(new String[] {"0010000"});
        // Side 2 heads for a side-1 unit on (6,0). The route stops where the points run out, not
        // next to the goal.
        Unit u = unit(2, false, 3, 0, 0);
        unit(1, false, 1, 6, 0);
        u.moveTo(6, 0);
        // (2,0) costs 2, so with 3 points the unit stops there; the goal's neighbour is (5,0).
        assertEquals("(0,0)(1,0)(2,0)", route(u.path));
        map(new String[] {"0000000"});
        u = unit(2, false, 2, 0, 0);
        unit(2, false, 1, 2, 0);
        unit(1, false, 1, 6, 0);
        u.moveTo(6, 0);
        assertEquals("an ally's tile is crossed but not ended on", "(0,0)(1,0)", route(u.path));
    }

    @Test
    public void hitChanceWeighsAccuracyAndClassThreeUsesRank() {
        map(new String[] {"00"});
        Unit a = unit(1, false, 1, 0, 0);
        Unit b = unit(2, false, 1, 1, 0);
        // (100 * 10 + 80 * 10) / 21 = 85
        ROLL.value = 84;
        // A roll below the chance hits and a roll equal to it misses, so 84 hits and 85 misses.
        assertTrue(a.rollHit(b));
        ROLL.value = 85;
        assertFalse(a.rollHit(b));
        a.unitClass = 3;
        b.rank = 4;
        // 80 - 5 * 4 = 60
        ROLL.value = 59;
        assertTrue(a.rollHit(b));
        ROLL.value = 60;
        assertFalse(a.rollHit(b));
    }

    @Test
    public void criticalOnlyBelowAQuarterOfMaxHp() {
        map(new String[] {"0"});
        Unit u = unit(1, false, 1, 0, 0);
        u.rank = 2;
        // Max HP is 20, so a quarter is 5. HP of 5 is not below it, so no critical is possible
        // whatever the roll.
        u.currentHp = 5;
        assertFalse(u.rollCritical());
        u.currentHp = 4;
        ROLL.value = 49;
        assertTrue(u.rollCritical());
        ROLL.value = 50;
        assertFalse(u.rollCritical());
    }

    @Test
    public void damageRollsAroundTheStatAndStrikeTakesItOffHp() {
        map(new String[] {"00"});
        Unit a = unit(1, false, 1, 0, 0);
        Unit b = unit(2, false, 1, 1, 0);
        b.attack = 7;
        // 12 * 20 / (8 * 5 + 1) = 5, from 4 to 5
        assertEquals(4, a.computeDamage(b, false));
        // Rolls 0, 1 and 2 give 4, 5 and 4, so the roll cycles over the two values from 4 to 5.
        ROLL.value = 1;
        assertEquals(5, a.computeDamage(b, false));
        ROLL.value = 2;
        assertEquals(4, a.computeDamage(b, false));
        // tripled: 720 / 41 = 17, from 15 to 18
        ROLL.value = 0;
        assertEquals(15, a.computeDamage(b, true));
        a.unitClass = 3;
        a.defense = 20;
        b.defense = 3;
        // by defense: 20 * 20 / (4 * 5 + 1) = 19, from 17 to 20
        assertEquals(17, a.computeDamage(b, false));
        // With the second argument false, strike deals nothing and HP stays 20.
        assertEquals(0, a.strike(b, false, false));
        assertEquals(20, b.currentHp);
        assertEquals(17, a.strike(b, true, false));
        assertEquals(3, b.currentHp);
        assertFalse(b.isDead());
        a.strike(b, true, false);
        assertTrue(b.isDead());
    }

    @Test
    public void experienceAndLevelUpArithmetic() {
        map(new String[] {"00"});
        Unit a = unit(1, false, 1, 0, 0);
        Unit b = unit(2, false, 1, 1, 0);
        assertEquals(60, a.experienceToNext);
        // 60 * 10 * 100 / 4001 = 14; a kill of 20 HP gives (120000 + 120000) / 4001 = 59
        a.gainExperience(10, b);
        assertEquals(14, a.experience);
        a.gainExperience(20, b);
        assertEquals(14 + 59, a.experience);
        b.level = 3;
        a.experience = 0;
        a.gainExperience(10, b);
        // two levels up: (50 + 30) * 10 * 160 / 4001 = 31
        assertEquals(31, a.experience);
        // chances 5, 5, 4 and 0: a roll of 50 grows the first two by one more
        ROLL.value = 50;
        // Experience 130 is the total needed for level 3, so one check raises the unit from level
        // 1 to 3.
        a.experience = 60 + 70;
        int[] first = a.checkLevelUp();
        assertEquals(3, a.level);
        // Gains come back as one array for both levels. Attack and max HP each rise by 6 over
        // those two levels.
        assertArrayEquals(new int[] {3, 2, 3, 1}, first);
        assertEquals(60 + 70 + 80, a.experienceToNext);
        assertEquals(12 + 6, a.attack);
        assertEquals(20 + 6, a.maxHp);
        a.level = 5;
        a.recalcExperience();
        assertEquals(60 + 70 + 80 + 90 + 100, a.experienceToNext);
    }

    @Test
    public void growToLevelCountsExperienceAndHealCapsAtMax() {
        map(new String[] {"0"});
        Unit u = unit(1, false, 1, 0, 0);
        u.maxLevel = 3;
        // Growing to level 3 sets experience to that level's total, 60 + 70 = 130, which leaves
        // nothing to level up.
        u.growToLevel(true);
        assertEquals(3, u.level);
        assertEquals(60 + 70, u.experience);
        assertFalse(u.canLevelUp());
        u.maxHp = 25;
        u.currentHp = 5;
        // Here healing raises HP by 12. A second heal stops at the max HP of 25 instead of
        // reaching 29.
        u.heal(50);
        assertEquals(17, u.currentHp);
        u.heal(50);
        assertEquals(25, u.currentHp);
    }
}
