// Keyframed value track: finds the control point at a position and interpolates toward the next one
// according to that point's curve type (1 holds the value). Mode 0 values are packed colors.
public final class Modifier {

    /**
     * The mode picks how many bytes a value takes in load and which defaults valueAt returns. Mode
     * 0 values are also interpolated per ARGB channel.
     */
    private int mode;

    private int[] values;
    /**
     * Positions of the control points. valueAt's backward search relies on them being ascending.
     */
    private int[] keys;
    private int[] curveTypes;

    /**
     * The end of the track. With wrap set it closes the segment that runs from the last key back
     * to the first value.
     */
    private int length;

    /**
     * One shared empty array is used when there are no points, so keys.length == 0 triggers
     * valueAt's per-mode defaults.
     */
    private static final int[] EMPTY_INTS = new int[0];

    public Modifier(int mode, int length)
    {
        this.mode = mode;
        this.length = length;
    }

    // Reads control points from the stream; for modes 1 and 2, readByteValues selects readByte instead of readShort
    public final void load(ByteBuffer buffer, boolean readByteValues)
    {
        // number of control points
        int count;

        // The count is a single unsigned byte, so a track holds 0..255 control points.
        if((count = buffer.readUnsignedByte()) == 0)
        {
            values = EMPTY_INTS;
            keys = EMPTY_INTS;
            curveTypes = EMPTY_INTS;
        } else
        {
            values = new int[count];
            keys = new int[count];
            curveTypes = new int[count];
        }

        for(int i = 0; i < count; i++)
        {
            // Each record is an int key, then an unsigned-byte curve type, then a value whose size
            // depends on the mode.
            keys[i] = buffer.readInt();
            curveTypes[i] = buffer.readUnsignedByte();

            // A mode outside 0..5 reads no value bytes and stores -1.
            int value = -1;

            switch(mode)
            {

            case 0: // color (ARGB int packed)
            case 3:
            case 4:
                value = buffer.readInt();
                break;

            case 1:
            case 2:
                if(readByteValues)
                    value = buffer.readByte();
                else
                    value = buffer.readShort();
                break;

            case 5:
                value = buffer.readInt();
                break;

            }

            values[i] = value;
        }

    }

    // Interpolated value at given position; with wrap set, the segment after the last control point runs to the first
    public final int valueAt(int position, boolean wrap)
    {
        if(keys.length == 0)
        {
            if(mode == 0)
                return -8355712;
            if(mode == 3 || mode == 4)
                return 1024;
            return 0;
        }

        int keyIndex;
        // Walks back from the last key to the last key not greater than position. For keys
        // {0,100,250} and position 180 it stops at index 1.
        for(keyIndex = keys.length; --keyIndex >= 0 && position < keys[keyIndex];);

        if(curveTypes[keyIndex] == 1)
            return values[keyIndex];

        // In the example above, elapsed is 80 and the segment length is 250-100 = 150.
        int elapsed = position - keys[keyIndex];

        int nextKeyIndex;
        int segmentLength;
        if((nextKeyIndex = keyIndex + 1) == keys.length)
        {
            if(!wrap)
                return values[keyIndex];
            nextKeyIndex = 0;
            // With length 300 and a last key of 250, the wrapped segment is 50 long and eases
            // toward values[0].
            segmentLength = length - keys[keyIndex];
        } else
        {
            segmentLength = keys[nextKeyIndex] - keys[keyIndex];
        }

        int startValue = values[keyIndex];
        int endValue = values[nextKeyIndex];

        if(curveTypes[keyIndex] == 0)
        {
            if(mode == 0)
                return SpriteResources.blendColor(startValue, endValue, elapsed, segmentLength);
            return SpriteResources.lerp(startValue, endValue, elapsed, segmentLength);
        }

        if(curveTypes[keyIndex] == 2)
        {
            if(mode == 0)
            {
                // For colors each channel is eased separately and then repacked. The unsigned
                // shift keeps alpha in 0..255 even when the top bit is set.
                int a = easeIn(startValue >>> 24, endValue >>> 24, elapsed, segmentLength);
                int r = easeIn((startValue >> 16) & 0xff, (endValue >> 16) & 0xff, elapsed, segmentLength);
                int g = easeIn((startValue >> 8) & 0xff, (endValue >> 8) & 0xff, elapsed, segmentLength);
                int b = easeIn(startValue & 0xff, endValue & 0xff, elapsed, segmentLength);
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            return easeIn(startValue, endValue, elapsed, segmentLength);
        }

        if(curveTypes[keyIndex] == 3)
        {
            if(mode == 0)
            {
                int a = easeOut(startValue >>> 24, endValue >>> 24, elapsed, segmentLength);
                int r = easeOut((startValue >> 16) & 0xff, (endValue >> 16) & 0xff, elapsed, segmentLength);
                int g = easeOut((startValue >> 8) & 0xff, (endValue >> 8) & 0xff, elapsed, segmentLength);
                int b = easeOut(startValue & 0xff, endValue & 0xff, elapsed, segmentLength);
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            return easeOut(startValue, endValue, elapsed, segmentLength);
        }

        if(curveTypes[keyIndex] == 4)
        {
            if(mode == 0)
            {
                int a = easeInOut(startValue >>> 24, endValue >>> 24, elapsed, segmentLength);
                int r = easeInOut((startValue >> 16) & 0xff, (endValue >> 16) & 0xff, elapsed, segmentLength);
                int g = easeInOut((startValue >> 8) & 0xff, (endValue >> 8) & 0xff, elapsed, segmentLength);
                int b = easeInOut(startValue & 0xff, endValue & 0xff, elapsed, segmentLength);
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            return easeInOut(startValue, endValue, elapsed, segmentLength);
        }

        // Any curve type other than 0..4 yields -1.
        return -1;
    }

    // Number of control points loaded from stream
    public final int getCount()
    {
        return keys.length;
    }

    private static int easeIn(int a, int b, int position, int range)
    {
        // Quadratic ease-in. With a=0, b=100, position 50 and range 100: 50*50/100 = 25, and
        // 100*25/100 gives 25.
        return a + ((b - a) * (position * position / range)) / range;
    }

    private static int easeOut(int a, int b, int position, int range)
    {
        // Computes a + (b-a)*p*(2r-p)/r². With the same inputs: -100*50/100 = -50, times (50-200)
        // = 7500, divided by 100 gives 75.
        return a + (-(b - a) * position / range * (position - (range << 1))) / range;
    }

    private static int easeInOut(int a, int b, int position, int range)
    {
        // Doubles the position to split the segment in half. The first half eases in over half the
        // delta and the second half eases out. Position 25 of 100 becomes 50, and
        // 50*(50*50/100)/100 gives 12.
        if((position <<= 1) < range)
            return a + (((b - a) >> 1) * (position * position / range)) / range;
        else
            return a + (-((b - a) >> 1) * ((position - range) * ((position - range) - (range << 1)) / range - range)) / range;
    }
}
