/*
 * Plays the game through the emulator's keys, following the real flow from the map through a table
 * to game over and pause. Most tests start from playFirstTable, which leaves the game in play
 * state 5 with the ball held on the paddle. FIRE then releases the ball, and the test overwrites
 * its fields to force a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The table map, playing a table, lives, game over and pause. */
public class PlayTest {

    @Test
    public void theMapStartsAnUnlockedTableAndRefusesALockedOne() throws Exception {
        Phone.start();
        Phone.set("helpShown", true);
        Phone.set("levelNumber", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        Phone.press(Phone.RIGHT);
        // Two presses of RIGHT take the cursor from spot 0 to spot 2.
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.num("levelSelect"));
        Phone.press(Phone.FIRE);
        // FIRE on a locked spot keeps the game on the map, state 21.
        assertEquals("spot 2 is locked", 21, Phone.num("gameState"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        assertEquals(0, Phone.num("tableIndex"));
        assertNotNull(Phone.get("level"));
        Object paddle = Phone.get("paddle");
        // The held ball is the same object as balls[0].
        assertEquals("the ball waits on the paddle", Phone.ball(), Phone.get(paddle, "heldBall"));
    }

    @Test
    public void thePaddleMovesOnlyWhileAKeyIsHeld() throws Exception {
        Phone.playFirstTable();
        Object paddle = Phone.get("paddle");
        int x = Phone.num(paddle, "x");
        Phone.hold(Phone.RIGHT, 200);
        // Two frames let the held key's movement show up in x. The five frames after that prove
        // the paddle stops once the key is released.
        Phone.frames(2);
        int moved = Phone.num(paddle, "x");
        assertTrue(moved > x);
        Phone.frames(5);
        assertEquals(moved, Phone.num(paddle, "x"));
    }

    @Test
    public void aLostBallCostsALifeAndTheNextWaitsOnThePaddle() throws Exception {
        Phone.playFirstTable();
        Phone.press(Phone.FIRE);
        int lives = Phone.num("lives");
        Object ball = Phone.ball();
        // 35840 is 140 px down, moving down at 900 per frame unit, so the ball leaves the table.
        Phone.set(ball, "posY", 35840);
        Phone.set(ball, "velY", 900);
        Phone.until("a life lost", () -> Phone.num("lives") == lives - 1);
        assertEquals(1, Phone.num("ballCount"));
        // A new ball is waiting, and only one is in play.
        assertEquals(Phone.ball(), Phone.get(Phone.get("paddle"), "heldBall"));
    }

    @Test
    public void theLastLifeLostEndsTheGameThroughAPopupToTheMenu() throws Exception {
        Phone.playFirstTable();
        Phone.press(Phone.FIRE);
        Phone.set("lives", 1);
        Phone.set(Phone.ball(), "posY", 35840);
        // State 38 is the game-over popup, and FIRE on it leads back to the menu, state 8.
        Phone.waitFor(38);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
    }

    @Test
    public void pauseStopsTimeAndResumeGoesOnWhereItWas() throws Exception {
        Phone.playFirstTable();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7);
        long time = ((Number) Phone.get("timeLeft")).longValue();
        Object ball = Phone.ball();
        Thread.sleep(300);
        // timeLeft must not change while the game is paused in state 7.
        assertEquals(time, ((Number) Phone.get("timeLeft")).longValue());
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        // Resuming keeps the same ball object and does not start the table again.
        assertEquals(ball, Phone.ball());
        // The phone pausing the MIDlet pauses the game too.
        MIDletBridge.getMIDletAccess().pauseApp();
        // cMIDlet.pauseApp calls game.pause, which must also reach state 7.
        Phone.waitFor(7);
        MIDletBridge.getMIDletAccess().startApp();
        // Showing the canvas again hides and shows it once more on the phone's own thread.
        Thread.sleep(300);
        // The game is still paused after startApp's resume, so FIRE is needed to play on.
        Phone.waitFor(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
    }
}
