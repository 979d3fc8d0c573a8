/*
 * Lets the user pick a spreadsheet from a file list and import it, first offering to convert .xlsx
 * files to the older format. A loader fills the card list, and tapping a card stores the chosen
 * name in pendingFileName. The name then goes either to a confirm dialog, whose answer comes back
 * through onDialogDone, or straight to the import. Conversion and import run in two headless
 * worker fragments whose results return through onPostExecute, keyed by fragment tag. A successful
 * import creates a new dated output file and moves on to the column editor; a failure unlocks the
 * screen so another file can be chosen.
 */
package com.zalnerio.tools.wizard;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.ExcelImportFragmentAsyncImport;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSwitchExcelFormat;
import com.zalnerio.xscanpet.asyncLoaders.FileLoaderList;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unused")
public class ExcelImportFragment extends CursorCardsListFragment implements
		LoaderManager.LoaderCallbacks<List>,
		OnDialogDoneListener,
		AsyncFragmentBase.AsyncFragmentCallbacks
{
	/**
	 * Tag for the convert-or-not dialog; onDialogDone compares against this same string to know
	 * the answer belongs to the .xlsx prompt.
	 */
	public static final String TAG_DialogTramformToXLS 	= "TAG_DialogTramformToXLS";

	View root;

	// ---------------------------------------------------------------------
	CardListView mListView;
	/**
	 * Adapter built once per view and reused; each finished load clears it and refills it with
	 * fresh cards.
	 */
	CardArrayAdapter mAdapter;

	// ---------------------------------------------------------------------
    FloatingActionButton cancelButton;
    /**
     * Name of the file being processed, kept in a field because the dialog answer arrives later in
     * a separate callback; it is also saved across recreation in onSaveInstanceState.
     */
    String pendingFileName;

    // Funciones asincronas
    private FileFragmentAsyncSwitchExcelFormat fragmentAsyncSwitchExcelFormat;
    /**
     * Headless worker fragments found or created in onCreateView; their running state decides
     * whether the screen starts locked.
     */
    private ExcelImportFragmentAsyncImport fragmentAsyncImportExcel;
	
	// ---------------------------------------------------------------------
	public static final String DIALOG_HELP = "DIALOG_HELP";

	// async cargador lista ----------------------------------------------
	private static final int MY_LOADER 	 	= 1;

	/**
	 * The base class needs to know which view holds the list; this layout uses its own id for it.
	 */
	@Override
	public void setListContainer(View view) {
		mListContainer  = (View) view.findViewById(R.id.listContainer_excelimport_fragment);
	}

	/**
	 * Same for the progress view, whose visibility later decides whether back and cancel are
	 * allowed.
	 */
	@Override
	public void setProgressContainer(View view){
		mProgressContainer = (View) view.findViewById(R.id.progressContainer_excelimport_fragment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
       	// A local root is inflated here and passed to the base class so it can find the list and
       	// progress containers through the two setters above.
       	View root = inflater.inflate(R.layout.excelimport_fragment, container, false);
		super.onCreateView(root);

		mListView 		= (CardListView) root.findViewById(R.id.lista_items);
		mAdapter 		= new CardArrayAdapter(getActivity(),new LinkedList<Card>());
		cancelButton 	= (FloatingActionButton) root.findViewById(R.id.cancel_button);
		
		// Listeners ---------------------------------------------------------------------
		cancelButton.setOnClickListener(cancelButtonListener);

		// Fragment que realiza Transformacion XLSX a XLS
        FragmentManager fm = this.getFragmentManager();
        // Looking the worker up by tag first means a worker that survived recreation, possibly
        // mid-task, is reused instead of duplicated.
        fragmentAsyncSwitchExcelFormat = (FileFragmentAsyncSwitchExcelFormat) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
        if (fragmentAsyncSwitchExcelFormat == null) {
        	fragmentAsyncSwitchExcelFormat = new FileFragmentAsyncSwitchExcelFormat();
            Bundle args = new Bundle();
            // The same string serves as the fragment tag, the "ID" argument and the value
            // onPostExecute compares against; all three must stay identical.
            args.putString("ID", "FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
            fragmentAsyncSwitchExcelFormat.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncSwitchExcelFormat, "FRAGMENT_FileFragmentAsyncSwitchExcelFormat").commit();
        }

        // Fragment que carga excel
        fragmentAsyncImportExcel = (ExcelImportFragmentAsyncImport) fm.findFragmentByTag("ExcelImportFragmentAsyncImport");
        // Same find-or-create pattern for the import worker, with its own tag that must also match
        // onPostExecute.
        if (fragmentAsyncImportExcel == null) {
        	fragmentAsyncImportExcel = new ExcelImportFragmentAsyncImport();
            Bundle args = new Bundle();
            args.putString("ID", "ExcelImportFragmentAsyncImport");
            fragmentAsyncImportExcel.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncImportExcel, "ExcelImportFragmentAsyncImport").commit();
        }       

        return root;
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored so a dialog answer or worker result that arrives after recreation still knows
		// which file is being handled.
		savedInstanceState.putSerializable("pendingFileName", pendingFileName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// If the purchase check returns a negative value, the screen is left through onBackPressed
		// before any list is shown.
		super.onActivityCreated(savedInstanceState);

		// Check in-app payment
		if (Ads.checkPurchaseActivity(getActivity()) < 0)
			onBackPressed();

		// Restoring variables
		if (savedInstanceState != null)
			this.pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");

        // Set when a worker is still running from before recreation, so the file list is not
        // reloaded over the progress view.
        boolean isLocked = false;
        
        // Comprueba que no hay ningun proceso en ejecucion para "mantener" el
        // estado de procesamiento y visualizacion de la pantalla
        if (fragmentAsyncSwitchExcelFormat != null)
            if (fragmentAsyncSwitchExcelFormat.getIsRunning() == true) {
        		isLocked = true;
        		lockUI();
            }
        
        if (fragmentAsyncImportExcel != null)
            if (fragmentAsyncImportExcel.getIsRunning() == true) {
		        isLocked = true;
                lockUI();
            }
		
        // Only reload when idle; otherwise the locked screen stays until onPostExecute unlocks it.
        if (!isLocked) {
            // Muestra ficheros
            printItemList();
        }
        
        // Incrementar de ticks
        asyncIncTicks();
	}

    /**
     * Runs the purchase and tick bookkeeping on a one-off background thread so disk work stays off
     * the UI thread.
     */
    public void asyncIncTicks() {
        // Captured before the thread starts, because the fragment may lose its activity while the
        // task runs.
        final Context ctx = getActivity().getBaseContext();
        final ExecutorService service =  Executors.newSingleThreadExecutor();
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
        // shutdown lets the task already queued finish and then releases the thread; no further
        // tasks are accepted.
        service.shutdown();
    }

    /**
	 * Print file list
	 */
	private void printItemList() {
		// The screen is locked first; onLoadFinished unlocks it once the cards are built.
		lockUI();
		// restartLoader discards any earlier result, so each call rescans the file list instead of
		// returning a cached one.
		getLoaderManager().restartLoader(MY_LOADER, null, this);		
	}

    // -------------------------------------------------------------------------
   	// LIFECYCLE -  RESUME - PAUSE
    // -------------------------------------------------------------------------
	
	@Override
	public void onResume() {
		super.onResume();
		// Title, drawer selection and icon depend on the host activity's type; a mismatch is only
		// logged so resume still completes.
		try {
			((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.excelimport_title));
			((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(7, true);
    		// Cambia icono de cabecera
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(com.zalnerio.xscanpet.R.drawable.ic_cellphone_android);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
    	// Puts back the general header icon set in onResume, so other screens do not keep this
    	// one's icon.
    	try {
        	// Cambia icono de cabecera
			((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(com.zalnerio.xscanpet.R.drawable.icon2);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

    // -------------------------------------------------------------------------- -
   	// LOCK - UNLOCK USER INTERFACE
    // -------------------------------------------------------------------------- -

    private void lockUI()
    {
    	try {
    		// Hiding the cancel button and list while working also makes cancelButtonListener and
    		// onBackPressed refuse to leave while a task is running.
    		cancelButton.setVisibility(View.INVISIBLE);
    		mListContainer.setVisibility(View.INVISIBLE);
    		hideList(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    private void unLockUI()
    {
    	try {
    		// Mirror of lockUI, used when a load or task ends.
    		displayList();
    		cancelButton.setVisibility(View.VISIBLE);
    		mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    private void toastError(int idStr) {
		ToastTools.showErrorToast(getActivity(), idStr);
    }

    private void toastError(String str) {
		ToastTools.showErrorToast(getActivity(), str);
    }

    private void toastOK(int idStr) {    	
		ToastTools.showStyledToast(getActivity(), idStr, Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_accept, Gravity.CENTER_HORIZONTAL, true);    	
    }

    private void toastOK(String str) {    	
		ToastTools.showStyledToast(getActivity(), str, Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_accept, Gravity.CENTER_HORIZONTAL, true);    	
    }    
    
	/**
	 * Finishes this activity and then opens the main activity with CLEAR_TOP, so an existing main
	 * instance is brought forward rather than stacked again.
	 */
	private final void finishThis() {
		getActivity().finish();
		
		Intent intent = new Intent(getContext(), XScanPetMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	// Boton cancelar
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener()
	{		
		// Leaves the screen only when the progress view is not visible; while a task runs, taps
		// are ignored.
		@Override
		public void onClick(View v)
		{
    		// Only cancels when no process is running
    		if (mProgressContainer.getVisibility() != View.VISIBLE)
				finishThis();
		}
	};	

    // ------------------------------------------------------------------
   	// Loadermanager
    // ------------------------------------------------------------------
		
	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		// Only this fragment's single loader id is handled; any other id gets null.
		if (id == MY_LOADER)
            return new FileLoaderList(getActivity());

		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<List> loader, List lstfiles) {
		// A null activity means the fragment was detached before the load ended, so the result is
		// dropped.
		if (getActivity() == null)
			return; // It was canceled and the loading should be ignored
		
		if (lstfiles != null) {
	      	try {
				List<Card> items = new ArrayList<Card>();

				// The loader's raw List is read as MyFileCardVO items; each becomes one clickable
				// card.
				for (ListIterator<MyFileCardVO> it = lstfiles.listIterator(); it.hasNext();) {
					MyFileCardVO vo = it.next();
                    items.add(createCardFromData(vo));
			    }

				mAdapter.clear();
				mAdapter.addAll(items);

		        if (mListView!=null){
		            mListView.setAdapter(mAdapter);
		        }
	      	} catch (OutOfMemoryError e) {
				toastError(R.string.outofmemory);
				e.printStackTrace();
		  		finishThis();
			} catch (Exception e) {
				toastError(R.string.err_no_directory);
				e.printStackTrace();
		  		finishThis();
			}
		} else {
    		// A null list is reported as a directory error and the screen closes.
    		toastError(R.string.err_no_directory);
    		finishThis();
		}
		
		// CANCEL LOCK USER INTERFACE
		displayList();
		// Reached on every path, including after finishThis, so the lock set by printItemList is
		// always released.
		unLockUI();

	    mAdapter.getCount();
	}
	
	@Override
	public void onLoaderReset(Loader<List> loader) {
        // Drops cards tied to the loader's old data when the loader is reset.
        mAdapter.clear();
    }


    // -------------------------------------------------------------------------- -
	// CARD & INNERCARD 
	// Internal variable builder
    // -------------------------------------------------------------------------- -
	
	public Card createCardFromData(MyFileCardVO vo) throws Exception {
        // The card holds its own value object so the click handler can read the file name back
        // from the card it receives.
        Card card = new MyCard(getActivity());
        ((MyCard)card).vo = vo;
		// Set onClick listener
        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
               	// Clicking a card starts the import flow with the title shown on that card as the
               	// file name.
               	importFile(((MyCard)card).vo.mainTitle);
            }
        });

        return card;
	}

    // -------------------------------------------------------------------------- -
	// BACK PRESSED 
    // -------------------------------------------------------------------------- -
	
    // Se comprueba exclusivamente para la tecla back
    @Override
    public boolean onBackPressed() {        
    	// si no se usa un progresscontainer la ejecución actual cancela la actividad actual
    	if (mProgressContainer==null)
    		return true;
    	
    	// Returning false while the progress view is visible blocks back during a task; otherwise
    	// the screen closes and true is returned.
    	if (mProgressContainer.getVisibility() == View.VISIBLE) {
    		return false;
    	} else {
    		finishThis();
    		return true;
    	}
    }
    
    // -------------------------------------------------------------------------- -
	// internal card code 
    // -------------------------------------------------------------------------- -
	
    public class MyCard extends Card {
       	/**
       	 * Starts as an empty object and is replaced by createCardFromData before the card is
       	 * shown.
       	 */
       	MyFileCardVO vo = new MyFileCardVO();
        
        public MyCard(Context context){
            super(context, R.layout.card_scanpet_importfile_inner_layout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
        	// Views are searched from parent, and each is null-checked before its text or image is
        	// set.
        	TextView cardTitle = (TextView) parent.findViewById(R.id.main_inner_title);
        	LinearLayout titleBar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
        	ImageView cardThumbnail = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
        
           	if (cardTitle != null)
           		cardTitle.setText(vo.mainTitle);
           	
           	if (cardThumbnail != null)
           		cardThumbnail.setImageDrawable(getResources().getDrawable(vo.resourceIdThumb));

           	// 0 = normal file, 1 = output file, 2 = template
           	switch (vo.tipo)
           	{
	        	// Each file type gets its own title color and bar background; types other than 0,
	        	// 1 and 2 keep the layout's colors.
	        	case 0:          
                    cardTitle.setTextColor(getResources().getColor(R.color.file_normal));
                    titleBar.setBackgroundColor(getResources().getColor(R.color.gray_background));
	                break;
	        	case 1:          
                    cardTitle.setTextColor(getResources().getColor(R.color.file_output));
                    titleBar.setBackgroundColor(getResources().getColor(R.color.file_output_bg));
	                break;
	        	case 2:          
                    cardTitle.setTextColor(getResources().getColor(R.color.file_template));
                    titleBar.setBackgroundColor(getResources().getColor(R.color.file_template_bg));
	                break;
           	}
        }
    }

	
    // ---------------------------------------------------------------------------
    // YES NO MESSAGE DIALOG
    // ---------------------------------------------------------------------------

    // HELP
   	@Override
	public void showHelp() {
    	// Opens the help dialog, which carries the import tutorial address from AppConfig.
    	final FragmentTransaction ft = getFragmentManager().beginTransaction();
    	CustomDialogHelpWithVideoTutorial.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.excelimport_help, AppConfig.getURLImporttutorial(), null).show(ft, DIALOG_HELP);
   	}
   	
   	private void importFile(String fileName)
   	{
   	   	// Saved before branching so the dialog path can still reach the name later in
   	   	// onDialogDone.
   	   	pendingFileName = fileName;

   	   	// The test ignores case and surrounding spaces, so "Data.xlsx " or "DATA.XLSX" both get
   	   	// the convert prompt.
   	   	if (fileName.trim().toUpperCase().endsWith(".XLSX"))
   			{
   	   			FragmentTransaction ft = getFragmentManager().beginTransaction();
   				CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
   	                R.drawable.dialogbox_shape_rect_material_blue,
				   	com.zalnerio.xscanpet.R.drawable.ic_file_export,
				   	" " + getResources().getString(R.string.switch_excel_format),
				   	getResources().getString(R.string.import_xlsx_warning),
				   	R.drawable.dialogbox_shape_circle_material_green,
				   	com.zalnerio.xscanpet.R.drawable.ic_action_accept,
				   	R.anim.dialogbox_zoom_blink,
				   	null,
				   	R.drawable.dialogbox_shape_circle_material_red,
				   	com.zalnerio.xscanpet.R.drawable.ic_action_cancel,
				   	0,
				   	null
				).show(ft, TAG_DialogTramformToXLS);
   			} else {
   	   			// Names without the .xlsx ending skip the dialog and import directly.
   	   			importProcess(pendingFileName);
   			}
   	}
   	
   	// ---------------------------------------------------------------------------------------------------
   	// XLSX to XLS Message Dialog
   	// ---------------------------------------------------------------------------------------------------

   	@Override
   	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
   		
   		if (tag.equals(TAG_DialogTramformToXLS))
   		{
   			// Accepting converts first; declining still imports, just with the file left
   			// unconverted.
   			if (!cancelled)
   				transform_XLSX_XLS(pendingFileName);
   			else
  	   			importProcess(pendingFileName); 				
   		}
   	}
   	
   	private void transform_XLSX_XLS(String fileName)
   	{
		// Null, blank or invalid names stop here with an error, before the screen is locked.
		if (fileName == null || fileName.trim().equals("") || !BasicStorage.isValidFileName(fileName))
		{
			toastError(R.string.error_invalid_filename);
			return;
		}

		// Nos vamos al fragment adecuado
		lockUI();
		// The UI stays locked until the worker's result reaches XLSXtoXLSFormatPostProcess.
		fragmentAsyncSwitchExcelFormat.doAction(fileName);
   	}

   	private void importProcess(String fileName)
   	{
		// Same checks as the conversion path, since both paths can be reached directly.
		if (fileName == null || fileName.trim().equals("") || !BasicStorage.isValidFileName(fileName))
		{
			toastError(R.string.error_invalid_filename);
			return;
		}

		// Nos vamos al fragment adecuado
		lockUI();
        // The UI stays locked until the worker's result reaches ImportExcelPostProcess.
        fragmentAsyncImportExcel.doAction(fileName);
   	}
   	
	// ---------------------------------------------------------------------------------------------------
	// Implements AsyncFragmentCallbacks
	// ---------------------------------------------------------------------------------------------------

    @Override
	public void onPostExecute(String fragmentTag, Integer code, Bundle args) {
		// Results are routed by the worker's tag, and the file name and return code are read from
		// args.
		if (fragmentTag != null && fragmentTag.equals("FRAGMENT_FileFragmentAsyncSwitchExcelFormat"))
			XLSXtoXLSFormatPostProcess(args.getString("PAR_FILENAME"), args.getInt("PAR_RETCODE"));

		if (fragmentTag != null && fragmentTag.equals("ExcelImportFragmentAsyncImport"))
			ImportExcelPostProcess(args.getString("PAR_FILENAME"), args.getInt("PAR_RETCODE"));
	}
	
    /**
     * Handles the conversion result: 0 chains straight into the import of the returned file name.
     */
    private void XLSXtoXLSFormatPostProcess(String fileName, int retCode)
   	{
    	if (retCode == 0)
		{
    		toastOK(String.format(getResources().getString(R.string.ok_switch_excel_format), fileName));   		
    		importProcess(fileName);
		}
    	else
    	{
	    	// -1 and -2 have their own messages; any other nonzero code unlocks without a message.
	    	if (retCode == -2)
	    		toastError(R.string.switch_excel_format_fail_unknown);
	    	
	    	if (retCode == -1)
	    		toastError(R.string.switch_excel_format_fail_xls);

	    	unLockUI();
	    	// The list is reloaded because the failed step may have changed the files on disk.
	    	printItemList();	    	
    	}
	}

    private void ImportExcelPostProcess(String fileName, int retCode)
   	{
    	// Codes 0 and 1 both count as success; the code is still passed on because it affects the
    	// output file format.
    	if (retCode == 0 || retCode == 1)
		{
    		// Both return codes are treated as a successful import
    		toastOK(R.string.excelimport_ok);
    		
    		// Crear nuevo archivo de salida a partir del importado
    		nuevoFicheroActual(getActivity().getApplicationContext(), retCode);

    		// Go to Column edition
    		gotoColumnEditFragment();
		}
    	else
    	{
    		// Each known failure code has its own message; unknown negative codes just unlock the
    		// screen.
    		if (retCode == -1)
    			toastError(R.string.excelimport_err);

    		if (retCode == -2)
    			toastError(R.string.savesettings_err_creating_database);

    		if (retCode == -3)
    			toastError(R.string.excelimport_emptyfile);

    		unLockUI();
    	}
    }
    
    /**
     * Opens the column editor through the host's fragment switch; errors, such as a host of
     * another type, are ignored.
     */
    private void gotoColumnEditFragment()
    {
	   	Bundle arguments = new Bundle();
    	ColumnEditFragment newFragment = new ColumnEditFragment();
 
    	try {
            // Go to selected menu option
			NavigationDrawerBaseActivity act = (NavigationDrawerBaseActivity) getActivity();
            act.showFragment(newFragment, arguments, 6);
		} catch (Exception e) {
			;
		}
    }
    
    /**
     * Creates the output file for the data just imported and makes it the current file.
     */
    public void nuevoFicheroActual(Context parent, int retcode) {

		// Comprobar existencia del directorio de trabajo
    	if (!ASFFileHelper.mustUseASF()) {
			try {
	    		ExternalStoragePublicData.createDirectory("scanpet");
			} catch (Exception e) {
				toastError(R.string.error_nodirectory);
				return;
			}
    	}

	    // The output name is the configured base name plus a timestamp, e.g. "out" with format XLS
	    // gives "out_yyyyMMdd_HHmm.xls" with the current time filled in.
	    String nombre = AppConfig.getFicheroSal(parent);
	    String nombrefichfinal;

	    GregorianCalendar fecha = new GregorianCalendar();
	    // The import code from ImportExcelPostProcess feeds into the chosen output format.
	    int tipo = AppConfig.getTipoFichSalida(parent, retcode);
	    String extension = "";

	    // Formats other than XLS and XLSX leave the extension empty.
	    if (tipo == AppConfig.FILEFORMAT_XLS)
	      extension = ".xls";

	    if (tipo == AppConfig.FILEFORMAT_XLSX)
	      extension = ".xlsx";

	    // Minute precision means two imports in the same minute produce the same name, which the
	    // next line deals with.
	    nombrefichfinal = nombre + 
				  "_" + DateTools.now("yyyyMMdd_HHmm") +
	  		  extension;
	    
	    // Any existing file with this name is backed up first, so the copy or creation below does
	    // not silently replace it.
	    BasicStorage.backupFileIfAlreadyExists(parent, "scanpet", nombrefichfinal);

	    // When additive mode is off, the template file is copied under the new name; when on, an
	    // empty file is created instead.
	    if (!AppConfig.getAdditiveMode(parent))
	    {
	    	try {
	    		if (ASFFileHelper.mustUseASF())
	    			ASFFileHelper.copyFile(parent, ASFFileHelper.getScanpetFolder(parent), AppConfig.getFichPlantilla(parent), nombrefichfinal);
	    		else

                    // Default
	    			ExternalStoragePublicData.copyFileinExternalStorage("scanpet", AppConfig.getFichPlantilla(parent),
	    			                                                    "scanpet", nombrefichfinal);
				
			} catch (Exception e) {
				// On copy failure the method returns before the current-file setting changes, so
				// the previous current file stays selected.
				toastError(R.string.error_nonewfilecopy);
				return;
			}
	    } else {
	    	try {
				AppConfig.createFichVacio(parent, nombrefichfinal);
			} catch (Exception e) {
				toastError(R.string.error_nonewfilecopy);
				return;
			}
	    }
	    
	    // Reached only after the new file exists, making it the file later steps work on.
	    AppConfig.setFichActual(parent, nombrefichfinal);

	    
	    // Copy photos from template & ASF is activated
	    if (ASFFileHelper.mustUseASF()) {
		    // Only with ASF and the copy-photos option enabled, the template's "PHOTOS_" folder,
		    // if it exists, is copied to a folder named after the new file.
		    if (AppConfig.getCopyPhotosFromTemplate(parent) == true) {
		    	if (ASFFileHelper.findFile(parent, ASFFileHelper.getScanpetFolder(parent), "PHOTOS_" + AppConfig.getFichPlantilla(parent)) !=null) {
		    		ASFFileHelper.copyFolder(parent, ASFFileHelper.getScanpetFolder(parent), "PHOTOS_" + AppConfig.getFichPlantilla(parent), "PHOTOS_" + nombrefichfinal);
		    	}
		    }
	    }
    }

}
