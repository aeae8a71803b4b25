/*
 * Defines ten shared parameter sets, built once in the static initializer when the class is first
 * initialized. Each set starts from the field defaults and overrides only some of them. The fields
 * are public and not final, so a change made through one reference is seen by every caller that
 * reads the same preset.
 */
package privabex.engine.client.domain.entity;

public class MotionPreset {
    /**
     * These hold null until class initialization; the static block assigns all ten before any
     * outside code can read them.
     */
    public static MotionPreset presetSmall;
    public static MotionPreset presetMedium;
    public static MotionPreset presetLarge;
    public static MotionPreset presetHuge;
    public static MotionPreset presetFlat;
    public static MotionPreset presetMax;
    public static MotionPreset presetShort;
    public static MotionPreset presetNarrow;
    public static MotionPreset presetCompact;
    public static MotionPreset presetWide;

    /**
     * These three start at zero, and every preset in the static block sets all three.
     */
    public float originX, originY, radius;
    /**
     * Presets that skip a field keep these defaults; presetFlat and presetMax, for example, keep
     * attack 0.5 and gain 1.
     */
    public float attack = 0.5f;
    public float release = 0.25f;
    public float speed = 1f;
    public float damping = 0.5f;
    public float gain = 1f;
    public float offset = 0f;
    /**
     * No preset assigns lifetime or release, so each of the ten keeps 200 and 0.25.
     */
    public int lifetime = 200;
    static {
        presetSmall = new MotionPreset();
        presetSmall.originX = 12;
        presetSmall.originY = -6;
        presetSmall.radius = 12;
        presetSmall.attack = 0.14f;
        presetSmall.speed = 1.2f;
        presetSmall.damping = 0.5f;
        presetSmall.gain = 1f;

        // Only presetCompact and presetNarrow set offset, both to 0.5, and both lower gain below
        // the default of 1.
        presetCompact = new MotionPreset();
        presetCompact.originX = 9;
        presetCompact.originY = -4;
        presetCompact.radius = 11;
        presetCompact.attack = 0.4f;
        presetCompact.speed = 1.8f;
        presetCompact.damping = 0.6f;
        presetCompact.gain = 0.5f;
        presetCompact.offset = 0.5f;

        presetMedium = new MotionPreset();
        presetMedium.originX = 17;
        presetMedium.originY = -8;
        presetMedium.radius = 15;
        presetMedium.attack = 0.2f;
        presetMedium.speed = 1.3f;
        presetMedium.damping = 0.5f;
        presetMedium.gain = 1f;

        presetLarge = new MotionPreset();
        presetLarge.originX = 23;
        presetLarge.originY = -10;
        presetLarge.radius = 22;
        presetLarge.attack = 0.23f;
        presetLarge.speed = 0.9f;
        presetLarge.damping = 0.5f;
        presetLarge.gain = 1f;

        presetNarrow = new MotionPreset();
        presetNarrow.originX = 13;
        presetNarrow.originY = -9;
        presetNarrow.radius = 10;
        presetNarrow.attack = 0.3f;
        presetNarrow.speed = 1.7f;
        presetNarrow.damping = 0.5f;
        presetNarrow.gain = 0.25f;
        presetNarrow.offset = 0.5f;

        presetWide = new MotionPreset();
        presetWide.originX = 30;
        presetWide.originY = -10;
        presetWide.radius = 30;
        presetWide.attack = 0.4f;
        presetWide.speed = 0.6f;
        presetWide.damping = 0.45f;
        presetWide.gain = 1f;

        presetHuge = new MotionPreset();
        presetHuge.originX = 40;
        presetHuge.originY = -15;
        presetHuge.radius = 40;
        presetHuge.attack = 0.7f;
        presetHuge.speed = 0.35f;
        presetHuge.damping = 0.4f;
        presetHuge.gain = 1f;

        // presetShort sets neither gain nor offset, so it keeps 1 and 0.
        presetShort = new MotionPreset();
        presetShort.originX = 12;
        presetShort.originY = -6;
        presetShort.radius = 15;
        presetShort.attack = 0.15f;
        presetShort.speed = 1.2f;
        presetShort.damping = 0.5f;

        presetFlat = new MotionPreset();
        presetFlat.originX = 17;
        presetFlat.originY = -5;
        presetFlat.radius = 13;
        presetFlat.speed = 1.85f;
        presetFlat.damping = 0.7f;

        // presetMax sets no attack, so it keeps the default 0.5.
        presetMax = new MotionPreset();
        presetMax.originX = 45;
        presetMax.originY = -15;
        presetMax.radius = 40;
        presetMax.speed = 0.35f;
        presetMax.damping = 0.35f;
    }

}
