package privabex.engine.client.sprite;

import java.io.Serializable;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

/**
 * Represents a sprite sheet which can be used to draw one or more animated sprites.
 */
public class Sprite {

    /** Number of frames in this Sprite. */
    private int frameCount;

    /** Total height of a single frame. */
    private int frameHeight;

    /** Total width of a single frame. */
    private int frameWidth;

    /** X origin of the first frame. */
    private int originX;

    /** Y origin of the first frame. */
    private int originY;

    /** Extra vertical offset added for each row of frames in the sheet. */
    private int rowStep;

    /** Number of pixels from previous frame. */
    private int spacing;

    /** Velocity profile of this sprite. */
    private SpriteVelocityProfile velocityProfile;

    /** Logic for drawing the sprite onto the given Canvas. */
    private SpriteRenderer renderer;

    /** Source image of the sprite sheet. */
    private PlatformBitmap asset;

    /** Stores if the sprite was created with an image unknown to the image manager. */
    private boolean invalid;

    /** Canvas used as source of the frames instead of an image. */
    private ICanvas canvas;

    /**
     * Holds the value already multiplied by the factor in setScale.
     */
    private float scale;

    /**
     * When non-null, frame regions come from this source instead of the grid arithmetic in
     * computeFrame.
     */
    private FrameSource frameSource;

    /**
     * Represents the flipping from left to right. Only needed when frameSource is non-null. Use {@link #setMirrored(boolean)} to set.
     */
    private boolean mirrored;

    /** Represents the multi-directional representation. Only needed when frameSource is non-null. Use {@link #setOrientation} to set. */
    private Orientation orientation;

    /**
     * One per sprite. It holds the arguments of the most recently deferred draw.
     */
    private PendingDraw pendingDraw;

    private RectangleMutable intersection = new RectangleMutable();
    private RectangleMutable frameBounds = new RectangleMutable();

    /**
     * Supplies per-frame regions, for example from an atlas, indexed by orientation and frame.
     */
    public static interface FrameSource
    {
        int getFrameCount();
        FrameRegion getFrame(Orientation orientation, int frameIndex);
    }

    /**
     * A trimmed region within the atlas, plus its offset inside the full frame.
     */
    public static interface FrameRegion
    {
        /** The X coordinate of the frame within the atlas. */
        int getX();

        /** The Y coordinate of the frame within the atlas. */
        int getY();

        /** The width of the frame. */
        int getWidth();

        /** The height of the frame. */
        int getHeight();

        /** The X offset from the unpadded original frame. */
        int getOffsetX();

        /** The Y offset from the unpadded original frame. */
        int getOffsetY();
    }

    /**
     * Mutable result of computeFrame. drawX and drawY are the target position plus the frame
     * offset. unmirroredOffsetX is non-zero only for mirrored frame-source frames.
     */
    public static class FrameGeometry
    {
        public int srcX;
        public int srcY;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int unmirroredOffsetX;
        public int drawX;
        public int drawY;
    }

    @Deprecated
    public Sprite() {
    }

    /**
     * Sprite constructor for a simple sprite sheet which will generate the frame count.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameWidth Width of a single sprite in the sheet.
     */
    public Sprite(PlatformBitmap asset, int frameWidth) {

        this(asset, frameWidth, null);
    }

    public Sprite(ICanvas canvas, int frameCount, int frameWidth, int frameHeight) {

        // The canvas is assigned after delegation. That is enough, because the renderer reads
        // owner.canvas only when drawing and the private constructor skips all asset checks for a
        // null asset.
        this(null, frameCount, frameWidth, frameHeight, 0, null, 1f, null);
        this.canvas = canvas;
    }

    /**
     * Creates a sprite backed by a canvas, using square frames sized by the smaller canvas dimension.
     * 
     * @param canvas Canvas to be used as source for spritesheet.
     */
    public Sprite(ICanvas canvas) {

        // Frames are square, with a side equal to the smaller canvas dimension. For example, a
        // 256x64 canvas gives 64 wide frames and a count of 4. A canvas taller than it is wide
        // gives a single frame. A zero-sized canvas throws ArithmeticException.
        this(canvas, canvas.getWidth() / (canvas.getWidth() >= canvas.getHeight() ? canvas.getHeight() : canvas.getWidth()),
                canvas.getWidth() >= canvas.getHeight() ? canvas.getHeight() : canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Constructor for a sprite sheet with square frames whose frames are provided by the given frame source.
     * 
     * @param asset Bitmap to be used as source for spritesheet.
     * @param frameSource Source of the frame regions.
     */
    public Sprite(PlatformBitmap asset, FrameSource frameSource) {

        // The square frame width only feeds the delegate's frame count. The frame-source branch
        // then overrides the dimensions with 100x100.
        this(asset, asset.getWidth() >= asset.getHeight() ? asset.getHeight() : asset.getWidth(), null, frameSource);
    }

    /**
     * Constructor for finding sprite sheet from square sprite element in source image.
     * 
     * @param asset Bitmap to be used as source for spritesheet.
     */
    public Sprite(PlatformBitmap asset) {

        this(asset, asset.getWidth() >= asset.getHeight() ? asset.getHeight() : asset.getWidth(), null);
    }

    /**
     * Constructor for finding sprite sheet from square sprite element in source image.
     * 
     * @param asset Bitmap to be used as source for spritesheet.
     * @param scale drawing scale factor.
     */
    public Sprite(PlatformBitmap asset, float scale) {

        // Frames are square and as tall as the image. The count drops any remainder, so a 300x64
        // image gives 4 frames. An image of height 0 throws ArithmeticException.
        this(asset, asset.getWidth() / asset.getHeight(), asset.getHeight(), asset.getHeight(), 0, null, scale, null);
    }

    /**
     * Sprite constructor for a simple sprite sheet.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameWidth Width of a single sprite in the sheet.
     * @param velocityProfile Object containing definitions to apply to sprite position incrementation rules.
     */
    public Sprite(PlatformBitmap asset, int frameWidth, SpriteVelocityProfile velocityProfile) {

        // The frame count is the asset width divided by frameWidth, rounded down. A frame width of
        // 0 (an image not loaded yet has no size) gives no frames; a character's sprite takes its
        // frames from its sprite atlas.
        this(asset, frameWidth == 0 ? 0 : asset.getWidth() / frameWidth, frameWidth, asset.getHeight(), 0, velocityProfile, 1f, null);
    }

    /**
     * Sprite constructor for a simple sprite sheet with a frame source.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameWidth Width of a single sprite in the sheet.
     * @param velocityProfile Object containing definitions to apply to sprite position incrementation rules.
     * @param frameSource Source of the frame regions.
     */
    public Sprite(PlatformBitmap asset, int frameWidth, SpriteVelocityProfile velocityProfile, FrameSource frameSource) {

        this(asset, asset.getWidth() / frameWidth, frameWidth, asset.getHeight(), 0, velocityProfile, 1f, frameSource);
    }

    /**
     * Sets the member variables for the sprite sheet.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameCount Number of sprites which make up the sprite sheet.
     * @param frameWidth Total width of a single frame.
     * @param frameHeight Total height of a single frame.
     * @param rowStep Number of pixels between frames.
     */
    public Sprite(PlatformBitmap asset, int frameCount, int frameWidth, int frameHeight, int rowStep) {

        this(asset, frameCount, frameWidth, frameHeight, rowStep, null);
    }

    /**
     * Sets the member variables for the sprite sheet.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameCount Number of sprites which make up the sprite sheet.
     * @param frameWidth Total width of a single frame.
     * @param frameHeight Total height of a single frame.
     * @param rowStep Number of pixels between frames.
     * @param scale drawing scale factor.
     */
    public Sprite(PlatformBitmap asset, int frameCount, int frameWidth, int frameHeight, int rowStep, float scale) {

        this(asset, frameCount, frameWidth, frameHeight, rowStep, null, scale, null);
    }

    /**
     * Sets the member variables for the sprite sheet.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameCount Number of sprites which make up the sprite sheet.
     * @param frameWidth Total width of a single frame.
     * @param frameHeight Total height of a single frame.
     * @param rowStep Number of pixels between frames.
     * @param velocityProfile Object containing definitions to apply to sprite position incrementation rules.
     */
    public Sprite(PlatformBitmap asset, int frameCount, int frameWidth, int frameHeight, int rowStep, SpriteVelocityProfile velocityProfile) {

        this(asset, frameCount, frameWidth, frameHeight, rowStep, velocityProfile, 1, null);
    }

    /**
     * Sets the member variables for the sprite sheet. Dimensions encoded in the image URL or given by a frame source take precedence over
     * the given ones.
     * 
     * @param asset Bitmap which will be reference to obtain source image for sprite sheet.
     * @param frameCount Number of sprites which make up the sprite sheet.
     * @param frameWidth Total width of a single frame.
     * @param frameHeight Total height of a single frame.
     * @param rowStep Number of pixels between frames.
     * @param velocityProfile Object containing definitions to apply to sprite position incrementation rules.
     * @param scale drawing scale factor.
     * @param frameSource Source of the frame regions, may be null.
     */
    private Sprite(PlatformBitmap asset, int frameCount, int frameWidth, int frameHeight, int rowStep, SpriteVelocityProfile velocityProfile,
            float scale, FrameSource frameSource) {

        this.asset = asset;

        String spriteUrl = new String();

        if (asset != null) {
            spriteUrl = asset.getPath();

            // An unmanaged asset is still fully set up. It is only flagged, so that it draws
            // immediately and reports loading as done.
            if (!MapScreen.getGameEngine().getImageManager().isManagedImage(asset)) {
                invalid = true;
                Log.debug(new String(new char[]{'i', 'n', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(97), 'l', 'i',
                        (char) Math.abs(122), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(112L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(105L), (char) Math.abs(116), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(119), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0), (char) Math.abs(32), 'u',
                        (char) Math.abs(110), (char) (int) Math.abs(109L), (char) Math.abs(97), 'n',
                        (char) (int) Math.abs(97L), 'g', (char) Math.abs(101), 'd', ' ', 'i',
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), 'g', (char) Math.abs(101),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(39.0)}) + asset.getPath()
                        + new String(new char[]{(char) (int) Math.abs(39.0)}));
            }
        }

        final boolean animated = spriteUrl.contains(new String(new char[]{'g', (char) Math.abs(102), (char) (int) Math.abs(120L), '/',
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L), 'r', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0)}))
                && !spriteUrl.contains(new String(new char[]{(char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
                (char) (int) Math.abs(120L), (char) Math.abs(47), 's', 'p', 'r', (char) (int) Math.abs(105L),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), 's', '_', (char) (int) Math.abs(109.0), 'u',
                (char) Math.abs(103), 's'}));
        // The marker must occur after the first character of the URL. A marker at index 0 is not
        // treated as a match.
        if (spriteUrl.indexOf(new String(new char[]{(char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0F),
                (char) (int) Math.abs(95.0F), 'w'})) > 0) {
            // dimensions and frame count are encoded in the file name
            String[] wt = spriteUrl.substring(spriteUrl.indexOf(new String(new char[]{(char) (int) Math.abs(95L),
                    (char) (int) Math.abs(95.0), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(119.0)})) + 3,
                    spriteUrl.lastIndexOf(46)).split(new String(new char[]{(char) (int) Math.abs(95L)}));
            // The parts are read in the order width, height, frame count. A non-numeric part
            // throws NumberFormatException, and fewer than three parts throw
            // ArrayIndexOutOfBoundsException.
            this.frameWidth = Integer.parseInt(wt[0].substring(1));
            this.frameHeight = Integer.parseInt(wt[1].substring(1));
            this.frameCount = Integer.parseInt(wt[2].substring(1));
        } else if (frameSource != null) {
            this.frameSource = frameSource;
            this.frameWidth = 100;
            this.frameHeight = 100;
            this.frameCount = frameSource.getFrameCount();
        } else if (animated && loadFrameSource(spriteUrl)) {
            this.frameWidth = 100;
            this.frameHeight = 100;
            this.frameCount = this.frameSource.getFrameCount();
        } else {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.frameCount = frameCount;
            // Only this branch records spacing. Sprites built from URL dimensions or a frame
            // source keep a spacing of 0.
            spacing = rowStep;
        }

        this.velocityProfile = velocityProfile;

        setScale(scale);

        renderer = new SpriteRenderer(this);

        pendingDraw = new PendingDraw(this);
    }

    /**
     * Compute the geometry for the specified drawing frame. This implementation should be free of allocations.
     * 
     * @return the given instance, or null if the frame lies outside the clip area
     */
    private FrameGeometry computeFrame(int frame, int x, int y, Rectangle clip, FrameGeometry instance) {

        instance.offsetX = 0;
        instance.offsetY = 0;
        instance.unmirroredOffsetX = 0;

        if (frameSource == null) {
            instance.width = getFrameWidth();
            instance.height = getFrameHeight();
            // Frames are laid out left to right, and the modulo wraps them onto the next row. For
            // example, with width 32, sheet width 128, frame 5 and no spacing or origin: 5 * 32 =
            // 160, and 160 % 128 = 32. The spacing is counted once more than the frame index, so
            // frame 0 already starts one spacing in.
            instance.srcX = originX + spacing * (frame + 1) + instance.width * frame;
            instance.srcX %= renderer.getSourceWidth();
            instance.srcY = originY + spacing;
            // The order of operations matters here. (width * frame) / sourceWidth is integer
            // division and gives the row index, which is then multiplied by the frame height. For
            // example, with width 32, height 48, sheet width 128 and frame 5: 160 / 128 = 1, so
            // srcY gains 48. Writing it as width * frame * height / sourceWidth would give 60
            // instead.
            instance.srcY += instance.width * frame / renderer.getSourceWidth() * instance.height;
            // This adds the rowStep field once per completed row. Only spacing, not this field, is
            // assigned by the constructors.
            instance.srcY += Math.floor((float) frame * instance.width / renderer.getSourceWidth()) * rowStep;
        } else {
            FrameRegion frm = frameSource.getFrame(orientation, frame);
            instance.width = frm.getWidth();

            instance.height = frm.getHeight();
            instance.srcX = frm.getX();
            instance.srcY = frm.getY();
            instance.offsetX = frm.getOffsetX();
            instance.offsetY = frm.getOffsetY();

            if (mirrored) {
                instance.unmirroredOffsetX = instance.offsetX;
                // The trimmed region is mirrored inside the full frame box. The box width is 100
                // for every frame-source sprite built by the constructor. For example, with
                // offsetX 10 and region width 30, the mirrored offsetX is 100 - 40 = 60. The
                // original value stays in unmirroredOffsetX.
                instance.offsetX = frameWidth - (frm.getOffsetX() + frm.getWidth());
            }

            if (MapScreen.getGameEngine().getPlatformName().equals(PlatformName.LIBGDX)) {
                // On LIBGDX the Y offset is measured from the bottom of the frame box instead of
                // the top. For example, with frameHeight 100, offsetY 5 and region height 40, the
                // offset becomes 55.
                instance.offsetY = frameHeight - (frm.getOffsetY() + frm.getHeight());
            }
        }

        instance.drawX = x + instance.offsetX;
        instance.drawY = y + instance.offsetY;

        if (clip != null) {
            // The frameBounds and intersection fields are reused on every call so that computing a
            // frame allocates nothing. Two overlapping calls on one sprite would therefore
            // overwrite each other's rectangles.
            final RectangleMutable cur = frameBounds;

            cur.setBounds(instance.drawX, instance.drawY, instance.width, instance.height);

            // A null result from the subtraction counts as no overlap with the clip, and the frame
            // is skipped entirely.
            if (RectangleUtil.rectangleSubtract(clip, cur, intersection) == null) {
                return null;
            }
        }
        return instance;
    }

    /**
     * Resolves the frame source from the atlas path contained in the image URL.
     * 
     * @param imageUrl URL of image file.
     * @return false if the image must not be looked up in an atlas
     */
    private boolean loadFrameSource(String imageUrl) {
        // Images outside the packed sprites folder are not in an atlas and fall through to the
        // plain grid layout in the constructor.
        if (imageUrl.indexOf(MapScreen.getImageManager().getSpritesDir()) < 0) return false;
        // The atlas path starts one character after the manager's base path, which skips its
        // separator, and ends before the last separator. The animation name is everything after
        // that separator.
        String atlasPath = imageUrl.substring(imageUrl.indexOf(MapScreen.getImageManager().getSpritesDir())
                + MapScreen.getImageManager().getSpritesDir().length() + 1,
                imageUrl.lastIndexOf(new String(new char[]{(char) (int) Math.abs(47.0F)})));
        String animationName = imageUrl.substring(imageUrl.lastIndexOf(new String(new char[]{(char) Math.abs(47)})) + 1);
        this.frameSource = MapScreen.getImageManager().getSpriteAtlas(atlasPath, animationName);
        return true;
    }

    private void initDimensions() {
        // Frame-source and canvas-backed sprites keep their dimensions from construction. Past
        // this point, asset must be non-null.
        if (frameSource != null || canvas != null) return;
        if (frameWidth != 1) {
            // The frame count is derived only when it is still 0 and the frame width is greater
            // than 1. An asset exactly one pixel wide is never split.
            if (frameWidth <= 1 || frameCount != 0 || asset.getWidth() == 1) return;
            frameCount = asset.getWidth() / frameWidth;
            return;
        } else if (asset.getWidth() == 1) return;
        // A frame width of 1 means square frames as tall as the asset. For example, a 256x64 asset
        // gives 64x64 frames and 4 frames in total.
        frameWidth = frameHeight = asset.getHeight();
        frameCount = asset.getWidth() / frameWidth;
    }

    public void drawClipped(ICanvas context, int x, int y, Rectangle clip, SpriteInstance.FramePointer frame) {
        render(context, x, y, clip, frame, 1, -1, null, -1);
    }

    void render(ICanvas context, int x, int y, Rectangle clip, SpriteInstance.FramePointer frame, float scale, double rotation,
            String glowColor, double glowRadius) {

        // The draw happens immediately when the sprite is invalid, canvas-backed, or its asset is
        // not lazily loaded. In every other case it waits for the image manager's callback.
        if (invalid || canvas != null || asset.getEntry().isNotSwappable()) {
            pendingDraw.drawNow(context, x, y, clip, frame, scale, rotation, glowColor, glowRadius, renderer);
        } else {
            // Only one deferred draw is kept per sprite. A second defer before the image arrives
            // replaces the first, and only the last one is drawn when loading completes. loadImage
            // is also requested again on every deferred render.
            pendingDraw.defer(context, x, y, clip, frame, scale, rotation, glowColor, glowRadius);
            MapScreen.getGameEngine().getImageManager().onReady(asset, pendingDraw);
        }
    }

    /**
     * Draw the sprite on the canvas.
     * 
     * @param context Canvas to use for drawing.
     * @param x Horizontal location to draw the sprite.
     * @param y Vertical location to draw the sprite.
     * @param frame Value indicating which frame of the sprite sheet to draw.
     */
    public void draw(ICanvas context, int x, int y, SpriteInstance.FramePointer frame) {

        drawClipped(context, x, y, null, frame);
    }

    public FrameSource getFrameSource() {
        return frameSource;
    }

    /**
     * Gets the total height of a single sprite.
     * 
     * @return frameHeight Total height of a single sprite.
     */
    public int getFrameHeight() {
        // This getter can change state, because it may fill in frame dimensions on first use.
        initDimensions();
        return frameHeight;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Gets the total width of a single sprite.
     * 
     * @return frameWidth Total width of a single sprite.
     */
    public int getFrameWidth() {
        initDimensions();
        return frameWidth;
    }

    /**
     * Gets the total number of sprites in the sheet.
     * 
     * @return frameCount Number of sprites in the sheet.
     */
    public int getFrameCount() {
        initDimensions();
        return frameCount;
    }

    /**
     * Gets the bitmap from which the sprite sheet was generated.
     * 
     * @return Bitmap from which the sprite was generated.
     */
    public PlatformBitmap getAsset() {
        if (asset == null && canvas != null) throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(67L),
                (char) (int) Math.abs(97.0F), 'n', 'n', (char) (int) Math.abs(111L), 't',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'a', 'l', (char) (int) Math.abs(108L),
                ' ', (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F), (char) Math.abs(116),
                (char) (int) Math.abs(73L), (char) Math.abs(109), 'a', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(101.0), (char) Math.abs(40), ')', (char) (int) Math.abs(32.0), 'f',
                (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0), 'a',
                (char) Math.abs(110), 'v', (char) Math.abs(97), 's', (char) (int) Math.abs(32.0), 'b',
                (char) Math.abs(97), (char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(101.0),
                'd', ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L), 'r', (char) Math.abs(105), 't',
                'e'}));
        return asset;
    }

    SpriteVelocityProfile getVelocityProfile() {
        return velocityProfile;
    }

    boolean isAnimated() {
        // A frame width still at 1 after initDimensions, which happens only for assets one pixel
        // wide, counts as not animated.
        return getFrameWidth() > 1;
    }

    /**
     * Loads the required image to draw the sprite.
     * 
     * @param callback a callback function to be performed when the sprite is loaded, may be null
     * @return true if the sprite is invalid, otherwise the result of the image manager's load request
     */
    public boolean loadWithCallback(final Callback callback) {

        // An unmanaged image is never loaded. The callback runs synchronously and true is
        // returned.
        if (invalid) {
            Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(112.0),
                    'r', 'i', 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(79.0F), (char) (int) Math.abs(110.0), 'I', (char) (int) Math.abs(109L), 'a',
                    'g', (char) (int) Math.abs(101L), 'R', (char) (int) Math.abs(101.0), (char) Math.abs(97), 'd', 'y',
                    ' ', (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114L), ' ',
                    (char) (int) Math.abs(117.0F), 'n', 'm', 'a', (char) Math.abs(110), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(103L), (char) Math.abs(101), (char) (int) Math.abs(100.0), ' ', 'i',
                    (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(103), 'e'}));
            if (callback != null) {
                callback.perform();
            }
            return true;
        }
        // A canvas-backed sprite without an asset has nothing to load and is rejected.
        if (canvas != null && asset == null) throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(67.0F),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) Math.abs(110),
                (char) (int) Math.abs(111L), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(108),
                (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                (char) Math.abs(73), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L), 'g',
                (char) (int) Math.abs(101.0), 'R', 'e', 'a', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(121L), (char) (int) Math.abs(40L), (char) Math.abs(41), ' ', 'f', 'o',
                (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), (char) Math.abs(97),
                'n', (char) (int) Math.abs(118.0), 'a', 's', ' ', (char) (int) Math.abs(98.0),
                (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) Math.abs(107),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0F), (char) Math.abs(105),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0)}));
        // A null callback is passed as a null listener instead of as a listener that does nothing.
        return MapScreen.getGameEngine().getImageManager().onReady(asset, callback == null ? null : new ImageManager.ImageLoadCallback() {

            @Override
            public void onImageLoaded(PlatformBitmap bitmap) {
                if (callback != null) {
                    callback.perform();
                }
            }
        });
    }

    /**
     * Returns a String representation of the Sprite object.
     * 
     * @return Sprite contents, as a formatted String.
     */
    @Override
    public String toString() {
        if (canvas != null) {
            StringBuilder b = new StringBuilder();
            b.append(new String(new char[]{(char) (int) Math.abs(99L), 'a', 'n', 'v', (char) (int) Math.abs(97L),
                    's', ' '}));
            b.append(canvas.getWidth());
            b.append(new String(new char[]{(char) (int) Math.abs(120.0)}));
            b.append(canvas.getHeight());
            return b.toString();
        }
        StringBuilder b = new StringBuilder();
        b.append(new String(new char[]{(char) Math.abs(105), (char) (int) Math.abs(109L), 'a',
                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(61.0F), (char) Math.abs(32)}));
        b.append(asset);
        return b.toString();
    }

    /**
     * True when the image can be drawn: an invalid or canvas-backed sprite has nothing to load.
     */
    public boolean isLoaded() {
        return invalid || canvas != null || asset.isLoaded();
    }

    /**
     * True while the image manager still loads the image (it queues the load when none is
     * pending), so the frame is held back.
     */
    public boolean isLoading() {
        return asset != null && MapScreen.getGameEngine().getImageManager().swap(asset.getPath());
    }

    /**
     * Multiplies the playback speed (the scale the frame pointer steps by) by the factor.
     */
    public void scaleSpeed(float factor) {
        this.scale *= factor;
    }

    /** Unloads the image. */
    public void unload() {
        // Images the ImageManager marks as permanent stay loaded.
        if (asset != null && !asset.getEntry().isNotSwappable()) {
            MapScreen.getGameEngine().getImageManager().disposeImage(asset);
        }
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public void setScale(float newValue) {
        // The stored scale is the given value times a fixed factor, so getScale() does not return
        // what was passed in. For example, setScale(1f) stores about 0.448 and setScale(2f) about
        // 0.896.
        this.scale = newValue * 0.44802865F;
    }

    public Sprite setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        return this;
    }

    public Sprite setOrientation(Orientation orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isCacheable() {
        // Canvas-backed sprites are never cacheable; a swappable image is until it is loaded.
        return (canvas != null ? false : !asset.getEntry().isNotSwappable() && !asset.isLoaded());
    }

    /**
     * Describes the velocity profile for an individual sprite.
     */
    public static class SpriteVelocityProfile implements Serializable {

        /** Indicates the serial version (for compartibility) */
        private static final long serialVersionUID = 1L;

        /** The maximum number of pixels along the x axis to be traversed per animation play. */
        private Float xVelocityMax;

        /** The maximum number of pixels along the y axis to be traversed per animation play. */
        private Float yVelocityMax;

        /**
         * The point in the animation progression, expressed as a percentage, at which velocity will begin to be imparted on the sprite.
         */
        private Integer startpointPercent;

        /**
         * The point in the animation progression, as a percentage, at which velocity ends.
         */
        private Integer endpointPercent;

        /**
         * Whether the velocity decreases over the animation.
         */
        private boolean decreasingVelocity;

        @Deprecated
        public SpriteVelocityProfile() {

        }

        /**
         * Initializes the sprite velocity profile object.
         * 
         * @param xVelocityMax The maximum number of pixels along the x axis to be traversed per animation play.
         * @param yVelocityMax The maximum number of pixels along the y axis to be traversed per animation play.
         * @param startpointPercent The point in the animation progression, expressed as a percentage, at which velocity will begin to be
         *            imparted on the sprite.
         * @param endpointPercent The point in the animation progression, expressed as a percentage, at which velocity ends.
         * @param decreasingVelocity indicates whether the velocity is decreasing
         */
        public SpriteVelocityProfile(Float xVelocityMax, Float yVelocityMax, int startpointPercent, int endpointPercent, boolean decreasingVelocity) {

            this.xVelocityMax = xVelocityMax;
            this.yVelocityMax = yVelocityMax;

            this.startpointPercent = startpointPercent;
            this.endpointPercent = endpointPercent;

            this.decreasingVelocity = decreasingVelocity;
        }

        /**
         * @return the endpointPercent
         */
        public Integer getEndpointPercent() {
            return endpointPercent;
        }

        /**
         * @return the startpointPercent
         */
        public Integer getStartpointPercent() {
            return startpointPercent;
        }

        /**
         * @return the xVelocityMax
         */
        public Float getXVelocityMax() {
            return xVelocityMax;
        }

        /**
         * @return the yVelocityMax
         */
        public Float getYVelocityMax() {
            return yVelocityMax;
        }

        /**
         * @return the decreasingVelocity
         */
        public boolean isDecreasingVelocity() {
            return decreasingVelocity;
        }
    }

    /**
     * Draws a region from either the owner's asset or its canvas. The canvas takes precedence when
     * set.
     */
    private static class SpriteRenderer {

        private Sprite owner;

        public SpriteRenderer(Sprite owner) {
            this.owner = owner;
        }

        /**
         * @param canvas target canvas
         * @param frameX x of the frame within the source
         * @param frameY y of the frame within the source
         * @param frameWidth width of the frame
         * @param frameHeight height of the frame
         * @param px target x
         * @param py target y
         * @param clip in case part of the image is cut off by the canvas viewport
         * @param scale drawing scale factor
         * @param rotation passed on to the drawer
         * @param mirrored whether the frame is flipped horizontally
         */
        public void draw(ICanvas canvas, int frameX, int frameY, int frameWidth, int frameHeight, int px, int py, Rectangle clip, float scale,
                double rotation, boolean mirrored) {

            if (owner.canvas == null) {
                // The scale is passed to the drawer multiplied by 100 for both axes. For example,
                // 0.5 is passed as 50.
                CanvasDrawer.drawBitmapFlipped(owner.asset, canvas, px, py, frameX, frameY, frameWidth, frameHeight, clip, scale * 100,
                        scale * 100, rotation, mirrored, false);
            } else {
                CanvasDrawer.drawCanvasRegionFlipped(owner.canvas, canvas, px, py, frameX, frameY, frameWidth, frameHeight, clip, scale * 100,
                        scale * 100, rotation, mirrored, false);
            }
        }

        public int getSourceHeight() {
            return owner.canvas != null ? owner.canvas.getHeight() : owner.asset.getHeight();
        }

        public int getSourceWidth() {
            return owner.canvas != null ? owner.canvas.getWidth() : owner.asset.getWidth();
        }

        @Override
        public String toString() {
            if (owner.canvas != null) {
                StringBuilder b = new StringBuilder();
                b.append(new String(new char[]{(char) Math.abs(99), 'a', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(118L), 'a', 's', (char) (int) Math.abs(32L)}));
                b.append(owner.canvas.getWidth());
                b.append(new String(new char[]{(char) (int) Math.abs(120L)}));
                b.append(owner.canvas.getHeight());
                return b.toString();
            }
            StringBuilder b = new StringBuilder();
            b.append(new String(new char[]{'i', (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), 'g',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(32), '=', (char) Math.abs(32)}));
            b.append(owner.asset);
            return b.toString();
        }
    }

    /**
     * Performs draws immediately or replays the last deferred draw once the image has loaded. All
     * calls share the single geometry instance.
     */
    private static class PendingDraw implements ImageManager.ImageLoadCallback {

        private Sprite owner;

        public PendingDraw(Sprite owner) {
            this.owner = owner;
        }

        ICanvas canvas;
        int drawX;
        int drawY;
        Rectangle clip;
        SpriteInstance.FramePointer pointer;
        float scale;
        double rotation;
        String tint;
        double glowAmount;
        private FrameGeometry geometry = new FrameGeometry();

        @Override
        public void onImageLoaded(PlatformBitmap asset) {
            // This replays onto the canvas captured by defer, using the stored arguments.
            drawNow(canvas, drawX, drawY, clip, pointer, scale, rotation, tint, glowAmount, owner.renderer);
        }

        void drawNow(ICanvas context, int x, int y, Rectangle clip, SpriteInstance.FramePointer frame, float scale, double rotation,
                String glowColor, double glowRadius, SpriteRenderer renderer) {

            x = Math.round(x);
            y = Math.round(y);

            // The -1 sentinel from drawClipped, and any other non-positive rotation, becomes 1.0
            // before it reaches the drawer.
            rotation = rotation > 0.0f ? rotation : 1.0f; // no 0 allowed
            // A negative radius such as the -1 sentinel becomes 0, which disables the glow passes
            // below.
            glowRadius = glowRadius > 0.0f ? glowRadius : 0.0f; // no -1 allowed

            // A missing frame pointer draws frame 0.
            if (owner.computeFrame(frame == null ? 0 : frame.getFrame(), x, y, clip, geometry) == null) return; // frame is outside clip area

            int px = geometry.srcX;
            // Degenerate regions are skipped rather than passed to the drawer.
            if (geometry.width <= 0 || geometry.height <= 0) return;
            // Regions that lie entirely left of or above the sheet origin are skipped.
            if (geometry.srcX + geometry.width <= 0 || geometry.srcY + geometry.height <= 0) return;

            try {
                if (owner.mirrored) {
                    int m = renderer.getSourceWidth();
                    // When mirrored, the source x is measured from the right edge of the whole
                    // sheet. For example, with a 256 wide sheet, srcX 32 and width 64, px is 256 -
                    // 96 = 160.
                    px = m - (geometry.srcX + geometry.width);
                }
                renderer.draw(context, px, geometry.srcY, geometry.width, geometry.height, geometry.drawX, geometry.drawY, clip, scale, rotation,
                        owner.mirrored);

                if (glowColor != null && glowRadius > 0.0) {
                    String oldComposite = context.getCompositeOperation();
                    context.setCompositeOperation(ICanvas.Composite.LIGHTER);
                    // Each glow step is one extra additive redraw of the same region. For example,
                    // a radius of 0.3 gives round(3.0) = 3 passes, and a radius of 0.04 gives
                    // none.
                    int steps = (int) Math.round(glowRadius * 10);

                    for (int i = 0; i < steps; i++) {
                        renderer.draw(context, px, geometry.srcY, geometry.width, geometry.height, geometry.drawX, geometry.drawY, clip, scale, 0.5f,
                                owner.mirrored);
                    }

                    // The previous composite is restored only when every glow pass completes. An
                    // exception skips this line.
                    context.setGlobalCompositeOperation(oldComposite);
                }
            } catch (Throwable ex) {

                // Any Throwable, including Errors, is rethrown as a RuntimeException. Its message
                // carries the frame geometry, scale, source and canvas sizes, the renderer,
                // mirroring and rotation, and the cause is kept.
                throw new RuntimeException(new String(new char[]{(char) Math.abs(69), (char) Math.abs(114),
                        (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(114L), ' ', 'd',
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(114L), 'i',
                        (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32L), 's',
                        (char) (int) Math.abs(112.0F), 'r', 'i', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101.0), ' ', 'd', 'r', (char) (int) Math.abs(97L), 'w',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                        (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(40L),
                        (char) (int) Math.abs(115.0F), 'x', '='}) + geometry.srcX
                        + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0F), (char) Math.abs(121), (char) Math.abs(61)}) + geometry.srcY
                        + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32),
                        (char) (int) Math.abs(119L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(116L), 'h', '='}) + geometry.width
                        + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                        'h', (char) (int) Math.abs(101.0), (char) (int) Math.abs(105.0), 'g',
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(61)})
                        + geometry.height + new String(new char[]{',', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(120.0),
                        (char) (int) Math.abs(61.0F)}) + geometry.drawX
                        + new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) Math.abs(100),
                        'y', (char) (int) Math.abs(61.0)}) + geometry.drawY
                        + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(61.0)}) + scale
                        + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F), 'a', 'g',
                        (char) Math.abs(101), ' ', (char) (int) Math.abs(119L), (char) Math.abs(105),
                        (char) (int) Math.abs(100.0), 't', 'h', (char) (int) Math.abs(61.0)}) + renderer.getSourceWidth()
                        + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0), (char) Math.abs(97),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0), 't',
                        (char) (int) Math.abs(61.0)}) + renderer.getSourceHeight()
                        + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
                        'i', (char) Math.abs(109), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(111L), 'b', (char) (int) Math.abs(106.0F), 'e',
                        (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) Math.abs(61)}) + renderer
                        + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), 'i',
                        (char) (int) Math.abs(111.0F), 'n', ' ', (char) Math.abs(99),
                        (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0F),
                        (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(61), (char) (int) Math.abs(32L)})
                        + context.getWidth() + new String(new char[]{(char) (int) Math.abs(47L)})
                        + context.getHeight() + new String(new char[]{(char) (int) Math.abs(44.0), ' ', 'm',
                        'i', (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(114.0F), '='}) + owner.mirrored
                        + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(44.0F),
                        (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(112.0), 'a',
                        (char) (int) Math.abs(99.0), (char) Math.abs(105), 't',
                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(61.0F), ' '}) + rotation,
                        ex);
            }

        }

        /**
         * This only stores the arguments. Drawing happens in onImageLoaded.
         */
        void defer(ICanvas context, int x, int y, Rectangle clip, SpriteInstance.FramePointer frame, float scale, double rotation,
                String glowColor, double glowRadius) {

            this.canvas = context;
            this.drawX = x;
            this.drawY = y;
            this.clip = clip;
            this.pointer = frame;
            this.scale = scale;
            this.rotation = rotation;
            this.tint = glowColor;
            this.glowAmount = glowRadius;
        }

    }

}
