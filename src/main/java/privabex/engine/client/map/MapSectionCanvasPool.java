/*
 * Keeps a fixed-size pool of canvases, one per map section on screen, created lazily as a
 * singleton sized from the viewport. getCanvas maps a section to a canvas. It reuses the section's
 * own canvas if it has one; otherwise it fills an empty slot with a new black canvas; otherwise it
 * takes the least recently used canvas and invalidates the section that held it. Each lookup
 * stamps the time, and that stamp drives eviction. A shutdown handler registered in the
 * constructor releases every created canvas.
 */
package privabex.engine.client.map;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.event.general.ApplicationShutdownEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;

class MapSectionCanvasPool {
	private static class CanvasAllocation {
		volatile int lastUsedTimestamp;
		volatile MapRenderable section;
		ICanvas canvas;

		public CanvasAllocation(final ICanvas canvas) {
			this.canvas = canvas;
		}
	}

	private static MapSectionCanvasPool instance;
	private int sectionWidth;
	private int sectionHeight;
	private int columns;
	private int rows;
	private CanvasAllocation[] allocations;

	private MapSectionCanvasPool() {
		this.sectionWidth = PrivabexEngineCoreLoader.getInstance().getMap().getSubSectorWidth();
		this.sectionHeight = PrivabexEngineCoreLoader.getInstance().getMap().getSubSectorHeight();
		// The extra column covers sections that are only partly visible at the edges; for example,
		// a 1000-pixel viewport with 256-pixel sections gives ceil(3.91) + 1 = 5 columns.
		this.columns = (int) Math.ceil(PrivabexEngineCoreLoader.getInstance().getViewportWidth() / (float) this.sectionWidth) + 1;
		this.rows = (int) Math.ceil(PrivabexEngineCoreLoader.getInstance().getViewportHeight() / (float) this.sectionHeight) + 1;
		final int capacity = this.columns * this.rows;
		Logger2.log("Creating map section canvas pool for area of size " + this.columns + "x" + this.rows + " (" + capacity + " canvases)");
		this.allocations = new CanvasAllocation[capacity];
		ApplicationShutdownEvent.register(new ApplicationShutdownEvent.ApplicationShutdownEventHandler() {
			@Override
			public void handle(final ApplicationShutdownEvent event) {
				Logger2.log("Shutting down application, releasing map section canvas pool");
				synchronized (this) {
					final CanvasAllocation[] allocations = MapSectionCanvasPool.this.allocations;
					for (int length = allocations.length, i = 0; i < length; ++i) {
						final CanvasAllocation allocation = allocations[i];
						if (allocation != null) {
							final ICanvas canvas = allocation.canvas;
							if (canvas != null) {
								canvas.release();
							}
						}
					}
				}
			}
		}, true);
	}

	/**
	 * Linear search by equals with the stored section on the left, so every filled slot must
	 * already have its section set.
	 */
	private CanvasAllocation findAllocation(final MapRenderable section) {
		for (int i = 0; i < this.allocations.length; ++i) {
			if (this.allocations[i] != null && this.allocations[i].section.equals(section)) {
				return this.allocations[i];
			}
		}
		return null;
	}

	/**
	 * Not synchronized; the first call needs the map and viewport to be ready, since the
	 * constructor reads them.
	 */
	static MapSectionCanvasPool getInstance() {
		if (MapSectionCanvasPool.instance == null) {
			MapSectionCanvasPool.instance = new MapSectionCanvasPool();
		}
		return MapSectionCanvasPool.instance;
	}

	int getHeight() {
		return this.rows * this.sectionHeight;
	}

	int getWidth() {
		return this.columns * this.sectionWidth;
	}

	int getCapacity() {
		return this.allocations.length;
	}

	boolean containsSection(final MapRenderable section) {
		final CanvasAllocation allocation = this.findAllocation(section);
		return allocation != null;

	}

	synchronized ICanvas getCanvas(final MapRenderable section, final boolean assertNew) {
		CanvasAllocation allocation = this.findAllocation(section);
		if (allocation == null) {
			if (assertNew) {
				throw new IllegalStateException("Trying to use map section canvas, but assertion that it was already allocated failed, section = " + section);
			}
			// use a free slot, or else take over the least recently used canvas
			CanvasAllocation oldestAllocation = null;
			int i = 0;
			// Slots are only filled in this class, never emptied, so the first empty slot ends the
			// scan. While scanning, the filled slot with the smallest stamp is kept; the strict
			// comparison keeps the earlier index on ties, so stamps 5, 3, 3 pick index 1.
			while (i < this.allocations.length) {
				if (this.allocations[i] == null) {
					Logger2.log("Creating new canvas (pool size = " + i + ") for section [" + section + "]");
					final ICanvas createCanvas = ICanvasUtil.createCanvas(section.getWidth(), section.getHeight());
					createCanvas.setFillStyle("#000000");
					createCanvas.fillRect(0.0, 0.0, createCanvas.getWidth(), createCanvas.getHeight());
					allocation = new CanvasAllocation(createCanvas);
					this.allocations[i] = allocation;
					break;
				} else {
					if (oldestAllocation == null || oldestAllocation.lastUsedTimestamp > this.allocations[i].lastUsedTimestamp) {
						oldestAllocation = this.allocations[i];
					}
					++i;
				}
			}
			if (allocation == null) {
				allocation = oldestAllocation;
				// The old section is invalidated before its canvas passes to the new one; the
				// canvas pixels are not cleared here.
				allocation.section.invalidate();
			}
			allocation.section = section;
		}
		// Stamped on hits as well as on new allocations, so canvases in active use are not the
		// first to be evicted.
		allocation.lastUsedTimestamp = PrivabexEngineCoreLoader.getTimer().getTime();
		return allocation.canvas;
	}
}
