/*
 * Maps a content URI back to a file under one of the named roots in rootMap. The first path
 * segment picks the root, and the rest is decoded and resolved against it. The result is
 * canonicalized and rejected unless it still lies at or under that root.
 */
package app.compat;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class FileRootResolver {
    public final HashMap<String, File> rootMap = new HashMap<>();
    public final String authority;

    public FileRootResolver(String authority) {
        this.authority = authority;
    }

    public final File resolveFile(Uri fileUri) {
        String uriPath = fileUri.getEncodedPath();
        // The encoded path must contain a second slash. For "/files/a%20b/c.txt", prefixEnd is 6,
        // which gives root "files" and relative path "a b/c.txt". Without a second slash, indexOf
        // gives -1 and substring throws.
        int prefixEnd = uriPath.indexOf('/', 1);

        String rootName = Uri.decode(uriPath.substring(1, prefixEnd));
        String relativePath = Uri.decode(uriPath.substring(prefixEnd + 1));

        File baseDirectory = (File) rootMap.get(rootName);
        if (baseDirectory == null) {
            String errorMsg = "Unable to find configured root for " + fileUri;
            throw new IllegalArgumentException(errorMsg);
        }

        File targetFile = new File(baseDirectory, relativePath);
        try {
            targetFile = targetFile.getCanonicalFile();
        } catch (IOException ioe) {
            String errorMsg = "Failed to resolve canonical path for " + targetFile;
            throw new IllegalArgumentException(errorMsg);
        }

        String targetPath = targetFile.getPath();
        // The root is compared as stored, so roots in rootMap must already be canonical for
        // legitimate files to pass.
        String rootDirectoryPath = baseDirectory.getPath();
        // Only the root itself or entries below it, not siblings sharing its name as a prefix
        String rootPrefix = rootDirectoryPath.endsWith(File.separator)
                ? rootDirectoryPath : rootDirectoryPath + File.separator;
        if (!targetPath.equals(rootDirectoryPath) && !targetPath.startsWith(rootPrefix)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return targetFile;
    }
}
