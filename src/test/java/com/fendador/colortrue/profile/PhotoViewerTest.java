/*
 * Drives the folder photo viewer through Robolectric: each test starts it with an "AbsolutePath"
 * extra and checks the settings dialogs, the help overlay, which view lies on top, zoom, an empty
 * folder, an undecodable photo and recreation. The helper open calibrates the display model,
 * writes a two-photo folder and waits for the thumbnails. The helper frame then stands in for the
 * GL thread by calling the renderer's surface-change and draw on a worker thread. choose, touch,
 * pinch and twoFingers synthesise dialog picks and gestures. Static state is shared across tests,
 * which is why the profile managers are cleared after each one and two tests reset the screen's
 * static fields.
 */
package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.imagetouchviews.ImageTouchView;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfileProvider;
import com.fendador.mobiledisplaycalibration.rendering.PhotoSurfaceView;
import com.fendador.mobiledisplaycalibration.rendering.PhotoRenderer;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The folder photo viewer, started on a photo with its extra "AbsolutePath", as the gallery of a folder. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Runs after every test, passed or failed, so whatever forgetTheProfileManagers clears does
     * not carry into the next test.
     */
    @After
    public void forgetTheProfileManagers() {
        DisplayModel.forgetTheProfileManagers();
    }

    /** Each settings dialog of the drawer hands its choice on to what builds the viewer's lookup table. */
    @Test
    public void eachDrawerDialogsChoiceReachesTheRenderer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit is synchronous, unlike apply, so the value is stored before open builds the
        // activity.
        context.getSharedPreferences("ConfigurationPreferences", 0).edit().putBoolean("i1displayRevision", false).commit();
        CalibratedPhotographScreen screen = open(context).get();
        // Draws one frame first, so the renderer has a size and a loaded photo before any setting
        // changes.
        frame(screen);
        ProfileManager2 displayProfile = ProfileManager2.getInstance(context);
        ColorConversionManager table = ProfileManager.getInstance().getCache();
        // The awaits below call getSettings() on its result, which would throw while it is still
        // null.
        DisplayModel.await(() -> displayProfile.getSettings() != null);

        // choose picks by position, so the dialog's radio buttons must be in the same order as
        // Illuminant's constants.
        choose(screen, R.id.whitePointLayout, Illuminant.D50.ordinal());
        // The display-profile change is polled for, while the table's fields below are asserted
        // straight after each click.
        DisplayModel.await(() -> displayProfile.getSettings().getIntent() == Illuminant.D50);
        screen.findViewById(R.id.cieCamLayout).performClick();
        // getLatestDialog returns the dialog that the row click just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.CCStoggleSwitch).performClick();
        DisplayModel.await(() -> displayProfile.getSettings().isAmbientCompensation());
        screen.findViewById(R.id.softproofLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SPStoggleSwitch).performClick();
        assertTrue(table.softProof);
        choose(screen, R.id.renderingIntentLayout, RenderingIntent.PERCEPTUAL.ordinal());
        assertEquals(RenderingIntent.PERCEPTUAL, table.printerSettings.renderingIntent);
        // The last index selects the last PrinterProfile constant, whose file path the table must
        // then hold.
        choose(screen, R.id.softProofProfileSelectionLayout, PrinterProfile.values().length - 1);
        assertEquals(PrinterProfile.values()[PrinterProfile.values().length - 1].ensureProfileFile(context), table.printerSettings.profile.path);
        screen.findViewById(R.id.sourceProfileLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ICSadobeRgbRadioButton).performClick();
        // Profiles are compared by description, not by identity.
        assertEquals(ColorProfileProvider.getInstance(context).createAdobeRgbProfile().profileDescription, table.inputProfile.description);
    }

    /**
     * On the first open with a display profile, a touch hides the help; once the renderer has drawn a frame, the colour-managed
     * view is above the pager; and zoomed in the photo view, the renderer draws the photo where the photo view shows it.
     */
    @Test
    public void withAProfileTheColourManagedViewCoversThePhotoView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CalibratedPhotographScreen screen = open(context).get();
        View help = screen.findViewById(R.id.relativeLayoutForOverlay);
        assertEquals(View.VISIBLE, help.getVisibility());
        // An ACTION_DOWN at (10, 10) inside the overlay is enough to hide it.
        touch(help, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.INVISIBLE, help.getVisibility());

        PhotoRenderer renderer = frame(screen);
        ViewGroup frame = screen.findViewById(R.id.photoViewFrameLayout);
        ViewPager pager = screen.findViewById(R.id.photoViewPager);
        // Until a frame is complete the pager is the frame's last child, so it is drawn above the
        // surface view.
        assertEquals(frame, pager.getParent());
        assertEquals(pager, frame.getChildAt(frame.getChildCount() - 1));
        // onRenderComplete is called off the main thread, as the GL thread would call it, so the
        // swap must be posted to the main looper that await idles.
        Thread gl = new Thread(screen::onRenderComplete);
        gl.start();
        DisplayModel.await(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof PhotoSurfaceView);
        // Joined only after the swap is seen, so the worker has surely ended before the test goes
        // on.
        gl.join();

        // instantiateItem at the current index gives the fragment of the page on screen, whose
        // view holds the photo view.
        ImageTouchView photoView = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.photoIndividualPhoto);
        // The spans 200 and 600 have a ratio of 3; the assert asks only for more than 2.5, leaving
        // room for the detector's slop.
        pinch(photoView, 200, 600);
        assertTrue(photoView.getScale() > 2.5f);
        RectF shown = new RectF(photoView.getDrawable().getBounds());
        // The drawable's bounds mapped through the image matrix give the photo's rectangle on
        // screen, which the renderer's rectangle must match within 2 pixels.
        photoView.getImageMatrix().mapRect(shown);
        RectF drawn = renderer.getPhotoRect();
        assertEquals(shown.left, drawn.left, 2);
        assertEquals(shown.top, drawn.top, 2);
        assertEquals(shown.right, drawn.right, 2);
        assertEquals(shown.bottom, drawn.bottom, 2);
    }

    /** On a folder without photos, the viewer says so and opens the picker, and does not fail, also as the picker covers it. */
    @Test
    public void aFolderWithoutPhotosOpensThePicker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "notes");
        folder.mkdirs();
        File notes = new File(folder, "notes.txt");
        notes.createNewFile();
        // Both statics are cleared so the screen starts without a folder list or pager left over
        // from an earlier test.
        CalibratedPhotographScreen.imagePaths = null; // as in an app just started
        ReflectionHelpers.setStaticField(CalibratedPhotographScreen.class, "viewPager", null);
        ActivityController<CalibratedPhotographScreen> controller = Robolectric.buildActivity(CalibratedPhotographScreen.class,
                new Intent(context, CalibratedPhotographScreen.class).putExtra("AbsolutePath", notes.getPath())).setup();
        assertEquals(context.getString(R.string.photoNotFound), ShadowToast.getTextOfLatestToast());
        // The next started activity is the picker, asked for a result with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // Pausing and stopping mimics the picker covering the screen; the test fails if either
        // step throws.
        controller.pause().stop();
    }

    /** A photo whose file does not decode ends its loading, so the colour-managed view is not kept waiting; its scaled decode gives no image. */
    @Test
    public void aPhotoThatDoesNotDecodeEndsItsLoading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "damaged");
        folder.mkdirs();
        File photo = new File(folder, "broken.jpg");
        // The bytes are text, so no decoder accepts the file.
        Files.write(photo.toPath(), "not a photo".getBytes());
        CalibratedPhotographScreen screen = Robolectric.buildActivity(CalibratedPhotographScreen.class,
                new Intent(context, CalibratedPhotographScreen.class).putExtra("AbsolutePath", photo.getPath())).setup().get();
        ViewPager pager = screen.findViewById(R.id.photoViewPager);
        // The page must exist before its loading can be seen to end.
        DisplayModel.await(() -> pager.getChildCount() > 0);
        DisplayModel.await(() -> !screen.tilesLoading);
        assertNull(BitmapUtils.decodeScaledFile(photo.getPath(), 100, 100));
    }

    /** Recreated by the system, the viewer gets the zoom of the page that it shows, not the screen it was before. */
    @Test
    public void recreatedTheViewerFollowsTheZoomOfItsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<CalibratedPhotographScreen> controller = open(context);
        controller.recreate();
        CalibratedPhotographScreen screen = controller.get();
        DisplayModel.await(() -> screen.findViewById(R.id.thumbnailGallery).getVisibility() == View.VISIBLE);
        ViewPager pager = screen.findViewById(R.id.photoViewPager);
        ImageTouchView photoView = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.photoIndividualPhoto);
        pinch(photoView, 200, 600);
        assertFalse(screen.getActionBar().isShowing());
    }

    /** Calibrates the display and starts the viewer on a landscape photo of a folder of two, once its thumbnails show. */
    private static ActivityController<CalibratedPhotographScreen> open(Context context) throws Exception {
        // calibrate must succeed, or the viewer opens without a display profile.
        assertTrue(DisplayModel.calibrate(context, 1));
        File folder = new File(context.getFilesDir(), "trip");
        folder.mkdirs();
        for (String name : new String[]{"lake.jpg", "hill.png"}) {
            // lake.jpg is 600 by 400 (landscape) and hill.png 300 by 400 (portrait); open starts
            // on lake.jpg.
            Bitmap photo = Bitmap.createBitmap(name.endsWith(".png") ? 300 : 600, 400, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 60, 40));
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // The quality 90 matters only for JPEG, as PNG is lossless.
                photo.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ActivityController<CalibratedPhotographScreen> screen = Robolectric.buildActivity(CalibratedPhotographScreen.class,
                new Intent(context, CalibratedPhotographScreen.class).putExtra("AbsolutePath", new File(folder, "lake.jpg").getPath())).setup();
        // The thumbnail gallery showing is the sign that the folder has been loaded.
        DisplayModel.await(() -> screen.get().findViewById(R.id.thumbnailGallery).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** What the GL thread does for the colour-managed view's first frame: takes its size and draws, which loads the photo in view. */
    private static PhotoRenderer frame(CalibratedPhotographScreen screen) throws InterruptedException {
        ViewGroup frame = screen.findViewById(R.id.photoViewFrameLayout);
        PhotoSurfaceView view = null;
        // The screen must already hold a PhotoSurfaceView in this frame; otherwise view stays null
        // and getRenderer throws.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof PhotoSurfaceView) {
                view = (PhotoSurfaceView) frame.getChildAt(i);
            }
        }
        PhotoRenderer renderer = view.getRenderer();
        // The size is read on the test thread before the worker starts.
        int width = view.getWidth(), height = view.getHeight();
        Thread gl = new Thread(() -> {
            // The GL argument is null because these calls are made directly, not by a
            // GLSurfaceView.
            renderer.onSurfaceChanged(null, width, height);
            renderer.onDrawFrame(null);
        });
        gl.start();
        gl.join();
        // Idling the main looper runs whatever the draw posted back to the UI thread, before the
        // renderer's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return renderer;
    }

    /** Opens a drawer row's dialog and picks its choice at that place. */
    private static void choose(CalibratedPhotographScreen screen, int row, int choice) {
        // The row click opens the dialog; choice is the index of a child in its SCSradioGroup.
        screen.findViewById(row).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.SCSradioGroup)).getChildAt(choice).performClick();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers on the view's middle row, spread from one span apart to the other. */
    private static void pinch(View view, float from, float to) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Finger 0 goes down alone, at the left end of the first span.
        touch(view, MotionEvent.ACTION_DOWN, x - from / 2, y);
        // There are 11 steps: step 0 puts finger 1 down (pointer index 1 in the action's index
        // bits), and steps 1 to 10 move both fingers; for 200 to 600, step 5 gives a span of 200 +
        // 400 * 5 / 10 = 400, so the fingers sit at x - 200 and x + 200.
        for (int step = 0; step <= 10; step++) {
            view.dispatchTouchEvent(twoFingers(step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE, x, y, (from + (to - from) * step / 10) / 2));
        }
        // Finger 1 lifts at the final span, then finger 0 lifts on its own, as a real two-finger
        // gesture ends.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, to / 2));
        touch(view, MotionEvent.ACTION_UP, x - to / 2, y);
    }

    private static MotionEvent twoFingers(int action, float x, float y, float half) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half a span left of x and finger 1 half a span right, on the same row.
            places[i].x = i == 0 ? x - half : x + half;
            places[i].y = y;
            places[i].pressure = 1;
            places[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, with no meta or button state, precision 1 on both axes, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
