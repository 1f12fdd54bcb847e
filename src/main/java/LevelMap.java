/*
 * Loads one level from packed data streams into shared static state and draws its tile map each
 * frame. loadStateTables must run first, because it fills Walker.frameData and loadThemeImages
 * takes cellSize from that data. loadLevel reads the map header and tile bytes, builds theme
 * colours and composed images, and turns entity records into cars, fixed items and route segments.
 * It then converts each route into a four-corner box, places random items and shuffles the cars'
 * start places. While playing, updateSpawnTimer tops up items, and drawMap must run before
 * drawRoutes, drawVerticalRoutes and drawExitBars because it recomputes the bounds and flags they
 * read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap
{

    /**
     * One-based number of the loaded level; loadLevel rejects values above 10.
     */
    public static byte levelNumber;

    /**
     * Index into the six-entry theme colour tables and themed image offsets, taken from themeTable
     * for the current stage.
     */
    public static byte themeIndex;

    /**
     * Zero-based stage, levelNumber - 1, used to index the ten-entry per-stage tables.
     */
    public static byte stageIndex;

    /**
     * Reset to -1 at the start of every loadLevel call.
     */
    public static byte pendingIndex = -1;

    /**
     * Number of 24-pixel tile rows in the sprites[1] sheet; loadThemeImages recomputes it from the
     * image height, and drawMap wraps larger row numbers back to row 0.
     */
    public static byte tileSpan = 3;

    /**
     * Per-stage value copied into an AI car's cornerGrip[0]; stages 0 and 1 give 0, stages 2 to 5
     * give 1, stages 6 to 9 give 2.
     */
    public static final byte[] stepGroupTable = {
            0, 0, 1, 1, 1, 1, 2, 2, 2, 2
    };

    /**
     * Per-stage value copied into an AI car's cornerGrip[1].
     */
    public static final byte[] stepIndexTable = {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4
    };

    /**
     * Base speed per car kind (entity type minus one), passed to the RacingCar constructor.
     */
    public static final short[] speedTable = {
            1000, 930, 870, 800
    };

    /**
     * Per-kind percentage for AI cars: topSpeed = value * -304 / 100, so kind 1 gets 70 * -304 /
     * 100 = -212.
     */
    public static final byte[] healthTable = {
            100, 70, 85, 95
    };

    /**
     * Per-kind percentage used the same way for the player's car: 105 * -304 / 100 = -319 after
     * integer truncation.
     */
    public static final byte[] sizeTable = {
            105, 105, 105, 105
    };

    public static byte lapCount = 3;

    /**
     * Raw tile codes stored row-major, with mapWidth tiles per row; negative codes are left
     * undrawn.
     */
    public static byte[] tileData;

    /**
     * mapWidth counts tiles; the two pixel sizes are rescaled by 24 / scaleFactor when the level
     * is read.
     */
    public static short mapWidth, dataLength, mapPixelWidth, mapPixelHeight;

    /**
     * Set once the start line has been painted during the current drawMap pass, so the line is
     * drawn at most once per frame.
     */
    public static boolean markerDrawn;

    /**
     * Top-left pixels of the tiles holding the start and end of primary route slot 0; drawMap
     * paints the checkered line between them.
     */
    public static int startX, startY, endX, endY;

    public static byte actorCount;

    /**
     * Up to four cars, in file order until their start places are shuffled.
     */
    public static RacingCar[] actors;

    /**
     * Offsets into a six-short route array: start x, start y and the start distance byte, followed
     * by end x, end y and the end distance byte.
     */
    public static byte X_INDEX = 0;

    public static byte Y_INDEX = 1;

    public static byte FRAME_INDEX = 2;

    public static byte X2_INDEX = 3;

    public static byte Y2_INDEX = 4;

    public static byte Z2_INDEX = 5;

    public static byte SLOT_COUNT = 6;

    public static byte scalePercent = 100;

    /**
     * Route slot numbers at or above this value go to secondaryRoutes at slot - 64; lower numbers
     * go to primaryRoutes.
     */
    public static byte secondMapBase = 64;

    /**
     * Route endpoint arrays indexed by slot; primary slots 0 to routeCount - 1 must all be filled
     * for loadLevel to finish.
     */
    public static short primaryRoutes[][], secondaryRoutes[][];

    /**
     * Nine-int boxes from buildRoutePoints, one per primary slot; a secondary box exists only
     * where the same slot number also has a secondary route.
     */
    public static int primaryPoints[][], secondaryPoints[][];

    /**
     * Count of distinct primary slots seen while reading the level.
     */
    public static byte routeCount;

    /**
     * Capacity of both route arrays; a slot at or past it throws and makes loadLevel fail.
     */
    public static byte maxRoutes = 100;

    /**
     * True for tile codes 12 to 20, which drawMap handles either through sprites[0] (12 to 15) or
     * through the edge strips and marker checks (16 to 20).
     */
    public static final boolean isMidTile(byte tileId)
    {
        return (tileId >= 12 && tileId <= 20);
    }

    /**
     * True for the nine route codes 21 to 29, whose tiles extend the route bounds in drawMap.
     */
    public static final boolean isRouteTile(byte tileId)
    {
        return (tileId >= 21 && tileId <= 29);
    }

    public static final boolean isExitTile(byte tileId)
    {
        return (tileId >= 24 && tileId <= 29);
    }

    public static final boolean isHorizontalExit(byte tileId)
    {
        return (tileId >= 24 && tileId <= 26);
    }

    public static final boolean isVerticalExit(byte tileId)
    {
        return (tileId >= 27 && tileId <= 29);
    }

    /**
     * Row-major tile index of a pixel, using 24-pixel tiles: with mapWidth 20, pixel (50, 30)
     * gives 2 + 1 * 20 = 22. Negative pixels are not clamped.
     */
    public static final short tileIndexAt(int pixelX, int pixelY)
    {
        return (short) ((pixelX / 24) + (pixelY / 24) * mapWidth);
    }

    /**
     * Left pixel of a tile's column; tile 22 with mapWidth 20 gives (22 % 20) * 24 = 48.
     */
    public static final short columnPixel(short tileIndex)
    {
        return (short) ((tileIndex % mapWidth) * 24);
    }

    /**
     * Top pixel of a tile's row; tile 22 with mapWidth 20 gives (22 / 20) * 24 = 24.
     */
    public static final short rowPixel(short tileIndex)
    {
        return (short) ((tileIndex / mapWidth) * 24);
    }

    /**
     * Reads the shared animation frames and contact offsets from data asset 0. It must run before
     * loadThemeImages, which reads frameData[2][0][2].
     */
    public static final void loadStateTables() throws Exception
    {
        DataInputStream in = new DataInputStream(Assets.loadData(0));
        // Stream layout: a state count byte; then, for each state, a short frame count and four
        // shorts per frame; then 24 groups of five byte pairs.
        byte stateCount = in.readByte();
        // Four spare entries beyond the file's states. Indices 11 to 14 are filled below, so the
        // file must hold at least 11 states to keep them in range.
        Walker.frameData = new short[stateCount + 4][][];
        for (short i = 0; i < stateCount; i++)
        {
            // Read as a short but narrowed to a byte, so counts above 127 wrap.
            byte frameCount = (byte) in.readShort();
            System.out.println(i + ".stateCount = " + frameCount);
            Walker.frameData[i] = new short[frameCount][];
            for (int j = 0; j < frameCount; j++)
            {
                Walker.frameData[i][j] = new short[4];
                Walker.frameData[i][j][0] = in.readShort();
                Walker.frameData[i][j][1] = in.readShort();
                Walker.frameData[i][j][2] = in.readShort();
                Walker.frameData[i][j][3] = in.readShort();
            }
        }
        // Each of the 24 entries holds five (x, y) byte pairs, stored interleaved with x at even
        // and y at odd positions.
        Walker.contactOffsets = new byte[24][];
        for (int j = 0; j < 24; j++)
        {
            Walker.contactOffsets[j] = new byte[10];
            for (int k = 0; k < 5; k++)
            {
                Walker.contactOffsets[j][0 + k * 2] = in.readByte();
                Walker.contactOffsets[j][1 + k * 2] = in.readByte();
            }
        }
        in.close();
        // Created only once and then kept across levels.
        if (RacingCar.previewCar == null)
        {
            RacingCar.previewCar = new Walker((byte) 4, (byte) 1, (byte) 5, 0, 0, (short) 0);
        }
        // Fills states 11 to 14 with one computed frame each, overwriting any file data there. For
        // m = 0..3 the frames are (0,0,9,18), (0,0,18,9), (9,0,9,18) and (0,9,18,9).
        for (int i = 11; i <= 14; i++)
        {
            Walker.frameData[i] = new short[1][];
            Walker.frameData[i][0] = new short[4];
            int m = i - 11;
            Walker.frameData[i][0][0] = (short) ((m / 2 - m / 3) * 9);
            Walker.frameData[i][0][1] = (short) (m / 3 * 9);
            Walker.frameData[i][0][2] = (short) ((m % 2 + 1) * 9);
            Walker.frameData[i][0][3] = (short) (((m + 1) % 2 + 1) * 9);
        }
    }

    /**
     * Draws a line of sprite frames, one every cellSize pixels, along one 24-pixel tile edge in
     * direction (directionX, directionY). cellSize must be non-zero; with cellSize 6 there are
     * four stones, at offsets 0, 6, 12 and 18.
     */
    public static final void drawStones(Graphics g, int originX, int originY,
            int directionX, int directionY)
    {
        int stonesPerTile = 24 / cellSize;
        System.out.println("number_of_stones_per_tile> " + stonesPerTile);
        // For a negative direction the first stone must end at the origin rather than start there,
        // so the origin moves back one cell.
        if (directionX < 0)
        {
            originX -= cellSize;
        }
        if (directionY < 0)
        {
            originY -= cellSize;
        }
        for (int i = 0; i < stonesPerTile; i++)
        {
            int offsetPixels = i * cellSize;
            int dx = originX + directionX * offsetPixels;
            int dy = originY + directionY * offsetPixels;
            GameCanvas.drawSprite(g, dx, dy, 2, 5, 0);
        }
    }

    /**
     * Paints an 18 x 18 icon: a background square, a diamond in color1 whose columns grow from 2
     * pixels at the edges to full height at the centre, and a three-pixel outline along the
     * diamond's four edges in a second fixed colour.
     */
    public static final void drawIcon(Graphics g, int color1)
    {
        int spriteSize = 18;
        int center = spriteSize / 2;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, spriteSize, spriteSize);
        g.setColor(color1);
        for (int i = 0; i < center; i++)
        {
            // Column i spans rows center - i - 1 to center + i; at i = 0 that is rows 8 and 9, and
            // at i = 8 it is rows 0 to 17.
            g.drawLine(i, center - (i + 1), i, (center + i + 1) - 1);
            g.drawLine((spriteSize - 1) - i, center - (i + 1), (spriteSize - 1)
                    - i,
                    (center + i + 1) - 1);
        }
        int color2 = 56831;
        g.setColor(color2);
        for (int i = 0; i < 3; i++)
        {
            // Each pass draws the four diamond edges again, shifted inward by i, which gives a
            // three-pixel-wide edge.
            g.drawLine(i, center - 1, center - 1, i);
            g.drawLine(i, center, center - 1, (spriteSize - 1) - i);
            g.drawLine(center, i, (spriteSize - 1) - i, center - 1);
            g.drawLine(center, (spriteSize - 1) - i, (spriteSize - 1) - i,
                    center);
        }
    }

    /**
     * Classifies a route by comparing its endpoints: equal y gives 0; otherwise equal x gives 90;
     * otherwise x increasing toward the end gives 45 and x decreasing gives 135. Equal y wins when
     * both coordinates match.
     */
    public static final short computeAngle(short[] route)
    {
        if (route[Y_INDEX] == route[Y2_INDEX])
        {
            return 0;
        }
        else if (route[X_INDEX] == route[X2_INDEX])
        {
            return 90;
        }
        else if (route[X_INDEX] < route[X2_INDEX])
        {
            return 45;
        }
        else
        {
            return 135;
        }
    }

    /**
     * Builds a four-corner box around the route, stored as x,y pairs in [0..7], with the angle in
     * [8]. Horizontal and vertical boxes reach 36 pixels past each endpoint along the route and 12
     * pixels to each side. An angle other than the four handled values leaves every corner at
     * zero.
     */
    public static final int[] buildRoutePoints(short[] route, short angle)
    {
        int[] points = new int[9];
        points[8] = angle;
        if (angle == 0)
        {
            // Example: route (100, 50) to (200, 50) gives corners (64, 62), (64, 38), (236, 38)
            // and (236, 62).
            points[0] = route[X_INDEX] - 36;
            points[1] = route[Y_INDEX] + 12;
            points[2] = route[X_INDEX] - 36;
            points[3] = route[Y_INDEX] - 12;
            points[4] = route[X2_INDEX] + 36;
            points[5] = route[Y2_INDEX] - 12;
            points[6] = route[X2_INDEX] + 36;
            points[7] = route[Y2_INDEX] + 12;
        }
        else if (angle == 90)
        {
            points[0] = route[X_INDEX] - 12;
            points[1] = route[Y_INDEX] - 36;
            points[2] = route[X_INDEX] + 12;
            points[3] = route[Y_INDEX] - 36;
            points[4] = route[X2_INDEX] + 12;
            points[5] = route[Y2_INDEX] + 36;
            points[6] = route[X2_INDEX] - 12;
            points[7] = route[Y2_INDEX] + 36;
        }
        else if (angle == 45)
        {
            // The diagonal cases offset each end by 24 along one axis and 12 along the other for
            // each of its two corners.
            points[0] = route[X_INDEX] - 24;
            points[1] = route[Y_INDEX] - 12;
            points[2] = route[X_INDEX] - 12;
            points[3] = route[Y_INDEX] - 24;
            points[4] = route[X2_INDEX] + 24;
            points[5] = route[Y2_INDEX] + 12;
            points[6] = route[X2_INDEX] + 12;
            points[7] = route[Y2_INDEX] + 24;
        }
        else if (angle == 135)
        {
            points[0] = route[X2_INDEX] - 24;
            points[1] = route[Y2_INDEX] + 12;
            points[2] = route[X_INDEX] + 12;
            points[3] = route[Y_INDEX] - 24;
            points[4] = route[X_INDEX] + 24;
            points[5] = route[Y_INDEX] - 12;
            points[6] = route[X2_INDEX] - 12;
            points[7] = route[Y2_INDEX] + 24;
        }
        return points;
    }

    /**
     * The item occupying each primary route slot, or null; sized to routeCount by fillInitialItems
     * and cleared by removeItem.
     */
    public static Walker tileSlots[];

    /**
     * Every item Walker of the level: those placed by the map file first, then the spawned ones.
     */
    public static Vector itemList;

    /**
     * itemCount minus initialItemCount is the number of spawned items that the spawn limits
     * compare against.
     */
    public static byte itemCount;

    /**
     * Number of map-placed items, fixed once loading finishes.
     */
    public static byte initialItemCount;

    /**
     * Extra spawned items allowed above the base of three.
     */
    public static byte spawnBonus = 1;

    /**
     * Calls remaining until the next timed spawn attempt; set to 150 after each successful spawn.
     */
    public static int spawnTimer;

    /**
     * When the timer has run out and fewer than 3 + spawnBonus spawned items exist, tries one
     * spawn. A rejected attempt does not reset the timer, so it retries on every later call until
     * one succeeds. Any int % 1 is 0, so the type is always 8.
     */
    public static final void updateSpawnTimer()
    {
        spawnTimer--;
        int activeAutoItems = itemCount - initialItemCount;
        if (spawnTimer <= 0 && activeAutoItems < 3 + spawnBonus)
        {
            spawnItem((byte) (8 + Math.abs(RacingCar.rng.nextInt() % 1)));
        }
    }

    /**
     * Removes the item at a list position and frees the route slot stored in its stepCounter. The
     * index is a Vector position, so later items shift down by one.
     */
    public static final void removeItem(byte index)
    {
        Walker item = (Walker) itemList.elementAt(index);
        tileSlots[item.stepCounter] = null;
        itemList.removeElementAt(index);
        itemCount--;
    }

    /**
     * Attempt counter used by fillInitialItems. It is non-zero only during that method, and while
     * non-zero it makes spawnItem refuse the first and last slots.
     */
    static byte spawnAttempts;

    /**
     * Seeds spawned items after loading. The first phase adds types 9 or 10 until three exist; the
     * second adds type 8 until 3 + spawnBonus exist. Each phase gives up after 20 attempts. With
     * spawnBonus 1, a full first phase leaves room for one type-8 item.
     */
    public static final void fillInitialItems()
    {
        // Allocated here, after routeCount is final, so that spawnItem can index it by slot.
        tileSlots = new Walker[routeCount];
        while (true)
        {
            int activeAutoItems = itemCount - initialItemCount;
            if (activeAutoItems >= 3)
            {
                break;
            }
            spawnAttempts++;
            if (spawnAttempts > 20)
            {
                break;
            }
            spawnItem((byte) (9 + Math.abs(RacingCar.rng.nextInt() % 2)));
        }
        // Resetting between phases gives the second phase its own 20 attempts.
        spawnAttempts = 0;
        while (true)
        {
            int activeAutoItems = itemCount - initialItemCount;
            if (activeAutoItems >= 3 + spawnBonus)
            {
                break;
            }
            spawnAttempts++;
            if (spawnAttempts > 20)
            {
                break;
            }
            spawnItem((byte) (8 + Math.abs(RacingCar.rng.nextInt() % 1)));
        }
        // Back at zero, later calls from updateSpawnTimer may use the first and last slots.
        spawnAttempts = 0;
    }

    /**
     * Tries to place one item on a random primary route slot. It gives up silently if the slot is
     * near a car, the slot is taken or the point is on screen. routeCount must be at least 2,
     * because the slot draw takes a remainder by routeCount - 1.
     */
    public static final void spawnItem(byte itemType)
    {
        // nextInt() % (n - 1) lies in -(n - 2)..n - 2, and adding 1 then taking the absolute value
        // gives 0..n - 1. With routeCount 10 the range before abs is -7..9, so slots 0..9.
        byte slot = (byte) Math.abs(RacingCar.rng.nextInt() % (routeCount - 1) + 1);
        if (spawnAttempts > 0 && (slot == 0 || slot == routeCount - 1))
        {
            return;
        }
        // Slots within one step of any car's stepCounter are refused.
        for (int i = 0; i < actorCount; i++)
        {
            if (Math.abs(actors[i].stepCounter - slot) < 2)
            {
                return;
            }
        }
        if (tileSlots[slot] == null)
        {
            // abs(30 + (-39..39)) gives 0..69 percent along the route; for example, a remainder of
            // 10 gives 40.
            byte progress = (byte) Math.abs(30 + RacingCar.rng.nextInt() % 40);
            short[] route = primaryRoutes[slot];
            // Point between the route's endpoints, progress given in percent
            short itemX = (short) (((100 - progress) * route[X_INDEX] + progress
                    * route[X2_INDEX])
                    / 100);
            // Same interpolation for y: with progress 40 and endpoint y values 0 and 100, (60 * 0
            // + 40 * 100) / 100 = 40.
            short itemY = (short) (((100 - progress) * route[Y_INDEX] + progress
                    * route[Y2_INDEX])
                    / 100);
            // A point strictly inside the camera rectangle is refused, so items are only created
            // off screen.
            if (itemX > GameCanvas.cameraX
                    && itemX < GameCanvas.cameraRight
                    && itemY > GameCanvas.cameraY
                    && itemY < GameCanvas.cameraBottom)
            {
                return;
            }
            // Walker type 11, 12 or 13 for item types 8, 9 and 10.
            Walker item = new Walker((byte) ((11 + (itemType - 8))), itemType, (byte) 5, itemX, itemY, (short) 0);
            item.stepCounter = slot;
            // Stores the progress relative to the route's start distance byte.
            item.phase = (byte) (progress - route[FRAME_INDEX]);
            itemList.addElement(item);
            itemCount++;
            tileSlots[slot] = item;
            spawnTimer = 150;
        }
    }

    /**
     * Per-theme adjustment d, applied as maxSpeedLimit = 4500 + d * 750 and maxSteer = 15 + d * 4;
     * theme 2 (d = -2) gives 3000 and 7.
     */
    public static final byte[] directionDelta = {
            0, -1, -2, -1, -1, 0
    };

    /**
     * Theme for each of the ten stages.
     */
    public static final byte[] themeTable = {
            0, 2, 5, 4, 1, 2, 3, 0, 2, 3
    };

    /**
     * Per-theme offset added to image 6 when loading icons[9]; only theme 2 uses the next image.
     */
    public static byte[] imageVariant = {
            0, 0, 1, 0, 0, 0
    };

    /**
     * Per-theme colour for the background fill, the diagonal cut-outs and the edge strips.
     */
    public static final int[] themeFillColors = {
            10053171, 13408614, 13421823, 16763955, 13421670, 3355443
    };

    /**
     * Per-theme outline colour.
     */
    public static final int[] themeBorderColors = {
            5583633, 7811857, 10066346, 11180407, 7829265, 0
    };

    /**
     * Per-theme colour for the route shadow lines.
     */
    public static final int[] themeShadowColors = {
            0, 0, 0, 0, 0, 11184810
    };

    public static final int[] highlightColors = {
            16777215, 16777215, 16777215, 16777215, 16777215, 16777215
    };

    /**
     * Per-theme route stripe colour, copied into stripeColor.
     */
    public static final int[] accentColors = {
            16711680, 16711680, 16711680, 16711680, 16711680, 16711680
    };

    /**
     * Current theme colours, set by loadThemeImages; selectionColor paints the start line.
     */
    public static int backgroundColor, stripeColor, outlineColor, shadowColor,
            selectionColor;

    /**
     * Edge strips built in loadThemeImages: horizontalTileImage is 24 wide by cellSize high, and
     * verticalTileImage is cellSize wide by 24 high.
     */
    public static Image horizontalTileImage, verticalTileImage;

    /**
     * Stone spacing in pixels, read from frameData[2][0][2]; it is also the thickness of the edge
     * strips.
     */
    public static int cellSize;

    /**
     * Selects the stage's theme, loads the themed sheets and the font image, and derives text
     * metrics. It then builds the composed road strip, the two edge strips and two icons. The
     * order is fixed: cellSize must be read before any stone or strip is drawn.
     */
    public static final void loadThemeImages() throws IOException
    {
        themeIndex = themeTable[stageIndex];
        backgroundColor = themeFillColors[themeIndex];
        stripeColor = accentColors[themeIndex];
        outlineColor = themeBorderColors[themeIndex];
        shadowColor = themeShadowColors[themeIndex];
        selectionColor = 16777215;
        Assets.sprites[1] = Assets.loadImage(19 + themeIndex);
        // Rows of 24-pixel tiles in the sheet, used by drawMap to wrap row numbers.
        tileSpan = (byte) (Assets.sprites[1].getHeight() / 24);
        // Cleared here and rebuilt further down.
        Assets.sprites[0] = null;
        Assets.sprites[2] = Assets.loadImage(12 + themeIndex);
        Assets.sprites[3] = Assets.loadImage(18);
        Assets.icons[9] = Assets.loadImage(6 + imageVariant[themeIndex]);
        // The image holds 13 equal-width characters; the spacing values are fifths of the
        // character size.
        GameCanvas.charWidth = (byte) (Assets.icons[9].getWidth() / 13);
        GameCanvas.charHeight = (byte) Assets.icons[9].getHeight();
        GameCanvas.labelX = (byte) (GameCanvas.charHeight / 5);
        GameCanvas.infoY = (byte) (GameCanvas.charHeight + GameCanvas.labelX);
        GameCanvas.charSpacing = (byte) (GameCanvas.charWidth / 5);
        // sprites[0] is four 24 x 24 cells side by side; drawMap reaches them through tile codes
        // 12 to 15.
        Assets.sprites[0] = Image.createImage(96, 24);
        Graphics g = Assets.sprites[0].getGraphics();
        // Each cell is clipped to its own 24 pixels and, through the -24 shift, filled from the
        // sheet's second column (x 24 to 47) of the top row. Anchor 20 is TOP | LEFT.
        for (int i = 0; i < 4; i++)
        {
            int offsetX = i * 24;
            int offsetY = 0;
            g.setClip(offsetX, offsetY, 24, 24);
            g.drawImage(Assets.sprites[1], offsetX - 24, offsetY, 20);
        }
        g.setClip(0, 0, 96, 24);
        g.setColor(backgroundColor);
        // Diagonal lines in the background colour cut the strip: lines from (i, 23) up to (23 + i,
        // 0) across the first two cells, and lines from (i, 0) down to (i + 23, 23) across the
        // last two.
        for (int i = 1; i < 24; i++)
        {
            g.drawLine(i, 23, 23 + i, 0);
        }
        for (int i = 49; i < 72; i++)
        {
            g.drawLine(i, 0, i + 24 - 1, 23);
        }
        // Needs loadStateTables to have filled frameData; a zero here would make drawStones divide
        // by zero.
        cellSize = Walker.frameData[2][0][2];
        // Stones along the two diagonals: down-left from x 24 and x 48, and down-right from x 48
        // and x 72.
        drawStones(g, 24, 0, -1, 1);
        drawStones(g, 48, 0, -1, 1);
        drawStones(g, 48, 0, 1, 1);
        drawStones(g, 72, 0, 1, 1);
        // A 24 x cellSize strip of stones stepping along x.
        Assets.sprites[4] = Image.createImage(24, cellSize);
        Graphics verticalRoadGraphics = Assets.sprites[4].getGraphics();
        verticalRoadGraphics.setColor(backgroundColor);
        verticalRoadGraphics.fillRect(0, 0, 24, cellSize);
        drawStones(verticalRoadGraphics, 0, 0, 1, 0);
        horizontalTileImage = Assets.sprites[4];
        // The matching cellSize x 24 strip of stones stepping along y.
        Assets.sprites[5] = Image.createImage(cellSize, 24);
        Graphics horizontalRoadGraphics = Assets.sprites[5].getGraphics();
        horizontalRoadGraphics.setColor(backgroundColor);
        horizontalRoadGraphics.fillRect(0, 0, cellSize, 24);
        drawStones(horizontalRoadGraphics, 0, 0, 0, 1);
        verticalTileImage = Assets.sprites[5];
        // Two 18 x 18 icons that differ only in fill colour.
        Assets.icons[7] = Image.createImage(18, 18);
        Graphics pedestrianGraphics = Assets.icons[7].getGraphics();
        drawIcon(pedestrianGraphics, 39406);
        Assets.icons[8] = Image.createImage(18, 18);
        Graphics cyclistGraphics = Assets.icons[8].getGraphics();
        drawIcon(cyclistGraphics, 56831);
    }

    /**
     * Loads level index (1 to 10) and fills every shared level field, returning true on success.
     * Any exception before the end, including one from a short or malformed stream, is swallowed
     * and reported as false, leaving the shared state partly rebuilt.
     */
    public static final boolean loadLevel(byte index, GameCanvas playfield)
    {
        GameCanvas.loadProgress = 0;
        pendingIndex = -1;
        levelNumber = index;
        // The stage tables have ten entries, so only levels 1 to 10 map to valid stages.
        stageIndex = (byte) (levelNumber - 1);
        boolean success = false;
        if (levelNumber > 10)
        {
            return false;
        }
        try
        {
            InputStream inStream = Assets.loadData(1 + stageIndex);
            DataInputStream dis = new DataInputStream(inStream);
            dataLength = dis.readShort();
            mapPixelWidth = dis.readShort();
            mapPixelHeight = dis.readShort();
            // The raw width counts 32 units per tile, and the pixel sizes are then rescaled by 24
            // / scaleFactor. Example: raw width 640 with scale 32 gives mapWidth 20 and a width of
            // 480 pixels.
            mapWidth = (short) (mapPixelWidth / 32);
            byte scaleFactor = dis.readByte();
            // The byte after the scale factor is skipped.
            dis.readByte();
            mapPixelWidth = (short) ((mapPixelWidth * 24) / scaleFactor);
            mapPixelHeight = (short) ((mapPixelHeight * 24) / scaleFactor);
            tileData = new byte[dataLength];
            int totalRead = 0;
            int bytesRead;
            // read may return fewer bytes than requested, so the loop repeats until the array is
            // full or the stream ends.
            do
            {
                bytesRead = dis.read(tileData, totalRead, dataLength - totalRead);
                totalRead += bytesRead;
            }
            while (bytesRead != -1 && totalRead < dataLength);
            // Needs the stageIndex set above.
            loadThemeImages();
            GameCanvas.loadProgress = 40;
            if (itemList == null)
            {
                itemList = new Vector();
            }
            else
            {
                itemList.removeAllElements();
            }
            itemCount = 0;
            initialItemCount = 0;
            actorCount = 0;
            // Room for four cars; a fifth car record would throw and make the load fail.
            actors = new RacingCar[4];
            primaryRoutes = new short[maxRoutes][];
            secondaryRoutes = new short[maxRoutes][];
            routeCount = 0;
            GameCanvas.loadProgress = 39;
            // Each entity record starts with a type byte and a tile column and row byte, which are
            // scaled to pixels here; only car and route types read further bytes.
            short entityCount = dis.readShort();
            for (short e = 0; e < entityCount; e++)
            {
                GameCanvas.loadProgress = (byte) (40 + (e * 50) / entityCount);
                byte entityType = dis.readByte();
                short spawnTileX = (short) (dis.readByte() * 24);
                short spawnTileY = (short) (dis.readByte() * 24);
                // Types 1 to 4 are cars of kind 0 to 3, each followed by a short hint and a tag
                // byte; cars spawn at the tile centre.
                if (entityType - 1 >= 0 && entityType - 1 <= 3)
                {
                    short spawnHint = dis.readShort();
                    byte tag = dis.readByte();
                    byte kind = (byte) ((entityType - 1));
                    short baseSpeed = speedTable[(entityType - 1)];
                    RacingCar rc;
                    actors[actorCount] = rc = new RacingCar(playfield, (byte) (entityType - 1), (byte) 0, kind,
                            (spawnTileX + 12), (spawnTileY + 12), baseSpeed, spawnHint);
                    actorCount++;
                    rc.aggression = tag;
                    // Kind 0 is the player and uses sizeTable; the other kinds are AI cars, which
                    // take per-stage grip values and healthTable speeds.
                    if (entityType - 1 == 0)
                    {
                        rc.topSpeed = (short) ((sizeTable[rc.kind] * -304) / 100);
                        GameCanvas.currentRacer = rc;
                        GameCanvas.playerIndex = (byte) (actorCount - 1);
                    }
                    else
                    {
                        rc.cornerGrip[0] = stepGroupTable[stageIndex];
                        rc.cornerGrip[1] = stepIndexTable[stageIndex];
                        rc.topSpeed = (short) ((healthTable[rc.kind] * -304) / 100);
                    }
                    rc.baseSpeed = rc.topSpeed;
                    // With the player's -319 this gives -319 + 16 - 96 = -399.
                    rc.laneWidth = (short) ((rc.topSpeed + 16) - 96);
                    rc.speed = 0;
                    rc.speedTarget = rc.topSpeed;
                    rc.stepCounter = 0;
                    rc.startGate = rc.stepCounter;
                    rc.rank = entityType;
                    rc.checkpoint = 0;
                    // These statics are shared by all cars and are rewritten for each car record
                    // with the same theme-based values.
                    RacingCar.maxSpeedLimit = (short) (4500 + directionDelta[themeIndex] * 750);
                    RacingCar.maxSteer = (byte) (15 + directionDelta[themeIndex] * 4);
                    RacingCar.initPhysics(rc);
                }
                else if (entityType > 80 && entityType < 100)
                {
                    // Types 81 to 99 are fixed items of Walker type 11 onward, with a footprint of
                    // (type - 3) by 5, or by 7 from type 14. Example: entity 84 gives type 14,
                    // width 11 and height 7, moved 7 pixels right and 3 down.
                    byte itemKind = (byte) ((11 + (entityType - 81)));
                    byte footW = (byte) ((itemKind - 11 + 8));
                    int footH = 5;
                    if (itemKind >= 14)
                    {
                        footH = 7;
                        if (itemKind == 14 || itemKind == 16)
                        {
                            spawnTileX += 4;
                        }
                        else
                        {
                            spawnTileY += 4;
                        }
                        spawnTileX += 3;
                        spawnTileY += 3;
                    }
                    Walker item = new Walker(itemKind, footW, (byte) footH, spawnTileX,
                            spawnTileY, (short) 0);
                    itemList.addElement(item);
                }
                else if (entityType > 20 && entityType < 30)
                {
                    // Types 21 to 29 are route points, each followed by a slot byte and a distance
                    // byte; the point is the tile centre.
                    short referenceIndex = dis.readByte();
                    short referenceDistance = dis.readByte();
                    short pathX = (short) (spawnTileX + 12);
                    short pathY = (short) (spawnTileY + 12);
                    short slot = referenceIndex;
                    // The first record for a slot allocates its array. Only new primary slots
                    // raise routeCount, so duplicate records for a slot overwrite fields without
                    // adding a route.
                    if (slot >= secondMapBase)
                    {
                        short secondaryRoute[];
                        if ((secondaryRoute = secondaryRoutes[slot - secondMapBase]) == null)
                        {
                            secondaryRoute = new short[SLOT_COUNT];
                            secondaryRoutes[slot - secondMapBase] = secondaryRoute;
                        }
                    }
                    else
                    {
                        short primaryRoute[];
                        if ((primaryRoute = primaryRoutes[slot]) == null)
                        {
                            routeCount++;
                            primaryRoute = new short[SLOT_COUNT];
                            primaryRoutes[slot] = primaryRoute;
                        }
                    }
                    // Types 21, 23, 26 and 27 set the start point, and types 22, 24, 25 and 28 set
                    // the end point; type 29 only allocates the slot.
                    if (entityType == 21 || entityType == 23 || entityType == 27 || entityType == 26)
                    {
                        if (slot >= secondMapBase)
                        {
                            secondaryRoutes[slot - secondMapBase][X_INDEX] = pathX;
                            secondaryRoutes[slot - secondMapBase][Y_INDEX] = pathY;
                            secondaryRoutes[slot - secondMapBase][FRAME_INDEX] = referenceDistance;
                        }
                        else
                        {
                            primaryRoutes[slot][X_INDEX] = pathX;
                            primaryRoutes[slot][Y_INDEX] = pathY;
                            primaryRoutes[slot][FRAME_INDEX] = referenceDistance;
                        }
                        // Slot 0's start and end tiles bound the start line that drawMap paints.
                        if (slot == 0)
                        {
                            startX = spawnTileX;
                            startY = spawnTileY;
                        }
                    }
                    if (entityType == 22 || entityType == 24 || entityType == 25 || entityType == 28)
                    {
                        if (slot >= secondMapBase)
                        {
                            secondaryRoutes[slot - secondMapBase][X2_INDEX] = pathX;
                            secondaryRoutes[slot - secondMapBase][Y2_INDEX] = pathY;
                            secondaryRoutes[slot - secondMapBase][Z2_INDEX] = referenceDistance;
                        }
                        else
                        {
                            primaryRoutes[slot][X2_INDEX] = pathX;
                            primaryRoutes[slot][Y2_INDEX] = pathY;
                            primaryRoutes[slot][Z2_INDEX] = referenceDistance;
                        }
                        if (slot == 0)
                        {
                            endX = spawnTileX;
                            endY = spawnTileY;
                        }
                    }
                }
            }
            // The conversion assumes primary slots 0 to routeCount - 1 were all present; a gap
            // leaves a null that throws and fails the load. Secondary routes are converted only
            // for slot numbers below routeCount.
            primaryPoints = new int[routeCount][];
            secondaryPoints = new int[routeCount][];
            for (byte i = 0; i < routeCount; i++)
            {
                short angle = computeAngle(primaryRoutes[i]);
                primaryPoints[i] = buildRoutePoints(primaryRoutes[i], angle);
                if (secondaryRoutes[i] != null)
                {
                    short secondaryAngle = computeAngle(secondaryRoutes[i]);
                    secondaryPoints[i] = buildRoutePoints(secondaryRoutes[i], secondaryAngle);
                }
            }
            // Map-placed items are counted as the baseline, so the spawn limits count only items
            // added afterwards.
            itemCount = (byte) itemList.size();
            initialItemCount = itemCount;
            fillInitialItems();
            itemCount = (byte) itemList.size();
            inStream.close();
            success = true;
            // Shuffle the starting slots of the cars
            for (byte i = 0; i < 8; i++)
            {
                // Performs eight random swaps of start position, route progress and heading
                // between two cars; a swap where slotA equals slotB changes nothing. Each car
                // keeps its own kind and speeds.
                byte slotA = (byte) (Math.abs(RacingCar.rng.nextInt()) % actorCount);
                byte slotB = (byte) (Math.abs(RacingCar.rng.nextInt()) % actorCount);
                int spawnX = actors[slotA].spawnX;
                int spawnY = actors[slotA].spawnY;
                byte stepCounter = actors[slotA].stepCounter;
                byte startGate = actors[slotA].startGate;
                short heading = actors[slotA].targetHeading;
                actors[slotA].spawnX = actors[slotB].spawnX;
                actors[slotA].spawnY = actors[slotB].spawnY;
                actors[slotA].targetHeading = actors[slotB].targetHeading;
                actors[slotA].stepCounter = actors[slotB].stepCounter;
                actors[slotA].startGate = actors[slotB].startGate;
                actors[slotB].spawnX = spawnX;
                actors[slotB].spawnY = spawnY;
                actors[slotB].stepCounter = stepCounter;
                actors[slotB].startGate = startGate;
                actors[slotB].targetHeading = heading;
            }
            // Runs after the shuffle, on the swapped start values.
            for (byte i = 0; i < actorCount; i++)
            {
                RacingCar.initCar(actors[i]);
            }
            // Takes the heading of the car set by the last type-1 record.
            RacingCar.globalHeading = GameCanvas.currentRacer.targetHeading;
            GameCanvas.loadProgress = 100;
        }
        catch (Exception ex)
        {
        }
        return success;
    }

    public static boolean hasVerticalRoute;

    public static boolean hasHorizontalRoute;

    public static boolean hasRightExit;

    public static boolean hasBottomExit;

    public static boolean hasMarker;

    public static int routeMinX, routeMinY, routeMaxX, routeMaxY;

    public static int markerMinX, markerMinY, markerMaxX, markerMaxY;

    /**
     * Draws the visible tiles for the current camera. Along the way it recomputes the route
     * bounding box, the marker box and the four route flags read by drawRoutes, drawVerticalRoutes
     * and drawExitBars, so it must run first each frame.
     */
    public static final void drawMap(Graphics g)
    {
        byte tileRow = 0;
        markerDrawn = false;
        // Sentinel extremes, so the first route or marker tile seen replaces them; if no such tile
        // is seen, the later loops start past their ends and draw nothing.
        routeMinX = 999999999;
        routeMinY = 999999999;
        routeMaxX = -999999999;
        routeMaxY = -999999999;
        markerMinX = 999999999;
        markerMinY = 999999999;
        markerMaxX = -999999999;
        markerMaxY = -999999999;
        hasVerticalRoute = false;
        hasHorizontalRoute = false;
        hasRightExit = false;
        hasBottomExit = false;
        hasMarker = false;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        short startIndex = tileIndexAt(GameCanvas.cameraX,  GameCanvas.cameraY);
        short firstColumnX = columnPixel(startIndex);
        short firstRowY = rowPixel(startIndex);
        // These hold the first visible column and row numbers, from which each row rebuilds its
        // starting tile index.
        int tilesPerRow = firstColumnX / 24;
        int tilesPerCol = firstRowY / 24;
        for (short rowIndex = firstRowY; rowIndex < GameCanvas.cameraBottom; rowIndex += 24)
        {
            short colIndex = firstColumnX;
            short tileIndex = (short) (tilesPerRow + tilesPerCol * mapWidth);
            while (colIndex < GameCanvas.cameraRight)
            {
                byte tileCode;
                // Negative codes are empty and show only the background.
                if ((tileCode = tileData[tileIndex]) >= 0)
                {
                    int spriteIndex = 1;
                    int frameIndex = tileCode;
                    // Codes 12 and up index the composed strip in sprites[0]; lower codes index
                    // the themed sheet, which has four tiles per row.
                    if (tileCode >= 12)
                    {
                        spriteIndex = 0;
                        frameIndex = tileCode - 12;
                    }
                    // Frame to row and column: frame 9 is row 2, column 1.
                    tileRow = (byte) (frameIndex >> 2);
                    byte tileColumn = (byte) (frameIndex - (tileRow << 2));
                    // Rows past the sheet wrap to row 0, with the column swapped between halves (0
                    // with 2, 1 with 3). With tileSpan 2, frame 9 becomes row 0, column 3.
                    if (tileRow >= tileSpan)
                    {
                        tileRow = 0;
                        if (tileColumn >= 2)
                        {
                            tileColumn -= 2;
                        }
                        else
                        {
                            tileColumn += 2;
                        }
                    }
                    short localX = (short) (colIndex - GameCanvas.cameraX);
                    short localY = (short) (rowIndex - GameCanvas.cameraY);
                    short clipX = localX;
                    short clipY = localY;
                    short clipW = 24;
                    short clipH = 24;
                    // Since spriteIndex is only 0 or 1, this branch takes exactly the codes 16 and
                    // above; codes below 16 are blitted from a sheet in the else branch.
                    if (spriteIndex != 1 && (spriteIndex != 0 || frameIndex >= 4))
                    {
                        if (!markerDrawn)
                        {
                            int markerLeft = startX - GameCanvas.cameraX;
                            int markerTop = startY - GameCanvas.cameraY;
                            int markerRight = endX - GameCanvas.cameraX;
                            int markerBottom = endY - GameCanvas.cameraY;
                            // The start line is painted when the first qualifying tile lies within
                            // the slot 0 box on screen.
                            if (clipX >= markerLeft && clipX <= markerRight && clipY >= markerTop && clipY <= markerBottom)
                            {
                                markerDrawn = true;
                                // A horizontal line is painted as a three-row checker: each
                                // 6-pixel step puts squares at rows -3 and +3 and one between them
                                // shifted by 3. For markerLeft 0 and markerRight 48, xi runs 3, 9,
                                // ... 63.
                                if (markerTop == markerBottom)
                                {
                                    g.setColor(selectionColor);
                                    for (int xi = markerLeft + 3; xi < markerRight + (24) - 6; xi += 6)
                                    {
                                        g.fillRect(xi, markerTop - 3, 3, 3);
                                        g.fillRect(xi + 3, markerTop, 3, 3);
                                        g.fillRect(xi, markerTop + 3, 3, 3);
                                    }
                                }
                                else if (markerLeft == markerRight)
                                {
                                    // A vertical line uses the same pattern turned sideways.
                                    g.setColor(selectionColor);
                                    for (int yi = markerTop + 3; yi < markerBottom + (24) - 6; yi += 6)
                                    {
                                        g.fillRect(markerLeft - 3, yi, 3, 3);
                                        g.fillRect(markerLeft, yi + 3, 3, 3);
                                        g.fillRect(markerLeft + 3, yi, 3, 3);
                                    }
                                }
                            }
                        }
                        // Only tiles in the first visible row can set the marker box, and only
                        // codes 20, 16 or 17 lying under a code-23 tile.
                        if (firstRowY == rowIndex)
                        {
                            if (tileCode == 20 || tileCode == 16 || tileCode == 17)
                            {
                                int aboveTile;
                                if ((aboveTile = tileIndex - mapWidth) >= 0)
                                {
                                    short aboveCode;
                                    if ((aboveCode = tileData[aboveTile]) == 23)
                                    {
                                        hasMarker = true;
                                        // The minimum and maximum are each replaced as an x, y
                                        // pair whenever either coordinate improves, so each pair
                                        // comes from a single tile.
                                        if (markerMinX > (clipX) || markerMinY > (clipY))
                                        {
                                            markerMinX = clipX;
                                            markerMinY = clipY;
                                        }
                                        if (markerMaxX < (clipX) || markerMaxY < (clipY))
                                        {
                                            markerMaxX = clipX;
                                            markerMaxY = clipY;
                                        }
                                    }
                                }
                            }
                        }
                        // Code 20 itself is never painted.
                        if (tileCode != 20)
                        {
                            int drawX2 = clipX;
                            int drawY2 = clipY;
                            switch (tileCode)
                            {
                                case 18:
                                case 19:
                                    // Code 19 places the strip against the tile's bottom edge;
                                    // code 18 places it against the top.
                                    if (tileCode == 19)
                                    {
                                        drawY2 += 24 - cellSize;
                                    }
                                    g.drawImage(horizontalTileImage,
                                            drawX2, drawY2, 20);
                                    break;
                                case 16:
                                case 17:
                                    // Code 17 places the strip at the right edge; code 16 places
                                    // it at the left.
                                    if (tileCode == 17)
                                    {
                                        drawX2 += 24 - cellSize;
                                    }
                                    g.drawImage(verticalTileImage,
                                            drawX2,
                                            drawY2,
                                            20);
                                    break;
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                    // Route codes only grow the route box here; drawRoutes paints
                                    // the box afterwards. As with the marker box, each corner is
                                    // replaced as an x, y pair.
                                    if ((routeMinX > (clipX)) || (routeMinY > (clipY)))
                                    {
                                        routeMinX = clipX;
                                        routeMinY = clipY;
                                    }
                                    if ((routeMaxX < (clipX)) || (routeMaxY < (clipY)))
                                    {
                                        routeMaxX = clipX;
                                        routeMaxY = clipY;
                                    }
                            }
                            // Codes 21, 24 and 27 request a stripe along the top, and 23, 26 and
                            // 29 one along the bottom. In later passes, codes 24 and 26 trim the
                            // box's left column and codes 27 and 29 its right column.
                            if (tileCode == 21 || tileCode == 24|| tileCode == 27)
                            {
                                hasVerticalRoute = true;
                            }
                            if (tileCode == 23 || tileCode == 26 || tileCode == 29)
                            {
                                hasHorizontalRoute = true;
                            }
                            if (tileCode == 24 || tileCode == 26)
                            {
                                hasRightExit = true;
                            }
                            if (tileCode == 27 || tileCode == 29)
                            {
                                hasBottomExit = true;
                            }
                        }
                    }
                    else
                    {
                        // Tiles cut by the screen's left or top edge get a clip trimmed to their
                        // visible part: localX -10 gives a clip that starts at x 0 and is 14 wide.
                        if (localX < 0)
                        {
                            clipX = 0;
                            clipW = (short) ((24 + localX));
                        }
                        if (localY < 0)
                        {
                            clipY = 0;
                            clipH = (short) ((24 + localY));
                        }
                        g.setClip(clipX, clipY, clipW, clipH);
                        // Shifting the whole sheet by the cell's column and row places the chosen
                        // 24 x 24 cell at the tile position inside the clip.
                        g.drawImage(Assets.sprites[spriteIndex],
                                localX - tileColumn * 24, localY - tileRow * 24, 20);
                        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
                    }
                }
                colIndex = (short) ((colIndex + 24));
                tileIndex++;
            }
            tilesPerCol++;
        }
        // The exit bars here sit 6 pixels below the box's bottom row.
        drawExitBars(g, (byte) 6);
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }
    
    /**
     * Fills the route box from drawMap with the top-left 24 x 24 cell of sprites[2]. It then adds
     * the top stripe and shadow outline when a vertical-route flag is set, and a bottom stripe
     * when a horizontal one is set. The left and right columns are dropped when the exit flags are
     * set.
     */
    public static final void drawRoutes(Graphics g) {
        int startXP = routeMinX;
        int endXP = routeMaxX;
        int startYP = routeMinY;
        
        if (hasRightExit) {
            startXP += 24;
        }
        if (hasBottomExit) {
            endXP -= 24;
        }
        
        int py = startYP;
        while (py <= routeMaxY) {
            int px = startXP;
            while (px <= endXP) {
                g.setClip(px, py, 24, 24);
                g.drawImage(Assets.sprites[2], px, py, 20);
                px += 24;
            }
            py += 24;
        }
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        if (hasVerticalRoute) {
            int x = routeMinX;
            int rightX = routeMaxX;
            int topY = routeMinY;
            while (x <= rightX) {
                // For each column: a 3-pixel stripe on the top row and a shadow bracket running
                // from 4 pixels above it down to topY + 2.
                g.setColor(stripeColor);
                g.fillRect(x, topY, 24, 3);
                int x2 = x + 24 - 1;
                int headY = topY - 6 + 3;
                g.setColor(shadowColor);
                g.drawLine(x, headY - 1, x2, headY - 1);
                g.drawLine(x, headY + 3, x2, headY + 3);
                g.drawLine(x, headY - 1, x, topY + 2);
                g.drawLine(x2, headY - 1, x2, topY + 2);
                x += 24;
            }
        }
        if (hasHorizontalRoute) {
            int x = routeMinX;
            // The bottom stripe covers the last 3 pixels of the bottom row.
            int bottomY = routeMaxY + 24;
            while (x <= routeMaxX) {
                g.setColor(stripeColor);
                g.fillRect(x, bottomY - 3, 24, 3);
                x += 24;
            }
        }
        
        // The exit bars here are drawn with no vertical offset.
        drawExitBars(g, (byte) 0);
    }

    /**
     * Draws only when a horizontal-route flag was set. It adds a shadow bracket per column near
     * the box's bottom edge, from bottomY - 7 down to bottomY - 1, mirroring the top-edge bracket
     * in drawRoutes.
     */
    public static final void drawVerticalRoutes(Graphics g)
    {
        if (hasHorizontalRoute)
        {
            int px = routeMinX;
            int bottomY = routeMaxY + 24 - 1;
            while (px <= routeMaxX)
            {
                int x2 = px + 24 - 1;
                int headY = bottomY - 6;
                g.setColor(shadowColor);
                g.drawLine(px,
                        headY - 1,
                        x2,
                        headY - 1);
                g.drawLine(px,
                        headY + 3,
                        x2,
                        headY + 3);
                g.drawLine(px,
                        headY - 1,
                        px,
                        bottomY - 1);
                g.drawLine(x2,
                        headY - 1,
                        x2,
                        bottomY - 1);
                px += 24;
            }
        }
    }

    /**
     * Tiles the 6-pixel-high sprites[3] image along a row that starts lineOffset pixels below
     * markerMaxY. The row spans the marker box or, when no marker was found, the route box moved
     * down one tile. The exit flags trim a column from either end, as in drawRoutes.
     */
    public static final void drawExitBars(Graphics g, byte lineOffset)
    {
        if (hasHorizontalRoute || hasMarker)
        {
            // Without a marker, the route box one row lower stands in for the marker box.
            if (!hasMarker)
            {
                markerMinX = routeMinX;
                markerMinY = (routeMinY + 24);
                markerMaxX = routeMaxX;
                markerMaxY = (routeMaxY + 24);
            }
            int leftLimit = markerMinX;
            int rightLimit = markerMaxX;
            if (hasRightExit)
            {
                leftLimit += 24;
            }
            if (hasBottomExit)
            {
                rightLimit -= 24;
            }
            int tx = leftLimit;
            int topY = markerMaxY;
            while (tx <= rightLimit)
            {
                g.setClip(tx, (topY + lineOffset), 24, 6);
                int tileY = (topY + lineOffset);
                g.drawImage(Assets.sprites[3], tx, tileY, 20);
                tx += 24;
            }
        }
    }
}
