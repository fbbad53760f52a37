/*
 * Sends HTML license notification emails for an expired license or an exceeded license limit. Each
 * public method fills a map of template variables from the license manager, the recipient and the
 * current year, then passes it with a subject and template name to sendEmail. sendEmail copies the
 * map into a fresh WFContext, expands the named template against it, and mails the result through
 * SimpleMailSender with a fixed sender address and display name. If the expansion is blank, an
 * exception is thrown and no mail is sent.
 */
package com.cydetia.webutil.mail;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.license.WFLicenseManager;
import com.cydetia.license.WFProductFeature;

import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFHTMLTemplate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WFLicenseNotification {

	/**
	 * Output is logged under the WFLicenseManager class name, not this class.
	 */
	private static final Logger logger = LogManager.getLogger(WFLicenseManager.class);

	private static final String IBI_LICENSE_NOTIFY_SENDER_EMAIL = "notifier@sender.example";
	private static final String IBI_LICENSE_NOTIFY_SENDER_NAME = "Example Vendor"; 

	private static final String LICENSE_EXPIRED_EMAIL_TEMPLATE_NAME = "license_expired";
	private static final String LICENSE_LIMIT_EXCEEDED_EMAIL_TEMPLATE_NAME = "license_limit_exceeded";
	
	private final IBFSService ibfsService;
	
    public WFLicenseNotification(IBFSService ibfsService) {
    	this.ibfsService = ibfsService;
    }
    
	public void sendEmailForExpiredLicense(WFLicenseManager licenseMgr, String toEmail) throws Exception {
		if(logger.isTraceEnabled()) {
			logger.trace("Entering: sendEmailForExpiredLicense(WFLicenseManager, String)");
			logger.trace("licenseMgr = " + licenseMgr);
			logger.trace("toEmail = " + toEmail);
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("IBI_SITE_CODE", licenseMgr.getSiteCode());
		map.put("IBI_LICENSE_KEY", licenseMgr.getLicenseKey());
		// The year comes from the default calendar at send time, so a mail sent during 2030
		// carries "2030".
		map.put("COPYRIGHT_YEAR", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));		
		map.put("IBI_LICENSE_NOTIFY_EMAIL", toEmail);
		
		String subject = "A WebFOCUS license has expired";
		sendEmail(map, subject, toEmail, LICENSE_EXPIRED_EMAIL_TEMPLATE_NAME);
		
		if(logger.isTraceEnabled()) {
			logger.trace("Exiting: sendEmailForExpiredLicense(WFLicenseManager, String)");
			logger.trace("return = void");
		}
	}
	
	public void sendEmailForLicenseLimitExceeded(WFLicenseManager licenseMgr, String toEmail, String feature) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering: sendEmailForLicenseLimitExceeded(WFLicenseManager, String, String)");
			logger.trace("licenseMgr = " + licenseMgr);
			logger.trace("toEmail = " + toEmail);
			logger.trace("feature = " + feature);
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("IBI_SITE_CODE", licenseMgr.getSiteCode());
		map.put("IBI_LICENSE_KEY", licenseMgr.getLicenseKey());
		map.put("COPYRIGHT_YEAR", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));		
		map.put("IBI_LICENSE_NOTIFY_EMAIL", toEmail);
		// The raw feature code is replaced by a readable label when it matches a known product
		// feature; see getFeatureWithDescription.
		map.put("IBI_LICENSE_FEATURE", getFeatureWithDescription(feature));
		
		String subject = "A WebFOCUS license limit exceeded";
		sendEmail(map, subject, toEmail, LICENSE_LIMIT_EXCEEDED_EMAIL_TEMPLATE_NAME);
		
		if (logger.isTraceEnabled()) {
			logger.trace("Exiting: sendEmailForLicenseLimitExceeded(WFLicenseManager, String, String)");
			logger.trace("return = void");
		}
	}

	/**
	 * Matches the code against every WFProductFeature ignoring case and returns "name (code)"
	 * using the enum's own code spelling. For example, input "ABC" against a feature with code
	 * "abc" and name "X" gives "X (abc)". A code with no match, including null, is returned
	 * unchanged.
	 */
	private String getFeatureWithDescription(String feature) {
		for (WFProductFeature item: WFProductFeature.values()) {
			if (item.getCode().equalsIgnoreCase(feature)) {
				return item.getName() + " (" + item.getCode() + ")";
			}
		}
		return feature;
	}

	private void sendEmail(HashMap<String, String> map, String subject, String toEmail, String template) throws Exception {
		if(logger.isTraceEnabled()) {
			logger.trace("Entering: sendEmail(HashMap<String, String>, String, String, String)");
			logger.trace("map = " + map);
			logger.trace("subject = " + subject);
			logger.trace("toEmail = " + toEmail);
			logger.trace("template = " + template);
		}
				
		// Values put into this context copy are what the template can reference by key.
		WFContext wfContext = ibfsService.getContextCopy(null, null, null);		
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

		while(it.hasNext()) {
		    Map.Entry<String, String> entry = it.next();
		    wfContext.putValue(entry.getKey(), entry.getValue());
		    if(logger.isDebugEnabled()) {
		    	logger.debug(entry.getKey() + ": " + entry.getValue());
		    }
		}
		
		// A null, empty or whitespace-only expansion is treated as a failure to load the template.
		String populatedEmailBody = WFHTMLTemplate.getExpandedLNTTemplate(template, wfContext);
		if(StringUtils.isBlank(populatedEmailBody)) {
			if(logger.isTraceEnabled()) {
				logger.trace("Exiting: sendEmail(HashMap<String, String>, String, String, String)");
				logger.trace("return = void");
			}
			
			throw new Exception("Failed to load email template file: '" + template + "'.");
		}
		
		String senderName = IBI_LICENSE_NOTIFY_SENDER_NAME;
		String senderEmail = IBI_LICENSE_NOTIFY_SENDER_EMAIL;
		
		// Host, port and SMTP credentials are not set here, so send() reads them from the
		// application's init parameters. It throws IBFSException if the server is not configured
		// or a required field such as the body is blank.
		SimpleMailSender sender = new SimpleMailSender();
		sender.setFrom(senderEmail);
		sender.setFromName(senderName);
		sender.setTo(new String[]{toEmail});
		sender.setSubject(subject);
		sender.setBody(populatedEmailBody);
		sender.send();
		
		// The context copy is closed only after send() returns.
		wfContext.closeContext();		
		
		if(logger.isTraceEnabled()) {
			logger.trace("Exiting: sendEmail(HashMap<String, String>, String, String, String)");
			logger.trace("return = void");
		}
	}
}
