/*
 * Turns the fence footprints in a MapMetadataObjects into the map objects derived from them:
 * out-of-bounds areas, blocking footprints, fence cover images and damage areas. It runs three
 * passes over the shared fenceFootprints list. The first rebuilds every footprint, snapping an
 * edge of those touched by caller-supplied connection rectangles onto a crossing footprint's edge
 * when the two lie within a tolerance. The second records where wide and tall footprints meet and
 * stores each meeting on both areas. The third walks each fence along an axis picked by its shape,
 * placing a leading cover, repeated sections with optional covers between, a cropped section for
 * leftover length and a trailing cover; the end covers are checked against the second pass's
 * connection points, so the passes must stay in this order.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.AxisSelector;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadataObjects;
import privabex.engine.client.domain.map.Size;

/**
 * Holds no fields, so every call works only on the objects passed in.
 */
public class FenceLayout {

	/**
	 * Edits mapMetadataObjects in place: fenceFootprints is replaced by rebuilt areas, while
	 * outOfBoundsAreas, blockingFootprintAreas, coverAreas and damagableAreas are only appended
	 * to. Calling it twice on the same object therefore adds a second set of derived areas.
	 * connectionPoints may be null.
	 */
	public static void layoutFences(
			MapMetadataObjects mapMetadataObjects,
			List<Rectangle> connectionPoints) {
		List<MapArea.FenceArea> tmpFencePlacementAreas = new ArrayList<>();
		for (MapArea.FenceArea fencePlacementArea : mapMetadataObjects.fenceFootprints) {
			// The snapping below edits this fresh mutable rectangle, not the source footprint, so
			// later iterations still read each footprint's own shape.
			RectangleMutable expandedFencePlacementAreaBounds = new RectangleMutable();
			expandedFencePlacementAreaBounds.copyBounds(fencePlacementArea
					.getShape());

			boolean fenceAreaIsDuplicate = false;
			// With a null list no footprint is flagged, and every area is rebuilt from its copied
			// bounds with no snapping.
			if (connectionPoints != null) {
				for (Rectangle connectionPoint : connectionPoints) {
					// One intersecting connection rectangle is enough to flag the area; the scan
					// stops at the first.
					if (connectionPoint
							.intersects(expandedFencePlacementAreaBounds)) {
						fenceAreaIsDuplicate = true;
						break;
					}
				}
			}

			if (fenceAreaIsDuplicate) {
				// Runs only when getMinY is below getMinX, and looks at footprints wider than tall
				// that intersect the working bounds. The working rectangle is edited during the
				// scan, so later candidates are tested against bounds already snapped. The
				// tolerance is 20 percent of getMinX.
				if (expandedFencePlacementAreaBounds.getMinY() < expandedFencePlacementAreaBounds.getMinX()) {
					for (final MapArea.FenceArea footprintFencePlacementArea : mapMetadataObjects.fenceFootprints) {
						if (footprintFencePlacementArea.getWidth2() > footprintFencePlacementArea.getHeight2()
								&& expandedFencePlacementAreaBounds.intersects(footprintFencePlacementArea.getShape())) {
							// Worked: getMinX 20 gives a tolerance of 4.0. If getMaxY is 50 and
							// the other footprint's Y3 is 48, the gap of 2 passes, so the height
							// becomes 20 + 2 = 22 and Y moves to 48.
							if (Math.abs(expandedFencePlacementAreaBounds.getMaxY() - footprintFencePlacementArea.getY3()) < (expandedFencePlacementAreaBounds.getMinX() * 0.2f)) {
								expandedFencePlacementAreaBounds.setHeight(expandedFencePlacementAreaBounds.getMinX()
										+ (expandedFencePlacementAreaBounds.getMaxY() - footprintFencePlacementArea.getY3()));
								expandedFencePlacementAreaBounds
										.setY(footprintFencePlacementArea.getY3());
							} else if (Math.abs((expandedFencePlacementAreaBounds.getMaxY() + expandedFencePlacementAreaBounds.getMinX()) - (footprintFencePlacementArea.getY3() + footprintFencePlacementArea.getHeight2())) < (expandedFencePlacementAreaBounds.getMinX() * 0.2f)) {
								// The second test compares getMaxY + getMinX with Y3 + Height2.
								// For example, with getMinX 20 and sums of 70 and 67, the gap of 3
								// is under 4.0, so the height becomes 20 - 3 = 17 and Y is left as
								// it was.
								expandedFencePlacementAreaBounds.setHeight(expandedFencePlacementAreaBounds.getMinX()
										- ((expandedFencePlacementAreaBounds.getMaxY() + expandedFencePlacementAreaBounds.getMinX()) - (footprintFencePlacementArea.getY3() + footprintFencePlacementArea.getHeight2())));
							}
						}
					}
				}

				// Mirror of the block above, tested on the possibly edited rectangle. It scans
				// footprints taller than wide and edits width and X from getMaxX, X3 and Width2,
				// with a tolerance of 20 percent of getMinY. When getMinY equals getMinX, neither
				// block runs.
				if (expandedFencePlacementAreaBounds.getMinY() > expandedFencePlacementAreaBounds.getMinX()) {
					for (final MapArea.FenceArea footprintFencePlacementArea : mapMetadataObjects.fenceFootprints) {
						if (footprintFencePlacementArea.getWidth2() < footprintFencePlacementArea.getHeight2()
								&& expandedFencePlacementAreaBounds.intersects(footprintFencePlacementArea.getShape())) {
							// Worked: getMinY 30 gives a tolerance of 6.0. With getMaxX 100 and X3
							// 95 the width becomes 35 and X becomes 95.
							if (Math.abs(expandedFencePlacementAreaBounds.getMaxX() - footprintFencePlacementArea.getX3()) < (expandedFencePlacementAreaBounds.getMinY() * 0.2f)) {
								expandedFencePlacementAreaBounds.setWidth(expandedFencePlacementAreaBounds.getMinY()
										+ (expandedFencePlacementAreaBounds.getMaxX() - footprintFencePlacementArea.getX3()));
								expandedFencePlacementAreaBounds
										.setX(footprintFencePlacementArea.getX3());
							} else if (Math.abs((expandedFencePlacementAreaBounds.getMaxX() + expandedFencePlacementAreaBounds.getMinY()) - (footprintFencePlacementArea.getX3() + footprintFencePlacementArea.getWidth2())) < (expandedFencePlacementAreaBounds.getMinY() * 0.2f)) {
								expandedFencePlacementAreaBounds.setWidth(expandedFencePlacementAreaBounds.getMinY()
										- ((expandedFencePlacementAreaBounds.getMaxX() + expandedFencePlacementAreaBounds.getMinY()) - (footprintFencePlacementArea.getX3() + footprintFencePlacementArea.getWidth2())));
							}
						}
					}
				}
			}

			// Every footprint is rebuilt, flagged or not. Only bounds, type, alignment, elevation
			// and debugString pass to the new area, so connection points held by the old area are
			// not carried over.
			MapArea.FenceArea newFencePlacementArea = new MapArea.FenceArea(
					expandedFencePlacementAreaBounds, fencePlacementArea.type,
					fencePlacementArea.alignment,
					fencePlacementArea.getElevation());
			newFencePlacementArea.debugString = fencePlacementArea.debugString;

			tmpFencePlacementAreas.add(newFencePlacementArea);
		}
		// The list is cleared and refilled only after the loop, so the snapping scans always see
		// the original footprints. Any other holder of this same list sees the rebuilt areas.
		mapMetadataObjects.fenceFootprints.clear();
		mapMetadataObjects.fenceFootprints.addAll(tmpFencePlacementAreas);

		// Every area wider than tall is tested against every area taller than wide. Areas with
		// equal width and height fall in neither group and get no connection points. The scratch
		// rectangle is made once per outer area and receives each rectangleUnion result.
		for (MapArea.FenceArea fencePlacementArea : mapMetadataObjects.fenceFootprints) {
			RectangleMutable tmpRect = new RectangleMutable();
			if (fencePlacementArea.getWidth2() > fencePlacementArea.getHeight2()) {
				for (MapArea.FenceArea verticalFencePlacementArea : mapMetadataObjects.fenceFootprints) {
					if (verticalFencePlacementArea.getWidth2() < verticalFencePlacementArea.getHeight2()) {
						// On a non-null result, two separately built Rectangles are stored: one on
						// the wide area's verticalConnectionPoints and one on the tall area's
						// horizontalConnectionPoints. Either fence's end covers can then detect
						// the meeting.
						if (RectangleUtil.rectangleUnion(fencePlacementArea.getShape(), verticalFencePlacementArea.getShape(), tmpRect) != null) {
							fencePlacementArea.verticalConnectionPoints
									.add(new Rectangle(tmpRect));
							verticalFencePlacementArea.horizontalConnectionPoints
									.add(new Rectangle(tmpRect));
						}
					}
				}
			}
		}

		// Depends on the connection points filled in by the pairing loop above.
		for (MapArea.FenceArea fencePlacementArea : mapMetadataObjects.fenceFootprints) {
			MapArea tmpArea;

			int heightDelta = 0;
			// Pads the width of the out-of-bounds area to at least 20, with the padding rounded up
			// to even so it splits in two halves. Width 13: offset 7, delta 8, width 21, x =
			// getMaxX() - 4.
			if (fencePlacementArea.getWidth2() < 20) {
				final int heightOffset = (20 - fencePlacementArea.getWidth2());
				heightDelta = heightOffset + (heightOffset % 2);
				tmpArea = new MapArea(new Rectangle(
						fencePlacementArea.getShape().getMaxX()
								- (heightDelta / 2), fencePlacementArea.getY3(),
						fencePlacementArea.getWidth2() + heightDelta,
						fencePlacementArea.getHeight2()),
						fencePlacementArea.getElevation());
			} else {
				// Fences at least 20 wide use the fence area object itself as the out-of-bounds
				// area.
				tmpArea = fencePlacementArea;
			}

			// Rebuilds from the fence area again, reusing heightDelta (0 when the width is at
			// least 20), so both paddings combine. Height 10: offset 10, delta 10, y moves up by 5
			// and the height becomes 20.
			if (fencePlacementArea.getHeight2() < 20) {
				final int widthOffset = (20 - fencePlacementArea.getHeight2());
				final int widthDelta = widthOffset + (widthOffset % 2);
				tmpArea = new MapArea(new Rectangle(
						fencePlacementArea.getShape().getMaxX() - (heightDelta / 2),
						fencePlacementArea.getY3() - (widthDelta / 2),
						fencePlacementArea.getWidth2() + heightDelta,
						fencePlacementArea.getHeight2() + widthDelta),
						fencePlacementArea.getElevation());
			}
			// The out-of-bounds area may be padded, while the blocking footprint added next always
			// uses the unpadded shape.
			mapMetadataObjects.outOfBoundsAreas.add(tmpArea);

			mapMetadataObjects.blockingFootprintAreas
					.add(new MapArea.BlockingFootprintArea(fencePlacementArea
							.getShape(), fencePlacementArea.getElevation()));

			// True when taller than wide. It selects the AlongY cover and section data and tells
			// every AxisSelector call which axis to use. A square gives false and the AlongX set.
			final boolean horizontal = fencePlacementArea.getWidth2() < fencePlacementArea
					.getHeight2();
			final Rectangle coverImageBoundary = horizontal ? fencePlacementArea.type
					.getCoverBoundsAlongY() : fencePlacementArea.type.getCoverBoundsAlongX();
			final Size coverImageSize = horizontal ? fencePlacementArea.type
					.getCoverSizeAlongY() : fencePlacementArea.type.getCoverSizeAlongX();
			// Joins a fixed prefix, the type's resource name and one of two fixed suffixes chosen
			// by horizontal.
			final String coverImageFilename = new StringBuilder()
					.append(
							new String(new char[] { (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0), '/', 'g',
									(char) Math.abs(102), 'x', (char) (int) Math.abs(95.0),
									(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(112.0), 'a', 'c', 'k', (char) (int) Math.abs(101.0), 'd',
									(char) (int) Math.abs(47.0F), (char) Math.abs(117), (char) (int) Math.abs(110L),
									(char) (int) Math.abs(112L), 'a', 'c', (char) (int) Math.abs(107.0F), 'e',
									(char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0), (char) Math.abs(109),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
									(char) (int) Math.abs(115.0F), '/', 'f', 'e', (char) (int) Math.abs(110.0F), 'c',
									'e', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0) }))
					.append(fencePlacementArea.type.getResourceName())
					.append(
							horizontal ? new String(new char[] { (char) Math.abs(47), (char) Math.abs(99),
									(char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) Math.abs(110), 'e',
									(char) (int) Math.abs(114L), (char) (int) Math.abs(95.0F), 'v',
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
									(char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(99.0),
									(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(46.0),
									(char) (int) Math.abs(112L), 'n', (char) (int) Math.abs(103.0F) })
									: new String(new char[] { (char) (int) Math.abs(47.0F),
									(char) (int) Math.abs(99.0), 'o', (char) Math.abs(114), 'n', 'e',
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(95.0F),
									(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'z',
									(char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
									(char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(108.0F), '.', 'p', 'n',
									(char) (int) Math.abs(103L) })).toString();
			final Rectangle sideCoverImageBoundary = horizontal ? fencePlacementArea.type
					.getSectionBoundsAlongY() : fencePlacementArea.type.getSectionBoundsAlongX();
			final Size sideCoverImageSize = horizontal ? fencePlacementArea.type
					.getSectionSizeAlongY() : fencePlacementArea.type.getSectionSizeAlongX();
			// Built the same way from a different prefix and an orientation segment. Each section
			// placement below appends a variant (non-horizontal only) and a fixed suffix.
			final String sideCoverImageFilename = new StringBuilder()
					.append(
							new String(new char[] { '/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102L),
									'x', '/', 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120L),
									(char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0),
									(char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L), 'e',
									(char) Math.abs(100), (char) (int) Math.abs(47.0), (char) (int) Math.abs(117.0),
									(char) (int) Math.abs(110.0F), 'p', 'a', (char) (int) Math.abs(99.0F),
									(char) Math.abs(107), (char) Math.abs(101), (char) (int) Math.abs(100L),
									(char) (int) Math.abs(45.0), 'm', (char) (int) Math.abs(97.0F), 'p', 's',
									(char) (int) Math.abs(47.0), 'f', (char) Math.abs(101),
									(char) (int) Math.abs(110.0), 'c', 'e', 's', (char) (int) Math.abs(47.0F) }))
					.append(fencePlacementArea.type.getResourceName())
					.append(
							horizontal ? new String(new char[] { '/', (char) (int) Math.abs(118L), 'e',
									(char) (int) Math.abs(114.0F), (char) Math.abs(116),
									(char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(97.0F),
									(char) Math.abs(108) }) : new String(
									new char[] { (char) Math.abs(47), (char) (int) Math.abs(104L), 'o',
											(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'z', 'o',
											(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
											(char) Math.abs(97), 'l' })).toString();

			// Cross-axis position shared by every full cover: half the fence extent plus its other
			// boundary, less the cover's other span and half its extent. Extent 40, boundary 100,
			// span 6, extent 12: 20 + 100 - 6 - 6 = 108, with the integer halves truncated.
			final int coverSidePosition = (AxisSelector
					.selectAreaExtent(fencePlacementArea, horizontal) / 2)
					+ (AxisSelector.selectAreaOtherBoundary(
							fencePlacementArea, horizontal)
							- AxisSelector.selectRectangleOtherSpan(
									coverImageBoundary, horizontal)
							- AxisSelector.selectRectangleExtent(
									coverImageBoundary, horizontal) / 2);
			// Same formula with section bounds, so sections and covers can sit at different cross
			// positions.
			final int sideCoverSidePosition = (AxisSelector
					.selectAreaExtent(fencePlacementArea, horizontal) / 2)
					+ (AxisSelector.selectAreaOtherBoundary(
							fencePlacementArea, horizontal)
							- AxisSelector.selectRectangleOtherSpan(
									sideCoverImageBoundary, horizontal)
							- AxisSelector.selectRectangleExtent(
									sideCoverImageBoundary, horizontal) / 2);
			// The fence boundary pulled back by half the cover's origin value; the running cursor
			// below starts from here.
			final int coverLeadingEdge = AxisSelector.selectAreaBoundary(
					fencePlacementArea, horizontal)
					- AxisSelector.selectRectangleOrigin(coverImageBoundary,
							horizontal) / 2;

			// leading cover, skipped where it would overlap a fence connection
			if (!horizontal
					|| (coverImageBoundary.getWidth() > 0
							&& hasConnectionPointOverlap(
									fencePlacementArea,
									new Rectangle(fencePlacementArea.getX3(),
											coverLeadingEdge,
											coverImageBoundary.getWidth(),
											coverImageBoundary.getHeight())) != true)) {
				// The probe above uses X3, the leading edge and the cover bounds' size. The drawn
				// shape instead is pulled back by the cover span along the running axis and uses
				// the cover image size.
				final int leadingOffset = coverLeadingEdge
						- AxisSelector.selectRectangleSpan(coverImageBoundary,
								horizontal);
				final Rectangle coverShape = new Rectangle(
						horizontal ? coverSidePosition : leadingOffset,
						horizontal ? leadingOffset : coverSidePosition,
						coverImageSize.getWidth(),
						coverImageSize.getHeight());
				// Every placed piece goes into coverAreas with a damage area built on the same
				// shape; the section and cover steps below repeat this pattern.
				final MapArea.CoverArea coverArea = new MapArea.CoverAreaFence(
						coverShape, coverImageFilename, fencePlacementArea,
						fencePlacementArea.getElevation());
				coverArea.withGroundLevel(true);
				mapMetadataObjects.coverAreas.add(coverArea);
				mapMetadataObjects.damagableAreas.add(createDamagableArea(
						coverShape, fencePlacementArea, false));
			}

			// Running cursor along the fence. Full sections and covers advance it by their origin
			// value, the cropped section by the gap it fills.
			int nextCoverArea = coverLeadingEdge
					+ AxisSelector.selectRectangleOrigin(
							coverImageBoundary, horizontal);

			// The start variant comes from the position, so a given spot always starts on the same
			// variant. It is computed for horizontal fences too, so the variants array must be
			// non-empty, since an int modulo by zero throws ArithmeticException.
			int nutpackIndex = ((fencePlacementArea.getX3()
					+ fencePlacementArea.getY3()) % fencePlacementArea.type
					.getHorizontalVariants().length);

			// A section is placed while section origin + cursor + cover origin stays within the
			// fence end (boundary + origin) plus half the cover origin. Cursor 10, origins 30 and
			// 8, end 50: 48 <= 54 places one, which moves the cursor to 40, or 48 with a between
			// cover; then 86 > 54 stops.
			while (AxisSelector.selectRectangleOrigin(
					sideCoverImageBoundary, horizontal)
					+ nextCoverArea
					+ AxisSelector.selectRectangleOrigin(coverImageBoundary,
							horizontal) <= AxisSelector
					.selectAreaBoundary(fencePlacementArea, horizontal)
					+ AxisSelector.selectAreaOrigin(
							fencePlacementArea, horizontal)
					+ AxisSelector.selectRectangleOrigin(coverImageBoundary,
							horizontal) / 2) {

				// Non-horizontal sections take a variant and advance the index. Horizontal ones
				// append nothing and leave the index unchanged.
				final String sideCoverImageFilename2 = sideCoverImageFilename
						+ (horizontal ? new String(new char[0]) : fencePlacementArea.type
								.getHorizontalVariants()[nutpackIndex++])
						+ new String(new char[] { (char) Math.abs(46), 'p', 'n', 'g' });
				// With 3 variants, index 2 is used, becomes 3 and wraps to 0.
				nutpackIndex = (nutpackIndex >= fencePlacementArea.type
						.getHorizontalVariants().length ? 0
						: nutpackIndex);

				final int sideLeadingOffset = nextCoverArea
						- AxisSelector.selectRectangleSpan(
								sideCoverImageBoundary, horizontal);
				// Non-horizontal sections are drawn one unit taller than the image size.
				final Rectangle sideCoverShape = new Rectangle(
						horizontal ? sideCoverSidePosition : sideLeadingOffset,
						horizontal ? sideLeadingOffset : sideCoverSidePosition,
						sideCoverImageSize.getWidth(),
						sideCoverImageSize.getHeight() + (horizontal ? 0 : 1));
				final MapArea.CoverArea sideCoverArea = new MapArea.CoverAreaFence(
						sideCoverShape, sideCoverImageFilename2,
						fencePlacementArea, fencePlacementArea.getElevation());
				sideCoverArea.withGroundLevel(true);
				mapMetadataObjects.coverAreas.add(sideCoverArea);
				mapMetadataObjects.damagableAreas.add(createDamagableArea(
						sideCoverShape, fencePlacementArea, false));

				nextCoverArea += AxisSelector.selectRectangleOrigin(
						sideCoverImageBoundary, horizontal);

				// A cover follows each section: for non-horizontal fences only when the type asks
				// for one, for horizontal fences whenever the cover width is nonzero. This makes
				// the step section origin + cover origin.
				if ((horizontal == false && fencePlacementArea.type
						.hasCoversBetweenSections())
						|| (horizontal && coverImageBoundary.getWidth() > 0)) {
					final int coverOffset = nextCoverArea
							- AxisSelector.selectRectangleSpan(
									coverImageBoundary, horizontal);
					final Rectangle coverShape = new Rectangle(
							horizontal ? coverSidePosition : coverOffset,
							horizontal ? coverOffset : coverSidePosition,
							coverImageSize.getWidth(),
							coverImageSize.getHeight());
					final MapArea.CoverArea coverArea = new MapArea.CoverAreaFence(
							coverShape, coverImageFilename, fencePlacementArea,
							fencePlacementArea.getElevation());
					coverArea.withGroundLevel(true);
					mapMetadataObjects.coverAreas.add(coverArea);
					mapMetadataObjects.damagableAreas.add(createDamagableArea(
							coverShape, fencePlacementArea, false));

					nextCoverArea += AxisSelector.selectRectangleOrigin(
							coverImageBoundary, horizontal);
				}
			}

			// remaining gap is filled with a cropped section
			if (AxisSelector.selectAreaBoundary(
					fencePlacementArea, horizontal)
					+ AxisSelector.selectAreaOrigin(
							fencePlacementArea, horizontal)
					- AxisSelector.selectRectangleOrigin(
							coverImageBoundary, horizontal) / 2
					- nextCoverArea > AxisSelector
					.selectRectangleOrigin(coverImageBoundary, horizontal)) {
				// The test subtracts half the cover origin rounded down, while the gap subtracts
				// it rounded up. With fence end 50, cover origin 9 and cursor 26: 50 - 4 - 26 = 20
				// > 9 passes, and the gap is 50 - 5 - 26 = 19.
				final int endCoverArea = AxisSelector
						.selectAreaBoundary(fencePlacementArea, horizontal)
						+ AxisSelector.selectAreaOrigin(
								fencePlacementArea, horizontal)
						- ((AxisSelector
								.selectRectangleOrigin(coverImageBoundary,
										horizontal) + 1) / 2)
						- nextCoverArea;
				// The part of the section image that is kept. Size 32, section origin 30, gap 19:
				// 32 - (30 - 19) = 21 kept, so overlapX is 11.
				final int offsetAmount = AxisSelector
						.selectSizeDimension(sideCoverImageSize, horizontal)
						- (AxisSelector.selectRectangleOrigin(
								sideCoverImageBoundary, horizontal) - endCoverArea);
				final int overlapX = AxisSelector
						.selectSizeDimension(sideCoverImageSize, horizontal)
						- offsetAmount;
				// Decides where the crop starts, as traced below.
				final boolean noCornerCover = !horizontal
						|| coverImageBoundary.getWidth() == 0;

				// Non-horizontal: the crop starts overlapX along x and keeps the full image
				// height. Horizontal with no corner cover: it starts overlapX along y. Horizontal
				// with corner covers: it starts at 0, 0. Horizontal crops are offsetAmount tall.
				final Rectangle partialShape = new Rectangle(
						horizontal || !noCornerCover ? 0 : overlapX,
						!horizontal || !noCornerCover ? 0 : overlapX,
						horizontal ? sideCoverImageSize.getWidth() : offsetAmount,
						horizontal ? offsetAmount : sideCoverImageSize.getHeight());

				final int coverOffset = nextCoverArea
						- AxisSelector.selectRectangleSpan(
								sideCoverImageBoundary, horizontal);
				// Along the fence the drawn length is the gap for non-horizontal fences.
				// Horizontal fences use at least the cover image height.
				final Rectangle coverShape = new Rectangle(
						horizontal ? sideCoverSidePosition : coverOffset,
						horizontal ? coverOffset : sideCoverSidePosition,
						horizontal ? sideCoverImageSize.getWidth() : endCoverArea,
						horizontal ? Math.max(offsetAmount,
								coverImageSize.getHeight())
								: sideCoverImageSize.getHeight());

				// Uses the current variant without advancing the index.
				final String coverImageFilename2 = sideCoverImageFilename
						+ (horizontal ? new String(new char[0]) : fencePlacementArea.type
								.getHorizontalVariants()[nutpackIndex])
						+ new String(new char[] { (char) Math.abs(46), 'p', 'n',
								(char) (int) Math.abs(103.0F) });
				final MapArea.CoverArea coverArea = new MapArea.CoverAreaFence(
						coverShape, coverImageFilename2, fencePlacementArea,
						fencePlacementArea.getElevation());
				coverArea.withGroundLevel(true);
				coverArea.setCoverImageCropping(partialShape);
				mapMetadataObjects.coverAreas.add(coverArea);
				mapMetadataObjects.damagableAreas.add(createDamagableArea(
						coverShape, fencePlacementArea, false));

				nextCoverArea += endCoverArea;
			}

			// trailing cover, skipped where it would overlap a fence connection
			if ((AxisSelector.selectAreaBoundary(
					fencePlacementArea, horizontal)
					+ AxisSelector.selectAreaOrigin(
							fencePlacementArea, horizontal)
					+ AxisSelector.selectRectangleOrigin(
							coverImageBoundary, horizontal) / 2)
					- nextCoverArea >= AxisSelector.selectRectangleOrigin(
					coverImageBoundary, horizontal)) {
				// Runs when the fence end plus half the cover origin reaches at least one cover
				// origin past the cursor. The probe sits at X3 and the cursor itself, not at the
				// pulled-back drawn position.
				if (!horizontal
						|| (coverImageBoundary.getWidth() > 0
								&& hasConnectionPointOverlap(
										fencePlacementArea,
										new Rectangle(
												fencePlacementArea.getX3(),
												nextCoverArea,
												coverImageBoundary.getWidth(),
												coverImageBoundary.getHeight())) != true)) {
					final int coverOffset = nextCoverArea
							- AxisSelector.selectRectangleSpan(
									coverImageBoundary, horizontal);
					final Rectangle coverShape = new Rectangle(
							horizontal ? coverSidePosition : coverOffset,
							horizontal ? coverOffset : coverSidePosition,
							coverImageSize.getWidth(),
							coverImageSize.getHeight());
					final MapArea.CoverArea coverArea = new MapArea.CoverAreaFence(
							coverShape, coverImageFilename, fencePlacementArea,
							fencePlacementArea.getElevation());
					coverArea.withGroundLevel(true);
					mapMetadataObjects.coverAreas.add(coverArea);
					mapMetadataObjects.damagableAreas.add(createDamagableArea(
							coverShape, fencePlacementArea, false));

					AxisSelector.selectRectangleOrigin(
							coverImageBoundary, horizontal);
				}
			}
		}
	}

	/**
	 * When noCollision is true, the deformation file and the shotgun deformation file are left out and
	 * only the shotgun effect is kept. Every call in this class passes false.
	 */
	private static MapArea.DamagableArea createDamagableArea(final Shape hitbox,
			final MapArea.FenceArea area, final boolean noCollision) {
		// The hitbox is handed on as given, together with the type's effect, deformation (or
		// null), sound, a literal false and the fence's elevation.
		final MapArea.DamagableArea damagableArea = new MapArea.DamagableArea(
				hitbox,
				area.type.getEffectFilename(),
				noCollision ? null : area.type.getDeformationFilename(),
				area.type.getSoundFilename(), false,
				area.getElevation());
		damagableArea.setEffectShotgunFilename(area.type.getEffectShotgunFilename());
		damagableArea
				.setDeformationShotgunFilename(!noCollision ? area.type.getDeformationShotgunFilename()
						: null);
		return damagableArea;
	}

	/**
	 * Checks horizontalConnectionPoints first, then verticalConnectionPoints, returning at the
	 * first rectangle that intersects. When both lists are empty, as they are for square areas, it
	 * returns false, so the end cover is not blocked.
	 */
	private static boolean hasConnectionPointOverlap(
			final MapArea.FenceArea area, final Rectangle hitbox) {
		for (Rectangle connectionPoint : area.horizontalConnectionPoints) {
			if (connectionPoint.intersects(hitbox)) {
				return true;
			}
		}

		for (Rectangle connectionPoint : area.verticalConnectionPoints) {
			if (connectionPoint.intersects(hitbox)) {
				return true;
			}
		}
		return false;
	}
}
