/*
 * Exposes files in Store.shareDir to other apps as content URIs made up of the authority and the
 * file name. openFile resolves the name inside that directory and opens it, and getType reports an
 * image MIME type from the extension. The query, insert, delete and update calls do nothing.
 */
package com.belbenia.julio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Serves files from the share directory to other apps via content:// URIs scoped to a single
 * private directory.
 */
public class ShareProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belbenia.julio.files";

    public static Uri uriFor(Context ctx, File f) {
        // Only the file name goes into the URI, so openFile can find the file only if it sits
        // directly in the share directory; Uri.encode escapes spaces and other reserved
        // characters.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            String name = uri.getLastPathSegment();
            File dir = Store.shareDir(getContext());
            // Adding the separator to the prefix rejects the directory itself and sibling paths
            // that merely begin with its name.
            File f = new File(dir, name);
            // Refuse names that resolve outside the share directory
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
            // Any mode containing "w", such as "w", "rw" or "wt", opens read-write, creates the
            // file and truncates it; every other mode is read-only.
            int acc = (mode != null && mode.contains("w"))
                    ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE)
                    : ParcelFileDescriptor.MODE_READ_ONLY;
            return ParcelFileDescriptor.open(f, acc);
        } catch (Exception e) { return null; }
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // Only a ".jpg" suffix, in any case, gives image/jpeg; every other name, and a missing
        // segment, gives image/png.
        return (n != null && n.toLowerCase().endsWith(".jpg")) ? "image/jpeg" : "image/png";
    }

    /**
     * These are no-ops; other apps are expected to reach the files only through openFile.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
