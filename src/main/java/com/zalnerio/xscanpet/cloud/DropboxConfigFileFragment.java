/*
 * Lists the configuration files kept in the "conf" folder of the app's Dropbox space as cards, and
 * lets the user download, delete or rename each one after a confirmation dialog. onActivityCreated
 * builds the popup menu and tries to create a Dropbox client. onResume then locks the UI and
 * starts LoaderAsyncTask, which fetches and sorts the names, builds MyCard items and unlocks the
 * list. A card tap or popup action stores the name in pendingFileName and opens a dialog.
 * onDialogDone sends a confirmed dialog to the matching *Action method, which runs CloudAsyncTask
 * and then reloads the list. popupmenuCard, pendingFileName and dropboxFirstActionDone are shared
 * between these steps and are kept across recreation through the saved instance bundle.
 */
package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.DbxClientV2;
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
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * fragment de ficheros de configuración en dropbox
 */
public class DropboxConfigFileFragment extends CursorCardsListFragment implements OnDialogDoneListener {

	// atributos
	ArrayList<String> listaFicheros = null;
	View root; // el root
	// popup menu de ficheros
	CardPopupMenu popupmenu;
	private final boolean debug = false;

	// popup menu entries
	private final int ACTION_DELETE = 1; // borrar
	/**
	 * With ACTION_DELETE, these are the action ids given to the popup menu items and passed back
	 * as actionId to popupmenuListener, which switches on them.
	 */
	private final int ACTION_RENAME = 2; // renombrar
	private final int ACTION_DOWNLOAD = 3; // download

	// lista de cards
	CardListView mListView;
	CardArrayAdapter mAdapter;
	/**
	 * Value object of the card the popup menu was last opened for; the long-click and
	 * contextual-button listeners set it before showing the menu, popupmenuListener reads its
	 * mainTitle, and CloudAsyncTask clears it after each operation.
	 */
	MyFileCardVO popupmenuCard;

	// constantes dialogbox
	private final String DIALOG_HELP = "DIALOG_HELP";
	/**
	 * Each tag is used twice: when the dialog is shown and in onDialogDone to tell which
	 * confirmation came back.
	 */
	private final String DIALOG_DELETE_DROPBOX = "DIALOG_DELETE_DROPBOX";
	private final String DIALOG_RENAME_DROPBOX = "DIALOG_RENAME_DROPBOX";
	private final String DIALOG_DOWNLOAD_DROPBOX = "DIALOG_DOWNLOAD_DROPBOX";
	/**
	 * These codes reach CloudAsyncTask as text, and its switch compares against the literal
	 * numbers 1, 2 and 3, so the values here must stay in step with that switch.
	 */
	private final int DOWNLOAD_DROPBOX = 1;
	private final int DELETE_DROPBOX = 2;
	private final int RENAME_DROPBOX = 3;

	// otros atributos
	String pendingFileName;
	/**
	 * Null until DropboxHelperV2.createClient succeeds; both async tasks use it for every Dropbox
	 * call.
	 */
	private DbxClientV2 dropboxClient;
	FloatingActionButton cancelButton;
	/**
	 * Set to true by openDropboxConnection; once true, onResume treats a client that still cannot
	 * be created as a failed link and leaves the screen.
	 */
	boolean dropboxFirstActionDone = false;

	@Override
	public void setListContainer(View root) {
		// Gives the inherited mListContainer this layout's list view, which lockUI and unLockUI
		// then hide and show.
		mListContainer = root.findViewById(R.id.listContainer_file_activity);
	}

	@Override
	public void setProgressContainer(View root) {
		mProgressContainer = root.findViewById(R.id.progressContainer_file_activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.file_activity, container, false);
		// Hands the inflated root to the inherited overload before the list, adapter and buttons
		// are looked up.
		onCreateView(root);
		mListView = (CardListView) root.findViewById(R.id.lista_items);
		// The adapter starts empty; updateAdapter fills it once LoaderAsyncTask has built the
		// cards.
		mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		TextView footer = (TextView) root.findViewById(R.id.footer);
		footer.setText(R.string.dropbox_file_footer);

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// The three selection values go into the bundle so that a recreated fragment can still
			// finish a dialog that was open before recreation; onActivityCreated reads them back
			// under the same keys.
			outState.putSerializable("popupmenuCard", popupmenuCard);
			outState.putSerializable("pendingFileName", pendingFileName);
			outState.putSerializable("dropboxFirstActionDone", dropboxFirstActionDone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// popupmenu
		popupmenu = new CardPopupMenu(getActivity(), 1);
		String[] actions = getResources().getStringArray(R.array.cloud_file_opc_menu);
		// Menu order is download first, then delete and rename, whose labels are the first two
		// entries of the cloud_file_opc_menu array.
		CardPopupMenuItem a = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.dropbox_download), getResources().getDrawable(R.drawable.ic_cloud_download));
		popupmenu.addActionItem(a);
		a = new CardPopupMenuItem(ACTION_DELETE, actions[0], getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(a);
		a = new CardPopupMenuItem(ACTION_RENAME, actions[1], getResources().getDrawable(
				R.drawable.ic_border_color));
		popupmenu.addActionItem(a);
		popupmenu.setOnActionItemClickListener(popupmenuListener);
		// Restoring happens after the menu is built, so a dialog answer that arrives after
		// recreation still finds pendingFileName and popupmenuCard.
		if (savedInstanceState != null) {
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
			pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
			dropboxFirstActionDone = (Boolean) savedInstanceState.getSerializable("dropboxFirstActionDone");
		}
		// tratar de cargar dropbox
		dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
		if (dropboxClient == null)
			DropboxHelperV2.initAuthentication(getActivity());
		// A negative result from the purchase check closes the activity, although the tick update
		// below is still submitted.
		if (Ads.checkPurchaseActivity(getActivity()) < 0) {
			getActivity().finish();
		}
		asyncIncTicks();
	}

	/**
	 * Runs the purchase refresh and the tick sync and increment, in that order, on a single
	 * background thread. The context is captured on the calling thread first, so the background
	 * task does not call getActivity itself.
	 */
	public void asyncIncTicks() {
		final Context ctx = getActivity().getBaseContext();
		ExecutorService service = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		service.execute(new Runnable() {
			@Override
			public void run() {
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
		// shutdown lets the one queued task run to completion and then releases the thread; no
		// further work can be submitted to this executor.
		service.shutdown();
	}

	@Override
	public void onResume() {
		super.onResume();
		// titulo de la ventana y selecccion en nav drawer
		try {
			((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(
					R.string.dropbox_config_file_header));
			((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(7, true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_dropbox);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// compruebo que está montado el directorio scanpet
		if (ASFFileHelper.mustUseASF()) {
			if (!ASFFileHelper.isScanpetFolderGranted(getActivity().getApplicationContext())) {
				Intent intent = new Intent(getActivity(), ASFFolderWizardStepB.class);
				intent.putExtra("action", 2);
				startActivity(intent);
			}
		} else if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
			toastError(R.string.savesettings_no_directory);
			finishThis();
		}
		// iniciar la ui para la primera carga
		lockUI();
		// intentar iniciar el login de dropbox si no está creado, si dropboxFirsActionDone vale true es pq se ha hecho algun login antes
		if (dropboxFirstActionDone) {
			if (dropboxClient == null)
				dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
			// si vuelve a ser nulo quiere decir q no se ha podido logear a dropbox
			if (dropboxClient == null) {
				toastError(R.string.dropbox_link_ko);
				finishThis();
			}
		}
		// cargar async que lista los ficheros, en funcion de q se haya iniciado o no la conexion a dropbox
		if (openDropboxConnection()) { // dropbox listo
			LoaderAsyncTask loaderAsyncTask = new LoaderAsyncTask(dropboxClient, this);
			Void[] params = {};
			loaderAsyncTask.execute(params);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// icono de la barra
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.icon2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		try {
			// The exception is swallowed so that stopping never fails when the menu is not showing
			// or has not been created.
			popupmenu.dismiss();
		} catch (Exception e) {
		}
		super.onStop();
	}

	// listener popupmenu
	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
		@Override
		public void onItemClick(CardPopupMenu source, int pos, int actionId) {
			// If popupmenuCard has been cleared, reading mainTitle throws, the exception is caught
			// and the click does nothing.
			try {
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

	// listener boton cancelar: solo se sale si no se está cargando
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The cancel button only leaves while no load or cloud operation is running, that is
			// while the progress container is not visible.
			if (mProgressContainer.getVisibility() != View.VISIBLE) {
				finishThis();
			}
		}
	};

	// actualizar la lista
	private void updateAdapter(ArrayList<Card> cards) {
		// A null list leaves the current cards in place; LoaderAsyncTask reports a failed load
		// with null and handles that case before this method is reached.
		if (cards != null) {
			mAdapter.clear();
			mAdapter.addAll(cards);
			mListView.setAdapter(mAdapter);
		}
	}

	private final void finishThis() {
		// With an empty back stack the whole activity is finished; otherwise only the top
		// back-stack entry is popped.
		if (getActivity().getFragmentManager().getBackStackEntryCount() == 0)
			getActivity().finish();
		else
			getActivity().getFragmentManager().popBackStack();
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// descargar fichero
	private void descargarFichero(String fileName) {
		// obtengo el nombre del fichero
		pendingFileName = fileName;
		// Only asks for confirmation; the download itself starts when onDialogDone receives
		// DIALOG_DOWNLOAD_DROPBOX not cancelled and calls descargarFicheroAction with
		// pendingFileName.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// obtener mensaje
		String mensaje = String.format(getResources().getString(R.string.dropbox_download_warning), fileName);
		String title = getResources().getString(R.string.dropbox);
		CustomDialogMessage2Buttons dialog = CustomDialogMessage2Buttons.newInstance(
				R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue,
				R.drawable.ic_cloud_download,
				title,
				mensaje,
				R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_cloud_download,
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red,
				R.drawable.ic_action_cancel,
				0, null);
		dialog.show(ft, DIALOG_DOWNLOAD_DROPBOX);
	}

	private void descargarFicheroAction(String fileName) {
		// A null name means pendingFileName was already cleared, so the confirmation is ignored
		// without locking the UI.
		if (fileName == null)
			return;
		// cargar asynctask y descargar
		lockUI();
		processCloudAsync(fileName, null, DOWNLOAD_DROPBOX);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// borrar fichero
	private void borrarFichero(String fileName) {
		// obtengo el nombre del fichero
		pendingFileName = fileName;
		// Same pattern as the download: the name is kept in pendingFileName and the deletion waits
		// for the DIALOG_DELETE_DROPBOX answer.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// obtener mensaje de confirmación del borrado
		String mensaje = String.format(getResources().getString(R.string.delete_file), fileName);
		String title = String.format(getResources().getString(R.string.delete_file_title), fileName);
		CustomDialogMessage2Buttons dialog = CustomDialogMessage2Buttons.newInstance(
				R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_orange,
				R.drawable.ic_action_warning,
				title,
				mensaje,
				R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_delete,
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red,
				R.drawable.ic_action_cancel,
				0, null);
		dialog.show(ft, DIALOG_DELETE_DROPBOX);
	}

	private void borrarFicheroAction(String fileName) {
		if (fileName == null)
			return;
		// cargar asynctask y borrar
		lockUI();
		processCloudAsync(fileName, null, DELETE_DROPBOX);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// cambiar nombre de fichero
	private void cambiarNombre(String fileName) {
		// obtengo el nombre del fichero
		pendingFileName = fileName;
		// obtener mensaje de renombrado
		String mensaje = String.format(getResources().getString(R.string.rename_file), fileName);
		String title = getResources().getString(R.string.rename_file_title);
		// obtengo un nuevo fragment transaccion
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The edit-text dialog starts with an empty field; the typed text comes back as input in
		// onDialogDone.
		CustomDialogMessageEdittext2Buttons dialog = CustomDialogMessageEdittext2Buttons.newInstance(
				R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue,
				R.drawable.ic_border_color,
				title,
				mensaje,
				"",
				R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_action_accept,
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red,
				R.drawable.ic_action_cancel,
				0, null);
		dialog.show(ft, DIALOG_RENAME_DROPBOX);
	}

	private void cambiarNombreAction(String oldFileName, String newFileName) {
		// The UI is locked before validation, so every rejecting branch must call unLockUI.
		lockUI(); // bloquear la UI para que el usuario no trate de renombrar más
		// comprobar el fichero de entrada
		if (newFileName == null || newFileName.trim().equals("") || !BasicStorage.isValidFileName(newFileName)) {
			toastError(R.string.error_invalid_filename);
			unLockUI();
		} else {
			try {
				// cargar asynctask y renombrar
				processCloudAsync(oldFileName, newFileName, RENAME_DROPBOX);
			} catch (Exception e) {
				// This catch covers only errors raised while starting the task; a failed rename on
				// Dropbox comes back as a message from CloudAsyncTask.
				toastError(R.string.error_rename_filename);
			}
		}
	}

	@Override
	public void showHelp() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogHelp.newInstance(
				R.id.content_frame,
				getResources().getString(R.string.help_pet),
				R.layout.clouddownload_help).show(ft, DIALOG_HELP);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true lets back act normally; while the progress container is visible this
		// returns false so back is held during loading.
		if (mProgressContainer == null)
			return true; // back normal (por si acaso)
		return (!(mProgressContainer.getVisibility() == View.VISIBLE));
	}

	// *******************************************************
	// *******************************************************
	// *** comunicación con los dialogbox ***
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence input) {
		// dialogbox borrado de fichero
		if (tag.equals(DIALOG_DELETE_DROPBOX) && !cancelled) {
			// Each branch needs the matching tag and a dialog that was not cancelled; a cancelled
			// dialog leaves pendingFileName set but starts nothing.
			borrarFicheroAction(pendingFileName);
		}
		// dialogbox renombrado de fichero
		if (tag.equals(DIALOG_RENAME_DROPBOX) && !cancelled) {
			// For the rename dialog, input holds the text the user typed, which becomes the new
			// name.
			cambiarNombreAction(pendingFileName, input.toString());
		}
		// dialogbox descarga
		if (tag.equals(DIALOG_DOWNLOAD_DROPBOX) && !cancelled) {
			descargarFicheroAction(pendingFileName);
		}
	}

	// *******************************************************
	// *******************************************************
	// *** funciones de AsyncTask ***
	private void processCloudAsync(String fichero, String nuevoNombre, int action) {
		// A null name returns before the UI is locked, so callers that locked the UI themselves
		// keep it locked.
		if (fichero == null)
			return;
		// preparando el login o links con la cloud
		if (openDropboxConnection()) { // dropbox listo
			// procesar el fichero en una asynctask
			lockUI();
			CloudAsyncTask asyncEvent = new CloudAsyncTask(getActivity().getApplicationContext(), this);
			// The action travels as text, for example "" + 3 gives "3", and doInBackground parses
			// it back; nuevoNombre is null for download and delete.
			String[] params = new String[] { fichero, nuevoNombre, "" + action };
			asyncEvent.execute(params);
		}
	}

	/**
	 * Runs a single Dropbox operation off the main thread and returns a message to show, or null.
	 * The fragment is held only weakly, so the task does not keep it alive, but doInBackground
	 * reads dropboxClient through fragRef and needs the fragment to still exist.
	 */
	static class CloudAsyncTask extends AsyncTask<String, Void, String> {
		Context appContext;
		// cables atras con la activity
		WeakReference<DropboxConfigFileFragment> fragRef;

		CloudAsyncTask(Context appContext, DropboxConfigFileFragment frag) {
			this.appContext = appContext;
			fragRef = new WeakReference<DropboxConfigFileFragment>(frag);
		}

		@Override
		protected String doInBackground(String... params) {
			String fichero = params[0];
			String nuevoNombre = params[1];
			int action = new Integer(params[2]).intValue();
			try {
				switch (action) {
				// Download returns the helper's result string, delete returns the formatted
				// delete_file_ok text, and rename breaks out to return null, so a successful
				// rename shows no toast and only reloads the list. Paths are built under "conf/",
				// for example "conf/a.cfg" renamed to "conf/b.cfg".
				case 1: // descargar
					return DropboxHelperV2.downloadFileFromFolder(appContext, fragRef.get().dropboxClient, fichero, "conf");
				case 2: // borrar
					DropboxHelperV2.deleteFile(fragRef.get().dropboxClient, "conf/" + fichero, null);
					// obtener mensaje de confirmación del borrado
					return String.format(appContext.getResources().getString(R.string.delete_file_ok), fichero);
				case 3: // renombrar
					DropboxHelperV2.renameFile(fragRef.get().dropboxClient, "conf/" + fichero, "conf/" + nuevoNombre, null);
					break;
				}
			} catch (Exception e) {
				// On failure, download only logs the error and returns null, while delete and
				// rename return formatted error messages naming the file.
				try {
					switch (action) {
					case 1:
						e.printStackTrace();
						break;
					case 2:
						return String.format(appContext.getResources().getString(R.string.err_delete_file), fichero);
					case 3:
						return String.format(appContext.getResources().getString(R.string.error_rename_filename),
								fichero);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// mostrar resultado en un toast
			try {
				// The call throws when the fragment or its activity is gone, which sends the
				// message to the plain Toast fallback on the application context.
				fragRef.get().getActivity().getLayoutInflater();
				if (result != null)
					ToastTools.showInfoToast(fragRef.get().getActivity(), result);
			} catch (Exception e) {
				if (result != null)
					Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
			}
			// refrescar todo de nuevo
			try {
				// The popup selection is cleared after every operation, whatever its result.
				fragRef.get().popupmenuCard = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// si el error era porque se estaba logeando a dropbox, se conserva el fichero pendiente
			try {
				// pendingFileName is kept only when the message equals cloud_please_log_before and
				// cleared for any other non-null message; a null result, such as a successful
				// rename or a failed download, leaves it as it was.
				if (result != null
						&& !result.equals(appContext.getResources().getString(R.string.cloud_please_log_before))) {
					fragRef.get().pendingFileName = null;
				}
			} catch (Exception e) {
				try {
					fragRef.get().pendingFileName = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// reload the list
			try {
				// The list is reloaded after every operation with the fragment's current client,
				// so deletions and renames show without a manual refresh.
				LoaderAsyncTask loaderAsyncTask = new LoaderAsyncTask(fragRef.get().dropboxClient, fragRef.get());
				Void[] params = {};
				loaderAsyncTask.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the cards for the Dropbox conf folder off the main thread; an empty list means no
	 * files, and null means the load failed.
	 */
	static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
		private DbxClientV2 dropboxClient;
		// cables atras con la activity
		WeakReference<DropboxConfigFileFragment> fragRef;

		LoaderAsyncTask(DbxClientV2 dropboxClient, DropboxConfigFileFragment frag) {
			this.dropboxClient = dropboxClient;
			fragRef = new WeakReference<DropboxConfigFileFragment>(frag);
		}

		@Override
		protected ArrayList<Card> doInBackground(Void... params) {
			ArrayList<Card> cards = new ArrayList<Card>();
			try {
				// comprobar que existe la carpeta conf...
				if (ASFFileHelper.mustUseASF())
					try {
						Context appContext = fragRef.get().getContext();
						ASFFileHelper.createFolder(appContext,
								ASFFileHelper.getScanpetFolder(appContext),
								ASFFileHelper.confScanpetFolder);
					} catch (Exception e) {
						e.printStackTrace();
					}
				else
					ExternalStoragePublicData.createDirectory("scanpet/conf"); // se crea la carpeta conf
				// leer los ficheros de dropbox
				fragRef.get().listaFicheros = DropboxHelperV2.getFilesInAppFolder(dropboxClient,
						"conf");
				// construir las cards a partir de los ficheros
				if (fragRef.get().listaFicheros != null) {
					// Natural String order is case-sensitive, so "B.cfg" sorts before "a.cfg"
					// because uppercase letters come first.
					Collections.sort(fragRef.get().listaFicheros);
					String fichPlantilla = AppConfig.getFichPlantilla(fragRef.get().getActivity());
					String fichActual = AppConfig.getFichActual(fragRef.get().getActivity());
					int iIndice = 0;
					ListIterator<String> ficheros = fragRef.get().listaFicheros.listIterator();
					while (ficheros.hasNext()) {
						String fichero = ficheros.next();
						try {
							MyCard card = new MyCard(fragRef.get().getActivity());
							card.vo.id = iIndice++;
							card.vo.mainTitle = fichero;
							// The template name is checked first, so a file that is both the
							// template and the current file shows as type 2 with the clipboard
							// icon.
							if (fichero.equals(fichPlantilla)) { // es el file por defecto
								card.vo.tipo = 2;
								card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
							} else {
								if (fichero.equals(fichActual)) { // es el actualmente seleccionado
									card.vo.tipo = 1;
									card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
								} else { // es un fichero que se tiene en la lista, pero no es actual
									card.vo.tipo = 0;
									card.vo.resourceIdThumb = R.drawable.ic_file_dark;
								}
							}
							// listener on click
							card.setOnClickListener(new Card.OnCardClickListener() {
								@Override
								public void onClick(Card curCard, View view) {
									// A tap on a card goes straight to the download confirmation
									// for its title.
									fragRef.get().descargarFichero(((MyCard) curCard).vo.mainTitle);
								}
							});
							// listener on long click -> popup menu
							card.setOnLongClickListener(new Card.OnLongCardClickListener() {
								@Override
								public boolean onLongClick(Card card, View view) {
									// The fragment is looked up in content_frame at click time
									// rather than through fragRef, so a long click after
									// recreation reaches the live fragment.
									DropboxConfigFileFragment frag = (DropboxConfigFileFragment) ((Activity) view
											.getContext()).getFragmentManager().findFragmentById(
											R.id.content_frame);
									if (frag != null) {
										frag.popupmenuCard = ((MyCard) card).vo;
										frag.popupmenu.show(view);
									}
									return true;
								}
							});
							cards.add(card);
						} catch (Exception e) {
						} // ficheros erroneos solo los ignoro
					}
				}
			} catch (Exception e) {
				// Any failure outside the per-file loop, including a failed listing, turns the
				// whole result into null.
				return null;
			}
			return cards;
		}

		@Override
		protected void onPostExecute(ArrayList<Card> cards) {
			try {
				// A null result shows the link error and finishes the activity; otherwise the
				// cards replace the list and the UI is unlocked. Any exception on either path also
				// finishes the activity.
				if (cards == null) {
					fragRef.get().toastError(R.string.dropbox_link_ko);
					fragRef.get().getActivity().finish();
				} else {
					fragRef.get().updateAdapter(cards);
					fragRef.get().unLockUI();
				}
			} catch (Exception e2) {
				try {
					fragRef.get().getActivity().finish();
				} catch (Exception e3) {
				}
			}
		}

	}

	// *******************************************************
	// *******************************************************
	// *** metodos para la construccion de las cards ***
	// cards y popupmenu
	private void createPopupMenu(Card card, View view) {
		// Finds the fragment currently in content_frame, records the given card's value object (or
		// null when no card is given) as the selection, and shows the popup menu anchored to the
		// view.
		DropboxConfigFileFragment frag = (DropboxConfigFileFragment) ((Activity) view.getContext())
				.getFragmentManager().findFragmentById(
						R.id.content_frame);
		if (frag != null) {
			if (card != null)
				frag.popupmenuCard = ((MyCard) card).vo;
			else
				frag.popupmenuCard = null;
			frag.popupmenu.show(view);
		}
	}

	/**
	 * Card built on the file inner layout; vo carries the title, thumbnail resource and type that
	 * LoaderAsyncTask sets before the card is shown.
	 */
	public static class MyCard extends Card {

		// /////////////////////
		// atributos
		MyFileCardVO vo = new MyFileCardVO();

		// //////////////////////
		// construct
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
				if (mTitle != null) {
					mTitle.setText(vo.mainTitle);
				}
				if (mThumbnail != null) {
					mThumbnail.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
				}
				mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
				barTitle.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
				// listener on image (popup menu)
				contextualButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The contextual button selects this card's vo and opens the same popup
						// menu as a long click.
						DropboxConfigFileFragment frag = (DropboxConfigFileFragment) ((Activity) view
								.getContext()).getFragmentManager().findFragmentById(
								R.id.content_frame);
						if (frag != null) {
							frag.popupmenuCard = vo;
							frag.popupmenu.show(view);
						}
					}
				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	// toasts
	private void debugToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	private void toastError(int resIdText) {
		ToastTools.showErrorToast(getActivity(), resIdText);
	}

	private void toastError(String text) {
		ToastTools.showErrorToast(getActivity(), text);
	}

	private void toastOK(int resIdText) {
		// As the comment below says, centricY 1 places the toast at the bottom; both toastOK
		// versions use the same duration, icon and position.
		int duration = 1;
		int centricY = 1; // 0 es top, 1 es bottom
		int icon = R.drawable.ic_action_accept;
		ToastTools.showStyledToast(getActivity(), resIdText, duration, icon, centricY, true);
	}

	private void toastOK(String text) {
		int duration = 1;
		int centricY = 1; // 0 es top, 1 es bottom
		int icon = R.drawable.ic_action_accept;
		ToastTools.showStyledToast(getActivity(), text, duration, icon, centricY, true);
	}

	private void lockUI() {
		try {
			// Hides the cancel button and the list and shows progress through hideList(false);
			// errors, for example views that do not exist yet, are only logged.
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unLockUI() {
		try {
			// Reverses lockUI, showing the list through displayList and making the cancel button
			// and the list visible again.
			displayList();
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// *** comprobar si la conexion con dropbox está operativa
	private boolean openDropboxConnection() {
		// Returns whether a client is ready. The flag is set in both branches, so even a failed
		// attempt marks that a connection has been tried.
		if (dropboxClient != null) {
			dropboxFirstActionDone = true;
			return true;
		}
		dropboxFirstActionDone = true;
		// ok, inicio la conexion
		dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
		if (dropboxClient == null) {
			return false;
		}
		return true;
	}
}
