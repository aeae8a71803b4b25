package privabex.engine.client.player;

import java.util.List;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.constants.GameConstants;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.UserControlled, AbstractPlayer.Trader {

    public void addPoints(int points) {
        // The list is computed before respect is raised, so moving it below setRespect would hand
        // it a profile that already includes these points alongside the same points value.
        final List purchasable = ItemPurchaseDialog.getPurchasableItems(profile, points);

        getProfile().setRespect(getProfile().getRespect() + points);

        // An empty list schedules nothing, so an award that unlocks no items shows no dialog.
        if (!purchasable.isEmpty()) {
            // The unlocked items dialog opens 2000 after the award, using the list captured above
            // rather than a fresh query.
            new ScheduledTask() {

                @Override
                public void onTick() {
                    ItemPurchaseDialog.showUnlockedItems(purchasable);
                }
            }.scheduleIn(2000);
        }
    }

    @Override
    void collectBlockedDirections(int x, int y, Set<Orientation> set) {
        set.clear();
        if (!privabex.engine.client.MapScreen.getInstance().getMap().getPathingGrid().isPassable(x, getCenterPosition().getRoundedY())) {
            set.add(Orientation.WEST);
        }
        if (!privabex.engine.client.MapScreen.getInstance().getMap().getPathingGrid().isPassable(x + getBounds2().getWidth(), getCenterPosition().getRoundedY())) {
            set.add(Orientation.EAST);
        }
        if (!privabex.engine.client.MapScreen.getInstance().getMap().getPathingGrid().isPassable(getCenterPosition().getRoundedX(), y)) {
            set.add(Orientation.NORTH);
        }
        if (!privabex.engine.client.MapScreen.getInstance().getMap().getPathingGrid().isPassable(getCenterPosition().getRoundedX(), y + getBounds2().getHeight())) {
            set.add(Orientation.SOUTH);
        }
    }

    /**
     * Increments the first entry whose weapon equals the given one. If there is none, it adds a
     * new entry with id 0 and count 1, so a count of 2 becomes 3 but a new weapon starts at 1.
     */
    public void addWeapon(WeaponType weapon) {
        WeaponCount weaponCount = null;
        for (WeaponCount count : getProfile().getWeapons()) {
            if (count.getWeapon().equals(weapon)) {
                weaponCount = count;
                break;
            }
        }
        if (weaponCount == null) {
            weaponCount = new WeaponCount(0L, weapon, 1);
            getProfile().getWeapons().add(weaponCount);
        } else {
            weaponCount.setCount(weaponCount.getCount()+1);
        }
    }

    public void showDistributorMenu(final Distributor dealer) {
        // The pitch is picked only once and reused on every later call, since it is chosen only
        // while label is null.
        if (label == null) {
            label = Utterances.pickUtterance(Utterances.sellerPitches);
        }
        MapScreen.getInstance().createSprite(label, dealer);
        // These holders let the anonymous callbacks share state. purchaseCompleted is set only by
        // the quantity callback and read by onClose and the approach callbacks.
        final BooleanHolder purchaseCompleted = new BooleanHolder();
        // Set by userOptedToLeave before the dialog is added to the screen, so it is filled by the
        // time onClose can run after a purchase.
        final ValueHolder dialogCallback = new ValueHolder();
        final ItemPurchaseDialog dialog = new ItemPurchaseDialog(ProductType.realCashProduct, new ItemPurchaseDialog.QuantityCallback() {
            @Override
            public void onQuantitySelected(int quantity) {
                purchaseCompleted.value = true;
                getProfile().setOnlineDealer(true);
                // The distributor hint is restored and then enabled 2000 later, and only if the
                // player is not attacking.
                if (!attacking) {
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            HintManager hintManager = MapScreen.getInstance().getHintManager();
                            CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_HINT_DISTRIBUTOR;
                            hintManager.restoreHint(cookie);
                            MapScreen.getInstance().getHintManager().enableHint(cookie);
                        }
                    }.scheduleIn(2000);
                }
            }
        }) {
            @Override
            public void onClose() {
                super.onClose();
                // Closing without buying ends both sides of the transaction. If the dealer still
                // reports transacting afterwards, it is restarted with empty arguments.
                if (!purchaseCompleted.value) {
                    endTransaction();
                    dealer.endTransaction();
                    if (dealer.isTransacting()) {
                        dealer.startTransaction(null, null, null, false, null);
                    }
                } else {
                    ((Callback) dialogCallback.value).perform();
                }
            }
        };
        // Any other dealer state does nothing beyond the sprite above. The dialog is built but
        // never shown.
        if (dealer.getCurrentState() instanceof StateIdle || dealer.getCurrentState() instanceof StateWaitingForTransaction) {
            Callback onArrivedAtDistance = new Callback() {
                @Override
                public void perform() {
                    // Runs on arrival but only acts after a purchase: adds 1000 money, activates
                    // the dealer, and resets and refreshes the screen. The logged line includes
                    // the entity id, the profile name and DISTRIBUTOR_LOG_SUFFIX.
                    if (purchaseCompleted.value) {
                        getProfile().setMoney(getProfile().getMoney() + 1000);
                        dealer.setActive(true);
                        MapScreen.getInstance().reset();
                        MapScreen.getInstance().refresh();
                        SettingsStore.readLong(SoundManager.ambientLoopTrack);
                        MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(80L),
                                (char) (int) Math.abs(108.0), (char) Math.abs(97), (char) Math.abs(121), 'e',
                                (char) Math.abs(114), (char) Math.abs(32), '['}) + getEntityId()
                                + new String(new char[]{(char) Math.abs(47)}) + getProfile().getName()
                                + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(32)})
                                + GameConstants.DISTRIBUTOR_LOG_SUFFIX);
                    }
                }
            };
            Callback onDealCompleted = new Callback() {
                @Override
                public void perform() {
                    // The farewell sprite appears only when the deal included a purchase.
                    if (purchaseCompleted.value) {
                        MapScreen.getInstance().createSprite(Utterances.pickUtterance(Utterances.farewells), dealer);
                    }
                }
            };
            CallbackParam<Callback> userOptedToLeave = new CallbackParam<Callback>() {
                @Override
                public void perform(Callback callback) {
                    // The callback is stored before addToScreen, so onClose after a purchase can
                    // always perform it.
                    dialogCallback.value = callback;
                    dialog.addToScreen();
                }
            };
            // This callback logs a debug line and removes the dialog only if it is still active,
            // so it does not act on a dialog that was never shown or is already closed.
            approachAndTransact(dealer, false, null, onArrivedAtDistance, onDealCompleted, true, new Callback() {
                @Override
                public void perform() {
                    Log.debug(new String(new char[]{'D', (char) Math.abs(105), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(116), (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), 'b', 'u',
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), 'r', (char) Math.abs(32), 'd',
                            (char) (int) Math.abs(101.0F), 'a', 'l', (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                            (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(116L), (char) Math.abs(105),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32), 'o',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), ',', (char) (int) Math.abs(32L),
                            'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                            (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', 'b',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0),
                            'l', (char) (int) Math.abs(111L), 'g', ' ', (char) Math.abs(40),
                            (char) (int) Math.abs(105L), (char) Math.abs(102), ' ', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(112.0), (char) Math.abs(101), 'n', ')'}));
                    if (dialog.isActive()) {
                        dialog.removeFromScreen();
                    }
                }
            }, userOptedToLeave, null);
        }
    }

    /**
     * Gates the position validity check in updatePosition, so the check runs only when this
     * throttle reports elapsed.
     */
    private Throttle moveThrottle = new Throttle(500);

    private AngleRange aimBounds = new AngleRange();

    private boolean awaitingAction;

    private String label;

    private Profile profile;

    private Position lastPosition4;

    private boolean attacking;

    private long lastSyncTime;

    private int cash;

    private float offsetX;

    private float offsetY;

    private MapInstanceAbstract.MapQueryAbstract mapQuery5;

    @Override
    public boolean updatePosition() {
        // A dead player that is not dying or dead by the second check returns false without
        // moving.
        if (isDead() && !isDyingOrDead()) {
            return false;
        }
        // The validity checks below apply only on foot. With a vehicle, the update goes straight
        // to the superclass.
        if (getVehicle2() == null) {
            // If the position and the sprite offsets match the stored values, this returns false
            // without calling the superclass, so nothing moves this tick.
            if (getX() == lastPosition4.getRoundedX() && getY() == lastPosition4.getRoundedY() && offsetX == getSpriteSet().getOffsetX() && offsetY == getSpriteSet().getOffsetY()) {
                Log.debug(new String(new char[]{'S', 'k', 'i', (char) (int) Math.abs(112L), 'p', (char) Math.abs(105),
                        (char) (int) Math.abs(110L), 'g', ' ', 'r', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(112.0F), 'e', 'a', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101L), (char) Math.abs(100), ' ', 'm', 'o', (char) (int) Math.abs(118L),
                        (char) Math.abs(101), (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110L),
                        (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110L), 't', (char) (int) Math.abs(111L), ' ',
                        (char) (int) Math.abs(105.0F), 'n', 'v', (char) Math.abs(97), 'l', (char) Math.abs(105),
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), 'p', (char) Math.abs(111),
                        (char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L)}));
                return false;
            }
            Route route = getRoute4();
            boolean reindexRequired = false;
            // The check is skipped when the route ignores obstacles or while the player is being
            // hit by a vehicle. Otherwise it would fight those movements.
            if (moveThrottle.isElapsed() && (route == null || !route.isIgnoreObstacles()) && !(getCurrentState() instanceof AbstractPlayer.StateHitByVehicle)) {
                // set when the player stands off the map or in an area other than a player or vehicle bounds
                boolean invalidPosition = false;
                // A blocked area already marks the position invalid, so the per-area scan is
                // skipped.
                if (getMapInstance().isAreaBlocked(getCollisionBounds().getX(), getCollisionBounds().getY(), getBounds2().getWidth(), getBounds2().getHeight())){
                    Log.info(new String(new char[]{'P', (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(105L), 's', (char) Math.abs(32), (char) (int) Math.abs(105L), 'n',
                            ' ', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), ' ', 'o',
                            (char) Math.abs(102), (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(109), (char) Math.abs(97), 'p', ' ', (char) (int) Math.abs(112.0), 'o',
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 't', 'i',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(44L),
                            ' ', 'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0), 't', 'i',
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), 'i', (char) Math.abs(110),
                            (char) (int) Math.abs(103L)}));
                    invalidPosition = true;
                }else{
                    for (MapArea mapArea : mapQuery5.findAreas(getCollisionBounds().getX(), getCollisionBounds().getY(), getBounds2().getWidth(), getBounds2().getHeight(), false, this, null, false)) {
                         // Overlapping a player area or a vehicle out-of-bounds area is allowed.
                         // Any other area marks the position invalid, and the first one found ends
                         // the scan.
                         if (!(mapArea instanceof MapInstanceAbstract.MapAreaWithPlayer || mapArea instanceof VehicleInstance.OutOfBoundsAreaVehicle)) {
                             Log.info(new String(new char[]{(char) Math.abs(80), 'l', (char) Math.abs(97), 'y',
                                     (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                     'o', 'u', (char) (int) Math.abs(116.0), (char) Math.abs(45),
                                     (char) (int) Math.abs(111.0F), 'f', '-', (char) (int) Math.abs(98L), 'o', 'u',
                                     (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L),
                                     (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(97.0F),
                                     (char) (int) Math.abs(114.0F), 'e', 'a', (char) (int) Math.abs(32.0),
                                     (char) (int) Math.abs(40.0F), (char) (int) Math.abs(110.0F),
                                     (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(111.0), 't',
                                     (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L),
                                     (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(112.0F), 'l', 'a', 'y', (char) Math.abs(101),
                                     (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'r',
                                     ' ', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                     (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
                                     'l', (char) (int) Math.abs(101.0), ')', (char) (int) Math.abs(44.0), ' ',
                                     (char) Math.abs(114), (char) (int) Math.abs(101L), 'p', (char) (int) Math.abs(111L),
                                     (char) Math.abs(115), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
                                     (char) (int) Math.abs(105.0F), (char) Math.abs(111), 'n', 'i', 'n',
                                     (char) (int) Math.abs(103.0)}));
                             invalidPosition = true;
                             break;
                         }
                     }
                }
                if (invalidPosition) {
                    // A true result means the player was moved. On false the player stays put and
                    // this tick continues through the normal superclass update.
                    reindexRequired = tryReposition();
                    if (!reindexRequired) {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(108L), 'd', ' ', 'n', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(112), (char) (int) Math.abs(111L), 's',
                                'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(97L), 'y', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                                (char) Math.abs(32), (char) (int) Math.abs(102.0F), 'r', (char) (int) Math.abs(111.0),
                                'm', (char) (int) Math.abs(32.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                                'v', 'a', (char) (int) Math.abs(108.0), 'i', (char) Math.abs(100),
                                (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(111L), 's', 'i',
                                't', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(110.0F), ',', (char) Math.abs(32), 'n', (char) Math.abs(111),
                                (char) Math.abs(32), (char) (int) Math.abs(115.0), 'u', (char) Math.abs(105),
                                (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(98.0),
                                (char) Math.abs(108), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(111L), (char) Math.abs(115), (char) Math.abs(105),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'o', (char) Math.abs(110),
                                ' ', 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0)}));
                    }
                }
            }
            if (reindexRequired) {
                // Route changes are made under routeLock. The route resumes only if one exists and
                // is not being revised at the moment.
                synchronized (routeLock) {
                    if (route != null && !route.isUnderRevision()) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101L), 'r', ' ',
                                (char) (int) Math.abs(114L), 'e', 'p', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32L), (char) Math.abs(102),
                                (char) (int) Math.abs(114.0), 'o', 'm', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(108), 'l', (char) Math.abs(101),
                                (char) (int) Math.abs(103.0F), 'a', (char) Math.abs(108), ' ',
                                (char) (int) Math.abs(112L), 'o', 's', 'i', (char) Math.abs(116), 'i',
                                (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(101.0)}));
                        moveAlongRoute();
                    }
                    // After a reposition the method returns true and clears awaitingAction even if
                    // no route resumed, and skips the superclass update for this tick.
                    awaitingAction = false;
                    return true;
                }
            }
        }
        boolean positionUpdated = super.updatePosition();
        // awaitingAction is cleared only when the superclass reports that the position actually
        // changed.
        if (positionUpdated) {
            awaitingAction = false;
        }
        return positionUpdated;
    }

}
