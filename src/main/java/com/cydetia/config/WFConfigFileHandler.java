package com.cydetia.config;

import com.cydetia.common.ApplicationValues;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds configuration files. Each {@link WFConfigFileType} has two root folders, searched in this order:
 * <ol>
 * <li>the folder its setting names (default target/&lt;folder&gt; in the working directory); files are written
 * there;</li>
 * <li>the folder of the shipped files: &lt;folder&gt; on the class path (WEB-INF/classes/&lt;folder&gt;).</li>
 * </ol>
 */
public final class WFConfigFileHandler {

    private WFConfigFileHandler() {
    }

    /**
     * @param type kind of file
     * @return the root folders, in search order
     */
    public static List<String> findConfigRootPaths(WFConfigFileType type) {
        // Recomputed on every call, so a changed setting takes effect at the next lookup.
        List<String> roots = new ArrayList<String>();
        String dir = ApplicationValues.getIBIInitParameter(type.getSettingName());
        // A blank setting counts as unset; the default is resolved against the working directory
        // at call time.
        if (dir == null || dir.trim().isEmpty()) {
            dir = new File("target", type.getDefaultFolder()).getAbsolutePath();
        }
        roots.add(dir.trim());
        URL url = WFConfigFileHandler.class.getClassLoader().getResource(type.getDefaultFolder());
        // Only a class path folder on disk counts as a root; a resource inside a jar has another
        // protocol and gives no second root.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                roots.add(new File(url.toURI()).getAbsolutePath());
            } catch (Exception e) {
                // not a folder: no shipped files
            }
        }
        return roots;
    }

    /**
     * @param type kind of file
     * @param relPath path of the file below the roots
     * @return the path of the first existing file, or null if none exists
     */
    public static String getReadFilePath(WFConfigFileType type, String relPath) {
        for (String root : findConfigRootPaths(type)) {
            File file = resolve(root, relPath);
            if (file != null && file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * @param type kind of file
     * @param relPath path of the file below the roots
     * @return where the file is shipped (the last root), whether or not it exists; null if relPath leaves the root
     */
    public static String getDefaultFilePath(WFConfigFileType type, String relPath) {
        List<String> roots = findConfigRootPaths(type);
        // With no shipped folder the list has one root, so this is then the write root too.
        File file = resolve(roots.get(roots.size() - 1), relPath);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * @param type kind of file
     * @param relPath path of the file below the roots
     * @return where the file is written (the first root); its folder is made. Null if relPath leaves the root
     */
    public static String getWriteFilePath(WFConfigFileType type, String relPath) {
        File file = resolve(findConfigRootPaths(type).get(0), relPath);
        if (file == null) {
            return null;
        }
        File parent = file.getParentFile();
        // Made here so the caller can write the file at once.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private static File resolve(String root, String relPath) {
        if (relPath == null) {
            return null;
        }
        try {
            // Both paths are made canonical before the check, so '..' and symbolic links are
            // followed: root /a with '../b' gives /b, which is refused.
            File rootDir = new File(root).getCanonicalFile();
            File file = new File(rootDir, relPath).getCanonicalFile();
            // Path.startsWith compares whole name elements, so /ab does not count as inside /a.
            if (!file.toPath().startsWith(rootDir.toPath())) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
