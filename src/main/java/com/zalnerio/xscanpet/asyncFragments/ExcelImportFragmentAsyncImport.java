/*
 * Runs a sheet import on a background task and reports through the fragment callbacks.
 * doAction(fileName) starts ActionAsyncTask, and its doInBackground opens the file through
 * ASFFileHelper or the public scanpet folder. It reads the header row over the first MAX_COLS
 * column letters and counts the data rows. It then replaces the column table in the content
 * provider and stores the template file, first row and last row in AppConfig. getReturnArguments
 * hands back the file name with the return code.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.Vector;

/**
 * Imports a sheet file of the scanpet folder as the template: the non-blank cells of its first
 * row become the columns (the first one the barcode column), the data rows below set the row
 * range, and the file becomes the template. PAR_RETCODE is the file's format on success
 * (AppConfig.FILEFORMAT_XLS 0 / FILEFORMAT_XLSX 1), else one of the RETCODE_* errors.
 */
public class ExcelImportFragmentAsyncImport extends AsyncFragmentBase {

    public static final String FRAGMENT_ID = "ExcelImportFragmentAsyncImport";

    public static final String PAR_FILENAME = "PAR_FILENAME";
    public static final String PAR_RETCODE = "PAR_RETCODE";

    public static final int RETCODE_ERROR_UNKOWN = -1;
    public static final int RETCODE_ERROR_DATABASE = -2;
    public static final int RETCODE_EMPTY_FILE = -3;

    /** Columns read from the header row (the limit of the xls format). */
    private static final int MAX_COLS = 256;

    public void doAction(String fileName) {
        new ActionAsyncTask(this, fileName).execute();
    }

    private static class ActionAsyncTask extends ActionAsyncTaskBase {

        private String fileName;
        /**
         * Starts as the unknown error, so a run that is cancelled or fails before setting it still
         * reports an error code.
         */
        private int retCode = RETCODE_ERROR_UNKOWN;

        ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
            super(fragment);
            this.fileName = fileName;
            // The running flag is raised only once doInBackground starts on the worker thread.
            setIsRunning(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            fileName = null;
        }

        @Override
        protected Bundle getReturnArguments() {
            Bundle args = new Bundle();
            args.putString(PAR_FILENAME, fileName);
            args.putInt(PAR_RETCODE, retCode);
            return args;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            setIsRunning(true);
            try {
                retCode = doAction(getAppContext(), fileName);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                retCode = RETCODE_ERROR_UNKOWN;
            }
            return retCode;
        }

        private int doAction(Context ctx, String fileName) throws Exception {
            ExcelHelper helper;
            if (ASFFileHelper.mustUseASF()) {
                helper = new ExcelFactory().createExcelHelper(ctx,
                        ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), fileName));
            } else {
                helper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
            }
            // Trace: a helper that reports format 1 yields FILEFORMAT_XLS (0); any other value
            // yields FILEFORMAT_XLSX (1).
            int format = (helper.getExcelFormat() == 1) ? AppConfig.FILEFORMAT_XLS : AppConfig.FILEFORMAT_XLSX;

            Vector<String> all = new Vector<String>();
            for (int i = 0; i < MAX_COLS; i++) {
                all.add(WizardTools.colLetter(i));
            }
            Vector<String> cols = new Vector<String>();
            Vector<String> names = new Vector<String>();
            // Rows are 0-based here: the first blank row's index is the 1-based number of the
            // last data row.
            int row = 1;
            try {
                Vector header = helper.getRowValues(all, 0, ctx);
                for (int i = 0; i < header.size(); i++) {
                    // Example: a header of "Code", blank, "Name" gives columns A and C with the
                    // names Code and Name. Blank cells are skipped, so the chosen column letters
                    // need not be contiguous.
                    String name = (header.get(i) == null) ? "" : header.get(i).toString().trim();
                    if (name.length() > 0) {
                        cols.add(all.get(i));
                        names.add(name);
                    }
                }
                // Starting at index 1 (the second sheet row), the loop stops at the first row
                // whose chosen columns are all blank, or at 65535. Example: a header plus 3 data
                // rows leaves row at 4, the 1-based number of the last data row; a header alone
                // leaves row at 1.
                while (!cols.isEmpty() && row < 65535 && !ExcelHelper.valuesIsBlank(helper.getRowValues(cols, row, ctx))) {
                    row++;
                }
            } finally {
                try {
                    helper.closeExcel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Checked only after the helper is closed, so the file is closed even when the header
            // holds no names.
            if (cols.isEmpty()) {
                return RETCODE_EMPTY_FILE;
            }

            try {
                // Every existing column is deleted first, so the imported columns replace the old
                // ones rather than being added to them.
                ctx.getContentResolver().delete(MyProvider.CONTENT_URI_COLUMNS, null, null);
                for (int i = 0; i < cols.size(); i++) {
                    WizardTools.addColumn(ctx, cols.get(i), names.get(i),
                            ctx.getString(i == 0 ? R.string.db_type_barcode : R.string.db_type_string), "", i != 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return RETCODE_ERROR_DATABASE;
            }

            AppConfig.setFichPlantilla(ctx, fileName);
            AppConfig.setFilaInicio(ctx, "2");
            // Math.max keeps the end row at 2 or more even for a header-only sheet, where row is
            // 1.
            AppConfig.setFilaFin(ctx, String.valueOf(Math.max(2, row)));
            AppConfig.createExcelCols(ctx);
            return format;
        }
    }
}
