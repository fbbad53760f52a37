/*
 * Implements SystemApi by reading language data from the IBFSService language topic and copying it
 * into the API's bean types. getAvailableLanguages builds on getLanguageList and
 * getCurrentLanguage, and adds the request locale taken from Spring's LocaleContextHolder.
 * getModelServerNode reads a single application init parameter.
 */
package com.cydetia.oslo.osloapi.service;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.oslo.osloapi.model.LanguageBean;
import com.cydetia.oslo.osloapi.model.LanguageListBean;

import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SystemServices implements SystemApi {

	/**
	 * Obtained once per instance from the static accessor; every language method here goes through
	 * it.
	 */
	private IBFSService ibfsService = IBFSService.getIBFSService();

	/**
	 * Builds the list of enabled languages as beans
	 */
	@Override
	public ArrayList<LanguageBean> getLanguageList() throws IBFSException {
		ArrayList<IBFSLanguageObject> bbLangList = getLanglist();
		ArrayList<LanguageBean> langList = new ArrayList<>();
		
		// Each enabled language becomes one bean, in the order the topic returned them; name goes
		// to name5 and name2 is copied as is.
		bbLangList.forEach(langs ->{
			LanguageBean langBean = new LanguageBean();
			langBean.setName2(langs.getName2());
			langBean.setName5(langs.getName());
			langBean.setDescription(langs.getDescription());
			langList.add(langBean);
		});
		return langList;
	}

	/**
	 * @return the langList
	 * @throws IBFSException 
	 */
	private ArrayList<IBFSLanguageObject> getLanglist() throws IBFSException {
		return ibfsService.getLangTopic().getEnabledLanguagesForDisplayLang(null);
	}
	

	public String getCurrentLanguage(String language) throws IBFSException {
        return ibfsService.getLangTopic().getValidLangFor(language);
    }
	
	/**
	 *@return the model Server Node
	 */
	@Override
	public String getModelServerNode() {
		return ApplicationValueNames.IBI_DEFAULT_SERVER.getIBIInitParameter();
	}

	/**
	 * Returns the enabled languages together with the language of the current locale
	 */
	@Override
	public LanguageListBean getAvailableLanguages() throws Exception {
		LanguageListBean languages = new LanguageListBean();
	 	ArrayList<LanguageBean> langList = getLanguageList();
		 
	 	// Builds an underscore form of the current locale for getValidLangFor: en-US gives
	 	// "en_US", while a locale with no country, such as fr, stays "fr".
	 	Locale currentLocale = LocaleContextHolder.getLocale();
		StringBuilder language = new StringBuilder(currentLocale.getLanguage());
		String country = currentLocale.getCountry();
		if (StringUtils.hasText(country)) {
			language.append('_').append(country);
		}
		String currentLanguage =  getCurrentLanguage(language.toString());
		// The language tag keeps the hyphen form, so for en-US the bean carries both the resolved
		// language and "en-US".
		String languageTag = currentLocale.toLanguageTag();
		languages.setCurrentLanguage(currentLanguage);
		languages.setLanguageTag(languageTag);
		languages.setLanguages(langList);
		return languages;
	}

}
