/*
 * Compresses the images the user selected, using the quality, output format and size chosen on
 * this screen, then opens ResultActivity. A click on the generate button reads the controls and
 * calls one of two paths. One path writes each image as a separately compressed file. The other
 * builds a single PDF with one A4 page per image. Both run the work on an RxJava io thread, update
 * a shared blocking progress dialog on the main thread, and store their results in the App
 * singleton before an interstitial ad callback starts the result screen.
 */
package com.jaldatia.compressor.compress_config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.Slider;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.jaldatia.compressor.App;
import com.jaldatia.compressor.R;
import com.jaldatia.compressor.compress_result.ConvertedResult;
import com.jaldatia.compressor.compress_result.ResultActivity;
import com.jaldatia.compressor.helpers.Compressor;
import com.jaldatia.compressor.helpers.VFSDroidutils;
import com.jaldatia.compressor.image_list.ImageItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigActivity extends AppCompatActivity {
    /**
     * Shared by both compress paths, which recreate it on every run; the error handlers rely on it
     * having been shown before they dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Builds the timestamp in PDF file names; it is only used from compressFilesPDF, which runs on
     * the click thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmsss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setupToolbar();
        setupText();
        setupCompressButton();
    }


    /**
     * Views are looked up once, but their values are read inside the listener, so each click uses
     * the controls' current state.
     */
    private void setupCompressButton() {
        Button button = findViewById(R.id.btnGenerate);
        Slider slider = findViewById(R.id.config_compress_level);
        Spinner spinner = findViewById(R.id.config_output_format);
        RadioGroup radioGroup = findViewById(R.id.config_dimension_radio);
        button.setOnClickListener((v) -> {
            String format = (String) spinner.getSelectedItem();

            // The PDF path ignores the dimension radio group and uses only the rounded quality.
            if ("PDF".equals(format)) {
                try {
                    compressFilesPDF(Math.round(slider.getValue()));
                } catch (IOException e) {
                    // The dialog is created and shown before createNewFile can throw, so it is
                    // always non-null here.
                    dialog.dismiss();
                    VFSDroidutils.showDialog("Error: " + e.getLocalizedMessage(), this);
                }
                return;
            }

            // "Jpeg" maps to JPEG and "Png" to PNG; any other spinner text, including null, falls
            // through to WEBP.
            Bitmap.CompressFormat compressFormat = "Jpeg".equals(format) ? Bitmap.CompressFormat.JPEG : "Png".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP;
            // Percentage of the original width and height; it stays 100 when no 25/50/75 button is
            // checked.
            int size = 100;
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.dimension_25:
                    size = 25;
                    break;
                case R.id.dimension_50:
                    size = 50;
                    break;
                case R.id.dimension_75:
                    size = 75;
                    break;
            }
            // The slider's float is rounded to the nearest int, so 72.6 becomes a quality of 73.
            compressFiles(Math.round(slider.getValue()), compressFormat, size);
        });
    }

    /**
     * Compresses each selected image to a file in the image_folder directory and appends the
     * results to the App's converted list.
     */
    private void compressFiles(int qualityLevel, Bitmap.CompressFormat format, int size) {
        ArrayList<ImageItem> images = App.getAppInstance().getSelectedImages();

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(R.string.dialog_compress_title);
        // The maximum is the image count, so the bar reaches it when the last result is emitted.
        dialog.setMax(images.size());
        dialog.show();
        AtomicInteger counter = new AtomicInteger();
        String path = getString(R.string.image_folder);
        Observable.fromIterable(App.getAppInstance().getSelectedImages())
                .map(image -> {
                    // Bounds use integer math with the multiply first, so a 333 px width at 50%
                    // gives 16650 / 100 = 166.
                    File compressFile = new Compressor(App.getAppInstance())
                            .setDestinationDirectoryPath(path)
                            .setQuality(qualityLevel)
                            .setCompressFormat(format)
                            .setMaxWidth(image.getWidth() * size / 100)
                            .setMaxHeight(image.getHeight() * size / 100)
                            .compressToFile(image.getFile());

                    ConvertedResult convertedResult = new ConvertedResult(compressFile.getAbsolutePath());
                    convertedResult.setOriginalFile(image);
                    Log.i("RXJAVA***************", image.getName());
                    return convertedResult;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(convertedResult -> {
                    // Runs on the main thread because of observeOn, so it can touch the dialog;
                    // the counter counts finished images.
                    dialog.setMessage(convertedResult.getName());
                    dialog.setProgress(counter.incrementAndGet());

                })
                .toList()
                .subscribe((convertedResults) -> {
                            // Results are appended without clearing the list first; it is emptied
                            // when ResultActivity is destroyed.
                            App.getAppInstance().getConvertedImages().addAll(convertedResults);
                            // A null PDF tells ResultActivity to show the image-list mode.
                            App.getAppInstance().setConvertedPdf(null);
                            dialog.dismiss();
                            // The result screen opens only after the ad finishes; this activity is
                            // finished first, so back does not return here.
                            App.getAppInstance().getAdHelper().displayInterstitial(this, () -> {
                                        final Intent result = new Intent(this, ResultActivity.class);
                                        this.finish();
                                        this.startActivity(result);
                                    }
                            );
                        }
                        , (e) -> {
                            Log.e("RXJAVA***************", e.getLocalizedMessage(), e);
                            dialog.dismiss();
                            VFSDroidutils.showDialog("Error: " + e.getLocalizedMessage(), this);
                        }
                );


    }


    /**
     * Compresses each image into the cache directory, then adds it as a page of one PDF. The file
     * is named with the current timestamp.
     */
    private void compressFilesPDF(int quality) throws IOException {
        final ArrayList<ImageItem> images = App.getAppInstance().getSelectedImages();

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(R.string.dialog_compress_title);
        dialog.setMax(images.size());
        dialog.show();
        AtomicInteger counter = new AtomicInteger();
        String path = getString(R.string.image_folder);
        String pdfName = "imagecompressor_" + dateFormat.format(new Date()) + ".pdf";
        // One-element arrays let the map lambda assign the document and writer, which a plain
        // local captured by a lambda cannot be.
        Document[] documents = new Document[1];
        PdfWriter[] writers = new PdfWriter[1];
        // Compressed copies go into the cache; the success handler deletes them once the PDF is
        // complete.
        File imgDir = dialog.getContext().getCacheDir();
        File pdfDir;
        // Above Android 10 the app-specific external directory is used; otherwise image_folder is
        // resolved under external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            pdfDir = dialog.getContext().getExternalFilesDir(null);
        else
            pdfDir = new File(Environment.getExternalStorageDirectory(), path);

        if (!pdfDir.exists())
            pdfDir.mkdirs();

        File pdfFile = new File(pdfDir, pdfName);
        // An IOException here propagates to the click handler, which dismisses the dialog and
        // shows the error.
        pdfFile.createNewFile();

        Observable.fromIterable(App.getAppInstance().getSelectedImages())
                .map(image -> {
                    // Keeps the original dimensions as bounds, so only the quality setting changes
                    // the image.
                    File compressFile = new Compressor(App.getAppInstance())
                            .setDestinationDirectoryPath(imgDir.getAbsolutePath())
                            .setQuality(quality)
                            .setMaxWidth(image.getWidth())
                            .setMaxHeight(image.getHeight())
                            .compressToFile(image.getFile());
                    // The page is built from the compressed copy, so the quality setting applies.
                    Image pageImage = Image.getInstance(compressFile.getAbsolutePath());
                    int[] dimensions = VFSDroidutils.imgSize(image.getFile().getAbsolutePath());
                    // Orientation comes from the original file: when the first value exceeds the
                    // second, the page is rotated A4.
                    boolean landscape = dimensions[0] > dimensions[1];
                    // The document and writer are created lazily with the first image's orientation
                    if (documents[0] == null) {
                        documents[0] = new Document((landscape) ? PageSize.A4.rotate() : PageSize.A4);
                        writers[0] = PdfWriter.getInstance(documents[0], new FileOutputStream(pdfFile));
                        writers[0].setCompressionLevel(3);
                        documents[0].open();
                    } else {
                        // The size must be set before newPage, because iText applies it to the
                        // page that newPage starts.
                        documents[0].setPageSize((landscape) ? PageSize.A4.rotate() : PageSize.A4);
                        documents[0].newPage();
                    }
                    Rectangle pageSize = documents[0].getPageSize();
                    float pageWidth = pageSize.getWidth();
                    float pageHeight = pageSize.getHeight();
                    // Fits the image inside the page minus margins. With iText's default 36 pt
                    // margins on a 595 pt wide A4, the width limit is 523 pt.
                    pageImage.scaleToFit(documents[0].getPageSize().getWidth() - (documents[0].leftMargin() + documents[0].rightMargin()), documents[0].getPageSize().getHeight() - (documents[0].topMargin() + documents[0].bottomMargin()));
                    // Centres the image on the full page: a 523 pt wide image on a 595 pt page
                    // gets x = (595 − 523) / 2 = 36.
                    pageImage.setAbsolutePosition((pageWidth - pageImage.getPlainWidth()) / 2F, (pageHeight - pageImage.getPlainHeight()) / 2F);
                    documents[0].add(pageImage);
                    // Flushes after each page so written data does not pile up in the writer.
                    writers[0].flush();
                    ConvertedResult convertedResult = new ConvertedResult(compressFile.getAbsolutePath());
                    convertedResult.setOriginalFile(image);
                    Log.i("RXJAVA***************", image.getName());
                    return convertedResult;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(convertedResult -> {
                    dialog.setMessage(convertedResult.getName());
                    dialog.setProgress(counter.incrementAndGet());

                })
                .toList()
                .subscribe((convertedResults) -> {
                            // Setting the PDF and clearing the image list switches ResultActivity
                            // into PDF mode.
                            App.getAppInstance().setConvertedPdf(pdfFile);
                            App.getAppInstance().getConvertedImages().clear();
                            VFSDroidutils.deleteCache(this);
                            // The document is closed before the writer so its final structure is
                            // written out through the still-open writer.
                            documents[0].close();
                            writers[0].close();
                            dialog.dismiss();
                            App.getAppInstance().getAdHelper().displayInterstitial(this, () -> {
                                        final Intent result = new Intent(this, ResultActivity.class);
                                        this.finish();
                                        this.startActivity(result);
                                    }
                            );
                        }
                        , (e) -> {
                            Log.e("RXJAVA***************", e.getLocalizedMessage(), e);
                            // The document is null if the first image failed before creation; the
                            // partial PDF is deleted either way.
                            if (documents[0] != null)
                                documents[0].close();
                            pdfFile.delete();
                            dialog.dismiss();
                            VFSDroidutils.showDialog("Error: " + e.getLocalizedMessage(), this);
                        }
                );


    }

    private void setupText() {
        ArrayList<ImageItem> selectedImages = App.getAppInstance().getSelectedImages();
        TextView labelResume = findViewById(R.id.label_resume);
        TextView labelResumeSize = findViewById(R.id.label_resume_size);

        // Sums the selected images' sizes for the summary label, formatted by ImageItem's helper.
        int totalSize = 0;
        for (ImageItem item : selectedImages)
            totalSize += item.getSize();

        labelResume.setText(getString(R.string.config_resume_label, selectedImages.size()));
        labelResumeSize.setText(getString(R.string.config_resume_label_size, ImageItem.Companion.formatSize(totalSize)));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply finishes the activity, returning to the previous screen.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
