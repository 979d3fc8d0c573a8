/*
 * Links the app to a Dropbox account and copies named files, plus a matching PHOTOS_<name> folder
 * of photos, between Dropbox and the app's local scanpet storage. A client comes from
 * createClient. It reads a credential saved in SharedPreferences, or else takes the one left by
 * the PKCE sign-in that initAuthentication starts, and saves that one for later calls. The
 * download and upload methods take that client plus a folder naming the same relative place under
 * the Dropbox root and under the local scanpet folder, adding a leading slash for Dropbox paths.
 * Local storage goes through either ASFFileHelper or ExternalStoragePublicData, picked on each
 * call by ASFFileHelper.mustUseASF(). The low-level methods return RET_CODE_ values, and wrapper
 * methods turn those into localized messages.
 */
package com.zalnerio.xscanpet.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds no fields of its own; the only shared state is the "prefs" SharedPreferences entries that
 * storeKey writes and getKey reads, so every method is static and gets its client or context as an
 * argument.
 */
public class DropboxHelperV2 {
    /**
     * Result codes: 0 means success and every failure is negative. RET_CODE_FILE_NOT_FOUND means a
     * file missing in Dropbox for downloads, and a local file that could not be read for uploads.
     */
    public static final int RET_CODE_ACTION_FINISHED_OK = 0;
	public static final int RET_CODE_FILE_NOT_FOUND = -2;
	public static final int RET_CODE_ACTION_FINISHED_ERR = -1;
    public static final int RET_CODE_FILE_ERR_DOWNLOAD = -3;
    public static final int RET_CODE_FILE_ERR_UPLOAD = -5;
    public static final int RET_CODE_AUTHORIZATION_REQUEST = -4;

    /**
     * Starts the Dropbox PKCE sign-in for the scopes below and returns nothing. Once the user
     * finishes, Auth.getDbxCredential() holds the result, which createClient picks up and saves,
     * so createClient has to run after the sign-in comes back to the app.
     */
    public static void initAuthentication(Context context) {
        List<String> scopes= new ArrayList<>();
        scopes.add("account_info.read");
        scopes.add("files.content.write");
        scopes.add("files.content.read");
        scopes.add("files.metadata.write");
        scopes.add("files.metadata.read");
        scopes.add("sharing.write");
        scopes.add("sharing.read");
        scopes.add("file_requests.write");
        scopes.add("file_requests.read");
        DbxRequestConfig requestConfig = DbxRequestConfigFactory.getRequestConfig(context);
        Auth.startOAuth2PKCE(context, CloudConfig.Dropbox_appKey, requestConfig, scopes);
   }

    /**
     * Returns null when nothing is stored and no sign-in has completed, or when any step throws,
     * for example when the stored string cannot be parsed; a null result means there is no usable
     * credential.
     */
    public static DbxClientV2 createClient (Context context) {

        DbxClientV2 client = null;
        try {
            // getKey yields null both when no key is stored and when an ACCESS_SECRET value
            // exists, so either case falls through to the sign-in result.
            String storedKey = getKey(context);
            if (storedKey == null) {
                // Check if there's an access_token granted as a result of PKCE Flow
                DbxCredential credential = Auth.getDbxCredential();
                if (credential != null) {
                    // save exchanged access_token for future use
                    storeKey(context, credential.toString());
                    client = getClient(context, credential);
                }
            } else {
                // Load exchanged access_token pair from storage
                DbxCredential credential = DbxCredential.Reader.readFully(storedKey);

                client = getClient(context, credential);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }

    public static DbxClientV2 getClient(Context context, DbxCredential cred0) {
        // Create Dropbox client
        String sCliente = context.getResources().getString(R.string.app_name);

        // Rebuilds the credential from the access token, refresh token and app key, with -1L in
        // place of cred0's own expiry time.
        DbxCredential cred = new DbxCredential(cred0.getAccessToken(), -1L, cred0.getRefreshToken(), cred0.getAppKey());
        DbxRequestConfig requestConfig= DbxRequestConfig.newBuilder(sCliente)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

        return new DbxClientV2(requestConfig, cred);
    }

    /**
     * Returns ACCESS_KEY only while ACCESS_SECRET is absent. storeKey puts null for ACCESS_SECRET,
     * which removes that entry, so a key it saved is returned, while an entry that does carry a
     * secret is ignored.
     */
    public static String getKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		if (secret == null) {
			return key;
		} else return null;
	}

    public static void storeKey(Context context, String access_token) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ACCESS_KEY", access_token);
        edit.putString("ACCESS_SECRET", null);
        edit.putString("DROPBOX_API_VERSION", "2");
        // commit() writes synchronously, so the key is stored before createClient goes on to build
        // the client.
        edit.commit();
    }

    public static ArrayList<String> getFoldersInFolder(DbxClientV2 client, String folderPath) {
        // Null becomes "", which the Dropbox API treats as the root; any other path gets a leading
        // slash, e.g. "p" becomes "/p".
        String sPath = "";
        if (folderPath == null)
            sPath = "";
        else if (!folderPath.startsWith("/"))
            sPath = "/" + folderPath;
        else
            sPath = folderPath;

        try {
            ListFolderResult result = client.files().listFolder(sPath);
            // Stays null until the first matching folder, so an empty folder and a failed listing
            // both give null rather than an empty list.
            ArrayList<String> lista = null;
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    String cad = metadata.getName();
                    // The .dropbox and desktop.ini entries are never returned.
                    if (cad != null &&
                            !cad.equals(".dropbox") &&
                            !cad.equals("desktop.ini")) {
                        if (metadata instanceof FolderMetadata) {
                            if (!(metadata instanceof DeletedMetadata)) {
                                if (lista == null)
                                    lista = new ArrayList<String> ();
                                lista.add(cad);
                            }
                        }
                    }
                }
                // Dropbox returns the listing in pages; the cursor from each page fetches the next
                // until getHasMore() is false, so large folders are read in full.
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
            return lista;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Same path rules, paging and null-for-none result as getFoldersInFolder, but keeps only
     * entries that are neither folders nor deleted entries, giving the file names of one folder
     * without its subfolders.
     */
    public static ArrayList<String> getFilesInAppFolder(DbxClientV2 client, String folderPath) {
        String sPath = "";
        if (folderPath == null)
            sPath = "";
        else if (!folderPath.startsWith("/"))
            sPath = "/" + folderPath;
        else
            sPath = folderPath;

        try {
            ListFolderResult result = client.files().listFolder(sPath);
            ArrayList<String> lista = null;
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    String cad = metadata.getName();
                    if (cad != null &&
                            !cad.equals(".dropbox") &&
                            !cad.equals("desktop.ini")) {
                        if (metadata instanceof DeletedMetadata) {
                        } else {
                            if (metadata instanceof FolderMetadata) {
                            } else {
                                if (lista == null)
                                    lista = new ArrayList<String> ();
                                lista.add(cad);
                            }
                        }
                    }
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
            return lista;
        } catch (Exception e){
            return null;
        }

    }

    /**
     * Unlike the two listers, pathFolder gets no leading slash, so callers pass null or "" for the
     * root or an absolute path such as "/p". The answer is decided at the first folder entry whose
     * name equals name; no match and any failure both give false.
     */
    public static boolean isFolder(DbxClientV2 client, String name, String pathFolder) {
        String sPath = "";
        if (pathFolder == null)
            sPath = "";
        else
            sPath = pathFolder;

        try {
            ListFolderResult result = client.files().listFolder(sPath);
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    String cad = metadata.getName();
                    if (cad != null &&
                            !cad.equals(".dropbox") &&
                            !cad.equals("desktop.ini")) {
                        if (metadata instanceof FolderMetadata) {
                            if (cad.equals(name)) {
                                if (!(metadata instanceof DeletedMetadata))
                                    return true;
                                else
                                    return false;
                            }
                        }
                    }
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
        } catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * With a non-blank proyecto both names are taken inside that folder, e.g. oldName "a.xls",
     * newName "b.xls", proyecto "p" moves "/p/a.xls" to "/p/b.xls". Dropbox errors are thrown to
     * the caller.
     */
    public static void renameFile (DbxClientV2 client, String oldName, String newName, String proyecto) throws Exception {
        String oldNameFolder = oldName;
        String newNameFolder = newName;
        if (proyecto != null && !proyecto.trim().equals("")) {
            oldNameFolder = proyecto + "/" + oldName;
            newNameFolder = proyecto + "/" + newName;
        }

        String sOld = oldNameFolder;
        String sNew = newNameFolder;

        if (!oldNameFolder.startsWith("/"))
            sOld = "/" + oldNameFolder;
        if (!newNameFolder.startsWith("/"))
            sNew = "/" + newNameFolder;

        client.files().move(sOld, sNew);
    }

    /**
     * Builds the path as renameFile does; a proyecto that already starts with a slash, as
     * uploadFileAndPhotosWithCode passes, is kept as it is, e.g. "a.jpg" in "/p/PHOTOS_x" becomes
     * "/p/PHOTOS_x/a.jpg".
     */
    public static void deleteFile (DbxClientV2 client, String archivo, String proyecto) throws Exception {
        String nameFolder = archivo;
        if (proyecto != null && !proyecto.trim().equals("")) {
            nameFolder = proyecto + "/" + archivo;
        }

        String s = nameFolder;

        if (!nameFolder.startsWith("/"))
            s = "/" + nameFolder;

        client.files().delete(s);
    }

    public static void deleteProyectFolder (DbxClientV2 client, String proyecto) throws Exception {
        // Deletes the Dropbox path "/dropboxProjects/<proyecto>", e.g. "/dropboxProjects/p" for
        // proyecto "p".
        deleteFile (client, proyecto, "dropboxProjects");
    }

    /**
     * Linear search with equals, so matching is case-sensitive and each call costs one pass over
     * lista; the sync loops below therefore cost about the product of the two list sizes.
     */
    private static boolean listHas(ArrayList<String> lista, String cad) {
        ListIterator<String> listIterator = lista.listIterator();
        while (listIterator.hasNext()) {
            String s = listIterator.next();
            if (s.equals(cad))
                return true;
        }
        return false;
    }

    /**
     * A null name is ignored. Dropbox errors, such as the folder already existing, are thrown, and
     * the one caller in this class discards them.
     */
    public static void createFolder (DbxClientV2 client, String name) throws Exception {
        if (name == null)
            return;

        String sName = name;

        if (!name.startsWith("/"))
            sName = "/" + name;

        client.files().createFolder(sName);
    }

    /**
     * String downloadFileAndPhotos (Context, DbxClientV2, String name, int dropboxCode, String proyecto)
     * Baja el fichero y, si dropboxCode != 0, sincroniza la carpeta PHOTOS_ de dropbox en local
     * (con dropboxCode = 2 solo se bajan las fotos que no existen en local).
     * return : mensaje con el resultado de la descarga
     */
    public static String downloadFileAndPhotos(Context context, DbxClientV2 client, String name, int dropboxCode, String proyecto) {
        // A non-blank proyecto is the folder the upload stored the file and its photos in, e.g.
        // "p/a.xls" and "p/PHOTOS_a.xls", on both sides.
        String projectDir = null;
        if (proyecto != null && !proyecto.trim().equals(""))
            projectDir = proyecto;

        // Code 0 skips the photo sync and downloads only the main file.
        if (dropboxCode == 0) {
            return downloadFileFromFolder (context, client, name, projectDir);
        }

        try {
            String photosDir = "PHOTOS_"+ name;
            // The photo folder is looked for in "/p" for a project, or in the root otherwise. If
            // Dropbox has no such folder, no local photo is touched and only the main file is
            // downloaded.
            if (isFolder(client, photosDir, projectDir == null ? null : "/" + projectDir)) {
                // From here on, photosDir is the project-relative path, e.g. "p/PHOTOS_a.xls",
                // used both for the local folder under scanpet and for the Dropbox listing.
                if (projectDir != null)
                    photosDir = projectDir + "/" + photosDir;

                ArrayList<String> oldFilesInDirList;
                ASFFileHelper.ASFFile photosFolderInternal = null;

                // ASF storage: the project subfolder is found under the scanpet folder, and the
                // photo folder is created in it before its names are read for the comparison
                // below.
                if (ASFFileHelper.mustUseASF() == true) {
                    Uri photosParent = ASFFileHelper.getScanpetFolder(context);
                    if (projectDir != null)
                        photosParent = ASFFileHelper.getUri(ASFFileHelper.findFile(context, photosParent, projectDir));
                    photosFolderInternal = ASFFileHelper.createFolder(context, photosParent, "PHOTOS_" + name);
                    oldFilesInDirList = ASFFileHelper.getFilesInPath(context, ASFFileHelper.getUri(photosFolderInternal), true);
                } else {
                    // Any failure to create the directory is ignored, and the listing below still
                    // runs.
                    try {
                        ExternalStoragePublicData.createDirectory("scanpet/" + photosDir);
                    } catch (Exception e) {
                    }

                    oldFilesInDirList = ExternalStoragePublicData.getFilesInPath("scanpet/" + photosDir, true);
                }

                /* obtenemos archivos en la carpeta de la apps* en dropbox */
                ArrayList<String> newFilesInDirList = getFilesInAppFolder (client, photosDir);
                // null for a photo folder without files, as in the upload: no remote photos.
                // A failed listing also gives null, so the folder is listed again and a failure
                // throws before any local photo is deleted.
                if (newFilesInDirList == null) {
                    for (Metadata metadata : client.files().listFolder("/" + photosDir).getEntries())
                        if (!(metadata instanceof FolderMetadata) && !".dropbox".equals(metadata.getName()) && !"desktop.ini".equals(metadata.getName()))
                            throw new IOException(photosDir);
                    // An empty list here means the next loop deletes every local photo.
                    newFilesInDirList = new ArrayList<String>();
                }

                /* borramos los archivos locales que no estan en dropbox */
                ListIterator<String> itOldFile = oldFilesInDirList.listIterator();
                // Local photos missing from Dropbox are deleted first, e.g. local [1.jpg, 2.jpg]
                // against remote [2.jpg, 3.jpg] deletes 1.jpg.
                while (itOldFile.hasNext()) {
                    String cad = itOldFile.next();
                    if (!listHas(newFilesInDirList, cad))
                        if (ASFFileHelper.mustUseASF() == true)
                            ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photosFolderInternal), cad);
                        else
                            ExternalStoragePublicData.deleteFile("scanpet/"+photosDir, cad);
                }

                /* observando los ficheros que hay en dropbox, vamos bajando/modificando los archivos */
                ListIterator<String> itNewFile = newFilesInDirList.listIterator();
                while (itNewFile.hasNext()) {
                    String cad = itNewFile.next();
                    // Continuing the example, code 2 downloads only 3.jpg, which is not local,
                    // while any other non-zero code downloads 2.jpg and 3.jpg, overwriting 2.jpg.
                    // Results for single photos are not checked.
                    if (dropboxCode != 2) {
                        downloadFileFromFolder (context, client, cad, photosDir);
                    } else {
                        if (!(listHas(oldFilesInDirList, cad))) {
                            downloadFileFromFolder (context, client, cad, photosDir);
                        }
                    }
                }
            }

            // The main file's message is the only one returned.
            return downloadFileFromFolder (context, client, name, projectDir);
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception during the sync, including the IOException above, gives the
            // download_ko message for the main file, which is then not downloaded.
            return String.format(context.getResources().getString(R.string.download_ko), name);
        }
    }

    /**
     * String downloadFileFromFolder (Context, DbxClientV2, String name, String proyecto)
     * return : mensaje de fichero bajado, no existe en dropbox, error de descarga o de enlace con dropbox
     */
    public static String downloadFileFromFolder (Context context, DbxClientV2 client, String name, String proyecto) {
        // Only the four codes below have messages; any other value gives the literal "ERROR".
        int result = downloadFileFromFolderWithCode(context, client, name, proyecto);

        switch (result) {
            case RET_CODE_FILE_ERR_DOWNLOAD:
                return String.format(context.getResources().getString(R.string.download_ko), name);
            case RET_CODE_ACTION_FINISHED_OK:
                return String.format(context.getResources().getString(R.string.download_ok), name);
            case RET_CODE_FILE_NOT_FOUND:
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), name);
            case RET_CODE_AUTHORIZATION_REQUEST:
                return context.getResources().getString(R.string.dropbox_link_ko);
            default:
                return "ERROR";
        }
    }
        
    /**
     * int downloadConfigFileFromProject (Context, DbxClientV2, String proyecto, String name)
     * Baja el fichero de la carpeta conf del proyecto.
     * return : codigo de resultado de downloadFileFromFolderWithCode
     */
    public static int downloadConfigFileFromProject(Context context, DbxClientV2 client, String proyecto, String name) {
        // Reads from "dropboxProjects/<proyecto>/conf" in Dropbox and writes to the same relative
        // folder under local scanpet storage, e.g. proyecto "p" reads
        // "/dropboxProjects/p/conf/<name>".
        return downloadFileFromFolderWithCode(context, client, name, "dropboxProjects/" + proyecto + "/conf");
    }
    
    /**
     * int downloadFileFromFolderWithCode (Context, DbxClientV2, String name, String pathName)
     * return : RET_CODE_ACTION_FINISHED_OK, RET_CODE_FILE_ERR_DOWNLOAD, RET_CODE_FILE_NOT_FOUND
     */
    public static int downloadFileFromFolderWithCode (Context context, DbxClientV2 client, String name, String pathName) {
        // The storage back end is chosen on each call, so both variants need the same path rules
        // and return codes.
        if (ASFFileHelper.mustUseASF() == true) {
            return downloadFileFromFolderWithCodeASFFile(context, client, name, pathName);
        } else {
            return downloadFileFromFolderWithCodeOldFile(context, client, name, pathName);
        }
    }
    
    public static int downloadFileFromFolderWithCodeASFFile (Context context, DbxClientV2 client, String name, String pathName) {
        ASFFileHelper.ASFFile asf = null;
        FileOutputStream outputStream = null;
        ParcelFileDescriptor parcel = null;

        // Starts as a download error, so a Dropbox exception whose message lacks "not_found" is
        // reported as RET_CODE_FILE_ERR_DOWNLOAD.
        int result = RET_CODE_FILE_ERR_DOWNLOAD;

        try {
            Uri parent;
            if (pathName == null)
                parent = ASFFileHelper.getScanpetFolder(context);
            else {
                // pathName is looked up under the scanpet folder, so the local target mirrors the
                // Dropbox folder.
                ASFFileHelper.ASFFile pathFolder = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), pathName);
                parent = ASFFileHelper.getUri(pathFolder);
            }

            /* crear el fichero en local si no existe */
            asf = ASFFileHelper.findOrCreateFile(context, parent, name);

            /* ruta del fichero en dropbox */
            String s = "";
            // Remote path: with no pathName the name just gets a leading slash, e.g. "/a.xls";
            // with pathName "p" it becomes "/p/a.xls".
            if (pathName == null) {
                if (!name.startsWith("/"))
                    s = "/" + name;
                else
                    s = name;
            } else {
                String relativePath = pathName;
                if (!pathName.startsWith("/"))
                    relativePath = "/" + pathName;
                s = relativePath + "/" + name;
            }

            // A missing path normally ends in the DbxException catch below through its "not_found"
            // message; the null check covers a null result.
            Metadata metaData = client.files().getMetadata(s);
            if (metaData == null) {
                result = RET_CODE_FILE_NOT_FOUND;
            } else {
                // Mode "rwt" opens the file for writing and truncates it, so a shorter download
                // leaves no bytes of the previous content.
                parcel = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(asf), "rwt");
                FileDescriptor fd = parcel.getFileDescriptor();

                outputStream = new FileOutputStream(fd);

                client.files().download(s).download(outputStream);

                result = RET_CODE_ACTION_FINISHED_OK;
            }

        } catch (DownloadErrorException errDownload) {
            // DownloadErrorException is caught before its parent DbxException, so download
            // failures keep their own code.
            result = RET_CODE_FILE_ERR_DOWNLOAD;
        } catch (DbxException ex) {
            if (ex.getMessage() != null) {
                if (ex.getMessage().contains("not_found"))
                    result = RET_CODE_FILE_NOT_FOUND;
            }
        } catch (FileNotFoundException ex) {
            // A failure to open the local file counts as not found; the stream is closed here and
            // cleared so finally does not close it a second time.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception exx) {
                }
                outputStream = null;
            }
            result = RET_CODE_FILE_NOT_FOUND;
        } catch (IOException ex) {
            // Other I/O failures, on either side of the stream, are also reported as not found.
            result = RET_CODE_FILE_NOT_FOUND;
        } finally {
            try {

                // The stream is closed before the descriptor it wraps.
                if (outputStream != null)
                    outputStream.close();
                if (parcel != null)
                    parcel.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }
    
    public static int downloadFileFromFolderWithCodeOldFile (Context context, DbxClientV2 client, String name, String pathName) {
        FileOutputStream outputStream = null;

        // Same codes and catch order as the ASF variant.
        int result = RET_CODE_FILE_ERR_DOWNLOAD;

        try {
            String s = "";

            // The parameters themselves get the leading slash, so the local file below is looked
            // up with the slashed values too.
            if (pathName == null) {
                if (!name.startsWith("/"))
                    name = "/" + name;
                s = name;
            } else {
                if (!pathName.startsWith("/"))
                    pathName = "/" + pathName;
                s = pathName + "/" + name;
            }

            /* crear el fichero en local si no existe */
            File myFile;
            if (pathName == null)
                myFile = ExternalStoragePublicData.getFile("scanpet", name);
            else
                myFile = ExternalStoragePublicData.getFile("scanpet/" + pathName, name);

            Metadata metaData = client.files().getMetadata(s);

            if (metaData == null) {
                result = RET_CODE_FILE_NOT_FOUND;
            } else {
                // FileOutputStream creates or truncates the local file only after the metadata
                // lookup has succeeded.
                outputStream = new FileOutputStream(myFile);
                client.files().download(s).download(outputStream);
                result = RET_CODE_ACTION_FINISHED_OK;
            }

        } catch (DownloadErrorException errDownload) {
            result = RET_CODE_FILE_ERR_DOWNLOAD;
        } catch (DbxException ex) {
            if (ex.getMessage() != null) {
                if (ex.getMessage().contains("not_found"))
                    result = RET_CODE_FILE_NOT_FOUND;
            }
        } catch (FileNotFoundException ex) {
            result = RET_CODE_FILE_NOT_FOUND;
        } catch (IOException ex) {
            result = RET_CODE_FILE_NOT_FOUND;
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }



    /**
     * String uploadFileAndPhotos (Context, DbxClientV2, String name, int dropboxCode, String proyecto)
     * return : mensaje de fichero subido, no disponible en el Sdcard, error de subida o de enlace con dropbox
     */
    public static String uploadFileAndPhotos(Context context, DbxClientV2 client, String name, int dropboxCode, String proyecto) {
        // Same mapping as downloadFileFromFolder, except that RET_CODE_FILE_NOT_FOUND here means
        // the local file is missing (file_not_on_sdcard).
        int result = uploadFileAndPhotosWithCode(context, client, name, dropboxCode, proyecto);

        switch (result) {
            case RET_CODE_FILE_ERR_UPLOAD:
                return String.format(context.getResources().getString(R.string.upload_ko), name);
            case RET_CODE_ACTION_FINISHED_OK:
                return String.format(context.getResources().getString(R.string.upload_ok), name);
            case RET_CODE_FILE_NOT_FOUND:
                return String.format(context.getResources().getString(R.string.file_not_on_sdcard), name);
            case RET_CODE_AUTHORIZATION_REQUEST:
                return context.getResources().getString(R.string.dropbox_link_ko);
            default:
                return "ERROR";
        }
    }

    /**
     * int uploadFileAndPhotosWithCode (Context, DbxClientV2, String name, int dropboxCode, String proyecto)
     * Sube el fichero y, si dropboxCode != 0, sincroniza la carpeta PHOTOS_ local en dropbox
     * (con dropboxCode = 2 solo se suben las fotos que no existen en dropbox).
     * return : RET_CODE_ACTION_FINISHED_OK, RET_CODE_FILE_ERR_UPLOAD, RET_CODE_FILE_NOT_FOUND, RET_CODE_AUTHORIZATION_REQUEST
     */
    public static int uploadFileAndPhotosWithCode(Context context, DbxClientV2 client, String name, int dropboxCode, String proyecto) {
        if (dropboxCode == 0) {
            // Code 0 uploads only the main file, into proyecto, or into the root when proyecto is
            // null or blank.
            return uploadFileToFolderWithCode(context, client, proyecto, name);
        }

        try {
            String photosDir = "PHOTOS_" + name;
            String photosDirExp = photosDir;
            if (proyecto != null && !proyecto.trim().equals(""))
                photosDirExp = proyecto + "/" + photosDir;

            try {
                // Creating a folder that already exists throws; the error is discarded, so the
                // sync goes on either way.
                createFolder(client, photosDirExp);
            } catch (Exception e) {
                // carpeta existe
            }

            ArrayList<String> oldFilesInDirList;
            if (ASFFileHelper.mustUseASF() == true) {
                ASFFileHelper.ASFFile photosFolderInternal = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), photosDirExp);
                oldFilesInDirList = ASFFileHelper.getFilesInPath(context, ASFFileHelper.getUri(photosFolderInternal), true);
            } else {
                oldFilesInDirList = ExternalStoragePublicData.getFilesInPath("scanpet/" + photosDirExp, true);
            }

            /*
             * photos en dropbox → borrar si no estan en local
             */
            ArrayList<String> exitsF = new ArrayList<String>();
            // The path gets its leading slash only after the local listing, for the Dropbox calls
            // below, e.g. "/p/PHOTOS_a.xls".
            if (photosDirExp != null && !photosDirExp.startsWith("/"))
                photosDirExp = "/" + photosDirExp;

            ArrayList<String> newFilesInDirList = getFilesInAppFolder(client, photosDirExp);
            // A null listing, whether no files or a failed call, counts as an empty remote folder,
            // so nothing is deleted remotely and every local photo is uploaded.
            if (newFilesInDirList == null)
                newFilesInDirList = new ArrayList<String>();

            ListIterator<String> it = newFilesInDirList.listIterator();
            while (it.hasNext()) {
                String cad = it.next();
                // Remote photos missing locally are deleted, e.g. remote [1.jpg, 2.jpg] against
                // local [2.jpg, 3.jpg] deletes "/p/PHOTOS_a.xls/1.jpg"; names that stay go into
                // exitsF.
                if (!listHas(oldFilesInDirList, cad)) {
                    deleteFile(client, cad, photosDirExp);
                } else {
                    exitsF.add(cad);
                }
            }

            it = oldFilesInDirList.listIterator();
            while (it.hasNext()) {
                String cad = it.next();
                // Continuing the example, code 2 uploads only 3.jpg, while other non-zero codes
                // upload 2.jpg and 3.jpg, overwriting 2.jpg. Results for single photos are
                // ignored.
                if (dropboxCode != 2) {
                    uploadFileToFolderWithCode(context, client, photosDirExp, cad);
                } else {
                    if (!listHas(exitsF, cad)) {
                        uploadFileToFolderWithCode(context, client, photosDirExp, cad);
                    }
                }
            }

            // The returned code is that of the main file alone.
            return uploadFileToFolderWithCode(context, client, proyecto, name);
        } catch (Exception e) {
            // A thrown delete or listing error ends the sync with RET_CODE_FILE_ERR_UPLOAD, and
            // the main file is not uploaded.
            e.printStackTrace();
        }

        return RET_CODE_FILE_ERR_UPLOAD;
    }

    /**
     * String uploadFileToFolder (Context, DbxClientV2, String folder, String archivo)
     * return : mensaje de fichero subido, no disponible en el Sdcard, error de subida o de enlace con dropbox
     */
    private static String uploadFileToFolder (Context context, DbxClientV2 client, String folder, String archivo) {
        // Same message mapping as uploadFileAndPhotos, for a single file in folder.
        int result = uploadFileToFolderWithCode(context, client, folder, archivo);

        switch (result) {
            case RET_CODE_FILE_ERR_UPLOAD:
                return String.format(context.getResources().getString(R.string.upload_ko), archivo);
            case RET_CODE_ACTION_FINISHED_OK:
                return String.format(context.getResources().getString(R.string.upload_ok), archivo);
            case RET_CODE_FILE_NOT_FOUND:
                return String.format(context.getResources().getString(R.string.file_not_on_sdcard), archivo);
            case RET_CODE_AUTHORIZATION_REQUEST:
                return context.getResources().getString(R.string.dropbox_link_ko);
            default:
                return "ERROR";
        }
    }

    /**
     * int uploadFileToFolderWithCode (Context, DbxClientV2, String folder, String archivo)
     * return : RET_CODE_ACTION_FINISHED_OK, RET_CODE_FILE_ERR_UPLOAD, RET_CODE_FILE_NOT_FOUND, RET_CODE_AUTHORIZATION_REQUEST
     */
    private static int uploadFileToFolderWithCode (Context context, DbxClientV2 client, String folder, String archivo) {
        // Starts as not found and is left that way by the FileNotFoundException and IOException
        // catches, so any local read failure reports RET_CODE_FILE_NOT_FOUND.
        int result = RET_CODE_FILE_NOT_FOUND;
        InputStream inFile = null;

        try {

            if (ASFFileHelper.mustUseASF() == true) {
                ASFFileHelper.ASFFile asf;
                if (folder != null && !folder.trim().equals("")) {
                    String exp = folder;
                    // ASF lookups are relative to the scanpet folder, so a leading slash is
                    // dropped, e.g. "/p/PHOTOS_a.xls" becomes "p/PHOTOS_a.xls".
                    if (folder.startsWith("/"))
                        exp = folder.substring(1);
                    ASFFileHelper.ASFFile dir = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), exp);
                    asf = ASFFileHelper.findFile(context, ASFFileHelper.getUri(dir), archivo);
                } else {
                    asf = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), archivo);
                }

                inFile = context.getContentResolver().openInputStream(ASFFileHelper.getUri(asf));

                if (folder != null && !folder.trim().equals("")) {
                    String carpeta = folder;
                    if (!folder.startsWith("/"))
                        carpeta = "/" + folder;
                    // OVERWRITE replaces any existing Dropbox file at the path, and autorename
                    // false keeps the name fixed; mute asks Dropbox not to notify the user of the
                    // change.
                    client.files().uploadBuilder(carpeta + "/" + archivo).withMode(WriteMode.OVERWRITE).withMute(true).withAutorename(false).uploadAndFinish(inFile);
                } else {
                    String name = archivo;
                    if (!archivo.startsWith("/"))
                        name = "/" + archivo;
                    client.files().uploadBuilder(name).withMode(WriteMode.OVERWRITE).withMute(true).withAutorename(false).uploadAndFinish(inFile);
                }

                try {
                    inFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                File inFileExt;
                if (folder != null && !folder.trim().equals("")) {
                    // Without ASF, the local file is located under the scanpet folder using folder
                    // as it is given.
                    inFileExt = ExternalStoragePublicData.getFile("scanpet/" + folder, archivo);
                } else {
                    inFileExt = ExternalStoragePublicData.getFile("scanpet", archivo);
                }
                inFile = new FileInputStream(inFileExt);

                if (folder != null && !folder.trim().equals("")) {
                    String carpeta = folder;
                    if (!folder.startsWith("/"))
                        carpeta = "/" + folder;
                    client.files().uploadBuilder(carpeta + "/" + archivo).withMode(WriteMode.OVERWRITE).withMute(true).withAutorename(false).uploadAndFinish(inFile);
                } else {
                    String name = archivo;
                    if (!archivo.startsWith("/"))
                        name = "/" + archivo;
                    // Only this root upload passes the known length of the local file.
                    client.files().uploadBuilder(name).withMode(WriteMode.OVERWRITE).withMute(true).withAutorename(false).uploadAndFinish(inFile, inFileExt.length());
                }

                try {
                    inFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached only when the upload finished without throwing.
            result = RET_CODE_ACTION_FINISHED_OK;
        } catch (UploadErrorException ex) {
            // UploadErrorException is caught before its parent DbxException; any other Dropbox
            // exception is reported as an authorization problem.
            result = RET_CODE_FILE_ERR_UPLOAD;
        } catch (DbxException ex) {
            result = RET_CODE_AUTHORIZATION_REQUEST;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                // Closes the stream again after the explicit close above; the catch absorbs both
                // that and the case where the stream was never opened.
                inFile.close();
            } catch (Exception e) {
                //no existe el fichero
            }
        }
        return result;
    }
    
    // CONFIG
    public static void createConfigFolder(DbxClientV2 client) throws Exception {
        // Creates "/conf" at the Dropbox root and throws when it cannot, which uploadConfigFile
        // discards.
        client.files().createFolder("/conf");
    }
    
    public static String uploadConfigFile (Context context, DbxClientV2 client, String fileName) {
        try {
            createConfigFolder(client);
        }catch (Exception ex) {
            //exist or error
        }
        
         // Uploads to "/conf/<fileName>" from the local conf folder under scanpet, whereas
         // downloadConfigFileFromProject reads config from "dropboxProjects/<proyecto>/conf".
         return uploadFileToFolder(context, client, "conf", fileName);
    }

}
