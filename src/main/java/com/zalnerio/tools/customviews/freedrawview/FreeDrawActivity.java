/*
 * Lets the user draw freehand over a stored photo, then saves the result as a PNG and returns its
 * file name to the caller. onCreate reads the "photo_file" and "photo_id" extras and calls
 * loadImage, which makes the photo the FreeDrawView background, rotated by its EXIF orientation.
 * It then restores brush width, alpha and color from AppConfig, and slider and color changes write
 * back to AppConfig. The esTemplate flag set during loading picks the folder that OKButton later
 * saves into. Storage goes through ASFFileHelper when ASFFileHelper.mustUseASF() is true, and
 * through ExternalStoragePublicData otherwise.
 */
package com.zalnerio.tools.customviews.freedrawview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.customviews.colorpicker.ColorPickerDialogFragment;
import com.zalnerio.tools.customviews.slideup.SlideUp;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.shamanland.fab.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FreeDrawActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PathRedoUndoCountChangeListener,
        FreeDrawView.DrawCreatorListener, PathDrawnListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * Passed to the color picker and checked again in onColorSelected, so color results from any
     * other dialog ID are ignored.
     */
    private static final int COLOR_PICKER_DIALOG_ID = 101;

    /**
     * Brush width range in dp. The thickness bar runs from 0 to THICKNESS_MAX - THICKNESS_MIN
     * (29), and width = THICKNESS_MIN + progress * THICKNESS_STEP, so progress 4 gives width 5 and
     * progress 29 gives 30.
     */
    private static final int THICKNESS_MIN = 1;
    private static final int THICKNESS_MAX = 30;
    private static final int THICKNESS_STEP = 1;

    /**
     * Alpha maps one to one onto the alpha bar: with max 255, progress 128 gives alpha 128.
     */
    private static final int ALPHA_MIN = 0;
    private static final int ALPHA_MAX = 255;
    private static final int ALPHA_STEP = 1;

    // CONTROLES
    private FreeDrawView mFreeDrawView;

    private ImageView mBtnRandomColor;
    private ImageView mBtnUndo;
    private ImageView mBtnRedo;
    private ImageView mBtnClearAll;
    private SeekBar mThicknessBar;
    private SeekBar mAlphaBar;
    /**
     * Full-screen preview of the bitmap delivered to onDrawCreated. While it is visible, back
     * press hides it and brings the drawing view back.
     */
    private ImageView mImgScreen;
    private TextView mTxtRedoCount;
    private TextView mTxtUndoCount;

    /**
     * Bottom panel wrapping mSideView, which holds the tool controls. It starts hidden.
     */
    private SlideUp mSlideUp;
    private View mSideView;
    private FloatingActionButton mOkButton;
    private FloatingActionButton mCancelButton;
    private FloatingActionButton mSliderUpButton;
    private ImageView mSliderDownButton;
    // ---------------------------------------------------------------------------------------------

    private static final View.OnClickListener okButtonListener = new View.OnClickListener() {
        // These listeners are static and hold no activity reference. Each one casts the clicked
        // view's context to FreeDrawActivity, so the buttons must be inflated with this activity
        // as their context.
        @Override
        public void onClick(View v) {
            ((FreeDrawActivity)v.getContext()).OKButton();
        }
    };
    private static final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((FreeDrawActivity)v.getContext()).finishThis();
        }
    };
    private static final View.OnClickListener sliderUpButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((FreeDrawActivity)v.getContext()).slideUp();
        }
    };

    private static final View.OnClickListener sliderDownButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((FreeDrawActivity)v.getContext()).slideDown();
        }
    };
    // ---------------------------------------------------------------------------------------------

    // VARIABLES
    private String fileName = null;
    /**
     * fileName (from "photo_file") forms the PHOTOS_ folder name. prevFile (from "photo_id") names
     * the photo to load and is reused as the output name when saving.
     */
    private String prevFile = null;
    /**
     * True when the background photo came from the template folder named by
     * AppConfig.getFichPlantilla rather than the record's own folder. Saving then writes back into
     * that template folder.
     */
    private boolean esTemplate;
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freedraw_activity);

        // Any exception during action bar setup, such as getSupportActionBar returning null, is
        // only printed so that onCreate can continue.
        try {
            getSupportActionBar().setTitle(getActionBarTitle());
            getSupportActionBar().setIcon(getActionBarDrawable());
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either extra may be null. loadImage then returns without loading anything, and a null
        // prevFile makes the save create a new timestamped name.
        fileName = getIntent().getStringExtra("photo_file");
        prevFile = getIntent().getStringExtra("photo_id");

        mImgScreen = (ImageView)findViewById(R.id.img_screen);
        mTxtRedoCount = (TextView)findViewById(R.id.txt_redo_count);
        mTxtUndoCount = (TextView)findViewById(R.id.txt_undo_count);

        mFreeDrawView = (FreeDrawView)findViewById(R.id.free_draw_view);

        // Set the drawing touch listeners to listen to changes.
        mFreeDrawView.setOnPathDrawnListener(this);

        // Quiero ser notificado de los cambios en la pila de redo y undo
        mFreeDrawView.setPathRedoUndoCountChangeListener(this);

        // Reset before loading, so only loadImage can leave it true.
        esTemplate = false;
        loadImage(mFreeDrawView, fileName,prevFile);

        mSideView = findViewById(R.id.side_view);

        // Initialize image buttons
        mBtnRandomColor = (ImageView)findViewById(R.id.btn_color);
        mBtnUndo = (ImageView)findViewById(R.id.btn_undo);
        mBtnRedo = (ImageView)findViewById(R.id.btn_redo);
        mBtnClearAll = (ImageView)findViewById(R.id.btn_clear_all);

        // Initialize sliders
        mThicknessBar = (SeekBar)findViewById(R.id.slider_thickness);
        mAlphaBar = (SeekBar)findViewById(R.id.slider_alpha);

        // Putting listener to image buttons
        mBtnRandomColor.setOnClickListener(this);
        mBtnUndo.setOnClickListener(this);
        mBtnRedo.setOnClickListener(this);
        mBtnClearAll.setOnClickListener(this);

        // Configurar rangos y valor del slider Alpha
        mAlphaBar.setMax(ALPHA_MAX);
        // A negative stored transparency means no saved value, so the view's own alpha is kept.
        // Otherwise the stored value goes to both the bar and the view.
        float f = AppConfig.getDrawingTransparency(FreeDrawActivity.this);
        try {
            if (f < 0) {
                mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
            } else {
                mAlphaBar.setProgress((int) f);
                mFreeDrawView.setPaintAlpha((int) f);
            }
        }catch (Exception e) {
            mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
        }
        // Syncs the bar to the alpha the view actually holds. The listener is attached only after
        // this, so these initial setProgress calls never reach onProgressChanged or write to
        // AppConfig.
        mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
        mAlphaBar.setOnSeekBarChangeListener(this);

        // Configurar rangos y valor del slider Thickness
        mThicknessBar.setMax(THICKNESS_MAX - THICKNESS_MIN);
        // A stored width such as 12 sets progress 11 and a view width of 12 dp. When no width is
        // stored (negative value), progress is taken from the view's current getPaintWidth.
        f = AppConfig.getDrawingWidth(FreeDrawActivity.this);
        try {
            if (f < 0) {
                mThicknessBar.setProgress((int) mFreeDrawView.getPaintWidth());
            } else {
                mThicknessBar.setProgress((int) f - THICKNESS_MIN);
                mFreeDrawView.setPaintWidthDp((int) f);
            }
        }catch (Exception e) {
            mThicknessBar.setProgress((int) mFreeDrawView.getPaintWidth());
        }
        mThicknessBar.setOnSeekBarChangeListener(this);

        // Establecer el color de fondo del panel de control
        mSideView.setBackgroundColor(Color.BLACK);

        // The brush color always comes from AppConfig on create. onRestoreInstanceState applies it
        // again.
        mFreeDrawView.setPaintColor(AppConfig.getDrawingColor(FreeDrawActivity.this));

        mOkButton = findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(okButtonListener);
        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(cancelButtonListener);
        mSliderUpButton = findViewById(R.id.slider_button);
        mSliderUpButton.setOnClickListener(sliderUpButtonListener);
        mSliderDownButton = findViewById(R.id.img_slidedown);
        mSliderDownButton.setOnClickListener(sliderDownButtonListener);

        // Slide desde abajo
        mSlideUp = new SlideUp.Builder(mSideView)
                .withListeners(new SlideUp.Listener() {
                    @Override
                    public void onSlide(float percent) {
                    }
                    // Whenever the panel becomes GONE, slideDown runs so the floating buttons
                    // reappear however the panel was closed.
                    @Override
                    public void onVisibilityChanged(int visibility) {
                        if (visibility == View.GONE) {
                            slideDown();
                        }
                    }
                })
                .withLoggingEnabled(true)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .build();
    }

    // Carga la imagen de un archivo en el objeto FreeDrawView
    protected void loadImage(FreeDrawView v, String fichero, String nombrefoto) {

        // Returns without changing the background or esTemplate if either name is null or blank.
        if (fichero == null || nombrefoto == null || fichero.trim().equals("") || nombrefoto.trim().equals("")) return;

        esTemplate = false;
        // Both branches look for the photo in PHOTOS_<fichero> first. The ASF branch resolves the
        // folder and the file as URIs, and the other branch uses paths under the public storage
        // folder.
        if (ASFFileHelper.mustUseASF()) {
            String carpeta = "PHOTOS_" + fichero;
            ASFFileHelper.ASFFile file = null;
            // The folder is found first, and its URI is then used to find nombrefoto inside it.
            ASFFileHelper.ASFFile fp = ASFFileHelper.findFile(getApplicationContext(), ASFFileHelper.getScanpetFolder(getApplicationContext()), carpeta);
            file = ASFFileHelper.findFile(getApplicationContext(), ASFFileHelper.getUri(fp), nombrefoto);
            // Falls back to the template folder only when AppConfig enables it and the first
            // lookup found nothing. esTemplate is set here before the result is known and cleared
            // below if the template lookup also fails.
            if (AppConfig.getSearchPhotoInTemplate(getApplicationContext()) && ASFFileHelper.getUri(file) == null) {
                carpeta = "PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
                ASFFileHelper.ASFFile fpt = ASFFileHelper.findFile(getApplicationContext(), ASFFileHelper.getScanpetFolder(getApplicationContext()), carpeta);
                file = ASFFileHelper.findFile(getApplicationContext(), ASFFileHelper.getUri(fpt), nombrefoto);
                esTemplate = true;
            }
            if (ASFFileHelper.getUri(file) == null) {
                esTemplate = false;
            } else {
                try {
                    // The file is opened twice because decodeStream consumes the stream, and
                    // ExifInterface needs a fresh stream that starts at the beginning of the file.
                    InputStream in = getApplicationContext().getContentResolver().openInputStream(ASFFileHelper.getUri(file));
                    Bitmap bmf = BitmapFactory.decodeStream(in);
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    in = getApplicationContext().getContentResolver().openInputStream(ASFFileHelper.getUri(file));
                    ExifInterface exif = new ExifInterface(in);
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // An orientation of 0 (undefined) counts as normal. Any value other than the
                    // three plain rotations leaves degrees at 0, so the bitmap is not rotated.
                    if (orientation == 0) orientation = ExifInterface.ORIENTATION_NORMAL;
                    int degrees = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270;
                            break;
                    }
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        // Rotating by 90 or 270 swaps the dimensions, so a 4000x3000 photo becomes
                        // 3000x4000 before it is set as the background.
                        bmf = Bitmap.createBitmap(bmf, 0, 0, bmf.getWidth(), bmf.getHeight(), matrix, true);
                    }
                    BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bmf);
                    v.setBackground(backgroundImage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            try {
                String carpeta = "scanpet/PHOTOS_" + fichero;
                // The template folder is tried only when AppConfig enables it and the record
                // folder lacks the photo. esTemplate is cleared again below if the template folder
                // lacks it too.
                if (AppConfig.getSearchPhotoInTemplate(getApplicationContext())) {
                    if (!ExternalStoragePublicData.fileExists(carpeta, nombrefoto)) {
                        carpeta = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
                        esTemplate = true;
                    }
                }
                if (ExternalStoragePublicData.fileExists(carpeta, nombrefoto)) {
                    String rutaCompleta = ExternalStoragePublicData.getFile(carpeta, nombrefoto).getAbsolutePath();
                    // The bitmap is decoded from the File's absolute path, and EXIF is read from
                    // the name given by getFileName for the same folder and photo.
                    Bitmap bmf = BitmapFactory.decodeFile(rutaCompleta);
                    ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(carpeta, nombrefoto));
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == 0) orientation = ExifInterface.ORIENTATION_NORMAL;
                    int degrees = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270;
                            break;
                    }
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        bmf = Bitmap.createBitmap(bmf, 0, 0, bmf.getWidth(), bmf.getHeight(), matrix, true);
                    }
                    BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bmf);
                    v.setBackground(backgroundImage);
                } else {
                    esTemplate = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void finishThis () {
        finish();
    }
    /**
     * Showing the panel hides the OK, cancel and slider buttons so they do not cover the tools.
     * slideDown reverses exactly these three changes.
     */
    public void slideUp() {
        mSlideUp.show();
        mOkButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mSliderUpButton.setVisibility(View.GONE);
    }
    public void slideDown() {
        mSlideUp.hide();
        mOkButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);
        mSliderUpButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is routed through onBackPressed so it follows the same preview-closing
        // logic.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After state is restored, the brush color is set again from the color last saved to
        // AppConfig.
        mFreeDrawView.setPaintColor(AppConfig.getDrawingColor(FreeDrawActivity.this));
    }

    @Override
    public void onClick(View view) {
        // The clicked id is compared with each button's id in turn, using independent checks
        // rather than else-if.
        int id = view.getId();

        if (id == mBtnRandomColor.getId()) {
            changeColor();
        }
        if (id == mBtnUndo.getId()) {
            mFreeDrawView.undoLast();
        }
        if (id == mBtnRedo.getId()) {
            mFreeDrawView.redoLast();
        }
        if (id == mBtnClearAll.getId()) {
            // Clear-all undoes every path and replaces the background photo with a plain white
            // bitmap the size of the view. The view must have a nonzero size, because
            // Bitmap.createBitmap rejects a zero width or height.
            mFreeDrawView.undoAll();

            Bitmap bitmap = Bitmap.createBitmap(mFreeDrawView.getWidth(), mFreeDrawView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bitmap);
            mFreeDrawView.setBackground(backgroundImage);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean isUser) {

        // Any bar other than the thickness bar is treated as the alpha bar. Every change is
        // written to AppConfig, so the next opening starts from these values.
        if (seekBar.getId() == mThicknessBar.getId()) {
            float width = THICKNESS_MIN + value * THICKNESS_STEP;
            mFreeDrawView.setPaintWidthDp(width);
            AppConfig.setDrawingWidth(FreeDrawActivity.this, width);
        } else {
            int alpha = ALPHA_MIN + value * ALPHA_STEP;
            mFreeDrawView.setPaintAlpha(alpha);
            AppConfig.setDrawingTransparency(FreeDrawActivity.this,alpha);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the preview shown by onDrawCreated, and only a second back leaves the
        // activity.
        if (mImgScreen.getVisibility() == View.VISIBLE) {
            mImgScreen.setImageBitmap(null);
            mImgScreen.setVisibility(View.GONE);
            mFreeDrawView.setVisibility(View.VISIBLE);
            mSideView.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onUndoCountChanged(int undoCount) {
        // FreeDrawView reports its undo and redo stack sizes here, and they are shown as plain
        // numbers.
        mTxtUndoCount.setText(String.valueOf(undoCount));
    }

    @Override
    public void onRedoCountChanged(int redoCount) {
        mTxtRedoCount.setText(String.valueOf(redoCount));
    }

    @Override
    public void onDrawCreated(Bitmap draw) {
        // Swaps the drawing view and tool panel for the preview image. onBackPressed swaps them
        // back.
        mSideView.setVisibility(View.GONE);
        mFreeDrawView.setVisibility(View.GONE);
        mImgScreen.setVisibility(View.VISIBLE);
        mImgScreen.setImageBitmap(draw);
    }

    @Override
    public void onDrawCreationError() {
        Toast.makeText(this, "Error, cannot create bitmap", Toast.LENGTH_SHORT).show();
    }
    //---------------------------
    private void changeColor () {
        // Opens the picker preselected with the stored color. The choice comes back through
        // onColorSelected under COLOR_PICKER_DIALOG_ID.
        ColorPickerDialogFragment colorDialog = ColorPickerDialogFragment.newInstance(COLOR_PICKER_DIALOG_ID,null,null,AppConfig.getDrawingColor(FreeDrawActivity.this),false);
        colorDialog.show(getFragmentManager(), "d");
    }
    //---------------------------
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == COLOR_PICKER_DIALOG_ID) {
            // The color is stored in AppConfig as well, so it survives a new opening and state
            // restores.
            mFreeDrawView.setPaintColor(color);
            AppConfig.setDrawingColor(FreeDrawActivity.this,color);
        }
    }
    @Override
    public void onDialogDismissed(int dialogId) {}

    /**
     * Path callbacks are required by PathDrawnListener but need no action here.
     */
    @Override
    public void onNewPathDrawn() {

    }
    @Override
    public void onPathStart() {

    }
    //----------------------------
    public void OKButton () {
        String nombreFichero;
        // The drawing cache is the view as drawn, including its background photo, so the saved PNG
        // combines the photo and the strokes.
        mFreeDrawView.buildDrawingCache();
        Bitmap bi1 = mFreeDrawView.getDrawingCache();
        // The caller always gets RESULT_OK. Its "photo_file" extra holds the saved name, or null
        // when saving failed.
        nombreFichero = grabarThumbBitmapAndDeleteOld(bi1, prevFile);
        Intent data = new Intent();
        data.putExtra("photo_file", nombreFichero);
        setResult(Activity.RESULT_OK, data);
        finishThis();
    }
    //----------------------------
    private String grabarThumbBitmapAndDeleteOld(Bitmap b1, String viejo) {
        String file_name, file_name2;
        String s, s2;
        ASFFileHelper.ASFWriteFile wfile = null;
        BufferedOutputStream out2 = null;

        // A blank or null old name produces "draw_" plus a yyyyMMdd_HHmmss timestamp and ".png".
        // Otherwise the old name is reused, so the new image is written under the same name as the
        // photo it replaces.
        if (viejo == null || viejo.trim().equals("")) {
            file_name = "draw_" + DateTools.now("yyyyMMdd_HHmmss") + ".png";
        } else {
            file_name = viejo;
        }

        if (ASFFileHelper.mustUseASF()) {
            String carpeta = "PHOTOS_" + fileName;
            // The folder is chosen the same way as in loadImage, so a photo loaded from the
            // template folder is saved back into that folder.
            if (esTemplate) carpeta = "PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
            try {
                // The folder is created through ASFFileHelper, and the PNG is written through the
                // write handle's stream and then closed. The quality value 50 has no effect on
                // lossless PNG output.
                ASFFileHelper.ASFFile fp = ASFFileHelper.createFolder(getApplicationContext(), ASFFileHelper.getScanpetFolder(getApplicationContext()), carpeta);
                wfile = ASFFileHelper.openWriteFile(getApplicationContext(), fp.fileUri, file_name, "application/octet-stream");
                out2 = new BufferedOutputStream(wfile.fos);
                b1.compress(Bitmap.CompressFormat.PNG, 50, out2);
                out2.flush();
                out2.close();
                ASFFileHelper.closeWriteFile(wfile);
                file_name2 = file_name;
            } catch (Exception e) {
                // On failure, the buffered stream and the write handle are each closed on a
                // best-effort basis, an error toast is shown and null is returned.
                e.printStackTrace();
                if (out2 != null) {
                    try {
                        out2.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (wfile != null) {
                    try {
                        ASFFileHelper.closeWriteFile(wfile);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                toastErrorShort(R.string.error_saving_thumb_photo);
                return null;
            }
        } else {
            s2 = "scanpet/PHOTOS_" + fileName;
            if (esTemplate) s2 = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
            try {
                // A failure to create the directory returns null before any file is opened.
                ExternalStoragePublicData.createDirectory(s2);
            } catch (Exception e) {
                toastErrorShort(R.string.error_nodirectory);
                return null;
            }
            FileOutputStream out = null;
            try {
                // FileOutputStream replaces any existing file with the same name in that folder.
                s = ExternalStoragePublicData.getFileName(s2, file_name);
                out = new FileOutputStream(s);
                out2 = new BufferedOutputStream(out);
                b1.compress(Bitmap.CompressFormat.PNG, 50, out2);
                out2.flush();
                out2.close();
                file_name2 = file_name;
            } catch (Exception e) {
                // On a write failure, the underlying stream is closed, an error toast is shown and
                // file_name2 becomes null.
                e.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                toastErrorShort(R.string.error_saving_thumb_photo);
                file_name2 = null;
            }
        }
        return file_name2;
    }
    //-------------------------------------
    private void toastErrorShort (int cualRecurso) {
        // If ToastTools throws, a plain Toast is shown instead. If the resource lookup itself
        // fails, nothing is shown.
        try {
            String s1 = getResources().getString(cualRecurso);
            try {
                ToastTools.showErrorToastShort(this, s1);
            } catch (Exception e) {
                Toast.makeText(this, s1, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e)
        {

        }
    }
    //-------------------------------------
    protected int getActionBarDrawable () {
        // Protected hooks that supply the action bar icon and title used in onCreate. A subclass
        // can override them.
        return  com.zalnerio.xscanpet.R.drawable.ic_brush_dark;
    }

    protected int getActionBarTitle () {
        return R.string.db_type_draw;
    }
}
