/*
 * Bootstraps the web application when the container starts, and tears shared resources down when
 * it stops. Startup loads the manifest and installs a servlet-context value provider into
 * ApplicationValues. It then picks SaaS or IBFS licensing and seat strategies from an init
 * parameter and installs the security, validation and presentation strategies. After that it may
 * rename the session cookie, registers an Axis servlet and, for an initialized online license
 * manager, schedules a daily license task. The executor created for that task is the only state
 * shared with shutdown, which also deregisters JDBC drivers, stops Magnify threads and shuts log4j
 * down.
 */
package com.cydetia.webapp.context;

import com.cydetia.caster.ibfsprocessor.LibraryCompoundReportPresentation;
import com.cydetia.caster.web.service.Axis2Servlet;
import com.cydetia.caster.web.service.AxisUtils;
import com.cydetia.caster.web.view.util.LibraryCompoundReportWebPresentationHandler;
import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSSeats;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.services.IBFSHTTPService;
import com.cydetia.ibt.IBFSSeatsIBFS;
import com.cydetia.ibt.IBFSSeatsSaaS;
import com.cydetia.ibt.WFLicense;
import com.cydetia.ibt.WFLicenseIBFS;
import com.cydetia.ibt.WFLicenseSaaS;
import com.cydetia.license.WFLicenseManager;
import com.cydetia.magnify.common.MagnifyThreadManager;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.valuevalidation.util.IBFSHTTPServiceValidationControllerImpl;
import com.cydetia.web.WFContextAttribute;
import com.cydetia.webapp.security.util.WFManagedSecurityUtilsStrategy;
import com.cydetia.webapp.util.WFLicenseRunnableTask;

import ibi.gen.IBIThisGen;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class WFServletContextListener implements ServletContextListener {

    /**
     * Same text as the enum name used as the attribute key in initLicenseManager, so code reading
     * the context attribute through this constant finds the failure message stored there.
     */
    public static final String WF_LICENSEMANAGER_INIT_FAILURE = WFContextAttribute.WF_LICENSEMANAGER_INIT_FAILURE
            .name();
    /**
     * Created only by startLicenseSynSchedule. It stays null when no schedule was started, which
     * contextDestroyed checks before shutting it down.
     */
    private ScheduledExecutorService executorService = null;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();

        // A missing manifest resource gives null and is skipped. A read failure is logged and
        // startup continues, and the finally block closes the stream in both cases.
        InputStream inputStream = context.getResourceAsStream("/META-INF/MANIFEST.MF");
        if (inputStream != null) {
            try {
                Manifest manifest = new Manifest(inputStream);
                IBIThisGen.setManifest(manifest);
            } catch (IOException ioe) {
                context.log("Failed to load Manifest: " + ioe.getMessage());
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    context.log("Failed to close Manifest: " + e.getMessage());
                }
            }
        }

        WFServletContextValuesProvider avp = new WFServletContextValuesProvider(context);
        // Installed before any of the init-parameter lookups later in this method.
        ApplicationValues.init(avp);

        Boolean flag = ApplicationValueNames.IBI_SAAS_LICENSING.getIBIInitParameterBoolean();

        // A missing parameter gives null, which takes the IBFS branch just like false; only the
        // SaaS branch initializes the license manager here.
        if ((flag != null) && flag) {
            context.log("Initializing WFLicenseManager");
            initLicenseManager(context);
            WFLicense.setLicenseStrategy(WFLicenseSaaS.getInstance());
            IBFSSeats.setSeatsStrategy(IBFSSeatsSaaS.getInstance());
        } else {
            WFLicense.setLicenseStrategy(WFLicenseIBFS.getInstance());
            IBFSSeats.setSeatsStrategy(IBFSSeatsIBFS.getInstance());
        }

        context.log("Initializing IBFS Service");

        IBFSService ibfsService = IBFSService.getIBFSService();
        WFNeutralSecurityUtils.setStrategy(new WFManagedSecurityUtilsStrategy());
        IBFSHTTPService.setValidationController(new IBFSHTTPServiceValidationControllerImpl());
        LibraryCompoundReportPresentation
                .setHandler(new LibraryCompoundReportWebPresentationHandler());

        // Cookie settings must be made while the context is still initializing, since
        // SessionCookieConfig setters throw IllegalStateException afterwards. The renamed cookie
        // is also marked HttpOnly.
        String ibiJessionIdName = ApplicationValues.getIBIInitParameter("IBI_JSESSIONID_NAME");
        if (ibiJessionIdName != null) {
          SessionCookieConfig sessionCookieConfig = context.getSessionCookieConfig();
          sessionCookieConfig.setName(ibiJessionIdName);
          sessionCookieConfig.setHttpOnly(true);
          context.log("sessionCookieName: " + ibiJessionIdName);
        }

        addAxisServlet(context);

        // Checked after initLicenseManager may have run. An uninitialized or offline manager gets
        // no schedule, which leaves executorService null.
        if (WFLicenseManager.getInstance().isInitialized()
                && !WFLicenseManager.getInstance().isOffline()) {
            startLicenseSynSchedule(ibfsService);
        }
    }

    private void addAxisServlet(ServletContext context) {
        // Stays null when neither Axis version is enabled, when the Axis1 class cannot be loaded,
        // or when addServlet returns null, for example because a servlet named AxisServlet already
        // exists. In those cases no mapping is added.
        ServletRegistration.Dynamic dynamic = null;
        AxisUtils utils = new AxisUtils();

        // Axis1 is checked first, so it is chosen when both versions report enabled.
        if (utils.isAxis1Enabled()) {
            // Only support Axis1 Servlet under services
            String axisServletClassName = "org.apache.axis.transport.http.AxisServlet";
            context.log("Added Axis1 Servlet: " + axisServletClassName);
            try {
                dynamic = context.addServlet("AxisServlet", Class.forName(axisServletClassName).asSubclass(javax.servlet.Servlet.class));
            } catch (ClassNotFoundException e) {
                context.log("Failed to add servlet " + axisServletClassName, e);
            }
        } else if (utils.isAxis2Enabled()) {
            dynamic = context.addServlet("AxisServlet", Axis2Servlet.class);
            context.log("Added Axis2 Servlet: " + Axis2Servlet.class);
        } else {
            context.log("Does not support axis servlet");
        }
        if (dynamic != null) {
            // Add mapping
            dynamic.addMapping("/services/*");

            if (utils.isAxis2Enabled()) {
                dynamic.addMapping("*.jws");
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        // DriverManager returns only drivers visible to the caller's class loader. Each one is
        // deregistered, and a failure on one is logged without stopping the loop.
        Enumeration<Driver> enu = DriverManager.getDrivers();
        while (enu.hasMoreElements()) {
            Driver driver = enu.nextElement();
            context.log("De-register the driver: " + driver);
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                context.log("Failed to de-register the driver: " + driver, e);
            }
        }

        context.log("Shutdown all Magnify threads");
        MagnifyThreadManager.shutDownAll();

        if (executorService != null) {
            context.log("Shutdown ScheduledExecutorService");
            // shutdown accepts no new runs but lets a running license task finish. The wait is
            // capped at 30 seconds, after which shutdown proceeds without cancelling the task.
            executorService.shutdown();
            if (!executorService.isTerminated()) {
                try {
                    executorService.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    context.log(
                            "Interrupted while waiting in ScheduledExecutorService.awaitTermination");
                }
            }
        }

        // Cleanup log4j
        context.log("Shutdown LogManager from log4j");
        LogManager.shutdown();
    }

    private void initLicenseManager(ServletContext servletContext) {
        // Each value falls back from the init parameter to a system property named by the
        // parameter's display name. The endpoints finally default to a local etcd at port 2379.
        String etcdEndpoints = ApplicationValueNames.IBI_ETCD_ENDPOINTS.getIBIInitParameter();
        if (StringUtils.isBlank(etcdEndpoints)) {
            etcdEndpoints = System.getProperty(ApplicationValueNames.IBI_ETCD_ENDPOINTS.getDisplayName(), "http://localhost:2379");
        }
        String ibi_site_code = ApplicationValueNames.IBI_SITE_CODE.getIBIInitParameter();
        if (StringUtils.isBlank(ibi_site_code)) {
            ibi_site_code = System.getProperty(ApplicationValueNames.IBI_SITE_CODE.getDisplayName());
            // When the site code is blank both as parameter and as property, the license key
            // property is used. It can still end up blank and is passed to initialize as is.
            if (StringUtils.isBlank(ibi_site_code)) {
                ibi_site_code = System.getProperty(ApplicationValueNames.IBI_LICENSE_KEY.getDisplayName());
            }
        }

        servletContext.log("IBI_ETCD_ENDPOINTS: " + etcdEndpoints);
        // The site code may be the license key, so only show whether it is set
        servletContext.log("IBI_SITE_CODE: " + (StringUtils.isBlank(ibi_site_code) ? ibi_site_code : "****"));

        WFLicenseManager licenseManager = WFLicenseManager.getInstance();
        String userName = ApplicationValueNames.IBI_ETCD_USERNAME.getIBIInitParameter();
        String password = ApplicationValueNames.IBI_ETCD_PASSWORD.getIBIInitParameter();
        
        // Only a case-insensitive match of OFFLINE sets offline mode; null or any other value
        // means online. The flag is applied before initialize is called.
        boolean offline = "OFFLINE".equalsIgnoreCase(ApplicationValueNames.IBI_SAAS_LICENSING_MODE.getIBIInitParameter());
        
        licenseManager.setOffline(offline);    
        licenseManager.initialize(ibi_site_code, WFLicenseManager.getURIList(etcdEndpoints), userName, password);

        // A failed start records a message in a context attribute rather than stopping startup. On
        // success, a trial license sets the trial flag attribute to TRUE.
        if (!licenseManager.isInitialized()) {
            servletContext.log("Failed to initialize the LicenseManager to LicenseSpring server");
            servletContext.setAttribute(WFContextAttribute.WF_LICENSEMANAGER_INIT_FAILURE.name(), "Failed to initialize the LicenseManager to LicenseSpring server");
        } else {
            if (licenseManager.getLicense() != null && licenseManager.getLicense().isIs_trial()) {
                servletContext.setAttribute(WFContextAttribute.WF_LICENSEMANAGER_TRIAL_FLAG.name(), Boolean.TRUE);
            }
        }
    }

    private void startLicenseSynSchedule(IBFSService ibfsService) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Example: at 14:30 the candidate 01:00 today has passed, so it moves to 01:00 tomorrow
        // and the delay is 37800 seconds. At 00:30 it stays 01:00 today and the delay is 1800
        // seconds.
        ZonedDateTime nextRun = now.withHour(1).withMinute(0).withSecond(0);
        if (now.compareTo(nextRun) > 0)
            nextRun = nextRun.plusDays(1);

        Duration duration = Duration.between(now, nextRun);
        long initalDelay = duration.getSeconds();

        WFLicenseManager licenseManager = WFLicenseManager.getInstance();

        // A single thread runs the task every 86400 seconds after the first delay, and fixed-rate
        // runs never overlap.
        executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(
                new WFLicenseRunnableTask(ibfsService, licenseManager), initalDelay,
                TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }
}
