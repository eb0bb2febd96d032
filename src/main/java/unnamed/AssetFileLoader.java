/*
 * Holds what is needed to read one asset into a file: an executor, a listener, the asset name, the
 * target file and a version byte array picked from the API level at construction. openAssetStream
 * opens the asset through the AssetManager and returns null when the asset cannot be opened as a
 * file descriptor. notifyCallback does not call the listener directly; it wraps this loader, a
 * code and a payload in a ServiceTask and runs that on the executor, so the executor decides which
 * thread runs it and in what order.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileLoader {
    public final Executor executor;
    public final ResultListener callback;
    public final String assetName;
    public final File file;
    public byte[] checksum;
    public DataChunk[] chunks;
    public boolean done = false;
    public final byte[] desiredVersion;

    public AssetFileLoader(AssetManager assetManager, Executor executor, ResultListener callback, String assetName, File file) {
        this.executor = executor;
        this.callback = callback;
        this.assetName = assetName;
        this.file = file;
        // The profile version depends on the API level, in the bands 24-25, 26, 27, 28-30 and
        // 31-33. Any other level leaves it null, so later users must handle null.
        switch (Build.VERSION.SDK_INT) {
            case 24:
            case 25:
                desiredVersion = ShiftReminders.V001_N;
                break;
            case 26:

                desiredVersion = ShiftReminders.V005_O;
                break;
            case 27:

                desiredVersion = ShiftReminders.V009_O_MR1;
                break;
            case 28:
            case 29:
            case 30:

                desiredVersion = ShiftReminders.V010_P;
                break;
            case 31:
            case 32:
            case 33:

                desiredVersion = ShiftReminders.V015_S;
                break;
            default:

                desiredVersion = null;
                break;
        }
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String assetName) throws IOException {
        FileInputStream fileInputStream;
        try {
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
            fileInputStream = assetFileDescriptor.createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                callback.onDone();
            }
            fileInputStream = null;
        }
        return fileInputStream;
    }

    public final void notifyCallback(int i, Serializable serializable) {
        // Nothing runs on the calling thread here; a direct executor would run the task at once,
        // while a pooled one runs it later.
        executor.execute(new ServiceTask(this, i, serializable));
    }
}
