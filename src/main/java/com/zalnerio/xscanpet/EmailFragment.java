/*
 * Shows an email form whose address, subject, body and config spinner are prefilled from
 * AppConfig, and then sends a spreadsheet by email. When the user taps OK and every field is
 * non-empty, the form is locked and a background task runs. That task may first write an edited or
 * copied spreadsheet, chosen by the spinner and the stored copy option. It then collects
 * attachment URIs, namely the spreadsheet plus photo files when asked, and passes them to
 * IntentsTools.sendEmailFromAsync before unlocking and closing. The static AppConfig.lockedUI flag
 * and the progress bar's visibility together mark the busy state, which the buttons, back handling
 * and help all check. AppConfig.excelCols is shared column metadata read by every photo and column
 * helper.
 */
package com.zalnerio.xscanpet;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.shamanland.fab.FloatingActionButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class EmailFragment extends MenuOptionFragment
        implements OnDialogDoneListener {
    public final boolean debug = false;
    public static String FRAGMENT_TAG = "EmailFragment";

    View root;
    FloatingActionButton okButton;
    FloatingActionButton cancelButton;
    ScrollView formContainer;
    /**
     * Its visibility acts as the busy marker. It stays null until onActivityCreated runs, so
     * onBackPressed checks for null before using it.
     */
    private LinearLayout progressBar;
    /**
     * The spreadsheet name taken from the "file_to_send" argument. It is passed unchanged to the
     * background task.
     */
    String fileToSend;

    private final String DIALOG_HELP = "DIALOG_HELP";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as fileToSend keep
        // their values while a send is in progress.
        setRetainInstance(true);
        // A freshly created fragment starts unlocked. onResume only locks the form again if a
        // later send sets this flag.
        AppConfig.lockedUI = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(com.zalnerio.xscanpet.R.layout.email_activity, container, false);
        onCreateView();
        setRetainInstance(true);

        okButton = (FloatingActionButton) root.findViewById(com.zalnerio.xscanpet.R.id.ok_button);
        okButton.setOnClickListener(okButtonListener);

        cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelButtonListener);

        Animation ani = AnimationUtils.loadAnimation(getActivity(),com.zalnerio.xscanpet.R.anim.amiwiki_wizard_show);
        okButton.startAnimation(ani);

        // The fragment needs an arguments Bundle. If getArguments returns null, the next line
        // throws.
        Bundle arguments = getArguments();
        fileToSend = arguments.getString("file_to_send");

        ((EditText)root.findViewById(R.id.ed_email_address)).setText(AppConfig.getEmailAddress(getActivity()));
        ((EditText)root.findViewById(R.id.ed_email_subject)).setText(AppConfig.getEmailSubject(getActivity()));
        ((EditText)root.findViewById(R.id.ed_email_text)).setText(AppConfig.getEmailText(getActivity()));
        Spinner sP_config = (Spinner)root.findViewById(R.id.ed_email_config);
        String[] array_English = getResources().getStringArray(R.array.email_config_options);
        ArrayList<String> optionsList = new ArrayList<String>(
                (Arrays.asList(array_English)));
        // The stored config text is matched by exact string against email_config_options, and its
        // index selects the spinner row.
        sP_config.setSelection(optionsList.indexOf(AppConfig.getEmailConfig(getActivity())));

        CheckBox cb_sendPhotos = (CheckBox) root.findViewById(R.id.send_photo_files);
        boolean bHayFotos = false;
        // hayFotos throws when AppConfig.excelCols has not been built yet. In that case the
        // columns are created and the check is run again without a guard.
        try {
            bHayFotos = hayFotos(getActivity());
        }
        catch (Exception e){
            AppConfig.createExcelCols(getActivity());
            bHayFotos = hayFotos(getActivity());
        }
        // The checkbox is hidden when no column has the photo type. The send task ignores the
        // checkbox in that case anyway, because it only reads it when hayFotos is true.
        if (!bHayFotos) {
            cb_sendPhotos.setVisibility(View.GONE);
        }
        else{
            cb_sendPhotos.setVisibility(View.VISIBLE);
            cb_sendPhotos.setChecked(AppConfig.getAlwaysSendPhotosByEmail(root.getContext()));
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views are looked up in the activity after the fragment view is attached. lockUI
        // and unlockUI depend on them.
        progressBar  = (LinearLayout) getActivity().findViewById(R.id.progressContainer_email);
        formContainer = (ScrollView) getActivity().findViewById(R.id.formContainer_email);
    }

    /**
     * Finishes the activity when the fragment back stack is empty, and otherwise pops the top
     * entry. Any exception is ignored, for example the one thrown when getActivity returns null
     * because the fragment is detached.
     */
    private final void finishThis(){
        try {
            if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().finish();
            } else {
                getActivity().getFragmentManager().popBackStack();
            }
        }
        catch (Exception e2){}
    }

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while the progress bar shows, that is, while a send task is
            // running.
            if (progressBar.getVisibility() != View.VISIBLE) {
                finishThis();
            }
        }
    };

    private final View.OnClickListener okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                // The send only starts once all four fields pass validation.
                if (validationOK()) {
                    sendEmailAction(fileToSend);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(com.zalnerio.xscanpet.R.string.email_title));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(3, true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon2);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // After recreation during a running send, the flag is still true, so the locked look is
        // restored here.
        if (AppConfig.lockedUI) {
            lockUI();
        }
    }

    /**
     * Sets the shared flag, hides both buttons and the form, and shows the progress bar. The
     * keyboard is hidden in its own try so that a failure there is reported on its own, after the
     * views have already switched.
     */
    private void lockUI() {
        try {
            AppConfig.lockedUI = true;
            okButton.clearAnimation();
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            formContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            try {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses lockUI and clears the shared flag. It does not reopen the keyboard.
     */
    private void unlockUI() {
        try {
            AppConfig.lockedUI = false;
            okButton.clearAnimation();
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            formContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the message unchanged. It is the single place where validation error texts pass
     * through.
     */
    private String buildErrorMessage(String sTitle){
        return sTitle;
    }

    private boolean validationOK(){
        Resources resources = getResources();
        EditText ed_email_address = ((EditText) root.findViewById(R.id.ed_email_address));
        EditText ed_email_subject = ((EditText) root.findViewById(R.id.ed_email_subject));
        EditText ed_email_text = ((EditText) root.findViewById(R.id.ed_email_text));
        Spinner sP_config = (Spinner)root.findViewById(R.id.ed_email_config);
        TextView selectedView = (TextView) sP_config.getSelectedView();


        // Errors left from an earlier attempt are cleared first, so only the field that fails now
        // shows a message.
        ed_email_address.setError(null);
        ed_email_subject.setError(null);
        ed_email_text.setError(null);


        //Comprobamos que el campo no sea nulo ni vacío.
        if (ed_email_address.getText().toString() == null ||
                ed_email_address.getText().toString().equals("")) {
            ed_email_address.setError(buildErrorMessage(resources.getString(R.string.validation_noempty)));
            return false;
        }

        //Comprobamos que el campo no sea nulo ni vacío.
        if (ed_email_subject.getText().toString() == null ||
                ed_email_subject.getText().toString().equals("")) {
            ed_email_subject.setError(buildErrorMessage(resources.getString(R.string.validation_noempty)));
            return false;
        }

        //Comprobamos que el campo no sea nulo ni vacío.
        if (ed_email_text.getText().toString() == null ||
                ed_email_text.getText().toString().equals("")) {
            ed_email_text.setError(buildErrorMessage(resources.getString(R.string.validation_noempty)));
            return false;
        }

        //Comprobamos que el campo no sea nulo ni vacío.
        if (selectedView.getText().toString() == null ||
                selectedView.getText().toString().equals("")) {
            // The error is set on the spinner's selected row view, because a Spinner has no error
            // text of its own.
            selectedView.setError(buildErrorMessage(resources.getString(R.string.validation_noempty)));
            return false;
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (progressBar == null) {
            return true;
        } else {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return false;
            } else {
                return true;
            }
        }
    };

    private void sendEmailAction(String fileToSend){
        String[] EmailTo = new String[1];
        String EmailSubject = "";
        String EmailText = "";
        EditText ed_email_address = ((EditText) root.findViewById(R.id.ed_email_address));
        EditText ed_email_subject = ((EditText) root.findViewById(R.id.ed_email_subject));
        EditText ed_email_text = ((EditText) root.findViewById(R.id.ed_email_text));
        Spinner sP_config = (Spinner)root.findViewById(R.id.ed_email_config);
        TextView selectedView = (TextView) sP_config.getSelectedView();
        String stringSelectedRBRecord_Config = selectedView.getText().toString();
        // The spinner position is what the task receives as spinPos. Position 0 sends the file as
        // it is.
        int idAccion = sP_config.getSelectedItemPosition();

        // A semicolon takes precedence over a comma. "a@x;b@y" gives two addresses, "a@x,b@y" also
        // gives two, and "a;b,c" gives "a" and "b,c". Spaces next to the separators are kept.
        EmailTo[0] = ed_email_address.getText().toString();
        if (EmailTo[0].contains(";")){
            EmailTo = EmailTo[0].split(";");
        }
        else if (EmailTo[0].contains(",")){
            EmailTo = EmailTo[0].split(",");
        }
        EmailSubject = ed_email_subject.getText().toString();
        EmailText = ed_email_text.getText().toString();

        CheckBox cb_sendPhotos = (CheckBox) root.findViewById(R.id.send_photo_files);
        boolean sendPhotos = cb_sendPhotos.isChecked();

        // The form is locked before the task starts, so repeated taps cannot start a second send.
        // The application context is passed so that the task holds no reference to the activity.
        lockUI();
        new sendEmailAsyncTask(getActivity().getApplicationContext(), this, fileToSend, idAccion, EmailTo, EmailSubject, EmailText, sendPhotos).execute();
    }


    /**
     * Static, so it holds no implicit reference to the fragment. All form values are copied in at
     * construction, and the fragment is reached only through a weak reference for unlocking and
     * closing.
     */
    static class sendEmailAsyncTask extends AsyncTask<Void, Void, String> {

        String pendingFileName;
        Context appContext;
        int spinPos;
        String[] emailAddressList;
        String emailSubject;
        String emailText;
        boolean isChecked;
        WeakReference<EmailFragment> fragRef;
        int idAccion;

        sendEmailAsyncTask(Context context, EmailFragment fragment, String pendingFileName, final int spinPos, final String[] emailAddressList, final String emailSubject, final String emailText, final boolean isChecked) {
            this.appContext = context;
            this.pendingFileName = pendingFileName;
            this.spinPos = spinPos;
            this.emailAddressList = emailAddressList;
            this.emailSubject = emailSubject;
            this.emailText = emailText;
            this.isChecked = isChecked;
            this.fragRef = new WeakReference<EmailFragment>(fragment);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String newFileName = null;
            try {
                newFileName = sendEmailCalcFileName(appContext, this.pendingFileName, spinPos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newFileName;
        }

        @Override
        protected void onPostExecute(final String newFileName) {
            // Null means preparation failed. A toast with the copy_imgs_no_space text is shown,
            // and the form is unlocked if the fragment still exists.
            if (newFileName == null) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.copy_imgs_no_space), Toast.LENGTH_LONG).show();
                if (fragRef.get() != null) {
                    fragRef.get().unlockUI();
                }
            } else {
                try {
                    // With ASF, both name arguments get the prepared bare file name. Otherwise the
                    // original name goes in as newFileName and the prepared full path goes in as
                    // filePath.
                    if (ASFFileHelper.mustUseASF()) {
                        sendEmail(appContext, newFileName, newFileName, spinPos, emailAddressList, emailSubject, emailText, isChecked);
                    } else {
                        sendEmail(appContext, pendingFileName, newFileName, spinPos, emailAddressList, emailSubject, emailText, isChecked);
                    }
                    // If the fragment has already been collected, the exception raised here lands
                    // in the catch below, and its null check then skips unlocking.
                    fragRef.get().unlockUI();
                    fragRef.get().finishThis();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fragRef.get() != null) {
                        fragRef.get().unlockUI();
                    }
                }
            }
        }

        /**
         * Position 0 returns the original name, as a bare name under ASF or as a scanpet path
         * otherwise. Any other position edits the spreadsheet through an ExcelHelper and returns
         * the name of whichever file was committed, or null on any exception.
         */
        private String sendEmailCalcFileName(Context context, final String pendingFileName, int spinPos) {
            String newFileName = pendingFileName;
            if (spinPos == 0) {
                if (!ASFFileHelper.mustUseASF()) {
                    newFileName = ExternalStoragePublicData.getFileName("scanpet", pendingFileName);
                }
            } else {
                try {
                    String extension;
                    ExcelHelper helper;
                    if (ASFFileHelper.mustUseASF()) {
                        ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), pendingFileName);
                        helper = new ExcelFactory().createExcelHelper(context, file);
                    } else {
                        helper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", pendingFileName));
                    }
                    extension = "";
                    // Format 1 gives "xls" and format 2 gives "xlsx". Any other format leaves the
                    // extension empty, so the copy name ends in "_bis.".
                    if (helper.getExcelFormat() == 1) {
                        extension = "xls";
                    }
                    if (helper.getExcelFormat() == 2) {
                        extension = "xlsx";
                    }
                    int idAccion;
                    final String emailCopy = AppConfig.getEmailCopy(context);
                    String[] array_English = context.getResources().getStringArray(R.array.email_file_options);
                    ArrayList<String> optionsList = new ArrayList<String>(Arrays.asList(array_English));
                    // The stored copy option is matched by text against email_file_options. Index
                    // 0 means "make a separate copy", and any other index, including -1 for no
                    // match, takes the else branch.
                    idAccion = optionsList.indexOf(emailCopy);
                    // For example, if FileNameWithoutExtension yields "stock" and the format is 2,
                    // the copy is named "stock_bis.xlsx".
                    String newFileName_bis1 = BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis." + extension;
                    // Copy mode backs up any existing file with the copy name, writes into that
                    // file and copies the photo folder to PHOTOS_ plus the copy name. Rows are
                    // then pruned against the copy's name.
                    if (idAccion == 0) {
                        //Crear copia nueva del excel
                        BasicStorage.backupFileIfAlreadyExists(context, "scanpet", newFileName_bis1);
                        if (ASFFileHelper.mustUseASF()) {
                            helper.editExcel(context, ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getScanpetFolder(context), newFileName_bis1).fileUri);
                            ASFFileHelper.copyFolder(context, ASFFileHelper.getScanpetFolder(context), "PHOTOS_" + pendingFileName, "PHOTOS_" + newFileName_bis1);
                        } else {
                            helper.editExcel(ExternalStoragePublicData.getFile("scanpet", newFileName_bis1));

                            //Copiar las fotos
                            try {
                                ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + pendingFileName, "PHOTOS_" + newFileName_bis1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //eliminar las filas con cols editables vacías
                        helper.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), newFileName_bis1,
                                new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)),
                                context.getApplicationContext());
                    } else {
                        // Otherwise the edit is written into a ".temp_" file derived from the copy
                        // name, and rows are pruned against the original name.
                        if (ASFFileHelper.mustUseASF()) {
                            helper.editExcel(context, ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getScanpetFolder(context), ".temp_" + newFileName_bis1).fileUri);
                        } else {
                            helper.editExcel(ExternalStoragePublicData.getFile("scanpet", ".temp_" + newFileName_bis1));
                        }
                        //eliminar las filas con cols editables vacías
                        helper.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), pendingFileName,
                                new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)),
                                context.getApplicationContext());
                    }

                    if (AppConfig.getGestionarFilaTitulosColumnas(context)) {
                        // Column metadata is built on demand, because syncHeader needs it and this
                        // task may run before the fragment has built it.
                        if (AppConfig.excelCols == null) {
                            AppConfig.createExcelCols(context);
                        }
                        helper.syncHeader(new Integer(AppConfig.getFilaInicio(context)), AppConfig.excelCols);
                    }
                    // Copy mode commits to the copy and returns the "_bis" name, bare under ASF or
                    // as a full scanpet path otherwise. Otherwise commitExcel commits, and the
                    // original name is returned.
                    if (idAccion == 0) {
                        helper.commitWithCopyExcel();
                        if (ASFFileHelper.mustUseASF()) {
                            newFileName = BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis." + extension;
                        } else {
                            newFileName = ExternalStoragePublicData.getFileName("scanpet", BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis." + extension);
                        }
                    } else {
                        helper.commitExcel(context);
                        if (!ASFFileHelper.mustUseASF()) {
                            newFileName = ExternalStoragePublicData.getFileName("scanpet", pendingFileName);
                        }
                    }
                    // Reached only on success. An exception before this point skips the close and
                    // makes the method return null.
                    helper.closeExcel();
                } catch (Exception e) {
                    e.printStackTrace();
                    newFileName = null;
                }
            }
            return newFileName;
        }

        /**
         * Builds a list parallel to excelCols that holds the column letter for photo or draw
         * columns and null for the others. For example, types text, photo, draw in columns A, B, C
         * give null, "B", "C". It returns null when there are no columns or none of them is photo
         * or draw.
         */
        private Vector<String> getPhotosCols(Context context) {
            Vector<String> res = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if (AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_photo)) ||
                        AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_draw))) {
                    res.add(AppConfig.excelCols.get(i).getExcel_col());
                } else {
                    res.add(null);
                }
            }
            if (res.size() == 0) {
                return null;
            } else {
                boolean hayfotos = false;
                for (int i = 0; i < res.size(); i++) {
                    if (res.get(i) != null) {
                        hayfotos = true;
                    }
                }
                if (!hayfotos) {
                    return null;
                } else {
                    return res;
                }
            }
        }

        /**
         * The first attachment is the spreadsheet. Under ASF it is looked up by name in the
         * scanpet folder and skipped if not found. Otherwise it is shared through a FileProvider
         * whose authority is the package name plus ".fileProviders.GenericFileProvider", which
         * must match the provider declared for the app.
         */
        private void sendEmail(final Context context, final String newFileName, String filePath, int spinPos, String[] EmailTo, String EmailSubject, String EmailText, boolean sendPhotos) {
            String textSeletor = context.getResources().getString(R.string.email_send_msg);
            ArrayList<Uri> uriFiles = new ArrayList<Uri>();
            if (ASFFileHelper.mustUseASF()) {
                ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), newFileName);
                if ((file != null) && (file.fileUri != null)) {
                    uriFiles.add(file.fileUri);
                }
            } else {
                File file = new File(filePath);
                uriFiles.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProviders.GenericFileProvider", file));
            }
            // Only photo-type columns count here, so draw columns alone do not add photo
            // attachments.
            if (hayFotos(context)) {
                if (sendPhotos) {
                    String sFolderIn = "";
                    try {
                        // The photo folder comes from the last path segment. For example,
                        // ".../scanpet/stock_bis.xlsx" gives "scanpet/PHOTOS_stock_bis.xlsx". If
                        // splitting fails, newFileName is used instead.
                        String[] vCadPath = filePath.split("/");
                        sFolderIn = "scanpet" + "/PHOTOS_" + vCadPath[vCadPath.length - 1];
                    } catch (Exception e) {
                        sFolderIn = "scanpet" + "/PHOTOS_" + newFileName;
                    }
                    if (ASFFileHelper.mustUseASF()) {
                        ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), "PHOTOS_" + newFileName);
                        if ((file != null) && (file.fileUri != null)) {
                            ASFFileHelper.ASFFile[] files = ASFFileHelper.listFiles(context, file.fileUri);
                            for (int i = 0; i < files.length; i++) {
                                // Only direct children of the photo folder are attached, and
                                // entries whose MIME type marks a directory are skipped.
                                if (!files[i].fileMimeType.equals("vnd.android.document/directory")) {
                                    uriFiles.add(files[i].fileUri);
                                }
                            }
                        }
                        IntentsTools.sendEmailFromAsync(context, EmailTo, EmailSubject, EmailText, uriFiles, textSeletor, "text/application/vnd.ms-excel/image/jpeg");
                    } else {
                        try {
                            // If listing or sharing a photo fails, the email is still sent with
                            // the plainer MIME string. Any URIs added before the failure stay in
                            // the list.
                            for (String filepath : ExternalStoragePublicData.getFilesInPath(sFolderIn, true)) {
                                File auxFile = ExternalStoragePublicData.getFile(sFolderIn, filepath);
                                uriFiles.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProviders.GenericFileProvider", auxFile));
                            }
                            IntentsTools.sendEmailFromAsync(context, EmailTo, EmailSubject, EmailText, uriFiles, textSeletor, "text/application/vnd.ms-excel/image/jpeg");
                        } catch (Exception e) {
                            IntentsTools.sendEmailFromAsync(context, EmailTo, EmailSubject, EmailText, uriFiles, textSeletor, "text/application/vnd.ms-excel");
                        }
                    }
                } else {
                    IntentsTools.sendEmailFromAsync(context, EmailTo, EmailSubject, EmailText, uriFiles, textSeletor, "text/application/vnd.ms-excel");
                }
            }
            else {
                IntentsTools.sendEmailFromAsync(context, EmailTo, EmailSubject, EmailText, uriFiles, textSeletor, "text/application/vnd.ms-excel");
            }
        }

        /**
         * Same check as the fragment's hayFotos. It is repeated because this static class has no
         * fragment instance to call, and it likewise needs excelCols to be built.
         */
        private boolean hayFotos(Context context) {
            boolean res = false;
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if (AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_photo))) {
                    res = true;
                    break;
                }
            }
            return res;
        }

        /**
         * Column letters of every configured column, in configuration order.
         */
        private Vector<String> getAllCols() {
            Vector<String> res = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                res.add(AppConfig.excelCols.get(i).getExcel_col());
            }
            return res;
        }

        /**
         * Only columns whose editable flag is set to true are included. A null flag counts as not
         * editable.
         */
        private Vector<String> getEditableCols() {
            Vector<String> res = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if ((AppConfig.excelCols.get(i).getEditable() != null) &&
                        (AppConfig.excelCols.get(i).getEditable())) {
                    res.add(AppConfig.excelCols.get(i).getExcel_col());
                }
            }
            return res;
        }
    }

    /**
     * Does nothing while a send is running. Otherwise it shows the email help layout in a
     * CustomDialogHelp tagged DIALOG_HELP.
     */
    @Override
    public void showHelp() {
        if (progressBar.getVisibility() == View.VISIBLE){
        }
        else {
            android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            String sTitle;
            sTitle = getResources().getString(R.string.help_pet);
            CustomDialogHelp dialog = CustomDialogHelp.newInstance(R.id.content_frame,
                    sTitle, R.layout.email_help);
            dialog.show(transaction, DIALOG_HELP);
        }
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    }

    /**
     * Returns true as soon as any column's data type equals the photo type string. A null
     * excelCols makes it throw, and onCreateView relies on that to rebuild the columns.
     */
    private boolean hayFotos(Context context){
        boolean res = false;
        for (int i = 0 ; i < AppConfig.excelCols.size() ; i++){
            if (AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_photo))){
                res = true;
                break;
            }
        }
        return res;
    }
}
