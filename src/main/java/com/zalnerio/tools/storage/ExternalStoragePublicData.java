/*
 * Static file operations on the device's shared external storage. Each file is addressed by a
 * relative folder path plus a file name, under one root chosen once when the class loads. Paths
 * are built by joining that root, the folder and a slash, so callers pass folder paths relative to
 * the root. Write, rename and delete methods consult both availability checks, and readFile
 * consults the first; on failure they throw a storage exception. The listing methods return an
 * empty list instead, the existence checks return false, and copyFolder returns without acting.
 * copyFolder and deleteDir are built from the listing, existence and single-file methods here.
 */
package com.zalnerio.tools.storage;

import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Stack;

public class ExternalStoragePublicData {

    /**
     * Root prefix computed once at class load; the path chosen then is used for the life of the
     * process.
     */
    private static String BASIC_PATH = checkBasicPath() + "/";


    /**
     * Before VERSION_CODES.R it tries the external storage root, then /mnt/sdcard, each only if it
     * is a directory, and finally returns /sdcard/ without any check. Every returned value ends in
     * a slash.
     */
    public static String checkBasicPath() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
        }

        String basicPath = "" + Environment.getExternalStorageDirectory();
        try {
            File documents = new File(basicPath);
            if (documents.isDirectory()) return basicPath + "/";
        } catch (Exception e) {
            // nothing to do here...
        }
        basicPath = "/mnt/sdcard";
        try {
            File documents = new File(basicPath);
            if (documents.isDirectory()) return basicPath + "/";
        } catch (Exception e) {
            // nothing to do here...
        }

        return "/sdcard/";
    }

    /**
     * Writes the given data to the designated file under the base path
     */
    public static void writeFile(String path, String filename, byte[] data)
            throws Exception {
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            throw new StorageNotWritableException("External Storage not available or read only");
        }

        // Parent folders are created first. FileOutputStream truncates an existing file, so data
        // replaces any previous content.
        File file = new File(BASIC_PATH+ path +"/", filename);
        file.getParentFile().mkdirs();
        FileOutputStream f = new FileOutputStream(file);
        try {
            f.write(data);
        } finally {
            f.close();
        }
    }

    /**
     * Renames a file inside the designated path
     */
    public static void renameFile(String path, String oldFilename, String newFilename)
            throws Exception {
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            throw new StorageNotWritableException("External Storage not available or read only");
        }

        File file = new File(BASIC_PATH+ path +"/", oldFilename);
        File newFile = new File(BASIC_PATH+ path +"/", newFilename);
        // The boolean from renameTo is not checked, so a missing source or a refused rename
        // returns without an error.
        file.renameTo(newFile);
    }

    /**
     * Gets File object.
     */
    public static File getFile(String path, String filename)
    {
        // Only builds the path; no storage check or disk access happens here.
        File file = new File(BASIC_PATH+ path +"/", filename);
        return file;
    }

    /**
     * Get file name with full path
     */
    public static String getFileName(String path, String filename)
    {
        // Same location as getFile, as a string: folder "exp" and name "a.csv" give the root
        // followed by "exp/a.csv".
        return BASIC_PATH + path +"/" + filename;
    }


    /**
     * Gets content of designated path
     */
    public static ArrayList<String> getFilesInPath(String path, boolean hideFolders)
    {
        ArrayList<String> list = new ArrayList<String>();

        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            return list;
        }

        File dirList = new File(BASIC_PATH+ path);

        File[] arr = dirList.listFiles();
        // Names carry no path and come in the order listFiles returns them, which is unsorted;
        // with hideFolders true only non-directories are added.
        for (File f : arr) {
            if (hideFolders)
            {
                if (!f.isDirectory()) list.add(f.getName());
            }
            else list.add(f.getName());
        }

        return list;
    }

    public static ArrayList<String> getFoldersInPath(String path)
    {
        ArrayList<String> list = new ArrayList<String>();

        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            return list;
        }

        File dirList = new File(BASIC_PATH+ path);

        File[] arr = dirList.listFiles();
        for (File f : arr) {
            // Keeps exactly the entries that getFilesInPath drops when hideFolders is true.
            if (f.isDirectory()) list.add(f.getName());
        }

        return list;
    }


    /**
     * check subdir existence
     */
    public static boolean folderExists(String path, String subdir)
    {

        if (!isExternalStorageAvailable()) {
            return false;
        }

        try
        {
            File dir = new File(BASIC_PATH+ path +"/", subdir);
            return dir.isDirectory();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * check file existence
     */
    public static boolean fileExists(String path, String filename)
    {

        if (!isExternalStorageAvailable()) {
            return false;
        }

        try
        {
            File file = new File(BASIC_PATH + path + "/", filename);
            // Existence is tested by opening the file for reading, so a directory or an unreadable
            // file counts as absent.
            FileInputStream fis = new FileInputStream(file);
            fis.close();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * create directory
     */
    public static void createDirectory(String path) throws Exception
    {
        // mkdirs also creates missing parents; its result is not checked, and an existing
        // directory is left as it is.
        File dir = new File(BASIC_PATH, path);
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Reads the file inside the designated directory.
     * Returns a byte[] filled with the content of the file.
     */
    public static byte[] readFile(String path, String filename)
            throws Exception
    {
        int BUFFER = 1024;
        byte buffer[] = new byte[BUFFER];
        if (!isExternalStorageAvailable() ) {
            throw new StorageNotReadableException("External Storage not available or read only");
        }

        File file = new File(BASIC_PATH+ path +"/", filename);
        FileInputStream is = new FileInputStream(file);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Reads in 1024-byte chunks until read returns -1, collecting them in memory, so the
            // whole file ends up in one array.
            int read = is.read(buffer, 0, BUFFER);
            while (read != -1) {
                baos.write(buffer, 0, read);
                read = is.read(buffer, 0, BUFFER);
            }
        } finally {
            is.close();
        }
        byte content[] = baos.toByteArray();
        return content;
    }

    public static void deleteDir(String path, String dir) throws Exception {
        // Check if the device storage is available
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            throw new StorageNotWritableException("External Storage not available or read only");
        }

        // Deleting all the files in the directory first
        ArrayList<String> files = getFilesInPath(path+"/"+dir, false);
        // Only direct entries are listed, folders included. File.delete removes a folder only when
        // it is empty, so deleteDirAndSubDirs is the method that clears nested trees.
        for (int i=0; i<files.size(); i++) {
            try {
                File file = new File(BASIC_PATH+ path +"/"+dir, files.get(i));
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Deleting the directory
        File directory = new File(BASIC_PATH+ path +"/", dir);
        // Succeeds only if every entry above was removed.
        directory.delete();
    }

    public static void deleteDirAndSubDirs(String path, String dir) throws Exception {
        // Check if the device storage is available
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            throw new StorageNotWritableException("External Storage not available or read only");
        }

        File fileOrDirectory = new File(BASIC_PATH+ path +"/", dir);

        // Depth-first deletion without recursion: a directory stays on the stack beneath its
        // children and is popped only when listFiles finds it empty. For d holding file a and
        // folder s with file b, one possible order is b, s, a, d.
        Stack<File> fileStack = new Stack<File>();
        fileStack.push(fileOrDirectory);
        while(!fileStack.isEmpty()) {
            if (fileStack.lastElement().isDirectory()) {
                File[] files = fileStack.lastElement().listFiles();
                if (files.length>0) {
                    for (File aChild : files) fileStack.push(aChild);
                } else {
                    fileStack.pop().delete();
                }
            } else
                fileStack.pop().delete();
        }
    }

    public static void deleteFile(String path, String filename) throws Exception
    {
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            throw new StorageNotWritableException("External Storage not available or read only");
        }

        File dir = new File(BASIC_PATH+ path +"/", filename);

        dir.delete();
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        // If the output can't be opened, the input channel is closed before the exception is
        // rethrown, so it is not left open.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
        }
        catch (IOException e)
        {
            inChannel.close();
            throw e;
        }
        try
        {
            // Copies from position 0 to the source size in one call; FileOutputStream creates or
            // truncates the destination.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public static void copyFileinExternalStorage(String path, String src, String pathd, String dst) throws Exception
    {
        // Both sides resolve under the root; this method makes no storage check of its own.
        copyFile(new File(BASIC_PATH + path +"/", src),
                new File(BASIC_PATH + pathd +"/", dst));
    }

    public static void copyFolder(String path, String old, String nouv) throws Exception
    {
        // Check if the device storage is available
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            return;
        }

        // Copies only plain files from old into nouv, both under path; subfolders are skipped, and
        // if old is missing nothing happens.
        if (folderExists(path, old))
        {
            // Any exception from createDirectory is ignored; if the target folder is missing, the
            // copies below fail with their own IOException.
            try {
                createDirectory(path + "/" +nouv);
            } catch (Exception e) {

            }
            ArrayList<String> list = getFilesInPath(path+"/"+old, true);
            ListIterator<String> iter = list.listIterator();

            while (iter.hasNext())
            {
                String s = iter.next();
                copyFileinExternalStorage(path +"/"+old, s, path + "/"+nouv, s);
            }

        }
    }

    /**
     * Always reports the external storage as available.
     */
    public static boolean isExternalStorageAvailable()
    {
        return true;
    }

    /**
     * Always reports the external storage as writable.
     */
    public static boolean isExternalStorageReadOnly()
    {
        return false;
    }

}
