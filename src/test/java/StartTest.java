/*
 * Starts the MIDlet once, checks that the frame loop reaches the language screen, then calls
 * static loaders directly. Image decoding, the resource pack reader and the command runner are
 * each given hand-built input. Where a test swaps a static table, the real one is put back
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitStage(216);
    }

    @Test
    public void frameLoopLeavesStartUpForTheLanguageScreen() throws Exception {
        assertTrue("the language screen is shown and running", Phone.waitStage(216));
    }

    @Test
    public void packedImagesAndResourcesAreReadWhole() throws Exception {
        // Ready-made pixel data (flag 1) is taken as the IDAT chunk itself.
        byte[] rows = {0, 1, 0, 0, 0, 1}, packed = new byte[64];
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] palette = {-1, 0, 0, 0, -1, 0};
        // Flag 1 hands over the deflated length of packed as ready-made IDAT data for a 2 by 2,
        // 8-bit paletted image.
        Image image = GameScreen.createPngImage(2, 2, 8, packed, deflater.deflate(packed), palette, 255, 1);
        int[] rgb = new int[2];
        // Only the first row is read and compared against the expected colours.
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[]{0xff00ff00, 0xffff0000}, rgb);

        // An RLE entry after another one, read from the pack in memory.
        byte[] pack = GameMidlet.resourceData;
        // A small pack replaces resourceData just for loadBytes, and the real one is restored
        // before the assertion.
        GameMidlet.resourceData = new byte[]{2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 2, 7, -128, 0, 0, 0, 2, 0, 0, 0, 4,
                1, 2, 0, 0, 0, 4, 4, 9};
        byte[] block = GameMidlet.loadBytes(7);
        GameMidlet.resourceData = pack;
        assertArrayEquals(new byte[]{9, 9, 9, 9}, block);

        // A bitmap font command takes its sprite bank once.
        int[] table = GameMidlet.commandTable;
        // The test command is added just past the end of the copied table, so it cannot collide
        // with existing entries.
        int token = table.length;
        int[] grown = Arrays.copyOf(table, token + 10);
        grown[token] = 0xA0201;
        grown[token + 1] = table[1];
        grown[token + 2] = -1;
        grown[token + 3] = 0x100;
        GameMidlet.commandTable = grown;
        GameMidlet.runCommand(token);
        // Slot 8 of the command holds the bank picked on the first run; a second run must leave it
        // unchanged.
        int bank = grown[token + 8];
        GameMidlet.runCommand(token);
        GameMidlet.commandTable = table;
        assertEquals(bank, grown[token + 8]);
    }
}
