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
import android.net.Uri;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittext2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.cloud.DropboxConfigFileFragment;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveConfigFileFragment;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds on CursorCardsListFragment, whose inherited mListContainer and mProgressContainer are
 * bound by the two setters below; the visibility of mProgressContainer then serves as the "busy"
 * test for help, back and download actions.
 */
public class PreferencesSaveSettingsFragment extends CursorCardsListFragment implements OnDialogDoneListener {
	
	/**
	 * Back-stack name used when this fragment is replaced by the Dropbox or Google Drive file-list
	 * fragments, so Back returns here.
	 */
	public static final String FRAGMENT_TAG = "PreferencesSaveSettingsFragment";
	/**
	 * Filled by LoaderAsyncTask on its background thread and sorted in place there; null when the
	 * folder could not be listed.
	 */
	ArrayList<String> listaFicheros = null;
	View root;
	private final boolean debug = false;
	
	@Override
	public void setListContainer(View view) {
		// Binds the inherited list container to this layout's view; lockUI and unLockUI toggle its
		// visibility.
		mListContainer = (View)view.findViewById(R.id.listContainer_savesettings_activity);
	}

	@Override
	public void setProgressContainer(View view) {
		// Binds the inherited progress container; showHelp, onBackPressed, the back button and
		// both download entry points refuse to act while it is visible.
		mProgressContainer = (View)view.findViewById(R.id.progressContainer_savesettings_activity);
	}
		
	/**
	 * Para los diálogos nos valdremos de estas variables de instancia.
	 */
	String pendingFileName;
		
	public PreferencesSaveSettingsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself.
		View root = inflater.inflate(R.layout.savesettings_activity, container, false);
		
		// Hands the inflated layout to the inherited one-argument onCreateView before this method
		// looks up its own views in it.
		onCreateView(root);
		
		// This list and list adapter hold the cards
		mListView = (CardListView)root.findViewById(R.id.lista_items);
		// The adapter starts empty; updateAdapter swaps in the cards built by LoaderAsyncTask.
		mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
		
		// The button table, save button and back button found here are hidden and shown together
		// by lockUI and unLockUI.
		tableButtons = (TableLayout) root.findViewById(R.id.table_buttons);
		backButton = (Button) root.findViewById(R.id.back_button);
		backButton.setOnClickListener(backButtonListener);

		saveButton = (Button) root.findViewById(R.id.save_button);
	    saveButton.setOnClickListener(saveButtonListener);
	    
	    // Plays the wizard "show" animation on the save button each time the view is created.
	    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
	    saveButton.startAnimation(animation);
	    
	    // Reset on every view creation; onActivityCreated runs afterwards and overwrites it with
	    // the saved count when a state bundle exists, so a rotation keeps the earlier value.
	    countPermissionsAsks = 0;
	    
	    return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The three entries of this menu are dispatched by id in onOptionsItemSelected.
		inflater.inflate(R.menu.cloud_download_menu, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dropbox and Drive download, and help, are consumed here by returning true; any other id
        // goes to the superclass.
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
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Every value is stored under its key so onActivityCreated can restore it; primitives are
		// boxed into Serializable wrappers, and any failure is only printed so the rest of the
		// save still happens.
		try {
			state.putSerializable(POPUP_MENU_CARD, popupmenuCard);
			state.putSerializable(PENDING_FILES, pendingFileName);
			state.putSerializable(UPLOADING_DROPBOX, uploadingDropbox);
			state.putSerializable(UPLOADING_DROPBOX_FIRST_TIME, uploadingDropboxFirstTime);
			state.putSerializable(UPLOADING_GDRIVE, uploadingGDrive);
			state.putSerializable(PWD1_LOCK, pwd1Lock);
			state.putSerializable(PWD2_LOCK, pwd2Lock);
			state.putSerializable(PWD3_LOCK, pwd3Lock);
			state.putSerializable(MPERMISSIONS_PENDING_ACTION, permissionsPendingAction);
			state.putSerializable(MPERMISSIONS_COUNT, countPermissionsAsks);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Builds the card popup menu and restores the saved fields; it must run after onCreateView
		// so the views used later exist.
		super.onActivityCreated(savedInstanceState);

		/**
		 * Para los clicks
		 */
		popupmenu = new CardPopupMenu(getActivity(), 1);
		
		// Labels come from a string array by position: entries 0 to 4 and entry 6 are used, and
		// entry 5 is not added to the menu.
		String[] opcMenu = getResources().getStringArray(R.array.savesettings_opc_menu);		
		
		// Each item couples an action id with its label and icon; the ids are matched again in
		// popupmenuListener, so adding an item here needs a case there. The two download actions
		// reach the user through the options menu instead.
		CardPopupMenuItem actionItem = new CardPopupMenuItem(ACTION_DELETE,opcMenu[0], getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(actionItem);
		actionItem = new CardPopupMenuItem(ACTION_RENAME,opcMenu[1], getResources().getDrawable(R.drawable.ic_border_color));
		popupmenu.addActionItem(actionItem);
		actionItem = new CardPopupMenuItem(ACTION_EMAIL, opcMenu[2], getResources().getDrawable(R.drawable.ic_email_outline_dark));
		popupmenu.addActionItem(actionItem);
		actionItem = new CardPopupMenuItem(ACTION_EXTERNAL, opcMenu[3], getResources().getDrawable(R.drawable.ic_share_variant));
		popupmenu.addActionItem(actionItem);
		actionItem = new CardPopupMenuItem(ACTION_DROPBOX_UPLOAD, opcMenu[4], getResources().getDrawable(R.drawable.ic_dropbox));
		popupmenu.addActionItem(actionItem);
		actionItem = new CardPopupMenuItem(ACTION_GDRIVE_UPLOAD, opcMenu[6], getResources().getDrawable(R.drawable.ic_google_drive));
		popupmenu.addActionItem(actionItem);
		
		// Menu clicks go to popupmenuListener, which acts on whatever card popupmenuCard holds at
		// that moment.
		popupmenu.setOnActionItemClickListener(popupmenuListener);
		
		// The casts assume each key was written by onSaveInstanceState; Boolean and Integer values
		// are unboxed into the primitive fields.
		if (savedInstanceState != null)
		{
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable(POPUP_MENU_CARD);
			pendingFileName = (String) savedInstanceState.getSerializable(PENDING_FILES);
			uploadingDropboxFirstTime = (Boolean) savedInstanceState.getSerializable(UPLOADING_DROPBOX_FIRST_TIME);
			uploadingDropbox = (Boolean) savedInstanceState.getSerializable(UPLOADING_DROPBOX);
			uploadingGDrive = (Boolean) savedInstanceState.getSerializable(UPLOADING_GDRIVE);
			pwd1Lock = (Boolean) savedInstanceState.getSerializable(PWD1_LOCK);
			pwd2Lock = (Boolean) savedInstanceState.getSerializable(PWD2_LOCK);
			pwd3Lock = (Boolean) savedInstanceState.getSerializable(PWD3_LOCK);
			permissionsPendingAction = (String) savedInstanceState.getSerializable(MPERMISSIONS_PENDING_ACTION);
			countPermissionsAsks = (Integer) savedInstanceState.getSerializable(MPERMISSIONS_COUNT);
		}
		
		/**
		 * Hay que ver si tiene licencia válida la aplicación.
		 */
		if (Ads.checkPurchaseActivity(getActivity()) < 0)
		{
	 		// A negative purchase check clears the shared Android-dialog flag and closes the
	 		// activity.
	 		PermissionsHelper.resetIsAndroiddialogShowing();
	 		getActivity().finish();
		}
		
		
	    // The tick update runs off the main thread, so this lifecycle callback is not blocked by
	    // disk or network work.
	    asyncIncTicks();

	}
	
	/**
	 * Hacemos el "inc"
	 */
	public void asyncIncTicks() {

		// The context is taken here on the main thread because the background runnable below must
		// not call getActivity() after the fragment may have been detached.
		final Context ctx = getActivity().getBaseContext();

		// A new single-thread executor per call; the handler is bound to the main looper so
		// results could be posted back to the UI thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
	
		executor.execute(new Runnable() {
		    @Override
			public void run() {
		    
		    	// Order matters: the purchase state is read from disk first, then the ticks are
		    	// synced, and only then incremented.
		    	InAppConfig.getFullPurchasedAppWithDisk(ctx);
				Ads.syncTicks(ctx);
				Ads.incTicks(ctx);
		    			        
		        handler.post(new Runnable() {
					
		            @Override
					public void run() {
		            }
		        });
		    }
		});
		// shutdown() does not cancel the queued task; it lets it finish and then releases the
		// executor's thread.
		executor.shutdown();

	}
	
	/**
	 * En el onResume rellenamos la lista de ficheros
	 */
	@Override
	public void onResume() {
		// Each resume re-lists the folder, which is why the action methods call onResume()
		// directly to refresh the list after changing a file.
		super.onResume();
		
		// Sets the title, checks drawer entry 7 and sets the action-bar icon; a failure, for
		// example when the host is not a NavigationDrawerBaseActivity, is only printed.
		try { ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.savesettings_tile)); ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(7, true); ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_cellphone_android); } catch (Exception e) { e.printStackTrace(); }
		
		/**
		 * Si el almacenamiento externo no está disponible o es de solo lectura, no podemos hacer nada. Finalizamos.
		 */
		if (ASFFileHelper.mustUseASF() && 
		    (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) ) {		    	
			// In ASF mode, missing or read-only external storage is reported and the activity is
			// closed.
			toastError(R.string.savesettings_no_directory);
	    	
	 		PermissionsHelper.resetIsAndroiddialogShowing();
	    	getActivity().finish();
		}

		// Hides the buttons and list until LoaderAsyncTask's onPostExecute calls unLockUI.
		lockUI();
		
		// Set by processCloudAsync for Dropbox, so a return from the Dropbox authentication screen
		// lands here and can resume the pending upload.
		if (uploadingDropboxFirstTime) {
			try {		
			
				// The client is created only when none exists; if creation still yields null,
				// authentication is started again.
				if ((dropboxClient == null) && ((dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext())) == null))	
					DropboxHelperV2.initAuthentication((Activity) getActivity());
			
				// The upload is retried only while uploadingDropbox is still true; CloudAsyncTask
				// clears that flag when it starts, so a finished upload is not repeated on later
				// resumes.
				if (dropboxClient != null) {
					try {
						if (uploadingDropbox) 
							processCloudAsync(pendingFileName, UPLOAD_DROPBOX);
					}
					catch (java.lang.IllegalStateException ex) {
		    			// An IllegalStateException while retrying is reported as a failed Dropbox
		    			// link and closes the activity.
		    			toastError(R.string.dropbox_link_ko);
		    			getActivity().finish();
		    		}	
				}
			}
			catch(Exception ex) { ex.printStackTrace(); }		    		
		}	
		
		/**
		 * Se lanza un thread asíncrono que liste los ficheros del directorio 'conf' y recargue la ventana
		 */
		new LoaderAsyncTask(this).execute();	
		
	}
	
	@Override
	public void onPause() {
		// The warning dialog is dismissed and dropped before the fragment pauses, so no window
		// stays attached to a paused activity.
		super.onPause();
		try {
			 if (permissionsWarningDialog != null) {
				 permissionsWarningDialog.dismiss();
				 permissionsWarningDialog = null; 
			 }
		 } catch (Exception ex) {}
		// Puts back the general action-bar icon that onResume replaced; failures are only printed.
		try { ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon2); } catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onStop() {
		try {
			// Dismisses the card popup before stopping; an exception, for example when it is not
			// showing, is ignored.
			popupmenu.dismiss();
		}
		catch (Exception ex) {}
		
		super.onStop();
	}
	
	/**
	 * En el onActivityResult capturamos las llamadas a verificación cliente.
	 * 	 
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the account picker and request code 1042 are handled; other request codes fall
		// through with no effect.
		switch (requestCode) {	
			// A chosen account is stored with AppConfig.setGDriveUser, so the next
			// openGDriveConnection finds it without asking again; the credential is created if it
			// is missing, and the upload for pendingFileName is started right away.
			case REQUEST_ACCOUNT_PICKER_DOWNLOADCONF:
		        if (resultCode == Activity.RESULT_OK && data != null &&
		                data.getExtras() != null) {
	                String accountName =
	                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	                if (accountName != null) {
	                	AppConfig.setGDriveUser(getActivity(), accountName);
	                	if (mCredential == null)
	                		mCredential = GoogleAccountCredential.usingOAuth2(
	                               getActivity(), Arrays.asList(DRIVE_SCOPES));
	                    mCredential.setSelectedAccountName(accountName);
	                    mService = GDriveFragmentHelper.getDriveService(mCredential);
	                    processCloudAsync(pendingFileName, UPLOAD_GDRIVE);
	                }
		        }
		        break;
			// For request code 1042, RESULT_OK restarts the Drive upload of pendingFileName and
			// any other result shows the Drive link error.
			case 1042:
		        if (resultCode == Activity.RESULT_OK) {
		        	processCloudAsync(pendingFileName, UPLOAD_GDRIVE);
		        } 
		        else {
		        	toastError(R.string.gdrive_link_ko);
		        }
		        break;
		}
	}
			
	/**
	 * Hides buttons and list and shows the inherited progress view through hideList(false);
	 * exceptions, such as views not yet bound, are only printed.
	 */
	public void lockUI() {
		try {
			tableButtons.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false);
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Reverse of lockUI: displayList() runs first, then the buttons and list container are made
	 * visible.
	 */
	public void unLockUI() {
		try {			
			displayList();
			tableButtons.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
		
	/**
	 * Error toasts from a string resource or a literal; both go through ToastTools with the
	 * hosting activity.
	 */
	public void toastError(int resource)
	{
		ToastTools.showErrorToast((Activity) getActivity(), resource);
	}
	
	public void toastError(String text)
	{
		ToastTools.showErrorToast((Activity) getActivity(), text);
	}
	
	/**
	 * Success toasts: long duration, accept icon, same styling for both overloads.
	 */
	public void toastOK(int resource)
	{
		ToastTools.showStyledToast((Activity) getActivity(), resource, Toast.LENGTH_LONG, R.drawable.ic_action_accept,1,true);
	}
	
	public void toastOK(String text)
	{
		ToastTools.showStyledToast((Activity) getActivity(), text, Toast.LENGTH_LONG, R.drawable.ic_action_accept,1,true);
	}
    
    /****************************************************************************************************
	 * Obtiene la lista de ficheros en el directorio 'conf' y los muestra en la lista
	 ****************************************************************************************************/
    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {   
       
    	/**
    	 * A weak reference lets the fragment be collected while the task runs; a cleared reference
    	 * makes fragRef.get() throw, which the outer catch turns into a null result.
    	 */
    	WeakReference<PreferencesSaveSettingsFragment> fragRef;
    	
		LoaderAsyncTask(PreferencesSaveSettingsFragment mfragment) {
			fragRef = new WeakReference<PreferencesSaveSettingsFragment>(mfragment);
		}
    	
		@Override
       protected ArrayList<Card> doInBackground(Void... params) {
    	   
    	   // Cards are built in the background thread and handed to onPostExecute for the adapter.
    	   ArrayList<Card> cards = new ArrayList<Card>();
    	    	   
	       try {
			   
	    	    // In ASF mode the conf folder is created under the scanpet folder if needed and
	    	    // listed by URI; otherwise the "scanpet/conf" directory is created and listed by
	    	    // path.
	    	    if (ASFFileHelper.mustUseASF()) {
	    	    	Context ctx = fragRef.get().getActivity().getApplicationContext();
	    	    	ASFFileHelper.ASFFile root = ASFFileHelper.createFolder(ctx, ASFFileHelper.getScanpetFolder(ctx), ASFFileHelper.confScanpetFolder);
	    	    	fragRef.get().listaFicheros = ASFFileHelper.getFilesInPath(ctx, root.fileUri, true);
	    	    }
	    	    else {
 			    	ExternalStoragePublicData.createDirectory("scanpet/conf");
			    	fragRef.get().listaFicheros = ExternalStoragePublicData.getFilesInPath("scanpet/conf", true);
	    	    }

		   		// A null listing returns null, which onPostExecute treats as "no directory" and
		   		// closes the activity.
		   		if (fragRef.get().listaFicheros != null) {
			   			// Natural String order is case-sensitive, so "Zeta.xml" sorts before
			   			// "alpha.xml".
			   			Collections.sort(fragRef.get().listaFicheros);
			   		
			   			// The template and current-file names decide each card's type and icon.
			   			String fichPlantilla = AppConfig.getFichPlantilla(fragRef.get().getActivity());
			   			String fichActual = AppConfig.getFichActual(fragRef.get().getActivity());			   			
			   			
			   			// Ids follow the sorted order starting at 0; a card that fails after
			   			// creation still uses up its id, so ids can have gaps.
			   			int i = 0;
			   			ListIterator<String> iter = fragRef.get().listaFicheros.listIterator();					   			
			   			while (iter.hasNext()){
			   				String todoFich = iter.next();
			   				
			   				try {
				   	    	    	MyCard card = new MyCard(fragRef.get().getActivity());
				    	   	    	card.vo.id = i;
				    	   	    	i++;
				    	   	    	card.vo.mainTitle = todoFich;
				    	   	    	
				    	   	    	// The template check comes first, so a file that is both
				    	   	    	// template and current file gets type 2, not 1.
				    	   	    	if (todoFich.equals(fichPlantilla))
				    	   	    	{	
						    	   	    	card.vo.tipo = 2;
							    	   	    card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
				    	   	    	}
				    	   	    	else
				    	   	    	if (todoFich.equals(fichActual))
				    	   	    	{
						    	 	    card.vo.tipo = 1;
						    			card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
				    	   	    	}
				    	   	    	else
				    	   	    	{
				    	   	    		card.vo.tipo = 0;
							    	   	card.vo.resourceIdThumb = R.drawable.ic_file_dark;
				    	   	    	}				    	   	    	
				    	   	    	
				    	   	    	/**
				    	   	    	 * Managing clicks
				    	   	    	 */
						    	   	card.setOnClickListener(new Card.OnCardClickListener() {
											@Override
											public void onClick(Card card, View view) {
		 										// The fragment is looked up through the view's
		 										// activity at click time rather than captured, so
		 										// the listener still reaches the live fragment after
		 										// it is recreated; a tap asks to load that file.
		 										PreferencesSaveSettingsFragment frag = (PreferencesSaveSettingsFragment) (((Activity) view.getContext()).
		 				  		      					        		getFragmentManager().findFragmentById(R.id.content_frame));
							   	 	            if (frag != null)
		 	  		      					        frag.loadFile(((MyCard)card).vo.mainTitle);		
										}
									});
							    	
						    	   	// A long tap records the card in popupmenuCard and opens the
						    	   	// popup menu; returning true consumes the event so the normal
						    	   	// click does not also fire.
						    	   	card.setOnLongClickListener(new Card.OnLongCardClickListener() {
										@Override
										public boolean onLongClick(Card card, View view) {
											
											PreferencesSaveSettingsFragment frag = (PreferencesSaveSettingsFragment) (((Activity) view.getContext()).
						   		      					        		getFragmentManager().findFragmentById(R.id.content_frame));
				 		 	            if (frag != null)
										{	
				      					        frag.popupmenuCard = ((MyCard)card).vo;
				      					        frag.popupmenu.show(view);
				      					}
				      					
											return true;
										}
									});
						    	   	
						    	   	// A card is added only when its setup threw nothing; a failing
						    	   	// file is skipped and the rest of the list still loads.
						    	   	cards.add(card);
			   				}
			   				catch (Exception ex) {}
				   	 	}
		    	}
	    	    else
	    	    {
	    	    	// Null, both here and in the catch below, is the failure signal that
	    	    	// onPostExecute checks.
	    	    	return null;
	    	    }
		   		
		   		return cards;
	      	}
	      	catch (Exception ex)
	      	{
	      		return null;
	      	}
       
		}
		
		 private void createPopupMenu(Card card, View view)
		 {
			 PreferencesSaveSettingsFragment frag = (PreferencesSaveSettingsFragment) (((Activity) view.getContext()).
					        						getFragmentManager().findFragmentById(R.id.content_frame));
	 	            if (frag != null)
	 	            {
	 	            	if (card != null)
	 	            		frag.popupmenuCard = ((MyCard)card).vo;
	 	            	else
	 	            		frag.popupmenuCard = null;

		      					frag.popupmenu.show(view);
	 	            }
		 }
    	
       @Override
       protected void onPostExecute(ArrayList<Card> infoCard)
       {	   
   	    	try {
		   		// A failed listing shows the "no directory" error, clears the shared dialog flag
		   		// and closes the activity.
		   		if (infoCard == null) {
		   			 fragRef.get().toastError(R.string.savesettings_no_directory);

		   			PermissionsHelper.resetIsAndroiddialogShowing();
		   			fragRef.get().getActivity().finish();
		   		}
                else {
                	// On success the adapter is refilled and the UI shown again.
                	fragRef.get().updateAdapter(infoCard);	                    
		   			fragRef.get().unLockUI();
                }
   	    	}
   	    	catch (Exception ex) {
			    // Any exception, such as a fragment already gone, closes the activity; the nested
			    // catch ignores a failure of that too.
			    try {
			    	PermissionsHelper.resetIsAndroiddialogShowing();
		   			fragRef.get().getActivity().finish();
			    }
			    catch (Exception ex2) {}
	    	} 
       
       }  
    }
    
	/************************************************************************************
	 * "GUARDAR" actions
	 ************************************************************************************/

	/**
	 * Método llamado tras pulsar "Guardar"
	 */
	private final View.OnClickListener saveButtonListener = new View.OnClickListener() {           
		@Override
	    public void onClick(View view) {
	    	
	    	// Opens a dialog with an empty text field; the typed name comes back through
	    	// onDialogDone under DIALOG_SAVE_RECORD.
	    	FragmentTransaction ft = getFragmentManager().beginTransaction();
	    	String text = getResources().getString(R.string.savesettings_save_text);
	    	CustomDialogMessageEdittext2Buttons newFragment = CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_content_save, 
	    																		getResources().getString(R.string.savesettings_save_title), text, "", 
	    																		R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_content_save, R.anim.dialogbox_zoom_blink,
	                                                                            null,
	                                                                            R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
	        newFragment.show(ft, DIALOG_SAVE_RECORD);
	    	
	    }
	};

	/**
	 * Se comprueba el nombre y se "guarda" el archivo
	 */
	private void saveFileAction(String userfileName) {
				
		// A name must be non-null, not blank after trimming and accepted by
		// BasicStorage.isValidFileName; for example "   " is rejected with the invalid-name toast.
		if (userfileName != null && !userfileName.trim().equals("") && BasicStorage.isValidFileName(userfileName)) {
			lockUI();
				
			// SaveXMLPreferences reports its own errors; this catch covers anything thrown past
			// it.
			try {SaveXMLPreferences(userfileName);}
			catch(Exception e) {toastError(R.string.savesettings_rename_filename);}
			// Re-lists the folder so the new file appears; onResume locks the UI again and the
			// loader's onPostExecute unlocks it after the unLockUI below has already run.
			onResume();
			
			unLockUI();
		}	
		else	
		{
			toastError(R.string.savesettings_invalid_filename);
		}
					
	}
	
	
	/************************************************************************************
	 * "ENVIAR" actions
	 ************************************************************************************/
	/**
	 * Envía el archivo para que se seleccione la aplicación que hará el filtro.
	 */
	private void enviarExterno(String userfileName) {			
		// Hands the file to another app: in ASF mode the folder and then the file are resolved to
		// URIs, and a missing folder returns quietly; otherwise the absolute path is passed.
		try {
			if (ASFFileHelper.mustUseASF()) {
				ASFFileHelper.ASFFile root = ASFFileHelper.findFile(getActivity().getApplicationContext(), ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), ASFFileHelper.confScanpetFolder);
				if (root == null || root.fileUri == null)
					return;
				
				ASFFileHelper.ASFFile fileASF = ASFFileHelper.findFile(getActivity().getApplicationContext(), root.fileUri, userfileName);
				if (fileASF!= null)
					IntentsTools.editFile(getActivity(), fileASF.fileUri);
			}
			else {
				IntentsTools.editFile(getActivity(), ExternalStoragePublicData.getFileName("scanpet/conf", userfileName));
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	/************************************************************************************
	 * "BORRAR" actions
	 ************************************************************************************/
	
	/**
	 * 
	 * Método llamado tras pulsar el botón de "borrar"
	 */
	private void borrarFichero(String userfileName) {
		
		// Stored so onDialogDone knows which file to delete once the user confirms.
		pendingFileName = userfileName;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String sg = String.format(getResources().getString(R.string.delete_file),  userfileName);
		String sgTitle = String.format(getResources().getString(R.string.delete_file_title),  userfileName);
		
		// The confirmation text is built from the delete_file format with the file name in it.
		CustomDialogMessage2Buttons newFragment = CustomDialogMessage2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_action_warning,
				                                                            getResources().getString(R.string.deletecol_warning_title), sg,
				                                                            R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete, R.anim.dialogbox_zoom_blink,
				                                                            null,
				                                                            R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
		// The DIALOG_DELETE_RECORD tag routes the answer to borrarFicheroAction.
		newFragment.show(ft, DIALOG_DELETE_RECORD);
	
	}
	
	private void borrarFicheroAction(String userfileName) {
		
		// Nothing to delete when the pending name was lost, for example after a cleared state.
		if (userfileName == null) return;
		
		lockUI();
		
		try {
			
			// In ASF mode a missing folder or a null result from deleteFile is turned into an
			// exception so the error toast below is shown; the success toast is shown in the
			// path-based branch.
			if (ASFFileHelper.mustUseASF()) {
				ASFFileHelper.ASFFile root = ASFFileHelper.findFile(getActivity().getApplicationContext(), ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), ASFFileHelper.confScanpetFolder);				
				if (root == null || root.fileUri == null) {
					throw new Exception();
				}
				
				if (ASFFileHelper.deleteFile(getActivity().getApplicationContext(), root.fileUri, userfileName) == null)
					throw new Exception();
			}
			else {
				ExternalStoragePublicData.deleteFile("scanpet/conf", userfileName);
				toastOK(String.format(getResources().getString(R.string.delete_file_ok), userfileName));
			}
		}
		catch (Exception ex)
		{
			toastError(String.format(getResources().getString(R.string.err_delete_file), userfileName));
		}
		
		// Refreshes the list after the delete attempt, whether it succeeded or not.
		onResume();			
		
		unLockUI();
	
	}
	
	/************************************************************************************
	 * "CARGAR" actions
	 ************************************************************************************/
			
	/**
	 * Método llamado tras pulsar "Cargar"
	 */
 	private void loadFile(String userfileName) {
 		 		
 		// The name is stored before the warning dialog, because DIALOG_LOAD_FILE carries no file
 		// name back.
 		pendingFileName = userfileName;
 		
 		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogMessage2Buttons newFragment = CustomDialogMessage2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_action_warning, getResources().getString(R.string.savesettings_warning_title),
				                                                            String.format(getResources().getString(R.string.savesettings_warning), pendingFileName),
				                                                            R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink,
				                                                            null,
				                                                            R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
		newFragment.show(ft, DIALOG_LOAD_FILE);
	}
 	
	/**
	 * Se desencadena la acción de cargar el archivo
	 */
 	private void loadFileAction(String fileName) {
 		
		// After the first confirmation, a second dialog offers three ways to load; the button
		// chosen becomes the action code 1 (positive), 2 (negative) or 3 (neutral) that
		// PreferencesSaveSettingsTool.loadXMLFile receives.
		pendingFileName = fileName;			
 			
 		String title = getResources().getString(R.string.savesettings_loadcol_title);
 		String message = String.format(getResources().getString(R.string.savesettings_loadcol), pendingFileName);
 		String positiveText = getResources().getString(R.string.savesettings_loadcol_ball);
 		String negativeText = getResources().getString(R.string.savesettings_loadcol_bcols);
 		String neutralText = getResources().getString(R.string.savesettings_loadcol_bnotcols);
 		
 		new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Reads pendingFileName at click time, so it uses whatever name the field
					// holds when the button is pressed.
					LoadXMLPreferencesRun(pendingFileName, 1);
				}
			})
			.setNegativeButton(negativeText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						
					LoadXMLPreferencesRun(pendingFileName, 2);
				}
			})
			.setNeutralButton(neutralText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						
					LoadXMLPreferencesRun(pendingFileName, 3);
				}
			})
			.show();
	}
	
	/************************************************************************************
	 * "RENOMBRAR" actions
	 ************************************************************************************/
	/**
	 * Método llamado tras pulsar el botón de "RENOMBRAR"
	 */
	private void cambiarNombre(String userfileName) {
		
		// The old name is kept here; the new one comes back as the dialog text in onDialogDone
		// under DIALOG_RENAME_RECORD.
		pendingFileName = userfileName;
		
		String sg = String.format(getResources().getString(R.string.rename_file),  userfileName);
    	String sgTitle = getResources().getString(R.string.rename_file_title);
    	
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        
    	// The text field starts empty rather than with the old name.
    	CustomDialogMessageEdittext2Buttons newFragment = CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_border_color, sgTitle, sg, "",
																		                    R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink,
																		                    null,
																		                    R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
    	newFragment.show(ft, DIALOG_RENAME_RECORD);
	
	}
			
	/**
	 * The UI is locked first and unlocked at the end on both the valid and the invalid path.
	 */
	private void cambiarNombreAction(String oldName, String newName)
	{
		
		lockUI();
		
		// Same name rules as saving: non-null, non-blank and accepted by
		// BasicStorage.isValidFileName.
		if (newName != null && !newName.trim().equals("") && BasicStorage.isValidFileName(newName)) {
			
			// Runs on the target name before the rename, in both storage modes.
			BasicStorage.backupFileIfAlreadyExists(getActivity().getApplicationContext(), "scanpet/conf", newName);
		
			try {
				
				if (ASFFileHelper.mustUseASF()) {
					ASFFileHelper.ASFFile root = ASFFileHelper.findFile(getActivity().getApplicationContext(), ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), ASFFileHelper.confScanpetFolder);				
					if (root == null || root.fileUri == null) {
						throw new Exception();
					}
					
					// A null result from renameFile counts as failure and reaches the rename-error
					// toast.
					if (ASFFileHelper.renameFile(getActivity().getApplicationContext(), root.fileUri, oldName, newName) == null)
						throw new Exception();
				}
				else {
					ExternalStoragePublicData.renameFile("scanpet/conf", oldName, newName);
				}
			}
			catch (Exception ex)
			{
				toastError(R.string.error_rename_filename);
			}
			// The list is refreshed only after a valid name; an invalid one just shows the error.
			onResume();
		}
		else
		{
			toastError(R.string.error_invalid_filename);
		}
		
		unLockUI();
		
	}
	
	/************************************************************************************
	 * HELP actions
	 ************************************************************************************/
	
	/**
	 * Método llamado para mostrar la ayuda.
	 */
	@Override
	public void showHelp() {
		
		// Help is ignored while the progress view is showing.
		if (mProgressContainer.getVisibility() == View.VISIBLE) 
			return;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The help dialog shows the savesettings_help layout with the load/save tutorial URL from
        // AppConfig.
        CustomDialogHelpWithVideoTutorial newFragment = CustomDialogHelpWithVideoTutorial.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.savesettings_help, AppConfig.getURLLoadSaveConfigTutorial(), null);
        newFragment.show(ft, DIALOG_HELP);
				
	}
	
	/**
	 * Respuesta de los diálogos: solo se actúa si no se han cancelado.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Each tag is tested on its own and cancelled dialogs do nothing; rename and save take the
		// typed text from message, the other actions use the name stored in pendingFileName when
		// the dialog was opened.
		if (tag.equals(DIALOG_DELETE_RECORD) && !cancelled) {
			borrarFicheroAction(pendingFileName);
		}
		if (tag.equals(DIALOG_RENAME_RECORD) && !cancelled) {
			cambiarNombreAction(pendingFileName, message.toString());
		}
		if (tag.equals(DIALOG_SAVE_RECORD) && !cancelled) {
			saveFileAction(message.toString());
		}
		if (tag.equals(DIALOG_LOAD_FILE) && !cancelled) {
			loadFileAction(pendingFileName);
		}
		if (tag.equals(DIALOG_GDRIVE_UPLOAD) && !cancelled) {
			processCloudAsync(pendingFileName, UPLOAD_GDRIVE);
		}
		if (tag.equals(DIALOG_DROPBOX_UPLOAD) && !cancelled) {
			processCloudAsync(pendingFileName, UPLOAD_DROPBOX);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns false while the progress view is visible, and true when it is hidden or not yet
		// bound.
		if (mProgressContainer == null)
			return true;
		else
			return (mProgressContainer.getVisibility() != View.VISIBLE);
	}

	/**
	 * Método llamado desde el botón "Cancelar"
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {       
	    @Override
	    public void onClick(View view) {	
	    	
	    	if (mProgressContainer.getVisibility() != View.VISIBLE)
	    	{
	 	 		PermissionsHelper.resetIsAndroiddialogShowing();
	    		getActivity().finish();
	    	}
	    }   
	};

	/**
	 * Método llamado desde el botón "Atrás"
	 */
	private final View.OnClickListener backButtonListener = new View.OnClickListener() {       
	    @Override
	    public void onClick(View view) {	
	    	
	    	// Closes the activity unless a load or upload is showing the progress view; the shared
	    	// Android-dialog flag is cleared first.
	    	if (mProgressContainer.getVisibility() != View.VISIBLE)
	    	{
	 	 		PermissionsHelper.resetIsAndroiddialogShowing();
	    		getActivity().finish();
	    	}
	    }   
	};

	/**
	 * Replaces the adapter contents and reattaches it to the list; a null list leaves the current
	 * cards in place.
	 */
	private void updateAdapter(ArrayList<Card> cards) {
		
        if (cards != null) {
        	mAdapter.clear();
        	mAdapter.addAll(cards);
    	    mListView.setAdapter(mAdapter);
        }	   
	}
	
	TableLayout tableButtons;
	CardArrayAdapter mAdapter;
	CardListView mListView;
	CardPopupMenu popupmenu;
	MyFileCardVO popupmenuCard;
	/**
	 * Action ids must match the ids given to the popup items in onActivityCreated and the cases in
	 * popupmenuListener.
	 */
	private final int ACTION_DELETE = 1;
	private final int ACTION_RENAME = 2;
	private final int ACTION_EMAIL = 3;
	private final int ACTION_EXTERNAL = 4;
	private final int ACTION_DROPBOX_UPLOAD = 5;
	private final int ACTION_DROPBOX_DOWNLOAD = 6;
	private final int ACTION_GDRIVE_UPLOAD = 7;
	private final int ACTION_GDRIVE_DOWNLOAD = 8;
	Button saveButton;
	Button backButton;
	/**
	 * Keys for the instance-state bundle, shared by onSaveInstanceState and onActivityCreated.
	 */
	private static final String POPUP_MENU_CARD = "popupmenuCard";
	private static final String PENDING_FILES = "pendingFileName";
	
	/**
	 * Dialog tags: each one sent to show() comes back to onDialogDone, which picks the action from
	 * it.
	 */
	private final String DIALOG_DELETE_RECORD = "DIALOG_DELETE_RECORD";
	private final String DIALOG_HELP = "DIALOG_HELP";
	private final String DIALOG_ADD_RECORD = "DIALOG_ADD_RECORD";
	private final String DIALOG_RENAME_RECORD = "DIALOG_RENAME_RECORD";
	private final String DIALOG_SAVE_RECORD = "DIALOG_SAVE_RECORD";
	private final String DIALOG_LOAD_FILE = "DIALOG_LOAD_FILE";
	private final String DIALOG_DROPBOX_UPLOAD = "DIALOG_DROPBOX_UPLOAD";
	private final String DIALOG_GDRIVE_UPLOAD = "DIALOG_GDRIVE_UPLOAD";
	private final String DIALOG_GDRIVE_DOWNLOAD = "DIALOG_GDRIVE_DOWNLOAD";

	
	/*
	 * CLOUD
	 */
	private static final int UPLOAD_DROPBOX = 1;
	/**
	 * uploadingDropboxFirstTime is set by processCloudAsync for a Dropbox upload and not cleared
	 * in this class, so from then on every onResume runs the Dropbox client check.
	 */
	private static final String UPLOADING_DROPBOX_FIRST_TIME =  "uploadingDropboxFirstTime";
	boolean uploadingDropboxFirstTime = false;
	private static final String UPLOADING_DROPBOX =  "uploadingDropbox";
	/**
	 * True from processCloudAsync until CloudAsyncTask starts; onResume retries the upload while
	 * it is set.
	 */
	boolean uploadingDropbox = false;
	/**
	 * Target codes are passed to CloudAsyncTask as strings and parsed back to int there.
	 */
	private static final int UPLOAD_GDRIVE = 2;
	private static final String UPLOADING_GDRIVE =  "uploadingGDrive";
	/**
	 * Request code for the Google account picker started by openGDriveConnection and handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_ACCOUNT_PICKER_DOWNLOADCONF = 1041;
	/**
	 * Keys under which the three password-lock flags survive recreation.
	 */
	private static final String PWD1_LOCK = "pwd1Lock";
	private static final String PWD2_LOCK = "pwd2Lock";
	private static final String PWD3_LOCK = "pwd3Lock";
	/**
	 * Credential and Drive service are rebuilt by openGDriveConnection and by the account-picker
	 * result; CloudAsyncTask reads mService.
	 */
	private GoogleAccountCredential mCredential = null;
	private Drive mService = null;
	private String mAccountName = null;
	/**
	 * The drive.file OAuth scope limits Drive access to files the app creates or opens.
	 */
	private static final String[] DRIVE_SCOPES = { "https://www.googleapis.com/auth/drive.file" };
	boolean uploadingGDrive = false;
	
	
	/**
	 * Login/Password locks
	 */
	boolean pwd1Lock = false;
	/**
	 * Like pwd1Lock, these flags are recomputed by each download method: a lock is on when that
	 * password is set, not blank and enabled for the provider's file list.
	 */
	boolean pwd2Lock = false;
	boolean pwd3Lock = false;
	/**
	 * Dismissed and cleared in onPause.
	 */
	private CustomDialog permissionsWarningDialog = null;
	
	/**
	 * The pending action and the ask count are kept in the saved state under the keys below.
	 */
	private String permissionsPendingAction = null;
	private int countPermissionsAsks = 0;
	
	private static final String MPERMISSIONS_PENDING_ACTION = "permissionsPendingAction";
	private static final String MPERMISSIONS_COUNT = "countPermissionsAsks";

	
	/**
	 * Listeners
	 */
	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {

	    @Override
	    public void onItemClick(CardPopupMenu source, int pos, int actionId) 
	    {	
	    	// The card comes from popupmenuCard, set by a long tap or the contextual button; if it
	    	// is null the NullPointerException is caught and the click does nothing.
	    	MyFileCardVO selectedCard = null;
			try {
	    	
				selectedCard = popupmenuCard;
				
				// Each case passes the card's title, the file name, to the method that opens the
				// matching dialog or intent.
				switch (actionId)
				{
					case ACTION_DELETE:	
		            	borrarFichero(selectedCard.mainTitle);
						break;
					case ACTION_RENAME:
					    
						cambiarNombre(selectedCard.mainTitle);
						
						break;
					case ACTION_EMAIL:
						enviarCorreo(selectedCard.mainTitle);
						break;
					case ACTION_EXTERNAL:
						enviarExterno(selectedCard.mainTitle);
						break;
					case ACTION_DROPBOX_UPLOAD:
						dropboxUpload(selectedCard.mainTitle);
						break;
					case ACTION_DROPBOX_DOWNLOAD:
						dropboxDownload();
						break;
					case ACTION_GDRIVE_UPLOAD:
						GDriveUpload(selectedCard.mainTitle);
						break;
					case ACTION_GDRIVE_DOWNLOAD:
						GDriveDownload();
						break;
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
	   
	    }

	};
	
	/**
	 * Sends the file by e-mail to the configured address.
	 *
	 */
	private void enviarCorreo(String userfileName)
	{
		
       	/*
       	 * CORREO ELECTRÓNICO
       	 */
    	String[] recipients = new String[] {
    		  AppConfig.getEmailAddress(getActivity())  // recipient 1
    		};  

		// Stays null when, in ASF mode, the folder or the file cannot be found.
		Uri fileUri = null;
		
		ArrayList<Uri> listURI = new ArrayList<Uri>();
		
	    if (ASFFileHelper.mustUseASF()) {
	    	ASFFileHelper.ASFFile root = ASFFileHelper.findFile(getActivity().getApplicationContext(), ASFFileHelper.getScanpetFolder(getActivity().getApplicationContext()), ASFFileHelper.confScanpetFolder);
	    	if (root != null && root.fileUri != null) {
		    	ASFFileHelper.ASFFile fileASF = ASFFileHelper.findFile(getActivity().getApplicationContext(), root.fileUri, userfileName);
				if (fileASF!= null && fileASF.fileUri != null)
					fileUri = fileASF.fileUri;
	    	}
	    }
	    else {
			File fileIn = new File(ExternalStoragePublicData.getFileName("scanpet/conf",userfileName));
	    	// Path-based files are shared through a FileProvider content URI; the authority built
	    	// from the package name plus ".fileProviders.GenericFileProvider" has to match the
	    	// provider declared in the manifest.
	    	fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider",fileIn);
	    }
		
	    listURI.add(fileUri);
    	
	  	// Sent as text/xml with an empty subject and body to the single address configured in
	  	// AppConfig.
	  	IntentsTools.sendEmail(getActivity(), recipients, "", "", listURI, null, "text/xml");

    }
	
	/**
	 * A card bound to the file inner layout; its vo holds the id, title, type and thumbnail that
	 * LoaderAsyncTask fills in before the card is shown.
	 */
	public static class MyCard extends Card {

		public MyCard(Context context) {
			super(context, R.layout.card_scanpet_file_inner_layout);
		}
		
		/**
		 * Filled by LoaderAsyncTask and read when the card's views are bound and when its menu is
		 * opened.
		 */
		MyFileCardVO vo = new MyFileCardVO();

		/**
	     * This method completes and fills all inner elements of the card.
	     * 
	     * @param parent
	     * @param view
	     */
	    @Override
	    public void setupInnerViewElements(ViewGroup parent, View view){
	    	
	    	// Binds title and thumbnail from vo, applies the normal file colours, and wires the
	    	// contextual button; a missing resource is only printed.
	    	try {
	    	
	    	// Hago referencia al container
	    	LinearLayout linearlayout = (LinearLayout)parent.findViewById(R.id.inner_title_bar);
	    	
	    	// Hago referencia a los elementos del layout
	    	TextView mTitle = (TextView)parent.findViewById(R.id.main_inner_title);
	    	ImageView mThumbnail = (ImageView)parent.findViewById(R.id.main_inner_thumbnail);
	    	ImageView contextualButton = (ImageView)parent.findViewById(R.id.contextual_button);
	        
	       	if (mTitle != null) {
	       		mTitle.setText(vo.mainTitle);
	       	}

	       	if (mThumbnail != null) {
	       		// The thumbnail resource id is the one LoaderAsyncTask chose from the card type.
	       		mThumbnail.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
	       	}
	       			
	       	mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
	       	linearlayout.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
	       	
	    	contextualButton.setOnClickListener(new View.OnClickListener() {
		       			 
		       	 @Override
		       	 public void onClick(View v) {
		 			       
		       		// Same live-fragment lookup as the card listeners, so the button opens the
		       		// popup menu of the fragment currently in content_frame for this card's vo.
		       		PreferencesSaveSettingsFragment frag = (PreferencesSaveSettingsFragment) (((Activity) v.getContext()).
			        								 getFragmentManager().findFragmentById(R.id.content_frame));
			 		 if (frag != null)
				     {

		      		     frag.popupmenuCard = vo;
		 				 frag.popupmenu.show(v);
		      		 }
		       	 }		       		        	 
		    });	
	    	
	    	}
	    	catch (Resources.NotFoundException ex) {ex.printStackTrace();}

	    }

	}
	
	private void GDriveUpload(String fileName) {
		
		// Clears the shared Android-dialog flag before asking the user to confirm the upload.
		PermissionsHelper.resetIsAndroiddialogShowing();
			
		GDriveUploadWithPermission(fileName);
		
	}
	
		
	/**
	 * Sin protección después de obtener el permiso
	 * @param fileName
	 */
	private void GDriveUploadWithPermission(String fileName) {
			
		 // Stored so the DIALOG_GDRIVE_UPLOAD answer can start the upload through
		 // processCloudAsync.
		 pendingFileName = fileName;
		 
		 FragmentTransaction ft = getFragmentManager().beginTransaction();

		  String sg = String.format(getResources().getString(R.string.gdrive_config_upload_warning),  fileName);
	      CustomDialogMessage2Buttons newFragment = CustomDialogMessage2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_google_drive, getResources().getString(R.string.gdrive), sg, 
				                                 		R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink,
				                                 		null,
				                                 		R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
			newFragment.show(ft, DIALOG_GDRIVE_UPLOAD);
		}
			
	/**
	 * Abre la conexión con GDrive; si no hay usuario, pide elegir la cuenta
	 */
	private boolean openGDriveConnection(){
		
		// Initialize credentials and service object.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity(), Arrays.asList(DRIVE_SCOPES));
     
		// With no stored account, the picker is started and false is returned; onActivityResult
		// stores the choice and restarts the upload.
		String gdrive_user = AppConfig.getGDriveUser(getActivity());	
		if (gdrive_user == null) {
			
			startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_DOWNLOADCONF); 
			return false;
		}
		else {
		    mCredential.setSelectedAccountName(gdrive_user);
		    
		    // With a stored account the Drive service is built right away and the caller goes on
		    // with the upload.
		    mService = GDriveFragmentHelper.getDriveService(mCredential);
			   
		    return true;
		}
		    
	}	
		
	/**
	 * Este es el método de DropBox
	 */
	private void dropboxUpload(String fileName) {
		// Stored so the DIALOG_DROPBOX_UPLOAD answer can start the upload through
		// processCloudAsync.
		pendingFileName = fileName;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String sg = String.format(getResources().getString(R.string.dropbox_config_upload_warning),  fileName);
        CustomDialogMessage2Buttons newFragment = CustomDialogMessage2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_dropbox, getResources().getString(R.string.dropbox), sg,
    				                                 		R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink,
    				                                 		null,
    				                                 		R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null);
        newFragment.show(ft, DIALOG_DROPBOX_UPLOAD);

      	
	}
	
	/**
	 * Abre la conexión con Dropbox
	 */
	private boolean openDropboxConnection(){
		
		// Reuses an existing client; otherwise tries to create one, and false means
		// processCloudAsync has to start Dropbox authentication.
		if (dropboxClient != null) return true; 
		
		if ((dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext())) != null)
		{
			return true;
		}
		else
		{
			return false;	
		}
	}
	
	private void dropboxDownload() {
		
		// Ignored while the progress view is showing.
		if (mProgressContainer.getVisibility() == View.VISIBLE) return;
		
		// The locks are reset and recomputed on each call, so a password turned off in the
		// settings stops applying at once.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;
		
		if ((AppConfig.getPwd1(getActivity()) != null) && !AppConfig.getPwd1(getActivity()).trim().equals("") && 
			AppConfig.getPwd1_dropbox_filelist(getActivity())) {
			pwd1Lock = true;
		}
		if ((AppConfig.getPwd2(getActivity()) != null) && !AppConfig.getPwd2(getActivity()).trim().equals("") && 
				AppConfig.getPwd2_dropbox_filelist(getActivity())) {
			pwd2Lock = true;
		}
		if ((AppConfig.getPwd3(getActivity()) != null) && !AppConfig.getPwd3(getActivity()).trim().equals("") && 
				AppConfig.getPwd3_dropbox_filelist(getActivity())) {
			pwd3Lock = true;
		}
		
		// With no lock active the file list opens directly; otherwise a password is asked first.
		if (!pwd1Lock && !pwd2Lock && !pwd3Lock) {
			dropboxFilesAccessGranted();
		}
		else {
			String sg = getResources().getString(R.string.pwd_dialog_text);
			String sgTitle = getResources().getString(R.string.chapter_pwd);
			String sgOk = getResources().getString(R.string.firsttime_button_ok);
			
			    /**
			     * Pedimos login/clave
			     */	
	    	final EditText input = new EditText(getActivity()); 
	    	
	    	new AlertDialog.Builder(getActivity())
		      .setTitle(sgTitle)
		      .setMessage(sg)
		      .setView(input)
		      .setPositiveButton(sgOk,
		      new DialogInterface.OnClickListener() { 
		          public void onClick(DialogInterface dialog, int which) { 
		           
		        	  boolean accessGranted = false;
		        	  String pwd = input.getText().toString();
		        	  if (pwd == null) {
		        		  toastError(R.string.pwd_dialog_error);
		        	  }
		        	  else {
		        		  // Any one active password grants access; for example with pwd1 "abc"
		        		  // enabled for Dropbox and pwd2 blank, typing "abc" opens the list and
		        		  // anything else shows the error toast.
		        		  if (pwd1Lock && pwd.equals(AppConfig.getPwd1(getActivity())))
		        			  accessGranted = true;
		        		  else if (pwd2Lock && pwd.equals(AppConfig.getPwd2(getActivity())))
		        			  accessGranted = true;
		        		  else if (pwd3Lock && pwd.equals(AppConfig.getPwd3(getActivity())))
		        			  accessGranted = true;
		        		  
		        		  if (accessGranted)
		        			  dropboxFilesAccessGranted();
		        		  else
		        			  toastError(R.string.pwd_dialog_error);
		        	  }
		          } 
		      })
		     .show();
		}	
			
	}
	
	private void GDriveDownload() {
		
		// Same gate as dropboxDownload, but using the Google Drive file-list flags of each
		// password.
		if (mProgressContainer.getVisibility() == View.VISIBLE) return;
		
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;
		
		if ((AppConfig.getPwd1(getActivity()) != null) && !AppConfig.getPwd1(getActivity()).trim().equals("") && 
			AppConfig.getPwd1_gdrive_filelist(getActivity())) {
			pwd1Lock = true;
		}
		if ((AppConfig.getPwd2(getActivity()) != null) && !AppConfig.getPwd2(getActivity()).trim().equals("") && 
				AppConfig.getPwd2_gdrive_filelist(getActivity())) {
			pwd2Lock = true;
		}
		if ((AppConfig.getPwd3(getActivity()) != null) && !AppConfig.getPwd3(getActivity()).trim().equals("") && 
				AppConfig.getPwd3_gdrive_filelist(getActivity())) {
			pwd3Lock = true;
		}
		
		if (!pwd1Lock && !pwd2Lock && !pwd3Lock) {
			gdriveFilesAccessGranted();
		}
		else {
			String sg = getResources().getString(R.string.pwd_dialog_text);
			String sgTitle = getResources().getString(R.string.chapter_pwd);
			String sgOk = getResources().getString(R.string.firsttime_button_ok);
			
			    /**
			     * Pedimos login/clave
			     */	
	    	final EditText input = new EditText(getActivity()); 
	    	
	    	new AlertDialog.Builder(getActivity())
		      .setTitle(sgTitle)
		      .setMessage(sg)
		      .setView(input)
		      .setPositiveButton(sgOk,
		      new DialogInterface.OnClickListener() { 
		          public void onClick(DialogInterface dialog, int which) { 
		           
		        	  boolean accessGranted = false;
		        	  String pwd = input.getText().toString();
		        	  if (pwd == null) {
		        		  toastError(R.string.pwd_dialog_error);
		        	  }
		        	  else {
		        		  // Checks the active locks in order 1, 2, 3; the first matching password
		        		  // grants access.
		        		  if (pwd1Lock && pwd.equals(AppConfig.getPwd1(getActivity())))
		        			  accessGranted = true;
		        		  else if (pwd2Lock && pwd.equals(AppConfig.getPwd2(getActivity())))
		        			  accessGranted = true;
		        		  else if (pwd3Lock && pwd.equals(AppConfig.getPwd3(getActivity())))
		        			  accessGranted = true;
		        		  
		        		  if (accessGranted)
		        			  gdriveFilesAccessGranted();
		        		  else
		        			  toastError(R.string.pwd_dialog_error);
		        	  }
		          } 
		      })
		     .show();
		}	
			
	}
		
	/**
	 * Este es el método para descargar de Dropbox
	 */
	private void dropboxFilesAccessGranted() {
		// Replaces the content frame with the Dropbox file list, added to the back stack under
		// FRAGMENT_TAG so Back returns here; the arguments bundle is empty.
		DropboxConfigFileFragment frag = new DropboxConfigFileFragment();
		
    	Bundle arguments = new Bundle();
		frag.setArguments(arguments);
		
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().addToBackStack(FRAGMENT_TAG)
			.replace(R.id.content_frame, frag).commit();

	}
	
	private void gdriveFilesAccessGranted() {
		
		// Delegates to gdriveFileWithPermission, which opens the Drive file list.
		gdriveFileWithPermission();
		
	}
    
/****************************************************************************************************************
 * 
 * Abre la lista de archivos de configuración en GDrive
 * 
 ****************************************************************************************************************/
	private void gdriveFileWithPermission()
	{
		
        // Same transaction as for Dropbox, with the Drive file-list fragment and an empty
        // arguments bundle.
        GDriveConfigFileFragment frag = new GDriveConfigFileFragment();
    	
    	Bundle arguments = new Bundle();
		frag.setArguments(arguments);
		
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().addToBackStack(FRAGMENT_TAG)
			.replace(R.id.content_frame, frag).commit();
		    	
	}
	
	/**
	 * Created lazily by openDropboxConnection or onResume and read by CloudAsyncTask from its
	 * background thread.
	 */
	private DbxClientV2 dropboxClient;
	
	private void debugToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
/**
 *  CLOUD START
 */

	private void processCloudAsync(String fileName, int target)	{
	   	
		// Stays true for a target that is neither code, so a task is started that uploads nothing
		// and returns null.
		boolean ok = true;
				
		// A null name, for example after pendingFileName was cleared, starts nothing.
		if (fileName == null)
			return;
				
		// For Dropbox both flags are set before connecting, so an authentication round trip ends
		// in onResume retrying the same file.
		if (target == UPLOAD_DROPBOX) {
			uploadingDropbox = true;
    		uploadingDropboxFirstTime = true;
			ok = openDropboxConnection();
		}
		// For Drive a false result means the account picker is open; onActivityResult resumes the
		// upload.
		if (target == UPLOAD_GDRIVE) {
			uploadingGDrive = true;
			ok = openGDriveConnection();
		}
					
	   	if (ok) {
	   		lockUI();
	   		
	   		// The application context lets the task still show a toast after the fragment is gone;
	   		// the target code goes in as a string, for example 2 becomes "2".
	   		CloudAsyncTask task = new CloudAsyncTask(getActivity().getApplicationContext(), this);
	   		task.execute(fileName, ""+target);
	   	}
	   	else {	
	   		/*
	   		 * Sin cliente de Dropbox se inicia la autenticación
	   		 */
	   		if (dropboxClient == null && uploadingDropbox) {	
	   			// A missing Dropbox client starts the authentication flow; onResume continues
	   			// after it returns.
	   			DropboxHelperV2.initAuthentication((Activity) getActivity());
	   		}	
	   	}
	   	
	}

	/**
	 * Runs one upload off the main thread and reports its message on the main thread; the fragment
	 * is held weakly like in LoaderAsyncTask.
	 */
	static class CloudAsyncTask extends AsyncTask<String, Void, String> {

		Context appContext = null;
    	WeakReference<PreferencesSaveSettingsFragment> fragRef;
    	
		CloudAsyncTask(Context ctx, PreferencesSaveSettingsFragment mfragment) {
			appContext = ctx;
			fragRef = new WeakReference<PreferencesSaveSettingsFragment>(mfragment);
		}
	   
	   @Override
	   protected String doInBackground(String... params) {
	      
			int target = 0;
			String msg = null;
			
			String fileName = params[0];
			// Parses the target code back from the string built in processCloudAsync.
			target = (new Integer(params[1])).intValue();
			
			try {
            	// The flags are cleared before uploading so a later onResume does not start the
            	// same upload again.
            	fragRef.get().uploadingDropbox = false;
            	fragRef.get().uploadingGDrive = false;
			    if (target == UPLOAD_GDRIVE) {
	        		// Each helper returns the message shown to the user; msg stays null when an
	        		// exception is thrown.
	        		msg = GDriveFragmentHelper.uploadConfigFile(appContext, fragRef.get(), fragRef.get().mService, fileName);
	        	}
	        	else if (target == UPLOAD_DROPBOX) {	              	
	        		msg = DropboxHelperV2.uploadConfigFile(appContext, fragRef.get().dropboxClient, fileName);		
	        	}
			}
			catch (Exception ex) { ex.printStackTrace(); }
			
			return msg;
       
		}
    	
       @Override
       @SuppressWarnings("deprecation")
       protected void onPostExecute(String msg) {
    	   
   	    	try {
            	// Shows the UI again first, even when the fragment's views are no longer
            	// available.
            	fragRef.get().unLockUI();
   	    	}
   	    	catch (Exception ex) {
   	    		ex.printStackTrace();
	    	}    	      	

            try {
            	// If the activity is gone, the exception sends a non-null message to a plain Toast
            	// on the application context instead.
            	LayoutInflater inflater = fragRef.get().getActivity().getLayoutInflater();
           		if (msg != null)
	               	ToastTools.showInfoToast((Activity) fragRef.get().getActivity(), msg);   			
   	        }
   	        catch (Exception ex) {
   	        	// Para evitar un error en el "getLayoutInflater"
              	if (msg != null)
               		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();  
            }
            
            try {
            	// Forgets the card chosen from the menu, since the action is over.
            	fragRef.get().popupmenuCard = null;	                 
            }
            catch (Exception ex) {
            	ex.printStackTrace();
   	    	}   
            
            try {
            	// The name is kept when the message asks the user to log in first, so the retry
            	// after logging in reuses it; any other non-null message clears it, and a null
            	// message leaves it as it was.
            	if (msg != null && !msg.equals(fragRef.get().getResources().getString(R.string.cloud_please_log_before)))
            		fragRef.get().pendingFileName = null;                 
            }
            catch (Exception ex) {
            	// If the check fails, the pending name is cleared anyway.
            	try {fragRef.get().pendingFileName = null; }
            	catch (Exception ex2) {ex2.printStackTrace();}
   	    	}   
	   }	
	    
	}

    /*************************************
	 * CLOUD END
	 *************************************/
	     
	    public void SaveXMLPreferences(String userfileName){
	    	
	    	// A null name writes nothing; the UI is locked for the write and unlocked at the end
	    	// on both paths.
	    	if (userfileName == null) return;
	    	
	    	lockUI();
	    	OutputStreamWriter out = null;
	    	
	    	try {
	    		
	    		if (ASFFileHelper.mustUseASF()) {
	    			Context ctx = getActivity().getApplicationContext();
	    			// In ASF mode the conf folder is created if needed, any existing file of that
	    			// name goes through backupFileIfAlreadyExists, and the generated preferences
	    			// XML is written by URI; a null result counts as failure.
	    			ASFFileHelper.ASFFile root = ASFFileHelper.createFolder(ctx, ASFFileHelper.getScanpetFolder(ctx), ASFFileHelper.confScanpetFolder);
	    	    	BasicStorage.backupFileIfAlreadyExists(getActivity().getApplicationContext(), "scanpet/conf", userfileName);
		    		if (ASFFileHelper.writeStringFile(ctx, root.fileUri, userfileName, PreferencesSaveSettingsTool.generatePreferencesXML(getActivity().getApplicationContext()).toString()) == null)
		    			throw new Exception();
	    		}
	    		else {
			    	// In path mode the directory is created, the backup step runs, and the XML is
			    	// written with an OutputStreamWriter in the platform default charset.
			    	ExternalStoragePublicData.createDirectory("scanpet/conf");
	    		
			    	BasicStorage.backupFileIfAlreadyExists(getActivity().getApplicationContext(), "scanpet/conf", userfileName);
			    	
			    	out = new OutputStreamWriter(new FileOutputStream((ExternalStoragePublicData.getFileName("scanpet/conf", userfileName))));
			    	out.write(PreferencesSaveSettingsTool.generatePreferencesXML(getActivity().getApplicationContext()).toString());
				    out.close();
	    		}
	    		
		    	// Success toast with the file name; a failure instead shows the save error with
		    	// the exception message appended.
		    	toastOK(String.format(getResources().getString(R.string.savesettings_saving_ok),  userfileName));
	    	}
	    	catch (Exception e) {
	    		// In the ASF branch out is still null, so this close throws and the empty catch
	    		// ignores it.
	    		try {out.close();} catch (Exception ex) {} 
				String msgException =  " - EXCEPTION: " + e.getMessage();	
	    		toastError(String.format(getResources().getString(R.string.savesettings_err_saving),  userfileName) + msgException);
	    		
	    		e.printStackTrace();
				
	    	}
	    			    	
	    	unLockUI();
	    	    	
	    }    
	    
	    
	    public void LoadXMLPreferencesRun(String fileName, int action){	    	
	    	
	    	// A null name loads nothing; the UI is locked during the load and unlocked at the end.
	    	if (fileName == null) return;
	    	
	    	lockUI();
	    	
	    	try {
	    		
	    		// In ASF mode the conf folder and then the file are opened by URI; a missing
	    		// folder or null stream is turned into an exception for the error path.
	    		if (ASFFileHelper.mustUseASF()) {
	    			Context ctx = getActivity().getApplicationContext();
	    			ASFFileHelper.ASFFile root = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), ASFFileHelper.confScanpetFolder);
	    			if (root == null || root.fileUri == null)
	    				throw new Exception();
	    	    	// The read handle is closed once loadXMLFile finishes, whether or not it succeeds.
	    	    	// A failure closing it does not turn a load into an error.
	    	    	ASFFileHelper.ASFReadFile fis = ASFFileHelper.openReadFile(ctx, root.fileUri, fileName);
	    			if (fis == null || fis.fis == null)
	    				throw new Exception();
	    			try {
	    				PreferencesSaveSettingsTool.loadXMLFile(fis.fis, action, getActivity().getApplicationContext());
	    			}
	    			finally {
	    				try {
	    					ASFFileHelper.closeReadFile(fis);
	    				}
	    				catch (Exception ex2) {}
	    			}
	    		}
	    		else {
	    			// In path mode the file is opened directly, and the finally block closes it
	    			// whether the load succeeds or not.
	    			FileInputStream in = new FileInputStream(ExternalStoragePublicData.getFile("scanpet/conf", fileName));
	    			try {
	    				PreferencesSaveSettingsTool.loadXMLFile(in, action, getActivity().getApplicationContext());
	    			}
	    			finally {
	    				try { in.close(); } catch (Exception ex2) {}
	    			}
	    		}
		    	
				// Success toast with the file name, shown only when loadXMLFile returns without
				// throwing.
				toastOK(String.format(getResources().getString(R.string.savesettings_loading_ok),  fileName));
				
		    }
		    catch (Exception e) {
				 // Any failure shows the load error with the exception message appended and then
				 // calls AppConfig.createExcelCols.
				 String msgException =  " - EXCEPTION: " + e.getMessage();	
				 toastError(String.format(getResources().getString(R.string.savesettings_err_loading),  fileName) + msgException);
				 e.printStackTrace();
				 
				 AppConfig.createExcelCols(getActivity());
			 }
	    	
	    	unLockUI();
	    }

	    
}
