/*
 * Exercises a photo column of the item form: taking a photo with the camera, replacing it from the
 * gallery, rotating it, opening it in a viewer and deleting it. takePhoto opens the form, waits
 * for the camera request and answers it through Host. Each test therefore starts with one stored
 * photo whose file name sits in the field. The tests then check that photo and its thumb_ file in
 * the folder.
 */
package com.zalnerio.xscanpet;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemFormPhotoTest extends ItemFormBase {

    /** Opens a form with a photo column and takes a 100 x 50 photo with the camera app; its name. */
    private String takePhoto() throws Exception {
        setUpFiles(new Object[]{"code", R.string.db_type_barcode, ""}, new Object[]{"pic", R.string.db_type_photo, ""});
        scan("123");
        view(701).performClick();
        // The request may not be started at once after the click, so the test polls for it before
        // answering it.
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Host.answerCamera(form, 100, 50);
        return ((EditText) view(1)).getText().toString();
    }

    @Test
    public void cameraThenGalleryPhotoStoredWithThumbnail() throws Exception {
        String first = takePhoto();
        assertTrue(photo(first).length() > 0);
        // Thumbnails are a fifth of the photo's width: 100 gives 20 here and 200 gives 40 below.
        assertEquals(20, BitmapFactory.decodeFile(photo("thumb_" + first).getPath()).getWidth());

        Thread.sleep(1000); // the next photo gets the next second's name
        view(801).performClick();
        Host.answerGallery(form, 200, 100);
        String second = ((EditText) view(1)).getText().toString();
        assertEquals(40, BitmapFactory.decodeFile(photo("thumb_" + second).getPath()).getWidth());
        assertEquals(200, BitmapFactory.decodeFile(photo(second).getPath()).getWidth());
        // Replacing the photo deletes the first photo and its thumbnail.
        assertFalse(photo(first).exists());
        assertFalse(photo("thumb_" + first).exists());

        view(R.id.newitem_button_addfile).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(second, cell(2, 2));
    }

    @Test
    public void photoRotated() throws Exception {
        String name = takePhoto();
        ImageView image = view(401);
        assertEquals(20, image.getDrawable().getIntrinsicWidth());
        view(901).performClick();
        // The 20 x 10 thumbnail shown turns into 10 x 20, and the full photo records the turn as
        // its EXIF orientation.
        waitFor(() -> image.getDrawable().getIntrinsicWidth() == 10);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo(name).getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(20, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void photoPreviewedThenDeleted() throws Exception {
        String name = takePhoto();
        view(401).performClick();
        Intent viewer = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Tapping the image opens the stored photo in a viewer; the intent's data names that file.
        assertTrue(viewer.getData().toString().endsWith(name));

        view(501).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete confirmation is a DialogFragment found by its tag, and button1 is its
        // positive button.
        DialogFragment ask = (DialogFragment) form.getFragmentManager().findFragmentByTag("DIALOG_DELETE_PHOTO");
        ask.getDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("", ((EditText) view(1)).getText().toString());
        assertFalse(photo(name).exists());
        assertFalse(photo("thumb_" + name).exists());
    }
}
