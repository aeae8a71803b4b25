package privabex.engine.client.util.transition;

import com.badlogic.gdx.math.Interpolation;

/**
 * Easing curves for transitions: each maps the fraction of time passed (0 to 1) to the fraction
 * of the way from the start value to the end value.
 */
public enum Easing {
    LINEAR(Interpolation.linear),
    QUAD_IN(Interpolation.pow2In),
    QUAD_OUT(Interpolation.pow2Out),
    QUAD_IN_OUT(Interpolation.pow2),
    CUBIC_IN(Interpolation.pow3In),
    CUBIC_OUT(Interpolation.pow3Out),
    CUBIC_IN_OUT(Interpolation.pow3),
    QUART_OUT(Interpolation.pow4Out),
    QUINT_OUT(Interpolation.pow5Out),
    SINE_IN(Interpolation.sineIn),
    SINE_IN_OUT(Interpolation.sine),
    BACK_IN(new Interpolation.SwingIn(1.70158f)),
    BACK_OUT(new Interpolation.SwingOut(1.70158f)),
    ELASTIC_OUT(Interpolation.elasticOut),
    BOUNCE_IN(Interpolation.bounceIn),
    BOUNCE_OUT(Interpolation.bounceOut);

    private final Interpolation curve;

    Easing(Interpolation curve) {
        this.curve = curve;
    }

    /** The eased fraction for the time fraction T (0 to 1). */
    public double apply(double t) {
        if (this == LINEAR) {
            return t;
        }
        return curve.apply((float) t);
    }

    /** The value at time fraction T between START and END. */
    public double apply(double start, double end, double t) {
        return start + (end - start) * apply(t);
    }
}
