/*
 * Hosts an Android screen with three cards (email, Google Drive and Dropbox) that send, upload,
 * download or browse the app's current file. A card row calls a gate method that may ask for one
 * of three stored passwords. It then opens a confirm dialog whose answer comes back through
 * onDialogDone, may ask how to treat photos, and ends in processCloudAsync. processCloudAsync sets
 * pending-transfer flags before it opens a connection, so a finished Dropbox login (seen in
 * onResume) or a picked Drive account (seen in onActivityResult) can restart the same transfer. A
 * background AsyncTask runs the transfer while the UI is locked, and the saved bundle keeps the
 * flow state across recreation.
 */
package com.zalnerio.xscanpet.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.EmailFragment;
import com.zalnerio.xscanpet.MenuOptionFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements OnDialogDoneListener so the two-button confirm dialogs, shown under the tags below,
 * report their answers back here. The instance fields act as shared state between UI callbacks,
 * the two nested AsyncTasks and the cards. The tasks and cards reach this fragment through weak
 * references.
 */
public class CloudMenuFragment extends MenuOptionFragment implements OnDialogDoneListener {

    /**
     * Back-stack name given when this fragment is replaced by the email fragment or a cloud
     * file-list fragment, so that going back returns to this menu.
     */
    public static String FRAGMENT_TAG = "CloudMenuFragment";

    private final boolean debug = false;

    // Card
    private CloudMenuFragment.EmailCard emailCard;
    /**
     * Built in initCards during onActivityCreated and kept here so onPause can unregister their
     * data-set observers.
     */
    private GDriveCard gdriveCard;
    private DropboxCard dropboxCard;


    // Elementos visuales comunes
    protected View mListContainer;
    /**
     * Uses the same view id that onActivityCreated later looks up as progressBar. Its visibility
     * serves as the "transfer in progress" test in the cancel listener and in showHelp.
     */
    protected View mProgressContainer;
    FloatingActionButton cancelButton;

    // Elementos comunes
    private final String DIALOG_HELP = "DIALOG_HELP";
    /**
     * Fragment tags for the dialogs; onDialogDone compares incoming tags by string equality
     * against the four transfer tags to choose the follow-up step.
     */
    private final String DIALOG_DROPBOX_UPLOAD = "DIALOG_DROPBOX_UPLOAD";
    private final String DIALOG_DROPBOX_DOWNLOAD = "DIALOG_DROPBOX_DOWNLOAD";
    private final String DIALOG_GDRIVE_UPLOAD = "DIALOG_GDRIVE_UPLOAD";
    private final String DIALOG_GDRIVE_DOWNLOAD = "DIALOG_GDRIVE_DOWNLOAD";
    private final String DIALOG_GDRIVE_FILELIST = "DIALOG_GDRIVE_FILELIST";

    /**
     * Found through the activity in onActivityCreated, so lockUI and unLockUI need that step to
     * have run first; onBackPressed treats null as not yet ready.
     */
    private LinearLayout progressBar;
    /**
     * Name of the file the current request is about. It is set from AppConfig.getFichActual when a
     * confirm dialog opens and survives recreation and login round-trips through the bundle.
     * CloudAsyncTask clears it once a result other than the please-log-in message arrives.
     */
    String pendingFileName;

    // Dropbox
    public final int UPLOAD_DROPBOX = 1;
    public final int DOWNLOAD_DROPBOX = 2;
    private DbxClientV2 dropboxClient;
    /**
     * Becomes true on the first Dropbox transfer request and is not cleared anywhere in this
     * class. While it is true, every onResume tries to build a Dropbox client and to resume a
     * flagged transfer.
     */
    public boolean dropboxFirstActionDone = false;
    /**
     * Pending-transfer flags. processCloudAsync sets them before its connection check, and
     * CloudAsyncTask clears all of them when it starts. A flag therefore stays true only while a
     * request is waiting for a login or account choice to finish.
     */
    public boolean uploadingDropbox = false;
    public boolean downloadingDropbox = false;

    // GDrive
    public final int UPLOAD_GDRIVE = 3;
    public final int DOWNLOAD_GDRIVE = 4;
    /**
     * Drive credential, service and account. openGDriveConnection rebuilds the credential on each
     * transfer request, and onActivityResult updates it after the account chooser returns.
     */
    public GoogleAccountCredential mCredential = null;
    public Drive mService = null;
    public String mAccountName = null;
    public boolean uploadingGDrive = false;
    public boolean downloadingGDrive = false;
    /**
     * Single OAuth2 scope passed to GoogleAccountCredential.usingOAuth2 both here and in
     * onActivityResult.
     */
    private static final String[]  DRIVE_SCOPES = {DriveScopes.DRIVE_FILE};



    // Comunes a cloud
    public int donwloadPhotos;
    public int uploadPhotos;

    // LOCKs
    boolean pwd1Lock = false;
    boolean pwd2Lock = false;
    boolean pwd3Lock = false;

    // File Permissions
    private CustomDialog permissionsWarningDialog = null;
    private String permissionsPendingAction = null;
    private int countPermissionsAsks = 0;



    /**
     * Empty public constructor, which the framework needs to re-create the fragment from saved
     * state.
     */
    public CloudMenuFragment()
    {
    }


    // ------------------------------------------------------------------------------------
    // EVENTOS
    // ------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView();

        // Das un estilo unico
        View v = inflater.inflate(R.layout.cloudmenu_activity, container, false);
        // Colours the background of the whole activity window gray, not only this fragment's view.
        getActivity().getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));

        // Obtenermos referencia de elementos comunes
        mListContainer = v.findViewById(R.id.listContainer_cloudmenufrag);
        mProgressContainer = v.findViewById(R.id.progressContainer_cloudmenufrag);

        // Animacion del boton flotante
        cancelButton = (FloatingActionButton) v.findViewById(R.id.cancel_button);
        // The listener ignores taps while a transfer is in progress; the slide-in animation is
        // cleared again by lockUI and unLockUI.
        cancelButton.setOnClickListener(cancelButtonListener);
        Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
        cancelButton.startAnimation(showAnimation);

        // Inicializar controles por pedir permisos
        countPermissionsAsks = 0;


        return v;
    }


    @Override
    public void onResume()
    {
        // On each resume the fragment stops GPS, retitles the drawer activity and checks storage.
        // It then locks the UI, resumes a Dropbox transfer that was waiting on login, and starts
        // LoaderAsyncTask, which unlocks the UI when it finishes.
        super.onResume();

        // Desactivamos GPS
        GPSToolsV4.gpsEnd(getActivity(), getContext());

        // Cambiamos titulo a la ventana activa
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.cloud_pet));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(3, true);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.icon2);
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here. The casts above assume the host is a
            // NavigationDrawerBaseActivity that is also an AppCompatActivity, and the drawer row
            // at index 3 is marked as checked.
            e.printStackTrace();
        }

        // Si estamos mustUse ASF y sin carpeta  ASF entonces presentamos dialogo para obtenerla
        if ( ASFFileHelper.mustUseASF() ) {
            // Under scoped storage, a missing grant on the app folder opens the folder wizard with
            // action 2. The rest of onResume still runs, so the UI locks and the loader starts
            // either way.
            if (! ASFFileHelper.isScanpetFolderGranted(getActivity().getApplicationContext()) ) {
                Intent intent = new Intent(getActivity(), ASFFolderWizardStepB.class);
                intent.putExtra("action", 2);
                startActivity(intent);
            }
        }
        else {
            // Control de SD
            if (   ( ! ExternalStoragePublicData.isExternalStorageAvailable() )
                    || ( ExternalStoragePublicData.isExternalStorageReadOnly() ) ) {
                // Without writable external storage the user gets an error and finishThis sends
                // them to the main activity. Execution still continues to lockUI and the loader
                // below.
                toastError(R.string.error_SDnotpresent);
                finishThis();
            }
        }

        // Bloqueamos interfaz
        lockUI();

        // Plain visits skip this block, because the flag is only set once a Dropbox transfer has
        // been requested. When the user returns from the Dropbox login screen, a client built from
        // newly stored credentials lets the pending transfer restart.
        if ( dropboxFirstActionDone == true ) {
            // Si ya se ha empezado una transferencia Drop entonces realizamos login
            try {
                if ( dropboxClient == null ) {
                    // createClient gives null while no Dropbox credentials are stored. In that
                    // case the login flow is started again, and the transfer waits for a later
                    // resume.
                    dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
                    if ( dropboxClient == null ) {
                        DropboxHelperV2.initAuthentication(getActivity());
                    }
                }

                if (dropboxClient != null) {
                    // Each flag restarts its transfer with the stored pendingFileName. The
                    // download restart passes uploadPhotos, but CloudAsyncTask's download path
                    // takes its photo mode from donwloadPhotos, so the choice restored from the
                    // bundle still applies.
                    try {
                        // Reanudar Upload si fuera necesario
                        if ( uploadingDropbox == true )
                            processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
                        // Reanudar Download si fuera necesario
                        if (downloadingDropbox == true)
                            processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_DROPBOX);
                    } catch (IllegalStateException e) {
                        // An IllegalStateException during the restart is reported as a failed
                        // Dropbox link, and the hosting activity is closed.
                        toastError(R.string.dropbox_link_ko);
                        getActivity().finish();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Forzamos creacion de carpetas y lectura de la lista de archivos
        LoaderAsyncTask loaderAsyncTask = new LoaderAsyncTask(this);
        // The loader creates the storage folders and lists files in the background; its only
        // effect visible here is unlocking the UI when it finishes.
        loaderAsyncTask.execute();
    }


    /**
     * Reuses an existing client, otherwise tries to build one from stored credentials. A false
     * result means there is no login yet; processCloudAsync answers it by starting Dropbox
     * authentication.
     */
    private boolean openDropboxConnection() {
        if (dropboxClient == null) dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
        return (dropboxClient != null);
    }


    /**
     * Hides the list and the cancel button and shows the progress view. clearAnimation first stops
     * the slide-in animation started in onCreateView before the visibility changes.
     */
    private void lockUI() {
        cancelButton.clearAnimation();
        cancelButton.setVisibility(View.INVISIBLE);
        mListContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Reverse of lockUI; both background tasks call it from onPostExecute, and each wraps the call
     * in a try in case the fragment is gone.
     */
    private void unLockUI() {
        cancelButton.clearAnimation();
        cancelButton.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }


    /*
     * Clean current fragment and go to main
     */
    private final void finishThis()
    {
        // Resets the permission-dialog flag, closes the current activity and starts the main
        // activity with FLAG_ACTIVITY_CLEAR_TOP. This brings an existing main activity instance
        // forward and removes the activities above it.
        PermissionsHelper.resetIsAndroiddialogShowing();
        getActivity().finish();
        Intent intent = new Intent (getActivity(),XScanPetMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Does nothing while the progress view is visible, so a running transfer cannot be
            // abandoned from this button.
            if (mProgressContainer.getVisibility() != View.VISIBLE) finishThis();
        }
    };



    @Override
    public void onSaveInstanceState(Bundle frozenBundle) {
        // Every piece of flow state is stored as a Serializable, so the booleans and ints are
        // boxed. The keys must match those read back in onActivityCreated exactly; renaming one on
        // only one side breaks restoring.
        super.onSaveInstanceState(frozenBundle);
        try {
            // Elementos comunes
            frozenBundle.putSerializable("pendingFileName", pendingFileName);

            // Dropboxs
            frozenBundle.putSerializable("dropboxFirstActionDone", dropboxFirstActionDone);
            frozenBundle.putSerializable("downloadingDropbox", downloadingDropbox);
            frozenBundle.putSerializable("uploadingDropbox", uploadingDropbox);

            // Gdrive
            frozenBundle.putSerializable("uploadingGDrive", uploadingGDrive);
            frozenBundle.putSerializable("downloadingGDrive", downloadingGDrive);

            // Comun a cloud
            frozenBundle.putSerializable("donwloadPhotos", donwloadPhotos);
            frozenBundle.putSerializable("uploadPhotos", uploadPhotos);

            // Flags de Locks
            frozenBundle.putSerializable("pwd1Lock", pwd1Lock);
            frozenBundle.putSerializable("pwd2Lock", pwd2Lock);
            frozenBundle.putSerializable("pwd3Lock", pwd3Lock);

            // Permisos
            frozenBundle.putSerializable("permissionsPendingAction", permissionsPendingAction);
            frozenBundle.putSerializable("countPermissionsAsks", countPermissionsAsks);

        } catch (Exception e) {
            // A failure while saving is only logged; the bundle then holds whatever was written
            // before the failing call.
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the fragment layout is attached and the activity-wide
        // findViewById calls for the progress view and the three CardViews can succeed. The cards
        // are built before the saved state is applied.
        super.onActivityCreated(savedInstanceState);

        // Obtenemos componentes comunes
        progressBar = (LinearLayout) getActivity().findViewById(R.id.progressContainer_cloudmenufrag);

        // Cards
        initCards();
        // Recuperar estado salvado
        if (savedInstanceState != null) {
            // Elementos comunes
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");

            // Dropboxs
            dropboxFirstActionDone = (Boolean) savedInstanceState.getSerializable("dropboxFirstActionDone");
            downloadingDropbox = (Boolean) savedInstanceState.getSerializable("downloadingDropbox");
            uploadingDropbox = (Boolean) savedInstanceState.getSerializable("uploadingDropbox");

            // Gdrive
            uploadingGDrive = (Boolean) savedInstanceState.getSerializable("uploadingGDrive");
            downloadingGDrive = (Boolean) savedInstanceState.getSerializable("downloadingGDrive");

            // Comun a cloud
            donwloadPhotos = (Integer) savedInstanceState.getSerializable("donwloadPhotos");
            // Each cast unboxes a value written by onSaveInstanceState. A missing key would give
            // null and throw on unboxing, so this block relies on bundles produced by that method;
            // the two String fields may legitimately come back null.
            uploadPhotos = (Integer) savedInstanceState.getSerializable("uploadPhotos");

            // Flags de Locks
            pwd1Lock = (Boolean) savedInstanceState.getSerializable("pwd1Lock");
            pwd2Lock = (Boolean) savedInstanceState.getSerializable("pwd2Lock");
            pwd3Lock = (Boolean) savedInstanceState.getSerializable("pwd3Lock");

            // Permisos
            permissionsPendingAction = (String) savedInstanceState.getSerializable("permissionsPendingAction");
            countPermissionsAsks = (Integer) savedInstanceState.getSerializable("countPermissionsAsks");
        }

        // Quitar teclado
        try {
            // Hides any soft keyboard still open from the previous screen. Failures, such as a
            // view without a window, are only logged.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the three cards and binds each to its CardView in the activity layout. The Drive and
     * Dropbox cards receive this fragment so their rows can call the gate methods. Their init()
     * call is the cardslib step that builds the header and child rows, and it runs before setCard.
     */
    private void initCards() {
        // Crear la tarjeta
        emailCard = new EmailCard(getActivity());
        emailCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(final Card card, final View view) {
                // clic de Email UI
                sendEmail();
            }
        });
        gdriveCard = new GDriveCard(getActivity(), this);
        gdriveCard.init();
        dropboxCard = new DropboxCard(getActivity(), this);
        dropboxCard.init();

        ((CardView)getActivity().findViewById(R.id.card_email)).setCard(emailCard);
        ((CardView)getActivity().findViewById(R.id.card_gdrive)).setCard(gdriveCard);
        ((CardView)getActivity().findViewById(R.id.card_dropbox)).setCard(dropboxCard);
    }



    @Override
    public void onPause()
    {
        super.onPause();
        // Each cleanup step has its own try, so a failure in one does not skip the others. Errors
        // are dropped without logging.
        try { gdriveCard.unregisterDataSetObserver(); } catch (Exception e) {}
        try { dropboxCard.unregisterDataSetObserver(); } catch (Exception e) {}
        try {
            if (permissionsWarningDialog != null) {
                permissionsWarningDialog.dismiss();
                permissionsWarningDialog = null;
            }
        } catch (Exception e) {}
    }



    /**
     * Error and success toast helpers; the success variants show a long styled toast with an
     * accept icon.
     */
    private void toastError(int resid) { ToastTools.showErrorToast(getActivity(), resid); };
    private void toastError(String string) { ToastTools.showErrorToast(getActivity(), string); };
    private void toastOK(int resid) { ToastTools.showStyledToast(getActivity(), resid, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 1, true); }
    private void toastOK(String string) { ToastTools.showStyledToast(getActivity(), string, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 1, true); }


    @Override
    public boolean onBackPressed()
    {
        // A null progressBar means onActivityCreated has not run yet, and the method returns true
        // with no other action. A visible progress view means a transfer is running, and the
        // method returns false without leaving.
        if ( progressBar == null)
            return true;
        else if ( progressBar.getVisibility() == View.VISIBLE)
            return false;   // Durante transferencias cloud no cambiar instancia
        else {
            // Si no esta en transferencia que efectue el comportamiento por defecto
            PermissionsHelper.resetIsAndroiddialogShowing();
            finishThis();     // Libramos la instancia
            return true;
        }
    }


    @Override
    public void showHelp() {

        // Solo si no hay transferencia en curso
        if ( mProgressContainer.getVisibility() != View.VISIBLE) {

            // Crear y presentar el cuadro de dialogo
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The help dialog opens only when no transfer is in progress. It shows the
            // cloudmenu_help layout inside the content frame under the help tag.
            CustomDialogHelp dialog = CustomDialogHelp.newInstance(R.id.content_frame,
                    getResources().getString(R.string.help_pet),
                    R.layout.cloudmenu_help);
            dialog.show(ft, DIALOG_HELP);
        }
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Routes confirm-dialog answers by tag, and cancelled dialogs do nothing. The help and
        // file-list tags match no branch and are ignored. Each action reads pendingFileName, which
        // the matching *AccessGranted method set before showing its dialog.
        if (tag.equals(DIALOG_GDRIVE_UPLOAD)) {
            if ( cancelled == false )       // GDrive Upload
                GDriveUploadAction(pendingFileName);
        }
        if (tag.equals(DIALOG_DROPBOX_UPLOAD)) {
            if ( cancelled == false )       // Dropbox Upload
                dropboxUploadAction(pendingFileName);
        }
        if (tag.equals(DIALOG_DROPBOX_DOWNLOAD)  ) {
            if ( cancelled == false )
                descargarFicheroDropboxAction(pendingFileName);
        }
        if (tag.equals(DIALOG_GDRIVE_DOWNLOAD)) {
            if ( cancelled == false )
                descargarFicheroGDriveAction(pendingFileName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1041 is the Drive account chooser started by openGDriveConnection; codes 1042 and
        // 1043 are consent results that retry an upload or a download. Other codes are ignored.
        switch(requestCode) {
            case 1041: // Seleccion de cuenta GDrive
                // A cancelled chooser or a result without extras leaves the pending Drive flags
                // set without retrying the transfer.
                if (resultCode == Activity.RESULT_OK && data != null &&  data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        // Stores the chosen account so later openGDriveConnection calls select it
                        // directly and skip the chooser.
                        AppConfig.setGDriveUser(getActivity(), accountName);

                        // Google Accounts
                        if (mCredential == null) {
                            // The credential normally exists already from openGDriveConnection; it
                            // is only created here if it is still null.
                            mCredential = GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Arrays.asList(DRIVE_SCOPES));
                        }

                        // Set the access token. This will be used to access your GDrive data.
                        mCredential.setSelectedAccountName(accountName);

                        // Google Drive service
                        mService = GDriveFragmentHelper.getDriveService(mCredential);

                        // Reanudar transferencia pendiente
                        if ( uploadingGDrive == true )
                            processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);

                        // Resumes whichever transfer processCloudAsync flagged before the chooser
                        // opened. The two checks are independent of each other.
                        if (downloadingGDrive == true)
                            processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_GDRIVE);
                    }
                }
                break;

            case 1042: // Autorizacion para subida GDrive
                if (resultCode == Activity.RESULT_OK) {
                    // With consent granted, the upload is retried with the stored file and photo
                    // mode. Refused consent shows the link error and leaves pendingFileName as it
                    // was.
                    processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                } else
                    toastError(R.string.gdrive_link_ko);
                break;

            case 1043: // Autorizacion para descarga GDrive
                if (resultCode == Activity.RESULT_OK) {
                    processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_GDRIVE);
                } else
                    toastError(R.string.gdrive_link_ko);
                break;

            default:
                break;
        }
    }




    // -----------------------------------------------------------------------------------
    // FUNCIONES
    // -----------------------------------------------------------------------------------


    private void sendEmail() {
        // Opens EmailFragment in the content frame with the current file name under the
        // "file_to_send" argument. The back-stack entry brings the user back here.
        PermissionsHelper.resetIsAndroiddialogShowing();
        EmailFragment newFragment = new EmailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("file_to_send", AppConfig.getFichActual(getActivity()));
        newFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(FRAGMENT_TAG);
        transaction.replace(R.id.content_frame, newFragment).commit();
    }


    // Recuperar el Dropbox de forma protegida
    private void dropboxFiles() {
        // Password gate for the Dropbox file list. A stored password counts only when it is
        // non-null, is not blank after trimming, and has its Dropbox-file-list flag on. Example:
        // password 1 set with flag on, password 2 set with flag off, password 3 blank gives only
        // pwd1Lock true, so only password 1 opens the list.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_dropbox_filelist(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_dropbox_filelist(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_dropbox_filelist(getActivity())) pwd3Lock = true;
        }

        // With no active lock the file list opens at once. Otherwise a text-input dialog asks for
        // any one of the locked passwords. The dialog has no cancel button, so dismissing it
        // simply ends the flow.
        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            dropboxFilesAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The typed text is compared exactly and case-sensitively with the
                            // stored, untrimmed password. A password whose flag is off is not
                            // accepted here, even if typed correctly.
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                // A wrong entry only shows an error toast; the user has to start
                                // the action again from the card.
                                if (encontrado) {
                                    dropboxFilesAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }


    // Recuperar el GDrive de forma protegida
    private void gdriveFiles() {
        // Same gate as dropboxFiles, driven by each password's Drive-file-list flag; a match or no
        // lock leads to gdriveFilesAccessGranted.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_gdrive_filelist(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_gdrive_filelist(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_gdrive_filelist(getActivity())) pwd3Lock = true;
        }

        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            gdriveFilesAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                if (encontrado) {
                                    gdriveFilesAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }


    // Subir fichero Dropbox de forma protegida
    private void dropboxUpload() {
        // Upload gate driven by each password's Dropbox-upload flag; a match or no lock continues
        // to dropboxUploadAccessGranted and its confirm dialog.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_dropbox_upload(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_dropbox_upload(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_dropbox_upload(getActivity())) pwd3Lock = true;
        }

        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            dropboxUploadAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                if (encontrado) {
                                    dropboxUploadAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }


    // Bajar fichero Dropbox de forma protegida
    private void dropboxDownload() {
        // Download gate driven by each password's Dropbox-download flag; success continues to
        // dropboxDownloadAccessGranted.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_dropbox_download(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_dropbox_download(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_dropbox_download(getActivity())) pwd3Lock = true;
        }

        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            dropboxDownloadAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                if (encontrado) {
                                    dropboxDownloadAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }



    // Subir fichero GDrive de forma protegida
    private void gdriveUpload() {

        // Drive upload gate; the lock flags come from each password's Drive-upload setting, and
        // success continues to gdriveUploadAccessGranted.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_gdrive_upload(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_gdrive_upload(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_gdrive_upload(getActivity())) pwd3Lock = true;
        }

        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            gdriveUploadAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                if (encontrado) {
                                    gdriveUploadAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }



    // Bajar fichero GDrive de forma protegida
    private void gdriveDownload() {
        // Drive download gate; the lock flags come from each password's Drive-download setting,
        // and success continues to gdriveDownloadAccessGranted.
        pwd1Lock = false;
        pwd2Lock = false;
        pwd3Lock = false;

        if ( ( AppConfig.getPwd1(getActivity()) != null ) && ( ! AppConfig.getPwd1(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd1_gdrive_download(getActivity())) pwd1Lock = true;
        }
        if ( ( AppConfig.getPwd2(getActivity()) != null ) && ( ! AppConfig.getPwd2(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd2_gdrive_download(getActivity())) pwd2Lock = true;
        }
        if ( ( AppConfig.getPwd3(getActivity()) != null ) && ( ! AppConfig.getPwd3(getActivity()).trim().equals("") ) ) {
            if (AppConfig.getPwd3_gdrive_download(getActivity())) pwd3Lock = true;
        }

        if ( ( ! pwd1Lock ) && (! pwd2Lock ) && ( ! pwd3Lock )) {
            gdriveDownloadAccessGranted();
        } else {
            // Lanzar dialogo de password
            String dialogText = getResources().getString(R.string.pwd_dialog_text);
            String dialogTitle = getResources().getString(R.string.chapter_pwd);
            String dialogOKBTN = getResources().getString(R.string.firsttime_button_ok);
            final EditText pwdInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setView(pwdInput)
                    .setPositiveButton(dialogOKBTN, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String PasswordCandidate = pwdInput.getText().toString();
                            if (PasswordCandidate == null) {
                                // Avisar y cambiar activity
                                toastError(R.string.pwd_dialog_error);
                            } else {
                                boolean encontrado = false;

                                if ( ( pwd1Lock ) && (PasswordCandidate.equals(AppConfig.getPwd1(getActivity())))) encontrado = true;
                                if ( ( pwd2Lock ) && (PasswordCandidate.equals(AppConfig.getPwd2(getActivity())))) encontrado = true;
                                if ( ( pwd3Lock ) && (PasswordCandidate.equals(AppConfig.getPwd3(getActivity())))) encontrado = true;

                                if (encontrado) {
                                    gdriveDownloadAccessGranted();
                                } else {
                                    // Avisar y cambiar activity
                                    toastError(R.string.pwd_dialog_error);
                                }
                            }
                        }
                    }).show();
        }
    }



    // ------------------------------------------------------------------------
    // Dropbox Functions
    // ------------------------------------------------------------------------

    private void dropboxFilesAccessGranted() {
        // Replaces this fragment with DropboxFileFragment, passing an empty arguments bundle, and
        // records a back-stack entry so that back returns to the cloud menu.
        PermissionsHelper.resetIsAndroiddialogShowing();
        DropboxFileFragment newFragment = new DropboxFileFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(FRAGMENT_TAG);
        transaction.replace(R.id.content_frame, newFragment).commit();
    }



    private void dropboxUploadAccessGranted() {
        PermissionsHelper.resetIsAndroiddialogShowing();

        // The current file is captured now, when the dialog opens. onDialogDone later reads this
        // field, not the file that is current at confirm time.
        pendingFileName = AppConfig.getFichActual(getActivity());
        FragmentTransaction ftUpload = getFragmentManager().beginTransaction();
        // The warning resource is a format string that takes the file name as its single argument.
        String intro = String.format(getResources().getString(R.string.dropbox_upload_warning), pendingFileName);
        // Builds a two-button dialog: a green upload button with a blinking zoom animation and a
        // red cancel button. The tag passed to show() routes the answer to onDialogDone.
        CustomDialogMessage2Buttons dialogUPLOAD = CustomDialogMessage2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_dropbox,
                getResources().getString(R.string.dropbox),
                intro,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_cloud_upload,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null);
        dialogUPLOAD.show(ftUpload, DIALOG_DROPBOX_UPLOAD);
    }


    private void dropboxUploadAction(String pendingFileName) {
        // If no PHOTOS_ entry exists for the file, the upload starts at once with photo mode 0.
        // Otherwise uploadImages first asks how to treat the photos. Example: a file named herd
        // looks for PHOTOS_herd.
        if ( ! fileHasImages(pendingFileName) ) {
            processCloudAsync(pendingFileName, 0, UPLOAD_DROPBOX);
        }
        else {
            uploadImages(UPLOAD_DROPBOX);
        }
    }


    private void dropboxDownloadAccessGranted() {
        PermissionsHelper.resetIsAndroiddialogShowing();

        // Same confirm flow as the upload, but with the download warning and the
        // DIALOG_DROPBOX_DOWNLOAD tag; a confirmed answer leads to descargarFicheroDropboxAction.
        pendingFileName = AppConfig.getFichActual(getActivity());
        FragmentTransaction ftDownload = getFragmentManager().beginTransaction();
        String intro = String.format(getResources().getString(R.string.dropbox_download_warning), pendingFileName);
        CustomDialogMessage2Buttons dialogDOWNLOAD =  CustomDialogMessage2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_cloud_download,
                getResources().getString(R.string.dropbox),
                intro,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_cloud_download,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null);
        dialogDOWNLOAD.show(ftDownload, DIALOG_DROPBOX_DOWNLOAD);
    }


    private void descargarFicheroDropboxAction(String pendingFileName) {
        // The parameter shadows the field. A null name, meaning no current file, ends the flow
        // without any message.
        if ( pendingFileName == null ) return;

        // Permitimos opcion de si queremos descargar los ficheros asociados de Fotos
        donwloadPhotos = 0;

        // The three options map position to mode 0, 1 or 2. The mode is reset to 0 to match the
        // preselected first option, because the choice listener only fires when the user taps an
        // option.
        CharSequence[] items = {getResources().getString(R.string.dlgimg_download_opc_noupload),
                getResources().getString(R.string.dlgimg_download_opc_uploadall),
                getResources().getString(R.string.dlgimg_download_opc_uploadnoexist)};
        int selectedPos = 0;


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_download_title));
        builder.setIcon(R.drawable.dropbox_little);
        builder.setSingleChoiceItems(items, selectedPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) {
                    donwloadPhotos=0;
                }
                if(which==1) {
                    donwloadPhotos=1;
                }
                if(which==2) {
                    donwloadPhotos=2;
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.dropbox_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button reads the field through CloudMenuFragment.this rather than
                // the parameter, together with the mode chosen so far. The UI is locked before
                // processCloudAsync runs; if no Dropbox connection exists yet, it stays locked
                // until the next resume's loader unlocks it.
                lockUI();
                processCloudAsync(CloudMenuFragment.this.pendingFileName, donwloadPhotos, DOWNLOAD_DROPBOX);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    // ------------------------------------------------------------------------
    // GDrive Functions
    // ------------------------------------------------------------------------

    private void gdriveFilesAccessGranted()
    {
        // Forwards straight to gdriveFilesWithPermission with no check in between.
        gdriveFilesWithPermission();
    }


    private void gdriveFilesWithPermission()
    {
        // Clears any permission action waiting for a retry, then opens GDriveFileFragment with an
        // empty bundle and a back-stack entry, the same way the Dropbox list opens.
        permissionsPendingAction = null;
        // Force file manager again
        GDriveFileFragment newFragment = new GDriveFileFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(FRAGMENT_TAG);
        transaction.replace(R.id.content_frame, newFragment).commit();
    }


    private void gdriveUploadAccessGranted()
    {
        gdriveUploadWithPermission();
    }

    private void gdriveUploadWithPermission()
    {
        // Clears any permission action waiting for a retry, then shows the Drive upload confirm
        // dialog for the current file, built like the Dropbox one but with the Drive icon, title
        // and tag.
        permissionsPendingAction = null;

        pendingFileName = AppConfig.getFichActual(getActivity());
        FragmentTransaction ftUpload = getFragmentManager().beginTransaction();
        String intro = String.format(getResources().getString(R.string.gdrive_upload_warning), pendingFileName);
        CustomDialogMessage2Buttons dialogUPLOAD = CustomDialogMessage2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_google_drive,
                getResources().getString(R.string.gdrive),
                intro,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_cloud_upload,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null);
        dialogUPLOAD.show(ftUpload, DIALOG_GDRIVE_UPLOAD);
    }


    /**
     * Drive counterpart of dropboxUploadAction: with no photo entry the upload starts at once with
     * mode 0; otherwise the photo-mode dialog decides.
     */
    private void GDriveUploadAction(String pendingFileName) {
        if ( ! fileHasImages(pendingFileName) ) {
            processCloudAsync(pendingFileName, 0, UPLOAD_GDRIVE);
        }
        else {
            uploadImages(UPLOAD_GDRIVE);
        }
    }

    private void gdriveDownloadAccessGranted()
    {
        gdriveDownloadWithPermission();
    }

    private void gdriveDownloadWithPermission()
    {
        // Clears any permission action waiting for a retry, then shows the Drive download confirm
        // dialog, whose answer goes to descargarFicheroGDriveAction.
        permissionsPendingAction = null;

        pendingFileName = AppConfig.getFichActual(getActivity());
        FragmentTransaction ftDownload = getFragmentManager().beginTransaction();
        String intro = String.format(getResources().getString(R.string.gdrive_download_warning), pendingFileName);
        CustomDialogMessage2Buttons dialogDOWNLOAD =  CustomDialogMessage2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_cloud_download,
                getResources().getString(R.string.gdrive),
                intro,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_cloud_download,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null);
        dialogDOWNLOAD.show(ftDownload, DIALOG_GDRIVE_DOWNLOAD);
    }


    /**
     * Drive twin of descargarFicheroDropboxAction. Only the icon, the button label and the
     * operation code differ; the mode again starts at 0 to match the preselected option.
     */
    private void descargarFicheroGDriveAction(String pendingFileName) {
        if ( pendingFileName == null ) return;

        // Permitimos opcion de si queremos descargar los ficheros asociados de Fotos
        donwloadPhotos = 0;

        CharSequence[] items = {getResources().getString(R.string.dlgimg_download_opc_noupload),
                getResources().getString(R.string.dlgimg_download_opc_uploadall),
                getResources().getString(R.string.dlgimg_download_opc_uploadnoexist)};
        int selectedPos = 0;


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_download_title));
        builder.setIcon(R.drawable.gdrive_little);
        builder.setSingleChoiceItems(items, selectedPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) {
                    donwloadPhotos=0;
                }
                if(which==1) {
                    donwloadPhotos=1;
                }
                if(which==2) {
                    donwloadPhotos=2;
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.gdrive_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockUI();
                processCloudAsync(CloudMenuFragment.this.pendingFileName, donwloadPhotos, DOWNLOAD_GDRIVE);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    // ------------------------------------------------------------------------
    // General Cloud Functions
    // ------------------------------------------------------------------------

    private boolean fileHasImages(String pendingFileName) {
        // There are two storage paths. Under scoped storage the method looks for a PHOTOS_ entry
        // inside the granted app folder and returns true when a URI resolves for it. Otherwise it
        // checks for a folder of that name under the public "scanpet" directory.
        if ( ASFFileHelper.mustUseASF() ) {
            Context appContext = getActivity().getApplicationContext();
            return ASFFileHelper.getUri(ASFFileHelper.findFile(appContext, ASFFileHelper.getScanpetFolder(appContext), "PHOTOS_" + pendingFileName)) != null;
        }

        return ExternalStoragePublicData.folderExists("scanpet", "PHOTOS_" + pendingFileName);
    }


    private void uploadImages(final int taskMode) {
        // The mode is reset to 0 to match the preselected first option. taskMode chooses the icon
        // and the positive action: UPLOAD_GDRIVE goes to Drive, and any other value goes to
        // Dropbox. The positive listener reads the pendingFileName field when it is clicked.
        uploadPhotos = 0;
        CharSequence[] items = {getResources().getString(R.string.dlgimg_upload_opc_noupload),
                getResources().getString(R.string.dlgimg_upload_opc_uploadall),
                getResources().getString(R.string.dlgimg_upload_opc_uploadnoexist)};
        int selectedPos = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_upload_title));
        builder.setSingleChoiceItems(items, selectedPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) {
                    uploadPhotos=0;
                }
                if(which==1) {
                    uploadPhotos=1;
                }
                if(which==2) {
                    uploadPhotos=2;
                }
            }
        });

        if (taskMode == UPLOAD_GDRIVE) {
            builder.setIcon(R.drawable.gdrive_little);
            builder.setPositiveButton(getResources().getString(R.string.gdrive_upload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                }
            });
        } else {
            builder.setIcon(R.drawable.dropbox_little);
            builder.setPositiveButton(getResources().getString(R.string.dropbox_upload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }


    private void debugToast(String msg) {
        // Plain short toast, without the styling used by the helpers above.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Single entry point for all four transfers. It returns at once when there is no pending file,
     * so a resume without a file starts nothing.
     */
    private void processCloudAsync(String pendingFileName, int photosMode, int cloudAction) {
        if ( pendingFileName == null ) return;

        // Establecer flags y conexiones
        boolean canContinue = true;

        // Subida Dropbox
        if ( cloudAction == UPLOAD_DROPBOX ) {
            // The flags are set before the connection check, so a request survives a missing
            // login. onResume retries Dropbox after the login screen, and onActivityResult retries
            // Drive after the account chooser.
            uploadingDropbox = true;
            dropboxFirstActionDone = true;
            // Only the branch matching cloudAction runs, so canContinue ends up as that service's
            // connection result. An unknown code leaves it true, and the task then returns no
            // result.
            canContinue = openDropboxConnection();
        }

        // Subida GDrive
        if ( cloudAction == UPLOAD_GDRIVE ) {
            uploadingGDrive = true;
            canContinue = openGDriveConnection();
        }

        // Descarga Dropbox
        if ( cloudAction == DOWNLOAD_DROPBOX ) {
            dropboxFirstActionDone = true;
            downloadingDropbox = true;
            canContinue = openDropboxConnection();
        }

        // Descarga GDrive
        if (cloudAction == DOWNLOAD_GDRIVE) {
            downloadingGDrive = true;
            canContinue = openGDriveConnection();
        }


        // When no connection exists, Dropbox starts its login only if a Dropbox flag is set and
        // there is no client. Drive has already launched its account chooser inside
        // openGDriveConnection.
        if ( canContinue ) {
            // Locks the UI and passes the name, mode and action as strings. Example: file herd,
            // mode 2 and DOWNLOAD_GDRIVE become ("herd", "2", "4"). The task is given the
            // application context, so it does not hold the activity.
            lockUI();
            CloudAsyncTask myTask = new CloudAsyncTask(getActivity().getApplicationContext(), this);
            myTask.execute(pendingFileName, "" + photosMode, "" + cloudAction);
        } else {
            // Conexion Dropbox aun no disponible -> iniciamos autenticacion
            if ( dropboxClient == null )
                if (uploadingDropbox || downloadingDropbox)
                    DropboxHelperV2.initAuthentication(getActivity());

            // GDrive no tiene equivalente porque usa -> startActivityForResult() con seleccion de cuenta
        }
    }



    /**
     * Creates a fresh OAuth2 credential on each call. With no stored account it launches the
     * account chooser under request 1041 and returns false, leaving the transfer to
     * onActivityResult. With an account it selects it, builds the Drive service and returns true.
     */
    private boolean openGDriveConnection() {
        // Init GDrive login
        String gdrivePref = AppConfig.getGDriveUser(getActivity());

        // Google Accounts
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity(), Arrays.asList(DRIVE_SCOPES));

        // Set the access token. This will be used to access your GDrive data.
        if (gdrivePref == null) {
            // The chooser result comes back through onActivityResult with request code 1041.
            startActivityForResult(mCredential.newChooseAccountIntent(), 1041);
            return false;
        }
        else {
            mCredential.setSelectedAccountName(gdrivePref);
            mService = GDriveFragmentHelper.getDriveService(mCredential);
            return true;
        }
    }


    // ------------------------------------------------------------------------
    // Asynchronous Tasks
    // ------------------------------------------------------------------------


    public static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
        /**
         * Holds the fragment through a weak reference so the task does not keep a finished
         * fragment alive. A cleared reference makes the work throw inside the try, and the error
         * is only logged.
         */
        WeakReference<CloudMenuFragment> fragRef;
        LoaderAsyncTask(CloudMenuFragment fragment) {
            fragRef = new WeakReference<CloudMenuFragment>(fragment);
        }

        @Override
        protected ArrayList<Card> doInBackground(Void... params) {

            try {
                // Under scoped storage the task makes sure the sys and conf subfolders exist in
                // the app folder, then lists that folder. The legacy branch creates the public
                // "scanpet" directory and lists its files. Both listings are discarded.
                if ( ASFFileHelper.mustUseASF() ) {
                    Context appContext = fragRef.get().getContext();
                    ASFFileHelper.createFolder(appContext, ASFFileHelper.getScanpetFolder(appContext), ASFFileHelper.sysScanpetFolder);
                    ASFFileHelper.createFolder(appContext, ASFFileHelper.getScanpetFolder(appContext), ASFFileHelper.confScanpetFolder);
                    ASFFileHelper.getFiles(appContext, ASFFileHelper.getScanpetFolder(appContext));
                }
                else {
                    ExternalStoragePublicData.createDirectory("scanpet");
                    ExternalStoragePublicData.getFilesInPath("scanpet", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns null in every case; the ArrayList<Card> result type carries no data.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Card> result) {
            // Unlocks the UI even when the folder work failed. If the fragment is already gone,
            // the resulting exception is ignored.
            try { fragRef.get().unLockUI(); } catch (Exception e) {}
        }
    }

    /**
     * Runs one cloud operation with the parameters (file name, photo mode, operation code). It
     * returns the helper's message string, or null after an exception or for an unknown code.
     */
    public static class CloudAsyncTask extends AsyncTask<String, Void, String> {
        Context appContext;
        WeakReference<CloudMenuFragment> fragRef;

        CloudAsyncTask(Context context, CloudMenuFragment fragment) {
            appContext = context;
            fragRef = new WeakReference<CloudMenuFragment>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {

            String uploadResult = null;
            String theFileName = params[0];
            // Turns the decimal strings built by processCloudAsync back into ints. theMode is used
            // only by the two upload branches.
            int theMode = new Integer(params[1]);

            int theOperation = new Integer(params[2]);

            try {
                // Init
                fragRef.get().uploadingDropbox = false;
                fragRef.get().downloadingDropbox = false;
                fragRef.get().uploadingGDrive = false;
                fragRef.get().downloadingGDrive = false;

                // Dropbox Upload
                if ( theOperation == fragRef.get().UPLOAD_DROPBOX ) {
                    // Each helper receives the application context and the Dropbox client or Drive
                    // service prepared by processCloudAsync on the UI thread.
                    uploadResult = DropboxHelperV2.uploadFileAndPhotos(appContext, fragRef.get().dropboxClient, theFileName, theMode, null);
                }
                else {
                    // Dropbox Download
                    if ( theOperation == fragRef.get().DOWNLOAD_DROPBOX) {
                        uploadResult = DropboxHelperV2.downloadFileAndPhotos(appContext, fragRef.get().dropboxClient, theFileName, fragRef.get().donwloadPhotos, null);
                    }
                    else {
                        // Google Drive Upload
                        if ( theOperation == fragRef.get().UPLOAD_GDRIVE ) {
                            // The Drive helpers also receive the fragment itself along with its
                            // service.
                            uploadResult = GDriveFragmentHelper.uploadFileAndPhotos(appContext, fragRef.get(), fragRef.get().mService, theFileName, theMode);
                        }
                        else {
                            // Google Drive Download
                            if ( theOperation == fragRef.get().DOWNLOAD_GDRIVE) {
                                uploadResult = GDriveFragmentHelper.downloadFileAndPhotos(appContext, fragRef.get(), fragRef.get().mService, theFileName, fragRef.get().donwloadPhotos);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from a cleared fragment reference, leaves
                // uploadResult null. A null result shows no toast and keeps pendingFileName.
                e.printStackTrace();
            }


            return uploadResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlocks the UI first, then shows the result as a styled info toast. If the fragment
            // or activity is gone, the catch falls back to a plain short toast on the application
            // context.
            try { fragRef.get().unLockUI(); } catch (Exception e) {}

            try {
                LayoutInflater inflater = fragRef.get().getActivity().getLayoutInflater();
                if ( result != null ) ToastTools.showInfoToast( fragRef.get().getActivity(), result );
            } catch (Exception e) {

                if ( result != null ) {
                    Toast toast = Toast.makeText(appContext, result, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            // Olvidar el fichero pendiente salvo que falte iniciar sesion
            try {
                // pendingFileName is kept when the result equals the please-log-in message, so the
                // same file can be sent again after login; any other non-null result ends the
                // request. A null result also keeps it.
                if ( result != null ) {
                    if ( ! result.equals(appContext.getResources().getString(R.string.cloud_please_log_before)) ) {
                        fragRef.get().pendingFileName = null;
                    }
                }
            } catch (Exception e) {

                // If reading the string resource failed, the name is still cleared as long as the
                // fragment is reachable.
                try {
                    fragRef.get().pendingFileName = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }




    // ------------------------------------------------------------------------------------
    // CLASES
    // ------------------------------------------------------------------------------------


    // Carta del Email
    public static class EmailCard extends Card {
        // Elementos propios
        public String titulo;
        public String texto;
        public int imagen;

        /**
         * Uses the cloud header layout as the whole card body; setupInnerViewElements fills in the
         * mail title and the send icon.
         */
        public EmailCard(Context context) {
            super(context, R.layout.card_scanpet_cloud_header);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            try {
                TextView titleTextView = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
                titleTextView.setText(getContext().getResources().getString(R.string.mail));
                try {
                    // Forces the title onto one line at 24sp. Styling errors are logged in their
                    // own try, so the icon below is still set.
                    titleTextView.setSingleLine(true);
                    titleTextView.setMaxLines(1);
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ImageView imageTextView = ((ImageView) view.findViewById(R.id.cloud_type));
                imageTextView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.sendpet));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // Carta del GDrive
    public static class GDriveCard extends CardWithList {
        /**
         * Weak reference to the menu fragment, passed to each row so row clicks can reach the gate
         * methods without the card keeping the fragment alive.
         */
        WeakReference<CloudMenuFragment> fragRef;

        public GDriveCard(Context context, CloudMenuFragment frag) {
            super(context);
            fragRef = new WeakReference<CloudMenuFragment>(frag);
        }

        /**
         * An anonymous header subclass runs the default setup, then sets the Drive title and icon
         * in the shared header layout.
         */
        @Override
        protected CardHeader initCardHeader()
        {
            // Add Header
            CardHeader header = new CardHeader(getContext(), R.layout.card_scanpet_cloud_header) {
                @Override
                public void setupInnerViewElements(ViewGroup parent, View view) {
                    super.setupInnerViewElements(parent, view);

                    try {
                        TextView titleTextView = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
                        titleTextView.setText(getContext().getResources().getString(R.string.gdrive));
                        ImageView imageTextView = ((ImageView) view.findViewById(R.id.cloud_type));
                        imageTextView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.gdrive));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };

            return header;
        }

        /**
         * Swiping is turned off so the card cannot be dismissed from the menu.
         */
        @Override
        protected void initCard()
        {
            // Tarjeta no deslizable
            setSwipeable(false);
        }

        /**
         * Row order matters, because GDriveListObject's click handler switches on position: 0 is
         * upload, 1 download, 2 file list. If a resource lookup fails, the rows added before the
         * failure are still returned.
         */
        @Override
        protected List<ListObject> initChildren() {

            //Prepare the list of objects
            List<ListObject> mObjects = new ArrayList<ListObject>();

            try {
                // Upload
                GDriveListObject lineUpload = new GDriveListObject(this, fragRef);
                lineUpload.mainTitle = getContext().getResources().getString(R.string.gdrive_upload);
                lineUpload.helpTitle = getContext().getResources().getString(R.string.cloud_upload_help);
                lineUpload.icon = R.drawable.ic_cloud_upload_light;
                mObjects.add(lineUpload);

                // Download
                GDriveListObject lineDownload = new GDriveListObject(this, fragRef);
                lineDownload.mainTitle = getContext().getResources().getString(R.string.gdrive_download);
                lineDownload.helpTitle = getContext().getResources().getString(R.string.cloud_download_help);
                lineDownload.icon = R.drawable.ic_cloud_download_light;
                mObjects.add(lineDownload);

                // File manager
                GDriveListObject lineFileList = new GDriveListObject(this, fragRef);
                lineFileList.mainTitle = getContext().getResources().getString(R.string.gdrive_files);
                lineFileList.helpTitle = getContext().getResources().getString(R.string.cloud_files_help);
                lineFileList.icon = R.drawable.ic_file_cloud_light;
                mObjects.add(lineFileList);

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return mObjects;
        }

        /**
         * Fills one row view inflated from getChildLayoutId. The cast assumes every child was
         * created by initChildren.
         */
        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {

            //Setup expanded content
            ImageView icon = (ImageView) convertView.findViewById(R.id.cloud_action_icon);
            TextView mainTitle = (TextView) convertView.findViewById(R.id.cloud_main_title);
            TextView helpTitle = (TextView) convertView.findViewById(R.id.cloud_help_title);

            GDriveListObject GDriveItem = (GDriveListObject) object;
            icon.setImageResource(GDriveItem.icon);
            mainTitle.setText(GDriveItem.mainTitle);
            helpTitle.setText(GDriveItem.helpTitle);

            return convertView;
        }

        @Override
        public int getChildLayoutId()
        {
            // Row layout; it must contain the icon and the two text ids that setupChildView looks
            // up.
            return R.layout.card_scanpet_cloud_itemlist;
        }



        /**
         * Non-static inner class holding one row's icon and texts. It installs the click listener
         * that dispatches to the fragment.
         */
        public class GDriveListObject extends DefaultListObject {
            public int icon;
            public String mainTitle;
            public String helpTitle;
            private WeakReference<CloudMenuFragment> fragRef;

            public GDriveListObject(Card parentCard, WeakReference<CloudMenuFragment> frag) {
                super(parentCard);
                // init runs before fragRef is assigned. This works because the listener only reads
                // fragRef when a row is clicked.
                this.init();
                fragRef = frag;
            }

            private void init() {
                //init listeners
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        try {
                            // Clicks that arrive after the fragment is gone are dropped.
                            if ( fragRef == null ) return;
                            if ( fragRef.get() == null ) return;

                            // Positions follow the order in initChildren; any other position does
                            // nothing, and exceptions from the gates are only logged.
                            switch ( position ) {
                                case 0: // Upload
                                    // Call external methods from main fragment
                                    fragRef.get().gdriveUpload();
                                    break;
                                case 1: // Download
                                    // Call external methods from main fragment
                                    fragRef.get().gdriveDownload();
                                    break;
                                case 2: // File manager
                                    // Call external methods from main fragment
                                    fragRef.get().gdriveFiles();
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }



    // Carta del Dropbox
    public static class DropboxCard extends CardWithList {
        /**
         * Mirrors GDriveCard for Dropbox: same layouts, row order and weak-reference handling, but
         * with the Dropbox title and icon and the Dropbox gate methods.
         */
        WeakReference<CloudMenuFragment> fragRef;

        public DropboxCard(Context context, CloudMenuFragment frag) {
            super(context);
            fragRef = new WeakReference<CloudMenuFragment>(frag);
        }

        @Override
        protected CardHeader initCardHeader()
        {
            // Add Header
            CardHeader header = new CardHeader(getContext(), R.layout.card_scanpet_cloud_header) {
                @Override
                public void setupInnerViewElements(ViewGroup parent, View view) {
                    super.setupInnerViewElements(parent, view);

                    try {
                        TextView titleTextView = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
                        titleTextView.setText(getContext().getResources().getString(R.string.dropbox));
                        ImageView imageTextView = ((ImageView) view.findViewById(R.id.cloud_type));
                        imageTextView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.dropbox));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };

            return header;
        }

        @Override
        protected void initCard()
        {
            // Tarjeta no deslizable
            setSwipeable(false);
        }

        /**
         * Upload, download and file list at positions 0, 1 and 2, matching the switch in
         * DropboxListObject.
         */
        @Override
        protected List<ListObject> initChildren() {

            //Prepare the list of objects
            List<ListObject> mObjects = new ArrayList<ListObject>();

            try {
                // Upload
                DropboxListObject lineUpload = new DropboxListObject(this, fragRef);
                lineUpload.mainTitle = getContext().getResources().getString(R.string.dropbox_upload);
                lineUpload.helpTitle = getContext().getResources().getString(R.string.cloud_upload_help);
                lineUpload.icon = R.drawable.ic_cloud_upload_light;
                mObjects.add(lineUpload);

                // Download
                DropboxListObject lineDownload = new DropboxListObject(this, fragRef);
                lineDownload.mainTitle = getContext().getResources().getString(R.string.dropbox_download);
                lineDownload.helpTitle = getContext().getResources().getString(R.string.cloud_download_help);
                lineDownload.icon = R.drawable.ic_cloud_download_light;
                mObjects.add(lineDownload);

                // File manager
                DropboxListObject lineFileList = new DropboxListObject(this, fragRef);
                lineFileList.mainTitle = getContext().getResources().getString(R.string.dropbox_files);
                lineFileList.helpTitle = getContext().getResources().getString(R.string.cloud_files_help);
                lineFileList.icon = R.drawable.ic_file_cloud_light;
                mObjects.add(lineFileList);

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return mObjects;
        }

        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {

            //Setup expanded content
            ImageView icon = (ImageView) convertView.findViewById(R.id.cloud_action_icon);
            TextView mainTitle = (TextView) convertView.findViewById(R.id.cloud_main_title);
            TextView helpTitle = (TextView) convertView.findViewById(R.id.cloud_help_title);

            DropboxListObject dropboxItem = (DropboxListObject) object;
            icon.setImageResource(dropboxItem.icon);
            mainTitle.setText(dropboxItem.mainTitle);
            helpTitle.setText(dropboxItem.helpTitle);

            return convertView;
        }

        @Override
        public int getChildLayoutId()
        {
            return R.layout.card_scanpet_cloud_itemlist;
        }



        public class DropboxListObject extends DefaultListObject {
            public int icon;
            public String mainTitle;
            public String helpTitle;
            private WeakReference<CloudMenuFragment> fragRef;

            public DropboxListObject(Card parentCard, WeakReference<CloudMenuFragment> frag) {
                super(parentCard);
                // As in GDriveListObject, the listener is installed before fragRef is set and
                // reads it only at click time.
                this.init();
                fragRef = frag;
            }

            private void init() {
                //init listeners
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        try {
                            if ( fragRef == null ) return;
                            if ( fragRef.get() == null ) return;

                            // Position 0 calls dropboxUpload, 1 calls dropboxDownload and 2 calls
                            // dropboxFiles; each begins with that action's password gate.
                            switch ( position ) {
                                case 0: // Upload
                                    // Call external methods from main fragment
                                    fragRef.get().dropboxUpload();
                                    break;
                                case 1: // Download
                                    // Call external methods from main fragment
                                    fragRef.get().dropboxDownload();
                                    break;
                                case 2: // File manager
                                    // Call external methods from main fragment
                                    fragRef.get().dropboxFiles();
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }


}
