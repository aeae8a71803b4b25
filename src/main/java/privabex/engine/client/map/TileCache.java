/*
 * Keeps a fixed pool of canvases for map tiles and lends them out, recycling the least recently
 * used one when the pool is full. Pool size is fixed once from the viewport and tile sizes, so
 * that a grid one tile wider and taller than the visible area fits. MapTile reaches the single
 * instance through getInstance; getCanvas binds a tile to a slot, stamps its use time and returns
 * the canvas, while evicted tiles are told to invalidate. A subscribed crowd event releases every
 * pooled canvas.
 */
package privabex.engine.client.map;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.event.model.CrowdEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

class TileCache {
    private int rows;
	private int columns;
	private int tileHeight;
	private int tileWidth;
	/**
	 * One entry per pooled canvas; entries start null, are filled lazily by getCanvas and are
	 * never set back to null.
	 */
	private TileSlot[] slots;

	/**
	 * Lazily created, with no locking in getInstance.
	 */
	private static TileCache instance;

	private TileCache() {
		// Tile dimensions must be positive, since the grid counts below divide by them.
		tileWidth = PrivabexEngineCoreLoader.getInstance().getMapInstance().getSubSectorWidth();
		tileHeight = PrivabexEngineCoreLoader.getInstance().getMapInstance().getSubSectorHeight();
		
		// One extra row and column cover a viewport that straddles tile edges: a viewport 800
		// pixels tall with 256-pixel tiles gives ceil(3.125)=4, plus 1 is 5 rows.
		rows = (int) Math.ceil(((float)PrivabexEngineCoreLoader.getInstance().getViewportHeight()/(float)tileHeight))+1;
		columns = (int) Math.ceil(((float)PrivabexEngineCoreLoader.getInstance().getViewportWidth()/(float)tileWidth))+1;
		
		// Logs the pool's column and row counts and their product.
		Log.debug(new String(new char[]{(char)Math.abs(67),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(97),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(110),(char)Math.abs(103),(char)Math.abs(32),(char)Math.abs(109),(char)Math.abs(97),(char)Math.abs(112),(char)Math.abs(32),(char)Math.abs(115),(char)Math.abs(101),(char)Math.abs(99),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(111),(char)Math.abs(110),(char)Math.abs(32),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(110),(char)Math.abs(118),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(32),(char)Math.abs(112),(char)Math.abs(111),(char)Math.abs(111),(char)Math.abs(108),(char)Math.abs(32),(char)Math.abs(102),(char)Math.abs(111),(char)Math.abs(114),(char)Math.abs(32),(char)Math.abs(97),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(97),(char)Math.abs(32),(char)Math.abs(111),(char)Math.abs(102),(char)Math.abs(32),(char)Math.abs(115),(char)Math.abs(105),(char)Math.abs(122),(char)Math.abs(101),(char)Math.abs(32)})+columns+new String(new char[]{(char)Math.abs(120)})+rows+new String(new char[]{(char)Math.abs(32),(char)Math.abs(40)})+(columns*rows)+new String(new char[]{(char)Math.abs(32),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(110),(char)Math.abs(118),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(101),(char)Math.abs(115),(char)Math.abs(41)}));
		slots = new TileSlot[columns*rows];
		

		// When the crowd event fires, every slot's canvas is released under the cache lock, the
		// same monitor getCanvas holds, so no canvas is handed out mid-release; the slots and
		// their tile links are left in place.
		CrowdEvent.subscribe(new CrowdEvent.Handler() {
			@Override
			public void onCrowd(CrowdEvent e) {
				Log.debug(new String(new char[]{(char)Math.abs(83),(char)Math.abs(104),(char)Math.abs(117),(char)Math.abs(116),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(110),(char)Math.abs(103),(char)Math.abs(32),(char)Math.abs(100),(char)Math.abs(111),(char)Math.abs(119),(char)Math.abs(110),(char)Math.abs(32),(char)Math.abs(97),(char)Math.abs(112),(char)Math.abs(112),(char)Math.abs(108),(char)Math.abs(105),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(111),(char)Math.abs(110),(char)Math.abs(44),(char)Math.abs(32),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(108),(char)Math.abs(101),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(105),(char)Math.abs(110),(char)Math.abs(103),(char)Math.abs(32),(char)Math.abs(109),(char)Math.abs(97),(char)Math.abs(112),(char)Math.abs(32),(char)Math.abs(115),(char)Math.abs(101),(char)Math.abs(99),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(111),(char)Math.abs(110),(char)Math.abs(32),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(110),(char)Math.abs(118),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(32),(char)Math.abs(112),(char)Math.abs(111),(char)Math.abs(111),(char)Math.abs(108)}));
				synchronized(TileCache.this) {
					for (TileSlot slot : slots) {
						if (slot!=null && slot.canvas!=null) {
							slot.canvas.release();
						}
					}
				}
			}
		}, true);
	}

	/**
	 * Linear scan over all slots; MapTile defines no equals, so a match means the very same tile
	 * object.
	 */
	private TileSlot findSlot(MapTile tile) {
		for (int i=0;i<slots.length;i++) {
			if (slots[i]!=null && slots[i].tile!=null && slots[i].tile.equals(tile)) {
				return slots[i];
			}
		}
		return null;
	}
	
	/**
	 * The first call runs the constructor, which reads the viewport and map sizes from the core
	 * loader, so that loader must be ready before any tile asks for a canvas.
	 */
	static TileCache getInstance() {
		if (instance==null) {
			instance = new TileCache();
		}
		return instance;
	}

	int getPixelHeight() {
		// Height of the whole pooled grid, e.g. 5 rows of 256 pixels give 1280.
		return rows*tileHeight;
	}

	int getPixelWidth() {
		return columns*tileWidth;
	}
	
	int getCapacity() {
		return slots.length;
	}

	boolean contains(MapTile tile) {
		return findSlot(tile)!=null;
	}

	/**
	 * Returns the tile's canvas and refreshes its use time. On a miss with required set it throws
	 * with the tile's description appended; otherwise it binds the tile to a new or evicted slot.
	 */
	synchronized ICanvas getCanvas(MapTile tile, boolean required) {
		TileSlot slot = findSlot(tile);

		if (slot==null) {
			if (required) {
				throw new IllegalStateException(new String(new char[]{'T', 'r', (char) (int) Math.abs(121.0F), 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(117.0F), (char) Math.abs(115), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(32), (char) Math.abs(109), (char) (int) Math.abs(97.0F), 'p',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(99.0F), 't', (char) Math.abs(105), (char) (int) Math.abs(111L),
                        (char) Math.abs(110), ' ', (char) (int) Math.abs(99.0F), 'a', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(118.0F), 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(44.0F),
                        (char) (int) Math.abs(32.0), (char) Math.abs(98), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(97.0F), 's',
                        (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(114.0F), 't',
                        (char) (int) Math.abs(105.0F), 'o', (char) Math.abs(110), ' ', (char) Math.abs(116), 'h',
                        (char) Math.abs(97), (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0F), 't', (char) Math.abs(32), (char) (int) Math.abs(119L), 'a', 's',
                        (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(114.0), 'e',
                        (char) Math.abs(97), (char) Math.abs(100), 'y', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) (int) Math.abs(108.0F),
                        (char) Math.abs(111), 'c', 'a', 't', (char) Math.abs(101), (char) (int) Math.abs(100.0), ' ',
                        (char) Math.abs(102), 'a', (char) (int) Math.abs(105.0F), 'l', 'e',
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(32.0F), '=', (char) (int) Math.abs(32.0)})+tile);
			}
			// take a free slot if there is one, else evict the least recently used one
			TileSlot usable = null;
			for (int i=0;i<slots.length;i++) {
				if (slots[i]==null) {
					Log.debug(new String(new char[]{(char)Math.abs(67),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(97),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(110),(char)Math.abs(103),(char)Math.abs(32),(char)Math.abs(110),(char)Math.abs(101),(char)Math.abs(119),(char)Math.abs(32),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(110),(char)Math.abs(118),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(32),(char)Math.abs(40),(char)Math.abs(112),(char)Math.abs(111),(char)Math.abs(111),(char)Math.abs(108),(char)Math.abs(32),(char)Math.abs(115),(char)Math.abs(105),(char)Math.abs(122),(char)Math.abs(101),(char)Math.abs(32),(char)Math.abs(61),(char)Math.abs(32)})+i+new String(new char[]{(char)Math.abs(41),(char)Math.abs(32),(char)Math.abs(102),(char)Math.abs(111),(char)Math.abs(114),(char)Math.abs(32),(char)Math.abs(115),(char)Math.abs(101),(char)Math.abs(99),(char)Math.abs(116),(char)Math.abs(105),(char)Math.abs(111),(char)Math.abs(110),(char)Math.abs(32),(char)Math.abs(91)})+tile+new String(new char[]{(char)Math.abs(93)}));
					// New canvases take the tile's own size, not the pool's tile size, and are
					// filled over their full area before first use.
					ICanvas canvas = CanvasDrawer.createCanvas(tile.getWidth(), tile.getHeight());
					canvas.setFillStyle(new String(new char[]{(char)Math.abs(35),(char)Math.abs(48),(char)Math.abs(48),(char)Math.abs(48),(char)Math.abs(48),(char)Math.abs(48),(char)Math.abs(48)}));
					canvas.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
					slot = new TileSlot(canvas);
					slots[i] = slot;
					// Clears any eviction candidate seen in earlier slots, so the check below does
					// not invalidate a tile and take its slot instead of the new one.
					usable = null;
					break;
				}
				// Strictly greater keeps the earliest slot among equal times: with use times 500,
				// 300, 300 the slot at index 1 is chosen.
				if (usable==null || (usable.lastUsed > slots[i].lastUsed)) {
					usable = slots[i];
				}
			}
			if (usable!=null) {
				// The previous owner loses the canvas, so its dirty region is reset; the canvas is
				// handed over without being refilled.
				usable.tile.invalidate();
				slot = usable;
			}
			slot.tile = tile;
		}

		// Stamped on hits as well as misses, so eviction order follows the latest request.
		slot.lastUsed = PrivabexEngineCoreLoader.getPlatform().currentTimeMillis();

		return slot.canvas;
	}

	/**
	 * Binds one pooled canvas to the tile currently using it; the canvas is set once, while tile
	 * and lastUsed are volatile fields that change on reuse.
	 */
	private static class TileSlot {
		volatile MapTile tile;
		ICanvas canvas;
		volatile long lastUsed;
		
		public TileSlot(ICanvas canvas) {
			this.canvas = canvas;
		}
	}
}
