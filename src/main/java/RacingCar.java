/*
 * Simulates the cars of a top-down race in fixed point: every method is static and takes the car
 * it works on, while particles, scores, race flags and the canvas are shared statics. Positions
 * live in pixelX/pixelY with 15 fraction bits, and headings are whole degrees that index the
 * scaled trig tables. Player input enters through driveCar and computer cars through updateCars;
 * both call updateSteering, which turns the body, lets the travel direction follow it, applies
 * pickups and moves the car. updateTraffic then undoes overlaps by restoring the pose that
 * saveState recorded and moving each touching car again more slowly, after which it bounces and
 * damages those cars. Waypoint boxes drive lap counting, ranking and the end-of-race checks in
 * updateRaceStatus and computeScores, and separate routines draw boost sparks, smoke particles and
 * skid marks.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold per-car state next to the inherited tileX/tileY, pixelX/pixelY, state,
 * stepCounter and phase; every behaviour is a static method taking the car, so one call can act on
 * several cars, as updateTraffic and linkNeighbors do.
 */
public final class RacingCar extends Walker {
    /**
     * isOverSpeed compares its steering load against this plus 750 per point of cornerGrip[0]; a
     * higher value lets cars turn harder before updateSteering marks them skidding.
     */
    public static short maxSpeedLimit = 4500;
    /**
     * Cap in degrees on how far targetHeading may follow the body in one frame while over speed,
     * raised by 10 per point of cornerGrip[0].
     */
    public static byte maxSteer = 15;

    /**
     * Shared sprite that drawCarAt moves to each particle before drawing it; it has to be assigned
     * before drawParticles runs, since drawCarAt dereferences it.
     */
    public static Walker previewCar = null;
    /**
     * computeScores adds the parts of each race to it and copies the running sum into
     * scoreParts[3].
     */
    public static short totalBonus;
    /**
     * The slot and saved arrays below have three parallel entries, so one slot index selects that
     * slot's points, health, names, upgrades and level.
     */
    public static short[] slotPoints = new short[3];
    public static short[] savedPoints = new short[3];
    public static short[] slotHealth = new short[3];
    public static short[] savedHealth = new short[3];
    public static short[] slotMaxHealth = new short[3];
    public static short[] savedMaxHealth = new short[3];
    public static String[] driverNames = {"", "", ""};
    public static String[] slotNames = {"", "", ""};
    public static byte[][] slotUpgrades = {{0, 0}, {0, 0}, {0, 0}};
    public static byte[] slotLevels = {1, 1, 1};
    public static byte[][] savedUpgrades = {{0, 0}, {0, 0}, {0, 0}};
    public static int[][] upgradePrices = {
        {100, 100, 100, 100, 0}, 
        {300, 800, 0, 0, 0}, 
        {100, 300, 600, 900, 0}
    };

    /**
     * Race bonus flags, each worth one scoreParts entry in computeScores; the constructor clears
     * all three, so building any car resets them for the whole race.
     */
    public static boolean bonusUnlocked = false;
    public static boolean allCarsBehind = false;
    public static boolean leaderFinished = false;
    /**
     * Four entries: the bonuses for bonusUnlocked, allCarsBehind and leaderFinished, then the
     * running total; every constructor call replaces and zeroes the array.
     */
    public static int[] scoreParts;
    /**
     * Sum of the player's lap times, left at 0 unless the player has finished; set by
     * computeScores.
     */
    public static int raceTime;
    /**
     * Shortest entry of the player's lapTimes, set by computeScores and used there as the mark
     * that allCarsBehind checks every car's laps against.
     */
    public static int bestLap;

    /**
     * Matches the scale of the trig tables: at 1024, a speed of 32 along heading 0 adds 32 * 1024
     * = 1 << 15 to pixelX, one whole pixel per frame. scaleSpeedTables shrinks this and the tables
     * together, so drawSparks, which divides by it, keeps its offsets in pixels.
     */
    public static int scaleFactor = 1024;

    // Sine and cosine for every whole degree, scaled by 1024
    public static final int[] sinTable = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0, -18, -36, -54, -71, -89, -107, -125, -143, -160, -178, -195, -213, -230, -248, -265, -282, -299, -316, -333, -350, -367, -384, -400, -416, -433, -449, -465, -481, -496, -512, -527, -543, -558, -573, -587, -602, -616, -630, -644, -658, -672, -685, -698, -711, -724, -737, -749, -761, -773, -784, -796, -807, -818, -828, -839, -849, -859, -868, -878, -887, -896, -904, -912, -920, -928, -935, -943, -949, -956, -962, -968, -974, -979, -984, -989, -994, -998, -1002, -1005, -1008, -1011, -1014, -1016, -1018, -1020, -1022, -1023, -1023, -1024, -1024, -1024, -1023, -1023, -1022, -1020, -1018, -1016, -1014, -1011, -1008, -1005, -1002, -998, -994, -989, -984, -979, -974, -968, -962, -956, -949, -943, -935, -928, -920, -912, -904, -896, -887, -878, -868, -859, -849, -839, -828, -818, -807, -796, -784, -773, -761, -749, -737, -724, -711, -698, -685, -672, -658, -644, -630, -616, -602, -587, -573, -558, -543, -527, -512, -496, -481, -465, -449, -433, -416, -400, -384, -367, -350, -333, -316, -299, -282, -265, -248, -230, -213, -195, -178, -160, -143, -125, -107, -89, -71, -54, -36, -18, 0};
    /**
     * Indexed by heading in degrees, like sinTable; advancePosition multiplies the entry for
     * targetHeading by speed, so the tables also set how far one speed unit moves a car.
     */
    public static final int[] cosTable = {1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0, -18, -36, -54, -71, -89, -107, -125, -143, -160, -178, -195, -213, -230, -248, -265, -282, -299, -316, -333, -350, -367, -384, -400, -416, -433, -449, -465, -481, -496, -512, -527, -543, -558, -573, -587, -602, -616, -630, -644, -658, -672, -685, -698, -711, -724, -737, -749, -761, -773, -784, -796, -807, -818, -828, -839, -849, -859, -868, -878, -887, -896, -904, -912, -920, -928, -935, -943, -949, -956, -962, -968, -974, -979, -984, -989, -994, -998, -1002, -1005, -1008, -1011, -1014, -1016, -1018, -1020, -1022, -1023, -1023, -1024, -1024, -1024, -1023, -1023, -1022, -1020, -1018, -1016, -1014, -1011, -1008, -1005, -1002, -998, -994, -989, -984, -979, -974, -968, -962, -956, -949, -943, -935, -928, -920, -912, -904, -896, -887, -878, -868, -859, -849, -839, -828, -818, -807, -796, -784, -773, -761, -749, -737, -724, -711, -698, -685, -672, -658, -644, -630, -616, -602, -587, -573, -558, -543, -527, -512, -496, -481, -465, -449, -433, -416, -400, -384, -367, -350, -333, -316, -299, -282, -265, -248, -230, -213, -195, -178, -160, -143, -125, -107, -89, -71, -54, -36, -18, 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    /**
     * Heading that driveCar swings toward the driven car's heading by at most 15 degrees per frame
     * instead of jumping.
     */
    public static short globalHeading = 90;
    public static byte heldKeys = 0;

    /**
     * Set by every constructor, so all cars share the canvas that was passed last.
     */
    public static GameCanvas game;

    /**
     * With both flags true, driveCar keeps a car under power with no key held; updateSteering
     * clears autoThrottleActive for everyone when any car turns round because its travel direction
     * drifted over 100 degrees from its body.
     */
    public static boolean autoThrottle = true;
    public static boolean autoThrottleActive = true;

    // --- Movement ---
    public short heading = 90;
    /**
     * Player steering amount that driveCar ramps by slipStep toward plus or minus maxGrip and
     * passes to updateSteering as the turn for the frame.
     */
    public short slip = 0;
    /**
     * Speed change per accelerate or decelerate step; initPhysics derives it from topSpeed and
     * maxHealth.
     */
    public short drag;
    public byte maxGrip;
    /**
     * Recomputed from baseSpeed by updateSpeedLimits, then changed further by updateCars and
     * updateRaceStatus.
     */
    public short topSpeed = 10;
    public short baseSpeed;
    /**
     * Step for both the player's slip and the computer cars' steerVel.
     */
    public byte slipStep;
    /**
     * Rotation in degrees still owed to heading; updateSteering pays it out at most turnLimit per
     * frame.
     */
    public short turnOffset = 0;
    public short turnLimit = 0;
    /**
     * Spin strength from a hazard pickup; updateSteering turns it into turnOffset on a steer input
     * and lowers it by 10 a frame.
     */
    public short turnBoost = 0;
    /**
     * Lower bound for turnLimit once a spin's turnBoost is converted.
     */
    public short minTurn = 0;
    /**
     * Direction the car actually travels in: advancePosition moves along it, while heading only
     * picks the sprite and contact points, and the gap between the two is the slide.
     */
    public short targetHeading = 90;
    /**
     * Frames for which updateCars leaves a computer car's speed alone after a car-to-car hit, 4
     * after a front hit and 8 after one from behind.
     */
    public short brakeTimer;
    /**
     * Percent of the angle between body and travel direction that updateSteering lets
     * targetHeading catch up per frame; 100 means no slide.
     */
    public short throttle = 100;
    /**
     * -1 when idle; while 0 or more, updateCars aims a computer car at reverseLimit, and when it
     * runs out a steering kick starts.
     */
    public byte recoverTimer;
    public short lastTurnAbs = 0;
    /**
     * Speed that updateCars drives a computer car toward; 0 for wrecked cars.
     */
    public short speedTarget;
    /**
     * Floor for throttle outside a spin.
     */
    public byte minThrottle = 15;
    /**
     * While the game is exiting, driveCar changes the speed only on every fourth frame, counted
     * down here.
     */
    public byte recoverCooldown = 4;
    /**
     * Signed: the size sets the distance per frame and the sign which way along targetHeading the
     * car moves.
     */
    public short speed = 0;
    /**
     * Compared with speed in updateTraffic to choose a 60 or a 90 degree bounce.
     */
    public short laneWidth;
    /**
     * Set to 16 on damage or repair.
     */
    public byte flashTimer = 0;

    // --- Race progress ---
    public byte rank;
    /**
     * Set once a car completes its laps; updateRanking then keeps its rank and applyDamage stops
     * lowering its health.
     */
    public boolean finished = false;
    /**
     * True while the car follows the secondary route of a waypoint that has one.
     */
    public boolean wantsOvertake;
    /**
     * True after the last waypoint change in advanceAlongTrack went backwards.
     */
    public boolean steppedBack;
    /**
     * Lap counter: it goes from 0 to 1 on the first pass of waypoint 0 and rises by one each lap
     * after, so lapCount + 1 means this car is done.
     */
    public byte checkpoint = 0;
    /**
     * Higher values mean fewer random branch and item choices in updateCars and a wider random
     * lane offset.
     */
    public byte aggression;
    /**
     * Clock value at the last recorded lap end; the next lap time is measured from it.
     */
    public long totalTime;
    /**
     * One entry per lap, 0 until that lap is done.
     */
    public long[] lapTimes;

    // --- Collision ---
    public int hitX;
    /**
     * Together with hitX, the point inside the 24-pixel tile where checkCollision last found a
     * block; map edges use a fixed edge midpoint such as (12, 0).
     */
    public int hitY;
    /**
     * Seven contact points: 0 is the reference corner from contactOffsets, 1 to 4 are offsets from
     * it, 5 is the midpoint of 2 and 3 and 6 the midpoint of 1 and 4; collision tests use 1 to 6.
     */
    int[] pointX = {0, 0, 0, 0, 0, 0, 0};
    int[] pointY = {0, 0, 0, 0, 0, 0, 0};

    /**
     * True while a turnOffset rotation is under way; driveCar ignores throttle keys meanwhile.
     */
    boolean turningFlag = false;
    /**
     * Decides whether recordTrail extends the skid marks this frame.
     */
    boolean skidding = false;
    /**
     * Cleared when a spin ends; while false, the next steer input runs the turnBoost conversion in
     * updateSteering.
     */
    boolean steerEnabled = true;
    /**
     * Set by a spin pickup until turnBoost runs out, and blocks a second spin meanwhile.
     */
    boolean spinOut = false;
    /**
     * Written by decelerate and driveCar; when true, updateSteering sets skidding.
     */
    boolean braking = false;

    // State restored when a move ends in a collision
    public int savedX;
    public int savedY;
    public int savedPosX;
    public int savedPosY;
    public short savedTargetHeading;
    public short savedHeading;
    /**
     * savedDir, savedLane and savedTerrain mirror frameIndex, state and roadTile.
     */
    public byte savedDir;
    public byte savedLane;
    public byte savedTerrain;
    public boolean savedSkid;

    /**
     * Frames of boost left; the constructor sets 0, a boost pad 29, and any contact in
     * updateTraffic cancels it.
     */
    public short boostTimer = -1;
    /**
     * Ten entries of two wheels, each {x, y, lane}, used as a ring buffer from trailTail to
     * trailHead.
     */
    short[][][] trail = null;
    byte trailHead = 0;
    byte trailTail = 0;
    /**
     * Set while not skidding, so the next skid starts a new mark instead of joining the last one.
     */
    boolean trailPending = false;
    /**
     * Index 0 raises the overspeed threshold and the steering cap; index 1 lowers baseSpeed by 32
     * per point in initPhysics.
     */
    public byte[] cornerGrip = {0, 0};
    public short boostSpeed;
    /**
     * brakeLimit, reverseLimit and lowBrakeLimit are recomputed from topSpeed by
     * updateSpeedLimits.
     */
    public short brakeLimit;
    public short reverseLimit;
    public short lowBrakeLimit = 0;

    /**
     * Bit for each contact point 1 to 6, point 1 giving 1 and point 3 giving 4; point 0 is never
     * tested, so its entry is 0.
     */
    public static final byte[] sectorMasks = {0, 1, 2, 4, 8, 16, 32};
    /**
     * Contact flag for one pass of updateTraffic, set for walls and cars alike.
     */
    public boolean hasNeighbor;
    /**
     * Contact-point bits kept from the last pass that found any; updateTraffic reads bits 1 and 2
     * as points 1 and 2, 4 and 8 as points 3 and 4, 16 and 32 as points 5 and 6.
     */
    public byte neighborFlags;
    public byte neighborMask;
    /**
     * Heading from the car toward what it touched: 0, 90, 180 or 270 for the map, computed from
     * the positions for another car, -1 when nothing.
     */
    public short neighborAngle;
    /**
     * Copy of neighborAngle that outlives the passes; -1 means no contact this frame.
     * updateTraffic turns it 180 degrees to point from the contact toward the car.
     */
    public short neighborHeading;
    /**
     * Sign of speed when updateTraffic started: -1, 0 or 1.
     */
    public byte lateralSign;
    /**
     * Speed before any rollback slowed the car, used to size the bounce.
     */
    public short speedSnapshot;
    /**
     * Car last touched; null after a hit on the map alone.
     */
    public RacingCar neighbor;

    /**
     * RGB values for the oldest, middle and newest boost spark.
     */
    public static final int[] sparkColors = {255, 43775, 65535};
    /**
     * Frame counter; drawSparks shifts the sparks on even values, so every other frame.
     */
    public byte sparkPhase;
    public int spark1X;
    public int spark1Y;
    public int spark2X;
    public int spark2Y;
    public int spark0X;
    public int spark0Y;
    /**
     * New sparks appear while this is above 6; drawSparks lowers it by 2 per shift.
     */
    public int sparkLife;
    /**
     * Visibility of the newest, middle and oldest spark, shifted along with their positions.
     */
    public boolean sparkA;
    public boolean sparkB;
    public boolean sparkC;

    /**
     * Shared by every car and replaced by each initCar call, which drops all live particles.
     */
    public static int[][] particles;
    /**
     * Frame counter that emitSmoke uses to space its particles.
     */
    public byte smokeTimer;
    /**
     * nextInt can be negative, so a % n result falls in -(n-1)..n-1, and callers wrap it in
     * Math.abs where they need a range from 0.
     */
    public static Random rng = new Random(System.currentTimeMillis());

    /**
     * Smoothed steering for computer cars, moved by slipStep per frame toward the wanted steer.
     */
    public short steerVel = 0;
    /**
     * Grows by 6 per contact frame on points 1 or 2, or on a front hit at negative speed; shrinks
     * by 6 on points 3 or 4 or another front hit, and by 1 per frame without contact. 18 or more
     * starts a recovery in updateCars.
     */
    public byte skidMeter;
    /**
     * Set in updateCars to where a contact happened more than 72 pixels from the previous recorded
     * spot.
     */
    public int lastHitX;
    public int lastHitY;
    /**
     * Contacts within 72 pixels of lastHitX/lastHitY; set to -1 after a reset.
     */
    public short stuckCount;
    /**
     * Frames of forced full steering after a recovery ends, to the right or to the left.
     */
    public byte kickRight;
    public byte kickLeft;
    /**
     * Squared distance from this car to each actor, filled by scanNearbyCars.
     */
    int[] distances;
    /**
     * Cars within 48 pixels to the right, left and front, judged by angle from targetHeading and
     * refreshed on each scanNearbyCars call.
     */
    public RacingCar rightNeighbor;
    public RacingCar leftNeighbor;
    public RacingCar frontNeighbor;

    public RacingCar(GameCanvas gc, byte kind, byte frame, byte direction,
                     int x, int y, short health, short headingDeg) {
        // Walker receives the sprite and position; race-wide statics are reset here as well, so
        // creating any car restarts the scoring flags and parts.
        super(kind, frame, direction, x, y, health);
        game = gc;
        targetHeading = headingDeg;
        boostTimer = 0;
        bonusUnlocked = allCarsBehind = leaderFinished = false;
        scoreParts = new int[4];
        for (byte i = 0; i < scoreParts.length; i++) {
            scoreParts[i] = 0;
        }

        // Sized by LevelMap.lapCount, which must be set before cars are built.
        lapTimes = new long[LevelMap.lapCount];
        for (byte i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = 0;
        }
        game.exiting = false;
        // initCar finishes the per-car reset and replaces the shared particle pool.
        initCar(this);
    }

    /**
     * Multiplies by 24 / 32 with truncation toward zero: 1024 becomes 768 and 18 becomes 13 (432 /
     * 32 = 13.5). Each call compounds, and since all cars read the same tables, a speed of 32 then
     * moves every car 0.75 pixel per frame.
     */
    public static final void scaleSpeedTables() {
        scaleFactor = scaleFactor * 24 / 32;
        for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = sinTable[i] * 24 / 32;
            cosTable[i] = cosTable[i] * 24 / 32;
        }
    }
    
    public static final void initCar(RacingCar car) {
        // Puts the car back on its spawn point with full health and no laps, and clears the stuck
        // and skid counters.
        car.lastHitX = 0;
        car.lastHitY = 0;
        car.stuckCount = 0;
        car.skidMeter = 0;
        
        // Body and travel direction agree after a reset, so no slide is carried over.
        car.heading = car.targetHeading;
        car.frameIndex = Walker.tileOf(car.targetHeading);
        // Progress restarts at the car's startGate waypoint.
        car.stepCounter = car.startGate;
        car.checkpoint = 0;
        car.phase = 0;

        car.wantsOvertake = false;
        car.tileX = car.spawnX;
        car.tileY = car.spawnY;
        // Pixel coordinates carry 15 fraction bits, so tile coordinate 10 becomes 10 << 15 =
        // 327680.
        car.pixelX = car.tileX << 15;
        car.pixelY = car.tileY << 15;

        // Each particle is {x, y, frame, lane}; lane -1 marks a free slot
        particles = new int[8][];
        for (int i = 0; i < 8; i++) {
            particles[i] = new int[4];
            particles[i][3] = -1;
        }

        // Every trail entry starts on the spawn point, so drawTrail only has zero-length segments
        // at first.
        car.trail = new short[10][2][3];
        for (byte i = 0; i < 10; i++) {
            car.trail[i][0][0] = (short) car.tileX;
            car.trail[i][0][1] = (short) car.tileY;
            car.trail[i][1][0] = (short) car.tileX;
            car.trail[i][1][1] = (short) car.tileY;
            car.trail[i][1][2] = car.state;
        }
        car.trailHead = 0;
        
        car.skidding = false;
        car.brakeTimer = 0;
        car.recoverTimer = -1;
        car.speed = 0;
        car.health = car.maxHealth;
        
        car.speedTarget = car.topSpeed;
        // One entry per actor, since scanNearbyCars indexes it by position in the actor list.
        car.distances = new int[LevelMap.actorCount];
    }

    /**
     * Damage lowers top speed to 85% below half health and to 70% below a quarter. Every other
     * limit is derived from that. Example: base 400 at 40% health gives top 340, brakeLimit 212,
     * reverseLimit -170, lowBrakeLimit 132, boostSpeed 260.
     */
    public static final void updateSpeedLimits(RacingCar car) {
        // The quarter test comes first because a car below 25% is also below 50%.
        car.topSpeed = car.baseSpeed;
        if (car.health < car.maxHealth * 25 / 100) {
            car.topSpeed = (short) (car.baseSpeed * 70 / 100);
        } else if (car.health < car.maxHealth * 50 / 100) {
            car.topSpeed = (short) (car.baseSpeed * 85 / 100);
        }
        car.brakeLimit = (short) (car.topSpeed * 5 / 8);
        car.reverseLimit = (short) -(car.topSpeed / 2);
        car.lowBrakeLimit = (short) (car.brakeLimit - 80);
        car.boostSpeed = (short) (car.topSpeed - 80);
    }

    /**
     * Adding -drag moves speed toward negative values. A value above 0 always steps. During
     * a boost the value is floored at boostSpeed. Above topSpeed it is eased back down to topSpeed.
     */
    public static final void decelerate(RacingCar car) {
        if (car.speed > 0) {
            car.speed -= car.drag;
        } else if (car.boostTimer > 0) {
            car.speed -= car.drag;
            if (car.speed < car.boostSpeed) {
                car.speed = car.boostSpeed;
            }
        } else if (car.speed > car.topSpeed) {
            car.speed -= car.drag;
            if (car.speed < car.topSpeed) {
                car.speed = car.topSpeed;
            }
        }
        // braking stays false only when speed is below -96.
        if (car.speed > -96) {
            car.braking = true;
        } else {
            car.braking = false;
        }
    }
 
    public static final void accelerate(RacingCar car) {
        // Each call adds drag, which initPhysics makes negative, only while speed is below zero:
        // with drag -8, speed -100 becomes -108.
        if (car.speed < 0) {
            car.speed += car.drag;
        } else if (car.speed < car.reverseLimit) {
            car.speed += car.drag;
            if (car.speed > car.reverseLimit) {
                car.speed = car.reverseLimit;
            }
        }
    }

    // Swaps ranks with every car that is ahead on the route but ranked behind, or the other way round.
    public static final void updateRanking(RacingCar car) {
        // Distance is waypoints passed, stepCounter plus routeCount per lap, with waypoint 0
        // counted as the next lap because checkpoint only rises when the car leaves it. With
        // routeCount 20, a car at checkpoint 1 goes 19 + 20 = 39, then 0 + 2 * 20 = 40, then at
        // checkpoint 2 it has 1 + 40 = 41.
        if (car.finished == true) {
            return;
        }
        for (byte j = 0; j < LevelMap.actorCount; j++) {
            RacingCar other = LevelMap.actors[j];
            if (car == other) {
                continue;
            }
            long distance = 0L;
            long otherDistance = 0L;
            int otherLaps = other.checkpoint;
            int carLaps = car.checkpoint;

            if (other.stepCounter == 0) {
                otherLaps++;
            }
            if (car.stepCounter == 0) {
                carLaps++;
            }
            // A wrecked car counts as distance 0 and sinks below every running car.
            if (car.health > 0) {
                distance = car.stepCounter + carLaps * LevelMap.routeCount;
            }
            if (other.health > 0) {
                otherDistance = other.stepCounter + otherLaps * LevelMap.routeCount;
            }
            // Ranks are only swapped, so they stay a permutation; one call corrects only the pairs
            // that include this car.
            if ((distance > otherDistance && car.rank > other.rank)
                    || (otherDistance > distance && other.rank > car.rank)) {
                byte tmp = other.rank;
                other.rank = car.rank;
                car.rank = tmp;
            }
        }
    }

    public static final boolean advanceAlongTrack(RacingCar car) {
        // Returns true when stepCounter changed, either way. The car moves on by entering the box
        // of the waypoint it heads for, on either route defined there.
        boolean inPrimary = isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.primaryPoints[car.stepCounter]);
        boolean inSecondary = LevelMap.secondaryRoutes[car.stepCounter] != null
                && isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.secondaryPoints[car.stepCounter]);

        if (!inPrimary && !inSecondary) {
            // Check whether the car has driven back past the previous waypoint.
            byte backSkip = (byte) (car.stepCounter - 2);
            // Byte arithmetic wraps the indices: with routeCount 20 and stepCounter 0, backSkip is
            // 18 and behindSteps 19.
            if (backSkip < 0) {
                backSkip = (byte) (backSkip + LevelMap.routeCount);
            }
            byte behindSteps = (byte) (car.stepCounter - 1);
            if (behindSteps < 0) {
                behindSteps = (byte) (behindSteps + LevelMap.routeCount);
            }

            inSecondary = false;
            inPrimary = isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.primaryPoints[backSkip]);
            if (LevelMap.secondaryRoutes[backSkip] != null) {
                inSecondary = isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.secondaryPoints[backSkip]);
            }

            // Being inside waypoint stepCounter - 2 but outside stepCounter - 1 means the car went
            // back across the last waypoint it passed, so progress drops by one.
            if (inPrimary || inSecondary) {
                boolean curInSecondary = false;
                boolean curInPrimary = isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.primaryPoints[behindSteps]);

                if (LevelMap.secondaryRoutes[behindSteps] != null) {
                    curInSecondary = isInsideBox((short) car.tileX, (short) car.tileY, LevelMap.secondaryPoints[behindSteps]);
                }

                // The primary box decides, unless the car is on a secondary route and backSkip has
                // one.
                if ((!car.wantsOvertake || LevelMap.secondaryRoutes[backSkip] == null) && inPrimary && !curInPrimary) {
                    car.steppedBack = true;
                    car.stepCounter = behindSteps;
                    // Stepping back across waypoint 0 undoes a lap: checkpoint drops, and that
                    // lap's time is taken off totalTime and cleared so it is measured again.
                    if (behindSteps == 0 && car.checkpoint > 0) {
                        car.checkpoint--;
                        if (car.checkpoint > 0 && car.checkpoint <= car.lapTimes.length) {
                            car.totalTime -= car.lapTimes[car.checkpoint - 1];
                            car.lapTimes[car.checkpoint - 1] = 0L;
                        }
                    }
                    car.wantsOvertake = false;
                    updateRanking(car);
                    return true;
                }
                if (car.wantsOvertake && inSecondary && !curInSecondary) {
                    car.steppedBack = true;
                    car.stepCounter = behindSteps;
                    updateRanking(car);
                    return true;
                }
            }
            return false;
        }

        // A car inside both boxes ends up on the secondary route, since that test runs last.
        if (car.wantsOvertake && inPrimary) {
            car.wantsOvertake = false;
        }
        if (!car.wantsOvertake && inSecondary) {
            car.wantsOvertake = true;
        }
        // A lap is written only on reaching waypoint 0 and only into a slot still at 0, which
        // includes a slot cleared by a step back. On the first pass, checkpoint only goes from 0
        // to 1 and no time is written.
        if ((car.checkpoint == 0 || car.checkpoint > LevelMap.lapCount || car.lapTimes[car.checkpoint - 1] == 0L)
                && car.stepCounter == 0) {
            if (car.checkpoint > 0 && car.checkpoint <= LevelMap.lapCount) {
                car.lapTimes[car.checkpoint - 1] = GameCanvas.now - car.totalTime;
                car.totalTime = GameCanvas.now;
                if (car == GameCanvas.currentRacer) {
                    GameCanvas.elapsedStart = GameCanvas.now;
                }
            }
            car.checkpoint++;
        }

        // Modulo keeps the index in 0..routeCount-1, so after the last waypoint the car heads for
        // 0 again.
        car.stepCounter = (byte) ((car.stepCounter + 1) % LevelMap.routeCount);
        updateRanking(car);
        car.steppedBack = false;
        return true;
    }

    public static final void driveCar(RacingCar car, byte inputDirection) {
        // Runs one frame of the player's car: bits 4 and 8 of the input choose decelerate or
        // accelerate, bits 1 and 2 steer, and with auto throttle on, a missing bit 8 acts like bit
        // 4. The car then turns and moves through updateSteering.
        int turnBranch;
        // Limits are refreshed first, so damage taken last frame already lowers topSpeed.
        updateSpeedLimits(car);
        car.braking = false;
        turnBranch = 0;
        // No input with auto throttle off, a wrecked car or an exiting game all set steering to 0.
        if (game.exiting || car.health <= 0 || (inputDirection == 0 && (!autoThrottle || !autoThrottleActive))) {
            car.slip = 0;
            if (game.exiting) {
                // On exit, speed changes by one drag step only every fourth frame, and the checks
                // stop it from changing sign.
                if (car.recoverCooldown == 0) {
                    car.recoverCooldown = 4;
                    if (car.speed < 0) {
                        accelerate(car);
                        if (car.speed > 0) {
                            car.speed = 0;
                        }
                    }
                    if (car.speed > 0) {
                        decelerate(car);
                        if (car.speed < 0) {
                            car.speed = 0;
                        }
                    }
                }
                car.recoverCooldown--;
            }
        } else {
            if (!car.turningFlag) {
                if ((inputDirection & 4) <= 0 && (!autoThrottle || !autoThrottleActive || (inputDirection & 8) > 0)) {
                    // While flagged, accelerate is only allowed while speed is below -brakeLimit.
                    if ((inputDirection & 8) > 0 && (!car.flagged || car.speed < -car.brakeLimit)) {
                        accelerate(car);
                    }
                } else if (!car.flagged || car.speed > car.brakeLimit) {
                    decelerate(car);
                } else if (car.speed > 0) {
                    decelerate(car);
                }
            }

            // At almost no speed, steering without bit 8 sets speed to 16 in size, the smallest
            // that updateSteering does not zero, so the car can turn in place; it picks +16
            // instead of -16 when point 1 or 2 is touching something.
            if (Math.abs(car.speed) < 8 && ((inputDirection & 1) > 0 || (inputDirection & 2) > 0) && (inputDirection & 8) == 0) {
                if ((car.neighborFlags & 1) <= 0 && (car.neighborFlags & 2) <= 0) {
                    car.speed = -16;
                } else {
                    car.speed = 16;
                }
            }

            // Which key lowers slip flips with the sign of speed. A change of direction first
            // resets slip to 0, then it grows by slipStep each frame until it reaches maxGrip,
            // which it can pass by less than one step: with maxGrip 15 and slipStep 4 it goes 4,
            // 8, 12, 16.
            if ((car.speed < 0 && (inputDirection & 2) > 0)
                    || (car.speed > 0 && (inputDirection & 1) > 0)) {
                turnBranch = 1;
                if (car.slip > 0) {
                    car.slip = 0;
                } else if (car.slip > -car.maxGrip) {
                    car.slip -= car.slipStep;
                }
            } else if ((car.speed < 0 && (inputDirection & 1) > 0)
                    || (car.speed > 0 && (inputDirection & 2) > 0)) {
                turnBranch = 1;
                if (car.slip < 0) {
                    car.slip = 0;
                } else if (car.slip < car.maxGrip) {
                    car.slip += car.slipStep;
                }
            }

            // A frame without a turn resets slip.
            if (turnBranch == 0) {
                car.slip = 0;
            }
        }
        // During a boost, decelerate keeps the car at boostSpeed. Otherwise it creeps toward topSpeed
        // by one drag step each frame.
        if (car.boostTimer > 0) {
            decelerate(car);
        } else if (car.speed < car.topSpeed) {
            car.speed += car.drag;
        }
        updateSteering(car, car.slip);
        // angleDifference gives the signed shortest gap: globalHeading 90 and heading 130 give 40,
        // so globalHeading moves to 105 this frame.
        short headingDelta = angleDifference(globalHeading, car.heading);
        if (Math.abs(headingDelta) > 15) {
            if (headingDelta < 0) {
                globalHeading = addAngle(globalHeading, (short) -15);
            } else {
                globalHeading = addAngle(globalHeading, (short) 15);
            }
        } else {
            globalHeading = car.heading;
        }
        // Waypoint progress and the neighbour scan run on GameCanvas.currentRacer rather than the
        // car argument.
        advanceAlongTrack(GameCanvas.currentRacer);
        scanNearbyCars(GameCanvas.currentRacer);
    }

    /**
     * Returns true when the point is blocked, leaving in hitX/hitY where in its 24-pixel tile it
     * hit. Points off the map count as blocked, with the hit set at the middle of the tile edge
     * that faces the map.
     */
    public static final boolean checkCollision(RacingCar car, int pixelX, int pixelY) {
        if (pixelY >= LevelMap.mapPixelHeight) {
            car.hitX = 12;
            car.hitY = 0;
            return true;
        }
        if (pixelY < 0) {
            car.hitX = 12;
            car.hitY = 24;
            return true;
        }
        if (pixelX >= LevelMap.mapPixelWidth) {
            car.hitX = 0;
            car.hitY = 12;
            return true;
        }
        if (pixelX < 0) {
            car.hitX = 24;
            car.hitY = 12;
            return true;
        }
        
        short tileIndex = LevelMap.tileIndexAt(pixelX, pixelY);
        byte tileType = LevelMap.tileData[tileIndex];
        
        // Negative tile types neither block nor flag here.
        if (tileType >= 0) {
            if (tileType >= 2 && tileType <= 9) {
                // localX and localY run 0 to 23 within the tile, and rightSide/bottomSide are the
                // distances to the far edges; a point at (2, 3) sums to 5 with the top-left corner
                // and passes, while (12, 12) is blocked.
                int localX = pixelX - LevelMap.columnPixel(tileIndex);
                int localY = pixelY - LevelMap.rowPixel(tileIndex);
                int rightSide = 24 - localX;
                int bottomSide = 24 - localY;

                // The cut-off corners of the tile don't block.
                if (localX + localY > 9 && localX + bottomSide > 9 && rightSide + localY > 9
                        && rightSide + bottomSide > 9) {
                    car.hitX = localX;
                    car.hitY = localY;
                    return true;
                }
            } else if (tileType < 12) {
                // Types 0, 1, 10 and 11 do not block but set flagged, which lowers the speed
                // limits that driveCar, updateSteering and updateCars use.
                car.flagged = true;
            }
        }

        // On state 0, a route tile blocks only when the car's tileX is past the tile's left edge
        // for one kind of exit, or short of its right edge for the other.
        if (car.state == 0 && LevelMap.isRouteTile(tileType)) {
            short tileColumn = LevelMap.columnPixel(tileIndex);
            if ((LevelMap.isHorizontalExit(tileType) && car.tileX > tileColumn)
                    || (LevelMap.isVerticalExit(tileType) && car.tileX < tileColumn + 24)) {
                car.hitX = pixelX - LevelMap.columnPixel(tileIndex);
                car.hitY = pixelY - LevelMap.rowPixel(tileIndex);
                return true;
            }
        }

        // On state 1, the point is blocked when the tile 24 pixels below or above has one of the
        // listed types.
        if (car.state == 1) {
            short mapBelow = LevelMap.tileData[LevelMap.tileIndexAt(pixelX, pixelY + 24)];
            short mapAbove = LevelMap.tileData[LevelMap.tileIndexAt(pixelX, pixelY - 24)];

            if (mapBelow == 21 || mapBelow == 24 || mapBelow == 27 || mapAbove == 23 || mapAbove == 26
                    || mapAbove == 29) {
                car.hitX = pixelX - LevelMap.columnPixel(tileIndex);
                car.hitY = pixelY - LevelMap.rowPixel(tileIndex);
                return true;
            }
        }

        return false;
    }

    public static final void updateSensors(RacingCar car) {
        // Tests contact points 1 to 6 against the map and ORs one bit per blocked point into
        // neighborMask; flagged is cleared first so it reflects only this frame's points.
        car.flagged = false;
        for (byte j = 1; j < 7; j++) {
            if (checkCollision(car, car.pointX[j], car.pointY[j])) {
                car.neighborMask |= sectorMasks[j];
                car.hasNeighbor = true;
            }
        }
        // The angle comes from the last blocked point's hitX/hitY: the tile's diagonals split it
        // into four triangles, and a hit nearest the top edge gives 90, the right edge 180, the
        // left 0 and the bottom 270. For (12, 0), 12 > 0 and 24 - 12 > 0 give 90.
        if (car.hasNeighbor) {
            int sensorX = car.hitX;
            int sensorY = car.hitY;
            if (sensorX > sensorY) {
                if (24 - sensorX > sensorY) {
                    car.neighborAngle = 90;
                } else {
                    car.neighborAngle = 180;
                }
            } else if (24 - sensorX > sensorY) {
                car.neighborAngle = 0;
            } else {
                car.neighborAngle = 270;
            }
        }
    }

    private static final void linkNeighbors(RacingCar car, RacingCar neighbor) {
        // Cars meet only on the same state, or when one has tickSpeedChange set and the other is
        // on state 0. Only car's points are tested against neighbor's box, which is why
        // scanNeighbors calls it both ways.
        if (car.state == neighbor.state || (car.tickSpeedChange && neighbor.state == 0)
                || (neighbor.tickSpeedChange && car.state == 0)) {
            for (byte j = 1; j < 7; j++) {
                if (isInsideBox((short) car.pointX[j], (short) car.pointY[j], neighbor.points)) {
                    car.neighborMask |= sectorMasks[j];
                    car.hasNeighbor = true;
                    neighbor.hasNeighbor = true;
                    // Each car gets the heading toward the other, because computeAngle reverses
                    // its vector, which matches the map angles set by updateSensors.
                    car.neighborAngle = (short) angleTo(neighbor, car);
                    neighbor.neighborAngle = (short) angleTo(car, neighbor);
                    car.neighbor = neighbor;
                    neighbor.neighbor = car;
                }
            }
        }
    }

    /**
     * Map contacts are found first; then each other car is linked in both directions, so both cars
     * of a pair get their own mask.
     */
    public static final void scanNeighbors(RacingCar car) {
        RacingCar neighbor;
        updateSensors(car);
        for (int i = 0; i < LevelMap.actorCount; i++) {
            neighbor = LevelMap.actors[i];
            if (neighbor != car) {
                linkNeighbors(car, neighbor);
                linkNeighbors(neighbor, car);
            }
        }
    }

    // Resolves collisions between cars and walls, then bounces the cars that hit something.
    public static final void updateTraffic() {
        boolean neighborFound;
        RacingCar car;
        RacingCar forwardCar;

        // lateralSign and speedSnapshot are taken once, before any rollback below changes speed.
        for (int i = 0; i < LevelMap.actorCount; i++) {
            car = LevelMap.actors[i];
            car.neighborFlags = 0;
            car.neighborHeading = -1;
            car.neighbor = null;
            car.lateralSign = 0;
            if (car.speed < 0) {
                car.lateralSign = -1;
            } else if (car.speed > 0) {
                car.lateralSign = 1;
            }
            car.speedSnapshot = car.speed;
        }

        // Repeats until a pass finds no contact. Each touching car goes back to its saveState pose
        // and is moved again with 32 less speed, never crossing zero: -100 becomes -68 and 20
        // becomes 0. Cars without contact are not moved again.
        do {
            neighborFound = false;
            for (int i = 0; i < LevelMap.actorCount; i++) {
                car = LevelMap.actors[i];
                car.hasNeighbor = false;
                car.neighborMask = 0;
                car.neighborAngle = -1;
            }
            for (int i = 0; i < LevelMap.actorCount; i++) {
                car = LevelMap.actors[i];
                scanNeighbors(car);
                if (car.hasNeighbor) {
                    neighborFound = true;
                    // neighborFlags keeps the last non-empty mask and neighborHeading the last
                    // angle from any pass, since later passes may find nothing.
                    if (car.neighborMask != 0) {
                        car.neighborFlags = car.neighborMask;
                    }
                    car.neighborHeading = car.neighborAngle;
                }
            }
            if (neighborFound) {
                for (int i = 0; i < LevelMap.actorCount; i++) {
                    car = LevelMap.actors[i];
                    if (car.hasNeighbor) {
                        car.tileX = car.savedX;
                        car.tileY = car.savedY;
                        car.pixelX = car.savedPosX;
                        car.pixelY = car.savedPosY;
                        car.targetHeading = car.savedTargetHeading;
                        car.heading = car.savedHeading;
                        car.frameIndex = car.savedDir;
                        car.state = car.savedLane;
                        car.roadTile = car.savedTerrain;
                        car.tickSpeedChange = car.savedSkid;
                        car.speed -= car.lateralSign * 32;
                        if ((car.lateralSign > 0 && car.speed < 0) || (car.lateralSign < 0 && car.speed > 0)) {
                            car.speed = 0;
                        }
                        moveCar(car);
                    }
                }
            }
        } while (neighborFound);

        // Response for each car that touched something this frame.
        for (int i = 0; i < LevelMap.actorCount; i++) {
            car = LevelMap.actors[i];
            if (car.neighborHeading >= 0) {
                car.boostTimer = 0;
                // Damage is proportional to speed, with 60 at baseSpeed. Example: speed 200
                // and baseSpeed 400 give 30. A negative result, from moving forward, is ignored by
                // applyDamage.
                short speedRatio = (short) (car.speed * 60 / car.baseSpeed);
                applyDamage(car, speedRatio);
                // A stopped car is handled as if its speed were negative.
                short steerDir = car.lateralSign;
                if (steerDir == 0) {
                    steerDir = -1;
                }
                // heading is turned 180 degrees when speed is positive, so the comparison below
                // uses the same end of the car for either direction of travel.
                short heading = car.heading;
                if (steerDir > 0) {
                    heading = addAngle(car.heading, (short) 180);
                }
                // neighborHeading now points from the contact toward the car. A headingDelta
                // within 40 counts as a front hit, 140 or more as a back hit, and anything between
                // as a side hit, negative in closePair and positive in farPair.
                car.neighborHeading = addAngle(car.neighborHeading, (short) 180);
                short headingDelta = angleDifference(car.neighborHeading, heading);
                boolean isFront = Math.abs(headingDelta) <= 40;
                boolean isBack = Math.abs(headingDelta) >= 140;
                boolean closePair = headingDelta > -140 && headingDelta < -40;
                boolean farPair = headingDelta < 140 && headingDelta > 40;
                boolean leftPair = (car.neighborFlags & 1) > 0;
                boolean rightPair = (car.neighborFlags & 2) > 0;
                boolean flank1 = (car.neighborFlags & 8) > 0;
                boolean flank2 = (car.neighborFlags & 4) > 0;
                boolean flank3 = (car.neighborFlags & 0x20) > 0;
                boolean flank4 = (car.neighborFlags & 0x10) > 0;
                // Only visible cars spawn a particle, at the first touching point in the order 1,
                // 2, 4, 3, 6, 5; type 0 for hard hits and 6 otherwise.
                if (car.visible) {
                    int particleType = 6;
                    if (speedRatio > 30) {
                        particleType = 0;
                    }
                    int pointIndex = -1;
                    if (leftPair) {
                        pointIndex = 1;
                    } else if (rightPair) {
                        pointIndex = 2;
                    } else if (flank1) {
                        pointIndex = 4;
                    } else if (flank2) {
                        pointIndex = 3;
                    } else if (flank3) {
                        pointIndex = 6;
                    } else if (flank4) {
                        pointIndex = 5;
                    }
                    if (pointIndex >= 0) {
                        spawnParticle(car.pointX[pointIndex], car.pointY[pointIndex], car.state, particleType);
                    }
                }

                // Which points touched can overrule the angle: points 1 or 2 at non-positive
                // speed, or 3 or 4 at positive speed, turn a back hit into a front hit, and the
                // second test does the reverse. The second test runs after the first, so a car
                // touching on both sets can be turned back.
                if (isBack && ((steerDir < 0 && (leftPair || rightPair)) || (steerDir > 0 && (flank1 || flank2)))) {
                    isBack = false;
                    isFront = true;
                }
                if (isFront && ((steerDir > 0 && (leftPair || rightPair)) || (steerDir < 0 && (flank1 || flank2)))) {
                    isFront = false;
                    isBack = true;
                }
                // Three such contacts in a row reach the 18 that updateCars needs for a recovery.
                if (leftPair || rightPair || (isFront && car.lateralSign < 0)) {
                    car.skidMeter += 6;
                }
                if (flank1 || flank2 || (isFront && car.lateralSign >= 0)) {
                    car.recoverTimer = -1;
                    car.skidMeter -= 6;
                }
                // Both points of one pair touching mean a flat hit: points 1 and 2 together, or 3
                // and 4 together, swapped by the direction of travel.
                boolean leftLaneFlag = leftPair && rightPair;
                boolean rightLaneFlag = flank1 && flank2;
                if (steerDir > 0) {
                    leftLaneFlag = flank1 && flank2;
                    rightLaneFlag = leftPair && rightPair;
                }
                forwardCar = car.neighbor;
                // Front hit. Against a car going within 45 degrees of the same way, speed drops to
                // half its own minus 32, no more than the other car's and no less than 32: own
                // -200 and other -120 give min(68, 120) = 68, so -68. Against the map or an
                // oncoming car the sign flips and a quarter is kept: -200 gives +50.
                if (isFront || leftLaneFlag) {
                    short speedLimit;
                    if (forwardCar != null) {
                        car.brakeTimer = 4;
                        short otherHeading = forwardCar.heading;
                        if (forwardCar.speedSnapshot > 0) {
                            otherHeading = addAngle(forwardCar.heading, (short) 180);
                        }
                        if (Math.abs(angleDifference(otherHeading, heading)) <= 45) {
                            short otherSpeed = (short) Math.abs(forwardCar.speedSnapshot);
                            short halfSpeed = (short) (Math.abs(car.speedSnapshot) / 2 - 32);
                            speedLimit = (short) Math.max((short) Math.min(halfSpeed, otherSpeed), 32);
                        } else {
                            short quarterSpeed = (short) (Math.abs(car.speedSnapshot) / 4);
                            // steerDir stays flipped for the rest of this car's handling, so the
                            // back and side responses below use the new sign.
                            steerDir = (short) -steerDir;
                            speedLimit = (short) Math.max(quarterSpeed, 32);
                        }
                    } else {
                        short quarterSpeed = (short) Math.abs(car.speedSnapshot / 4);
                        steerDir = (short) -steerDir;
                        speedLimit = (short) Math.max(quarterSpeed, 32);
                    }
                    car.speed = (short) (steerDir * speedLimit);
                }
                if (isBack || rightLaneFlag) {
                    if (forwardCar != null) {
                        // Example: own -100 and other -200 give a gap of 100, so 100 + 50 + 32 =
                        // 182, which is below a boostSpeed of 260 and leaves -182.
                        car.brakeTimer = 8;
                        short speedGap = (short) Math.abs(Math.abs(forwardCar.speedSnapshot) - Math.abs(car.speedSnapshot));
                        short speedLimit = (short) Math.max((short) (Math.abs(car.speedSnapshot) + (speedGap / 2 + 32)), 32);
                        // Hit from behind, the car is pushed on at its speed plus half the speed
                        // gap, capped by boostSpeed.
                        car.speed = (short) (steerDir * (short) Math.min(speedLimit, Math.abs(car.boostSpeed)));
                    } else {
                        // Without a car involved, the speed keeps its size less 32, at least 32,
                        // and targetHeading snaps to heading so the car stops sliding.
                        car.speed = (short) (steerDir * (short) Math.max((short) (Math.abs(car.speedSnapshot) - 32), 32));
                        car.targetHeading = car.heading;
                    }
                }
                // Side hit: the car turns 90 degrees off its heading, or 60 when faster than half
                // laneWidth, and bounces at a speed from 64 to 128; a snapshot of -200 gives
                // |-232| = 232, cut to 128. turnOffset 15 with turnLimit 15 rotates the body 15
                // degrees in the next updateSteering. Skipped when a whole pair touched, since the
                // front or back response already ran.
                if (closePair && !leftLaneFlag && !rightLaneFlag) {
                    int turnAngle = 90;
                    if (Math.abs(car.speedSnapshot) > Math.abs(car.laneWidth / 2)) {
                        turnAngle = 60;
                    }
                    short bounceSpeed;
                    if (headingDelta > -115 && headingDelta < -65) {
                        bounceSpeed = (short) Math.abs(car.speedSnapshot - 32);
                    } else {
                        bounceSpeed = (short) Math.abs(car.speedSnapshot - 64);
                    }
                    car.speed = (short) (steerDir * (short) Math.min((short) Math.max(bounceSpeed, 64), 128));
                    if (steerDir > 0) {
                        car.targetHeading = addAngle(heading, (short) turnAngle);
                    } else {
                        car.targetHeading = addAngle(heading, (short) -turnAngle);
                    }
                    car.turnLimit = 15;
                    car.turnOffset = -15;
                    if (steerDir > 0 && !flank1 && !flank2) {
                        car.turnOffset = (short) -car.turnOffset;
                    }
                }
                // Mirror of the case above for the other side, with the turn and turnOffset signs
                // swapped.
                if (farPair && !leftLaneFlag && !rightLaneFlag) {
                    int turnAngle = 90;
                    if (Math.abs(car.speedSnapshot) > Math.abs(car.laneWidth / 2)) {
                        turnAngle = 60;
                    }
                    short bounceSpeed;
                    if (headingDelta < 115 && headingDelta > 65) {
                        bounceSpeed = (short) Math.abs(car.speedSnapshot - 32);
                    } else {
                        bounceSpeed = (short) Math.abs(car.speedSnapshot - 64);
                    }
                    car.speed = (short) (steerDir * (short) Math.min((short) Math.max(bounceSpeed, 64), 128));
                    if (steerDir > 0) {
                        car.targetHeading = addAngle(heading, (short) -turnAngle);
                    } else {
                        car.targetHeading = addAngle(heading, (short) turnAngle);
                    }
                    car.turnLimit = 15;
                    car.turnOffset = 15;
                    if (steerDir > 0 && !flank1 && !flank2) {
                        car.turnOffset = (short) -car.turnOffset;
                    }
                }
            } else if (car.skidMeter > 0) {
                car.skidMeter--;
            }
        }
    }

    /**
     * Moves along targetHeading while heading sets the sprite; updateTraffic calls it again after
     * each rollback.
     */
    public static final void moveCar(RacingCar car) {
        advancePosition(car, car.heading, car.targetHeading, car.speed);
    }

    // Moves the car along targetHeading and recomputes its contact points and hitbox for the sprite heading.
    public static final void advancePosition(RacingCar car, short heading, short targetHeading, short speed) {
        // cos * speed is in units of 1/32768 pixel: targetHeading 90 and speed -64 add 1024 * -64
        // = -65536 to pixelY, two pixels. tileX/tileY are then the whole-pixel part.
        car.pixelX += cosTable[targetHeading] * speed;
        car.pixelY += sinTable[targetHeading] * speed;
        car.tileX = car.pixelX >> 15;
        car.tileY = car.pixelY >> 15;

        // Contact points follow heading, not targetHeading, so a sliding car's hitbox points the
        // way the body faces.
        car.frameIndex = Walker.tileOf(heading);
        byte[] flags = Walker.contactOffsets[car.frameIndex];

        int[] hitPoints = car.pointX;
        int[] hitOffsets = car.pointY;
        hitPoints[0] = car.tileX - flags[0];
        hitOffsets[0] = car.tileY - flags[1];
        hitPoints[1] = hitPoints[0] + flags[2];
        hitOffsets[1] = hitOffsets[0] + flags[3];
        hitPoints[2] = hitPoints[0] + flags[4];
        hitOffsets[2] = hitOffsets[0] + flags[5];
        hitPoints[3] = hitPoints[0] + flags[6];
        hitOffsets[3] = hitOffsets[0] + flags[7];
        hitPoints[4] = hitPoints[0] + flags[8];
        hitOffsets[4] = hitOffsets[0] + flags[9];
        // + binds tighter than >>, so these are midpoints: 10 and 15 give 12.
        hitPoints[5] = hitPoints[2] + hitPoints[3] >> 1;
        hitOffsets[5] = hitOffsets[2] + hitOffsets[3] >> 1;
        hitPoints[6] = hitPoints[1] + hitPoints[4] >> 1;
        hitOffsets[6] = hitOffsets[1] + hitOffsets[4] >> 1;

        // points receives the box that linkNeighbors tests other cars' contact points against.
        computeCornerPoints(car.points, car.hitWidth, car.hitHeight, car.tileX, car.tileY, heading);
        Walker.updateRoadTile(car);
    }

    /**
     * Hidden cars ranked behind the player never count as over speed.
     */
    public static final boolean isOverSpeed(RacingCar car, int steerAmount) {
        if (GameCanvas.currentRacer != null && car != GameCanvas.currentRacer
                && car.rank > GameCanvas.currentRacer.rank && !car.visible) {
            return false;
        }
        // The load is |2 * speed * (steer >> 1) * maxHealth / 1000|: speed 300, steer 30 and
        // maxHealth 1000 give 600 * 15 = 9000, over the default 4500 with no cornerGrip.
        int limit = Math.abs((car.speed << 1) * ((short) steerAmount >> 1) * car.maxHealth / 1000);
        if (limit > maxSpeedLimit + 750 * car.cornerGrip[0]) {
            return true;
        }
        return false;
    }

    public static final void initPhysics(RacingCar car) {
        // Sets handling and the derived speeds; baseSpeed is lowered in place, so each further
        // call takes off another 32 per point of cornerGrip[1].
        car.maxGrip = 15;
        car.slipStep = 4;

        car.baseSpeed -= car.cornerGrip[1] * 2 * 16;
        updateSpeedLimits(car);

        // drag comes out negative, so in this file forward motion is negative speed.
        // decelerate (subtracting drag) slows a reversing car or pushes it toward forward, and
        // accelerate pulls toward reverse.
        car.drag = (short) (64 * car.topSpeed * car.maxHealth / -304000);

        // topSpeed 400 and maxHealth 100 give 2560000 / -304000 = -8 after truncation; the
        // player's car gets three quarters of that, -6.
        if (car == GameCanvas.currentRacer) {
            car.drag = (short) (car.drag * 3 / 4);
        }
    }

    public static final void saveState(RacingCar car) {
        // Has to run before a car moves for updateTraffic to roll it back, since it restores
        // exactly these fields.
        car.savedX = car.tileX;
        car.savedY = car.tileY;
        car.savedPosX = car.pixelX;
        car.savedPosY = car.pixelY;
        car.savedTargetHeading = car.targetHeading;
        car.savedHeading = car.heading;
        car.savedDir = car.frameIndex;
        car.savedLane = car.state;
        car.savedTerrain = car.roadTile;
        car.savedSkid = car.tickSpeedChange;
    }

    public static final void updateSteering(RacingCar car, short steer) {
        // Steers any car for one frame: pays out turnOffset, adds steer to heading, lets
        // targetHeading follow heading by the throttle percent, then applies surface limits,
        // pickups, the move and the skid trail. error here is heading minus targetHeading, the
        // signed shortest way.
        short turnDelta;
        short error;
        boolean overSpeed;
        short finalTurn;

        // Boost counts down here, once per frame for each car that goes through this method.
        if (car.boostTimer > 0) {
            car.boostTimer--;
        }
        car.skidding = false;
        // turnOffset is paid out at most turnLimit degrees a frame: 82 with limit 12 takes six
        // frames of 12 and a last one of 10. A stopped car drops whatever is left.
        if (car.turnOffset != 0) {
            if (car.speed != 0) {
                if (car.turnOffset > car.turnLimit) {
                    turnDelta = car.turnLimit;
                    car.turnOffset -= car.turnLimit;
                } else if (car.turnOffset < -car.turnLimit) {
                    turnDelta = (short) -car.turnLimit;
                    car.turnOffset += car.turnLimit;
                } else {
                    turnDelta = car.turnOffset;
                    car.turnOffset = 0;
                    car.turnBoost = 0;
                    car.turningFlag = false;
                }
                car.heading = addAngle(car.heading, turnDelta);
            } else {
                car.turnOffset = 0;
                car.turnBoost = 0;
                car.turningFlag = false;
            }
        } else {
            car.turningFlag = false;
        }
        car.heading = addAngle(car.heading, steer);
        error = angleDifference(car.targetHeading, car.heading);
        
        car.lastTurnAbs = (short) Math.abs(error);

        // While a spin is pending or steering is disabled, the first steer input turns turnBoost
        // into turnOffset in the steer direction, with turnLimit at least minTurn.
        if (steer != 0) {
            if (car.turnBoost != 0 || !car.steerEnabled) {
                if (steer > 0) {
                    car.turnOffset += car.turnBoost;
                } else {
                    car.turnOffset += (short) -car.turnBoost;
                }
                if (car.turnLimit < car.minTurn) {
                    car.turnLimit = car.minTurn;
                }
                car.steerEnabled = true;
                car.turningFlag = true;
                car.turnBoost = 0;
            }
        } else if (error != 0 && car.turnOffset != 0 && !car.spinOut) {
            finalTurn = error;
            if (error > 20) {
                finalTurn = 20;
            } else if (finalTurn < -20) {
                finalTurn = -20;
            }
            car.heading = addAngle(car.heading, (short) -finalTurn);
        }

        car.skidding = false;
        overSpeed = false;
        // Over speed, the follow rate falls with speed: |speed| 200 gives 180 * 100 / 480 = 37
        // percent, and 300 gives 16, raised to the floor of 20.
        if (isOverSpeed(car, error)) {
            car.throttle = (short) ((380 - Math.abs(car.speed)) * 100 / 480);
            if (car.throttle > 100) {
                car.throttle = 100;
            }
            if (car.throttle < 20) {
                car.throttle = 20;
            }
            car.skidding = true;
            overSpeed = true;
        } else if (car.lastTurnAbs > 20) {
            car.throttle = 10;
            car.skidding = true;
        } else {
            car.throttle = 100;
        }
        // During a spin, throttle is 5 and turnBoost drains 10 a frame; when it runs out the spin
        // ends and steerEnabled is cleared.
        if (car.spinOut || car.turnBoost > 0) {
            car.skidding = true;
            car.turnBoost -= 10;
            if (car.turnBoost < 0) {
                car.turnBoost = 0;
                car.spinOut = false;
                car.steerEnabled = false;
            }
            car.throttle = 5;
        } else if (car.throttle < car.minThrottle) {
            car.throttle = car.minThrottle;
        }
        // Example: an error of 30 at throttle 100 moves targetHeading all the way, while at 20 it
        // moves 6 degrees and leaves a slide of 24.
        finalTurn = (short) (error * car.throttle / 100);
        if (overSpeed) {
            short limit = (short) (maxSteer + 10 * car.cornerGrip[0]);
            if (finalTurn > limit) {
                finalTurn = limit;
            } else if (finalTurn < -limit) {
                finalTurn = (short) -limit;
            }
        }
        car.targetHeading = addAngle(car.targetHeading, finalTurn);
        // Below 128 in size there is no slide: travel snaps to the body direction.
        if (Math.abs(car.speed) < 128) {
            car.targetHeading = car.heading;
        }
        error = angleDifference(car.targetHeading, car.heading);
        car.lastTurnAbs = (short) Math.abs(error);
        if (car.lastTurnAbs > 100) {
            // Driving backwards: flip direction and spin the car round.
            car.boostTimer = 0;
            autoThrottleActive = false;
            car.speed = (short) -car.speed;
            car.targetHeading = addAngle(car.targetHeading, (short) 180);
            car.turnLimit = 12;
            if (error < 0) {
                car.turnOffset -= 82;
            } else {
                car.turnOffset += 82;
            }
        }
        if (car.braking || (car.boostTimer > 0 && car.speed > car.topSpeed)) {
            car.skidding = true;
        }
        if (car.flagged) {
            short limit = (short) -car.brakeLimit;
            if (car.boostTimer > 0) {
                limit = (short) -car.lowBrakeLimit;
            }
            if (Math.abs(car.speed) > limit) {
                if (car.speed < 0) {
                    accelerate(car);
                } else {
                    decelerate(car);
                }
            }
        }
        // Speeds under 16 in size count as stopped.
        if (Math.abs(car.speed) < 16) {
            car.speed = 0;
        }
        checkPickups(car);
        moveCar(car);
        // Points 4 and 3 give the two wheel positions stored for the skid marks.
        recordTrail(car, (short) car.pointX[4], (short) car.pointY[4], (short) car.pointX[3], (short) car.pointY[3]);
    }

    public static final void checkPickups(RacingCar car) {
        // Items on the car's state for which containsPoint accepts the car's position, with 6 and
        // 6 as its size arguments, act by frame number; only frame 8 items are removed here.
        for (int i = 0; i < LevelMap.itemCount; i++) {
            Walker item = (Walker) LevelMap.itemList.elementAt(i);
            if (item.state == car.state && Walker.containsPoint(item, car.tileX, car.tileY, (byte) 6, (byte) 6)) {
                switch (item.frame) {
                    case 8:
                        // Frame 8 restores a quarter of maxHealth, capped at maxHealth; a wrecked
                        // car cannot pick it up.
                        if (car.health > 0) {
                            car.flashTimer = 16;
                            if (car.health < car.maxHealth) {
                                car.health += 25 * car.maxHealth / 100;
                                if (car.health > car.maxHealth) {
                                    car.health = car.maxHealth;
                                }
                            }
                            Assets.playMusic(car, (byte) 5);
                            LevelMap.removeItem((byte) i);
                            // i is stepped back so the loop stays on the same index after
                            // removeItem.
                            i--;
                        }
                        break;
                    case 9:
                        // Frame 9 starts a spin whose strength grows with speed squared: speed 200
                        // gives 40000 / 4400 = 9 and minTurn 15, speed 400 gives 36 and minTurn
                        // 16.
                        if (!car.spinOut) {
                            car.spinOut = true;
                            car.turnBoost = (short) (car.speed * car.speed / 4400);
                            car.minTurn = (short) (15 + car.turnBoost / 24);
                            if (Math.abs(car.speed) > 48) {
                                Assets.playMusic(car, (byte) 10);
                            }
                        }
                        break;
                    case 10:
                        // Frame 10 takes 22 percent off speed: -200 loses -44 and becomes -156.
                        if (Math.abs(car.speed) > 48) {
                            car.speed -= (short) (22 * car.speed / 100);
                            Assets.playMusic(car, (byte) 8);
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        // Boost pads only work when driven over roughly in their direction.
                        short padHeading = (short) ((item.frame - 11) * 90);
                        // Frames 11 to 14 face 0, 90, 180 and 270 degrees; targetHeading 300
                        // against the 270 pad gives 30, under 45, so the pad boosts.
                        if (Math.abs(angleDifference(car.targetHeading, padHeading)) < 45) {
                            car.boostTimer = 30;
                            car.sparkLife = 30;
                            car.sparkC = false;
                            car.sparkB = false;
                            car.sparkA = false;
                            car.sparkPhase = -1;
                            // The boost is counted down once here, so 29 frames remain.
                            car.boostTimer--;
                            Assets.playMusic(car, (byte) 9);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public static final void updateRaceStatus() {
        // Falls back to savedRacer when there is no current racer, and does nothing with neither.
        RacingCar player = GameCanvas.currentRacer;
        if (player == null) {
            player = GameCanvas.savedRacer;
        }
        if (player == null) {
            return;
        }
        int playerTotal = 0;
        // The player's total is only summed after finishing; otherwise it stays 0.
        if (player.finished) {
            for (byte i = 0; i < player.lapTimes.length; i++) {
                playerTotal = (int) (playerTotal + player.lapTimes[i]);
            }
        }
        int finishedCount = 0;
        for (byte i = 0; i < LevelMap.actorCount; i++) {
            // A rival counts as finished once checkpoint passes lapCount; the first time, its
            // topSpeed and speedTarget are halved.
            if (player != LevelMap.actors[i] && LevelMap.actors[i].checkpoint > LevelMap.lapCount) {
                finishedCount++;
                if (!LevelMap.actors[i].finished) {
                    LevelMap.actors[i].finished = true;
                    LevelMap.actors[i].topSpeed = (short) (LevelMap.actors[i].topSpeed >> 1);
                    LevelMap.actors[i].speedTarget = LevelMap.actors[i].topSpeed;
                    if (player.finished && !leaderFinished) {
                        int otherTotal = 0;
                        for (byte j = 0; j < LevelMap.actors[i].lapTimes.length; j++) {
                            otherTotal = (int) (otherTotal + LevelMap.actors[i].lapTimes[j]);
                        }
                        // leaderFinished is set when a rival finishes within 1000 of the player's
                        // total time, judged when that rival crosses.
                        if (Math.abs(otherTotal - playerTotal) < 1000 && LevelMap.actors[i].checkpoint >= LevelMap.lapCount) {
                            leaderFinished = true;
                            GameCanvas.blinkCounter = 2;
                        }
                    }
                }
            }
        }
        // Outcome checks run only while not already exiting, and the first one that holds calls
        // startExit once; the player's own finish is checked before the wreck and field checks.
        if (!game.exiting && GameCanvas.currentRacer != null) {
            int wreckedCount = 0;
            // Every frame, wrecked rivals have their speedTarget set to 0.
            for (byte i = 0; i < LevelMap.actorCount; i++) {
                if (GameCanvas.currentRacer != LevelMap.actors[i] && LevelMap.actors[i].health <= 0) {
                    wreckedCount++;
                    LevelMap.actors[i].speedTarget = 0;
                }
            }
            boolean allWrecked = wreckedCount == LevelMap.actorCount - 1;
            // The player finishes after checkpoint passes lapCount. Rank 1 gives result 0, and
            // any other rank gives 2.
            if (GameCanvas.currentRacer.checkpoint - 1 == LevelMap.lapCount) {
                // With lapCount 3 this happens at checkpoint 4.
                GameCanvas.currentRacer.finished = true;
                if (GameCanvas.currentRacer.rank == 1) {
                    game.startExit((byte) 0);
                    return;
                }
                game.startExit((byte) 2);
                return;
            }
            if (GameCanvas.currentRacer.health <= 0) {
                game.startExit((byte) 3);
                return;
            }
            // allOut is reached only when neither all rivals finished nor all were wrecked, so
            // here it means a mix of both.
            boolean allFinished = finishedCount == LevelMap.actorCount - 1;
            boolean allOut = wreckedCount + finishedCount == LevelMap.actorCount - 1;
            if (allFinished) {
                game.startExit((byte) 4);
                return;
            }
            if (allWrecked) {
                game.startExit((byte) 1);
                return;
            }
            if (allOut) {
                game.startExit((byte) 2);
            }
        }
    }

    public static final void applyDamage(RacingCar car, short impactForce) {
        // Zero or negative force does nothing. Ranking is refreshed while health is still above 0,
        // just before a hit that wrecks the car.
        if (impactForce > 0) {
            if (car.health > 0 && car.health - impactForce <= 0) {
                updateRanking(car);
            }
            car.flashTimer = 16;
            // Finished cars still flash but lose no health.
            if (!car.finished) {
                car.health -= impactForce;
                // Health is floored at 0 and a wrecked car's speedTarget goes to 0; hits over 30
                // play a different sound from lighter ones.
                if (car.health <= 0) {
                    car.health = 0;
                    car.speedTarget = 0;
                } else if (impactForce > 30) {
                    Assets.playMusic(car, (byte) 12);
                } else {
                    Assets.playMusic(car, (byte) 11);
                }
            }
        }
    }

    public static final void drawSparks(Graphics graphics, RacingCar car, int cameraX, int cameraY) {
        // Drawn only while boosting. Every other frame the three sparks shift one place: the
        // newest appears 9 pixels along targetHeading from the midpoint of points 3 and 4, less 3
        // to centre its 6-pixel circle, and then ages into the 4- and 3-pixel ones.
        if (car.boostTimer > 0) {
            int centerX = (car.pointX[3] + car.pointX[4]) / 2;
            int centerY = (car.pointY[3] + car.pointY[4]) / 2;
            int cosH = cosTable[car.targetHeading];
            int sinH = sinTable[car.targetHeading];

            car.sparkPhase++;
            if (car.sparkPhase % 2 == 0) {
                car.spark0X = car.spark2X;
                car.spark0Y = car.spark2Y;

                car.spark2X = car.spark1X;
                car.spark2Y = car.spark1Y;

                // Dividing by scaleFactor undoes the table scale, so the offset stays 9 pixels
                // after scaleSpeedTables.
                car.spark1X = centerX + cosH * 9 / scaleFactor - 3;
                car.spark1Y = centerY + sinH * 9 / scaleFactor - 3;

                car.sparkC = car.sparkB;
                car.sparkB = car.sparkA;
                // A pad sets sparkLife to 30, so new sparks appear at 30, 28 and on down to 8,
                // twelve in all, and then stop while the older ones drain out.
                car.sparkA = car.sparkLife > 6;
                car.sparkLife -= 2;
            }

            if (car.sparkC) {
                graphics.setColor(sparkColors[0]);
                graphics.fillArc(car.spark0X - cameraX, car.spark0Y - cameraY, 3, 3, 0, 360);
            }
            if (car.sparkB) {
                graphics.setColor(sparkColors[1]);
                graphics.fillArc(car.spark2X - cameraX, car.spark2Y - cameraY, 4, 4, 0, 360);
            }
            if (car.sparkA) {
                graphics.setColor(sparkColors[2]);
                graphics.fillArc(car.spark1X - cameraX, car.spark1Y - cameraY, 6, 6, 0, 360);
            }
        }
    }

    /**
     * Sparks are drawn under the car sprite, and the clip is reset to the whole display afterward.
     */
    public static final void drawCar(Graphics graphics, RacingCar car, int cameraX, int cameraY) {
        drawSparks(graphics, car, cameraX, cameraY);
        GameCanvas.drawEntity(graphics, car);
        graphics.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }

    /**
     * Particle frames 0 to 10 map to sprite frames 0 to 5 by halving.
     */
    public static final void drawCarAt(Graphics graphics, int x, int y, byte frame) {
        previewCar.tileX = x;
        previewCar.tileY = y;
        previewCar.frameIndex = (byte) (frame >> 1);
        GameCanvas.drawEntity(graphics, previewCar);
    }

    public static final void spawnParticle(int x, int y, int lane, int type) {
        int index;
        // Takes the first free slot; when all 8 are live the particle is dropped. nextInt() % 3
        // can be negative, so the jitter is -2 to 2 on each axis.
        for (index = 0; index < 8; index++) {
            if (particles[index][3] < 0) {
                break;
            }
        }
        if (index < 8) {
            particles[index][0] = x + rng.nextInt() % 3;
            particles[index][1] = y + rng.nextInt() % 3;
            particles[index][2] = type;
            particles[index][3] = lane;
        }
    }

    public static final void drawParticles(Graphics g, byte lane) {
        // Drawing also ages a particle by one frame, and after frame 10 its slot is freed: a type
        // 0 particle lasts 11 draws and type 6 only 5, and only draws for its own lane age it.
        for (int i = 0; i < 8; i++) {
            byte particleLane = (byte) particles[i][3];
            if (particleLane == lane) {
                int px = particles[i][0];
                int py = particles[i][1];
                byte frame = (byte) particles[i][2];
                drawCarAt(g, px, py, frame);
                if (frame < 10) {
                    particles[i][2]++;
                } else {
                    particles[i][3] = -1;
                }
            }
        }
    }

    public static final void emitSmoke(RacingCar car) {
        // A wrecked car smokes from three points in turn, one puff every second frame since the
        // offsets 0, 2 and 4 split the cycle of 6; below a quarter of maxHealth it puffs type 0
        // every 4 frames, below half the shorter-lived type 6.
        if (car.health <= 0) {
            car.smokeTimer++;
            if (car.smokeTimer % 6 == 0) {
                spawnParticle(car.pointX[4], car.pointY[4], car.state, 0);
            }
            if ((car.smokeTimer + 2) % 6 == 0) {
                spawnParticle(car.pointX[3], car.pointY[3], car.state, 0);
            }
            if ((car.smokeTimer + 4) % 6 == 0) {
                spawnParticle(car.pointX[1] + car.pointX[2] >> 1, car.pointY[1] + car.pointY[2] >> 1, car.state, 0);
            }
        } else if (car.health < car.maxHealth * 25 / 100) {
            car.smokeTimer++;
            if (car.smokeTimer % 4 == 0) {
                spawnParticle(car.pointX[4] + car.pointX[3] >> 1, car.pointY[4] + car.pointY[3] >> 1, car.state, 0);
            }
        } else if (car.health < car.maxHealth * 50 / 100) {
            car.smokeTimer++;
            if (car.smokeTimer % 4 == 0) {
                spawnParticle(car.pointX[4] + car.pointX[3] >> 1, car.pointY[4] + car.pointY[3] >> 1, car.state, 6);
            }
        }
    }

    // Stores the wheel positions in the skid mark ring buffer; the buffer only advances while skidding.
    public static final void recordTrail(RacingCar car, short x1, short y1, short x2, short y2) {
        // The head slot always gets the current wheel positions, so while not skidding the newest
        // segment follows the car.
        car.trail[car.trailHead][0][0] = x1;
        car.trail[car.trailHead][0][1] = y1;
        car.trail[car.trailHead][1][0] = x2;
        car.trail[car.trailHead][1][1] = y2;
        car.trail[car.trailHead][1][2] = car.state;
        car.trail[car.trailHead][0][2] = car.state;
        if (car.skidding) {
            // The first skid frame after a pause moves the tail to the head, so a new mark does
            // not join the old one.
            if (car.trailPending) {
                car.trailPending = false;
                car.trailTail = car.trailHead;
            }
            car.trailHead = (byte) ((car.trailHead + 1) % 10);
            // Keeps at most 7 steps between tail and head: head 8 and tail 0 give 8 - 7 > 0, so
            // the tail moves to 1; across the wrap, head 2 and tail 5 give 2 + 10 - 5 = 7, which
            // is kept.
            if (car.trailHead < car.trailTail) {
                if (car.trailHead + 10 - car.trailTail > 7) {
                    car.trailTail++;
                }
            } else if (car.trailHead - 7 > car.trailTail) {
                car.trailTail++;
            }
            car.trailTail %= 10;
        } else {
            car.trailPending = true;
        }
    }

    public static final void drawTrail(RacingCar car, Graphics g, byte lane, int cameraX, int cameraY) {
        // len counts the slots from tail to head with wrap, so head 2 and tail 7 give 5. The loop
        // draws len - 1 segments, one line per wheel, each from slot idx to the next.
        byte len = (byte) (car.trailHead - car.trailTail);
        if (len < 0) {
            len += 10;
        }
        g.setColor(LevelMap.outlineColor);
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        int idx = car.trailTail;
        int next = (car.trailTail + 1) % 10;
        for (byte i = 1; i < len; i++) {
            // A segment is drawn only when its start lies on the requested lane, so marks on other
            // states are drawn in their own pass.
            if (car.trail[idx][0][2] == lane) {
                g.drawLine(car.trail[idx][0][0] - cameraX,
                        car.trail[idx][0][1] - cameraY,
                        car.trail[next][0][0] - cameraX,
                        car.trail[next][0][1] - cameraY);
                g.drawLine(car.trail[idx][1][0] - cameraX,
                        car.trail[idx][1][1] - cameraY,
                        car.trail[next][1][0] - cameraX,
                        car.trail[next][1][1] - cameraY);
            }
            idx = next;
            next = (next + 1) % 10;
        }
    }

    public static final short angleDifference(short prevAngle, short currentAngle) {
        // Signed shortest turn from prevAngle to currentAngle, both in 0..359: 350 to 10 is +20,
        // since 350 + 20 wraps to 10, and 10 to 350 is -20. The size is the smaller of the direct
        // and wrapped gaps, made negative when adding it to prevAngle misses currentAngle; exactly
        // 180 apart gives +180 either way.
        short angleChange = (short) Math.min(Math.abs(Math.min(prevAngle, currentAngle) + 360 - Math.max(prevAngle, currentAngle)),
                Math.abs(Math.min(prevAngle, currentAngle) - Math.max(prevAngle, currentAngle)));
        short sum = (short) (angleChange + prevAngle);
        if (sum > 359) {
            sum = (short) (sum % 360);
        }
        if (sum != currentAngle) {
            angleChange = (short) -angleChange;
        }
        return angleChange;
    }

    public static final short halfwayAngle(short prevAngle, short currentAngle) {
        // 350 and 10 give 350 + (20 >> 1) = 0. The shift rounds odd negative gaps down, so -21
        // halves to -11.
        return addAngle(prevAngle, (short) (angleDifference(prevAngle, currentAngle) >> 1));
    }

    public static final short addAngle(short prevAngle, short angleChange) {
        short newAngle;
        // Wraps the sum into 0..359 with one +360 for negatives and % 360 for large values, so 350
        // + 20 gives 10 and 10 - 30 gives 340; the sum must not go below -360.
        if (angleChange == 0) {
            return prevAngle;
        }
        newAngle = (short) (prevAngle + angleChange);
        if (newAngle < 0) {
            newAngle += 360;
        } else if (newAngle > 359) {
            newAngle = (short) (newAngle % 360);
        }
        return newAngle;
    }

    /**
     * bestLap is the player's best lap. allCarsBehind stays true only if no car has a finished
     * lap faster than that. A car's laps are read up to index checkpoint - 2, its last finished
     * lap, which leaves out the lap still running, and no further than the end of lapTimes, since
     * a finished car keeps counting laps past the ones lapTimes holds.
     */
    public static final void computeScores() {
        // Needs GameCanvas.currentRacer set, with at least one lap slot.
        RacingCar player = GameCanvas.currentRacer;
        bestLap = (int) player.lapTimes[0];
        raceTime = (int) (player.finished ? player.lapTimes[0] : 0L);
        for (byte i = 1; i < player.lapTimes.length; i++) {
            if (player.lapTimes[i] < bestLap) {
                bestLap = (int) player.lapTimes[i];
            }
            raceTime = (int) (raceTime + (player.finished ? player.lapTimes[i] : 0L));
        }
        allCarsBehind = true;
        for (byte i = 0; i < LevelMap.actorCount; i++) {
            if (LevelMap.actors[i].checkpoint > 1) {
                for (byte j = 0; j < LevelMap.actors[i].checkpoint - 1 && j < LevelMap.actors[i].lapTimes.length; j++) {
                    if (LevelMap.actors[i].lapTimes[j] < bestLap) {
                        allCarsBehind = false;
                    }
                }
            }
        }
        // Each bonus grows with the stage: at stageIndex 2, bonusUnlocked gives 75 + 50 = 125 and
        // the other two give 150.
        if (bonusUnlocked) {
            scoreParts[0] = 75 + 25 * LevelMap.stageIndex;
        }
        if (allCarsBehind) {
            scoreParts[1] = 100 + 25 * LevelMap.stageIndex;
        }
        if (leaderFinished) {
            scoreParts[2] = 100 + 25 * LevelMap.stageIndex;
        }
        // The loop also adds scoreParts[3], which is read before being overwritten with the new
        // total.
        for (byte i = 0; i < 4; i++) {
            totalBonus += scoreParts[i];
        }
        scoreParts[3] = totalBonus;
    }

    // Fills hitBox[0..7] with the four corners of the box around (centerX, centerY) and hitBox[8] with its
    // orientation (0, 45, 90 or 135), the heading being rounded to the nearest 45 degrees.
    public static final void computeCornerPoints(int[] hitBox, short halfBoxWidth, short halfBoxHeight, int centerX, int centerY, short heading) {
        int effectiveWidth;
        int effectiveHeight;
        // Rounds the heading to the nearest 45 degrees: 100 gives 123 / 45 = 2, an upright box
        // with width and height swapped, and 22 gives 1, the 45 degree case. Sizes are halved
        // rounding up, 7 giving 4, and the diagonal boxes add 1 more to each.
        int normalizedHeading = (heading + 23) / 45 % 8;
        effectiveHeight = halfBoxHeight + 1 >> 1;
        effectiveWidth = halfBoxWidth + 1 >> 1;

        // In the axis cases, corners are stored as top-left, top-right, bottom-right, bottom-left,
        // which isInsideBox relies on when it reads x from [0] and [4] and y from [3] and [7].
        if (normalizedHeading == 2 || normalizedHeading == 6) {
            hitBox[8] = 90;
            hitBox[0] = centerX - effectiveHeight;
            hitBox[1] = centerY - effectiveWidth;
            hitBox[2] = centerX + effectiveHeight;
            hitBox[3] = centerY - effectiveWidth;
            hitBox[4] = centerX + effectiveHeight;
            hitBox[5] = centerY + effectiveWidth;
            hitBox[6] = centerX - effectiveHeight;
            hitBox[7] = centerY + effectiveWidth;
        } else if (normalizedHeading == 0 || normalizedHeading == 4) {
            hitBox[8] = 0;
            hitBox[0] = centerX - effectiveWidth;
            hitBox[1] = centerY - effectiveHeight;
            hitBox[2] = centerX + effectiveWidth;
            hitBox[3] = centerY - effectiveHeight;
            hitBox[4] = centerX + effectiveWidth;
            hitBox[5] = centerY + effectiveHeight;
            hitBox[6] = centerX - effectiveWidth;
            hitBox[7] = centerY + effectiveHeight;
        } else if (normalizedHeading == 1 || normalizedHeading == 5) {
            hitBox[8] = 45;
            effectiveHeight++;
            effectiveWidth++;
            hitBox[0] = centerX - effectiveWidth;
            hitBox[1] = centerY - (effectiveWidth - effectiveHeight);
            hitBox[2] = centerX - (effectiveWidth - effectiveHeight);
            hitBox[3] = centerY - effectiveWidth;
            hitBox[4] = centerX + effectiveWidth;
            hitBox[5] = centerY + (effectiveWidth - effectiveHeight);
            hitBox[6] = centerX + (effectiveWidth - effectiveHeight);
            hitBox[7] = centerY + effectiveWidth;
        } else if (normalizedHeading == 3 || normalizedHeading == 7) {
            hitBox[8] = 135;
            effectiveHeight++;
            effectiveWidth++;
            hitBox[0] = centerX - effectiveWidth;
            hitBox[1] = centerY + (effectiveWidth - effectiveHeight);
            hitBox[2] = centerX + (effectiveWidth - effectiveHeight);
            hitBox[3] = centerY - effectiveWidth;
            hitBox[4] = centerX + effectiveWidth;
            hitBox[5] = centerY - (effectiveWidth - effectiveHeight);
            hitBox[6] = centerX - (effectiveWidth - effectiveHeight);
            hitBox[7] = centerY + effectiveWidth;
        }
    }

    public static final boolean isInsideBox(short pointX, short pointY, int[] hitBox) {
        // Strict comparisons leave points on an edge outside, and any hitBox[8] other than 0, 45,
        // 90 or 135 gives false.
        boolean inside = false;
        short topLeftX;
        short topLeftY;
        short topRightX;
        short topRightY;
        short bottomRightX;
        short bottomRightY;
        short bottomLeftX;
        short bottomLeftY;
        if (hitBox[8] == 0 || hitBox[8] == 90) {
            if (pointX > hitBox[0] && pointX < hitBox[4]
                    && pointY > hitBox[3] && pointY < hitBox[7]) {
                inside = true;
            }
        } else if (hitBox[8] == 135 || hitBox[8] == 45) {
            // In the diagonal case, each of the four tests compares the point's offsets from one
            // stored corner, placing it on one side of a 45 degree line through that corner;
            // inside means passing all four.
            topLeftX = (short) (-(pointX - hitBox[0]));
            topLeftY = (short) (-(pointY - hitBox[1]));
            topRightX = (short) (-(pointX - hitBox[2]));
            topRightY = (short) (-(pointY - hitBox[3]));
            bottomRightX = (short) (-(pointX - hitBox[4]));
            bottomRightY = (short) (-(pointY - hitBox[5]));
            bottomLeftX = (short) (-(pointX - hitBox[6]));
            bottomLeftY = (short) (-(pointY - hitBox[7]));
            if (topLeftX < topLeftY && bottomRightX > bottomRightY
                    && topRightX < -topRightY && bottomLeftX > -bottomLeftY) {
                inside = true;
            }
        }
        return inside;
    }

    // Direction of (rawDx, rawDy) in degrees, with atan approximated by a polynomial in percent.
    public static final int computeAngle(int rawDx, int rawDy) {
        // A vertical vector is handled first, before the division by maxValue. The result is the
        // heading of (-rawDx, -rawDy) in the trig tables' sense: (-10, 0) gives 0, where cosTable
        // is +1024, so a car at negative speed along that heading travels along (rawDx, rawDy).
        if (rawDx == 0) {
            if (rawDy < 0) {
                return 90;
            }
            return 270;
        }
        boolean swapValues = false;
        boolean invertAxis = false;
        boolean negateQuadrant = false;
        // Works in the first quadrant on absolute values and records which reflections to undo.
        int dx = -rawDx;
        int dy = -rawDy;
        if (dx < 0) {
            invertAxis = true;
            dx = rawDx;
        }
        if (dy < 0) {
            negateQuadrant = true;
            dy = rawDy;
        }
        int maxValue = dx;
        int minValue = dy;
        if (maxValue < minValue) {
            swapValues = true;
            maxValue = dy;
            minValue = dx;
        }

        // ratio is the smaller over the larger in percent, and the polynomial approximates atan in
        // degrees: ratio 50 gives (-150 + 15500 - 1250 - 833) / 50 = 265, then (265 + 5) / 10 =
        // 27, and ratio 100 gives 45.
        int ratio = minValue * 100 / maxValue;
        int ratioSquared = ratio * ratio;
        int angle = ((-150 + 310 * ratio - (ratioSquared >> 1) - ratioSquared / 3) / 50 + 5) / 10;
        // Example: (10, 20) swaps to ratio 50 and 27, then 90 - 27 = 63, 180 - 63 = 117 and 360 -
        // 117 = 243.
        if (swapValues) {
            angle = 90 - angle;
        }
        if (invertAxis) {
            angle = 180 - angle;
        }
        if (negateQuadrant) {
            angle = 360 - angle;
        }
        return angle;
    }

    public static final int angleTo(RacingCar from, Walker to) {
        // Because computeAngle reverses its vector, the result is the heading of the vector from
        // 'to' back to 'from'.
        return computeAngle(to.tileX - from.tileX, to.tileY - from.tileY);
    }

    // Angle from the car to its target point on the current waypoint line, shifted by the car's phase.
    public static final int computeTargetAngle(RacingCar car) {
        // Follows the secondary route only when the car wants it and this waypoint has one.
        byte routeIndex = car.stepCounter;
        int carX = car.tileX;
        int carY = car.tileY;
        short[] route;

        if (car.wantsOvertake && LevelMap.secondaryRoutes[routeIndex] != null) {
            route = LevelMap.secondaryRoutes[routeIndex];
        } else {
            route = LevelMap.primaryRoutes[routeIndex];
        }

        short weight1 = route[LevelMap.FRAME_INDEX];
        short weight2 = route[LevelMap.Z2_INDEX];
        // phase moves weight from one end to the other while keeping their sum, sliding the target
        // along the waypoint line: weights 50 and 50 with phase 10 weight (X, Y) by 40 and (X2,
        // Y2) by 60.
        weight1 = (short) (weight1 + car.phase);
        weight2 = (short) (weight2 - car.phase);

        int pointX = (route[LevelMap.X_INDEX] * weight2 + route[LevelMap.X2_INDEX] * weight1) / LevelMap.scalePercent;
        int pointY = (route[LevelMap.Y_INDEX] * weight2 + route[LevelMap.Y2_INDEX] * weight1) / LevelMap.scalePercent;

        // The vector runs from the car to the target, so the heading returned is the one along
        // which negative speed moves the car toward it.
        return computeAngle(pointX - carX, pointY - carY);
    }

    // Limits a phase offset so that both weights of the current waypoint line stay within 0..100.
    public static final byte clampSteer(RacingCar car, byte desiredSteer) {
        short primaryPos;
        short secondaryPos;
        short[] routeData;
        // Uses the same route choice as computeTargetAngle, so the returned phase fits the line
        // the car aims at.
        if (car.wantsOvertake && LevelMap.secondaryRoutes[car.stepCounter] != null) {
            routeData = LevelMap.secondaryRoutes[car.stepCounter];
        } else {
            routeData = LevelMap.primaryRoutes[car.stepCounter];
        }
        byte safeSteer = desiredSteer;
        primaryPos = routeData[LevelMap.FRAME_INDEX];
        secondaryPos = routeData[LevelMap.Z2_INDEX];

        // The sign is turned so the offset first takes weight from the larger end: weights 20/80
        // with -30 become +30, giving 50/50.
        if ((safeSteer > 0 && primaryPos > secondaryPos) || (safeSteer < 0 && primaryPos < secondaryPos)) {
            safeSteer = (byte) -safeSteer;
        }
        primaryPos = (short) (primaryPos + safeSteer);
        secondaryPos = (short) (secondaryPos - safeSteer);

        // Overshoot is taken back: 50/50 with 70 gives 120 and -20, so 70 - 120 + 100 = 50, then
        // 50 - 20 = 30 is returned.
        if (primaryPos > 100) {
            safeSteer = (byte) (safeSteer - primaryPos + 100);
        }
        if (primaryPos < 0) {
            safeSteer = (byte) (safeSteer - primaryPos);
        }
        if (secondaryPos > 100) {
            safeSteer = (byte) (safeSteer + secondaryPos - 100);
        }
        if (secondaryPos < 0) {
            safeSteer = (byte) (safeSteer + secondaryPos);
        }
        return safeSteer;
    }

    // Finds cars close to the front and to either side of the source car.
    public static final RacingCar scanNearbyCars(RacingCar source) {
        // Only live, unfinished cars on the same state count. A later car in the actor list
        // replaces an earlier one in the same direction, and callers read the three fields rather
        // than the return value, which is always null.
        source.rightNeighbor = null;
        source.leftNeighbor = null;
        source.frontNeighbor = null;
        for (byte i = 0; i < LevelMap.actorCount; i++) {
            RacingCar other = LevelMap.actors[i];
            if (other != source && other.health > 0 && !other.finished && source.state == other.state) {
                int dx = other.tileX - source.tileX;
                int dy = other.tileY - source.tileY;
                int distance = dx * dx + dy * dy;
                // distances is filled only for cars that pass the filter above, so entries for
                // other cars keep their old value.
                source.distances[i] = distance;
                
                // 2304 is 48 squared, so only cars within 48 pixels are sorted into front, right
                // or left; angles of 30 to 45 and beyond 135 degrees from targetHeading count as
                // none.
                if (distance < 2304) {
                    short heading = (short) computeAngle(dx, dy);
                    short delta = angleDifference(heading, source.targetHeading);
                    boolean isFront = (delta >= -30 && delta <= 30);
                    boolean isRight = (delta >= 45 && delta <= 135);
                    boolean isLeft = (delta >= -135 && delta <= -45);
                    if (isFront) {
                        source.frontNeighbor = other;
                    }
                    if (isRight) {
                        source.rightNeighbor = other;
                    }
                    if (isLeft) {
                        source.leftNeighbor = other;
                    }
                }
            }
        }
        return null;
    }

    // Drives every computer-controlled car.
    public static final void updateCars() {
        RacingCar car;
        // The driven car is skipped. Each other car picks a steer toward its waypoint target, a
        // speed goal and, when stuck, a recovery, then goes through updateSteering and
        // advanceAlongTrack.
        for (byte i = 0; i < LevelMap.actorCount; i++) {
            car = LevelMap.actors[i];
            if (car == GameCanvas.currentRacer) {
                continue;
            }

            scanNearbyCars(car);
            short steer = 0;
            if (car.health > 0) {
                short desiredAngle;
                // Before its first pass of waypoint 0 a car keeps its current travel direction.
                if (car.checkpoint > 0) {
                    desiredAngle = (short) computeTargetAngle(car);
                } else {
                    desiredAngle = car.targetHeading;
                }
                // The error is measured from halfway between body and travel direction, so a
                // sliding car aims with the average of the two.
                short currentAngle = halfwayAngle(car.heading, car.targetHeading);
                short nextAngle = angleDifference(currentAngle, desiredAngle);
                byte extraAngle = car.maxGrip;
                // A kick after a finished recovery overrides the error with full lock for its
                // remaining frames.
                if (car.kickRight > 0) {
                    nextAngle = extraAngle;
                    car.kickRight--;
                }
                if (car.kickLeft > 0) {
                    nextAngle = (short) -extraAngle;
                    car.kickLeft--;
                }
                // On the first two waypoints of the start, errors under 30 degrees are ignored.
                if (car.checkpoint <= 1 && car.stepCounter <= 1 && Math.abs(nextAngle) < 30) {
                    nextAngle = 0;
                }
                // A positive speed means the car is reversing here, so the steering sign is
                // flipped and the lock is cut to a quarter.
                if (car.speed > 0 && car.recoverTimer == -1) {
                    nextAngle = (short) -nextAngle;
                    extraAngle = (byte) (car.maxGrip >> 2);
                }
                // A spinning car steers with an eighth of maxGrip, 1 for the default 15.
                if (car.spinOut) {
                    extraAngle = (byte) (car.maxGrip >> 3);
                }
                // With a car ahead, small errors are pushed past half the lock so the car swerves:
                // with maxGrip 15 an error of 3 becomes 10.
                if (car.frontNeighbor != null && Math.abs(nextAngle) < extraAngle / 2) {
                    if (nextAngle > 0) {
                        nextAngle += extraAngle / 2;
                    } else {
                        nextAngle -= extraAngle / 2;
                    }
                }
                // A car only on the left divides the turn by 4 for either sign, while a car only
                // on the right grows a positive turn by a quarter and shrinks a negative one by a
                // quarter: 20 becomes 25, -20 becomes -15.
                if (nextAngle > 0) {
                    if (car.leftNeighbor != null && car.rightNeighbor == null) {
                        nextAngle /= 4;
                    } else if (car.rightNeighbor != null && car.leftNeighbor == null) {
                        nextAngle += nextAngle / 4;
                    }
                } else if (nextAngle < 0) {
                    if (car.leftNeighbor != null && car.rightNeighbor == null) {
                        nextAngle /= 4;
                    } else if (car.rightNeighbor != null && car.leftNeighbor == null) {
                        nextAngle -= nextAngle / 4;
                    }
                }
                // Clamped to plus or minus extraAngle.
                if (nextAngle < 0) {
                    steer = (short) Math.max(nextAngle, -extraAngle);
                } else {
                    steer = (short) Math.min(nextAngle, extraAngle);
                }
                car.topSpeed = car.baseSpeed;
                updateSpeedLimits(car);

                // Off-screen cars speed up or slow down depending on how far they are from the player.
                if (!car.visible && GameCanvas.currentRacer != null) {
                    // gap is the player's lead in waypoints times 64, capped at 48 either way:
                    // three waypoints ahead gives 192, cut to 48, so topSpeed drops by 48. This
                    // runs after updateSpeedLimits, so brakeLimit and the other limits keep the
                    // unshifted value.
                    int myLap = car.checkpoint;
                    int racerLap = GameCanvas.currentRacer.checkpoint;
                    int gap;

                    if (car.stepCounter == 0) {
                        ++myLap;
                    }
                    if (GameCanvas.currentRacer.stepCounter == 0) {
                        ++racerLap;
                    }

                    if (Math.abs(gap = (GameCanvas.currentRacer.stepCounter + racerLap * LevelMap.routeCount
                            - (car.stepCounter + myLap * LevelMap.routeCount)) * 64) > 48) {
                        gap = 48 * (gap / Math.abs(gap));
                    }
                    car.topSpeed -= gap;
                }
                // Normal driving aims at topSpeed and boosting at boostSpeed, or the matching
                // lower limit when flagged; during recovery the target is reverseLimit and
                // brakeTimer is cleared so the change starts at once.
                if (car.recoverTimer < 0) {
                    if (car.boostTimer <= 0) {
                        car.speedTarget = car.topSpeed;
                        if (car.flagged) {
                            car.speedTarget = car.brakeLimit;
                        }
                    } else {
                        car.speedTarget = car.boostSpeed;
                        if (car.flagged) {
                            car.speedTarget = car.lowBrakeLimit;
                        }
                    }
                } else {
                    car.speedTarget = car.reverseLimit;
                    car.brakeTimer = 0;
                }
                short goalSpeed = car.speedTarget;
                // A sliding car below a third of topSpeed aims half a drag step past its current
                // speed and loses any boost.
                if (isOverSpeed(car, Math.abs(steer)) && !car.spinOut && car.speed < car.topSpeed / 3) {
                    goalSpeed = (short) (car.speed + car.drag / 2);
                    car.boostTimer = 0;
                }
                // A car closing fast on one ahead drops to that car's speed plus 16.
                if (car.frontNeighbor != null && car.speed < car.topSpeed / 2
                        && car.speed > car.frontNeighbor.speed * 2) {
                    car.boostTimer = 0;
                    goalSpeed = (short) (car.frontNeighbor.speed + 16);
                }
                // One drag step per frame toward goalSpeed, unless brakeTimer is still holding
                // speed after a hit.
                if (car.brakeTimer > 0) {
                    car.brakeTimer--;
                } else if (goalSpeed < car.speed) {
                    decelerate(car);
                } else if (goalSpeed > car.speed) {
                    accelerate(car);
                }
            }

            // Stuck check after a contact while not recovering: repeated hits within 72 pixels of
            // the last recorded spot count up stuckCount.
            if (car.neighborHeading >= 0 && car.recoverTimer == -1) {
                int dx = car.lastHitX - car.tileX;
                int dy = car.lastHitY - car.tileY;
                int distanceSquared = dx * dx + dy * dy;
                if (distanceSquared <= 72 * 72) {
                    car.stuckCount++;
                    // After more than three such hits, a hidden car may be reset.
                    if (car.stuckCount > 3 && !car.visible) {
                        // Put a stuck car back on the previous waypoint line, if that spot is off screen.
                        short previousTileIndex = (short) (car.stepCounter - 1);
                        if (previousTileIndex < 0) {
                            previousTileIndex = (short) (LevelMap.routeCount - 1);
                        }
                        short[] route;
                        if (car.wantsOvertake && LevelMap.secondaryRoutes[previousTileIndex] != null) {
                            route = LevelMap.secondaryRoutes[previousTileIndex];
                        } else {
                            route = LevelMap.primaryRoutes[previousTileIndex];
                        }
                        short weight1 = route[LevelMap.FRAME_INDEX];
                        short weight2 = route[LevelMap.Z2_INDEX];
                        int targetX = (route[LevelMap.X_INDEX] * weight2 + route[LevelMap.X2_INDEX] * weight1) / LevelMap.scalePercent;
                        int targetY = (route[LevelMap.Y_INDEX] * weight2 + route[LevelMap.Y2_INDEX] * weight1) / LevelMap.scalePercent;
                        // The reset happens only when the target lies more than 24 pixels outside
                        // the camera both vertically and horizontally.
                        if ((targetY < GameCanvas.cameraY - 24 || targetY > GameCanvas.cameraBottom + 24)
                                && (targetX < GameCanvas.cameraX - 24 || targetX > GameCanvas.cameraRight + 24)) {
                            car.tileX = targetX;
                            car.tileY = targetY;
                            car.pixelX = car.tileX << 15;
                            car.pixelY = car.tileY << 15;
                            // The skid trail is collapsed onto the new spot so no mark spans the
                            // jump.
                            for (byte m = 0; m < 10; m++) {
                                car.trail[m][0][0] = (short) car.tileX;
                                car.trail[m][0][1] = (short) car.tileY;
                                car.trail[m][1][0] = (short) car.tileX;
                                car.trail[m][1][1] = (short) car.tileY;
                                car.trail[m][1][2] = car.state;
                            }
                            car.speed = 0;
                            // Set to -1 so the next close hit brings stuckCount back to 0.
                            car.stuckCount = -1;
                        }
                    }
                } else {
                    car.lastHitX = car.tileX;
                    car.lastHitY = car.tileY;
                }
                car.kickRight = 0;
                car.kickLeft = 0;
                // Enough skid contacts, skidMeter 18 or three pair hits, while stuck start a
                // 7-frame recovery with a random phase from -29 to 29, limited to the line by
                // clampSteer.
                if (car.stuckCount != 0 && car.skidMeter >= 18) {
                    car.recoverTimer = 7;
                    car.phase = clampSteer(car, (byte) (rng.nextInt() % 30));
                }
            }
            // When recovery ends, the car is kicked away from its last steer for 6 frames: a
            // negative steer gives kickRight, which forces a positive turn.
            if (car.recoverTimer >= 0) {
                car.recoverTimer--;
                if (car.recoverTimer < 0) {
                    if (steer < 0) {
                        car.kickRight = 6;
                    } else {
                        car.kickLeft = 6;
                    }
                }
            }
            // While a large turnOffset such as the 82-degree turnaround is pending, steering input
            // is dropped.
            if (Math.abs(car.turnOffset) > 30) {
                steer = 0;
            }
            // steerVel moves by slipStep toward steer, stays within plus or minus maxGrip and
            // snaps to 0 under slipStep; for steer 10 and step 4 it runs 4, 8, 12 and then
            // alternates 8 and 12.
            if (car.steerVel < steer) {
                car.steerVel += car.slipStep;
            } else if (car.steerVel > steer) {
                car.steerVel -= car.slipStep;
            }
            if (car.steerVel > car.maxGrip) {
                car.steerVel = car.maxGrip;
            }
            if (car.steerVel < -car.maxGrip) {
                car.steerVel = (short) -car.maxGrip;
            }
            if (Math.abs(car.steerVel) < car.slipStep) {
                car.steerVel = 0;
            }
            updateSteering(car, car.steerVel);
            // Route choices are made only on a frame where the waypoint changed.
            if (advanceAlongTrack(car)) {
                if (!car.wantsOvertake) {
                    // With aggression 10, the roll |nextInt() % 40| in 0..39 must reach 20, about
                    // half the time; from 30 up a car never branches this way. A branch is only
                    // entered at its first waypoint, where the previous one has no secondary
                    // route.
                    boolean overtake1 = car.aggression < 30 && Math.abs(rng.nextInt() % 40) >= car.aggression + 10;
                    boolean overtake2 = car.stepCounter >= 1 && LevelMap.secondaryRoutes[car.stepCounter - 1] == null
                            || car.stepCounter == 0 && LevelMap.secondaryRoutes[LevelMap.routeCount - 1] == null;
                    boolean overtake3 = LevelMap.secondaryRoutes[car.stepCounter] != null;

                    if (overtake1 && overtake3 && overtake2) {
                        car.wantsOvertake = true;
                    }
                } else if (LevelMap.secondaryRoutes[car.stepCounter] == null) {
                    car.wantsOvertake = false;
                }

                // Cars on the primary route at full top speed, not slowed by damage or by the gap
                // to the player, pick a random lane offset; the others use the line's own weights.
                if (!car.wantsOvertake && car.topSpeed >= car.baseSpeed) {
                    byte offset = 0;
                    // Below 4 the shift gives 0, and % 0 would throw.
                    if (car.aggression > 3) {
                        offset = (byte) (rng.nextInt() % (car.aggression >> 2));
                    }
                    // With aggression 40 the offset is nextInt() % 10, -9 to 9, before clampSteer
                    // limits it.
                    car.phase = clampSteer(car, offset);
                    Walker slot;
                    // Less aggressive drivers sometimes head for the item on this waypoint, or dodge a hazard.
                    if (car.aggression < 40 && (slot = LevelMap.tileSlots[car.stepCounter]) != null
                            && Math.abs(rng.nextInt() % 50) >= car.aggression + 10) {
                        // Items of frame 8 or less draw the car onto their phase, the repair item
                        // only below three quarters of maxHealth; for other items a car within 20
                        // of the item's phase moves 30 past it: item phase 15 and car phase 5 give
                        // -15.
                        if (slot.frame <= 8) {
                            if (slot.frame != 8 || car.health < car.maxHealth * 3 / 4) {
                                car.phase = slot.phase;
                            }
                        } else if (Math.abs(car.phase - slot.phase) < 20) {
                            if (slot.phase > 0) {
                                car.phase = (byte) (slot.phase - 30);
                            } else {
                                car.phase = (byte) (slot.phase + 30);
                            }
                        }
                    }
                } else {
                    car.phase = 0;
                }
            }
        }
    }
}
