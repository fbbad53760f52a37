/*
 * Declares the system lookups a service provides: the enabled languages as a list or a wrapped
 * bean, and the model server node.
 */
package com.cydetia.oslo.osloapi.service;

import com.cydetia.oslo.osloapi.model.LanguageBean;
import com.cydetia.oslo.osloapi.model.LanguageListBean;

import java.util.ArrayList;

public interface SystemApi {


	public ArrayList<LanguageBean> getLanguageList() throws Exception;
	public LanguageListBean getAvailableLanguages() throws Exception;
	public String getModelServerNode() ;

}
