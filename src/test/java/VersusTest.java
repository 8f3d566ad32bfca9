/*
 * Drives the running game through the Phone helper with key presses, waits and field reads and
 * writes, checking four things: the menu's generated level, the opponent paddle's return and wall
 * stops, the advance from a cleared level to the secret table, and a hazard costing a life. Each
 * test begins with Phone.start(). Some tests set fields before pressing through screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The random level, the level past the tables with the second paddle, and the hazard. */
public class VersusTest {

    @Test
    public void theMenuStartsARandomLevel() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(15);
        assertEquals(true, Phone.of("GameLevel", "generated"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        Phone.goTo(29);
    }

    @Test
    public void theSecondPaddleSendsTheBallBackDown() throws Exception {
        Phone.start();
        // Sets indices 0 to 4 of lettersCollected to true before moving on, so the run continues
        // with those five letters already held.
        java.util.Arrays.fill((boolean[]) Phone.get("lettersCollected"), 0, 5, true);
        Phone.goTo(45);
        Phone.press(Phone.FIRE);
        Phone.waitFor(15);
        Object opponent = Phone.get("opponent");
        assertNotNull(opponent);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        Phone.press(Phone.FIRE);
        Object ball = Phone.ball();
        // Right of its centre, just under it, rising straight up.
        Phone.set(ball, "posX", Phone.num(opponent, "x") + 2048);
        Phone.set(ball, "velX", 0);
        Phone.set(ball, "posY", Phone.num(opponent, "y") + 1280);
        Phone.set(ball, "velY", -900);
        // Waits for velY to turn positive. The next check then needs a positive velX, since the
        // ball met the paddle right of its x.
        Phone.until("sent back down", () -> Phone.num(ball, "velY") > 0);
        assertTrue("angled by where it hit", Phone.num(ball, "velX") > 0);
        // A still ball by each wall: the paddle follows it up to the wall (8 px, 121 px), not into it.
        Phone.set(ball, "velX", 0);
        Phone.set(ball, "velY", 0);
        Phone.set(ball, "posY", 20480);
        // The opponent's x is its centre, so x minus half the width gives its left edge and x plus
        // half gives its right edge.
        int half = Phone.num(opponent, "width") / 2;
        Phone.set(ball, "posX", 2944);
        Phone.until("at the left wall", () -> Phone.num(opponent, "x") - half <= 2048);
        // Three further frames show the edge stays at 2048 rather than only passing through it.
        Phone.frames(3);
        assertEquals(2048, Phone.num(opponent, "x") - half);
        // 29824 / 256 = 116.5 px, near the right wall's 30976 (121 px).
        Phone.set(ball, "posX", 29824);
        Phone.until("at the right wall", () -> Phone.num(opponent, "x") + half >= 30976);
        Phone.frames(3);
        assertEquals(30976, Phone.num(opponent, "x") + half);
    }

    @Test
    public void aClearedLevelPastTheTablesLeadsToTheSecretTable() throws Exception {
        Phone.start();
        // The finally block puts currentLevel back to 0, so later tests start from that value even
        // if this one fails.
        Phone.set("currentLevel", 1);
        Phone.set("levelNumber", 4);
        try {
            java.util.Arrays.fill((boolean[]) Phone.get("lettersCollected"), 0, 5, true);
            Phone.goTo(45);
            Phone.press(Phone.FIRE);
            Phone.waitFor(15);
            Phone.press(Phone.FIRE);
            Phone.waitFor(5);
            ProgressTest.clearLevel();
            // Passes only once levelNumber is 5 and inLevel is false together.
            Phone.until("the secret table", () -> Phone.num("levelNumber") == 5 && !(Boolean) Phone.get("inLevel"));
            Phone.frames(2);
        } finally {
            Phone.set("currentLevel", 0);
        }
    }

    @Test
    public void touchingTheOpenHazardCostsThePaddle() throws Exception {
        Phone.start();
        Phone.set("helpShown", true);
        Phone.set("unlockedSpots", 0xff);
        Phone.set("levelNumber", 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        // After these presses, the chosen table must be index 3.
        assertEquals(3, Phone.num("tableIndex"));
        Phone.dialogReady();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        Phone.press(Phone.FIRE);
        Phone.until("the level's hazard is found", () -> Phone.num("hazardTicks") >= 0);
        int lives = Phone.num("lives");
        Object paddle = Phone.get("paddle");
        // originX is set to the paddle's x and beamTimer to 10. The test then waits for bit 0x2000
        // of activeFlags and expects lives to drop by exactly one from the count read before.
        Phone.set("originX", Phone.num(paddle, "x"));
        Phone.set("beamTimer", 10);
        Phone.until("the paddle is hit", () -> (Phone.num(paddle, "activeFlags") & 0x2000) != 0);
        Phone.until("the balls are gone with it", () -> Phone.num("lives") == lives - 1);
    }
}
