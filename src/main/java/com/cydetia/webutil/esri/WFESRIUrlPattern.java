/*
 * Describes one service URL pattern: the pattern text, a description, an integer validation
 * criterion and an optional profile id whose presence marks the pattern as secure.
 */
package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI URL Pattern parameters
 * 
 */
public class WFESRIUrlPattern{

	private String sPatternProfileId;//if the pattern is claimed to be secure
	private String sPatternUrl;	//ESRI Service URL pattern
	private String sPatternDescription;
	/**
	 * Stored without a range check and defaults to 0 until set.
	 */
	private int iPatternValidationCreteria;
	
	public void setPatternProfileId(String sPatternProfileId) {
		this.sPatternProfileId = sPatternProfileId;
	}
	public String getPatternProfileId() {
		return sPatternProfileId;
	}
	public void setPatternUrl(String sUrl) {
		this.sPatternUrl = sUrl;
	}
	public String getPatternUrl() {
		return sPatternUrl;
	}
	public void setPatternValidationCreteria(int iPatternValidationCreteria) {
		this.iPatternValidationCreteria = iPatternValidationCreteria;
	}
	public int getPatternValidationCreteria() {
		return iPatternValidationCreteria;
	}
	
	public void setPatternDescription(String sDescription) {
		this.sPatternDescription = sDescription;
	}
	public String getPatternDescription() {
		return sPatternDescription;
	}
	/**
	 * A pattern counts as secure whenever a profile id is set, including an empty string; only
	 * null makes it not secure.
	 */
	public boolean getIsSecure() {
		return sPatternProfileId != null;
	}
}
