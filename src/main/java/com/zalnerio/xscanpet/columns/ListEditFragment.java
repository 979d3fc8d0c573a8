package com.zalnerio.xscanpet.columns;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;

import java.util.ArrayList;

/**
 * Editor of the value lists used by list columns (tables lists and listvalues, through
 * MyProvider). It shows the lists; a tap opens a list's values, a long tap renames or deletes a
 * list; in a list a tap edits or deletes a value. "+" adds a list or a value. Back leaves a list,
 * then returns to the column editor.
 */
public class ListEditFragment extends MenuOptionFragment {

    private long listId = -1;
    private String listName;
    private final ArrayList<Long> ids = new ArrayList<Long>();
    private final ArrayList<String> texts = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(ctx);
        adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listId < 0) {
                    listId = ids.get(position);
                    listName = texts.get(position);
                    load();
                } else {
                    edit(position);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                edit(position);
                return true;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ImageButton add = new ImageButton(ctx);
        add.setImageResource(R.drawable.ic_plus);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(-1);
            }
        });
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        load();
        return root;
    }

    private void load() {
        ids.clear();
        texts.clear();
        Cursor c = (listId < 0)
                ? getActivity().getContentResolver().query(MyProvider.CONTENT_URI_LISTS, DatabaseHelper.LISTS_ALL_PROJECTION, null, null, "_id")
                : getActivity().getContentResolver().query(MyProvider.CONTENT_URI_LISTVALUES, DatabaseHelper.LISTVALUES_ALL_PROJECTION,
                DatabaseHelper.LISTVALUES_LIST + "=?", new String[]{String.valueOf(listId)}, DatabaseHelper.LISTVALUES_ORDER + ", _id");
        if (c != null) {
            int text = (listId < 0) ? 1 : 2;
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                texts.add(c.getString(text));
            }
            c.close();
        }
        adapter.clear();
        adapter.addAll(texts);
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(listId < 0 ? getString(R.string.db_type_list) : listName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** position -1 adds a list or a value; otherwise the item is renamed or deleted. */
    private void edit(final int position) {
        final Context ctx = getActivity();
        final boolean lists = listId < 0;
        final EditText input = new EditText(ctx);
        input.setSingleLine(true);
        input.setHint(lists ? R.string.list_name : R.string.list_value);
        if (position >= 0) {
            input.setText(texts.get(position));
        }
        final Uri base = lists ? MyProvider.CONTENT_URI_LISTS : MyProvider.CONTENT_URI_LISTVALUES;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(lists ? R.string.list_name : R.string.list_value)
                .setView(input).setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues v = new ContentValues();
                        v.put(lists ? DatabaseHelper.LISTS_NAME : DatabaseHelper.LISTVALUES_VALUE, input.getText().toString());
                        if (position >= 0) {
                            ctx.getContentResolver().update(ContentUris.withAppendedId(base, ids.get(position)), v, null, null);
                        } else {
                            if (!lists) {
                                v.put(DatabaseHelper.LISTVALUES_LIST, listId);
                                v.put(DatabaseHelper.LISTVALUES_ORDER, ids.size());
                            }
                            ctx.getContentResolver().insert(base, v);
                        }
                        changed();
                    }
                });
        if (position >= 0) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting a list deletes its values too (MyProvider).
                    ctx.getContentResolver().delete(ContentUris.withAppendedId(base, ids.get(position)), null, null);
                    changed();
                }
            });
        }
        builder.show();
    }

    private void changed() {
        AppConfig.createExcelCols(getActivity());
        load();
    }

    @Override
    public boolean onBackPressed() {
        if (listId >= 0) {
            listId = -1;
            load();
        } else {
            ((NavigationDrawerBaseActivity) getActivity()).showFragment(new ColumnEditFragment(), new Bundle(), 6);
        }
        return false;
    }
}
