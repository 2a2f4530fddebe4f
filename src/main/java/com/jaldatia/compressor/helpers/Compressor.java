package com.jaldatia.compressor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Re-encodes one image, scaled down to fit max width x max height, into a destination folder.
 */
public class Compressor {
    private final Context context;
    private int maxWidth;
    private int maxHeight;
    private int quality;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String destinationDirectoryPath;

    public Compressor(Context context) {
        this.context = context;
    }

    public Compressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Compressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Compressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    /**
     * An absolute path is used as it is; a folder name lies in the app's external files dir above
     * Android Q, else in the external storage root.
     */
    public Compressor setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
        return this;
    }

    /** Writes the image under its own name into the destination folder and returns that file. */
    public File compressToFile(File imageFile) throws IOException {
        File directory = new File(destinationDirectoryPath);
        if (!directory.isAbsolute()) {
            File root = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                    ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
            directory = new File(root, destinationDirectoryPath);
        }
        directory.mkdirs();
        File compressedFile = new File(directory, imageFile.getName());

        int[] size = VFSDroidutils.imgSize(imageFile.getAbsolutePath());
        float ratio = Math.min(1f, Math.min((float) maxWidth / size[0], (float) maxHeight / size[1]));
        int width = Math.max(1, Math.round(size[0] * ratio));
        int height = Math.max(1, Math.round(size[1] * ratio));
        // Decodes at the largest power-of-two reduction that still covers the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= width && size[1] / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (decoded == null)
            throw new IOException("Cannot decode " + imageFile.getName());
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);

        try (FileOutputStream out = new FileOutputStream(compressedFile)) {
            scaled.compress(compressFormat, quality, out);
        }
        return compressedFile;
    }
}
