/*
 * Each test checks one rule of the game by calling its methods directly and reading the values
 * they leave behind, instead of going through the menus. Most tests start from mainMenu(), where
 * the loop is idle, and many then load track 1 so that cars, gates and items exist. The tests
 * change values in place and then compare the game's shared static arrays and objects before and
 * after one call. Two tests reuse JobsTest's race helpers, and one counts the host's event queue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: best times, save slots, the shop, the end of a race, the name
 * editor, ranking, lap counting and the race clock's format, run in the real game's classes.
 */
public class RulesTest extends GameHost
{
	/**
	 * These helpers fetch the arrays afresh on each call, because the game replaces some of them
	 * when it loads V2G.
	 */
	static short[] shorts( String name ) { return (short[]) get( "RacingCar", name ); }
	static byte[] bytes( String name ) { return (byte[]) get( "RacingCar", name ); }
	static String[] names() { return (String[]) get( "RacingCar", "slotNames" ); }

	/** Leaves for the main menu, where the loop is idle, and loads track 1's cars, gates and items. */
	static void loadTrack() throws Exception
	{
		mainMenu();
		// The level is loaded while the game shows the main menu, so the race loop does not move
		// the cars a test places.
		call( "LevelMap", "loadLevel", 1, canvas );
	}

	@Test
	public void bestTimesKeepTheThreeLowestAndNeverCountZero() throws Exception
	{
		mainMenu();
		int[][][] scores = (int[][][]) get( "Assets", "scores" );
		String[][][] labels = (String[][][]) get( "Assets", "labels" );
		// Three placeholder entries of 599999 for race totals on track index 4.
		scores[ 0 ][ 4 ] = new int[] { 599999, 599999, 599999 };
		labels[ 0 ][ 4 ] = new String[] { "AAAA", "BBBB", "CCCC" };

		assertEquals( false, call( "Assets", "isHighScore", 0, 4, 0 ) );
		// A time is a record only when it is strictly below the third entry, and a time of 0 never
		// counts.
		assertEquals( "a placeholder is no record", false, call( "Assets", "isHighScore", 0, 4, 599999 ) );
		assertEquals( true, call( "Assets", "isHighScore", 0, 4, 599998 ) );

		call( "Assets", "addScore", 0, 4, 50000, "ONE " );
		call( "Assets", "addScore", 0, 4, 40000, "TWO " );
		call( "Assets", "addScore", 0, 4, 45000, "MID " );
		// Entries are kept in ascending order, whatever order they arrive in.
		assertArrayEquals( new int[] { 40000, 45000, 50000 }, scores[ 0 ][ 4 ] );
		// 41000 falls between 40000 and 45000, so it takes second place and 50000 drops out; the
		// names move with their times.
		call( "Assets", "addScore", 0, 4, 41000, "NEW " );
		assertArrayEquals( "beating the 2nd shifts the 3rd out", new int[] { 40000, 41000, 45000 }, scores[ 0 ][ 4 ] );
		assertArrayEquals( new String[] { "TWO ", "NEW ", "MID " }, labels[ 0 ][ 4 ] );
		assertEquals( "a tie with the 3rd is no record", false, call( "Assets", "isHighScore", 0, 4, 45000 ) );
	}

	@Test
	public void slotsRoundTripThroughV2GResetAndOpenTheEditorOrTheShop() throws Exception
	{
		loadTrack();
		Object car = player();
		set( car, "health", 321 );
		set( car, "maxHealth", 900 );
		set( car, "cornerGrip", new byte[] { 1, 3 } );
		set( "RacingCar", "totalBonus", 450 );
		set( "LevelMap", "levelNumber", 4 );
		names()[ 2 ] = "SAVE";
		// saveSlot takes health, maximum and upgrades from the car, points from totalBonus and the
		// track from levelNumber.
		call( "Assets", "saveSlot", car, 2 );

		names()[ 2 ] = "";
		bytes( "slotLevels" )[ 2 ] = 1;
		shorts( "savedPoints" )[ 2 ] = shorts( "savedHealth" )[ 2 ] = shorts( "savedMaxHealth" )[ 2 ] = 0;
		( (byte[][]) get( "RacingCar", "savedUpgrades" ) )[ 2 ] = new byte[ 2 ];
		// After the slot's in-memory values are cleared, only loadProgress can restore them.
		call( "Assets", "loadProgress" );
		assertEquals( "SAVE", names()[ 2 ] );
		assertEquals( 4, bytes( "slotLevels" )[ 2 ] );
		assertEquals( 450, shorts( "savedPoints" )[ 2 ] );
		assertEquals( 321, shorts( "savedHealth" )[ 2 ] );
		assertEquals( 900, shorts( "savedMaxHealth" )[ 2 ] );
		assertArrayEquals( new byte[] { 1, 3 }, ( (byte[][]) get( "RacingCar", "savedUpgrades" ) )[ 2 ] );

		set( "GameCanvas", "selectedMenuIndex", 2 );
		set( "GameCanvas", "menuState", 2 );
		// handleAction acts on the current menu state and the selected row; here that is the slot
		// menu with slot 2 chosen.
		call( canvas, "handleAction", 0 );
		assertEquals( "a used slot goes to the shop", 13, menuState() );

		call( "Assets", "resetSlot", 2 );
		names()[ 2 ] = "";
		call( "Assets", "loadProgress" );
		// A reset slot reads back with the name "____", track 1 and no health.
		assertEquals( "____", names()[ 2 ] );
		assertEquals( 1, bytes( "slotLevels" )[ 2 ] );
		assertEquals( 0, shorts( "savedHealth" )[ 2 ] );

		set( "GameCanvas", "menuState", 2 );
		call( canvas, "handleAction", 0 );
		assertEquals( "a new slot opens the name editor", 16, menuState() );
	}

	@Test
	public void shopBuysNothingWithoutPointsOrAtACapAndCapsRepairAtTheMaximum() throws Exception
	{
		mainMenu();
		byte[] shop = (byte[]) get( "GameCanvas", "shopData" );
		set( "GameCanvas", "selectedMenuIndex", 0 );
		// setMenu makes the shop the current menu, which the buy() calls act on.
		call( canvas, "setMenu", shop );
		// These are the game's live arrays, so each purchase shows in them directly.
		short[] points = shorts( "slotPoints" ), health = shorts( "slotHealth" );
		byte[] levels = ( (byte[][]) get( "RacingCar", "slotUpgrades" ) )[ 0 ];
		shorts( "slotMaxHealth" )[ 0 ] = 1000;

		shop[ 7 ] = -67;
		points[ 0 ] = 50;
		health[ 0 ] = 100;
		// 50 points buy nothing: neither the points nor the health change.
		buy();
		assertEquals( "too few points", 50, points[ 0 ] );
		assertEquals( 100, health[ 0 ] );

		points[ 0 ] = 1000;
		health[ 0 ] = 900;
		// 900 plus a quarter of 1000 would be 1150, so the repair stops at 1000 and costs 100
		// points.
		buy();
		assertEquals( "repair stops at the maximum", 1000, health[ 0 ] );
		assertEquals( 900, points[ 0 ] );
		buy();
		assertEquals( "nothing to repair", 900, points[ 0 ] );

		shop[ 7 ] = -66;
		levels[ 0 ] = 2;
		buy();
		// The tyres are already at their top level of 2, so nothing is bought and nothing is
		// charged.
		assertEquals( "tyres have 2 levels", 2, levels[ 0 ] );
		assertEquals( 900, points[ 0 ] );

		shop[ 7 ] = -65;
		levels[ 1 ] = 3;
		buy();
		assertEquals( 4, levels[ 1 ] );
		// Engine level 3 to 4 costs 900, leaving 0 of 900 points. At level 4 a further buy is
		// refused, even with 1000 points.
		assertEquals( "the 4th engine level costs 900", 0, points[ 0 ] );
		points[ 0 ] = 1000;
		buy();
		assertEquals( "the engine has 4 levels", 4, levels[ 1 ] );
		assertEquals( 1000, points[ 0 ] );
	}

	private static void buy()
	{
		set( "GameCanvas", "menuState", 13 );
		call( canvas, "handleAction", 0 );
		assertEquals( 13, menuState() );
	}

	@Test
	public void raceEndGivesEachOutcomeItsIndexAndScreen() throws Exception
	{
		mainMenu();
		// outcome, then the pendingIndex and the screen it leads to
		String[] outcomes = { "first", "not first", "player wrecked", "rivals finished", "rivals wrecked" };
		// A first place or wrecked rivals lead to the results screen (10); every other outcome
		// leads to the race-lost screen (9).
		int[][] expected = { { 0, 10 }, { 2, 9 }, { 3, 9 }, { 4, 9 }, { 1, 10 } };
		for( int o = 0; o < outcomes.length; o++ )
		{
			call( "LevelMap", "loadLevel", 1, canvas );
			Object p = player();
			for( int i = 0; i < 4; i++ )
				if( num( car( i ), "rank" ) == ( o == 1 ? 2 : 1 ) ) set( car( i ), "rank", num( p, "rank" ) );
			set( p, "rank", o == 1 ? 2 : 1 );
			for( int i = 0; i < 4; i++ )
			{
				Object c = car( i );
				// The player finishes in outcomes 0 and 1, the rivals finish in outcome 3, the
				// player is wrecked in outcome 2 and the rivals in outcome 4.
				if( c == p ? o <= 1 : o == 3 ) set( c, "checkpoint", 4 );
				if( c == p ? o == 2 : o == 4 ) set( c, "health", 0 );
			}
			// updateRaceStatus decides the outcome and sets pendingIndex; finishRace, run from the
			// racing state 6, opens the screen for it.
			call( "RacingCar", "updateRaceStatus" );
			assertEquals( outcomes[ o ], expected[ o ][ 0 ], num( "LevelMap", "pendingIndex" ) );
			set( "GameCanvas", "menuState", 6 );
			call( canvas, "finishRace" );
			assertEquals( outcomes[ o ], expected[ o ][ 1 ], menuState() );
		}
	}

	@Test
	public void givingUpALostRaceRanksARivalThatLappedOnAfterItsFinish() throws Exception
	{
		JobsTest.loseRace();
		// a finished rival crosses the line twice more: more laps counted than lapTimes holds
		set( car( player() == car( 0 ) ? 1 : 0 ), "checkpoint", num( "LevelMap", "lapCount" ) + 3 );
		JobsTest.giveUp();
	}

	@Test
	public void nameEditorInsertsLettersAndSpacesDeletesAndStopsAtFour() throws Exception
	{
		mainMenu();
		set( "GameCanvas", "selectedMenuIndex", 1 );
		bytes( "slotLevels" )[ 1 ] = 1;
		set( "GameCanvas", "menuState", 2 );
		call( canvas, "handleAction", 0 );
		assertEquals( 16, menuState() );
		String[] typed = { "A___", "A __", "A___", "AB__", "ABC_", "ABCD", "ABCD", "ABC_" };
		// 91 and 92 are the cells that, as the expected names show, insert a space and delete the
		// last character. Typing 'E' onto a full name changes nothing, and the final delete
		// removes the D.
		int[] cells = { 'A', 91, 92, 'B', 'C', 'D', 'E', 92 };
		for( int i = 0; i < cells.length; i++ )
		{
			set( canvas, "cursorChar", cells[ i ] );
			call( canvas, "handleAction", 0 );
			assertEquals( 16, menuState() );
			assertEquals( typed[ i ], names()[ 1 ] );
		}
	}

	@Test
	public void rankingFollowsRouteProgressAndAWreckFallsToLast() throws Exception
	{
		loadTrack();
		Object a = car( 0 ), b = car( 1 );
		for( int i = 0; i < 4; i++ )
		{
			set( car( i ), "rank", i + 1 );
			set( car( i ), "checkpoint", 1 );
			set( car( i ), "stepCounter", 3 );
		}
		set( a, "stepCounter", 2 );
		set( b, "stepCounter", 5 );
		call( "RacingCar", "updateRanking", b );
		assertEquals( 1, num( b, "rank" ) );
		assertEquals( 2, num( a, "rank" ) );

		set( b, "health", 0 );
		// A wrecked car falls to last place (4) whatever its progress.
		call( "RacingCar", "updateRanking", b );
		assertEquals( 4, num( b, "rank" ) );
	}

	@Test
	public void lapIsCountedAtGateZeroAndUndoneWhenBackingOverIt() throws Exception
	{
		loadTrack();
		Object p = player();
		// the middle of gate 0, (1,11)-(4,11) in tiles
		set( p, "tileX", 72 );
		set( p, "tileY", 276 );
		set( p, "stepCounter", 0 );
		set( p, "checkpoint", 1 );
		set( p, "totalTime", num( "GameCanvas", "now" ) - 30000 );
		call( "RacingCar", "advanceAlongTrack", p );
		long lap = ( (long[]) get( p, "lapTimes" ) )[ 0 ];
		assertTrue( "lap time " + lap, lap >= 30000 && lap < 32000 );
		assertEquals( 2, num( p, "checkpoint" ) );
		// Crossing gate 0 counts the lap: the checkpoint rises to 2 and the step counter restarts
		// at 1.
		assertEquals( 1, num( p, "stepCounter" ) );

		// back in gate 11, (1,16)-(4,16), the one before the line
		set( p, "tileY", 396 );
		// Going back over the line undoes the lap: checkpoint, step and lap time all revert, and
		// the wrong-way flag is set.
		call( "RacingCar", "advanceAlongTrack", p );
		assertEquals( 0, num( p, "stepCounter" ) );
		assertEquals( 1, num( p, "checkpoint" ) );
		assertEquals( 0, ( (long[]) get( p, "lapTimes" ) )[ 0 ] );
		assertEquals( "the wrong-way sign", 1, num( p, "steppedBack" ) );
	}

	@Test
	public void itemsRespawnOnlyOffScreen() throws Exception
	{
		loadTrack();
		long count = num( "LevelMap", "itemCount" );
		camera( 0, 0, 9999, 9999 );
		// With the whole map on screen, no item may appear, even after 30 tries.
		for( int i = 0; i < 30; i++ )
			call( "LevelMap", "spawnItem", 8 );
		assertEquals( "the whole map on screen", count, num( "LevelMap", "itemCount" ) );
		camera( -9999, -9999, -9000, -9000 );
		// With the camera off the map, tries continue until one item is added, at most 30. The
		// spawn timer then restarts at 150.
		for( int i = 0; i < 30 && num( "LevelMap", "itemCount" ) == count; i++ )
			call( "LevelMap", "spawnItem", 8 );
		assertEquals( count + 1, num( "LevelMap", "itemCount" ) );
		assertEquals( 150, num( "LevelMap", "spawnTimer" ) );
	}

	private static void camera( int x, int y, int right, int bottom )
	{
		set( "GameCanvas", "cameraX", x );
		set( "GameCanvas", "cameraY", y );
		set( "GameCanvas", "cameraRight", right );
		set( "GameCanvas", "cameraBottom", bottom );
	}

	@Test
	public void wallsBlockExceptAtTheirCutCornersSlowGroundFlagsAndTheMapEdgeIsAWall() throws Exception
	{
		loadTrack();
		Object p = player();
		assertEquals( "road", false, call( "RacingCar", "checkCollision", p, 60, 300 ) );
		assertEquals( 0, num( p, "flagged" ) );
		assertEquals( "wall", true, call( "RacingCar", "checkCollision", p, 12, 300 ) );
		assertEquals( 12, num( p, "hitX" ) );
		// This point lies in a wall tile, but in the part of it that is cut away, so it counts as
		// open.
		assertEquals( "a wall's cut corner", false, call( "RacingCar", "checkCollision", p, 1, 289 ) );
		( (byte[]) get( "LevelMap", "tileData" ) )[ 2 + 12 * 18 ] = 10;
		assertEquals( "slow ground", false, call( "RacingCar", "checkCollision", p, 60, 300 ) );
		assertEquals( 1, num( p, "flagged" ) );
		assertEquals( "below the map", true, call( "RacingCar", "checkCollision", p, 60, 9999 ) );
		// A point below the map counts as a wall, and hitY comes back as 0.
		assertEquals( 0, num( p, "hitY" ) );
	}

	@Test
	public void hitsCostHealthUntilTheCarIsWreckedButSpareAFinishedCar() throws Exception
	{
		loadTrack();
		Object c = car( 1 );
		set( c, "health", 100 );
		call( "RacingCar", "applyDamage", c, -20 );
		// Negative damage, as from a push from behind, leaves health unchanged.
		assertEquals( "pushed from behind", 100, num( c, "health" ) );
		call( "RacingCar", "applyDamage", c, 40 );
		assertEquals( 60, num( c, "health" ) );
		call( "RacingCar", "applyDamage", c, 90 );
		// 60 minus 90 would go below zero; health stops at 0, the car is wrecked and its target
		// speed drops to 0.
		assertEquals( "wrecked", 0, num( c, "health" ) );
		assertEquals( 0, num( c, "speedTarget" ) );
		set( c, "health", 50 );
		set( c, "finished", true );
		// A car that has finished takes no damage.
		call( "RacingCar", "applyDamage", c, 40 );
		assertEquals( 50, num( c, "health" ) );
	}

	@Test
	public void pickupsRepairSpinSlowAndBoostOnlyTheWayThePadPoints() throws Exception
	{
		loadTrack();
		Object p = player();
		java.util.Vector<?> items = (java.util.Vector<?>) get( "LevelMap", "itemList" );
		// the level's boost pad (type 85, pointing up) at tile (2,8) and repair kit at (9,2)
		Object pad = items.elementAt( 0 ), kit = items.elementAt( 1 );
		long count = num( "LevelMap", "itemCount" );
		set( p, "tileX", 220 );
		set( p, "tileY", 52 );
		set( p, "health", 500 );
		call( "RacingCar", "checkPickups", p );
		// The kit adds a quarter of the maximum, so 500 becomes 750, and the kit is taken off the
		// item list.
		assertEquals( "a quarter of the maximum", 750, num( p, "health" ) );
		assertFalse( "the kit is used up", items.contains( kit ) );
		assertEquals( count - 1, num( "LevelMap", "itemCount" ) );

		set( pad, "frame", 9 );
		set( p, "tileX", 55 );
		set( p, "tileY", 205 );
		set( p, "speed", -220 );
		call( "RacingCar", "checkPickups", p );
		assertEquals( "oil spins by speed squared", 11, num( p, "turnBoost" ) );
		assertEquals( 1, num( p, "spinOut" ) );

		set( pad, "frame", 10 );
		call( "RacingCar", "checkPickups", p );
		// 22% of 220 is 48 in integer maths, so a speed of -220 becomes -172.
		assertEquals( "slow-down takes 22%", -172, num( p, "speed" ) );

		set( pad, "frame", 12 );
		set( p, "targetHeading", 270 );
		call( "RacingCar", "checkPickups", p );
		assertEquals( "driving against the pad", 0, num( p, "boostTimer" ) );
		set( p, "targetHeading", 80 );
		call( "RacingCar", "checkPickups", p );
		assertEquals( 29, num( p, "boostTimer" ) );
	}

	@Test
	public void raceClockShowsMinutesSecondsAndTenths() throws Exception
	{
		start();
		assertEquals( "1:23.4", call( "GameCanvas", "formatTime", 83456L ) );
		assertEquals( "0:00.0", call( "GameCanvas", "formatTime", 0L ) );
		// Tenths are cut off, not rounded: 9999 ms shows as 0:09.9. Minutes have no upper limit,
		// so 3600000 ms shows as 60:00.0.
		assertEquals( "0:09.9", call( "GameCanvas", "formatTime", 9999L ) );
		assertEquals( "9:59.9", call( "GameCanvas", "formatTime", 599999L ) );
		assertEquals( "60:00.0", call( "GameCanvas", "formatTime", 3600000L ) );
	}

	@Test
	public void theLoopKeepsOneTickQueuedSoKeysAreNotHeldUp() throws Exception
	{
		mainMenu();
		// Three seconds on the idle menu give any build-up of events time to show.
		Thread.sleep( 3000 );
		// The host's event queue: each extra paint would start one more run()/paint() chain in it.
		Object event = get( get( get( midlet, "display" ), "eventDispatcher" ), "head" );
		int queued = 0;
		// The host keeps its queued events as a linked list from head through next; counting them
		// shows how many runs and paints are waiting.
		for( ; event != null; event = get( event, "next" ) )
			queued++;
		assertTrue( queued + " events queued", queued <= 3 );
	}
}
