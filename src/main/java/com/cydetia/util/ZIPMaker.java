package com.cydetia.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files of a folder as a zip archive to a stream (the console's
 * download of the trace and log files).
 */
public class ZIPMaker {

    private final ZipOutputStream zip;

    /**
     * Counts the files of every zipFolder call until closeZip.
     */
    private int files;

    /**
     * @param out stream the archive is written to; {@link #closeZip()} finishes it
     */
    public ZIPMaker(OutputStream out) {
        this.zip = new ZipOutputStream(out);
    }

    /**
     * Adds the files of a folder, each under the entry "name/relative path".
     * @param dir folder to add
     * @param name name of the top folder in the archive
     * @param subdirs true to add the files of the sub-folders too
     * @return number of bytes of the files added
     * @throws IOException on a read or write error
     */
    public long zipFolder(String dir, String name, boolean subdirs) throws IOException {
        if (dir == null) {
            return 0L;
        }
        // The folder path is checked for traversal before it is listed; the entry name is used as
        // given.
        File folder = PathTraversal.getFile(dir);
        // A null or empty name puts the files at the root of the archive.
        return addFolder(folder, name == null || name.isEmpty() ? "" : name + "/", subdirs);
    }

    private long addFolder(File folder, String prefix, boolean subdirs) throws IOException {
        // listFiles gives null for a missing or unreadable folder, which then adds nothing.
        File[] children = folder.listFiles();
        if (children == null) {
            return 0L;
        }
        // Sorted so the entry order does not depend on the file system's listing order.
        Arrays.sort(children);
        long bytes = 0L;
        for (File child : children) {
            if (child.isDirectory()) {
                if (subdirs) {
                    bytes += addFolder(child, prefix + child.getName() + "/", true);
                }
            } else if (child.isFile()) {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                // Files.copy returns the bytes read, so the total is the uncompressed size.
                bytes += Files.copy(child.toPath(), zip);
                zip.closeEntry();
                files++;
            }
        }
        return bytes;
    }

    /**
     * Finishes the archive (the stream under it stays open).
     * @return number of files in the archive
     * @throws IOException on a write error
     */
    public int closeZip() throws IOException {
        // finish() and not close(), so the caller's stream stays open.
        zip.finish();
        zip.flush();
        return files;
    }
}
