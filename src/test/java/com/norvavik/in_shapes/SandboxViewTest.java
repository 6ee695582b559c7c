/*
 * Tests SandboxView inside a running editor by sending touches to the editing area and reading
 * back the box of pixels it draws. A 200 by 400 portrait photo fills the square view in height and
 * half of it in width. The test drags it by 20, 10, pinches from 100 to 150 px and then lifts the
 * first finger while the second goes on dragging. The second test hands back a result that loads
 * nothing and checks that touches still work and nothing is drawn.
 */
package com.norvavik.in_shapes;

import static com.norvavik.in_shapes.ActivityEditTest.at;
import static com.norvavik.in_shapes.ActivityEditTest.drawnBox;
import static com.norvavik.in_shapes.ActivityEditTest.openEditor;
import static com.norvavik.in_shapes.ActivityEditTest.photo;
import static com.norvavik.in_shapes.ActivityEditTest.sandbox;
import static com.norvavik.in_shapes.ActivityEditTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SandboxViewTest {

    @Test
    public void drawsPhotoCentredThenDraggedThenZoomed() throws Exception {
        ActivityEdit activity = openEditor(
                photo(200, 400, ExifInterface.ORIENTATION_NORMAL).getPath());
        View view = sandbox(activity);
        // Touches go to the editing area, through the shape drawn over the photo.
        View area = activity.findViewById(R.id.shape_screen);
        int side = view.getWidth();
        int half = side / 2;
        assertEquals(side, view.getHeight());
        // Centred at half width: if side is 320, half is 160 and the box runs from 80 to 240
        // across and over the full height.
        assertEquals(new Rect(half / 2, 0, half / 2 + half, side), drawnBox(view));

        touch(area, MotionEvent.ACTION_DOWN, at(half, half));
        touch(area, MotionEvent.ACTION_MOVE, at(half + 20, half + 10));
        touch(area, MotionEvent.ACTION_UP, at(half + 20, half + 10));
        // The top moves down by 10, but the bottom stays at side because the view clips what is
        // pushed past its edge.
        assertEquals(new Rect(half / 2 + 20, 10, half / 2 + half + 20, side), drawnBox(view));

        // Two fingers 100 px apart spread to 150 px: 1.5 times larger.
        touch(area, MotionEvent.ACTION_DOWN, at(half - 50, half));
        // The pointer index 1 goes in the action's index bits; SandboxView records a spacing of
        // 100.
        touch(area, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                at(half - 50, half), at(half + 50, half));
        touch(area, MotionEvent.ACTION_MOVE, at(half - 75, half), at(half + 75, half));
        Rect zoomed = drawnBox(view);
        // A tolerance of 1 absorbs rounding of the 1.5 scale.
        assertEquals(half * 3 / 2, zoomed.width(), 1);

        // The first finger lifts; the other drags on from where it is.
        touch(area, MotionEvent.ACTION_POINTER_UP, at(half - 75, half), at(half + 75, half));
        // The remaining finger keeps id 1 and moves from half + 75 to half + 85, a drag of 10 px.
        touch(area, MotionEvent.ACTION_MOVE, at(half + 85, half, 1));
        assertEquals(zoomed.left + 10, drawnBox(view).left);
    }

    @Test
    public void handedBackPhotoThatDoesNotLoadDrawsNothing() throws Exception {
        ActivityEdit activity = openEditor();
        // Result code 9 with null data, so there is no photo to load.
        activity.onActivityResult(5, 9, null);
        // Runs the work waiting on the main looper before the view is touched and drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View view = sandbox(activity);
        touch(view, MotionEvent.ACTION_DOWN, at(10, 10));
        touch(view, MotionEvent.ACTION_MOVE, at(40, 40));
        assertTrue(drawnBox(view).isEmpty());
    }
}
