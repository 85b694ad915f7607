/*
 * Drives a MIDP game canvas. One frame thread measures the time since the last frame, passes it
 * with the collected key bits to update, paints through paintState and flushes. Short loader
 * threads, started by startThread(stage), load a stage's assets and then switch mode to running.
 * Both update and paintState decode the packed mode word: bits 12..15 pick the start-up screens
 * (0x1000), the menus (0x2000) or the game rounds (0x3000), and the top nibble says whether that
 * state is pending, loading or running. Menus are int frames copied out of menuData, and their
 * item commands return through handleCommand and execute, which change mode, the stage stack or
 * cursorRow. Rounds 1 to 3 each use their own gameState range and share the timers, the tally
 * pages and the text panels kept in layoutData and lineTexts, while all sound goes through a small
 * cache of Players limited by a count cap and a byte budget.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
/**
 * Implements PlayerListener so playerUpdate can track the current sound and release cached sounds,
 * and Runnable because one run method serves both the frame thread and every loader thread.
 * commandAction is empty, so all input arrives through the key callbacks and the soft-key table.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Packed state word read by update and paintState. Mask 0xf000 gives the screen group, mask
     * 0xf0000000 the load attribute and mask 0xfff a parameter. For example, 0x20003000 is the
     * game group with its assets loaded, and 0x1004 is start-up step 4 still waiting for its
     * loader.
     */
    int mode;
    private Graphics graphics;
    public int bufferHeight;
    public int cursorY3;
    public int clipWidth;
    /**
     * The frame loop tests this once per frame, so stopThread lets the frame in progress finish
     * before the thread ends.
     */
    protected boolean running = true;
    int elapsed;
    /**
     * Saved by changeState. loadFrame reads it to skip the pausable check when the menu was
     * reached from start-up state 4097, and passes it on to isEnabled.
     */
    int previousMode;
    private Thread gameThread;
    /**
     * Sum of the frame deltas while the canvas is visible. execute resets it when a 65536 command
     * restarts the start-up chain, and handleEvent2 needs more than 4000 of it before it jumps to
     * the main menu.
     */
    protected long elapsedMillis;
    /**
     * Set when the frame loop opens the round menu through the soft key. loadFrame keeps items
     * with action -1 and isEnabled condition 2 only while it is set, and execute uses it to tell a
     * resume from a restart.
     */
    boolean gamePaused;
    /**
     * Set by suspendGame when the canvas is hidden during a game round, so the first visible frame
     * afterwards opens the round menu as if the soft key had been pressed.
     */
    boolean interrupted;
    /**
     * While true the frame loop neither counts time nor updates or paints, and playSound starts
     * nothing.
     */
    boolean hidden;
    /**
     * Set by the commands that start or restart a round. update clears it and calls startScreen on
     * the first running frame of the game group, so a round is set up only once its assets are in
     * memory.
     */
    boolean roundPending;
    boolean paused3;
    /**
     * Stage number handed from startThread(state) to the new loader thread, which reads it once at
     * the top of run.
     */
    private int loadState;
    int shotCount;
    /**
     * PNG template: signature and IHDR head with colour type 3 (0..28), IEND chunk (29..40) and a
     * one-entry tRNS chunk whose entry is 0 (41..53).
     */
    static final byte[] pngData = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
    };
    /**
     * Perspective constants: the goal scene of row 1 through goalFocal, the road of row 2 through
     * roadFocal (about -166, which puts the car near the bottom and the horizon at horizonY).
     */
    static final int sensitivity = 100;
    /**
     * barValue and gainHigh only feed roadFocal: -(20000 / 100 * 100) / (220 - 100) = -166 after
     * integer division.
     */
    static final int barValue = 100;
    static final int gainHigh = 20000;
    /**
     * Bits of keys pressed since the last frame, built by keyToMask. run hands them to update as
     * the pressed set and clears them right after.
     */
    long keyDownBits;
    /**
     * Bits of keys released since the last frame. After update, run removes them from heldKeys and
     * empties this set.
     */
    long releasedKeys;
    /**
     * Bits of keys currently down. A press sets them at once, but a release only takes effect
     * after the next update, so a key pressed and released between two frames is still seen as
     * held for one frame.
     */
    long heldKeys;
    /**
     * Keypad history, four bits per key with the newest key in the lowest nibble. Being an int, it
     * keeps only the last eight keys.
     */
    private int keyBuffer;
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * Bit n is set once cheat code n has been typed; keyPressed only ever sets bits here.
     */
    public int cheatFlags;
    /**
     * Percentage drawn by drawProgressBar during loading. showProgress sets it, and a value of 0
     * or below hides the bar.
     */
    protected int loadProgress;
    public Image logoImage;
    boolean isRunning;
    /**
     * Tried in this order by loadSound when a sound has no packed resource. The position that
     * succeeds becomes formatIndex, so indices 0 to 5 must line up with MIME_TYPES, and index 6
     * selects the tone-sequence path.
     */
    static final String[] AUDIO_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    /**
     * Sound cache: this array and the next five are parallel and indexed by slot. Slots 0 to
     * count-1 are in use unless their soundIds entry is 0, and resize grows all six together.
     */
    Player[] players;
    InputStream[] streams;
    int[] formatIndex;
    /**
     * Sound id held by each slot; 0 marks a freed slot for allocateSlot and releaseAll.
     */
    short[] soundIds;
    /**
     * How often each slot has been started. prefetchSound evicts the slot with the lowest count
     * first, so rarely used sounds go before frequent ones.
     */
    short[] startCounts;
    /**
     * When true for a slot, playerUpdate releases that sound once it stops and its loops are used
     * up.
     */
    boolean[] releaseFlags;
    /**
     * Length of the six sound arrays. allocateSlot grows it by five when count reaches it.
     */
    int capacity;
    /**
     * Number of slots in use, counted from the front of the arrays. Searches stop here, and
     * releaseSound shrinks it only when the last slot is freed.
     */
    int count;
    /**
     * Cap on players held in the prefetched or started state; setResources sets it to 16.
     */
    int maxPrefetched;
    int prefetchedCount;
    /**
     * Byte budget for cached sound data, set to 131072 by setResources. While cachedBytes is over
     * it, releasePlayer closes players and drops their streams.
     */
    int memoryLimit;
    /**
     * Running total of cached sound bytes. loadSound raises it, and dropping a stream lowers it by
     * the stream's full length.
     */
    int cachedBytes;
    /**
     * Id of the sound whose player last reported STARTED, or -1 once it stops. The round updates
     * compare it with their music id to restart the music.
     */
    int currentSound;
    /**
     * Passed to releasePlayer on eviction: true keeps the evicted Player object and only
     * deallocates it, unless the byte budget is exceeded.
     */
    boolean keepEvicted;
    /**
     * One loop counter for all players. playSound sets it, playerUpdate counts it down on each
     * stop event, and -1 marks endless looping. The value from the most recent playSound therefore
     * applies to whichever release-flagged player stops next.
     */
    int loopsLeft;
    /**
     * Working copy of the current menu frame built by loadFrame. [0] is the title text id
     * (negative for none), [1] the flags with the type in the low byte, [2] the item count and [3]
     * the default selection, followed by four ints per item whose last is the item's command.
     */
    public int[] currentFrame;
    public int currentStage;
    public int selectedItem;
    /**
     * Stage ids of the menu history, eight deep. enterStage pushes onto it, and popStage and
     * clearStack pop.
     */
    public int[] stageStack;
    /**
     * Selection saved for each stack entry. selectItem writes it before an item's command runs, so
     * popStage can restore it.
     */
    public int[] selectionStack;
    public int stackDepth;
    /**
     * Table of every menu frame, loaded from resource 252 by reload. A stage id is an offset into
     * this array.
     */
    public int[] menuData;
    /**
     * Twelve ints. [2] counts pushes, and two four-int entries at 4 and 8 hold text, condition,
     * action and command. triggerSoftKey reads the command at offset 3 of an entry.
     */
    public int[] softKeys;
    /**
     * Streak bonuses per slot. Only slot 0 is used, by the shot round, and each bonus is worth 500
     * points.
     */
    private int[] clipCounts = new int[3];
    /**
     * Race countdown in milliseconds, one slot per player; initSecondStage sets it to 40000.
     */
    private int[] raceTimeLeft = new int[1];
    /**
     * 0 when idle. Setting it to 1 starts the banner, and the round updates add dt each frame
     * until it passes 1000 or 1500, when it drops back to 0.
     */
    private int bannerTimer = 0;

    /**
     * Handles start-up events passed on by handleEvent2. The three pending start-up steps 4096,
     * 4098 and 4100 start loaders for stages -1, -5 and -2, and two running step values move to
     * start-up states 4097 and 4100.
     */
    public final void handleEvent(long time, int event, long param1, long param2) {
        switch(event) {
            case 4096:
                this.startThread(-1);
                break;
            case 4098:
                this.startThread(-5);
                break;
            case 4100:
                this.startThread(-2);
                break;
            case 16384:
                break;
            case 536875008:
                this.changeState(4097);
                break;
            case 536875010:
                this.changeState(4100);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the bit mask for one key code. Every index of KEY_CODES holding the code contributes
     * its BIT_VALUES bit, and indices below 12 also add their CHANNEL_MASKS bit. For example, code
     * 50 sits at index 2 and yields 4 | 0x40000, and updateKeys reads both bits as accelPressed.
     */
    final int keyToMask(int keyCode) {
        int mask = 0;

        for(int index = this.KEY_CODES.length - 1; index >= 0; --index) {
            if (keyCode == this.KEY_CODES[index]) {
                if (index < this.CHANNEL_MASKS.length) {
                    mask |= BIT_VALUES[index] | this.CHANNEL_MASKS[index];
                } else {
                    mask |= BIT_VALUES[index];
                }
            }
        }

        return mask;
    }

    /**
     * Feeds the cheat buffer and the key bit sets. The digit keys, '*' and '#' map to nibbles 0 to
     * 11. Any other key empties the buffer, and the 0 shifted in afterwards leaves it empty.
     */
    public final void keyPressed(int keyCode) {
        int digit = 0;
        switch(keyCode) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                this.keyBuffer = 0;
        }

        // keypad presses are collected as nibbles and compared against the cheat codes
        this.keyBuffer = this.keyBuffer << 4 | digit;

        // Checked after every key, so a code matches as soon as its last digit arrives. cheatCount
        // bounds the loop, so with no codes registered nothing can match.
        for(int cheat = 0; cheat < this.cheatCount; ++cheat) {
            if (this.cheatCodes[cheat] == this.keyBuffer) {
                // A matching code sets bit n of cheatFlags for cheat n and starts a fresh
                // sequence.
                this.cheatFlags |= 1 << cheat;
                this.keyBuffer = 0;
                break;
            }
        }

        // The same mask goes into both the pressed and the held sets, so one press is seen as an
        // edge and as a held key on the next frame.
        int mask = this.keyToMask(keyCode);
        this.keyDownBits |= mask;
        this.heldKeys |= mask;
        // releasedKeys holds the released keys, so a press clears its bits and keyReleased sets
        // them again.
        this.releasedKeys &= ~mask;
    }

    /**
     * Only the superclass sees repeats, so an auto-repeated key adds no new pressed bits.
     */
    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Only records the release; run applies it to heldKeys after the next update, so a quick tap
     * is not lost.
     */
    public final void keyReleased(int keyCode) {
        int mask = this.keyToMask(keyCode);
        this.releasedKeys |= mask;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Ends the application. It saves the score entries first, ignoring a failed save, and then
     * asks the MIDlet to destroy itself unconditionally.
     */
    public final void shutdown() {
        this.gamePaused = false;
        this.setVisible(false);

        try {
            this.engine.saveEntries();
        } catch (IOException e) {
        }

        this.engine.destroyApp(true);
    }

    /**
     * Only clears hidden. A round interrupted while hidden opens its menu through the interrupted
     * flag instead.
     */
    public final void showNotify() {
        this.hidden = false;
    }

    /**
     * Called from hideNotify. yieldFrame stops every sound before the canvas counts as hidden, and
     * a second call while already hidden does nothing.
     */
    public final void suspendGame() {
        if (!this.hidden) {
            this.hidden = true;
            this.yieldFrame();
            // 0xf000 selects the screen group and 0x3000 is the game-rounds group, so only a
            // running or loading round is flagged.
            if ((this.mode & 61440) == 12288) {
                this.interrupted = true;
            }
        }

    }

    /**
     * Runs on the loader thread right after loadStage succeeded for the same stage; when loadStage
     * threw, run skips this.
     */
    public final void handleAction(int action) throws IOException {
        switch(action) {
            case -5:
                // Loads the logo only when loadStage left it null. applySound runs only on this
                // path, so it is skipped when the logo is already loaded.
                if (this.logoImage == null) {
                    try {
                        this.logoImage = GameMidlet.loadImage(0);
                    } catch (Exception e) {
                    }

                    this.engine.applySound();
                    return;
                }
                break;
            case -2:
                // Stage -2 reports no progress of its own here, so the bar jumps straight to 100.
                this.showProgress(50);
                this.showProgress(100);
                break;
            case -1:
                // After stage -1 the menu table and soft keys are rebuilt by reload.
                this.reload();
                return;
            default:
                break;
        }

    }

    /**
     * Starts a loader for a stage. The attribute becomes loading (0x10000000) before the thread
     * starts, so the next paint already shows the loading view, and run marks the mode running
     * when the stage is done. Priority 5 is Thread.NORM_PRIORITY.
     */
    public final void startThread(int state) {
        this.loadState = state;
        this.loadProgress = 0;
        this.setAttribute(268435456);
        Thread thread;
        (thread = new Thread(this)).setPriority(5);
        thread.start();
    }

    /**
     * Starts the one frame loop; startApp calls this again on resume, which starts nothing new.
     */
    public final void startThread() {
        // Only the first call creates the frame thread; the loader threads share run but are never
        // stored in gameThread.
        if (this.gameThread == null) {
            (this.gameThread = new Thread(this)).start();
        }
    }

    public final void stopThread() {
        // The frame thread exits after the frame in progress; loader threads are not affected.
        this.running = false;
    }

    /**
     * The frame loop measures the delta, updates and paints the mode; any other thread is a loader
     * started by startThread(stage), which loads the stage, acts on it and then lets it run.
     */
    public final void run() {
        // A loader never enters the frame loop: it loads, acts on the stage, marks the mode
        // running and ends.
        if (Thread.currentThread() != this.gameThread) {
            int stage = this.loadState;
            try {
                this.loadStage(stage);
                this.handleAction(stage);
            } catch (IOException e) {
            }
            // Runs even when loading threw, so the mode still becomes running and the screen does
            // not stay on the loading view.
            this.setAttribute(536870912);
            return;
        }
        // Starts the clock, so the first delta is measured from the loop start rather than from 0.
        this.resetTimer();
        while (this.running) {
            long now = System.currentTimeMillis();
            // Each visible frame gets the real time since the previous one. resetTimer and
            // skipFrame move lastEventTime forward to keep slow loading or painting out of the
            // next delta.
            long delta = now - this.lastEventTime;
            this.lastEventTime = now;
            // While the canvas is hidden no time passes for the game.
            if (!this.hidden) {
                this.elapsedMillis += delta;
                // In a running round the soft key, or a return from an interruption, opens the
                // menu registered by pushSoftKey, and the round stays resumable.
                if ((this.mode & 0xf000f000) == 536883200 && ((this.keyDownBits & 0xc000L) != 0L || this.interrupted)) {
                    this.interrupted = false;
                    this.gamePaused = true;
                    this.triggerSoftKey(0);
                }
                // The order matters here: update sees this frame's pressed and held bits before
                // they are cleared, and paint runs after the state has changed.
                this.update(delta, this.mode, this.keyDownBits, this.heldKeys);
                this.keyDownBits = 0L;
                this.heldKeys &= ~this.releasedKeys;
                this.releasedKeys = 0L;
                // The off-screen Graphics is fetched every frame, and nothing reaches the display
                // until flushGraphics.
                this.graphics = this.getGraphics();
                this.paintState(this.graphics, this.mode);
                this.flushGraphics();
            }
            try {
                // Aims at one frame per 40 ms but always sleeps at least 5 ms. A 32 ms frame
                // sleeps 8 ms, and a 60 ms frame still sleeps 5.
                Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Enters a state: the attribute nibble of mode becomes 0 and the previous mode is kept.
     */
    public final void changeState(int state) {
        // previousMode keeps the mode that was left, for loadFrame and isEnabled.
        this.previousMode = this.mode;
        this.mode = state;
    }

    /**
     * Sets the top nibble of mode: 0x10000000 loading, 0x20000000 running.
     */
    final void setAttribute(int attribute) {
        // Keeps the low 28 bits and replaces the top nibble, so 0x10003000 marked running becomes
        // 0x20003000.
        this.mode = this.mode & 0x0fffffff | attribute;
    }

    /**
     * A state that needs no loading goes straight to running.
     */
    final void markRunning() {
        this.setAttribute(536870912);
    }

    final void loadStageCommon(int stage) {
        // Loads whatever resources the MIDlet keeps for this stage number.
        GameMidlet.loadResource(stage);
    }

    final void showProgress(int percent) {
        // Only paint reads the value; stage -5 passes -1 to hide the bar.
        this.loadProgress = percent;
    }

    /**
     * The next frame's delta starts from now.
     */
    final void resetTimer() {
        this.lastEventTime = System.currentTimeMillis();
    }

    /**
     * paintState calls this after a slow paint, so that paint time is not handed to the next
     * update.
     */
    final void skipFrame() {
        this.resetTimer();
    }

    final void vibrate(long millis) {
        // Honours the vibration setting; the duration is cut to an int for Display.vibrate.
        if (this.engine.vibrationEnabled) {
            GameMidlet.display.vibrate((int) millis);
        }
    }

    /**
     * Every paint assumes the whole 176x220 screen.
     */
    final void useFullScreen(GameMidlet midlet) {
        this.setFullScreenMode(true);
    }

    final void resetStackAndState() {
        this.clearStack();
        this.resetState();
    }

    public final void setChannelEnabled(int channel, boolean enabled) {
        // Turning a channel off stops every cached player, since stopAll ignores its argument.
        if (!enabled) {
            this.stopAll(channel);
        }
    }

    public final void setSoundLevel(int level) {
        this.soundVolume = level;
    }

    /**
     * Counts the entries recorded in the score tables; destroyApp saves the count.
     */
    public final void recordEntry(int value) {
        ++this.shotCount;
    }

    /**
     * Takes the decoded frame of a sprite resource flagged 0x1000 as the header image.
     */
    public final void fillHeader(int width, int height, byte[] pixels, byte[] palette) {
        // Flags 0 make createPngImage wrap the raw pixels in a stored zlib block, and alpha 255
        // adds no tRNS chunk, so every palette entry stays opaque.
        this.headerImage = createPngImage(width, height, 8, pixels, width * height, palette, 255, 0);
    }

    public final String getText(int id) {
        // Text ids are resolved by the MIDlet in the current locale.
        return this.engine.loadText(id);
    }

    public final void unpause() {
        this.gamePaused = false;
    }

    public final boolean isPaused() {
        return this.gamePaused;
    }

    // Builds an indexed-colour PNG in memory from the template chunks and the given pixels and palette.
    public static final Image createPngImage(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int flags) {
        // Bytes per scan line, rounded up: width 10 at bit depth 4 gives (40 + 7) >> 3 = 5.
        int rowBytes = width * bitDepth + 7 >> 3;
        // With flag 1 the pixels are already compressed and are used as they are. Otherwise each
        // row gains a filter byte, so 10 rows of 5 bytes need 60.
        int dataLength = (flags & 1) != 0 ? pixelLength : (rowBytes + 1) * height;
        // Palette bytes come in RGB triples, so paletteSize is the number of entries.
        int paletteSize = palette.length / 3;
        // 80 covers the fixed parts: the signature and IHDR (33 bytes), the PLTE, IDAT and IEND
        // chunk frames (12 each) and the 11 bytes of zlib header, block header and checksum.
        int size = 80 + dataLength + palette.length;
        // A tRNS chunk costs 12 framing bytes plus one byte per entry written: all entries when
        // alpha is below 255, and the template's single entry otherwise.
        if ((flags & 4) != 0 || alpha < 255) {
            size += 12;
            if (alpha < 255) {
                size += paletteSize;
            } else {
                ++size;
            }
        }

        byte[] png = new byte[size];
        // Copies the signature and the IHDR chunk up to, but not including, its CRC.
        System.arraycopy(pngData, 0, png, 0, 29);
        // Width and height are written as 16-bit big-endian values over the template's zero bytes,
        // so dimensions must stay below 65536.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        // Only the bit depth changes; the colour type stays the palette type from the template.
        png[24] = (byte)bitDepth;
        // The IHDR CRC covers the four type bytes and 13 data bytes that end at offset 29.
        int pos = writeInt(png, 29, crc32(png, 29, 4 + 13));
        // PLTE chunk
        pos = writeInt(png, pos, palette.length);
        pos = writeInt(png, pos, 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        // Each chunk CRC covers its type and data, which end at the current position, so it must
        // be computed right after the data is written.
        pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
        if (alpha < 255) {
            // tRNS chunk
            pos = writeInt(png, pos, paletteSize);
            pos = writeInt(png, pos, 1951551059);
            // Flag 4 makes palette entry 0 fully transparent, while the other entries get the
            // requested alpha.
            if ((flags & 4) != 0) {
                png[pos++] = 0;
            } else {
                png[pos++] = (byte)alpha;
            }

            for(int entry = 1; entry < paletteSize; ++entry) {
                png[pos++] = (byte)alpha;
            }

            pos = writeInt(png, pos, crc32(png, pos, paletteSize + 4));
        } else if ((flags & 4) != 0) {
            // With full alpha and flag 4, the template's one-entry tRNS chunk is copied whole, CRC
            // included, so only entry 0 becomes transparent.
            System.arraycopy(pngData, 41, png, pos, 13);
            pos += 13;
        }

        if ((flags & 1) != 0) {
            // IDAT chunk with the pixel data copied as it is
            pos = writeInt(png, pos, pixelLength);
            pos = writeInt(png, pos, 1229209940);
            System.arraycopy(pixels, 0, png, pos, pixelLength);
            pos += pixelLength;
            pos = writeInt(png, pos, crc32(png, pos, 4 + dataLength));
        } else {
            // IDAT chunk holding one stored (uncompressed) zlib block
            pos = writeInt(png, pos, dataLength + 11);
            pos = writeInt(png, pos, 1229209940);
            // A two-byte zlib header, then the header byte of a single, final stored deflate block
            // (1).
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
            // LEN and its ones' complement NLEN are 16-bit little-endian values as deflate
            // requires, so dataLength must not exceed 65535.
            png[pos++] = (byte)dataLength;
            png[pos++] = (byte)(dataLength >> 8);
            png[pos++] = (byte)(~dataLength);
            png[pos++] = (byte)(~dataLength >> 8);

            // Filter type 0 leaves each row unfiltered, and pixels must hold at least height *
            // rowBytes bytes.
            for(int row = 0; row < height; ++row) {
                png[pos++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }

            // The Adler-32 of the uncompressed bytes closes the zlib stream, written big-endian.
            pos = writeInt(png, pos, adler32(png, pos, dataLength));
            // The IDAT CRC covers the type, the 7 header bytes, the data and the Adler-32.
            pos = writeInt(png, pos, crc32(png, pos, dataLength + 4 + 11));
        }

        // IEND chunk
        System.arraycopy(pngData, 29, png, pos, 12);
        // The platform decodes the finished byte array; a malformed stream makes createImage
        // throw.
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Adler-32 over the length bytes that end at end (exclusive). Both sums are reduced modulo
     * 65521 after every byte, so they cannot overflow.
     */
    private static int adler32(byte[] data, int end, int length) {
        int sum1 = 1;
        int sum2 = 0;
        int start = end - length;

        for(int index = start; index < end; ++index) {
            sum1 = (sum1 + (data[index] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }

        return (sum2 << 16) + sum1;
    }

    /**
     * CRC-32 over the length bytes that end at end, computed bit by bit without a table. It starts
     * from all ones, processes each byte low bit first with the reflected polynomial and inverts
     * the result, as PNG chunks require.
     */
    private static int crc32(byte[] data, int end, int length) {
        int crc = -1;
        int start = end - length;

        for(int index = start; index < end; ++index) {
            // Only the low byte of crc ^ data matters here, so the sign extension of the byte is
            // masked away.
            int value = (crc ^ data[index]) & 255;

            for(int bit = 0; bit < 8; ++bit) {
                if ((value & 1) == 1) {
                    value = -306674912 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }

            crc = value ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Writes value big-endian at pos and returns the position after it, so calls can be chained.
     */
    public static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte)(value >> 24);
        data[pos++] = (byte)(value >> 16);
        data[pos++] = (byte)(value >> 8);
        data[pos++] = (byte)value;
        return pos;
    }

    /**
     * Starts the sound cache with five slots, no current sound, at most 16 prefetched players and
     * a 128 KiB byte budget, and keeps evicted players while memory allows.
     */
    public final void setResources(GameMidlet midlet) {
        this.useFullScreen(midlet);
        this.engine = midlet;
        this.resize(5);
        this.currentSound = -1;
        this.maxPrefetched = 16;
        this.keepEvicted = true;
        this.memoryLimit = 131072;
    }

    /**
     * Plays a cached sound on a channel. Every failure is swallowed, so a missing or broken sound
     * stays silent.
     */
    public final void playSound(int channel, int soundId, int loops, boolean releaseWhenDone, int volume) {
        // Channel 0 is gated by the music setting and channels 1 and up by the effects setting;
        // negative channels play when either is on.
        if (channel != 0 || this.engine.musicEnabled) {
            if (channel >= 1 && !this.engine.effectsEnabled) {
                return;
            }

            if (this.engine.musicEnabled || this.engine.effectsEnabled) {
                // Nothing plays while hidden, and a volume of 0 or below means silence.
                if (!this.hidden && volume > 0) {
                    try {
                        // yieldFrame stops every player first, so a new sound cuts off whatever
                        // was playing.
                        this.yieldFrame();
                        int slot = this.loadSound(soundId);
                        // The release flag belongs to the slot, while the loop count goes into the
                        // counter shared by all players.
                        this.releaseFlags[slot] = releaseWhenDone;
                        this.loopsLeft = loops;
                        // A loop count of -1 makes the Player repeat until stopped, which the
                        // music calls rely on.
                        this.players[slot].setLoopCount(loops);
                        if (volume < 100) {
                            try {
                                ((VolumeControl)this.players[slot].getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // Rewinds a player that has played before; if that fails it starts
                            // from wherever it was.
                            this.players[slot].setMediaTime(0L);
                        } catch (Exception e) {
                        }

                        this.players[slot].start();
                        // Counts starts so that eviction prefers rarely used sounds.
                        ++this.startCounts[slot];
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    /**
     * Stops every cached player, regardless of channel. Setting loopsLeft to 0 first makes
     * playerUpdate release any release-flagged sound on the resulting stop event instead of
     * waiting for more loops.
     */
    public final void stopAll(int channel) {
        this.loopsLeft = 0;

        for(int slot = 0; slot < this.count; ++slot) {
            if (this.players[slot] != null) {
                try {
                    this.players[slot].stop();
                } catch (MediaException e) {
                }
            }
        }

        this.currentSound = -1;
    }

    /**
     * Runs on the media thread. It finds the slot of the reporting player by a linear search of
     * the used slots and ignores players outside the cache.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        int slot;
        if (event.equals(STARTED)) {
            for(slot = 0; slot < this.count && this.players[slot] != player; ++slot) {
            }

            if (slot < this.count) {
                this.currentSound = this.soundIds[slot];
            }
        }

        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED)) {
            for(slot = 0; slot < this.count && this.players[slot] != player; ++slot) {
            }

            if (slot < this.count) {
                this.currentSound = -1;
                if (this.releaseFlags[slot]) {
                    // An endless loop reports END_OF_MEDIA on every pass, and these are not
                    // treated as stops.
                    if (event.equals(END_OF_MEDIA) && this.loopsLeft == -1) {
                        return;
                    }

                    // With loops 3, the first two stops leave loopsLeft at 2 and 1 and return; the
                    // third reaches 0 and releases the sound.
                    if (--this.loopsLeft > 0) {
                        return;
                    }

                    this.releaseFlags[slot] = false;
                    this.releaseSound(this.soundIds[slot]);
                }
            }
        }

    }

    public final int getCurrentSound() {
        return this.currentSound;
    }

    /**
     * Returns the slot of a sound that is ready to start, loading its bytes and creating its
     * Player on first use. A repeated call for the same id reuses the slot, its stream and its
     * Player.
     */
    public final int loadSound(int soundId) throws MediaException, IOException {
        int slot;
        if ((slot = this.findSound(soundId)) == -1) {
            slot = this.allocateSlot();
            this.soundIds[slot] = (short)soundId;
            this.startCounts[slot] = 0;
        }

        if (this.streams[slot] == null) {
            byte[] data;
            int format;
            // A packed resource takes precedence; its format index comes from the resource flags
            // the MIDlet reports after loading it.
            if ((data = GameMidlet.loadBytes(soundId)) != null) {
                format = this.engine.getResourceFlags() - 3;
            } else {
                // Otherwise each extension is tried in AUDIO_EXTENSIONS order and the first file
                // found decides the format; a sound found only as a wav file gets format 1.
                for(format = 0; format < AUDIO_EXTENSIONS.length && (data = GameMidlet.readBytes(GameMidlet.buildResourcePath(soundId, AUDIO_EXTENSIONS[format]))) == null; ++format) {
                }

                if (data == null) {
                    throw new IOException();
                }
            }

            // cachedBytes totals the bytes of all cached streams and is held against memoryLimit.
            this.cachedBytes += data.length;
            this.streams[slot] = new ByteArrayInputStream(data);
            this.formatIndex[slot] = format;
        }

        // ByteArrayInputStream.reset returns to its mark, which is the start, so a Player created
        // now reads the whole sound.
        this.streams[slot].reset();
        if (this.players[slot] == null) {
            // Format 6 plays through the tone device: the bytes are copied out and handed to
            // ToneControl as a tone sequence after the Player is realized.
            if (this.formatIndex[slot] == 6) {
                ByteArrayOutputStream sequence = new ByteArrayOutputStream();

                int read;
                while((read = this.streams[slot].read()) != -1) {
                    sequence.write(read);
                }

                this.players[slot] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                this.players[slot].realize();
                ((ToneControl)this.players[slot].getControl("ToneControl")).setSequence(sequence.toByteArray());
            } else {
                // Other formats stream from the cached bytes with the MIME type of their index, so
                // formatIndex must be 0 to 5 on this path.
                this.players[slot] = Manager.createPlayer(this.streams[slot], MIME_TYPES[this.formatIndex[slot]]);
            }

            this.players[slot].addPlayerListener(this);
        }

        // Prefetching may evict other players to stay within the count cap and the byte budget.
        this.prefetchSound(slot);
        // Loading can take long, so the frame timer restarts to keep that time out of the next
        // delta.
        this.resetTimer();
        return slot;
    }

    /**
     * Frees a sound: it closes the Player, takes its bytes off the cache total and marks the slot
     * free. Unknown ids are ignored, and a failure part-way leaves the slot as far as it got.
     */
    public final void releaseSound(int soundId) {
        int slot;
        if ((slot = this.findSound(soundId)) != -1) {
            try {
                this.currentSound = -1;
                this.releasePlayer(slot, false);
                if (this.streams[slot] != null) {
                    this.streams[slot].reset();
                    // After reset, available is the stream's full length, which is exactly what
                    // loadSound added to cachedBytes.
                    this.cachedBytes -= this.streams[slot].available();
                    this.streams[slot] = null;
                }

                this.soundIds[slot] = 0;
                // count only shrinks when the last slot is freed; a gap in the middle stays until
                // allocateSlot reuses it.
                if (slot == this.count - 1) {
                    --this.count;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks the whole capacity rather than only count, and frees every slot that still holds an
     * id.
     */
    public final void releaseAll() {
        for(int slot = 0; slot < this.soundIds.length; ++slot) {
            if (this.soundIds[slot] != 0) {
                this.releaseSound(this.soundIds[slot]);
            }
        }

    }

    /**
     * Replaces the six sound arrays with larger ones and copies the used prefix; slots beyond
     * count start empty.
     */
    private void resize(int newCapacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldVisible = this.releaseFlags;
        short[] oldIndex = this.soundIds;
        short[] oldChars = this.startCounts;
        InputStream[] oldStreams = this.streams;
        int[] oldFormats = this.formatIndex;
        this.players = new Player[newCapacity];
        this.soundIds = new short[newCapacity];
        this.releaseFlags = new boolean[newCapacity];
        this.startCounts = new short[newCapacity];
        this.streams = new InputStream[newCapacity];
        this.formatIndex = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.count);
            System.arraycopy(oldVisible, 0, this.releaseFlags, 0, this.count);
            System.arraycopy(oldIndex, 0, this.soundIds, 0, this.count);
            System.arraycopy(oldChars, 0, this.startCounts, 0, this.count);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.count);
            System.arraycopy(oldFormats, 0, this.formatIndex, 0, this.count);
        }

        this.capacity = newCapacity;
    }

    /**
     * Linear search of the used slots; returns -1 when the id is not cached.
     */
    private int findSound(int soundId) {
        int slot;
        for(slot = 0; slot < this.count && this.soundIds[slot] != soundId; ++slot) {
        }

        if (slot < this.count) {
            return slot;
        } else {
            return -1;
        }
    }

    /**
     * Reuses the first freed slot below count, or else appends one, growing the arrays by five
     * when full. With count and capacity both 5 and no free slot, the arrays grow to 10 and slot 5
     * is returned.
     */
    private int allocateSlot() {
        int slot;
        for(slot = 0; slot < this.count && this.soundIds[slot] > 0; ++slot) {
        }

        if (slot == this.count) {
            if (this.count == this.capacity) {
                this.resize(this.capacity + 5);
            }

            ++this.count;
        }

        return slot;
    }

    // Frees the least used players until there is room, then prefetches the given one.
    private void prefetchSound(int slot) {
        int state;
        // Prefetched and started players need nothing more.
        if ((state = this.players[slot].getState()) != Player.PREFETCHED && state != Player.STARTED) {
            // prefetchedCount counts prefetched players against the cap in maxPrefetched (16), and
            // cachedBytes counts cached bytes against memoryLimit.
            while(this.prefetchedCount >= this.maxPrefetched || this.cachedBytes > this.memoryLimit) {
                int victim = -1;
                int fewestUses = Integer.MAX_VALUE;

                for(int other = 0; other < this.count; ++other) {
                    int otherState;
                    // A candidate must be another slot whose Player is prefetched or started, or
                    // any Player at all while the byte budget is exceeded. Among the candidates
                    // the lowest start count wins, and on a tie the lower slot stays chosen.
                    if (slot != other && this.players[other] != null && ((otherState = this.players[other].getState()) == Player.PREFETCHED || otherState == Player.STARTED || this.cachedBytes > this.memoryLimit) && this.startCounts[other] < fewestUses) {
                        victim = other;
                        fewestUses = this.startCounts[other];
                    }
                }

                if (victim == -1) {
                    // With nothing left to evict the player stays unprefetched, and Player.start
                    // prefetches it itself when it is started.
                    return;
                }

                // Each eviction lowers prefetchedCount or cachedBytes, so the loop ends once both
                // are back within their limits.
                this.releasePlayer(victim, this.keepEvicted);
            }

            try {
                this.players[slot].prefetch();
                // A failed prefetch leaves the count unchanged.
                ++this.prefetchedCount;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Takes a player out of the prefetched pool. It either stops and deallocates the player,
     * keeping the Player object for reuse, or closes and drops it.
     */
    private void releasePlayer(int slot, boolean keepPlayer) {
        int state;
        // Only players that held resources are counted down.
        if ((state = this.players[slot].getState()) == Player.PREFETCHED || state == Player.STARTED) {
            --this.prefetchedCount;
        }

        // Over the byte budget the Player is closed even when the caller asked to keep it, and the
        // stream below is dropped as well.
        if (this.cachedBytes > this.memoryLimit) {
            keepPlayer = false;
        }

        if (keepPlayer) {
            try {
                this.players[slot].stop();
                this.players[slot].deallocate();
            } catch (Exception e) {
            }
        } else {
            this.players[slot].close();
            this.players[slot] = null;
        }

        // The sound's bytes go only under memory pressure. The slot keeps its id, so loadSound
        // reloads the bytes on the next use.
        if (this.cachedBytes > this.memoryLimit && this.streams[slot] != null) {
            try {
                this.streams[slot].reset();
                this.cachedBytes -= this.streams[slot].available();
                this.streams[slot] = null;
            } catch (Exception e) {
            }
        }

    }

    public final void setVisible(boolean visible) {
        // Only records the flag in isRunning; the canvas's own visibility is not changed here.
        this.isRunning = visible;
    }

    /**
     * Sets up the sound cache and the eight-deep menu stacks; reached once, through the
     * constructor.
     */
    public final void initialize(GameMidlet midlet) {
        this.setResources(midlet);
        this.stageStack = new int[8];
        this.selectionStack = new int[8];
    }

    /**
     * Runs on the loader after stage -1. It clears the menu stack and the game state, loads the
     * menu table, empties the soft keys and marks the screen running.
     */
    protected final void reload() {
        this.resetStackAndState();
        this.menuData = GameMidlet.loadIntArray(252);
        this.clearSoftKeys();
        this.setVisible(true);
    }

    public final void pushSoftKey(int text, int condition, int action, int command) {
        // The first push fills the entry at 4. Once that entry's condition holds a nonzero value,
        // later pushes overwrite the entry at 8.
        int pos = 4;
        if (this.softKeys[5] != 0) {
            pos = 4 + 4;
        }

        this.softKeys[pos++] = text;
        this.softKeys[pos++] = condition;
        this.softKeys[pos++] = action;
        this.softKeys[pos] = command;
        // softKeys[2] counts the entries pushed.
        ++this.softKeys[2];
    }

    public final void clearSoftKeys() {
        // Allocates the twelve ints on first use and zeroes them on later calls.
        if (this.softKeys == null) {
            this.softKeys = new int[12];
        } else {
            for(int index = 0; index < this.softKeys.length; ++index) {
                this.softKeys[index] = 0;
            }

        }
    }

    public final boolean triggerSoftKey(int index) {
        // Soft-key commands work only while the top nibble of mode is 2.
        if ((this.mode & 0xf0000000) != 536870912) {
            return false;
        } else {
            int command;
            // Entry n keeps its command at 4 + n * 4 + 3, so index 0 reads softKeys[7]; a zero
            // command means no soft key is set.
            if ((command = this.softKeys[4 + index * 4 + 3]) == 0) {
                return false;
            } else {
                this.handleCommand(command);
                return true;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Shows a menu stage. Held, released and pressed keys are cleared so the key that chose the
     * stage does not act on the new one. Entering from outside the menu group starts a fresh stack
     * in state 8192; inside the group only the soft keys are cleared.
     */
    public final int enterStage(int stage) {
        this.heldKeys = 0L;
        this.releasedKeys = 0L;
        this.keyDownBits = 0L;
        if ((this.mode & 0xf000) != 8192) {
            this.clearStack();
            this.changeState(8192);
        } else {
            this.clearSoftKeys();
        }

        this.currentStage = stage;
        // The stage id is the offset of its frame in menuData.
        this.currentFrame = this.loadFrame(stage);
        // The frame's default selection replaces the previous one.
        this.selectedItem = this.currentFrame[3];
        int flags = this.currentFrame[1];
        // Frames flagged 0x1000 are shown without being pushed, so popStage goes back past them.
        if ((flags & 0x1000) == 0) {
            this.stageStack[this.stackDepth++] = stage;
        }

        // Only a menu that is already running sets isRunning here; a loading one leaves it to its
        // loader.
        if ((this.mode & 0xf0000000) == 536870912) {
            this.setVisible(true);
        }

        return stage;
    }

    public final void popStage() {
        // Both decrements make stackDepth index the previous entry: at depth 3, entry 1 is passed
        // on with its saved selection and the depth becomes 1.
        if (this.stackDepth > 1) {
            --this.stackDepth;
            --this.stackDepth;
            this.setSelection(this.stageStack[this.stackDepth], this.selectionStack[this.stackDepth]);
        }

    }

    public final void clearStack() {
        // Only resets the depth; old entries stay in the arrays until they are overwritten.
        this.stackDepth = 0;
    }

    /**
     * Replaces the stack with a fixed path. A null selections array starts every entry at 0, and
     * both arrays must have at most eight entries.
     */
    public final void restoreStack(int[] stages, int[] selections) {
        this.clearStack();
        if (selections == null) {
            for(int index = 0; index < 8; ++index) {
                this.selectionStack[index] = 0;
            }
        } else {
            System.arraycopy(selections, 0, this.selectionStack, 0, selections.length);
        }

        System.arraycopy(stages, 0, this.stageStack, 0, stages.length);
        this.stackDepth = stages.length;
    }

    // The upper bits of the command select the operation, the lower 16 bits are its argument.
    public final void execute(int command) {
        switch(command & ~0xffff) {
            // Sets audioEnabled from the low byte, resets the elapsed time and restarts the
            // start-up chain at state 4098, whose handleEvent step loads the logo through stage
            // -5.
            case 65536:
                // The low byte 1 turns on audioEnabled.
                this.engine.audioEnabled = (command & 0xff) == 1;
                this.elapsedMillis = 0L;
                this.changeState(4098);
                return;
            case 131072:
                // Jumps to the mode given in the low 16 bits.
                this.changeState(command & 0xffff);
                return;
            case 262144:
                // Shows the menu frame whose offset is in the low 16 bits.
                this.showScreen(command & 0xffff);
                return;
            case 524288:
                this.popStage();
                return;
            case 1048576:
                // An argument above 0 picks that item, otherwise the current selection is used;
                // the item's command then runs through selectItem.
                if ((command & 0xffff) > 0) {
                    this.selectedItem = command & 0xffff;
                }

                this.selectItem(this.selectedItem);
                return;
            case 2097152:
                // Starts a round. The game group will load its assets, and startScreen then runs
                // once through roundPending.
                this.roundPending = true;
                this.elapsed = 0;
                this.changeState(12288);
                return;
            case 4194304:
                // isPausable returns false, so outside a paused game this schedules a fresh round.
                // A paused game resumes by returning to state 12288 without touching roundPending.
                if (!this.gamePaused) {
                    if (this.isPausable()) {
                        this.paused3 = true;
                    } else {
                        this.roundPending = true;
                    }
                }

                this.changeState(12288);
                return;
            case 8388608:
                this.shutdown();
                return;
            case 16777216:
                // 262244 is the show-screen command for frame 100, used while a game is paused.
                // Otherwise a new round starts through handleCommand, which also sets cursorRow
                // from the command's zero argument.
                if (this.isPausable() || this.gamePaused) {
                    this.handleCommand(262244);
                    return;
                }

                this.handleCommand(2097152);
                return;
            case 33554432:
                if (this.gamePaused) {
                    // Leaving a paused game clears gameState and the pause; then the MIDlet ends
                    // the game and the main menu replaces the stack.
                    this.resetState();
                }

                this.engine.endGame();
                this.clearStack();
                this.showMainMenu();
                return;
            case 67108864: {
                // Bits 8..15 hold a state slot and bits 0..7 its argument, as built by loadFrame
                // for settings rows; the slot gets whatever engine.isStateOff returns for them.
                int slot = (command & 0xff00) >> 8;
                this.engine.setState(slot, this.engine.isStateOff(slot, command & 0xff));
                return;
            }
            default:
                return;
        }

    }

    public final void selectItem(int selection) {
        // Records the choice in the top stack entry so popStage can come back to it, which needs
        // stackDepth of at least 1. Item n's command sits at 4 + n * 4 + 3.
        this.selectionStack[this.stackDepth - 1] = selection;
        this.handleCommand(this.currentFrame[4 + selection * 4 + 3]);
    }

    /**
     * Copies the frame at offset from menuData into a new array and adapts it to the current
     * state. Type 1 lists drop items that do not apply, type 2 lists gain one generated row per
     * state slot ahead of their own items, and other types are copied as they are.
     */
    public final int[] loadFrame(int offset) {
        boolean pausable = false;
        int itemCount = this.menuData[offset + 2];
        int flags = this.menuData[offset + 1];
        // Four header ints plus four per item; the 0x200 flag reserves eight more ints.
        int length = itemCount * 4 + 4;
        if ((this.menuData[offset + 1] & 0x200) != 0) {
            length += 8;
        }

        int extraItems = 0;
        if ((flags & 255) == 2) {
            int bitCount = 0;

            // Counts the set bits of 7 among bits 0 to 4, which gives three generated rows.
            for(int bit = 4; bit >= 0; --bit) {
                if ((7 & 1 << bit) > 0) {
                    ++bitCount;
                }
            }

            extraItems = bitCount + 0;
            length += extraItems * 4;
        }

        int[] frame = new int[length];
        if ((flags & 255) == 1) {
            if (this.previousMode != 4097 && (this.mode & 0xf000) != 4096) {
                pausable = this.isPausable();
            }

            // The header is copied unchanged, so frame[2] starts at the full count and is lowered
            // once for every dropped item.
            System.arraycopy(this.menuData, offset, frame, 0, 4);
            int source = offset + 4;
            int target = 4;

            for(int item = 0; item < itemCount; ++item) {
                // items that do not apply are left out and reduce the item count
                skip: {
                    // Action -3 always drops the item, -2 keeps it when isEnabled accepts its
                    // condition, and -1 keeps it only while the game is pausable or paused; any
                    // other action is kept.
                    int action = this.menuData[source + 2];
                    switch(action) {
                        case -3:
                            --frame[2];
                            break skip;
                        case -2:
                            if (!this.isEnabled(this.menuData[source + 1], this.mode, this.previousMode)) {
                                --frame[2];
                                break skip;
                            }
                            break;
                        case -1:
                            if (!pausable && !this.gamePaused) {
                                --frame[2];
                                break skip;
                            }
                            break;
                        default:
                            break;
                    }

                    System.arraycopy(this.menuData, source, frame, target, 4);
                    if (action == -1) {
                        // A kept -1 item gets 0 as its first value while gamePaused is set, 13
                        // otherwise.
                        frame[target + 0] = this.gamePaused ? 0 : 13;
                    }

                    // Only kept items advance target, so they pack together without gaps while
                    // source steps over every item.
                    target += 4;
                }

                source += 4;
            }
        } else if ((flags & 255) == 2) {
            frame[0] = this.menuData[offset + 0];
            frame[1] = this.menuData[offset + 1];
            frame[2] = extraItems + itemCount;
            frame[3] = this.menuData[offset + 3];
            int written = 0;

            for(int slot = 0; slot < this.engine.stateBytes.length; ++slot) {
                // Generated rows cover slots 0 to 2 and every slot from 5 to the end of
                // stateBytes, and each row's command names its slot in bits 8..15.
                if (slot >= 5 || (7 & 1 << slot) != 0) {
                    frame[4 + written * 4 + 0] = this.engine.slotToId(slot);
                    if ((16 & 1 << slot) > 0) {
                        frame[4 + written * 4 + 3] = 134217728 | slot << 8;
                    } else {
                        frame[4 + written * 4 + 3] = 67108864 | slot << 8;
                    }

                    ++written;
                }
            }

            if (itemCount > 0) {
                // The frame's own items follow the generated rows.
                System.arraycopy(this.menuData, offset + 4, frame, 4 + written * 4, itemCount * 4);
            }
        } else {
            // Other frame types are copied verbatim, cut short if the frame would run past the end
            // of the table.
            System.arraycopy(this.menuData, offset, frame, 0, Math.min(length, this.menuData.length - offset));
        }

        return frame;
    }

    /**
     * Time stamp of the previous frame, in ms.
     */
    private long lastEventTime;

    /**
     * Key codes looked up by keyToMask. Index i stands for bit BIT_VALUES[i], and a code may
     * appear at several indices to set several bits, as '*', '0' and '#' do.
     */
    private int[] KEY_CODES = {
        // '0'-'9', '*', '#'
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2a, 0x23,
        0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 0x2a, 0x30, 0x23, -11
    };
    /**
     * Extra bits for indices 0 to 11, the keypad keys. For example, '2' also sets 0x40000 and '8'
     * sets 0x80000, and updateKeys reads these like the bits 4 and 0x100 that the same keys
     * already set.
     */
    private int[] CHANNEL_MASKS = {
        0,                  // index 0
        0,                  // index 1
        0x40000,            // index 2
        0,                  // index 3
        0x10000,            // index 4
        0x100000,           // index 5
        0x20000,            // index 6
        0,                  // index 7
        0x80000,            // index 8
        0,                  // index 9
        0x400000,           // index 10
        0x1000000           // index 11
    };
    int lastCommand = -1;
    int[] glyphWidths;
    private static Image pitchImage;
    private static Image iconImage;
    private static Image goalImage;
    private static Image shadowImage;
    private static Sprite[] ballSprites = new Sprite[2];
    private static Sprite launchSprite;
    private static Sprite impactSprite;
    private static Sprite targetSprite;
    private Image frameImage;
    private Image bottomImage;
    private Image hudFrame;
    /**
     * Flag images for the race gates, one per depth band 0 to 3.
     */
    private Image frames[] = new Image[4];
    /**
     * Car sprites indexed by carFrame: 0 while steerSpeed is negative, 2 while it is positive, 1
     * when straight.
     */
    private Sprite carLayers[] = new Sprite[3];
    /**
     * Push sprites used while a gate failure pushes the car: 0 for pushDirection -1, 1 for +1.
     */
    private Sprite boostLayers[] = new Sprite[2];
    /**
     * Sprites drawn at carPosition. items[1] switches to state 1 during a gate failure.
     */
    private Sprite items[] = new Sprite[3];
    private Image bannerImage;
    /**
     * Signed gate offsets for the race, 20 per course row, loaded in stage -2.
     */
    byte[] courseOffsets;
    /**
     * Lives left in round 3. Each first landing costs one unless an action is pending or the time
     * is up.
     */
    private int lives[] = new int[1];
    private int catches[] = new int[1];
    private Image bonusImage;
    private Image bonusIcon;
    private Image bounceShadowImage;
    private Sprite bonusSprite;
    private Sprite bonusSprites[] = new Sprite[3];
    /**
     * Animation index of the catcher sprite: 2 is the resting pose, 0 and 1 steering, 3 skip, 4
     * release and 5 to 12 the drag bands.
     */
    private int actionCode = 2;
    /**
     * Catcher x in thousandths of a pixel; 88000 is the screen centre.
     */
    private int catcherX;
    /**
     * Jumper screen y; 190 is the floor.
     */
    private int jumperY;
    /**
     * Jumper x in thousandths of a pixel.
     */
    private int jumperX;
    /**
     * Horizontal jumper speed in thousandths of a pixel per second.
     */
    private int driftSpeed;
    private int jumperSide = 0;
    /**
     * 1 while a bounce is rising, -1 while it is falling or at rest; actionRelease refuses while
     * it is 1.
     */
    private int direction = -1;
    private int comboCounts[] = new int[8];
    /**
     * Height in pixels a bounce starts from; a landing sets it back to 0.
     */
    private int baseHeight = 0;
    /**
     * Peak of the current bounce in thousandths of a pixel, divided by 3 at each landing.
     */
    private int bouncePeak;
    /**
     * Length of the current bounce in ms, halved at each landing.
     */
    private int bounceDuration;
    private int bounceTime = 0;
    /**
     * Landings since the bounce began; after five the bounce stops.
     */
    private int landings = 0;
    /**
     * Time since the last action while inputLocked, released at 400 ms.
     */
    private int lockTimer = 0;
    private boolean inputLocked = false;
    /**
     * Time since a steer began while boosting. The pose resets at 200 ms and steering is free
     * again at 300 ms.
     */
    private int boostAmount = 0;
    private boolean boosting = false;
    /**
     * Recent action codes as nibbles, used for combo matching.
     */
    private int inputBuffer;
    private boolean bouncing;
    private boolean ended = false;
    private boolean hurt = false;
    private String statusText = "";
    /**
     * 0 when no miss is pending. A first landing sets it to 1, and update counts it up until 1600
     * ms restart the jumper.
     */
    private int errorCount = 0;
    /**
     * Below 0 in normal play. At 0 or above it lifts the steering block and suppresses the life
     * loss, sounds, vibration and clock start of the actions.
     */
    private int pendingAction = -1;
    /**
     * 1 for each combo slot hit at least once; each such slot is worth 300 variety points.
     */
    private int comboHit[] = new int[8];
    private int maxScore = 1000;
    private static Image hudImage;
    private static Image thirdStarImages[] = new Image[3];
    private static Image secondStarImages[] = new Image[3];
    private static Image firstStarImages[] = new Image[3];
    private static Image hudBar;
    /**
     * Which asset groups are in memory: 0 for the menus and 1 to 3 for the rounds of the same
     * cursorRow. loadModeAssets sets an entry and releaseAssets clears it.
     */
    private boolean loadedGroups[] = {false, false, false, false};
    /**
     * One score per cursorRow 0..3. Row 0 holds the totals of rows 1 to 3.
     */
    public static int scores[][] = new int[4][1];
    /**
     * Text ids of the tally line labels, indexed by tallyLine. Entry 0 is 0, so the summary then
     * shows only the total.
     */
    private int tallyLabels[] = new int[9];
    /**
     * Highest score per cursorRow used for star ratings. Rows 1 to 3 get 4000 in stage -2, and row
     * 0 stays 0.
     */
    private static final int stageMaxScores[] = new int[4];
    /**
     * Player slot into the per-player arrays, all of which have one entry.
     */
    public static int playerIndex = 0;
    /**
     * Half a sine wave as 128 unsigned bytes, loaded in stage -1.
     */
    static byte[] sineTable;
    /**
     * Font indices from loadTextFont: fontId for menus and panels, fontSmall and fontLarge for the
     * rounds, each with its line height kept beside it.
     */
    static int fontId;
    static int lineHeight;
    static int fontSmall;
    static int smallLineHeight;
    static int fontLarge;
    /**
     * Selected round. 1 to 3 pick a round's update, paint and assets, 4 starts the play-all
     * sequence, and 0 shows the combined total.
     */
    int cursorRow;
    /**
     * Name-entry column: 0 to 2 for the letters, 3 for the confirm position.
     */
    int cursorCol;
    /**
     * 1-based rank of the new score, or 0 when it does not enter the table.
     */
    int scoreRank;
    String curName;
    /**
     * Lines produced by wrapText in list mode; drawSummary reads its size to count rows.
     */
    static Vector messageLines;
    private static Image frameStripImage;
    private static Image backgroundImage;
    private static Image arrowUpImage;
    private static Image arrowSideImage;
    private Image headerImage;
    private static Image eventImage;
    private Image iconStripImage;
    /**
     * Panel slots for the star and picture images; -1 means not allocated.
     */
    private int thirdStarPanel = -1;
    private int secondStarPanel = -1;
    private int firstStarPanel = -1;
    private int picturePanel = -1;
    /**
     * Set once the round fonts are loaded; they are not loaded again.
     */
    private boolean assetsLoaded;
    /**
     * Time spent in the current start-up step or name-entry blink period; update adds every delta
     * to it.
     */
    int stateTime;
    /**
     * True while a round's countdown clock runs.
     */
    private boolean clockRunning = false;
    /**
     * Page step of the intro and result screens: 1 and 2 are the intro pages, 3 the result text, 4
     * the star image, 5 the tally, 6 the breakdown and 7 the overall summary.
     */
    private int subState = 0;
    /**
     * Set at the end of stage -2. Until then a language change returns to start-up state 4097
     * instead of the main menu.
     */
    boolean menusLoaded = false;
    /**
     * Panel slot indices into layoutData, allocated in stages -1 and -2.
     */
    int spinnerPanel;
    int menuSlot;
    int pageSlot;
    int nameSlot;

    
    public final void showMainMenu() {
        // Frame 240 is the main menu, the same stage that heads the stacks built by showMenu and
        // handleCommand.
        showScreen(240);
    }

    
    /**
     * Catches the start-up and game events that update does not handle itself, pushes the game
     * soft key, and hands the rest to handleEvent.
     */
    public final void handleEvent2(long time, int event, long param1, long param2) {
        // Start-up state 4097 goes straight to menu frame 0 and becomes running without a loader.
        if(event == 0x1001) {
            showScreen(0);
            markRunning();
            return;
        }
        if(event == 0x20001004) {
            // Acts only after 4000 ms of elapsedMillis and with a positive param2. Otherwise the
            // event falls through to handleEvent.
            if(elapsedMillis > 4000L && param2 > 0L) {
                showMainMenu();
                return;
            }
        } else if((event & 0xf000) == 8192 || event == 0x20001001) {
            switch(event & 0xf0000000) {
            case 0:
                markRunning();
                break;
            }
            return;
        }
        // Only events with the top four bits 0 and 0x3000 in bits 12..15 push the soft key, and
        // these are still passed on.
        if((event & 0xf000f000) == 12288)
            pushSoftKey(43, 2, 0, 0x400f0);
        handleEvent(time, event, param1, param2);
    }

    /**
     * Returns the font's height from textHeights, which callers use as line height. A negative
     * index gives 0.
     */
    public static final int getFontHeight(int fontIdx) {
        if(fontIdx < 0) {
            return 0;
        } else {
            return GameMidlet.textHeights[fontIdx];
        }
    }

    public static final int measureText(int fontIdx, String text) {
        return measureTextFrom(fontIdx, text, 0);
    }

    /**
     * Returns the pixel width of the text from position startPos up to the first newline,
     * using the font's character set and width table.
     */
    public static final int measureTextFrom(int fontIdx, String text, int startPos) {
        // Unknown characters get -1 from charset.indexOf and use widths[0], since the glyph widths
        // start at index 1.
        if(fontIdx < 0)
            return 0;
        String charset = GameMidlet.textStrings[fontIdx];
        int textLen = text.length();
        int[] widths = GameMidlet.textWidths[fontIdx];
        int totalWidth = 0;
        for(int i = startPos; i < textLen; i++) {
            char c = text.charAt(i);
            if(c == '\n')
                break;
            int charIdx = charset.indexOf(c);
            totalWidth += widths[charIdx + 1];
        }

        return totalWidth;
    }

    public static final void drawText(Graphics g, int fontIdx, String text, int startX, int startY, int anchor) {
        // The anchor bits follow the Graphics constants: 1 centres horizontally, 8 right-aligns, 2
        // centres vertically and 32 puts the text above startY, while 4 and 16 need no shift.
        drawTextAligned(g, fontIdx, text, 0, startX, startY, anchor);
    }

    /**
     * Draws text with a bitmap font line by line, beginning after the given number of lines.
     * Flag bits 1 and 8 align each line horizontally, bits 2 and 0x20 move the text up.
     *
     * @param g          graphics context, may be null
     * @param fontIdx    font index
     * @param text       string to render
     * @param skipLines  number of lines to skip from the top
     * @param startX     anchor x
     * @param startY     anchor y
     * @param flags      anchor flags
     */
    public static final void drawTextAligned(Graphics g, int fontIdx, String text, int skipLines,
                                             int startX, int startY, int flags) {
        if(fontIdx < 0)
            return;
        // The font's glyph images live in an image bank named by entry 7 of its command-table
        // record. frames[i] and offsets[2i + 1] give glyph i and its vertical offset.
        int fontToken = GameMidlet.textIndexes[fontIdx];
        int bank = GameMidlet.commandTable[fontToken + 7];
        int[] offsets = GameMidlet.imageOffsets[bank];
        Image[] frames = GameMidlet.imageBanks[bank];
        String charset = GameMidlet.textStrings[fontIdx];
        int defaultX = startX;
        int textLen = text.length();
        int[] widths = GameMidlet.textWidths[fontIdx];
        int glyphH = GameMidlet.textHeights[fontIdx];
        boolean centred = (flags & 1) != 0;
        boolean aligned = (flags & 0x9) != 0;
        if((flags & 0x2) != 0)   startY -= glyphH / 2;
        else if((flags & 0x20) != 0) startY -= glyphH;
        char c = '\n';
        // Starts one line height above, so the first newline step moves it down to startY.
        int lineStart = startY - glyphH;
        int startPos = 0;

        // skip the requested number of lines
        while(skipLines-- > 0 && startPos < textLen && (startPos = text.indexOf('\n', startPos)) != -1)
            startPos++;

        if(startPos < 0 || startPos >= textLen)
            return;

        while(true) {
            // Each new line is measured from startPos to its own newline and shifted left by half
            // or all of its width.
            if(c == '\n') {
                startX = defaultX;
                if(aligned) {
                    int lineW = measureTextFrom(fontIdx, text, startPos);
                    if(centred) startX -= lineW / 2;
                    else       startX -= lineW;
                }
                lineStart += glyphH;
            } else {
                int charIdx = charset.indexOf(c);
                // Unknown characters are not drawn but still advance by the default width, and a
                // null Graphics draws nothing and only walks the text.
                if(g != null && charIdx > -1)
                    g.drawImage(frames[charIdx], startX, lineStart + offsets[(charIdx << 1) + 1], 20);
                startX += widths[charIdx + 1];
            }
            if(startPos == textLen)
                return;
            c = text.charAt(startPos);
            startPos++;
        }
    }

    public final void attachEngine(GameMidlet engine) {
        // Only delegates to initialize.
        initialize(engine);
    }

    public final void loadEngine(GameMidlet engine) throws IOException {
        attachEngine(engine);
    }

    /** Sine from a table of half a wave; 256 steps make a full turn, the result is in -255..255. */
    public static final int sin(int angle) {
        // Java's % keeps the sign, so negative angles are moved into 0..255: -1 becomes 255.
        int idx = angle % 256;
        if(idx < 0)
            idx += 256;
        // sineTable holds the first half-wave as unsigned bytes, and the second half is the same
        // values negated, e.g. sin(192) = -sineTable[64]. sineTable is loaded in stage -1, which
        // must run before any call.
        if(idx < 128)
            return sineTable[idx] & 0xff;
        else
            return -(sineTable[idx - 128] & 0xff);
    }

    /**
     * Scales the table value, so the result lies between minus scale and scale.
     */
    public static final int sinScaled(int angle, int scale) {
        return sin(angle) * scale / 255;
    }

    /** Sine of numerator / denominator of a full turn, scaled, interpolated between table steps. */
    public static final int interpolateSin(int numerator, int denominator, int scale) {
        // denominator must not be 0, and numerator must stay below 2^23 so that it fits times 256.
        numerator *= 256;
        int step = numerator / denominator;
        // step is the table step at or below the fraction of a turn, and remainder is the blend
        // weight. For example, 1 / 3 gives step 85 and remainder 1, so the result is (2 *
        // sin(85) + sin(86)) * scale / 765.
        int remainder = numerator % denominator;
        if(remainder != 0)
            return (sin(step) * (denominator - remainder) + sin(step + 1) * remainder) * scale / (denominator * 255);
        else
            return sinScaled(step, scale);
    }

    public final boolean isPausable() {
        // No round counts as pausable, so every check that calls this falls back on gamePaused or
        // a fresh round.
        return false;
    }

    /**
     * Checks whether the current row's score earns a table place and, if so, prepares the name
     * editor. The cursor goes to the first letter, an empty first letter becomes 'A' and the other
     * empty letters become spaces. A findScoreRank result of -1 gives scoreRank 0 and no entry.
     */
    private boolean prepareNameEntry() {
        scoreRank = engine.findScoreRank(cursorRow, scores[cursorRow][0]) + 1;
        if(scoreRank > 0) {
            cursorCol = 0;
            if(nameChars[0] == 0)
                nameChars[0] = 65;
            for(int i = 3; --i >= 0;)
                if(nameChars[i] == 0)
                    nameChars[i] = 32;

            curName = new String(nameChars, 0, 3);
            return true;
        }
        return false;
    }

    private static int measureDefault(String s)                                  { return measureText(fontId, s); }
    private static int measureSmall(String s)                                    { return measureText(fontSmall, s); }
    private static void drawDefault(Graphics g, String s, int x, int y, int anchor, int colour, boolean flag, boolean flag1)
                                                                                  {
                                                                                      // colour, flag and flag1 are not used
                                                                                      drawText(g, fontId, s, x, y, anchor);
                                                                                  }
    private static void drawSmall(Graphics g, String s, int x, int y, int anchor)      { drawSmallText(g, s, x, y, anchor, 0xffffff); }
    private static void drawSmallText(Graphics g, String s, int x, int y, int anchor, int colour)
                                                                                  {
                                                                                      // colour is not used
                                                                                      drawText(g, fontSmall, s, x, y, anchor);
                                                                                  }
    private static void drawLarge(Graphics g, String s, int x, int y, int anchor)     { drawLargeText(g, s, x, y, anchor, 0xffffff); }
    private static void drawLargeText(Graphics g, String s, int x, int y, int anchor, int colour)
                                                                                  {
                                                                                      // colour is not used
                                                                                      drawText(g, fontLarge, s, x, y, anchor);
                                                                                  }

    /**
     * Runs on a loader thread. The negative stages are the start-up steps, and 2 to 5 load the
     * asset group of the menus or of a round; any other stage only loads its common resources.
     */
    public final void loadStage(int stage) throws IOException {
        switch(stage) {
        case -5:
            // -1 hides the progress bar while the logo loads.
            showProgress(-1);
            logoImage = GameMidlet.loadImage(0);
            engine.applyAltSound();
            stateTime = 0;
            return;
        case -2:
            {
                loadStageCommon(stage);
                // menuSlot from stage -1 is released before it is recreated below.
                freeSlot(menuSlot);
                showProgress(10);
                // The spinner panel's height leaves room for one text line plus the frame borders.
                spinnerPanel = allocWithData(11, 84, 154, 29 + lineHeight + 28);
                menuSlot = allocWithData(11, 84, 154, 122);
                showProgress(20);
                // pageSlot must exist before any mode other than 0 loads, since picturePanel is
                // placed relative to it.
                pageSlot = allocWithData(11, 29, 154, 180);
                setSelectable(pageSlot, 0);
                showProgress(30);
                showProgress(40);
                nameSlot = allocWithData(11, 11, 154, 198);
                setSelectable(nameSlot, 0);
                showProgress(50);
                showProgress(60);
                showProgress(70);
                showProgress(80);
                // Gate offsets for the race, read by prepareRound.
                courseOffsets = GameMidlet.loadBytes(56);
                showProgress(90);
                // Group 0 holds the menu background and header.
                loadModeAssets(0);
                messageLines = new Vector();
                showProgress(100);
                try {
                    // Keeps progress at 100 for 50 ms before the loader marks the stage running.
                    Thread.sleep(50L);
                } catch(InterruptedException e) {}
                // The label ids line up with the tallyLine numbers used by tallyScore: 1 to 3 for
                // round 1, 4 and 5 for round 2, and 6 to 8 for round 3.
                tallyLabels[0] = 0;
                tallyLabels[1] = 301;
                tallyLabels[2] = 302;
                tallyLabels[3] = 303;
                tallyLabels[4] = 304;
                tallyLabels[5] = 305;
                tallyLabels[6] = 306;
                tallyLabels[7] = 307;
                tallyLabels[8] = 308;
                for(int i2 = 3; i2 > 0; i2--)
                    stageMaxScores[i2] = 4000;
                stageMaxScores[0] = 0;
                menusLoaded = true;
                // Moves stateTime back by 4000, and never leaves it above 0.
                stateTime -= 4000;
                if(stateTime > 0)
                    stateTime = 0;
                return;
            }
        case -1:
            {
                loadStageCommon(stage);
                showProgress(10);
                // The shared tables must exist before fonts and images are looked up.
                GameMidlet.initTables();
                fontId = GameMidlet.loadTextFont(245);
                lineHeight = getFontHeight(fontId);
                showProgress(30);
                sineTable = GameMidlet.loadBytes(1);
                for(int i1 = 99; i1 >= 0; i1--)
                    layoutData[i1] = -1;
                showProgress(40);
                arrowUpImage = GameMidlet.loadImage(18);
                arrowSideImage = GameMidlet.loadImage(19);
                showProgress(50);
                frameStripImage = GameMidlet.loadImage(154);
                showProgress(60);
                int min = Math.min(lineHeight * 5 + 28, 198);
                menuSlot = allocWithData(11, (220 - min) >> 1, 154, min);
                showProgress(70);
                engine.loadStates();
                if(engine.getScoreCount(0) == 0)
                    engine.fillDefaultEntries();
                showProgress(80);
                showProgress(100);
                try {
                    Thread.sleep(50L);
                    return;
                } catch(InterruptedException e) {
                    return;
                }
            }
        case 2:
            loadModeAssets(0);
            return;
        case 3:
            loadModeAssets(1);
            cursorRow = 1;
            return;
        case 4:
            loadModeAssets(2);
            cursorRow = 2;
            return;
        case 5:
            loadModeAssets(3);
            cursorRow = 3;
            return;
        default:
            loadStageCommon(stage);
            return;
        }
    }

    final void loadModeAssets(int group) throws IOException {
        if(group != 0) {
            if(!assetsLoaded) {
                fontLarge = GameMidlet.loadTextFont(251);
                fontSmall = GameMidlet.loadTextFont(248);
                smallLineHeight = getFontHeight(fontSmall);
                assetsLoaded = true;
            }
            if(eventImage == null) {
                eventImage = GameMidlet.loadImage(128);
                picturePanel = allocWithData(getPosX(pageSlot) - 4, getPosY(pageSlot) - 4, 72, 72);
                setSelectable(picturePanel, 0);
            }
            if(iconStripImage == null)
                iconStripImage = GameMidlet.loadImage(144);
        }
        switch(group) {
        case 0:
            releaseAssets(0, true);
            if(backgroundImage == null)
                backgroundImage = GameMidlet.loadImage(155);
            if(headerImage == null)
                headerImage = GameMidlet.loadImage(17);
            break;
        case 1:
            releaseAssets(1, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(firstStarImages[i1] == null)
                    firstStarImages[i1] = GameMidlet.loadImage(192 + i1);
            firstStarPanel = allocWithData(18, 7, 140, 206);
            setSelectable(firstStarPanel, 0);
            if(iconImage == null)
                iconImage = GameMidlet.loadImage(50);
            if(goalImage == null)
                goalImage = GameMidlet.loadImage(33);
            if(pitchImage == null)
                pitchImage = GameMidlet.loadImage(34);
            if(hudImage == null)
                hudImage = GameMidlet.loadImage(51);
            if(hudBar == null)
                hudBar = GameMidlet.loadImage(49);
            if(ballSprites[0] == null)
                ballSprites[0] = Sprite.load(this, 45);
            if(ballSprites[1] == null)
                ballSprites[1] = Sprite.load(this, 46);
            if(nextBallSprite == null)
                nextBallSprite = Sprite.load(this, 79);
            if(launchSprite == null)
                launchSprite = Sprite.load(this, 44);
            if(impactSprite == null)
                impactSprite = Sprite.load(this, 47);
            if(targetSprite == null)
                targetSprite = Sprite.load(this, 54);
            if(shadowImage == null)
                shadowImage = GameMidlet.loadImage(100);
            break;
        case 2:
            releaseAssets(2, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(secondStarImages[i1] == null)
                    secondStarImages[i1] = GameMidlet.loadImage(208 + i1);
            secondStarPanel = allocWithData(18, 7, 140, 206);
            setSelectable(secondStarPanel, 0);
            if(frameImage == null)
                frameImage = GameMidlet.loadImage(69);
            if(bottomImage == null)
                bottomImage = GameMidlet.loadImage(70);
            if(hudFrame == null)
                hudFrame = GameMidlet.loadImage(64);
            for(int i1 = 0; i1 < 4; i1++)
                if(frames[i1] == null)
                    frames[i1] = GameMidlet.loadImage(65 + i1);
            if(hudImage == null)
                hudImage = GameMidlet.loadImage(51);
            if(hudBar == null)
                hudBar = GameMidlet.loadImage(49);
            if(bannerImage == null)
                bannerImage = GameMidlet.loadImage(86);
            for(int i1 = 0; i1 < 3; i1++) {
                if(items[i1] == null) {
                    items[i1] = Sprite.load(this, 90 + i1);
                    items[i1].setFrame(0);
                    items[i1].setSequence(0);
                }
            }
            try {
                if(carLayers[0] == null)
                    carLayers[0] = Sprite.load(this, 80);
                if(carLayers[1] == null)
                    carLayers[1] = Sprite.load(this, 78);
                if(carLayers[2] == null)
                    carLayers[2] = Sprite.load(this, 81);
                if(boostLayers[0] == null)
                    boostLayers[0] = Sprite.load(this, 88);
                if(boostLayers[1] == null)
                    boostLayers[1] = Sprite.load(this, 87);
                break;
            } catch(IOException e) {
                break;
            }
        case 3:
            releaseAssets(3, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(thirdStarImages[i1] == null)
                    thirdStarImages[i1] = GameMidlet.loadImage(224 + i1);
            thirdStarPanel = allocWithData(18, 7, 140, 206);
            setSelectable(thirdStarPanel, 0);
            if(bonusImage == null)
                bonusImage = GameMidlet.loadImage(96);
            try {
                if(bonusSprite == null)
                    bonusSprite = Sprite.load(this, 119);
            } catch(Exception e) {}
            if(bonusIcon == null)
                bonusIcon = GameMidlet.loadImage(97);
            for(int i1 = 0; i1 < 3; i1++)
                if(bonusSprites[i1] == null)
                    bonusSprites[i1] = Sprite.load(this, 112 + i1);
            if(bounceShadowImage == null)
                bounceShadowImage = GameMidlet.loadImage(100);
            break;
        default:
            break;
        }
        // Marks the group as loaded. It must be 0..3, since loadedGroups has four slots.
        loadedGroups[group] = true;
    }

    protected final void steerInput(int side) {
        // Works once per round, because boosting blocks later calls until resetRound clears it.
        // Once inputLocked is set it is blocked as well. A pendingAction of 0 or more lifts both
        // blocks.
        if(pendingAction >= 0 || !boosting && !inputLocked) {
            boosting = true;
            // Values other than 0 and 1 still set boosting but change nothing else.
            switch(side) {
            case 0:
                catcherX -= 6000;
                actionCode = 0;
                break;
            case 1:
                catcherX += 6000;
                actionCode = 1;
                break;
            }
        }
    }

    protected final int actionSkip() {
        inputLocked = true;
        actionCode = 3;
        return 3;
    }

    protected final int actionRelease(boolean force) {
        inputLocked = true;
        actionCode = 4;
        if(direction == 1) {
            return -1;
        } else {
            int offset = jumperX - catcherX;
            int height = 190 - jumperY;
            // Unless forced, a release needs the height 190 - jumperY within 90..115 and
            // catcherX within 8000 of jumperX.
            if(!force && (height < 90 || height > 115 || Math.abs(offset) > 8000))
                return -1;
            landings = 0;
            bouncePeak = 70000;
            bounceDuration = 1400;
            bounceTime = 0;
            catches[playerIndex]++;
            bouncing = true;
            direction = 1;
            lockTimer = 0;
            baseHeight = 95;
            driftSpeed = offset * 11 / 8;
            return 2;
        }
    }

    protected final int actionDrag(boolean force) {
        boolean inBand = false;
        inputLocked = true;
        // This is the offset between jumperX and catcherX in thousands, truncated toward
        // zero. For example, -5999 gives -5.
        int i = (jumperX - catcherX) / 0x3e8;
        int j = Math.abs(i);
        int k = 190 - jumperY;
        // jumperSide adds 1 to every actionCode when jumperX is above catcherX, so the codes
        // come in pairs.
        if(jumperX > catcherX)
            jumperSide = 1;
        else
            jumperSide = 0;
        actionCode = 5 + jumperSide;
        if((k == 0 || k >= 5 && k <= 40) && j <= 5) {
            inBand = true;
            if(k == 0)
                baseHeight = 0;
            else
                baseHeight = 5;
            driftSpeed = (5 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                driftSpeed *= -(i / j);
        } else
        if((k == 0 || k >= 5 && k <= 40) && j <= 10) {
            inBand = true;
            if(k == 0)
                baseHeight = 0;
            else
                baseHeight = 5;
            driftSpeed = (Math.abs(i) - 5) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(k >= 41 && k <= 65 && j <= 6) {
            actionCode = 7 + jumperSide;
            inBand = true;
            baseHeight = 41;
            driftSpeed = (6 - j) * 0x3e8 * 11 / 6;
            if(j != 0)
                driftSpeed *= -(i / j);
        } else
        if(k >= 41 && k <= 65 && j <= 12) {
            actionCode = 7 + jumperSide;
            inBand = true;
            baseHeight = 41;
            driftSpeed = (Math.abs(i) - 6) * (i / Math.abs(i)) * 0x3e8 * 11 / 6;
        } else
        if(k >= 30 && k <= 56 && j > 10 && j <= 17) {
            actionCode = 11 + jumperSide;
            inBand = true;
            baseHeight = 30;
            driftSpeed = (15 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                driftSpeed *= -(i / j);
        } else
        if(k >= 30 && k <= 56 && j > 10 && j <= 21) {
            actionCode = 11 + jumperSide;
            inBand = true;
            baseHeight = 30;
            driftSpeed = (Math.abs(i) - 15) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(k >= 36 && k <= 62 && j > 21 && j <= 26) {
            actionCode = 9 + jumperSide;
            inBand = true;
            baseHeight = 36;
            driftSpeed = (26 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                driftSpeed *= -(i / j);
        } else
        if(k >= 36 && k <= 62 && j > 21 && j <= 31) {
            actionCode = 9 + jumperSide;
            inBand = true;
            baseHeight = 36;
            driftSpeed = (Math.abs(i) - 26) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(direction == 1)
            return -1;
        if(force || inBand) {
            landings = 0;
            bouncePeak = 120000;
            bounceDuration = 2400;
            bounceTime = 0;
            catches[playerIndex]++;
            bouncing = true;
            direction = 1;
            lockTimer = 0;
            // clockRunning is set only when no pendingAction is queued.
            if(pendingAction < 0)
                clockRunning = true;
            switch(actionCode) {
            case 5:
                if(k == 0)
                    return 8;
                return 1;

            case 6:
                if(k == 0)
                    return 8;
                return 1;

            case 7:
                return 1;

            case 8:
                return 1;

            case 9:
                return 6;

            case 10:
                return 7;

            case 11:
                return 4;

            case 12:
                return 5;
            }
        }
        return -1;
    }

    public final void hideNotify() {
        suspendGame();
    }

    protected final void startSlide() {
        // The speed's sign is opposite to the side of 88000, the start value of jumperX, that
        // jumperX is on.
        if(jumperX > 88000)
            driftSpeed = -28000;
        else
            driftSpeed = 28000;
        landings = 0;
        bouncePeak = 120000;
        bounceDuration = 2400;
        bounceTime = 0;
        bouncing = true;
        direction = 1;
    }

    protected final void resetSlide() {
        errorCount = 0;
        jumperY = 190;
        inputBuffer = 9;
        bouncing = false;
        baseHeight = 0;
        direction = -1;
        startSlide();
    }

    protected final void resetRound() {
        // With no lives left for the current player nothing is reset, including inputLocked and
        // boosting. The per-player arrays have one slot, so playerIndex must be 0.
        if(lives[playerIndex] <= 0)
            return;
        errorCount = 0;
        catcherX = 88000;
        jumperX = 88000;
        driftSpeed = 0;
        jumperY = 190;
        inputBuffer = 0;
        bouncing = false;
        inputLocked = false;
        lockTimer = 0;
        boosting = false;
        boostAmount = 0;
        baseHeight = 0;
        direction = -1;
    }

    protected final void resetGame() {
        catcherX = 88000;
        jumperX = 88000;
        subState = 0;
        for(int i = 0; i < comboHit.length; i++)
            comboHit[i] = 0;

        maxScore = 1000;
        resetRound();
        clockRunning = false;
        landings = 0;
        ended = false;
        hurt = false;
        bannerTimer = 0;
        statusText = "";
        for(int j = 0; j < comboCounts.length; j++)
            comboCounts[j] = 0;

    }

    final int[] mapGoalPoint(int point[]) {
        int screen[] = {
            0x58, 0
        };
        long divisor;
        if((divisor = goalFocal - point[2] / 100) == 0L)
            return screen;
        // Screen x is centred on 88. Take goalFocal -200 and point = {1000, 12000, 10000}. Then
        // divisor = -300, x = -200000 / -30000 + 88 = 94, and y = 10000 * -200 / -30000 = 66.
        screen[0] = (int)(point[0] * goalFocal / (divisor * 100L) + 88L);
        screen[1] = (int)((22000 - point[1]) * goalFocal / (divisor * 100L));
        return screen;
    }


	int[] playerStates;
	public int tickCount;
	public int tickStep;
	private int[] ballsLeft = new int[1];
	private int[] hits = new int[1];
	private int fadeLevel;
	private int powerGauge;
	private int goalDepth = 128000;
	private int launchDepth = 63000;
	/**
	 * Field initializers run in textual order, so this reads goalDepth as 128000 only because
	 * goalDepth is declared above; moving it above goalDepth would read 0.
	 */
	private int goalFocal = -(goalDepth/100*sensitivity)/(220-sensitivity);

	private int floorY;
	private int[] ballScreenPos = new int[]{88,110};
	private int[] nextBallPos = new int[]{88,110};
	private boolean launched=false;
	private boolean started=false;
	private boolean flying=false;
	private long nextBallTime = 0L;
	private int bWidth;
	private int[] ballPos = new int[3];
	private int ballRadius;
	private int[] shadowScreenPos;
	private int[] shadowPos = new int[3];
	private int[] hitPoint = new int[2];
	private int[] goalScreenPos = new int[]{37,62};
	private int[] goalPos;
	private int goalHeight;
	private int[][] targetScreenPos = new int[][]{{56,82},{120,110}};
	private int[][] targetPos = new int[2][3];
	private int targetRadius;
	private int[]  launchScreenPos = new int[]{88,172};
	private int[] launchPos;
	private int targetIndex;
	private int[] targetPicks = new int[2];
	private int[] gaugeTarget = new int[3];
	private boolean shotOver = false;
	private int targetHit;
	private int goalRebound;
	private int timeUp;	
	private int outOfBalls;
	private boolean alive=true;
	private long tickTime = 0L;
	private int streakBits;
	private int shotResult;
	private int streakShown;
	private int streakTime;
	private int wobblePhase;
	private int[] groundColors=new int[110];
	private int horizonY=110;
	private int bgScrollA;
	private int bgScrollB;
	private byte[] poleWidths=new byte[4];
	private int wobbleX;
	private int playerGapY;
	private int[] gateOffsets=new int[20];
	private int[] gateDepths=new int[20];
	private int carX;
	private int carY;
	private int carDepth;
	private int[] playerPoint=new int[3];
	private long distance;
	private static int carSpeed;
	private static int speedGauge; // 0 -> 125
	private static int[] playerPos=new int[2];
	private static int groundY=-20000;
	private int roadFocal = -(gainHigh/100*barValue)/(220-barValue);
	private int carFrame=1;
	private boolean allGatesPassed;
	private boolean outOfTime;
	private boolean gateFailed;
	private int pushDirection;
	private int swayTime;
	private int[] cellColors=new int[20];
	private int[] cellDirection=new int[20];
	private int[] cellOffset=new int[20];
	private int[] gatesPassed=new int[1];
	private int[] hitCounts=new int[1];
	private int hitIndex;
	private int boostTail;
	private int courseRow=0;
	private boolean mirrored;
	private int[] roundTimeLeft=new int[1];
	private int[] trickPoints=new int[1];
	private int[] varietyPoints=new int[1];
	private static final int[] comboMasks=new int[27];
	private static final int[] comboMaskTypes=new int[27];
	private static final int[] comboBonuses=new int[27];
	private static final int[] comboSlots=new int[27];
	private static final String[] labels=new String[27];
	private static final int[] trickValues=new int[8];
	private int[][] levelTiles=new int[8][];
	private int[][] spriteCols=new int[8][];
	private int[][] spriteSizes=new int[8][];
	private int[][] spritePalettes=new int[8][];
	private boolean[][] flags=new boolean[8][];
	private int gameState=0;
	private String tallyText="";
	private boolean blinkOn=false;


	String message="";
	static int shownTotal;
	
	final int[] unmapGoalPoint(int x, int y, int depth){
		int[] point;
		(point = new int[3])[0] = (x - 88) * (100 * this.goalFocal - depth) / this.goalFocal;
		point[1] = 22000 - y * (100 * this.goalFocal - depth) / this.goalFocal;
		point[2] = depth;
		return point;
	}

	final int scaleValue(int value, int depth){
		return Math.abs(value * (100 * this.goalFocal - depth) / this.goalFocal);
	}

	// perspective projection of a world point onto the screen
	final int[] mapPoint(int[] point){
		int[] screen = new int[2];
		// point[2]/100 must differ from roadFocal, or the long division throws
		// ArithmeticException.
		long divisor = this.roadFocal - point[2] / 100;
		// point[0] * roadFocal is an int product; only the divisor is long.
		screen[0] = (int)(point[0] * this.roadFocal / (divisor * 100L) + 88L);
		screen[1] = (int)((this.horizonY - point[1]) * this.roadFocal / (divisor * 100L)) + this.horizonY;
		return screen;
	}

	final int scaleInverse(int value, int depth){
		return value * this.roadFocal / ((this.roadFocal - depth / 100) * 100);
	}

	final int mapY(int[] point){
		return (this.horizonY - point[1]) * this.roadFocal / ((this.roadFocal - point[2] / 100) * 100) + this.horizonY;
	}

	protected final int levelThreshold(int index){
		index = 40000 + (index * 10000 << 2);
		return index + (21000);
	}

	protected final int currentLevel(){
		if(this.carDepth < this.levelThreshold(0)){
			return 0;
		}else{
			for(int i = 0; i < 19; ++i){
				if(this.carDepth >= this.levelThreshold(i) && this.carDepth < this.levelThreshold(i + 1)){
						return i + 1;
				}
			}

			return 20;
		}
	}

	protected final void pickTarget(){
		// targetIndex indexes ballSprites and targetScreenPos, so it must stay 0 or 1. With both
		// counts at zero from resetScore, the first ten picks give five of each: once one side
		// reaches 5, the other is picked until it does too.
		if(this.targetPicks[0]<5&&this.targetPicks[1]<5){
		targetIndex = GameMidlet.nextRandom(2);
		}else if(this.targetPicks[0] == 5){
			this.targetIndex = 1;
		}else{
			this.targetIndex = 0;
		}

		if(this.targetIndex==0){
			++this.targetPicks[0];
		}else{
			++this.targetPicks[1];
		}

	}

	protected final void initLevel(){
		System.gc();
		this.gameState = 1;
		this.clockRunning=false;
		int i;
		for(i = 0; i < 1; ++i){
			this.timeLeft[i]=35000;
			this.ballsLeft[i]=10;
			this.hits[i] = 0;
		}

		for(i = 0; i < 2; ++i){
			this.ballScreenPos[i] = i == 0?88:110;
		}

		this.goalPos = this.unmapGoalPoint(this.goalScreenPos[0], this.goalScreenPos[1], this.goalDepth);
		this.goalHeight = this.scaleValue(67, this.goalDepth);
		this.floorY = this.goalPos[1] - this.goalHeight;

		for(i = 0; i < 2; ++i){
			this.targetPos[i] = this.unmapGoalPoint(this.targetScreenPos[i][0], this.targetScreenPos[i][1], this.goalDepth);
		}
		this.targetRadius = this.scaleValue(10, this.goalDepth);
		this.launchPos = this.unmapGoalPoint(this.launchScreenPos[0], this.launchScreenPos[1], this.launchDepth);

	}

	protected final void resetScore(){
		this.bannerTimer=0;
		this.nextBallPos = this.mapGoalPoint(this.ballPos);
		// Places the next ball just past the right edge of the 176-pixel screen. nextBallSprite is
		// cleared by releaseAssets group 1, so this must run while that group is loaded.
		this.nextBallPos[0] = 176 + this.nextBallSprite.getOffsetX();
		this.targetPicks[0] = 0;
		this.targetPicks[1] = 0;
		this.streakBits = 0;

		for(int i = 0; i < this.clipCounts.length; ++i){
			this.clipCounts[i] = 0;
		}

		this.nextBallTime = 0L;
		this.flying = false;
		this.started = true;
	}

	protected final void restartRound(){
		// A zero input shifts a 0 bit into streakBits; any other value is cleared without shifting.
		if(this.shotResult == 0){
			this.streakBits = this.streakBits << 1 | this.shotResult;
		}else{
			this.shotResult = 0;
		}

		this.tickTime = 1L;
		this.launched = false;
		this.targetHit = 0;
		this.shotOver = false;
		this.goalRebound = 0;
		this.outOfBalls = 0;
		this.bannerTimer=0;
		this.timeUp = 0;
		this.fadeLevel = 0;
		powerGauge=0;
		this.targetSprite.setCurrentFrame(0);
		this.targetSprite.setElapsed(0);
		this.impactSprite.setCurrentFrame(0);
		this.impactSprite.setElapsed(0);
		// Both ball sprites must be loaded here; only launchSprite is allowed to be null.
		for(int i = 0; i < ballSprites.length; ++i){
			this.ballSprites[i].setCurrentFrame(0);
			this.ballSprites[i].setElapsed(0);
		}

		if(this.launchSprite != null){
			this.launchSprite.setCurrentFrame(0);
			this.launchSprite.setElapsed(0);
		}
		this.dropTicks = 0;
		this.bWidth = 6;
		this.ballRadius = this.scaleValue(this.bWidth, this.goalDepth);
		// launchPos and floorY come from initLevel, which must run first. The ball starts raised by
		// the scaled bWidth of 6.
		this.ballPos[0] = this.launchPos[0];
		this.ballPos[1] = this.launchPos[1] + this.ballRadius;
		this.ballPos[2] = this.launchPos[2];
		this.alive = true;
		this.shadowPos[0] = this.ballPos[0];
		this.shadowPos[1] = this.floorY;
		this.shadowPos[2] = this.ballPos[2];
		this.streakShown = 0;
		this.streakTime=0;

	}

	protected final void clearRound(){	
		this.boostTail = 0;
		this.gateFailed = false;
		this.pushDirection = 0;			
		this.cellDirection[this.hitIndex] = 0;
		this.cellOffset[this.hitIndex] = 0;
		this.playerPos = this.mapPoint(this.playerPoint);
		for(int i = 0; i < 2; ++i){
			this.boostLayers[i].setCurrentFrame(0);
			this.boostLayers[i].setElapsed(0);
		}

	}

	protected final void initSecondStage(){
		System.gc();
		this.gameState = 12;
		GameMidlet.setSeed(System.currentTimeMillis());
		this.courseRow=GameMidlet.nextRandom(2);
		this.mirrored = GameMidlet.nextRandom(2)!=0;
		
		int i;
		for(i = 0; i < 1; ++i){
			this.raceTimeLeft[i]=40000;
			this.gatesPassed[i] = 0;
			this.hitCounts[i] = 0;
		}

		// colour gradient, one entry per row
		for(i = 0; i < 110; ++i){
			int step = (i << 10) / 110;
			int red = step * -27 >> 10;
			this.groundColors[i] = 4565073 + (red << 16) + (step * -25 >> 10 << 8) + (step * -27 >> 10);
		}

		this.poleWidths=GameMidlet.loadBytes(82);
	}

	protected final void prepareRound(){
		this.wobblePhase=0;
		this.clockRunning = false;
		this.fadeTicks = 0;
		// courseRow selects one of two 20-byte rows, so courseOffsets needs at least 40 bytes when
		// courseRow is 1. Bytes are signed, and mirrored flips their sign.
		int base = this.courseRow * 20;
		int value;
		int i;
		for(i = 0; i < 20; ++i){
			this.cellOffset[i] = 0;
			this.cellDirection[i] = 0;
			this.cellColors[i] = 16777215;
			value = this.courseOffsets[base + i];
			if(this.mirrored){
					value = -value;
			}

			this.gateOffsets[i] = value * 1000 * 176 / 176;
			this.gateDepths[i] = this.levelThreshold(i);
		}

		this.distance = 0L;
		this.steerSpeed = 0;
		this.bgScrollA=0;
		this.bgScrollB=0;
		this.carFrame=1;
		this.wobbleX=0;
		this.carSpeed=0;
		// With carSpeed 0 this is -12500/240, truncated to -52.
		this.speedGauge = (this.carSpeed - 100) * 125 / 240;
		this.carX = 0;
		this.carY = this.groundY;
		this.carDepth = 21000;
		this.carPosition = this.mapPoint(new int[]{this.carX,this.carY,this.carDepth});
		this.playerPoint[0] = 0;
		this.playerPoint[1] = this.groundY;
		this.playerPoint[2] = 23115;
		this.playerPos = this.mapPoint(this.playerPoint);
		this.playerGapY = this.playerPos[1] - this.carPosition[1];

		for(i = 0; i < carLayers.length; ++i){
			this.carLayers[i].setCurrentFrame(0);
			this.carLayers[i].setElapsed(0);
		}

		for(i = 0; i < this.boostLayers.length; ++i){
			this.boostLayers[i].setCurrentFrame(0);
			this.boostLayers[i].setElapsed(0);
		}

		this.allGatesPassed = false;
		this.outOfTime = false;
		this.gateFailed = false;
		this.pushDirection = 0;
		this.swayTime = 0;
		this.boostTail=0;
		for(i = 0; i < 3; ++i){
			this.items[i].setPosition(this.carPosition[0], this.carPosition[1]);
			this.items[i].setCurrentFrame(0);
			this.items[i].setElapsed(0);
		}

	}

	protected final void initThirdStage(){
		System.gc();
		this.gameState=19;
		this.catcherX=88000;
		this.jumperX=88000;
		int i;
		for(i=0;i<1;++i){
			this.roundTimeLeft[i]=90000;
			this.lives[i]=10;
			this.trickPoints[i]=0;
			this.catches[i]=0;
			this.varietyPoints[i]=0;
		}
		int pos=0;
		
		int[] data=GameMidlet.loadIntArray(102);
		
		int row;
		for(row=0;row<this.levelTiles.length;++row){
			int count=0;
			++pos;
			int[] tiles=new int[data[pos++]];
			int[] cols=new int[tiles.length];
			int[] sizes=new int[tiles.length];
			int[] palettes=new int[tiles.length];
			boolean[] tileFlags=new boolean[tiles.length];
			
			// each row lists four values per entry and ends with a non-positive value
			while(data[pos]>0){
				tiles[count]=data[pos++];
				cols[count]=data[pos++];
				sizes[count]=data[pos++];
				palettes[count]=data[pos++];
				tileFlags[count]=false;
				++count;
			}
			
			this.levelTiles[row]=tiles;
			this.spriteCols[row]=cols;
			this.spriteSizes[row]=sizes;
			this.spritePalettes[row]=palettes;
			this.flags[row]=tileFlags;
		}

		data=GameMidlet.loadIntArray(98);
		
		// At most 27 groups of four fit the static tables. The fourth value is both a text id and
		// a slot: ids 231 to 238 become slots 0 to 7 and set trickValues. A later entry for the
		// same slot overwrites an earlier one.
		for(i=0;i<data.length/4;++i){
			comboMasks[i]=data[i*4];
			comboMaskTypes[i]=data[i*4+1];
			comboBonuses[i]=data[i*4+2];
			if (labels[i] == null) {
				labels[i] = this.getText(data[i*4+3]);
			}
			comboSlots[i]=data[i*4+3] - 231;
			for(int slot = 0; slot < 8; ++slot){
				if(comboSlots[i] == slot){
					trickValues[slot] = comboBonuses[i];
				}
			}
		}

	}

	protected final void releaseAssets(int group, boolean allExcept){
		int index;
		if(group==0){
			this.iconStripImage=null;
			this.eventImage=null;
			if(picturePanel>=0){
				freeSlot(picturePanel);
				picturePanel=-1;
			}

		}

		for(index = 0; index < 4; ++index){
			if(allExcept && index != group || !allExcept && index == group){
				switch(index){
					case 0:
						this.backgroundImage=null;
						break;
					case 1:
						this.hudImage=null;
						this.hudBar=null;
						this.iconImage=null;
						this.goalImage=null;
						this.pitchImage=null;
						this.shadowImage=null;
						this.nextBallSprite=null;
						this.impactSprite=null;
						this.targetSprite=null;
						for(int i=0;i<2;++i){
							this.ballSprites[i]=null;
						}
						this.launchSprite=null;
						for(int i=0;i<3;++i){
							this.firstStarImages[i]=null;
						}
						if(firstStarPanel>=0){
							freeSlot(firstStarPanel);
							firstStarPanel=-1;
						}
						break;
					case 2:
						this.hudImage=null;
						this.hudBar=null;
						this.frameImage=null;
						this.bottomImage=null;
						this.hudFrame=null;
						int i;
						for(i=0;i<4;++i){
							this.frames[i]=null;
						}
						for(i=0;i<3;++i){
							items[i]=null;
						}
						this.bannerImage=null;
						for(i=0;i<3;++i){
							carLayers[i]=null;
						}
						for(i=0;i<2;++i){
							boostLayers[i]=null;
						}
						for(i=0;i<3;++i){
							secondStarImages[i]=null;
						}
						if(secondStarPanel>=0){
							freeSlot(secondStarPanel);
							secondStarPanel=-1;
						}
						break;
					case 3:
						this.bonusImage=null;
						this.bonusIcon=null;
						this.bounceShadowImage=null;
						for(i=0;i<3;++i){
							bonusSprites[i]=null;
						}
						
						this.bonusSprite=null;
						if(thirdStarPanel>=0){
							freeSlot(thirdStarPanel);
							thirdStarPanel=-1;
						}
						for(i=0;i<3;++i){
							thirdStarImages[i]=null;
						}
					default:
						break;
				}
			// loadedGroups[index] is cleared only for the groups actually released.
			loadedGroups[index]=false;
			}
		}

		System.gc();
	}
	
	public final void startScreen(){
		// Other cursorRow values only reset shownTotal and tallyText.
		switch(cursorRow){
			case 1:initLevel();break;
			case 2:initSecondStage();break;
			case 3: this.initThirdStage();break;
			
		}
		shownTotal=0;
		tallyText="";
	}

	final String formatTwoDigits(int value){
		if(value <= 0){
			return "00";
		}else{
			return value < 10?"0" + value:(value < 100?"" + value:"99");
		}
	}

	protected final void drawHud(Graphics g, int width){
		g.setClip(0, 0, 176, 220);
		g.drawImage(this.hudImage, 0, 220, 36);
		if(cursorRow==1&&(!flying&&!started)||cursorRow==2){
			// The clip width is the caller's value (powerGauge or speedGauge), so only that many
			// pixels of the bar show.
			g.setClip(12, 201, width, 220);
				g.drawImage(this.hudBar, 12, 201, 20);
		}

	}

	protected final void drawStatus(Graphics g){
		g.setClip(0, 0, 176, 220);
		boolean visible=true;
		if(gameState==11||gameState==18||gameState==26){
			visible=true;
		}else{
			visible=blinkOn;
		}
		int value;
		if(cursorRow==1){
			value=timeLeft[0]/1000;
			if(value>9){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}else{
				if(value>5||visible){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
				}
			}
			this.drawLarge(g,this.formatTwoDigits(hits[0]),86,2,20);
			this.drawLarge(g,this.formatTwoDigits(ballsLeft[0]),139,2,20);
			this.drawHud(g,powerGauge);
		}

		if(cursorRow==2){
			this.drawLarge(g,this.formatTwoDigits(hitCounts[playerIndex]),41,2,20);
			value=raceTimeLeft[playerIndex]/1000;
			message=this.formatTwoDigits(value)+":";
			value=raceTimeLeft[playerIndex]/10%100;
			message+=this.formatTwoDigits(value);
			this.drawLarge(g,message,101,2,20);
			this.drawHud(g,speedGauge);
		}

		if(cursorRow==3){
			value=roundTimeLeft[0]/1000;
			if(value>9){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}else{
			if(value>5||visible){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}
			}
			this.drawLarge(g,this.formatTwoDigits(catches[0]),86,2,20);
			this.drawLarge(g,this.formatTwoDigits(lives[0]),139,2,20);
		}

	}

	protected final void drawTitle(Graphics g){
		this.drawSmall(g,getText(226),88,110,3);
	}
	
	// draws the text centred on x, each character bobbing on a sine wave
	protected final void drawCentredText(Graphics g, String text, int x, int y){
		int halfWidth = this.measureSmall(text) >> 1;
		int offsetX = 0;
		for(int i = 0; i < text.length(); ++i){
			int wave = interpolateSin(this.bannerTimer * 384 / 1000 + i * 20, 256, 127) / 16;
			int charWidth = this.measureSmall("" + text.charAt(i));
			this.drawSmall(g, "" + text.charAt(i), x - halfWidth + offsetX, y - wave, 36);
			offsetX += charWidth;
		}
	}

	public final void paintFirstStage(Graphics g){
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);	
		g.drawImage(this.pitchImage, 0, 16, 20);
		g.setColor(16777215);
		g.setClip(0, 0, 176, 220);
		// Larger depth is drawn first. When the ball is deeper than the goal, it goes under
		// goalImage; otherwise it is painted over it.
		if(this.ballPos[2] > this.goalPos[2]){
			if(this.alive && (gameState!=6 || this.started)){
				g.drawImage(this.shadowImage, this.shadowScreenPos[0], this.shadowScreenPos[1] - this.shadowImage.getHeight(), 17);
				if(this.goalImage!=null){
					// ball sprites are clipped to the goalImage rectangle at the goal position.
					g.setClip(this.goalScreenPos[0],this.goalScreenPos[1],this.goalImage.getWidth(),this.goalImage.getHeight());
					ballSprites[this.targetIndex].draw(g);					
				}
			}

			g.setClip(0, 0, 176, 220);
			g.drawImage(this.goalImage, this.goalScreenPos[0], this.goalScreenPos[1], 20);
			if(goalRebound>0&&!this.impactSprite.isFinished()){
				this.impactSprite.draw(g);
			}

		}else{
			g.drawImage(this.goalImage, this.goalScreenPos[0], this.goalScreenPos[1], 20);
			if(goalRebound>0&&!this.impactSprite.isFinished()){
					this.impactSprite.draw(g);
			}

			
			if(this.alive&&(gameState!=6 || this.started)){
				g.drawImage(this.shadowImage, this.shadowScreenPos[0], this.shadowScreenPos[1] - this.shadowImage.getHeight(), 17);
				ballSprites[this.targetIndex].draw(g);
			}

		}

		if((gameState==9||gameState==10||gameState==11)&&ballsLeft[playerIndex]>0){
			g.drawImage(this.shadowImage, this.nextBallPos[0], this.nextBallPos[1] + this.shadowImage.getHeight() + 2, 3);
			this.nextBallSprite.draw(g);
			}
		if(this.launchSprite != null)
			this.launchSprite.draw(g);
		if(gameState==4){
			// With fadeTicks 500 this shows "3", and with 2500 it shows "1".
			drawSmall(g,""+((3000-fadeTicks)/1000+1),88,140,3);
		}
		g.setClip(0, 0, 176, 220);
		g.drawImage(this.iconImage, 0, 0, 20);
		this.drawStatus(g);
		switch(gameState){
			case 5:
			case 6:
			case 7:
			case 8:
				g.setClip(0,0,176,220);
				this.targetSprite.setPosition(this.targetScreenPos[this.targetIndex][0], this.targetScreenPos[this.targetIndex][1]);
				this.targetSprite.draw(g);
				if(fadeTicks > 0&&fadeTicks<=1000&&ballsLeft[playerIndex]==10){
					drawSmall(g,getText(227),88,140,3);
				} else if(fadeTicks>1000){
					fadeTicks=0;
				}
				break;
		}
		if(gameState!=11){
			g.setClip(0,0,176,220);
			if(bannerTimer>0){
				drawCentredText(g,getText(345),targetScreenPos[targetIndex][0],targetScreenPos[targetIndex][1]-20);
			}
			if(blinkOn){
				g.setClip(0,0,176,220);
				if(outOfBalls > 0){
					drawSmall(g,getText(239),88,110+(smallLineHeight>>1),3);
				}else if(timeUp > 0){
					drawSmall(g,getText(228),88,110+(smallLineHeight>>1),3);

				}
				if(gameState==3){
					drawTitle(g);
				}
				if(outOfBalls>0||timeUp>0){
					if(streakShown > 0&&this.streakTime<1500){
						drawSmall(g,getText(346),88,110-(smallLineHeight>>1)-5,3);
					}

				}else if(streakShown > 0&&streakTime<1500){
					drawSmall(g,getText(346),88,110+(smallLineHeight>>1),3);
				}

			}

		}

		if(gameState==11||gameState==2){
			if(subState==4){
				drawSlot(g,firstStarPanel);
				g.setClip(22,11,132,198);
				g.drawImage(firstStarImages[getStarFrame()],88,110,3);
				}else{
				paintPanel(g);
				if(subState==5){
					drawSummary(g,g.getClipY(),g.getClipHeight());
				}

			}

		}

		g.setClip(0, 0, 176, 220);
	}


	public int[] table;

	public int starTextPick;

	public int targetX;

	int targetY;

	public int score;

	int soundIndex = -1;

	boolean soundOn;

	Player[] player;

	int soundVolume;

	public int section;

	private static Sprite[] frameCache = new Sprite[2];

	private int stripeDepth;

	private int[] poleColors = { 0xffffff, 0xdddddd, 0xbbbbbb, 0x999999 };

	private int[] pointBuf = { 0, groundY, 0 };

	private int[][] edgePoints = new int[2][2];

	private int[] buffer = new int[30];

	private int failedGate;

	private static int[][] results = new int[4][1];

	private int tallyIcon = -1;

	private int tallyLine = 0;

	public static int columnCount = 1;

	private boolean isInitialized;

	private static boolean accelPressed;

	private static boolean dropPressed;

	private static boolean brakeFlag;

	private static boolean leftPressed;

	private static boolean leftHeld;

	private static boolean rightPressed;

	private static boolean rightHeld;

	private static boolean anyKeyPressed;

	private static boolean actionPressed;

	private static boolean starHeld;

	static int totalTime;

	int scrollY;

	int scrollX;

	public final void paintThirdStage(Graphics g) {
		// catcherX and jumperX are kept in thousandths of a pixel, so dividing by 1000 gives
		// screen x.
		int screenX = catcherX / 1000;
		g.setClip(0, 0, 176, 220);
		g.setColor(0xa9d3dc);
		g.fillRect(0, 0, 176, 220);

		g.drawImage(bonusImage, 0, 220, 36);
		g.setClip(0, 0, 176, 220);

		g.drawImage(bonusIcon, 0, 0, 20);

		drawStatus(g);
		g.setClip(0, 0, 176, 220);

		if (gameState != 26 && gameState != 20) {
			g.drawImage(bounceShadowImage, screenX - 7, 190, 3);
			g.drawImage(bounceShadowImage, screenX + 7, 190, 3);
			g.setColor(0x474747);
			g.fillRect(screenX - 7, 188, 14, 5);

			g.drawImage(bounceShadowImage, jumperX / 1000, 190, 3);

			bonusSprite.draw(g);

			// driftSpeed below -3 picks sprite 0, above 3 picks sprite 1, and anything between
			// picks sprite 2.
			if (driftSpeed < -3)
				bonusSprites[0].draw(g);
			else if (driftSpeed > 3)
				bonusSprites[1].draw(g);
			else
				bonusSprites[2].draw(g);

			if (gameState == 23)
				drawSmall(g, "" + ((3000 - fadeTicks) / 1000 + 1), 88, 140, 3);

			if (fadeTicks <= 1000 && gameState == 24 && pendingAction < 0)
				drawSmall(g, getText(227), 88, 140, 3);

			g.setClip(0, 0, 176, 220);

			if (bannerTimer > 0 && gameState != 26)
				drawCentredText(g, statusText, 88, 70);

			if (blinkOn) {
				g.setClip(0, 0, 176, 220);

				if (pendingAction < 0 && gameState != 26 &&
						gameState != 25 && errorCount != 0 &&
						roundTimeLeft[playerIndex] > 0) {
					drawSmall(g, getText(229), 88, 190, 3);
				}

				if (gameState == 25) {
					if (hurt)
						drawSmall(g, getText(228), 88, 140, 3);
					else if (ended)
						drawSmall(g, getText(230), 88, 140, 3);
				}

				if (gameState == 21)
					drawTitle(g);
			}

			g.setClip(0, 0, 176, 220);
			return;
		}

		if (subState == 4) {
			drawSlot(g, thirdStarPanel);

			g.setClip(22, 11, 132, 198);
			g.drawImage(thirdStarImages[getStarFrame()], 88, 110, 3);
			return;
		}

		paintPanel(g);

		if (subState == 5)
			drawSummary(g, g.getClipY(), g.getClipHeight());
	}

	public final void paintPanel(Graphics g) {
		if (subState != 3 && subState != 2 && subState != 1) {
			drawPanel(g, pageSlot, 0);
			return;
		}
		drawPanel(g, pageSlot, 68);
		drawSlot(g, picturePanel);
		// eventImage is a strip of 64-pixel cells, one per stage. For example, cursorRow 2 shifts
		// it left by 64.
		g.setClip(getPosX(pageSlot), getPosY(pageSlot), 64, 64);
		g.drawImage(eventImage, getPosX(pageSlot) - (cursorRow - 1) * 64, getPosY(pageSlot), 20);
	}

	protected final int getRowOffset(int line) {
		// The result is negative when the cell lies before carDepth.
		return gateDepths[line] - carDepth;
	}

	public final void paintSecondStage(Graphics g) {
		int count = 0;

		g.setClip(0, 0, 176, 220);

		g.setColor(0x7ab1f3);
		g.fillRect(0, 0, 176, 25);
		g.setColor(0xffffff);
		g.fillRect(0, 25, 176, 110);

		int width = frameImage.getWidth();
		if (bgScrollA >= width)
			bgScrollA -= width;
		if (bgScrollA < 0)
			bgScrollA += width;
		if (bgScrollB >= width)
			bgScrollB -= width;
		if (bgScrollB < 0)
			bgScrollB += width;

		int n = 176 / width + 2;

		int farStartX = bgScrollA - width;
		int nearStartX = bgScrollB - width;

		for (int i = n - 1; i >= 0; i--)
			g.drawImage(frameImage, farStartX + i * width, 25, 20);

		for (int i = n - 1; i >= 0; i--)
			g.drawImage(bottomImage, nearStartX + i * width, horizonY, 36);

		g.setClip(0, horizonY, 176, 220);

		// The groundColors index is y - horizonY and the array holds 110 entries, so with horizonY
		// at 110 the footer image must be at least 5 pixels tall. Otherwise the last row reads past
		// the end.
		for (int y = horizonY; y < 220 - hudImage.getHeight() + 5; y++) {
			g.setColor(groundColors[y - horizonY]);
			g.drawLine(0, y, 176, y);
		}

		int[] point = { 0, groundY, 0 };

		// This takes 21 depth samples, 10000 apart, starting at stripeDepth. They fit in the
		// 30-entry buffer.
		for (int z = stripeDepth; z <= 200000 + stripeDepth; z += 10000) {
			point[2] = z;
			buffer[count] = mapY(point);
			count++;
		}

		g.setColor(0x45a851);
		for (int i = count - 1; i > 0; i -= 2) {
			int y = buffer[i];
			g.fillRect(0, y, 176, buffer[i - 1] - y);
		}

		g.setClip(0, 0, 176, 220);
		g.drawImage(hudFrame, 0, 0, 20);

		if (gameState != 18 && gameState != 13) {
			g.setClip(0, 0, 176, 220);

			int nearCell = Math.max(currentLevel() - 1, 0);
			int farCell = Math.min(nearCell + 5, 19);
			// With horizonY at 110 each depth band is 27 pixels. For example, top = 164 gives
			// 3 - 54 / 27 = 1.
			int band = (220 - horizonY) / 4;
			int infront = 0;

			g.setClip(0, 0, 176, 220);

			for (int t = farCell; t >= nearCell; t--) {
				int dep = gateDepths[t] - (int) distance;
				if (t == nearCell && infront == 0 && getRowOffset(t) < 0) {
					drawPlayer(g, carFrame);
					infront = 1;
				}
				// Cells more than 10000 behind distance are skipped.
				if (dep > -10000) {
					int rise = scaleInverse(23269, dep);
					pointBuf[2] = dep;
					pointBuf[0] = gateOffsets[t] - 10000;
					edgePoints[0] = mapPoint(pointBuf);
					pointBuf[0] = gateOffsets[t] + 10000;
					edgePoints[1] = mapPoint(pointBuf);

					if (t == failedGate && gateFailed && pushDirection != 0) {
						playerPos[1] = edgePoints[1][1] + playerGapY;

						// Example: carSpeed 1200 gives (120 << 5) / 240 = 16, so d = 64. A
						// larger carSpeed shrinks d, which enlarges each per-frame step of
						// boostTail.
						int d = -((carSpeed / 10 << 5) / 240) + 80;

						if (pushDirection == 1) {
							boostTail += interpolateSin((-swayTime << 6) / 2000 + 64, 256, 127) / d;
							playerPos[0] = edgePoints[1][0] + boostTail;
						} else if (pushDirection == -1) {
							boostTail -= interpolateSin((swayTime << 6) / 2000 + 64, 256, 127) / d;
							playerPos[0] = edgePoints[0][0] + boostTail;
						}
					}

					int top = edgePoints[0][1];
					// depth band 0..3 picks colour, stripe width and flag image
					int level = Math.max(Math.min(3 - (top - horizonY) / band, 3), 0);

					g.setColor(poleColors[level]);
					int leftPoleX = edgePoints[0][0];
					int rightPoleX = edgePoints[1][0];
					int height = frames[level].getHeight();
					int poleTop = top - height;
					byte stripe = poleWidths[level];

					if (t <= nearCell + 1) {
						if (cellColors[t] == 0)
							g.setColor(poleColors[level]);
						else
							g.setColor(cellColors[t]);

						// sideSign is -1 for the left pole and +1 for the right, so sway applies
						// only to the side matching cellDirection.
						int sideSign = -1;
						for (int side = 0; side < 2; side++) {
							int half = stripe >> 1;
							int sway;

							if (cellOffset[t] != 0 && cellDirection[t] == sideSign) {
								// The sway fades to zero as |swayTime| reaches 2000.
								sway = 20 * (interpolateSin(swayTime, 256, 127) * Math.abs(cellOffset[t]) / 5500)
										* (2000 - Math.abs(swayTime)) / 2000 >> 7;
							} else
								sway = 0;

							for (int k = stripe - 1; k >= 0; k--) {
								int x = edgePoints[side][0] + k - half;
								g.drawLine(x, poleTop, x + sway, poleTop - rise + height);
							}
							sideSign += 2;
						}
					} else {
						for (int k = stripe - 1; k >= 0; k--) {
							int half = stripe >> 1;
							int x = leftPoleX + k - half;
							g.drawLine(x, poleTop, x, poleTop - rise + height);
							int x2 = rightPoleX + k - half;
							g.drawLine(x2, poleTop, x2, poleTop - rise + height);
						}
					}

					g.drawImage(frames[level], leftPoleX, top, 33);
					g.drawImage(frames[level], rightPoleX, edgePoints[1][1], 33);
				}
			}

			if (infront == 0)
				drawPlayer(g, carFrame);

			drawStatus(g);

			g.setClip(0, 0, 176, 220);
			if (gameState == 15)
				drawSmall(g, "" + ((3000 - fadeTicks) / 1000 + 1), 88, 140, 3);

			if (fadeTicks <= 1000 && gameState == 16)
				drawSmall(g, getText(227), 88, 140, 3);

			if (blinkOn) {
				g.setClip(0, 0, 176, 220);

				if (gameState == 14)
					drawTitle(g);

				if (gameState == 17) {
					if (allGatesPassed) {
						drawSmall(g, getText(239), 88, 140, 3);
						return;
					}
					if (outOfTime)
						drawSmall(g, getText(228), 88, 140, 3);
				}
			}
			return;
		}

		drawStatus(g);

		if (subState == 4) {
			drawSlot(g, secondStarPanel);
			g.setClip(22, 11, 132, 198);
			g.drawImage(secondStarImages[getStarFrame()], 88, 110, 3);
			return;
		}
		paintPanel(g);

		if (subState == 5)
			drawSummary(g, g.getClipY(), g.getClipHeight());
	}

	protected final void fillDisc(Graphics g, int x, int y, int radiusX, int radiusY, int color) {
		g.setColor(color);
		g.fillArc(x - radiusX, y - radiusY, radiusX << 1, radiusY << 1, 0, 360);
	}

	protected final void drawPlayer(Graphics g, int carPattern) {
		g.setClip(0, 0, 176, 220);
		if (!gateFailed || !blinkOn || gameState == 17 || gameState == 18) {
			fillDisc(g, playerPos[0] + wobbleX, playerPos[1], (carLayers[1].frameWidth() >> 1) - 2,
					(carLayers[1].frameHeight() >> 2) - 2, 0x333333);
			fillDisc(g, carPosition[0], carPosition[1], (items[carPattern].frameWidth() >> 1) - 3,
					(items[carPattern].frameWidth() >> 2) - 3, 0x333333);
		}

		if (pushDirection == 0) {
			if (!gateFailed || !blinkOn) {
				carLayers[carPattern].setPosition(playerPos[0] + wobbleX, playerPos[1]);
				carLayers[carPattern].draw(g);
			}
		} else if (pushDirection == -1) {
			boostLayers[0].setPosition(playerPos[0] + wobbleX, playerPos[1]);
			if (boostLayers[0].getX() > 0)
				boostLayers[0].draw(g);
		} else {
			boostLayers[1].setPosition(playerPos[0] + wobbleX, playerPos[1]);
			if (boostLayers[1].getX() < 176)
				boostLayers[1].draw(g);
		}

		if (!gateFailed || !blinkOn || gameState == 17 || gameState == 18) {
			if (carSpeed == 0) {
				g.drawImage(bannerImage, carPosition[0], carPosition[1], 33);
				return;
			}
			if (gateFailed) {
				items[1].draw(g);
				return;
			}
			items[carPattern].draw(g);
		}
	}

	protected final void drawSummary(Graphics g, int cliptop, int clipSpan) {
		int line = lineHeight;
		int top = cliptop + (clipSpan - (11 + 6 * line) >> 1);

		drawDefault(g, wrapText(new StringBuffer().append(getText(204 + cursorRow)).append(" ").append(getText(320)).toString(), 146, false),
				88, top, 3, 0xffffff, false, false);

		top += line;
		int next;
		if (tallyLabels[tallyLine] > 0) {
			int iconTop = top + line;

			if (tallyIcon != -1) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// The icon image is a strip of 11-pixel cells, and shifting it left by tallyIcon
				// cells shows one cell. The caller's clip is saved and restored around this.
				g.setClip(83, iconTop, 11, 11);
				g.drawImage(iconStripImage, 83 - 11 * tallyIcon, iconTop, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			int textTop = iconTop + (line + 11);
			int rows = 1;

			String lineLabel = getText(tallyLabels[tallyLine]);
			drawDefault(g, lineLabel, 88, textTop, 3, 0xffffff, false, true);
			if (lineLabel.indexOf("\n") != -1 || measureDefault(lineLabel) > 146)
				rows = 2;

			if (messageLines.size() > 1)
				rows = messageLines.size();

			next = textTop + rows * line;
			drawDefault(g, tallyText, 88, next, 3, 0xffffff, false, false);
			if (rows > 1)
				next -= line;
		} else {
			next = top + (11 + line);
		}

		int totalTextId = 321;
		if (tallyLabels[tallyLine] == 0)
			totalTextId = 322;

		int rows = 1;
		String totalLabel = getText(totalTextId);
		int textTop = next + 2 * line;
		drawDefault(g, totalLabel, 88, textTop, 3, 0xffffff, false, true);
		if (totalLabel.indexOf("\n") != -1 || measureDefault(totalLabel) > 146)
			rows = 2;

		if (messageLines.size() > 1)
			rows = messageLines.size();

		drawLargeText(g, new StringBuffer().append("").append(shownTotal).toString(), 88, textTop + (rows * line + 2), 3, 0xffffff);
	}

	public final void drawSpinner(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);

		drawSlot(g, spinnerPanel);

		g.setColor(0xffffff);
		// The quarter arc turns once every 2500 ms. For example, totalTime 625 starts it at 90
		// degrees.
		g.fillArc(52, 98, 72, 24, totalTime * 360 / 2500 % 360, 90);
		g.drawArc(52, 98, 72, 24, 0, 360);
		g.setColor(0x000000);
		g.fillArc(76, 104, 24, 12, 0, 360);
		g.setColor(0xffffff);
		g.drawArc(76, 104, 24, 12, 0, 360);

		drawDefault(g, getText(46), 88, 127, 17, 0xffffff, false, false);
	}

	public final void drawLogo(Graphics g, int x, int y) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(logoImage, x, y, 20);
	}

	public final void drawProgressBar(Graphics g, int arg, int percent) {

		if (percent <= 0)
			return;

		g.setColor(-1);
		g.fillRect(22, 209, 132, 6);

		if (percent > 0) {
			g.setColor(0xff3333);
			g.fillRect(22, 209, percent * 132 / 100, 6);
			g.setColor(0x000000);
			g.drawRect(22, 209, 132, 5);
		}
	}

	// status packs the screen group (0xf000), the layer (0xf0000000) and a parameter (0xfff)
	public final synchronized void paintState(Graphics g, int status) {
		int group = status & 0xf000;
		int attrib = status & 0xf0000000;
		int param = status & 0xfff;

		switch (group) {
		case 0x1000:
			switch (attrib) {
			case 0:
				return;

			case 0x10000000:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 220);
				if (param == 4)
					drawLogo(g, 18, 28);
				if (param != 1)
					drawProgressBar(g, 0, this.loadProgress);
				return;

			case 0x20000000:
				if (param != 1 && param != 5) {
					if (param == 2 && stateTime < 500)
						drawLogo(g, 18, 220 - interpolateSin(stateTime, 2000, 192));

					if (param == 4 && stateTime > 0) {
						if (stateTime < 500) {
							drawLogo(g, 18, interpolateSin(stateTime + 500, 2000, 192) - 164);
							return;
						}
						if (stateTime < 1500) {
							int elapsed = stateTime - 500;
							if (elapsed < 600) {
								scrollY = 220 - interpolateSin(elapsed, 2400, 220);
								scrollX = 176 - interpolateSin(elapsed, 2400, 176);
							} else {
								scrollX = 0;
								scrollY = 0;
							}
							drawBackground(g);
							drawHeader(g);
							if (elapsed >= 600) {
								int slide = elapsed - 600;
								if (slide < 400)
									setPos(menuSlot, interpolateSin(slide, 1600, 165) - 154, getPosY(menuSlot));
								drawSlot(g, menuSlot);
							}
						}
					}
					return;
				}
				break;

			default:
				break;
			}
			break;

		case 0x2000:
			break;

		case 0x3000:
			switch (attrib) {
			case 0x10000000:
				drawSpinner(g);
				return;

			case 0x20000000: {
				if (!isInitialized)
					return;

				long t = System.currentTimeMillis();

				switch (cursorRow) {
				case 1:
					paintFirstStage(g);
					break;
				case 2:
					paintSecondStage(g);
					break;
				case 3:
					paintThirdStage(g);
					break;
				default:
					break;
				}

				if ((gameState == 21 || gameState == 19 || gameState == 3 || gameState == 1)
						&& t + 500L < System.currentTimeMillis())
					skipFrame();

				g.setClip(0, 0, 176, 220);
				return;
			}

			default:
				return;
			}

		default:
			return;
		}

		switch (attrib) {
		case 0x10000000:
			drawSpinner(g);
			break;
		case 0x20000000:
			paintMenu(g, status);
			break;
		default:
			break;
		}
		g.setClip(0, 0, 176, 220);
	}

	public final void updateKeys(long pressed, long held) {

		// Each direction is set by either of two bit positions. pressed feeds the pressed flags and
		// held the held flags.
		accelPressed = (pressed & 0x40000L) > 0L || (pressed & 4L) > 0L;
		attackPressed = (held & 0x40000L) > 0L || (held & 4L) > 0L;

		dropPressed = (pressed & 0x80000L) > 0L || (pressed & 0x100L) > 0L;
		brakeFlag = (held & 0x80000L) > 0L || (held & 0x100L) > 0L;

		leftPressed = (pressed & 0x10000L) > 0L || (pressed & 0x10L) > 0L;
		leftHeld = (held & 0x10000L) > 0L || (held & 0x10L) > 0L;

		rightPressed = (pressed & 0x20000L) > 0L || (pressed & 0x40L) > 0L;
		rightHeld = (held & 0x20000L) > 0L || (held & 0x40L) > 0L;

		anyKeyPressed = (pressed & 0x100000L) > 0L || (pressed & 0x20L) > 0L;
		actionPressed = (held & 0x100000L) > 0L || (held & 0x20L) > 0L;

		starHeld = (held & 0x400L) > 0L;
	}

	// star rating 0..5 from the score relative to the stage maximum
	private void computeStars() {
		for (int player = 0; player < columnCount; player++) {
			results[cursorRow][player] = 0;
			for (int r = 5; r >= 0; r--) {
				if (scores[cursorRow][player] > stageMaxScores[cursorRow] / 6 * r) {
					results[cursorRow][player] = r;
					break;
				}
			}
		}
	}

	private int getStarFrame() {
		// Shifting maps ratings 0..5 onto frames 0..2, which matches the three-entry
		// firstStarImages, secondStarImages and thirdStarImages arrays.
		return results[cursorRow][playerIndex] >> 1;
	}

    public int viewHeight;
    public int viewX;
    public int viewY;
    int counter;
    // MIME types for player: midi, wav, amr, mmf, smaf, mp3
    static final String[] MIME_TYPES = {
            "audio/midi", "audio/x-wav", "audio/amr",
            "audio/mmf", "audio/x-smaf", "audio/mpeg"
    };
    public int menuIndex;
    public int menuCount;
    public int menuOffset;
    private int[] timeLeft = new int[1];
    // Static sprites - shared across all GameScreen instances
    private static Sprite nextBallSprite;
    private int bounceEnergy;
    private int maxDepth = 150000;
    private int[] prevBallPos = new int[3];
    private int depthBucket;
    private int[] ballVelocity = new int[3];
    private int jumpState;
    private static int[] coords = new int[2];
    private Image[] images = new Image[4];
    private int[][] rewards = new int[3][3];
    private int[][] rewardStats = new int[3][3];
    int resultTextPick;
    // Input flags - static, shared across instances
    private static boolean attackPressed;
    private int fadeTicks = 0, dropTicks = 0, playingSound = -1;
    private boolean pageBuilt;
    private boolean languageChanged;

    // ========== GAME LOGIC ==========

    /**
     * Per-frame update for the combo round (game states 19 to 26).
     */
    public final void update(long dt) {
        playingSound = getCurrentSound();
        if (playingSound != 163)
            playSound(0, 163, -1, false, 100);
        switch (gameState) {
            case 19:
                dt = 1;
                resetGame();
                clockRunning = false;
                subState = 1;
                releaseSlot(pageSlot);
                clearLines();
                appendString(224);
                flushLines(pageSlot, false);
                gameState = 20;
                resetTimer();
                break;
            case 20:
                // The two intro pages are read only once the slot's text is revealed. Any key moves
                // to the second page and then leaves, and a language change redraws the page. Key
                // flags are cleared only in that case.
                if (!isRevealing(pageSlot)) {
                    if (subState == 1) {
                        if (anyKeyPressed) {
                            subState = 2;
                            clearLines();
                            appendString(225);
                            flushLines(pageSlot, true);
                        } else if (languageChanged) {
                            clearLines();
                            appendString(224);
                            flushLines(pageSlot, false);
                            languageChanged = false;
                        }
                    } else if (subState == 2) {
                        if (anyKeyPressed) {
                            gameState = 21;
                            releaseSlot(pageSlot);
                        } else if (languageChanged) {
                            clearLines();
                            appendString(225);
                            flushLines(pageSlot, true);
                            languageChanged = false;
                        }
                    }
                    actionPressed = false;
                    anyKeyPressed = false;
                }
                updateSlot(pageSlot, dt);
                break;
            case 21:
                if (anyKeyPressed) {
                    fadeTicks = 1;
                    gameState = 23;
                    actionPressed = false;
                    anyKeyPressed = false;
                }
                break;
            case 23:
                if (fadeTicks == 0)
                    fadeTicks = 1;
                if (fadeTicks >= 3000) {
                    fadeTicks = 1;
                    playSound(1, 177, 1, false, 100);
                    clockRunning = true;
                    gameState = 24;
                }
                break;
            case 24:
            case 25:
                maxScore -= dt;
                if (gameState == 25) {
                    clockRunning = false;
                    if (fadeTicks == 0)
                        fadeTicks = 1;
                    if (fadeTicks >= 2000) {
                        fadeTicks = 0;
                        int slotsHit = 0;
                        // varietyPoints is rebuilt from comboHit here, and slotsHit counts distinct
                        // slots hit.
                        varietyPoints[playerIndex] = 0;
                        for (int i = 0; i < comboHit.length; i++) {
                            if (comboHit[i] == 1) {
                                varietyPoints[playerIndex] += 300;
                                slotsHit += 1;
                            }
                        }
                        // Score is catches*20 + trickPoints + 300 per combo slot hit at least once.
                        // For example, 5 catches, 250 points and 2 slots give 100+250+600 = 950.
                        // cursorRow must be 1 to 3 because rewards has three rows.
                        scores[cursorRow][playerIndex] = catches[playerIndex] * 20 + trickPoints[playerIndex] + varietyPoints[playerIndex];
                        rewards[cursorRow - 1][0] = catches[playerIndex] * 20;
                        rewards[cursorRow - 1][1] = trickPoints[playerIndex];
                        rewards[cursorRow - 1][2] = varietyPoints[playerIndex];
                        rewardStats[cursorRow - 1][0] = catches[playerIndex];
                        rewardStats[cursorRow - 1][1] = trickPoints[playerIndex];
                        rewardStats[cursorRow - 1][2] = slotsHit;
                        tallyLine = 0;
                        starTextPick = GameMidlet.nextRandom(4);
                        resultTextPick = GameMidlet.nextRandom(2);
                        gameState = 26;
                        pageBuilt = false;
                        computeStars();
                        subState = 3;
                        return;
                    }
                }
                if (gameState == 24) {
                    if (clockRunning && gameState != 25 && gameState != 26) {
                        if (roundTimeLeft[playerIndex] >= 0) {
                            roundTimeLeft[playerIndex] -= dt;
                        } else {
                            hurt = true;
                            fadeTicks = 0;
                            playSound(1, 176, 1, false, 100);
                            roundTimeLeft[playerIndex] = 0;
                            gameState = 25;
                        }
                    }
                    if (lives[playerIndex] <= 0) {
                        ended = true;
                        fadeTicks = 0;
                        gameState = 25;
                    }
                }

                int mask = 0xF;
                int bounceHeight = 0;
                int keyCode = -1;
                if (boosting) {
                    boostAmount += dt;
                    if (boostAmount >= 200) {
                        actionCode = 2;
                        if (boostAmount >= 300) {
                            boosting = false;
                            boostAmount = 0;
                        }
                    }
                }
                if (inputLocked) {
                    lockTimer += dt;
                    if (lockTimer >= 400) {
                        inputLocked = false;
                        lockTimer = 0;
                        actionPressed = false;
                    }
                }
                if (!inputLocked && !boosting && (actionCode != 4 || actionCode != 3 || actionCode != 1 || actionCode != 0)) {
                    actionCode = 2;
                }
                if (bannerTimer > 0 && bannerTimer < 1500) {
                    bannerTimer += dt;
                } else {
                    bannerTimer = 0;
                }
                if (errorCount <= 0 || errorCount >= 1600) {
                    if (errorCount >= 1600) {
                        if (jumperX < 0 || jumperX > 176000) {
                            resetRound();
                        } else {
                            resetSlide();
                        }
                    }
                } else
                    errorCount += dt;
                if (pendingAction < 0 && gameState == 24) {
                    if (actionPressed && errorCount == 0 && !inputLocked && !boosting) {
                        keyCode = actionDrag(false);
                    }
                    if (attackPressed && !inputLocked && !boosting) {
                        keyCode = actionRelease(false);
                        attackPressed = false;
                    }
                    if (brakeFlag && !inputLocked && !boosting) {
                        keyCode = actionSkip();
                        brakeFlag = false;
                    }
                    // Steering is only allowed while catcherX stays inside 16640 to 159360.
                    if (leftHeld && !boosting && catcherX - 16640 > 0 && !inputLocked && !boosting) {
                        steerInput(0);
                    }
                    if (rightHeld && !boosting && catcherX < 159360 && !inputLocked && !boosting) {
                        steerInput(1);
                    }
                }

                if (bouncing) {
                    bounceTime += dt;
                    if (bounceTime <= bounceDuration >> 1) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    // Height follows a parabola over the bounce time
                    int tt = (bounceTime * 4000 / bounceDuration - 2000);
                    bounceHeight = 4000 - tt * tt / 1000;
                    bounceHeight = bounceHeight * bouncePeak / 4000;
                    // A landing is when the height returns to zero while descending. Each landing
                    // halves bounceDuration and divides bouncePeak by 3, so with bouncePeak 900 the
                    // bounces peak at 900, 300, 100, 33 and 11. After five landings (landings
                    // reaches 5) the bounce stops.
                    if (bounceHeight + baseHeight * 1000 <= 0 && direction == -1) {
                        baseHeight = 0;
                        if (landings >= 5) {
                            bouncing = false;
                        } else {
                            // Only the first landing of a bounce can cost a life, play a sound,
                            // vibrate or set errorCount. Later landings only shrink the bounce.
                            if (landings == 0) {
                                keyCode = 0;
                                if (pendingAction < 0 && roundTimeLeft[playerIndex] > 0)
                                    lives[playerIndex]--;
                                if (lives[playerIndex] <= 0) {
                                    if (!ended)
                                        playSound(1, 176, 1, false, 100);
                                } else {
                                    if (pendingAction < 0)
                                        playSound(1, 178, 1, false, 100);
                                }
                                if (pendingAction < 0)
                                    vibrate(500);
                                errorCount = 1;
                            }
                            landings++;
                            bounceHeight = 0;
                            bouncePeak /= 3;
                            bounceDuration >>= 1;
                            bounceTime = 0;
                        }
                    }
                }
                // jumperX is in thousandths of a pixel and driftSpeed is per second. For
                // example, 60000 with dt 50 moves 3000, which is 3 pixels.
                jumperX += driftSpeed * dt / 1000;
                jumperY = 190 - baseHeight - bounceHeight / 1000;
                if (keyCode >= 0) {
                    boolean success = false;
                    maxScore = 1000;
                    if (keyCode == 8) {
                        inputBuffer = 0;
                    } else {
                        // inputBuffer keeps the recent key codes one hex nibble each, newest
                        // lowest. Keys 1, 2, 3 give 0x123, and code 8 clears it. A code above 15
                        // would overlap older nibbles.
                        inputBuffer = (inputBuffer << 4) | keyCode;
                    }
                    // Match the latest key nibbles against every combo pattern
                    for (int i = (comboMasks.length - 1); i >= 0; i--) {
                        switch (comboMaskTypes[i]) {
                            case 2:
                                mask = 0xFF;
                                break;
                            case 3:
                                mask = 0xFFF;
                                break;
                            case 4:
                                mask = 0xFFFF;
                                break;
                            case 5:
                                mask = 0xFFFFF;
                                break;
                        }
                        if ((inputBuffer & mask) == comboMasks[i]) {
                            playSound(1, 187, 1, false, 100);
                            success = true;
                            statusText = labels[i];
                            bannerTimer = 1;
                            trickPoints[playerIndex] += comboBonuses[i];
                            inputBuffer = 0;
                            comboCounts[comboSlots[i]]++;
                            comboHit[comboSlots[i]] = 1;
                        }
                    }
                    if (!success) {
                        playSound(1, 180, 1, false, 100);
                    }
                }
                break;
            case 26:
                updateTransition(dt);
                return;
            default:
                break;
        }
        if (bouncing) {
            for (int i = 0; i < 3; i++)
                bonusSprites[i].animate(dt);
        }
        for (int i = 0; i < 3; i++)
            bonusSprites[i].setPosition(jumperX / 1000, jumperY);
        if (bonusSprite.getAnimation() != actionCode) {
            bonusSprite.setAnimation(actionCode);
            if (actionCode == 3) {
                playSound(1, 179, 1, false, 100);
            }
        }
        bonusSprite.setPosition(catcherX / 1000, 190);
        bonusSprite.animate(dt);
    }

    /**
     * Per-frame update for the shot round (game states 1 to 11).
     */
    public final void updateGameplay(long dt) {
        playingSound = getCurrentSound();
        if (playingSound != 161)
            playSound(0, 161, -1, false, 100);
        // clockRunning is true while play is running (set at the start of state 5). The countdown
        // only runs then, and when it passes 0 it is clamped and the round ends.
        if (clockRunning && gameState != 10 && gameState != 11) {
            if (this.timeLeft[playerIndex] >= 0) {
                this.timeLeft[playerIndex] -= dt;
            } else {
                this.timeLeft[playerIndex] = 0;
                if (timeUp == 0)
                    timeUp = 1;
                playSound(1, 176, 1, false, 100);
                clockRunning = false;
                gameState = 10;
            }
        }
        if (ballsLeft[playerIndex] < 0 && shotOver) {
            if (outOfBalls == 0)
                outOfBalls = 1;
            clockRunning = false;
            gameState = 10;
        }
        depthBucket = (ballPos[2] - launchDepth) / ((goalDepth - launchDepth) / 6);
        if (depthBucket < 0) depthBucket = 0;
        if (depthBucket >= ballSprites[targetIndex].getFrameTotal())
            depthBucket = ballSprites[targetIndex].getFrameTotal() - 1;
        ballSprites[targetIndex].selectFrame(depthBucket);
        if ((gameState == 6 || gameState == 9) && !started && flying) {
            nextBallTime += dt;
            if (nextBallTime < 1500) {
                // Over 1500 ms the next ball slides in from 176 plus its extent. Time is scaled to
                // 0..64 for interpolateSin, and afterwards it is pinned at 88.
                nextBallPos[0] = 176 + nextBallSprite.getExtent() - (interpolateSin((int) (nextBallTime * 64L / 1500L), 256, 0x7f) * (88 + nextBallSprite.getExtent()) / 128);
                nextBallSprite.animate(dt);
            } else {
                nextBallPos[0] = 88;
                nextBallTime = 0;
                started = true;
                flying = false;
            }
        }
        switch (gameState) {
            case 1:
                dt = 1;
                restartRound();
                resetScore();
                subState = 1;
                releaseSlot(pageSlot);
                clearLines();
                appendString(220);
                flushLines(pageSlot, false);
                gameState = 2;
                resetTimer();
                break;
            case 2:
                if (!isRevealing(pageSlot)) {
                    if (subState == 1) {
                        if (anyKeyPressed) {
                            subState = 2;
                            clearLines();
                            appendString(221);
                            flushLines(pageSlot, true);
                        } else if (languageChanged) {
                            clearLines();
                            appendString(220);
                            flushLines(pageSlot, false);
                            languageChanged = false;
                        }
                    } else if (subState == 2) {
                        if (anyKeyPressed) {
                            gameState = 3;
                            releaseSlot(pageSlot);
                        } else if (languageChanged) {
                            clearLines();
                            appendString(221);
                            flushLines(pageSlot, true);
                            languageChanged = false;
                        }
                    }

                    actionPressed = false;
                    anyKeyPressed = false;
                }
                updateSlot(pageSlot, dt);
                break;
            case 3:
                if (anyKeyPressed) {
                    fadeTicks = 1;
                    gameState = 4;
                    anyKeyPressed = false;
                    actionPressed = false;
                }
                break;
            case 4:
                if (fadeTicks == 0)
                    fadeTicks = 1;
                if (fadeTicks >= 3000) {
                    fadeTicks = 1;
                    playSound(1, 177, 1, false, 100);
                    clockRunning = true;
                    pickTarget();
                    gameState = 5;
                }
                break;
            case 5:
                restartRound();
                if (ballsLeft[playerIndex] > 0)
                    gameState = 6;
                else
                    gameState = 10;
                break;
            case 6:
                if (actionPressed) {

                    gameState = 7;
                    started = false;
                }
                ballPos[0] = launchPos[0];
                ballPos[1] = launchPos[1] + ballRadius;
                ballPos[2] = launchPos[2];
                shadowPos[0] = ballPos[0];
                shadowPos[1] = floorY;
                shadowPos[2] = ballPos[2];
                break;
            case 7:

                if (!actionPressed) {
                    playSound(1, 180, 1, false, 100);
                    gameState = 8;
                } else {
                    nextBallPos[0] = 176 + nextBallSprite.getExtent();
                    fadeLevel += dt;
                    if (fadeLevel > 1000) fadeLevel = 1000;
                    // Holding charges fadeLevel up to 1000 ms. powerGauge scales it to 0..125, so
                    // 400 ms gives 50.
                    powerGauge = 125 * fadeLevel / 1000;
                }

                break;
            case 8:
                ballsLeft[playerIndex]--;
                fadeLevel = fadeLevel * 1000 / 1000;
                bounceEnergy = fadeLevel;
                ballVelocity[0] = targetPos[targetIndex][0] - launchPos[0];
                ballVelocity[1] = 27500;
                ballVelocity[2] = targetPos[targetIndex][2] - launchPos[2];
                for (int i = 0; i < 3; i++) {
                    ballVelocity[i] /= 82;
                }
                if (launchSprite != null) {
                    launchSprite.selectFrame(1);
                }
                launched = true;
                gameState = 9;
                break;
            case 9:
                if (dropPressed && !flying && !started) {
                    flying = true;
                    started = false;
                    dropPressed = false;
                    brakeFlag = false;
                }
            case 10:
                if (gameState == 9) {
                    if (tickTime > 0) tickTime += dt;
                    if (tickTime > 2500 && !flying && !started) {
                        flying = true;
                        started = false;
                        tickTime = 0;
                    }
                    if (started && bannerTimer < 1 && shotOver) {
                        shotOver = false;
                        pickTarget();
                        gameState = 5;
                    }
                    if (dropTicks == 0)
                        dropTicks = 1;
                    if (dropTicks < 400) {
                        if (launchSprite != null)
                            launchSprite.animate(dt);
                        if (dropTicks < 200)
                            break;
                    }
                }

                if (gameState == 10) {
                    clockRunning = false;
                    if (fadeTicks == 0)
                        fadeTicks = 1;
                    if (fadeTicks >= 2000) {
                        gameState = 11;
                        pageBuilt = false;
                        subState = 3;
                        fadeTicks = 0;
                        scores[cursorRow][playerIndex] = hits[playerIndex] * 200 + this.timeLeft[playerIndex] / 10 * 1 + clipCounts[0] * 500;
                        rewards[cursorRow - 1][0] = hits[playerIndex] * 200;
                        rewards[cursorRow - 1][1] = clipCounts[0] * 500;
                        rewards[cursorRow - 1][2] = this.timeLeft[playerIndex] / 10 * 1;
                        rewardStats[cursorRow - 1][0] = hits[playerIndex];
                        rewardStats[cursorRow - 1][1] = clipCounts[0];
                        rewardStats[cursorRow - 1][2] = this.timeLeft[playerIndex];
                        tallyLine = 0;
                        starTextPick = GameMidlet.nextRandom(4);
                        resultTextPick = GameMidlet.nextRandom(2);
                        computeStars();
                        return;
                    }
                }
                // Each hit is counted once, then targetHit is moved on to 2.
                if (targetHit == 1) {
                    hits[playerIndex]++;
                    targetHit = 2;
                }
                for (int i = 0; i < 3; i++) {
                    prevBallPos[i] = this.ballPos[i];
                }
                int dy;
                if (!launched && gameState != 9) {
                    bounceEnergy = 0;
                }
                dy = (int) (5 * dt - 50);
                int sn = (int) ((dt << 1) * bounceEnergy / 10);
                this.ballPos[0] += ballVelocity[0] * sn / 1000;
                this.ballPos[1] += ballVelocity[1] * sn / 1000;
                this.ballPos[1] -= dy * dt / 100;
                this.ballPos[2] += ballVelocity[2] * sn / 1000;
                ballVelocity[1] -= dt;
                if (gameState == 9 && (ballPos[2] > goalDepth + (ballRadius << 1) || goalRebound > 0 || ballPos[2] - prevBallPos[2] < 50)) {
                    shotOver = true;
                    if (jumpState == 0 && ballsLeft[playerIndex] > 0)
                        jumpState = 1;
                    if (ballsLeft[playerIndex] == 0) {
                        if (outOfBalls == 0)
                            outOfBalls = 1;
                        gameState = 10;
                    }
                }
                break;
            case 11:
                updateTransition(dt);
                break;
        }
        if (ballPos[1] - ballRadius < floorY && ballVelocity[1] < 0) {
            ballPos[1] = floorY + ballRadius;
            ballVelocity[1] = -(ballVelocity[1] * 80 / 100);
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        // Past maxDepth the depth velocity is reversed.
        if (ballPos[2] > maxDepth) {
            ballVelocity[2] = -ballVelocity[2];
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        boolean rebound = false;
        if (ballPos[2] >= goalDepth && prevBallPos[2] < goalDepth) {
            // Fraction (in percent) of this step at which the target plane was crossed
            int ratio = (goalDepth - prevBallPos[2]) * 100 / (ballPos[2] - prevBallPos[2]);
            int dy = (ballPos[1] - prevBallPos[1]) * ratio / 100;
            if (ballScreenPos[0] + bWidth >= goalScreenPos[0] && ballScreenPos[0] + bWidth <= goalScreenPos[0] + 104 && ballScreenPos[1] + bWidth >= goalScreenPos[1]) {
                rebound = true;
                if (goalRebound == 0) {
                    goalRebound = 1;
                    int[] fpos = new int[3];
                    for (int i = 0; i < 3; i++) {
                        fpos[i] = prevBallPos[i] + (ballPos[i] - prevBallPos[i]) * ratio / 100;
                    }
                    hitPoint = mapGoalPoint(fpos);
                    int cy = targetScreenPos[targetIndex][1];
                    int margin = 10;
                    int start = cy - margin;
                    int end = cy + margin;
                    // A hit mark inside the ±10 band around the target is pushed to the nearer
                    // edge. With cy 110 the band is 100 to 120: 108 becomes 100 and 112 becomes
                    // 120.
                    if (hitPoint[1] > start && hitPoint[1] < end) {
                        cy = start + (end - start >> 1);
                        if (hitPoint[1] < cy) hitPoint[1] = start;
                        if (hitPoint[1] >= cy) hitPoint[1] = end;
                    }
                }
            }
            // The ball scores if its height at the crossing lies within targetRadius - ballRadius
            // of the target's y.
            if (prevBallPos[1] + dy > targetPos[targetIndex][1] - targetRadius + ballRadius && prevBallPos[1] + dy < targetPos[targetIndex][1] + targetRadius - ballRadius) {
                if (shotResult == 0)
                    shotResult = 1;
                targetHit = 1;
                bannerTimer = 1;
                rebound = false;
                goalRebound = 0;
            }
            if (goalRebound == 1) {
                vibrate(250);
                if (shotResult == 0)
                    shotResult = 2;
            }
        }
        if (shotResult == 1 || shotResult == 2) {
            if (shotResult == 2)
                shotResult = 0;
            // Three hits in a row give a streak bonus
            streakBits = (streakBits << 1) | shotResult;
            if ((streakBits & 7) == 7) {
                playSound(1, 187, 1, false, 100);
                clipCounts[0]++;
                streakBits = 0;
                streakShown = 3;
            } else {
                if (ballsLeft[playerIndex] == 0) {
                    playSound(1, 176, 1, false, 100);
                } else if (shotResult == 1) {
                    playSound(1, 187, 1, false, 100);
                } else if (shotResult == 0) {
                    playSound(1, 184, 1, false, 100);
                }
            }
            shotResult = 3;
        }
        if (streakShown != 0)
            streakTime += dt;
        if (targetHit >= 1 && (ballScreenPos[0] - bWidth * 2 < goalScreenPos[0] || ballScreenPos[0] + bWidth * 2 > goalScreenPos[0] + 104 || ballScreenPos[1] + bWidth * 2 < goalScreenPos[1])) {
            alive = false;
        }
        if (rebound) {
            ballVelocity[2] = -ballVelocity[2];
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        shadowPos[0] = ballPos[0];
        shadowPos[1] = floorY;
        shadowPos[2] = ballPos[2];
        ballScreenPos = mapGoalPoint(ballPos);
        switch (depthBucket) {
            case 0:
            case 1:
                bWidth = 8;
                break;
            case 2:
            case 3:
                bWidth = 7;
                break;
            case 4:
            case 5:
                bWidth = 6;
                break;
        }
        shadowScreenPos = mapGoalPoint(shadowPos);
        targetSprite.animate(dt);
        if (goalRebound > 0) {
            impactSprite.animate(dt);
        }
        if (bannerTimer > 0 && bannerTimer < 1000) {
            bannerTimer += dt;
        } else {
            bannerTimer = 0;
        }
        nextBallSprite.setPosition(nextBallPos[0], nextBallPos[1]);
        impactSprite.setPosition(hitPoint[0], hitPoint[1]);
        ballSprites[targetIndex].setPosition(ballScreenPos[0], ballScreenPos[1]);
        if (launchSprite != null)
            launchSprite.setPosition(launchScreenPos[0], launchScreenPos[1]);
        targetSprite.setPosition(targetScreenPos[targetIndex][0], targetScreenPos[targetIndex][1]);
    }


    public int[] numbers;
    public int clipHeight;
    public int[] slots;
    private int[] rowValues;
    private int[] columnValues;
    private int failTimer;
    private static int steerSpeed; // -20 -> 20
    private static int[] carPosition = new int[2];
    private int pushDistance;
    private int tallyStep = 0;
    static int frameDelta;
    static int tallyTimer;
    static int tallyTotal;
    public boolean playingAll = false;

   public final void updateTransition(long dt){
		// Round breakdown and summary pages, advanced by the key flags
		if(pageBuilt){
			switch(subState)
			{
				case 5:
					tallyScore();
					break;
			}

			// Keys act on the pages only when isRevealing(pageSlot) is false.
			if(!isRevealing(pageSlot) && anyKeyPressed){
				if(subState == 6)
				{
					subState = 5;
				}
				else if(subState == 5 || subState == 7)
				{
					if(!playingAll)
					{
						showMenu();
						return;
					}
					else if(subState == 7)
					{
						cursorRow = 0;
						showMenu();
						return;
					}
					else
						advancePhase();
				}
				else
				{
					subState++;
					if(subState == 5)
					{
						tallyTimer = 0;
						shownTotal = 0;
						tallyTotal = 0;
						// The tally starts from a different line for each row: row 1 starts at
						// tallyLine 1, row 2 at 4, and row 3 at 6. Any other row leaves tallyLine
						// 0, which only shows the score.
						switch(cursorRow)
						{
							case 1:
								tallyLine = 1;
							break;

							case 2:
								tallyLine = 4;
							break;

							case 3:
								tallyLine = 6;
							break;
						}
						tallyStep = 0;
					}
				}
				actionPressed = false;
				anyKeyPressed = false;
				pageBuilt = false;
			}

			if(starHeld){
				if(subState == 5)
				{
					subState = 6;
					starHeld = false;
					// Clearing pageBuilt makes the block below rebuild the page text in this
					// same call.
					pageBuilt = false;
				}
			}
		}

		if(!pageBuilt){
			pageBuilt = true;
			clearSlot(pageSlot);
			clearLines();

			switch(subState){

				case 3:
					appendString(250 + (results[cursorRow][playerIndex] * 2) + resultTextPick);
					appendString(270 + (10 * getStarFrame()) + starTextPick);
				break;

				case 6:
					splitLines(wrapText(buildLevelText(), 146, false));
				break;

				case 7:
					splitLines(wrapText(buildSummaryText(), 146, false));
				break;

			}
			flushLines(pageSlot, false);
		}

		updateSlot(pageSlot, dt);
    }

    private String buildSummaryText(){

        String s = getText(347) + " " + getText(320) + "\n \n";
        s += getText(205) + ": " + scores[1][playerIndex] + "\n";
        s += getText(206) + ": " + scores[2][playerIndex] + "\n";
        s += getText(207) + ": " + scores[3][playerIndex] + "\n \n";
        s += getText(322) + "\n" + scores[0][playerIndex];

        return s;
    }

    private String buildLevelText(){

        String s = "";

        if( cursorRow == 1 ){
            s = getText(205) + " " + getText(320) + "\n \n" + getText(321) + " " + scores[cursorRow][playerIndex] + "\n \n";
            s += getText(323) + "\n";
            s += getText(301) + "\n" + hits[playerIndex] + "x " + 200 + " = " + hits[playerIndex]*200 + "\n";
            s += getText(303) + "\n" + clipCounts[0] + "x " + getText(300) + " = " + clipCounts[0]*500 + "\n";
            // timeLeft is shown with one decimal and scored per tenth. For example, 12345 shows
            // as "12.3x 100 = 1234".
            s += getText(302) + "\n" + timeLeft[playerIndex]/1000 + "." + timeLeft[playerIndex]/100%10 + "x " + 100 + " = " + timeLeft[playerIndex]/10*1;
        }

        if( cursorRow == 2 ){
            s = getText(206) + " " + getText(320) + "\n \n" + getText(321) + " " + scores[cursorRow][playerIndex] + "\n \n";
            s += getText(323) + "\n";
            s += getText(304) + "\n" + hitCounts[playerIndex] + "x " + 75 + " = " + hitCounts[playerIndex]*75 + "\n";
            // raceTimeLeft counts down in milliseconds and is shown as seconds with two decimals.
            // For example, 12345 shows as "12.34x 300 = 3702".
            s += getText(305) + "\n" + raceTimeLeft[playerIndex]/1000 + "." + (((raceTimeLeft[playerIndex]/10)%100 < 10) ? "0" : "") + (raceTimeLeft[playerIndex]/10)%100 + "x " + 300 + " = " + raceTimeLeft[playerIndex]/10*3;
        }

        if( cursorRow == 3 ){
            int slotsHit = varietyPoints[playerIndex]/300;
            String slotsText;
            slotsText =  ((slotsHit == 1) ? getText(342) : getText(343) );

            s = getText(207) + " " + getText(320) + "\n" + " " + "\n \n" + getText(321) + " " + scores[cursorRow][playerIndex] + "\n \n";
            s += getText(323) + "\n";
            s += getText(306) + "\n" + catches[playerIndex] + "x " + 20 + " = " + catches[playerIndex]*20 + "\n";
            s += getText(307) + "\n" + getText(340)  + " = " + trickPoints[playerIndex] + "\n";
            s += getText(308) + "\n" + slotsHit + " " + slotsText + " = " + varietyPoints[playerIndex];
            s += "\n \n" + getText(344);
            for( int i = 0; i < comboCounts.length; i++ ){
                s += "\n" + comboCounts[i] + "x " + getText(231 + i) +": " + trickValues[i]*comboCounts[i];
            }
        }

        return s;
    }

    private void tallyScore(){
		// Counts each bonus line up over time, then adds it to the running total

        tallyTimer += frameDelta;
        int countTarget = 0, sc = 0, value = 0, displayValue = 0, scoreMult = 0, nextLine = 0;

        switch(tallyLine) {

            case 0:
				shownTotal = scores[cursorRow][playerIndex];
            return;

            case 1:
                countTarget = hits[playerIndex];
                scoreMult = 200;
                value = hits[playerIndex] * 200;
                nextLine = 2;
                tallyIcon = 0;
            break;

            case 2:
                countTarget = timeLeft[playerIndex] / 10;
                scoreMult = 100;
                value = (timeLeft[playerIndex] / 10) * 1;
                nextLine = 3;
                tallyIcon = 1;
            break;

            case 3:
                countTarget = clipCounts[0];
                scoreMult = 500;
                value = clipCounts[0] * 500;
                nextLine = 0;
                tallyIcon = 4;
            break;

            case 4:
                countTarget = hitCounts[playerIndex];
                scoreMult = 75;
                value = hitCounts[playerIndex] * 75;
                nextLine = 5;
                tallyIcon = 5;
            break;

            case 5:
                countTarget = raceTimeLeft[playerIndex] / 10;
                scoreMult = 300;
                value = (raceTimeLeft[playerIndex] / 10) * 3;
                nextLine = 0;
                tallyIcon = 1;
            break;

            case 6:
                countTarget = catches[playerIndex];
                scoreMult = 20;
                value = rewards[cursorRow-1][0];
                nextLine = 7;
                tallyIcon = 2;
            break;

            case 7:
                countTarget = rewards[cursorRow-1][1];
                scoreMult = 0;
                value = rewards[cursorRow-1][1];
                nextLine = 8;
                tallyIcon = 3;
            break;

            case 8:
                countTarget = rewardStats[cursorRow-1][2];
                scoreMult = 300;
                value = rewards[cursorRow-1][2];
                nextLine = 0;
                tallyIcon = 4;
            break;

        }

        // Each line goes through three steps: a 600 ms pause, a 1500 ms count from 0 up to
        // countTarget, and a 1500 ms hold. After the hold the line's value is added to tallyTotal
        // and tallyLine moves to nextLine. A nextLine of 0 ends the sequence.
        if(tallyStep == 0) {
            displayValue = 0;
            sc = 0;
            if(tallyTimer >= 600) {
                tallyTimer = 0;
                tallyStep = 1;
            }
        }

        if(tallyStep == 1) {
            if(tallyTimer < 1500) {
                displayValue = (countTarget * tallyTimer) / 1500;
                if(tallyLine == 5 || tallyLine == 2)
                    sc = (displayValue * (scoreMult / 100));
                else
                    sc = (displayValue * (scoreMult == 0 ? 1 : scoreMult));
                shownTotal = tallyTotal + sc;
            } else {
                tallyTimer = 0;
                tallyStep = 2;
            }
        }

        if(tallyStep == 2) {
            displayValue = countTarget;
            sc = value;
            shownTotal = tallyTotal + sc;
            if(tallyTimer >= 1500) {
                tallyTimer = 0;
                tallyStep = 0;
                tallyLine = nextLine;
                tallyIcon = -1;
                tallyTotal = tallyTotal + sc;
            }
        }

        if(scoreMult == 0)
            tallyText = "" + displayValue;
        else if(tallyLine == 5 || tallyLine == 2)
            tallyText = "" + displayValue / 100 + "." + ((displayValue % 100 < 10) ? "0" : "") + (displayValue % 100) + " x " + scoreMult + " = " + sc;
        else
            tallyText = "" + displayValue + " x " + scoreMult + " = " + sc;

        // tallyScore clears anyKeyPressed in both key checks, so while the count runs a key only
        // skips or shortens it. Only tallyLine 0 returns before those checks, which lets a key
        // reach the page logic below once every line has been added.
        if( (anyKeyPressed) && tallyStep != 2 ){
            tallyTimer = 0;
            tallyStep = 2;
            actionPressed = false;
            anyKeyPressed = false;
        }

        if( (anyKeyPressed) && tallyStep == 2 ){
            tallyTimer = 1500;
            actionPressed = false;
            anyKeyPressed = false;
        }

        if(tallyStep == 2) {
            tallyText = wrapText(tallyText, 146, false);
        }

    }

    public final void updateGame(long dt){

        playingSound = getCurrentSound();

        if(playingSound != 162)
            playSound(0, 162, -1, false, 100);

        if(failTimer > 0)
            failTimer += dt;

        for(int i = 0; i < 3; i++)
            items[i].setPosition(carPosition[0],carPosition[1]);

        switch(gameState){

            case 12:
                prepareRound();
                subState = 1;
                releaseSlot(pageSlot);
                clearLines();
                appendString(222);
                flushLines(pageSlot,false);
                gameState = 13;
                resetTimer();
            break;

            case 13:
                if(!isRevealing(pageSlot)){
                    if(subState == 1){

                        // Each key moves forward one intro page; a language change redraws it.
                        if(anyKeyPressed){
                            subState = 2;
                            clearLines();
                            appendString(223);
                            flushLines(pageSlot,true);
                        }else if(languageChanged){
                            clearLines();
                            appendString(222);
                            flushLines(pageSlot,false);
                            languageChanged = false;
                        }
                    }else if(subState == 2){
                        if(anyKeyPressed){
                            gameState = 14;
                            releaseSlot(pageSlot);
                        }else if(languageChanged){
                            clearLines();
                            appendString(223);
                            flushLines(pageSlot,true);
                            languageChanged = false;
                        }
                    }
                    actionPressed = false;
                    anyKeyPressed = false;
                }

                updateSlot(pageSlot, dt);

            break;

            case 14:
                if(anyKeyPressed){
                    fadeTicks = 1;
                    gameState = 15;
                    actionPressed = false;
                    anyKeyPressed = false;
                }
            break;

            case 15:
                // A fadeTicks value of 0 means the countdown has not started, so it starts from 1.
                // The race begins once the value reaches 3000.
                if(fadeTicks == 0)
                    fadeTicks = 1;

                if(fadeTicks >= 3000){
                    fadeTicks = 1;
                    playSound(1, 177, 1, false, 100);
                    gameState = 16;
                }
            break;

            case 16:
                wobbleX = 0;

                int forwardStep;
                int sideStep;

                if(gateFailed){
                    forwardStep = ((int) dt * -22);
                    // This moves the gates by pushDistance in total over 1500 ms, the same time
                    // failTimer counts before clearRound. For example, dt 50 with a distance of
                    // 9000 gives 300 per frame. Integer division can leave a small remainder.
                    sideStep = (((int) dt * pushDistance) / 1500);
                    if(failTimer >= 1500){
                        failTimer = 0;
                        clearRound();
                    }
                    accelPressed = false;
                    attackPressed = false;
                    actionPressed = false;
                    anyKeyPressed = false;
                }else{
                    if(anyKeyPressed || accelPressed){
                        if(carSpeed < 100){
                            carSpeed = 100;
                        }else{
                            carSpeed += 40;
                        }
                        accelPressed = false;
                        attackPressed = false;
                        actionPressed = false;
                        anyKeyPressed = false;
                    }else{
                        carSpeed -= (((int) dt * 240) / 4000);
                        if(carSpeed < 100)
                            carSpeed = 100;
                    }

                    if(dropPressed){
                        carSpeed -= 20;
                        if(carSpeed <= 100)
                            carSpeed = 100;
                        brakeFlag = false;
                        dropPressed = false;
                    }

                    if(leftHeld){
                        if(steerSpeed <= -20)
                            steerSpeed = -20;
                        else
                            steerSpeed -= 5;
                    }

                    if(rightHeld){
                        if(steerSpeed >= 20)
                            steerSpeed = 20;
                        else
                            steerSpeed += 5;
                    }

                    if((!rightHeld && !leftHeld) && steerSpeed != 0){
                        if(steerSpeed > 0){
                            steerSpeed -= 5;
                            if(steerSpeed < 0)
                                steerSpeed = 0;
                        }else{
                            steerSpeed += 5;
                            if(steerSpeed > 0)
                                steerSpeed = 0;
                        }
                    }

                    if(carSpeed >= 340)
                        carSpeed = 340;

                    forwardStep = ((int) dt * carSpeed) / 10;
                    sideStep = ((int) dt * steerSpeed);
                }

                if(steerSpeed == 0)
                    carFrame = 1;
                else if(steerSpeed < 0)
                    carFrame = 0;
                else
                    carFrame = 2;

                if(carSpeed <= 100)
                    speedGauge = 0;
                else
                    speedGauge = (((carSpeed - 100) * 125) / 240);

                raceTimeLeft[playerIndex] -= dt;
                wobblePhase -= (((2*dt*carSpeed) / 10) +30)/100L;
                stripeDepth -= forwardStep;

                // stripeDepth wraps by jumping to the opposite limit, so it stays within +-10000.
                if(stripeDepth < -10000)
                    stripeDepth = 10000;
                else if(stripeDepth > 10000)
                    stripeDepth = -10000;

                distance += forwardStep;
                carDepth += forwardStep;
                carX += sideStep;

                boolean inBounds = true;

                // At the +-60000 limit the lateral step is undone and inBounds keeps the gates and
                // background from shifting, so they stay lined up with the car.
                if(carX < -60000){
                    inBounds = false;
                    carX -= sideStep;
                }

                if(carX > 60000){
                    inBounds = false;
                    carX -= sideStep;
                }

                if(inBounds){
                    for(int k = 19; k >= 0; k--)
                        gateOffsets[k] -= sideStep;
                }

                if(!gateFailed)
                    if((gatesPassed[playerIndex] + 1) == (currentLevel())){
                        gatesPassed[playerIndex] = currentLevel();
                        clearRound();
                        swayTime = 0;
                        hitIndex = Math.max(currentLevel()-1, 0);
                        hitIndex = Math.min(hitIndex, 19);
                        int gap = 0;
                        // Gate offsets within 4500 pass cleanly. Offsets under 10000 still pass
                        // but bounce the car back. Offsets under 15500 bounce and fail. Larger
                        // offsets fail with pushDirection 0, so no boost layer is animated.
                        if((gap = Math.abs(gateOffsets[hitIndex])) < 4500){
                            hitCounts[playerIndex]++;
                            cellColors[hitIndex] = 0x00ff00;
                        }else if(gap < 10000){
                            playSound(1, 183, 1, false, 100);
                            hitCounts[playerIndex]++;
                            cellColors[hitIndex] = 0x00ff00;
                            if(gateOffsets[hitIndex] > 0){
                                cellDirection[hitIndex] = -1;
                                cellOffset[hitIndex] = 4500 - gap;
                            }else{
                                cellDirection[hitIndex] = 1;
                                cellOffset[hitIndex] = -4500 + gap;
                            }
                            vibrate(((long) Math.abs(cellOffset[hitIndex])*800) / 5500);
                        }else if(gap < 15500){
                            playSound(1, 183, 1, false, 100);
                            gateFailed = true;
                            failedGate = currentLevel()-1;
                            pushDistance = gateOffsets[currentLevel()-1];
                            cellColors[hitIndex] = 0xff0000;
                            if(gateOffsets[hitIndex] > 0){
                                cellDirection[hitIndex] = -1;
                                cellOffset[hitIndex] = 15500 - gap;
                                pushDirection = -1;
                            }else{
                                cellDirection[hitIndex] = 1;
                                cellOffset[hitIndex] = -15500 + gap;
                                pushDirection = 1;
                            }
                            vibrate(((long) Math.abs(cellOffset[hitIndex])*800) / 5500);
                            gatesPassed[playerIndex]--;
                        }else{
                            cellColors[hitIndex] = 0xff0000;
                            gateFailed = true;
                            pushDistance = gateOffsets[currentLevel()-1];
                            gatesPassed[playerIndex]--;
                            pushDirection = 0;
                        }
                    }

                if(raceTimeLeft[playerIndex] <= 0){
                    playSound(1, 176, 1, false, 100);
                    raceTimeLeft[playerIndex] = 0;
                    fadeTicks = 0;
                    outOfTime = true;
                    allGatesPassed = false;
                    gameState = 17;
                }

                // If time runs out and the last gate is passed in the same frame, this check runs
                // second, so allGatesPassed is set and outOfTime is cleared.
                if(gatesPassed[playerIndex] == 20){
                    playSound(1, 176, 1, false, 100);
                    fadeTicks = 0;
                    allGatesPassed = true;
                    outOfTime = false;
                    gameState = 17;
                }

                // failTimer works as a timer only while it is nonzero, so it starts at 1 and grows
                // by dt each frame.
                if(gateFailed && failTimer == 0)
                    failTimer = 1;

                // The sprite animation step follows the forward distance: 3 units for every 34 of
                // forwardStep.
                int advance = ((forwardStep / 34) * 3);

                if(gateFailed){
                    carSpeed = 220;

                    if(pushDirection != 0){
                        if(pushDirection == -1){
                            boostLayers[0].animate(Math.abs(advance));
                        }else{
                            boostLayers[1].animate(Math.abs(advance));
                        }
                    }
                }else{
                    if(carSpeed >= 100){
                        wobbleX = (interpolateSin(wobblePhase >> 1, 256, 127) >> 5);
                    }else{
                        wobbleX = 0;
                    }

                    for(int p = 0; p < 3; p++)
                        carLayers[p].animate(advance);
                }

                if(cellOffset[hitIndex] >= 1){
                    // swayTime can pass +-2000 by up to one frame's dt before the next frame
                    // clamps it.
                    if(swayTime >= 2000)
                        swayTime = 2000;
                    else
                        swayTime = swayTime + (int) dt;
                }else if(cellOffset[hitIndex] <= -1){
                    if(swayTime <= -2000)
                        swayTime = -2000;
                    else
                        swayTime = swayTime - (int) dt;
                }

                if(inBounds){
                    bgScrollB = -((carX >> 10) % frameImage.getWidth());
                    bgScrollA = bgScrollB >> 1;
                }

                if(gateFailed){
                    if(items[1].getState() != 1)
                        items[1].setState(1);
                }else{
                    if(items[1].getState() != 0)
                        items[1].setState(0);
                }

                int animSpeed = 80 + (4*carSpeed);

                if(carSpeed > 0){
                    for(int l = 0; l < 3; l++)
                        items[l].animate((dt*animSpeed) / 1000L);
                }
            break;

            case 17:
                clockRunning = false;

                if(fadeTicks == 0)
                    fadeTicks = 1;

                if(fadeTicks >= 2000){
                    gameState = 18;
                    subState = 3;
                    pageBuilt = false;
                    fadeTicks = 0;
                    // With 15 gates passed and raceTimeLeft 12345, the score is 15*75 + 1234*3 =
                    // 1125 + 3702 = 4827. The reward rows store the same two parts so the tally
                    // pages can replay them.
                    scores[cursorRow][playerIndex] = (gatesPassed[playerIndex] * 75) + ((raceTimeLeft[playerIndex] / 10) * 3);
                    rewards[cursorRow-1][0] = gatesPassed[playerIndex] * 75;
                    rewards[cursorRow-1][1] = (raceTimeLeft[playerIndex]/10)*3;
                    rewards[cursorRow-1][2] = 0;
                    rewardStats[cursorRow-1][0] = gatesPassed[playerIndex];
                    rewardStats[cursorRow-1][1] = raceTimeLeft[playerIndex];
                    rewardStats[cursorRow-1][2] = 0;
                    tallyLine = 0;
					starTextPick = GameMidlet.nextRandom(4);
                    resultTextPick = GameMidlet.nextRandom(2);
                    computeStars();
                }
            break;

            case 18:
                updateTransition(dt);
            break;
        }

    }
		

    // The MIDlet that holds the settings, texts and resources.
    public GameMidlet engine;
    private static final int[] BIT_VALUES = new int[]{
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216, 33554432
    };
    private int blinkTicks = 0;
    char[] nameChars = new char[4];
    boolean blinkState;
    byte[] localeRecord;
    public int[] eventOrder = new int[3];
    String[] lines = new String[80];
    int lineCount;
    static int scrollVelocity;
    // 0..9 hold each slot's current text lines, 10..19 the older lines fading out.
    private static String[][] lineTexts = new String[20][];

    // Dispatches the per-frame update and the keys by state.
    public final synchronized void update(long delta, int status, long pressed, long held) {
        // frameDelta keeps the last delta, while totalTime and stateTime accumulate it.
        frameDelta = (int) delta;
        totalTime = (int) (totalTime + delta);
        stateTime = (int) (stateTime + delta);
        updateKeys(pressed, held);
        int periph = status & 0xF000;
        int attrib = status & 0xF0000000;
        int valueIn = status & 0xFFF;
        switch (periph) {
            case 4096:
                switch (attrib) {
                    case 0:
                        if (valueIn == 5) {
                            showScreen(216);
                            markRunning();
                            return;
                        }
                        handleEvent2(delta, status, pressed, held);
                        return;
                    case 536870912:
                        if ((valueIn != 1) && (valueIn != 5)) {
                            if (valueIn == 0) {
                                localeRecord = this.engine.getSlot(0);
                                if (localeRecord != null) {
                                    handleCommand(1073742336 | localeRecord[0]);
                                    this.engine.initCache(50, 10);
                                    return;
                                } else {
                                    localeRecord = new byte[1];
                                    this.engine.setSlot(0, localeRecord, false);
                                    changeState(4101);
                                    return;
                                }
                            }
                            if (valueIn == 2) {
                                if (stateTime > 500) {
                                    changeState(4100);
                                }
                                return;
                            }
                            if (valueIn == 4) {
                                if (stateTime > 1500) {
                                    scrollX = 0;
                                    scrollY = 0;
                                    setPos(menuSlot, 11, getPosY(menuSlot));
                                    showMainMenu();
                                }
                                return;
                            }
                            handleEvent2(delta, status, pressed, held);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8192:
                break;
            case 12288:
                switch (attrib) {
                    case 0:
                        handleEvent2(delta, status, pressed, held);
                        isInitialized = false;
                        // Row 4 must be replaced by the first sequence entry before loadedGroups is
                        // indexed, since loadedGroups holds only rows 0 to 3.
                        if (cursorRow == 4) {
                            resetSequence();
                        }
                        if (loadedGroups[cursorRow]) {
                            markRunning();
                            return;
                        }
                        switch (cursorRow) {
                            case 1:
                                if (cursorRow == 1) {
                                    startThread(3);
                                    return;
                                }
                            case 2:
                                if (cursorRow == 2) {
                                    startThread(4);
                                    return;
                                }
                            case 3:
                                if (cursorRow == 3) {
                                    startThread(5);
                                    return;
                                }
                        }
                        markRunning();
                        return;
                    case 536870912:
                        isInitialized = true;
                        // A started game begins its first round here, once its assets are loaded.
                        if (roundPending) {
                            roundPending = false;
                            startScreen();
                        }
                        if (fadeTicks > 0) {
                            fadeTicks = (int) (fadeTicks + delta);
                        }
                        if (dropTicks > 0) {
                            dropTicks = (int) (dropTicks + delta);
                        }
                        blinkTicks = (int) (blinkTicks + delta);
                        if (blinkTicks >= 200) {
                            blinkTicks = 0;
                            blinkOn = !blinkOn;
                        }
                        switch (cursorRow) {
                            case 1:
                                updateGameplay(delta);
                                return;
                            case 2:
                                updateGame(delta);
                                return;
                            case 3:
                                update(delta);
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                handleEvent2(delta, status, pressed, held);
                return;
        }
        switch (attrib) {
            case 0:
                if (!loadedGroups[0]) {
                    yieldFrame();
                    startThread(2);
                    return;
                } else {
                    yieldFrame();
                    markRunning();
                    return;
                }
            case 536870912:
                boolean updateMenu = false;
                // Selection keys act only once the slot's text has finished revealing. Up and down
                // keep selectedItem within 0 to row count - 1 and then skip the name and back
                // handling.
                if (!isRevealing(this.menuSlot)) {
                    updateMenu = true;
                    if (currentStage != 280 && isSelectable()) {
                        if (accelPressed) {
                            if (selectedItem > 0) {
                                this.selectedItem--;
                                buildMenu(this.menuSlot, false);
                            }
                            updateMenu = false;
                        } else if (dropPressed) {
                            if (selectedItem + 1 < currentFrame[2]) {
                                this.selectedItem++;
                                buildMenu(this.menuSlot, false);
                            }
                            updateMenu = false;
                        }
                    }
                }
                if (updateMenu) {
                    if (currentStage == 280) {
                        char currentChar = this.nameChars[cursorCol];
                        char newChar = currentChar;
                        if ((accelPressed) && (cursorCol < 3)) {
                            if (newChar == ' ') {
                                newChar = 'A';
                            } else if (newChar == 'Z') {
                                newChar = ' ';
                            } else {
                                newChar = (char) (newChar + 1);
                            }
                        } else if ((dropPressed) && (cursorCol < 3)) {
                            if (newChar == ' ') {
                                newChar = 'Z';
                            } else if (newChar == 'A') {
                                newChar = ' ';
                            } else {
                                newChar = (char) (newChar - 1);
                            }
                        } else if ((leftPressed) && (cursorCol > 0)) {
                            this.cursorCol--;
                            newChar = nameChars[cursorCol];
                        } else if (((rightPressed) || (anyKeyPressed)) && (cursorCol < 3)) {
                            this.cursorCol++;
                            newChar = nameChars[cursorCol];
                        } else if ((cursorCol == 3) && (anyKeyPressed)) {
                            int[] score = {scores[cursorRow][0]};
                            this.engine.addScore(cursorRow, new String(nameChars, 0, 3), score);
                            try {
                                this.engine.saveEntries();
                            } catch (Exception e) {}
                            handleCommand(524288);
                        }

                        nameChars[cursorCol] = newChar;


                        if (newChar != currentChar) {
                            curName = new String(nameChars, 0, 3);
                            this.stateTime = 200;
                            blinkState = false;
                            buildMenu(this.nameSlot, false);
                        }


                        if (stateTime > 500) {
                            stateTime = 0;
                            StringBuffer nameBuffer = new StringBuffer(20);
                            if (blinkState = !blinkState) {
                                for (int i = 0; i < 3; i++) {
                                    nameBuffer.append(i == cursorCol ? '_' : nameChars[i]);
                                }
                                if (cursorCol == 3) {
                                    nameBuffer.append(getText(215));
                                }

                            } else {
                                nameBuffer.append(nameChars, 0, 3);
                                if (cursorCol == 3) {
                                    nameBuffer.append(getText(214));
                                }
                            }
                            curName = nameBuffer.toString();
                            buildMenu(this.nameSlot, false);
                        }
                        updateSlot(this.nameSlot, delta);
                        return;
                    }
                    if ((rightPressed) || (anyKeyPressed)) {
                        handleCommand(1048576);
                        anyKeyPressed = false;
                    } else if (leftPressed) {
                        handleCommand(524288);
                    }
                }
                updateSlot(this.menuSlot, delta);
                return;
        }
    }

    public final void yieldFrame() {
        this.stopAll(0);
        try {
            Thread.sleep(0L);
        } catch (Exception e) {
        }
    }

    private void resetSequence() {
        this.playingAll = true;
        eventOrder[0] = 1;
        eventOrder[1] = 2;
        eventOrder[2] = 3;
        this.cursorRow = eventOrder[0];
    }

    private void advancePhase() {
        int state = this.cursorRow;
        for (int i = 0; i < 3; i++) {
            if (state == eventOrder[i]) {
                if (i == 2) {
                    subState = 7;
                    for (int column = 0; column < columnCount; column++) {
                        int sum = 0;
                        for (int row = 1; row < scores.length; row++) {
                            sum += scores[row][column];
                        }
                        scores[0][column] = sum;
                    }
                } else {
                    yieldFrame();
                    cursorRow = eventOrder[i + 1];
                    changeState(12288);
                    // The next round starts once its assets are loaded.
                    roundPending = true;
                }
            }
        }
    }


    public final void resetState() {
        unpause();
        gameState = 0;
    }

    public final void showMenu() {
        resetState();
        boolean hiscore = prepareNameEntry();
        int variant = 0;
        // Each row has its own score screen: 124, 132, 140 or 148. Row 0 also clears playingAll.
        switch (cursorRow) {
            case 0:
                variant = 124;
                this.playingAll = false;
                break;
            case 1:
                variant = 132;
                break;
            case 2:
                variant = 140;
                break;
            case 3:
                variant = 148;
                break;
        }
        if (hiscore) {
            showScreen(280);
            restoreStack(new int[]{240, variant, 280}, null);
        } else {
            showScreen(variant);
            restoreStack(new int[]{240, variant}, null);
        }
    }

    /**
     * For screen 216, this loop moves the selection to the row whose low parameter byte equals the
     * saved locale index; with no match it leaves selectedItem unchanged. Screen 280 draws into
     * nameSlot, all others into menuSlot.
     */
    public final int showScreen(int stage) {
        final int shownStage = enterStage(stage);
        if (currentStage == 216) {
            for (int i = 0, f = 4; i < this.currentFrame[2]; i++, f += 4) {
                int itemParam = this.currentFrame[f + 3] & 255;
                boolean matches = true;
                if (itemParam != localeRecord[0]) {
                    matches = false;
                }
                if (matches) {
                    this.selectedItem = i;
                    break;
                }
            }
        }
        int slot = stage != 280 ? this.menuSlot : this.nameSlot;
        setSelectable(slot, isSelectable() ? 1 : 0);
        buildMenu(slot, true);
        return shownStage;
    }

    public final int setSelection(int stage, int selection) {
        enterStage(stage);
        this.selectedItem = selection;
        setSelectable(this.menuSlot, isSelectable() ? 1 : 0);
        buildMenu(this.menuSlot, true);
        return stage;
    }

    public final void handleCommand(int type) {
        // Returns to screen 192, starting thread 2 only when loadedGroups[0] is false.
        if (type == 1073742080) {
            if (!this.loadedGroups[0]) {
                this.startThread(2);
            }
            this.resetState();
            this.clearStack();
            releaseSlot(this.menuSlot);
            this.showScreen(192);
            this.restoreStack(new int[]{240, 192}, null);
            this.playingAll = false;
        } else if ((type & ~0xff) == 1073742336) {
            int localeIndex = type & 255;
            this.engine.locale = getText(420 + localeIndex);
            this.engine.loadLocale();
            this.pageBuilt = false;
            if (this.subState == 1 || this.subState == 2) {
                this.languageChanged = true;
            }
            this.localeRecord[0] = (byte) localeIndex;
            this.engine.saveStates();
            this.clearStack();
            if (this.menusLoaded) {
                this.showMainMenu();
            } else {
                this.changeState(4097);
            }
        } else {
            this.execute(type);
            // The category is bits 16 and up. 0x10000 sets altAudioEnabled when the low byte is 1.
            // 0x200000 sets cursorRow from the low byte, and it and 0x400000 then release menuSlot.
            // 0x2000000 applies settings and returns, and the two highest categories rebuild the
            // menu.
            switch (type & ~0xffff) {
                case 65536:
                    this.engine.altAudioEnabled = (type & 255) == 1;
                    return;
                case 2097152:
                    this.cursorRow = type & 65535 & 255;
                    break;
                case 4194304:
                    break;
                case 33554432:
                    this.engine.applyAltSound();
                default:
                    return;
                case 67108864:
                case 134217728:
                    this.buildMenu(this.menuSlot, false);
                    return;
            }
            releaseSlot(this.menuSlot);
        }
    }

    private void clearLines() {
        for (int i = 79; i >= 0; i--) {
            this.lines[i] = null;
        }
        this.lineCount = 0;
    }

    private void appendString(int id) {
        splitLines(getText(id));
    }

    private void splitLines(String text) {
        int length = text.length();
        int start = 0;
        while (start < length) {
            int index = text.indexOf('\n', start);
            if (index == -1) {
                index = length;
            }
            this.lines[this.lineCount++] = text.substring(start, index);
            start = index + 1;
        }
    }

    private void addBlankLine() {
        this.lines[this.lineCount++] = null;
    }

    private void flushLines(int slot, boolean animate) {
        if (this.lineCount > 0) {
            storeLines(slot, this.lines, 0, this.lineCount, animate);
        }
    }

    private boolean isSelectable() {
        int type;
        return (type = this.currentFrame[1] & 255) == 1 || type == 2 || (type == 3 && this.currentFrame[2] > 1);
    }

    private void buildMenu(int slot, boolean animate) {
        int sel = 0;
        int id = this.currentFrame[0];
        int i = 4;
        int rowCount = this.currentFrame[2];
        int type = this.currentFrame[1] & 255;
        clearLines();
        if ((id) >= 0) {
            appendString(id);
            addBlankLine();
        }
        switch (type) {
            case 2:
                int j = 0;
                int k = i;
                while (j < rowCount) {
                    id = this.currentFrame[k + 0];
                    String newLineString = null;
                    boolean check = (this.currentFrame[k + 3] & (int) (1L << 26)) > 0;
                    boolean checkcounter = (this.currentFrame[k + 3] & (int) (1L << 27)) > 0;
                    int counter = 0;
                    if (check || checkcounter) {
                        counter = this.engine.getState((this.currentFrame[k + 3] & 65280) >> 8);
                    }
                    if (check) {
                        if (counter == 0) {
                            newLineString = getText(8);
                        } else {
                            newLineString = getText(7);
                        }
                    } else if (checkcounter) {
                        newLineString = String.valueOf(counter);
                    }
                    String str = getText(id);
                    if (check || checkcounter) {
                        if (measureDefault(str + ": " + newLineString) > 146) {
                            str = str + ":\n" + newLineString;
                        } else {
                            str = str + ": " + newLineString;
                        }
                    }
                    if (this.selectedItem == j) {
                        sel = this.lineCount;
                    }
                    splitLines(str);
                    j++;
                    k += 4;
                }
                break;
            default:
                int tableIndex = -1;
                if (type == 3) {
                    switch (this.currentStage) {
                        case 124:
                            tableIndex = 0;
                            break;
                        case 132:
                            tableIndex = 1;
                            break;
                        case 140:
                            tableIndex = 2;
                            break;
                        case 148:
                            tableIndex = 3;
                            break;
                        case 100:
                        case 112:
                        case 12:
                            appendString(41);
                    }
                    if (tableIndex >= 0) {
                        int entries = engine.getScoreCount(tableIndex);
                        for (int entryIdx = 0; entryIdx < entries; ++entryIdx) {
                            StringBuffer buf = new StringBuffer(20);
                            buf.append(entryIdx + 1).append('.').append(' ');
                            buf.append(engine.getEntryName(tableIndex, entryIdx)).append(' ')
                                    .append(engine.getEntryData(tableIndex, entryIdx)[0]);
                            splitLines(buf.toString());
                        }
                    }
                }
                if (this.currentStage == 280) {
                    sel = this.lineCount;
                    splitLines("" + this.scoreRank + ". " + this.curName);
                    addBlankLine();
                    appendString(216);
                } else if (tableIndex < 0) {
                    int m = 0;
                    int n = i;
                    while (m < rowCount) {
                        if (this.selectedItem == m) {
                            sel = this.lineCount;
                        }
                        appendString(this.currentFrame[n + 0]);
                        m++;
                        n += 4;
                    }
                }
                break;
        }
        flushLines(slot, animate);
        setMark(slot, sel);
    }

    private static void drawVerticalArrow(Graphics g, int x, int y, boolean top) {
        x -= 6;
        if (top) {
            g.setClip(x, y, 12, 8);
            g.drawImage(arrowUpImage, x, y - 8, 20);
        } else {
            y -= 8;
            g.setClip(x, y, 12, 8);
            g.drawImage(arrowUpImage, x, y, 20);
        }
    }

    private static void drawHorizontalArrow(Graphics g, int x, int y, boolean left) {
        x -= 4;
        g.setClip(x, y, 8, 12);
        if (left) {
            g.drawImage(arrowSideImage, x - 8, y, 20);
        } else {
            g.drawImage(arrowSideImage, x, y, 20);
        }
    }

    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (backgroundImage != null) {
            if (scrollY > 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, scrollY);
            }
            int x = 160;
            int i = x;
            while (i >= 0) {
                g.drawImage(backgroundImage, x, scrollY, 20);
                i -= 16;
                x -= 16;
            }
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 220);
        }
    }

    public final void drawHeader(Graphics g) {
        g.drawImage(headerImage, 8 + scrollX, 14, 20);
    }

    public final void paintMenu(Graphics g, int stage) {
        this.drawBackground(g);
        if (currentStage != 0) {
            if (currentStage != 280) {
                if (currentStage != 216 || menusLoaded) {
                    drawHeader(g);
                }
            }
        }
        if (currentStage != 280) {
            drawSlot(g, menuSlot);
            return;
        }
        drawSlot(g, this.nameSlot);
    }

    public final boolean isEnabled(int cmd, int x, int y) {
        boolean busy = isPaused();
        switch (cmd) {
            case 1:
                if (!busy) {
                    return true;
                }
                return false;
            case 2:
                return busy;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            default:
                return true;
        }
    }


    /**
     * A negative width marks a free slot. Slots are taken from 9 down to 0, and -1 means none is
     * left.
     */
    private static int allocSlot() {
        for (int i = 9; i >= 0; i--) {
            if (layoutData[i + 20] < 0) {
                layoutData[i + 20] = 0;
                layoutData[i + 50] = 0;
                releaseSlot(i);
                return i;
            }
        }
        return -1;
    }

    private static int allocWithData(int x, int y, int width, int height) {
        int slot = allocSlot();
        setPos(slot, x, y);
        setSize(slot, width, height);
        return slot;
    }

    private static void adjustScroll(int slot, int val) {
        int newVal = layoutData[slot + 60] + val;
        if (newVal < -32767) {
            newVal = -32767;
        } else if (newVal > 32767) {
            newVal = 32767;
        }
        layoutData[slot + 60] = (short) newVal;
    }

    private static boolean isRevealing(int slot) {
        boolean revealing = false;

        if ((layoutData[slot + 50] & 4) > 0) {
            revealing = true;
        }
        return revealing;
    }

    private static void activate(int slot) {
        layoutData[slot + 50] &= ~4;
        String[] dataArray = lineTexts[slot];
        if (dataArray != null) {
            layoutData[slot + 40] = (short) (1000 + dataArray.length * 50 + 1);
        }
    }

    private static void clearSlot(int slot) {
        layoutData[slot + 40] = 0;
        layoutData[slot + 70] = 0;
        layoutData[slot + 60] = 0;
        layoutData[slot + 50] |= 4;
        lineTexts[slot] = null;
    }

    private static void releaseSlot(int slot) {
        clearSlot(slot);
        lineTexts[slot + 10] = null;
    }

    private static void storeLines(int slot, String[] lines, int from, int len, boolean animate) {
        if (animate) {
            lineTexts[slot + 10] = lineTexts[slot];
            layoutData[slot + 90] = 0;
            layoutData[slot + 80] = layoutData[slot + 60];
            clearSlot(slot);
        } else {
            lineTexts[slot + 10] = null;
        }
        String[] dataArray = new String[len];
        System.arraycopy(lines, from, dataArray, 0, len);
        lineTexts[slot] = dataArray;
    }

    private static void setMark(int slot, int mark) {
        layoutData[slot + 70] = (short) mark;
    }

    private static void setSelectable(int slot, int flag) {
        layoutData[slot + 50] = (short) (layoutData[slot + 50] & -2 | flag);
    }

    /**
     * Width -1 lets allocSlot hand this slot out again.
     */
    private static void freeSlot(int slot) {
        layoutData[slot + 20] = -1;
        lineTexts[slot] = null;
    }

    private static void setPos(int slot, int x, int y) {
        layoutData[slot] = (short) x;
        layoutData[slot + 10] = (short) y;
    }

    private static void setSize(int slot, int width, int height) {
        layoutData[slot + 20] = (short) width;
        layoutData[slot + 30] = (short) height;
    }

    private static int getPosX(int slot) {
        return layoutData[slot];
    }

    private static int getPosY(int slot) {
        return layoutData[slot + 10];
    }

    private static void updateSlot(int slot, long dt) {
        short timer = layoutData[slot + 40];
        short flags = layoutData[slot + 50];
        boolean selectable = (flags & 1) != 0;
        int speed = 0;
        String[] dataArray;

        if ((flags & 4) > 0) {
            dataArray = lineTexts[slot];
            if (dataArray != null && !anyKeyPressed && timer <= 1000 + dataArray.length * 50) {
                int newTimer = (int) (timer + dt);
                if (newTimer > 32767) {
                    newTimer = 32767;
                }

                layoutData[slot + 40] = (short) newTimer;
            } else {
                activate(slot);
            }
        }

        if (!selectable) {
            if (attackPressed) {
                scrollVelocity = (int) (scrollVelocity - dt);
            } else if (brakeFlag) {
                scrollVelocity = (int) (scrollVelocity + dt);
            } else if (scrollVelocity > 0) {
                scrollVelocity = (int) (scrollVelocity - dt);
                if (scrollVelocity < 0) {
                    scrollVelocity = 0;
                }
            } else if (scrollVelocity < 0) {
                scrollVelocity = (int) (scrollVelocity + dt);
                if (scrollVelocity > 0) {
                    scrollVelocity = 0;
                }
            }

            if (scrollVelocity > 240) {
                scrollVelocity = 240;
            } else if (scrollVelocity < -240) {
                scrollVelocity = -240;
            }

            speed = scrollVelocity / 40;
            adjustScroll(slot, speed);
        }

        dataArray = lineTexts[slot + 10];
        if (dataArray != null) {
            short fadeTimer = layoutData[slot + 90];
            int newFadeTimer = (int) (fadeTimer + dt);
            if (newFadeTimer > 32767) {
                newFadeTimer = 32767;
            }

            layoutData[slot + 90] = (short) newFadeTimer;
            if (newFadeTimer > 1000 + dataArray.length * 50) {
                lineTexts[slot + 10] = null;
            }
        }

    }

    private static void drawSlot(Graphics g, int slot) {
        drawPanel(g, slot, 0);
    }


    int frameId;
    // per-panel values, 10 panels per block: frame x, y, w, h, letter count, flags,
    // scroll, selected line, background scroll, background letter count
    private static short[] layoutData = new short[100];
    static int[] fadeBuffer;

    private static void drawPanel(Graphics g, int pnl, int pnl_bar) {
        GameScreen.drawFrame(g, layoutData[pnl + 0], layoutData[pnl + 10], layoutData[pnl + 20], layoutData[pnl + 30]);
        int Hdlt = g.getClipHeight() - pnl_bar;
        int clipW = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY() + pnl_bar;
        g.setClip(clipX, clipY, clipW, Hdlt);
        String[] barText = lineTexts[pnl + 10];
        if (barText != null) {
            int deltay = layoutData[pnl + 80];
            int barY = 0;
            int barH = Hdlt;
            int lineFrom = 0;
            if (deltay < 0) {
                barY = -deltay;
                barH -= barY;
            } else if (deltay > 0) {
                lineFrom = deltay / lineHeight;
                barY = -(deltay %= lineHeight);
                barH += deltay;
            }
            GameScreen.drawTextLines(g, clipX, clipY + barY, clipW, barH, barText, lineFrom, layoutData[pnl + 90], false);
        }
        String[] text = lineTexts[pnl];
        if (text != null) {
            int textH = text.length * lineHeight;
            int cury = layoutData[pnl + 60];
            int lett = layoutData[pnl + 40];
            int fl_scroll = layoutData[pnl + 50] & 1;
            int realcury = layoutData[pnl + 70] * lineHeight;
            int Xdlt = clipX + (clipW >> 1);
            if (Hdlt > textH) {
                // text fits: center it vertically
                cury = -((Hdlt - textH) >> 1);
            } else {
                int dcury;
                int scrollDelta;
                if (fl_scroll == 1) {
                    // scroll by at most one pixel per frame towards the selected line
                    dcury = realcury - (Hdlt - 12 >> 1);
                    scrollDelta = dcury - cury;
                    if (scrollDelta < -1) {
                        scrollDelta = -1;
                    } else if (scrollDelta > 1) {
                        scrollDelta = 1;
                    }
                    cury += scrollDelta;
                }
                if (cury < 0) {
                    cury = 0;
                    // scrollVelocity is reset whenever the scroll hits either end.
                    scrollVelocity = 0;
                } else if (cury > textH - Hdlt) {
                    cury = textH - Hdlt;
                    scrollVelocity = 0;
                }
                // The scroll arrows blink with bit 8 of totalTime.
                if ((totalTime & 256) > 0) {
                    if (cury > 0) {
                        GameScreen.drawVerticalArrow(g, Xdlt, clipY - 1, false);
                    }
                    if (cury < textH - Hdlt) {
                        GameScreen.drawVerticalArrow(g, Xdlt, clipY + Hdlt + 1, true);
                    }
                    g.setClip(clipX, clipY, clipW, Hdlt);
                }
            }
            layoutData[pnl + 60] = (short)cury;
            int sly = 0;
            int slh = Hdlt;
            int linefrom = 0;
            if (cury < 0) {
                sly = -cury;
                slh -= sly;
            } else if (cury > 0) {
                linefrom = cury / lineHeight;
                int rem = cury % lineHeight;
                sly = -rem;
                slh += rem;
            }
            GameScreen.drawTextLines(g, clipX, clipY + sly, clipW, slh, text, linefrom, lett, true);
            // selection arrows once all lines have slid in
            if (fl_scroll == 1 && lett >= 1000 + text.length * 50) {
                int curyy = realcury - cury + clipY;
                if (curyy >= clipY && curyy < clipY + Hdlt) {
                    int left_ofs = totalTime / 85 % 4;
                    GameScreen.drawHorizontalArrow(g, clipX - 1 - left_ofs, curyy + (lineHeight - 12) / 2, true);
                    GameScreen.drawHorizontalArrow(g, clipX + clipW + 1 + left_ofs, curyy + (lineHeight - 12) / 2, false);
                }
            }
        }
    }

    // draws a 16px tiled frame from the frame strip image and fills its inside black
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int k = (w - 32 + 16 - 1) / 16 - 1;
        while (k >= 0) {
            int x1 = x + 16 + k * 16;
            g.setClip(x1, y, 16, h);
            g.drawImage(frameStripImage, x1 - 16 * 4, y, 20);
            g.drawImage(frameStripImage, x1 - 16 * 6, y + h, 36);
            --k;
        }
        k = (h - 32 + 16 - 1) / 16 - 1;
        while (k >= 0) {
            int y1 = y + 16 + k * 16;
            g.setClip(x, y1, 16, 16);
            g.drawImage(frameStripImage, x - 16 * 7, y1, 20);
            g.setClip(x + w - 16, y1, 16, 16);
            g.drawImage(frameStripImage, x + w - 16 * 5 - 16, y1, 20);
            --k;
        }
        g.setClip(x, y, 16, h);
        g.drawImage(frameStripImage, x - 16 * 2, y, 20);
        g.drawImage(frameStripImage, x - 16 * 0, y + h, 36);
        g.setClip(x + w - 16, y, 16, h);
        g.drawImage(frameStripImage, x + w - 16 - 16 * 3, y, 20);
        g.drawImage(frameStripImage, x + w - 16 - 16 * 1, y + h, 36);
        g.setClip(x + 4, y + 14, w - 8, h - 28);
        if (w > 32 && h > 32) {
            g.setColor(0);
            g.fillRect(x + 16, y + 16, w - 32, h - 32 + 0);
        }
    }

    // word-wraps text to width w; either into messageLines or as a newline-joined string
    private static String wrapText(String text, int w, boolean toList) {
        char[] chars = new char[text.length() + 1];
        text.getChars(0, chars.length - 1, chars, 0);
        chars[chars.length - 1] = 32;
        int lineStart = 0;
        int brk = 0;
        int k = 0;
        if (toList) {
            messageLines.removeAllElements();
        }
        String wrapped = "";
        while (k < chars.length) {
            switch (chars[k]) {
                case ' ': 
                case '\n': {
                    if (GameScreen.measureDefault(text.substring(lineStart, k)) > w && lineStart != brk) {
                        if (toList) {
                            messageLines.addElement(text.substring(lineStart, brk));
                        } else {
                            wrapped = new StringBuffer().append(wrapped).append(text.substring(lineStart, brk)).append("\n").toString();
                        }
                        k = lineStart = brk + 1;
                    } else if (chars[k] == '\n') {
                        if (toList) {
                            messageLines.addElement(text.substring(lineStart, k));
                        } else {
                            wrapped = new StringBuffer().append(wrapped).append(text.substring(lineStart, k)).append("\n").toString();
                        }
                        lineStart = k + 1;
                    }
                    brk = k;
                }
            }
            ++k;
        }
        if (lineStart != --k) {
            if (toList) {
                messageLines.addElement(text.substring(lineStart));
            } else {
                wrapped = new StringBuffer().append(wrapped).append(text.substring(lineStart)).toString();
            }
        }
        return wrapped;
    }

    // draws lines centered; slideIn lets them slide in one by one, otherwise they fade in
    private static void drawTextLines(Graphics g, int x, int y, int w, int h, String[] lines, int from, int letterCount, boolean slideIn) {
        if (slideIn) {
            int xc = x + (w >> 1);
            int i = from;
            int jj = y;
            int tm = letterCount - i * 50;
            while (i < lines.length && tm >= 0 && jj <= y + h) {
                if (lines[i] != null) {
                    int dx = 0;
                    if (tm <= 1000) {
                        dx = interpolateSin(1000 - tm, 800, w * (1000 - tm) / 1000);
                    }
                    GameScreen.drawDefault(g, lines[i], xc - dx, jj, 17, 0xFFFFFF, false, false);
                }
                tm -= 50;
                ++i;
                jj += lineHeight;
            }
        } else {
            int xc = x + (w >> 1);
            int i = from;
            int jj = y;
            int tm = letterCount - i * 30;
            while (i < lines.length) {
                if (jj > y + h) break;
                if (tm > 600) {
                    tm -= 30;
                } else {
                    if (lines[i] != null) {
                        int dx = w;
                        if (tm <= 600) {
                            dx = 0;
                        }
                        GameScreen.drawDefault(g, lines[i], xc - dx, jj, 17, 0xFFFFFF, false, false);
                        if (tm > 0) {
                            int r;
                            if (fadeBuffer == null) {
                                fadeBuffer = new int[73 * lineHeight];
                            }
                            // translucent black overlay that thins out as the line fades in
                            int alfa = tm * 255 / 600 << 24;
                            r = 73 * lineHeight - 1;
                            while (r >= 0) {
                                GameScreen.fadeBuffer[r] = alfa;
                                --r;
                            }
                            g.drawRGB(fadeBuffer, 0, 73, x, jj, 73, lineHeight, true);
                            g.drawRGB(fadeBuffer, 0, 73, x + 73, jj, 73, lineHeight, true);
                        }
                    }
                    tm -= 30;
                }
                ++i;
                jj += lineHeight;
            }
        }
    }

    public GameScreen(GameMidlet me) throws IOException {
        super(false);
        this.loadEngine(me);
    }
}
