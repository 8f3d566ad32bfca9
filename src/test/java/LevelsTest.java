/*
 * Loads levels through reflection in the MIDlet's own class loader and checks the static fields
 * GameLevel leaves behind. Seeds replaces GameLevel.random so that the random-layout path can be
 * steered seed by seed. Each test that turns on generated turns it off again in finally, so later
 * loads go back to fixed levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

/** Every level the game can ask for loads, and the random level is playable and new each time. */
public class LevelsTest {

    private static Object load(int number) throws Exception {
        // GameLevel is loaded by the game's class loader, not the test's. Its constructor and
        // loadLevel are made accessible before they are called.
        Class<?> type = Phone.game.getClassLoader().loadClass("GameLevel");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object level = make.newInstance();
        Method load = type.getDeclaredMethod("loadLevel", int.class);
        load.setAccessible(true);
        load.invoke(level, number);
        return level;
    }

    private static int bricks(Object level) throws Exception {
        int count = 0;
        for (byte[] column : (byte[][]) Phone.get(level, "tiles")) {
            for (byte tile : column) {
                // Only positive tile bytes count as bricks, so zero and negative cells are left
                // out.
                count += tile > 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void everyLevelNumberTheCodeAsksForLoads() throws Exception {
        Phone.start();
        // There are 23 numbers: 0 to 6, 12 to 16 at indices 7 to 11, and 60 to 70 at indices 12 to
        // 22.
        int[] asked = new int[7 + 5 + 11];
        for (int i = 0; i < 7; i++) {
            asked[i] = i;
        }
        for (int i = 0; i < 5; i++) {
            asked[7 + i] = 12 + i;
        }
        for (int i = 0; i <= 10; i++) {
            asked[12 + i] = 60 + i;
        }
        for (int number : asked) {
            Object level = load(number);
            assertNotNull("level " + number, Phone.get(level, "tiles"));
            // width is a static field of GameLevel, read again after each load, and it must stay
            // at 11 or fewer columns.
            assertTrue("level " + number, bricks(level) > 0 && ((Number) Phone.of("GameLevel", "width")).intValue() <= 11);
        }
    }

    /** Seeds the generator from the list in turn, in place of the clock. */
    static final class Seeds extends java.util.Random {
        /**
         * java.util.Random's constructor calls setSeed on a subclass before list is assigned. A
         * null list therefore passes the given seed through, and each later call takes the next
         * entry.
         */
        long[] list;
        int next;

        @Override
        public synchronized void setSeed(long seed) {
            super.setSeed(list == null ? seed : list[next++]);
        }
    }

    @Test
    public void aRejectedRandomLayoutLeavesNothingInTheOneKept() throws Exception {
        Phone.start();
        // The original generator is kept so that finally can restore it for the tests that follow.
        Object clock = Phone.of("GameLevel", "random");
        Seeds seeds = new Seeds();
        // Seed 45 lays out 25 bricks, too few, and a special tile; seed 4 lays out 97 and none.
        seeds.list = new long[] {45, 4};
        Phone.setOf("GameLevel", "random", seeds);
        Phone.setOf("GameLevel", "generated", true);
        try {
            load(0);
            // next reaching 2 shows that the first layout was thrown away and the second was kept.
            assertEquals("one layout rejected", 2, seeds.next);
            assertEquals(false, Phone.of("GameLevel", "hasSpecialTile"));
            // These statics must describe the kept layout from seed 4, not the rejected one from
            // seed 45.
            assertEquals(140, ((Number) Phone.of("Game", "hazardPeriod")).intValue());
        } finally {
            Phone.setOf("GameLevel", "random", clock);
            Phone.setOf("GameLevel", "generated", false);
        }
    }

    @Test
    public void theRandomLevelIsPlayableAndDiffersBetweenStarts() throws Exception {
        Phone.start();
        Phone.setOf("GameLevel", "generated", true);
        try {
            Object first = load(0);
            // The short sleep lets the clock-based seed differ between the two loads.
            Thread.sleep(5);
            Object second = load(0);
            assertTrue(bricks(first) >= 30 && bricks(second) >= 30);
            assertFalse(java.util.Arrays.deepEquals((byte[][]) Phone.get(first, "tiles"), (byte[][]) Phone.get(second, "tiles")));
            // Every reader takes tiles[column][row]: 11 columns of 13 rows, as generated.
            int[] grid = (int[]) Phone.of("GameLevel", "gridData");
            byte[][] tiles = (byte[][]) Phone.get(second, "tiles");
            for (int x = 0; x < 11; x++) {
                for (int y = 0; y < 13; y++) {
                    // gridData is row-major and 11 wide, so cell (2, 1) is grid[1 * 11 + 2] =
                    // grid[13]. The byte cast matches the type of the tile array.
                    assertEquals("cell " + x + ", " + y, (byte) grid[y * 11 + x], tiles[x][y]);
                }
            }
        } finally {
            Phone.setOf("GameLevel", "generated", false);
        }
    }
}
