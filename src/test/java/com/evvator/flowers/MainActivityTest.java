/*
 * Drives MainActivity end to end under Robolectric. Most tests launch it and wait until every
 * attached pager page shows a decoded bitmap and the progress dialog is gone. They then click a
 * button and check what the app leaves behind: a toast, a file under Flowers on external storage,
 * a started chooser, the wallpaper or the activity result. Tests that must write a file grant
 * storage permissions first, and MediaStoreStandIn answers the media authority so saved pictures
 * can be inserted and queried back.
 */
package com.evvator.flowers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpHost() {
        // This runs before every test so that insert, query and getType on the media authority
        // reach the in-memory rows of MediaStoreStandIn; pick mode depends on it to find the saved
        // file again.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopImageLoader() {
        // The loader is a process-wide singleton: a new test is a new process.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /**
     * Pumps the main looper and sleeps 10 ms between checks, for up to 1000 rounds (about ten
     * seconds plus work time), so background loading and saving can finish; the final assertion
     * turns a timeout into a test failure instead of a silent pass.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Loaded means three things: the pager has at least one attached page, the first child of
     * every page's R.id.fram frame holds a BitmapDrawable, and the progress dialog no longer
     * shows. An empty pager counts as not loaded.
     */
    private static boolean pagesLoaded(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup frame = pager.getChildAt(i).findViewById(R.id.fram);
            if (!(((ImageView) frame.getChildAt(0)).getDrawable() instanceof BitmapDrawable)) return false;
        }
        return pager.getChildCount() > 0 && !activity.progressHUD.isShowing();
    }

    private ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, and the wait that
        // follows lets callers click buttons at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> pagesLoaded(controller.get()));
        return controller;
    }

    private Intent launcher() {
        // The launcher intent carries no ACTION_PICK, so the fragment gets no "action" argument
        // and runs in normal browsing mode.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File saved(String name) {
        // Saves are expected in the Flowers folder at the root of external storage, under the
        // asset's own file name.
        return new File(Environment.getExternalStorageDirectory(), "Flowers/" + name);
    }

    @Test
    public void startsAndBrowsesTheAssetPictures() throws InterruptedException {
        ActivityController<MainActivity> controller = launch(launcher());
        // The first listed name, rose.png, is the picture that the later tests save.
        assertEquals("[rose.png, sunflower.png, tulip.png, violet.png]", Arrays.toString(MainActivity.files));
        ViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(2);
        // recreate() hands saved state to onCreate, which then skips adding a fresh fragment with
        // position 0, so the restored pager must still be on item 2.
        controller.recreate();
        idleUntil(() -> pagesLoaded(controller.get()));
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void pagesZoomOutAsTheyLeave() {
        View page = new View(app);
        // A width of 100 makes the shift nonzero. At -0.5 the scale is max(0.85, 0.5) = 0.85,
        // alpha is 0.5 + 0 = 0.5, and the page moves right by 100 × 0.15 / 2 = 7.5.
        page.layout(0, 0, 100, 100);
        ZoomOutPageTransformer transformer = new ZoomOutPageTransformer();
        transformer.transformPage(page, 0);
        assertEquals(1f, page.getScaleX(), 0f);
        assertEquals(1f, page.getAlpha(), 0f);
        transformer.transformPage(page, -0.5f);
        assertTrue(page.getScaleX() < 1f && page.getAlpha() < 1f && page.getAlpha() > 0f);
        assertTrue(page.getTranslationX() > 0);
        // 1.5 lies outside [-1, 1], so only alpha is set, to 0.
        transformer.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0f);
    }

    @Test
    public void saveWritesTheCurrentPictureAsJpeg() throws Exception {
        grantStorage();
        MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.savebtn).performClick();
        idleUntil(() -> "Sucessfully Saved..".equals(ShadowToast.getTextOfLatestToast()));

        // guessContentTypeFromStream needs a stream that supports mark and reset, hence the
        // buffer. It reads the JPEG signature from the first bytes, so the .png name has no
        // effect.
        try (InputStream in = new BufferedInputStream(new FileInputStream(saved("rose.png")))) {
            assertEquals("image/jpeg", URLConnection.guessContentTypeFromStream(in));
        }
        Bitmap bitmap = BitmapFactory.decodeFile(saved("rose.png").getPath());
        // JPEG encoding is lossy, so the pixel is compared with a tolerance rather than exactly.
        assertEquals(Color.rgb(0xC2, 0x18, 0x5B), bitmap.getPixel(10, 10), 0x030303);
    }

    @Test
    public void saveWithoutPermissionOnlyAsksForIt() throws InterruptedException {
        MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.savebtn).performClick();
        // A single idle pass runs the work posted by the click. The test then checks that both
        // permissions were requested and that no file was written.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(saved("rose.png").exists());
    }

    @Test
    public void aFailedSaveIsReportedAsFailed() throws Exception {
        grantStorage();
        // A plain file named Flowers blocks creating a folder of that name, so the save is
        // expected to fail; createNewFile returning true also shows the path did not exist yet.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Flowers").createNewFile());
        MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.savebtn).performClick();
        // Waiting for any toast, not the failure text, makes a success toast fail the next
        // assertion instead of running into the timeout.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheSavedPictureThroughTheFileProvider() throws InterruptedException {
        grantStorage();
        MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.share).performClick();
        // Peeking leaves the intent in place, so getNextStartedActivity below can take it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream is a content URI under the app's provider authority and its saved path, not a
        // file URI, and the check that follows shows sharing also writes the picture to Flowers.
        assertEquals(Uri.parse("content://com.evvator.flowers.provider/saved/rose.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(saved("rose.png").exists());
    }

    @Test
    public void setsThePictureAsWallpaper() throws InterruptedException {
        MainActivity activity = launch(launcher()).get();
        activity.findViewById(R.id.setwall_paper).performClick();
        idleUntil(() -> "Wallpaper Set".equals(ShadowToast.getTextOfLatestToast()));
        // The shadow WallpaperManager keeps the bitmap given for the system flag, and this pixel
        // is compared exactly.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(Color.rgb(0xC2, 0x18, 0x5B), wallpaper.getPixel(10, 10));
    }

    @Test
    public void pickModeSendsThePictureBack() throws InterruptedException {
        grantStorage();
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        // Confirms that the manifest routes an image pick to MainActivity before launching it with
        // that intent.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        MainActivity activity = launch(pick).get();
        // In pick mode the fragment gets the "action" argument, and save, share and wallpaper are
        // hidden, leaving send.
        for (int id : new int[]{R.id.savebtn, R.id.share, R.id.setwall_paper}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.send).performClick();
        // The result is read only once the activity is finishing.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        // MediaStoreStandIn.getType reads the saved file's first bytes, so this shows the returned
        // URI points at a JPEG on disk.
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        // MediaStoreStandIn matches rows on selectionArgs[0] alone. Column 0 is _ID, so the result
        // URI must equal the images content URI with the inserted row's id appended.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[]{saved("rose.png").getAbsolutePath()}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)), uri);
        }
    }
}
