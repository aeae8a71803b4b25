package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MoveMarker;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.sprite.StreakSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.view.widget.MenuPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

/**
 * Holds the map view's input, overlay and drawable state. Most handlers act on pointer ids, so the
 * same code serves mouse and multi-touch input.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean paused;
    private boolean joypadEnabled;
    private boolean suspended;
    private LoadingDialog dialog;
    private EntityDialog currentDialog;
    private OffscreenArrow overlay;
    private List<Drawable> drawables = new ArrayList<Drawable>();
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
    private DrawerWidget cameraState;
    private Callback messageCallback;
    private FontDrawable drawableText;
    private MiniMap collisionGrid;
    private ICanvas canvas;
    private long lastUpdateTime;
    private long elapsedTime;
    private CharacterPopup characterPopup;
    private ShapeTileLayer cursorSprite;
    Position targetPosition = new Position(0, 0);
    GangPlacer cursor;
    private int lastTileX = -1;
    private int lastTileY = -1;
    MapInstanceAbstract map;
    HumanPlayer player;
    BottomToggleBar mapRenderer;
    private BannerPanel playerState;
    private MenuPanel activeMenu;
    private List<DistanceMarker> sprites = new ArrayList<DistanceMarker>();
    private WindowManager dialogController;
    private int selectedIndex = -1;
    private Camera camera;
    /**
     * A boxed constant, so pointer ids are compared with equals rather than by identity. The
     * joypad treats a target id of 1 as a special case.
     */
    private static final Integer ONE = 1;
    private boolean dirty;
    private TimedDialog timedDialog;
    private long lastSyncTime;
    private int colCount;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private PrivabexEngineCoreLoader.CachedClick pendingTap;
    private PrivabexEngineCoreLoader.CachedClick lastTap;

    public void spawnSprite(int x, int y, int targetY, boolean drag) {
        addDrawable(new MoveMarker(x, y, targetY, drag));
    }

    public OffscreenArrow getControlledEntity() {
        return overlay;
    }

    /**
     * Every event must be matched by one branch; an unlisted event falls through to the exception
     * at the end.
     */
    void handleKeyEvent(PrivabexEngineCoreLoader.KeyEvent event) {
        if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_PRESSED) {
            setDownHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_RELEASED) {
            setDownHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_PRESSED) {
            setLeftHeld(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_RELEASED) {
            setLeftHeld(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED) {
            setDialogLocked(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED) {
            setDialogLocked(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_PRESSED) {
            setMenuLocked(true);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_RELEASED) {
            setMenuLocked(false);
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.P || event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE) {
            // Escape is tried in order: the top widget's action, then dismissing the floating
            // text, then the menu. P skips the first two and opens the menu unless the map is
            // idle.
            if (event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE && dialogController.getTop() instanceof Widget.ActionCallback) {
                ((Widget.ActionCallback) dialogController.getTop()).execute();
            } else if (event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE && drawableText != null) {
                drawableText.onClick(0, 0);
            } else {
                if (event == PrivabexEngineCoreLoader.KeyEvent.P || !PrivabexEngineCoreLoader.getInstance().isMapIdle()) {
                    openMenu();
                }
            }
        } else if (event == PrivabexEngineCoreLoader.KeyEvent.ENTER) {
            // Enter applies the top widget's state if it takes one; otherwise it dismisses the
            // floating text, if any.
            if (dialogController.getTop() instanceof Widget.StateCallback) {
                ((Widget.StateCallback) dialogController.getTop()).apply();
            } else if (drawableText != null) {
                drawableText.onClick(0, 0);
            }
        } else {
            throw new RuntimeException(new String(new char[]{(char) Math.abs(75), 'e',
                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                    (char) Math.abs(114), (char) (int) Math.abs(101.0), 's', 's', ' ',
                    (char) (int) Math.abs(116.0), 'y', 'p', (char) (int) Math.abs(101.0), (char) Math.abs(32),
                    (char) (int) Math.abs(39.0F)}) + event + new String(new char[]{'\'', (char) Math.abs(32),
                    (char) Math.abs(110), 'o', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0),
                    'g', 'n', (char) Math.abs(105), (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(100L)}));
        }
    }

    /**
     * The sprite is registered before it starts fading in.
     */
    public void addPendingSprite(DistanceMarker pendingSprite) {
        sprites.add(pendingSprite);
        pendingSprite.fadeIn();
    }

    public LoadingDialog getShopDialog() {
        // Created on first use and reused afterwards, so the closeable setting is applied only
        // once.
        if (dialog == null) {
            dialog = new LoadingDialog();
            dialog.setCloseable(true);
        }
        return dialog;
    }

    /**
     * Without a placer this marks the screen busy. Any drag still running on the camera state is
     * ended.
     */
    void resetDrag() {
        if (cursor == null) {
            setBusy(true);
        }
        if (cameraState != null && cameraState.isDragging()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0), (char) Math.abs(101), 'l',
                    (char) Math.abs(108), 'i', (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32),
                    (char) (int) Math.abs(100L), 'r', 'a', (char) Math.abs(103), (char) (int) Math.abs(32L), 'a', 'c',
                    (char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', 'n', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32.0F), 'g',
                    (char) (int) Math.abs(101.0F), 'a', 'r', (char) Math.abs(32), (char) Math.abs(115), 'e',
                    (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(111.0F), 'r'}));
            cameraState.endDrag();
        }
    }

    void clearMenu() {
        if (activeMenu != null) {
            activeMenu.createTransitions();
        }
    }

    public void queueMessage(String text) {
        PrivabexEngineCoreLoader.getInstance().knownUsers.add(text);
    }

    public ShapeTileLayer getBackgroundSprite() {
        return cursorSprite;
    }

    void handleTapPress(boolean dragging, int x, int y, Integer pointerId, int overrideX, int overrideY, PrivabexEngineCoreLoader.CachedClick click) {
        // Only positive overrides replace the coordinates; zero or a negative value keeps the
        // given x and y.
        if (overrideX > 0) {
            x = overrideX;
        }
        if (overrideY > 0) {
            y = overrideY;
        }
        int screenY = computeScreenY(x, y);
        // A tap only acts when not dragging and the player can fire or throw. It must also land
        // outside the player's click area and outside any vehicle's shape, both tested in world
        // coordinates by adding the view offset.
        if (!dragging && !getPlayer().isIncapacitated() && (getPlayer().isArmed() || getPlayer().canThrow())
                && !getPlayer().getClickArea().contains(camera.getViewX() + x, screenY)
                && (getPlayer().getVehicle() == null || !getPlayer().getVehicle().getShape().contains(camera.getViewX() + x, camera.getViewY() + y))) {
            // A tap on the joypad is kept as lastTap rather than acting at once; a quick release
            // later may turn it into a shot.
            if (joypadEnabled && overlay.getBounds().contains(x, y)) {
                Log.debug(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(108.0), 'i',
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', 'd',
                        (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(105), (char) Math.abs(120), 'e',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), 'j', (char) (int) Math.abs(111.0F),
                        (char) Math.abs(121), (char) (int) Math.abs(112.0), (char) Math.abs(97), (char) Math.abs(100)}));
                lastTap = click;
            } else if (pendingTap == null) {
                placeHoveredObject(click);
                pendingTap = click;
            }
        }
    }

    public void showMessages() {
        // Shows the current dialog when it has content; otherwise shows a new timed dialog with
        // fixed text.
        Widget current = currentDialog;
        (current != null && !current.isEmpty() ? currentDialog
                : new TimedDialog(new String(new char[]{(char) (int) Math.abs(78L), (char) Math.abs(111), (char) Math.abs(32),
                (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) Math.abs(103), (char) Math.abs(101),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(46.0F)}))).show();
    }

    public SpeechBubble createSpeechBubble(String text, AbstractPlayer abstractPlayer) {
        return createSpeechBubble(text, abstractPlayer, null);
    }

    public MiniMap getCollisionGrid() {
        return collisionGrid;
    }

    boolean moveTowardTarget(int x, int y, Integer fileLength, int attackRange, int attackVerticalRange, PrivabexEngineCoreLoader.CachedClick target, int seaLevel, int cloudScale) {
        // While a placer sprite exists and there is no offline access, moves only reposition that
        // sprite, centred on the pointer, and skip all other handling.
        if (!hasOfflineAccess() && cursor != null && cursor.getSouthSprite() != null) {
            cursor.getSouthSprite().setOffsetY(x - cursor.getSouthSprite().getWidth() / 2);
            cursor.getSouthSprite().setOffsetX(y - cursor.getSouthSprite().getHeight() / 2);
            return true;
        }
        // Joypad handling only applies while the map is not idle, a player exists and the camera
        // state is not being dragged.
        if (joypadEnabled && !PrivabexEngineCoreLoader.getInstance().isMapIdle() && player != null && !cameraState.isDragging()) {
            // An active joypad follows its own pointer; an inactive one waits for a drag of more than 10 pixels
            if (overlay.isActive()
                    ? fileLength == null || overlay.getTargetId() == null || fileLength.equals(overlay.getTargetId())
                            || (TextUtils.equalsNullSafe(overlay.getTargetId(), ONE) && (pendingTap == null || !TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId)))
                    : !((pendingTap != null && TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId)) || (Math.abs(seaLevel) <= 10 && Math.abs(cloudScale) <= 10))
                    ) {
                if (!overlay.isActive()) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(99),
                            (char) (int) Math.abs(116L), 'i', 'v', 'a', (char) (int) Math.abs(116L),
                            (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), ' ',
                            (char) (int) Math.abs(106L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(121L), 'p',
                            (char) (int) Math.abs(97L), (char) Math.abs(100), (char) (int) Math.abs(32.0F), 'o',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 'd', 'r',
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F)}));
                    applyTransition(target != null ? target
                            : new PrivabexEngineCoreLoader.CachedClick(x, y, fileLength)
                    );
                } else {
                    // With the joypad bound to target id 1, moves from any pointer other than
                    // lastTap's are consumed without effect.
                    if (ONE.equals(overlay.getTargetId()) && (lastTap == null || !TextUtils.equalsNullSafe(lastTap.pointerId, fileLength))) {
                        return true;
                    }
                    // The move is the pointer position minus the original press's offset from the
                    // joypad centre. Example: target.x 150, offset 100, width 60 gives centre 130,
                    // so a pointer at 170 gives moveX 150.
                    int moveX = x - (target == null ? 0 : target.x - (overlay.getOffsetX() + overlay.getWidth() / 2));
                    int moveY = y - (target == null ? 0 : target.y - (overlay.getOffsetY() + overlay.getHeight() / 2));
                    overlay.setTarget(moveX, moveY, targetPosition);
                    // The joypad and the stored target shift only by a non-zero rounded step.
                    // Moving the target with it makes the next move measure from the new spot.
                    if (targetPosition.getRoundedX() != 0 || targetPosition.getRoundedY() != 0) {
                        overlay.setOffset(overlay.getOffsetX() + targetPosition.getRoundedX() + overlay.getWidth() / 2, overlay.getOffsetY() + targetPosition.getRoundedY() + overlay.getHeight() / 2);
                        if (target != null) {
                            target.x += targetPosition.getRoundedX();
                            target.y += targetPosition.getRoundedY();
                        }
                    }
                }
                return true;
            }
        }

        // When the player is in a vehicle and dragging, the drag is given relative to the camera
        // state's point in screen space.
        if (player != null && player.getVehicle() != null && cameraState.isDragging()) {
            int dragX = x - (cameraState.getX() - camera.getViewX());
            int dragY = y - (cameraState.getY() - camera.getViewY());
            cameraState.drag(dragX, dragY);
        } else if (player != null && player.isShootingAnimating() && player.getWeaponType().equals(WeaponType.MACHINEGUN) && target != null) {
            int lastCloudScale = camera.getViewY() + y;
            int lineY = computeScreenY(x, y);
            getPlayer().getAngleBounds().aim(x, y, x + camera.getViewX(), lineY, lineY - lastCloudScale + 29);
        } else if (target != null) {
            // False only when a target was given and none of the cases above handled the move.
            return false;
        }
        return true;
    }

    public void showFloatingText(String s, float rotation, FontDrawable.FontTransformation[] transformations, final Callback messageCallback2) {
        // Only one floating text at a time. drawableText is set once the font has loaded, and from
        // then on new requests are ignored until it is cleared.
        if (drawableText != null) {
            return;
        }
        // Kept in a field so the click callback runs whichever callback is current when clicked.
        messageCallback = messageCallback2;
        FontDrawable.LoadListener loadListener = new FontDrawable.LoadListener() {
            public void onLoaded(FontDrawable fontDrawable) {
                drawableText = fontDrawable;
                // Centred in the view, e.g. view width 800 and text width 200 give x = 300.
                drawableText.setX(camera.getViewWidth() / 2 - drawableText.getWidth() / 2);
                drawableText.setY(camera.getViewHeight() / 2 - drawableText.getHeight() / 2);
                drawableText.setClickCallback(new Callback() {
                    public void perform() {
                        if (messageCallback != null) {
                            messageCallback.perform();
                        }
                    }
                });
            }
        };
        new FontDrawable(s, Fonts.defaultFont, transformations == null ? null : Arrays.asList(transformations), rotation, loadListener);
    }

    public SpeechBubble createSpeechBubble(String text, AbstractPlayer abstractPlayer, AbstractPlayer abstractPlayer2) {
        SpeechBubble bubble = new SpeechBubble(text, abstractPlayer, abstractPlayer2);
        addSpeechBubble(bubble);
        return bubble;
    }

    public MultiplayerMission getMultiplayerSession() {
        return MultiplayerManager.getInstance().getCurrentMission() == null ? map.findMission(MultiplayerManager.getInstance().getSession(), MultiplayerManager.getInstance().getCurrentMission()) : MultiplayerManager.getInstance().getCurrentMission();
    }

    boolean hasPendingSprites() {
        return cursor != null || !drawables.isEmpty();
    }

    public void clearSpeechBubbles(boolean triggerTransition) {
        // Pausing happens before the bubbles are removed. Removal only runs during a multiplayer
        // session.
        PrivabexEngineCoreLoader.getInstance().runWithTransition(triggerTransition, new Callback() {
            public void perform() {
                applyPause(true, true);
                if (MultiplayerManager.getInstance().getSession() != null) {
                    List<Drawable.DrawableAnimatedAndRemovable> list2 = animationsByType.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
                    if (list2 != null) {
                        List<Drawable.DrawableAnimatedAndRemovable> list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
                        // The list is copied under its lock and removed from outside it, so
                        // removeAnimation can change the list without affecting this iteration.
                        synchronized (list2) {
                            for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list2) {
                                list.add(drawableAnimatedAndRemovable);
                            }
                        }

                        for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list) {
                            removeAnimation(drawableAnimatedAndRemovable);
                        }
                    }
                }
            }
        });
    }

    public SpeechBubble addSpeechBubble(final SpeechBubble newly) {
        // Runs later as a queued task, so the bubble returned is not yet drawn when this method
        // returns.
        PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
            public void perform() {
                List<Drawable.DrawableAnimatedAndRemovable> list2 = animationsByType.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
                if (list2 != null) {
                    List<Drawable.DrawableAnimatedAndRemovable> list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
                    synchronized (list2) {
                        for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list2) {
                            SpeechBubble bubble = (SpeechBubble) drawableAnimatedAndRemovable;
                            // Keeps one live bubble per speaker: unfinished bubbles from the same
                            // speaker are removed before the new one is added.
                            if (!bubble.isFinished() && bubble.getSpeaker().equals(newly.getSpeaker())) {
                                list.add(drawableAnimatedAndRemovable);
                            }
                        }
                    }
                    for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list) {
                        removeAnimation(drawableAnimatedAndRemovable);
                    }
                }
                addDrawable(newly);
                // While the map is idle the bubble is advanced to its end at once instead of
                // animating.
                if (PrivabexEngineCoreLoader.getInstance().isMapIdle()) {
                    Log.debug(new String(new char[]{'I', 'n', (char) Math.abs(115), 't', (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(109.0F), (char) Math.abs(112),
                            (char) Math.abs(108), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), 'p',
                            (char) (int) Math.abs(101L), 'e', (char) Math.abs(99), 'h', ' ', 'b', (char) Math.abs(117),
                            (char) (int) Math.abs(98L), (char) Math.abs(98), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0F), 'e', ' ',
                            (char) (int) Math.abs(112L), (char) Math.abs(97), 'u', (char) (int) Math.abs(115L),
                            (char) Math.abs(101)}));
                    while (!newly.isFinished()) {
                        newly.advance();
                    }
                }
            }
        });
        return newly;
    }

    public MissionCountdown getMultiplayerState() {
        return MultiplayerManager.getInstance().getMissionCountdown();
    }

    boolean handleTapRelease(int x, int y, Integer fileLength, PrivabexEngineCoreLoader.CachedClick target, ValueHolder<Boolean> seaLevel) {
        boolean matched = false;
        // The release counts as matched when its pointer id belongs to either the pending tap or
        // the joypad's lastTap.
        if ((pendingTap != null && TextUtils.equalsNullSafe(pendingTap.pointerId, fileLength)) || (lastTap != null && TextUtils.equalsNullSafe(lastTap.pointerId, fileLength))) {
            matched = true;
        }
        if (joypadEnabled && overlay.isActive()) {
            // A release from the joypad's own pointer, with no tap pending, ends the joypad
            // target, sets the out flag and forgets lastTap.
            if ((fileLength == null || overlay.getTargetId() == null || fileLength.equals(overlay.getTargetId())) && pendingTap == null) {
                cancelTarget();
                seaLevel.value = true;
                lastTap = null;
            } else {
                if (ONE.equals(overlay.getTargetId()) && (pendingTap == null || !TextUtils.equalsNullSafe(fileLength, pendingTap.pointerId))) {
                    overlay.resetToCenter();
                    // A release within 100 ms and under 20 px of the joypad press counts as a tap.
                    // It fires at that spot if armed and not already shooting.
                    if (lastTap != null && System.currentTimeMillis() - lastTap.time < 100 && Math.abs(lastTap.x - x) < 20 && Math.abs(lastTap.y - y) < 20 && pendingTap == null) {
                        if (getPlayer().isArmed() && !getPlayer().isShootingAnimating()) {
                            placeHoveredObject(lastTap);
                        }
                    }
                    lastTap = null;
                }
            }
        }
        // The pending tap is cleared only by the release of the same pointer. Weapons firing more
        // than one shot per burst then end their shot sequence.
        if (pendingTap != null && target != null && TextUtils.equalsNullSafe(target.pointerId, pendingTap.pointerId)) {
            pendingTap = null;
            if (player.getWeaponType().getBurstSize() > 1) {
                player.markShotSequenceDone();
            }
        }
        // With no target the release always reports true. Otherwise busy state and target state
        // are cleared, and the result is whether a tap was matched.
        if (target != null) {
            setBusy(false);
            clearTargetState();
        } else {
            return true;
        }
        return matched;
    }

    public void addPlayerIndicator(AbstractPlayer abstractPlayer, Position position, Position position2, boolean p22) {
        boolean instanceofPlayer = false;
        if (abstractPlayer instanceof MultiplayerRemotePlayer) {
            MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer) abstractPlayer;
            // A remote player counts only in matching states. While the local mission runs, its
            // own mission must be absent or unfinished. With no local mission, it must have an
            // unfinished mission. A finished local mission always gives false.
            instanceofPlayer = MultiplayerManager.getInstance().getCurrentMission() != null && !MultiplayerManager.getInstance().getCurrentMission().getStatus().isFinished() ? mrp.getMission() == null || !mrp.getMission().getStatus().isFinished()
                    : MultiplayerManager.getInstance().getCurrentMission() == null && mrp.getMission() != null && !mrp.getMission().getStatus().isFinished();
        }
        boolean move = instanceofPlayer || abstractPlayer instanceof HumanPlayer || (abstractPlayer instanceof Gangster && ((Gangster) abstractPlayer).isLeaderGangster());
        // Remote players counted above, human players and gang leaders get a streak with the flag
        // false; all others get it true.
        addDrawable(new StreakSprite(position, position2, !move));
    }

    public long getLastUpdateTime() {
        return lastSyncTime;
    }
}
