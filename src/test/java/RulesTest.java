/*
 * Checks the game's rules from outside through Phone. Each test starts the game headless, usually
 * goes into a level with inLevel, then calls the game's methods or edits its tables by reflection
 * and compares fields with fixed numbers. Objects are always read through the phone that made
 * them, so the tests that start a second or third phone (crusher, boss) ask that phone. The
 * package test writes a file beside the game's classes and removes it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules the stage jobs rest on: tile codes, zones and bounds, the camera, a level's build and hit boxes. */
public class RulesTest {

    /**
     * enterLevel unlocks the stages first, so any stage index can be entered from the main menu.
     */
    static Phone inLevel(int stage, int level) throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(stage, level);
        return p;
    }

    /**
     * Arguments go to tileValueAt as row, then column; the test below shows they are not
     * interchangeable.
     */
    static int tile(Phone p, int row, int col) throws Exception {
        return ((Integer) p.call("TileMap", "tileValueAt", row, col)).intValue();
    }

    @Test
    public void tileCodesAreReadRowFirstAndOutsideTheMapThereIsNoGround() throws Exception {
        // Row 4, column 30 holds 6, but row 30, column 4 and row 5, column 30 give -1, as do a
        // negative row and column 50. getAltTileValue instead gives 0 outside the map, for example
        // at (99, -1).
        Phone p = inLevel(2, 1);
        assertEquals(0, tile(p, 11, 0));
        assertEquals(6, tile(p, 4, 30));
        assertEquals(-1, tile(p, 30, 4));
        assertEquals(-1, tile(p, 5, 30));
        assertEquals(-1, tile(p, -1, 0));
        assertEquals(-1, tile(p, 0, 50));
        assertEquals(92, ((Integer) p.call("TileMap", "getAltTileValue", 5, 12)).intValue());
        assertEquals(0, ((Integer) p.call("TileMap", "getAltTileValue", 12, 5)).intValue());
        assertEquals(0, ((Integer) p.call("TileMap", "getAltTileValue", 99, -1)).intValue());
    }

    @Test
    public void registerGivesTheZoneHoldingTheGroundPointAndBoundsInsideIt() throws Exception {
        // Outside a level, register puts the hero in zone 0 and leaves the minX of 5 set just
        // before it untouched.
        Phone p = Phone.atMainMenu();
        Object map = p.get("MainCanvas", "tileMap");
        Object hero = p.hero();
        p.set(hero, "minX", 5);
        assertEquals(0, ((Integer) p.invoke(map, "register", hero)).intValue());
        assertEquals(5, p.num(hero, "minX"));
        p.enterLevel(0, 0);
        Object far = ((Vector) ((Object[]) p.get(p.battle(), "teams"))[1]).get(0);
        // In 0-0 an enemy of team 1 registers into zone 1 and gets that zone's bounds. maxX is the
        // zone's right edge less 24 less 1, so 960 gives 935. The hero's 455 follows the same rule
        // from 480.
        assertEquals(1, ((Integer) p.invoke(map, "register", far)).intValue());
        assertEquals(0, p.num(far, "minX"));
        assertEquals(960 - 24 - 1, p.num(far, "maxX"));
        assertEquals(0, p.num(far, "minY"));
        assertEquals(287, p.num(far, "maxY"));
        assertEquals(455, p.num(hero, "maxX"));
    }

    @Test
    public void advancingTakesTheNextZoneAndItsBoundsUntilTheLast() throws Exception {
        // Level 0-1 has three zones. The first advance gives zone right 840 and hero maxX 840 - 24
        // - 1 = 815, sets regroupPending and clears fightEnabled. The second advance still
        // succeeds; the third returns false and leaves currentTeam at 2.
        Phone p = inLevel(0, 1);
        Object map = p.get("MainCanvas", "tileMap");
        assertTrue((Boolean) p.invoke(map, "advanceZone"));
        assertEquals(1, p.num("TileMap", "currentTeam"));
        assertEquals(1, p.num(p.hero(), "zoneIndex"));
        assertEquals(840, p.num("TileMap", "zoneRight"));
        assertEquals(840 - 24 - 1, p.num(p.hero(), "maxX"));
        assertTrue(p.flag(map, "regroupPending"));
        assertFalse(p.flag("TileMap", "fightEnabled"));
        assertTrue((Boolean) p.invoke(map, "advanceZone"));
        assertFalse((Boolean) p.invoke(map, "advanceZone"));
        assertEquals(2, p.num("TileMap", "currentTeam"));
    }

    @Test
    public void theCameraStaysInsideTheZoneAndTheMap() throws Exception {
        Phone p = inLevel(0, 0);
        Object map = p.get("MainCanvas", "tileMap");
        // The view is clamped to at least 0. It is also clamped to at most the map size less the
        // view size: 480 - 240 = 240 across and 288 - 280 = 8 down.
        p.invoke(map, "setViewPosition", -50, -50);
        assertEquals(0, p.num("TileMap", "viewX"));
        assertEquals(0, p.num("TileMap", "viewY"));
        p.invoke(map, "setViewPosition", 2000, 2000);
        assertEquals(480 - 240, p.num("TileMap", "viewX"));
        assertEquals(288 - 280, p.num("TileMap", "viewY"));
    }

    @Test
    public void aLevelIsBuiltWithItsTeamsObjectsAndCrusher() throws Exception {
        // Level 0-2 has no crusher. Its branch exit carries one actor and sets branchLevelIndex to
        // 3.
        Phone p = inLevel(0, 2);
        Object[] teams = (Object[]) p.get(p.battle(), "teams");
        assertEquals(2, teams.length);
        assertEquals("GirlSprite", ((Vector) teams[0]).get(0).getClass().getName());
        assertEquals("Creature", ((Vector) teams[1]).get(0).getClass().getName());
        assertEquals(2, ((Vector) p.get(p.battle(), "backObjects")).size());
        Object exit = ((Vector) p.get(p.battle(), "branchExits")).get(0);
        assertEquals(1, ((Vector) p.get(exit, "actors")).size());
        assertEquals(3, p.num("TileMap", "branchLevelIndex"));
        assertFalse(p.flag("TileMap", "crusherPlaced"));

        Phone crusher = inLevel(1, 1);
        // In 1-1 the crusher belongs to team 1 and is the first of the back objects.
        Object stage = crusher.get(crusher.battle(), "crusher");
        assertNotNull(stage);
        assertEquals(1, crusher.num(stage, "team"));
        assertTrue(crusher.flag("TileMap", "crusherPlaced"));
        assertSame(stage, ((Vector) crusher.get(crusher.battle(), "backObjects")).get(0));

        // the boss of 2-3 fights at the top level, its energy reckoned at that level
        Phone boss = inLevel(1, 2);
        // Keeps the last elite Creature found in any team.
        Object creature = null;
        for (Object team : (Object[]) boss.get(boss.battle(), "teams")) {
            for (Object foe : ((Vector) team).toArray()) {
                if (foe.getClass().getName().equals("Creature") && boss.flag(foe, "elite")) {
                    creature = foe;
                }
            }
        }
        assertEquals(4, boss.num(creature, "level"));
        int[] hp = (int[]) boss.get("GameConstants", "HP_TABLE");
        // maxEnergy is the table value for its type plus 20 per level; at level 4 that adds 80.
        assertEquals(hp[boss.num(creature, "typeIndex")] + 4 * 20, boss.num(creature, "maxEnergy"));
    }

    /** 2-2 with rows 8 and 9 of one level and a step edge in row 8: a jump to the left comes down on the edge. */
    @Test
    public void aJumpComingDownOnAStepEdgeLandsOnTheEdge() throws Exception {
        // groundCodes holds 50 codes per row, so 8 * 50 + 1 is row 8, column 1.
        Phone p = inLevel(2, 1);
        byte[] ground = (byte[]) p.get("TileMap", "groundCodes");
        ground[8 * 50 + 1] = 2;
        ground[8 * 50 + 2] = 99;
        Object hero = p.hero();
        p.invoke(hero, "setPosition", 100, 220);
        // Three frames let the hero settle at (100, 220) before '1' starts the jump; state 6 must
        // come within 20 frames.
        p.frames(3);
        p.press('1');
        p.frameUntil(hero, "state", 6, 20);
        // Both the ground point and the body's bottom end on the top of row 8: 8 * 24 = 192.
        assertEquals(8 * 24, p.num(hero, "groundY"));
        assertEquals(8 * 24, p.num(hero, "bodyY") + p.num(hero, "bodyHeight"));
    }

    @Test
    public void walkingUpOrDownTakesTheTilesUnderTheRightEdgeToo() throws Exception {
        Phone p = inLevel(2, 1);
        Class<?>[] fighter = {int.class, int.class, int.class, boolean.class, boolean.class};
        // a cat walking up with a slope edge under its right edge is pushed back down, though the ground ends
        // left of it
        byte[] ground = (byte[]) p.get("TileMap", "groundCodes");
        // The cat stands at x 130, column 5, with column 4 cleared and code 42 in column 6 under
        // its right edge. Moving up by 2 still ends at groundY 9 * 24 + 7 = 223.
        ground[9 * 50 + 4] = -1;
        ground[9 * 50 + 6] = 42;
        Object cat = p.type("Cat").getConstructor(fighter).newInstance(5 * 24 + 10, 9 * 24 + 5, 0, false, false);
        p.set(cat, "moveDir", (byte) 0);
        p.invoke(cat, "move", 0, -2);
        assertEquals(9 * 24 + 3 + 4, p.num(cat, "groundY"));
        // a girl walking down onto the ladder under her right edge takes it with her bounds
        Object girl = p.type("Girl").getConstructor(fighter).newInstance(11 * 24 + 20, 6 * 24 + 6, 0, false, false);
        p.set(girl, "moveDir", (byte) 1);
        p.invoke(girl, "moveBy", 0, 2);
        assertEquals(16, p.num(girl, "state"));
        assertEquals(12 * 24, p.num(girl, "bodyX"));
        assertEquals(6 * 24, p.num(girl, "bodyY") + p.num(girl, "bodyHeight"));
    }

    @Test
    public void aPackageGivesEachAskedEntryWhateverItsSize() throws Exception {
        Phone p = Phone.atMainMenu();
        // a large picture, then a small one, in a package beside the game's files, where the phone finds it
        File file = new File(new File(p.loader.getResource("MainMidlet.class").toURI()).getParentFile(), "large.pkg");
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            // The layout is a UTF header, an entry count, and a name and length per entry,
            // followed by the entries' bytes in the same order.
            out.writeUTF("PKG0");
            out.writeInt(2);
            out.writeUTF("big");
            out.writeInt(40000);
            out.writeUTF("small");
            out.writeInt(3);
            out.write(new byte[40000]);
            out.write(new byte[] {1, 2, 3});
            out.close();
            // The names are asked in the reverse of file order, and the result follows the asked
            // order: "small" at index 0 and the 40000-byte "big" at index 1.
            byte[][] entries = (byte[][]) p.call("ImageLoader", "readPackageEntries", "/large.pkg", new String[] {"small", "big"});
            assertEquals("[1, 2, 3]", Arrays.toString(entries[0]));
            assertEquals(40000, entries[1].length);
        } finally {
            file.delete();
        }
    }

    @Test
    public void hitBoxesAreCountedByTypeAndMirrorWithTheSprite() throws Exception {
        Phone p = Phone.atMainMenu();
        Object data = p.call("ResourceLoader", "load", "/hero_0.ct");
        // For the same data and 17, the count depends on the third and fourth arguments: 0 with
        // (0, 1), 1 with (1, 1) and (1, 0).
        assertEquals(0, ((Integer) p.call("ResourceLoader", "countHitBoxes", data, 17, 0, 1)).intValue());
        assertEquals(1, ((Integer) p.call("ResourceLoader", "countHitBoxes", data, 17, 1, 1)).intValue());
        assertEquals(1, ((Integer) p.call("ResourceLoader", "countHitBoxes", data, 17, 1, 0)).intValue());
        assertEquals(0, ((Integer) p.call("ResourceLoader", "countHitBoxes", data, 14, 0, 0)).intValue());
        int[] box = new int[4];
        p.call("ResourceLoader", "fillHitBoxes", data, 17, 1, 1, 0, 100, 200, false, false, box);
        assertEquals("[100, 147, 48, 20]", java.util.Arrays.toString(box));
        // With the first flag set, the box's first value becomes 100 - 48 = 52, mirrored about the
        // anchor x of 100; the other three values are unchanged.
        p.call("ResourceLoader", "fillHitBoxes", data, 17, 1, 1, 0, 100, 200, true, false, box);
        assertEquals("[52, 147, 48, 20]", java.util.Arrays.toString(box));
        p.call("ResourceLoader", "fillHitBoxes", data, 17, 1, 0, 0, 100, 200, false, true, box);
        assertEquals("[88, 200, 24, 70]", java.util.Arrays.toString(box));
    }
}
