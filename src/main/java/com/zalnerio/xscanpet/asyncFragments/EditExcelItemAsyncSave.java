/*
 * Saves one row of edited values into a spreadsheet on a background thread and reports an integer
 * result to the host. saveToFile starts a static AsyncTask that holds this fragment only through a
 * weak reference. The task sets the running flag when it is built, writes the cells in
 * grabarExcel, then hands the result (0 or -1) to mCallbacks with mID and closingApp before
 * clearing the flag. grabarExcel writes to the first empty row in additive mode when guardarFoto
 * is 0, and to posicion otherwise. In both cases it opens the source file and points its edits at
 * the "._" copy, optionally syncs the header, writes and recalculates the cells, then commits and
 * closes.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Each call to saveToFile runs its own task. If mCallbacks is null when the task ends, only the
 * running flag is cleared and the result is dropped.
 */
public class EditExcelItemAsyncSave extends AsyncSaveFileFragmentBase {
	

	@Override
	public void saveToFile(Context context, String fileName, ArrayList<String> values, ArrayList<ColumnVO> cols,
									 int posicion, int guardarFoto, boolean closingApp)
	{

		// values and cols are stored in the task by reference, not copied, so the caller must
		// leave them unchanged until the result is reported.
		new editItemSaveAsyncTask(this, context, fileName, values, cols, posicion, guardarFoto, closingApp).execute();

	}// Fin saveToFile



    /**
     * The class is static and reaches the fragment only through a WeakReference, so a pending save
     * does not keep the fragment alive. Because of this, every access null-checks the fragment.
     */
    private static class editItemSaveAsyncTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<EditExcelItemAsyncSave> fragment;
		private Context appContext;
		private String fileName;
		private ArrayList<ColumnVO> excelCols;
		private int posicion;
		private int guardarFoto;
		private ArrayList<String> values;
		/**
		 * closingApp is never used in the save itself. It is only passed back through the callback
		 * so the host knows the context in which the save was requested.
		 */
		private boolean closingApp;

        editItemSaveAsyncTask(EditExcelItemAsyncSave context, Context _appContext, String _fileName,
							  ArrayList<String> _values, ArrayList<ColumnVO> _cols, int _posicion, int _guardarFoto, boolean _closingApp) {
            fragment = new WeakReference<>(context);
			appContext = _appContext;
            fileName = _fileName;
            values = _values;
            excelCols = _cols;
			posicion = _posicion;
			guardarFoto = _guardarFoto;
			closingApp = _closingApp;

			// The running flag is set here, as soon as the save is queued.
			EditExcelItemAsyncSave asyncFragment = this.fragment.get();
            if (asyncFragment != null) {
                asyncFragment.setIsRunning(true);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The flag is set again from the worker thread, so it is true while grabarExcel runs
            // even if the fragment was unavailable when the task was built.
            EditExcelItemAsyncSave asyncFragment = fragment.get();
            if (asyncFragment != null) {
                asyncFragment.setIsRunning(true);
            }
            try {
				int ret = grabarExcel(appContext, fileName, values, excelCols, posicion, guardarFoto);
				return new Integer(ret);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return new Integer(-1);
			}
        }

        @Override
        protected void onPostExecute(Integer result) {
            EditExcelItemAsyncSave frag = fragment.get();
            if (frag != null) {
                // The callback runs before the running flag is cleared, so code inside it still
                // sees the save as running.
                if (frag.mCallbacks != null) {
					frag.mCallbacks.onPostExecute(frag.mID, closingApp, result);
                }
                frag.setIsRunning(false);
            }
        }

        @Override
        protected void onCancelled() {
            EditExcelItemAsyncSave frag = fragment.get();
            if (frag != null) {
                frag.setIsRunning(false);
            }
            // AsyncTask does not call onPostExecute after cancellation. A cancelled save therefore
            // only resets the flag and drops its references, and the callback is never told.
            fragment = null;
			appContext = null;
			fileName = null;
			values = null;
			excelCols = null;
        }

        /**
         * Returns 0 once the edits are committed and -1 otherwise. Example: additive mode on with
         * guardarFoto 0 writes to the first empty row. The same mode with guardarFoto 1 uses
         * posicion, as does any call with additive mode off.
         */
        private int grabarExcel(Context context, String fileName, ArrayList<String> values, ArrayList<ColumnVO> cols, int posicion, int guardarFoto) {
			if (AppConfig.getAdditiveMode(context) && guardarFoto == 0) {
				ExcelHelper excelHelper = null;
				try {

                    if (ASFFileHelper.mustUseASF()) {
                        // The original file is only read through the helper. All writes go to the
                        // copy that editExcel targets.
                        ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);

                        excelHelper = new ExcelFactory().createExcelHelper(context, file);
                    } else {
                        excelHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
                    }

                    // Additive mode: the new row goes into the first empty row
                    int row_num = excelHelper.findFirstEmptyRow(1, 1, getColsExcel(cols), true, context.getApplicationContext());
                    // A negative row means no empty row was found. Nothing is written or
                    // committed, the helper is still closed and -1 is returned.
                    if (row_num >= 0) {
                        // Edits are written to the hidden "._" copy of the file
                        if (ASFFileHelper.mustUseASF()) {
                            // findOrCreateFile ensures the copy exists even on the first save of
                            // this file.
                            ASFFileHelper.ASFFile file3 = ASFFileHelper.findOrCreateFile(
                                    context, ASFFileHelper.getScanpetFolder(context), "._" + fileName);

                            excelHelper.editExcel(context, ASFFileHelper.getUri(file3));
                        } else {
                            excelHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
                        }

						// When the app manages the column title row, the header at getFilaInicio
						// is rewritten from cols before any data cell is written.
						if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {
							excelHelper.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), cols);
						}

                        // values and cols are parallel lists: values.get(i) fills the column in
                        // cols.get(i). If values is shorter than cols, an
                        // IndexOutOfBoundsException is thrown, which is caught below and returns
                        // -1.
                        for (int i = 0; i < cols.size(); i++) {
                            ColumnVO col = cols.get(i);
                            String columnIndex = col.getExcel_col();
                            String value = values.get(i);

                            // Number, autoincrement, autodecrement and 5stars columns are written
                            // as numbers. Photo and draw columns become an image formula only when
                            // save-as-link is on; otherwise they fall through to plain text.
                            if (col.getData_type().equals(appContext.getResources().getString(R.string.db_type_number)) ||
                                    col.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)) ||
                                    col.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement)) ||
                                    col.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars)))
                                excelHelper.setCellValueNumber(value, columnIndex, row_num);
                            else {
                                if ((col.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) ||
                                        col.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) &&
                                        AppConfig.getSavePhotoAsLink(appContext)) {
                                    excelHelper.setCellValueImageFormula(value, columnIndex, row_num);
                                } else if (col.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
                                    // The formula is generated from the column's default value and
                                    // the target row number, so each row gets a formula built for
                                    // its own row.
                                    excelHelper.setCellValueFormula(
                                            AppConfig.generateFormula(col.getDefault_value(), row_num), value, columnIndex, row_num);
                                } else
								excelHelper.setCellValueText(value, columnIndex, row_num);
                            }
                        }

						// Recalculation is a separate pass that starts after every cell of the row
						// is set. Any formula reading another cell of the row is therefore
						// evaluated after that cell holds its new value.
						for (int i = 0; i < cols.size(); i++) {
							ColumnVO col = cols.get(i);
							String columnIndex = col.getExcel_col();

							if(col.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula)))
                                excelHelper.recalculateCellFormula(columnIndex, row_num);
						}

						// Commit happens only when a row was found. With no empty row, nothing is
						// committed.
						excelHelper.commitExcel(context);
					}

					excelHelper.closeExcel();

					// Example: row_num 12 returns 0, while row_num -1 returns -1 even though no
					// exception occurred.
					return row_num >= 0 ? 0 : -1;
				} catch (Exception e) {
					e.printStackTrace();
					// The helper is null if createExcelHelper itself threw, in which case there is
					// nothing to close.
					if (excelHelper != null) excelHelper.closeExcel();
					return -1;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return -1;
				}
			} else {

				ExcelHelper excelHelper = null;
				try {

                    if (ASFFileHelper.mustUseASF()) {

                        // Both the existing source file and the "._" copy are resolved before the
                        // helper is created.
                        ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);

                        ASFFileHelper.ASFFile file2 = ASFFileHelper.findOrCreateFile(
                                context, ASFFileHelper.getScanpetFolder(context), "._" + fileName);

                        excelHelper = new ExcelFactory().createExcelHelper(context, file);

                        excelHelper.editExcel(context, ASFFileHelper.getUri(file2));
                    } else {
                        excelHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

                        excelHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
                    }

					if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {
						excelHelper.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), cols);
					}

					for (int i = 0; i < cols.size(); i++) {
						ColumnVO col = cols.get(i);
						String columnIndex = col.getExcel_col();
						String value = values.get(i);

						if (col.getData_type().equals(appContext.getResources().getString(R.string.db_type_number)) ||
								col.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)) ||
								col.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement)) ||
								col.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars)))
							excelHelper.setCellValueNumber(value, columnIndex, posicion);
						else {
							if ((col.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) ||
									col.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) &&
									AppConfig.getSavePhotoAsLink(appContext))
								excelHelper.setCellValueImageFormula(value, columnIndex, posicion);
							else if (col.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula)))    {
                                excelHelper.setCellValueFormula(
                                        AppConfig.generateFormula(col.getDefault_value(), posicion), value, columnIndex, posicion);
                            } else
							excelHelper.setCellValueText(value, columnIndex, posicion);
						}
					}

					for (int i = 0; i < cols.size(); i++) {
						ColumnVO col = cols.get(i);
						String columnIndex = col.getExcel_col();

						if(col.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula)))
                            excelHelper.recalculateCellFormula(columnIndex, posicion);
					}

					excelHelper.commitExcel(context);

					excelHelper.closeExcel();

					return 0;
				} catch (Exception e) {
					e.printStackTrace();
					if (excelHelper != null) excelHelper.closeExcel();
					return -1;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return -1;
				}
			}

		}

        /**
         * Collects the Excel column of each entry in cols, in list order. The result tells
         * findFirstEmptyRow which columns to examine.
         */
        private Vector<String> getColsExcel(ArrayList<ColumnVO> cols) {
            Vector<String> colsExcel = new Vector<String>();
            for (int j = 0; j < cols.size(); j++) {
                colsExcel.add(cols.get(j).getExcel_col());
            }

            return colsExcel;
        }


   }

}
