package privabex.engine.client;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.util.Callback;

/**
 * Moves the map to a new sector (view rectangle) and keeps the old one for the area event published
 * after loading.
 */
class MapTransitionAction
  implements Callback
{
  MapTransitionAction(MapScreen mapScreen, Rectangle targetViewRect, FramedWindow window)
  {
    this.mapScreen = mapScreen;
    this.targetViewRect = targetViewRect;
    this.window = window;
  }
  
  @Override
  public void perform()
  {
    // Captured before it is overwritten, so the event can report both the old and the new
    // rectangle.
    Rectangle previousViewRect = this.mapScreen.map.getBounds();
    // switchSector releases the current sector and regenerates the map on the new one.
    this.mapScreen.map.switchSector(this.targetViewRect);
    // The new sector's assets are loaded before the restore action resumes the map.
    PrivabexEngineCoreLoader.getInstance().loadAssets(this.mapScreen.map, new MapRestoreAction(this, previousViewRect));
  }
  
  MapScreen mapScreen;
  Rectangle targetViewRect;
  FramedWindow window;
}
