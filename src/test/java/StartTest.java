/*
 * Runs start-up and the menus through key presses and checks the game's states after each screen.
 * It also calls a font's drawString directly with awkward characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the main menu, help and options, through the real MIDlet. */
public class StartTest {

    @Test
    public void startUpLoadsEverythingAndTheLoopKeepsPainting() throws Exception {
        Phone.start();
        assertTrue(((String[]) Phone.get("messages")).length >= 245);
        // 3 sets bits 0 and 1, the two spots open on a fresh start.
        assertEquals("a first start gets the reset progress", 3, Phone.num("unlockedSpots"));
        long frame = ((Number) Phone.get("lastFrameMillis")).longValue();
        Thread.sleep(200);
        // The loop keeps updating lastFrameMillis while nothing is pressed.
        assertTrue(((Number) Phone.get("lastFrameMillis")).longValue() > frame);
    }

    @Test
    public void menuOpensHelpWhosePagesTurnBothWays() throws Exception {
        Phone.start();
        Phone.press('#');
        // '#' has no menu action, so the state and the cursor stay where they were.
        assertEquals("a wrong key does nothing", 8, Phone.num("gameState"));
        assertEquals(0, Phone.num("menuIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Two DOWNs from entry 0 reach help, state 12.
        Phone.waitFor(12);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("helpPage"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.num("helpPage"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The last FIRE on help leads to the map, state 21.
        Phone.waitFor(21);
    }

    @Test
    public void textWithATabOrACarriageReturnDraws() throws Exception {
        Phone.start();
        Object font = ((Object[]) Phone.get("fonts"))[1];
        int drawn = 0;
        for (java.lang.reflect.Method draw : font.getClass().getDeclaredMethods()) {
            if (draw.getName().equals("drawString")) {
                draw.setAccessible(true);
                // The call passes a null first argument and text with a tab and a carriage return.
                // The test fails if drawString throws, because invoke would wrap that exception.
                draw.invoke(font, null, "Tab\there\r\n", 0, 0, 0);
                drawn++;
            }
        }
        // Exactly one drawString is declared, so the loop calls that one.
        assertEquals(1, drawn);
    }

    @Test
    public void optionsToggleSoundAndVibrationAndGoBack() throws Exception {
        Phone.start();
        boolean sound = (Boolean) Phone.get("soundOn");
        Phone.press(Phone.UP);
        // Two UPs from entry 0 reach options, state 23.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Phone.get("soundOn"));
        boolean vibration = (Boolean) Phone.get("vibrateOn");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, Phone.get("vibrateOn"));
        // LEFT_SOFT goes back to the main menu, state 8.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(8);
    }
}
