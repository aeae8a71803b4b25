/*
 * Helpers that choose a bitmap's width or height by a flag; getLargerDimension picks height only
 * when it is strictly greater, so a square bitmap yields its width.
 */
package privabex.engine.client.map;

import privabex.engine.client.domain.map.AxisSelector;
import privabex.engine.client.platform.PlatformBitmap;

public class MapAxisUtil extends AxisSelector {
    public static int getLargerDimension(PlatformBitmap plat) {
        boolean height = (plat.getHeight() > plat.getWidth());
        return pickDimension(plat, height);
    }

    public static int pickDimension(PlatformBitmap plat, boolean useHeight) {
        return useHeight ? plat.getHeight():plat.getWidth();
    }
    public static int pickOtherDimension(PlatformBitmap plat, boolean useHeight) {
        return useHeight ? plat.getWidth():plat.getHeight();
    }
}
