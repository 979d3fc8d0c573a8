/*
 * Checks the drawing field of the item form end to end: a scanned new code opens the form, the
 * draw button starts the free-draw screen, and the test picks blue, draws a stroke and a dot,
 * undoes and redoes, then hands the pad's result back to the form and reads the saved PNG from the
 * current file's photo folder.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemFormDrawingTest extends ItemFormBase {

    /**
     * Sends one single-pointer touch at (x, y), with down time and event time equal and no meta
     * state.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void drawingSavedAsPng() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"sketch", R.string.db_type_draw, ""});
        scan("123");
        // The form's draw button for the sketch field, found by id 701.
        view(701).performClick();
        Intent draw = shadowOf(form).getNextStartedActivityForResult().intent;
        FreeDrawActivity pad = Robolectric.buildActivity(FreeDrawActivity.class, draw).setup().get();
        View surface = pad.findViewById(R.id.free_draw_view);
        pad.findViewById(R.id.slider_button).performClick();
        pad.findViewById(R.id.btn_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's swatches are the children of its view's second child; the seventh is taken
        // as blue, which the pixel check below confirms.
        AlertDialog picker = (AlertDialog) ((DialogFragment) pad.getFragmentManager().findFragmentByTag("d")).getDialog();
        ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).getChildAt(6).performClick(); // blue
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(surface, MotionEvent.ACTION_DOWN, 20, 20);
        touch(surface, MotionEvent.ACTION_MOVE, 40, 40);
        touch(surface, MotionEvent.ACTION_MOVE, 60, 60);
        touch(surface, MotionEvent.ACTION_UP, 60, 60);
        touch(surface, MotionEvent.ACTION_DOWN, 100, 20);
        touch(surface, MotionEvent.ACTION_UP, 100, 20);
        // Two undos remove the dot and then the stroke, and one redo brings the stroke back,
        // leaving one step in the undo count.
        pad.findViewById(R.id.btn_undo).performClick();
        pad.findViewById(R.id.btn_undo).performClick();
        pad.findViewById(R.id.btn_redo).performClick();
        assertEquals("1", ((TextView) pad.findViewById(R.id.txt_undo_count)).getText().toString());
        pad.findViewById(R.id.img_slidedown).performClick();
        pad.findViewById(R.id.ok_button).performClick();
        assertTrue(pad.isFinishing());
        // The pad's result is not delivered to the form by itself, so the test passes it on with
        // the original request intent.
        shadowOf(form).receiveResult(draw, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        String name = ((EditText) view(1)).getText().toString();
        // The field holds the PNG's file name: draw_ followed by eight date digits and six time
        // digits.
        assertTrue(name, name.matches("draw_\\d{8}_\\d{6}\\.png"));
        Bitmap png = BitmapFactory.decodeFile(photo(name).getPath());
        assertEquals(surface.getWidth(), png.getWidth());
        // Alpha is forced to full so that only the colour channels are compared.
        assertEquals(Color.BLUE, png.getPixel(40, 40) | 0xFF000000);
        assertEquals(0, Color.alpha(png.getPixel(100, 20))); // the undone dot is not in the drawing
    }
}
