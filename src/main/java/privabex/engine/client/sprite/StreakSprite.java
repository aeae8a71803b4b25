/*
 * The constructor builds a list of segments covering the path from start to end, each with an
 * axis-aligned screen box and an overhang offset. Each tick advances one segment, and the sprite
 * reports itself removed on the last one. Position, size and depth all come from the current
 * segment's box. draw rotates the canvas about that box's centre by the streak angle, then draws
 * the segment image shifted by the overhang. A streak shorter than the scaled image height gets no
 * segments, so it draws nothing and is removed at once.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Animated streak between two positions, drawn one rotated and clipped segment per frame.
 */
public class StreakSprite implements Drawable.DrawableAnimatedAndRemovable {

	private List<StreakSegment> segments;
	private float angle;
	/**
	 * Both bitmaps are fetched with getReady at construction; the constructor chooses one of them
	 * per streak.
	 */
	private PlatformBitmap defaultImage = MapScreen.getGameEngine().getImageManager()
			.getReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0),
			(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102L), 'x', '_', (char) (int) Math.abs(117.0),
			(char) (int) Math.abs(110.0), (char) Math.abs(112), 'a', 'c', (char) (int) Math.abs(107.0F), 'e', 'd',
			(char) Math.abs(47), 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), 'a',
			(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd', (char) Math.abs(45), 'u',
			(char) (int) Math.abs(105L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115L),
			(char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
			(char) (int) Math.abs(107.0F), (char) (int) Math.abs(46.0F), 'p', 'n', (char) (int) Math.abs(103.0F)}));
	private PlatformBitmap segmentImage;
	private PlatformBitmap glowImage = MapScreen.getGameEngine().getImageManager()
			.getReady(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) Math.abs(102),
			(char) (int) Math.abs(120L), '/', (char) Math.abs(103), (char) (int) Math.abs(102.0),
			(char) (int) Math.abs(120L), (char) (int) Math.abs(95.0F), (char) Math.abs(117), 'n',
			(char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99.0F), (char) Math.abs(107),
			(char) Math.abs(101), 'd', (char) (int) Math.abs(47L), (char) Math.abs(117),
			(char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
			(char) Math.abs(99), 'k', 'e', (char) Math.abs(100), (char) (int) Math.abs(45L),
			(char) (int) Math.abs(117L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(47.0),
			(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), 'r', (char) (int) Math.abs(101.0F), 'a',
			'k', (char) (int) Math.abs(45.0F), (char) (int) Math.abs(98.0), (char) (int) Math.abs(108.0), 'u',
			(char) (int) Math.abs(101.0F), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0F),
			(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));

	public StreakSprite(Position startPos, Position endPos, boolean isMagic) {
		segmentImage = isMagic ? glowImage : defaultImage;
		// Angle in degrees, measured from end to start; it is converted to radians for the sine
		// below and in draw.
		angle = (float) GeometryUtil.angleBetween(endPos, startPos);
		// Random image width from 50 up to 65 and height from 75 up to 135.
		int imageWidth = (int) (50 + Math.random() * 15);
		int imageHeight = (int) (75 + Math.random() * 60);
		// Shrinks the image according to direction: at 90 degrees, sin is 1 and the factor is
		// 0.88, so width 60 scales to 52.8; at 270 degrees the factor is 1.12.
		float angleFactor = 1 - (float) Math.sin(Math.toRadians(angle)) * .12f;
		float scaledImageWidth = imageWidth * angleFactor;
		float scaledImageHeight = imageHeight * angleFactor;
		int lengthNeeded = GeometryUtil.distance(startPos.getX(), startPos.getY(), endPos.getX(), endPos.getY());
		// don't draw streaks that are way too short.
		if (lengthNeeded < scaledImageHeight) {
			// segments stays null here, and every other method checks for that.
			return;
		}
		segments = new ArrayList<StreakSegment>();
		Position currentPos = new Position(0, 0);
		Position currentEndPos = new Position(0, 0);
		new Position(0, 0);
		new Position(0, 0);
		// The first segment position is placed one scaled image height along the angle from the
		// start.
		GeometryUtil.setPointFrom(startPos, angle, scaledImageHeight, currentPos);
		float currentLength;
		do {
			// each segment reaches 182 back from the current position
			GeometryUtil.setPointFrom(currentPos, angle + 180, 182.0F, currentEndPos);
			int currentDistance = GeometryUtil.distance(startPos.getX(), startPos.getY(), currentPos.getX(),
					currentPos.getY());
			currentLength = currentDistance;
			// startOverhang is how far a 182-long segment would reach back past the start: at a
			// distance of 120 it is 62, and the segment end is pulled forward by that amount.
			float startOverhang = Math.max(0.0F, 182.0F - currentLength);
			// endOverhang is how far the current position lies beyond the full length; the segment
			// start is pulled back by that amount.
			float endOverhang = Math.max(0, currentDistance - lengthNeeded);
			Position segmentStartPos = new Position(currentPos);
			if (endOverhang > 0) {
				GeometryUtil.setPointFrom(currentPos, angle + 180, endOverhang, segmentStartPos);
			}
			Position segmentEndPos = new Position(currentEndPos);
			if (startOverhang > 0) {
				GeometryUtil.setPointFrom(currentEndPos, angle, startOverhang, segmentEndPos);
			}
			// bounding box of the segment, 10 to either side of its axis
			Position startTopPos = GeometryUtil.offsetPosition(segmentStartPos, angle - 90, 10.0);
			Position startBottomPos = GeometryUtil.offsetPosition(segmentStartPos, angle + 90, 10.0);
			Position endTopPos = GeometryUtil.offsetPosition(segmentEndPos, angle - 90, 10.0);
			Position endBottomPos = GeometryUtil.offsetPosition(segmentEndPos, angle + 90, 10.0);
			// The box is the min and max of the four corner points, so it encloses the rotated
			// segment.
			int x = (int) Math.min(Math.min(startTopPos.getX(), startBottomPos.getX()), Math.min(endTopPos.getX(), endBottomPos
					.getX()));
			int y = (int) Math.min(Math.min(startTopPos.getY(), startBottomPos.getY()), Math.min(endTopPos.getY(), endBottomPos
					.getY()));
			int width = (int) Math.max(Math.max(startTopPos.getX(), startBottomPos.getX()), Math.max(endTopPos.getX(), endBottomPos
					.getX())) - x;
			int height = (int) Math.max(Math.max(startTopPos.getY(), startBottomPos.getY()), Math.max(endTopPos.getY(), endBottomPos
					.getY())) - y;
			Rectangle bounds = new Rectangle(x, y, width, height);
			// The start overhang is kept as the horizontal image offset used by draw.
			segments.add(new StreakSegment(bounds, startOverhang));
			// Steps one scaled image width along the streak for the next segment.
			GeometryUtil.setPointFrom(currentPos, angle, scaledImageWidth, currentPos);
		} while (currentLength + scaledImageWidth < lengthNeeded + 182.0F);
	}

	/**
	 * Index of the segment shown; it starts at 0 and never passes the last index.
	 */
	private int frame;

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		return getY();
	}

	@Override
	public void update() {
	}

	@Override
	public void tick() {
		if (segments == null) {
			return;
		}
		if (frame < segments.size() - 1) {
			frame++;
		}
	}

	@Override
	public Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType getType() {
		return Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.STREAK;
	}

	@Override
	public int getHeight() {
		return segments == null ? 0 : segments.get(frame).bounds.getHeight();
	}

	@Override
	public int getWidth() {
		return segments == null ? 0 : segments.get(frame).bounds.getWidth();
	}

	@Override
	public int getX() {
		return segments == null ? 0 : segments.get(frame).bounds.getMinX2();
	}

	@Override
	public int getY() {
		return segments == null ? 0 : segments.get(frame).bounds.getMinY2();
	}

	@Override
	public boolean isRemoved() {
		// Removed as soon as the last segment is reached, or at once when there are no segments.
		return (segments == null) || frame == segments.size() - 1;
	}

	@Override
	public void appendIdentity(StringBuilder identityString) {
		// no identifying information
	}

	/**
	 * Reused clip work rectangle for draw.
	 */
	RectangleMutable clipRect = new RectangleMutable();

	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle clip, int xOffset, int yOffset) {
		if (segments == null) {
			return;
		}
		canvas.save();
		// Moves the origin to the box centre and turns degrees into radians, so the image is drawn
		// centred and rotated about that point.
		canvas.translate(x + getWidth() / 2, y + getHeight() / 2);
		canvas.rotate(Math.PI * angle / 180);
		RectangleMutable localClip = null;
		StreakSegment segment = segments.get(frame);
		if (clip != null) {
			localClip = clipRect;
			clipRect.copyBounds(clip);
			// The clip becomes the box's position relative to the viewport, inset by 5 on each
			// side, so 10 is taken off its width and height.
			clipRect.setX(getX() - PrivabexEngineCoreLoader.getInstance().getViewportBounds().getMinX2() + 5);
			clipRect.setY(getY() - PrivabexEngineCoreLoader.getInstance().getViewportBounds().getMinY2() + 5);
			clipRect.setWidth(getWidth() - 10);
			clipRect.setHeight(getHeight() - 10);
			//clip width and height and x and y need to be converted to be relative to getWidth() and getHeight()
			if (clipRect.getWidth() < clipRect.getHeight()) {
				clipRect.setBounds(
						clipRect.getMinX2() + clipRect.getWidth() / 2 - clipRect.getHeight() / 2,
						clipRect.getMinY2() + clipRect.getHeight() / 2 - clipRect.getWidth() / 2,
						clipRect.getHeight(),
						clipRect.getWidth());
			}
			// Moved by the negated translation applied above.
			clipRect.moveTo(-(x + getWidth() / 2), -(y + getHeight() / 2));
		}
		PlatformBitmap image = segmentImage;
		// Centred on the rotated origin and shifted left by the segment's start overhang.
		CanvasDrawer.drawBitmapScaledWithOpacity(segmentImage, canvas, (int) -(image.getWidth() / 2 + segment.offset), -(image.getHeight() / 2), localClip, 100.0, 1.0);
		canvas.restore();
	}

	/**
	 * One animation frame: its screen bounding box and its start overhang, used as the image
	 * offset.
	 */
	static class StreakSegment {
		private Rectangle bounds;
		private float offset;

		StreakSegment(Rectangle bounds, float offset) {
			this.bounds = bounds;
			this.offset = offset;
		}
	}
}
