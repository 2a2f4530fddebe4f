/*
 * Keeps the one process-wide App in a static field, set in onCreate, and holds the state that
 * screens pass to each other: the selected images, the converted results, the converted PDF file
 * and a single AdHelper. The two lists are final and returned directly, so callers change them in
 * place.
 */
package com.jaldatia.compressor;

import android.app.Application;

import com.jaldatia.compressor.compress_result.ConvertedResult;
import com.jaldatia.compressor.helpers.AdHelper;
import com.jaldatia.compressor.image_list.ImageItem;

import java.io.File;
import java.util.ArrayList;

/** Holds the picked images, the last run's results and the ad helper for every screen. */
public class App extends Application {
    private static App appInstance;
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private final ArrayList<ConvertedResult> convertedImages = new ArrayList<>();
    private final AdHelper adHelper = new AdHelper();
    private File convertedPdf;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getAppInstance returns null.
        appInstance = this;
    }

    public static App getAppInstance() {
        return appInstance;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public ArrayList<ConvertedResult> getConvertedImages() {
        return convertedImages;
    }

    public File getConvertedPdf() {
        return convertedPdf;
    }

    public void setConvertedPdf(File convertedPdf) {
        this.convertedPdf = convertedPdf;
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }
}
