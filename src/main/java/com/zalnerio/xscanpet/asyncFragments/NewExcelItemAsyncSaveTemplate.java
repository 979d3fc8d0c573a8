package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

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

/** Graba en segundo plano una nueva entrada en el fichero plantilla. */
public class NewExcelItemAsyncSaveTemplate extends AsyncSaveFileFragmentBase {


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
         * Held weakly because the task can outlive the fragment. Each use checks for null first.
         */
        private WeakReference<NewExcelItemAsyncSaveTemplate> fragment;

        private Context appContext;

        private String fileName;
        private ArrayList<String> data;
        private ArrayList<ColumnVO> columnsList;
        private int posicion;
        private int mode;
        private boolean isChildFragment;


        editItemSaveAsyncTask(NewExcelItemAsyncSaveTemplate fragment, Context appContext, String fileName, ArrayList<String> data, ArrayList<ColumnVO> columnsList, int posicion, int mode, boolean isChildFragment) {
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
            NewExcelItemAsyncSaveTemplate f = this.fragment.get();
            // The fragment is not running until doInBackground starts.
            if (f != null) {
                f.setIsRunning(false);
            }

        }



        @Override
        protected Integer doInBackground( Void... params ) {

            NewExcelItemAsyncSaveTemplate f = fragment.get();
            if (f != null) {
                f.setIsRunning(true);
            }

            try {

                //guardamos los datos
                //grabamos en excel
                int ret = grabarExcel(appContext, fileName, data, columnsList, posicion, mode);
                return new Integer(ret);

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                // Any failure ends as -1, the same code grabarExcel returns on error.
                return new Integer(-1);
            }
        }


        @Override
        protected void onPostExecute(Integer result) {

            // With no fragment or no callbacks, the result is dropped without notice.
            NewExcelItemAsyncSaveTemplate f = fragment.get();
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

            NewExcelItemAsyncSaveTemplate f = fragment.get();
            if (f != null) {
                //salvamos el estado del fragment
                f.setIsRunning(false);
            }

            // onPostExecute does not run after a cancel. A grabarExcel call in progress keeps its
            // own argument references.
            fragment = null;

            //liberamos los parámetros
            appContext = null;

            fileName = null;
            data = null;
            columnsList = null;

        }


        /**
         * Graba en Excel el contenido de la entrada y actualiza la fila fin de la plantilla
         * @param context
         * @param fileName el nombre del archivo de entrada con las entradas
         * @param data Los datos a grabar
         * @param columnsList con la informacion de mapeo del fichero
         * @param posicion no usado
         * @param mode no usado
         * */
        private int grabarExcel(Context context, String fileName, ArrayList<String> data, ArrayList<ColumnVO> columnsList, int posicion, int mode) {

            // Writes the entry into the template and moves FilaFin to the row used. Returns 0 also
            // when no empty row is found; then nothing is written and FilaFin keeps its value.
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

                //ojo con la posicion; siempre se hace sobre la fila fin de datos
                int nuevaFila = (new Integer(AppConfig.getFilaFin(context))).intValue();

                //buscamos una fila vacia en la plantilla debajo de la posición actual
                nuevaFila = excelHelper.findFirstEmptyRow((new Integer(AppConfig.getFilaInicio(context))).intValue(),
                                                          nuevaFila,
                                                          getColsExcel(columnsList),
                                                          true,
                                                          context.getApplicationContext() );

                // The search runs from FilaInicio with FilaFin as the upper bound, and no +1 is
                // added. With start "2" and end "10" it gets 2 and 10. A save at row 11 stores
                // "11", which becomes the next bound.
                if (nuevaFila >= 0) {

                    //procedemos a actualizar el excel
                    //generamos la imagen de edicion
                    if (ASFFileHelper.mustUseASF()) {
                        // Before any cell is set, edits go to the hidden working file "._" +
                        // fileName in the same folder.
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

                        //las columnas no editables se actualizan con el valor de la entrada
                        if (colum.getEditable() == null || !colum.getEditable()) {
                            // A null editable flag counts as not editable. Editable columns get no
                            // value and no photo copy here, so the template row keeps what it had.
                            if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_number))
                                    || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)))
                                    || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement)))
                                    || (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars))) ) {

                                //actualizamos la hoja
                                excelHelper.setCellValueNumber(text, excelCol, nuevaFila);

                            } else if ((colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo))
                                    || colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw)))
                                    && (AppConfig.getSavePhotoAsLink(appContext))) {
                                //actualizamos la hoja
                                excelHelper.setCellValueImageFormula(text, excelCol, nuevaFila);
                            } else {
                                // Formula columns are skipped here because their formula is
                                // written below for every formula column, editable or not.
                                if (! colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
                                    excelHelper.setCellValueText(text, excelCol, nuevaFila);
                                }
                            }

                            //copiamos la/s foto/s en la carpeta de fotos de la plantilla
                            if ((colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo))
                                    || colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw)))
                                    && text != null && !text.equals("")) {

                                //obtenemos el nombre de la carpeta origen y destino de las fotos
                                if (ASFFileHelper.mustUseASF()) {
                                    // text is the photo's file name. The copy goes from the
                                    // current file's folder to the template's; for example,
                                    // PHOTOS_datos.xlsx goes to PHOTOS_plantilla.xlsx.
                                    String fichPhotoOrig = "PHOTOS_" + AppConfig.getFichActual(context);
                                    String fichPhotoDest = "PHOTOS_" + AppConfig.getFichPlantilla(context);

                                    //obtenemos el directorio a copiar "origen"
                                    ASFFileHelper.ASFFile fichOrigen = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fichPhotoOrig);

                                    //obtenemos el directorio "destino"
                                    //si no existe lo creamos
                                    ASFFileHelper.ASFFile fichDestRet = null;
                                    try {
                                        // A failure here is ignored and fichDestRet stays null.
                                        // The copies below are still attempted inside their own
                                        // try blocks.
                                        fichDestRet = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), fichPhotoDest);
                                    } catch (Exception e) {
                                    }

                                    //procedemos a copiar los/s archivos
                                    //la/s foto/s
                                    try {
                                        //leemos el archivo foto
                                        ASFFileHelper.ASFFile photoFileSource = ASFFileHelper.findFile(context, ASFFileHelper.getUri(fichOrigen), text);

                                        //creamos el archivo de destino
                                        Uri photoFileOutUri = DocumentsContract.createDocument(context.getContentResolver(), ASFFileHelper.getUri(fichDestRet),
                                                "application/octet-stream", text);

                                        //lamamos al copyFile
                                        ASFFileHelper.copyFile(context, ASFFileHelper.getUri(photoFileSource), photoFileOutUri);

                                    } catch (Exception e) {
                                        // Copy errors are only printed. The row is still written,
                                        // committed and recorded in FilaFin without that photo.
                                        // Photos copied before a failing commit remain in the
                                        // template folder.
                                        e.printStackTrace();
                                    }

                                    //el thumb
                                    if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo))) {
                                        // Only photo columns have a thumbnail, named "thumb_" +
                                        // name; for example, "img1.jpg" goes with
                                        // "thumb_img1.jpg". Draw columns copy just the file.
                                        try {
                                            //leemos el archivo foto
                                            ASFFileHelper.ASFFile photoFileSource = ASFFileHelper.findFile(context, ASFFileHelper.getUri(fichOrigen), "thumb_" + text);

                                            //creamos el archivo de destino
                                            Uri photoFileOutUri = DocumentsContract.createDocument(context.getContentResolver(), ASFFileHelper.getUri(fichDestRet),
                                                    "application/octet-stream", "thumb_"+text);

                                            //lamamos al copyFile
                                            ASFFileHelper.copyFile(context, ASFFileHelper.getUri(photoFileSource), photoFileOutUri);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {

                                    String fichDestino = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(context);
                                    String fichOrigen = "scanpet/PHOTOS_" + AppConfig.getFichActual(context);

                                    //creamos el directorio de destino si no existe
                                    try {
                                        // A failure to create the folder is ignored, and the copy
                                        // below is still attempted.
                                        ExternalStoragePublicData.createDirectory(fichDestino);
                                    } catch (Exception e) {
                                    }


                                    //copiamos el/los archivo/s
                                    //la foto
                                    try {
                                        // The file keeps the same name in both folders.
                                        ExternalStoragePublicData.copyFileinExternalStorage(fichOrigen, text, fichDestino, text);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //el thumb.
                                    if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo))) {
                                        try {
                                            // Only photo columns have a thumbnail, named "thumb_"
                                            // + name. Errors are printed and do not stop the save.
                                            ExternalStoragePublicData.copyFileinExternalStorage(fichOrigen, "thumb_" + text, fichDestino, "thumb_" + text);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                           }
                        }

                        //las formulas se escriben en todas las columnas de tipo formula
                        if (colum.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
                            //actualizamos la hoja con el valor de la cadena de entrada traducida
                            excelHelper.setCellValueFormula(AppConfig.generateFormula(colum.getDefault_value(), nuevaFila), text, excelCol, nuevaFila);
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

                    //commit del excel de la plantilla
                    excelHelper.commitExcel(context);

                    //si todo ha ido bien guardamos la posicion del fichero plantilla
                    //SOLO actualizamos si hemos guardado la entrada en el archivo plantilla
                    AppConfig.setFilaFin(context, nuevaFila+"");

                }

                //cerramos el fichero plantilla
                excelHelper.closeExcel();

                // FilaFin was stored only after commitExcel returned. A failed commit therefore
                // leaves the previous bound in place.
                return nuevaFila >= 0 ? 0 : -1;

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                if (excelHelper != null) excelHelper.closeExcel();
                return -1;
            }
        }


        //obtenemos un vector con las letras de las columnas del excel
        private Vector <String> getColsExcel(ArrayList<ColumnVO> columnsList) {
            // Letters are kept in columnsList order, one per column.
            Vector <String> cols = new Vector <String> ();

            for (int i = 0; i < columnsList.size(); i++) {
                ColumnVO colum = (ColumnVO) columnsList.get(i);

                cols.add(colum.getExcel_col());
            }

            return cols;
        }
    }

    
}
