/*
 * Static helpers shared by the screens: an OK-only AlertDialog, reading image dimensions without
 * decoding pixels, zipping files, copying streams, sharing or viewing a file through a content URI
 * from the app's FileProvider, and emptying the cache directory. The share and view intents both
 * grant read permission on that URI, so the receiving app can open the file.
 */
package com.jaldatia.compressor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File, dialog and intent helpers shared by the screens. */
public class VFSDroidutils {

    public static void showDialog(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The image's {width, height}, read from its bounds alone. */
    public static int[] imgSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and fills only the out fields.
        // For a file that cannot be decoded, both sizes come back as -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Writes each file as one entry under its own name. */
    public static File zip(File[] files, File zipFile) throws IOException {
        // Each entry is named by the file name alone, so two files with the same name in different
        // folders produce the same entry name, which ZipOutputStream rejects with a ZipException.
        // If an input file is missing, the FileNotFoundException propagates after the zip stream
        // is closed, and a partial zip file stays on disk.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
        return zipFile;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed or flushed here,
        // so the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /** Opens the share sheet for the file, served through the app's FileProvider. */
    public static void compartilharArquivo(String text, String title, String pickerTitle, File file, String mimeType, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // The file goes out as a content URI from uriFor, not as a file path, and the read grant
        // below lets the chosen app open it.
        intent.putExtra(Intent.EXTRA_STREAM, uriFor(activity, file));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wraps the send intent in a chooser titled pickerTitle, so the user picks the target app
        // each time.
        activity.startActivity(Intent.createChooser(intent, pickerTitle));
    }

    /** Views the file in another app; throws ActivityNotFoundException when none can open it. */
    public static void openFile(Context context, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriFor(context, file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static void deleteCache(Context context) {
        // Empties the cache directory but keeps the directory itself.
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File directory) {
        File[] children = directory.listFiles();
        // listFiles returns null for a plain file or on an I/O error, and this ends the recursion.
        // A child's contents are deleted before the child, so each directory is already empty when
        // delete is called. Failed deletes are ignored.
        if (children == null)
            return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }

    private static Uri uriFor(Context context, File file) {
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
