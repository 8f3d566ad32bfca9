/*
 * Opens the main menu, picks its exit entry with UP then FIRE, and checks that the MIDlet really
 * ends. The test polls for up to five seconds for the emulator's current MIDlet to change, then
 * checks that gameState settled at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        Phone.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(-1);
        long end = System.currentTimeMillis() + 5000;
        // The loop stops on whichever comes first, a changed MIDlet or the deadline, and the
        // assertion then tells which one it was.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotEquals("the phone is back at its launcher", midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(-1, Phone.num("gameState"));
    }
}
