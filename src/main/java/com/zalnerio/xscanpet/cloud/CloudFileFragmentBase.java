/*
 * Holds the shared flow of a cloud file list. onResume checks storage, locks the UI and calls
 * openConnection; once linked, LoaderAsyncTask lists and sorts the file names in the background,
 * builds cards and unlocks the UI. Card taps and popup entries open confirmation dialogs whose
 * answers arrive in onDialogDone, which starts CloudAsyncTask. That task runs the subclass
 * operation, toasts its message and reloads the list. pendingFileName, pendingPhotos,
 * popupmenuCard and signInTried carry state across dialogs, sign-in and recreation, so they are
 * saved with the instance state.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.shamanland.fab.FloatingActionButton;
import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittext2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The screen of DropboxConfigFileFragment for any cloud folder: the files of the folder as cards;
 * a tap downloads a file, the popup menu downloads, deletes or renames it. The subclass names the
 * cloud (Dropbox or Google Drive), the title, and does the cloud work in listFiles / download /
 * delete / rename, which run in the background. This base links with the cloud: the stored Dropbox
 * credential or the stored Google account, else one sign-in (the Dropbox sign-in, or the Google
 * account chooser, request 1041); if that brings no link, the screen closes.
 */
public abstract class CloudFileFragmentBase extends CursorCardsListFragment implements OnDialogDoneListener {

	/**
	 * Values of getCloud; isDropbox treats anything other than CLOUD_DROPBOX as Google Drive.
	 */
	static final int CLOUD_DROPBOX = 1;
	static final int CLOUD_GDRIVE = 2;
	/**
	 * Drive's per-file scope, used both for the stored-account credential and for the account
	 * chooser.
	 */
	private static final String[] DRIVE_SCOPES = { DriveScopes.DRIVE_FILE };

	// popup menu entries
	private final int ACTION_DELETE = 1;
	/**
	 * Action ids of the popup entries, matched in popupmenuListener.
	 */
	private final int ACTION_RENAME = 2;
	private final int ACTION_DOWNLOAD = 3;

	// dialogs and cloud actions (the action codes travel as text to CloudAsyncTask)
	private final String DIALOG_HELP = "DIALOG_HELP";
	private final String DIALOG_DELETE = "DIALOG_DELETE_CLOUD";
	private final String DIALOG_RENAME = "DIALOG_RENAME_CLOUD";
	private final String DIALOG_DOWNLOAD = "DIALOG_DOWNLOAD_CLOUD";
	/**
	 * Cloud action codes, sent as text in the third CloudAsyncTask parameter and parsed back with
	 * Integer.parseInt.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DELETE = 2;
	private static final int RENAME = 3;

	View root;
	CardPopupMenu popupmenu;
	CardListView mListView;
	CardArrayAdapter mAdapter;
	MyFileCardVO popupmenuCard;
	FloatingActionButton cancelButton;
	/**
	 * The file an open dialog or pending download refers to. It is kept until a cloud action
	 * finishes, and also when a log-in is required.
	 */
	String pendingFileName;
	/**
	 * Photo choice of the download dialog: 0 none, 1 all, 2 only missing. It travels as the fourth
	 * task parameter.
	 */
	int pendingPhotos;
	/**
	 * Set once the single sign-in attempt has started, so a second failed link closes the screen
	 * instead of signing in again.
	 */
	boolean signInTried = false;
	protected DbxClientV2 dropboxClient;
	protected Drive mService;

	/** CLOUD_DROPBOX or CLOUD_GDRIVE. */
	abstract int getCloud();

	abstract int getTitleRes();

	abstract int getDrawerPosition();

	/** Data files have a PHOTOS_ folder: a download asks which photos come along (0 none, 1 all, 2 missing). */
	abstract boolean hasPhotos();

	/** The file names of the folder; null when there is none. Runs in the background. */
	abstract ArrayList<String> listFiles(Context appContext) throws Exception;

	/** Downloads the file and answers the message to show. Runs in the background. */
	abstract String download(Context appContext, String fileName, int photosMode) throws Exception;

	abstract void delete(String fileName) throws Exception;

	abstract void rename(String fileName, String newName) throws Exception;

	private boolean isDropbox() {
		return getCloud() == CLOUD_DROPBOX;
	}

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
		onCreateView(root);
		mListView = (CardListView) root.findViewById(R.id.lista_items);
		// Starts empty; updateAdapter fills it when LoaderAsyncTask finishes.
		mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		((TextView) root.findViewById(R.id.footer)).setText(R.string.dropbox_file_footer);
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("popupmenuCard", popupmenuCard);
		outState.putString("pendingFileName", pendingFileName);
		outState.putInt("pendingPhotos", pendingPhotos);
		outState.putBoolean("signInTried", signInTried);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		popupmenu = new CardPopupMenu(getActivity(), 1);
		// Entry 0 of this array is the delete label and entry 1 the rename label.
		String[] actions = getResources().getStringArray(R.array.cloud_file_opc_menu);
		popupmenu.addActionItem(new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(
				isDropbox() ? R.string.dropbox_download : R.string.gdrive_download),
				getResources().getDrawable(R.drawable.ic_cloud_download)));
		popupmenu.addActionItem(new CardPopupMenuItem(ACTION_DELETE, actions[0], getResources().getDrawable(R.drawable.ic_delete)));
		popupmenu.addActionItem(new CardPopupMenuItem(ACTION_RENAME, actions[1], getResources().getDrawable(R.drawable.ic_border_color)));
		popupmenu.setOnActionItemClickListener(popupmenuListener);
		// Restores the pending file, photo choice and sign-in flag, so a dialog answer or a
		// sign-in return that follows recreation still finds them.
		if (savedInstanceState != null) {
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
			pendingFileName = savedInstanceState.getString("pendingFileName");
			pendingPhotos = savedInstanceState.getInt("pendingPhotos");
			signInTried = savedInstanceState.getBoolean("signInTried");
		}
		// A negative answer from the purchase check closes the activity.
		if (Ads.checkPurchaseActivity(getActivity()) < 0) {
			getActivity().finish();
		}
		asyncIncTicks();
	}

	public void asyncIncTicks() {
		final Context ctx = getActivity().getBaseContext();
		// The context is taken before the thread starts, while the fragment is still attached; the
		// purchase and tick calls then run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InAppConfig.getFullPurchasedAppWithDisk(ctx);
				Ads.syncTicks(ctx);
				Ads.incTicks(ctx);
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(getTitleRes()));
			((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(getDrawerPosition(), true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(
					isDropbox() ? R.drawable.ic_dropbox : R.drawable.ic_google_drive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// the scanpet folder must be reachable
		if (ASFFileHelper.mustUseASF()) {
			if (!ASFFileHelper.isScanpetFolderGranted(getActivity().getApplicationContext())) {
				Intent intent = new Intent(getActivity(), ASFFolderWizardStepB.class);
				intent.putExtra("action", 2);
				startActivity(intent);
			}
		} else if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
			toastError(R.string.savesettings_no_directory);
			finishThis();
			return;
		}
		// Locked before linking, so the list and cancel button stay hidden until the load ends or
		// the screen closes.
		lockUI();
		// When openConnection starts a sign-in it answers false; the next onResume, after the
		// sign-in screen returns, tries again.
		if (openConnection())
			new LoaderAsyncTask(this).execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Puts back the app's default action-bar icon when the cloud screen is left.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		try {
			// Keeps the popup from outliving the visible fragment; any error from dismissing is
			// ignored.
			popupmenu.dismiss();
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * The account chooser (1041) stores the picked account, and onResume, which follows, links
	 * with it. The Drive consent screens retry the download (1043) or close the list (1044).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GDriveFragmentHelper.REQUEST_ACCOUNT_PICKER:
			// Only a successful pick with an account name is stored. Otherwise the next
			// openConnection finds no account and, with signInTried already set, shows the link
			// error.
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null)
				AppConfig.setGDriveUser(getActivity(), data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			break;
		case GDriveFragmentHelper.REQUEST_AUTHORIZATION_DOWNLOAD:
			if (resultCode == Activity.RESULT_OK)
				processCloudAsync(pendingFileName, null, DOWNLOAD);
			else
				toastError(R.string.gdrive_link_ko);
			break;
		case GDriveFragmentHelper.REQUEST_AUTHORIZATION_FILELIST:
			if (resultCode != Activity.RESULT_OK) {
				toastError(R.string.gdrive_link_ko);
				finishThis();
			}
			break;
		}
	}

	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
		@Override
		public void onItemClick(CardPopupMenu source, int pos, int actionId) {
			try {
				// popupmenuCard is set by showPopupMenu just before the menu opens; a null card
				// ends in the catch below.
				String fileName = popupmenuCard.mainTitle;
				switch (actionId) {
				case ACTION_DELETE:
					borrarFichero(fileName);
					break;
				case ACTION_RENAME:
					cambiarNombre(fileName);
					break;
				case ACTION_DOWNLOAD:
					descargarFichero(fileName);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// leaving is refused while the list is loading or a file is on its way
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The progress container is visible while the list loads and while a cloud action
			// runs.
			if (mProgressContainer.getVisibility() != View.VISIBLE) {
				finishThis();
			}
		}
	};

	private void updateAdapter(ArrayList<Card> cards) {
		// A null list leaves the current cards as they are.
		if (cards != null) {
			mAdapter.clear();
			mAdapter.addAll(cards);
			mListView.setAdapter(mAdapter);
		}
	}

	private void finishThis() {
		// With an empty back stack this fragment is the activity's only screen, so the activity
		// closes; otherwise the previous fragment comes back.
		if (getActivity().getFragmentManager().getBackStackEntryCount() == 0)
			getActivity().finish();
		else
			getActivity().getFragmentManager().popBackStack();
	}

	// *** descargar fichero
	private void descargarFichero(String fileName) {
		// Stored because the confirmation dialog reports back to onDialogDone only with its tag.
		pendingFileName = fileName;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String mensaje = String.format(getResources().getString(
				isDropbox() ? R.string.dropbox_download_warning : R.string.gdrive_download_warning), fileName);
		String title = getResources().getString(isDropbox() ? R.string.dropbox : R.string.gdrive);
		CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_cloud_download, title, mensaje,
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_download,
				R.anim.dialogbox_zoom_blink, null,
				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_DOWNLOAD);
	}

	/** Data files: the photos to bring along are asked first, as the cloud menu does. */
	private void descargarFicheroAction(final String fileName) {
		if (fileName == null)
			return;
		// Reset for each download so an earlier choice is not reused; 0 is also the item
		// preselected in the dialog.
		pendingPhotos = 0;
		if (!hasPhotos()) {
			processCloudAsync(fileName, null, DOWNLOAD);
			return;
		}
		// The item order matches the pendingPhotos values 0, 1 and 2.
		CharSequence[] items = { getResources().getString(R.string.dlgimg_download_opc_noupload),
				getResources().getString(R.string.dlgimg_download_opc_uploadall),
				getResources().getString(R.string.dlgimg_download_opc_uploadnoexist) };
		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.dlgimg_download_title))
				.setIcon(isDropbox() ? R.drawable.dropbox_little : R.drawable.gdrive_little)
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap only records the choice; the download starts with the positive
						// button.
						pendingPhotos = which;
					}
				})
				.setPositiveButton(getResources().getString(isDropbox() ? R.string.dropbox_download : R.string.gdrive_download),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								processCloudAsync(fileName, null, DOWNLOAD);
							}
						})
				.create().show();
	}

	// *** borrar fichero
	private void borrarFichero(String fileName) {
		pendingFileName = fileName;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String mensaje = String.format(getResources().getString(R.string.delete_file), fileName);
		String title = String.format(getResources().getString(R.string.delete_file_title), fileName);
		CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_action_warning, title, mensaje,
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete,
				R.anim.dialogbox_zoom_blink, null,
				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_DELETE);
	}

	// *** cambiar nombre de fichero
	private void cambiarNombre(String fileName) {
		pendingFileName = fileName;
		String mensaje = String.format(getResources().getString(R.string.rename_file), fileName);
		String title = getResources().getString(R.string.rename_file_title);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_border_color, title, mensaje, "",
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept,
				R.anim.dialogbox_zoom_blink, null,
				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_RENAME);
	}

	private void cambiarNombreAction(String oldFileName, String newFileName) {
		// Rejects null, blank and names that BasicStorage judges invalid before any cloud call is
		// made.
		if (newFileName == null || newFileName.trim().equals("") || !BasicStorage.isValidFileName(newFileName)) {
			toastError(R.string.error_invalid_filename);
		} else {
			processCloudAsync(oldFileName, newFileName, RENAME);
		}
	}

	@Override
	public void showHelp() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet),
				R.layout.clouddownload_help).show(ft, DIALOG_HELP);
	}

	@Override
	public boolean onBackPressed() {
		if (mProgressContainer == null)
			return true;
		return mProgressContainer.getVisibility() != View.VISIBLE;
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence input) {
		// A cancelled dialog leaves pendingFileName set; the next menu action overwrites it.
		if (cancelled)
			return;
		if (tag.equals(DIALOG_DELETE))
			processCloudAsync(pendingFileName, null, DELETE);
		if (tag.equals(DIALOG_RENAME))
			cambiarNombreAction(pendingFileName, input.toString());
		if (tag.equals(DIALOG_DOWNLOAD))
			descargarFicheroAction(pendingFileName);
	}

	// *** AsyncTasks
	private void processCloudAsync(String fichero, String nuevoNombre, int action) {
		// A null file name, for example after a finished action cleared pendingFileName, starts
		// nothing.
		if (fichero == null)
			return;
		// If the link is gone, this may start the sign-in instead, and the requested action is not
		// run.
		if (openConnection()) {
			lockUI();
			// The application context outlives the fragment; the task uses it for the strings and
			// the download.
			new CloudAsyncTask(getActivity().getApplicationContext(), this)
					.execute(fichero, nuevoNombre, "" + action, "" + pendingPhotos);
		}
	}

	static class CloudAsyncTask extends AsyncTask<String, Void, String> {
		Context appContext;
		WeakReference<CloudFileFragmentBase> fragRef;

		CloudAsyncTask(Context appContext, CloudFileFragmentBase frag) {
			this.appContext = appContext;
			fragRef = new WeakReference<CloudFileFragmentBase>(frag);
		}

		@Override
		protected String doInBackground(String... params) {
			String fichero = params[0];
			// Parameters: 0 file, 1 new name (rename only), 2 action code, 3 photo mode.
			int action = Integer.parseInt(params[2]);
			try {
				switch (action) {
				case DOWNLOAD:
					// The download returns the subclass's own message, while a successful rename
					// falls through to null and shows no toast.
					return fragRef.get().download(appContext, fichero, Integer.parseInt(params[3]));
				case DELETE:
					fragRef.get().delete(fichero);
					return String.format(appContext.getResources().getString(R.string.delete_file_ok), fichero);
				case RENAME:
					fragRef.get().rename(fichero, params[1]);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Each failure becomes that action's error message, so onPostExecute toasts on
				// every failure.
				if (action == DOWNLOAD)
					return String.format(appContext.getResources().getString(R.string.download_ko), fichero);
				if (action == DELETE)
					return String.format(appContext.getResources().getString(R.string.err_delete_file), fichero);
				if (action == RENAME)
					return appContext.getResources().getString(R.string.error_rename_filename);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// If the fragment is gone, the styled toast throws and a plain toast with the
			// application context is shown instead.
			try {
				if (result != null)
					ToastTools.showInfoToast(fragRef.get().getActivity(), result);
			} catch (Exception e) {
				if (result != null)
					Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
			}
			try {
				CloudFileFragmentBase frag = fragRef.get();
				frag.popupmenuCard = null;
				// a "log in first" answer keeps the file for the retry after the sign-in
				if (result != null && !result.equals(appContext.getResources().getString(R.string.cloud_please_log_before)))
					frag.pendingFileName = null;
				// The list is reloaded after every action, and the reload also unlocks the UI.
				new LoaderAsyncTask(frag).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
		WeakReference<CloudFileFragmentBase> fragRef;

		LoaderAsyncTask(CloudFileFragmentBase frag) {
			fragRef = new WeakReference<CloudFileFragmentBase>(frag);
		}

		@Override
		protected ArrayList<Card> doInBackground(Void... params) {
			ArrayList<Card> cards = new ArrayList<Card>();
			try {
				final CloudFileFragmentBase frag = fragRef.get();
				Activity act = frag.getActivity();
				// Runs on the worker thread. A null list shows an empty screen, while an exception
				// returns null and closes the activity in onPostExecute.
				ArrayList<String> ficheros = frag.listFiles(act.getApplicationContext());
				if (ficheros == null)
					return cards;
				// Sorted by plain string order, so names starting in uppercase come before those
				// starting in lowercase.
				Collections.sort(ficheros);
				String fichPlantilla = AppConfig.getFichPlantilla(act);
				String fichActual = AppConfig.getFichActual(act);
				int iIndice = 0;
				ListIterator<String> it = ficheros.listIterator();
				while (it.hasNext()) {
					String fichero = it.next();
					MyCard card = new MyCard(act);
					// Ids follow the sorted order, starting at 0.
					card.vo.id = iIndice++;
					card.vo.mainTitle = fichero;
					// The template check comes first, so a name equal to both the template and the
					// current file gets type 2.
					if (fichero.equals(fichPlantilla)) {
						card.vo.tipo = 2;
						card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
					} else if (fichero.equals(fichActual)) {
						card.vo.tipo = 1;
						card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
					} else {
						card.vo.tipo = 0;
						card.vo.resourceIdThumb = R.drawable.ic_file_dark;
					}
					card.setOnClickListener(new Card.OnCardClickListener() {
						@Override
						public void onClick(Card curCard, View view) {
							// The fragment is looked up at click time, since the card can outlive
							// it.
							CloudFileFragmentBase f = fragRef.get();
							if (f != null)
								f.descargarFichero(((MyCard) curCard).vo.mainTitle);
						}
					});
					card.setOnLongClickListener(new Card.OnLongCardClickListener() {
						@Override
						public boolean onLongClick(Card card, View view) {
							// Goes through the fragment now shown in content_frame, not this task,
							// which may be finished by the time of the press.
							showPopupMenu(((MyCard) card).vo, view);
							return true;
						}
					});
					cards.add(card);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Null, rather than an empty list, tells onPostExecute that the link failed.
				return null;
			}
			return cards;
		}

		@Override
		protected void onPostExecute(ArrayList<Card> cards) {
			try {
				CloudFileFragmentBase frag = fragRef.get();
				if (cards == null) {
					frag.toastError(frag.isDropbox() ? R.string.dropbox_link_ko : R.string.gdrive_link_ko);
					frag.getActivity().finish();
				} else {
					frag.updateAdapter(cards);
					frag.unLockUI();
				}
			} catch (Exception e) {
				// A missing fragment or activity ends here; closing is tried once more and any
				// further error is ignored.
				try {
					fragRef.get().getActivity().finish();
				} catch (Exception e2) {
				}
			}
		}
	}

	/** The popup menu of the fragment now in content_frame, on the given card. */
	static void showPopupMenu(MyFileCardVO vo, View view) {
		// The view's context must be the Activity; the menu opens only when the fragment in
		// content_frame is a cloud list.
		android.app.Fragment f = ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof CloudFileFragmentBase) {
			((CloudFileFragmentBase) f).popupmenuCard = vo;
			((CloudFileFragmentBase) f).popupmenu.show(view);
		}
	}

	public static class MyCard extends Card {
		/**
		 * Holds the card's file name, thumbnail and type; the click and popup handlers read the
		 * file name from it.
		 */
		MyFileCardVO vo = new MyFileCardVO();

		public MyCard(Context context) {
			super(context, R.layout.card_scanpet_file_inner_layout);
		}

		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
			try {
				LinearLayout barTitle = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
				TextView mTitle = (TextView) parent.findViewById(R.id.main_inner_title);
				ImageView mThumbnail = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
				ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);
				mTitle.setText(vo.mainTitle);
				// The thumbnail view is optional in the layout.
				if (mThumbnail != null)
					mThumbnail.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
				mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
				barTitle.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
				// The card's contextual button opens the same popup as a long press.
				contextualButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showPopupMenu(vo, view);
					}
				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void toastError(int resIdText) {
		ToastTools.showErrorToast(getActivity(), resIdText);
	}

	private void lockUI() {
		try {
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unLockUI() {
		try {
			displayList();
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * true when the cloud is linked: the Dropbox client from the stored (or just granted)
	 * credential, or the Drive service for the stored Google account. Otherwise the first call
	 * starts the sign-in and answers false (onResume comes back here after it), a later one shows
	 * the link error and closes the screen.
	 */
	private boolean openConnection() {
		if (isDropbox()) {
			// Built only while null, so later calls reuse the same client.
			if (dropboxClient == null)
				dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
			if (dropboxClient != null)
				return true;
		} else {
			String account = AppConfig.getGDriveUser(getActivity());
			// Without a stored account no service is built, and the sign-in path below runs.
			if (mService == null && account != null) {
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DRIVE_SCOPES));
				credential.setSelectedAccountName(account);
				mService = GDriveFragmentHelper.getDriveService(credential);
			}
			if (mService != null)
				return true;
		}
		// Example: on a first resume with no link, signInTried is set, the sign-in opens and false
		// is returned. If the link is still missing on the next resume, the error shows and the
		// screen closes.
		if (!signInTried) {
			signInTried = true;
			if (isDropbox())
				DropboxHelperV2.initAuthentication(getActivity());
			else
				startActivityForResult(GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DRIVE_SCOPES))
						.newChooseAccountIntent(), GDriveFragmentHelper.REQUEST_ACCOUNT_PICKER);
		} else {
			toastError(isDropbox() ? R.string.dropbox_link_ko : R.string.gdrive_link_ko);
			finishThis();
		}
		return false;
	}
}
