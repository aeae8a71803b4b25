package privabex.engine.client;

import java.util.Set;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.ImageLoader;
import privabex.engine.client.sprite.effect.ImageEffect;
import privabex.engine.client.sprite.effect.MapEffect;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

public class MapScreen implements InGameMenuDialog.MenuListener {

	private boolean rendered;
	BottomToggleBar mapRenderer;
	private long lastSpawnTime;

	private boolean active = true;

	HumanPlayer player;

	private long lastSaveTime;
	private NamedTask[] entities;
	private AssetLoadDialog menuDialog;
	private BannerPanel bannerPanel;
	private InGameMenuDialog newMenu;
	private QuestController statistics = new QuestController();
	private boolean useDimmer = false;
	private int lastIndex = -1;
	
	public interface Task {
		public void execute();
		
		public boolean isDone();
	}

	public void refreshInventoryCount() {
		// Queued, so the count is read when the task runs, not when this is called.
		PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
			@Override
			public void perform() {
				newMenu.setStatusValueD(player.getProfile().getInventory().size());
			}
		});
	}
	
	public void loadChalkOutlines(Set<CometMessagePlayer.AddChalkOutline> addChalkOutlines) {
		for (CometMessagePlayer.AddChalkOutline addChalkOutline : addChalkOutlines) {
			String imageName = null;
			try {
				imageName = addChalkOutline.getSpriteImage();
				if(!getImageManager().containsImage(imageName)){
					Log.debug("Image for chalk outline carry over is not in assets list, setting path to external image");
					
					//Remove the content file path from the imageName:
					if(imageName.indexOf("gfx/") >= 0 ){
						// Drops everything up to and including the first "gfx/", e.g.
						// "data/gfx/a.png" becomes "a.png"; names without it are kept whole.
						imageName = imageName.substring(imageName.indexOf("gfx/") + "gfx/".length());
					}
					
					imageName = getImageManager().getExternalBasePath() + "/" + imageName;
				}
				
				new ImageLoader(imageName, addChalkOutline.getImageSource(), false, new CallbackParam<ICanvas>() {
					@Override
					public void perform(ICanvas image) {
						Log.debug("Created outline, adding deformation");
						MapEffect particle;
						// Centers the loaded image on the source rectangle by shifting half the
						// size difference; e.g. an image 40 wide over a source 30 wide moves x
						// left by 5.
						particle = new ImageEffect(new MapInstanceAbstract.MapElement(image), addChalkOutline.getPosition().getX() - (image.getWidth() - addChalkOutline.getImageSource().getWidth()) / 2, addChalkOutline.getPosition().getY() - (image.getHeight() - addChalkOutline.getImageSource().getHeight()) / 2, addChalkOutline.getElevation());
						// Expiry is getCacheSize() plus 600000 ms (10 * 60 * 1000).
						particle.setExpiryTime(getGameEngine().getCacheSize() + 10 * 60 * 1000);
						addEffect(particle);
					}
				});
			} catch (Exception e) {
				logMessage("Error creating chalk outline using image '" + imageName + "' when initializing multiplayer map: " + e);
			}
		}
	}

	private boolean dirty;

	/**
	 * Open a menu on the side of the screen
	 */
	@Override
	public void openScreen(final Callback callback, boolean isAdmin, boolean showTabs) {
		syncGamestate(false, callback, isAdmin, showTabs);
	}
	
	protected HumanPlayer getHumanPlayer() {
		return getPlayer();
	}

	@Override
	public void hideMenu() {
		// Closes with no callback.
		closeMenu(null);
	}
}
