/*
 * Plays the "All three" entry of the event select as one run: two keyed shots in event 1, one gate
 * in event 2 and six FIRE presses in event 3. Each round is cut short by setting its clock to 1
 * ms. Each event's score is read from its row of GameScreen.scores. Their sum is expected in row
 * 0, on the summary page and at the top of table 124, where it must still be after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Event 4, all three in a row: from the event select through events 1, 2, 3 to the total table. */
public class Event4Test {
    @Test
    public void allThreePlayedInTurnGiveASummaryAndTheTotalRanksInTable124() throws Exception {
        Phone.toMainMenu(false);
        GameScreen c = GameMidlet.canvas;
        GameMidlet m = c.engine;
        // Lowering the stored totals to 3, 2, 1 and downward lets a short run's total take rank 0.
        for (int n = 0; n < m.getScoreCount(0); n++) {
            m.getEntryData(0, n)[0] = 3 - n; // short rounds can't reach the default 12000s
        }
        Phone.pressUntil(Phone.FIRE, () -> Phone.stage(192));
        Phone.pressUntil(Phone.DOWN, () -> c.selectedItem == 3); // "All three"
        Phone.pressUntil(Phone.FIRE, () -> c.mode != Phone.MENUS);

        intro(1, 2, 4);
        for (int shot = 0; shot < 2; shot++) {
            assertTrue(Phone.waitField("gameState", 6, 8000));
            Phone.hold(Phone.FIRE, i("targetIndex") == 0 ? 780 : 600);
            Phone.waitField("gameState", 9, 1000);
            Phone.press(Phone.DOWN);
        }
        synchronized (c) {
            // One millisecond left lets the round run out at once.
            a("timeLeft")[0] = 1; // the rest of the 35 s
        }
        assertTrue(Phone.waitField("gameState", 11, 15000));
        int one = GameScreen.scores[1][0];
        // The event is done once cursorRow leaves 1.
        Phone.pressUntil(Phone.FIRE, () -> c.cursorRow != 1); // result pages, then event 2

        intro(2, 13, 16);
        long end = System.currentTimeMillis() + 20000;
        // The same steering as Event2Test, toward gate 0, for up to 20 s.
        while (a("gatesPassed")[0] == 0 && System.currentTimeMillis() < end) { // drive through a gate
            int off = a("gateOffsets")[0];
            Phone.hold(off > 2000 ? Phone.RIGHT : off < -2000 ? Phone.LEFT : Phone.UP, 60);
        }
        synchronized (c) {
            a("raceTimeLeft")[0] = 1;
        }
        assertTrue(Phone.waitField("gameState", 18, 15000));
        int two = GameScreen.scores[2][0];
        // A gate is worth 75, so a score of 75 or more shows that one was passed.
        assertTrue("a gate passed", two >= 75);
        Phone.pressUntil(Phone.FIRE, () -> c.cursorRow != 2);

        intro(3, 20, 24);
        for (int n = 0; n < 6; n++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        synchronized (c) {
            a("roundTimeLeft")[0] = 1;
        }
        assertTrue(Phone.waitField("gameState", 26, 15000));
        int three = GameScreen.scores[3][0];
        // subState 7 is the summary page of all three events.
        Phone.pressUntil(Phone.FIRE, () -> i("subState") == 7); // result pages, then the summary
        int total = one + two + three;
        assertEquals(total, GameScreen.scores[0][0]);
        List<String> page = Arrays.asList((String[]) Phone.field("lines")).subList(0, i("lineCount"));
        // Each event's line is its title text, then ": " and its score; the total stands in a line
        // of its own.
        assertTrue(page.toString(), page.containsAll(Arrays.asList(c.getText(205) + ": " + one,
            c.getText(206) + ": " + two, c.getText(207) + ": " + three, c.getText(322), "" + total)));

        Phone.pressUntil(Phone.FIRE, () -> c.mode == Phone.MENUS);
        assertTrue("the total ranks: name entry", Phone.waitStage(280));
        Phone.pressUntil(Phone.FIRE, () -> Phone.stage(124)); // three columns, then confirm
        assertEquals(total, m.getEntryData(0, 0)[0]);
        Phone.restart();
        Phone.waitStage(0);
        assertEquals("kept after a restart", total, GameMidlet.canvas.engine.getEntryData(0, 0)[0]);
    }

    /** The event's own first intro page comes up, and FIRE turns its pages to the round. */
    static void intro(int row, int firstPage, int play) throws Exception {
        // 20 s allows for loading the event.
        assertTrue("event " + row + " intro", Phone.waitField("gameState", firstPage, 20000));
        assertEquals(row, GameMidlet.canvas.cursorRow);
        assertEquals(Phone.IN_GAME, GameMidlet.canvas.mode);
        Phone.pressUntil(Phone.FIRE, () -> i("gameState") >= play);
    }

    static int i(String name) throws Exception {
        return (Integer) Phone.field(name);
    }

    static int[] a(String name) throws Exception {
        return (int[]) Phone.field(name);
    }
}
