/*
 * Edits the column definitions stored in the columns table and shows them in order, sorted by the
 * order field and then _id. The rows list and the adapter are filled together in load(), so a list
 * position picks the same column in both. Every insert, update, reorder or delete goes through the
 * content resolver and then through changed(), which sets the changed flag and reloads the list.
 * On the first back press after a change, the retained sync fragment writes the headers while the
 * view is locked. onPostExecute then unlocks the view and presses back again, and that second
 * press passes because the flag was already cleared.
 */
package com.zalnerio.xscanpet.columns;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.ColumnEditFragmentAsyncSyncHeader;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editor of the sheet's columns (table columns, through MyProvider): a tap edits a column, a long
 * tap moves it one place up, "+" adds one and the list button opens the value lists (menu 1001).
 * Every change rebuilds AppConfig.excelCols; on leaving after a change the header row of the
 * template and of the current file is rewritten (ColumnEditFragmentAsyncSyncHeader).
 */
public class ColumnEditFragment extends MenuOptionFragment implements AsyncFragmentBase.AsyncFragmentCallbacks {

    /**
     * Spinner positions follow this array, but a column's type is saved as the resolved text of
     * the resource, not as its index. When editing, the stored text is found again with indexOf
     * among the current strings, so text that matches none of them shows as the first type.
     */
    static final int[] DATA_TYPES = {R.string.db_type_string, R.string.db_type_string_long,
            R.string.db_type_number, R.string.db_type_autoincrement, R.string.db_type_autodecrement,
            R.string.db_type_5stars, R.string.db_type_formula, R.string.db_type_date, R.string.db_type_date_now,
            R.string.db_type_hour, R.string.db_type_hour_now, R.string.db_type_barcode, R.string.db_type_other_barcode,
            R.string.db_type_list, R.string.db_type_excellist, R.string.db_type_photo, R.string.db_type_draw,
            R.string.db_type_checkbox, R.string.db_type_longitude, R.string.db_type_latitude,
            R.string.db_type_userID, R.string.db_type_deviceID, R.string.db_type_timestamp};

    /**
     * Kept parallel to the adapter, so the position from a tap or long tap indexes this list
     * directly; both are rebuilt together in load().
     */
    private final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
    private ArrayAdapter<String> adapter;
    private View progress;
    private View content;
    /**
     * Set by changed() and cleared in onBackPressed just before the header sync starts, so the
     * back press repeated from onPostExecute is not caught again.
     */
    private boolean changed = false;
    /**
     * Looked up by tag in onCreateView, so a sync that is still running is found again after the
     * view is rebuilt.
     */
    private ColumnEditFragmentAsyncSyncHeader syncHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(ctx);
        progress.setVisibility(View.GONE);
        root.addView(progress);

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        content = box;
        ListView list = new ListView(ctx);
        adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editColumn(rows.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                moveUp(position);
                return true;
            }
        });
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(ctx);
        bar.addView(button(R.drawable.ic_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editColumn(null);
            }
        }));
        bar.addView(button(R.drawable.ic_view_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigationDrawerBaseActivity) getActivity()).SelectMenuItem(1001);
            }
        }));
        box.addView(bar);
        root.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FragmentManager fm = getFragmentManager();
        // Reusing the tagged instance keeps one sync per screen; a new one is added only when none
        // is registered, with its own ID passed as an argument.
        syncHeader = (ColumnEditFragmentAsyncSyncHeader) fm.findFragmentByTag(ColumnEditFragmentAsyncSyncHeader.FRAGMENT_ID);
        if (syncHeader == null) {
            syncHeader = new ColumnEditFragmentAsyncSyncHeader();
            Bundle args = new Bundle();
            args.putString("ID", ColumnEditFragmentAsyncSyncHeader.FRAGMENT_ID);
            syncHeader.setArguments(args);
            fm.beginTransaction().add(syncHeader, ColumnEditFragmentAsyncSyncHeader.FRAGMENT_ID).commit();
        }
        // If a header write is still running when the view is rebuilt, the progress bar shows
        // instead of the list.
        lock(syncHeader.getIsRunning());
        load();
        return root;
    }

    private ImageButton button(int icon, View.OnClickListener listener) {
        ImageButton b = new ImageButton(getActivity());
        b.setImageResource(icon);
        b.setOnClickListener(listener);
        return b;
    }

    private void lock(boolean locked) {
        progress.setVisibility(locked ? View.VISIBLE : View.GONE);
        content.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

    private void load() {
        rows.clear();
        adapter.clear();
        // The secondary sort on _id orders rows that share an order value, for example after
        // deletes or inserts leave numbers out of sequence.
        Cursor c = getActivity().getContentResolver().query(MyProvider.CONTENT_URI_COLUMNS,
                DatabaseHelper.COLUMNS_ALL_PROJECTION, null, null, DatabaseHelper.COLUMNS_ORDER + ", _id");
        // A null cursor leaves both rows and the adapter empty.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            rows.add(v);
            adapter.add(v.getAsString(DatabaseHelper.COLUMNS_EXCEL_COL) + "   " + v.getAsString(DatabaseHelper.COLUMNS_NAME)
                    + "  (" + v.getAsString(DatabaseHelper.COLUMNS_DATA_TYPE) + ")");
        }
        c.close();
    }

    /** The rows changed: excelCols is rebuilt and the header will be rewritten on leaving. */
    private void changed() {
        AppConfig.createExcelCols(getActivity());
        changed = true;
        load();
    }

    private void moveUp(int position) {
        // The top row has nowhere to go, and a negative position is ignored too.
        if (position <= 0) {
            return;
        }
        // The row is taken out and put back one place higher. For example, rows [a,b,c] with a
        // long tap on position 2 become [a,c,b].
        rows.add(position - 1, rows.remove(position));
        // Every row is renumbered 0..n-1 in the new list order, with one update per row. This also
        // closes gaps left by deletes; in the example, c gets order 1 and b gets order 2.
        for (int i = 0; i < rows.size(); i++) {
            ContentValues v = new ContentValues();
            v.put(DatabaseHelper.COLUMNS_ORDER, i);
            getActivity().getContentResolver().update(uri(rows.get(i)), v, null, null);
        }
        changed();
    }

    private static android.net.Uri uri(ContentValues row) {
        // The row must hold an _id value, which rows copied from the cursor in load() provide.
        return ContentUris.withAppendedId(MyProvider.CONTENT_URI_COLUMNS, row.getAsLong("_id"));
    }

    private static EditText field(LinearLayout form, int hint, String text) {
        EditText e = new EditText(form.getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(text);
        form.addView(e);
        return e;
    }

    private static CheckBox check(LinearLayout form, int text, Integer value, boolean byDefault) {
        CheckBox box = new CheckBox(form.getContext());
        box.setText(text);
        // A null value, as for a new column, falls back to byDefault; any non-zero stored value
        // counts as checked.
        box.setChecked(value == null ? byDefault : value != 0);
        form.addView(box);
        return box;
    }

    /** row null: a new column after the last one. */
    private void editColumn(final ContentValues row) {
        final Context ctx = getActivity();
        boolean isNew = row == null;
        final ContentValues old = isNew ? new ContentValues() : row;
        final LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);

        final EditText name = field(form, R.string.col_name, old.getAsString(DatabaseHelper.COLUMNS_NAME));
        String letter = old.getAsString(DatabaseHelper.COLUMNS_EXCEL_COL);
        if (isNew) {
            // last starts at -1 and ends as the highest WizardTools.colIndex of any existing
            // column, so the proposed letter is colLetter(last + 1). An empty table gives
            // colLetter(0).
            int last = -1;
            for (ContentValues v : rows) {
                last = Math.max(last, WizardTools.colIndex(v.getAsString(DatabaseHelper.COLUMNS_EXCEL_COL)));
            }
            letter = WizardTools.colLetter(last + 1);
        }
        final EditText excelCol = field(form, R.string.col_excel_col, letter);

        String[] typeNames = new String[DATA_TYPES.length];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = getString(DATA_TYPES[i]);
        }
        final Spinner type = spinner(form, typeNames);
        // indexOf returns -1 when the stored type text is missing or unknown, and Math.max turns
        // that into the first entry.
        type.setSelection(Math.max(0, Arrays.asList(typeNames).indexOf(old.getAsString(DatabaseHelper.COLUMNS_DATA_TYPE))));
        final EditText defaultValue = field(form, R.string.col_default_value, old.getAsString(DatabaseHelper.COLUMNS_DEFAULT_VALUE));

        TextView listLabel = new TextView(ctx);
        listLabel.setText(R.string.db_type_list);
        form.addView(listLabel);
        final ArrayList<Integer> listIds = new ArrayList<Integer>();
        ArrayList<String> listNames = new ArrayList<String>();
        // Entry 0, with id 0 and a blank name, means "no list". After that, each spinner position
        // i maps to listIds.get(i), taking the id and name from cursor columns 0 and 1.
        listIds.add(0);
        listNames.add("");
        Cursor c = ctx.getContentResolver().query(MyProvider.CONTENT_URI_LISTS, DatabaseHelper.LISTS_ALL_PROJECTION, null, null, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                listIds.add(c.getInt(0));
                listNames.add(c.getString(1));
            }
            c.close();
        }
        final Spinner list = spinner(form, listNames.toArray(new String[0]));
        Integer idList = old.getAsInteger(DatabaseHelper.COLUMNS_ID_LIST);
        // A null or unknown list id selects the blank entry.
        list.setSelection(Math.max(0, listIds.indexOf(idList == null ? 0 : idList)));

        final CheckBox visible = check(form, R.string.col_visible, old.getAsInteger(DatabaseHelper.COLUMNS_VISIBLE), true);
        final CheckBox needed = check(form, R.string.col_needed, old.getAsInteger(DatabaseHelper.COLUMNS_NEEDED), false);
        final CheckBox editable = check(form, R.string.col_editable, old.getAsInteger(DatabaseHelper.COLUMNS_EDITABLE), true);

        ScrollView scroll = new ScrollView(ctx);
        int pad = AppConfig.dp2pixels(12, ctx);
        form.setPadding(pad, pad, pad, pad);
        scroll.addView(form);
        // The positive button gets no listener here; its own click handler is set after show() at
        // the next step, so a failed check leaves the dialog open instead of closing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(R.string.chaper_columns).setView(scroll)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.button_cancel, null);
        if (!isNew) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDelete(row);
                }
            });
        }
        final AlertDialog dialog = builder.show();
        // getButton only works once the dialog is shown, which is why this comes after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name or an excel column that colIndex cannot parse (index below zero)
                // blocks saving with a required-field toast.
                int index = WizardTools.colIndex(excelCol.getText().toString());
                if (name.getText().toString().trim().length() == 0 || index < 0) {
                    ToastTools.showErrorToast(getActivity(), R.string.validation_required);
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COLUMNS_NAME, name.getText().toString().trim());
                // The stored letter is colLetter of the parsed index, not the typed text, so it
                // always takes the form colLetter produces.
                values.put(DatabaseHelper.COLUMNS_EXCEL_COL, WizardTools.colLetter(index));
                values.put(DatabaseHelper.COLUMNS_DATA_TYPE, getString(DATA_TYPES[type.getSelectedItemPosition()]));
                values.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, defaultValue.getText().toString());
                // Math.max guards against an invalid selection (-1) by falling back to the "no
                // list" id 0.
                values.put(DatabaseHelper.COLUMNS_ID_LIST, listIds.get(Math.max(0, list.getSelectedItemPosition())));
                values.put(DatabaseHelper.COLUMNS_VISIBLE, visible.isChecked() ? 1 : 0);
                values.put(DatabaseHelper.COLUMNS_NEEDED, needed.isChecked() ? 1 : 0);
                values.put(DatabaseHelper.COLUMNS_EDITABLE, editable.isChecked() ? 1 : 0);
                if (row == null) {
                    // A new column gets order rows.size(), which puts it after rows numbered
                    // 0..n-1. If the numbers have gaps it can tie with an existing order value,
                    // and the _id sort then keeps it last.
                    values.put(DatabaseHelper.COLUMNS_ORDER, rows.size());
                    ctx.getContentResolver().insert(MyProvider.CONTENT_URI_COLUMNS, values);
                } else {
                    ctx.getContentResolver().update(uri(row), values, null, null);
                }
                dialog.dismiss();
                // The dialog closes first, then changed() reloads the list.
                changed();
            }
        });
    }

    private static Spinner spinner(LinearLayout form, String[] items) {
        Spinner s = new Spinner(form.getContext());
        ArrayAdapter<String> a = new ArrayAdapter<String>(form.getContext(), android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        form.addView(s);
        return s;
    }

    private void confirmDelete(final ContentValues row) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.deletecol_warning_title)
                .setMessage(row.getAsString(DatabaseHelper.COLUMNS_NAME))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The other rows keep their order numbers, so a gap is left. load() still
                        // sorts them correctly, and the next moveUp renumbers them.
                        getActivity().getContentResolver().delete(uri(row), null, null);
                        changed();
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /** Busy while the header is written; after a change the header is written first. */
    @Override
    public boolean onBackPressed() {
        // No view was built, so there is nothing to lock or save and leaving is allowed.
        if (progress == null) {
            return true;
        }
        // While a header write runs, the screen stays open, just as it does when the sync starts
        // below.
        if (progress.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (changed) {
            changed = false;
            String template = AppConfig.getFichPlantilla(getActivity());
            String current = AppConfig.getFichActual(getActivity());
            lock(true);
            // If no current file is set, or its name is blank, the template is passed as both
            // targets.
            syncHeader.doAction(template, (current == null || current.trim().length() == 0) ? template : current);
            return false;
        }
        return true;
    }

    @Override
    public void onPostExecute(String fragmentId, Integer result, Bundle args) {
        // Results from other async fragments using the same callbacks are ignored.
        if (!ColumnEditFragmentAsyncSyncHeader.FRAGMENT_ID.equals(fragmentId)) {
            return;
        }
        lock(false);
        // A null or non-zero result shows an error. Either way the screen then repeats the back
        // press, which now returns true because changed is false.
        if (result == null || result != 0) {
            ToastTools.showErrorToast(getActivity(), R.string.unkown_error);
        }
        getActivity().onBackPressed();
    }
}
