/*
 * Loads and saves the game's resources: pak archives of data and images, the language string
 * table, best-time tables, three save slots in the RMS, and one looping MIDI track. loadPakHeaders
 * must run before readPakEntry, loadImage or loadData, because those read the destOffsets and
 * dataStart tables it fills. Each pak read opens the resource into the shared static stream is,
 * skips forward to an entry and then closes the stream, so reads must not overlap. Scores and
 * settings live in record 1 of store "V2S", and slot progress in record 1 of "V2G". Each save
 * rewrites the whole record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


final class Assets
{


	/**
	 * Indexed by the pak byte passed to openPak; loadData reads index 0 and loadImage reads index
	 * 1.
	 */
	private static final String[] pakPaths = new String[] {
			"/d.pak",
			"/g.pak",
			"/m.pak",
			"/s.pak" };

	/**
	 * Shared by openPak, loadPakHeaders and readPakEntry; each reader closes the stream and clears
	 * it when done.
	 */
	private static InputStream is = null;
	private static int[] fileCount;
	/**
	 * For each pak, the absolute end offset of each entry in the file. Entry i runs from the
	 * previous entry's end (or from dataStart when i = 0) up to destOffsets[i].
	 */
	private static int[][] destOffsets;
	/**
	 * File offset of the first entry's data, just past the header index.
	 */
	private static int[]  dataStart;
	

	// unused table
	static
	{
		byte[] vals =
		{
				60,10,
					60,10,
						60,10,
				60,10,
				60,10,
				60,16,
					50,12,
				50,12,
					60,16,
						70,16,
			50,16,
				60,18,
				65,19,
					70,20
		};
	}


	public static Image[] icons;		
	public static Image[] sprites;

	public static Image logo; 
	public static Image background;  



	public static StringBuffer scoreText = new StringBuffer(); 


	/**
	 * Raises GameCanvas.loadProgress in steps as the images arrive. loadImage yields null for any
	 * entry that fails, so an icon slot may hold null.
	 */
	public final static void loadImages( GameCanvas gc ) throws IOException
	{
		icons = new Image[10];

		icons[0] = loadImage( 0 );
		icons[1] = loadImage( 1 );
		GameCanvas.loadProgress = 55;

		icons[2] = loadImage( 2 );
		icons[3] = loadImage( 3 );
		GameCanvas.loadProgress = 60;

		icons[4] = loadImage( 25 );
		icons[5] = loadImage( 9 );
		icons[6] = loadImage( 10 );
		GameCanvas.loadProgress = 70;

		sprites = new Image[6];
	}


	private static String[] strings;


	public final static void loadStrings() throws Exception
	{
		// Layout: a big-endian int count, followed by that many modified-UTF-8 strings read with
		// readUTF.
		InputStream file = new Object().getClass().getResourceAsStream( "/lang.dat" );
		DataInputStream dis = new DataInputStream( file );

		int count = dis.readInt();
		strings = new String[ count ];
		for( short i = 0; i < count; i++ )
			strings[ i ] = dis.readUTF();

		dis.close();
	}


	/**
	 * Adds 128 to the index, so callers pass negative ids: -45 reads strings[83].
	 */
	public static final String getString( short idx )
	{
		return strings[ 128 + idx ];
	}


	private static RecordStore store;


	/**
	 * Record layout, shared with serializeScores: three booleans, then an int score and a UTF
	 * label for each of 2 types, 10 levels and 3 ranks.
	 */
	public final static void loadScores()
	{
		try
		{
			store = RecordStore.openRecordStore( "V2S", true );

			// On first run the defaults in scores and labels are stored, so record 1 exists before
			// it is read back.
			if( store.getNumRecords() == 0 )
			{
				byte[] b = serializeScores(); 
				store.addRecord( b, 0, b.length );
			}

			byte[] b = store.getRecord( 1 );
			ByteArrayInputStream bais = new ByteArrayInputStream( b );
			DataInputStream dis = new DataInputStream( bais );

			{
				sfxOn	= dis.readBoolean();
				musicOn	= dis.readBoolean();
				RacingCar.autoThrottle = dis.readBoolean();
			}

			for( byte i = 0; i < 2; i++ )
				for( byte j = 0; j < 10; j++ )
					for( byte k = 0; k < 3; k++ )
					{
						scores[ i ][ j ][ k ] = dis.readInt();
						labels[ i ][ j ][ k ] = dis.readUTF();
					}

			dis.close();
			bais.close();
			bais = null;
			b = null;
			dis = null;

			store.closeRecordStore();
		}
		catch( Exception e )
		{
			// On any failure, sfxOn, musicOn, autoThrottle and the tables keep their current
			// values.
			e.printStackTrace();
		}
	}


	public final static byte[] serializeScores() throws IOException
	{
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dis = new DataOutputStream( bais );

		{
			dis.writeBoolean( sfxOn );
			dis.writeBoolean( musicOn );
			dis.writeBoolean( RacingCar.autoThrottle );
		}

		for( byte i = 0; i < 2; i++ )
			for( byte j = 0; j < 10; j++ )
				for( byte k = 0; k < 3; k++ )
				{
					dis.writeInt( scores[ i ][ j ][ k ] );
					dis.writeUTF( labels[ i ][ j ][ k ] );	
				}

		dis.close();
		bais.close();

		// Still valid after close, because ByteArrayOutputStream keeps its buffer.
		return bais.toByteArray();
	}


	public final static void saveScores()
	{
		try
		{
			store = RecordStore.openRecordStore( "V2S", true );

			byte[] b = serializeScores();
			// Replaces record 1 as a whole, so that record must already exist; any failure is only
			// printed.
			store.setRecord( 1,  b, 0, b.length );

			store.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * Lower values rank higher. A value qualifies only when it is positive and strictly below the
	 * third-place entry: with ranks {100,200,300}, 300 does not qualify but 299 does.
	 */
	public final static boolean isHighScore( byte type, byte level, int val )
	{
		if( val > 0 && val < scores[ type ][ level ][ 2 ] )
			return true;

		return false;
	}


	/**
	 * Finds the first rank the value beats and moves the lower ranks down one place, dropping the
	 * old third. With {100,200,300} and 150, i = 1, rank 2 takes 200 and rank 1 takes 150, giving
	 * {100,150,200}. A tie does not displace an entry. The table is saved at once after an insert.
	 */
	public final static void addScore( byte type, byte level, int val, String label )
	{
		for( int i = 0; i < 3; i++ )
			if( val < scores[ type ][ level ][ i ] )
			{
				for( byte j = 2; j > i; j-- )
				{
					scores[ type ][ level ][ j ] = scores[ type ][ level ][ j-1 ];
					labels[ type ][ level ][ j ] = labels[ type ][ level ][ j-1 ];
				}

				scores[ type ][ level ][ i ] = val;
				labels[ type ][ level ][ i ] = label;

				saveScores();
				break;
			}
	}


	/**
	 * Clears and refills the shared scoreText, so the returned String is the only stable copy. The
	 * sequences \l and \r are appended as literal two-character text.
	 */
	public static final String buildScoreText( int level )
	{
		scoreText.delete( 0, scoreText.length() );


		scoreText.append( "\\l" );
		// The heading for type 0 comes from strings[83]; the second block's heading comes from
		// strings[84].
		scoreText.append( getString( (short) -45 ) );
		scoreText.append( "\n" );

		for( int i = 0; i < 3; i++ )
		{
			scoreText.append( "\\l" );
			scoreText.append( labels[ 0 ][ level ][ i ] );
			scoreText.append( "\\r" );
			scoreText.append( GameCanvas.formatTime( scores[ 0 ][ level ][ i ] ) );
			scoreText.append( "\n" );
		}

		scoreText.append( "\\l" );
		scoreText.append( getString( (short) -44 ) );
		scoreText.append( "\n" );

		for( int i = 0; i < 3; i++ )
		{
			scoreText.append( "\\l" );
			scoreText.append( labels[ 1 ][ level ][ i ] );
			scoreText.append( "\\r" );
			scoreText.append( GameCanvas.formatTime( scores[ 1 ][ level ][ i ] ) );
			scoreText.append( "\n" );
		}

		return scoreText.toString();
	}


	/**
	 * Clears a slot to four underscores and zeros, sets the level to 1, and saves at once.
	 */
	public final static void resetSlot( byte slot )
	{
		RacingCar.slotNames[ slot ] = "";
		for( int i = 0; i < 4; i++ )
			RacingCar.slotNames[ slot ] += "_";

		RacingCar.savedPoints[ slot ] = RacingCar.savedHealth[ slot ] = RacingCar.savedMaxHealth[ slot ] = 0;
		RacingCar.savedUpgrades[ slot ][ 0 ] = RacingCar.savedUpgrades[ slot ][ 1 ] = 0;
		RacingCar.slotLevels[ slot ] = 1;

		// saveProgress writes all three slots, so resetting one slot also rewrites the other two
		// as they are held in memory.
		saveProgress();
	}


	/**
	 * Copies the total bonus, the car's health and grip values, and the current level number into
	 * the slot arrays, then rewrites the whole save.
	 */
	public final static void saveSlot( RacingCar car, byte slot ) throws Exception
	{
		RacingCar.savedPoints[ slot ] = RacingCar.totalBonus;
		RacingCar.savedHealth[ slot ] = car.health;
		RacingCar.savedMaxHealth[ slot ] = car.maxHealth;

		RacingCar.savedUpgrades[ slot ][ 0 ] = car.cornerGrip[ 0 ];
		RacingCar.savedUpgrades[ slot ][ 1 ] = car.cornerGrip[ 1 ];

		RacingCar.slotLevels[ slot ] = LevelMap.levelNumber;

		saveProgress();	
	}


	public final static void saveProgress()
	{
		// Any exception while opening, writing or closing is discarded without notice.
		try
		{
			RecordStore store = RecordStore.openRecordStore( "V2G", true );

			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dis = new DataOutputStream( bais );

			// Per slot: a UTF name, three shorts, then three bytes, in the order loadProgress
			// reads them. writeShort keeps only the low 16 bits of each value.
			for( int i = 0; i < 3; i++ )
			{
				dis.writeUTF( RacingCar.slotNames[i] );
				dis.writeShort( RacingCar.savedPoints[i] );
				dis.writeShort( RacingCar.savedHealth[i] );
				dis.writeShort( RacingCar.savedMaxHealth[i] );
				dis.writeByte( RacingCar.savedUpgrades[i][0] );
				dis.writeByte( RacingCar.savedUpgrades[i][1] );
				dis.writeByte( RacingCar.slotLevels[i] );
			}

			byte[] b = bais.toByteArray();


			// Record ids start at 1, so the first addRecord creates the record 1 that later saves
			// overwrite.
			if( store.getNumRecords() == 0 )
				store.addRecord( b, 0, b.length );
			else
				store.setRecord( 1,  b, 0, b.length );

			dis.close();
			bais.close();

			dis = null;
			bais = null;
			b = null;

			store.closeRecordStore();
		}
        catch( Exception e ) {
		}
	}


	/**
	 * Unlike saveProgress, this lets exceptions through. When no record exists yet, the slot
	 * arrays keep their in-memory values.
	 */
	public final static void loadProgress() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( "V2G", true );

		if( store.getNumRecords() > 0 )
		{
			byte[] b = store.getRecord( 1 );
			ByteArrayInputStream bais = new ByteArrayInputStream( b );
			DataInputStream dis = new DataInputStream( bais );

			for( int i = 0; i < 3; i++ )
			{
				RacingCar.slotNames[i] = dis.readUTF();
				RacingCar.savedPoints[i] = dis.readShort();
				RacingCar.savedHealth[i] = dis.readShort();
				RacingCar.savedMaxHealth[i] = dis.readShort();
				RacingCar.savedUpgrades[i][0] = dis.readByte();
				RacingCar.savedUpgrades[i][1] = dis.readByte();
				RacingCar.slotLevels[i] = dis.readByte();
			}

			dis.close();
			bais.close();

			dis = null;
			bais = null;
			b = null;
		}

		store.closeRecordStore();
	}



	/**
	 * Each pak header holds one skipped byte, a big-endian 16-bit entry count, and then for each
	 * entry a 4-byte big-endian end offset and a flag byte. Only paks 0 and 1 are indexed, because
	 * the arrays have length 2.
	 */
	protected final static void loadPakHeaders() throws IOException
	{
		try
		{
			fileCount =  new int[ 2 ];
			destOffsets = new int[ 2 ][];
			dataStart = new int[ 2 ];

			for( byte h = 0; h < fileCount.length; h++ )
			{
				is = openPak( h );

				is.read();

				// Cast to short, so a count of 32768 or more turns negative.
				fileCount[ h ] = (short)( ( ( is.read() & 0xFF ) << 8 ) | ( is.read() & 0xFF ) );

				destOffsets[ h ] = new int[ fileCount[ h ] ];

				byte[] flags = new byte[ fileCount[ h ] ];

				// Each entry takes 5 bytes, so with 4 entries the header ends at 3 + 4*5 = 23, the
				// value later stored in dataStart.
				for( int i = 0; i < fileCount[ h ]; i++ )
				{
					destOffsets[ h ][ i ] =
						( ( is.read() & 0xFF ) << 24 )
					|	( ( is.read() & 0xFF ) << 16 )
					|	( ( is.read() & 0xFF ) << 8 )
					|	( ( is.read() & 0xFF ) );

					flags[ i ] = (byte)( is.read() & 0xFF );
				}

				// data starts after the 3-byte header and the 5-byte index entries
				dataStart[ h ] = ( 3 + fileCount[ h ] + ( fileCount[ h ] << 2 ) );

				is.close();
			}

		}

		finally
		{
			is.close();
			is = null;
			System.gc();
		}
	}


	protected final static InputStream openPak( byte pak ) throws IOException
	{
		is = new Object().getClass().getResourceAsStream( pakPaths[ pak ] );
		return is;
	}


	/**
	 * An entry's length is its end offset minus its start: with dataStart 23 and destOffsets
	 * {100,250}, entry 1 is 150 bytes long from offset 100. For pak 1 the entry is itself a list:
	 * b[0] holds a count, followed by that many big-endian short entry indices. The result is the
	 * PNG signature followed by those entries' bytes in order.
	 */
	protected final static byte[] readPakEntry( byte pak, int index ) throws IOException
	{
		is = openPak( pak );
		int offset = 0, len;

		int start = ( index > 0 ? destOffsets[ pak ][ index - 1 ] : dataStart[ pak ]);


		len = ( destOffsets[ pak][ index ] - start );

		byte[] b = readBytes( is, start, len );

		// image entries list shared chunks that are joined behind a PNG signature
		if( pak == 1 )
		{
			short[] layer = new short[ b[ 0 ] ];
			
			for( int i = 0, o = 1; i < layer.length; i++, o += 2 )
				layer[ i ] = (short)( ( ( b[ o ] & 0xFF ) << 8 ) | ( b[ o + 1 ] & 0xFF ) );

			// offset tracks the absolute stream position; after the first read the stream sits at
			// start + len.
			offset += start + len;

			ByteArrayOutputStream lb = new ByteArrayOutputStream();

			lb.write( new byte[] { (byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A } );

			for( int i = 0; i < layer.length; i++ )
			{
				// skip only moves forward, so the listed indices must be at least 1, rising, and
				// each one after the list entry itself. Here len is the gap to skip and start is
				// the chunk length.
				len = ( destOffsets[ pak ][ layer[ i ]-1 ] - offset );
				start = ( destOffsets[ pak ][ layer[ i ] ] - 
						( destOffsets[ pak ][ layer[ i ]-1 ] ) 	);

				lb.write( readBytes( is, len, start ) );
				offset += ( len + start );
			}

			b = lb.toByteArray();

			lb.close();
			lb = null;
			layer = null;
			System.gc();
		}

		is.close();
		is = null;
		System.gc();

		return b;
	}


	/**
	 * Skips start bytes from the stream's current position, not from the file start. The loop
	 * repeats because skip may skip fewer bytes than asked.
	 */
	protected final static byte[] readBytes( InputStream in, int start, int len ) throws IOException
	{
		int skipped = 0;

		while( ( skipped += in.skip( start - skipped ) ) < start ) ;

		byte[] bytes = new byte[ len ];

		// A single read may return fewer than len bytes, so readFully reads on until all are in.
		new DataInputStream( in ).readFully( bytes, 0, len );

		return bytes;
	}

	/**
	 * Returns null on any failure, including a missing header table or bytes that cannot be
	 * decoded as an image.
	 */
	public final static Image loadImage( int id )
	{
		Image image = null;

		try {
			byte[] ar = readPakEntry( (byte) 1, id );
			image = Image.createImage( ar, 0, ar.length );
		}
		catch( Exception e ) {}

		return image;
	}


	/**
	 * Returns null on failure; otherwise returns a stream over the entry's bytes held in memory.
	 */
	public final static DataInputStream loadData( int id )
	{
		DataInputStream idis = null;

		try {
			byte[] ar = readPakEntry( (byte) 0, id );
			ByteArrayInputStream ibais = new ByteArrayInputStream( ar );
			idis = new DataInputStream( ibais );
		}
		catch( Exception e ) {}

		return idis;
	}





	/**
	 * Acts only for type 1, and only while sfxOn is set. The player is built once, set to loop
	 * without end at volume 30, and tracker records that it exists; later calls just start it
	 * again.
	 */
	public static final void playMusic( RacingCar car, byte type )
	{
		if( type == 1 && sfxOn )
		{
			try
			{
				if( tracker == -1 )
				{
					Object o = new Object();
					player = Manager.createPlayer(
						o.getClass().getResourceAsStream( "/Vaillant2_-_Music_MIX.mid" ), "audio/midi" );

					player.realize();
					player.setLoopCount( -1  );
					VolumeControl vc = 
						(VolumeControl) player.getControl( "VolumeControl");
					vc.setLevel( 30 );
					tracker = type;
				}

				player.start();
			}

			catch( Exception e )
			{
				return;
			}
		}
	}


	/**
	 * Stops only a track that is playing and rewinds it to zero, so the next start plays from the
	 * beginning. Errors are ignored.
	 */
	public final static void stopMusic()
	{
		try	{
			if( tracker != -1 )
				if( player.getState() == Player.STARTED )
				{
					player.stop();
					player.setMediaTime(0);
				}

		}

		catch( Exception e ) {}
	}


	public static boolean sfxOn = true;
	public static boolean musicOn = true;

	/**
	 * Stays -1 until playMusic has created the player.
	 */
	private static byte tracker = -1;
	private static Player player;

	/**
	 * Indexed [type][level][rank], with rank 0 the best. 599999 fills the default places, so any
	 * positive value below it qualifies.
	 */
	public static int[][][] scores =
	{{
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 }
	},{
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 },
			{ 599999,599999,599999 }
}};


	/**
	 * Same shape as scores; each default label is four characters.
	 */
	public static String[][][] labels =
	{{
			{ "GECI","DECI","PREC" },
			{ "KING","LEAR","DEAD" },
			{ "GDM ","INDA","HOUS" },
			{ "TEXS","DRVR","LAST" },
			{ "EROL","DIAH","MCDO" },
			{ "KILU","KOLY","KELT" },
			{ "YOHO","XOHO","SOHO" },
			{ "JAIM","BDIM","KRIM" },
			{ "CAPT","LOOK","TOOK" },
			{ "SNOW","WHIT","CSTL" }
	},{
			{ "MICH","VAIL","DUAL" },
			{ "LONG","LIVE","KING" },
			{ "H H ","YOYO","HEHE" },
			{ "VLRJ","FAST","DRVR" },
			{ "GUUD","CHES","PLYR" },
			{ "GILE","STRT","FGHT" },
			{ "BGST","MOJO","HOUS" },
			{ "JABA","DABA","DOOH" },	
			{ "ARIM","BDUL","JBAR" },
			{ "EON ","MEGA","ZHUR" }
	}};



}
