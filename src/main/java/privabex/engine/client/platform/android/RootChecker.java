/*
 * Reports whether the device appears rooted, by delegating to the RootBeer library with the given
 * Android context.
 */
package privabex.engine.client.platform.android;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

public class RootChecker {

    public boolean isRooted(Context context) {

        RootBeer rootBeer = new RootBeer(context);

        return rootBeer.isRooted();

    }

}
