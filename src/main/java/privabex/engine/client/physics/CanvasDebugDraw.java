/*
 * Renders JBox2D debug shapes onto an offscreen canvas obtained from the game engine. Each draw
 * method converts world coordinates to screen coordinates through the inherited viewport
 * transform, writing into two reused scratch vectors, then issues canvas path calls. setCanvas
 * records the canvas size and centres the viewport, and the constructor calls it before anything
 * is drawn. Every colour goes through colorStyle, which turns a Color3f and an alpha into a canvas
 * paint.
 */
package privabex.engine.client.physics;

import org.jbox2d.common.Color3f;
import org.jbox2d.common.OBBViewportTransform;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ICanvas;

public class CanvasDebugDraw extends org.jbox2d.callbacks.DebugDraw {

	private ICanvas canvas;

	private int canvasWidth;
	private int canvasHeight;

	/**
	 * Scratch vectors shared by all draw calls so that no Vec2 is allocated per shape; point holds
	 * a converted centre or vertex, and offset holds a second endpoint or the converted radius
	 * point.
	 */
	private Vec2 point = new Vec2();
	private Vec2 offset = new Vec2();

	public CanvasDebugDraw(int width, int height) {
		super(new OBBViewportTransform());
		ICanvas crossCanvas = MapScreen.getGameEngine().createOffscreenCanvas(width, height);
		setCanvas(crossCanvas);
		crossCanvas.setFont(new String(new char[]{(char) (int) Math.abs(49.0F), (char) (int) Math.abs(48.0F), 'p', (char) (int) Math.abs(116.0F), ' ', 'A', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) Math.abs(108)}));
	}

	/**
	 * Colour components in the range 0 to 1 are scaled by 255 and truncated, so 0.5 becomes 127;
	 * alpha is appended unchanged, which is 1.0 for outlines and 0.4 for fills.
	 */
	private ICanvas.CanvasPaintApi colorStyle(Color3f color, float alpha) {
		return canvas.createPaint(new String(new char[]{(char) (int) Math.abs(114L), (char) Math.abs(103), (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0F), '('}) + (int) (color.x*255)
                + new String(new char[]{(char) (int) Math.abs(44L)}) + (int) (color.y * 255) + new String(new char[]{(char) (int) Math.abs(44L)}) + (int) (color.z * 255)
                + new String(new char[]{(char) Math.abs(44)}) + alpha + new String(new char[]{(char) (int) Math.abs(41L)}));
	}

	@Override
	public void drawCircle(Vec2 center, float radius, Color3f color) {
		// The screen radius is taken as the screen x of the world point (radius, 0) minus half the
		// canvas width, which depends on the viewport centre set in setCanvas.
		getWorldToScreenToOut(center, point);
		offset.x = radius;
		offset.y = 0;
		getWorldToScreenToOut(offset, offset);
		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		canvas.beginPath();
		canvas.arc(point.x, point.y, offset.x - canvasWidth/2, 0, Math.PI * 2, true);
		canvas.closePath();
		canvas.stroke();
	}

	@Override
	public void drawPoint(Vec2 center, float radiusOnScreen, Color3f color) {
		// radiusOnScreen is already in pixels, so only the centre is converted.
		getWorldToScreenToOut(center, point);
		canvas.setFillPaint(colorStyle(color, 1.0f));
		canvas.beginPath();
		canvas.arc(point.x, point.y, radiusOnScreen, 0, Math.PI * 2, true);
		canvas.closePath();
		canvas.fill();
	}

	@Override
	public void drawPolygon(Vec2[] vertices, int vertexCount, Color3f color) {

		// A single vertex is drawn as a zero-length segment through drawSegment.
		if (vertexCount == 1) {
			drawSegment(vertices[0], vertices[0], color);
			return;
		}

		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		canvas.beginPath();
		getWorldToScreenToOut(vertices[0], point);
		canvas.moveTo(point.x, point.y);
		// The loop converts vertices 1 to vertexCount-1, and closePath adds the edge back to
		// vertex 0; with three vertices, i runs 0 and 1 and draws lines to vertices 1 and 2.
		for (int i = 0; i < vertexCount - 1; i++) {
			getWorldToScreenToOut(vertices[i+1], point);
			canvas.lineTo(point.x, point.y);
		}
		canvas.closePath();
		canvas.stroke();
	}



	@Override
	public void drawSegment(Vec2 p1, Vec2 p2, Color3f color) {
		getWorldToScreenToOut(p1, point);
		// Here offset holds the second endpoint rather than a radius.
		getWorldToScreenToOut(p2, offset);
		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		canvas.beginPath();
		canvas.moveTo(point.x, point.y);
		canvas.lineTo(offset.x, offset.y);
		canvas.stroke();
	}

	@Override
	public void drawSolidCircle(Vec2 center, float radius, Vec2 axis, Color3f color) {

		getWorldToScreenToOut(center, point);
		offset.x = radius;
		offset.y = 0;
		getWorldToScreenToOut(offset, offset);
		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		// The fill uses alpha 0.4 and is drawn before the stroke, so the full-alpha outline stays
		// on top.
		canvas.setFillPaint(colorStyle(color, 0.4f));
		canvas.beginPath();
		canvas.arc(point.x, point.y, offset.x - canvasWidth/2, 0, Math.PI * 2, true);
		canvas.closePath();
		canvas.fill();
		canvas.stroke();
	}

	@Override
	public void drawSolidPolygon(Vec2[] vertices, int vertexCount, Color3f color) {
		if (vertexCount == 1) {
			drawSegment(vertices[0], vertices[0], color);
			return;
		}
		canvas.setFillPaint(colorStyle(color, 0.4f));
		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		canvas.beginPath();
		getWorldToScreenToOut(vertices[0], point);
		canvas.moveTo(point.x, point.y);
		for (int i = 0; i < vertexCount - 1; i++) {
			getWorldToScreenToOut(vertices[i+1], point);
			canvas.lineTo(point.x, point.y);
		}
		canvas.closePath();
		canvas.fill();
		canvas.stroke();
	}

	@Override
	public void drawString(float x, float y, String s, Color3f color) {
		// The text position is used as given, without world-to-screen conversion.
		canvas.setStrokeStyle(colorStyle(color, 1.0f));
		canvas.strokeText(s, x, y);
	}

	@Override
	public void drawTransform(Transform xf) {



	}

	public ICanvas getCanvas() {
		return canvas;
	}

	/**
	 * Width and height are read only here, so a canvas that is resized later keeps the old values.
	 * Centre and extents are both set to half the canvas size.
	 */
	public void setCanvas(ICanvas canvas) {
		this.canvas = canvas;
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		viewportTransform.setCenter(canvasWidth / 2, canvasHeight / 2);
		viewportTransform.setExtents(canvasWidth / 2, canvasHeight / 2);
	}
}
