/*
 * Runs a row-deletion pass over a spreadsheet on a background thread in one of two modes. With
 * idAction 1, the output goes to a new "_bis" file: any existing file of that name is backed up
 * first, the photos folder is copied, and commitWithCopyExcel finishes the write. With any other
 * idAction, the output is edited into a ".temp_..._bis" target and finished with commitExcel. In
 * both modes, the column lists passed to deleteRowsWithEmptyCol are built from the shared static
 * AppConfig.excelCols, which is created on demand if null. The task returns 0, -1 or
 * RETCODE_ERROR_NOSPACE, and its Bundle carries the action and file name back to the host.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.Vector;

public class FileFragmentAsyncDeleteUnchangedRows extends AsyncFragmentBase {

    /**
     * Tag for this headless fragment in the activity's FragmentManager.
     */
    public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows";
    public static final String PAR_IDACTION = "PAR_IDACTION";
    public static final String PAR_FILENAME = "PAR_FILENAME";

    /**
     * Returned only by action 1, when copying the photos folder throws. Any exception from that
     * copy maps to this code.
     */
    public static final int RETCODE_ERROR_NOSPACE = -100;

    public FileFragmentAsyncDeleteUnchangedRows() {
    }

    public void doAction(String fileName, int idAction) {

        new ActionAsyncTask(this, fileName, idAction).execute();

    }

    private static class ActionAsyncTask extends ActionAsyncTaskBase {
        private String fileName;
        private int idAction;

        ActionAsyncTask(AsyncFragmentBase context, String fileName, int idAction) {
            super(context);
            this.fileName = fileName;
            this.idAction = idAction;
            // The running flag stays false until doInBackground starts.
            this.setIsRunning(false);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            fileName = null;

        }

        @Override
        protected Bundle getReturnArguments() {
            Bundle bundle = new Bundle();
            // idAction is returned so the host can tell which of the two modes finished.
            bundle.putInt(PAR_IDACTION, idAction);
            bundle.putString(PAR_FILENAME, fileName);

            return bundle;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            this.setIsRunning(true);

            try {
                int ret = doAction(getAppContext(), fileName, idAction);
                return new Integer(ret);
            } catch (Exception e) {
                e.printStackTrace();
                return new Integer(-1);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return new Integer(-1);
            }

        }

        private int doAction (Context context, String fileName, int idAction) {

            // Action 1: write the result to a new "_bis" file along with a copy of its photos folder
            if (idAction == 1) {

                try {
                    try {
                        ExcelHelper excelHelper = null;

                        if (ASFFileHelper.mustUseASF()){
                            ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);

                            excelHelper = new ExcelFactory().createExcelHelper(context, file);
                        } else {
                            excelHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
                        }

                        // The extension comes from getExcelFormat: 1 gives "xls", 2 gives "xlsx",
                        // and any other value leaves it empty. Example: "stock.xlsx" with format 2
                        // gives "stock_bis.xlsx".
                        String extension = "";
                        if (excelHelper.getExcelFormat() == 1)
                            extension = "xls";

                        if (excelHelper.getExcelFormat() == 2)
                            extension = "xlsx";

                        String dbName = BasicStorage.FileNameWithoutExtension(fileName) + "_bis." + extension;

                        // An existing "_bis" file is backed up before it is used as the new
                        // target.
                        BasicStorage.backupFileIfAlreadyExists(context, "scanpet", dbName);

                        if (ASFFileHelper.mustUseASF()){
                            ASFFileHelper.ASFFile file3 = ASFFileHelper.findOrCreateFile(
                                    context, ASFFileHelper.getScanpetFolder(getAppContext()), dbName);

                            excelHelper.editExcel(context, ASFFileHelper.getUri(file3));
                        } else {
                            excelHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", dbName));
                        }

                        if (AppConfig.getGestionarFilaTitulosColumnas(context)) {
                            // excelCols is a shared static list that is created on first need. The
                            // getAllCols, getEditableCols and getPhotosCols helpers iterate it
                            // directly, so it must be non-null before they run.
                            if (AppConfig.excelCols == null)
                                AppConfig.createExcelCols(context);

                            excelHelper.syncHeader(new Integer(AppConfig.getFilaInicio(context)),
                                    AppConfig.excelCols);
                        }

                        try {
                            if (ASFFileHelper.mustUseASF()){
                                ASFFileHelper.copyFolder(context, ASFFileHelper.getScanpetFolder(context),
                                        "PHOTOS_" + fileName, "PHOTOS_" + dbName);
                            } else {
                                ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + fileName, "PHOTOS_" + dbName);
                            }
                        } catch (Exception ex) {
                            // The helper is closed before the no-space code is returned. The row
                            // deletion and the commit are both skipped.
                            excelHelper.closeExcel();
                            return RETCODE_ERROR_NOSPACE;
                        }

                        try {
                            if (AppConfig.excelCols == null)
                                AppConfig.createExcelCols(context);

                            // Passes all columns, the editable columns, the photo columns (or
                            // null), the target name and the start and end rows from AppConfig.
                            excelHelper.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), dbName, new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)), context.getApplicationContext());

                            // Action 1 finishes with commitWithCopyExcel, while the other mode
                            // uses commitExcel(context).
                            excelHelper.commitWithCopyExcel();

                            excelHelper.closeExcel();

                            return 0;
                        } catch (Exception ex) {

                            // A failure during deletion or commit gives -1, as distinct from the
                            // no-space code used for the photo copy.
                            ex.printStackTrace();

                            return -1;

                        }

                    } catch (Exception e) {

                        // This catch covers failures earlier in action 1: opening the source,
                        // naming and backing up the target, pointing the edits at it, or syncing
                        // the header.
                        e.printStackTrace();

                        return -1;

                    }
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();

                    return -1;
                }
            } else {

                try {
                    ExcelHelper excelHelper = null;

                    if (ASFFileHelper.mustUseASF()) {

                        ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);
                        excelHelper = new ExcelFactory().createExcelHelper(context, file);

                        String extension = "";
                        if (excelHelper.getExcelFormat() == 1)
                            extension = "xls";

                        if (excelHelper.getExcelFormat() == 2)
                            extension = "xlsx";

                        // Example: "stock.xls" with format 1 is edited into ".temp_stock_bis.xls"
                        // in the same folder.
                        ASFFileHelper.ASFFile file3 = ASFFileHelper.findOrCreateFile(
                                context, ASFFileHelper.getScanpetFolder(context), ".temp_" + BasicStorage.FileNameWithoutExtension(fileName) + "_bis." + extension);

                        excelHelper.editExcel(context, ASFFileHelper.getUri(file3));
                    } else {
                        excelHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

                        String extension = "";
                        if (excelHelper.getExcelFormat() == 1)
                            extension = "xls";

                        if (excelHelper.getExcelFormat() == 2)
                            extension = "xlsx";

                        excelHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", ".temp_" + BasicStorage.FileNameWithoutExtension(fileName) + "_bis." + extension));
                    }

                    if (AppConfig.getGestionarFilaTitulosColumnas(context)) {
                        if (AppConfig.excelCols == null)
                            AppConfig.createExcelCols(context);

                        excelHelper.syncHeader(new Integer(AppConfig.getFilaInicio(context)),
                                AppConfig.excelCols);
                    }

                    if (AppConfig.excelCols == null)
                        AppConfig.createExcelCols(context);

                    // This mode passes the original fileName, where action 1 passes the new
                    // dbName.
                    excelHelper.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), fileName, new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)), context.getApplicationContext());

                    excelHelper.commitExcel(context);

                    excelHelper.closeExcel();

                    return 0;
                } catch (Exception e) {

                    e.printStackTrace();

                    return -1;

                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();

                    return -1;
                }
            }
                
            
        }// Fin doAction

        /**
         * Returns the Excel column of every configured column, in configuration order.
         */
        private Vector<String> getAllCols() {
            Vector<String> colEditables = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                colEditables.add(AppConfig.excelCols.get(i).getExcel_col());
            }

            return colEditables;
        }

        /**
         * A null editable flag is treated as not editable. Only an explicit true adds the column.
         */
        private Vector<String> getEditableCols() {
            Vector<String> colEditables = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if (AppConfig.excelCols.get(i).getEditable() != null && AppConfig.excelCols.get(i).getEditable())
                    colEditables.add(AppConfig.excelCols.get(i).getExcel_col());
            }

            return colEditables;
        }

        // One entry per column: the Excel column for photo/draw columns, null otherwise; null if there are none
        private Vector<String> getPhotosCols(Context context) {
            Vector<String> colFotos = new Vector<String>();
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if (AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_photo))
                        || AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_draw)))
                    colFotos.add(AppConfig.excelCols.get(i).getExcel_col());
                else colFotos.add(null);
            }

            // Example: columns A text, B photo, C number give [null, "B", null], so positions stay
            // aligned with excelCols.
            if (colFotos.size() == 0)  return null;

            boolean emptyVector = true;

            for (int i = 0; i < colFotos.size(); i++) {
                if (colFotos.get(i) != null)
                    emptyVector = false;
            }

            if (emptyVector)   return null;

            return colFotos;
        }

    }// Fin ActionAsyncTask

}
