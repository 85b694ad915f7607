/*
 * Checks the sound cache that GameScreen keeps in soundIds and players for a MIDlet started with
 * sound on. Method order is fixed by name: the event test needs the sound-on setup and ends on a
 * restart answered No, and the settings test then sets the states it relies on itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sounds play through MMAPI: MicroEmulator hands them to Java Sound, which needs a sound device
 * (a null sink where the machine has none, as .ci/run sets up).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toMainMenu(true);
    }

    /** The cache slot of the sound id, -1 when it is not loaded. */
    static int slot(int id) {
        // Only the first count entries are searched; slots past count are not treated as loaded.
        GameScreen s = GameMidlet.canvas;
        for (int i = 0; i < s.count; i++) {
            if (s.soundIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * FIRE on Play opens frame 192, and a second FIRE starts the game; gameState 2 is awaited so
     * the event's music has had a chance to start.
     */
    static void enterEventOne() throws Exception {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(192));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(Phone.IN_GAME, 20000));
        assertTrue(Phone.waitField("gameState", 2, 5000));
    }

    @Test
    public void anEventPlaysItsMusicWhenSoundIsOnAndNothingAfterNo() throws Exception {
        enterEventOne();
        int music = slot(161);
        assertTrue("the music is loaded", music >= 0);
        assertNotNull("and has a player", GameMidlet.canvas.players[music]);

        // After this restart DOWN and FIRE answer No, so the second run of the event must leave
        // count at 0.
        Phone.restart();
        assertTrue(Phone.waitStage(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(240));
        enterEventOne();
        Thread.sleep(300);
        assertEquals("silent after No", 0, GameMidlet.canvas.count);
    }

    @Test
    public void settingOneGatesChannelZeroAndSettingZeroTheOthersAndReleasingEmptiesTheCache() throws Exception {
        GameScreen s = GameMidlet.canvas;
        GameMidlet midlet = s.engine;
        synchronized (s) {
            // With state 1 on, channel 0 loads id 161 and channel 1's id 177 is refused.
            midlet.setState(1, 1);
            s.playSound(0, 161, -1, false, 100);
            s.playSound(1, 177, 1, false, 100);
            assertTrue(slot(161) >= 0);
            assertEquals("effects are off while music is on", -1, slot(177));

            midlet.setState(0, 1);
            // The cache is emptied before replaying, so a 161 left from the first block cannot
            // pass the check below.
            s.releaseAll();
            s.playSound(0, 161, -1, false, 100);
            s.playSound(1, 177, 1, false, 100);
            assertEquals(-1, slot(161));
            assertTrue(slot(177) >= 0);

            s.releaseAll();
            // Every slot up to capacity is checked, not just up to count, and the byte total must
            // fall to 0 as well.
            for (int i = 0; i < s.capacity; i++) {
                assertEquals(0, s.soundIds[i]);
                assertNull(s.players[i]);
            }
            assertEquals("no cached sound bytes left", 0, s.cachedBytes);
        }
    }
}
