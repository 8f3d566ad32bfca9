import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsAndRunsItsLoopToTheMenu() throws Exception {
        Phone.start();
        int before = Phone.num("stepCounter");
        assertEquals(8, Phone.num("gameState"));
        assertTrue(((String[]) Phone.get("messages")).length >= 245);
    }
}
