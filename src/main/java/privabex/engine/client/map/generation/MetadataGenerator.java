/*
 * Turns a generated city MapModel (grids of blocks, street sections, plots, fences, restrictions
 * and map features) into pixel-space map data. generateMapMetadata builds the map-wide MapMetadata
 * once: the overall size, one pixel rectangle per model sector, and a player start beside the home
 * plot. createSectorData then builds a MapSectorData for one view rectangle in a fixed order:
 * restriction polygons, the choice of view when none is given, a starting vehicle, copied submap
 * contents, plots and properties, roads and zebra crossings, fences, and finally two enemies at
 * the player's home. Every pixel position is derived through getBlockBounds and
 * getPlotRectangleInBlock from the fixed block size and LOCAL street widths, so the model must
 * follow that layout. The constructor stores defaultPixelMetrics in the shared model, and sidewalk
 * widths are read back from it later.
 */
package privabex.engine.client.map.generation;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.StoryCharacter;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.FenceType;
import privabex.engine.client.domain.map.InitialEnemy;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.map.generation.model.CityBlock;
import privabex.engine.client.domain.map.generation.model.Fence;
import privabex.engine.client.domain.map.generation.model.Index;
import privabex.engine.client.domain.map.generation.model.MapFeature;
import privabex.engine.client.domain.map.generation.model.MapModel;
import privabex.engine.client.domain.map.generation.model.MapSector;
import privabex.engine.client.domain.map.generation.model.PixelMetrics;
import privabex.engine.client.domain.map.generation.model.Plot;
import privabex.engine.client.domain.map.generation.model.Restriction;
import privabex.engine.client.domain.map.generation.model.StreetSection;
import privabex.engine.client.domain.map.generation.model.StreetType;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesDoublePlot;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesSinglePlot;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesTriplePlot;
import privabex.engine.client.map.FenceLayout;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Holds one MapModel for its whole life; the only other instance state is layerId, which is
 * stamped on every area, fence, property and background image it creates, so all generated output
 * lands on one elevation.
 */
public class MetadataGenerator {

    /**
     * Pixel width that getBlockBounds gives every block cell, whether or not a block exists there;
     * the LOCAL street strip between neighbouring blocks is added separately.
     */
    public static final int blockWidth;
    /**
     * Pixel height of every block cell, used the same way as blockWidth along y.
     */
    public static final int blockHeight;
    static {
        // Three plot widths, 100 px on each side, and twice the amount by which a STRIPED street
        // is wider than a LOCAL one, since getBlockBounds reserves only LOCAL width between
        // blocks. As a worked form, with plot width P and a STRIPED street 200 px wider than
        // LOCAL, blockWidth = 200 + 3P + 400.
        blockWidth = 2 * 100 + MapArea.Plot.PLOT_SIZE_WIDTH_PX * 3 + (StreetType.STRIPED.widthWhenVerticalPX - StreetType.LOCAL.widthWhenVerticalPX) * 2;
        // Same construction vertically, with 90 px per side and the streets' horizontal widths;
        // the fixed factor 3 matches the division by 3 used for sector corners in
        // generateMapMetadata.
        blockHeight = 2 * 90 + MapArea.Plot.PLOT_SIZE_HEIGHT_PX * 3 + (StreetType.STRIPED.widthWhenHorizontalPX - StreetType.LOCAL.widthWhenHorizontalPX) * 2;
    }
    /**
     * Its numbers repeat the 100/90 literals used throughout this class; changing them
     * here alone moves no plot.
     */
    public static PixelMetrics defaultPixelMetrics = new PixelMetrics(100, 90, MapArea.Plot.PLOT_SIZE_WIDTH_PX, MapArea.Plot.PLOT_SIZE_HEIGHT_PX, blockWidth, blockHeight);
    private Integer layerId = 0; // the ground level (elevation) of what the generator places
    /**
     * The model read by every method; it is only assigned in the constructor, which also writes
     * into it.
     */
    private MapModel mapModel;
    
    public MetadataGenerator(MapModel mapModel) {
        this.mapModel = mapModel;
        // Overwrites whatever metrics the model held, so every other holder of this MapModel sees
        // the defaults from here on; generateMapMetadata and createSectorData read block sizes and
        // sidewalk widths back from these metrics.
        mapModel.pixelMetrics = defaultPixelMetrics;
    }
    
    /**
     * Converts each model fence into a pixel FenceArea, drops fences outside the view, then
     * rechecks fences flagged parallelFenceAtBuffer against their neighbours. Coordinates are
     * handled in fence axes: along is x for a horizontal fence and y for a vertical one, across is
     * the other, so one code path serves both orientations. mapState must already contain its
     * sector, because a fence is kept only if it intersects one.
     */
    private void addFences(MapInstanceAbstract.MapSectorData mapState, Rectangle viewDims) {
        // Logs a fixed debug line before any fence is processed.
        Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'd', (char) Math.abs(100), 'i', 'n', 'g',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), (char) Math.abs(101), 'n', 'c',
                (char) Math.abs(101), (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'm', (char) Math.abs(101),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97L)}));
        // Queue of created fences whose model entry sets parallelFenceAtBuffer; after all fences
        // are placed, each queued fence is kept, clipped or removed according to the fences near
        // it.
        List<MapArea.FenceArea> horizFencesToInspectForUnion = new ArrayList<MapArea.FenceArea>();
        // Counts fences dropped by either of the two view tests, reported in the debug line after
        // the loop.
        int rejectedFences = 0;
        for(Fence fence : mapModel.fences) {
            FenceType fenceType1 = fence.type;
            // The fence's block must exist, because block.index and block.plots are read below
            // without a null check.
            CityBlock block = mapModel.blockGrid
                [fence.indexBlock.x]
                [fence.indexBlock.y];
            // i runs along the fence, j across it
            int i = !fence.vertical ? fence.indexPlot.x : fence.indexPlot.y;
            int j = !fence.vertical ? fence.indexPlot.y : fence.indexPlot.x;
            // Both plot indices are clamped to plotsPerBlockAcross - 1 because a fence index may
            // equal plotsPerBlockAcross, meaning the line past the last plot; with three plots,
            // index 3 reads plot 2 and the missing plot length is added back where minX is
            // computed. For a horizontal fence i is the x index and j the y index; a vertical
            // fence swaps them.
            Rectangle rect = getPlotRectangleInBlock(block, !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, i) : Math.min(mapModel.plotsPerBlockAcross - 1, j), !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, j) : Math.min(mapModel.plotsPerBlockAcross - 1, i));
            // Four projections of a rectangle onto the fence axes: rectStart is the along-axis
            // minimum, rectEnd the across-axis minimum, rectLength the along-axis size and
            // rectThickness the across-axis size; for a vertical fence each swaps x for y.
            Mapper<Rectangle, Integer> rectStart = new Mapper<Rectangle, Integer>() { @Override public Integer perform(Rectangle rect) { return !fence.vertical ? rect.getMinX2() : rect.getMinY2(); } };
            Mapper<Rectangle, Integer> rectEnd = new Mapper<Rectangle, Integer>() { @Override public Integer perform(Rectangle rect) { return !fence.vertical ? rect.getMinY2() : rect.getMinX2(); } };
            Mapper<Rectangle, Integer> rectLength = new Mapper<Rectangle, Integer>() { @Override public Integer perform(Rectangle rect) { return !fence.vertical ? rect.getWidth() : rect.getHeight(); } };
            Mapper<Rectangle, Integer> rectThickness = new Mapper<Rectangle, Integer>() { @Override public Integer perform(Rectangle rect) { return !fence.vertical ? rect.getHeight() : rect.getWidth(); } };
            // First view test, on the fence's start plot: the fence is dropped if that plot begins
            // more than 1000 px past the view's far along edge, or lies wholly before or after the
            // view across. Example with a view spanning x 0..2000: a horizontal fence whose plot
            // starts at x 2900 is kept, since 2900 - 1000 is not beyond 2000, while one at 3100 is
            // dropped. Fences ending before the view are caught later, once their end is known.
            if((rectStart.perform(rect) - 1000 > (rectStart.perform(viewDims) + rectLength.perform(viewDims)))
                || (rectEnd.perform(rect) + rectThickness.perform(rect) < rectEnd.perform(viewDims))
                || (rectEnd.perform(rect) > (rectEnd.perform(viewDims) + rectThickness.perform(viewDims)))) {
                rejectedFences++;
                continue;
            }
            // Pixels added before the start plot and subtracted from minX; stays 0 unless the
            // fence extends across a street at its start or begins just after a buffer area.
            int extraLength = 0;
            if(fence.extendAcrossStreetAtStart) {
                // calculate extraLength
                StreetSection adjacentStreet;
                // When j is 0 or plotsPerBlockAcross the fence lies on the block's edge, so the
                // street is looked up in the neighbouring cell across it (y - 1 or y + 1 for a
                // horizontal fence, x - 1 or x + 1 for a vertical one); an inner j uses the
                // block's own cell. Slot 1 is read for horizontal fences and slot 0 for vertical
                // ones.
                if(j == 0 || j == mapModel.plotsPerBlockAcross) {
                    adjacentStreet = mapModel.streetGrid
                        [block.index.x + (!fence.vertical ? 0 : ((j == 0) ? -1 : 1))]
                        [block.index.y + (!fence.vertical ? ((j == 0) ? -1 : 1) : 0)]
                        [!fence.vertical ? 1 : 0];
                } else {
                    adjacentStreet = mapModel.streetGrid
                        [block.index.x]
                        [block.index.y]
                        [!fence.vertical ? 1 : 0];
                }
                // Second lookup in the other slot of the block's own cell or the next one;
                // whatever it finds, this branch only logs the street and falls back to a fixed 10
                // px extension.
                if(adjacentStreet == null) {
                    adjacentStreet = mapModel.streetGrid
                        [block.index.x + (fence.vertical && j != 0 ? 1 : 0)]
                        [block.index.y + (!fence.vertical && j != 0 ? 1 : 0)]
                        [fence.vertical ? 1 : 0];
                    Log.warn(new String(new char[]{(char) (int) Math.abs(83.0), 't', 'r', 'e',
                                (char) (int) Math.abs(101.0F), 't', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(101L), (char) Math.abs(109),
                                's', ' ', (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32.0),
                                (char) Math.abs(98), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'b',
                                'l', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0), (char) Math.abs(114), 't',
                                (char) (int) Math.abs(41.0F), (char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0),
                                (char) Math.abs(91)}) + adjacentStreet + new String(new char[]{(char) Math.abs(93)}));
                    extraLength = 10;
                } else {
                    // Street rectangle widened by its sidewalks, so the extension is measured to
                    // the sidewalk's edge rather than the carriageway's.
                    Rectangle streetRect = getStreetWithSidewalks(adjacentStreet);
                    // The block before this one along the fence (x - 1 for horizontal, y - 1 for
                    // vertical); on the grid's first row or column the index -1 throws
                    // ArrayIndexOutOfBoundsException instead of reaching the null branch.
                    CityBlock secondBlock = mapModel.blockGrid
                        [block.index.x - (fence.vertical ? 0 : 1)]
                        [block.index.y - (fence.vertical ? 1 : 0)];
                    if(secondBlock != null) {
                        // The previous block's last plot in the fence's row: along index
                        // plotsPerBlockAcross - 1, across index j clamped as before.
                        Rectangle secondRect = getPlotRectangleInBlock(secondBlock,
                            (!fence.vertical) ? mapModel.plotsPerBlockAcross - 1 : Math.min(mapModel.plotsPerBlockAcross - 1, j),
                            (!fence.vertical) ? Math.min(mapModel.plotsPerBlockAcross - 1, j) : mapModel.plotsPerBlockAcross - 1);
                        // The extension is the gap from that plot's far edge to the
                        // sidewalk-inclusive street's far edge. Example for a horizontal fence: a
                        // street spanning x 4000..4700 and a previous plot ending at x 4200 give
                        // extraLength = 4700 - 4200 = 500.
                        extraLength = !fence.vertical
                                ? streetRect.getMinX2() + streetRect.getWidth() - (secondRect.getMinX2() + secondRect.getWidth())
                                : streetRect.getMinY2() + streetRect.getHeight() - (secondRect.getMinY2() + secondRect.getHeight());
                    } else {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(69.0), (char) Math.abs(120), 't', 'e', 'n',
                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0), 'n',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'f',
                                    (char) Math.abs(101), 'n', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(98.0F), 'a',
                                    (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(32L), 's', (char) Math.abs(116), (char) (int) Math.abs(114L),
                                    (char) Math.abs(101), (char) Math.abs(101), 't', (char) (int) Math.abs(32L), 'b',
                                    'u', 't', (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                                    (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(114),
                                    (char) (int) Math.abs(101L), ' ', (char) Math.abs(105),
                                    (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(111L), ' ', 'b', 'l', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(107), ' ', 'b',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(102L), 'o', 'r',
                                    (char) Math.abs(101), (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(104L),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(115), ' ', (char) Math.abs(111),
                                    (char) (int) Math.abs(110.0F), 'e', (char) Math.abs(32), '['}) + block.index
                                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        // With no previous block, the extension is the whole length of the
                        // sidewalk-inclusive street along the fence axis.
                        extraLength = !fence.vertical ? streetRect.getWidth() : streetRect.getHeight();
                    }
                }
            }
            // Buffer plot index on the fence's along axis; null means the block has no buffer area
            // in that direction.
            Integer plotIndexBufferArea = !fence.vertical ? block.plotIndexBufferAreaX : block.plotIndexBufferAreaY;
            // A fence on a block edge that starts at the plot right after the buffer plot is
            // lengthened backwards by the block's inner length, because getPlotRectangleInBlock
            // shifts every plot past the buffer index by that same length, which would otherwise
            // leave that stretch before the start plot unfenced.
            if(plotIndexBufferArea != null && i == plotIndexBufferArea + 1
                    && ((j == 0) || (j == mapModel.plotsPerBlockAcross))) {
                int bufferAreaExtraLength = block.getInnerLength(fence.vertical);
                // A negative inner length is logged with the block and replaced by 10 px here;
                // getPlotRectangleInBlock instead throws for it whenever a plot past the buffer is
                // requested.
                if(bufferAreaExtraLength < 0) {
                    Log.warn(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0), 'n', 'n',
                                'o', (char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(110.0), (char) Math.abs(100), ' ', 'f',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'c',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) Math.abs(98), 'a',
                                'c', (char) (int) Math.abs(107L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) Math.abs(114),
                                (char) (int) Math.abs(111.0F), 's', 's', (char) (int) Math.abs(32.0F), 'b',
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(107.0), (char) (int) Math.abs(32.0), 'b', 'u',
                                (char) Math.abs(102), (char) (int) Math.abs(102.0F), 'e', 'r',
                                (char) (int) Math.abs(32L), (char) Math.abs(115), (char) Math.abs(112), 'a',
                                (char) Math.abs(99), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(98.0F), 'e', 'c', (char) (int) Math.abs(97L), 'u', 's', 'e',
                                (char) Math.abs(32), 'b', (char) (int) Math.abs(117L), (char) (int) Math.abs(102.0),
                                (char) (int) Math.abs(102.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(115.0F), 'p',
                                (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(97.0), (char) Math.abs(116), 'i',
                                (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F), (char) Math.abs(114), ' ',
                                (char) Math.abs(98), (char) (int) Math.abs(108.0F), 'o', (char) Math.abs(99), 'k', ' ',
                                (char) (int) Math.abs(91.0F)}) + block
                                + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                    bufferAreaExtraLength = 10;
                }
                extraLength += bufferAreaExtraLength;
            }
            // plotLength holds the absolute along-axis pixel coordinate where the fence's plots
            // end, not a length; bakeryXOrY and condoXOrY end up as the x and y plot indices of
            // the end plot, and lastBlock is the block containing it.
            int plotLength;
            int condoXOrY;
            int bakeryXOrY;
            CityBlock lastBlock;
            // For a fence spanning lengthPlots plots from index i, blockOffset counts whole blocks
            // crossed; the division is already integer, so the floor changes nothing. Example with
            // three plots per block: i = 1 and lengthPlots = 4 give blockOffset 1 and end index (4
            // + 1 - 1) % 3 = 1, the middle plot of the next block, while lengthPlots = 2 gives
            // offset 0 and end index 2.
            if(fence.lengthPlots > 0) {
                int blockOffset = (int) Math.floor((fence.lengthPlots + i - 1) / mapModel.plotsPerBlockAcross);
                // The end block is offset along x for horizontal fences and along y for vertical
                // ones; an empty cell there yields null, and the plot lookup on it then fails.
                lastBlock = mapModel.blockGrid
                        [block.index.x + (!fence.vertical ? blockOffset : 0)]
                        [block.index.y + (!fence.vertical ? 0 : blockOffset)];
                condoXOrY = (blockOffset == 0) 
                        ? (i + fence.lengthPlots - 1) : ((fence.lengthPlots + i - 1) % mapModel.plotsPerBlockAcross);
                // Rearranges the along index and the clamped across index into x and y order:
                // bakeryXOrY takes the x index, then condoXOrY is overwritten with the y index.
                bakeryXOrY = (!fence.vertical ? condoXOrY : Math.min(block.plots.length - 1, j));
                condoXOrY = (!fence.vertical ?Math.min(block.plots.length - 1, j) : condoXOrY);
                Rectangle rect2 = getPlotRectangleInBlock(lastBlock, bakeryXOrY, condoXOrY);
                // The end coordinate is the far along edge of the last spanned plot.
                plotLength = rectStart.perform(rect2) + rectLength.perform(rect2);
            } else {
                // With lengthPlots zero or less, the end is the start edge of the fence's own
                // plot, so without extensions the fence has zero length; when i equals
                // plotsPerBlockAcross the clamped plot's length is added, moving the end to the
                // far edge of the block's last plot.
                bakeryXOrY = (!fence.vertical ? Math.min(block.plots.length - 1, i) : Math.min(block.plots.length - 1, j));
                condoXOrY = (!fence.vertical ? Math.min(block.plots.length - 1, j) : Math.min(block.plots.length - 1, i));
                Rectangle rect2 = getPlotRectangleInBlock(block, bakeryXOrY, condoXOrY);
                plotLength = rectStart.perform(rect2);
                if(i == mapModel.plotsPerBlockAcross) {
                    plotLength += rectLength.perform(rect2);
                }
                lastBlock = block;
            }
            int extraLengthEnd = 0;
            // Extends the fence forward to the far edge of the next street along its direction,
            // producing extraLengthEnd.
            if(fence.extendAcrossStreetAtEnd) {
                // calculate extraLengthEnd from where the fence should stop
                int fenceEnd;
                StreetSection adjacentStreet;
                // For an inner j the street is in the cell past lastBlock along the fence (x + 1
                // for horizontal, y + 1 for vertical), in the same slot as at the start; a missing
                // street throws IllegalStateException, which nothing in this class catches, so it
                // propagates out of createSectorData.
                if(j != 0 && j != mapModel.plotsPerBlockAcross) {
                    adjacentStreet = mapModel.streetGrid
                        [lastBlock.index.x + (!fence.vertical ? 1 : 0)]
                        [lastBlock.index.y + (fence.vertical ? 1 : 0)]
                        [!fence.vertical ? 1 : 0];
                    if(adjacentStreet == null) {
                        throw new IllegalStateException(new String(new char[]{'N',
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(101.0F), 't', ' ',
                                            'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L),
                                            (char) (int) Math.abs(110L), 'd', (char) Math.abs(32), (char) Math.abs(98),
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F), 'w',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'b',
                                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
                                            (char) Math.abs(99), (char) (int) Math.abs(107.0F),
                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(97.0), 't', (char) Math.abs(32)}) + block.index
                                            + new String(new char[]{' ', (char) Math.abs(40),
                                            (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) Math.abs(114),
                                            't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), 'a', 'l',
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(102), 'e', 'n',
                                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
                                            (char) Math.abs(32), '=', (char) (int) Math.abs(32L)}) + fence.vertical
                                            + new String(new char[]{(char) Math.abs(41)}));
                    }
                    Rectangle streetRect = getStreetWithSidewalks(adjacentStreet);
                    // fenceEnd is the maximum along-axis edge of the street including its
                    // sidewalks.
                    fenceEnd = !fence.vertical
                            ? streetRect.getMinX2() + streetRect.getWidth()
                            : streetRect.getMinY2() + streetRect.getHeight();
                } else {
                    // On a block edge the street is read from a diagonal cell: for a horizontal
                    // fence x + 1 and y - 1 when j is 0, else y + 1; for a vertical fence y + 1
                    // and x - 1 when j is 0, else x + 1.
                    adjacentStreet = mapModel.streetGrid
                        [lastBlock.index.x + (!fence.vertical || j != 0 ? 1 : -1)]
                        [lastBlock.index.y + (!fence.vertical && j == 0 ? -1 : 1)]
                        [!fence.vertical ? 1 : 0];
                    if(adjacentStreet == null) {
                        // This fallback uses the block following the fence's starting block, not
                        // lastBlock, and ends the fence at the start of that block's first plot.
                        CityBlock secondBlock = mapModel.blockGrid
                            [block.index.x + (!fence.vertical ? 1 : 0)]
                            [block.index.y + (!fence.vertical ? 0 : 1)];
                        if(secondBlock != null) {
                            Rectangle secondRect = getPlotRectangleInBlock(secondBlock, 0, 0);
                            fenceEnd = !fence.vertical ? secondRect.getMinX2() : secondRect.getMinY2();
                        } else {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(120.0),
                                        (char) (int) Math.abs(116.0F), 'e', 'n', 'd', (char) (int) Math.abs(105L),
                                        (char) Math.abs(110), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(102.0F), (char) Math.abs(101), 'n', 'c',
                                        (char) Math.abs(101), ' ', (char) (int) Math.abs(102L), (char) Math.abs(111),
                                        (char) (int) Math.abs(114L), 'w', (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(100L), (char) Math.abs(32),
                                        'a', (char) (int) Math.abs(99.0F), (char) Math.abs(114), 'o',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0), 'e',
                                        (char) Math.abs(101), (char) Math.abs(116), (char) (int) Math.abs(32L), 'b',
                                        'u', (char) Math.abs(116), ' ', (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) Math.abs(32),
                                        'i', (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(111.0), (char) Math.abs(32), (char) Math.abs(98),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0), 'c',
                                        (char) Math.abs(107), (char) (int) Math.abs(32.0F), 'a',
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(116L), (char) Math.abs(101),
                                        'r', (char) Math.abs(32), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F), 'o',
                                        (char) Math.abs(110), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                                        '['}) + block.index + new String(new char[]{(char) (int) Math.abs(93L)}));
                            // Last resort when neither street nor block exists: the end is
                            // plotLength plus the BOULEVARD's vertical width plus its sidewalk
                            // lanes at 100 px (horizontal fence) or 90 px (vertical). With a
                            // boulevard 400 px wide and two lanes, a horizontal fence would reach
                            // 600 px past plotLength.
                            fenceEnd = StreetType.BOULEVARD.widthWhenVerticalPX + plotLength + (StreetType.BOULEVARD.sidewalkLanes * (!fence.vertical ? 100 : 90));
                        }
                    } else {
                        Rectangle streetRect = getStreetWithSidewalks(adjacentStreet);
                        fenceEnd = !fence.vertical
                                ? streetRect.getMinX2() + streetRect.getWidth()
                                : streetRect.getMinY2() + streetRect.getHeight();
                    }
                }
                // Zero or negative when the computed end does not lie beyond plotLength, which
                // shortens the fence instead of lengthening it.
                extraLengthEnd = fenceEnd - plotLength;
            }
            // Along-axis start despite its name: an x coordinate for horizontal fences and a y
            // coordinate for vertical ones.
            int minX = rectStart.perform(rect) - extraLength;
            // i equal to plotsPerBlockAcross means the fence starts after the last plot, whose
            // rectangle was read with the clamped index, so that plot's length is added to move
            // the start to its far edge.
            if(i == mapModel.plotsPerBlockAcross) {
                minX += rectLength.perform(rect);
            }
            int topY;
            // Example: minX 1000, plotLength 1600 and extraLengthEnd 300 give a fence 900 px long.
            int length = plotLength - minX + extraLengthEnd;
            // Second view test, now that the end is known: a fence ending before the view's
            // along-axis start is dropped.
            if(plotLength + extraLengthEnd < rectStart.perform(viewDims)) {
                rejectedFences++;
                continue;
            }
            // The fence type supplies one section's bounds per axis; its across-axis size is the
            // thickness of every rectangle built below.
            Rectangle fenceBounds = !fence.vertical ? fenceType1.getSectionBoundsAlongX() : fenceType1.getSectionBoundsAlongY();
            int fenceThickness = !fence.vertical ? fenceBounds.getHeight() : fenceBounds.getWidth();
            // PLOT1 puts the fence flush inside the far across edge of plot j - 1, so topY is that
            // plot's far edge minus the fence thickness; j must be at least 1, or
            // getPlotRectangleInBlock throws IllegalArgumentException. The three placement checks
            // are separate ifs, but the single placement value matches at most one.
            if(fence.placement.equals(CityBlock.FencePlacement.PLOT1)) {
                Rectangle rect2 = getPlotRectangleInBlock(block, !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, i) : j - 1, !fence.vertical ? j - 1 : Math.min(mapModel.plotsPerBlockAcross - 1, i));
                Plot blockingPlot = RandomPicker.pickCell(block.plots, Math.min(mapModel.plotsPerBlockAcross - 1, i), j - 1, fence.vertical);
                // blockingPlot only chooses the orientation: a horizontal fence faces SOUTH when
                // that plot has street access to the south and NORTH otherwise, including when the
                // pick is null; a vertical fence gets EAST.
                Orientation bollardOrientation = fence.vertical ? Orientation.EAST : (blockingPlot != null ? (blockingPlot.hasStreetAccess(Orientation.SOUTH) ? Orientation.SOUTH : Orientation.NORTH) : Orientation.NORTH);
                topY = rectEnd.perform(rect2) + rectThickness.perform(rect2) - rectThickness.perform(fenceBounds);
                // The rectangle is built in fence axes: along runs on x for horizontal fences, and
                // for vertical ones the along and across values swap into y and x.
                Rectangle bollardRect =
                    (!fence.vertical)
                    ? new Rectangle(minX, topY, length, fenceThickness)
                    : new Rectangle(topY, minX, fenceThickness, length);
                // Kept only if it touches a sector already registered in mapState, which
                // createSectorData sets to the view before calling this method.
                if(mapState.intersectsWithSectors(bollardRect)) {
                    MapArea.FenceArea fence1 = new MapArea.FenceArea(bollardRect, fenceType1, bollardOrientation, layerId);
                    fence1.debugString = null;
                    mapState.metadataObjects.fenceFootprints.add(fence1);
                    // Flagged fences are also queued for the neighbour check after the loop, where
                    // they are replaced, kept or removed.
                    if(fence.parallelFenceAtBuffer) {
                        horizFencesToInspectForUnion.add(fence1);
                    }
                }
            }
            // PLOT2 puts the fence at the near across edge of plot j, so topY is that plot's
            // minimum; j of plotsPerBlockAcross or more throws in getPlotRectangleInBlock.
            // Orientation is fixed here: NORTH for horizontal fences, EAST for vertical ones.
            if(fence.placement.equals(CityBlock.FencePlacement.PLOT2)) {
                Rectangle rect2 = getPlotRectangleInBlock(block, !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, i) : j, !fence.vertical ? j : Math.min(mapModel.plotsPerBlockAcross - 1, i));
                Orientation bollardOrientation = fence.vertical ? Orientation.EAST : Orientation.NORTH;
                topY = rectEnd.perform(rect2);
                Rectangle bollardRect =
                        (!fence.vertical)
                        ? new Rectangle(minX, topY, length, fenceThickness)
                        : new Rectangle(topY, minX, fenceThickness, length);
                if(mapState.intersectsWithSectors(bollardRect)) {
                    MapArea.FenceArea fence2 = new MapArea.FenceArea(bollardRect, fenceType1, bollardOrientation, layerId);
                    fence2.debugString = null;
                    mapState.metadataObjects.fenceFootprints.add(fence2);
                    if(fence.parallelFenceAtBuffer) {
                        horizFencesToInspectForUnion.add(fence2);
                    }
                }
            }
            // BETWEEN centres the fence in the gap separating plot j - 1 from plot j. Example:
            // plot j - 1 ending at y 500, plot j starting at y 540 and a 10 px thick fence give
            // topY = 500 + 20 - 5 = 515. These fences are not queued for the neighbour check,
            // whatever their flag says.
            if(fence.placement.equals(CityBlock.FencePlacement.BETWEEN)) {
                Rectangle rect2 = getPlotRectangleInBlock(block, !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, i) : j - 1, !fence.vertical ? j - 1 : Math.min(mapModel.plotsPerBlockAcross - 1, i));
                Rectangle rect3 = getPlotRectangleInBlock(block, !fence.vertical ? Math.min(mapModel.plotsPerBlockAcross - 1, i) : j, !fence.vertical ? j : Math.min(mapModel.plotsPerBlockAcross - 1, i));
                Orientation bollardOrientation = fence.vertical ? Orientation.EAST : Orientation.NORTH;
                // centered in the gap between the two plots
                topY = rectEnd.perform(rect2) + rectThickness.perform(rect2)
                        + ((rectEnd.perform(rect3) - (rectEnd.perform(rect2) + rectThickness.perform(rect2))) / 2)
                        - (fenceThickness / 2);
                Rectangle bollardRect =
                        (!fence.vertical)
                        ? new Rectangle(minX, topY, length, fenceThickness)
                        : new Rectangle(topY, minX, fenceThickness, length);
                if(mapState.intersectsWithSectors(bollardRect)) {
                    MapArea.FenceArea fence2 = new MapArea.FenceArea(bollardRect, fenceType1, bollardOrientation, layerId);
                    fence2.debugString = null;
                    mapState.metadataObjects.fenceFootprints.add(fence2);
                }
            }
        }
        // Reports how many fences the two view tests dropped out of all model fences.
        Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(107.0F), 'i', (char) (int) Math.abs(112L),
                'p', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' '}) + rejectedFences
                + new String(new char[]{(char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(117.0F),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(102L), ' '}) + mapModel.fences.size()
                + new String(new char[]{(char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(101.0F),
                (char) Math.abs(110), (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), 's',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0), 't', 's',
                (char) (int) Math.abs(105.0), (char) Math.abs(100), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(111L), 'r'}));
        // Neighbour check on the queued fences: each is compared with every other fence now in
        // mapState, including submap fences added earlier and other queued fences. mergedFences
        // collects the versions that survive; all queued originals are removed afterwards.
        List<MapArea.FenceArea> mergedFences = new ArrayList<MapArea.FenceArea>();
        // Two scratch rectangles reused across iterations: rect2 holds the inflated neighbour,
        // rect1 receives each union result and is later reused for clipping.
        RectangleMutable rect1 = new RectangleMutable();
        RectangleMutable rect2 = new RectangleMutable();
        for(MapArea.FenceArea fence : horizFencesToInspectForUnion) {
            // Extent of all successful unions for this fence; minX still at MAX_VALUE signals that
            // none succeeded, and the -1 starts let any pixel coordinate raise the maxima.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -1;
            int maxY = -1;
            for(MapArea.FenceArea fenceOther : mapState.metadataObjects.fenceFootprints) {
                // Skips the fence itself, compared with equals.
                if(fenceOther.equals(fence)) {
                    continue;
                }
                rect2.copyBounds(fenceOther.getShape());
                // The neighbour is inflated by 20 before rectangleUnion is tried; a non-null
                // result folds rect1's bounds into the extent.
                rect2.inflate(20);
                if(RectangleUtil.rectangleUnion(fence.getShape(), rect2, rect1) != null) {
                    minX = Math.min(minX, rect1.getMinX2());
                    minY = Math.min(minY, rect1.getMinY2());
                    maxX = Math.max(maxX, rect1.getMinX2() + rect1.getWidth());
                    maxY = Math.max(maxY, rect1.getMinY2() + rect1.getHeight());
                }
            }
            // With no successful union the fence is skipped here and, being queued, is removed at
            // the end without a replacement.
            if(minX == Integer.MAX_VALUE) {
                continue;
            }
            // The fence survives only if the extent's longer side reaches 30 px; a smaller extent
            // drops it the same way.
            if(Math.max(maxX - minX, maxY - minY) >= 30) {
                // An extent covering the whole fence keeps it unchanged.
                if(minX <= fence.getX3() && minY <= fence.getY3() && maxX >= fence.getX3() + fence.getWidth2() && maxY >= fence.getY3() + fence.getHeight2()) {
                    mergedFences.add(fence);
                } else {
                    /*
                     * clip the fence to the extent covered by the neighbouring fences
                     */
                    rect1.copyBounds(fence.getShape());
                    // Clips each side the extent does not reach. Example: a fence at x 100 with
                    // width 400 and minX 150 becomes x 150 with width 350.
                    if(minX > fence.getX3()) {
                        rect1.setWidth(rect1.getWidth() + (fence.getX3() - minX));
                        rect1.setX(minX);
                    }
                    if(minY > fence.getY3()) {
                        rect1.setHeight(rect1.getHeight() + (fence.getY3() - minY));
                        rect1.setY(minY);
                    }
                    // The right and bottom limits are applied after any left or top clip, measured
                    // from the clipped minimum.
                    if(maxX < fence.getX3() + fence.getWidth2()) {
                        rect1.setWidth(maxX - rect1.getMinX2());
                    }
                    if(maxY < fence.getY3() + fence.getHeight2()) {
                        rect1.setHeight(maxY - rect1.getMinY2());
                    }
                    // The clipped shape is stored as a new fence through copyWithShape, on the
                    // generator's layer.
                    mergedFences.add(fence.copyWithShape(rect1.translated(0, 0), layerId.intValue()));
                }
            }
        }
        // Removes every queued fence by equals, then adds back the kept and clipped versions, so a
        // queued fence stays only through mergedFences.
        mapState.metadataObjects.fenceFootprints.removeAll(horizFencesToInspectForUnion);
        mapState.metadataObjects.fenceFootprints.addAll(mergedFences);
    }
    
    /**
     * Places the buildings of the structure whose first plot is plot, using the first metadata
     * entry matching the structure's type and orientation. A structure that is not a rowhouse
     * yields one property regardless of the view; rowhouse structures are tiled with copies of the
     * metadata footprint and only copies whose image area overlaps viewDims are created. Each
     * property is appended both to the shared initialProperties list and to the returned list,
     * which the caller uses to find the player home.
     */
    private List<InitialProperty> createProperties(Plot plot, List<PropertyMetadata> propertyMetadata, boolean isPlayerHome, List<InitialProperty> initialProperties, Rectangle viewDims) {
        // Throws IllegalStateException when no entry matches, which the caller catches per plot.
        PropertyMetadata propertyMetadata1 = findPropertyMetadata(plot, propertyMetadata);
        Rectangle footprint = getPlotRectangle(plot);
        // Subtracting the metadata footprint's origin aligns the footprint's corner with the
        // plot's corner. Example: a plot at (3000, 2000) and a footprint at (40, 100) within its
        // image give (2960, 1900).
        Position positionInMap = new Position(footprint.getMinX2() - propertyMetadata1.footprint.getMinX2(), footprint.getMinY2() - propertyMetadata1.footprint.getMinY2());
        // EAST-facing buildings are pushed to the plot's right edge: the offset is plot width
        // minus footprint width, or minus the footprint width modulo plot width when the footprint
        // is wider than a plot. With a plot width of 600 and a footprint 900 wide, the offset is
        // 600 - 300 = 300.
        int offsetX = propertyMetadata1.orientation.equals(Orientation.EAST)
            ? (MapArea.Plot.PLOT_SIZE_WIDTH_PX - (propertyMetadata1.footprint.getWidth() <= MapArea.Plot.PLOT_SIZE_WIDTH_PX ? propertyMetadata1.footprint.getWidth() : (propertyMetadata1.footprint.getWidth() % MapArea.Plot.PLOT_SIZE_WIDTH_PX))) : 0;
        // SOUTH-facing buildings are pushed to the plot's bottom edge the same way; NORTH and WEST
        // get no offset, and EAST none vertically.
        int offsetY = propertyMetadata1.orientation.equals(Orientation.EAST)
            ? 0 : (propertyMetadata1.orientation.equals(Orientation.SOUTH)
                    ? (MapArea.Plot.PLOT_SIZE_HEIGHT_PX - (propertyMetadata1.footprint.getHeight() <= MapArea.Plot.PLOT_SIZE_HEIGHT_PX
                            ? propertyMetadata1.footprint.getHeight() : (propertyMetadata1.footprint.getHeight() % MapArea.Plot.PLOT_SIZE_HEIGHT_PX))) : 0);
        positionInMap.translate(offsetX, offsetY);
        List<InitialProperty> result = new ArrayList<InitialProperty>();
        // Single, double and triple rowhouse structures take the tiling branch; every other
        // structure gets one property.
        if(!(plot.structure instanceof StructureRowhousesSinglePlot)
                && !(plot.structure instanceof StructureRowhousesDoublePlot)
                && !(plot.structure instanceof StructureRowhousesTriplePlot)) {
            InitialProperty property = new InitialProperty(propertyMetadata1.type, positionInMap, propertyMetadata1.orientation, isPlayerHome, layerId.intValue());
            initialProperties.add(property);
            result.add(property);
        } else {
            // Tiling length is the structure's plot count times plot width for NORTH or SOUTH
            // facing rows, or plot height for EAST or WEST; rowhouseSize is the footprint along
            // the same axis. Example: two plots 600 wide and a footprint 250 wide give 4 rowhouses
            // and an excess of 200, so houses start at offsets 200, 450, 700 and 950.
            int totalView = plot.structure.plots.size() * (!propertyMetadata1.orientation.equals(Orientation.EAST) && !propertyMetadata1.orientation.equals(Orientation.WEST) ? MapArea.Plot.PLOT_SIZE_WIDTH_PX : MapArea.Plot.PLOT_SIZE_HEIGHT_PX);
            int rowhouseSize = (!propertyMetadata1.orientation.equals(Orientation.EAST) && !propertyMetadata1.orientation.equals(Orientation.WEST) ? propertyMetadata1.footprint.getWidth() : propertyMetadata1.footprint.getHeight());
            int rowhouseCount = totalView / rowhouseSize;
            int excess = totalView - rowhouseCount * rowhouseSize;
            for(int i1 = 0; i1 < rowhouseCount; i1++) {
                // The first pair seeds the excess on the row axis; the second pair overwrites
                // both, adding i1 * rowhouseSize along the row and setting the other axis to 0.
                int offsetX1 = (!propertyMetadata1.orientation.equals(Orientation.EAST) && !propertyMetadata1.orientation.equals(Orientation.WEST)) ? excess : 0;
                int offsetY1 = (!propertyMetadata1.orientation.equals(Orientation.EAST) && !propertyMetadata1.orientation.equals(Orientation.WEST)) ? 0 : excess;
                offsetX1 = (propertyMetadata1.orientation.equals(Orientation.EAST) || propertyMetadata1.orientation.equals(Orientation.WEST)) ? 0 : (i1 * rowhouseSize) + offsetX1;
                offsetY1 = (propertyMetadata1.orientation.equals(Orientation.EAST) || propertyMetadata1.orientation.equals(Orientation.WEST)) ? (i1 * rowhouseSize) + offsetY1 : 0;
                Position rowhousePosition = new Position(positionInMap.getX() + offsetX1, positionInMap.getY() + offsetY1);
                // Visibility uses the metadata image area's size at the rowhouse position, not the
                // footprint, so a house is kept if any part of its image overlaps the view.
                if(viewDims.intersectsRectangle(rowhousePosition.getRoundedX(), rowhousePosition.getRoundedY(), propertyMetadata1.imagearea.getWidth(), propertyMetadata1.imagearea.getHeight())) {
                    InitialProperty property = new InitialProperty(propertyMetadata1.type, rowhousePosition, propertyMetadata1.orientation, isPlayerHome, layerId.intValue());
                    initialProperties.add(property);
                    result.add(property);
                }
            }
        }
        return result;
    }
    
    /**
     * Map height in pixels: every block row at blockHeight plus one LOCAL horizontal street strip
     * per street row. Example: 4 block rows and 5 street rows give 4 * blockHeight + 5 * the LOCAL
     * horizontal width. The row counts come from column 0 of each grid.
     */
    public static int getMapHeight(MapModel mapModel) {
        return mapModel.blockGrid[0].length * blockHeight
            + mapModel.streetGrid[0].length * StreetType.LOCAL.widthWhenHorizontalPX;
    }
    
    /**
     * Same sum along x, using column counts and the LOCAL vertical street width.
     */
    public static int getMapWidth(MapModel mapModel) {
        return mapModel.blockGrid.length * blockWidth
            + mapModel.streetGrid.length * StreetType.LOCAL.widthWhenVerticalPX;
    }
    
    /**
     * Pixel bounds of the block cell at (ix, iy), whether or not a block exists there: ix blocks
     * and ix + 1 LOCAL street strips precede it. Example: ix = 2 gives x = 2 * blockWidth + 3 *
     * the LOCAL vertical width. Wider street types are not reflected here; their surplus is held
     * inside blockWidth.
     */
    private Rectangle getBlockBounds(int blockIxAlongX, int blockIyAlongY) {
        int x = (blockIxAlongX) * blockWidth + (blockIxAlongX + 1) * StreetType.LOCAL.widthWhenVerticalPX;
        int y = (blockIyAlongY) * blockHeight + (blockIyAlongY + 1) * StreetType.LOCAL.widthWhenHorizontalPX;
        return new Rectangle(x, y, blockWidth, blockHeight);
    }
    
    /**
     * Pixel rectangle of one plot inside a block. It starts from the block origin plus index times
     * plot size, shifts plots past a buffer index by the block's inner length, shrinks the middle
     * plot when that length is negative, then offsets by street widths, re-anchoring the last plot
     * in each direction to the block's far edge. Indices outside the block's plots array throw
     * IllegalArgumentException.
     */
    private Rectangle getPlotRectangleInBlock(CityBlock block, int plotIxInBlockAcross, int plotIyInBlockDown) {
        // The row bound is checked against plots[0], so the plots array is taken as rectangular.
        if(plotIxInBlockAcross < 0 || plotIxInBlockAcross > block.plots.length - 1
            || plotIyInBlockDown < 0 || plotIyInBlockDown > block.plots[0].length - 1) {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(80.0),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F), 't', ' ', 'i',
                (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(101.0), 'x', (char) Math.abs(32), 'i',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(97.0),
                (char) Math.abs(108), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(32.0), '('}) + plotIxInBlockAcross + new String(new char[]{(char) (int) Math.abs(47.0F)}) + plotIyInBlockDown
                + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0), (char) Math.abs(102),
                'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) Math.abs(98),
                (char) (int) Math.abs(108.0), (char) Math.abs(111), 'c', (char) (int) Math.abs(107.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + block.index
                + new String(new char[]{(char) Math.abs(93)}));
        }
        Rectangle blockBounds = getBlockBounds(block.index.x, block.index.y);
        int xPosInt = blockBounds.getMinX2() + plotIxInBlockAcross * MapArea.Plot.PLOT_SIZE_WIDTH_PX;
        int yPosInt = blockBounds.getMinY2() + plotIyInBlockDown * MapArea.Plot.PLOT_SIZE_HEIGHT_PX;

        // The inner length is read even when there is no buffer index; it shifts only plots past
        // the buffer, and a negative value throws IllegalStateException only when such a plot is
        // requested.
        int bufferExtraLengthX = block.getInnerLength(false);
        if(block.plotIndexBufferAreaX != null && plotIxInBlockAcross > block.plotIndexBufferAreaX) {
            if(bufferExtraLengthX < 0) {
                throw new IllegalStateException(new String(new char[]{'N', (char) (int) Math.abs(101.0F),
                                (char) Math.abs(103), 'a', 't', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32.0F), 'h', 'o', (char) (int) Math.abs(114L),
                                (char) Math.abs(105), 'z', 'o', 'n', (char) (int) Math.abs(116.0), 'a',
                                (char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(102.0),
                                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0F), 'r',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), 'p', 'a', 'c',
                                (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(111.0F), 'n', ' ',
                                (char) (int) Math.abs(98L), 'l', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(91L)}) + block.index
                                + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(40.0F)}) + bufferExtraLengthX
                                + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(33L)}));
            }
            xPosInt += bufferExtraLengthX;
        }
        // Same rule along y, with the vertical inner length and plotIndexBufferAreaY.
        int bufferExtraLengthY = block.getInnerLength(true);
        if(block.plotIndexBufferAreaY != null && plotIyInBlockDown > block.plotIndexBufferAreaY) {
            if(bufferExtraLengthY < 0) {
                throw new IllegalStateException(new String(new char[]{'N', 'e', (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), ' ',
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0F), 't', (char) (int) Math.abs(105.0F), 'c',
                                (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(32.0F), 'b',
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(102.0), 'f',
                                (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', (char) (int) Math.abs(115.0F),
                                (char) Math.abs(112), 'a', (char) (int) Math.abs(99L), (char) Math.abs(101),
                                (char) Math.abs(32), 'o', (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108L), 'o', 'c', 'k',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + block.index
                                + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(32.0),
                                (char) Math.abs(40)}) + bufferExtraLengthY
                                + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(33L)}));
            }
            yPosInt += bufferExtraLengthY;
        }

        // the middle plot absorbs a negative buffer length
        int widthInt = bufferExtraLengthX < 0 && (plotIxInBlockAcross == Math.floor(block.map.plotsPerBlockAcross / 2f))
            ? MapArea.Plot.PLOT_SIZE_WIDTH_PX + bufferExtraLengthX : MapArea.Plot.PLOT_SIZE_WIDTH_PX;
        int heightInt = bufferExtraLengthY < 0 && (plotIyInBlockDown == Math.floor(block.map.plotsPerBlockAcross / 2f))
            ? MapArea.Plot.PLOT_SIZE_HEIGHT_PX + bufferExtraLengthY : MapArea.Plot.PLOT_SIZE_HEIGHT_PX;

        // Every plot but the last is pushed inward by the west street width; the last plot is
        // instead anchored so its right edge sits at the block's right edge less the east street
        // width, which discards any buffer shift added above for it.
        if(plotIxInBlockAcross < block.map.plotsPerBlockAcross - 1) {
            xPosInt += block.getStreetWidth(Orientation.WEST);
        } else {
            xPosInt = blockBounds.getMinX2() + blockWidth - MapArea.Plot.PLOT_SIZE_WIDTH_PX;
            xPosInt += block.getStreetWidth(Orientation.EAST) * -1;
        }
        // Same rule for rows with the north and south street widths; plotsPerBlockAcross bounds
        // both axes.
        if(plotIyInBlockDown < block.map.plotsPerBlockAcross - 1) {
            yPosInt += block.getStreetWidth(Orientation.NORTH);
        } else {
            yPosInt = blockBounds.getMinY2() + blockHeight - MapArea.Plot.PLOT_SIZE_HEIGHT_PX;
            yPosInt += block.getStreetWidth(Orientation.SOUTH) * -1;
        }
        Position footprintPositon = new Position(xPosInt, yPosInt);
        return new Rectangle(footprintPositon.getRoundedX(), footprintPositon.getRoundedY(), widthInt, heightInt);
    }
    
    /**
     * Plot rectangle from the plot's own block and index; throws like getPlotRectangleInBlock for
     * indices outside that block.
     */
    private Rectangle getPlotRectangle(Plot plot) {
        return getPlotRectangleInBlock(plot.block, plot.indexOnBlock.x, plot.indexOnBlock.y);
    }

    /**
     * Carriageway rectangle of a section, without sidewalks or a cul-de-sac turning area.
     */
    private Rectangle getStreetRectangle(StreetSection streetSection) {
        return getStreetSectionBounds(streetSection, false);
    }
    
    /**
     * Pixel rectangle of a street section's carriageway or, with inTurningArea, of its cul-de-sac
     * turning area, which requires culdesac to be set. A section whose two end indices share y
     * runs horizontally; otherwise the vertical branch mirrors it. The carriageway is centred on
     * the LOCAL strip between block rows and spans one block plus both adjoining strips, and a
     * cul-de-sac end is trimmed so the street stops inside its plot.
     */
    private Rectangle getStreetSectionBounds(StreetSection streetSection, boolean inTurningArea) {
        if(inTurningArea && streetSection.culdesac == null) {
            throw new IllegalArgumentException();
        }
        int width;
        int height;
        int x;
        int y;
        CityBlock block;
        if(streetSection.indexNorthOrWest.y == streetSection.indexSouthOrEast.y) {
            // Block used to locate the cul-de-sac plot: the one north of the index when
            // culdesacIsNorthOrWestOfIndex, else the one at the index.
            block = (streetSection.culdesacIsNorthOrWestOfIndex)
                ? mapModel.blockGrid[streetSection.indexNorthOrWest.x][streetSection.indexNorthOrWest.y - 1]
                : mapModel.blockGrid[streetSection.indexNorthOrWest.x][streetSection.indexNorthOrWest.y];
            // Carriageway height is the section's total width minus both sidewalks.
            height = streetSection.getTotalWidth() - 2 * streetSection.getSidewalkWidth();
            x = streetSection.indexNorthOrWest.x * blockWidth + streetSection.indexNorthOrWest.x * StreetType.LOCAL.widthWhenVerticalPX;
            // Centring: y starts at the strip's top and moves up by half the excess over LOCAL
            // width. Example: a 500 px carriageway over a 300 px LOCAL strip moves up 100 px.
            y = streetSection.indexNorthOrWest.y * blockHeight + streetSection.indexNorthOrWest.y * StreetType.LOCAL.widthWhenHorizontalPX - (height - StreetType.LOCAL.widthWhenHorizontalPX) / 2;
            // Spans from the strip left of the block to the strip right of it.
            width = blockWidth + 2 * StreetType.LOCAL.widthWhenVerticalPX;
            if(streetSection.culdesac != null) {
                Index culdesacIndex = streetSection.getCuldesacIndex(block);
                Rectangle culdesacBlock = getPlotRectangleInBlock(block,
                    culdesacIndex.x, culdesacIndex.y);
                // A cul-de-sac at the west end starts the street 100 px into the cul-de-sac plot
                // and removes both strips and one plot width from its length; at the east end the
                // street stops 100 px before the plot's right edge.
                if(streetSection.indexNorthOrWest.equals(streetSection.culdesac)) {
                    x = culdesacBlock.getMinX2() + 100;
                    width -= 2 * StreetType.LOCAL.widthWhenVerticalPX + MapArea.Plot.PLOT_SIZE_WIDTH_PX;
                } else if(streetSection.indexSouthOrEast.equals(streetSection.culdesac)) {
                    width = culdesacBlock.getMinX2() + culdesacBlock.getWidth() - x - 100;
                }
            }
            Rectangle rect = new Rectangle(x, y, width, height);
            // Turning area: inset 100 px from each side of the cul-de-sac plot, covering the plot
            // minus 90 px plus the sidewalk and the carriageway height. For a cul-de-sac north of
            // the index it starts 90 px into the plot; otherwise it starts one carriageway height
            // above the sidewalk line, so it takes in the street.
            if(inTurningArea) {
                Index culdesacPlotIndex = streetSection.getCuldesacIndex(block);
                Rectangle culdesacPlot = getPlotRectangleInBlock(block, culdesacPlotIndex.x, culdesacPlotIndex.y);
                int x2 = culdesacPlot.getMinX2() + 100;
                int width2 = culdesacPlot.getWidth() - 200;
                int y2 = streetSection.culdesacIsNorthOrWestOfIndex ? (culdesacPlot.getMinY2() + 90) : (culdesacPlot.getMinY2() - streetSection.getSidewalkWidth());
                int height2 = culdesacPlot.getHeight() - 90 + streetSection.getSidewalkWidth() + rect.getHeight();
                int y3 = !streetSection.culdesacIsNorthOrWestOfIndex ? y2 - rect.getHeight() : y2;
                return new Rectangle(x2, y3, width2, height2);
            }
            return rect;
        }
        // Vertical section: the same steps with x and y, width and height, and 100 and 90 swapped;
        // the cul-de-sac block is the one west of the index.
        block = (streetSection.culdesacIsNorthOrWestOfIndex)
            ? mapModel.blockGrid[streetSection.indexNorthOrWest.x - 1][streetSection.indexNorthOrWest.y]
            : mapModel.blockGrid[streetSection.indexNorthOrWest.x][streetSection.indexNorthOrWest.y];
        width = streetSection.getTotalWidth() - 2 * streetSection.getSidewalkWidth();
        y = streetSection.indexNorthOrWest.y * blockHeight + streetSection.indexNorthOrWest.y * StreetType.LOCAL.widthWhenHorizontalPX;
        x = streetSection.indexNorthOrWest.x * blockWidth + streetSection.indexNorthOrWest.x * StreetType.LOCAL.widthWhenVerticalPX - (width - StreetType.LOCAL.widthWhenVerticalPX) / 2;
        height = blockHeight + 2 * StreetType.LOCAL.widthWhenHorizontalPX;
        if(streetSection.culdesac != null) {
            Index culdesacIndex = streetSection.getCuldesacIndex(block);
            Rectangle culdesacBlock = getPlotRectangleInBlock(block,
                culdesacIndex.x, culdesacIndex.y);
            if(streetSection.indexNorthOrWest.equals(streetSection.culdesac)) {
                y = culdesacBlock.getMinY2() + 90;
                height -= 2 * StreetType.LOCAL.widthWhenHorizontalPX + MapArea.Plot.PLOT_SIZE_HEIGHT_PX;
            } else if(streetSection.indexSouthOrEast.equals(streetSection.culdesac)) {
                height = culdesacBlock.getMinY2() + culdesacBlock.getHeight() - y - 90;
            }
        }
        Rectangle rect = new Rectangle(x, y, width, height);
        // The vertical turning area is inset 90 px at top and bottom and extends sideways over
        // plot, sidewalk and carriageway, mirroring the horizontal case.
        if(inTurningArea) {
            Index culdesacPlotIndex = streetSection.getCuldesacIndex(block);
            Rectangle culdesacPlot = getPlotRectangleInBlock(block, culdesacPlotIndex.x, culdesacPlotIndex.y);
            int y2 = culdesacPlot.getMinY2() + 90;
            int height2 = culdesacPlot.getHeight() - 180;
            int x2 = streetSection.culdesacIsNorthOrWestOfIndex ? (culdesacPlot.getMinX2() + 100) : (culdesacPlot.getMinX2() - streetSection.getSidewalkWidth());
            int width2 = culdesacPlot.getWidth() - 100 + streetSection.getSidewalkWidth() + rect.getWidth();
            int x3 = !streetSection.culdesacIsNorthOrWestOfIndex ? x2 - rect.getWidth() : x2;
            return new Rectangle(x3, y2, width2, height2);
        }
        return rect;
    }

    /**
     * Widens the carriageway across its direction by sidewalkLanes * 100 px on each side, with 100
     * used for both orientations. Example: a vertical section with two lanes moves 200 px left and
     * grows 400 px in width.
     */
    private Rectangle getStreetWithSidewalks(StreetSection streetSection) {
        Rectangle rect = getStreetSectionBounds(streetSection, false);
        rect = new Rectangle(rect.getMinX2() - (streetSection.isVertical()
                ? streetSection.type.sidewalkLanes * 100 : 0),
            rect.getMinY2() - (streetSection.isVertical()
                ? 0 : streetSection.type.sidewalkLanes * 100),
            rect.getWidth() + (streetSection.isVertical()
                ? streetSection.type.sidewalkLanes * 100 * 2 : 0),
            rect.getHeight() + (streetSection.isVertical()
                ? 0 : streetSection.type.sidewalkLanes * 100 * 2));
        return rect;
    }
    
    /**
     * Crossing rectangle at one end of a section, or null when that end is not an intersection.
     * Its offset from the end is the LOCAL width plus a margin plus half of how much wider the
     * crossing street is than LOCAL, so the crossing clears a wider crossing street. Horizontal
     * sections get a crossing 300 px wide spanning the carriageway; vertical ones get one 250 px
     * tall (550 / 2 - 25).
     */
    private Rectangle getZebraCrossingBounds(StreetSection streetSection, Index atIntersection) {
        if(!streetSection.isIntersectionAt(atIntersection)) {
            return null;
        }
        Rectangle streetRect = getStreetRectangle(streetSection);
        if(!streetSection.isVertical()) {
            // The crossing street is looked up in slot 1 of the cell above the intersection, then
            // of the intersection's own cell; if both are null, reading its type throws
            // NullPointerException.
            StreetSection alongStreetAdjacentToIntersection = mapModel.streetGrid
                [atIntersection.x][atIntersection.y - 1][1];
            if(alongStreetAdjacentToIntersection == null) {
                alongStreetAdjacentToIntersection = mapModel.streetGrid
                    [atIntersection.x][atIntersection.y][1];
            }
            // Example: a crossing street 200 px wider than LOCAL puts the crossing LOCAL + 20 +
            // 100 px from the street's end.
            int crossingXPosition = StreetType.LOCAL.widthWhenVerticalPX + 20
                + ((alongStreetAdjacentToIntersection.type.widthWhenVerticalPX - StreetType.LOCAL.widthWhenVerticalPX) / 2);
            // At the west end the offset is taken from the left edge; at the east end the
            // crossing's right edge sits that far from the street's right edge.
            if(atIntersection.equals(streetSection.indexNorthOrWest)) {
                return new Rectangle(streetRect.getMinX2() + crossingXPosition, streetRect.getMinY2(), 300, streetRect.getHeight());
            } else {
                return new Rectangle(streetRect.getMinX2() + streetRect.getWidth() - (crossingXPosition + 300), streetRect.getMinY2(), 300, streetRect.getHeight());
            }
        } else {
            // The vertical case looks left of the intersection, then at it, in slot 0, with a 15
            // px margin instead of 20.
            StreetSection alongStreetAdjacentToIntersection = mapModel.streetGrid
                [atIntersection.x - 1][atIntersection.y][0];
            if(alongStreetAdjacentToIntersection == null) {
                alongStreetAdjacentToIntersection = mapModel.streetGrid
                    [atIntersection.x][atIntersection.y][0];
            }
            int crossingYPosition = StreetType.LOCAL.widthWhenHorizontalPX + 15
                + ((alongStreetAdjacentToIntersection.type.widthWhenHorizontalPX - StreetType.LOCAL.widthWhenHorizontalPX) / 2);
            if(atIntersection.equals(streetSection.indexNorthOrWest)) {
                return new Rectangle(streetRect.getMinX2(), streetRect.getMinY2() + crossingYPosition, streetRect.getWidth(), 550 / 2 - 25);
            } else {
                return new Rectangle(streetRect.getMinX2(), streetRect.getMinY2() + streetRect.getHeight() - (crossingYPosition + 550 / 2 - 25), streetRect.getWidth(), 550 / 2 - 25);
            }
        }
    }

    /**
     * Returns the first metadata entry matching the structure's type and orientation. No match
     * throws IllegalStateException, which createSectorData catches per plot.
     */
    private PropertyMetadata findPropertyMetadata(Plot homePlot, List<PropertyMetadata> propertyMetadata) {
        PropertyMetadata metadata = null;
        // The first match wins; later entries with the same type and orientation are ignored.
        for(PropertyMetadata m : propertyMetadata) {
            if(m.type.equals(homePlot.structure.type) && m.orientation.equals(homePlot.structure.orientation)) {
                metadata = m;
                break;
            }
        }
        if(metadata == null) {
            throw new IllegalStateException(new String(new char[]{'P', 'r', 'o', (char) Math.abs(112),
                    (char) Math.abs(101), 'r', (char) Math.abs(116), (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) Math.abs(101),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(97L), 't',
                    'a', (char) Math.abs(32), 'n', (char) Math.abs(111), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(102), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(117.0F), 'n', 'd', (char) (int) Math.abs(32L), 'f',
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112L), 'r', 'o', (char) Math.abs(112), (char) (int) Math.abs(101.0),
                    (char) Math.abs(114), (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0), 'p',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)})
                    + homePlot.structure.type + new String(new char[]{(char) Math.abs(93), ' ', (char) (int) Math.abs(111L),
                    'r', (char) (int) Math.abs(105L), 'e', (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(97L), 't', (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32L)}) + homePlot.structure.orientation + new String(new char[]{',', ' ',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(97.0), 'i',
                    (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(108.0), (char) Math.abs(101), ' ', 'm', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), (char) Math.abs(32),
                    (char) (int) Math.abs(61.0F), ' '}) + propertyMetadata);
        }
        return metadata;
    }

    /**
     * Builds a fresh MapMetadata for the generated map from base and the model: base contributes
     * name, properties, vehicles, submaps, route graphs and the tiles-renderer flag, while the
     * model gives size, sector rectangles and the player start.
     */
    public MapMetadata generateMapMetadata(MapMetadata base) {
        Log.debug(new String(new char[]{'G', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), 'e', 'r',
                (char) Math.abs(97), 't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L), ' ', 'm', 'a', (char) (int) Math.abs(112L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), 'a', 't', 'a', (char) (int) Math.abs(32.0F),
                (char) Math.abs(40), 'b', (char) (int) Math.abs(108L), (char) Math.abs(111), 'c', 'k',
                (char) Math.abs(32), (char) Math.abs(115), (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0F),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), ' '})
                + mapModel.pixelMetrics.getBlockSizeWidthPX() + new String(new char[]{(char) (int) Math.abs(120L)}) + mapModel.pixelMetrics.getBlockSizeHeightPX()
                + new String(new char[]{' ', (char) Math.abs(112), (char) (int) Math.abs(105.0), 'x', 'e',
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(115.0F), ')'}));
        MapMetadata mapMetadataNew = new MapMetadata() {
        
            @Override
            public List<String> getLabels() {
                // Arrays.asList returns a fixed-size list, so callers cannot add labels to it.
                return Arrays.asList(new String[]{ });
            }
        };
        mapMetadataNew.mapModel = mapModel;
        mapMetadataNew.mapName = base.mapName;
        // The map spans from the origin to getMapWidth by getMapHeight, and the SVG size matches.
        mapMetadataNew.xFixed = 0;
        mapMetadataNew.yFixed = 0;
        mapMetadataNew.xMaxFixed = getMapWidth(mapModel);
        mapMetadataNew.yMaxFixed = getMapHeight(mapModel);
        mapMetadataNew.svgWidth = mapMetadataNew.xMaxFixed;
        mapMetadataNew.svgHeight = mapMetadataNew.yMaxFixed;
        // One pixel rectangle per model sector, in the same grid shape; the second dimension comes
        // from column 0.
        mapMetadataNew.sectors = (Rectangle[][]) Array.newInstance(Rectangle.class,
            mapMetadataNew.mapModel.sectors.length, mapMetadataNew.mapModel.sectors[0].length);
        for(int sectorIx = 0; sectorIx < mapMetadataNew.mapModel.sectors.length; sectorIx++) {
            for(int sectorIy = 0; sectorIy < mapMetadataNew.mapModel.sectors[0].length; sectorIy++) {
                // A model sector starts at plot indexPlot of block index and covers sizePlotsX by
                // sizePlotsY plots; its four corner plots are located and the sector becomes their
                // inner bounding box.
                MapSector sector = mapMetadataNew.mapModel.sectors[sectorIx][sectorIy];
                CityBlock topLeftBlock = mapMetadataNew.mapModel.blockGrid[sector.index.x][sector.index.y];
                // An empty block cell falls back to that cell's whole block bounds.
                Rectangle topLeftRect = topLeftBlock != null
                        ? getPlotRectangleInBlock(topLeftBlock, sector.indexPlot.x, sector.indexPlot.y)
                        : getBlockBounds(sector.index.x, sector.index.y);
                // Global plot column = block * 3 + plot index, so three plots per block are
                // assumed. Example: block 1, plot 2 and a sector 4 plots wide give last column 1 *
                // 3 + 2 + 3 = 8, which is block 2, plot 2.
                int plotBottomRightX = sector.index.x * 3 + sector.indexPlot.x + sector.sizePlotsX - 1;
                int plotBottomRightBlockX = plotBottomRightX / 3;
                int plotBottomRightBlockDownX = plotBottomRightX % 3;
                CityBlock topRightBlock = mapMetadataNew.mapModel.blockGrid[plotBottomRightBlockX][sector.index.y];
                Rectangle topRightRect = topRightBlock != null
                        ? getPlotRectangleInBlock(topRightBlock, plotBottomRightBlockDownX, sector.indexPlot.y)
                        : getBlockBounds(plotBottomRightBlockX, sector.index.y);
                int plotBottomRightY = sector.index.y * 3 + sector.indexPlot.y + sector.sizePlotsY - 1;
                int plotBottomRightBlockY = plotBottomRightY / 3;
                int plotBottomRightBlockDownY = plotBottomRightY % 3;
                CityBlock bottomLeftBlock = mapMetadataNew.mapModel.blockGrid[sector.index.x][plotBottomRightBlockY];
                Rectangle bottomLeftRect = bottomLeftBlock != null
                        ? getPlotRectangleInBlock(bottomLeftBlock, sector.indexPlot.x, plotBottomRightBlockDownY)
                        : getBlockBounds(sector.index.x, plotBottomRightBlockY);
                // Recomputes the same last column and row as above, for the bottom-right corner.
                int plotBottomRightBlockX2 = (sector.index.x * 3 + sector.indexPlot.x + sector.sizePlotsX - 1) / 3;
                int plotBottomRightBlockDownX2 = (sector.index.x * 3 + sector.indexPlot.x + sector.sizePlotsX - 1) % 3;
                int plotBottomRightBlockY2 = (sector.index.y * 3 + sector.indexPlot.y + sector.sizePlotsY - 1) / 3;
                int plotBottomRightBlockDownY2 = (sector.index.y * 3 + sector.indexPlot.y + sector.sizePlotsY - 1) % 3;
                CityBlock bottomRightBlock = mapMetadataNew.mapModel.blockGrid[plotBottomRightBlockX2][plotBottomRightBlockY2];
                Rectangle bottomRightRect = bottomRightBlock != null
                        ? getPlotRectangleInBlock(bottomRightBlock, plotBottomRightBlockDownX2, plotBottomRightBlockDownY2)
                        : getBlockBounds(plotBottomRightBlockX2, plotBottomRightBlockY2);
                // Edges are the innermost of the corner plots: the largest left and top, the
                // smallest right and bottom, so street and buffer shifts inside corner blocks
                // cannot widen the sector. Example: left edges 1200 and 1180 give left 1200.
                int left = Math.max(topLeftRect.getMinX2(), bottomLeftRect.getMinX2());
                int top = Math.max(topLeftRect.getMinY2(), topRightRect.getMinY2());
                int right = Math.min(topRightRect.getMinX2() + topRightRect.getWidth(), bottomRightRect.getMinX2() + bottomRightRect.getWidth());
                int bottom = Math.min(bottomLeftRect.getMinY2() + bottomLeftRect.getHeight(), bottomRightRect.getMinY2() + bottomRightRect.getHeight());
                mapMetadataNew.sectors[sectorIx][sectorIy] = new Rectangle(left, top, right - left, bottom - top);
            }
        }
        // These lists and maps are assigned by reference, so they are shared with base.
        mapMetadataNew.properties = base.properties;
        mapMetadataNew.vehicles = base.vehicles;
        mapMetadataNew.submaps = base.submaps;
        // the walkers' and cars' route graphs and the tiles renderer's flag come with the server's
        // metadata, as for any map
        mapMetadataNew.useTilesRenderer = base.useTilesRenderer;
        mapMetadataNew.customMetadataObjects.pedestrianGraph = base.customMetadataObjects.pedestrianGraph;
        mapMetadataNew.customMetadataObjects.vehicleGraph = base.customMetadataObjects.vehicleGraph;
        // The player starts centred on the home plot's street-facing edge, half a sidewalk width
        // outside it. Example for NORTH: x is the plot's centre and y its top minus half the
        // horizontal sidewalk width.
        Rectangle homeRect = getPlotRectangle(mapModel.playerHome);
        int horizExtraWidth = mapModel.pixelMetrics.getSidewalkWidthVerticalPX() / 2;
        int vertExtraWidth  = mapModel.pixelMetrics.getSidewalkWidthHorizontalPX() / 2;
        int playerPosX = 0;
        int playerPosY = 0;
        if(mapModel.playerHome.structure.orientation.equals(Orientation.NORTH)) {
            playerPosX = homeRect.getMinX2() + homeRect.getWidth() / 2;
            playerPosY = homeRect.getMinY2() - vertExtraWidth;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.SOUTH)) {
            playerPosX = homeRect.getMinX2() + homeRect.getWidth() / 2;
            playerPosY = homeRect.getMinY2() + homeRect.getHeight() + vertExtraWidth;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.WEST)) {
            playerPosX = homeRect.getMinX2() - horizExtraWidth;
            playerPosY = homeRect.getMinY2() + homeRect.getHeight() / 2;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.EAST)) {
            playerPosX = homeRect.getMinX2() + homeRect.getWidth() + horizExtraWidth;
            playerPosY = homeRect.getMinY2() + homeRect.getHeight() / 2;
        } else {
            // Any orientation other than the four cardinal ones throws.
            throw new IllegalArgumentException();
        }
        // Both coordinates shift by 50 px, the same shift createSectorData applies to the boss's
        // right hand.
        playerPosX -= 50;
        playerPosY -= 50;
        PositionAndOrientation playerStartPosition = new PositionAndOrientation(playerPosX, playerPosY, mapModel.playerHome.structure.orientation);
        mapMetadataNew.playerStartPosition = playerStartPosition;
        // The tutorial start is the same object as the normal start.
        mapMetadataNew.playerStartPositionTutorial = mapMetadataNew.playerStartPosition;
        Log.debug(new String(new char[]{'P', (char) Math.abs(108), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), ' ', (char) Math.abs(104),
                (char) (int) Math.abs(111.0), 'm', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
                (char) Math.abs(116), (char) Math.abs(32), '=', (char) Math.abs(32)}) + mapModel.playerHome
                + new String(new char[0]));
        return mapMetadataNew;
    }

    /**
     * Builds the data for one view rectangle or, when viewDims is null, for the sector containing
     * the player's start. Its steps run in an order later ones rely on: restrictions are built
     * before a sector is chosen because the choice weighs them; the view is registered as
     * mapState's sector before addFences, which keeps only fences touching a sector; submap bounds
     * are collected before FenceLayout runs; and homeProperty from the plot pass decides whether
     * enemies are added.
     */
    public MapInstanceAbstract.MapSectorData createSectorData(MapMetadata mapMetadata, Profile profile, Rectangle viewDims) {
        Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116L), 'i', 'n', (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(32L), 's',
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(100.0), 'a', 't', 'a', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
                's', 'e', 'c', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(32.0), '=', (char) Math.abs(32)}) + viewDims + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), 'i', 'l', (char) Math.abs(101),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)}) + profile);
        MapInstanceAbstract.MapSectorData mapState = new MapInstanceAbstract.MapSectorData();
        // Route graphs are assigned from mapMetadata by reference rather than rebuilt.
        mapState.metadataObjects.pedestrianGraph = mapMetadata.customMetadataObjects.pedestrianGraph;
        mapState.metadataObjects.vehicleGraph = mapMetadata.customMetadataObjects.vehicleGraph;
        Log.debug(new String(new char[]{'C', (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(105.0), (char) Math.abs(116), 'i', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L), 'a',
                (char) (int) Math.abs(112.0F), (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'e',
                (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0),
                (char) Math.abs(105), (char) Math.abs(99), (char) (int) Math.abs(116L), 'i',
                (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), 's', (char) (int) Math.abs(32.0), 'm', 'e',
                't', (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(97.0), 't', 'a'}));
        // Counts restrictions in model order; the first five each get one story event on entry and
        // later ones get none, while the id passed to InitialMapRestriction is -1 for all.
        int nextId = 1;
        for(Restriction restriction : mapModel.restrictions) {
            final List<Shape> shapes = new ArrayList<Shape>();
            final Map<Shape.Point, Shape.Point> pointTranslationUnits = new HashMap<Shape.Point, Shape.Point>();
            Set<StreetSection> streetSections = new HashSet<StreetSection>();
            for(CityBlock block : restriction.blocks.blocks) {
                // the blocks are unioned on a coarse grid, whose corners are mapped back to pixels
                Rectangle blockUnit = new Rectangle(block.index.x * 20, block.index.y * 20, 20, 20);
                // Each block becomes a 20-unit cell padded by 5 on all sides, 30 units wide, so
                // orthogonal neighbours overlap by 10 and fuse in the union. Example: block (2, 1)
                // gives (35, 15)-(65, 45) and block (3, 1) gives (55, 15)-(85, 45), which union
                // into (35, 15)-(85, 45).
                Rectangle rect = new Rectangle(blockUnit.getMinX2() - 5, blockUnit.getMinY2() - 5, blockUnit.getWidth() + 10, blockUnit.getHeight() + 10);
                shapes.add(rect);
                Rectangle rectFinal = getBlockBounds(block.index.x, block.index.y);
                // All four bordering street sections are collected; the set drops sections shared
                // by neighbouring blocks, and null is removed after the loop.
                streetSections.add(block.getStreetSection(Orientation.EAST));
                streetSections.add(block.getStreetSection(Orientation.NORTH));
                streetSections.add(block.getStreetSection(Orientation.SOUTH));
                streetSections.add(block.getStreetSection(Orientation.WEST));
                // Each padded corner maps to the matching pixel corner of its block; a corner
                // recorded by two blocks keeps the later block's mapping.
                pointTranslationUnits.put(new Shape.Point(rect.getMinX2(), rect.getMinY2()), new Shape.Point(rectFinal.getMinX2(), rectFinal.getMinY2()));
                pointTranslationUnits.put(new Shape.Point(rect.getMinX2() + rect.getWidth(), rect.getMinY2()), new Shape.Point(rectFinal.getMinX2() + rectFinal.getWidth(), rectFinal.getMinY2()));
                pointTranslationUnits.put(new Shape.Point(rect.getMinX2(), rect.getMinY2() + rect.getHeight()), new Shape.Point(rectFinal.getMinX2(), rectFinal.getMinY2() + rectFinal.getHeight()));
                pointTranslationUnits.put(new Shape.Point(rect.getMinX2() + rect.getWidth(), rect.getMinY2() + rect.getHeight()), new Shape.Point(rectFinal.getMinX2() + rectFinal.getWidth(), rectFinal.getMinY2() + rectFinal.getHeight()));
            }
            streetSections.remove(null);
            Shape.Point[] restrictedAreaPoints = PolygonOps.unionShapes(shapes);
            List<Shape.Point> restrictedAreaPixels = new ArrayList<Shape.Point>();
            // Every union vertex must be a recorded padded corner, or IllegalStateException is
            // thrown; for instance blocks (2, 1) and (3, 2), touching only diagonally, produce a
            // vertex at (65, 35) that no block recorded.
            for(Shape.Point p : restrictedAreaPoints) {
                Shape.Point pFinal = pointTranslationUnits.get(p);
                if(pFinal == null) {
                    throw new IllegalStateException();
                }
                restrictedAreaPixels.add(pFinal);
            }
            restrictedAreaPoints = restrictedAreaPixels.toArray(new Shape.Point[restrictedAreaPixels.size()]);
            shapes.clear();
            // Second union, in pixels: the block polygon plus the carriageways of all bordering
            // streets, so the restricted area also covers those streets.
            shapes.add(new OrthogonalPolygon(restrictedAreaPoints));
            for(StreetSection streetSection : streetSections) {
                shapes.add(getStreetRectangle(streetSection));
            }
            Shape.Point[] unionAreaPoints = PolygonOps.unionShapes(shapes);
            OrthogonalPolygon unionArea = new OrthogonalPolygon(unionAreaPoints);
            final List<StoryEvent> eventsOnEnter;
            if(nextId == 1) {
                eventsOnEnter = new ArrayList<StoryEvent>();
                eventsOnEnter.add(StoryEvent.FIRST_JOB_RECEIVED);
            } else if(nextId == 2) {
                eventsOnEnter = new ArrayList<StoryEvent>();
                eventsOnEnter.add(StoryEvent.SECOND_AREA_UNLOCKED);
            } else if(nextId == 3) {
                eventsOnEnter = new ArrayList<StoryEvent>();
                eventsOnEnter.add(StoryEvent.THIRD_AREA_UNLOCKED);
            } else if(nextId == 4) {
                eventsOnEnter = new ArrayList<StoryEvent>();
                eventsOnEnter.add(StoryEvent.FOURTH_AREA_UNLOCKED);
            } else if(nextId == 5) {
                eventsOnEnter = new ArrayList<StoryEvent>();
                eventsOnEnter.add(StoryEvent.FIFTH_AREA_UNLOCKED);
            } else {
                eventsOnEnter = null;
            }
            nextId++;
            mapState.metadataObjects.initialMapRestrictions.add(new InitialMapRestriction(-1, unionArea, eventsOnEnter));
        }

        // Without a view, the start is the profile's saved position, or the map's player start
        // when the profile has none or it sits at (0, 0).
        if(viewDims == null) {
            PositionAndOrientation startPosition;
            if(profile.getPosition() == null ||
                    (profile.getPosition().getX() == 0 && profile.getPosition().getY() == 0)) {
                startPosition = mapMetadata.playerStartPosition;
            } else {
                startPosition = new PositionAndOrientation(profile.getPosition(), profile.getOrientation());
            }
            // prefer the sector containing the start position that overlaps the most restricted area
            for(int sectorIx = 0; sectorIx < mapMetadata.sectors.length; sectorIx++) {
                for(int sectorIy = 0; sectorIy < mapMetadata.sectors[0].length; sectorIy++) {
                    Rectangle rect = mapMetadata.sectors[sectorIx][sectorIy];
                    // The first sector containing the start is taken outright; each further one
                    // replaces it only if its summed overlap with the restriction bounds is
                    // strictly larger, so ties keep the earlier sector.
                    if(rect.containsPoint(startPosition.getRoundedX(), startPosition.getRoundedY())) {
                        if(viewDims != null) {
                            int distanceA = 0;
                            int distanceB = 0;
                            for(InitialMapRestriction restriction : mapState.metadataObjects.initialMapRestrictions) {
                                distanceA += viewDims.intersectionArea(restriction.getArea().getBounds());
                                distanceB += rect.intersectionArea(restriction.getArea().getBounds());
                            }
                            if(distanceB > distanceA) {
                                viewDims = rect;
                            }
                        } else {
                            viewDims = rect;
                        }
                    }
                }
            }
            Log.debug(new String(new char[]{'N', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), 's',
                    (char) (int) Math.abs(101L), (char) Math.abs(99), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(111.0), (char) Math.abs(114), ' ', (char) (int) Math.abs(115L), 'p',
                    (char) Math.abs(101), 'c', 'i', (char) (int) Math.abs(102.0), (char) Math.abs(105), 'e', 'd',
                    (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(104.0), 'o',
                    (char) Math.abs(115), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                    (char) Math.abs(97), (char) (int) Math.abs(115.0F), 'e', 'd', ' ', (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0F), 'e', (char) (int) Math.abs(114.0F),
                    '\'', (char) Math.abs(115), ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0),
                    (char) Math.abs(105), (char) Math.abs(111), 'n', (char) Math.abs(32), (char) (int) Math.abs(40L)}) + startPosition.getPosition() + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(110), (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) Math.abs(99),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F),
                    (char) Math.abs(105), 'b', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(101.0F), 'a', ' ', '=',
                    (char) (int) Math.abs(32L)}) + viewDims);
            // No sector contains the start position, so IllegalStateException is thrown.
            if(viewDims == null) {
                throw new IllegalStateException();
            }
        }
        // The view becomes mapState's only sector here, which addFences relies on.
        mapState.sectors.add(viewDims);
        // One hatchback is placed beside the player home on every call, whether or not the home is
        // in view.
        VehicleType vehicleType = VehicleType.STANDARD_HATCHBACK;
        VehicleMetaData vehicleMetadata = mapMetadata.findVehicleMetadata(vehicleType);
        // Vehicle orientation is the home's orientation passed twice through
        // Orientation.rotateClockwise.
        Orientation vehicleStartOrientation = mapModel.playerHome.structure.orientation.rotateClockwise().rotateClockwise();
        // Out-of-bounds shape for that orientation, whose minimum coordinates drive the offsets
        // below; findVehicleMetadata must find the type, since its result is dereferenced.
        Shape vehicleBounds = vehicleMetadata.outOfBounds.get(vehicleStartOrientation);
        // Distance out from the home's edge: the full sidewalk width plus half of one shape
        // minimum plus 10 px; the horizontal case uses getMinY and the vertical case getMinX.
        int horizExtraWidth = mapModel.pixelMetrics.getSidewalkWidthVerticalPX() + vehicleBounds.getMinY() / 2 + 10;
        int vertExtraWidth  = mapModel.pixelMetrics.getSidewalkWidthHorizontalPX() + vehicleBounds.getMinX() / 2 + 10;
        int vehicleX = 0;
        int vehicleY = 0;
        Rectangle homeRect = getPlotRectangle(mapModel.playerHome);
        // Same four-way placement as the player start in generateMapMetadata, but further out,
        // using the distances just computed.
        if(mapModel.playerHome.structure.orientation.equals(Orientation.NORTH)) {
            vehicleX = homeRect.getMinX2() + homeRect.getWidth() / 2;
            vehicleY = homeRect.getMinY2() - vertExtraWidth;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.SOUTH)) {
            vehicleX = homeRect.getMinX2() + homeRect.getWidth() / 2;
            vehicleY = homeRect.getMinY2() + homeRect.getHeight() + vertExtraWidth;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.WEST)) {
            vehicleX = homeRect.getMinX2() - horizExtraWidth;
            vehicleY = homeRect.getMinY2() + homeRect.getHeight() / 2;
        } else if(mapModel.playerHome.structure.orientation.equals(Orientation.EAST)) {
            vehicleX = homeRect.getMinX2() + homeRect.getWidth() + horizExtraWidth;
            vehicleY = homeRect.getMinY2() + homeRect.getHeight() / 2;
        } else {
            throw new IllegalArgumentException();
        }
        // Final shift by half the shape minima, again with getMinY applied to x and getMinX to y.
        vehicleX -= vehicleBounds.getMinY() / 2;
        vehicleY -= vehicleBounds.getMinX() / 2;
        mapState.metadataObjects.initialVehicles.add(new InitialVehicle(new Position(vehicleX, vehicleY), vehicleStartOrientation, vehicleType, null));

        // Sets enabled on the engine configuration returned by MapScreen.getEngineConfig, a side
        // effect beyond mapState.
        MapScreen.getEngineConfig().enabled = true;

        Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0), 'd', 'i', 'n', (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), 'u', (char) (int) Math.abs(98.0F),
                (char) Math.abs(109), (char) (int) Math.abs(97.0F), (char) Math.abs(112), 's', ' ', 'm',
                (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L),
                (char) Math.abs(97), (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0)}));
        // Pixel bounds of every submap placed in view, handed to FenceLayout after the fences are
        // built.
        List<Rectangle> backgroundImageBounds = new ArrayList<Rectangle>();
        // Each map feature is a prebuilt submap spanning a group of blocks; its pixel position is
        // derived from block bounds, adjacent street widths and its alignment, then the submap's
        // contents are copied into mapState shifted by that position.
        for(MapFeature mapFeature : mapModel.mapFeatures) {
            Rectangle pixelRect = getBlockBounds(mapFeature.index.x, mapFeature.index.y);
            StreetSection adjacentStreet = null;
            // Takes the first non-null slot 1 street at column index.x over rows index.y to
            // index.y + sizePlotsY - 1; if none is found it stays null and counts as a 0 offset.
            for(int iy = 0; adjacentStreet == null && iy < mapFeature.sizePlotsY; iy++) {
                adjacentStreet = mapModel.streetGrid
                    [mapFeature.index.x]
                    [mapFeature.index.y + iy]
                    [1];
            }
            // Slot 0 street at the feature's last block column; it is not null-checked, so it must
            // exist.
            StreetSection adjacentStreet2 = mapModel.streetGrid
                [mapFeature.index.x + (mapFeature.sizePlotsX / 3) - 1]
                [mapFeature.index.y]
                [0];
            // pixelRect is passed to moveTo twice, first with half the excess widths of the two
            // adjacent streets and then with the plot offsets from indexPlot; position is read
            // from it afterwards.
            pixelRect.moveTo(adjacentStreet == null ? 0 : adjacentStreet.getExcessWidth() / 2, adjacentStreet2.getExcessWidth() / 2);
            pixelRect.moveTo(mapFeature.indexPlot.x * MapArea.Plot.PLOT_SIZE_WIDTH_PX, mapFeature.indexPlot.y * MapArea.Plot.PLOT_SIZE_HEIGHT_PX);
            Position position = new Position(pixelRect.getMinX2(), pixelRect.getMinY2());
            // NORTHWEST keeps the position. East-aligned features are shifted so their right edge
            // meets their last block's right edge less half the excess width of the street east of
            // it; south-aligned ones do the same for the bottom edge. Example: block edge 5000,
            // half excess 50, submap width 1800 and x 3000 give a shift of 5000 - 50 - 1800 - 3000
            // = 150.
            if(!mapFeature.alignment.equals(Orientation.NORTHWEST)) {
                if(mapFeature.alignment.equals(Orientation.NORTHEAST)
                        || mapFeature.alignment.equals(Orientation.EAST)
                        || mapFeature.alignment.equals(Orientation.SOUTHEAST)) {
                    pixelRect = getBlockBounds(mapFeature.index.x + (mapFeature.sizePlotsX / 3) - 1, mapFeature.index.y);
                    adjacentStreet = null;
                    for(int iy = 0; adjacentStreet == null && iy < mapFeature.sizePlotsY; iy++) {
                        adjacentStreet = mapModel.streetGrid
                            [mapFeature.index.x + (mapFeature.sizePlotsX / 3)]
                            [mapFeature.index.y + iy]
                            [1];
                    }
                    int diff = pixelRect.getMinX2() + pixelRect.getWidth() - (adjacentStreet == null ? 0 : (adjacentStreet.getExcessWidth() / 2)) - mapFeature.submapWidthPixels - position.getRoundedX();
                    position.translate(diff, 0);
                }
                if(mapFeature.alignment.equals(Orientation.SOUTHEAST)
                        || mapFeature.alignment.equals(Orientation.SOUTH)
                        || mapFeature.alignment.equals(Orientation.SOUTHWEST)) {
                    pixelRect = getBlockBounds(mapFeature.index.x, mapFeature.index.y + (mapFeature.sizePlotsY / 3) - 1);
                    adjacentStreet = mapModel.streetGrid
                        [mapFeature.index.x]
                        [mapFeature.index.y + (mapFeature.sizePlotsY / 3)]
                        [0];
                    int diff = pixelRect.getMinY2() + pixelRect.getHeight() - (adjacentStreet == null ? 0 : (adjacentStreet.getExcessWidth() / 2)) - mapFeature.submapHeightPixels - position.getRoundedY();
                    position.translate(0, diff);
                }
            }
            // Features not overlapping the view are skipped entirely, including their blocking
            // areas, props and fences.
            if(!viewDims.intersectsRectangle(position.getRoundedX(), position.getRoundedY(), mapFeature.submapWidthPixels, mapFeature.submapHeightPixels)) {
                continue;
            }
            // Image slice URLs for the submap, built from its name and its size at origin 0, 0.
            String[][] s1 = MapInstanceAbstract.buildPngSliceUrls(0, 0, mapFeature.submapWidthPixels, mapFeature.submapHeightPixels, mapFeature.submapName, null);
            mapState.metadataObjects.backgroundImageAreas.add(new MapArea.BackgroundImageArea(position.getRoundedX(), position.getRoundedY(), mapFeature.submapWidthPixels, mapFeature.submapHeightPixels, s1, layerId));
            // The submap metadata must be present under submapName, since the next line reads from
            // it.
            MapMetadata metadata = mapMetadata.submaps.get(mapFeature.submapName);
            // Each area list is copied with the feature's rounded position as offset and the
            // generator's layer; blocking areas are cast to BlockingFootprintArea.
            for(MapArea area : metadata.customMetadataObjects.blockingFootprintAreas) mapState.metadataObjects.blockingFootprintAreas.add((MapArea.BlockingFootprintArea) area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            for(MapArea.ClippingArea area : metadata.customMetadataObjects.clippingAreas) mapState.metadataObjects.clippingAreas.add(area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            for(MapArea.CoverArea area : metadata.customMetadataObjects.coverAreas) mapState.metadataObjects.coverAreas.add(area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            for(MapArea.DamagableArea area : metadata.customMetadataObjects.damagableAreas) mapState.metadataObjects.damagableAreas.add(area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            // Multiplayer start positions keep their orientation and are translated by the
            // feature's position.
            for(PositionAndOrientation point : metadata.customMetadataObjects.multiplayerStartPositions) {
                Position translatedPosition = new Position(point.getPosition());
                translatedPosition.translate(position.getRoundedX(), position.getRoundedY());
                mapState.metadataObjects.multiplayerStartPositions.add(new PositionAndOrientation(translatedPosition, point.getOrientation()));
            }
            for(MapArea area : metadata.customMetadataObjects.outOfBoundsAreas) mapState.metadataObjects.outOfBoundsAreas.add(area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            for(Route oobPoint : metadata.customMetadataObjects.pedestrianRoutes) {
                mapState.metadataObjects.pedestrianRoutes.add(oobPoint.translate(position.getRoundedX(), position.getRoundedY()));
            }
            for(DealerSpot pedPoint : metadata.customMetadataObjects.dealerSpots) {
                mapState.metadataObjects.dealerSpots.add(pedPoint.offsetBy(position.getRoundedX(), position.getRoundedY()));
            }
            // Powerline connections inside a plot are not copied.
            for(MapArea.PowerlineConnection pedPoint : metadata.customMetadataObjects.powerlineConnections) {
                if(pedPoint.isInsidePlot()) {
                    continue;
                }
                mapState.metadataObjects.powerlineConnections.add(pedPoint.copyWithOffset(position.getRoundedX(), position.getRoundedY()));
            }
            for(Prop prop : metadata.customMetadataObjects.props) {
                mapState.metadataObjects.props.add(prop.translated(position.getRoundedX(), position.getRoundedY()));
            }
            for(MapArea area : metadata.customMetadataObjects.roadAreas) mapState.metadataObjects.roadAreas.add(area.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            // Submap fences join fenceFootprints before addFences runs, so they count as
            // neighbours in its check of flagged fences.
            for(MapArea.FenceArea bollardArea : metadata.customMetadataObjects.fenceFootprints) mapState.metadataObjects.fenceFootprints.add(bollardArea.copyOffset(position.getRoundedX(), position.getRoundedY(), layerId));
            // Only features in view contribute bounds.
            backgroundImageBounds.add(new Rectangle(position.getRoundedX(), position.getRoundedY(), mapFeature.submapWidthPixels, mapFeature.submapHeightPixels));
        }

        Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(100L), 'd', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) (int) Math.abs(112L), 'l', 'o', 't',
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), 'n',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), 'b', 'u', 'i', (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(100L), 'i', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(115L), ' ',
                'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0F), 'a', 'd', 'a',
                (char) (int) Math.abs(116L), 'a'}));
        // Set by the plot pass when the player home is found; homeProperty stays null if none of
        // the home's houses is in view.
        InitialProperty homeProperty = null;
        boolean homeCreated = false;
        for(int iX = 0; iX < mapModel.blockGrid.length; iX++) {
            for(int iY = 0; iY < mapModel.blockGrid[0].length; iY++) {
                // Whole blocks are culled first by their cell bounds, which works for empty cells
                // too.
                if(!viewDims.intersects(getBlockBounds(iX, iY))) {
                    continue;
                }
                CityBlock block = mapModel.blockGrid[iX][iY];
                // A null block ends this loop at once; individual plots may also be null.
                for(int plotIx = 0; block != null && plotIx < block.plots.length; plotIx++) {
                    for(int plotIy = 0; plotIy < block.plots[0].length; plotIy++) {
                        Plot plot = block.plots[plotIx][plotIy];
                        if(plot == null) {
                            continue;
                        }
                        // Each plot rectangle is tested against the view again, since a block can
                        // overlap it only partly.
                        Rectangle footprint = getPlotRectangle(plot);
                        if(!viewDims.intersects(footprint)) {
                            continue;
                        }
                        // Every plot area gets the single category RESIDENTIAL_VILLA and the
                        // plot's street-access orientations.
                        Set<PropertyType.PropertyCategory> types = new HashSet<PropertyType.PropertyCategory>();
                        types.add(PropertyType.PropertyCategory.RESIDENTIAL_VILLA);
                        mapState.metadataObjects.plots.add(new MapArea.Plot(footprint.getMinX2(), footprint.getMinY2(), footprint.getWidth(), footprint.getHeight(), types, new HashSet<Orientation>(Arrays.asList(plot.streetAccess)), layerId));
                        // Plots without a structure still produce a plot area, just no property.
                        if(plot.structure == null) {
                            continue;
                        }
                        // Only a structure's first plot creates properties, so a structure
                        // spanning several plots is placed once. The player home is recognised
                        // only here, so mapModel.playerHome must be the first plot of its
                        // structure for homeProperty and homeCreated to be set.
                        if(plot.structure.plots.get(0).equals(plot)) {
                            // Properties go through createProperties straight into mapState's list
                            // as well as into the returned list.
                            final boolean isPlayerHome = plot.equals(mapModel.playerHome);
                            // Only IllegalStateException is caught, such as from the metadata
                            // lookup or a negative buffer length; it is logged and the plot is
                            // skipped, leaving homeCreated false if this was the home. Other
                            // exceptions propagate.
                            try {
                                List<InitialProperty> initialProperties = createProperties(plot, mapMetadata.properties, isPlayerHome, mapState.metadataObjects.initialProperties, viewDims);
                                if(isPlayerHome) {
                                    // For a rowhouse structure the list holds only the houses
                                    // overlapping viewDims, so it can be empty: no house of the
                                    // home is then in view and homeProperty stays null.
                                    homeCreated = true;
                                    homeProperty = initialProperties.isEmpty() ? null : initialProperties.get(0);
                                }
                            } catch(IllegalStateException e) {
                                Log.error(new String(new char[]{'e', (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), 'a',
                                                    (char) (int) Math.abs(100.0), 'd', 'i',
                                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                                                    (char) (int) Math.abs(114L), (char) Math.abs(111), 'p', 'e',
                                                    (char) Math.abs(114), 't', (char) (int) Math.abs(121.0F),
                                                    (char) Math.abs(58), (char) (int) Math.abs(32L)}) + e);
                            }
                        }
                    }
                }
            }
        }

        // A visible home plot whose properties were not created is fatal; a home outside the view
        // is not.
        if(!homeCreated && viewDims.intersects(getPlotRectangle(mapModel.playerHome))) {
            throw new RuntimeException(new String(new char[]{'N', (char) Math.abs(111), ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F),
                    'a', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(32), 'h',
                    (char) (int) Math.abs(111.0), (char) Math.abs(109), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(115), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(116)}));
        }
        
        Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) Math.abs(103),
                (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'o', (char) (int) Math.abs(97L),
                (char) Math.abs(100), 's', ' ', (char) Math.abs(97), (char) Math.abs(110), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(105.0), (char) Math.abs(100),
                (char) (int) Math.abs(101L), 'w', 'a', (char) (int) Math.abs(108.0), 'k', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(32.0F), 'm', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                (char) (int) Math.abs(100.0), (char) (int) Math.abs(97.0F), 't', 'a'}));
        // Streets are visited per grid cell; that cell's block bounds grown by one LOCAL strip on
        // every side serve as the view test, and getBlockBounds also works for cells past the
        // block grid.
        for(int iX = 0; iX < mapModel.streetGrid.length; iX++) {
            for(int iY = 0; iY < mapModel.streetGrid[0].length; iY++) {
                Rectangle block = getBlockBounds(iX, iY);
                if(!(viewDims.intersectsRectangle(block.getMinX2() - StreetType.LOCAL.widthWhenVerticalPX, block.getMinY2() - StreetType.LOCAL.widthWhenHorizontalPX, block.getWidth() + 2 * StreetType.LOCAL.widthWhenVerticalPX, block.getHeight() + 2 * StreetType.LOCAL.widthWhenHorizontalPX))) {
                    continue;
                }
                // Two slots per cell; the zebra flag passed below is true for slot 1.
                for(int streetI = 0; streetI < 2; streetI++) {
                    StreetSection streetSection = mapModel.streetGrid[iX][iY][streetI];
                    if(streetSection == null) {
                        continue;
                    }
                    // Every carriageway becomes a road area, and a cul-de-sac adds its turning
                    // area as a second one.
                    mapState.metadataObjects.roadAreas.add(new MapArea(getStreetRectangle(streetSection), layerId));
                    if(streetSection.culdesac != null) {
                        mapState.metadataObjects.roadAreas.add(new MapArea(getStreetSectionBounds(streetSection, true), layerId));
                    }
                    // Both ends are tried; getZebraCrossingBounds returns null at ends without an
                    // intersection.
                    Rectangle zebraCrossing = getZebraCrossingBounds(streetSection, streetSection.indexNorthOrWest);
                    if(zebraCrossing != null) {
                        mapState.metadataObjects.zebraCrossings.add(new MapArea.ZebraCrossing(zebraCrossing, streetI == 1, layerId));
                    }
                    zebraCrossing = getZebraCrossingBounds(streetSection, streetSection.indexSouthOrEast);
                    if(zebraCrossing != null) {
                        mapState.metadataObjects.zebraCrossings.add(new MapArea.ZebraCrossing(zebraCrossing, streetI == 1, layerId));
                    }
                }
            }
        }

        // Fences come after roads and rely on the sector registered above.
        addFences(mapState, viewDims);

        // FenceLayout runs over all fences, generated and copied from submaps, together with the
        // submap bounds collected earlier.
        FenceLayout.layoutFences(mapState.metadataObjects, backgroundImageBounds);

        // Enemies are added only when a house of the player home was created in view.
        if(homeProperty != null) {
            // The entrance offset comes from the player-home metadata entry, not from the entry
            // createProperties matched.
            final PropertyMetadata metadata = mapMetadata.findPlayerHomeProperty();
            // The boss spawns at the home property's image-area position plus the entrance offset.
            Position enemySpawnPosition = new Position(homeProperty.getPositionImageArea());
            enemySpawnPosition.translate(metadata.entrance.getRoundedX(), metadata.entrance.getRoundedY());
            // The boss gets a fixed identifier string, a gun, the numeric argument 100 and the
            // home property's orientation.
            InitialEnemy playersBoss = new InitialEnemy(
                    enemySpawnPosition,
                    new String(new char[]{(char) (int) Math.abs(101.0F), 'n', (char) Math.abs(101), (char) Math.abs(109), 'y',
                    (char) Math.abs(48), (char) (int) Math.abs(53.0), 'a'})
                    , WeaponType.GUN,
                    100, homeProperty.getOrientation(), null, 0, null);
            playersBoss.setStoryCharacterType(StoryCharacter.PLAYERSBOSS);
            mapState.metadataObjects.initialEnemies.add(playersBoss);

            // The right hand stands where the player start is computed, moved 100 px along the
            // home's front: right for NORTH or SOUTH homes, down for WEST or EAST ones.
            int enemyPosX = 0;
            int enemyPosY = 0;
            Rectangle homeRect2 = getPlotRectangle(mapModel.playerHome);
            int horizExtraWidth2 = mapModel.pixelMetrics.getSidewalkWidthVerticalPX() / 2;
            int vertExtraWidth2  = mapModel.pixelMetrics.getSidewalkWidthHorizontalPX() / 2;
            if(mapModel.playerHome.structure.orientation.equals(Orientation.NORTH)) {
                enemyPosX = homeRect2.getMinX2() + homeRect2.getWidth() / 2 + 100;
                enemyPosY = homeRect2.getMinY2() - vertExtraWidth2;
            } else if(mapModel.playerHome.structure.orientation.equals(Orientation.SOUTH)) {
                enemyPosX = homeRect2.getMinX2() + homeRect2.getWidth() / 2 + 100;
                enemyPosY = homeRect2.getMinY2() + homeRect2.getHeight() + vertExtraWidth2;
            } else if(mapModel.playerHome.structure.orientation.equals(Orientation.WEST)) {
                enemyPosX = homeRect2.getMinX2() - horizExtraWidth2;
                enemyPosY = homeRect2.getMinY2() + homeRect2.getHeight() / 2 + 100;
            } else if(mapModel.playerHome.structure.orientation.equals(Orientation.EAST)) {
                enemyPosX = homeRect2.getMinX2() + homeRect2.getWidth() + horizExtraWidth2;
                enemyPosY = homeRect2.getMinY2() + homeRect2.getHeight() / 2 + 100;
            } else {
                throw new IllegalArgumentException();
            }
            // Same 50 px shift as the player start.
            enemyPosX -= 50;
            enemyPosY -= 50;
            Position bossRightHandPosition = new Position(enemyPosX, enemyPosY);
            // Numeric argument 90 instead of 100, and orientation from the home structure rather
            // than from the property.
            InitialEnemy playersBossRightHand = new InitialEnemy(
                    bossRightHandPosition,
                    new String(new char[]{'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F),
                    (char) Math.abs(121), (char) Math.abs(48), (char) (int) Math.abs(49.0)})
                    , WeaponType.GUN,
                    90, mapModel.playerHome.structure.orientation, null, 0, null);
            playersBossRightHand.setStoryCharacterType(StoryCharacter.PLAYERSBOSSRIGHTHAND);
            mapState.metadataObjects.initialEnemies.add(playersBossRightHand);
        }
        return mapState;
    }
}
