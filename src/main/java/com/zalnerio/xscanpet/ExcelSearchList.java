/*
 * Shows a filterable list of text entries read from a spreadsheet in the app's scanpet folder, and
 * returns the tapped entry as a barcode value. onCreate reads a sheet index and an id from the
 * launching intent and loads the entries through getStringArrayList, which tries excel_list.xls
 * and then excel_list.xlsx. The entries are bound to an ArrayAdapter, and the search field's text
 * watcher drives the adapter's filter. A tap stores the id and the row text in the static
 * AppConfig fields and closes the activity with result code -99.
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class ExcelSearchList extends AppCompatActivity {

    /**
     * Sheet index handed to ExcelFactory, taken from the "action" extra, or -1 when that extra is
     * absent.
     */
    int sheet;
    /**
     * Copied into AppConfig.id when a row is tapped; taken from the "action1" extra, or -1 when
     * absent.
     */
    int edId;

    private EditText filterText = null;
    ArrayAdapter<String> adapter = null;

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each change filters again on the whole current text, not on the edited part, so
            // deleting characters widens the list again.
            adapter.getFilter().filter(s);
        }
    };

    protected int getActionBarDrawable() {
        return R.drawable.search2;
    }
    protected int getActionBarTitle() {
        return R.string.excellist_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excel_list_search);
        // Action bar setup is wrapped so that a null support action bar only logs a stack trace
        // and onCreate still goes on to load the list.
        try {
            setTitle("  " + getString(getActionBarTitle()));
            getSupportActionBar().setIcon(getActionBarDrawable());
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Reset so that AppConfig.id only holds edId after a row has been tapped in this screen.
        AppConfig.id = -1;
        Intent intent = getIntent();
        sheet = intent.getIntExtra("action", -1);
        edId = intent.getIntExtra("action1", -1);

        filterText = (EditText) findViewById(R.id.searchtext);
        filterText.addTextChangedListener(filterTextWatcher);

        cancelButton = (FloatingActionButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelButtonListener);

        ListView listView = (ListView) findViewById(R.id.list);
        ArrayList<String> strings = getStringArrayList(sheet, edId);
        // Null means both workbooks failed to open or read; an empty .xlsx list is not null and
        // shows as an empty list.
        if (strings==null) {
            ToastTools.showErrorToast(this, R.string.error_no_open_excellist);
            finish();
            return;
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, strings);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(listener);
    }

    @Override
    public void onBackPressed() {
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            filterText.removeTextChangedListener(filterTextWatcher);
        } catch (Exception e) {
            //empty
        }
    }

    FloatingActionButton cancelButton;

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            finish();
        }
    };

    /**
     * Reads from the ASF-resolved file when ASFFileHelper.mustUseASF() is true, otherwise from the
     * scanpet folder in public external storage. Each helper is closed in a finally block, even
     * when reading throws.
     */
    private ArrayList<String> getStringArrayList(int sheet, int edId) {
        ArrayList<String> strings = new ArrayList<>();
        ExcelHelper excelhelper=null;

        try {
            if (ASFFileHelper.mustUseASF()) {
                ASFFileHelper.ASFFile ASFfile = ASFFileHelper.findFile(getApplicationContext(),
                        ASFFileHelper.getScanpetFolder(getApplicationContext()), "excel_list.xls");
                excelhelper = new ExcelFactory().createExcelHelper(getApplicationContext(), ASFfile, sheet);
            } else {
                excelhelper = new ExcelFactory().createExcelHelper(
                        ExternalStoragePublicData.getFile("scanpet", "excel_list.xls"), sheet);
            }
            strings = excelhelper.getExcelList(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            strings = null;
        } finally {
            if (excelhelper != null) excelhelper.closeExcel();
        }
        // Only a non-empty .xls result is used; a failure (null) or an empty list falls through to
        // the .xlsx attempt.
        if (strings!=null && strings.size()>0) {
            return strings;
        }
        // Cleared so that if creating the second helper throws, the second finally block does not
        // close the first helper a second time.
        excelhelper = null;
        try {
            if (ASFFileHelper.mustUseASF()) {
                ASFFileHelper.ASFFile ASFfile = ASFFileHelper.findFile(getApplicationContext(),
                        ASFFileHelper.getScanpetFolder(getApplicationContext()), "excel_list.xlsx");
                excelhelper = new ExcelFactory().createExcelHelper(getApplicationContext(), ASFfile, sheet);
            } else {
                excelhelper = new ExcelFactory().createExcelHelper(
                        ExternalStoragePublicData.getFile("scanpet", "excel_list.xlsx"), sheet);
            }
            strings = excelhelper.getExcelList(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure on the .xlsx attempt yields null; the finally block still closes the
            // helper before the method returns.
            return null;
        } finally {
            if (excelhelper != null) excelhelper.closeExcel();
        }
        return strings;
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View viewClicked,
                                int position,
                                long id) {

            AppConfig.id = edId;
            // The text comes from the clicked row view rather than from the position, because
            // after filtering the position indexes the filtered list, not the list that was
            // loaded.
            AppConfig.barcode = ((TextView)viewClicked).getText().toString();
            setResult(-99);
            finish();

        }
    };
}
