package com.zalnerio.xscanpet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.shamanland.fab.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    private ArrayList<ColumnVO> numericColumns;
    private ArrayList<ColumnVO> formulaColumns;
    private Set<String> numericVarsSet;

    private boolean hayFormulas;

    View root;
    ScrollView formContainer;
    private LinearLayout progressBar;

    TableLayout newItemButtonsContainer;
    Button newItemSaveFile;
    Button newItemSaveTemplate;

    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;

    private String fileName;

    int posicion;
    private int mode;
    private int editMode;

    private EditExcelItemAsyncSave editItemSaveFragment;
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;

    public BeepManagerNotFoundBarcode itemNotFoundBeeper;

    /**
     * Runs the purchase check and the tick updates on a new single background thread. The context
     * is read on the calling thread first, so the task never goes through the fragment.
     */
    public void asyncIncTicks() {
        final Context ctx = getActivity().getBaseContext();

        //Call the background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        //Hook to the UI Thread
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                InAppConfig.getFullPurchasedAppWithDisk(ctx);

                // Ticks are synced before they are incremented.
                Ads.syncTicks(ctx);
                Ads.incTicks(ctx);

                // The posted main-thread callback does nothing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    private void saveForm() {
        //almacena los datos de los controles en un objeto
        ColumnVO columnVO;

        // rowData is rebuilt from scratch on each save, so its indices match the current column
        // list.
        AppConfig.rowData = new ArrayList<String>();
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                columnVO = (ColumnVO) AppConfig.excelCols.get(i);

                // A column that throws is skipped, so rowData gets no entry for it.
                saveRow(columnVO, i);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Reads the control whose view id equals the column index i and stores its text at rowData
     * position i. The control is chosen by data type, so the type must match the one used when the
     * row was built.
     */
    private void saveRow(ColumnVO columnVO, int i) {
        String contenido;

        if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
            //es un desplegable... guardo el valor seleccionado
            Spinner spinner;

            spinner = (Spinner) root.findViewById(i);
            try {
                // With nothing selected the selected view is null. The resulting exception leaves
                // the value as an empty string.
                TextView t = (TextView) spinner.getSelectedView();
                contenido = t.getText().toString();
            } catch (Exception e) {
                contenido = "";
            }
        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
            //boton
            Button button;

            button = (Button) root.findViewById(i);
            contenido = button.getText().toString();
        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
            CheckBox checkb = (CheckBox) root.findViewById(i);

            if (checkb.isChecked()) {
                contenido = getResources().getString(R.string.checkbox_true);
            } else {
                contenido = getResources().getString(R.string.checkbox_false);
            }
        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
            RatingBar ratingb = (RatingBar) root.findViewById(i);
            Float rating = ratingb.getRating();
            // The rating is truncated toward zero, so 3.5 stars is stored as "3".
            Integer intRating = new Float(rating).intValue();

            contenido = intRating + "";
        } else {
            EditText edittext;

            edittext = (EditText) root.findViewById(i);
            contenido = edittext.getText().toString();
        }
        // add(i, ...) inserts at index i. It lines up with column i only if every earlier column
        // was added first.
        AppConfig.rowData.add(i, contenido);
    }

    private void restoreForm() {
        //carga los datos del DataRow sobre los controles correspondientes del layout
        ColumnVO columnVO;
        TableLayout tabla;

        // The table is looked up, but each control is found by its id through root.
        tabla = (TableLayout) root.findViewById(R.id.dataTable);

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            columnVO = (ColumnVO) AppConfig.excelCols.get(i);

            restoreRow(columnVO, i);
        }
    }

    /**
     * Returns without touching any control while no row data has been loaded.
     */
    private void restoreRow(ColumnVO columnVO, int i) {
        //carga los datos del DataRow sobre el control correspondiente del layout
        if (AppConfig.rowData == null) {
            return;
        }

        if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
            //es un desplegable... selecciono el valor guardado
            Spinner spinner;

            spinner = (Spinner) root.findViewById(i);
            // A null or blank stored value leaves the spinner on its current selection.
            if (AppConfig.rowData.get(i) != null && !AppConfig.rowData.get(i).trim().equals("")) {
                // Any error while matching the stored text against the adapter falls back to the
                // first entry.
                try {
                    //encuentra el item que corresponda con el valor del combo...
                    spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(AppConfig.rowData.get(i)));
                } catch (Exception e) {
                    //avoid crash if there is a problem with the combo values
                    spinner.setSelection(0);
                }
            }
        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
                columnVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
            //boton
            Button boton;

            boton = (Button) root.findViewById(i);
            boton.setText(AppConfig.rowData.get(i));
        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
            CheckBox checkb = (CheckBox) root.findViewById(i);

            // The comparison ignores case, and a null value leaves the box unchecked.
            if (AppConfig.rowData.get(i) != null &&
                    AppConfig.rowData.get(i).toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
                checkb.setChecked(true);
            } else {
                checkb.setChecked(false);
            }

        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
            RatingBar ratingb = (RatingBar) root.findViewById(i);
            int rating = 0;

            // A value that is not a whole number, such as "3.5", empty or null, restores as 0
            // stars.
            try {
                rating = new Integer(AppConfig.rowData.get(i)).intValue();
            } catch (Exception e) {
                rating = 0;
            }

            ratingb.setRating(rating);
        } else {
            EditText edittxt = (EditText) root.findViewById(i);

            edittxt.setText(AppConfig.rowData.get(i));

            if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                // Photo and drawing previews are looked up at the column index plus 400, so they
                // stay apart from the input controls, whose ids are the bare column index, only
                // while there are fewer than 400 columns.
                ImageView photoImgView = (ImageView) root.findViewById(i + 400);

                loadImage(photoImgView, AppConfig.rowData.get(i), false, false);
            }

            if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
                ImageView photoImgView = (ImageView) root.findViewById(i + 400);

                loadImage(photoImgView, AppConfig.rowData.get(i), false, true);
            }
        }
    }

    /**
     * editMode 0 means adding a record and any other value means editing. mode 0 shows the "not
     * found" title, while mode 1 skips the automatic save in both paths.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (editMode == 0) {
                if (mode == 0) {
                    ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.newitem_title_notfound));
                } else {
                    ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.newitem_title));
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_plus_circle);
                onResumeForAdd();
            } else {
                ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.item_title));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_border_color);
                onResumeForEdit();
            }

            // Additive mode overrides the "not found" title set above.
            if (AppConfig.getAdditiveMode(getActivity()) && mode == 0) {
                ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.newitem_title));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_plus_circle);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // Highlights drawer entry 2 when mode is 0 and entry 4 otherwise.
        if (mode == 0) {
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(2, true);
        } else {
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
        }

        try {
            // The beeper may be unset here, and any failure is ignored.
            itemNotFoundBeeper.updatePrefs();
        } catch (Exception e) { /* pass */ }

        // GPS is started only when some column needs it and fine location permission is already
        // granted.
        if (GPSToolsV4.gpsNeeded(getActivity().getBaseContext()) && PermissionsHelper.isAccessFineLocationPermissionGranted(this.getActivity())) {
            GPSToolsV4.gpsInit(getActivity(), getActivity().getApplication().getApplicationContext());
        }
    }

    /**
     * Saves straight away, without waiting for the user, unless mode is 1, either editing
     * preference is set, or a save is already running. The running check keeps each resume from
     * starting a second save.
     */
    private void onResumeForAdd() {
        if (mode != 1 &&
                !AppConfig.getEditOnlyIfNew(getActivity()) &&
                !AppConfig.getEditarTrasScan(getActivity()) &&
                !newItemSaveFileFragment.getIsRunning()) {
            ArrayList<String> datosForm = getForm(false);

            // The form is hidden behind the progress bar before the save starts.
            lockUI();
            newItemSaveFileFragment.saveToFile(getActivity().getApplicationContext(), fileName, datosForm, AppConfig.excelCols, posicion, mode, true);
        }
    }

    private void onResumeForEdit() {
        // Same as "!editarTrasScan || editOnlyIfNew": the automatic save happens unless editing
        // after scan is on without the only-if-new restriction.
        if (mode != 1 &&
                (!AppConfig.getEditarTrasScan(getActivity()) ||
                        (AppConfig.getEditarTrasScan(getActivity()) && AppConfig.getEditOnlyIfNew(getActivity()))) &&
                !editItemSaveFragment.getIsRunning()) {
            ArrayList<String> datosForm = getForm(false);

            lockUI();
            editItemSaveFragment.saveToFile(getActivity().getApplicationContext(), fileName, datosForm, AppConfig.excelCols, posicion, mode, true);
        }
    }

    /**
     * Hides the buttons and the form and shows the progress bar. The keyboard is hidden in a
     * separate try, so it still closes if a view is missing.
     */
    private void lockUI() {
        //bloquea UI
        try {
            editItemSaveButton.clearAnimation();

            editItemSaveButton.setVisibility(View.GONE);
            editItemCancelButton.setVisibility(View.GONE);

            newItemButtonsContainer.setVisibility(View.GONE);
            newItemSaveTemplate.setVisibility(View.GONE);
            newItemSaveFile.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            formContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edit buttons show when editing or when mode is 1. Otherwise only the new-item buttons show,
     * with their heights matched.
     */
    private void unlockUI() {
        //desbloquea UI
        try {
            editItemSaveButton.clearAnimation();

            if (editMode == 0) {
                if (mode == 1) {
                    editItemSaveButton.setVisibility(View.VISIBLE);
                    editItemCancelButton.setVisibility(View.VISIBLE);

                    newItemButtonsContainer.setVisibility(View.GONE);
                    newItemSaveTemplate.setVisibility(View.GONE);
                    newItemSaveFile.setVisibility(View.GONE);
                } else {
                    editItemSaveButton.setVisibility(View.GONE);
                    editItemCancelButton.setVisibility(View.GONE);

                    newItemButtonsContainer.setVisibility(View.VISIBLE);
                    newItemSaveFile.setVisibility(View.VISIBLE);
                    setMaxHeight(newItemSaveFile, newItemSaveTemplate);
                }
            } else {
                editItemSaveButton.setVisibility(View.VISIBLE);
                editItemCancelButton.setVisibility(View.VISIBLE);

                newItemButtonsContainer.setVisibility(View.GONE);
                newItemSaveTemplate.setVisibility(View.GONE);
                newItemSaveFile.setVisibility(View.GONE);
            }

            progressBar.setVisibility(View.GONE);
            formContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is not used, and this only calls finishThis.
     */
    private final void finishThisWithIntersticial(Context ctx) {
        finishThis();
    }

    /**
     * With an empty back stack this fragment is the activity's only content, so the whole activity
     * is closed. Errors such as a detached activity are ignored.
     */
    private final void finishThis() {
        try {
            if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                //si era el fragment por defecto, no hay backstack... se cierra la actividad
                getActivity().finish();
            } else {
                getActivity().getFragmentManager().popBackStack();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static helper that gets the fragment passed in. Lookup order is: the photo in
     * PHOTOS_<fileName>, then "thumb_" plus the name there (for "a.jpg", "thumb_a.jpg"), then, if
     * template search is enabled, the same two names in the template's PHOTOS_ folder. When none
     * is found the name ends up null and an error toast is shown.
     */
    private static void photoPreview(Context ctx, ItemFormFragment frag, String photoFileName) {
        final Intent intent = new Intent();

        intent.setAction(android.content.Intent.ACTION_VIEW);

        if (ASFFileHelper.mustUseASF()) {
            String extPhotosFolder = "PHOTOS_" + frag.fileName;
            ASFFileHelper.ASFFile photosRootFolder = null;

            photosRootFolder = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), extPhotosFolder);
            if (!ASFFileHelper.fileExists(ctx, ASFFileHelper.getUri(photosRootFolder), photoFileName)) {
                //la imagen no existe: se prueba con la miniatura y después con la carpeta de la plantilla
                String reducidaFotoFileName = null;

                if (ASFFileHelper.fileExists(ctx, ASFFileHelper.getUri(photosRootFolder), "thumb_" + photoFileName)) {
                    reducidaFotoFileName = "thumb_" + photoFileName;
                } else {
                    // Without a thumbnail the record's folder is dropped, so a later match can
                    // only come from the template folder.
                    photosRootFolder = null;
                }
                if (reducidaFotoFileName == null && AppConfig.getSearchPhotoInTemplate(frag.getActivity().getApplicationContext())) {
                    extPhotosFolder = "PHOTOS_" + AppConfig.getFichPlantilla(frag.getActivity().getApplicationContext());
                    ASFFileHelper.ASFFile templatePhotosFolder = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), extPhotosFolder);

                    if (!ASFFileHelper.fileExists(ctx, ASFFileHelper.getUri(templatePhotosFolder), photoFileName)) {
                        if (ASFFileHelper.fileExists(ctx, ASFFileHelper.getUri(templatePhotosFolder), "thumb_" + photoFileName)) {
                            photoFileName = "thumb_" + photoFileName;
                            photosRootFolder = templatePhotosFolder;
                        } else {
                            //la imagen no existe de ninguna manera
                            photoFileName = reducidaFotoFileName;
                        }
                    } else {
                        photosRootFolder = templatePhotosFolder;
                    }
                } else {
                    // Either the thumbnail name found above or null when template search is off.
                    photoFileName = reducidaFotoFileName;
                }
            }
            try {
                if (photoFileName != null) {
                    ASFFileHelper.ASFFile file = ASFFileHelper.findFile(ctx, ASFFileHelper.getUri(photosRootFolder), photoFileName);

                    if (file != null && file.fileUri != null) {
                        intent.setDataAndType(file.fileUri, "image/*");
                        // Lets the viewer app read the content URI it is handed.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        frag.startActivity(intent);
                    }
                } else {
                    frag.toastErrorShort(R.string.error_loading_photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                frag.toastErrorShort(R.string.error_loading_photo);
            }

        } else {
            String extPhotosFolder = "scanpet/PHOTOS_" + frag.fileName;

            if (!ExternalStoragePublicData.fileExists(extPhotosFolder, photoFileName)) {
                //la imagen no existe: se prueba con la miniatura y después con la carpeta de la plantilla
                String reducidaFotoFileName = null;
                if (ExternalStoragePublicData.fileExists(extPhotosFolder, "thumb_" + photoFileName)) {
                    reducidaFotoFileName = "thumb_" + photoFileName;
                } else {
                    // Same fallback order as the storage-framework branch, using plain paths under
                    // the public "scanpet" folder.
                    extPhotosFolder = null;
                }
                if (reducidaFotoFileName == null && AppConfig.getSearchPhotoInTemplate(frag.getActivity().getApplicationContext())) {
                    String templatePhotosFolder = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(frag.getActivity().getApplicationContext());

                    if (!ExternalStoragePublicData.fileExists(templatePhotosFolder, photoFileName)) {
                        if (ExternalStoragePublicData.fileExists(templatePhotosFolder, "thumb_" + photoFileName)) {
                            photoFileName = "thumb_" + photoFileName;
                            extPhotosFolder = templatePhotosFolder;
                        } else {
                            //la imagen no existe de ninguna manera
                            photoFileName = reducidaFotoFileName;
                        }
                    } else {
                        extPhotosFolder = templatePhotosFolder;
                    }
                } else {
                    photoFileName = reducidaFotoFileName;
                }
            }
            try {
                if (photoFileName != null) {
                    File file = new File(ExternalStoragePublicData.getFileName(extPhotosFolder, photoFileName));

                    // The authority is the package name plus ".fileProviders.GenericFileProvider".
                    // It has to match the provider declared for the app, or getUriForFile throws
                    // and the error toast is shown.
                    intent.setDataAndType(FileProvider.getUriForFile(frag.getActivity().getApplicationContext(), frag.getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider", file), "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    frag.startActivity(intent);
                } else {
                    frag.toastErrorShort(R.string.error_loading_photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                frag.toastErrorShort(R.string.error_loading_photo);
            }
        }
    }

    /**
     * Builds one control per column in AppConfig.excelCols, in list order, so each control's id is
     * its column index.
     */
    private void createForm() {
        //lee la lista AppConfig.excelCols y crea en tiempo de ejecución los controles para cada fila

        //sólo columnas numéricas
        numericColumns = new ArrayList<ColumnVO>();
        //sólo las fórmulas
        formulaColumns = new ArrayList<ColumnVO>();
        //sólo el nombre de las columnas numéricas
        numericVarsSet = new HashSet<String>();
        //items
        ColumnVO columnVO;

        ListIterator<ColumnVO> iterator = AppConfig.excelCols.listIterator();
        int i = 0;

        while (iterator.hasNext()) {
            columnVO = iterator.next();

            //order for formula columns
            columnVO.setOrder_column(i);

            if (AppConfig.isNumericDataType(getActivity().getApplicationContext(), columnVO.getData_type())) {
                numericColumns.add(columnVO);
                // Keeps the Excel column names of numeric columns, not their indices.
                numericVarsSet.add(columnVO.getExcel_col());
            } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
                formulaColumns.add(columnVO);
            }
            i++;
        }
        if (formulaColumns.size() > 0) {
            hayFormulas = true;
        } else {
            hayFormulas = false;
        }

        try {
            TableLayout tabla;

            tabla = (TableLayout) root.findViewById(R.id.dataTable);
            //itera por todos los elementos de config (cada uno una columna del excel)
            if (editMode == 0) {
                for (i = 0; i < AppConfig.excelCols.size(); i++) {
                    columnVO = (ColumnVO) AppConfig.excelCols.get(i);

                    createRowForAdd(columnVO, i, tabla);
                }
            } else {
                for (i = 0; i < AppConfig.excelCols.size(); i++) {
                    columnVO = (ColumnVO) AppConfig.excelCols.get(i);

                    createRowForEdit(columnVO, i, tabla);
                }
            }

            // Runs only after every row has been created, so all controls exist when formulas are
            // computed.
            if (hayFormulas) {
                //calcula las fórmulas
                calculateFormulas();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the form closes this screen.
            finishThis();
        }
    }

}
