import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real game in MicroEmulator's headless host, in this JVM, and reaches its statics and
 * members through the MIDlet's class loader (the host loads and instruments its own copies of the
 * game's classes).
 */
class GameHost
{
	static MIDlet midlet;
	static Object canvas;

	/**
	 * Starts the game (again, if a test quit it) and waits for its first menu. With --rms memory
	 * the record stores live as long as the host does.
	 */
	static synchronized void start() throws Exception
	{
		// The bridge reports another MIDlet, or none, once a test has quit the game, so the host
		// is started afresh rather than reused.
		if( midlet == null || MIDletBridge.getCurrentMIDlet() != midlet )
		{
			MIDlet old = midlet;
			// A daemon thread, so the JVM can still exit when the tests end while the host keeps
			// running; with in-memory record stores every restart in this JVM sees what earlier
			// tests saved.
			Thread host = new Thread( () -> Headless.main( new String[] { "--rms", "memory", "Game" } ) );
			host.setDaemon( true );
			host.start();
			// The old MIDlet is excluded because the bridge can still report it until the new
			// instance exists, and taking it would hand back a dead game.
			waitFor( "the MIDlet", 60000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals( "Game" )
				&& MIDletBridge.getCurrentMIDlet() != old );
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = get( midlet, "canvas" );
			// Tests count gameState 3 as the main menu; mainMenu sets the same value.
			waitFor( "the main menu", 60000, () -> num( "GameCanvas", "gameState" ) == 3 );
		}
	}

	/**
	 * Must go through the MIDlet's loader: the test's own loader would give a separate copy of
	 * each game class with its own statics. Needs start() to have run, since midlet is null before
	 * that.
	 */
	static Class<?> type( String name ) throws ClassNotFoundException
	{
		return Class.forName( name, true, midlet.getClass().getClassLoader() );
	}

	/**
	 * Walks up the superclasses because getDeclaredField sees one class only; a field in a
	 * subclass hides one of the same name further up.
	 */
	private static Field field( Class<?> c, String name ) throws NoSuchFieldException
	{
		for( ; c != null; c = c.getSuperclass() )
			try { Field f = c.getDeclaredField( name ); f.setAccessible( true ); return f; }
			catch( NoSuchFieldException e ) {}
		throw new NoSuchFieldException( name );
	}

	/** A static field of a game class, or a field of a game object. */
	static Object get( Object owner, String name )
	{
		// A String owner is read as a class name, so fields of a String object itself cannot be
		// reached this way. Every failure comes back as a RuntimeException.
		try {
			return owner instanceof String
				? field( type( (String) owner ), name ).get( null )
				: field( owner.getClass(), name ).get( owner );
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	static void set( Object owner, String name, Object value )
	{
		try {
			// Narrowing wraps like a Java cast: 300 set into a byte field is stored as 44.
			Field f = owner instanceof String ? field( type( (String) owner ), name ) : field( owner.getClass(), name );
			Class<?> t = f.getType();
			// Numbers are narrowed to the field's own type, as the game's casts would do.
			if( value instanceof Number && t.isPrimitive() )
				value = t == byte.class ? (Object) ( (Number) value ).byteValue()
					: t == short.class ? (Object) ( (Number) value ).shortValue()
					: t == long.class ? (Object) ( (Number) value ).longValue() : (Object) ( (Number) value ).intValue();
			// A null receiver is what Field.set takes for a static field.
			f.set( owner instanceof String ? null : owner, value );
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	static long num( Object owner, String name )
	{
		Object v = get( owner, name );
		// Booleans read as 1 or 0, so flags can be asserted like numbers; any other value that is
		// not a Number throws ClassCastException.
		return v instanceof Boolean ? ( (Boolean) v ? 1 : 0 ) : ( (Number) v ).longValue();
	}

	/** Element i of an array, as a number, a string or an object. */
	static Object at( Object array, int i )
	{
		// Primitive elements come back boxed.
		return Array.get( array, i );
	}

	/** Calls a static method of a game class, or a method of a game object, by name and argument count. */
	static Object call( Object owner, String name, Object... args )
	{
		try {
			// Takes the first method with a matching name and argument count, searching the
			// subclass first. Among overloads with the same count, the pick follows
			// getDeclaredMethods, whose order is not specified.
			Class<?> c = owner instanceof String ? type( (String) owner ) : owner.getClass();
			for( ; c != null; c = c.getSuperclass() )
				for( Method m : c.getDeclaredMethods() )
					if( m.getName().equals( name ) && m.getParameterCount() == args.length )
					{
						m.setAccessible( true );
						Class<?>[] p = m.getParameterTypes();
						// Narrows byte and short arguments in place in the caller's array, because
						// boxed Integers would not fit those parameters.
						for( int i = 0; i < args.length; i++ )
							if( p[ i ] == byte.class ) args[ i ] = ( (Number) args[ i ] ).byteValue();
							else if( p[ i ] == short.class ) args[ i ] = ( (Number) args[ i ] ).shortValue();
						// A method handle, since reflection's generated accessors cannot live in the host's loader.
						return owner instanceof String
							? MethodHandles.lookup().unreflect( m ).invokeWithArguments( args )
							: MethodHandles.lookup().unreflect( m ).bindTo( owner ).invokeWithArguments( args );
					}
		}
		catch( RuntimeException | Error e ) { throw e; }
		catch( Throwable e ) { throw new RuntimeException( e ); }
		// Reached only when no class in the chain has such a method.
		throw new RuntimeException( "no method " + name );
	}

	/** Presses and releases each key on the game's canvas. */
	static void keys( int... codes ) throws InterruptedException
	{
		// Each key is pressed and released on the test thread before the next one, with a 30 ms
		// gap between keys.
		for( int code : codes )
		{
			call( canvas, "keyPressed", code );
			call( canvas, "keyReleased", code );
			Thread.sleep( 30 );
		}
	}

	/** Leaves whatever screen is up for the main menu. */
	static void mainMenu() throws Exception
	{
		// start() first, so this also works after a test has quit the MIDlet.
		start();
		call( canvas, "showMainMenu" );
		call( "GameCanvas", "setGameState", 3 );
		// lets a race tick that was under way finish
		Thread.sleep( 300 );
	}

	/** Starts a race on the given track for slot 0, from the track intro as the select key does. */
	static void race( int track ) throws Exception
	{
		mainMenu();
		set( "GameCanvas", "selectedMenuIndex", 0 );
		( (String[]) get( "RacingCar", "slotNames" ) )[ 0 ] = "TEST";
		set( "LevelMap", "levelNumber", track );
		set( "GameCanvas", "menuState", 4 );
		// With menuState 4, action 0 is the track intro's select, which starts the race.
		call( canvas, "handleAction", 0 );
		waitFor( "the race", 20000, () -> num( "GameCanvas", "gameState" ) == 1 );
	}

	static Object player()
	{
		return get( "GameCanvas", "currentRacer" );
	}

	static Object car( int i )
	{
		// The actors array includes the player, so compare against player() to tell rivals apart.
		return at( get( "LevelMap", "actors" ), i );
	}

	static long menuState()
	{
		return num( "GameCanvas", "menuState" );
	}

	/** Waits until the game loop has opened a screen; handleAction sets its menu last. */
	static void screen( int state, String menu ) throws InterruptedException
	{
		// The menu is compared by identity, and handleAction sets it last, so a match means the
		// screen is fully set up.
		waitFor( "screen " + state, 20000, () -> menuState() == state && get( "GameCanvas", "currentMenu" ) == get( "GameCanvas", menu ) );
	}

	static void waitFor( String what, long millis, BooleanSupplier done ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that is true when time runs out
		// still passes. AssertionError makes JUnit report a timeout as a test failure.
		while( !done.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}
}
