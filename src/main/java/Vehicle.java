/*
 * Models the player's paddle in 8.8 fixed point: its movement, a carried ball, power-up flags,
 * laser shots, a pull that aims balls at it, and its drawing from four sprite banks. accelerate
 * and fire change its speed and weapons. Each update moves the paddle, drags the held ball, runs
 * the flag flash and moves shots against Game.level. paint draws the shots, body and attachments.
 * loadSprites must run before the first paint. The shot arrays and timers are static, so every
 * instance shares four left and four right shot slots.
 */
import javax.microedition.lcdui.Graphics;

class Vehicle
{

    /**
     * x is the paddle centre and y its top body row, in fixed point where value >> 8 gives pixels;
     * the constructor's 16384 and 32256 are 64 and 126 px.
     */
    int x;
    int y;
    int speed;
    int width;
    /**
     * Bit 2 draws the magnet attachments, bit 8 enables lasers, bit 0x10 lets fire arm the ball
     * pull, and bit 0x4000 makes paint blink; collectedFlags is copied into activeFlags at each
     * flash step.
     */
    int activeFlags;
    int collectedFlags;
    int flashCounter;
    int blinkTimer;
    int flashMode;
    static FrameSet paddleFrames;
    static FrameSet magnetFrames;
    static FrameSet laserFrames;
    static FrameSet thrusterFrames;
    static Animator thrusterAnim;
    static Animator magnetAnim;
    static Animator laserAnim;
    boolean magnetFlash;
    boolean laserFlash;
    /**
     * While set, update holds this ball above the paddle, and the ball's velX is its horizontal
     * offset from x.
     */
    Body heldBall;
    static boolean spareFlag = false;
    static boolean spareMode = false;
    boolean recoilPending = false;
    int recoilOffset = 0;
    int recoilStep = 0;
    /**
     * Indexes Game.paddleWidths, which is in pixels; paint draws only indices 0 to 4.
     */
    int sizeIndex;
    /**
     * Four slots per side, in fixed point: a y of -1 marks a free slot, and a positive y a shot in
     * flight.
     */
    static int[] leftShotX;
    static int[] leftShotY;
    static int[] rightShotX;
    static int[] rightShotY;
    static int spareCount = 0;
    static int spareIndex = -1;
    static int attractTimer = 0;
    static long lastShotTime = 0L;
    static boolean fireLeft = false;

    Vehicle()
    {
        x = 16384;
        y = 32256;
        sizeIndex = 2;
        width = Game.paddleWidths[sizeIndex] << 8;
        magnetFlash = false;
        laserFlash = false;
        blinkTimer = 0;
    }

    static final void loadSprites()
    {
        thrusterFrames = new FrameSet(26723);
        paddleFrames = new FrameSet(26907);
        magnetFrames = new FrameSet(27225);
        laserFrames = new FrameSet(27664);
        thrusterAnim = new Animator(thrusterFrames);
        magnetAnim = new Animator(magnetFrames);
        laserAnim = new Animator(laserFrames);
    }

    /**
     * From rest, speed becomes ±1, and the last step scales that to ±512 (2 px per update). Each
     * further press adds 256, up to ±1536. A press against the motion first flips the sign, so 768
     * pressed left becomes -768 and then -1024.
     */
    final void accelerate(boolean right)
    {
        int direction = right ? 1 : -1;
        if (speed == 0)
        {
            speed = direction;
        } else
        {
            // reversing direction flips the current speed first
            if (Math.abs(speed + 256 * direction) < Math.abs(speed))
            {
                speed = -speed;
            }
            speed += 256 * direction;
            if (Math.abs(speed) > 1536)
            {
                speed = direction * 1536;
            }
        }
        if (Math.abs(speed) == 1)
        {
            speed *= 512;
        }
    }

    private final void stop(boolean rightEdge)
    {
        speed = 0;
    }

    /**
     * The horizontal launch value is proportional to the ball's offset from the centre: 0 at the
     * centre, and the full ball speed s at an edge. For example, width 8192 (32 px) and offset
     * 2048 give 2048*2*s/8192 = s/2. A quarter of the paddle speed goes as the second argument.
     * heldBall must be non-null.
     */
    final void releaseBall()
    {
        heldBall.velY = heldBall.speed;
        heldBall.launch((heldBall.posX - x) * 2 * heldBall.speed / width, speed >> 2, true);
        heldBall = null;
        Game.playSound(-1, 1);
    }

    final void update()
    {
        if (heldBall != null)
        {
            // These clamps keep the held ball's edges within 2304 to 30464 (9 to 119 px) as the
            // paddle slides.
            if (x + heldBall.velX + heldBall.originOffset >= 30464)
            {
                heldBall.velX = 30464 - x - heldBall.originOffset - 256;
            }
            if (x + heldBall.velX - heldBall.originOffset < 2304)
            {
                heldBall.velX = 2304 - x + heldBall.originOffset;
            }
            heldBall.posX = x + heldBall.velX - 256;
            // For sizes 2304 and 2305 only, the ball's animation sequence is also switched; both
            // branches rest the ball originOffset plus 2 px above y.
            if (heldBall.size != 2304 && heldBall.size != 2305)
            {
                heldBall.posY = (y - heldBall.originOffset) - 512;
            } else
            {
                if (heldBall.size == 2304)
                {
                    heldBall.anim.setSequence(2);
                } else
                {
                    heldBall.anim.setSequence(6);
                }
                heldBall.posY = (y - heldBall.originOffset) - 512;
            }
        }
        // Recomputed on every update, so a change of sizeIndex takes effect on the next frame.
        width = Game.paddleWidths[sizeIndex] << 8;
        // On every eleventh update while flashing, mode 2 drops to mode 1 unless bit 1 was
        // collected, mode 1 ends, and activeFlags is refreshed.
        if (flashMode != 0 && ++flashCounter > 10)
        {
            flashCounter = 0;
            if (flashMode == 2 && (collectedFlags & 1) == 0)
            {
                flashMode = 1;
            } else
            {
                flashMode = 0;
            }
            activeFlags = collectedFlags;
        }
        x += speed;
        // The clamps set x = width/2 + 2048 or x = 30976 - width/2, so the edges stay between 8
        // and 121 px.
        if (x - width / 2 < 2048)
        {
            x = width / 2 + 2304 - 256;
            stop(false);
        }
        if (x + width / 2 > 30976)
        {
            x = 30464 - width / 2 + 512;
            stop(true);
        }
        // With no key down, speed drops to 0, so the paddle moves only while input keeps it going.
        if (Game.keysDown == 0)
        {
            speed = 0;
        }
        updateWeapons();
    }

    private final void updateWeapons()
    {
        // Runs on the first update after fire sets the timer to 10. Each ball's velocity is turned
        // toward the paddle with its length kept: dx 768, dy -1024 (distance 1280) and speed 640
        // give 384, -512. A ball at the paddle's exact position ends the whole method, skipping
        // the countdown and the shot movement.
        if (attractTimer == 10)
        {
            // point every ball towards the paddle, keeping its speed
            for (int i = 0; i < Game.ballCount; i++)
            {
                int dx = Game.paddle.x - Game.balls[i].posX;
                int dy = Game.paddle.y - Game.balls[i].posY;
                int distance = Game.isqrt((dx * dx) + (dy * dy));
                int ballSpeed = Game.isqrt((Game.balls[i].velX * Game.balls[i].velX) + (Game.balls[i].velY * Game.balls[i].velY));
                if (distance == 0)
                {
                    return;
                }
                int newDx = (dx * ballSpeed) / distance;
                int newDy = (dy * ballSpeed) / distance;
                Game.balls[i].velX = newDx;
                Game.balls[i].velY = newDy;
            }

        }
        if (attractTimer > 0)
        {
            attractTimer--;
        }
        // Each live shot climbs 1280 (5 px) per update and is mapped to a cell of a grid that
        // starts at 2304, 3840 with 10 by 5 px cells; x 10240 and y 12800 give column 3, row 7.
        // Tile 4 calls interactTile with false instead of true, and any positive tile frees the
        // slot.
        for (int i = 0; i < 4; i++)
        {
            if (leftShotY[i] > 0)
            {
                leftShotY[i] -= 1280;
                int column = (leftShotX[i] - 2304) / 2560;
                int row = (leftShotY[i] - 3840) / 1280;
                byte brick = Game.level.getTile(column, row);
                if (brick > 0 && brick != 4)
                {
                    Game.level.interactTile(column, row, true, 0, false, false);
                    leftShotY[i] = -1;
                } else
                if (brick > 0 && brick == 4)
                {
                    Game.level.interactTile(column, row, false, 0, false, false);
                    leftShotY[i] = -1;
                }
            } else
            {
                // A shot at or above the top is parked at -1, which frees its slot for fire.
                leftShotY[i] = -1;
            }
            if (rightShotY[i] > 0)
            {
                rightShotY[i] -= 1280;
                int column = (rightShotX[i] - 2304) / 2560;
                int row = (rightShotY[i] - 3840) / 1280;
                byte brick = Game.level.getTile(column, row);
                if (brick > 0 && brick != 4)
                {
                    Game.level.interactTile(column, row, true, 0, false, false);
                    rightShotY[i] = -1;
                } else
                if (brick > 0 && brick == 4)
                {
                    Game.level.interactTile(column, row, false, 0, false, false);
                    rightShotY[i] = -1;
                }
            } else
            {
                rightShotY[i] = -1;
            }
        }

    }

    /**
     * Draws each shot below 15 px as a yellow 6 px line flanked by two red lines, and only while
     * the laser bit is set.
     */
    private final void drawShots(Graphics g)
    {
        if ((activeFlags & 8) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                if (leftShotY[i] > 0 && leftShotY[i] >> 8 > 15)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(leftShotX[i] >> 8, leftShotY[i] >> 8, leftShotX[i] >> 8, (leftShotY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, 1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
                    g.drawLine(-1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, -1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
                }
                if (rightShotY[i] > 0 && rightShotY[i] >> 8 > 15)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(rightShotX[i] >> 8, rightShotY[i] >> 8, rightShotX[i] >> 8, (rightShotY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, 1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
                    g.drawLine(-1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, -1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
                }
            }

        }
    }

    /**
     * With lasers, fires into the first slot whose two sides are both free, at most once per 200
     * ms, alternating between a gun 6 px in from the left end and one 7 px in from the right end.
     * The right shot starts 2560 lower. A shot sets a -3 px recoil and returns. When no shot
     * fires, bit 0x10 with an idle timer arms the pull, unless the magnet bit is set and
     * Game.paddle holds a ball.
     */
    final void fire()
    {
        if ((activeFlags & 8) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                if (!(leftShotY[i] == -1 && rightShotY[i] == -1 && System.currentTimeMillis() - lastShotTime > 200L))
                {
                    continue;
                }
                Game.playSound(23, 1);
                lastShotTime = System.currentTimeMillis();
                int left = (x >> 8) - Game.paddleWidths[sizeIndex] / 2;
                int right = (x >> 8) + Game.paddleWidths[sizeIndex] / 2;
                leftShotX[i] = (left + 6) << 8;
                rightShotX[i] = (right - 7) << 8;
                fireLeft = !fireLeft;
                leftShotY[i] = -1;
                rightShotY[i] = -1;
                if (fireLeft)
                {
                    leftShotY[i] = y - 6;
                } else
                {
                    rightShotY[i] = ((y - 6) + 512) + 2048;
                }
                recoilPending = true;
                recoilOffset = -3;
                return;
            }

        }
        if ((activeFlags & 0x10) != 0 && attractTimer == 0)
        {
            if ((activeFlags & 2) != 0 && Game.paddle.heldBall != null)
            {
                return;
            }
            attractTimer = 10;
        }
    }

    /**
     * Ignored when any bit of flag is already active. A flag value of 32 or more starts flash mode
     * 1, and a lower one mode 2.
     */
    final void addPowerUp(int flag)
    {
        if ((flag & activeFlags) != 0)
        {
            return;
        }
        collectedFlags |= flag;
        activeFlags |= flag;
        if (flag >= 32)
        {
            flashMode = 1;
        } else
        {
            flashMode = 2;
        }
        flashCounter = 0;
    }

    final void paint(Graphics g, boolean flipped)
    {
        // The blink cycle is 104 ticks, counted only in game state 5: ticks 0-11 and 52-63 flicker
        // (hidden three ticks in six), ticks 12-51 are hidden, and ticks 64-103 are shown.
        if ((activeFlags & 0x4000) != 0)
        {
            if (Game.gameState == 5)
            {
                blinkTimer++;
            }
            if (blinkTimer % 104 < 12)
            {
                if (blinkTimer % 6 < 3)
                {
                    return;
                }
            } else
            if (blinkTimer % 104 < 52)
            {
                return;
            }
            if (blinkTimer % 104 < 64 && blinkTimer % 6 < 3)
            {
                return;
            }
        }
        g.setColor(0xffffff);
        int offset = 0;
        // While recoilOffset is non-zero it changes by recoilStep on each paint and is subtracted
        // from y in pixels, so fire's -3 moves the paddle 3 px down.
        if (recoilPending)
        {
            recoilPending = false;
            recoilOffset = recoilOffset + recoilStep;
            offset = recoilOffset << 8;
        } else
        if (recoilOffset != 0)
        {
            recoilOffset = recoilOffset + recoilStep;
            offset = recoilOffset << 8;
        }
        // flipped draws the paddle upside down at the top (y 17 px); otherwise y snaps back to the
        // bottom row, except in states 50 and 51.
        if (flipped)
        {
            y = 4352 - offset;
        } else
        {
            if (Game.gameState != 50 && Game.gameState != 51)
            {
                y = 0x7e00 - offset;
            }
        }
        drawShots(g);
        int outerColor;
        int middleColor;
        int innerColor;
        // At the rest row (y 0x7e00, or 4352 when flipped) the body uses one colour order; when y
        // is moved off it, the outer and middle colours swap.
        if (y != 0x7e00 && (y != 4352 || !flipped))
        {
            outerColor = 1245183;
            middleColor = 279807;
            innerColor = 1245183;
        } else
        {
            outerColor = 279807;
            middleColor = 1245183;
            innerColor = 279807;
        }
        // paintFrame draws to this static field, not to g.
        FrameSet.graphics = g;
        // For sizes above 0 the body fills with (width - 20) / 2 tiles of 2 px from left + 10: a
        // 40 px paddle gets 10 tiles spanning 20 px, ending at right - 10, where the end caps
        // begin.
        if (sizeIndex >= 0 && sizeIndex < 5)
        {
            paddleFrames.currentFrame = 0;
            int left = (x >> 8) - Game.paddleWidths[sizeIndex] / 2;
            int right = (x >> 8) + Game.paddleWidths[sizeIndex] / 2;
            int baseY = y >> 8;
            int lineOffset;
            if (flipped)
            {
                lineOffset = 5;
            } else
            {
                lineOffset = 0;
            }
            g.setColor(outerColor);
            g.drawLine(left + 5, baseY + lineOffset, right - 6, baseY + lineOffset);
            g.setColor(middleColor);
            g.drawLine(left + 5, (baseY + 1) + lineOffset, right - 6, (baseY + 1) + lineOffset);
            g.setColor(innerColor);
            g.drawLine(left + 5, (baseY + 2) + lineOffset, right - 6, (baseY + 2) + lineOffset);
            int frameShift;
            int rowOffset;
            if (flipped)
            {
                frameShift = 3;
                rowOffset = 1;
            } else
            {
                frameShift = 0;
                rowOffset = 2;
            }
            if (sizeIndex != 0)
            {
                int segments = (Game.paddleWidths[sizeIndex] - 20) / 2;
                for (int segment = 0; segment < segments; segment++)
                {
                    if (flipped)
                    {
                        paddleFrames.paintFrame(2, left + 10 + segment * 2, baseY + rowOffset, 0);
                    } else
                    {
                        paddleFrames.paintFrame(3, left + 10 + segment * 2, baseY + rowOffset, 0);
                    }
                }

                if (flipped)
                {
                    paddleFrames.paintFrame(4, left + 10, baseY + rowOffset, 0);
                    paddleFrames.paintFrame(4, (right - 10) - 1, baseY + rowOffset, 0);
                } else
                {
                    paddleFrames.paintFrame(1, (left + 10) - 1, baseY + rowOffset, 0);
                    paddleFrames.paintFrame(1, right - 10, baseY + rowOffset, 0);
                }
            }
            int xShift;
            int yShift;
            if (flipped)
            {
                xShift = 0;
                yShift = 1;
            } else
            {
                xShift = 0;
                yShift = 0;
            }
            if (flipped)
            {
                paddleFrames.paintFrame(6, xShift + left, yShift + baseY, 0);
                paddleFrames.paintFrame(7, (xShift + right) - 10, yShift + baseY, 0);
            } else
            {
                paddleFrames.paintFrame(0, xShift + left, yShift + baseY, 0);
                paddleFrames.paintFrame(5, (xShift + right) - 10, yShift + baseY, 0);
            }
            int animOffset;
            if (flipped)
            {
                animOffset = -3;
            } else
            {
                animOffset = 0;
            }
            // The thruster shows on the trailing side: mirrored near the left end when moving
            // right, and plain near the right end when moving left. left + 2 << 8 parses as (left
            // + 2) << 8.
            if (speed > 0)
            {
                thrusterAnim.setSequence(0);
                thrusterAnim.setAnchor(left + 2 << 8, (baseY + 4) + animOffset << 8);
                thrusterAnim.paint(0, 0, 1, true, false);
            }
            if (speed < 0)
            {
                thrusterAnim.setSequence(0);
                thrusterAnim.setAnchor((right - 2) << 8, (baseY + 4) + animOffset << 8);
                thrusterAnim.paint(0, 0, 0, true, false);
            }
            if ((activeFlags & 2) != 0)
            {
                if (magnetFlash)
                {
                    // stopWhenFinished hides the magnets after the flash pass. finished is read
                    // before this paint advances, so the flag clears on the paint after the pass
                    // ends, and sequence 0 then restarts from step 0.
                    magnetAnim.stopWhenFinished = true;
                    magnetAnim.setSequence(1);
                    // Kept until the sequence has played through once.
                    magnetFlash = !magnetAnim.finished;
                } else
                {
                    magnetAnim.stopWhenFinished = false;
                    magnetAnim.setSequence(0);
                }
                // Both magnets share magnetAnim and each paint call advances it, so it steps twice
                // per update.
                magnetAnim.setAnchor((left + xShift) << 8, (baseY + animOffset) << 8);
                magnetAnim.paint(0, 0, 0, true, false);
                magnetAnim.setAnchor((right - 10) + xShift << 8, (baseY + animOffset) << 8);
                magnetAnim.paint(0, 0, 1, true, false);
                // sequence holds the index times two, so 2 is the flash sequence set above.
                if (magnetAnim.sequence == 2)
                {
                    if (magnetAnim.frameIndex >= 3 && (Game.paddleWidths[sizeIndex] - 30) / 3 > 0)
                    {
                        g.setColor(-384457);
                        g.drawLine(left + 5, baseY - 1, right - 6, baseY - 1);
                        g.setColor(-384457);
                        g.drawLine(right + 5, baseY - 1, right - 6, baseY - 1);
                        g.setColor(-27036);
                        g.drawLine(left + 5, baseY, left, baseY);
                    }
                } else
                {
                    g.setColor(-384457);
                    g.drawLine(left + 9, baseY, (right - 9) + 1, baseY);
                    g.setColor(-27036);
                    g.drawLine(left + 9, baseY + 1, (right - 9) + 1, baseY + 1);
                    g.setColor(-206081);
                    g.drawLine(left + 9, baseY + 2, (right - 9) + 1, baseY + 2);
                }
            }
            if ((activeFlags & 8) != 0)
            {
                if (laserFlash)
                {
                    laserAnim.stopWhenFinished = true;
                    laserAnim.setSequence(1);
                    // Cleared at once, so sequence 1 shows for one paint, and the next paint's
                    // switch back to sequence 0 restarts that sequence.
                    laserFlash = false;
                } else
                {
                    laserAnim.stopWhenFinished = false;
                    laserAnim.setSequence(0);
                }
                laserAnim.setAnchor(left + 3 << 8, (baseY - 3) << 8);
                laserAnim.paint(0, 0, 0, true, false);
                laserAnim.setAnchor((right - 10) + 1 << 8, (baseY - 3) << 8);
                laserAnim.paint(0, 0, 1, true, false);
            }
        }
    }

    /**
     * The collision box in fixed point: edges width/2 either side of x, top 1 px above y and
     * bottom 10 px below it.
     */
    public final int getLeft()
    {
        return x - width / 2;
    }

    public final int getRight()
    {
        return x + width / 2;
    }

    public final int getTop()
    {
        return y - 256;
    }

    public final int getBottom()
    {
        return y + 2560;
    }

}
