package com.zalnerio.xscanpet;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessage3Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextRenameFile2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncCloud;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncDeleteUnchangedRows;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncExportTXT;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSetTemplate;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSwitchExcelFormat;
import com.zalnerio.xscanpet.cloud.DropboxFileFragment;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFileFragment;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fragment listing the files of the scanpet folder
 */

public class FileFragment extends CursorCardsListFragment implements OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks {
	
		/**
		 * Back-stack name used when this list is replaced by another screen.
		 */
		public static final String FRAGMENT_TAG = "FileFragment";

	private static final int MY_LOADER = 1;

	/**
	 * Files found in the scanpet folder
	 */
	ArrayList<String> listaFicheros = null;
	private final boolean debug = false;
	
	// Root view
	View root;
	
	// Popupmenu
	CardPopupMenu popupmenu;
	MyFileCardVO popupmenuCard;

	// Popupmenu action ids
	private final int ACTION_DELETE = 1;
	private final int ACTION_RENAME = 2;
	private final int ACTION_EMAIL = 3;
	private final int ACTION_EXTERNAL = 4;

	private final int ACTION_DROPBOX_UPLOAD = 5; 
	private final int ACTION_DROPBOX_DOWNLOAD = 6;

	private final int ACTION_GDRIVE_UPLOAD = 7;
	private final int ACTION_GDRIVE_DOWNLOAD = 8;

	private final int ACTION_SET_TEMPLATE = 9;
	private final int ACTION_SET_OUTPUT = 10;
	
	private final int ACTION_DELETE_UNCHANGED = 11;
	
	private final int ACTION_EXPORT_TXT = 12;
	
	private final int ACTION_SWITCH_XLS_XLSX = 13;
	
	
	//Custom dialogs tag
	private final String DIALOG_DELETE_RECORD    = "DIALOG_DELETE_RECORD";
	private final String DIALOG_HELP = "DIALOG_HELP";
	private final String DIALOG_ADD_RECORD = "DIALOG_ADD_RECORD";
	private final String DIALOG_RENAME_RECORD = "DIALOG_RENAME_RECORD";
	private final String DIALOG_LOAD_FILE = "DIALOG_EDIT_FILE";
	private final String DIALOG_DROPBOX_UPLOAD = "DIALOG_DROPBOX_UPLOAD";
	private final String DIALOG_DELETE_UNCHAGED_ROWS = "DIALOG_DELETE_UNCHAGED_ROWS";
	private final String DIALOG_GDRIVE_UPLOAD = "DIALOG_GDRIVE_UPLOAD";
	private final String DIALOG_GDRIVE_DOWNLOAD = "DIALOG_GDRIVE_DOWNLOAD";
	private final String DIALOG_GDRIVE_FILELIST = "DIALOG_GDRIVE_FILELIST";
	private final String DIALOG_SWITCH_XLS_XLSX = "DIALOG_SWITCH_XLS_XLSX";
	
	CardArrayAdapter mAdapter;
	CardListView mListView;

	// Dropbox stuff
	private DbxClientV2 dropboxClient;
	String pendingFileName;
	int pendingFilaInicial, pendingFilaFinal;
	/**
	 * The cloud type is passed to the worker and compared in processCloudAsync; Dropbox is 1 and
	 * Google Drive is 2.
	 */
	public static final int UPLOAD_DROPBOX = 1;
	/**
	 * Static, so the pending upload state survives the fragment being recreated; it is also saved
	 * in the bundle.
	 */
	public static boolean uploadingDropbox = false;
	public static boolean uploadingDropboxFirstTime = false;
	
	// Google Drive stuffs
	public static final int UPLOAD_GDRIVE = 2;
	public static boolean uploadingGDrive = false;
	/**
	 * Request codes matched in onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1041;
	static final int REQUEST_AUTHORIZATION = 1042;
	
	/**
	 * This scope limits the app to Drive files it created or that the user opened with it.
	 */
	private static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file"};
    private GoogleAccountCredential mCredential;
	private Drive mService = null;
	private String mAccountName = null;

	// specify upload of photos
	int uploadPhotos;
	
	// Downloads passwords
	boolean pwd1Lock = false;
	boolean pwd2Lock = false;
	boolean pwd3Lock = false;
	
	//Permissions related
	private CustomDialog permissionsWarningDialog = null;
	private String permissionsPendingAction = null;
	private int countPermissionsAsks = 0;

	// Background processes
	private FileFragmentAsyncCloud fragmentAsyncCloud;
	private FileFragmentAsyncSetTemplate fragmentAsyncSetTemplate;
	private FileFragmentAsyncExportTXT fragmentAsyncExportTXT;
	private FileFragmentAsyncDeleteUnchangedRows fragmentAsyncDeleteUnchangedRows;
	private FileFragmentAsyncSwitchExcelFormat fragmentAsyncSwitchExcelFormat;
	
	//Cancel button
	FloatingActionButton cancelButton;

	// Set when onActivityCreated has handled the list load, so the following onResume skips it
	private boolean listLoadedOnCreate = false;

	/**
	 * The base class toggles this container against the progress container.
	 */
	@Override
	public void setListContainer(View root) {
		mListContainer = root.findViewById(R.id.listContainer_file_activity);
	}

	@Override
	public void setProgressContainer(View root) {
		mProgressContainer = root.findViewById(R.id.progressContainer_file_activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.file_activity, container, false);
		
		// Set the progress bar and list containers
		onCreateView(root);
		
		// initialize the list view
		mListView = (CardListView) root.findViewById(R.id.lista_items);

		mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());

		//cancel button
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		
		//Handle background processes
		FragmentManager fm = getFragmentManager();
		// The background workers are UI-less fragments kept in the FragmentManager under fixed
		// tags. Looking them up first lets a task that was already running survive the view being
		// recreated. A new worker is created only when the tag is missing, and its "ID" argument
		// must equal the tag.
		fragmentAsyncCloud = (FileFragmentAsyncCloud) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncCloud");
		if (fragmentAsyncCloud == null) {
			fragmentAsyncCloud = new FileFragmentAsyncCloud();
			Bundle args = new Bundle();   
			args.putString("ID", "FRAGMENT_FileFragmentAsyncCloud");
			fragmentAsyncCloud.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncCloud, "FRAGMENT_FileFragmentAsyncCloud").commit();

		}
		fragmentAsyncExportTXT = (FileFragmentAsyncExportTXT) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncExportTXT");
		if (fragmentAsyncExportTXT == null) {
			fragmentAsyncExportTXT = new FileFragmentAsyncExportTXT();
			Bundle args = new Bundle();   
			args.putString("ID", "FRAGMENT_FileFragmentAsyncExportTXT");
			fragmentAsyncExportTXT.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncExportTXT, "FRAGMENT_FileFragmentAsyncExportTXT").commit();

		}
		fragmentAsyncSetTemplate = (FileFragmentAsyncSetTemplate) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSetTemplate");
		if (fragmentAsyncSetTemplate == null) {
			fragmentAsyncSetTemplate = new FileFragmentAsyncSetTemplate();
			Bundle args = new Bundle();   
			args.putString("ID", "FRAGMENT_FileFragmentAsyncSetTemplate");
			fragmentAsyncSetTemplate.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncSetTemplate, "FRAGMENT_FileFragmentAsyncSetTemplate").commit();

		}

		fragmentAsyncDeleteUnchangedRows = (FileFragmentAsyncDeleteUnchangedRows) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncDeleteUnchangedRows");
		if (fragmentAsyncDeleteUnchangedRows == null) {
			fragmentAsyncDeleteUnchangedRows = new FileFragmentAsyncDeleteUnchangedRows();
			Bundle args = new Bundle();   
			args.putString("ID", "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows");
			fragmentAsyncDeleteUnchangedRows.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncDeleteUnchangedRows, "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows").commit();

		}

		fragmentAsyncSwitchExcelFormat = (FileFragmentAsyncSwitchExcelFormat) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
		if (fragmentAsyncSwitchExcelFormat == null) {
			fragmentAsyncSwitchExcelFormat = new FileFragmentAsyncSwitchExcelFormat();
			Bundle args = new Bundle();   
			args.putString("ID", "FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
			fragmentAsyncSwitchExcelFormat.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncSwitchExcelFormat, "FRAGMENT_FileFragmentAsyncSwitchExcelFormat").commit();

		}
		
		// This runs before onActivityCreated, so after recreation the saved count restored there
		// overrides this reset.
		countPermissionsAsks = 0;
		
		return root;

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cloud_download_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Si se está procesando, no hacer caso
		if (mProgressContainer.getVisibility()==View.VISIBLE)
			return true;
		
		switch (item.getItemId()) {
			case R.id.download_dropbox:
				dropboxDownload();
				return true;
			case R.id.download_gdrive:
				GDriveDownload();
				return true;
			case R.id.helppet:
				showHelp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		//Save some elements
		try {
			// Primitives are stored boxed, and onActivityCreated reads them back with casts to
			// Boolean and Integer, so the keys and types here must match those casts.
			bundle.putSerializable("popupmenuCard", popupmenuCard);
			bundle.putSerializable("pendingFileName", pendingFileName);
			bundle.putSerializable("uploadingDropbox", uploadingDropbox);
			bundle.putSerializable("uploadingDropboxFirstTime", uploadingDropboxFirstTime);
			bundle.putSerializable("uploadingGDrive", uploadingGDrive);
			bundle.putSerializable("pendingFilaInicial", pendingFilaInicial);
			bundle.putSerializable("pendingFilaFinal", pendingFilaFinal);
			bundle.putSerializable("uploadPhotos", uploadPhotos);
			bundle.putSerializable("pwd1Lock", pwd1Lock);
			bundle.putSerializable("pwd2Lock", pwd2Lock);
			bundle.putSerializable("pwd3Lock", pwd3Lock);
			bundle.putSerializable("permissionsPendingAction", permissionsPendingAction);
			bundle.putSerializable("countPermissionsAsks", countPermissionsAsks);
		} catch (Exception e) {
			e.printStackTrace();				
		}

	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Purchases and ticks are read on a background thread because they come from disk.
		syncPurchaseFromDisk(getActivity().getBaseContext());

		// Popup menu
		popupmenu = new CardPopupMenu(getActivity(), 1);
		
		//Titles of menu option
		String tituloMenu[] = getResources().getStringArray(R.array.file_opc_menu);
		
		CardPopupMenuItem cardPopupMenuItem;

		// Position 1
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_DELETE, tituloMenu[0], getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 2
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_RENAME, tituloMenu[1], getResources().getDrawable(R.drawable.ic_border_color));
		popupmenu.addActionItem(cardPopupMenuItem);
		
		// Position 3
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_SET_TEMPLATE, tituloMenu[2], getResources().getDrawable(R.drawable.ic_clipboard_text_dark));
		popupmenu.addActionItem(cardPopupMenuItem);
		
		// Position 4
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_SET_OUTPUT, tituloMenu[3], getResources().getDrawable(R.drawable.ic_file_document_light));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 5
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_EMAIL, tituloMenu[4], getResources().getDrawable(R.drawable.ic_email_outline_dark));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 6
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_DELETE_UNCHANGED, tituloMenu[5], getResources().getDrawable(R.drawable.ic_filter_remove));
		popupmenu.addActionItem(cardPopupMenuItem);
		
		// Position 7
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_EXPORT_TXT, tituloMenu[6], getResources().getDrawable(R.drawable.ic_logout));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 8
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_EXTERNAL, tituloMenu[7], getResources().getDrawable(R.drawable.ic_share_variant));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 9
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_DROPBOX_UPLOAD, tituloMenu[8], getResources().getDrawable(R.drawable.ic_dropbox));
		popupmenu.addActionItem(cardPopupMenuItem);

		// Position 10
		cardPopupMenuItem = new CardPopupMenuItem(ACTION_GDRIVE_UPLOAD, tituloMenu[9], getResources().getDrawable(R.drawable.ic_google_drive));
		popupmenu.addActionItem(cardPopupMenuItem);
		
		// Position 11 (if exists only)
		try {
			cardPopupMenuItem = new CardPopupMenuItem(ACTION_SWITCH_XLS_XLSX, tituloMenu[10], getResources().getDrawable(R.drawable.ic_file_export));
			popupmenu.addActionItem(cardPopupMenuItem);			
		} catch (Resources.NotFoundException e) {}

		
		popupmenu.setOnActionItemClickListener(popupmenuListener);

		// This must run after the popup menu is built: popupmenuCard refers to a card the menu
		// will act on.
		if (savedInstanceState != null) {
			// Restore the elements stored in the saved instance
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
			pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
			uploadingDropboxFirstTime = (Boolean) savedInstanceState.getSerializable("uploadingDropboxFirstTime");
			uploadingDropbox = (Boolean) savedInstanceState.getSerializable("uploadingDropbox");
			uploadingGDrive = (Boolean) savedInstanceState.getSerializable("uploadingGDrive");
			pendingFilaInicial = (Integer) savedInstanceState.getSerializable("pendingFilaInicial");
			pendingFilaFinal = (Integer) savedInstanceState.getSerializable("pendingFilaFinal");
			uploadPhotos = (Integer) savedInstanceState.getSerializable("uploadPhotos");
			pwd1Lock = (Boolean) savedInstanceState.getSerializable("pwd1Lock");
			pwd2Lock = (Boolean) savedInstanceState.getSerializable("pwd2Lock");
			pwd3Lock = (Boolean) savedInstanceState.getSerializable("pwd3Lock");
			permissionsPendingAction  = (String) savedInstanceState.getSerializable("permissionsPendingAction");
			countPermissionsAsks  = (Integer) savedInstanceState.getSerializable("countPermissionsAsks");			
		}
		
		// A negative result ends the activity.
		if (Ads.checkPurchaseActivity(getActivity())<0)
			getActivity().finish();
		
		// While any worker is still running, the UI stays locked and the list is not loaded here.
		// The worker's post-process refreshes the list when it finishes.
		boolean isLoading = isAnyWorkerRunning();
		if (isLoading)
			lockUI();
		listLoadedOnCreate = true;
		//Load the file list if there is no background process running
		if (!isLoading)
			printItemList();				
		
		//Refresh purchases and increment ticks
		asyncIncTicks();
		
	}
	
	
	private void syncPurchaseFromDisk(Context context) {
			// Use ExecutorService for thread pooling
			ExecutorService executor = Executors.newSingleThreadExecutor();
			// Main (UI) thread handler
			final Handler handler = new Handler(Looper.getMainLooper());
			final Context ctx = context;
			// Perform the sync on a background thread
			executor.execute(new Runnable() {
				// Heavy background work
				@Override
				public void run() {
					InAppConfig.getFullPurchasedAppWithDisk(ctx);
					Ads.syncTicks(ctx);
					// The UI callback is empty; the work is only the disk sync.
					handler.post(new Runnable() {
						@Override
				        public void run() {
							//nothing to display
						}
					});
				}
			});
			executor.shutdown();
		}
	
	
	/**
	 * Print the item list by loading the files asynchronously
	 */
	private void printItemList() {
		// The UI is locked before the load; LoaderAsyncTask unlocks it only when a list comes
		// back.
		lockUI();

		// Asynchronously updating adapter
		LoaderAsyncTask loaderAsyncTask = new LoaderAsyncTask(this);

		loaderAsyncTask.execute();

	}

	/**
	 * Whether any background worker is still running
	 */
	private boolean isAnyWorkerRunning() {
		return (fragmentAsyncExportTXT != null && fragmentAsyncExportTXT.getIsRunning())
				|| (fragmentAsyncSetTemplate != null && fragmentAsyncSetTemplate.getIsRunning())
				|| (fragmentAsyncCloud != null && fragmentAsyncCloud.getIsRunning())
				|| (fragmentAsyncDeleteUnchangedRows != null && fragmentAsyncDeleteUnchangedRows.getIsRunning())
				|| (fragmentAsyncSwitchExcelFormat != null && fragmentAsyncSwitchExcelFormat.getIsRunning());
	}

	@Override
	public void onDestroy() {
		popupmenu = null;
		popupmenuCard = null;

		super.onDestroy();
	
	}
	
	
	/**
	 * Refresca las compras y los ticks desde disco e incrementa los ticks en segundo plano
	 * Utilizando la funcionalidad de android ExecutorService y Handlers
	 */
	public void asyncIncTicks() {
			final Context ctx = getActivity().getBaseContext();
			// Use ExecutorService for thread pooling
			ExecutorService executor = Executors.newSingleThreadExecutor();

			// Main (UI) thread handler
			final Handler handler = new Handler(Looper.getMainLooper());

			// Perform the task on a background thread
			executor.execute(new Runnable() {
				// Heavy background work
				@Override
				public void run() {
		  			//Refresco las compras con disco (no con internet)
					InAppConfig.getFullPurchasedAppWithDisk(ctx);
					// Refresco ticks con disco
					Ads.syncTicks(ctx);
					// Luego incremento el contador
					Ads.incTicks(ctx);
					handler.post(new Runnable() {
						@Override
				        public void run() {
							// nothing yet
						}
					});
				}
			});
			executor.shutdown();
		}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		//Apago GPS para ahorrar batería
		GPSToolsV4.gpsEnd(getActivity(), getContext());
		
		setActivityTitle();
		
		//Checks if external storage is available and RW
		if (ASFFileHelper.mustUseASF()) {
			if (!ASFFileHelper.isScanpetFolderGranted(getActivity().getApplicationContext())) {
				// Scanpet folder not granted: launch the folder wizard
				Intent intent = new Intent(getActivity(),
						ASFFolderWizardStepB.class);
				intent.putExtra("action", 2);
				startActivity(intent);					
			}				
		} else {
			if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
				// External storage is not RW. Should leave the screen.
				toastError(R.string.err_no_directory);
				finishThis();
			}				
		}
    	
		//Locks UI while loading
		lockUI();
		
		//Check if DropBox is logged previously
		if (uploadingDropboxFirstTime) {
			try {
				if (dropboxClient == null) {
					dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
					// If unable to create the client by existing credential 
					if (dropboxClient == null)
						DropboxHelperV2.initAuthentication(getActivity());					
				}
				if (dropboxClient != null) {
				    try {
						if (uploadingDropbox)
							// Dropbox uploads 
							processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
				    } catch (IllegalStateException ise) {
				    	toastError(R.string.dropbox_link_ko);
				    	finishThis();
				    }
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Reload the file list unless it was just loaded or a background process is running
		if (listLoadedOnCreate)
			listLoadedOnCreate = false;
		else if (!isAnyWorkerRunning())
			new LoaderAsyncTask(this).execute();
		
	}

	//NAVIGATIONDRAWER PART
    private void setActivityTitle() {
    	try {
    		((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.file_title));
    		((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4, true);
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionBar.setIcon(R.drawable.ic_cellphone_android);
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
           
    }
    
	@Override
	public void onPause() {
		super.onPause();
		//Dismiss dialog if showing
		try {
			if (permissionsWarningDialog != null) {
				permissionsWarningDialog.dismiss();
				permissionsWarningDialog = null;
			}
		} catch (Exception e) {}
		
		try {
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			// The default action bar icon is restored when this screen pauses.
			actionBar.setIcon(R.drawable.icon2);
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		try{
			//Dismiss the popup menu
			popupmenu.dismiss();
		} catch (Exception e) {}

		super.onStop();
	}

		
	
	/**
	 * Finish this activity and call the main activity
	 */
	private final void finishThis() {
		// The flag is reset before leaving so the next screen can show its system dialogs and
		// start authentication.
		PermissionsHelper.resetIsAndroiddialogShowing();
		
		try {
			getActivity().finish();
			//leave the user into the main activity
            Intent mainIntent = new Intent(getContext(), XScanPetMainActivity.class);
			// CLEAR_TOP brings an existing main activity forward and drops the activities above
			// it.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			        
            startActivity(mainIntent);

		}
		
		catch (Exception e) {
		}
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch(requestCode) {
        
        // This is the second half of openGDriveConnection. The chosen account is stored so later
        // uploads skip the picker. The upload of pendingFileName then resumes, so that name and
        // uploadPhotos must survive the round trip; they are saved in onSaveInstanceState for that
        // reason.
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == Activity.RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    //Saves the value
            		AppConfig.setGDriveUser(getActivity(), accountName);
                	if (mCredential == null) {
                		mCredential = GoogleAccountCredential.usingOAuth2(
                				getActivity(), 
                				Arrays.asList(DRIVE_SCOPES));
                	}
                    mCredential.setSelectedAccountName(accountName);
                	// Get a Drive service
                	mService = GDriveFragmentHelper.getDriveService(mCredential);
                	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);              	
                }
            }
            break;
        
        // The user answered the Drive consent screen. On consent the same pending upload is
        // retried; otherwise an error is shown and nothing is retried.
        case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                } else {
                	toastError(R.string.gdrive_link_ko);
                }
            break;
        
        } // switch
    }
	
	/**
	 * Lock the screen by display the message container and hide the list
	 * Should be called before any action which may take some time to finish
	 */
	private void lockUI() {
		// The list and cancel button are hidden while work runs, so the user cannot leave
		// mid-operation. Errors are only logged because the views may not exist yet.
		try { 
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlock the screen by displaying the list again
	 * Should be called after any action which may take some time to finish
	 */
	private void unLockUI() {
		try {
			displayList(); 
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);

			} 
		catch (Exception e) {
		e.printStackTrace();
		}
	}
	
	
	/**
	 * Toast a message
	 * @param msg ID of the message
	 */
	private void toastError(int msg) {
		ToastTools.showErrorToast(getActivity(), msg);
	}
	
	private void toastError(String msg) {
		ToastTools.showErrorToast(getActivity(), msg);
	}
	
	private void toastOK(int msg) {
		ToastTools.showStyledToast(getActivity(), msg, 1, R.drawable.ic_action_accept, 1, true);
	}

	private void toastOK(String msg) {
		ToastTools.showStyledToast(getActivity(), msg, 1, R.drawable.ic_action_accept, 1, true);
	}
	
	
	/**
	 * Update the adapter with a new list (which created on Async thread)
	 * @param list: new adapter list
	 */
	private void updateAdapter(ArrayList<Card> list) {
		// A null list leaves the current cards untouched.
		if (list != null) {
			mAdapter.clear();
			mAdapter.addAll(list);
			mListView.setAdapter(mAdapter);
		}
	}
    
    /**
     * Returns true when there is no progress container, and false while the progress view is
     * visible. Otherwise it leaves the screen and returns true.
     */
    @Override
    public boolean onBackPressed() {
    	//antes de finalizar, procesa el botón
    	if (mProgressContainer == null) {
    		return true;
    	} else if (mProgressContainer.getVisibility() == View.VISIBLE) {
			return false;
		} else {
			PermissionsHelper.resetIsAndroiddialogShowing();

    		finishThis();	
			return true;			
		}
    }
	
	
	/**
	 * Asynchronously loads the items and create cards
	 */
	static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
		WeakReference<FileFragment> fragRef;
		
		LoaderAsyncTask(FileFragment fragment) {
			fragRef = new WeakReference<FileFragment>(fragment);
		}
		
		@Override
		protected ArrayList<Card> doInBackground(Void... params) {
			
			MyCard card;
			ArrayList<Card> cards = new ArrayList<Card>();
			
			try {
				if (ASFFileHelper.mustUseASF()) {
					// Storage Access Framework folder when required, otherwise the legacy public
					// "scanpet" directory.
					Context ctx = fragRef.get().getActivity().getApplicationContext();
					fragRef.get().listaFicheros = ASFFileHelper.getFilesInPath(
							ctx, 
							ASFFileHelper.getScanpetFolder(ctx),
							true);
				} 
				else  {
					// Recreates directory in case it was deleted
					ExternalStoragePublicData.createDirectory("scanpet");
					fragRef.get().listaFicheros = ExternalStoragePublicData.getFilesInPath("scanpet", true);
				}
				
				if (fragRef.get().listaFicheros != null) {
					// Natural String order, so "B.xls" sorts before "a.xls".
					Collections.sort(fragRef.get().listaFicheros);
	
					//Nombre del fichero plantilla y fichero salida a resaltar
					String fichPlant = AppConfig.getFichPlantilla(fragRef.get().getActivity());
					String fichOut = AppConfig.getFichActual(fragRef.get().getActivity());
		
					ListIterator<String> iterator=fragRef.get().listaFicheros.listIterator();
					// Ids follow the sorted order, starting at 0.
					int id = 0;
					while( iterator.hasNext() )
					{
						String actualFile = (String) iterator.next();
						try {
							card = new MyCard(fragRef.get().getActivity());	
							card.vo.id = id++;
							card.vo.mainTitle = actualFile;
							// The template test comes first, so a file that is both template and
							// output file is shown as the template (tipo 2).
							if (actualFile.equals(fichPlant)) {
								//Si es el fichero plantilla seleccionado
								card.vo.tipo = 2;	
								card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
							}
							else if (actualFile.equals(fichOut)) {
								//Si es el fichero salida
								card.vo.tipo = 1;	
								card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
							}
							else {
								//Si es normal
								card.vo.tipo = 0;
								card.vo.resourceIdThumb = R.drawable.ic_file_dark;
							}
							
							card.setOnClickListener(new Card.OnCardClickListener() {
								@Override
								public void onClick(Card card, View view) {
									// Open the file
									try {
										// The fragment is looked up in content_frame at click time
										// rather than captured from the task, so the click works
										// on the current instance after recreation. If another
										// fragment occupies the frame, the cast fails and the
										// exception is only logged.
										FileFragment actFrag = (FileFragment) ((Activity) (view.getContext())).getFragmentManager()
									         .findFragmentById(R.id.content_frame);
										if (actFrag != null) {
											actFrag.editFile(((MyCard) card).vo.mainTitle);
										}
										
									} catch (Exception e) {
										e.printStackTrace();
									}							
								}
							});
		
							card.setOnLongClickListener(new Card.OnLongCardClickListener() {
								@Override
								public boolean onLongClick(Card card, View view) {
									
									try {
										// show menu
										FileFragment actFrag = (FileFragment) ((Activity) (view.getContext())).getFragmentManager()
										         .findFragmentById(R.id.content_frame);
										if (actFrag != null) {
											actFrag.popupmenuCard = ((MyCard) card).vo;
											actFrag.popupmenu.show(view);
										}
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									return true;
								}
							});
							cards.add(card);					
						} catch (Exception e) {
						}
						
					}
				} else {
						// A null list is treated as no folder available, and onPostExecute closes
						// the activity.
						cards = null;
				}
			} catch (Exception e) {
				cards = null;	
			}
			return cards;
		}
		
		private void createPopupMenu(Card card, View view) {
			// show menu
			FileFragment actFrag = (FileFragment) ((Activity) (view.getContext())).getFragmentManager()
			         .findFragmentById(R.id.content_frame);
			if (actFrag != null) {
				//shared between cards in order to save memory and deallocate views
				if (card != null)
					actFrag.popupmenuCard = ((MyCard) card).vo;
				else
					actFrag.popupmenuCard = null;
				actFrag.popupmenu.show(view);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Card> result) {
			try {
				// A null result means the folder could not be listed, and the activity is closed.
				if (result != null) {
					fragRef.get().updateAdapter(result);
					fragRef.get().unLockUI();
				} else {
					//No DIRECTORY AVAILABLE
					fragRef.get().toastError(R.string.savesettings_no_directory);
					fragRef.get().getActivity().finish();
				}
		
			} catch (Exception e) {
				//No DIRECTORY AVAILABLE
				try {
					fragRef.get().getActivity().finish();
				} catch (Exception e2) {}
			}
			
		}

	}
	
	
	/**
	 * Class for implementing custom card
	 *
	 */
	public static class MyCard extends Card {
		
		/**
		 * Held weakly so a card does not keep its activity alive.
		 */
		WeakReference<Context> ctxRef;
		MyFileCardVO vo;
		
		public MyCard(Context context) {
			super(context, R.layout.card_scanpet_file_inner_layout);
			this.ctxRef = new WeakReference<Context>(context);
			vo = new MyFileCardVO();
		}
		
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view){

			// The context is held weakly, so when it is gone the card is left unbound.
			if (ctxRef == null)
				return;
			
			Context context = ctxRef.get();
			if (context == null)
				return;

			// Definir campos como etiquetas
			LinearLayout inner_title_bar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
			//Main inner
			TextView mainTitleTextView = (TextView) parent.findViewById(R.id.main_inner_title);
			ImageView thumb = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
			
			if (mainTitleTextView != null)
				mainTitleTextView.setText(vo.mainTitle);
			if (thumb != null)
				thumb.setImageDrawable(context.getResources().getDrawable(vo.resourceIdThumb));
			
			// tipo is set by LoaderAsyncTask: 2 template, 1 output file, 0 any other file. Other
			// values keep the layout's default colours.
			switch (vo.tipo) {
			case 2: // template
				mainTitleTextView.setTextColor(context.getResources().getColor(R.color.file_template));
				inner_title_bar.setBackgroundColor(context.getResources().getColor(R.color.file_template_bg));
				break;
			case 1: // output
				mainTitleTextView.setTextColor(context.getResources().getColor(R.color.file_output));
				inner_title_bar.setBackgroundColor(context.getResources().getColor(R.color.file_output_bg));
				break;
			case 0: // normal
				mainTitleTextView.setTextColor(context.getResources().getColor(R.color.file_normal));
				inner_title_bar.setBackgroundColor(context.getResources().getColor(R.color.gray_background));
				break;
			default:
				break;
			}

			// open popup menu 
			ImageView contextual_button = (ImageView) parent.findViewById(R.id.contextual_button);
			// This button sets popupmenuCard to this card before showing the shared menu.
			// popupmenuListener reads popupmenuCard to know which file the action targets.
			contextual_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Show the popup menu for this card
					try {
						FileFragment actFrag = (FileFragment) ((Activity) (v.getContext())).getFragmentManager()
						         .findFragmentById(R.id.content_frame);
						if (actFrag != null) {
							actFrag.popupmenuCard = vo;
							actFrag.popupmenu.show(v);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
	}
	
	/**
	 * Leave this screen unless a process is running
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
    		// Leaving is ignored while a process is running.
    		if (mProgressContainer.getVisibility() != View.VISIBLE)
    			finishThis();
        }
    };
    
	/**
     * Handle click on navigation bar to return to the main screen
     */
	private final View.OnClickListener backButtonListener = new View.OnClickListener() {  
		@Override  
		public void onClick(View v) {   	
			if (mProgressContainer.getVisibility() != View.VISIBLE) {
				PermissionsHelper.resetIsAndroiddialogShowing();
	    		finishThis();
			}
		}  
	};
	
	
	/**
	 * Edit a file
	 * @param fileName: name of the file
	 * Opens the Edit file fragment
	 */
	public void editFile(String fileName) {
		
		try {
			
			// Stored because the confirmation result arrives later in onDialogDone.
			pendingFileName = fileName;
			
			PermissionsHelper.resetIsAndroiddialogShowing();
			
			//Asks for confirmation if the file is not the template neither the active file
			if (!pendingFileName.equals(AppConfig.getFichActual(getActivity())) && !pendingFileName.equals(AppConfig.getFichPlantilla(getActivity()))) {
				// Show a dialog to edit record
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Create the dialog
				CustomDialogMessage2Buttons dialog = 
						CustomDialogMessage2Buttons
							.newInstance (
							R.id.content_frame, 
							R.drawable.dialogbox_shape_rect_material_orange, 
							R.drawable.ic_action_warning,  
							getResources().getString(R.string.editexcel_warning_title), 
							getResources().getString(R.string.editexcel_warning), 
							/***** Line of positive button ****/
							R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
							/**** Line of negative button ****/
							R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null 
							);
		
				//Show the chosen dialog
				dialog.show(ft, DIALOG_LOAD_FILE);
				
			} 
			else {
				editFileAction(pendingFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			finishThis();
		}
	}
		
	/**
	 * Opens the Edit file fragment (accepted confirmation)
	 * @param fileName: name of the file
	 */
	private void  editFileAction(String fileName) {
		
		if (fileName == null) return;
	
		// The barcode is cleared so the filter screen does not start with a previous value.
		AppConfig.barcode = "";
		FilterFragment frag = new FilterFragment();
		Bundle args = new Bundle();
		args.putString("file_to_send", fileName);
		frag.setArguments(args);
		// Added to the back stack under FRAGMENT_TAG so Back returns to this list.
		getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, frag).commit();
		
	}
		
	/**
	 * Exports file to TXT as asynchronous method
	 * @param fileName
	 */
	private void exportTxt(String fileName) {		
		
		// Blank or invalid names are rejected before the worker is started, so the UI is never
		// locked for them.
		if (fileName == null || fileName.trim().equals("") || !BasicStorage.isValidFileName(fileName)) {
			toastError(R.string.error_invalid_filename);
		} else {
			//Start background process
			lockUI();
			fragmentAsyncExportTXT.doAction(fileName);
			
		}
		
	}

	
	/**
	 * Asks before switching from XLS to XLSX or vice versa
	 * @param fileName
	 */
	private void switch_XLS_XLSX(String fileName) {
		
		pendingFileName = fileName;
		String title = getResources().getString(R.string.switch_excel_format);
		String message = getResources().getString(R.string.switch_excel_dialog_text);
		// Ask permission to user
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
		//Creates the dialog
		CustomDialogMessage2Buttons dialog = 
				CustomDialogMessage2Buttons
					.newInstance (
						R.id.content_frame, 
						R.drawable.dialogbox_shape_rect_material_blue, 
						R.drawable.ic_file_export, 
						title,
						message, 
						/*** Formatting of positive button ***/
						R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
						/*** Formatting of negative button ***/
						R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null
				);
		//Show the chosen dialog
		dialog.show(ft, DIALOG_SWITCH_XLS_XLSX);		
	}

	/**
	 * Switch XLS XLSX in a background process
	 * @param fileName
	 */
	private void switch_XLS_XLSX_Action(String fileName) {
		
		if (fileName == null || fileName.trim().equals("") || !BasicStorage.isValidFileName(fileName)) {
			toastError(R.string.error_invalid_filename);
		} else {
			//Launch background process
			lockUI();
			fragmentAsyncSwitchExcelFormat.doAction(fileName);
			
		}
		
	}

	
	/**
	 * Delete unchanged rows (asynchronously) after deploying options
	 * @param fileName
	 */
	private void deleteUnchangedRows(String fileName) {
		
		pendingFileName = fileName;
		
		//S'ha de preguntar a l'usuari
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		//Creates the dialog
		String msg = String.format(getResources().getString(R.string.delete_rows_file), 
				fileName); 

		// Yes, No and Cancel map to value "OK_1", any other value, or cancel in onDialogDone. Only
		// Cancel skips the deletion.
		CustomDialogMessage3Buttons dialog = 
						CustomDialogMessage3Buttons
							.newInstance (
							R.id.content_frame, 
							R.drawable.dialogbox_shape_rect_material_orange, 
							R.drawable.ic_action_warning, 
							getResources().getString(R.string.delete_rows_title),
							msg, 
							/*** Formatting of positive button ***/
							R.drawable.dialogbox_shape_rect_material_green, R.drawable.ic_action_accept, 0, getResources().getString(R.string.button_yes), 
							/*** Formatting of neutral button ***/
							R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_block_helper, 0, getResources().getString(R.string.button_no), 
							/*** Formatting of negative button ***/
							R.drawable.dialogbox_shape_rect_material_red, R.drawable.ic_action_cancel, R.anim.amiwiki_wizard_show, getResources().getString(R.string.button_cancel))
							;

			//Show the chosen dialog
		dialog.show(ft, DIALOG_DELETE_UNCHAGED_ROWS);

	}

	
	/**
	 * Delete all unchanged rows of the file in a background process
	 * (Action)
	 * @param fileName
	 * @param whichPics
	 */
	private void deleteUnchangedRowsAction(String fileName, int whichPics) {
		//Launch background process
		lockUI();
		fragmentAsyncDeleteUnchangedRows.doAction(fileName, whichPics);
	}
	
	
	/**
	 * Asks before deleting a file
	 * @param fileName: name of the file
	 */
	private void borrarFichero(String fileName) {
		//ask before to delete
		pendingFileName = fileName;
		//Show custom dialog
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String msg = String.format(getResources().getString(R.string.delete_file), 
				fileName); 
		String title = getResources().getString(R.string.delete_file_title);
		//Creates the dialog
		CustomDialogMessage2Buttons dialog = 
						CustomDialogMessage2Buttons
							.newInstance (
							R.id.content_frame, 
							R.drawable.dialogbox_shape_rect_material_orange, 
							R.drawable.ic_action_warning,  
							getResources().getString(R.string.delete_file_title), 
							msg, 
							/*** Formatting of positive button ***/
							R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete, R.anim.dialogbox_zoom_blink, null, 
							/*** Formatting of negative button ***/
							R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null
							);
			//Show the chosen dialog
			dialog.show(ft, DIALOG_DELETE_RECORD);
	}
	
	/**
	 *  Delete file
	 *  @param fileName: file name
	 */
	private void borrarFicheroAction (String fileName) {
	
		if (fileName == null) return;
		
		lockUI();
		//borra el fichero asociado
		try {
			if (ASFFileHelper.mustUseASF()) {
				// A null result from the delete counts as failure and skips the photo folder. The
				// photo folder's own result is ignored.
				if (ASFFileHelper.deleteFile(
						getActivity().getApplicationContext(),
						ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), 
						fileName) == null)
					throw new Exception();
				
				ASFFileHelper.deleteFolder(
						getActivity().getApplicationContext(), 
						ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), 
						"PHOTOS_" + fileName);
			}
			else {
				ExternalStoragePublicData.deleteFile("scanpet", fileName);
				//delete photos if exists AS WELL
				try {
					// A file may have no photo folder, so errors here are swallowed.
					ExternalStoragePublicData.deleteDir("scanpet", "PHOTOS_" + fileName);
				} catch (Exception e) {}
			}
			toastOK(String.format(getResources().getString(R.string.delete_file_ok), fileName));
		} catch (Exception e) {
			toastError(String.format(getResources().getString(R.string.err_delete_file), fileName));
		}
		
		//Refresh the File
		//Foreground
		printItemList();
		
	}
	
	/**
     * Make the file the current output file (do Action)
     * @param fileName
     */
    private void hacerFichActual(String fileName) {
    	
    	AppConfig.setFichActual(getActivity(), fileName);
    	//Foreground
    	toastOK(String.format(getResources().getString(R.string.msg_file_actual), fileName));
		
    	//Refresh the File
		//Foreground
		printItemList();
    }
    
    
	/**
     * Make the file the template
     * @param fileName
     */
    private void hacerPlantilla(String fileName) {
    	
    	//Asyncronous part of this operation
		//Foreground
		lockUI();
		
		// The UI stays locked until onPostExecute handles this worker's result.
		fragmentAsyncSetTemplate.doAction(fileName);
    }
    
    
    /**
     * Do post template result
	 * @param context
     * @param fileName
     * @param posIni
     * @param posFin
     * @param hojaDestino
     */
    private void hacerPlantillaPostProcess(Context context, String fileName, int posIni, int posFin, int hojaDestino) {
    	
    	// hojaDestino is the worker's result code: 0 forces an ".xls" ending, 1 an ".xlsx" ending.
    	// The test is case-insensitive, so "stock" with 0 becomes "stock.xls" while "STOCK.XLS" is
    	// left as is.
    	String fileDest = fileName;

    	final int TEMPLATE_HOJA_XLS = 0;
    	
    	//(1) Changing output name if necessary
    	
    	if (hojaDestino == TEMPLATE_HOJA_XLS && !fileDest.trim().toUpperCase().endsWith(".XLS")) {
	  		// Adding .xls to the end of the file
	  		fileDest += ".xls";
	  	}
    	
    	else if (hojaDestino == 1 && !fileDest.trim().toUpperCase().endsWith(".XLSX")) {
	  		// Adding .xlsx to the end of the file
	  		fileDest += ".xlsx";
	  	}
    	
	  	
    	// When the name changes, the file and its "PHOTOS_" folder are renamed together. An
    	// existing file with the new name is backed up first. Settings keyed by the old name are
    	// moved to the new one.
    	if (!fileDest.equals(fileName)) {
	  		//Backups it if alredy exists
	  		BasicStorage.backupFileIfAlreadyExists(context, "scanpet", fileDest);
	  		//Renames current file to new file 
	  		try {
				if (ASFFileHelper.mustUseASF()) {
					ASFFileHelper.renameFile(
							context, 
							ASFFileHelper.getScanpetFolder(context),
							fileName, 
							fileDest);
					ASFFileHelper.renameFile(
							context, 
							ASFFileHelper.getScanpetFolder(context),
							"PHOTOS_" + fileName, 
							"PHOTOS_" + fileDest);
				}
				else {
					ExternalStoragePublicData.renameFile("scanpet", fileName, fileDest);
					//rename file folder for photos
					ExternalStoragePublicData.renameFile("scanpet", "PHOTOS_" + fileName, "PHOTOS_" + fileDest);			
				}
	  			// To permit old names, as Shared Prefs keys
	  			AppConfig.setTemplateOutput(getActivity().getApplicationContext(), fileName, fileDest);
			}catch (Exception e) {
				e.printStackTrace();
				toastError(R.string.error_rename_filename);
				fileDest = fileName;
			}
	    		
	  	}
    	
		// The template keeps the original name when the rename above threw.
		AppConfig.setFichPlantilla(getActivity(), fileDest);
		
		// -1 in either position means the worker suggested no row range, so no question is asked.
		if (posIni != -1 && posFin != -1) {

	  		/******			
			 * 
			 * Preguntamos sobre si quiere establecer posición
			 ******/

	  		pendingFilaInicial = posIni;
	  		pendingFilaFinal = posFin;
			// The dialog callbacks run later and read the pending fields rather than locals, so
			// the renamed file name goes here.
			pendingFileName = fileDest;
	
			//Ask the user whether to use the suggested rows
	    	String msgText = String.format(getResources().getString(R.string.suggest_rows_text), 
	    			pendingFilaInicial , pendingFilaFinal);
	    	String titleText = getResources().getString(R.string.suggest_rows_title); 
	    	String yesText = getResources().getString(R.string.button_yes);
	    	String noText = getResources().getString(R.string.button_no);
	
	    	new AlertDialog.Builder(getActivity())
	    	.setTitle(titleText)
	    	.setMessage(msgText)
	    	.setPositiveButton(yesText, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
	    	        /* User clicked OK so do some stuff */ 
	    			AppConfig.setFilaFin(getActivity(), "" + pendingFilaFinal);		
					AppConfig.setFilaInicio(getActivity(), "" + pendingFilaInicial);		

	    			String msg = String.format(getResources().getString(R.string.msg_file_template), 
	    					pendingFileName);

	    			//Foreground
	    			toastOK(msg);

	    			printItemList();

			  		}
	    	})
	    	.setNegativeButton(noText, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
	    	        /* User clicked Cancel */
	    			String msg = String.format(getResources().getString(R.string.msg_file_template), 
	    					pendingFileName);
	    			toastOK(msg);
	
	    			printItemList();
			  		}
	    	})
	    	.show();


		} else {
			String msg = String.format(getResources().getString(R.string.msg_file_template), 
					fileDest);
			//Foreground
			toastOK(msg);

			printItemList();		
		}
		
		
    }
    
    
	/**
     * send email with the specified file as attachment
     * @param fileName
     * Opens the Send email fragment
     */
    private void enviarCorreo(String fileName) {
    	
    	if (fileName == null) return;
    	
		EmailFragment frag = new EmailFragment();
		Bundle args = new Bundle();
		args.putString("file_to_send", fileName);
		frag.setArguments(args);
		getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, frag).commit();
		
    }

    /**
     * Open the file with an external application
     * @param fileName
     */
    private void enviarExterno(String fileName) {
    	try {
			if (ASFFileHelper.mustUseASF()) {
				ASFFileHelper.ASFFile file = ASFFileHelper.findFile(
						getActivity().getApplicationContext(), 
						ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), 
						fileName);
				if (file != null && file.fileUri != null) {
					IntentsTools.editFile(getActivity(), file);
				}
			} else {
				IntentsTools.editFile(
					getActivity(), 
					ExternalStoragePublicData.getFileName("scanpet", fileName));
			}    	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	/**
     * Change file name
     * @param fileName
     * Opens a dialog to assign the new file name
     */
    private void cambiarNombre(String fileName) {
    	
      //ask before renaming
        pendingFileName = fileName;
    	//Show custom dialog
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String msg = String.format(getResources().getString(R.string.rename_file), 
               fileName); 
        String title = getResources().getString(R.string.rename_file_title);

        // get names by splitting
        
        String secondCol;
        String firstCol = "";
        String extension;
        
        try {
	        // For a split of {"stock", "xls"}, the dialog gets "stock" and ".xls". If the split
	        // throws, the extension box is left empty.
	        String fileNameSplitted[] = BasicStorage.getFileNameSplitted(fileName); 
	        firstCol = fileNameSplitted[0];
	        extension = fileNameSplitted[1];
        } catch (Exception e) {
        	extension = "";
        }
        
        if (extension != null && !extension.equals(""))
        	extension = "." + extension;        	
        
        
        secondCol = extension;
        
        //Creates the dialog
        CustomDialogMessageEdittextRenameFile2Buttons dialog =
        				CustomDialogMessageEdittextRenameFile2Buttons.newInstance (
        				R.id.content_frame, 
        				R.drawable.dialogbox_shape_rect_material_blue, 
        				R.drawable.ic_border_color,  
        				title, 
        				msg, 
        				firstCol,
        				secondCol,
        				/*** Formatting of positive button ***/
        				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
        				/*** Formatting of negative button ***/
        				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null
        				);
        //Show the chosen dialog
        dialog.show(ft, DIALOG_RENAME_RECORD);


    }

    /**
     * Rename name of the file (Do Action)
     * @param ctx
     * @param oldFile
     * @param newFile
     */
    private void cambiarNombreAction(Context ctx, String oldFile, String newFile) {
    	
		//Foreground
		lockUI();

    	//rename file
    	if (newFile == null || newFile.trim().equals("") || !BasicStorage.isValidFileName(newFile)) {
	     	//Foreground
	  		toastError(R.string.error_invalid_filename);

    	} else if (oldFile != null && oldFile != null && !oldFile.equals(newFile)) {
	  		//Backups it if alredy exists
	  		BasicStorage.backupFileIfAlreadyExists(ctx, "scanpet", newFile);
	  		//Renames current file to new file 
	  		try {
				if (ASFFileHelper.mustUseASF()) {
					ASFFileHelper.renameFile(
							ctx, 
							ASFFileHelper.getScanpetFolder(ctx),
							oldFile, 
							newFile);
					ASFFileHelper.renameFile(
							ctx, 
							ASFFileHelper.getScanpetFolder(ctx),
							"PHOTOS_" + oldFile, 
							"PHOTOS_" + newFile);
				}
				else {
					ExternalStoragePublicData.renameFile("scanpet", oldFile, newFile);
					//rename file folder for photos
					ExternalStoragePublicData.renameFile("scanpet", "PHOTOS_" + oldFile, "PHOTOS_" + newFile);			
				}
	  			// To permit old names, as Shared Prefs keys
	  			AppConfig.setTemplateOutput(getActivity().getApplicationContext(), oldFile, newFile);
			}catch (Exception e) {
				//Foreground
				toastError(R.string.error_rename_filename);
			}
    		//Refresh file	  		
	   		printItemList();
    	}
	     	
		//Foreground
		unLockUI();

    	
    }

    
	/**
     * Display help of this fragment by loading a dialog
     */
	@Override
    public void showHelp() {
		
		//avoid help to be shown if progress bar is displayed
		if (mProgressContainer.getVisibility() != View.VISIBLE) {
	        // Show a dialog to show help
	    	FragmentTransaction ft = getFragmentManager().beginTransaction();
	    	
	    	CustomDialogHelp.newInstance (
	    							R.id.content_frame,
						    		getResources().getString(R.string.help_pet), 
	    							R.layout.file_help
	    			).show(ft, DIALOG_HELP); 
		}
    }
	
	/**
	 * Action on dialog done if user clicks on OK
	 */
	@Override
	public void onDialogDone(String which, boolean cancel, CharSequence value) {
		
		int i = 0;
		
		// Every confirmation dialog reports here by its tag. The target file is always
		// pendingFileName, which is stored when the dialog is opened.
		if (which.equals(DIALOG_DELETE_RECORD)) {
			if (!cancel) borrarFicheroAction (pendingFileName);
		} 
		
		if (which.equals(DIALOG_RENAME_RECORD)) {
			// For the rename dialog, value carries the new name typed by the user.
			if (!cancel) cambiarNombreAction (this.getActivity().getApplicationContext(), pendingFileName, value.toString());
		} 
		
		if (which.equals(DIALOG_LOAD_FILE)) {
			if (!cancel) editFileAction (pendingFileName);
		} 
		
		if (which.equals(DIALOG_GDRIVE_UPLOAD)) {
			if (!cancel) GDriveUploadAction(pendingFileName);
		} 
		
		if (which.equals(DIALOG_DROPBOX_UPLOAD)) {
			if (!cancel) dropboxUploadAction(pendingFileName);
		}
		
		if (which.equals(DIALOG_DELETE_UNCHAGED_ROWS)) {
			if (!cancel)  {
				// The three-button dialog returns "OK_1" for the first button; any other accepted
				// value selects mode 2.
				if (value.equals("OK_1"))
					i = 1;
				else
					i=2;
				deleteUnchangedRowsAction(pendingFileName, i);
			}
		} 
		
		if (which.equals(DIALOG_SWITCH_XLS_XLSX)) {
			if (!cancel) switch_XLS_XLSX_Action(pendingFileName);
		}
	}  

	private void uploadImages(int which) {
    	// This reset matches the item pre-checked in the list, so confirming without touching the
    	// list means no photos.
    	uploadPhotos = 0;
    	
        CharSequence[] items = {
        		getResources().getString(R.string.dlgimg_upload_opc_noupload), 
        		getResources().getString(R.string.dlgimg_upload_opc_uploadall) ,
        		getResources().getString(R.string.dlgimg_upload_opc_uploadnoexist)
                };
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        
        builder.setTitle(getResources().getString(R.string.dlgimg_upload_title));
        // The list position is used directly as the upload mode: 0 no photos, 1 all photos, 2 only
        // photos not already uploaded, in the order of items.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	if (item == 0)
            		uploadPhotos = 0;
            	if (item == 1) 
            		uploadPhotos = 1;
            	if (item == 2)
            		uploadPhotos = 2;
                }
            });
        
        if (which == ACTION_GDRIVE_UPLOAD) {
            builder.setIcon(R.drawable.gdrive_little);
        	builder.setPositiveButton(getResources().getString(R.string.gdrive_upload), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int id) {  
                	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                }  
            });
        } else {
            builder.setIcon(R.drawable.dropbox_little);
        	builder.setPositiveButton(getResources().getString(R.string.dropbox_upload), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int id) {  
                	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);  
                  }  
            });
        }
        AlertDialog alert = builder.create();
        alert.show();        
    }

	/**
	 * Upload to GDrive cloud
	 */
	private void GDriveUpload (String fileName) {
		
		PermissionsHelper.resetIsAndroiddialogShowing();
		
		GDriveUploadWithPermission(fileName);

	}
	
	/**
	 * Asks the user before uploading the file to GDrive
	 */
    private void GDriveUploadWithPermission(String fileName) {
     
    	this.pendingFileName = fileName;

    	//**************************************************//
    	// ASK PERMISSION TO USER							//
    	//**************************************************//

    	// Ask permission to user
    	FragmentTransaction ft = getFragmentManager().beginTransaction();

    	String msg = String.format(getResources().getString(R.string.gdrive_upload_warning), 
    			pendingFileName);
    	
    	//Creates the dialog
    	CustomDialogMessage2Buttons dialog = 
    					CustomDialogMessage2Buttons
    						.newInstance (
    						R.id.content_frame, 
    						R.drawable.dialogbox_shape_rect_material_blue, 
    						R.drawable.ic_google_drive,  
    						getResources().getString(R.string.gdrive), 
    						msg, 
    						/*** Line of positive button ***/
    						R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null, 
    						/*** Line of negative button ***/
    						R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null
    						);
    	//Show the chosen dialog
    	dialog.show(ft, DIALOG_GDRIVE_UPLOAD);

    }

    
    /**
     * Do action
     * @param fileName
     */
    private void GDriveUploadAction(String fileName) {
    	
    	// **************************************************//
    	// Asks whether upload pics or not for this file	//
    	// **************************************************//
    	
    	if (!fileHasImages(fileName)) {
    		// With no "PHOTOS_" folder there is nothing to ask, so mode 0 is used directly.
    		processCloudAsync(fileName, 0, UPLOAD_GDRIVE);
    	} else {
    		uploadImages(ACTION_GDRIVE_UPLOAD);
    	}	  		

    }
    
	/**
	 * Connects with GDrive
	 */
	private boolean openGDriveConnection() {
	  	String accountName = AppConfig.getGDriveUser(getActivity());
		mCredential = GoogleAccountCredential.usingOAuth2(
				getActivity(), 
				Arrays.asList(DRIVE_SCOPES));
		// With no stored account, the picker is launched and false is returned. The upload is
		// resumed from onActivityResult.
		if (accountName == null) {
			// Lauches intent in order to select account
			startActivityForResult(mCredential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
			return false;
		}		
		else {
			mCredential.setSelectedAccountName(accountName);
			// Get a Drive service
			mService = GDriveFragmentHelper.getDriveService(mCredential);
			return true;
		}
	}
	
	/**
     * Upload to DropBox cloud
     */
    private void dropboxUpload (String fileName) {
      
    	this.pendingFileName = fileName;

    	//**************************************************//
    	// ASK PERMISSION TO USER							//
    	//**************************************************//

    	// Ask permission to user
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	
    	String msg = String.format(getResources().getString(R.string.dropbox_upload_warning), 
    			pendingFileName);
    	
    	//Creates the dialog
    	CustomDialogMessage2Buttons dialog = 
    					CustomDialogMessage2Buttons
    						.newInstance (
    						R.id.content_frame, 
    						R.drawable.dialogbox_shape_rect_material_blue, 
    						R.drawable.ic_dropbox,  
    						getResources().getString(R.string.dropbox), 
    						msg, 
    						/*** Line of positive button ***/
    						R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null, 
    						/*** Line of negative button ***/
    						R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null
    						);
    	//Show the chosen dialog
    	dialog.show(ft, DIALOG_DROPBOX_UPLOAD);
 
			
    }
	
    /**
     * (Action)
     * @param fileName
     */
    private void dropboxUploadAction(String fileName) {
    	
    	// **************************************************//
    	// Asks whether upload pics or not for this file	//
    	// **************************************************//
    		
    	if (!fileHasImages(fileName)) {
    		processCloudAsync(fileName, 0, UPLOAD_DROPBOX);
    	} else {
    		uploadImages(ACTION_DROPBOX_UPLOAD);
    	}	  		

    	
    }
    
    /**
     * Open Dropbox connection
     * @return true if a client is available
     */
    private boolean openDropboxConnection() {
    	
    	// An existing client is reused. Otherwise one is built from stored credentials; null means
    	// the user has to authenticate.
    	if (this.dropboxClient != null)
    		return true;
    	//First of all, checks if actual values allows a connection
    	dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
    	if (dropboxClient != null) {
			return true;
    	}
    	return false;
    }

	/**
	 * Download dialog
	 */
	private void dropboxDownload() {		

		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		// A password locks the list only when it is non-blank and its Dropbox flag is on. Any
		// enabled password that matches grants access.
		if (AppConfig.getPwd1(getActivity())!= null && !AppConfig.getPwd1(getActivity()).trim().equals("") && AppConfig.getPwd1_dropbox_filelist(getActivity()))  
			pwd1Lock = true;
		if (AppConfig.getPwd2(getActivity())!= null && !AppConfig.getPwd2(getActivity()).trim().equals("") && AppConfig.getPwd2_dropbox_filelist(getActivity()))  
			pwd2Lock = true;
		if (AppConfig.getPwd3(getActivity())!= null && !AppConfig.getPwd3(getActivity()).trim().equals("") && AppConfig.getPwd3_dropbox_filelist(getActivity()))  
			pwd3Lock = true;

		if (!pwd1Lock && !pwd2Lock && !pwd3Lock ) {
			dropboxFilesAccessGranted();
		} else {
			//Asks for PWD
			
        	String msgText = getResources().getString(R.string.pwd_dialog_text);
        	String titleText = getResources().getString(R.string.chapter_pwd);
        	String yesText = getResources().getString(R.string.firsttime_button_ok);
			final EditText input = new EditText(getActivity());
			
	    	new AlertDialog.Builder(getActivity())
	    	.setTitle(titleText)
	    	.setMessage(msgText)
	    	.setView(input)
	    	.setPositiveButton(yesText, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
	    	        // Access is granted if any of the locked passwords matches
	    			boolean pwdOK = false;
	    			String pwdInputText = input.getText().toString();
	
	    			if (pwdInputText == null) {
	    				//Show error unsuported format
		    			toastError(R.string.pwd_dialog_error);
	    			} else {
	    				// Only passwords that are locking are compared, so a match with a
	    				// non-locking password does not grant access.
	    				if (pwd1Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd1(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwd2Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd2(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwd3Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd3(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwdOK){
		    				dropboxFilesAccessGranted();		    				
		    			}
		    			else {
		    				//Foreground
		    				//Show error unsuported format
			    			toastError(R.string.pwd_dialog_error);
			    		}    			
	    			}
			  		}
	    	})
	    	.show();
		
		}		

	}
	
	/**
	 * Download dialog
	 */
	private void GDriveDownload() {
		
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		// The same rule as dropboxDownload, but using the Google Drive flags of each password.
		if (AppConfig.getPwd1(getActivity())!= null && !AppConfig.getPwd1(getActivity()).trim().equals("") && AppConfig.getPwd1_gdrive_filelist(getActivity()))  
			pwd1Lock = true;
		if (AppConfig.getPwd2(getActivity())!= null && !AppConfig.getPwd2(getActivity()).trim().equals("") && AppConfig.getPwd2_gdrive_filelist(getActivity()))  
			pwd2Lock = true;
		if (AppConfig.getPwd3(getActivity())!= null && !AppConfig.getPwd3(getActivity()).trim().equals("") && AppConfig.getPwd3_gdrive_filelist(getActivity()))  
			pwd3Lock = true;

		if (!pwd1Lock && !pwd2Lock && !pwd3Lock ) {
			gdriveFilesAccessGranted();
		} else {
			//Asks for PWD
			
        	String msgText = getResources().getString(R.string.pwd_dialog_text);
        	String titleText = getResources().getString(R.string.chapter_pwd);
        	String yesText = getResources().getString(R.string.firsttime_button_ok);
			final EditText input = new EditText(getActivity());
			
	    	new AlertDialog.Builder(getActivity())
	    	.setTitle(titleText)
	    	.setMessage(msgText)
	    	.setView(input)
	    	.setPositiveButton(yesText, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
	    	        // Access is granted if any of the locked passwords matches
	    			boolean pwdOK = false;
	    			String pwdInputText = input.getText().toString();
	
	    			if (pwdInputText == null) {
	    				//Show error unsuported format
		    			toastError(R.string.pwd_dialog_error);
	    			} else {
	    				if (pwd1Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd1(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwd2Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd2(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwd3Lock) {
		    				if (pwdInputText.equals(AppConfig.getPwd3(getActivity())))
		    					pwdOK = true;
		    			}
		    			if (pwdOK){
		    				//Foreground
		    				gdriveFilesAccessGranted();		    				
		    			}
		    			else {
		    				//Foreground
		    				//Show error unsuported format
			    			toastError(R.string.pwd_dialog_error);
			    		}    			
	    			}

			  		}
	    	})
	    	.show();
		
		}		
		
	}

	/**
	 * Opens the Dropbox file list
	 */
	private void dropboxFilesAccessGranted() {

		// show dialog fragment
		DropboxFileFragment frag = new DropboxFileFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, frag).commit();
		
	}

	/**
	 * Opens the GDrive file list
	 */
	private void gdriveFilesAccessGranted() {

		gdriveFileWithPermission();
		
	}

	/**
	 * Opens the GDrive file list fragment
	 */
		private void gdriveFileWithPermission() {

			// show dialog fragment
			GDriveFileFragment frag = new GDriveFileFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, frag).commit();
			
		}
		
		/**
	     * Checks if the file has a photos folder
	     * @param fileName
	     * @return true if the photos folder exists
	     */
	    private boolean fileHasImages(String fileName) {
	    	if (ASFFileHelper.mustUseASF()) {
		    	ASFFileHelper.ASFFile pathFrom = ASFFileHelper.findFile(
		    			getActivity().getApplicationContext(), 
		    			ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), 
		    			"PHOTOS_" + fileName);
		    
		    	// The file has images only when a "PHOTOS_" folder with its name exists.
		    	return (pathFrom != null); 
	    	}
		   return ExternalStoragePublicData.folderExists("scanpet", "PHOTOS_" + fileName);
	    }

		
		/**
		 * Show a short message toast
		 * @param msg
		 */
		private void debugToast(String msg) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
		


		/**
		 * The upload flags are set before the connection is opened. If the user is sent off to
		 * authenticate, onResume sees uploadingDropboxFirstTime and restarts the upload for
		 * pendingFileName. canStart comes from whichever branch matches typeOfCloud. The cloud
		 * type and photo mode reach the worker as strings, e.g. UPLOAD_GDRIVE becomes "2".
		 */
		private void processCloudAsync(String fileName, int uploadPhotos, int typeOfCloud) {

	    	if (fileName == null) return;
	    	
	    	//whether the operation can be started
	    	boolean canStart = true;
	    	
	    	if (typeOfCloud == UPLOAD_DROPBOX) {
		  		uploadingDropbox = true;
		  		uploadingDropboxFirstTime = true;
				canStart = openDropboxConnection();
	    	}

	    	if (typeOfCloud == UPLOAD_GDRIVE) {
		  		uploadingGDrive = true;
				canStart = openGDriveConnection();
	    	}
	  		
			if (canStart) {
				// Launch background process
				lockUI();
				// Both clients are passed whatever the cloud type, so the one not in use may be
				// null.
				fragmentAsyncCloud.doAction(dropboxClient, mService, fileName, ""+uploadPhotos, ""+typeOfCloud);
				
			} else {
				
				//DISCONNECTED
				if (dropboxClient == null && uploadingDropbox) 
					DropboxHelperV2.initAuthentication(getActivity());
				
			}  		
			
			
		}

		
		/**
		 * Results from all five background fragments arrive here and are told apart by the "ID"
		 * argument each was created with in onCreateView. The string compared in each branch below
		 * must stay identical to that tag.
		 */
		@Override
		public void onPostExecute(String fragmentId, Integer resultCode, Bundle args) {
			
			//First of all, check which fragment must send information
			if (fragmentId!= null && fragmentId.equals("FRAGMENT_FileFragmentAsyncSetTemplate")) {
				boolean errorState = false;
				// Codes 0 and 1 are the sheet format handed on as hojaDestino; -1 is a failure.
				// Any other code leaves the UI as it is.
				if (resultCode == null || resultCode == 0 || resultCode == 1) {
					
					String fileName = args.getString("PAR_FILENAME");
					int posIni = args.getInt("PAR_POS_INI");
					int posFin = args.getInt("PAR_POS_FIN");
					hacerPlantillaPostProcess(
							getActivity().getApplicationContext(), 
							fileName, 
							posIni, 
							posFin, 
							resultCode == null ? -1 : resultCode);		

				} else if (resultCode == -1) {
					errorState = true;
				}
				
				if (errorState) {
					toastError(R.string.error_no_open);
					unLockUI();
				}				// Exception occurred. Something fails
				
			}

			if (fragmentId!= null && fragmentId.equals("FRAGMENT_FileFragmentAsyncExportTXT")) {
				boolean errorState = false;
				// null or 0 means success. Only -1 is reported; other non-zero codes show nothing
				// and leave the UI locked.
				if (resultCode != null && resultCode != 0) {
					if (resultCode  == -1) {
						errorState = true;
					} 
				} 
				else {
					String fileName = args.getString("PAR_FILENAME");
					exportTXTPostProcess(fileName);		
				}
				
				if (errorState) {
					toastError(R.string.error_export_filename);
					unLockUI();
				}				// Exception occurred. Something fails
				
			}

			if (fragmentId!= null && fragmentId.equals("FRAGMENT_FileFragmentAsyncSwitchExcelFormat")) {
				// This worker's outcome is read from PAR_RETCODE in the bundle, not from
				// resultCode.
				String fileName = args.getString("PAR_FILENAME");
				int retCode = args.getInt("PAR_RETCODE");
				XLSXtoXLSFormatPostProcess(fileName, retCode);		
				
			}

			if (fragmentId!= null && fragmentId.equals("FRAGMENT_FileFragmentAsyncDeleteUnchangedRows")) {
				boolean errorState = false;
				String fileName = args.getString("PAR_FILENAME");
				int param1 = args.getInt("PAR_IDACTION");
				// The message reuses the menu title at index 5, so it must stay aligned with the
				// ACTION_DELETE_UNCHANGED entry in the menu array.
				String msg = getActivity().getResources().getStringArray(R.array.file_opc_menu)[5] + " -> " + fileName;
				if (resultCode == null || resultCode == 0) {
					deleteUnchangedRowsPostProcess(msg);
				} else if (resultCode == -1) {
					errorState = true;
				}
				if (errorState) {
					toastError(msg);
					unLockUI();
				} // Exception occurred. Something fails 
				// -100 is checked separately from -1 and reports the lack of space for copying
				// images.
				if (resultCode != null && resultCode == -100) {
					errorState = true;
					toastError(R.string.copy_imgs_no_space);
					unLockUI();
				} // Not enough space 
				
			}

			
			if (fragmentId!= null && fragmentId.equals("FRAGMENT_FileFragmentAsyncCloud")) {
				boolean errorState = false;
				if (resultCode == null || resultCode == 0) {
					String fileName = args.getString("PAR_FILENAME");
					String idAction = args.getString("PAR_IDACTION");
					String uploadPhotos = args.getString("PAR_UPLOADPHOTOSMODE");
					String message = args.getString("PAR_RETMESSAGE");
					cloudPostProcess(fileName, idAction, uploadPhotos, message);
				} else if (resultCode == -1) {
					errorState = true;
				}
				if (errorState) { 
					// Exception occurred. Something fails
					toastError("ERROR");
					unLockUI();
				}				
				
			}
			
		}
		
		/***********************
		 * Post process
		 ***********************/
		
		/**
		 * Show operation result
		 * @param fileName
		 */
		private void XLSXtoXLSFormatPostProcess(String fileName, int resultCode) {

			// Manage the result code
			if (resultCode == 0) {
				// 0 is success and triggers a reload. -1, -2 and -3 each map to their own message.
				// Any other code just unlocks without a message.
				String msg = String.format(getResources().getString(R.string.ok_switch_excel_format), 
    					fileName);
				toastOK(msg);	
				//Refresh the File
				//Foreground
				printItemList();
			} else {
				if (resultCode == -2) {
					toastError(R.string.switch_excel_format_fail_unknown);
				}
				if (resultCode == -1) {
					toastError(R.string.switch_excel_format_fail_xls);
				}
				if (resultCode == -3) {
					toastError(R.string.copy_imgs_no_space);
				}
				
				unLockUI();
			}
		}
		
		/**
		 * Show operation result
		 * @param fileName
		 */
		private void exportTXTPostProcess(String fileName) {

				toastOK(R.string.ok_export_filename);	
				
				//Refresh the File
				//Foreground
				printItemList();
	    			
		}
		
		/**
		 * Show operation result
		 * @param msg
		 */
		private void deleteUnchangedRowsPostProcess(String msg) {

				
				toastOK(msg);	
				//Refresh the File
				//Foreground
				printItemList();
	    			
		}

		
		
		/**
		 * Show cloud Post message
		 * @param fileName
		 * @param typeOfCloud
		 * @param uploadPhotos
		 * @param msg
		 */
		private void cloudPostProcess(String fileName, String typeOfCloud, String uploadPhotos, String msg) {
			
			// The UI is unlocked and the selected card forgotten before the message is shown.
			unLockUI();
			
			ToastTools.showInfoToast(getActivity(), msg);
			popupmenuCard = null;

			//Keep the pending file only when the user must log in first
			
			try {
				// pendingFileName is kept only when the worker answered with the "log in first",
				// so the upload can resume after login. Any other message, or an exception while
				// comparing, clears it.
				boolean isInternetConnectionOK = (msg != null && !msg.equals(getResources().getString(R.string.cloud_please_log_before)));
				if (isInternetConnectionOK) {
					pendingFileName = null;
				}

			} catch (Exception e) {
				//excepcion
				pendingFileName = null;
			}
			
			//Refresca aun a sabiendas de que ha fallado
			//Foreground
			printItemList();
			
		}

		//Listener del popupmenu
		private CardPopupMenu.OnActionItemClickListener popupmenuListener = 
				new CardPopupMenu.OnActionItemClickListener() {
		//Cuando pulsan en el menú que se muestra sobre la card
		//posicion es la posición del item en el menú y actionId es su id
					@Override public void onItemClick(CardPopupMenu source, int pos, int actionId) {
						
						//Resetea flag que deshabilita los initAuthentication y los permisos
						PermissionsHelper.resetIsAndroiddialogShowing();
		
								try {
									// popupmenuCard is set by whichever card opened the menu. If
									// it is null, the dereference throws and is only logged, and
									// no action runs.
									String targetFile = popupmenuCard.mainTitle;
									
									//Tratando acciones
					                switch(actionId) {
					
						                case ACTION_DELETE:	//Borra
						                	borrarFichero (targetFile);
						                	break;
						                
						                case ACTION_RENAME:	  //Renombra
						                	cambiarNombre (targetFile);
						                	break;
						                
						                case ACTION_EMAIL:				//correo electrónico
						                	enviarCorreo(targetFile); 
						                	break;		               
						                
						                case ACTION_EXTERNAL:				//externo
						                	enviarExterno(targetFile); 	 
						                	break;		
						                	
						                case ACTION_DROPBOX_UPLOAD:	//Dropbox upload
						                	dropboxUpload(targetFile);
						                	break;

						                case ACTION_DROPBOX_DOWNLOAD:	//Dropbox download
						                	dropboxDownload();
						                	break;

							             case ACTION_GDRIVE_UPLOAD:	//Gdrive upload
						                	GDriveUpload(targetFile);
						                	break;

						                case ACTION_GDRIVE_DOWNLOAD:	//Gdrive download
						                	GDriveDownload();
						                	break;
						                	
						                case ACTION_SET_TEMPLATE:				 
						                	hacerPlantilla(targetFile); 
						                	break;		               
						                	
						                case ACTION_SET_OUTPUT:
						                	hacerFichActual(targetFile);
						                	break;
						                	
						                case ACTION_DELETE_UNCHANGED:
						                	deleteUnchangedRows(targetFile);
						                	break;
						                	
						                case ACTION_EXPORT_TXT:
						                	exportTxt(targetFile);
						                	break;
						                	
						                case ACTION_SWITCH_XLS_XLSX:
						                	switch_XLS_XLSX(targetFile);
						                	break;
						                
					                }
						      
						            } catch (Exception e) {
						              e.printStackTrace();
						            }
											                
						}
					};
					
}
