/*
 * Each test drives the real game the way a player would. It reaches a known screen with mainMenu()
 * or race(), sends key codes to the canvas with keys(), then checks the game's own statics and
 * objects by name. All tests share one running MIDlet and its in-memory record stores, so each one
 * begins by going back to the main menu and sets up any saved career or scores it needs. Helpers
 * such as saveCareer, finishFirst, loseRace and giveUp bring a career or a race to a fixed point;
 * RulesTest reuses the last two. Tests that quit the game call start() again to get a fresh MIDlet
 * before going on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import javax.sound.midi.Sequencer;

import org.junit.Test;

/**
 * One test for each job in shared/jobs.md, run through the real game in MicroEmulator's headless
 * host with keys sent to its canvas.
 */
public class JobsTest extends GameHost
{
	/**
	 * 53, 50, 56, 52 and 54 are the MIDP key codes of the number keys 5, 2, 8, 4 and 6, used here
	 * as select and the four directions; the two negative codes are the ones the game takes as
	 * back and the soft key.
	 */
	static final int SELECT = 53, BACK = -4, SOFT = -1, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

	static String slotName( int slot )
	{
		// Reads the static array afresh on each call, because a test below swaps in new slot
		// arrays with set() and the game then replaces them again when it reads the record store.
		return (String) at( get( "RacingCar", "slotNames" ), slot );
	}

	/** Waits until the menu (and its text box, if it has one) has been painted. */
	static void painted() throws InterruptedException
	{
		// The condition is only that some text is present. It does not wait for a particular text.
		waitFor( "a paint", 5000, () -> get( canvas, "menuText" ) != null );
	}

	/** Puts a saved career in a slot, as the record store V2G holds it. */
	static void saveCareer( int slot, String name, int track, int health, int points, int tyres, int engine ) throws Exception
	{
		( (String[]) get( "RacingCar", "slotNames" ) )[ slot ] = name;
		( (byte[]) get( "RacingCar", "slotLevels" ) )[ slot ] = (byte) track;
		( (short[]) get( "RacingCar", "savedHealth" ) )[ slot ] = (short) health;
		( (short[]) get( "RacingCar", "savedMaxHealth" ) )[ slot ] = 1000;
		( (short[]) get( "RacingCar", "savedPoints" ) )[ slot ] = (short) points;
		( (byte[][]) get( "RacingCar", "savedUpgrades" ) )[ slot ] = new byte[] { (byte) tyres, (byte) engine };
		// Called only after all six arrays hold the slot's values, so the stored record carries
		// the whole career; savedMaxHealth is always 1000 here.
		call( "Assets", "saveProgress" );
	}

	/** Makes the player cross the line after the last lap in first place, and waits for the next screen. */
	static void finishFirst() throws Exception
	{
		// Waits for the countdown to end so that the rank, lap and checkpoint values set below act
		// on a live race.
		waitFor( "the start lights", 10000, () -> num( "GameCanvas", "countdownTicks" ) == 0 );
		Object p = player();
		// The car that holds first place swaps ranks with the player, so the four ranks stay
		// distinct. For example, if the player is 3rd and car 2 is 1st, car 2 becomes 3rd and the
		// player 1st.
		for( int i = 0; i < 4; i++ )
			if( num( car( i ), "rank" ) == 1 ) set( car( i ), "rank", num( p, "rank" ) );
		set( p, "rank", 1 );
		set( p, "lapTimes", new long[] { 30000, 31000, 29000 } );
		set( p, "checkpoint", num( "LevelMap", "lapCount" ) + 1 );
		// The three laps total 90000 ms with a best lap of 29000 ms, the values the best-times
		// test expects. A checkpoint of lapCount + 1 puts the player past the line after the last
		// lap.
		screen( 10, "resultsData" );
	}

	/** Goes on from the shop through the track intro, and checks the race the slot's values start. */
	static void raceStartsWith( int track, int health, int tyres, int engine ) throws Exception
	{
		// From the shop, back leads to the track intro (menu state 4), and select there starts the
		// race.
		keys( BACK );
		assertEquals( 4, menuState() );
		keys( SELECT );
		waitFor( "the race", 20000, () -> num( "GameCanvas", "gameState" ) == 1 );
		assertEquals( track, num( "LevelMap", "levelNumber" ) );
		assertEquals( health, num( player(), "health" ) );
		// The car's cornerGrip holds the tyre level and then the engine level, in the order
		// saveCareer stores them.
		assertArrayEquals( new byte[] { (byte) tyres, (byte) engine }, (byte[]) get( player(), "cornerGrip" ) );
	}

	@Test
	public void startLoadsEverythingAndShowsTheMainMenuWhereBackQuits() throws Exception
	{
		mainMenu();
		keys( BACK );
		assertEquals( 1, menuState() );
		waitFor( "the MIDlet to end", 10000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet );
		assertEquals( "the game loop stops", 0, num( "GameCanvas", "running" ) );

		// The current MIDlet no longer matches the stored one, so start() launches a new host and
		// waits for its main menu.
		start();
		assertEquals( 0, menuState() );
		assertSame( get( "GameCanvas", "mainMenuData" ), get( "GameCanvas", "currentMenu" ) );
		assertEquals( 100, num( "GameCanvas", "loadProgress" ) );
		assertEquals( "Play", call( "Assets", "getString", -111 ) );
		assertEquals( 15, ( (Object[]) get( "Walker", "frameData" ) ).length );
		// 599999 is the placeholder best time that every empty entry holds; formatTime shows it as
		// 9:59.9.
		assertEquals( 599999, ( (int[][][]) get( "Assets", "scores" ) )[ 0 ][ 0 ][ 2 ] );
		// a stream may hand over fewer bytes than asked for, as a compressed jar entry does
		SequenceInputStream halves = new SequenceInputStream( new ByteArrayInputStream( new byte[] { 1, 2, 3 } ), new ByteArrayInputStream( new byte[] { 4, 5, 6 } ) );
		// The first read of the joined stream stops after three bytes. The result, bytes 2 to 5 of
		// 1 to 6, therefore holds two bytes from each half, and readBytes must keep reading until
		// it has all four.
		assertArrayEquals( new byte[] { 2, 3, 4, 5 }, (byte[]) call( "Assets", "readBytes", halves, 1, 4 ) );
	}

	@Test
	public void newCareerTakesANameAndStartsTheFirstRace() throws Exception
	{
		mainMenu();
		// Slot 0 is reset so that it counts as new, and select on it opens the name editor (16)
		// rather than the shop.
		call( "Assets", "resetSlot", 0 );
		keys( SELECT );
		assertEquals( 2, menuState() );
		keys( SELECT );
		assertEquals( 16, menuState() );
		// The editor's cell width is only set once the grid has been laid out, and the keys below
		// choose cells by position.
		waitFor( "the letter grid", 5000, () -> num( canvas, "cellWidth" ) > 0 );
		// Starting on A, each select types the letter under the cursor and each right moves one
		// letter on. That gives ABCD; the fifth select, on E, leaves the four-letter name
		// unchanged.
		keys( SELECT, RIGHT, SELECT, RIGHT, SELECT, RIGHT, SELECT, RIGHT, SELECT );
		assertEquals( "ABCD", slotName( 0 ) );
		keys( BACK );
		assertEquals( 4, menuState() );
		keys( SELECT );
		waitFor( "the race", 20000, () -> num( "GameCanvas", "gameState" ) == 1 );
		assertEquals( 6, menuState() );
		assertEquals( 1, num( "LevelMap", "levelNumber" ) );
		// Four actors on track 1: the player and three rivals.
		assertEquals( 4, num( "LevelMap", "actorCount" ) );
	}

	@Test
	public void raceCountsDownBoostsAndTheRivalsLapTheTrack() throws Exception
	{
		race( 1 );
		// the lowest aggressions a track may give its rivals
		for( int i = 1; i < 4; i++ )
			set( car( i ), "aggression", i );
		// The track's start runs upward, so driving off shows as tileY falling by more than 24
		// from here.
		int startY = (int) num( player(), "tileY" );
		waitFor( "the last start lights", 10000, () -> num( "GameCanvas", "countdownTicks" ) < 4 );
		keys( UP );
		// Up is pressed while countdownTicks is below 4, that is during the last start lights.
		assertTrue( "accelerating in the last lights boosts", num( player(), "boostTimer" ) > 0 );

		waitFor( "the player to drive off", 5000, () -> num( player(), "tileY" ) < startY - 24 );
		// 35 is the MIDP code of the # key. It clears showHud, and a second press is sent after
		// the check.
		keys( 35 );
		assertEquals( 0, num( "GameCanvas", "showHud" ) );
		keys( 35 );

		// Allows up to 90 s for some rival to pass its second checkpoint with a first lap time
		// recorded, so the rivals' driving itself is under test.
		waitFor( "a rival's first lap", 90000, () -> {
			for( int i = 0; i < 4; i++ )
				if( car( i ) != player() && num( car( i ), "checkpoint" ) >= 2 && ( (long[]) get( car( i ), "lapTimes" ) )[ 0 ] > 0 )
					return true;
			return false;
		} );
		int ranks = 0;
		for( int i = 0; i < 4; i++ )
			ranks |= 1 << num( car( i ), "rank" );
		assertEquals( "ranks 1..4, each once", 0x1E, ranks );
	}

	@Test
	public void pauseMenuStopsTheClockAndOffersItsRows() throws Exception
	{
		race( 1 );
		waitFor( "the start lights", 10000, () -> num( "GameCanvas", "countdownTicks" ) == 0 );
		// Raced time is now minus runStart. It must grow by less than a second across the 1.5 s
		// spent paused.
		long before = num( "GameCanvas", "now" ) - num( "GameCanvas", "runStart" );
		keys( SOFT );
		assertEquals( 7, menuState() );
		assertEquals( 3, num( "GameCanvas", "gameState" ) );
		Thread.sleep( 1500 );
		keys( SELECT );
		assertEquals( 1, num( "GameCanvas", "gameState" ) );
		waitFor( "the clock to resume", 5000, () -> num( "GameCanvas", "pauseTime" ) == 0 );
		long after = num( "GameCanvas", "now" ) - num( "GameCanvas", "runStart" );
		assertTrue( "paused time is not raced time: " + before + " -> " + after, after - before < 1000 );

		// Losing the screen opens the same pause menu as the soft key.
		call( canvas, "hideNotify" );
		assertEquals( 7, menuState() );
		keys( DOWN, DOWN, SELECT );
		// These key runs move through the pause menu's rows; only the resulting flags and states
		// are asserted.
		assertEquals( 0, num( "Assets", "sfxOn" ) );
		keys( SELECT, DOWN, SELECT );
		assertEquals( 1, num( "Assets", "sfxOn" ) );
		assertEquals( 0, num( "RacingCar", "autoThrottle" ) );
		keys( SELECT, UP, UP, SELECT );
		assertEquals( 1, num( "RacingCar", "autoThrottle" ) );
		assertEquals( "restart race", 6, menuState() );
		// A restarted race begins a fresh countdown, near 54 ticks, within a margin of 5 for ticks
		// already run.
		assertEquals( 54, num( "GameCanvas", "countdownTicks" ), 5 );
		keys( SOFT, UP, SELECT );
		assertEquals( "quit to the main menu", 0, menuState() );
	}

	@Test
	public void winningEntersBestTimesAndSavesTheNextTrackWhileLosingOffersRetryOrResults() throws Exception
	{
		mainMenu();
		int[][][] scores = (int[][][]) get( "Assets", "scores" );
		// Both the race-total table (index 0) and the best-lap table (index 1) for the first track
		// go back to placeholders, so the player's times below are sure to enter.
		scores[ 0 ][ 0 ] = new int[] { 599999, 599999, 599999 };
		scores[ 1 ][ 0 ] = new int[] { 599999, 599999, 599999 };
		race( 1 );
		// a rival's first lap, done before the race ends, beats the player's best lap
		Object rival = car( player() == car( 0 ) ? 1 : 0 );
		waitFor( "the rival over the line", 20000, () -> num( rival, "checkpoint" ) == 1 );
		set( rival, "checkpoint", 2 );
		( (long[]) get( rival, "lapTimes" ) )[ 0 ] = 20000;
		finishFirst();
		assertEquals( 0, num( "LevelMap", "pendingIndex" ) );
		assertEquals( "no best-lap bonus", 0, ( (int[]) get( "RacingCar", "scoreParts" ) )[ 1 ] );
		String results = (String) get( canvas, "resultText" );
		assertTrue( results, results.startsWith( "You won the race!" ) && results.contains( "1. You" ) );
		// 30000 + 31000 + 29000 = 90000 enters as the best race total, and 29000 as the best lap;
		// both carry the slot name TEST.
		assertEquals( 90000, ( (int[][][]) get( "Assets", "scores" ) )[ 0 ][ 0 ][ 0 ] );
		assertEquals( 29000, ( (int[][][]) get( "Assets", "scores" ) )[ 1 ][ 0 ][ 0 ] );
		assertEquals( "TEST", ( (String[][][]) get( "Assets", "labels" ) )[ 0 ][ 0 ][ 0 ] );
		// Winning track 1 saves track 2 as the slot's next track.
		assertEquals( 2, ( (byte[]) get( "RacingCar", "slotLevels" ) )[ 0 ] );
		keys( SELECT );
		assertEquals( "on to the shop", 13, menuState() );

		loseRace();
		// Index 3 is the outcome where the player is wrecked, as RulesTest's table lists it.
		assertEquals( 3, num( "LevelMap", "pendingIndex" ) );
		giveUp();
	}

	/** Wrecks the player on track 1 once the start lights are out: the race is lost. */
	static void loseRace() throws Exception
	{
		race( 1 );
		waitFor( "the start lights", 10000, () -> num( "GameCanvas", "countdownTicks" ) == 0 );
		set( player(), "health", 0 );
		// Setting health to 0 wrecks the player, which leads to the race-lost screen (9).
		screen( 9, "raceLostData" );
	}

	/** Gives up a lost race: the abandoned race's ranking, then the main menu. */
	static void giveUp() throws Exception
	{
		keys( BACK );
		// Back on the race-lost screen gives up and shows the abandoned race's ranking (11);
		// select then returns to the main menu.
		assertEquals( 11, menuState() );
		assertTrue( ( (String) get( canvas, "resultText" ) ).startsWith( "Race abandoned" ) );
		keys( SELECT );
		assertEquals( 0, menuState() );
	}

	@Test
	public void shopSellsRepairTyresAndEngineForPointsAndTheNextRaceUsesThem() throws Exception
	{
		mainMenu();
		saveCareer( 0, "SHOP", 2, 500, 1000, 0, 0 );
		byte[] shop = (byte[]) get( "GameCanvas", "shopData" );
		// These writes go into the game's own shopData array, so they stay in force for any later
		// test in this host.
		shop[ 15 ] = 0;
		shop[ 7 ] = -67;
		// Select opens the slots, and select on slot 0, which is in use, opens the shop (13).
		keys( SELECT, SELECT );
		assertEquals( 13, menuState() );
		keys( SELECT );
		// Repair adds a quarter of the 1000 maximum, so 500 becomes 750.
		assertEquals( "repair: a quarter of the maximum", 750, ( (short[]) get( "RacingCar", "slotHealth" ) )[ 0 ] );
		keys( RIGHT, SELECT, SELECT, RIGHT, SELECT );
		// 1000 points minus 100 for the repair, 300 for tyres and 100 for the engine leaves 500.
		// After the first tyres only 600 remained, too few for a second level.
		assertEquals( "tyres once (300), not twice (800), engine once (100)", 500, ( (short[]) get( "RacingCar", "slotPoints" ) )[ 0 ] );
		assertArrayEquals( new byte[] { 1, 1 }, ( (byte[][]) get( "RacingCar", "slotUpgrades" ) )[ 0 ] );

		// The saved career resumes on track 2 with the bought health and upgrades.
		raceStartsWith( 2, 750, 1, 1 );
	}

	@Test
	public void savedCareerResumesAtItsTrackAfterARestart() throws Exception
	{
		mainMenu();
		// Saving first and then blanking the in-memory arrays means the values can only come back
		// by reading V2G.
		saveCareer( 1, "CONT", 3, 600, 250, 1, 2 );
		// A restarted program holds only its initial values until Play reads V2G.
		set( "RacingCar", "slotNames", new String[] { "", "", "" } );
		set( "RacingCar", "slotLevels", new byte[] { 1, 1, 1 } );
		set( "RacingCar", "savedHealth", new short[ 3 ] );
		set( "RacingCar", "savedMaxHealth", new short[ 3 ] );
		set( "RacingCar", "savedPoints", new short[ 3 ] );
		set( "RacingCar", "savedUpgrades", new byte[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } } );
		// Play reads V2G, so slot 1 shows CONT and track 3 again.
		keys( SELECT );
		assertEquals( 2, menuState() );
		assertEquals( "CONT", slotName( 1 ) );
		assertEquals( 3, ( (byte[]) get( "RacingCar", "slotLevels" ) )[ 1 ] );
		keys( DOWN, SELECT );
		assertEquals( "a used slot goes to the shop", 13, menuState() );
		assertEquals( 250, ( (short[]) get( "RacingCar", "slotPoints" ) )[ 1 ] );
		raceStartsWith( 3, 600, 1, 2 );
	}

	@Test
	public void winningTheTenthTrackResetsTheSlotAndScrollsTheEnding() throws Exception
	{
		mainMenu();
		saveCareer( 2, "LAST", 10, 1000, 0, 0, 0 );
		// Play, down twice to slot 2, select into the shop, back to the track intro, then select
		// to race.
		keys( SELECT, DOWN, DOWN, SELECT, BACK, SELECT );
		waitFor( "the race", 20000, () -> num( "GameCanvas", "gameState" ) == 1 );
		assertEquals( 10, num( "LevelMap", "levelNumber" ) );
		finishFirst();
		// Winning the tenth track clears the slot to the empty name and track 1.
		assertEquals( "____", slotName( 2 ) );
		assertEquals( 1, ( (byte[]) get( "RacingCar", "slotLevels" ) )[ 2 ] );
		keys( SELECT );
		assertEquals( 15, menuState() );
		assertSame( get( "GameCanvas", "finaleData" ), get( "GameCanvas", "currentMenu" ) );
		long scroll = num( "GameCanvas", "splashScroll" );
		// The ending text must scroll by more than 5 steps within five seconds.
		waitFor( "the text to scroll", 5000, () -> num( "GameCanvas", "splashScroll" ) > scroll + 5 );
		keys( SELECT );
		assertEquals( 0, menuState() );
	}

	@Test
	public void bestTimesShowTheTopThreeOfTheChosenTrack() throws Exception
	{
		mainMenu();
		byte[] times = (byte[]) get( "GameCanvas", "hiscoreData" );
		times[ 3 ] = 0;
		times[ 7 ] = -97;
		( (int[][][]) get( "Assets", "scores" ) )[ 0 ][ 1 ][ 0 ] = 83456;
		( (String[][][]) get( "Assets", "labels" ) )[ 0 ][ 1 ][ 0 ] = "FAST";
		keys( DOWN, SELECT );
		// Down and select on the main menu opens the best times (17) on the first track. One right
		// shows the entry at index 1, and 83456 ms appears there as 1:23.4.
		assertEquals( 17, menuState() );
		keys( RIGHT );
		painted();
		String text = (String) get( canvas, "menuText" );
		assertTrue( text, text.contains( "\\lFAST\\r1:23.4" ) && text.contains( "LONG" ) );
		// Two lefts from the second track go past the first and wrap round to the tenth.
		keys( LEFT, LEFT );
		painted();
		assertTrue( "left from track 1 wraps to track 10", ( (String) get( canvas, "menuText" ) ).contains( "SNOW" ) );
	}

	@Test
	public void settingsToggleSoundAndAutoThrottleAndKeepThemInV2S() throws Exception
	{
		mainMenu();
		keys( DOWN, DOWN, SELECT );
		assertEquals( 18, menuState() );
		keys( SELECT, DOWN, SELECT );
		assertEquals( 18, menuState() );
		set( "Assets", "sfxOn", true );
		set( "RacingCar", "autoThrottle", true );
		// The flags are forced on in memory, and loadScores then reads V2S back. Finding both off
		// proves the toggles were stored.
		call( "Assets", "loadScores" );
		assertEquals( 0, num( "Assets", "sfxOn" ) );
		assertEquals( 0, num( "RacingCar", "autoThrottle" ) );
		keys( SELECT, UP, SELECT, BACK );
		assertEquals( 1, num( "Assets", "sfxOn" ) );
		assertEquals( 0, menuState() );
	}

	@Test
	public void helpFillsInTheKeysAndScrollsWhileAKeyIsHeldAndAboutShowsItsText() throws Exception
	{
		mainMenu();
		keys( DOWN, DOWN, DOWN, SELECT );
		assertEquals( 22, menuState() );
		painted();
		String help = (String) get( canvas, "menuText" );
		// The help text must have every key placeholder filled, with no % left.
		assertTrue( help, help.contains( "2 accelerate" ) && help.contains( "6 steer right" ) && !help.contains( "%" ) );
		// The key is held and not released, so the text must go on scrolling; the release follows
		// the check.
		call( canvas, "keyPressed", DOWN );
		long line = num( canvas, "textScroll" );
		waitFor( "the text to scroll on", 5000, () -> num( canvas, "textScroll" ) > line );
		call( canvas, "keyReleased", DOWN );

		keys( SELECT, DOWN, DOWN, DOWN, DOWN, SELECT );
		assertEquals( 23, menuState() );
		painted();
		// The About screen's text is exactly string -115 of the game's table.
		assertEquals( call( "Assets", "getString", -115 ), get( canvas, "menuText" ) );
	}

	/**
	 * Whether the menu music is heard: its player is started (MMAPI's STARTED, 400) and the host's
	 * MIDI sequencer behind it runs, which it does only where Java has a sound device.
	 */
	static boolean playing()
	{
		// 400 is STARTED in MMAPI's Player states; any other state, or no player at all, counts as
		// silent.
		Object player = get( "Assets", "player" );
		if( player == null || ( (Number) call( player, "getState" ) ).intValue() != 400 )
			return false;
		Object sequencer = get( player, "sequencer" );
		// The sequencer check makes this false on a host without a sound device, even when the
		// player reports STARTED.
		return sequencer instanceof Sequencer && ( (Sequencer) sequencer ).isRunning();
	}

	@Test
	public void musicStartsOnTheMenuAndReturnsWithTheScreenOnlyWhileSoundIsOn() throws Exception
	{
		mainMenu();
		// Quits and restarts the game so that the music starts on a first menu paint, which is the
		// case under test.
		keys( BACK );
		waitFor( "the MIDlet to end", 10000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet );
		start();
		waitFor( "the first menu paint", 5000, () -> num( "GameCanvas", "firstRun" ) == 0 );
		assertTrue( "the first menu paint starts the music", playing() );
		// Settings, then select to switch sound off.
		keys( DOWN, DOWN, SELECT, SELECT );
		assertEquals( 0, num( "Assets", "sfxOn" ) );
		assertFalse( "switching sound off stops it", playing() );
		// showNotify must not restart the music while sound is off.
		call( canvas, "showNotify" );
		assertFalse( "no music while sound is off", playing() );
		keys( SELECT );
		assertTrue( "switching sound on starts the music", playing() );
		call( canvas, "hideNotify" );
		assertFalse( "the hidden screen stops it", playing() );
		call( canvas, "showNotify" );
		assertTrue( "the returning screen restarts it", playing() );
	}
}
