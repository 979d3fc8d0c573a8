/*
 * Static helpers for file names and for moving an existing file aside before it is overwritten.
 * The name checks reject reserved characters. The split and strip helpers recognise only .xls and
 * .xlsx endings, in any letter case. The backup helpers build names of the form base_BCK or
 * base_BCK(n), ending in a lowercase known extension. backupFileIfAlreadyExists asks
 * ASFFileHelper.mustUseASF which store to use, gets a free backup name from getBackupFileName, and
 * renames both the file and its PHOTOS_ companion to that name. getMimeType maps the text after
 * the last dot through the platform MimeTypeMap.
 */
package com.zalnerio.tools.storage;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class BasicStorage {

    /**
     * A file name is a path with no slash, and isValidPath allows slashes, so the slash test comes
     * first.
     */
    public static boolean isValidFileName(String filename) {
        if (filename.indexOf("/")>=0) return false;
        return isValidPath(filename);
    }

    /**
     * Characters rejected anywhere in a name or path; the forward slash is not in the list, so
     * nested paths pass isValidPath.
     */
    private static final String[] ReservedChars = new String[] {
            "|", "\\", "?", "*", "<",
            "\"", ":", ">", "+", "[", "]", "'"};

    public static boolean isValidPath(String name) {
        for (String reservedChar : ReservedChars) {
            if (name.indexOf(reservedChar)>=0) return false;
        }
        return true;
    }

    /**
     * Strips a trailing .xls or .xlsx in any letter case and keeps the rest as given; e.g.
     * "Stock.XLSX" gives "Stock", while "notes.txt" comes back unchanged.
     */
    public static String FileNameWithoutExtension(String filename) {
        if (filename==null) return null;
        // The suffix is tested on an upper-case copy so the test ignores case, while the substring
        // is cut from the original string.
        String fn = filename.toUpperCase();

        try {
            if (fn.endsWith(".XLS"))
                return filename.substring(0,fn.lastIndexOf(".XLS"));

            if (fn.endsWith(".XLSX"))
                filename = filename.substring(0, fn.lastIndexOf(".XLSX"));

        } catch (Exception e) {

        }

        return filename;
    }

    /**
     * Returns {base, extension} with the extension in lower case, e.g. "Inv.XLS" gives {"Inv",
     * "xls"}; any other name gives {name, ""}. The two tests can't both match, because a name
     * ending in .XLSX does not end in .XLS.
     */
    public static String[] getFileNameSplitted(String filename) {
        if (filename==null) return null;

        String[] out = new String[] {filename, ""};
        String fn = filename.toUpperCase();

        try {
            if (fn.endsWith(".XLS")) {
                out[0] = filename.substring(0, fn.lastIndexOf(".XLS"));
                out[1] = "xls";
            }

            if (fn.endsWith(".XLSX")) {
                out[0] = filename.substring(0, fn.lastIndexOf(".XLSX"));
                out[1] = "xlsx";
            }

        } catch (Exception e) {

        }

        return out;
    }


    /**
     * Moves an existing copy of the file out of the way under the next free backup name, and
     * renames its PHOTOS_ companion to match, so the pair keeps the same backup suffix.
     */
    public static void backupFileIfAlreadyExists(Context ctx, String filepath, String filename) {
        if (ASFFileHelper.mustUseASF()) {
            Uri rootUri = ASFFileHelper.getScanpetFolder(ctx);
            ASFFileHelper.ASFFile f = null;

            // For the conf path the file is looked up inside the conf subfolder, and rootUri moves
            // there so the rename below acts in the same folder; if the subfolder isn't found, f
            // stays null and nothing is renamed.
            if (filepath.equals("scanpet/conf")) {
                f = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), ASFFileHelper.confScanpetFolder);
                if ((f != null)&&(f.fileUri != null)) {
                    rootUri = f.fileUri;
                    f = ASFFileHelper.findFile(ctx, f.fileUri, filename);
                }
            }
            else {
                f = ASFFileHelper.findFile(ctx, rootUri, filename);
            }

            if ((f!=null)&&(f.fileUri != null)) {
                String backupFileName = getBackupFileName(ctx, filepath, filename);
                ASFFileHelper.renameFile(ctx, rootUri, filename, backupFileName);

                // The companion is renamed only if it is found in the same folder.
                ASFFileHelper.ASFFile f2 = ASFFileHelper.findFile(ctx, rootUri, "PHOTOS_"+ filename);
                if ((f2!=null)&&(f2.fileUri != null)) {
                    ASFFileHelper.renameFile(ctx, rootUri, "PHOTOS_" + filename, "PHOTOS_" + backupFileName);
                }
            }
        }
        else {
            if (ExternalStoragePublicData.fileExists(filepath, filename)) {
                try {
                    String backupFileName = getBackupFileName(ctx, filepath, filename);
                    ExternalStoragePublicData.renameFile(filepath, filename, backupFileName);
                    // This rename has no guard; renameFile ends in File.renameTo, which returns
                    // false rather than throwing when the PHOTOS_ file is absent.
                    ExternalStoragePublicData.renameFile(filepath, "PHOTOS_" + filename, "PHOTOS_" + backupFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Tries the numbers 0 to 9999 and returns the first backup name not present in the target
     * folder. For example, if data_BCK.xlsx is already there, "data.xlsx" yields
     * "data_BCK(1).xlsx". If all 10000 names are taken, it falls back to the number 0 name.
     */
    public static String getBackupFileName(Context ctx, String filepath, String filename) {
        if (ASFFileHelper.mustUseASF()) {
            // incremental naming
            if (filename == null) return null;

            Uri folderUri = ASFFileHelper.getScanpetFolder(ctx);
            // Uses the conf subfolder only when it is found; otherwise the search stays in the
            // root folder.
            if ("scanpet/conf".equals(filepath)) {
                ASFFileHelper.ASFFile cf = ASFFileHelper.findFile(ctx, folderUri, ASFFileHelper.confScanpetFolder);
                if ((cf != null) && (cf.fileUri != null)) folderUri = cf.fileUri;
            }
            for (int i = 0; i < 10000; i++) {
                String bakfn = getBackupFileName(filename, i);
                ASFFileHelper.ASFFile f = ASFFileHelper.findFile(ctx, folderUri, bakfn);
                if ((f == null) || (f.fileUri == null)) return bakfn;
            }

            return getBackupFileName(filename, 0);
        }
        else {
            // incremental naming
            if (filename == null) return null;

            for (int i = 0; i < 10000; i++) {
                String bakfn = getBackupFileName(filename, i);
                if (!ExternalStoragePublicData.fileExists(filepath, bakfn)) return bakfn;
            }

            return getBackupFileName(filename, 0);
        }
    }

    /**
     * Number 0 adds _BCK and any other n adds _BCK(n), placed before one of seven known
     * extensions, which is then written in lower case; e.g. ("Log.TXT", 3) gives "Log_BCK(3).txt".
     * With any other extension the suffix goes at the very end, so "a.json" becomes "a.json_BCK".
     */
    public static String getBackupFileName(String filename, int number) {
        if (filename == null) return null;

        String s = "";
        if (number==0) s = "_BCK";
        else s = "_BCK(" + number + ")";

        String fn = filename.toUpperCase();
        try {
            if (fn.endsWith(".XLS"))
                return filename.substring(0,fn.lastIndexOf(".XLS")) + s + ".xls";

            if (fn.endsWith(".XLSX"))
                return filename.substring(0,fn.lastIndexOf(".XLSX")) + s + ".xlsx";

            if (fn.endsWith(".TXT"))
                return filename.substring(0,fn.lastIndexOf(".TXT")) + s + ".txt";

            if (fn.endsWith(".CSV"))
                return filename.substring(0,fn.lastIndexOf(".CSV")) + s + ".csv";

            if (fn.endsWith(".XML"))
                return filename.substring(0,fn.lastIndexOf(".XML")) + s + ".xml";

            if (fn.endsWith(".CONF"))
                return filename.substring(0,fn.lastIndexOf(".CONF")) + s + ".conf";

            if (fn.endsWith(".CFG"))
                return filename.substring(0,fn.lastIndexOf(".CFG")) + s + ".cfg";

            return filename + s;
        } catch (Exception e) {
            return filename + s;
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole string
     * is returned; a trailing dot gives an empty string.
     */
    public static String getFileExtension(String filePath) {
        if (filePath == null) return null;
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    /**
     * Reads the MimeType of the given file from its extension.
     *
     * @param filePath path to the file
     * @return mime type
     */
    public static String getMimeType(String filePath) {
        String extension = getFileExtension(filePath);

        // An empty extension, or one the platform map doesn't know, falls through to the wildcard
        // type.
        if (extension.length() > 0) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }

        return "*/*";
    }
}
