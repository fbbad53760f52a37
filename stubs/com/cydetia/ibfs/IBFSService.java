package com.cydetia.ibfs;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSFile;
import com.cydetia.ibfs.objects.IBFSObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ibi.webfoc.wfutil.WFContext;

/**
 * Stand-in for the repository service (IBFS). Its repository session is the HTTP session of
 * the request: the service keeps, per session id, what it was told about that session, and
 * forgets it on sign-off. Its items are the files and folders under the repository folder (setting
 * IBI_REPOSITORY_ROOT, default target/repository): item IBFS:/a/b is the file a/b there.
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

    /**
     * @return the folder that holds the repository's items
     */
    static File getRepositoryFolder() {
        String folder = ApplicationValues.getIBIInitParameter("IBI_REPOSITORY_ROOT");
        return new File(folder == null || folder.trim().isEmpty() ? "target/repository" : folder.trim());
    }

    /**
     * @param sessionId the repository session
     * @param path the item's path, IBFS:/... or /...
     * @param options unused
     * @return the item: an IBFSFile holding the file's bytes, or a container for a folder
     * @throws IBFSException if the item does not exist or can't be read
     */
    public IBFSObject getItem(String sessionId, String path, Map<String, Object> options) throws IBFSException {
        String p = path == null ? "" : path.startsWith("IBFS:") ? path.substring(5) : path;
        if (!p.startsWith("/") || ("/" + p + "/").replace('\\', '/').contains("/../")) {
            throw new IBFSException(404, "no such item " + path);
        }
        File file = new File(getRepositoryFolder(), p.substring(1));
        if (file.isDirectory()) {
            IBFSObject folder = new IBFSObject(p, true);
            folder.setLastModified(file.lastModified());
            return folder;
        }
        if (!file.isFile()) {
            throw new IBFSException(404, "no such item " + path);
        }
        IBFSFile item = new IBFSFile(p, false);
        try {
            item.setContent(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IBFSException(500, "can't read " + path + ": " + e.getMessage());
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
