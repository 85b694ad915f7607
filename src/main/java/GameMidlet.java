import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet {

    /** Resource file name */
    private static final String RESOURCE_FILE = "/res.raw";

    /** Command that loads a sprite bank */
    private static final int CMD_LOAD_SPRITE = 0xA0200;

    /** Command that loads a font */
    private static final int CMD_LOAD_FONT = 0xA0201;

    /** Record store name of the entries table */
    private String entryStore;

    /** Record store name of the state slots */
    private String stateStore;

    protected static GameScreen canvas;
    public static Display display;
    /** Cleared after a record has been written */
    boolean dirty;
    /** Slots stored in the state record store */
    private byte[][] stateArray;

    /** Boolean shortcuts for stateBytes entries */
    boolean effectsEnabled;
    boolean vibrationEnabled;
    boolean soundEnabled;
    boolean musicEnabled;

    /** locale props file path, must correspond with locale */
    public String localeIniPath;
    public String locale;
    
    int cacheSize,  blockSize;
    String[] cacheStrings;
    short[] cacheKeys;
    int cacheCount,  cacheHead;
    byte[] stateBytes;
    boolean audioEnabled = true;

    /** Resource file path */
    static String resourcePath;

    /** Current sub-resource length, set after each successful openSubResource() */
    static int resourceLength;

    /** Flags mask of the last loaded sub-resource */
    static int resourceFlags;

    /** Binary data of the resource file */
    static byte[] resourceData;

    /** Index passed to the last loadResource() */
    private static int resourceIndex;

    static long randomSeed;

    /** suspended activity - used by fullscreen display */
    protected boolean paused;

    /** entries table */
    private int entryCount;
    private int[] entryIds;
    private int[] entryScoreCounts;
    private String lastEntryName;

    private String[][] entryNames;
    private int[][][] entryData;

    public static int[] commandTable;
    public static Image[][] imageBanks;
    public static int[][] imageOffsets;
    static int spriteAlpha;

    static int[] textIndexes;
    static int[] textHeights;
    static int[][] textWidths;

    static String[] textStrings;

    private static Font[] fonts;
    private static int fontCount;
    private static String[] stringNames;
    private static int stringCount;

    public boolean altAudioEnabled;

    static {
        System.gc();
        randomSeed = System.currentTimeMillis();
        spriteAlpha = 0xff;
    }

    public void onInit() {
    }

    public static InputStream openResource(String path) {
        // Paths resolve through the MIDlet's own class, so they must be absolute with a leading "/".
        return GameMidlet.class.getResourceAsStream(path);
    }

    public void initHooks() {
        onInit();
    }

    /**
     * Restore application state for records table
     *
     * @param states
     */
    public void restoreState(byte[] states) {
        // Runs from the last index down, so index 0 is applied after 1. If both were saved as on,
        // 0 stays on and 1 is cleared.
        for (int i = states.length - 1; i >= 0; i--) {
            setState(i, states[i]);
        }
    }

    /**
     * Set state, the state change callback handler: this method can be overrided for
     * correct handling of state variables changes
     *
     * @param index Index in state variables array
     * @param value New state value
     */
    public void setState(int index, int value) {
        stateBytes[index] = (byte) value;
        boolean valueTrue = value != 0;
        switch (index) {
            case 0:
                effectsEnabled = valueTrue;
                // Indices 0 and 1 exclude each other: turning one on turns the other off. The
                // recursion ends because the nested call passes 0.
                if (valueTrue && musicEnabled) {
                    setState(1, 0);
                }
                if (!valueTrue) {
                    canvas.stopAll(1);
                }
                break;
            case 1:
                musicEnabled = valueTrue;
                if (valueTrue && effectsEnabled) {
                    setState(0, 0);
                }
                if (!valueTrue) {
                    canvas.stopAll(0);
                }
                break;
            case 2:
                vibrationEnabled = valueTrue;
                break;
            case 3:
                soundEnabled = valueTrue;
                canvas.setChannelEnabled(0, valueTrue);
                break;
            case 4:
                canvas.setSoundLevel(value);
                break;
        }
    }

    public final int getState(int index) {
        return stateBytes[index];
    }

    /**
     * Defaults: 0 and 1 off, 2 and 3 on, 4 (sound level) 100, any higher index 0.
     */
    public byte defaultState(int index) {
        if (index == 4) {
            return 100;
        }
        if (index == 0 || index == 1) {
            return 0;
        }
        if (index < 5) {
            return 1;
        }
        return 0;
    }

    /**
     * If variable at this index in state table is switched off (zero, false)
     * the state is off
     *
     * @param index Index of state variable
     * @param unused not used
     * @return 1 is not-state (state variable at index is in off state), 0 when normal
     */
    public int isStateOff(int index, int unused) {
        return getState(index) == 0 ? 1 : 0;
    }

    /**
     * Examples: slots 0..3 give 3..6, slot 4 gives 51, slot 7 gives 1.
     */
    public final int slotToId(int slot) {
        if (slot == 4) {
            return 51;
        }
        if (slot < 5) {
            return 3 + slot;
        }
        return -1 + (slot - 5);
    }

    /**
     * Checks that a resource exists in the distribution pack
     *
     * @param path path of the resource
     * @return path if resource exists or null
     */
    String resourceExists(String path) {
        return openResourceStream(path) != null ? path
                : null;
    }

    /**
     * Makes full resource path from given resource id and extension
     *
     *
     * @param resourceId ID of sub-resource
     * @param extension Extension of sub-resource file
     * @return Full path of sub-resource file
     */
    public static final String buildResourcePath(int resourceId, String extension) {
        // Example: id 253 with "png" gives "/_FD.png".
        return (new StringBuffer()).append("/_").append(Integer.toHexString(resourceId).toUpperCase()).append(".").append(extension).toString();
    }

    /**
     * Finds the sr.ini file matching the current locale
     */
    protected void loadLocale() {
        // Lookup order for locale "en-us": "/sr_en-us.ini", then "/sr_en.ini", then "/sr.ini". A
        // locale already chosen is kept, and the texts cached in another language are dropped.
        clearCache();
        if (locale == null && (locale = System.getProperty("microedition.locale")) == null) {
            locale = "";
        }
        locale = locale.toLowerCase();
        if ((localeIniPath =
                resourceExists("/sr_" + locale + ".ini")) != null) {
            return;
        }
        if (locale.length() > 2 && (localeIniPath =
                resourceExists("/sr_" + locale.substring(0, 2) + ".ini")) != null) {
            return;
        }
        if ((localeIniPath =
                resourceExists("/sr.ini")) != null) {
            return;
        }
    }

    public void initCache(int cacheSize_, int blockSize_) {
        cacheSize = cacheSize_;
        blockSize = blockSize_;
        cacheStrings = new String[cacheSize_];
        cacheKeys = new short[cacheSize_];
        for (int idx = 0; idx < cacheKeys.length; idx++) {
            cacheKeys[idx] = -1;
        }
        cacheHead = 0;
        cacheCount = 0;
    }

    public void clearCache() {
        for (int i = 0; i < cacheCount; i++) {
            cacheStrings[i] = null;
        }
        cacheHead = 0;
        cacheCount = 0;
    }

    public String loadText(int strId) {
        // First call sets up a 50-entry cache in blocks of 10 and picks the locale file. If no
        // file is found, localeIniPath stays null, so each call repeats this and resets the cache.
        if (localeIniPath == null) {
            initCache(50, 10);
            loadLocale();
        }
        // When the cache is full, the search starts blockSize entries before cacheHead. Example:
        // size 50, block 10, head 7 starts at 47. The search wraps at the array end or at an
        // unused (-1) key.
        int idx = cacheCount == cacheSize
                ? (cacheHead + cacheSize - blockSize) % cacheSize
                : 0,
                count = cacheCount;
        // search the cache
        while (count-- > 0) {
            if (cacheKeys[idx] == strId) {
                return cacheStrings[idx];
            }
            if (++idx >= cacheSize || cacheKeys[idx] == -1) {
                idx = 0;
            }
        }
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(localeIniPath));
            int blockOffset, languageCount;
            languageCount = dis.readInt();
            String currentLanguage;
            boolean found = false;
            // language table: name and offset of its block
            int off = 4, i = 0;
            do {
                currentLanguage = dis.readUTF();
                blockOffset = dis.readInt();
                off += 4 + currentLanguage.length() + 2;
            } while (++i < languageCount && !locale.startsWith(currentLanguage));
            // Skips from the end of the language table to the chosen block. Example: offset 20
            // after 14 header bytes skips 6.
            dis.skip(blockOffset - off);
            int key;
            String str = null;
            // The block holds keyCount key/string pairs after a second int that is read and
            // ignored.
            int keyCount = dis.readInt();
            dis.readInt();
            // Strings are cached a whole block at a time: strId 23 with blockSize 10 loads keys
            // 20..29. Keys must be ascending, since the scan stops at the first key past lastKey.
            int firstKey = (strId / blockSize) * blockSize, lastKey = firstKey + blockSize - 1;
            for (i = 0; i < keyCount; i++) {
                key = dis.readInt();
                if (key > lastKey) {
                    break;
                }
                str = dis.readUTF();
                if (key >= firstKey) {
                    // store the whole block in the cache
                    cacheStrings[cacheHead] = str;
                    cacheKeys[cacheHead] = (short) key;
                    if (key == strId) {
                        idx = cacheHead;
                        found = true;
                    }
                    // Ring buffer: once every entry is used, new strings overwrite the oldest
                    // ones.
                    if (++cacheHead == cacheSize) {
                        cacheHead = 0;
                    }
                    if (cacheCount < cacheSize) {
                        cacheCount++;
                    }
                }
            }
            dis.close();
            dis = null;
            return found ? cacheStrings[idx] : null;
        } catch (Exception err) {
            return null;
        }
    }

    public void loadStates() {
        stateArray = new byte[3][];
        entryStore = "RSHS7";
        stateStore = "RSAD8";
        try {
            DataInputStream dis = openRecordStream(stateStore);
            if (dis != null) {
                // Format: int slot count, then per slot an int length and that many bytes. A
                // length of 0 leaves the slot null. An exception keeps the slots read up to that
                // point.
                int slotCount = dis.readInt(),
                        blockLength = 0;
                byte[] block;
                for (int i = 0; i < slotCount; i++) {
                    blockLength = dis.readInt();
                    if (blockLength > 0) {
                        block = new byte[blockLength];
                        dis.readFully(block, 0, blockLength);
                        stateArray[i] = block;
                    }
                }
            }
        } catch (Exception err) {
        }
        // Runs after the try, so a missing or short store still ends in default state bytes.
        byte[] b = getSlot(-2);
        if (b != null) {
            // The shot count is two bytes, low byte first, as written by destroyApp.
            canvas.shotCount = (b[0] & 0xff) | ((b[1] & 0xff) << 8);
        }
        stateBytes = getSlot(-1);
        if (stateBytes == null) {
            stateBytes = new byte[5];
            for (int i = 0; i < stateBytes.length; i++) {
                stateBytes[i] = defaultState(i);
            }
        }
        // The slot holds the stateBytes array itself, so later setState changes are included when
        // states are saved.
        setSlot(-1, stateBytes, false);
        restoreState(stateBytes);
        applySound();
        try {
            loadEntries();
        } catch (IOException ioErr) {
        }
    }

    public void applySound() {
        if (audioEnabled) {
            // With audio allowed, sound mode 1 is switched on when neither 0 nor 1 is on.
            // Otherwise both are forced off.
            if (getState(0) != 1 && getState(1) != 1) {
                setState(1, 1);
            }
        } else {
            setState(0, 0);
            setState(1, 0);
        }
    }

    /**
     * Slots -2..0 map to stateArray 0..2. Slot -2 holds the shot count and slot -1 the state
     * bytes.
     */
    public void setSlot(int slot, byte[] data, boolean save) {
        stateArray[slot + 2] = data;
        if (save) {
            saveStates();
        }
    }

    public byte[] getSlot(int slot) {
        return stateArray[slot + 2];
    }

    public byte[] readRecord(String name) {
        // record store names are limited to 32 characters
        if (name.length() > 32)
        {
            name = name.substring(0, 32);
        }
        try {
            // Only the first enumerated record is used. A missing or empty store gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte[] data = re.nextRecord();
                store.closeRecordStore();
                return data;
            } else {
                store.closeRecordStore();
                return null;
            }
        } catch (Exception error) {
            return null;
        }
    }

    public DataInputStream openRecordStream(String name) {
        byte[] b = readRecord(name);
        if (b != null) {
            return new DataInputStream(new ByteArrayInputStream(b));
        } else {
            return null;
        }
    }

    public void writeRecord(String name, byte[] data) {
        // record store names are limited to 32 characters
        if (name.length() > 32)
        {
            name = name.substring(0, 32);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int record = -1;
            if (store.getNumRecords() > 0) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                record = re.nextRecordId();
                re.destroy();
            }
            // The new record is added before the old one is deleted, so a failure in between still
            // leaves one copy. dirty is cleared only when every step succeeds.
            store.addRecord(data, 0, data.length);
            if (record != -1) {
                store.deleteRecord(record);
            }
            store.closeRecordStore();
            dirty = false;
        } catch (Exception error) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex0) {
            }
        }
    }

    public void resetData() {
        try {
            RecordStore.deleteRecordStore(stateStore);
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore(entryStore);
        } catch (Exception e) {
        }
        // Both stores are gone at this point, so loadEntries leaves an empty table and the state
        // bytes get their defaults.
        for (int i = stateArray.length - 1; i >= 0; i--) {
            stateArray[i] = null;
        }
        try {
            loadEntries();
        } catch (Exception err) {
        }
        for (int i = stateBytes.length - 1; i >= 0;
                i--) {
            stateBytes[i] = defaultState(i);
        }
        setSlot(-1, stateBytes, false);
        restoreState(stateBytes);
        applySound();
    }

    /**
     * Save the state slots to RMS
     */
    public void saveStates() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] block;
            // Same layout that loadStates reads back.
            dos.writeInt(stateArray.length);
            for (int i = 0; i < stateArray.length; i++) {
                block = stateArray[i];
                if (block == null) {
                    dos.writeInt(0);
                } else {
                    dos.writeInt(block.length);
                    dos.write(block);
                }
            }
            block = null;
            writeRecord(stateStore, baos.toByteArray());
            baos = null;
            dos = null;
        } catch (Exception err) {
        }
    }

    /**
     * Load image from a PNG resource or, failing that, from sub-resource data
     *
     * @param tag Resource tag of the image
     * @return Loaded image
     * @throws IOException If can't load image resource
     */
    public static Image loadImage(int tag)
            throws IOException {
        try {
            // A standalone PNG takes precedence. Otherwise the sub-resource bytes are decoded, and
            // IOException is thrown if neither exists.
            Image image = Image.createImage(buildResourcePath(tag, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
        }
        byte[] imgSrc = loadBytes(tag);
        if (imgSrc != null) {
            return Image.createImage(imgSrc, 0, imgSrc.length);
        }
        throw new IOException();
    }

    public static byte[] readBytes(String path) {
        try {
            DataInputStream dis = new DataInputStream(openResourceStream(path));

            // ".raw" resources start with a 4-byte length. Others are read to the end. Any
            // failure, including a missing resource, returns null.
            if (path.endsWith(".raw")) {
                byte[] data;
                data = new byte[dis.readInt()];
                dis.readFully(data);
                dis.close();
                dis = null;
                return data;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int theByte;
            while ((theByte = dis.read()) != -1) {
                bos.write(theByte);
            }
            dis.close();
            dis = null;
            return bos.toByteArray();
        } catch (Throwable err) {
            return null;
        }
    }

    public static InputStream openResourceStream(String path) {
        return openResource(path);
    }

    int getResourceFlags() {
        return resourceFlags;
    }

    public static void loadResource(int number) {
        releaseResource();
        // Every number reads the same file. The number is kept so openSubResource can reload with
        // it.
        resourceIndex = number;
        resourcePath = RESOURCE_FILE;
        resourceData = readBytes(RESOURCE_FILE);
    }

    /**
     * Releases the loaded resource file data
     */
    public static void releaseResource() {
        resourceData = null;
        System.gc();
    }

    /**
     * Get sub-resource as a stream, this method use resourceLength and
     * resourceFlags internal to mark actual sub-resource length and flags
     *
     * @param id
     * @return sub-resource data stream or null if failed
     */
    public static DataInputStream openSubResource(int id) {
        try {
            if (resourceData == null) {
                // Loads the resource file on demand, reusing the last index or 1.
                int number = 1;
                if (resourceIndex != 0) {
                    number = resourceIndex;
                }
                loadResource(number);
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
            // The first byte is the entry count. Ids are compared as unsigned single bytes, so an
            // id above 255 never matches and null is returned.
            int count = dis.read() & 0xff;
            int offset = 0,
                    size = 0,
                    flags = 0,
                    read = 0,
                    idx;
            // table entries are 10 bytes: id, flags, offset, size
            do {
                read++;
                idx = dis.readByte() & 0xff; // index
                if (id == idx) {
                    flags = dis.readByte() & 0xff; // flags
                    offset = dis.readInt(); // offset
                    size = dis.readInt(); // size
                    break;
                }
                dis.skip(9L);
            } while (read < count);
            if (id != idx) {
                return null;
            }
            // The matching entry leaves the stream at 1 + read*10 bytes. Skipping the remaining
            // entries plus offset lands on the data, because offsets count from the end of the
            // table. Example: 3 entries, match on the second, offset 0 gives position 21 plus a
            // skip of 10, so the data starts at byte 31.
            dis.skip((count - read) * 10 + offset);

            resourceLength = size;

            resourceFlags = flags;
            return dis;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Get binary data from sub-resource as integers array
     *
     * @param id of sub-resource
     * @return Data of sub-resource
     */
    public static int[] loadIntArray(int id) {
        byte[] bytes = loadBytes(id);
        if (bytes == null) {
            return null;
        }
        // Big-endian ints. Bytes past a multiple of 4 are ignored, so 10 bytes give 2 ints.
        int[] values = new int[bytes.length >> 2];
        int value;
        int pos;
        pos = ((values.length - 1) << 2);
        for (int i = values.length - 1; i >= 0; i--) {
            value = (bytes[pos] & 0xff) << 24;
            value |= (bytes[pos + 1] & 0xff) << 16;
            value |= (bytes[pos + 2] & 0xff) << 8;
            value |= (bytes[pos + 3] & 0xff);
            values[i] = value;
            pos -= 4;
        }
        return values;
    }

    /**
     * Get binary data from sub-resource as bytes array
     *
     * @param tag of sub-resource
     * @return Data of sub-resource
     */
    public static byte[] loadBytes(int tag) {
        try {
            if (resourceData != null) {
                int records = (resourceData[0] & 0xff);
                int pos = 1,
                        read = 0;
                int index, flags, offset, size;
                do {
                    index = resourceData[pos] & 0xff;
                    flags = resourceData[pos + 1] & 0xff;
                    offset = ((resourceData[pos + 2] & 0xff) << 24)
                            | ((resourceData[pos + 3] & 0xff) << 16)
                            | ((resourceData[pos + 4] & 0xff) << 8)
                            | (resourceData[pos + 5] & 0xff);
                    size = ((resourceData[pos + 6] & 0xff) << 24)
                            | ((resourceData[pos + 7] & 0xff) << 16)
                            | ((resourceData[pos + 8] & 0xff) << 8)
                            | (resourceData[pos + 9] & 0xff);
                    read++;
                    pos += 10;
                } while (read < records && tag != index);
                if (tag == index) {
                    resourceFlags = flags;
                    byte[] block = new byte[size];
                    if ((resourceFlags & 0x80) != 0) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
                        dis.skip(pos + (records - read) * 10 + offset);
                        unpackRle(block, dis);
                        return block;
                    }
                    // pos already points past the matched entry, so pos + (records - read)*10 +
                    // offset equals 1 + records*10 + offset. This is the same data start that
                    // openSubResource computes.
                    System.arraycopy
                            (resourceData, pos + ((records - read) * 10 + offset),
                            block, 0, size);
                    return block;
                }
            } else {
                DataInputStream inputStream = openSubResource(tag);
                if (inputStream != null) {
                    byte[] block = new byte[resourceLength];
                    if ((resourceFlags & 0x80) != 0) {
                        unpackRle(block, inputStream);
                    } else {
                        inputStream.readFully(block);
                    }

                    inputStream.close();
                    return block;
                }
            }
            // try resource_path
            return readBytes(buildResourcePath(tag, "raw"));
        } catch (IOException err) {
            return null;
        }
    }

    private static void unpackRle(byte[] block, DataInputStream inputStream)
            throws IOException {
        // The stream starts with the unpacked length. A control byte b > 0 repeats the next byte b
        // times, and b < 0 copies -b literal bytes. A zero control reads no data and leaves length
        // unchanged. A run is at most 127 bytes, since the control is a signed byte.
        int length = inputStream.readInt();
        byte b, v;

        int curIdx = 0;

        while (length > 0) {
            b = inputStream.readByte();
            if (b > 0) {
                // run of one repeated byte
                v = inputStream.readByte();
                for (int i = 0; i < b; i++) {
                    block[curIdx++] = v;
                }
            } else if (b < 0) {
                // literal bytes
                b = (byte) (-b);
                inputStream.read(block, curIdx, b);
                curIdx += b;
            }

            length -= b;
        }
    }

    public static void setSeed(long seed) {
        randomSeed = seed;
    }

    public static int nextRandom(int p) {
        randomSeed = randomSeed * 1091289595L + 2542161L;
        // Takes bits 16–31 of the seed and scales them into 0..p-1 for positive p. Example: 32768
        // with p=10 gives 5.
        return (int) (((randomSeed >> 16) & 0xffffL) * p / 65536L);
    }

    public void startApp() {
        // A later startApp resumes the existing canvas instead of building a new one.
        if (canvas != null) {
            paused = true;
            canvas.startThread();
            canvas.showNotify();
            return;
        }
        try {
            canvas = createCanvas();
        } catch (Exception err) {
            return;
        }
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.startThread();
        canvas.changeState(4096);
    }

    public void pauseApp() {
        if (canvas != null) {
            paused = true;
            canvas.hideNotify();
            canvas.releaseAll();
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        canvas.hideNotify();
        canvas.stopThread();
        try {
            // The shot count is saved low byte first, the order loadStates reads.
            setSlot(-2, new byte[]{
                        (byte) (canvas.shotCount & 0xff),
                        (byte) ((canvas.shotCount >> 8) & 0xff)
                    }, false);
            saveStates();
            canvas.yieldFrame();
        } catch (Exception err) {
        }
        canvas = null;
        notifyDestroyed();
    }

    /**
     * Load entries table from RecordStore
     */
    public void loadEntries()
            throws IOException {
        entryIds = new int[4];
        entryScoreCounts = new int[4];
        entryNames = new String[4][3];
        entryData = new int[4][3][];
        entryCount = 0;
        DataInputStream dis = openRecordStream(entryStore);
        if (dis == null) {
            return;
        }
        lastEntryName = dis.readUTF();
        entryCount = dis.readByte();
        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
            entryIds[entryIndex] = dis.readByte();
            entryScoreCounts[entryIndex] = dis.readByte();
            for (int rank = 0; rank < entryScoreCounts[entryIndex]; rank++) {
                entryNames[entryIndex][rank] = dis.readUTF();
                int valueCount = dis.readInt();
                entryData[entryIndex][rank] = new int[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    entryData[entryIndex][rank][i] = dis.readInt();
                }
            }
        }
    }

    /**
     * Save entries table to RecordStore
     */
    public void saveEntries()
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Nothing is written until addScore has set a name.
        if (lastEntryName == null) {
            return;
        }
        dos.writeUTF(lastEntryName);
        // Entry ids and score counts are written as single bytes, in the layout loadEntries reads.
        dos.writeByte(entryCount);
        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
            dos.writeByte(entryIds[entryIndex]);
            dos.writeByte(entryScoreCounts[entryIndex]);
            for (int i = 0; i < entryScoreCounts[entryIndex]; i++) {
                dos.writeUTF(entryNames[entryIndex][i]);
                int valueCount = entryData[entryIndex][i].length;
                dos.writeInt(valueCount);
                for (int j = 0; j < valueCount; j++) {
                    dos.writeInt(entryData[entryIndex][i][j]);
                }
            }
        }
        writeRecord(entryStore, baos.toByteArray());
    }

    private int findEntry(int id, boolean create) {
        for (int idx = 0; idx < entryCount; idx++) {
            if (entryIds[idx] == id) {
                return idx;
            }
        }
        // At most 4 entries. A new id takes the next free index.
        if (create && entryCount < 4) {
            entryIds[entryCount] = id;
            return entryCount++;
        }
        return -1;
    }

    /**
     * Number of scores stored for an entry
     *
     * @param id
     * @return score count, 0 if the entry doesn't exist
     */
    public int getScoreCount(int id) {
        int idx = findEntry(id, false);
        return (idx == -1) ? 0 : entryScoreCounts[idx];
    }

    public String getEntryName(int id, int rank) {
        int idx = findEntry(id, false);
        return (idx == -1) ? null : entryNames[idx][rank];
    }

    public int[] getEntryData(int id, int rank) {
        int idx = findEntry(id, false);
        return (idx == -1) ? null : entryData[idx][rank];
    }

    /**
     * Find the rank of a score
     *
     * @param id
     * @param score
     * @return slot where the value belongs, -1 if none
     */
    public int findScoreRank(int id, int score) {
        if (score == 0) {
            return -1;
        }
        // Passing true may create the entry even when no slot is then found.
        int idx = findEntry(id, true);
        if (idx == -1) {
            return -1;
        }
        int slot = 0;
        // Scores are kept in descending order of their first value. A new value goes before the
        // first score whose value is not greater. A value of 0 is rejected.
        while (slot < entryScoreCounts[idx] && score < entryData[idx][slot][0]) {
            slot++;
        }
        if (slot >= 3) {
            return -1;
        }
        return slot;
    }

    public int addScore(int id, String entryName, int[] values) {
        lastEntryName = entryName;
        int idx = findEntry(id, true);
        int rank = findScoreRank(id, values[0]);
        if (rank == -1) {
            return -1;
        }
        if (entryScoreCounts[idx] < 3) {
            entryScoreCounts[idx]++;
        }
        // shift scores
        String[] names = entryNames[idx];
        int[][] rows = entryData[idx];
        // When three scores are already stored, the last one is dropped by the shift.
        for (int i = 2; i > rank; i--) {
            names[i] = names[i - 1];
            rows[i] = rows[i - 1];
        }
        names[rank] = entryName;
        rows[rank] = new int[values.length];
        System.arraycopy(values, 0, rows[rank], 0, values.length);
        canvas.recordEntry(values[0]);
        return rank;
    }

    /**
     * Allocates image banks, loads the command table and resets text tables
     */
    public static void initTables() {
        allocateBanks(32);
        commandTable = loadIntArray(253);
        resetTables();
    }

    public static void allocateBanks(int bankCount) {
        imageOffsets = new int[bankCount][];
        imageBanks = new Image[bankCount][];
    }

    private static int findFreeBank() {
        for (int i = 0; i < imageBanks.length; i++) {
            if (imageBanks[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a sprite sub-resource into a free image bank
     *
     * @param imgId sprite sub-resource id
     * @param paletteId palette sub-resource id, negative if none
     * @param flags command flags
     * @return bank index or -1 on failure
     */
    public static int loadSprite(int imgId, int paletteId, int flags) {
        int count = 0;
        byte[] pal = null;
        byte[] buffer = null;
        if (imgId < 0) {
            return -1;
        }
        if (paletteId >= 0) {
            DataInputStream dis = new DataInputStream(openSubResource(paletteId));
            try {
                // The first palette byte is the colour count minus one, and each colour is 3
                // bytes. Example: 15 gives 48 bytes.
                pal = new byte[(dis.read() + 1) * 3];
                dis.read(pal, 0, pal.length);
            } catch (Exception ignore) {
            }
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
        DataInputStream dis = new DataInputStream(openSubResource(imgId));
        Image[] imgSet;
        int[] offsets;
        try {
            // Header fields are big-endian 16-bit flags, width and height, then a format byte. Its
            // high nibble is the record type and its low nibble the bits per pixel.
            int imageFlags = dis.read() << 8 | dis.read();
            int width = dis.read() << 8 | dis.read();
            int height = dis.read() << 8 | dis.read();
            // image format data
            int format = dis.read();
            int bitsPerPixel = format & 0x0F;
            dis.read(); // palette length
            int records = dis.read();
            int py = dis.read();
            dis.read(); // center x
            dis.read(); // center y
            dis.read();
            // Room for records*py images, with an x,y offset pair for each in offsets.
            imgSet = new Image[records * py];
            offsets = new int[imgSet.length << 1];
            byte[] pixels = new byte[width * height];
            for (int record = 0; record < records; record++) {
                switch (format & 0xF0) {
                    case 0x10: {
                        int offsetX = dis.read();
                        int offsetY = dis.read();
                        int frameWidth = width - dis.read();
                        int frameHeight = height - dis.read();
                        int frameIndex = dis.read();
                        dis.read();
                        int packedLength = dis.read() << 8 | dis.read();
                        if (buffer == null || buffer.length < packedLength) {
                            buffer = new byte[packedLength];
                        }
                        dis.read(buffer, 0, packedLength);
                        unpackTile(pixels, buffer, bitsPerPixel);
                        // With py > 1 the frame is decoded but neither stored nor counted.
                        if (py > 1) {
                            break;
                        }
                        // Flag 0x1000 hands the first decoded frame to fillHeader and returns -1
                        // without taking a bank.
                        if ((imageFlags & 0x1000) != 0) {
                            canvas.fillHeader(width, height, pixels, pal);
                            return -1;
                        }
                        offsets[count << 1] = offsetX;
                        offsets[(count << 1) + 1] = offsetY;
                        // An image is created only when the record's frame index equals its
                        // position. Otherwise the entry stays null but still takes its place in
                        // count.
                        if (frameIndex == record) {
                            imgSet[count] = canvas.createPngImage
                                    (frameWidth, frameHeight, 8,
                                    pixels, frameWidth * frameHeight,
                                    pal, spriteAlpha,
                                    imageFlags);
                        }
                        count++;
                        break;
                    }
                    case 0x20: {
                        // embedded PNG data
                        int pngLength = dis.readInt();
                        offsets[count << 1] = 0;
                        offsets[(count << 1) + 1] = 0;
                        if (buffer == null || buffer.length < pngLength) {
                            buffer = new byte[pngLength];
                        }
                        dis.read(buffer, 0, pngLength);
                        imgSet[count] = Image.createImage(buffer, 0, pngLength);
                        count++;
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            return -1;
        }
        try {
            dis.close();
        } catch (Exception ignored) {
        }
        // store into cached array
        int bank = findFreeBank();
        imageBanks[bank] = imgSet;
        imageOffsets[bank] = offsets;
        return bank;
    }

    public static void unpackTile(byte[] pixels, byte[] packed, int bitDepth) {
        unpackRows(pixels, 0, packed, bitDepth);
    }

    /**
     * Decodes run-length packed pixel data: a code table and a run length
     * table followed by the pixel bytes
     *
     * @param pixels destination pixels
     * @param offset start offset in destination
     * @param packed packed data
     * @param bitDepth bits per pixel of the image
     */
    public static void unpackRows(byte[] pixels, int offset,
            byte[] packed, int bitDepth) {
        int z;
        int codePos, runPos;
        int destPos;
        int dataPos, runLength;
        int code;
        destPos = offset;
        codePos = 2;
        // The header is a 2-byte big-endian count N. Codes sit at bytes 2..N+1, run lengths at
        // N+2..2N+1, and pixel data follows. Example: N=3 puts codes at 2–4, runs at 5–7 and data
        // from 8. Decoding stops at the first run length of 0, not after N codes.
        runPos = codePos + ((0xff & packed[0]) << 8 | 0xff & packed[1]);
        dataPos = runPos + ((0xff & packed[0]) << 8 | 0xff & packed[1]);
        while (true) {
            code = packed[codePos++] & 0xff;
            runLength = packed[runPos++] & 0xff;
            if (runLength <= 0) {
                return;
            }
            switch (code) {
                case 0: // literal bytes
                    for (z = 0; z < runLength; z++) {
                        pixels[destPos++] = (byte) (packed[dataPos++] & 0xff);
                    }
                    break;
                case 1: // repeated byte
                    int data = packed[dataPos++] & 0xff;
                    for (z = 0; z < runLength; z++) {
                        pixels[destPos++] = (byte) data;
                    }
                    break;
                // Any other code consumes a run length but writes nothing and leaves the
                // destination offset unchanged.
                default:
            }
        }
    }

    /**
     * Runs a load command from the command table once
     *
     * @param token offset of the command in commandTable
     */
    public static void runCommand(int token) {
        if (token < 0) {
            return;
        }
        // Command record layout: [0] opcode; [1] argument, replaced by the font index for system
        // fonts; [2] palette id; [3] flags, bit 0 meaning loaded; [6] string index; [7] and [8]
        // bank; [9] use counter.
        int opcode = commandTable[token];
        int arg1 = commandTable[token + 1];
        int flags = commandTable[token + 3];
        // The counter is bumped on every call, including calls for commands already loaded.
        commandTable[token + 9]++;
        if ((flags & 1) != 0) {
            return;
        }
        switch (opcode) {
            case CMD_LOAD_SPRITE: {
                int bank = loadSprite(arg1, commandTable[token + 2], flags);
                commandTable[token + 3] |= 1;
                commandTable[token + 7] = bank;
                commandTable[token + 8] = bank;
                break;
            }
            case CMD_LOAD_FONT:
                if ((flags & 0x100) != 0) {
                    // bitmap font: sprite bank plus character string
                    int bank = loadSprite(arg1, commandTable[token + 2], flags);
                    commandTable[token + 3] |= 1;
                    commandTable[token + 8] = bank;
                    // A bitmap font's character string sits in the sub-resource whose id is one
                    // below the sprite's.
                    DataInputStream dis = openSubResource(arg1 - 1);
                    try {
                        stringNames[stringCount] = dis.readUTF();
                        commandTable[token + 6] = stringCount++;
                        dis.close();
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }
                commandTable[token + 1] = createFont(arg1);
                commandTable[token + 3] |= 1;
                break;
            default:
                break;
        }
        System.gc();
    }

    static final void resetTables() {
        textIndexes = new int[4];
        textWidths = new int[4][];
        textHeights = new int[4];
        textStrings = new String[4];
        fonts = new Font[8];
        stringNames = new String[8];
        fontCount = 0;
        stringCount = 0;
    }

    /**
     * Loads a bitmap text description into a free text slot
     *
     * @param id sub-resource id
     * @return slot index or -1 on failure
     */
    public static final int loadTextFont(int id) {
        DataInputStream dis = openSubResource(id);
        int slot;
        // A slot is free while its textStrings entry is null. There are at most 4 slots.
        for (slot = 0; slot < 4 && textStrings[slot] != null; slot++) {
        }
        if (slot >= 4) {
            return -1;
        }
        try {
            int token = dis.readInt();
            runCommand(token);
            textIndexes[slot] = token;
            String chars = dis.readUTF();
            textStrings[slot] = chars;
            Image[] images = imageBanks[commandTable[token + 7]];
            textWidths[slot] = new int[chars.length() + 1];
            // Width 0 is the space width. Entry i+1 is character i's advance: the fixed width when
            // not negative, else its image width, plus spacing. Spaces are at least width 0.
            textWidths[slot][0] = dis.readByte() & 0xff;
            textHeights[slot] = dis.readByte() & 0xff;
            byte charSpacing = dis.readByte();
            byte fixedWidth = dis.readByte();
            for (int i = 0; i < chars.length(); i++) {
                textWidths[slot][i + 1] = (fixedWidth > -1 ? fixedWidth : images[i].getWidth()) + charSpacing;
                if (chars.charAt(i) == ' ') {
                    textWidths[slot][i + 1] = Math.max(textWidths[slot][i + 1], textWidths[slot][0]);
                }
            }
            return slot;
        } catch (Exception err) {
            err.printStackTrace();
            return -1;
        }
    }

    public static int createFont(int style) {
        // Style bits map onto the MIDP font fields: 0x60 is the face, 7 the style, 0x18 the size.
        fonts[fontCount] = Font.getFont(style & 0x60, style & 7, style & 0x18);
        return fontCount++;
    }

    public void initialize() {
        initHooks();
    }

    /**
     * Fills the entries table with default values
     */
    public void fillDefaultEntries() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                // Entry 0 gets 12000, 9000, 6000 and the others 4000, 3000, 2000. Each new value
                // is smaller, so it lands after the existing ones.
                int value = 4000 - j * 1000;
                if (i == 0) {
                    value *= 3;
                }
                addScore(i, "BBP", new int[]{value});
            }
        }
    }

    public void applyAltSound() {
        if (altAudioEnabled) {
            if (getState(0) != 1 && getState(1) != 1) {
                setState(1, 1);
            }
        } else {
            setState(0, 0);
            setState(1, 0);
        }
    }

    /**
     * Quits a running game: its sounds are released.
     */
    public void endGame() {
        canvas.releaseAll();
    }

    public GameMidlet() {
        initialize();
    }

    public GameScreen createCanvas() throws IOException {
        canvas = new GameScreen(this);
        return canvas;
    }
}
