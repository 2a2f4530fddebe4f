/*
 * Drives ConfigActivity end to end. It fills the selection with generated PNGs, sets the format
 * spinner, quality slider and dimension radio button as a user would, presses generate and waits
 * for the result screen. The checks cover each output's size and encoding for every scale and
 * format, PDF page count and orientation, and the failure path, where no screen starts and error
 * dialogs stay open.
 */
package com.jaldatia.compressor.compress_config;

import static com.jaldatia.compressor.StartTest.image;
import static com.jaldatia.compressor.StartTest.nextStartedActivity;
import static com.jaldatia.compressor.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.material.slider.Slider;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.jaldatia.compressor.App;
import com.jaldatia.compressor.R;
import com.jaldatia.compressor.SplashScreen;
import com.jaldatia.compressor.compress_result.ConvertedResult;
import com.jaldatia.compressor.compress_result.ResultActivity;
import com.jaldatia.compressor.image_list.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigActivityTest {
    private final App app = App.getAppInstance();
    /**
     * The same cache folder that Start copies picks into.
     */
    private final File picked = new File(app.getCacheDir(), "picked");

    /** Sets the controls as a user would, presses the button and waits for the result screen. */
    private Intent run(String format, int dimensionButton) throws Exception {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        Spinner spinner = config.findViewById(R.id.config_output_format);
        // Selects the spinner entry whose item equals the label. The loop does not stop at a
        // match, so the last match wins; if nothing matches, the default selection stays.
        for (int i = 0; i < spinner.getCount(); i++)
            if (format.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        ((Slider) config.findViewById(R.id.config_compress_level)).setValue(70);
        ((RadioGroup) config.findViewById(R.id.config_dimension_radio)).check(dimensionButton);
        config.findViewById(R.id.btnGenerate).performClick();
        // Returns the result screen's intent, or null when no activity starts within the polling
        // window, which means the run failed.
        return nextStartedActivity();
    }

    /**
     * Decodes only the header, to read outWidth, outHeight and outMimeType without loading pixels.
     */
    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    @Test
    public void compressesEachImageToHalfSizePng() throws Exception {
        ArrayList<ImageItem> selected = app.getSelectedImages();
        selected.add(new ImageItem(image(picked, "wide.png", 200, 100).getAbsolutePath()));
        selected.add(new ImageItem(image(picked, "tall.png", 60, 120).getAbsolutePath()));

        Intent next = run("Png", R.id.dimension_50);

        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        File folder = new File(app.getExternalFilesDir(null), app.getString(R.string.image_folder));
        ArrayList<ConvertedResult> converted = app.getConvertedImages();
        assertEquals(2, converted.size());
        // An image run leaves the PDF field empty.
        assertNull(app.getConvertedPdf());
        // At 50 percent, 200x100 becomes 100x50 and 60x120 becomes 30x60.
        int[][] expected = {{100, 50}, {30, 60}};
        for (int i = 0; i < 2; i++) {
            ConvertedResult result = converted.get(i);
            // Each result keeps the very ImageItem it came from, in selection order.
            assertSame(selected.get(i), result.getOriginalFile());
            // Outputs land in the image_folder directory under the external files dir, under the
            // source's own name.
            assertEquals(new File(folder, selected.get(i).getName()), result.getFile());
            BitmapFactory.Options options = bounds(result.getFile());
            assertEquals("image/png", options.outMimeType);
            assertEquals(expected[i][0], options.outWidth);
            assertEquals(expected[i][1], options.outHeight);
        }
    }

    @Test
    public void dimensionButtonsAndFormatsGiveTheirScaleAndEncoding() throws Exception {
        app.getSelectedImages().add(new ImageItem(image(picked, "photo.png", 200, 100).getAbsolutePath()));
        // Each case is a format label, radio id, expected MIME type, width and height. For the
        // 200x100 source, 25 percent gives 50x25, 75 percent gives 150x75 and 100 percent leaves
        // it unchanged.
        Object[][] cases = {
                {"Jpeg", R.id.dimension_25, "image/jpeg", 50, 25},
                {"Webp", R.id.dimension_75, "image/webp", 150, 75},
                {"Jpeg", R.id.dimension_100, "image/jpeg", 200, 100},
        };
        for (Object[] c : cases) {
            // Only the results are cleared before each run, so index 0 is this run's output, while
            // the same single image stays selected.
            app.getConvertedImages().clear();
            run((String) c[0], (Integer) c[1]);
            BitmapFactory.Options options = bounds(app.getConvertedImages().get(0).getFile());
            assertEquals(c[0] + " " + c[3], c[2], options.outMimeType);
            assertEquals(c[3], options.outWidth);
            assertEquals(c[4], options.outHeight);
        }
    }

    @Test
    public void pdfHasOnePagePerImageTurnedToItsOrientation() throws Exception {
        app.getSelectedImages().add(new ImageItem(image(picked, "wide.png", 300, 200).getAbsolutePath()));
        app.getSelectedImages().add(new ImageItem(image(picked, "tall.png", 200, 300).getAbsolutePath()));

        Intent next = run("PDF", R.id.dimension_50);

        File pdf = app.getConvertedPdf();
        Robolectric.buildActivity(SplashScreen.class).setup();
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        Rectangle first = reader.getPageSizeWithRotation(1);
        Rectangle second = reader.getPageSizeWithRotation(2);
        // Pages are A4 in points, 595 by 842, within 1 point. The wide image's page comes back
        // landscape at 842x595 and the tall one portrait.
        assertEquals(842, first.getWidth(), 1);
        assertEquals(595, first.getHeight(), 1);
        assertEquals(595, second.getWidth(), 1);
        assertEquals(842, second.getHeight(), 1);
        reader.close();
        // "/DCTDecode" in the raw bytes shows that image data is stored with the PDF JPEG filter,
        // even though the sources are PNGs.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("/DCTDecode"));

        // The result screen, built from the run's intent, shows the PDF labels and the PDF file's
        // own formatted size.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.result_resume_label_pdf), text(result, R.id.label_resume));
        assertEquals(app.getString(R.string.result_resume_label_size_pdf, ImageItem.Companion.formatSize(pdf.length())),
                text(result, R.id.label_resume_size));
    }

    @Test
    public void failedRunDismissesProgressShowsErrorAndLeavesNoPdf() throws Exception {
        // Replaces the external files dir with an empty regular file, so no output folder can be
        // created there. The first run, with nothing selected yet, must then fail and start
        // nothing.
        File external = app.getExternalFilesDir(null);
        external.delete();
        new FileOutputStream(external).close();
        assertNull(run("PDF", R.id.dimension_50));
        // Removes the file so that later runs can create the folder again.
        external.delete();
        File bad = new File(picked, "bad.png");
        app.getSelectedImages().add(new ImageItem(image(picked, "good.png", 20, 10).getAbsolutePath()));
        // bad.png is empty and so cannot be decoded. Both the PDF run and the PNG run must fail on
        // it, after good.png comes first.
        new FileOutputStream(bad).close();
        app.getSelectedImages().add(new ImageItem(bad.getAbsolutePath()));
        assertNull(run("PDF", R.id.dimension_50));
        assertNull(run("Png", R.id.dimension_50));

        // Every progress dialog that was shown must be dismissed, and every other dialog, the
        // error messages, must still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertEquals(!(dialog instanceof ProgressDialog), dialog.isShowing());
        // Six dialogs in all: one progress dialog and one error for each of the three failed runs.
        assertEquals(6, ShadowDialog.getShownDialogs().size());
        // The external dir holds only the image folder, so the failed PDF runs left no PDF file
        // behind.
        assertEquals(app.getString(R.string.image_folder), String.join(",", external.list()));
    }
}
