/*
 * Copies every file in the template's photo folder into a new photo folder named after a given
 * file, off the main thread. A call to doAction starts an ActionAsyncTask whose doInBackground
 * runs the private doAction. That method either copies through document URIs (ASFFileHelper) or
 * through paths on external storage, as ASFFileHelper.mustUseASF() decides. The outcome is kept in
 * the task's fileName and retCode fields, and getReturnArguments packs them into a Bundle under
 * PAR_FILENAME and PAR_RETCODE.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;

import java.util.ArrayList;
import java.util.ListIterator;

/** Copia en segundo plano la carpeta de fotos de la plantilla a la carpeta de fotos del nuevo fichero. */
public class MainAsyncNewFile extends AsyncFragmentBase {

    public static final String FRAGMENT_ID = "FRAGMENT_MainAsyncNewFile";

    //parametros
    public static final String PAR_FILENAME = "PAR_FILENAME";

    //retornos
    public static final String PAR_RETCODE = "PAR_RETCODE";

    //codigos de retorno
    public static final int RETCODE_OK = 0;
    /**
     * Return codes: RETCODE_OK when every file was copied, RETCODE_ERROR_UNKOWN when any step
     * threw.
     */
    public static final int RETCODE_ERROR_UNKOWN = -1;

    /**
     * fileName names the new file; its photo folder becomes "PHOTOS_" + fileName. Each call starts
     * a separate task.
     */
    public void doAction(String fileName) {

        new ActionAsyncTask(this, fileName).execute();
    }


    //classe privada con la logica a ejecutar en background
    private static class ActionAsyncTask extends ActionAsyncTaskBase {


        private String fileName;
        private int retCode;

        ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
            super(fragment);

            this.fileName = fileName;
            // Starts as the error code, so a run that never reaches the end of doAction still
            // reports failure.
            retCode = RETCODE_ERROR_UNKOWN;

            //salvamos el estado
            setIsRunning(false);
        }


        // On cancel, clear references
        @Override
        protected void onCancelled() {
            super.onCancelled();

            // After a cancel, getReturnArguments puts a null file name in the Bundle.
            fileName = null;
        }


        @Override
        protected Bundle getReturnArguments() {
            //preparamos los datos de retorno
            Bundle args = new Bundle();
            // Both values come from the fields that doAction sets, so the Bundle matches the last
            // completed run.
            args.putString(PAR_FILENAME, fileName);
            args.putInt(PAR_RETCODE, retCode);
            return args;
        }



        @Override
        protected Integer doInBackground( Void... params ) {

            setIsRunning(true);

            try {
                int ret = doAction(getAppContext(), fileName);
                return new Integer(ret);

            } catch (Exception | OutOfMemoryError e) {
                // retCode is left unchanged here, so it keeps its initial error value unless
                // doAction already set it.
                e.printStackTrace();
                return new Integer(RETCODE_ERROR_UNKOWN);
            }

        }


        /**
         * For example, a template file "a.xls" and fileName "b.xls" copy each file from
         * PHOTOS_a.xls into PHOTOS_b.xls. Files copied before an exception stay in the
         * destination.
         */
        private int doAction(Context context, String fileName) {

            try {

                if (ASFFileHelper.mustUseASF()) {

                    String photosFileNameTemplate = "PHOTOS_" + AppConfig.getFichPlantilla(context);
                    String photosFileNameActual = "PHOTOS_" + fileName;

                    //obtenemos las carpetas
                    ASFFileHelper.ASFFile photosFolderTemplate = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), photosFileNameTemplate);
                    // The folder returned here is the parent of every document created in the
                    // loop.
                    ASFFileHelper.ASFFile photosFolderActual = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), photosFileNameActual);

                    //obtenemos todas las fotos
                    ArrayList<String> photoList = ASFFileHelper.getFilesInPath(context, ASFFileHelper.getUri(photosFolderTemplate), true);

                    //la recorremos y copiamos cada archivo
                    for (ListIterator<String> it = photoList.listIterator(); it.hasNext(); ) {
                        // Each name is looked up again in the template folder. A destination
                        // document with the same name and a generic binary MIME type is created,
                        // then the contents are copied into it.
                        String photoName = it.next();

                        //abrimos el archivo original
                        ASFFileHelper.ASFFile photoFileSource = ASFFileHelper.findFile(context, ASFFileHelper.getUri(photosFolderTemplate), photoName);

                        //creamos el archivo de destino
                        Uri photoFileOutUri = DocumentsContract.createDocument(context.getContentResolver(), ASFFileHelper.getUri(photosFolderActual),
                                "application/octet-stream", photoName);

                        //lamamos al copyFile
                        ASFFileHelper.copyFile(context, ASFFileHelper.getUri(photoFileSource), photoFileOutUri);
                    }

                } else {
                    // In this branch both folders are paths under the "scanpet" directory of
                    // external storage.
                    String photosFileNameTemplate = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(context);
                    String photosFileNameActual = "scanpet/PHOTOS_" + fileName;

                    //creamos la carpeta si no existe
                    ExternalStoragePublicData.createDirectory(photosFileNameActual);

                    //obtenemos todas las fotos
                    ArrayList<String> photoList = ExternalStoragePublicData.getFilesInPath(photosFileNameTemplate, true);

                    //la recorremos y copiamos cada archivo
                    for (ListIterator<String> it = photoList.listIterator(); it.hasNext(); ) {
                        // Source and destination files keep the same name.
                        String photoName = it.next();

                        //copiamos cada fichero en el directorio de la foto
                        ExternalStoragePublicData.copyFileinExternalStorage(photosFileNameTemplate, photoName, photosFileNameActual, photoName);


                    }
                }

                this.fileName = fileName;

                // Only reached after every copy in the chosen branch succeeded.
                this.retCode = RETCODE_OK;

                return RETCODE_OK;

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();

                this.fileName = fileName;
                this.retCode = RETCODE_ERROR_UNKOWN;

                //informamos del error
                return RETCODE_ERROR_UNKOWN;
            }
        }

    }
}
