/*
 * Builds the filter form in code: for each visible column it adds a label, an operator spinner and
 * a value field, and the first barcode column also gets a scan button. Pressing the button fills
 * the value field from the scanner result. OK turns the form into two lists indexed like
 * AppConfig.excelCols, resets the list position and replaces this screen with EditExcelFragment on
 * the back stack. An earlier filter fills the form again only when its lists still match the
 * column count.
 */
package com.zalnerio.xscanpet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Filter screen before the sheet list: one operator and one value per visible column (a blank
 * value means no filter on that column). The filter goes to AppConfig.rowCond/colCond, indexed
 * like AppConfig.excelCols, and EditExcelFragment opens the file ("file_to_send") with it. The
 * barcode column's value can be scanned.
 */
public class FilterFragment extends MenuOptionFragment {

    public static final String FRAGMENT_TAG = "FilterFragment";

    /**
     * These are string ids of the operator labels. The filter stores the label text rather than
     * the position, so a stored operator is found again by text.
     */
    private static final int[] OPERATORS = {R.string.op_type_igual, R.string.op_type_distinto,
            R.string.op_type_mayor, R.string.op_type_mayorigual, R.string.op_type_menor,
            R.string.op_type_menorigual, R.string.define_filter_contains};

    private String fileName;
    private String[] operators;
    /**
     * These three lists run in parallel: entry k holds the excelCols index, the spinner and the
     * value field of the k-th visible column.
     */
    private final ArrayList<Integer> columns = new ArrayList<Integer>();
    private final ArrayList<Spinner> operatorFields = new ArrayList<Spinner>();
    private final ArrayList<EditText> valueFields = new ArrayList<EditText>();
    /**
     * This is the value field of the first barcode-type column, or null when there is none; scan
     * results are written into it.
     */
    private EditText barcodeField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        fileName = getArguments().getString("file_to_send");
        // The column definitions are loaded here when nothing has loaded them yet.
        if (AppConfig.excelCols == null) {
            AppConfig.createExcelCols(ctx);
        }
        operators = new String[OPERATORS.length];
        for (int i = 0; i < OPERATORS.length; i++) {
            operators[i] = getString(OPERATORS[i]);
        }
        // A stored filter is reused only if both lists have exactly one entry per current column.
        // Otherwise every field starts blank with the first operator.
        boolean keep = AppConfig.rowCond != null && AppConfig.colCond != null
                && AppConfig.rowCond.size() == AppConfig.excelCols.size()
                && AppConfig.colCond.size() == AppConfig.excelCols.size();

        int pad = AppConfig.dp2pixels(8, ctx);
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        // The lists are cleared because onCreateView can run again on the same fragment, and old
        // entries would point at views that are no longer shown.
        columns.clear();
        operatorFields.clear();
        valueFields.clear();
        barcodeField = null;
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            ColumnVO col = AppConfig.excelCols.get(i);
            // A null visibility counts as hidden.
            if (!Boolean.TRUE.equals(col.getVisible())) {
                continue;
            }
            TextView label = new TextView(ctx);
            label.setText(col.getName_column());
            form.addView(label);

            LinearLayout row = new LinearLayout(ctx);
            Spinner op = new Spinner(ctx);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, operators);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            op.setAdapter(adapter);
            EditText value = new EditText(ctx);
            value.setSingleLine(true);
            if (keep) {
                value.setText(AppConfig.rowCond.get(i));
                // indexOf gives -1 for a stored text that is not among the labels, and Math.max
                // turns that into the first operator.
                op.setSelection(Math.max(0, Arrays.asList(operators).indexOf(AppConfig.colCond.get(i))));
            }
            row.addView(op);
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The column type is compared with the localised barcode type name, and only the first
            // match gets the scan button.
            if (barcodeField == null && getString(R.string.db_type_barcode).equals(col.getData_type())) {
                barcodeField = value;
                ImageButton scan = new ImageButton(ctx);
                scan.setImageResource(R.drawable.ic_barcode_dark);
                scan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = AppConfig.getCaptureActivityIntent(getActivity());
                        intent.putExtra("action", 6);
                        startActivityForResult(intent, 0);
                    }
                });
                row.addView(scan);
            }
            form.addView(row);
            columns.add(i);
            operatorFields.add(op);
            valueFields.add(value);
        }

        Button ok = new Button(ctx);
        ok.setText(R.string.define_filter_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSheet();
            }
        });
        form.addView(ok);

        ScrollView root = new ScrollView(ctx);
        root.addView(form);
        // The base class call enables the options menu and with it the help item.
        onCreateView();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(String.format(getString(R.string.editexcel_title), fileName));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A scan with action 6 answers 1 and leaves the code in AppConfig.barcode. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1 && barcodeField != null && AppConfig.barcode != null) {
            barcodeField.setText(AppConfig.barcode);
            // The shared barcode is emptied after use.
            AppConfig.barcode = "";
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openSheet() {
        ArrayList<String> rowCond = new ArrayList<String>();
        ArrayList<String> colCond = new ArrayList<String>();
        // Every column, hidden ones included, first gets a blank value and the first operator, so
        // both lists stay indexed like excelCols. For example, with 5 columns of which 0 and 2 are
        // visible, columns is [0, 2] and entries 1, 3 and 4 stay blank.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            rowCond.add("");
            colCond.add(operators[0]);
        }
        for (int k = 0; k < columns.size(); k++) {
            rowCond.set(columns.get(k), valueFields.get(k).getText().toString());
            // getSelectedItemPosition can return -1 when nothing is selected, and Math.max maps
            // that to the first operator.
            colCond.set(columns.get(k), operators[Math.max(0, operatorFields.get(k).getSelectedItemPosition())]);
        }
        AppConfig.rowCond = rowCond;
        AppConfig.colCond = colCond;
        // The saved list index and position are set back to 0 along with the new filter.
        AppConfig.lastListIndex = 0;
        AppConfig.lastListPosition = 0;

        EditExcelFragment frag = new EditExcelFragment();
        Bundle args = new Bundle();
        args.putString("file_to_send", fileName);
        frag.setArguments(args);
        // The transaction is added to the back stack, so Back from the sheet list returns to this
        // form.
        getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, frag).commit();
    }

    @Override
    public void showHelp() {
        CustomDialogHelp.newInstance(R.id.content_frame, getString(R.string.help_pet), R.layout.editexcel_help)
                .show(getFragmentManager().beginTransaction(), "DIALOG_HELP");
    }
}
