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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

/** Graba en segundo plano una nueva entrada en el fichero Excel. */
public class NewExcelItemAsyncSaveFile extends AsyncSaveFileFragmentBase {


    /**
     * Each call starts a new task. The fragment only tracks the running flag and forwards the
     * result to mCallbacks.
     */
    @Override
    public void saveToFile(Context appContext, String fileName, ArrayList<String> data, ArrayList<ColumnVO> columnsList, int posicion, int mode, boolean isChildFragment) {

        new editItemSaveAsyncTask(this, appContext, fileName, data, columnsList, posicion, mode, isChildFragment).execute();
    }



    //tarea asyncrona
    static class editItemSaveAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Held weakly because the task can outlive the fragment. Every use checks for null, and
         * with no fragment the state update or callback is skipped.
         */
        private WeakReference<NewExcelItemAsyncSaveFile> fragment;

        /**
         * Held strongly until the task ends or is cancelled.
         */
        private Context appContext;
        private String fileName;
        private ArrayList<String> data;
        private ArrayList<ColumnVO> columnsList;
        private int posicion;
        private int mode;
        private boolean isChildFragment;


        editItemSaveAsyncTask(NewExcelItemAsyncSaveFile fragment, Context appContext, String fileName, ArrayList<String> data, ArrayList<ColumnVO> columnsList, int posicion, int mode, boolean isChildFragment ) {
            super();

            // Use a WeakReference to ensure the fragment can be garbage collected
            this.fragment = new WeakReference<>(fragment);

            //guardamos los parámetros que necesitremos
            this.appContext = appContext;

            this.fileName = fileName;

            this.data = data;
            this.columnsList = columnsList;
            this.posicion = posicion;
            this.mode = mode;

            this.isChildFragment = isChildFragment;


            //salvamos estado del fragment
            NewExcelItemAsyncSaveFile f = this.fragment.get();
            // The fragment is marked not running while the task is only constructed. It switches
            // to running when doInBackground starts.
            if (f != null) {
                f.setIsRunning(false);
            }

        }



        @Override
        protected Integer doInBackground( Void... params ) {

            NewExcelItemAsyncSaveFile f = fragment.get();
            if (f != null) {
                f.setIsRunning(true);
            }

            try {

                //guardamos los datos
                //grabamos en excel
                int ret = grabarExcel(appContext, fileName, data, columnsList, posicion, mode);
                return new Integer(ret);

            } catch (Exception e) {
                e.printStackTrace();
                // -1 matches the failure code of grabarExcel, so the callback receives 0 for
                // success and -1 for any failure.
                return new Integer(-1);
            }
        }


        @Override
        protected void onPostExecute(Integer result) {

            // The result reaches the callbacks only if the fragment is still alive and has
            // callbacks attached; otherwise it is dropped.
            NewExcelItemAsyncSaveFile f = fragment.get();
            if (f != null) {
                if (f.mCallbacks != null) {
                    f.mCallbacks.onPostExecute(f.mID, isChildFragment, result);
                }

                //salvamos estado del fragment
                f.setIsRunning(false);
            }

        }


        // On cancel, clear references
        @Override
        protected void onCancelled() {

            NewExcelItemAsyncSaveFile f = fragment.get();
            if (f != null) {
                //salvamos el estado del fragment
                f.setIsRunning(false);
            }

            // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so these
            // fields are no longer read by the callbacks. A grabarExcel call already running
            // received them as arguments and keeps its own references.
            fragment = null;

            //liberamos los parámetros
            appContext = null;

            fileName = null;
            data = null;
            columnsList = null;

        }


        /**
         * Graba en Excel el contenido de la entrada
         * @param context
         * @param fileName el nombre del archivo de entrada Excel con las entradas
         * @param data Los datos a grabar
         * @param columnsList con la configuración de columnas del fichero
         * @param posicion no usado
         * @param mode no usado
         **/
        private int grabarExcel(Context context, String fileName, ArrayList<String> data, ArrayList<ColumnVO> columnsList, int posicion, int mode) {

            // Returns 0 also when no empty row is found. In that case the file is opened and
            // closed without writing anything.
            ExcelHelper excelHelper = null;
            try {


                //recogemos el fiche excel sobre el mismo
                if (ASFFileHelper.mustUseASF()) {
                    ASFFileHelper.ASFFile excelFile = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);
                    excelHelper = (new ExcelFactory()).createExcelHelper(context, excelFile);

                } else {
                    File excelFile = ExternalStoragePublicData.getFile("scanpet", fileName);
                    excelHelper = (new ExcelFactory()).createExcelHelper(excelFile);

                }

                //buscamos una fila vacia donde meter el nuevo registro
                int filaInicio = 1;
                int filaFin = 1;
                // In additive mode the search gets 1 and 1. Otherwise it gets FilaInicio and
                // FilaFin + 1; for example, "2" and "10" give 2 and 11.
                if (!AppConfig.getAdditiveMode(context)) {
                    filaInicio = (new Integer(AppConfig.getFilaInicio(context))).intValue();
                    filaFin = (new Integer(AppConfig.getFilaFin(context))).intValue() + 1;
                }

                // A negative row means no place was found: the update is skipped and -1 returned.
                int nuevaFila = excelHelper.findFirstEmptyRow(filaInicio, filaFin, getColsExcel(columnsList), true, context.getApplicationContext() );

                if (nuevaFila >= 0) {

                    //procedemos a actualizar el excel
                    //generamos la imagen de edicion
                    if (ASFFileHelper.mustUseASF()) {
                        // Before any cell is set, edits are directed at a hidden working file in
                        // the same folder named "._" + fileName; for example, "datos.xlsx" becomes
                        // "._datos.xlsx". commitExcel runs only after all writes.
                        ASFFileHelper.ASFFile editFile = ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getScanpetFolder(context), "." + "_" + fileName);
                        excelHelper.editExcel(context, ASFFileHelper.getUri(editFile));
                    } else {
                        File editFile = ExternalStoragePublicData.getFile("scanpet", "." + "_" + fileName);
                        excelHelper.editExcel(editFile);
                    }

                    //Gestionar la fila de Títulos si está seleccionado
                    if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {
                        // The header row is the configured start row.
                        excelHelper.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), columnsList);
                    }


                    //actualizamos los registros
                    for (int nCols = 0; nCols < columnsList.size(); nCols++) {

                        //obtenemos las propiedades de la columna
                        ColumnVO colum = columnsList.get(nCols);

                        //obtenemos la columna excel a actualizar
                        String excelCol = colum.getExcel_col();

                        //obtenemos el valor actualizado
                        String text = data.get(nCols);

                        // data is read by the same index as columnsList, so both lists must follow
                        // the same column order. A shorter data list throws, and the save returns
                        // -1. Types are compared to resource strings and must match them exactly.
                        if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_number))
                                || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)))
                                || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement)))
                                || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars)))) {

                            //actualizamos la hoja
                            excelHelper.setCellValueNumber(text, excelCol, nuevaFila);

                        } else if ((colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo))
                                || colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw)))
                                   && (AppConfig.getSavePhotoAsLink(appContext))) {
                            //actualizamos la hoja
                            excelHelper.setCellValueImageFormula(text, excelCol, nuevaFila);
                        } else if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula)) ) {
                            //actualizamos la hoja con el valor de la cadena de entrada traducida
                            excelHelper.setCellValueFormula(AppConfig.generateFormula(colum.getDefault_value(), nuevaFila), text, excelCol, nuevaFila);
                        } else {
                            // Everything else lands here as text, including photo and draw columns
                            // when SavePhotoAsLink is off.
                            excelHelper.setCellValueText(text, excelCol, nuevaFila);
                        }
                    }

                    //actualizamos las formulas
                    for (int nCols = 0; nCols < columnsList.size(); nCols++) {

                        //obtenemos las propiedades de la columna
                        ColumnVO colum = columnsList.get(nCols);

                        //obtenemos la columna excel a actualizar
                        String excelCol = colum.getExcel_col();

                        //si existe la formula la actualizamos
                        if ( colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula)) ) {

                            // Recalculation runs only after every cell of the row is written, so
                            // formulas referring to other columns of that row see the new values.
                            excelHelper.recalculateCellFormula(excelCol, nuevaFila);
                        }
                    }

                    //commit del excel
                    excelHelper.commitExcel(context);

                }

                //cerramos el fichero excel
                excelHelper.closeExcel();

                return nuevaFila >= 0 ? 0 : -1;

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                if (excelHelper != null) excelHelper.closeExcel();
                return -1;
            }
        }


        //obtenemos un vector con las letras de las columnas del excel
        private Vector <String> getColsExcel(ArrayList<ColumnVO> columnsList) {
            // Letters are kept in columnsList order, one per column, duplicates included.
            Vector <String> cols = new Vector <String> ();

            for (int i = 0; i < columnsList.size(); i++) {
                ColumnVO colum = (ColumnVO) columnsList.get(i);

                cols.add(colum.getExcel_col());
            }

            return cols;
        }
    }

    
}
