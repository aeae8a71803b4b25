/*
 * Animates a streak image sliding from one map position toward another. The constructor
 * precomputes every frame as a Step, a bounding box plus a crop distance, by marching a leader
 * point along the line in randomly sized steps. If the positions are closer than the first step,
 * no Steps are made: the streak draws nothing and reports itself finished. animate moves one Step
 * per call until the last. draw rotates the canvas to the streak angle around the current Step's
 * box, clips to that box and shifts the image by the Step's crop.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;

public class Streak implements Drawable.DrawableAnimatedAndRemovable {

    /**
     * One precomputed frame: the area it covers and how far the image is shifted back.
     */
    static class Step {

        private Rectangle boundingBox;
        private float cropFromTail;

        Step(Rectangle boundingBox, float cropFromTail) {
            this.boundingBox = boundingBox;
            this.cropFromTail = cropFromTail;
        }

    }

    private PlatformBitmap idleImage;
    private PlatformBitmap blueImage;

    private int frameIndex;
    private float angle;
    private List<Step> steps;
    private PlatformBitmap image;
    /**
     * Reused by every draw, so clipping needs no new rectangle per frame.
     */
    RectangleMutable mutableBounds = new RectangleMutable();

    public Streak(Position from, Position to, boolean useBlue) {
        this.idleImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/streak.png");
        this.blueImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/streak-blue.png");

        this.image = useBlue ? blueImage : idleImage;

        angle = (float) GeometryUtil.getAngle(to, from);

        // streak length is variable between 50 and 65 pixels
        int length = (int) (50 + Math.random() * 15);

        // streak width is variable between 75 and 135 pixels
        int width = (int) (75 + Math.random() * 60);

        // Full length of the streak image along its direction; each Step covers this much unless
        // clipped at either end.
        float height = 182;
        float perspectiveFactor = 0.120000005F;
        // Scales the step sizes by up to 12 percent depending on the angle in degrees. At 90 the
        // factor is 1 − 0.12 = 0.88, at 270 it is 1.12, and at 0 or 180 it stays 1.
        perspectiveFactor = 1 - (float) Math.sin(Math.toRadians(angle)) * perspectiveFactor;

        // After truncation, length is 50 to 64 and width 75 to 134. Example: length 60 at factor
        // 0.88 moves the leader 52.8 per frame, and width 100 places the first leader at 88.
        float decrementHeight = length * perspectiveFactor;
        float decrementWidth = width * perspectiveFactor;

        float space;
        int leaderDistance;
        int distanceBetween = GeometryUtil.getDistance(from.getXPrecise(), from.getYPrecise(), to.getXPrecise(), to.getYPrecise());
        // Leaves steps null. Every getter then returns 0, animate and draw return early, and
        // isFinished reports true.
        if (distanceBetween < decrementWidth) {
            // nothing to do
            return;
        }
        steps = new ArrayList<Streak.Step>();

        Position leader = new Position(0, 0);
        Position baseBefore = new Position(0, 0);
        Position edge1 = new Position(0, 0);
        Position edge2 = new Position(0, 0);

        // The leader is the front end of the image; it starts decrementWidth from `from` at the
        // streak angle.
        GeometryUtil.projectInto(from, angle, decrementWidth, leader);

        do {

            // baseBefore is the rear end, a full image length behind the leader.
            GeometryUtil.projectInto(leader, angle + 180, height, baseBefore);
            leaderDistance = GeometryUtil.getDistance(from.getXPrecise(), from.getYPrecise(), leader.getXPrecise(), leader.getYPrecise());

            // space is how much of the image still lies behind `from`, and stepTailGap is how far
            // the leader has passed `to`. Both are 0 while the image lies fully on the line.
            space = Math.max(0, height - leaderDistance);
            float stepTailGap = Math.max(0, leaderDistance - distanceBetween);

            Position stepTail = new Position(leader);

            // Pulls the front end back onto `to` once the leader overshoots it.
            if (stepTailGap > 0) {
                GeometryUtil.projectInto(leader, angle + 180, stepTailGap, stepTail);
            }

            Position stepHead = new Position(baseBefore);

            // Pushes the rear end forward to `from` while the image still starts before it.
            if (space > 0) {
                GeometryUtil.projectInto(baseBefore, angle, space, stepHead);
            }

            // Both ends are widened by 10 to each side of the line, and the axis-aligned box
            // around these four corners becomes the Step's area.
            edge1 = GeometryUtil.offsetPosition(stepTail, angle - 90, 10);
            edge2 = GeometryUtil.offsetPosition(stepTail, angle + 90, 10);
            Position edge3 = GeometryUtil.offsetPosition(stepHead, angle - 90, 10);
            Position edge4 = GeometryUtil.offsetPosition(stepHead, angle + 90, 10);

            int minX = (int) Math.min(Math.min(edge1.getXPrecise(), edge2.getXPrecise()),
                    Math.min(edge3.getXPrecise(), edge4.getXPrecise()));
            int minY = (int) Math.min(Math.min(edge1.getYPrecise(), edge2.getYPrecise()),
                    Math.min(edge3.getYPrecise(), edge4.getYPrecise()));

            int maxX = (int) Math.max(Math.max(edge1.getXPrecise(), edge2.getXPrecise()),
                    Math.max(edge3.getXPrecise(), edge4.getXPrecise()));
            int maxY = (int) Math.max(Math.max(edge1.getYPrecise(), edge2.getYPrecise()),
                    Math.max(edge3.getYPrecise(), edge4.getYPrecise()));

            Rectangle boundingBox = new Rectangle(minX, minY, maxX - minX, maxY - minY);

            // space is kept as the crop, so draw can shift the image back by the part cut off at
            // the rear.
            steps.add(new Step(boundingBox, space));

            GeometryUtil.projectInto(leader, angle, decrementHeight, leader);

        } while (leaderDistance + decrementHeight < distanceBetween + height);

    }

    @Override
    public void animate() {

        if (steps == null) {
            return;
        }
        // Stops on the last Step, which is what isFinished checks.
        if (frameIndex < steps.size() - 1) {
            frameIndex++;
        }

    }

    @Override
    public void draw(ICanvas context, int cx, int cy, Rectangle irvWorld, int iWorldScale, int iDPIScale) {

        if (steps == null) {
            return;
        }

        context.save();
        // Moves the origin to the centre of the current Step's box; the rotation converts the
        // angle from degrees to radians so the image lies along the streak.
        context.translate(cx + getWidth() / 2, cy + getHeight() / 2);
        context.rotate(angle * Math.PI / 180);

        Step step = steps.get(frameIndex);

        RectangleMutable bounds = null;

        // With no visible world rectangle the image is drawn unclipped.
        if (irvWorld != null) {
            bounds = mutableBounds;
            bounds.set(irvWorld);

            // shrink the cropping bounds by 5 px on each side
            bounds.setX(getX() - PrivabexEngineCoreLoader.getInstance().getViewportX() + 5);
            // Subtracting the viewport origin puts the box in viewport coordinates.
            bounds.setY(getY() - PrivabexEngineCoreLoader.getInstance().getViewportY() + 5);
            bounds.setWidth(getWidth() - 10);
            bounds.setHeight(getHeight() - 10);

            // The clip applies in the rotated frame, so a box taller than wide is swapped around
            // the same centre: a 20 by 90 inset becomes 90 by 20.
            if (bounds.getWidth() < bounds.getHeight()) {
                bounds.setBounds(bounds.getX() + bounds.getWidth() / 2 - bounds.getHeight() / 2, bounds.getY() + bounds.getHeight() / 2 - bounds.getWidth() / 2,
                        bounds.getHeight(), bounds.getWidth());
            }

            // Makes the clip relative to the translated origin used for drawing.
            bounds.offset(-(cx + getWidth() / 2), -(cy + getHeight() / 2));
        }
        // The image is centred on the origin and shifted back by cropFromTail, so the rear part
        // still behind `from` falls outside the clip.
        ICanvasUtil.drawSourceScaled(image, context, (int) -(image.getWidth() / 2 + step.cropFromTail), (int) -(image.getHeight() / 2), bounds, 100, 1);
        // Undoes the translation and rotation for whatever draws next.
        context.restore();

    }

    @Override
    public DrawableAnimatedType getAnimatedDrawableType() {
        return DrawableAnimatedType.STREAK;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sigBuilder) {
    }

    @Override
    public int getHeight() {
        return steps == null ? 0 : steps.get(frameIndex).boundingBox.getHeight();
    }

    @Override
    public int getWidth() {
        return steps == null ? 0 : steps.get(frameIndex).boundingBox.getWidth();
    }

    @Override
    public int getX() {
        return steps == null ? 0 : steps.get(frameIndex).boundingBox.getX();
    }

    @Override
    public int getY() {
        return steps == null ? 0 : steps.get(frameIndex).boundingBox.getY();
    }

    @Override
    public int getYWithElevation() {
        return getY();
    }

    @Override
    public boolean isFinished() {
        // Also true when no Steps were built, so an empty streak is finished at once.
        return steps == null || frameIndex == steps.size() - 1;
    }

    @Override
    public boolean swap() {
        return false;
    }

    @Override
    public void release() {

    }

}
