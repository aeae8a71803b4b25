/*
 * Builds the full-screen dealership popup, which lists the vehicles of a VehicleProperty two per
 * row inside a scroll area, with a Close button below. Each vehicle's entry is requested from
 * MenuDialogs with a VehicleEntryRenderer, which fills the shared boxes map. A game loop polls
 * until the map holds as many entries as were requested. It then sorts them by type id, fills the
 * scroller and calls the optional dialogCallback. The scroll area and Close button are added
 * straight away, so the popup exists before its list is filled.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.ui.dialog.button.TextButton;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog.ingamemenu.MenuItem;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.Log;

public class VehicleSaleDialog extends privabex.engine.client.ui.dialog.popup.PopupDialog{
    @Deprecated
    public VehicleSaleDialog(){
    }

    public VehicleSaleDialog(final VehicleProperty properties, final HumanPlayer player, final MapInstanceAbstract map, final CallbackParam<VehicleSaleDialog> dialogCallback){
        super("Dealership");
        enableFullScreen();
        setBlocking(false);
        setPausesGame(true);

        //Container
        final LayoutElement.LayoutContainer container = new StackLayout();
        setContent(container);
        // Shared with every VehicleEntryRenderer; filled as the entries finish, and read by the
        // loop below.
        final Map<Vehicle, LayoutElement> boxes = new HashMap<>();
        // Counts the entries requested; the loop compares this with boxes.size() to know when all
        // have been rendered.
        final Counter counter = new Counter();
        // Copied into a list of its own because it is sorted in place later.
        final List<VehicleInstance> instanceList = properties.getVehicles().values().stream().collect(Collectors.toList());

        if(!instanceList.isEmpty()) {
            for (final VehicleInstance instance : instanceList) {
                final Vehicle vehicle = instance.getVehicleEntity();
                // Each entry gets its own action, so each has its own notice window.
                final VehicleSaleAction action = new VehicleSaleAction(this, player);
                final LayoutElement.ImageButton icon = new LayoutElement.ImageButton(MapScreen.getGameEngine().getImageManager().getReady("/gfx/dialog/shop/buybutton_small.png"));
                final MenuItem item = new MenuItem(action, icon);

                MenuDialogs.openItemDialogSimple(vehicle.getType(), item, -1, new VehicleEntryRenderer(this, instance, vehicle, boxes));
                counter.increment();
            }
        }

        final StackLayout scroller = new StackLayout(new Size(458, 1));
        scroller.setStretchWidth(20);
        scroller.setStretchHeight(10);

        // Waits until every vehicle entry has been rendered, then builds the list
        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(final GameLoop game) {
                // With an empty list the counter stays 0, so this holds on the first tick and the
                // "No cars" text is shown.
                if(boxes.size() >= counter.getCount()){

                    Log.debug("Created all items for inventory panel");
                    // Pauses this loop once the condition holds, so the list is built on a single
                    // tick.
                    game.pause();

                    //Banner
                    scroller.add(InGameMenuDialog.createBanner("Cars For Sale", null));

                    //Build interface, two entries per row
                    LayoutElement.LayoutContainer row = null;
                    if(!instanceList.isEmpty()) {
                        Collections.sort(instanceList, new Comparator<VehicleInstance>() {
                            @Override
                            public int compare(VehicleInstance o1, VehicleInstance o2) {
                                // Orders entries by ascending vehicle type id.
                                return o1.getVehicleEntity().getType().getTypeId() - o2.getVehicleEntity().getType().getTypeId();
                            }
                        });

                        int count = 0;
                        for (final VehicleInstance entry : instanceList) {
                            // count toggles between 0 and 1: the first of each pair adds a 5-high
                            // spacer and opens a new row, and the second joins that row. Five
                            // vehicles therefore give rows of 2, 2 and 1.
                            if (count == 0) {
                                scroller.add(new LayoutElement.Spacer(1, 5));
                                row = new HorizontalLayout();
                                scroller.add(row);
                                count++;
                            } else {
                                count = 0;
                            }

                            // Looks up the element that VehicleEntryRenderer registered for this
                            // entry's Vehicle.
                            row.add(boxes.get(entry.getVehicleEntity()));

                        }
                    } else {
                        scroller.add(new LayoutElement.Spacer(1, 10));

                        final HorizontalLayout buttonRow = new HorizontalLayout(
                            new LayoutElement.Spacer(10, 1),
                            new TextElement("No cars in stock. Try later.")
                        );

                        scroller.add(buttonRow);

                    }

                    //Notify caller
                    if(dialogCallback != null){
                        // Runs once, after the list has been built, passing this dialog.
                        dialogCallback.perform(VehicleSaleDialog.this);
                    }

                }

            }
        }).setFrameRate(100);

        // The 458-wide scroller sits inside a 468 by 285 viewport.
        final LayoutElement scrollContent = new ScrollLayout(scroller, new Size(468, 285));
        container.add(scrollContent);
        container.add(new LayoutElement.Spacer(-1, 10));

        //Close button
        final TextButton cancel = new TextButton("Close", 100, new Callback() {
            @Override
            public void perform() {
                // Closes this popup through the shared WindowManager.
                WindowManager.getInstance().close(VehicleSaleDialog.this);
            }
        });
        final LayoutElement button = new LayoutElement.DialogWrapper(cancel);
        button.setHAlign(110);
        container.add(button);

    }
}
