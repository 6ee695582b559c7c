/*
 * Robolectric tests with native graphics that drive ActivityEdit only through its views and
 * Intents. photo writes a red JPEG with an EXIF orientation tag, openEditor starts the activity on
 * its path, and drawnBox, assertFilled and assertSamePixels read pixels back to check sizes and
 * colours. touch builds multi-pointer MotionEvents and is shared with SandboxViewTest, as are
 * photo, openEditor, sandbox and drawnBox, and ActivityMainTest and ActivitySaveTest reuse some of
 * them too. The tests cover fitting and EXIF rotation, files that do not decode, the shape and
 * colour pickers, saving, going back and a photo handed back by a result.
 */
package com.norvavik.in_shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityEditTest {

    /**
     * assertNear later compares this colour with a tolerance of under 12 per channel, because JPEG
     * compression shifts it a little.
     */
    static final int RED = Color.rgb(220, 20, 20);

    /** Writes a solid red JPEG of w by h with the given EXIF orientation tag. */
    static File photo(int w, int h, int exifOrientation) throws Exception {
        // createTempFile picks a fresh name on each call, so a test can write several photos
        // without one overwriting another.
        File file = File.createTempFile("photo", ".jpg",
                RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the red as close as JPEG allows.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The tag is written after compress because the JPEG encoder writes no orientation;
        // saveAttributes then rewrites the file with it.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    static ActivityEdit openEditor(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEdit.class)
                .putExtra("imagePath", path);
        // setup runs the lifecycle through resume and makes the activity visible, so its views are
        // laid out before drawnBox reads their sizes.
        return Robolectric.buildActivity(ActivityEdit.class, intent).setup().get();
    }

    static ActivityEdit openEditor() throws Exception {
        // A 400 by 200 landscape photo with no rotation, the default for tests that do not care
        // about the photo.
        return openEditor(photo(400, 200, ExifInterface.ORIENTATION_NORMAL).getPath());
    }

    static Bitmap draw(View view) {
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /** The box of the pixels that the view draws, or an empty one when it draws nothing. */
    static Rect drawnBox(View view) {
        Bitmap bmp = draw(view);
        // Starts inverted, which Rect treats as empty: the first union sets it to that pixel, and
        // a view that draws nothing leaves it empty.
        Rect box = new Rect(bmp.getWidth(), bmp.getHeight(), 0, 0);
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // Only pixels more than half opaque count, so edges softened by bitmap filtering
                // do not widen the box by a pixel.
                if (Color.alpha(bmp.getPixel(x, y)) > 128) {
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return box;
    }

    static View sandbox(Activity activity) {
        // The photo view is expected as the first child of the frame; the tests check it is a
        // SandboxView.
        return ((ViewGroup) activity.findViewById(R.id.imageview_frame)).getChildAt(0);
    }

    static int screenWidth() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    static void touch(View view, int action, float[]... points) {
        PointerProperties[] properties = new PointerProperties[points.length];
        PointerCoords[] coords = new PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new PointerProperties();
            // The third value lets a lone finger keep id 1 after the first finger lifts, as
            // SandboxViewTest needs.
            properties[i].id = points[i].length > 2 ? (int) points[i][2] : i;
            coords[i] = new PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, precision 1 by 1,
        // device 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // dispatchTouchEvent sends the event through the view's listeners as well as its
        // onTouchEvent.
        view.dispatchTouchEvent(event);
        // recycle hands the event back to the pool once it has been delivered.
        event.recycle();
    }

    /** A pointer at x, y; its id is its index in the event unless a third value gives it. */
    static float[] at(float... xyId) {
        return xyId;
    }

    @Test
    public void opensPhotoFittedToScreenAndTurnedByExif() throws Exception {
        ActivityEdit activity = openEditor(
                photo(400, 200, ExifInterface.ORIENTATION_ROTATE_90).getPath());
        // The expected fitted side; turned by 90 degrees, the 400 by 200 photo becomes 200 by 400,
        // so it should fill side in height and side / 2 in width.
        int side = Math.min(screenWidth(), 550);

        assertFalse(activity.isFinishing());
        assertTrue(sandbox(activity) instanceof SandboxView);
        Rect box = drawnBox(sandbox(activity));
        assertEquals(side / 2, box.width());
        assertEquals(side, box.height());
    }

    @Test
    public void fitsPortraitAndLargePhotos() throws Exception {
        int side = Math.min(screenWidth(), 550);

        Rect portrait = drawnBox(sandbox(openEditor(
                photo(200, 400, ExifInterface.ORIENTATION_NORMAL).getPath())));
        assertEquals(side / 2, portrait.width());
        assertEquals(side, portrait.height());

        // Decoded at a quarter, then scaled the rest of the way.
        Rect large = drawnBox(sandbox(openEditor(
                photo(2000, 1000, ExifInterface.ORIENTATION_NORMAL).getPath())));
        assertEquals(side, large.width());
        assertEquals(side / 2, large.height());
    }

    @Test
    public void closesOnPhotoThatDoesNotDecode() throws Exception {
        // Text bytes with a JPEG name, then a path that does not exist; either way the editor is
        // expected to finish at once.
        File notPhoto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(notPhoto)) {
            out.write("not a picture".getBytes());
        }
        assertTrue(openEditor(notPhoto.getPath()).isFinishing());
        assertTrue(openEditor(new File(notPhoto.getParent(), "missing.jpg").getPath())
                .isFinishing());
    }

    @Test
    public void pickingShapeShowsItAndPressesOnlyItsThumbnail() throws Exception {
        ActivityEdit activity = openEditor();
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.linearLay_shapes);
        View frame = activity.findViewById(R.id.shape_frame_background);
        // The strip holds 20 thumbnails, and the first one starts pressed.
        assertEquals(20, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isPressed());

        // A bare ACTION_DOWN is enough to pick a shape; index 4 is expected to show s5, so the
        // drawables are numbered from 1.
        touch(strip.getChildAt(4), MotionEvent.ACTION_DOWN, at(1, 1));

        assertSamePixels(BitmapFactory.decodeResource(activity.getResources(), R.drawable.s5),
                ((BitmapDrawable) frame.getBackground()).getBitmap());
        for (int i = 0; i < 20; i++) {
            assertEquals(i == 4, strip.getChildAt(i).isPressed());
        }
    }

    @Test
    public void colorChosenBeforeFillsTheNextShape() throws Exception {
        ActivityEdit activity = openEditor();
        // The colour is chosen before the shape, and the test expects the shape picked afterwards
        // to be filled with it.
        activity.findViewById(R.id.color3).performClick();
        touch(((ViewGroup) activity.findViewById(R.id.linearLay_shapes)).getChildAt(1),
                MotionEvent.ACTION_DOWN, at(1, 1));

        assertFilled(activity, R.drawable.s2, 0xf19bc0);
    }

    @Test
    public void colorsAndShapesTabsSwitchPanels() throws Exception {
        ActivityEdit activity = openEditor();
        View shapes = activity.findViewById(R.id.linearLay_shapes);
        View colors = activity.findViewById(R.id.linearLayout_colors);

        activity.findViewById(R.id.edit_btn_colors).performClick();
        assertEquals(View.VISIBLE, colors.getVisibility());
        assertEquals(View.GONE, shapes.getVisibility());

        activity.findViewById(R.id.edit_btn_shapes).performClick();
        assertEquals(View.GONE, colors.getVisibility());
        assertEquals(View.VISIBLE, shapes.getVisibility());
        assertEquals(20, ((ViewGroup) shapes).getChildCount());
    }

    @Test
    public void colorRepaintsOpaquePixelsOfShape() throws Exception {
        ActivityEdit activity = openEditor();
        activity.findViewById(R.id.color2).performClick();
        assertFilled(activity, R.drawable.s1, 0xc291be);

        activity.findViewById(R.id.color12).performClick();
        assertFilled(activity, R.drawable.s1, 0x000000);
    }

    /**
     * Transparent pixels must stay transparent and fully opaque ones must take rgb at full alpha;
     * partly transparent edge pixels are not checked. Counting the opaque ones makes sure the
     * check did not pass only because the shape had none.
     */
    static void assertFilled(Activity activity, int shape, int rgb) {
        Bitmap original = BitmapFactory.decodeResource(activity.getResources(), shape);
        Bitmap filled = ((BitmapDrawable) activity.findViewById(R.id.shape_frame_background)
                .getBackground()).getBitmap();
        // Heights are not compared; the loops run over the original's size.
        assertEquals(original.getWidth(), filled.getWidth());
        int opaque = 0;
        for (int y = 0; y < original.getHeight(); y++) {
            for (int x = 0; x < original.getWidth(); x++) {
                int alpha = Color.alpha(original.getPixel(x, y));
                if (alpha == 0) {
                    assertEquals(0, Color.alpha(filled.getPixel(x, y)));
                } else if (alpha == 255) {
                    opaque++;
                    assertEquals(0xff000000 | rgb, filled.getPixel(x, y));
                }
            }
        }
        assertTrue(opaque > 0);
    }

    static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getPixel(x, y), actual.getPixel(x, y));
            }
        }
    }

    @Test
    public void doneSavesSquareWithPhotoAndShapeAndOpensSaveScreen() throws Exception {
        ActivityEdit activity = openEditor();
        int width = screenWidth();
        activity.findViewById(R.id.shape_done_btn).performClick();

        // getNextStartedActivity removes the Intent it returns, so each call sees the next one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySave.class.getName(), started.getComponent().getClassName());
        // The saved picture is expected to be a square as wide as the screen.
        assertEquals(width, started.getIntExtra("picresolution", 0));
        assertEquals("Shapes In", started.getStringExtra("foldername"));
        Uri uri = started.getData();
        // A file Uri whose parent folder is named the same as the foldername extra.
        assertEquals("file", uri.getScheme());
        assertEquals("Shapes In", new File(uri.getPath()).getParentFile().getName());

        Bitmap saved = BitmapFactory.decodeFile(uri.getPath());
        assertEquals(width, saved.getWidth());
        assertEquals(width, saved.getHeight());
        // Near the corner the saved square should be white, and at the centre the red of the
        // photo.
        assertNear(Color.WHITE, saved.getPixel(2, 2));
        assertNear(RED, saved.getPixel(width / 2, width / 2));
    }

    static void assertNear(int expected, int actual) {
        // The message shows the actual colour in hex when a channel is 12 or more away.
        assertTrue(Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void backOpensMainAndClosesEditor() throws Exception {
        ActivityEdit activity = openEditor();
        activity.findViewById(R.id.imageView_back_edit).performClick();

        assertEquals(ActivityMain.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editedPhotoHandedBackReplacesShownOneAndIsDeleted() throws Exception {
        ActivityEdit activity = openEditor();
        View before = sandbox(activity);
        File edited = photo(50, 50, ExifInterface.ORIENTATION_NORMAL);
        Intent data = new Intent().setData(Uri.fromFile(edited));

        // Request code 5 with RESULT_OK should leave the same view and keep the file.
        activity.onActivityResult(5, Activity.RESULT_OK, data);
        assertSame(before, sandbox(activity));
        assertTrue(edited.exists());

        // Result code 9 should put a new SandboxView in place of the old one and delete the
        // handed-back file.
        activity.onActivityResult(5, 9, data);
        assertNotSame(before, sandbox(activity));
        assertTrue(sandbox(activity) instanceof SandboxView);
        assertFalse(edited.exists());
    }
}
