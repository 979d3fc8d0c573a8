package com.zalnerio.xscanpet;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.database.ColumnVO;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment that builds an editable form for one data row. Each column becomes a labelled widget in
 * a TableLayout, filled from AppConfig.rowData.
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,
		AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

	/**
	 * True when the form contains formula columns. Only then are number fields and rating bars
	 * given the change listeners below.
	 */
	private boolean hayFormulas;

	/**
	 * Mode 0 applies each column's editable flag and fills "now", timestamp, user and device
	 * values. Mode 1 shows stored values as they are. Other values leave widgets editable and skip
	 * the mode 0 filling.
	 */
	private int mode;

	/**
	 * Attached to numeric fields only when hayFormulas is true.
	 */
	TextWatcher textWatcher;

	/**
	 * Attached to rating bars only when hayFormulas is true.
	 */
	RatingBar.OnRatingBarChangeListener ratBarListener;

	/**
	 * Appends the rows for one column to layout. The main widget's id is the bare column index;
	 * helper buttons use column plus a fixed offset. The last row built is added at the end of the
	 * method, so every branch must leave its final row in "row".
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

		// For long text and 5-star columns the label gets a row of its own, spanning both table
		// columns. The widget then goes on a fresh row below it.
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

		// In mode 0 a null editable flag counts as read-only in every branch below.
		if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_list))) {

			Spinner spinner = new Spinner(getActivity());
			spinner.setId(column);

			setSpinnerValues(columnDefinitionVO, spinner);
			if (mode == 0) {
				if (columnDefinitionVO.getEditable() != null
						&& columnDefinitionVO.getEditable()) {
					spinner.setFocusable(true);
					spinner.setClickable(true);
				} else {
					// If the background cannot be applied, the widget keeps its default look; the
					// read-only state still comes from the focus and click flags.
					try {
						spinner.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					spinner.setFocusable(false);
					spinner.setClickable(false);
				}
			}
			// A null or blank stored value leaves the spinner on its default entry.
			if (AppConfig.rowData.get(column) != null
					&& !AppConfig.rowData.get(column).trim().equals("")) {
				// If the adapter lookup or selection throws, the first entry is selected instead.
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
						// Date types open the date picker; the hour types open the time picker.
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
				// Outside mode 0 the picker is attached whatever the editable flag says.
				if (columnDefinitionVO.getData_type().equals(
						getResources().getString(R.string.db_type_date))
						|| columnDefinitionVO.getData_type().equals(
								getResources().getString(R.string.db_type_date_now))) {
					button.setOnClickListener(dateButtonListener);
				} else {
					button.setOnClickListener(timeButtonListener);
				}
			}
			button.setText(AppConfig.rowData.get(column));

			// In mode 0 the "now" types overwrite the stored value with the current date or time.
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
					// Hour and minute are padded and joined with ":", e.g. 9 and 5 give "09:05" if
					// pad zero-fills to two digits.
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
				// The value button gets its listener even when read-only; the clickable flag set
				// at the end of this branch stops it from firing.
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
			// Offset 200 marks the GPS button of a coordinate column.
			recalculate.setId(column + 200);
			if (columnDefinitionVO.getData_type().equals(
					getResources().getString(R.string.db_type_longitude))) {
				recalculate.setOnClickListener(longitudeButtonListener2);
			} else {
				recalculate.setOnClickListener(latitudeButtonListener2);
			}
			// Outside mode 0 the GPS button is always shown.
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
					// Hidden again here, matching the visibility chosen above for read-only
					// columns.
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
			// In mode 0 a read-only barcode column gets no scanner button. Other modes always get
			// one.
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
					// Offset 300 marks the scanner button of a barcode column.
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
			// The single space gives the checkbox a text area, which the larger text size then
			// enlarges.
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

			// Match is case-insensitive against the checkbox_true string; null or any other value
			// leaves the box unchecked.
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
					ratingBar.setFocusable(false);
					ratingBar.setClickable(false);
					// Only the rating bar is also disabled, on top of losing focus and clicks.
					ratingBar.setEnabled(false);
				}
			}
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(1.0f);

			try {
				// A null or non-integer value such as "3.5" fails to parse and shows 0 stars.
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
			// Span 2 matches the label above, which sits on its own row.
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
				// Outside mode 0 the list picker is always active.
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

			// Photo and drawing fields only hold the file name and are never typed into.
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

			// Action buttons are hidden only in mode 0 for a column that is not editable; null
			// counts as not editable.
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
				// Offsets 500, 700, 800 and 900 identify delete, new photo or drawing, gallery and
				// rotate for this column.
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

				// The gallery button exists only for photo columns; for drawings it stays null and
				// is never added.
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

				// Spacer views put a 4 dp gap between buttons; the second one is used only when
				// the gallery button is present.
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
			String filename = AppConfig.rowData.get(column);
			// With no file name the image row is kept but hidden.
			if (filename != null) {
				if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_draw))) {
					// The last argument is true only for drawings.
					loadImage(imageView, filename, true, true);
				} else {
					loadImage(imageView, filename, true, false);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

			imageView.setOnClickListener(photoPreviewButtonListener);
			// With adjusted bounds the 280 dp limits scale the image down while keeping its aspect
			// ratio.
			imageView.setAdjustViewBounds(true);
			imageView.setMaxWidth(dp2pixels(280)); // maximum width of the
													// image
			imageView.setMaxHeight(dp2pixels(280)); // maximum height of the image

			row.addView(imageView);

		} else if (columnDefinitionVO.getData_type().equals(
				getResources().getString(R.string.db_type_formula))) {

			// Formula fields are always read-only and are not filled from rowData here.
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
			// Selecting all on focus lets a new value replace the old one in one entry.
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

			// Number and auto-counter columns get a decimal numeric keyboard; only these are
			// watched for formula updates.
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
			
			try {
				// In mode 1 the stored value is shown unchanged, without stepping.
				if (mode == 1) {
					editText.setText(AppConfig.rowData.get(column));
				} else if (columnDefinitionVO
						.getData_type()
						.equals(getResources()
								.getString(R.string.db_type_autoincrement))) {
					try {
						// Integer path: "41" gives "42". Values that are not plain ints, including
						// ones beyond int range, fall to the decimal path.
						editText.setText(""
								+ (new Integer(AppConfig.rowData.get(column)) + 1));
					} catch (Exception exception) {
						try {
							String dato = AppConfig.rowData.get(column);
							// Decimal path keeps the user's separator: "2,5" is parsed as 2.5 and
							// shown as "3,5"; "2.5" is shown as "3.5".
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
								// Reached when the value is null or not a number, so the counter
								// starts at 1.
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
						// Mirror of the increment path: "41" gives "40"; "0,5" gives "-0,5".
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
								// A null or non-numeric value starts the decrement counter at -1.
								editText.setText("-1");
							} catch (Exception exception3) {
								editText.setText(AppConfig.rowData
										.get(column));
							}
						}
					}
				} else {
					editText.setText(AppConfig.rowData.get(column));
				}
			} catch (Exception exception) {
				// no se a informado o se a eliminato una columna
				editText.setText(AppConfig.rowData.get(column));
			}

			// These run after the value above is set, so in mode 0 they always overwrite it.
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
					// An unset preference gives an empty field.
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

				// Read-only numeric fields in mode 0 get no plus, minus or calculator buttons.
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

					// The buttons are always built and then hidden according to the two
					// preferences below.
					ImageButton plus = new ImageButton(getActivity());
					plus.setImageResource(R.drawable.ic_plus);
					plus.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
					// Offsets 700, 900 and 1000 mark plus, minus and calculator; photo offsets do
					// not clash because a column is only one type.
					plus.setId(column + 700);
					plus.setOnClickListener(incNumberButtonListener);
					linearLayout.addView(plus,
							new LinearLayout.LayoutParams(dp2pixels(38),
									dp2pixels(36), 0));

					// 1 dp spacer; it is hidden together with plus and minus.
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
		
		// Adds the last row of every branch: the widget row, or the image row for photo and
		// drawing columns.
		layout.addView(row, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

	}

	
}
