/*
 * End-to-end level tests built on the Phone harness. Each test starts its own Phone at the main
 * menu, enters a level given by two numbers, presses keys, steps frames and reads or writes fields
 * by name through reflection. Assertions check state numbers, positions, energy, scores and screen
 * pixels. faceToFace is shared by several combat tests, and the hire test reuses MenuTest.inTown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The stage jobs, each driven through MainMidlet as the phone starts it. */
public class LevelTest {

    @Test
    public void storyPagesTurnWithFiveAndPoundSkipsToTheLevel() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterStage(0);
        // State 3 shows the story pages. '5' turns a page, POUND skips to loading state 0, and
        // state 1 follows once the level is loaded.
        assertEquals(3, p.num(p.battle(), "state"));
        p.frames(200);
        p.press('5');
        assertEquals(1, p.num("BattleScene", "pageIndex"));
        p.press(Phone.POUND);
        assertEquals(0, p.num(p.battle(), "state"));
        assertTrue(p.flag("MainCanvas", "loadingScreen"));
        p.frameUntilLoaded(p.battle(), "state", 1);
        assertEquals(60, p.num(p.hero(), "groundX"));
        // The four enemies of the first level are counted across the foes list and team 1.
        assertEquals(4, p.foes().size() + ((Vector) ((Object[]) p.get(p.battle(), "teams"))[1]).size());
    }

    @Test
    public void cameraFollowsTheHeroAndPansToTheNextZone() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(0, 0);
        assertEquals(0, p.num("TileMap", "viewX"));
        p.hold(Phone.RIGHT, 30);
        // While the hero walks right, the camera keeps the hero's body 120 pixels from the left
        // edge of the view.
        assertEquals(p.num(p.hero(), "bodyX") - 120, p.num("TileMap", "viewX"));
        // 455 matches a zone right edge of 480 minus a 24-pixel ground width minus 1.
        assertEquals(455, p.num(p.hero(), "maxX"));
        p.clearZone(3000);
        assertEquals(1, p.num("TileMap", "currentTeam"));
        assertEquals(1, p.num(p.hero(), "zoneIndex"));
        assertEquals(960 - 24 - 1, p.num(p.hero(), "maxX"));
        Object map = p.get("MainCanvas", "tileMap");
        p.frames(10);
        // Ten frames after the pan, the arrow is showing; walking right moves the camera, and
        // setViewPosition clears the arrow.
        assertTrue(p.flag(map, "arrowShown"));
        p.hold(Phone.RIGHT, 20);
        assertFalse(p.flag(map, "arrowShown"));
        // The extra frame after the camera stops lets onResume set fightEnabled.
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        p.frame();
        assertTrue(p.flag("TileMap", "fightEnabled"));
    }

    @Test
    public void aPitCostsHealthAndPutsTheHeroBackAtItsEdge() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 2);
        Object hero = p.hero();
        // Walking right from x 300 drops the hero into the pit, state 49, costing 15 of its 200
        // energy. The hero comes back left of column 14 on the same row, y 230.
        p.invoke(hero, "setPosition", 300, 230);
        p.hold(Phone.RIGHT, 12);
        p.frameUntil(hero, "state", 49, 30);
        assertEquals(185, p.num(hero, "energy"));
        p.frameUntil(hero, "state", 0, 30);
        assertTrue(p.num(hero, "groundX") < 14 * 24);
        assertEquals(230, p.num(hero, "groundY"));
    }

    @Test
    public void theLadderLeadsUpToTheWalkwayAndTheLedgeDropsBack() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 1);
        Object hero = p.hero();
        // Column 12 plus 2 pixels stands on the ladder. UP enters climb state 16, and the climb
        // ends on the walkway: tile row 4, tileType 6. Walking right and holding DOWN drops the
        // hero to row 6, tileType 5.
        p.invoke(hero, "setPosition", 12 * 24 + 2, 160);
        p.hold(Phone.UP, 1);
        assertEquals(16, p.num(hero, "state"));
        while (p.num(hero, "state") == 16) {
            p.hold(Phone.UP, 1);
        }
        assertEquals(6, p.num(hero, "tileType"));
        assertEquals(4, p.num(hero, "groundY") / 24);
        p.hold(Phone.RIGHT, 3);
        p.hold(Phone.DOWN, 6);
        p.frames(20);
        assertEquals(5, p.num(hero, "tileType"));
        assertEquals(6, p.num(hero, "groundY") / 24);
    }

    @Test
    public void theHeroWalksJumpsAndChainsFiveAttacks() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 2);
        Object hero = p.hero();
        // Holding DOWN for five frames reaches y 240. '3' jumps right to x 120 and '1' jumps back
        // to 60. Five presses of '5' give attack state 47 with sprite sequences 17, 18, 19, 21,
        // 22.
        p.hold(Phone.DOWN, 5);
        assertEquals(240, p.num(hero, "groundY"));
        p.frame();
        p.press('3');
        p.frameUntil(hero, "state", 0, 40);
        assertEquals(120, p.num(hero, "groundX"));
        p.press('1');
        p.frameUntil(hero, "state", 0, 40);
        assertEquals(60, p.num(hero, "groundX"));
        int[] combo = {17, 18, 19, 21, 22};
        for (int i = 0; i < 5; i++) {
            p.press('5');
            assertEquals(47, p.num(hero, "state"));
            assertEquals(combo[i], p.num(p.get(hero, "sprite"), "sequence"));
            p.frameUntil(hero, "state", 0, 20);
        }
    }

    /** The hero right beside the first enemy of 1_1, both facing each other. */
    static Object faceToFace(Phone p) throws Exception {
        // One RIGHT press makes the hero face the foe 20 pixels away; the second setPosition
        // undoes the step that the press took.
        p.enterLevel(0, 0);
        Object hero = p.hero();
        Object foe = p.foes().get(0);
        p.invoke(foe, "setPosition", 200, 220);
        p.invoke(hero, "setPosition", 180, 220);
        p.hold(Phone.RIGHT, 1);
        p.frame();
        p.invoke(hero, "setPosition", 180, 220);
        return foe;
    }

    @Test
    public void finishersAfterOneToFourAttacksLaunchKnockAwayHitHardAndFlatten() throws Exception {
        // The reaction is indexed by the number of attacks before '7'. For the 98 and 99 launches,
        // knockdown state 10 is also accepted.
        int[] reaction = {99, 98, 9, 100};
        for (int attacks = 1; attacks <= 4; attacks++) {
            Phone p = Phone.atMainMenu();
            Object foe = faceToFace(p);
            for (int i = 0; i < attacks; i++) {
                p.press('5');
                p.frameUntil(p.hero(), "state", 0, 20);
            }
            Vector<Integer> states = new Vector<Integer>();
            p.press('7');
            for (int i = 0; i < 6; i++) {
                states.add(p.num(foe, "state"));
                p.frame();
            }
            assertTrue(attacks + " attacks: " + states, states.contains(reaction[attacks - 1])
                    || reaction[attacks - 1] >= 98 && states.contains(10));
        }
    }

    @Test
    public void aParalysedEnemyIsGrabbedAndThrownIntoAnother() throws Exception {
        Phone p = Phone.atMainMenu();
        Object foe = faceToFace(p);
        Object hero = p.hero();
        Object other = p.foes().get(1);
        p.press('7');
        // State 20 is the paralysed foe. The second enemy is placed at x 100, on the hero's other
        // side. RIGHT grabs (hero state 28), FIRE throws (29), the thrown foe goes to state 22,
        // and the other enemy is knocked to state 10.
        p.frameUntil(foe, "state", 20, 10);
        p.invoke(other, "setPosition", 100, 220);
        p.frameUntil(hero, "state", 0, 20);
        p.frameUntil(hero, "hitPaused", 0, 5);
        p.hold(Phone.RIGHT, 1);
        assertEquals(28, p.num(hero, "state"));
        p.press(Phone.FIRE);
        assertEquals(29, p.num(hero, "state"));
        p.frameUntil(foe, "state", 22, 10);
        p.frameUntil(other, "state", 10, 60);
    }

    @Test
    public void everyEnemyTypeFightsBackIsKnockedDownKilledAndPays() throws Exception {
        java.util.Set<String> killed = new java.util.TreeSet<String>();
        // These three levels hold the six non-bike types. A kill is counted only when a foe
        // vanishes in the same step the score rises. Each level runs until its state leaves 1 or
        // 12000 frames pass.
        int[][] levels = {{0, 0}, {2, 0}, {3, 0}};
        boolean hurt = false;
        for (int[] level : levels) {
            Phone p = Phone.atMainMenu();
            p.enterLevel(level[0], level[1]);
            for (int frame = 0; frame < 12000 && p.num(p.battle(), "state") == 1; frame++) {
                java.util.List<Object> before = p.foes();
                int score = p.num("BattleScene", "score");
                p.fightStep();
                for (Object foe : before) {
                    if (!p.foes().contains(foe) && p.num("BattleScene", "score") > score) {
                        killed.add(foe.getClass().getName());
                    }
                }
                hurt |= p.num(p.hero(), "energy") < 200;
            }
        }
        assertTrue(hurt);
        assertEquals("[Cat, Chaser, Creature, Enemy, Girl, GirlSprite]", killed.toString());
    }

    @Test
    public void bikesRideThroughAndAreKnockedOffTheirBikes() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(1, 2);
        String[] bikes = {"CarGirl", "CargirlActor"};
        for (int zone = 0; zone < 2; zone++) {
            Object bike = null;
            for (Object foe : p.foes()) {
                if (foe.getClass().getName().equals(bikes[zone])) {
                    bike = foe;
                }
            }
            assertNotNull(bike);
            boolean rode = false;
            for (int i = 0; i < 3000 && p.foes().contains(bike); i++) {
                int x = p.num(bike, "groundX");
                p.fightStep();
                // A riding bike moves exactly 14 pixels in one step.
                rode |= Math.abs(p.num(bike, "groundX") - x) == 14;
            }
            assertTrue(rode);
            assertFalse(p.foes().contains(bike));
            // The zone is cleared only if killing the bike did not already advance the camera.
            if (p.num("TileMap", "currentTeam") == zone) {
                p.clearZone(3000);
            }
            p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        }
    }

    @Test
    public void hiredHelpersFightBesideTheHeroAndRegroupInEachZone() throws Exception {
        // On the hire screen, a score of 300 pays for one helper; the two RIGHT_SOFT presses leave
        // the town before the level starts.
        Phone p = MenuTest.inTown(1);
        p.set("BattleScene", "score", 300);
        p.press(Phone.FIRE);
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.RIGHT_SOFT);
        p.enterLevel(0, 0);
        Object helper = ((Vector) p.get(p.battle(), "actors")).get(0);
        Object hero = p.hero();
        // The helper starts on the hero's x. It must lower the enemies' total energy within 600
        // frames, and after the next zone regroups it must be back beside the hero in zone 1.
        assertEquals(p.num(hero, "groundX"), p.num(helper, "groundX"));
        int health = 0;
        for (Object foe : p.foes()) {
            health += p.num(foe, "energy");
        }
        p.frames(600);
        int after = 0;
        for (Object foe : p.foes()) {
            after += p.num(foe, "energy");
        }
        assertTrue(after < health);
        p.clearZone(3000);
        p.frameUntil(p.get("MainCanvas", "tileMap"), "regroupPending", 0, 300);
        assertEquals(1, p.num(helper, "zoneIndex"));
        assertEquals(p.num(hero, "groundX"), p.num(helper, "groundX"));
    }

    @Test
    public void aSpawnerSendsItsEnemiesAndTheBranchExitLeadsToTheBranchLevel() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(0, 2);
        assertTrue(p.flag(p.battle(), "tipShowing"));
        Vector objects = (Vector) p.get(p.battle(), "mapObjects");
        // The first map object is the spawner. After zone 0 is cleared, its queue and the live
        // foes hold 3 enemies together, and clearing the next zone empties the queue.
        Vector held = (Vector) p.get(objects.get(0), "actors");
        p.clearZone(3000);
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        p.frame();
        assertEquals(3, held.size() + p.foes().size());
        p.clearZone(6000);
        assertEquals(0, held.size());
        assertEquals(1, ((Vector) p.get(p.battle(), "branchExits")).size());
        p.clearZone(3000);
        p.frameUntilLoaded(p.battle(), "state", 1);
        // Clearing the branch-exit zone loads level index 3, the branch level, instead of the next
        // level in order.
        assertEquals(3, p.num("BattleScene", "levelIndex"));
        // the stage-1 tips: the next one in each level, none in stage 2
        assertTrue(p.flag(p.battle(), "tipShowing"));
        assertEquals(1, p.num(p.battle(), "tipIndex"));
        Phone stage2 = Phone.atMainMenu();
        stage2.enterLevel(1, 0);
        stage2.frames(5);
        assertFalse(stage2.flag(stage2.battle(), "tipShowing"));
    }

    @Test
    public void theTimedSpecialStartsItsCountdownWhenItsZoneComes() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 2);
        // The countdown is idle in zone 0 and running after the pan to the special's zone, with
        // more than 50 left. Enemy energy is capped at 1 so the zone clears quickly, and at least
        // one foe must carry fromSpecial.
        assertFalse(p.flag("BattleScene", "countdownActive"));
        p.clearZone(3000);
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        p.frames(20);
        assertTrue(p.flag("BattleScene", "countdownActive"));
        assertTrue(p.num(p.battle(), "countdownValue") > 50);
        boolean marked = false;
        for (int i = 0; i < 6000 && p.num(p.battle(), "state") == 1 && !p.foes().isEmpty(); i++) {
            for (Object foe : p.foes()) {
                marked |= p.flag(foe, "fromSpecial");
                p.set(foe, "energy", Math.min(1, p.num(foe, "energy")));
            }
            p.fightStep();
        }
        assertTrue(marked);
        assertTrue(p.foes().isEmpty());
    }

    @Test
    public void theCrusherFlattensWhoeverStandsUnderItWhenItComesDown() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(1, 1);
        p.clearZone(3000);
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        Object hero = p.hero();
        // Standing at x 690 under the crusher flattens the hero into state 10 within 30 frames,
        // costing 8 energy.
        p.invoke(hero, "setPosition", 690, 250);
        Vector<Integer> states = new Vector<Integer>();
        for (int i = 0; i < 30 && !states.contains(10); i++) {
            p.frame();
            states.add(p.num(hero, "state"));
        }
        assertTrue(states.toString(), states.contains(10));
        assertEquals(192, p.num(hero, "energy"));
    }

    @Test
    public void theHudShowsHealthAndHitsSparkAndShake() throws Exception {
        Phone p = Phone.atMainMenu();
        Object foe = faceToFace(p);
        // The health bar is red at y 301. At full energy it reaches offset 130; at 100 energy it
        // still reaches 60 but not 70. A '7' hit that paralyses the foe must show spark sequence
        // 20 and shake the screen.
        int red = 0xC82828;
        assertEquals(red, p.pixel(9 + 130, 301));
        p.set(p.hero(), "energy", 100);
        p.frame();
        assertEquals(red, p.pixel(9 + 60, 301));
        assertFalse(red == p.pixel(9 + 70, 301));
        p.press('7');
        p.frameUntil(foe, "state", 20, 10);
        boolean spark = false;
        for (Object sprite : (Object[]) p.get(p.battle(), "sprites")) {
            spark |= p.num(sprite, "sequence") == 20;
        }
        assertTrue(spark);
        assertTrue(p.flag("MainCanvas", "shaking"));
    }

    @Test
    public void thePauseMenuContinuesSetsTheSoundHelpsAndGivesUp() throws Exception {
        Phone p = Phone.atMainMenu();
        // LEFT_SOFT pauses (state 9) and FIRE resumes (state 8). The pause menu then opens options
        // (state 4), where RIGHT sets volume step 1 and POUND saves. Help is state 5. Giving up
        // confirms dialog 2 and returns to the main menu, reloading the saved score 500 instead of
        // 900.
        p.set("BattleScene", "score", 500);
        p.invoke(p.canvas, "saveGame");
        p.enterLevel(0, 0);
        p.set("BattleScene", "score", 900);
        p.press(Phone.LEFT_SOFT);
        assertEquals(9, p.num("MainCanvas", "currentState"));
        p.press(Phone.FIRE);
        assertEquals(8, p.num("MainCanvas", "currentState"));
        p.press(Phone.LEFT_SOFT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(4, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT);
        assertEquals(1, p.num("MainCanvas", "musicVolumeStep"));
        p.press(Phone.DOWN);
        p.press(Phone.POUND);
        assertTrue(p.flag("MainCanvas", "hasSaveData"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(9, p.num("MainCanvas", "currentState"));
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(5, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(2, p.num(p.canvas, "activeDialog"));
        p.press(Phone.FIRE);
        assertEquals(3, p.num("MainCanvas", "currentState"));
        assertEquals(500, p.num("BattleScene", "score"));
    }

    @Test
    public void gameOverReturnsToTheMainMenuWithTheLastSave() throws Exception {
        Phone p = Phone.atMainMenu();
        // With no extra lives and 10 energy, the pit fall ends in state 50 and then main menu
        // state 3, with the last save's score and unlock count restored.
        p.set("BattleScene", "score", 500);
        p.invoke(p.canvas, "saveGame");
        p.enterLevel(2, 2);
        p.set("BattleScene", "score", 900);
        p.set("BattleScene", "extraLives", 0);
        Object hero = p.hero();
        p.set(hero, "energy", 10);
        p.invoke(hero, "setPosition", 300, 230);
        p.hold(Phone.RIGHT, 12);
        p.frameUntil(hero, "state", 50, 60);
        p.frameUntil("MainCanvas", "currentState", 3, 200);
        assertEquals(500, p.num("BattleScene", "score"));
        assertEquals(1, p.num("BattleScene", "unlockedScenes"));
    }

    @Test
    public void clearingAStageHealsUnlocksSavesAndTellsTheStory() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(1, 2);
        // Clearing the last level of stage 1 unlocks scene 3, sets sceneIndex 2 and refills energy
        // to 200. The story pages then lead to town state 10, and a restart from the same records
        // keeps the unlock.
        p.set("BattleScene", "unlockedScenes", 2);
        p.set(p.hero(), "energy", 50);
        p.clearZone(3000);
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        p.clearZone(3000);
        p.frameUntil(p.battle(), "state", 4, 200);
        assertEquals(3, p.num("BattleScene", "unlockedScenes"));
        assertEquals(2, p.num("BattleScene", "sceneIndex"));
        assertEquals(200, p.num(p.hero(), "energy"));
        for (int i = 0; i < 100 && p.num("MainCanvas", "currentState") == 8; i++) {
            p.frames(60);
            p.press('5');
        }
        assertEquals(10, p.num("MainCanvas", "currentState"));
        Phone again = new Phone(p);
        again.passStart(Phone.RIGHT_SOFT);
        assertEquals(3, again.num("BattleScene", "unlockedScenes"));
    }

    @Test
    public void theLastStageEndsTheGame() throws Exception {
        Phone p = Phone.atMainMenu();
        // After the final level, POUND shows ending state 5, and '5' returns to the main menu.
        p.enterLevel(5, 9);
        p.clearZone(6000);
        p.frameUntil(p.battle(), "state", 4, 200);
        p.press(Phone.POUND);
        assertEquals(5, p.num(p.battle(), "state"));
        p.press('5');
        assertEquals(3, p.num("MainCanvas", "currentState"));
    }
}
