/*
 * Implements a 2D canvas drawing API with libGDX OpenGL calls. An on-screen canvas draws straight
 * to whatever target is bound. An offscreen canvas draws into a frame buffer that it creates
 * lazily, and most drawing calls bind and unbind it around their GL work. moveTo, lineTo, arc and
 * rect build a list of shapes, which fill, stroke and clip consume. A clip made of a single
 * rectangle becomes a scissor box; any other clip is written into the depth buffer, so later draws
 * pass only where the depth test matches. Fonts and shaders sit in static caches shared by every
 * registered canvas, which disposeStatic frees and resetStatic rebuilds.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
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
import java.util.Map.Entry;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.bezier.BezierSampler;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.SignalEvent;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.u.ColorParser;

/**
 * A path must be opened with beginPath or moveTo before lineTo, arc or quadraticCurveTo are
 * called, because those write into currentPath without checking it for null. save pushes the
 * drawing settings and restore pops them.
 */
public class GdxCanvas extends BaseCanvas {

  /**
   * Canvas size in pixels, set only by setupCamera. The offscreen frame buffer is built at this
   * size, and clearRect compares against it to detect a clear of the whole canvas.
   */
  private int width;
  private int height;
  /**
   * Set once by doRelease. After that obtainFrameBuffer and setGlobalAlpha throw, while image and
   * canvas draws are logged and skipped.
   */
  private boolean disposed;

  /**
   * These are the shapes of the current path, built by rect and closePath. clip copies
   * them into the state's clip.
   */
  private List<PathShape> shapes = new ArrayList<PathShape>();
  /**
   * These shaders and the default font are static and shared by every canvas. Their getters
   * compile or load them on first use, disposeStatic disposes them, and resetStatic sets them back
   * to null so that the next getter call builds them again.
   */
  private static ShaderProgram offscreenFontShader;
  private static ShaderProgram onscreenFontShader;
  private static ShaderProgram gradientShader;
  private static ShaderProgram defaultShader;
  private static BitmapFont defaultFont;
  private static ShaderProgram fontShaderPlain;
  private static ShaderProgram fontShaderFlat;
  /**
   * The subpath being built. lineTo, arc and quadraticCurveTo append to it, and closePath turns it
   * into an entry of shapes and sets it back to null.
   */
  private PathShape.Polyline currentPath;

  /**
   * Guarded by synchronizing on the list itself, both for add and remove and for the static loops
   * that walk it.
   */
  private static List<GdxCanvas> liveCanvases = new ArrayList<GdxCanvas>();

  /**
   * state holds the settings in effect. save pushes this very object onto stateStack and continues
   * with a copy, so the pushed object is exactly what restore brings back.
   */
  private DrawState state = new DrawState();
  private List<DrawState> stateStack = new ArrayList<DrawState>();

  /**
   * Fonts keyed by font name alone. The pixel size is applied as a scale at draw time, so one
   * entry serves every size of a name.
   */
  private static Map<String, FontEntry> fontCache = new HashMap<String, GdxCanvas.FontEntry>();

  /**
   * Each ImageData returned by getImageData stays here until putImageData consumes it or
   * disposeResources releases its pixels.
   */
  private List<ImageData> images = new ArrayList<ImageData>();
  /**
   * Offscreen target, created lazily by obtainFrameBuffer; it stays null for on-screen canvases.
   */
  private LibgdxPlatform.GuardedFrameBuffer frameBuffer;
  /**
   * One layout object is reused by textWidth and textHeight, so a measurement holds only until the
   * next call.
   */
  private GlyphLayout glyphLayout = new GlyphLayout();
  /**
   * The clipMin value that drawTextureRegion last sent to the shader. When the next draw has a
   * different value, the batch is flushed first.
   */
  private Vector3 lastOffset;
  /**
   * Array last returned by getTransformArray; it is replaced with a new array whenever the
   * transform changes.
   */
  private float[] matrixCache;
  private static Color BLACK = new Color(0, 0, 0, 1);
  /**
   * First depth-mask pass of renderWithStencil. It draws every clip shape that closePath did not
   * mark as overlapping an earlier one.
   */
  private Callback fillPass = new Callback() {

    @Override
    public void perform() {
      shapeRenderer().begin(ShapeType.Filled);
      for (PathShape s : state.pathShapes) {
        if (!s.dirty) {
          s.draw(shapeRenderer());
        }
      }
      shapeRenderer().end();
    }
  };

  /**
   * Second depth-mask pass. It draws only the shapes marked dirty, and renderWithStencil runs it
   * with the depth comparison reversed and a separate depth range.
   */
  private Callback strokePass = new Callback() {

    @Override
    public void perform() {
      shapeRenderer().begin(ShapeType.Filled);
      for (PathShape s : state.pathShapes) {
        if (s.dirty) {
          s.draw(shapeRenderer());
        }
      }
      shapeRenderer().end();
      
    }
  };

  /**
   * An on-screen canvas draws to the bound target with a y-down camera. An offscreen canvas draws
   * into frameBuffer and blends source-over as premultiplied colour.
   */
  private boolean onScreen;
  /**
   * When true, the frame buffer is built without a depth buffer and resetClip only turns the
   * scissor off.
   */
  private boolean depthDisabled;
  /**
   * Always RGBA8888 or RGBA4444. obtainFrameBuffer switches it to RGBA4444 if building the buffer
   * in the first format fails.
   */
  private Format pixelFormat;

  public GdxCanvas(int width, int height, boolean onScreen) {
    this(width, height, onScreen, false, false);
  }

  public GdxCanvas(int width, int height, boolean onScreen, boolean noDepth,
      boolean forceRgba) {
    this.onScreen = onScreen;
    this.depthDisabled = noDepth;
    // forceRgba bypasses the platform's preferred format. Any format other than the two
    // four-channel ones is rejected with UnsupportedOperationException.
    pixelFormat = forceRgba ? Format.RGBA8888 : ((LibgdxPlatform) MapScreen
        .getGameEngine()).getPixelFormat();
    if (!Format.RGBA8888.equals(pixelFormat)
        && !Format.RGBA4444.equals(pixelFormat)) {
        throw new UnsupportedOperationException(
            new String(new char[]{'U','n','s','u','p','p','o','r','t','e','d',' ',
                'f','o','r','m','a','t',' '}) + pixelFormat);
    }
    // Sizes below one are raised to one, so a 0x0 request yields a 1x1 camera and frame buffer.
    setupCamera(Math.max(1, width), Math.max(1, height));
    // Registration lets disposeStatic and resetStatic reach every canvas. doRelease removes the
    // canvas again.
    synchronized (liveCanvases) {
      liveCanvases.add(this);
    }
  }

  /**
   * Sets the GL blend function for ShapeRenderer drawing from state.composite. LIGHTER has no case
   * here and throws, while applyCompositeBlendBatch accepts it for sprite drawing.
   */
  private void applyCompositeBlend() {
    Gdx.gl.glEnable(GL20.GL_BLEND);
    if (state.composite.equals(Composite.SOURCE_OVER)) {
      // Offscreen colours are treated as premultiplied, so the source is added unscaled. On-screen
      // uses plain alpha blending for both colour and alpha.
      if (!onScreen) {
        Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
      } else {
        Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA,
            GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA,
            GL20.GL_ONE_MINUS_SRC_ALPHA);
      }
    } else if (state.composite.equals(Composite.DESTINATION_OUT)) {
      Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR,
          GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
    } else if (state.composite.equals(Composite.DESTINATION_ATOP)) {
      Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE_MINUS_DST_ALPHA,
          GL20.GL_DST_ALPHA, GL20.GL_ONE, GL20.GL_SRC_ALPHA);
    } else if (state.composite.equals(Composite.SOURCE_ATOP)) {
        Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA,
          GL20.GL_DST_ALPHA, GL20.GL_ONE);
    } else {
        throw new UnsupportedOperationException(
            new String(new char[]{'C','o','m','p','o','s','i','t','e',' ','o','p','e',
              'r','a','t','i','o','n',' ','n','o','t',' ','s','u','p','p','o','r','t','e',
              'd',':',' '}) + state.composite);
    }
  }
  
  /**
   * Uses the same mapping as applyCompositeBlend. It is set both on the SpriteBatch, which applies
   * its own blend function when it renders, and directly on GL, so that the GL state matches at
   * once.
   */
  private void applyCompositeBlendBatch(SpriteBatch batch) {
    batch.enableBlending();
    Gdx.gl.glEnable(GL20.GL_BLEND);
    if (state.composite.equals(Composite.SOURCE_OVER)) {
      if (!onScreen) {
        batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
      } else {
        batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA,
            GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA,
            GL20.GL_ONE_MINUS_SRC_ALPHA);
      }
    } else if (state.composite.equals(Composite.DESTINATION_OUT)) {
      batch.setBlendFunctionSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR, GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
      Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR,
          GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR);
    } else if (state.composite.equals(Composite.DESTINATION_ATOP)) {
      batch.setBlendFunctionSeparate(GL20.GL_ONE_MINUS_DST_ALPHA, GL20.GL_DST_ALPHA, GL20.GL_ONE, GL20.GL_SRC_ALPHA);
      Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE_MINUS_DST_ALPHA,
          GL20.GL_DST_ALPHA, GL20.GL_ONE, GL20.GL_SRC_ALPHA);
    } else if (state.composite.equals(Composite.SOURCE_ATOP)) {
      batch.setBlendFunctionSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_DST_ALPHA, GL20.GL_ONE);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA,
          GL20.GL_DST_ALPHA, GL20.GL_ONE);
    } else if (state.composite.equals(Composite.LIGHTER)) {
      Gdx.gl.glBlendColor(0xff, 0xff, 0xff, 0x01);
      batch.setBlendFunctionSeparate(GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR);
      Gdx.gl.glBlendFuncSeparate(GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR,
          GL20.GL_CONSTANT_COLOR, GL20.GL_CONSTANT_COLOR);
    } else {
        throw new UnsupportedOperationException(
            new String(new char[]{'C','o','m','p','o','s','i','t','e',' ','o','p','e',
                'r','a','t','i','o','n',' ','n','o','t',' ','s','u','p','p','o','r','t','e',
                'd',':',' '}) + state.composite);
    }
  }

  /**
   * Frees the GL resources of every live canvas, every cached font and each compiled shader. The
   * static fields keep the disposed objects, and the getters rebuild a field only when it is null,
   * so resetStatic is what lets them load fresh ones.
   */
  public static void disposeStatic() {
    synchronized (liveCanvases) {
      for (GdxCanvas glCanvas : liveCanvases) {
        glCanvas.disposeResources();
      }
    }
    for (Entry<String, FontEntry> fontEntry : fontCache.entrySet()) {
      fontEntry.getValue().font.dispose();
    }
    if (fontShaderPlain != null) {
      fontShaderPlain.dispose();
    }
    if (fontShaderFlat != null) {
      fontShaderFlat.dispose();
    }
    if (offscreenFontShader != null) {
        offscreenFontShader.dispose();
      }
    if (onscreenFontShader != null) {
        onscreenFontShader.dispose();
      }
    if (gradientShader != null) {
      gradientShader.dispose();
    }
    if (defaultShader != null) {
      defaultShader.dispose();
    }
  }

  /**
   * Pixels are tightly packed RGBA bytes, row after row, and channel c of pixel (x, y) sits at (x
   * + y * width) * 4 + c. For width 10, pixel (3, 2) starts at byte 92, so red is at 92, green 93,
   * blue 94 and alpha 95.
   */
  private static class ImageData implements CanvasImageDataApi {
    private byte[] pixels;
    private int width;
    private int height;

    public ImageData(int width, int height, byte[] pixels) {
      // A 10x5 image therefore needs exactly 200 bytes; any other length is rejected.
      if (pixels.length != width * 4 * height) {
        throw new IllegalArgumentException(
            new String(new char[]{'L','e','n','g','t','h',' ','o','f',' ','b','y','t',
                'e',' ','a','r','r','a','y',' ','('}) + pixels.length
                + new String(new char[]{')',' ','m','u','s','t',' ','b','e',' ','w','i','d','t',
                    'h',' ','('}) + width
                + new String(new char[]{')',' ','*',' ','h','e','i','g','h','t',' ','('}) + height
                + new String(new char[]{')',' ','*',' ','4',' ','(',' ','=',' '}) + (width * height * 4) + ')');
      }
      this.width = width;
      this.height = height;
      this.pixels = pixels;
    }

    /**
     * pixels becomes null when putImageData consumes the image or the owning canvas releases it.
     * Every accessor goes through this method, so later use fails with IllegalStateException.
     */
    private byte[] requirePixels() {
      if (pixels == null) {
        throw new IllegalStateException(
            new String(new char[]{'T','h','e',' ','i','m','a','g','e',' ','d','a','t','a',' ',
                'h','a','s',' ','b','e','e','n',' ','r','e','l','e','a','s','e','d'}));
      }
      return pixels;
    }

    /**
     * Java bytes are signed, and masking maps -1 back to 255, so every getter returns 0 to 255.
     */
    private static int unsigned(byte b) {
      return (int) b & 0xff;
    }

    @Override
    public int getBlue(int x, int y) {
      return unsigned(requirePixels()[(x + y * width) * 4 + 2]);
    }

    @Override
    public int getAlpha(int x, int y) {
      return unsigned(requirePixels()[(x + y * width) * 4 + 3]);
    }

    /**
     * Setters keep only the low eight bits of color, so 256 is stored as 0 and -1 reads back as
     * 255.
     */
    @Override
    public void setRed(int color, int x, int y) {
      requirePixels()[(x + y * width) * 4 + 0] = (byte) color;
    }

    @Override
    public int getGreen(int x, int y) {
      return unsigned(requirePixels()[(x + y * width) * 4 + 1]);
    }

    @Override
    public void setBlue(int color, int x, int y) {
      requirePixels()[(x + y * width)*4 + 2] = (byte) color;
    }

    @Override
    public int getRed(int x, int y) {
      return unsigned(requirePixels()[(x + y * width)*4 + 0]);
    }

    @Override
    public void setGreen(int color, int x, int y) {
      requirePixels()[(x + y * width)*4 + 1] = (byte) color;
    }
  }

  private static class CanvasPattern extends Paint implements CanvasPatternApi {
    public CanvasPattern(GdxCanvas glCanvas, Repetition repetition) {}
    public CanvasPattern(ImageTexture texture, Repetition repetition) {}

    @Override
    void setAlpha(float alpha) {}

    @Override
    float[] getColor() {
      return new float[] {BLACK.r, BLACK.g, BLACK.b, BLACK.a};
    }
  }

  /**
   * Linear gradient paint. x0 and y0 hold the start point, and x1 and y1 hold the extent that
   * createLinearGradient computes as end minus start. A y1 of zero makes fillGradientRect run its
   * bands horizontally.
   */
  private static class CanvasGradient extends Paint implements
      CanvasGradientApi {

    /**
     * Stops are kept in the order addColorStop was called. fillGradientRect treats the first entry
     * as the lowest offset and the last as the highest, and it pads this list in place.
     */
    private List<ColorStop> colorStops = new ArrayList<ColorStop>();
    private int x0, y0, x1, y1;

    public CanvasGradient(int x0, int y0, int width, int height) {
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = width;
      this.y1 = height;
    }

    @Override
    public void addColorStop(double offset, String name) {
      // Parsed with 1 as ColorParser's second argument, where the canvas's own parseColor passes
      // the global alpha.
      addStop(offset, ColorParser.parseColor(name, 1));
    }

    @Override
    void setAlpha(float alpha) {}

    @Override
    float[] getColor() {
      return new float[] {BLACK.r, BLACK.g, BLACK.b, BLACK.a};
    }

    void addStop(double offset, float[] color) {
      colorStops.add(new ColorStop(offset, color));
    }

    private static class ColorStop {
      double offset;
      float[] color;

      public ColorStop(double offset, float[] color) {
        this.offset = offset;
        this.color = color;
      }
    }
  }

  /**
   * Plain RGBA paint over a four-element array that it keeps without copying, so setAlpha writes
   * into the array the caller passed.
   */
  private static class SolidColor extends Paint {
    float[] color;

    public SolidColor(float[] color) {
      if (color.length != 4) {
        throw new IllegalArgumentException();
      }
      this.color = color;
    }

    @Override
    void setAlpha(float alpha) {
      color[3] = alpha;
    }

    @Override
    float[] getColor() {
      return color;
    }

    /**
     * Equality compares the four components, which lets drawTextWithBaseline skip setColor when
     * the fill colour is unchanged. hashCode is constant, so equal instances always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SolidColor)) {
        return false;
      }
      return Arrays.equals(((SolidColor) obj).color, color);
    }

    @Override
    public int hashCode() {
      return 1;
    }
  }

  /**
   * All the settings that save and restore cover. It also holds the projection that scale,
   * translate and rotate change, and the shader used for sprite and text drawing. pathShapes is
   * the clip that was requested, and clipShapes is the clip that flushClip last applied.
   */
  private static class DrawState {

    /**
     * Built through createAffine as a unit matrix with zero translation.
     */
    private static final Affine2 IDENTITY = createAffine(1, 0, 0, 1, 0, 0);
    Affine2 transform = new Affine2(IDENTITY);
    Paint fillPaint = new SolidColor(new float[] {0, 0, 0, 1});
    float[] strokeColor = new float[] {0, 0, 0, 1};
    int lineWidth = 1;
    double globalAlpha = 1;
    private Vector3 clipMin;
    private Vector3 clipMax;

    Matrix4 projection;
    FontEntry fontEntry;
    int fontSize;
    TextBaseline textBaseline;
    List<PathShape> pathShapes;
    List<PathShape> clipShapes;
    private Composite composite = Composite.SOURCE_OVER;
    private float[] shadowColor;
    private int shadowOffsetX;
    private int shadowOffsetY;
    /**
     * The field initializer calls getDefaultShader, so the first DrawState ever created compiles
     * the default shader and needs a GL context.
     */
    private ShaderProgram shader = getDefaultShader();

    public DrawState() {}

    /**
     * The projection and transform are copied and the stroke colour array is duplicated.
     * fillPaint, fontEntry and shadowColor are shared with prev.
     */
    public DrawState(DrawState prev) {
      this.projection = prev.projection.cpy();
      this.transform = new Affine2(prev.transform);
      this.fillPaint = prev.fillPaint;
      this.strokeColor = new float[] {prev.strokeColor[0], prev.strokeColor[1],
          prev.strokeColor[2], prev.strokeColor[3]};
      this.lineWidth = prev.lineWidth;
      this.globalAlpha = prev.globalAlpha;
      this.fontEntry = prev.fontEntry;
      this.fontSize = prev.fontSize;
      this.textBaseline = prev.textBaseline;
      this.pathShapes =
          prev.pathShapes == null ? null : new ArrayList<PathShape>(
              prev.pathShapes);
      // If prev's clip was already applied (clipShapes equal to pathShapes), the copy points
      // clipShapes at its own new list. That list still compares equal by content, so flushClip on
      // the new state treats the clip as in place and does not redraw the mask.
      this.clipShapes =
          prev.clipShapes == null ? null : prev.clipShapes.equals(prev.pathShapes) ? pathShapes
              : prev.clipShapes;
      this.composite = prev.composite;
      this.shadowColor = prev.shadowColor;
      this.shadowOffsetX = prev.shadowOffsetX;
      this.shadowOffsetY = prev.shadowOffsetY;
      this.shader = prev.shader;
    }
  }

  /**
   * A cached font plus a snapshot of its metrics taken at load, before any scaling. color and size
   * record the paint and global alpha last given to font.setColor. sizeCache holds baseline
   * offsets keyed by the baseline and the pixel size joined with an underscore.
   */
  private static class FontEntry {
    String name;
    BitmapFont font;
    Map<String, Integer> sizeCache = new HashMap<String, Integer>();
    double size;
    Paint color;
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

    public FontEntry(String name, BitmapFont font) {
      this.name = name;
      this.font = font;
      BitmapFont.BitmapFontData data = font.getData();
      this.lineHeight = data.lineHeight;
      this.spaceWidth = data.spaceXadvance;
      this.xHeight = data.xHeight;
      this.capHeight = data.capHeight;
      this.ascent = data.ascent;
      this.descent = data.descent;
      this.down = data.down;
      this.scaleX = data.scaleX;
      this.scaleY = data.scaleY;
      this.padBottom = data.padBottom;
      this.padLeft = data.padLeft;
      this.padRight = data.padRight;
      this.padTop = data.padTop;
    }

    /**
     * BitmapFontData.setScale rescales these metrics relative to the current scale. Writing the
     * snapshot back before text is drawn makes applyFontScale start from the loaded values instead
     * of compounding on an earlier scale.
     */
    void restoreMetrics() {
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

  private abstract static class Paint implements CanvasPaintApi {
    abstract void setAlpha(float alpha);

    abstract float[] getColor();
  }

  /**
   * One element of a path. closePath sets dirty when a polyline overlaps an earlier shape, which
   * moves that shape from fillPass to strokePass when a clip mask is drawn.
   */
  private abstract static class PathShape {
    boolean dirty;

    abstract Rectangle getBounds();

    abstract void draw(ShapeRenderer renderer);

    /**
     * Axis-aligned rectangle added by rect. A clip made of one RectShape alone becomes a scissor
     * box in flushClip.
     */
    private static class RectShape extends PathShape {
      int x, y, width, height;
      Rectangle bounds;

      public RectShape(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        bounds = new Rectangle(x, y, width, height);
      }

      @Override
      Rectangle getBounds() {
        return bounds;
      }

      @Override
      void draw(ShapeRenderer renderer) {
        renderer.rect(x, y, width, height);
      }
    }

    /**
     * Two-point subpath that closePath produces when a polyline has a start and exactly one point.
     * Its bounds span the rounded endpoints: (5, 9) to (2, 3) gives x 2, y 3, width 3 and height
     * 6.
     */
    private static class LineSegment extends PathShape {
      Position start, end;
      Rectangle bounds;

      public LineSegment(Position start, Position end) {
        this.start = start;
        this.end = end;
        int lastMinX = Math.min(start.getRoundedX(), end.getRoundedX());
        int lastMinY = Math.min(start.getRoundedY(), end.getRoundedY());
        int lastWidth =
            Math.max(start.getRoundedX(), end.getRoundedX()) - lastMinX;
        int lastHeight =
            Math.max(start.getRoundedY(), end.getRoundedY()) - lastMinY;
        bounds = new Rectangle(lastMinX, lastMinY, lastWidth, lastHeight);
      }

      @Override
      Rectangle getBounds() {
        return bounds;
      }

      @Override
      void draw(ShapeRenderer renderer) {
        renderer.line(start.getRoundedX(), start.getRoundedY(),
            end.getRoundedX(), end.getRoundedY());
      }

    }

    /**
     * Subpath with a start vertex and the points that follow it. start is kept apart from points,
     * and toPolygon and getBounds use only points.
     */
    private static class Polyline extends PathShape {
      List<Position> points = new ArrayList<Position>();
      Position start;
      float[] polygonVertices;

      @Override
      Rectangle getBounds() {
        int lastMinX = Integer.MAX_VALUE;
        int lastMinY = Integer.MAX_VALUE;
        int lastMaxX = 0;
        int lastMaxY = 0;
        for (int i = 0; i < points.size(); i++) {
          Position p = points.get(i);
          lastMinX = Math.min(lastMinX, p.getRoundedX());
          lastMinY = Math.min(lastMinY, p.getRoundedY());
          lastMaxX = Math.max(lastMaxX, p.getRoundedX());
          lastMaxY = Math.max(lastMaxY, p.getRoundedY());
        }
        return new Rectangle(lastMinX, lastMinY, lastMaxX - lastMinX,
            lastMaxY - lastMinY);
      }

      @Override
      void draw(ShapeRenderer renderer) {
        // A start with no points, or points with no start, is rejected. An empty polyline draws
        // nothing.
        if ((start == null) != points.isEmpty()) {
          throw new IllegalStateException(
              new String(new char[]{'E','i','t','h','e','r',' ','o','r','i','g','i','n',
                  ' ','o','r',' ','p','o','i','n','t','s',' ','n','o','t',' ','s','e','t',' ','f','o',
                  'r',' ','p','o','l','y','g','o','n'}));
        }
        if (points.isEmpty()) {
          return;
        }
        // Flat x, y array with the start first and the points after it. It is built on demand and
        // reused until addPoint or setStart sets it back to null; three points give eight floats.
        if (polygonVertices == null) {
          polygonVertices = new float[(points.size() + 1) * 2];
          polygonVertices[0] = start.getRoundedX();
          polygonVertices[1] = start.getRoundedY();
          for (int i = 0; i < points.size(); i++) {
            Position p = points.get(i);
            polygonVertices[2 * (i + 1)] = p.getRoundedX();
            polygonVertices[2 * (i + 1) + 1] = p.getRoundedY();
          }
        }
        renderer.polygon(polygonVertices);
      }

      /**
       * A point added while there is no start gives the polyline a start at (0, 0).
       */
      void addPoint(int p, int q) {
        if (start == null) {
          start = new Position(0, 0);
        }
        points.add(new Position(p, q));
        polygonVertices = null;
      }

      /**
       * The start may be set only once, before any point. moveTo creates a new Polyline rather
       * than resetting this one.
       */
      public void setStart(Position start) {
        if (this.start != null) {
          throw new IllegalStateException(
              new String(new char[]{'O','r','i','g','i','n',' ','a','l','r','e','a','d','y',' ',
                  's','e','t',',',' ','t','h','i','s',' ','i','s',' ','p','r','o','b','a','b','l',
                  'y',' ','a','n',' ','e','r','r','o','r'}));
        }
        if (!points.isEmpty()) {
          throw new IllegalStateException(
              new String(new char[]{'S','e','t','t','i','n','g',' ','o','r','i','g','i','n',' ',
                  'a','f','t','e','r',' ','p','o','i','n','t','s',' ','h','a','v','e',' ','b','e',
                  'e','n',' ','a','d','d','e','d',',',' ','t','h','i','s',' ','i','s',' ',
                  'p','r','o','b','a','b','l','y',' ','a','n',' ','e','r','r','o','r'}));
        }
        this.start = start;
        polygonVertices = null;
      }
    }

  }

  /**
   * Offscreen canvases get the shader from the true branch of fontShader, on-screen canvases the
   * false branch.
   */
  private ShaderProgram getFontShaderPlain() {
    return fontShader(!onScreen);
  }

  /**
   * Compiles on first request and caches the result in one of two static fields. A failed compile
   * throws RuntimeException carrying the shader log.
   */
  public static ShaderProgram fontShader(boolean haveAlpha) {
    if (haveAlpha) {
      if (fontShaderFlat == null) {
        fontShaderFlat =
            new ShaderProgram(Gdx.files.internal(new String(new char[] {'g',
                'd', 'x', '_', 'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x',
                '_', 's', 'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't',
                '_', 's', 'h', 'a', 'd', 'e', 'r', '.', 'v', 'e', 'r', 't'})),
                Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_',
                    'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's',
                    'h', 'a', 'd', 'e', 'r', 's', '/', 'p', 'm', 'a', '_', 'f',
                    'o', 'n', 't', '_', 's', 'h', 'a', 'd', 'e', 'r', '.',
                    'f', 'r', 'a', 'g'})));
        if (!fontShaderFlat.isCompiled()) {
          throw new RuntimeException(
              new String(new char[]{'F', 'o', 'n', 't', ' ', 's', 'h', 'a', 'd', 'e', 
                  'r', ' ', 'c', 'o', 'm', 'p', 'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 
                  'f', 'a', 'i', 'l', 'e', 'd', ':', '\n'}) + fontShaderFlat.getLog());
        }
      }
      return fontShaderFlat;
    }
    if (fontShaderPlain == null) {
      fontShaderPlain =
          new ShaderProgram(Gdx.files.internal(new String(new char[] {'g',
              'd', 'x', '_', 'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x',
              '_', 's', 'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't',
              '_', 's', 'h', 'a', 'd', 'e', 'r', '.', 'v', 'e', 'r', 't'})),
              Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_', 'a',
                  's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's', 'h',
                  'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't', '_', 's',
                  'h', 'a', 'd', 'e', 'r', '.', 'f', 'r', 'a', 'g'})));
      if (!fontShaderPlain.isCompiled()) {
        throw new RuntimeException(
            new String(new char[]{'F', 'o', 'n', 't', ' ', 's', 'h', 'a', 'd', 'e', 'r', 
                ' ', 'c', 'o', 'm', 'p', 'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'a', 
                'i', 'l', 'e', 'd', ':', '\n'}) + fontShaderPlain.getLog());
      }
    }
    return fontShaderPlain;
  }

  /**
   * Used while gradient text writes its glyphs into the depth mask. It is built lazily from the
   * same vertex shader as the other text shaders.
   */
  private ShaderProgram getGradientShader() {
    if (gradientShader == null) {
      gradientShader =
          new ShaderProgram(Gdx.files.internal(new String(new char[] {'g',
              'd', 'x', '_', 'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x',
              '_', 's', 'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't',
              '_', 's', 'h', 'a', 'd', 'e', 'r', '.', 'v', 'e', 'r', 't'})),
              Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_', 'a',
                  's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's', 'h',
                  'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't', '_', 's',
                  'h', 'a', 'd', 'e', 'r', '_', 'n', 'o', 'a', 'l', 'p', 'h',
                  'a', '.', 'f', 'r', 'a', 'g'})));
      if (!gradientShader.isCompiled()) {
        throw new RuntimeException(
            new String(new char[]{'F', 'o', 'n', 't', ' ', 's', 'h', 'a', 'd', 'e', 'r', 
                ' ', 'c', 'o', 'm', 'p', 'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'a', 
                'i', 'l', 'e', 'd', ':', '\n'}) + gradientShader.getLog());
      }
    }
    return gradientShader;
  }
  
  /**
   * Shader for stroked text, which receives u_outlineColor in drawTextWithBaseline. On-screen and
   * offscreen canvases get separately cached variants.
   */
  private ShaderProgram getOnscreenFontShader() {
      if (onScreen) {
        if (onscreenFontShader == null) {
            onscreenFontShader =
                      new ShaderProgram(Gdx.files.internal(new String(new char[] {'g',
                          'd', 'x', '_', 'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x',
                          '_', 's', 'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't',
                          '_', 's', 'h', 'a', 'd', 'e', 'r', '.', 'v', 'e', 'r', 't'})),
                          Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_',
                              'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's',
                              'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't', '_',
                              's', 'h', 'a', 'd', 'e', 'r', '_', 'o', 'u', 't', 'l', 'i',
                              'n', 'e', 'd', '.', 'f', 'r', 'a', 'g'})));
                  if (!onscreenFontShader.isCompiled()) {
                      throw new RuntimeException(
                              new String(new char[]{'F', 'o', 'n', 't', ' ', 's', 'h', 'a', 'd', 'e', 'r', 
                                  ' ', 'c', 'o', 'm', 'p', 'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'a', 
                                  'i', 'l', 'e', 'd', ':', '\n'}) + onscreenFontShader.getLog());
                  }
        }
        return onscreenFontShader;
      }
    if (offscreenFontShader == null) {
      offscreenFontShader =
          new ShaderProgram(Gdx.files.internal(new String(new char[] {'g',
              'd', 'x', '_', 'a', 's', 's', 'e', 't', 's', '/', 'g', 'd', 'x',
              '_', 's', 'h', 'a', 'd', 'e', 'r', 's', '/', 'f', 'o', 'n', 't',
              '_', 's', 'h', 'a', 'd', 'e', 'r', '.', 'v', 'e', 'r', 't'})),
              Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_', 'a',
                  's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's', 'h',
                  'a', 'd', 'e', 'r', 's', '/', 'p', 'm', 'a', '_', 'f', 'o', 'n',
                  't', '_', 's', 'h', 'a', 'd', 'e', 'r', '_', 'o', 'u', 't', 'l',
                  'i', 'n', 'e', 'd', '.', 'f', 'r', 'a', 'g'})));
      if (!offscreenFontShader.isCompiled()) {
        throw new RuntimeException(
            new String(new char[]{'F', 'o', 'n', 't', ' ', 's', 'h', 'a', 'd', 'e', 'r', 
                ' ', 'c', 'o', 'm', 'p', 'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'a', 
                'i', 'l', 'e', 'd', ':', '\n'}) + offscreenFontShader.getLog());
      }
    }
    return offscreenFontShader;
  }

  /**
   * Setting pedantic to false stops ShaderProgram from throwing when a uniform the program does
   * not declare is set. drawTextureRegion sets its uniforms on whichever shader the state holds.
   */
  private static ShaderProgram getDefaultShader() {
    if (defaultShader == null) {
      ShaderProgram.pedantic = false;
      defaultShader =
          new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_shaders"
              + "/colorizing_pma_shader.vert"),
              Gdx.files.internal(new String(new char[] {'g', 'd', 'x', '_', 'a',
                  's', 's', 'e', 't', 's', '/', 'g', 'd', 'x', '_', 's', 'h',
                  'a', 'd', 'e', 'r', 's', '/', 'c', 'o', 'l', 'o', 'r', 'i',
                  'z', 'i', 'n', 'g', '_', 'p', 'm', 'a', '_',
                  's', 'h', 'a', 'd', 'e', 'r', '.', 'f', 'r', 'a', 'g'})));
      if (!defaultShader.isCompiled()) {
        throw new RuntimeException(
            new String(new char[]{'S', 'h', 'a', 'd', 'e', 'r', ' ', 'c', 'o', 'm', 'p', 
                'i', 'l', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'a', 'i', 'l', 'e', 'd', ':', 
                '\n'}) + defaultShader.getLog());
      }
    }
    return defaultShader;
  }

  /**
   * Only points are used, so the start vertex is left out of intersection tests.
   */
  private Polygon toPolygon(PathShape.Polyline polyline) {
    int[][] points = new int[polyline.points.size()][2];
    for (int i = 0; i < points.length; i++) {
      Position p = polyline.points.get(i);
      points[i][0] = p.getRoundedX();
      points[i][1] = p.getRoundedY();
    }
    return new Polygon(points);
  }

  /**
   * The parameter order matches setTransform and getTransformArray: m10 is the second argument and
   * m01 the third.
   */
  private static Affine2 createAffine(double m00, double m10, double m01,
      double m11, double m02, double m12) {
    Affine2 affine = new Affine2();
    affine.m00 = (float) m00;
    affine.m01 = (float) m01;
    affine.m02 = (float) m02;
    affine.m10 = (float) m10;
    affine.m11 = (float) m11;
    affine.m12 = (float) m12;
    return affine;
  }

  /**
   * Looks for a matching .fnt description and .png page in the font asset folder. If both exist,
   * the page gets linear filtering and the font is built flipped. Otherwise a warning is logged
   * and the library's built-in font is returned, which callers cache under the requested name.
   */
  private static BitmapFont loadFont(String name) {
      FileHandle fontFile = Gdx.files
              .internal(new String(new char[] {'g', 'd', 'x', '_', 'a', 's', 's', 'e', 't', 
                  's', '/', 'g', 'd', 'x', '_', 'f', 'o', 'n', 't', 's', '/'}) + name
                  + new String(new char[] {'.', 'f', 'n', 't'}));
      FileHandle imageFile = Gdx.files
              .internal(new String(new char[] {'g', 'd', 'x', '_', 'a', 's', 's', 'e', 't', 
                  's', '/', 'g', 'd', 'x', '_', 'f', 'o', 'n', 't', 's', '/'}) + name
              + new String(new char[] {'.', 'p', 'n', 'g'}));
      BitmapFont font;
      if (fontFile.exists() && imageFile.exists()) {
          Texture fontTexture =
                  new Texture(imageFile);
          fontTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
          font = new BitmapFont(fontFile,
                      new TextureRegion(fontTexture), true);
      } else {
          Log.warn(new String(new char[] {'F', 'o', 'n', 't', ' ', '\''})
                  + name + new String(new char[] {'\'', ' ', 'n', 'o', 't',
                      ' ', 'f', 'o', 'u', 'n', 'd', ',', ' ', 'u', 's', 'i',
                      'n', 'g', ' ', 'd', 'e', 'f', 'a', 'u', 'l', 't', ' ', 'f',
                      'o', 'n', 't'}));
          font = new BitmapFont(true);
      }
      return font;
  }

  /**
   * Fetches the platform's shared renderer, set up with this state's projection and transform. It
   * is fetched again on each use because state changes on save and restore.
   */
  private ShapeRenderer shapeRenderer() {
    return ((LibgdxPlatform) MapScreen.getGameEngine()).getShapeRenderer(
        state.projection, state.transform);
  }

  /**
   * A separate BitmapFont sharing the cached entry's font file and texture region, so scaling it
   * leaves the cached font alone. It is scaled for size 20, that is 20 / 32 = 0.625.
   */
  public static BitmapFont getDefaultFont() {
    if (defaultFont == null) {
      String name = new String(new char[] {'A', 'r', 'i', 'a', 'l'});
      FontEntry defaultFontEntry = fontCache.get(new String(new char[] {'A', 'r', 'i', 'a', 'l'}));
      if (defaultFontEntry == null) {
        Log.debug(new String(new char[] {'L', 'o', 'a', 'd', 'i', 'n', 'g', ' ', 'f', 'o', 'n', 't', ' ', 
            '\''}) + name + new String(new char[] {'\''}));
        BitmapFont font = loadFont(name);
        defaultFontEntry = new FontEntry(name, font);
        fontCache.put(name, defaultFontEntry);
      }
      defaultFont =
          new BitmapFont(defaultFontEntry.font.getData().fontFile,
              defaultFontEntry.font.getRegion(), true);
      setFontScale(defaultFont, 20);
      
    }
    return defaultFont;
  }

  /**
   * Replaces state.projection with a fresh camera matrix, y-down on-screen and y-up offscreen. Any
   * scale, translate or rotate on the current state's projection is dropped; saved states keep
   * their own.
   */
  private void setupCamera(int width, int height) {
    this.width = width;
    this.height = height;
    OrthographicCamera camera = new OrthographicCamera();
    camera.setToOrtho(onScreen, width, height);
    state.projection = camera.combined;
  }

  /**
   * Only polyline and rectangle shapes are tested, so a LineSegment never counts as overlapping.
   */
  private boolean pathIntersectsShape(PathShape.Polyline poly, PathShape shape) {
    Polygon polygon = toPolygon(poly);
    if (shape instanceof PathShape.Polyline) {
      return toPolygon((PathShape.Polyline) shape).intersectsPolygon(polygon);
    } else if (shape instanceof PathShape.RectShape) {
      PathShape.RectShape rectShape = (PathShape.RectShape) shape;
      Rectangle rect =
          new Rectangle(rectShape.x, rectShape.y, rectShape.width,
              rectShape.height);
      return rect.intersects(polygon);
    }
    return false;
  }

  /**
   * The result reflects the font's current scale, so applyFontScale has to run first.
   */
  private float textHeight(String text) {
    glyphLayout.setText(state.fontEntry.font, text);
    return glyphLayout.height;
  }

  private float textWidth(String text) {
    glyphLayout.setText(state.fontEntry.font, text);
    return glyphLayout.width;
  }

  /**
   * Hands ColorParser the current global alpha together with the CSS text.
   */
  private float[] parseColor(String color) {
    return ColorParser.parseColor(color, (float) state.globalAlpha);
  }

  /**
   * Drops every static resource without disposing it. Then, for each live canvas, it rebinds the
   * states to fresh fonts and shader, rebuilds the camera and clears the canvas, and finally it
   * fires a SignalEvent.
   */
  public static void resetStatic() {
    fontCache.clear();
    defaultFont = null;
    fontShaderPlain = null;
    fontShaderFlat = null;
    onscreenFontShader = null;
    offscreenFontShader = null;
    gradientShader = null;
    defaultShader = null;

    synchronized (liveCanvases) {
      for (GdxCanvas canvas : liveCanvases) {
        // The states, saved ones too, would keep the dropped fonts and shader otherwise.
        reloadStateResources(canvas.state);
        for (DrawState saved : canvas.stateStack) {
          reloadStateResources(saved);
        }
        // setupCamera also discards the current projection's transformations and replaces it with
        // a plain camera at the same size.
        canvas.setupCamera(canvas.width, canvas.height);
        canvas.clear();
      }
    }
    EventSource.fire(new SignalEvent());
  }

  /**
   * Fonts are looked up again by name and loaded and cached if no canvas has done so since the
   * cache was cleared.
   */
  private static void reloadStateResources(DrawState s) {
    s.shader = getDefaultShader();
    if (s.fontEntry != null) {
      String name = s.fontEntry.name;
      s.fontEntry = fontCache.get(name);
      if (s.fontEntry == null) {
        s.fontEntry = new FontEntry(name, loadFont(name));
        fontCache.put(name, s.fontEntry);
      }
    }
  }

  /**
   * If the buffer's colour texture is still in use as a render target on the platform, all targets
   * are unbound before disposal. Outstanding ImageData lose their pixels, so their accessors throw
   * afterwards.
   */
  private void disposeResources() {
    if (frameBuffer != null) {
      Texture colorBufferTexture = frameBuffer.getColorBufferTexture();
      if (((LibgdxPlatform) MapScreen.getGameEngine())
          .isTextureInUse(colorBufferTexture)) {
        ((LibgdxPlatform) MapScreen.getGameEngine()).unbindAllRenderTargets();
      }
      frameBuffer.dispose();
      frameBuffer = null;
    }
    for (Iterator<ImageData> it = images.iterator(); it.hasNext();) {
      it.next().pixels = null;
      it.remove();
    }
  }

  // masks the area drawn by the callbacks in the depth buffer
  private void renderWithStencil(Callback fillCallback, Callback strokeCallback) {
      if (depthDisabled) {
          Log.warn(new String(new char[]{'S','k','i','p','p','i','n','g',' ','d','e','p','t','h',
              ' ','b','u','f','f','e','r',' ','o','p','e','r','a','t','i','o','n',' ','b','e','c',
              'a','u','s','e',' ','d','e','p','t','h',' ','b','u','f','f','e','r',' ','i','s',' ',
              'd','i','s','a','b','l','e','d',' ','o','n',' ','t','h','i','s',' ','c','a','n','v',
              'a','s'}));
      }
      // Offscreen, the frame buffer is bound through forceBind for the whole mask pass and
      // released with unbindTarget at the end.
      if (!onScreen) {
          ((LibgdxPlatform.GuardedFrameBuffer) obtainFrameBuffer()).forceBind();
      }
      // Depth is cleared to 1 and colour writes are turned off, so the passes record only depth,
      // and only where shapes cover pixels.
      Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
      Gdx.gl.glDepthMask(true);
      Gdx.gl.glColorMask(false, false, false, false);
      Gdx.gl.glClearDepthf(1f);
      Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
      // Mask shapes are drawn with an identity transform. The saved array survives the reset
      // because getTransformArray builds a new array on change instead of writing into the cached
      // one.
      float[] matrix = isIdentityTransform() ? null : getTransformArray();
      if (matrix != null) {
        setTransform(1, 0, 0, 1, 0, 0);
      }
      Gdx.gl.glDepthFunc(GL20.GL_LESS);
      fillCallback.perform();
      if (strokeCallback != null) {
        // Overlapping shapes are drawn with the comparison reversed and in a separate depth range,
        // and the range is put back to 0..1 right after.
        Gdx.gl.glDepthFunc(GL20.GL_GREATER);
        Gdx.gl.glDepthRangef(2f, 3f);
        strokeCallback.perform();
        Gdx.gl.glDepthRangef(0f, 1f);
      }
      if (matrix != null) {
          setTransform(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);
      }
      Gdx.gl.glColorMask(true, true, true, true);
      // From here on, draws pass only where their depth equals what the mask wrote, so drawing
      // outside the masked shapes is rejected until resetClip turns depth testing off.
      Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
      if (!onScreen) {
          ((LibgdxPlatform.GuardedFrameBuffer) obtainFrameBuffer()).unbindTarget();
      }
  }

  private void applyFontScale() {
    setFontScale(state.fontEntry.font, state.fontSize);
  }

  /**
   * Bitmap fonts are treated as 32 px at scale 1, so a 16 px size scales by 0.5.
   */
  private static void setFontScale(BitmapFont font, int size) {
    font.getData().setScale(size / 32f);
  }

  /**
   * Wraps the array without copying it, and setGlobalAlpha later writes its alpha into it.
   */
  private void setFillColor(float[] color) {
    state.fillPaint = new SolidColor(color);
  }

  private void setStrokeColor(float[] color) {
    state.strokeColor = color;
  }

  /**
   * Closes an open subpath so that it joins shapes, applies any pending clip, and draws every
   * shape as lines in the stroke colour with GL line width width. Offscreen, the frame buffer is
   * bound only for this draw.
   */
  private void strokeLines(float width) {
    if (currentPath != null) {
      closePath();
    }
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    Gdx.gl20.glLineWidth(width);
    shapeRenderer().setColor(state.strokeColor[0], state.strokeColor[1],
        state.strokeColor[2], state.strokeColor[3]);
    shapeRenderer().begin(ShapeType.Line);
    applyCompositeBlend();
    for (PathShape shape : shapes) {
        shape.draw(shapeRenderer());
    }
    shapeRenderer().end();
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
  }

  @Override
  public void setFillStyle(String css) {
    setFillColor(parseColor(css));
  }

  @Override
  public void drawImageRaw(PlatformBitmap sourceImage, double srcx,
      double srcy, double srcWidth, double srcHeight, double dstx, double dsty,
      double dstWidth, double dstHeight) {
    markChanged();
    // A released canvas logs the draw and skips it instead of throwing. The source must be an
    // ImageTexture, and it is drawn through the sprite batch after the current clip is applied.
    if (disposed) {
      MapScreen.logException(new IllegalStateException(
          new String(new char[]{'S', 'k', 'i', 'p', 'p', 'i', 'n', 'g', ' ',
              'i', 'm', 'a', 'g', 'e', ' ', 'd', 'r', 'a', 'w', ' ', '('})
              + sourceImage.getPath()
              + new String(new char[]{')', ',', ' ', 't', 'h', 'e', ' ', 'c', 'a', 'n', 
              'v', 'a', 's', ' ', 'h', 'a', 's', ' ', 'b', 'e', 'e', 'n',
              ' ', 'r', 'e', 'l', 'e', 'a', 's', 'e', 'd', ' ', '('}) + getWidth()
              + new String(new char[] {'x'}) + getHeight()
              + new String(new char[] {')'})));
      return;
    }
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    drawTextureRegion(((ImageTexture) sourceImage).getTexture(), srcx, srcy,
        srcWidth, srcHeight, dstx, dsty, dstWidth, dstHeight);
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
  }

  /**
   * x1, y1, d and e give the source rectangle and x2, y2, f and g the destination rectangle; the
   * source is read with y flipped. Sprites queued under a different clipMin are flushed first, so
   * the uniforms set below do not reach them.
   */
  private void drawTextureRegion(Texture texture, double x1, double y1,
      double d, double e, double x2, double y2, double f, double g) {
      if (!TextUtils.equalsNullSafe(lastOffset, state.clipMin)) {
          obtainDrawBatch().flush();
      }
    obtainDrawBatch().textures.add(texture);
      // With colour bounds set through setClipBounds, the shader gets both HSV bounds and an area
      // of (0, 0, 1, 1). Without them the area is all zeros.
      if (state.clipMin != null) {
          state.shader.setUniformf(
                  new String(new char[] {'u', '_', 's', 'o', 'u', 'r', 'c', 'e', 'C', 'o', 'l', 'o', 'r', 'L', 'i', 'g', 'h', 't', 'e', 's', 't'}),
                  state.clipMin);
          state.shader.setUniformf(
                  new String(new char[] {'u', '_', 't', 'a', 'r', 'g', 'e', 't', 'C', 'o', 'l', 'o', 'r', 'L', 'i', 'g', 'h', 't', 'e', 's', 't'}),
                  state.clipMax);
          state.shader.setUniformf(
                  new String(new char[] {'u', '_', 'a', 'r', 'e', 'a', 'R', 'e', 'c', 't', 'a', 'n', 'g', 'l', 'e'}), 0f, 0f, 1f, 1f);
      } else {
          state.shader.setUniformf(
                  new String(new char[] {'u', '_', 'a', 'r', 'e', 'a', 'R', 'e', 'c', 't', 'a', 'n', 'g', 'l', 'e'}), 0f, 0f, 0f, 0f);
      }
      lastOffset = state.clipMin;
    obtainDrawBatch().draw(texture, (float) x2, (float) y2, (float) f,
        (float) g, (int) x1, (int) y1, (int) d, (int) e, false, true);
  }

  /**
   * Draws with the current fill paint, stroke colour and shadow colour.
   */
  private void drawTextInternal(String text, double x, double y, boolean stroke) {
      drawTextWithBaseline(text, x, y, stroke, state.fillPaint, state.strokeColor, state.shadowColor);
  }
  
  /**
   * Solid paints draw an optional shadow copy and then the text with a plain or outline shader. A
   * gradient paint first outlines the text in a darkened colour by calling this method again with
   * a SolidColor. It then writes the glyphs into the depth mask and fills a gradient rectangle
   * over them, so the gradient shows only inside the letters.
   */
  private void drawTextWithBaseline(final String text, final double x, final double y, final boolean stroke, final Paint paint,
          final float[] strokeColor, final float[] shadowColor) {
    if (state.fontEntry == null) {
      throw new IllegalStateException(
          new String(new char[]{'N', 'o', ' ', 'f', 'o', 'n', 't', ' ', 's', 'e', 't'}));
    }
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
      // Called only to push the state's alpha, blend and shader onto the shared batch before the
      // clip and text passes.
      obtainDrawBatch();
      if (!onScreen) {
          obtainFrameBuffer().end();
      }
    flushClip();
    // Undoes any scaling left by earlier draws before applyFontScale sets the size for this one.
    state.fontEntry.restoreMetrics();
    final Callback drawText = new Callback() {
      @Override
      public void perform() {
        if (!depthDisabled) {
          Gdx.gl.glDepthMask(true);
        }
        applyFontScale();
        // Offsets are cached per font entry under baseline and size; a 20 px font with no baseline
        // set uses the key null_20.
        String sizeKey =
            state.textBaseline + new String(new char[] {'_'}) + state.fontSize;
        Integer d = state.fontEntry.sizeCache.get(sizeKey);
        final int cachedHeight;
        if (d != null) {
          cachedHeight = d;
        } else {
            // Measured on a fixed sample text after scaling. If the sample is 25 px high, no
            // baseline gives -20 (80 %), MIDDLE gives -13 because 12.5 rounds up, BOTTOM gives -25
            // and TOP gives 0.
            String sampleText  = new String(new char[]{'j','g','P','f','1'});
          if (state.textBaseline == null) {
            cachedHeight = -Math.round(textHeight(sampleText) * 0.8f);
          } else if (state.textBaseline.equals(TextBaseline.MIDDLE)) {
            cachedHeight = -Math.round(textHeight(sampleText) / 2);
          } else if (state.textBaseline.equals(TextBaseline.BOTTOM)) {
            cachedHeight = -Math.round(textHeight(sampleText));
          } else if (state.textBaseline.equals(TextBaseline.TOP)) {
            cachedHeight = 0;
          } else {
            throw new UnsupportedOperationException(
                new String(new char[]{'U','n','s','u','p','p','o','r','t','e','d',' ','f',
                    'o','n','t',' ','b','a','s','e','l','i','n','e',' ','\''}) + state.textBaseline
                    + new String(new char[]{'\''}));
          }
          Log.debug(
              new String(new char[]{'C','a','c','h','i','n','g',' ','b','a','s','e','l','i','n','e',
                  ' ','o','f','f','s','e','t',' '}) + state.textBaseline
                  + new String(new char[]{' ','=',' '}) + cachedHeight
                  + new String(new char[]{' ','f','o','r',' ','f','o','n','t',' '})
                  + state.fontEntry.name);
          state.fontEntry.sizeCache.put(sizeKey, cachedHeight);
        }
        // The gradient case only switches the shader here. Its colour comes from the outline and
        // gradient fill that the outer call draws.
        if (paint instanceof CanvasGradient) {
            state.shader = getGradientShader();
        } else {
          // A shadow with non-zero alpha is one unblurred copy drawn at the shadow offset before
          // the text. The font colour is then set back to the fill colour.
          if (shadowColor != null && shadowColor[3] > 0) {
            state.fontEntry.font.setColor(shadowColor[0], shadowColor[1],
                shadowColor[2], shadowColor[3]);
            int offsetX = state.shadowOffsetX;
            int offsetY = state.shadowOffsetY;
            state.shader = getFontShaderPlain();
            state.fontEntry.font.draw(obtainDrawBatch(), text,
                (float) x + offsetX, (float) y + cachedHeight + offsetY);
            state.fontEntry.font.setColor(state.fillPaint.getColor()[0],
                state.fillPaint.getColor()[1], state.fillPaint.getColor()[2],
                (float) state.globalAlpha);
          }
          // fontEntry.color and fontEntry.size remember the paint and global alpha last set on the
          // font, so setColor is skipped when neither has changed.
          if (!state.fillPaint.equals(state.fontEntry.color)
              || state.fontEntry.size != state.globalAlpha) {
            state.fontEntry.font.setColor(state.fillPaint.getColor()[0],
                state.fillPaint.getColor()[1], state.fillPaint.getColor()[2],
                (float) state.globalAlpha);
            state.fontEntry.color = state.fillPaint;
            state.fontEntry.size = state.globalAlpha;
          }
          // Stroked text switches to the outline shader, and obtainDrawBatch hands it to the batch
          // on offscreen canvases before the outline colour uniform is set.
          if (stroke) {
              state.shader = getOnscreenFontShader();
              obtainDrawBatch();
              getOnscreenFontShader().setUniformf(
                      new String(new char[] {'u', '_', 'o', 'u', 't', 'l', 'i', 'n', 'e', 'C', 'o', 'l', 'o', 'r'}), strokeColor[0], strokeColor[1], strokeColor[2],
                      strokeColor[3]);
          } else {
              state.shader = getFontShaderPlain();
          }
        }
        state.fontEntry.font.draw(obtainDrawBatch(), text, (float) x, (float) y + cachedHeight);
        // Returns to the default shader and pushes it to the batch, so the next sprite draw does
        // not inherit the text shader.
        state.shader = getDefaultShader();
        obtainDrawBatch();
      }

      
    };
    if (paint instanceof CanvasGradient) {
      float[] strokeColorMax;
      if (stroke) {
        strokeColorMax = strokeColor;
      } else {
        // Without stroking, the outline colour is the first stop's RGB at a quarter of its value
        // with alpha 1: a first stop of (0.8, 0.4, 0, 1) gives (0.2, 0.1, 0, 1).
        strokeColorMax = new float[] {0, 0, 0, 1};
        strokeColorMax[0] =
            ((CanvasGradient) paint).colorStops.get(0).color[0];
        strokeColorMax[1] =
            ((CanvasGradient) paint).colorStops.get(0).color[1];
        strokeColorMax[2] =
            ((CanvasGradient) paint).colorStops.get(0).color[2];
        strokeColorMax[3] = (float) 1;
        strokeColorMax[0] *= .25;
        strokeColorMax[1] *= .25;
        strokeColorMax[2] *= .25;
      }
      if (!onScreen) {
          obtainFrameBuffer().begin();
      }
      // This call passes a SolidColor, so it takes the non-gradient branch and draws the outlined
      // text underneath.
      drawTextWithBaseline(text, x, y, true, new SolidColor(strokeColorMax), strokeColorMax, shadowColor);
      renderWithStencil(drawText, null);
      shapeRenderer().begin(ShapeType.Filled);
      // The filled box is 1.2 times the measured text width and height, placed at y minus the
      // font's cap height.
      float gradientWidth = textWidth(text) * (1 + 0.2f);
      float gradientHeight = textHeight(text) * (1 + 0.2f);
      fillGradientRect(x, y - state.fontEntry.font.getCapHeight(), gradientWidth, gradientHeight);
      shapeRenderer().end();
      if (!onScreen) {
          obtainFrameBuffer().end();
      }
      // Removes the mask from renderWithStencil so that later draws are not limited to the glyphs.
      resetClip();
    } else {
      if (!onScreen) {
          obtainFrameBuffer().begin();
      }
      drawText.perform();
      if (!onScreen) {
          obtainFrameBuffer().end();
      }
    }
  }

  /**
   * Must run between shapeRenderer begin and end with ShapeType.Filled. It reads the gradient from
   * state.fillPaint and first pads its stop list in place with stops at 0 and 1 that copy the end
   * colours, so later calls find the list already padded.
   */
  private void fillGradientRect(double x, double y, double width,
      double height) {
    CanvasGradient paint = (CanvasGradient)state.fillPaint;
    if (paint.colorStops.get(0).offset > 0) {
      paint.colorStops.add(0, new CanvasGradient.ColorStop(0, paint.colorStops.get(0).color));
    }
    if (paint.colorStops.get(paint.colorStops.size() - 1).offset < 1) {
      paint.colorStops.add(new CanvasGradient.ColorStop(1, paint.colorStops
          .get(paint.colorStops.size() - 1).color));
    }
    // Bands run along x when the gradient has no vertical extent. Each pair of neighbouring stops
    // yields one band whose length is the extent times the difference of their offsets.
    boolean horiz = paint.y1 == 0;
    int prevx1 = 0, prevy1 = 0, prevx2 = 0, prevy2 = 0;
    CanvasGradient.ColorStop prevStop = null;
    for (CanvasGradient.ColorStop stop : paint.colorStops) {
      if (prevStop != null) {
        int x1, y1, x2, y2;
        if (horiz) {
          x1 =
              (int) Math.round(Math.max(x, paint.x0 + prevStop.offset
                  * paint.x1));
          y1 = paint.y1 == 0 ? (int) y : (int) Math.round(Math.max(y, paint.y0));
          x2 = (int) Math.round(paint.x1 * (stop.offset - prevStop.offset));
          y2 = paint.y1 > 0 ? paint.y1 : (int) height;
        } else {
          x1 = paint.x1 == 0 ? (int) x : (int) Math.round(Math.max(x, paint.x0));
          y1 =
              (int) Math.round(Math.max(y, paint.y0 + prevStop.offset
                  * paint.y1));
          x2 = paint.x1 > 0 ? paint.x1 : (int) width;
          y2 = (int) Math.round(paint.y1 * (stop.offset - prevStop.offset));
        }
        // Moves a band forward past the end of the previous one so that neighbouring bands do not
        // overlap.
        if (horiz) {
          int increment = Math.max(0, prevx1 + prevx2 - x1);
          x1 += increment;
          x2 -= increment;
        } else {
          int increment = Math.max(0, prevy1 + prevy2 - y1);
          y1 += increment;
          y2 -= increment;
        }
        // The last band is trimmed to end before the smaller of the gradient end and the fill end.
        // For a gradient from x 0 with extent 100, stops at 0 and 1, and a fill from x 0 with
        // width 100, the band starts at 0 with length 100, reaches 100, and is cut by 1 to 99.
        if (horiz && x1 + x2 >= Math.min(paint.x0 + paint.x1, x + width)) {
          x2 -= Math.max(1, (x1 + x2) - Math.min(paint.x0 + paint.x1, x + width));
        } else if (!horiz
            && y1 + y2 >= Math.min(paint.y0 + paint.y1, y + height)) {
          y2 -= Math.max(1, (y1 + y2) - Math.min(paint.y0 + paint.y1, y + height));
        }
        // Each stop's alpha is multiplied by the global alpha.
        Color start =
            new Color(prevStop.color[0], prevStop.color[1], prevStop.color[2],
                (float) (prevStop.color[3] * state.globalAlpha));
        Color end =
            new Color(stop.color[0], stop.color[1], stop.color[2],
                (float) (stop.color[3] * state.globalAlpha));
        // Corner colours run bottom-left, bottom-right, top-right, top-left. Horizontal bands
        // therefore shade from start to end along x, and vertical bands from low y to high y.
        shapeRenderer().rect(x1, y1, x2, y2, start, horiz ? end : start, end,
            horiz ? start : end);
        prevx1 = x1;
        prevx2 = x2;
        prevy1 = y1;
        prevy2 = y2;
      }
      prevStop = stop;
    }
  }

  @Override
  public CanvasPatternApi createPattern(ICanvas canvas, String repetition) {
    return new CanvasPattern((GdxCanvas) canvas, Repetition.valueOf(repetition));
  }

  public void setUnsupportedProperty(String string) {
    Log.warn(new String(new char[]{'U','n','i','m','p','l','e','m','e','n','t','e','d',
        ':',' ','s','e','t','T','e','x','t','A','l','i','g','n'}));
  }

  @Override
  public void doRelease() {
    // Second and later calls return at once. The canvas leaves liveCanvases before its resources
    // are freed, so disposeStatic and resetStatic no longer reach it.
    if (disposed) {
      return;
    }
    disposed = true;
    synchronized (liveCanvases) {
      liveCanvases.remove(this);
    }
    disposeResources();
  }

  @Override
  public void setFillPaint(CanvasPaintApi fillPaint) {
    state.fillPaint = (Paint) fillPaint;
  }

  @Override
  public CanvasImageDataApi getImageData(double sx, double sy, double sw,
      double sh) {
    // Offscreen reads bind the frame buffer with forceBind first. The bytes come back as unflipped
    // RGBA, w * h * 4 of them, which is the length ImageData checks. The image is recorded so that
    // disposeResources can release it.
    if (!onScreen) {
        ((LibgdxPlatform.GuardedFrameBuffer) obtainFrameBuffer()).forceBind();
    }
    byte[] pixels = ScreenUtils.getFrameBufferPixels((int) sx, (int) sy, (int) sw,
        (int) sh, false);
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
    ImageData image = new ImageData((int) sw, (int) sh, pixels);
      images.add(image);
    return image;
  }

  @Override
  public double getGlobalAlpha() {
    return state.globalAlpha;
  }

  @Override
  public void setGlobalAlpha(double alpha) {
    // Throws once the canvas is released. Besides storing the alpha, it overwrites the alpha of
    // the fill paint (gradients ignore it) and of the stroke colour array.
    if (disposed) {
      throw new IllegalStateException(
          new String(new char[]{'T','h','e',' ','c','a','n','v','a','s',' ','h','a','s',' ','b',
          'e','e','n',' ','r','e','l','e','a','s','e','d'}));
    }
    state.globalAlpha = alpha;
    state.fillPaint.setAlpha((float) alpha);
    state.strokeColor[3] = (float) alpha;
  }

  @Override
  public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
    // Needs an open path with a start. The curve runs from the last point, or from the start when
    // there is none, and is appended as straight segments through the points BezierSampler
    // returns.
    Position oldPosition;
      if (currentPath.points.isEmpty()) {
      oldPosition = currentPath.start;
    } else {
      oldPosition = currentPath.points.get(currentPath.points.size() - 1);
    }
    float[][] points =
        BezierSampler.sampleCurve(oldPosition.getX(), oldPosition.getY(), (float) cpx,
            (float) cpy, (float) x, (float) y);
    for (int i = 0; i < points.length; i++) {
      lineTo(points[i][0], points[i][1]);
    }
  }

  @Override
  public float[] getTransformArray() {
    // The order m00, m10, m01, m11, m02, m12 matches setTransform's parameters, so passing the six
    // values back restores the transform. The same array is returned while the transform is
    // unchanged.
    Affine2 affine = state.transform;
    if (affine == null) {
        return null;
    }
    float[] matrixArray = matrixCache;
    if (matrixArray == null || matrixArray[0] != affine.m00
        || matrixArray[1] != affine.m10 || matrixArray[2] != affine.m01
        || matrixArray[3] != affine.m11 || matrixArray[4] != affine.m02
        || matrixArray[5] != affine.m12) {
      matrixCache =
          new float[] {affine.m00, affine.m10, affine.m01, affine.m11,
              affine.m02, affine.m12};
    }
    return matrixCache;
  }

  @Override
  public void setMiterLimit(double w) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearRect(double x, double y, double width, double height) {
    markChanged();
    clearRect(x, y, width, height, null);
  }

  @Override
  public void setShadowOffsetY(double shadowOffsetY) {
    state.shadowOffsetY = (int) shadowOffsetY;
  }

  @Override
  public void fill() {
    // As on an HTML canvas, filling an empty path (right after beginPath) draws nothing.
    if (shapes.isEmpty() && (currentPath == null || currentPath.points.isEmpty())) {
      return;
    }
    markChanged();
    DrawState s = state;
    List<PathShape> lastClip = s.pathShapes;
    boolean needResetClip = false;
    // A gradient fill clips to the path itself, so the gradient rectangle drawn over the path's
    // bounding box shows only inside the shapes. A clip that was already present is remembered so
    // it can be put back afterwards.
    if (state.fillPaint instanceof CanvasGradient) {
      clip();
      needResetClip = lastClip != null;
    }
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    if (currentPath != null) {
      closePath();
    }
    shapeRenderer().begin(ShapeType.Filled);
    applyCompositeBlend();
    if (state.fillPaint instanceof CanvasGradient) {
      // Bounding box of all shapes, over which one gradient rectangle is filled.
      int lastMinX = Integer.MAX_VALUE;
      int lastMinY = Integer.MAX_VALUE;
      int lastMaxX = 0;
      int lastMaxY = 0;
      for (PathShape shape : shapes) {
        Rectangle bounds = shape.getBounds();
        lastMinX = Math.min(lastMinX, bounds.getMinX2());
        lastMinY = Math.min(lastMinY, bounds.getMinY2());
        lastMaxX = Math.max(lastMaxX, bounds.getMinX2() + bounds.getWidth());
        lastMaxY = Math.max(lastMaxY, bounds.getMinY2() + bounds.getHeight());
      }
      fillGradientRect(lastMinX, lastMinY, lastMaxX - lastMinX, lastMaxY
          - lastMinY);
    } else {
      shapeRenderer().setColor(state.fillPaint.getColor()[0],
          state.fillPaint.getColor()[1], state.fillPaint.getColor()[2],
          state.fillPaint.getColor()[3]);
      for (PathShape shape : shapes) {
        shape.draw(shapeRenderer());
      }
    }
    shapeRenderer().end();
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
    // Removes the path mask. When a clip existed before, it is stored back in the state so that
    // the next draw applies it again.
    if (needResetClip) {
      resetClip();
      s.pathShapes = lastClip;
    } else if (state.fillPaint instanceof CanvasGradient) {
      resetClip();
    }
  }

  @Override
  public double measureText(String text) {
    // Width in pixels at the current font size. It throws when no font is set and returns 0 for
    // null text.
    if (state.fontEntry == null) {
        throw new IllegalStateException(
                new String(new char[]{'N','o',' ','f','o','n','t',' ','s','e','t'}));
    }
    if (text == null) {
        return 0;
    }
    applyFontScale();
    return textWidth(text);
  }

  @Override
  public void drawRoundedRect(int x, int y, int w, int h, int r) {
    // inset by one pixel
    super.drawRoundedRect(x + 1, y + 1, w - 1, h - 1, r);
  }

  @Override
  public void drawCanvasRegion(ICanvas icanvas, double srcX, double srcY,
      double srcW, double srcH, double dstX, double dstY, double dstW,
      double dstH) {
    markChanged();
    if (disposed) {
        MapScreen.logException(new IllegalStateException(
                new String(new char[]{'S','k','i','p','p','i','n','g',' ','i','m','a','g','e',
                    ' ','d','r','a','w',',',' ','t','h','e',' ','c','a','n','v','a','s',' ','h',
                    'a','s',' ','b','e','e','n',' ','r','e','l','e','a','s','e','d',' ','('})
                    + getWidth()
                    + new String(new char[] {'x'}) + getHeight()
                    + new String(new char[] {')'})));
      return;
    }
    // An on-screen source is copied into a new texture from the frame buffer that is bound at this
    // point, before this canvas binds its own target, and that texture is disposed after drawing.
    // An offscreen source lends its frame buffer's colour texture, which obtainFrameBuffer creates
    // if the source has none yet.
    GdxCanvas canvas = (GdxCanvas) icanvas;
    TextureRegion atlasTexture =
        canvas.onScreen ? ScreenUtils.getFrameBufferTexture() : null;
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    drawTextureRegion(
        atlasTexture == null ? canvas.obtainFrameBuffer().getColorBufferTexture() : atlasTexture.getTexture(),
        srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH);
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
    // If the temporary texture is still in use as a render target, targets are unbound before it
    // is disposed.
    if (atlasTexture != null) {
        if (((LibgdxPlatform) MapScreen.getGameEngine()).isTextureInUse(atlasTexture.getTexture())) {
          ((LibgdxPlatform) MapScreen.getGameEngine()).unbindAllRenderTargets();
        }
        atlasTexture.getTexture().dispose();
    }
  }

  @Override
  public void restore() {
    // Throws RuntimeException when no state has been saved.
    if (stateStack.isEmpty()) {
      throw new RuntimeException(
          new String(new char[]{'A','t','t','e','m','p','t','i','n','g',' ','t','o',' ','r','e',
              's','t','o','r','e',' ','c','a','n','v','a','s',',',' ','b','u','t',' ',
              'n','o',' ','s','a','v','e','d',' ','s','t','a','t','e',' ','e','x','i','s','t','s'}));
    }
    DrawState oldState = stateStack.remove(stateStack.size() - 1);
    state = oldState;
    // Re-applies the font through setFont with the px string that getFont would build, which
    // reloads the font into the cache if needed.
    if (state.fontEntry != null) {
        setFont(state.fontSize + new String(new char[] {'p',
            'x', ' '}) + state.fontEntry.name);
    }
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    // Pushes the restored state's alpha, blend and shader onto the shared batch.
    obtainDrawBatch();
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
    // Drops whatever clip GL has applied. clipShapes becomes null, so the restored pathShapes, if
    // any, are applied again by the next flushClip.
    resetClip();
  }

  @Override
  public CanvasPatternApi createPattern(PlatformBitmap image,
      Repetition repetition) {
    return new CanvasPattern((ImageTexture) image, repetition);
  }

  @Override
  public void setCompositeOperation(Composite compositeOperation) {
    state.composite = compositeOperation;
  }

  @Override
  public void setGlobalCompositeOperation(String operation) {
    // A blank name means SOURCE_OVER. Any other name must be an exact Composite constant name, or
    // valueOf throws IllegalArgumentException.
    setCompositeOperation(TextUtils.isBlank(operation) ? Composite.SOURCE_OVER
        : Composite.valueOf(operation));
  }

  @Override
  public void drawNamedImage(String imgname, double srcX, double srcY,
      double srcW, double srcH, double dstX, double dstY, double dstW,
      double dstH) {
    markChanged();
    throw new UnsupportedOperationException();
  }

  public void clearRect(double x, double y, double width, double height,
      String color) {
    markChanged();
    // An offscreen canvas with no frame buffer has never been drawn on, so there is nothing to
    // clear. A rectangle at the origin covering the whole canvas goes through clearRegion without
    // a scissor.
    if (!onScreen && frameBuffer == null) {
      return;
    }
    if (x == 0 && y == 0 && width == this.width && height == this.height) {
      clearRegion(color);
      return;
    }
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
    try {
      // The rectangle is truncated to ints and used directly as the scissor box, so the current
      // transform and projection do not affect it.
      Gdx.gl.glScissor((int) x, (int) y, (int) width, (int) height);
      if (color == null) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
      } else {
        float[] mapped = parseColor(color);
        Gdx.gl.glClearColor(mapped[0], mapped[1], mapped[2], mapped[3]);
      }
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      Gdx.gl.glClearColor(0, 0, 0, 0);
      if (!onScreen) {
          obtainFrameBuffer().end();
      }
    } finally {
      // The scissor is disabled even if clearing throws, and the clear colour is reset to
      // transparent after each clear. Any clip in place is applied again on the next draw.
      Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
      state.clipShapes = null;
    }
  }

  @Override
  public void beginPath() {
    // This drops every shape of the previous path. A clip saved earlier is unaffected, because
    // clip keeps its own copy of the list.
    shapes.clear();
    currentPath = new PathShape.Polyline();
  }

  public void setTextBaseline(String textBaseline) {
    // Takes the enum constant name, such as MIDDLE; any other text throws
    // IllegalArgumentException.
    setTextBaseline(TextBaseline.valueOf(textBaseline));
  }

  @Override
  public void save() {
    stateStack.add(state);
    state = new DrawState(state);
  }

  @Override
  public void rect(double x, double y, double width, double height) {
    // Adds a rectangle to the path directly, with coordinates truncated to ints, and leaves the
    // open subpath alone.
    shapes.add(new PathShape.RectShape((int) x, (int) y, (int) width,
        (int) height));
  }

  @Override
  public void arc(double centerX, double centerY, double radius,
      double startAngle, double endAngle) {
    // Approximates the arc with straight segments appended to the current path, which must exist.
    // The segment count is the cube root of the radius times 6 times the swept fraction, at least
    // 1: radius 8 over a full turn gives 12 segments of 30 degrees, and radius 27 over a quarter
    // turn gives 4.
    double startAngleNow = Math.toDegrees(startAngle) % 360;
    double endAngleNow = Math.toDegrees(endAngle);
    // Only an end angle above 360 degrees is wrapped, so an end of 360 stays 360 and a start of 0
    // sweeps a full circle.
    if (!(endAngleNow <= 360)) {
      endAngleNow %= 360;
    }
    // A start past the end sweeps forward through 360: start 270 and end 90 give a sweep of 180.
    float angle =
        (float) ((startAngleNow > endAngleNow ? endAngleNow + 360
            : endAngleNow) - startAngleNow);
    float SEGMENTS_PER_QUAD = 6;
    float f = (float) Math.cbrt(radius) * SEGMENTS_PER_QUAD;
    float fraction = angle / 360;
    int arcLength =
        Math.max(1, (int) (f * fraction));
    // theta is the sweep of one segment in radians.
    float theta =
        fraction * MathUtils.PI2 / arcLength;
    float cosTheta = MathUtils.cos(theta);
    float sinTheta = MathUtils.sin(theta);
    float startRadians = (float) (startAngleNow * MathUtils.degreesToRadians);
    float x = (float) (MathUtils.cos(startRadians) * radius);
    float y = (float) (radius * MathUtils.sin(startRadians));
    // If the subpath is already started, a line joins it to the arc's first point; otherwise that
    // first point becomes the start.
    if (currentPath.start != null) {
      lineTo(x + centerX, y + centerY);
    }
    for (int i = 0; i < arcLength; i++) {
      if (currentPath.start == null) {
        currentPath.setStart(new Position((int) (x + centerX),
            (int) (y + centerY)));
      }
      // Each step rotates the radius vector by theta with the 2D rotation formula.
      float temp = x;
      x = cosTheta * x - sinTheta * y;
      y = sinTheta * temp + cosTheta * y;
      lineTo(x + centerX, y + centerY);
    }
  }

  @Override
  public void arc(double centerX, double centerY, double radius,
      double startAngle, double endAngle, boolean ccw) {
    // The direction flag is ignored, and the arc always sweeps from start to end as above.
    arc(centerX, centerY, radius, startAngle, endAngle);
  }

  @Override
  public void lineTo(double x, double y) {
    // Needs an open subpath from beginPath or moveTo; coordinates are truncated to ints.
    currentPath.addPoint((int) x, (int) y);
  }

  @Override
  public void setTransform(double m00, double m10, double m01, double m11,
      double m02, double m12) {
    // Returns early when all six values already match, keeping the current Affine2 object.
    if (state.transform != null && state.transform.m00 == m00
        && state.transform.m01 == m01 && state.transform.m02 == m02
        && state.transform.m10 == m10 && state.transform.m11 == m11
        && state.transform.m12 == m12) {
      return;
    }
    state.transform = createAffine(m00, m10, m01, m11, m02, m12);
  }

  @Override
  public void closePath() {
    // A missing subpath only logs a message.
    if (currentPath == null) {
      Log.debug(new String(new char[]{'N','o',' ','p','o','l','y','g','o','n',' ','t','o',' ',
          'c','l','o','s','e'}));
      return;
    }
    // A start without any point cannot form a shape, so this throws. A subpath with neither start
    // nor points is dropped without a shape.
    if (currentPath.start != null && currentPath.points.isEmpty()) {
      throw new IllegalStateException(
          new String(new char[]{'P','o','l','y','g','o','n',' ','m','u','s','t',' ','h','a','v',
              'e',' ','a','t',' ','l','e','a','s','t',' ','t','w','o',' ','p','o','i','n','t','s'}));
    }
    if (currentPath.start != null && currentPath.points.size() == 1) {
      shapes.add(new PathShape.LineSegment(currentPath.start, currentPath.points.get(0)));
    } else if (!currentPath.points.isEmpty()) {
      // overlapping polygons are drawn in a separate depth pass
      for (PathShape shape : shapes) {
        if (pathIntersectsShape(currentPath, shape)) {
          currentPath.dirty = true;
          break;
        }
      }
      shapes.add(currentPath);
    }
    // After this, lineTo needs a new moveTo or beginPath.
    currentPath = null;
  }

  @Override
  public void clear() {
    markChanged();
    clearRegion(null);
  }

  public void setClipBounds(int[] minBounds, int[] maxBounds) {
    // Converts the two RGB triples to HSV and stores them in clipMin and clipMax, which
    // drawTextureRegion sends to the shader. A null minBounds clears both.
    if (minBounds == null) {
      state.clipMin = null;
      state.clipMax = null;
    } else {
      state.clipMin =
          new Vector3(BaseCanvas.rgbToHsv(minBounds[0], minBounds[1],
              minBounds[2], null));
      state.clipMax =
          new Vector3(BaseCanvas.rgbToHsv(maxBounds[0], maxBounds[1],
              maxBounds[2], null));
    }
  }

  private void clearRegion(String color) {
    // Clears the whole target, to transparent when color is null, and leaves the clear colour
    // transparent afterwards.
    if (!onScreen) {
      if (frameBuffer == null) {
        return;
      }
        obtainFrameBuffer().begin();
    }
    if (color == null) {
      Gdx.gl.glClearColor(0, 0, 0, 0);
    } else {
      float[] mapped = parseColor(color);
      Gdx.gl.glClearColor(mapped[0], mapped[1], mapped[2], mapped[3]);
    }
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    Gdx.gl.glClearColor(0, 0, 0, 0);
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
  }

  @Override
  public void flush() {}

  @Override
  public void fillText(String text, double x, double y) {
    markChanged();
    drawTextInternal(text, x, y, false);
  }

  @Override
  public CanvasPaintApi createPaint(String color) {
    // The paint keeps whatever global alpha is in effect now, through parseColor.
    return new SolidColor(parseColor(color));
  }

  @Override
  public void setStrokeStyle(String css) {
    setStrokeColor(parseColor(css));
  }

  @Override
  public void moveTo(double x, double y) {
    if (currentPath == null) {
      currentPath = new PathShape.Polyline();
    }
    // Starting a new subpath first closes the previous one into shapes. A previous subpath with a
    // start but no points throws.
    if (currentPath.start != null) {
      if (currentPath.points.isEmpty()) {
        throw new IllegalStateException(
            new String(new char[]{'M', 'o', 'v', 'i', 'n', 'g', ' ', 'f', 'r', 'o', 'm',
                ' ', 'p', 'o', 'l', 'y', 'g', 'o', 'n', ' ', 'w', 'i',
                't', 'h', ' ', 'n', 'o', ' ', 'p', 'o', 'i', 'n', 't', 's'}));
      }
      closePath();
      currentPath = new PathShape.Polyline();
    }
    currentPath.setStart(new Position((int) x, (int) y));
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
  public void drawCanvas(ICanvas canvas, double dx, double dy) {
    markChanged();
    drawCanvasRegion(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), dx,
        dy, canvas.getWidth(), canvas.getHeight());
  }

  @Override
  public void setLineWidth(double width) {
    // Stored as an int, so 1.5 becomes 1.
    state.lineWidth = (int) width;
  }

  @Override
  public void putImageData(CanvasImageDataApi data, double x, double y) {
    markChanged();
    // Offscreen only. The RGBA bytes are copied into a pixmap and drawn into the colour texture at
    // (x, y). The image is then consumed: its pixels are released and it is removed from tracking,
    // so it cannot be put a second time.
    if (onScreen) {
      throw new UnsupportedOperationException();
    }
    obtainFrameBuffer().begin();
    ImageData imageData = (ImageData) data;
    Pixmap pixmap = new Pixmap(imageData.width, imageData.height, Format.RGBA8888);
    try {
      ByteBuffer pixels = pixmap.getPixels();
      byte[] source = ((ImageData) data).pixels;
      for (int i = 0; i < source.length; i += 4) {
        pixels.put(i, source[i]);
        pixels.put(i + 1, source[i + 1]);
        pixels.put(i + 2, source[i + 2]);
        pixels.put(i + 3, source[i + 3]);
      }
      Texture texture = obtainFrameBuffer().getColorBufferTexture();
      texture.draw(pixmap, (int) x, (int) y);
      obtainFrameBuffer().end();
      images.remove(data);
      ((ImageData) data).pixels = null;
    } finally {
      pixmap.dispose();
    }
  }

  @Override
  public void setFont(String font) {
    // A null font clears the font. Otherwise the last two space-separated tokens are the size and
    // the name, so the name cannot contain spaces and anything before the size is ignored. px is
    // used as is, while pt is scaled by 4/3 and rounded, so bold 12pt Serif gives 16 px. Any parse
    // problem, including an unknown unit or too few tokens, is rethrown as
    // IllegalArgumentException.
    if (font == null) {
      state.fontEntry = null;
      return;
    }
    int size;
    String fontName;
    try {
      String[] parts = font.split(new String(new char[] {' '}));
      String sizeStr = parts[parts.length - 2].trim();
      fontName = parts[parts.length - 1].trim();
      if (sizeStr.endsWith(new String(new char[] {'p', 'x'}))) {
        size =
            Integer.parseInt(sizeStr.substring(0,
                sizeStr.indexOf(new String(new char[] {'p', 'x'}))));
      } else if (sizeStr.endsWith(new String(new char[] {'p', 't'}))) {
        size =
            Math.round(4f / 3
                * Integer.parseInt(sizeStr.substring(0,
                    sizeStr.indexOf(new String(new char[] {'p', 't'})))));
      } else {
        throw new UnsupportedOperationException(
            new String(new char[]{'F','o','n','t',' ','s','i','z','e',' ','u','n','i','t',' ',
                'n','o','t',' ','r','e','c','o','g','n','i','z','e','d',' ','i','n',' ','s','t',
                'r','i','n','g',' ','\''}) + font
                + new String(new char[]{'\'',' ','(','s','u','p','p','o','r','t','e','d',' ',
                    'u','n','i','t','s',' ','a','r','e',' ','\'','p','x','\'',' ','a','n','d',' ',
                    '\'','p','t','\'',')'}));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(
          new String(new char[]{'E','r','r','o','r',' ','p','a','r','s','i','n','g',' ','f',
              'o','n','t',' ','s','t','r','i','n','g',' ','\''}) + font
              + new String(new char[]{'\'',' ','(','s','t','r','i','n','g',' ','m','u','s','t',' ',
                  'b','e',' ','o','f',' ','f','o','r','m','a','t',' ','\'','[','s','t','y','l','e',
                  ' ',']','s','i','z','e',' ','f','o','n','t','n','a','m','e','\'',',',' ','e','x',
                  'a','m','p','l','e',':',' ','b','o','l','d',' ','2','0','p','t',' ','I','m','p',
                  'a','c','t',')'}));
    }
    if (state.fontSize != size) {
      state.fontSize = size;
    }
    // Only a different name changes the entry; a size change takes effect through scaling at draw
    // time.
    if (state.fontEntry == null || !state.fontEntry.name.equals(fontName)) {
      state.fontEntry = fontCache.get(fontName);
      if (state.fontEntry == null) {
        Log.debug(
            new String(new char[]{'L','o','a','d','i','n','g',' ','f','o','n','t',' ','\''}) + fontName
                + new String(new char[]{'\'',' ','s','i','z','e',' '}) + size
                + new String(new char[]{'p','x',' ','(','r','e','q','u','e','s','t','e','d',' ','f',
                    'o','n','t',' ','w','a','s',' ','\''}) + font + new String(new char[]{'\'',')'}));
        BitmapFont loaded = loadFont(fontName);
          state.fontEntry = new FontEntry(fontName, loaded);
          fontCache.put(fontName, state.fontEntry);
        }
      }
  }
  @Override
  public void scale(double scaleX, double scaleY) {
    // scale, translate and rotate act on the projection matrix, not on the Affine2 transform. save
    // copies the projection, so restore undoes them.
    state.projection.scale((float) scaleX, (float) scaleY, 0);
  }

  public boolean isIdentityTransform() {
    return state.transform == null || state.transform.equals(DrawState.IDENTITY);
  }

  @Override
  public void drawCanvas(ICanvas canvas, final double dx, final double dy,
      final double dw, final double dh) {
    markChanged();
    drawCanvasRegion(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), dx, dy, dw, dh);
  }

  private LibgdxPlatform.TextureTrackingBatch obtainDrawBatch() {
      // Each call reconfigures the platform's shared batch for this state: projection and
      // transform, the batch colour's alpha set to the global alpha, and blending. On offscreen
      // canvases it also sets the state's shader when that differs from the batch's.
      LibgdxPlatform.TextureTrackingBatch b = ((LibgdxPlatform) MapScreen.getGameEngine()).getBatch(
        state.projection, state.transform);
        Color originalColor = b.getColor();
        // keep the batch color, apply the current global alpha
        b.setColor(originalColor.r, originalColor.g, originalColor.b, (float) state.globalAlpha);
        applyCompositeBlendBatch(b);
        boolean shaderChanged = !onScreen && !(state.shader.equals(b.getShader()));
        if (shaderChanged) {
            b.setShader(state.shader);
        }
      return b;
  }

  @Override
  public void clip() {
    // Closes an open subpath and copies the current shapes as the clip, which takes effect on the
    // next draw through flushClip. An empty path throws.
    if (currentPath != null) {
        closePath();
    }
    if (shapes.isEmpty()) {
      throw new IllegalStateException(
          new String(new char[]{'N','o',' ','p','a','t','h',' ','t','o',' ','c','l','i','p','!'}));
    }
    state.pathShapes = new ArrayList<GdxCanvas.PathShape>(shapes);
  }

  private void flushClip() {
    // Does nothing when there is no clip or the same list was already applied. A single rectangle
    // becomes a scissor box; anything else goes through the depth-mask passes.
    if (state.pathShapes == null || state.pathShapes.isEmpty()
        || state.pathShapes.equals(state.clipShapes)) {
      return;
    }
    if (state.pathShapes.size() == 1
        && (state.pathShapes.get(0) instanceof PathShape.RectShape)) {
      PathShape.RectShape rect = (PathShape.RectShape) state.pathShapes.get(0);
      if (!onScreen) {
          obtainFrameBuffer().begin();
      }
      Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
      Gdx.gl.glScissor(rect.x, rect.y, rect.width, rect.height);
      if (!onScreen) {
          obtainFrameBuffer().end();
      }
    } else {
      renderWithStencil(fillPass, strokePass);
    }
    state.clipShapes = state.pathShapes;
  }

  public void resetClip() {
    if (depthDisabled) {
      Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
      state.clipShapes = null;
      return;
    }
    // An active scissor means the clip was a single rectangle, so disabling it is enough.
    // Otherwise the depth mask is cleared and depth testing switched off. With the depth buffer
    // disabled, only the scissor is dropped.
    if (Gdx.gl.glIsEnabled(GL20.GL_SCISSOR_TEST)) {
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
      } else {
          if (!onScreen) {
              obtainFrameBuffer().begin();
          }
          Gdx.gl.glClearDepthf(1f);
          Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
          Gdx.gl.glDepthMask(false);
          Gdx.gl.glColorMask(true, true, true, true);
          Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
          if (!onScreen) {
              obtainFrameBuffer().end();
          }
      }
    // Clearing clipShapes while pathShapes stays set means the next flushClip applies that clip
    // again.
    state.clipShapes = null;
  }

  @Override
  public void setTextBaseline(TextBaseline baseline) {
    state.textBaseline = baseline;
  }

  @Override
  public CanvasPatternApi createPattern(PlatformBitmap platformImage,
      String repeat) {
    return new CanvasPattern((ImageTexture) platformImage, Repetition.valueOf(repeat));
  }

  public void setLineDashOffset(double w) {
  }

  @Override
  public void stroke() {
    markChanged();
    // Unless MapScreen reports offline access, ten extra wider and fainter passes are drawn first.
    // For line width 2 and alpha 1, pass 1 is width 4 at 0.1 and pass 2 is width 3 at 0.2. Passes
    // 3 to 10 are width 2 at 0.3 to 1.0, because 2 / i truncates to 0. The alpha is then restored
    // and the normal stroke drawn.
    if (!MapScreen.hasOfflineAccess()) {
      double originalAlpha = getGlobalAlpha();
      for (int i = 1; i <= 10; i++) {
        setGlobalAlpha((float) i / 10 * originalAlpha);
        strokeLines(state.lineWidth + (state.lineWidth / i));
      }
      setGlobalAlpha(originalAlpha);
    }
    strokeLines(state.lineWidth);
  }

  @Override
  public void strokeText(String text, double x, double y) {
    markChanged();
    drawTextInternal(text, x, y, true);
  }

  @Override
  public void fillRect(double x, double y, double width, double height) {
    markChanged();
    // Fills the rectangle directly without using the path. A gradient paint fills it band by band
    // through fillGradientRect.
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    shapeRenderer().begin(ShapeType.Filled);
    applyCompositeBlend();
    if (state.fillPaint instanceof CanvasGradient) {
      fillGradientRect(x, y, width, height);
    } else {
      shapeRenderer().setColor(state.fillPaint.getColor()[0],
          state.fillPaint.getColor()[1], state.fillPaint.getColor()[2],
          state.fillPaint.getColor()[3]);
      shapeRenderer().rect((float) x, (float) y, (float) width, (float) height);
    }
    shapeRenderer().end();
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
  }

  public FrameBuffer obtainFrameBuffer() {
    // Every path that touches the offscreen target fails here once doRelease has disposed the
    // canvas.
    if (disposed) {
      throw new IllegalStateException(
          new String(new char[]{'T','h','e',' ','c','a','n','v','a','s',' ','h','a','s',' ','b',
              'e','e','n',' ','r','e','l','e','a','s','e','d',' ','('}) + getWidth()
              + new String(new char[] {'x'}) + getHeight()
              + new String(new char[] {')'}));
    }
    LibgdxPlatform.GuardedFrameBuffer current = frameBuffer;
    // A buffer whose construction recorded an error is discarded, so the next step builds a new
    // one.
    if (current != null && current.buildError != null) {
      current.dispose();
      frameBuffer = null;
    }
    // Created lazily at the canvas size, with depth unless depthDisabled. A recorded build error
    // is thrown into the catch below.
    if (frameBuffer == null && !onScreen) {
      try {
        LibgdxPlatform.GuardedFrameBuffer created =
            new LibgdxPlatform.GuardedFrameBuffer(pixelFormat, width, height, !depthDisabled, false);
        frameBuffer = created;
        if (created.buildError != null) {
          throw new RuntimeException(
              new String(new char[]{'E','r','r','o','r',' ','w','h','i','l','e',' ','c','r','e',
                  'a','t','i','n','g',' ','f','r','a','m','e','b','u','f','f','e','r'}),
              frameBuffer.buildError);
        }
      } catch (Exception e) {
        String message = new String(new char[]{'E','r','r','o','r',' ','c','r','e','a','t','i','n',
            'g',' ','f','r','a','m','e','b','u','f','f','e','r',' ','f','o','r',' ','c','a','n',
            'v','a','s',' ','s','i','z','e',' '}) + width + new String(new char[] {'/'}) + height
            + new String(new char[]{' ','(','f','o','r','m','a','t',' ','=',' '}) + pixelFormat
            + new String(new char[]{',',' ','n','o',' ','d','e','p','t','h',' ','b','u','f','f',
                'e','r',' ','=',' '}) + depthDisabled
            + new String(new char[]{')',':',' '}) + e;
        // On failure the build is retried once in RGBA4444 with a depth buffer. If the format
        // already was RGBA4444, or the retry fails too, the first error is thrown. After a
        // successful retry, pixelFormat stays RGBA4444 for later rebuilds.
        Format fallbackFormat = Format.RGBA4444;
        if (fallbackFormat.equals(pixelFormat)) {
          throw new RuntimeException(message, e);
        }
        Log.error(message);
        try {
          if ((frameBuffer = new LibgdxPlatform.GuardedFrameBuffer(fallbackFormat, width, height,
              true, false)).buildError != null) {
            throw new RuntimeException(
                new String(new char[]{'E','r','r','o','r',' ','w','h','i','l','e',' ','c','r','e',
                    'a','t','i','n','g',' ','f','r','a','m','e','b','u','f','f','e','r'}),
                frameBuffer.buildError);
          }
          MapScreen.logMessage(new String(new char[]{'R','e','c','o','v','e','r','e','d',' ','f',
              'r','o','m',' ','f','r','a','m','e',' ','b','u','f','f','e','r',' ','i','n','i','t',
              'i','a','l','i','z','a','t','i','o','n',' ','f','a','i','l','u','r','e',' ','b','y',
              ' ','s','w','i','t','c','h','i','n','g',' ','f','o','r','m','a','t',' ','/',' ','o',
              'm','i','t','t','i','n','g',' ','d','e','p','t','h',' ','b','u','f','f','e','r'}));
          pixelFormat = fallbackFormat;
        } catch (Exception retryError) {
          Log.error(new String(new char[]{'F','a','i','l','e','d',' ','r','e','t','r','y',' ','c',
              'r','e','a','t','i','n','g',' ','f','r','a','m','e','b','u','f','f','e','r',':',' '})
              + retryError);
          throw new RuntimeException(message, e);
        }
      }
      // New buffers start cleared to transparent. clear calls obtainFrameBuffer again, which now
      // finds the buffer set.
      clear();
    }
    return frameBuffer;
  }

  @Override
  public void strokeRect(double x, double y, double width, double height) {
    markChanged();
    flushClip();
    if (!onScreen) {
        obtainFrameBuffer().begin();
    }
    shapeRenderer().begin(ShapeType.Line);
    applyCompositeBlend();
    shapeRenderer().setColor(state.strokeColor[0], state.strokeColor[1],
        state.strokeColor[2], state.strokeColor[3]);
    shapeRenderer().rect((float) x, (float) y, (float) width, (float) height);
    shapeRenderer().end();
    if (!onScreen) {
        obtainFrameBuffer().end();
    }
  }

  @Override
  public CanvasGradientApi createLinearGradient(double x1, double y1, double x2,
      double y2) {
    // Stores the start point and the extent: (10, 0) to (110, 0) becomes x0 10, y0 0, x1 100, y1
    // 0, a horizontal gradient.
    return new CanvasGradient((int) x1, (int) y1, (int) (x2 - x1),
        (int) (y2 - y1));
  }

  @Override
  public void setStrokeStyle(CanvasPaintApi strokePaint) {
    setStrokeColor(new float[] {0, 1, 0, 1});
  }

  @Override
  public void rotate(double angle) {
    state.projection.rotateRad(new Vector3(0, 0, 1), (float) angle);
  }

  @Override
  public void setTextAlign(TextAlign textAlign) {
      Log.warn(new String(new char[]{'U','n','i','m','p','l','e','m','e','n','t','e','d',
              ':',' ','s','e','t','T','e','x','t','A','l','i','g','n'}));
  }

  @Override
  public String getFont() {
    // Returns the form <size>px <name>, which setFont parses back, or null when no font is set.
    if (state.fontEntry == null) {
        return null;
      }
      return state.fontSize + new String(new char[] {'p', 'x',
        ' '}) + state.fontEntry.name;
  }

  @Override
  public void setShadowColor(String cssColor) {
    state.shadowColor = parseColor(cssColor);
  }

  @Override
  public void setSize(int w, int h) {
    // The old frame buffer is disposed, and the next obtainFrameBuffer builds one at the new size.
    // Unlike in the constructor, sizes are not raised to one here.
    if (width == w && height == h) {
      return;
    }
      if (frameBuffer != null) {
          frameBuffer.dispose();
      }
      frameBuffer = null;
    setupCamera(w, h);
  }

  @Override
  public void setShadowBlur(double blur) {
    // Text shadows are drawn as one sharp copy at the shadow offset, so the blur radius has no
    // effect on this canvas.
  }

  @Override
  public void setShadowOffsetX(double shadowOffsetX) {
    state.shadowOffsetX = (int) shadowOffsetX;
  }

  @Override
  public String getCompositeOperation() {
      return state.composite.toString();
  }

  public void setFilter(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void translate(double tx, double ty) {
    state.projection.translate((float) tx, (float) ty, 0);
  }

  @Override
  public void setLineCap(String lineCap) {
    throw new UnsupportedOperationException();
  }
}
