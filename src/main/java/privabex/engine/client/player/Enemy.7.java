package privabex.engine.client.player;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.AudioPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.Log;

public abstract class Enemy extends AI implements AI.StateHolder
{
    /**
     * A pending chase of one player, due at dueTime. Both flags start false, and only Enemy can
     * create one.
     */
    static class Chase
    {
        AbstractPlayer player;
        long dueTime;
        boolean active;
        boolean engaged;

        private Chase(AbstractPlayer player, long dueTime)
        {
            this.player = player;
            this.dueTime = dueTime;
        }
    }

    private privabex.engine.client.domain.entity.Enemy entity;
    volatile private int decisionTicks;
    private Position lastPosition2;
    volatile private int attackDelay;

    /**
     * Slot keys iterate in ascending order. The subtraction orders them correctly only while the
     * difference of any two keys fits in an int.
     */
    private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<Integer, AbstractPlayer>(
            new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2)
                {
                    return o1 - o2;
                }
            });
    private Throttle attackThrottle2 = new Throttle(250);
    private Map<Long, Integer> attackCountsById = new HashMap<Long, Integer>();

    /**
     * Builds the weapon-drawing state, in a vehicle or on foot. Turning, the sound and the
     * multiplayer message all run after the state is entered.
     */
    AbstractPlayer.IStateDrawing createStateDrawing(final AbstractPlayer target, final boolean instant)
    {
        Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), 'm',
                (char) (int) Math.abs(121L), ' ', 'd', (char) Math.abs(114), (char) (int) Math.abs(97.0F),
                (char) Math.abs(119), (char) (int) Math.abs(105L), 'n', 'g', ' ', (char) (int) Math.abs(119.0F),
                (char) Math.abs(101), 'a', (char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(110L),
                (char) Math.abs(32), (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        final AbstractPlayer.IStateDrawing drawing;
        if (getVehicle2() != null)
        {
            drawing = new AbstractPlayer.StateDrawingInVehicle(getVehicle2(), getSeat());
        }
        else
        {
            drawing = new AbstractPlayer.StateDrawingNoVehicle(this);
        }
        drawing.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>()
        {
            @Override
            public void perform(AbstractPlayer.CharacterState result)
            {
                // The weapon counts as drawn only once the state is entered, not when the drawing
                // is created.
                getWeaponState().setDrawn(true);
                if (target != null)
                {
                    turnTo(Orientation.between(getCenterX2(), getCenterY2(),
                                               target.getCenterX2(), target.getCenterY2(), getOrientation()));
                    // The position is recorded only when turning toward a target.
                    lastPosition2 = new Position(getX(), getY());
                }
                else if (getVehicle2() != null)
                {
                    // With no target in a vehicle, the enemy faces sideways from the vehicle, to
                    // the side of its seat.
                    turnTo(getSeat().isLeftSide() ?
                           getVehicle2().getFacing().turnedLeft() :
                           getVehicle2().getFacing().turnedRight());
                }
                if (instant)
                {
                    Log.debug(new String(new char[]{'I', (char) Math.abs(110), (char) Math.abs(115), 't',
                            (char) (int) Math.abs(97L), 'n', (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
                            'w', 'i', (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
                            (char) (int) Math.abs(119L), (char) (int) Math.abs(101L), 'a', (char) Math.abs(112),
                            (char) Math.abs(111), (char) (int) Math.abs(110.0)}));
                    Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
                    // The viewport is widened by 2.5 times its size on each side. An 800x600
                    // viewport gives margins of 2000 and 1500, so the test rectangle is 4800x3600.
                    int horizontal2 = (int) (viewport.getWidth() * 2.5f);
                    int vertical2 = (int) (viewport.getHeight() * 2.5f);

                    // only play the sound when the enemy is near the visible area
                    if (getBounds().intersectsRectangle(viewport.getMinX2() - horizontal2,
                                                        viewport.getMinY2() - vertical2,
                                                        viewport.getWidth() + horizontal2 * 2,
                                                        viewport.getHeight() + vertical2 * 2))
                    {
                        AudioPlayer.playSound(SoundManager.assetPathTwo);
                    }
                }
                // This runs after turnTo, so the orientation sent in the message is the one just
                // set.
                if (Enemy.this.isMultiplayerSession())
                {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'e', (char) (int) Math.abs(110L), 'd', 'i',
                            (char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), 'w',
                            (char) Math.abs(101), (char) Math.abs(97), 'p', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), 'w', (char) Math.abs(32),
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(102),
                            (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 'e', 'n',
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), 'y', ' '}) + this);
                    MapScreen mapScreen = MapScreen.getInstance();
                    mapScreen.sendCometMessage(new CometMessagePlayer.Draw(
                            getWeaponType(), getOrientation()), Enemy.this);
                }
            }
        });
        // An instant draw has no animation sequence, and only an instant draw plays the sound in
        // the enter callback.
        if (!instant)
        {
            drawing.setSequence(createAnimationSequence());
        }
        return drawing;
    }

    abstract boolean isAggressive2();

    /**
     * Registers a player against this enemy, at most once per second per entity id. It then may
     * start a chase and keeps the player group assignment current.
     */
    @Override
    void joinTransaction(final AbstractPlayer player)
    {
        // With this flag set, nothing is recorded, so a later call is not throttled by this one.
        if (MapScreen.getAudioManager().driver)
        {
            return;
        }
        Integer lastAttack = attackCountsById.get(player.getEntityId());
        int now = PrivabexEngineCoreLoader.getEngineRoot().getCurrentTime();
        // ignore repeated registrations for the same player within a second
        if (lastAttack != null && now - lastAttack < 1000)
        {
            Log.debug(new String(new char[]{'S', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(116.0), 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(102), 'i', 'g', (char) (int) Math.abs(104.0F), (char) Math.abs(116), ' ',
                    (char) (int) Math.abs(102.0), 'o', 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                    'a', 'm', (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(110L), (char) Math.abs(101), (char) (int) Math.abs(109.0F),
                    (char) Math.abs(121), ' ', (char) (int) Math.abs(119L), 'i', 't', 'h', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0), ' ', 's', (char) (int) Math.abs(104L), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                    (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L)}));
            return;
        }
        // The time is stored only after the check passes, so the one-second window counts from the
        // last accepted registration, not the last attempt. For example, calls at 0, 900 and 1500
        // ms: the call at 900 is skipped and the one at 1500 is accepted.
        attackCountsById.put(player.getEntityId(), now);
        super.joinTransaction(player);
        // A pending chase is added only for a living enemy that has companions and is not
        // flanking. addPendingTarget may return null, and then nothing is marked active.
        if (!isDead() && !getCompanions().isEmpty() && !isFlankingGangster())
        {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(101L), 'n',
                    (char) Math.abs(101), (char) (int) Math.abs(109L), (char) Math.abs(121), (char) Math.abs(32),
                    (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0), 't',
                    (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o', (char) Math.abs(32),
                    'f', (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116L),
                    (char) Math.abs(105), 'n', 'g', (char) Math.abs(32), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            Enemy.Chase chase = addPendingTarget(player);
            if (chase != null)
            {
                chase.active = true;
            }
        }
        // getPlayerGroup() is dereferenced next, so ensurePathGroup() runs first; this matters
        // when only hasController() holds.
        if (getPlayerGroup() != null || hasController())
        {
            ensurePathGroup();
            if (!getPlayerGroup().isAssigned(player))
            {
                getPlayerGroup().update();
            }
        }
    }

    /**
     * Reports the entity's accuracy percent, so entity must be set first.
     */
    public int getEntityValue()
    {
        return entity.getAccuracyPercent();
    }
}
