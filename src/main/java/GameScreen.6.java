import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Runs the round states of updateGame, from the intro pages through the race to the scoring pages
 * driven by updateTransition.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener  {

    int mode;
    public int[] numbers;
    public int bufferHeight;
    public int clipWidth;
    public int clipHeight;
    protected boolean running = true;
    int elapsed;
    boolean dropping;
    protected int phase;
    InputStream[] streams;
    short[] glyphIndex;
    short[] glyphChars;
    int tempo;
    int frameCount2;
    public int[] slots;
    public int bonus2;
    private int[] bonusPoints = new int[1];
    private int[] counts = new int[1];
    private static AnimatedSprite buttonBack;
    private int[] rowValues;
    private int[] columnValues;
    private int[] clipCounts = new int[3];
    private int[] cellPtr = new int[1];
    private int cursorX2;
    private int cursorY2;
    private int[] history = new int[110];
    private int baseY;
    private int bgScrollA;
    private int bgScrollB;
    private int blinkPhase;
    private int[] noteBuffer = new int[20];
    private int[] noteOffsets = new int[20];
    private int cursorX;
    private int cursorY;
    private long elapsedTime;
    private static int scrollOffset;
    private static int boostLevel; // 0 -> 125
    private static int scrollSpeed; // -20 -> 20
    private static int[] carPosition = new int[2];
    private static int[] carTarget = new int[2];
    private Image frameImage;
    private Image[] frames = new Image[4];
    private AnimatedSprite[] carLayers = new AnimatedSprite[3];
    private AnimatedSprite[] boostLayers = new AnimatedSprite[2];
    private AnimatedSprite[] items = new AnimatedSprite[3];
    private int carFrame = 1;
    private boolean crashed2;
    private boolean finished;
    private boolean isWon;
    private int specialDistance;
    private int hitCount;
    private int missCount;
    private int[] cellBonus = new int[20];
    private int[] cellDirection = new int[20];
    private int[] cellOffset = new int[20];
    private int[] pickX = new int[1];
    private int[] hitCounts = new int[1];
    private int hitIndex;
    private int eventHead;
    private int[] bonusCounts = new int[1];
    private int[] bonusLeft = new int[1];
    private int[] bonusRight = new int[1];
    private static final int[] itemPrices = new int[8];
    private int[] comboCounts = new int[8];
    private int gameState = 0;
    public static int[][] scores = new int[4][1];
    private static int[][] levelRecords = new int[4][1];
    private int[][] rewards = new int[3][3];
    private int[][] rewardStats = new int[3][3];
    private int rotStep = 0;
    private int rotIndex = -1;
    private String message2 = "";
    private int gridPos = 0;
    int offsetX;
    int offsetY2;
    public static int playerIndex = 0;
    int cursorRow;
    private static boolean attackPressed;
    private static boolean accelPressed;
    private static boolean brakeFlag;
    private static boolean dropPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean actionPressed;
    private static boolean anyKeyPressed;
    private static boolean softKeyPressed;
    private boolean gameOver = false;
    private int hintTicks = 0;
    private int lastKey = -1;
    static int frameDelta;
    static int tallyTimer;
    static int bestTime;
    static int tallyTotal;
    private boolean loadingData;
    private boolean backPressed;
    private int subState = 0;
    public boolean hasColor = false;
    int cameraSlot;

   public final void updateTransition(long dt){
		// Round breakdown and summary pages, advanced by the key flags
		if(loadingData){
			switch(subState)
			{
				case 5:
					tallyScore();
					break;
			}

			// Keys act on the pages only when isFree(cameraSlot) is false.
			if(!isFree(cameraSlot) && anyKeyPressed){
				if(subState == 6)
				{
					// Going back from the breakdown page leaves the tally state as it was. The
					// tally is reset only when page 5 is reached through subState++.
					subState = 5;
				}
				else if(subState == 5 || subState == 7)
				{
					if(!hasColor)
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
						bestTime = 0;
						tallyTotal = 0;
						// The tally starts from a different line for each row: row 1 starts at
						// gridPos 1, row 2 at 4, and row 3 at 6. Any other row leaves gridPos 0,
						// which only shows the score.
						switch(cursorRow)
						{
							case 1:
								gridPos = 1;
							break;

							case 2:
								gridPos = 4;
							break;

							case 3:
								gridPos = 6;
							break;
						}
						rotStep = 0;
					}
				}
				actionPressed = false;
				anyKeyPressed = false;
				loadingData = false;
			}

			if(softKeyPressed){
				if(subState == 5)
				{
					subState = 6;
					softKeyPressed = false;
					// Clearing loadingData makes the block below rebuild the page text in this
					// same call.
					loadingData = false;
				}
			}
		}

		if(!loadingData){
			loadingData = true;
			clearSlot(cameraSlot);
			clearLines();

			switch(subState){

				case 3:
					appendString(250 + (levelRecords[cursorRow][playerIndex] * 2) + offsetY2);
					appendString(270 + (10 * getStarFrame()) + offsetX);
				break;

				case 6:
					splitLines(wrapText(buildLevelText(), 146, false));
				break;

				case 7:
					splitLines(wrapText(buildSummaryText(), 146, false));
				break;

			}
			flushLines(cameraSlot, false);
		}

		updateSlot(cameraSlot, dt);
    }

    private String buildSummaryText(){

        String s = null;

        s = getText(347) + " " + getText(320) + "\n \n";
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
            s += getText(301) + "\n" + counts[playerIndex] + "x " + 200 + " = " + counts[playerIndex]*200 + "\n";
            s += getText(303) + "\n" + clipCounts[0] + "x " + getText(300) + " = " + clipCounts[0]*500 + "\n";
            // bonusPoints is shown with one decimal and scored per tenth. For example, 12345 shows
            // as "12.3x 100 = 1234".
            s += getText(302) + "\n" + bonusPoints[playerIndex]/1000 + "." + bonusPoints[playerIndex]/100%10 + "x " + 100 + " = " + bonusPoints[playerIndex]/10*1;
        }

        if( cursorRow == 2 ){
            s = getText(206) + " " + getText(320) + "\n \n" + getText(321) + " " + scores[cursorRow][playerIndex] + "\n \n";
            s += getText(323) + "\n";
            s += getText(304) + "\n" + hitCounts[playerIndex] + "x " + 75 + " = " + hitCounts[playerIndex]*75 + "\n";
            // cellPtr counts down in milliseconds and is shown as seconds with two decimals. For
            // example, 12345 shows as "12.34x 300 = 3702".
            s += getText(305) + "\n" + cellPtr[playerIndex]/1000 + "." + (((cellPtr[playerIndex]/10)%100 < 10) ? "0" : "") + (cellPtr[playerIndex]/10)%100 + "x " + 300 + " = " + cellPtr[playerIndex]/10*3;
        }

        if( cursorRow == 3 ){
            int ship = bonusRight[playerIndex]/300;
            String ship_txt;
            ship_txt =  ((ship == 1) ? getText(342) : getText(343) );

            s = getText(207) + " " + getText(320) + "\n" + " " + "\n \n" + getText(321) + " " + scores[cursorRow][playerIndex] + "\n \n";
            s += getText(323) + "\n";
            s += getText(306) + "\n" + bonusLeft[playerIndex] + "x " + 20 + " = " + bonusLeft[playerIndex]*20 + "\n";
            s += getText(307) + "\n" + getText(340)  + " = " + bonusCounts[playerIndex] + "\n";
            s += getText(308) + "\n" + ship + " " + ship_txt + " = " + bonusRight[playerIndex];
            s += "\n \n" + getText(344);
            for( int i = 0; i < comboCounts.length; i++ ){
                s += "\n" + comboCounts[i] + "x " + getText(231 + i) +": " + itemPrices[i]*comboCounts[i];
            }
        }

        return s;
    }

    private void tallyScore(){
		// Counts each bonus line up over time, then adds it to the running total

        tallyTimer += frameDelta;
        int tx = 0, sc = 0, value = 0, displayValue = 0, scoreMult = 0, nextPhase = 0;

        switch(gridPos) {

            case 0:
				bestTime = scores[cursorRow][playerIndex];
            return;

            case 1:
                tx = counts[playerIndex];
                scoreMult = 200;
                value = counts[playerIndex] * 200;
                nextPhase = 2;
                rotIndex = 0;
            break;

            case 2:
                tx = bonusPoints[playerIndex] / 10;
                scoreMult = 100;
                value = (bonusPoints[playerIndex] / 10) * 1;
                nextPhase = 3;
                rotIndex = 1;
            break;

            case 3:
                tx = clipCounts[0];
                scoreMult = 500;
                value = clipCounts[0] * 500;
                nextPhase = 0;
                rotIndex = 4;
            break;

            case 4:
                tx = hitCounts[playerIndex];
                scoreMult = 75;
                value = hitCounts[playerIndex] * 75;
                nextPhase = 5;
                rotIndex = 5;
            break;

            case 5:
                tx = cellPtr[playerIndex] / 10;
                scoreMult = 300;
                value = (cellPtr[playerIndex] / 10) * 3;
                nextPhase = 0;
                rotIndex = 1;
            break;

            case 6:
                tx = bonusLeft[playerIndex];
                scoreMult = 20;
                // Cases 6 to 8 index the reward rows with cursorRow-1, so cursorRow must be
                // between 1 and 3 here.
                value = rewards[cursorRow-1][0];
                nextPhase = 7;
                rotIndex = 2;
            break;

            case 7:
                tx = rewards[cursorRow-1][1];
                scoreMult = 0;
                value = rewards[cursorRow-1][1];
                nextPhase = 8;
                rotIndex = 3;
            break;

            case 8:
                tx = rewardStats[cursorRow-1][2];
                scoreMult = 300;
                value = rewards[cursorRow-1][2];
                nextPhase = 0;
                rotIndex = 4;
            break;

        }

        // Each line goes through three steps: a 600 ms pause, a 1500 ms count from 0 up to tx, and
        // a 1500 ms hold. After the hold the line's value is added to tallyTotal and gridPos moves
        // to nextPhase. A nextPhase of 0 ends the sequence.
        if(rotStep == 0) {
            displayValue = 0;
            sc = 0;
            if(tallyTimer >= 600) {
                tallyTimer = 0;
                rotStep = 1;
            }
        }

        if(rotStep == 1) {
            if(tallyTimer < 1500) {
                displayValue = (tx * tallyTimer) / 1500;
                if(gridPos == 5 || gridPos == 2)
                    sc = (displayValue * (scoreMult / 100));
                else
                    sc = (displayValue * (scoreMult == 0 ? 1 : scoreMult));
                bestTime = tallyTotal + sc;
            } else {
                tallyTimer = 0;
                rotStep = 2;
            }
        }

        if(rotStep == 2) {
            displayValue = tx;
            sc = value;
            bestTime = tallyTotal + sc;
            if(tallyTimer >= 1500) {
                tallyTimer = 0;
                rotStep = 0;
                gridPos = nextPhase;
                rotIndex = -1;
                tallyTotal = tallyTotal + sc;
            }
        }

        if(scoreMult == 0)
            message2 = "" + displayValue;
        else if(gridPos == 5 || gridPos == 2)
            message2 = "" + displayValue / 100 + "." + ((displayValue % 100 < 10) ? "0" : "") + (displayValue % 100) + " x " + scoreMult + " = " + sc;
        else
            message2 = "" + displayValue + " x " + scoreMult + " = " + sc;

        // tallyScore clears anyKeyPressed in both key checks, so while the count runs a key only
        // skips or shortens it. Only gridPos 0 returns before those checks, which lets a key reach
        // the page logic below once every line has been added.
        if( (anyKeyPressed) && rotStep != 2 ){
            tallyTimer = 0;
            rotStep = 2;
            actionPressed = false;
            anyKeyPressed = false;
        }

        if( (anyKeyPressed) && rotStep == 2 ){
            // A second key during the hold makes the next frame's timer reach 1500 or more, which
            // ends the hold.
            tallyTimer = 1500;
            actionPressed = false;
            anyKeyPressed = false;
        }

        if(rotStep == 2) {
            message2 = wrapText(message2, 146, false);
        }

    }

    public final void updateGame(long dt){

        lastKey = getCurrentSound();

        // This restarts looping sound 162 whenever a different sound is current.
        if(lastKey != 162)
            playSound(0, 162, -1, false, 100);

        if(cursorX2 > 0)
            cursorX2 += dt;

        for(int i = 0; i < 3; i++)
            items[i].setPosition(carPosition[0],carPosition[1]);

        switch(gameState){

            case 12:
                prepareRound();
                subState = 1;
                releaseSlot(cameraSlot);
                clearLines();
                appendString(222);
                flushLines(cameraSlot,false);
                gameState = 13;
                resetTimer();
            break;

            case 13:
                if(!isFree(cameraSlot)){
                    if(subState == 1){

                        // Each key moves forward one intro page. Back redraws the current page.
                        if(anyKeyPressed){
                            subState = 2;
                            clearLines();
                            appendString(223);
                            flushLines(cameraSlot,true);
                        }else if(backPressed){
                            clearLines();
                            appendString(222);
                            flushLines(cameraSlot,false);
                            backPressed = false;
                        }
                    }else if(subState == 2){
                        if(anyKeyPressed){
                            gameState = 14;
                            releaseSlot(cameraSlot);
                        }else if(backPressed){
                            clearLines();
                            appendString(223);
                            flushLines(cameraSlot,true);
                            backPressed = false;
                        }
                    }
                    actionPressed = false;
                    anyKeyPressed = false;
                }

                updateSlot(cameraSlot, dt);

            break;

            case 14:
                if(anyKeyPressed){
                    hintTicks = 1;
                    gameState = 15;
                    actionPressed = false;
                    anyKeyPressed = false;
                }
            break;

            case 15:
                // A hintTicks value of 0 means the countdown has not started, so it starts from 1.
                // The race begins once the value reaches 3000.
                if(hintTicks == 0)
                    hintTicks = 1;

                if(hintTicks >= 3000){
                    hintTicks = 1;
                    playSound(1, 177, 1, false, 100);
                    gameState = 16;
                }
            break;

            case 16:
                blinkPhase = 0;

                int floorBase;
                int ringBase;

                if(isWon){
                    floorBase = ((int) dt * -22);
                    // This moves the gates by specialDistance in total over 1500 ms, the same time
                    // cursorX2 counts before clearRound. For example, dt 50 with a distance of
                    // 9000 gives 300 per frame. Integer division can leave a small remainder.
                    ringBase = (((int) dt * specialDistance) / 1500);
                    if(cursorX2 >= 1500){
                        cursorX2 = 0;
                        clearRound();
                    }
                    accelPressed = false;
                    attackPressed = false;
                    actionPressed = false;
                    anyKeyPressed = false;
                }else{
                    if(anyKeyPressed || accelPressed){
                        // A key press raises the speed to at least 100 and then adds 40 on each
                        // further press. With no press, the speed falls by 240 per 4000 ms; dt 40
                        // gives a drop of 2.
                        if(scrollOffset < 100){
                            scrollOffset = 100;
                        }else{
                            scrollOffset += 40;
                        }
                        accelPressed = false;
                        attackPressed = false;
                        actionPressed = false;
                        anyKeyPressed = false;
                    }else{
                        scrollOffset -= (((int) dt * 240) / 4000);
                        if(scrollOffset < 100)
                            scrollOffset = 100;
                    }

                    if(dropPressed){
                        if(scrollOffset <= 100)
                            scrollOffset = 100;
                        scrollOffset -= 20;
                        brakeFlag = false;
                        dropPressed = false;
                    }

                    if(leftPressed){
                        if(scrollSpeed <= -20)
                            scrollSpeed = -20;
                        else
                            scrollSpeed -= 5;
                    }

                    if(rightPressed){
                        if(scrollSpeed >= 20)
                            scrollSpeed = 20;
                        else
                            scrollSpeed += 5;
                    }

                    // With no steering key held, the steering returns to 0 in steps of 5 and never
                    // overshoots past zero.
                    if((!rightPressed && !leftPressed) && scrollSpeed != 0){
                        if(scrollSpeed > 0){
                            scrollSpeed -= 5;
                            if(scrollSpeed < 0)
                                scrollSpeed = 0;
                        }else{
                            scrollSpeed += 5;
                            if(scrollSpeed > 0)
                                scrollSpeed = 0;
                        }
                    }

                    floorBase = ((int) dt * scrollOffset) / 10;
                    ringBase = ((int) dt * scrollSpeed);
                }

                if(scrollSpeed == 0)
                    carFrame = 1;
                else if(scrollSpeed < 0)
                    carFrame = 0;
                else
                    carFrame = 2;

                if(scrollOffset >= 340)
                    scrollOffset = 340;

                if(scrollOffset <= 100)
                    boostLevel = 0;
                else
                    boostLevel = (((scrollOffset - 100) * 125) / 240);

                // The time remaining shrinks by the real frame time.
                cellPtr[playerIndex] -= dt;
                cursorY2 -= (((2*(long) dt*scrollOffset) / 10) +30)/100L;
                baseY -= floorBase;

                // baseY wraps by jumping to the opposite limit, so it stays within +-10000.
                if(baseY < -10000)
                    baseY = 10000;
                else if(baseY > 10000)
                    baseY = -10000;

                elapsedTime += floorBase;
                cursorY += floorBase;
                cursorX += ringBase;

                boolean flag1 = true;

                // At the +-60000 limit the lateral step is undone and flag1 keeps the gates and
                // background from shifting, so they stay lined up with the car.
                if(cursorX < -60000){
                    flag1 = false;
                    cursorX -= ringBase;
                }

                if(cursorX > 60000){
                    flag1 = false;
                    cursorX -= ringBase;
                }

                if(flag1){
                    for(int k = 19; k >= 0; k--)
                        noteBuffer[k] -= ringBase;
                }

                if(!isWon)
                    if((pickX[playerIndex] + 1) == (currentLevel())){
                        pickX[playerIndex] = currentLevel();
                        clearRound();
                        missCount = 0;
                        // hitIndex is clamped to 0..19 to stay inside the 20-entry gate arrays.
                        hitIndex = Math.max(currentLevel()-1, 0);
                        hitIndex = Math.min(hitIndex, 19);
                        int ad = 0;
                        // Gate offsets within 4500 pass cleanly. Offsets under 10000 still pass
                        // but bounce the car back. Offsets under 15500 bounce and fail. Larger
                        // offsets fail with hitCount 0, so no boost layer is animated.
                        if((ad = Math.abs(noteBuffer[hitIndex])) < 4500){
                            hitCounts[playerIndex]++;
                            cellBonus[hitIndex] = 0x00ff00;
                        }else if(ad < 10000){
                            playSound(1, 183, 1, false, 100);
                            hitCounts[playerIndex]++;
                            cellBonus[hitIndex] = 0x00ff00;
                            if(noteBuffer[hitIndex] > 0){
                                cellDirection[hitIndex] = -1;
                                // A car 7000 right of the gate gets direction -1 and offset -2500,
                                // which gives a vibration of 2500*800/5500 = 363 ms. In this band
                                // and the next the offset magnitude is at most 5500, so the
                                // vibration stays at 800 ms or less.
                                cellOffset[hitIndex] = 4500 - ad;
                            }else{
                                cellDirection[hitIndex] = 1;
                                cellOffset[hitIndex] = -4500 + ad;
                            }
                            vibrate2(((long) Math.abs(cellOffset[hitIndex])*800) / 5500);
                        }else if(ad < 15500){
                            playSound(1, 183, 1, false, 100);
                            isWon = true;
                            eventHead = currentLevel()-1;
                            specialDistance = noteBuffer[currentLevel()-1];
                            cellBonus[hitIndex] = 0xff0000;
                            if(noteBuffer[hitIndex] > 0){
                                cellDirection[hitIndex] = -1;
                                cellOffset[hitIndex] = 15500 - ad;
                                hitCount = -1;
                            }else{
                                cellDirection[hitIndex] = 1;
                                cellOffset[hitIndex] = -15500 + ad;
                                hitCount = 1;
                            }
                            vibrate2(((long) Math.abs(cellOffset[hitIndex])*800) / 5500);
                            // A failed gate does not count as passed, and the same gate is checked
                            // again on the next frame.
                            pickX[playerIndex]--;
                        }else{
                            cellBonus[hitIndex] = 0xff0000;
                            isWon = true;
                            specialDistance = noteBuffer[currentLevel()-1];
                            pickX[playerIndex]--;
                            hitCount = 0;
                        }
                    }

                if(cellPtr[playerIndex] <= 0){
                    playSound(1, 176, 1, false, 100);
                    cellPtr[playerIndex] = 0;
                    hintTicks = 0;
                    finished = true;
                    crashed2 = false;
                    gameState = 17;
                }

                // If time runs out and the last gate is passed in the same frame, this check runs
                // second, so crashed2 is set and finished is cleared.
                if(pickX[playerIndex] == 20){
                    playSound(1, 176, 1, false, 100);
                    hintTicks = 0;
                    crashed2 = true;
                    finished = false;
                    gameState = 17;
                }

                // cursorX2 works as a timer only while it is nonzero, so it starts at 1 and grows
                // by dt each frame.
                if(isWon && cursorX2 == 0)
                    cursorX2 = 1;

                // The sprite animation step follows the forward distance: 3 units for every 34 of
                // floorBase.
                int advance = ((floorBase / 34) * 3);

                if(isWon){
                    scrollOffset = 220;

                    if(hitCount != 0){
                        if(hitCount == -1){
                            boostLayers[0].animate((long) Math.abs(advance));
                        }else{
                            boostLayers[1].animate((long) Math.abs(advance));
                        }
                    }
                }else{
                    if(scrollOffset >= 100){
                        blinkPhase = (interpolateSin(cursorY2 >> 1, 256, 127) >> 5);
                    }else{
                        blinkPhase = 0;
                    }

                    for(int p = 0; p < 3; p++)
                        carLayers[p].animate( (long) advance);
                }

                if(cellOffset[hitIndex] >= 1){
                    // missCount can pass +-2000 by up to one frame's dt before the next frame
                    // clamps it.
                    if(missCount >= 2000)
                        missCount = 2000;
                    else
                        missCount = missCount + (int) dt;
                }else if(cellOffset[hitIndex] <= -1){
                    if(missCount <= -2000)
                        missCount = -2000;
                    else
                        missCount = missCount - (int) dt;
                }

                if(flag1){
                    // >>10 scales the lateral position down by 1024. The far layer moves at half
                    // the speed of the near one to give a parallax effect.
                    bgScrollB = -((cursorX >> 10) % frameImage.getWidth());
                    bgScrollA = bgScrollB >> 1;
                }

                if(isWon){
                    if(items[1].getState() != 1)
                        items[1].setState(1);
                }else{
                    if(items[1].getState() != 0)
                        items[1].setState(0);
                }

                // Animation speed rises with road speed, from 480 at 100 to 1440 at 340, measured
                // per second of dt.
                int archTop = 80 + (4*scrollOffset);

                if(scrollOffset > 0){
                    for(int l = 0; l < 3; l++)
                        items[l].animate((dt*archTop) / 1000L);
                }
            break;

            case 17:
                gameOver = false;

                if(hintTicks == 0)
                    hintTicks = 1;

                if(hintTicks >= 2000){
                    gameState = 18;
                    subState = 3;
                    loadingData = false;
                    hintTicks = 0;
                    // With 15 gates passed and cellPtr 12345, the score is 15*75 + 1234*3 = 1125 +
                    // 3702 = 4827. The reward rows store the same two parts so the tally pages can
                    // replay them.
                    scores[cursorRow][playerIndex] = (pickX[playerIndex] * 75) + ((cellPtr[playerIndex] / 10) * 3);
                    rewards[cursorRow-1][0] = pickX[playerIndex] * 75;
                    rewards[cursorRow-1][1] = (cellPtr[playerIndex]/10)*3;
                    rewards[cursorRow-1][2] = 0;
                    rewardStats[cursorRow-1][0] = pickX[playerIndex];
                    rewardStats[cursorRow-1][1] = cellPtr[playerIndex];
                    rewardStats[cursorRow-1][2] = 0;
                    gridPos = 0;
					// These random picks move the text ids used on page 3, so the closing message
					// varies.
					offsetX = GameResources.randomInt(4);
                    offsetY2 = GameResources.randomInt(2);
                    computeStars();
                }
            break;

            case 18:
                updateTransition(dt);
            break;
        }

    }
		
}
