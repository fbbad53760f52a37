package com.cydetia.ibfs;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.error.IBFSErrors;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.ibfs.objects.IBFSFile;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.objects.IBFSUserObject;
import com.cydetia.ibfs.path.IBFSPathFilter;
import com.cydetia.ibfs.path.IBFS_name_Validator;
import com.cydetia.ibfs.searcher.IBFSMagnifyRowType;
import com.cydetia.ibfs.services.IBFSListOptions;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.ibss.IBSSPolicy;
import com.cydetia.security.WFNeutralSecurityUtils;

import ibi.webfoc.wfappsvc.WFAPPRepository;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;
import ibi.webfoc.wfutil.WFFolderObject;
import ibi.webfoc.wfutil.WFPresentationInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the repository service (IBFS). Its repository session is the HTTP session of
 * the request: the service keeps, per session id, what it was told about that session, and
 * forgets it on sign-off. Its objects are kept by IBFSRepository.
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
     * @param name the name of a repository service; there is one
     */
    public static IBFSService getIBFSService(String name) {
        return INSTANCE;
    }

    private final IBFSRepository repository = IBFSRepository.INSTANCE;
    private final IBFSSessTopic sessTopic = new IBFSSessTopic(this);
    private final IBFSLangTopic langTopic = new IBFSLangTopic(this);

    public IBFSSessTopic getSessTopic() {
        return sessTopic;
    }

    public IBFSLangTopic getLangTopic() {
        return langTopic;
    }

    public IBFSSession getSession(String sessionId) throws IBFSException {
        return sessTopic.getSession(sessionId);
    }

    /**
     * @return the user's tool policy: scheduling for a signed-in user, or the operations of the
     *         user's toolPolicy property
     */
    public IBSSPolicy getToolPolicy(String sessionId) throws IBFSException {
        IBFSSession session = getSession(sessionId);
        if (session.getUserId() == null) {
            return new IBSSPolicy(EnumSet.noneOf(IBSSOperation.class));
        }
        File user = repository.getFile(com.cydetia.ibfs.path.IBFSPathUtil.getUSERS() + "/" + session.getUserId());
        return new IBSSPolicy(IBFSRepository.readProperties(user).getProperty("toolPolicy", IBSSOperation.opSchedule.getName()));
    }

    public IBSSPolicy getPolicy(String sessionId, String path) throws IBFSException {
        return repository.getPolicy(path);
    }

    /**
     * @return the handle of the object at the path
     * @throws IBFSException if there is none
     */
    public String getHandle(String sessionId, String path) throws IBFSException {
        return repository.getObject(path).getHandle();
    }

    /**
     * @param domainKey the domain the handle is looked up in; all for null
     * @param isDomainItem whether the handle is of a domain item
     * @return the path of the object with the handle
     */
    public String getPathFromHandle(String sessionId, String domainKey, String handle, boolean isDomainItem)
            throws IBFSException {
        return repository.getPathFromHandle(handle);
    }

    /**
     * @return the object at the path with its description, properties and policy
     */
    public IBFSObject getProperties(String sessionId, String path, Map<String, Object> args) throws IBFSException {
        return repository.getObject(path);
    }

    /**
     * Lists the objects below a folder that the user may list.
     *
     * @param depth 1 for the folder's own objects, -1 for all below it
     * @param flatten whether the objects below come in the one collection (they always do here)
     * @param options IBFS_list_options_str (sort='...'), the LIST_OPS operation the objects must grant,
     *        the NAME_DESC_FILTER their name, description or (users) email must match
     */
    @SuppressWarnings("unchecked")
    public <T extends IBFSObject> Collection<T> list(String sessionId, Object listOptions, String path, int depth,
            boolean flatten, Map<String, Object> options) throws IBFSException {
        List<IBFSObject> list = repository.children(path, depth);
        if (options != null) {
            Object op = options.get(IBFSListOptions.Option.LIST_OPS.option());
            IBSSOperation required = op == null ? null : IBSSOperation.getOperation(op.toString());
            if (required != null) {
                list.removeIf(o -> !o.getPolicy().isGranted(required));
            }
            Object filter = options.get(IBFSListOptions.Option.NAME_DESC_FILTER.option());
            if (filter != null && !filter.toString().isEmpty()) {
                IBFSPathFilter f = new IBFSPathFilter(filter.toString()).getCaseInsensitiveFilter();
                list.removeIf(o -> !f.accept(o.getName(), true) && !f.accept(o.getDescription(), true)
                        && !(o instanceof IBFSUserObject && f.accept(((IBFSUserObject) o).getEmail(), true)));
            }
            Object sort = options.get("IBFS_list_options_str");
            IBFSRepository.sort(list, sort == null ? null : sort.toString());
        }
        return (Collection<T>) list;
    }

    /**
     * Searches the index of repository descriptions.
     *
     * @param requestedTypes the kinds of index rows searched
     * @param domainsFilter the domains searched, comma-separated; all for null
     * @param search the search text
     * @param fields the index fields searched, "*" for all text fields
     * @param op the operation the user must be granted on a hit
     * @param start the first hit returned
     * @param rows the number of hits returned, -1 for all
     * @param args highlightClass, bundleContent, isSuggestion, excludeExt, searchData
     */
    public Collection<IBFSObject> searchDomainIndexs(String sessionId, EnumSet<IBFSMagnifyRowType> requestedTypes,
            String domainsFilter, String search, String fields, String op, int start, int rows,
            Map<String, Object> args) throws IBFSException {
        if (search == null || !requestedTypes.contains(IBFSMagnifyRowType.RepositoryDesc)) {
            return new ArrayList<>();
        }
        List<IBFSObject> hits = IBFSSearchIndex.search(repository, langTopic.getLanguage(sessionId), domainsFilter,
                search, fields, op, args);
        int from = Math.min(Math.max(start, 0), hits.size());
        int to = rows < 0 ? hits.size() : Math.min(hits.size(), from + rows);
        return new ArrayList<>(hits.subList(from, to));
    }

    /**
     * @return the image of the object: the file named by its "image" property beside it, or the object
     *         itself when it is an image
     * @throws IBFSException if it has none
     */
    public WFPresentationInterface getAssocImage(String sessionId, String path, Object arg1, Object arg2)
            throws IBFSException {
        IBFSObject obj = repository.getObject(path);
        File file = repository.getFile(path);
        String image = IBFSRepository.readProperties(file).getProperty("image");
        File imageFile = image != null ? new File(file.getParentFile(), image) : file;
        String mime = URLConnection.guessContentTypeFromName(imageFile.getName());
        if (obj.isContainer() && image == null || image != null && image.contains("..") || !imageFile.isFile()
                || mime == null || !mime.startsWith("image/")) {
            throw new IBFSException(IBFSErrors.ERROR_NO_IMAGE, path);
        }
        return new WFPresentationInterface() {
            private boolean given;

            @Override
            public InputStream getNextInputStream() throws IOException {
                if (given) {
                    return null;
                }
                given = true;
                return Files.newInputStream(imageFile.toPath());
            }

            @Override
            public String getInputStreamMimeType() {
                return mime;
            }
        };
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

    /** the suffix of the file beside an item that keeps its description and properties */
    public static final String PROPERTIES_SUFFIX = IBFSRepository.PROPERTIES_SUFFIX;

    /**
     * @return the repository folder
     */
    public static File getRepositoryRoot() {
        return IBFSRepository.getRoot();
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
        if (!IBFS_name_Validator.isValid(item.getFullPath())) {
            throw new IBFSException(IBFSErrors.ERROR_INVALID_PATH, item.getFullPath());
        }
        File file = repository.getFile(item.getFullPath());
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
     * Lists the objects of a folder. IBFS:/EDA/node holds the applications of that reporting
     * server node: the folders of the applications folder (see WFAPPRepository).
     */
    public Collection<IBFSObject> list(String sessionId, String path, Map<String, Object> options)
            throws IBFSException, WFErrorException {
        if (path == null || !path.startsWith("IBFS:/EDA/")) {
            return list(sessionId, null, path, 1, false, options);
        }
        List<IBFSObject> list = new ArrayList<IBFSObject>();
        for (Object app : new WFAPPRepository().doAppDir(null, null, "dirs", "no")) {
            list.add(new IBFSObject(path + "/" + ((WFFolderObject) app).getFolderName(), true));
        }
        return list;
    }

    /** @return the languages the repository has enabled */
    public ArrayList<IBFSLanguageObject> getEnabledLanguagesForDisplayLang(String displayLang) throws IBFSException {
        return langTopic.getEnabledLanguagesForDisplayLang(displayLang);
    }

    /**
     * @return the value of a reporting-server variable: the web tier's setting of that name
     */
    public String getVarValue(String name) {
        return ApplicationValues.getIBIInitParameter(name);
    }

    /**
     * @return whether users may pick among more than one language
     */
    public boolean isDynamicLanguagesEnabled() {
        try {
            return langTopic.getEnabledLanguagesForDisplayLang(null).size() > 1;
        } catch (IBFSException e) {
            return false;
        }
    }

    /**
     * @return the enabled 5-letter language that fits the given one (2 or 5 letters)
     */
    public String getValidLangFor(String lang) throws IBFSException {
        return langTopic.getValidLangFor(lang);
    }

    /**
     * @return each enabled 5-letter language to its 2-letter code
     */
    public Map<String, String> get5to2LanguageMap() throws IBFSException {
        Map<String, String> map = new HashMap<String, String>();
        for (IBFSLanguageObject language : langTopic.getEnabledLanguagesForDisplayLang(null)) {
            map.put(language.getName(), language.getName2());
        }
        return map;
    }

    /**
     * Sets the language of the repository session.
     */
    public void setLanguage(String sessionId, String lang5) throws IBFSException {
        getSession(sessionId).setLanguage(getValidLangFor(lang5));
    }

    /**
     * @return the language of the repository session
     */
    public String getLanguage(String sessionId) throws IBFSException {
        return langTopic.getLanguage(sessionId);
    }

    /**
     * @return whether the user of the session may change their own password: a signed-in user may
     */
    public boolean canChangeOwnPassword(String sessionId) throws IBFSException {
        return sessionId != null && !WFNeutralSecurityUtils.isAnonymousUser();
    }

    /**
     * @param sessionId the repository session
     * @param path the item's path, IBFS:/...
     * @param options unused
     * @return the item (see getProperties); a file's content is read into it
     * @throws IBFSException if there is no such item, the user may not see it, or it can't be read
     */
    public IBFSObject getItem(String sessionId, String path, Map<String, Object> options) throws IBFSException {
        IBFSObject item = repository.getObject(path);
        if (item instanceof IBFSFile && !item.isContainer()) {
            try {
                ((IBFSFile) item).setContent(Files.readAllBytes(repository.getFile(path).toPath()));
            } catch (IOException e) {
                throw new IBFSException(IBFSErrors.ERROR_IO, e);
            }
        }
        return item;
    }
}
