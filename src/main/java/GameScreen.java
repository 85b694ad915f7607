import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas that also runs the key-to-bitmask mapping, the cheat-code detector, a cache of MMAPI
 * sound players, an in-memory PNG builder and a stack of menu stages.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public GameResources engine;
    private Graphics graphics;
    public int[] buffer;
    public int bufferHeight;
    public int cursorY3;
    public int clipWidth;
    protected boolean running = true;
    int elapsed;
    int lastEvent;
    private Thread gameThread;
    protected long elapsedMillis;
    boolean keyFlagA;
    boolean paused;
    boolean paused2;
    boolean dropping;
    boolean paused3;
    private int loadState;
    private static final int[] BIT_VALUES = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] KEY_CODES = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48, 35, -11};
    private int[] CHANNEL_MASKS = new int[]{0, 0, 262144, 0, 65536, 1048576, 131072, 0, 524288, 0, 4194304, 16777216};
    long keyDownBits;
    long frameTime;
    long heldKeys;
    private int keyBuffer;
    private int[] cheatCodes;
    private int cheatCount;
    public int frameIndex;
    protected int phase;
    public Image logoImage;
    boolean isRunning;
    static final String[] AUDIO_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] streams;
    int[] formatIndex;
    short[] glyphIndex;
    short[] glyphChars;
    boolean[] glyphVisible;
    int capacity;
    int count;
    int musicIndex;
    int musicVolume;
    int memoryLimit;
    int tempo;
    int currentSound;
    boolean dirty;
    int frameCount2;
    public int[] currentFrame;
    public int bonus2;
    public int combo;
    public int[] spriteHeights;
    public int[] indexMap;
    public int coins;
    public int[] resourceData;
    public int[] spriteData;
    private int[] clipCounts = new int[3];
    private int[] cellPtr = new int[1];
    private int bannerTimer = 0;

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

    final int keyToMask(int keyCode) {
        int mask = 0;
        int[] codes = this.KEY_CODES;
        int[] bits = BIT_VALUES;
        int[] channels = this.CHANNEL_MASKS;

        // A key code may appear at several indices, so all matching bits are ORed: 42 matches
        // indices 10 and 22.
        for(int index = codes.length - 1; index >= 0; --index) {
            if (keyCode == codes[index]) {
                // Only the first 12 indices carry an extra channel bit: key 52 gives 16 | 65536.
                if (index < this.CHANNEL_MASKS.length) {
                    mask |= bits[index] | channels[index];
                } else {
                    mask |= bits[index];
                }
            }
        }

        return mask;
    }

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
                // Any non-keypad key clears the cheat buffer, and the 0 appended below keeps it at
                // 0.
                this.keyBuffer = 0;
        }

        // keypad presses are collected as nibbles and compared against the cheat codes
        this.keyBuffer = this.keyBuffer << 4 | digit;
        int code = this.keyBuffer & ~0;

        for(int cheat = 0; cheat < this.cheatCount; ++cheat) {
            if (this.cheatCodes[cheat] == code) {
                // A matching code sets bit n of frameIndex for cheat n and starts a fresh
                // sequence.
                this.frameIndex |= 1 << cheat;
                this.keyBuffer = 0;
                break;
            }
        }

        int mask = this.keyToMask(keyCode);
        this.keyDownBits |= (long)mask;
        this.heldKeys |= (long)mask;
        // frameTime holds the released keys, so a press clears its bits and keyReleased sets them
        // again.
        this.frameTime &= (long)(~mask);
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = this.keyToMask(keyCode);
        this.frameTime |= (long)mask;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    public final void shutdown() {
        this.keyFlagA = false;
        this.setVisible(false);

        try {
            // A failed save is ignored so that destroyApp still runs.
            this.engine.save();
        } catch (IOException e) {
        }

        this.engine.destroyApp(true);
    }

    public final void showNotify() {
        this.paused2 = false;
    }

    public final void suspendGame() {
        if (!this.paused2) {
            this.paused2 = true;
            this.yieldFrame();
            // The game only counts as paused if this happens while bits 12 to 15 of mode hold 3.
            if ((this.mode & 61440) == 12288) {
                this.paused = true;
            }
        }

    }

    public final void handleAction(int action) throws IOException {
        switch(action) {
            case -5:
                // The menu is shown only the first time, when the logo has not been loaded yet; a
                // failed load leaves it null.
                if (this.logoImage == null) {
                    try {
                        this.logoImage = GameResources.loadImage(0);
                    } catch (Exception e) {
                    }

                    this.engine.showMenu();
                    return;
                }
                break;
            case -2:
                this.setPhase(50);
                this.setPhase(100);
                break;
            case -1:
                this.reload();
                return;
            default:
                break;
        }

    }

    public final void startThread(int state) {
        this.loadState = state;
        this.phase = 0;
        this.setKeyState(268435456);
        Thread thread;
        (thread = new Thread(this)).setPriority(5);
        thread.start();
    }

    public final String getText(int id) {
        return this.engine.getString(id);
    }

    public final void unpause() {
        this.keyFlagA = false;
    }

    public final boolean isPaused() {
        return this.keyFlagA;
    }

    // Builds an indexed-colour PNG in memory from the template chunks and the given pixels and palette.
    public static final Image createPngImage(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int flags) {
        // Bytes per pixel row, rounded up to whole bytes: width 10 at 4 bits is (40 + 7) >> 3 = 5.
        int rowBytes = width * bitDepth + 7 >> 3;
        // Unless flag 1 passes ready-made data, each row gets one leading filter byte: 10x3 at 4
        // bits gives (5 + 1) * 3 = 18 bytes.
        int dataLength = (flags & 1) != 0 ? pixelLength : (rowBytes + 1) * height;
        int paletteSize = palette.length / 3;
        // The 80 fixed bytes are the 29-byte template head, the IHDR CRC (4), PLTE length, type
        // and CRC (12), IDAT length, type and CRC (12), the zlib header, stored-block header and
        // Adler-32 (2 + 5 + 4) and IEND (12).
        int size = 80 + dataLength + palette.length;
        if ((flags & 4) != 0 || alpha < 255) {
            // The tRNS chunk costs 12 bytes plus one byte per palette entry, or the 13 template
            // bytes when flag 4 is set with full alpha.
            size += 12;
            if (alpha < 255) {
                size += paletteSize;
            } else {
                ++size;
            }
        }

        byte[] png = new byte[size];
        System.arraycopy(pngData, 0, png, 0, 29);
        // Only the low two bytes of width and height are written, so both must stay below 65536;
        // the upper two come from the template.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bitDepth;
        // The CRC covers the IHDR type and its 13 data bytes, bytes 12 to 28, which end where the
        // template copy stops.
        int pos = writeInt(png, 29, crc32(png, 29, 4 + 13));
        // PLTE chunk
        pos = writeInt(png, pos, palette.length);
        pos = writeInt(png, pos, 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
        if (alpha < 255) {
            // tRNS chunk
            pos = writeInt(png, pos, paletteSize);
            pos = writeInt(png, pos, 1951551059);
            if ((flags & 4) != 0) {
                // Flag 4 makes palette index 0 fully transparent; every other entry gets the
                // shared alpha.
                png[pos++] = 0;
            } else {
                png[pos++] = (byte)alpha;
            }

            for(int entry = 1; entry < paletteSize; ++entry) {
                png[pos++] = (byte)alpha;
            }

            pos = writeInt(png, pos, crc32(png, pos, paletteSize + 4));
        } else if ((flags & 4) != 0) {
            System.arraycopy(pngData, 41, png, pos, 13);
            pos += 13;
        }

        if ((flags & 1) != 0) {
            // IDAT chunk with the pixel data copied as it is
            pos = writeInt(png, pos, pixelLength);
            pos = writeInt(png, pos, 1229209940);
            System.arraycopy(pixels, 0, png, pos, pixelLength);
            pos += pixelLength;
            pos = writeInt(png, pos, crc32(png, pos, 8 + dataLength));
        } else {
            // IDAT chunk holding one stored (uncompressed) zlib block
            pos = writeInt(png, pos, dataLength + 11);
            pos = writeInt(png, pos, 1229209940);
            png[pos++] = 120;
            png[pos++] = -38;
            // Final block, stored without compression.
            png[pos++] = 1;
            // The stored length and its one's complement are little-endian and 16 bits wide, so
            // dataLength must not exceed 65535.
            png[pos++] = (byte)dataLength;
            png[pos++] = (byte)(dataLength >> 8);
            png[pos++] = (byte)(~dataLength);
            png[pos++] = (byte)(~dataLength >> 8);

            for(int row = 0; row < height; ++row) {
                // Filter type 0, so each row is taken as it is.
                png[pos++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }

            // The Adler-32 covers only the raw filter and pixel bytes just written, and writeInt
            // stores it big-endian as zlib expects.
            pos = writeInt(png, pos, adler32(png, pos, dataLength));
            // The IDAT CRC spans the chunk type plus the whole zlib stream.
            pos = writeInt(png, pos, crc32(png, pos, dataLength + 4 + 11));
        }

        // IEND chunk
        System.arraycopy(pngData, 29, png, pos, 12);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Checksum of the length bytes that end just before end, as used by zlib (modulus 65521).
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
     * Standard CRC-32 with the reflected polynomial, computed bit by bit over the length bytes
     * that end just before end.
     */
    private static int crc32(byte[] data, int end, int length) {
        int crc = -1;
        int start = end - length;

        for(int index = start; index < end; ++index) {
            // The & 255 discards the sign extension of the byte.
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
     * Stores value big-endian at pos and returns the position after it.
     */
    public static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte)(value >> 24);
        data[pos++] = (byte)(value >> 16);
        data[pos++] = (byte)(value >> 8);
        data[pos++] = (byte)value;
        return pos;
    }

    public final void setResources(GameResources resources) {
        this.setSettings(resources);
        this.engine = resources;
        this.resize(5);
        this.currentSound = -1;
        // At most 16 players stay prefetched, and cached audio may take up to 131072 bytes.
        this.musicIndex = 16;
        this.dirty = true;
        this.memoryLimit = 131072;
    }

    public final void playSound(int channel, int soundId, int loops, boolean releaseWhenDone, int volume) {
        // Channel 0 is gated by the sound setting and channels 1 and up by the music setting;
        // negative channels play when either is on.
        if (channel != 0 || this.engine.soundOn) {
            if (channel >= 1 && !this.engine.musicOn) {
                return;
            }

            if (this.engine.soundOn || this.engine.musicOn) {
                // Nothing plays while suspended or at volume 0 or below.
                if (!this.paused2 && volume > 0) {
                    try {
                        this.yieldFrame();
                        int slot = this.loadSound(soundId);
                        // Sounds flagged to release are freed by playerUpdate once the shared loop
                        // counter runs out.
                        this.glyphVisible[slot] = releaseWhenDone;
                        // One loop counter is shared by all slots, so the latest call decides when
                        // a releasable sound is freed.
                        this.frameCount2 = loops;
                        this.players[slot].setLoopCount(loops);
                        // At 100 and above the player's own volume is left untouched.
                        if (volume < 100) {
                            try {
                                ((VolumeControl)((Controllable)this.players[slot]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception e) {
                            }
                        }

                        try {
                            this.players[slot].setMediaTime(0L);
                        } catch (Exception e) {
                        }

                        this.players[slot].start();
                        // The start count ranks slots for eviction in prefetchSound; fewest starts
                        // are freed first.
                        ++this.glyphChars[slot];
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    public final void stopAll(int channel) {
        this.frameCount2 = 0;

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

    public final void playerUpdate(Player player, String event, Object eventData) {
        int slot;
        if (event.equals("started")) {
            for(slot = 0; slot < this.count && this.players[slot] != player; ++slot) {
            }

            if (slot < this.count) {
                this.currentSound = this.glyphIndex[slot];
            }
        }

        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            for(slot = 0; slot < this.count && this.players[slot] != player; ++slot) {
            }

            if (slot < this.count) {
                this.currentSound = -1;
                if (this.glyphVisible[slot]) {
                    // A loop count of -1 loops forever, so reaching end of media does not release
                    // the sound.
                    if (event.equals("endOfMedia") && this.frameCount2 == -1) {
                        return;
                    }

                    // Every stop-like event counts down, and the sound is released only once the
                    // counter reaches zero.
                    if (--this.frameCount2 > 0) {
                        return;
                    }

                    this.glyphVisible[slot] = false;
                    this.releaseSound(this.glyphIndex[slot]);
                }
            }
        }

    }

    public final int getCurrentSound() {
        return this.currentSound;
    }

    public final int loadSound(int soundId) throws MediaException, IOException {
        int slot;
        // A sound id already held in a slot reuses that slot, its stream and its player.
        if ((slot = this.findSound(soundId)) == -1) {
            slot = this.allocateSlot();
            this.glyphIndex[slot] = (short)soundId;
            this.glyphChars[slot] = 0;
        }

        if (this.streams[slot] == null) {
            byte[] data;
            int format;
            // Bundled data wins; otherwise the extensions are tried in order and the first
            // resource found sets the format.
            if ((data = GameResources.readBytes(soundId)) != null) {
                format = this.engine.getSoundCount() - 3;
            } else {
                for(format = 0; format < AUDIO_EXTENSIONS.length && (data = GameResources.readResource(GameResources.resourceName(soundId, AUDIO_EXTENSIONS[format]))) == null; ++format) {
                }

                if (data == null) {
                    throw new IOException();
                }
            }

            // tempo totals the bytes of all cached streams and is held against memoryLimit.
            this.tempo += data.length;
            this.streams[slot] = new ByteArrayInputStream(data);
            this.formatIndex[slot] = format;
        }

        // The same byte stream is replayed from its start for each new player.
        this.streams[slot].reset();
        if (this.players[slot] == null) {
            // Format 6 has no MIME type; its bytes are fed to the tone device as a tone sequence.
            if (this.formatIndex[slot] == 6) {
                ByteArrayOutputStream sequence = new ByteArrayOutputStream();

                int read;
                while((read = this.streams[slot].read()) != -1) {
                    sequence.write(read);
                }

                this.players[slot] = Manager.createPlayer("device://tone");
                this.players[slot].realize();
                ToneControl control;
                (control = (ToneControl)((Controllable)this.players[slot]).getControl("ToneControl")).setSequence(sequence.toByteArray());
            } else {
                this.players[slot] = Manager.createPlayer(this.streams[slot], MIME_TYPES[this.formatIndex[slot]]);
            }

            this.players[slot].addPlayerListener(this);
        }

        this.prefetchSound(slot);
        this.resetTimer();
        return slot;
    }

    public final void releaseSound(int soundId) {
        int slot;
        if ((slot = this.findSound(soundId)) != -1) {
            try {
                this.currentSound = -1;
                this.releasePlayer(slot, false);
                if (this.streams[slot] != null) {
                    this.streams[slot].reset();
                    // After reset, available() is the full stream length, so this removes it from
                    // the cached total.
                    this.tempo -= this.streams[slot].available();
                    this.streams[slot] = null;
                }

                // An id of 0 marks the slot free for allocateSlot; count shrinks only when the
                // last slot is freed.
                this.glyphIndex[slot] = 0;
                if (slot == this.count - 1) {
                    --this.count;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void releaseAll() {
        for(int slot = 0; slot < this.glyphIndex.length; ++slot) {
            if (this.glyphIndex[slot] != 0) {
                this.releaseSound(this.glyphIndex[slot]);
            }
        }

    }

    /**
     * Copies only the first count entries; capacity grows by 5 each time allocateSlot fills it.
     */
    private void resize(int newCapacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldVisible = this.glyphVisible;
        short[] oldIndex = this.glyphIndex;
        short[] oldChars = this.glyphChars;
        InputStream[] oldStreams = this.streams;
        int[] oldFormats = this.formatIndex;
        this.players = new Player[newCapacity];
        this.glyphIndex = new short[newCapacity];
        this.glyphVisible = new boolean[newCapacity];
        this.glyphChars = new short[newCapacity];
        this.streams = new InputStream[newCapacity];
        this.formatIndex = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.count);
            System.arraycopy(oldVisible, 0, this.glyphVisible, 0, this.count);
            System.arraycopy(oldIndex, 0, this.glyphIndex, 0, this.count);
            System.arraycopy(oldChars, 0, this.glyphChars, 0, this.count);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.count);
            System.arraycopy(oldFormats, 0, this.formatIndex, 0, this.count);
        }

        this.capacity = newCapacity;
    }

    private int findSound(int soundId) {
        int slot;
        for(slot = 0; slot < this.count && this.glyphIndex[slot] != soundId; ++slot) {
        }

        if (slot < this.count) {
            return slot;
        } else {
            return -1;
        }
    }

    private int allocateSlot() {
        int slot;
        // Reuses the first freed slot before appending a new one.
        for(slot = 0; slot < this.count && this.glyphIndex[slot] > 0; ++slot) {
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
        // 300 and 400 are Player.PREFETCHED and Player.STARTED; such players need nothing more.
        if ((state = this.players[slot].getState()) != 300 && state != 400) {
            // musicVolume counts prefetched players against the cap in musicIndex (16), and tempo
            // counts cached bytes against memoryLimit.
            while(this.musicVolume >= this.musicIndex || this.tempo > this.memoryLimit) {
                int victim = -1;
                int fewestUses = Integer.MAX_VALUE;

                for(int other = 0; other < this.count; ++other) {
                    int otherState;
                    // Normally only prefetched or started players can be freed; over the memory
                    // limit any other player can.
                    if (slot != other && this.players[other] != null && ((otherState = this.players[other].getState()) == 300 || otherState == 400 || this.tempo > this.memoryLimit) && this.glyphChars[other] < fewestUses) {
                        victim = other;
                        fewestUses = this.glyphChars[other];
                    }
                }

                if (victim == -1) {
                    // If nothing can be freed the player is left unprefetched and start will fetch
                    // it itself.
                    return;
                }

                this.releasePlayer(victim, this.dirty);
            }

            try {
                this.players[slot].prefetch();
                ++this.musicVolume;
            } catch (Exception e) {
            }

        }
    }

    private void releasePlayer(int slot, boolean keepPlayer) {
        int state;
        // The prefetched count drops only if this player was counted in it.
        if ((state = this.players[slot].getState()) == 300 || state == 400) {
            --this.musicVolume;
        }

        // Over the memory limit the player is always closed and its cached bytes dropped, whatever
        // the caller asked.
        if (this.tempo > this.memoryLimit) {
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

        if (this.tempo > this.memoryLimit && this.streams[slot] != null) {
            try {
                this.streams[slot].reset();
                this.tempo -= this.streams[slot].available();
                this.streams[slot] = null;
            } catch (Exception e) {
            }
        }

    }

    public final void setVisible(boolean visible) {
        this.isRunning = visible;
    }

    public final void initialize(GameResources resources) {
        this.setResources(resources);
        this.spriteHeights = new int[8];
        this.indexMap = new int[8];
    }

    protected final void reload() {
        this.resetState2();
        this.resourceData = GameResources.loadTable(252);
        this.clearSpriteData();
        this.setVisible(true);
    }

    public final void pushSprite(int first, int second, int third, int fourth) {
        int pos = 4;
        // At most two entries fit in the 12-int array, at 4 and at 8; the second value of the
        // first entry decides whether it is taken.
        if (this.spriteData[5] != 0) {
            pos = 4 + 4;
        }

        this.spriteData[pos++] = first;
        this.spriteData[pos++] = second;
        this.spriteData[pos++] = third;
        this.spriteData[pos] = fourth;
        // spriteData[2] counts the entries pushed.
        ++this.spriteData[2];
    }

    public final void clearSpriteData() {
        if (this.spriteData == null) {
            this.spriteData = new int[12];
        } else {
            for(int index = 0; index < this.spriteData.length; ++index) {
                this.spriteData[index] = 0;
            }

        }
    }

    public final boolean triggerSprite(int index) {
        // Sprite commands work only while the top nibble of mode is 2.
        if ((this.mode & 0xf0000000) != 536870912) {
            return false;
        } else {
            int command;
            // The fourth value of each 4-int entry is its command; 0 means none.
            if ((command = this.spriteData[4 + index * 4 + 3]) == 0) {
                return false;
            } else {
                this.handleCommand(command);
                return true;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final int enterStage(int stage) {
        this.heldKeys = 0L;
        this.frameTime = 0L;
        this.keyDownBits = 0L;
        if ((this.mode & 0xf000) != 8192) {
            this.clearStack();
            this.changeState(8192);
        } else {
            this.clearSpriteData();
        }

        this.bonus2 = stage;
        this.currentFrame = this.loadFrame(stage);
        this.combo = this.currentFrame[3];
        int flags = this.currentFrame[1];
        // Stages with flag 0x1000 are not put on the stack; the stack holds at most 8 stages.
        if ((flags & 0x1000) == 0) {
            this.spriteHeights[this.coins++] = stage;
        }

        if ((this.mode & 0xf0000000) == 536870912) {
            this.setVisible(true);
        }

        return stage;
    }

    public final void popStage() {
        // Both decrements make coins index the previous entry: at depth 3, entry 1 is passed on
        // with its saved selection and the depth becomes 1.
        if (this.coins > 1) {
            --this.coins;
            --this.coins;
            this.setSelection(this.spriteHeights[this.coins], this.indexMap[this.coins]);
        }

    }

    public final void clearStack() {
        this.coins = 0;
    }

    public final void restoreStack(int[] stages, int[] selections) {
        this.clearStack();
        if (selections == null) {
            // Without selections every stored selection is reset to 0.
            for(int index = 0; index < 8; ++index) {
                this.indexMap[index] = 0;
            }
        } else {
            System.arraycopy(selections, 0, this.indexMap, 0, selections.length);
        }

        System.arraycopy(stages, 0, this.spriteHeights, 0, stages.length);
        // Both arrays must hold at most 8 entries, the stack size.
        this.coins = stages.length;
    }

    // The upper bits of the command select the operation, the lower 16 bits are its argument.
    public final void execute(int command) {
        switch(command & ~0xffff) {
            case 65536:
                // The low byte 1 turns on autoPlay.
                this.engine.autoPlay = (command & 0xff) == 1;
                this.elapsedMillis = 0L;
                this.changeState(4098);
                return;
            case 131072:
                this.changeState(command & 0xffff);
                return;
            case 262144:
                this.showScreen(command & 0xffff);
                return;
            case 524288:
                this.popStage();
                return;
            case 1048576:
                if ((command & 0xffff) > 0) {
                    this.combo = command & 0xffff;
                }

                this.setFrame(this.combo);
                return;
            case 2097152:
                this.dropping = true;
                this.elapsed = 0;
                this.changeState(12288);
                return;
            case 4194304:
                if (!this.keyFlagA) {
                    if (this.isPausable()) {
                        this.paused3 = true;
                    } else {
                        this.dropping = true;
                    }
                }

                this.changeState(12288);
                return;
            case 8388608:
                this.shutdown();
                return;
            case 16777216:
                if (this.isPausable() || this.keyFlagA) {
                    // 262244 encodes the 262144 screen opcode with argument 100.
                    this.handleCommand(262244);
                    return;
                }

                this.handleCommand(2097152);
                return;
            case 33554432:
                if (this.keyFlagA) {
                    this.resetState();
                }

                this.engine.endGame();
                this.clearStack();
                this.pressSelect();
                return;
            case 67108864: {
                // The slot number sits in bits 8 to 15 and its value in the low byte.
                int slot = (command & 0xff00) >> 8;
                this.engine.setSlot(slot, this.engine.slotFlag(slot, command & 0xff));
                return;
            }
            default:
                return;
        }

    }

    public final void setFrame(int selection) {
        // Records the choice for the stage on top of the stack and runs that item's command.
        this.indexMap[this.coins - 1] = selection;
        this.handleCommand(this.currentFrame[4 + selection * 4 + 3]);
    }

    /**
     * A frame holds 4 header ints (flags at 1, item count at 2, initial selection at 3) followed
     * by 4 ints per item.
     */
    public final int[] loadFrame(int offset) {
        boolean pausable = false;
        int itemCount = this.resourceData[offset + 2];
        int flags = this.resourceData[offset + 1];
        int length = itemCount * 4 + 4;
        // Flag 0x200 adds 8 more ints at the end, left zero here.
        if ((this.resourceData[offset + 1] & 0x200) != 0) {
            length += 8;
        }

        int extraItems = 0;
        if ((flags & 255) == 2) {
            int bitCount = 0;

            // Counts the set bits of 7 among bits 0 to 4, which gives 3 extra items, or 12 more
            // ints.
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
            if (this.lastEvent != 4097 && (this.mode & 0xf000) != 4096) {
                pausable = this.isPausable();
            }

            System.arraycopy(this.resourceData, offset, frame, 0, 4);
            int source = offset + 4;
            int target = 4;

            for(int item = 0; item < itemCount; ++item) {
                // items that do not apply are left out and reduce the item count
                skip: {
                    int action = this.resourceData[source + 2];
                    switch(action) {
                        case -3:
                            // Dropped items leave the count at frame[2] lower and unused ints at
                            // the end of the array zero.
                            --frame[2];
                            break skip;
                        case -2:
                            if (!this.isEnabled(this.resourceData[source + 1], this.mode, this.lastEvent)) {
                                --frame[2];
                                break skip;
                            }
                            break;
                        case -1:
                            if (!pausable && !this.keyFlagA) {
                                --frame[2];
                                break skip;
                            }
                            break;
                        default:
                            break;
                    }

                    System.arraycopy(this.resourceData, source, frame, target, 4);
                    if (action == -1) {
                        // A kept -1 item gets 0 as its first value while keyFlagA is set, 13
                        // otherwise.
                        frame[target + 0] = this.keyFlagA ? 0 : 13;
                    }

                    target += 4;
                }

                source += 4;
            }
        } else if ((flags & 255) == 2) {
            frame[0] = this.resourceData[offset + 0];
            frame[1] = this.resourceData[offset + 1];
            frame[2] = extraItems + itemCount;
            frame[3] = this.resourceData[offset + 3];
            int written = 0;

            for(int slot = 0; slot < this.engine.slots.length; ++slot) {
                // Slots 0 to 2 and from 5 on become items; slots 3 and 4 are skipped.
                if (slot >= 5 || (7 & 1 << slot) != 0) {
                    frame[4 + written * 4 + 0] = this.engine.slotValue(slot);
                    if ((16 & 1 << slot) > 0) {
                        frame[4 + written * 4 + 3] = 134217728 | slot << 8;
                    } else {
                        frame[4 + written * 4 + 3] = 67108864 | slot << 8;
                    }

                    ++written;
                }
            }

            if (itemCount > 0) {
                System.arraycopy(this.resourceData, offset + 4, frame, 4 + written * 4, itemCount * 4);
            }
        } else {
            // Any other frame type is copied raw, clipped at the end of the table.
            System.arraycopy(this.resourceData, offset, frame, 0, Math.min(length, this.resourceData.length - offset));
        }

        return frame;
    }
}
