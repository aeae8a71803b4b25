package privabex.engine.client.util.transition;

import java.io.Serializable;

import privabex.engine.client.util.Callback;

/**
 * A value moving from a start value to an end value in a number of steps (frames) along an
 * easing curve, optionally repeated.
 * <p>
 * Repetitions count the passes after the first: 0 runs once, -1 runs forever. With yoyo (the
 * default) each repetition runs back the other way; without it each repetition starts again
 * from the start value. When the last pass ends the transition is finished, sits at its last
 * value, further steps change nothing and the finish callback runs once.
 */
public class Transition implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double startValue;
    private final double endValue;
    private final int steps;
    private final int repetitions;
    private final boolean yoyo;
    private final Easing easing;

    private double currentValue;
    private int currentStep;
    private int currentRepetition;
    private boolean finished;
    /** Not serialized: null after deserializing. */
    private transient Callback onFinished;

    public Transition(double startValue, double endValue, int steps, int repetitions) {
        this(startValue, endValue, steps, repetitions, true, Easing.LINEAR);
    }

    public Transition(double startValue, double endValue, int steps, int repetitions, Easing easing) {
        this(startValue, endValue, steps, repetitions, true, easing);
    }

    public Transition(double startValue, double endValue, int steps, int repetitions, boolean yoyo, Easing easing) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.steps = steps;
        this.repetitions = repetitions;
        this.yoyo = yoyo;
        this.easing = easing == null ? Easing.LINEAR : easing;
        reset();
    }

    private void reset() {
        currentStep = 0;
        currentRepetition = 0;
        if (steps <= 0) {
            // Nothing to run: the transition sits at its end value.
            currentValue = endValue;
            finished = true;
        } else {
            currentValue = startValue;
            finished = false;
        }
    }

    /** True while the current pass runs from the end value back to the start value. */
    private boolean isReversing() {
        return yoyo && currentRepetition % 2 == 1;
    }

    /**
     * Moves one step and returns the new value. A finished transition keeps its value.
     */
    public double step() {
        if (finished) {
            return currentValue;
        }
        currentStep++;
        double t = (double) currentStep / steps;
        currentValue = easing.apply(startValue, endValue, isReversing() ? 1.0 - t : t);
        if (currentStep >= steps) {
            if (repetitions == -1 || currentRepetition < repetitions) {
                currentRepetition = repetitions == -1 ? (currentRepetition + 1) % 2 : currentRepetition + 1;
                currentStep = 0;
            } else {
                finish();
            }
        }
        return currentValue;
    }

    public double tick() {
        return step();
    }

    public double advance() {
        return step();
    }

    public double update() {
        return step();
    }

    public double next() {
        return step();
    }

    public double nextValue() {
        return step();
    }

    public double getValue() {
        return currentValue;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public double getCurrent() {
        return currentValue;
    }

    /** How far the current pass has come along its easing curve: 0 at its start, 1 at its end. */
    public double getFactor() {
        if (steps <= 0) {
            return 1.0;
        }
        if (finished) {
            return easing.apply(1.0);
        }
        return easing.apply((double) currentStep / steps);
    }

    public double getStartValue() {
        return startValue;
    }

    public double getEndValue() {
        return endValue;
    }

    /** The value the transition heads for: its end value. */
    public double getTarget() {
        return endValue;
    }

    public int getSteps() {
        return steps;
    }

    /** Steps left in the current pass. */
    public int getRemainingFrames() {
        return finished ? 0 : steps - currentStep;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDone() {
        return finished;
    }

    public boolean isComplete() {
        return finished;
    }

    /** Runs again from the start value. */
    public void start() {
        reset();
    }

    /** Runs again from the start value; ON_FINISHED runs when it ends. */
    public void start(Callback onFinished) {
        this.onFinished = onFinished;
        reset();
        if (finished) {
            finish();
        }
    }

    /** Ends now, at the current value, without running the finish callback. */
    public void stop() {
        finished = true;
        onFinished = null;
    }

    /**
     * Ends now as finish() does, so the finish callback still runs: the window manager cancels a
     * closing widget's transition to complete its close (closeAll, and a widget shown again while
     * it is still closing, which loops until the widget is no longer dimmed).
     */
    public void cancel() {
        finish();
    }

    /** Ends now: jumps to the value of the last pass's end and runs the finish callback. */
    public void finish() {
        if (!finished) {
            boolean endsAtStart = yoyo && repetitions > 0 && repetitions % 2 == 1;
            currentValue = endsAtStart ? startValue : endValue;
        }
        finished = true;
        Callback callback = onFinished;
        onFinished = null;
        if (callback != null) {
            callback.perform();
        }
    }

    public Callback getOnComplete() {
        return onFinished;
    }

    public Callback getFinishedCallback() {
        return onFinished;
    }

    public void setOnFinished(Callback onFinished) {
        this.onFinished = onFinished;
    }

    public void setOnComplete(Callback onFinished) {
        this.onFinished = onFinished;
    }

    public void setFinishedCallback(Callback onFinished) {
        this.onFinished = onFinished;
    }

    public void setCallback(Callback onFinished) {
        this.onFinished = onFinished;
    }
}
