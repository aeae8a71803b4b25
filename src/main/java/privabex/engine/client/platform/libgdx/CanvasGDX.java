/*
 * Implements the canvas drawing interface on libGDX, turning path, shape, text, image and pixel
 * calls into ShapeRenderer, SpriteBatch and raw OpenGL work. An off-screen canvas draws into a
 * frame buffer that is created on first use and bound and unbound around each operation. An
 * on-screen canvas draws to the current target with a y-down projection. Drawing state (matrices,
 * colors, alpha, font, clip, composite) lives in a Settings object that save and restore push and
 * pop. A clip is only recorded by clip and reaches the GPU at the next draw through applyClip, as
 * a scissor box for a single rectangle and as a depth-buffer stamp otherwise. Fonts and shaders
 * are cached statically across canvases and rebuilt after a graphics context loss.
 */
package privabex.engine.client.platform.libgdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.bezier.BezierCurve;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.general.CanvasRestoreEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ICanvasAbstract;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.color.ColorParser;

public class CanvasGDX extends ICanvasAbstract{

    /**
     * Every canvas constructed and not yet released, so context-loss recovery and disposeShaders
     * can reach their frame buffers and states; access goes through the list's own monitor.
     */
    private static List<CanvasGDX> liveCanvases = new ArrayList<CanvasGDX>();
    /**
     * Loaded fonts keyed by font name and shared by all canvases; setFont, getDefaultFont and
     * reloadStateResources fill it, and restoreAfterContextLoss empties it.
     */
    private static Map<String, BitmapFontPrivabex> fontCache = new HashMap<String, BitmapFontPrivabex>();
    /**
     * Opaque black, the base color that gradient and pattern fill styles report.
     */
    private static Color defaultColor = new Color(0f, 0f, 0f, 1f);

    /**
     * Creates a canvas with a depth buffer and the platform's pixel format.
     */
    public CanvasGDX(int width, int height, boolean onScreen) {
        this(width, height, onScreen, false, false);
    }

    /**
     * Off-screen canvases get their frame buffer only on first use. rgba8888 forces that format,
     * otherwise the platform picks one, and any format other than RGBA8888 or RGBA4444 is refused
     * before the canvas is registered.
     */
    public CanvasGDX(int width, int height, boolean onScreen, boolean noDepthBuffer, boolean rgba8888) {
        this.onScreen = onScreen;
        this.noDepthBuffer = noDepthBuffer;
        this.pixelFormat = rgba8888 ?
            Pixmap.Format.RGBA8888
            : ((PlatformLibGDX) PrivabexEngineCore.getPlatform()).getPixelFormat();

        if(!Pixmap.Format.RGBA8888.equals(pixelFormat)
                && !Pixmap.Format.RGBA4444.equals(pixelFormat)) {
            throw new UnsupportedOperationException("Unsupported format " + pixelFormat);
        }

        // Sizes below 1 are raised to 1, so a 0 by 0 request yields a 1 by 1 canvas.
        setCanvasSize(Math.max(1, width), Math.max(1, height));
        // Registration comes last, so a canvas whose constructor threw is never tracked as live.
        synchronized(liveCanvases) { liveCanvases.add(this); }
    }
    private int width;
    private int height;
    /**
     * Created by getFrameBuffer for off-screen canvases and set back to null by resize and
     * releaseFrameBuffer; it stays null for on-screen canvases.
     */
    private PlatformLibGDX.PrivabexEngineFrameBuffer frameBuffer;
    /**
     * Chooses between drawing into the frame buffer and drawing to the current target, and also
     * picks the y direction of the projection, the shader handling and straight or premultiplied
     * blending.
     */
    private boolean onScreen;
    /**
     * Closed shapes of the current path, cleared by beginPath; stroke, fill and clip read it.
     */
    private List<ShapeOperation> pathOperations = new ArrayList<>();
    /**
     * Polygon still receiving points; closePath moves it into pathOperations and sets this to
     * null.
     */
    private ShapeOperation.Polygon currentPath;
    /**
     * Image data handed out by createImageData and not yet put back; releaseFrameBuffer drops
     * their bytes.
     */
    private List<ImageDataGDX> imageDataList = new ArrayList<>();
    private Pixmap.Format pixelFormat;
    /**
     * Drawing state in effect; save pushes this very object onto savedStates and continues with a
     * copy.
     */
    private Settings state = new Settings();
    private List<Settings> savedStates = new ArrayList<>();
    /**
     * Reused by getTextWidth and getTextHeight to measure text at the font's current scale.
     */
    private GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * Compiled on first request, shared by all canvases and set back to null by
     * restoreAfterContextLoss.
     */
    private static ShaderProgram fontShader, pmaFontShader, outlineFontShader, pmaOutlineShader, gradientFontShader, plainShader;
    /**
     * Depth-stamps the clip shapes that closePath did not mark as inner; renderWithDepthMask runs
     * it as its first action.
     */
    private VoidCallback clipFillAction = new VoidCallback() {
        @Override
        public void perform() {
            getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
            for(ShapeOperation shape : state.clippingPath) {
                if(!shape.innerShape) shape.render(getShapeRenderer());
            }
            getShapeRenderer().end();
        }
    };

    /**
     * Draws the shapes marked as inside an earlier shape; renderWithDepthMask runs it as its
     * second pass so these shapes cut holes in the stamp made by clipFillAction.
     */
    private VoidCallback clipInnerAction = new VoidCallback() {
        @Override
        public void perform() {
            getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
            for(ShapeOperation shape : state.clippingPath) {
                if(shape.innerShape) shape.render(getShapeRenderer());
            }
            getShapeRenderer().end();
        }
    };
    private boolean noDepthBuffer;
	/**
	 * Last array returned by getTransformArray, reused while the matrix entries stay the same.
	 */
	private float[] cachedTransform;
	/**
	 * Set by doRelease; afterwards getFrameBuffer and setGlobalAlpha throw, while image and canvas
	 * draws are logged and skipped.
	 */
	private boolean released2;
	/**
	 * Separate instance built by getDefaultFont at a fixed size, so scaling it does not touch the
	 * cached font that canvases use.
	 */
	private static BitmapFont defaultFont;

    /**
     * Wraps a cached BitmapFont together with the metrics it had when loaded, so each text draw
     * can undo earlier scaling, and holds per-font caches of baseline offsets and of the color
     * last given to the font.
     */
    private static class BitmapFontPrivabex {

        String fontName;
        BitmapFont font;

        private final float lineHeight;
        private final float spaceWidth;
        private final float xHeight;
        private final float capHeight;
        private final float ascent;
        private final float descent;
        private final float down;
        private final float scaleX;
        private final float scaleY;
        private final float padBottom;
        private final float padLeft;
        private final float padRight;
        private final float padTop;

        /**
         * Snapshots the font data's metrics; reset writes these back before every text draw.
         */
        public BitmapFontPrivabex(String fontName, BitmapFont font) {
            this.fontName = fontName;
            this.font = font;
            BitmapFont.BitmapFontData data = font.getData();

            lineHeight = data.lineHeight;
            spaceWidth = data.spaceXadvance;
            xHeight = data.xHeight ;
            capHeight = data.capHeight;
            ascent = data.ascent;
            descent = data.descent;
            down = data.down;
            scaleX = data.scaleX;
            scaleY = data.scaleY;
            padBottom = data.padBottom;
            padLeft= data.padLeft;
            padRight = data.padRight;
            padTop = data.padTop;
        }

        /**
         * Baseline offsets in pixels computed by drawTextInternal, one entry per baseline value,
         * null included.
         */
        Map<ICanvas.TextBaseline, Integer> baselineOffsets = new HashMap<>();

        /**
         * Alpha and fill style last passed to the font's setColor, letting drawTextInternal skip
         * repeated color changes.
         */
        double fontCurrentAlphaLast;

        FillStyle fontCurrentFillStyleLast;
        /**
         * Puts the loaded metrics back so the following setScale starts from the unscaled font;
         * libGDX's setScale derives its factor from the current scale, so without this each draw
         * would compound on the last one.
         */
        void reset() {
            BitmapFont.BitmapFontData data = font.getData();
            data.lineHeight = lineHeight;
            data.spaceXadvance = spaceWidth;
            data.xHeight = xHeight;
            data.capHeight = capHeight;
            data.ascent = ascent;
            data.descent = descent;
            data.down = down;
            data.scaleX = scaleX;
            data.scaleY = scaleY;
            data.padBottom = padBottom;
            data.padLeft = padLeft;
            data.padRight = padRight;
            data.padTop = padTop;
        }
    }

    /**
     * One level of the save stack: matrices, colors, alpha, font, clip, shadow, composite and the
     * shader the sprite batch should use.
     */
    private static class Settings {
        /**
         * Set by setCanvasSize and changed in place by scale, rotate and translate.
         */
        Matrix4 projectionMatrix;
        /**
         * Kept apart from the projection; replaced by setTransform and compared with the identity
         * by hasIdentityTransform.
         */
        Affine2 transformMatrix = new Affine2(Settings.transformMatrixDefault);

        /**
         * Opaque black until a fill color or style is set.
         */
        FillStyle fillStyle  = new FillStyleColor(new float[] {0f, 0f, 0f, 1f});

        /**
         * RGBA in the 0 to 1 range; setGlobalAlpha overwrites index 3.
         */
        float[] strokeColor = new float[]{0, 0, 0, 1f};
        /**
         * Whole pixels; setLineWidth truncates, so 1.9 becomes 1.
         */
        int lineWidth = 1;
        double globalAlpha = 1;
        private ICanvas.Composite globalCompositeOperation = ICanvas.Composite.SOURCE_OVER;
        /**
         * Shader that obtainSpriteBatch puts on the batch for off-screen canvases; text drawing
         * swaps it and then sets it back to the plain shader.
         */
        private ShaderProgram spriteBatchShader = getPlainShader();

        public Settings() {

        }

        BitmapFontPrivabex fontCurrent;
        int fontCurrentSize;
        /**
         * Null is handled like the default baseline in drawTextInternal and gets its own cached
         * offset.
         */
        ICanvas.TextBaseline fontCurrentBaseline;
        /**
         * Shapes recorded by clip, null while no clip has been set.
         */
        List<ShapeOperation> clippingPath;
        /**
         * The clip list that applyClip last put on the GPU; applyClip compares it with
         * clippingPath to avoid redoing the work, and resetClip and clearRectWithColor set it to
         * null to force a redo.
         */
        List<ShapeOperation> clippingPathCurrentlyApplied;

        /**
         * RGBA of the text shadow; a shadow is drawn only when this is set with alpha above 0.
         */
        private float[] shadowColor;

        /**
         * Shadow offsets in whole pixels, added to the text position.
         */
        private int shadowOffsetX;

        private int shadowOffsetY;

        /**
         * Copies the matrices, the stroke color and the clip list, so changes made after save do
         * not reach the pushed state; fill style, font and shadow color objects are shared with
         * it.
         */
        public Settings(Settings copyFrom) {
            projectionMatrix = copyFrom.projectionMatrix.cpy();
            transformMatrix = new Affine2(copyFrom.transformMatrix);
            fillStyle = copyFrom.fillStyle;
            strokeColor = new float[] {copyFrom.strokeColor[0], copyFrom.strokeColor[1], copyFrom.strokeColor[2], copyFrom.strokeColor[3]};
            lineWidth = copyFrom.lineWidth;
            globalAlpha = copyFrom.globalAlpha;
            fontCurrent = copyFrom.fontCurrent;
            fontCurrentSize = copyFrom.fontCurrentSize;
            fontCurrentBaseline = copyFrom.fontCurrentBaseline;
            clippingPath = copyFrom.clippingPath == null ?
                    null
                    : new ArrayList<>(copyFrom.clippingPath);

            // When the source had its own clip applied, the copy points at its own new clip list
            // instead, so applyClip still sees the clip as already applied; a different applied
            // list is carried over as it is.
            clippingPathCurrentlyApplied = copyFrom.clippingPathCurrentlyApplied == null ? null : copyFrom.clippingPathCurrentlyApplied.equals(copyFrom.clippingPath) ? clippingPath : copyFrom.clippingPathCurrentlyApplied;

            globalCompositeOperation = copyFrom.globalCompositeOperation;
            shadowColor = copyFrom.shadowColor;
            shadowOffsetX = copyFrom.shadowOffsetX;
            shadowOffsetY = copyFrom.shadowOffsetY;
            spriteBatchShader = copyFrom.spriteBatchShader;
        }

        /**
         * Identity transform, a = 1, b = 0, c = 0, d = 1, e = 0, f = 0.
         */
        private static final Affine2 transformMatrixDefault = createAffine(1, 0, 0, 1, 0, 0);

    }

    @Override
    public void setGlobalAlpha(double alpha) {
        if(released2) {
            throw new IllegalStateException("The canvas has been released");
        }
        state.globalAlpha = alpha;
        state.fillStyle.applyGlobalAlpha((float) alpha);
        state.strokeColor[3] = (float) alpha;
    }

    /**
     * Always builds a new FillStyleColor, so a fill style shared with saved states is not altered.
     */
    private void setFillColor(float[] fillColor) {
        state.fillStyle = new FillStyleColor(fillColor);
    }

    /**
     * Keeps the passed array itself, so later alpha changes write into it.
     */
    private void setStrokeColor(float[] strokeColor) {
        this.state.strokeColor = strokeColor;
    }

    @Override
    public void strokeRect(double x, double y, double width, double height) {
        applyClip();
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        getShapeRenderer().begin(ShapeRenderer.ShapeType.Line);
        applyBlend();
        getShapeRenderer().setColor(state.strokeColor[0],
                state.strokeColor[1],
                state.strokeColor[2],
                state.strokeColor[3]);
        getShapeRenderer().rect((float) x, (float) y, (float) width, (float) height);
        getShapeRenderer().end();
        if(!onScreen) {
            getFrameBuffer().end();
        }
    }

    @Override
    public void beginPath() {
        this.pathOperations.clear();
        this.currentPath = new ShapeOperation.Polygon();
    }

    @Override
    public void moveTo(double x, double y) {
        if(currentPath == null) {
            this.currentPath = new ShapeOperation.Polygon();
        }
        // Throws when the open polygon has an origin but no points, since closing it would fail as
        // well.
        if(this.currentPath.origin != null) {
            if(this.currentPath.points.isEmpty()) {
                throw new IllegalStateException("Moving from polygon with no points");
            }
            closePath();
            this.currentPath = new ShapeOperation.Polygon();
        }
        currentPath.setOrigin(new Position((int) x, (int) y));
    }

    @Override
    public void lineTo(double x, double y) {
        currentPath.addPoint((int) x, (int) y);
    }

    @Override
    public void quadraticCurveTo(double controlX, double controlY, double x, double y) {
        Position origin;
        if(currentPath.points.isEmpty()) {
            origin = currentPath.origin;
        } else {
            origin = currentPath.points.get(currentPath.points.size() - 1);
        }
        float[][] curvePoints = BezierCurve.getQuadraticPoints(origin.getXPrecise(), origin.getYPrecise(),
                (float) controlX, (float) controlY, (float) x, (float) y);
        for(int a = 0; a < curvePoints.length; a++) {
            lineTo(curvePoints[a][0], curvePoints[a][1]);
        }
    }

    @Override
    public void rect(double x, double y, double width, double height) {
        pathOperations.add(new ShapeOperation.Rect((int) x, (int) y, (int) width, (int) height));
    }

    /**
     * Draws the recorded shapes as outlines with the given GL line width in the stroke color,
     * closing any open polygon first.
     */
    private void strokeLines(float factor) {
        if(currentPath != null) {
            closePath();
        }
        applyClip();
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        // GL line width is global state; every stroke pass sets it anew.
        Gdx.gl20.glLineWidth(factor);
        getShapeRenderer().setColor(state.strokeColor[0],
                state.strokeColor[1],
                state.strokeColor[2],
                state.strokeColor[3]);
        getShapeRenderer().begin(ShapeRenderer.ShapeType.Line);
        applyBlend();
        for(ShapeOperation operation : pathOperations) {
            operation.render(getShapeRenderer());
        }
        getShapeRenderer().end();
        if(!onScreen) {
            getFrameBuffer().end();
        }
    }

    @Override
    public void stroke() {
        if(!PrivabexEngineCore.isTouchScreen()) {
            // Soft glow: wide faint lines first, narrowing while the alpha rises
            double alphaSaved = getGlobalAlpha();
            // Pass a uses alpha a / 10 of the saved alpha and width lineWidth + lineWidth / a in
            // integer math; with width 4 the passes have widths 8, 6, 5, 5 and then 4 from a = 5
            // on, while alpha climbs from 0.1 to 1.0 of the saved value.
            for(int a = 1; a <= 10; a++) {
                double alphaFactor = (float) a / 10;
                setGlobalAlpha(alphaFactor * alphaSaved);
                int lineWidth = state.lineWidth;
                strokeLines(lineWidth + lineWidth / a);
            }
            // Putting the alpha back also resets the fill and stroke alpha to it through
            // setGlobalAlpha.
            setGlobalAlpha(alphaSaved);
        }
        // The final pass uses the plain line width and the restored alpha on every device.
        strokeLines(state.lineWidth);
    }

    @Override
    public void fill() {
        // Remembers the clip in place before the gradient case replaces it.
        List<ShapeOperation> clippingPathSaved = state.clippingPath;
        boolean restoreClip;
        if(state.fillStyle instanceof FillStyleGradient) {
            // Gradients are drawn as rectangles clipped to the path
            clip();
            restoreClip = clippingPathSaved != null;
        } else {
            restoreClip = false;
        }
        applyClip();
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        // The open polygon is closed here, after applyClip; for gradients clip has already closed
        // it.
        if(currentPath != null) {
            closePath();
        }
        getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
        applyBlend();
        if(state.fillStyle instanceof FillStyleGradient) {
            // Union of the shapes' bounding boxes; e.g. boxes (10, 10, 20, 20) and (40, 5, 10, 10)
            // give minX 10, minY 5, maxX 50, maxY 30, a fill area of 40 by 25.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = 0;
            int maxY = 0;
            for(ShapeOperation operation : pathOperations) {
                Rectangle boundingBox = operation.getBoundingBox();
                minX = Math.min(minX, boundingBox.getX());
                minY = Math.min(minY, boundingBox.getY());
                maxX = Math.max(maxX, boundingBox.getX() + boundingBox.getWidth());
                maxY = Math.max(maxY, boundingBox.getY() + boundingBox.getHeight());
            }
            fillGradientRects(minX, minY, maxX - minX, maxY - minY);
        } else {
            // Solid fills use the base color with the alpha already written into it.
            getShapeRenderer().setColor(state.fillStyle.getBaseColor()[0], state.fillStyle.getBaseColor()[1],
                    state.fillStyle.getBaseColor()[2], state.fillStyle.getBaseColor()[3]);
            for(ShapeOperation operation : pathOperations) {
                operation.render(getShapeRenderer());
            }
        }
        getShapeRenderer().end();
        if(!onScreen) {
            getFrameBuffer().end();
        }
        if(restoreClip) {
            state.clippingPath = clippingPathSaved;
            clip();
        } else if(state.fillStyle instanceof FillStyleGradient) {
            resetClip();
        }
    }

    @Override
    public void closePath() {
        if(currentPath == null) {
            Logger2.debug("No polygon to close");
            return;
        }
        if(currentPath.origin != null && currentPath.points.isEmpty()) {
            throw new IllegalStateException("Polygon must have at least two points");
        }
        if(currentPath.origin != null && currentPath.points.size() == 1) {
            pathOperations.add(new ShapeOperation.Line(currentPath.origin, currentPath.points.get(0)));
        } else if(!currentPath.points.isEmpty()) {
            // A polygon overlapping any earlier shape is marked inner; clipping draws inner shapes
            // in a second pass that takes them out of the clip area, so a small shape inside a
            // larger one becomes a hole.
            for(ShapeOperation prevShape : pathOperations) {
                if(polygonIntersects(currentPath, prevShape) ) {
                    currentPath.innerShape = true;
                    break;
                }
            }
            pathOperations.add(currentPath);
        }
        currentPath = null;
    }

    @Override
    public void strokeText(String string, double x, double y) {
        drawTextOrOutline(string, x, y, true);
    }

    /**
     * Draws with the current fill style, stroke color and shadow color.
     */
    private void drawTextOrOutline(final String text, final double x, final double y, final boolean outline) {
        drawTextInternal(text, x, y, outline, state.fillStyle, state.strokeColor, state.shadowColor);
    }

    /**
     * Needs a font; the frame buffer is bound around each GL step, and a gradient fill goes
     * through a depth stamp that keeps the gradient to the glyph shapes.
     */
    private void drawTextInternal(final String text, final double x, final double y, final boolean outline,
                                  final FillStyle fillStyle, final float[] strokeColor, final float[] shadowColor) {
        if(state.fontCurrent == null) {
            throw new IllegalStateException("No font set");
        }

        // Brings the shared sprite batch in line with the current matrices, alpha, blending and
        // shader inside this canvas's frame buffer before the clip is applied.
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        obtainSpriteBatch();
        if(!onScreen) {
            getFrameBuffer().end();
        }
        applyClip();
        // Undoes the last scale before applyFontScale rescales inside drawAction.
        state.fontCurrent.reset();
        // Does the actual glyph drawing; run directly for solid fills and as the depth stamp for
        // gradient fills.
        VoidCallback drawAction = new VoidCallback() {
                @Override
                public void perform() {
                    // Enables depth writes so glyphs drawn during a gradient stamp reach the depth
                    // buffer.
                    if(!noDepthBuffer) {
                        Gdx.gl.glDepthMask(true);
                    }

                    applyFontScale();
                    // Offsets are cached per font and baseline and computed once from the height
                    // of a fixed sample string at the scale in force then; with a sample height of
                    // 25, null gives -20, MIDDLE -13, BOTTOM -25 and TOP 0, and any other baseline
                    // throws.
                    Integer baselineOffset = state.fontCurrent.baselineOffsets.get(state.fontCurrentBaseline);
                    int baselineOffset2;
                    if(baselineOffset != null) {
                        baselineOffset2 = baselineOffset;
                    } else {
                        if (state.fontCurrentBaseline == null) {
                            baselineOffset2 = -Math.round(getTextHeight("jgPf1") * 0.8f);
                        } else if (state.fontCurrentBaseline.equals(ICanvas.TextBaseline.MIDDLE)) {
                            baselineOffset2 = -Math.round(getTextHeight("jgPf1") / 2f);
                        } else if (state.fontCurrentBaseline.equals(ICanvas.TextBaseline.BOTTOM)) {
                            baselineOffset2 = -Math.round(getTextHeight("jgPf1"));
                        } else if (state.fontCurrentBaseline.equals(ICanvas.TextBaseline.TOP)) {
                            baselineOffset2 = 0;
                        } else {
                            throw new UnsupportedOperationException("Unsupported font baseline '" + state.fontCurrentBaseline + "'");
                        }
                        Logger2.debug("Caching baseline offset " + state.fontCurrentBaseline + " = " + baselineOffset2 + " for font " + state.fontCurrent.fontName);
                        state.fontCurrent.baselineOffsets.put(state.fontCurrentBaseline, baselineOffset2);
                    }
                    // Gradient text gets its own shader and no shadow; the color comes later from
                    // the gradient bands.
                    if(fillStyle instanceof FillStyleGradient) {
                        state.spriteBatchShader = getGradientFontShader();
                    } else {
                        // The shadow is drawn first with the same text at x + shadowOffsetX and y
                        // + shadowOffsetY, then the font color is set back to the fill color with
                        // the global alpha.
                        if(shadowColor != null && shadowColor[3] > 0 ) {

                            state.fontCurrent.font.setColor(shadowColor[0], shadowColor[1], shadowColor[2], shadowColor[3]);
                            int shadowOffsetX = state.shadowOffsetX;
                            int shadowOffsetY = state.shadowOffsetY;

                            state.spriteBatchShader = getSpriteFontShader();
                            state.fontCurrent.font.draw(obtainSpriteBatch(), text, (float) x + shadowOffsetX
                                    , (float) y + baselineOffset2 + shadowOffsetY);
                            state.fontCurrent.font.setColor(state.fillStyle.getBaseColor()[0],
                                    state.fillStyle.getBaseColor()[1],
                                    state.fillStyle.getBaseColor()[2], (float) state.globalAlpha);
                        }

                        // The font color changes only when the fill style or alpha differ from
                        // those set last; equal colors in different objects count as the same
                        // because FillStyleColor compares its arrays.
                        if(!state.fillStyle.equals(state.fontCurrent.fontCurrentFillStyleLast)
                                ||
                                state.fontCurrent.fontCurrentAlphaLast != state.globalAlpha) {
                            state.fontCurrent.font.setColor(state.fillStyle.getBaseColor()[0],
                                    state.fillStyle.getBaseColor()[1],
                                    state.fillStyle.getBaseColor()[2], (float) state.globalAlpha);
                            state.fontCurrent.fontCurrentFillStyleLast = state.fillStyle;
                            state.fontCurrent.fontCurrentAlphaLast = state.globalAlpha;
                        }

                        if(!outline) {
                            state.spriteBatchShader = getSpriteFontShader();
                        } else {
                            state.spriteBatchShader = getOutlineFontShader();
                            // The batch switches to the outline shader first, so the uniform lands on it.
                            obtainSpriteBatch();
                            getOutlineFontShader().setUniformf("u_outlineColor", strokeColor[0], strokeColor[1], strokeColor[2], strokeColor[3]);
                        }
                    }
                    // Draws the text at y moved by the baseline offset, which is zero or negative
                    // for each supported baseline.
                    state.fontCurrent.font.draw(obtainSpriteBatch(), text, (float) x, (float) y + baselineOffset2);
                    // Leaves the batch with the plain shader, so images drawn next do not get a
                    // font shader.
                    state.spriteBatchShader = getPlainShader();
                    obtainSpriteBatch(); // Restore shader
                }
            };
        // Gradient text takes three steps: text outlined in a dark or stroke color, then a depth
        // stamp of the glyphs, then gradient bands that the depth test keeps to the stamped
        // pixels.
        if(fillStyle instanceof FillStyleGradient) {
            float[] outlineColor;
            if(outline) {
                outlineColor = strokeColor;
            } else {
                // Without an outline request the outline color is the first stop at a quarter of
                // its brightness and fully opaque, e.g. stop (0.8, 0.4, 0, 0.5) gives (0.2, 0.1,
                // 0, 1).
                outlineColor = new float[] {((FillStyleGradient) fillStyle).colorStops.get(0).color[0],
                        ((FillStyleGradient) fillStyle).colorStops.get(0).color[1],
                        ((FillStyleGradient) fillStyle).colorStops.get(0).color[2],
                    1f};
                // Darken the first gradient color
                outlineColor[0] *= 0.25;
                outlineColor[1] *= 0.25;
                outlineColor[2] *= 0.25;

            }
            if(!onScreen) {
                getFrameBuffer().begin();
            }
            // Recursive call with a solid style, so it takes the plain branch and draws outlined
            // text without recursing again.
            drawTextInternal(text, x, y, true,
                    new FillStyleColor(outlineColor), outlineColor, shadowColor);
            // Stamps the glyphs into depth with color writes off and leaves the EQUAL depth test
            // set for the bands.
            renderWithDepthMask(drawAction, null);
            getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
            // Slightly enlarge the gradient area around the text
            float enlargeFactor = 1.2f;
            // The fill area starts one cap height above y and is 1.2 times the measured text size,
            // e.g. text of 100 by 20 gets 120 by 24.
            fillGradientRects(x, y - state.fontCurrent.font.getCapHeight(), getTextWidth(text) * enlargeFactor,
                    getTextHeight(text) * enlargeFactor);
            getShapeRenderer().end();
            if(!onScreen) {
                getFrameBuffer().end();
            }
            // Removes the depth test so later drawing is no longer limited to the glyphs.
            resetClip();
        } else {
            if(!onScreen) {
                getFrameBuffer().begin();
            }
            drawAction.perform();
            if(!onScreen) {
                getFrameBuffer().end();
            }
        }
    }

    /**
     * Fill the canvas with a gradient by using a set of rectangles.
     *
     * This logic does not take into account which part of the shape is actually being filled.
     */
    private void fillGradientRects(double leftParam, double yParam, double widthParam, double heightParam) {
        // Pads the stops so they span offsets 0 to 1 by repeating the first and last colors; the
        // padding is added to the gradient itself, so later fills find it already there. E.g.
        // stops at 0.2 and 0.7 become 0, 0.2, 0.7 and 1.
        FillStyleGradient f = (FillStyleGradient) state.fillStyle;
        if(f.colorStops.get(0).offset>0) {
            f.colorStops.add(0, new FillStyleGradient.FillStyleGradientColorStop(0, f.colorStops.get(0).color));
        }
        if(f.colorStops.get(f.colorStops.size() - 1).offset< 1) {
            f.colorStops.add(new FillStyleGradient.FillStyleGradientColorStop(1, f.colorStops.get(f.colorStops.size() - 1).color));
        }

        // A gradient without height runs from left to right
        boolean horizontal = f.height == 0;

        // Edges of the previous band, used to keep rounding from making neighbors overlap.
        int lastY = 0, lastHeight = 0, lastX = 0, lastWidth = 0;
        FillStyleGradient.FillStyleGradientColorStop prev = null;
        // Each pair of neighboring stops gives one band whose corners carry the two stop colors.
        for(FillStyleGradient.FillStyleGradientColorStop stop : f.colorStops) {
            if(prev != null) {
                int rectX;
                int rectY;
                int rectWidth;
                int rectHeight;
                if (horizontal) {
                    // Horizontal bands start at the gradient origin plus the stop offset times the
                    // gradient width, never left of the fill area, and span the full fill height;
                    // e.g. x 0, width 100, stops 0.25 to 0.5 give a band starting at 25 and 25
                    // wide.
                    rectX = (int) Math.round(Math.max(leftParam, f.x + prev.offset * f.width));
                    rectY = f.height == 0 ? (int) yParam : (int) Math.round(Math.max(yParam, f.y));
                    rectWidth = (int) Math.round(f.width * (stop.offset - prev.offset));
                    rectHeight = f.height > 0 ? f.height : (int) heightParam;
                } else {
                    // Vertical bands follow the same scheme along y and span the gradient width
                    // or, when that is zero, the fill width.
                    rectX = f.width == 0 ? (int) leftParam : (int) Math.round(Math.max(leftParam, f.x));
                    rectY = (int) Math.round(Math.max(yParam, f.y + prev.offset * f.height));
                    rectWidth = f.width > 0 ? f.width : (int) widthParam;
                    rectHeight = (int) Math.round(f.height * (stop.offset - prev.offset));
                }

                // Do not overlap the previous rectangle
                if(horizontal) {
                    // E.g. a band ending at 34 followed by one starting at 33 moves the second to
                    // 34 and makes it one pixel narrower.
                    int adjust = Math.max(0, lastX + lastWidth - rectX);
                    rectX += adjust;
                    rectWidth -= adjust;
                } else {
                    int adjust = Math.max(0, lastY + lastHeight - rectY);
                    rectY += adjust;
                    rectHeight -= adjust;
                }

                // Stay inside both the gradient and the filled area
                if(horizontal) {
                    // A band reaching the end of the gradient or of the fill area is cut back to
                    // it, and by at least one pixel; e.g. gradient x 0, width 100 filled over left
                    // 10, width 50: the band from 10 with width 100 ends at 110, the limit is 60,
                    // so its width becomes 50.
                    double rectEnd = rectX + rectWidth;
                    double limit = Math.min(f.x + f.width, leftParam + widthParam);
                    if(rectEnd >= limit) {
                        rectWidth = (int) (rectWidth - Math.max(1, rectEnd - limit));
                    }
                } else {
                    double rectEnd = rectY + rectHeight;
                    double limit = Math.min(f.y + f.height, yParam + heightParam);
                    if(rectEnd >= limit) {
                        rectHeight = (int) (rectHeight - Math.max(1, rectEnd - limit));
                    }
                }

                // Stop alpha is scaled by the global alpha here, since applyGlobalAlpha does
                // nothing for gradients.
                Color colorFrom = new Color(prev.color[0], prev.color[1], prev.color[2], (float) (prev.color[3] * state.globalAlpha));
                Color colorTo = new Color(stop.color[0], stop.color[1], stop.color[2], (float) (stop.color[3] * state.globalAlpha));
                // Horizontal bands get colorFrom on the left corners and colorTo on the right,
                // vertical bands colorFrom on the lower-y corners and colorTo on the higher-y
                // ones; the renderer blends between corners.
                getShapeRenderer().rect(rectX, rectY, rectWidth, rectHeight,
                        colorFrom,
                        horizontal ? colorTo : colorFrom,
                        colorTo,
                        horizontal ? colorFrom : colorTo);
                lastX = rectX;
                lastHeight = rectHeight;
                lastY = rectY;
                lastWidth = rectWidth;
            }
            prev = stop;
        }
    }

    /**
     * Off-screen canvases get the premultiplied-alpha variant, which suits their ONE,
     * ONE_MINUS_SRC_ALPHA blending.
     */
    private ShaderProgram getSpriteFontShader() {
        return getFontShader(!onScreen);
    }

    /**
     * Compiles each variant on first request and keeps it for all canvases; a compile failure
     * throws with the shader log.
     */
    public static ShaderProgram getFontShader(boolean pma) {
        if(pma) {
            if(pmaFontShader == null) {
                pmaFontShader = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.vert"),
                        Gdx.files.internal("gdx_assets/gdx_fonts/pma_font_shader.frag"));
                if (pmaFontShader.isCompiled() == false) {
                    throw new RuntimeException("Font shader compilation failed:\n" + pmaFontShader.getLog());
                }
            }

            return pmaFontShader;
        }  else {
            if (fontShader == null) {
                fontShader = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.vert"),
                        Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.frag"));
                if (fontShader.isCompiled() == false) {
                    throw new RuntimeException("Font shader compilation failed:\n" + fontShader.getLog());
                }
            }
            return fontShader;
        }
    }

    /**
     * Font shader for gradient-filled text.
     */
    private ShaderProgram getGradientFontShader() {
        // Compiled on first request like the other font shaders, with a single variant for both
        // canvas kinds.
        if(gradientFontShader == null) {
            gradientFontShader = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.vert"),
                    Gdx.files.internal("gdx_assets/gdx_fonts/font_shader_noalpha.frag"));
            if (gradientFontShader.isCompiled() == false) {
                throw new RuntimeException("Font shader compilation failed:\n" + gradientFontShader.getLog());
            }
        }
        return gradientFontShader;
    }

    /**
     * Premultiplied variant for off-screen canvases and the straight variant on screen, each
     * compiled on first use.
     */
    private ShaderProgram getOutlineFontShader() {
        if(!onScreen) {
            if (pmaOutlineShader == null) {
                pmaOutlineShader = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.vert"),
                        Gdx.files.internal("gdx_assets/gdx_fonts/pma_font_shader_outlined.frag"));
                if (pmaOutlineShader.isCompiled() == false) {
                    throw new RuntimeException("Font shader compilation failed:\n" + pmaOutlineShader.getLog());
                }
            }
            return pmaOutlineShader;
        } else {
            if(outlineFontShader == null) {
                outlineFontShader = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/font_shader.vert"),
                        Gdx.files.internal("gdx_assets/gdx_fonts/font_shader_outlined.frag"));
                if (outlineFontShader.isCompiled() == false) {
                    throw new RuntimeException("Font shader compilation failed:\n" + outlineFontShader.getLog());
                }
            }
            return outlineFontShader;
        }
    }

    /**
     * Built from inline source; the fragment stage multiplies the color by its alpha, so batch
     * output is premultiplied as the off-screen blend expects.
     */
    private static ShaderProgram getPlainShader() {
        if(plainShader == null) {
            plainShader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\nuniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n\nvoid main()\n{\n   v_color = a_color;\n   v_color.a = v_color.a * (255.0/254.0);\n   v_texCoords = a_texCoord0;\n   gl_Position =  u_projTrans * a_position;\n}\n", "#ifdef GL_ES\n#define LOWP lowp\nprecision mediump float;\n#else\n#define LOWP \n#endif\nvarying LOWP vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nvoid main()\n{\n  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n  gl_FragColor.rgb *= gl_FragColor.a;\n}");
            if (plainShader.isCompiled() == false) {
                throw new RuntimeException("Shader compilation failed:\n" + plainShader.getLog());
            }
        }
    return plainShader;
    }

    /**
     * Returns a separate font built from the cached default font's file and texture region and
     * scaled for size 20 (20 / 32 = 0.625), so scaling it never changes the cached instance; the
     * cache entry is created when missing.
     */
    public static BitmapFont getDefaultFont() {
        if(defaultFont == null) {
            BitmapFontPrivabex arial = fontCache.get("Arial");
            if(arial == null) {
                Logger2.debug("Loading font '" + "Arial" + "'");
                BitmapFont fontLoaded = loadFont("Arial");
                arial = new BitmapFontPrivabex("Arial", fontLoaded);
                fontCache.put("Arial", arial);
            }
            defaultFont = new BitmapFont(arial.font.getData().fontFile, arial.font.getRegion(), true);
            setFontScale(defaultFont, 20);
        }
        return defaultFont;
    }

    @Override
    public double getGlobalAlpha() {
        return state.globalAlpha;
    }

    @Override
    public void drawImageAt(PlatformBitmap image, double x, double y) {
        drawImageRegion(image
                , 0, 0, image.getWidth(), image.getHeight()
                , x, y, image.getWidth(), image.getHeight());
    }

    @Override
    public void drawImageSized(
            PlatformBitmap image,
            double x,
            double y,
            double width,
            double height) {
        drawImageRegion(image
                , 0, 0, image.getWidth(), image.getHeight()
                , x, y, width, height);
    }

    @Override
    public void drawImageRegion(
            PlatformBitmap image,
            double srcX,
            double srcY,
            double srcWidth,
            double srcHeight,
            double destX,
            double destY,
            double destWidth,
            double destHeight) {
        if(released2) {
            PrivabexEngineCore.logException(new IllegalStateException("Skipping image draw (" + image.getPath() + "), the canvas has been released (" + getWidth() + "x" + getHeight() + ")"));
            return;
        }
        applyClip();

        if(!onScreen) {
            getFrameBuffer().begin();
        }

        // Sheet images are trimmed regions of a shared texture: the source rectangle is moved into
        // sheet coordinates, cropped to the packed pixels, and the destination shrunk by the same
        // amount at the same scale.
        if(image instanceof ImageManager.ImageSheetImage) {
            ImageManager.ImageSheetImage sheetImage = (ImageManager.ImageSheetImage) image;
            ImageManager.ImageAtlasPosition position = sheetImage.getPosition();

            // Sheet position where the untrimmed image's corner would lie, given the trimmed
            // margin.
            double minX = position.x - position.offsetX;
            double minY = position.y - position.offsetY;

            // E.g. position x 100, offsetX 4, widthPacked 20, srcX 0, srcWidth 30, destX 50,
            // destWidth 60: minX 96, croppedSrcX 100, croppedSrcWidth min(20, 26) = 20, ratio 2,
            // adjustedDstX 58, adjustedDstWidth 40.
            double croppedSrcX = Math.max(position.x, minX + srcX);
            double croppedSrcY = Math.max(position.y, minY + srcY);
            double croppedSrcWidth = Math.min(position.widthPacked - (croppedSrcX - position.x), srcWidth - (croppedSrcX - (minX + srcX)));
            double croppedSrcHeight = Math.min(position.heightPacked - (croppedSrcY - position.y), srcHeight - (croppedSrcY - (minY + srcY)));

            // Nothing of the request falls on packed pixels; the frame buffer begun above is ended
            // before returning.
            if(croppedSrcWidth <= 0 || croppedSrcHeight <= 0) {
                if(!onScreen) {
                    getFrameBuffer().end();
                }
                return;
            }
            double ratioX = destWidth / srcWidth;
            double ratioY = destHeight / srcHeight;

            double adjustedDstX = destX + (croppedSrcX - (minX + srcX)) * ratioX;
            double adjustedDstY = destY + (croppedSrcY - (minY + srcY)) * ratioY;
            double adjustedDstWidth = destWidth - (srcWidth - croppedSrcWidth) * ratioX;
            double adjustedDstHeight = destHeight - (srcHeight - croppedSrcHeight) * ratioY;

            drawTextureRegion(((ImageGDX) sheetImage.getSheet()).getTexture(),
                    croppedSrcX ,
                    croppedSrcY,
                    croppedSrcWidth,
                    croppedSrcHeight,
                    adjustedDstX,
                    adjustedDstY,
                    adjustedDstWidth,
                    adjustedDstHeight);
        } else {
            // Other images must be ImageGDX; any other type fails with a ClassCastException.
            drawTextureRegion(((ImageGDX) image).getTexture(),
                    srcX,
                    srcY,
                    srcWidth,
                    srcHeight,
                    destX,
                    destY,
                    destWidth,
                    destHeight);
        }

        if(!onScreen) {
            getFrameBuffer().end();
        }
    }

    /**
     * Registers the texture as waiting to flush so code that disposes it can flush the batch
     * first, then draws with the source truncated to whole pixels and the y flip on.
     */
    private void drawTextureRegion(
            Texture texture,
            double srcX,
            double srcY,
            double srcWidth,
            double srcHeight,
            double dstX,
            double dstY,
            double dstWidth,
            double dstHeight) {
        obtainSpriteBatch().texturesWaitingToFlush.add(texture);
        obtainSpriteBatch().draw(texture, (float) dstX, (float) dstY,
                (float) dstWidth, (float) dstHeight,
                        (int) srcX,
                        (int) srcY,
                        (int) srcWidth,
                        (int) srcHeight,
                false,
                true);

    }

    private void applyFontScale() {
        // Needs a font to be set.
        setFontScale(state.fontCurrent.font, state.fontCurrentSize);
    }

    /**
     * Glyphs at scale 1 stand for size 32, so size 16 gives scale 0.5 and size 48 gives 1.5.
     */
    private static void setFontScale(BitmapFont font, int size) {
        font.getData().setScale(((float) size) / ((float) 32));
    }

    /**
     * Stamps depth values with the given actions and leaves the depth test
     * set so that later drawing only hits the stamped pixels.
     */
    private void renderWithDepthMask(VoidCallback drawAction, VoidCallback outlineAction) {
        // A canvas without depth buffer only logs and still runs every step below.
        if(noDepthBuffer) {
            Logger2.warn("Skipping depth buffer operation because depth buffer is disabled on this canvas");
        }

        // Off-screen, the frame buffer is bound through beginForceFlushPreviousOperations and
        // released through endAndForceFlush around all the depth steps.
        if(!onScreen) {
            ((PlatformLibGDX.PrivabexEngineFrameBuffer) getFrameBuffer()).beginForceFlushPreviousOperations();
        }
        // Depth is cleared to the far value with color writes off, so the actions below change
        // only depth.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glColorMask(false, false, false, false);
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);


        // A non-identity transform is set aside and the identity used while stamping, then put
        // back from the saved values.
        float[] transformArraySave = hasIdentityTransform() ? null : getTransformArray();
        if(transformArraySave != null) {
            setTransform(1, 0, 0, 1, 0, 0);
        }

        // LESS lets each shape stamp its depth over the cleared far value.
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        drawAction.perform();

        // Inner shapes use GREATER with the depth range at the far end, which OpenGL clamps to 1,
        // so they pass only where the first pass stamped and there put back the far depth; the
        // range returns to 0 to 1 afterward.
        if(outlineAction != null) {
            Gdx.gl.glDepthFunc(GL20.GL_GREATER);
            Gdx.gl.glDepthRangef(2f, 3f);
            outlineAction.perform();
            Gdx.gl.glDepthRangef(0f, 1f);
        }
        if(transformArraySave != null) {
            setTransform(transformArraySave[0], transformArraySave[1]
                    , transformArraySave[2], transformArraySave[3]
                    , transformArraySave[4], transformArraySave[5]);
        }
        // From now on only draw where the depth was stamped
        Gdx.gl.glColorMask(true, true, true, true);
        Gdx.gl.glDepthFunc(GL20.GL_EQUAL);

        if(!onScreen) {
            ((PlatformLibGDX.PrivabexEngineFrameBuffer) getFrameBuffer()).endAndForceFlush();
        }

    }

    /**
     * Loads name.fnt and name.png from the font asset folder with linear filtering and flipped y;
     * when either file is missing it logs and returns the library's built-in font.
     */
    private static BitmapFont loadFont(String fontName) {
        FileHandle fontFile = Gdx.files.internal("gdx_assets/gdx_fonts/" + fontName + ".fnt");
        FileHandle pngFile = Gdx.files.internal("gdx_assets/gdx_fonts/" + fontName + ".png");

        if(fontFile.exists() && pngFile.exists()) {
            Texture texture = new Texture(pngFile);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return new BitmapFont(fontFile, new TextureRegion(texture), true);
        } else {
            Logger2.warn("Font '" + fontName + "' not found, using default font");
            return new BitmapFont(true);
        }
    }

    @Override
    public void setFont(String font) {
        if(font == null) {
            state.fontCurrent = null;
            return;
        }
        int fontSize;
        String fontName;
        try {
            String[] fontParts = font.split(" ");
            String fontSize2 = fontParts[fontParts.length - 2].trim();
            fontName = fontParts[fontParts.length - 1].trim();
            if (fontSize2.endsWith("px")) {
                fontSize = Integer.parseInt(fontSize2.substring(0, fontSize2.indexOf("px")));
            } else if (fontSize2.endsWith("pt")) {
                // 1 pt equals 4/3 px
                fontSize = Math.round(Integer.parseInt(fontSize2.substring(0, fontSize2.indexOf("pt"))) * (1f / 0.75f));
            } else {
                throw new UnsupportedOperationException("Font size unit not recognized in string '" + font + "' (supported units are 'px' and 'pt')");
            }
        } catch(Exception e) {
            // Any failure, a missing size token or an unknown unit included, becomes an
            // IllegalArgumentException without the original cause.
            throw new IllegalArgumentException("Error parsing font string '" + font
                    + "' (string must be of format '[style ]size fontname', example: bold 20pt Impact)");
        }
        // The size is stored even when the name is unchanged, so a size-only change takes effect
        // at the next text draw.
        if(state.fontCurrentSize != fontSize) {
            state.fontCurrentSize = fontSize;
        }
        if(state.fontCurrent != null && state.fontCurrent.fontName.equals(fontName)) {
            return;
        }
        // Fonts are shared through the static cache, so a name is loaded once for all canvases and
        // kept until the cache is cleared.
        this.state.fontCurrent = fontCache.get(fontName);
        if(this.state.fontCurrent == null) {
            Logger2.debug("Loading font '" + fontName + "' size " + fontSize + "px (requested font was '" + font + "')");
            BitmapFont fontLoaded = loadFont(fontName);

            state.fontCurrent = new BitmapFontPrivabex(fontName, fontLoaded);
            fontCache.put(fontName, state.fontCurrent);
        }
    }

    @Override
    public void setStrokeColorName(String color) {
        setStrokeColor(parseColor(color));
    }

    @Override
    public void setFillColorName(String color) {
        setFillColor(parseColor(color));
    }

    /**
     * Passes the current global alpha to the parser along with the color string.
     */
    private float[] parseColor(String color) {
        return ColorParser.parse(color, (float) state.globalAlpha);
    }

    @Override
    public float[] getTransformArray() {
        if(state.transformMatrix == null) {
            return null;
        }
        if(cachedTransform == null || cachedTransform[0] != state.transformMatrix.m00 || cachedTransform[1] != state.transformMatrix.m10
                || cachedTransform[2] != state.transformMatrix.m01
                || cachedTransform[3] != state.transformMatrix.m11
                || cachedTransform[4] != state.transformMatrix.m02
                || cachedTransform[5] != state.transformMatrix.m12) {
            cachedTransform = new float[] {state.transformMatrix.m00, state.transformMatrix.m10
                , state.transformMatrix.m01, state.transformMatrix.m11
                , state.transformMatrix.m02, state.transformMatrix.m12};
        }
        return cachedTransform;
    }

    @Override
    public void setTransform(double a, double b, double c, double d, double e, double f) {
        Affine2 transformMatrix = state.transformMatrix;
        if(transformMatrix != null && transformMatrix.m00 == a && transformMatrix.m01 == c
                && transformMatrix.m02 == e && transformMatrix.m10 == b && transformMatrix.m11 == d
                && transformMatrix.m12 == f) {
            return;
        }
        state.transformMatrix = createAffine(a, b, c, d, e, f);
    }

    /**
     * Maps canvas order a, b, c, d, e, f onto the affine rows: m00 = a, m01 = c, m02 = e, m10 = b,
     * m11 = d, m12 = f.
     */
    private static Affine2 createAffine(double a, double b, double c, double d, double e, double f) {
        Affine2 m = new Affine2();
        m.m00 = (float) a;
        m.m01 = (float) c;
        m.m02 = (float) e;
        m.m10 = (float) b;
        m.m11 = (float) d;
        m.m12 = (float) f;
        return m;
    }


    @Override
    public void scale(double scaleX, double scaleY) {
        state.projectionMatrix.scale((float) scaleX, (float) scaleY, 0f);
    }

    @Override
    public void rotate(double angle) {
        state.projectionMatrix.rotateRad(new Vector3(0f, 0f, 1f), (float) angle);
    }

    @Override
    public void translate(double x, double y) {
        state.projectionMatrix.translate((float) x, (float) y, 0f);
    }

    @Override
    public void save() {
        savedStates.add(state);
        state = new Settings(state);
    }

    @Override
    public void restore() {
        if(savedStates.isEmpty()) {
            throw new RuntimeException("Attempting to restore canvas, but no saved state exists");
        }
        state = savedStates.remove(savedStates.size() - 1);
        // Re-runs setFont with the saved size and name; the name matches the saved font, so only
        // the size is stored.
        if(state.fontCurrent != null) {
            setFont(state.fontCurrentSize + "px " + state.fontCurrent.fontName);
        }
        // Brings the shared sprite batch in line with the restored matrices, alpha, blending and
        // shader.
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        obtainSpriteBatch();
        if(!onScreen) {
            getFrameBuffer().end();
        }
        // Clears the GPU clip and the applied marker, so the restored clip, if any, is applied
        // afresh at the next draw.
        resetClip();
    }

    @Override
    public void fillText(String text, double x, double y) {
        drawTextOrOutline(text, x, y, false);
    }

    @Override
    public void clearRect(double x, double y, double width, double height) {
        clearRectWithColor(x, y, width, height, null);
    }

    /**
     * Puts state.clippingPath on the GPU unless it is empty or already applied: a single rectangle
     * becomes a scissor box in raw canvas pixels with no transform, anything else a depth stamp.
     */
    private void applyClip() {
        if(state.clippingPath == null || state.clippingPath.isEmpty()) {
            return;
        }
        // List equality, so a copy holding the same shapes also counts as applied.
        if(state.clippingPath.equals(state.clippingPathCurrentlyApplied)) {
            return;
        }
        if(state.clippingPath.size() == 1 && state.clippingPath.get(0) instanceof ShapeOperation.Rect) {
            ShapeOperation.Rect rect = (ShapeOperation.Rect) state.clippingPath.get(0);
            if(!onScreen) {
                getFrameBuffer().begin();
            }
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glScissor(rect.x, rect.y, rect.width, rect.height);
            if(!onScreen) {
                getFrameBuffer().end();
            }
        } else {
            // Clip through the depth buffer
            renderWithDepthMask(clipFillAction, clipInnerAction);
        }
        // Marks the clip as applied until resetClip or clearRectWithColor unmarks it.
        state.clippingPathCurrentlyApplied = state.clippingPath;
    }

    private void resetClip() {
        // On a canvas without depth buffer only the scissor test and the applied-clip marker are
        // reset.
        if(noDepthBuffer) {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            state.clippingPathCurrentlyApplied = null;
            return;
        }
        // With a scissor clip only the scissor test is turned off; otherwise the depth clip is
        // undone by clearing depth and turning the depth test off with all color channels writable
        // again.
        if(Gdx.gl.glIsEnabled(GL20.GL_SCISSOR_TEST)) {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        } else {
            if (!onScreen) {
                getFrameBuffer().begin();
            }
            Gdx.gl.glClearDepthf(1f);
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);

            Gdx.gl.glDepthMask(false);
            Gdx.gl.glColorMask(true, true, true, true);
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            if (!onScreen) {
                getFrameBuffer().end();
            }
        }
        state.clippingPathCurrentlyApplied = null;
    }

    @Override
    public void clip() {
        if(currentPath != null) {
            closePath();
        }
        if(pathOperations.isEmpty()) {
            throw new IllegalStateException("No path to clip!");
        }
        // Copies the list, so a later beginPath does not change the clip.
        state.clippingPath = new ArrayList<>(pathOperations);
    }

    /**
     * Clears a rectangle to the given color, or to transparent black when color is null, and
     * leaves the clear color at transparent black.
     */
    public void clearRectWithColor(double x, double y, double width, double height, String color) {
        // An off-screen canvas without frame buffer has nothing to clear; getFrameBuffer clears a
        // new buffer anyway.
        if(!onScreen && frameBuffer == null) {
            return;
        }

        // Only an exact match with the canvas size counts; e.g. clearing 0, 0, 99, 100 on a 100 by
        // 100 canvas still goes through the scissor path.
        if(x == 0 && y == 0 && width == this.width && height == this.height) {
            // The whole canvas: clear without scissor test
            clearWithColor(color);
            return;
        }
        if (!onScreen) {
            getFrameBuffer().begin();
        }
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        try {
            // Scissor coordinates are truncated to whole pixels and given in raw GL window
            // coordinates.
            Gdx.gl.glScissor((int) x, (int) y, (int) width, (int) height);
            if(color == null) {
                Gdx.gl.glClearColor(0, 0, 0, 0);
            } else {
                float[] colorParsed = parseColor(color);
                Gdx.gl.glClearColor(colorParsed[0], colorParsed[1], colorParsed[2], colorParsed[3]);
            }

            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            Gdx.gl.glClearColor(0, 0, 0, 0);

            if(!onScreen) {
                getFrameBuffer().end();
            }
        } finally {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            // Any clip in place is applied again on the next draw.
            state.clippingPathCurrentlyApplied = null;
        }
    }

    /**
     * Fetches the platform's shared sprite batch for this canvas's matrices and brings it in line
     * with this state: alpha from the global alpha, blending from the composite and, off-screen
     * only, the state's shader.
     */
    private PlatformLibGDX.PrivabexEngineSpriteBatch obtainSpriteBatch() {
        PlatformLibGDX.PrivabexEngineSpriteBatch s = ((PlatformLibGDX) PrivabexEngineCore.getPlatform()).getSpriteBatch(state.projectionMatrix, state.transformMatrix);
        Color spriteColor = s.getColor();
        s.setColor(spriteColor.r, spriteColor.g, spriteColor.b, (float) state.globalAlpha);
        applyBlendToBatch(s);
        if(!onScreen) {
            // The shader is swapped only when it differs, since setting a shader on a libGDX
            // SpriteBatch flushes it.
            if (!state.spriteBatchShader.equals(s.getShader())) {
                s.setShader(state.spriteBatchShader);
            }
        }
        return s;
    }

    /**
     * Sets the blend function both on the batch, which applies it when it flushes, and directly in
     * GL for drawing outside the batch.
     */
    private void applyBlendToBatch(SpriteBatch s) {
        s.enableBlending();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // SOURCE_OVER off-screen treats color as premultiplied: half-transparent red (0.5, 0, 0,
        // 0.5) over opaque white gives red 0.5 + 1 * 0.5 = 1 and green 0 + 1 * 0.5 = 0.5. On
        // screen it uses straight alpha for color and alpha.
        if(state.globalCompositeOperation.equals(ICanvas.Composite.SOURCE_OVER)) {
            if(!onScreen) {
                s.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
                Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                s.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                        GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                        GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.DESTINATION_OUT)) {
            // DESTINATION_OUT drops the source and scales the destination by one minus the source
            // color.
            s.setBlendFunctionSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR,
                    GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR,
                    GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.DESTINATION_ATOP)) {
            s.setBlendFunctionSeparate(GL20.GL_ONE_MINUS_DST_ALPHA, GL20.GL_DST_ALPHA,
                    GL20.GL_ONE, GL20.GL_SRC_ALPHA);
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE_MINUS_DST_ALPHA, GL20.GL_DST_ALPHA,
                    GL20.GL_ONE, GL20.GL_SRC_ALPHA);
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.SOURCE_ATOP)) {
            s.setBlendFunctionSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA,
                    GL20.GL_DST_ALPHA, GL20.GL_ONE);
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA,
                    GL20.GL_DST_ALPHA, GL20.GL_ONE);
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.LIGHTER)) {
            // LIGHTER weights both source and destination by the constant blend color set just
            // before.
            Gdx.gl.glBlendColor(255f, 255f, 255f, 1);
            s.setBlendFunctionSeparate(GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR,
                    GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR);
            Gdx.gl.glBlendFuncSeparate(GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR,
                    GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR);
        } else {
            throw new UnsupportedOperationException("Composite operation not supported: " + state.globalCompositeOperation);
        }
    }

    /**
     * Sets GL blending for ShapeRenderer drawing, which carries no blend state of its own; only
     * SOURCE_OVER, DESTINATION_OUT, DESTINATION_ATOP and SOURCE_ATOP are handled, and any other
     * composite, LIGHTER included, throws.
     */
    private void applyBlend() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        if(state.globalCompositeOperation.equals(ICanvas.Composite.SOURCE_OVER)) {
            if(!onScreen) {
                Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                        GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.DESTINATION_OUT)) {
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR,
                    GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.DESTINATION_ATOP)) {
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE_MINUS_DST_ALPHA, GL20.GL_DST_ALPHA,
                    GL20.GL_ONE, GL20.GL_SRC_ALPHA);
        } else if(state.globalCompositeOperation.equals(ICanvas.Composite.SOURCE_ATOP)) {
            Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA,
                    GL20.GL_DST_ALPHA, GL20.GL_DST_ALPHA);
        } else {
            throw new UnsupportedOperationException("Composite operation not supported: " + state.globalCompositeOperation);
        }
    }


    @Override
    public void fillRect(double x, double y, double width, double height) {
        applyClip();
        if(!onScreen) {
            getFrameBuffer().begin();
        }
        getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
        applyBlend();
        if(state.fillStyle instanceof FillStyleGradient) {
            fillGradientRects(x, y, width, height);
        } else {
            getShapeRenderer().setColor(state.fillStyle.getBaseColor()[0], state.fillStyle.getBaseColor()[1], state.fillStyle.getBaseColor()[2], state.fillStyle.getBaseColor()[3]);
            getShapeRenderer().rect((float) x, (float) y, (float) width, (float) height);
        }
        getShapeRenderer().end();
        if(!onScreen) {
            getFrameBuffer().end();
        }
    }

    @Override
    public void putImageData(ICanvas.CanvasImageDataApi imageData, double x, double y) {
        if(onScreen) {
            throw new UnsupportedOperationException();
        }
        getFrameBuffer().begin();
        Pixmap pixmap = new Pixmap(((ImageDataGDX) imageData).width, ((ImageDataGDX) imageData).height, Pixmap.Format.RGBA8888);
        try {
            ByteBuffer pixels = pixmap.getPixels();
            byte[] data = ((ImageDataGDX) imageData).data;
            // Copies byte by byte at the same index; the ImageDataGDX constructor guarantees width
            // * height * 4 bytes, the size of the pixmap.
            for (int i = 0; i < data.length; i += 4) {
                pixels.put(i, data[i]);
                pixels.put(i + 1, data[i + 1]);
                pixels.put(i + 2, data[i + 2]);
                pixels.put(i + 3, data[i + 3]);
            }

            getFrameBuffer().getColorBufferTexture().draw(pixmap, (int) x, (int) y);
            getFrameBuffer().end();
            // Image data is spent after one put: it leaves the tracking list and its bytes are
            // dropped, so later reads or writes on it throw.
            imageDataList.remove(imageData);
            ((ImageDataGDX) imageData).data = null;
        } finally {
            // The pixmap is disposed even when the upload throws.
            pixmap.dispose();
        }
    }

    @Override
    public ICanvas.CanvasImageDataApi createImageData(
            double leftX,
            double topY,
            double width,
            double height) {
        if(!onScreen) {
            ((PlatformLibGDX.PrivabexEngineFrameBuffer) getFrameBuffer()).beginForceFlushPreviousOperations();
        }
        int w = (int) width;
        int h = (int) height;
        byte[] bytes = ScreenUtils.getFrameBufferPixels((int) leftX, (int) topY, w, h, false);
        if(!onScreen) {
            getFrameBuffer().end();
        }

        ImageDataGDX i = new ImageDataGDX(w, h, bytes);
        // Tracked so releaseFrameBuffer can drop the bytes.
        imageDataList.add(i);
        return i;
    }

    @Override
    public void setStrokeStyle(ICanvas.CanvasPaintApi style) {
        float[] color = new float[] {0, 1, 0, 1};
        setStrokeColor(color);
    }

    @Override
    public void setFillStyle(ICanvas.CanvasPaintApi style) {
        FillStyle fs = (FillStyle) style;
        state.fillStyle = fs;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void clear() {
        // Transparent black over the whole target.
        clearWithColor(null);
    }

    /**
     * Clears the whole target to the given color or transparent black and leaves the clear color
     * at transparent black; an off-screen canvas without frame buffer returns at once.
     */
    private void clearWithColor(String color) {
        if(!onScreen && frameBuffer == null) {
            return;
        }
        if(!onScreen) {
            getFrameBuffer().begin();
        }

        if(color == null) {
            Gdx.gl.glClearColor(0, 0, 0, 0);
        } else {
            float[] colorParsed = parseColor(color);
            Gdx.gl.glClearColor(colorParsed[0], colorParsed[1], colorParsed[2], colorParsed[3]);
        }
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glClearColor(0, 0, 0, 0);

        if(!onScreen) {
            getFrameBuffer().end();
        }
    }

    @Override
    public void resize(int width2, int height2) {
        if(this.width == width2 && this.height == height2) {
            return;
        }
        if(frameBuffer != null) {
            frameBuffer.dispose();
        }
        frameBuffer = null;
        setCanvasSize(width2, height2);
    }

    @Override
    public void doRelease() {
        if(released2) {
            return;
        }
        released2 = true;
        synchronized (liveCanvases) {
            liveCanvases.remove(this);
        }
        releaseFrameBuffer();
    }

    /**
     * The size is stored without the clamping the constructor does. setToOrtho with y-down for
     * on-screen canvases puts (0, 0) at the top-left there and at the bottom-left off-screen; the
     * camera's combined matrix becomes the state's projection.
     */
    private void setCanvasSize(int width2, int height2) {
        width = width2;
        height = height2;

        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(onScreen, width2, height2);
        state.projectionMatrix = camera.combined;
    }

    /**
     * True without a transform or when it equals the identity.
     */
    public boolean hasIdentityTransform() {
        return state.transformMatrix == null || state.transformMatrix.equals(Settings.transformMatrixDefault);
    }

    /**
     * Linear gradient given by an origin and a delta; a delta height of zero makes horizontal
     * bands, and any other height, even with a nonzero width, makes vertical bands.
     */
    private static class FillStyleGradient extends FillStyle implements ICanvas.CanvasGradientApi {

        private List<FillStyleGradientColorStop> colorStops  = new ArrayList<>();
        /**
         * Origin and deltas as set by createLinearGradient: x0, y0, x1 - x0 and y1 - y0.
         */
        private int x, y, width, height;

        private static class FillStyleGradientColorStop {
            /**
             * Position along the gradient from 0 to 1; fillGradientRects adds stops at 0 and 1
             * when missing.
             */
            double offset;
            float[] color;

            public FillStyleGradientColorStop(double offset, float[] color) {
                this.offset = offset;
                this.color = color;
            }
        }

        public FillStyleGradient(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public void addColorStop(double offset, String color) {
            // Parsed with alpha 1, since the global alpha is applied when filling; stops are kept
            // in the order added and fillGradientRects walks them in that order.
            float[] parsed = ColorParser.parse(color, 1f);
            addColorStop(offset, parsed);
        }
        void addColorStop(double offset, float[] color) {
            colorStops.add(new FillStyleGradientColorStop(offset, color));
        }

        @Override
        void applyGlobalAlpha(float alpha) {
        }

        @Override
        float[] getBaseColor() {
            return new float[] {CanvasGDX.defaultColor.r, CanvasGDX.defaultColor.g
                    , CanvasGDX.defaultColor.b, CanvasGDX.defaultColor.a};
        }
    }

    private static class FillStyleColor extends FillStyle {

        float[] fillColor;
        public FillStyleColor(float[] fillColor) {
            // Needs exactly four channels, RGBA.
            if(fillColor.length != 4) {
                throw new IllegalArgumentException();
            }
            this.fillColor = fillColor;
        }

        @Override
        void applyGlobalAlpha(float alpha) {
            fillColor[3] = alpha;
        }

        @Override
        float[] getBaseColor() {
            return fillColor;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof FillStyleColor)) {
                return false;
            }
            return Arrays.equals(((FillStyleColor) obj).fillColor, fillColor);
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    /**
     * Base for fill styles: applyGlobalAlpha lets setGlobalAlpha push alpha in, getBaseColor gives
     * the color for solid drawing.
     */
    private static abstract class FillStyle implements ICanvas.CanvasPaintApi {
        abstract void applyGlobalAlpha(float alpha);
        abstract float[] getBaseColor();
    }

    @Override
    public void setShadowColor(String shadowColor) {
        // Parsed with the current global alpha, like the other colors.
        this.state.shadowColor = parseColor(shadowColor);
    }

    /**
     * Recorded path shape that draws itself with a ShapeRenderer and reports an integer bounding
     * box.
     */
    private static abstract class ShapeOperation {

        abstract void render(ShapeRenderer sr);
        /**
         * Set by closePath on a polygon that overlaps an earlier shape; clipping draws such shapes
         * in its hole pass.
         */
        boolean innerShape;
        abstract Rectangle getBoundingBox();


        private static class Line extends ShapeOperation {
            Position point1, point2;
            Rectangle boundingBox;
            public Line(Position currentPosition, Position newPosition) {

                this.point1 = currentPosition;
                this.point2 = newPosition;

                // E.g. (10, 5) to (4, 8) gives a box at x 4, y 5 with width 6 and height 3.
                int boundingBoxX = Math.min(point1.getX(), point2.getX());
                int boundingBoxY = Math.min(point1.getY(), point2.getY());
                int boundingBoxWidth = Math.max(point1.getX(), point2.getX()) - boundingBoxX;
                int boundingBoxHeight = Math.max(point1.getY(), point2.getY()) - boundingBoxY;

                boundingBox = new Rectangle(boundingBoxX, boundingBoxY, boundingBoxWidth, boundingBoxHeight);

            }

            @Override
            Rectangle getBoundingBox() {
                return boundingBox;
            }

            @Override
            void render(ShapeRenderer sr) {
                sr.line(point1.getX(), point1.getY(), point2.getX(), point2.getY());
            }

        }

        private static class Polygon extends ShapeOperation {

            /**
             * Starting point of the outline; vertices holds it followed by the points as x, y
             * pairs, built on first render and dropped on every change.
             */
            Position origin;
            List<Position> points = new ArrayList<>();
            float[] vertices;

            private Polygon() {
            }

            void addPoint(int x, int y) {
                if(origin == null) {
                    origin = new Position(0, 0);
                }
                points.add(new Position(x, y));
                vertices = null;
            }

            @Override
            Rectangle getBoundingBox() {
                int boundingBoxMinX = Integer.MAX_VALUE;
                int boundingBoxMinY = Integer.MAX_VALUE;
                int boundingBoxMaxX = 0;
                int boundingBoxMaxY = 0;

                for(int a = 0; a < points.size(); a++) {
                    Position p = points.get(a);
                    boundingBoxMinX = Math.min(boundingBoxMinX, p.getX());
                    boundingBoxMinY = Math.min(boundingBoxMinY, p.getY());

                    boundingBoxMaxX = Math.max(boundingBoxMaxX, p.getX());
                    boundingBoxMaxY = Math.max(boundingBoxMaxY, p.getY());
                }

                return new Rectangle(boundingBoxMinX, boundingBoxMinY, boundingBoxMaxX - boundingBoxMinX, boundingBoxMaxY - boundingBoxMinY);
            }

            @Override
            void render(ShapeRenderer sr) {
                if((origin == null) == (points.isEmpty())) {
                    throw new IllegalStateException("Either origin or points not set for polygon");
                }

                if(points.isEmpty()) {
                    return;
                }

                // E.g. origin (0, 0) with points (10, 0) and (10, 10) gives vertices [0, 0, 10, 0,
                // 10, 10].
                if(vertices == null) {
                    vertices = new float[(points.size() + 1 ) * 2];
                    vertices[0] = origin.getX();
                    vertices[1] = origin.getY();
                    for(int a = 0; a < points.size(); a++) {
                        Position p = points.get(a);
                        vertices[a * 2 + 2] = p.getX();
                        vertices[a * 2 + 3] = p.getY();
                    }
                }
                sr.polygon(vertices);
            }

			/**
			 * An origin can be set once and only before any point, otherwise it throws.
			 */
			public void setOrigin(Position position) {
				if(origin != null) {
					throw new IllegalStateException("Origin already set, this is probably an error");
				}
				if(!points.isEmpty()) {
					throw new IllegalStateException("Setting origin after points have been added, this is probably an error");
				}
				this.origin = position;
				vertices = null;
			}
        }

        private static class Rect extends ShapeOperation {

            /**
             * Axis-aligned rectangle in whole pixels.
             */
            int x, y, width, height;
            Rectangle boundingBox;
            public Rect(int x, int y, int width, int height) {
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
                boundingBox = new Rectangle(x, y, width, height);
            }

            @Override
            Rectangle getBoundingBox() {
                return boundingBox;
            }

            @Override
            void render(ShapeRenderer sr) {
                sr.rect(x, y, width, height);
            }

        }


    }

    /**
     * Overlap test against an earlier shape through the geometry classes; a Line never counts as
     * overlapping.
     */
    private boolean polygonIntersects(ShapeOperation.Polygon polygon, ShapeOperation other) {

        privabex.engine.client.domain.geometry.Polygon gdxPolygon = toGeometryPolygon(polygon);

        if(other instanceof ShapeOperation.Polygon) {
            privabex.engine.client.domain.geometry.Polygon p2 = toGeometryPolygon((ShapeOperation.Polygon) other);
            return p2.intersects(gdxPolygon);
        } else if(other instanceof ShapeOperation.Rect) {
            ShapeOperation.Rect rect2 = (ShapeOperation.Rect) other;
            Rectangle gdxRect = new Rectangle(rect2.x, rect2.y, rect2.width, rect2.height);
            return gdxRect.intersects(gdxPolygon);
        }
        return false;
    }

    /**
     * Uses the polygon's added points as the corners of a geometry polygon.
     */
    private privabex.engine.client.domain.geometry.Polygon toGeometryPolygon(ShapeOperation.Polygon polygon) {
        int[][] points = new int[polygon.points.size()][2];
        for(int a = 0; a < points.length; a++) {
            Position p = polygon.points.get(a);
            points[a][0] = p.getX();
            points[a][1] = p.getY();
        }
        privabex.engine.client.domain.geometry.Polygon gdxPolygon = new privabex.engine.client.domain.geometry.Polygon(points);
        return gdxPolygon;
    }

    /**
     * Measured at the font's current scale, so callers set the scale first.
     */
    private float getTextHeight(String string) {
        glyphLayout.setText(state.fontCurrent.font, string);
        return glyphLayout.height;
    }

    private float getTextWidth(String string) {
        glyphLayout.setText(state.fontCurrent.font, string);
        return glyphLayout.width;
    }

    @Override
    public ICanvas.CanvasPaintApi createColorStyle(String color) {
        return new FillStyleColor(parseColor(color));
    }

    @Override
    public ICanvas.CanvasGradientApi createLinearGradient(double x0, double y0, double x1, double y1) {
        FillStyleGradient gradient = new FillStyleGradient((int) x0, (int) y0, (int) (x1 - x0), (int) (y1 - y0));
        return gradient;
    }

    /**
     * Pixel block in RGBA order, four bytes per pixel, rows of width pixels; the bytes are set to
     * null once the block is put back or the canvas frame buffer is released.
     */
    private static class ImageDataGDX implements ICanvas.CanvasImageDataApi {

        private int width;
        private int height;
        private byte[] data;

        public ImageDataGDX(int width, int height, byte[] data) {
            // E.g. 2 by 3 pixels need exactly 24 bytes.
            if(data.length != (width * height * 4)) {
                throw new IllegalArgumentException("Length of byte array ("
                        + data.length + ") must be width (" + width + ") "
                        + "* height (" + height + ") * 4 ( = " + (width * height * 4) + ")");
            }
            this.width = width;
            this.height = height;
            this.data = data;
        }

        /**
         * Every accessor goes through here, so use after release throws IllegalStateException.
         */
        private byte[] data() {
            if(data == null) {
                throw new IllegalStateException("The image data has been released");
            }
            return data;
        }

        @Override
        public int getAlphaAt(int x, int y) {
            // The index is (x + y * width) * 4 plus the channel: x 2, y 1, width 10 gives 48 for
            // red and 51 for alpha; only the array itself checks bounds.
            return toUnsignedInt(data()[(x + y * width) * 4 + 3]);
        }

        @Override
        public int getBlueAt(int x, int y) {
            return toUnsignedInt(data()[(x + y * width) * 4 + 2]);
        }

        @Override
        public int getGreenAt(int x, int y) {
            return toUnsignedInt(data()[(x + y * width) * 4 + 1]);
        }

        @Override
        public int getRedAt(int x, int y) {
            return toUnsignedInt(data()[(x + y * width) * 4 + 0]);
        }

        @Override
        public void setBlueAt(int color, int x, int y) {
            // Keeps the low 8 bits, so 256 stores 0 and 300 stores 44.
            data()[(x + y * width) * 4 + 2] = (byte) color;
        }

        @Override
        public void setGreenAt(int color, int x, int y) {
            data()[(x + y * width) * 4 + 1] = (byte) color;
        }

        @Override
        public void setRedAt(int color, int x, int y) {
            data()[(x + y * width) * 4 + 0] = (byte) color;
        }

        /**
         * Byte -1 reads as 255.
         */
        private static int toUnsignedInt(byte value) {
            return value & 0xFF;
        }

    }

    @Override
    public ICanvas.CanvasPatternApi createRepeatPattern(PlatformBitmap image, String repetition) {
        // Repetition names must match an enum constant exactly, or valueOf throws.
        return new FillStylePattern((ImageGDX) image, ICanvas.Repetition.valueOf(repetition));
    }

    @Override
    public ICanvas.CanvasPatternApi createPatternWithRepetition(PlatformBitmap image, ICanvas.Repetition repetition) {
        return new FillStylePattern((ImageGDX) image, repetition);
    }

    @Override
    public ICanvas.CanvasPatternApi createCanvasPattern(ICanvas image, String repetition) {
        return new FillStylePattern((CanvasGDX) image, ICanvas.Repetition.valueOf(repetition));
    }

    private static class FillStylePattern extends FillStyle implements ICanvas.CanvasPatternApi {

        public FillStylePattern(ImageGDX image, ICanvas.Repetition repetition) {

        }

        public FillStylePattern(CanvasGDX canvas, ICanvas.Repetition repetition) {

        }

        @Override
        void applyGlobalAlpha(float alpha) {
        }

        @Override
        float[] getBaseColor() {
            return new float[] {defaultColor.r, defaultColor.g, defaultColor.b, defaultColor.a};
        }

    }

	/**
	 * Shared platform ShapeRenderer set up with this state's projection and transform; fetched
	 * anew on every use so it follows the current state.
	 */
	private ShapeRenderer getShapeRenderer() {
		final PlatformLibGDX platform = (PlatformLibGDX)PrivabexEngineCore.getPlatform();
		return platform.getShapeRenderer(state.projectionMatrix, state.transformMatrix);
	}

	@Override
	public double measureText(String string) {
		if(state.fontCurrent == null) {
			throw new IllegalStateException("No font set");
		}
		if(string == null) {
			return 0;
		}
		applyFontScale();
		return getTextWidth(string);
	}

	@Override
	public void arcPath(double centerX, double centerY, double radius, double startAngleRadians,
			double endAngleRadians) {
		double startAngleDegrees = Math.toDegrees(startAngleRadians);
		double endAngleDegrees = Math.toDegrees(endAngleRadians);
		// The start is taken modulo 360 but the end only when above 360, and an end below the
		// start gets a full turn added: 300 to 30 degrees becomes 300 to 390, a 90 degree arc.
		startAngleDegrees = startAngleDegrees % 360;
		if(!(endAngleDegrees <= 360)) {
			endAngleDegrees = endAngleDegrees % 360;
		}
		if(startAngleDegrees > endAngleDegrees) {
			endAngleDegrees+=360;
		}
		float arcSizeInFullCircles = (float) (endAngleDegrees - startAngleDegrees);
		float polarAngleIncrementDivisor = arcSizeInFullCircles / 360f;
		// At least one segment, even for zero radius or zero sweep.
		int circleQuality = Math.max(1, (int)(((float) Math.cbrt(radius)) * 6 * polarAngleIncrementDivisor));
		float polarAngleIncrement = polarAngleIncrementDivisor * MathUtils.PI2 / circleQuality;

		// Each step rotates the previous offset by the fixed increment instead of calling cos and
		// sin for every point.
		float cosAngleIncrement = MathUtils.cos(polarAngleIncrement);
		float sineAngleIncrement = MathUtils.sin(polarAngleIncrement);

		// The constant is pi/180.
		float startAngleDegreeRad = (float) (startAngleDegrees * MathUtils.degreesToRadians);

		float x = (float) (MathUtils.cos(startAngleDegreeRad) * radius);
		float y = (float) (MathUtils.sin(startAngleDegreeRad) * radius);

		// With an origin already set the arc joins the path by a straight line to its start;
		// otherwise the loop's first pass makes the arc start the origin.
		if(currentPath.origin != null) {
			lineTo(centerX + x, centerY + y);
		}

		for (int a = 0; a < circleQuality; a++) {
			// Apply the rotation matrix
			if(currentPath.origin == null ) {
				currentPath.setOrigin(new Position((int) (centerX + x),(int) (centerY + y)));
			}
			float tmp = x;
			x = (cosAngleIncrement * x - sineAngleIncrement * y);
			y = (sineAngleIncrement * tmp + cosAngleIncrement * y);
			lineTo(centerX + x, centerY + y);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
		arcPath(x, y, radius, startAngle, endAngle);
	}

	@Override
	public void drawCanvasAt(ICanvas canvas, double x, double y) {
		// Copies the whole source canvas at its own size.
		drawCanvasRegion(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), x, y, canvas.getWidth(), canvas.getHeight());
	}

	@Override
	public void drawCanvasSized(ICanvas canvas, double x, double y, double width, double height) {
		// The whole source canvas is scaled to the requested size.
		drawCanvasRegion(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), x, y, width, height);
	}

	@Override
	public void drawCanvasRegion(ICanvas canvas, double sx, double sy, double sw, double sh, double dx, double dy,
			double dw, double dh) {
		if(released2) {
			PrivabexEngineCore.logException(new IllegalStateException("Skipping image draw, the canvas has been released (" + getWidth() + "x" + getHeight() + ")"));
			return;
		}

		CanvasGDX c2 = (CanvasGDX) canvas;
		// The screen copy is taken before this canvas binds its own frame buffer.
		TextureRegion screenRegion = c2.onScreen ? ScreenUtils.getFrameBufferTexture() : null;
		applyClip();
		if(!onScreen) {
            getFrameBuffer().begin();
        }
		// Asking the source for its frame buffer creates one when missing and throws if the source
		// was released.
		drawTextureRegion(screenRegion == null ? c2.getFrameBuffer().getColorBufferTexture() : screenRegion.getTexture(), sx, sy, sw, sh, dx, dy, dw, dh);
		if(!onScreen) {
            getFrameBuffer().end();
        }

		// The temporary screen texture is disposed at once, after flushing any batch that still
		// refers to it.
		if(screenRegion != null) {
			if(((PlatformLibGDX) PrivabexEngineCore.getPlatform()).isTextureWaitingFlush(screenRegion.getTexture())) {
				((PlatformLibGDX) PrivabexEngineCore.getPlatform()).flushPendingBatches();
			}
			screenRegion.getTexture().dispose();
		}
	}

	@Override
	public String getCompositeOperation() {
		return state.globalCompositeOperation.toString();
	}

	@Override
	public String getFont() {
		if(state.fontCurrent == null) {
			return null;
		} else {
			return state.fontCurrentSize + "px " + state.fontCurrent.fontName;
		}
	}

	@Override
	public void setCompositeOperation(ICanvas.Composite globalCompositeOperation) {
		this.state.globalCompositeOperation = globalCompositeOperation;
	}

	@Override
	public void setCompositeOperationName(String globalCompositeOperation) {
		// Null or empty names mean SOURCE_OVER; others must match an enum constant exactly or
		// valueOf throws.
		setCompositeOperation(StringUtil.isEmpty(globalCompositeOperation)
				? ICanvas.Composite.SOURCE_OVER : ICanvas.Composite.valueOf(globalCompositeOperation));
	}

	@Override
	public void setFontStretch(String stretch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLetterSpacing(String letterSpacing) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLineDashOffset(double lineDashOffset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLineWidth(double lineWidth) {
		// Truncated toward zero, so 0.5 gives 0.
		state.lineWidth = (int) lineWidth;
	}

	@Override
	public void setQuality(double quality) {
	}

	@Override
	public void setShadowOffsetX(double shadowOffsetX) {
		// Offsets are truncated to whole pixels.
		this.state.shadowOffsetX = (int) shadowOffsetX;
	}

	@Override
	public void setShadowOffsetY(double shadowOffsetY) {
		this.state.shadowOffsetY = (int) shadowOffsetY;
	}

	@Override
	public void setTextAlign(ICanvas.TextAlign textAlign) {
		Logger2.warn("Unimplemented: setTextAlign");
	}

	@Override
	public void setTextAlignName(String textAlign) {
		Logger2.warn("Unimplemented: setTextAlign");
	}

	@Override
	public void setTextBaseline(ICanvas.TextBaseline textBaseline) {
		this.state.fontCurrentBaseline = textBaseline;
	}

	@Override
	public void setTextBaselineName(String textBaseline) {
		// Names must match an enum constant exactly.
		setTextBaseline(ICanvas.TextBaseline.valueOf(textBaseline));
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int radius) {
		// Adds one to x and y and takes one off width and height before the shared rounding code
		// draws, e.g. (0, 0, 10, 10) becomes (1, 1, 9, 9).
		super.drawRoundRect(x + 1, y + 1, width - 1, height - 1, radius);
	}

    /**
     * Returns this canvas's frame buffer, making one when none exists or the existing one is
     * marked invalidated; returns null for an on-screen canvas and throws on a released one.
     */
    public FrameBuffer getFrameBuffer() {
        if(released2) {
            throw new IllegalStateException("The canvas has been released (" + getWidth() + "x" + getHeight() + ")");
        }
        if(frameBuffer != null) {
            // An invalidated buffer is disposed and replaced, so its contents are lost.
            if (frameBuffer.invalidated != null) {
                frameBuffer.dispose();
                frameBuffer = null;
            }
        }
        if(frameBuffer == null && !onScreen) {
            try {
                frameBuffer = new PlatformLibGDX.PrivabexEngineFrameBuffer(pixelFormat, width, height, !noDepthBuffer, false);
                if(frameBuffer.invalidated != null) {
                    throw new RuntimeException("Error while creating framebuffer", frameBuffer.invalidated);

                }
            } catch(Exception e1) {
                final String errorMessage = "Error creating framebuffer for canvas size " + width + "/" + height
                        + " (format = " + pixelFormat + ", no depth buffer = " + noDepthBuffer + "): " + e1;

                // A failure with RGBA4444 is final; with RGBA8888 one retry uses RGBA4444, and on
                // success the canvas keeps that format for later buffers.
                if(Pixmap.Format.RGBA4444.equals(pixelFormat)) {
                    throw new RuntimeException(errorMessage, e1);
                } else {
                    Logger2.error(errorMessage);
                    try {
                        frameBuffer = new PlatformLibGDX.PrivabexEngineFrameBuffer(Pixmap.Format.RGBA4444, width, height, true, false);
                        if(frameBuffer.invalidated != null) {
                            throw new RuntimeException("Error while creating framebuffer", frameBuffer.invalidated);
                        }
                        PrivabexEngineCore.sendRemoteLog("Recovered from frame buffer initialization failure by switching format / omitting depth buffer");
                        pixelFormat = Pixmap.Format.RGBA4444;
                    } catch(Exception e2) {
                        Logger2.error("Failed retry creating framebuffer: " + e2);
                        // When the retry fails too, the first error is the one thrown.
                        throw new RuntimeException(errorMessage, e1);
                    }
                }
            }

            // A new frame buffer starts out cleared
            clear();
        }
        return frameBuffer;
    }

    /**
     * Disposes the frame buffer and drops the bytes of every image data taken from this canvas;
     * unless the canvas is released, the next getFrameBuffer builds a new cleared one.
     */
    private void releaseFrameBuffer() {
        if(frameBuffer != null) {
            if(((PlatformLibGDX) PrivabexEngineCore.getPlatform()).isTextureWaitingFlush(frameBuffer.getColorBufferTexture())) {
                // Flush first, the pending batch may still use the frame buffer texture
                ((PlatformLibGDX) PrivabexEngineCore.getPlatform()).flushPendingBatches();
            }
            frameBuffer.dispose();
            frameBuffer = null;
        }
        Iterator<ImageDataGDX> iterator = imageDataList.iterator();
        while(iterator.hasNext()) {
            // Outstanding image data objects now throw on access.
            iterator.next().data = null;
            iterator.remove();
        }
    }

    /**
     * Frees the frame buffers of all live canvases and disposes every cached font and shader; the
     * static fields still hold the disposed objects until restoreAfterContextLoss sets them to
     * null.
     */
    public static void disposeShaders() {
        synchronized(liveCanvases) {
            for(CanvasGDX c : liveCanvases) {
                c.releaseFrameBuffer();
            }
        }
        for(Map.Entry<String, BitmapFontPrivabex> e : fontCache.entrySet()) {
            e.getValue().font.dispose();
        }
        if(fontShader != null) {
            fontShader.dispose();
        }
        if(pmaFontShader != null) {
            pmaFontShader.dispose();
        }
        if(outlineFontShader != null) {
            outlineFontShader.dispose();
        }
        if(pmaOutlineShader != null) {
            pmaOutlineShader.dispose();
        }
        if(gradientFontShader != null) {
            gradientFontShader.dispose();
        }
        if(plainShader != null) {
            plainShader.dispose();
        }
    }

	@Override
	public void fillRoundRectShadow(String color, double left, double top, double width, double height,
			double heightPlusOutlineWidth, double roundRadius, double shadowBlur, double shadowOffsetX) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Used after a GL context loss: reloads the shader and font of every live canvas's current and
	 * saved states, rebuilds each projection, clears each canvas, then fires CanvasRestoreEvent.
	 */
	public static void restoreAfterContextLoss() {
	    // Cached fonts and shaders are dropped. Those held by canvas states are rebuilt below, the
	    // rest lazily on next use.
	    fontCache.clear();
	    defaultFont = null;
        fontShader = null;
        pmaFontShader = null;
        outlineFontShader = null;
        pmaOutlineShader = null;
        gradientFontShader = null;
        plainShader = null;

        synchronized(liveCanvases) {
            for(CanvasGDX c : liveCanvases) {
                reloadStateResources(c.state);
                for(Settings s : c.savedStates) {
                    reloadStateResources(s);
                }
                // Rebuilding the projection drops any scale, rotate or translate on the current
                // state; saved states keep theirs.
                c.setCanvasSize(c.width, c.height);
                // Clearing goes through getFrameBuffer, so an off-screen canvas without a buffer
                // gets a new one here.
                c.clear();
            }
        }
        EventBus.fire(new CanvasRestoreEvent());
    }

    /**
     * Resets the batch shader to plain and swaps the font for one loaded by the same name, through
     * the cache, so each name is loaded once across all states.
     */
    private static void reloadStateResources(Settings s) {
        s.spriteBatchShader = getPlainShader();
        if(s.fontCurrent != null) {
            String fontName = s.fontCurrent.fontName;
            s.fontCurrent = fontCache.get(fontName);
            if(s.fontCurrent == null) {
                s.fontCurrent = new BitmapFontPrivabex(fontName, loadFont(fontName));
                fontCache.put(fontName, s.fontCurrent);
            }
        }
    }

}
