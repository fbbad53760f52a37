/*
 * Stand-in for the repository's search index (Magnify, Solr-style _txt fields): it searches the objects
 * of the content repository as they are now. Title_txt is an object's description (its title), also
 * matched on its name; Summary_txt its summary; Tags_txt its "tags" property (comma-separated);
 * CreatedOn and LastModifiedOn its times as ISO-8601 text. Every word of the search text must occur,
 * ignoring case, in one of the fields searched, and so must the words of every criterion with text of an
 * advanced search (searchData), each in its own field; a suggestion is a word of the title or name
 * starting with the search text (at most 10). Hits are highlighted with a span of the highlightClass.
 */
package com.cydetia.ibfs;

import com.cydetia.common.SearchCriteriaDataElement;
import com.cydetia.common.SearchFormData;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSMRObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.ibfs.searcher.IBFSMagnifyFieldNames;
import com.cydetia.ibfs.searcher.IBFSSearchResult;
import com.cydetia.ibfs.searcher.IBFSSearchResultList;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.json.JSONArray;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IBFSSearchIndex {

    private static final int MAX_SUGGESTIONS = 10;

    private IBFSSearchIndex() {
    }

    /**
     * @param domainsFilter comma-separated domains (folders of the repository, by name or IBFS path) to
     *        search in; all for null or ""
     * @param search the search text
     * @param fields comma-separated field names; "*" for Title_txt, Summary_txt and Tags_txt
     * @param op the operation the user must be granted on a hit
     * @param args highlightClass, bundleContent, isSuggestion, excludeExt
     */
    static List<IBFSObject> search(IBFSRepository repository, String language, String domainsFilter, String search,
            String fields, String op, Map<String, Object> args) throws IBFSException {
        String root = IBFSPathUtil.getWFCRepository();
        List<String> domains = new ArrayList<>();
        if (domainsFilter == null || domainsFilter.trim().isEmpty()) {
            domains.add(root);
        } else {
            for (String d : domainsFilter.split(",")) {
                if (!d.trim().isEmpty()) {
                    domains.add(d.trim().startsWith("IBFS:") ? d.trim() : root + "/" + d.trim());
                }
            }
        }
        List<String> fieldNames = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
            fieldNames.addAll(Arrays.asList(IBFSMagnifyFieldNames.Title_txt.getFieldName(),
                    IBFSMagnifyFieldNames.Summary_txt.getFieldName(), IBFSMagnifyFieldNames.Tags_txt.getFieldName()));
        } else {
            for (String f : fields.split(",")) {
                fieldNames.add(f.trim());
            }
        }
        boolean suggestion = Boolean.TRUE.equals(args.get("isSuggestion"));
        boolean bundleContent = Boolean.TRUE.equals(args.get("bundleContent"));
        Object cls = args.get("highlightClass");
        String highlightClass = cls == null ? null : cls.toString();
        List<String> excluded = new ArrayList<>();
        Object excludeExt = args.get("excludeExt");
        if (excludeExt != null) {
            for (String e : excludeExt.toString().split(",")) {
                excluded.add(e.trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""));
            }
        }
        IBSSOperation required = IBSSOperation.getOperation(op);
        String[] words = search.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map.Entry<String[], List<String>>> criteria = new ArrayList<>(List.of(Map.entry(words, fieldNames)));
        if (args.get("searchData") instanceof SearchFormData) {
            SearchFormData searchData = (SearchFormData) args.get("searchData");
            if (args.get("highlightClass") == null) {
                highlightClass = searchData.getCssIdentifier();
            }
            for (SearchCriteriaDataElement c : searchData.getSearchCriteriaDataElements()) {
                if (c.getSearchCriteria() != null && !c.getSearchCriteria().trim().isEmpty()) {
                    criteria.add(Map.entry(c.getSearchCriteria().trim().toLowerCase(Locale.ROOT).split("\\s+"),
                            List.of(c.getCategory())));
                }
            }
        }
        List<IBFSObject> hits = new ArrayList<>();
        for (String domain : domains) {
            for (IBFSObject obj : repository.children(domain, -1)) {
                if (hits.size() >= MAX_SUGGESTIONS && suggestion) {
                    return hits;
                }
                if (!bundleContent && insideBundle(obj, domain, repository)) {
                    continue;
                }
                if (excluded.contains(obj.getExtension()) || (required != null && !obj.getPolicy().isGranted(required))) {
                    continue;
                }
                Map<String, String> values = fieldValues(obj);
                boolean match;
                if (suggestion) {
                    String text = (values.get("Title_txt") + " " + obj.getName()).toLowerCase(Locale.ROOT);
                    match = Pattern.compile("(^|[^\\p{L}\\p{N}])" + Pattern.quote(words[0])).matcher(text).find();
                } else {
                    match = true;
                    for (Map.Entry<String[], List<String>> criterion : criteria) {
                        match &= holds(criterion.getKey(), criterion.getValue(), values, obj);
                    }
                }
                if (match) {
                    obj.setSearchResultList(result(obj, domain, language, values, words, highlightClass));
                    hits.add(obj);
                }
            }
        }
        return hits;
    }

    /** @return true when every word occurs in one of the fields (a Title_txt word also in the name) */
    private static boolean holds(String[] words, List<String> fields, Map<String, String> values, IBFSObject obj) {
        boolean match = true;
        for (String w : words) {
            boolean found = false;
            for (String f : fields) {
                String v = values.get(f);
                if (v != null && v.toLowerCase(Locale.ROOT).contains(w)) {
                    found = true;
                }
            }
            if (!found && fields.contains("Title_txt")) {
                found = obj.getName().toLowerCase(Locale.ROOT).contains(w);
            }
            match &= found;
        }
        return match;
    }

    private static boolean insideBundle(IBFSObject obj, String domain, IBFSRepository repository) {
        String parent = obj.getPath();
        while (parent.length() > domain.length()) {
            try {
                if (repository.getObject(parent).getObjectType() == IBFSObjectTypes.PGXBundle) {
                    return true;
                }
            } catch (IBFSException e) {
                return false;
            }
            parent = parent.substring(0, parent.lastIndexOf('/'));
        }
        return false;
    }

    private static Map<String, String> fieldValues(IBFSObject obj) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Title_txt", obj.getDescription());
        values.put("Summary_txt", obj instanceof IBFSMRObject ? ((IBFSMRObject) obj).getSummary() : null);
        values.put("Tags_txt", obj.getProperty("tags"));
        values.put("CreatedOn", obj instanceof IBFSMRObject
                ? Instant.ofEpochMilli(((IBFSMRObject) obj).getCreatedOn()).toString() : null);
        values.put("LastModifiedOn", Instant.ofEpochMilli(obj.getLastModified()).toString());
        return values;
    }

    private static IBFSSearchResultList result(IBFSObject obj, String domain, String language,
            Map<String, String> values, String[] words, String highlightClass) {
        IBFSSearchResult r = new IBFSSearchResult();
        String rel = IBFSPathUtil.removePrefixFromPath(obj.getFullPath(), IBFSPathUtil.getWFCRepository(), true);
        r.put("DomainName", rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : rel);
        r.put("DomainLanguage", language);
        r.put("Title_txt", highlight(values.get("Title_txt"), words, highlightClass));
        if (values.get("Summary_txt") != null) {
            r.put("Summary_txt", highlight(values.get("Summary_txt"), words, highlightClass));
        }
        String tags = values.get("Tags_txt");
        if (tags != null) {
            String[] t = tags.split(",");
            if (t.length == 1) {
                r.put("Tags_txt", highlight(t[0].trim(), words, highlightClass));
            } else {
                JSONArray a = new JSONArray();
                for (String tag : t) {
                    a.put(highlight(tag.trim(), words, highlightClass));
                }
                r.put("Tags_txt", a);
            }
        }
        r.put("display", highlight(values.get("Title_txt"), words, highlightClass));
        IBFSSearchResultList list = new IBFSSearchResultList();
        list.add(r);
        return list;
    }

    static String highlight(String text, String[] words, String highlightClass) {
        if (text == null || highlightClass == null || highlightClass.isEmpty()) {
            return text;
        }
        StringBuilder regex = new StringBuilder();
        for (String w : words) {
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(w));
        }
        Matcher m = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            sb.append(escape(text.substring(last, m.start())));
            sb.append("<span class=\"").append(escape(highlightClass)).append("\">")
                    .append(escape(m.group())).append("</span>");
            last = m.end();
        }
        return sb.append(escape(text.substring(last))).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
