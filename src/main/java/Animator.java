/**
 * Steps through one animation sequence of a FrameSet and draws its current frame at an anchor held
 * in 8.8 fixed point, where x >> 8 is the pixel. setSequence chooses the sequence and may reset
 * timing. paint then advances the step through update when asked, and draws either the frame
 * itself or its partner in the mirrored half of the frame table.
 */
class Animator
{

    FrameSet frames;
    int x;
    int y;
    /**
     * Stores the index times two, so sequence addresses the step count and sequence + 1 the first
     * step in the pair table FrameSet.sequences.
     */
    int sequence;
    int stepOffset;
    int frameIndex;
    int tick;
    int frame;
    int tickStep;
    int flipOverride;
    int direction;
    boolean restartOnChange;
    boolean finished;
    boolean stopWhenFinished;
    /**
     * Static, so it holds the delay read by whichever animator updated last.
     */
    static int frameDelay;

    Animator(FrameSet frameset)
    {
        frames = frameset;
        restartOnChange = true;
        tickStep = 1;
        direction = 1;
    }

    final void setAnchor(int anchorX, int anchorY)
    {
        x = anchorX;
        y = anchorY;
    }

    final void setSequence(int index)
    {
        // Setting the same sequence again keeps it playing, so calling this on every paint does
        // not freeze the animation.
        if (restartOnChange && index * 2 != sequence)
        {
            tick = 0;
            frameIndex = 0;
            finished = false;
        }
        sequence = index * 2;
        frame = 0;
    }

    private final void update(boolean advance)
    {
        try
        {
            frames.setSequenceFrame(sequence, frameIndex);
            frame = frames.currentFrame;
            if (!advance)
            {
                return;
            }
            // The second byte of a step record is its delay in ticks, and 0 holds the step
            // forever; with delay 4 and tickStep 1, the step advances on every fourth call.
            frameDelay = frames.sequenceFrames[(frames.sequences[sequence + 1] + frameIndex) * 4 + 1] & 0xff;
            if (frameDelay == 0)
            {
                return;
            }
            tick += tickStep;
            if (tick < frameDelay)
            {
                return;
            }
            tick = 0;
            stepOffset = (frames.sequences[sequence + 1] + frameIndex) * 4;
            if (++frameIndex < frames.sequences[sequence])
            {
                frames.setSequenceFrame(sequence, frameIndex);
                frame = frames.currentFrame;
                return;
            }
            // After the last step the sequence wraps to step 0, and finished stays true until a
            // restart in setSequence.
            frameIndex = 0;
            finished = true;
            frames.setSequenceFrame(sequence, frameIndex);
            frame = frames.currentFrame;
        }
        catch (Exception exception) { }
    }

    final int width()
    {
        return frames.frameInfo[frame << 2] & 0xff;
    }

    final int height()
    {
        return frames.frameInfo[(frame << 2) + 1] & 0xff;
    }

    final void paint(int offsetX, int offsetY, int mirror, boolean advance, boolean unused)
    {
        if (advance)
        {
            update(advance);
        } else
        {
            frames.setSequenceFrame(sequence, frameIndex);
        }
        if (stopWhenFinished && finished)
        {
            return;
        }
        // A non-zero flipOverride forces the mirrored frames regardless of mirror.
        if (flipOverride != 0)
        {
            mirror = flipOverride;
        }
        if (mirror == 0)
        {
            frames.paintFrame(-1, direction * (x >> 8) - offsetX, (y >> 8) - offsetY, 0);
            return;
        } else
        {
            // draw the matching frame from the second half of the frame table
            int saved = frames.currentFrame;
            // The frame count is frameInfo.length / 4, so >> 3 is half of it: with 20 frames,
            // frame 3 is drawn as frame 13. paintFrame with an index overwrites currentFrame,
            // hence the restore.
            frames.paintFrame(saved + (frames.frameInfo.length >> 3), direction * (x >> 8) - offsetX, (y >> 8) - offsetY, 0);
            frames.currentFrame = saved;
            return;
        }
    }

}
