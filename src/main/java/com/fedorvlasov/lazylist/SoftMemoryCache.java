package com.fedorvlasov.lazylist;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache holding soft references in access order; bitmaps passed to holdBitmap are also
 * pinned by strong references until cleared or evicted.
 */
public class SoftMemoryCache extends AbstractMemoryCache {

	private Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(
					10, 1.5f, true));
	private ArrayList<Bitmap> strongRefs = new ArrayList<Bitmap>();

	// use 25% of available heap size
	public SoftMemoryCache() {
		setLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	public void holdBitmap(Bitmap bmp) {
		if (bmp != null)
			synchronized (strongRefs) {
				strongRefs.add(bmp);
			}
	}

	public void clearStrongRefs() {
		synchronized (strongRefs) {
			strongRefs.clear();
		}
	}

	public synchronized Bitmap get(String id) {
		try {
			if (!cache.containsKey(id))
				return null;
			SoftReference<Bitmap> ref = cache.get(id);
			Bitmap bitmap = ref != null ? ref.get() : null;
			// The bitmap was collected; drop its entry and subtract its recorded size so the size
			// total stays correct.
			if (bitmap == null) {
				size -= sizeMap.get(id);
				sizeMap.remove(id);
				cache.remove(id);
			}
			return bitmap;
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public synchronized void put(String id, Bitmap bitmap) {
		try {
			// Replacing an existing id first subtracts the old size so the new one is not counted
			// twice.
			if (cache.containsKey(id))
				size -= sizeMap.get(id);
			cache.put(id, new SoftReference<Bitmap>(bitmap));

			long bmpSize = getSizeInBytes(bitmap);
			sizeMap.put(id, bmpSize);
			size += bmpSize;
			checkSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Runs with the cache lock held by put. Collected entries go first; live ones are removed only
	 * if the limit is still exceeded.
	 */
	private void checkSize() {
		if (size > limit) {
			// first remove softly reachable entries
			Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = cache
					.entrySet().iterator(); // least recently accessed item will
											// be the first one iterated
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
				SoftReference<Bitmap> ref = entry.getValue();
				if (ref == null || ref.get() == null) {
					size -= sizeMap.get(entry.getKey());
					sizeMap.remove(entry.getKey());
					iter.remove();
				}
			}

			// check if any space was cleaned and size limit was met
			Log.i(TAG,
					"cleared soft references, using="
							+ this.getUsedSizePercent() + "% length="
							+ cache.size());
			if (size <= limit)
				return;

			// size is still bigger than LIMIT- must forcibly remove strongly
			// referenced entries
			iter = cache.entrySet().iterator(); // least recently accessed item
												// will be the first one
												// iterated
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
				size -= sizeMap.get(entry.getKey());
				sizeMap.remove(entry.getKey());

				// The evicted bitmap is also dropped from strongRefs so the evicted entry no
				// longer keeps it reachable.
				Bitmap bmp = entry.getValue().get();
				if (bmp != null)
					synchronized (strongRefs) {
						strongRefs.remove(bmp);
					}
				iter.remove();

				// stop removing entries if size was brought below the LIMIT
				if (size <= limit)
					break;
			}
			Log.i(TAG, "Clean soft cache. New size " + cache.size() + " using "
					+ this.getUsedSizePercent() + "%");
		}
	}

	public synchronized void clear() {
		Log.i(TAG, "clear soft cache");
		clearStrongRefs();
		cache.clear();
		sizeMap.clear();
		size = 0;
	}

}
