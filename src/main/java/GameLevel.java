/*
 * Keeps the playfield as a grid of tile bytes, filled either from the levels.dat resource or by a
 * random generator, and applies what happens when moving bodies strike it. moveSprite samples the
 * cells under a body, backs it off to the first touching position and passes each struck cell to
 * interactTile. interactTile scores Game.money, spawns pickups and animations, or starts chain
 * reactions and blasts that processQueue and explode then advance one step per call. Every change
 * to tiles sets the shared dirty flag, and render compares tiles with renderedTiles to repaint
 * only changed cells into the cached background image. loadLevel must run before the other
 * methods, since it sizes tiles, overlays and the spawn tables and sets the static width, height
 * and offsets they all use.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * getTile, enqueue, queueNeighbors and interactTile take world cell coordinates and subtract
 * offsetX and offsetY to index the arrays, while explode, placeTile, render and the spawn code
 * index the arrays directly.
 */
class GameLevel {

    /**
     * Tile type per cell, indexed [x][y] from the level origin; 0 is empty, and getTile also
     * reports 0 for any cell outside the grid.
     */
    byte[][] tiles;
    /**
     * Remaining hits for type 4 cells; loadLevel sets every cell to 25 when reading the resource,
     * so such a cell breaks on its 25th unforced hit.
     */
    byte[][] durability;
    /**
     * Second byte per cell: handed to Game.spawnPickup when the cell clears, and read by explode,
     * which turns values from 30 upward into new tiles as a blast passes.
     */
    byte[][] overlays;
    /**
     * Grid size in cells; static, so every instance, including the temporary generator instance,
     * sees the last loaded level.
     */
    static int width, height;
    /**
     * World cell position of tiles[0][0]; zero for generated levels.
     */
    static int offsetX, offsetY;

    /**
     * Counted at load from non-zero tiles plus non-zero overlays, then recounted by the first
     * render from tiles alone, skipping types 4, 0x10 and 0x11.
     */
    static int tileTotal = 0;

    /**
     * Fifth header byte of the level record, read as 0 to 255.
     */
    static int levelTime = 0;

    /**
     * Set when any overlay holds 0x15; each such overlay also trims Game.hazardPeriod by 10,
     * stopping once it is 20 or less, so from 140 three of them leave 110.
     */
    static boolean hasSpecialTile = false;
    /**
     * Up to 20 local cells cycling through types 0x19 to 0x1b; spawnTimers holds each slot's tick
     * count, with -1 marking a free slot.
     */
    int[][] spawnSlots;
    int[] spawnTimers;

    /**
     * Sprite source for the break, hit and marker animations; tileAnimator paints tile sequences
     * in render.
     */
    static FrameSet spriteSheet;
    static Animator tileAnimator;
    /**
     * Recounted by render: nonEmptyCount skips types 4, 0x10 and 0x11, while nonEmptyCopy skips
     * them only on the first full draw and counts every non-zero cell on later redraws.
     */
    static int nonEmptyCount, nonEmptyCopy;

    /**
     * Screen-sized image blitted to the screen each frame; render paints tile changes into it
     * after that blit, so a change shows from the next render call.
     */
    Image background;

    /**
     * Raised by every method here that changes tiles; render repaints changed cells only while it
     * is set and then clears it.
     */
    static boolean dirty = false;
    /**
     * Copy of the background under the level area, width*10 by height*5 pixels, used to erase
     * cleared cells; null makes render rebuild it and draw every tile again.
     */
    Image levelImage;
    /**
     * Set by render when some cell is 0x13 and none is 0x12; updateSpawns clears it when it
     * removes those cells.
     */
    static boolean pendingSpawn = false;
    /**
     * Ticks counted by updateSpawns since the current batch began.
     */
    static int spawnTicks = 0;
    /**
     * Tile value last painted per cell; render repaints a cell only when tiles differs from this.
     */
    byte[][] renderedTiles;

    /**
     * Results of sampleCells for the four quadrants of a body, in order top-left, top-right,
     * bottom-left, bottom-right: the cell coordinates chosen and the tile found there, matching
     * cornerMask bits 8, 4, 2 and 1.
     */
    int[] cornerX = new int[4];
    int[] cornerY = new int[4];
    byte[] cornerHit = new byte[4];

    /**
     * Copy of the corner arrays from the last sampled position that still collided, kept while
     * moveSprite searches back along the step.
     */
    int[] savedX = new int[4];
    int[] savedY = new int[4];
    byte[] savedHit = new byte[4];

    /**
     * Quadrant collision bits written by sampleCells and clipToRect, 8 top-left, 4 top-right, 2
     * bottom-left, 1 bottom-right, and handed to Body.resolveHit.
     */
    static byte cornerMask;

    /**
     * Tile and world-cell coordinates for a 3 by 3 grid of sample points, index row*3 + column.
     */
    byte[] cellHit = new byte[9];
    int[] sampleX = new int[9], sampleY = new int[9];
    /**
     * Sample indices tried, in order, for the top-left, top-right, bottom-left and bottom-right
     * quadrants respectively, each list ending at the centre sample 4.
     */
    byte[] edgeOrderTop = {0,1,3,4};
    byte[] edgeOrderRight = {2,1,5,4};
    byte[] edgeOrderBottom = {6,7,3,4};
    byte[] edgeOrderLeft = {8,5,7,4};
    /**
     * Sample offsets from the body's corner: 256, then body.originOffset and body.size, which
     * sampleCells rewrites on each call.
     */
    int[] offsets = {256, 0, 0};

    // Ring buffer of (x, y, ticks) triples for chain reactions
    byte[] queue;
    /**
     * Byte indices of the first unconsumed triple and the next free slot, wrapped with & 0xff; the
     * three bytes past 255 in the 259-byte array let a triple starting at 255 be written whole.
     */
    static int queueHead, queueTail;

    /**
     * -1 when no blast runs; otherwise the blasting tile type minus 0x14, so 0, 1, 2 or 4 for
     * types 0x14, 0x15, 0x16 and 0x18.
     */
    static byte blastKind;
    /**
     * Local cell of the blast centre.
     */
    static byte blastX, blastY;
    /**
     * Grows on each explode call; the blast ends once it exceeds both width and height.
     */
    static byte blastRadius;

    /**
     * Set to 10 when a 0x1c tile fires and counted down once per render call; the tile cannot fire
     * again until it reaches 0.
     */
    static int flashCountdown = 0;

    /**
     * When true, loadLevel builds an 11 by 13 level from generateLayout instead of reading
     * levels.dat.
     */
    static boolean generated = false;
    /**
     * Generator grid of 169 cells, indexed col*11 + row over 13 columns of 11 rows; loadLevel
     * copies index y*11 + x into tiles, so a generator column becomes a level row. Value 1 is a
     * plain cell from rollCell, 9 a cell holding a random overlay, and other non-zero values are
     * tile types.
     */
    public static int[] gridData;
    // {tile type, weight in percent}
    private int[][] weightTable = {
        {0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4},
        {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1},
        {10, 5}, {11, 2}, {12, 3}, {13, 13},
        {20, 10}
    };
    /**
     * Tile types scatterSeeds draws from uniformly: 2 and 23 three times in eight each, 16 and 25
     * once in eight each.
     */
    public int[] tileChoices = {2, 2, 2, 23, 23, 23, 16, 25};
    /**
     * Overlay values for the generated level, indexed like gridData; each random tile stores its
     * type plus 1, and 0 means none.
     */
    public static int[] gridTiles;
    /**
     * Generator used by the layout code; generateLayout reseeds it from the clock on each call.
     */
    static Random random = new Random();

    /**
     * Shape parameters set by generateLayout and read by checkPoint and rollCell.
     */
    static int baseThreshold, pattern;
    static int weightX, weightY, scale;
    static int pointAX, pointAY, pointBX, pointBY, pointCX, pointCY;
    /**
     * Set once scatterTiles places a one-sided triple or the final step of generateLayout places
     * its extra tile; code here only ever sets it to true.
     */
    static boolean placedExtra = false;

    GameLevel() {
        // A 256-byte ring plus three spare bytes, as described at queueHead.
        queue = new byte[259];
    }

    /**
     * Resets per-level state, then fills tiles, durability and overlays from the resource record
     * for levelIdx, or, when generated is set, from repeated generateLayout runs. The record holds
     * five header bytes, then width*height tile bytes and the same number of overlay bytes, both
     * row-major; with width 10 and height 8, 160 bytes follow the header.
     */
    final void loadLevel(int levelIdx) {

        // Clears four shot Y slots in Vehicle to -1 for the new level.
        for (int i = 0; i < 4; i++) {
            Vehicle.leftShotY[i] = Vehicle.rightShotY[i] = -1;
        }

        // Kept non-zero until render recounts it; levelImage set to null below makes the next
        // render do that full recount.
        nonEmptyCount = 1;
        blastKind = -1;
        hasSpecialTile = false;
        pendingSpawn = false;
        spawnTicks = 0;
        levelImage = null;
        System.gc();

        // Twenty spawn slots, all marked free with timer -1; the hazard period starts at 140
        // before 0x15 overlays shorten it.
        spawnSlots = new int[20][2];
        spawnTimers = new int[20];
        Game.hazardPeriod = 140;
        for (int i = 0; i < 20; i++) spawnTimers[i] = -1;

        if (!generated) {
            try {
                InputStream levelsIn = null;
                byte[] buffer = null;
                levelsIn = getClass().getResourceAsStream("levels.dat");

                // Positions the stream at this level's record: 2 bytes, then 4 per level, then
                // this level's start offset from Game.levelStarts.
                levelsIn.skip(2 + (Game.levelCount * 4) + Game.levelStarts[levelIdx]);
                buffer = new byte[5];
                levelsIn.read(buffer);

                // Masks make each header byte 0 to 255, so a level can be up to 255 cells wide or
                // tall.
                offsetX = buffer[0] & 0xff;
                offsetY = buffer[1] & 0xff;
                width = buffer[2] & 0xff;
                height = buffer[3] & 0xff;
                levelTime = buffer[4] & 0xff;

                // Grid bytes arrive row-major with x fastest but are stored [x][y].
                buffer = new byte[width * height];
                levelsIn.read(buffer);

                tiles = new byte[width][height];
                durability = new byte[width][height];
                overlays = new byte[width][height];

                tileTotal = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        tiles[x][y] = buffer[x+(y*width)];
                        if (tiles[x][y] != 0) tileTotal++;
                    }
                }

                // The overlay grid reuses the same-size buffer and is read straight after the
                // tiles.
                levelsIn.read(buffer);

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        durability[x][y] = 25;
                        overlays[x][y] = buffer[x+(y*width)];
                        if (overlays[x][y] != 0) tileTotal++;
                        if (overlays[x][y] == 0x15) {
                            hasSpecialTile = true;
                            if (Game.hazardPeriod > 20) Game.hazardPeriod -= 10;
                        }
                    }
                }

                levelsIn.close();
            } catch (Exception e) {
                System.out.println("for level: " + levelIdx);
                System.out.println("levels_offsets.len = " + Game.levelStarts.length);
                tiles = null;
                System.out.println(e + ": error while... loading level " + levelIdx);
            }
        } else {

            // The generator runs on a second instance because its helpers are instance methods
            // reading weightTable and tileChoices; results come back through the static gridData
            // and gridTiles.
            GameLevel self = new GameLevel();

            // The generated level is 11 wide and 13 tall, matching the generator's 11 rows by 13
            // columns; tiles and overlays get 13 by 13 arrays, of which only the first 11 columns
            // are filled.
            gridData = new int[169];
            width = 11; height = 13;
            tiles = new byte[13][13];
            overlays = new byte[13][13];
            short tileCount = 0;

            // Regenerate until the layout has enough blocks
            while (tileCount < 30) {
                tileCount = 0;
                // Each try starts from empty tiles, so a rejected layout leaves no tiles, special
                // flag or shortened hazard period behind.
                gridTiles = new int[169];
                hasSpecialTile = false;
                Game.hazardPeriod = 140;
                // Rebuilds gridData and gridTiles from scratch.
                self.generateLayout();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // The overlay for local cell (x, y) comes from generator row x of column
                        // y.
                        overlays[x][y] = (byte)gridTiles[(y*11)+x];
                        if (overlays[x][y] == 0x15) {
                            hasSpecialTile = true;
                            if (Game.hazardPeriod > 20) Game.hazardPeriod -= 10;
                        }
                    }
                }

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Generator values become tile types directly, so a plain rolled cell is
                        // type 1 and a random-tile cell type 9; only cells above 0 count toward
                        // the 30 needed.
                        tiles[x][y] = (byte)gridData[(y*11)+x];
                        tileCount += (tiles[x][y] > 0 ? 1 : 0);
                    }
                }
            }

            // Drops the generator instance; the static gridData and gridTiles keep the layout.
            self = null;

            offsetX = 0;
            offsetY = 0;
        }

        System.gc();
    }

    /**
     * Enqueues every non-empty cell except type 4 in the square of side 2*radius+1 around world
     * cell (x, y), centre included; cells off the grid are skipped and enqueue turns back ones
     * already waiting. Returns whether any was added, so with radius 1 up to nine cells go in.
     */
    private final boolean queueNeighbors(int x, int y, int radius) {
        boolean queued = false;
        x -= offsetX;
        y -= offsetY;

        for (int oy = -radius; oy <= radius; oy++) {
            for (int ox = -radius; ox <= radius; ox++) {
                if ((x+ox >= 0 && x+ox < width && y+oy >= 0 && y+oy < height) && tiles[x+ox][y+oy] != 0 && tiles[x+ox][y+oy] != 4)
                    queued |= enqueue(x+ox+offsetX, y+oy+offsetY);
            }
        }

        return queued;
    }

    /**
     * Appends world cell (x, y) with a count of 2 unless the same cell already waits between
     * queueHead and queueTail; an x of -1 appends a batch marker and skips that check. Returns
     * false only for a duplicate.
     */
    private final boolean enqueue(int x, int y) {
        int cursor;

        // The scan runs straight when the live span does not wrap; otherwise it runs past 255 and
        // masks each index back into range.
        if (x != -1 && queueHead != queueTail) {
            if (queueHead < queueTail) {
                for (cursor = queueHead; cursor < queueTail; cursor += 3) {
                    if (queue[cursor] == x && queue[cursor + 1] == y) return false;
                }
            } else {
                for (cursor = queueHead; cursor <= 255 + queueTail; cursor += 3) {
                    if (queue[cursor&0xff] == x && queue[(cursor+1)&0xff] == y) return false;
                }
            }
        }

        // Coordinates are cast to bytes, so world cells must stay within -128 to 127, and -1 in x
        // is reserved for the marker.
        queue[queueTail] = (byte) x;
        queue[queueTail + 1] = (byte) y;
        queue[queueTail + 2] = 2;
        queueTail = (queueTail + 3) & 0xff;

        return true;
    }

    /**
     * Consumes one batch: every triple from queueHead up to the next x byte of -1. Each cell whose
     * count is still 2 is cleared, spawns its pickup and debris, and pays 150 times the
     * multiplier. Type 3 cells first enqueue their neighbours; those entries land behind the
     * current marker, so when any were added a new marker follows them and the next call clears
     * that ring. The loop relies on a -1 marker ahead of queueHead to stop.
     */
    final void processQueue() {
        int cursor = queueHead;
        boolean changed = false;
        int anyDone = 0;
        int x, y;

        while (queue[cursor] != -1) {

            if (queue[cursor + 2] == 2) {
                x = queue[cursor];
                y = queue[cursor + 1];

                // A type 3 cell always matches itself in the 3 by 3 scan, so it always enqueues
                // its radius-1 neighbours; calls for other type 3 neighbours add nothing new
                // because enqueue rejects duplicates.
                if (tiles[x-offsetX][y-offsetY] == 3) {

                    {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                if ((x+dx-offsetX >= 0 && x+dx-offsetX < width && y+dy-offsetY >= 0 && y+dy-offsetY < height) && tiles[x + dx - offsetX][y + dy - offsetY] == 3)
                                    changed |= queueNeighbors(x, y, 1);
                            }
                        }
                    }
                }

                // Blast tiles 0x14 to 0x16 reached by the chain start a blast as in interactTile;
                // the type is read before the cell is cleared just below.
                if (tiles[x-offsetX][y-offsetY] == 0x14 || tiles[x-offsetX][y-offsetY] == 0x15 || tiles[x-offsetX][y-offsetY] == 0x16) {
                    blastKind = (byte) (tiles[x-offsetX][y-offsetY] - 0x14);
                    blastX = (byte) (x-offsetX);
                    blastY = (byte) (y-offsetY);
                    blastRadius = 1;
                }

                tiles[x-offsetX][y-offsetY] = 0;
                dirty = true;

                // The pickup goes at the cell's left edge and one cell below its top, in body
                // units of 2560 by 1280 per cell shifted by 2304 and 3840.
                Game.spawnPickup(overlays[x-offsetX][y-offsetY], (x*2560) + 2304, (y+1)*1280 + 3840);
                Animator anim = new Animator(Game.debrisSprites[0]);
                anim.setAnchor(x*2560 + 2304, y*1280 + 3840);
                Game.addAnimation(anim);
                Game.money += 150 * Game.moneyMultiplier;

                overlays[x-offsetX][y-offsetY] = 0;
            }
            // Every entry passed, processed or not, counts down, so an entry is only acted on
            // while its count is 2.
            queue[cursor + 2] -= 1;
            anyDone |= (queue[cursor + 2] == 0 ? 1 : 0);
            cursor = (cursor + 3) & 0xff;
        }
        // Moves the head past the marker just reached, so that batch is gone.
        queueHead = (cursor + 3) & 0xff;
        if (changed) enqueue(-1, -1);
    }

    /**
     * Tile at world cell (x, y); any cell off the grid reads as 0, which the collision code treats
     * as open space.
     */
    final byte getTile(int x, int y) {
        x -= offsetX; y -= offsetY;
        if (x >= 0 && x < width && y >= 0 && y < height)
            return tiles[x][y];
        else
            return 0;
    }

    /**
     * Applies one strike on world cell (gridX, gridY). Returns 1 for types 2, 0x0b, 0x17, 6, 1, 9,
     * 0x10, 0x11 and 3, 4 for type 4 and for one-sided types 0x0c to 0x0f struck from the wrong
     * side, and 0 otherwise; moveSprite adds this to body.hits. force breaks cells that would
     * otherwise degrade or resist. corner is a quadrantBits value: bit 1 means the body came from
     * right of the cell centre, bit 2 from below it. fromTile stops 0x1c and 0x1d from firing.
     */
    final int interactTile(int gridX, int gridY, boolean force, int corner, boolean fromTile, boolean byBall) {
        // When byBall is set, a body of size 2304 or more, or a running explosion, forces the
        // destructive branch as if force were set.
        if (byBall) force = force || Game.balls[0].size >= 2304 || Vehicle.spareCount > 0;
        int result = 0;

        switch (tiles[gridX-offsetX][gridY-offsetY]) {

            case 0x02:
            case 0x0b:
            case 0x17:
                // Forced strikes remove these at once, paying 600 for type 2 and 900 for 0x0b and
                // 0x17, times the multiplier.
                if (force) {

                    if (tiles[gridX-offsetX][gridY-offsetY] == 0x02) Game.money += 600 * Game.moneyMultiplier;
                    else Game.money += 900 * Game.moneyMultiplier;

                    Game.spawnPickup(overlays[gridX-offsetX][gridY-offsetY], (gridX*2560) + 2304, (gridY+1)*1280 + 3840);
                    overlays[gridX-offsetX][gridY-offsetY] = 0;

                    tiles[gridX-offsetX][gridY-offsetY] = 0;
                    dirty = true;
                    Animator anim = new Animator(spriteSheet);
                    anim.setSequence(4);
                    anim.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                    Game.addAnimation(anim);
                    result++;
                    Game.playSound(-1, 1);
                }
                else {
                    // Unforced strikes degrade one step: 0x17 becomes 0x0b, and 2 or 0x0b becomes
                    // 6, which breaks on its next hit for 600 plus 300, so 900 times the
                    // multiplier.
                    if (tiles[gridX-offsetX][gridY-offsetY] == 0x17) tiles[gridX-offsetX][gridY-offsetY] = 0x0b;
                    else tiles[gridX-offsetX][gridY-offsetY] = 0x06;
                    dirty = true;
                    result++;
                    Game.playSound(-1, 1);
                }
                break;

            // Falls through into the plain-block handling
            case 0x06:
                Game.money += 600 * Game.moneyMultiplier;
            case 0x01:
            case 0x09:
            case 0x10:
            case 0x11:
                {
                    // A 0x10 cell re-creates itself in another empty cell before it is cleared, so
                    // placeTile cannot pick this cell; 0x10 and 0x11 pay a flat 15 not scaled by
                    // the multiplier.
                    if (tiles[gridX-offsetX][gridY-offsetY] == 0x10) {
                        placeTile(0x10);
                        Game.money += 15;
                    } else if (tiles[gridX-offsetX][gridY-offsetY] == 0x11) {
                        Game.money += 15;
                    } else {
                        Game.money += 300 * Game.moneyMultiplier;
                    }

                    Game.spawnPickup(overlays[gridX-offsetX][gridY-offsetY], (gridX*2560) + 2304, (gridY+1)*1280 + 3840);
                    tiles[gridX-offsetX][gridY-offsetY] = 0;
                    overlays[gridX-offsetX][gridY-offsetY] = 0;

                    dirty = true;
                    Animator anim = new Animator(spriteSheet);
                    anim.setSequence(4);
                    anim.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                    Game.addAnimation(anim);
                    result++;

                    Game.playSound(-1, 1);
                }
                break;

            // One-sided blocks: only break when hit from the matching corner
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x0f:

                    // 0x0c breaks when bit 1 of corner is clear (from the left half), 0x0d when it
                    // is set, 0x0e for corner 0 or 1 (upper half), 0x0f for 2 or 3 (lower half);
                    // force overrides all four.
                    if (force || ((tiles[gridX-offsetX][gridY-offsetY] == 0x0c && ((corner & 1) == 0)) ||
                                    (tiles[gridX-offsetX][gridY-offsetY] == 0x0d && ((corner & 1) != 0)) ||
                                    (tiles[gridX-offsetX][gridY-offsetY] == 0x0e && (corner < 2)) ||
                                    (tiles[gridX-offsetX][gridY-offsetY] == 0x0f && (corner > 1))
                     )) {
                        Game.spawnPickup(overlays[gridX-offsetX][gridY-offsetY], (gridX*2560) + 2304, (gridY+1)*1280 + 3840);

                        Animator anim = new Animator(spriteSheet);
                        anim.setSequence(4);
                        anim.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                        Game.addAnimation(anim);

                        tiles[gridX-offsetX][gridY-offsetY] = 0;
                        overlays[gridX-offsetX][gridY-offsetY] = 0;
                        dirty = true;

                        Game.money += 750 * Game.moneyMultiplier;
                    }
                    else {
                        // Wrong-side strikes leave the block in place and score 4.
                        result += 4;
                    }
                    Game.playSound(-1, 1);
                break;

            case 0x03:
                // Queues the cell and a batch marker; processQueue clears it and spreads the chain
                // on later calls, so the cell stays until then.
                enqueue(gridX, gridY);
                enqueue(-1, -1);
                result++;
                Game.playSound(0x0b, 1);
                break;

            case 0x04:
                // Type 4 plays a hit animation and scores 4 on every strike.
                Animator anim = new Animator(spriteSheet);
                anim.setSequence(6);
                anim.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                Game.addAnimation(anim);
                result += 4;

                if (!Game.fixedWalls) {
                    // force short-circuits the count, so a forced strike breaks the cell without
                    // using durability; with Game.fixedWalls set the cell never breaks in this
                    // method.
                    if (force || (--durability[gridX-offsetX][gridY-offsetY] <= 0)) {
                        Game.spawnPickup(overlays[gridX-offsetX][gridY-offsetY], (gridX*2560) + 2304, (gridY+1)*1280 + 3840);

                        Animator anim1 = new Animator(spriteSheet);
                        anim1.setSequence(4);
                        anim1.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                        Game.addAnimation(anim1);

                        tiles[gridX-offsetX][gridY-offsetY] = 0;
                        overlays[gridX-offsetX][gridY-offsetY] = 0;
                        dirty = true;
                        Game.money += 900 * Game.moneyMultiplier;
                    }
                }
                Game.playSound(-1, 1);
                break;

            case 0x12:
                // Becomes 0x13 and stays; render raises pendingSpawn once no 0x12 is left, and
                // updateSpawns then clears every 0x13 cell together.
                tiles[gridX-offsetX][gridY-offsetY] = 0x13;
                dirty = true;
                Game.playSound(-1, 1);
                break;

            case 0x14:
            case 0x15:
            case 0x16:
            case 0x18:
                // 0x18 gives blastKind 4, the row-sweeping blast in explode; the other three give
                // 0 to 2.
                blastKind = (byte) (tiles[gridX-offsetX][gridY-offsetY] - 0x14);
                blastX = (byte) (gridX-offsetX);
                blastY = (byte) (gridY-offsetY);
                blastRadius = 1;

                Game.spawnPickup(overlays[gridX-offsetX][gridY-offsetY], (gridX*2560) + 2304, (gridY+1)*1280 + 3840);
                tiles[gridX-offsetX][gridY-offsetY] = 0;
                dirty = true;

                anim = new Animator(spriteSheet);
                anim.setSequence(4);
                anim.setAnchor(gridX*2560 + 2304 + (640*2) - 1, gridY*1280 + 3840 + 640);
                Game.addAnimation(anim);

                tiles[gridX-offsetX][gridY-offsetY] = 0;
                overlays[gridX-offsetX][gridY-offsetY] = 0;
                dirty = true;

                Game.playSound(0x0d, 1);
                Game.money += 300 * Game.moneyMultiplier;
                break;

            case 0x19:
            case 0x1a:
            case 0x1b:
                // Registers the cell in the first free of the 20 spawn slots unless an active slot
                // already holds it; with all slots busy the strike does nothing. The cell itself
                // is left for updateAnimations to cycle and clear.
                boolean exists = false;
                for (int i = 0; i < 20; i++) {
                    if (spawnTimers[i] >= 0 && spawnSlots[i][0] == gridX-offsetX && spawnSlots[i][1] == gridY-offsetY) exists = true;
                }

                if (!exists) {
                    for (int i = 0; i < 20; i++) {
                        if (spawnTimers[i] < 0) {
                            spawnTimers[i] = 0;
                            spawnSlots[i][0] = gridX-offsetX;
                            spawnSlots[i][1] = gridY-offsetY;
                            break;
                        }
                    }
                }

                break;

            case 0x1c:
                // Spawns three balls and starts a 10-frame countdown that blocks further triggers.
                if ((flashCountdown == 0) && !fromTile) {
                    Game.spawnBalls(3, true);
                    flashCountdown = 10;
                }
                break;
            case 0x1d:
                // Ends the level through Game.finishLevel unless the strike came via fromTile.
                if (!fromTile) Game.finishLevel();
                break;
        }

        return result;
    }

    /**
     * Advances a running blast by one step per call and does nothing when blastKind is -1. Kind 4
     * clears the two cells at distance blastRadius and blastRadius+1 on each side of the centre
     * along its row, then widens by 2: centre x 5 clears 3, 4, 6, 7, and the next call 1, 2, 8, 9.
     * Other kinds convert overlays inside a square of half-size blastRadius and widen by 1. Cells
     * changed here pay nothing and spawn no pickup.
     */
    final void explode() {
        if (blastKind < 0) return;
        int x, y, offset;

        if (blastKind == 4) {
            if (blastX-blastRadius >= 0) tiles[blastX - blastRadius][blastY] = 0;
            if (blastX-blastRadius - 1 >= 0) tiles[blastX - blastRadius - 1][blastY] = 0;
            if (blastX+blastRadius < width) tiles[blastX + blastRadius][blastY] = 0;
            if (blastX+blastRadius + 1 < width) tiles[blastX + blastRadius + 1][blastY] = 0;
            dirty = true;

            blastRadius += 2;
        }
        else {

            for (y = 0; y < height; y++) {
                for (x = 0; x < width; x++) {
                    if (Math.abs(blastX - x) <= blastRadius && Math.abs(blastY - y) <= blastRadius) {
                        // Overlays 30+10k to 39+10k for blast kind k become tiles: offsets 0 to 7
                        // give types 1, 2, 0x17, 3, 0x0c, 0x0d, 0x0e, 0x0f and offset 8 empties
                        // the cell. The overlay is cleared, so a cell converts once even though
                        // wider squares cover it again. For kind 1, overlay 43 gives type 3.
                        if (overlays[x][y] >= 30+(10*blastKind) && overlays[x][y] < 30+(10*(blastKind+1))) {
                            offset = overlays[x][y] - (30+(10*blastKind));
                            switch (offset) {
                                case 0:
                                    tiles[x][y] = 0x01;
                                    break;
                                case 1:
                                    tiles[x][y] = 0x02;
                                    break;
                                case 2:
                                    tiles[x][y] = 0x17;
                                    break;
                                case 3:
                                    tiles[x][y] = 0x03;
                                    break;
                                case 4:
                                    tiles[x][y] = 0x0c;
                                    break;
                                case 5:
                                    tiles[x][y] = 0x0d;
                                    break;
                                case 6:
                                    tiles[x][y] = 0x0e;
                                    break;
                                case 7:
                                    tiles[x][y] = 0x0f;
                                    break;
                                case 8:
                                    tiles[x][y] = 0x00;
                                    break;
                            }
                            overlays[x][y] = 0;
                            dirty = true;
                            continue;
                        }
                        else if (overlays[x][y] >= 60 + (10*blastKind) && overlays[x][y] < 60 + (10*(blastKind+1))) {
                            offset = overlays[x][y] - (60+(10*blastKind));
                            switch (offset) {
                                case 0:
                                    tiles[x][y] = 0x09;
                                    overlays[x][y] = 0x0e;
                                    break;
                                case 1:
                                    tiles[x][y] = 0x09;
                                    overlays[x][y] = 0x0d;
                                    break;
                                case 2:
                                    tiles[x][y] = 0x09;
                                    overlays[x][y] = 0x08;
                                    break;
                                case 3:
                                    tiles[x][y] = 0x09;
                                    overlays[x][y] = 0x06;
                                    break;
                            }
                            dirty = true;
                            continue;
                        }
                    }
                }
            }

            blastRadius++;
        }
        // Stops the blast once it has grown past both grid dimensions.
        if (blastRadius > width && blastRadius > height) blastKind = -1;
    }

    /**
     * Returns 0 to 3 for where (x, y) lies against the point (halfW, halfH): plus 1 when right of
     * it, plus 2 when below; a point exactly on the line counts as left or above. With halfW 1280
     * and halfH 640, (2000, 100) gives 1.
     */
    private static final int quadrantBits(int x, int y, int halfW, int halfH) {
        int bits = 0;
        if (y > halfH) bits += 2;
        if (x > halfW) bits++;
        return bits;
    }

    /**
     * Tests a body against a rectangle in the same shifted units as moveSprite and resolves the
     * hit through body.resolveHit. The box runs from px+256 to px+body.size across and py+256 to
     * py+body.size down, and each box corner inside the rectangle sets a cornerMask bit. Returns
     * false when the box misses or no corner lies inside, even if the rectangle reaches into an
     * edge of the box.
     */
    final boolean clipToRect(Body body, int regionX, int regionY, int regionW, int regionH) {
        int px = body.posX - body.originOffset - 2304;
        int py = body.posY - body.originOffset - 3840;
        boolean moved = false;

        if (px + body.size < regionX || px + 256 >= regionX + regionW || py + 256 + body.size < regionY || py >= regionY + regionH) return false;

        cornerMask = (byte) ((px + 256 >= regionX && px + 256 <= regionX + regionW && py + 256 >= regionY && py + 256 <= regionY + regionH) ? 8 : 0);
        cornerMask |= (byte) ((px + body.size >= regionX && px + body.size <= regionX + regionW && py + 256 >= regionY && py + 256 <= regionY + regionH) ? 4 : 0);
        cornerMask |= (byte) ((px + 256 >= regionX && px + 256 <= regionX + regionW && py + body.size >= regionY && py + body.size <= regionY + regionH) ? 2 : 0);
        cornerMask |= (byte) ((px + body.size >= regionX && px + body.size <= regionX + regionW && py + body.size >= regionY && py + body.size <= regionY + regionH) ? 1 : 0);

        if (cornerMask == 0) {
            return false;
        } else if (cornerMask == 0x0f) {
            // Fully inside: step back along the velocity and retry
            int speed = Game.isqrt((body.velX*body.velX) + (body.velY*body.velY));
            // speed is the velocity magnitude as computed by Game.isqrt; it must be
            // non-zero or the divisions below throw.
            // stepX and stepY form a unit step scaled by 256 along the velocity; the body backs off
            // by that much and the test recurses until some corner is outside.
            int stepX = (body.velX << 8) / speed;
            int stepY = (body.velY << 8) / speed;
            // With velX 768, velY 1024 and a speed of 1280, the body backs off 153 and 204 units,
            // and the recursive call repeats until a corner leaves the rectangle.
            body.posX -= stepX;
            body.posY -= stepY;
            clipToRect(body, regionX, regionY, regionW, regionH);
            return true;
        }

        // Partial overlap: resolveHit gets the corner bits and the rectangle size.
        body.resolveHit(cornerMask, regionW, regionH);

        return true;
    }

    /**
     * Converts a 3 by 3 set of points on the body's box, at offsets 256, originOffset and size
     * from (px, py), into world cells of 2560 by 1280 units and reads their tiles. The four corner
     * samples are then replaced by the cell midway between their two neighbouring edge samples.
     * For each quadrant the first non-empty sample in its edgeOrder list fills cornerX, cornerY
     * and cornerHit and sets its cornerMask bit; with none found the quadrant keeps the centre
     * sample and a hit of 0.
     */
    private final void sampleCells(Body body, int px, int py) {
        offsets[1] = body.originOffset;
        offsets[2] = body.size;
        int i, j;

        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                int index = i*3 + j;

                sampleX[index] = (px+offsets[j])/2560;
                sampleY[index] = (py+offsets[i])/1280;

                cellHit[index] = getTile(sampleX[index], sampleY[index]);
            }
        }

        // For example, top-middle in cell (4, 2) and middle-left in cell (2, 3) give corner cell
        // (3, 2).
        sampleX[0] = (sampleX[1] + sampleX[3]) >> 1;
        sampleY[0] = (sampleY[1] + sampleY[3]) >> 1;
        cellHit[0] = getTile(sampleX[0], sampleY[0]);

        sampleX[2] = (sampleX[1] + sampleX[5]) >> 1;
        sampleY[2] = (sampleY[1] + sampleY[5]) >> 1;
        cellHit[2] = getTile(sampleX[2], sampleY[2]);

        sampleX[6] = (sampleX[3] + sampleX[7]) >> 1;
        sampleY[6] = (sampleY[3] + sampleY[7]) >> 1;
        cellHit[6] = getTile(sampleX[6], sampleY[6]);

        sampleX[8] = (sampleX[5] + sampleX[7]) >> 1;
        sampleY[8] = (sampleY[5] + sampleY[7]) >> 1;
        cellHit[8] = getTile(sampleX[8], sampleY[8]);

        // cornerMask is rebuilt from zero on each call, so it reflects only this sample.
        cornerMask = 0;
        for (i = 0; i < 4; i++) {
            j = edgeOrderTop[i];
            cornerX[0] = sampleX[j];
            cornerY[0] = sampleY[j];
            if ((cornerHit[0] = cellHit[j]) != 0) {
                cornerMask = 8;
                break;
            }
        }

        for (i = 0; i < 4; i++) {
            j = edgeOrderRight[i];
            cornerX[1] = sampleX[j];
            cornerY[1] = sampleY[j];
            if ((cornerHit[1] = cellHit[j]) != 0) {
                cornerMask |= 4;
                break;
            }
        }

        for (i = 0; i < 4; i++) {
            j = edgeOrderBottom[i];
            cornerX[2] = sampleX[j];
            cornerY[2] = sampleY[j];
            if ((cornerHit[2] = cellHit[j]) != 0) {
                cornerMask |= 2;
                break;
            }
        }

        for (i = 0; i < 4; i++) {
            j = edgeOrderLeft[i];
            cornerX[3] = sampleX[j];
            cornerY[3] = sampleY[j];
            if ((cornerHit[3] = cellHit[j]) != 0) {
                cornerMask |= 1;
                break;
            }
        }
    }

    /**
     * Resolves one frame of tile collision for body and returns true if it touched a non-empty
     * cell. It halves the step since body.lastX/lastY again and again, moving back while colliding
     * and forward while clear, and keeps the corners of the last colliding probe; a 1000-unit step
     * is probed at 500, 250, 125, 62, 31, 15, 7, 3 and 1 units. Each distinct struck cell then
     * goes to interactTile, and body.resolveHit bounces the body. A body of size 2305 skips the
     * search.
     */
    final boolean moveSprite(Body body) {
        int[] quadBits = new int[4];

        // px and py shift the position by the body's origin and by 2304 and 3840, the same shift
        // that interactTile adds back when placing effects.
        int px = body.posX - body.originOffset - 2304;
        int py = body.posY - body.originOffset - 3840;

        int dx = (body.posX - body.lastX);
        int dy = (body.posY - body.lastY);

        // lastX/lastY are stored before the early returns, so the next call measures its step from
        // here even when no collision is handled.
        body.lastX = body.posX;
        body.lastY = body.posY;

        // Returns false when the body's box lies wholly outside the level's cell range.
        if (((px + body.size)/2560 < offsetX) || ((px + 256)/2560 >= offsetX+width) || ((py + 256 + body.size)/1280 < offsetY) || (py/1280 >= offsetY+height)) return false;

        sampleCells(body, px, py);

        // Each hit quadrant records from which side of its cell's centre the body came, using the
        // position one velocity step back; interactTile uses this for one-sided blocks.
        if (cornerHit[0] != 0) quadBits[0] = quadrantBits(px - body.velX + 256, py - body.velY + 256, cornerX[0]*2560 + (640*2), cornerY[0]*1280 + 640);
        if (cornerHit[1] != 0) quadBits[1] = quadrantBits(px - body.velX + body.size, py - body.velY + 256, cornerX[1]*2560 + (640*2), cornerY[1]*1280 + 640);
        if (cornerHit[2] != 0) quadBits[2] = quadrantBits(px - body.velX + 256, py - body.velY + body.size, cornerX[2]*2560 + (640*2), cornerY[2]*1280 + 640);
        if (cornerHit[3] != 0) quadBits[3] = quadrantBits(px - body.velX + body.size, py - body.velY + body.size, cornerX[3]*2560 + (640*2), cornerY[3]*1280 + 640);

        if (cornerMask == 0) return false;

        byte sign;
        byte savedCollision = cornerMask;

        int lastCX = 0, lastCY = -1;
        int lastGX = 0, lastGY = -1;

        // Binary search back along the last step for the first touching position
        if (body.size != 2305 && cornerMask != 0) {
            while (dx != 0 || dy != 0) {
                // Back off while the last probe collided, advance while it was clear.
                sign = (byte) (cornerMask != 0 ? -1 : 1);

                dx /= 2;
                dy /= 2;

                body.posX += (dx*sign);
                body.posY += (dy*sign);
                px += (dx*sign);
                py += (dy*sign);

                // The corners are saved before resampling, so savedX, savedY and savedHit belong
                // to the most recent probe that collided.
                if (cornerMask != 0) {
                    savedCollision = cornerMask;
                    for (int i = 0; i < 4; i++) {
                        savedX[i] = cornerX[i];
                        savedY[i] = cornerY[i];
                        savedHit[i] = cornerHit[i];
                    }
                }
                sampleCells(body, px, py);
            }
        }

        if (cornerMask != 0) {
            savedCollision = cornerMask;
            for (int i = 0; i < 4; i++) {
                savedX[i] = cornerX[i];
                savedY[i] = cornerY[i];
                savedHit[i] = cornerHit[i];
            }
        }

        // The settled position becomes the step origin for the next frame.
        body.lastX = body.posX;
        body.lastY = body.posY;

        // Quadrants that hit the same cell as an earlier one are skipped, so a cell under two
        // corners is struck once; force is false and byBall true.
        if (savedHit[0] > 0) body.hits += interactTile(savedX[0], savedY[0], false, quadBits[0], body.fromTile, true);
        if (savedHit[1] > 0) { if (savedX[0] != savedX[1] || savedY[0] != savedY[1])
            body.hits += interactTile(savedX[1], savedY[1], false, quadBits[1], body.fromTile, true); }
        if (savedHit[2] > 0) { if (savedX[0] != savedX[2] || savedY[0] != savedY[2])
            body.hits += interactTile(savedX[2], savedY[2], false, quadBits[2], body.fromTile, true); }
        if (savedHit[3] > 0) { if ((savedX[1] != savedX[3] || savedY[1] != savedY[3])
                               && (savedX[2] != savedX[3] || savedY[2] != savedY[3]))
            body.hits += interactTile(savedX[3], savedY[3], false, quadBits[3], body.fromTile, true); }

        // resolveHit gets the saved mask and the cell size of 2560 by 1280 units.
        if (body.size != 2304 || body.size != 2305 || body.hits >= 4) body.resolveHit(savedCollision, 2560, 1280);

        return true;
    }

    /**
     * Writes type into an empty cell: starting from a random local cell, it checks squares of
     * growing half-size and takes the first empty cell found scanning rows top to bottom, so the
     * result lies at the smallest square distance. When no empty cell lies within half-size
     * min(width, height) - 1, nothing is placed.
     */
    final void placeTile(int type) {
        // Math.abs of a remainder in -(width-1) to width-1 yields 0 to width-1.
        int x = Math.abs(Game.random.nextInt() % width);
        int y = Math.abs(Game.random.nextInt() % height);
        int ox, oy;

        // Search outward from a random cell for the nearest empty one
        for (int radius = 0; radius < Math.min(height, width); radius++) {
            for (oy = 0; oy < height; oy++) {
                for (ox = 0; ox < width; ox++) {
                    if (Math.abs(x - ox) <= radius && Math.abs(y - oy) <= radius) {
                        if (tiles[ox][oy] == 0) {
                            tiles[ox][oy] = (byte) type;
                            dirty = true;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws background, which carries the painted tiles, to g, then brings that image up to date.
     * The first call after loadLevel saves the bare area under the level into levelImage, paints
     * every tile into background and recounts the tile totals; later calls with dirty set repaint
     * only cells whose type differs from renderedTiles. fullRedraw or Game.hudChanged widens the
     * clip from the 128 by 128 band at y 11 to the whole 128 by 160 screen.
     */
    final void render(Graphics g, boolean fullRedraw) {

        int pendingSpawns = 0;
        int numEvents = 0;

        FrameSet.graphics = g;
        if (flashCountdown > 0) flashCountdown--;
        if (fullRedraw || Game.hudChanged) {
            g.setClip(0, 0, 128, 160);
            Game.hudChanged = false;
            g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        } else {
            g.setClip(0, 11, 128, 128);
            g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }

        // Cells are 10 by 5 pixels with the level's top-left 9 and 15 pixels in plus the offset,
        // which matches 2560 by 1280 units per cell and the 2304 and 3840 shifts used elsewhere at
        // 256 units per pixel.
        int scrollX = offsetX*10 + 9;
        int scrollY = offsetY*5 + 15;

        if (levelImage == null) {

            // Keep a copy of the clean background under the level area
            levelImage = Image.createImage(width*10, height*5);
            renderedTiles = new byte[width][height];
            nonEmptyCount = nonEmptyCopy = tileTotal = 0;

            // FrameSet.graphics is pointed at background so tileAnimator paints into that image;
            // it is pointed back at g before returning.
            FrameSet.graphics = background.getGraphics();
            Graphics lg = levelImage.getGraphics();
            lg.setClip(0, 0, width*10, height*5);
            // Copies the background under the level before any tile is painted over it.
            lg.drawImage(background, -scrollX, -scrollY, Graphics.TOP|Graphics.LEFT);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    int anim = tiles[x][y] & 0xff;

                    renderedTiles[x][y] = (byte) anim;

                    if (anim > 0 && anim != 0x04 && anim != 0x11 && anim != 0x10) {
                        nonEmptyCount++;
                        nonEmptyCopy++;
                        tileTotal++;
                    }

                    // Tile types map to tileAnimator sequences: 0x14 to 0x16 and 0x18 use sequence
                    // 9, 0x17 sequence 1, 0x19 to 0x1b sequences 19 to 21, 0x1c and 0x1d sequence
                    // 8, and every other type its value minus 1.
                    if (anim == 0x14 || anim == 0x15 || anim == 0x16 || anim == 0x18) {
                        anim = 10;
                    } else if (anim == 0x17) {
                        anim = 2;
                    } else if (anim == 0x19 || anim == 0x1a || anim == 0x1b) {
                        anim -= 5;
                    } else if (anim == 0x1c || anim == 0x1d) anim = 9;

                    if (anim > 0) {
                        FrameSet.graphics.setClip(0, 0, 128, 160);
                        tileAnimator.setSequence(--anim);
                        tileAnimator.paint(-x*10 - scrollX, -y*5 - scrollY, 0, false, false);
                    }
                }
            }

            dirty = false;
        }
        else if (dirty) {
            nonEmptyCount = nonEmptyCopy = 0;
            FrameSet.graphics = background.getGraphics();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    int anim = tiles[x][y] & 0xff;
                    int oldAnim = renderedTiles[x][y] & 0xff;

                    if (anim > 0) {
                        nonEmptyCopy++;
                        if (anim != 4 && anim != 0x11 && anim != 0x10) nonEmptyCount++;
                    }

                    // The 0x13 and 0x12 counts decide pendingSpawn below and are only gathered on
                    // dirty redraws.
                    if (anim == 0x13) pendingSpawns++;
                    else if (anim == 0x12) numEvents++;

                    if (anim != oldAnim) {

                        {
                            renderedTiles[x][y] = (byte) anim;
                            // A cleared cell gets its 10 by 5 block restored from levelImage.
                            if (anim == 0) {
                                FrameSet.graphics.setClip(scrollX + x*10, scrollY + y*5, 10, 5);
                                FrameSet.graphics.drawImage(levelImage, scrollX, scrollY, Graphics.TOP|Graphics.LEFT);
                            }
                            else {
                                FrameSet.graphics.setClip(0, 0, 128, 160);

                                if (anim == 0x14 || anim == 0x15 || anim == 0x16 || anim == 0x018) {
                                    anim = 10;
                                } else if (anim == 0x17) {
                                    anim = 2;
                                } else if (anim == 0x19 || anim == 0x1a || anim == 0x1b) {
                                    anim -= 5;
                                } else if (anim == 0x1c || anim == 0x1d) anim = 9;

                                // Only type 6 has its cell restored from levelImage before
                                // painting; other types paint directly over the previous tile.
                                if (anim == 0x06) {
                                    FrameSet.graphics.setClip(scrollX + x*10, scrollY + y*5, 10, 5);
                                    FrameSet.graphics.drawImage(levelImage, scrollX, scrollY, Graphics.TOP|Graphics.LEFT);
                                }

                                tileAnimator.setSequence(--anim);
                                tileAnimator.paint(-x*10 - scrollX, -y*5 - scrollY, 0, true, false);
                            }
                        }
                    }
                }
                dirty = false;
            }
        }
        FrameSet.graphics = g;
        // Raised when at least one 0x13 cell remains and no 0x12 cell is left.
        if (pendingSpawns > 0 && numEvents == 0) pendingSpawn = true;
    }

    /**
     * Advances the 0x13 batch by one tick: the first tick adds a sequence-22 marker on every 0x13
     * cell, ticks 2 to 17 only count, and from tick 18 every such cell clears with its pickup,
     * debris and a flat 300, after which pendingSpawn and the tick count reset.
     */
    final void updateSpawns() {
        spawnTicks++;
        if (spawnTicks == 1) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (tiles[x][y] == 0x13) {
                        Animator marker = new Animator(spriteSheet);
                        marker.setSequence(22);
                        marker.setAnchor((x+offsetX)*2560 + 2304, (y+offsetY)*1280 + 3840);
                        Game.addAnimation(marker);
                    }
                }
            }
        } else if (spawnTicks >= 18) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (tiles[x][y] == 0x13) {
                        Game.spawnPickup(overlays[x][y], ((x+offsetX)*2560) + 2304, (y+offsetY+1)*1280 + 3840);
                        overlays[x][y] = 0;

                        tiles[x][y] = 0;
                        dirty = true;
                        Animator anim = new Animator(Game.debrisSprites[0]);
                        anim.setAnchor((x+offsetX)*2560 + 2304, (y+offsetY)*1280 + 3840);
                        Game.addAnimation(anim);
                        Game.money += 300;
                    }
                }
            }
            pendingSpawn = false;
            spawnTicks = 0;
        }
    }

    /**
     * Ticks every active spawn slot. The cell changes type every 2 ticks up to tick 19, every 4 to
     * 39, every 6 to 59 and every 10 to 79; at tick 80 the slot frees, and only if the cell then
     * shows 0x1b does it clear, spawning its pickup and paying a flat 500. Otherwise it stays as
     * it is and a later strike can register it again.
     */
    final void updateAnimations() {
        int i;

        for (i = 0; i < spawnTimers.length; i++) {
            if (spawnTimers[i] >= 0) {
                spawnTimers[i]++;
                if (spawnTimers[i] < 20) advanceSpawn(i, 2);
                else if (spawnTimers[i] >= 20 && spawnTimers[i] < 40) advanceSpawn(i, 4);
                else if (spawnTimers[i] >= 40 && spawnTimers[i] < 60) advanceSpawn(i, 6);
                else if (spawnTimers[i] >= 60 && spawnTimers[i] < 80) advanceSpawn(i, 10);
                else {
                    spawnTimers[i] = -1;
                    if (tiles[spawnSlots[i][0]][spawnSlots[i][1]] == 0x1b) {
                        Game.spawnPickup(overlays[spawnSlots[i][0]][spawnSlots[i][1]], ((spawnSlots[i][0]+offsetX)*2560) + 2304, (spawnSlots[i][1]+offsetY+1)*1280 + 3840);
                        tiles[spawnSlots[i][0]][spawnSlots[i][1]] = 0;
                        overlays[spawnSlots[i][0]][spawnSlots[i][1]] = 0;
                        dirty = true;

                        Animator anim = new Animator(Game.debrisSprites[0]);
                        anim.setAnchor((spawnSlots[i][0]+offsetX)*2560 + 2304, (spawnSlots[i][1]+offsetY)*1280 + 3840);
                        Game.addAnimation(anim);
                        Game.money += 500;
                    }
                }
            }
        }
    }

    /**
     * On ticks divisible by frequency, sets the cell to a random type from 0x19 to 0x1b that
     * differs from the current one: a repeat moves on cyclically, 25 to 26, 26 to 27, 27 to 25.
     */
    private final void advanceSpawn(int index, int frequency) {
        if ((spawnTimers[index] % frequency) == 0) {
            byte t = tiles[spawnSlots[index][0]][spawnSlots[index][1]];
            int v = 0x19 + Math.abs(Game.random.nextInt() % 3);
            if (v == t) v = 25 + Math.abs((v - 25 + 1)%3);
            tiles[spawnSlots[index][0]][spawnSlots[index][1]] = (byte)v;
            dirty = true;
        }
    }

    /**
     * The generator grid is 13 columns of 11 rows, indexed col*11 + row. Rows from 9 on are
     * refused, so the three cells stay in the same column.
     */
    private boolean canPlaceHorizontal(int col, int row) {
        // The three cells must be filled with values below 9, and the three cells in the next
        // column may hold at most 9.
        if (row <= 8 && gridData[(col * 11) + row] != 0 &&
            gridData[(col * 11) + row + 1] != 0 &&
            gridData[(col * 11) + row + 2] != 0 &&
            gridData[(col * 11) + row] < 9 &&
            gridData[(col * 11) + row + 1] < 9 &&
            gridData[(col * 11) + row + 2] < 9 &&
            ((col + 1 >= 13) ? true : gridData[((col + 1) * 11) + row] <= 9) &&
            gridData[((col + 1) * 11) + row + 1] <= 9 &&
            gridData[((col + 1) * 11) + row + 2] <= 9
           ) {
            return true;
        }
        return false;
    }

    /**
     * Checks row row in columns col-2 to col: all filled and below 9, with the next row's three
     * cells at most 9 unless row is the last; scatterTiles picks col from 2 up, so col-2 stays in
     * range.
     */
    private boolean canPlaceVertical(int col, int row) {
        if (gridData[(col * 11) + row] != 0 &&
            gridData[((col - 1) * 11) + row] != 0 &&
            gridData[((col - 2) * 11) + row] != 0 &&
            gridData[(col * 11) + row] < 9 &&
            gridData[((col - 1) * 11) + row] < 9 &&
            gridData[((col - 2) * 11) + row] < 9 &&
            ((row + 1 >= 11) ? true :
                (
                 gridData[(col * 11) + row + 1] <= 9 &&
         gridData[((col - 1) * 11) + row + 1] <= 9 &&
         gridData[((col - 2) * 11) + row + 1] <= 9
                )
            )
           ) {
            return true;
        }
        return false;
    }

    /**
     * Writes tileId into row row of columns col-2 to col.
     */
    private void setVertical(int col, int row, int tileId) {
        gridData[(col * 11) + row] = tileId;
        gridData[((col - 1) * 11) + row] = tileId;
        gridData[((col - 2) * 11) + row] = tileId;
    }

    private void setHorizontal(int col, int row, int tileId) {
        gridData[(col * 11) + row] = tileId;
        gridData[(col * 11) + row + 1] = tileId;
        gridData[(col * 11) + row + 2] = tileId;
    }

    /**
     * Places 2 to 6 triples of one tile on filled cells, trying up to 100 random anchors. A
     * horizontal triple (rows row to row+2) uses 0x0c past column 6, else 0x0d; a vertical one
     * (columns col-2 to col) uses 0x0e past row 5, else 0x0f. Half of placed triples become type 3
     * or 0x12 at even odds instead. It stops when either the type 3/0x12 count or the one-sided
     * count reaches the limit.
     */
    private void scatterTiles() {
        int placed = 0;
        int maxTiles = randomRange(2, 6);
        int placedV = 0;
        int attempts = 0;

        while (placed < maxTiles && placedV < maxTiles && attempts < 100) {
            attempts++;

            int col = randomRange(2, 12);
            int row = randomRange(0, 10);
            int tileId;

            // Anchors already of type 3 are passed over.
            if (gridData[(col * 11) + row] == 3) continue;

            boolean horizontal = (randomRange(0, 1) == 0);
            if (horizontal) {
                if (canPlaceHorizontal(col, row)) {
                    if (col > 6) tileId = 0x0c;
                    else tileId = 0x0d;
                    if (randomRange(0, 1) == 0) {

                        boolean specialv = (randomRange(0, 1) == 0);
                        tileId = specialv ? 3 : 0x12;
                        setHorizontal(col, row, tileId);
                        placed++;
                    } else {
                        setHorizontal(col, row, tileId);
                        placedExtra = true;
                        placedV++;
                    }
                }
            } else {
                if (canPlaceVertical(col, row)) {
                    if (row > 5) tileId = 0x0e;
                    else tileId = 0x0f;
                    if (randomRange(0, 1) == 0) {

                        boolean special = (randomRange(0, 1) == 0);
                        tileId = special ? 0x03 : 0x12;
                        setVertical(col, row, tileId);
                        placed++;
                    } else {
                        setVertical(col, row, tileId);
                        placedExtra = true;
                        placedV++;
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the cell is close enough to a centre. Cells more than 5 from centreRow or 6
     * from centreCol give 0. distRow runs 2 to 22 and folds above 11, peaking at 10 near the
     * centre; distCol likewise peaks at 12. The weighted squares must beat scale times
     * baseThreshold plus 0 to 49. For pattern 0 the centre scores 100 + 144 = 244, above the
     * largest threshold 183, so it is set; the far corner scores 4 + 4 = 8 and stays 0.
     */
    private int checkPoint(int row, int col, int centerRow, int centerCol) {
        if (Math.abs(row - centerRow) > 5) return 0;
        if (Math.abs(col - centerCol) > 6) return 0;

        int threshold = baseThreshold + randomRange(0, 49);
        int distRow = 2 + 2*((row - centerRow) + 5);
        int distCol = 2 + 2*((col - centerCol) + 6);

        if (distRow > 11) distRow = 22 - distRow;
        if (distCol > 13) distCol = 26 - distCol;

        int energy = weightX * (distRow * distRow) + weightY * (distCol * distCol);

        if (energy > scale * threshold) {
            return 1;
        }
        return 0;
    }

    /**
     * Decides whether generator cell (col, row) starts filled, passing col as checkPoint's first
     * argument. Patterns 1, 2, 4 and 6 fill a cell near any of their centres, 1 and 2 keep column
     * 5 empty, and pattern 5 inverts pattern 0, so cells outside its window are filled.
     */
    private int rollCell(int col, int row) {
        switch (pattern) {
            case 0:
                return checkPoint(col, row, 5, 6);
            case 1:
                if (col == 5) return 0;
                return (checkPoint(col, row, 0, 6) | checkPoint(col, row, 11, 6));
            case 2:
                if (col == 5) return 0;
                return (checkPoint(col, row, 0, 9) | checkPoint(col, row, 11, 9));
            case 3:
                return checkPoint(col, row, 2, 9);
            case 4:
                return (checkPoint(col, row, 5, 10) | checkPoint(col, row, 5, 0));
            case 5:
                return 1 - checkPoint(col, row, 5, 6);
            case 6:
                return (checkPoint(col, row, pointAX, pointAY) |
                        checkPoint(col, row, pointBX, pointBY) |
                        checkPoint(col, row, pointCX, pointCY));
        }
        return 0;
    }

    /**
     * A random tile may go only on a filled cell with no 9 within two cells along its column or
     * row; diagonal neighbours are not checked.
     */
    private boolean isFreeCell(int col, int row) {
        if (gridData[(col * 11) + row] == 0) return false;
        if ((row + 1 < 11 && gridData[(col * 11) + row + 1] == 9) ||
            (row + 2 < 11 && gridData[(col * 11) + row + 2] == 9) ||
            (row - 2 >= 0 && gridData[(col * 11) + row - 2] == 9) ||
            (row - 1 >= 0 && gridData[(col * 11) + row - 1] == 9) ||
            (col + 1 < 13 && gridData[((col + 1) * 11) + row] == 9) ||
            (col + 2 < 13 && gridData[((col + 2) * 11) + row] == 9) ||
            (col - 2 >= 0 && gridData[((col - 2) * 11) + row] == 9) ||
            (col - 1 >= 0 && gridData[((col - 1) * 11) + row] == 9)
           ) return false;
        return true;
    }

    /**
     * Puts 15 to 22 random overlays on filled cells, each marking its cell 9 in gridData and
     * storing the rolled type plus 1 in gridTiles. Each pick scans down from a random index, then
     * up from it, for a filled, unmarked cell passing isFreeCell, and stops early when none is
     * left. Type 20 is rerolled after four of them, so at most four overlays of 21 (0x15) appear
     * and loadLevel cannot take Game.hazardPeriod below 100.
     */
    private void placeRandomTiles() {
        int target = randomRange(0, 7) + 15;
        int placedCount = 0;
        int randomSpot;
        int tileValue;
        int spawnCount = 0;

        int searchStart, searchEnd;

        while (placedCount < target) {
            randomSpot = randomRange(0, 168);
            searchStart = randomSpot;
            searchEnd = 0;
            while (randomSpot >= searchEnd) {
                if (gridData[randomSpot] != 9 && gridData[randomSpot] != 0) {
                    int c = randomSpot / 11;
                    int r = randomSpot - (c * 11);
                    if (isFreeCell(c, r)) break;
                }
                randomSpot -= 1;
            }

            if (randomSpot < searchEnd) {
                randomSpot = searchStart;
                searchEnd = 169;

                while (randomSpot < searchEnd) {
                    if (gridData[randomSpot] != 9 && gridData[randomSpot] != 0) {
                        int c = randomSpot / 11;
                        int r = randomSpot - (c * 11);
                        if (isFreeCell(c, r)) break;
                    }
                    randomSpot += 1;
                }

                if (randomSpot >= searchEnd) {
                    return;
                }
            }

            placedCount++;

            do {
                tileValue = randomTileType();
            } while (tileValue == 20 && spawnCount > 3);

            if (tileValue == 20) spawnCount++;

            gridData[randomSpot] = 9;
            gridTiles[randomSpot] = tileValue + 1;
        }
    }

    /**
     * Returns an integer from min to max inclusive from the remainder of the absolute random
     * value; randomRange(0, 3) is 0 one time in four.
     */
    private static final int randomRange(int min, int max) {
        return min + (Math.abs(random.nextInt()) % (max - min + 1));
    }

    /**
     * Rolls 0 to 100 and walks the cumulative weights, each band covering rolls above the running
     * total up to total plus weight. A roll of 50 passes totals up to 47 and lands in the band 48
     * to 52, giving type 6. A roll of 0 matches no band and yields -1, which placeRandomTiles
     * stores as overlay 0.
     */
    private int randomTileType() {
        int roll = randomRange(0, 100);
        int current = 0;

        for (int i = 0; i < weightTable.length; i++) {
            if (roll > current && roll <= current + weightTable[i][1]) {
                return weightTable[i][0];
            }
            current += weightTable[i][1];
        }

        return -1;
    }

    /**
     * Sets the seed cell and any of its four orthogonal neighbours still holding 1 to tileType;
     * cells already changed or marked 9 keep their value.
     */
    private void spreadRegion(int col, int row, int tileType) {
        gridData[(col * 11) + row] = tileType;
        if (col - 1 >= 0 && gridData[((col - 1) * 11) + row] == 1) gridData[((col - 1) * 11) + row] = tileType;
        if (col + 1 < 13 && gridData[((col + 1) * 11) + row] == 1) gridData[((col + 1) * 11) + row] = tileType;
        if (row - 1 >= 0 && gridData[(col * 11) + row - 1] == 1) gridData[(col * 11) + row - 1] = tileType;
        if (row + 1 < 11 && gridData[(col * 11) + row + 1] == 1) gridData[(col * 11) + row + 1] = tileType;
    }

    /**
     * Sets the seed cell, the previous column's same row, and the next column's rows above and
     * below, each only if it still holds 1.
     */
    private void spreadDiagonal(int col, int row, int tileType) {
        gridData[(col * 11) + row] = tileType;
        if (col - 1 >= 0 && gridData[((col - 1) * 11) + row] == 1) gridData[((col - 1) * 11) + row] = tileType;
        if (col + 1 < 13) {
            if (row - 1 >= 0 && gridData[((col + 1) * 11) + row - 1] == 1) gridData[((col + 1) * 11) + row - 1] = tileType;
            if (row + 1 < 11 && gridData[((col + 1) * 11) + row + 1] == 1) gridData[((col + 1) * 11) + row + 1] = tileType;
        }
    }

    /**
     * Visits every generator cell in order and, one time in four, seeds a still-plain cell with a
     * type from tileChoices spread in one of the two shapes; cells converted by an earlier seed
     * are no longer 1 and are not seeded again.
     */
    private void scatterSeeds() {
        for (int col = 0; col < 13; col++) {
            for (int row = 0; row < 11; row++) {
                if (randomRange(0, 3) == 0 && gridData[(col * 11) + row] == 1) {
                    int tileType = tileChoices[randomRange(0, tileChoices.length - 1)];
                    if (randomRange(0, 1) == 0) {
                        spreadDiagonal(col, row, tileType);
                    } else {
                        spreadRegion(col, row, tileType);
                    }
                }
            }
        }
    }

    /**
     * In each generator column the non-empty cell with the highest row index becomes type 2 and
     * loses any overlay; all-empty columns are left alone.
     */
    public final void resetRows() {
        for (int col = 0; col < 13; col++) {
            int row = 10;
            while (row >= 0) {
                if (row >= 0 && gridData[(col * 11) + row] != 0) {
                    gridData[(col * 11) + row] = 2;
                    gridTiles[(col * 11) + row] = 0;
                    break;
                }
                row -= 1;
            }
        }
    }

    /**
     * Builds a fresh gridData and gridTiles layout: picks one of seven shape patterns with its
     * weights and threshold range, rolls every cell with rollCell, sometimes turns column ends
     * into type 2, then adds random overlays, seeded tile patches and tile triples in that order.
     * It reseeds from the clock, so calls within the same millisecond draw the same random
     * sequence.
     */
    public final void generateLayout() {
        random.setSeed(System.currentTimeMillis());
        int targetA, targetB;
        pattern = randomRange(0, 6);
        switch (pattern) {
            case 0:
                weightX = 1; weightY = 1; scale = 1;
                baseThreshold = randomRange(80, 134);
                break;
            case 1:
                weightX = 3; weightY = 2; scale = 2;
                baseThreshold = randomRange(85, 134);
                break;
            case 2:
                weightX = 3; weightY = 2; scale = 2;
                baseThreshold = randomRange(65, 134);
                break;
            case 3:
                weightX = 3; weightY = 2; scale = 2;
                baseThreshold = randomRange(55, 109);
                break;
            case 4:
                weightX = 1; weightY = 1; scale = 1;
                baseThreshold = randomRange(65, 114);
                break;
            case 5:
                weightX = 1; weightY = 1; scale = 1;
                baseThreshold = randomRange(95, 149);
                break;
            case 6:
                weightX = 1; weightY = 1; scale = 1;
                baseThreshold = randomRange(100, 119);
                // Pick three centres whose pairwise distances fall in a band
                boolean criteriaMet = true;
                while (criteriaMet) {
                    pointAX = randomRange(0, 10);
                    pointAY = randomRange(0, 12);
                    pointBX = randomRange(0, 10);
                    pointBY = randomRange(0, 12);
                    pointCX = randomRange(0, 10);
                    pointCY = randomRange(0, 12);
                    int limit = 12;
                    // With limit 12, targetA is 86 and targetB 57, so each squared distance must
                    // be 58 to 85; points (0, 0) and (6, 6), at 72, qualify.
                    targetA = (3 * (limit * limit)) / 5;
                    targetB = (2 * (limit * limit)) / 5;
                    int dist1 = ((pointBX - pointAX) * (pointBX - pointAX)) + ((pointBY - pointAY) * (pointBY - pointAY));
                    int dist2 = ((pointCX - pointAX) * (pointCX - pointAX)) + ((pointCY - pointAY) * (pointCY - pointAY));
                    int dist3 = ((pointCX - pointBX) * (pointCX - pointBX)) + ((pointCY - pointBY) * (pointCY - pointBY));
                    if ((dist1 > targetB && dist2 > targetB && dist3 > targetB) && (dist1 < targetA && dist2 < targetA && dist3 < targetA)) {
                        criteriaMet = false;
                    }
                }
                break;
        }

        for (int col = 0; col < 13; col++) {
            for (int row = 0; row < 11; row++) {
                gridData[(col * 11) + row] = rollCell(col, row);
            }
        }

        // Patterns 2, 3 and 5 call resetRows on a draw of 5 to 9, half the time.
        if (pattern == 2 || pattern == 3 || pattern == 5) {
            if (randomRange(0, 9) > 4) {
                resetRows();
            }
        }

        placeRandomTiles();
        scatterSeeds();
        scatterTiles();
        // pattern is reused below as an attempt counter; its shape role ended with rollCell.
        int finalIndex = 28;
        pattern = 0;

        // Runs only while placedExtra is false and the checked cell is not 1; setting placedExtra
        // in the body ends it after one pass, which places a type 9 cell with overlay 8 or 13 at a
        // random index.
        while (!placedExtra && gridData[finalIndex] != 1 && pattern < 254) {
            finalIndex = randomRange(0, 168);
            pattern++;
            gridData[finalIndex] = 9;
            gridTiles[finalIndex] = 1 + (randomRange(0, 1) == 0 ? 0x07 : 0x0c);
            placedExtra = true;
        }
    }
}
