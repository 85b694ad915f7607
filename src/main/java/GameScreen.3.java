import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Three modes chosen by cursorRow (1 to 3) share this canvas. Many images and sprites are static,
 * so they are shared across instances until releaseAssets clears them.
 */
public final class GameScreen extends GameCanvas implements CommandListener, Runnable, PlayerListener
{
	int mode=0;
	public GameResources engine;
	public int[] buffer;
	public int bufferHeight;
	public int clipWidth;
	boolean dropping=false;
	boolean paused3=false;
	protected int phase;

	static final String[] AUDIO_EXTENSIONS = new String[] {"mid","wav","amr","mmf","spf","mp3","bin"};

	Player[] players=null;
	int[] playerStates;

	public int[] currentFrame;
	public int tickCount;
	public int tickStep;
	
	private int[] bonusPoints = new int[1];
	private int[] noteTimers = new int[1];
	private int[] counts = new int[1];

	private static Image logo;
	private static Image iconImage;
	private static Image bgImage;
	private static Image shadow;
	private static Sprite activeMenu;
	private static Sprite[] keys=new Sprite[2];
	private static Sprite btnRetry;
	private static Sprite btnCheck;
	private static Sprite bannerMarq;
	private int initY;
	private int fadeAlpha;
	private int bitRate = 128000;
	private int bitRateMin = 63000;
	/**
	 * Field initializers run in textual order, so this reads bitRate as 128000 only because
	 * bitRate is declared above; moving it above bitRate would read 0.
	 */
	private int gravityScale = -(bitRate/100*sensitivity)/(220-sensitivity);

	private int barY;
	private int[] barXs = new int[]{88,110};
	private int[] barPos = new int[]{88,110};
	private boolean ready=false;
	private boolean started=false;
	private boolean flying=false;
	private long lastFrameTime = 0L;
	private int jumpRange;
	private int[] barRect = new int[3];
	private int offsetY;
	private int[] anchorPos;
	private int[] lanePos = new int[3];
	private int[] hitPoint = new int[2];
	private int[] gateX = new int[]{37,62};
	private int[] heights;
	private int animIndex;
	private int[][] buttonPositions = new int[][]{{56,82},{120,110}};
	private int[][] curves = new int[2][3];
	private int frameCount;
	private int[]  gaugeRect = new int[]{88,172};
	private int[] altLimits;
	private int cooldown;
	private int[] countdown = new int[2];
	private int[] gaugeTarget = new int[3];
	private boolean crashed = false;
	private int jumpState;
	private int airTime;
	private int level;	
	private int alertTime;
	private boolean alive=true;
	private long tickTime = 0L;
	private int inputBits;
	private int[] clipCounts = new int[3];
	private int inputTemp;
	private int bonusTimer;
	private int bonusElapsed;
	
	private int[] cellPtr=new int[1];
	private int cursorY2;
	private int[] history=new int[110];
	private int barMax=110;
	private int bgScrollA;
	private int bgScrollB;
	private byte[] headerBuf=new byte[4];
	private int blinkPhase;
	private int blinkMax;
	private int[] noteBuffer=new int[20];
	private int[] noteOffsets=new int[20];
	private int cursorX;
	private int cursorMid;
	private int cursorY;
	private int[] colorShift=new int[3];
	private long elapsedTime;
	private static int scrollOffset;
	private static int boostLevel;
	private static int scrollSpeed;
	private static int[] carPosition=new int[2];
	private static int[] carTarget=new int[2];
	private static int gainLow=-20000;
	private int barOffset = -(gainHigh/100*barValue)/(220-barValue);
	private Image frameImage;
	private Image bottomImage;
	private Image hudFrame;
	private Image[] frames=new Image[4];
	private Sprite[] carLayers=new Sprite[3];
	private Sprite[] boostLayers=new Sprite[2];
	private Sprite[] items=new Sprite[3];
	private Image bannerImage;
	private int carFrame=1;
	private boolean crashed2;
	private boolean finished;
	private boolean isWon;
	private int hitCount;
	private int missCount;
	private int[] cellBonus=new int[20];
	private int[] cellDirection=new int[20];
	private int[] cellOffset=new int[20];
	private int[] pickX=new int[1];
	private int[] hitCounts=new int[1];
	private int hitIndex;
	private int eventTail;
	byte[] fontData;
	private int displayMode=0;
	private boolean shuffled;
	private int[] bonusTimers=new int[1];
	private int[] bonusCounts=new int[1];
	private int[] bonusTicks=new int[1];
	private int[] bonusLeft=new int[1];
	private int[] bonusRight=new int[1];
	private Image bonusImage;
	private Image bonusIcon;
	private Image bonusGlow;
	private Sprite bonusSprite;
	private Sprite[] bonusSprites=new Sprite[3];
	private int bonusCount;
	private int bonusLimit;
	private static final int[] comboMasks=new int[27];
	private static final int[] comboMaskTypes=new int[27];
	private static final int[] comboBonuses=new int[27];
	private static final int[] comboSlots=new int[27];
	private static final String[] labels=new String[27];
	private static final int[] itemPrices=new int[8];
	private int[][] levelTiles=new int[8][];
	private int[][] spriteCols=new int[8][];
	private int[][] spriteSizes=new int[8][];
	private int[][] spritePalettes=new int[8][];
	private boolean[][] flags=new boolean[8][];
	private static Image hudImage;
	private static Image[] digitImages=new Image[3];
	private static Image[] backFrames=new Image[3];
	private static Image[] hudRight=new Image[3];
	private static Image hudBar;
	private boolean[] keyDown=new boolean[]{false,false,false,false};
	private int gameState=0;
	private String message2="";
	private int bannerTimer=0;
	private boolean blinkOn=false;


	String message="";
	public static int playerIndex = 0;
	static int fontBase;
	int cursorRow;
	private static Image imgB;
	private static Image imgF;

	private Image backdropImage;
	private int buttonA=-1;
	private int buttonB=-1;
	private int imageSlot1=-1;
	private int buttonC=-1;

	
	private boolean gameOver=false;
	private int hintTicks=0;
	private int fadeTicks=0;
	static int bestTime;
	private int subState=0;
	
	final int[] makeCurve(int x, int y, int depth){
		int[] point;
		(point = new int[3])[0] = (x - 88) * (100 * this.gravityScale - depth) / this.gravityScale;
		point[1] = 22000 - y * (100 * this.gravityScale - depth) / this.gravityScale;
		point[2] = depth;
		return point;
	}

	final int scaleValue(int value, int depth){
		return Math.abs(value * (100 * this.gravityScale - depth) / this.gravityScale);
	}

	// perspective projection of a world point onto the screen
	final int[] mapPoint(int[] point){
		int[] screen = new int[2];
		// point[2]/100 must differ from barOffset, or the long division throws
		// ArithmeticException.
		long divisor = (long)(this.barOffset - point[2] / 100);
		// point[0] * barOffset is an int product; only the divisor is long.
		screen[0] = (int)(point[0] * this.barOffset / (divisor * 100L) + 88L);
		screen[1] = (int)((this.barMax - point[1]) * this.barOffset / (divisor * 100L)) + this.barMax;
		return screen;
	}

	final int scaleInverse(int value, int depth){
		return value * this.barOffset / ((this.barOffset - depth / 100) * 100);
	}

	final int mapY(int[] point){
		return (this.barMax - point[1]) * this.barOffset / ((this.barOffset - point[2] / 100) * 100) + this.barMax;
	}

	protected final int levelThreshold(int index){
		// index*10000<<2 is index*40000, so bands are 40000 wide: index 0 gives 61000, 1 gives
		// 101000, 19 gives 821000.
		index = 40000 + (index * 10000 << 2);
		return index + (21000);
	}

	/**
	 * Below 61000 the level is 0; bands between consecutive thresholds give 1 to 19; anything past
	 * threshold 19 gives 20.
	 */
	protected final int currentLevel(){
		if(this.cursorY < this.levelThreshold(0)){
			return 0;
		}else{
			for(int i = 0; i < 19; ++i){
				if(this.cursorY > this.levelThreshold(i) && this.cursorY < this.levelThreshold(i + 1)){
						return i + 1;
				}
			}

			return 20;
		}
	}

	protected final void updateTimer(){
		// cooldown indexes keys and buttonPositions, so it must stay 0 or 1. With both counts at
		// zero from resetScore, the first ten picks give five of each: once one side reaches 5,
		// the other is picked until it does too.
		if(this.countdown[0]<5&&this.countdown[1]<5){
		cooldown = GameResources.nextInt(2);
		}else if(this.countdown[0] == 5){
			this.cooldown = 1;
		}else{
			this.cooldown = 0;
		}

		if(this.cooldown==0){
			++this.countdown[0];
		}else{
			++this.countdown[1];
		}

	}

	protected final void initLevel(){
		System.gc();
		this.gameState = 1;
		this.gameOver=false;
		int i;
		for(i = 0; i < 1; ++i){
			this.bonusPoints[i]=35000;
			this.noteTimers[i]=10;
			this.counts[i] = 0;
		}

		for(i = 0; i < 2; ++i){
			this.barXs[i] = i == 0?88:110;
		}

		this.heights = this.makeCurve(this.gateX[0], this.gateX[1], this.bitRate);
		this.animIndex = this.scaleValue(67, this.bitRate);
		this.barY = this.heights[1] - this.animIndex;

		for(i = 0; i < 2; ++i){
			this.curves[i] = this.makeCurve(this.buttonPositions[i][0], this.buttonPositions[i][1], this.bitRate);
		}
		this.frameCount = this.scaleValue(10, this.bitRate);
		this.altLimits = this.makeCurve(this.gaugeRect[0], this.gaugeRect[1], this.bitRateMin);

	}

	protected final void resetScore(){
		this.bannerTimer=0;
		this.barPos = this.computeSteer(this.barRect);
		// Places the bar just past the right edge of the 176-pixel screen. activeMenu is cleared
		// by releaseAssets group 1, so this must run while that group is loaded.
		this.barPos[0] = 176 + this.activeMenu.getOffsetX();
		this.countdown[0] = 0;
		this.countdown[1] = 0;
		this.inputBits = 0;

		for(int i = 0; i < this.clipCounts.length; ++i){
			this.clipCounts[i] = 0;
		}

		this.lastFrameTime = 0L;
		this.flying = false;
		this.started = true;
	}

	protected final void restartRound(){
		// A zero input shifts a 0 bit into inputBits; any other value is cleared without shifting.
		if(this.inputTemp == 0){
			this.inputBits = this.inputBits << 1 | this.inputTemp;
		}else{
			this.inputTemp = 0;
		}

		this.tickTime = 1L;
		this.ready = false;
		this.jumpState = 0;
		this.crashed = false;
		this.airTime = 0;
		this.alertTime = 0;
		this.bannerTimer=0;
		this.level = 0;
		this.initY = 0;
		fadeAlpha=0;
		this.bannerMarq.setCurrentFrame(0);
		this.bannerMarq.setElapsed(0);
		this.btnCheck.setCurrentFrame(0);
		this.btnCheck.setElapsed(0);
		// Both keys must be loaded here; only btnRetry is allowed to be null.
		for(int i = 0; i < keys.length; ++i){
			this.keys[i].setCurrentFrame(0);
			this.keys[i].setElapsed(0);
		}

		if(this.btnRetry != null){
			this.btnRetry.setCurrentFrame(0);
			this.btnRetry.setElapsed(0);
		}
		this.fadeTicks = 0;
		this.jumpRange = 6;
		this.offsetY = this.scaleValue(this.jumpRange, this.bitRate);
		// altLimits and barY come from initLevel, which must run first. The bar starts raised by
		// the scaled jumpRange of 6.
		this.barRect[0] = this.altLimits[0];
		this.barRect[1] = this.altLimits[1] + this.offsetY;
		this.barRect[2] = this.altLimits[2];
		this.alive = true;
		this.lanePos[0] = this.barRect[0];
		this.lanePos[1] = this.barY;
		this.lanePos[2] = this.barRect[2];
		this.bonusTimer = 0;
		this.bonusElapsed=0;

	}

	protected final void clearRound(){	
		this.eventTail = 0;
		this.isWon = false;
		this.hitCount = 0;			
		this.cellDirection[this.hitIndex] = 0;
		this.cellOffset[this.hitIndex] = 0;
		this.carTarget = this.mapPoint(this.colorShift);
		for(int i = 0; i < 2; ++i){
			this.boostLayers[i].setCurrentFrame(0);
			this.boostLayers[i].setElapsed(0);
		}

	}

	protected final void loadMenu(){
		System.gc();
		this.gameState = 12;
		GameResources.setSeed(System.currentTimeMillis());
		this.displayMode=GameResources.nextInt(2);
		this.shuffled = GameResources.nextInt(2)!=0;
		
		int i;
		for(i = 0; i < 1; ++i){
			this.cellPtr[i]=40000;
			this.pickX[i] = 0;
			this.hitCounts[i] = 0;
		}

		// colour gradient, one entry per row
		for(i = 0; i < 110; ++i){
			// step runs from 0 to 1014 over the 110 rows. Row 109 subtracts 27, 25 and 27 from the
			// three packed channels. Each base channel must be at least that large, or the
			// subtraction borrows from the channel above.
			int step = (i << 10) / 110;
			int red = step * -27 >> 10;
			this.history[i] = 4565073 + (red << 16) + (step * -25 >> 10 << 8) + (step * -27 >> 10);
		}

		this.headerBuf=GameResources.loadBytes(82);
	}

	protected final void prepareRound(){
		this.cursorY2=0;
		this.gameOver = false;
		this.hintTicks = 0;
		// displayMode selects one of two 20-byte rows, so fontData needs at least 40 bytes when
		// displayMode is 1. Bytes are signed, and shuffled flips their sign.
		int base = this.displayMode * 20;
		int value;
		int i;
		for(i = 0; i < 20; ++i){
			this.cellOffset[i] = 0;
			this.cellDirection[i] = 0;
			this.cellBonus[i] = 16777215;
			value = this.fontData[base + i];
			if(this.shuffled){
					value = -value;
			}

			// The *176/176 cancels, leaving value*1000.
			this.noteBuffer[i] = value * 1000 * 176 / 176;
			this.noteOffsets[i] = this.levelThreshold(i);
		}

		this.elapsedTime = 0L;
		this.scrollSpeed = 0;
		this.bgScrollA=0;
		this.bgScrollB=0;
		this.carFrame=1;
		this.blinkPhase=0;
		this.scrollOffset=0;
		// With scrollOffset 0 this is -12500/240, truncated to -52.
		this.boostLevel = (this.scrollOffset - 100) * 125 / 240;
		this.cursorX = 0;
		this.cursorMid = this.gainLow;
		// 21000 is below levelThreshold(0), so currentLevel() starts at 0.
		this.cursorY = 21000;
		this.carPosition = this.mapPoint(new int[]{this.cursorX,this.cursorMid,this.cursorY});
		this.colorShift[0] = 0;
		this.colorShift[1] = this.gainLow;
		this.colorShift[2] = 23115;
		this.carTarget = this.mapPoint(this.colorShift);
		// Vertical screen distance between the car at depth 21000 and the target at depth 23115.
		this.blinkMax = this.carTarget[1] - this.carPosition[1];

		for(i = 0; i < carLayers.length; ++i){
			this.carLayers[i].setCurrentFrame(0);
			this.carLayers[i].setElapsed(0);
		}

		for(i = 0; i < this.boostLayers.length; ++i){
			this.boostLayers[i].setCurrentFrame(0);
			this.boostLayers[i].setElapsed(0);
		}

		this.crashed2 = false;
		this.finished = false;
		this.isWon = false;
		this.hitCount = 0;
		this.missCount = 0;
		this.eventTail=0;
		for(i = 0; i < 3; ++i){
			((Layer)this.items[i]).setPosition(this.carPosition[0], this.carPosition[1]);
			this.items[i].setCurrentFrame(0);
			this.items[i].setElapsed(0);
		}

	}

	protected final void loadAssets(){
		System.gc();
		this.gameState=19;
		this.bonusCount=88000;
		this.bonusLimit=88000;
		int i;
		for(i=0;i<1;++i){
			this.bonusTimers[i]=90000;
			this.bonusTicks[i]=10;
			this.bonusCounts[i]=0;
			this.bonusLeft[i]=0;
			this.bonusRight[i]=0;
		}
		int pos=0;
		
		int[] data=GameResources.loadInts(102);
		
		int row;
		// Layout of id 102: one leading value, then for each of the eight rows a length, four
		// values per entry and a terminator. The ++pos at the start of the next row skips that
		// terminator.
		for(row=0;row<this.levelTiles.length;++row){
			int count=0;
			++pos;
			// The declared length must be at least the number of entries before the terminator, or
			// the copy loop overruns the arrays.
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

		data=GameResources.loadInts(98);
		
		// At most 27 groups of four fit the static tables. The fourth value is both a text id and
		// a slot: ids 231 to 238 become slots 0 to 7 and set itemPrices. A later entry for the
		// same slot overwrites an earlier one.
		for(i=0;i<data.length/4;++i){
			comboMasks[i]=data[i*4];
			comboMaskTypes[i]=data[i*4+1];
			comboBonuses[i]=data[i*4+2];
			// labels is static, so text is fetched only on the first load and kept across later
			// calls.
			if (labels[i] == null) {
				labels[i] = this.getText(data[i*4+3]);
			}
			comboSlots[i]=data[i*4+3] - 231;
			for(int slot = 0; slot < 8; ++slot){
				if(comboSlots[i] == slot){
					itemPrices[slot] = comboBonuses[i];
				}
			}
		}

	}

	protected final void releaseAssets(int group, boolean allExcept){
		int index;
		if(group==0){
			this.backdropImage=null;
			this.imgF=null;
			if(buttonC>=0){
				freeSlot(buttonC);
				buttonC=-1;
			}

		}

		for(index = 0; index < 4; ++index){
			// With allExcept every group except the given one is released; without it only that
			// group is. Group 0's extra cleanup above runs whenever group is 0, in either mode.
			if(allExcept && index != group || !allExcept && index == group){
				switch(index){
					case 0:
						this.imgB=null;
						break;
					case 1:
						this.hudImage=null;
						this.hudBar=null;
						this.iconImage=null;
						this.bgImage=null;
						this.logo=null;
						this.shadow=null;
						this.activeMenu=null;
						this.btnCheck=null;
						this.bannerMarq=null;
						for(int i=0;i<2;++i){
							this.keys[i]=null;
						}
						this.btnRetry=null;
						for(int i=0;i<3;++i){
							this.hudRight[i]=null;
						}
						if(imageSlot1>=0){
							freeSlot(imageSlot1);
							imageSlot1=-1;
						}
						break;
					case 2:
						this.hudImage=null;
						this.hudBar=null;
						this.frameImage=null;
						this.bottomImage=null;
						this.hudFrame=null;
						// This i stays in scope for case 3, which reassigns it in each loop.
						// Moving the declaration into a block breaks case 3.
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
							backFrames[i]=null;
						}
						if(buttonB>=0){
							freeSlot(buttonB);
							buttonB=-1;
						}
						break;
					case 3:
						this.bonusImage=null;
						this.bonusIcon=null;
						this.bonusGlow=null;
						for(i=0;i<3;++i){
							bonusSprites[i]=null;
						}
						
						this.bonusSprite=null;
						if(buttonA>=0){
							freeSlot(buttonA);
							buttonA=-1;
						}
						for(i=0;i<3;++i){
							digitImages[i]=null;
						}
					default:
						break;
				}
			// keyDown[index] is cleared only for the groups actually released.
			keyDown[index]=false;
			}
		}

		System.gc();
	}
	
	public final void startScreen(){
		// Other cursorRow values only reset bestTime and message2.
		switch(cursorRow){
			case 1:initLevel();break;
			case 2:loadMenu();break;
			case 3: this.loadAssets();break;
			
		}
		bestTime=0;
		message2="";
	}

	final String formatTwoDigits(int value){
		if(value <= 0){
			return "00";
		}else{
			// Clamps to two digits: 7 gives "07", 42 gives "42", 150 gives "99", and -3 gives
			// "00".
			return value < 10?"0" + value:(value < 100?"" + value:"99");
		}
	}

	protected final void drawHud(Graphics g, int width){
		g.setClip(0, 0, 176, 220);
		g.drawImage(this.hudImage, 0, 220, 36);
		// && binds tighter than ||: the bar shows in mode 1 only before start and not flying, and
		// always in mode 2.
		if(cursorRow==1&&(!flying&&!started)||cursorRow==2){
			// The clip width is the caller's value (fadeAlpha or boostLevel), so only that many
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
			value=bonusPoints[0]/1000;
			if(value>9){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}else{
				// Ten or more always shows. From 6 to 9 it stays shown, and at 5 or less it blinks
				// with blinkOn except in states 11, 18 and 26.
				if(value>5||visible){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
				}
			}
			this.drawLarge(g,this.formatTwoDigits(counts[0]),86,2,20);
			this.drawLarge(g,this.formatTwoDigits(noteTimers[0]),139,2,20);
			this.drawHud(g,fadeAlpha);
		}

		if(cursorRow==2){
			this.drawLarge(g,this.formatTwoDigits(hitCounts[playerIndex]),41,2,20);
			// 12345 shows as "12:34": thousands, then the next two digits.
			value=cellPtr[playerIndex]/1000;
			message=this.formatTwoDigits(value)+":";
			value=cellPtr[playerIndex]/10%100;
			message+=this.formatTwoDigits(value);
			this.drawLarge(g,message,101,2,20);
			this.drawHud(g,boostLevel);
		}

		if(cursorRow==3){
			value=bonusTimers[0]/1000;
			if(value>9){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}else{
			if(value>5||visible){
				this.drawLarge(g,formatTwoDigits(value),29,2,20);
			}
			}
			this.drawLarge(g,this.formatTwoDigits(bonusLeft[0]),86,2,20);
			this.drawLarge(g,this.formatTwoDigits(bonusTicks[0]),139,2,20);
		}

	}

	protected final void drawTitle(Graphics g){
		this.drawMain(g,getText(226),88,110,3);
	}
	
	// draws the text centred on x, each character bobbing on a sine wave
	protected final void drawCentredText(Graphics g, String text, int x, int y){
		int halfWidth = this.measureSmall(text) >> 1;
		int offsetX = 0;
		for(int i = 0; i < text.length(); ++i){
			// Each character's phase is 20 ahead of the one before it, so the wave travels along
			// the text as bannerTimer grows.
			int wave = interpolateSin(this.bannerTimer * 384 / 1000 + i * 20, 256, 127) / 16;
			int charWidth = this.measureSmall("" + text.charAt(i));
			this.drawMain(g, "" + text.charAt(i), x - halfWidth + offsetX, y - wave, 36);
			offsetX += charWidth;
		}
	}

	public final void paintFrame(Graphics g){
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);	
		g.drawImage(this.logo, 0, 16, 20);
		g.setColor(16777215);
		g.setClip(0, 0, 176, 220);
		// Larger depth is drawn first. When the bar is deeper than the gate, the player goes under
		// bgImage; otherwise it is painted over it.
		if(this.barRect[2] > this.heights[2]){
			if(this.alive && (gameState!=6 || this.started)){
				g.drawImage(this.shadow, this.anchorPos[0], this.anchorPos[1] - this.shadow.getHeight(), 17);
				if(this.bgImage!=null){
					// keys are clipped to the bgImage rectangle at the gate position.
					g.setClip(this.gateX[0],this.gateX[1],this.bgImage.getWidth(),this.bgImage.getHeight());
					keys[this.cooldown].draw(g);					
				}
			}

			g.setClip(0, 0, 176, 220);
			g.drawImage(this.bgImage, this.gateX[0], this.gateX[1], 20);
			if(airTime>0&&!this.btnCheck.isFinished()){
				this.btnCheck.draw(g);
			}

		}else{
			g.drawImage(this.bgImage, this.gateX[0], this.gateX[1], 20);
			if(airTime>0&&!this.btnCheck.isFinished()){
					this.btnCheck.draw(g);
			}

			
			if(this.alive&&(gameState!=6 || this.started)){
				g.drawImage(this.shadow, this.anchorPos[0], this.anchorPos[1] - this.shadow.getHeight(), 17);
				keys[this.cooldown].draw(g);
			}

		}

		if((gameState==9||gameState==10||gameState==11)&&noteTimers[playerIndex]>0){
			g.drawImage(this.shadow, this.barPos[0], this.barPos[1] + this.shadow.getHeight() + 2, 3);
			this.activeMenu.draw(g);
			}
		this.btnRetry.draw(g);
		if(gameState==4){
			// With hintTicks 500 this shows "3", and with 2500 it shows "1".
			drawMain(g,""+((3000-hintTicks)/1000+1),88,140,3);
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
				((Layer)this.bannerMarq).setPosition(this.buttonPositions[this.cooldown][0], this.buttonPositions[this.cooldown][1]);
				this.bannerMarq.draw(g);
				if(hintTicks > 0&&hintTicks<=1000&&noteTimers[playerIndex]==10){
					drawMain(g,getText(227),88,140,3);
				} else if(hintTicks>1000){
					hintTicks=0;
				}
				break;
		}
		if(gameState!=11){
			g.setClip(0,0,176,220);
			if(bannerTimer>0){
				drawCentredText(g,getText(345),buttonPositions[cooldown][0],buttonPositions[cooldown][1]-20);
			}
			if(blinkOn){
				g.setClip(0,0,176,220);
				if(alertTime > 0){
					drawMain(g,getText(239),88,110+(fontBase>>1),3);
				}else if(level > 0){
					drawMain(g,getText(228),88,110+(fontBase>>1),3);

				}
				if(gameState==3){
					drawTitle(g);
				}
				if(alertTime>0||level>0){
					if(bonusTimer > 0&&this.bonusElapsed<1500){
						drawMain(g,getText(346),88,110-(fontBase>>1)-5,3);
					}

				}else if(bonusTimer > 0&&bonusElapsed<1500){
					drawMain(g,getText(346),88,110+(fontBase>>1),3);
				}

			}

		}

		if(gameState==11||gameState==2){
			if(subState==4){
				drawLevelSelectItem(g,imageSlot1);
				g.setClip(22,11,132,198);
				g.drawImage(hudRight[getStarFrame()],88,110,3);
				}else{
				drawBoard(g);
				if(subState==5){
					drawResultPanel(g,g.getClipY(),g.getClipHeight());
				}

			}

		}

		g.setClip(0, 0, 176, 220);
	}
}
