/*
 * Divides a map into square cells held in an engine-made CellGrid and walks world-coordinate
 * rectangles over them. Each visit moves one reusable PackedCell cursor to a cell and passes it to
 * a CellVisitor, which reads or changes that cell's packed value, level and flag.
 */
package privabex.engine.client.pathfinding;

import privabex.engine.client.MapScreen;

public class SpatialGrid {
	private final int cellSize;
	private CellGrid cells;
	
	/**
	 * Called once per visited cell with the cursor already on grid cell x, y; the cursor is
	 * reused, so it must not be kept after the call.
	 */
	public interface CellVisitor {
		void visit(CellRef cell, int x, int y);
	}
	
	public interface CellRef {
		void setFlag(boolean flag);
		boolean isFlag();
		void decreaseLevel();
		void decreaseValue();
		void increaseValue();
		int getValue();
		boolean hasLevel();
		void increaseLevel();
		void reset();
	}
	
	
	/**
	 * Reusable, mutable cell reference. Its state keeps a value in bits 0-3,
	 * a level in bits 4-6 and a flag in bit 7.
	 */
	public abstract static class PackedCell implements CellRef {
		
		protected abstract short readState();
		protected abstract void writeState(short value);
		/**
		 * Points the cursor at grid cell x, y; readState and writeState then act on that cell.
		 */
		protected abstract CellRef select(int x, int y);
		
		@Override
		public void reset() {
			writeState((short) 0x00);
		}
		
		@Override
		public boolean hasLevel() {
			return getLevel() > 0;	
		}
		
		private int getLevel() {
			return (short) (readState() >>> 4) & 7;
		}
		
		@Override
		public void increaseLevel() {
			// 0x8f keeps the flag and value bits and clears the level, and a level of 7 stays 7.
			// State 0x93 (flag set, level 1, value 3) becomes 0xA3.
			writeState((short)((readState() & 0x8f) | 
				Math.min(getLevel() + 1, 7) << 4));
		}
		
		@Override
		public void decreaseLevel() {
			writeState((short)((readState() & 0x8f) | 
				Math.max(getLevel() - 1, 0) << 4));
		}
		
		@Override
		public void setFlag(boolean value) {
			writeState((short)(value ? (readState() | 0x80) : (readState() & 0x7f)));
		}
		
		@Override
		public boolean isFlag() {
			return (readState() & 0x80) == 0x80;
		}
		
		@Override
		public int getValue() {
			return (readState() & 0x0f);
		}
		
		@Override
		public void increaseValue() {
			short value = readState();
			// 0xf0 keeps flag and level; the value stops at 15 going up and at 0 going down.
			writeState((short)((value & 0xf0) | Math.min((value & 0x0f) + 1, 15)));
		}
		
		@Override
		public void decreaseValue() {
			short value = readState();
			writeState((short)((value & 0xf0) | Math.max((value & 0x0f) - 1, 0)));
		}
		
	}
	
	public interface CellGrid {
		PackedCell getMutableCell();
		CellRef selectCell(int x, int y, PackedCell visitor);
		void forEachCell(int x, int y, int width, int height, CellVisitor visitor, PackedCell cell);
		int getWidth();
		int getHeight();
	}
	
	public abstract static class AbstractCellGrid implements CellGrid {
		private int width;
		private int height;
		
		public AbstractCellGrid(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getWidth() {
			return width;
		}
		
		@Override
		public CellRef selectCell(int x, int y, PackedCell cell) {
			// Returns the same cursor it was given, now on x, y; no new object is made.
			cell.select(x, y);
			return cell;
		}

		@Override
		public void forEachCell(int x, int y, int width, int height, CellVisitor visitor, PackedCell cell) {
			// Indices past the grid's width or height are cut off. Negative ones are clamped to 0,
			// so several iterations can land on cell 0.
			for (int index = x; index < Math.min(x + width, this.width); index++) {
				for (int jndex = y; jndex < Math.min(y + height, this.height); jndex++) {
					cell.select(Math.max(0, index), Math.max(0, jndex));
					visitor.visit(cell, Math.max(0, index), Math.max(0, jndex));
				}
			}
		}

	}
	
	public void visitCells(int x, int y, int width, int height, CellVisitor visitor, PackedCell cell) {
		// With cellSize 10, x 25 and width 30, the walk starts at cell 2 and covers ceil(3) + 1 =
		// 4 cells, 2 to 5. The +1 catches a span that starts inside a cell.
		int cx = (int) Math.max(0, Math.floor(1.0f * x / cellSize));
		int cy = (int) Math.max(0, Math.floor(1.0f * y / cellSize));
		cells.forEachCell(cx, cy, (int) Math.ceil(1.0f * width / cellSize) + 1, (int) Math.ceil(1.0f * height / cellSize) + 1, visitor, cell);
	}
	
	public SpatialGrid(int tileWidth, int tileHeight, int cellSize) {
		this.cellSize = cellSize;
		// With cellSize 10, a 1000-wide map gives 100 cells.
		int width = tileWidth / cellSize;
		// Integer division drops any remainder, so 1005 units also give 100 cells and the last
		// partial strip has no cell.
		int height = tileHeight / cellSize;
		// The engine supplies the CellGrid implementation that holds the cell states.
		cells = MapScreen.getGameEngine().createCellGrid(width, height);
	}


	int getCellSize() {
		return cellSize;
	}

	CellGrid getCells() {
		return cells;
	}
	
	
}
