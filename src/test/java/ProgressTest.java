/*
 * Drives the end of a table, the bonus-letter screen, the high score table and the save and load
 * of progress. It works through the game's own states and calls saveProgress, loadProgress and
 * insertHighScore by reflection. Fields changed only for a test, such as soundOn, are set back
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Table end, bonus letters, the high score table and the saved progress. */
public class ProgressTest {

    /** Breaks every brick of the level in play at once. */
    static void clearLevel() throws Exception {
        Object level = Phone.get("level");
        for (byte[] column : (byte[][]) Phone.get(level, "tiles")) {
            // Every cell becomes 0, which counts as no brick, since only positive bytes do.
            java.util.Arrays.fill(column, (byte) 0);
        }
        Phone.setOf("GameLevel", "dirty", true);
    }

    @Test
    public void aClearedTableShowsItsResultsAndOpensTheNextSpot() throws Exception {
        // shownTips is reset so that the tip appears on the first clear and can be checked as
        // missing on the second.
        Phone.set("shownTips", 0);
        Phone.playFirstTable();
        clearLevel();
        Phone.waitFor(33);
        assertTrue(((boolean[]) Phone.get("tablesCompleted"))[0]);
        Phone.dialogReady();
        Phone.press(Phone.FIRE);
        Phone.waitFor(28);
        // Bit 4 of unlockedSpots is spot 2.
        assertTrue("table 2's spot", (Phone.num("unlockedSpots") & 4) != 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        assertEquals("the cursor is on the table played", 0, Phone.num("levelSelect"));
        // Cleared once more, the table shows its result without the tip, and OK plays on.
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        Phone.dialogReady();
        // After the second clear, the first FIRE turns the dialog's lines and the second one
        // starts play.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        clearLevel();
        Phone.waitFor(27);
        // Five frames give the game time to leave state 27 by itself, so the check shows the tip
        // is skipped and the results stay up.
        Phone.frames(5);
        assertEquals("the tip shows once", 27, Phone.num("gameState"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
    }

    @Test
    public void progressSurvivesASaveAndALoad() throws Exception {
        Phone.start();
        Phone.set("money", 4321L);
        // 0x17 sets bits 0, 1, 2 and 4. Each value differs from both its saved and its cleared
        // value, so any field the load leaves alone fails its check.
        Phone.set("unlockedSpots", 0x17);
        Phone.set("lives", 7);
        Phone.set("soundOn", false);
        boolean[] letters = {true, false, true, false, false};
        System.arraycopy(letters, 0, (boolean[]) Phone.get("lettersCollected"), 0, 5);
        Phone.call("saveProgress");
        Phone.set("money", 0L);
        Phone.set("unlockedSpots", 0);
        Phone.set("lives", 0);
        Phone.set("soundOn", true);
        java.util.Arrays.fill((boolean[]) Phone.get("lettersCollected"), false);
        Phone.call("loadProgress");
        assertEquals(4321L, Phone.get("money"));
        assertEquals(0x17, Phone.num("unlockedSpots"));
        assertEquals(7, Phone.num("lives"));
        assertEquals(false, Phone.get("soundOn"));
        assertArrayEquals(letters, java.util.Arrays.copyOf((boolean[]) Phone.get("lettersCollected"), 5));
        // soundOn is set back on for the tests that follow.
        Phone.set("soundOn", true);
        // Money with its top stored byte at 0x80 or above comes back whole, not negative.
        Phone.set("money", 0x90000001L);
        Phone.call("saveProgress");
        Phone.set("money", 0L);
        Phone.call("loadProgress");
        assertEquals(0x90000001L, Phone.get("money"));
    }

    @Test
    public void theBonusLettersScreenCountsTheLettersAndAllFiveStartTheBonusTable() throws Exception {
        Phone.start();
        boolean[] letters = (boolean[]) Phone.get("lettersCollected");
        java.util.Arrays.fill(letters, 0, 5, true);
        // Letters 0, 1, 2 and 4 are set and letter 3 is left out.
        letters[3] = false;
        Phone.set("allLettersCollected", false);
        Phone.goTo(45);
        Phone.press(Phone.FIRE);
        // With four letters, FIRE keeps the screen on state 45.
        assertEquals(45, Phone.num("gameState"));
        assertFalse((Boolean) Phone.get("allLettersCollected"));
        letters[3] = true;
        // The flag is set by the game on a later frame, so the test waits for it instead of
        // asserting at once.
        Phone.until("all five letters", () -> (Boolean) Phone.get("allLettersCollected"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(15);
        // The bonus table is table 5.
        assertEquals(5, Phone.num("tableIndex"));
    }

    @Test
    public void theHighScoreTableStaysHighestFirst() throws Exception {
        Phone.start();
        long[] best = (long[]) Phone.get("highScores");
        long[] scores = {900, 800, 700, 600, 500, 400, 300, 200, 100, 50};
        System.arraycopy(scores, 0, best, 0, 10);
        Phone.set("money", 650L);
        Phone.call("insertHighScore");
        // 650 goes in at index 3, everything below moves down one place, and 50 falls off the end.
        assertArrayEquals(new long[] {900, 800, 700, 650, 600, 500, 400, 300, 200, 100}, best);
        Phone.set("money", 10L);
        Phone.call("insertHighScore");
        // 10 is below the lowest entry of 100, so the table is left as it was.
        assertEquals("too low to enter", 100, best[9]);
    }
}
