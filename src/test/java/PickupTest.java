/*
 * Spawns pickups through the game's spawnPickup and waits for the paddle to catch them or for them
 * to fall out of play. The test then checks what each code changed in the game. dropOnPaddle
 * places a pickup 5 px left of the paddle's x and 6 px above its y. It returns once no pickup and
 * no exit letter are left falling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Falling power-ups and the falling exit letter, caught or missed by the paddle in play. */
public class PickupTest {

    /** Drops overlay code {@code code} just above the held ball's paddle. */
    private static Object dropOnPaddle(int code) throws Exception {
        Object paddle = Phone.get("paddle");
        Phone.call("spawnPickup", code, Phone.num(paddle, "x") - 1280, Phone.num(paddle, "y") - 1536);
        // exitY is checked too because code 29 falls as the exit letter, which pickupCount does
        // not count.
        Phone.until("caught", () -> Phone.num("pickupCount") == 0 && Phone.num("exitY") == -1);
        return paddle;
    }

    @Test
    public void caughtPickupsApplyTheirKind() throws Exception {
        Phone.playFirstTable();
        int lives = Phone.num("lives");
        // Each code's effect is asserted right after its own catch, so one kind is never confused
        // with another.
        dropOnPaddle(1);
        assertEquals("extra life", lives + 1, Phone.num("lives"));
        assertEquals(((String[]) Phone.get("messages"))[11], Phone.get("pendingMessage"));
        Object paddle = dropOnPaddle(7);
        assertEquals("grow", 3, Phone.num(paddle, "sizeIndex"));
        dropOnPaddle(5);
        assertEquals("shrink", 2, Phone.num(paddle, "sizeIndex"));
        long money = ((Number) Phone.get("money")).longValue();
        dropOnPaddle(12);
        // The expected 800 is 500 from the pickup plus 300 for the catch.
        assertEquals("+$500 beside the catch's $300", money + 800, ((Number) Phone.get("money")).longValue());
        dropOnPaddle(14);
        assertTrue("laser", (Phone.num(paddle, "activeFlags") & 8) != 0);
        dropOnPaddle(6);
        assertEquals("multiball", 3, Phone.num("ballCount"));
    }

    @Test
    public void missedPickupFallsAway() throws Exception {
        Phone.playFirstTable();
        int lives = Phone.num("lives");
        // The pickup starts at y 32000, 125 px down, away from the paddle. It falls 512 per
        // update, so five updates reach 34560, which is 135 px, where isDone holds.
        Phone.call("spawnPickup", 1, 2304, 32000);
        Phone.until("dropped", () -> Phone.num("pickupCount") == 0);
        assertEquals(lives, Phone.num("lives"));
    }

    @Test
    public void caughtExitLetterPaysAndMarksTheTablesLetter() throws Exception {
        Phone.playFirstTable();
        long money = ((Number) Phone.get("money")).longValue();
        dropOnPaddle(29);
        assertEquals(money + 1500, ((Number) Phone.get("money")).longValue());
        assertTrue(((boolean[]) Phone.get("lettersCollected"))[0]);
        // Catching the letter sets exitY back to -1.
        assertEquals(-1, Phone.num("exitY"));
    }
}
