/*
 * Lists the rows of one spreadsheet file as cards and lets the user add, edit or delete a row.
 * Three retained headless fragments, found by tag, do the work: one loads the list, one loads a
 * row and one deletes a row. Before starting any of them the fragment locks its UI, and
 * onPostExecute routes each result by tag to a step that rebuilds the list or opens
 * ItemFormFragment. The yaCalculado flag and the AppConfig list index and position are shared
 * state: they decide whether onResume reloads and where the list scrolls afterwards. Each card
 * builds its text lines from the visible columns in AppConfig.excelCols and loads its thumbnail on
 * a worker thread.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.tools.ASFwizard.ASFFolderWizardStepB;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ASFFileHelper.ASFFile;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.DeleteExcelItemAsync;
import com.zalnerio.xscanpet.asyncFragments.EditExcelAsync;
import com.zalnerio.xscanpet.asyncFragments.LoadExcelItemAsync;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the async callback interface so the three worker fragments report back through
 * onPostExecute. The inherited list and progress containers are pointed at this layout's views by
 * setListContainer and setProgressContainer.
 */
public class EditExcelFragment extends CursorCardsListFragment implements OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks{

	private final boolean debug=false;

	/**
	 * Used as the back-stack entry name whenever ItemFormFragment replaces this list, so Back
	 * returns here.
	 */
	public static final String FRAGMENT_TAG = "EditExcelFragment";

    private final boolean gpsActiveUse = false;

	/**
	 * Action ids given to the two popup menu items and matched again in popupmenuListener's
	 * switch.
	 */
	private final int ACTION_DELETE=1;
	private final int ACTION_EDIT=2;

	private final String DIALOG_DELETE_RECORD="DIALOG_DELETE_RECORD";
	/**
	 * Tag under which showHelp shows the help dialog.
	 */
	private final String DIALOG_HELP="DIALOG_HELP";
	private final String DIALOG_ADD_RECORD="DIALOG_ADD_RECORD";

	View root;
	/**
	 * Spreadsheet name from the "file_to_send" argument. It is passed to every async task, checked
	 * by editarItem and borrarItem, and handed to each card to build its photo folder name.
	 */
	private String fileName;

    CardListView mListView;
    CardArrayAdapter mAdapter;


	/**
	 * One popup menu shared by every card. popupmenuCard is the row it was last opened for: it is
	 * set just before show and read when an action is picked.
	 */
	CardPopupMenu  popupmenu; 
	MyItemCardVO popupmenuCard;

    FloatingActionButton backButton;
      

    FloatingActionButton addButton;


	/**
	 * Headless worker fragments, looked up by tag in onCreateView so that a task still running
	 * after recreation is reused rather than started twice.
	 */
	private EditExcelAsync loadListAsyncFragment;
	private LoadExcelItemAsync loadItemAsyncFragment;
	private DeleteExcelItemAsync deleteItemAsyncFragment;





	/**
	 * A static listener holds no fragment, so it finds the live one through the activity's
	 * content_frame each time it is clicked. A failure, such as the frame holding another fragment
	 * type, is swallowed.
	 */
	private static final View.OnClickListener backButtonListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {


			try {

				Activity activity = (Activity) v.getContext();

				EditExcelFragment me = (EditExcelFragment)
						activity.getFragmentManager()
						.findFragmentById(R.id.content_frame);

				if(me==null) return;

				// A visible progress container means a task is running, so taps are ignored until
				// it ends.
				if(me.mProgressContainer.getVisibility()==View.VISIBLE) return;

				// Clearing the flag makes the next onResume of a list fragment reload instead of
				// reusing stale cards.
				me.yaCalculado=false;





				// Leaving the list drops the remembered row index, so the scroll restore does not
				// carry over.
				AppConfig.lastListIndex=0;
				me.finishThis();


			} catch (Exception e) { }                

		}
	};



	/**
	 * Opens ItemFormFragment to add a row. It first records the last card as the scroll target, so
	 * the list ends up at its bottom on return.
	 */
	private static final View.OnClickListener addButtonListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			try {

				Activity activity = (Activity) v.getContext();

				EditExcelFragment me = (EditExcelFragment)
						activity.getFragmentManager()
						.findFragmentById(R.id.content_frame);

				if(me==null) return;


				me.yaCalculado=false;



				// The index is the start row plus the card count minus one. With a start row of 2
				// and 10 cards: index 11, position 9. With 0 cards: index 1, position -1 clamped
				// to 0.
				AppConfig.lastListIndex=((new Integer(AppConfig.getFilaInicio(me.getActivity()))).intValue()+
						(me.mListView.getAdapter().getCount())-1);
				AppConfig.lastListPosition= me.mListView.getAdapter().getCount()-1;
				if (AppConfig.lastListPosition<0) AppConfig.lastListPosition=0;
				if (AppConfig.lastListIndex<0) AppConfig.lastListIndex=0;




				ItemFormFragment comingSoonFragment = null;


				comingSoonFragment  =new ItemFormFragment();
				Bundle b = new Bundle();
				// Unlike editItemPostProcess, which passes col_edit_mode 1, excel_pos and
				// call_type 1, this path passes column_id -1 and no row position.
				b.putInt("col_edit_mode",0);
				b.putInt("excel_edit_mode",1);
				b.putInt("column_id",-1);
				b.putString("excel_file",me.fileName);
				b.putInt("call_type",0);
				comingSoonFragment.setArguments(b);


				// The transaction is added to the back stack, so Back pops the form and this list
				// comes back through onResume.
				me.getFragmentManager()
				.beginTransaction()
				.addToBackStack(FRAGMENT_TAG)
				.replace(R.id.content_frame, comingSoonFragment)
				.commit();


			} catch(Exception ex){
				// If building or committing the form fails, the fragment is found again and closed
				// through finishThis instead of staying half-updated.
				try{

					Activity activity = (Activity) v.getContext();

					EditExcelFragment me = (EditExcelFragment)
							activity.getFragmentManager()
							.findFragmentById(R.id.content_frame);
					me.finishThis();
				}catch(Exception e){ e.printStackTrace();}
			}



		}
	};


	/**
	 * Dispatches the picked menu entry to editarItem or borrarItem for popupmenuCard. Exceptions
	 * are only logged, and unknown ids do nothing.
	 */
	private CardPopupMenu.OnActionItemClickListener  popupmenuListener = new  CardPopupMenu.OnActionItemClickListener(){
		@Override
		public void onItemClick(CardPopupMenu source, int pos, int actionId) {

			switch(actionId){
			case ACTION_EDIT:
				try {
					editarItem(popupmenuCard);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case ACTION_DELETE:
				try {
					borrarItem(popupmenuCard);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}

		}

	};



	/**
	 * Points the inherited mListContainer at this layout's list container; lockUI and unLockUI
	 * toggle its visibility.
	 */
	@Override
	public void setListContainer(View myView) {
		mListContainer= myView.findViewById(R.id.listContainer_editexcel_activity);
	}
	/**
	 * The visibility of this container is checked by onBackPressed, showHelp and the back button
	 * to tell whether a task is in progress.
	 */
	@Override
	public void setProgressContainer(View myView){
		mProgressContainer = myView.findViewById(R.id.progressContainer_editexcel_activity);
	}




	/**
	 * Builds the view, wires both floating buttons and makes sure the three worker fragments
	 * exist. Each worker is reused when found by tag and otherwise added without a container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


		root = inflater.inflate(R.layout.editexcel_activity, container, false);
		// Hands the inflated layout to the inherited onCreateView(View) overload before any child
		// views are looked up.
		onCreateView(root);

		// The arguments bundle must exist. Calling getString on a null bundle throws before the
		// list is ever built.
		fileName = getArguments().getString("file_to_send");






		mListView = (CardListView) root.findViewById(R.id.lista_items);
        // The adapter starts empty and is attached to the list view only in loadExcelPostProcess,
        // once rows arrive.
        mAdapter = new CardArrayAdapter(getActivity(),
                new LinkedList<Card>());

		backButton= (FloatingActionButton) root.findViewById(R.id.back_button);
        backButton.setOnClickListener(backButtonListener);


		addButton= (FloatingActionButton) root.findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonListener);





		// The entry animation runs on the add button; lockUI clears it before hiding the button.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
		addButton.startAnimation(animation);



		loadListAsyncFragment = (EditExcelAsync) getFragmentManager()
				.findFragmentByTag("FRAGMENT_EditExcelAsync");

		if (loadListAsyncFragment == null) {

			loadListAsyncFragment = new EditExcelAsync();
			Bundle bundle = new Bundle();


			// The same string is the tag and the "ID" argument. onPostExecute branches on these
			// exact strings, so all three places must stay in step.
			bundle.putString("ID", "FRAGMENT_EditExcelAsync");



			loadListAsyncFragment.setArguments(bundle);
			// Added without a container view, so the worker has no UI. Because it is found by tag,
			// a running task survives this fragment's view being rebuilt.
			getFragmentManager()
			.beginTransaction()
			.add(loadListAsyncFragment, "FRAGMENT_EditExcelAsync")
			.commit();
		}


		loadItemAsyncFragment =
				(LoadExcelItemAsync) getFragmentManager()
				.findFragmentByTag("FRAGMENT_loadExcelItemAsync");



		if (loadItemAsyncFragment == null) {

			loadItemAsyncFragment = new LoadExcelItemAsync();
			Bundle bundle = new Bundle();


			bundle.putString("ID", "FRAGMENT_loadExcelItemAsync");



			loadItemAsyncFragment.setArguments(bundle);
			getFragmentManager()
			.beginTransaction()
			.add(loadItemAsyncFragment, "FRAGMENT_loadExcelItemAsync")
			.commit();
		}




		deleteItemAsyncFragment =
				(DeleteExcelItemAsync) getFragmentManager()
				.findFragmentByTag("FRAGMENT_deleteExcelItemAsync");



		if (deleteItemAsyncFragment == null) {

			deleteItemAsyncFragment = new DeleteExcelItemAsync();
			Bundle bundle = new Bundle();


			bundle.putString("ID", "FRAGMENT_deleteExcelItemAsync");



			deleteItemAsyncFragment.setArguments(bundle);
			getFragmentManager()
			.beginTransaction()
			.add(deleteItemAsyncFragment, "FRAGMENT_deleteExcelItemAsync")
			.commit();
		}








		return root;
	}






	/**
	 * Saves the row the popup menu was opened for, so a menu action picked after recreation still
	 * has a row. The card value object must be Serializable for this to succeed; a failure is only
	 * logged.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try{
			outState.putSerializable("popupmenuCard", popupmenuCard);
		}catch(Exception e){
			e.printStackTrace();
		}
	}





	/**
	 * Builds the popup menu with the edit entry first and the delete entry second, restores the
	 * pending popup row and starts the background tick update.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// The second constructor argument is passed through unchanged to CardPopupMenu.
		popupmenu = new CardPopupMenu(getActivity(),1);

		CardPopupMenuItem titem;


		titem = new CardPopupMenuItem(ACTION_EDIT,  getResources().getString(R.string.edit),
				getResources().getDrawable(R.drawable.ic_border_color));
		popupmenu.addActionItem(titem);

		titem = new CardPopupMenuItem(ACTION_DELETE,  getResources().getString(R.string.delete),
				getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(titem);


		popupmenu.setOnActionItemClickListener(popupmenuListener);

		// savedInstanceState is null on a first launch, so the restore only happens after
		// recreation.
		if(null!=savedInstanceState){
			popupmenuCard = (MyItemCardVO) savedInstanceState.getSerializable("popupmenuCard");
		}
		


		asyncIncTicks();


	}



	/**
	 * Runs the purchase and ad tick calls on a one-off single-thread executor, keeping disk work
	 * off the main thread. The base context is captured first because getActivity can return null
	 * once the worker runs. The runnable posted back to the main thread has an empty body.
	 */
	public void asyncIncTicks(){



		final Context ctx = this.getActivity().getBaseContext();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());



		executor.execute(new Runnable(){



			@Override
			public void run() { 


				InAppConfig.getFullPurchasedAppWithDisk(ctx);
				Ads.syncTicks(ctx);
				Ads.incTicks(ctx);


				handler.post(new Runnable(){
					@Override
					public void run() {
					}
				});

			}


		});
		// shutdown lets the already submitted task finish and then ends the thread; it does not
		// wait for it.
		executor.shutdown();


	}







	/**
	 * Locks the UI, empties the adapter and asks the list worker to read the file. The rows come
	 * back through onPostExecute under FRAGMENT_EditExcelAsync, which calls loadExcelPostProcess
	 * and then unlocks.
	 */
	public void loadListOfItems(){
		lockUI();
		mAdapter.clear();
		if (loadListAsyncFragment!=null){
			loadListAsyncFragment.loadExcelList(fileName,this.getActivity());
		}
	}





	/**
	 * Drops the references to the menu, adapter and views so they are not kept past the fragment's
	 * life.
	 */
	@Override
	public void onDestroy() {
		popupmenu=null;
		popupmenuCard=null;
		mAdapter=null;
		mListView=null;
		mListContainer=null;



		super.onDestroy();

	}



	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Dismisses the popup before the fragment stops so it does not remain attached to a hidden
	 * window; any failure is ignored.
	 */
	@Override
	public void onStop() {


		try{
			popupmenu.dismiss();
		}catch(Exception e){}


		super.onStop();
	}



	/**
	 * Checks the column list and storage, sets the title, and reloads the list only when no task
	 * is running and yaCalculado says the current cards are stale.
	 */
	@SuppressWarnings("static-access")
	@Override
    public void onResume() {


		super.onResume();

		// Without AppConfig.excelCols no card can lay out its fields. The columns are rebuilt and
		// the activity is finished instead of showing the list.
		if (AppConfig.excelCols==null)  {

			if (AppConfig.excelCols == null){
				AppConfig.createExcelCols(getActivity().getApplicationContext());        
			}	

			yaCalculado=false;
			getActivity().finish();
			return;
		}	




        // Title and drawer updates assume the host activity types. A cast or lookup failure is
        // only logged and the list still loads.
        try {

            ((NavigationDrawerBaseActivity)getActivity()).setTitle(String.format(getResources().getString(R.string.editexcel_title) ,fileName));
            ((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4,true);             


            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setIcon(R.drawable.ic_cellphone_android);
        } catch (Exception ex){
            ex.printStackTrace();
        }   




		
		// With scoped folder access, a folder that has not been granted starts the folder wizard
		// with action 2. Otherwise, missing or read-only external storage shows an error and
		// finishes the activity.
		if (ASFFileHelper.mustUseASF()){

			if (!ASFFileHelper.isScanpetFolderGranted(getActivity().getApplicationContext())) {

				Intent myIntent = new Intent(getActivity(), ASFFolderWizardStepB.class);
				myIntent.putExtra("action", 2);

				startActivity(myIntent);

			}

		}
		else {

			if ((!ExternalStoragePublicData.isExternalStorageAvailable()) ||
					ExternalStoragePublicData.isExternalStorageReadOnly()==true     ) {

				toastError(R.string.err_no_directory);
				getActivity().finish();
			}

		}



		// only reload the list when no async task is still running
		boolean busy_doing_loadasync=false;
		boolean busy_doing_loadexcelitem=false;
		boolean busy_doing_deleteexcelitem=false;
		
		
		// Tasks are checked in order: item load, then delete, then list load. The first one
		// running locks the UI and the later checks are skipped. For example, after a rotation
		// during a delete, the item load is idle and the delete is busy, so the UI locks and no
		// reload starts; the delete's result arrives later through onPostExecute.
		if (loadItemAsyncFragment!=null &&
				loadItemAsyncFragment.getIsRunning()) {
			lockUI();
			busy_doing_loadexcelitem=true;
		}

		if (!busy_doing_loadexcelitem){
			if (deleteItemAsyncFragment!=null &&
					deleteItemAsyncFragment.getIsRunning()) {
				lockUI();
				busy_doing_deleteexcelitem=true;
			}
		}
		
		if (!busy_doing_loadexcelitem && !busy_doing_deleteexcelitem){
			if (loadListAsyncFragment!=null &&
					loadListAsyncFragment.getIsRunning()) {
				lockUI();
				busy_doing_loadasync=true;
			}
		}

		if (!busy_doing_loadexcelitem && !busy_doing_deleteexcelitem && !busy_doing_loadasync){
			// yaCalculado is true once this showing has loaded. Editing, adding and going back all
			// clear it, so returning from ItemFormFragment reloads with the changed data.
			if (!yaCalculado){
				loadListOfItems();
				yaCalculado=true;
			}
		}


	}




	/**
	 * Set to true only in onResume right after a reload starts. Every navigation method in this
	 * class resets it to false.
	 */
	boolean yaCalculado = false;

    /**
     * Closes the whole activity after an unrecoverable load error. Clearing the flag first means a
     * later list starts with a fresh load.
     */
    private final void finishByError(){

        try{

            yaCalculado=false;
            getActivity().finish();

        } 
		catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Finishes the activity when nothing is on the back stack. Otherwise it pops the back stack
	 * and also commits a removal of the fragment in content_frame. popBackStack is queued rather
	 * than run immediately, so the removal acts on whatever fragment the frame holds when
	 * removeCurrentFragment runs.
	 */
	private final void finishThis(){

		try{
			yaCalculado=false;

			if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
				getActivity().finish();
				
				
			} else{
			 	
				
				getActivity().getFragmentManager().popBackStack();


				removeCurrentFragment();
				
				
				
			}          


		} 
		catch(Exception e){
			e.printStackTrace();
		}
	}







	/**
	 * Commits a transaction removing whichever fragment is in content_frame. When the frame is
	 * empty, the commit carries no operations.
	 */
	public void removeCurrentFragment() {
		yaCalculado = false;
		FragmentTransaction ft = getFragmentManager().beginTransaction();


		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);


		String comingFragmentName = "";
		if (currentFrag != null) {
			comingFragmentName = currentFrag.getClass().getSimpleName();
		}
		if (currentFrag != null) {
			ft.remove(currentFrag);
		}

		ft.commit();
	}




	/**
	 * Hides the add button, back button and list, and hides the soft keyboard. The view changes
	 * and the keyboard call are in separate try blocks, so a missing window token does not stop
	 * the list from being hidden. Every path that starts a task calls this first.
	 */
	private void lockUI(){


		try{

			addButton.clearAnimation();
			addButton.setVisibility(View.INVISIBLE);

			mListContainer.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);


			// The inherited hideList is given false.
			hideList(false);



		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}




	/**
	 * Shows the list and both buttons again. It is called when a list load finishes or when any
	 * task reports -1. A successful item load instead replaces this fragment, and a successful
	 * delete reloads, which locks and unlocks again.
	 */
	private void unLockUI(){


		try{

			displayList();
			addButton.clearAnimation();
			addButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);



		}catch(Exception e){
			e.printStackTrace();
		}

	}



	
	private void toastError(int texto_error){
		ToastTools.showErrorToast(getActivity(),texto_error);
		
	}

	private void toastError(String errorString){
		ToastTools.showErrorToast(getActivity(),errorString);
	}


    private void toastOK(int resource){
        ToastTools.showStyledToast(getActivity(),resource,Toast.LENGTH_LONG,R.drawable.ic_action_accept,1,true);
    }

    private void toastOK(String toastString){
      ToastTools.showStyledToast(getActivity(),toastString,Toast.LENGTH_LONG,R.drawable.ic_action_accept,1,true);
    }







    /**
     * Turns the loaded rows into cards and restores the scroll position. It returns at once when
     * the fragment is no longer attached to an activity, because a worker can finish after the
     * user has left.
     */
    public void loadExcelPostProcess (String fileName, ArrayList<java.util.Vector> lst){



		Context ctx=getActivity();
		if(ctx==null) return;


		try {



			// A null list means the read failed. The activity is closed with an error instead of
			// showing an empty list.
			if (lst!=null){


				ListIterator<java.util.Vector> it_v;

				Vector currentVector;

				
				// Clearing again keeps the cards from a previous result from being doubled when
				// this runs more than once.
				mAdapter.clear();

				List<Card> cards = new ArrayList<Card>();

				int i = 0;





				it_v = lst.listIterator();



				while(it_v.hasNext()){


					currentVector = it_v.next();



					// Each row's index in the list becomes its card position. A row whose first
					// element is not a numeric string throws here and is handled by the generic
					// catch below.
					Card card = createCardFromExcelData(i, currentVector);
					cards.add(card);


					i = i+1;





				}



				// Cards are added in one call, and only then is the adapter attached.
				mAdapter.addAll(cards);
				if(mListView != null){
					mListView.setAdapter(mAdapter);
				}




			}else{

				toastError( R.string.error_no_open2); 
				finishByError();
			}


		} catch (OutOfMemoryError ome) {

			toastError( R.string.outofmemory);
			ome.printStackTrace();
			
			finishByError();

		} catch (Exception ex2){

			toastError( R.string.error_no_open2);   
			ex2.printStackTrace();
			finishByError();
		}



		// These run even after an error path has asked the activity to finish.
		displayList();
		unLockUI();




		// Scrolls to the remembered position, clamped to the last card, with the item 45 pixels
		// from the top. With 10 cards, a position of 4 scrolls to 4, a position of 9 or 15 scrolls
		// to the last card (9), and a position of 0 does not scroll.
		if (mAdapter.getCount()!=0){
			try{
				int cuantos=0;
				int posde=0;
				int lastListPosition= 0;
				lastListPosition=AppConfig.lastListPosition;
				if (lastListPosition<0) 
					lastListPosition=0;





				cuantos=lastListPosition;
				posde=cuantos;

				if (posde!=0){

					if (mListView.getAdapter().getCount()>posde+1){
						mListView.setSelectionFromTop(posde, 45);
					}else{
						if (mListView.getAdapter().getCount()-1>=0){
							mListView.setSelectionFromTop(mListView.getAdapter().getCount()-1, 45);

						}
					}
			
				}

			} catch (OutOfMemoryError ome){
				
				// A failure while scrolling is treated like a failed load: the user is told and
				// the activity finishes.
				Toast.makeText(getActivity(), "ERROR: TOO BIG FILE! UNABLE TO LOAD", Toast.LENGTH_LONG).show(); 
				
				finishByError();
			} catch (Exception e){

				System.out.println("ERROR en smoothScrollToPosition");
				e.printStackTrace();
				
				finishByError();
			}


		}





	}







    /**
     * Creates one card for a row. Element 0 of the vector is the row's position in the file as a
     * string; the remaining elements are the visible column values read by setupInnerViewElements.
     * A tap edits the row, and a long press opens the shared popup menu for it.
     */
    public Card createCardFromExcelData(int j, java.util.Vector currentVector) throws Exception  {

        MyItemCardVO vo = new MyItemCardVO();
        // A non-numeric string throws NumberFormatException and a non-string throws
        // ClassCastException. Both propagate to loadExcelPostProcess.
        vo.posInFile=  new Integer((String) currentVector.get(0)).intValue();
        vo.posInCardList=j;
        vo.photo=null;
        vo.fieldsVector=currentVector;

        MyEditExcelCard card = new MyEditExcelCard(getActivity(),fileName,mAdapter);
        // The card id is the row's position in the file, so ids are unique as long as row
        // positions are.
        card.setId(vo.posInFile+"");

        card.vo=vo;



        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                MyItemCardVO myvo = ((MyEditExcelCard) card).vo;
                editarItem(myvo);
            }
        });




         card.setOnLongClickListener(new Card.OnLongCardClickListener() {
             @Override
              public boolean onLongClick(Card card, View view) {
			  // The long-pressed row is recorded before the menu shows, because the menu listener
			  // reads popupmenuCard, not the card.
			  popupmenuCard= ((MyEditExcelCard) card).vo;

			  popupmenu.show(view);

			  return true;
             }
         });



        return card;







    }



    /**
     * A card that renders one row. It holds the context and adapter only through weak references,
     * so a card never keeps them reachable, and its methods return early once the context has been
     * collected.
     */
    public static class MyEditExcelCard extends Card {


        WeakReference<Context> ctxRef;

        WeakReference<CardArrayAdapter> adapterRef;
        /**
         * Replaced by createCardFromExcelData. Its fieldsVector holds the row position at index 0
         * and then the values of the visible columns, in column order.
         */
        public MyItemCardVO vo;
        String fileName;



        public MyEditExcelCard(Context context, String fileName,CardArrayAdapter adp) {

            super(context, R.layout.card_scanpet_item_inner_layout);
            this.ctxRef=new WeakReference<Context>(context);
            this.adapterRef=new WeakReference<CardArrayAdapter>(adp);

            vo=new MyItemCardVO();

            this.fileName=fileName;

        }


        /**
         * Walks the columns and moves the value index j forward only for visible ones, so hidden
         * columns take no slot. For example, with columns A (visible), B (hidden) and C (visible
         * photo), A reads index 1 and C reads index 2. Any exception in the loop, such as a row
         * shorter than the visible columns, ends it silently and keeps the lines already
         * collected.
         */
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            if(this.ctxRef==null) return;
            Context ctx=ctxRef.get();
            if(ctx==null) return;




            LinkedList<String> textViews = new LinkedList<String>();
            String savePhotoQuality = AppConfig.getSavePhotoQuality(view.getContext());
            boolean is_photo_present = false;
            boolean is_draw_present = false;
            int j = 1;

            try {

                for (int i = 0; i < AppConfig.excelCols.size(); i++) {
	
					ColumnVO col = AppConfig.excelCols.get(i);

					java.lang.Boolean is_visible = col.getVisible();

					if (is_visible != null && is_visible == true) {



						
						
						// only the first photo or drawing column is shown as image, the rest as text
						if (col.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo)) ||
								col.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw))  )  {

							// Only the first photo or drawing column that is kept can become the
							// thumbnail. With HIGH quality, a photo column is turned into a text
							// line and is_photo_present stays false, so the next photo or drawing
							// column is still considered.
							if(!is_photo_present){
								vo.photo= (String) vo.fieldsVector.get(j);

								// A blank value counts as no picture, so no loader is started for
								// it.
								if (vo.photo!=null && vo.photo.trim().equals("")) vo.photo=null;



								if (col.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw)) ){
									is_draw_present=true;
									is_photo_present=true;
								} else {


									if ("HIGH".equals(savePhotoQuality)) 
									{
										vo.photo=null;
										textViews.add(col.getName_column() + "  " + (String) vo.fieldsVector.get(j));
									} else	
									{
										is_photo_present=true;
									}
								}
							}else{
								textViews.add(col.getName_column() + "  " + (String) vo.fieldsVector.get(j));
							}
						} else	{
							textViews.add(col.getName_column() + "  " + (String) vo.fieldsVector.get(j));
						}
						j = j + 1;

					}
                }
            } catch (java.lang.Exception e){
            }
			LinearLayout cardLayout;
			LinearLayout secondaryLayout;
			TextView textViewMain;
			ImageView thumbnail;

            cardLayout = (LinearLayout) parent.findViewById(R.id.card_layout_container);
            secondaryLayout = (LinearLayout) parent.findViewById(R.id.photo_lines_container);
            textViewMain = (TextView) parent.findViewById(R.id.foot_line);
            thumbnail = (ImageView) parent.findViewById(R.id.item_photo);
            // The card tags the view as its own so that SetThumbnailRunnable can drop a late
            // bitmap if the view has since been bound to another card.
            thumbnail.setTag(R.id.item_photo, this);

            // Removes lines left over from an earlier bind of the same view before new ones are
            // added.
            secondaryLayout.removeAllViews();



             // Alternates the background by list position: even positions use the first zebra
             // colour and odd positions the second.
             if (vo.posInCardList%2 == 0) {
                 cardLayout.setBackgroundColor(ctx.getResources().getColor(R.color.excel_carg_bg_zebra_1));
             } else{
                 cardLayout.setBackgroundColor(ctx.getResources().getColor(R.color.excel_carg_bg_zebra_2));
             }








            if (vo.photo==null) {

		        thumbnail.setVisibility(View.GONE);
                if(thumbnail!=null){
                    thumbnail.setImageDrawable(null);
                }

            } else {
		        thumbnail.setVisibility(View.VISIBLE);
		


                // Each bind with a picture gets its own one-task executor. shutdown lets that task
                // finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                GetPhotoRunnable getphotoThumbnailAsync = new GetPhotoRunnable(ctx, is_draw_present, savePhotoQuality, thumbnail, handler);
                executor.execute(getphotoThumbnailAsync);
                executor.shutdown();



            }

            // Each text line gets a colour by its index through getTextColorFromPos.
            ListIterator<String> it = textViews.listIterator();
            String t = "";
            int lineNum=0;
            while (it.hasNext()) {
                t = (String) it.next();
                TextView tv = new TextView(ctx);
                tv.setText(t);
                tv.setTextColor(getTextColorFromPos(lineNum));

                secondaryLayout.addView(tv);
                lineNum=lineNum + 1;
            }

            // The footer shows the position in the file and the position in the list, both
            // one-based, and the adapter's count, or "*" if the adapter is gone. For example,
            // posInFile 4, posInCardList 0 and 12 cards produce "... 5 - ... 1 / 12".
            String tmpStr="";
            CardArrayAdapter adp = adapterRef.get();
            if(adp!=null){
                tmpStr=adp.getCount()+"";
            }else{
                tmpStr="*";
            }
            String fullRecord =  ctx.getResources().getString(R.string.pos_in_file)  + " " +(vo.posInFile+1) +"   -   " +
                    ctx.getResources().getString(R.string.pos_in_list)  + " " + (vo.posInCardList+1) + " / "+ tmpStr;




            textViewMain.setText(fullRecord);











            // The overflow button works like a long press. It finds the live fragment through the
            // activity, records this card's row and shows the shared menu at the button.
            final ImageView contextMenu = (ImageView) parent.findViewById(R.id.contextual_button);
            contextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    EditExcelFragment fr=
                            (EditExcelFragment) ((Activity) v.getContext())
                                    .getFragmentManager()
                                    .findFragmentById(R.id.content_frame);


                    if(fr!=null){
                        fr.popupmenuCard = MyEditExcelCard.this.vo;

                        fr.popupmenu.show(v);

                    }
                }
            });






        }

        public int getTextColorFromPos(int lineNum){
            if(ctxRef==null) return 0;
            Context ctx=ctxRef.get();
            if(ctx==null) return 0;

            switch(lineNum){
                case 0: return ctx.getResources().getColor(R.color.excel_line0);
                case 1: return ctx.getResources().getColor(R.color.excel_line1);
                case 2: return ctx.getResources().getColor(R.color.excel_line2);
                case 3: return ctx.getResources().getColor(R.color.excel_line3);
                case 4: return ctx.getResources().getColor(R.color.excel_line4);
                case 5: return ctx.getResources().getColor(R.color.excel_line5);
                case 6: return ctx.getResources().getColor(R.color.excel_line6);
                default: return ctx.getResources().getColor(R.color.excel_line_resto);
            }

        }





        /**
         * Loads and rotates one card's thumbnail off the main thread. Context and view are held
         * weakly, the handler strongly, and run() does nothing once either of them has been cleared.
         */
        public class GetPhotoRunnable implements Runnable {
            WeakReference<Context> ctx;
            boolean isDraw;
            String pq;
            WeakReference<ImageView> thumbnail;
            Handler handler;


            public GetPhotoRunnable(Context ctx, boolean isDraw,
                                    String pq,
                                    ImageView thumbnail,
                                    Handler handler) {
                this.ctx=new WeakReference<Context>(ctx);
                this.isDraw = isDraw;
                this.pq = pq;

                this.thumbnail = new WeakReference<ImageView>(thumbnail);
                this.handler = handler;

            }

            @Override
            public void run() {
                if(this.ctx.get()==null) return;
                if(this.thumbnail.get()==null) return;

                getThumbnail(this.ctx.get(), this.isDraw,this.pq,this.thumbnail.get(),this.handler);

            }



            /**
             * Finds the picture file, decodes it, rotates it by its EXIF orientation and posts the
             * result to the main thread. Any step that finds nothing posts a null bitmap, which
             * clears the view. Under scoped access the picture is a document URI from
             * ASFFileHelper; otherwise it is a File under public storage.
             */
            private void getThumbnail(Context context, boolean isDraw,
                                      String savePhotoQuality, ImageView thumbnail, Handler handler) {


                if (thumbnail == null) return;
                try{

                    File filePhoto = null;
                    ASFFile asfFilePhoto = null;

                    // With fileName "stock.xls", the folder is "scanpet/PHOTOS_stock.xls" under
                    // public storage, or "PHOTOS_stock.xls" inside the granted folder.
                    String dirName = "scanpet/PHOTOS_" + fileName;
                    if (ASFFileHelper.mustUseASF()){
                        dirName = "PHOTOS_"+ fileName;
                    }

                    ASFFile scanpetFolder = null;


                    if (ASFFileHelper.mustUseASF()) {


                        scanpetFolder = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), dirName);

                    }

                    if (!isDraw)
                    {

                        String photo_relative_path ;

                        // This path is the one used later for the template folder search. It stays
                        // "thumb_" plus the name unless the LOW branch below resets it to the bare
                        // name.
                        photo_relative_path = "thumb_" + vo.photo;




                        if ("LOW".equals(savePhotoQuality)) {

                            // in the template folder, low quality photos are searched without the thumbnail prefix
                            photo_relative_path = "" + vo.photo;

                            if (ASFFileHelper.mustUseASF()) {

                                // LOW tries the thumbnail first, then the bare name. "a.jpg" is
                                // looked up as "thumb_a.jpg" and then as "a.jpg". A name already
                                // starting with "thumb_" is looked up once, as given.
                                if (vo.photo != null && vo.photo.startsWith("thumb_")) {
                                    asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo);



                                } else {
                                    asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, "thumb_"+ vo.photo);
                                }




                                if ((asfFilePhoto==null || asfFilePhoto.fileUri==null) && vo.photo != null && vo.photo.startsWith("thumb_") ==false ) {

                                    asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo);
                                }




                            } else {


                                if (vo.photo != null && vo.photo.startsWith("thumb_")) {
                                    filePhoto = ExternalStoragePublicData.getFile(dirName, vo.photo);
                                }
                                else {
                                    filePhoto = ExternalStoragePublicData.getFile(dirName, "thumb_"+ vo.photo);
                                }




                                // The fallback runs only when a File was returned but does not
                                // exist. A null File skips it.
                                if (filePhoto!=null  && filePhoto.exists()==false && vo.photo != null && vo.photo.startsWith("thumb_")==false ) {

                                    filePhoto = ExternalStoragePublicData.getFile(dirName, vo.photo);
                                }





							}

						}



                        // LOWHIGH always adds the prefix and falls back to the bare name only when
                        // the stored name already had it. "thumb_a.jpg" is tried as
                        // "thumb_thumb_a.jpg" and then as "thumb_a.jpg". For any other quality
                        // value, neither branch looks anything up.
                        if ("LOWHIGH".equals(savePhotoQuality)) {
                            if (ASFFileHelper.mustUseASF()) {

                                asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, "thumb_"+ vo.photo);


                                if ((asfFilePhoto==null || asfFilePhoto.fileUri==null) && vo.photo != null && vo.photo.startsWith("thumb_") ==true ) {
                                    asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo);
                                }








                            } else {



                                photo_relative_path = "thumb_" + vo.photo;


                                filePhoto = ExternalStoragePublicData.getFile(dirName,photo_relative_path);


                                if (filePhoto!=null  && filePhoto.exists()==false && vo.photo != null && vo.photo.startsWith("thumb_") ==true ) {

                                    filePhoto = ExternalStoragePublicData.getFile(dirName, vo.photo);
                                }

                            }


                        }

                        // When the picture is still missing and template search is on, the search
                        // moves to PHOTOS_ plus the template name, first with photo_relative_path.
                        // Then, except for LOW, it tries the stored name when that name already
                        // starts with "thumb_".
                        if (ASFFileHelper.mustUseASF()) {
                            if (asfFilePhoto==null || asfFilePhoto.fileUri==null) {
                                if (AppConfig.getSearchPhotoInTemplate(context)  ){

                                    String folderTemplate = "PHOTOS_"+ AppConfig.getFichPlantilla(context);
                                    scanpetFolder = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), folderTemplate);
                                    if (scanpetFolder!=null && scanpetFolder.fileUri!=null){
                                        asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, photo_relative_path);
                                    }
                                    else{
                                        asfFilePhoto =null;

                                    }
                                    if(asfFilePhoto==null || asfFilePhoto.fileUri==null){

                                        if (!"LOW".equals(savePhotoQuality) && vo.photo != null && vo.photo.startsWith("thumb_")){

                                            asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo);
                                        }
                                        else {
                                            asfFilePhoto =null;

                                        }

                                    }


                                }

                            }
                        }
                        else {

                            if (filePhoto != null && filePhoto.exists() == false) {
                                if (AppConfig.getSearchPhotoInTemplate(context)  ){

                                    String folderTemplate = "scanpet/PHOTOS_"+ AppConfig.getFichPlantilla(context);
                                    // dirName follows the template folder so that the EXIF read
                                    // further down uses the folder in which the picture was
                                    // searched.
                                    dirName = folderTemplate;
                                    filePhoto = ExternalStoragePublicData.getFile(folderTemplate,photo_relative_path);
                                    if ( filePhoto == null || filePhoto.exists() == false){

                                        if (!"LOW".equals(savePhotoQuality) && vo.photo != null && vo.photo.startsWith("thumb_")){

                                            filePhoto = ExternalStoragePublicData.getFile(folderTemplate,vo.photo);
                                            if ( filePhoto == null || filePhoto.exists() == false){
                                                filePhoto=null;
                                            }
                                        }
                                        else {
                                            filePhoto=null;

                                        }

                                    }


                                }


                            }
                        }








                    }
                    else {

                        // Drawings are stored under their own name with no thumbnail prefix. They
                        // are looked up in the file's folder and then, if template search is on,
                        // in the template folder. Under scoped access that folder is located with
                        // findFile instead of being created.
                        if (ASFFileHelper.mustUseASF()) {

                            if (scanpetFolder!=null && scanpetFolder.fileUri!=null){
                                asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo +"");
                            }
                            else {

                                asfFilePhoto =null;
                            }

                            if(asfFilePhoto==null || asfFilePhoto.fileUri==null){

                                if (AppConfig.getSearchPhotoInTemplate(context)  ){

                                    String folderTemplate = "PHOTOS_"+ AppConfig.getFichPlantilla(context);
                                    ASFFile asf_dir_template_draw = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folderTemplate);
                                    if (asf_dir_template_draw!=null && asf_dir_template_draw.fileUri!=null){

                                        asfFilePhoto = ASFFileHelper.findFile(context, asf_dir_template_draw.fileUri,vo.photo +"");
                                    }
                                    else{
                                        asfFilePhoto =null;

                                    }
                                    if(asfFilePhoto==null || asfFilePhoto.fileUri==null ){


                                        asfFilePhoto=null;

                                    }



                                }
                                else {
                                    asfFilePhoto=null;
                                }

                            }





                        }
                        else {

                            filePhoto = ExternalStoragePublicData.getFile(dirName, vo.photo + "");

                            if(filePhoto!=null && filePhoto.exists()==false){
                                if (AppConfig.getSearchPhotoInTemplate(context)  ){

                                    String folderTemplate = "scanpet/PHOTOS_"+ AppConfig.getFichPlantilla(context);
                                    dirName = folderTemplate;
                                    filePhoto = ExternalStoragePublicData.getFile(folderTemplate,vo.photo + "");
                                    if( filePhoto == null || filePhoto.exists() == false){

                                        filePhoto=null;
                                    }



                                }
                            }



                        }
                    }



					// Under scoped access, a missing URI means not found. In file mode only a null
					// File counts, so a File that does not exist goes on to decodeFile, which
					// returns null for it.
					boolean file_not_found = false;

                    if (ASFFileHelper.mustUseASF()) {
                        if (asfFilePhoto==null || asfFilePhoto.fileUri==null)  {
                            file_not_found = true;
						}

					}
					else {


                        if (filePhoto==null ) {

                            file_not_found = true;
						}



					}

					if (file_not_found == true) {



						// Posts on the main thread because the view may only be changed there. A
						// null bitmap clears the image.
						handler.post(new SetThumbnailRunnable(thumbnail,
                                null,
                                context.getResources().getDimension(R.dimen.editexcel_image_width)

						));
						return;
					}





					if (ASFFileHelper.mustUseASF() == false) {



                        final Bitmap myBitmap = BitmapFactory
                                .decodeFile(  filePhoto.getAbsolutePath());

                        ExifInterface exif = null;
                        try {
                            // EXIF is read from dirName joined with the stored name, not from the
                            // thumbnail path just decoded. If it cannot be read, exif stays null
                            // and no rotation is applied.
                            exif = new ExifInterface(ExternalStoragePublicData.getFileName(dirName, vo.photo));
                        } catch (Exception xex){
                            xex.printStackTrace();
                        }



                        final Bitmap myBitmapFinal = myBitmap;
                        final float dimFinal = context.getResources().getDimension(R.dimen.editexcel_image_width);
                        final ImageView thumbnailfinal = thumbnail;
                        final Handler handlerfinal = handler;



                        try{


                            int rotationAngle = 0;



                            // Only the three pure rotations are applied; every other orientation
                            // value, including the mirrored ones, leaves the bitmap as decoded.
                            // For example, ROTATE_90 on a 200x100 bitmap yields a 100x200 one.
                            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotationAngle = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotationAngle = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotationAngle = 270;
                                    break;
                            }

                            if (rotationAngle!=0){
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotationAngle);

                                final Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmapFinal, 0, 0,
                                        myBitmapFinal.getWidth(), myBitmapFinal.getHeight(), matrix, true);

                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        rotatedBitmap,
                                        dimFinal

                                ));
                            } else{
                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        myBitmapFinal,
                                        dimFinal

                                ));
                            }



                        } catch(Exception exx){
                            // A failure such as a null bitmap reaching createBitmap posts a null
                            // image, so the view is cleared instead of keeping an old picture.
                            if (thumbnail!=null)

                            {
                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        null,
                                        dimFinal

                                ));


                            }

                            exx.printStackTrace();
                        }

	                }
                    else{


                        Bitmap myBitmap2 = null;

                        try {

                            // Under scoped access the bitmap is decoded from a content-resolver
                            // stream. A failure leaves myBitmap2 null, which is handled like an
                            // undecodable file.
                            InputStream bitmapStream = context.getContentResolver().openInputStream(asfFilePhoto.fileUri);
                            myBitmap2 = BitmapFactory.decodeStream(bitmapStream);
                            bitmapStream.close();

                        } catch (Exception bex){
                            bex.printStackTrace();
                        }




                        ExifInterface exif = null;

                        try {

                            // For EXIF, the stored name is looked up again in the file's own
                            // folder, even when the thumbnail came from elsewhere. Any failure
                            // leaves exif null, which means no rotation.
                            asfFilePhoto = ASFFileHelper.findFile(context, scanpetFolder.fileUri, vo.photo);

                            InputStream is = context.getContentResolver().openInputStream(asfFilePhoto.fileUri);
                            exif = new ExifInterface(is);
                            is.close();

                        } catch (Exception xex){
                            xex.printStackTrace();
                        }





                        final Bitmap myBitmapFinal = myBitmap2;
                        final float dimFinal = context.getResources().getDimension(R.dimen.editexcel_image_width);
                        final ImageView thumbnailfinal = thumbnail;
                        final Handler handlerfinal = handler;

                        try{

                            int rotationAngle = 0;



                            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotationAngle = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotationAngle = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotationAngle = 270;
                                    break;
                            }

                            if (rotationAngle!=0){
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotationAngle);

                                final Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmapFinal, 0, 0,
                                        myBitmapFinal.getWidth(), myBitmapFinal.getHeight(), matrix, true);

                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        rotatedBitmap,
                                        dimFinal

                                ));
                            } else{
                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        myBitmapFinal,
                                        dimFinal

								));
							}



                        } catch(Exception exx){
                            if (thumbnail!=null)

                            {
                                handlerfinal.post(new SetThumbnailRunnable(thumbnailfinal,
                                        null,
                                        dimFinal

                                ));


                            }

                            exx.printStackTrace();
                        }





					}

				}
                catch (Exception ex) {



                    if (thumbnail!=null){

                        handler.post(new SetThumbnailRunnable(thumbnail,
                                null,
                                context.getResources().getDimension(R.dimen.editexcel_image_width)


                        ));

                    }




                    ex.printStackTrace();
                }




            }







        }





        /**
         * Runs on the main thread to put a bitmap into one card's view. The view is held weakly,
         * and nothing happens once it has been collected.
         */
        public class SetThumbnailRunnable implements Runnable {
            WeakReference<ImageView> wthumbnail;
            Bitmap myBitmap;
            float dim;

            public SetThumbnailRunnable(ImageView thumbnail, Bitmap myBitmap, float dim) {
                this.wthumbnail = new WeakReference<ImageView>(thumbnail);
                this.myBitmap = myBitmap;
                this.dim=dim;
            }

            @Override
            public void run() {

                if(this.wthumbnail.get()==null) return;

                try{

                    ImageView thumbnail = this.wthumbnail.get();
                    // A recycled view now tagged with another card is left alone, so a slow load
                    // cannot show the wrong row's picture.
                    if (thumbnail.getTag(R.id.item_photo) != MyEditExcelCard.this) return;

                    thumbnail.setImageBitmap(myBitmap);


                    if (myBitmap!=null){

                        float image_w = (float) myBitmap.getWidth();
                        float image_h = (float) myBitmap.getHeight();
                        LinearLayout.LayoutParams imagelayout =
                                (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
                        // keep the aspect ratio for the fixed thumbnail width
                        int newHeight = (int) ((dim * image_h) / image_w);

                        // The width stays at dim and the height follows the picture. With dim 120
                        // and a 400x300 bitmap, the height becomes 120*300/400 = 90.
                        imagelayout.height = newHeight;
                        thumbnail.setLayoutParams(imagelayout);

                    }




                } catch(Resources.NotFoundException rnfex){
                    rnfex.printStackTrace();
                }


            }
        }


	}




    /**
     * Checks the file name, locks the UI and asks the item worker to read the row. The answer
     * arrives in onPostExecute under FRAGMENT_loadExcelItemAsync and opens the form. Clearing
     * yaCalculado makes the list reload when the form is closed.
     */
    private void editarItem(MyItemCardVO vo){
        if (fileName==null || 
		fileName.trim().equals("") || BasicStorage.isValidFileName(fileName)==false){
			toastError(R.string.error_invalid_filename);
		}else{
			lockUI();


			yaCalculado=false;

			loadItemAsyncFragment.loadExcelItem(fileName,vo);
		}

	}





	/**
	 * Checks the file name, locks the UI and starts the delete straight away. On success,
	 * onPostExecute reloads the list through deleteItemPostProcess; on -1 it shows an error and
	 * unlocks.
	 */
	private void borrarItem(MyItemCardVO vo){


		if (fileName==null || 
		fileName.trim().equals("") || BasicStorage.isValidFileName(fileName)==false){
			toastError(R.string.error_invalid_filename);
		}else{
			lockUI();

			deleteItemAsyncFragment.deleteExcelItem(fileName,vo);
		}


	}









	/**
	 * A null or 0 result means success and -1 means failure; any other value matches neither
	 * branch. The three tag checks are independent, so one call can act on only one tag.
	 */
	@Override
	public void onPostExecute(String fragment_tag,Integer result, Bundle bundle) {


		if (fragment_tag!=null &&
				fragment_tag.equals("FRAGMENT_EditExcelAsync")) {
			if (result == null || result == 0) {





				// The list worker returns rows under PAR_LIST and the file name under
				// PAR_FILENAME; the cast to a list of vectors is unchecked.
				ArrayList<java.util.Vector> lst = (ArrayList<java.util.Vector>) bundle.getSerializable("PAR_LIST");
				String next_fileName = bundle.getString("PAR_FILENAME");

				loadExcelPostProcess(next_fileName, lst);


			} else if (result == -1) {
                toastError(R.string.error_no_open2);
                unLockUI();
			}
		}

		if (fragment_tag!=null &&
				fragment_tag.equals("FRAGMENT_loadExcelItemAsync")) {
			if (result == null || result == 0) {

				MyItemCardVO vo = (MyItemCardVO) bundle.getSerializable("PAR_ITEMVO");
				String next_fileName = bundle.getString("PAR_FILENAME");
				editItemPostProcess(next_fileName, vo);

			} else if (result == -1) {
                toastError(R.string.error_SDnotpresent);
                unLockUI();
			}
		}



		if (fragment_tag!=null &&
				fragment_tag.equals("FRAGMENT_deleteExcelItemAsync")) {
			if (result == null || result == 0) {


				MyItemCardVO vo = (MyItemCardVO) bundle.getSerializable("PAR_ITEMVO");
				String next_fileName = bundle.getString("PAR_FILENAME");

				deleteItemPostProcess(next_fileName,vo) ;


			} else if (result == -1) {
                toastError(R.string.error_nosave_output);
                unLockUI();
			}
		}



	}

	/**
	 * Reloading after a delete renumbers the cards and their file positions from the freshly read
	 * rows.
	 */
	private void deleteItemPostProcess(String next_fileName, MyItemCardVO vo) {

		loadListOfItems();
	}




	/**
	 * Remembers this row so that the list scrolls back to it after the form closes, then opens the
	 * form. excel_pos is one-based, so posInFile 4 is sent as 5.
	 */
	private void editItemPostProcess(String next_fileName, MyItemCardVO vo) {



		AppConfig.lastListIndex=vo.posInFile;       
		AppConfig.lastListPosition=vo.posInCardList;       




		ItemFormFragment comingSoonFragment = null;



		comingSoonFragment  =new ItemFormFragment();

		Bundle b = new Bundle();
		b.putInt("col_edit_mode",1);
		b.putInt("excel_edit_mode",1);
		b.putInt("excel_pos",vo.posInFile+1);
		b.putString("excel_file",next_fileName);
		b.putInt("call_type",1);

		comingSoonFragment.setArguments(b);


        // A commit that fails, for example after the state was saved, is only logged, and the UI
        // stays locked.
        try{
            getFragmentManager()
                    .beginTransaction()
                    .addToBackStack(FRAGMENT_TAG)
                    .replace(R.id.content_frame, comingSoonFragment)
                    .commit();
        } catch(Exception e){
            e.printStackTrace();
        }

		



	}



	/**
	 * Returns true without doing anything when there is no progress container. It returns false
	 * while a task is running. Otherwise it resets the reload flag and scroll index, removes this
	 * fragment from content_frame and returns true.
	 */
	@Override
	public boolean onBackPressed() {

        if(mProgressContainer==null)return true;
		if(mProgressContainer.getVisibility()==View.VISIBLE) return false;




		yaCalculado=false;

		AppConfig.lastListIndex=0;


		this.removeCurrentFragment();	








		return true;
	}



	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
	}




    /**
     * Does nothing while a task is running. Otherwise it shows the help layout in a dialog under
     * the DIALOG_HELP tag.
     */
    @Override
    public void showHelp() {



        if(mProgressContainer.getVisibility()==View.VISIBLE) return;


        FragmentTransaction ft = getFragmentManager().beginTransaction();

        CustomDialogHelp
                .newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.editexcel_help)
                .show(ft, DIALOG_HELP);
    }






    private void askPermissions() {

        PermissionsHelper.askAccessFineLocationPermission(this);

    }

    /**
     * Request code 12 is the only one handled here. When every permission is granted, the helper's
     * dialog-showing flag is reset; a denial does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                     String[] permissions,
                                     int[] grantResults) {

        switch( requestCode ) {

            case 12:
                if( PermissionsHelper.verifyPermissions(grantResults)) {

                    PermissionsHelper.resetIsAndroiddialogShowing();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }





}
