package privabex.engine.client.util.transition;

/**
 * The transition the older widgets use: the same stepping as {@link Transition}, constructed with
 * start, end, steps, repetitions and easing (each repetition runs back the other way).
 */
public class TransitionOld extends Transition {
    private static final long serialVersionUID = 1L;

    public TransitionOld(double startValue, double endValue, int steps, int repetitions) {
        super(startValue, endValue, steps, repetitions);
    }

    public TransitionOld(double startValue, double endValue, int steps, int repetitions, Easing easing) {
        super(startValue, endValue, steps, repetitions, easing);
    }

    public TransitionOld(double startValue, double endValue, int steps, int repetitions, boolean yoyo, Easing easing) {
        super(startValue, endValue, steps, repetitions, yoyo, easing);
    }
}
