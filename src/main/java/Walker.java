/**
 * Holds one walker's position, hitbox and route state, with static helpers that track the tile
 * under it and test points against its box. The constructor sizes the hitbox from the shared
 * frameData table, which must be loaded first. It keeps both whole coordinates and 15-bit
 * fixed-point copies of the position. updateRoadTile switches state from 0 to 1 when the walker
 * passes from a middle tile onto an exit tile, and back to 0 when it leaves the route after an
 * exit tile.
 */
public class Walker
{


	/**
	 * Indexed [frame][frameIndex]; elements 2 and 3 give a frame's width and height.
	 */
	public static short[][][] frameData = null;
	public int[] points;


	public static byte[][] contactOffsets = null;
	
	public byte kind, frameIndex, hitWidth, hitHeight,
		roadTile, state, phase;
	
	public short health, maxHealth;
	
	public int tileX, tileY, pixelX, pixelY, spawnX,
		spawnY;
	
	public boolean visible;

	public boolean tickSpeedChange;

	boolean flagged = false;

	public byte direction, stepCounter;

	public byte startGate, frame;

	public short timer;


	public Walker( byte kind, byte frame, byte direction, int x, int y, short health )
	{
			
		this.direction = direction;
		
		this.kind = kind;
		
		this.frame = frame;
		
		hitWidth = (byte) (frameData[ this.frame ][ 0 ][ 2 ] + 2 );
		hitHeight = (byte) (frameData[ this.frame ][ 0 ][ 3 ] + 1 );	
		
		this.tileX = this.spawnX = x;
		// The fixed-point copies use 15 fractional bits, so x = 3 gives pixelX = 98304.
		pixelX = x << 15;
		
		this.tileY = this.spawnY = y; 
		pixelY = y << 15;

		visible = true;

		// Holds -99 until the first updateRoadTile call made while the walker is inside the map
		// bounds.
		roadTile = -99;
		state = 0;

		points = new int[9];

		maxHealth = health;
		this.health = maxHealth;	
	}


	// Tracks entering and leaving exit tiles and flags when the walker must change speed
	public final static void updateRoadTile( Walker w )
	{
			
		if( 	w.tileX >= 0 && w.tileX < LevelMap.mapPixelWidth
		&& w.tileY >= 0 && w.tileY < LevelMap.mapPixelHeight )
		{
			byte lastRoad = w.roadTile;

			short i = LevelMap.tileIndexAt( w.tileX, w.tileY );
			w.roadTile = LevelMap.tileData[ i ];
			w.tickSpeedChange = false;

			if( w.state == 0 
			&& LevelMap.isMidTile( lastRoad )
			&& LevelMap.isExitTile( w.roadTile ) )
			{
				w.state = 1;
				w.tickSpeedChange = true;
				return;
			}

			if( w.state == 1 )
			{
				if( !LevelMap.isRouteTile( w.roadTile ) && LevelMap.isExitTile( lastRoad ) )
				{
					w.state = 0;
					return;
				}
				if( LevelMap.isHorizontalExit( w.roadTile )
				&& LevelMap.columnPixel( i )+12 > w.tileX )
					w.tickSpeedChange = true;
				if( LevelMap.isVerticalExit( w.roadTile )
				&& LevelMap.columnPixel( i )+12 < w.tileX )
					w.tickSpeedChange = true;
			}
		}
	}


	/**
	 * Adds 7 before dividing by 15 and wraps at 24: 30 gives 2, and 360 gives 0.
	 */
	public final static byte tileOf( short val )
	{
		return (byte)( (val + 7) / 15 % 24 );
	}	
	

	/**
	 * Inclusive test against the current frame's box, widened by xOff and yOff: with tileX 10,
	 * width 20 and xOff 2, any x from 8 to 32 passes.
	 */
	public final static boolean containsPoint( Walker w, int x, int y, byte xOff, byte yOff )
	{
		int carX = w.tileX - xOff;
		int carY = w.tileY - yOff;
		int carR = w.tileX + frameData[ w.frame][ w.frameIndex ][ 2 ] + xOff;
		int carB = w.tileY + frameData[ w.frame][ w.frameIndex ][ 3 ] + yOff;

		return	( x >= carX && x <= carR ) && ( y <= carB && y >= carY );
	}
		
}
