package com.zalnerio.xscanpet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.ItemFormAsyncTaskBase;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {


    // fragments para almacenamiento
    private EditExcelItemAsyncSave editItemSaveFragment;
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;

    private String barcodeRead;

    private int editMode;

    private Set<String> numericVarsSet;
    private ArrayList<ColumnVO> numericColumns;
    private ArrayList<ColumnVO> formulaColumns;
    private String fileName;

    int posicion;
    private int mode;

    View root;
    int imageId;
    int barCodeButtonId;
    boolean fotoChanged;
    EditText barCodeButton;
    EditText imageEditText;
    ImageView imageView;
    Uri capturedImageUri;
    Uri capturedImageUri_SDK_24;




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            String imageURI = null;

            // When the camera is cancelled on the ASF path, the document created in advance for
            // EXTRA_OUTPUT is deleted here, so an empty capture file is not left behind.
            if (resultCode == Activity.RESULT_CANCELED && requestCode == 301 && ASFFileHelper.mustUseASF()) {
                // borramos la URI si se ha cancelado el intent
                try {
                    DocumentsContract.deleteDocument(getContext().getContentResolver(),
                            capturedImageUri_SDK_24);
                } catch (FileNotFoundException fEx) {
                    fEx.printStackTrace();
                }
            }

            if (resultCode == Activity.RESULT_OK) {

                boolean fileAlreadySaved = false;

                if (requestCode == 101) {
                    Uri selectedImage = data.getData();
                    imageURI = processImageFromGallery(selectedImage);
                }

                if (requestCode == 301) {
                    imageURI = processImageFromCamera(data);
                }


                if (requestCode == 401) {
                    Bundle extras = data.getExtras();
                    imageURI = extras.getString("photo_file");
                    fileAlreadySaved = true;
                }

                if (requestCode == 301 || requestCode == 101 || requestCode == 401) {

                    if (imageURI == null) {
                        // This return sits inside the try, so super.onActivityResult is skipped
                        // when no image name came back.
                        return;
                    }

                    // Code 401 arrives with its files already written. Only gallery and camera
                    // images are trimmed by quality: HIGH keeps the full image and drops the
                    // thumbnail, LOW keeps only the "thumb_" copy, and any other setting keeps
                    // both.
                    if (requestCode == 301 || requestCode == 101) {

                        // en el caso de 401, el fichero ha sido ya grabado (thumb y normal, si procede)
                        String savePhotoQuality = AppConfig.getSavePhotoQuality(root.getContext());
                        if ("HIGH".equals(savePhotoQuality)) {
                            // borramos la miniatura
                            deletePhotoFile("thumb_" + imageURI);
                        }
                        if ("LOW".equals(savePhotoQuality)) {
                            // borramos la imagen
                            deletePhotoFile(imageURI);
                            // rellenamos con el nombre de la miniatura
                            imageURI = "thumb_" + imageURI;
                        }
                    }

                    if (imageEditText != null) {
                        // The view id doubles as the column index into rowData, as getForm also
                        // assumes with findViewById(i).
                        AppConfig.rowData.set(imageEditText.getId(), imageURI);

                        imageEditText.setText("" + imageURI);
                        // referencia ya no valida
                        imageEditText = null;
                    }
                    if (imageView != null) {
                        // cargamos la imagen en el control ImageView
                        loadImage(imageView, imageURI, true, fileAlreadySaved);
                        // referencia ya no valida
                        imageView = null;
                    }

                    imageId = -1;

                    // indicamos que se ha producido un cambio de foto
                    fotoChanged = true;

                }
            } else {
                // -99 targets a Button and -88 an EditText. Both use the id kept in AppConfig.id,
                // and a negative id is ignored.
                if (resultCode == -99 && AppConfig.id >= 0) {
                    Button barButton = (Button) root.findViewById(AppConfig.id);
                    barButton.setText(AppConfig.barcode);
                }

                if (resultCode == -88 && AppConfig.id >= 0) {
                    EditText barEdit = (EditText) root.findViewById(AppConfig.id);
                    barEdit.setText(AppConfig.barcode);
                }

                // Activity.RESULT_OK is -1, so positive result codes are not image results and are
                // treated as a returned barcode.
                if (resultCode > 0) {
                    if (barCodeButton != null) {
                        try {
                            AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                        } catch (Exception e) {
                            // A failed set, e.g. rowData shorter than the id, rebuilds the column
                            // list once and retries. A second failure is only logged.
                            AppConfig.createExcelCols(getActivity().getApplicationContext());
                            try {
                                AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        try {
                            barCodeButton.setText("" + AppConfig.barcode);
                            // referencia ya no valida
                            barCodeButton = null;
                            barCodeButtonId = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the barcode cannot be shown in its field, the screen is closed
                            // rather than left holding a stale reference.
                            finishThis();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BitmapFactory returns null rather than throwing when the data cannot be decoded. Callers get
     * that null.
     */
    private Bitmap getBitmapFromUri(Uri contentUri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(contentUri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Returns the MediaStore DATA path when the query finds a row, null when it finds none, and
     * uri.getPath() when the query throws. A null uri gives "".
     */
    public String getPath(Uri uri) {
        Cursor cursor = null;
        String res = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
            return res;
        } catch (Exception e) {
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        if (uri == null)
            return "";

        return uri.getPath();
    }

    // processImageFromGallery process the image selected from the Gallery
    // In return, returns new filename
    private String processImageFromGallery(Uri selectedImage) {
        String imageURI;

        if (ASFFileHelper.mustUseASF()) {
            try {
                ASFFileHelper.ASFFile newImagePath = crearFicheroCapturaImagenASFFile();

                // copy file to internal storage
                ASFFileHelper.copyFile(getContext(), selectedImage, ASFFileHelper.getUri(newImagePath));

                InputStream ims = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(newImagePath));
                Bitmap bm = BitmapFactory.decodeStream(ims);
                ims.close();

                imageURI = grabarThumbBitmapAndDeleteOld(bm);
            } catch (Exception e) {
                e.printStackTrace();
                toastErrorShort(R.string.error_saving_photo);
                return null;
            }
        } else {
            String s = getPath(selectedImage);
            String p = selectedImage.getPath();
            if (s == null) {
                s = p;
            }

            if (!s.startsWith("file:")) {
                s = "file://" + s;
            }

            File fichOrigen = new File(s);
            Uri img = Uri.parse(fichOrigen.toString());
            try {
                Bitmap bm = getBitmapFromUri(img);

                if (this.crearFicheroCapturaImagenOldFile()) {
                    try {
                        File fichDestino = new File(this.capturedImageUri.getPath());
                        FileOutputStream dest = new FileOutputStream(fichDestino);

                        File fichOrig = new File(img.getPath());
                        FileInputStream orig = new FileInputStream(fichOrig);

                        copyStream(orig, dest);

                        dest.flush();
                        dest.close();
                        orig.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        toastErrorShort(R.string.error_saving_photo);
                        return null;
                    }

                    imageURI = grabarThumbBitmapAndDeleteOld(bm);
                } else {
                    toastErrorShort(
                            R.string.error_saving_photo);
                    return null;
                }
            } catch (Exception e) {
                try {
                    InputStream ims = getActivity().getContentResolver().openInputStream(selectedImage);

                    File fichDestino = null;

                    if (this.crearFicheroCapturaImagenOldFile()) {

                        fichDestino = new File(this.capturedImageUri.getPath());

                        OutputStream out = new FileOutputStream(fichDestino);

                        copyStream(ims, out);

                        out.flush();
                        out.close();
                    }
                    ims.close();

                    InputStream imsTo = new FileInputStream(fichDestino);

                    Bitmap bm = BitmapFactory.decodeStream(imsTo);
                    imsTo.close();
                    imageURI = grabarThumbBitmapAndDeleteOld(bm);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    toastErrorShort(R.string.error_saving_photo);
                    return null;
                }
            }

        }
        return imageURI;
    }

    /**
     * Copies until end of stream and closes neither stream; callers own both.
     */
    public void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    // editItemSaveAction
    private void editItemSaveAction() {
        if (validation()) {

            ArrayList<String> data = getForm(false);

            // The UI is locked only after validation passes, so a rejected form stays editable. It
            // is locked before the async save starts, so the save cannot be triggered twice.
            lockUI();
            editItemSaveFragment.saveToFile(this.getActivity().getApplicationContext(), fileName, data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    // newItemSaveFileAction
    private void newItemSaveFileAction() {
        if (validation()) {

            ArrayList<String> data = getForm(false);

            lockUI();
            newItemSaveFileFragment.saveToFile(this.getActivity().getApplicationContext(), fileName, data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    // newItemSaveTemplateAction
    private void newItemSaveTemplateAction() {
        if (validation()) {

            ArrayList<String> data = getForm(true);

            lockUI();
            newItemSaveTemplateFragment.saveToFile(this.getActivity().getApplicationContext(), AppConfig.getFichPlantilla(getActivity()), data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    @Override
    // SaveExcelFileCallbacks
    public void onPostExecute(String tag, boolean result, Integer retCode) {
        if ((tag != null) && (tag.equals("FRAGMENT_editItemSaveAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0))
                    toastError(
                            R.string.error_nosave_output
                    );
            else {
                getActivity().setResult(10);
                if (result) {
                    if (barcodeRead != null) {
                        if (!AppConfig.getAdditiveMode(getActivity())) {
                            toastOK(String.format(getResources().getString(R.string.item_saved_ok), barcodeRead));
                        } else { // modo aditivo
                            toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                        }
                    }
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_newItemSaveFileAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0))
                    toastError(
                            R.string.error_nosave_output
                    );
            else {
                // si se añade un registro a la plantilla hay que aumentar el contador en 1
                if ((mode == 1) &&
                    (AppConfig.getFichPlantilla(getActivity()).equals(fileName))) {

                    int movfila = new Integer(AppConfig.getFilaFin(getActivity())).intValue();
                    AppConfig.setFilaFin(getActivity(), new Integer(movfila + 1).toString());
                }
                getActivity().setResult(10);
                if (result) {
                    if (barcodeRead != null) {
                        toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                    }
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_newItemSaveTemplateAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0)) {
                toastError(R.string.error_nosave_template);
            } else {
                // The template row is written first, and only on success does the output-file save
                // start. A template failure therefore leaves the output file untouched.
                newItemSaveFileAction();
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_rotatePhotoAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0)) {
                toastError(R.string.error_loading_photo);
            }
        }
    }

    /**
     * Returns one value per entry of AppConfig.excelCols, in column order. Each control is looked
     * up by its column index as view id.
     */
    private ArrayList<String> getForm(boolean forTemplate) {
        ArrayList<String> data = new ArrayList<>();
        String txt;

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            ColumnVO colVO = AppConfig.excelCols.get(i);

            if (colVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(i);
                try {
                    txt = "";
                    if (editMode == 0) {
                        if (forTemplate) {
                            txt = ((TextView) sp.getSelectedView()).getText().toString();
                        } else {
                            // Outside edit mode, with neither edit-after-scan nor edit-only-if-new
                            // set and mode not 1, the column's default value is saved instead of
                            // the spinner's text.
                            if (!AppConfig.getEditarTrasScan(getActivity()) && mode != 1 && !AppConfig.getEditOnlyIfNew(getActivity()))
                                // modo preguntar NO, barcode no encontrado
                                txt = colVO.getDefault_value();
                            else
                                txt = ((TextView) sp.getSelectedView()).getText().toString();
                        }
                    } else {
                        // In edit mode without edit-after-scan, the stored row value is kept,
                        // except in additive mode with mode 0, where the default is used.
                        if (!AppConfig.getEditarTrasScan(getActivity()) && mode != 1) {
                            if (AppConfig.getAdditiveMode(getActivity()) && (mode == 0)) {
                                txt = colVO.getDefault_value();
                            } else {
                                txt = AppConfig.rowData.get(i);
                            }
                        } else {
                            txt = ((TextView) sp.getSelectedView()).getText().toString();
                        }
                    }
                } catch (Exception e) {
                    // Any lookup failure, e.g. no selected view in the spinner, saves an empty
                    // string for that column.
                    txt = "";
                }

            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button) root.findViewById(i);
                txt = bt.getText().toString();
            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
                CheckBox cb = (CheckBox) root.findViewById(i);
                txt = cb.isChecked() ? getResources().getString(R.string.checkbox_true) : getResources().getString(R.string.checkbox_false);
            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                RatingBar rb = (RatingBar) root.findViewById(i);
                Float rating = new Float(rb.getRating());
                // Ratings are truncated, not rounded: 3.5 stars is saved as "3".
                int ratingInt = rating.intValue();
                txt = "" + ratingInt;
            } else {
                EditText et = (EditText) root.findViewById(i);
                txt = et.getText().toString();
            }
            data.add(txt);

        }

        return data;
    }

    private void calculateFormulas() {
        ArrayList<String> valuesToCalculate = getValuesOfNumericFields();
        // calculate expressions
        for (int i = 0, size = formulaColumns.size(); i < size; i++) {
            ColumnVO formulaCol = formulaColumns.get(i);
            try {
                // A failing formula is logged and skipped so the remaining formula fields are
                // still computed.
                calculateFormulaField(formulaCol, valuesToCalculate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result lines up index by index with numericColumns, and calculateFormulaField depends on
     * that order. Blank or unreadable fields become "0".
     */
    private ArrayList<String> getValuesOfNumericFields() {
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0, size = numericColumns.size(); i < size; i++) {
            ColumnVO colVO = numericColumns.get(i);
            // Here the view id comes from getOrder_column, not the list position as in getForm.
            int colOrden = colVO.getOrder_column();

            String txt = null;
            try {
                if (colVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                    RatingBar rb = (RatingBar) root.findViewById(colOrden);
                    Float rating = new Float(rb.getRating());
                    int ratingInt = rating.intValue();
                    txt = "" + ratingInt;
                } else {
                    EditText et = (EditText) root.findViewById(colOrden);
                    txt = et.getText().toString();
                }
            } catch (Exception e) {

            }
            if (txt == null || txt.trim().equals("")) {
                txt = "0";
            }
            data.add(txt.trim());
        }

        return data;
    }

    private void calculateFormulaField(ColumnVO formulaCol, ArrayList<String> dataToCalculate) {
        int formulaColId = formulaCol.getOrder_column();

        EditText targetET = (EditText) root.findViewById(formulaColId);

        if (targetET == null) {
            return;
        }

        String expression = formulaCol.getDefault_value();

        // Every name used in the formula has to be declared in numericVarsSet, or build throws.
        // That exception reaches calculateFormulas, which logs it and leaves the field's previous
        // text.
        Expression e = new ExpressionBuilder(expression)
                .variables(numericVarsSet)
                .build();

        // add values of numeric text field (as variables)
        for (int i = 0, size = numericColumns.size(); i < size; i++) {
            ColumnVO colVO = numericColumns.get(i);
            String columExcel = colVO.getExcel_col();

            double d = 0;
            String v = dataToCalculate.get(i);
            try {
                // Comma decimals are accepted: "3,5" becomes 3.5. Text that still fails to parse
                // counts as 0.
                d = Double.parseDouble(v.replace(",", "."));     // not affected by locale
            } catch (NumberFormatException nfe) {
            }
            // Variables are named after the Excel column of each numeric field.
            e.setVariable(columExcel, d);
        }
        // number formating
        try {
            String result = AppConfig.formatValue(e.evaluate(), getActivity());

            // not show decimal part if == 0
            if (result.endsWith(".0")) {
                if (result.length() > 2)
                    result = result.substring(0, result.length() - 2);
            }
            targetET.setText(result);
        } catch (Exception exx) {
            exx.printStackTrace();
            // A marker surrounded by "#" is shown instead of leaving a stale result in place.
            targetET.setText("#" + getResources().getString(R.string.unkown_error) + "#");
        }
    }

    private void askPermissions() {

        PermissionsHelper.askAccessFineLocationPermission(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 12: {
                // GPS is initialised only when verifyPermissions accepts the grant results for
                // request 12.
                if (PermissionsHelper.verifyPermissions(grantResults)) {
                    PermissionsHelper.resetIsAndroiddialogShowing();

                    // Permission granted
                    GPSToolsV4.gpsInit(getActivity(), getActivity().getApplication().getApplicationContext());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static class ErrorCodeContainer {
        boolean errCode;
    }

    /**
     * Creates the capture file off the UI thread, then starts the camera on it. The fragment is
     * held weakly so that a pending task does not keep a destroyed screen alive.
     */
    private static class crearFicheroCapturaImagenAsync extends ItemFormAsyncTaskBase {

        public final static String FRAGMENT_ID = "FRAGMENT_crearFicheroCapturaImagen";

        public final static int RETCODE_OK = 0;
        public final static int RETCODE_ERROR_UNKOWN = -1;

        public final static String PAR_RETCODE = "PAR_RETCODE";

        // Weak reference to the Fragment to stop memory leaks
        private WeakReference<ItemFormFragment> frag;
        private Context appContext;

        // returned params
        private int retCode;

        crearFicheroCapturaImagenAsync(ItemFormFragment _frag, Context ctx) {
            super(_frag);

            this.frag = new WeakReference<>(_frag);
            this.appContext = ctx;
            this.retCode = RETCODE_ERROR_UNKOWN;
        }

        @Override
        protected Bundle getReturnArguments() {
            Bundle retArgs = new Bundle();

            retArgs.putInt(PAR_RETCODE, this.retCode);

            return retArgs;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                boolean errorSaving = false;
                int result;

                ASFFileHelper.ASFFile fichIM = getFragment().crearFicheroCapturaImagenASFFile();
                if (fichIM == null) {
                    errorSaving = true;
                }

                if (!errorSaving)
                {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // grabamos sobre el fichero creado por mi
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFragment().capturedImageUri_SDK_24);
                                getFragment().startActivityForResult(cameraIntent, 301);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // RETCODE_OK only means the camera intent was posted to the UI thread. It does
                    // not mean a photo was taken; that outcome arrives later in onActivityResult.
                    result = RETCODE_OK;
                } else {
                    result = RETCODE_ERROR_UNKOWN;
                }

                return result;
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return RETCODE_ERROR_UNKOWN;
            }

        }
    }

}
