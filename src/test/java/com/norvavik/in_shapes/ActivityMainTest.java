/*
 * Drives ActivityMain with Robolectric: pick clicks the button and takes the Intent it started,
 * receiveResult feeds a result back, and getNextStartedActivity shows what that result started.
 * One test follows a good pick through the copy into a working editor. The other feeds three
 * results that should start nothing: cancelled, empty and unreadable.
 */
package com.norvavik.in_shapes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    /**
     * Taking the pick Intent here removes it, so later checks see only what the result started.
     */
    private Intent pick(ActivityMain main) {
        main.findViewById(R.id.pick_photo_btn).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pickedPhotoIsCopiedAndOpenedInEditor() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent pick = pick(main);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File photo = ActivityEditTest.photo(400, 200, ExifInterface.ORIENTATION_NORMAL);
        // A file Uri, which the content resolver opens directly, stands in for a picked photo.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), edit.getComponent().getClassName());
        File copy = new File(edit.getStringExtra("imagePath"));
        // The copy in the cache folder must match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        // The same Intent is then opened in the editor, to show that the copied path decodes.
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, edit).setup().get();
        assertFalse(editor.isFinishing());
        assertTrue(ActivityEditTest.sandbox(editor) instanceof SandboxView);
    }

    @Test
    public void cancelledEmptyOrUnreadablePickStartsNothing() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Cancelled with null data.
        shadowOf(main).receiveResult(pick(main), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // RESULT_OK but no data Uri.
        shadowOf(main).receiveResult(pick(main), Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A Uri of a file that does not exist; openInputStream throws FileNotFoundException, an
        // IOException, so ActivityMain returns before starting the editor.
        shadowOf(main).receiveResult(pick(main), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"))));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
