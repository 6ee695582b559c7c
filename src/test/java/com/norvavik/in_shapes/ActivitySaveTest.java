/*
 * Tests ActivitySave with Robolectric. The first test builds it from the Intent that ActivityEdit
 * really starts on done, so its extras and data Uri come from a real save, then checks the
 * picture, the message and the share chooser. The second test builds the Intent by hand with no
 * data, so getData returns null and the not-saved branch runs.
 */
package com.norvavik.in_shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySaveTest {

    @Test
    public void showsSavedPictureAndSharesIt() throws Exception {
        ActivityEdit editor = ActivityEditTest.openEditor();
        editor.findViewById(R.id.shape_done_btn).performClick();
        Intent saved = shadowOf(editor).getNextStartedActivity();
        // The side that ActivityEdit gives the saved square.
        int resolution = saved.getIntExtra("picresolution", 0);

        ActivitySave save = Robolectric.buildActivity(ActivitySave.class, saved).setup().get();
        ImageView picture = (ImageView) save.findViewById(R.id.saved_image);
        // After layout, the ImageView's size equals the layout params that onCreate set from
        // picresolution.
        assertEquals(resolution, picture.getWidth());
        assertEquals(resolution, picture.getHeight());
        assertEquals(resolution,
                ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertTrue(((TextView) save.findViewById(R.id.saved_text)).getText().toString()
                .contains("Shapes In"));

        save.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser Intent carries the real ACTION_SEND Intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The Uri that is shared is the same one that came in as the Intent's data.
        assertEquals(saved.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void unsavedPictureOffersNothingToShare() {
        // setData is never called, so ActivitySave sees a null Uri even though both extras are
        // present.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySave.class)
                .putExtra("picresolution", 320).putExtra("foldername", "Shapes In");
        ActivitySave save = Robolectric.buildActivity(ActivitySave.class, intent).setup().get();

        assertEquals(save.getString(R.string.not_saved),
                ((TextView) save.findViewById(R.id.saved_text)).getText().toString());
        assertEquals(View.GONE, save.findViewById(R.id.share_btn).getVisibility());
    }
}
