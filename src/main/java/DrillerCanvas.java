/*
 * Runs a digging game on a FullCanvas that shows one screen at a time, chosen by screenState in
 * paint, with a wipe layer drawn over it while transitionState is non-zero. Key callbacks fill two
 * sets of flags: latched presses, which stay set until clearKeyStates, and held keys, which follow
 * press and release; the update methods read both. Story play moves storyMode through title
 * message, dialogue, play, result and shop, and each change sets nextScreenState and
 * transitionState 3 to request a closing wipe. The game objects are built in stages by loadStep,
 * and the constructor starts a GameLoop thread that is given this canvas. Rankings and progress
 * are kept as single records in two record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class DrillerCanvas extends FullCanvas {

    GameMIDlet midlet;
    GameLoop gameThread;
    Display display;
    /**
     * Width and height are read once, when the field initialisers run, so every layout below uses
     * the canvas size at construction.
     */
    int canvasWidth = getWidth(), canvasHeight = getHeight(), animCount = 0, tick = 0;
    /**
     * gameOverShown and storyCleared select the end panels drawn over play, gameHidden adds the
     * paused overlay in paint, and gameInProgress decides whether the main menu draws four option
     * sprites instead of two.
     */
    protected boolean gameOverShown = false,
            storyCleared = false,
            nameEntryOpen = false,
            spareFlag2 = false,
            shown = true,
            gameHidden = false,
            gameInProgress = false;
    /**
     * screenState picks what paint draws and starts at -3, the logo screen. nextScreenState holds
     * the screen requested by the update methods, which set it together with transitionState 3.
     */
    protected int screenState = -3,
            nextScreenState = -1;
    private int gameScreen = 0;
    /**
     * transitionState 3 draws a closing wipe without clearing, 2 fills black, 1 draws the opening
     * wipe and 0 draws none. wipeProgress is the current wipe step, and wipeType, set by
     * selectWipe, chooses the shape.
     */
    protected int transitionState = 0,
            wipeProgress = 0,
            wipeType = 5,
            spareCounter = 0;
    /**
     * menuIndex indexes menuItems and menuLabels together. recordStage, recordLevel and
     * recordLives copy slots 0, 1 and 2 of recordValues in loadStep, with recordLives raised to at
     * least 3.
     */
    int menuIndex = 0,
            recordStage = 0,
            recordLevel = 0,
            recordLives = 0;
    /**
     * Seven menu captions, in the same order as menuLabels.
     */
    String[] menuItems = {"剧情模式", "挑战模式", "声音设置", "游戏排行",
        "游戏帮助", "寻宝行动", "退出游戏"};
    /**
     * The badge row in the label strip for each menu entry, read through drawMenuLabel.
     */
    int[] menuLabels = {3, 4, 2, 5, 0, 1, 11};
    /**
     * arrowDirection 1 animates the left menu arrow and 2 the right one. soundChoice 0 or any
     * other value selects which pair of icon codes drawSoundMenu uses.
     */
    int arrowDirection = 0,
            soundChoice = 0;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC,
            Font.SIZE_SMALL);
    /**
     * Line spacing for the text screens, dialogue, rankings and result panel is derived from this
     * height.
     */
    int fontHeight = font.getHeight();
    /**
     * Wrapped lines for the text screens. wrapText indexes this array directly, so input must wrap
     * to at most 50 lines.
     */
    String[] textLines = new String[50];
    /**
     * textScroll is the first line shown and scrollStep the page size in lines. textLineCount is
     * set by wrapText.
     */
    int textLineCount = 0,
            textScroll = 0,
            scrollStep = 8;
    /**
     * Text meant for wrapText. Each newline starts a new wrapped line, so the dash lines and the
     * blank line stand on lines of their own.
     */
    String helpText = "      遁地太岁土行孙奉师命下山助西周伐纣，不料中途为申公豹迷惑，反过来助商军破周，"
            + "土行孙更对商军大元帅邓九公之女邓禅玉一见倾心。岂知“落花有意，流水无情”，"
            + "邓禅玉根本看不上这个又矮又丑的土行孙，为了博取美人欢心，"
            + "土行孙靠自己的智慧和勇气展开了一场啼笑皆非的土行孙娶亲记……\n"
            + "——————\n"
            + "    方向键和2、4、6、8键控制主角挖掘方向，5键挖掘，7键选择道具，9键使用道具。\n"
            + "——————\n"
            + "游戏规则：\n"
            + "1、左、右方向键长按住后，我方可以跃上一个石头。\n"
            + "2、红黄蓝绿色的“石头”挖掘一下就消失了，挖掘灰色的硬石头需耗掉20点体力。\n"
            + "3、在地下，主角的体力值会慢慢减少，必须吃到地下缝隙中的那些仙水，才有体力继续挖掘。\n"
            + "4、玩家可以用挖到的深度前往商店购买各种道具，每种道具都有自己特殊的作用，"
            + "我们挖到的深度有限，用来购买什么样的物品，由玩家在游戏中慢慢体会！\n"
            + "\n"
            + "服务电话：\n"
            + "0000-0000000\n"
            + "00000000000\n"
            + "服务邮箱：\n"
            + "service@studio.example";
    /**
     * Second text for wrapText. A newline straight after another gives an empty wrapped line.
     */
    String moreGamesText = "毫不迟疑，加入“热玩部落”，即刻获赠新热力最火游戏！"
            + "还可以每月抢游戏手机，更可能全年玩免费游戏哦！详见：\n"
            + "手机网址：\n"
            + "play.studio.example\n"
            + "互联网站：\n"
            + "play.studio.example\n"
            + "最劲精品推介\n"
            + "王牌小兵系列：\n"
            + "《正义之矛》\n"
            + "《3D坦克大战》\n"
            + "《3D机甲特勤》\n"
            + "《3D特种精英》\n"
            + "《火星任务》\n"
            + "《敌后武工队》\n"
            + "《王牌小兵》\n"
            + "坏企鹅系列：\n"
            + "《3D光子隧道》\n"
            + "《泰坦尼克》\n"
            + "《极地运动家》\n"
            + "《太空骇客》\n"
            + "《炼狱魔龙》\n"
            + "《冰岛惊魂》\n"
            + "《坏企鹅》\n"
            + "《坏企鹅II》\n"
            + "西游三部曲：\n"
            + "《悟空传》\n"
            + "双人对战游戏：\n"
            + "《楚汉争霸》\n"
            + "十三姨探案系列：\n"
            + "《孤岛迷案》\n"
            + "角色扮演：\n"
            + "《魔龙传奇》\n"
            + "恶搞动作游戏：\n"
            + "《魔兔之月》\n"
            + "\n"
            + "尽在梦网百宝箱：\n"
            + "Wap地址：\n"
            + "mbox.monternet.com\n"
            + "Web地址：\n"
            + "www.monternet.com";
    /**
     * Set to 1 by any key press and back to 0 only by clearKeyStates.
     */
    int inputActive = 0;
    /**
     * Held flags are 1 from keyPressed until keyReleased for the same key. clearDirectionKeys
     * resets them all at once.
     */
    int leftHeld = 0,
            rightHeld = 0,
            upHeld = 0,
            downHeld = 0,
            starHeld = 0,
            poundHeld = 0,
            fireHeld = 0,
            spareHeld = 0,
            spareHeld2 = 0,
            key1Held = 0,
            key3Held = 0,
            key7Held = 0,
            key9Held = 0,
            key0Held = 0;
    /**
     * Latched flags: keyPressed sets them and keyReleased never clears them. They return to 0 only
     * through clearKeyStates, so every update that runs before then sees the press.
     */
    int upPressed = 0,
            downPressed = 0,
            leftPressed = 0,
            rightPressed = 0,
            starPressed = 0,
            poundPressed = 0,
            softKeyLeftPressed = 0, //KEY_SOFT_LEFT
            firePressed = 0,
            softKeyRightPressed = 0, //KEY_SOFT_RIGHT
            key1Pressed = 0,
            key3Pressed = 0,
            key7Pressed = 0,
            key9Pressed = 0,
            key0Pressed = 0;
    /**
     * The last direction held during play, updated in every player state. When fire is pressed
     * during a sideways move, the attack takes this direction. It is static, so it outlives any
     * one canvas.
     */
    static byte lastDirection = GameLogic.DIR_DOWN;
    /**
     * Seven ranking entries. rankNames[i] belongs to rankScores[i], and sortRanks moves the two
     * together.
     */
    String[] rankNames = new String[7];
    int[] rankScores = new int[7];
    /**
     * Saved progress as seven ints in record order: 0 stage, 1 level, 2 lives, 3 to 5 stock of
     * shop items 0 to 2, and 6 coins.
     */
    public static int[] recordValues = new int[7];
    /**
     * Values of storyMode, read by updateState and drawStory. MODE_OTHER matches neither dispatch,
     * so in that mode nothing is updated or drawn.
     */
    public static final byte MODE_MESSAGE = 0,
            MODE_DIALOGUE = 1,
            MODE_GAME = 2,
            MODE_RESULT = 3,
            MODE_SHOP = 4,
            MODE_OTHER = 5;
    /**
     * Each of these stays null until loadStep builds it: textLayout, shop and dialog at step 16,
     * messagePanel and resultPanel at 24, player, levelProgress and placeholder at 32. Any method
     * that uses one earlier throws NullPointerException.
     */
    private GameLogic player = null;
    private LevelProgress levelProgress = null;
    private Placeholder placeholder = null;
    private ImageBank imageBank = null;
    private Image currentImage = null;
    /**
     * Scratch values shared by the end panels and the HUD bars for panel position and visible
     * width.
     */
    private int panelX = 0, panelY = 0, panelWidth = 0, panelHeight = 0;
    private TextLayout textLayout = null;
    private String tempText = null;
    public ShopMenu shop = null;
    private DialoguePlayer dialog = null;
    private StageReport resultPanel = null;
    private LevelTitles messagePanel = null;
    /**
     * Starts at MODE_OTHER, so updateState does nothing until enterGame sets MODE_MESSAGE.
     */
    private int storyMode = MODE_OTHER;
    /**
     * Counts the updateState calls since the last setState, because advanceStoryTimer runs at the
     * start of each one.
     */
    private int storyTimer = 0;
    /**
     * Each row holds frame id, destination x and y, source x and y, width and height, in the
     * argument order of drawClippedImage.
     */
    private short menuOptionSprites[][] = {
        {109, 0, 185, 0, 0, 39, 23}, {107, 7, 190, 0, 91, 25, 13},
        {109, 137, 185, 0, 0, 39, 23}, {107, 145, 190, 25, 91, 24, 13}};
    /**
     * drawHud reads only row 1, which places the five-digit depth counter.
     */
    private short hudNumberPos[][] = {{48, 0}, {61, 7}};
    /**
     * Ten x,y entries that drawHud reads in pairs, one icon position and one count position per
     * item.
     */
    private short hudPositions[][] = {{121, 4}, {123, 18}, {137, 5},
        {139, 18}, {153, 5}, {154, 18}, {12, 3}, {29, 6}, {11, 17},
        {25, 19}};
    /**
     * x, y, width and height of the left timer bar. Its 27 px width matches the cell width in
     * drawProgressTick.
     */
    private short barLeftRect[] = {55, 22, 27, 6};
    /**
     * Right timer bar, the same size as the left one and starting 4 px after it ends.
     */
    private short barRightRect[] = {86, 22, 27, 6};
    /**
     * Positions of the two sound icons, left then right.
     */
    private short soundIconPos[][] = {{47, 65}, {104, 65}};
    /**
     * Only x and y are read, as the origin of the shop cursor and of the markers.
     */
    private short shopCursorBase[] = {32, 47, 114, 21};
    /**
     * Each row holds frame, x and y offset from shopCursorBase, source x and y, clip width and
     * height.
     */
    private short shopMarkers[][] = {{137, 4, 5, 0, 0, 13, 12}, {138, 35,
        5, 0, 0, 13, 12}, {139, 66, 5, 0, 0, 13, 12}, {103, 95, 7, 0, 0, 17,
        9}};
    /**
     * Landing spot of the purchase animation for each count column, left to right, indexed by
     * (selected + 1) % 4.
     */
    private short shopIconPos[][] = {{24, 138}, {48, 138}, {72, 138}, {
        96, 138}};
    /**
     * Four paths, one per shop item, each of eight x,y points that the bought item follows, one
     * point per shop tick.
     */
    private short shopPaths[][][] = {{{40, 65}, {44, 78}, {48, 91}, {
        52, 104}, {56, 117}, {60, 130}, {64, 143}, {68, 156}}, {
        {70, 65}, {73, 78}, {76, 91}, {79, 104}, {82, 117}, {85, 130}, {88, 143}, {92, 156}}, {{100, 65}, {
        102, 78}, {104, 91}, {106, 104}, {108, 117}, {110, 130}, {
        113, 143}, {116, 156}}, {{119, 65}, {109, 78}, {99, 91}, {
        88, 104},
        {77, 117}, {66, 130}, {55, 143}, {44, 156}}};
    /**
     * Dialogue box per layout, in the same field order as menuOptionSprites: layout 0 puts it at y
     * 4 and layout 1 at y 155.
     */
    private short layoutRects[][] = {{113, 4, 5, 0, 0, 169, 52}, {113, 4,
        155, 0, 0, 169, 52}};
    /**
     * Per layout, the position of the blinking continue marker.
     */
    private short spriteOffsets[][] = {{21, 45}, {143, 195}};
    /**
     * Per layout, portrait destination x and y, then the cell width and height of 27 by 27.
     */
    private short portraitRects[][] = {{14, 17, 27, 27}, {136, 167, 27, 27}};
    /**
     * Per layout, the top-left corner of the dialogue text lines.
     */
    private short textPanelPos[][] = {{43, 16}, {14, 166}};
    /**
     * debugOverlay makes paint print memory use. showBlocks, showOres, showDebugInfo and
     * playerTicking are flipped in updateToggles, while showHud is only read.
     */
    public static boolean debugOverlay = false;
    public static boolean showBlocks = true;
    public static boolean showOres = true;
    public static boolean showHud = true;
    public static boolean showDebugInfo = false;
    public static boolean playerTicking = true;
    /**
     * The two most recent timestamps from updateFpsClock. Their difference gives the FPS shown by
     * drawDebugInfo.
     */
    private long lastFrameTime = 0L;
    private long frameTime = 0L;

    /**
     * The GameLoop thread is started here, before loadStep has created textLayout, the shop, the
     * player or the panels.
     */
    public DrillerCanvas(GameMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        imageBank = new ImageBank();
        gameThread = new GameLoop(this, midlet);
        gameThread.start();
    }

    /**
     * Each step builds objects that later steps use. 16 creates shop and dialog, 32 creates
     * player and levelProgress, and 40 loads the saved record into them. Step 40 must therefore
     * follow both 16 and 32, or shop and levelProgress are still null.
     */
    public void loadStep(int step) {
        // Every step goes to the image bank and the music player first. Only steps 16, 24, 32 and
        // 40 also build or load state here.
        imageBank.loadStep(step);
        gameThread.playMusic(step);
        if (step == 16) {
            textLayout = new TextLayout(20, font);
            shop = new ShopMenu(textLayout);
            dialog = new DialoguePlayer(textLayout);
        } else if (step == 24) {
            messagePanel = new LevelTitles();
            resultPanel = new StageReport();
        } else if (step == 32) {
            player = new GameLogic();
            levelProgress = new LevelProgress(player);
            placeholder = new Placeholder();
        } else if (step == 40) {
            loadRankData();
            loadRecordData();
            // Because recordLives is raised to 3, a missing record or a stored value below 3 still
            // gives the shop's first slot three.
            recordStage = recordValues[0];
            recordLives = recordValues[2];
            if (recordLives < 3) {
                recordLives = 3;
            }
            shop.setSlots(recordLives, recordValues[3], recordValues[4], recordValues[5]);
            shop.setCoins(recordValues[6]);
            recordLevel = recordValues[1];
            // A saved level of 0 calls shop.init after the slots and coins have been set from the
            // record.
            if (recordLevel == 0) {
                shop.init();
            }
            // levelProgress resumes at the saved level.
            levelProgress.setLevel(recordLevel);
        }
    }

    public void showCanvas() {
        display.setCurrent(this);
    }

    /**
     * Called when a game starts. It hides both end panels and the paused overlay, and marks a game
     * in progress so the menu shows all four options.
     */
    public void resetFlags() {
        gameOverShown = false;
        storyCleared = false;
        gameInProgress = true;
        gameHidden = false;
    }

    /**
     * Starts story play on the title message for the current level. setState also resets
     * storyTimer, so the title wait starts at 0.
     */
    public void enterGame() {
        setState(MODE_MESSAGE);
        levelProgress.setLevel(levelProgress.getLevel());
        messagePanel.setIndex(levelProgress.getLevel());
    }

    /**
     * Starts a run in which all four startLevel counts are 3, on a background chosen at random.
     */
    public void startNewGame() {
        placeholder.update();
        player.startLevel(3, 3, 3, 3);
        imageBank.drawPlayBackground(RandomUtil.randomInRange(0, 5));
    }

    public void resumeClock() {
        player.startTickTimer();
    }

    /**
     * Both panel setters also zero tick, so the panel's own frame count starts at 0.
     */
    private void setGameOverShown(boolean shown) {
        gameOverShown = shown;
        tick = 0;
    }

    public void tickCounter() {
        tick++;
    }

    public boolean isGameOverShown() {
        return gameOverShown;
    }

    private void setStoryCleared(boolean cleared) {
        storyCleared = cleared;
        tick = 0;
    }

    /**
     * Counts frames while the story-cleared panel is shown. After 35 frames, or when either soft
     * key or fire is latched, the music stops and a closing wipe to screen 3, the main menu in
     * paint, begins.
     */
    public void updateStoryCleared() {
        tick++;
        if (tick >= 35 || softKeyRightPressed == 1 || softKeyLeftPressed == 1 || firePressed == 1) {
            gameThread.music.stopAll();
            nextScreenState = 3;
            tick = 0;
            transitionState = 3;
            gameInProgress = false;
            // setStoryCleared(false) also resets tick to 0.
            setStoryCleared(false);
        }
    }

    public boolean isStoryCleared() {
        return storyCleared;
    }

    public void setGameScreen(int screen) {
        gameScreen = screen;
    }

    public int getGameScreen() {
        return gameScreen;
    }

    public void selectWipe(int type) {
        wipeType = type;
    }

    /**
     * Only the first latched key in this order acts on each call. Key 1 restarts the level with 99
     * as the first count, 3 toggles ores, 0 the debug text, * player ticking and # blocks.
     */
    public void updateToggles() {
        if (key1Pressed == 1) {
            player.startLevel(99, 3, 3, 3);
        } else if (key3Pressed == 1) {
            showOres = !showOres;
        } else if (key0Pressed == 1) {
            showDebugInfo = !showDebugInfo;
        } else if (starPressed == 1) {
            playerTicking = !playerTicking;
        } else if (poundPressed == 1) {
            showBlocks = !showBlocks;
        }
    }

    public void updateFpsClock() {
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
    }

    /**
     * All seven entries are reset to score 0 and a placeholder name first, so a new or empty store
     * leaves that table in place. A read that fails midway keeps the entries read so far and the
     * defaults for the rest, and the error is only printed.
     */
    void loadRankData() {
        for (int i = 0; i < rankScores.length; i++) {
            rankScores[i] = 0;
            rankNames[i] = "----";
        }
        try {
            RecordStore rTemp = RecordStore.openRecordStore("GeneralDrillerSave", true);
            RecordEnumeration rEnum = rTemp.enumerateRecords(null, null, true);
            if (rEnum.numRecords() > 0) {
                // Only one record is read: the one previousRecordId returns from the new
                // enumeration.
                int nextID = rEnum.previousRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(rTemp.getRecord(nextID));
                DataInputStream dis = new DataInputStream(bais);
                // Record layout is seven pairs of an int score and a UTF name, the same order
                // saveRankData writes.
                for (int i = 0; i < rankScores.length; i++) {
                    rankScores[i] = dis.readInt();
                    rankNames[i] = dis.readUTF();
                }
            }
            rEnum.destroy();
            rTemp.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error in loadData--" + e.toString());
        }
    }

    /**
     * Sorting first means the stored table is in descending score order.
     */
    void saveRankData() {
        sortRanks();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < rankScores.length; i++) {
                dos.writeInt(rankScores[i]);
                dos.writeUTF(rankNames[i]);
            }
            byte[] b = baos.toByteArray();
            RecordStore rTemp = RecordStore.openRecordStore("GeneralDrillerSave", true);
            RecordEnumeration rEnum = rTemp.enumerateRecords(null, null, true);
            // The first record the enumeration yields is overwritten, and an empty store gets a
            // new record. Any failure is only printed.
            rEnum.reset();
            if (rEnum.hasNextElement()) {
                rTemp.setRecord(rEnum.nextRecordId(), b, 0, b.length);
            } else {
                rTemp.addRecord(b, 0, b.length);
            }
            rEnum.destroy();
            rTemp.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error in storeData--" + e.toString());
        }
    }

    /**
     * Reads seven ints from GeneralDrillerRecord into recordValues, in the order saveRecordData
     * writes them. A failure is only printed.
     */
    public void loadRecordData() {
        // All slots reset to 0 first. With no record, level 0 then makes loadStep reset the
        // shop and rows are raised to 3.
        for (int i = 0; i < recordValues.length; i++) {
            recordValues[i] = 0;
        }
        try {
            RecordStore rTemp = RecordStore.openRecordStore("GeneralDrillerRecord", true);
            RecordEnumeration rEnum = rTemp.enumerateRecords(null, null, true);
            if (rEnum.numRecords() > 0) {
                int nextID = rEnum.previousRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(rTemp.getRecord(nextID));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < recordValues.length; i++) {
                    recordValues[i] = dis.readInt();
                }
            }
            rEnum.destroy();
            rTemp.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error in loadData--" + e.toString());
        }
    }

    /**
     * Writes all seven recordValues as ints into GeneralDrillerRecord, replacing the first record
     * found or adding one if there is none.
     */
    public void saveRecordData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < recordValues.length; i++) {
                dos.writeInt(recordValues[i]);
            }
            byte[] b = baos.toByteArray();
            RecordStore rTemp = RecordStore.openRecordStore("GeneralDrillerRecord", true);
            RecordEnumeration rEnum = rTemp.enumerateRecords(null, null, true);
            rEnum.reset();
            if (rEnum.hasNextElement()) {
                rTemp.setRecord(rEnum.nextRecordId(), b, 0, b.length);
            } else {
                rTemp.addRecord(b, 0, b.length);
            }
            rEnum.destroy();
            rTemp.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error in storeData--" + e.toString());
        }
    }

    /**
     * Bubble sort, descending by score, that moves each name with its score. Equal scores are
     * never swapped, so they keep their order: scores 5, 9, 9 become 9, 9, 5 with the two 9s in
     * their original order.
     */
    void sortRanks() {
        for (int i = 0; i < rankScores.length - 1; i++) {
            for (int j = 0; j < rankScores.length - 1 - i; j++) {
                if (rankScores[j] < rankScores[j + 1]) {
                    int tmpInt = rankScores[j];
                    String tmpStr = rankNames[j];
                    rankScores[j] = rankScores[j + 1];
                    rankNames[j] = rankNames[j + 1];
                    rankScores[j + 1] = tmpInt;
                    rankNames[j + 1] = tmpStr;
                }
            }
        }
    }

    /**
     * Clears all latched and held keys, so no flag set before the canvas was hidden is still set
     * when it shows again.
     */
    public void showNotify() {
        shown = true;
        clearKeyStates();
        clearDirectionKeys();
    }

    public void hideNotify() {
        onHideGame();
    }

    /**
     * Clears keys as showNotify does, stops the music, and sets gameHidden so paint draws the
     * paused overlay. Within this class only resetFlags clears that flag again.
     */
    public void onHideGame() {
        clearKeyStates();
        clearDirectionKeys();
        gameThread.music.stopAll();
        gameHidden = true;
    }

    /**
     * Codes -6 and -7 set only the soft-key latches, and -5 sets both fire flags without going
     * through getGameAction. Any other code is mapped by getGameAction, and positive codes are
     * also checked against the number, star and pound keys, so one key can set both a direction
     * flag and a number flag.
     */
    public void keyPressed(int keyCode) {
        inputActive = 1;
        if (keyCode == -6) {
            softKeyLeftPressed = 1;
        } else if (keyCode == -5) {
            firePressed = 1;
            fireHeld = 1;
        } else if (keyCode == -7) {
            softKeyRightPressed = 1;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    upHeld = 1;
                    upPressed = 1;
                    break;
                case LEFT:
                    leftHeld = 1;
                    leftPressed = 1;
                    break;
                case RIGHT:
                    rightHeld = 1;
                    rightPressed = 1;
                    break;
                case DOWN:
                    downHeld = 1;
                    // DOWN latches downPressed.
                    downPressed = 1;
                    break;
                case FIRE:
                    fireHeld = 1;
                    firePressed = 1;
                    break;
                default:
                    break;
            }
            if (keyCode > 0) {
                switch (keyCode) {
                    case KEY_POUND:
                        poundHeld = 1;
                        poundPressed = 1;
                        break;
                    case KEY_STAR:
                        starHeld = 1;
                        starPressed = 1;
                        break;
                    case KEY_NUM0:
                        key0Pressed = 1;
                        key0Held = 1;
                        break;
                    case KEY_NUM1:
                        key1Held = 1;
                        key1Pressed = 1;
                        break;
                    case KEY_NUM3:
                        key3Held = 1;
                        key3Pressed = 1;
                        break;
                    case KEY_NUM7:
                        key7Pressed = 1;
                        key7Held = 1;
                        break;
                    case KEY_NUM9:
                        key9Pressed = 1;
                        key9Held = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only held flags are cleared here. The soft keys have no held flag, and their latches stay
     * set.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == -5) {
            fireHeld = 0;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    upHeld = 0;
                    break;
                case LEFT:
                    leftHeld = 0;
                    break;
                case RIGHT:
                    rightHeld = 0;
                    break;
                case DOWN:
                    downHeld = 0;
                    break;
                case FIRE:
                    fireHeld = 0;
                    break;
                default:
                    break;
            }
        }
        // Positive codes also clear the held flag of the matching number, star or pound key.
        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_POUND:
                    poundHeld = 0;
                    break;
                case KEY_STAR:
                    starHeld = 0;
                    break;
                case KEY_NUM0:
                    key0Held = 0;
                    break;
                case KEY_NUM1:
                    key1Held = 0;
                    break;
                case KEY_NUM3:
                    key3Held = 0;
                    break;
                case KEY_NUM7:
                    key7Held = 0;
                    break;
                case KEY_NUM9:
                    key9Held = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets every latched press. Until this runs, a press stays set for every update that reads
     * it.
     */
    public void clearKeyStates() {
        inputActive = 0;
        upPressed = 0;
        downPressed = 0;
        leftPressed = 0;
        rightPressed = 0;
        starPressed = 0;
        poundPressed = 0;
        softKeyLeftPressed = 0;
        firePressed = 0;
        softKeyRightPressed = 0;
        key1Pressed = 0;
        key3Pressed = 0;
        key7Pressed = 0;
        key9Pressed = 0;
        key0Pressed = 0;
    }

    /**
     * Resets every held flag, as if all keys had been released.
     */
    public void clearDirectionKeys() {
        upHeld = 0;
        downHeld = 0;
        leftHeld = 0;
        rightHeld = 0;
        starHeld = 0;
        poundHeld = 0;
        spareHeld = 0;
        fireHeld = 0;
        spareHeld2 = 0;
        key1Held = 0;
        key3Held = 0;
        key7Held = 0;
        key9Held = 0;
        key0Held = 0;
    }

    public boolean scrollUp() {
        if (canScrollUp()) {
            textScroll -= scrollStep;
            return true;
        }
        return false;
    }

    /**
     * Moves forward one page only while the new first line is still below textLineCount.
     */
    public boolean scrollDown() {
        if (canScrollDown()) {
            textScroll += scrollStep;
            return true;
        }
        return false;
    }

    public boolean canScrollUp() {
        if (textScroll - scrollStep >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Example with 20 lines and a step of 8: textScroll goes 0, 8, 16 and then stops, because 24
     * is not below 20.
     */
    public boolean canScrollDown() {
        if (textScroll + scrollStep < textLineCount) {
            return true;
        }
        return false;
    }

    /**
     * Draws at most scrollStep lines starting at textScroll, stopping at textLineCount, each
     * fontHeight + 2 px below the one before. The clip is reset to the whole canvas first.
     */
    public void drawTextPage(Graphics g, int x, int y) {
        int startLine = textScroll;
        int endLine = textScroll + scrollStep >= textLineCount ? textLineCount : textScroll + scrollStep;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        for (int i = startLine; i < endLine; i++) {
            tempText = textLines[i];
            g.drawString(tempText, x, y + (i - startLine) * (fontHeight + 2), 20);
        }
    }

    /**
     * Appends one character at a time. A character starts a new line when the current line is
     * already wider than maxWidth - 10, so a line can end one character past that limit. A newline
     * always advances. Afterwards the scroll returns to 0 and the count is the last line index
     * plus 1, so an empty input still counts one line.
     */
    public void wrapText(String input, int maxWidth) {
        int line = 0;
        clearTextLines();
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                line++;
            } else {
                if (font.stringWidth(textLines[line]) > maxWidth - 10) {
                    line++;
                }
                textLines[line] = textLines[line] + input.charAt(i);
            }
        }
        textScroll = 0;
        textLineCount = line + 1;
    }

    /**
     * Gives every slot the same starting string, so wrapText can append to any slot with +.
     */
    public void clearTextLines() {
        int count = textLines.length;
        tempText = "";
        for (int i = 0; i < count; i++) {
            textLines[i] = tempText;
        }
    }

    /**
     * The per-frame play update. Toggles and the FPS clock run before the input step, and the
     * game-over check comes after the tick so it sees that frame's result.
     */
    private void handleGameInput() {
        updateToggles();
        updateFpsClock();
        // No new input is taken while the player is animating. player.tick runs only while
        // playerTicking is set, and '*' toggles that flag.
        if (!player.isAnimating()) {
            handlePlayerInput();
        }
        if (playerTicking) {
            player.tick();
        }
        if (player.isGameOver()) {
            setGameOverShown(true);
        }
    }

    /**
     * Reads held keys on each frame. In the normal state fire wins over directions. Pressing a
     * side the player is not facing only turns it, and holding that side then moves one cell. A
     * blocked side counts idle frames and raises the player once canAdvance allows. Keys 7 and 9
     * act only when no direction or fire is held.
     */
    private void handlePlayerInput() {
        int playerState = player.getPlayerState();
        // The idle count restarts whenever neither side is held, so a raise needs the side held
        // without a break.
        if (leftHeld == 0 && rightHeld == 0) {
            player.resetIdle();
        }
        // lastDirection follows the held keys in every state, with left first, then right, up and
        // down.
        if (leftHeld == 1) {
            lastDirection = GameLogic.DIR_LEFT;
        } else if (rightHeld == 1) {
            lastDirection = GameLogic.DIR_RIGHT;
        } else if (upHeld == 1) {
            lastDirection = GameLogic.DIR_UP;
        } else if (downHeld == 1) {
            lastDirection = GameLogic.DIR_DOWN;
        }
        if (playerState == GameLogic.STATE_NORMAL) {
            if (fireHeld == 1) {
                player.setPlayerAttack();
            } else if (leftHeld == 1) {
                if (player.getDirection() != GameLogic.DIR_LEFT) {
                    player.setDirection(GameLogic.DIR_LEFT);
                } else if (player.canMoveLeft()) {
                    player.setPlayerMove(GameLogic.DIR_LEFT);
                } else {
                    player.incrementIdle();
                    if (player.canAdvance()) {
                        player.setPlayerRaise();
                    }
                }
            } else if (rightHeld == 1) {
                if (player.getDirection() != GameLogic.DIR_RIGHT) {
                    player.setDirection(GameLogic.DIR_RIGHT);
                } else if (player.canMoveRight()) {
                    player.setPlayerMove(GameLogic.DIR_RIGHT);
                } else {
                    player.incrementIdle();
                    if (player.canAdvance()) {
                        player.setPlayerRaise();
                    }
                }
            } else if (upHeld == 1) {
                player.setDirection(GameLogic.DIR_UP);
            } else if (downHeld == 1) {
                player.setDirection(GameLogic.DIR_DOWN);
            } else if (key7Pressed == 1) {
                player.selectNextItem();
            } else if (key9Pressed == 1) {
                player.useItem();
            }
        } else if (playerState == GameLogic.STATE_ATTACK) {
        } else if (playerState == GameLogic.STATE_MOVE) {
            // Releasing the key of the current sideways move ends it through setCellNormal. Fire
            // during the move starts an attack facing lastDirection.
            if ((player.getDirection() == GameLogic.DIR_LEFT && leftHeld == 0)
                    || (player.getDirection() == GameLogic.DIR_RIGHT && rightHeld == 0)) {
                player.setCellNormal(player.getPlayerIndex());
            }
            if (fireHeld == 1) {
                player.setPlayerAttack();
                player.setDirection(lastDirection);
            }
        } else if (playerState == GameLogic.STATE_FALLING) {
            if (leftHeld == 1) {
                player.setDirection(GameLogic.DIR_LEFT);
            } else if (rightHeld == 1) {
                player.setDirection(GameLogic.DIR_RIGHT);
            } else if (upHeld == 1) {
                player.setDirection(GameLogic.DIR_UP);
            } else if (downHeld == 1) {
                player.setDirection(GameLogic.DIR_DOWN);
            }
        }
    }

    /**
     * Runs the same frame update as story play, without the level threshold checks in updatePlay.
     */
    public void updatePlayer() {
        handleGameInput();
    }

    public int getDepth() {
        return player.getDepth();
    }

    private void setState(int newState) {
        storyMode = newState;
        storyTimer = 0;
    }

    public int getState() {
        return storyMode;
    }

    /**
     * Advances storyTimer, then runs the handler for the current storyMode. MODE_OTHER runs none.
     */
    public void updateState() {
        advanceStoryTimer();
        if (storyMode == MODE_MESSAGE) {
            updateTitle();
        } else if (storyMode == MODE_DIALOGUE) {
            updateDialogue();
        } else if (storyMode == MODE_GAME) {
            updatePlay();
        } else if (storyMode == MODE_RESULT) {
            updateResult();
        } else if (storyMode == MODE_SHOP) {
            updateShop();
        }
    }

    private void updateTitle() {
        // The intro waits 15 updates, counted in storyTimer by advanceStoryTimer.
        if (storyTimer >= 15) {
            setState(MODE_DIALOGUE);
            dialog.jumpTo(levelProgress.getLevel(), 0);
            // The story stays on screen 6. transitionState 3 with a random wipeType makes paint
            // cover it with a closing wipe.
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        }
    }

    /**
     * Soft-right skips the dialogue. Down or fire advance it and start play only when nextLine
     * reports no further line. Both paths start the level with the shop counts 3, 0, 1 and 2, in
     * that order.
     */
    private void updateDialogue() {
        if (softKeyRightPressed == 1) {
            setState(MODE_GAME);
            imageBank.drawPlayBackground(levelProgress.getLevel());
            player.startLevel(shop.getCount(3),
                    shop.getCount(0),
                    shop.getCount(1),
                    shop.getCount(2));
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        } else if ((downPressed == 1 || firePressed == 1) && !dialog.nextLine()) {
            setState(MODE_GAME);
            imageBank.drawPlayBackground(levelProgress.getLevel());
            player.startLevel(shop.getCount(3),
                    shop.getCount(0),
                    shop.getCount(1),
                    shop.getCount(2));
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        }
    }

    /**
     * After the frame update, a reached threshold either ends the story, when there is no next
     * level, or saves the next level and shows the result.
     */
    private void updatePlay() {
        handleGameInput();
        if (levelProgress.reachedThreshold()) {
            if (!levelProgress.hasNextLevel()) {
                // On the last level the record is reset to stage 1 and level 0 and saved, and
                // levelProgress and the shop are reset. storyMode stays MODE_GAME while the
                // cleared panel runs through updateStoryCleared.
                setStoryCleared(true);
                recordStage = 1;
                recordValues[0] = recordStage;
                recordLevel = 0;
                recordValues[1] = recordLevel;
                saveRecordData();
                levelProgress.reset();
                shop.init();
            } else {
                // The next level is saved before the player chooses between continuing and the
                // shop, so a game left at this point resumes at that level.
                recordLevel = levelProgress.getLevel() + 1;
                recordValues[1] = recordLevel;
                saveRecordData();
                setState(MODE_RESULT);
                resultPanel.formatStats(player.getElapsedMs(),
                        player.getDepth(),
                        player.getDeaths(),
                        player.getStartLives());
                nextScreenState = 6;
                transitionState = 3;
                selectWipe(RandomUtil.randomInRange(0, 7));
            }
        }
    }

    /**
     * Soft-left continues to the next level's title and adds the depth coins here. Soft-right
     * opens the shop instead, passing depth * 10 and the three carried item counts to
     * refreshSlots.
     */
    private void updateResult() {
        if (softKeyLeftPressed == 1) {
            setState(MODE_MESSAGE);
            levelProgress.nextLevel();
            messagePanel.setIndex(levelProgress.getLevel());
            // Coins awarded are 10 per row of depth, so depth 7 gives 70.
            shop.addCoins(player.getDepth() * 10);
            recordValues[6] = shop.getCoins();
            saveRecordData();
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        } else if (softKeyRightPressed == 1) {
            setState(MODE_SHOP);
            shop.refreshSlots(player.getDepth() * 10,
                    player.getItemCount(0),
                    player.getItemCount(1),
                    player.getItemCount(2));
            recordValues[6] = shop.getCoins();
            saveRecordData();
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        }
    }

    /**
     * While a purchase animation runs, only shop.tick advances it and keys are ignored. Otherwise
     * soft-left buys, soft-right leaves for the next level's title, and left and right move the
     * selection.
     */
    private void updateShop() {
        if (shop.isConfirmed()) {
            shop.tick();
        } else if (softKeyLeftPressed == 1) {
            // Only a successful purchase is saved, storing the new stock of that item and the coin
            // total.
            if (shop.tryBuy()) {
                int selected = shop.getSelected();
                // Items 0 to 2 are written to slots 3 to 5 and item 3 to slot 2. These are the
                // same slots loadStep reads for setSlots.
                if (selected == 0) {
                    recordValues[3] = shop.getFirstSlot() + 1;
                } else if (selected == 1) {
                    recordValues[4] = shop.getSecondSlot() + 1;
                } else if (selected == 2) {
                    recordValues[5] = shop.getThirdSlot() + 1;
                } else if (selected == 3) {
                    recordValues[2] = shop.getLives() + 1;
                }
                recordValues[6] = shop.getCoins();
                saveRecordData();
            }
        } else if (softKeyRightPressed == 1) {
            setState(MODE_MESSAGE);
            levelProgress.nextLevel();
            messagePanel.setIndex(levelProgress.getLevel());
            nextScreenState = 6;
            transitionState = 3;
            selectWipe(RandomUtil.randomInRange(0, 7));
        } else if (leftPressed == 1) {
            shop.prevItem();
        } else if (rightPressed == 1) {
            shop.nextItem();
        }
    }

    private void advanceStoryTimer() {
        storyTimer++;
    }

    /**
     * Layers in order: clear, the screen for screenState, the wipe, then the paused overlay.
     * During transitionState 2 and 3 no screen is drawn, and in state 3 the canvas is not cleared
     * either, so only the wipe is painted that frame.
     */
    public void paint(Graphics g) {
        if (debugOverlay) {
            System.out.println("paintstart=" + screenState);
            long freeMem = Runtime.getRuntime().freeMemory();
            long totalMem = Runtime.getRuntime().totalMemory();
            System.out.println("Free Memory : " + freeMem);
            System.out.println("Total Memory : " + totalMem);
        }
        g.setFont(font);
        if (transitionState != 3) {
            clearScreen(g);
        }
        if (transitionState == 2 || transitionState == 3) {
        } else if (screenState == -3) {
            drawLogo(g);
        } else if (screenState == -2) {
            // Screen -2 centres frame 402.
            currentImage = imageBank.getFrame(402);
            g.drawImage(currentImage,
                    (canvasWidth - currentImage.getWidth()) / 2,
                    (canvasHeight - currentImage.getHeight()) / 2,
                    20);
        } else if (screenState == -1) {
            drawSplash(g);
        } else if (screenState == -4) {
            drawSoundQuestion(g);
        } else if (screenState == 0) {
            drawLoadingScreen(g);
        } else if (screenState == 3) {
            drawMainMenu(g);
        } else if (screenState == 8 || screenState == 9) {
            drawTextScreen(g);
        } else if (screenState == 6) {
            drawStory(g);
        } else if (screenState == 7) {
            drawChallenge(g);
        } else if (screenState == 10) {
            drawSoundMenu(g);
        } else if (screenState == 11) {
            drawRankScreen(g);
        } else if (screenState == 1) {
        }
        if (transitionState != 0) {
            drawTransition(g);
        }
        // Paused overlay: frame 407 is tiled in 32 px steps over a 6 by 7 grid, 192 by 224 px,
        // then frame 406 is centred on top.
        if (gameHidden) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            currentImage = imageBank.getFrame(407);
            for (int x = 0; x < 6; x++) {
                for (int y = 0; y < 7; y++) {
                    g.drawImage(currentImage, x * 32, y * 32, 20);
                }
            }
            currentImage = imageBank.getFrame(406);
            g.drawImage(currentImage,
                    canvasWidth / 2 - currentImage.getWidth() / 2,
                    canvasHeight / 2 - currentImage.getHeight() / 2,
                    20);
        }
        if (debugOverlay) {
            System.out.println("paintend");
        }
    }

    /**
     * Seven rows at fontHeight + 5 spacing from y 40, with the name at x 42 and the score at x
     * 115.
     */
    private void drawRankScreen(Graphics g) {
        drawMenuBackground(g, 5);
        int nameX = 42, scoreX = 115,
                startY = 40, lineHeight = fontHeight + 5;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        for (int i = 0; i < rankNames.length; i++) {
            drawText(g, rankNames[i], nameX, startY + i * lineHeight);
            drawText(g, "" + rankScores[i], scoreX, startY + i * lineHeight);
        }
    }

    /**
     * soundChoice 0 draws icon codes 0 and 17, and any other value draws 1 and 16. Each code holds
     * a row and column for drawSoundIcon.
     */
    private void drawSoundMenu(Graphics g) {
        drawMenuBackground(g, 2);
        byte[] frameIndices = new byte[2];
        if (soundChoice == 0) {
            frameIndices[0] = 0;
            frameIndices[1] = 17;
        } else {
            frameIndices[0] = 1;
            frameIndices[1] = 16;
        }
        for (int i = 0; i < frameIndices.length; i++) {
            drawSoundIcon(g, frameIndices[i], soundIconPos[i][0], soundIconPos[i][1]);
        }
    }

    /**
     * Screen 8 uses background type 0 and screen 9 type 1. A scroll arrow shows only when that
     * direction can scroll, and it blinks on even animCount values.
     */
    private void drawTextScreen(Graphics g) {
        int page = 0;
        if (screenState == 8) {
            page = 0;
        }
        if (screenState == 9) {
            page = 1;
        }
        drawMenuBackground(g, page);
        g.setColor(0x00FFFFFF);
        drawTextPage(g, 20, 40);
        if (canScrollUp() && (animCount % 2 == 0)) {
            g.setClip(85, 31, 7, 6);
            currentImage = imageBank.getFrame(411);
            g.drawImage(currentImage, 85, 31, 20);
        }
        if (canScrollDown() && (animCount % 2 == 0)) {
            g.setClip(85, 175, 7, 6);
            currentImage = imageBank.getFrame(411);
            g.drawImage(currentImage, 85, 170, 20);
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        currentImage = imageBank.getFrame(408);
        g.drawImage(currentImage, 0, 0, 20);
        currentImage = imageBank.getFrame(414);
        g.drawImage(currentImage,
                (canvasWidth - currentImage.getWidth()) / 2,
                190,
                20);
        // Two option sprites are always drawn, and all four when gameInProgress is set.
        // resetFlags sets that flag and updateStoryCleared clears it.
        int itemsToDraw = 2;
        if (gameInProgress) {
            itemsToDraw = 4;
        }
        for (int i = 0; i < itemsToDraw; i++) {
            currentImage = imageBank.getFrame(menuOptionSprites[i][0]);
            drawClippedImage(g,
                    currentImage,
                    menuOptionSprites[i][1],
                    menuOptionSprites[i][2],
                    menuOptionSprites[i][3],
                    menuOptionSprites[i][4],
                    menuOptionSprites[i][5],
                    menuOptionSprites[i][6]);
        }
        // Menu row at y 160: frame 413 centred with anchor 17, top and horizontal centre, then the
        // badge for menuIndex and an arrow on each side.
        int rowY = 160;
        currentImage = imageBank.getFrame(413);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(currentImage,
                canvasWidth / 2,
                rowY,
                17);
        // menuLabels runs parallel to menuItems and picks the badge row. For example, menuIndex 1
        // shows badge 4.
        drawMenuLabel(g,
                menuLabels[menuIndex],
                65,
                rowY + 5);
        int arrowY = rowY + 4;
        int leftArrowX = 23;
        int rightArrowX = 124;
        // The arrow on the pressed side is pushed outward by tick: ticks 0 to 3 give 0 to 3 px,
        // tick 4 gives 2, 5 gives 1 and 6 gives 0.
        if (arrowDirection == 1) {
            leftArrowX -= (tick < 4) ? tick : (6 - tick);
        } else if (arrowDirection == 2) {
            rightArrowX += (tick < 4) ? tick : (6 - tick);
        }
        // Both arrows come from frame 415 in a 28 px clip. The right one is drawn 28 px left of
        // its clip, so the image's second 28 px shows there.
        g.setClip(leftArrowX, arrowY, 28, 14);
        currentImage = imageBank.getFrame(415);
        g.drawImage(currentImage, leftArrowX, arrowY, 20);
        g.setClip(rightArrowX, arrowY, 28, 14);
        currentImage = imageBank.getFrame(415);
        g.drawImage(currentImage, rightArrowX - 28, arrowY, 20);
    }

    private void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        String text = "载入中.....";
        int textWidth = font.stringWidth(text);
        int baseX = (canvasWidth - textWidth) / 2;
        int baseY = (canvasHeight - 15) / 2;
        drawText(g, text, baseX, baseY, 38655, 15198183, 20);
        int barWidth = 90;
        int barHeight = 2;
        // The bar fills over 48 ticks with width 90 * (tick * 100 / 48) / 100, so tick 24 gives
        // 50%, or 45 px. Nested rounded rectangles in darker colours frame it.
        if (tick <= 48) {
            int[] bar = {baseX - 23, baseY + 40, barWidth * (tick * 100 / 48) / 100, barHeight};
            g.setColor(15194045);
            g.drawRoundRect(bar[0] - 6, bar[1] - 7, barWidth + 12, 16, 8, 8);
            g.setColor(2168914);
            g.fillRoundRect(bar[0] - 4, bar[1] - 5, bar[2] + 8, bar[3] + 10, 8, 8);
            g.setColor(3615099);
            g.fillRoundRect(bar[0] - 3, bar[1] - 4, bar[2] + 6, bar[3] + 8, 8, 8);
            g.setColor(6507982);
            g.fillRoundRect(bar[0] - 2, bar[1] - 3, bar[2] + 4, bar[3] + 6, 8, 8);
            g.setColor(8086007);
            g.fillRect(bar[0] - 1, bar[1] - 2, bar[2] + 2, bar[3] + 4);
            g.setColor(0x00FFFFFF);
            g.fillRect(bar[0], bar[1], bar[2], bar[3]);
        } else {
            // From tick 49 on, the same frame is drawn with the bar at its full 90 px.
            int[] bar = {baseX - 23, baseY + 40, barWidth, barHeight};
            g.setColor(15194045);
            g.drawRoundRect(bar[0] - 6, bar[1] - 7, barWidth + 12, 16, 8, 8);
            g.setColor(2168914);
            g.fillRoundRect(bar[0] - 4, bar[1] - 5, bar[2] + 8, bar[3] + 10, 8, 8);
            g.setColor(3615099);
            g.fillRoundRect(bar[0] - 3, bar[1] - 4, bar[2] + 6, bar[3] + 8, 8, 8);
            g.setColor(6507982);
            g.fillRoundRect(bar[0] - 2, bar[1] - 3, bar[2] + 4, bar[3] + 6, 8, 8);
            g.setColor(8086007);
            g.fillRect(bar[0] - 1, bar[1] - 2, bar[2] + 2, bar[3] + 4);
            g.setColor(0x00FFFFFF);
            g.fillRect(bar[0], bar[1], bar[2], bar[3]);
        }
    }

    /**
     * Draws a centred 128 by 35 question box, then a 20 px box in each bottom corner, yes on the
     * left and no on the right.
     */
    private void drawSoundQuestion(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int boxWidth = 128;
        int boxHeight = 35;
        int boxX = (canvasWidth - boxWidth) / 2;
        int boxY = (canvasHeight - boxHeight) / 2;
        g.setColor(6507982);
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
        g.setColor(15194045);
        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
        g.setColor(0x00FFFFFF);
        g.drawString("是否需要声音?", boxX + 23, boxY + 10, 20);
        int[] yesBox = {0, canvasHeight - 20, 20, 20};
        g.setColor(6507982);
        g.fillRoundRect(yesBox[0], yesBox[1], yesBox[2], yesBox[3], 8, 8);
        g.setColor(15194045);
        g.drawRoundRect(yesBox[0], yesBox[1], yesBox[2], yesBox[3], 8, 8);
        g.setColor(0x00FFFFFF);
        g.drawString("是", yesBox[0] + 4, yesBox[1] + 6, 20);
        int[] noBox = {canvasWidth - 20, canvasHeight - 20, 20, 20};
        g.setColor(6507982);
        g.fillRoundRect(noBox[0], noBox[1], noBox[2], noBox[3], 8, 8);
        g.setColor(15194045);
        g.drawRoundRect(noBox[0], noBox[1], noBox[2], noBox[3], 8, 8);
        g.setColor(0x00FFFFFF);
        g.drawString("否", noBox[0] + 4, noBox[1] + 6, 20);
    }

    private void drawSplash(Graphics g) {
        g.setColor(0x00DCDCDC);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
        currentImage = imageBank.getFrame(405);
        g.drawImage(currentImage, (canvasWidth - currentImage.getWidth()) / 2, canvasHeight - 20, 20);
        int logoY;
        // The logo drops in 16 px steps: y 0 at tick 0, 48 at tick 3, 64 at tick 4, then it rests
        // at y 61 from tick 5.
        if (tick < 5) {
            logoY = 64 - (4 - tick) * 16;
        } else {
            logoY = 61;
        }
        currentImage = imageBank.getFrame(403);
        g.drawImage(currentImage,
                (canvasWidth - currentImage.getWidth()) / 2,
                logoY,
                20);
        currentImage = imageBank.getFrame(403);
        int digitX = (canvasWidth - currentImage.getWidth()) / 2 + 54;
        int digitY = 64;
        int digitCode = 0;
        // From tick 6 a glyph from frame 404 is drawn beside the logo. The code holds the row in
        // the high nibble and the column in the low one, so 33 is row 2, column 1. Tick 9 raises
        // it 1 px, and after tick 11 it stays on 49.
        if (tick >= 6) {
            if (tick == 6) {
                digitCode = 0;
            } else if (tick == 7) {
                digitCode = 1;
            } else if (tick == 8) {
                digitCode = 16;
            } else if (tick == 9) {
                digitCode = 32;
                digitY--;
            } else if (tick == 10) {
                digitCode = 17;
            } else if (tick == 11) {
                digitCode = 33;
            } else if (tick > 11) {
                digitCode = 49;
            }
            drawDigitGlyph(g, (byte) digitCode, digitX, digitY);
        }
    }

    /**
     * From tick 11 the top 55 px band of the logo shows. The band below it is uncovered 10 px
     * wider each tick, clipped to 40 px high.
     */
    private void drawLogo(Graphics g) {
        currentImage = imageBank.getFrame(401);
        g.setClip(0,
                (canvasHeight - currentImage.getHeight()) / 2,
                canvasWidth,
                55);
        if (tick > 10) {
            g.drawImage(currentImage,
                    (canvasWidth - currentImage.getWidth()) / 2,
                    (canvasHeight - currentImage.getHeight()) / 2,
                    20);
        }
        g.setClip((canvasWidth - currentImage.getWidth()) / 2,
                (canvasHeight - currentImage.getHeight()) / 2 + 55,
                tick * 10,
                40);
        g.drawImage(currentImage,
                (canvasWidth - currentImage.getWidth()) / 2,
                (canvasHeight - currentImage.getHeight()) / 2,
                20);
    }

    private void clearScreen(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * 刷新绘图状态
     */
    private void drawStory(Graphics g) {
        // storyMode doubles as the draw mode through the MODE_ constants.
        if (storyMode == MODE_MESSAGE) {
            drawMessage(g);
        } else if (storyMode == MODE_DIALOGUE) {
            drawDialogue(g);
        } else if (storyMode == MODE_GAME) {
            drawGameLayers(g);
        } else if (storyMode == MODE_RESULT) {
            drawResultPanel(g);
        } else if (storyMode == MODE_SHOP) {
            drawShop(g);
        }
    }

    /**
     * Centres the current level title on black.
     */
    private void drawMessage(Graphics g) {
        tempText = messagePanel.getCurrentTitle();
        int textWidth = font.stringWidth(tempText);
        int textHeight = fontHeight;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        drawText(g,
                tempText,
                (canvasWidth - textWidth) / 2,
                (canvasHeight - textHeight) / 2);
    }

    private void drawDialogue(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // The layout index must be 0 or 1, because layoutRects, portraitRects, spriteOffsets and
        // textPanelPos each have exactly two rows.
        byte layoutIndex = textLayout.getFormatCode(3);
        currentImage = imageBank.getFrame(layoutRects[layoutIndex][0]);
        drawClippedImage(g,
                currentImage,
                layoutRects[layoutIndex][1],
                layoutRects[layoutIndex][2],
                layoutRects[layoutIndex][3],
                layoutRects[layoutIndex][4],
                layoutRects[layoutIndex][5],
                layoutRects[layoutIndex][6]);
        // high nibble selects the row, low nibble the column of the icon sheet
        byte portraitCode = player.getPortraitCode(textLayout.getFormatCode(0),
                textLayout.getFormatCode(2));
        // Example: code 0x12 gives row 1, column 2, so with 27 px cells the source is x 54, y 27.
        int cellHigh = portraitCode >> 4 & 0xf;
        int cellLow = portraitCode & 0xf;
        currentImage = imageBank.getFrame(111);
        drawClippedImage(g,
                currentImage,
                portraitRects[layoutIndex][0],
                portraitRects[layoutIndex][1],
                cellLow * portraitRects[layoutIndex][2],
                cellHigh * portraitRects[layoutIndex][3],
                portraitRects[layoutIndex][2],
                portraitRects[layoutIndex][3]);
        // The continue marker shows on two of every four animCount values, so it blinks.
        if (animCount % 4 <= 1) {
            currentImage = imageBank.getFrame(144);
            drawClippedImage(g,
                    currentImage,
                    spriteOffsets[layoutIndex][0],
                    spriteOffsets[layoutIndex][1],
                    0,
                    0,
                    13,
                    9);
        }
        drawTextList(g, textPanelPos[layoutIndex][0], textPanelPos[layoutIndex][1]);
    }

    /**
     * Draws four label and value rows from resultPanel over the back image, the label at x 34 and
     * the value at x 107.
     */
    private void drawResultPanel(Graphics g) {
        int labelX, valueX, baseY, lineHeight, i;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        currentImage = imageBank.getBackImage();
        g.drawImage(currentImage, 0, 0, 20);
        labelX = 34;
        valueX = 107;
        baseY = 56;
        lineHeight = fontHeight + 5;
        for (i = 0; i < 4; i++) {
            tempText = resultPanel.getLabel(i);
            drawText(g, tempText, labelX, baseY + i * lineHeight);
            tempText = resultPanel.getValue(i);
            drawText(g, tempText, valueX, baseY + i * lineHeight);
        }
    }

    private void drawShop(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        currentImage = imageBank.getOverlayImage();
        g.drawImage(currentImage, 0, 0, 20);
        // Coin total at x 80, y 31.
        drawNumberCentered(g, shop.getCoins(), 80, 31);
        // selection cursor
        int x, y, w, h;
        int cursorStep = 31;
        int selected = shop.getSelected();
        // The cursor moves 31 px per selected item, starting from shopCursorBase.
        x = shopCursorBase[0] + selected * cursorStep;
        y = shopCursorBase[1];
        g.setClip(x, y, 21, 21);
        currentImage = imageBank.getFrame(114);
        g.drawImage(currentImage, x, y, 20);
        int len = shopMarkers.length;
        for (int i = 0; i < len; i++) {
            // Marker positions are relative to shopCursorBase. Fields 3 and 4 shift the source
            // image inside the clip.
            x = shopCursorBase[0] + shopMarkers[i][1];
            y = shopCursorBase[1] + shopMarkers[i][2];
            w = shopMarkers[i][5];
            h = shopMarkers[i][6];
            g.setClip(x, y, w, h);
            currentImage = imageBank.getFrame(shopMarkers[i][0]);
            g.drawImage(currentImage,
                    x - shopMarkers[i][3],
                    y - shopMarkers[i][4],
                    20);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        // item counts
        for (int i = 0; i < 4; i++) {
            // Column i shows item i - 1, with column 0 showing item 3, so the columns read 3, 0,
            // 1, 2. Counts of two or three digits start 4 or 8 px further left.
            int countX = 46 + 24 * i;
            int countY = 174;
            int itemIndex = i - 1;
            if (itemIndex < 0) {
                itemIndex = 3;
            }
            if (shop.getCount(itemIndex) >= 100) {
                countX -= 8;
            } else if (shop.getCount(itemIndex) >= 10) {
                countX -= 4;
            }
            drawNumberCentered(g, shop.getCount(itemIndex), countX, countY);
        }
        drawTextList(g, 34, 83);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (shop.isConfirmed()) {
            // (selected + 1) % 4 maps the item to its column by the same rotation: item 3 lands in
            // column 0 and item 0 in column 1.
            int iconSlot = (shop.getSelected() + 1) % 4;
            // For the first 8 ticks the item moves along its path in shopPaths. Each path has
            // exactly 8 points, so ticks below 8 stay in range. From tick 8 on, frames from 274
            // upward play over the count slot.
            if (shop.getTicks() < 8) {
                switch (shop.getSelected()) {
                    case 0:
                        currentImage = imageBank.getFrame(137);
                        break;
                    case 1:
                        currentImage = imageBank.getFrame(138);
                        break;
                    case 2:
                        currentImage = imageBank.getFrame(139);
                        break;
                    case 3:
                        currentImage = imageBank.getFrame(135);
                        break;
                    default:
                        break;
                }
                g.drawImage(currentImage,
                        shopPaths[shop.getSelected()][shop.getTicks()][0],
                        shopPaths[shop.getSelected()][shop.getTicks()][1], 20);
            } else {
                // Tick 8 shows frame 274, tick 9 frame 275, and so on.
                currentImage = imageBank.getFrame(274 + shop.getTicks() - 8);
                g.drawImage(currentImage,
                        shopIconPos[iconSlot][0], shopIconPos[iconSlot][1],
                        20);
            }
        }
    }

    /**
     * The challenge screen, 7, draws the same layers as story play.
     */
    private void drawChallenge(Graphics g) {
        drawGameLayers(g);
    }

    /**
     * Draws the background buffer and the HUD over the whole canvas. Blocks, ores, the driller,
     * the item sprite and the end panels are then clipped to the 120 by 173 play window at 28,35.
     */
    private void drawGameLayers(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        drawBackground(g);
        if (showHud) {
            drawHud(g);
        }
        g.setClip(28, 35, 120, 173);
        if (showBlocks) {
            // drawBlocks runs only while showBlocks is set, which '#' toggles. Ores follow
            // showOres, which '3' toggles.
            drawBlocks(g);
        }
        if (showOres) {
            drawOres(g);
        }
        drawDriller(g);
        drawItemSprite(g);
        drawGameOverPanel(g);
        drawStoryClearedPanel(g);
        if (showDebugInfo) {
            drawDebugInfo(g);
        }
    }

    /**
     * FPS is 1000 / frameDelta, so frames 40 ms apart show 25, and the line is skipped when the
     * delta is 0. The loop delay is drawn one line below the role status.
     */
    private void drawDebugInfo(Graphics g) {
        int x = 10;
        int y = 24;
        int lineHeight = fontHeight + 3;
        long frameDelta = frameTime - lastFrameTime;
        g.setColor(0xFFFF00);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        String s = "[Game Time] ";
        String[] units = new String[]{"h", "m", "s", "ms"};
        for (int i = 0; i < 4; i++) {
            s = s + player.getTimeUnit(i) + units[i] + " ";
        }
        g.drawString(s, x, y, 20);
        y += lineHeight;
        g.drawString("[Map Position] " + player.getRowsDescended(), x, y, 20);
        y += lineHeight;
        if (frameDelta != 0L) {
            g.drawString("[FPS] " + 1000L / frameDelta, x, y, 20);
        }
        y += lineHeight;
        g.drawString("[Role Position]Row: " + player.getRow() + " Column: "
                + player.getColumn(), x, y, 20);
        y += lineHeight;
        g.drawString("[Role Status] " + player.getStatusName(player.getPlayerState()), x, y, 20);
        g.drawString("[Sleep Time] " + gameThread.tickDelay, x, y + lineHeight, 20);
    }

    private void drawBackground(Graphics g) {
        g.drawImage(imageBank.getFrameBuffer(), 0, 0, 20);
    }

    /**
     * Draws the active item at the player's sprite position, but only while the player is
     * animating.
     */
    private void drawItemSprite(Graphics g) {
        if (!player.isAnimating()) {
            return;
        }
        int spriteX = player.getSpritePos(0);
        int spriteY = player.getSpritePos(1);
        drawSpriteAt(g, player.getActiveItem(), spriteX, spriteY, false);
    }

    /**
     * Centres frame 423 while gameOverShown is set, storing its size and position in the shared
     * panel fields.
     */
    private void drawGameOverPanel(Graphics g) {
        if (!isGameOverShown()) {
            return;
        }
        currentImage = imageBank.getFrame(423);
        panelWidth = currentImage.getWidth();
        panelHeight = currentImage.getHeight();
        panelX = (canvasWidth - panelWidth) / 2;
        panelY = (canvasHeight - panelHeight) / 2;
        g.drawImage(currentImage, panelX, panelY, 20);
    }

    /**
     * Centres frame 416 while storyCleared is set, using the same shared panel fields.
     */
    private void drawStoryClearedPanel(Graphics g) {
        if (!isStoryCleared()) {
            return;
        }
        currentImage = imageBank.getFrame(416);
        panelWidth = currentImage.getWidth();
        panelHeight = currentImage.getHeight();
        panelX = (canvasWidth - panelWidth) / 2;
        panelY = (canvasHeight - panelHeight) / 2;
        g.drawImage(currentImage, panelX, panelY, 20);
    }

    /**
     * Draws the depth, then an icon for each item that isActiveItem reports and a count for every
     * item, then the two timer bars.
     */
    private void drawHud(Graphics g) {
        drawNumber(g, player.getDepth(), hudNumberPos[1][0], hudNumberPos[1][1]);
        // Entries come in pairs: the even entry places the item icon and the odd entry places its
        // number. Ten rows give 5 counts.
        int len = hudPositions.length / 2;
        for (int i = 0; i < len; i++) {
            if (player.isActiveItem(i)) {
                drawSpriteAt(g, i, hudPositions[2 * i][0], hudPositions[2 * i][1], true);
            }
            int countX = hudPositions[2 * i + 1][0];
            int countY = hudPositions[2 * i + 1][1];
            // For the first three items, a value of two digits starts 4 px further left.
            if (i < 3 && player.getItemCount(i) > 9) {
                countX -= 4;
            }
            drawNumberCentered(g, player.getItemCount(i), countX, countY);
        }
        // When trigger 1 is on, the left bar shows what remains of counter 1 out of 127: counter
        // 64 gives 64 * 27 / 127 = 13, so 14 px stay visible.
        if (player.getTrigger(1) == 1) {
            currentImage = imageBank.getFrame(118);
            panelWidth = player.getCounter(1) * barLeftRect[2] / 127;
            panelWidth = barLeftRect[2] - panelWidth;
            g.setClip(barLeftRect[0], barLeftRect[1], panelWidth, barLeftRect[3]);
            g.drawImage(currentImage, barLeftRect[0], barLeftRect[1], 20);
            // The tick cell switches every two counter steps.
            drawProgressTick(g, player.getCounter(1) % 4 < 2 ? 0 : 1,
                    barLeftRect[0], barLeftRect[1]);
        }
        if (player.getTrigger(2) == 1) {
            currentImage = imageBank.getFrame(118);
            panelWidth = player.getCounter(2) * barRightRect[2] / 127;
            panelWidth = barRightRect[2] - panelWidth;
            g.setClip(barRightRect[0], barRightRect[1], panelWidth, barRightRect[3]);
            // The right bar draws frame 118 one bar width to the left, so the image's second 27 px
            // section shows in its clip.
            g.drawImage(currentImage, barRightRect[0] - barRightRect[2], barRightRect[1], 20);
            drawProgressTick(g, player.getCounter(2) % 4 < 2 ? 0 : 1,
                    barRightRect[0], barRightRect[1]);
        }
    }

    /**
     * Rows live in a ring of 100. This draws the rows after the top one, canvasHeight / 20 + 1 of
     * them, so at 208 px it draws top + 1 to top + 11. In the first pass, cells with field 3 other
     * than 3 draw their tile. In the second, cells with field 3 equal to 3 draw icon frames at
     * negative offsets, over what the first pass drew.
     */
    private void drawBlocks(Graphics g) {
        int startRow = player.getRowsDescended() % 100;
        int endRow = startRow + canvasHeight / 20 + 2;
        for (int k = startRow + 1; k < endRow; k++) {
            int rowIdx = k % 100;
            for (int i = 0; i < 6; i++) {
                int blockId = player.getGrid(rowIdx, i);
                if (blockId != -1 && player.getCell(blockId, 3) != 3) {
                    int blockType = player.getCell(blockId, 0);
                    if (blockType != 0) {
                        int tileSprite;
                        // Type 5 takes its frame from the sprite for the cell's field 6. Other
                        // types use the tile for their type.
                        if (blockType == 5) {
                            tileSprite = player.getSprite(player.getCell(blockId, 6));
                        } else {
                            tileSprite = player.getTileId(blockType);
                        }
                        int cellX = player.getCell(blockId, 1);
                        int cellY = player.getCell(blockId, 2);
                        currentImage = imageBank.getFrame(tileSprite);
                        g.drawImage(currentImage,
                                player.getBoardX() + cellX + i * 20,
                                player.getFallOffset() + cellY + (k - startRow) * 20,
                                20);
                    }
                }
            }
        }
        for (int k = startRow + 1; k < endRow; k++) {
            int rowIdx = k % 100;
            for (int i = 0; i < 6; i++) {
                int blockId = player.getGrid(rowIdx, i);
                if (blockId != -1) {
                    int blockType = player.getCell(blockId, 0);
                    if (blockType != 0 && player.getCell(blockId, 3) == 3) {
                        int iconId = player.getIconId(blockType);
                        // Type 5 switches between two frames once field 4 passes 1. Other types
                        // use field 4 directly as the frame offset.
                        if (blockType == 5) {
                            int frameIndex = player.getCell(blockId, 4) <= 1 ? 0 : 1;
                            currentImage = imageBank.getFrame(iconId + frameIndex);
                            g.drawImage(currentImage,
                                    player.getBoardX() + i * 20 - 5,
                                    player.getFallOffset() + (k - startRow) * 20 - 5,
                                    20);
                        } else {
                            int frameIndex = player.getCell(blockId, 4);
                            currentImage = imageBank.getFrame(iconId + frameIndex);
                            g.drawImage(currentImage,
                                    player.getBoardX() + i * 20 - 17,
                                    player.getFallOffset() + (k - startRow) * 20 - 14,
                                    20);
                        }
                    }
                }
            }
        }
    }

    /**
     * The neighbour mask holds two edge offsets. The high nibble adds a frame drawn 16 px right of
     * the cell and the low nibble one drawn 16 px below it, and a nibble of 0 draws nothing.
     * Example: mask 0x21 draws tile + 2 to the right and tile + 1 below.
     */
    private void drawOres(Graphics g) {
        int topRow, i, l, mask, edge, blockId, tileId;
        topRow = player.getRowsDescended();
        // Only 12 visible rows and 6 columns are checked. Visible row i maps to grid row
        // (rowsDescended + i) % 100.
        for (i = 0; i < 12; i++) {
            for (l = 0; l < 6; l++) {
                mask = player.getNeighborMask(i, l);
                if (mask != 0) {
                    edge = mask >> 4 & 0xf;
                    blockId = player.getGrid((topRow + i) % 100, l);
                    tileId = player.getTileId(player.getCell(blockId, 0));
                    int cellX = player.getCell(blockId, 1);
                    int cellY = player.getCell(blockId, 2);
                    if (edge != 0) {
                        tileId = tileId + edge;
                        currentImage = imageBank.getFrame(tileId);
                        g.drawImage(currentImage,
                                player.getBoardX() + cellX + l * 20 + 16,
                                player.getFallOffset() + cellY + i * 20,
                                20);
                    }
                }
            }
        }
        for (i = 0; i < 12; i++) {
            for (l = 0; l < 6; l++) {
                mask = player.getNeighborMask(i, l);
                if (mask != 0) {
                    edge = mask & 0xf;
                    blockId = player.getGrid((topRow + i) % 100, l);
                    tileId = player.getTileId(player.getCell(blockId, 0));
                    int cellX = player.getCell(blockId, 1);
                    int cellY = player.getCell(blockId, 2);
                    if (edge != 0) {
                        tileId = tileId + edge;
                        currentImage = imageBank.getFrame(tileId);
                        g.drawImage(currentImage,
                                player.getBoardX() + cellX + l * 20,
                                player.getFallOffset() + cellY + i * 20 + 16,
                                20);
                    }
                }
            }
        }
    }

    private void drawDriller(Graphics g) {
        // The grid is a ring of 100 rows, and getRowsDescended() gives the top visible row. When the
        // player's row has wrapped past 99 but the top row has not, 100 is added so the screen row
        // stays non-negative. For example, topRow 98 and row 2 give 102 - 98 = 4 rows below the
        // top.
        int topRow = player.getRowsDescended() % 100;
        int row = player.getRow() % 100;
        if (row < topRow) {
            row += 100;
        }
        int playerIndex = player.getPlayerIndex();
        int offsetX = player.getCell(playerIndex, 1);
        int offsetY = player.getCell(playerIndex, 2);
        int action = player.getCell(playerIndex, 3);
        // Screen position is the board origin x 28, y -12, plus the cell's offsets and 20 px per
        // column and row.
        int spriteX = 28 + offsetX + player.getColumn() * 20;
        int spriteY = -12 + offsetY + (row - topRow) * 20;
        int baseFrame;
        // Trigger 0 switches to the other frame set, 11 or 29 for action 6, and moves the sprite 1
        // px up and left.
        if (player.getTrigger(0) == 1) {
            if (action == 6) {
                baseFrame = 29;
            } else {
                baseFrame = 11;
            }
            spriteX--;
            spriteY--;
        } else if (action == 6) {
            baseFrame = 21;
        } else {
            baseFrame = 1;
        }
        int frame;
        // Frames are laid out five per row, frame = base + 5 * row + column, with row and column
        // taken from the direction code's nibbles unless the action overrides them. Action 6 steps
        // 4 px in the facing direction on phase 1 and uses base + 4 * phase + direction - 1.
        if (action == 6) {
            int shift = player.getCell(playerIndex, 4) == 1 ? 4 : 0;
            if (player.getDirection() == 1) {
                spriteY -= shift;
            } else if (player.getDirection() == 2) {
                spriteY += shift;
            } else if (player.getDirection() == 3) {
                spriteX -= shift;
            } else if (player.getDirection() == 4) {
                spriteX += shift;
            }
            frame = baseFrame + (4 * (shift == 4 ? 1 : 0) + (player.getDirection() - 1));
        } else if (action == 7) {
            frame = baseFrame + (5 * (player.getCell(playerIndex, 4) % 2 == 0 ? 0 : 1)
                    + (player.getDirectionCode() & 0xf));
        } else if (action == 3) {
            player.getCell(playerIndex, 4);
            frame = baseFrame + (5 * 1 + 3);
        } else if (action != 2 && action != 8) {
            frame = baseFrame + (5 * ((player.getDirectionCode() >> 4) & 0xf)
                    + (player.getDirectionCode() & 0xf));
        } else {
            // For actions 2 and 8, in the first two of every four phase values the frame is forced
            // to column 4: row 1 when facing direction 4, row 0 otherwise.
            int frameRow = (player.getDirectionCode() >> 4) & 0xf;
            int frameCol = player.getDirectionCode() & 0xf;
            if (player.getCell(player.getPlayerIndex(), 4) % 4 < 2) {
                if (player.getDirection() == 4) {
                    frameRow = 1;
                    frameCol = 4;
                } else {
                    frameRow = 0;
                    frameCol = 4;
                }
            }
            frame = baseFrame + (5 * frameRow + frameCol);
        }
        currentImage = imageBank.getFrame(frame);
        g.drawImage(currentImage, spriteX, spriteY, 20);
    }

    /**
     * transitionState 3 closes the screen as wipeProgress rises, 1 opens it, and 2 is solid black.
     * wipeType 8 draws nothing.
     */
    public void drawTransition(Graphics g) {
        int i, j;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        if (transitionState == 3) {
            if (wipeType == 0) {
                // Type 0 draws one black bar per 8 px column, wipeProgress px wide, so the screen
                // is covered at progress 8.
                for (j = 0; j < canvasWidth / 8; j++) {
                    g.fillRect(j * 8, 0, wipeProgress, canvasHeight);
                }
            } else if (wipeType == 1) {
                // Type 1 draws a 7 by 7 grid of squares 32 px apart. Column i starts i steps late,
                // so the squares grow from left to right.
                for (i = 0; i < 7; i++) {
                    for (j = 0; j < 7; j++) {
                        drawSquareAt(g,
                                16 + i * 32,
                                16 + j * 32,
                                -i + wipeProgress);
                    }
                }
            } else if (wipeType == 2) {
                // Type 2 draws rounded squares on a 16 px grid, sized wipeProgress - j - i, so
                // they grow in from the top-left corner one diagonal at a time.
                for (j = 0; j < wipeProgress; j++) {
                    for (i = 0; i < wipeProgress; i++) {
                        g.fillRoundRect((j << 4) - (wipeProgress - j - i >> 1),
                                (i << 4) - (wipeProgress - j - i >> 1),
                                wipeProgress - j - i,
                                wipeProgress - j - i,
                                8,
                                8);
                    }
                }
            } else if (wipeType == 3) {
                drawDiamondWipe(g, 0);
            } else if (wipeType == 4) {
                drawSquareWipe(g, 0);
            } else if (wipeType == 5) {
                drawLineWipe(g, 0);
            } else if (wipeType == 6) {
                drawStripeWipeDark(g, 0);
            } else if (wipeType == 7) {
                drawStripeWipe(g, 0);
            } else if (wipeType == 8) {
            }
        } else if (transitionState == 2) {
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        } else if (transitionState == 1) {
            if (wipeType == 0) {
                // Opening type 0 narrows each bar to 8 - wipeProgress px.
                for (j = 0; j < canvasWidth / 8; j++) {
                    g.fillRect(j * 8,
                            0,
                            8 - wipeProgress,
                            canvasHeight);
                }
            } else if (wipeType == 1) {
                for (i = 0; i < 7; i++) {
                    for (j = 0; j < 7; j++) {
                        drawSquareAt(g,
                                16 + i * 32,
                                16 + j * 32,
                                3 + i - wipeProgress);
                    }
                }
            } else if (wipeType == 2) {
                // Opening type 2 mirrors the closing one from the bottom-right corner, using 33 -
                // wipeProgress as the size.
                for (j = 0; j < 33 - wipeProgress; j++) {
                    for (i = 0; i < 33 - wipeProgress; i++) {
                        g.fillRoundRect(canvasWidth - (j << 4) - (33 - wipeProgress - j - i >> 1),
                                canvasHeight - (i << 4) - (33 - wipeProgress - j - i >> 1),
                                33 - wipeProgress - j - i,
                                33 - wipeProgress - j - i,
                                8,
                                8);
                    }
                }
            } else if (wipeType == 3) {
                drawDiamondWipe(g, 1);
            } else if (wipeType == 4) {
                drawSquareWipe(g, 1);
            } else if (wipeType == 5) {
                drawLineWipe(g, 1);
            } else if (wipeType == 6) {
                drawStripeWipeDark(g, 1);
            } else if (wipeType == 7) {
                drawStripeWipe(g, 1);
            } else if (wipeType == 8) {
            }
        }
    }

    /**
     * Negative progress draws nothing and values above 3 are clamped, so the half side is 4, 8, 12
     * or 16 px. At 16, squares 32 px apart meet.
     */
    void drawSquareAt(Graphics g, int squareX, int squareY, int wipeProgress) {
        if (wipeProgress < 0) {
            return;
        }
        if (wipeProgress > 3) {
            wipeProgress = 3;
        }
        int squareSize = (wipeProgress + 1) * 4;
        g.fillRect(squareX - squareSize, squareY - squareSize, squareSize * 2, squareSize * 2);
    }

    /**
     * Direction 0 moves black borders inward 5 px across and 6 px down per step. Direction 1 grows
     * a window outward from the centre at the same rates. Red and green lines edge the window.
     */
    void drawDiamondWipe(Graphics g, int direction) {
        int x, y, x2, y2;
        if (direction == 0) {
            x = 5 * wipeProgress;
            y = 6 * wipeProgress;
            x2 = canvasWidth - 5 * wipeProgress;
            y2 = canvasHeight - 6 * wipeProgress;
        } else {
            x = canvasWidth / 2 - 5 * wipeProgress;
            y = canvasHeight / 2 - 6 * wipeProgress;
            x2 = canvasWidth / 2 + 5 * wipeProgress;
            y2 = canvasHeight / 2 + 6 * wipeProgress;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, x, canvasHeight);
        g.fillRect(0, 0, canvasWidth, y);
        g.fillRect(x2, 0, x, canvasHeight);
        g.fillRect(0, y2, canvasWidth, y);
        g.setColor(0x00FF0000);
        g.drawLine(0, y2, x2, y2);
        g.drawLine(x, 0, x, y2);
        g.drawLine(x, y, canvasWidth, y);
        g.drawLine(x2, y, x2, canvasHeight);
        g.setColor(0x0000FF00);
        g.drawLine(0, y2 + 1, x2, y2 + 1);
        g.drawLine(x - 1, 0, x - 1, y2);
        g.drawLine(x, y - 1, canvasWidth, y - 1);
        g.drawLine(x2 + 1, y, x2 + 1, canvasHeight);
    }

    /**
     * Works like drawDiamondWipe but also fills bands along the horizontal and vertical centre
     * lines, so the screen splits into four windows. Direction 1 starts each window from its
     * quarter point.
     */
    void drawSquareWipe(Graphics g, int direction) {
        int x, y;
        if (direction == 0) {
            x = 5 * wipeProgress;
            y = 6 * wipeProgress;
        } else {
            x = canvasWidth / 4 - 5 * wipeProgress;
            y = canvasHeight / 4 - 6 * wipeProgress;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, x, canvasHeight);
        g.fillRect(0, 0, canvasWidth, y);
        g.fillRect(canvasWidth / 2 - x, 0, 2 * x, canvasHeight);
        g.fillRect(canvasWidth - x, 0, x, canvasHeight);
        g.fillRect(0, canvasHeight / 2 - y, canvasWidth, 2 * y);
        g.fillRect(0, canvasHeight - y, canvasWidth, y);
        g.setColor(0x00FF0000);
        g.drawLine(0, canvasHeight / 2 - y, canvasWidth / 2 - x, canvasHeight / 2 - y);
        g.drawLine(x, 0, x, canvasHeight / 2 - y);
        g.drawLine(x, y, canvasWidth - x, y);
        g.drawLine(canvasWidth / 2 - x, y, canvasWidth / 2 - x, canvasHeight - y);
        g.drawLine(canvasWidth / 2 + x, y, canvasWidth / 2 + x, canvasHeight - y);
        g.drawLine(canvasWidth - x, 0, canvasWidth - x, canvasHeight / 2 - y);
        g.drawLine(canvasWidth / 2 + x, canvasHeight / 2 - y, canvasWidth, canvasHeight / 2 - y);
        g.drawLine(0, canvasHeight / 2 + y, canvasWidth / 2 - x, canvasHeight / 2 + y);
        g.drawLine(x, canvasHeight / 2 + y, x, canvasHeight);
        g.drawLine(x, canvasHeight - y, canvasWidth - x, canvasHeight - y);
        g.drawLine(canvasWidth - x, canvasHeight / 2 + y, canvasWidth - x, canvasHeight);
        g.drawLine(canvasWidth / 2 + x, canvasHeight / 2 + y, canvasWidth, canvasHeight / 2 + y);
    }

    /**
     * Eight vertical stripes, each canvasWidth / 8 wide, and stripe i starts 2i steps late. When
     * closing, each stripe grows 1 px per step from its left edge and darkens by 12 per step;
     * after 22 steps it is black across its full width. Example: at progress 10, stripe 0 is 10 px
     * wide at grey 135 and stripe 5 has not yet started.
     */
    public void drawStripeWipe(Graphics g, int direction) {
        int red[] = new int[8];
        int green[] = new int[8];
        int blue[] = new int[8];
        int StartXIs[] = new int[8];
        int StripeWidthIs[] = new int[8];
        int StripeWidth = canvasWidth / 8;
        int k;
        int i;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (direction == 0) {
            for (k = 0; k < 8; k++) {
                StartXIs[k] = k * 2;
            }
            for (i = 0; i < 8; i++) {
                if (wipeProgress - StartXIs[i] > 0) {
                    if (wipeProgress - StartXIs[i] < 22) {
                        red[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        green[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        blue[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        StripeWidthIs[i] = wipeProgress - StartXIs[i];
                    } else if (wipeProgress - StartXIs[i] >= 22) {
                        red[i] = 0;
                        green[i] = 0;
                        blue[i] = 0;
                        StripeWidthIs[i] = StripeWidth;
                    }
                    g.setColor(red[i], green[i], blue[i]);
                    g.fillRect(StripeWidth * i, 0, StripeWidthIs[i], canvasHeight);
                }
            }
        } else {
            for (k = 0; k < 8; k++) {
                StartXIs[k] = k * 2;
            }
            // Opening starts from solid black. Each started stripe then lightens while its filled
            // part shrinks by 1 px per step from the left, and stripes not yet started stay black.
            if (wipeProgress == 0) {
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
            for (i = 0; i < 8; i++) {
                if (wipeProgress - StartXIs[i] > 0) {
                    if (wipeProgress - StartXIs[i] < 22) {
                        red[i] = (wipeProgress - StartXIs[i]) * 12;
                        green[i] = (wipeProgress - StartXIs[i]) * 12;
                        blue[i] = (wipeProgress - StartXIs[i]) * 12;
                        StripeWidthIs[i] = StripeWidth - (wipeProgress - StartXIs[i]);
                    } else if (wipeProgress - StartXIs[i] >= 22) {
                        red[i] = 255;
                        green[i] = 255;
                        blue[i] = 255;
                        StripeWidthIs[i] = 0;
                    }
                    g.setColor(red[i], green[i], blue[i]);
                    g.fillRect(StripeWidth * i + (wipeProgress - StartXIs[i]), 0, StripeWidthIs[i], canvasHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(StripeWidth * i, 0, StripeWidth, canvasHeight);
                }
            }
        }
    }

    /**
     * Closing matches drawStripeWipe. Opening plays the closing animation backwards by using 32 -
     * wipeProgress in place of wipeProgress.
     */
    public void drawStripeWipeDark(Graphics g, int direction) {
        int red[] = new int[8];
        int green[] = new int[8];
        int blue[] = new int[8];
        int StartXIs[] = new int[8];
        int StripeWidthIs[] = new int[8];
        int StripeWidth = canvasWidth / 8;
        int i, k;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (direction == 0) {
            for (k = 0; k < 8; k++) {
                StartXIs[k] = k * 2;
            }
            for (i = 0; i < 8; i++) {
                if (wipeProgress - StartXIs[i] > 0) {
                    if (wipeProgress - StartXIs[i] < 22) {
                        red[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        green[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        blue[i] = 255 - (wipeProgress - StartXIs[i]) * 12;
                        StripeWidthIs[i] = wipeProgress - StartXIs[i];
                    } else if (wipeProgress - StartXIs[i] >= 22) {
                        red[i] = 0;
                        green[i] = 0;
                        blue[i] = 0;
                        StripeWidthIs[i] = StripeWidth;
                    }
                    g.setColor(red[i], green[i], blue[i]);
                    g.fillRect(StripeWidth * i, 0, StripeWidthIs[i], canvasHeight);
                }
            }
        } else {
            for (k = 0; k < 8; k++) {
                StartXIs[k] = k * 2;
            }
            for (i = 0; i < 8; i++) {
                if (32 - wipeProgress - StartXIs[i] > 0) {
                    if (32 - wipeProgress - StartXIs[i] < 22) {
                        red[i] = 255 - (32 - wipeProgress - StartXIs[i]) * 12;
                        green[i] = 255 - (32 - wipeProgress - StartXIs[i]) * 12;
                        blue[i] = 255 - (32 - wipeProgress - StartXIs[i]) * 12;
                        StripeWidthIs[i] = 32 - wipeProgress - StartXIs[i];
                    } else if (32 - wipeProgress - StartXIs[i] >= 22) {
                        red[i] = 0;
                        green[i] = 0;
                        blue[i] = 0;
                        StripeWidthIs[i] = StripeWidth;
                    }
                    g.setColor(red[i], green[i], blue[i]);
                    g.fillRect(StripeWidth * i, 0, StripeWidthIs[i], canvasHeight);
                }
            }
        }
    }

    /**
     * Closing has two phases. Steps 0 to 7 close black from both sides in steps of canvasWidth /
     * 16. Steps 8 to 15 fill the screen and draw one line through the centre, its horizontal
     * spread taken from int_r_col[step - 8] times half the height over 1000. Opening grows a gap
     * from the middle row by canvasHeight / 2 / 16 px per step.
     */
    public void drawLineWipe(Graphics g, int direction) {
        int i;
        int int_wipe_S1;
        int int_wipe_S2;
        int int_width = canvasWidth / 2;
        int x1, x2, x3, x4, y1, y2, y3, y4;
        int[] int_r_col = new int[]{198, 414, 668, 1000, 1496, 2414, 5027, 99999999};
        if (direction == 0) {
            if (wipeProgress < 8) {
                int_wipe_S1 = wipeProgress + 1;
                // Example: width 176 gives 88 / 8 = 11, so step 0 covers 11 px from each side.
                int_wipe_S2 = int_width / 8;
                x1 = int_wipe_S1 * int_wipe_S2;
                y1 = 0;
                x2 = x1;
                y2 = canvasHeight;
                x3 = canvasWidth - x1;
                y3 = y1;
                x4 = x3;
                y4 = y2;
                g.fillRect(0, 0, x1, canvasHeight);
                g.fillRect(x3, y3, canvasWidth - x4, canvasHeight);
                g.setColor(0xFF00FF);
                g.drawLine(x1, y1, x2, y2);
                g.drawLine(x3, y3, x4, y4);
            } else if (wipeProgress >= 8 && wipeProgress < 16) {
                i = wipeProgress - 8;
                int_wipe_S1 = int_r_col[i] * (canvasHeight / 2) / 1000;
                x1 = canvasWidth / 2 - int_wipe_S1;
                y1 = 0;
                x2 = canvasWidth / 2 + int_wipe_S1;
                y2 = canvasHeight;
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xFF00FF);
                g.drawLine(x1, y1, x2, y2);
            }
        } else {
            x1 = 0;
            x3 = 0;
            x2 = canvasWidth;
            x4 = canvasWidth;
            y1 = canvasHeight / 2 - (canvasHeight / 2 / 16) * wipeProgress;
            y2 = y1;
            y3 = canvasHeight / 2 + (canvasHeight / 2 / 16) * wipeProgress;
            y4 = y3;
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.fillRect(0, 0, canvasWidth, y1);
            g.fillRect(0, y3, canvasWidth, y1);
            g.setColor(0xFF00FF);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x3, y3, x4, y4);
        }
    }

    /**
     * Draws the visible page of textLayout, from its position for up to getStep lines, fontHeight
     * + 3 px apart.
     */
    private void drawTextList(Graphics g, int offX, int offY) {
        int linePos = textLayout.getPosition();
        int step = textLayout.getStep();
        int lineTotal = textLayout.getLineCount();
        int endLine = linePos + step >= lineTotal ? lineTotal : linePos + step;
        int lineHeight = fontHeight + 3;
        for (int j = linePos; j < endLine; j++) {
            tempText = textLayout.getLine(j);
            drawText(g, tempText, offX, offY + (j - linePos) * lineHeight);
        }
    }

    /**
     * Frame 404 holds 8 by 9 px cells. Code 16 selects row 1, column 0, at source y 9.
     */
    private void drawDigitGlyph(Graphics g, byte code, int destX, int destY) {
        int rows = code >> 4 & 0xf;
        int cols = code & 0xf;
        int cellWidth = 8;
        int cellHeight = 9;
        currentImage = imageBank.getFrame(404);
        drawClippedImage(g, currentImage, destX, destY,
                cols * cellWidth, rows * cellHeight,
                cellWidth, cellHeight);
    }

    /**
     * Shows only the region whose top-left is srcX,srcY in the source image, by clipping to the
     * destination and moving the image back by the source offset. The clip stays set after the
     * call.
     */
    private void drawClippedImage(Graphics g, Image sourceImage, int destX, int destY,
            int srcX, int srcY, int regionWidth, int regionHeight) {
        g.setClip(destX, destY, regionWidth, regionHeight);
        g.drawImage(sourceImage, destX - srcX, destY - srcY, 20);
    }

    // draws the value as exactly five digits, with leading zeros
    private void drawNumber(Graphics g, int value, int destX, int destY) {
        int remaining = value;
        int digitCount = 5;
        int[] digits = new int[digitCount];
        // Fills digits from the right. Values above 99999 lose their high digits, so 123456 shows
        // 23456.
        for (int i = digitCount - 1; i >= 0; i--) {
            int digit = remaining % 10;
            remaining /= 10;
            digits[i] = digit;
        }
        int digitWidth = 8;
        for (int i = 0; i < digits.length; i++) {
            drawDigit(g, digits[i], destX + i * digitWidth, destY);
        }
    }

    /**
     * Counts the digits first, and the do loop makes 0 count as one digit. Digits are drawn
     * left-aligned from destX, so callers shift wider numbers left themselves.
     */
    private void drawNumberCentered(Graphics g, int value, int destX, int destY) {
        int remaining = value;
        int digitCount = 0;
        do {
            digitCount++;
            remaining /= 10;
        } while (remaining > 0);
        remaining = value;
        int[] digits = new int[digitCount];
        for (int i = digitCount - 1; i >= 0; i--) {
            int digit = remaining % 10;
            remaining /= 10;
            digits[i] = digit;
        }
        int digitWidth = 8;
        for (int i = 0; i < digits.length; i++) {
            drawDigit(g, digits[i], destX + i * digitWidth, destY);
        }
    }

    /**
     * Digit frames start at 125, one for each digit 0 to 9.
     */
    private void drawDigit(Graphics g, int digit, int destX, int destY) {
        currentImage = imageBank.getFrame(125 + digit);
        g.drawImage(currentImage, destX, destY, 20);
    }

    /**
     * Frame 119 holds 27 px wide cells, and frameIndex picks which one shows in the 27 by 6 clip.
     */
    private void drawProgressTick(Graphics g, int frameIndex, int destX, int destY) {
        currentImage = imageBank.getFrame(119);
        int tickWidth = 27;
        g.setClip(destX, destY, tickWidth, 6);
        g.drawImage(currentImage, destX - frameIndex * tickWidth, destY, 20);
    }

    /**
     * Indices 3 and 4 have the fixed frames 135 and 136. Other indices use 137 + index, plus 3 for
     * the alt set that the HUD passes.
     */
    private void drawSpriteAt(Graphics g, int spriteIndex, int destX, int destY, boolean alt) {
        int frameId;
        if (spriteIndex == 3) {
            frameId = 135;
        } else if (spriteIndex == 4) {
            frameId = 136;
        } else {
            frameId = 137 + spriteIndex + (alt ? 3 : 0);
        }
        currentImage = imageBank.getFrame(frameId);
        g.drawImage(currentImage, destX, destY, 20);
    }

    /**
     * Frame 107 is a strip of 49 by 13 badges. Label 4 is drawn 52 px up so that its row falls in
     * the clip.
     */
    private void drawMenuLabel(Graphics g, int labelIndex, int destX, int destY) {
        currentImage = imageBank.getFrame(107);
        int badgeW = 49;
        int badgeH = 13;
        g.setClip(destX, destY, badgeW, badgeH);
        g.drawImage(currentImage, destX, destY - labelIndex * badgeH, 20);
    }

    /**
     * Cells are 26 by 32, so code 17, row 1 and column 1, moves the image 26 px left and 32 px up.
     */
    private void drawSoundIcon(Graphics g, int iconCode, int destX, int destY) {
        currentImage = imageBank.getFrame(110);
        int rows = iconCode >> 4 & 0xf;
        int cols = iconCode & 0xf;
        int cellWidth = 26;
        int cellHeight = 32;
        g.setClip(destX, destY, cellWidth, cellHeight);
        g.drawImage(currentImage,
                destX - cols * cellWidth,
                destY - rows * cellHeight, 20);
    }

    /**
     * Types 0, 1 and 5 use the stage image and all others the panel image. The type also selects
     * the title badge drawn at 64,7.
     */
    private void drawMenuBackground(Graphics g, int type) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (type == 0 || type == 1 || type == 5) {
            currentImage = imageBank.getStageImage();
        } else {
            currentImage = imageBank.getPanelImage();
        }
        g.drawImage(currentImage, 0, 0, 20);
        drawMenuLabel(g, type, 64, 7);
    }

    /**
     * Outlines the text by drawing it 1 px left, right, up and down in outerColor, then once in
     * innerColor on top.
     */
    public void drawText(Graphics g, String text, int originX, int originY, int outerColor, int innerColor, int anchor) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(outerColor);
        g.drawString(text, originX - 1, originY, anchor);
        g.drawString(text, originX + 1, originY, anchor);
        g.drawString(text, originX, originY - 1, anchor);
        g.drawString(text, originX, originY + 1, anchor);
        g.setColor(innerColor);
        g.drawString(text, originX, originY, anchor);
    }

    /**
     * Default outline and fill colours, with anchor 20, top-left as used throughout this class.
     */
    public void drawText(Graphics g, String text, int originX, int originY) {
        drawText(g, text, originX, originY, 5251599, 16777215, 20);
    }

    /**
     * Fills the four-corner polygon (xEnd1,yEnd1), (xEnd2,yEnd1), (xEnd2,yEnd2), (xEnd1,yEnd2)
     * through DirectUtils, which takes an ARGB colour.
     */
    public void fillDiamond(Graphics g, int xEnd1, int yEnd1, int xEnd2, int yEnd2, int color) {
        int polygonX[] = new int[]{xEnd1,
            xEnd2,
            xEnd2,
            xEnd1};
        int polygonY[] = new int[]{yEnd1,
            yEnd1,
            yEnd2,
            yEnd2};
        DirectUtils.getDirectGraphics(g).fillPolygon(polygonX, 0, polygonY, 0, 4, color);
    }
}
