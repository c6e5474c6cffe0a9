/*
 * Checked Throwable that SimpleCache.put raises when the cache already holds its maximum number of
 * entries.
 */
package net.zenvilio.oauth.hela.res;

public class CacheFullException extends Throwable{

	private static final long serialVersionUID = 1219463355567753674L;

	public CacheFullException() {
        super("Cache maximum size reached");
    }
    
}
