/*
 * Tests Body's bounce and launch arithmetic on standalone balls, then runs the real game through
 * Phone to see the paddle send a falling ball back up. The helper overwrites velY after
 * construction because the constructor always sets velY to -ballSpeed. Every obstacle here is 2560
 * by 1280, twice as wide as it is high.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ball's bounce rules, and the ball against the paddle in play. */
public class BallTest {

    private static Body ball(int velX, int velY) {
        // 16384 is 64 px in 1/256 px units. The speed of 1000 is the length that launch and
        // refresh scale the velocity to.
        Body ball = new Body(16384, 16384, velX, 1000);
        ball.velY = velY;
        return ball;
    }

    @Test
    public void twoCornersOnOneSideReflectThatAxis() {
        Body top = ball(300, -400);
        // 8 | 4 is 12, the two top corners, so velY becomes +|velY|: -400 turns into 400 and velX
        // stays as it was.
        top.resolveHit(8 | 4, 2560, 1280);
        assertEquals(400, top.velY);
        Body bottom = ball(300, 400);
        bottom.resolveHit(2 | 1, 2560, 1280);
        assertEquals(-400, bottom.velY);
        Body left = ball(-300, 400);
        left.resolveHit(8 | 2, 2560, 1280);
        assertEquals(300, left.velX);
        Body right = ball(300, 400);
        right.resolveHit(4 | 1, 2560, 1280);
        assertEquals(-300, right.velX);
        // Case 5 only changes velX, so velY keeps its 400.
        assertEquals(400, right.velY);
    }

    @Test
    public void diagonalOrThreeCornersReflectBothAxes() {
        Body diagonal = ball(300, -400);
        // 8 | 1 is 9, which has no case of its own and falls to the default, where both axes are
        // negated.
        diagonal.resolveHit(8 | 1, 2560, 1280);
        assertEquals(-300, diagonal.velX);
        assertEquals(400, diagonal.velY);
        Body three = ball(300, -400);
        // 8 | 4 | 2 is 14, which also reaches the default.
        three.resolveHit(8 | 4 | 2, 2560, 1280);
        assertEquals(-300, three.velX);
        assertEquals(400, three.velY);
    }

    @Test
    public void oneCornerReflectsTheAxisTheObstacleShapeMeetsFirst() {
        // A brick is twice as wide as high: a flat ball meets its side, a steep one its top.
        Body flat = ball(900, -300);
        // For one corner, |900| * 1280 = 1,152,000 beats |-300| * 2560 = 768,000, so velX flips.
        flat.resolveHit(4, 2560, 1280);
        assertEquals(-900, flat.velX);
        assertEquals(-300, flat.velY);
        Body steep = ball(300, -400);
        // Here 300 * 1280 = 384,000 is below 400 * 2560 = 1,024,000, so velY flips.
        steep.resolveHit(4, 2560, 1280);
        assertEquals(300, steep.velX);
        assertEquals(400, steep.velY);
    }

    @Test
    public void launchKeepsTheSpeed() {
        Body ball = ball(0, 1000);
        // velX becomes 600 + 200 = 800 and velY becomes -1000. The vector length is about 1280, so
        // refresh scales the pair to about (625, -781). Integer division truncates, which is why
        // the length may be off by up to 2.
        ball.launch(600, 200, true);
        assertTrue(ball.velY < 0 && ball.velX > 0);
        int length = (int) Math.round(Math.sqrt(ball.velX * ball.velX + ball.velY * ball.velY));
        assertTrue(Math.abs(length - 1000) < 3);
    }

    @Test
    public void theBallLeavesThePaddleUpwardsAngledByWhereItHit() throws Exception {
        Phone.playFirstTable();
        Phone.press(Phone.FIRE);
        Object paddle = Phone.get("paddle");
        Object ball = Phone.ball();
        // Right of the paddle's centre, a few pixels above it, falling straight down.
        Phone.set(ball, "posX", Phone.num(paddle, "x") + 2048);
        Phone.set(ball, "velX", 0);
        Phone.set(ball, "posY", Phone.num(paddle, "y") - 1280);
        Phone.set(ball, "velY", 900);
        Phone.until("bounced up", () -> Phone.num(ball, "velY") < 0);
        assertTrue("to the right", Phone.num(ball, "velX") > 0);
    }
}
