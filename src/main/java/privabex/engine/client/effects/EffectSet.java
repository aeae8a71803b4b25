/*
 * Groups one ObjectiveBadge, one BounceImage and one PulseSpinner behind plain getters and
 * setters. Each field stays null until its setter is called.
 */
package privabex.engine.client.effects;

/**
 * Simple holder for the effect drawables.
 */
public class EffectSet {
    private ObjectiveBadge overlay;
    private BounceImage bounce;
    private PulseSpinner spinner;

    public ObjectiveBadge getOverlay() { return overlay; }
    public BounceImage getBounce() { return bounce; }
    public PulseSpinner getSpinner() { return spinner; }
    public void setOverlay(ObjectiveBadge overlay) { this.overlay = overlay; }
    public void setBounce(BounceImage bounce) { this.bounce = bounce; }
    public void setSpinner(PulseSpinner spinner) { this.spinner = spinner; }
}
