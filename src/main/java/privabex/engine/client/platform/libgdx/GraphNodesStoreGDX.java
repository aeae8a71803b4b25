/*
 * Keeps one byte per pathfinding graph cell in a width-by-height array and exposes it through a
 * view object that setIndex points at a cell before its bits are read or written.
 */
package privabex.engine.client.platform.libgdx;

import privabex.engine.client.pathfinder.Graph;
import privabex.engine.client.util.Logger2;

public class GraphNodesStoreGDX extends Graph.GraphNodeByteStore {
    private byte[][] nodes;

    public GraphNodesStoreGDX(int width, int height) {
        super(width, height);
        // The size in kb uses integer division of the byte count; for example, 100 by 100 nodes
        // gives 10000 / 1024 = 9.
        Logger2.debug("Creating nodes store as typed array of size " + width + "/" + height + " nodes (" + (width * height / 1024) + "kb)");
        nodes = new byte[width][height];
    }

    @Override
    public Graph.GraphNodeByteView createSingletonNodeView() {
        return new INodeImplGDX(this);
    }

    private static class INodeImplGDX extends Graph.GraphNodeByteView {
        private GraphNodesStoreGDX store;
        private int x;
        private int y;
        public INodeImplGDX(GraphNodesStoreGDX store) {
            this.store = store;
        }
        @Override
        protected short getBits() {
            // The stored byte widens to short with sign extension, and setBits keeps only the low
            // 8 bits, so setBits(200) stores -56 and getBits then returns -56.
            return store.nodes[x][y];
        }
        @Override
        protected void setBits(short shortBits) {
            store.nodes[x][y] = (byte)shortBits;
        }
        @Override
        public INodeImplGDX setIndex(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }
    }
}
