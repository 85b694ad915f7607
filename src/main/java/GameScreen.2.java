import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int mode;
    public GameResources engine;
    public int bufferHeight;
    public int cursorY3;
    public int clipWidth;
    int elapsed;
    int lastEvent;
    private long lastEventTime;
    protected long elapsedMillis;

    // ── Input state ──────────────────────────────────────────────────────────────
    private static final int[] BIT_VALUES = {
        0x00001, 0x00002, 0x00004, 0x00008, 0x00010, 0x00020, 0x00040, 0x00080,  // bits 0-7
        0x00100, 0x00200, 0x00400, 0x00800, 0x01000, 0x02000, 0x04000, 0x08000,  // bits 8-15
        0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, // bits 16-23
        0x1000000, 0x2000000                                                       // bits 24-25
    };
    private int[] KEY_CODES = {
        // '0'-'9', '*', '#'
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2a, 0x23,
        0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 0x2a, 0x30, 0x23, -11
    };
    /**
     * Every nonzero entry is a single bit taken from BIT_VALUES.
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
    long keyDownBits;
    long frameTime;
    long heldKeys;
    private int[] cheatCodes;
    protected int phase;
    public Image logoImage;
    int lastCommand = -1;
    static final String[] MIME_TYPES = {
        "audio/midi",   "audio/x-wav",  "audio/amr",
        "audio/mmf",    "audio/x-smaf", "audio/mpeg"
    };
    int[] glyphWidths;
    short[] glyphIndex;
    short[] glyphChars;
    boolean[] glyphVisible;
    int capacity;
    int tempo;
    int currentSound;
    boolean dirty;
    int frameCount2;
    public int[] currentFrame;
    public int bonus2;
    public int combo;
    public int[] spriteHeights;
    private static Image logoImage2;
    private static Image iconImage;
    private static Image bgImage;
    private static Image cursorImage;
    private static Sprite activeMenu;
    private static Sprite[] sprites = new Sprite[2];
    private static Sprite buttonBack;
    private static Sprite buttonNext;
    private static Sprite bannerSprite;
    private int gravityScale = -(bitRate / 100 * sensitivity) / (220 - sensitivity);
    private Image frameImage;
    private Image bottomImage;
    private Image hudFrame;
    private Image frames[] = new Image[4];
    private Sprite carLayers[] = new Sprite[3];
    private Sprite boostLayers[] = new Sprite[2];
    private Sprite items[] = new Sprite[3];
    private Image bannerImage;
    byte[] fontData;
    /**
     * Per-player arrays with a single slot, indexed by playerIndex.
     */
    private int bonusTicks[] = new int[1];
    private int bonusLeft[] = new int[1];
    private Image bonusImage;
    private Image bonusIcon;
    private Image bonusGlow;
    private Sprite bonusSprite;
    private Sprite bonusSprites[] = new Sprite[3];
    private int actionCode = 2;
    private int bonusCount;
    private int pitchY;
    private int bonusLimit;
    private int scrollSpeed2;
    private int lastScore = 0;
    private int direction = -1;
    private int comboCounts[] = new int[8];
    private int fadeLevel2 = 0;
    private int duration;
    private int fadeTarget;
    private int hitCount2 = 0;
    private int menuLast = 0;
    private int bonusTimer2 = 0;
    private boolean crashed3 = false;
    private int penalty = 0;
    private boolean boostActive = false;
    private int inputBuffer;
    private boolean repeatHeld;
    private boolean ended = false;
    private boolean hurt = false;
    private String statusText = "";
    private int errorCount = 0;
    private int pendingAction = -1;
    private int comboHit[] = new int[8];
    private int maxScore = 1000;
    private static Image hudImage;
    private static Image digitImages[] = new Image[3];
    private static Image backFrames[] = new Image[3];
    private static Image hudRight[] = new Image[3];
    private static Image hudBar;
    /**
     * One flag per mode 0..3, set by loadModeAssets.
     */
    private boolean keyDown[] = {false, false, false, false};
    /**
     * One score per gameIndex 0..3.
     */
    public static int scores[][] = new int[4][1];
    private int gridCells[] = new int[9];
    private static final int gridColors[] = new int[4];
    private int bannerTimer = 0;
    public static int playerIndex = 0;
    static byte[] dataBuf;
    static int fontId;
    static int lineHeight;
    static int fontSmall;
    static int fontBase;
    static int fontAscent;
    int gameIndex;
    int nameCursor;
    int scoreRank;
    char[] nameChars = new char[4];
    String curName;
    static Vector messageLines;
    private static Image frameImage2;
    private static Image introImage;
    private static Image arrowUpImage;
    private static Image arrowSideImage;
    private Image headerImage;
    private static Image panelImage;
    private Image backdropImage;
    private int buttonA = -1;
    private int buttonB = -1;
    private int imageSlot1 = -1;
    private int buttonC = -1;
    private boolean assetsLoaded;
    int countdown2;
    private boolean gameOver = false;
    private int subState = 0;
    boolean hasFocus = false;
    int clipX;
    int carSlot;
    int cameraSlot;
    int clipH;
    private static short[] layoutData = new short[100];

    
    public final void pressSelect() {
        showScreen(240);
    }

    
    public final void handleEvent2(long l, int i, long l1, long l2) {
        // Event 0x1001 shows screen 0 and is not passed on.
        if(i == 0x1001) {
            showScreen(0);
            resetInput();
            return;
        }
        if(i == 0x20001004) {
            // Acts only after 4000 ms of elapsedMillis and with a positive l2. Otherwise the event
            // falls through to handleEvent.
            if(elapsedMillis > 4000L && l2 > 0L) {
                pressSelect();
                return;
            }
        } else if((i & 0xf000) == 8192 || i == 0x20001001) {
            switch(i & 0xf0000000) {
            case 0: // '\0'
                resetInput();
                break;
            }
            return;
        }
        // Only events with the top four bits 0 and 0x3000 in bits 12..15 push the sprite, and
        // these are still passed on.
        if((i & 0xf000f000) == 12288)
            pushSprite(43, 2, 0, 0x400f0);
        handleEvent(l, i, l1, l2);
    }

    /**
     * Returns the font's height from fontHeights, which callers use as line height. A negative
     * index gives 0.
     */
    public static final int getSpriteWidth(int spriteIdx) {
        if(spriteIdx < 0) {
            return 0;
        } else {
            return GameResources.fontHeights[spriteIdx];
        }
    }

    public static final int measureText(int spriteIdx, String text) {
        return measureTextFrom(spriteIdx, text, 0);
    }

    /**
     * Returns the pixel width of the text from position startPos up to the first newline,
     * using the font's character set and width table.
     */
    public static final int measureTextFrom(int spriteIdx, String text, int startPos) {
        if(spriteIdx < 0)
            return 0;
        String s1 = GameResources.fontCharsets[spriteIdx];
        int textLen = text.length();
        int[] widths = GameResources.fontWidths[spriteIdx];
        int totalWidth = 0;
        for(int i = startPos; i < textLen; i++) {
            char c = text.charAt(i);
            // Stops at the first newline, so the result is the width of one line only.
            if(c == '\n')
                break;
            // A character missing from the charset gives -1 and so reads widths[0]. widths has one
            // more entry than the charset.
            int charIdx = s1.indexOf(c);
            totalWidth += widths[charIdx + 1];
        }

        return totalWidth;
    }

    public static final void drawText(Graphics g, int spriteIdx, String text, int startX, int startY, int anchor) {
        drawTextAligned(g, spriteIdx, text, 0, startX, startY, anchor);
    }

    /**
     * Draws text with a bitmap font line by line, beginning after the given number of lines.
     * Flag bits 1 and 8 align each line horizontally, bits 2 and 0x20 move the text up.
     *
     * @param g          graphics context, may be null
     * @param spriteIdx  font index
     * @param text       string to render
     * @param skipLines  number of lines to skip from the top
     * @param startX     anchor x
     * @param startY     anchor y
     * @param flags      anchor flags
     */
    public static final void drawTextAligned(Graphics g, int spriteIdx, String text, int skipLines,
                                             int startX, int startY, int flags) {
        if(spriteIdx < 0)
            return;
        int spriteIdx2 = GameResources.fontSprites[spriteIdx];
        int frameDataIdx = GameResources.spriteData[spriteIdx2 + 7];
        int[] offsets = GameResources.frameOffsets[frameDataIdx];
        Image[] frames = GameResources.frameImages[frameDataIdx];
        String s1 = GameResources.fontCharsets[spriteIdx];
        int defaultX = startX;
        int textLen = text.length();
        int[] widths = GameResources.fontWidths[spriteIdx];
        int glyphH = GameResources.fontHeights[spriteIdx];
        // Bit 1 centres each line on startX and bit 8 alone right-aligns it. With neither bit,
        // lines start at startX.
        boolean flags2 = (flags & 1) != 0;
        boolean flags3 = (flags & 0x9) != 0;
        // Bit 2 centres the first line vertically on startY, and 0x20 puts its bottom on startY.
        // Bit 2 wins if both are set.
        if((flags & 0x2) != 0)   startY -= glyphH / 2;
        else if((flags & 0x20) != 0) startY -= glyphH;
        char c = '\n';
        // Starts one line above startY so that the first newline step, which adds glyphH, puts the
        // first line at startY.
        int lineStart = startY - glyphH;
        int startPos = 0;

        // skip the requested number of lines
        while(skipLines-- > 0 && startPos < textLen && (startPos = text.indexOf('\n', startPos)) != -1)
            startPos++;

        // Also returns on empty text, or when the skipped lines leave nothing to draw.
        if(startPos < 0 || startPos >= textLen)
            return;

        // Each pass handles one character. c starts as '\n' so the first pass sets up the first
        // line exactly as any later line is set up.
        while(true) {
            if(c == '\n') {
                startX = defaultX;
                if(flags3) {
                    // The width is measured from the current position to the next newline, so
                    // every line is aligned on its own.
                    int lineW = measureTextFrom(spriteIdx, text, startPos);
                    if(flags2) startX -= lineW / 2;
                    else       startX -= lineW;
                }
                lineStart += glyphH;
            } else {
                int charIdx = s1.indexOf(c);
                // With g null nothing is drawn, but startX still advances. A character missing
                // from the charset is not drawn and advances by widths[0].
                if(g != null && charIdx > -1)
                    g.drawImage(frames[charIdx], startX, lineStart + offsets[(charIdx << 1) + 1], 20);
                startX += widths[charIdx + 1];
            }
            // The end check comes after the character is handled, so the last character is still
            // drawn.
            if(startPos == textLen)
                return;
            c = text.charAt(startPos);
            startPos++;
        }
    }

    public final void attachEngine(GameResources engine) {
        initialize(engine);
    }

    public final void loadEngine(GameResources engine) throws IOException {
        attachEngine(engine);
    }

    /** Sine from a table of half a wave; 256 steps make a full turn, the result is in -255..255. */
    public static final int sin(int angle) {
        // Java's % keeps the sign of the angle, so negative angles are folded into 0..255. For
        // example, -64 becomes 192.
        int idx = angle % 256;
        if(idx < 0)
            idx += 256;
        // dataBuf holds the first half-wave as unsigned bytes, and the second half is the same
        // values negated, e.g. sin(192) = -dataBuf[64]. dataBuf is loaded in stage -1, which must
        // run before any call.
        if(idx < 128)
            return dataBuf[idx] & 0xff;
        else
            return -(dataBuf[idx - 128] & 0xff);
    }

    public static final int sinScaled(int angle, int scale) {
        // Maps -255..255 onto -scale..scale. For example, 255 with scale 100 gives 100.
        return sin(angle) * scale / 255;
    }

    /** Sine of the fraction i / j of a full turn, scaled to k, interpolated between table steps. */
    public static final int interpolateSin(int i, int j, int k) {
        // j must not be 0, and i must stay below 2^23 so that i * 256 fits in an int.
        i *= 256;
        int l = i / j;
        // l is the table step at or below i/j of a turn, and i1 is the remainder used as the blend
        // weight. For example, i = 1 and j = 3 give l = 85 and i1 = 1, so the result is (2 *
        // sin(85) + sin(86)) * k / 765.
        int i1 = i % j;
        if(i1 != 0)
            return (sin(l) * (j - i1) + sin(l + 1) * i1) * k / (j * 255);
        else
            return sinScaled(l, k);
    }

    public final boolean isPausable() {
        return false;
    }

    private boolean readPlayerName() {
        // scoreRank is findScoreRank's result plus 1, so only a result of 0 or more starts name
        // entry.
        scoreRank = engine.findScoreRank(gameIndex, scores[gameIndex][0]) + 1;
        if(scoreRank > 0) {
            nameCursor = 0;
            // An empty name starts at 'A', and any other empty slot becomes a space, so the String
            // below holds no NUL chars.
            if(nameChars[0] == 0)
                nameChars[0] = 65;
            // Counts 2, 1, 0. Only three of the four chars form the name.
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
    private static void drawDefault(Graphics g, String s, int i, int j, int k, int l, boolean flag, boolean flag1)
                                                                                  {
                                                                                      // l, flag and flag1 are not used
                                                                                      drawText(g, fontId, s, i, j, k);
                                                                                  }
    private static void drawMain(Graphics g, String s, int i, int j, int k)      { drawSmallText(g, s, i, j, k, 0xffffff); }
    private static void drawSmallText(Graphics g, String s, int i, int j, int k, int l)
                                                                                  {
                                                                                      // l is not used
                                                                                      drawText(g, fontSmall, s, i, j, k);
                                                                                  }
    private static void drawLarge(Graphics g, String s, int i, int j, int k)     { drawLargeText(g, s, i, j, k, 0xffffff); }
    private static void drawLargeText(Graphics g, String s, int i, int j, int k, int l)
                                                                                  {
                                                                                      // l is not used
                                                                                      drawText(g, fontAscent, s, i, j, k);
                                                                                  }

    public final void loadStage(int i) throws IOException {
        switch(i) {
        case -5:
            showProgress(-1);
            logoImage = GameResources.loadImage(0);
            engine.reset();
            countdown2 = 0;
            return;
        case -2:
            {
                loadStageCommon(i);
                // carSlot from stage -1 is released before it is recreated below.
                releaseRegion(carSlot);
                showProgress(10);
                clipX = createRegion(11, 84, 154, 29 + lineHeight + 28);
                carSlot = createRegion(11, 84, 154, 122);
                showProgress(20);
                // cameraSlot must exist before any mode other than 0 loads, since buttonC is
                // placed relative to it.
                cameraSlot = createRegion(11, 29, 154, 180);
                setRegionFlags(cameraSlot, 0);
                showProgress(30);
                showProgress(40);
                clipH = createRegion(11, 11, 154, 198);
                setRegionFlags(clipH, 0);
                showProgress(50);
                showProgress(60);
                showProgress(70);
                showProgress(80);
                fontData = GameResources.loadBytes(56);
                showProgress(90);
                loadModeAssets(0);
                messageLines = new Vector();
                showProgress(100);
                try {
                    Thread.sleep(50L);
                } catch(InterruptedException e) {}
                gridCells[0] = 0;
                gridCells[1] = 301;
                gridCells[2] = 302;
                gridCells[3] = 303;
                gridCells[4] = 304;
                gridCells[5] = 305;
                gridCells[6] = 306;
                gridCells[7] = 307;
                gridCells[8] = 308;
                int i1 = 0;
                // Slots 1..3 get 4000 and slot 0 gets 0.
                for(int i2 = 3; i2 > 0; i2--)
                    gridColors[i2] = 4000;
                gridColors[0] = 0;
                hasFocus = true;
                // Moves countdown2 back by 4000, and never leaves it above 0.
                countdown2 -= 4000;
                if(countdown2 > 0)
                    countdown2 = 0;
                return;
            }
        case -1:
            {
                loadStageCommon(i);
                showProgress(10);
                GameResources.loadFontTables();
                fontId = GameResources.loadFont(245);
                lineHeight = getSpriteWidth(fontId);
                showProgress(30);
                // This is the sine table, so sin and its callers need this stage first.
                dataBuf = GameResources.loadBytes(1);
                // All 100 layout slots start empty as -1.
                for(int i1 = 99; i1 >= 0; i1--)
                    layoutData[i1] = -1;
                showProgress(40);
                arrowUpImage = GameResources.loadImage(18);
                arrowSideImage = GameResources.loadImage(19);
                showProgress(50);
                frameImage2 = GameResources.loadImage(154);
                showProgress(60);
                // The region holds five lines plus 28 px, at most 198, centred in 220 px. For
                // example, lineHeight 14 gives height 98 at y 61.
                int min = Math.min(lineHeight * 5 + 28, 198);
                carSlot = createRegion(11, (220 - min) >> 1, 154, min);
                showProgress(70);
                engine.loadSettings();
                if(engine.getSetting(0) == 0)
                    engine.initSettings();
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
            gameIndex = 1;
            return;
        case 4:
            loadModeAssets(2);
            gameIndex = 2;
            return;
        case 5:
            loadModeAssets(3);
            gameIndex = 3;
            return;
        default:
            loadStageCommon(i);
            return;
        }
    }

    final void loadModeAssets(int i) throws IOException {
        // Modes 1..3 share these fonts and images. assetsLoaded and the null checks load each of
        // them only once, but the regions below are created anew on every call.
        if(i != 0) {
            if(!assetsLoaded) {
                fontAscent = GameResources.loadFont(251);
                fontSmall = GameResources.loadFont(248);
                fontBase = getSpriteWidth(fontSmall);
                assetsLoaded = true;
            }
            if(panelImage == null) {
                panelImage = GameResources.loadImage(128);
                buttonC = createRegion(regionX(cameraSlot) - 4, regionY(cameraSlot) - 4, 72, 72);
                setRegionFlags(buttonC, 0);
            }
            if(backdropImage == null)
                backdropImage = GameResources.loadImage(144);
        }
        switch(i) {
        case 0:
            selectMode(0, true);
            if(introImage == null)
                introImage = GameResources.loadImage(155);
            if(headerImage == null)
                headerImage = GameResources.loadImage(17);
            break;
        case 1:
            selectMode(1, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(hudRight[i1] == null)
                    hudRight[i1] = GameResources.loadImage(192 + i1);
            imageSlot1 = createRegion(18, 7, 140, 206);
            setRegionFlags(imageSlot1, 0);
            if(iconImage == null)
                iconImage = GameResources.loadImage(50);
            if(bgImage == null)
                bgImage = GameResources.loadImage(33);
            if(logoImage2 == null)
                logoImage2 = GameResources.loadImage(34);
            if(hudImage == null)
                hudImage = GameResources.loadImage(51);
            if(hudBar == null)
                hudBar = GameResources.loadImage(49);
            if(sprites[0] == null)
                sprites[0] = Sprite.load(this, 45);
            if(sprites[1] == null)
                sprites[1] = Sprite.load(this, 46);
            if(activeMenu == null)
                activeMenu = Sprite.load(this, 79);
            if(buttonBack == null)
                buttonBack = Sprite.load(this, 44);
            if(buttonNext == null)
                buttonNext = Sprite.load(this, 47);
            if(bannerSprite == null)
                bannerSprite = Sprite.load(this, 54);
            if(cursorImage == null)
                cursorImage = GameResources.loadImage(100);
            break;
        case 2:
            selectMode(2, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(backFrames[i1] == null)
                    backFrames[i1] = GameResources.loadImage(208 + i1);
            buttonB = createRegion(18, 7, 140, 206);
            setRegionFlags(buttonB, 0);
            if(frameImage == null)
                frameImage = GameResources.loadImage(69);
            if(bottomImage == null)
                bottomImage = GameResources.loadImage(70);
            if(hudFrame == null)
                hudFrame = GameResources.loadImage(64);
            for(int i1 = 0; i1 < 4; i1++)
                if(frames[i1] == null)
                    frames[i1] = GameResources.loadImage(65 + i1);
            if(hudImage == null)
                hudImage = GameResources.loadImage(51);
            if(hudBar == null)
                hudBar = GameResources.loadImage(49);
            if(bannerImage == null)
                bannerImage = GameResources.loadImage(86);
            for(int i1 = 0; i1 < 3; i1++) {
                if(items[i1] == null) {
                    items[i1] = Sprite.load(this, 90 + i1);
                    // Frame and sequence are set only when the sprite is first loaded.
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
                // An IOException from any car or boost sprite quietly ends the mode-2 loads and
                // leaves the remaining sprites null.
                break;
            } catch(IOException e) {
                break;
            }
        case 3:
            selectMode(3, true);
            for(int i1 = 0; i1 < 3; i1++)
                if(digitImages[i1] == null)
                    digitImages[i1] = GameResources.loadImage(224 + i1);
            buttonA = createRegion(18, 7, 140, 206);
            setRegionFlags(buttonA, 0);
            if(bonusImage == null)
                bonusImage = GameResources.loadImage(96);
            try {
                if(bonusSprite == null)
                    bonusSprite = Sprite.load(this, 119);
            } catch(Exception e) {}
            if(bonusIcon == null)
                bonusIcon = GameResources.loadImage(97);
            for(int i1 = 0; i1 < 3; i1++)
                if(bonusSprites[i1] == null)
                    bonusSprites[i1] = Sprite.load(this, 112 + i1);
            if(bonusGlow == null)
                bonusGlow = GameResources.loadImage(100);
            break;
        default:
            break;
        }
        // Marks mode i as loaded. i must be 0..3, since keyDown has four slots.
        keyDown[i] = true;
    }

    protected final void steerInput(int openingStartScene2) {
        // Works once per round, because boostActive blocks later calls until resetRound clears it.
        // Once crashed3 is set it is blocked as well. A pendingAction of 0 or more lifts both
        // blocks.
        if(pendingAction >= 0 || !boostActive && !crashed3) {
            boostActive = true;
            // Values other than 0 and 1 still set boostActive but change nothing else.
            switch(openingStartScene2) {
            case 0: // '\0'
                bonusCount -= 6000;
                actionCode = 0;
                break;
            case 1: // '\001'
                bonusCount += 6000;
                actionCode = 1;
                break;
            }
        }
    }

    protected final int actionSkip() {
        crashed3 = true;
        actionCode = 3;
        return 3;
    }

    protected final int actionRelease(boolean flag) {
        crashed3 = true;
        actionCode = 4;
        // direction 1 means a slide is already running, so another release is refused with -1.
        if(direction == 1) {
            return -1;
        } else {
            int i = bonusLimit - bonusCount;
            int j = 190 - pitchY;
            // Unless forced by flag, a release needs the height 190 - pitchY within 90..115 and
            // bonusCount within 8000 of bonusLimit.
            if(!flag && (j < 90 || j > 115 || Math.abs(i) > 8000))
                return -1;
            menuLast = 0;
            duration = 70000;
            fadeTarget = 1400;
            hitCount2 = 0;
            bonusLeft[playerIndex]++;
            repeatHeld = true;
            direction = 1;
            bonusTimer2 = 0;
            fadeLevel2 = 95;
            // For example, an offset of 8000 gives a speed of 11000.
            scrollSpeed2 = i * 11 / 8;
            return 2;
        }
    }

    protected final int actionDrag(boolean flag) {
        boolean flag1 = false;
        crashed3 = true;
        // This is the offset between bonusLimit and bonusCount in thousands, truncated toward
        // zero. For example, -5999 gives -5.
        int i = (bonusLimit - bonusCount) / 0x3e8;
        int j = Math.abs(i);
        int k = 190 - pitchY;
        // lastScore adds 1 to every actionCode when bonusLimit is above bonusCount, so the codes
        // come in pairs.
        if(bonusLimit > bonusCount)
            lastScore = 1;
        else
            lastScore = 0;
        actionCode = 5 + lastScore;
        // Bands are tried in order and the first match wins, so overlapping k ranges go to the
        // earlier band. For example, k = 45 with j = 3 takes the 41..65 band, and k = 35 with j =
        // 12 takes the 30..56 band. k = 1..4 matches no band.
        if((k == 0 || k >= 5 && k <= 40) && j <= 5) {
            flag1 = true;
            if(k == 0)
                fadeLevel2 = 0;
            else
                fadeLevel2 = 5;
            // Speed shrinks toward the band's edge and takes the sign opposite to i. For example,
            // i = 2 gives 3 * 11000 / 5 = 6600, which is negated to -6600.
            scrollSpeed2 = (5 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                scrollSpeed2 *= -(i / j);
        } else
        if((k == 0 || k >= 5 && k <= 40) && j <= 10) {
            flag1 = true;
            if(k == 0)
                fadeLevel2 = 0;
            else
                fadeLevel2 = 5;
            // In the outer part of the band, speed grows again past |i| = 5 and keeps the sign of
            // i. For example, i = -8 gives -6600. |i| is at least 6 here, so the division never
            // divides by zero.
            scrollSpeed2 = (Math.abs(i) - 5) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(k >= 41 && k <= 65 && j <= 6) {
            actionCode = 7 + lastScore;
            flag1 = true;
            fadeLevel2 = 41;
            scrollSpeed2 = (6 - j) * 0x3e8 * 11 / 6;
            if(j != 0)
                scrollSpeed2 *= -(i / j);
        } else
        if(k >= 41 && k <= 65 && j <= 12) {
            actionCode = 7 + lastScore;
            flag1 = true;
            fadeLevel2 = 41;
            scrollSpeed2 = (Math.abs(i) - 6) * (i / Math.abs(i)) * 0x3e8 * 11 / 6;
        } else
        if(k >= 30 && k <= 56 && j > 10 && j <= 17) {
            actionCode = 11 + lastScore;
            flag1 = true;
            fadeLevel2 = 30;
            scrollSpeed2 = (15 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                scrollSpeed2 *= -(i / j);
        } else
        if(k >= 30 && k <= 56 && j > 10 && j <= 21) {
            actionCode = 11 + lastScore;
            flag1 = true;
            fadeLevel2 = 30;
            scrollSpeed2 = (Math.abs(i) - 15) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(k >= 36 && k <= 62 && j > 21 && j <= 26) {
            actionCode = 9 + lastScore;
            flag1 = true;
            fadeLevel2 = 36;
            scrollSpeed2 = (26 - j) * 0x3e8 * 11 / 5;
            if(j != 0)
                scrollSpeed2 *= -(i / j);
        } else
        if(k >= 36 && k <= 62 && j > 21 && j <= 31) {
            actionCode = 9 + lastScore;
            flag1 = true;
            fadeLevel2 = 36;
            scrollSpeed2 = (Math.abs(i) - 26) * (i / Math.abs(i)) * 0x3e8 * 11 / 5;
        } else
        if(direction == 1)
            return -1;
        if(flag || flag1) {
            menuLast = 0;
            duration = 120000;
            fadeTarget = 2400;
            hitCount2 = 0;
            bonusLeft[playerIndex]++;
            repeatHeld = true;
            direction = 1;
            bonusTimer2 = 0;
            // gameOver is set only when no pendingAction is queued.
            if(pendingAction < 0)
                gameOver = true;
            // Codes 5 and 6 return 8 when k is exactly 0, and 1 otherwise.
            switch(actionCode) {
            case 5: // '\005'
                if(k == 0)
                    return 8;
                return 1;

            case 6: // '\006'
                if(k == 0)
                    return 8;
                return 1;

            case 7: // '\007'
                return 1;

            case 8: // '\b'
                return 1;

            case 9: // '\t'
                return 6;

            case 10: // '\n'
                return 7;

            case 11: // '\013'
                return 4;

            case 12: // '\f'
                return 5;
            }
        }
        return -1;
    }

    /**
     * MIDP calls this when the canvas leaves the screen.
     */
    public final void hideNotify() {
        suspendGame();
    }

    protected final void startSlide() {
        // The speed's sign is opposite to the side of 88000, the start value of bonusLimit, that
        // bonusLimit is on.
        if(bonusLimit > 88000)
            scrollSpeed2 = -28000;
        else
            scrollSpeed2 = 28000;
        menuLast = 0;
        duration = 120000;
        fadeTarget = 2400;
        hitCount2 = 0;
        repeatHeld = true;
        direction = 1;
    }

    protected final void resetSlide() {
        errorCount = 0;
        pitchY = 190;
        inputBuffer = 9;
        repeatHeld = false;
        fadeLevel2 = 0;
        direction = -1;
        startSlide();
    }

    protected final void resetRound() {
        // With no bonusTicks left for the current player nothing is reset, including crashed3 and
        // boostActive. The per-player arrays have one slot, so playerIndex must be 0.
        if(bonusTicks[playerIndex] <= 0)
            return;
        errorCount = 0;
        bonusCount = 88000;
        bonusLimit = 88000;
        scrollSpeed2 = 0;
        pitchY = 190;
        inputBuffer = 0;
        repeatHeld = false;
        crashed3 = false;
        bonusTimer2 = 0;
        boostActive = false;
        penalty = 0;
        fadeLevel2 = 0;
        direction = -1;
    }

    protected final void resetGame() {
        // These are set here as well because resetRound may return early.
        bonusCount = 88000;
        bonusLimit = 88000;
        subState = 0;
        for(int i = 0; i < comboHit.length; i++)
            comboHit[i] = 0;

        maxScore = 1000;
        resetRound();
        gameOver = false;
        menuLast = 0;
        ended = false;
        hurt = false;
        bannerTimer = 0;
        statusText = "";
        for(int j = 0; j < comboCounts.length; j++)
            comboCounts[j] = 0;

    }

    final int[] computeSteer(int i[]) {
        int j[] = {
            0x58, 0
        };
        long l;
        // A zero divisor returns the default {88, 0} instead of dividing by zero.
        if((l = gravityScale - i[2] / 100) == 0L)
            return j;
        // Screen x is centred on 88. Take gravityScale -200 and i = {1000, 12000, 10000}. Then l =
        // -300, x = -200000 / -30000 + 88 = 94, and y = 10000 * -200 / -30000 = 66.
        j[0] = (int)(i[0] * gravityScale / (l * 100L) + 88L);
        j[1] = (int)((22000 - i[1]) * gravityScale / (l * 100L));
        return j;
    }

}
