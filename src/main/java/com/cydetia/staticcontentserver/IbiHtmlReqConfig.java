/*
 * Holds the settings for one context root as a serializable bean: a document root directory, an
 * alias root, an alias-include flag and an optional config file type. Each field starts as null or
 * false and changes only through its setter. The setters make no checks, so callers must handle
 * null values or values that were never set.
 */
package com.cydetia.staticcontentserver;

import com.cydetia.config.WFConfigFileType;

import java.io.Serializable;

/**
 * IbiHtmlReqConfig contains the mapping of a context root to a document root
 */
public class IbiHtmlReqConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String        documentRoot = null;
    private String        aliasRoot    = null;
    private boolean       aliasInclude = false;
    private WFConfigFileType configFileType = null;

    public String getDocumentRoot() {
        return documentRoot;
    }

    public void setDocumentRoot(String documentRoot) {
        this.documentRoot = documentRoot;
    }

    public String getAliasRoot() {
        return aliasRoot;
    }

    public void setAliasRoot(String aliasRoot) {
        this.aliasRoot = aliasRoot;
    }

    public boolean isAliasInclude() {
        return aliasInclude;
    }

    public void setAliasInclude(boolean aliasInclude) {
        this.aliasInclude = aliasInclude;
    }

	public WFConfigFileType getConfigFileType() {
		return configFileType;
	}

	public void setConfigFileType(WFConfigFileType configFileType) {
		this.configFileType = configFileType;
	}
}
