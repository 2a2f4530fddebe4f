/*
 * Shows the outcome of a compression run and lets the user view or share it. The mode is chosen
 * from App state: a non-null converted PDF selects PDF mode, otherwise the converted image list is
 * used. The summary labels and the two buttons follow that choice. Sharing images first zips them
 * in the cache directory on an io thread. On destroy the activity disposes any pending zip,
 * deletes the cache and clears both shared image lists.
 */
package com.jaldatia.compressor.compress_result;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.jaldatia.compressor.App;
import com.jaldatia.compressor.R;
import com.jaldatia.compressor.Start;
import com.jaldatia.compressor.helpers.VFSDroidutils;
import com.jaldatia.compressor.image_list.ImageItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class ResultActivity extends AppCompatActivity {
    private LinearLayout adBannerContainer;
    /**
     * Read once in onCreate; its nullness decides every mode-specific branch in this activity.
     */
    private File pdf;
    /**
     * Kept so onDestroy can cancel a zip still in progress.
     */
    private Disposable zipping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        pdf = App.getAppInstance().getConvertedPdf();
        setupToolbar();
        setupText();
        setupButtons();
        AdView banner = App.getAppInstance().getAdHelper().getBannerStart();
        // The banner is a single view shared through the ad helper; it must be removed from its
        // previous parent, because Android rejects adding a view that already has one.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }

        adBannerContainer = findViewById(R.id.adviewcontainer_bottom);
        adBannerContainer.addView(banner);
        adBannerContainer.setVisibility(View.VISIBLE);
        adBannerContainer.setContentDescription("advertisement");
    }

    private void setupButtons() {
        Button gallery = findViewById(R.id.btn_view_gallery);
        Button share = findViewById(R.id.btn_share);

        // In PDF mode the gallery button opens the PDF and share sends it; otherwise they open a
        // gallery viewer and zip the images.
        if (pdf != null) {
            gallery.setOnClickListener((v) -> openPDF(gallery));
            gallery.setText(R.string.btn_view_in_gallery_pdf);
            share.setOnClickListener((v) -> sharePDF());
            share.setText(R.string.btn_zip_share_pdf);
        } else {
            gallery.setOnClickListener((v) -> openGallery());
            gallery.setText(R.string.btn_view_in_gallery);
            share.setOnClickListener((v) -> zipFilesAndShare());
            share.setText(R.string.btn_zip_share);
        }
    }

    private void zipFilesAndShare() {
        ArrayList<ConvertedResult> convertedImages = App.getAppInstance().getConvertedImages();
        ArrayList<File> files = new ArrayList<>();
        for (ConvertedResult i : convertedImages)
            files.add(i.getFile());

        File[] fileArray = files.toArray(new File[files.size()]);


        // The zip is named with the current milliseconds inside the cache directory, which
        // onDestroy later deletes.
        zipping = Observable.fromCallable(() ->
                        VFSDroidutils.zip(fileArray,
                                new File(getCacheDir(), "compressed_images_" + System.currentTimeMillis() + ".zip"))
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File zipFile) throws Exception {
                        // Runs on the main thread after zipping; the share text includes the file
                        // count.
                        VFSDroidutils.compartilharArquivo(ResultActivity.this.getString(R.string.share_text, files.size()), ResultActivity.this.getString(R.string.share_title), ResultActivity.this.getString(R.string.share_picker_title), zipFile, "application/zip", ResultActivity.this);
                    }

                }, (e) -> VFSDroidutils.showDialog("Error: " + e.getLocalizedMessage(), this));

    }

    private void sharePDF() {
        VFSDroidutils.compartilharArquivo(getString(R.string.share_text_pdf), getString(R.string.share_title_pdf), getString(R.string.share_picker_title), pdf, "application/pdf", this);
    }

    private void openPDF(Button gallery) {
        try {
            // Any failure to open the PDF is treated as having no viewer and shown as a snackbar
            // on the button.
            VFSDroidutils.openFile(this, pdf);
        } catch (Exception error) {
            Snackbar.make(gallery, R.string.no_pdf_reader, Snackbar.LENGTH_LONG).show();
        }
    }

    private void openGallery() {
        // A generic image view intent with only a type, leaving the viewer to the system.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("image/*");
        startActivity(intent);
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
        if (id == android.R.id.home) {
            this.finish();
            Intent intent = new Intent(getBaseContext(), Start.class);
            navigateUpTo(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupText() {
        TextView labelResume = findViewById(R.id.label_resume);
        TextView labelResumeSize = findViewById(R.id.label_resume_size);
        if (pdf != null) {
            labelResume.setText(getString(R.string.result_resume_label_pdf));
            labelResumeSize.setText(getString(R.string.result_resume_label_size_pdf, ImageItem.Companion.formatSize(pdf.length())));
        } else {
            ArrayList<ConvertedResult> convertedImages = App.getAppInstance().getConvertedImages();

            // Totals are summed over the converted results. For example, 5,000,000 bytes of
            // originals and 1,200,000 bytes converted show 3,800,000 saved and 1,200,000 total.
            int originalSize = 0;
            int convertedSize = 0;
            for (ConvertedResult item : convertedImages) {
                convertedSize += item.getSize();
                originalSize += item.getOriginalFile().getSize();
            }
            labelResume.setText(getString(R.string.result_resume_label, convertedImages.size()));
            labelResumeSize.setText(getString(R.string.result_resume_label_size, ImageItem.Companion.formatSize((originalSize - convertedSize)), ImageItem.Companion.formatSize(convertedSize)));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // Back and up both return to Start rather than the config screen, which finished itself
        // before launching this one.
        Intent intent = new Intent(getBaseContext(), Start.class);
        navigateUpTo(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (zipping != null)
            zipping.dispose();
        // Removes the zip and any compressed copies left in the cache, then clears the lists so
        // the next run starts empty.
        VFSDroidutils.deleteCache(this);
        App.getAppInstance().getConvertedImages().clear();
        App.getAppInstance().getSelectedImages().clear();
    }
}
