/*
 * Stores one byte of state per cell of a w-by-h grid for the pathfinding SpatialGrid, and hands
 * out cursor objects that read and write those bytes. getMutableCell creates a GridCursor bound to
 * this grid. select or setPosition moves the cursor to an (x, y) cell, and after that readState
 * and writeState act on that cell. Every cursor the grid creates shares the one cells array, so a
 * write through one cursor is seen by all others.
 */
package privabex.engine.client.platform.android;

import privabex.engine.client.pathfinding.SpatialGrid;
import privabex.engine.client.util.Log;

public class ByteGrid extends SpatialGrid.AbstractCellGrid {
    /**
     * Indexed as cells[x][y]: the first index runs over the width w and the second over the height
     * h.
     */
    private byte[][] cells;

    public ByteGrid(int w, int h) {
        super(w, h);
        // Logs the grid size and a memory estimate. w * h / 1024 is integer division, so a 100 by
        // 100 grid logs 10000 / 1024 = 9.
        Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), 't', 'i', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) Math.abs(110),
                (char) (int) Math.abs(111L), 'd', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), 't', 'o', (char) (int) Math.abs(114.0), 'e',
                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0F),
                (char) Math.abs(112), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) Math.abs(114), 'a',
                (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'f',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), (char) Math.abs(105), (char) Math.abs(122),
                (char) (int) Math.abs(101.0), ' '}) + w + new String(new char[]{(char) Math.abs(47)}) + h
                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) Math.abs(110), 'o',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) Math.abs(115), ' ', '('})
                + w * h / 1024 + new String(new char[]{(char) (int) Math.abs(107.0F), (char) (int) Math.abs(98L),
                (char) (int) Math.abs(41.0)}));
        cells = new byte[w][h];
    }

    @Override
    public SpatialGrid.PackedCell getMutableCell() {
        // Each call returns a new cursor, so callers holding cursors at different cells do not
        // move each other; a fresh cursor starts at cell (0, 0).
        return new GridCursor(this);
    }

    private static class GridCursor extends SpatialGrid.PackedCell {
        private ByteGrid grid;
        private int row;
        private int column;

        public GridCursor(ByteGrid grid) {
            this.grid = grid;
        }

        @Override
        protected short readState() {
            // There is no bounds check: a position outside 0..w-1 or 0..h-1 makes the array access
            // throw ArrayIndexOutOfBoundsException.
            return grid.cells[row][column];
        }

        @Override
        protected void writeState(short v) {
            // The short is narrowed to a byte, so only the low eight bits are kept: writing 300
            // stores 44, and writing 200 reads back as -56 through readState.
            grid.cells[row][column] = (byte) v;
        }

        @Override
        public SpatialGrid.CellRef select(int x, int y) {
            // Returns the cursor itself, so the CellRef handed back moves again if select is
            // called a second time.
            setPosition(x, y);
            return this;
        }

        public GridCursor setPosition(int x, int y) {
            row = x;
            column = y;
            return this;
        }
    }
}
