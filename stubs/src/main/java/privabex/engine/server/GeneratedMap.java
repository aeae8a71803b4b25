package privabex.engine.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.domain.map.generation.model.CityBlock;
import privabex.engine.client.domain.map.generation.model.CityBlockCluster;
import privabex.engine.client.domain.map.generation.model.Index;
import privabex.engine.client.domain.map.generation.model.MapFeature;
import privabex.engine.client.domain.map.generation.model.MapModel;
import privabex.engine.client.domain.map.generation.model.MapSector;
import privabex.engine.client.domain.map.generation.model.Plot;
import privabex.engine.client.domain.map.generation.model.Restriction;
import privabex.engine.client.domain.map.generation.model.StreetSection;
import privabex.engine.client.domain.map.generation.model.StreetType;
import privabex.engine.client.domain.map.generation.model.Structure;
import privabex.engine.client.domain.map.generation.model.StructureVilla;
import privabex.engine.client.domain.map.generation.model.Zoning;
import privabex.engine.client.map.generation.MetadataGenerator;

/**
 * Part of the game server's stand-in (not the real server): the generated map it hands when the
 * setting privabex.serverMap is "generated". A city model (the client's own MapModel classes)
 * written out as plain data, no generation algorithm: 3 x 3 blocks of 3 x 3 plots (in no cluster),
 * LOCAL streets round and between them, the middle block the area the player may walk (its
 * restriction: the block and its four streets), villas facing south on the south rows (the player's
 * home the first plot of its own, in the middle block), a park submap on the middle block's north
 * row, and two sectors over the middle block reaching a plot column into the blocks west and east
 * of it, so that the view round any spot of the walkable area lies in one of them (they overlap by
 * the middle block's three plot columns, the home's street among them); with what the client's
 * MetadataGenerator takes from the server beside it: a description of each property type and
 * orientation the model uses, the car description and the park's submap.
 */
public final class GeneratedMap {

    private static final int BLOCKS = 3, PLOTS = 3;

    /** The model map named mapName. */
    public static MapMetadata metadata(String mapName) throws Exception {
        MapModel model = new MapModel();
        model.plotsPerBlockAcross = PLOTS;
        model.culdesacPlotOffset = 1;
        model.pixelMetrics = MetadataGenerator.defaultPixelMetrics;
        model.blockGrid = new CityBlock[BLOCKS][BLOCKS];
        for (int bx = 0; bx < BLOCKS; bx++) {
            for (int by = 0; by < BLOCKS; by++) {
                CityBlock block = new CityBlock();
                block.map = model;
                block.index = index(bx, by);
                block.zoning = Zoning.ANY;
                block.plots = new Plot[PLOTS][PLOTS];
                for (int px = 0; px < PLOTS; px++) {
                    for (int py = 0; py < PLOTS; py++) {
                        Plot plot = new Plot();
                        plot.block = block;
                        plot.indexOnBlock = index(px, py);
                        // the sides the block's streets run along
                        List<Orientation> access = new ArrayList<>();
                        if (py == 0) access.add(Orientation.NORTH);
                        if (py == PLOTS - 1) access.add(Orientation.SOUTH);
                        if (px == 0) access.add(Orientation.WEST);
                        if (px == PLOTS - 1) access.add(Orientation.EAST);
                        plot.streetAccess = access.toArray(new Orientation[0]);
                        block.plots[px][py] = plot;
                    }
                }
                model.blockGrid[bx][by] = block;
            }
        }
        // streets: [x][y][0] the one along block (x, y)'s north side, [x][y][1] along its west side;
        // the grid reaches one past the blocks for the east and south edges
        model.streetGrid = new StreetSection[BLOCKS + 1][BLOCKS + 1][2];
        for (int x = 0; x <= BLOCKS; x++) {
            for (int y = 0; y <= BLOCKS; y++) {
                if (x < BLOCKS) model.streetGrid[x][y][0] = street(model, x, y, x + 1, y);
                if (y < BLOCKS) model.streetGrid[x][y][1] = street(model, x, y, x, y + 1);
            }
        }
        // villas on the south rows, facing their street: the home in the middle of the middle
        // block's, a middle-class neighbour west of it and another villa east of it, and one in each
        // of the blocks west and east of the middle one
        model.playerHome = villa(model, 1, 1, 1, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1);
        villa(model, 1, 1, 0, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2);
        villa(model, 1, 1, 2, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1);
        villa(model, 0, 1, 2, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2);
        villa(model, 2, 1, 0, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1);
        // the walkable area: the middle block (a restriction not yet lifted)
        Restriction walkable = new Restriction();
        walkable.blocks = new CityBlockCluster();
        walkable.blocks.blocks = new HashSet<>(Arrays.asList(model.blockGrid[1][1]));
        model.restrictions.add(walkable);
        // a park over the middle block's north row
        MapFeature park = new MapFeature();
        park.map = model;
        park.submapName = "park";
        park.index = index(1, 1);
        park.indexPlot = index(0, 0);
        park.sizePlotsX = PLOTS;
        park.sizePlotsY = 1;
        park.submapWidthPixels = PLOTS * model.pixelMetrics.getPlotSizeWidthPX();
        park.submapHeightPixels = model.pixelMetrics.getPlotSizeHeightPX();
        park.alignment = Orientation.NORTHWEST;
        model.mapFeatures.add(park);
        // two sectors, plot columns 2..5 and 3..6 of plot rows 2..6: the middle block and the last
        // plot column west of it, and the middle block and the first plot column east of it
        model.sectors = new MapSector[2][1];
        for (int s = 0; s < 2; s++) {
            MapSector sector = new MapSector();
            sector.map = model;
            sector.index = index(s, 0);
            sector.indexPlot = index(s == 0 ? PLOTS - 1 : 0, PLOTS - 1);
            sector.sizePlotsX = PLOTS + 1;
            sector.sizePlotsY = PLOTS + 2;
            model.sectors[s][0] = sector;
        }

        MapMetadata metadata = new MapMetadata();
        metadata.mapName = mapName;
        metadata.mapModel = model;
        metadata.properties.add(property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1));
        metadata.properties.add(property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2));
        // the car the generator parks at the home, described as the stand-in's other cars
        metadata.vehicles.add(StandInState.car(VehicleType.STANDARD_HATCHBACK));
        // drawn from tiles, as a model map is; no walkers' or cars' routes (empty graphs)
        metadata.useTilesRenderer = true;
        metadata.customMetadataObjects.pedestrianGraph = new RouteGraph();
        metadata.customMetadataObjects.vehicleGraph = new RouteGraph();
        for (RouteGraph graph : Arrays.asList(metadata.customMetadataObjects.pedestrianGraph, metadata.customMetadataObjects.vehicleGraph)) {
            StandInState.set(graph, "graphRoutes", new ArrayList<>());
            StandInState.set(graph, "graphConnections", new ArrayList<>());
        }
        // the park's submap: its size, open ground (no areas of its own)
        MapMetadata submap = new MapMetadata();
        submap.mapName = park.submapName;
        submap.svgWidth = park.submapWidthPixels;
        submap.svgHeight = park.submapHeightPixels;
        submap.svgHorizontalSections = 1;
        submap.svgVerticalSections = 1;
        metadata.submaps.put(park.submapName, submap);
        return metadata;
    }

    private static Index index(int x, int y) {
        return new Index(x, y);
    }

    private static StreetSection street(MapModel model, int x1, int y1, int x2, int y2) {
        StreetSection street = new StreetSection();
        street.map = model;
        street.type = StreetType.LOCAL;
        street.indexNorthOrWest = index(x1, y1);
        street.indexSouthOrEast = index(x2, y2);
        return street;
    }

    /** A villa facing south on plot (px, 2) of block (bx, by), the first plot of its structure. */
    private static Plot villa(MapModel model, int bx, int by, int px, PropertyType type) {
        Plot plot = model.blockGrid[bx][by].plots[px][PLOTS - 1];
        Structure villa = new StructureVilla();
        villa.type = type;
        villa.orientation = Orientation.SOUTH;
        villa.plots = new ArrayList<>(Arrays.asList(plot));
        plot.structure = villa;
        return plot;
    }

    /** A villa's description facing south (the stand-in's), with a sale sign. */
    private static PropertyMetadata property(PropertyType type) throws Exception {
        PropertyMetadata property = StandInState.villa(type);
        property.saleSign = new Position(property.imagearea.getWidth() / 4, property.imagearea.getHeight() - 8);
        return property;
    }
}
