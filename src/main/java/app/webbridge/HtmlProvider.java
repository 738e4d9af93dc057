/*
 * Serves read-only file descriptors for content URIs that begin with CONTENT_PREFIX, choosing the
 * source from the path after that prefix. openFile strips the prefix. It sends command paths and
 * course or cache paths to the shared CacheFileServer. All other paths map into the app's files
 * directory once filesRootPath has checked that they stay inside it. getType reports the URI's
 * query string as the MIME type, and every insert, update, delete or query throws.
 */
package app.webbridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import util.BinaryIo;
import qisi.cache.CacheFileServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HtmlProvider extends ContentProvider {

    public static final String CONTENT_PREFIX = "content://qisi.cc.local/";
    public static final String FILES_ROOT = "/data/data/qisi.cc/files/";
    public static final Uri AUTHORITY_URI = Uri.parse(CONTENT_PREFIX.substring(0, CONTENT_PREFIX.length() - 1));
    /**
     * openFile cuts this many characters off the whole URI string, so the rest is treated as the
     * path whatever scheme and authority the URI actually has.
     */
    public static final int PREFIX_LENGTH = CONTENT_PREFIX.length();

    private CacheFileServer cacheServer = new CacheFileServer();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri)
    {
        String p = uri.getQuery();
        // The MIME type is the text after "?", so a URI ending "a.html?text/html" reports
        // text/html; a URI without a query reports an empty string.
        return p == null ? "" : p;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        BinaryIo.logInfo("HtmlProvider", "open " + uri.toString());
        // only read supported
        if ("r".equals(mode)) {
            ParcelFileDescriptor result;
            String u = uri.toString();
            String path = u.substring(PREFIX_LENGTH);

            // The command marker may appear anywhere in the path, and it takes priority over the
            // course/, cache/ and files-directory routes below.
            int s = path.indexOf("Qisi_cmd");
            if (s >= 0) {
                // skip the "Qisi_" part, the command starts at "cmd"
                result = cacheServer.openQuery(path.substring(s + 5));
            } else {
                String fpath;
                if (path.startsWith("course/")) {
                    fpath = cacheServer.localPath(path.substring(7));
                } else if (path.startsWith("cache/")) {
                    // Returned directly, so cache paths skip the debug log and the File open
                    // below.
                    return cacheServer.openRemote(path.substring(6));
                } else {
                    // For example, "pages/a.html" becomes the files directory plus
                    // "/pages/a.html".
                    fpath = filesRootPath(getContext().getFilesDir() + "/", path);
                }
                BinaryIo.logDebug("HtmlProvider", "file " + fpath);
                result = ParcelFileDescriptor.open(new File(fpath), ParcelFileDescriptor.MODE_READ_ONLY);
            }            
            return result;
        }
        throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
    }

    private static String filesRootPath(String root, String path) throws FileNotFoundException
    {
        // Throws FileNotFoundException unless root + path, once made canonical, lies below the
        // canonical root; for example, "../databases/x" resolves outside the root and is refused.
        String fpath = root + path;
        String base, target;
        try {
            base = new File(root).getCanonicalPath();
            target = new File(fpath).getCanonicalPath();
        } catch (IOException exc) {
            throw new FileNotFoundException("Bad path: " + path);
        }
        // Appending the separator also rejects the root itself and any sibling directory whose
        // name merely starts with the root's name.
        if (!target.startsWith(base + File.separator)) {
            throw new FileNotFoundException("Bad path: " + path);
        }
        return fpath;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
};
