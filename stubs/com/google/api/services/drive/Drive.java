/*
 * Stand-in for google-api-services-drive's Drive service (the Google servers cannot be reached
 * from here), keeping the files of "My Drive" in a local folder: the system property cloud.stub.dir
 * (default <java.io.tmpdir>/cloud-stub) + "/gdrive". Drive folders are folders there and Drive
 * files are files; a file's id is "root" for the top or the hex of its path below it. Calls run
 * only once the credential has an account selected (else an IOException, as a failed sign-in).
 * Queries (files().list().setQ) understand the clauses the app builds: "'<id>' in parents"
 * (without it the whole tree is searched), "name = '<escaped name>'", "mimeType = '<type>'" and
 * "trashed=false" (nothing is ever in the trash). Unlike Drive, two files of one folder cannot
 * share a name: creating a second one replaces the first. One request class stands in for
 * Drive.Files.List/Create/Get/Export/Update/Delete.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final int LIST = 0, CREATE = 1, UPDATE = 2, DELETE = 3, MEDIA = 4;

    private final java.io.File root;
    private final GoogleAccountCredential credential;

    private Drive(java.io.File root, GoogleAccountCredential credential) {
        this.root = root;
        this.credential = credential;
    }

    public Files files() {
        return new Files();
    }

    public static class Builder {
        private final GoogleAccountCredential credential;

        /**
         * The transport and JSON factory are dropped here, and setApplicationName keeps nothing,
         * unlike the library, which sends each request through them.
         */
        public Builder(HttpTransport transport, JacksonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            String dir = System.getProperty("cloud.stub.dir",
                    new java.io.File(System.getProperty("java.io.tmpdir"), "cloud-stub").getPath());
            return new Drive(new java.io.File(dir, "gdrive"), credential);
        }
    }

    public class Files {
        public Request<FileList> list() {
            return new Request<>(LIST, null, null, null);
        }

        public Request<File> create(File metadata) {
            return new Request<>(CREATE, null, metadata, null);
        }

        public Request<File> create(File metadata, AbstractInputStreamContent content) {
            return new Request<>(CREATE, null, metadata, content);
        }

        public Request<File> update(String fileId, File metadata) {
            return new Request<>(UPDATE, fileId, metadata, null);
        }

        public Request<Void> delete(String fileId) {
            return new Request<>(DELETE, fileId, null, null);
        }

        /**
         * Here a get request only serves executeMedia and executeMediaAndDownloadTo: its execute
         * throws UnsupportedOperationException, unlike the library, whose get().execute() answers
         * the file's metadata.
         */
        public Request<Void> get(String fileId) {
            return new Request<>(MEDIA, fileId, null, null);
        }

        /** The stand-in holds no Google Docs, so an export is the file as it is. */
        public Request<Void> export(String fileId, String mimeType) {
            return new Request<>(MEDIA, fileId, null, null);
        }
    }

    public class Request<T> {
        private final int op;
        private final String fileId;
        private final File metadata;
        private final AbstractInputStreamContent content;
        private String q = "";

        Request(int op, String fileId, File metadata, AbstractInputStreamContent content) {
            this.op = op;
            this.fileId = fileId;
            this.metadata = metadata;
            this.content = content;
        }

        public Request<T> setQ(String q) {
            this.q = q;
            return this;
        }

        /** Every answer carries all fields. */
        public Request<T> setFields(String fields) {
            return this;
        }

        /** A list answer is one page (no next page token), so a token is never asked for. */
        public Request<T> setPageToken(String pageToken) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public T execute() throws IOException {
            signedIn();
            switch (op) {
                case LIST:
                    return (T) query(q);
                case CREATE:
                    return (T) create(metadata, content);
                case UPDATE:
                    return (T) update(fileId, metadata);
                case DELETE:
                    if (fileId.equals("root"))
                        throw new IOException("403 The root folder cannot be deleted");
                    deleteTree(existing(fileId));
                    return null;
                default:
                    throw new UnsupportedOperationException("not used by the app");
            }
        }

        public HttpResponse executeMedia() throws IOException {
            signedIn();
            java.io.File f = existing(fileId);
            if (op != MEDIA || f.isDirectory())
                throw new IOException("403 Only files have content: " + fileId);
            return new HttpResponse(new FileInputStream(f));
        }

        public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
            InputStream in = executeMedia().getContent();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Each failure in this stub is a plain IOException whose message starts with an HTTP status,
     * unlike the library, which throws GoogleJsonResponseException carrying the status code.
     */
    private void signedIn() throws IOException {
        if (credential == null || credential.getSelectedAccountName() == null)
            throw new IOException("401 No Google account selected");
    }

    private String id(java.io.File f) {
        if (f.equals(root))
            return "root";
        StringBuilder hex = new StringBuilder();
        for (byte b : f.getPath().substring(root.getPath().length() + 1).getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private java.io.File existing(String fileId) throws IOException {
        java.io.File f = root;
        if (!fileId.equals("root")) {
            try {
                byte[] path = new byte[fileId.length() / 2];
                for (int i = 0; i < path.length; i++)
                    path[i] = (byte) Integer.parseInt(fileId.substring(2 * i, 2 * i + 2), 16);
                String rel = new String(path, StandardCharsets.UTF_8);
                if (Arrays.asList(rel.split("/")).contains(".."))
                    throw new IllegalArgumentException(rel);
                f = new java.io.File(root, rel);
            } catch (IllegalArgumentException e) {
                throw new IOException("404 File not found: " + fileId);
            }
        }
        root.mkdirs();
        if (!f.exists())
            throw new IOException("404 File not found: " + fileId);
        return f;
    }

    private File model(java.io.File f) {
        String type = FOLDER;
        if (!f.isDirectory()) {
            // A file's type is guessed from its name, not kept from the metadata it was created
            // with as Drive keeps it, so a mimeType query matches only the guessed type.
            type = URLConnection.guessContentTypeFromName(f.getName());
            if (type == null)
                type = "application/octet-stream";
        }
        return new File().setId(id(f)).setName(f.getName()).setMimeType(type)
                .setParents(Collections.singletonList(id(f.getParentFile())));
    }

    /** The value of a "field = '...'" clause, unescaped; null without that clause. */
    private static String clause(String q, String field) {
        Matcher m = Pattern.compile("\\b" + field + "\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private FileList query(String q) throws IOException {
        List<java.io.File> found = new ArrayList<>();
        Matcher parent = Pattern.compile("'([^']*)'\\s+in\\s+parents").matcher(q);
        if (parent.find())
            children(existing(parent.group(1)), found, false);
        else
            children(existing("root"), found, true);
        String name = clause(q, "name");
        String type = clause(q, "mimeType");
        List<File> files = new ArrayList<>();
        for (java.io.File f : found) {
            File file = model(f);
            if ((name == null || name.equals(file.getName())) && (type == null || type.equals(file.getMimeType())))
                files.add(file);
        }
        return new FileList().setFiles(files);
    }

    private static void children(java.io.File dir, List<java.io.File> found, boolean deep) {
        java.io.File[] kids = dir.listFiles();
        if (kids == null)
            return;
        Arrays.sort(kids);
        for (java.io.File kid : kids) {
            found.add(kid);
            if (deep && kid.isDirectory())
                children(kid, found, true);
        }
    }

    private java.io.File child(java.io.File dir, String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals(".."))
            throw new IOException("400 The stand-in cannot keep the name: " + name);
        return new java.io.File(dir, name);
    }

    private File create(File metadata, AbstractInputStreamContent content) throws IOException {
        List<String> parents = metadata.getParents();
        java.io.File dir = existing(parents == null || parents.isEmpty() ? "root" : parents.get(0));
        java.io.File f = child(dir, metadata.getName());
        if (FOLDER.equals(metadata.getMimeType())) {
            // An existing folder of the same name is reused with its contents kept, where Drive
            // would create a second folder beside it.
            if (!f.isDirectory() && !f.mkdir())
                throw new IOException("409 Cannot create the folder " + f.getName());
        } else {
            if (f.isDirectory())
                throw new IOException("409 A folder has the name " + f.getName());
            InputStream in = content == null ? new ByteArrayInputStream(new byte[0]) : content.getInputStream();
            OutputStream out = new FileOutputStream(f);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        }
        return model(f);
    }

    /**
     * Only a new name is applied and every other metadata field is ignored, unlike the library's
     * update, which changes those fields too.
     */
    private File update(String fileId, File metadata) throws IOException {
        java.io.File f = existing(fileId);
        if (metadata.getName() != null && !metadata.getName().equals(f.getName())) {
            java.io.File renamed = child(f.getParentFile(), metadata.getName());
            if (renamed.exists() || !f.renameTo(renamed))
                throw new IOException("409 Cannot rename " + f.getName() + " to " + renamed.getName());
            f = renamed;
        }
        return model(f);
    }

    private static void deleteTree(java.io.File f) {
        java.io.File[] kids = f.listFiles();
        if (kids != null)
            for (java.io.File kid : kids)
                deleteTree(kid);
        f.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }
}
