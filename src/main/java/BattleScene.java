/*
 * Runs one beat-'em-up level and the story screens around it, as a state machine that the canvas
 * drives through updateState (per-frame logic), updateStateInput (key handling) and drawState
 * (painting). A scene opens with an intro story, slides black bars open over a level loaded by
 * LevelLoader, plays until enemies in each map zone are cleared or the player dies, then slides
 * the bars shut and loads the next level, the next scene's outro story, or the main menu. During
 * play it owns the actor, team, map-object, fighter and card lists, merges actors and objects by
 * depth when drawing, and pans the camera between zones. Static fields carry progress (score,
 * scene and level indices, unlocked scenes) across levels, along with the current story tables,
 * and are used as scratch space by the strip-image number renderers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
    /**
     * State codes read by setState, updateState, updateStateInput and drawState; STATE_SCENE_END
     * has no case in setState, so entering it only changes what is drawn and which key handler
     * runs.
     */
    public static final byte STATE_START = 0;
    public static final byte STATE_PLAYING = 1;
    public static final byte STATE_SLIDE_OUT = 2;
    public static final byte STATE_INTRO = 3;
    public static final byte STATE_STAGE_CLEAR = 4;
    public static final byte STATE_SCENE_END = 5;

    public static final int GRID_SIZE = 10;
    public static final int CELL_SIZE = 10;
    /**
     * Full height in pixels of each black bar; slide-in shrinks slideY from this value and
     * slide-out grows it back to exactly this value.
     */
    public static final int SLIDE_FULL = 160;
    public static final int MAX_SLOTS = 5;
    public static final int SLOT_COUNT = 4;
    public static final int SLOT_SPACING = 20;

    Image hurtFlashImage;
    static Image poundImage;
    static Image poundSJImage;
    static Image fiveImage;
    static Image fiveSJImage;

    byte state;
    /**
     * slideY is both the height of the top and bottom black bars and the y at which the stage
     * title and game-over text are drawn; slideTimer counts the 10-frame pause before slide-in
     * moves and after slide-out closes.
     */
    int slideY;
    int slideTimer;

    /**
     * Width of one full-width CJK glyph; story and tip characters are placed on a fixed grid of
     * this width rather than measured one by one.
     */
    static int charWidth = MainCanvas.textWidth("国");
    static int lineHeight = MainCanvas.fontHeight();
    static int textCount;
    /**
     * pageIndex selects the current story line and the matching rows of layout, drawOrder and
     * mirrorFlags; charIndex is the last revealed character of that line, and pageDone halts the
     * typewriter until advanceText runs.
     */
    static int pageIndex;
    /**
     * rowsPerPage, colsPerPage and charsPerPage are recomputed by every drawTextBox call from the
     * box size, and advanceText relies on the values left by the latest draw.
     */
    static int rowsPerPage;
    static int colsPerPage;
    static int charIndex;
    static int charsPerPage;
    static boolean pageDone;
    static String[] texts;
    static int boxWidth = MainCanvas.SCREEN_WIDTH;
    static int boxHeight = 50;
    static int boxX = 0;
    /**
     * The text box sits 10 pixels above the bottom edge, so with a 50-pixel height its top is
     * SCREEN_HEIGHT minus 60; slotPositions uses this y to keep story images above the box.
     */
    static int boxY = MainCanvas.SCREEN_HEIGHT - boxHeight - 10;
    static int margin = 10;
    /**
     * Story tables for the current intro or outro: images comes from the package, and layout,
     * drawOrder and mirrorFlags are set together by loadIntroStory or loadOutroStory.
     */
    static Image[] images;
    static int[][] layout;
    static int[][] drawOrder;
    static int[][] mirrorFlags;
    static int selectedScene;
    /**
     * Anchor point for each of the five story image slots: top-left margin, left just above the
     * text box, centre at x 120 and half the box top, top-right edge, and right just above the
     * box.
     */
    static int[][] slotPositions = {
        {margin, margin},
        {margin, boxY - margin},
        {120, boxY >> 1},
        {MainCanvas.SCREEN_WIDTH - margin, margin},
        {MainCanvas.SCREEN_WIDTH - margin, boxY - margin}
    };

    /**
     * Each story set pairs a Files list (images pulled from /pic_s_0.pkg, indexed by layout
     * entries) with Lines (one page per entry) and Layout, Draw and Mirror tables that need a row
     * per page and a column per slot; a line that is a single space shows only images, because
     * drawTextBox skips one-character lines.
     */
    static String[] stage0Files = {"0.io", "1.io", "2.io", "3.io", "5.io", "6.io"};
    static String[] stage0Lines = {
        "洪门内部南北对峙，长久不分胜负。日本魂组与文东会新仇旧恨纠缠不断。"
                + "谢文东深感内忧外患，暗组特务文姿联络谢文东赴南方坐镇。",
        "文姿：东哥，南方形势紧迫，我赶来请你过去主持大局。",
        "谢文东：世界上最好的防守也只是被动挨打，只有主动出击才能掌握主动，"
                + "掌握了主动也就代表着抓住了胜利的天平。",
        "影：魂组实力遍布各地，途中危险无处不在。我跟你同行。",
        " ",
        " ",
        "谢文东：南洪门，我来了。"
    };
    /**
     * Row entries are indexes into stage0Files or -1 for an empty slot; row 3, for example, puts
     * image 3 in slot 0, image 1 in the centre slot and image 0 in slot 3, while row 0 shows no
     * images at all.
     */
    static int[][] stage0Layout = {
        {-1, -1, -1, -1, -1},
        {3, -1, -1, -1, -1},
        {3, -1, -1, 0, -1},
        {3, -1, 1, 0, -1},
        {4, -1, -1, -1, -1},
        {4, 5, -1, -1, -1},
        {4, 5, -1, -1, 2}
    };
    /**
     * Each row lists slots in painting order; row 3 paints slot 2 last so the centre image
     * overlaps the images in slots 3 and 4.
     */
    static int[][] stage0Draw = {
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 1, 3, 4, 2},
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
    };
    /**
     * A nonzero entry draws that slot's image mirrored; rows 2 and 3 flip the images in slots 0
     * and 3.
     */
    static int[][] stage0Mirror = {
        {0, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 1, 0},
        {1, 0, 0, 1, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    static String[] stage1Files = {"0.io", "3.io", "8.io"};
    static String[] stage1Lines = {
        "谢文东：还有多远？",
        "文姿：等等，东哥，那个车队似乎是冲我们来的！",
        " ",
        "谢文东：我刚到这里就被盯上了……",
    };
    static int[][] stage1Layout = {
        {0, -1, -1, -1, -1},
        {0, -1, -1, 1, -1},
        {0, -1, 2, 1, -1},
        {0, -1, 2, 1, -1},
    };
    /**
     * Order 0, 3, 2, 1, 4 paints slot 3 before the centre slot, so the centre image lies on top of
     * the right-hand one.
     */
    static int[][] stage1Draw = {
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] stage1Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    static String[] scene1Files = {"0.io", "1.io", "3.io", "9.io"};
    static String[] scene1Lines = {
        "影：你们为什么要袭击我们。",
        "机车匪徒：是魂组雇佣我们来的。",
        "谢文东：挡我路的人，我会让谢文东三个字成为你永远的噩梦。",
        "文姿：我知道魂组的总部在哪。",
        "影：早就应该铲除掉这些家伙。",
    };
    static int[][] scene1Layout = {
        {1, -1, -1, 3, -1},
        {1, -1, -1, 3, -1},
        {1, -1, 0, 3, -1},
        {1, -1, 0, 3, 2},
        {1, -1, 0, 3, 2},
    };
    static int[][] scene1Draw = {
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] scene1Mirror = {
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
    };

    static String[] stage2Files = {"0.io", "1.io", "3.io", "10.io", "11.io"};
    static String[] stage2Lines = {
        "文姿：这里就是魂组的老窝。",
        "谢文东：这里交给我和影，你先行一步去打探南方总部的情报。",
        "文姿：好的，包在我身上吧，先闪咯。",
        "道场学徒：谢文东，地狱无门你自来投。",
    };
    static int[][] stage2Layout = {
        {3, -1, -1, 2, -1},
        {3, -1, 0, 2, -1},
        {3, -1, 0, 2, -1},
        {3, 4, 0, -1, -1},
    };
    static int[][] stage2Draw = {
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] stage2Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 1, 0, 0},
        {0, 0, 1, 0, 0},
        {0, 0, 1, 0, 0},
    };

    static String[] scene2Files = {"0.io", "1.io"};
    static String[] scene2Lines = {
        "谢文东：顺者生，逆者亡，铲除异己，当不留余地。",
        "影：东哥，高强应该在前面接应了。",
    };
    static int[][] scene2Layout = {
        {0, -1, -1, -1, -1},
        {0, -1, -1, 1, -1},
    };
    static int[][] scene2Draw = {
        {0, 1, 2, 3, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] scene2Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    static String[] stage3Files = {"0.io", "1.io", "4.io", "7.io"};
    static String[] stage3Lines = {
        "高强：东哥，文姿去打探消息，一直没有音信，似乎失去了联系。",
        "谢文东：会不会出什么事了呢。",
        " ",
        "高强：出没出事不知道，现在事情是找上来了。",
    };
    static int[][] stage3Layout = {
        {-1, -1, -1, 2, -1},
        {0, -1, -1, 2, -1},
        {-1, -1, 3, 2, -1},
        {-1, -1, 3, 2, -1},
    };
    static int[][] stage3Draw = {
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] stage3Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    static String[] scene3Files = {"0.io", "1.io", "4.io"};
    static String[] scene3Lines = {
        "谢文东：你最后看到文姿是在哪里？",
        "高强：她昨天说要去南洪门所辖的海港酒店一带，然后就联络不上她了。",
        "影：我们应该尽快去找到她。",
        "高强：出没出事不知道，现在事情是找上来了。",
    };
    static int[][] scene3Layout = {
        {0, -1, -1, 2, -1},
        {0, -1, -1, 2, -1},
        {0, -1, 1, 2, -1},
        {0, -1, 1, 2, -1},
    };
    static int[][] scene3Draw = {
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] scene3Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 1, 0, 0},
        {0, 0, 1, 0, 0},
    };

    static String[] scene4Files = {"0.io", "1.io", "3.io", "4.io", "12.io"};
    static String[] scene4Lines = {
        "高强：文姿！终于找到你了！",
        "文姿： 东哥，已经掌握可靠消息，海港酒店是南洪门重要的据点，关系到南洪门整个的命脉，戒备森严，我险些回不来了。",
        "谢文东：拿下这个地方，可以说南洪门就几乎灭亡了。",
    };
    static int[][] scene4Layout = {
        {4, -1, 2, 3, -1},
        {4, -1, 2, 3, -1},
        {4, 0, 2, 3, -1},
    };
    static int[][] scene4Draw = {
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] scene4Mirror = {
        {0, 0, 1, 0, 0},
        {0, 0, 1, 0, 0},
        {0, 0, 1, 0, 0},
    };

    /**
     * Only two images are listed, so the layout rows below may use just indexes 0 and 1.
     */
    static String[] stage5Files = {"2.io", "13.io"};
    static String[] stage5Lines = {
        " ",
        "影：这里就是南洪门的命根子。",
        "谢文东：一会，这里就是我们的了。",
    };
    static int[][] stage5Layout = {
        {1, -1, -1, -1, -1},
        {1, -1, -1, -1, 0},
        {1, -1, -1, -1, 0},
    };
    static int[][] stage5Draw = {
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
    };
    static int[][] stage5Mirror = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    static String[] scene5Files = {"0.io", "1.io", "2.io", "3.io", "4.io"};
    static String[] scene5Lines = {
        "文姿：我们赢了！拿下这里，南洪门就像断了根的草！",
        "高强：不用这么兴奋，彻底吃掉南洪门，也不是什么大不了的事。",
        "谢文东：我不崇拜无限的权利，不喜欢花不完的金钱，"
                + "也不在乎以后会有什么样的霸业，我只要一种过程，一种能体会到争霸时令人心跳的过程。"
                + "这才是我最想得到的东西。那种感觉也许就象鸟儿在广阔的天空飞翔，"
                + "没有什么能约束它们的翅膀，低头可以俯视身下的一切！",
        "影：感觉一切就像刚刚开始。",
        " ",
    };
    static int[][] scene5Layout = {
        {3, -1, -1, -1, -1},
        {3, -1, -1, 4, -1},
        {3, 0, -1, 4, -1},
        {3, 0, -1, 4, 1},
        {-1, -1, 2, -1, -1},
    };
    /**
     * The last row switches back to natural order because only the centre slot is filled on that
     * page.
     */
    static int[][] scene5Draw = {
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 3, 2, 1, 4},
        {0, 1, 2, 3, 4},
    };
    static int[][] scene5Mirror = {
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
    };

    TileMap tileMap;
    MainCanvas mainCanvas;
    Hero player;
    static BattleScene instance;

    /**
     * Fixed pools of ten animation slots; a slot is free when its sequence is -1, and spawnSprite
     * or spawnEffect drop the request when all ten are busy.
     */
    HitTestSprite[] sprites = new HitTestSprite[10];
    HitTestSprite[] effects = new HitTestSprite[10];
    /**
     * The single hazard checked by tryCrush; null when no hazard is set for the level.
     */
    Marker crusher;
    int[] slotBuffer = new int[4];
    /**
     * Actors registered for the same-side push check in tryPush; removeDeadFighters prunes it
     * every frame.
     */
    Vector fighters = new Vector();

    static int defaultScore = 0;
    static int defaultAllySlots = 6;
    static int defaultUnlockedScenes = 1;
    static int defaultEnergyMax = 200;
    static int defaultExtraLives = 3;

    /**
     * Current progress values, static so they survive level reloads; updateSlideOut raises
     * sceneIndex and unlockedScenes when the last level of a scene is cleared.
     */
    static int score = defaultScore;
    static int allySlots = defaultAllySlots;
    static int unlockedScenes = defaultUnlockedScenes;
    static int energyMax = defaultEnergyMax;
    static int extraLives = defaultExtraLives;

    /**
     * sceneIndex and levelIndex together choose the map in loadMap and the title text in
     * levelNames.
     */
    static int sceneIndex;
    static int levelIndex = 0;

    /**
     * One row per scene whose length is the level count: updateSlideOut moves to the next scene
     * once levelIndex reaches the row length, and updateOutroStory treats sceneIndex equal to the
     * row count as the end of the game.
     */
    String[][] levelNames = {
        {"1-1", "1-2", "1-3"},
        {"2-1", "2-2", "2-3"},
        {"3-1", "3-2", "3-3", "3-4", "3-5"},
        {"4-1", "4-2", "4-3"},
        {"5-1", "5-2", "5-3"},
        {"6-1", "6-2", "6-3", "6-4", "6-5"}
    };

    /**
     * Each number font is one horizontal strip whose cells follow the order of its character
     * string, so in this strip '/' is cell 10; a glyph is drawn by clipping to one cell and
     * shifting the strip left by glyphIndex cells. These static images load when the class
     * initializes, before the constructor runs.
     */
    public static String digitChars = "0123456789/";
    public static Image numImage = MainCanvas.loadImage("/num.io");
    /**
     * Same layout as the digit strip, with '%' in cell 10 of num4.
     */
    public static String percentChars = "0123456789%";
    public static Image num4Image = MainCanvas.loadImage("/num4.io");
    public static int digitWidth = 6;
    public static int digitHeight = 8;
    public static Image moneyImage = MainCanvas.loadImage("/numMoney.io");
    public static Image moneyRedImage = MainCanvas.loadImage("/numMoneyRed.io");
    public static int moneyDigitWidth = 6;
    public static int moneyDigitHeight = 9;

    static int[] digitOrder;
    /**
     * Scratch fields shared by every static number renderer, overwritten on each glyph.
     */
    static char currentGlyph;
    static int glyphIndex;
    static int stringLength;
    static int stringOffset;

    /**
     * Cell order for both the big and medium strips; drawMediumNumber also looks glyphs up in this
     * string.
     */
    public static String bigDigitChars = "0123456789";
    public static Image bigNumImage = MainCanvas.loadImage("/num1.io");
    public static int bigDigitWidth = 8;
    public static int bigDigitHeight = 10;
    public static String mediumDigitChars = "0123456789";
    public static Image mediumNumImage = MainCanvas.loadImage("/num2.io");
    public static int mediumDigitWidth = 10;
    public static int mediumDigitHeight = 13;
    /**
     * Cell order for the small strip, where '-' is cell 10, which lets level names such as "3-4"
     * be drawn.
     */
    public static String signedDigitChars = "0123456789-";
    public static Image smallNumImage = MainCanvas.loadImage("/num3.io");
    public static int smallDigitWidth = 8;
    public static int smallDigitHeight = 10;
    /**
     * Big, medium and money numbers are left-padded with zero glyphs to this many cells.
     */
    public static int digitSlots = 6;

    static Image bigCountImage;
    static Image smallCountImage;
    /**
     * countFrame runs 0 to 9 per count; countdownValue drops by one every 10 updates and is drawn
     * large while countFrame is above 5, so each count pulses.
     */
    int countFrame;
    int countdownValue;
    static boolean countdownActive;
    int countdownX = 120;
    int countdownY = 30;

    /**
     * The ticker starts at the right screen edge and scrolls left 2 pixels per draw; tipWidth adds
     * a screen width to the text width so the tip ends only after its tail has left the screen.
     */
    int tipStartX = MainCanvas.SCREEN_WIDTH;
    int tipY = 20;
    boolean tipShowing;
    int tipIndex;
    int tipWidth;
    int tipScroll;
    String[] tipLines = {
        "小贴士：“５键”是很弱的，按照右下角的提示灯，练习一下“５”键和“７”键的组合吧。",
        "小贴士：将敌人打僵直的时候，靠近他就可以摔投了。",
        "小贴士：尽量不要背对着能够跌落的区域作战。",
        "小贴士：被围攻的时候，先脱身，然后再集中教训这帮家伙。",
        "小贴士：上下移动回避对手攻击更为容易，注意不要跌落啊。",
        "小贴士：把敌人击飞吧，它们掉落的时候，可以追打！"
    };

    /**
     * cellSize is the grid side, giving 400 cell indices; each of the five vectors holds the cells
     * still covered for one transition, and cellCounts is how many of them to remove on the next
     * draw.
     */
    static int cellSize = 20;
    static int[] cellIndices = new int[cellSize * cellSize];
    static Vector[] cellVectors = new Vector[5];
    static int[] cellCounts = new int[5];

    /**
     * One team Vector per map zone, indexed by entity.zoneIndex and TileMap.currentTeam; both
     * arrays are null from resetLevel until initTeams runs.
     */
    Vector[] teams;
    boolean[] teamUsed;

    /**
     * Actors added through addActor, including those spawnHero creates; resetLevel leaves this
     * list alone, so they carry over and loadLevel adds them back to liveActors.
     */
    Vector actors = new Vector();
    Vector allyCards = new Vector();
    Vector enemyCards = new Vector();
    Vector branchExits = new Vector();
    Vector backObjects = new Vector();
    Vector frontObjects = new Vector();
    /**
     * Everything drawn and depth-sorted during play; sortActorsByY keeps it in descending groundY
     * order, which drawLayered walks from the end.
     */
    Vector liveActors = new Vector();
    Vector mapObjects = new Vector();
    boolean sortDirty;

    /**
     * Set by startHurtFlash and cleared at the start of the next updateGame, so the overlay paints
     * only until the next update.
     */
    static boolean hurtFlash;
    static int panelX = 0;
    static int panelBaseY = 272;
    static Image heroHead0;
    static Image heroHead1;

    Image panelImage;
    Image cardImage;
    Image xingImage;
    Image gangImage;
    Image heroName0Image;
    Image heroName1Image;
    Image lifeTBImage;
    Image attackImage;
    Image fanelAttackImage;
    Image jtImage;
    Image bloodImage;
    static Image[] headImages = new Image[6];
    static Image[] guyongHeadImages = new Image[6];

    static Image moneyTBImage;
    static int skillX = 142;
    static int skillY = panelBaseY - 2;
    int barWidth;
    int scoreHighlightTimer;
    static int enemyCardsX = 152;
    static int enemyCardsY = 3;
    String statText;
    int allyCardsX = 3;
    int allyCardsY = enemyCardsY;

    /**
     * Camera pan as start x, start y, target x, target y, filled by clampCamera or clampCameraB
     * and consumed by moveCamera.
     */
    int[] cameraPan = new int[4];
    boolean cameraMoveX;
    boolean cameraMoving;

    /**
     * Publishes itself in the static instance field before loading, then loads the hint and HUD
     * images, builds the transition tables and fills both animation pools, which the draw and
     * spawn methods expect to be full.
     */
    public BattleScene(MainCanvas mainCanvas, TileMap tileMap) {
        instance = this;
        this.mainCanvas = mainCanvas;
        this.tileMap = tileMap;
        poundImage = MainCanvas.loadImage("/pound.io");
        poundSJImage = MainCanvas.loadImage("/poundSJ.io");
        fiveImage = MainCanvas.loadImage("/five.io");
        fiveSJImage = MainCanvas.loadImage("/fiveSJ.io");
        hurtFlashImage = MainCanvas.loadImage("/tm.io");
        loadImages();
        initTables();
        initSprites(10);
        initEffects(10);
    }

    /**
     * Every slot must hold an object, because drawSprites and spawnSprite dereference all ten
     * entries.
     */
    public void initSprites(int count) {
        for (int i = 0; i < count; i++) sprites[i] = new HitTestSprite();
    }

    public void drawSprites(Graphics g) {
        for (int i = 0; i < sprites.length; i++) sprites[i].paint(g);
    }

    /**
     * Takes the first free slot in index order, so earlier slots are reused first; with all ten
     * busy the animation is not shown.
     */
    public void spawnSprite(int animType, int centerX, int centerY) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].sequence == -1) {
                sprites[i].setAnimation(animType, centerX, centerY);
                return;
            }
        }
    }

    public void clearSprites() {
        for (int i = 0; i < sprites.length; i++) sprites[i].sequence = -1;
    }

    public void initEffects(int count) {
        for (int i = 0; i < count; i++) effects[i] = new HitTestSprite();
    }

    public void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) effects[i].paint(g);
    }

    public void spawnEffect(int animType, int posX, int posY) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].sequence == -1) {
                effects[i].setAnimation(animType, posX, posY);
                return;
            }
        }
    }

    /**
     * Marks every effect slot free; the objects stay allocated for reuse.
     */
    public void clearEffects() {
        for (int i = 0; i < effects.length; i++) effects[i].sequence = -1;
    }

    public void setCrusher(Marker crusher) {
        this.crusher = crusher;
    }

    public void clearCrusher() {
        crusher = null;
    }

    /**
     * Fires only when a hazard is set, placed, of kind 2 and in the current zone, the player is
     * not reviving and the actor has a first hit box; the test is a 24 by 1 box at the actor's
     * ground point against the hazard's box 0.
     */
    public boolean tryCrush(Actor actor) {
        if (crusher == null) {
            return false;
        }
        if (!TileMap.crusherPlaced) {
            return false;
        }
        if (crusher.team != TileMap.currentTeam) {
            return false;
        }
        if (crusher.kind != 2) {
            return false;
        }
        if (actor == player && player.revivePhase > 0) {
            return false;
        }
        if (actor.sprite.getHitBoxCount(0) == 0) {
            return false;
        }
        if (crusher.sprite.collides(0, actor.groundX, actor.groundY, 24, 1)) {
            // On a hit the actor is unflipped and sent to state 100 in mode 0, with the player
            // using setMoveDir instead of setDirection, and an animation of the same code is
            // spawned at the hazard's centre.
            actor.sprite.setFlipX(false);
            if (actor == player) {
                actor.setMoveDir((byte) 2);
            } else {
                actor.setDirection((byte) 2);
            }
            actor.setState((byte) 100);
            actor.setMode((byte) 0);
            spawnSprite(100, crusher.sprite.getCenterX(), crusher.sprite.getCenterY());
            return true;
        }
        return false;
    }

    public void addFighter(Actor actor) {
        fighters.addElement(actor);
    }

    public void removeFighter(Actor actor) {
        fighters.removeElement(actor);
    }

    /**
     * Looks for another fighter on the same side whose ground y is within 7 pixels and whose foot
     * box overlaps this actor's box 0; the first match turns toward the actor, which goes to state
     * 98, and later fighters are not checked.
     */
    public boolean tryPush(Actor actor) {
        for (int i = 0; i < fighters.size(); i++) {
            Actor other = (Actor) fighters.elementAt(i);
            if (other.ally == actor.ally && other != actor && MainCanvas.absoluteValue(other.groundY - actor.groundY) <= 7 && actor.sprite.collides(0, other.bodyX - other.bodyHeight / 2, other.bodyY + other.bodyHeight - other.footBoxHeight, other.bodyHeight, other.footBoxHeight)) {
                other.faceOther(actor);
                actor.setState((byte) 98);
                actor.setMode((byte) 0);
                spawnSprite(98, actor.sprite.getCenterX(), actor.sprite.getCenterY());
                return true;
            }
        }
        return false;
    }

    public void removeDeadFighters() {
        // Walks backward so removing an element does not skip the one after it; a fighter leaves
        // the list in state 14 or with no energy left.
        for (int i = fighters.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) fighters.elementAt(i);
            if (actor.state == 14 || actor.energy <= 0) {
                removeFighter(actor);
            }
        }
    }

    /**
     * Outlines each fighter's foot box in red in screen space; bodyHeight serves as the box width,
     * matching the rectangle tryPush tests.
     */
    public void drawDebugBoxes(Graphics g) {
        MainCanvas.resetClip(g);
        for (int i = 0; i < fighters.size(); i++) {
            Entity entity = (Actor) fighters.elementAt(i);
            g.setColor(16711680);
            g.drawRect(entity.bodyX - entity.bodyHeight / 2 - TileMap.viewX, entity.bodyY + entity.bodyHeight - entity.footBoxHeight - TileMap.viewY, entity.bodyHeight, entity.footBoxHeight);
        }
    }

    /**
     * Skipped while a camera pan runs or the player is reviving, so neither the pan nor the revive
     * sequence is overridden by following the player.
     */
    public void centerViewOnPlayer() {
        if (cameraMoving) {
            return;
        }
        if (player.revivePhase > 0) {
            return;
        }
        tileMap.setViewPosition(player.bodyX - TileMap.cameraWidth / 2, player.bodyY - TileMap.cameraHeight / 2);
    }

    /**
     * Stores the state and runs its entry actions; START closes the bars fully and starts the
     * background LevelLoader, PLAYING shows a tip and fills the current zone or advances to the
     * next one, SLIDE_OUT pauses animations and opens the bars from zero.
     */
    public void setState(byte state) {
        this.state = state;
        switch (this.state) {
            case STATE_START:
                slideTimer = 0;
                slideY = SLIDE_FULL;
                MainCanvas.loadBattleMusic(sceneIndex);
                MainCanvas.startLoading();
                new LevelLoader(this).start();
                break;
            case STATE_PLAYING:
                showTip();
                if (!autoPlaceNext()) {
                    tileMap.advanceZone();
                }
                if (MainCanvas.soundOn) {
                    MainCanvas.playFromPlayer(MainCanvas.battleMusic);
                }
                break;
            case STATE_SLIDE_OUT:
                MainCanvas.animationsPaused = true;
                slideTimer = 0;
                slideY = 0;
                break;
            case STATE_INTRO:
                // A new intro always starts the scene at its first level.
                levelIndex = 0;
                loadIntroStory(sceneIndex);
                if (MainCanvas.soundOn) {
                    MainCanvas.playFromPlayer(MainCanvas.titleMusic);
                }
                break;
            case STATE_STAGE_CLEAR:
                loadOutroStory(selectedScene);
                if (MainCanvas.soundOn) {
                    MainCanvas.playFromPlayer(MainCanvas.titleMusic);
                }
                break;
        }
    }

    public void enterIntro() {
        setState(STATE_INTRO);
    }

    /**
     * Order matters: the old level is cleared before the new map is read, the player is added to
     * liveActors before carried-over actors, all are reset once present, waiting actors need the
     * teams the map load creates, and sorting comes before centring the view; the numbers are
     * loading-bar percentages.
     */
    public void loadLevel() {
        resetLevel();
        MainCanvas.setLoadProgress(40);
        tileMap.releaseImages();
        MainCanvas.setLoadProgress(45);
        loadMap();
        MainCanvas.setLoadProgress(50);
        addLiveActor(player);
        MainCanvas.setLoadProgress(55);
        addAllActors();
        MainCanvas.setLoadProgress(65);
        resetActors();
        MainCanvas.setLoadProgress(70);
        updateWaitingActors();
        MainCanvas.setLoadProgress(75);
        sortFrontObjectsByY();
        MainCanvas.setLoadProgress(80);
        sortActorsByY();
        MainCanvas.setLoadProgress(90);
        centerViewOnPlayer();
    }

    public void addAllActors() {
        for (int i = 0; i < actors.size(); i++) {
            addLiveActor((Entity) actors.elementAt(i));
        }
    }

    /**
     * Drops per-level state and the static frame caches of every actor class so the next level
     * reloads them; the actors list is kept, and garbage collection is requested once all
     * references are gone.
     */
    public void resetLevel() {
        scoreHighlightTimer = 0;
        countdownActive = false;
        crusher = null;
        teamUsed = null;
        teams = null;
        player.attachedActor = null;
        player.partner = null;
        player.sprite = null;
        CargirlActor.frames = null;
        CarGirl.sharedImages = null;
        Girl.images = null;
        Girl.highImages = null;
        Girl.highFrameIndexes = null;
        GirlSprite.frames = null;
        GirlSprite.hzFrames = null;
        GirlSprite.hzIndices = null;
        Cat.frames = null;
        Cat.hzFrames = null;
        Cat.hzFrameIndices = null;
        Chaser.spriteFrames = null;
        Chaser.patchedFrames = null;
        Chaser.patchIndexes = null;
        Enemy.pageImages = null;
        Enemy.hzFrames = null;
        Enemy.hzIndices = null;
        Creature.baseImages = null;
        Creature.activeImages = null;
        Creature.overlayIndices = null;
        Marker.markerImages = null;
        branchExits.removeAllElements();
        frontObjects.removeAllElements();
        backObjects.removeAllElements();
        liveActors.removeAllElements();
        mapObjects.removeAllElements();
        fighters.removeAllElements();
        enemyCards.removeAllElements();
        allyCards.removeAllElements();
        fighters.removeAllElements();
        MapObject.releaseImages();
        clearSprites();
        clearEffects();
        System.gc();
    }

    /**
     * Indexes 0 to 5 each add one actor at the origin; any other index adds nothing.
     */
    public void spawnHero(int index) {
        switch (index) {
            case 0:
                addActor(new Creature(0, 0, 0, true, false));
                break;
            case 1:
                addActor(new GirlSprite(0, 0, 0, true, false));
                break;
            case 2:
                addActor(new Girl(0, 0, 0, true, false));
                break;
            case 3:
                addActor(new Chaser(0, 0, 0, true, false));
                break;
            case 4:
                addActor(new Cat(0, 0, 0, true, false));
                break;
            case 5:
                addActor(new Enemy(0, 0, 0, true, false));
                break;
        }
    }

    /**
     * Same mapping as spawnHero, then sets the new actor's health; index must be 0 to 5, or actor
     * stays null and setHealth throws.
     */
    public void spawnHeroAt(int index, int health) {
        Actor actor = null;
        switch (index) {
            case 0:
                actor = new Creature(0, 0, 0, true, false);
                addActor(actor);
                break;
            case 1:
                actor = new GirlSprite(0, 0, 0, true, false);
                addActor(actor);
                break;
            case 2:
                actor = new Girl(0, 0, 0, true, false);
                addActor(actor);
                break;
            case 3:
                actor = new Chaser(0, 0, 0, true, false);
                addActor(actor);
                break;
            case 4:
                actor = new Cat(0, 0, 0, true, false);
                addActor(actor);
                break;
            case 5:
                actor = new Enemy(0, 0, 0, true, false);
                addActor(actor);
                break;
        }
        actor.setHealth(health);
    }

    /**
     * Picks the map file from scene and level plus the tile image set for that scene; in scene 5,
     * levels 1 and 3 both use /6_2.map with /z_4_1.io, and combinations not listed load nothing.
     */
    public void loadMap() {
        if (sceneIndex == 0) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/1_1.map", "/z_1.io");
                    break;
                case 1:
                    tileMap.loadLevel("/1_2.map", "/z_1.io");
                    break;
                case 2:
                    tileMap.loadLevel("/1_3.map", "/z_1.io");
                    break;
                case 3:
                    tileMap.loadLevel("/1_4.map", "/z_1.io");
                    break;
            }
        } else if (sceneIndex == 1) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/2_1.map", "/z_2.io");
                    break;
                case 1:
                    tileMap.loadLevel("/2_2.map", "/z_2.io");
                    break;
                case 2:
                    tileMap.loadLevel("/2_3.map", "/z_2.io");
                    break;
            }
        } else if (sceneIndex == 2) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/3_1.map", "/z_3.io");
                    break;
                case 1:
                    tileMap.loadLevel("/3_2.map", "/z_3.io");
                    break;
                case 2:
                    tileMap.loadLevel("/3_3.map", "/z_3.io");
                    break;
                case 3:
                    tileMap.loadLevel("/3_4.map", "/z_3.io");
                    break;
                case 4:
                    tileMap.loadLevel("/3_5.map", "/z_3.io");
                    break;
            }
        } else if (sceneIndex == 3) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/4_1.map", "/z_1.io");
                    break;
                case 1:
                    tileMap.loadLevel("/4_2.map", "/z_1.io");
                    break;
                case 2:
                    tileMap.loadLevel("/4_3.map", "/z_1.io");
                    break;
            }
        } else if (sceneIndex == 4) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/5_1.map", "/z_2.io");
                    break;
                case 1:
                    tileMap.loadLevel("/5_2.map", "/z_2.io");
                    break;
                case 2:
                    tileMap.loadLevel("/5_3.map", "/z_2.io");
                    break;
            }
        } else if (sceneIndex == 5) {
            switch (levelIndex) {
                case 0:
                    tileMap.loadLevel("/6_1.map", "/z_4.io");
                    break;
                case 1:
                    tileMap.loadLevel("/6_2.map", "/z_4_1.io");
                    break;
                case 2:
                    tileMap.loadLevel("/6_3.map", "/z_4.io");
                    break;
                case 3:
                    tileMap.loadLevel("/6_2.map", "/z_4_1.io");
                    break;
                case 4:
                    tileMap.loadLevel("/6_5.map", "/z_4.io");
                    break;
                case 5:
                    tileMap.loadLevel("/6_6.map", "/z_4.io");
                    break;
                case 6:
                    tileMap.loadLevel("/6_7.map", "/z_4.io");
                    break;
                case 7:
                    tileMap.loadLevel("/6_8.map", "/z_4.io");
                    break;
                case 8:
                    tileMap.loadLevel("/6_9.map", "/z_4.io");
                    break;
                case 9:
                    tileMap.loadLevel("/6_10.map", "/z_4.io");
                    break;
            }
        }
    }

    /**
     * Draws the key icon and a pointer that shifts right by blinkPhase divided by 3; anchor 36 is
     * Graphics.BOTTOM | Graphics.LEFT, so both hang from y 319.
     */
    public static void drawSkipHint(Graphics g) {
        g.drawImage(poundImage, 220, 319, 36);
        g.drawImage(poundSJImage, 228 + MainCanvas.blinkPhase / 3, 319, 36);
    }

    public static void drawNextHint(Graphics g) {
        g.drawImage(fiveImage, 203, 319, 36);
        g.drawImage(fiveSJImage, 211 + MainCanvas.blinkPhase / 3, 319, 36);
    }

    /**
     * Linear search returning -1 when absent; the draw helpers then shift the strip one cell right
     * of the clip, leaving that cell blank.
     */
    public static int indexOf(String str, char ch) {
        for (int i = 0; i < str.length(); i++) {
            if (ch == str.charAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When centred, the string's total width is halved first, as the shift binds after the
     * multiply; "120/200" is 7 cells of 6 pixels, so drawing starts 21 pixels left of x.
     */
    public static void drawNumber(Graphics g, int x, int y, String str, boolean centered) {
        stringLength = str.length();
        stringOffset = 0;
        if (centered) {
            stringOffset = stringLength * digitWidth >> 1;
        }
        for (int i = 0; i < stringLength; i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(digitChars, currentGlyph);
            g.setClip(x - stringOffset + i * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(numImage, x - stringOffset + i * digitWidth - glyphIndex * digitWidth, y, 0);
        }
        MainCanvas.resetClip(g);
    }

    public static void drawPercent(Graphics g, int x, int y, String str) {
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(percentChars, currentGlyph);
            g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(num4Image, x + i * digitWidth - glyphIndex * digitWidth, y, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Always centred on x: a 3-character name of 8-pixel cells starts 12 pixels left, so at x 120
     * it starts at 108.
     */
    public static void drawSmallNumber(Graphics g, int x, int y, String str) {
        int startX = x - smallDigitWidth * str.length() / 2;
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(signedDigitChars, currentGlyph);
            g.setClip(startX + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
            g.drawImage(smallNumImage, startX + i * smallDigitWidth - glyphIndex * smallDigitWidth, y, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * The title rides just above slideY, so it moves with the top bar during slide-in; a
     * levelIndex beyond the scene's row shows no title.
     */
    public void drawStageTitle(Graphics g) {
        if (levelIndex < levelNames[sceneIndex].length) {
            drawSmallNumber(g, 120, slideY - smallDigitWidth, levelNames[sceneIndex][levelIndex]);
        }
    }

    /**
     * addScore sets the timer to 10; each draw counts it down, the larger medium font is used
     * while it is 5 or more after the decrement, which is five draws, and the big font returns at
     * 4.
     */
    public void drawScore(Graphics g, int x, int y, String str) {
        if (scoreHighlightTimer > 0) {
            scoreHighlightTimer--;
        }
        if (scoreHighlightTimer < 5) {
            drawBigNumber(g, x, y, str);
        } else {
            drawMediumNumber(g, x, y, str);
        }
    }

    /**
     * The x argument is not used: the six cells are centred across the screen, (SCREEN_WIDTH - 48)
     * >> 1, which is 96 on a 240-pixel screen. "350" draws three padding zeros then its digits as
     * 000350.
     */
    public static void drawBigNumber(Graphics g, int x, int y, String str) {
        int startX = MainCanvas.SCREEN_WIDTH - digitSlots * bigDigitWidth >> 1;
        int startY = y - (bigDigitHeight >> 1);
        // A string longer than six characters makes padCount negative, so no padding is drawn and
        // the digits run past the six cells.
        int padCount = digitSlots - str.length();
        for (int i = 0; i < padCount; i++) {
            glyphIndex = indexOf(bigDigitChars, '0');
            g.setClip(startX + i * bigDigitWidth, startY, bigDigitWidth, bigDigitHeight);
            g.drawImage(bigNumImage, startX + i * bigDigitWidth - glyphIndex * bigDigitWidth, startY, 0);
        }
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(bigDigitChars, currentGlyph);
            g.setClip(startX + (i + padCount) * bigDigitWidth, startY, bigDigitWidth, bigDigitHeight);
            g.drawImage(bigNumImage, startX + (i + padCount) * bigDigitWidth - glyphIndex * bigDigitWidth, startY, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Same padding and centring as drawBigNumber with 10 by 13 cells, so six cells span 60 pixels.
     */
    public static void drawMediumNumber(Graphics g, int x, int y, String str) {
        int startX = MainCanvas.SCREEN_WIDTH - digitSlots * mediumDigitWidth >> 1;
        int startY = y - (mediumDigitHeight >> 1);
        int padCount = digitSlots - str.length();
        for (int i = 0; i < padCount; i++) {
            glyphIndex = indexOf(bigDigitChars, '0');
            g.setClip(startX + i * mediumDigitWidth, startY, mediumDigitWidth, mediumDigitHeight);
            g.drawImage(mediumNumImage, startX + i * mediumDigitWidth - glyphIndex * mediumDigitWidth, startY, 0);
        }
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(bigDigitChars, currentGlyph);
            g.setClip(startX + (i + padCount) * mediumDigitWidth, startY, mediumDigitWidth, mediumDigitHeight);
            g.drawImage(mediumNumImage, startX + (i + padCount) * mediumDigitWidth - glyphIndex * mediumDigitWidth, startY, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Unlike the big and medium renderers this centres on the x argument, 18 pixels left of it for
     * six 6-pixel cells.
     */
    public static void drawMoneyNumber(Graphics g, int x, int y, String str) {
        int startX = x - (digitSlots * moneyDigitWidth >> 1);
        int startY = y - (moneyDigitHeight >> 1);
        int padCount = digitSlots - str.length();
        for (int i = 0; i < padCount; i++) {
            glyphIndex = indexOf(digitChars, '0');
            g.setClip(startX + i * moneyDigitWidth, startY, moneyDigitWidth, moneyDigitHeight);
            g.drawImage(moneyImage, startX + i * moneyDigitWidth - glyphIndex * moneyDigitWidth, startY, 0);
        }
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(digitChars, currentGlyph);
            g.setClip(startX + (i + padCount) * moneyDigitWidth, startY, moneyDigitWidth, moneyDigitHeight);
            g.drawImage(moneyImage, startX + (i + padCount) * moneyDigitWidth - glyphIndex * moneyDigitWidth, startY, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Right-aligns the digits so the last one ends at x; anchor 24 is Graphics.TOP |
     * Graphics.RIGHT, so the background ends where the first digit starts, and the digits sit one
     * pixel lower; a false flag switches to the red strip.
     */
    public static void drawMoneyWithBg(Graphics g, int x, int y, String str, boolean positive) {
        MainCanvas.resetClip(g);
        int startX = x - str.length() * moneyDigitWidth;
        int startY = y - (moneyDigitHeight >> 1);
        g.drawImage(moneyTBImage, startX, startY, 24);
        startY++;
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(digitChars, currentGlyph);
            g.setClip(startX + i * moneyDigitWidth, startY, moneyDigitWidth, moneyDigitHeight);
            g.drawImage(positive ? moneyImage : moneyRedImage, startX + i * moneyDigitWidth - glyphIndex * moneyDigitWidth, startY, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Left-aligned from x with no padding or centring.
     */
    public static void drawMoneyRow(Graphics g, int x, int y, String str) {
        for (int i = 0; i < str.length(); i++) {
            currentGlyph = str.charAt(i);
            glyphIndex = indexOf(digitChars, currentGlyph);
            g.setClip(x + i * moneyDigitWidth, y, moneyDigitWidth, moneyDigitHeight);
            g.drawImage(moneyImage, x + i * moneyDigitWidth - glyphIndex * moneyDigitWidth, y, 0);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * Restarts at 60 and leaves the counter stopped; the two count images are loaded once and kept
     * across levels.
     */
    public void resetCountdown() {
        countFrame = 0;
        countdownValue = 60;
        countdownActive = false;
        if (bigCountImage == null) {
            bigCountImage = MainCanvas.loadImage("/numBig.io");
            smallCountImage = MainCanvas.loadImage("/numSmall.io");
        }
    }

    public void startCountdown() {
        if (countdownActive) {
            return;
        }
        countdownActive = true;
    }

    /**
     * Draws tens and units as two 26 by 22 cells, one pixel either side of countdownX; 47 shows
     * cell 4 left of centre and cell 7 right of it.
     */
    public void drawBigCountdown(Graphics g, int value) {
        int w = 26;
        int h = 22;
        int x1 = countdownX - w - 1;
        int y1 = countdownY - h / 2;
        g.setClip(x1, y1, w, h);
        g.drawImage(bigCountImage, x1 - value / 10 * w, y1, 0);
        int x2 = countdownX + 1;
        int y2 = countdownY - h / 2;
        g.setClip(x2, y2, w, h);
        g.drawImage(bigCountImage, x2 - value % 10 * w, y2, 0);
    }

    public void drawSmallCountdown(Graphics g, int value) {
        int w = 19;
        int h = 17;
        int x1 = countdownX - w - 1;
        int y1 = countdownY - h / 2;
        g.setClip(x1, y1, w, h);
        g.drawImage(smallCountImage, x1 - value / 10 * w, y1, 0);
        int x2 = countdownX + 1;
        int y2 = countdownY - h / 2;
        g.setClip(x2, y2, w, h);
        g.drawImage(smallCountImage, x2 - value % 10 * w, y2, 0);
    }

    /**
     * Frames 6 to 9 of each count use the big cells and frames 0 to 5 the small ones.
     */
    public void drawCountdown(Graphics g) {
        if (!countdownActive) {
            return;
        }
        if (countFrame > 5) {
            drawBigCountdown(g, countdownValue);
        } else {
            drawSmallCountdown(g, countdownValue);
        }
        MainCanvas.resetClip(g);
    }

    /**
     * The value drops every 10 active updates; once it reads 0 the next update stops the counter,
     * so the display disappears after zero.
     */
    public void updateCountdown() {
        if (!countdownActive) {
            return;
        }
        if (countdownValue == 0) {
            countdownActive = false;
            return;
        }
        countFrame++;
        if (countFrame == 10) {
            countFrame = 0;
            countdownValue--;
        }
    }

    /**
     * The player sits in liveActors too, so it is skipped in the loop to avoid a second reset.
     */
    public void resetActors() {
        player.reset();
        int size = liveActors.size();
        for (int i = 0; i < size; i++) {
            Entity entity = (Entity) liveActors.elementAt(i);
            if (entity != player) {
                entity.reset();
            }
        }
    }

    public void drawState(Graphics g) {
        switch (state) {
            case STATE_START:
                drawPlaying(g);
                drawBlackBars(g);
                break;
            case STATE_PLAYING:
                drawPlaying(g);
                break;
            case STATE_SLIDE_OUT:
                drawPlaying(g);
                drawGameOver(g);
                break;
            case STATE_INTRO:
            case STATE_STAGE_CLEAR:
                drawStoryPage(g);
                break;
            case STATE_SCENE_END:
                drawWin(g);
                break;
        }
    }

    /**
     * Only the slide and play states have per-frame logic here; story and end screens advance
     * through updateStateInput.
     */
    public void updateState() {
        switch (state) {
            case STATE_START:
                updateSlideIn();
                break;
            case STATE_PLAYING:
                updateGame();
                break;
            case STATE_SLIDE_OUT:
                updateSlideOut();
                break;
        }
    }

    /**
     * Story pages and the end screen change only through key handling, so they wait for input.
     */
    public void updateStateInput() {
        switch (state) {
            case STATE_PLAYING:
                pressAction();
                break;
            case STATE_INTRO:
                updateIntroStory();
                break;
            case STATE_STAGE_CLEAR:
                updateOutroStory();
                break;
            case STATE_SCENE_END:
                checkWinStage();
                break;
        }
    }

    /**
     * Scrolls the map 10 pixels, one direction per call with up, down, left, right as the priority
     * order.
     */
    public void handleDirectionInput() {
        if (MainCanvas.isUpHeld()) {
            tileMap.scrollBy(0, -10);
        } else if (MainCanvas.isDownHeld()) {
            tileMap.scrollBy(0, 10);
        } else if (MainCanvas.isLeftHeld()) {
            tileMap.scrollBy(-10, 0);
        } else if (MainCanvas.isRightHeld()) {
            tileMap.scrollBy(10, 0);
        }
    }

    /**
     * Input is ignored during a camera pan, matching the frozen actors in updateGame.
     */
    public void pressAction() {
        if (cameraMoving) {
            return;
        }
        player.handleInput();
    }

    /**
     * During a pan only depth order and the pan run; when it finishes, the new zone is filled or
     * skipped like on entry to PLAYING.
     */
    public void updateGame() {
        if (hurtFlash) {
            hurtFlash = false;
        }
        if (cameraMoving) {
            sortActorsByY();
            moveCamera();
            if (!cameraMoving && !autoPlaceNext()) {
                tileMap.advanceZone();
            }
        } else { // 正常游戏逻辑
            // Normal frame: the player moves before zone actors react, dead entries are pruned
            // after all updates, depth is re-sorted before drawing, and the camera follows last.
            tileMap.onResume();
            player.update();
            updateMapObjects();
            updateTeamActors();
            updateCountdown();
            cleanupDead();
            cleanupActors();
            removeDeadFighters();
            sortActorsByY();
            centerViewOnPlayer();
            // Revive phase 2 lasts one frame and is cleared here.
            if (player.revivePhase == 2) {
                player.revivePhase = 0;
            }
            if (player.dead) {
                setState(STATE_SLIDE_OUT);
            }
        }
    }

    /**
     * Does nothing without carried-over actors or when the current zone is already marked used;
     * otherwise, if the zone holds or just received an enemy, each actor resets from the player's
     * state.
     */
    public void updateWaitingActors() {
        if (actors.size() == 0) {
            return;
        }
        if (teamUsed[TileMap.currentTeam]) {
            return;
        }
        if (autoPlaceNext()) {
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).resetFromPlayer();
            }
        }
    }

    /**
     * Waits 10 frames, then narrows the bars 10 pixels per frame; from 160 it takes 17 steps for
     * slideY to go below zero and enter PLAYING.
     */
    public void updateSlideIn() {
        if (slideTimer < 10) {
            slideTimer++;
        }
        if (slideTimer == 10) {
            slideY -= 10;
            if (slideY < 0) {
                setState(STATE_PLAYING);
            }
        }
    }

    /**
     * Widens the bars 10 pixels per frame to exactly SLIDE_FULL, then counts 10 frames with the
     * screen closed, the first of them on the frame it closes, before deciding where to go.
     */
    public void updateSlideOut() {
        if (slideY < SLIDE_FULL) {
            slideY += 10;
            if (slideY > SLIDE_FULL) {
                slideY = SLIDE_FULL;
            }
        }
        if (slideY == SLIDE_FULL) {
            slideTimer++;
            if (slideTimer == 10) {
                tileMap.releaseImages();
                MainCanvas.animationsPaused = false;
                // A dead player returns to the main menu after the saved game is reloaded, and the
                // level is torn down last.
                if (player.dead) {
                    MainCanvas.menuIndex = 0;
                    mainCanvas.loadGame();
                    mainCanvas.setState(MainCanvas.STATE_MAIN_MENU);
                    resetLevel();
                } else {
                    // A pending branch exit chooses the next level index; otherwise levels run in
                    // order.
                    if (!branchExits.isEmpty()) {
                        levelIndex = TileMap.branchLevelIndex;
                    } else {
                        levelIndex++;
                        // Past the scene's last level: energy and actor health are restored, the
                        // scene advances, the next scene unlocks if this was the newest and fewer
                        // than 6 are open, and the outro story starts before saving.
                        if (levelIndex >= levelNames[sceneIndex].length) {
                            player.energy = energyMax;
                            for (int i = 0; i < actors.size(); i++) {
                                ((Actor) actors.elementAt(i)).restoreHealth();
                            }
                            sceneIndex++;
                            if (sceneIndex == unlockedScenes && unlockedScenes < 6) {
                                unlockedScenes++;
                            }
                            levelIndex = 0;
                            setState(STATE_STAGE_CLEAR);
                            mainCanvas.saveGame();
                            resetLevel();
                            return;
                        }
                    }
                    setState(STATE_START);
                }
            }
        }
    }

    /**
     * Bars grow from the top and bottom edges inward, each slideY pixels tall.
     */
    public void drawBlackBars(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, slideY);
        g.fillRect(0, MainCanvas.SCREEN_HEIGHT - slideY, MainCanvas.SCREEN_WIDTH, slideY);
    }

    /**
     * Painting order sets the stacking: map, depth-merged objects and actors, zone arrow,
     * countdown, hurt overlay, status bar, then animations and the tip on top.
     */
    public void drawPlaying(Graphics g) {
        tileMap.drawLayers(g);
        drawLayered(g);
        tileMap.drawArrow(g);
        drawCountdown(g);
        drawHurtFlash(g);
        drawStatusBar(g);
        drawSprites(g);
        drawEffects(g);
        drawTip(g);
    }

    public void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, slideY);
        g.fillRect(0, MainCanvas.SCREEN_HEIGHT - slideY, MainCanvas.SCREEN_WIDTH, slideY);
        if (player.dead) {
            g.setColor(16711680);
            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so the text sits on the lower edge
            // of the closing top bar.
            g.drawString("游戏结束", 120, slideY, 33);
        }
    }

    /**
     * Tips run only in the first scene, and a new one starts on entering PLAYING only when none is
     * scrolling.
     */
    public void showTip() {
        if (sceneIndex > 0) {
            return;
        }
        if (tipShowing) {
            return;
        }
        tipShowing = true;
        tipStartX = MainCanvas.SCREEN_WIDTH;
        tipWidth = MainCanvas.textWidth(tipLines[tipIndex]) + MainCanvas.SCREEN_WIDTH;
        tipScroll = 0;
    }

    /**
     * Cycles to the next tip, wrapping to the first after the last.
     */
    public void nextTip() {
        tipShowing = false;
        tipIndex++;
        if (tipIndex == tipLines.length) {
            tipIndex = 0;
        }
    }

    /**
     * Scrolling advances inside the draw call; the first four characters, the label prefix, are
     * drawn in a different colour from the rest.
     */
    public void drawTip(Graphics g) {
        if (!tipShowing) {
            return;
        }
        tipScroll += 2;
        if (tipScroll >= tipWidth) {
            nextTip();
            return;
        }
        MainCanvas.resetClip(g);
        g.setColor(3355443);
        g.fillRect(0, tipY, MainCanvas.SCREEN_WIDTH, MainCanvas.fontHeight());
        g.setColor(16770168);
        for (int i = 0; i < tipLines[tipIndex].length(); i++) {
            if (i < 4) {
                g.setColor(16737792);
            } else {
                g.setColor(16777214);
            }
            g.drawChar(tipLines[tipIndex].charAt(i), tipStartX + i * charWidth - tipScroll, tipY, 0);
        }
    }

    /**
     * Numbers the 400 cells in order and creates the five vectors empty, each sized to hold every
     * cell.
     */
    public static void initTables() {
        for (int i = 0; i < cellIndices.length; i++) cellIndices[i] = i;
        for (int i = 0; i < cellVectors.length; i++) cellVectors[i] = new Vector(cellIndices.length);
    }

    public static void stubStep(int value) {
    }

    public static void resetCounters() {
        stubStep(layout[pageIndex][0]);
        stubStep(layout[pageIndex][1]);
        stubStep(layout[pageIndex][2]);
        stubStep(layout[pageIndex][3]);
        stubStep(layout[pageIndex][4]);
        // Each transition's removal count restarts at 2; drawTransitionCells raises it by one per
        // draw, so cells vanish faster each frame.
        for (int i = 0; i < cellCounts.length; i++) cellCounts[i] = 2;
    }

    /**
     * Fills a black square for every cell still in the vector, then removes a growing number at
     * random; on a 240-wide area each cell is 13 pixels, and cell 47 falls in column 7, row 2.
     */
    public static void drawTransitionCells(Graphics g, int x, int y, int w, int h, int count) {
        if (cellVectors[count].isEmpty()) {
            return;
        }
        int cellW = w / cellSize + 1;
        int cellH = h / cellSize + 1;
        g.setColor(0);
        for (int i = 0; i < cellVectors[count].size(); i++) {
            int intValue = ((Integer) cellVectors[count].elementAt(i)).intValue();
            g.fillRect(x + intValue % cellSize * cellW, y + intValue / cellSize * cellH, cellW, cellH);
        }
        removeCells(count, cellCounts[count]++);
    }

    /**
     * The vector must be non-empty on entry, which drawTransitionCells checks; removal stops early
     * once it empties.
     */
    public static void removeCells(int count, int number) {
        for (int i = 0; i < number; i++) {
            cellVectors[count].removeElementAt(MainCanvas.randomInt(0, cellVectors[count].size() - 1));
            if (cellVectors[count].size() == 0) {
                return;
            }
        }
    }

    /**
     * Scene 4 has no intro, so images stays null and play starts directly; a found set resets
     * paging to the first character of the first page.
     */
    public void loadIntroStory(int scene) {
        images = null;
        switch (scene) {
            case 0:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", stage0Files);
                texts = stage0Lines;
                layout = stage0Layout;
                drawOrder = stage0Draw;
                mirrorFlags = stage0Mirror;
                break;
            case 1:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", stage1Files);
                texts = stage1Lines;
                layout = stage1Layout;
                drawOrder = stage1Draw;
                mirrorFlags = stage1Mirror;
                break;
            case 2:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", stage2Files);
                texts = stage2Lines;
                layout = stage2Layout;
                drawOrder = stage2Draw;
                mirrorFlags = stage2Mirror;
                break;
            case 3:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", stage3Files);
                texts = stage3Lines;
                layout = stage3Layout;
                drawOrder = stage3Draw;
                mirrorFlags = stage3Mirror;
                break;
            case 5:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", stage5Files);
                texts = stage5Lines;
                layout = stage5Layout;
                drawOrder = stage5Draw;
                mirrorFlags = stage5Mirror;
                break;
        }
        if (images == null) {
            mainCanvas.enterBattleState();
            texts = null;
            layout = null;
            System.gc();
            setState(STATE_START);
            return;
        }
        textCount = texts.length;
        pageIndex = 0;
        rowsPerPage = 0;
        charIndex = 0;
        pageDone = false;
    }

    /**
     * Scene 0 has no outro, so it goes straight to the town screen.
     */
    public void loadOutroStory(int scene) {
        images = null;
        switch (scene) {
            case 1:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", scene1Files);
                texts = scene1Lines;
                layout = scene1Layout;
                drawOrder = scene1Draw;
                mirrorFlags = scene1Mirror;
                break;
            case 2:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", scene2Files);
                texts = scene2Lines;
                layout = scene2Layout;
                drawOrder = scene2Draw;
                mirrorFlags = scene2Mirror;
                break;
            case 3:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", scene3Files);
                texts = scene3Lines;
                layout = scene3Layout;
                drawOrder = scene3Draw;
                mirrorFlags = scene3Mirror;
                break;
            case 4:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", scene4Files);
                texts = scene4Lines;
                layout = scene4Layout;
                drawOrder = scene4Draw;
                mirrorFlags = scene4Mirror;
                break;
            case 5:
                images = ImageLoader.loadImagesFromPackage("/pic_s_0.pkg", scene5Files);
                texts = scene5Lines;
                layout = scene5Layout;
                drawOrder = scene5Draw;
                mirrorFlags = scene5Mirror;
                break;
        }
        if (images == null) {
            MainCanvas.menuIndex = 0;
            MainCanvas.instance.setState(MainCanvas.STATE_TOWN);
            return;
        }
        textCount = texts.length;
        pageIndex = 0;
        rowsPerPage = 0;
        charIndex = 0;
        pageDone = false;
    }

    /**
     * Paints the five slots in the order listed by the current page's drawOrder row, each with its
     * image index from layout.
     */
    public static void drawStoryImages(Graphics g) {
        for (int i = 0; i < drawOrder[pageIndex].length; i++) {
            switch (drawOrder[pageIndex][i]) {
                case 0:
                    drawSlot0(g, layout[pageIndex][0]);
                    break;
                case 1:
                    drawSlot1(g, layout[pageIndex][1]);
                    break;
                case 2:
                    drawSlot2(g, layout[pageIndex][2]);
                    break;
                case 3:
                    drawSlot3(g, layout[pageIndex][3]);
                    break;
                case 4:
                    drawSlot4(g, layout[pageIndex][4]);
                    break;
            }
        }
    }

    /**
     * -1 marks an empty slot; the other slot methods differ only in their anchor point and the
     * constant passed with it.
     */
    public static void drawSlot0(Graphics g, int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        int x = slotPositions[0][0];
        int y = slotPositions[0][1];
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        ImageLoader.drawRegionTransform(g, images[imageIndex], 0, 0, width, height, 0, x, y, mirrorFlags[pageIndex][0] == 0 ? ImageLoader.TRANS_NONE : ImageLoader.TRANS_MIRROR);
    }

    public static void drawSlot1(Graphics g, int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        int x = slotPositions[1][0];
        int y = slotPositions[1][1];
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        ImageLoader.drawRegionTransform(g, images[imageIndex], 0, 0, width, height, 36, x, y, mirrorFlags[pageIndex][1] == 0 ? ImageLoader.TRANS_NONE : ImageLoader.TRANS_MIRROR);
    }

    public static void drawSlot2(Graphics g, int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        int x = slotPositions[2][0];
        int y = slotPositions[2][1];
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        ImageLoader.drawRegionTransform(g, images[imageIndex], 0, 0, width, height, 3, x, y, mirrorFlags[pageIndex][2] == 0 ? ImageLoader.TRANS_NONE : ImageLoader.TRANS_MIRROR);
    }

    public static void drawSlot3(Graphics g, int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        int x = slotPositions[3][0];
        int y = slotPositions[3][1];
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        ImageLoader.drawRegionTransform(g, images[imageIndex], 0, 0, width, height, 24, x, y, mirrorFlags[pageIndex][3] == 0 ? ImageLoader.TRANS_NONE : ImageLoader.TRANS_MIRROR);
    }

    public static void drawSlot4(Graphics g, int imageIndex) {
        if (imageIndex == -1) {
            return;
        }
        int x = slotPositions[4][0];
        int y = slotPositions[4][1];
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        ImageLoader.drawRegionTransform(g, images[imageIndex], 0, 0, width, height, 40, x, y, mirrorFlags[pageIndex][4] == 0 ? ImageLoader.TRANS_NONE : ImageLoader.TRANS_MIRROR);
    }

    /**
     * A one-character line draws nothing. The page shown starts at charIndex rounded down to a
     * multiple of charsPerPage; with 12-pixel glyphs and 14-pixel lines a 240 by 50 box holds 20
     * columns and 3 rows, so 60 characters.
     */
    public static void drawTextBox(Graphics g, int x, int y, int w, int h) {
        if (texts[pageIndex].length() == 1) {
            return;
        }
        g.setColor(3355443);
        g.fillRect(x, y, w, h);
        g.setColor(16777214);
        g.drawRect(x, y, w - 1, h - 1);
        rowsPerPage = h / lineHeight;
        colsPerPage = w / charWidth;
        charsPerPage = rowsPerPage * colsPerPage;
        int textX = x + (w % charWidth >> 1);
        int textY = y + (h % lineHeight >> 1);
        for (int k = charIndex / charsPerPage * charsPerPage; k <= charIndex; k++) {
            g.drawChar(texts[pageIndex].charAt(k), textX + k % colsPerPage * charWidth, textY + k / colsPerPage % rowsPerPage * lineHeight, 0);
        }
        if (pageDone) {
            return;
        }
        // Reveals one character per draw and stops at the line end or when the next character
        // would start a new page, stepping back to the last character of the full page.
        charIndex++;
        if (charIndex == texts[pageIndex].length()) {
            charIndex--;
            pageDone = true;
            return;
        } else if (charIndex % charsPerPage == 0) {
            charIndex--;
            pageDone = true;
            return;
        }
    }

    /**
     * On a fully shown line moves to the next line and returns false after the last. Mid-page it
     * jumps to the page end, clamped to the line end: with 60 per page, 25 becomes 59. At 59 it
     * becomes 60, the first character of the next page, and typing resumes.
     */
    public static boolean advanceText() {
        pageDone = false;
        if (charIndex == texts[pageIndex].length() - 1) {
            charIndex = 0;
            pageIndex++;
            if (pageIndex == textCount) {
                return false;
            }
        } else {
            charIndex++;
            if (charIndex % charsPerPage != 0) {
                charIndex = (charIndex / charsPerPage + 1) * charsPerPage - 1;
                if (charIndex >= texts[pageIndex].length()) {
                    charIndex = texts[pageIndex].length() - 1;
                }
            }
        }
        return true;
    }

    /**
     * Any key on the end screen returns to the main menu.
     */
    public void checkWinStage() {
        if (MainCanvas.hasKeyPressed()) {
            MainCanvas.menuIndex = 0;
            MainCanvas.instance.setState(MainCanvas.STATE_MAIN_MENU);
        }
    }

    public void drawWin(Graphics g) {
        MainCanvas.fillScreen(g, 0);
        g.setColor(16711680);
        g.drawString("恭喜通关！", 120, 160, 33);
        g.setColor(16777215);
        g.drawString(MainCanvas.SKIP_HINT_TEXT, 120, MainCanvas.SCREEN_HEIGHT, 33);
    }

    public void drawStoryPage(Graphics g) {
        MainCanvas.fillScreen(g, 0);
        drawStoryImages(g);
        drawTextBox(g, boxX, boxY, boxWidth, boxHeight);
        drawNextHint(g);
        drawSkipHint(g);
    }

    /**
     * Fire advances the text and starts the level after the last page; the other key skips the
     * whole story. Story tables are released before the level loads.
     */
    public void updateIntroStory() {
        if (MainCanvas.hasFireInput()) {
            if (!advanceText()) {
                images = null;
                texts = null;
                layout = null;
                System.gc();
                setState(STATE_START);
            }
        } else if (MainCanvas.isKey35()) {
            images = null;
            texts = null;
            layout = null;
            System.gc();
            setState(STATE_START);
        }
    }

    public void updateOutroStory() {
        if (MainCanvas.hasFireInput()) {
            if (!advanceText()) {
                images = null;
                texts = null;
                layout = null;
                System.gc();
                // updateSlideOut has already advanced sceneIndex, so it equals the number of
                // scenes only after the final scene and then shows the end screen.
                if (sceneIndex == levelNames.length) {
                    setState(STATE_SCENE_END);
                } else {
                    MainCanvas.menuIndex = 0;
                    MainCanvas.instance.setState(MainCanvas.STATE_TOWN);
                }
            }
        } else if (MainCanvas.isKey35()) {
            images = null;
            texts = null;
            layout = null;
            System.gc();
            if (sceneIndex == levelNames.length) {
                setState(STATE_SCENE_END);
            } else {
                MainCanvas.menuIndex = 0;
                MainCanvas.instance.setState(MainCanvas.STATE_TOWN);
            }
        }
    }

    /**
     * Marks the entity's own zone, not the current one.
     */
    public void markTeamUsed(Entity entity) {
        teamUsed[entity.zoneIndex] = true;
    }

    public boolean hasTeamCount(int count) {
        return teams[TileMap.currentTeam].size() >= count;
    }

    public int teamSize() {
        return teams[TileMap.currentTeam].size();
    }

    /**
     * True when the current zone still has a member or a spawner released one; a spawner releases
     * only while the zone holds fewer than 4, so a full zone returns true without releasing, and
     * an empty zone with no spawner returns false.
     */
    public boolean autoPlaceNext() {
        int hasOne = 0;
        if (hasTeamCount(1)) {
            hasOne = 1;
        }
        int placed = 0;
        MapObject obj = findReadySpawner();
        if (obj != null && teamSize() < 4) {
            obj.releaseNextActor();
            placed = 1;
        }
        return hasOne != 0 || placed != 0;
    }

    /**
     * Returns the first spawner in list order for the current zone that still holds actors.
     */
    public MapObject findReadySpawner() {
        for (int i = 0; i < mapObjects.size(); i++) {
            MapObject obj = (MapObject) mapObjects.elementAt(i);
            if (obj.zone == TileMap.currentTeam && !obj.actors.isEmpty()) {
                return obj;
            }
        }
        return null;
    }

    public MapObject findSpecialObject() {
        for (int i = 0; i < mapObjects.size(); i++) {
            MapObject obj = (MapObject) mapObjects.elementAt(i);
            if (obj.zone == TileMap.currentTeam && obj.typeCode == MapObject.TYPE_SPECIAL) {
                return obj;
            }
        }
        return null;
    }

    public void initTeams(int count) {
        teams = new Vector[count];
        teamUsed = new boolean[count];
        for (int i = 0; i < count; i++) {
            teams[i] = new Vector();
        }
    }

    /**
     * Adds to the entity's own zone team and to the drawn list.
     */
    public void addToTeam(Entity entity) {
        teams[entity.zoneIndex].addElement(entity);
        addLiveActor(entity);
    }

    /**
     * Removes from the current zone's team only, then from the drawn list.
     */
    public void removeFromTeam(Entity entity) {
        teams[TileMap.currentTeam].removeElement(entity);
        removeLiveActor(entity);
    }

    public void removeActor(Entity entity) {
        actors.removeElement(entity);
        removeLiveActor(entity);
    }

    /**
     * With the current zone marked used, a non-random call returns the player and a random one
     * null; an empty zone gives null; otherwise random picks a zone member and non-random returns
     * the player.
     */
    public Actor pickTarget(boolean random) {
        if (teamUsed[TileMap.currentTeam]) {
            if (!random) {
                return player;
            }
            return null;
        }
        if (teams[TileMap.currentTeam].isEmpty()) {
            return null;
        }
        if (random) {
            return (Actor) teams[TileMap.currentTeam].elementAt(MainCanvas.randomInt(0, teams[TileMap.currentTeam].size() - 1));
        }
        return player;
    }

    public void addActor(Entity entity) {
        actors.addElement(entity);
    }

    /**
     * Resets every entry in actors.
     */
    public void updateAll() {
        for (int i = 0; i < actors.size(); i++) {
            ((Entity) actors.elementAt(i)).reset();
        }
    }

    /**
     * A card already shown is moved to the end of the list.
     */
    public void showAllyCard(Entity entity) {
        for (int i = 0; i < allyCards.size(); i++) {
            Entity other = (Entity) allyCards.elementAt(i);
            if (entity == other) {
                hideAllyCard(other);
                break;
            }
        }
        allyCards.addElement(entity);
    }

    public void hideAllyCard(Entity entity) {
        allyCards.removeElement(entity);
    }

    /**
     * A card already shown keeps its place and refreshes its timer to 20; a new one is appended.
     */
    public void showEnemyCard(Entity entity) {
        for (int i = 0; i < enemyCards.size(); i++) {
            Entity other = (Entity) enemyCards.elementAt(i);
            if (entity == other) {
                other.cardTimer = 20;
                return;
            }
        }
        enemyCards.addElement(entity);
    }

    public void hideEnemyCard(Entity entity) {
        enemyCards.removeElement(entity);
    }

    public void addBranchExit(MapObject obj) {
        branchExits.addElement(obj);
    }

    public void removeBranchExit(MapObject obj) {
        branchExits.removeElement(obj);
    }

    /**
     * Releases the next actor from every pending branch exit.
     */
    public void triggerPending() {
        for (int i = 0; i < branchExits.size(); i++) {
            ((MapObject) branchExits.elementAt(i)).releaseNextActor();
        }
    }

    public void addBackObject(MapObject obj) {
        backObjects.addElement(obj);
    }

    public void removeBackObject(MapObject obj) {
        backObjects.removeElement(obj);
    }

    public void addFrontObject(MapObject obj) {
        frontObjects.addElement(obj);
    }

    public void removeFrontObject(MapObject obj) {
        frontObjects.removeElement(obj);
    }

    public void addLiveActor(Entity entity) {
        liveActors.addElement(entity);
    }

    public void removeLiveActor(Entity entity) {
        liveActors.removeElement(entity);
    }

    public void addMapObject(MapObject obj) {
        mapObjects.addElement(obj);
    }

    public void removeMapObject(MapObject obj) {
        mapObjects.removeElement(obj);
    }

    /**
     * Bubble sort by descending groundY that repeats until a pass makes no swap; equal values
     * never swap, so ties keep their order.
     */
    public void sortActorsByY() {
        sortDirty = true;
        while (sortDirty) {
            sortDirty = false;
            int size = liveActors.size();
            for (int i = 0; i < size - 1; i++) {
                Entity a = (Entity) liveActors.elementAt(i);
                Entity b = (Entity) liveActors.elementAt(i + 1);
                if (a.groundY < b.groundY) {
                    sortDirty = true;
                    liveActors.setElementAt(b, i);
                    liveActors.setElementAt(a, i + 1);
                }
            }
        }
    }

    /**
     * Sorted by ascending positionY, the opposite direction from liveActors, because drawLayered
     * reads the two lists from opposite ends.
     */
    public void sortFrontObjectsByY() {
        sortDirty = true;
        while (sortDirty) {
            sortDirty = false;
            int size = frontObjects.size();
            for (int i = 0; i < size - 1; i++) {
                MapObject a = (MapObject) frontObjects.elementAt(i);
                MapObject b = (MapObject) frontObjects.elementAt(i + 1);
                if (a.positionY > b.positionY) {
                    sortDirty = true;
                    frontObjects.setElementAt(b, i);
                    frontObjects.setElementAt(a, i + 1);
                }
            }
        }
    }

    /**
     * Only entities in the current zone update, and the player is skipped because updateGame
     * updates it first.
     */
    public void updateTeamActors() {
        int size = liveActors.size();
        for (int i = 0; i < size; i++) {
            Entity entity = (Entity) liveActors.elementAt(i);
            if (entity != player && entity.zoneIndex == TileMap.currentTeam) {
                entity.update();
            }
        }
    }

    /**
     * Current-zone objects get onLoad then update every frame, front list before back list.
     */
    public void updateMapObjects() {
        int size = frontObjects.size();
        for (int i = 0; i < size; i++) {
            MapObject obj = (MapObject) frontObjects.elementAt(i);
            if (obj.zone == TileMap.currentTeam) {
                obj.onLoad();
                obj.update();
            }
        }
        int backCount = backObjects.size();
        for (int i = 0; i < backCount; i++) {
            MapObject obj = (MapObject) backObjects.elementAt(i);
            if (obj.zone == TileMap.currentTeam) {
                obj.onLoad();
                obj.update();
            }
        }
    }

    /**
     * Walks backward so removal is safe; each death clears the dead flag, then refills the zone,
     * else advances to the next zone and activates it, else slides out or releases branch exits.
     */
    public void cleanupDead() {
        for (int i = teams[TileMap.currentTeam].size() - 1; i >= 0; i--) {
            Entity entity = (Entity) teams[TileMap.currentTeam].elementAt(i);
            if (entity.dead) {
                entity.dead = false;
                removeFromTeam(entity);
                if (!autoPlaceNext()) {
                    if (!tileMap.advanceZone()) {
                        if (branchExits.isEmpty()) {
                            setState(STATE_SLIDE_OUT);
                        } else {
                            triggerPending();
                        }
                    } else {
                        tileMap.activateCurrentRegion();
                    }
                }
            }
        }
    }

    /**
     * Dead entries leave both actors and liveActors, so they are not carried to the next level.
     */
    public void cleanupActors() {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Entity entity = (Entity) actors.elementAt(i);
            if (entity.dead) {
                removeActor(entity);
            }
        }
    }

    /**
     * Back objects are painted first, then actors (read from the end, so ascending groundY) are
     * merged with front objects; an actor goes first only when the object's positionY is strictly
     * greater, so an object at 100 between actors at 90 and 120 paints after the first and before
     * the second.
     */
    public void drawLayered(Graphics g) {
        int size = backObjects.size();
        for (int i = 0; i < size; i++) {
            ((MapObject) backObjects.elementAt(i)).paint(g);
        }
        int actorIndex = liveActors.size() - 1;
        int frontCount = frontObjects.size();
        int objectIndex = 0;
        while (objectIndex < frontCount) {
            MapObject obj = (MapObject) frontObjects.elementAt(objectIndex);
            if (actorIndex < 0) {
                obj.paint(g);
                objectIndex++;
                continue;
            }
            Entity entity = (Entity) liveActors.elementAt(actorIndex);
            if (obj.positionY >= entity.groundY && obj.positionY != entity.groundY) {
                entity.draw(g);
                actorIndex--;
                continue;
            }
            obj.paint(g);
            objectIndex++;
        }
        if (actorIndex < 0) {
            return;
        }
        // Actors left over lie below every front object and are painted last, still in ascending
        // groundY.
        for (int i = actorIndex; i >= 0; i--) {
            ((Entity) liveActors.elementAt(i)).draw(g);
        }
    }

    public void drawFrontObjects(Graphics g) {
        int size = frontObjects.size();
        for (int i = 0; i < size; i++) {
            ((MapObject) frontObjects.elementAt(i)).paint(g);
        }
    }

    /**
     * Tiles the overlay 4 by 4 at 60 by 80 pixel spacing to cover a 240 by 320 area.
     */
    public void drawHurtFlash(Graphics g) {
        if (!hurtFlash) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(hurtFlashImage, j * 60, i * 80, 0);
            }
        }
    }

    public static void startHurtFlash() {
        hurtFlash = true;
    }

    public void loadImages() {
        panelImage = MainCanvas.loadImage("/panel_0.io");
        cardImage = MainCanvas.loadImage("/panel_2.io");
        xingImage = MainCanvas.loadImage("/xing.io");
        gangImage = MainCanvas.loadImage("/gang.io");
        heroName0Image = MainCanvas.loadImage("/heroName_0.io");
        heroName1Image = MainCanvas.loadImage("/heroName_1.io");
        heroHead0 = MainCanvas.loadImage("/heroHead_0.io");
        heroHead1 = MainCanvas.loadImage("/heroHead_1.io");
        bloodImage = MainCanvas.loadImage("/blood.io");
        moneyTBImage = MainCanvas.loadImage("/moneyTB.io");
        lifeTBImage = MainCanvas.loadImage("/lifeTB.io");
        attackImage = MainCanvas.loadImage("/attack.io");
        fanelAttackImage = MainCanvas.loadImage("/fanelAttack.io");
        jtImage = MainCanvas.loadImage("/jt.io");
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = MainCanvas.loadImage("/head_" + i + ".io");
        }
        for (int i = 0; i < guyongHeadImages.length; i++) {
            guyongHeadImages[i] = MainCanvas.loadImage("/guyongHead_" + i + ".io");
        }
    }

    /**
     * Draws the combo icons relative to skillX and skillY.
     */
    public void drawHud(Graphics g) {
        drawSkillIcons(g, skillX + 2, skillY + 2);
        drawSkillSpecial(g, skillX + 2, skillY + 17);
        drawSkillExtra(g, skillX + 13, skillY + 3);
        MainCanvas.resetClip(g);
    }

    /**
     * In state 47 draws comboStep plus one attack icons, 15 pixels apart.
     */
    public void drawSkillIcons(Graphics g, int x, int y) {
        if (player.getState() != 47) {
            return;
        }
        for (int i = 0; i <= player.comboStep; i++) {
            g.drawImage(attackImage, x + i * 15, y, 0);
        }
    }

    /**
     * In state 48 draws one icon at the current combo step.
     */
    public void drawSkillSpecial(Graphics g, int x, int y) {
        if (player.getState() != 48) {
            return;
        }
        g.drawImage(fanelAttackImage, x + player.comboStep * 15, y, 0);
    }

    /**
     * In state 47 draws the step marker at the current combo position, except at step 4.
     */
    public void drawSkillExtra(Graphics g, int x, int y) {
        if (player.getState() == 47 && player.comboStep != 4) {
            g.drawImage(jtImage, x + player.comboStep * 15, y, 0);
            return;
        }
    }

    public void drawStatusPanel(Graphics g) {
        g.drawImage(panelImage, panelX, panelBaseY, 0);
        drawPortrait(g, panelX + 11, panelBaseY - 13);
        g.drawImage(Hero.isFirstHero ? heroName0Image : heroName1Image, panelX + 55, panelBaseY + 17, 24);
        drawHpBar(g, panelX + 9, panelBaseY + 29);
        drawExtraLives(g, panelX + 114, panelBaseY + 17);
        drawSkillIcons(g, panelX + 160, panelBaseY + 13);
        drawSkillSpecial(g, panelX + 160, panelBaseY + 28);
        drawSkillExtra(g, panelX + 166, panelBaseY + 16);
    }

    /**
     * The head strip holds two 33-pixel frames, and the second is shown once energy reaches zero.
     */
    public void drawPortrait(Graphics g, int x, int y) {
        int offset = player.energy > 0 ? 0 : 33;
        g.setClip(x, y, 33, 41);
        g.drawImage(Hero.isFirstHero ? heroHead0 : heroHead1, x - offset, y, 0);
        MainCanvas.resetClip(g);
    }

    /**
     * Bar width uses permille: 150 of 200 gives 750, so 133 times 750 over 1000 is 99 pixels;
     * energyMax must be non-zero. The text is centred on the panel, not on x.
     */
    public void drawHpBar(Graphics g, int x, int y) {
        barWidth = 133 * percent(player.energy, energyMax) / 1000;
        g.setClip(x, y, barWidth, 5);
        g.drawImage(bloodImage, x, y, 0);
        statText = new StringBuffer().append(player.energy).append("/").append(energyMax).toString();
        drawNumber(g, panelX + 85, panelBaseY + 18, statText, true);
    }

    /**
     * Restarts the score highlight that drawScore counts down.
     */
    public void addScore(int amount) {
        score += amount;
        scoreHighlightTimer = 10;
    }

    public void drawExtraLives(Graphics g, int x, int y) {
        g.drawImage(lifeTBImage, x, y, 0);
        drawNumber(g, x + 17, y + 1, String.valueOf(extraLives), false);
    }

    /**
     * The 40-pixel strip starts where the map view ends; the panel itself is drawn at panelBaseY.
     */
    public void drawStatusBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, TileMap.cameraHeight, MainCanvas.SCREEN_WIDTH, 40);
        g.setColor(16777215);
        g.drawRect(0, TileMap.cameraHeight, 239, 39);
        drawStatusPanel(g);
        drawScore(g, 120, 12, String.valueOf(score));
        drawEnemyCards(g);
        drawAllyCards(g);
    }

    /**
     * Cards stack 23 pixels apart; a card with no energy left blinks, hidden whenever cardTimer is
     * a multiple of 3.
     */
    public void drawEnemyCards(Graphics g) {
        for (int i = 0; i < enemyCards.size(); i++) {
            Entity entity = (Entity) enemyCards.elementAt(i);
            if (entity.energy <= 0) {
                if (entity.cardTimer % 3 != 0) {
                    drawActorCard(g, enemyCardsX, enemyCardsY + i * 23, entity, false);
                }
            } else {
                drawActorCard(g, enemyCardsX, enemyCardsY + i * 23, entity, false);
            }
        }
    }

    public void drawAllyCards(Graphics g) {
        for (int i = 0; i < allyCards.size(); i++) {
            Entity entity = (Entity) allyCards.elementAt(i);
            if (entity.energy <= 0) {
                if (entity.cardTimer % 3 != 0) {
                    drawActorCard(g, allyCardsX, allyCardsY + i * 23, entity, true);
                }
            } else {
                drawActorCard(g, allyCardsX, allyCardsY + i * 23, entity, true);
            }
        }
    }

    /**
     * Head strips hold a living and a dead frame 15 pixels wide; the 57-pixel bar uses permille
     * like drawHpBar and gets a one-pixel highlight line when not empty, with colours per side.
     */
    public void drawActorCard(Graphics g, int x, int y, Entity entity, boolean hired) {
        int offset = entity.energy > 0 ? 0 : 15;
        g.drawImage(cardImage, x, y, 0);
        g.setClip(x + 4, y + 4, 15, 15);
        g.drawImage(hired ? guyongHeadImages[entity.typeIndex] : headImages[entity.typeIndex], x + 4 - offset, y + 4, 0);
        MainCanvas.resetClip(g);
        barWidth = 57 * percent(entity.energy, entity.maxEnergy) / 1000;
        if (hired) {
            g.setColor(11147311);
        } else {
            g.setColor(1596074);
        }
        drawLevelStars(g, x + 50, y + 14, entity.level);
        drawBar(g, x + 22, y + 14, entity.typeIndex);
        g.fillRect(x + 23, y + 10, barWidth, 3);
        if (barWidth != 0) {
            if (hired) {
                g.setColor(14837915);
            } else {
                g.setColor(6864866);
            }
            g.drawLine(x + 23, y + 10 + 1, x + 23 + barWidth - 1, y + 10 + 1);
        }
        statText = new StringBuffer().append(entity.energy).append("/").append(entity.maxEnergy).toString();
        drawNumber(g, x + 51, y + 3, statText, true);
    }

    /**
     * Paints the lower row of the star strip as the empty backdrop, then the upper row clipped to
     * 6 plus 6 per level, so level 0 shows 6 pixels.
     */
    public void drawLevelStars(Graphics g, int x, int y, int level) {
        g.setClip(x, y, 31, 7);
        g.drawImage(xingImage, x, y - 7, 0);
        g.setClip(x, y, 6 + 6 * level, 7);
        g.drawImage(xingImage, x, y, 0);
        MainCanvas.resetClip(g);
    }

    /**
     * Same two-row technique with a 27-pixel backdrop and 5 plus 4 per count pixels filled.
     */
    public void drawBar(Graphics g, int x, int y, int count) {
        g.setClip(x, y, 27, 7);
        g.drawImage(gangImage, x, y - 7, 0);
        g.setClip(x, y, 5 + 4 * count, 7);
        g.drawImage(gangImage, x, y, 0);
        MainCanvas.resetClip(g);
    }

    /**
     * Uses the hired head strip in either case, picking the first cell when hired and the second
     * otherwise.
     */
    public static void drawHead(Graphics g, int x, int y, int index, boolean hired) {
        g.setClip(x, y, 15, 15);
        g.drawImage(guyongHeadImages[index], x - (hired ? 0 : 15), y, 0);
    }

    /**
     * Result in tenths of a percent; total must be non-zero.
     */
    public static int percent(int value, int total) {
        return value * 1000 / total;
    }

    /**
     * Target is the view centred on the player, clamped to the map. On each axis a target left of
     * or above the view is held at the area's near edge, a target beyond it at the far edge, and
     * an unchanged one counts as inside; two insides or no distance mean no pan, otherwise
     * animations pause and the longer axis drives the pan.
     */
    public void clampCamera(int areaX, int areaY, int areaW, int areaH) {
        int targetX = player.bodyX - TileMap.cameraWidth / 2;
        int targetY = player.bodyY - TileMap.cameraHeight / 2;
        int windowWidth = TileMap.cameraWidth;
        int windowHeight = TileMap.cameraHeight;
        int clampedX = targetX < 0 ? 0 : targetX;
        int limitedX = clampedX > TileMap.mapCols * TileMap.tileWidth - windowWidth ? TileMap.mapCols * TileMap.tileWidth - windowWidth : clampedX;
        int clampedY = targetY < 0 ? 0 : targetY;
        int limitedY = clampedY > TileMap.mapRows * TileMap.tileHeight - windowHeight ? TileMap.mapRows * TileMap.tileHeight - windowHeight : clampedY;
        byte inside = 0;
        int destX;
        if (limitedX < TileMap.viewX) {
            if (limitedX < areaX) {
                destX = areaX;
            } else {
                destX = limitedX;
            }
        } else if (limitedX + windowWidth > TileMap.viewX + TileMap.cameraWidth) {
            if (limitedX + windowWidth > areaX + areaW) {
                destX = areaX + areaW - windowWidth;
            } else {
                destX = limitedX;
            }
        } else {
            inside++;
            destX = limitedX;
        }
        int destY;
        if (limitedY < TileMap.viewY) {
            if (limitedY < areaY) {
                destY = areaY;
            } else {
                destY = limitedY;
            }
        } else if (limitedY + windowHeight > TileMap.viewY + TileMap.cameraHeight) {
            if (limitedY + windowHeight > areaY + areaH) {
                destY = areaY + areaH - windowHeight;
            } else {
                destY = limitedY;
            }
        } else {
            inside++;
            destY = limitedY;
        }
        if (inside == 2) {
            return;
        }
        cameraPan[0] = TileMap.viewX;
        cameraPan[1] = TileMap.viewY;
        cameraPan[2] = destX;
        cameraPan[3] = destY;
        int dx = MainCanvas.absoluteValue(cameraPan[0] - cameraPan[2]);
        int dy = MainCanvas.absoluteValue(cameraPan[1] - cameraPan[3]);
        if (dx == 0 && dy == 0) {
            return;
        }
        MainCanvas.animationsPaused = true;
        cameraMoving = true;
        cameraMoveX = dx > dy;
    }

    /**
     * Keeps the current view but pulls it inside the area rectangle; a view already inside on both
     * axes does not pan.
     */
    public void clampCameraB(int areaX, int areaY, int areaW, int areaH) {
        int viewX = TileMap.viewX;
        int viewY = TileMap.viewY;
        int windowWidth = TileMap.cameraWidth;
        int windowHeight = TileMap.cameraHeight;
        int clampedX = viewX < 0 ? 0 : viewX;
        int limitedX = clampedX > TileMap.mapCols * TileMap.tileWidth - windowWidth ? TileMap.mapCols * TileMap.tileWidth - windowWidth : clampedX;
        int clampedY = viewY < 0 ? 0 : viewY;
        int limitedY = clampedY > TileMap.mapRows * TileMap.tileHeight - windowHeight ? TileMap.mapRows * TileMap.tileHeight - windowHeight : clampedY;
        byte inside = 0;
        int destX;
        if (limitedX < areaX) {
            destX = areaX;
        } else if (limitedX + windowWidth > areaX + areaW) {
            destX = areaX + areaW - windowWidth;
        } else {
            inside++;
            destX = limitedX;
        }
        int destY;
        if (limitedY < areaY) {
            destY = areaY;
        } else if (limitedY + windowHeight > areaY + areaH) {
            destY = areaY + areaH - windowHeight;
        } else {
            inside++;
            destY = limitedY;
        }
        if (inside == 2) {
            return;
        }
        cameraPan[0] = TileMap.viewX;
        cameraPan[1] = TileMap.viewY;
        cameraPan[2] = destX;
        cameraPan[3] = destY;
        int dx = MainCanvas.absoluteValue(cameraPan[0] - cameraPan[2]);
        int dy = MainCanvas.absoluteValue(cameraPan[1] - cameraPan[3]);
        if (dx == 0 && dy == 0) {
            return;
        }
        MainCanvas.animationsPaused = true;
        cameraMoving = true;
        cameraMoveX = dx > dy;
    }

    // Moves the view 5 pixels per step along the dominant axis until it reaches the target
    public void moveCamera() {
        if (cameraMoveX) {
            if (cameraPan[0] > cameraPan[2]) {
                TileMap.viewX -= 5;
                // viewY follows the straight line from start to target, slope scaled by 1000: from
                // (0,0) to (100,40) the slope is 400, so after the first 5-pixel step viewY is 2;
                // the final step snaps exactly onto the target.
                TileMap.viewY = (cameraPan[3] - cameraPan[1]) * 1000 / (cameraPan[2] - cameraPan[0]) * (TileMap.viewX - cameraPan[0]) / 1000 + cameraPan[1];
                if (TileMap.viewX <= cameraPan[2]) {
                    TileMap.viewX = cameraPan[2];
                    TileMap.viewY = cameraPan[3];
                    cameraMoving = false;
                    MainCanvas.animationsPaused = false;
                }
            } else if (cameraPan[0] < cameraPan[2]) {
                TileMap.viewX += 5;
                TileMap.viewY = (cameraPan[3] - cameraPan[1]) * 1000 / (cameraPan[2] - cameraPan[0]) * (TileMap.viewX - cameraPan[0]) / 1000 + cameraPan[1];
                if (TileMap.viewX >= cameraPan[2]) {
                    TileMap.viewX = cameraPan[2];
                    TileMap.viewY = cameraPan[3];
                    cameraMoving = false;
                    MainCanvas.animationsPaused = false;
                }
            }
        } else if (cameraPan[1] > cameraPan[3]) {
            TileMap.viewY -= 5;
            // Same line with the axes swapped, multiplying before dividing: from (0,100) to
            // (30,0), viewY 95 gives viewX 1.
            TileMap.viewX = (TileMap.viewY - cameraPan[1]) * (cameraPan[2] - cameraPan[0]) * 1000 / (cameraPan[3] - cameraPan[1]) / 1000 + cameraPan[0];
            if (TileMap.viewY <= cameraPan[3]) {
                TileMap.viewX = cameraPan[2];
                TileMap.viewY = cameraPan[3];
                cameraMoving = false;
                MainCanvas.animationsPaused = false;
            }
        } else if (cameraPan[1] < cameraPan[3]) {
            TileMap.viewY += 5;
            TileMap.viewX = (TileMap.viewY - cameraPan[1]) * (cameraPan[2] - cameraPan[0]) * 1000 / (cameraPan[3] - cameraPan[1]) / 1000 + cameraPan[0];
            if (TileMap.viewY >= cameraPan[3]) {
                TileMap.viewX = cameraPan[2];
                TileMap.viewY = cameraPan[3];
                cameraMoving = false;
                MainCanvas.animationsPaused = false;
            }
        }
    }
}
