package com.fedorvlasov.lazylist;

/**
 * Callback for code that needs to react once an image load completes.
 */
public interface IImageLoadListener {
	/**
	 * Called once an image has been loaded
	 */
	public void imageWasLoaded();
}
