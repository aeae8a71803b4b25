/*
 * Splits a map into a grid of square nodes and keeps the state of each node as one packed bit
 * field in a store supplied by the platform. Callers walk a rectangle of map pixels with
 * visitRegion, which turns it into node indices and hands each node to a NodeCallback. No object
 * is created per node: one GraphNodeByteView is moved to each index in turn through setIndex, so a
 * node given to a callback or returned by get is valid only until that view is moved again.
 */
package privabex.engine.client.pathfinder;

import privabex.engine.client.PrivabexEngineCore;

public class Graph {
	public static interface GraphNodesStore {
		public void visit(int startIndexX, int startIndexY, int width, int height, NodeCallback callback, GraphNodeByteView reusableNodeObject);

		public int getHorizontalNodes();

		public int getVerticalNodes();

		public GraphNodeByteView createSingletonNodeView();

		public INode get(int indexX, int indexY, GraphNodeByteView reusableNodeObject);
		
		public static interface INode {
			public boolean isInaccessible();

			public void setInaccessible(boolean inaccessible);
			
			public void addCharacter();
			
			public void addVehicle();
			
			public int getCharacterCount();
			
			public boolean isObstructedByVehicle();
			
			public void removeCharacter();
			
			public void removeVehicle();
			
			public void reset();
		}
	}
	
	public static abstract class GraphNodeByteStore implements GraphNodesStore {
		private int horizontalNodes;
		private int verticalNodes;
		public GraphNodeByteStore(int _horizontalNodes, int _verticalNodes) {
			horizontalNodes = _horizontalNodes;
			verticalNodes = _verticalNodes;
		}
		/**
		 * The loop bounds cut the window at the grid's right and bottom edges. The shared view is
		 * repositioned before every callback.
		 */
		public void visit(int startIndexX, int startIndexY, int width, int height, NodeCallback callback, GraphNodeByteView reusableNodeObject) {
			for (int i = startIndexX; i < Math.min(startIndexX+width, horizontalNodes); i++) {
				for (int j = startIndexY; j < Math.min(startIndexY+height, verticalNodes); j++) {
					int k = Math.max(0, i);
					int l = Math.max(0, j);
					reusableNodeObject.setIndex(k, l);
					callback.visit(reusableNodeObject, k, l);
				}
			}
		}
		@Override
		public int getHorizontalNodes() {
			return horizontalNodes;
		}
		@Override
		public int getVerticalNodes() {
			return verticalNodes;
		}
		@Override
		public INode get(int indexX, int indexY,
				GraphNodeByteView reusableNodeObject) {
			// Only repositions the caller's view, so the result aliases the view that was passed
			// in.
			reusableNodeObject.setIndex(indexX, indexY);
			return reusableNodeObject;
		}
	}
	
	public static interface NodeCallback {
		public void visit(GraphNodesStore.INode node, int indexX, int indexY);
	}
	
	private GraphNodesStore nodesStore;
	private final int nodeSize;

	public Graph(int width, int height, int nodeSize) {
		this.nodeSize = nodeSize;
		// With nodeSize 10, a 1000-wide map gives 1000/10 = 100 nodes.
		int xNodeCount = width/nodeSize;
		// Both divisions drop any remainder, so a 1005-wide map still gets 100 columns and its
		// last 5 pixels have no node.
		int yNodeCount = height/nodeSize;
		nodesStore = PrivabexEngineCore.getPlatform().joypad(xNodeCount, yNodeCount);
		
	}

	int getNodeSize() {
		return nodeSize;
	}

	GraphNodesStore getNodesStore() {
		return nodesStore;
	}

	/**
	 * The start index floors the pixel corner and clamps it at 0. The count adds one node to the
	 * ceiling of the size, so a region that is not aligned to nodes is still fully covered. With
	 * nodeSize 10, areaX 25 and areaWidth 30 give start 2 and count 1+3 = 4, so nodes 2 to 5 are
	 * visited, reaching pixel 59.
	 */
	public void visitRegion(int areaX, int areaY, int areaWidth, int areaHeight, NodeCallback nodeCallback, GraphNodeByteView reusableNodeObject) {
		int xIndex = (int) Math.max(0, Math.floor(areaX/(float)nodeSize));
		int yIndex = (int) Math.max(0, Math.floor(areaY/(float)nodeSize));
		int xLimit = 1+(int)Math.ceil(areaWidth/(float)nodeSize);
		int yLimit = 1+(int)Math.ceil(areaHeight/(float)nodeSize);
		nodesStore.visit(xIndex, yIndex, xLimit, yLimit, nodeCallback, reusableNodeObject);
	}

	/**
	 * Packs a node into a short. Bits 0-3 count characters (0 to 15), bits 4-6 count vehicles (0
	 * to 7), and bit 7 marks the node inaccessible.
	 */
	public static abstract class GraphNodeByteView implements GraphNodesStore.INode {
		protected abstract short getBits();
		protected abstract void setBits(short bits);
		protected abstract GraphNodesStore.INode setIndex(int xIndex, int yIndex);
		public boolean isInaccessible() {
			int bitInaccessible = 1 << 7;
			int bits = getBits();
			return (bits & bitInaccessible) == bitInaccessible;
		}
		public void setInaccessible(boolean inaccessible) {
			int bitInaccessible = 1 << 7;
			int bits = inaccessible ? (getBits() | bitInaccessible) : (getBits() & ~bitInaccessible);
			setBits((short)bits);
		}
		/**
		 * The 0xF0 mask keeps bits 4 to 7 while the low four bits rise, saturating at 15. For
		 * example, 0x9F (inaccessible, one vehicle, 15 characters) stays 0x9F.
		 */
		public void addCharacter() {
			int bits = getBits();
			short bits2 = (short) (bits & 0xF0);
			short vehicleCount = (short) ((bits & 0x0F) + 1);
			vehicleCount = (short) Math.min(vehicleCount, 15);
			bits = bits2 | vehicleCount;
			setBits((short) bits);
		}
		/**
		 * The 0x8F mask keeps the inaccessible bit and the character count, then writes the
		 * vehicle count, capped at 7, into bits 4 to 6.
		 */
		public void addVehicle() {
			short bits = getBits();
			short bits2 = (short) (bits & 0x8F);
			short vehicleCount = (short) (getVehicleCount() + 1);
			vehicleCount = (short) Math.min(vehicleCount, 7);
			bits = (short) (bits2 | (((vehicleCount&0x07)) << 4));
			setBits((short) bits);
		}
		public int getCharacterCount() {
			short bits = getBits();
			return (short) ((bits) & 0x0F);
		}
		private int getVehicleCount() {
			short bits = getBits();
			return (short) ((short) ((bits >>> 4) & 0x07));
		}
		public boolean isObstructedByVehicle() {
			return getVehicleCount() > 0;
		}
		/**
		 * Counts are held at 0 on the way down, so removing from an empty node leaves it
		 * unchanged.
		 */
		public void removeCharacter() {
			short bits = getBits();
			short bits2 = (short) (bits & 0xF0);
			short vehicleCount = (short) ((bits & 0x0F) - 1);
			vehicleCount = (short) Math.max(vehicleCount, 0);
			bits = (short) (bits2 | vehicleCount);
			setBits((short) bits);
		}
		public void removeVehicle() {
			short bits = getBits();
			short bits2 = (short) (bits & 0x8F);
			short vehicleCount = (short) (getVehicleCount() - 1);
			vehicleCount = (short) Math.max(vehicleCount, 0);
			bits = (short) (bits2 | (((vehicleCount&0x07)) << 4));
			setBits((short) bits);
		}
		public void reset() {
			setBits((short)0x00);
		}
	}
}
