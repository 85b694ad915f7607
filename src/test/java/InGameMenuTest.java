/*
 * Checks the menu that a running event 1 round opens, both by the soft key and when the app is
 * paused and started again. Each test starts from the round in state 6 that the @Before method
 * sets up. Tests run in name order, so the interruption test comes first and leaves the round
 * running for the soft-key test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu a running round opens: by the soft key, or on a return from an interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toMainMenu(false);
    }

    /** Event 1, running its round. */
    @Before
    public void inARound() throws Exception {
        // Entry is needed only from the menus; a round left running by the previous test is
        // reused.
        if (GameMidlet.canvas.mode != Phone.IN_GAME) {
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitStage(192));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitMode(Phone.IN_GAME, 20000));
        }
        // FIRE every 250 ms through the intro pages until state 4, then wait for state 6, where a
        // shot can be made.
        for (int i = 0; i < 40 && (Integer) Phone.field("gameState") < 4; i++) {
            Thread.sleep(250);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitField("gameState", 6, 6000));
    }

    static int timeLeft() throws Exception {
        return ((int[]) Phone.field("timeLeft"))[0];
    }

    /** Waits for the main menu and reads its items' texts. */
    static String items() throws Exception {
        assertTrue(Phone.waitStage(240));
        StringBuilder b = new StringBuilder();
        int[] frame = GameMidlet.canvas.currentFrame;
        // frame[2] holds the number of items, and item i's text id sits at frame[4 + i * 4]; with
        // six items that is 4, 8, up to 24.
        for (int i = 0; i < frame[2]; i++) {
            b.append(GameMidlet.canvas.getText(frame[4 + i * 4])).append(i + 1 < frame[2] ? ", " : "");
        }
        return b.toString();
    }

    @Test
    public void softKeyOpensTheMenuWhoseContinueResumesAndQuitEndsTheRound() throws Exception {
        Phone.press(Phone.SOFT);
        assertEquals("Continue, Quit game, Settings, Help, High scores, Exit", items());
        int left = timeLeft();
        // Half a second in the menu must leave the round's clock as it was.
        Thread.sleep(500);
        assertEquals("no game time passes in the menu", left, timeLeft());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(Phone.IN_GAME, 5000));
        assertEquals("the round as it was", 6, Phone.field("gameState"));
        Thread.sleep(500);
        assertTrue(timeLeft() < left);

        Phone.press(Phone.SOFT);
        items();
        // DOWN moves from Continue to Quit game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Play, Settings, Help, High scores, Exit", items());
        // Quitting leaves no paused round behind, and the game state returns to 0.
        assertFalse(GameMidlet.canvas.isPaused());
        assertEquals(0, Phone.field("gameState"));
    }

    @Test
    public void anInterruptionStopsTheRoundWhichComesBackResumable() throws Exception {
        GameMidlet midlet = GameMidlet.canvas.engine;
        midlet.pauseApp();
        int left = timeLeft();
        Thread.sleep(500);
        assertEquals("no game time passes while hidden", left, timeLeft());
        assertEquals(Phone.IN_GAME, GameMidlet.canvas.mode);
        midlet.startApp();
        assertEquals("Continue, Quit game, Settings, Help, High scores, Exit", items());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(Phone.IN_GAME, 5000));
        assertEquals(6, Phone.field("gameState"));
        // Allows 200 ms for frames run between resuming and this read.
        assertEquals(left, timeLeft(), 200);
    }
}
