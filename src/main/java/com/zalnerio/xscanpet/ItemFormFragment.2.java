package com.zalnerio.xscanpet;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TimePicker;
import androidx.core.content.FileProvider;

import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.asyncFragments.RotatePhotoAsync;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.shamanland.fab.FloatingActionButton;
import java.io.File;
import java.util.Calendar;

/**
 * Fragment to edit/add an item's row to an excel file
 */
public class ItemFormFragment extends MenuOptionFragment implements
        OnDialogDoneListener,
        AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    public final boolean debug = false;

    private LinearLayout progressBar;
    ScrollView formContainer;
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;
    private EditExcelItemAsyncSave editItemSaveFragment;
    private RotatePhotoAsync rotatePhotoAsyncFragment;


    private String fileName; //excel file name
    private int mode; //excel edit mode
    private int editMode; //cols edit mode
    private int callType;

    String pendingFileName; //file name for save and continue

    int imageId = -1; //id of the image EditText; its ImageView has id imageId + 400
    int barCodeButtonId = -1; //field that calls the camera to read a barcode
    boolean fotoChanged = false;

    EditText barCodeButton = null;
    EditText imageEditText = null;
    ImageView imageView = null;

    int pendingDialog = 0;
    int posicion;
    private String barcodeRead;
    private boolean mustBeep;

    Uri capturedImageUri = null;
    Uri capturedImageUri_SDK_24 = null;
    String photo_file_name = null;
    String prevFile;

    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;

    TableLayout newItemButtonsContainer;
    Button newItemSaveTemplate;
    Button newItemSaveFile;

    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_PHOTO = "DIALOG_DELETE_PHOTO";

    private boolean hayFormulas;

    DatePickerDialog datepicker = null;
    TimePickerDialog timepicker = null;

    private boolean pwd1Lock = false, pwd2Lock = false, pwd3Lock = false;

    public BeepManagerNotFoundBarcode itemNotFoundBeeper = null;

    View root;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.itemform_activity, container, false);

        onCreateView();

        editItemSaveButton = (FloatingActionButton) root.findViewById(R.id.edititem_save_button);
        editItemSaveButton.setOnClickListener(editItemSaveListener);
        editItemCancelButton = (FloatingActionButton) root.findViewById(R.id.edititem_cancel_button);
        editItemCancelButton.setOnClickListener(editItemCancelButtonListener);

        newItemButtonsContainer = (TableLayout) root.findViewById(R.id.newitem_buttons);

        newItemSaveTemplate = (Button) root.findViewById(R.id.newitem_button_addtemplatefile);
        newItemSaveTemplate.setOnClickListener(newItemSaveTemplateListener);

        newItemSaveFile = (Button) root.findViewById(R.id.newitem_button_addfile);
        newItemSaveFile.setOnClickListener(newItemSaveFileListener);

        // These are the defaults when an argument is missing: mode 1, editMode 0, callType 0, no
        // file name, position 0.
        mode = getArguments().getInt("excel_edit_mode", 1);
        editMode = getArguments().getInt("col_edit_mode", 0);
        callType = getArguments().getInt("call_type", 0);
        fileName = getArguments().getString("excel_file", null);
        barcodeRead = getArguments().getString("barcode_contents");
        posicion = getArguments().getInt("excel_pos", 0);

        if (mode == 1) {
            newItemSaveFile.setText(getResources().getString(R.string.newitem_button_ok).toString());

        }

        // Editing an existing row and mode 1 both show the floating save and cancel buttons. Only
        // adding a row in another mode shows the file and template buttons and hides the bottom
        // margin container.
        if (editMode != 0) //edit item of excel file
        {
            /**
             * si estamos editando añadimos el botono Cancelar
             */
            editItemSaveButton.setVisibility(View.VISIBLE);
            editItemCancelButton.setVisibility(View.VISIBLE);
            newItemButtonsContainer.setVisibility(View.GONE);
            newItemSaveTemplate.setVisibility(View.GONE);
            newItemSaveFile.setVisibility(View.GONE);

        } else //add/edit item
        {
            if (mode == 1) {
                /**
                 * si estamos editando añadimos el botono Cancelar
                 */
                editItemSaveButton.setVisibility(View.VISIBLE);
                editItemCancelButton.setVisibility(View.VISIBLE);
                newItemButtonsContainer.setVisibility(View.GONE);
                newItemSaveTemplate.setVisibility(View.GONE);
                newItemSaveFile.setVisibility(View.GONE);

            } else //add new excel file row
            {
                editItemSaveButton.setVisibility(View.GONE);
                editItemCancelButton.setVisibility(View.GONE);
                newItemButtonsContainer.setVisibility(View.VISIBLE);
                newItemSaveFile.setVisibility(View.VISIBLE);

                /**
                 * doy el mismo tamaño a los 2 botones cuál es mayor?
                 */
                setMaxHeight(newItemSaveFile, newItemSaveTemplate);

                LinearLayout ll = (LinearLayout) root.findViewById(R.id.containerBottomMargin);
                ll.setVisibility(View.GONE);

            }
        }


        // Workers are looked up by tag so that a save or rotation started before a configuration
        // change is found again instead of duplicated. For each worker, the tag and its "ID"
        // argument must stay identical.
        FragmentManager fm = getFragmentManager();

        // Check to see if we have retained the worker fragment.
        if (editMode != 0) {
            editItemSaveFragment = (EditExcelItemAsyncSave) fm.findFragmentByTag("FRAGMENT_editItemSaveAsyncTask");
            // If not retained (or first time running), we need to create it.
            if (editItemSaveFragment == null) {
                editItemSaveFragment = new EditExcelItemAsyncSave();
                Bundle args = new Bundle();
                args.putString("ID", "FRAGMENT_editItemSaveAsyncTask");
                editItemSaveFragment.setArguments(args);
                fm.beginTransaction().add(editItemSaveFragment, "FRAGMENT_editItemSaveAsyncTask").commit();
            }


        } else {
            newItemSaveFileFragment = (NewExcelItemAsyncSaveFile) fm.findFragmentByTag("FRAGMENT_newItemSaveFileAsyncTask");
            // If not retained (or first time running), we need to create it.
            if (newItemSaveFileFragment == null) {
                newItemSaveFileFragment = new NewExcelItemAsyncSaveFile();
                Bundle args = new Bundle();
                args.putString("ID", "FRAGMENT_newItemSaveFileAsyncTask");
                newItemSaveFileFragment.setArguments(args);
                fm.beginTransaction().add(newItemSaveFileFragment, "FRAGMENT_newItemSaveFileAsyncTask").commit();
            }

            newItemSaveTemplateFragment = (NewExcelItemAsyncSaveTemplate) fm.findFragmentByTag("FRAGMENT_newItemSaveTemplateAsyncTask");
            // If not retained (or first time running), we need to create it.
            if (newItemSaveTemplateFragment == null) {
                newItemSaveTemplateFragment = new NewExcelItemAsyncSaveTemplate();
                Bundle args = new Bundle();
                args.putString("ID", "FRAGMENT_newItemSaveTemplateAsyncTask");
                newItemSaveTemplateFragment.setArguments(args);
                fm.beginTransaction().add(newItemSaveTemplateFragment, "FRAGMENT_newItemSaveTemplateAsyncTask").commit();
            }
        }

        rotatePhotoAsyncFragment = (RotatePhotoAsync) fm.findFragmentByTag("FRAGMENT_rotatePhotoAsyncTask");
        // If not retained (or first time running), we need to create it.
        if (rotatePhotoAsyncFragment == null) {
            rotatePhotoAsyncFragment = new RotatePhotoAsync();
            Bundle args = new Bundle();
            args.putString("ID", "FRAGMENT_rotatePhotoAsyncTask");
            rotatePhotoAsyncFragment.setArguments(args);
            fm.beginTransaction().add(rotatePhotoAsyncFragment, "FRAGMENT_rotatePhotoAsyncTask").commit();
        }

        // If the form cannot be built from the stored columns, the column list is recreated and
        // the form is built once more. A second failure is not caught here and leaves
        // onCreateView.
        try {
            createForm();
        } //lamentablemente alguna columna de excel se creó mal
        //es la solucion, recrear las columnas de excel
        catch (Exception ex) {
            AppConfig.createExcelCols(getActivity());
            createForm();
        }

        // When the fragment is recreated, onActivityCreated replaces this value with the saved
        // one.
        mustBeep = getArguments().getBoolean("ITEM_FORM_BEEP", false);

        if (PermissionsHelper.isDynamicPermissionsActive())
        {
            // Permission is asked only when runtime permissions apply and GPSToolsV4 reports GPS
            // as needed.
            if (GPSToolsV4.gpsNeeded(getActivity().getApplication().getApplicationContext()))
            {
                askPermissions();
            }
        }


        AdsLicences.showMarketMenu(getActivity());


        return root;
    }


    /**
     * doy el mismo tamaño a los 2 botones
     */
    void setMaxHeight(Button button1, Button button2) {
        // Only the shorter button is raised to the taller one's height, and equal heights change
        // nothing. Example: heights 120 and 96 set the second button to 120. A height of 0, as
        // reported before layout, never raises the other button.
        try {
            int bHeight1 = button1.getHeight();
            int bHeight2 = button2.getHeight();

            if (bHeight1 > bHeight2) {
                button2.setHeight(bHeight1);
            }

            if (bHeight2 > bHeight1) {
                button1.setHeight(bHeight2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Clean up class fields
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The photo state is dropped so that a destroyed fragment holds no reference to the last
        // capture.
        capturedImageUri = null;
        capturedImageUri_SDK_24 = null;
        photo_file_name = null;
        prevFile = null;
        try {
            // The beeper is null unless a beep was requested, and the empty catch covers that case
            // too.
            itemNotFoundBeeper.close();
        } catch (Exception ex) {
        }
        itemNotFoundBeeper = null;
        if (hayFormulas) {
            removeListeners();
        }
    }

    private void removeListeners() {
        // Each column's view uses the column index as its view id. Number, auto-increment and
        // auto-decrement columns are EditTexts, and 5-star columns are RatingBars. Each column has
        // its own try, so one missing or mistyped view does not stop the rest.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                ColumnVO col = AppConfig.excelCols.get(i);

                if (col.getData_type().equals(getResources().getString(R.string.db_type_number))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
                    EditText dv = (EditText) root.findViewById(i);
                    dv.removeTextChangedListener(null);
                } else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                    RatingBar rb = (RatingBar) root.findViewById(i);
                    rb.setOnRatingBarChangeListener(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * If GPS is needed kill it
     */
    @Override
    public void onStop() {
        // GPS is ended only when it is needed and fine location permission is granted. onPause
        // does the same, so gpsEnd can run twice on one exit.
        if (GPSToolsV4.gpsNeeded(getActivity().getBaseContext())) {
            if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
                GPSToolsV4.gpsEnd(getActivity(), getActivity().getApplication()
                        .getApplicationContext());
            }
        }

        super.onStop();
    }

    /**
     * If GPS is needed kill it
     */
    @Override
    public void onPause() {
        try {
            // The beeper is released on every pause. onActivityCreated creates a new one only when
            // a beep is due.
            itemNotFoundBeeper.close();
        } catch (Exception ex) {
        }

        if (GPSToolsV4.gpsNeeded(getActivity().getBaseContext())) {
            if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
                GPSToolsV4.gpsEnd(getActivity(), getActivity().getApplication()
                        .getApplicationContext());
            }
        }

        super.onPause();
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        try {
            savedInstanceState.putSerializable("pwd1Lock", pwd1Lock);
            savedInstanceState.putSerializable("pwd2Lock", pwd2Lock);
            savedInstanceState.putSerializable("pwd3Lock", pwd3Lock);
            savedInstanceState.putSerializable("imageId", imageId);
            savedInstanceState.putSerializable("barCodeButtonId", barCodeButtonId);
            savedInstanceState.putSerializable("fotoChanged", fotoChanged);
            savedInstanceState.putSerializable("pendingFileName", pendingFileName);
            savedInstanceState.putSerializable("pendingDialog", pendingDialog);
            savedInstanceState.putSerializable("photo_file_name", photo_file_name);
            savedInstanceState.putSerializable("prevFile", prevFile);
            savedInstanceState.putSerializable("mustBeep", mustBeep);

            // The form contents are saved only after the fields above. If any put throws, saveForm
            // is skipped as well.
            saveForm();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressBar = (LinearLayout) getActivity()
                .findViewById(R.id.progressContainer_itemform);
        formContainer = (ScrollView) getActivity()
                .findViewById(R.id.formContainer_itemform);



        if (savedInstanceState != null) {

            pwd1Lock = (Boolean) savedInstanceState.getSerializable("pwd1Lock");
            pwd2Lock = (Boolean) savedInstanceState.getSerializable("pwd2Lock");
            pwd3Lock = (Boolean) savedInstanceState.getSerializable("pwd3Lock");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            barCodeButtonId = (Integer) savedInstanceState.getSerializable("barCodeButtonId");
            imageId = (Integer) savedInstanceState.getSerializable("imageId");
            fotoChanged = (Boolean) savedInstanceState.getSerializable("fotoChanged");
            pendingDialog = savedInstanceState.getInt("pendingDialog");
            photo_file_name = savedInstanceState.getString("photo_file_name");
            prevFile = savedInstanceState.getString("prevFile");
            mustBeep = (Boolean) savedInstanceState.getSerializable("mustBeep");

            //si hay foto, recreo la URI para el fichero
            if (photo_file_name != null) {

                // Only the photo file name survives recreation, so the URIs are rebuilt from it.
                // With ASF, the photo is looked up in the PHOTOS_ folder for this file. Both URIs
                // get the same content URI, or both are null when the folder or the file is
                // missing.
                if (ASFFileHelper.mustUseASF()) {
                    // get pictures folder
                    Context context = getActivity().getApplicationContext();
                    String imageDirectory = "PHOTOS_" + fileName;

                    ASFFileHelper.ASFFile pictureFolder = ASFFileHelper.findFile(context,
                            ASFFileHelper.getScanpetFolder(context),
                            imageDirectory);
                    ASFFileHelper.ASFFile file = null;
                    if (pictureFolder != null && pictureFolder.fileUri != null) {
                        file = ASFFileHelper.findFile(context, pictureFolder.fileUri, photo_file_name);
                    }

                    if (file != null && file.fileUri != null) {
                        capturedImageUri = file.fileUri;
                        capturedImageUri_SDK_24 = file.fileUri;
                    } else {
                        capturedImageUri = null;
                        capturedImageUri_SDK_24 = null;
                    }
                } else {
                    // Without ASF, capturedImageUri is a file URI and capturedImageUri_SDK_24 is a
                    // FileProvider content URI. The authority built here must match the provider
                    // declared for the app, or getUriForFile throws.
                    String dirToSaveImage = "scanpet/PHOTOS_" + fileName;
                    File imageDirectory = new File(ExternalStoragePublicData.getFileName(
                            dirToSaveImage,
                            photo_file_name));
                    capturedImageUri = Uri.fromFile(imageDirectory);
                    capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                            getActivity().getApplicationContext().getPackageName() +
                                    ".fileProviders.GenericFileProvider",
                            imageDirectory);
                }
            }


            // A negative id means there is no image field, and likewise no barcode field below.
            // Views are found again only through the ids saved before recreation.
            if (imageId < 0) {
                imageEditText = null;
                imageView = null;
            } else {
                imageEditText = (EditText) root.findViewById(imageId); //cuadro de texto donde el usuario escribe el nombre de la imagen
                imageView = (ImageView) root.findViewById(imageId + 400); //imagen donde se muestra la fotografía
            }
            if (barCodeButtonId < 0) {
                barCodeButton = null;
            } else {
                barCodeButton = (EditText) root.findViewById(barCodeButtonId);
            }

            // This is the same recovery as for createForm, but a second failure ends the fragment
            // instead of leaving a half-restored form.
            try {
                restoreForm();
            } catch (Exception ex) {
                AppConfig.createExcelCols(getActivity().getApplicationContext());
				try {
                    restoreForm();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    finishThis();
                }
            }

        }


        // Any running worker locks the UI. unlockUI is called once, and only when none is running,
        // so an idle worker never unlocks the form while another is still saving or rotating.
        boolean running = false;
        if (newItemSaveTemplateFragment != null && newItemSaveTemplateFragment.getIsRunning()) {
            lockUI();
            running = true;
        }

        if (newItemSaveFileFragment != null && newItemSaveFileFragment.getIsRunning()) {
            lockUI();
            running = true;
        }

        if (editItemSaveFragment != null && editItemSaveFragment.getIsRunning()) {
            lockUI();
            running = true;
        }

        if (rotatePhotoAsyncFragment != null && rotatePhotoAsyncFragment.getIsRunning()) {
            lockUI();
            running = true;
        }

        if (!running) {
            unlockUI();
        }


        // This keeps the soft keyboard closed when the form is shown or recreated. Any failure is
        // only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mustBeep) {
            itemNotFoundBeeper = new BeepManagerNotFoundBarcode(getActivity());

            try {
                itemNotFoundBeeper.playBeepSoundAndVibrate();
            } catch (Exception ex) {
            }
            // The flag is cleared after the beep and saved in onSaveInstanceState. A fragment
            // recreated after a rotation therefore restores false and does not beep again.
            mustBeep = false;
        } else {
            itemNotFoundBeeper = null;
        }

        asyncIncTicks();

    }


    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            // The Calendar starts at the current time, so only the date fields change. monthOfYear
            // is zero-based as DatePicker reports it, which matches Calendar.MONTH. pendingDialog
            // holds the id of the button that opened the dialog. On any failure that button is
            // cleared.
            Calendar c = Calendar.getInstance();

            try {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DATE, dayOfMonth);

                ((Button) root.findViewById(pendingDialog)).setText(
                        AppConfig.getDateFormat(getActivity()).format(c.getTime()));
            } catch (Exception ex) {
                ex.printStackTrace();
                ((Button) root.findViewById(pendingDialog)).setText("");
            }

        }

    };

    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // On failure the button shows 00:00 instead of keeping an older time.
            try {
                ((Button) root.findViewById(pendingDialog)).setText(
                        pad(hourOfDay) + ":" + pad(minute)
                );
            } catch (Exception ex) {
                ex.printStackTrace();
                ((Button) root.findViewById(pendingDialog)).setText("00:00");
            }

        }
    };

    /*
     * recalculates the formulas when a field changes
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Formulas are recalculated on every text change, which means once per keystroke.
            calculateFormulas();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /*
     * recalculates the formulas when a rating changes
     */
    RatingBar.OnRatingBarChangeListener ratBarListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            calculateFormulas();
        }
    };
}
