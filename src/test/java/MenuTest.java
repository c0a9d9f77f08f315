/*
 * Menu tests driven through the Phone harness: the start-up sound prompt and splash, main-menu
 * movement with wrap, options and save reset, help tabs, the about screen, the more-games portal,
 * the exit screens, and the town screens. The town tests cover the shop, hiring and stage select,
 * plus saves kept across restarts. inTown and hired are helpers, and LevelTest reuses inTown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu jobs, each driven through MainMidlet as the phone starts it. */
public class MenuTest {

    @Test
    public void startAsksForSoundThenPlaysSplashAndCoverBeforeTheMainMenu() throws Exception {
        Phone p = new Phone();
        p.frames(25);
        // After 25 frames the sound prompt (state 51) shows; LEFT_SOFT turns sound on and moves to
        // splash state 50.
        assertEquals(51, p.num("MainCanvas", "currentState"));
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.flag("MainCanvas", "soundOn"));
        assertEquals(50, p.num("MainCanvas", "currentState"));
        p.passStart(Phone.LEFT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
    }

    @Test
    public void mainMenuMovesWrapsChoosesAndComesBack() throws Exception {
        Phone p = Phone.atMainMenu();
        // Six items wrap: UP from 0 gives 5, and four DOWNs go 5, 0, 1, 2, 3. Item 3 opens help,
        // state 5.
        p.press(Phone.UP);
        assertEquals(5, p.num("MainCanvas", "menuIndex"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        assertEquals(3, p.num("MainCanvas", "menuIndex"));
        p.press(Phone.FIRE);
        assertEquals(5, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
    }

    @Test
    public void optionsSetTheVolumeAndClearTheSaveFromTheMainMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        // the first start found no save: its record store is closed again and can be deleted
        p.invoke(p.canvas, "resetSave");
        // RecordStore.listRecordStores returns null when no store exists.
        assertNull(p.records.listRecordStores());
        p.invoke(p.canvas, "saveGame");
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(4, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT);
        // Volume step 1 turns sound on and step 0 turns it off. POUND on the next row clears the
        // save and deletes the store. Going back lands on the options item, index 2.
        assertEquals(1, p.num("MainCanvas", "musicVolumeStep"));
        assertTrue(p.flag("MainCanvas", "soundOn"));
        p.press(Phone.LEFT);
        assertEquals(0, p.num("MainCanvas", "musicVolumeStep"));
        assertFalse(p.flag("MainCanvas", "soundOn"));
        p.press(Phone.DOWN);
        p.press(Phone.POUND);
        assertFalse(p.flag("MainCanvas", "hasSaveData"));
        assertNull(p.records.listRecordStores());
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
        assertEquals(2, p.num("MainCanvas", "menuIndex"));
    }

    @Test
    public void helpHasThreeScrollingTabsAndAboutOpensAndGoesBack() throws Exception {
        Phone p = Phone.atMainMenu();
        // Three UPs from 0 select help. LEFT wraps tab 0 to 2; RIGHT wraps back to 0 and resets
        // the scroll.
        p.press(Phone.UP);
        p.press(Phone.UP);
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        assertEquals(5, p.num("MainCanvas", "currentState"));
        p.press(Phone.LEFT);
        assertEquals(2, p.num(p.canvas, "helpTab"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        assertEquals(2, p.num("MainCanvas", "scrollPos"));
        p.press(Phone.RIGHT);
        assertEquals(0, p.num(p.canvas, "helpTab"));
        assertEquals(0, p.num("MainCanvas", "scrollPos"));
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(6, p.num("MainCanvas", "currentState"));
        // the credits are drawn light on the dark panel, whether as glyphs or as boxes
        int creditPixels = 0;
        for (int y = 72; y < 72 + 168; y++) {
            for (int x = 46; x < 46 + 144; x++) {
                // Counts pixels whose low byte, the blue channel, is above 0x80 as light text.
                creditPixels += (p.pixel(x, y) & 0xFF) > 0x80 ? 1 : 0;
            }
        }
        assertTrue(creditPixels > 0);
        // how far the credits scroll depends on the installed font's glyph widths
        p.press(Phone.DOWN);
        // One DOWN press scrolls by at most 1 and never past scrollMax.
        assertEquals(Math.min(1, p.num("MainCanvas", "scrollMax")), p.num("MainCanvas", "scrollPos"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
    }

    @Test
    public void moreGamesAsksThenRequestsThePortalAndQuits() throws Exception {
        Phone p = Phone.atMainMenu();
        // Item 1 opens confirm dialog 3; FIRE makes exactly one portal request and sets
        // quitRequested.
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(3, p.num(p.canvas, "activeDialog"));
        p.press(Phone.FIRE);
        assertTrue(p.requestedUrl.startsWith("http://portal.example/"));
        assertEquals(1, p.requests);
        assertTrue(p.flag("MainCanvas", "quitRequested"));
    }

    @Test
    public void exitScreensGoBackOrQuit() throws Exception {
        Phone p = Phone.atMainMenu();
        // Item 5 opens exit state 52, and RIGHT_SOFT goes back. From there, FIRE and LEFT_SOFT
        // reach state 53, and a second LEFT_SOFT sets quitRequested.
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        assertEquals(52, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
        p.press(Phone.FIRE);
        p.press(Phone.LEFT_SOFT);
        assertEquals(53, p.num("MainCanvas", "currentState"));
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.flag("MainCanvas", "quitRequested"));
    }

    @Test
    public void townPicksTheHeroAndLeadsToStagesHireAndShop() throws Exception {
        Phone p = Phone.atMainMenu();
        // FIRE enters town state 10. RIGHT and LEFT switch Hero.isFirstHero. Items 0, 1 and 2 open
        // screens 13, 12 and 11, and backing out keeps the item selected.
        p.press(Phone.FIRE);
        assertEquals(10, p.num("MainCanvas", "currentState"));
        p.press(Phone.RIGHT);
        assertFalse(p.flag("Hero", "isFirstHero"));
        p.press(Phone.LEFT);
        assertTrue(p.flag("Hero", "isFirstHero"));
        int[] screens = {13, 12, 11};
        for (int i = 0; i < 3; i++) {
            p.press(Phone.FIRE);
            assertEquals(screens[i], p.num("MainCanvas", "currentState"));
            p.press(Phone.RIGHT_SOFT);
            assertEquals(10, p.num("MainCanvas", "currentState"));
            assertEquals(i, p.num("MainCanvas", "menuIndex"));
            p.press(Phone.DOWN);
        }
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("MainCanvas", "currentState"));
    }

    /** Main menu → town → the screen at the given town item. */
    static Phone inTown(int item) throws Exception {
        // Town items: 0 is stage select, 1 is hire and 2 is the shop.
        Phone p = Phone.atMainMenu();
        p.press(Phone.FIRE);
        for (int i = 0; i < item; i++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        return p;
    }

    @Test
    public void shopSellsPotionsOnlyForEnoughMoney() throws Exception {
        Phone p = inTown(2);
        // 1000 buys energyMax 300 and refills the hero; a second FIRE with a score of 0 changes
        // nothing. The next item spends 1500 for a fourth extra life.
        p.set("BattleScene", "score", 1000);
        p.press(Phone.FIRE);
        assertEquals(300, p.num("BattleScene", "energyMax"));
        assertEquals(300, p.num(p.get("MainCanvas", "hero"), "energy"));
        assertEquals(0, p.num("BattleScene", "score"));
        p.press(Phone.FIRE);
        assertEquals(300, p.num("BattleScene", "energyMax"));
        p.press(Phone.DOWN);
        p.set("BattleScene", "score", 1500);
        p.press(Phone.FIRE);
        assertEquals(4, p.num("BattleScene", "extraLives"));
        assertEquals(0, p.num("BattleScene", "score"));
    }

    static java.util.Vector hired(Phone p) throws Exception {
        return (java.util.Vector) p.get(p.battle(), "actors");
    }

    @Test
    public void hireNeedsMoneyAndAFreeSlot() throws Exception {
        Phone p = inTown(1);
        // RIGHT and DOWN select hire item 4, which costs 1000 (1500 to 500) and draws the helper
        // icon pixel at the top. A second FIRE with only 500 hires nobody, and one slot with one
        // helper already hired blocks item 3 too.
        p.press(Phone.RIGHT);
        p.press(Phone.DOWN);
        assertEquals(4, p.num("MainCanvas", "menuIndex"));
        p.set("BattleScene", "score", 1500);
        p.press(Phone.FIRE);
        assertEquals(1, hired(p).size());
        assertEquals(500, p.num("BattleScene", "score"));
        p.frame();
        assertEquals(0xE6821E, p.pixel(219 + 2 + 7, 24 + 7));
        p.press(Phone.FIRE);
        assertEquals(1, hired(p).size());
        p.press(Phone.UP);
        p.set("BattleScene", "allySlots", 1);
        p.press(Phone.FIRE);
        assertEquals(1, hired(p).size());
        assertEquals(500, p.num("BattleScene", "score"));
    }

    @Test
    public void stageSelectOffersOnlyUnlockedStages() throws Exception {
        Phone p = inTown(0);
        // With one scene unlocked, DOWN stays on 0. With three unlocked, UP wraps to 2, and
        // choosing it sets sceneIndex 2 and opens story state 8.
        p.press(Phone.DOWN);
        assertEquals(0, p.num("MainCanvas", "menuIndex"));
        p.set("BattleScene", "unlockedScenes", 3);
        p.press(Phone.UP);
        assertEquals(2, p.num("MainCanvas", "menuIndex"));
        p.press(Phone.DOWN);
        assertEquals(0, p.num("MainCanvas", "menuIndex"));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        assertEquals(2, p.num("BattleScene", "sceneIndex"));
        assertEquals(8, p.num("MainCanvas", "currentState"));
    }

    @Test
    public void saveKeepsMoneyLivesEnergyAndHelpersAcrossStarts() throws Exception {
        Phone p = inTown(1);
        // Hiring spends 300 (700 to 400) and saves. A fresh Phone on the same records restores
        // money, lives, energy, slots and the type-0 helper.
        p.set("BattleScene", "score", 700);
        p.set("BattleScene", "extraLives", 5);
        p.set("BattleScene", "energyMax", 300);
        p.set("BattleScene", "allySlots", 4);
        p.press(Phone.FIRE);
        Phone again = new Phone(p);
        again.passStart(Phone.RIGHT_SOFT);
        assertTrue(again.flag("MainCanvas", "hasSaveData"));
        assertEquals(400, again.num("BattleScene", "score"));
        assertEquals(5, again.num("BattleScene", "extraLives"));
        assertEquals(300, again.num("BattleScene", "energyMax"));
        assertEquals(4, again.num("BattleScene", "allySlots"));
        assertEquals(1, hired(again).size());
        assertEquals(0, again.num(hired(again).get(0), "typeIndex"));
    }
}
