/**
 * A moving object on the track whose position is kept in both pixels and fixed point.
 */
public class Walker
{


	public static short[][][] anims = null;
	public int[] points;


	public static byte[][] roads = null;
	
	public byte type, animFrame, offX, offY,
		roadTile, state, shiftX;
	
	public short pos, initialPos;
	
	public int x, y, xFull, yFull, lastX,
		lastY;
	
	public boolean active;

	public boolean tickSpeedChange;

	boolean started = false;

	public byte speed, countdown;

	public byte roadState, frame;

	public short time;


	public Walker( byte type, byte frame, byte initSpeed, int x, int y, short pos )
	{
			
		this.speed = initSpeed;
		
		this.type = type;
		
		this.frame = frame;
		
		// The draw offset comes from the first animation frame's width and height plus a small
		// margin.
		offX = (byte) (anims[ this.frame ][ 0 ][ 2 ] + 2 );
		offY = (byte) (anims[ this.frame ][ 0 ][ 3 ] + 1 );	
		
		this.x = this.lastX = x;
		// The fixed-point copies use 15 fractional bits, so x = 3 gives xFull = 98304.
		xFull = x << 15;
		
		this.y = this.lastY = y; 
		yFull = y << 15;

		active = true;

		// -99 marks that no road tile has been read yet.
		roadTile = -99;
		state = 0;

		points = new int[9];

		initialPos = pos;
		this.pos = initialPos;	
	}


	// Tracks entering and leaving exit tiles and flags when the walker must change speed
	public final static void updateRoadTile( Walker w )
	{
			
		// Outside the track bounds nothing changes, not even tickSpeedChange.
		if( 	w.x >= 0 && w.x < Track.rawWidth
		&& w.y >= 0 && w.y < Track.rawHeight )
		{
			byte lastRoad = w.roadTile;

			short i = Track.roadIndexAt( w.x, w.y );
			w.roadTile = Track.roads[ i ];
			w.tickSpeedChange = false;

			// State 1 starts when the walker moves from a middle tile onto an exit tile.
			if( w.state == 0 
			&& Track.isMidTile( lastRoad )
			&& Track.isExitTile( w.roadTile ) )
			{
				w.state = 1;
				w.tickSpeedChange = true;
				return;
			}

			if( w.state == 1 )
			{
				// The walker goes back to state 0 once it leaves the route straight from an exit
				// tile.
				if( !Track.isRouteTile( w.roadTile ) && Track.isExitTile( lastRoad ) )
				{
					w.state = 0;
					return;
				}
				// Within an exit, the walker asks for a speed change on one side of the point 12
				// pixels into the tile.
				if( Track.isHorizontalExit( w.roadTile )
				&& Track.columnPixel( i )+12 > w.x )
					w.tickSpeedChange = true;
				if( Track.isVerticalExit( w.roadTile )
				&& Track.columnPixel( i )+12 < w.x )
					w.tickSpeedChange = true;
			}
		}
	}


	public final static byte tileOf( short val )
	{
		// Rounds to the nearest step of 15 and wraps to 0..23, so 37 gives 44 / 15 = 2.
		return (byte)( (val + 7) / 15 % 24 );
	}	
	

	/**
	 * The hit box is the current frame's size, grown on every side by the given margins, and its
	 * edges count as inside.
	 */
	public final static boolean containsPoint( Walker w, int x, int y, byte xOff, byte yOff )
	{
		int carX = w.x - xOff;
		int carY = w.y - yOff;
		int carR = w.x + anims[ w.frame][ w.animFrame ][ 2 ] + xOff;
		int carB = w.y + anims[ w.frame][ w.animFrame ][ 3 ] + yOff;

		return	( x >= carX && x <= carR ) && ( y <= carB && y >= carY );
	}
		
}
