/**
 * Keeps one lazily created, shared map from sprite id to SpritePlayer. The map is filled on demand
 * by getSprite, or ahead of time from a queue of ids that preload works through a percentage at a
 * time. cacheSprite inserts into the IntMap's buckets directly. release disposes one player but
 * keeps its key, and clear disposes all players and drops the singleton, so the next getInstance
 * starts from an empty cache.
 */
public final class SpriteCache {

    private static SpriteCache instance = null;
    /**
     * Ids waiting to be preloaded, with queueIndex the next one to load. Becomes null once the
     * whole queue has been worked through.
     */
    private int[] spriteIds;
    private int queueIndex = 0;
    private IntMap cache = new IntMap(673);

    static {
        new IntMap(153);
    }

    public static SpriteCache getInstance() {
        if (instance == null) {
            instance = new SpriteCache();
        }
        return instance;
    }

    private SpriteCache() {
    }

    /**
     * Appends to the queue, but adopts the caller's array itself when the queue is empty, so
     * reordering in place later changes that array. Resetting queueIndex makes preload start over,
     * and cacheSprite skips ids that are already cached.
     */
    public final void addIds(int[] ids) {
        int[] merged;
        if (this.spriteIds != null && this.spriteIds.length != 0) {
            merged = new int[this.spriteIds.length + ids.length];
            for (int i = 0; i < this.spriteIds.length; i++) {
                merged[i] = this.spriteIds[i];
            }
            for (int j = 0; j < ids.length; j++) {
                merged[this.spriteIds.length + j] = ids[j];
            }
        } else {
            merged = ids;
        }
        this.spriteIds = merged;
        queueIndex = 0;
    }

    public final void sortIds() {
        for (int i = spriteIds.length >> 2; i > 0; i--) {
            for (int j = spriteIds.length - 2; j > 0; j--) {
                if (spriteIds[j] > spriteIds[j + 1]) {
                    int tmp = spriteIds[j + 1];
                    spriteIds[j + 1] = spriteIds[j];
                    spriteIds[j] = tmp;
                    j -= 2;
                }
            }
        }
    }

    public final void preload(int count) {
        if (spriteIds == null) {
            return;
        }
        if (queueIndex == 0) {
            sortIds();
        }
        // count is the percentage of the queue that should be done after this call, capped at 100.
        // With 40 ids, 25 gives 10, so entries up to index 9 get loaded. Raising the value over
        // successive calls spreads the loading across frames.
        count = Math.min(100, count) * spriteIds.length / 100;
        while (queueIndex < count) {
            // Failures are swallowed per id, so one bad sprite does not stop the batch.
            try {
                if (spriteIds[queueIndex] != -1) {
                    cacheSprite(spriteIds[queueIndex]);
                }
            } catch (Exception ex) {
            }
            queueIndex++;
        }
        if (queueIndex >= spriteIds.length) {
            spriteIds = null;
        }
    }

    private void cacheSprite(int spriteId) {
        if (spriteId == -1) {
            return;
        }
        // Recreated after clear() with the same argument as the field initializer (0x2A1 is 673).
        if (cache == null) {
            cache = new IntMap(0x2A1);
        }
        if (cache.get(spriteId) == null) {
            SpritePlayer player = new SpritePlayer(SpriteResources.loadSpriteChecked(spriteId, true));
            IntMap map = cache;
            // A map whose arrays were cleared gets empty arrays here, and hash then decides
            // which bucket is used.
            if (map.slots == null || map.values == null) {
                map.slots = new int[0][];
                map.values = new Object[0][];
            }
            int bucket = map.hash(spriteId);
            int slot;
            // A key whose player release() set to null is still in its bucket. Finding it here
            // reuses that slot instead of growing the bucket.
            if ((slot = map.indexOf(bucket, spriteId)) != -1) {
                map.values[bucket][slot] = player;
                return;
            }
            if (map.slots[bucket] == null) {
                map.slots[bucket] = new int[1];
                map.slots[bucket][0] = spriteId;
                map.values[bucket] = new Object[1];
                map.values[bucket][0] = player;
                return;
            }
            boolean replaced = false;
            for (int i = 0; i < map.slots[bucket].length; i++) {
                if (map.slots[bucket][i] == spriteId) {
                    map.values[bucket][i] = player;
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                // Grow the bucket by one entry.
                int[] keys = new int[map.slots[bucket].length + 1];
                Object[] values = new Object[map.values[bucket].length + 1];
                for (int i = 0; i < map.slots[bucket].length; i++) {
                    keys[i] = map.slots[bucket][i];
                    values[i] = map.values[bucket][i];
                }
                keys[keys.length - 1] = spriteId;
                values[values.length - 1] = player;
                map.slots[bucket] = keys;
                map.values[bucket] = values;
            }
        }
    }

    /**
     * Loads the sprite on a miss, including ids whose player was released. Id -1 always gives
     * null. Every caller gets the same shared player for a given id.
     */
    public final SpritePlayer getSprite(int spriteId) {
        if (spriteId != -1) {
            SpritePlayer player = null;
            if ((player = (SpritePlayer) cache.get(spriteId)) == null) {
                cacheSprite(spriteId);
                player = (SpritePlayer) this.cache.get(spriteId);
            }
            return player;
        }
        return null;
    }

    /**
     * The shared player is set to play its sequence once, keeping its current position, before it
     * is returned.
     */
    public final SpritePlayer acquire(int spriteId) {
        SpritePlayer player;
        if ((player = getSprite(spriteId)) != null) {
            player.resetSequence(1);
        }
        return player;
    }

    /**
     * The key stays in the map with a null value, so a later getSprite loads the sprite again.
     */
    public final void release(int spriteId) {
        if (spriteId == -1) {
            return;
        }
        IntMap map = cache;
        int bucket = map.hash(spriteId);
        int slot;
        if ((slot = map.indexOf(bucket, spriteId)) >= 0 && map.values[bucket][slot] != null) {
            ((SpritePlayer) map.values[bucket][slot]).dispose();
            map.values[bucket][slot] = null;
        }
    }

    /**
     * Also sets cache and the singleton to null, so this instance must not be used afterwards;
     * getInstance then builds a new one.
     */
    public final void clear() {
        IntMap map = cache;
        for (int i = 0; i < map.slots.length; i++) {
            if (map.values[i] != null) {
                for (int j = 0; j < map.values[i].length; j++) {
                    // Entries freed by release() are already null.
                    if (map.values[i][j] != null) {
                        ((SpritePlayer) map.values[i][j]).dispose();
                    }
                    map.values[i][j] = null;
                }
            }
        }
        map.slots = null;
        map.values = null;
        cache = null;
        spriteIds = null;
        instance = null;
    }
}
