import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event 3, the trick round: one round played with the keys, then the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event3Test {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toMainMenu(true);
    }

    @Test
    public void aRoundPlayedWithTheKeysScoresAndRanksInTable148() throws Exception {
        GameMidlet m = GameMidlet.canvas.engine;
        for (int n = 0; n < m.getScoreCount(3); n++) {
            m.getEntryData(3, n)[0] = 30 - 10 * n; // a short round can't reach the default 2000s
        }
        toIntro();
        Phone.pressUntil(Phone.FIRE, () -> i("gameState") == 23); // pages 224, 225, "press a key"
        assertTrue("countdown", Phone.waitField("gameState", 24, 5000));
        assertEquals(10, a("lives")[0]);
        play();
        int lives;
        synchronized (GameMidlet.canvas) {
            a("roundTimeLeft")[0] = 1; // the rest of the 90 s
            lives = a("lives")[0];
        }
        assertTrue(Phone.waitField("gameState", 25, 3000));
        assertEquals("time-out (228)", true, Phone.field("hurt"));
        assertTrue(Phone.waitField("gameState", 26, 5000));
        int catches = a("catches")[0], tricks = a("trickPoints")[0], kinds = 0;
        for (int hit : a("comboHit")) {
            kinds += hit;
        }
        assertTrue("catches and a trick", catches >= 2 && tricks >= 50 && kinds >= 1);
        assertTrue("lives left, none lost after", lives > 0 && lives == a("lives")[0]);
        int score = GameScreen.scores[3][0];
        assertEquals(catches * 20 + tricks + 300 * kinds, score);
        Phone.pressUntil(Phone.FIRE, () -> GameMidlet.canvas.mode == Phone.MENUS); // result pages
        assertTrue("name entry", Phone.waitStage(280));
        Phone.pressUntil(Phone.FIRE, () -> Phone.stage(148)); // three columns, then confirm
        assertEquals(score, m.getEntryData(3, 0)[0]);
        Phone.restart();
        Phone.waitStage(0);
        assertEquals(score, GameMidlet.canvas.engine.getEntryData(3, 0)[0]);
    }

    /** FIRE: a band of height k = 190 - jumperY and offset (px/1000) gives a move; UP: k 90..115. */
    @Test
    public void movesFollowTheHeightAndOffsetBands() throws Exception {
        int[][] press = {{0, 0, 8}, {20, 3000, 1}, {40, -9000, 1}, {41, 6000, 1}, {50, -12000, 1},
            {45, -15000, 4}, {45, 15000, 5}, {40, -25000, 6}, {40, 30000, 7},
            {3, 0, -1}, {20, 11000, -1}, {70, 0, -1}, {45, 32000, -1}};
        int[][] release = {{100, 8000, 2}, {90, -8000, 2}, {115, 0, 2}, {89, 0, -1}, {116, 0, -1},
            {100, 9000, -1}};
        toIntro();
        GameScreen c = GameMidlet.canvas;
        synchronized (c) {
            for (int[] p : press) {
                arm("jumperY", 190 - p[0], "jumperX", 88000 + p[1]);
                assertEquals(Arrays.toString(p), p[2], catchCounted(c.actionDrag(false)));
            }
            for (int[] p : release) {
                arm("jumperY", 190 - p[0], "jumperX", 88000 + p[1]);
                assertEquals(Arrays.toString(p), p[2], catchCounted(c.actionRelease(false)));
            }
            Phone.set("gameState", 20);
        }
    }

    /** Two catches and UP make 0x112 of table 98 (the longest first, not 0x12): 100, label 233. */
    @Test
    public void trickScoresOnlyWhenTheMovesMatchAPattern() throws Exception {
        toIntro();
        GameScreen c = GameMidlet.canvas;
        synchronized (c) {
            arm("inputBuffer", 0x11, "jumperY", 90, "attackPressed", true); // UP held, 100 px up
            c.update(1);
            assertEquals(100, a("trickPoints")[0]);
            assertEquals(c.getText(233), Phone.field("statusText"));
            assertEquals(1, a("comboHit")[2]);
            arm("inputBuffer", 0x3, "jumperY", 90, "attackPressed", true);
            c.update(1);
            assertEquals("0x32 is no pattern", 0, a("trickPoints")[0]);
            assertEquals(0x32, i("inputBuffer"));
            Phone.set("gameState", 20);
        }
    }

    /** The first landing of a bounce costs a life and adds a fall (0) to the moves; later don't. */
    @Test
    public void firstLandingOfABounceCostsALife() throws Exception {
        toIntro();
        GameScreen c = GameMidlet.canvas;
        synchronized (c) {
            arm("inputBuffer", 0x1, "bouncing", true, "landings", 0, "baseHeight", 0,
                "bounceDuration", 2400, "bouncePeak", 120000, "bounceTime", 2400); // the bounce ends
            c.update(1);
            assertEquals(9, a("lives")[0]);
            assertEquals(0x10, i("inputBuffer"));
            Phone.set("bounceTime", i("bounceDuration")); // the next, smaller bounce ends
            c.update(1);
            assertEquals(2, i("landings"));
            assertEquals(9, a("lives")[0]);
            Phone.set("gameState", 20);
        }
    }

    /** A running round: 90 s, 10 lives, no score, input free, the jumper falling mid-screen. */
    static void arm(Object... pairs) throws Exception {
        a("roundTimeLeft")[0] = 90000;
        a("lives")[0] = 10;
        a("catches")[0] = a("trickPoints")[0] = 0;
        Object[] base = {"gameState", 24, "errorCount", 0, "inputLocked", false, "boosting", false,
            "bouncing", false, "catcherX", 88000, "jumperX", 88000, "direction", -1};
        for (Object[] p : new Object[][]{base, pairs}) {
            for (int n = 0; n < p.length; n += 2) {
                Phone.set((String) p[n], p[n + 1]);
            }
        }
    }

    static int catchCounted(int move) throws Exception {
        assertEquals("a move is a catch", move < 0 ? 0 : 1, a("catches")[0]);
        return move;
    }

    /** Plays to a trick: FIRE launches and catches, UP after a catch, LEFT/RIGHT follow. */
    static void play() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (a("trickPoints")[0] == 0 && System.currentTimeMillis() < end) {
            int k = 190 - i("jumperY"), off = i("jumperX") - i("catcherX"), j = Math.abs(off);
            boolean falling = i("direction") == -1;
            if ((Boolean) Phone.field("inputLocked") || (Boolean) Phone.field("boosting")) {
                Thread.sleep(5);
            } else if (!(Boolean) Phone.field("bouncing") && i("errorCount") == 0) {
                Phone.press(Phone.FIRE);
            } else if ((i("inputBuffer") & 15) == 1 && k >= 95 && k <= 110 && j < 8000) {
                Phone.press(Phone.UP);
            } else if (falling && k >= 28 && k <= 60 && j < 9000) {
                Phone.press(Phone.FIRE);
            } else if (!(falling && k < 90) && j > 3000) {
                Phone.press(off > 0 ? Phone.RIGHT : Phone.LEFT);
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** From where the last test left the phone: main menu, Play, Event 3, its first intro page. */
    static void toIntro() throws Exception {
        GameScreen c = GameMidlet.canvas;
        if (c.mode == Phone.IN_GAME && c.cursorRow == 3 && i("gameState") == 20) {
            return;
        }
        if (!Phone.stage(0) && !Phone.stage(240)) {
            Phone.restart();
        }
        Phone.pressUntil(Phone.FIRE, () -> Phone.stage(240)); // each start asks about the sound
        Phone.pressUntil(Phone.FIRE, () -> Phone.stage(192));
        Phone.pressUntil(Phone.DOWN, () -> GameMidlet.canvas.selectedItem == 2);
        Phone.pressUntil(Phone.FIRE, () -> GameMidlet.canvas.mode != Phone.MENUS);
        assertEquals(3, GameMidlet.canvas.cursorRow);
        assertTrue("loaded", Phone.waitField("gameState", 20, 20000));
    }

    static int i(String name) throws Exception {
        return (Integer) Phone.field(name);
    }

    static int[] a(String name) throws Exception {
        return (int[]) Phone.field(name);
    }
}
