/*
 * Stand-in for the Dropbox Java SDK's DbxUserFilesRequests (client.files()) and the downloader and
 * upload builder it hands out, over a local folder that plays the app's Dropbox folder (the Dropbox
 * servers cannot be reached from here). Paths are taken as the API takes them: "" is the root,
 * every other path starts with "/" (a path without it is refused with IllegalArgumentException,
 * "/" alone with a DbxException). Uploads, moves and folder creation make missing parent folders.
 * Errors are DbxExceptions whose message names the field and the reason, e.g. "path/not_found/".
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DbxUserFilesRequests {

    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    private File file(String path) throws DbxException {
        if (!path.isEmpty() && !path.startsWith("/"))
            throw new IllegalArgumentException("String 'path' does not match pattern: " + path);
        if (path.equals("/"))
            throw new DbxException("path: Specify the root folder as an empty string rather than as \"/\"");
        for (String part : path.split("/"))
            if (part.equals(".") || part.equals(".."))
                throw new DbxException("path/malformed_path/");
        root.mkdirs();
        return new File(root, path);
    }

    private static Metadata metadata(File f) {
        return f.isDirectory() ? new FolderMetadata(f.getName()) : new Metadata(f.getName());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        f.delete();
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        File dir = file(path);
        if (!dir.isDirectory())
            throw new DbxException(dir.exists() ? "path/not_folder/" : "path/not_found/");
        List<Metadata> entries = new ArrayList<>();
        for (File f : dir.listFiles())
            entries.add(metadata(f));
        return new ListFolderResult(entries);
    }

    /** Never needed: every listing comes in one page. */
    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        return new ListFolderResult(new ArrayList<Metadata>());
    }

    public Metadata getMetadata(String path) throws DbxException {
        File f = file(path);
        if (!f.exists())
            throw new DbxException("path/not_found/");
        return metadata(f);
    }

    public FolderMetadata createFolder(String path) throws DbxException {
        File f = file(path);
        if (f.exists())
            throw new DbxException("path/conflict/folder/");
        f.mkdirs();
        return new FolderMetadata(f.getName());
    }

    public Metadata move(String fromPath, String toPath) throws DbxException {
        File from = file(fromPath);
        File to = file(toPath);
        if (!from.exists())
            throw new DbxException("from_lookup/not_found/");
        if (to.exists())
            throw new DbxException("to/conflict/");
        to.getParentFile().mkdirs();
        if (!from.renameTo(to))
            throw new DbxException("too_many_write_operations");
        return metadata(to);
    }

    public Metadata delete(String path) throws DbxException {
        File f = file(path);
        if (!f.exists())
            throw new DbxException("path_lookup/not_found/");
        Metadata m = metadata(f);
        deleteTree(f);
        return m;
    }

    public Downloader download(String path) throws DbxException {
        File f = file(path);
        if (!f.isFile())
            throw new DownloadErrorException(f.exists() ? "path/not_file/" : "path/not_found/");
        return new Downloader(f);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(path);
    }

    /** Stands in for DbxDownloader: the content of one file. */
    public static class Downloader {
        private final File file;

        Downloader(File file) {
            this.file = file;
        }

        public Metadata download(OutputStream out) throws DbxException, IOException {
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return metadata(file);
        }
    }

    /**
     * Stands in for UploadBuilder. Mute and autorename are taken and not used: nobody is notified
     * here, and the app always turns autorename off.
     */
    public class UploadBuilder {
        private final String path;
        private WriteMode mode = WriteMode.ADD;

        UploadBuilder(String path) {
            this.path = path;
        }

        public UploadBuilder withMode(WriteMode mode) {
            this.mode = mode;
            return this;
        }

        public UploadBuilder withMute(boolean mute) {
            return this;
        }

        public UploadBuilder withAutorename(boolean autorename) {
            return this;
        }

        public Metadata uploadAndFinish(InputStream in) throws DbxException, IOException {
            return uploadAndFinish(in, -1);
        }

        public Metadata uploadAndFinish(InputStream in, long length) throws DbxException, IOException {
            File f = file(path);
            if (path.isEmpty() || f.isDirectory())
                throw new UploadErrorException("path/conflict/folder/");
            if (f.exists() && mode != WriteMode.OVERWRITE)
                throw new UploadErrorException("path/conflict/file/");
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            return metadata(f);
        }
    }
}
