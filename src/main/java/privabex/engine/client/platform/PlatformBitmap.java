package privabex.engine.client.platform;

import privabex.engine.client.resource.AssetLoader;

public abstract class PlatformBitmap extends AssetLoader.AssetHolder {

	/**
	 * Only stored and returned here. It stays 0 until setTimestamp is called.
	 */
	private long timestamp;

	private boolean corrupt;
	
	public PlatformBitmap(AssetLoader.AssetEntry entry) {
		super(entry);
	}

	public abstract void prepare();

	/**
	 * @return height in pixels
	 */
	public abstract int getHeight();

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return width in pixels
	 */
	public abstract int getWidth();
	
	public abstract void release();

	/**
	 * Logs one line with this image's state: its own description (path and load state, see
	 * toString), the loaded and corrupt flags and the last-use timestamp.
	 */
	public void logState() {
		privabex.engine.client.util.Log.info(String.valueOf(this) + ", loaded = " + isLoaded()
				+ ", corrupt = " + isCorrupt() + ", timestamp = " + getTimestamp());
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * True once the image file could not be decoded and a placeholder stands in for it.
	 */
	public boolean isCorrupt() {
		return corrupt;
	}

	public void setCorrupt(boolean corrupt) {
		this.corrupt = corrupt;
	}

}
