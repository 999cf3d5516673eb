package com.fedorvlasov.lazylist;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the byte size of cached bitmaps per id in sizeMap; subclasses keep size equal to the sum
 * of sizeMap values.
 */
public abstract class AbstractMemoryCache {
	protected static final String TAG = "MemoryCache";

	protected Map<String, Long> sizeMap = new HashMap<String, Long>();
	protected long size = 0;
	protected long limit = 1000000;

	public AbstractMemoryCache() {
	}

	public void setLimitAsMemoryPercent(int percent) {
		if (percent <= 0)
			throw new IllegalArgumentException("percent must be positive");
		if (percent > 100)
			throw new IllegalArgumentException(
					"percent must not be greater than 100");
		// Divides max heap by 100/percent; with a 64 MB heap and percent 25 that is 64 MB / 4 = 16
		// MB.
		setLimit((long) (Runtime.getRuntime().maxMemory() / (100d / percent)));
	}

	public synchronized void setLimit(long new_limit) {
		limit = new_limit;
		Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024.
				+ "MB");
	}

	abstract public void clear();

	public abstract Bitmap get(String id);

	public abstract void put(String id, Bitmap bitmap);

	long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		// Byte size is row stride times height, so padding bytes at the end of each row are
		// counted too.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	protected int getUsedSizePercent() {
		// Percent of the limit in use; size 750000 against limit 1000000 gives 75. A limit of 0
		// yields a float infinity or NaN before the int cast.
		return (int) ((float) size * 100.0 / (float) limit);
	}
}
