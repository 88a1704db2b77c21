// Simple integer -> object hash map with non-expanding array slots
public final class IntMap
{

    /**
     * Keys and values are kept in parallel per bucket: slots[b][j] is a key and values[b][j] is
     * its value. The bucket count is fixed by the constructor, and buckets start out null.
     */
    int[][] slots;
    Object[][] values;

    public IntMap(int capacity)
    {
        slots = new int[capacity][];
        values = new Object[capacity][];
    }

    public final Object get(int key)
    {
        if(slots == null || this.values == null)
        {
            slots = new int[0][];
            values = new Object[0][];
        }

        int bucket = hash(key);
        int index;

        if((index = indexOf(bucket, key)) < 0)
            return null;
        else
            return values[bucket][index];
    }

    /**
     * Scans the bucket's keys in a straight line and returns the first matching position. It
     * returns -1 when the bucket is null or the key is absent.
     */
    final int indexOf(int bucket, int key)
    {
        int i = -1;
        if(slots[bucket] != null)
        {
            int j = 0;
            while(j < slots[bucket].length)
                if(slots[bucket][j] == key)
                    return j;
                else
                    j++;
        }
        return i;
    }

    final int hash(int key) {
        int mixed = (((key - 1644122275) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + key) * -1644122275
                - 1644122275;

        // The unsigned shift by 16 leaves a value in 0..65535, so the remainder is never negative
        // and always indexes slots.
        return ((mixed ^ mixed >> 10) * -1644122275 - 1644122275 >>> 16) % slots.length;
    }
}
