/*
 * Drives event 1 in two ways. One test plays a whole round with simulated keys, from the menus to
 * table 132 and through a restart. The others test single shots and the scoring by setting game
 * fields and stepping frames by hand. Tests run in name order, so the keyed round runs first and
 * leaves the phone at stage 0, which enter() then walks through again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event 1, the shot round: played with the keys from the main menu, then its rules frame by frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event1Test {
    /**
     * The keyed round test expects to start inside the round, so the class enters it once here.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toMainMenu(false);
        enter();
    }

    /** From the main menu, or the sound question after a restart, to the countdown of event 1. */
    static void enter() throws Exception {
        // A round left running by an earlier test is reused; the frame-stepping tests overwrite
        // the fields they need.
        if (GameMidlet.canvas.mode == Phone.IN_GAME) {
            return;
        }
        // Stage 0 is where a restart leaves the phone; FIRE there leads on to stage 240.
        if (GameMidlet.canvas.currentStage == 0) {
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitStage(240));
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(192));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(Phone.IN_GAME, 20000));
        // FIRE every 250 ms, 40 tries or about 10 s at most, until the intro pages give way to
        // state 4.
        for (int i = 0; i < 40 && state() < 4; i++) {
            Thread.sleep(250);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void aRoundShotWithTheKeysScoresItsHitsAndTheNameIsKeptInTable132() throws Exception {
        for (int shot = 0; shot < 10; shot++) {
            // Each shot waits for state 6, and DOWN after state 9 moves on to the next ball.
            assertTrue(Phone.waitField("gameState", 6, 8000));
            // the upper target takes more power than the lower one
            Phone.hold(Phone.FIRE, (Integer) Phone.field("targetIndex") == 0 ? 780 : 600);
            Phone.waitField("gameState", 9, 1000);
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.waitField("gameState", 11, 15000));
        assertEquals("all shots made", 0, ints("ballsLeft")[0]);
        int hits = ints("hits")[0];
        int score = GameScreen.scores[1][0];
        // For example 8 hits, 12000 ms left and one streak give 1600 + 1200 + 500 = 3300.
        assertEquals(hits * 200 + ints("timeLeft")[0] / 10 + ints("clipCounts")[0] * 500, score);
        assertTrue("a ranking score: " + score, score >= 2000);

        for (int i = 0; i < 30 && GameMidlet.canvas.currentStage != 280; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(200);
        }
        assertTrue("name entry", Phone.waitStage(280));
        // A, down: space, down: Z, up: space, up: A, up: B; next column: space, up: A
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.UP};
        String[] names = {"   ", "Z  ", "   ", "A  ", "B  ", "B  ", "BA "};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(names[i], new String(GameMidlet.canvas.nameChars, 0, 3));
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(132));
        Phone.restart();
        assertTrue(Phone.waitStage(0));
        GameMidlet midlet = GameMidlet.canvas.engine;
        // The rank that a score one above this one would take is expected to be the slot holding
        // the new entry, read back after the restart.
        int rank = midlet.findScoreRank(1, score + 1);
        assertEquals("BA ", midlet.getEntryName(1, rank));
        assertEquals(score, midlet.getEntryData(1, rank)[0]);
    }

    @Test
    public void theBallScoresOnlyInItsTargetWindowAndThreeHitsInARowMakeAStreak() throws Exception {
        enter();
        // Holding the canvas's monitor keeps any code that also locks it from running while fields
        // are set and frames are stepped here.
        synchronized (GameMidlet.canvas) {
            ints("clipCounts")[0] = 0;
            assertFalse("over the upper target", shoot(0, 1000));
            assertFalse("the lower target wants less power", shoot(1, 800));
            // The two misses leave no run going, so after the hits at 800 and 640 it takes the
            // third hit in a row to make the one streak; a fourth hit adds none.
            assertTrue(shoot(0, 800));
            assertTrue(shoot(1, 640));
            assertEquals(0, ints("clipCounts")[0]);
            assertTrue(shoot(0, 820));
            assertEquals("the third hit in a row", 1, ints("clipCounts")[0]);
            assertTrue(shoot(0, 820));
            assertEquals(1, ints("clipCounts")[0]);
        }
    }

    @Test
    public void scoreIsHitsTimes200PlusTimeLeftTenthsPlus500AStreakAndStarsFollowIt() throws Exception {
        enter();
        synchronized (GameMidlet.canvas) {
            // State 10 with fadeTicks 2000 makes the next frame end the round and score it.
            ints("hits")[0] = 4;
            ints("timeLeft")[0] = 12000;
            ints("clipCounts")[0] = 1;
            Phone.set("gameState", 10);
            Phone.set("fadeTicks", 2000);
            frame();
            assertEquals(11, state());
            assertEquals(800 + 1200 + 500, GameScreen.scores[1][0]);
            // 4000 / 6 = 666 a star: 2500 is over three of them
            assertEquals(3, ((int[][]) Phone.field("results"))[1][0]);
        }
    }

    /** One shot at the target with the power, frame by frame; true when it counts as a hit. */
    static boolean shoot(int target, int power) throws Exception {
        Phone.set("targetIndex", target);
        // Each shot starts from the same round: 10 balls, 35 s on the clock, and state 5 for one
        // frame.
        ints("ballsLeft")[0] = 10;
        ints("timeLeft")[0] = 35000;
        Phone.set("shotOver", false);
        Phone.set("gameState", 5);
        frame();
        // fadeLevel takes the power, and state 8 lets the ball fly.
        Phone.set("fadeLevel", power);
        Phone.set("gameState", 8);
        int hits = ints("hits")[0];
        // 40 frames of 40 ms give the ball 1.6 s of game time.
        for (int i = 0; i < 40; i++) {
            frame();
        }
        return ints("hits")[0] > hits;
    }

    static void frame() {
        GameMidlet.canvas.update(40, GameMidlet.canvas.mode, 0L, 0L);
    }

    static int state() throws Exception {
        return (Integer) Phone.field("gameState");
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Phone.field(name);
    }
}
