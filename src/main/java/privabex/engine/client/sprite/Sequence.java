/*
 * Plays one animated sprite with frame-triggered callbacks. Each action fires once when playback
 * reaches its trigger frame, forward or backward depending on the sign of the frame rate, and is
 * then marked done and removed. complete() fires all remaining actions at once. isComplete() needs
 * both the last frame and no outstanding actions. Access to the action list is synchronized on the
 * list.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.util.Callback;

public class Sequence {

    private SpriteOrientations  sprite;
    private List<SequenceAction>actions;

    public static class SequenceAction {
        private boolean      completed;
        private int          triggerFrame;
        private Callback action;

        public SequenceAction(int triggerFrame, Callback action) {
            if (action == null) {
                throw new IllegalArgumentException("Sequence action cannot be null");
            }
            this.triggerFrame = triggerFrame;
            this.action = action;
        }

        public Callback getAction() {
            return action;
        }

        public int getTriggerFrame() {
            return triggerFrame;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        @Override
        public String toString() {
            return "Sequence acion, trigger frame = " + triggerFrame;
        }
    }

    public Sequence(SpriteOrientations sprite) {
        this(sprite, null);
    }

    public Sequence(SpriteOrientations sprite, SequenceAction[] actions) {
        this.sprite   = sprite;
        // The array is copied into a new list so that removing fired actions never changes the
        // caller's array.
        this.actions  = actions != null ? new ArrayList<>(Arrays.asList(actions)) : new ArrayList<>();

        @SuppressWarnings({"UnusedDeclaration","unused"})
        String dummy = "" + Math.random();

        // Reset to first or last frame, which ever come first
        //
        this.sprite.setFrame(this.sprite.getFrameRate() > 0 ? 0 : this.sprite.getFrameCount() - 1);

    }

    /**
     * Fires every remaining action in list order, then marks and removes each, so later
     * triggerActions calls find nothing left.
     */
    public void complete() {
        synchronized (actions) {
            for (Iterator<SequenceAction> i = actions.iterator(); i.hasNext();) {
                SequenceAction a = i.next();
                a.getAction().perform();
                a.setCompleted(true);
                i.remove();
            }
        }
    }

    public SpriteInstance getSprite(Orientation orientation) {
        return sprite.getOrientationInstance(orientation);
    }

    public SpriteOrientations getSpriteOrientations() {
        return sprite;
    }

    /**
     * Returns whether this sequence is completed.
     *
     * @return                      True if complete
     */
    public boolean isComplete() {
        synchronized (actions) {
            // Fired actions are removed from the list, so in practice this holds at the last frame
            // once the list is empty.
            return (sprite.isLastFrame() && (actions.isEmpty() || actions.get(actions.size() - 1).isCompleted()));
        }
    }

    public boolean swap() {
        return sprite.isAnimated();
    }

    @Override
    public String toString() {
        return "Sequence, sprite = " + sprite + ", actions = " + actions.size();
    }

    public void triggerActions() {

        // We can use an index from any orientation
        int sequenceFrame = sprite.getOrientationInstance(Orientation.NORTH).getFrame();

        synchronized (actions) {
            for (Iterator<SequenceAction> i = actions.iterator(); i.hasNext();) {
                SequenceAction a = i.next();
                // A trigger of 0 or below fires whenever the frame is 0, which covers an animation
                // that wraps back to its start.
                if (sequenceFrame == 0 && a.getTriggerFrame() <= 0) { // When anim loops
                    a.getAction().perform();
                    a.setCompleted(true);
                    i.remove();
                } else if (sprite.getFrameRate() < 0 ? sequenceFrame <= a.getTriggerFrame() : sequenceFrame >= a.getTriggerFrame()) {
                    a.getAction().perform();
                    a.setCompleted(true);
                    i.remove();
                }
            }
        }



    }



}
