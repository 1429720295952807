// Replacement for the Dropbox SDK's API client (com.dropbox.client2.DropboxAPI): the Dropbox server can't be
// had, so a folder on this machine stands for the account's app folder. The folder is the system property
// dropbox.root (default <java.io.tmpdir>/dropbox), read on every call so tests can change it.
// Paths come with or without a leading '/', "" is the root; a missing path throws DropboxServerException 404.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    /** Metadata of a file or folder. */
    public static class Entry {
        /** Relative to the app folder, leading '/' and no trailing one; the root is "/". */
        public String path;
        public boolean isDir;
        /** File size; 0 for a folder. */
        public long bytes;
        /** Children of a folder when listed; null otherwise. */
        public List<Entry> contents;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The folder standing for the app folder, from the system property dropbox.root. */
    public static File root() {
        String def = new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath();
        return new File(System.getProperty("dropbox.root", def));
    }

    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        String rel = rel(path);
        File f = file(rel);
        if (rel.isEmpty() || f.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "is a folder: " + path);
        }
        mkdirs(f.getParentFile(), path);
        try (OutputStream out = new FileOutputStream(f)) {
            copy(is, out, length);
        } catch (IOException e) {
            throw new DropboxException("upload failed: " + path, e);
        }
        return entry(f, rel, false);
    }

    /** Writes the file's bytes to os (flushed, not closed). */
    public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        String rel = rel(path);
        File f = existing(rel, path);
        if (f.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "not a file: " + path);
        }
        try (InputStream in = new FileInputStream(f)) {
            copy(in, os, -1);
            os.flush();
        } catch (IOException e) {
            throw new DropboxException("download failed: " + path, e);
        }
        return entry(f, rel, false);
    }

    /** fileLimit, hash and rev are ignored. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        String rel = rel(path);
        if (rel.isEmpty()) {
            return entry(root(), rel, list); // the app folder always exists
        }
        return entry(existing(rel, path), rel, list);
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        String fromRel = rel(fromPath);
        String toRel = rel(toPath);
        File from = existing(fromRel, fromPath);
        File to = file(toRel);
        if (to.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
                    "can't move " + fromPath + " to " + toPath);
        }
        mkdirs(to.getParentFile(), toPath);
        try {
            Files.move(from.toPath(), to.toPath());
        } catch (IOException e) {
            throw new DropboxException("move failed: " + fromPath, e);
        }
        return entry(to, toRel, false);
    }

    /** Deletes a file or a whole folder. */
    public void delete(String path) throws DropboxException {
        String rel = rel(path);
        File f = existing(rel, path);
        try (Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new DropboxException("delete failed: " + path, e);
        }
    }

    /** Makes the folder and its parents; an existing folder is fine. */
    public Entry createFolder(String path) throws DropboxException {
        String rel = rel(path);
        File f = file(rel);
        mkdirs(f, path);
        return entry(f, rel, false);
    }

    // ---- helpers ----

    /** Normalizes to a root-relative path without leading/trailing '/'; "" is the root. */
    private static String rel(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : (path == null ? "" : path).replace('\\', '/').split("/")) {
            if (!seg.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(seg);
            }
        }
        return sb.toString();
    }

    private static File file(String rel) {
        return rel.isEmpty() ? root() : new File(root(), rel);
    }

    private static File existing(String rel, String path) throws DropboxServerException {
        File f = file(rel);
        if (!f.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "not found: " + path);
        }
        return f;
    }

    private static void mkdirs(File dir, String path) throws DropboxServerException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "can't make folder for " + path);
        }
    }

    private static Entry entry(File f, String rel, boolean list) {
        Entry e = new Entry();
        e.path = "/" + rel;
        e.isDir = f.isDirectory() || rel.isEmpty();
        e.bytes = e.isDir ? 0 : f.length();
        if (e.isDir && list) {
            e.contents = new ArrayList<>();
            File[] children = f.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File c : children) {
                    e.contents.add(entry(c, rel.isEmpty() ? c.getName() : rel + "/" + c.getName(), false));
                }
            }
        }
        return e;
    }

    /** Copies up to max bytes (all when max < 0). */
    private static void copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        while (max < 0 || total < max) {
            int want = max < 0 ? buf.length : (int) Math.min(buf.length, max - total);
            int n = in.read(buf, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
    }
}
