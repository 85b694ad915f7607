import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * GameScreen - main gameplay canvas.
 * Extends GameCanvas (NOT Canvas).
 * Oyunu yoneten, ses ve input yoneten canvas sinifi.
 * GameCanvas'i extend eder (Canvas degil).
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int mode;
    public int viewHeight;
    public int viewX;
    public int viewY;
    protected boolean running = true;
    int counter;
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48,
            35, -11};
    protected int phase;
    // MIME types for player: midi, wav, amr, mmf, smaf, mp3
    // Player icin MIME tipleri: midi, wav, amr, mmf, smaf, mp3
    static final String[] MIME_TYPES = {
            "audio/midi", "audio/x-wav", "audio/amr",
            "audio/mmf", "audio/x-smaf", "audio/mpeg"
    };
    int tempo;
    int frameCount2;
    public int menuIndex;
    public int menuCount;
    public int menuOffset;
    /**
     * These per-player arrays have length 1, so playerIndex must stay 0.
     */
    private int[] timeLeft = new int[1];
    private int[] noteTimers = new int[1];
    private int[] counts = new int[1];
    // Static sprites - shared across all GameScreen instances
    // Statik spriteler - tum GameScreen instance'lari arasinda paylaşimli
    private static GameSprite activeMenu;
    private static GameSprite[] sprites = new GameSprite[2];
    private static GameSprite buttonBack;
    private static GameSprite buttonNext;
    private static GameSprite bannerSprite;
    private int fadeLevel;
    private int bounceEnergy;
    private int fadeAlpha;
    private int freqMax = 150000;
    private int bitRate = 128000;
    private int bitRateMin = 63000;
    private int barY;
    private int[] barXs = {88, 110};
    private int[] barPos = {88, 110};
    private boolean ready = false;
    private boolean started = false;
    private boolean flying = false;
    private long lastFrameTime = 0L;
    private int bWidth;
    private int[] barRect = new int[3];
    private int[] posY = new int[3];
    private int offsetY;
    private int[] anchorPos;
    private int[] lanePos = new int[3];
    private int[] hitPoint = new int[2];
    private int hitIndex2;
    private int[] gateX = {37, 62};
    private int[][] buttonPositions = {{56, 82}, {120, 110}};
    private int[][] curves = new int[2][3];
    private int frameCount;
    private int[] gaugeRect = {88, 172};
    private int[] altLimits;
    private int cooldown;
    private int[] carTarget = new int[3];
    private boolean crashed = false;
    private int inputBits;
    private int airTime;
    private int level;
    private int alertTime;
    private int jumpState;
    private boolean alive = true;
    private long tickTime = 0L;
    private int inputTemp;
    private int[] clipCounts = new int[3];
    private int shotResult;
    private int bonusElapsed;
    private int streakTime;
    private int[] history = new int[20];
    private static int[] coords = new int[2];
    private Image[] images = new Image[4];
    private int[] bonusTimers = new int[1];
    private int[] bonusCounts = new int[1];
    private int[] bonusLeft = new int[1];
    private int[] bonusTicks = new int[1];
    private int[] bonusPoints = new int[1];
    private GameSprite bonusSprite;
    private GameSprite[] bonusSprites = new GameSprite[3];
    private int actionCode = 2;
    private int bonusCount;
    private int pitchY;
    private int bonusLimit;
    private int driftSpeed;
    private int direction = -1;
    private static final int[] comboMasks = new int[27];
    private static final int[] comboMaskTypes = new int[27];
    private static final int[] comboBonuses = new int[27];
    private static final int[] comboSlots = new int[27];
    private static final String[] labels = new String[27];
    private int[] comboCounts = new int[8];
    private int fadeLevel2 = 0, duration, fadeTarget, hitCount2 = 0;
    private int menuLast = 0;
    private int bonusTimer2 = 0;
    private boolean crashed3 = false;
    private int boostAmount = 0;
    private boolean boosting = false;
    private int noteBuffer;
    private boolean repeatHeld;
    private boolean ended = false, hurt = false;
    private String statusText = "";
    private int bonusTimer = 0;
    private int pendingAction = -1;
    private int[] comboHit = new int[8];
    private int maxScore = 1000;
    private int gameState = 0;
    public static int[][] scores = new int[4][1];
    private int[][] rewards = new int[3][3];
    private int[][] rewardStats = new int[3][3];
    private int gridPos = 0;
    int offsetX;
    int offsetY2;
    private int bannerTimer = 0;
    public static int playerIndex = 0;
    int cursorRow;
    // Input flags - static, shared across instances
    // Giriş bayrakları - statik (instance'lar arasinda paylaşimli)
    private static boolean attackPressed;
    private static boolean brakeFlag;
    private static boolean dropPressed;
    private static boolean flagFive;
    private static boolean flagSeven;
    private static boolean actionPressed;
    private static boolean anyKeyPressed;
    private boolean gameOver = false;
    private int fadeTicks = 0, dropTicks = 0, lastKey = -1;
    private boolean loadingData;
    private boolean backPressed;
    private int subState = 0;
    int cameraSlot;

    // ========== GAME LOGIC ==========
    // ========== OYUN MANTIGI ==========

    /**
     * Per-frame update for the combo round (game states 19 to 26).
     * Kombo turu icin kare guncellemesi (oyun durumlari 19-26).
     */
    public final void update(long dt) {
        // The background track is started only when it is not already the current sound, so
        // calling this every frame does not restart it.
        lastKey = getCurrentSound();
        if (lastKey != 163)
            playSound(0, 163, -1, false, 100);
        switch (gameState) {
            case 19:
                dt = 1;
                resetGame();
                gameOver = false;
                subState = 1;
                releaseSlot(cameraSlot);
                clearLines();
                appendString(224);
                flushLines(cameraSlot, false);
                gameState = 20;
                resetTimer();
                break;
            case 20:
                // The two intro pages are read only while the slot is busy. Any key moves to the
                // second page and then leaves, and back redraws the current page. Key flags are
                // cleared only in that case.
                if (!isFree(cameraSlot)) {
                    if (subState == 1) {
                        if (anyKeyPressed) {
                            subState = 2;
                            clearLines();
                            appendString(225);
                            flushLines(cameraSlot, true);
                        } else if (backPressed) {
                            clearLines();
                            appendString(224);
                            flushLines(cameraSlot, false);
                            backPressed = false;
                        }
                    } else if (subState == 2) {
                        if (anyKeyPressed) {
                            gameState = 21;
                            releaseSlot(cameraSlot);
                        } else if (backPressed) {
                            clearLines();
                            appendString(225);
                            flushLines(cameraSlot, true);
                            backPressed = false;
                        }
                    }
                    actionPressed = false;
                    anyKeyPressed = false;
                }
                updateSlot(cameraSlot, dt);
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
                // This method only starts fadeTicks (0 to 1) and checks the threshold. 0 means
                // idle.
                if (fadeTicks == 0)
                    fadeTicks = 1;
                if (fadeTicks >= 3000) {
                    fadeTicks = 1;
                    playSound(1, 177, 1, false, 100);
                    gameOver = true;
                    gameState = 24;
                }
                break;
            case 24:
            case 25:
                maxScore -= dt;
                if (gameState == 25) {
                    gameOver = false;
                    if (fadeTicks == 0)
                        fadeTicks = 1;
                    if (fadeTicks >= 2000) {
                        fadeTicks = 0;
                        int scs = 0;
                        // bonusPoints is rebuilt from comboHit here, and scs counts distinct slots
                        // hit.
                        bonusPoints[playerIndex] = 0;
                        for (int i = 0; i < comboHit.length; i++) {
                            if (comboHit[i] == 1) {
                                bonusPoints[playerIndex] += 300;
                                scs += 1;
                            }
                        }
                        // Score is ticks*20 + counts + 300 per combo slot hit at least once. For
                        // example, 5 ticks, 250 counts and 2 slots give 100+250+600 = 950.
                        // cursorRow must be 1 to 3 because rewards has three rows.
                        scores[cursorRow][playerIndex] = bonusTicks[playerIndex] * 20 + bonusCounts[playerIndex] + bonusPoints[playerIndex];
                        rewards[cursorRow - 1][0] = bonusTicks[playerIndex] * 20;
                        rewards[cursorRow - 1][1] = bonusCounts[playerIndex];
                        rewards[cursorRow - 1][2] = bonusPoints[playerIndex];
                        rewardStats[cursorRow - 1][0] = bonusTicks[playerIndex];
                        rewardStats[cursorRow - 1][1] = bonusCounts[playerIndex];
                        rewardStats[cursorRow - 1][2] = scs;
                        gridPos = 0;
                        offsetX = GameResources.randomInt(4);
                        offsetY2 = GameResources.randomInt(2);
                        gameState = 26;
                        loadingData = false;
                        computeStars();
                        subState = 3;
                        return;
                    }
                }
                if (gameState == 24) {
                    if (gameOver && gameState != 25 && gameState != 26) {
                        if (bonusTimers[playerIndex] >= 0) {
                            bonusTimers[playerIndex] -= dt;
                        } else {
                            hurt = true;
                            fadeTicks = 0;
                            playSound(1, 176, 1, false, 100);
                            bonusTimers[playerIndex] = 0;
                            gameState = 25;
                        }
                    }
                    // The round also ends when no lives remain. ended stops the landing code from
                    // replaying the end sound.
                    if (bonusLeft[playerIndex] <= 0) {
                        ended = true;
                        fadeTicks = 0;
                        gameState = 25;
                    }
                }

                int msk = 0xF;
                int maskType = 0;
                int again = 0;
                int keyCode = -1;
                // The boost animation returns to 2 after 200 ms, and the boost ends at 300 ms.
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
                // After a crash, input is locked for 400 ms. The press flag is cleared so a held
                // key does not fire again.
                if (crashed3) {
                    bonusTimer2 += dt;
                    if (bonusTimer2 >= 400) {
                        crashed3 = false;
                        bonusTimer2 = 0;
                        actionPressed = false;
                    }
                }
                if (!crashed3 && !boosting && (actionCode != 4 || actionCode != 3 || actionCode != 1 || actionCode != 0)) {
                    actionCode = 2;
                }
                if (bannerTimer > 0 && bannerTimer < 1500) {
                    bannerTimer += dt;
                } else {
                    bannerTimer = 0;
                }
                if (bonusTimer <= 0 || bonusTimer >= 1600) {
                    if (bonusTimer >= 1600) {
                        // Outside 0 to 176000, which is 0 to 176 pixels after /1000, the round is
                        // reset. Otherwise only the slide is reset.
                        if (bonusLimit < 0 || bonusLimit > 176000) {
                            resetRound();
                        } else {
                            resetSlide();
                        }
                    }
                } else
                    bonusTimer += dt;
                // Input is read only in state 24 with no pending action. Later checks overwrite
                // keyCode, so skip beats release and release beats press in the same frame.
                if (pendingAction < 0 && gameState == 24) {
                    if (actionPressed && bonusTimer == 0 && !crashed3 && !boosting) {
                        keyCode = actionPress(false);
                    }
                    if (attackPressed && !crashed3 && !boosting) {
                        keyCode = actionRelease(false);
                        attackPressed = false;
                    }
                    if (brakeFlag && !crashed3 && !boosting) {
                        keyCode = actionSkip();
                        brakeFlag = false;
                    }
                    // Steering is only allowed while bonusCount stays inside 16640 to 159360.
                    if (flagFive && !boosting && bonusCount - 16640 > 0 && !crashed3 && !boosting) {
                        steerInput(0);
                    }
                    if (flagSeven && !boosting && bonusCount < 159360 && !crashed3 && !boosting) {
                        steerInput(1);
                    }
                }

                if (repeatHeld) {
                    hitCount2 += dt;
                    if (hitCount2 <= fadeTarget >> 1) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    // Height follows a parabola over the bounce time
                    int tt = (hitCount2 * 4000 / fadeTarget - 2000);
                    again = 4000 - tt * tt / 1000;
                    again = again * duration / 4000;
                    // A landing is when the height returns to zero while descending. Each landing
                    // halves fadeTarget and divides duration by 3, so with duration 900 the
                    // bounces peak at 900, 300, 100, 33 and 11. After five landings (menuLast
                    // reaches 5) the bounce stops.
                    if (again + fadeLevel2 * 1000 <= 0 && direction == -1) {
                        fadeLevel2 = 0;
                        if (menuLast >= 5) {
                            repeatHeld = false;
                        } else {
                            // Only the first landing of a bounce can cost a life, play a sound,
                            // vibrate or start bonusTimer. Later landings only shrink the bounce.
                            if (menuLast == 0) {
                                keyCode = 0;
                                if (pendingAction < 0 && bonusTimers[playerIndex] > 0)
                                    bonusLeft[playerIndex]--;
                                if (bonusLeft[playerIndex] <= 0) {
                                    if (!ended)
                                        playSound(1, 176, 1, false, 100);
                                } else {
                                    if (pendingAction < 0)
                                        playSound(1, 178, 1, false, 100);
                                }
                                if (pendingAction < 0)
                                    vibrate2(500);
                                bonusTimer = 1;
                            }
                            menuLast++;
                            again = 0;
                            duration /= 3;
                            fadeTarget >>= 1;
                            hitCount2 = 0;
                        }
                    }
                }
                // bonusLimit is in thousandths of a pixel and driftSpeed is per second. For
                // example, 60000 with dt 50 moves 3000, which is 3 pixels.
                bonusLimit += driftSpeed * dt / 1000;
                // At height 0 the bounce sprites sit on row 190, the same row as bonusSprite.
                pitchY = 190 - fadeLevel2 - again / 1000;
                if (keyCode >= 0) {
                    boolean success = false;
                    maxScore = 1000;
                    if (keyCode == 8) {
                        noteBuffer = 0;
                    } else {
                        // noteBuffer keeps the recent key codes one hex nibble each, newest
                        // lowest. Keys 1, 2, 3 give 0x123, and code 8 clears it. A code above 15
                        // would overlap older nibbles.
                        noteBuffer = (noteBuffer << 4) | keyCode;
                    }
                    // Match the latest key nibbles against every combo pattern
                    for (int i = (comboMasks.length - 1); i >= 0; i--) {
                        switch (comboMaskTypes[i]) {
                            case 2:
                                msk = 0xFF;
                                break;
                            case 3:
                                msk = 0xFFF;
                                break;
                            case 4:
                                msk = 0xFFFF;
                                break;
                            case 5:
                                msk = 0xFFFFF;
                                break;
                        }
                        // The mask keeps 2 to 5 nibbles. For example, with type 3 a buffer of
                        // 0x4123 compares as 0x123.
                        if ((noteBuffer & msk) == comboMasks[i]) {
                            playSound(1, 187, 1, false, 100);
                            success = true;
                            statusText = labels[i];
                            bannerTimer = 1;
                            bonusCounts[playerIndex] += comboBonuses[i];
                            noteBuffer = 0;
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
        if (repeatHeld) {
            for (int i = 0; i < 3; i++)
                bonusSprites[i].animate(dt);
        }
        for (int i = 0; i < 3; i++)
            bonusSprites[i].setPosition(bonusLimit / 1000, pitchY);
        // The animation is set only when it changes, so it is not restarted each frame.
        if (bonusSprite.getAnimation() != actionCode) {
            bonusSprite.setAnimation(actionCode);
            if (actionCode == 3) {
                playSound(1, 179, 1, false, 100);
            }
        }
        bonusSprite.setPosition(bonusCount / 1000, 190);
        bonusSprite.animate(dt);
    }

    /**
     * Per-frame update for the shot round (game states 1 to 11).
     * Atis turu icin kare guncellemesi (oyun durumlari 1-11).
     */
    public final void updateGameplay(long dt) {
        lastKey = getCurrentSound();
        if (lastKey != 161)
            playSound(0, 161, -1, false, 100);
        // gameOver is true while play is running (set at the start of state 5). The countdown only
        // runs then, and when it passes 0 it is clamped and the round ends.
        if (gameOver && gameState != 10 && gameState != 11) {
            if (this.timeLeft[playerIndex] >= 0) {
                this.timeLeft[playerIndex] -= dt;
            } else {
                this.timeLeft[playerIndex] = 0;
                if (level == 0)
                    level = 1;
                playSound(1, 176, 1, false, 100);
                gameOver = false;
                gameState = 10;
            }
        }
        // The round ends once no shots are left and the last one has finished.
        if (noteTimers[playerIndex] < 0 && crashed) {
            if (alertTime == 0)
                alertTime = 1;
            gameOver = false;
            gameState = 10;
        }
        // This is the depth bucket. With the initial fields it is (depth - 63000) / 10833, so
        // depth 100000 gives 3. It is clamped to the sprite's frame range.
        hitIndex2 = (barRect[2] - bitRateMin) / ((bitRate - bitRateMin) / 6);
        if (hitIndex2 < 0) hitIndex2 = 0;
        if (hitIndex2 >= sprites[cooldown].getFrameTotal())
            hitIndex2 = sprites[cooldown].getFrameTotal() - 1;
        sprites[cooldown].selectFrame(hitIndex2);
        if ((gameState == 6 || gameState == 9) && !started && flying) {
            lastFrameTime += dt;
            if (lastFrameTime < 1500) {
                // Over 1500 ms the marker slides in from 176 plus its extent. Time is scaled to
                // 0..64 for interpolateSin, and afterwards it is pinned at 88.
                barPos[0] = 176 + activeMenu.getExtent() - (interpolateSin((int) (lastFrameTime * 64L / 1500L), 256, 0x7f) * (88 + activeMenu.getExtent()) / 128);
                activeMenu.animate(dt);
            } else {
                barPos[0] = 88;
                lastFrameTime = 0;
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
                releaseSlot(cameraSlot);
                clearLines();
                appendString(220);
                flushLines(cameraSlot, false);
                gameState = 2;
                resetTimer();
                break;
            case 2:
                if (!isFree(cameraSlot)) {
                    if (subState == 1) {
                        if (anyKeyPressed) {
                            subState = 2;
                            clearLines();
                            appendString(221);
                            flushLines(cameraSlot, true);
                        } else if (backPressed) {
                            clearLines();
                            appendString(220);
                            flushLines(cameraSlot, false);
                            backPressed = false;
                        }
                    } else if (subState == 2) {
                        if (anyKeyPressed) {
                            gameState = 3;
                            releaseSlot(cameraSlot);
                        } else if (backPressed) {
                            clearLines();
                            appendString(221);
                            flushLines(cameraSlot, true);
                            backPressed = false;
                        }
                    }

                    actionPressed = false;
                    anyKeyPressed = false;
                }
                updateSlot(cameraSlot, dt);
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
                    gameOver = true;
                    updateTimer();
                    gameState = 5;
                }
                break;
            case 5:
                restartRound();
                if (noteTimers[playerIndex] > 0)
                    gameState = 6;
                else
                    gameState = 10;
                break;
            case 6:
                if (actionPressed) {

                    gameState = 7;
                    started = false;
                }
                barRect[0] = altLimits[0];
                barRect[1] = altLimits[1] + offsetY;
                barRect[2] = altLimits[2];
                lanePos[0] = barRect[0];
                lanePos[1] = barY;
                lanePos[2] = barRect[2];
                break;
            case 7:

                if (!actionPressed) {
                    playSound(1, 180, 1, false, 100);
                    gameState = 8;
                } else {
                    barPos[0] = 176 + activeMenu.getExtent();
                    fadeLevel += dt;
                    if (fadeLevel > 1000) fadeLevel = 1000;
                    // Holding charges fadeLevel up to 1000 ms. fadeAlpha scales it to 0..125, so
                    // 400 ms gives 50.
                    fadeAlpha = 125 * fadeLevel / 1000;
                }

                break;
            case 8:
                noteTimers[playerIndex]--;
                fadeLevel = fadeLevel * 1000 / 1000;
                bounceEnergy = fadeLevel;
                // The launch velocity per axis is (target - start) / 82, with the vertical part
                // fixed at 27500/82 = 335.
                carTarget[0] = curves[cooldown][0] - altLimits[0];
                carTarget[1] = 27500;
                carTarget[2] = curves[cooldown][2] - altLimits[2];
                for (int i = 0; i < 3; i++) {
                    carTarget[i] /= 82;
                }
                if (buttonBack != null) {
                    buttonBack.selectFrame(1);
                }
                ready = true;
                gameState = 9;
                break;
            case 9:
                if (dropPressed && !flying && !started) {
                    flying = true;
                    started = false;
                    dropPressed = false;
                    brakeFlag = false;
                }
            // Case 9 falls through into this shared code. The gameState checks below keep the
            // state 9 and state 10 parts apart.
            case 10:
                if (gameState == 9) {
                    // The auto-launch timer runs only once tickTime is above 0. After 2500 ms it
                    // launches if nothing is in flight.
                    if (tickTime > 0) tickTime += dt;
                    if (tickTime > 2500 && !flying && !started) {
                        flying = true;
                        started = false;
                        tickTime = 0;
                    }
                    if (started && bannerTimer < 1 && crashed) {
                        crashed = false;
                        updateTimer();
                        gameState = 5;
                    }
                    if (dropTicks == 0)
                        dropTicks = 1;
                    if (dropTicks < 400) {
                        if (buttonBack != null)
                            buttonBack.animate(dt);
                        // For the first 200 ms of dropTicks, the physics for state 9 is skipped.
                        // This method only starts dropTicks from 0 and reads it.
                        if (dropTicks < 200)
                            break;
                    }
                }

                if (gameState == 10) {
                    gameOver = false;
                    if (fadeTicks == 0)
                        fadeTicks = 1;
                    if (fadeTicks >= 2000) {
                        gameState = 11;
                        loadingData = false;
                        subState = 3;
                        fadeTicks = 0;
                        // Score is hits*200 + remaining time/10 + streaks*500. For example, 4
                        // hits, 12000 ms and 1 streak give 800+1200+500 = 2500. cursorRow must be
                        // 1 to 3 because rewards has three rows.
                        scores[cursorRow][playerIndex] = counts[playerIndex] * 200 + this.timeLeft[playerIndex] / 10 * 1 + clipCounts[0] * 500;
                        rewards[cursorRow - 1][0] = counts[playerIndex] * 200;
                        rewards[cursorRow - 1][1] = clipCounts[0] * 500;
                        rewards[cursorRow - 1][2] = this.timeLeft[playerIndex] / 10 * 1;
                        rewardStats[cursorRow - 1][0] = counts[playerIndex];
                        rewardStats[cursorRow - 1][1] = clipCounts[0];
                        rewardStats[cursorRow - 1][2] = this.timeLeft[playerIndex];
                        gridPos = 0;
                        offsetX = GameResources.randomInt(4);
                        offsetY2 = GameResources.randomInt(2);
                        computeStars();
                        return;
                    }
                }
                // Each hit is counted once, then inputBits is moved on to 2.
                if (inputBits == 1) {
                    counts[playerIndex]++;
                    inputBits = 2;
                }
                for (int i = 0; i < 3; i++) {
                    posY[i] = this.barRect[i];
                }
                int dy;
                if (!ready && gameState != 9) {
                    bounceEnergy = 0;
                }
                // Motion uses thousandths of a pixel. With dt 40 and bounceEnergy 1000, sn is
                // 8000, and a velocity of 100 adds 800. Also dy is 150, so y drops by 60. The
                // vertical velocity then loses dt each frame.
                dy = (int) (5 * dt - 50);
                int sn = (int) ((dt << 1) * bounceEnergy / 10);
                this.barRect[0] += carTarget[0] * sn / 1000;
                this.barRect[1] += carTarget[1] * sn / 1000;
                this.barRect[1] -= dy * dt / 100;
                this.barRect[2] += carTarget[2] * sn / 1000;
                carTarget[1] -= dt;
                if (gameState == 9 && (barRect[2] > bitRate + (offsetY << 1) || airTime > 0 || barRect[2] - posY[2] < 50)) {
                    crashed = true;
                    if (jumpState == 0 && noteTimers[playerIndex] > 0)
                        jumpState = 1;
                    if (noteTimers[playerIndex] == 0) {
                        if (alertTime == 0)
                            alertTime = 1;
                        gameState = 10;
                    }
                }
                break;
            case 11:
                updateTransition(dt);
                break;
        }
        // A floor hit reflects the vertical velocity and keeps 80% of it (-500 becomes 400).
        // bounceEnergy is cut the same way.
        if (barRect[1] - offsetY < barY && carTarget[1] < 0) {
            barRect[1] = barY + offsetY;
            carTarget[1] = -(carTarget[1] * 80 / 100);
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        // Past freqMax the depth velocity is reversed.
        if (barRect[2] > freqMax) {
            carTarget[2] = -carTarget[2];
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        boolean rebound = false;
        if (barRect[2] >= bitRate && posY[2] < bitRate) {
            // Fraction (in percent) of this step at which the target plane was crossed
            int ratio = (bitRate - posY[2]) * 100 / (barRect[2] - posY[2]);
            int dy = (barRect[1] - posY[1]) * ratio / 100;
            if (barXs[0] + bWidth >= gateX[0] || barXs[0] + bWidth <= gateX[0] + 104 || barXs[1] + bWidth >= gateX[1]) {
                rebound = true;
                if (airTime == 0) {
                    airTime = 1;
                    int[] fpos = new int[3];
                    for (int i = 0; i < 3; i++) {
                        fpos[i] = posY[i] + (barRect[i] - posY[i]) * ratio / 100;
                    }
                    hitPoint = computeSteer(fpos);
                    int cy = buttonPositions[cooldown][1];
                    int margin = 10;
                    int start = cy - margin;
                    int end = cy + margin;
                    // A hit mark inside the ±10 band around the button is pushed to the nearer
                    // edge. With cy 110 the band is 100 to 120: 108 becomes 100 and 112 becomes
                    // 120.
                    if (hitPoint[1] > start && hitPoint[1] < end) {
                        cy = start + (end - start >> 1);
                        if (hitPoint[1] < cy) hitPoint[1] = start;
                        if (hitPoint[1] >= cy) hitPoint[1] = end;
                    }
                }
            }
            // The ball scores if its height at the crossing lies within frameCount - offsetY of
            // the goal's y.
            if (posY[1] + dy > curves[cooldown][1] - frameCount + offsetY && posY[1] + dy < curves[cooldown][1] + frameCount - offsetY) {
                if (shotResult == 0)
                    shotResult = 1;
                inputBits = 1;
                bannerTimer = 1;
                rebound = false;
                airTime = 0;
            }
            if (airTime == 1) {
                vibrate2(250);
                if (shotResult == 0)
                    shotResult = 2;
            }
        }
        if (shotResult == 1 || shotResult == 2) {
            if (shotResult == 2)
                shotResult = 0;
            // Three hits in a row give a streak bonus
            inputTemp = (inputTemp << 1) | shotResult;
            if ((inputTemp & 7) == 7) {
                playSound(1, 187, 1, false, 100);
                clipCounts[0]++;
                inputTemp = 0;
                bonusElapsed = 3;
            } else {
                if (noteTimers[playerIndex] == 0) {
                    playSound(1, 176, 1, false, 100);
                } else if (shotResult == 1) {
                    playSound(1, 187, 1, false, 100);
                } else if (shotResult == 0) {
                    playSound(1, 184, 1, false, 100);
                }
            }
            // 3 marks the result as handled. A new result is only recorded while it is 0.
            shotResult = 3;
        }
        if (bonusElapsed != 0)
            streakTime += dt;
        if (inputBits >= 1 && (barXs[0] - bWidth * 2 < gateX[0] || barXs[0] + bWidth * 2 > gateX[0] + 104 || barXs[1] + bWidth * 2 < gateX[1])) {
            alive = false;
        }
        if (rebound) {
            carTarget[2] = -carTarget[2];
            bounceEnergy = bounceEnergy * 80 / 100;
        }
        lanePos[0] = barRect[0];
        lanePos[1] = barY;
        lanePos[2] = barRect[2];
        barXs = computeSteer(barRect);
        // Sprite width shrinks with depth. For buckets past 5 it keeps its last value.
        switch (hitIndex2) {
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
        anchorPos = computeSteer(lanePos);
        bannerSprite.animate(dt);
        if (airTime > 0) {
            buttonNext.animate(dt);
        }
        // The banner here lasts under 1000 ms, against 1500 in the combo round.
        if (bannerTimer > 0 && bannerTimer < 1000) {
            bannerTimer += dt;
        } else {
            bannerTimer = 0;
        }
        activeMenu.setPosition(barPos[0], barPos[1]);
        buttonNext.setPosition(hitPoint[0], hitPoint[1]);
        sprites[cooldown].setPosition(barXs[0], barXs[1]);
        if (buttonBack != null)
            buttonBack.setPosition(gaugeRect[0], gaugeRect[1]);
        bannerSprite.setPosition(buttonPositions[cooldown][0], buttonPositions[cooldown][1]);
    }

}
