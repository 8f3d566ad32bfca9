/*
 * Calls the game's sound methods by reflection and inspects its players array and currentTrack.
 * trackStartMillis is set to 0 before each start so that the 100 ms gap since the last start
 * cannot block the call under test. Each test leaves sound on and its track stopped for the next
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sound through the phone's players, and the rules that hold it back. */
public class SoundTest {

    private static Object[] players() throws Exception {
        return (Object[]) Phone.get("players");
    }

    @Test
    public void startingATablePlaysItsTrack() throws Exception {
        Phone.start();
        Phone.set("soundOn", true);
        Phone.set("trackStartMillis", 0L);
        Phone.playFirstTable();
        // Track 0 belongs to table 0, and its player has been created.
        assertEquals(0, Phone.num("currentTrack"));
        assertNotNull(players()[0]);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        Phone.start();
        // The current track is stopped first so that -1 afterwards can only come from this call.
        Phone.call("stopSound", Phone.num("currentTrack"));
        Phone.set("soundOn", false);
        Phone.set("trackStartMillis", 0L);
        Phone.call("playSound", 3, 1);
        assertEquals(-1, Phone.num("currentTrack"));
        assertNull(players()[3]);
        Phone.set("soundOn", true);
    }

    @Test
    public void aSecondStartWithin100MillisecondsIsDropped() throws Exception {
        Phone.start();
        Phone.set("trackStartMillis", 0L);
        assertEquals(true, Phone.call("startSound", 1));
        // The second start comes within 100 ms of the first, so it returns false and creates no
        // player.
        assertEquals(false, Phone.call("startSound", 2));
        assertEquals(1, Phone.num("currentTrack"));
        assertNull(players()[2]);
        // Track 1 is stopped so that the next test starts silent.
        Phone.call("stopSound", 1);
    }
}
