/*
 * Thin static wrapper that returns the context's external media directories unchanged.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public abstract class MediaDirs {

    public static File[] getExternalMediaDirs(final Context context) {
        return context.getExternalMediaDirs();
    }
}
