/*
 * Drives the whole game screen. A thread started by the constructor calls repaint about every 60
 * ms. Each paint handles input for the current state, then advances the frame timers and battle
 * logic, then draws, and finally clears the one-frame key values. Screens are chosen by the static
 * byte currentState through matching draw and update switches, with setState running each screen's
 * entry work and a loading bar taking over while loadingScreen is set. Key events land in static
 * fields that the input helpers read, and menuIndex and scrollPos are shared by every menu and
 * text page. Music goes through one current MMAPI Player, and progress is kept as a single
 * RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas registers itself as listener on every Player passed to setCurrentPlayer, but its
 * playerUpdate ignores the events; Runnable gives it the frame loop in run.
 */
public class MainCanvas extends Canvas implements
		Runnable, PlayerListener {

	/**
	 * All layout below uses fixed pixel positions for a 240x320 screen (120 is the horizontal
	 * centre, 319 the last row), so changing these two values alone does not rescale the menus.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	private static final boolean DEBUG_MODE = false;
	private static final long FRAME_INTERVAL_MS = 60L;
	public static final int MAX_MENU_ITEMS = 6;
	public static final int MAX_SUB_MENU_ITEMS = 7;
	public static final int MAX_TEAM_SLOTS = 6;
	public static final int MAX_SHOP_SLOTS = 7;
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; every width and
	 * height measurement in the text helpers uses this font.
	 */
	public static Font FONT_SMALL = Font.getFont(0, 0, 8);
	/**
	 * State codes held in currentState; drawScreen also switches on SplashScreen's state
	 * constants, so those values must stay distinct from these or the switch will not compile.
	 */
	public static final byte STATE_LOADING = 0;
	public static final byte STATE_SOUND_PROMPT = 1;
	public static final byte STATE_COVER = 2;
	public static final byte STATE_MAIN_MENU = 3;
	public static final byte STATE_OPTIONS = 4;
	public static final byte STATE_HELP_PAGE = 5;
	public static final byte STATE_ABOUT = 6;
	public static final byte STATE_QUIT = 7;
	public static final byte STATE_BATTLE = 8;
	public static final byte STATE_PAUSE = 9;
	public static final byte STATE_TOWN = 10;
	public static final byte STATE_SHOP = 11;
	public static final byte STATE_HIRE = 12;
	public static final byte STATE_STAGE_SELECT = 13;
	public static final String TEXT_CONFIRM = "确定";
	public static final String TEXT_BACK = "返回";
	/**
	 * Bit flags OR-ed into keyState by keyPressed and cleared by keyReleased, so several
	 * directions can be held at once.
	 */
	public static final short KEY_UP_FLAG = 1;
	public static final short KEY_DOWN_FLAG = 2;
	public static final short KEY_LEFT_FLAG = 4;
	public static final short KEY_RIGHT_FLAG = 8;
	public static final short KEY_FIRE_FLAG = 16;
	public static short keyState;
	/**
	 * Changed by setState, changeState, enterBattleState and directly by the pause menu when
	 * resuming.
	 */
	public static byte currentState = 0;
	public static boolean quitRequested = false;
	/**
	 * While true, drawScreen shows only the loading bar, keyPressed drops keys, tickTimers stops,
	 * and setState leaves currentState unchanged.
	 */
	public static boolean loadingScreen = false;
	public static boolean soundOn = false;
	public static boolean animationsPaused = false;
	public static final int DEFAULT_VOLUME_MAX = 25;
	public static int volumeLevel = 25;
	/**
	 * Absolute value of the raw code of the latest key press; like gameAction and releasedKeyFlag
	 * it lasts one frame, because paint ends with clearKeyState.
	 */
	public static int lastKeyCode;
	public static int releasedKeyFlag;
	public static int gameAction;
	/**
	 * Game action and time of the previous press, compared by keyPressed to detect a second press
	 * of the same action within DOUBLE_TAP_WINDOW_MS.
	 */
	int lastAction = 0;
	long lastKeyTime = 0L;
	static boolean doubleTapped = false;
	long DOUBLE_TAP_WINDOW_MS = 300L;
	/**
	 * Cycles 0 to 99 in tickTimers; the help page and intro also reset it.
	 */
	public static int animTick;
	public static Player titleMusic;
	public static Player battleMusic;
	public static boolean playingMusic = true;
	/**
	 * Holds the state to return to from options and help as boxed Integers: 3 when opened from the
	 * main menu, 9 when opened from pause.
	 */
	public static Stack stateStack = new Stack();
	public static boolean hasSaveData;
	static MainCanvas instance;
	/**
	 * Set on entering the main menu and cleared on entering pause; the options screen only allows
	 * clearing the save while it is true.
	 */
	static boolean fromMainMenu;
	/**
	 * Screen shake state: offsets picked once by startShake, then applied with alternating sign by
	 * applyShake for shakeDuration frames.
	 */
	static boolean shaking;
	static int shakeDuration;
	static int shakeStep;
	static int shakeOffsetX;
	static int shakeOffsetY;
	Image loadingImage;
	Image loadLineImage;
	Image breakImage;
	Image soundTitleImage;
	Image yesImage;
	Image noImage;
	Image upButtonImage;
	Image downButtonImage;
	Image midButtonImage;
	Image selectImage;
	Image canselImage;
	Image xzImage;
	Image menuImage;
	Image setImage;
	Image labaImage;
	Image fangkuaiImage;
	Image helpImage;
	Image helpDialogImage;
	Image helpXImage;
	Image cleanImage;
	Image chooseImage;
	Image zhongjieImage;
	Image zhongjieBImage;
	Image attributeImage;
	Image shangdianImage;
	Image liliangImage;
	Image xuebaoImage;
	Image homeImage;
	Image menu1Image;
	Image allMoneyImage;
	Image gy0Image;
	Image gy1Image;
	Image lockImage;
	Image noNoteImage;
	Image notCleanImage;
	Image longButtonImage;
	Image anyKeyImage;
	Image coverFooterImage;
	Image coverTop;
	Image coverFadeImage;
	Image askImage1;
	Image askImage2;
	Image askImage3;
	static BattleScene battleScene;
	static TileMap tileMap;
	static Hero hero;
	AnimatedSprite coverSprites;
	/**
	 * ARGB copy of coverFadeImage; its alpha bytes are rewritten each frame so the overlay fades
	 * out on the cover.
	 */
	int[] coverPixels;
	Vector effectList = new Vector();
	static long lastFrameStart;
	static long frameTime;
	static long unusedTimer;
	/**
	 * Set as a percentage by the resource loads, but drawLoading uses it as the filled bar width
	 * in pixels and runs it on up to 240.
	 */
	static int loadProgress;
	int screenWidthBase = SCREEN_WIDTH;
	int scrollSpeed = 5;
	int loadingBarX = 0;
	int loadingBarY = 290;
	static final int MAX_HP_DISPLAY = 100;
	int panelWidth = 160;
	int panelHeight = 196;
	/**
	 * With the constants above, panelX is (240 - 160) >> 1 = 40 and panelTop is (320 - 196) >> 1 =
	 * 62.
	 */
	int panelX = (SCREEN_WIDTH - panelWidth) >> 1;
	int panelTop = (SCREEN_HEIGHT - panelHeight) >> 1;
	int infoBoxHeight = 45;
	int infoBoxWidth = 142;
	/**
	 * The info box sits at y = 62 + 142 = 204 and x = (240 - 142) >> 1 = 49, below the panel's
	 * content.
	 */
	int infoBoxY = panelTop + 142;
	int infoBoxX = (SCREEN_WIDTH - infoBoxWidth) >> 1;
	/**
	 * Only the length of this array is read here; the visible labels are rows of menuImage, so
	 * items and image rows must stay in the same order.
	 */
	private static String[] MAIN_MENU_ITEMS = { "开始游戏", "声音设置",
			"更多游戏", "帮        助", "关        于", "退出游戏" };
	/**
	 * One cursor shared by every menu; each state entry or exit sets it, so a screen that skips
	 * that step inherits the previous screen's position.
	 */
	static int menuIndex = 0;
	String[] TOWN_MENU_ITEMS = { "选取关卡", "中介雇佣", "血包商店" };
	/**
	 * MEDICINE_ITEMS and MEDICINE_PRICES are parallel, indexed by menuIndex in the shop.
	 */
	String[] MEDICINE_ITEMS = { "力量药剂", "再生药剂" };
	int[] MEDICINE_PRICES = { 1000, 1500 };
	/**
	 * ROLE_NAMES, ROLE_STATS and ROLE_PRICES are parallel, indexed by the hire grid's menuIndex;
	 * each stats row holds three values from 1 to 5, drawn as lit squares.
	 */
	String[] ROLE_NAMES = { "杂兵", "小女", "大女", "门徒", "花帽男", "西装男" };
	int[][] ROLE_STATS = { { 2, 2, 2 }, { 1, 1, 5 }, { 3, 3, 3 }, { 5, 4, 3 },
			{ 5, 5, 1 }, { 4, 3, 4 } };
	int[] ROLE_PRICES = { 300, 300, 500, 800, 1000, 600 };
	String[] STAGE_NAMES = { "第一关", "第二关", "第三关", "第四关", "第五关", "第六关" };
	static int blinkPhase;
	/**
	 * -1 means no dialog; otherwise an index into DIALOG_TEXTS, and while set the dialog takes all
	 * input.
	 */
	int activeDialog = -1;
	String dialogText;
	String[] DIALOG_TEXTS = { "请确定是否清空记录开始新游戏", "是否退出游戏", "是否放弃当前游戏",
			"访问网络可能会退出游戏，是否继续？" };
	private static final String[] PAUSE_MENU_ITEMS = { "继续游戏", "声音设置",
			"游戏帮助", "主菜单" };
	boolean inBattleMenu;
	/**
	 * Filled by shuffleSlots with distinct values, 7 from 1..33 and 2 from 1..16.
	 */
	int[] redNumbers = new int[7];
	int[] blueNumbers = new int[2];
	Vector redPool = new Vector();
	Vector bluePool = new Vector();
	private static String CREDITS_TEXT = "坏蛋是怎样炼成的\n（授权正版）\n1.0.0\n星火游戏版权所有。\n中国地区独家发行。\n星火游戏是星火传媒旗下知名手机游戏品牌。\n星火传媒(Nasdaq:XXXX)是中国手机娱乐先锋门户和中国领先的2.5G无线增值服务提供商。\nwww.publisher.example\n客服电话：010-00000000\nservice@publisher.example";
	/**
	 * Wrap width for the text pages; the scroll bar is drawn one pixel past it.
	 */
	static int TEXT_WRAP_WIDTH = 144;
	private String[] creditLines;
	String[] HELP_TABS = { "游戏简介", "游戏规则", "操作方法" };
	int helpTab;
	private static String STORY_TEXT = "    本作根据著名网络小说《坏蛋是怎样炼成的》打造的一款动作打斗游戏，刻画了主人公“谢文东”及其保镖“影”，武力征服“南洪门”帮派的经历。游戏以打斗为主要，玩家行走于不同构造的地形、情景，感受立体空间的动作游戏感觉，爽快的打击感、空中追打、摔投技等攻防系统，根据需要在不同时候打出不同效果的“终结技”，使战斗丰富多彩。";
	private String[] storyLines;
	private static String GAME_RULES_TEXT = "主人公将在立体空间区域和剖面空间区域结合的场景中进行战斗，两种区域各自对应四方向移动和左右移动。\n只有斜方向跳跃，跳跃中可以攻击。\n可以连续使出“普通攻击”，最多连续５个招式动作，伤害较小，在这５个连续普通攻击动作中，每个阶段可以用“终结技”来结束连击，不同阶段使用终结技，效果各有不同，招式的链式结构会以图形形式显示在画面右下角。\n攻击效果在目标身上反应为“轻伤害”、“重伤害”、“麻痹”、“击倒”、“向上击飞”、“击飞”等六种，目标被打为“麻痹”状态时，主人公接近可以抓住目标，将其摔出。\n获得金钱后，可以通过“商店”、“中介”，购买“体力上限”、“复活”和雇佣“手下”共同参加战斗。";
	private String[] rulesLines;
	private static String CONTROLS_TEXT = "菜单界面：\n方向键上（或数字键2）：向上移动\n方向键下（或数字键8）：向下移动\n方向键左（或数字键4）：向左移动\n方向键右（或数字键6）：向右移动\n左软键（或数字键5或五向操纵杆键的确认键）：确定\n右软键：返回\n\n游戏界面：\n移动：\n数字键２或方向键上：角色向上移动\n数字键４或方向键左：角色向左移动\n数字键６或方向键右：角色向右移动\n数字键８或方向键下：角色向下移动\n数字键１：角色向左跳跃\n数字键３：角色向右跳跃\n\n攻击：\n数字键５或五向操纵杆键的确认键：普通攻击（可连续５次）\n数字键７：终结技\n依次输入数字键５、７：向上击飞终结技\n依次输入数字键５、５、７：横向击飞终结技\n依次输入数字键５、５、５、７：强力终结技\n依次输入数字键５、５、５、５、７：必杀终结技\n主人公接触麻痹状态的目标时，发生抓取，数字键５或五向操纵杆键的确认键将目标摔出。\n\n调出中断菜单：\n左软键";
	private String[] controlsLines;
	/**
	 * Overlay alpha on the cover, stepping down by 2 per frame from 255 to 0.
	 */
	int coverFade = 255;
	private static int introPhase = 0;
	public static final String SKIP_HINT_TEXT = "按任意键跳过";
	static Player currentPlayer;
	static VolumeControl volumeControl;
	/**
	 * Volume in steps 0..5; the Player level is step * 20, giving 0 to 100.
	 */
	static int musicVolumeStep = 3;
	static Random random = new Random();
	/**
	 * scrollMax is recomputed by every text list draw and bounds scrollDown; scrollPos is the
	 * first visible line and is reset when a text page opens.
	 */
	static int scrollMax;
	static int scrollPos;
	/**
	 * saveGame, loadGame and resetSave spell this record store name as a literal, so a rename must
	 * change all four places.
	 */
	public static final String SAVE_RECORD_NAME = "BadMan_VBeta07";

	public MainCanvas() {
		// Text is wrapped once here with FONT_SMALL, which static initialisation has already
		// created.
		this.creditLines = wrapText(CREDITS_TEXT, TEXT_WRAP_WIDTH);
		this.storyLines = wrapText(STORY_TEXT, TEXT_WRAP_WIDTH);
		this.rulesLines = wrapText(GAME_RULES_TEXT, TEXT_WRAP_WIDTH);
		this.controlsLines = wrapText(CONTROLS_TEXT, TEXT_WRAP_WIDTH);
		setFullScreenMode(true);
		// instance is set before any resources load and before the loop thread starts, so the
		// static helpers that use it work from the first frame.
		instance = this;
		initResources();
		// Started last so that run only calls repaint once all the objects paint relies on exist.
		new Thread(this).start();
	}

	public void initResources() {
		tileMap = new TileMap();
		// Order matters: BattleScene needs the TileMap, both get the hero, and only then can
		// loadGame write player energy and hired actors into battleScene.
		battleScene = new BattleScene(this, tileMap);
		hero = new Hero();
		battleScene.player = hero;
		tileMap.player = hero;
		tileMap.gameEngine = battleScene;
		hasSaveData = loadGame();
		titleMusic = loadMusicFile("/juqing.mid");
		this.breakImage = loadImage("/break.io");
		this.soundTitleImage = loadImage("/soundTB.io");
		this.yesImage = loadImage("/yes.io");
		this.noImage = loadImage("/no.io");
		this.loadingImage = loadImage("/loading.io");
		this.loadLineImage = loadImage("/loadLine.io");
		this.coverFadeImage = loadImage("/coverHei.io");
		this.askImage1 = loadImage("/ask_1.io");
		this.askImage2 = loadImage("/ask_2.io");
		this.askImage3 = loadImage("/ask_3.io");
		// getRGB copies the image into a pixel array, since alpha can only be changed on pixels,
		// not on an Image.
		this.coverPixels = new int[this.coverFadeImage.getWidth()
				* this.coverFadeImage.getHeight()];
		this.coverFadeImage.getRGB(this.coverPixels, 0,
				this.coverFadeImage.getWidth(), 0, 0,
				this.coverFadeImage.getWidth(),
				this.coverFadeImage.getHeight());
		// The first state is SplashScreen's logo, which this switch has no case for; setState only
		// stores it and clears keys.
		setState(SplashScreen.STATE_LOGO);
	}

	public static void resetVolume() {
		volumeLevel = 0;
	}

	/**
	 * Called at the start of every paint before input handling; it has no body.
	 */
	public void updateFrame() {
	}

	/**
	 * With showLoading, the target state becomes current at once, music stops and a StateLoader
	 * thread is started; while loadingScreen stays true, setState calls leave currentState alone.
	 * Without it, the switch is immediate through setState.
	 */
	public void changeState(byte toState, boolean showLoading) {
		if (showLoading) {
			loadProgress = 0;
			loadingScreen = true;
			currentState = toState;
			stopMusic();
			new StateLoader(this).start();
		} else {
			setState(toState);
		}
	}

	public void paint(Graphics g) {
		// Order per frame: input for this state, then timers and battle update, then drawing, then
		// key clearing, so each press is seen by exactly one update pass.
		g.setFont(FONT_SMALL);
		updateFrame();
		updateScreen();
		tickTimers();
		drawScreen(g);
		clearKeyState();
	}

	/**
	 * Runs the entry work for a state, then makes it current unless a loading screen is up, and
	 * always clears keys so the press that caused the switch does nothing on the new screen.
	 */
	public void setState(byte state) {
		switch (state) {
		case STATE_LOADING:
			animTick = 0;
			break;
		case STATE_SOUND_PROMPT:
			System.gc();
			break;
		// Drops the sound prompt images and loads every menu image, reporting progress from 5 up
		// to 78 as it goes.
		case STATE_COVER:
			this.soundTitleImage = null;
			this.yesImage = null;
			this.noImage = null;
			this.coverSprites = new AnimatedSprite("/cover.ct", "/cover.pkg");
			this.anyKeyImage = loadImage("/anyKey.io");
			this.coverFooterImage = loadImage("/2011.png");
			this.coverTop = loadImage("/cover.io");
			this.upButtonImage = loadImage("/upB.io");
			this.downButtonImage = loadImage("/downB.io");
			setLoadProgress(5);
			this.midButtonImage = loadImage("/midB.io");
			this.selectImage = loadImage("/select.io");
			setLoadProgress(8);
			this.canselImage = loadImage("/cansel.io");
			this.xzImage = loadImage("/xz.io");
			setLoadProgress(12);
			this.menuImage = loadImage("/menu.io");
			this.setImage = loadImage("/set.io");
			setLoadProgress(25);
			this.labaImage = loadImage("/laba.io");
			this.fangkuaiImage = loadImage("/fangkuai.io");
			this.helpImage = loadImage("/help.io");
			this.helpDialogImage = loadImage("/helpDB.io");
			setLoadProgress(28);
			this.helpXImage = loadImage("/helpXB.io");
			this.cleanImage = loadImage("/clean.io");
			this.chooseImage = loadImage("/choose.io");
			setLoadProgress(45);
			this.zhongjieImage = loadImage("/zhongjie.io");
			this.zhongjieBImage = loadImage("/zhongjieB.io");
			this.attributeImage = loadImage("/shuxing.io");
			setLoadProgress(55);
			this.shangdianImage = loadImage("/shangdian.io");
			this.liliangImage = loadImage("/liliang.io");
			this.xuebaoImage = loadImage("/xuebao.io");
			setLoadProgress(58);
			this.homeImage = loadImage("/home.io");
			this.menu1Image = loadImage("/menu1.io");
			this.allMoneyImage = loadImage("/allMoney.io");
			setLoadProgress(65);
			this.gy0Image = loadImage("/gy0.io");
			this.gy1Image = loadImage("/gy1.io");
			this.lockImage = loadImage("/lock.io");
			setLoadProgress(75);
			this.noNoteImage = loadImage("/noNote.io");
			this.notCleanImage = loadImage("/notClean.io");
			setLoadProgress(77);
			this.longButtonImage = loadImage("/longB.io");
			setLoadProgress(78);
			System.gc();
			break;
		case STATE_MAIN_MENU:
			fromMainMenu = true;
			if (soundOn) {
				stopMusic();
			}
			break;
		case STATE_OPTIONS:
			menuIndex = 0;
			break;
		case STATE_HELP_PAGE:
			scrollPos = 0;
			helpTab = 0;
			animTick = 0;
			break;
		case STATE_ABOUT:
			scrollPos = 0;
			break;
		case STATE_QUIT:
			quitGame();
			break;
		case STATE_BATTLE:
			if (soundOn) {
				playFromPlayer(titleMusic);
			}
			battleScene.enterIntro();
			menuIndex = 0;
			break;
		case STATE_PAUSE:
			fromMainMenu = false;
			if (soundOn) {
				stopMusic();
			}
			break;
		case STATE_TOWN:
			if (soundOn) {
				stopMusic();
			}
			break;
		case STATE_SHOP:
			menuIndex = 0;
			break;
		case STATE_HIRE:
			menuIndex = 0;
			break;
		case STATE_STAGE_SELECT:
			// The stage cursor starts on the newest unlocked stage, e.g. 3 unlocked stages puts it
			// on index 2.
			menuIndex = BattleScene.unlockedScenes - 1;
			break;
		}
		if (!loadingScreen) {
			currentState = state;
		}
		clearKeyState();
		// Held direction flags are also dropped, so a key held across the switch does not keep
		// acting.
		keyState = 0;
	}

	/**
	 * Returns to battle without the entry work setState does for STATE_BATTLE, so no intro
	 * restarts and no music is started.
	 */
	public void enterBattleState() {
		currentState = STATE_BATTLE;
		clearKeyState();
		keyState = 0;
	}

	public static void setLoadProgress(int percent) {
		loadProgress = percent;
	}

	public static void startLoading() {
		loadProgress = 0;
		loadingScreen = true;
		stopMusic();
	}

	/**
	 * loadLineImage holds two 13-pixel strips: drawn at loadingBarY and clipped to the row below,
	 * its lower strip shows as the empty bar; drawn at loadingBarY + 13 and clipped to
	 * loadProgress pixels, its upper strip shows as the fill.
	 */
	public void drawLoading(Graphics g) {
		clearScreen(g);
		g.drawImage(this.loadingImage, 120, this.loadingBarY, 24);
		g.setClip(this.loadingBarX, this.loadingBarY + 13, 240, 13);
		g.drawImage(this.loadLineImage,
				this.loadingBarX, this.loadingBarY + 13 - 13, 0);
		g.setClip(this.loadingBarX, this.loadingBarY + 13,
				loadProgress, 13);
		g.drawImage(this.loadLineImage, this.loadingBarX, this.loadingBarY + 13, 0);
		// From 100 the bar fills itself by 2 per frame, so from 100 it takes 70 frames to reach
		// 240 and end loading.
		if (loadProgress >= 100) {
			loadProgress += 2;
		}
		if (loadProgress >= 240) {
			loadProgress = 240;
			loadingScreen = false;
		}
		// Shown percent is width * 100 / 240, e.g. a width of 120 shows 50% and a width of 100
		// shows 41%.
		BattleScene.drawPercent(g, 125, this.loadingBarY + 2,
				String.valueOf(loadProgress * 100 / 240) + "%");
		if (currentState == STATE_BATTLE) {
			battleScene.drawStageTitle(g);
		}
	}

	public void drawScreen(Graphics g) {
		fillScreen(g, 16777215);
		g.setFont(FONT_SMALL);
		if (loadingScreen) {
			drawLoading(g);
			return;
		}
		// The shake translation is applied before any state drawing so the whole screen moves
		// together.
		applyShake(g);
		switch (currentState) {
		case STATE_LOADING:
			drawLoadingIntro(g);
			break;
		case STATE_SOUND_PROMPT:
			drawMusicPrompt(g);
			break;
		case STATE_COVER:
			drawCover(g);
			break;
		case STATE_MAIN_MENU:
			drawMainMenu(g);
			break;
		case STATE_OPTIONS:
			drawOptionsMenu(g);
			break;
		case STATE_HELP_PAGE:
			drawHelpPage(g);
			break;
		case STATE_ABOUT:
			drawAbout(g);
			break;
		case STATE_BATTLE:
			drawBattle(g);
			break;
		case STATE_PAUSE:
			drawPauseMenu(g);
			break;
		case STATE_TOWN:
			drawTownMenu(g);
			break;
		case STATE_SHOP:
			drawShopMenu(g);
			break;
		case STATE_HIRE:
			drawRoleSelect(g);
			break;
		case STATE_STAGE_SELECT:
			drawStageSelect(g);
			break;
		case SplashScreen.STATE_SPLASH:
			SplashScreen.getInstance().paintSplash(g);
			break;
		case SplashScreen.STATE_LOGO:
			SplashScreen.getInstance().paintLogo(g);
			break;
		case SplashScreen.STATE_EXIT_CONFIRM:
			SplashScreen.getInstance().paintExit(g);
			break;
		case SplashScreen.STATE_EXIT_PORTAL:
			SplashScreen.getInstance().paintExitSelected(g);
			break;
		}
		// The dialog is drawn after the screen so it overlays it.
		if (this.activeDialog != -1) {
			drawDialog(g);
		}
	}

	public void updateScreen() {
		// While a dialog is open it consumes input and the screen behind it gets none.
		if (this.activeDialog != -1) {
			updateDialog();
			return;
		}
		switch (currentState) {
		case STATE_SOUND_PROMPT:
			updateMusicPrompt();
			break;
		case STATE_COVER:
			updateCover();
			break;
		case STATE_MAIN_MENU:
			updateMainMenu();
			break;
		case STATE_OPTIONS:
			updateOptions();
			break;
		case STATE_HELP_PAGE:
			updateHelpPage();
			break;
		case STATE_ABOUT:
			updateAbout();
			break;
		case STATE_BATTLE:
			updateBattleInput();
			break;
		case STATE_PAUSE:
			updatePauseMenu();
			break;
		case STATE_TOWN:
			updateTownMenu();
			break;
		case STATE_SHOP:
			updateShopMenu();
			break;
		case STATE_HIRE:
			updateRoleSelect();
			break;
		case STATE_STAGE_SELECT:
			updateStageSelect();
			break;
		}
	}

	public void tickTimers() {
		if (loadingScreen) {
			return;
		}
		// animTick runs 0..99 and blinkPhase 0..9; drawPauseHint uses blinkPhase / 5 to bob the
		// hint by one pixel every five frames.
		animTick++;
		if (animTick >= 100) {
			animTick = 0;
		}
		blinkPhase++;
		if (blinkPhase == 10) {
			blinkPhase = 0;
		}
		switch (currentState) {
		case STATE_COVER:
			updateCoverFade();
			break;
		case STATE_BATTLE:
			// Battle logic advances here, after input handling and before drawing in the same
			// paint.
			updateBattle();
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		if (loadingScreen) {
			return;
		}
		// A raw code of -10 is ignored entirely.
		if (keyCode == -10) {
			return;
		}
		// Negative codes are folded to positive, so a raw -6 and a raw 6 both satisfy
		// isLeftSoftKey.
		lastKeyCode = absoluteValue(keyCode);
		try {
			// getGameAction throws IllegalArgumentException for codes that are not valid keys; the
			// catch keeps gameAction at its previous value, normally 0 after the last frame's
			// clear.
			gameAction = getGameAction(keyCode);
			switch (gameAction) {
			case UP:
				keyState |= KEY_UP_FLAG;
				break;
			case LEFT:
				keyState |= KEY_LEFT_FLAG;
				break;
			case RIGHT:
				keyState |= KEY_RIGHT_FLAG;
				break;
			case DOWN:
				keyState |= KEY_DOWN_FLAG;
				break;
			case FIRE:
				keyState |= KEY_FIRE_FLAG;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long now = System.currentTimeMillis();
		// Same action within the window counts as a double tap, e.g. presses at 1000 ms and 1250
		// ms: 250 < 300, so doubleTapped is true.
		if ((now - this.lastKeyTime < this.DOUBLE_TAP_WINDOW_MS)
				&& (this.lastAction == gameAction)) {
			doubleTapped = true;
		} else {
			doubleTapped = false;
		}
		this.lastAction = gameAction;
		this.lastKeyTime = now;
	}

	public void clearScreen(Graphics g) {
		fillScreen(g, 0);
	}

	/**
	 * Anchors: 36 is BOTTOM|LEFT and 3 is HCENTER|VCENTER, putting the frame images at the top, at
	 * the bottom and in the centre.
	 */
	public void drawButtons(Graphics g) {
		g.drawImage(this.upButtonImage, 0, 0, 0);
		g.drawImage(this.downButtonImage, 0, SCREEN_HEIGHT, 36);
		g.drawImage(this.midButtonImage, 120, 160, 3);
	}

	public void drawInfoBox(Graphics g) {
		g.setColor(13415578);
		g.fillRect(this.infoBoxX, this.infoBoxY, this.infoBoxWidth, this.infoBoxHeight);
		g.setColor(4932410);
		// The outline uses width - 1 and height - 1 so it covers the same pixels as the fill.
		g.drawRect(this.infoBoxX, this.infoBoxY, this.infoBoxWidth - 1, this.infoBoxHeight - 1);
	}

	public void drawMainMenu(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		int rowHeight = 19;
		int count = MAIN_MENU_ITEMS.length;
		int yStart = this.panelTop + 38;
		int xStart = 55;
		// count + 1 double lines (dark over light) bound count rows of 19 pixels each.
		for (int i = 0; i <= count; i++) {
			g.setColor(5063502);
			g.drawLine(xStart, yStart + i * rowHeight, xStart + 130 - 1, yStart
					+ i * rowHeight);
			g.setColor(2103587);
			g.drawLine(xStart, yStart + 1 + i * rowHeight, xStart + 130 - 1, yStart
					+ 1 + i * rowHeight);
		}
		g.drawImage(this.xzImage, xStart, yStart + menuIndex * rowHeight, 0);
		int width = 49;
		int height = 13;
		yStart += 3;
		// Labels come from a sprite sheet with 13-pixel rows: the selected row shows the left
		// column, others the right column (drawn one width to the left). Subtracting i * height
		// brings row i into the clip, e.g. i = 2 draws the sheet 26 pixels up so its third row
		// shows.
		xStart = SCREEN_WIDTH - width >> 1;
		for (int i = 0; i < count; i++) {
			g.setClip(xStart, yStart + i * rowHeight, width,
					height);
			if (i == menuIndex) {
				g.drawImage(this.menuImage, xStart, yStart + i * rowHeight
						- (i * height), 0);
			} else {
				g.drawImage(this.menuImage, xStart - width, yStart + i * rowHeight
						- (i * height), 0);
			}
		}
		drawConfirmHint(g);
	}

	public void updateMainMenu() {
		if (this.activeDialog != -1) {
			return;
		}
		// Up and down wrap around the six items.
		if (hasUpInput()) {
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = MAIN_MENU_ITEMS.length - 1;
			}
		} else if (hasDownInput()) {
			menuIndex += 1;
			if (menuIndex > MAIN_MENU_ITEMS.length - 1) {
				menuIndex = 0;
			}
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			switch (menuIndex) {
			case 0:
				setState(STATE_TOWN);
				break;
			case 1:
				setDialog(3);
				break;
			case 2:
				// Options and help push the main menu state so their back key returns here.
				stateStack.push(new Integer(3));
				setState(STATE_OPTIONS);
				break;
			case 3:
				stateStack.push(new Integer(3));
				setState(STATE_HELP_PAGE);
				break;
			case 4:
				setState(STATE_ABOUT);
				break;
			case 5:
				setState(SplashScreen.STATE_EXIT_CONFIRM);
			}
		}
	}

	public void drawTownMenu(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		int hX = this.panelX + 26;
		int hY = this.panelTop + 26;
		g.setClip(hX, hY, 46, 48);
		// Each portrait frame is a 46x48 cell of a two-column sheet; the chosen hero's frame uses
		// the second column, and the head sheet's columns flip the other way.
		g.drawImage(this.zhongjieBImage, hX
				- (Hero.isFirstHero ? 46 : 0), hY, 0);
		hX += 6;
		hY += 3;
		g.setClip(hX, hY, 33, 41);
		g.drawImage(BattleScene.heroHead0, hX
				- (!Hero.isFirstHero ? 33 : 0), hY, 0);
		hX = this.panelX + 87;
		hY = this.panelTop + 26;
		g.setClip(hX, hY, 46, 48);
		g.drawImage(this.zhongjieBImage, hX
				- (!Hero.isFirstHero ? 46 : 0), hY, 0);
		hX += 6;
		hY += 3;
		g.setClip(hX, hY, 33, 41);
		g.drawImage(BattleScene.heroHead1, hX
				- (Hero.isFirstHero ? 33 : 0), hY, 0);
		resetClip(g);
		int rowHeight = 19;
		int count = this.TOWN_MENU_ITEMS.length;
		int yStart = this.panelTop + 88;
		int xStart = 55;
		for (int i = 0; i <= count; i++) {
			g.setColor(5063502);
			g.drawLine(xStart, yStart + i * rowHeight, xStart + 130 - 1, yStart
					+ i * rowHeight);
			g.setColor(2103587);
			g.drawLine(xStart, yStart + 1 + i * rowHeight, xStart + 130 - 1, yStart
					+ 1 + i * rowHeight);
		}
		g.drawImage(this.xzImage, xStart, yStart + menuIndex * rowHeight, 0);
		int width = 49;
		int height = 13;
		yStart += 3;
		xStart = SCREEN_WIDTH - width >> 1;
		for (int i = 0; i < count; i++) {
			g.setClip(xStart, yStart + i * rowHeight, width,
					height);
			if (i == menuIndex) {
				g.drawImage(this.homeImage, xStart, yStart + i * rowHeight
						- (i * height), 0);
			} else {
				g.drawImage(this.homeImage, xStart - width, yStart + i * rowHeight
						- (i * height), 0);
			}
		}
		drawConfirmHint(g);
		drawCancelHint(g);
	}

	public void updateTownMenu() {
		if (hasUpInput()) {
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = this.TOWN_MENU_ITEMS.length - 1;
			}
		} else if (hasDownInput()) {
			menuIndex += 1;
			if (menuIndex > this.TOWN_MENU_ITEMS.length - 1) {
				menuIndex = 0;
			}
		} else if (hasLeftInput()) {
			if (!Hero.isFirstHero) {
				Hero.isFirstHero = true;
			}
		} else if (hasRightInput()) {
			if (Hero.isFirstHero) {
				Hero.isFirstHero = false;
			}
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			switch (menuIndex) {
			case 0:
				setState(STATE_STAGE_SELECT);
				break;
			case 1:
				setState(STATE_HIRE);
				break;
			case 2:
				setState(STATE_SHOP);
			}
		} else if (isRightSoftKey()) {
			menuIndex = 0;
			setState(STATE_MAIN_MENU);
		}
	}

	public void drawShopMenu(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		drawInfoBox(g);
		g.drawImage(menuIndex == 0 ? this.liliangImage : this.xuebaoImage,
				this.infoBoxX + 5, this.infoBoxY + 9, 0);
		// The info box shows the current value of what the selected item raises: energyMax for
		// item 0, extraLives for item 1.
		int value = menuIndex == 0 ? BattleScene.energyMax
				: BattleScene.extraLives;
		BattleScene.drawMoneyRow(g, this.infoBoxX + 91, this.infoBoxY + 25,
				String.valueOf(value));
		resetClip(g);
		g.drawImage(this.helpDialogImage, this.panelX + 2, this.panelTop + 2, 0);
		g.drawImage(this.allMoneyImage, this.panelX + 8, this.panelTop + 5, 0);
		BattleScene.drawMoneyNumber(g, 120, this.panelTop + 12, String
				.valueOf(BattleScene.score));
		int count = this.MEDICINE_ITEMS.length;
		int width = 46;
		int height = 48;
		for (int i = 0; i < count; i++) {
			int hX = this.panelX + 58;
			int hY = this.panelTop + 30 + i * 54;
			g.setClip(hX, hY, width, height);
			g.drawImage(this.zhongjieBImage, hX
					- (i == menuIndex ? width : 0), hY, 0);
			g.drawImage(this.shangdianImage, hX - i * width, hY, 0);
		}
		// The confirm hint only appears when the score covers the selected price.
		boolean enough = BattleScene.score >= this.MEDICINE_PRICES[menuIndex];
		BattleScene.drawMoneyWithBg(g, this.panelX + 58 + 46 - 2,
				this.panelTop + 30 + menuIndex * 54 + 48 - 8, String
						.valueOf(this.MEDICINE_PRICES[menuIndex]), enough);
		if (enough) {
			drawConfirmHint(g);
		}
		drawCancelHint(g);
	}

	public void updateShopMenu() {
		if (hasUpInput()) {
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = this.MEDICINE_ITEMS.length - 1;
			}
		} else if (hasDownInput()) {
			menuIndex += 1;
			if (menuIndex > this.MEDICINE_ITEMS.length - 1) {
				menuIndex = 0;
			}
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			// Purchase only when affordable, e.g. score 1200 buying item 0 at 1000 leaves 200,
			// adds 100 to energyMax, refills the player's energy and saves at once.
			if (BattleScene.score >= this.MEDICINE_PRICES[menuIndex]) {
				BattleScene.score -= this.MEDICINE_PRICES[menuIndex];
				switch (menuIndex) {
				case 0:
					BattleScene.energyMax += 100;
					battleScene.player.energy = BattleScene.energyMax;
					break;
				case 1:
					BattleScene.extraLives += 1;
				}
				saveGame();
			}
		} else if (isRightSoftKey()) {
			// Back leaves the town cursor on the shop row, index 2 of TOWN_MENU_ITEMS.
			menuIndex = 2;
			setState(STATE_TOWN);
		}
	}

	/**
	 * Draws five 12x7 squares 16 pixels apart; square i shows the lit left half of fangkuaiImage
	 * while count > i, so a count of 3 lights squares 0 to 2.
	 */
	public void drawStatStars(Graphics g, int x, int y, int count) {
		for (int i = 0; i < 5; i++) {
			g.setClip(x + 16 * i, y, 12, 7);
			g.drawImage(this.fangkuaiImage, x + 16 * i
					- (count > i ? 0 : 12), y, 0);
		}
	}

	public void drawRoleSelect(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		drawInfoBox(g);
		// Six slot icons run right to left from x = 219 in steps of 19; slots at or beyond
		// allySlots get gy0Image drawn over them.
		for (int i = 0; i < MAX_TEAM_SLOTS; i++) {
			g.drawImage(this.gy1Image, 219 - i * 19, 22, 0);
			if (i >= BattleScene.allySlots) {
				g.drawImage(this.gy0Image, 219 - i * 19, 22, 0);
			}
		}
		int heroCount = battleScene.actors.size();
		for (int i = 0; i < heroCount; i++) {
			BattleScene.drawHead(g, 219 - i * 19 + 2, 24,
					((Actor) battleScene.actors.elementAt(i)).typeIndex, true);
		}
		// When a slot is free, the selected role's head is previewed in the next empty slot.
		if (heroCount < BattleScene.allySlots) {
			BattleScene.drawHead(g, 219 - heroCount * 19 + 2,
					24, menuIndex, false);
		}
		resetClip(g);
		g.drawImage(this.attributeImage, this.infoBoxX + 8, this.infoBoxY + 2,
				0);
		g.drawImage(this.helpDialogImage, this.panelX + 2, this.panelTop + 2, 0);
		g.drawImage(this.allMoneyImage, this.panelX + 8, this.panelTop + 5, 0);
		BattleScene.drawMoneyNumber(g, 120, this.panelTop + 12, String
				.valueOf(BattleScene.score));
		drawStatStars(g, this.infoBoxX + 40, this.infoBoxY + 5,
				this.ROLE_STATS[menuIndex][0]);
		drawStatStars(g, this.infoBoxX + 40, this.infoBoxY + 20,
				this.ROLE_STATS[menuIndex][1]);
		drawStatStars(g, this.infoBoxX + 40, this.infoBoxY + 35,
				this.ROLE_STATS[menuIndex][2]);
		int count = this.ROLE_NAMES.length;
		int width = 46;
		int height = 48;
		for (int i = 0; i < count; i++) {
			// Roles sit in a 3-column grid: index i is column i % 3 and row i / 3, e.g. index 4
			// lands at panelX + 57, panelTop + 84.
			int hX = this.panelX + 9 + 48 * (i % 3);
			int hY = this.panelTop + 30 + i / 3 * 54;
			g.setClip(hX, hY, width, height);
			g.drawImage(this.zhongjieBImage, hX
					- (i == menuIndex ? width : 0), hY, 0);
			g.drawImage(this.zhongjieImage, hX - i * width, hY, 0);
		}
		// Hiring needs both enough score and a free ally slot.
		boolean enough = (BattleScene.score >= this.ROLE_PRICES[menuIndex])
				&& (battleScene.actors.size() < BattleScene.allySlots);
		BattleScene.drawMoneyWithBg(g, this.panelX + 9 + 48
				* (menuIndex % 3) + 46 - 2, this.panelTop
				+ 30 + menuIndex / 3 * 54 + 48 - 8, String
				.valueOf(this.ROLE_PRICES[menuIndex]), enough);
		if (enough) {
			drawConfirmHint(g);
		}
		drawCancelHint(g);
	}

	public void updateRoleSelect() {
		// Left and right step through all six in order, so right from 2 moves on to 3 on the next
		// row; up and down move by a whole row of 3 within the two rows.
		if (hasLeftInput()) {
			if (menuIndex > 0) {
				menuIndex -= 1;
			}
		} else if (hasRightInput()) {
			if (menuIndex < this.ROLE_NAMES.length - 1) {
				menuIndex += 1;
			}
		} else if (hasUpInput()) {
			if (menuIndex > 2) {
				menuIndex -= 3;
			}
		} else if ((hasDownInput()) && (menuIndex < 3)) {
			menuIndex += 3;
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			if ((BattleScene.score >= this.ROLE_PRICES[menuIndex])
					&& (battleScene.actors.size() < BattleScene.allySlots)) {
				BattleScene.score -= this.ROLE_PRICES[menuIndex];
				battleScene.spawnHero(menuIndex);
			}
			// The save is written on every confirm, even when nothing was bought.
			saveGame();
		} else if (isRightSoftKey()) {
			// Back leaves the town cursor on the hire row, index 1.
			menuIndex = 1;
			setState(STATE_TOWN);
		}
	}

	/**
	 * labelIndex selects a 13-pixel row of homeImage as the panel heading.
	 */
	public void drawPanelTitle(Graphics g, int labelIndex) {
		g.setClip(this.panelX + 10, this.panelTop + 6, 49, 13);
		g.drawImage(this.homeImage, this.panelX + 10, this.panelTop + 6 - labelIndex
				* 13, 0);
		resetClip(g);
	}

	public void drawStageSelect(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		g.drawImage(this.helpDialogImage, this.panelX + 2, this.panelTop + 2,
				0);
		drawPanelTitle(g, 0);
		int rowHeight = 19;
		int count = this.STAGE_NAMES.length;
		// Rows are centred vertically: (320 - 6 * 19) >> 1 = 103.
		int yStart = SCREEN_HEIGHT - count * rowHeight >> 1;
		int xStart = 55;
		for (int i = 0; i <= count; i++) {
			g.setColor(5063502);
			g.drawLine(xStart, yStart + i * rowHeight, xStart + 130 - 1, yStart
					+ i * rowHeight);
			g.setColor(2103587);
			g.drawLine(xStart, yStart + 1 + i * rowHeight, xStart + 130 - 1, yStart
					+ 1 + i * rowHeight);
		}
		g.drawImage(this.xzImage, xStart, yStart + menuIndex * rowHeight, 0);
		int width = 37;
		int height = 13;
		yStart += 3;
		xStart = SCREEN_WIDTH - width >> 1;
		for (int i = 0; i < count; i++) {
			g.setClip(xStart, yStart + i * rowHeight, width,
					height);
			if (i == menuIndex) {
				g.drawImage(this.chooseImage, xStart, yStart + i * rowHeight
						- (i * height), 0);
			} else {
				g.drawImage(this.chooseImage, xStart - width, yStart + i * rowHeight
						- (i * height), 0);
			}
			// Stages not yet unlocked get a lock icon
			if (i >= BattleScene.unlockedScenes) {
				// The clip is widened first because the lock is drawn left of the label's clip.
				resetClip(g);
				g.drawImage(this.lockImage, xStart - 15, yStart + i * rowHeight, 0);
			}
		}
		drawConfirmHint(g);
		drawCancelHint(g);
	}

	public void updateStageSelect() {
		// The cursor cycles only through unlocked stages: up from 0 goes to unlockedScenes - 1 and
		// down from the last unlocked one back to 0.
		if (hasUpInput()) {
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = BattleScene.unlockedScenes - 1;
			}
		} else if (hasDownInput()) {
			menuIndex += 1;
			if (menuIndex == BattleScene.unlockedScenes) {
				menuIndex = 0;
			}
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			// Both scene fields take the choice before setState runs the battle entry, which
			// starts the intro.
			BattleScene.selectedScene = menuIndex;
			BattleScene.sceneIndex = menuIndex;
			setState(STATE_BATTLE);
		} else if (isRightSoftKey()) {
			menuIndex = 0;
			setState(STATE_TOWN);
		}
	}

	public void drawBattle(Graphics g) {
		fillScreen(g, 16777215);
		battleScene.drawState(g);
		// The pause hint is hidden while battleScene.state is 5.
		if (battleScene.state != 5) {
			drawPauseHint(g);
		}
	}

	public void updateBattle() {
		battleScene.updateState();
	}

	public void updateBattleInput() {
		battleScene.updateStateInput();
		// Battle input is handled first, then the left soft key pauses.
		if (isLeftSoftKey()) {
			setState(STATE_PAUSE);
		}
	}

	public void drawPauseHint(Graphics g) {
		// Anchored BOTTOM|LEFT at y 319 or 318 depending on blinkPhase.
		g.drawImage(this.breakImage, 3, 319 - blinkPhase / 5, 36);
	}

	/**
	 * Passing -1 closes the dialog; keys are cleared so the press that opened or answered it does
	 * not act again.
	 */
	public void setDialog(int idx) {
		this.activeDialog = idx;
		if (this.activeDialog != -1) {
			this.dialogText = this.DIALOG_TEXTS[idx];
		}
		clearKeyState();
	}

	public void drawDialog(Graphics g) {
		drawInfoBox(g);
		// Dialogs 1, 2 and 3 have a question image; dialog 0 only gets the box and hints here.
		if ((this.activeDialog == 1) || (this.activeDialog == 2)) {
			g.drawImage(this.activeDialog == 1 ? this.askImage1
					: this.askImage2, this.infoBoxX + this.infoBoxWidth / 2,
					this.infoBoxY + this.infoBoxHeight / 2, 3);
		} else if (this.activeDialog == 3) {
			g.drawImage(this.askImage3, this.infoBoxX + this.infoBoxWidth / 2,
					this.infoBoxY + this.infoBoxHeight / 2, 3);
		}
		drawConfirmHint(g);
		drawCancelHint(g);
		// Dialog input is also checked from the draw pass, after updateScreen has already seen the
		// same keys this frame.
		updateDialog();
	}

	public void updateDialog() {
		switch (this.activeDialog) {
		case 1:
			if ((hasFireInput()) || (isLeftSoftKey())) {
				setDialog(-1);
				setState(STATE_QUIT);
			} else if (isRightSoftKey()) {
				setDialog(-1);
			}
			break;
		// Abandoning a game releases the map images, resets the level and reloads the stored
		// progress, so anything not saved during the run is lost.
		case 2:
			if ((hasFireInput()) || (isLeftSoftKey())) {
				animationsPaused = false;
				battleScene.tileMap.releaseImages();
				battleScene.resetLevel();
				setDialog(-1);
				menuIndex = 0;
				loadGame();
				setState(STATE_MAIN_MENU);
			} else if (isRightSoftKey()) {
				setDialog(-1);
			}
			break;
		case 3:
			if ((hasFireInput()) || (isLeftSoftKey())) {
				setDialog(-1);
				// The portal is opened before quitGame ends the loop and the application.
				SplashScreen.getInstance().openPortalUrl();
				quitGame();
			} else if (isRightSoftKey()) {
				setDialog(-1);
			}
			break;
		}
	}

	/**
	 * Static entry point for code that has no reference to the canvas.
	 */
	public static void showPauseMenu() {
		instance.setState(STATE_PAUSE);
	}

	public void drawPauseMenu(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		int rowHeight = 19;
		int count = this.PAUSE_MENU_ITEMS.length;
		// Four rows centred vertically: (320 - 4 * 19) >> 1 = 122.
		int yStart = SCREEN_HEIGHT - count * rowHeight >> 1;
		int xStart = 55;
		for (int i = 0; i <= count; i++) {
			g.setColor(5063502);
			g.drawLine(xStart, yStart + i * rowHeight, xStart + 130 - 1, yStart
					+ i * rowHeight);
			g.setColor(2103587);
			g.drawLine(xStart, yStart + 1 + i * rowHeight, xStart + 130 - 1, yStart
					+ 1 + i * rowHeight);
		}
		g.drawImage(this.xzImage, xStart, yStart + menuIndex * rowHeight, 0);
		int width = 49;
		int height = 13;
		yStart += 3;
		xStart = SCREEN_WIDTH - width >> 1;
		for (int i = 0; i < count; i++) {
			g.setClip(xStart, yStart + i * rowHeight, width,
					height);
			if (i == menuIndex) {
				g.drawImage(this.menu1Image, xStart, yStart + i * rowHeight
						- (i * height), 0);
			} else {
				g.drawImage(this.menu1Image, xStart - width, yStart + i * rowHeight
						- (i * height), 0);
			}
		}
		drawConfirmHint(g);
		drawCancelHint(g);
	}

	public void updatePauseMenu() {
		// Set on every frame in pause so options and help know where to put the cursor on return;
		// cleared again when leaving to battle or to the dialog.
		this.inBattleMenu = true;
		if (this.activeDialog != -1) {
			return;
		}
		// Only game actions move this cursor, and left and right act like up and down.
		switch (gameAction) {
		case UP:
		case LEFT:
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = this.PAUSE_MENU_ITEMS.length - 1;
			}
			break;
		case RIGHT:
		case DOWN:
			menuIndex += 1;
			if (menuIndex > this.PAUSE_MENU_ITEMS.length - 1) {
				menuIndex = 0;
			}
			break;
		}
		if ((isLeftSoftKey()) || (hasFireInput())) {
			switch (menuIndex) {
			case 0:
				// Resuming plays battleMusic when battleScene.state is 1 and titleMusic otherwise,
				// then sets currentState directly, skipping setState's entry work.
				if (soundOn) {
					if (battleScene.state == 1) {
						playFromPlayer(battleMusic);
					} else {
						playFromPlayer(titleMusic);
					}
				}
				currentState = STATE_BATTLE;
				this.inBattleMenu = false;
				break;
			case 1:
				// Options and help push the pause state so their back key returns here.
				stateStack.push(new Integer(9));
				setState(STATE_OPTIONS);
				break;
			case 2:
				stateStack.push(new Integer(9));
				setState(STATE_HELP_PAGE);
				break;
			case 3:
				setDialog(2);
				this.inBattleMenu = false;
				break;
			}
		} else if (isRightSoftKey()) {
			if (soundOn) {
				if (battleScene.state == 1) {
					playFromPlayer(battleMusic);
				} else {
					playFromPlayer(titleMusic);
				}
			}
			this.inBattleMenu = false;
			menuIndex = 0;
			currentState = STATE_BATTLE;
		}
	}

	public void drawMusicPrompt(Graphics g) {
		fillScreen(g, 0);
		g.drawImage(this.soundTitleImage, 120, 160, 3);
		g.drawImage(this.yesImage, 0, SCREEN_HEIGHT, 36);
		g.drawImage(this.noImage, SCREEN_WIDTH, SCREEN_HEIGHT, 40);
	}

	public void updateMusicPrompt() {
		if ((isLeftSoftKey()) || (hasFireInput())) {
			setSoundOn(true);
			changeState(STATE_COVER, true);
		}
		if (isRightSoftKey()) {
			// Declining sound also zeroes the volume steps before the cover is loaded behind the
			// loading bar.
			musicVolumeStep = 0;
			setSoundOn(false);
			changeState(STATE_COVER, true);
		}
	}

	/**
	 * Refills the pools with 1..33 and 1..16 so each shuffle draws from the full ranges.
	 */
	public void resetPools() {
		this.redPool.removeAllElements();
		this.bluePool.removeAllElements();
		for (int i = 1; i < 34; i++) {
			this.redPool.addElement(new Integer(i));
		}
		for (int i = 1; i < 17; i++) {
			this.bluePool.addElement(new Integer(i));
		}
	}

	public void shuffleSlots() {
		resetPools();
		for (int i = 0; i < this.redNumbers.length; i++) {
			// Drawing without replacement: the picked index is removed, so the next pick comes
			// from one fewer value, e.g. 33 choices, then 32, and no value repeats.
			int idx = randomInt(0, this.redPool.size() - 1);
			this.redNumbers[i] = ((Integer) this.redPool.elementAt(idx)).intValue();
			this.redPool.removeElementAt(idx);
		}
		for (int i = 0; i < this.blueNumbers.length; i++) {
			int idx = randomInt(0, this.bluePool.size() - 1);
			this.blueNumbers[i] = ((Integer) this.bluePool.elementAt(idx)).intValue();
			this.bluePool.removeElementAt(idx);
		}
	}

	public void drawSlotNumbers(Graphics g) {
		g.setColor(16711680);
		for (int i = 0; i < this.redNumbers.length; i++) {
			g.drawString(String.valueOf(this.redNumbers[i]), 10 + 20 * i, 10, 0);
		}
		g.setColor(255);
		for (int i = 0; i < this.blueNumbers.length; i++) {
			// Blue values continue after the seven red columns, at x = 150 and 170.
			g.drawString(String.valueOf(this.blueNumbers[i]),
					10 + 20 * (this.redNumbers.length + i), 10, 0);
		}
	}

	public void drawOptionsMenu(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		drawInfoBox(g);
		// Row 0 shows the volume as five 12x7 squares 13 pixels apart, lit while musicVolumeStep >
		// i.
		if (menuIndex == 0) {
			g.drawImage(this.labaImage, 120, this.infoBoxY + 12, 17);
			for (int i = 0; i < 5; i++) {
				g.setClip(this.infoBoxX + 38 + i * 13, this.infoBoxY
						+ 25, 12, 7);
				g.drawImage(this.fangkuaiImage, this.infoBoxX + 38 + i * 13
						- (musicVolumeStep > i ? 0 : 12), this.infoBoxY + 25, 0);
			}
			resetClip(g);
		} else if (hasSaveData) {
			if (fromMainMenu) {
				g.drawImage(this.cleanImage, this.infoBoxX
						+ (this.infoBoxWidth - 79) / 2,
						this.infoBoxY + (this.infoBoxHeight - 29) / 2, 0);
			} else {
				g.drawImage(this.notCleanImage, this.infoBoxX
						+ (this.infoBoxWidth - 109) / 2,
						this.infoBoxY + (this.infoBoxHeight - 13) / 2, 0);
			}
		} else {
			g.drawImage(this.noNoteImage, this.infoBoxX
					+ (this.infoBoxWidth - 47) / 2,
					this.infoBoxY + (this.infoBoxHeight - 11) / 2, 0);
		}
		int rowHeight = 19;
		int count = 2;
		int yStart = SCREEN_HEIGHT - count * rowHeight >> 1;
		int xStart = 55;
		for (int i = 0; i <= count; i++) {
			g.setColor(5063502);
			g.drawLine(xStart, yStart + i * rowHeight, xStart + 130 - 1, yStart
					+ i * rowHeight);
			g.setColor(2103587);
			g.drawLine(xStart, yStart + 1 + i * rowHeight, xStart + 130 - 1, yStart
					+ 1 + i * rowHeight);
		}
		g.drawImage(this.xzImage, xStart, yStart + menuIndex * rowHeight, 0);
		int width = 49;
		int height = 13;
		yStart += 3;
		xStart = SCREEN_WIDTH - width >> 1;
		for (int i = 0; i < count; i++) {
			g.setClip(xStart, yStart + i * rowHeight, width, height);
			// In this menu the selected row shows the sheet's right column and the others the
			// left.
			if (i == menuIndex) {
				g.drawImage(this.setImage, xStart - width, yStart + i * rowHeight
						- (i * height), 0);
			} else {
				g.drawImage(this.setImage, xStart, yStart + i * rowHeight
						- (i * height), 0);
			}
		}
		drawCancelHint(g);
	}

	public void updateOptions() {
		// Up and down stop at rows 0 and 1 instead of wrapping.
		if (hasUpInput()) {
			if (menuIndex > 0) {
				menuIndex -= 1;
			}
		} else if ((hasDownInput()) && (menuIndex < 1)) {
			menuIndex += 1;
		}
		if (menuIndex == 0) {
			if (hasLeftInput()) {
				decreaseVolume();
			} else if (hasRightInput()) {
				increaseVolume();
			}
		} else if ((menuIndex == 1) && (isKey35()) && (fromMainMenu)
				&& (hasSaveData)) {
			resetSave();
		}
		if (isRightSoftKey()) {
			// The cursor is left on the entry that opened options: index 2 of the main menu or
			// index 1 of the pause menu.
			if (!inBattleMenu) {
				menuIndex = 2;
			}
			if (inBattleMenu) {
				menuIndex = 1;
			}
			// Needs a return state pushed by whoever opened options; popping an empty Stack throws
			// EmptyStackException.
			setState(((Integer) stateStack.pop()).byteValue());
		}
	}

	public void drawAbout(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		g.setColor(0);
		drawTextList(g, this.creditLines, 46, 48 + 24, 168);
		drawCancelHint(g);
	}

	public void updateAbout() {
		// Because of the else-if, back only registers on a frame with no up or down input; it
		// returns straight to the main menu without using stateStack.
		if (hasUpInput()) {
			scrollUp();
		} else if (hasDownInput()) {
			scrollDown();
		} else if (isRightSoftKey()) {
			setState(STATE_MAIN_MENU);
		}
	}

	public void drawHelpPage(Graphics g) {
		clearScreen(g);
		drawButtons(g);
		g.drawImage(this.helpDialogImage, this.panelX + 2, this.panelTop + 2, 0);
		// The tab highlight moves 52 pixels per tab, with one extra pixel for tab 2.
		g.drawImage(this.helpXImage, this.panelX + 2 + 52
				* this.helpTab + (this.helpTab == 2 ? 1 : 0), this.panelTop + 2,
				0);
		for (int i = 0; i < this.HELP_TABS.length; i++) {
			g.setClip(this.panelX + 16 + 52 * i,
					this.panelTop + 6, 25, 13);
			g.drawImage(this.helpImage, this.panelX + 16 + 52 * i
					- (this.helpTab == i ? 25 : 0), this.panelTop + 6 - i * 13, 0);
		}
		resetClip(g);
		switch (this.helpTab) {
		case 0:
			drawStoryText(g);
			break;
		case 1:
			drawRulesText(g);
			break;
		case 2:
			drawControlsText(g);
		}
		drawCancelHint(g);
	}

	public void updateHelpPage() {
		// Changing tabs resets scrollPos so the new page starts at its top; tabs wrap in both
		// directions.
		if (hasLeftInput()) {
			scrollPos = 0;
			this.helpTab -= 1;
			if (this.helpTab < 0) {
				this.helpTab = this.HELP_TABS.length - 1;
			}
		} else if (hasRightInput()) {
			scrollPos = 0;
			this.helpTab += 1;
			if (this.helpTab == this.HELP_TABS.length) {
				this.helpTab = 0;
			}
		} else if (hasUpInput()) {
			scrollUp();
		} else if (hasDownInput()) {
			scrollDown();
		}
		if (isRightSoftKey()) {
			setState(((Integer) stateStack.pop()).byteValue());
		}
	}

	public void drawStoryText(Graphics g) {
		drawScrollList(g, this.storyLines, 46, 48 + 45, 147);
	}

	public void drawRulesText(Graphics g) {
		drawScrollList(g, this.rulesLines, 46, 48 + 45, 147);
	}

	public void drawControlsText(Graphics g) {
		drawScrollList(g, this.controlsLines, 46, 48 + 45, 147);
	}

	public void drawCover(Graphics g) {
		fillScreen(g, 0);
		this.coverSprites.draw(g, 120, 150, 0, false);
		resetClip(g);
		g.drawImage(this.coverTop, 120, 90, 17);
		// The overlay is drawn with alpha processing, using the alpha set on the previous frame.
		g.drawRGB(this.coverPixels, 0, this.coverFadeImage.getWidth(), 24, 40,
				this.coverFadeImage.getWidth(), this.coverFadeImage.getHeight(),
				true);
		// Alpha falls by 2 per frame and is clamped at 0, so from 255 the overlay becomes fully
		// transparent after 128 frames.
		if (this.coverFade > 0) {
			this.coverFade -= 2;
			if (this.coverFade < 0) {
				this.coverFade = 0;
			}
			fadeCoverPixels(this.coverPixels, this.coverFade);
		}
		g.drawImage(this.anyKeyImage, 120, SCREEN_HEIGHT - 12, 33);
		g.drawImage(this.coverFooterImage, 120, SCREEN_HEIGHT, 33);
	}

	// Replaces the alpha channel of every pixel with the given value
	public void fadeCoverPixels(int[] pix, int alpha) {
		int adata = alpha << 24;
		for (int i = 0; i < pix.length; i++) {
			// The mask keeps the RGB bits and the OR puts the new alpha on top, e.g. pixel
			// 0xFF123456 with alpha 0x80 becomes 0x80123456.
			pix[i] &= 16777215;
			pix[i] |= adata;
		}
	}

	/**
	 * Called each frame on the cover from tickTimers; it has no body.
	 */
	public void updateCoverFade() {
	}

	public void updateCover() {
		// Any key releases the cover resources and switches to the main menu; this works because
		// updateScreen runs before drawScreen in paint, so drawCover is never reached with the
		// nulled images.
		if (lastKeyCode != 0) {
			this.coverSprites = null;
			this.coverTop = null;
			this.anyKeyImage = null;
			this.coverFooterImage = null;
			this.coverFadeImage = null;
			this.coverPixels = null;
			System.gc();
			setState(STATE_MAIN_MENU);
		}
	}

	public void drawLoadingIntro(Graphics g) {
		// tickTimers also increments animTick in this state, so it grows by two per frame: phase 0
		// ends after about 11 frames (22 > 20) and phase 1 after about 27 (54 > 53).
		animTick++;
		if (introPhase == 0) {
			if (animTick > 20L) {
				animTick = 0;
				introPhase = 1;
			}
		} else if (animTick > 53L) {
			animTick = 0;
			setState(STATE_SOUND_PROMPT);
		}
	}

	public static void setLastKeyCode(int key) {
		lastKeyCode = key;
	}

	public static void setKeyState(short s) {
		keyState = s;
	}

	public static boolean isLeftSoftKey() {
		// Compared with the absolute key code stored by keyPressed.
		return lastKeyCode == 6;
	}

	public static boolean isRightSoftKey() {
		return lastKeyCode == 7;
	}

	public static boolean isKey48() {
		return lastKeyCode == KEY_NUM0;
	}

	public static boolean isKey49() {
		return lastKeyCode == KEY_NUM1;
	}

	public static boolean isKey50() {
		return lastKeyCode == KEY_NUM2;
	}

	public static boolean isKey51() {
		return lastKeyCode == KEY_NUM3;
	}

	public static boolean isKey52() {
		return lastKeyCode == KEY_NUM4;
	}

	public static boolean isKey53() {
		return lastKeyCode == KEY_NUM5;
	}

	public static boolean isKey54() {
		return lastKeyCode == KEY_NUM6;
	}

	public static boolean isKey55() {
		return lastKeyCode == KEY_NUM7;
	}

	public static boolean isKey56() {
		return lastKeyCode == KEY_NUM8;
	}

	public static boolean isKey57() {
		return lastKeyCode == KEY_NUM9;
	}

	public static boolean isKey42() {
		return lastKeyCode == KEY_STAR;
	}

	public static boolean isKey35() {
		return lastKeyCode == KEY_POUND;
	}

	/**
	 * Each direction accepts its game action or its digit key (2, 8, 4, 6, and 5 for fire), and
	 * both last one frame.
	 */
	public static boolean hasUpInput() {
		return (gameAction == UP) || (isKey50());
	}

	public static boolean hasDownInput() {
		return (gameAction == DOWN) || (isKey56());
	}

	public static boolean hasLeftInput() {
		return (gameAction == LEFT) || (isKey52());
	}

	public static boolean hasRightInput() {
		return (gameAction == RIGHT) || (isKey54());
	}

	public static boolean hasFireInput() {
		return (gameAction == FIRE) || (isKey53());
	}

	/**
	 * Held checks read keyState, which persists across frames until keyReleased clears the bit.
	 */
	public static boolean isUpHeld() {
		return (keyState & KEY_UP_FLAG) != 0;
	}

	public static boolean isDownHeld() {
		return (keyState & KEY_DOWN_FLAG) != 0;
	}

	public static boolean isLeftHeld() {
		return (keyState & KEY_LEFT_FLAG) != 0;
	}

	public static boolean isRightHeld() {
		return (keyState & KEY_RIGHT_FLAG) != 0;
	}

	public static boolean isFireHeld() {
		return (keyState & KEY_FIRE_FLAG) != 0;
	}

	/**
	 * keyReleased only ever sets the fire flag, so only isFireReleased can return true, for one
	 * frame.
	 */
	public static boolean isLeftReleased() {
		return releasedKeyFlag == KEY_LEFT_FLAG;
	}

	public static boolean isRightReleased() {
		return releasedKeyFlag == KEY_RIGHT_FLAG;
	}

	public static boolean isUpReleased() {
		return releasedKeyFlag == KEY_UP_FLAG;
	}

	public static boolean isDownReleased() {
		return releasedKeyFlag == KEY_DOWN_FLAG;
	}

	public static boolean isFireReleased() {
		return releasedKeyFlag == KEY_FIRE_FLAG;
	}

	/**
	 * True for a second press of the same action within 300 ms, and only on that frame.
	 */
	public static boolean isUpDoubleTap() {
		return doubleTapped && hasUpInput();
	}

	public static boolean isDownDoubleTap() {
		return doubleTapped && hasDownInput();
	}

	public static boolean isLeftDoubleTap() {
		return doubleTapped && hasLeftInput();
	}

	public static boolean isRightDoubleTap() {
		return doubleTapped && hasRightInput();
	}

	/**
	 * keyState is not cleared here, so held directions survive the per-frame clear.
	 */
	public static void clearKeyState() {
		releasedKeyFlag = 0;
		gameAction = 0;
		lastKeyCode = 0;
	}

	public static boolean hasKeyPressed() {
		return lastKeyCode != 0;
	}

	protected void keyReleased(int keyCode) {
		// With nothing held there is no bit to clear.
		if (keyState == 0) {
			return;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			// XOR removes the bit that keyPressed set for the same action.
			keyState = (short) (keyState ^ KEY_UP_FLAG);
			break;
		case LEFT:
			keyState = (short) (keyState ^ KEY_LEFT_FLAG);
			break;
		case RIGHT:
			keyState = (short) (keyState ^ KEY_RIGHT_FLAG);
			break;
		case DOWN:
			keyState = (short) (keyState ^ KEY_DOWN_FLAG);
			break;
		case FIRE:
			keyState = (short) (keyState ^ KEY_FIRE_FLAG);
			// A fire release is also reported for one frame through releasedKeyFlag.
			releasedKeyFlag = KEY_FIRE_FLAG;
		}
	}

	public void run() {
		while (!quitRequested) {
			long now = System.currentTimeMillis();
			// repaint only requests a paint and returns; the sleep then pads each cycle to 60 ms,
			// e.g. 15 ms measured gives a 45 ms sleep, and 60 ms or more gives a full 60 ms.
			repaint();
			frameTime = System.currentTimeMillis() - now;
			try {
				Thread.sleep(
						frameTime < FRAME_INTERVAL_MS ? FRAME_INTERVAL_MS - frameTime
								: FRAME_INTERVAL_MS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void drawConfirmHint(Graphics g) {
		// The clip is reset because the menus leave it narrowed to their last label.
		resetClip(g);
		g.drawImage(this.selectImage, 2, 318, 36);
	}

	public void drawCancelHint(Graphics g) {
		resetClip(g);
		g.drawImage(this.canselImage, 238, 318, 40);
	}

	public static void quitGame() {
		// The flag ends the run loop before the MIDlet is asked to quit.
		quitRequested = true;
		MainMidlet.quitApp();
	}

	public void drawSkipBar(Graphics g) {
		g.setColor(0);
		// A black band one font height tall along the bottom, with white lines on its top edge and
		// last row, and the hint anchored BOTTOM|HCENTER.
		g.fillRect(0, SCREEN_HEIGHT - fontHeight(), SCREEN_WIDTH, fontHeight());
		g.setColor(16777215);
		g.drawLine(0, SCREEN_HEIGHT - fontHeight(), SCREEN_WIDTH, SCREEN_HEIGHT - fontHeight());
		g.drawLine(0, 319, 239, 319);
		g.drawString(SKIP_HINT_TEXT, 120, SCREEN_HEIGHT, 33);
	}

	public void drawPausedOverlay(Graphics g) {
		g.setColor(65535);
		// Subtraction binds tighter than >>, so y is (320 - fontHeight()) >> 1.
		g.drawString("暂停中", 120, SCREEN_HEIGHT - fontHeight() >> 1, 17);
		drawSkipBar(g);
	}

	public static void loadBattleMusic(int level) {
		// Stages 0 and 3 share one track, 1 and 4 another; any other level leaves battleMusic
		// null.
		battleMusic = null;
		switch (level) {
		case 0:
		case 3:
			battleMusic = loadMusicFile("/0_3.mid");
			break;
		case 1:
		case 4:
			battleMusic = loadMusicFile("/1_4.mid");
			break;
		case 2:
			battleMusic = loadMusicFile("/2.mid");
			break;
		case 5:
			battleMusic = loadMusicFile("/5.mid");
		}
	}

	public static void setCurrentPlayer(Player player) {
		// The old player is stopped before being replaced, so two tracks never play together.
		if (currentPlayer != null) {
			stopMusic();
		}
		currentPlayer = player;
		currentPlayer.addPlayerListener(instance);
		volumeControl = (VolumeControl) ((Controllable) currentPlayer)
				.getControl("VolumeControl");
		// Volume follows the step, e.g. step 3 sets level 60.
		volumeControl.setLevel(musicVolumeStep * 20);
	}

	public static void playFromPlayer(Player player) {
		setCurrentPlayer(player);
		playCurrent();
	}

	public static void stopMusic() {
		stopPlayer();
	}

	public static Player loadMusicFile(String filePath) {
		Player p = null;
		try {
			// The path is resolved as a resource through String's class; on failure the error is
			// printed and null is returned.
			p = Manager.createPlayer(new DataInputStream("".getClass()
					.getResourceAsStream(filePath)), "audio/midi");
			p.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	public void increaseVolume() {
		// Volume stays within 0..5; moving above 0 turns sound on, and reaching 0 turns it off.
		// volumeControl is null until a player has been set.
		if (musicVolumeStep < 5) {
			musicVolumeStep += 1;
			if (musicVolumeStep > 0) {
				setSoundOn(true);
			}
			if (volumeControl != null) {
				volumeControl.setLevel(musicVolumeStep * 20);
			}
		}
	}

	public void decreaseVolume() {
		if (musicVolumeStep > 0) {
			musicVolumeStep -= 1;
			if (musicVolumeStep == 0) {
				setSoundOn(false);
			}
			if (volumeControl != null) {
				volumeControl.setLevel(musicVolumeStep * 20);
			}
		}
	}

	public static void playCurrent() {
		if (currentPlayer == null) {
			return;
		}
		try {
			// A loop count of -1 repeats the track until stopped; any start failure is ignored.
			currentPlayer.setLoopCount(-1);
			currentPlayer.start();
		} catch (Exception e) {
		}
	}

	public VolumeControl getVolumeControl(Player p) {
		return (VolumeControl) ((Controllable) p).getControl("VolumeControl");
	}

	public static void stopPlayer() {
		if (currentPlayer == null) {
			return;
		}
		// Stop failures are ignored so callers never see an exception.
		try {
			currentPlayer.stop();
		} catch (Exception e) {
		}
	}

	public static void setSoundOn(boolean on) {
		if (on) {
			if (!soundOn) {
				soundOn = true;
			}
		} else if (soundOn) {
			soundOn = false;
		}
	}

	/**
	 * When the canvas is hidden, music stops and a running battle drops into pause.
	 */
	protected void hideNotify() {
		if (soundOn) {
			stopMusic();
		}
		if (currentState == STATE_BATTLE) {
			setState(STATE_PAUSE);
		}
	}

	protected void showNotify() {
		if (soundOn) {
		}
		// Keys are cleared so presses made around the interruption do not act when the canvas
		// returns.
		clearKeyState();
	}

	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		// Touching edges count as overlap, e.g. a at x 0 width 10 and b at x 10: 0 + 10 < 10 is
		// false, so they overlap.
		if ((ax + aw < bx) || (ay + ah < by) || (bx + bw < ax)
				|| (by + bh < ay)) {
			return false;
		}
		return true;
	}

	public static boolean isRectInside(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		// True when a lies within b, edges allowed to coincide.
		if ((ax < bx) || (ay < by)
				|| (ax + aw > bx + bw)
				|| (ay + ah > by + bh)) {
			return false;
		}
		return true;
	}

	public static boolean isOnScreen(int x, int y, int w, int h) {
		if (rectsOverlap(x, y, w, h, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
			return true;
		}
		return false;
	}

	static void startShake(int duration) {
		shaking = true;
		shakeStep = 0;
		shakeDuration = duration;
		// Offsets are picked once in [-duration, duration], e.g. duration 4 could give (3, -2).
		shakeOffsetX = randomInt(-shakeDuration, shakeDuration);
		shakeOffsetY = randomInt(-shakeDuration, shakeDuration);
	}

	void applyShake(Graphics g) {
		if (!shaking) {
			return;
		}
		g.setColor(0);
		// The black fill covers a margin around the screen so the edges exposed by the shift are
		// dark.
		g.fillRect(-5, -5, 250, 330);
		// The sign alternates each frame, e.g. +3, -3, +3, -3, and shaking ends when shakeStep
		// reaches shakeDuration.
		if (shakeStep % 2 == 0) {
			g.translate(shakeOffsetX, shakeOffsetY);
		} else {
			g.translate(-shakeOffsetX, -shakeOffsetY);
		}
		shakeStep += 1;
		if (shakeStep == shakeDuration) {
			shaking = false;
		}
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		// The clip is reset first so the fill covers the whole screen.
		resetClip(g);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public static final void resetClip(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public static final Image loadImage(String path) {
		Image image = null;
		try {
			// Returns null on IOException after printing the error.
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public static final void releaseImage(Image img) {
		img = null;
	}

	public static final int imageWidth(Image img) {
		return img.getWidth();
	}

	public static final int imageHeight(Image img) {
		return img.getHeight();
	}

	public static final int textWidth(String str) {
		return FONT_SMALL.stringWidth(str);
	}

	public static final int fontHeight() {
		return FONT_SMALL.getHeight();
	}

	public static int absoluteValue(int n) {
		return n < 0 ? -n : n;
	}

	public static int randomInt(int min, int max) {
		// nextInt() % range can be negative, so its absolute value is taken to get min..max
		// inclusive, e.g. randomInt(-3, 3) gives -3 + (0..6).
		return min + absoluteValue(random.nextInt() % (max - min + 1));
	}

	public static final boolean chance(int percentage) {
		// randomInt(0, 100) has 101 outcomes, so chance(50) is true for 51 of them.
		if (randomInt(0, 100) > percentage) {
			return false;
		}
		return true;
	}

	public static void drawWrappedText(Graphics g, String text, int x, int y,
			int maxWidth) {
		int currentX = 0;
		int currentY = 0;
		for (int i = 0; i < text.length(); i++) {
			g.drawChar(text.charAt(i), x + currentX, y + currentY * fontHeight(),
					0);
			currentX += FONT_SMALL.charWidth(text.charAt(i));
			// Wraps when the next character of the same width would pass maxWidth.
			if (currentX > maxWidth - FONT_SMALL.charWidth(text.charAt(i))) {
				currentX = 0;
				currentY++;
			}
		}
	}

	public static String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lineWidth = 0;
		int pos = 0;
		int len = text.length();
		// Initial capacity is an estimate of the line count, growing by 4.
		Vector lines = new Vector(
				FONT_SMALL.stringWidth(text) / maxWidth, 4);
		while (pos < len) {
			int wrapFlag = 0;
			// Adds characters until a newline or until the next one would pass maxWidth, e.g. with
			// 12-pixel characters and width 144, twelve fit and the thirteenth stops the loop.
			while (pos < len) {
				char c = text.charAt(pos);
				if (c == '\n') {
					break;
				}
				int charWidth = FONT_SMALL.charWidth(c);
				if (lineWidth + charWidth > maxWidth) {
					break;
				}
				lineWidth += charWidth;
				pos++;
			}
			// A line cut inside a word restarts at the cut character
			if (pos < len) {
				switch (text.charAt(pos)) {
				case '\n':
				case ' ':
					break;
				default:
					wrapFlag = 1;
				}
			}
			String line;
			// A newline right after a break gives an empty line, which is how the blank lines in
			// the control text appear.
			if (pos > lineStart) {
				line = text.substring(lineStart, pos);
			} else {
				line = "";
			}
			lines.addElement(line);
			// pos skips the newline or space that ended the line; for a cut line it is stepped
			// back so the cut character begins the next one.
			pos++;
			lineStart = pos;
			if (wrapFlag != 0) {
				lineStart--;
				pos--;
				lineWidth = 0;
			} else {
				lineWidth = 0;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = lines.elementAt(i).toString();
		}
		return result;
	}

	public static void drawTextList(Graphics g, String[] lines, int x, int y,
			int height) {
		// scrollMax is the number of lines that do not fit, e.g. 20 lines with 12 rows visible
		// gives 8; scrollPos must stay at or below it for the indexing to hold.
		int visibleRows = height / fontHeight();
		int displayCount = visibleRows > lines.length ? lines.length
				: visibleRows;
		scrollMax = lines.length > visibleRows ? lines.length - visibleRows : 0;
		g.setColor(10658722);
		for (int i = 0; i < displayCount; i++) {
			int idx = i + scrollPos;
			// The first three lines are drawn centered
			if ((idx == 0) || (idx == 1) || (idx == 2)) {
				g.drawString(lines[idx], 120, y + i * fontHeight(), 17);
			} else {
				g.drawString(lines[idx], x, y + i * fontHeight(), 0);
			}
		}
		int barWidth = 5;
		int barX = x + TEXT_WRAP_WIDTH + 1;
		int barY = y;
		// The thumb is one step tall and moves one step per scroll line, e.g. height 168 and
		// scrollMax 8 gives step 168 / 9 = 18 and a track of 162.
		int step = height / (scrollMax + 1);
		int blockH = step * (scrollMax + 1);
		int thumbY = barY + scrollPos * step;
		// With everything visible no scroll bar is drawn.
		if (scrollMax == 0) {
			return;
		}
		g.setColor(9803157);
		g.fillRect(barX, barY, barWidth - 1, blockH - 1);
		g.setColor(4815243);
		g.fillRect(barX, thumbY, barWidth - 1, step - 1);
		g.setColor(0);
		g.drawRect(barX, barY, barWidth - 1, blockH - 1);
	}

	public static void drawScrollList(Graphics g, String[] lines, int x, int y,
			int height) {
		int visibleRows = height / fontHeight();
		int displayCount = visibleRows > lines.length ? lines.length
				: visibleRows;
		scrollMax = lines.length > visibleRows ? lines.length - visibleRows : 0;
		g.setColor(10658722);
		for (int i = 0; i < displayCount; i++) {
			// Same layout as drawTextList but every line is left-aligned.
			g.drawString(lines[i + scrollPos], x, y + i * fontHeight(), 0);
		}
		int barWidth = 5;
		int barX = x + TEXT_WRAP_WIDTH + 1;
		int barY = y;
		int step = height / (scrollMax + 1);
		int blockH = step * (scrollMax + 1);
		int thumbY = barY + scrollPos * step;
		if (scrollMax == 0) {
			return;
		}
		g.setColor(9803157);
		g.fillRect(barX, barY, barWidth - 1, blockH - 1);
		g.setColor(4815243);
		g.fillRect(barX, thumbY, barWidth - 1, step - 1);
		g.setColor(0);
		g.drawRect(barX, barY, barWidth - 1, blockH - 1);
	}

	public static void scrollDown() {
		// Bounded by the scrollMax left by the last list drawn.
		if (scrollPos < scrollMax) {
			scrollPos += 1;
		}
	}

	public static void scrollUp() {
		if (scrollPos > 0) {
			scrollPos -= 1;
		}
	}

	public static void drawGradientBox(Graphics g, int x, int y, int w, int h,
			int color1, int color2) {
		int r1 = color1 >> 16 & 0xFF;
		int g1 = color1 >> 8 & 0xFF;
		int b1 = color1 & 0xFF;
		int r2 = color2 >> 16 & 0xFF;
		int g2 = color2 >> 8 & 0xFF;
		int b2 = color2 & 0xFF;
		int r = r1 - r2;
		int gg = g1 - g2;
		int b = b1 - b2;
		g.setClip(x, y, w, h);
		for (int i = y; i < y + h; i++) {
			// Each row moves from color1 toward color2 by (row / h) of the difference, e.g. red
			// 200 to 100 over 4 rows gives 200, 175, 150, 125, so color2 itself is never reached;
			// negatives are clamped to 0.
			int currentR = r1 - r * (i - y) / h;
			int currentG = g1 - gg * (i - y) / h;
			int currentB = b1 - b * (i - y) / h;
			g.setColor(currentR < 0 ? 0 : currentR, currentG < 0 ? 0
					: currentG, currentB < 0 ? 0 : currentB);
			g.drawLine(x, i, x + w, i);
		}
		resetClip(g);
		g.setColor(0);
		// The outline is drawn after the clip reset so it is not cut off.
		g.drawRect(x, y, w - 1, h - 1);
	}

	// Sine of an angle in degrees, scaled by 1000
	public static int sin1000(int angle) {
		int[] sinTable = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191,
				208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391,
				407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574,
				588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731,
				743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
				866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
				951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993,
				995, 996, 997, 998, 999, 999, 1000 };
		// Angles above 360 are reduced; negative angles are not, so the input must be 0 or more.
		if (angle > 360) {
			angle %= 360;
		}
		if ((angle >= 0) && (angle <= 90)) {
			return sinTable[angle];
		}
		// Other quadrants mirror the 0..90 table, e.g. 150 reads entry 30 = 500 and 210 gives
		// -500.
		if ((angle > 90) && (angle <= 180)) {
			return sinTable[(180 - angle)];
		}
		if ((angle > 180) && (angle <= 270)) {
			return -sinTable[(angle - 180)];
		}
		return -sinTable[(360 - angle)];
	}

	public static int cos1000(int angle) {
		// Cosine as sine shifted by 90, e.g. cos1000(60) = sin1000(150) = 500.
		angle += 90;
		if (angle > 360) {
			angle %= 360;
		}
		return sin1000(angle);
	}

	public void resetSave() {
		// All resets sit after the delete in one try block, so if deleting the store throws none
		// of them run.
		try {
			RecordStore.deleteRecordStore("BadMan_VBeta07");
			BattleScene.score = BattleScene.defaultScore;
			BattleScene.allySlots = BattleScene.defaultAllySlots;
			BattleScene.unlockedScenes = BattleScene.defaultUnlockedScenes;
			BattleScene.energyMax = BattleScene.defaultEnergyMax;
			BattleScene.extraLives = BattleScene.defaultExtraLives;
			battleScene.player.energy = BattleScene.energyMax;
			battleScene.actors.removeAllElements();
			hasSaveData = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean saveGame() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			byte[] data = null;
			recordStore = RecordStore.openRecordStore(
					"BadMan_VBeta07", true);
			// Record layout: seven ints, then one typeIndex/energy pair per hired actor, e.g. two
			// actors make 28 + 16 = 44 bytes; loadGame must read in this order.
			dos.writeInt(BattleScene.score);
			dos.writeInt(BattleScene.allySlots);
			dos.writeInt(BattleScene.unlockedScenes);
			dos.writeInt(BattleScene.energyMax);
			dos.writeInt(BattleScene.extraLives);
			dos.writeInt(battleScene.player.energy);
			dos.writeInt(battleScene.actors.size());
			for (int i = 0; i < battleScene.actors.size(); i++) {
				dos.writeInt(((Actor) battleScene.actors.elementAt(i)).typeIndex);
				dos.writeInt(((Actor) battleScene.actors.elementAt(i)).energy);
			}
			data = bout.toByteArray();
			// Progress always lives in record 1: the first save adds it to the empty store and
			// later saves overwrite it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			hasSaveData = true;
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeRecordStore(recordStore);
		}
		return false;
	}

	public boolean loadGame() {
		// Hired actors are cleared first so loading never adds to the current ones.
		battleScene.actors.removeAllElements();
		RecordStore recordStore = null;
		try {
			// Opening with create set means a first run gets an empty store and the defaults.
			recordStore = RecordStore.openRecordStore(
					"BadMan_VBeta07", true);
			if (recordStore.getNumRecords() == 0) {
				BattleScene.score = BattleScene.defaultScore;
				BattleScene.allySlots = BattleScene.defaultAllySlots;
				BattleScene.unlockedScenes = BattleScene.defaultUnlockedScenes;
				BattleScene.energyMax = BattleScene.defaultEnergyMax;
				BattleScene.extraLives = BattleScene.defaultExtraLives;
				battleScene.player.energy = BattleScene.energyMax;
				recordStore.closeRecordStore();
				return false;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			BattleScene.score = dis.readInt();
			BattleScene.allySlots = dis.readInt();
			BattleScene.unlockedScenes = dis.readInt();
			BattleScene.energyMax = dis.readInt();
			BattleScene.extraLives = dis.readInt();
			battleScene.player.energy = dis.readInt();
			int heroCount = dis.readInt();
			for (int i = 0; i < heroCount; i++) {
				// Java evaluates arguments left to right, so the first read is the type index and
				// the second the energy, matching the save order.
				battleScene.spawnHeroAt(dis.readInt(), dis.readInt());
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeRecordStore(recordStore);
		}
		return false;
	}

	/**
	 * Used on failure paths, where the store may be null or already unusable.
	 */
	private static void closeRecordStore(RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Player events are received but ignored.
	 */
	public void playerUpdate(Player player, String status, Object extra) {
	}
}
