package unnamed;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class FileRootResolver {
    /**
     * Keyed by the decoded first path segment of the Uri.
     */
    public final HashMap<String, File> roots = new HashMap<>();
    public final String authority;

    public FileRootResolver(String authority) {
        this.authority = authority;
    }

    /**
     * True if the path equals the root path or lies beneath it.
     */
    public static boolean isUnderRoot(String cp, String rootPath) {
        String c = cp.endsWith("/") ? cp.substring(0, cp.length() - 1) : cp;
        String r = rootPath.endsWith("/") ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
        // Appending "/" stops a sibling such as "/data/files2" from matching the root
        // "/data/files".
        return c.equals(r) || c.startsWith(r + "/");
    }

    /**
     * Resolves a content Uri to the file under its configured root.
     *
     * @param uri the Uri whose first path segment names the root.
     * @return the canonical file inside that root.
     */
    public final File getFileForUri(Uri uri) {
        final String path = uri.getEncodedPath();

        // The encoded path must look like "/tag/rest". For example, "/images/a%20b.jpg" gives tag
        // "images" and subPath "a b.jpg". A path with no second slash makes substring throw.
        final int splitIndex = path.indexOf('/', 1);
        final String tag = Uri.decode(path.substring(1, splitIndex));
        final String subPath = Uri.decode(path.substring(splitIndex + 1));

        final File root = roots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException(
                    "Unable to find configured root for " + uri);
        }

        File file = new File(root, subPath);
        // Resolve symlinks and ".." so the root check below is reliable.
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Failed to resolve canonical path for " + file);
        }
        // The comparison runs after canonicalizing, so a subPath of "../../x" ends here with
        // SecurityException.
        if (!isUnderRoot(file.getPath(), root.getPath())) {
            throw new SecurityException(
                    "Resolved path jumped beyond configured root");
        }
        
        return file;
    }
}
