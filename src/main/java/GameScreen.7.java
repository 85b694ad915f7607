import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// 主游戏画布

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    // 游戏主逻辑引擎实例
    public GameResources engine;
    public int[] buffer;
    public int bufferHeight;
    public int cursorY3;
    public int clipWidth;
    protected boolean running = true;
    int elapsed;
    int lastEvent;
    private Thread gameThread;
    boolean paused;
    /**
     * Powers of two from 1 to 2^25.
     */
    private static final int[] BIT_VALUES = new int[]{
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216, 33554432
    };
    /**
     * Each nonzero entry is a single bit, and 0 means no mask.
     */
    private int[] CHANNEL_MASKS = {
        0, 0, 262144, 0, 65536, 1048576, 131072, 0, 524288, 0,
        4194304, 16777216
    };
    public int frameIndex;
    protected int phase;
    int lastCommand = -1;
    short[] glyphIndex;
    boolean[] glyphVisible;
    int capacity;
    int memoryLimit;
    int tempo;
    int currentSound;
    boolean dirty;
    int frameCount2;
    public int[] currentFrame;
    public int bonus2;
    public int combo;
    public int[] indexMap;
    public int[] resourceData;
    private static Image logoImage2;
    private static Image iconImage;
    private static Image bgImage;
    private static Sprite activeMenu;
    private static Sprite[] sprites = new Sprite[2];
    private static Sprite buttonBack;
    private int[] gaugeTarget = new int[3];
    private int[] clipCounts = new int[3];
    private int[] cellPtr = new int[1];
    private int[] history = new int[110];
    private int[] colorShift = new int[3];
    private static int[] carPosition = new int[2];
    private static int[] carTarget = new int[2];
    private Image[] frames = new Image[4];
    private int[] cellBonus = new int[20];
    private boolean[] keyDown = {false, false, false, false};
    private int gameState = 0;
    /**
     * Row 0 holds the totals of rows 1 to 3.
     */
    public static int[][] scores = new int[4][1];
    private int blinkTicks = 0;
    private boolean blinkOn = false;
    public static int columnCount = 1;
    int cursorRow;
    int cursorCol;
    int cursorLimit;
    /**
     * Three letters plus a fourth confirm position.
     */
    char[] nameChars = new char[4];
    String curName;
    boolean blinkState;
    private static Image imgB;
    private static Image arrowUpImage;
    private static Image arrowSideImage;
    private Image headerImage;
    private boolean isInitialized;
    int countdown2;
    private static boolean attackPressed;
    private static boolean flagTwo;
    private static boolean brakeFlag;
    private static boolean dropPressed;
    private static boolean flagSix;
    private static boolean flagEight;
    private static boolean anyKeyPressed;
    private int hintTicks = 0;
    private int fadeTicks = 0;
    static int counterOne;
    static int counterTwo;
    private boolean loadingData;
    private boolean backPressed;
    private int subState = 0;
    byte[] savedValue;
    public int[] colorRGB = new int[3];
    public boolean hasColor = false;
    boolean hasFocus = false;
    int carSlot;
    int clipH;
    /**
     * Holds at most 80 lines.
     */
    String[] lines = new String[80];
    int lineCount;
    static int instanceCount;
    int scrollY;
    int scrollX;
    // 10 个槽位的布局数据，按 slot + 10*k 分组：位置、尺寸、计时、标志、滚动、选中行等
    private static short[] layoutData = new short[100];
    // 0..9 为各槽位当前文本行，10..19 为淡出中的旧文本行
    private static String[][] lineTexts = new String[20][];

    // 按状态分发每帧更新和按键处理
    public final synchronized void update(long delta, int status, long keys1, long keys2) {
        // counterTwo keeps the last delta, while counterOne and countdown2 accumulate it.
        counterTwo = (int) delta;
        counterOne = (int) (counterOne + delta);
        countdown2 = (int) (countdown2 + delta);
        setKeyFlags(keys1, keys2);
        // status packs a group in bits 12-15, an attribute in the top four bits and a value in the
        // low 12 bits. For example, 0x20001004 gives group 0x1000, attribute 0x20000000 and value
        // 4. Group 0x2000, other attributes in group 0x1000, and values 1 and 5 there fall through
        // to the shared menu handling below.
        int periph = status & 0xF000;
        int attrib = status & 0xF0000000;
        int valueIn = status & 0xFFF;
        switch (periph) {
            case 4096:
                switch (attrib) {
                    case 0:
                        if (valueIn == 5) {
                            showScreen(216);
                            resetInput();
                            return;
                        }
                        handleEvent2(delta, status, keys1, keys2);
                        return;
                    case 536870912:
                        if ((valueIn != 1) && (valueIn != 5)) {
                            if (valueIn == 0) {
                                savedValue = this.engine.readRecord(0);
                                if (savedValue != null) {
                                    // The stored byte is the locale index, and handleCommand reads
                                    // it back from the low 8 bits of 0x40000200.
                                    handleCommand(1073742336 | savedValue[0]);
                                    this.engine.schedule(50, 10);
                                    return;
                                } else {
                                    // With no record, a one-byte record holding index 0 is written
                                    // before moving on.
                                    savedValue = new byte[1];
                                    this.engine.writeRecord(0, savedValue, false);
                                    changeState(4101);
                                    return;
                                }
                            }
                            if (valueIn == 2) {
                                if (countdown2 > 500) {
                                    changeState(4100);
                                }
                                return;
                            }
                            if (valueIn == 4) {
                                if (countdown2 > 1500) {
                                    scrollX = 0;
                                    scrollY = 0;
                                    setPosition2(carSlot, 11, getPosY(carSlot));
                                    pressSelect();
                                }
                                return;
                            }
                            handleEvent2(delta, status, keys1, keys2);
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
                        handleEvent2(delta, status, keys1, keys2);
                        isInitialized = false;
                        // Row 4 must be replaced by the first sequence entry before keyDown is
                        // indexed, since keyDown holds only rows 0 to 3.
                        if (cursorRow == 4) {
                            resetSequence();
                        }
                        if (keyDown[cursorRow]) {
                            resetInput();
                            return;
                        }
                        // Rows 1, 2 and 3 call startThread with 3, 4 and 5. The case labels fall
                        // through, but each repeated test is true only for its own row.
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
                        resetInput();
                        return;
                    case 536870912:
                        isInitialized = true;
                        // These timers only advance once something has set them above zero.
                        if (hintTicks > 0) {
                            hintTicks = (int) (hintTicks + delta);
                        }
                        if (fadeTicks > 0) {
                            fadeTicks = (int) (fadeTicks + delta);
                        }
                        blinkTicks = (int) (blinkTicks + delta);
                        if (blinkTicks >= 200) {
                            // The blink flag flips every 200 of accumulated delta.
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
                                updateResults(delta);
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                handleEvent2(delta, status, keys1, keys2);
                return;
        }
        switch (attrib) {
            case 0:
                if (!keyDown[0]) {
                    yieldFrame();
                    startThread(2);
                    return;
                } else {
                    yieldFrame();
                    resetInput();
                    return;
                }
            case 536870912:
                boolean updateMenu = false;
                // Selection keys act only once the slot's text has finished revealing. Up and down
                // keep combo within 0 to row count - 1 and then skip the name and back handling.
                if (!isFree(this.carSlot)) {
                    updateMenu = true;
                    if (bonus2 != 280 && isSelectable()) {
                        if (flagTwo) {
                            if (combo > 0) {
                                this.combo--;
                                buildMenu(this.carSlot, false);
                            }
                            updateMenu = false;
                        } else if (dropPressed) {
                            if (combo + 1 < currentFrame[2]) {
                                this.combo++;
                                buildMenu(this.carSlot, false);
                            }
                            updateMenu = false;
                        }
                    }
                }
                if (updateMenu) {
                    // In name entry, columns 0 to 2 hold letters and column 3 is the confirm
                    // position. Up cycles space, A to Z, space; down runs the other way.
                    if (bonus2 == 280) {
                        char currentChar = this.nameChars[cursorCol];
                        char newChar = currentChar;
                        if ((flagTwo) && (cursorCol < 3)) {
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
                        } else if ((flagSix) && (cursorCol > 0)) {
                            this.cursorCol--;
                            newChar = nameChars[cursorCol];
                        } else if (((flagEight) || (anyKeyPressed)) && (cursorCol < 3)) {
                            this.cursorCol++;
                            newChar = nameChars[cursorCol];
                        } else if ((cursorCol == 3) && (anyKeyPressed)) {
                            // Only the first three characters form the name, and the score comes
                            // from the cursor's row.
                            int[] score = {scores[cursorRow][0]};
                            this.engine.addScore(cursorRow, new String(nameChars, 0, 3), score);
                            try {
                                this.engine.saveScores();
                            } catch (Exception e) {}
                            handleCommand(524288);
                        }

                        // At column 3 this writes back the unchanged fourth character, which never
                        // enters the name.
                        nameChars[cursorCol] = newChar;


                        if (newChar != currentChar) {
                            curName = new String(nameChars, 0, 3);
                            // After an edit the counter starts at 200, so the next blink waits 300
                            // more and the new letter stays visible.
                            this.countdown2 = 200;
                            blinkState = false;
                            buildMenu(this.clipH, false);
                        }


                        if (countdown2 > 500) {
                            countdown2 = 0;
                            StringBuffer nameBuffer = new StringBuffer(20);
                            // The assignment toggles blinkState. When on, the cursor column shows
                            // '_' and column 3 appends text 215; otherwise column 3 appends text
                            // 214.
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
                            buildMenu(this.clipH, false);
                        }
                        updateSlot(this.clipH, delta);
                        return;
                    }
                    if ((flagEight) || (anyKeyPressed)) {
                        handleCommand(1048576);
                        anyKeyPressed = false;
                    } else if (flagSix) {
                        handleCommand(524288);
                    }
                }
                updateSlot(this.carSlot, delta);
                return;
        }
    }

    /**
     * Calls stopAll(0), then sleep(0) to give other threads a turn, ignoring any exception.
     */
    public final void yieldFrame() {
        this.stopAll(0);
        try {
            Thread.sleep(0L);
        } catch (Exception e) {
        }
    }

    /**
     * The sequence is 1, 2, 3, and the cursor starts at its first entry.
     */
    private void resetSequence() {
        this.hasColor = true;
        colorRGB[0] = 1;
        colorRGB[1] = 2;
        colorRGB[2] = 3;
        this.cursorRow = colorRGB[0];
    }

    private void advancePhase() {
        int state = this.cursorRow;
        for (int i = 0; i < 3; i++) {
            if (state == colorRGB[i]) {
                if (i == 2) {
                    subState = 7;
                    for (int column = 0; column < columnCount; column++) {
                        int sum = 0;
                        // Row 0 of scores receives the sum of rows 1 to 3 for each column.
                        for (int row = 1; row < scores.length; row++) {
                            sum += scores[row][column];
                        }
                        scores[0][column] = sum;
                    }
                } else {
                    yieldFrame();
                    cursorRow = colorRGB[i + 1];
                    changeState(12288);
                    startScreen();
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
        boolean hiscore = readPlayerName();
        int variant = 0;
        // Each row has its own score screen: 124, 132, 140 or 148. Row 0 also clears hasColor.
        switch (cursorRow) {
            case 0:
                variant = 124;
                this.hasColor = false;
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
        // With a new high score, name entry (280) is shown first and stacked above the row's
        // screen.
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
     * saved locale index; with no match it leaves combo unchanged. Screen 280 draws into the clipH
     * slot, all others into carSlot.
     */
    public final int showScreen(int frameIndex) {
        final int prevFrame = enterStage(frameIndex);
        if (bonus2 == 216) {
            int index = 0;
            for (int i = index, f = 4; i < this.currentFrame[2]; i++, f += 4) {
                int itemParam = this.currentFrame[f + 3] & 255;
                boolean foo = true;
                if (itemParam != savedValue[0]) {
                    foo = false;
                }
                if (foo) {
                    this.combo = i;
                    break;
                }
            }
        }
        int slot = frameIndex != 280 ? this.carSlot : this.clipH;
        setFlag2(slot, isSelectable() ? 1 : 0);
        buildMenu(slot, true);
        return prevFrame;
    }

    public final int setSelection(int frameIndex, int newCombo) {
        enterStage(frameIndex);
        this.combo = newCombo;
        setFlag2(this.carSlot, isSelectable() ? 1 : 0);
        buildMenu(this.carSlot, true);
        return frameIndex;
    }

    public final void handleCommand(int type) {
        // Returns to screen 192, starting thread 2 only when keyDown[0] is false.
        if (type == 1073742080) {
            if (!this.keyDown[0]) {
                this.startThread(2);
            }
            this.resetState();
            this.clearStack();
            releaseSlot(this.carSlot);
            this.showScreen(192);
            this.restoreStack(new int[]{240, 192}, null);
            this.hasColor = false;
        } else if ((type & ~0xff) == 1073742336) {
            int delayIndex = type & 255;
            this.engine.locale = getText(420 + delayIndex);
            this.engine.loadLocale();
            this.loadingData = false;
            if (this.subState == 1 || this.subState == 2) {
                this.backPressed = true;
            }
            this.savedValue[0] = (byte) delayIndex;
            this.engine.saveSettings();
            this.clearStack();
            if (this.hasFocus) {
                this.pressSelect();
            } else {
                this.changeState(4097);
            }
        } else {
            this.execute(type);
            // The category is the bits from 16 up. 0x10000 sets settingOn when the low byte is 1.
            // 0x200000 sets cursorRow from the low byte, and it and 0x400000 then release carSlot.
            // 0x2000000 applies settings and returns, and the two highest categories rebuild the
            // menu.
            switch (type & ~0xffff) {
                case 65536:
                    this.engine.settingOn = (type & 255) == 1;
                    return;
                case 2097152:
                    this.cursorRow = type & 65535 & 255;
                    break;
                case 4194304:
                    break;
                case 33554432:
                    this.engine.applySettings();
                default:
                    return;
                case 67108864:
                case 134217728:
                    this.buildMenu(this.carSlot, false);
                    return;
            }
            releaseSlot(this.carSlot);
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

    /**
     * Splits on '\n', so "a\n\nb" gives "a", "", "b". A trailing newline adds no empty line, and
     * an empty string adds nothing.
     */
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
        // A null entry stands for a blank spacer line.
        this.lines[this.lineCount++] = null;
    }

    private void flushLines(int slot, boolean animate) {
        if (this.lineCount > 0) {
            storeLines(slot, this.lines, 0, this.lineCount, animate);
        }
    }

    /**
     * Type 1 and 2 frames are always selectable, and type 3 only with more than one row.
     */
    private boolean isSelectable() {
        int type;
        return (type = this.currentFrame[1] & 255) == 1 || type == 2 || (type == 3 && this.currentFrame[2] > 1);
    }

    /**
     * currentFrame holds a title text id at [0] (negative for none), the type in the low byte of
     * [1] and the row count at [2]. Then come four ints per row from index 4, with the text id
     * first and flags fourth. sel becomes the first line index of the selected row, so setMark can
     * mark it even when a row spans several lines.
     */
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
                    // Flag bit 26 shows the setting as on/off text and bit 27 as its number; bits
                    // 8-15 pick the setting.
                    boolean check = (this.currentFrame[k + 3] & (int) (1L << 26)) > 0;
                    boolean checkcounter = (this.currentFrame[k + 3] & (int) (1L << 27)) > 0;
                    int counter = 0;
                    if (check || checkcounter) {
                        counter = this.engine.getSetting((this.currentFrame[k + 3] & 65280) >> 8);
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
                        // Lines wider than 146 put the value on a line of its own.
                        if (measureDefault(str + ": " + newLineString) > 146) {
                            str = str + ":\n" + newLineString;
                        } else {
                            str = str + ": " + newLineString;
                        }
                    }
                    if (this.combo == j) {
                        sel = this.lineCount;
                    }
                    splitLines(str);
                    j++;
                    k += 4;
                }
                break;
            default:
                int savedFrame = -1;
                if (type == 3) {
                    // The four score screens map to tables 0 to 3, as in showMenu. Screens 100,
                    // 112 and 12 add text 41 above their normal rows.
                    switch (this.bonus2) {
                        case 124:
                            savedFrame = 0;
                            break;
                        case 132:
                            savedFrame = 1;
                            break;
                        case 140:
                            savedFrame = 2;
                            break;
                        case 148:
                            savedFrame = 3;
                            break;
                        case 100:
                        case 112:
                        case 12:
                            appendString(41);
                    }
                    if (savedFrame >= 0) {
                        int entries = engine.getScoreCount(savedFrame);
                        for (int entryIdx = 0; entryIdx < entries; ++entryIdx) {
                            StringBuffer buf = null;
                            buf = new StringBuffer(20);
                            // Entries read like "1. ABC 1200".
                            buf.append(entryIdx + 1).append('.').append(' ');
                            buf.append(engine.getScoreName(savedFrame, entryIdx)).append(' ')
                                    .append(engine.getScoreValues(savedFrame, entryIdx)[0]);
                            splitLines(buf.toString());
                        }
                    }
                }
                if (this.bonus2 == 280) {
                    sel = this.lineCount;
                    splitLines("" + this.cursorLimit + ". " + this.curName);
                    addBlankLine();
                    appendString(216);
                } else if (savedFrame < 0) {
                    int m = 0;
                    int n = i;
                    while (m < rowCount) {
                        if (this.combo == m) {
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

    /**
     * The arrow image holds two 12x8 frames stacked, and the clip shows one. The top arrow draws
     * the image 8 higher to show the lower frame, and the bottom arrow ends at y. Anchor 20 is
     * TOP|LEFT, and x is centred.
     */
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

    /**
     * This uses the same scheme sideways: an 8x12 clip over two frames side by side, with the left
     * arrow showing the right frame.
     */
    private static void drawHorizontalArrow(Graphics g, int x, int y, boolean left) {
        x -= 4;
        g.setClip(x, y, 8, 12);
        if (left) {
            g.drawImage(arrowSideImage, x - 8, y, 20);
        } else {
            g.drawImage(arrowSideImage, x, y, 20);
        }
    }

    /**
     * Draws 16-wide tiles from x 160 down to 0 at scrollY across the 176x220 screen and fills the
     * band above them with white. With no image, the whole screen is white.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (imgB != null) {
            if (scrollY > 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, scrollY);
            }
            int x = 160;
            int i = x;
            while (i >= 0) {
                g.drawImage(imgB, x, scrollY, 20);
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
        if (bonus2 != 0) {
            if (bonus2 != 280) {
                if (bonus2 != 216 || hasFocus) {
                    drawHeader(g);
                }
            }
        }
        if (bonus2 != 280) {
            drawLevelSelectItem(g, carSlot);
            return;
        }
        drawLevelSelectItem(g, this.clipH);
    }

    /**
     * Command 1 is enabled only when not paused and command 2 only when paused; all others always.
     */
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
     * A negative height marks a free slot. Slots are taken from 9 down to 0, and -1 means none is
     * left.
     */
    private static int allocSlot() {
        for (int i = 9; i >= 0; i--) {
            if (layoutData[i + 20] < 0) {
                layoutData[i + 20] = (short) 0;
                layoutData[i + 50] = (byte) 0;
                releaseSlot(i);
                return i;
            }
        }
        return -1;
    }

    private static int allocWithData(int x, int y, int height, int align) {
        int slot = allocSlot();
        setPosition2(slot, x, y);
        setSize(slot, height, align);
        return slot;
    }

    /**
     * Clamped to ±32767 so the short never wraps.
     */
    private static void adjustValue(int slot, int val) {
        int newVal = layoutData[slot + 60] + val;
        if (newVal < -32767) {
            newVal = -32767;
        } else if (newVal > 32767) {
            newVal = 32767;
        }
        layoutData[slot + 60] = (short) newVal;
    }

    /**
     * True while bit 4 is set, meaning the slot's text is still being revealed, not that the slot
     * is unused.
     */
    private static boolean isFree(int slot) {
        boolean free = false;

        if ((layoutData[slot + 50] & 4) > 0) {
            free = true;
        }
        return free;
    }

    /**
     * Setting the timer one past the reveal limit keeps the text fully shown; 2 lines give 1101.
     */
    private static void activate(int slot) {
        layoutData[slot + 50] &= ~4;
        String[] dataArray = lineTexts[slot];
        if (dataArray != null) {
            layoutData[slot + 40] = (short) (1000 + dataArray.length * 50 + 1);
        }
    }

    private static void clearSlot(int slot) {
        layoutData[slot + 40] = 0;
        layoutData[slot + 70] = (short) 0;
        layoutData[slot + 60] = (short) 0;
        layoutData[slot + 50] |= 4;
        lineTexts[slot] = null;
    }

    /**
     * Also drops any text still fading in slot + 10.
     */
    private static void releaseSlot(int slot) {
        clearSlot(slot);
        lineTexts[slot + 10] = null;
    }

    /**
     * With animate set, the current text moves to slot + 10 to fade, its scroll value is kept at
     * slot + 80, and clearSlot restarts the reveal. Without it, any fading text is dropped and the
     * reveal state, scroll and mark stay as they were. The lines are copied, so later reuse of the
     * caller's buffer does not change the slot.
     */
    private static void storeLines(int slot, String[] lines, int from, int len, boolean flag) {
        if (flag) {
            lineTexts[slot + 10] = lineTexts[slot];
            layoutData[slot + 90] = (short) 0;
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

    /**
     * Replaces bit 0, the selectable flag. flag must be 0 or 1, or it sets other bits.
     */
    private static void setFlag2(int slot, int flag) {
        layoutData[slot + 50] = (short) (layoutData[slot + 50] & -2 | flag);
    }

    /**
     * Height -1 lets allocSlot hand this slot out again.
     */
    private static void freeSlot(int slot) {
        layoutData[slot + 20] = (short) -1;
        lineTexts[slot] = null;
    }

    private static void setPosition2(int slot, int x, int y) {
        layoutData[slot] = (short) x;
        layoutData[slot + 10] = (short) y;
    }

    private static void setSize(int slot, int height, int align) {
        layoutData[slot + 20] = (short) height;
        layoutData[slot + 30] = (short) align;
    }

    private static int getPosX(int slot) {
        return layoutData[slot];
    }

    private static int getPosY(int slot) {
        return layoutData[slot + 10];
    }

    /**
     * Bit 4 of a slot's flags means its text is still being revealed. The timer runs until it
     * passes 1000 + 50 per line (3 lines: 1150) or a key is pressed, and then activate clears the
     * bit. Unselectable slots scroll with a shared velocity. An older text in slot + 10 fades out
     * on its own timer.
     */
    private static void updateSlot(int slot, long dt) {
        int accel = 0;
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

        // Attack lowers the shared velocity by dt and brake raises it. With neither held, it
        // decays toward zero without crossing it.
        if (!selectable) {
            if (attackPressed) {
                instanceCount = (int) (instanceCount - dt);
            } else if (brakeFlag) {
                instanceCount = (int) (instanceCount + dt);
            } else if (instanceCount > 0) {
                instanceCount = (int) (instanceCount - dt);
                if (instanceCount < 0) {
                    instanceCount = 0;
                }
            } else if (instanceCount < 0) {
                instanceCount = (int) (instanceCount + dt);
                if (instanceCount > 0) {
                    instanceCount = 0;
                }
            }

            // Velocity is capped at ±240 and applied as velocity / 40, so the scroll moves at most
            // 6 per update. For example, 100 gives 2, and anything between -39 and 39 gives 0.
            if (instanceCount > 240) {
                instanceCount = 240;
            } else if (instanceCount < -240) {
                instanceCount = -240;
            }

            accel = instanceCount;
            speed = accel / 40;
            adjustValue(slot, speed);
        }

        dataArray = lineTexts[slot + 10];
        if (dataArray != null) {
            short fadeTimer = layoutData[slot + 90];
            int newFadeTimer = (int) (fadeTimer + dt);
            if (newFadeTimer > 32767) {
                newFadeTimer = 32767;
            }

            layoutData[slot + 90] = (short) newFadeTimer;
            // A fading text of 4 lines is dropped once its timer exceeds 1200.
            if (newFadeTimer > 1000 + dataArray.length * 50) {
                lineTexts[slot + 10] = null;
            }
        }

    }

    private static void drawLevelSelectItem(Graphics g, int caller) {
        drawPanel(g, caller, 0);
    }


}
