/*
 * Checks main-menu navigation, the settings toggles, help scrolling and the high-score table on a
 * MIDlet first started with the sound question answered No. Before each test the main menu (frame
 * 240) is forced back under the canvas lock, so tests need no fixed order. The static midlet is
 * replaced whenever a test restarts, because each start builds a new engine; settings and saved
 * scores are expected to carry over through the record files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's items are Play, Settings, Help, High scores and Exit while no game is paused. */
public class MenuTest {
    static GameMidlet midlet;
    /**
     * Copied once in setup, before any test can toggle states 0 and 1.
     */
    static int[] soundAfterNo;

    @BeforeClass
    public static void firstStartWithoutSound() throws Exception {
        midlet = Phone.toMainMenu(false).engine;
        soundAfterNo = new int[]{midlet.getState(0), midlet.getState(1)};
    }

    @Before
    public void atMainMenu() throws Exception {
        // The menu is switched from the test thread while the canvas lock is held.
        synchronized (GameMidlet.canvas) {
            GameMidlet.canvas.showMainMenu();
        }
        assertTrue(Phone.waitStage(240));
    }

    /**
     * Moves the mark down item times from wherever it is, then waits for the named frame; the
     * message carries the frame that never showed.
     */
    static void choose(int item, int stage) throws Exception {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("frame " + stage, Phone.waitStage(stage));
    }

    @Test
    public void answeringNoSwitchesTheSoundOff() {
        assertArrayEquals(new int[]{0, 0}, soundAfterNo);
    }

    @Test
    public void upAndDownMoveTheMarkAndLeftGoesBack() throws Exception {
        // Two DOWNs and one UP from the top leave the mark on item 1, Settings.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, GameMidlet.canvas.selectedItem);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitStage(16));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitStage(240));
        assertEquals("the selection is kept", 1, GameMidlet.canvas.selectedItem);
    }

    @Test
    public void backReturnsThroughTheStackWithEachSelection() throws Exception {
        // High scores (item 3) opens frame 32, and its item 2 opens frame 140. Each LEFT pops one
        // level and restores that level's mark: 2 in frame 32, then 3 in the main menu.
        choose(3, 32);
        choose(2, 140);
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitStage(32));
        assertEquals(2, GameMidlet.canvas.selectedItem);
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitStage(240));
        assertEquals(3, GameMidlet.canvas.selectedItem);
    }

    @Test
    public void settingsToggleExcludeEachOtherAndSurviveExit() throws Exception {
        choose(1, 16);
        // After No, states 0 and 1 are both 0, so this FIRE sets state 0 to 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, midlet.getState(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, midlet.getState(1));
        assertEquals("sound FX and music exclude each other", 0, midlet.getState(0));
        Phone.press(Phone.DOWN);
        // Vibration flips from on to off, so state 2 must read 0.
        Phone.press(Phone.FIRE);
        assertEquals(0, midlet.getState(2));
        // The page's texts are found by the frame's menuSlot in lineTexts; rows 3 and 4 hold the
        // music and vibration lines.
        String[] lines = (String[]) ((Object[]) Phone.field("lineTexts"))[(Integer) Phone.field("menuSlot")];
        assertEquals("Music: On", lines[3]);
        assertEquals("Vibration: Off", lines[4]);

        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitStage(240));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Exit nulls the static canvas, so start() is called directly here rather than restart().
        assertNull("exit ends the MIDlet", GameMidlet.canvas);
        midlet = Phone.start().engine;
        assertTrue(Phone.waitStage(0));
        assertEquals(1, midlet.getState(1));
        assertEquals(0, midlet.getState(2));
        // The sound question is answered after the saved states are checked, so answering cannot
        // change them first.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(240));
    }

    @Test
    public void helpTextScrollsWithUpAndDown() throws Exception {
        choose(2, 24);
        short[] layout = (short[]) Phone.field("layoutData");
        int slot = (Integer) Phone.field("menuSlot");
        Phone.hold(Phone.DOWN, 1500);
        // The value at menuSlot plus 60 in layoutData is read as the scroll offset.
        int scrolled = layout[slot + 60];
        assertTrue("scrolled down " + scrolled, scrolled > 0);
        // UP is held for a shorter time than DOWN, so the test checks only that the offset fell,
        // not that it returned to 0.
        Phone.hold(Phone.UP, 800);
        assertTrue(layout[slot + 60] < scrolled);
    }

    @Test
    public void defaultScoresDoNotPushOutASavedScoreAtTheNextStart() throws Exception {
        // Table 1 starts with three default entries, topped by 4000.
        assertEquals(3, midlet.getScoreCount(1));
        assertEquals(4000, midlet.getEntryData(1, 0)[0]);
        midlet.addScore(1, "ZZZ", new int[]{5000});
        midlet.saveEntries();
        // This value is only set in memory, so finding 200 after the restart shows that ending the
        // MIDlet writes it out.
        GameMidlet.canvas.shotCount = 200;
        midlet = Phone.restart().engine;
        assertTrue(Phone.waitStage(0));
        assertEquals("the shot count is kept", 200, GameMidlet.canvas.shotCount);
        // 5000 outranks 4000, and the defaults must not be added again above it: ZZZ first, 4000
        // second.
        assertEquals("ZZZ", midlet.getEntryName(1, 0));
        assertEquals(4000, midlet.getEntryData(1, 1)[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitStage(240));
        choose(3, 32);
        choose(1, 132);
        String[] lines = (String[]) ((Object[]) Phone.field("lineTexts"))[(Integer) Phone.field("menuSlot")];
        // Row 2 of the score page holds the first entry.
        assertEquals("1. ZZZ 5000", lines[2]);
    }
}
