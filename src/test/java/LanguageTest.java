/*
 * Drives the first start through the language screen (frame 216) to the sound question (frame 0)
 * and checks that the chosen language's texts are shown, that the choice is stored in record slot
 * 0, and that a restart goes straight to frame 0 with that locale. The second test swaps locales
 * on the running MIDlet and checks that loadLocale replaces texts already loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageTest {
    @BeforeClass
    public static void firstStart() throws Exception {
        Phone.start();
        Phone.waitStage(216);
    }

    @Test
    public void chosenLanguageIsUsedSavedAndKeptAfterARestart() throws Exception {
        assertTrue(Phone.waitStage(216));
        // With the mark set to item 0, one DOWN selects item 1, and that index is the byte
        // expected in slot 0.
        GameMidlet.canvas.selectedItem = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(0));
        GameMidlet midlet = GameMidlet.canvas.engine;
        assertEquals("Ton an?", GameMidlet.canvas.getText(10));
        assertArrayEquals(new byte[]{1}, midlet.getSlot(0));

        // Restarting ends the MIDlet with destroyApp(true), so the locale must come back from the
        // record files.
        GameScreen screen = Phone.restart();
        assertTrue("the saved language skips its screen", Phone.waitStage(0));
        assertEquals("de", screen.engine.locale);
        assertEquals("Ja", screen.getText(11));
    }

    @Test
    public void switchingLanguageDropsTheTextsCachedInTheOldOne() throws Exception {
        GameMidlet midlet = GameMidlet.canvas.engine;
        // Setting locale alone is not enough: loadLocale must run before loadText sees the new
        // language.
        midlet.locale = "en";
        midlet.loadLocale();
        assertEquals("Sound on?", midlet.loadText(10));
        midlet.locale = "de";
        midlet.loadLocale();
        assertEquals("Ton an?", midlet.loadText(10));
    }
}
