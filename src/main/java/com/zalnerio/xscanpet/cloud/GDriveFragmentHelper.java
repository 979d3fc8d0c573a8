package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

/**
 *
 * Clase que gestiona todo lo relacionado con la sincronización con Google Drive
 *
 * Simplemente debemos usar las funciones correspondientes para que la informacion puede
 * ser volcada desde la app al cloud en Google Drive y viceversa.
 *
 * El procedimiento de uso esta centralizado aqui. La complejidad de los accesos correspondientes
 * se encuentra en las clases de Google Cloud Platform usadas por lo cual es puede simplificar
 * el uso en esta clase.
 */

public class GDriveFragmentHelper
{

    // Request code to use when launching the resolution activity
    public static final int REQUEST_ACCOUNT_PICKER = 1041;
    /**
     * Each code marks which kind of action raised the recoverable authorization exception: uploads
     * use 1042, downloads 1043 and listings 1044. The host's result callback can therefore tell
     * them apart.
     */
    public static final int REQUEST_AUTHORIZATION_UPLOAD = 1042;
    public static final int REQUEST_AUTHORIZATION_DOWNLOAD = 1043;
    public static final int REQUEST_AUTHORIZATION_FILELIST = 1044;

    /**
     * These are the integer results of the project upload and download methods. Zero means the
     * action finished, and each negative value is a distinct failure; the non-project methods
     * report through message strings instead.
     */
    public static final int RET_CODE_ACTION_FINISHED_OK = 0;
    public static final int RET_CODE_ACTION_FINISHED_ERR = -1;
    public static final int RET_CODE_FILE_NOT_FOUND = -2;
    public static final int RET_CODE_FILE_ERR_DOWNLOAD = -3;
    public static final int RET_CODE_AUTHORIZATION_REQUEST = -4;

    // los tipos de tipos mime que usamos son aquellos que deberemos dar manejo especial de forma habitual

    public static final String MIME_TEXT_PLAIN               = "text/plain";
    public static final String MIME_JPG                      = "image/jpeg";
    /**
     * Fallback type used whenever neither the caller nor the file extension gives a MIME type. It
     * applies to the upload body and, in direct-file mode, to the Drive metadata too.
     */
    public static final String MIME_EXCEL                    = "application/vnd.ms-excel";
    public static final String MIME_GOOGLE_SPREADSHEET       = "application/vnd.google-apps.spreadsheet";
    /**
     * Drive's folder type. Every create* method gives it to new folders, and the listings compare
     * against it to keep only files, or only subfolders in getFoldersInProjectsFolder.
     */
    public static final String MIME_FOLDER                   = "application/vnd.google-apps.folder";


    // obtenemos todos los nombres de ficheros de 'scanpet' en GDrive
    public static ArrayList<String> getFilesInAppFolder(final Fragment fragment, final Drive driveService) {

        // Null is returned both when consent is pending and when listing fails. A root folder that
        // is still absent gives an empty list.
        ArrayList<String> aRet = null;
        try {
            // Called for its side effects: it creates the root if missing and, when no token is
            // granted yet, throws the recoverable exception that asks the user for consent. Other
            // failures are only printed, and the listing is still attempted.
            createFolder(driveService);
        } catch(UserRecoverableAuthIOException e) {
            // The consent screen is launched from the fragment with
            // REQUEST_AUTHORIZATION_FILELIST, and the method returns at once without listing.
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return aRet;
        } catch(Exception e) {
            e.printStackTrace();
        }
        aRet = new ArrayList<>();
        try {
            // The root is looked up again instead of reusing createFolder's result. A null here,
            // meaning the root is still absent, leaves the list empty.
            File fileExported = isFolderExists(driveService);
            if(fileExported != null) {
                // Lists the root's direct children that are not in the trash, using a single
                // request with no page token.
                FileList loResult = driveService.files().list().setQ("\'" + fileExported.getId() + "\' in parents and trashed=false").execute(); //y que no los borremos
                if(loResult != null) {
                    for(File loFile : loResult.getFiles()) {
                        // Subfolders such as conf, driveProjects and PHOTOS_ folders are skipped,
                        // so only files are named. The name falls back to originalFilename when
                        // missing, and an item with neither is left out.
                        if(!loFile.getMimeType().equals(MIME_FOLDER)) {
                            if(loFile.getName() != null)
                                aRet.add(loFile.getName());
                            else if(loFile.getOriginalFilename() != null)
                                aRet.add(loFile.getOriginalFilename());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return aRet;
    }

    // obtenemos todos los nombres de ficheros de 'conf' en GDrive
    public static ArrayList<String> getFilesInAppConfigFolder(final Fragment fragment, final Drive driveService) {

        ArrayList<String> aRet = null;
        try {
            // Makes sure scanpet and scanpet/conf exist before listing. The recoverable exception
            // also bubbles out of the nested createFolder call.
            createConfigFolder(driveService);
        } catch(UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return aRet;
        } catch(Exception e) {
            e.printStackTrace();
        }
        aRet = new ArrayList<>();
        try {
            File fileFather = isFolderExists(driveService);
            // isFolderExists returns null when the root is missing, and getId then throws. The
            // catch below turns that, like any listing failure, into a null result.
            File fileExported = isConfigFolderExists(driveService, fileFather.getId());
            if(fileExported != null) {
                FileList loResult = driveService.files().list().setQ("\'" + fileExported.getId() + "\' in parents and trashed=false").execute(); //y que no los borremos
                if(loResult != null) {
                    for(File loFile : loResult.getFiles()) {
                        if(!loFile.getMimeType().equals(MIME_FOLDER)) {
                            if(loFile.getName() != null)
                                aRet.add(loFile.getName());
                            else if(loFile.getOriginalFilename() != null)
                                aRet.add(loFile.getOriginalFilename());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return aRet;
    }

    // obtenemos todos los nombres de ficheros que hay en un subfolder
    public static ArrayList<String> getFilesInSubFolder(final Drive driveService, String subFolderId) {

        // The result starts as an empty list, so a null folder id yields an empty list rather than
        // null. Null is returned only when a request fails.
        ArrayList<String> aRet = new ArrayList<>();
        if(subFolderId != null) {
            try {
                String pageToken = null;
                do {
                // Each request passes the previous nextPageToken, with null for the first page,
                // and the loop ends when Drive reports no further page. Folders larger than one
                // page are therefore listed in full, unlike the single-request listings elsewhere
                // here.
                FileList loResult = driveService.files().list().setQ("\'" + subFolderId + "\' in parents and trashed=false").setPageToken(pageToken).execute(); //y que no los borremos
                pageToken = (loResult != null) ? loResult.getNextPageToken() : null;
                if(loResult != null) {
                    for(File loFile : loResult.getFiles()) {
                        if(!loFile.getMimeType().equals(MIME_FOLDER)) {
                            if(loFile.getName() != null)
                                aRet.add(loFile.getName());
                            else if(loFile.getOriginalFilename() != null)
                                aRet.add(loFile.getOriginalFilename());
                        }
                    }
                }
                } while(pageToken != null);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return aRet;
    }

    /**
     * Returns the names of the project folders under scanpet/driveProjects. It launches consent
     * from an Activity rather than a Fragment and otherwise follows the same null and empty-list
     * rules as getFilesInAppFolder.
     */
    public static ArrayList<String> getFoldersInProjectsFolder(final Activity activity, final Drive driveService) {
        ArrayList<String> aRet = null;
        try {
            // Creates scanpet and driveProjects when absent, so a first call on a fresh account
            // leaves both folders behind even when it lists nothing.
            createProjectsFolder(driveService);
        } catch(UserRecoverableAuthIOException e) {
            activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return aRet;
        } catch(Exception e) {
            e.printStackTrace();
        }
        aRet = new ArrayList<>();
        try {
            File fileFather = isFolderExists(driveService);
            File fileExported = isProjectsFolderExists(driveService, fileFather.getId());
            if(fileExported != null) {
                FileList loResult = driveService.files().list().setQ("\'" + fileExported.getId() + "\' in parents and trashed=false").execute(); //y que no los borremos
                if(loResult != null) {
                    for(File loFile : loResult.getFiles()) {
                        // The filter is inverted here: only folders are collected, since each
                        // project is a folder.
                        if(loFile.getMimeType().equals(MIME_FOLDER)) {
                            if(loFile.getName() != null)
                                aRet.add(loFile.getName());
                            else if(loFile.getOriginalFilename() != null)
                                aRet.add(loFile.getOriginalFilename());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return aRet;
    }

    // creamos el folder principal donde volcaremos toda la info
    public static File createFolder(final Drive driveService) throws UserRecoverableAuthIOException, IOException {
        // Reuses the first non-trashed folder named scanpet anywhere in the drive. Lookup errors,
        // including the recoverable authorization one, reach the caller.
        File fileRet = isFolderExists(driveService);
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                // No parents are set, so the new folder is created at the top of My Drive.
                File fileMetadata = new File();
                fileMetadata.setName("scanpet");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                // Only the id field is requested, so the returned File carries the id but no name
                // or type. The callers here read only getId().
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                // A failed creation is reported as a null result rather than as an exception.
                fileRet = null;
            }
        }
        return fileRet;
    }

    // creamos el folder principal donde volcaremos toda la info de CONFIGURACION
    public static File createConfigFolder(final Drive driveService) throws UserRecoverableAuthIOException, IOException{
        // Going through createFolder creates the root first when it is missing. conf is then
        // looked up only among the root's children.
        File folderParent = createFolder(driveService);
        File fileRet = isConfigFolderExists(driveService, folderParent.getId());
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                File fileMetadata = new File();
                fileMetadata.setName("conf");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                // Parenting under the root places conf where isConfigFolderExists searches for it.
                fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                fileRet = null;
            }
        }
        return fileRet;
    }

    // creamos el folder principal donde volcaremos toda la info de FOTOS normales (que no file temporal);
    public static File createPhotoFolder(final Drive driveService, String fileName) throws UserRecoverableAuthIOException, IOException{
        // fileName is already the full folder name as built by the callers, for example
        // PHOTOS_stock.xls, and the folder is placed directly under the root.
        File folderParent = createFolder(driveService);
        File fileRet = isPhotoFolderExists(driveService, folderParent.getId(), fileName);
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                File fileMetadata = new File();
                fileMetadata.setName(fileName);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                fileRet = null;
            }
        }
        return fileRet;
    }

    // creamos el folder de la foto donde volcaremos toda la info de FOTOS de un proyecto
    public static File createProjectPhotoFolder(final Drive driveService, String projectName, String photosName) throws UserRecoverableAuthIOException, IOException{
        // Builds the whole chain scanpet/driveProjects/<projectName> through createProjectFolder,
        // then finds or creates the photo folder inside that project.
        File folderParent = createProjectFolder(driveService, projectName);
        File fileRet = isPhotoFolderExists(driveService, folderParent.getId(), photosName);
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                File fileMetadata = new File();
                fileMetadata.setName(photosName);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                fileRet = null;
            }
        }
        return fileRet;
    }

    // creamos el folder de los proyectos que vamos a ir haciendo accesibles desde GDrive
    public static File createProjectsFolder(final Drive driveService) throws UserRecoverableAuthIOException, IOException{
        // driveProjects sits directly under scanpet and holds one subfolder per project.
        File folderParent = createFolder(driveService);
        File fileRet = isProjectsFolderExists(driveService, folderParent.getId());
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                File fileMetadata = new File();
                fileMetadata.setName("driveProjects");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                fileRet = null;
            }
        }
        return fileRet;
    }

    // creamos el folder principal donde volcaremos toda la info de un projyecto especifico que se sincroniza con GDrive
    public static File createProjectFolder(final Drive driveService, String projectName) throws UserRecoverableAuthIOException, IOException{
        // The project folder is searched only among the children of driveProjects, so same-named
        // folders elsewhere are ignored.
        File folderParent = createProjectsFolder(driveService);
        File fileRet = isProjectFolderExists(driveService, folderParent.getId(), projectName);
        if(fileRet != null)
            return fileRet;
        if(fileRet == null) {
            try {
                File fileMetadata = new File();
                fileMetadata.setName(projectName);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
                return driveService.files().create(fileMetadata).setFields("id").execute();
            } catch (Exception ex) {
                fileRet = null;
            }
        }
        return fileRet;
    }

    // escapamos barras y comillas para usar un nombre dentro de una consulta de Drive
    private static String escapeQueryValue(String value) {
        // Null passes through; when concatenated into a query, Java turns it into the text null.
        if(value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a'b becomes a\'b and c\d becomes c\\d. In the reverse
        // order, a'b would turn into a\\'b, and that quote would end the quoted value.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // pregunta si existe el folder padre que recibe toda la info de scanpet
    private static File isFolderExists(final Drive driveService) throws UserRecoverableAuthIOException, IOException{
        // comprobamos que no exista
        FileList loResult = driveService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'scanpet' ").execute();
        // The query has no parent clause, so a scanpet folder nested anywhere counts. When several
        // exist, the loop returns the first one in the response.
        if (loResult != null) {
            for (File loFile : loResult.getFiles()) {
                return loFile;
            }
        }
        // An empty result means no such folder exists.
        return null;
    }

    // pregunta si existe el folder que contiene la info de configuración de la app y de las sincronizaciones
    private static File isConfigFolderExists(final Drive driveService, String parentId) throws UserRecoverableAuthIOException, IOException{
        // comprobamos que no exista
        FileList loResult = driveService.files().list().setQ("'"+ parentId +"' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'conf' ").execute();
        // The search is limited to children of parentId and to the folder type, so a plain file
        // named conf is never returned. Duplicates yield the first in the response.
        if (loResult != null) {
            for (File loFile : loResult.getFiles()) {
                return loFile;
            }
        }
        return null;
    }

    // pregunta si existe el folder que contiene todas las cosas de las sicnronizaciones con GDrive
    private static File isProjectsFolderExists(final Drive driveService, String parentId) throws UserRecoverableAuthIOException, IOException{
        // comprobamos que no exista
        FileList loResult = driveService.files().list().setQ("'" + parentId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'driveProjects' ").execute();
        if (loResult != null) {
            for (File loFile : loResult.getFiles()) {
                return loFile;
            }
        }
        return null;
    }

    // pregunta si existe el folder que contiene toda la info de los proyectos sincronizados con GDrive
    private static File isProjectFolderExists(final Drive driveService, String parentId, String projectName) throws UserRecoverableAuthIOException, IOException{
        // comprobamos que no exista
        FileList loResult = driveService.files().list().setQ("'" + parentId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = '" + escapeQueryValue(projectName) + "' ").execute();
        // projectName comes from the caller and may contain quotes or backslashes, so it is
        // escaped. The fixed names in the sibling lookups need no escaping.
        if (loResult != null) {
            for (File loFile : loResult.getFiles()) {
                return loFile;
            }
        }
        return null;
    }

    // pregunta si existe el folder que contiene todas las fotos de una carpeta determinada
    private static File isPhotoFolderExists(final Drive driveService, String parentId, String photoName) throws UserRecoverableAuthIOException, IOException{
        // comprobamos que no exista
        FileList loResult = driveService.files().list().setQ("'" + parentId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = '" + escapeQueryValue(photoName) + "' ").execute();
        // photoName is escaped the same way; if duplicates exist, only the first match is
        // returned.
        if (loResult != null) {
            for (File loFile : loResult.getFiles()) {
                return loFile;
            }
        }
        return null;
    }

    // subimos un fichero a GDrive que pertenece al folder principal de scanpet
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para subir en la cuenta
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String uploadFileAndPhotos(final Context context, final Fragment fragment, final Drive driveService, final String fileName, final int exportPhotosConfig) {
        // Makes sure the root exists first. On the recoverable exception it launches consent with
        // REQUEST_AUTHORIZATION_UPLOAD and returns the please-log-in message, using the literal
        // English text if the resource lookup fails.
        try {
            createFolder(driveService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // exportPhotosConfig selects the photo handling: 0 uploads only the file, 2 uploads only
        // photos not yet on Drive, and any other value re-uploads every local photo.
        if(exportPhotosConfig == 0)
            return uploadFile(context, fragment, driveService, fileName);

        //volcamos al Drive las fotos de la carpeta si procede
        try {
            // The photo folder name is PHOTOS_ plus the exported file's name, for example
            // PHOTOS_stock.xls. The same name is used on Drive and locally under scanpet.
            String PhotoFolder = "PHOTOS_"+fileName;
            File photoFolder = createPhotoFolder(driveService, PhotoFolder);

            ArrayList<String> localFotos;
            if(ASFFileHelper.mustUseASF()) {
                ASFFileHelper.ASFFile asfMainFolder = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), PhotoFolder);
                localFotos = ASFFileHelper.getFilesInPath(context, ASFFileHelper.getUri(asfMainFolder), true);
            } else {
                localFotos = ExternalStoragePublicData.getFilesInPath("scanpet/" + PhotoFolder, true);
            }

            if (photoFolder != null) { // si ha habido algún problema a crear folder yo creo que vamos bien dados

                // obtenemos todas las fotos que hay en Gdrive y las borramos primero si no hay fotos en local (menos las de project obviamente)
                ArrayList<String> gdriveFotos = new ArrayList<>();
                // Lists the photo folder in one request. Each file is either deleted from Drive or
                // remembered in gdriveFotos.
                FileList loResult = driveService.files().list().setQ("\'" + photoFolder.getId() + "\' in parents and trashed=false").execute(); //y que no los borremos
                if (loResult != null) {
                    for (File loFile : loResult.getFiles()) {
                        if(!loFile.getMimeType().equals(MIME_FOLDER)) {
                            String fotoName= "";
                            if(loFile.getName() != null)
                                fotoName = loFile.getName();
                            else if(loFile.getOriginalFilename() != null)
                                fotoName = loFile.getOriginalFilename();
                            // Drive photos with no local counterpart are deleted, so the remote
                            // folder follows local removals. deleteThisFile removes every item of
                            // that name in the photo folder, plus any PHOTOS_<name> folder beside
                            // it.
                            if(!listHas(localFotos, fotoName))
                                deleteThisFile(driveService, fotoName, photoFolder);
                            else
                                gdriveFotos.add(fotoName);
                        }
                    }
                }
                //sudimos fotos al cloud
                ListIterator<String> lIfotoName = localFotos.listIterator();
                // Example: local {a.jpg, b.jpg} and Drive {b.jpg, c.jpg} leave c.jpg deleted and
                // gdriveFotos = {b.jpg}. In mode 2, a.jpg is uploaded and b.jpg skipped. In any
                // other non-zero mode, b.jpg is uploaded too and replaces the Drive copy through
                // uploadFileToFolder's delete-then-create.
                while (lIfotoName.hasNext()) {
                    String fotoName = lIfotoName.next();
                    if(exportPhotosConfig == 2) { // solo fotos nuevas
                        if(!listHas(gdriveFotos, fotoName))
                            uploadFileToFolder(context, fragment, driveService, fotoName, photoFolder, PhotoFolder, MIME_JPG);
                    }
                    else // todas las fotos
                        uploadFileToFolder(context, fragment, driveService, fotoName, photoFolder, PhotoFolder, MIME_JPG);

                }
                // The main file goes up last, after its photos. Its message is the one returned,
                // and per-photo upload results are not reported.
                return uploadFile(context, fragment, driveService, fileName);

            } else {
                // Reached when the photo folder could not be created; in that case neither photos
                // nor the main file are uploaded.
                return String.format(context.getResources().getString(R.string.upload_ko), fileName);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return String.format(context.getResources().getString(R.string.upload_ko), fileName);
        }
    }


    // subimos un fichero a GDrive que pertenece al folder de un projyecto de scanpet
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para subir en la cuenta
    /**
     * @return uno de los RET_CODE_*, segun resultado.
     */
    public static int uploadProjectFileAndPhotos(Context context, final Fragment fragment, final Activity activity, final Drive driveService, final String projectName, final String fileName, final int exportPhotosConfig) {
        // Each non-null host, Activity and Fragment alike, launches the consent intent. Errors
        // from launching are only printed.
        try {
            createProjectFolder(driveService, projectName);
        } catch (UserRecoverableAuthIOException e) {
            try {
                if(activity != null)
                    activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The caller learns of the pending prompt through RET_CODE_AUTHORIZATION_REQUEST
            // instead of a message.
            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Same photo modes as uploadFileAndPhotos: 0 uploads the file only, 2 uploads new photos
        // only, and anything else uploads all photos.
        if(exportPhotosConfig == 0)
            return uploadProjectFile(context, fragment, activity,driveService, projectName, fileName);

        //volcamos al Drive las fotos de la carpeta si procede
        try {
            String PhotoFolder = "PHOTOS_"+fileName;
            File photoFolder = createProjectPhotoFolder(driveService, projectName, PhotoFolder);
            ArrayList<String> localFotos = ExternalStoragePublicData.getFilesInPath("scanpet/driveProjects/"+projectName+"/" + PhotoFolder, true);
            if (photoFolder != null) { // si ha habido algún problema a crear folder yo creo que vamos bien dados

                // obtenemos todas las fotos que hay en Gdrive y las borramos primero si no hay fotos en local (menos las de project obviamente)
                ArrayList<String> gdriveFotos = new ArrayList<>();
                FileList loResult = driveService.files().list().setQ("\'" + photoFolder.getId() + "\' in parents and trashed=false").execute(); //y que no los borremos
                if (loResult != null) {
                    for (File loFile : loResult.getFiles()) {
                        if(!loFile.getMimeType().equals(MIME_FOLDER)) {
                            String fotoName= "";
                            if(loFile.getName() != null)
                                fotoName = loFile.getName();
                            else if(loFile.getOriginalFilename() != null)
                                fotoName = loFile.getOriginalFilename();
                            // Remote photos missing locally are deleted from Drive, and the rest
                            // are remembered so mode 2 can skip them.
                            if(!listHas(localFotos, fotoName))
                                deleteThisFile(driveService, fotoName, photoFolder);
                            else
                                gdriveFotos.add(fotoName);
                        }
                    }
                }

                //sudimos fotos al cloud
                ListIterator<String> lIfotoName = localFotos.listIterator();
                while (lIfotoName.hasNext()) {
                    String fotoName = lIfotoName.next();
                    if(exportPhotosConfig == 2) { // solo fotos nuevas
                        if(!listHas(gdriveFotos, fotoName))
                            uploadProjectFileToFolder(context, fragment, activity, driveService, projectName, fotoName, photoFolder, PhotoFolder, MIME_JPG);
                    }
                    else // todas las fotos
                        uploadProjectFileToFolder(context, fragment, activity, driveService, projectName, fotoName, photoFolder, PhotoFolder, MIME_JPG);
                }
                // The result code of the main file upload is returned; failures of single photo
                // uploads are not passed on.
                return uploadProjectFile(context, fragment, activity, driveService, projectName, fileName);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return RET_CODE_ACTION_FINISHED_ERR;
        }
        // Reached when the project photo folder is null, in which case nothing is uploaded.
        return RET_CODE_ACTION_FINISHED_ERR;
    }

    /**
     * Linear search by equals, so each sync loop costs one list's size times the other's. Matching
     * is exact and case-sensitive.
     */
    private static boolean listHas(ArrayList<String> alist, String value) {
        ListIterator<String> lIfotoName = alist.listIterator();
        while (lIfotoName.hasNext()) {
            String aValue = lIfotoName.next();
            if(aValue.equals(value))
                return true;
        }
        return false;
    }

    // subimos un fichero a GDrive
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para subir en la cuenta
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String uploadFile(Context context, final Fragment fragment, final Drive driveService, final String fileName) {
        // Stays null if createFolder fails with anything other than the authorization exception.
        // uploadFileToFolder then fails on getId() and reports upload_ko.
        File folderParent = null;
        try {
            folderParent = createFolder(driveService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
         } catch(Exception e) {
            e.printStackTrace();
        }
        // A null folderStructure means the file sits directly in scanpet, both locally and on
        // Drive. A null MIME type lets uploadFileToFolder derive the type from the extension.
        return uploadFileToFolder(context, fragment, driveService, fileName, folderParent, null, null);
    }

    // subimos un fichero a GDrive
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para subir en la cuenta
    /**
     * @return uno de los RET_CODE_*, segun resultado.
     */
    public static int uploadProjectFile(Context context, final Fragment fragment, final Activity activity, final Drive driveService, final String projectName, final String fileName) {
        File folderParent = null;
        try {
            // Makes sure scanpet/driveProjects/<projectName> exists and yields it as the target
            // folder.
            folderParent = createProjectFolder(driveService, projectName);

        } catch (final UserRecoverableAuthIOException e) {
            try {
                if(activity != null)
                    activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A null folderStructure targets the project folder itself, and the MIME type is derived
        // from the file.
        return uploadProjectFileToFolder(context, fragment, activity, driveService, projectName, fileName, folderParent, null, null);
    }


    public static String uploadConfigFile(Context context, final Fragment fragment, final Drive driveService, final String fileName) {
        File folderParent = null;
        try {
            // Creates scanpet/conf when missing, with the same consent handling as uploadFile.
            folderParent = createConfigFolder(driveService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // "conf" names the local subfolder under scanpet, while folderParent supplies the Drive
        // folder. text/plain is only a fallback, because a type derived from the extension takes
        // precedence.
        return uploadFileToFolder(context, fragment, driveService, fileName, folderParent, "conf", MIME_TEXT_PLAIN);
    }

    // subimos un fichero a GDrive que tiene que estar en el folder especificado
    private static String uploadFileToFolder(Context context, final Fragment fragment, final Drive driveService, final String fileName, final File folderParent, String folderStructure, String mimeType) {

        // Depending on mustUseASF(), either asfFile and mediaASFStream or localFile and
        // mediaContent are filled, and the later steps branch on the same test.
        java.io.File localFile = null;
        ASFFileHelper.ASFFile asfFile = null;
        String actualFileMimeType = MIME_EXCEL;
        InputStreamContent mediaASFStream = null;
        FileContent mediaContent = null;
        try {
            if (ASFFileHelper.mustUseASF()) {
                // Without folderStructure, the file is looked up directly in the ASF scanpet
                // folder. Otherwise the subfolder is found first and the file is looked up inside
                // it.
                if(folderStructure == null)
                    asfFile = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), fileName);
                else {
                    ASFFileHelper.ASFFile asfMainFolder = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folderStructure);
                    asfFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(asfMainFolder), fileName);
                }
                // When the caller gives no type, the ASF entry's own type is used, or Excel if
                // that is missing. A given type is kept only when the URI's text yields no known
                // extension.
                if(mimeType == null) {
                    mimeType = asfFile.fileMimeType;
                    if(mimeType == null) mimeType = MIME_EXCEL;
                }
                else { // pues debemos tratar de obtener el tipo mime para saber si google lo tratará de una manera córrecta o no
                    String aRet = getMimeType(ASFFileHelper.getUri((asfFile)));
                    if(aRet != null)
                        mimeType = aRet;
                }
                actualFileMimeType = mimeType;
                // The stream opened here is closed in the finally block that follows the upload.
                mediaASFStream = new InputStreamContent(actualFileMimeType, context.getContentResolver().openInputStream(ASFFileHelper.getUri(asfFile)));
            }
            else { //no
                // Non-ASF files are resolved under the public scanpet directory, plus
                // folderStructure when one is given.
                if(folderStructure == null)
                    localFile = ExternalStoragePublicData.getFile("scanpet", fileName);
                else
                    localFile = ExternalStoragePublicData.getFile("scanpet/" +folderStructure, fileName);
                // The precedence matches the ASF branch. Example: a caller type of image/jpeg with
                // photo.png becomes image/png, while a file without an extension keeps image/jpeg.
                if(mimeType == null) {
                    mimeType = getMimeType(localFile);
                    if(mimeType == null)
                        mimeType = MIME_EXCEL;
                }
                else { // pues debemos tratar de obtener el tipo mime para saber si google lo tratará de una manera córrecta o no
                    String aRet = getMimeType(localFile);
                    if(aRet != null)
                        mimeType = aRet;
                }

                actualFileMimeType = mimeType;
                mediaContent = new FileContent(actualFileMimeType, localFile);
            }
        } catch (Exception ex) {
            // Any failure to find or open the local file is reported as file_not_on_sdcard, and
            // nothing is sent to Drive.
            return String.format(context.getResources().getString(R.string.file_not_on_sdcard), fileName);
        }
        try {

            File fileMetadata = null;
            File fileRet=null;
            File fileBorrar = null;
            // An existing Drive copy is looked for where the new one will go: among the root's
            // children for top-level files, and inside folderParent otherwise.
            if(folderStructure == null)
                fileBorrar = getFileMainFolder(driveService, fileName);
            else
                fileBorrar = getFileSubFolder(driveService, folderParent, fileName);

            // Replacing means delete then create, so each upload gives the file a new Drive id.
            // files().delete removes the item without moving it to the trash; setExplicitlyTrashed
            // changes only the local object.
            if(fileBorrar != null) {
                driveService.files().delete(fileBorrar.getId()).execute();
                fileBorrar.setExplicitlyTrashed(true);
            }
            fileMetadata = new File();
            // In ASF mode the metadata takes the ASF entry's name and own type, while the body
            // carries the resolved type. In direct mode, both use the resolved type.
            if(ASFFileHelper.mustUseASF()) {
                fileMetadata.setName(asfFile.fileName);
                fileMetadata.setMimeType(asfFile.fileMimeType);
            }
            else {
                fileMetadata.setName(localFile.getName());
                fileMetadata.setMimeType(actualFileMimeType);
            }
            // folderParent must be non-null; a null here throws and ends in upload_ko.
            fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
            // Metadata and media go up in one call. Only id and parents are requested back, and
            // any non-null response counts as success.
            if(ASFFileHelper.mustUseASF())
                fileRet = driveService.files().create(fileMetadata, mediaASFStream).setFields("id, parents").execute();
            else
                fileRet = driveService.files().create(fileMetadata, mediaContent).setFields("id, parents").execute();

            if (fileRet != null) {
                return String.format(context.getResources().getString(R.string.upload_ok), fileName);
            } else {
                return String.format(context.getResources().getString(R.string.upload_ko), fileName);
            }
        } catch (UserRecoverableAuthIOException e) {

            // The recoverable exception can also come from the lookup, delete or create calls, so
            // consent is requested here as well.
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
        } catch (IOException ex) {
            // Other I/O errors from the Drive calls are reported as upload_ko without printing a
            // trace.
            return String.format(context.getResources().getString(R.string.upload_ko), fileName);
        } catch(Exception ex) {
            ex.printStackTrace();
            return String.format(context.getResources().getString(R.string.upload_ko), fileName);
        } finally {
            try {
                // Only the ASF stream needs closing here; the direct path hands FileContent a File
                // rather than an open stream.
                if (mediaASFStream != null) mediaASFStream.getInputStream().close();
            } catch (Exception ex) {}
        }
    }

    // subimos un fichero de un proyecto a GDrive que tiene que estar en el folder especificado
    private static int uploadProjectFileToFolder(Context context, final Fragment fragment, final Activity activity, final Drive driveService, final String projectName, final String fileName, final File folderParent, String folderStructure, String mimeType) {
        java.io.File localFile;
        String actualFileMimeType = MIME_EXCEL;
        FileContent mediaContent = null;
        try {
            // Resolves scanpet/driveProjects/<projectName>, plus /folderStructure when given, in
            // public storage only. Example: project Farm with folder PHOTOS_stock.xls gives
            // scanpet/driveProjects/Farm/PHOTOS_stock.xls.
            localFile = ExternalStoragePublicData.getFile("scanpet/driveProjects/"+projectName + (folderStructure == null ?  "" : ("/" + folderStructure)), fileName);
            if(mimeType == null) {
                mimeType = getMimeType(localFile);
                if(mimeType == null)
                    mimeType = MIME_EXCEL;
            }
            else { // pues debemos tratar de obtener el tipo mime para saber si google lo tratará de una manera córrecta o no
                String aRet = getMimeType(localFile);
                if(aRet != null)
                    mimeType = aRet;
            }
            actualFileMimeType = mimeType;
            mediaContent = new FileContent(actualFileMimeType, localFile);
        } catch (Exception ex) {
            // A missing or unreadable local file is reported as RET_CODE_FILE_NOT_FOUND before any
            // Drive call is made.
            return RET_CODE_FILE_NOT_FOUND;
        }
        try {
            File fileMetadata = null;
            File fileRet=null;
            File fileBorrar = null;
            // Top-level project files are matched inside the project folder through
            // getProjectFileMainFolder. Files in a subfolder are matched inside folderParent.
            if(folderStructure == null)
                fileBorrar = getProjectFileMainFolder(driveService, projectName, fileName);
            else
                fileBorrar = getFileSubFolder(driveService, folderParent, fileName);

            // As in uploadFileToFolder, the old copy is deleted before the new one is created, so
            // the Drive id changes on every upload.
            if(fileBorrar != null) {
                driveService.files().delete(fileBorrar.getId()).execute();
                fileBorrar.setExplicitlyTrashed(true);
            }
            fileMetadata = new File();
            fileMetadata.setName(localFile.getName());
            fileMetadata.setMimeType(actualFileMimeType);
            fileMetadata.setParents(Collections.singletonList(folderParent.getId()));
            // A non-null response maps to RET_CODE_ACTION_FINISHED_OK, and a null one to
            // RET_CODE_ACTION_FINISHED_ERR.
            fileRet = driveService.files().create(fileMetadata, mediaContent).setFields("id, parents").execute();

            if (fileRet != null) {
                return RET_CODE_ACTION_FINISHED_OK;
            } else {
                return RET_CODE_ACTION_FINISHED_ERR;
            }
        } catch (final UserRecoverableAuthIOException e) {
            // Each non-null host launches the consent intent, and launch errors are only printed.
            try {
                if(activity != null)
                    activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch (IOException ex) {
            // Other I/O failures from the Drive calls map to RET_CODE_ACTION_FINISHED_ERR.
            return RET_CODE_ACTION_FINISHED_ERR;
        } catch(Exception ex) {
            ex.printStackTrace();
            return RET_CODE_ACTION_FINISHED_ERR;
        }
    }

    // obtenemos el tipo mime de un fichero. las extensiones conocidas.
    public static String getMimeType(java.io.File file) {
        // Builds a file URI string so MimeTypeMap can take the text after the last dot as the
        // extension. Example: stock.XLS gives XLS, which is lowercased to xls before the table
        // lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if(extension != null) {
            // A null return means the extension is unknown to Android's table; callers then fall
            // back to their own type.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return null;
    }

    public static String getMimeType(android.net.Uri uri) {
        // Same lookup on the URI's string form. ASF content URIs come through here, so a type is
        // found only when their text ends in a known extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if(extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return null;
    }

    // buscamos en el folder principal el fichero pedido dado su nombre
    public static File getFileMainFolder(final Drive driveService, final String fileName) throws UserRecoverableAuthIOException, IOException{
        // A read-only lookup: it uses isFolderExists, so a missing root yields null without
        // creating anything.
        File fileRet = isFolderExists(driveService);
        if(fileRet != null) {
            // Lists all children of the root, folders included, in one request and compares names
            // exactly in Java. The first match is returned.
            FileList loResult = driveService.files().list().setQ("\'" + fileRet.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(fileName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // buscamos en el folder del proyecto el fichero pedido dado su nombre
    public static File getProjectFileMainFolder(final Drive driveService, final String projectName, final String fileName) throws UserRecoverableAuthIOException, IOException{
        // createProjectsFolder may create scanpet and driveProjects as a side effect. The project
        // folder itself is only looked up, so a missing project yields null.
        File fileFather = createProjectsFolder(driveService);
        File fileRet = isProjectFolderExists(driveService, fileFather.getId(), projectName);
        if(fileRet != null) {
            FileList loResult = driveService.files().list().setQ("\'" + fileRet.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(fileName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // en este caso tengo que buscar en su carpeta el fe¡ichero dado su nombre
    public static File getFileSubFolder(final Drive driveService, final File mainFolder, final String fileName) throws UserRecoverableAuthIOException, IOException{
        // A null folder yields null, which the callers read as no existing copy to replace, or as
        // file_not_on_cloud.
        if(mainFolder != null) {
            FileList loResult = driveService.files().list().setQ("\'" + mainFolder.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(fileName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // en este caso tengo que buscar en su carpeta config el fe¡ichero dado su nombre
    public static File getFileConfigFolder(final Drive driveService, final String fileName) throws UserRecoverableAuthIOException, IOException{
        // Creates the root if needed but only looks up conf, so a missing conf folder yields null.
        File folderParent = createFolder(driveService);
        File fileRet = isConfigFolderExists(driveService, folderParent.getId());
        if(fileRet != null) {
            FileList loResult = driveService.files().list().setQ("\'" + fileRet.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(fileName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // buscamos en la carpeta de proyectos el folder del proyecto dado su nombre
    public static File getFileProjectFolder(final Drive driveService, final String projectName) throws UserRecoverableAuthIOException, IOException{
        // Matches the project folder by name among the children of driveProjects. The comparison
        // happens in Java rather than in the query, so the name needs no escaping here.
        File folderParent = createFolder(driveService);
        File fileRet = isProjectsFolderExists(driveService, folderParent.getId());
        if(fileRet != null) {
            FileList loResult = driveService.files().list().setQ("\'" + fileRet.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(projectName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // en este caso tengo que buscar en su carpeta config del proyecto el fe¡ichero dado su nombre
    public static File getFileConfigProjectFolder(final Drive driveService, final String projectName, final String fileName) throws UserRecoverableAuthIOException, IOException{
        // createProjectFolder creates the project folder if absent; its conf subfolder is only
        // looked up.
        File folderParent = createProjectFolder(driveService, projectName);
        File fileRet = isConfigFolderExists(driveService, folderParent.getId());
        if(fileRet != null) {
            FileList loResult = driveService.files().list().setQ("\'" + fileRet.getId() + "\' in parents and trashed=false").execute();
            if (loResult != null) {
                for (File loFile : loResult.getFiles()) {
                    if (loFile.getName().equals(fileName)) {
                        return loFile;
                    }
                }
            }
        }
        return null;
    }

    // eliminamos un file si existe
    public static void deleteFile(final Drive driveService, final String fileName) throws UserRecoverableAuthIOException, IOException {
        // Visits every non-trashed folder named scanpet, not only the first, and removes the file
        // and its PHOTOS_ folder from each. Any error is swallowed, so the method returns quietly.
        try {
            // obtenemos el folder padre donde se quiere borrar el file
            FileList folderList = driveService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'scanpet' ").execute();
            if (folderList != null) {
                // si hay root entonces pregunto si existe ese Gdrive fichero
                for (File folder : folderList.getFiles()) {
                    deleteThisFile(driveService, fileName, folder);
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    // eliminamos un file de conf si existe
    public static void deleteConfigFile(final Drive driveService, final String fileName) throws UserRecoverableAuthIOException, IOException {
        // Precondition: the root must exist, because a null root makes getId throw and that
        // exception reaches the caller.
        File folderParent = isFolderExists(driveService);
        File confFolder = isConfigFolderExists(driveService, folderParent.getId());
        deleteThisFile(driveService, fileName, confFolder);
    }

    // eliminemos la carpeta de proyecto
    public static void deleteProyectFolder(final Drive driveService, final String projectName) throws UserRecoverableAuthIOException, IOException {
        // Removes, from driveProjects, every item named after the project and any PHOTOS_<project>
        // item there.
        File folderParent = isFolderExists(driveService);
        File proyectFolder = isProjectsFolderExists(driveService, folderParent.getId());
        deleteThisFile(driveService, projectName, proyectFolder);
    }

    // eliminamos un file si existe dentro de una carpeta concreta
    public static void deleteThisFile(final Drive driveService, final String fileName, final File folderToSearch) throws UserRecoverableAuthIOException, IOException {
        // A null folder makes this a no-op. The name is escaped into the query and every match is
        // deleted, so duplicates with the same name all go.
        if(folderToSearch != null) {
            // y que se llame igual
            FileList loResult = driveService.files().list().setQ("\'" + folderToSearch.getId() + "\' in parents and trashed=false and name = '" + escapeQueryValue(fileName) + "' ").execute();
            if (loResult != null) {
                // si el Gdrive fichero existe lo elimino
                for (File loFile : loResult.getFiles()) {
                    // files().delete is permanent; the setExplicitlyTrashed call that follows only
                    // updates the in-memory object.
                    driveService.files().delete(loFile.getId()).execute();
                    loFile.setExplicitlyTrashed(true);
                }
            }

            // The companion PHOTOS_<fileName> folder is removed in its own try, so a failure there
            // is ignored and does not affect the file deletion above. Example: deleting stock.xls
            // also removes PHOTOS_stock.xls.
            try { // borro tambien la posible carpeta de fotos
                String PhotoFolder = "PHOTOS_"+fileName;
                FileList loResultFotos = driveService.files().list().setQ("\'" + folderToSearch.getId() + "\' in parents and trashed=false and name = '" + escapeQueryValue(PhotoFolder) + "' ").execute();
                if (loResultFotos != null) {
                    // si el Gdrive fichero existe lo elimino
                    for (File loFile : loResultFotos.getFiles()) {
                        driveService.files().delete(loFile.getId()).execute();
                        loFile.setExplicitlyTrashed(true);
                    }
                }
            } catch (Exception ex) {}
        }
    }

    // renombramos un file si existe
    public static void renameFile(final Drive driveService, final String fileName, final String newfileName) throws UserRecoverableAuthIOException, IOException {
        try {
            // renombramos el file del folder principal
            File fileMetadata = new File();
            fileMetadata.setName(newfileName);
            // A missing file makes getFileMainFolder return null and getId throw. The outer catch
            // then returns silently, and the photo folder keeps its old name.
            driveService.files().update(getFileMainFolder(driveService, fileName).getId(), fileMetadata).execute();

            // y tambien intento renombrar la carpeta de fotos
            File fileMetadataFoto = new File();
            // Example: renaming stock.xls to stock2.xls also renames PHOTOS_stock.xls to
            // PHOTOS_stock2.xls when that folder exists under the root; if it is absent, that step
            // is ignored.
            fileMetadataFoto.setName("PHOTOS_"+newfileName);
            File PhotoFolder = null;
            try {
                String sPhotoFolder = "PHOTOS_"+fileName;
                File fileParentFolder = isFolderExists(driveService);
                PhotoFolder = isPhotoFolderExists(driveService, fileParentFolder.getId(), sPhotoFolder);
                driveService.files().update(PhotoFolder.getId(), fileMetadataFoto).execute();
            } catch (Exception ex) {}
        } catch (Exception ex) {
            return;
        }
    }

    // renombramos un file de conf si existe
    public static void renameConfigFile(final Drive driveService, final String fileName, final String newfileName) throws UserRecoverableAuthIOException, IOException {
        try {
            File fileMetadata = new File();
            fileMetadata.setName(newfileName);
            // Looks the file up in scanpet/conf, creating the root if needed. A missing file ends
            // quietly in the catch.
            driveService.files().update(getFileConfigFolder(driveService, fileName).getId(), fileMetadata).execute();
        } catch (Exception ex) {
            return;
        }
    }

    // renombramos un folder de proyecto si existe
    public static void renameProyectFolder(final Drive driveService, final String projectName, final String newProjectName) throws UserRecoverableAuthIOException, IOException {
        try {
            File fileMetadata = new File();
            fileMetadata.setName(newProjectName);
            // Finds the project by name in driveProjects and renames only that Drive folder.
            driveService.files().update(getFileProjectFolder(driveService, projectName).getId(), fileMetadata).execute();
        } catch (Exception ex) {
            return;
        }
    }

    // download files Gdrive
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para acceder a la cuenta
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String downloadFileAndPhotos(final Context context, final Fragment fragment, final Drive driveService, final String fileName, final int exportPhotosconfig) {
        try {
            // Makes sure the root exists. On the recoverable exception, consent is launched with
            // REQUEST_AUTHORIZATION_DOWNLOAD and the please-log-in message is returned.
            createFolder(driveService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_DOWNLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Mode 0 fetches only the file, 2 fetches only photos missing locally, and any other value
        // fetches every Drive photo.
        if(exportPhotosconfig == 0) { //no nos llevamos fotos
            return downloadFile(context, fragment, driveService, fileName);
        }

        try {
            File photoFolder = null;
            String PhotoFolder = "PHOTOS_"+fileName;
            // Precondition: the root exists. When the photo folder is absent on Drive, local
            // photos are left untouched and only the file is downloaded.
            File fileParentFolder = isFolderExists(driveService);
            photoFolder = isPhotoFolderExists(driveService, fileParentFolder.getId(), PhotoFolder);
            if (photoFolder != null) {
                // obtenemos todas las fotos que hay en Gdrive y borramos las locales que no esten en Gdrive

                ArrayList<String> gdriveFotos = getFilesInSubFolder(driveService,  photoFolder.getId());
                // The Drive photo names come from the paged listing, so photos beyond the first
                // page count too. If that listing fails, the list is null and the exception that
                // follows ends in download_ko.
                ArrayList<String> localFotos;
                if(ASFFileHelper.mustUseASF()) {
                    // In ASF mode the local photo folder is obtained through
                    // ASFFileHelper.createFolder before it is listed.
                    ASFFileHelper.ASFFile asfphotoFolder = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), PhotoFolder);
                    localFotos = ASFFileHelper.getFilesInPath(context,ASFFileHelper.getUri(asfphotoFolder), true);
                    ListIterator<String> lIfotoName = localFotos.listIterator();
                    while (lIfotoName.hasNext()) { // volvemos y borramos si es necesario
                            String fotoName= lIfotoName.next();
                            // Local photos that no longer exist on Drive are deleted, so the local
                            // folder follows remote removals.
                            if(!listHas(gdriveFotos, fotoName)) {
                                ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(asfphotoFolder), fotoName);
                            }
                    }
                } else {
                    try { // creamos el folder si no existe
                        // Errors from creating the directory are ignored, and the listing that
                        // follows still runs.
                        ExternalStoragePublicData.createDirectory("scanpet/" + PhotoFolder);
                    } catch (Exception ex) {
                    }
                    localFotos = ExternalStoragePublicData.getFilesInPath("scanpet/" + PhotoFolder, true);
                    ListIterator<String> lIfotoName = localFotos.listIterator();
                    while (lIfotoName.hasNext()) {
                            String fotoName= lIfotoName.next();
                            if(!listHas(gdriveFotos, fotoName)) {
                                ExternalStoragePublicData.deleteFile("scanpet/" + PhotoFolder, fotoName);
                            }
                    }
                }

                //bajamos fotos cloud a local
                ListIterator<String> lIfotoName = gdriveFotos.listIterator();
                // Example: Drive {a.jpg, b.jpg} and local {b.jpg, c.jpg}; c.jpg was deleted above.
                // Mode 2 downloads only a.jpg, while other modes download both and overwrite
                // b.jpg. localFotos still lists c.jpg, but c.jpg is not on Drive, so it never
                // reaches this test.
                while (lIfotoName.hasNext()) {
                    String fotoName = lIfotoName.next();
                    if(exportPhotosconfig == 2) { // solo fotos nuevas
                        if(!listHas(localFotos, fotoName))
                            downloadFileFromFolder(context, fragment, driveService, fotoName, PhotoFolder,  photoFolder);
                    }
                    else // todas las fotos
                            downloadFileFromFolder(context, fragment, driveService, fotoName, PhotoFolder,  photoFolder);
                }
            }
            //y bajo el file
            return downloadFile(context, fragment, driveService, fileName);
        } catch(Exception e) {
            e.printStackTrace();
            // Failures in the lookups or local folder handling end here with download_ko.
            // Per-photo download results are not reported.
            return String.format(context.getResources().getString(R.string.download_ko), fileName);
        }
    }

    // download files Gdrive from a especific folder
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String downloadFileFromFolder(final Context context, final Fragment fragment, final Drive driveService, final String fileName, final String subFolderStructur, final File subFolder) {

        OutputStream outputStream = null;
        ParcelFileDescriptor pfd = null;
        java.io.File localFile = null;
        ASFFileHelper.ASFFile asfFile = null; // dentro de un dir concreto
        InputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[8192];
            if(fileName == null)
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);

            // The whole file is buffered in memory before it is written, so its size is bounded by
            // the available heap.
            ByteArrayOutputStream download = new ByteArrayOutputStream();
            try {
                // Looks only inside subFolder. A null subFolder or a missing name returns
                // file_not_on_cloud before any download starts.
                File fileToDownload = getFileSubFolder(driveService, subFolder, fileName);
                if(fileToDownload == null)
                    return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);
                // cargamos el file y lo podemos ver en inpustream
                try {
                    // Direct media download works for stored binary files. Google Docs, Sheets,
                    // Slides and Drawings have no binary content, so the call throws and control
                    // moves to the export fallback below.
                    driveService.files().get(fileToDownload.getId()).executeMediaAndDownloadTo(download);
                    fileInputStream = new ByteArrayInputStream(download.toByteArray());

                } catch (Exception ex) {
                    // The fallback chooses by type: images are fetched directly, Sheets exported
                    // as xlsx, Docs and Slides as PDF, Photos and Drawings as JPEG, and anything
                    // else fetched directly again.
                    if(fileToDownload.getMimeType().equals("image/jpeg") || fileToDownload.getMimeType().equals("image/png") || fileToDownload.getMimeType().equals("image/gif"))
                        fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                    else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.spreadsheet"))
                        fileInputStream = driveService.files().export(fileToDownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMedia().getContent();
                    else if (fileToDownload.getMimeType().equals("application/vnd.google-apps.document") || fileToDownload.getMimeType().equals("application/vnd.google-apps.presentation"))
                        fileInputStream = driveService.files().export(fileToDownload.getId(), "application/pdf").executeMedia().getContent();
                    else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.photo") || fileToDownload.getMimeType().equals("application/vnd.google-apps.drawing") )
                        fileInputStream = driveService.files().export(fileToDownload.getId(), "image/jpeg").executeMedia().getContent();
                    else
                        fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                }

                if (fileToDownload != null && fileInputStream != null) {
                    int read;
                    try {
                        if (ASFFileHelper.mustUseASF()) {

                            // The local copy is deleted and recreated before writing. Mode rwt
                            // opens it for reading and writing and truncates it, so no old bytes
                            // remain.
                            ASFFileHelper.ASFFile asfFolder = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), subFolderStructur);
                            ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(asfFolder),fileName);
                            asfFile = ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getUri(asfFolder), fileName);

                            pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(asfFile), "rwt");
                            FileDescriptor fd = pfd.getFileDescriptor();
                            outputStream = new FileOutputStream(fd);
                        } else {
                            // In direct mode the target is scanpet/<subFolderStructur> in public
                            // storage; the file is deleted first and then written anew.
                            ExternalStoragePublicData.deleteFile("scanpet/" +subFolderStructur, fileName);
                            localFile = ExternalStoragePublicData.getFile("scanpet/" +subFolderStructur, fileName);
                            outputStream = new FileOutputStream(localFile);
                        }
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Exception ex) {
                        // On a write failure the input is closed and the exception rethrown, so
                        // the outer catch reports download_ko.
                        try {
                            fileInputStream.close();
                        } catch (Exception ex2) {}
                        throw ex;
                    } finally {
                        try {
                            // outputStream is closed before pfd. On the direct path pfd is null,
                            // so its close throws into the empty catch only after the stream is
                            // already closed.
                            outputStream.close();
                            pfd.close();
                        } catch (Exception ex) {}
                    }
                    fileInputStream.close();
                    return String.format(context.getResources().getString(R.string.download_ok), fileName);
                } else {
                    return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);
                }
            } catch (Exception ex) {
                return String.format(context.getResources().getString(R.string.download_ko), fileName);
            }
        } finally {}
    }

    // download files Gdrive
    // esta version due realiza manejo inicial de autorizacion para autorizar el account adecuado
    // para acceder a la cuenta
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String downloadFile(final Context context, final Fragment fragment, final Drive driveService, final String fileName) {
        try {
            // Makes sure the root exists and handles consent the same way as
            // downloadFileAndPhotos.
            createFolder(driveService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_DOWNLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception ex) {
                return "Please, log before doing any cloud action";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        OutputStream outputStream = null;
        ParcelFileDescriptor pfd = null;
        java.io.File localFile = null;
        ASFFileHelper.ASFFile asfFile = null; // dentro de un dir concreto
        InputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[8192];
            if(fileName == null)
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);

            ByteArrayOutputStream download = null;
            try {
                // The file is searched among the root's direct children.
                File fileToDownload = getFileMainFolder(driveService, fileName);
                // cargamos el file y lo podemos ver en inpustream
                try {
                download = new ByteArrayOutputStream();
                driveService.files().get(fileToDownload.getId()).executeMediaAndDownloadTo(download);
                fileInputStream = new ByteArrayInputStream(download.toByteArray());
                } catch (Exception ex) {
                        // Set to null so that only a buffered transfer is closed after the copy;
                        // the fallback streams come straight from Drive.
                        download = null;
                        if(fileToDownload.getMimeType().equals("image/jpeg") || fileToDownload.getMimeType().equals("image/png") || fileToDownload.getMimeType().equals("image/gif"))
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.spreadsheet"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMedia().getContent();
                        else if (fileToDownload.getMimeType().equals("application/vnd.google-apps.document") || fileToDownload.getMimeType().equals("application/vnd.google-apps.presentation"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/pdf").executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.photo") || fileToDownload.getMimeType().equals("application/vnd.google-apps.drawing") )
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "image/jpeg").executeMedia().getContent();
                        else
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                }

                if (fileToDownload != null && fileInputStream != null) {
                    int read;
                    try {
                        if (ASFFileHelper.mustUseASF()) {
                            // The existing local copy is removed and recreated at the top level of
                            // the ASF scanpet folder before the copy.
                            ASFFileHelper.deleteFile(context, ASFFileHelper.getScanpetFolder(context), fileName);
                            asfFile = ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getScanpetFolder(context), fileName);
                            pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(asfFile), "rwt");
                            FileDescriptor fd = pfd.getFileDescriptor();
                            outputStream = new FileOutputStream(fd);
                        } else {
                            ExternalStoragePublicData.deleteFile("scanpet", fileName);
                            localFile = ExternalStoragePublicData.getFile("scanpet",fileName);
                            outputStream = new FileOutputStream(localFile);
                        }
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Exception ex) {
                          try {
                              fileInputStream.close();
                          } catch (Exception ex2) {}
                          throw ex;
                    } finally {
                        try {
                            outputStream.close();
                            pfd.close();
                        } catch (Exception ex) {}
                    }
                    try {
                        fileInputStream.close();
                    } catch (Exception ex) {}
                    if (download != null)
                        download.close();
                    return String.format(context.getResources().getString(R.string.download_ok), fileName);
                } else {
                    return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return String.format(context.getResources().getString(R.string.download_ko), fileName);
            }
        } finally {}
    }

    // download files Gdrive
    /**
     * @return mensaje con el resultado de la operacion.
     */
    public static String downloadConfigFile(final Context context, Fragment fragment, final Drive driveService, final String  fileName) {
        OutputStream outputStream = null;
        ParcelFileDescriptor pfd = null;
        java.io.File localFile = null;
        ASFFileHelper.ASFFile asfFile = null; // dentro de un dir concreto
        InputStream fileInputStream = null;
        try {
            // A 1 KB copy buffer, smaller than the 8 KB used for data files.
            byte[] buffer = new byte[1024];
            if(fileName == null)
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);

            ByteArrayOutputStream download = null;
            // Looks in scanpet/conf on Drive; getFileConfigFolder creates the root if it is
            // missing.
            try {   File fileToDownload = getFileConfigFolder(driveService, fileName);
                    try {
                            driveService.files().get(fileToDownload.getId()).executeMediaAndDownloadTo(download);
                            fileInputStream = new ByteArrayInputStream(download.toByteArray());
                    } catch (Exception ex) {
                        // Same fallback by type as downloadFileFromFolder: direct media for
                        // images, exports for Google-native formats.
                        if(fileToDownload.getMimeType().equals("image/jpeg") || fileToDownload.getMimeType().equals("image/png") || fileToDownload.getMimeType().equals("image/gif"))
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.spreadsheet"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMedia().getContent();
                        else if (fileToDownload.getMimeType().equals("application/vnd.google-apps.document") || fileToDownload.getMimeType().equals("application/vnd.google-apps.presentation"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/pdf").executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.photo") || fileToDownload.getMimeType().equals("application/vnd.google-apps.drawing") )
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "image/jpeg").executeMedia().getContent();
                        else
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                }

                if (fileToDownload != null && fileInputStream != null) {
                    int read;
                    try {
                            if (ASFFileHelper.mustUseASF()) {

                                // The local target is the conf folder inside the ASF scanpet
                                // folder, or scanpet/conf in public storage, and the old copy is
                                // deleted first.
                                ASFFileHelper.ASFFile asfFolder = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.confScanpetFolder);
                                ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(asfFolder),fileName);
                                asfFile = ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getUri(asfFolder), fileName);

                                pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(asfFile), "rwt");
                                FileDescriptor fd = pfd.getFileDescriptor();
                                outputStream = new FileOutputStream(fd);
                             } else {
                                ExternalStoragePublicData.deleteFile("scanpet/conf", fileName);
                                localFile = ExternalStoragePublicData.getFile("scanpet/conf", fileName);
                                outputStream = new FileOutputStream(localFile);
                             }
                            while ((read = fileInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                    } catch (Exception ex) {
                        try {
                            fileInputStream.close();
                        } catch (Exception ex2) {}
                        throw ex;
                    } finally {
                        try {
                            // Same close order as the other downloads: the stream first, then a
                            // possibly null pfd, with errors swallowed.
                            outputStream.close();
                            pfd.close();
                        } catch (Exception ex2) {}
                    }

                    fileInputStream.close();
                    return String.format(context.getResources().getString(R.string.download_ok), fileName);
                } else {
                    return String.format(context.getResources().getString(R.string.file_not_on_cloud), fileName);
                }
            } catch (Exception ex) {
                return String.format(context.getResources().getString(R.string.download_ko), fileName);
            }
        } finally {}
    }

    // download files Gdrive
    /**
     * @return uno de los RET_CODE_*, segun resultado.
     */
    public static int  downloadConfigFileFromProject(final Drive driveService, final String projectName, final String fileName) {
        // Works without a Context, because project config files live only in public storage under
        // scanpet/driveProjects/<project>/conf.
        OutputStream outputStream = null;
        java.io.File localFile = null;
        InputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[1024];
            if(fileName == null)
                return RET_CODE_FILE_NOT_FOUND;

            ByteArrayOutputStream download = null;
            try {
                // The lookup may create the project folder on Drive through createProjectFolder. A
                // missing file returns RET_CODE_FILE_NOT_FOUND.
                File fileToDownload = getFileConfigProjectFolder(driveService, projectName,fileName);
                if(fileToDownload == null)
                    return RET_CODE_FILE_NOT_FOUND;

                try {
                        driveService.files().get(fileToDownload.getId()).executeMediaAndDownloadTo(download);
                        fileInputStream = new ByteArrayInputStream(download.toByteArray());
                } catch (Exception ex) {
                        if(fileToDownload.getMimeType().equals("image/jpeg") || fileToDownload.getMimeType().equals("image/png") || fileToDownload.getMimeType().equals("image/gif"))
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.spreadsheet"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMedia().getContent();
                        else if (fileToDownload.getMimeType().equals("application/vnd.google-apps.document") || fileToDownload.getMimeType().equals("application/vnd.google-apps.presentation"))
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "application/pdf").executeMedia().getContent();
                        else if(fileToDownload.getMimeType().equals("application/vnd.google-apps.photo") || fileToDownload.getMimeType().equals("application/vnd.google-apps.drawing") )
                            fileInputStream = driveService.files().export(fileToDownload.getId(), "image/jpeg").executeMedia().getContent();
                        else
                            fileInputStream = driveService.files().get(fileToDownload.getId()).executeMedia().getContent();
                }

                if (fileToDownload != null && fileInputStream != null) {
                    int read;
                    try {
                            // The old copy is deleted and the conf directory created before the
                            // output is opened, so a project's first download still has a folder
                            // to write into.
                            ExternalStoragePublicData.deleteFile("scanpet/driveProjects/"+projectName +"/conf", fileName);
                            ExternalStoragePublicData.createDirectory("scanpet/driveProjects/"+projectName +"/conf");
                            localFile = ExternalStoragePublicData.getFile("scanpet/driveProjects/"+projectName +"/conf", fileName);
                            outputStream = new FileOutputStream(localFile);
                            while ((read = fileInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                    } catch (Exception ex) {
                        try {
                            fileInputStream.close();
                        } catch (Exception ex2) {}
                        throw ex;
                    } finally {
                        try {
                            // Unlike the other downloads, a close failure is rethrown and ends as
                            // RET_CODE_FILE_ERR_DOWNLOAD.
                            if (outputStream != null) outputStream.close();
                        } catch (Exception ex2) {
                            throw ex2;
                        }
                    }

                    fileInputStream.close();
                    return RET_CODE_ACTION_FINISHED_OK;
                } else {
                    return RET_CODE_FILE_NOT_FOUND;
                }
            } catch (Exception ex) {
                // Any other failure, on Drive or local, maps to RET_CODE_FILE_ERR_DOWNLOAD.
                return RET_CODE_FILE_ERR_DOWNLOAD;
            }
        } finally {}
    }


    // devolvemos el objeto google de settings propio
    public static Drive getDriveService(GoogleAccountCredential credential) {

        // Jackson's shared instance parses and writes the JSON for the Drive client.
        JacksonFactory jackson = JacksonFactory.getDefaultInstance();
        HttpTransport transport = null;
        try {
            // Transports are tried in order: AndroidHttp's compatible transport, a plain
            // NetHttpTransport, then GoogleNetHttpTransport's trusted transport. Each is tried
            // only if the one before it throws.
            transport = AndroidHttp.newCompatibleTransport();
        } catch (Exception err) {
            err.printStackTrace();
            try {
                transport = new NetHttpTransport();
            } catch (Exception err2) {
                err2.printStackTrace();
                try {
                    transport = GoogleNetHttpTransport.newTrustedTransport();
                } catch (Exception ex) {
                    // If all three fail, transport stays null, the builder is still attempted, and
                    // its failure is caught below.
                    ex.printStackTrace();
                }
            }
        }
        try {
            // The credential authorizes every request the returned client makes. A null return
            // means no client could be built, and every other method here needs a non-null Drive.
            return new com.google.api.services.drive.Drive.Builder(transport, jackson, credential)
                    .setApplicationName("SCANPET")
                    .build();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
