/*
 * Tests ResultActivity using selections and results built from zero-filled files of known lengths,
 * so saved space and output size are exact. Before each test the splash is launched so the ad
 * helper has loaded its banner, and the start it makes is cleared from the record. The tests cover
 * the summary labels and banner, sharing as a ZIP or a PDF, a zip failure, opening outputs, and
 * back navigation that empties the run.
 */
package com.jaldatia.compressor.compress_result;

import static com.jaldatia.compressor.StartTest.nextStartedActivity;
import static com.jaldatia.compressor.StartTest.resetFileProvider;
import static com.jaldatia.compressor.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jaldatia.compressor.App;
import com.jaldatia.compressor.R;
import com.jaldatia.compressor.SplashScreen;
import com.jaldatia.compressor.Start;
import com.jaldatia.compressor.image_list.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultActivityTest.ShadowUpNavigation.class)
public class ResultActivityTest {
    private final App app = App.getAppInstance();

    /**
     * Writes size zero bytes into the picked cache folder. Only the length matters.
     */
    private File file(String name, int size) throws Exception {
        File dir = new File(app.getCacheDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private ActivityController<ResultActivity> imageResult() throws Exception {
        // Originals of 4096 and 4096 bytes and outputs of 1024 and 2048 bytes. That is 8192 bytes
        // in and 3072 out, so the saving is 5120 bytes, or 5.00 Kb, and the output is 3.00 Kb.
        int[][] sizes = {{4096, 1024}, {4096, 2048}};
        for (int i = 0; i < sizes.length; i++) {
            ImageItem original = new ImageItem(file("image" + i + ".png", sizes[i][0]).getAbsolutePath());
            ConvertedResult result = new ConvertedResult(
                    file("converted" + i + ".png", sizes[i][1]).getAbsolutePath());
            // Links each result to its original so the screen can pair their sizes.
            result.setOriginalFile(original);
            app.getSelectedImages().add(original);
            app.getConvertedImages().add(result);
        }
        return Robolectric.buildActivity(ResultActivity.class).setup();
    }

    private ResultActivity pdfResult() throws Exception {
        app.setConvertedPdf(file("images.pdf", 3000));
        return Robolectric.buildActivity(ResultActivity.class).setup().get();
    }

    /** Robolectric has no task stack to go up in: this records the up intent instead. */
    @Implements(Activity.class)
    public static class ShadowUpNavigation extends ShadowActivity {
        /**
         * Static so the test can still read the last up intent after the activity is destroyed.
         */
        static Intent upIntent;

        @Implementation
        public boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Returning true reports that the up navigation succeeded.
            return true;
        }
    }

    @Before
    public void launch() throws Exception {
        // Each test writes new files, so the provider's cached roots are rebuilt first.
        resetFileProvider();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Drops the splash's start of Start, so later lookups see only what the result screen
        // starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void showsCountSavedSpaceOutputSizeAndBanner() throws Exception {
        ResultActivity result = imageResult().get();

        assertEquals(result.getString(R.string.result_resume_label, 2), text(result, R.id.label_resume));
        assertEquals(result.getString(R.string.result_resume_label_size, "5.00 Kb", "3.00 Kb"),
                text(result, R.id.label_resume_size));
        ViewGroup container = result.findViewById(R.id.adviewcontainer_bottom);
        // The one AdView from the helper is the first child of the bottom container, and the
        // container is visible.
        assertSame(app.getAdHelper().getBannerStart(), container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void shareSendsAZipOfTheOutputsOrThePdf() throws Exception {
        imageResult().get().findViewById(R.id.btn_share).performClick();

        // The started activity is a chooser, and the send intent itself is its EXTRA_INTENT.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        ArrayList<String> names = new ArrayList<>();
        // Reads the zip back through the content resolver from the shared URI. The entries follow
        // the converted list's order and keep their byte counts.
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(
                send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                names.add(entry.getName() + ":" + zip.readAllBytes().length);
        }
        assertEquals(Arrays.asList("converted0.png:1024", "converted1.png:2048"), names);

        pdfResult().findViewById(R.id.btn_share).performClick();

        send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("images.pdf", pdf.getLastPathSegment());
        // The send intent must carry the read grant so the receiving app can open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void zipFailureShowsAnError() throws Exception {
        ResultActivity result = imageResult().get();
        // Deleting the second output makes zipping fail on it, so sharing must start nothing and
        // show an error dialog.
        app.getConvertedImages().get(1).getFile().delete();
        result.findViewById(R.id.btn_share).performClick();

        assertNull(nextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryOpensAnImageViewerAndPdfWithoutReaderShowsSnackbar() throws Exception {
        imageResult().get().findViewById(R.id.btn_view_gallery).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // From here, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, as for the PDF view below. The screen must handle it with a snackbar.
        shadowOf(app).checkActivities(true);
        ResultActivity result = pdfResult();
        result.findViewById(R.id.btn_view_gallery).performClick();
        // Runs the posted work so the snackbar is in the view tree before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result.getString(R.string.no_pdf_reader), text(result, R.id.snackbar_text));
    }

    @Test
    public void backReturnsToStartAndClearsTheRun() throws Exception {
        ActivityController<ResultActivity> controller = imageResult();
        // Back, then destroy: the up intent must target Start, and the selection, the results and
        // the cache directory must all end up empty.
        controller.get().onBackPressed();
        controller.destroy();

        assertEquals(Start.class.getName(), ShadowUpNavigation.upIntent.getComponent().getClassName());
        assertTrue(app.getSelectedImages().isEmpty());
        assertTrue(app.getConvertedImages().isEmpty());
        assertEquals(0, app.getCacheDir().list().length);
    }
}
