/**
 * A falling power-up: its kind's sequence falls from a broken brick until the paddle catches it
 * or it leaves the play area.
 */
class Pickup
{

    Animator anim;
    int kind;
    int x;
    int y;

    Pickup(FrameSet frames)
    {
        anim = new Animator(frames);
    }

    final void update(boolean advance)
    {
        // Falls 2 px (512 in 1/256 px) per update.
        y += 512;
        anim.setAnchor(x, y);
        anim.paint(0, 0, 0, advance, false);
    }

    final boolean isDone()
    {
        // Done once it reaches 135 px down or passes the paddle's bottom edge.
        return y >> 8 >= 135 || y > Game.paddle.getBottom();
    }

    final boolean touches(Vehicle vehicle)
    {
        return overlaps(x, y, anim.width(), anim.height(), vehicle);
    }

    /**
     * x and y are in 1/256 px, width and height in pixels.
     */
    static final boolean overlaps(int x, int y, int width, int height, Vehicle vehicle)
    {
        // Edges are inclusive, so boxes that just touch count as overlapping.
        return x + (width << 8) >= vehicle.getLeft() && x <= vehicle.getRight()
                && y + (height << 8) >= vehicle.getTop() && y <= vehicle.getBottom();
    }

}
