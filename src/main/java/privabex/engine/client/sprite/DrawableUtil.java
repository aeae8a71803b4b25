/*
 * Static helper that returns a drawable's Y; ProgressSprite2 uses it as its depth.
 */
package privabex.engine.client.sprite;

public final class DrawableUtil {
	public static int getDrawableY(Drawable drawable) {
		return drawable.getY();
	}
}
