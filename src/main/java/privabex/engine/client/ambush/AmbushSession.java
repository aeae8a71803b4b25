/*
 * Holds the mutable state of one ambush: counters for kills, damage and progress that callers add
 * to, the enemy gang and flags set once by trigger, and two stopwatches created by startAmbush and
 * startRetreat. Until those start calls run, both timers are null, so callers check hasAmbushTimer
 * or hasRetreatTimer before reading elapsed time.
 */
package privabex.engine.client.ambush;

import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Tracks the state of a single ambush.
 */
public class AmbushSession {
    private int kills;
    private int damage;
    private boolean triggered;
    private EnemyGangInstance enemyGang;
    private boolean initiatedByPlayer;
    private boolean withReinforcements;
    private Stopwatch retreatTimer;
    private Stopwatch ambushTimer;
    /**
     * Volatile, so a state written by startAmbush on one thread is visible to another thread
     * calling getAmbushState.
     */
    private volatile Gangster.AmbushState ambushState;
    private int groupSize;
    private int progress;
    private int triggerTime;

    /**
     * Only the group size is set here, so counters start at zero, flags are false, and the enemy
     * gang and both timers are null.
     */
    public AmbushSession(int difficulty) {
        this.groupSize = difficulty;
    }

    public void addKills(int kills) {
        this.kills += kills;
    }

    public void addDamage(int damage) {
        this.damage += damage;
    }

    public Gangster.AmbushState getAmbushState() {
        return ambushState;
    }

    public long getAmbushElapsed() {
        // Throws NullPointerException if startAmbush has not yet created the timer.
        return ambushTimer.elapsed();
    }

    public EnemyGangInstance getEnemyGang() {
        return enemyGang;
    }

    public long getRetreatElapsed() {
        // Throws NullPointerException if startRetreat has not yet created the timer.
        return retreatTimer.elapsed();
    }

    public int getGroupSize() {
        return groupSize;
    }

    public int getKills() {
        return kills;
    }

    public int getDamage() {
        return damage;
    }

    public boolean hasAmbushTimer() {
        return ambushTimer != null;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public boolean isWithReinforcements() {
        return withReinforcements;
    }

    public boolean isInitiatedByPlayer() {
        return initiatedByPlayer;
    }

    public boolean hasRetreatTimer() {
        return retreatTimer != null;
    }

    /**
     * The ambush has been triggered
     */
    public void trigger(EnemyGangInstance enemyGang, boolean initiatedByPlayer, boolean groupAttack) {
        // Nothing resets this flag, so once triggered the session stays triggered.
        triggered = true;
        this.enemyGang = enemyGang;
        this.initiatedByPlayer = initiatedByPlayer;
        this.withReinforcements = groupAttack;
    }

    public void startAmbush(Gangster.AmbushState state) {
        this.ambushState = state;
        // Each call replaces the stopwatch, so elapsed time restarts from the latest call.
        ambushTimer = new Stopwatch(false);
    }

    public void startRetreat() {
        retreatTimer = new Stopwatch(false);
    }

    /**
     * Time accumulated towards the trigger time; MapScreen's ambush task adds to it on each pass.
     */
    public int getProgress() {
        return progress;
    }

    public void addProgress(int progress) {
        // Adds to the running total, so adding 40 three times from zero gives 120; negative values
        // lower it.
        this.progress += progress;
    }

    public int getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(int triggerTime) {
        this.triggerTime = triggerTime;
    }
}
