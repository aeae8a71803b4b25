/*
 * Runs after the gate's onLoaded step and checks the map model again at that point. With no model
 * the tiles go to the loader; otherwise loading is skipped and onReady runs directly.
 */
package privabex.engine.client.map;

import java.util.Map;

import privabex.engine.client.util.Callback;

class MapModelCheckCallback implements Callback {

    final MapLoadGate gate;
    final Map map;

    MapModelCheckCallback(MapLoadGate gate, Map map) {
        this.gate = gate;
        this.map = map;
    }

    @Override
    public void perform() {
        if (this.gate.parent.view.getMetadata().mapModel == null) {
            this.gate.loader.perform(this.gate.onReady, this.map);
        } else {
            this.gate.onReady.perform();
        }
    }
}
