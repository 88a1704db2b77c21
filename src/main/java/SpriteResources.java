/*
 * Keeps static caches of decoded images and of sprite players, each with a reference count, plus
 * palette tables for indexed pixel data. Images live in slots matched by resource key, detail
 * value and scale. registerSprite either builds a slot's image at once or queues a record, and
 * loadNextFrame builds queued records in turn using a shared cursor. applyDelta adjusts slot and
 * instance counts from a sprite's layer events, releaseUnused frees images whose count is zero,
 * and an instance whose count drops to zero has its player disposed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteResources
{
	/**
	 * Each queued build is five ints: slot index, resource key, detail, flip and scale multiplier.
	 * cursor is the next record that loadNextFrame builds.
	 */
	private static int[] pendingEntries;
	private static int pendingCount;
	private static int cursor;
	/**
	 * Slot i's image is slots[i]. The parallel arrays hold its key (-1 once freed), detail, scale
	 * key and reference count, and all of them grow together by doubling.
	 */
	private static Vector slots = new Vector( 381, 381 );
	private static short[] slotCounts = new short[ 381 ];
	private static int[] slotKeys = new int[ 381 ];
	private static byte[] slotLevels = new byte[ 381 ];
	private static short[] slotScales = new short[ 381 ];
	private static int[][] paletteTables;
	/**
	 * Instance index i holds a SpritePlayer, or instanceLock while its sprite loads, with the
	 * resource key and reference count kept in the parallel arrays.
	 */
	private static Vector instances;
	private static short[] instanceCounts;
	private static int[] instanceKeys;
	private static Object instanceLock;

	public SpriteResources()
	{
		super();
	}

	public static void loadPalettes()
	{
		// Each palette index entry is a four byte resource id, so the table count is the entry
		// length divided by four.
		ByteBuffer b = MainCanvas.readBufferEntry( 262214 );
		paletteTables = new int[ b.size() >> 2 ][];

		for( int i = 0; i < paletteTables.length; i++ )
		{
			// A palette that fails to load is skipped, and the remaining tables still load.
			try
			{
				ByteBuffer entry = MainCanvas.readBufferEntry( b.readInt() );
				int colourCount = entry.size() / 3;
				paletteTables[ i ] = new int[ colourCount ];

				for( int j = 0; j < colourCount; j++ )
				{
					int colour = ( entry.readUnsignedByte() << 16 ) | ( entry.readUnsignedByte() << 8 ) | entry.readUnsignedByte();
					colour |= 0xFF000000;
					paletteTables[ i ][ j ] = colour;
				}

				// Index 0 becomes fully transparent, and buildFrame requests alpha processing for
				// palette images.
				paletteTables[ i ][ 0 ] = 0;
			}
			catch( Exception e )
			{
			}
		}
	}

	public static void resetCursor()
	{
		cursor = 0;
	}

	/**
	 * Returns null when the Sprite constructor throws IOException; other exceptions propagate.
	 */
	public static Sprite loadSpriteChecked( int key, boolean preserveCursor )
	{
		if ( !preserveCursor )
		{
			cursor = 0;
		}

		Sprite sprite = null;

		try
		{
			sprite = new Sprite( key, preserveCursor );
		}
		catch ( IOException e )
		{
		}

		return sprite;
	}

	public static Sprite loadSprite( int key )
	{
		return loadSpriteChecked( key, false );
	}

	public static Sprite[] loadSpritesChecked( int[] keys, boolean preserveCursor )
	{
		Sprite[] sprites = new Sprite[ keys.length ];

		for ( int i = 0; i < keys.length; i++ )
		{
			sprites[ i ] = loadSpriteChecked( keys[ i ], preserveCursor );
		}

		return sprites;
	}

	public static Sprite[] loadSprites( int[] keys )
	{
		return loadSpritesChecked( keys, false );
	}

	public static Image getImage( int key )
	{
		return decodeFrame( key ).image;
	}

	/**
	 * Returns null for key -1, or when a six-byte entry fails to decode.
	 */
	private static OffscreenCanvas decodeFrame( int key )
	{
		OffscreenCanvas info = null;

		if ( key != -1 )
		{
			ByteBuffer b = MainCanvas.readBufferEntry( key );

			// a six byte entry references a raw image instead of a sprite
			if ( b.size() == 6 ) try
			{
				// The six bytes are a scale byte, a four-byte image key and a detail byte. The
				// high nibble plus one is an integer multiplier, so 0x10 gives 2, which is 2048 in
				// 1024-based fixed point.
				int scale = ( b.readUnsignedByte() >> 4 ) + 1;
				info = buildFrame( b.readInt(), b.readUnsignedByte(), 0, scale << 10, -1 );
			}
			catch ( Exception e )
			{
			}
			else
			{
				// Otherwise the first image of the sprite's first layer is taken, and release()
				// then lowers the counts referenced by the sprite's layers.
				Sprite sprite = SpriteResources.loadSpriteChecked( key, true );
				OffscreenCanvas[] images = new OffscreenCanvas[ 1 ];
				sprite.getLayer( 0 ).getSpriteFrames( images );
				info = images[ 0 ];
				sprite.release();
			}
		}

		return info;
	}

	/**
	 * Finds or creates the image slot for key, detail and scale, and writes the slot index to
	 * result[0] and flags to result[1]. A slot that already matches all three is returned without
	 * building or queuing anything.
	 */
	public static void registerSprite( int key, int detail, int flags, int scale, boolean immediate, int[] result )
	{
		int index = 0;
		result[ 1 ] = 0;
		// scale is an integer multiplier stored as (scale - 1) << 8, so 1 gives 0 and 3 gives 512.
		int scaleKey = ( scale - 1 ) << 8;
		index = findSlot( key, detail, scaleKey );

		if ( index == -1 )
		{
			// findSlot with key -1 matches any freed slot, whatever its detail and scale.
			index = findSlot( -1, 0, 0 );

			if ( index == -1 )
			{
				// With no free slot, the new slot is appended, and the parallel arrays double when
				// full, e.g. from 381 to 762 entries.
				index = slots.size();

				if ( index == slotKeys.length )
				{
					int[] newKeys = new int[ index << 1 ];
					byte[] newLevels = new byte[ index << 1 ];
					short[] newCounts = new short[ index << 1 ];
					short[] newScales = new short[ index << 1 ];
					System.arraycopy( slotKeys, 0, newKeys, 0, index );
					System.arraycopy( slotLevels, 0, newLevels, 0, index );
					System.arraycopy( slotCounts, 0, newCounts, 0, index );
					System.arraycopy( slotScales, 0, newScales, 0, index );
					slotKeys = newKeys;
					slotLevels = newLevels;
					slotCounts = newCounts;
					slotScales = newScales;
				}

				// A reused slot needs no reset, because releaseUnused frees a slot only when its
				// count is zero.
				slotCounts[ index ] = 0;
			}

			slotKeys[ index ] = key;
			slotLevels[ index ] = ( byte ) detail;
			slotScales[ index ] = ( short ) scaleKey;

			// Appending a placeholder keeps slots.size() equal to the number of used slots and
			// puts setElementAt below in range.
			if ( index == slots.size() )
			{
				slots.addElement( null );
			}

			if ( immediate )
			{
				OffscreenCanvas info = buildFrame( key, detail, 0, scale << 10, -1 );
				slots.setElementAt( info, index );
			}
			else
			{
				// The queue is allocated lazily and set back to null after loadNextFrame finishes
				// its last record.
				if ( pendingEntries == null )
				{
					pendingEntries = new int[ 381 * 5 ];
				}

				int pos = pendingCount * 5;

				if ( pos == pendingEntries.length )
				{
					int[] newEntries = new int[ pendingEntries.length << 1 ];
					System.arraycopy( pendingEntries, 0, newEntries, 0, pos );
					pendingEntries = newEntries;
				}

				pendingEntries[ pos++ ] = index;
				pendingEntries[ pos++ ] = key;
				pendingEntries[ pos++ ] = detail;
				pendingEntries[ pos++ ] = 0;
				pendingEntries[ pos++ ] = scale;
				pendingCount++;

				// keep the pending queue ordered by resource key
				for ( pos -= 5; pos > 0; pos -= 5 )
				{
					// This insertion step moves the new record back while its key is smaller, e.g.
					// keys 3, 7 plus 5 give 3, 5, 7; equal keys keep their arrival order.
					if ( pendingEntries[ pos + 1 ] >= pendingEntries[ pos + 1 - 5 ] )
					{
						break;
					}

					int[] e = pendingEntries;
					int j = 5;
					int a = pos - 5;
					int b = pos;

					while ( --j >= 0 )
					{
						int tmp = e[ a ];
						e[ a++ ] = e[ b ];
						e[ b++ ] = tmp;
					}
				}
			}
		}

		result[ 0 ] = index;
		result[ 1 ] = flags;
	}

	public static int getPendingCount()
	{
		return pendingCount;
	}

	/**
	 * A slot that already has an image is skipped, so walking records again after a cursor reset
	 * repeats no work. Each call needs pendingEntries to be non-null and cursor to be below
	 * pendingCount.
	 */
	public static void loadNextFrame()
	{
		int index = cursor * 5;
		int slot = pendingEntries[ index++ ];
		OffscreenCanvas info = SpriteResources.getFrame( slot );

		if ( info == null )
		{
			// The stored multiplier is shifted into 1024-based fixed point here, as the immediate
			// path does.
			info = buildFrame( pendingEntries[ index++ ], pendingEntries[ index++ ], pendingEntries[ index++ ], pendingEntries[ index ] << 10, -1 );
			slots.setElementAt( info, slot );
		}

		cursor++;

		if ( cursor == pendingCount )
		{
			pendingEntries = null;
			cursor = 0;
			pendingCount = 0;
		}
	}

	/**
	 * Detail 253 wraps the key directly. 254 and 255 read packed RGB or RGBA after a two-byte
	 * header, and any other detail indexes paletteTables with one byte per pixel after a ten-byte
	 * header. scale is in 1024-based fixed point.
	 */
	private static OffscreenCanvas buildFrame( int key, int detail, int flip, int scale, int alpha )
	{
		if ( detail == 253 )
		{
			return new OffscreenCanvas( key );
		}

		byte[] data = MainCanvas.loadResource( key );
		// Width is the first two bytes, big-endian; height is the remaining bytes divided by width
		// and by the bytes per pixel.
		int w = data[ 0 ] << 8 | data[ 1 ] & 0xFF;
		int h;
		int[] palette = null;
		int rgbOffset = 10;
		int mode = -1;
		h = ( data.length - rgbOffset ) / w;

		// 254: packed RGB, 255: packed RGB with alpha, otherwise palette indices
		if ( detail == 254 || detail == 255 )
		{
			mode = detail;
			rgbOffset = 2;
			// For example, detail 255 with width 4 and 66 bytes gives (66 - 2) / 4 = 16, then 16
			// >> 2 = 4 rows.
			h = ( data.length - rgbOffset ) / w;

			if ( detail == 254 )
			{
				h /= 3;
			}
			else
			{
				h = h >> 2;
			}
		}
		else
		{
			palette = paletteTables[ detail ];
		}

		int width = w;
		int height = h;
		int[] pIntRGB = new int[ w * h ];
		int col = 0;

		// The counters run down, but col and rgbOffset advance, so pixels are copied in row-major
		// order.
		for ( int y = h; --y >= 0;  )
		{
			if ( mode == -1 )
			{
				for ( int x = w; --x >= 0;  )
				{
					pIntRGB[ col++ ] = palette[ data[ rgbOffset++ ] & 0xFF ];
				}
			}
			else
			{
				for ( int x = w; --x >= 0;  )
				{
					int color = ( data[ rgbOffset++ ] & 0xFF ) << 16 | ( data[ rgbOffset++ ] & 0xFF ) << 8 | data[ rgbOffset++ ] & 0xFF;
					color |= 0xFF000000;

					if ( mode == 255 )
					{
						color = color & 0xFFFFFF | ( data[ rgbOffset++ ] & 0xFF ) << 24;
					}

					pIntRGB[ col++ ] = color;
				}
			}
		}

		// Nearest-neighbour resampling: destination (x, y) reads source (x * w / w2, y * h / h2),
		// e.g. width 3 at 2048 becomes 6, and x = 5 reads column 2.
		if ( scale != 1024 )
		{
			int w2 = scaleDimension( w, scale );
			int h2 = scaleDimension( h, scale );
			int[] rows = new int[ w2 * h2 ];
			col = 0;

			for ( int y = 0; y < h2; y++ )
			{
				int base = y * h / h2 * w;

				for ( int x = 0; x < w2; x++ )
				{
					rows[ col++ ] = pIntRGB[ base + x * w / w2 ];
				}
			}

			pIntRGB = rows;
			w = scaleDimension( w, scale );
			h = scaleDimension( h, scale );
		}

		// bits 0 and 1 select horizontal and vertical mirroring, both together a half turn
		if ( flip != 0 )
		{
			if ( ( flip & 3 ) == 3 )
			{
				// Reversing the whole array turns the image through a half turn; the loop stops
				// once end passes the middle, so each pair swaps once.
				for ( int begin = 0, end = w * h - 1, middle = ( w * h ) >> 1; end >= middle; )
				{
					int tmp = pIntRGB[ end ];
					pIntRGB[ end-- ] = pIntRGB[ begin ];
					pIntRGB[ begin++ ] = tmp;
				}
			}
			else if ( ( flip & 1 ) != 0 )
			{
				// Mirrors each row by swapping its two halves; the step w - half moves begin from
				// the row's midpoint to the next row's start.
				for ( int begin = 0, half = ( w >> 1 ), row = h; --row >= 0; begin += w - half )
				{
					for ( int end = begin + w - 1, stop = begin + half; begin < stop; begin++, end-- )
					{
						int tmp = pIntRGB[ begin ];
						pIntRGB[ begin ] = pIntRGB[ end ];
						pIntRGB[ end ] = tmp;
					}
				}
			}
			else
			{
				// Otherwise each column swaps top pixels with bottom pixels down to row h / 2.
				for ( int begin = 0, end = ( h - 1 ) * w, middle = ( h >> 1 ) * w, w2 = w; --w2 >= 0; begin++, end++ )
				{
					for ( int p = begin, mp = end, e = begin + middle; p < e; mp -= w )
					{
						int tmp = pIntRGB[ p ];
						pIntRGB[ p ] = pIntRGB[ mp ];
						pIntRGB[ mp ] = tmp;
						p += w;
					}
				}
			}
		}

		// The size passed equals w and h after scaling; alpha is processed for every mode except
		// 254.
		return new OffscreenCanvas( Image.createRGBImage( pIntRGB, scaleDimension( width, scale ), scaleDimension( height, scale ), mode != 254 ) );
	}

	private static int scaleDimension( int value, int scale )
	{
		// Results below one clamp to 1, so a one-pixel side at scale 512 stays one pixel.
		return ( value = value * scale >> 10 ) > 0 ? value : 1;
	}

	/**
	 * Adds delta to every count referenced by the events of owned layers. Type 1 adjusts image
	 * slot data[3], clamped at 0; type 9 adjusts instance data[4]; type 10 adjusts the data[2]
	 * instances listed from data[3]. Linked layers are skipped because they share an owned layer's
	 * FrameData, which would otherwise be counted twice.
	 */
	public static void applyDelta( Sprite sprite, int delta )
	{
		if ( sprite == null )
		{
			return;
		}

		for( int i = sprite.getLayerCount(); --i >= 0;  )
		{
			if ( sprite.isLayerLinked( i ) )
			{
				continue;
			}

			FrameData frame = sprite.getLayer( i );
			int[][] commands = frame.getEvents();

			for ( int j = commands.length; --j >= 0;  )
			{
				int[] data = commands[ j ];

				if ( data[ 0 ] == 1 )
				{
					int value;

					if( ( value = slotCounts[ data[ 3 ] ] + delta ) < 0 )
					{
						value = 0;
					}

					slotCounts[ data[ 3 ] ] = ( short ) value;
					continue;
				}

				if ( data[ 0 ] == 9 )
				{
					adjustInstanceCount( data[ 4 ], delta );
					continue;
				}

				if ( data[ 0 ] == 10 )
				{
					for ( int k = 0, count = data[ 2 ]; k < count; k++ )
					{
						adjustInstanceCount( data[ k + 3 ], delta );
					}
				}
			}
		}
	}

	private static void adjustInstanceCount( int index, int delta )
	{
		// A count at or below zero is clamped to 0, and its player is disposed so that
		// acquireInstance can reuse the index.
		instanceCounts[ index ] += delta;

		if ( instanceCounts[ index ] <= 0 )
		{
			instanceCounts[ index ] = 0;
			SpritePlayer player = getInstance( index );

			if ( player != null )
			{
				player.dispose();
				instances.setElementAt( null, index );
			}
		}
	}

	private static int findSlot( int key, int level, int scale )
	{
		int index;

		// Searches downward, so the highest matching index wins and -1 means none; key -1 ignores
		// detail and scale.
		for ( index = slots.size(); --index >= 0;  )
		{
			if ( slotKeys[ index ] != key || key != -1 && ( level != ( slotLevels[ index ] & 255 ) || scale != slotScales[ index ] ) )
			{
				continue;
			}

			break;
		}

		return index;
	}

	public static void releaseUnused()
	{
		for ( int i = slots.size(); --i >= 0; )
		{
			// Only built images with a zero count are freed; a slot still waiting in the queue
			// keeps its key, so loadNextFrame fills it later.
			if ( slotCounts[ i ] != 0 || getFrame( i ) == null )
			{
				continue;
			}

			slots.setElementAt( null, i );
			slotKeys[ i ] = -1;
		}
	}

	/**
	 * A live instance with the same key is copied rather than loaded again. The new index is the
	 * first null entry, or one past the end.
	 */
	public static int acquireInstance( int key, boolean preserveCursor )
	{
		if( instanceKeys == null )
		{
			instanceKeys = new int[ 381 ];
			instanceCounts = new short[ 381 ];
			instances = new Vector( 381 );
		}

		int count = instances.size();
		SpritePlayer player = null;

		for( int i = 0; i < count; i++ )
		{
			if( key == instanceKeys[ i ] && instances.elementAt( i ) != null )
			{
				SpritePlayer source = getInstance( i );
				Sprite sprite = source.getFrameSet().copy();
				player = new SpritePlayer( sprite );
				break;
			}
		}

		int index;

		// Entries that hold instanceLock are not null, so an index reserved by a load in progress
		// is not taken.
		for ( index = 0; index < count && instances.elementAt( index ) != null; index++ )
		{
		}

		// index is at most count, and count is at most the array length, so doubling once is
		// enough.
		if ( index >= instanceKeys.length )
		{
			int length = instanceKeys.length;
			short[] newCounts = new short[ length << 1 ];
			int[] newKeys = new int[ length << 1 ];
			System.arraycopy( instanceCounts, 0, newCounts, 0, length );
			System.arraycopy( instanceKeys, 0, newKeys, 0, length );
			instanceCounts = newCounts;
			instanceKeys = newKeys;
		}

		if ( index == count )
		{
			instances.addElement( null );
		}

		if( instanceLock == null )
		{
			instanceLock = new Object();
		}

		if( player == null )
		{
			// reserve the slot while the sprite is loading
			instances.setElementAt( instanceLock, index );
			Sprite sprite = loadSpriteChecked( key, preserveCursor );
			player = new SpritePlayer( sprite );
		}

		player.setSequence( 0, -2, false );
		instances.setElementAt( player, index );
		instanceKeys[ index ] = key;
		return index;
	}

	public static OffscreenCanvas getFrame( int id )
	{
		return ( OffscreenCanvas ) slots.elementAt( id );
	}

	public static SpritePlayer getInstance( int id )
	{
		return ( SpritePlayer ) instances.elementAt( id );
	}

	/**
	 * Each channel is interpolated separately. Alpha uses >>> so its top bit is not sign-extended,
	 * and green is blended in place and then masked.
	 */
	public static int blendColor( int color0, int color1, int delta, int total )
	{
		return lerp( color0 >>> 24, color1 >>> 24, delta, total ) << 24 | lerp( color0 >> 16 & 255, color1 >> 16 & 255, delta, total ) << 16 | lerp( color0 & 65280, color1 & 65280, delta, total ) & 65280 | lerp( color0 & 255, color1 & 255, delta, total );
	}

	public static int lerp( int base, int dest, int count, int total )
	{
		// Integer division truncates toward zero, e.g. lerp(255, 0, 1, 2) is 128 and lerp(0, 255,
		// 1, 2) is 127.
		return base + ( dest - base ) * count / total;
	}

}
