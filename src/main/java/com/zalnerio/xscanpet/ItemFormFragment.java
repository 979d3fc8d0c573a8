package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.v4.GPSToolsV4;
import com.shamanland.fab.FloatingActionButton;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Set;

public class ItemFormFragment extends MenuOptionFragment
		implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
	// Used for intents request codes
	private static final int SELECT_SINGLE_PICTURE = 101;
	private static final int SELECT_MULTIPLE_PICTURE = 201;
	private static final int TAKE_PICTURE = 301;
	private static final int NEW_DRAW = 401;
	private static final int EDIT_DRAW = 501;
	/**
	 * Tag of this fragment
	 */
	public static String FRAGMENT_TAG = "ItemFormFragment";
	private static final String FRAGMENT_newItemSaveTemplateAsyncTask = "FRAGMENT_newItemSaveTemplateAsyncTask";
	private static final String FRAGMENT_newItemSaveFileAsyncTask = "FRAGMENT_newItemSaveFileAsyncTask";
	private static final String FRAGMENT_editItemSaveAsyncTask = "FRAGMENT_editItemSaveAsyncTask";
	private static final String FRAGMENT_rotatePhotoAsyncTask = "FRAGMENT_rotatePhotoAsyncTask";
	View root;
	private String fileName;
	private int mode;
	private int callType;
	private String barcodeRead;
	private int editMode; //0: add, otherwise edit
	private boolean hayFormulas;
	private ArrayList<ColumnVO> numericColumns;
	private ArrayList<ColumnVO> formulaColumns;
	private Set<String> numericVarsSet;
	String pendingFileName;
	/**
	 * While true, the cancel button refuses to leave the form.
	 */
	boolean fotoChanged;
	private boolean mustBeep;

	FloatingActionButton editItemSaveButton, editItemCancelButton;
	private EditExcelItemAsyncSave editItemSaveFragment;

/**Botón de pantalla ITEM FORM VIEW**/
// Template *****************************************************************************

	private static final View.OnClickListener newItemSaveTemplateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Recuperamos en valor del service a través de la actividad
			ItemFormFragment context = (ItemFormFragment) ((Activity)v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			// The listeners are static and hold no fragment. Each click looks up the fragment in
			// content_frame and is ignored when none is attached.
			if (context == null) {
				return;
			}
			context.newItemSaveTemplateAskPassword();
		}
	};
	TableLayout newItemButtonsContainer;
	Button newItemSaveTemplate, newItemSaveFile;
	private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;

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
			// editMode 0 means a new item, so the save button takes the new-file path. Any other
			// value saves an edit.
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
			// Leaving is refused while a photo change is unsaved.
			if (context.fotoChanged) {
				context.toastError(R.string.error_must_save_item);
				return;
			}
			if (AppConfig.getModoCompatibilidad(context.getActivity())
					.equals(context.getResources().getString(R.string.ExternalScanner))) {
				// In external-scanner mode, result code 10 is set before the activity finishes.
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

	int imageId; //*****editText para ver el nombre del fichero
	/**
	 * The current photo field is tracked in imageId, imageEditText and imageView. Listeners set
	 * these before launching a picker or camera, and clear them on preview or on an empty delete.
	 */
	int posicion;
	EditText imageEditText;//**Concuerda con editText para ver el nombre del fichero*****
	Uri capturedImageUri_SDK_24;
	ImageView imageView;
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
			// The field's views share one base id, that of the EditText holding the file name.
			// Each button adds a fixed offset: take photo and new drawing +700, gallery +800,
			// rotate +900, delete +500, and the ImageView +400. For example, EditText 12 gives
			// take-photo button 712 and ImageView 412.
			context.imageId = v.getId() - 700; //Restamos 700 porq click tiene foto+700
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			context.prevFile = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

			//ASFiles.
			if(ASFFileHelper.mustUseASF()){
				context.crearFicheroCapturaImagen();
			} else {

				// Stop if the capture file could not be created, so the camera is never opened
				// without an output Uri.
				if (!context.crearFicheroCapturaImagen()) { //Creo el fichero donde guardar la foto
					return;
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to this Uri instead of
				// returning a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, context.capturedImageUri_SDK_24);
				context.startActivityForResult(intent, TAKE_PICTURE);
			}
		}
	};

	private EditText barCodeButton;
	int barCodeButtonId;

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
			// The scan button id is the target field id + 300. The field is kept so the scan
			// result can be written into it.
			context.barCodeButtonId = v.getId()-300;//**Id es tag+300
			context.barCodeButton=context.getActivity().findViewById(context.barCodeButtonId); //Guardamos el campo actual
			// open barcode scanner
			Intent intent = AppConfig.getCaptureActivityIntent(context.getActivity());
			intent.putExtra("action", 6);
			// The scanner, the Excel list and the calculator all use request code 0. The code
			// alone cannot tell their results apart.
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
			// The clicked button's id is kept, so the dialog result knows which field to fill.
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
			final int i = v.getId();//id de tag
			// This button id is itself the column key in AppConfig.excelCols, with no offset. It
			// is sent back as action1.
			intent.putExtra("action", AppConfig.excelCols.get(i).getId_list().intValue());
			intent.putExtra("action1", i);
			// NO_HISTORY keeps the list activity off the back stack once it is left.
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
			// A reading of exactly 0,0 is treated as no GPS fix, and the button keeps its text.
			if (GPSToolsV4.getLongitude() == 0 && GPSToolsV4.getLatitude() == 0)
				context.toastErrorShort(R.string.nogps);
			else {
				Button colEditText = (Button) v;
				colEditText.setText(Location.convert(GPSToolsV4.getLatitude(), Location.FORMAT_DEGREES));
				try {
					colEditText.requestFocusFromTouch();
				} catch (Exception e) {
				}
			}
		}
	};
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
				// This button sits 200 above the coordinate field it fills. For example, a click
				// on 250 writes into button 50.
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
				// This button sits 200 above the coordinate field it fills, as in the latitude
				// variant.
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
			final int id = v.getId() - 700;
			EditText colEditText = context.getActivity().findViewById(id);

			String value = colEditText.getText().toString();
			// An empty field counts as 0, so a click on a blank field gives 1.
			if (value == null || value.trim().equals(""))
				value = "0";
			// Integer.parseInt fails on decimals and on values beyond int range, for example
			// "3000000000". Those go through BigDecimal instead.
			try { //Suponemos entero y si da error tratamos como decimal
				int i = Integer.parseInt(value);
				colEditText.setText("" + (i + 1));
			} catch (Exception e) {
				try {
					String withPoint = value.replace(',', '.');
					// BigDecimal keeps the scale, so "1.50" becomes "2.50". A comma is read as the
					// decimal point, so "2,5" is computed as "3.5".
					String spoint = new BigDecimal(value.replace(',', '.')).add(new BigDecimal(1)).toString();
					// If the input had no comma, the result keeps its point. Otherwise the point
					// goes back to a comma, so "2,5" shows as "3,5".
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
			// The decrement button id is the EditText id + 900. Parsing and comma handling are the
			// same as for increment, for example "2,5" becomes "1,5".
			final int id = v.getId() - 900;
			EditText colEditText = context.getActivity().findViewById(id);

			String value = colEditText.getText().toString();
			// An empty field counts as 0, so a click on a blank field gives -1.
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
			// The calculator button id is the field id + 1000. The field's current value, or "0"
			// when blank, is the starting value.
			final int id = v.getId() - 1000;
			String value = ((EditText) context.getActivity().findViewById(id)).getText().toString();
			String initialValue = (value == null || value.trim().equals("")) ? "0" : value;
			Intent intent = new Intent(context.getActivity(), CalculatorActivity.class);
			ColumnVO column = AppConfig.excelCols.get(id);
			intent.putExtra("action", initialValue);
			// The field id travels as action1, so the result can be written back to the same
			// field.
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
			// The preview click target has id EditText + 400, the same offset as the ImageView.
			final int id = v.getId() - 400;
			context.imageEditText = (EditText) context.getActivity().findViewById(id);
			final String fileName = context.imageEditText.getText().toString();

			photoPreview((Activity) v.getContext(), context, fileName);
			// After the preview, -1 and null mark that no photo field is selected.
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
			// The rotate button id is the EditText id + 900.
			context.imageId = v.getId() - 900; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			String fileName = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);
			// Photos are rotated with false and drawings with true. Both are given the field's
			// ImageView to refresh.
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
			// The new-drawing button uses the same +700 offset as the take-photo button.
			context.imageId = v.getId() - 700; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = (EditText) context.getActivity().findViewById(context.imageId);
			context.prevFile = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

				Intent intent = new Intent(context.getActivity(), FreeDrawActivity.class);
				// The drawing activity gets this fragment's file name and the field's previous
				// file, if any.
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

			// For an empty file name only the current selection is cleared. No file is touched.
			context.imageId = v.getId() - 500; //Restamos 500 porq click tiene foto+500
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			String photoFileName = context.imageEditText.getText().toString();
			context.imageView = context.getActivity().findViewById(context.imageId + 400);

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
			// The gallery button id is the EditText id + 800.
			context.imageId = v.getId() - 800; //Id del editText; el ImageView es ese id más 400
			context.imageEditText = context.getActivity().findViewById(context.imageId);
			context.imageView = context.getActivity().findViewById(context.imageId + 400);
			// The previous file name is kept before the picker opens, so the result can tell
			// whether the field already held a photo.
			context.prevFile = context.imageEditText.getText().toString();

			Intent intent = new Intent();
			// Filtrar por tipo de dato
			intent.setType("image/*");

			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Crear un chooser para que el usuario seleccione la app
			context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.photo_add)), SELECT_SINGLE_PICTURE);
		}
	};

	private String p_pfile;
	private ImageView p_myImage;
	private boolean p_isDraw;

	ScrollView formContainer;
	private LinearLayout progressBar;
	private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
}
