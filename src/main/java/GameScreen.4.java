import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	int mode;

	public int[] table;

	public int offsetX;

	public int offsetY;

	public int targetX;

	int targetY;

	int frameCount;

	boolean paused;

	public int score;

	protected int loadProgress;

	public Image logoImage;

	int soundIndex = -1;

	boolean soundOn;

	Player[] player;

	int soundVolume;

	public int[] currentFrame;

	public int section;

	private static GameSprite[] frameCache = new GameSprite[2];

	private int[] history = new int[110];

	private int baseY;

	private int barMax = 110;

	private int bgScrollA;

	private int bgScrollB;

	private int[] gradient1 = { 0xffffff, 0xdddddd, 0xbbbbbb, 0x999999 };

	private byte[] headerBuf = new byte[4];

	private int playerOffsetX;

	private int gainHigh;

	private int[] noteBuffer = new int[20];

	private int[] noteOffsets = new int[20];

	private int cursorY;

	private long wsErrMsg;

	private static int scrollOffset;

	private static int[] markerPos = new int[2];

	private static int[] playerPos = new int[2];

	private static int gainLow = -20000;

	private Image frameImage;

	private Image bottomImage;

	private Image hudImage;

	private Image[] frames = new Image[4];

	private GameSprite[] cars = new GameSprite[3];

	private GameSprite[] boostLayers = new GameSprite[2];

	private GameSprite[] items = new GameSprite[3];

	private Image bannerImage;

	private int carIndex = 1;

	private boolean resultFlag;

	private boolean finishFlag;

	private boolean lockedPose;

	private int turnDirection;

	private int missCount;

	private int[] cellBonus = new int[20];

	private int[] cellDirection = new int[20];

	private int[] cellOffset = new int[20];

	private int[] pointBuf = { 0, gainLow, 0 };

	private int[][] edgePoints = new int[2][2];

	private int[] buffer = new int[30];

	private int eventHead;

	private int boostTail;

	private int[] x1score = new int[1];

	private Image bonusImage;

	private Image bonusIcon;

	private Image bonusGlow;

	private GameSprite bonusSprite;

	private GameSprite[] bonusSprites = new GameSprite[3];

	private int bonus2;

	private int bonusCount;

	private int queueSize;

	private boolean entry = false;

	private boolean queueCount = false;

	private String message1 = "";

	private int errorCount = 0;

	private int subState2 = -1;

	private static Image footerImage;

	private static Image[] digitImages = new Image[3];

	private static Image[] backFrames = new Image[3];

	private int phase = 0;

	public static int[][] scores = new int[4][1];

	private static int[][] results = new int[4][1];

	private int imageID = -1;

	private String message2 = "";

	private int[] hintIds = new int[9];

	private int hintIndex = 0;

	private static final int[] gridColors = new int[4];

	private int messageTime = 0;

	private boolean retry = false;

	public static int index = 0;

	public static int columnCount = 1;

	static int lineHeight;

	int cursorRow;

	static Vector messageLines;

	private static Image imgF;

	private Image iconImage;

	private int buttonA = -1;

	private int buttonB = -1;

	private int buttonC = -1;

	private boolean isRunning;

	int transitionTime;

	private static boolean leftPressed;

	private static boolean leftHeld;

	private static boolean firePressed;

	private static boolean fireHeld;

	private static boolean upPressed;

	private static boolean upHeld;

	private static boolean downPressed;

	private static boolean downHeld;

	private static boolean rightPressed;

	private static boolean rightHeld;

	private static boolean softKeyHeld;

	private int countTime = 0;

	static int spinnerTime;

	static int totalGain;

	private int subState = 0;

	int spinnerPanel;

	int slidePanel;

	int currentPanel;

	int slideY;

	int slideX;

	public final void paintThirdStage(Graphics g) {
		// bonus2 and bonusCount are kept in thousandths of a pixel, so dividing by 1000 gives
		// screen x.
		int div = bonus2 / 1000;
		g.setClip(0, 0, 176, 220);
		g.setColor(0xa9d3dc);
		g.fillRect(0, 0, 176, 220);

		g.drawImage(bonusImage, 0, 220, 36);
		g.setClip(0, 0, 176, 220);

		g.drawImage(bonusIcon, 0, 0, 20);

		drawHeader(g);
		g.setClip(0, 0, 176, 220);

		if (phase != 26 && phase != 20) {
			g.drawImage(bonusGlow, div - 7, 190, 3);
			g.drawImage(bonusGlow, div + 7, 190, 3);
			g.setColor(0x474747);
			g.fillRect(div - 7, 188, 14, 5);

			g.drawImage(bonusGlow, bonusCount / 1000, 190, 3);

			bonusSprite.draw(g);

			// queueSize below -3 picks sprite 0, above 3 picks sprite 1, and anything between
			// picks sprite 2.
			if (queueSize < -3)
				bonusSprites[0].draw(g);
			else if (queueSize > 3)
				bonusSprites[1].draw(g);
			else
				bonusSprites[2].draw(g);

			if (phase == 23)
				drawMain(g, "" + ((3000 - countTime) / 1000 + 1), 88, 140, 3);

			if (countTime <= 1000 && phase == 24 && subState2 < 0)
				drawMain(g, getText(227), 88, 140, 3);

			g.setClip(0, 0, 176, 220);

			if (messageTime > 0 && phase != 26)
				drawCentredText(g, message1, 88, 70);

			if (retry) {
				g.setClip(0, 0, 176, 220);

				if (subState2 < 0 && phase != 26 &&
						phase != 25 && errorCount != 0 &&
						x1score[index] > 0) {
					drawMain(g, getText(229), 88, 190, 3);
				}

				if (phase == 25) {
					if (queueCount)
						drawMain(g, getText(228), 88, 140, 3);
					else if (entry)
						drawMain(g, getText(230), 88, 140, 3);
				}

				if (phase == 21)
					drawTitle(g);
			}

			g.setClip(0, 0, 176, 220);
			return;
		}

		if (subState == 4) {
			drawPanel(g, buttonA);

			g.setClip(22, 11, 132, 198);
			g.drawImage(digitImages[getStarFrame()], 88, 110, 3);
			return;
		}

		paintPanel(g);

		if (subState == 5)
			drawSummary(g, g.getClipY(), g.getClipHeight());
	}

	public final void paintPanel(Graphics g) {
		// The 68-pixel frame variant and the stage cell are drawn only in substates 1 to 3.
		if (subState != 3 && subState != 2 && subState != 1) {
			drawPanelFrame(g, currentPanel, 0);
			return;
		}
		drawPanelFrame(g, currentPanel, 68);
		drawPanel(g, buttonC);
		// imgF is a strip of 64-pixel cells, one per stage. For example, cursorRow 2 shifts it
		// left by 64.
		g.setClip(panelX(currentPanel), panelY(currentPanel), 64, 64);
		g.drawImage(imgF, panelX(currentPanel) - (cursorRow - 1) * 64, panelY(currentPanel), 20);
	}

	protected final int getRowOffset(int line) {
		// The result is negative when the cell lies before cursorY.
		return noteOffsets[line] - cursorY;
	}

	public final void paintSecondStage(Graphics g) {
		int count = 0;

		g.setClip(0, 0, 176, 220);

		g.setColor(0x7ab1f3);
		g.fillRect(0, 0, 176, 25);
		g.setColor(0xffffff);
		g.fillRect(0, 25, 176, 110);

		int width = frameImage.getWidth();
		// A single correction keeps each scroll inside [0, width). This holds only if it moves
		// less than one width per frame.
		if (bgScrollA >= width)
			bgScrollA -= width;
		if (bgScrollA < 0)
			bgScrollA += width;
		if (bgScrollB >= width)
			bgScrollB -= width;
		if (bgScrollB < 0)
			bgScrollB += width;

		// Example: width 64 gives 4 tiles starting in [-64, 0), which cover up to 192 and so fill
		// all 176 columns.
		int n = 176 / width + 2;

		int baseHeight = bgScrollA - width;
		int heightTranslate = bgScrollB - width;

		for (int i = n - 1; i >= 0; i--)
			g.drawImage(frameImage, baseHeight + i * width, 25, 20);

		for (int i = n - 1; i >= 0; i--)
			g.drawImage(bottomImage, heightTranslate + i * width, barMax, 36);

		g.setClip(0, barMax, 176, 220);

		// The history index is y - barMax and the array holds 110 entries, so with barMax at 110
		// the footer image must be at least 5 pixels tall. Otherwise the last row reads past the
		// end.
		for (int y = barMax; y < 220 - footerImage.getHeight() + 5; y++) {
			g.setColor(history[y - barMax]);
			g.drawLine(0, y, 176, y);
		}

		int[] point = { 0, gainLow, 0 };

		// This takes 21 depth samples, 10000 apart, starting at baseY. They fit in the 30-entry
		// buffer.
		for (int z = baseY; z <= 200000 + baseY; z += 10000) {
			point[2] = z;
			buffer[count] = mapY(point);
			count++;
		}

		g.setColor(0x45a851);
		// The samples are paired from the far end so that the green stripes alternate with the
		// background. With 21 samples, i runs 20, 18, …, 2 and buffer[0] stays unpaired.
		for (int i = count - 1; i > 0; i -= 2) {
			int y = buffer[i];
			g.fillRect(0, y, 176, buffer[i - 1] - y);
		}

		g.setClip(0, 0, 176, 220);
		g.drawImage(hudImage, 0, 0, 20);

		if (phase != 18 && phase != 13) {
			g.setClip(0, 0, 176, 220);

			// The window covers up to six cells, clamped to 0..19 to stay inside the 20-entry cell
			// arrays.
			int in1 = Math.max(currentLevel() - 1, 0);
			int in2 = Math.min(in1 + 5, 19);
			// With barMax at 110 each depth band is 27 pixels. For example, top = 164 gives 3 - 54
			// / 27 = 1.
			int band = (220 - barMax) / 4;
			int infront = 0;

			g.setClip(0, 0, 176, 220);

			// Cells are drawn far to near so nearer poles overdraw farther ones. The player is
			// drawn exactly once, either before the nearest cell when getRowOffset is negative, or
			// after the loop.
			for (int t = in2; t >= in1; t--) {
				int dep = noteOffsets[t] - (int) wsErrMsg;
				if (t == in1 && infront == 0 && getRowOffset(t) < 0) {
					drawPlayer(g, carIndex);
					infront = 1;
				}
				// Cells more than 10000 behind wsErrMsg are skipped.
				if (dep > -10000) {
					int rise = scaleInverse(23269, dep);
					pointBuf[2] = dep;
					pointBuf[0] = noteBuffer[t] - 10000;
					edgePoints[0] = mapPoint(pointBuf);
					pointBuf[0] = noteBuffer[t] + 10000;
					edgePoints[1] = mapPoint(pointBuf);

					// While locked and turning, the player follows the edge of the event cell.
					// boostTail accumulates on every frame this runs.
					if (t == eventHead && lockedPose && turnDirection != 0) {
						playerPos[1] = edgePoints[1][1] + gainHigh;

						// Example: scrollOffset 1200 gives (120 << 5) / 240 = 16, so d = 64. A
						// larger scrollOffset shrinks d, which enlarges each per-frame step of
						// boostTail.
						int d = -((scrollOffset / 10 << 5) / 240) + 80;

						if (turnDirection == 1) {
							boostTail += interpolateSin((-missCount << 6) / 2000 + 64, 256, 127) / d;
							playerPos[0] = edgePoints[1][0] + boostTail;
						} else if (turnDirection == -1) {
							boostTail -= interpolateSin((missCount << 6) / 2000 + 64, 256, 127) / d;
							playerPos[0] = edgePoints[0][0] + boostTail;
						}
					}

					int top = edgePoints[0][1];
					// depth band 0..3 picks colour, stripe width and flag image
					int level = Math.max(Math.min(3 - (top - barMax) / band, 3), 0);

					g.setColor(gradient1[level]);
					int pos = edgePoints[0][0];
					int sideIdx = edgePoints[1][0];
					int height = frames[level].getHeight();
					int poleTop = top - height;
					byte stripe = headerBuf[level];

					// Only the two nearest cells use a per-cell colour and may sway. Farther cells
					// draw straight poles.
					if (t <= in1 + 1) {
						if (cellBonus[t] == 0)
							g.setColor(gradient1[level]);
						else
							g.setColor(cellBonus[t]);

						// sideAngles is -1 for the left pole and +1 for the right, so sway applies
						// only to the side matching cellDirection.
						int sideAngles = -1;
						for (int side = 0; side < 2; side++) {
							int half = stripe >> 1;
							int heightAdjustment;

							if (cellOffset[t] != 0 && cellDirection[t] == sideAngles) {
								// The sway fades to zero as |missCount| reaches 2000.
								heightAdjustment = 20 * (interpolateSin(missCount, 256, 127) * Math.abs(cellOffset[t]) / 5500)
										* (2000 - Math.abs(missCount)) / 2000 >> 7;
							} else
								heightAdjustment = 0;

							for (int k = stripe - 1; k >= 0; k--) {
								int x = edgePoints[side][0] + k - half;
								g.drawLine(x, poleTop, x + heightAdjustment, poleTop - rise + height);
							}
							sideAngles += 2;
						}
					} else {
						for (int k = stripe - 1; k >= 0; k--) {
							int half = stripe >> 1;
							int x = pos + k - half;
							g.drawLine(x, poleTop, x, poleTop - rise + height);
							int x2 = sideIdx + k - half;
							g.drawLine(x2, poleTop, x2, poleTop - rise + height);
						}
					}

					g.drawImage(frames[level], pos, top, 33);
					g.drawImage(frames[level], sideIdx, edgePoints[1][1], 33);
				}
			}

			if (infront == 0)
				drawPlayer(g, carIndex);

			drawHeader(g);

			g.setClip(0, 0, 176, 220);
			if (phase == 15)
				drawMain(g, "" + ((3000 - countTime) / 1000 + 1), 88, 140, 3);

			if (countTime <= 1000 && phase == 16)
				drawMain(g, getText(227), 88, 140, 3);

			if (retry) {
				g.setClip(0, 0, 176, 220);

				if (phase == 14)
					drawTitle(g);

				if (phase == 17) {
					if (resultFlag) {
						drawMain(g, getText(239), 88, 140, 3);
						return;
					}
					if (finishFlag)
						drawMain(g, getText(228), 88, 140, 3);
				}
			}
			return;
		}

		drawHeader(g);

		if (subState == 4) {
			drawPanel(g, buttonB);
			g.setClip(22, 11, 132, 198);
			g.drawImage(backFrames[getStarFrame()], 88, 110, 3);
			return;
		}
		paintPanel(g);

		if (subState == 5)
			drawSummary(g, g.getClipY(), g.getClipHeight());
	}

	protected final void fillDisc(Graphics g, int x, int y, int arcWidth, int arcHeight, int color) {
		g.setColor(color);
		g.fillArc(x - arcWidth, y - arcHeight, arcWidth << 1, arcHeight << 1, 0, 360);
	}

	protected final void drawPlayer(Graphics g, int carPattern) {
		g.setClip(0, 0, 176, 220);
		// Shadows are hidden while locked during a retry, except in phases 17 and 18.
		if (!lockedPose || !retry || phase == 17 || phase == 18) {
			fillDisc(g, playerPos[0] + playerOffsetX, playerPos[1], (cars[1].frameWidth() >> 1) - 2,
					(cars[1].frameHeight() >> 2) - 2, 0x333333);
			fillDisc(g, markerPos[0], markerPos[1], (items[carPattern].frameWidth() >> 1) - 3,
					(items[carPattern].frameWidth() >> 2) - 3, 0x333333);
		}

		if (turnDirection == 0) {
			if (!lockedPose || !retry) {
				cars[carPattern].setPosition(playerPos[0] + playerOffsetX, playerPos[1]);
				cars[carPattern].draw(g);
			}
		} else if (turnDirection == -1) {
			boostLayers[0].setPosition(playerPos[0] + playerOffsetX, playerPos[1]);
			// A boost layer is drawn only while its x stays on screen.
			if (boostLayers[0].getX() > 0)
				boostLayers[0].draw(g);
		} else {
			boostLayers[1].setPosition(playerPos[0] + playerOffsetX, playerPos[1]);
			if (boostLayers[1].getX() < 176)
				boostLayers[1].draw(g);
		}

		if (!lockedPose || !retry || phase == 17 || phase == 18) {
			if (scrollOffset == 0) {
				g.drawImage(bannerImage, markerPos[0], markerPos[1], 33);
				return;
			}
			if (lockedPose) {
				items[1].draw(g);
				return;
			}
			items[carPattern].draw(g);
		}
	}

	protected final void drawSummary(Graphics g, int cliptop, int clipbottom) {
		int line = lineHeight;
		// This centres a block of 11 + 6 lines in the clip. Example: clip 0..220 with 12-pixel
		// lines gives (220 - 83) >> 1 = 68.
		int top = cliptop + (clipbottom - (11 + 6 * line) >> 1);

		drawText(g, wrapText(new StringBuffer().append(getText(204 + cursorRow)).append(" ").append(getText(320)).toString(), 146, false),
				88, top, 3, 0xffffff, false, false);

		top += line;
		int next;
		if (hintIds[hintIndex] > 0) {
			int iconTop = top + line;

			if (imageID != -1) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// The icon image is a strip of 11-pixel cells, and shifting it left by imageID
				// cells shows one cell. The caller's clip is saved and restored around this.
				g.setClip(83, iconTop, 11, 11);
				g.drawImage(iconImage, 83 - 11 * imageID, iconTop, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			int textTop = iconTop + (line + 11);
			int rows = 1;

			String a = getText(hintIds[hintIndex]);
			drawText(g, a, 88, textTop, 3, 0xffffff, false, true);
			// Two rows are assumed for text with a newline or wider than 146. A multi-line
			// messageLines overrides that guess.
			if (a.indexOf("\n") != -1 || measureDefault(a) > 146)
				rows = 2;

			if (messageLines.size() > 1)
				rows = messageLines.size();

			next = textTop + rows * line;
			drawText(g, message2, 88, next, 3, 0xffffff, false, false);
			if (rows > 1)
				next -= line;
		} else {
			next = top + (11 + line);
		}

		int space = 321;
		if (hintIds[hintIndex] == 0)
			space = 322;

		int rows = 1;
		String b = getText(space);
		int textTop = next + 2 * line;
		drawText(g, b, 88, textTop, 3, 0xffffff, false, true);
		if (b.indexOf("\n") != -1 || measureDefault(b) > 146)
			rows = 2;

		if (messageLines.size() > 1)
			rows = messageLines.size();

		drawLargeText(g, new StringBuffer().append("").append(totalGain).toString(), 88, textTop + (rows * line + 2), 3, 0xffffff);
	}

	public final void drawSpinner(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);

		drawPanel(g, spinnerPanel);

		g.setColor(0xffffff);
		// The quarter arc turns once every 2500 ms. For example, spinnerTime 625 starts it at 90
		// degrees.
		g.fillArc(52, 98, 72, 24, spinnerTime * 360 / 2500 % 360, 90);
		g.drawArc(52, 98, 72, 24, 0, 360);
		g.setColor(0x000000);
		g.fillArc(76, 104, 24, 12, 0, 360);
		g.setColor(0xffffff);
		g.drawArc(76, 104, 24, 12, 0, 360);

		drawText(g, getText(46), 88, 127, 17, 0xffffff, false, false);
	}

	public final void drawLogo(Graphics g, int arg, int cliptop) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(logoImage, arg, cliptop, 20);
	}

	public final void drawProgressBar(Graphics g, int arg, int arg2) {

		// Nothing is drawn for zero or negative progress. Otherwise progress is a percentage, so
		// 50 fills 66 of 132 pixels.
		if (arg2 <= 0)
			return;

		g.setColor(-1);
		g.fillRect(22, 209, 132, 6);

		if (arg2 > 0) {
			g.setColor(0xff3333);
			g.fillRect(22, 209, arg2 * 132 / 100, 6);
			g.setColor(0x000000);
			g.drawRect(22, 209, 132, 5);
		}
	}

	// arg packs the screen group (0xf000), the layer (0xf0000000) and a parameter (0xfff)
	public final synchronized void paintState(Graphics g, int arg) {
		int todo = arg & 0xf000;
		int mod = arg & 0xf0000000;
		// Only the 0x1000 group with layer 0x20000000 and param 1 or 5, any 0x2000 request, and
		// any 0x1000 request whose layer matches no case reach the final layer switch. Of these,
		// only layers 0x10000000 and 0x20000000 draw anything.
		int param = arg & 0xfff;

		switch (todo) {
		case 0x1000:
			switch (mod) {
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
					if (param == 2 && transitionTime < 500)
						drawLogo(g, 18, 220 - interpolateSin(transitionTime, 2000, 192));

					if (param == 4 && transitionTime > 0) {
						if (transitionTime < 500) {
							drawLogo(g, 18, interpolateSin(transitionTime + 500, 2000, 192) - 164);
							return;
						}
						if (transitionTime < 1500) {
							// Over 500..1500 ms the backgrounds slide in during the first 600 ms,
							// then the panel slides for 400 ms.
							int elapsed = transitionTime - 500;
							if (elapsed < 600) {
								slideY = 220 - interpolateSin(elapsed, 2400, 220);
								slideX = 176 - interpolateSin(elapsed, 2400, 176);
							} else {
								slideX = 0;
								slideY = 0;
							}
							drawSlideBackground(g);
							drawSlideForeground(g);
							if (elapsed >= 600) {
								int slide = elapsed - 600;
								if (slide < 400)
									setPanelPosition(slidePanel, interpolateSin(slide, 1600, 165) - 154, panelY(slidePanel));
								drawPanel(g, slidePanel);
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
			switch (mod) {
			case 0x10000000:
				drawSpinner(g);
				return;

			case 0x20000000: {
				if (!isRunning)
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

				// In these phases a paint that took over 500 ms makes the next frame get skipped.
				if ((phase == 21 || phase == 19 || phase == 3 || phase == 1)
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

		switch (mod) {
		case 0x10000000:
			drawSpinner(g);
			break;
		case 0x20000000:
			drawScreen(g, arg);
			break;
		default:
			break;
		}
		g.setClip(0, 0, 176, 220);
	}

	public final void updateKeys(long arg, long arg2) {

		// Each direction is set by either of two bit positions. arg feeds the pressed flags and
		// arg2 the held flags.
		leftPressed = (arg & 0x40000L) > 0L || (arg & 4L) > 0L;
		leftHeld = (arg2 & 0x40000L) > 0L || (arg2 & 4L) > 0L;

		firePressed = (arg & 0x80000L) > 0L || (arg & 0x100L) > 0L;
		fireHeld = (arg2 & 0x80000L) > 0L || (arg2 & 0x100L) > 0L;

		upPressed = (arg & 0x10000L) > 0L || (arg & 0x10L) > 0L;
		upHeld = (arg2 & 0x10000L) > 0L || (arg2 & 0x10L) > 0L;

		downPressed = (arg & 0x20000L) > 0L || (arg & 0x40L) > 0L;
		downHeld = (arg2 & 0x20000L) > 0L || (arg2 & 0x40L) > 0L;

		rightPressed = (arg & 0x100000L) > 0L || (arg & 0x20L) > 0L;
		rightHeld = (arg2 & 0x100000L) > 0L || (arg2 & 0x20L) > 0L;

		softKeyHeld = (arg2 & 0x400L) > 0L;
	}

	// star rating 0..5 from the score relative to the stage maximum
	private void computeStars() {
		for (int player = 0; player < columnCount; player++) {
			results[cursorRow][player] = 0;
			for (int r = 5; r >= 0; r--) {
				// The stage maximum is divided before multiplying. For example, a maximum of 600
				// gives thresholds 0, 100, …, 500, so a score of 250 rates 2.
				if (scores[cursorRow][player] > gridColors[cursorRow] / 6 * r) {
					results[cursorRow][player] = r;
					break;
				}
			}
		}
	}

	private int getStarFrame() {
		// Shifting maps ratings 0..5 onto frames 0..2, which matches the three-entry digitImages
		// and backFrames arrays.
		return results[cursorRow][index] >> 1;
	}
}
