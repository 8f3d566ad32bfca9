/**
 * A ball: centre position, velocity and speed in 1/256 px, the extent of its box and its
 * animation. size 2304 is the big ball and 2305 the through-ball.
 */
class Body
{

    int posX;
    int posY;
    int lastX;
    int lastY;
    int velX;
    int velY;
    int speed;
    int size;
    int originOffset;
    int hits;
    boolean fromTile;
    Animator anim;

    /**
     * The ball starts straight up at ballSpeed with dx sideways unscaled, so its length exceeds
     * speed until refresh runs.
     */
    Body(int x, int y, int dx, int ballSpeed)
    {
        posX = lastX = x;
        posY = lastY = y;
        velX = dx;
        velY = -ballSpeed;
        speed = ballSpeed;
        // A normal ball is 5 px across.
        size = 1280;
        // Half of size, so posX - originOffset is the left edge of the box (2.5 px for a normal
        // ball).
        originOffset = 640;
        anim = new Animator(Game.ballSprite);
        anim.setSequence(0);
    }

    Body(Body other)
    {
        posX = lastX = other.posX;
        posY = lastY = other.posY;
        velX = other.velX;
        velY = other.velY;
        speed = other.speed;
        size = other.size;
        originOffset = other.originOffset;
        anim = new Animator(other.anim.frames);
        anim.setSequence(other.anim.sequence / 2);
    }

    /**
     * Sends the ball off horizontally by hx plus carry, upwards or downwards, at its speed.
     */
    final void launch(int hx, int carry, boolean up)
    {
        velX = hx + carry;
        velY = up ? -Math.abs(velY) : Math.abs(velY);
        refresh();
    }

    /**
     * Rescales the velocity to the ball's speed.
     */
    final void refresh()
    {
        // The squares overflow int once a component passes 46340. Example: velX 800, velY -1000
        // gives isqrt(1640000) = 1280, so the velocity becomes 625, -781.
        int length = Game.isqrt(velX * velX + velY * velY);
        // A zero velocity is left as it is rather than dividing by zero.
        if (length != 0)
        {
            // Multiplying before dividing keeps precision; truncation toward zero can leave the
            // length a little under speed.
            velX = velX * speed / length;
            velY = velY * speed / length;
        }
    }

    final boolean touches(Vehicle vehicle)
    {
        // overlaps takes pixels for the box, so size is shifted down: 1280 >> 8 = 5 px.
        return Pickup.overlaps(posX - originOffset, posY - originOffset, size >> 8, size >> 8, vehicle);
    }

    /**
     * Bounces by the corners inside the obstacle: 8 top-left, 4 top-right, 2 bottom-left, 1
     * bottom-right. One corner reflects the axis that the obstacle's width and height make the
     * ball meet first.
     */
    final void resolveHit(int mask, int width, int height)
    {
        switch (mask)
        {
            // Both top corners inside: the obstacle is above, so the ball goes down (positive
            // velY).
            case 12:
                velY = Math.abs(velY);
                break;
            case 3:
                velY = -Math.abs(velY);
                break;
            case 10:
                velX = Math.abs(velX);
                break;
            case 5:
                velX = -Math.abs(velX);
                break;
            case 1:
            case 2:
            case 4:
            case 8:
                // Compares |velX| / |velY| with width / height without dividing. On a 2560 x 1280
                // brick, 900, -300 flips x (1152000 > 768000).
                if (Math.abs(velX) * height > Math.abs(velY) * width)
                {
                    velX = -velX;
                } else
                {
                    velY = -velY;
                }
                break;
            // Diagonal pairs (9, 6), three or four corners, and a mask of 0 all reverse both axes.
            default:
                velX = -velX;
                velY = -velY;
                break;
        }
    }

}
