package com.fedorvlasov.lazylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftMemoryCacheTest {
    private final SoftMemoryCache cache = new SoftMemoryCache();

    /** 400 bytes */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void evictsTheLeastRecentlyUsedPastTheLimit() {
        // Room for two 400-byte bitmaps but not three.
        cache.setLimit(1000);
        Bitmap a = bitmap(), b = bitmap(), c = bitmap();
        cache.put("a", a);
        cache.put("b", b);
        cache.put("b", b); // replaced, not counted twice
        cache.holdBitmap(b);
        // Reading a leaves b as the least recently used.
        assertSame(a, cache.get("a"));

        // This brings the total to 1200 bytes, over the limit, so b is evicted.
        cache.put("c", c);

        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertSame(c, cache.get("c"));
        cache.clear();
        assertNull(cache.get("a"));
    }

    @Test
    public void limitAsMemoryPercent() {
        // 0 and 101 both fall outside the accepted range.
        assertThrows(IllegalArgumentException.class, () -> cache.setLimitAsMemoryPercent(0));
        assertThrows(IllegalArgumentException.class, () -> cache.setLimitAsMemoryPercent(101));

        cache.setLimitAsMemoryPercent(100);

        assertEquals(Runtime.getRuntime().maxMemory(), cache.limit);
    }
}
