import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void frameLoopLeavesStartUpForTheLanguageScreen() throws Exception {
        Phone.start();
        assertTrue("the language screen is shown and running", Phone.waitStage(216));
    }
}
