package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.House;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.v.ChecksumRegistry;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.PlayerStatus {
    private int health;
    private int armour;
    private int trackedCounter;
    private long lastSyncTime;
    private long lastActionTime;
    private boolean actionsDisabled;
    private volatile PendingResult<AbstractPlayer> pendingTarget;
    private ChecksumRegistry propertyStore = new ChecksumRegistry();
    private List<AbstractPlayer> trackedPlayers = new ArrayList<>();
    private Profile profile;
    private ToggleTimer actionLock;
    private boolean awaitingAction;
    private AbstractPlayer targetPlayer;
    private static BiFunction<Position, Boolean, Integer> coordinateSelector;

    static {
        HumanPlayer.coordinateSelector = new BiFunction<Position, Boolean, Integer>() {
            @Override
            public Integer apply(final Position first, final Boolean second) {
                // A true flag selects the rounded X coordinate and a false flag selects the
                // rounded Y coordinate.
                return second ? first.getRoundedX() : first.getRoundedY();
            }
        };
    }

    SeatPosition findSeatOf(final Gangster subject) {
        for (final Map.Entry<SeatPosition, List<Gangster>> entry : this.groupSoldiersBySeat().entrySet()) {
            for (final Gangster other : entry.getValue()) {
                if (subject.equals(other)) {
                    return entry.getKey();
                }
            }
        }
        // Returns only when the subject is found in a seat group, matched by equals; otherwise
        // this always throws IllegalArgumentException and never returns null.
        throw new IllegalArgumentException(new String(new char[]{'C', (char) (int) Math.abs(104.0F), 'a',
                (char) (int) Math.abs(114.0), 'a', 'c', 't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                ' ', (char) Math.abs(105), 's', (char) (int) Math.abs(32L), (char) Math.abs(110), 'o',
                (char) (int) Math.abs(116.0), ' ', 'a', ' ', (char) Math.abs(119), (char) Math.abs(111),
                (char) (int) Math.abs(114.0F), 'k', (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(119.0F), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(32), (char) Math.abs(118), 'e',
                (char) Math.abs(104), 'i', 'c', (char) (int) Math.abs(108L), (char) Math.abs(101), ' ',
                (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0),
                (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + subject
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));
    }

    @Override
    boolean isVehicleEntryBlocked() {
        // Always true for the human player.
        return true;
    }

    public List<WeaponCount> getSortedWeapons(final boolean reversed) {
        // Sorting works on this copy, so the profile's weapon list keeps its order.
        final List<WeaponCount> weapons = new ArrayList<>(this.getProfile().getWeapons());
        Collections.sort(weapons, new Comparator<WeaponCount>() {
            @Override
            public int compare(final WeaponCount first, final WeaponCount second) {
                // Orders by weapon type id, ascending unless reversed. For ids 3 and 7 ascending
                // compares to -4, so 3 comes first; reversed gives 4, so 7 comes first.
                return reversed ? (second.getWeapon().getTypeId() - first.getWeapon().getTypeId()) : (first.getWeapon().getTypeId() - second.getWeapon().getTypeId());
            }
        });
        return weapons;
    }

    @Override
    public int getIndex() {
        // An inactive player always reports 0 here, whatever the stored value.
        return this.isActive() ? this.health : 0;
    }

    @Override
    public int getCount() {
        // An inactive player always reports 0 here, whatever the stored value.
        return this.isActive() ? this.armour : 0;
    }

    @Override
    void onStateChanged() {
        // On a state change the player turns south, the renderer is disabled and actions are
        // enabled again.
        this.turnTo(Orientation.SOUTH);
        MapScreen.getInstance().getRenderer().setEnabled(false);
        this.actionsDisabled = false;
    }

    @Override
    AbstractPlayer.StateIdleInVehicle enterVehicle(final VehicleInstance car, final boolean consumeSeat) {
        final StateIdleInVehicle state = super.enterVehicle(car, consumeSeat);
        state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(final CharacterState param) {
                Stats.logResource(Stats.StatsResource.VEHICLE_ENTER);
                car.updateBlockedDirections();
                // The item dialog is opened through scheduleIn(250) rather than during the enter
                // callback itself.
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        MenuDialogs.openItemDialogSimple(car.getVehicleEntity().getType(), null, 0, new CallbackParam<MenuDialogs.MenuContent>() {
                            @Override
                            public void perform(final MenuDialogs.MenuContent content) {
                                final LayoutElement.Container layout = new StackLayout(new HorizontalLayout(new TextElement(car.getVehicleEntity().getType().getName())));
                                final MotionPreset metrics = car.getVehicleEntity().getType().getMotionPreset();
                                final RectangleMutable temp = new RectangleMutable();
                                layout.add(new LayoutElement.DrawableElement(new Drawable() {
                                    @Override
                                    public boolean isFlipped() {
                                        return false;
                                    }

                                    @Override
                                    public int getDepth() {
                                        return DrawableUtil.getDrawableY(this);
                                    }

                                    @Override
                                    public int getHeight() {
                                        // The bar element has a fixed 83 by 15 size at 0,0; the
                                        // layout places it.
                                        return 15;
                                    }

                                    @Override
                                    public int getWidth() {
                                        return 83;
                                    }

                                    @Override
                                    public int getX() {
                                        return 0;
                                    }

                                    @Override
                                    public int getY() {
                                        return 0;
                                    }

                                    @Override
                                    public void appendIdentity(final StringBuilder builder) {
                                    }

                                    @Override
                                    public void draw(final ICanvas target, final int x, final int y, final Rectangle clip, final int alpha, final int extra) {
                                        // The bar shows the car's current health against the
                                        // preset lifetime as the maximum. The same rectangle is
                                        // reused on every draw.
                                        PlayerNameplate.drawBar(target, x, y, clip, temp, 1.0f, car.getHealth(), metrics.lifetime, false);
                                    }
                                }));
                                // A 160 by 1 spacer sets a minimum width for the text and bar
                                // column.
                                layout.add(new LayoutElement.Spacer(160, 1));
                                new TimedDialog(new HorizontalLayout(content.buttons, new LayoutElement.Spacer(15, 0), layout)).show();
                            }
                        });
                    }
                }.scheduleIn(250);
                // Runs only for vehicles the profile does not already list, so re-entering an
                // owned or already-taken car does not repeat the takeover below.
                if (!HumanPlayer.this.getProfile().getCars().contains(car.getVehicleEntity())) {
                    Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108L), (char) Math.abs(97), 'y', 'e',
                            (char) (int) Math.abs(114L), (char) Math.abs(32), 'i', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(113), 'u',
                            (char) (int) Math.abs(105.0), 'r', (char) Math.abs(105), 'n', 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), ' ', 'n', 'e',
                            (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(104.0F), (char) Math.abs(105), 'c', (char) (int) Math.abs(108.0F),
                            'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + car + new String(new char[]{(char) Math.abs(93)}));
                    // Every stolen car in the profile is removed before this one is added, so this
                    // path leaves at most one stolen car on the profile. The removal, flagging and
                    // both additions share the cars lock so readers never see a partial swap.
                    synchronized (HumanPlayer.this.getProfile().getLockCars()) {
                        final Iterator<Vehicle> iter = HumanPlayer.this.getProfile().getCars().iterator();
                        while (iter.hasNext()) {
                            if (iter.next().isStolen()) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0),
                                        (char) Math.abs(109), (char) (int) Math.abs(111L), 'v',
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                                        (char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(120L), 'i', (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(115L), 't',
                                        (char) (int) Math.abs(111L), 'l', (char) (int) Math.abs(101.0F),
                                        (char) Math.abs(110), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), ' ',
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(114L), 'o',
                                        (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(108L), 'a', 'y', 'e', (char) (int) Math.abs(114L)}));
                                iter.remove();
                            }
                        }
                        car.getVehicleEntity().setStolen(true);
                        HumanPlayer.this.addVehicle(car.getVehicleEntity());
                        HumanPlayer.this.getProfile().getMapState().getVehicleList().add(car.getVehicleEntity());
                    }
                }
                // Entering a car in reverse pauses the map screen; the idle state created on exit
                // unpauses it after that state is entered.
                if (car.isInReverse()) {
                    MapScreen.getInstance().setPaused(true, null);
                }
            }
        });
        return state;
    }

    public boolean canEnterVehicle(final VehicleInstance car, final boolean confirmed) {
        synchronized (this.getProfile().getLockCars()) {
            final Iterator<Vehicle> iter = this.profile.getCars().iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(car.getVehicleEntity())) {
                    // A listed car that is not stolen is always enterable; a stolen one needs
                    // confirmed set to true. A car missing from the profile returns false whatever
                    // confirmed is.
                    return confirmed || !car.getVehicleEntity().isStolen();
                }
            }
        }
        return false;
    }

    @Override
    AbstractPlayer.StateIdle createIdleAfterVehicleExit(final PositionAndOrientation transform, final boolean immediate) {
        Stats.logResource(Stats.StatsResource.VEHICLE_EXIT);
        // The flag is set before the idle state is built, so it is already set when that state is
        // entered.
        this.awaitingAction = true;
        final StateIdle state = super.createIdleAfterVehicleExit(transform, immediate);
        state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(final CharacterState param) {
                MapScreen.getInstance().setPaused(false, null);
            }
        });
        return state;
    }

    public boolean ownsVehicleType(final VehicleType type) {
        synchronized (this.getProfile().getLockCars()) {
            for (final Vehicle car : this.getProfile().getCars()) {
                // Matches on type id rather than on the type object, so distinct instances with
                // the same id count as owned.
                if (car.getType().getTypeId() == type.getTypeId()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Cars are checked under the cars lock; houses and weapons are read without it. The first
     * match in any group returns true.
     */
    public boolean ownsProperty(final ProductType product) {
        synchronized (this.getProfile().getLockCars()) {
            for (final Vehicle car : this.getProfile().getCars()) {
                if (car.getType().equals(product)) {
                    return true;
                }
            }
        }
        for (final House house : this.getProfile().getHouses()) {
            if (house.getType().equals(product)) {
                return true;
            }
        }
        for (final WeaponCount weapon : this.getProfile().getWeapons()) {
            if (weapon.getWeapon().equals(product)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWeapon(final WeaponType type) {
        for (final WeaponCount weapon : this.getProfile().getWeapons()) {
            if (weapon.getWeapon().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public void holsterWeapon(final Callback callback) {
        // When canSell is false only a debug line is logged, and the callback is never invoked.
        if (this.canSell()) {
            AbstractPlayer.CharacterState state;
            AbstractPlayer.ICharacterState input;
            // In a vehicle the holstering state keeps the current vehicle and seat; on foot it is
            // built from this player alone.
            if (this.getVehicle2() != null) {
                final StateHolsteringInVehicle temp = new StateHolsteringInVehicle(this.getVehicle2(), this.getSeat());
                state = temp;
                input = temp;
            }
            else {
                final StateHolsteringNoVehicle temp2 = new StateHolsteringNoVehicle(this);
                state = temp2;
                input = temp2;
            }
            input.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                @Override
                public void perform(final CharacterState param) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'e', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(105.0F), 'n', 'g', ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F), (char) (int) Math.abs(117L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(101.0)}));
                    MapScreen.getInstance().getDialog().getOverlay().clear();
                    MapScreen.getInstance().getDialog().getMenu().clear();
                    MapScreen.getPlatform().stopDirTracks();
                    MapScreen.getInstance().getRenderer().setEnabled(false);
                    final Engagement[] cloned;
                    // Companions are copied under their lock so disengage can change the live
                    // collection while the copy is walked.
                    synchronized (HumanPlayer.this.companionsLock) {
                        cloned = HumanPlayer.this.getCompanions().toArray(new Engagement[0]);
                    }
                    for (final Engagement engagement : cloned) {
                        if (engagement.getPlayer().isDead()) {
                            HumanPlayer.this.disengage(engagement.getPlayer());
                        }
                    }
                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Holster());
                }
            });
            final boolean shotgun = this.getWeaponKind().equals(WeaponSpriteSet.SHOTGUN);
            // The first frame step uses 1 for the shotgun sprite set and 3 for others and reads
            // the sound setting. The second step uses 1000 and runs the caller's callback, if one
            // was given.
            input.setSequence(new AnimationSequence(this.getWeaponKind().getFrames(this.getCachedResource(), this.getVehicle2() != null), new AnimationSequence.SpriteSequenceFrame[]{new AnimationSequence.SpriteSequenceFrame(shotgun ? 1 : 3, new Callback() {
                    @Override
                    public void perform() {
                        SettingsStore.readLong(SoundManager.assetPathThree);
                    }
                }), new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
                    @Override
                    public void perform() {
                        if (callback != null) {
                            callback.perform();
                        }
                    }
                })}));
            // The transition comes last so the after-enter callback and the animation sequence are
            // in place before the state is entered.
            this.transitionTo(state);
        }
        else {
            Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), (char) (int) Math.abs(117.0), 'm', 'a',
                    (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'p', (char) Math.abs(108),
                    (char) (int) Math.abs(97.0F), 'y', 'e', 'r', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'i',
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), 't',
                    (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) Math.abs(102), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), 's',
                    (char) (int) Math.abs(116L), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(105), 'n',
                    (char) Math.abs(103), ',', ' ', (char) (int) Math.abs(115.0F), 'k', (char) Math.abs(105),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(112.0), 'i', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0)}));
        }
    }

    public void incrementTrackedCounter(final int amount) {
        // Increment and registration share the registry lock. The supplier reads the field each
        // time it is asked, so it reports the latest total rather than the value at registration.
        synchronized (this.propertyStore.getLock()) {
            this.trackedCounter += amount;
            // registers the counter so its current value is reported on demand
            this.propertyStore.register(new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(114.0), 'o', 'd', 'u',
                    (char) (int) Math.abs(99L), (char) Math.abs(116), (char) (int) Math.abs(83.0),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(83.0F), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(99.0F),
                    (char) Math.abs(101), (char) (int) Math.abs(76.0F), (char) Math.abs(97), 's',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(68L), 'i', (char) (int) Math.abs(115.0), 't',
                    'r', (char) Math.abs(105), 'b', (char) (int) Math.abs(117.0), 't', 'o', 'r'}),
                    new Supplier<String>() {
                @Override
                public String perform() {
                    return String.valueOf(HumanPlayer.this.trackedCounter);
                }
            });
        }
    }

    @Override
    public boolean isActive() {
        return this.actionLock.isActive();
    }

    @Override
    public AbstractPlayer getTargetPlayer() {
        // Returns null while inactive, even when a target is stored.
        return this.isActive() ? this.targetPlayer : null;
    }

    public boolean isCarjackable(final AbstractPlayer target) {
        // Carjacking needs the player on foot with no companions, and a live target inside a
        // vehicle whose health is below 10 percent.
        if (this.getVehicle2() == null && this.getCompanions().isEmpty() && !target.isDead() && target.getVehicle2() != null && target.getVehicle2().getHealthPercent() < 10) {
            final Orientation relativeAngle = Orientation.between(this.getCenterX2(), this.getCenterY2(), target.getCenterX2(), target.getCenterY2(), null);
            // The player must face the direction of the target or one rotation step either side of
            // it.
            if (this.getOrientation().equals(relativeAngle) || this.getOrientation().equals(relativeAngle.rotateClockwise()) || this.getOrientation().equals(relativeAngle.rotateCounterClockwise())) {
                // A head-on approach, meaning the player faces straight at the target and the
                // target's vehicle faces the opposite way, allows 175; any other allowed facing
                // allows 75. For example, at a distance of 120 the carjack is possible only
                // head-on.
                final int threshold = (this.getOrientation().equals(relativeAngle) && this.getOrientation().equals(target.getVehicle2().getFacing().opposite())) ? 175 : 75;
                if (GeometryUtil.distance(this.getCenterX2(), this.getCenterY2(), target.getCenterX2(), target.getCenterY2()) < threshold) {
                    return true;
                }
            }
        }
        return false;
    }
}
