/*
 * Robolectric tests for the splash-to-Start flow and for picking images on Start. It also holds
 * static helpers that the other test classes reuse: writing solid-colour PNG fixtures, polling for
 * activities started from background work, building FileProvider URIs and reading TextView text.
 * Native graphics mode lets Bitmap encode and decode produce real files with real dimensions.
 */
package com.jaldatia.compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jaldatia.compressor.compress_config.ConfigActivity;
import com.jaldatia.compressor.image_list.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Creates the folder, fills a width by height ARGB bitmap with one opaque colour and writes it
     * as a lossless PNG. Decoding the file therefore reports exactly the given dimensions.
     */
    public static File image(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until an activity is started, for work posted from io threads. */
    public static Intent nextStartedActivity() throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms between rounds, so it waits at least about 10
        // seconds. Each round idles the main looper so that work posted back from worker threads
        // can run. It returns null if nothing was started, and callers use that to assert a failed
        // run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(App.getAppInstance()).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void splashOpensStartAfterOneSecond() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertNotNull(App.getAppInstance().getAdHelper().getBannerStart());
        // After 900 ms nothing may have started, but after 100 ms more Start must have. This pins
        // the splash delay to more than 900 ms and at most 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(App.getAppInstance()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(App.getAppInstance()).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // Launches Start with the exact intent the splash sent, to check that it sets up from it.
        Robolectric.buildActivity(Start.class, next).setup();
    }

    @Test
    public void pickedImagesBecomeTheSelectionAndOpenTheSettings() throws Exception {
        // The fixtures below are new files in this test's own directories, so the provider's
        // cached roots must be rebuilt first.
        resetFileProvider();
        App app = App.getAppInstance();
        // Fixtures are placed under the external files dir and handed to Start as FileProvider
        // content URIs, as a real picker returns content URIs rather than paths.
        File dir = app.getExternalFilesDir("gallery");
        File wide = image(dir, "wide.png", 200, 100);
        File tall = image(dir, "tall.png", 60, 120);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.btn_pick_images).performClick();
        Intent picker = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The ClipData carries both URIs in this order. Start keeps the order, so wide is index 0
        // and tall is index 1.
        ClipData clip = ClipData.newRawUri("images", uri(wide));
        clip.addItem(new ClipData.Item(uri(tall)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(start).receiveResult(picker, Activity.RESULT_OK, result);

        ArrayList<ImageItem> selected = app.getSelectedImages();
        assertEquals(2, selected.size());
        assertEquals("wide.png", selected.get(0).getName());
        // The selected item points at Start's cache copy, so an equal length shows the whole
        // stream was copied.
        assertEquals(wide.length(), (long) selected.get(0).getSize());
        assertEquals(200, (int) selected.get(0).getWidth());
        assertEquals(100, (int) selected.get(0).getHeight());
        assertEquals(60, (int) selected.get(1).getWidth());
        assertEquals(120, (int) selected.get(1).getHeight());

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, next).setup().get();
        // ConfigActivity is built from Start's intent and must show a count of 2 and the summed
        // size of both fixtures, formatted by formatSize.
        assertEquals(config.getString(R.string.config_resume_label, 2), text(config, R.id.label_resume));
        assertEquals(config.getString(R.string.config_resume_label_size, ImageItem.Companion.formatSize(wide.length() + tall.length())),
                text(config, R.id.label_resume_size));
    }

    @Test
    public void cancelledPickLeavesTheUserOnStart() {
        ArrayList<ImageItem> selected = App.getAppInstance().getSelectedImages();
        // A marker item that must survive both rejected results unchanged.
        selected.add(new ImageItem("/none.png"));
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.btn_pick_images).performClick();
        Intent picker = shadowOf(start).getNextStartedActivity();

        // First a cancel with null data, then an OK with an empty Intent. The second one has
        // neither ClipData nor data.
        shadowOf(start).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(start).receiveResult(picker, Activity.RESULT_OK, new Intent());

        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(1, selected.size());
        assertEquals("none.png", selected.get(0).getName());
    }

    /** FileProvider keeps its roots in a static cache: each test has new folders. */
    public static void resetFileProvider() throws Exception {
        // Reads FileProvider's private static sCache field by reflection. Clearing it forces the
        // path roots to be rebuilt from the current test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static Uri uri(File file) {
        // The authority is written out in full and must equal the package name plus
        // ".fileprovider", which is what VFSDroidutils builds.
        return FileProvider.getUriForFile(App.getAppInstance(), "com.jaldatia.compressor.fileprovider", file);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
