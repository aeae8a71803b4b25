/*
 * Handles a click or touch release by working out what was hit and acting on it. The screen point
 * becomes a map point, a 10x10 box around it is tested against vehicles, bare map areas, the human
 * player, AIs and remote players, and the match then gets a context menu, the click goes to the UI
 * element under it, or it becomes a move order. The map, viewport, player, tutorial, weapon
 * selector and joypad fields are read here. Dashboard refreshes and input tasks are queued on the
 * loader, and carried-over chalk outlines are rebuilt as timed map deformations.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ChalkOutline;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.ObjectUtil;
import privabex.engine.client.util.VoidCallback;

/**
 * Engine core; also serves as the game instance handed to the pause dialog through
 * PauseDialog.GameInstanceInterface.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
        
    /**
     * Enables/disables usage of the joypad.
     */
    private boolean joypadEnabled;
    
    /**
     * Read on click release: a release from the pointer that is holding the joypad must not also
     * count as a move click.
     */
    private GameUi joypad;
    
    DashboardPanel dashboardPanel;
    
    private Tutorial tutorial;
    
    private DashboardV4 dashboard;
    
    private MiniMap miniMap;
    
    private WeaponSelector weaponSelector;
    
    private FontDrawable fontDrawable;
    private ICanvas overlayCanvas;
    
    private int counter;
    
    private boolean active;
    
    private JobTracker jobTracker = new JobTracker();
    
    boolean firstFrame = true;
  
    private Position lastPosition = new Position(0, 0);

    private List<Rectangle> blockedAreas = new ArrayList<Rectangle>();
    
    /**
     * The map the player is currently on.
     */
    private MapInstanceAbstract map;
    
    /**
     * Its camera offsets turn screen coordinates into map coordinates for hit-testing.
     */
    private MapCamera viewport;
    
    private HumanPlayer player;
    
    private boolean joypadFireHeldDown;
    
    /**
     * Exposes a vehicle-like map area so it can be clicked to open a popup menu.
     */
    private static class MockVehicleArea implements CharacterPopup.DrawableWithPopupMenu {
        
        /**
         * Every geometry getter of the wrapper delegates to this area.
         */
        MapArea area;
        
        public MockVehicleArea(MapArea area) {
            this.area = area;
        }

        @Override
        public Shape getClickableArea() {
            return area.getShape();
        }

        /**
         * Draws nothing: the wrapper only serves as a click target for the popup menu.
         */
        @Override
        public void draw(ICanvas g2d, int x, int y, Rectangle destinationRect, int brightness, int opacity) {
            
        }

        /**
         * Appends nothing to the signature builder.
         */
        @Override
        public void getCurrentFrameSignature(StringBuilder sb) {
            
        }

        @Override
        public int getHeight() {
            return area.getShapeHeight();
        }

        @Override
        public int getWidth() {
            return area.getShapeWidth();
        }

        @Override
        public int getX() {
            return area.getShapeX();
        }

        @Override
        public int getY() {
            return area.getShapeY();
        }

        /**
         * Always returns false.
         */
        @Override
        public boolean swap() {
            return false;
        }
        
        /**
         * Raises the top edge by the area's elevation, e.g. Y 200 with elevation 15 gives 185.
         */
        @Override
        public int getYWithElevation() {
            return getY() - area.getElevation().intValue();
        }
    }
    
    /*
     * Handles a click release: a long press toggles the weapon, otherwise the clicked
     * character or vehicle gets a context menu, or the click is treated as a move request.
     */
    void handleClickUp(final boolean longPress, final int screenx, final int screeny, final PrivabexEngineCoreLoader.ClickInfo clickInfo, Drawable.DrawableClickable clickableClicked, int clickedx, int clickedy, boolean skipClick) {
        
        // Runs before the long-press branch, so both kinds of release reset it.
        this.resetLastCheckTime();
        
        if (!longPress) {
            
            // if weapon selector is expanded and you clicked elsewhere (outside menu) then
            // retract menu
            if (this.weaponSelector.isExpanded() && !this.weaponSelector.equals(clickableClicked)) {
                this.weaponSelector.setExpanded(false);
                this.weaponSelector.scheduleRedraw(true);
            }
            
            CharacterPopup.DrawableWithPopupMenu clicked = null;
            
            // While a tutorial is due or one of its steps is active, world hit-testing is skipped;
            // clicked stays null, so the click can only reach a UI element or become a move.
            boolean skip = shouldShowTutorial() || (this.tutorial != null && this.tutorial.getActiveStep() != null);
            
            // World objects are tested only when no UI clickable was hit and the caller did not
            // ask to skip.
            if (!skip && clickableClicked == null && skipClick == false) {
                
                if (this.map != null) {
                    
                    // Camera offset is added, e.g. screen (100, 50) with camera (400, 300) gives
                    // map (500, 350), and the 10x10 box then spans 495..505 by 345..355.
                    final int mapx = screenx + viewport.getCameraX();
                    final int mapy = screeny + viewport.getCameraY();
                    
                    // expand what is considered "clicked" to cover 10x10 at least
                    final Rectangle position10x10 = new Rectangle(mapx - 5, mapy - 5, 10, 10);
                    
                    final VehicleInstance vehicle = this.map.getQuery().getVehicle(mapx, mapy, true);
                    
                    clicked = vehicle;
                    
                    // Looked up whether or not a vehicle was found; it is used only when the
                    // vehicle is discarded below.
                    final MapArea vehicleArea = this.map.getMapArea(mapx, mapy, true);
                    
                    // A found vehicle is kept only if its hit rectangle meets the box or the box's
                    // duplicate(0, 40); otherwise the order is map area, then the player if not in
                    // a vehicle, then nothing while the weapon is drawn or drawing, else the first
                    // AI and then the first remote player.
                    if (clicked == null || !(vehicle.getHitRectangle().intersects(position10x10) || vehicle.getHitRectangle().intersects((Rectangle) position10x10.duplicate(0, 40)))) {
                        // user clicked mock vehicle
                        if (vehicleArea != null) {
                            
                            Logger2.log("Mock vehicle clicked [" + vehicleArea + "]");
                            
                            clicked = new MockVehicleArea(vehicleArea);
                        }
                        // user clicked player
                        else if (this.getPlayer().getPositionRectangleTargetableAreaWithElevation().intersectsWith(position10x10) && getPlayer().getVehicle() == null) {
                            // Only selectable while outside a vehicle, so a seated player is never
                            // chosen here.
                            clicked = this.getPlayer();
                        } else if (this.getPlayer().isWeaponDrawn() || this.getPlayer().isWeaponDrawing()) {
                            // not allowed to select A.I. while weapon is drawn
                            clicked = null;
                        } else {
                            // AIs are searched before remote players, and the first character
                            // whose targetable area meets the box wins.
                            clicked = null;
                            
                            // user clicked AI
                            for (final AI ai2 : this.map.getAis()) {
                                if (ai2.getPositionRectangleTargetableAreaWithElevation().intersectsWith(position10x10) && ai2.getVehicle() == null) {
                                    clicked = ai2;
                                    break;
                                }
                            }
                            
                            if (clicked == null) {
                                // user clicked remote player
                                for (final RemotePlayerAbstract remotePlayer : this.map.getRemotePlayers().values()) {
                                    if (remotePlayer.getPositionRectangleTargetableAreaWithElevation().intersectsWith(position10x10) && remotePlayer.getVehicle() == null) {
                                        clicked = remotePlayer;
                                        break;
                                    }
                                }
                            }
                        }
                        
                    }
                    
                    // dead characters other than the player get no context menu
                    if (clicked != null && clicked instanceof AbstractPlayer && ((AbstractPlayer) clicked).isDead() && !this.getPlayer().equals(clicked)) {
                        // The player stays selectable when dead, so the player's own menu can
                        // still open.
                        clicked = null;
                    }
                }
            }
            
            try {
                
                // True for every clickable, null included, except a Dialog that reports itself
                // non-click-blocking.
                final boolean clickedDialogBlocks = !(clickableClicked instanceof Dialog && ((Dialog) clickableClicked).isNonClickBlocking());
                
                // Proceeds if the target is the player or the player's vehicle (compared with
                // ObjectUtil.equal), or the player is alive with no weapon drawn or drawing, or a
                // blocking UI element was hit.
                if (this.getPlayer().equals(clicked) || ObjectUtil.equal(this.getPlayer().getVehicle(), clicked) ||
                // if weapon is drawn/drawing, don't open char popup
                        (!this.getPlayer().isDead() && !(this.getPlayer().isWeaponDrawn() || this.getPlayer().isWeaponDrawing())) ||
                        clickableClicked != null && clickedDialogBlocks) {
                    
                    // if user clicked a menu then click it
                    if (clickableClicked == null || !clickableClicked.onClick(clickedx, clickedy)) {
                        
                        // if clicked character, then open context menu
                        if (clicked != null) {
                            // Reached only when no UI element was hit or its onClick returned
                            // false.
                            this.showContextMenu(clicked);
                        }
                        
                        // else treat as move request
                        else {
                            
                            // An open character popup is closed and cleared before a move, so it
                            // does not stay open for a character the player walks away from.
                            if (DialogManager.getInstance().isOpen(this.getCharacterPopup())) {
                                DialogManager.getInstance().close(this.getCharacterPopup());
                                this.setCharacterPopup(null);
                            }
                            
                            // With the joypad enabled and held, a release from the touch pointer
                            // the joypad is tracking belongs to the joypad and must not start a
                            // move.
                            boolean skipMove = skipClick || (this.joypadEnabled && this.joypad.isHeld() && ObjectUtil.equal(clickInfo.touchId, this.joypad.getPointerId()));
                            // also skip if user is in vehicle but not driving
                            skipMove = skipMove || (this.player.getVehicle() != null && !this.player.isDriving());
                            
                            if (!skipMove) {
                                // Gets screen coordinates, not the map coordinates worked out
                                // above.
                                this.handleMoveClick(screenx, screeny);
                            }
                        }
                    }
                    
                }
            } catch (final RuntimeException e) {
                // Rethrows with the click inputs and the player and joypad states attached,
                // keeping the original exception as cause.
                throw new RuntimeException("error in click up handler, clickableClicked=" + clickableClicked + ", clicked=" + clicked + ", eventx/y=" + screenx + "/" + screeny + ", player=" + this.player + ", joypad=" + this.joypad, e);
            }
            
        } else {
            // A long press toggles the weapon whatever lies under the pointer, and tutorial state
            // is not checked.
            toggleWeaponDrawn();
        }
        
    }
    
    void queueInput() {
        // The health update task is run on the loader rather than here.
        PrivabexEngineCoreLoader.getLoader().runTask(this.healthUpdateTask);
    }
    
    /**
     * Queues a refresh of the dashboard.
     */
    public void queueDashboardRefresh() {
        // The refresh is deferred to the loader's task queue instead of running inside the caller.
        PrivabexEngineCoreLoader.getLoader().runTask(new VoidCallback() {
            @Override
            public void perform() {
                
                if (dashboard == null) {
                    // not initialized yet
                    return;
                }
                
                // Lives are updated first, then the dashboard is queued for rendering so the new
                // count is drawn.
                dashboard.updateLives(getPlayer().getLives());
                PrivabexEngineCoreLoader.getLoader().addRenderable(dashboard);               
            }
        });
    }
    
    /**
     * Recreates carried-over chalk outlines as map deformations.
     */
    public void restoreChalkOutlines(Set<CometMessagePlayer.AddChalkOutline> chalkOutlines) {
  
        // Each outline is handled alone, so one that fails is reported and the loop moves on to
        // the next.
        for ( final CometMessagePlayer.AddChalkOutline addChalkOutline : chalkOutlines ) {
            
            String imagePath = null;
            
            try {
                
                imagePath = addChalkOutline.getSpriteImage();
                
                // Unmanaged images are loaded from the external images path; e.g.
                // "assets/gfx/blood/a.png" becomes "blood/a.png" after the first "gfx/", then
                // imagesPath + "/blood/a.png".
                if ( !getImageManager().isManagedImage(imagePath) ) {
                    
                    Logger2.log("Image for chalk outline carry over is not in assets list, setting path to external image");
                
                    if ( imagePath.indexOf("gfx/") >= 0) {
                        
                        // strip everything up to and including "gfx/"
                        imagePath = imagePath.substring(imagePath.indexOf("gfx/") + 4);
                    }
                    
                    // relative to the external images path
                    imagePath = getImageManager().getImagesPath() + "/" + imagePath;
                }
                
                // The deformation is built in the callback once the drawn outline canvas exists,
                // not when this constructor returns.
                new ChalkOutline(imagePath, addChalkOutline.getImageSource(), false, new CallbackParam<ICanvas>() {
                    @Override
                    public void perform(ICanvas drawnOutline) {

                        Logger2.log("Created outline, adding deformation");
                        
                        // Centres the drawn outline over the source image: a drawn width of 80
                        // over a source width of 64 shifts X left by (80 - 64) / 2 = 8; odd
                        // differences truncate.
                        Deformation2 deformation = new Deformation(
                            new MapInstanceAbstract.DeformationGraphic(drawnOutline),
                            addChalkOutline.getPosition().getX() - ((drawnOutline.getWidth() - addChalkOutline.getImageSource().getWidth()) / 2),
                            addChalkOutline.getPosition().getY() - ((drawnOutline.getHeight() - addChalkOutline.getImageSource().getHeight()) / 2),
                            addChalkOutline.getElevation()
                            );
                        
                        // 60 * 10 * 1000 = 600000 ms, so each restored outline expires ten minutes
                        // after it is created.
                        deformation.setExpiryTimestampMS(getPlatform().getCurrentTimeMs() + (60 * 10 * 1000));
                        addDeformation(deformation);
                    }
                });
           
            } catch (Exception e) {
                // Errors are sent to the remote log with the resolved path rather than thrown, so
                // map initialisation goes on.
                sendRemoteLog("Error creating chalk outline using image '" + imagePath + "' when initializing multiplayer map: " + e);
            }
      
        }
    }
    
    /**
     * Returns the same player as getPlayer().
     */
    protected HumanPlayer getHumanPlayer() {
        return getPlayer();
    }
}
