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
        assertEquals(3, p.num(p.battle(), "state"));
        p.frames(200);
        p.press('5');
        assertEquals(1, p.num("BattleScene", "pageIndex"));
        p.press(Phone.POUND);
        assertEquals(0, p.num(p.battle(), "state"));
        assertTrue(p.flag("MainCanvas", "loadingScreen"));
        p.frameUntil(p.battle(), "state", 1, 2000);
        assertEquals(60, p.num(p.hero(), "tryCount"));
        assertEquals(4, p.foes().size() + ((Vector) ((Object[]) p.get(p.battle(), "teams"))[1]).size());
    }

    @Test
    public void cameraFollowsTheHeroAndPansToTheNextZone() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(0, 0);
        assertEquals(0, p.num("TileMap", "viewX"));
        p.hold(Phone.RIGHT, 30);
        assertEquals(p.num(p.hero(), "forCount") - 120, p.num("TileMap", "viewX"));
        assertEquals(455, p.num(p.hero(), "intCount"));
        p.clearZone(3000);
        assertEquals(1, p.num("TileMap", "currentTeam"));
        assertEquals(1, p.num(p.hero(), "indexValue"));
        assertEquals(960 - 24 - 1, p.num(p.hero(), "intCount"));
        assertTrue(p.flag(p.get("MainCanvas", "tileMap"), "arrowShown") || p.flag(p.battle(), "cameraMoving"));
        p.frameUntil(p.battle(), "cameraMoving", 0, 200);
        p.frame();
        assertTrue(p.flag("TileMap", "fightEnabled"));
    }

    @Test
    public void aPitCostsHealthAndPutsTheHeroBackAtItsEdge() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 2);
        Object hero = p.hero();
        p.invoke(hero, "setPosition", 300, 230);
        p.hold(Phone.RIGHT, 12);
        p.frameUntil(hero, "state", 49, 30);
        assertEquals(185, p.num(hero, "edgeY2"));
        p.frameUntil(hero, "state", 0, 30);
        assertTrue(p.num(hero, "tryCount") < 14 * 24);
        assertEquals(230, p.num(hero, "newCount"));
    }

    @Test
    public void theLadderLeadsUpToTheWalkwayAndTheLedgeDropsBack() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 1);
        Object hero = p.hero();
        p.invoke(hero, "setPosition", 12 * 24 + 2, 160);
        p.hold(Phone.UP, 1);
        assertEquals(16, p.num(hero, "state"));
        while (p.num(hero, "state") == 16) {
            p.hold(Phone.UP, 1);
        }
        assertEquals(6, p.num(hero, "tileType"));
        assertEquals(4, p.num(hero, "newCount") / 24);
        p.hold(Phone.RIGHT, 3);
        p.hold(Phone.DOWN, 6);
        p.frames(20);
        assertEquals(5, p.num(hero, "tileType"));
        assertEquals(6, p.num(hero, "newCount") / 24);
    }

    @Test
    public void theHeroWalksJumpsAndChainsFiveAttacks() throws Exception {
        Phone p = Phone.atMainMenu();
        p.enterLevel(2, 2);
        Object hero = p.hero();
        p.hold(Phone.DOWN, 5);
        assertEquals(240, p.num(hero, "newCount"));
        p.frame();
        p.press('3');
        p.frameUntil(hero, "state", 0, 40);
        assertEquals(120, p.num(hero, "tryCount"));
        p.press('1');
        p.frameUntil(hero, "state", 0, 40);
        assertEquals(60, p.num(hero, "tryCount"));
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
        p.frameUntil(foe, "state", 20, 10);
        p.invoke(other, "setPosition", 100, 220);
        p.frameUntil(hero, "state", 0, 20);
        p.frameUntil(hero, "dirty", 0, 5);
        p.hold(Phone.RIGHT, 1);
        assertEquals(28, p.num(hero, "state"));
        p.press(Phone.FIRE);
        assertEquals(29, p.num(hero, "state"));
        p.frameUntil(foe, "state", 22, 10);
        p.frameUntil(other, "state", 10, 60);
    }
}
