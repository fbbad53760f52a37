/*
 * Runnable that first asks WFLicenseManager to synchronize license data with the remote server,
 * then checks the license. When the check fails, it sends an expiry notification email through a
 * WFLicenseNotification built on the IBFSService. Exceptions from the sync and from sending are
 * logged and not rethrown. The check still runs after a failed sync.
 */
package com.cydetia.webapp.util;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.license.WFLicenseManager;
import com.cydetia.webutil.mail.WFLicenseNotification;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that synchronizes the license with the remote server and sends a
 * notification email when the license has expired.
 */
public class WFLicenseRunnableTask implements Runnable {
	private static final Logger logger = LogManager.getLogger(WFLicenseManager.class);

	private static final String IBI_LICENSE_NOTIFY_EMAIL = "license-notify@vendor.example";
	private final IBFSService ibfsService;
	private final WFLicenseManager licenseMgr;

	public WFLicenseRunnableTask(final IBFSService ibfsService,
			final WFLicenseManager licenseMgr) {
		this.ibfsService = ibfsService;
		this.licenseMgr = licenseMgr;
	}

	public void run() {

		if (logger.isInfoEnabled()) {
			logger.info("Synchronize the license data with the remote server");
		}

		// Catching here lets the expiry check still run on whatever license data the manager
		// already holds.
		try {
			licenseMgr.syncLicense();
		} catch (Exception e) {
			logger.error("Failed to call WFLicenseManager.syncLicense()", e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Check if the license has expired");
		}

		// A false result from checkLicense is treated as an expired license.
		if (!licenseMgr.checkLicense()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("The license has expired and send a notification email to license-notify@vendor.example");

			}
			// A sending failure is logged and goes no further, so run returns normally.
			try {
				WFLicenseNotification util = new WFLicenseNotification(
						ibfsService);
				util.sendEmailForExpiredLicense(licenseMgr,
						IBI_LICENSE_NOTIFY_EMAIL);
			} catch (Exception e) {
				logger
						.error(
								"Failed to send the email to license-notify@vendor.example",
								e);
			}
		}
	}
}
