package com.cydetia.ibfs;

import com.cydetia.ibfs.error.IBFSErrors;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSFile;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.path.IBFS_name_Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.cydetia.common.ApplicationValues;

import ibi.webfoc.wfutil.WFContext;

/**
 * Stand-in for the repository service (IBFS). Its repository session is the HTTP session of
 * the request: the service keeps, per session id, what it was told about that session, and
 * forgets it on sign-off.
 * Items are files and folders under the repository folder (setting IBI_REPOSITORY_ROOT,
 * default target/repository): IBFS:/WFC/Repository/a/b.htm is the file WFC/Repository/a/b.htm
 * there, and its description and properties are kept beside it in b.htm.ibfsprops.
 */
public final class IBFSService {
    private static final IBFSService INSTANCE = new IBFSService();

    /** session id to what the service holds for the session */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

    private IBFSService() {
    }

    public static IBFSService getIBFSService() {
        return INSTANCE;
    }

    /**
     * @return what the service holds for the session, created on first use
     */
    Map<String, Object> getSessionData(String sessionId) {
        return sessions.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<String, Object>());
    }

    /**
     * Signs the repository session off: the service forgets it.
     */
    public void signOff(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    /** the suffix of the file beside an item that keeps its description and properties */
    public static final String PROPERTIES_SUFFIX = ".ibfsprops";

    /**
     * @return the repository folder
     */
    public static File getRepositoryRoot() {
        String root = ApplicationValues.getIBIInitParameter("IBI_REPOSITORY_ROOT");
        return new File(root == null || root.isEmpty() ? "target/repository" : root).getAbsoluteFile();
    }

    /**
     * @return the file of the item at the IBFS path
     * @throws IBFSException for a path that is not of the repository's form
     */
    public static File getFile(String path) throws IBFSException {
        if (path == null || !path.startsWith("IBFS:/") || !IBFS_name_Validator.isValid(path)) {
            throw new IBFSException(IBFSErrors.ERROR_INVALID_PATH, path);
        }
        return new File(getRepositoryRoot(), path.substring("IBFS:/".length()));
    }

    /**
     * Stores the item (a folder, or a file with its content) with its description and properties.
     * Folders above it that are missing are made.
     *
     * @param replace whether an item already there is replaced
     * @param args not used by the stand-in
     * @return the item stored
     * @throws IBFSException for an invalid path, an item already there without replace, or a failed write
     */
    public IBFSObject putItem(String sessionId, IBFSObject item, boolean replace, Map<String, String> args)
            throws IBFSException {
        File file = getFile(item.getFullPath());
        if (file.exists() && !replace) {
            throw new IBFSException(IBFSErrors.ERROR_ALREADY_EXISTS, item.getFullPath());
        }
        Properties props = new Properties();
        props.putAll(item.getProperties());
        props.setProperty("description", item.getDescription());
        try {
            if (item.isContainer()) {
                Files.createDirectories(file.toPath());
            } else {
                Files.createDirectories(file.getParentFile().toPath());
                byte[] content = item instanceof IBFSFile ? ((IBFSFile) item).getContent() : null;
                Files.write(file.toPath(), content == null ? new byte[0] : content);
            }
            try (OutputStream out = new FileOutputStream(file.getPath() + PROPERTIES_SUFFIX)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            throw new IBFSException(IBFSErrors.ERROR_IO, e);
        }
        item.setLastModified(file.lastModified());
        return item;
    }

    /**
     * A copy of the service's reporting-server context: its variables are the settings of the
     * web tier (ApplicationValues). The arguments (session, request, extension) are not used by
     * the stand-in.
     */
    public WFContext getContextCopy(Object session, Object request, Object extension) {
        Map<String, String> values = new HashMap<String, String>();
        for (String name : Collections.list(ApplicationValues.getIBIInitParameterNames())) {
            String value = ApplicationValues.getIBIInitParameter(name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return new WFContext(values);
    }
}
