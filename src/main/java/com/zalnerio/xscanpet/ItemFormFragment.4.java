package com.zalnerio.xscanpet;

import android.content.SharedPreferences;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Builds the data-entry form for one item, one table row group per column. Dialog results and
 * file-save callbacks arrive through the two interfaces.
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,
        AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    /**
     * A value of 0 makes barcode columns show barcodeRead as a read-only field.
     */
    private int mode;

    /**
     * When true, number fields and rating bars get the change listeners below.
     */
    private boolean hayFormulas;


    /**
     * Shown in barcode columns only when mode is 0.
     */
    private String barcodeRead;

    /**
     * Attached to number fields only when hayFormulas is true.
     */
    TextWatcher textWatcher;

    /**
     * Attached to rating bars only when hayFormulas is true.
     */
    RatingBar.OnRatingBarChangeListener ratBarListener;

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

        // Long text and five-star columns put the label alone on a row that spans both table
        // columns. A fresh row is then started so the input widget sits below the label at full
        // width. The five-star type is matched again further down to build its rating bar.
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
            // The label row has already been added to the table, so from here on every widget goes
            // into this new row. That row is added at the end of the method.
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

            // A default is selected only when it is non-empty. If anything throws, for example the
            // adapter is not an ArrayAdapter, the spinner falls back to the first entry.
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

            // A failure to set the background is ignored, and the button keeps its standard look.
            try {
                b.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            } catch (Exception ex) {

            }

            b.setId(i);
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
            // This runs after the default value is applied, so a date-now column always shows
            // today's date in the configured format. The default text is overwritten.
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_date_now))) {
                Calendar c = GregorianCalendar.getInstance();
                b.setText(AppConfig.getDateFormat(getActivity()).format(c.getTime()));
            }
            // Hour-now columns likewise overwrite any default. HOUR_OF_DAY gives 0 to 23, so 9
            // p.m. becomes pad(21) + ":" + pad(minute).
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
            // Helper buttons take the column index plus a fixed offset so their ids stay apart
            // from the main widget, which always gets id i. The offsets used here are 200 for
            // location capture, 300 for barcode scan, 400 for the image preview, 500 for delete,
            // 700 for camera or increment, 800 for gallery, 900 for rotate or decrement and 1000
            // for the calculator. For example, column 3 gives a capture button id of 203. The 700
            // and 900 offsets are shared by photo and number columns, which is possible because
            // one column has only one data type.
            captureLatLongButton.setId(i + 200);
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_longitude))) {
                captureLatLongButton.setOnClickListener(longitudeButtonListener2);
            } else {
                captureLatLongButton.setOnClickListener(latitudeButtonListener2);
            }
            // The capture button has a fixed 48 dp width and weight 0. The value button, with
            // weight 1, takes the rest of the row.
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

            // In mode 0 a barcode column shows barcodeRead instead of its default value and is
            // made read-only. It also gets no scan button, as the check below repeats.
            // Other-barcode columns, and barcode columns in any other mode, stay editable and get
            // a scanner button.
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


            // For the scan case the edit field takes weight 1 and the scanner button stays a fixed
            // 48 by 38 dp.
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

            // The path field is never directly editable. It is filled only from the default value
            // or by the buttons below.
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

            // The path row is added to the table before the default text is set. That still works
            // because e is kept and filled afterwards. The preview below reads e's text, so the
            // default must be set before the image is loaded.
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
            // Photo and drawing columns get a second row of buttons. Delete, camera or brush, and
            // rotate are always present. A gallery button is added only for photos.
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

            // The rotate action differs by type: photos and drawings use separate listeners.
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

            photoButtonsLayout.addView(deleteButton, new LinearLayout.LayoutParams(
                    dp2pixels(52),
                    dp2pixels(45), 0.33f));
            photoButtonsLayout.addView(sep1, new LinearLayout.LayoutParams(
                    dp2pixels(4),
                    dp2pixels(4), 0f));
            photoButtonsLayout.addView(cameraButton, new LinearLayout.LayoutParams(
                    dp2pixels(52),
                    dp2pixels(45), 0.33f));
            // The separator before the gallery button is added only with the gallery button, so
            // drawing rows have two separators and photo rows three.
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

            // The third row holds the preview image, spanning both table columns. It is added to
            // the table by the final addView at the end of the method.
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

            String imgFile = e.getText().toString();
            if (imgFile != null) {
                // The last loadImage argument is true only for drawing columns.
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

            // The preview keeps its aspect ratio and is capped at 280 dp on each side.
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(dp2pixels(280));
            imageView.setMaxHeight(dp2pixels(280));

            row.addView(imageView);

        } else if (column.getData_type().equals(
                getResources().getString(R.string.db_type_checkbox))) {

            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setId(i);
            checkBox.setText(" ");
            checkBox.setTextSize(checkBox.getTextSize() + 5);
            // A null default leaves the box unchecked. Otherwise the default is trimmed and
            // compared without case to the two true-value strings. The literal "1" also counts, so
            // " 1 " checks the box but "2" does not.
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
            // Five stars in whole steps, so ratings are integers from 0 to 5.
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            int defaultStarValue = 0;
            try {
                // A null or non-numeric default throws here and leaves the rating at 0 stars. For
                // example, "3" gives three stars.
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

            // Rating and number widgets report changes only when the form has formulas. Otherwise
            // no listener is attached.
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
            // Formula fields are read-only and get no default text. Only the formula listeners can
            // fill them.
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
            // Plain edit fields select their whole text on focus, so typing replaces the default.
            e.setSelectAllOnFocus(true);

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_string_long))) {
                // A long text field spans both table columns on the row below its label.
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
                // setRawInputType only changes which soft keyboard is offered. It installs no
                // digit filter. The signed flag is not set, so the keyboard offers no minus sign.
                e.setRawInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // The same shared textWatcher is attached to every number field when formulas
                // exist.
                if (hayFormulas) {
                    e.addTextChangedListener(textWatcher);
                }
            }

            if (column.getDefault_value() != null
                    && !column.getDefault_value().equals("")) {
                e.setText(column.getDefault_value());
            }

            // Timestamp columns overwrite any default with the current time as 17 digits. These
            // are year (4), then month, day, hour, minute and second (2 each), then milliseconds
            // (3).
            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_timestamp))) {
                e.setText(new SimpleDateFormat("yyyyMMddHHmmssSSS")
                        .format(new Date()));
            }

            if (column.getData_type().equals(
                    getResources().getString(R.string.db_type_userID))) {
                SharedPreferences mPrefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // The user ID comes from the default shared preferences under "userID". It is
                // empty when never set.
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

                // getEditable is a Boolean, and null counts as not editable. Timestamp, user ID
                // and device ID fields are read-only unless the column is explicitly marked
                // editable.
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

                // Number-like types share this layout: the edit field takes weight 1, followed by
                // fixed-size plus, minus and calculator buttons.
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

                // The plus, minus and calculator buttons are always created and added. The
                // settings then hide them with GONE, so they take no space but keep their ids.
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

        // Every branch ends here, adding the last row it built. For two-row and three-row types
        // that is the widget or preview row.
        table.addView(
                row,
                new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
    }


}
