/*
 * In-memory String-to-String cache with a per-entry time-to-live in minutes and a fixed cap of 120
 * entries. Insertion times live in a second map under the same key. An expired entry is only
 * removed when get is called for it.
 */
package net.zenvilio.oauth.hela.res;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

public class SimpleCache {
    private int ttl = 1440; // by default, expire after 24 hours
    private int maxSize = 120; // max 120 entries at a time.
    private Map<String, LocalDateTime> putDateTime = new HashMap<>();
    private Map<String, String> cache = new HashMap<>();
    
    /**
     * The ttl is in minutes and replaces the 24-hour default.
     */
    public SimpleCache(int ttl) {
        this.ttl = ttl;
    }
    
    public void put(String key, String value) throws CacheFullException {
        // Only the entry count is checked, so once 120 entries are held even a put that would
        // replace an existing key throws.
        if (this.cache.size() == this.maxSize) {
            throw new CacheFullException();
        }
        this.putDateTime.put(key, LocalDateTime.now());
        this.cache.put(key, value);
    }

    public String get(String key) {
        LocalDateTime dateTime = this.putDateTime.get(key);
        if (dateTime != null) {
            // MINUTES.between counts whole minutes. With ttl 1440, an entry aged 1440 minutes 59
            // seconds gives 1440, is not over the limit and is still returned. At 1441 minutes it
            // is removed and get returns null.
            long minutes = ChronoUnit.MINUTES.between(dateTime, LocalDateTime.now());
            if (minutes > this.ttl) {
                // delete cached entry
                this.putDateTime.remove(key);
                this.cache.remove(key);
            } 
        }
        return this.cache.get(key);
    }

}
