/*
 * Parses one animation resource from a buffer entry. The result holds per-frame FrameData, a
 * timeline of frame starts and durations, bounds, and an optional block of six modifier tracks. A
 * frame whose link byte is not 255 shares another frame's FrameData. The constructor and copy()
 * both fill owned frames first and alias the linked ones afterward. applyFrame maps a tick to a
 * frame and renders it, and release() lowers the counts that this sprite's layers hold in
 * SpriteResources.
 */
import java.io.IOException;

public final class Sprite
{
	private int originX, originY, boundsWidth, boundsHeight;
	private FrameData[] layers;
	private int[] frameDurations;
	private int[] frameStarts;
	private int[] frameLinks;
	/**
	 * Stays at Integer.MAX_VALUE when any frame has an unbounded duration, and for the id -1
	 * placeholder, so applyFrame then only wraps a tick equal to Integer.MAX_VALUE.
	 */
	private int totalDuration = Integer.MAX_VALUE;
	private boolean looping;
	private boolean relativeTiming;
	private Modifier[] modifiers;
	private int pivotX, pivotY, boxWidth, boxHeight;
	private boolean visible = true;
	private int flags;

	/**
	 * These are shared by every id -1 sprite: one frame that starts at 0 and never ends. The first
	 * such sprite creates the single FrameData, and later ones reuse it.
	 */
	private static final int[] zeroIndex = new int[ 1 ];
	private static final int[] maxIndexArray = new int[]{ Integer.MAX_VALUE };
	private static FrameData[] sharedLayers;

	/**
	 * The copy shares the timing arrays and modifiers by reference, while each owned layer gets a
	 * new FrameData bound to the copy. Linked layers are aliased only after the first pass, so
	 * their target entry in the new array is already filled.
	 */
	public final Sprite copy()
	{
		Sprite sprite = new Sprite();
		sprite.frameDurations = frameDurations;
		sprite.frameStarts = frameStarts;
		sprite.frameLinks = frameLinks;
		sprite.looping = looping;
		sprite.totalDuration = totalDuration;
		sprite.relativeTiming = relativeTiming;
		sprite.originX = originX;
		sprite.originY = originY;
		sprite.boundsWidth = boundsWidth;
		sprite.boundsHeight = boundsHeight;
		sprite.flags = flags;
		sprite.pivotX = pivotX;
		sprite.pivotY = pivotY;
		sprite.boxWidth = boxWidth;
		sprite.boxHeight = boxHeight;
		sprite.modifiers = modifiers;
		sprite.visible = visible;
		int i = layers.length;
		sprite.layers = new FrameData[ i ];

		for ( int j = 0; j < i; j++ )
		{
			if ( !isLayerLinked( j ) )
			{
				sprite.layers[ j ] = layers[ j ].copyWithSource( sprite );
			}
		}

		// With a single frame, frameLinks may be null and no layer is linked, so this aliasing
		// pass is skipped.
		if ( i > 1 )
		{
			for ( int j = 0; j < i; j++ )
			{
				int l1 = frameLinks[ j ];

				if ( isLayerLinked( j ) )
				{
					sprite.layers[ j ] = sprite.layers[ l1 ];
				}
			}
		}

		return sprite;
	}

	private Sprite()
	{
	}

	public Sprite( int id, boolean preserveCursor ) throws IOException
	{
		if ( id == -1 )
		{
			if ( sharedLayers == null )
			{
				sharedLayers = new FrameData[ 1 ];
				sharedLayers[ 0 ] = new FrameData( true, this );
			}

			layers = sharedLayers;
			frameDurations = maxIndexArray;
			frameStarts = frameLinks = zeroIndex;
			return;
		}

		// Without preserveCursor, the pending-frame cursor in SpriteResources restarts at the
		// first queued record.
		if ( !preserveCursor )
		{
			SpriteResources.resetCursor();
		}

		ByteBuffer b = MainCanvas.readBufferEntry( id );
		int format = b.readUnsignedByte();
		// bit 0 clear: compact coordinates, bit 1 clear: one byte per duration
		boolean shortValues = ( format & 1 ) == 0;
		boolean byteDurations = ( format & 2 ) == 0;
		// n is the frame count; frameLinks exists only for more than one frame, and isLayerLinked
		// relies on that.
		int n = b.readUnsignedByte();
		frameDurations = new int[ n ];
		frameStarts = new int[ n ];

		if ( n > 1 )
		{
			frameLinks = new int[ n ];
		}

		layers = new FrameData[ n ];
		looping = b.readBoolean();
		relativeTiming = b.readBoolean();

		// The compact form stores a signed 16-bit origin and unsigned 8-bit bounds; the wide form
		// uses four ints.
		if ( shortValues )
		{
			originX = b.readShort();
			originY = b.readShort();
			boundsWidth = b.readUnsignedByte();
			boundsHeight = b.readUnsignedByte();
		}
		else
		{
			originX = b.readInt();
			originY = b.readInt();
			boundsWidth = b.readInt();
			boundsHeight = b.readInt();
		}

		flags = b.readUnsignedByte();
		int i = 0;

		for ( i = 0; i < n; i++ )
		{
			// 255 marks a frame with its own data; any other value is the index of the frame whose
			// FrameData it shares.
			int j = b.readUnsignedByte();

			if ( n > 1 )
			{
				frameLinks[ i ] = j;
			}

			if ( !isLayerLinked( i ) )
			{
				layers[ i ] = new FrameData( false, this );
			}
		}

		boolean dynamic = false;
		int t = 0;

		for ( i = 0; i < n; i++ )
		{
			int d = 0;

			if ( byteDurations )
			{
				d = b.readUnsignedByte();
			}
			else
			{
				d = b.readInt() & 65535;
			}

			// a zero duration means the frame lasts forever
			if ( d == 0 )
			{
				dynamic = true;
				d = Integer.MAX_VALUE;
			}

			frameDurations[ i ] = d;
			// Starts are running sums, e.g. durations 10, 20, 5 give starts 0, 10, 30 and a total
			// of 35.
			frameStarts[ i ] = t;
			t += d;
		}

		if ( !dynamic )
		{
			totalDuration = frameStarts[ n - 1 ] + frameDurations[ n - 1 ];
		}

		boolean hasModifierData = b.readBoolean();
		// Pivot and box fall back to origin and bounds when no modifier block follows.
		pivotX = originX;
		pivotY = originY;
		boxWidth = boundsWidth;
		boxHeight = boundsHeight;

		if ( hasModifierData )
		{
			if ( shortValues )
			{
				pivotX = b.readShort();
				pivotY = b.readShort();
				boxWidth = b.readUnsignedByte();
				boxHeight = b.readUnsignedByte();
			}
			else
			{
				pivotX = b.readInt();
				pivotY = b.readInt();
				boxWidth = b.readInt();
				boxHeight = b.readInt();
			}

			modifiers = new Modifier[ 6 ];

			for ( i = 0; i < 6; i++ )
			{
				modifiers[ i ] = new Modifier( i, totalDuration );
				modifiers[ i ].load( b, shortValues );
			}
		}

		// Frame bodies follow all the headers in frame order, and only owned frames have one.
		for ( i = 0; i < n; i++ )
		{
			if ( !isLayerLinked( i ) )
			{
				layers[ i ].read( b, shortValues, preserveCursor );
			}
		}

		if ( n > 1 )
		{
			for ( i = 0; i < n; i++ )
			{
				int l1 = frameLinks[ i ];

				if ( isLayerLinked( i ) )
				{
					layers[ i ] = layers[ l1 ];
				}
			}
		}
	}

	public final int getOriginX()
	{
		return originX;
	}

	public final int getOriginY()
	{
		return originY;
	}

	public final int getBoundsWidth()
	{
		return boundsWidth;
	}

	public final int getBoundsHeight()
	{
		return boundsHeight;
	}

	public final int getPivotX()
	{
		return pivotX;
	}

	public final int getPivotY()
	{
		return pivotY;
	}

	public final int getBoxWidth()
	{
		return boxWidth;
	}

	public final int getBoxHeight()
	{
		return boxHeight;
	}

	public final int getLayerCount()
	{
		return layers.length;
	}

	public final boolean isLooping()
	{
		return looping;
	}

	public final int getTotalDuration()
	{
		return totalDuration;
	}

	public final int getFrameStart( int i )
	{
		return frameStarts[ i ];
	}

	public final int getFrameDuration( int i )
	{
		return frameDurations[ i ];
	}

	public final void applyFrame( int x, int y, int tickTime )
	{
		int time = tickTime;
		int d;

		// Ticks past the end wrap; in the 10, 20, 5 example, tick 47 becomes 12.
		if ( time >= totalDuration )
		{
			time = time % totalDuration;
		}

		// Scanning back from the last frame finds the latest start not after time, so 12 selects
		// frame 1, which starts at 10.
		for ( d = frameDurations.length; --d >= 0; )
		{
			if ( time >= frameStarts[ d ] )
			{
				break;
			}
		}

		// Absolute timing passes the offset into the frame, 2 in the example; relative timing
		// passes the caller's tick unchanged.
		if ( !relativeTiming )
		{
			tickTime = time - frameStarts[ d ];
		}

		layers[ d ].render( x, y, tickTime );
	}

	public final FrameData getLayer( int i )
	{
		return layers[ i ];
	}

	public final boolean isLayerLinked( int i )
	{
		// A single-layer sprite never links, which also keeps this check away from a frameLinks
		// array that may be absent.
		if ( layers.length > 1 && frameLinks[ i ] != 255 )
		{
			return true;
		}

		return false;
	}

	/**
	 * modifiers is null unless the resource carried a modifier block.
	 */
	public final int getModifierValue( int i, int tickTime, boolean accumulate )
	{
		return modifiers[ i ].valueAt( tickTime, accumulate );
	}

	public final boolean hasModifiers()
	{
		if ( modifiers != null )
		{
			int i = 6;

			while ( --i >= 0 )
			{
				if ( modifiers[ i ].getCount() > 0 )
				{
					return true;
				}
			}
		}

		return false;
	}

	public final void release()
	{
		for ( int i = layers.length; --i >= 0; )
		{
			layers[ i ].clearBounds();
		}

		SpriteResources.applyDelta( this, -1 );
	}

	public final boolean isVisible()
	{
		return visible;
	}
}
