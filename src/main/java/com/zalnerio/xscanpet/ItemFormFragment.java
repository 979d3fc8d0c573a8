/*
 * Builds at runtime an entry form for one row of a spreadsheet file, with one typed widget per
 * column of AppConfig.excelCols. Each widget's view id is its column index, and its helper buttons
 * sit at fixed offsets from that id. New rows start from column defaults and edited rows from
 * AppConfig.rowData. Photos, drawings, scans, pickers and the calculator run as external
 * activities: the target field is remembered in shared fields before launch and filled in
 * onActivityResult. Saving validates the widgets, collects their text with getForm and passes it
 * to worker fragments whose outcome arrives in onPostExecute. Formula columns are recomputed with
 * exp4j when a numeric input changes.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.shamanland.fab.FloatingActionButton;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.ItemFormAsyncTaskBase;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.asyncFragments.RotatePhotoAsync;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Fragment to edit/add an item's row to an excel file
 */
public class ItemFormFragment extends MenuOptionFragment
		implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
	// Used for intents request codes
	private static final int SELECT_SINGLE_PICTURE = 101;
	private static final int SELECT_MULTIPLE_PICTURE = 201;
	/**
	 * The value 301 is also written as a literal in onActivityResult and in
	 * crearFicheroCapturaImagenAsync. The values 101 and 401 are likewise compared as literals in
	 * onActivityResult. Changing one of these constants alone would stop the matching result from
	 * being handled.
	 */
	private static final int TAKE_PICTURE = 301;
	private static final int NEW_DRAW = 401;
	private static final int EDIT_DRAW = 501;
	/**
	 * Tag of this fragment
	 */
	public static String FRAGMENT_TAG = "ItemFormFragment";
	/**
	 * These tag strings are repeated as literals where onCreateView looks up the worker fragments
	 * and where onPostExecute tells their results apart, so both places must keep the same text.
	 */
	private static final String FRAGMENT_newItemSaveTemplateAsyncTask = "FRAGMENT_newItemSaveTemplateAsyncTask";
	private static final String FRAGMENT_newItemSaveFileAsyncTask = "FRAGMENT_newItemSaveFileAsyncTask";
	private static final String FRAGMENT_editItemSaveAsyncTask = "FRAGMENT_editItemSaveAsyncTask";
	private static final String FRAGMENT_rotatePhotoAsyncTask = "FRAGMENT_rotatePhotoAsyncTask";
	/**
	 * Inflated layout of the form. Every per-column widget is found through root by its numeric
	 * id, so ids must stay unique within this view tree.
	 */
	View root;
	private int callType;
	/**
	 * Also chooses between createRowForEdit and createRowForAdd, decides which worker fragments
	 * are created, and decides which save buttons are visible.
	 */
	private int editMode; //0: add, otherwise edit
	/**
	 * Set after a photo is replaced or deleted, because those changes have already touched files
	 * on storage. While it is true, cancel and back refuse to close the form until the row is
	 * saved. It survives recreation through the saved instance state.
	 */
	boolean fotoChanged;
	/**
	 * Taken from the ITEM_FORM_BEEP argument. onActivityCreated plays the beep once and then
	 * clears the flag, so a restored instance does not beep again.
	 */
	private boolean mustBeep;

/**Botón de pantalla ITEM FORM VIEW**/
// Template *****************************************************************************

	private static final View.OnClickListener newItemSaveTemplateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Goes through the password check first. The template save only starts once any
			// password configured for adding template rows has been matched.
			context.newItemSaveTemplateAskPassword();
		}
	};

		// Register File *****************************************************************************

	private static final View.OnClickListener newItemSaveFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			context.newItemSaveFileAskPassword();
		}
	};

		// Save File *******************************************************************************

	private static final View.OnClickListener editItemSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// In add mode the floating save button is only visible when mode is 1, and it then
			// saves a new row instead of editing an existing one.
			if (context.editMode == 0)
				context.newItemSaveFileAskPassword();
			else
				context.editItemSaveAskPassword();
		}
	};

		// Cancel Button *******************************************************************************

	private static final View.OnClickListener editItemCancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Photo files were already written or deleted, so closing now would leave the files
			// and the row out of step. The user must save first.
			if (context.fotoChanged) {
				context.toastError(R.string.error_must_save_item);
				return;
			}
			// In external-scanner compatibility mode the activity result is set to 10 before
			// closing, the same code onPostExecute sets after a successful save.
			if (AppConfig.getModoCompatibilidad(context.getActivity())
					.equals(context.getResources().getString(R.string.ExternalScanner))) {
				context.getActivity().setResult(10);
				context.finishThisWithIntersticial(context.getActivity().getBaseContext());
			} else {
				context.finishThisWithIntersticial(context.getActivity().getBaseContext());
			}
		}
	};

	/**Botón de foto:
	 * Añadir (select image)
	 * Previsualizar
	 * Rotar
	 * Eliminar
	 * Se distingue porque cada campo de foto tiene en correspondencia un control editText,
	 * (del cual tomamos el valor para previsualizar, borrar o rotar) y un control ImageView
	 * al cual se asigna una imagen de la fotografía)****************/

	EditText imageEditText;//**Concuerda con editText para ver el nombre del fichero*****
	/**
	 * URI handed to the camera as EXTRA_OUTPUT. Outside ASF it is a FileProvider content URI for
	 * the capture file; with ASF storage it is the document URI itself.
	 */
	Uri capturedImageUri_SDK_24;
	/**
	 * ImageView of the field that is waiting for a result. Its id is the name field's id plus 400.
	 */
	ImageView imageView;
	/**
	 * Holds the field's file name from before a capture or pick. Once the new thumbnail has been
	 * written, the old image and its thumb_ copy can be deleted.
	 */
	String prevFile; //Archivo anterior en caso que tuviera uno

	//Raw with shortcut and camera
	private static final View.OnClickListener photoTakeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Camera buttons are created with id column+700, so the difference is the column
			// index, which is also the name field's id. For column 3: button 703, EditText 3,
			// ImageView 403.
			context.imageId = v.getId() - 700; //Restamos 700 porq click tiene foto+700
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			context.prevFile = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

			//ASFiles.
			if(ASFFileHelper.mustUseASF()){
				context.crearFicheroCapturaImagen();
			} else {

				// On failure the helper has already shown a toast and cleared the capture URIs, so
				// the camera is not started.
				if (!context.crearFicheroCapturaImagen()) { //Creo el fichero donde guardar la foto
					return;
				}

				// The camera writes the full image into the prepared file. onActivityResult reads
				// it back from capturedImageUri under request code 301.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, context.capturedImageUri_SDK_24);
				context.startActivityForResult(intent, TAKE_PICTURE);
			}
		}
	};

	/**
	 * Field that receives the next scanned barcode. It is kept across recreation through
	 * barCodeButtonId.
	 */
	private EditText barCodeButton;

	/**Botón Scanner ***/
	private static final View.OnClickListener barcodeScannerButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Scan buttons are created with id column+300. For column 5 the button is 305 and the
			// field receiving the code is 5.
			context.barCodeButtonId = v.getId()-300;//**Id es tag+300
			// The field is looked up in the activity's view tree. onActivityResult writes
			// AppConfig.barcode into it and into the matching rowData entry, then clears this
			// reference.
			context.barCodeButton=context.getActivity().findViewById(context.barCodeButtonId); //Guardamos el campo actual
			// open barcode scanner
			Intent intent = AppConfig.getCaptureActivityIntent(context.getActivity());
			intent.putExtra("action", 6);
			// Request code 0 is shared with the list and calculator launches. onActivityResult
			// tells these results apart by result code, not by request code.
			context.startActivityForResult(intent, 0);
		}
	};
	/**Fin botón SCANNER****/
	int pendingDialog;

	/**Botón de fecha y hora de pantalla ITEM FORM VIEW**/
	/**Botón de fecha***/
	private static final View.OnClickListener dateButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Remembers the button id so that mDateSetListener and mTimeSetListener, which receive
			// no view of their own, know which button to write into. The id is also saved with the
			// instance state.
			context.pendingDialog = v.getId();
			context.showDateDialog(context.pendingDialog);
		}
	};
	/**Botón de hora***/
	private static final View.OnClickListener timeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			context.pendingDialog = v.getId();
			context.showTimeDialog(context.pendingDialog);
		}
	};

	/**Botón Excellist ***/
	private static final View.OnClickListener excellistButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			Intent intent = new Intent(context.getActivity(), ExcelSearchList.class);
			// Excel-list buttons use the column index as their id. The list screen receives both
			// the column's list id and that index.
			final int i = v.getId();//id de tag
			// The column must exist in AppConfig.excelCols at the button's id. The id scheme
			// guarantees this as long as the column list does not change while the form is open.
			intent.putExtra("action", AppConfig.excelCols.get(i).getId_list().intValue());
			intent.putExtra("action1", i);
			// NO_HISTORY drops the list screen from the task history once the user leaves it.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivityForResult(intent, 0);
		}
	};
	/**Fin botón Excellist***/

	/**Botones GPS**/
	private static final View.OnClickListener latitudeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// A reading of exactly 0 for both coordinates is treated as no fix yet and only shows
			// a short error. Otherwise the current reading is written.
			if (GPSToolsV4.getLongitude() == 0 && GPSToolsV4.getLatitude() == 0)
				context.toastErrorShort(R.string.nogps);
			else {
				// The clicked view is the coordinate button itself, so it is filled directly.
				// saveRow and getForm later read this button text as the cell value.
				Button colEditText = (Button) v;
				// FORMAT_DEGREES produces decimal degrees as text, so the stored cell is a plain
				// number string rather than degrees, minutes and seconds.
				colEditText.setText(Location.convert(GPSToolsV4.getLatitude(), Location.FORMAT_DEGREES));
				try {
					// Focus moves to the filled button. Any exception from this step is ignored,
					// since the value has already been set.
					colEditText.requestFocusFromTouch();
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Attached to the crosshair ImageButton beside the coordinate button. That ImageButton's id is
	 * column+200, so subtracting 200 finds the button that holds the value.
	 */
	private static final View.OnClickListener latitudeButtonListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			if (GPSToolsV4.getLongitude() == 0 && GPSToolsV4.getLatitude() == 0)
				context.toastErrorShort(R.string.nogps);
			else {
				final int id = v.getId() - 200;
				Button colEditText = context.getActivity().findViewById(id);
				colEditText.setText(Location.convert(GPSToolsV4.getLatitude(), Location.FORMAT_DEGREES));
				try {
					colEditText.requestFocusFromTouch();
				} catch (Exception e) {
				}
			}
		}
	};
	private static final View.OnClickListener longitudeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			if (GPSToolsV4.getLongitude() == 0 && GPSToolsV4.getLatitude() == 0)
				context.toastErrorShort(R.string.nogps);
			else {
				Button colEditText = (Button) v;
				colEditText.setText(Location.convert(GPSToolsV4.getLongitude(), Location.FORMAT_DEGREES));
				try {
					colEditText.requestFocusFromTouch();
				} catch (Exception e) {
				}
			}
		}
	};
	private static final View.OnClickListener longitudeButtonListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			if (GPSToolsV4.getLongitude() == 0 && GPSToolsV4.getLatitude() == 0)
				context.toastErrorShort(R.string.nogps);
			else {
				final int id = v.getId() - 200;
				Button colEditText = context.getActivity().findViewById(id);
				colEditText.setText(Location.convert(GPSToolsV4.getLongitude(), Location.FORMAT_DEGREES));
				try {
					colEditText.requestFocusFromTouch();
				} catch (Exception e) {
				}
			}
		}
	};
	/**Fin Botones GPS**/

	/**Botón de numérico***/
	private static final View.OnClickListener incNumberButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Plus buttons have id column+700, so this is the number field of the same column.
			final int id = v.getId() - 700;
			EditText colEditText = context.getActivity().findViewById(id);

			String value = colEditText.getText().toString();
			// An empty field counts as 0, so the first tap on plus gives "1".
			if (value == null || value.trim().equals(""))
				value = "0";
			// Integer text is incremented directly: "7" becomes "8". Anything else goes through
			// BigDecimal after a comma is turned into a point, and the comma is restored if the
			// input used one. So "2,5" becomes "3,5" and "2.5" becomes "3.5". Text that is not a
			// number, such as "abc", stays as it is.
			try { //Suponemos entero y si da error tratamos como decimal
				int i = Integer.parseInt(value);
				colEditText.setText("" + (i + 1));
			} catch (Exception e) {
				try {
					String withPoint = value.replace(',', '.');
					// Text too large for an int, such as "2147483648", also lands here and is
					// incremented exactly by BigDecimal.
					String spoint = new BigDecimal(value.replace(',', '.')).add(new BigDecimal(1)).toString();
					if (withPoint.equals(value)) {
						colEditText.setText(spoint);
					} else {
						colEditText.setText(spoint.replace('.', ','));
					}
				} catch (Exception ef) {
					//	En todo caso no hacemos nada!. El campo sale como está!
				}
			}

		}
	};

	private static final View.OnClickListener decNumberButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Minus buttons have id column+900. The decrement follows the same
			// integer-then-BigDecimal rules as the plus button, so "0" becomes "-1" and "1,5"
			// becomes "0,5".
			final int id = v.getId() - 900;
			EditText colEditText = context.getActivity().findViewById(id);

			String value = colEditText.getText().toString();
			if (value == null || value.trim().equals(""))
				value = "0";
			try { //Suponemos entero y si da error tratamos como decimal
				int i = Integer.parseInt(value);

				colEditText.setText("" + (i - 1));
			} catch (Exception e) {
				try {
					String withPoint = value.replace(',', '.');
					String spoint = new BigDecimal(value.replace(',', '.')).subtract(new BigDecimal(1)).toString();
					if (withPoint.equals(value)) {
						colEditText.setText(spoint);
					} else {
						colEditText.setText(spoint.replace('.', ','));
					}
				} catch (Exception fe) {
					//	En todo caso no hacemos nada!. El campo sale como está!
				}
			}

		}
	};
	/**Fin Botón de numérico*****/

	/**Botón de calculadora*****/
	private static final View.OnClickListener calcButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Calculator buttons have id column+1000. The field's current text, or "0" when it is
			// blank, is sent as the starting value, and the column index is sent as action1.
			final int id = v.getId() - 1000;
			String value = ((EditText) context.getActivity().findViewById(id)).getText().toString();
			String initialValue = (value == null || value.trim().equals("")) ? "0" : value;
			Intent intent = new Intent(context.getActivity(), CalculatorActivity.class);
			ColumnVO column = AppConfig.excelCols.get(id);
			intent.putExtra("action", initialValue);
			intent.putExtra("action1", id);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivityForResult(intent, 0);
		}
	};

	/** Click to show the photo preview ***/
	private static final View.OnClickListener photoPreviewButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Tapping the picture: the ImageView's id is column+400, so subtracting 400 gives the
			// name field.
			final int id = v.getId() - 400;
			context.imageEditText = (EditText) context.getActivity().findViewById(id);
			final String fileName = context.imageEditText.getText().toString();

			photoPreview((Activity) v.getContext(), context, fileName);
			// A preview writes nothing back, so the pending-field references are cleared straight
			// away.
			context.imageId = -1;
			context.imageEditText = null;
		}
	};

	/**Botón de rotar*****/
	private static final View.OnClickListener photoRotateButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Rotate buttons have id column+900. For photos, the file-based path only changes the
			// EXIF orientation, the ASF path runs the async worker, and the picture is reloaded
			// either way.
			context.imageId = v.getId() - 900; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			String fileName = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);
			context.rotatePhoto(context.getActivity().getApplicationContext(), fileName, context.imageView, false);
			try {
				v.requestFocusFromTouch();
			} catch (Exception e) {
			}
		}
	};

	/**Botón de rotar DRAWING*****/
	private static final View.OnClickListener drawingRotateButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Drawings are rotated by rewriting their pixels rather than their EXIF tag. The extra
			// variable holds the same name.
			context.imageId = v.getId() - 900; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			String fileName0 = context.imageEditText.getText().toString(), fileName = fileName0;
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

			context.rotateDrawing(fileName, context.imageView, true);

			try {
				v.requestFocusFromTouch();
			} catch (Exception e) {
			}
		}
	};

	/**Botón de NUEVO DRAWING*****/
	private static final View.OnClickListener newDrawButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// The draw button shares the +700 offset with the camera button. Which listener runs
			// depends on the column type chosen in the row builders.
			context.imageId = v.getId() - 700; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = (EditText) context.getActivity().findViewById(context.imageId);
			context.prevFile = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

				Intent intent = new Intent(context.getActivity(), FreeDrawActivity.class);
				// The spreadsheet name and the previous drawing name are sent. The drawing
				// screen's result returns the saved name in the photo_file extra, which
				// onActivityResult treats as already saved under request code 401.
				intent.putExtra("photo_file", context.fileName);
				intent.putExtra("photo_id", context.prevFile);

				context.startActivityForResult(intent, NEW_DRAW);
		}
	};

	/**Botón de remover*****/
	private static final View.OnClickListener photoDeleteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}

			// Delete buttons have id column+500. A blank name only drops the pending references.
			// Otherwise a confirmation dialog is shown, and the deletion itself runs in
			// onDialogDone.
			context.imageId = v.getId() - 500; //Restamos 500 porq click tiene foto+500
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			String photoFileName = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

			// Nothing to delete, so the remembered field is released and imageId goes back to -1.
			if (photoFileName == null || photoFileName.trim().equals("")) {
				context.imageEditText = null;
				context.imageView = null;
				context.imageId = -1;
			// Nothing has been done
			} else {
				context.borrarFicherosFoto(photoFileName);
			}

		}
	};

	/**Botón de NUEVA FOTO desde galería*****/

	private static final View.OnClickListener galleryButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos el valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (context == null) {
				return;
			}
			// Gallery buttons exist only for photo columns and have id column+800. The picked
			// image returns under SELECT_SINGLE_PICTURE and is copied by processImageFromGallery.
			context.imageId = v.getId() - 800; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			context.imageView = context.getActivity().findViewById(context.imageId + 400);
			context.prevFile = context.imageEditText.getText().toString();

			Intent intent = new Intent();
			// Filtrar por tipo de dato
			intent.setType("image/*");

			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Crear un chooser para que el usuario seleccione la app
			context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.photo_add)), SELECT_SINGLE_PICTURE);
		}
	};

	/**
	 * Copies of the arguments of the last rotatePhotoASF call.
	 */
	private String p_pfile;
	private ImageView p_myImage;
	private boolean p_isDraw;

    public final boolean debug = false;

    /**
     * Progress panel shown by lockUI while a worker fragment runs. onBackPressed and showHelp
     * refuse to act while it is visible.
     */
    private LinearLayout progressBar;
    ScrollView formContainer;
    /**
     * Worker fragments without a view, found by tag or added in onCreateView. Because they are
     * found again by tag after recreation, onActivityCreated can ask whether a save is still
     * running and keep the form locked.
     */
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;
    // fragments para almacenamiento
    private EditExcelItemAsyncSave editItemSaveFragment;
    private RotatePhotoAsync rotatePhotoAsyncFragment;


    /**
     * Name of the spreadsheet file. Photos and drawings for it live in a folder named PHOTOS_
     * followed by this name.
     */
    private String fileName; //excel file name
    /**
     * Read from excel_edit_mode with default 1. Mode 1 shows the save and cancel buttons and
     * disables the automatic save on resume. Mode 0 locks non-editable columns when editing and
     * fills the barcode column with the scanned code when adding.
     */
    private int mode; //excel edit mode

    /**
     * Name awaiting confirmation in the delete dialog. It is kept in the saved state so the
     * confirmation still works after recreation.
     */
    String pendingFileName; //file name for save and continue

    int imageId = -1; //id of the image EditText; its ImageView has id imageId + 400
    int barCodeButtonId = -1; //field that calls the camera to read a barcode

    /**
     * Row position passed to every save worker.
     */
    int posicion;
    /**
     * Scanned code from the arguments. It fills the barcode column in mode 0 and appears in the
     * success toasts of onPostExecute.
     */
    private String barcodeRead;

    /**
     * File URI of the capture target. processImageFromCamera reads the photo back from it, and it
     * is the copy destination when a gallery image is imported from a path.
     */
    Uri capturedImageUri = null;
    /**
     * Name of the capture file, built from the time as yyyyMMdd_HHmmss plus ".jpg". Its thumbnail
     * is stored as thumb_ plus this name.
     */
    String photo_file_name = null;

    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;

    TableLayout newItemButtonsContainer;
    Button newItemSaveTemplate;
    Button newItemSaveFile;

    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_PHOTO = "DIALOG_DELETE_PHOTO";

    /**
     * True when at least one formula column exists. Only then do number fields and rating bars get
     * listeners that trigger calculateFormulas, and onDestroy removes them again.
     */
    private boolean hayFormulas;

    DatePickerDialog datepicker = null;
    TimePickerDialog timepicker = null;

    /**
     * Which of the three configured passwords guard the action being confirmed. They are set
     * before the password dialog opens and read inside its OK handler.
     */
    private boolean pwd1Lock = false, pwd2Lock = false, pwd3Lock = false;

    /**
     * Created only when a beep was requested. It is closed in onPause and onDestroy and refreshed
     * in onResume, and each call is guarded because it may be null.
     */
    public BeepManagerNotFoundBarcode itemNotFoundBeeper = null;

    /**
     * Wires the buttons, reads the arguments, picks which buttons show, makes sure the worker
     * fragments exist, builds the form and asks for location permission when GPS is needed. The
     * arguments must be read before createForm, because the row builders depend on mode, editMode
     * and barcodeRead.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated without attaching; the returned view is attached by the framework.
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

        // Missing arguments default to mode 1, editMode 0 (adding) and row position 0.
        mode = getArguments().getInt("excel_edit_mode", 1);
        editMode = getArguments().getInt("col_edit_mode", 0);
        callType = getArguments().getInt("call_type", 0);
        // When no excel_file argument is given this is null, and it still becomes part of every
        // photo folder name.
        fileName = getArguments().getString("excel_file", null);
        barcodeRead = getArguments().getString("barcode_contents");
        posicion = getArguments().getInt("excel_pos", 0);

        if (mode == 1) {
            newItemSaveFile.setText(getResources().getString(R.string.newitem_button_ok).toString());

        }

        // Editing, or adding in mode 1, shows the floating save and cancel buttons. Only adding in
        // mode 0 shows the two bottom buttons for saving to the file or to the template.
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

                // The bottom margin is hidden only when the bottom button bar is shown.
                LinearLayout ll = (LinearLayout) root.findViewById(R.id.containerBottomMargin);
                ll.setVisibility(View.GONE);

            }
        }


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

        // createForm handles failures while building widgets by itself, so this catch only sees a
        // failure in its first pass over the columns. The column list is rebuilt and the build is
        // tried once more. A second failure propagates out of onCreateView.
        try {
            createForm();
        } //lamentablemente alguna columna de excel se creó mal
        //es la solucion, recrear las columnas de excel
        catch (Exception ex) {
            AppConfig.createExcelCols(getActivity());
            createForm();
        }

        // Read after the form is built. Only onActivityCreated uses it.
        mustBeep = getArguments().getBoolean("ITEM_FORM_BEEP", false);

        // Permission is requested only on systems with runtime permissions and when some column
        // needs GPS. The answer is handled in onRequestPermissionsResult.
        if (PermissionsHelper.isDynamicPermissionsActive())
        {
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

        capturedImageUri = null;
        capturedImageUri_SDK_24 = null;
        photo_file_name = null;
        prevFile = null;
        try {
            // The beeper is null when no beep was requested; the guard covers that case.
            itemNotFoundBeeper.close();
        } catch (Exception ex) {
        }
        itemNotFoundBeeper = null;
        if (hayFormulas) {
            removeListeners();
        }
    }

    /**
     * Mirrors where the row builders attached listeners: number, autoincrement and autodecrement
     * fields have the text watcher, and rating bars have the rating listener. Each column is
     * handled in its own try, so one missing view does not stop the rest.
     */
    private void removeListeners() {
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                ColumnVO col = AppConfig.excelCols.get(i);

                if (col.getData_type().equals(getResources().getString(R.string.db_type_number))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
                    EditText dv = (EditText) root.findViewById(i);
                    dv.removeTextChangedListener(textWatcher);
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



    /**
     * Stores the pending-action state and then calls saveForm, which copies every widget value
     * into AppConfig.rowData. onActivityCreated reads both back after recreation. Any failure is
     * printed and the rest is skipped.
     */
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

            // Runs after the pending state has been stored, so a failure while reading a widget
            // still leaves that state saved.
            saveForm();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Restores state, rebuilds the capture URIs and the pending field references, refills the
     * widgets, and then decides the lock state from the worker fragments. It runs after
     * onCreateView, so the form already exists when restoreForm fills it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressBar = (LinearLayout) getActivity()
                .findViewById(R.id.progressContainer_itemform);
        formContainer = (ScrollView) getActivity()
                .findViewById(R.id.formContainer_itemform);



        if (savedInstanceState != null) {

            // Booleans and Integers stored with putSerializable are read back by cast. The string
            // entries are read with getString, and pendingDialog with getInt.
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

                // The capture URIs are rebuilt from the saved file name, because a camera started
                // before recreation still delivers its result to the new instance. That instance
                // then reads the photo through capturedImageUri.
                if (ASFFileHelper.mustUseASF()) {
                    // get pictures folder
                    Context context = getActivity().getApplicationContext();
                    String imageDirectory = "PHOTOS_" + fileName;

                    // Under ASF the file is looked up in the spreadsheet's PHOTOS_ folder. If the
                    // folder or the file is not found, both URIs stay null and
                    // processImageFromCamera later returns null.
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
                    // Outside ASF the same path is rebuilt. The content URI comes from
                    // FileProvider with the package name plus ".fileProviders.GenericFileProvider"
                    // as authority, which must match the provider the app declares.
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


            // A negative imageId means no photo action was pending. Otherwise the views are found
            // by the id scheme: the name field at imageId and the picture at imageId+400.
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

            // If the stored row no longer fits the column list, the columns are rebuilt and the
            // fill is retried once. A second failure closes the form.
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


        // Each running worker keeps the form locked. The UI is unlocked only when none is running,
        // so a save that outlived a rotation cannot be started twice from the buttons.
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


        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard so the restored form does not open with it.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The beep plays once per fragment. mustBeep is then cleared, so it is saved as false and
        // a recreated instance stays silent.
        if (mustBeep) {
            itemNotFoundBeeper = new BeepManagerNotFoundBarcode(getActivity());

            try {
                itemNotFoundBeeper.playBeepSoundAndVibrate();
            } catch (Exception ex) {
            }
            mustBeep = false;
        } else {
            itemNotFoundBeeper = null;
        }

        // Runs each time the form is created or recreated.
        asyncIncTicks();

    }


    /**
     * DatePicker months are zero-based like Calendar.MONTH, so they are copied unchanged. The text
     * uses the app's date format, and on any error the button is emptied.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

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

    /**
     * Times are written as zero-padded 24-hour text, so 9 and 5 become "09:05". On error "00:00"
     * is written.
     */
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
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
            // Fires on every change of a number field's text, including changes made by code such
            // as the plus and minus buttons, restoreForm and onActivityResult.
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

    /**
     * Filled by createForm. numericColumns fixes the order of the values from
     * getValuesOfNumericFields, which calculateFormulaField reads by the same index.
     * numericVarsSet holds the columns' excel names, the only variable names a formula may use.
     */
    private ArrayList<ColumnVO> numericColumns;
    private ArrayList<ColumnVO> formulaColumns;
    private Set<String> numericVarsSet;

    /**
     * Runs the purchase check and the tick counters on one worker thread. Calling shutdown after
     * submitting lets that thread end when the task is done. The task posted back to the UI thread
     * does nothing.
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

                Ads.syncTicks(ctx);
                Ads.incTicks(ctx);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Rebuilds AppConfig.rowData from the widgets, placing each column's text at its own index so
     * restoreForm can read it back by column. A column that throws is skipped.
     */
    private void saveForm() {
        //almacena los datos de los controles en un objeto
        ColumnVO columnVO;

        AppConfig.rowData = new ArrayList<String>();
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                columnVO = (ColumnVO) AppConfig.excelCols.get(i);

                saveRow(columnVO, i);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Reads each value the way it is displayed: the spinner's selected text, or empty if nothing
     * is selected; the button text for date, time, coordinate and list columns; the localized true
     * or false string for checkboxes; the rating cut to an integer for stars, so 3.0 gives "3";
     * and the EditText text for everything else.
     */
    private void saveRow(ColumnVO columnVO, int i) {
        String contenido;

        if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
            //es un desplegable... guardo el valor seleccionado
            Spinner spinner;

            spinner = (Spinner) root.findViewById(i);
            try {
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
            // Ratings use whole steps, so only the integer part is kept.
            Integer intRating = new Float(rating).intValue();

            contenido = intRating + "";
        } else {
            EditText edittext;

            edittext = (EditText) root.findViewById(i);
            contenido = edittext.getText().toString();
        }
        AppConfig.rowData.add(i, contenido);
    }

    /**
     * Any exception from a column propagates to onActivityCreated, which rebuilds the columns and
     * tries once more.
     */
    private void restoreForm() {
        //carga los datos del DataRow sobre los controles correspondientes del layout
        ColumnVO columnVO;
        TableLayout tabla;

        tabla = (TableLayout) root.findViewById(R.id.dataTable);

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            columnVO = (ColumnVO) AppConfig.excelCols.get(i);

            restoreRow(columnVO, i);
        }
    }

    /**
     * Writes a rowData entry back into the widget built for the same column. Nothing happens when
     * rowData is null.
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
            // An empty stored value leaves the spinner's current selection. A spinner without an
            // adapter throws during the lookup and falls back to the first entry.
            if (AppConfig.rowData.get(i) != null && !AppConfig.rowData.get(i).trim().equals("")) {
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

            // The comparison ignores case, so "TRUE" and "true" both check the box when they equal
            // checkbox_true. Any other text, null included, leaves it unchecked.
            if (AppConfig.rowData.get(i) != null &&
                    AppConfig.rowData.get(i).toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
                checkb.setChecked(true);
            } else {
                checkb.setChecked(false);
            }

        } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
            RatingBar ratingb = (RatingBar) root.findViewById(i);
            int rating = 0;

            // A non-numeric or null rating becomes 0 stars.
            try {
                rating = new Integer(AppConfig.rowData.get(i)).intValue();
            } catch (Exception e) {
                rating = 0;
            }

            ratingb.setRating(rating);
        } else {
            EditText edittxt = (EditText) root.findViewById(i);

            edittxt.setText(AppConfig.rowData.get(i));

            // Photos are reloaded without a toast on failure, preferring the thumbnail according
            // to the quality setting. Drawings are loaded by their own name.
            if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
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
     * Sets the title and icon by mode, may start the automatic save, marks the drawer entry, and
     * restarts GPS when it is needed and allowed. In mode 0, additive mode overrides the title
     * chosen just before.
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

            if (AppConfig.getAdditiveMode(getActivity()) && mode == 0) {
                ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.newitem_title));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_plus_circle);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // Drawer entry 2 is checked in mode 0 and entry 4 otherwise.
        if (mode == 0) {
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(2, true);
        } else {
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
        }

        try {
            itemNotFoundBeeper.updatePrefs();
        } catch (Exception e) { /* pass */ }

        if (GPSToolsV4.gpsNeeded(getActivity().getBaseContext()) && PermissionsHelper.isAccessFineLocationPermissionGranted(this.getActivity())) {
            GPSToolsV4.gpsInit(getActivity(), getActivity().getApplication().getApplicationContext());
        }
    }

    /**
     * Saves the row straight away, without waiting for the user, when mode is not 1 and neither
     * edit-only-if-new nor edit-after-scan is set. The getIsRunning check keeps a resume during a
     * running save from starting it a second time.
     */
    private void onResumeForAdd() {
        if (mode != 1 &&
                !AppConfig.getEditOnlyIfNew(getActivity()) &&
                !AppConfig.getEditarTrasScan(getActivity()) &&
                !newItemSaveFileFragment.getIsRunning()) {
            ArrayList<String> datosForm = getForm(false);

            lockUI();
            // Passes true as the last argument, where saves started from the buttons pass false.
            newItemSaveFileFragment.saveToFile(getActivity().getApplicationContext(), fileName, datosForm, AppConfig.excelCols, posicion, mode, true);
        }
    }

    /**
     * Saves straight away when mode is not 1 and edit-after-scan is either off or on together with
     * edit-only-if-new. With edit-after-scan on and edit-only-if-new off, the form stays open for
     * editing instead.
     */
    private void onResumeForEdit() {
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
     * Hides every save button and the form and shows the progress panel, so no second save can
     * start. The keyboard is hidden too. Each part has its own try because the views may be gone.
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
     * Restores the button layout that onCreateView chose for the editMode and mode pair, then
     * swaps the progress panel back for the form.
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
     * The context is not used; closing works exactly as in finishThis.
     */
    private final void finishThisWithIntersticial(Context ctx) {
        finishThis();
    }

    /**
     * Pops this fragment when there is a back stack entry, and otherwise finishes the whole
     * activity. Errors from a detached fragment are ignored.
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
     * Opens a photo in an external viewer with a read grant. For "a.jpg" it looks in the file's
     * PHOTOS_ folder, then for thumb_a.jpg there. Only if neither exists and template search is on
     * does it try the template's PHOTOS_ folder, first a.jpg and then thumb_a.jpg. When nothing is
     * found a short error is shown.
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

                // Finding the thumbnail here ends the search; the template folder is only tried
                // when the spreadsheet's own folder has neither file.
                if (ASFFileHelper.fileExists(ctx, ASFFileHelper.getUri(photosRootFolder), "thumb_" + photoFileName)) {
                    reducidaFotoFileName = "thumb_" + photoFileName;
                } else {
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
                    photoFileName = reducidaFotoFileName;
                }
            }
            try {
                if (photoFileName != null) {
                    ASFFileHelper.ASFFile file = ASFFileHelper.findFile(ctx, ASFFileHelper.getUri(photosRootFolder), photoFileName);

                    // Under ASF, a file that cannot be resolved to a URI opens nothing and shows
                    // no error.
                    if (file != null && file.fileUri != null) {
                        intent.setDataAndType(file.fileUri, "image/*");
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
                    // Outside ASF the path is wrapped in a FileProvider content URI, so the viewer
                    // receives a content URI instead of a file path.
                    File file = new File(ExternalStoragePublicData.getFileName(extPhotosFolder, photoFileName));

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
     * Makes two passes over excelCols. The first sets each column's order_column to its list
     * index, which is also its view id, and sorts the columns into numeric inputs and formulas.
     * The second builds the rows with the add or edit builder. Formulas are computed once the form
     * exists.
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

            // AppConfig.isNumericDataType decides which columns can serve as formula variables.
            // Their excel column names become exp4j variables.
            if (AppConfig.isNumericDataType(getActivity().getApplicationContext(), columnVO.getData_type())) {
                numericColumns.add(columnVO);
                numericVarsSet.add(columnVO.getExcel_col());
            } else if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
                formulaColumns.add(columnVO);
            }
            i++;
        }
        // Must be known before the rows are built, because the builders attach the change
        // listeners only when it is true.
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

            if (hayFormulas) {
                //calcula las fórmulas
                calculateFormulas();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishThis();
        }
    }

    /**
     * Builds the table row(s) for one column, choosing the widget from the
     * column's data type, and adds them to the given table.
     */
    private void createRowForAdd(ColumnVO column, int i, TableLayout table) {
        EditText e;
        Button b;

        TableRow row = new TableRow(getActivity());
        TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        row.setLayoutParams(rowLayout);

        TextView label = new TextView(getActivity());
        label.setText(column.getName_column());
        label.setTextColor(getResources().getColor(R.color.md_grey_900));
        row.addView(label);

        // Long text and star columns put their label across both table columns on its own row.
        // That row is added to the table here, and a new row is started for the widget.
        if (column.getData_type().equals(
                getResources().getString(R.string.db_type_string_long))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_5stars))) {
            TableRow.LayoutParams rowLabelLayout = (TableRow.LayoutParams) label
                    .getLayoutParams();
            rowLabelLayout.span = 2;
            label.setLayoutParams(rowLabelLayout);
            table.addView(
                    row,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
            row = new TableRow(getActivity());
            TableLayout.LayoutParams rowLayout2 = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLayout2);
        }


        if (column.getData_type().equals(
                getResources().getString(R.string.db_type_list))) {
            Spinner spinner = new Spinner(getActivity());
            spinner.setId(i);

            setSpinnerValues(column, spinner);

            // The default is selected through the adapter. A spinner without an adapter throws
            // during the lookup and falls back to the first entry.
            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                int spinnerPosition;
                try {
                    spinnerPosition = ((ArrayAdapter<String>) spinner
                            .getAdapter()).getPosition(column
                            .getDefault_value());
                    spinner.setSelection(spinnerPosition);
                } catch (Exception ex) {
                    spinner.setSelection(0);
                }
            }

            TableRow.LayoutParams spinnerLayout = new TableRow.LayoutParams();
            spinnerLayout.weight = 1f;
            spinner.setLayoutParams(spinnerLayout);
            row.addView(spinner);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_date))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_date_now))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_hour))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_hour_now))
                ) {

            b = new Button(getActivity());

            try {
                b.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            } catch (Exception ex) {

            }

            b.setId(i);
            // Date columns open the date picker and hour columns open the time picker.
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_date))
                    || column.getData_type().equals(
                    getResources().getString(R.string.db_type_date_now))
                    ) {
                b.setOnClickListener(dateButtonListener);
            } else {
                b.setOnClickListener(timeButtonListener);
            }

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                b.setText(column.getDefault_value());
            }
            // The _now types ignore the default and show the current date or time, zero-padded, so
            // 7:05 shows as "07:05".
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_date_now))) {
                Calendar c = GregorianCalendar.getInstance();
                b.setText(AppConfig.getDateFormat(getActivity()).format(c.getTime()));
            }
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_hour_now))) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                b.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
            }

            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            TableRow.LayoutParams bottonLayout = new TableRow.LayoutParams();
            bottonLayout.weight = 1f;
            b.setLayoutParams(bottonLayout);
            // This later call replaces the gravity set above, so the text sits top-left.
            b.setGravity(Gravity.TOP | Gravity.LEFT);

            row.addView(b);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_longitude))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_latitude))) {

            b = new Button(getActivity());

            try {
                b.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            } catch (Exception ex) {

            }

            b.setId(i);
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_longitude))) {
                b.setOnClickListener(longitudeButtonListener);
            } else {
                b.setOnClickListener(latitudeButtonListener);
            }

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                b.setText(column.getDefault_value());
            }
            b.setFocusable(true);
            b.setClickable(true);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            TableRow.LayoutParams bottonLayout = new TableRow.LayoutParams();
            bottonLayout.weight = 1f;
            b.setLayoutParams(bottonLayout);
            b.setGravity(Gravity.TOP | Gravity.LEFT);

            // Coordinate columns pair the value button, which fills itself on tap, with a 48dp
            // crosshair button. The crosshair's id is column+200, and it fills the same value
            // button.
            LinearLayout linearLatLont = new LinearLayout(getActivity());
            linearLatLont.setOrientation(LinearLayout.HORIZONTAL);
            linearLatLont.addView(b,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            ImageButton captureLatLongButton = new ImageButton(getActivity());
            captureLatLongButton.setImageResource(R.drawable.ic_crosshairs_gps);
            captureLatLongButton
                    .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            captureLatLongButton.setId(i + 200);
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_longitude))) {
                captureLatLongButton.setOnClickListener(longitudeButtonListener2);
            } else {
                captureLatLongButton.setOnClickListener(latitudeButtonListener2);
            }
            linearLatLont
                    .addView(
                            captureLatLongButton,
                            new LinearLayout.LayoutParams(
                                    dp2pixels(48),
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    0));
            TableRow.LayoutParams tableLatLonLayout = new TableRow.LayoutParams();
            tableLatLonLayout.weight = 1f;
            linearLatLont.setLayoutParams(tableLatLonLayout);
            linearLatLont.setGravity(Gravity.TOP | Gravity.LEFT);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(linearLatLont);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_barcode))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_other_barcode))) {
            e = new EditText(getActivity());
            e.setId(i);


            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                e.setText(column.getDefault_value());
            }

            e.setFocusable(true);
            e.setClickable(true);

            TableRow.LayoutParams editLayout = new TableRow.LayoutParams();
            editLayout.weight = 1f;
            e.setLayoutParams(editLayout);
            e.setGravity(Gravity.TOP | Gravity.LEFT);

            // In mode 0 the main barcode column holds the code that opened the form, read-only and
            // without a scan button. Other barcode columns, and every barcode column in mode 1,
            // get a scan button with id column+300.
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_barcode)) && mode == 0) {
                e.setText(barcodeRead);
                try {
                    e.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                } catch (Exception ex) {

                }
                e.setFocusable(false);
                e.setClickable(false);
            }


            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_barcode)) && mode == 0) {

                row.addView(e);
            } else {

                LinearLayout barcodeLinearLayout = new LinearLayout(getActivity());
                barcodeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                barcodeLinearLayout.addView(e, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f));

                ImageButton captureBarcodeButton = new ImageButton(getActivity());
                captureBarcodeButton.setImageResource(R.drawable.ic_barcode_dark);
                captureBarcodeButton
                        .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                captureBarcodeButton.setId(i + 300);
                captureBarcodeButton.setOnClickListener(barcodeScannerButtonListener);
                barcodeLinearLayout
                        .addView(
                                captureBarcodeButton,
                                new LinearLayout.LayoutParams(
                                        dp2pixels(48),
                                        dp2pixels(38),
                                        0));

                TableRow.LayoutParams tableBarcodeLayout = new TableRow.LayoutParams();
                tableBarcodeLayout.weight = 1f;
                barcodeLinearLayout.setLayoutParams(tableBarcodeLayout);
                barcodeLinearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(barcodeLinearLayout);

            }
        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_photo))
                || column.getData_type().equals(
                getResources().getString(R.string.db_type_draw))) {

            // Photo and drawing columns use three table rows: the read-only file name, a row of
            // action buttons, and the picture. The ids are: name i, picture i+400, delete i+500,
            // camera or draw i+700, gallery i+800 (photos only), rotate i+900.
            e = new EditText(getActivity());
            e.setId(i);
            e.setFocusable(false);
            e.setClickable(false);

            try {
                e.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            } catch (Exception ex) {
            }

            TableRow.LayoutParams editLayout = new TableRow.LayoutParams();
            editLayout.weight = 1f;
            e.setLayoutParams(editLayout);
            e.setGravity(Gravity.TOP | Gravity.LEFT);

            row.addView(e);

            // The name row is added now, so the button row and the picture row follow it in the
            // table.
            table.addView(
                    row,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                e.setText(column.getDefault_value());
            }

            row = new TableRow(getActivity());
            TableLayout.LayoutParams photoLayout = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);

            row.setLayoutParams(photoLayout);
            row.setPadding(0, dp2pixels(3), 0, 0);

            ImageButton deleteButton = new ImageButton(getActivity());
            deleteButton.setImageResource(R.drawable.ic_delete);
            deleteButton
                    .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            deleteButton.setId(i + 500);
            LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            deleteButton.setLayoutParams(deleteLayout);
            deleteButton.setOnClickListener(photoDeleteButtonListener);

            ImageButton cameraButton = new ImageButton(getActivity());
            cameraButton
                    .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            cameraButton.setId(i + 700);
            LinearLayout.LayoutParams cameraLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            cameraButton.setLayoutParams(cameraLayout);

            // Drawing columns reuse the +700 slot for the draw button instead of the camera, and
            // they get no gallery button.
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_draw))) {
                cameraButton.setImageResource(R.drawable.ic_brush_dark);
                cameraButton
                        .setOnClickListener(newDrawButtonListener);
            } else {
                cameraButton.setImageResource(R.drawable.ic_camera_dark);
                cameraButton.setOnClickListener(photoTakeButtonListener);
            }

            ImageButton galleryButton = null;

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_photo))) {
                galleryButton = new ImageButton(getActivity());
                galleryButton.setImageResource(R.drawable.ic_image_multiple);
                galleryButton
                        .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                galleryButton.setId(i + 800);
                LinearLayout.LayoutParams galleryLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                galleryButton.setLayoutParams(galleryLayout);
                galleryButton.setOnClickListener(galleryButtonListener);
            }

            ImageButton rotateButton = new ImageButton(getActivity());
            rotateButton.setImageResource(R.drawable.ic_rotate_right);
            rotateButton
                    .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            rotateButton.setId(i + 900);
            LinearLayout.LayoutParams rotateLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            rotateButton.setLayoutParams(rotateLayout);

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_photo))) {
                rotateButton.setOnClickListener(photoRotateButtonListener);
            } else {
                rotateButton.setOnClickListener(drawingRotateButtonListener);
            }

            LinearLayout photoButtonsLayout = new LinearLayout(getActivity());
            photoButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView sep1 = new ImageView(getActivity());
            ImageView sep2 = new ImageView(getActivity());
            ImageView sep3 = new ImageView(getActivity());

            // Each action button is 52 by 45 dp, separated by 4 dp spacers that take no weight.
            photoButtonsLayout.addView(deleteButton, new LinearLayout.LayoutParams(
                    dp2pixels(52),
                    dp2pixels(45), 0.33f));
            photoButtonsLayout.addView(sep1, new LinearLayout.LayoutParams(
                    dp2pixels(4),
                    dp2pixels(4), 0f));
            photoButtonsLayout.addView(cameraButton, new LinearLayout.LayoutParams(
                    dp2pixels(52),
                    dp2pixels(45), 0.33f));
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_photo))) {
                photoButtonsLayout.addView(sep2, new LinearLayout.LayoutParams(
                        dp2pixels(4),
                        dp2pixels(4), 0f));
                photoButtonsLayout.addView(galleryButton, new LinearLayout.LayoutParams(
                        dp2pixels(52),
                        dp2pixels(45), 0.33f));
            }
            photoButtonsLayout.addView(sep3, new LinearLayout.LayoutParams(
                    dp2pixels(4),
                    dp2pixels(4), 0f));
            photoButtonsLayout.addView(rotateButton, new LinearLayout.LayoutParams(
                    dp2pixels(52),
                    dp2pixels(45), 0.33f));

            TableRow.LayoutParams photoButtonsParams = new TableRow.LayoutParams();
            photoButtonsParams.span = 2;
            photoButtonsParams.weight = 1f;
            photoButtonsLayout.setLayoutParams(photoButtonsParams);
            photoButtonsLayout.setGravity(Gravity.TOP | Gravity.LEFT);

            row.addView(photoButtonsLayout);

            table.addView(
                    row,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

            row = new TableRow(getActivity());
            row.setPadding(0, dp2pixels(3), 0, dp2pixels(3));
            TableLayout.LayoutParams rowRatingLayout = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowRatingLayout);

            TableRow.LayoutParams imageParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            imageParams.span = 2;
            imageParams.weight = 1f;

            ImageView imageView = new ImageView(getActivity());
            imageView.setId(i + 400);
            imageView.setLayoutParams(imageParams);

            // getText().toString() never returns null, so the picture always goes through
            // loadImage, which hides the view when the name is blank.
            String imgFile = e.getText().toString();
            if (imgFile != null) {
                if (column.getData_type().equals(
                        getResources().getString(R.string.db_type_draw))) {
                    loadImage(imageView, imgFile, false, true);
                } else {
                    loadImage(imageView, imgFile, false, false);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
            imageView.setOnClickListener(photoPreviewButtonListener);

            imageView.setAdjustViewBounds(true);
            // The picture is limited to 280 dp on each side while keeping its aspect ratio.
            imageView.setMaxWidth(dp2pixels(280));
            imageView.setMaxHeight(dp2pixels(280));

            row.addView(imageView);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_checkbox))) {

            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setId(i);
            checkBox.setText(" ");
            checkBox.setTextSize(checkBox.getTextSize() + 5);
            // A default of checkbox_true, checkbox_true_aux or "1", compared after trimming and
            // ignoring case, checks the box. Anything else, or no default, leaves it unchecked.
            if (column.getDefault_value() != null) {
                // si el valor por defecto es tru / yes / si / 1 activamos en
                // valor del checkbox
                if (column.getDefault_value()
                        .trim()
                        .toUpperCase()
                        .equals(getResources().getString(R.string.checkbox_true)
                                .toUpperCase())
                        || column.getDefault_value()
                        .trim()
                        .toUpperCase()
                        .equals(getResources()
                                .getString(R.string.checkbox_true_aux)
                                .toUpperCase())
                        || column.getDefault_value().trim().equals("1")) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                checkBox.setChecked(false);
            }

            TableRow.LayoutParams checkBoxLayout = new TableRow.LayoutParams();
            checkBoxLayout.weight = 1f;
            checkBox.setLayoutParams(checkBoxLayout);

            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(checkBox);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_5stars))) {
            RatingBar ratingBar = new RatingBar(getActivity());
            ratingBar.setId(i);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            // A missing or non-numeric default gives 0 stars.
            int defaultStarValue = 0;
            try {
                defaultStarValue = new Integer(column.getDefault_value());
            } catch (Exception ex) {
            }
            ratingBar.setRating(defaultStarValue);

            LinearLayout linearRating = new LinearLayout(getActivity());
            linearRating.setOrientation(LinearLayout.VERTICAL);
            linearRating.addView(ratingBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

            TableRow.LayoutParams barLayout = new TableRow.LayoutParams();
            barLayout.span = 2;
            barLayout.weight = 1f;
            linearRating.setLayoutParams(barLayout);
            linearRating.setGravity(Gravity.TOP | Gravity.LEFT);
            row.setGravity(Gravity.CENTER_VERTICAL);

            // The rating listener is attached only when a formula exists, since star ratings can
            // feed formulas.
            if (hayFormulas) {
                ratingBar.setOnRatingBarChangeListener(ratBarListener);
            }
            row.addView(linearRating);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_excellist))) {

            b = new Button(getActivity());

            try {
                b.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            } catch (Exception ex) {

            }

            b.setId(i);
            b.setOnClickListener(excellistButtonListener);

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                b.setText(column.getDefault_value());
            }

            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            TableRow.LayoutParams bottonLayout = new TableRow.LayoutParams();
            bottonLayout.weight = 1f;
            b.setLayoutParams(bottonLayout);
            b.setGravity(Gravity.TOP | Gravity.LEFT);

            row.addView(b);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_formula))) {
            // Formula fields are read-only and calculateFormulas writes their text. The formula
            // itself is stored in the column's default value, so no default text is shown here.
            e = new EditText(getActivity());
            e.setId(i);

            try {
                e.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            } catch (Exception ex) {
            }

            e.setFocusable(false);
            e.setClickable(false);

            TableRow.LayoutParams editLayout = new TableRow.LayoutParams();
            editLayout.weight = 1f;
            e.setLayoutParams(editLayout);
            e.setGravity(Gravity.TOP | Gravity.LEFT);

            row.addView(e);

        } else {
            e = new EditText(getActivity());
            e.setId(i);
            e.setSelectAllOnFocus(true);

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_string_long))) {
                // Long text spans both table columns, because its label got a row of its own
                // above.
                TableRow.LayoutParams editLongLayout = new TableRow.LayoutParams();
                editLongLayout.span = 2;
                e.setLayoutParams(editLongLayout);

                editLongLayout.weight = 1.0f;
                e.setGravity(Gravity.TOP | Gravity.LEFT);
            } else {
                TableRow.LayoutParams editLayout = new TableRow.LayoutParams();
                editLayout.weight = 1f;
                e.setLayoutParams(editLayout);
                e.setGravity(Gravity.TOP | Gravity.LEFT);
            }

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_number))
                    || column.getData_type().equals(
                    getResources()
                            .getString(R.string.db_type_autoincrement))
                    || column.getData_type().equals(
                    getResources()
                            .getString(R.string.db_type_autodecrement))
                    ) {
                // Shows a numeric keyboard with a decimal key. validateColumn still checks the
                // text against both the comma form and the point form.
                e.setRawInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                if (hayFormulas) {
                    e.addTextChangedListener(textWatcher);
                }
            }

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                e.setText(column.getDefault_value());
            }

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_timestamp))) {
                // The timestamp has 17 digits: year, month, day, hour, minute, second and
                // millisecond. It replaces any default.
                e.setText(new SimpleDateFormat("yyyyMMddHHmmssSSS")
                        .format(new Date()));
            }

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_userID))) {
                SharedPreferences mPrefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // The user id comes from the default shared preferences under "userID", and is
                // empty when unset.
                String userID = mPrefs.getString("userID", "");
                e.setText(userID);
            }
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_deviceID))) {
                e.setText(AdsLicences.getUniqueDeviceID(getActivity()));
            }
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_timestamp))
                    || column
                    .getData_type()
                    .equals(getResources().getString(
                            R.string.db_type_userID))
                    || column
                    .getData_type()
                    .equals(getResources().getString(
                            R.string.db_type_deviceID))
                    ) {

                // Timestamp, user id and device id fields are read-only unless the column is
                // marked editable. A null editable flag counts as not editable.
                if (column.getEditable() != null && column.getEditable()) {
                    e.setFocusable(true);
                    e.setClickable(true);
                } else {
                    try {
                        e.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                    } catch (Exception ex) {
                    }
                    e.setFocusable(false);
                    e.setClickable(false);
                }
            }

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_number))
                    || column.getData_type().equals(
                    getResources()
                            .getString(R.string.db_type_autoincrement))
                    || column.getData_type().equals(
                    getResources()
                            .getString(R.string.db_type_autodecrement))
                    ) {

                // Number rows add plus (id i+700), minus (i+900) and calculator (i+1000) buttons
                // after the field.
                LinearLayout linearNumber = new LinearLayout(getActivity());
                linearNumber.setOrientation(LinearLayout.HORIZONTAL);
                linearNumber.addView(e, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                ImageButton incNumberButton = new ImageButton(getActivity());
                incNumberButton.setImageResource(R.drawable.ic_plus);
                incNumberButton
                        .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
                incNumberButton.setId(i + 700);
                incNumberButton.setOnClickListener(incNumberButtonListener);

                linearNumber.addView(incNumberButton,
                        new LinearLayout.LayoutParams(dp2pixels(38),
                                dp2pixels(36), 0f));

                ImageView sepPlusMinus = new ImageView(getActivity());
                linearNumber.addView(sepPlusMinus,
                        new LinearLayout.LayoutParams(dp2pixels(1),
                                dp2pixels(2), 0f));

                ImageButton decNumberButton = new ImageButton(getActivity());
                decNumberButton.setImageResource(R.drawable.ic_minus);
                decNumberButton
                        .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
                decNumberButton.setId(i + 900);
                decNumberButton.setOnClickListener(decNumberButtonListener);

                linearNumber.addView(decNumberButton,
                        new LinearLayout.LayoutParams(dp2pixels(38),
                                dp2pixels(36), 0f));

                ImageView sepPlusCalc = new ImageView(getActivity());
                linearNumber.addView(sepPlusCalc,
                        new LinearLayout.LayoutParams(dp2pixels(1),
                                dp2pixels(2), 0f));

                ImageButton calculatorButton = new ImageButton(getActivity());
                calculatorButton
                        .setImageResource(R.drawable.ic_calculator);
                calculatorButton
                        .setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                calculatorButton.setId(i + 1000);
                calculatorButton.setOnClickListener(calcButtonListener);

                linearNumber.addView(calculatorButton,
                        new LinearLayout.LayoutParams(dp2pixels(35),
                                dp2pixels(36), 0f));

                TableRow.LayoutParams tableNumberLayout = new TableRow.LayoutParams();
                tableNumberLayout.weight = 1f;
                linearNumber.setLayoutParams(tableNumberLayout);
                linearNumber.setGravity(Gravity.TOP | Gravity.LEFT);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(linearNumber);

                // The settings hide these buttons with GONE after they are built, so their ids
                // still exist and their listeners stay attached.
                if (!AppConfig.getShowButtonPlusMinus(getActivity()
                        .getApplicationContext())) {
                    incNumberButton.setVisibility(View.GONE);
                    decNumberButton.setVisibility(View.GONE);
                    sepPlusMinus.setVisibility(View.GONE);
                }

                if (!AppConfig.getShowButtonCalculator(getActivity()
                        .getApplicationContext())) {
                    sepPlusCalc.setVisibility(View.GONE);
                    calculatorButton.setVisibility(View.GONE);
                }
            } else {
                row.addView(e);
            }
        }

        // Adds the last row of the column; for photos and drawings this is the picture row.
        table.addView(
                row,
                new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
    }

	/**
	 * Same widget layout and id scheme as createRowForAdd, but values come from AppConfig.rowData
	 * at the column index, which must hold an entry for every column. In mode 0, a column whose
	 * editable flag is null or false is shown read-only with a gray background. In mode 1 every
	 * column stays editable.
	 */
	private void createRowForEdit(ColumnVO columnDefinitionVO, int column,
			TableLayout layout) {

		Button button;

		TableRow row = new TableRow(getActivity());
		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));

		// Create a TextView to house the name of the column
		TextView labelTV = new TextView(getActivity());
		labelTV.setText(columnDefinitionVO.getName_column());
		labelTV.setTextColor(getResources().getColor(R.color.md_grey_900));
		row.addView(labelTV);

		if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_string_long))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_5stars))
				) {

			// label spans two columns
			TableRow.LayoutParams lp = (TableRow.LayoutParams) labelTV
					.getLayoutParams();
			lp.span = 2;
			labelTV.setLayoutParams(lp);

			// save actual row
			layout.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			// create new row
			row = new TableRow(getActivity());
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}

		if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_list))) {

			Spinner spinner = new Spinner(getActivity());
			spinner.setId(column);

			setSpinnerValues(columnDefinitionVO, spinner);
			// The locking only applies in mode 0; the stored value is still selected in either
			// mode.
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					spinner.setFocusable(true);
					spinner.setClickable(true);
				} else {
					try {
						spinner.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					spinner.setFocusable(false);
					spinner.setClickable(false);
				}
			}
			// An empty stored value leaves the first entry selected; a failed lookup also falls
			// back to it.
			if (AppConfig.rowData.get(column) != null
					&& !AppConfig.rowData.get(column).trim().equals("")) {
				try {
					spinner.setSelection(((ArrayAdapter<String>) spinner
							.getAdapter()).getPosition(AppConfig.rowData
							.get(column)));
				} catch (Exception e) {
					spinner.setSelection(0);
				}
			}

			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			spinner.setLayoutParams(lp);

			row.addView(spinner);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_date))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_date_now))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_hour))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_hour_now))) {

			button = new Button(getActivity());
			try {
				button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			button.setId(column);
			// Locked date and hour buttons get no click listener at all, so no picker can open for
			// them.
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					button.setFocusable(true);
					button.setClickable(true);
					if (columnDefinitionVO.getData_type().equals(
							getResources()
									.getString(R.string.db_type_date))
							|| columnDefinitionVO
									.getData_type()
									.equals(getResources()
											.getString(
													R.string.db_type_date_now))) {
						button.setOnClickListener(dateButtonListener);
					} else {
						button.setOnClickListener(timeButtonListener);
					}
				} else {
					try {
						button.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					button.setFocusable(false);
					button.setClickable(false);
				}
			} else {
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_date))
						|| columnDefinitionVO.getData_type().equals(
								getResources().getString(R.string.db_type_date_now))) {
					button.setOnClickListener(dateButtonListener);
				} else {
					button.setOnClickListener(timeButtonListener);
				}
			}
			// The stored value is shown first; in mode 0 the _now types replace it just below.
			button.setText(AppConfig.rowData.get(column));

			// In mode 0 the _now types are refreshed to the current date or time, replacing the
			// stored value.
			if (mode == 0) {
				if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_date_now))) {
					Calendar calendar = GregorianCalendar.getInstance();
					button.setText(AppConfig
							.getDateFormat(getActivity()).format(
									calendar.getTime()));
				}
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_hour_now))) {
					final Calendar c = Calendar.getInstance();
					int mHour = c.get(Calendar.HOUR_OF_DAY);
					int mMinute = c.get(Calendar.MINUTE);
					button.setText(new StringBuilder().append(pad(mHour))
							.append(":").append(pad(mMinute)));
				}
			}

			// set gravity for text on button
			button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			button.setLayoutParams(lp);
			// set gravity for button in row
			button.setGravity(Gravity.TOP | Gravity.LEFT);
			row.addView(button);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_longitude))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_latitude))) {

			button = new Button(getActivity());
			try {
				button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			button.setId(column);

			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_longitude))) {
				button.setOnClickListener(longitudeButtonListener);
			} else {
				button.setOnClickListener(latitudeButtonListener);
			}
			button.setText(AppConfig.rowData.get(column));

			// set gravity for text on button
			button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			button.setLayoutParams(lp);
			// set gravity for button in row
			button.setGravity(Gravity.TOP | Gravity.LEFT);

			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			ImageButton recalculate = new ImageButton(getActivity());
			recalculate.setImageResource(R.drawable.ic_crosshairs_gps);
			recalculate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
			recalculate.setId(column + 200);
			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_longitude))) {
				recalculate.setOnClickListener(longitudeButtonListener2);
			} else {
				recalculate.setOnClickListener(latitudeButtonListener2);
			}
			// In mode 0 the crosshair is hidden for locked coordinate columns. The value button is
			// locked further down once the row has been built.
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					recalculate.setVisibility(View.VISIBLE);
				} else {
					recalculate.setVisibility(View.GONE);
				}
			}
			linearLayout.addView(recalculate,
					new LinearLayout.LayoutParams(dp2pixels(48),
							LinearLayout.LayoutParams.MATCH_PARENT, 0));

			TableRow.LayoutParams lp1 = new TableRow.LayoutParams();
			lp1.weight = 1.0f;
			linearLayout.setLayoutParams(lp1);
			// set gravity for button in row

			linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);

			row.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(linearLayout);

			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					button.setFocusable(true);
					button.setClickable(true);
				} else {
					try {
						button.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					button.setFocusable(false);
					button.setClickable(false);
					recalculate.setVisibility(View.GONE);
				}
			}
		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_barcode))
				|| columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(
										R.string.db_type_other_barcode))
				) {

			EditText editText = new EditText(getActivity());
			editText.setId(column);
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					editText.setFocusable(true);
					editText.setClickable(true);
				} else {
					try {
						editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					editText.setFocusable(false);
					editText.setClickable(false);
				}
			}
			editText.setText(AppConfig.rowData.get(column));

			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			editText.setLayoutParams(lp);

			// set gravity for button in row
			editText.setGravity(Gravity.TOP | Gravity.LEFT);

			// In mode 0, locked barcode fields get no scan button. Editable ones, and all of them
			// in mode 1, get one with id column+300.
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {

					LinearLayout linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.addView(editText,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 1));

					ImageButton recalculate = new ImageButton(getActivity());
					recalculate.setImageResource(R.drawable.ic_barcode_dark);
					recalculate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
					recalculate.setId(column + 300);

					recalculate.setOnClickListener(barcodeScannerButtonListener);
					linearLayout.addView(recalculate,
							new LinearLayout.LayoutParams(dp2pixels(48),
									dp2pixels(38), 0));

					TableRow.LayoutParams lp1 = new TableRow.LayoutParams();
					lp1.weight = 1.0f;
					linearLayout.setLayoutParams(lp1);
					// set gravity for button in row

					linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);

					row.setGravity(Gravity.CENTER_VERTICAL);
					row.addView(linearLayout);

				} else {// no editable -> not show button
					row.addView(editText);
				}
			} else {
				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.addView(editText, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));

				ImageButton recalculate = new ImageButton(getActivity());
				recalculate.setImageResource(R.drawable.ic_barcode_dark);
				recalculate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				recalculate.setId(column + 300);

				recalculate.setOnClickListener(barcodeScannerButtonListener);

				linearLayout.addView(recalculate,
						new LinearLayout.LayoutParams(dp2pixels(48),
								dp2pixels(38), 0));

				TableRow.LayoutParams lp1 = new TableRow.LayoutParams();
				lp1.weight = 1.0f;
				linearLayout.setLayoutParams(lp1);
				// set gravity for button in row

				linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);

				row.setGravity(Gravity.CENTER_VERTICAL);
				row.addView(linearLayout);
			}

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_checkbox))) {

			CheckBox checkbox = new CheckBox(getActivity());
			checkbox.setId(column);
			checkbox.setText(" ");
			checkbox.setTextSize(checkbox.getTextSize() + 5);
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					checkbox.setFocusable(true);
					checkbox.setClickable(true);
				} else {
					try {
						checkbox.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					checkbox.setFocusable(false);
					checkbox.setClickable(false);
				}
			}

			// Only checkbox_true, compared ignoring case, checks the box here. The auxiliary true
			// value and "1" accepted for defaults are not recognised.
			if (AppConfig.rowData.get(column) != null
					&& AppConfig.rowData
							.get(column)
							.toUpperCase()
							.equals(getResources()
									.getString(R.string.checkbox_true)
									.toUpperCase())) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}

			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			checkbox.setLayoutParams(lp);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(checkbox);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_5stars))) {

			RatingBar ratingBar = new RatingBar(getActivity());
			ratingBar.setId(column);

			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					ratingBar.setFocusable(true);
					ratingBar.setClickable(true);
				} else {
					// Locked ratings are also disabled, so taps cannot change the stars.
					ratingBar.setFocusable(false);
					ratingBar.setClickable(false);
					ratingBar.setEnabled(false);
				}
			}
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(1.0f);

			try {
				// A stored value that is not an integer, such as "3.5" or an empty string, shows 0
				// stars.
				ratingBar.setRating(new Integer(AppConfig.rowData.get(column)));
			} catch (Exception exception) {
				// no integer
				ratingBar.setRating(0);
			}

			LinearLayout linearLayoutRatingBar = new LinearLayout(getActivity());
			linearLayoutRatingBar.setOrientation(LinearLayout.VERTICAL);
			linearLayoutRatingBar.addView(ratingBar,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0));

			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.span = 2;
			lp.weight = 1.0f;
			linearLayoutRatingBar.setLayoutParams(lp);
			// set gravity for button in row
			linearLayoutRatingBar.setGravity(Gravity.TOP | Gravity.LEFT);

			row.setGravity(Gravity.CENTER_VERTICAL);

			if (hayFormulas){
				ratingBar.setOnRatingBarChangeListener(ratBarListener );
			}
			
			row.addView(linearLayoutRatingBar);
		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_excellist))) {

			button = new Button(getActivity());
			try {
				button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			button.setId(column);

			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					button.setFocusable(true);
					button.setClickable(true);
					button.setOnClickListener(excellistButtonListener);
				} else {
					try {
						button.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					button.setFocusable(false);
					button.setClickable(false);
				}
			} else {
				// In mode 1 the list button always opens the list screen.
				button.setFocusable(true);
				button.setClickable(true);
				button.setOnClickListener(excellistButtonListener);
			}
			button.setText(AppConfig.rowData.get(column));

			// set gravity for text on button
			button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			button.setLayoutParams(lp);
			// set gravity for button in row
			button.setGravity(Gravity.TOP | Gravity.LEFT);
			row.addView(button);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_photo))
				|| columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_draw))) {

			EditText editText = new EditText(getActivity());
			editText.setId(column);

			editText.setFocusable(false);
			editText.setClickable(false);
			try {
				editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			editText.setLayoutParams(lp);
			// set gravity for button in row
			editText.setGravity(Gravity.TOP | Gravity.LEFT);
			editText.setText(AppConfig.rowData.get(column));
			row.addView(editText);

			// save actual row
			layout.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

			// The action button row is left out only for locked columns in mode 0. The name row
			// and picture row are always built.
			boolean show =false;
			if ((mode == 0 && (columnDefinitionVO
					.getEditable() == null || !columnDefinitionVO
					.getEditable().booleanValue()))){
				show=false;
			}else{
				show=true;
			}
			if (show)
			{
				// action buttons row, only when the column can be changed
				TableRow rowButtons = new TableRow(getActivity());

				rowButtons.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				rowButtons.setPadding(0,dp2pixels(3), 0, 0); //(left, top, right, bottom)

				ImageButton delImageButton = new ImageButton(getActivity());
				delImageButton.setImageResource(R.drawable.ic_delete);
				delImageButton
						.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				delImageButton.setId(column + 500);
				delImageButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

				delImageButton.setOnClickListener(photoDeleteButtonListener);

				ImageButton newPhotoButton = new ImageButton(getActivity());
				newPhotoButton
						.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				newPhotoButton.setId(column + 700);
				newPhotoButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_draw))) {
					newPhotoButton.setImageResource(R.drawable.ic_brush_dark);
					newPhotoButton
							.setOnClickListener(newDrawButtonListener);
				} else {
					newPhotoButton.setImageResource(R.drawable.ic_camera_dark);
					newPhotoButton
							.setOnClickListener(photoTakeButtonListener);
				}

				ImageButton selectPhotoButton = null;
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_photo))) {

					selectPhotoButton = new ImageButton(getActivity());
					selectPhotoButton
							.setImageResource(R.drawable.ic_image_multiple);
					selectPhotoButton
							.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
					selectPhotoButton.setId(column + 800);
					selectPhotoButton.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
					selectPhotoButton
							.setOnClickListener(galleryButtonListener);
				}


				ImageButton orientationButton = new ImageButton(getActivity());
				orientationButton
						.setImageResource(R.drawable.ic_rotate_right);
				orientationButton
						.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				orientationButton.setId(column + 900);
				orientationButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_photo))) {
					orientationButton
							.setOnClickListener(photoRotateButtonListener);
				} else {
					orientationButton
							.setOnClickListener(drawingRotateButtonListener);
				}

				LinearLayout linearLayoutPhoto = new LinearLayout(getActivity());
				linearLayoutPhoto.setOrientation(LinearLayout.HORIZONTAL);

				ImageView spaceView1 = new ImageView(getActivity());
				ImageView spaceView2 = new ImageView(getActivity());
				ImageView spaceView3 = new ImageView(getActivity());

				linearLayoutPhoto.addView(delImageButton,
						new LinearLayout.LayoutParams(dp2pixels(52),
								dp2pixels(45), 0.33f));
				linearLayoutPhoto.addView(spaceView1,
						new LinearLayout.LayoutParams(dp2pixels(4),
								dp2pixels(4), 0));
				linearLayoutPhoto.addView(newPhotoButton,
						new LinearLayout.LayoutParams(dp2pixels(52),
								dp2pixels(45), 0.33f));

				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_photo))) {
					linearLayoutPhoto.addView(spaceView2,
							new LinearLayout.LayoutParams(dp2pixels(4),
									dp2pixels(4), 0));
					linearLayoutPhoto.addView(selectPhotoButton,
							new LinearLayout.LayoutParams(dp2pixels(52),
									dp2pixels(45), 0.33f));
				}

				linearLayoutPhoto.addView(spaceView3,
						new LinearLayout.LayoutParams(dp2pixels(4),
								dp2pixels(4), 0));
				linearLayoutPhoto.addView(orientationButton,
						new LinearLayout.LayoutParams(dp2pixels(52),
								dp2pixels(45), 0.33f));

				// set gravity for button in row
				TableRow.LayoutParams lp1 = new TableRow.LayoutParams();
				lp1.span = 2;
				lp1.weight = 1.0f;
				linearLayoutPhoto.setLayoutParams(lp1);

				linearLayoutPhoto.setGravity(Gravity.TOP | Gravity.LEFT);
				rowButtons.addView(linearLayoutPhoto);

				layout.addView(rowButtons, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
			}

			// create new row
			row = new TableRow(getActivity());
			row.setPadding(0, dp2pixels(3), 0, dp2pixels(3)); //(left, top, right, bottom)
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			TableRow.LayoutParams lp1 = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			lp1.span = 2;
			lp1.weight = 1.0f;
			ImageView imageView = new ImageView(getActivity());
			imageView.setId(column + 400);
			imageView.setLayoutParams(lp1);
			// Stored names are loaded with errors shown, so a missing photo file produces a toast
			// as the row opens.
			String filename = AppConfig.rowData.get(column);
			if (filename != null) {
				if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_draw))) {
					loadImage(imageView, filename, true, true);
				} else {
					loadImage(imageView, filename, true, false);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

			imageView.setOnClickListener(photoPreviewButtonListener);
			imageView.setAdjustViewBounds(true);
			imageView.setMaxWidth(dp2pixels(280)); // maximum width of the
													// image
			imageView.setMaxHeight(dp2pixels(280)); // maximum height of the image

			row.addView(imageView);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_formula))) {

			EditText editText = new EditText(getActivity());
			editText.setId(column);
			try {
				editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			editText.setFocusable(false);
			editText.setClickable(false);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.weight = 1.0f;
			editText.setLayoutParams(lp);
			// set gravity for button in row
			editText.setGravity(Gravity.TOP | Gravity.LEFT);
			row.addView(editText);

		} else { // normal edittext

			EditText editText = new EditText(getActivity());
			editText.setId(column);
			editText.setSelectAllOnFocus(true);

			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					editText.setFocusable(true);
					editText.setClickable(true);
				} else {
					try {
						editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					editText.setFocusable(false);
					editText.setClickable(false);
				}
			}

			// long text spans two columns
			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_string_long))) {

				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				lp.span = 2;
				lp.weight = 1.0f;
				editText.setLayoutParams(lp);
				// set gravity for button in row
				editText.setGravity(Gravity.TOP | Gravity.LEFT);

			} else {
				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				lp.weight = 1.0f;
				editText.setLayoutParams(lp);
				// set gravity for button in row
				editText.setGravity(Gravity.TOP | Gravity.LEFT);
			}

			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_number))
					|| columnDefinitionVO
							.getData_type()
							.equals(getResources()
									.getString(
											R.string.db_type_autoincrement))
					|| columnDefinitionVO
							.getData_type()
							.equals(getResources()
									.getString(
											R.string.db_type_autodecrement))

			) {

				editText.setRawInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);

				if (hayFormulas){
					editText.addTextChangedListener(textWatcher);
				}
				
			}
			
			// In mode 1 the stored text is shown as it is. Otherwise an autoincrement column shows
			// the stored value plus one and an autodecrement column the stored value minus one. So
			// "41" becomes "42", and "3,5" becomes "4,5" keeping its comma. A value that is not a
			// number gives "1" or "-1".
			try {
				if (mode == 1) {
					editText.setText(AppConfig.rowData.get(column));
				} else if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_autoincrement))) {
					try {
						editText.setText(""
								+ (new Integer(AppConfig.rowData.get(column)) + 1));
					} catch (Exception exception) {
						try {
							String dato = AppConfig.rowData.get(column);
							String dato_punto_comas =
									dato.replace(',', '.');
							String value_autoincremento =
									(new BigDecimal(dato.replace(',', '.'))
									.add(new BigDecimal(1))).toString();

							if (dato_punto_comas.equals(dato)){
								//era separado por puntos
								editText.setText(value_autoincremento);
							}else{
								//era separado por coma
								editText
								.setText(value_autoincremento.replace('.', ','));
							}

						} catch (Exception exception2) {
							// no hay nada una cosa con una letra
							try {
								editText.setText("1");
							} catch (Exception exception3) {
								editText.setText(AppConfig.rowData
										.get(column));
							}
						}
					}
				} else if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_autodecrement))) {
					try {
						editText.setText(""
								+ (new Integer(AppConfig.rowData.get(column)) - 1));
					} catch (Exception exception) {
						try {
							String dato = AppConfig.rowData.get(column);
							String dato_punto_comas =
									dato.replace(',', '.');
							String value_autoincremento =
									(new BigDecimal(dato.replace(',', '.'))
									.subtract(new BigDecimal(1))).toString();

							if (dato_punto_comas.equals(dato)){
								//era separado por puntos
								editText.setText(value_autoincremento);
							}else{
								//era separado por coma
								editText
								.setText(value_autoincremento.replace('.', ','));
							}
						} catch (Exception exception2) {
							// no hay nada una cosa con una letra
							try {
								editText.setText("-1");
							} catch (Exception exception3) {
								editText.setText(AppConfig.rowData
										.get(column));
							}
						}
					}
				} else {
					// Other column types show the stored text unchanged.
					editText.setText(AppConfig.rowData.get(column));
				}
			} catch (Exception exception) {
				// no se a informado o se a eliminato una columna
				editText.setText(AppConfig.rowData.get(column));
			}

			// In mode 0 the timestamp, user id and device id are regenerated instead of showing
			// the stored values.
			if (mode == 0) {
				if (columnDefinitionVO
						.getData_type()
						.equals(getResources().getString(
								R.string.db_type_timestamp))) {
					SimpleDateFormat curTimeStampFormat = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS");
					Calendar calendar = Calendar.getInstance();
					editText.setText(curTimeStampFormat.format(calendar
							.getTime()));
				}
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_userID))) {
					editText.setText(PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getString("userID", ""));
				}
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_deviceID))) {
					editText.setText(AdsLicences
							.getUniqueDeviceID(getActivity()));
				}
			}

			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_number))
					|| columnDefinitionVO
							.getData_type()
							.equals(getResources()
									.getString(
											R.string.db_type_autoincrement))
					|| columnDefinitionVO
							.getData_type()
							.equals(getResources()
									.getString(
											R.string.db_type_autodecrement))
			) {

				// In mode 0, locked numeric columns get a bare field without plus, minus or
				// calculator buttons, so those offset ids do not exist for them.
				if (mode == 0 && (columnDefinitionVO.getEditable() == null
						|| !columnDefinitionVO.getEditable())) {

					//only normal text
					row.addView(editText);
				} else {
					boolean mostrar_plusminus = AppConfig.getShowButtonPlusMinus(getActivity().getApplicationContext()) ? true : false;
					boolean mostrar_calculator = AppConfig.getShowButtonCalculator(getActivity().getApplicationContext()) ? true : false;

					LinearLayout linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.addView(editText, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));

					ImageButton plus = new ImageButton(getActivity());
					plus.setImageResource(R.drawable.ic_plus);
					plus.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
					plus.setId(column + 700);
					plus.setOnClickListener(incNumberButtonListener);
					linearLayout.addView(plus,
							new LinearLayout.LayoutParams(dp2pixels(38),
									dp2pixels(36), 0));

					ImageView linea = new ImageView(getActivity());
					linearLayout.addView(linea,
							new LinearLayout.LayoutParams(dp2pixels(1),
									dp2pixels(2), 0));

					ImageButton minus = new ImageButton(getActivity());
					minus.setImageResource(R.drawable.ic_minus);
					minus.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
					minus.setId(column + 900);
					minus.setOnClickListener(decNumberButtonListener);
					linearLayout.addView(minus,
							new LinearLayout.LayoutParams(dp2pixels(38),
									dp2pixels(36), 0));

					ImageView linea2 = new ImageView(getActivity());
					linearLayout.addView(linea2,
							new LinearLayout.LayoutParams(dp2pixels(1),
									dp2pixels(2), 0));

					ImageButton calculator = new ImageButton(getActivity());
					calculator.setImageResource(R.drawable.ic_calculator);
					calculator.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
					calculator.setId(column + 1000);
					calculator.setOnClickListener(calcButtonListener);
					linearLayout.addView(calculator,
							new LinearLayout.LayoutParams(dp2pixels(35),
									dp2pixels(36), 0));

					TableRow.LayoutParams lp = new TableRow.LayoutParams();
					lp.weight = 1.0f;
					linearLayout.setLayoutParams(lp);
					// set gravity for button in row
					linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);

					row.setGravity(Gravity.CENTER_VERTICAL);
					row.addView(linearLayout);

					if (!mostrar_plusminus) {
						plus.setVisibility(View.GONE);
						minus.setVisibility(View.GONE);
						linea.setVisibility(View.GONE);
					}
					if (!mostrar_calculator) {
						linea2.setVisibility(View.GONE);
						calculator.setVisibility(View.GONE);
					}
				}

			} else {
				row.addView(editText);
			}
		}//end normal edittext
		
		// Adds the row holding the column's widget; for photos and drawings this is the picture
		// row.
		layout.addView(row, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

	}

    /**
     * Opens the date picker at the date currently shown on the button, parsed with the app's date
     * format. When the text is empty or does not parse, it opens at today.
     */
    private void showDateDialog(int id) {
        // Use the current date as the default date in the picker
    	Calendar cal = java.util.Calendar.getInstance();
    	try{
    		String dateString = ((Button)(root.findViewById(id))).getText().toString();
            cal.setTime(AppConfig.getDateFormat(getActivity()).parse(dateString));
    	}catch (Exception e){
    	}
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // A year below 1000, such as one produced by a two-digit year pattern, is moved into the
        // 2000s by adding 2000.
        if (year<1000) {year=year+2000;}

        // Create a new instance of DatePickerDialog and show it
        try{
        	datepicker = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
        	datepicker.show();
        }catch (Exception e){
        	// If the picker cannot be created or shown, the date validation message appears
        	// instead.
        	toastError(R.string.validation_default_type_date);
        }
    }
    
	/**
	 * Opens the time picker at the button's time. The text is parsed first with the device's time
	 * format, then as two colon-separated integers, and otherwise the current time is used. Under
	 * a 12-hour format, "14:30" fails the first parse and the split gives 14 and 30. "7:5:00" has
	 * three parts and falls back to now.
	 */
	private void showTimeDialog(int id) {
        // Use the current time as the default time in the picker
    	Calendar cal = java.util.Calendar.getInstance();
    	int hourOfDay, minute;
    	String string = ((Button)(root.findViewById(id))).getText().toString();
    	try{
            cal.setTime(DateFormat.getTimeFormat(getActivity()).parse(string));
    		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
    	}catch (Exception e){
    		try{
    			String[] parametros=string.split(":");
    			if (parametros.length!=2) throw new Exception();
	            hourOfDay = new Integer(parametros[0]);
	            minute    = new Integer(parametros[1]);
    		}catch(Exception e1){
    			hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    			minute = cal.get(Calendar.MINUTE);
    		}
    	}
        // Create a new instance of TimePickerDialog and show it
        try{
        	// The picker's clock style follows the device's 24-hour setting, but mTimeSetListener
        	// always writes 24-hour text.
        	timepicker = new TimePickerDialog(getActivity(), mTimeSetListener, hourOfDay, minute, DateFormat.is24HourFormat(getActivity()));
        	timepicker.show();
        }catch (Exception e){
        	toastError(R.string.validation_default_type_date);
        }
    }

    /**
     * Zero-pads single digits for time text: 5 gives "05" and 12 stays "12". Adding the char to a
     * String concatenates rather than adds.
     */
    private static String pad(int c) {
        return (c >= 10)? String.valueOf(c) : '0' + String.valueOf(c);
    }
    
    /**
     * Converts a dp value to pixels for the current screen density.
     * @param dp The dp value to convert.
     * @return The pixel value of the dp value.
     */
    private int dp2pixels(int dp) {
        // Rounds to the nearest pixel: 48 dp at density 2.625 is 126.0, plus 0.5 is 126.5, and the
        // cast gives 126.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int)(dp*scale + 0.5f);
    }

    /**
     * Photos are rotated through the async worker under ASF storage, and in place through their
     * EXIF tag otherwise.
     */
    private void rotatePhoto(Context context, String pfile, ImageView image, boolean isDraw){
    	if (ASFFileHelper.mustUseASF()){
    		rotatePhotoASF(context,pfile, image, isDraw);	
    	}else{
    		rotatePhotoFile(pfile, image, isDraw);
    	}
    }
    
    /**
     * The worker reports back through onPostExecute with the rotate tag, where a non-zero code
     * shows a load error.
     */
    private void rotatePhotoASF(final Context context, String pfile, ImageView image, boolean isDraw){
    	try{
			p_myImage=image;
			p_pfile=pfile;
			p_isDraw=isDraw;
			rotatePhotoAsyncFragment.doAction(context, pfile, image, isDraw, fileName);
    	}catch (Exception e){
    		e.printStackTrace();
   		}
    }

    /**
     * Turns a photo a quarter clockwise without touching its pixels. The original's EXIF
     * orientation is stepped 1, 6, 3, 8 and back to 1, meaning normal, 90, 180 and 270 degrees.
     * The thumbnail gets the same value, and loadImage redraws the picture, with loadFile applying
     * the tag.
     */
    private void rotatePhotoFile(String pfile, ImageView image, boolean isDraw){

		String folder="scanpet/PHOTOS_"+fileName;
		// The template's photo folder is used only when template search is on and neither the
		// photo nor its thumbnail is in the spreadsheet's own folder.
		if(AppConfig.getSearchPhotoInTemplate(getActivity())){
			File foto=ExternalStoragePublicData.getFile(folder,pfile);
			File foto2=ExternalStoragePublicData.getFile(folder,"thumb_"+pfile);
			if ((foto==null || !foto.exists()) &&
				(foto2==null || !foto2.exists())){
				folder="scanpet/PHOTOS_"+AppConfig.getFichPlantilla(getActivity());
			}
		}
		int orientation = 0;
    	try{
        	try{
               ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, pfile));
               orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
               // An undefined orientation of 0 is treated as normal, so the first press gives 90
               // degrees. The mirrored orientation values match no branch and are written back
               // unchanged.
               if (orientation==0) orientation=1;
    		   if (orientation ==ExifInterface.ORIENTATION_NORMAL){
    			    orientation=ExifInterface.ORIENTATION_ROTATE_90;
    	       }else if (orientation ==	ExifInterface.ORIENTATION_ROTATE_90){
    	    	   orientation=ExifInterface.ORIENTATION_ROTATE_180;
    	       }else if (orientation ==ExifInterface.ORIENTATION_ROTATE_180){
    	    	   orientation=ExifInterface.ORIENTATION_ROTATE_270;
    	       }else if (orientation ==ExifInterface.ORIENTATION_ROTATE_270){
    	    	   orientation=ExifInterface.ORIENTATION_NORMAL;
    	       }
    		   // saveAttributes rewrites the tag inside the JPEG, so the new orientation is kept
    		   // in the file itself.
    		   exif.setAttribute(ExifInterface.TAG_ORIENTATION,""+orientation);
    		   exif.saveAttributes();
        	}catch (IOException e1){
    			e1.printStackTrace();
    		}
        	// If the original could not be read, orientation is still 0 at this point and that
        	// value is written to the thumbnail. Errors on the thumbnail are ignored, since it may
        	// not exist.
        	try {
    		   ExifInterface exif2 = new ExifInterface(ExternalStoragePublicData.getFileName(folder, "thumb_"+pfile));
			   exif2.setAttribute(ExifInterface.TAG_ORIENTATION,""+orientation);
			   exif2.saveAttributes();
			}catch (IOException e2){} 
        	// Reloaded with errors shown, so a missing file produces a toast.
        	loadImage(image, pfile, true, isDraw);
    	}catch (Exception e){
    		e.printStackTrace();
   		}
    }

    

    /**
     * Drawings are rotated by rewriting their pixels: through the content resolver under ASF, and
     * through a file path otherwise.
     */
    private void rotateDrawing(String pfileName, ImageView image, boolean isDraw){
    	if (ASFFileHelper.mustUseASF()){
    		rotateDrawingASF(pfileName, image, isDraw);	
    	}else{
    		rotateDrawingFile(pfileName, image, isDraw);
    	}
    }
    
	/**
	 * Decodes the drawing, applies any rotation its EXIF tag asks for, adds a quarter turn, and
	 * writes the result back over the same document as PNG. The file then carries no EXIF tag, so
	 * the next press rotates by 90 degrees only. An image tagged with 90 ends up turned 180 on the
	 * first press.
	 */
	private void rotateDrawingASF(String pfileName, ImageView image, boolean isDraw){
    	try{
        	Context context=getActivity().getApplicationContext();
    		String folder="PHOTOS_"+fileName;
    		ASFFileHelper.ASFFile photoDir = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folder); 
			if (AppConfig.getSearchPhotoInTemplate(getActivity())){
				// The template folder is tried only when template search is on and the drawing is
				// missing from the spreadsheet's folder. If it is missing there too, the method
				// returns without doing anything.
				if (ASFFileHelper.getUri(ASFFileHelper.findFile(context, ASFFileHelper.getUri(photoDir), pfileName))==null){
					folder="PHOTOS_"+AppConfig.getFichPlantilla(getActivity());	
					photoDir = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folder);
				}
			}		
    		ASFFileHelper.ASFFile fich = ASFFileHelper.findFile(context, ASFFileHelper.getUri(photoDir), pfileName);
    		if (ASFFileHelper.getUri(fich)==null)return;

    		InputStream inputStreamPhoto=context.getContentResolver().openInputStream(ASFFileHelper.getUri(fich)); 
    		Bitmap imagePhoto  = BitmapFactory.decodeStream(inputStreamPhoto);
	        try{
	        	inputStreamPhoto.close();
	        }catch (IOException e1){
	   			e1.printStackTrace();
	   		}
        	// The document is opened a second time, because the first stream was consumed by
        	// decoding.
        	InputStream inputStreamInfo =context.getContentResolver().openInputStream(ASFFileHelper.getUri(fich)); 
	        ExifInterface exif = new ExifInterface(inputStreamInfo);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        if (orientation==0) orientation=1;
	        int rotate = 0;
	        if (orientation==ExifInterface.ORIENTATION_ROTATE_180){
	        	rotate=180;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_90){
	        	rotate=90;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_270){
	        	rotate=270;
	        }
	        try{
	        	inputStreamInfo.close();
	        }catch (IOException e1){
	        	e1.printStackTrace();
	        }
	        if (rotate!=0){
	        	Matrix m = new Matrix();
	        	m.postRotate(rotate);
	        	// First undoes the stored orientation, so the quarter turn below starts from the
	        	// picture as it was displayed.
	        	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
	        }
	        Matrix m = new Matrix();
	        m.postRotate(90);
	       	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
		    ParcelFileDescriptor pfd = null;
		    try{
		        // Mode "rwt" truncates the document before writing, so a smaller PNG leaves no
		        // trailing bytes behind. PNG is lossless, so the quality value has no effect.
		        pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(fich), "rwt");
		    	FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				imagePhoto.compress(Bitmap.CompressFormat.PNG, 50, bos);
				bos.flush();
				bos.close();
				try{
					fos.close();
				}catch (Exception e1){			
				} 
				pfd.close();
		    }catch (Exception e){
		    	e.printStackTrace();
		    	toastErrorShort(R.string.error_saving_photo);
		    	try{
		    		if (pfd!=null) pfd.close();
		    	}catch (Exception e1){
		    	}
			} 	           
		    loadImage(image, pfileName, true, isDraw);
	   	}catch (Exception e){
		   	e.printStackTrace();
		}
    }    

    /**
     * Path-based counterpart of rotateDrawingASF, with the same quarter turn and PNG rewrite. It
     * does nothing when storage is unavailable or read-only, or when the drawing is in neither
     * folder. A failed write is ignored silently.
     */
    private void rotateDrawingFile(String pfileName, ImageView image, boolean isDraw){
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		 ExternalStoragePublicData.isExternalStorageReadOnly())
    	     return;
    	try{
    		String folder="scanpet/PHOTOS_"+fileName;
			if (AppConfig.getSearchPhotoInTemplate(getActivity()) && 
				!ExternalStoragePublicData.fileExists(folder, pfileName)){
				folder = "scanpet/PHOTOS_"+AppConfig.getFichPlantilla(getActivity());
			} 
			if (!ExternalStoragePublicData.fileExists(folder, pfileName)) return;

			Bitmap imagePhoto=BitmapFactory.decodeFile(ExternalStoragePublicData.getFile(folder, pfileName).getAbsolutePath());
	        ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, pfileName));
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        if (orientation==0) orientation=1;
	        int rotate = 0;
	        if (orientation==ExifInterface.ORIENTATION_ROTATE_180){
	        	rotate=180;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_90){
	        	rotate=90;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_270){
	        	rotate=270;
	        }
            if (rotate!=0){
		           Matrix m = new Matrix();
		           m.postRotate(rotate);
		           imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
            }
            Matrix m = new Matrix();
            m.postRotate(90);
           	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
		    try{
		    	// Overwrites the original file, so the earlier pixels are replaced.
		    	FileOutputStream fos = new FileOutputStream(ExternalStoragePublicData.getFileName(folder, pfileName));
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				imagePhoto.compress(Bitmap.CompressFormat.PNG, 50, bos);
				bos.flush();
				bos.close();
		    }catch (Exception e){
			}
			loadImage(image, pfileName, true, isDraw);
	   	}catch (Exception e){
		   	e.printStackTrace();
		}
    }
    

    /**
     * Only asks for confirmation. The name is parked in pendingFileName, and onDialogDone deletes
     * the file once the user confirms the dialog tagged DIALOG_DELETE_PHOTO.
     */
    private void borrarFicherosFoto(String fileName){
    	pendingFileName=fileName;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
    	// Create and show the dialog.
        Resources res = getResources();
        String message=String.format(res.getString(R.string.delete_file), fileName);
    	CustomDialogMessage2Buttons dialogoBorrarFotos = CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_orange,
				R.drawable.ic_action_warning,
				String.format(res.getString(R.string.delete_file_title), fileName),
				message,
    			R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_delete,
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red,
	    		R.drawable.ic_action_cancel,
				0,
				null);
				dialogoBorrarFotos.show(ft, "DIALOG_DELETE_PHOTO");		    		   
    }
    
    /**
     * Hides the picture and blanks both the name field and its AppConfig.rowData entry, whose
     * index is the field id. It then deletes the file and its thumbnail. fotoChanged is set even
     * if one of these steps failed, so the user must save before leaving.
     */
    private void borrarFicheroAction(String fileName){
    	if (fileName==null) return;
    	try{
	    	imageView.setVisibility(View.GONE);
			imageEditText.setText("");
			AppConfig.rowData.set(imageEditText.getId(),"");
			deleteImageFile(fileName); 	
    	}catch (Exception e){  		    		
    	}
    	imageView=null;
    	imageEditText=null;
    	imageId=-1;
		fotoChanged=true;
    }
    

    /**
     * Removes both the named file and its thumb_ copy from the spreadsheet's photo folder. Returns
     * false when the folder or storage cannot be used, not when a single deletion fails.
     */
    public boolean deleteImageFile(String fileName) {
    	if (ASFFileHelper.mustUseASF()){
    		return 	deleteImagASFFile(fileName);	
    	}else{
    		return 	deleteImageOldFile(fileName);
    	}
    }
    
    /**
     * The folder comes from createFolder; if that throws, a short toast is shown and false is
     * returned. Blank names delete nothing.
     */
    public boolean deleteImagASFFile(String fileName) {
     	Context context = getActivity().getApplicationContext();
		String folder= "PHOTOS_"+this.fileName;
     	ASFFileHelper.ASFFile photo;
		try{
			photo     = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context),folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
		
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), fileName);
     		}catch (Exception e){}
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), "thumb_"+fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

	/**
	 * Fails with a toast when external storage is missing or read-only. The same folder handling
	 * as the ASF version follows.
	 */
	public boolean deleteImageOldFile(String fileName) {
		//Comprobamos que se pueda leer
    	String folder="scanpet/PHOTOS_"+this.fileName;
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		ExternalStoragePublicData.isExternalStorageReadOnly()){
    		toastError(R.string.error_delete_photo);
        	return false;
    	}
		try{
			ExternalStoragePublicData.createDirectory(folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ExternalStoragePublicData.deleteFile(folder, fileName);
     		}catch (Exception e){}
     		try{
     			ExternalStoragePublicData.deleteFile(folder, "thumb_"+fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

    
	/**
	 * Unlike deleteImageFile, this removes only the given name. onActivityResult uses it to drop
	 * either the thumbnail or the original, depending on the quality setting.
	 */
	public boolean deletePhotoFile(String fileName) {
		if (ASFFileHelper.mustUseASF()){
			return deletePhotoASFFile(fileName);
    	}else{
    		return deletePhotoOldFile(fileName);
    	}
	}
		
	public boolean deletePhotoASFFile(String fileName) {
     	String folder="PHOTOS_"+this.fileName;
		Context context = getActivity().getApplicationContext();
     	ASFFileHelper.ASFFile photo;
		try{
			 photo     = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context),folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

	public boolean deletePhotoOldFile(String fileName) {
		//Comprobamos que se pueda leer
    	String folder="scanpet/PHOTOS_"+this.fileName;
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		ExternalStoragePublicData.isExternalStorageReadOnly()){
    		toastError(R.string.error_delete_photo);
        	return false;
    	}
		try{
			ExternalStoragePublicData.createDirectory(folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ExternalStoragePublicData.deleteFile(folder, fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }
    
    /**
     * The third argument only decides whether a missing photo shows a toast. When the fourth is
     * true, the quality-based preference for the thumbnail is skipped and the name is looked up as
     * given first. Drawings and files saved by the drawing screen use this.
     */
    private boolean loadImage(ImageView image, String name, boolean reload, boolean isDraw) {
    	if (ASFFileHelper.mustUseASF()){
			return loadImageASF(image, name,reload,isDraw);
    	}else{
    		return loadImageFile(image, name,reload,isDraw);
    	}
    }

	/**
	 * Finds the file to show and hands it to loadFile. When nothing is found or loading throws, it
	 * returns false and hides the view. A blank name hides the view without reporting an error.
	 */
	private boolean loadImageASF(ImageView imageView, String photoName, boolean showToastError, boolean loadOriginal) {
		boolean returnValue=true;
		if( photoName!=null && !photoName.trim().equals("") ) {

			try {
				String thumbPrefix="";
				if(!loadOriginal) {
					// Quality picks the first name tried: LOW and HIGH try the plain name, while
					// LOWHIGH and any other value, null included, try thumb_ first. HIGH ends with
					// an empty prefix because its check runs after the else branch.
					String quality = AppConfig.getSavePhotoQuality(root.getContext());
					if("LOW".equals(quality))
						thumbPrefix="";
					else
						thumbPrefix="thumb_";
					if("HIGH".equals(quality))
						thumbPrefix="";
					if("LOWHIGH".equals(quality))
						thumbPrefix="thumb_";
				}

				Context applicationContext = getActivity().getApplicationContext();

				String folder="PHOTOS_"+fileName;
				ASFFileHelper.ASFFile photoFile;

				ASFFileHelper.ASFFile photosFolder = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
				String fileName_ = thumbPrefix + photoName;
				photoFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName_);

				// Search order for "a.jpg" with an empty prefix is a.jpg and then thumb_a.jpg in
				// the spreadsheet's folder. With template search on, the same two names are then
				// tried in the template folder. With the thumb_ prefix, the order inside each
				// folder is reversed.
				if(ASFFileHelper.getUri(photoFile)==null) {
					if(thumbPrefix.equals("")) {
						fileName_ = "thumb_" + photoName;
						photoFile = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName_);
						if(ASFFileHelper.getUri(photoFile)==null) {
							photosFolder=photoFile=null;
							fileName_=null;
						}
					}
					else {
						photoFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), photoName);
						if(ASFFileHelper.getUri(photoFile)!=null)
							fileName_=photoName;
						else {
							photosFolder=photoFile=null;
							fileName_=null;
						}
					}

					// The template folder is only searched after both names failed in the
					// spreadsheet's own folder.
					if(fileName_ == null && AppConfig.getSearchPhotoInTemplate(root.getContext())) {
						folder="PHOTOS_"+AppConfig.getFichPlantilla(root.getContext());
						ASFFileHelper.ASFFile photosFolder_plantilla = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
						String templateFileName = thumbPrefix + photoName;
						ASFFileHelper.ASFFile templateFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), templateFileName);
						if(ASFFileHelper.getUri(templateFile)!=null) {
							photoFile = templateFile;
							photosFolder = photosFolder_plantilla;
							fileName_ = templateFileName;
						}
						else {
							if(thumbPrefix.equals("")) {
								templateFileName = "thumb_" + photoName;
								templateFile = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), templateFileName);
								if(ASFFileHelper.getUri(templateFile)!=null) {
									fileName_ = templateFileName;
									photoFile = templateFile;
									photosFolder = photosFolder_plantilla;
								}
							}
							else {
								templateFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), photoName);
								if(ASFFileHelper.getUri(templateFile)!=null) {
									fileName_=photoName;
									photoFile = templateFile;
									photosFolder = photosFolder_plantilla;
								}
							}
						}
					}
				}

				if(fileName_ != null) {
					// loadFile also receives the plain name, so the EXIF orientation is read from
					// the original even when a thumbnail is what is shown.
					Bitmap bitmap = loadFile(getContext(), photoFile, photosFolder, photoName);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else {
					if (showToastError) {
						toastErrorShort(R.string.error_loading_photo);
					}
					imageView.setVisibility(View.GONE);
					returnValue=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				imageView.setVisibility(View.GONE);
				returnValue=false;
			}
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		return returnValue;
	}


	/**
	 * Same search order as loadImageASF over storage paths. It also fails, with a long toast when
	 * asked, if external storage is unavailable or read-only.
	 */
	private boolean loadImageFile(ImageView imageView, String photoName, boolean showToastError, boolean loadOriginal) {
		boolean returnValue=true;
		if( photoName!=null && !photoName.trim().equals("") ) {
			if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
				try {
					String thumbPrefix="";
					if(!loadOriginal) {
						String quality = AppConfig.getSavePhotoQuality(root.getContext());
						if("LOW".equals(quality))
							thumbPrefix="";
						else
							thumbPrefix="thumb_";
						if("HIGH".equals(quality))
							thumbPrefix="";
						if("LOWHIGH".equals(quality))
							thumbPrefix="thumb_";
					}

					String folder="scanpet/PHOTOS_"+fileName;
					// photoName is rewritten to the name actually found, so loadFile reads both
					// the pixels and the EXIF data from that same file, unlike the ASF variant.
					if(ExternalStoragePublicData.fileExists(folder, thumbPrefix+photoName))
						photoName= thumbPrefix+photoName;
					else {
						String foundName;
						if(thumbPrefix.equals("")) {
							if(ExternalStoragePublicData.fileExists(folder, "thumb_"+photoName))
								foundName="thumb_"+photoName;
							else {
								folder=null;
								foundName=null;
							}
						}
						else {
							if(ExternalStoragePublicData.fileExists(folder, photoName))
								foundName=photoName;
							else {
								folder=null;
								foundName=null;
							}
						}
						if(foundName==null && AppConfig.getSearchPhotoInTemplate(root.getContext()) ) {
							String templateFolder="scanpet/PHOTOS_"+AppConfig.getFichPlantilla(root.getContext());
							if(ExternalStoragePublicData.fileExists(templateFolder, thumbPrefix+photoName)) {
								photoName=thumbPrefix+photoName;
								folder=templateFolder;
							}
							else {
								if(thumbPrefix.equals("")) {
									if(ExternalStoragePublicData.fileExists(templateFolder, "thumb_"+photoName)) {
										photoName="thumb_"+photoName;
										folder=templateFolder;
									}
									else
										photoName=null;
								}
								else {
									if(ExternalStoragePublicData.fileExists(templateFolder, photoName))
										folder=templateFolder;
									else
										photoName=null;
								}
							}
						}
						else
							photoName=foundName;
					}

					if(photoName != null) {
						Bitmap bitmap = loadFile(folder, photoName);
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					} else {
						if (showToastError) {
							toastErrorShort(R.string.error_loading_photo);
						}
						imageView.setVisibility(View.GONE);
						returnValue=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					imageView.setVisibility(View.GONE);
					returnValue=false;
				}
			} else {
				if( showToastError ) {
					toastError(R.string.error_loading_photo);
				}
				imageView.setVisibility(View.GONE);
				returnValue=false;
			}
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		return returnValue;
	}


	/**
	 * Decodes the document, reads EXIF from the file with the requested name (the original when a
	 * thumbnail was loaded), and rotates the bitmap by the angle the tag asks for. Orientation 6,
	 * for example, maps to 90 degrees, while mirrored values map to no rotation. Returns null when
	 * the file has no URI.
	 */
	private Bitmap loadFile(Context applicationContext, ASFFileHelper.ASFFile photoFile, ASFFileHelper.ASFFile photosFolder, String fileName) throws Exception {
		Bitmap b=null;
		if (ASFFileHelper.getUri(photoFile) == null) {
			b = null;
        } else {
			InputStream inputStream = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(photoFile));
			b = BitmapFactory.decodeStream(inputStream);
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// EXIF data is read from the file with the requested name, which may differ from the loaded one
			ASFFileHelper.ASFFile photoFileExif;
			// When the decoded file is a thumbnail, the orientation comes from the original in the
			// same folder, because rotatePhotoFile keeps the two tags equal.
			if (!photoFile.fileName.equals(fileName))
				photoFileExif = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName);
			else
				photoFileExif = photoFile;

			InputStream inputStream2 = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(photoFileExif));
			ExifInterface exif = new ExifInterface(inputStream2);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == 0) {
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}
			int degrees = 0;
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					degrees = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
			}
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}

			try {
				inputStream2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return b;
	}


	/**
	 * Same orientation handling as the ASF overload, with EXIF read from the same file that was
	 * decoded.
	 */
	private Bitmap loadFile(String folder, String fileName) throws Exception {
		Bitmap b=BitmapFactory.decodeFile(ExternalStoragePublicData.getFile(folder, fileName).getAbsolutePath());

		ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, fileName));
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		if(orientation==0)
			orientation = ExifInterface.ORIENTATION_NORMAL;
		int degrees = 0;
		switch(orientation){
			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees =  180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
		}
		if(degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),matrix, true);
		}
		return b;
	}

	
	/**
	 * Under ASF the work runs in crearFicheroCapturaImagenAsync and its outcome is not known yet,
	 * so true only means the task was started.
	 */
	protected boolean crearFicheroCapturaImagen() {
		if(ASFFileHelper.mustUseASF()) {
			return crearFicheroCapturaImagenASF();
		}
		else {
			return crearFicheroCapturaImagenOldFile();
		}
	}

	public boolean crearFicheroCapturaImagenASF() {
		// The task creates the capture document on a worker thread and then starts the camera
		// itself.
		new crearFicheroCapturaImagenAsync(this, getActivity().getApplicationContext()).execute();
		return true;
	}


	/**
	 * Names the capture after the current second and gets that document in the spreadsheet's
	 * PHOTOS_ folder through findOrCreateFile, then points both capture URIs at it. Two captures
	 * in the same second share one name. On any failure it clears the name and the URIs and
	 * returns null.
	 */
	protected ASFFileHelper.ASFFile crearFicheroCapturaImagenASFFile() {
		photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";

		Context applicationContext = getActivity().getApplicationContext();

		ASFFileHelper.ASFFile photo1ASFFile;
		String folder="PHOTOS_"+fileName;
		try {
			ASFFileHelper.ASFFile photosFolder = ASFFileHelper.createFolder(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext) , folder);
			try {
				photo1ASFFile = ASFFileHelper.findOrCreateFile(applicationContext, ASFFileHelper.getUri(photosFolder), photo_file_name);
			} catch (Exception e) {
				e.printStackTrace();
				toastErrorShort(R.string.error_saving_photo);
				photo_file_name=null;
				capturedImageUri=null;
				capturedImageUri_SDK_24=null;
				return null;
			}
		} catch (Exception e) {
			toastErrorShort(R.string.error_nodirectory);
			photo_file_name=null;
			capturedImageUri=null;
			capturedImageUri_SDK_24=null;
			return null;
		}

		capturedImageUri = photo1ASFFile.fileUri;
		capturedImageUri_SDK_24 = photo1ASFFile.fileUri;

		return photo1ASFFile;

	}


	/**
	 * Path version of the capture file setup. The file is created empty, after any older file with
	 * the same name is deleted, so the camera writes into a fresh file. It sets a file URI for
	 * reading back and a FileProvider URI for the camera. On failure it clears both URIs and the
	 * name and returns false.
	 */
	protected boolean crearFicheroCapturaImagenOldFile() {
		photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";
		// Creamos un archivo para guardar la imagen y especificamos el
		// directorio y el nombre que contendra dicho archivo

		if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
			String folder="scanpet/PHOTOS_"+fileName;
			File file=null;
			try {
				ExternalStoragePublicData.createDirectory(folder);
				try {
					file = new File(ExternalStoragePublicData.getFileName(folder, photo_file_name));

					// Si el archivo no existe lo creamos
					if (!file.exists()) {
						file.createNewFile();
					}
					else {
						file.delete();
						file.createNewFile();
					}

				} catch (Exception e) {
					e.printStackTrace();
					toastErrorShort(R.string.error_saving_photo);
					photo_file_name=null;
					capturedImageUri=null;
					capturedImageUri_SDK_24=null;
					return false;
				}
			} catch (Exception e) {
				toastErrorShort(R.string.error_nodirectory);
				photo_file_name=null;
				capturedImageUri=null;
				capturedImageUri_SDK_24=null;
				return false;
			}

			// capturedImageUri is read back by this class, while capturedImageUri_SDK_24 is the
			// URI given to the camera.
			capturedImageUri = Uri.fromFile(file);
			capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider",
					file);

		} else {
			toastError(R.string.error_saving_photo);
			photo_file_name=null;
			capturedImageUri=null;
			capturedImageUri_SDK_24=null;
			return false;
		}
		
		return true;
	}

	/**
	 * Decodes a smaller bitmap with inSampleSize 3. It is the fallback used when decoding at full
	 * size ran out of memory.
	 */
	public Bitmap readBitmap(Uri selectedimage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(selectedimage, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally{
			try {
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	/**
	 * The intent data is not used: the photo is read from capturedImageUri, where EXTRA_OUTPUT
	 * told the camera to write. An out-of-memory error retries with a downsampled decode. Any
	 * other error returns null, which onActivityResult treats as nothing to apply.
	 */
	protected String processImageFromCamera(Intent data) {
		Uri imageUri = capturedImageUri;
		if(imageUri==null)
			return null;
		
		Bitmap bm=null;
		try {
			bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
		}
		catch (OutOfMemoryError e) {
			// retry with a downsampled bitmap
			bm=readBitmap(imageUri);
		}
		catch (Exception e) {
			return null;
		}

		return grabarThumbBitmapAndDeleteOld(bm);
	}


	/**
	 * Writes a one-fifth-size JPEG thumbnail named thumb_ plus photo_file_name, deletes the
	 * previous file and its thumbnail, and returns the new name. Returns null on failure.
	 */
	private String grabarThumbBitmapAndDeleteOld(Bitmap bitmap)  {
		if(ASFFileHelper.mustUseASF()) {
			return grabarThumbBitmapAndDeleteOld_ASFFile(bitmap);
		}
		else {
			return grabarThumbBitmapAndDeleteOld_OldFile(bitmap);
		}
	}


	/**
	 * Under ASF the thumbnail is written through a file descriptor of a document in the PHOTOS_
	 * folder.
	 */
	private String grabarThumbBitmapAndDeleteOld_ASFFile(Bitmap bitmap) {
		Context applicationContext = getActivity().getApplicationContext();

		ASFFileHelper.ASFFile photo2ASFFile;
		ParcelFileDescriptor pfd = null;
		FileOutputStream fos = null;
		String folder="PHOTOS_"+fileName;
		ASFFileHelper.ASFFile photosFolder=null;
		try {
			photosFolder = ASFFileHelper.createFolder(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
		}
		catch(Exception e) {
			toastErrorShort(R.string.error_nodirectory);
			return null;
		}

		try {
			photo2ASFFile = ASFFileHelper.findOrCreateFile(applicationContext, ASFFileHelper.getUri(photosFolder), "thumb_" + photo_file_name);

			// "rwt" truncates the document, so an existing thumbnail is fully replaced.
			pfd = applicationContext.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(photo2ASFFile), "rwt");
			fos = new FileOutputStream(pfd.getFileDescriptor());

			// Each side is divided by 5 with integer division, so a 4000x3000 photo gives an
			// 800x600 thumbnail, stored at JPEG quality 75.
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5, false);

			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bitmap2.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			bos.flush();
			bos.close();

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
			} catch (IOException e1) {}
			try {
				if (pfd != null) pfd.close();
			} catch (IOException e1) {}
			toastErrorShort(R.string.error_saving_thumb_photo);
			return null;
		}

		// The old image is deleted only after the new thumbnail was written, so a failed capture
		// keeps the previous photo on storage.
		if(prevFile!=null && !prevFile.trim().equals("")) {
			// borrar imagenes anteriores
			try {
				ASFFileHelper.deleteFile(applicationContext, ASFFileHelper.getUri(photosFolder), prevFile);
			} catch (Exception e) {}
			try {
				ASFFileHelper.deleteFile(applicationContext, ASFFileHelper.getUri(photosFolder), "thumb_"+prevFile);
			} catch (Exception e) {}
		}

		return photo_file_name;

	}

	/**
	 * Path counterpart with the same size, quality and cleanup order. It fails with a toast when
	 * storage is unavailable or read-only.
	 */
	private String grabarThumbBitmapAndDeleteOld_OldFile(Bitmap bitmap) {
		if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
			
			String folder="scanpet/PHOTOS_"+fileName;
			try {
				ExternalStoragePublicData.createDirectory(folder);
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(ExternalStoragePublicData.getFileName(folder, "thumb_"+photo_file_name));
					Bitmap bitmap2=Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5, false);

					BufferedOutputStream bos = new BufferedOutputStream(fout);
					bitmap2.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					bos.flush();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (fout != null) fout.close();
					} catch (IOException e1) {}
					toastErrorShort(R.string.error_saving_thumb_photo);
					return null;
				}
			} catch (Exception e) {
				toastErrorShort(R.string.error_nodirectory);
				return null;
			}


			if(prevFile!=null && !prevFile.trim().equals("")) {
				// borrar imagenes anteriores
				try {
					ExternalStoragePublicData.deleteFile(folder, prevFile);
				} catch (Exception e) {}
				try {
					ExternalStoragePublicData.deleteFile(folder, "thumb_"+prevFile);
				} catch (Exception e) {}
			}


		} else {
			toastErrorShort(R.string.error_saving_photo);
			return null;
		}

		return photo_file_name;
	}


	/**
	 * The layout-inflater call fails when the fragment has no activity, which switches to a plain
	 * toast. The outer catch swallows a failed resource lookup, so showing a toast does not throw.
	 */
	private void toastErrorShort(int resId) {
		try {
			String toastMessage = getResources().getString(resId);
			try {
				getActivity().getLayoutInflater();
				ToastTools.showErrorToastShort(this.getActivity(), toastMessage);
			} catch (Exception e) {
				Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e){
		}
	}

  /**
   * Long error toast, with the same fallback to a plain toast.
   */
  private void toastError(int resourceId) {
    try {
      String mensaje = getResources().getString(resourceId);
      try {
        // throws when the fragment is detached, falling back to a plain toast
        getActivity().getLayoutInflater();
        ToastTools.showErrorToast(getActivity(), mensaje);
      } catch (Exception e) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {}
  }
  
  /**
   * Same as above for ready-made text. The plain-toast fallback has its own try.
   */
  private void toastError(String mensaje) {
    try {
      getActivity().getLayoutInflater();
      ToastTools.showErrorToast(getActivity(), mensaje);
    } catch (Exception e) {
      try {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
      } catch (Exception ee) {}
    }
  }
  
  /**
   * Success toasts follow the same pattern.
   */
  private void toastOK(int resourceId) {
    try {
      String mensaje = getResources().getString(resourceId);
      try {
        getActivity().getLayoutInflater();
        ToastTools.showOkToast(getActivity(), mensaje);
      } catch (Exception e) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {}
  }

  private void toastOK(String mensaje) {
    try {
      getActivity().getLayoutInflater();
      ToastTools.showOkToast(getActivity(), mensaje);
    } catch (Exception e) {
      try {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
      } catch (Exception ee) {}
    }
  }
  
  /**
   * A column without list values leaves the spinner without an adapter. The selection code in the
   * row builders then throws and falls back to the first entry.
   */
  private void setSpinnerValues(ColumnVO col, Spinner s) {
    if (col.listValues == null) return;
    ArrayAdapter<String> list = new ArrayAdapter<String>(
        getActivity(), android.R.layout.simple_spinner_item, col.listValues);
    list.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    s.setAdapter(list);
  }

  /**
   * Clears old error marks and checks the columns in order, stopping at the first failure, so only
   * one field shows an error at a time.
   */
  private boolean validation() {
    setErrorToNull();
    for (int i = 0; i < AppConfig.excelCols.size(); i++) {
      ColumnVO col = AppConfig.excelCols.get(i);
      if (validateColumn(col, i) == false) return false;
    }
    return true;
  }
  
  /**
   * Clears the error on whatever widget type was built for each column. Star ratings have no error
   * mark to clear.
   */
  private void setErrorToNull() {
    for (int i = 0; i < AppConfig.excelCols.size(); i++) {
      ColumnVO col = AppConfig.excelCols.get(i);
      String data_type = col.getData_type();
      if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_excellist)) ) {
        Button v = (Button)root.findViewById(i);
        v.setError(null);
        
      } else if (data_type.equals(getResources().getString(R.string.db_type_list))) {
        Spinner spinnerView = (Spinner)root.findViewById(i);
        try {
          TextView v = (TextView)spinnerView.getSelectedView();
          v.setError(null);
        } catch (Exception e) {}
        
      } else {
        if (data_type.equals(getResources().getString(R.string.db_type_checkbox))) {
          CheckBox v = (CheckBox)root.findViewById(i);
          v.setError(null);
        } else if (data_type.equals(getResources().getString(R.string.db_type_5stars))) {
          RatingBar v = (RatingBar)root.findViewById(i);
        } else {
          EditText v = (EditText)root.findViewById(i);
          v.setError(null);
        }
      }
    }
  }
  
  /**
   * A column without a type fails, and formula columns pass because they are computed. A required
   * column must be non-blank, except checkboxes and star ratings, which always hold a value. After
   * that, number columns must match the comma or the point pattern, and non-empty dates and times
   * must parse.
   */
  private boolean validateColumn(ColumnVO col, int position) {
    String data_type = col.getData_type();
    // A null needed flag means the column is optional.
    Boolean needed = (col.getNeeded()==null)?false:col.getNeeded();
    
    if (data_type == null) {
      return false;
    }
    if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
      return true;
    }
    
    //--- mandatory ---
    if (needed) {
      if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_excellist)) ) {
        Button v = (Button)root.findViewById(position);
        String s = v.getText().toString();
        if ((s == null) || (s.trim().equals(""))) {
          v.setError(getResources().getString(R.string.validation_required));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
        
      } else if (data_type.equals(getResources().getString(R.string.db_type_list))) {
        // For lists, the check reads the selected item's text. A spinner with nothing selected has
        // no view to check and passes.
        Spinner spinnerView = (Spinner)root.findViewById(position);
        TextView v = (TextView)spinnerView.getSelectedView();
        boolean empty = false;
        try {
          if (v != null) {
            String s = v.getText().toString();
            if ((s == null) || (s.trim().equals(""))) {
              v.setError(getResources().getString(R.string.validation_required));
              empty = true;
            }
          }
        } catch (Exception e) {}
        if (empty) {
          try {
            v.requestFocus();
          } catch (Exception e) {}
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
        
      } else {
        
        // Checkboxes and star ratings always hold a value, so they cannot be blank.
        if (data_type.equals(getResources().getString(R.string.db_type_checkbox))) {
          ;
        } else if (data_type.equals(getResources().getString(R.string.db_type_5stars))) {
          ;
        } else {
          EditText v = (EditText)root.findViewById(position);
          String s = v.getText().toString();
          if ((s == null) || (s.trim().equals(""))) {
            v.setError(getResources().getString(R.string.validation_required));
            try {
              v.requestFocus();
            } catch (Exception e) {}
            try {
              focusOnView(formContainer, v);
            } catch (Exception e) {}
            return false;
          }
        }
        
        
      }
    }
    
    //--- data_type ---
    if (data_type.equals(getResources().getString(R.string.db_type_number)) ||
        data_type.equals(getResources().getString(R.string.db_type_autoincrement)) ||
        data_type.equals(getResources().getString(R.string.db_type_autodecrement)) ) {
      EditText v = (EditText)root.findViewById(position);
      String s = v.getText().toString();
      // An empty field passes both patterns, so an optional number may be left blank. "1,5" passes
      // the comma pattern and "1.5" the point pattern, while "1,5.2" fails both.
      if (!(isNumberComma(s) || isNumberPoint(s))) {
        v.setError(getResources().getString(R.string.validation_notnumer_2));
        try {
          v.requestFocus();
        } catch (Exception e) {}
        return false;
      }
    }
    if (data_type.equals(getResources().getString(R.string.db_type_date)) ||
        col.getData_type().equals(getResources().getString(R.string.db_type_date_now))) {
      Button v = (Button)root.findViewById(position);
      String s = v.getText().toString();
      if ((s != null) && (!(s.trim().equals("")))) {
        if (!isDate(s)) {
          v.setError(getResources().getString(R.string.validation_default_type_date));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
      }
    }
    if (data_type.equals(getResources().getString(R.string.db_type_hour)) ||
        col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
      Button v = (Button)root.findViewById(position);
      String s = v.getText().toString();
      if ((s != null) && (!(s.trim().equals("")))) {
        if (!isTime(s)) {
          v.setError(getResources().getString(R.string.validation_default_type_time));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
      }
    }
      
    return true;
  }
  
  /**
   * Scrolls so the field comes into view. The ancestors' offsets are summed on a background thread
   * up to the scroll view, and the scroll then runs on the UI thread. With ancestor tops 40 and
   * 300, a view top of 10, a bottom of 70 and a height of 60, the target is (350+410)/2-60 = 320.
   */
  private final void focusOnView(final ScrollView scroll, final View view){
    new Thread(new Runnable() {
      public void run() {            
        try {
          int vTop = 0;
          int vBottom = 0;
          int tot = 0;
          
          // sum the offsets of the parents up to the scroll view
          View v = (View) view.getParent();
          // If the scroll view is not an ancestor, the walk ends in an exception, which is
          // printed.
          while ( ! ((v).equals(scroll)) ) {
            tot += v.getTop();
            v = (View) v.getParent();
          }
          
          vTop = view.getTop() + tot;
          vBottom = tot + view.getBottom();
          final int topInScrollView = vTop;
          final int bottomInScrollView = vBottom;
          scroll.post(new Runnable() {
            public void run() {
              final int height =  view.getHeight();
              scroll.smoothScrollTo(0, (topInScrollView + bottomInScrollView) / 2 - height);
              view.requestFocus();
            }
          });          
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }
  
  /**
   * Accepts 24-hour H:MM or HH:MM: "7:05" and "23:59" pass, while "24:00" and "7:5" fail. Blank
   * passes.
   */
  private boolean isTime(String valString) {
    if ((valString == null) || (valString.trim().equals(""))) return true;
    try {
      Pattern pattern = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]");
      Matcher m = pattern.matcher( valString );
      return m.matches();
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * A date is valid when the app's date format can parse it. Blank passes.
   */
  private boolean isDate(String valString) {
    if ((valString == null) || (valString.trim().equals(""))) return true;
    try {
      Calendar c = Calendar.getInstance();
      c.setTime(AppConfig.getDateFormat(getActivity()).parse(valString));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Accepts optional signs and a comma as decimal separator, such as "-12,5". Blank passes.
   */
  private boolean isNumberComma(String valString) {
    if ((valString == null) || (valString.equals(""))) return true;
    try {
      if (valString.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+")) return true;
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * Same rule with a point as separator, such as "-12.5".
   */
  private boolean isNumberPoint(String valString) {
    if ((valString == null) || (valString.equals(""))) return true;
    try {
      if (valString.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")) return true;
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * Accepts exactly the texts "0" to "5".
   */
  private boolean is5starsNumber(String valString) {
    if (valString.equals("0")) return true;
    if (valString.equals("1")) return true;
    if (valString.equals("2")) return true;
    if (valString.equals("3")) return true;
    if (valString.equals("4")) return true;
    if (valString.equals("5")) return true;
    return false;
  }

  /**
   * Compares the trimmed text, ignoring case, with the localized true and false strings.
   */
  private boolean isYesNo(String valString) {
    if (valString.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase())) return true;
    if (valString.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_false).toUpperCase())) return true; 
    return false;
  }
  
  //-- new template file ------------------------------------------------------------------------
  
  private void newItemSaveTemplateAskPassword() {
    
    // A password locks this action only when it is set, non-blank and enabled for adding template
    // rows. With no lock the save starts at once. Otherwise a dialog asks for a password, and any
    // one of the enabled passwords unlocks the action. Dismissing the dialog does nothing.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd1_addtemplatefile(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_addtemplatefile(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_addtemplatefile(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      newItemSaveTemplateAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      // The dialog has only an OK button, and a wrong entry just shows an error, so the user has
      // to tap save again to retry.
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              newItemSaveTemplateAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  /**
   * Same check using the add-row flags of the three passwords, before saving a new row.
   */
  private void newItemSaveFileAskPassword() {
    
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd1_additem(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_additem(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_additem(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      newItemSaveFileAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              newItemSaveFileAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  /**
   * Same check using the edit-row flags, before saving changes to an existing row.
   */
  private void editItemSaveAskPassword() {
    
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd1_edititem(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_edititem(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_edititem(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      editItemSaveAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              editItemSaveAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  /**
   * Returns false while the progress panel shows or while an unsaved photo change exists, the
   * latter with an error toast, and returns true otherwise. In external-scanner mode it also sets
   * result 10 and closes the form itself. A null progress panel means the view was never set up,
   * and true is returned.
   */
  @Override
  public boolean onBackPressed() {
    if (progressBar == null) return true;
    if (progressBar.getVisibility() == View.VISIBLE) return false;
    
    if (fotoChanged) {
      toastError(R.string.error_must_save_item);
      return false;
    }

    if (AppConfig.getModoCompatibilidad(getActivity()).equals(getResources().getString(R.string.ExternalScanner))) {
      getActivity().setResult(10);
      finishThis();
    }
    return true;
  }

  /**
   * Help is not shown while a save is running.
   */
  @Override
  public void showHelp() {
    if (progressBar.getVisibility() == View.VISIBLE) return;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    CustomDialogHelp.newInstance(R.id.content_frame,
            getResources().getString(R.string.help_pet),R.layout.itemform_help)
    .show(ft, "DIALOG_HELP");
  }

  /**
   * Only a confirmed photo-delete dialog acts; cancelling keeps the file.
   */
  @Override
  public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    if ((tag.equals("DIALOG_DELETE_PHOTO")) && (cancelled == false)) {
      borrarFicheroAction(pendingFileName);       
    }
  }

    /**
     * Applies the results of launches started by the listeners. A successful photo, gallery pick
     * or drawing updates the remembered name field, its rowData entry and its picture. Other
     * result codes copy AppConfig.barcode into a field. Every failure is printed and the form
     * stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            String imageURI = null;

            // Under ASF the capture document exists before the camera starts, so a cancelled
            // capture deletes that empty document.
            if (resultCode == Activity.RESULT_CANCELED && requestCode == 301 && ASFFileHelper.mustUseASF()) {
                // borramos la URI si se ha cancelado el intent
                try {
                    DocumentsContract.deleteDocument(getContext().getContentResolver(),
                            capturedImageUri_SDK_24);
                } catch (FileNotFoundException fEx) {
                    fEx.printStackTrace();
                }
            }

            if (resultCode == Activity.RESULT_OK) {

                boolean fileAlreadySaved = false;

                if (requestCode == 101) {
                    Uri selectedImage = data.getData();
                    imageURI = processImageFromGallery(selectedImage);
                }

                if (requestCode == 301) {
                    imageURI = processImageFromCamera(data);
                }


                if (requestCode == 401) {
                    Bundle extras = data.getExtras();
                    imageURI = extras.getString("photo_file");
                    // The drawing screen has already written its files, so the quality handling
                    // below is skipped and the picture is loaded by its own name.
                    fileAlreadySaved = true;
                }

                if (requestCode == 301 || requestCode == 101 || requestCode == 401) {

                    // A failed capture or copy leaves the field and the pending references
                    // untouched.
                    if (imageURI == null) {
                        return;
                    }

                    // Quality decides which files stay. HIGH deletes the thumbnail. LOW deletes
                    // the original and stores the thumbnail name, so "x.jpg" becomes
                    // "thumb_x.jpg". Any other setting keeps both files.
                    if (requestCode == 301 || requestCode == 101) {

                        // en el caso de 401, el fichero ha sido ya grabado (thumb y normal, si procede)
                        String savePhotoQuality = AppConfig.getSavePhotoQuality(root.getContext());
                        if ("HIGH".equals(savePhotoQuality)) {
                            // borramos la miniatura
                            deletePhotoFile("thumb_" + imageURI);
                        }
                        if ("LOW".equals(savePhotoQuality)) {
                            // borramos la imagen
                            deletePhotoFile(imageURI);
                            // rellenamos con el nombre de la miniatura
                            imageURI = "thumb_" + imageURI;
                        }
                    }

                    if (imageEditText != null) {
                        // The field id is the column index, so this keeps the row data in step
                        // with the field.
                        AppConfig.rowData.set(imageEditText.getId(), imageURI);

                        imageEditText.setText("" + imageURI);
                        // referencia ya no valida
                        imageEditText = null;
                    }
                    if (imageView != null) {
                        // cargamos la imagen en el control ImageView
                        loadImage(imageView, imageURI, true, fileAlreadySaved);
                        // referencia ya no valida
                        imageView = null;
                    }

                    imageId = -1;

                    // indicamos que se ha producido un cambio de foto
                    fotoChanged = true;

                }
            } else {
                // RESULT_OK is -1 and cancel is 0, so these custom codes land here. -99 writes
                // AppConfig.barcode into the button at AppConfig.id, and -88 writes it into the
                // EditText at that id.
                if (resultCode == -99 && AppConfig.id >= 0) {
                    Button barButton = (Button) root.findViewById(AppConfig.id);
                    barButton.setText(AppConfig.barcode);
                }

                if (resultCode == -88 && AppConfig.id >= 0) {
                    EditText barEdit = (EditText) root.findViewById(AppConfig.id);
                    barEdit.setText(AppConfig.barcode);
                }

                // Any positive code is taken as a scan result for the remembered barcode field. If
                // writing into rowData fails, the column list is rebuilt and the write is retried
                // once.
                if (resultCode > 0) {
                    if (barCodeButton != null) {
                        try {
                            AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                        } catch (Exception e) {
                            AppConfig.createExcelCols(getActivity().getApplicationContext());
                            try {
                                AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        try {
                            barCodeButton.setText("" + AppConfig.barcode);
                            // referencia ya no valida
                            barCodeButton = null;
                            barCodeButtonId = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishThis();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the full image through a read-only descriptor, which is closed after decoding.
     */
    private Bitmap getBitmapFromUri(Uri contentUri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(contentUri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Asks the media provider for the file path behind a URI and returns null when the query has
     * no row. When the query throws, it falls back to the URI's own path, or "" when the URI is
     * null.
     */
    public String getPath(Uri uri) {
        Cursor cursor = null;
        String res = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
            return res;
        } catch (Exception e) {
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        if (uri == null)
            return "";

        return uri.getPath();
    }

    // processImageFromGallery process the image selected from the Gallery
    // In return, returns new filename
    private String processImageFromGallery(Uri selectedImage) {
        // Copies the picked image into a new capture file in the spreadsheet's photo folder and
        // makes its thumbnail. Returns the new name, or null after an error toast.
        String imageURI;

        // Under ASF the content is copied with the resolver, and the copy is decoded to make the
        // thumbnail.
        if (ASFFileHelper.mustUseASF()) {
            try {
                ASFFileHelper.ASFFile newImagePath = crearFicheroCapturaImagenASFFile();

                // copy file to internal storage
                ASFFileHelper.copyFile(getContext(), selectedImage, ASFFileHelper.getUri(newImagePath));

                InputStream ims = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(newImagePath));
                Bitmap bm = BitmapFactory.decodeStream(ims);
                ims.close();

                imageURI = grabarThumbBitmapAndDeleteOld(bm);
            } catch (Exception e) {
                e.printStackTrace();
                toastErrorShort(R.string.error_saving_photo);
                return null;
            }
        } else {
            // Outside ASF a filesystem path is looked up first and turned into a file URI for
            // getBitmapFromUri.
            String s = getPath(selectedImage);
            String p = selectedImage.getPath();
            if (s == null) {
                s = p;
            }

            if (!s.startsWith("file:")) {
                s = "file://" + s;
            }

            File fichOrigen = new File(s);
            Uri img = Uri.parse(fichOrigen.toString());
            try {
                Bitmap bm = getBitmapFromUri(img);

                // The capture file is created only after the source decoded, and the original
                // bytes are then copied unchanged.
                if (this.crearFicheroCapturaImagenOldFile()) {
                    FileOutputStream dest = null;
                    FileInputStream orig = null;
                    try {
                        File fichDestino = new File(this.capturedImageUri.getPath());
                        dest = new FileOutputStream(fichDestino);

                        File fichOrig = new File(img.getPath());
                        orig = new FileInputStream(fichOrig);

                        copyStream(orig, dest);

                        dest.flush();
                        dest.close();
                        orig.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (dest != null) dest.close();
                        } catch (IOException e1) {}
                        try {
                            if (orig != null) orig.close();
                        } catch (IOException e1) {}
                        toastErrorShort(R.string.error_saving_photo);
                        return null;
                    }

                    imageURI = grabarThumbBitmapAndDeleteOld(bm);
                } else {
                    toastErrorShort(
                            R.string.error_saving_photo);
                    return null;
                }
            } catch (Exception e) {
                try {
                    InputStream ims = getActivity().getContentResolver().openInputStream(selectedImage);

                    // If the capture file cannot be created, this stays null and opening it below
                    // throws, which ends in the error toast.
                    File fichDestino = null;

                    if (this.crearFicheroCapturaImagenOldFile()) {

                        fichDestino = new File(this.capturedImageUri.getPath());

                        OutputStream out = new FileOutputStream(fichDestino);

                        copyStream(ims, out);

                        out.flush();
                        out.close();
                    }
                    ims.close();

                    InputStream imsTo = new FileInputStream(fichDestino);

                    Bitmap bm = BitmapFactory.decodeStream(imsTo);
                    imsTo.close();
                    imageURI = grabarThumbBitmapAndDeleteOld(bm);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    toastErrorShort(R.string.error_saving_photo);
                    return null;
                }
            }

        }
        return imageURI;
    }

    /**
     * Copies in 1 KB chunks until end of stream. Closing both streams is left to the caller.
     */
    public void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    // editItemSaveAction
    private void editItemSaveAction() {
        // Validates, takes the widget values, locks the form and hands the row to the edit worker.
        // The result arrives in onPostExecute with the edit tag.
        if (validation()) {

            ArrayList<String> data = getForm(false);

            lockUI();
            editItemSaveFragment.saveToFile(this.getActivity().getApplicationContext(), fileName, data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    // newItemSaveFileAction
    private void newItemSaveFileAction() {
        // Same flow with the new-row worker, saving into fileName. It is also the second step
        // after a template save.
        if (validation()) {

            ArrayList<String> data = getForm(false);

            lockUI();
            newItemSaveFileFragment.saveToFile(this.getActivity().getApplicationContext(), fileName, data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    // newItemSaveTemplateAction
    private void newItemSaveTemplateAction() {
        // Saves the row into the template file first, with list values taken from the spinners. On
        // success onPostExecute calls newItemSaveFileAction, so the row is validated again and
        // then added to the spreadsheet.
        if (validation()) {

            ArrayList<String> data = getForm(true);

            lockUI();
            newItemSaveTemplateFragment.saveToFile(this.getActivity().getApplicationContext(), AppConfig.getFichPlantilla(getActivity()), data, AppConfig.excelCols, posicion, mode, false);
        }
    }

    /**
     * Routes worker results by tag. A non-zero retCode shows an error and leaves the form open.
     * Success on a row save sets result 10, shows the barcode in a toast when one is known, and
     * closes the form.
     */
    @Override
    // SaveExcelFileCallbacks
    public void onPostExecute(String tag, boolean result, Integer retCode) {
        if ((tag != null) && (tag.equals("FRAGMENT_editItemSaveAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0))
                    toastError(
                            R.string.error_nosave_output
                    );
            else {
                getActivity().setResult(10);
                if (result) {
                    if (barcodeRead != null) {
                        if (!AppConfig.getAdditiveMode(getActivity())) {
                            toastOK(String.format(getResources().getString(R.string.item_saved_ok), barcodeRead));
                        } else { // modo aditivo
                            toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                        }
                    }
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_newItemSaveFileAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0))
                    toastError(
                            R.string.error_nosave_output
                    );
            else {
                // si se añade un registro a la plantilla hay que aumentar el contador en 1
                if ((mode == 1) &&
                    (AppConfig.getFichPlantilla(getActivity()).equals(fileName))) {

                    // Adding a row to the template itself in mode 1 increments the stored end-row
                    // value, which is kept as text: "12" becomes "13".
                    int movfila = new Integer(AppConfig.getFilaFin(getActivity())).intValue();
                    AppConfig.setFilaFin(getActivity(), new Integer(movfila + 1).toString());
                }
                getActivity().setResult(10);
                if (result) {
                    if (barcodeRead != null) {
                        toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                    }
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_newItemSaveTemplateAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0)) {
                toastError(R.string.error_nosave_template);
            } else {
                // A successful template save continues with the file save.
                newItemSaveFileAction();
            }
        }
        if ((tag != null) && (tag.equals("FRAGMENT_rotatePhotoAsyncTask"))) {
            if ((retCode != null) && (retCode.intValue() != 0)) {
                toastError(R.string.error_loading_photo);
            }
        }
    }

    /**
     * Returns one text per column, in column order. List values depend on the path: the shown
     * selection for the template; the column default when adding in mode 0 with every edit option
     * off; when editing with edit-after-scan off outside mode 1, the default in additive mode 0
     * and the stored value otherwise; the shown selection in all other cases. Other widgets are
     * read as saveRow reads them.
     */
    private ArrayList<String> getForm(boolean forTemplate) {
        ArrayList<String> data = new ArrayList<>();
        String txt;

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            ColumnVO colVO = AppConfig.excelCols.get(i);

            if (colVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(i);
                try {
                    txt = "";
                    if (editMode == 0) {
                        if (forTemplate) {
                            txt = ((TextView) sp.getSelectedView()).getText().toString();
                        } else {
                            if (!AppConfig.getEditarTrasScan(getActivity()) && mode != 1 && !AppConfig.getEditOnlyIfNew(getActivity()))
                                // modo preguntar NO, barcode no encontrado
                                txt = colVO.getDefault_value();
                            else
                                txt = ((TextView) sp.getSelectedView()).getText().toString();
                        }
                    } else {
                        // Outside mode 1, with edit-after-scan off, the user never saw the list,
                        // so the spinner is not read.
                        if (!AppConfig.getEditarTrasScan(getActivity()) && mode != 1) {
                            if (AppConfig.getAdditiveMode(getActivity()) && (mode == 0)) {
                                txt = colVO.getDefault_value();
                            } else {
                                txt = AppConfig.rowData.get(i);
                            }
                        } else {
                            txt = ((TextView) sp.getSelectedView()).getText().toString();
                        }
                    }
                } catch (Exception e) {
                    txt = "";
                }

            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
                    colVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button) root.findViewById(i);
                txt = bt.getText().toString();
            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
                CheckBox cb = (CheckBox) root.findViewById(i);
                txt = cb.isChecked() ? getResources().getString(R.string.checkbox_true) : getResources().getString(R.string.checkbox_false);
            } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                RatingBar rb = (RatingBar) root.findViewById(i);
                Float rating = new Float(rb.getRating());
                int ratingInt = rating.intValue();
                txt = "" + ratingInt;
            } else {
                EditText et = (EditText) root.findViewById(i);
                txt = et.getText().toString();
            }
            data.add(txt);

        }

        return data;
    }

    /**
     * Reads all numeric inputs once, then evaluates each formula column. A failing formula is
     * printed and leaves its field as it was, without stopping the others.
     */
    private void calculateFormulas() {
        ArrayList<String> valuesToCalculate = getValuesOfNumericFields();
        // calculate expressions
        for (int i = 0, size = formulaColumns.size(); i < size; i++) {
            ColumnVO formulaCol = formulaColumns.get(i);
            try {
                calculateFormulaField(formulaCol, valuesToCalculate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values come out in numericColumns order, the index calculateFormulaField uses. Each widget
     * is found by order_column, which equals its view id. Blank or unreadable fields count as "0".
     */
    private ArrayList<String> getValuesOfNumericFields() {
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0, size = numericColumns.size(); i < size; i++) {
            ColumnVO colVO = numericColumns.get(i);
            int colOrden = colVO.getOrder_column();

            String txt = null;
            try {
                if (colVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                    RatingBar rb = (RatingBar) root.findViewById(colOrden);
                    Float rating = new Float(rb.getRating());
                    int ratingInt = rating.intValue();
                    txt = "" + ratingInt;
                } else {
                    EditText et = (EditText) root.findViewById(colOrden);
                    txt = et.getText().toString();
                }
            } catch (Exception e) {

            }
            if (txt == null || txt.trim().equals("")) {
                txt = "0";
            }
            data.add(txt.trim());
        }

        return data;
    }

    /**
     * Evaluates the formula stored in the column's default value, with each numeric column's excel
     * name as a variable. With A="3", B="2,5" and formula "A*B", B becomes 2.5 and the result is
     * 7.5. A result of "8.0" is shown as "8". Unparsable inputs count as 0.
     */
    private void calculateFormulaField(ColumnVO formulaCol, ArrayList<String> dataToCalculate) {
        int formulaColId = formulaCol.getOrder_column();

        EditText targetET = (EditText) root.findViewById(formulaColId);

        if (targetET == null) {
            return;
        }

        String expression = formulaCol.getDefault_value();

        // A name that is not among the declared variables makes build throw here, outside the try
        // below. calculateFormulas then catches it, and the field keeps its old text.
        Expression e = new ExpressionBuilder(expression)
                .variables(numericVarsSet)
                .build();

        // add values of numeric text field (as variables)
        for (int i = 0, size = numericColumns.size(); i < size; i++) {
            ColumnVO colVO = numericColumns.get(i);
            String columExcel = colVO.getExcel_col();

            double d = 0;
            String v = dataToCalculate.get(i);
            try {
                d = Double.parseDouble(v.replace(",", "."));     // not affected by locale
            } catch (NumberFormatException nfe) {
            }
            e.setVariable(columExcel, d);
        }
        // number formating
        try {
            // AppConfig.formatValue decides how the number looks. Evaluation errors, such as
            // division by zero, show the unknown-error text between # signs.
            String result = AppConfig.formatValue(e.evaluate(), getActivity());

            // not show decimal part if == 0
            if (result.endsWith(".0")) {
                if (result.length() > 2)
                    result = result.substring(0, result.length() - 2);
            }
            targetET.setText(result);
        } catch (Exception exx) {
            exx.printStackTrace();
            targetET.setText("#" + getResources().getString(R.string.unkown_error) + "#");
        }
    }

    private void askPermissions() {

        PermissionsHelper.askAccessFineLocationPermission(this);

    }

    /**
     * Request code 12 is handled here: when the permission is granted, the permission dialog state
     * is reset and GPS starts. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 12: {
                if (PermissionsHelper.verifyPermissions(grantResults)) {
                    PermissionsHelper.resetIsAndroiddialogShowing();

                    // Permission granted
                    GPSToolsV4.gpsInit(getActivity(), getActivity().getApplication().getApplicationContext());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static class ErrorCodeContainer {
        boolean errCode;
    }

    /**
     * Creates the capture document off the UI thread. Only if that worked does it start the camera
     * on the UI thread, with EXTRA_OUTPUT pointing at the document and request code 301, so the
     * result reaches onActivityResult like a path-based capture. The fragment is held weakly.
     */
    private static class crearFicheroCapturaImagenAsync extends ItemFormAsyncTaskBase {

        public final static String FRAGMENT_ID = "FRAGMENT_crearFicheroCapturaImagen";

        public final static int RETCODE_OK = 0;
        public final static int RETCODE_ERROR_UNKOWN = -1;

        public final static String PAR_RETCODE = "PAR_RETCODE";

        // Weak reference to the Fragment to stop memory leaks
        private WeakReference<ItemFormFragment> frag;
        private Context appContext;

        // returned params
        private int retCode;

        crearFicheroCapturaImagenAsync(ItemFormFragment _frag, Context ctx) {
            super(_frag);

            this.frag = new WeakReference<>(_frag);
            this.appContext = ctx;
            this.retCode = RETCODE_ERROR_UNKOWN;
        }

        @Override
        protected Bundle getReturnArguments() {
            Bundle retArgs = new Bundle();

            retArgs.putInt(PAR_RETCODE, this.retCode);

            return retArgs;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                boolean errorSaving = false;
                int result;

                // Runs crearFicheroCapturaImagenASFFile on the worker thread; it sets the capture
                // URIs that the Runnable below reads.
                ASFFileHelper.ASFFile fichIM = getFragment().crearFicheroCapturaImagenASFFile();
                if (fichIM == null) {
                    errorSaving = true;
                }

                if (!errorSaving)
                {

                    // The camera is started from the UI thread after the document exists, so
                    // EXTRA_OUTPUT already points at a real file.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // grabamos sobre el fichero creado por mi
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFragment().capturedImageUri_SDK_24);
                                getFragment().startActivityForResult(cameraIntent, 301);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // OK is returned as soon as the launch is queued. A failure while starting the
                    // camera is only printed.
                    result = RETCODE_OK;
                } else {
                    result = RETCODE_ERROR_UNKOWN;
                }

                return result;
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return RETCODE_ERROR_UNKOWN;
            }

        }
    }
}
