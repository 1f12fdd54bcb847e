/*
 * Runs a MIDP racing game on one full-screen canvas, covering a loading intro, table-driven menus
 * and the race view with its HUD. startGame sets running and state 2, then calls run once. From
 * then on run updates one tick for the current gameState and ends with repaint, and paint draws
 * that state and ends with callSerially(this), so the two take turns on the UI thread. Menus are
 * byte arrays of four bytes per row; handleAction looks up menuTable[menuState][action] to pick
 * the next menuState, whose switch case loads data, saves slots or installs new rows. Keys reach
 * handleKeyAction during a race, which sets RacingCar.heldKeys bits, and handleMenuKey in menus,
 * while most shared state such as the camera rectangle, race clocks and current menu sits in
 * static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Strings substituted for %0 to %3 when drawMenuItem builds the text box for label -114.
     */
    public static final String[] menuOptions;
    /**
     * Index in LevelMap.actors of the car that updateCamera follows and drawHud reports on; the
     * constructor sets it to 4.
     */
    public static byte playerIndex;
    /**
     * Set by layoutScreen at intro frame 206. Until then showNotify does nothing but clear held
     * keys, and hideNotify only stops music.
     */
    boolean ready;
    /**
     * Half-height counter reused by drawSelectableRow while it draws the two arrow triangles of a
     * choice row.
     */
    public byte subState;
    public static int originZ;
    public static int colorBlack;
    public static int colorWhite;
    public static int colorAccent;
    /**
     * Colour of labels, text, scroll bars and the soft key rule; the constructor sets it to white.
     */
    public static int textColor;
    /**
     * Text colour of the selected row, drawn over the selectColor fill.
     */
    public static int highlightColor;
    public static int borderColor;
    /**
     * Fill colour behind the selected menu row and behind the selected cell of the name grid.
     */
    public static int selectColor;
    /**
     * Written by drawBackgroundBands on each call: 12 bands, each displayHeight / 12 + 1 high, so
     * integer rounding leaves no gap at the bottom.
     */
    public static int bandCount;
    public static int bandHeight;
    /**
     * Colour of the stat bars and upgrade ticks that drawBarIcons draws under the shop icons.
     */
    public static int progressColor;
    /**
     * marginTop pads the title height and row baselines, and marginLeft times four gives
     * scrollBarWidth. spacing is the gap between menu rows, and padding surrounds each shop icon.
     */
    public byte marginTop;
    public byte marginLeft;
    public byte spacing;
    public byte padding;
    /**
     * Height of the logoCache banner image, refreshed before the banner frame and its logos are
     * drawn.
     */
    protected int bannerHeight;
    /**
     * Height of one menu row: font height minus one pixel.
     */
    protected int lineHeight;
    /**
     * Number of menu rows that fit the list area. drawMenuBackground recomputes it on each menu
     * paint, before drawMenuEntries uses it.
     */
    protected int visibleRows;
    /**
     * Index of the first menu row drawn; handleMenuKey moves it when the selection leaves the
     * window.
     */
    protected int scrollOffset;
    /**
     * The geometry fields below are derived in layoutScreen from the display size and font height;
     * a worked example is given there.
     */
    protected int contentLeft;
    protected int rightMargin;
    protected int listTop;
    protected int contentWidth;
    protected int listHeight;
    protected int headerHeight;
    protected int titleY;
    protected int footerY;
    protected int rightX;
    protected int titleHeight;
    protected int scrollBarX;
    protected int scrollBarWidth;
    protected int scrollBarLeft;
    /**
     * Thumb geometry left by the last drawScrollBar call. thumbWidth is the bar width minus two
     * and also sizes the arrow heads.
     */
    protected int thumbY;
    protected int thumbWidth;
    protected int thumbHeight;
    /**
     * Pixel height of the cached menuText wrapped to the text box width, measured once when the
     * text is built.
     */
    protected int textHeightTotal;
    /**
     * Whole font lines that fit in the current text box; scrollDown uses it to stop at the end of
     * the text.
     */
    protected int linesPerPage;
    /**
     * Pixels the text box is scrolled; scrollUp and scrollDown change it by one font height.
     */
    protected int textScroll;
    /**
     * Width of text boxes and of the name grid: contentWidth less the scroll bar and two spacings.
     */
    protected int itemWidth;
    /**
     * Save slot chosen in the slot menu. It indexes the RacingCar slot arrays and follows
     * selectedRow while that menu is shown.
     */
    public static byte selectedMenuIndex;
    /**
     * The name editor grid covers character codes from firstChar up to but not including lastChar,
     * that is 65 to 92: A to Z followed by two control cells. cursorChar is the code of the
     * highlighted cell.
     */
    protected int firstChar;
    protected int lastChar;
    protected int cursorChar;
    /**
     * Despite its name, the number of cells in one grid row, computed by drawList from the grid
     * width.
     */
    protected int cellWidth;
    /**
     * Number of grid rows that fit the grid height, computed by drawList.
     */
    protected int visibleCols;
    /**
     * Widest glyph among the grid characters, from measureMaxCharWidth; every cell uses this
     * width.
     */
    protected int cellTextWidth;
    protected int cellHeight;
    /**
     * First grid row drawn, moved by one when the cursor leaves the visible rows; totalRows counts
     * all grid rows.
     */
    protected int firstRow;
    protected int totalRows;
    /**
     * Padding in pixels on each side of a grid cell, so one cell pitch is cellTextWidth + 2 *
     * rowPadX wide.
     */
    protected int rowPadY;
    protected int rowPadX;
    /**
     * Four characters of the name being edited. '_' marks an empty position, and insertion writes
     * only into such a position.
     */
    protected char[] inputChars;
    /**
     * Next position to fill, 0 to 4, where 4 means the name is full.
     */
    protected byte cursorPos;
    /**
     * Written by drawBarIcons for the shop icon row and read by drawRowLabel for the price row,
     * which centres each price at columnX[i] + rowWidth / 2. The icon row must therefore be drawn
     * first in the same paint.
     */
    protected short rowWidth;
    protected short[] columnX;
    /**
     * -128 means the menu list is drawn normally. Any other value, such as -104 set when a level
     * starts, makes paint draw only that label and the load bar; setMenu puts it back to -128.
     */
    protected byte menuCursor;
    /**
     * Race clocks in milliseconds of System.currentTimeMillis. runStart is when the race timer
     * started, pauseStart freezes the HUD timer when non-zero, pauseTime is when the menu state
     * was entered, and elapsedStart, while set, opens a five-second window in which the last lap
     * time is shown.
     */
    public static long elapsedStart;
    public static long runStart;
    public static long pauseStart;
    public static long pauseTime;
    /**
     * Second boundary at which run clears fpsCount.
     */
    public static long lastFpsTime;
    public static byte fpsCount;
    /**
     * In the menu state paint draws only while this is false; key handling and the hold-to-scroll
     * step clear it.
     */
    public static boolean needsRepaint;
    /**
     * Time of the last key press; run starts repeating a held scroll key once this is more than
     * 500 ms old.
     */
    public long keyTime;
    /**
     * Gates both run and paint; startGame sets it.
     */
    protected static boolean running;
    /**
     * Menu state machine indexed [menuState][action]. An empty entry ignores the action, a
     * one-element entry gives the next state whatever row is selected, and a longer entry is
     * indexed by selectedRow. For example, state 0 with action 0 on row 2 leads to state 18, the
     * settings menu.
     */
    public static final byte[][][] menuTable;
    /**
     * Row arrays hold four bytes per row: a string id, a row type and two parameters. The types
     * used here are 1 selectable label; 2 selectable choice, whose label is byte 0 plus the offset
     * in byte 3 and whose last label is byte 2; 3 and 8 static labels; 4 scrolling text box; 5
     * icon strip; 7 character grid. Choice rows write back into these static arrays, so a choice
     * persists between visits.
     */
    public static byte[] mainMenuData;
    public static byte[] slotMenuData;
    public static byte[] briefingData;
    public static byte[] pauseMenuData;
    public static byte[] raceLostData;
    public static byte[] resultsData;
    public static byte[] shopData;
    public static byte[] finaleData;
    public static byte[] editorData;
    public static byte[] hiscoreData;
    public static byte[] settingsMenuData;
    public static byte[] helpData;
    public static byte[] aboutData;
    /**
     * String ids of the left and right soft key labels for each menu state, drawn by
     * drawMenuFrame. An empty array draws neither the labels nor the rule above them.
     */
    public static final byte[][] menuLabels;
    /**
     * menuState before the last handleAction. States 14, 20, 21 and 24 copy it back, so they act
     * in place and leave the same menu on screen.
     */
    public static byte previousState;
    /**
     * Current state, the first index into menuTable and menuLabels.
     */
    public static byte menuState;
    public static byte[] currentMenu;
    /**
     * Game action of the key held down, or 0 once a key is released; stored as a byte.
     */
    public static byte lastKey;
    /**
     * Index of the highlighted row in currentMenu; handleAction also uses it to pick among several
     * next states.
     */
    public byte selectedRow;
    /**
     * Set by state 8: true when LevelMap.pendingIndex is above 1, which sends the flow through
     * action 1.
     */
    public boolean exitFlag;
    /**
     * Milliseconds paint slept to pad the last race frame; 0 outside a race.
     */
    public static long frameDelay;
    /**
     * Tick counter of the intro. run performs one loading step at set values, and paint plays the
     * logo sweep and switches to the banner layout at 200.
     */
    public short introFrame;
    /**
     * The states are 1 race, 2 intro and loading, and 3 menu. Any other value, such as the initial
     * 0, makes run and paint do nothing but keep the loop going.
     */
    public static byte gameState;
    /**
     * screenWidth and screenHeight equal the display size and size the camera rectangle.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Visible rectangle in map pixels as left, top, right and bottom edges. updateCamera sets it,
     * and drawing and visibility checks read it.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static int cameraBottom;
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Half the display width, used to centre the start lights.
     */
    public static int centerX;
    private Game midlet;
    /**
     * smallFont is used for the finale text. currentFont is a bold font in the default face and
     * size and drives all menu layout.
     */
    public static Font smallFont;
    public static Font defaultFont;
    public static Font currentFont;
    /**
     * The car the keys control. startExit moves it into savedRacer and sets this to null, so run
     * stops calling driveCar; finishRace restores it.
     */
    public static RacingCar currentRacer;
    /**
     * Cached text of the current text box; null makes drawMenuItem rebuild it and reset
     * textScroll.
     */
    String menuText;
    /**
     * Results text built by states 10 and 11 and shown by the text box with label -73.
     */
    String resultText;
    /**
     * An eighth of the screen on each axis, the base lead that updateCamera puts ahead of the car;
     * halfWidth and halfHeight centre the car.
     */
    public static short cellSizeX;
    public static short cellSizeY;
    public static short halfWidth;
    public static short halfHeight;
    /**
     * After startExit, exiting is true and run counts exitCountdown down from 50 ticks, then calls
     * finishRace.
     */
    boolean exiting;
    short exitCountdown;
    public static RacingCar savedRacer;
    /**
     * True from enterState until the first accelerate press. Only an accelerate press while it is
     * still true and the lights are nearly out grants the start boost.
     */
    boolean showHelp;
    /**
     * Metrics of the bitmap digit font used by drawText and drawHud: glyph width and height, the
     * gap between glyphs, and the vertical step between HUD lines.
     */
    public static byte charWidth;
    public static byte charHeight;
    public static byte infoY;
    public static byte charSpacing;
    public static byte labelX;
    /**
     * unitWidth is the speedometer needle length, a sixth of the display width; margin is the
     * needle pivot inset.
     */
    public static byte unitWidth;
    public static byte margin;
    /**
     * Toggled by the '#' key. When false, drawHud skips the timers, speedometer, lap counter and
     * rank.
     */
    public static boolean showHud;
    /**
     * Shared buffer, cleared and refilled for each HUD string.
     */
    public static StringBuffer textBuffer;
    public byte startCountdown;
    /**
     * Set until the first menu paint, which starts the music and clears it.
     */
    public static boolean firstRun;
    /**
     * Scroll position and inset of the finale splash text, set when drawSplash loads its
     * background.
     */
    private static int splashScroll;
    private static int textInset;
    /**
     * When 0 or more, drawFade flashes the screen and counts it down; -1 means no flash.
     */
    public static byte blinkCounter;
    /**
     * The camera lead grows by currentSpeed, which steps by one toward targetSpeed on each
     * updateCamera call.
     */
    public byte targetSpeed;
    public byte currentSpeed;
    /**
     * Ticks left on the start countdown. While it is above 0, run only follows the car with the
     * camera and holds the clocks at now.
     */
    public static byte countdownTicks;
    /**
     * Timestamp taken at the start of each run tick; the clocks compare against it.
     */
    public static long now;
    /**
     * Percentage from 0 to 100, drawn as a bar along the bottom edge during loading.
     */
    public static byte loadProgress;
    public byte maxSpeedStep;
    /**
     * Banner image 11, loaded on first use by paint or drawMenuBackground; drawSplash drops it.
     */
    static Image logoCache;
    long drawTick;
    /**
     * Marquee state for a selected label wider than its row. textShift is the pixel offset,
     * starting at -10, and inputFlags counts the frames held at the end before it restarts.
     */
    public static int textShift;
    public static int inputFlags;
    
    /**
     * Reads the display size after switching to full-screen mode and derives the shared sizes and
     * default colours from it. Layout that also needs the font waits for layoutScreen.
     */
    public GameCanvas(final Game midlet) {
        this.ready = false;
        this.subState = 0;
        this.marginTop = 1;
        this.marginLeft = 2;
        this.spacing = 1;
        this.padding = 3;
        this.firstChar = 65;
        this.lastChar = 93;
        this.cursorChar = 0;
        this.cellWidth = 0;
        this.visibleCols = 0;
        this.cellTextWidth = 0;
        this.cellHeight = 0;
        this.firstRow = 0;
        this.totalRows = 0;
        this.rowPadY = 0;
        this.rowPadX = 0;
        this.inputChars = new char[4];
        this.cursorPos = 0;
        this.rowWidth = 0;
        this.columnX = new short[] { 0, 0, 0 };
        this.menuCursor = -128;
        this.keyTime = 0L;
        this.selectedRow = 0;
        this.introFrame = 0;
        this.menuText = null;
        this.resultText = null;
        this.exiting = false;
        this.exitCountdown = 0;
        this.startCountdown = 10;
        this.targetSpeed = 0;
        this.currentSpeed = 0;
        this.maxSpeedStep = 10;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        GameCanvas.displayWidth = this.getWidth();
        GameCanvas.displayHeight = this.getHeight();
        GameCanvas.centerX = GameCanvas.displayWidth >> 1;
        GameCanvas.screenHeight = GameCanvas.displayHeight;
        GameCanvas.screenWidth = GameCanvas.displayWidth;
        GameCanvas.cellSizeX = (short)(GameCanvas.screenWidth >> 3);
        GameCanvas.cellSizeY = (short)(GameCanvas.screenHeight >> 3);
        GameCanvas.halfWidth = (short)(GameCanvas.screenWidth >> 1);
        GameCanvas.halfHeight = (short)(GameCanvas.screenHeight >> 1);
        GameCanvas.playerIndex = 4;
        GameCanvas.defaultFont = Font.getDefaultFont();
        // Style 1 is Font.STYLE_BOLD, so menus use a bold version of the default face and size.
        GameCanvas.currentFont = Font.getFont(GameCanvas.defaultFont.getFace(), 1, GameCanvas.defaultFont.getSize());
        this.lineHeight = GameCanvas.currentFont.getHeight() - 1;
        // With marginLeft 2 the scroll bar is 8 pixels wide.
        this.scrollBarWidth = this.marginLeft * 4;
        // Both values are stored in bytes; on a 176-pixel display unitWidth is 29 and margin is 2.
        GameCanvas.unitWidth = (byte)(GameCanvas.displayWidth / 6);
        GameCanvas.margin = (byte)(GameCanvas.displayWidth / 64);
        GameCanvas.originZ = 0;
        GameCanvas.colorBlack = 0;
        // 0xFFFFFF, white.
        GameCanvas.colorWhite = 16777215;
        GameCanvas.colorAccent = 10057472;
        GameCanvas.textColor = GameCanvas.colorWhite;
        GameCanvas.highlightColor = GameCanvas.colorBlack;
        GameCanvas.borderColor = GameCanvas.colorBlack;
        GameCanvas.selectColor = GameCanvas.colorWhite;
    }
    
    /**
     * Derives menu geometry from the display and font; run calls it at intro frame 206, before any
     * menu is drawn. For a 176 x 208 display and a 15-pixel font this gives titleHeight 16,
     * footerY 192, contentWidth 170, listHeight 177, scrollBarX 165 and itemWidth 160.
     */
    public final void layoutScreen() {
        this.titleY = 0;
        this.titleHeight = GameCanvas.currentFont.getHeight() + this.marginTop;
        this.footerY = GameCanvas.displayHeight - this.titleHeight;
        this.rightX = GameCanvas.displayWidth;
        this.headerHeight = 30;
        this.contentLeft = 3;
        this.rightMargin = 3;
        this.contentWidth = GameCanvas.displayWidth - this.contentLeft - this.rightMargin;
        this.listHeight = GameCanvas.displayHeight - this.titleHeight - 15;
        this.scrollBarX = GameCanvas.displayWidth - this.rightMargin - this.scrollBarWidth;
        this.thumbWidth = this.scrollBarWidth - 2;
        this.scrollBarLeft = this.scrollBarX + 1;
        this.itemWidth = this.contentWidth - this.scrollBarWidth - (this.spacing << 1);
        this.rowPadY = 2;
        this.rowPadX = 2;
        // Each name grid cell is as wide as the widest glyph in the grid range, so every character
        // fits its cell.
        this.cellTextWidth = this.measureMaxCharWidth();
        this.cellHeight = GameCanvas.currentFont.getHeight();
        // Starts the grid cursor on the first cell.
        this.cursorChar = this.firstChar;
        this.ready = true;
        GameCanvas.needsRepaint = false;
    }
    
    /**
     * Only the first tick is called directly; after that, paint's callSerially keeps run going.
     */
    public final void startGame() {
        GameCanvas.running = true;
        setGameState((byte)2);
        this.introFrame = 0;
        this.run();
    }
    
    /**
     * Prepares a race for a level. It loads the map, places the camera, moves each car once so
     * positions are set before the first frame, and resets the clocks.
     */
    public final void enterState(final byte level) {
        LevelMap.loadLevel(level, this);
        this.updateCamera(RacingCar.globalHeading);
        for (byte i = 0; i < LevelMap.actorCount; ++i) {
            RacingCar.moveCar(LevelMap.actors[i]);
        }
        GameCanvas.pauseTime = 0L;
        GameCanvas.runStart = GameCanvas.now;
        GameCanvas.pauseStart = 0L;
        GameCanvas.elapsedStart = 0L;
        // 54 countdown ticks. All five lights burn until the count falls below 40, then one goes
        // out every 8 ticks, and the boost window covers ticks 3 to 1.
        GameCanvas.countdownTicks = 54;
        // Arms the start boost check in handleKeyAction.
        this.showHelp = true;
        // Throttle and held keys are cleared so nothing pressed on the previous screen carries
        // into the race.
        RacingCar.autoThrottleActive = false;
        RacingCar.heldKeys = 0;
        this.exiting = false;
    }
    
    /**
     * Called by run when the exit countdown ends. It gives the player car back, ranks all cars,
     * then applies action 2 of the race state, which menuTable maps to state 8.
     */
    public final void finishRace() {
        GameCanvas.currentRacer = GameCanvas.savedRacer;
        for (byte i = 0; i < LevelMap.actorCount; ++i) {
            RacingCar.updateRanking(LevelMap.actors[i]);
        }
        this.handleAction(2);
    }
    
    /**
     * Starts the end of a race. pauseStart is set on every call, which freezes the HUD clock. Only
     * the first call records pendingIndex, halves the car's top speed and hands the car to
     * savedRacer, so keys no longer drive it.
     */
    public final void startExit(final byte pendingIndex) {
        GameCanvas.pauseStart = GameCanvas.now;
        if (!this.exiting) {
            LevelMap.pendingIndex = pendingIndex;
            this.exiting = true;
            this.exitCountdown = 50;
            GameCanvas.currentRacer.topSpeed >>= 1;
            GameCanvas.currentRacer.speedTarget = GameCanvas.currentRacer.topSpeed;
            GameCanvas.savedRacer = GameCanvas.currentRacer;
            GameCanvas.currentRacer = null;
        }
    }
    
    /**
     * Installs a row array and resets selection, scroll and cached text. findNextSelectable with
     * equal start and row returns row 0 at once, so row 0 is selected unless it is a type 3 label,
     * in which case the search starts at row 1. For shopData that skips the icon row and the price
     * label and lands on row 3, the stat choice.
     */
    public final void setMenu(final byte[] currentMenu) {
        GameCanvas.currentMenu = currentMenu;
        this.menuCursor = -128;
        this.menuText = null;
        this.selectedRow = this.findNextSelectable((byte)0, (byte)0, GameCanvas.currentMenu);
        if (GameCanvas.currentMenu[this.selectedRow + 1] == 3) {
            this.selectedRow = this.findNextSelectable((byte)0, (byte)1, GameCanvas.currentMenu);
        }
        this.scrollOffset = 0;
    }
    
    public final void showMainMenu() {
        GameCanvas.menuState = 0;
        this.setMenu(GameCanvas.mainMenuData);
    }
    
    /**
     * Moves the menu state machine: the entry menuTable[menuState][action] gives the next state,
     * and the switch on that state does its work. Several cases call handleAction again, chaining
     * through states without drawing. Cases that set setMenu install that menu at the end.
     */
    public final void handleAction(final int action) {
        // Recorded even when the action is then ignored.
        GameCanvas.previousState = GameCanvas.menuState;
        if (GameCanvas.menuTable[GameCanvas.menuState][action].length == 0) {
            return;
        }
        byte b = 0;
        // With several targets the selected row chooses; with one, b stays 0.
        if (GameCanvas.menuTable[GameCanvas.menuState][action].length > 1) {
            b = this.selectedRow;
        }
        GameCanvas.menuState = GameCanvas.menuTable[GameCanvas.menuState][action][b];
        byte[] setMenu = null;
        switch (GameCanvas.menuState) {
            case 0: {
                setMenu = GameCanvas.mainMenuData;
                // Dropping the finale background makes drawSplash load it again and reset its
                // scroll on the next visit.
                Assets.background = null;
                break;
            }
            case 1: {
                Assets.stopMusic();
                this.midlet.quit();
                break;
            }
            case 2: {
                setMenu = GameCanvas.slotMenuData;
                // An exception from loading is swallowed, and the slot menu still opens.
                try {
                    Assets.loadProgress();
                }
                catch (Exception ex) {}
                // Matches row 0, which setMenu selects in the slot menu.
                GameCanvas.selectedMenuIndex = 0;
                break;
            }
            case 3: {
                // A level of 1 marks a slot that has to start over. That case resets the slot and
                // goes on through action 0 instead of action 1.
                final boolean b2 = RacingCar.slotLevels[GameCanvas.selectedMenuIndex] == 1;
                if (b2) {
                    Assets.resetSlot(GameCanvas.selectedMenuIndex);
                }
                // stageIndex is the zero-based form of levelNumber, used for stage strings and
                // score tables.
                LevelMap.levelNumber = RacingCar.slotLevels[GameCanvas.selectedMenuIndex];
                LevelMap.stageIndex = (byte)(LevelMap.levelNumber - 1);
                // The working slot arrays are refreshed from the saved copies, so values changed
                // since the last save are dropped.
                RacingCar.driverNames[GameCanvas.selectedMenuIndex] = RacingCar.slotNames[GameCanvas.selectedMenuIndex];
                RacingCar.slotPoints[GameCanvas.selectedMenuIndex] = RacingCar.savedPoints[GameCanvas.selectedMenuIndex];
                RacingCar.slotHealth[GameCanvas.selectedMenuIndex] = RacingCar.savedHealth[GameCanvas.selectedMenuIndex];
                RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex] = RacingCar.savedMaxHealth[GameCanvas.selectedMenuIndex];
                RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][1] = RacingCar.savedUpgrades[GameCanvas.selectedMenuIndex][1];
                RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][0] = RacingCar.savedUpgrades[GameCanvas.selectedMenuIndex][0];
                // Action 0 of state 3 leads to state 16, the name editor; action 1 leads to state
                // 13, the shop.
                if (b2) {
                    this.handleAction(0);
                    break;
                }
                this.handleAction(1);
                break;
            }
            case 4: {
                setMenu = GameCanvas.briefingData;
                break;
            }
            case 5: {
                // Makes paint show only label -104 and the load bar while the level is set up.
                this.menuCursor = -104;
                this.enterState(LevelMap.levelNumber);
                // Points held by the slot become the race bonus total.
                RacingCar.totalBonus = RacingCar.slotPoints[GameCanvas.selectedMenuIndex];
                // On level 1 the freshly loaded car defines the slot's health and grip. On later
                // levels the slot's values are pushed into the car and its physics are recomputed.
                if (LevelMap.levelNumber == 1) {
                    RacingCar.slotHealth[GameCanvas.selectedMenuIndex] = GameCanvas.currentRacer.health;
                    RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex] = GameCanvas.currentRacer.maxHealth;
                    RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][1] = GameCanvas.currentRacer.cornerGrip[1];
                    RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][0] = GameCanvas.currentRacer.cornerGrip[0];
                }
                else {
                    GameCanvas.currentRacer.health = RacingCar.slotHealth[GameCanvas.selectedMenuIndex];
                    GameCanvas.currentRacer.maxHealth = RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex];
                    GameCanvas.currentRacer.cornerGrip[1] = RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][1];
                    GameCanvas.currentRacer.cornerGrip[0] = RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][0];
                    RacingCar.initPhysics(GameCanvas.currentRacer);
                }
                for (byte b3 = 0; b3 < 4; ++b3) {
                    RacingCar.applyDamage(LevelMap.actors[b3], (short)0);
                }
                // Action 0 of state 5 goes to state 6, which starts the race view.
                this.handleAction(0);
                break;
            }
            case 6: {
                // Race running: run and paint switch to their race branches. setMenu is not
                // called, so menuCursor keeps its value until the next menu.
                setGameState((byte)1);
                break;
            }
            case 7: {
                setMenu = GameCanvas.pauseMenuData;
                // Entering the menu state stamps pauseTime, which run uses to shift the race
                // clocks when play resumes.
                setGameState((byte)3);
                break;
            }
            case 8: {
                // State 8 only routes: action 0 leads to state 10, the results with saving, and
                // action 1 leads to state 9.
                this.exitFlag = (LevelMap.pendingIndex > 1);
                if (!this.exitFlag) {
                    this.handleAction(0);
                    break;
                }
                this.handleAction(1);
                break;
            }
            case 9: {
                setMenu = GameCanvas.raceLostData;
                setGameState((byte)3);
                break;
            }
            case 10: {
                setMenu = GameCanvas.resultsData;
                // Results for a finished race. A qualifying race time and a qualifying best lap
                // are each stored in their table under the slot name.
                RacingCar.bonusUnlocked = true;
                RacingCar.computeScores();
                if (Assets.isHighScore((byte)0, LevelMap.stageIndex, RacingCar.raceTime)) {
                    System.out.println("isQualifiedBestTime!");
                    Assets.addScore((byte)0, LevelMap.stageIndex, RacingCar.raceTime, RacingCar.slotNames[GameCanvas.selectedMenuIndex]);
                }
                if (Assets.isHighScore((byte)1, LevelMap.stageIndex, RacingCar.bestLap)) {
                    System.out.println("isQualifiedBestLap!");
                    Assets.addScore((byte)1, LevelMap.stageIndex, RacingCar.bestLap, RacingCar.slotNames[GameCanvas.selectedMenuIndex]);
                }
                // The text is a header string picked by pendingIndex, then the score parts, then
                // the standings, each block opening with a centred divider.
                this.resultText = new StringBuffer().append(Assets.getString((short)(-58 + LevelMap.pendingIndex))).append("\n").toString();
                this.resultText = new StringBuffer().append(this.resultText).append(this.buildStatsText()).toString();
                this.resultText = new StringBuffer().append(this.resultText).append(this.buildRankingText()).toString();
                this.resultText = new StringBuffer().append(this.resultText).append("\n").toString();
                // Advances to the next level; past level 10 the slot is reset instead of saved.
                // Save errors are swallowed, so the results still show.
                ++LevelMap.levelNumber;
                LevelMap.stageIndex = (byte)(LevelMap.levelNumber - 1);
                try {
                    if (LevelMap.levelNumber > 10) {
                        Assets.resetSlot(GameCanvas.selectedMenuIndex);
                    }
                    else {
                        Assets.saveSlot(GameCanvas.currentRacer, GameCanvas.selectedMenuIndex);
                    }
                }
                catch (Exception ex2) {}
                setGameState((byte)3);
                break;
            }
            case 11: {
                // Results reached from state 9. The race time is recorded only when the car
                // finished, the level does not advance and nothing is saved.
                setMenu = GameCanvas.resultsData;
                RacingCar.computeScores();
                if (GameCanvas.currentRacer.finished && Assets.isHighScore((byte)0, LevelMap.stageIndex, RacingCar.raceTime)) {
                    System.out.println("isQualifiedBestTime!");
                    Assets.addScore((byte)0, LevelMap.stageIndex, RacingCar.raceTime, RacingCar.slotNames[GameCanvas.selectedMenuIndex]);
                }
                if (Assets.isHighScore((byte)1, LevelMap.stageIndex, RacingCar.bestLap)) {
                    System.out.println("isQualifiedBestLap!");
                    Assets.addScore((byte)1, LevelMap.stageIndex, RacingCar.bestLap, RacingCar.slotNames[GameCanvas.selectedMenuIndex]);
                }
                this.resultText = new StringBuffer().append(Assets.getString((short)(-53))).append("\n").toString();
                this.resultText = new StringBuffer().append(this.resultText).append(this.buildRankingText()).toString();
                this.resultText = new StringBuffer().append(this.resultText).append("\n").toString();
                break;
            }
            case 12: {
                // Past level 10, action 0 of state 12 leads to state 15, the finale. Otherwise the
                // car's health, grip levels and bonus are stored in the slot, and action 1 opens
                // state 13, the shop.
                if (LevelMap.levelNumber > 10) {
                    this.handleAction(0);
                    break;
                }
                RacingCar.slotPoints[GameCanvas.selectedMenuIndex] = RacingCar.totalBonus;
                RacingCar.slotHealth[GameCanvas.selectedMenuIndex] = GameCanvas.currentRacer.health;
                RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex] = GameCanvas.currentRacer.maxHealth;
                RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][1] = GameCanvas.currentRacer.cornerGrip[1];
                RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][0] = GameCanvas.currentRacer.cornerGrip[0];
                this.handleAction(1);
                break;
            }
            case 13: {
                setMenu = GameCanvas.shopData;
                break;
            }
            case 14: {
                // upgrade the stat selected in the shop row: 0 restores health, others raise a level
                final byte b4 = (byte)(GameCanvas.currentMenu[7] + 67);
                // Stat 0 is measured in current health points; stats 1 and 2 are levels in
                // slotUpgrades.
                final short n2 = (b4 == 0) ? RacingCar.slotHealth[GameCanvas.selectedMenuIndex] : (short)RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][b4 - 1];
                // A purchase needs enough points and the stat below its maximum; otherwise nothing
                // changes. Example: at health 50 of max 60 with enough points, 60 / 4 = 15 is
                // added, giving 65, which is clamped back to 60.
                if (RacingCar.slotPoints[GameCanvas.selectedMenuIndex] - getStat(b4, n2) >= 0 && n2 < getStatMax(b4)) {
                    RacingCar.slotPoints[GameCanvas.selectedMenuIndex] -= getStat(b4, n2);
                    if (b4 == 0) {
                        RacingCar.slotHealth[GameCanvas.selectedMenuIndex] += RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex] / 4;
                        if (RacingCar.slotHealth[GameCanvas.selectedMenuIndex] > RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex]) {
                            RacingCar.slotHealth[GameCanvas.selectedMenuIndex] = RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex];
                        }
                    }
                    else {
                        RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][b4 - 1]++;
                    }
                }
                // Returning to the shop state without setMenu keeps the selected stat and row.
                GameCanvas.menuState = GameCanvas.previousState;
                break;
            }
            case 15: {
                setMenu = GameCanvas.finaleData;
                break;
            }
            case 16: {
                setMenu = GameCanvas.editorData;
                // Editing starts at the first position with the cursor on the first cell; the slot
                // name must have at least four characters.
                this.cursorPos = 0;
                this.cursorChar = this.firstChar;
                for (int i = 0; i < this.inputChars.length; ++i) {
                    this.inputChars[i] = RacingCar.slotNames[GameCanvas.selectedMenuIndex].charAt(i);
                }
                break;
            }
            case 17: {
                setMenu = GameCanvas.hiscoreData;
                this.textScroll = 0;
                break;
            }
            case 18: {
                setMenu = GameCanvas.settingsMenuData;
                break;
            }
            case 20: {
                // The setting is saved together with the scores, then the music stops or restarts
                // to match it.
                Assets.sfxOn = !Assets.sfxOn;
                Assets.saveScores();
                if (!Assets.sfxOn) {
                    Assets.stopMusic();
                }
                else {
                    Assets.playMusic(null, (byte)1);
                }
                GameCanvas.menuState = GameCanvas.previousState;
                break;
            }
            case 21: {
                // Toggles automatic throttle, saves it and stays on the same menu.
                RacingCar.autoThrottle = !RacingCar.autoThrottle;
                Assets.saveScores();
                GameCanvas.menuState = GameCanvas.previousState;
                break;
            }
            case 22: {
                this.textScroll = 0;
                setMenu = GameCanvas.helpData;
                break;
            }
            case 23: {
                setMenu = GameCanvas.aboutData;
                break;
            }
            case 24: {
                // 92 is the delete cell, 91 the space cell of the name editor
                if (this.cursorChar == 92) {
                    this.cursorPos = (byte)((this.cursorPos > 0) ? (this.cursorPos - 1) : 0);
                    this.inputChars[this.cursorPos] = '_';
                }
                else if (this.cursorPos < 4 && this.inputChars[this.cursorPos] == '_') {
                    final char c = (char)this.cursorChar;
                    System.out.println(new StringBuffer().append("toinsert> ").append(c).toString());
                    this.inputChars[this.cursorPos] = ((this.cursorChar == 91) ? ' ' : c);
                    this.cursorPos = (byte)((this.cursorPos + 1 >= 4) ? 4 : (this.cursorPos + 1));
                }
                // The slot name is rewritten on every press, deletes included.
                RacingCar.slotNames[GameCanvas.selectedMenuIndex] = new String(this.inputChars);
                GameCanvas.menuState = GameCanvas.previousState;
                break;
            }
            default: {
                break;
            }
        }
        // States that chained onward or did their work in place set no menu, so the current rows
        // stay.
        if (setMenu != null) {
            this.setMenu(setMenu);
        }
    }
    
    /**
     * Lists each non-zero entry of RacingCar.scoreParts under a centred divider. Each entry is its
     * name string -73 + i on one line, then string -63 followed by the value, right aligned.
     */
    private final String buildStatsText() {
        String s = "\\c- - -\n\\l";
        for (byte i = 0; i < 4; ++i) {
            final int stat = RacingCar.scoreParts[i];
            if (stat != 0) {
                s = new StringBuffer().append(s).append(Assets.getString((short)(-73 + i))).append("\n\\r").append(Assets.getString((short)(-63))).append(stat).append("\n").toString();
            }
        }
        return s;
    }
    
    /**
     * One line per car, ordered by race position. The array slot is position - 1, so positions
     * must be 1..actorCount without repeats, or a slot stays null.
     */
    private final String buildRankingText() {
        String s = "\\c- - -\n\\l";
        final String[] array = new String[LevelMap.actorCount];
        for (byte i = 0; i < LevelMap.actorCount; ++i) {
            String string2;
            // A car with no health left shows string -51 instead of a time.
            if (LevelMap.actors[i].health <= 0) {
                string2 = Assets.getString((short)(-51));
            }
            else {
                int n = 0;
                for (byte j = 0; j < LevelMap.actors[i].lapTimes.length; ++j) {
                    n = (int)(n + LevelMap.actors[i].lapTimes[j]);
                }
                // A car that has not finished shows laps done out of lapCount; a finisher shows
                // the sum of its lap times.
                if (LevelMap.actors[i].checkpoint <= LevelMap.lapCount) {
                    // Laps completed are checkpoint - 1, floored at 0; checkpoint 3 with lapCount
                    // 3 reads "2/3".
                    byte checkpoint = (byte)(LevelMap.actors[i].checkpoint - 1);
                    if (checkpoint < 0) {
                        checkpoint = 0;
                    }
                    string2 = new StringBuffer().append(checkpoint).append("/").append(LevelMap.lapCount).toString();
                }
                else {
                    string2 = formatTime(n);
                }
            }
            final byte position = LevelMap.actors[i].rank;
            // Each entry gives the position and the name string -49 + kind, then the bracketed
            // time or lap count right aligned on the next line.
            array[position - 1] = new StringBuffer().append(position).append(". ").append(Assets.getString((short)(-49 + LevelMap.actors[i].kind))).append("\n \\r [").append(string2).append("]\n").toString();
        }
        for (byte k = 0; k < LevelMap.actorCount; ++k) {
            s = new StringBuffer().append(s).append(array[k]).toString();
        }
        return s;
    }
    
    /**
     * Race controls. Raw codes -1 and -4 apply action 0, which from the race state opens the pause
     * menu. Other negative codes become MIDP game actions while digit key codes stay as they are,
     * so UP (1) and key '2' (50) share a case.
     */
    public final void handleKeyAction(int gameAction) {
        if (gameAction != -1 && gameAction != -4) {
            if (gameAction < 0) {
                gameAction = this.getGameAction(gameAction);
            }
        }
        else {
            this.handleAction(0);
        }
        switch (gameAction) {
            case 1:
            case 50: {
                // accelerating during the last start lights gives a boost
                if (this.showHelp && GameCanvas.countdownTicks < 4 && GameCanvas.countdownTicks > 0) {
                    GameCanvas.currentRacer.boostTimer = 30;
                    GameCanvas.currentRacer.sparkLife = 30;
                    GameCanvas.currentRacer.sparkC = false;
                    GameCanvas.currentRacer.sparkB = false;
                    GameCanvas.currentRacer.sparkA = false;
                    GameCanvas.currentRacer.sparkPhase = -1;
                    --GameCanvas.currentRacer.boostTimer;
                }
                // The boost is offered once: the first accelerate press clears showHelp.
                this.showHelp = false;
                // heldKeys is the held-direction bitmask passed to driveCar: 4 accelerate/up, 2
                // left, 1 right, 8 brake/down.
                RacingCar.heldKeys |= 4;
                RacingCar.autoThrottleActive = true;
                return;
            }
            case 2:
            case 52: {
                RacingCar.heldKeys |= 2;
                return;
            }
            case 5:
            case 54: {
                RacingCar.heldKeys |= 1;
                return;
            }
            // DOWN or '8' brakes. It sets the brake bit, drops the accelerate bit and the
            // throttle, and cancels any boost.
            case 6:
            case 56: {
                RacingCar.heldKeys |= 8;
                RacingCar.heldKeys &= ~4;
                RacingCar.autoThrottleActive = false;
                if (GameCanvas.currentRacer != null) {
                    GameCanvas.currentRacer.boostTimer = 0;
                    return;
                }
                break;
            }
            // '#' toggles the HUD; '*' and '0' are swallowed.
            case 35: {
                GameCanvas.showHud = !GameCanvas.showHud;
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                return;
            }
            // Digits 1, 3, 7 and 9 combine two directions: 1 is accelerate plus left (6), 3
            // accelerate plus right (5), 7 brake plus left (10) and 9 brake plus right (9).
            case 49: {
                RacingCar.heldKeys |= 6;
                RacingCar.autoThrottleActive = true;
                return;
            }
            case 51: {
                RacingCar.heldKeys |= 5;
                RacingCar.autoThrottleActive = true;
                return;
            }
            case 55: {
                RacingCar.heldKeys |= 0xA;
                RacingCar.autoThrottleActive = false;
                if (GameCanvas.currentRacer != null) {
                    GameCanvas.currentRacer.boostTimer = 0;
                    return;
                }
                break;
            }
            case 57: {
                RacingCar.heldKeys |= 9;
                RacingCar.autoThrottleActive = false;
                if (GameCanvas.currentRacer != null) {
                    GameCanvas.currentRacer.boostTimer = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Menu controls. The label and type of the selected row are read before anything changes. Raw
     * -26 counts as FIRE, -1 and -4 stay raw, and other negative codes become game actions.
     */
    public final void handleMenuKey(int n) {
        GameCanvas.needsRepaint = false;
        final byte b = GameCanvas.currentMenu[this.selectedRow << 2];
        final byte b2 = GameCanvas.currentMenu[(this.selectedRow << 2) + 1];
        if (n == -26) {
            n = 8;
        }
        else if (n != -1 && n != -4 && n < 0) {
            n = this.getGameAction(n);
        }
        final boolean hasSlider = this.hasSlider(GameCanvas.currentMenu);
        switch (n) {
            // -4 applies action 1; -1, FIRE and key '5' apply action 0.
            case -4: {
                this.handleAction(1);
                break;
            }
            case -1:
            case 8:
            case 53: {
                this.handleAction(0);
                return;
            }
            case 1:
            case 50: {
                // Moving resets the marquee, so the next selected label scrolls from its start.
                GameCanvas.textShift = -10;
                GameCanvas.inputFlags = 0;
                // A menu with a text box scrolls its text instead of moving the selection.
                if (hasSlider) {
                    this.scrollUp();
                    return;
                }
                if (GameCanvas.currentMenu == GameCanvas.editorData) {
                    // In the editor, UP moves one grid row back (cellWidth cells), clamped to the
                    // first cell, and scrolls the grid up when the cursor row is above firstRow.
                    this.cursorChar = ((this.cursorChar - this.cellWidth < this.firstChar) ? this.firstChar : (this.cursorChar - this.cellWidth));
                    if ((this.cursorChar - this.firstChar) / this.cellWidth < this.firstRow) {
                        --this.firstRow;
                    }
                    return;
                }
                this.selectedRow = this.findPrevSelectable(this.selectedRow, (byte)(this.selectedRow - 1), GameCanvas.currentMenu);
                // Wrapping from the top to the last row scrolls to the end: with 5 rows and 3
                // visible, scrollOffset becomes (16 >> 2) - 3 + 1 = 2.
                if (this.selectedRow == (GameCanvas.currentMenu.length >> 2) - 1) {
                    this.scrollOffset = (((GameCanvas.currentMenu.length - 4 >> 2) - this.visibleRows + 1 <= 0) ? 0 : ((GameCanvas.currentMenu.length - 4 >> 2) - this.visibleRows + 1));
                }
                else if (this.selectedRow < this.scrollOffset) {
                    --this.scrollOffset;
                }
                // In the slot menu the selected row is the slot.
                if (GameCanvas.currentMenu == GameCanvas.slotMenuData) {
                    GameCanvas.selectedMenuIndex = this.selectedRow;
                    return;
                }
                break;
            }
            case 2:
            case 52: {
                // On a choice row, byte 3 is the offset from the base label b and byte 2 is the
                // last label id. LEFT steps the offset down and wraps; in hiscoreData, with b -97
                // and last -88, offset 0 wraps to 9.
                if (b2 == 2) {
                    final byte b3 = GameCanvas.currentMenu[(this.selectedRow << 2) + 2];
                    final byte b4 = GameCanvas.currentMenu[(this.selectedRow << 2) + 3];
                    GameCanvas.currentMenu[(this.selectedRow << 2) + 3] = (byte)((b + b4 - 1 < b) ? (b3 - b) : (b4 - 1));
                    // currentMenu[7] is byte 3 of row 1. In the high score menu it is the text box
                    // label, so the cached text is dropped and rebuilt for the new table. In the
                    // shop it holds the chosen stat label that state 14 and drawBarIcons read.
                    if (GameCanvas.currentMenu == GameCanvas.hiscoreData) {
                        GameCanvas.currentMenu[7] = (byte)(b + GameCanvas.currentMenu[(this.selectedRow << 2) + 3]);
                        System.out.println(new StringBuffer().append("active[] > ").append(GameCanvas.currentMenu[7]).toString());
                        this.textScroll = 0;
                        this.menuText = null;
                    }
                    else if (GameCanvas.currentMenu == GameCanvas.shopData) {
                        GameCanvas.currentMenu[7] = (byte)(b + GameCanvas.currentMenu[(this.selectedRow << 2) + 3]);
                    }
                    return;
                }
                if (GameCanvas.currentMenu == GameCanvas.editorData) {
                    // LEFT moves one cell back in the editor, clamped to the first cell.
                    this.cursorChar = ((this.cursorChar - 1 < this.firstChar) ? this.firstChar : (this.cursorChar - 1));
                    if ((this.cursorChar - this.firstChar) / this.cellWidth < this.firstRow) {
                        --this.firstRow;
                    }
                    return;
                }
                break;
            }
            case 5:
            case 54: {
                if (b2 == 2) {
                    final byte b5 = GameCanvas.currentMenu[(this.selectedRow << 2) + 2];
                    final byte b6 = GameCanvas.currentMenu[(this.selectedRow << 2) + 3];
                    // RIGHT steps the offset up and wraps to 0 past the last label. In the high
                    // score menu, offset 9 gives -97 + 10 > -88, so it returns to 0.
                    GameCanvas.currentMenu[(this.selectedRow << 2) + 3] = (byte)((b + b6 + 1 > b5) ? 0 : (b6 + 1));
                    if (GameCanvas.currentMenu == GameCanvas.hiscoreData) {
                        GameCanvas.currentMenu[7] = (byte)(b + GameCanvas.currentMenu[(this.selectedRow << 2) + 3]);
                        System.out.println(new StringBuffer().append("active[] > ").append(GameCanvas.currentMenu[7]).toString());
                        this.textScroll = 0;
                        this.menuText = null;
                    }
                    else if (GameCanvas.currentMenu == GameCanvas.shopData) {
                        GameCanvas.currentMenu[7] = (byte)(b + GameCanvas.currentMenu[(this.selectedRow << 2) + 3]);
                    }
                    return;
                }
                if (GameCanvas.currentMenu == GameCanvas.editorData) {
                    // Clamped to the last cell, lastChar - 1. The grid scrolls down when the
                    // cursor row passes the last visible row.
                    this.cursorChar = ((this.cursorChar + 1 >= this.lastChar) ? (this.lastChar - 1) : (this.cursorChar + 1));
                    final int row = (this.cursorChar - this.firstChar) / this.cellWidth;
                    if (row > this.visibleCols - 1 && row > this.firstRow + this.visibleCols - 1) {
                        ++this.firstRow;
                    }
                    return;
                }
                break;
            }
            case 6:
            case 56: {
                GameCanvas.textShift = -10;
                GameCanvas.inputFlags = 0;
                if (hasSlider) {
                    this.scrollDown();
                    return;
                }
                if (GameCanvas.currentMenu == GameCanvas.editorData) {
                    // DOWN moves one grid row forward, clamped to the last cell.
                    this.cursorChar = ((this.cursorChar + this.cellWidth >= this.lastChar) ? (this.lastChar - 1) : (this.cursorChar + this.cellWidth));
                    final int row = (this.cursorChar - this.firstChar) / this.cellWidth;
                    if (row > this.visibleCols - 1 && row > this.firstRow + this.visibleCols - 1) {
                        ++this.firstRow;
                    }
                    return;
                }
                this.selectedRow = this.findNextSelectable(this.selectedRow, (byte)(this.selectedRow + 1), GameCanvas.currentMenu);
                // Wrapping from the last row to row 0 scrolls back to the top.
                if (this.selectedRow == 0) {
                    this.scrollOffset = 0;
                }
                else if (this.selectedRow > this.scrollOffset + this.visibleRows - 1) {
                    ++this.scrollOffset;
                }
                if (GameCanvas.currentMenu == GameCanvas.slotMenuData) {
                    GameCanvas.selectedMenuIndex = this.selectedRow;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Records the press time and the game action in lastKey, then passes the raw code on, since
     * each handler maps codes itself. If getGameAction throws, the raw code is kept.
     */
    public final void keyPressed(final int n) {
        this.keyTime = GameCanvas.now;
        int gameAction = n;
        try {
            if (gameAction < 0) {
                gameAction = this.getGameAction(n);
            }
        }
        catch (Exception ex) {}
        GameCanvas.lastKey = (byte)gameAction;
        // Only the race and menu states take keys; in the intro a press only sets lastKey.
        if (GameCanvas.gameState == 1) {
            this.handleKeyAction(n);
            return;
        }
        if (GameCanvas.gameState == 3) {
            this.handleMenuKey(n);
        }
    }
    
    /**
     * Clears the heldKeys bits that the matching press set; key '5' also clears the right bit. Any
     * release sets lastKey to 0, which ends hold-to-scroll.
     */
    public final void keyReleased(int gameAction) {
        GameCanvas.lastKey = 0;
        if (gameAction < 0) {
            gameAction = this.getGameAction(gameAction);
        }
        switch (gameAction) {
            case 1:
            case 50: {
                RacingCar.heldKeys &= ~4;
                return;
            }
            case 2:
            case 52: {
                RacingCar.heldKeys &= ~2;
                return;
            }
            case 5:
            case 53:
            case 54: {
                RacingCar.heldKeys &= ~1;
                return;
            }
            case 6:
            case 56: {
                RacingCar.heldKeys &= ~8;
                return;
            }
            case 49: {
                // Byte cast is needed because the result of & is an int and heldKeys is a byte.
                RacingCar.heldKeys = (byte)(RacingCar.heldKeys & ~4 & ~2);
                return;
            }
            case 51: {
                RacingCar.heldKeys = (byte)(RacingCar.heldKeys & ~4 & ~1);
                return;
            }
            case 55: {
                RacingCar.heldKeys = (byte)(RacingCar.heldKeys & ~8 & ~2);
                return;
            }
            case 57: {
                RacingCar.heldKeys = (byte)(RacingCar.heldKeys & ~8 & ~1);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws a frame of a sprite set from icon image. The clip keeps only that frame's rectangle,
     * and the image is shifted by the frame's origin inside the sheet.
     */
    public static final void drawSprite(final Graphics g, final int x, final int y, final int sprite, final int image, final int frame) {
        final short frameX = Walker.frameData[sprite][frame][0];
        final short frameY = Walker.frameData[sprite][frame][1];
        g.setClip(x, y, Walker.frameData[sprite][frame][2], Walker.frameData[sprite][frame][3]);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(Assets.icons[image], x - frameX, y - frameY, 20);
        // The full-screen clip is restored for the next draw.
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    /**
     * Draws digits and punctuation from the bitmap strip icons[9]. Glyphs sit side by side
     * starting with '.' (46), so character c is shown by clipping one cell and shifting the strip
     * left by (c - 46) * charWidth; ':' (58) is glyph 12. Anchor bit 8 right-aligns the text at x.
     */
    public final void drawText(final Graphics graphics, final String text, int x, final int y, final int anchor) {
        if ((anchor & 0x8) != 0x0) {
            x -= text.length() * (GameCanvas.charWidth + GameCanvas.charSpacing);
        }
        for (byte b = 0; b < text.length(); ++b) {
            final int stripX = x - (byte)(text.charAt(b) - 46) * GameCanvas.charWidth;
            graphics.setClip(x, y, GameCanvas.charWidth, GameCanvas.charHeight);
            graphics.drawImage(Assets.icons[9], stripX, y, 20);
            x += GameCanvas.charWidth + GameCanvas.charSpacing;
        }
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    /**
     * Needle angle is 90 plus |speed| scaled to 70 steps of laneWidth, so it sweeps up to
     * 70 steps from its rest position. It indexes the trig tables, so the result must stay inside
     * them.
     */
    public static final void drawSpeedometer(final Graphics graphics, final RacingCar racingCar) {
        final short n = Walker.frameData[6][0][3];
        drawSprite(graphics, 0, GameCanvas.displayHeight - n, 6, 6, 0);
        final int margin = GameCanvas.margin;
        final int n2 = GameCanvas.displayHeight - GameCanvas.margin - 1;
        int n3 = 90 + Math.abs(racingCar.speed * 70 / racingCar.laneWidth);
        if (racingCar.boostTimer > 0) {
            // While the car boosts, the needle jitters: boostTimer % 2 * 4 - 4 is 0 on odd ticks
            // and -4 on even ones.
            n3 += racingCar.boostTimer % 2 * 4 - 4;
        }
        // The needle tip comes from the fixed-point sine and cosine tables, divided by scaleFactor
        // to give pixels at needle length unitWidth.
        final int n4 = margin + RacingCar.sinTable[n3] * GameCanvas.unitWidth / RacingCar.scaleFactor;
        final int n5 = n2 + RacingCar.cosTable[n3] * GameCanvas.unitWidth / RacingCar.scaleFactor;
        graphics.setColor(16742144);
        // Three lines from slightly offset pivots make a thicker needle.
        graphics.drawLine(margin, n2, n4, n5);
        graphics.drawLine(margin + 1, n2 - 2, n4, n5);
        graphics.drawLine(margin + 2, n2 - 1, n4, n5);
    }
    
    /**
     * Draws the HUD for one car: the race clock bottom right, the speedometer, the last lap time,
     * the lap counter and rank top right, then the status sprites.
     */
    public final void drawHud(final Graphics graphics, final RacingCar racingCar) {
        if (GameCanvas.showHud) {
            long i;
            // After startExit the clock shows the time up to pauseStart instead of running on.
            if (GameCanvas.pauseStart > 0L) {
                i = GameCanvas.pauseStart - GameCanvas.runStart;
            }
            else {
                i = GameCanvas.now - GameCanvas.runStart;
            }
            this.drawText(graphics, formatTime(i), GameCanvas.displayWidth - 1, GameCanvas.displayHeight - GameCanvas.infoY - 2, 8);
            drawSpeedometer(graphics, racingCar);
            // lapTimes[checkpoint - 2] is the lap just completed. It is shown above the clock
            // while elapsedStart is set, and run clears that field five seconds later.
            if (GameCanvas.elapsedStart > 0L && racingCar.checkpoint > 1) {
                this.drawText(graphics, formatTime(racingCar.lapTimes[racingCar.checkpoint - 2]), GameCanvas.displayWidth - 1, GameCanvas.displayHeight - GameCanvas.infoY * 2 - 4, 8);
            }
            byte checkpoint = racingCar.checkpoint;
            // The lap counter is clamped to 1..lapCount, so it reads 1/N before the first crossing
            // and N/N after the finish.
            if (checkpoint > LevelMap.lapCount) {
                checkpoint = LevelMap.lapCount;
            }
            if (checkpoint == 0) {
                checkpoint = 1;
            }
            // textBuffer is shared, so it is emptied before each use.
            GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
            GameCanvas.textBuffer.append(checkpoint);
            GameCanvas.textBuffer.append("/");
            GameCanvas.textBuffer.append(LevelMap.lapCount);
            this.drawText(graphics, GameCanvas.textBuffer.toString(), GameCanvas.displayWidth - 1, 2, 8);
            GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
            GameCanvas.textBuffer.append(racingCar.rank);
            GameCanvas.textBuffer.append(".");
            this.drawText(graphics, GameCanvas.textBuffer.toString(), GameCanvas.displayWidth - 1, 2 + GameCanvas.infoY, 8);
        }
        // Sprite 5 is drawn, centred near the bottom, while the car has steppedBack set.
        if (racingCar.steppedBack) {
            final short n3 = Walker.frameData[5][0][2];
            final short n4 = Walker.frameData[5][0][3];
            drawSprite(graphics, GameCanvas.displayWidth / 2 - n3 / 2, GameCanvas.displayHeight - n4 - 12, 5, 6, 0);
        }
        // During the exit, sprite 4 is drawn and the final-lap sprite is skipped.
        if (this.exiting) {
            final short n7 = Walker.frameData[4][0][2];
            drawSprite(graphics, GameCanvas.displayWidth / 2 - n7 / 2, 24, 4, 6, 0);
            return;
        }
        // Sprite 3 appears at the top on the final lap, during the lap-time window.
        if (GameCanvas.elapsedStart > 0L && racingCar.checkpoint == LevelMap.lapCount) {
            final short n10 = Walker.frameData[3][0][2];
            drawSprite(graphics, GameCanvas.displayWidth / 2 - n10 / 2, 12, 3, 6, 0);
        }
    }
    
    /**
     * Formats milliseconds as m:ss.t, with unpadded minutes and a tenths digit; 83456 gives
     * 1:23.4.
     */
    public static final String formatTime(final long n) {
        final long seconds = n / 1000L;
        String s = new StringBuffer().append(seconds / 60L).append(":").toString();
        final int n4 = (int)(seconds % 60L);
        if (n4 < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        final String s2 = new StringBuffer().append(s).append(n4).toString();
        final int n5 = (int)(n / 100L % 10L);
        return new StringBuffer().append(s2).append(".").append(n5).toString();
    }
    
    /**
     * Draws the current gameState; being synchronized, it runs one call at a time. It ends by
     * queueing run with callSerially, which keeps the tick loop going even when nothing is drawn.
     */
    public final synchronized void paint(final Graphics graphics) {
        GameCanvas.frameDelay = 0L;
        if (GameCanvas.running) {
            if (GameCanvas.gameState == 1) {
                final long currentTimeMillis = System.currentTimeMillis();
                // Race frame order: map, then layer 0 items, trails and cars, layer 0 particles,
                // routes, layer 1, layer 1 particles and vertical routes, with the HUD, start
                // lights and flash on top.
                LevelMap.drawMap(graphics);
                this.drawLayer(graphics, (byte)0);
                RacingCar.drawParticles(graphics, (byte)0);
                LevelMap.drawRoutes(graphics);
                this.drawLayer(graphics, (byte)1);
                RacingCar.drawParticles(graphics, (byte)1);
                LevelMap.drawVerticalRoutes(graphics);
                this.drawHud(graphics, LevelMap.actors[GameCanvas.playerIndex]);
                if (GameCanvas.countdownTicks > 0) {
                    this.drawLives(graphics);
                }
                if (GameCanvas.blinkCounter >= 0) {
                    this.drawFade(graphics);
                }
                // keep a steady frame time of about 40 ms
                GameCanvas.frameDelay = 40L - (System.currentTimeMillis() - currentTimeMillis);
                if (GameCanvas.frameDelay > 0L) {
                    try {
                        Thread.sleep(GameCanvas.frameDelay);
                    }
                    catch (InterruptedException ex) {}
                }
                Thread.yield();
            }
            else if (GameCanvas.gameState == 2) {
                // Intro: a white screen, then the logo with its sweep, and the progress bar.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
                if (Assets.logo != null) {
                    final int width = Assets.logo.getWidth();
                    final int height = Assets.logo.getHeight();
                    final int x = GameCanvas.displayWidth / 2 - width / 2;
                    final int y = GameCanvas.displayHeight / 2 - height / 2;
                    graphics.setClip(x, y, width, height);
                    graphics.setColor(3359897);
                    graphics.fillRect(x, y, width, height);
                    if (this.introFrame > 60 && this.introFrame < 150) {
                        // light sweep across the intro logo
                        final int[] array = { 16777215, 16777215, 12312063, 11193599, 10075135, 8956671, 7838207, 6719743 };
                        // The sweep's top end moves quadratically with introFrame, and its bottom
                        // end moves faster and starts a quarter width back, so the band slants. At
                        // frame 80, (30 * 30) / 30 = 30, so the top is at x + 30 * width / 50 and
                        // the bottom at x + 30 * width / 30 - width / 4.
                        final int n3 = x + (this.introFrame - 50) * (this.introFrame - 50) / 30 * width / 50;
                        final int n4 = y;
                        final int n5 = x + (this.introFrame - 50) * (this.introFrame - 50) / 30 * width / 30 - width / 4;
                        final int n6 = y + height - 1;
                        // Fifteen one-pixel lines, brightest at the middle since the colour index
                        // is |j - 7|; only lines inside the logo are drawn.
                        for (int j = 0; j < 15; ++j) {
                            graphics.setColor(array[Math.abs(j - 7)]);
                            if (n5 + j < GameCanvas.displayWidth / 2 + width / 2 && n5 + j > GameCanvas.displayWidth / 2 - width / 2) {
                                graphics.drawLine(n3 + j, n4, n5 + j, n6);
                            }
                        }
                    }
                    if (GameCanvas.logoCache == null) {
                        GameCanvas.logoCache = Assets.loadImage(11);
                    }
                    this.bannerHeight = GameCanvas.logoCache.getHeight();
                    // Until frame 200 the logo is centred. After that, the banded background,
                    // banner frame and both logos form the layout the menus keep.
                    if (this.introFrame < 200) {
                        graphics.drawImage(Assets.logo, x, y, 20);
                    }
                    else {
                        this.drawBackgroundBands(graphics, (byte)0);
                        this.drawFrame(graphics);
                        graphics.drawImage(Assets.logo, x, this.bannerHeight - 8, 20);
                        graphics.drawImage(GameCanvas.logoCache, GameCanvas.displayWidth / 2, this.bannerHeight / 2 + 2, 3);
                    }
                }
                graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
                graphics.setColor(16777215);
                // Load bar: loadProgress percent of the width, so 50 on a 176-pixel screen is 88
                // pixels.
                graphics.fillRect(0, GameCanvas.displayHeight - 2, GameCanvas.loadProgress * GameCanvas.displayWidth / 100, GameCanvas.displayHeight);
            }
            else if (GameCanvas.gameState == 3 && !GameCanvas.needsRepaint) {
                this.drawBackgroundBands(graphics, (byte)0);
                // The finale draws a second band palette and the scrolling splash instead of menu
                // rows.
                if (GameCanvas.currentMenu == GameCanvas.finaleData) {
                    this.drawBackgroundBands(graphics, (byte)1);
                    drawSplash(graphics);
                }
                else {
                    this.drawMenuBackground(graphics);
                    // With menuCursor set, only that label and the load bar are drawn.
                    if (this.menuCursor != -128) {
                        this.drawRowAt(graphics, this.menuCursor, 0, GameCanvas.displayWidth >> 1, (short)0);
                        this.drawMenuFrame(graphics);
                        graphics.setColor(GameCanvas.highlightColor);
                        graphics.fillRect(0, GameCanvas.displayHeight - 2, GameCanvas.loadProgress * GameCanvas.displayWidth / 100, 2);
                        GameCanvas.needsRepaint = false;
                    }
                    else {
                        this.drawMenuEntries(graphics);
                        this.drawMenuFrame(graphics);
                    }
                    if (GameCanvas.firstRun) {
                        Assets.playMusic(null, (byte)1);
                        GameCanvas.firstRun = false;
                    }
                }
            }
        }
        this.midlet.display.callSerially(this);
    }
    
    /**
     * Finale splash. On first use it loads background 8 and starts the text one box-height down,
     * so the text scrolls up into view one pixel per frame. For a 160-pixel image, textInset is 20
     * and splashScroll starts at -120.
     */
    private static final void drawSplash(final Graphics graphics) {
        if (Assets.background == null) {
            GameCanvas.logoCache = null;
            Assets.background = Assets.loadImage(8);
            GameCanvas.textInset = Assets.background.getHeight() >> 3;
            GameCanvas.splashScroll = -(Assets.background.getHeight() - 2 * GameCanvas.textInset);
        }
        graphics.drawImage(Assets.background, GameCanvas.displayWidth >> 1, GameCanvas.displayHeight >> 1, 3);
        graphics.setFont(GameCanvas.smallFont);
        // wrapText measures with smallFont here because currentMenu is finaleData.
        drawWrappedText(graphics, Assets.getString((short)(-113)), GameCanvas.textInset, GameCanvas.textInset, Assets.background.getWidth() - 2 * GameCanvas.textInset, Assets.background.getHeight() - 2 * GameCanvas.textInset, Assets.background.getHeight() - 2 * GameCanvas.textInset, GameCanvas.splashScroll, 16777215);
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        graphics.setFont(GameCanvas.smallFont);
        // Anchor 36 is BOTTOM | LEFT, placing string -125 in the bottom left corner.
        graphics.drawString(Assets.getString((short)(-125)), 2, GameCanvas.displayHeight - 2, 36);
        ++GameCanvas.splashScroll;
        // Past 10000 pixels the scroll restarts at 0.
        if (GameCanvas.splashScroll > 10000) {
            GameCanvas.splashScroll = 0;
        }
    }
    
    /**
     * Flashes white on even blinkCounter values and counts down once per frame. Starting from 5,
     * the screen is white at 4, 2 and 0, and the flashing stops at -1.
     */
    public final void drawFade(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        if (GameCanvas.blinkCounter % 2 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        }
        --GameCanvas.blinkCounter;
    }
    
    /**
     * An object is visible when its position lies strictly inside the camera rectangle grown by 24
     * pixels on each side; only visible objects are drawn or emit smoke.
     */
    public static final void updateVisibility(final Walker walker) {
        if (walker.tileY > GameCanvas.cameraY - 24 && walker.tileY < GameCanvas.cameraBottom + 24 && walker.tileX > GameCanvas.cameraX - 24 && walker.tileX < GameCanvas.cameraRight + 24) {
            walker.visible = true;
            return;
        }
        walker.visible = false;
    }
    
    /**
     * Draws layer b: first the items whose state equals b, then every car's trail for that layer,
     * then the cars on that layer. A car with flashTimer above 0 shows its health bar, and the
     * timer counts down once per frame drawn.
     */
    public final void drawLayer(final Graphics graphics, final byte b) {
        for (int i = 0; i < LevelMap.itemCount; ++i) {
            final Walker walker = (Walker)LevelMap.itemList.elementAt(i);
            if (walker.visible && walker.state == b) {
                drawEntity(graphics, walker);
            }
        }
        for (int j = 0; j < LevelMap.actorCount; ++j) {
            RacingCar.drawTrail(LevelMap.actors[j], graphics, b, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        for (int j = 0; j < LevelMap.actorCount; ++j) {
            final RacingCar racingCar = LevelMap.actors[j];
            if (racingCar.visible && racingCar.state == b) {
                RacingCar.drawCar(graphics, racingCar, GameCanvas.cameraX, GameCanvas.cameraY);
                if (LevelMap.actors[j].flashTimer > 0) {
                    this.drawProgressBar(graphics, racingCar);
                    --racingCar.flashTimer;
                }
            }
        }
    }
    
    /**
     * 30-pixel health bar above a car. For example, health 15 of maxHealth 60 fills 30 * 15 / 60 = 7
     * pixels. maxHealth must be non-zero.
     */
    public final void drawProgressBar(final Graphics graphics, final RacingCar racingCar) {
        final int n3 = 30 * racingCar.health / racingCar.maxHealth;
        final int n5 = racingCar.tileX - GameCanvas.cameraX - 15;
        final int n6 = racingCar.tileY - GameCanvas.cameraY - 18;
        // The filled part takes one colour for a finished car and another otherwise; the rest of
        // the 30 pixels gets a third colour.
        if (racingCar.finished) {
            graphics.setColor(3355443);
        }
        else {
            graphics.setColor(13369344);
        }
        graphics.fillRect(n5, n6, n3, 3);
        graphics.setColor(7829367);
        graphics.fillRect(n5 + n3, n6, 30 - n3, 3);
    }
    
    /**
     * Draws a map object at its position relative to the camera. The clip is trimmed to the screen
     * while the image keeps its unclamped position, so an object partly off screen is cut rather
     * than moved.
     */
    public static final void drawEntity(final Graphics graphics, final Walker walker) {
        int tileX = walker.tileX - GameCanvas.cameraX;
        int tileY = walker.tileY - GameCanvas.cameraY;
        // Frames 0 and 1 are centred on the position; other frames have their top-left corner
        // there.
        if (walker.frame == 0 || walker.frame == 1) {
            tileX -= Walker.frameData[walker.frame][walker.frameIndex][2] >> 1;
            tileY -= Walker.frameData[walker.frame][walker.frameIndex][3] >> 1;
        }
        int n = Walker.frameData[walker.frame][walker.frameIndex][2];
        int n2 = Walker.frameData[walker.frame][walker.frameIndex][3];
        final int n3 = tileX;
        final int n4 = tileY;
        if (tileX < 0) {
            n += tileX;
            tileX = 0;
        }
        if (tileY < 0) {
            n2 += tileY;
            tileY = 0;
        }
        if (tileX + n > GameCanvas.displayWidth) {
            n = GameCanvas.displayWidth - tileX;
        }
        if (tileY + n2 > GameCanvas.displayHeight) {
            n2 = GameCanvas.displayHeight - tileY;
        }
        final short n5 = Walker.frameData[walker.frame][walker.frameIndex][0];
        final short n6 = Walker.frameData[walker.frame][walker.frameIndex][1];
        // Frames below 11 use the single image icons[direction].
        if (walker.frame < 11) {
            graphics.setClip(tileX, tileY, n, n2);
            graphics.drawImage(Assets.icons[walker.direction], n3 - n5, n4 - n6, 20);
        }
        else {
            // three-part animated sprite, parts offset horizontally or vertically
            int tileX2 = 0;
            int tileY2 = 0;
            // Frames 11 and 13 spread the parts 13 pixels apart horizontally; other frames spread
            // them vertically.
            if (walker.frame != 11 && walker.frame != 13) {
                tileY2 = 13;
            }
            else {
                tileX2 = 13;
            }
            // Frames 11 and 12 run the 0 to 11 timer backwards and the rest run it forwards, which
            // reverses the animation.
            if (walker.frame != 11 && walker.frame != 12) {
                ++walker.timer;
                if (walker.timer > 11) {
                    walker.timer = 0;
                }
            }
            else {
                --walker.timer;
                if (walker.timer < 0) {
                    walker.timer = 11;
                }
            }
            // Each part shows image direction or direction + 1 according to the phase (timer / 2 +
            // k) % 6, where phases 0 to 2 pick + 1. At timer 4 the phases are 4, 3 and 2, so only
            // the third part gets + 1; the parts run one phase apart.
            final byte b = (byte)(((walker.timer / 2 + 2) % 6 > 2) ? 0 : 1);
            final byte b2 = (byte)(((walker.timer / 2 + 1) % 6 > 2) ? 0 : 1);
            final byte b3 = (byte)(((walker.timer / 2 + 0) % 6 > 2) ? 0 : 1);
            graphics.setClip(tileX, tileY, n, n2);
            // The middle part is drawn first, then the part offset back, then the part offset
            // forward.
            graphics.drawImage(Assets.icons[walker.direction + b2], n3 - n5, n4 - n6, 20);
            int n7 = Walker.frameData[walker.frame][walker.frameIndex][2];
            int n8 = Walker.frameData[walker.frame][walker.frameIndex][3];
            int n9 = walker.tileX - GameCanvas.cameraX - tileX2;
            int n10 = walker.tileY - GameCanvas.cameraY - tileY2;
            if (n9 < 0) {
                n7 += n9;
                n9 = 0;
            }
            if (n10 < 0) {
                n8 += n10;
                n10 = 0;
            }
            graphics.setClip(n9, n10, n7, n8);
            graphics.drawImage(Assets.icons[walker.direction + b], n3 - tileX2 - n5, n4 - tileY2 - n6, 20);
            graphics.setClip(walker.tileX - GameCanvas.cameraX + tileX2, walker.tileY - GameCanvas.cameraY + tileY2, Walker.frameData[walker.frame][walker.frameIndex][2], Walker.frameData[walker.frame][walker.frameIndex][3]);
            graphics.drawImage(Assets.icons[walker.direction + b3], n3 + tileX2 - n5, n4 + tileY2 - n6, 20);
        }
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    /**
     * Keeps the player car centred with a lead toward heading n. The lead is cellSize plus
     * currentSpeed, scaled by the trig tables and divided by scaleFactor. Example: on a 176-pixel
     * screen with the car at x 500, currentSpeed 0 and cosTable[n] equal to scaleFactor, cameraX
     * is 500 - 88 - 22 = 390. Each axis is then clamped to the map.
     */
    private final void updateCamera(final int n) {
        if (this.targetSpeed > this.currentSpeed) {
            ++this.currentSpeed;
        }
        else if (this.targetSpeed < this.currentSpeed) {
            --this.currentSpeed;
        }
        final int tileX = LevelMap.actors[GameCanvas.playerIndex].tileX;
        final int tileY = LevelMap.actors[GameCanvas.playerIndex].tileY;
        GameCanvas.cameraX = tileX - GameCanvas.halfWidth - (GameCanvas.cellSizeX + this.currentSpeed) * RacingCar.cosTable[n] / RacingCar.scaleFactor;
        if (GameCanvas.cameraX < 0) {
            GameCanvas.cameraX = 0;
        }
        // During a strong boost the camera is nudged one pixel on odd boostTimer values, giving a
        // shake.
        if (GameCanvas.currentRacer != null && GameCanvas.currentRacer.boostTimer > 15) {
            GameCanvas.cameraX += GameCanvas.currentRacer.boostTimer % 2;
            GameCanvas.cameraY += GameCanvas.currentRacer.boostTimer % 2;
        }
        GameCanvas.cameraRight = GameCanvas.cameraX + GameCanvas.screenWidth;
        // At the right or bottom map edge the camera is pushed back so the screen stays inside the
        // map.
        if (GameCanvas.cameraRight > LevelMap.mapPixelWidth) {
            GameCanvas.cameraRight = LevelMap.mapPixelWidth;
            GameCanvas.cameraX = GameCanvas.cameraRight - GameCanvas.screenWidth;
        }
        GameCanvas.cameraY = tileY - GameCanvas.halfHeight - (GameCanvas.cellSizeY + this.currentSpeed) * RacingCar.sinTable[n] / RacingCar.scaleFactor;
        if (GameCanvas.cameraY < 0) {
            GameCanvas.cameraY = 0;
        }
        GameCanvas.cameraBottom = GameCanvas.cameraY + GameCanvas.screenHeight;
        if (GameCanvas.cameraBottom > LevelMap.mapPixelHeight) {
            GameCanvas.cameraBottom = LevelMap.mapPixelHeight;
            GameCanvas.cameraY = GameCanvas.cameraBottom - GameCanvas.screenHeight;
        }
    }
    
    /**
     * Held keys are cleared on return because releases may have been missed while hidden; a
     * running race is paused through action 0.
     */
    public final void showNotify() {
        RacingCar.heldKeys = 0;
        if (this.ready) {
            if (GameCanvas.gameState == 1) {
                this.handleAction(0);
            }
            GameCanvas.needsRepaint = false;
            Assets.playMusic(null, (byte)1);
        }
    }
    
    /**
     * When the canvas is hidden, a running race is paused through action 0 and the music stops.
     */
    public final void hideNotify() {
        if (this.ready && GameCanvas.gameState == 1) {
            this.handleAction(0);
            RacingCar.heldKeys = 0;
        }
        Assets.stopMusic();
    }
    
    /**
     * One game tick. paint() finishes with callSerially(this), and this method ends with repaint,
     * which MIDP paints before it runs the next serial call, so update and paint alternate on the
     * UI thread for as long as running is true.
     */
    public final void run() {
        if (GameCanvas.running) {
            GameCanvas.now = System.currentTimeMillis();
            // Once a second the fpsCount counter is cleared.
            if (GameCanvas.lastFpsTime + 1000L < GameCanvas.now) {
                GameCanvas.lastFpsTime = GameCanvas.now;
                GameCanvas.fpsCount = 0;
            }
            if (GameCanvas.gameState == 1) {
                // Race logic runs only once the countdown is over.
                if (GameCanvas.countdownTicks == 0) {
                    // shift all timers by the time spent paused
                    if (GameCanvas.pauseTime > 0L) {
                        // Example: pauseTime 10000 and now 13000 shift runStart, elapsedStart and
                        // every car's totalTime by 3000, so paused time is not counted.
                        final long n = GameCanvas.now - GameCanvas.pauseTime;
                        GameCanvas.runStart += n;
                        if (GameCanvas.elapsedStart > 0L) {
                            GameCanvas.elapsedStart += n;
                        }
                        for (byte i = 0; i < LevelMap.actorCount; ++i) {
                            LevelMap.actors[i].totalTime += n;
                        }
                        GameCanvas.pauseTime = 0L;
                    }
                    // Closes the last-lap display window after five seconds.
                    if (GameCanvas.now - GameCanvas.elapsedStart > 5000L) {
                        GameCanvas.elapsedStart = 0L;
                    }
                    // Every car's state is saved before this tick's updates.
                    for (byte j = 0; j < LevelMap.actorCount; ++j) {
                        RacingCar.saveState(LevelMap.actors[j]);
                    }
                    // Four 15 ms sleeps between the phases add about 60 ms to each race tick.
                    try {
                        Thread.sleep(15L);
                        Thread.yield();
                    }
                    catch (Exception ex) {}
                    // Update order: all cars, then the player's steering from heldKeys, race
                    // status, traffic, camera, spawn timer and smoke from visible cars.
                    RacingCar.updateCars();
                    try {
                        Thread.sleep(15L);
                        Thread.yield();
                    }
                    catch (Exception ex2) {}
                    if (GameCanvas.currentRacer != null) {
                        RacingCar.driveCar(GameCanvas.currentRacer, RacingCar.heldKeys);
                    }
                    RacingCar.updateRaceStatus();
                    RacingCar.updateTraffic();
                    try {
                        Thread.sleep(15L);
                        Thread.yield();
                    }
                    catch (Exception ex3) {}
                    this.updateCamera(RacingCar.globalHeading);
                    try {
                        Thread.sleep(15L);
                        Thread.yield();
                    }
                    catch (Exception ex4) {}
                    LevelMap.updateSpawnTimer();
                    for (byte k = 0; k < LevelMap.actorCount; ++k) {
                        if (LevelMap.actors[k].visible) {
                            RacingCar.emitSmoke(LevelMap.actors[k]);
                        }
                    }
                }
                else {
                    // During the countdown the clocks are pinned to now, so race time starts from
                    // 0 when the countdown ends.
                    this.updateCamera(RacingCar.globalHeading);
                    GameCanvas.runStart = GameCanvas.now;
                    GameCanvas.pauseTime = 0L;
                    for (byte l = 0; l < LevelMap.actorCount; ++l) {
                        LevelMap.actors[l].totalTime = GameCanvas.now;
                    }
                    --GameCanvas.countdownTicks;
                }
                // Visibility is refreshed every race tick, during the countdown or not.
                for (short n5 = 0; n5 < LevelMap.itemCount; ++n5) {
                    updateVisibility((Walker)LevelMap.itemList.elementAt(n5));
                }
                for (short n6 = 0; n6 < LevelMap.actorCount; ++n6) {
                    updateVisibility(LevelMap.actors[n6]);
                }
                if (this.exiting) {
                    --this.exitCountdown;
                    if (this.exitCountdown == 0) {
                        this.finishRace();
                    }
                }
            }
            else if (GameCanvas.gameState == 2) {
                try {
                    // Loading runs one step per tick at fixed intro frames, with a repaint after
                    // each. If a step throws, introFrame is not advanced, so the same step runs
                    // again on the next tick.
                    if (this.introFrame == 0) {
                        Assets.loadPakHeaders();
                        Assets.logo = Assets.loadImage(5);
                        Assets.loadStrings();
                    }
                    else if (this.introFrame == 151) {
                        InputStream resourceAsStream;
                        // An optional /logo.png resource replaces the logo shown from frame 151.
                        if ((resourceAsStream = new Object().getClass().getResourceAsStream("/logo.png")) != null) {
                            resourceAsStream.close();
                            Assets.logo = Image.createImage("/logo.png");
                            System.out.println("logo obstaja");
                        }
                        try {
                            Thread.sleep(500L);
                        }
                        catch (Exception ex5) {}
                    }
                    else if (this.introFrame == 199) {
                        Assets.logo = Assets.loadImage(4);
                        GameCanvas.loadProgress = 5;
                    }
                    else if (this.introFrame == 201) {
                        Assets.loadScores();
                        GameCanvas.loadProgress = 10;
                    }
                    else if (this.introFrame == 202) {
                        GameCanvas.loadProgress = 50;
                    }
                    else if (this.introFrame == 203) {
                        Assets.loadImages(this);
                        GameCanvas.loadProgress = 80;
                    }
                    else if (this.introFrame == 204) {
                        LevelMap.loadStateTables();
                        GameCanvas.loadProgress = 92;
                    }
                    else if (this.introFrame == 205) {
                        RacingCar.scaleSpeedTables();
                        GameCanvas.loadProgress = 94;
                    }
                    else if (this.introFrame == 206) {
                        this.layoutScreen();
                        GameCanvas.loadProgress = 100;
                    }
                    else if (this.introFrame == 300) {
                        Assets.logo = null;
                        this.showMainMenu();
                        setGameState((byte)3);
                    }
                    ++this.introFrame;
                }
                catch (Exception ex6) {}
            }
            else if (GameCanvas.gameState == 3) {
                // holding a key scrolls text boxes after half a second
                if (this.hasSlider(GameCanvas.currentMenu) && System.currentTimeMillis() - this.keyTime > 500L) {
                    GameCanvas.needsRepaint = false;
                    // lastKey holds the mapped game action or the digit code for '2' or '8'.
                    switch (GameCanvas.lastKey) {
                        case 1:
                        case 50: {
                            this.scrollUp();
                            break;
                        }
                        case 6:
                        case 56: {
                            this.scrollDown();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                try {
                    // Menu ticks idle for 25 ms.
                    Thread.sleep(25L);
                }
                catch (Exception ex7) {}
            }
        }
        Thread.yield();
        // Requests the paint that follows this tick.
        this.repaint();
    }
    
    /**
     * Draws the soft key labels for menuState along the bottom, left and right aligned, with a
     * two-pixel rule above them.
     */
    public final void drawMenuFrame(final Graphics graphics) {
        graphics.setFont(GameCanvas.currentFont);
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        if (menuLabels[GameCanvas.menuState].length > 0) {
            final int n = this.footerY + (this.marginTop >> 1);
            final int n2 = this.titleY + 2;
            drawLabel(graphics, Assets.getString(menuLabels[GameCanvas.menuState][0]), n2, n + 1, 20, GameCanvas.textColor);
            drawLabel(graphics, Assets.getString(menuLabels[GameCanvas.menuState][1]), this.rightX - 2, n + 1, 24, GameCanvas.textColor);
            graphics.setColor(GameCanvas.textColor);
            graphics.fillRect(0, n - 2, GameCanvas.displayWidth, 2);
        }
    }
    
    /**
     * Draws a scrolling text box and its scroll bar. The text is built once per menu from the
     * label id b and cached in menuText, along with its wrapped height. For a 100-pixel box and a
     * 15-pixel font, linesPerPage is 99 / 15 = 6.
     */
    private final void drawMenuItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final byte b) {
        this.linesPerPage = (n4 - 1) / GameCanvas.currentFont.getHeight();
        graphics.setColor(GameCanvas.borderColor);
        graphics.setClip(n, n2, n3 + this.spacing * 2, n4);
        this.fillRowBackground(graphics, n, n2, n3 + this.spacing * 2, false);
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        if (this.menuText == null) {
            switch (b) {
                case -114: {
                    this.menuText = this.formatPlaceholders(Assets.getString(b), GameCanvas.menuOptions);
                    break;
                }
                // Briefing: a centred stage title and the stage text, chosen by stageIndex, plus a
                // note when autoThrottle is on.
                case -87: {
                    this.menuText = new StringBuffer().append("\\c").append(Assets.getString((short)(-97 + LevelMap.stageIndex))).append("\n\\l").append(Assets.getString((short)(-87 + LevelMap.stageIndex))).toString();
                    if (RacingCar.autoThrottle) {
                        this.menuText = new StringBuffer().append(this.menuText).append("\n\\c- - -\n").append(Assets.getString((short)(-100))).append(' ').append(Assets.getString((short)(-50))).toString();
                    }
                    this.textScroll = 0;
                    break;
                }
                case -76: {
                    this.menuText = Assets.getString(b);
                    // %0 becomes the header string picked by pendingIndex.
                    this.menuText = this.formatPlaceholders(this.menuText, new String[] { Assets.getString((short)(-58 + LevelMap.pendingIndex)) });
                    this.textScroll = 0;
                    break;
                }
                case -73: {
                    this.menuText = this.resultText;
                    this.textScroll = 0;
                    break;
                }
                default: {
                    // High score labels -97 to -88 show score tables 0 to 9.
                    if (GameCanvas.currentMenu == GameCanvas.hiscoreData && b >= -97 && b <= -88) {
                        this.menuText = Assets.buildScoreText(b + 97);
                        System.out.println(new StringBuffer().append("hiscore text> ").append(this.menuText).toString());
                    }
                    else {
                        this.menuText = Assets.getString(b);
                    }
                    this.textScroll = 0;
                    break;
                }
            }
            this.textHeightTotal = this.measureTextHeight(this.menuText, n3 - this.spacing * 2);
        }
        // The text is centred vertically in the space left after whole lines.
        final int n5 = n2 + (n4 - this.linesPerPage * GameCanvas.currentFont.getHeight() >> 1);
        final int n6 = this.linesPerPage * GameCanvas.currentFont.getHeight();
        drawWrappedText(graphics, this.menuText, n + this.spacing * 2, n5, n3 - this.spacing * 2, n6, this.linesPerPage * GameCanvas.currentFont.getHeight(), this.textScroll, GameCanvas.textColor);
        // The scroll bar gets the visible height, the total text height and the bottom of the
        // window.
        this.drawScrollBar(graphics, this.scrollBarX, n2, this.scrollBarWidth, n4, n6, this.textHeightTotal, this.textScroll + n6);
    }
    
    /**
     * Lays out and draws the name grid. Example: itemWidth 160, cellTextWidth 11 and rowPadX 2
     * give a 15-pixel pitch, so cellWidth is 10 cells per row and the 28 cells need (93 - 65 - 1)
     * / 10 + 1 = 3 rows.
     */
    private final void drawList(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.cellWidth = n3 / (this.cellTextWidth + (this.rowPadX << 1));
        this.visibleCols = n4 / (this.cellHeight + (this.rowPadY << 1));
        this.totalRows = (this.lastChar - this.firstChar - 1) / this.cellWidth + 1;
        graphics.setColor(GameCanvas.borderColor);
        graphics.setClip(n, n2, n3, n4);
        this.fillRowBackground(graphics, n, n2, n3, false);
        graphics.setColor(GameCanvas.textColor);
        // The grid's clip is 10 pixels taller than the box.
        this.drawGrid(graphics, n, n2, n3, n4 + 10, n5);
        // This scroll bar counts grid rows instead of pixels.
        this.drawScrollBar(graphics, this.scrollBarX, n2, this.scrollBarWidth, n4, this.visibleCols, this.totalRows, this.firstRow + this.visibleCols);
    }
    
    /**
     * visible is the visible amount, total the whole and windowEnd the end of the visible window.
     * Thumb size and position are percentages of the track between the two arrow heads. A zero
     * total shows a full thumb.
     */
    private final void drawScrollBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int visible, final int total, final int windowEnd) {
        graphics.setClip(x, y, width, height);
        final int end = Math.min(Math.max(windowEnd, visible), total);
        final int shown = Math.min(visible, total);
        // Example: total 300, visible 90, windowEnd 180 and height 100 with thumbWidth 6 give an
        // 88-pixel track and an end at 60 percent. The thumb is 26 pixels, placed at y + 52 - 26 +
        // 1 + 6 = y + 33, then trimmed to 24.
        final int endPercent = (total > 0) ? (end * 100 / total) : 100;
        final int visiblePercent = (total > 0) ? (shown * 100 / total) : 100;
        this.thumbHeight = visiblePercent * (height - this.thumbWidth * 2) / 100;
        this.thumbY = y + endPercent * (height - this.thumbWidth * 2) / 100 - this.thumbHeight + 1 + this.thumbWidth;
        this.thumbHeight = Math.max(this.thumbHeight - 2, 2);
        graphics.setColor(GameCanvas.textColor);
        graphics.fillRect(this.scrollBarLeft + 1, this.thumbY, this.thumbWidth - 1, this.thumbHeight + 1);
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        final int scrollBarLeft = this.scrollBarLeft;
        final int upArrowY = y - 2 + this.thumbWidth;
        final int downArrowY = y + (height - this.thumbWidth * 2) + 2 + this.thumbWidth;
        // Each arrow is a stack of lines that shorten by two pixels per step, forming a triangle
        // that points out of the track.
        for (int i = 0; i < (this.thumbWidth >> 1) + 1; ++i) {
            graphics.drawLine(scrollBarLeft + i, upArrowY - i, scrollBarLeft - i + this.thumbWidth, upArrowY - i);
            graphics.drawLine(scrollBarLeft + i, downArrowY + i, scrollBarLeft - i + this.thumbWidth, downArrowY + i);
        }
    }
    
    /**
     * Computes visibleRows and listTop for the current menu, then paints the background. Row
     * heights are summed in pixels: a text box or grid row raises the total to listHeight +
     * spacing, an icon row adds its icon height plus padding, and any other row adds one line. The
     * sum is then turned back into lines.
     */
    private final void drawMenuBackground(final Graphics graphics) {
        int n = 0;
        if (GameCanvas.currentMenu != null) {
            for (int n2 = 0; n2 < (GameCanvas.currentMenu.length >> 2); ++n2) {
                switch (GameCanvas.currentMenu[(n2 << 2) + 1]) {
                    case 4:
                    case 7: {
                        n += this.listHeight - n + this.spacing;
                        break;
                    }
                    case 5: {
                        final byte b = GameCanvas.currentMenu[(n2 << 2) + 2];
                        n += Assets.icons[b].getHeight() + (this.padding << 1) + this.spacing;
                        break;
                    }
                    default: {
                        n += this.lineHeight + this.spacing;
                        break;
                    }
                }
            }
            n = (n - this.spacing) / this.lineHeight;
        }
        // The smaller of what fits and what the menu needs.
        this.visibleRows = Math.min(this.listHeight / (this.lineHeight + this.spacing), n);
        // Centres the block of visible rows in the list area.
        this.listTop = -30 + this.headerHeight + this.spacing + (this.listHeight - (this.visibleRows * (this.lineHeight + this.spacing) - this.spacing) >> 1);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        if (GameCanvas.logoCache == null) {
            GameCanvas.logoCache = Assets.loadImage(11);
        }
        this.bannerHeight = GameCanvas.logoCache.getHeight();
        this.drawBackgroundBands(graphics, (byte)0);
    }
    
    /**
     * Draws rows from scrollOffset down, stopping after visibleRows rows or at the end of the
     * menu. Each row advances listTop by a line plus spacing; text boxes, icon strips and grids
     * first add their own height minus one line.
     */
    private final void drawMenuEntries(final Graphics graphics) {
        this.drawTick = this.scrollOffset;
        graphics.setColor(GameCanvas.borderColor);
        graphics.setClip(this.contentLeft, this.listTop, this.contentWidth, this.listHeight);
        int listTop = this.listTop;
        for (int n = 0; n <= this.visibleRows - 1 && n < GameCanvas.currentMenu.length >> 2; ++n) {
            final int n2 = this.scrollOffset + n;
            final int contentLeft = this.contentLeft;
            final byte b = GameCanvas.currentMenu[(n2 << 2) + 1];
            byte b2 = GameCanvas.currentMenu[n2 << 2];
            if (b == 1) {
                this.drawRow(graphics, b2, listTop, n2 == this.selectedRow, (short)n2);
            }
            else if (b == 2) {
                // A choice row shows label byte 0 plus its offset.
                this.drawSelectableRow(graphics, (byte)(b2 + GameCanvas.currentMenu[(n2 << 2) + 3]), listTop, n2 == this.selectedRow, (short)n2);
            }
            else if (b == 3) {
                this.drawRowAt(graphics, b2, contentLeft, listTop, (short)n2);
            }
            else if (b == 4) {
                // In the high score menu the box label is byte 3, which the choice row keeps
                // updated.
                if (GameCanvas.currentMenu == GameCanvas.hiscoreData) {
                    b2 = GameCanvas.currentMenu[(n2 << 2) + 3];
                }
                // A text box takes the remaining rows minus half a font line. With visibleRows 6
                // at row 1 and a 15-pixel font that is 5 * 17 - 1 = 84, less 7, giving 77 pixels.
                final int n3 = (this.visibleRows - n) * (GameCanvas.currentFont.getHeight() + (this.spacing << 1)) - this.spacing;
                final int n4 = n3 - (GameCanvas.currentFont.getHeight() >> 1);
                this.drawMenuItem(graphics, contentLeft, listTop, this.itemWidth, n4, b2);
                listTop = listTop + n4 - this.lineHeight;
            }
            else if (b == 5) {
                listTop += this.drawBarIcons(graphics, GameCanvas.currentMenu[(n2 << 2) + 2], GameCanvas.currentMenu[(n2 << 2) + 3], contentLeft, listTop) - this.lineHeight + (this.padding << 1);
            }
            else if (b == 8) {
                this.drawRowAt(graphics, b2, contentLeft, listTop, (short)n2);
            }
            else if (b == 7) {
                final int n5 = (this.visibleRows - n) * (GameCanvas.currentFont.getHeight() + (this.spacing << 1)) - this.spacing;
                final int n6 = n5 - (GameCanvas.currentFont.getHeight() >> 1);
                this.drawList(graphics, contentLeft + this.spacing, listTop, this.itemWidth, n6, this.cursorChar);
                listTop = listTop + n6 - this.lineHeight;
            }
            listTop = listTop + this.lineHeight + this.spacing;
        }
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    private final int measureMaxCharWidth() {
        int max = 0;
        for (int i = this.firstChar; i < this.lastChar; ++i) {
            final int charWidth = GameCanvas.currentFont.charWidth((char)i);
            if (charWidth > max) {
                max = charWidth;
            }
        }
        return max;
    }
    
    /**
     * Draws the visible grid cells, splitting the leftover width and height evenly so the grid is
     * centred. Drawing starts at the first cell of firstRow and stops at lastChar or when the next
     * row would not fit. The cell equal to n5, the cursor, gets the highlight.
     */
    private final int drawGrid(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setClip(n, n2, n3, n4);
        final int n6 = n3 - this.cellWidth * (this.cellTextWidth + (this.rowPadX << 1));
        final int n7 = n4 - Math.min(this.totalRows, this.visibleCols) * (this.cellHeight + (this.rowPadY << 1));
        int n8 = n + this.rowPadX + (n6 >> 1);
        int n9 = n2 + this.rowPadY + (n7 >> 1);
        graphics.setFont(GameCanvas.currentFont);
        for (int i = this.firstChar + this.firstRow * this.cellWidth; i < this.lastChar && n9 + this.cellHeight + (this.rowPadY << 1) < n2 + n4; ++i) {
            if (i == n5) {
                graphics.setColor(GameCanvas.selectColor);
                this.fillRowBackground(graphics, n8 - (this.rowPadX >> 1) + 1, n9 - (this.rowPadY >> 1) - 1, this.cellTextWidth + this.rowPadX, true);
                graphics.setColor(GameCanvas.highlightColor);
            }
            else {
                graphics.setColor(GameCanvas.textColor);
            }
            // cells 91 and 92 show the space and delete symbols
            int n11 = i;
            if (i == 91) {
                n11 = 32;
            }
            else if (i == 92) {
                n11 = 60;
            }
            // Anchor 65 is BASELINE | HCENTER, centring each glyph in its cell.
            graphics.drawChar((char)n11, n8 + (this.cellTextWidth >> 1), n9 + GameCanvas.currentFont.getBaselinePosition(), 65);
            n8 += this.cellTextWidth + (this.rowPadX << 1);
            // The row wraps when the next cell would pass the right edge less half the leftover
            // margin.
            if (n8 + (n6 >> 1) > n + n3) {
                n9 += this.cellHeight + (this.rowPadY << 1);
                n8 = n + this.rowPadX + (n6 >> 1);
            }
        }
        return this.firstRow + this.cellWidth * this.visibleCols;
    }
    
    private static final void drawLabel(final Graphics graphics, final String str, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(n4);
        graphics.drawString(str, n, n2, n3);
    }
    
    /**
     * Draws text wrapped to width, scrolled up by scroll pixels, inside a clip of height. Markup
     * "\c" centres a line until "\l" appears, "\l" aligns left and "\r" aligns right. A line with
     * both "\l" and "\r" is split into two columns.
     */
    private static final void drawWrappedText(final Graphics graphics, final String text, final int boxX, final int boxY, final int width, final int height, final int visibleHeight, final int scroll, final int color) {
        int i = 0;
        int j = 0;
        // i is the pixel offset of the current line within the whole text and j its first
        // character; lines before scroll are measured but not drawn.
        int lineY = boxY - scroll;
        graphics.setClip(boxX - 2, boxY - 2, width + 4, height + 4);
        short center = -1;
        while (i < scroll + visibleHeight) {
            final String line = wrapText(text, j, width);
            final int lineHeight = getLineHeight();
            final short right = (short)line.indexOf("\\r");
            if (center == -1) {
                center = (short)line.indexOf("\\c");
            }
            final short left;
            if ((left = (short)line.indexOf("\\l")) != -1) {
                center = -1;
            }
            // draw only lines that overlap the visible window
            if ((i >= scroll && i < scroll + visibleHeight) || (i + lineHeight > scroll && i + lineHeight < scroll + visibleHeight) || (i <= scroll && i + lineHeight >= scroll + visibleHeight)) {
                if (right != -1 && left != -1) {
                    drawLabel(graphics, stripMarkup(line.substring(left, right), true), boxX, lineY + 1, 20, color);
                    drawLabel(graphics, stripMarkup(line.substring(right, line.length()), true), boxX + width, lineY + 1, 24, color);
                }
                else {
                    int anchor;
                    int x;
                    if (right != -1 && right < j + line.length()) {
                        anchor = 8;
                        x = boxX + width;
                    }
                    else if (center != -1 && center < j + line.length()) {
                        anchor = 1;
                        x = boxX + (width >> 1);
                    }
                    else {
                        x = boxX;
                        anchor = 4;
                    }
                    // 0x10 is TOP, combined with LEFT, HCENTER or RIGHT.
                    drawLabel(graphics, stripMarkup(line, true), x, lineY + 1, 0x10 | anchor, color);
                }
            }
            j += line.length();
            i += lineHeight;
            lineY += lineHeight;
        }
    }
    
    /**
     * Draws the shop icon strip for image id b and returns its height for the row layout; other
     * ids draw nothing and return 0. The image holds three frames side by side. Under each frame a
     * bar shows health (24 * health / max + 1 pixels) or one tick per upgrade level, and the stat
     * whose label equals b2 (-67 + i) is outlined.
     */
    private final int drawBarIcons(final Graphics graphics, final byte b, final byte b2, final int n, final int n2) {
        int height = 0;
        int n4 = n2 + this.padding;
        switch (b) {
            case 4: {
                // Screens under 120 pixels tall move the strip up 5 pixels and report 10 pixels
                // less height.
                if (GameCanvas.displayHeight < 120) {
                    n4 -= 5;
                }
                final Image image = Assets.icons[b];
                final int n6 = image.getWidth() / 3;
                height = image.getHeight();
                final short n7 = (short)(n6 + (this.padding << 2) - this.padding);
                int x = n + (this.contentWidth >> 1) - n6 - (this.padding << 2) - (n6 >> 1) + this.padding;
                final int n8 = n4 + 28;
                int n9 = x + 2;
                final int color = graphics.getColor();
                this.rowWidth = (short)(n6 + (this.padding << 1));
                for (int i = 0; i < 3; ++i) {
                    // Column positions are kept for the price row, which is drawn later.
                    this.columnX[i] = (short)(x - this.padding);
                    graphics.setClip(x, n4, n6, height);
                    graphics.drawImage(image, x - n6 * i, n4, 20);
                    graphics.setColor(GameCanvas.progressColor);
                    if (i == 0) {
                        graphics.fillRect(n9, n8, 24 * RacingCar.slotHealth[GameCanvas.selectedMenuIndex] / RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex] + 1, 2);
                    }
                    else {
                        final byte level = RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][i - 1];
                        for (int j = 0; j < level; ++j) {
                            if (i == 1) {
                                graphics.fillRect(n9 + 6 + 9 * j, n8, 4, 2);
                            }
                            else {
                                graphics.fillRect(n9 + 7 * j, n8, 4, 2);
                            }
                        }
                    }
                    if (b2 == -67 + i) {
                        graphics.setClip(x - this.padding, n4 - this.padding, n6 + (this.padding << 1) + 1, height + (this.padding << 1) + 1);
                        graphics.setColor(GameCanvas.textColor);
                        graphics.drawRect(x - this.padding, n4 - this.padding, n6 + (this.padding << 1) - 1, height + (this.padding << 1) - 2);
                    }
                    graphics.setColor(color);
                    x += n7;
                    n9 += n7;
                }
                if (GameCanvas.displayHeight < 120) {
                    height -= 10;
                }
                break;
            }
            default: {
                break;
            }
        }
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        return height;
    }
    
    /**
     * Fills the selected row's background, or just sets the border colour. It always resets the
     * clip to the full screen, so callers that need their own clip save and restore it.
     */
    private final void fillRowBackground(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        if (b) {
            graphics.setColor(GameCanvas.selectColor);
            graphics.fillRect(n + 2, n2 + 1, n3 - 4, this.lineHeight);
        }
        else {
            graphics.setColor(GameCanvas.borderColor);
        }
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    /**
     * Draws the background for the row's selection state, then its label.
     */
    private final void drawRow(final Graphics graphics, final byte b, final int n, final boolean b2, final short n2) {
        this.fillRowBackground(graphics, this.contentLeft, n, this.contentWidth, b2);
        this.drawRowLabel(graphics, b, n, b2, n2);
    }
    
    /**
     * Draws an unselected label row at x n and y n2, then restores the caller's clip.
     */
    private final void drawRowAt(final Graphics graphics, final byte b, final int n, final int n2, final short n3) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(GameCanvas.borderColor);
        this.fillRowBackground(graphics, n, n2, this.contentWidth, false);
        graphics.setColor(GameCanvas.textColor);
        this.drawRowLabel(graphics, b, n2, false, n3);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Builds and draws a row's text from its label id. Toggle rows append string -99 when their
     * setting is on and -98 when it is off. -64 fills in the slot's points, -61 shows the name
     * being edited, -43 a slot's name and level, and -97 in the briefing the stage title.
     */
    private final void drawRowLabel(final Graphics graphics, final byte b, final int y, final boolean b2, final short n) {
        String s;
        switch (b) {
            case -101: {
                if (Assets.sfxOn) {
                    s = new StringBuffer().append(Assets.getString(b)).append(Assets.getString((short)(-99))).toString();
                    break;
                }
                s = new StringBuffer().append(Assets.getString(b)).append(Assets.getString((short)(-98))).toString();
                break;
            }
            case -100: {
                if (RacingCar.autoThrottle) {
                    s = new StringBuffer().append(Assets.getString(b)).append(Assets.getString((short)(-99))).toString();
                    break;
                }
                s = new StringBuffer().append(Assets.getString(b)).append(Assets.getString((short)(-98))).toString();
                break;
            }
            case -64: {
                s = this.formatPlaceholders(Assets.getString(b), new String[] { Integer.toString(RacingCar.slotPoints[GameCanvas.selectedMenuIndex]) });
                break;
            }
            case -61: {
                s = new StringBuffer().append("\\c").append(new String(this.inputChars)).toString();
                break;
            }
            case -43: {
                // Level 1 marks a slot that starts over, so its placeholder label is shown instead
                // of the saved name.
                if (RacingCar.slotLevels[n] == 1) {
                    s = Assets.getString(b);
                    break;
                }
                s = new StringBuffer().append(RacingCar.slotNames[n]).append(" (").append(RacingCar.slotLevels[n]).append(")").toString();
                break;
            }
            default: {
                if (GameCanvas.currentMenu == GameCanvas.briefingData && b == -97) {
                    s = Assets.getString((short)(b + LevelMap.stageIndex));
                    break;
                }
                s = Assets.getString(b);
                break;
            }
        }
        int n2 = GameCanvas.textColor;
        if (b2) {
            n2 = GameCanvas.highlightColor;
        }
        // Markup picks the alignment: \l aligns left at contentLeft + 12, \r aligns right 12
        // pixels from the right edge, and otherwise the text is centred.
        final boolean b3 = s.indexOf("\\l") > -1;
        final boolean b4 = s.indexOf("\\r") > -1;
        int n3 = 1;
        int n4 = this.contentLeft + (this.contentWidth >> 1);
        if (b3) {
            n3 = 4;
            n4 = this.contentLeft + 12;
        }
        else if (b4) {
            n3 = 8;
            n4 = this.contentLeft + this.contentWidth - 12;
        }
        graphics.setFont(GameCanvas.currentFont);
        if (b != -63) {
            final int n5 = y + this.marginTop + GameCanvas.currentFont.getBaselinePosition() + 1;
            final String stripMarkup = stripMarkup(s, false);
            int textShift = 0;
            int n6;
            // labels wider than the row scroll while selected
            if (n3 == 1 && (n6 = GameCanvas.currentFont.stringWidth(stripMarkup)) > this.contentWidth) {
                n4 = n4 - (this.contentWidth >> 1) + (n6 >> 1) + 2;
                if (b2) {
                    textShift = GameCanvas.textShift;
                    ++GameCanvas.textShift;
                    if (GameCanvas.textShift > n6 + 2 - this.contentWidth) {
                        --GameCanvas.textShift;
                        ++GameCanvas.inputFlags;
                        if (GameCanvas.inputFlags > 10) {
                            GameCanvas.inputFlags = 0;
                            GameCanvas.textShift = -10;
                        }
                    }
                }
            }
            drawLabel(graphics, stripMarkup, n4 - textShift, n5, 0x40 | n3, n2);
            graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
            return;
        }
        // Price row -63: each of the three columns shows the label plus the price of the next
        // level, or " / " once the stat is at its maximum.
        for (byte b5 = 0; b5 < this.columnX.length; ++b5) {
            final short n7 = (b5 == 0) ? RacingCar.slotHealth[GameCanvas.selectedMenuIndex] : (short)RacingCar.slotUpgrades[GameCanvas.selectedMenuIndex][b5 - 1];
            drawLabel(graphics, (getStatMax(b5) != n7) ? new StringBuffer().append(s).append(Integer.toString(getStat(b5, n7))).toString() : " / ", this.columnX[b5] + (this.rowWidth >> 1), y + this.marginTop + GameCanvas.currentFont.getBaselinePosition() + 1, 65, n2);
        }
    }
    
    /**
     * Draws a choice row as a label between two triangles, each lineHeight / 2 pixels deep, with a
     * box between them, or a filled background when selected.
     */
    private final void drawSelectableRow(final Graphics graphics, final byte b, final int n, final boolean b2, final short n2) {
        ++this.drawTick;
        final int textColor = GameCanvas.textColor;
        this.subState = 0;
        final int n3 = n + (this.lineHeight >> 1);
        graphics.setColor(textColor);
        int contentLeft = this.contentLeft;
        // left arrow
        for (int i = 0; this.subState < this.lineHeight >> 1 && i < this.lineHeight; ++i) {
            graphics.drawLine(contentLeft, n3 - this.subState, contentLeft, n3 + this.subState);
            ++this.subState;
            ++contentLeft;
        }
        --this.subState;
        if (!b2) {
            graphics.setColor(GameCanvas.textColor);
            graphics.drawRect(contentLeft + 2, n, this.contentWidth - this.lineHeight - 4 - 1, this.lineHeight - 1);
        }
        else {
            this.fillRowBackground(graphics, contentLeft, n, this.contentWidth - this.lineHeight, b2);
        }
        int n4 = contentLeft + (this.contentWidth - this.lineHeight);
        graphics.setColor(textColor);
        // right arrow
        for (int j = 0; this.subState >= 0 && j < this.lineHeight; ++j) {
            graphics.drawLine(n4, n3 - this.subState, n4, n3 + this.subState);
            --this.subState;
            ++n4;
        }
        this.drawRowLabel(graphics, b, n, b2, n2);
    }
    
    /**
     * Scrolls one line toward the top while textScroll is above 0.
     */
    private final void scrollUp() {
        if (this.textScroll > 0) {
            this.textScroll -= GameCanvas.currentFont.getHeight();
        }
    }
    
    /**
     * Scrolls one line while another full page still fits. With textHeightTotal 150, 6 lines and a
     * 15-pixel font, textScroll can rise to 60 and no further.
     */
    private final void scrollDown() {
        if (this.textScroll + (this.linesPerPage + 1) * GameCanvas.currentFont.getHeight() <= this.textHeightTotal) {
            this.textScroll += GameCanvas.currentFont.getHeight();
        }
    }
    
    /**
     * True when any row is a text box (type 4); such menus scroll their text with up and down.
     */
    private final boolean hasSlider(final byte[] array) {
        for (int length = array.length >> 2, i = 0; i < length; ++i) {
            if (array[(i << 2) + 1] == 4) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Total pixel height of text wrapped to width: one line height per wrapped line. An empty
     * string gives 0.
     */
    protected final int measureTextHeight(final String text, final int width) {
        int height = 0;
        for (int length = text.length(), i = 0; i < length; i += wrapText(text, i, width).length()) {
            height += getLineHeight();
        }
        return height;
    }
    
    /**
     * Returns the next line of s from index n that fits in n2 pixels. The line grows break by
     * break, where a break is a space, a newline, or a '.' that comes before the next space and is
     * not the last character; a newline ends the line. When the width is exceeded the line ends at
     * the previous break, and a first word too wide on its own is cut by characters. At the end of
     * s the rest of the text is returned.
     */
    public static final String wrapText(final String s, final int n, final int n2) {
        int width = 0;
        int n4 = n;
        int end = n;
        boolean newline = false;
        final int length = s.length();
        final int start = n4;
        final int charWidth = GameCanvas.currentFont.charWidth(' ');
        while (true) {
            final int previousEnd = end;
            final int index = s.indexOf(10, n4);
            int index2 = s.indexOf(32, n4);
            final int index3;
            if ((index3 = s.indexOf(46, n4)) < s.length() - 1 && (index2 < 0 || (index3 >= 0 && index3 < index2 - 1))) {
                index2 = index3;
            }
            if (index > 0 && index2 > 0) {
                if (index2 < index) {
                    end = index2;
                }
                else {
                    end = index;
                    newline = true;
                }
            }
            else if (index > 0) {
                end = index;
                newline = true;
            }
            else if (index2 > 0) {
                end = index2;
            }
            else {
                end = s.length();
            }
            int stringWidth = GameCanvas.currentFont.stringWidth(s.substring(n4, end));
            // The finale is drawn in smallFont, so it is measured in that font.
            if (GameCanvas.currentMenu == GameCanvas.finaleData) {
                stringWidth = GameCanvas.smallFont.stringWidth(s.substring(n4, end));
            }
            // Each piece also counts one space width.
            width += stringWidth + charWidth;
            n4 = end + 1;
            if (width > n2) {
                if (previousEnd > n) {
                    n4 = previousEnd;
                }
                else {
                    // a single word is too wide: cut it by characters
                    int stringWidth2 = 0;
                    int j = n;
                    char c;
                    while ((c = s.charAt(j++)) != '\n' && (stringWidth2 += GameCanvas.currentFont.charWidth(c)) < n2) {}
                    n4 = j;
                }
            }
            else if (end >= 0 && end < length) {
                if (!newline) {
                    continue;
                }
            }
            else {
                n4 = end;
            }
            return s.substring(start, n4);
        }
    }
    
    private static final int getLineHeight() {
        return GameCanvas.currentFont.getHeight();
    }
    
    /**
     * Removes the first "\r", "\c" and "\l" marker. With trim set, it also trims surrounding spaces.
     */
    private static final String stripMarkup(final String str, final boolean trim) {
        String substring = str;
        final int index;
        if ((index = str.indexOf("\\r")) > -1) {
            substring = new StringBuffer().append(substring.substring(0, index)).append(substring.substring(index + 2, substring.length())).toString();
        }
        final int index2;
        if ((index2 = str.indexOf("\\c")) > -1) {
            substring = new StringBuffer().append(substring.substring(0, index2)).append(substring.substring(index2 + 2, substring.length())).toString();
        }
        final int index3;
        if ((index3 = str.indexOf("\\l")) > -1) {
            substring = new StringBuffer().append(substring.substring(0, index3)).append(substring.substring(index3 + 2, substring.length())).toString();
        }
        if (trim) {
            substring = substring.trim();
        }
        return substring;
    }
    
    /**
     * Searches forward from row for a row of type 1 or 2 and wraps past the end to row 0. It stops
     * when it reaches startRow again, so a menu with no selectable row returns startRow instead of
     * recursing without end.
     */
    private final byte findNextSelectable(final byte startRow, final byte row, final byte[] array) {
        if (row != startRow && array != null) {
            if (row >= array.length >> 2) {
                return this.findNextSelectable(startRow, (byte)0, array);
            }
            final byte type = array[(row << 2) + 1];
            if (type != 1 && type != 2) {
                return this.findNextSelectable(startRow, (byte)(row + 1), array);
            }
            return row;
        }
        else {
            return row;
        }
    }
    
    /**
     * Mirror of findNextSelectable: it searches backward and wraps from below row 0 to the last
     * row.
     */
    private final byte findPrevSelectable(final byte startRow, final byte row, final byte[] array) {
        if (row != startRow && array != null) {
            if (row < 0) {
                return this.findPrevSelectable(startRow, (byte)((array.length >> 2) - 1), array);
            }
            final byte type = array[(row << 2) + 1];
            if (type != 1 && type != 2) {
                return this.findPrevSelectable(startRow, (byte)(row - 1), array);
            }
            return row;
        }
        else {
            return row;
        }
    }
    
    /**
     * Replaces %0, %1 and so on, once each, with the matching array entry. Each search starts
     * where the previous placeholder was found, so the placeholders must appear in order; "%0 and
     * %1" with {"2", "8"} becomes "2 and 8".
     */
    public final String formatPlaceholders(final String s, final String[] array) {
        String string = s;
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final String str = new StringBuffer().append("%").append(i).toString();
            if ((n = string.indexOf(str, n)) > -1) {
                string = new StringBuffer().append(string.substring(0, n)).append(array[i]).append(string.substring(n + str.length(), string.length())).toString();
            }
        }
        return string;
    }
    
    /**
     * Draws the start lights centred at y 24: a left cap, five light cells and a right cap from
     * sprite set 7. Light i is lit while countdownTicks / 8 is above 4 - i. At 30 ticks, 30 / 8 =
     * 3, so lights 0 and 1 are dark and lights 2 to 4 are lit.
     */
    public final void drawLives(final Graphics graphics) {
        final short n3 = Walker.frameData[7][0][2];
        final short n4 = Walker.frameData[7][1][2];
        final short n5 = Walker.frameData[7][1][3];
        final int n6 = 2 * n3 + 5 * n4;
        final int n7 = n4 - 2;
        int x = GameCanvas.centerX - n6 / 2;
        drawSprite(graphics, x, 24, 7, 6, 0);
        x += n3;
        // start lights go out one by one as the countdown runs
        for (byte i = 0; i < 5; ++i) {
            int n9 = 1;
            if (GameCanvas.countdownTicks > 0 && GameCanvas.countdownTicks / 8 <= 4 - i) {
                n9 = 0;
            }
            drawSprite(graphics, x, 24, 7, 6, 1);
            if (n9 != 0) {
                final int n10 = x + (n4 - n7) / 2;
                final int n11 = 24 + (n5 - n7) / 2;
                graphics.setColor(16711680);
                // Each lit light is a filled circle two pixels smaller than its cell and centred
                // in it.
                graphics.fillArc(n10, n11, n7, n7, 0, 360);
            }
            x += n4;
        }
        drawSprite(graphics, x, 24, 7, 6, 2);
    }
    
    /**
     * Changes the state. Entering the menu stamps pauseTime so run can shift the race clocks on
     * resume.
     */
    public static final void setGameState(final byte state) {
        GameCanvas.gameState = state;
        if (GameCanvas.gameState == 3) {
            GameCanvas.pauseTime = GameCanvas.now;
        }
    }
    
    /**
     * Upgrade price for a stat at a level. Health (stat 0) has one flat price.
     */
    public static final int getStat(final byte stat, final int level) {
        if (stat == 0) {
            return RacingCar.upgradePrices[stat][0];
        }
        return RacingCar.upgradePrices[stat][level];
    }
    
    /**
     * Maximum for a shop stat: the slot's max health for stat 0, level 2 for stat 1 and level 4
     * for the rest. The shop buys only below this value and shows " / " at it.
     */
    public static final int getStatMax(final byte stat) {
        if (stat == 0) {
            return RacingCar.slotMaxHealth[GameCanvas.selectedMenuIndex];
        }
        if (stat == 1) {
            return 2;
        }
        return 4;
    }
    
    /**
     * Required by PlayerListener; player events are ignored.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
    }
    
    /**
     * Paints 12 horizontal bands in palette b, which is 0 or 1. Each band is displayHeight / 12 +
     * 1 high; on a 208-pixel screen that is 18 pixels, 216 in all, so the last band reaches the
     * bottom.
     */
    private final void drawBackgroundBands(final Graphics graphics, final byte b) {
        GameCanvas.bandCount = 12;
        GameCanvas.bandHeight = GameCanvas.displayHeight / GameCanvas.bandCount + 1;
        for (int i = 0; i < GameCanvas.bandCount; ++i) {
            if (b == 0) {
                switch (i) {
                    case 0: {
                        graphics.setColor(26367);
                        break;
                    }
                    case 1: {
                        graphics.setColor(21998);
                        break;
                    }
                    case 2: {
                        graphics.setColor(21981);
                        break;
                    }
                    case 3: {
                        graphics.setColor(21964);
                        break;
                    }
                    case 4: {
                        graphics.setColor(17595);
                        break;
                    }
                    case 5: {
                        graphics.setColor(13226);
                        break;
                    }
                    case 6: {
                        graphics.setColor(13209);
                        break;
                    }
                    case 7: {
                        graphics.setColor(13192);
                        break;
                    }
                    case 8: {
                        graphics.setColor(8823);
                        break;
                    }
                    case 9: {
                        graphics.setColor(8806);
                        break;
                    }
                    case 10: {
                        graphics.setColor(4437);
                        break;
                    }
                    case 11: {
                        graphics.setColor(4420);
                        break;
                    }
                }
            }
            else if (b == 1) {
                switch (i) {
                    case 0: {
                        graphics.setColor(15605021);
                        break;
                    }
                    case 1: {
                        graphics.setColor(15604507);
                        break;
                    }
                    case 2: {
                        graphics.setColor(13375769);
                        break;
                    }
                    case 3: {
                        graphics.setColor(12261400);
                        break;
                    }
                    case 4: {
                        graphics.setColor(11147031);
                        break;
                    }
                    case 5: {
                        graphics.setColor(10032662);
                        break;
                    }
                    case 6: {
                        graphics.setColor(8918036);
                        break;
                    }
                    case 7: {
                        graphics.setColor(7803410);
                        break;
                    }
                    case 8: {
                        graphics.setColor(6689041);
                        break;
                    }
                    case 9: {
                        graphics.setColor(5574672);
                        break;
                    }
                    case 10: {
                        graphics.setColor(2231308);
                        break;
                    }
                    case 11: {
                        graphics.setColor(0);
                        break;
                    }
                }
            }
            graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
            graphics.fillRect(0, i * GameCanvas.bandHeight, GameCanvas.displayWidth, GameCanvas.bandHeight);
        }
    }
    
    /**
     * Draws the banner box at the top: a filled area bannerHeight tall, its outline, and a rule
     * two pixels below it.
     */
    private final void drawFrame(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        graphics.setColor(16777215);
        graphics.fillRect(2, 2, GameCanvas.displayWidth - 4, this.bannerHeight - 2);
        graphics.setColor(5609983);
        graphics.drawLine(0, 0, 0, this.bannerHeight - 1);
        graphics.drawLine(0, 0, GameCanvas.displayWidth, 0);
        graphics.drawLine(GameCanvas.displayWidth - 1, 0, GameCanvas.displayWidth - 1, this.bannerHeight - 2);
        graphics.drawLine(0, this.bannerHeight - 1, GameCanvas.displayWidth, this.bannerHeight - 1);
        graphics.drawLine(2, this.bannerHeight + 1, GameCanvas.displayWidth - 3, this.bannerHeight + 1);
    }
    
    static {
        menuOptions = new String[] { "2", "8", "4", "6" };
        GameCanvas.progressColor = 65280;
        GameCanvas.running = false;
        // Paths through the table: a new slot goes 2, 3, 16 (name editor), 4 (briefing), 5, 6
        // (race), while an existing slot goes 3, 13 (shop), 4. From the race, pause is state 7,
        // and finishing goes 8, 10 (results), 12, then 13 (shop) or 15 (finale).
        menuTable = new byte[][][] { { { 2, 17, 18, 22, 23 }, { 1 } }, { new byte[0], new byte[0] }, { { 3 }, { 0 } }, { { 16 }, { 13 } }, { { 5 }, { 0 } }, { { 6 }, new byte[0] }, { { 7 }, { 7 }, { 8 } }, { { 6, 5, 20, 21, 0 }, { 6 } }, { { 10 }, { 9 } }, { { 5 }, { 11 } }, { { 12 }, { 0 } }, { { 0 }, new byte[0] }, { { 15 }, { 13 } }, { { 14 }, { 4 } }, { new byte[0], new byte[0] }, { { 0 }, new byte[0] }, { { 24 }, { 4 } }, { { 0 }, new byte[0] }, { { 20, 21 }, { 0 } }, { new byte[0], new byte[0] }, { new byte[0], new byte[0] }, { new byte[0], new byte[0] }, { { 0 }, new byte[0] }, { { 0 }, new byte[0] }, { new byte[0], new byte[0] } };
        mainMenuData = new byte[] { -111, 1, 0, 0, -110, 1, 0, 0, -109, 1, 0, 0, -108, 1, 0, 0, -107, 1, 0, 0 };
        slotMenuData = new byte[] { -43, 1, 0, 0, -43, 1, 0, 0, -43, 1, 0, 0 };
        briefingData = new byte[] { -87, 4, 0, 0 };
        pauseMenuData = new byte[] { -103, 1, 0, 0, -69, 1, 0, 0, -101, 1, 0, 0, -100, 1, 0, 0, -112, 1, 0, 0 };
        raceLostData = new byte[] { -76, 4, 0, 0 };
        resultsData = new byte[] { -73, 4, 0, 0 };
        // Shop rows: the points label; the icon strip of image 4, whose byte 3 holds the selected
        // stat label; the price row; and a choice among labels -67 to -65, whose offset is the
        // stat number.
        shopData = new byte[] { -64, 3, 0, 0, -128, 5, 4, -67, -63, 3, 0, 0, -67, 2, -65, 0 };
        finaleData = new byte[] { -113, 4, 0, 0 };
        // Editor rows: a heading, the name being edited (-61) and the character grid.
        editorData = new byte[] { -60, 3, 0, 0, -61, 8, 0, 0, -128, 7, 0, 0 };
        // High score rows: a choice among labels -97 to -88, and a text box whose label, byte 3 of
        // row 1, follows that choice.
        hiscoreData = new byte[] { -97, 2, -88, 0, -110, 4, 0, -97 };
        settingsMenuData = new byte[] { -101, 1, 0, 0, -100, 1, 0, 0 };
        helpData = new byte[] { -114, 4, 0, 0 };
        aboutData = new byte[] { -115, 4, 0, 0 };
        // One entry per menu state, 25 in all, like menuTable.
        menuLabels = new byte[][] { { -126, -116 }, new byte[0], { -126, -119 }, new byte[0], { -127, -119 }, new byte[0], new byte[0], { -126, -119 }, new byte[0], { -122, -121 }, { -125, -119 }, { -125, -128 }, new byte[0], { -118, -120 }, new byte[0], { -125, -128 }, { -126, -120 }, { -125, -128 }, { -126, -119 }, new byte[0], new byte[0], new byte[0], { -125, -128 }, { -125, -128 }, new byte[0] };
        GameCanvas.frameDelay = 0L;
        GameCanvas.gameState = 0;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraRight = GameCanvas.cameraX + GameCanvas.screenWidth;
        GameCanvas.cameraBottom = GameCanvas.cameraX + GameCanvas.screenHeight;
        // Face 32, style 0 and size 8 give a plain, small monospace font.
        GameCanvas.smallFont = Font.getFont(32, 0, 8);
        GameCanvas.showHud = true;
        GameCanvas.textBuffer = new StringBuffer();
        GameCanvas.firstRun = true;
        GameCanvas.blinkCounter = -1;
        GameCanvas.countdownTicks = 0;
        GameCanvas.now = 0L;
        GameCanvas.logoCache = null;
        GameCanvas.textShift = 0;
        GameCanvas.inputFlags = 0;
    }
}
