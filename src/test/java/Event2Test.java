/*
 * Tests event 2, a race through 20 gates. In name order, the first test drives a whole race with
 * the keys, steering toward each next gate by its offset. It then checks the score in table 140
 * before and after a restart. The other tests put the race into a known state with race() and step
 * single 40 ms frames through updateGame. They end by setting the state to 14, where enterEvent
 * stops, which leaves the round in game mode for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event 2, the gate race: played with the keys from the main menu, then its rules frame by frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event2Test {
    /**
     * This only reaches the main menu; every test enters the event itself.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toMainMenu(false);
    }

    @Test
    public void eventTwoDrivenWithTheKeysPassesGatesAndRanksInTable140() throws Exception {
        enterEvent();
        fireUntil(15);
        assertTrue("the countdown ends in the race", Phone.waitField("gameState", 16, 5000));
        long end = System.currentTimeMillis() + 40000;
        // Steers for at most 40 s of real time, and only while the race (state 16) runs.
        while (gameState() == 16 && System.currentTimeMillis() < end) {
            int off;
            synchronized (GameMidlet.canvas) {
                int next = ints("gatesPassed")[0];
                // gatesPassed is the index of the next gate; once all 20 are passed there is none
                // left, and the car drives straight on.
                off = next < 20 ? ints("gateOffsets")[next] : 0;
                assertEquals("the HUD counts the gates passed", next, ints("hitCounts")[0]);
            }
            // Offsets beyond ±2000 are steered out with a 60 ms hold; inside that band UP is
            // pressed.
            if (off > 2000) {
                Phone.hold(Phone.RIGHT, 60);
            } else if (off < -2000) {
                Phone.hold(Phone.LEFT, 60);
            } else {
                Phone.press(Phone.UP);
            }
        }
        assertEquals("all gates passed ends the race (239)", true, Phone.field("allGatesPassed"));
        assertEquals(20, ints("gatesPassed")[0]);
        assertEquals(20, ints("hitCounts")[0]);
        int left = ints("raceTimeLeft")[0];
        assertTrue("time is left", left > 0);
        assertTrue(Phone.waitField("gameState", 18, 5000));
        int score = GameScreen.scores[2][0];
        // The time bonus counts whole tenths of a second. For example 12385 ms left gives 1238 * 3
        // = 3714 on top of 1500.
        assertEquals(20 * 75 + left / 10 * 3, score);
        for (int i = 0; i < 30 && !(GameMidlet.canvas.mode == Phone.MENUS && GameMidlet.canvas.currentStage == 280); i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(150);
        }
        assertTrue("the score ranks: name entry", Phone.waitStage(280));
        for (int i = 0; i < 6 && GameMidlet.canvas.currentStage == 280; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue("table 140 follows", Phone.waitStage(140));
        // The new score is expected at the top of table 140, index 0.
        assertEquals(score, GameMidlet.canvas.engine.getEntryData(2, 0)[0]);
        Phone.restart();
        assertTrue(Phone.waitStage(0));
        assertEquals("kept after a restart", score, GameMidlet.canvas.engine.getEntryData(2, 0)[0]);
    }

    @Test
    public void gateBandsPassCleanlyBounceOrFailAndAFailedGateIsDrivenAgain() throws Exception {
        enterEvent();
        synchronized (GameMidlet.canvas) {
            // 4499 passes cleanly, -4500 and 9999 pass with a bounce, and the gate fails at -10000
            // and at 15500, the last two.
            int[] offsets = {4499, -4500, 9999, -10000, 15500};
            for (int i = 0; i < offsets.length; i++) {
                // Every case starts at depth 60800 and speed 100. One frame moves the car 40 * 100
                // / 10 = 400 to 61200, which is why back starts there.
                race(60800, 100);
                ints("gateOffsets")[0] = offsets[i];
                frame();
                boolean fail = i > 2;
                assertEquals("passed at " + offsets[i], fail ? 0 : 1, ints("gatesPassed")[0]);
                assertEquals(fail ? 0 : 1, ints("hitCounts")[0]);
                assertEquals(fail ? 0xff0000 : 0x00ff00, ints("cellColors")[0]);
                assertEquals("pushed back at " + offsets[i], fail, Phone.field("gateFailed"));
                if (!fail) {
                    assertEquals("bounce at " + offsets[i], i > 0, ints("cellDirection")[0] != 0);
                }
            }
            int back = 61200;
            // After the fail at 15500 the car is pushed back. The loop keeps the least depth over
            // up to 200 frames until the gate counts.
            for (int i = 0; i < 200 && ints("gatesPassed")[0] == 0; i++) {
                frame();
                back = Math.min(back, (Integer) Phone.field("carDepth"));
            }
            assertTrue("pushed back before the gate", back < 61000);
            assertEquals("driven through again, cleanly", 1, ints("hitCounts")[0]);
            assertEquals(0, ints("cellDirection")[0]);
            assertEquals(0x00ff00, ints("cellColors")[0]);
            Phone.set("gameState", 14);
        }
    }

    @Test
    public void raceEndsOnTimeOutOrLastGateAndScoresGatesTimes75PlusTimeLeftTenthsTimes3() throws Exception {
        enterEvent();
        synchronized (GameMidlet.canvas) {
            // raceTimeLeft 30 is less than one 40 ms frame, so this frame runs out the clock,
            // which stops at 0.
            race(21000, 100);
            ints("gatesPassed")[0] = 7;
            ints("raceTimeLeft")[0] = 30;
            frame();
            assertEquals(17, gameState());
            assertEquals("time-out (228)", true, Phone.field("outOfTime"));
            assertEquals(0, ints("raceTimeLeft")[0]);
            Phone.set("fadeTicks", 2000);
            frame();
            // With no time left, the score is just 7 * 75 = 525.
            assertEquals(7 * 75, GameScreen.scores[2][0]);

            // Depth 820800 puts the car at the last gate, index 19, set to offset 0.
            race(820800, 100);
            ints("gatesPassed")[0] = 19;
            ints("gateOffsets")[19] = 0;
            ints("raceTimeLeft")[0] = 12385;
            frame();
            assertEquals("last gate (239)", true, Phone.field("allGatesPassed"));
            Phone.set("fadeTicks", 2000);
            frame();
            assertEquals(18, gameState());
            // The expected 1234 tenths match 12385 less one 40 ms frame, that is 12345. The score
            // is 1500 + 3702 = 5202.
            assertEquals(20 * 75 + 1234 * 3, GameScreen.scores[2][0]);
            Phone.set("gameState", 14);
        }
    }

    @Test
    public void speedStaysWithin100And340() throws Exception {
        enterEvent();
        synchronized (GameMidlet.canvas) {
            // From 0 with no key, the speed rises to the floor of 100. From 300 with any key, it
            // goes up to the cap of 340. Accelerating at 340 stays there, and dropping at 100
            // stays at the floor.
            int[] from = {0, 300, 340, 100};
            String[] key = {null, "anyKeyPressed", "accelPressed", "dropPressed"};
            int[] want = {100, 340, 340, 100};
            for (int i = 0; i < from.length; i++) {
                race(21000, from[i]);
                if (key[i] != null) {
                    Phone.set(key[i], true);
                }
                frame();
                assertEquals("speed from " + from[i], want[i], Phone.field("carSpeed"));
                // Each frame covers 40 ms times the speed over 10, so at 340 the car goes from
                // 21000 to 22360.
                assertEquals("distance at that speed", 21000 + 40 * want[i] / 10, Phone.field("carDepth"));
            }
            Phone.set("gameState", 14);
        }
    }

    /** Race state before a frame: no gate passed, car at depth y going at speed, no key. */
    private static void race(int y, int speed) throws Exception {
        // A running race with no gate counted, 40 s on the clock, gate 0's cell white and reset,
        // and all keys released.
        Phone.set("gameState", 16);
        Phone.set("gateFailed", false);
        Phone.set("failTimer", 0);
        Phone.set("carDepth", y);
        Phone.set("carSpeed", speed);
        Phone.set("steerSpeed", 0);
        ints("gatesPassed")[0] = 0;
        ints("hitCounts")[0] = 0;
        ints("raceTimeLeft")[0] = 40000;
        ints("cellColors")[0] = 0xffffff;
        ints("cellOffset")[0] = 0;
        ints("cellDirection")[0] = 0;
        for (String k : new String[]{"accelPressed", "anyKeyPressed", "dropPressed", "leftHeld", "rightHeld"}) {
            Phone.set(k, false);
        }
    }

    private static void frame() {
        // Calls the race update directly with 40 ms, unlike Event1Test, which goes through update
        // with the mode.
        GameMidlet.canvas.updateGame(40);
    }

    /** From the main menu (or the sound question after a restart) into event 2, loaded. */
    private static void enterEvent() throws Exception {
        GameScreen s = GameMidlet.canvas;
        if (s.mode == Phone.IN_GAME) {
            return;
        }
        if (s.currentStage == 0) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitStage(240);
        }
        Phone.press(Phone.FIRE);
        assertTrue("event select", Phone.waitStage(192));
        // DOWN moves the event select to its second entry, which cursorRow 2 confirms is event 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(Phone.IN_GAME, 20000));
        assertEquals(2, GameMidlet.canvas.cursorRow);
        fireUntil(14);
    }

    /** FIRE through the intro pages until the state is reached. */
    private static void fireUntil(int state) throws Exception {
        // FIRE every 250 ms, 40 tries or about 10 s at most.
        for (int i = 0; i < 40 && gameState() < state; i++) {
            Thread.sleep(250);
            Phone.press(Phone.FIRE);
        }
        assertTrue(gameState() >= state);
    }

    private static int gameState() throws Exception {
        return (Integer) Phone.field("gameState");
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.field(name);
    }
}
