import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void frameLoopLeavesStartUpForTheLanguageScreen() throws Exception {
        GameScreen screen = Phone.start();
        assertTrue("the first screen is shown and running", Phone.waitMode(0x20002000, 15000));
        assertEquals(216, screen.bonus2);
    }
}
