/*
 * Lets the user choose one or more images through the system content picker. Each chosen item is
 * copied into a cache folder so that it has a file path. The App's selected list is then replaced
 * with ImageItems for those copies, and ConfigActivity opens. A cancel, a result without data or
 * an empty pick leaves both the selection and the screen unchanged. A copy failure shows a dialog
 * and also keeps the earlier selection.
 */
package com.jaldatia.compressor;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jaldatia.compressor.compress_config.ConfigActivity;
import com.jaldatia.compressor.helpers.VFSDroidutils;
import com.jaldatia.compressor.image_list.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Lets the user pick images; they become the App's selected list and the settings open. */
public class Start extends AppCompatActivity {
    private static final int PICK_IMAGES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Up to Android Q the output folder lies in the external storage root.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        findViewById(R.id.btn_pick_images).setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_IMAGES);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks must pass: a cancel arrives with null data, and any other request code
        // is not this pick.
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null)
            return;
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple pick comes back as ClipData, while a single pick may carry only getData, so
        // ClipData is read first and getData is the fallback.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++)
                uris.add(clipData.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // An OK result that has neither ClipData nor data, such as an empty Intent, ends here and
        // leaves the selection as it was.
        if (uris.isEmpty())
            return;

        // ImageItem reads a path, so picked images are copied into a folder in the cache dir.
        File pickedDir = new File(getCacheDir(), "picked");
        pickedDir.mkdirs();
        ArrayList<ImageItem> images = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                // The copy is named by the provider's display name. Two picked items with the same
                // name map to the same cache file, and the later copy replaces the earlier one.
                File file = new File(pickedDir, displayName(uri));
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    VFSDroidutils.copy(in, out);
                }
                images.add(new ImageItem(file.getAbsolutePath()));
            }
        } catch (IOException e) {
            // The loop stops at the first failed copy. Files copied before it stay in the cache
            // folder, and the selection is not touched.
            VFSDroidutils.showDialog("Error: " + e.getLocalizedMessage(), this);
            return;
        }
        // The selection changes only after every copy has succeeded. Using clear and addAll keeps
        // the same list object that other screens read from App.
        App.getAppInstance().getSelectedImages().clear();
        App.getAppInstance().getSelectedImages().addAll(images);
        startActivity(new Intent(this, ConfigActivity.class));
    }

    /**
     * Asks the content resolver for the display name. If the query gives no cursor or no row, the
     * last URI path segment is used instead. Try-with-resources skips close when the cursor is
     * null.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }
}
