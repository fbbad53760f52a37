/*
 * Tests WFDetectBrowserBean, WFLanguageBean, WFLicenseRedirectBean and
 * ActiveReportsJavaScriptSourceBean against Spring mock requests, without the webapp server.
 * Before each test a managed security strategy is set and a GET request with a remote user is
 * bound to the thread through RequestContextHolder. After each test that binding is removed, so no
 * request carries over to the next test. Headers and parameters go onto req before a bean is
 * built, because the bean reads them then.
 */
package com.cydetia.web.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.webapp.security.util.WFManagedSecurityUtilsStrategy;

/**
 * The page beans: browser, language and licence status, and the ActiveReports script path.
 */
class WebBeansTest {
    /**
     * User-agent strings that the browser bean parses; each test adds one as the User-Agent
     * header.
     */
    private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0";

    private MockHttpServletRequest req;

    @BeforeEach
    void request() {
        // The strategy is static state, set before any bean that asks the security utilities is
        // created.
        WFNeutralSecurityUtils.setStrategy(new WFManagedSecurityUtilsStrategy());
        req = new MockHttpServletRequest("GET", "/ibi_apps/signin");
        req.setRemoteUser("jsmith");
        // Binds req to the current thread, so beans built without it, such as WFLanguageBean, can
        // find the current request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
    }

    @AfterEach
    void done() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void detectBrowserSetsLanguageAndShowsTheLicenceMessageOnce() throws Exception {
        req.addHeader("User-Agent", CHROME);
        req.addParameter("IBIWF_language", "de");
        // getSession creates the session before the bean runs, so its id can look up the language
        // stored in the IBFS service afterwards.
        String sesId = req.getSession().getId();
        WFDetectBrowserBean bean = new WFDetectBrowserBean(req, new MockHttpServletResponse());
        assertTrue(bean.isChrome() && bean.supportsHTML5());
        assertEquals("IE=Edge", bean.getIeEmulate());
        // The two-letter parameter "de" becomes de_DE, kept in the session; the language tag
        // writes it with a hyphen.
        assertEquals("de_DE", bean.getSelLanguage());
        assertEquals("de_DE", req.getSession().getAttribute("IBIWF_language"));
        assertEquals("de-DE", bean.getLanguageTag());
        assertEquals("de_DE", IBFSService.getIBFSService().getLanguage(sesId));
        assertTrue(bean.isCanChangePassword());
        // the licence stand-in refuses: its message is shown once per session
        assertTrue(bean.isShowMessages());
        assertFalse(bean.isShowMessages());
    }

    @Test
    void etagAnswers304OnlyWhenNothingChangedSince() throws Exception {
        // The resource's creation time, one minute ago, in milliseconds.
        long created = System.currentTimeMillis() - 60_000;
        req.addHeader("User-Agent", FIREFOX);
        MockHttpServletResponse res = new MockHttpServletResponse();
        // true means the caller should send the body; the call also writes the Etag and
        // Last-Modified headers read below.
        assertTrue(WFDetectBrowserBean.addIbiEtagCacheHeaders(req, res, created));
        String etag = res.getHeader("Etag");
        String lastModified = res.getHeader("Last-Modified");

        MockHttpServletRequest again = new MockHttpServletRequest();
        again.addHeader("User-Agent", FIREFOX);
        again.addHeader("If-None-Match", etag);
        again.addHeader("If-Modified-Since", lastModified);
        res = new MockHttpServletResponse();
        // When both validators match, the method answers false and sets 304, so the caller must
        // not write a body.
        assertFalse(WFDetectBrowserBean.addIbiEtagCacheHeaders(again, res, created));
        assertEquals(304, res.getStatus());

        again = new MockHttpServletRequest();
        again.addHeader("User-Agent", FIREFOX);
        again.addHeader("If-None-Match", etag);
        // The epoch date is older than created, so the resource counts as changed and 200 comes
        // back even though the ETag matches.
        again.addHeader("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT");
        res = new MockHttpServletResponse();
        assertTrue(WFDetectBrowserBean.addIbiEtagCacheHeaders(again, res, created));
        assertEquals(200, res.getStatus());

        WFDetectBrowserBean.cacheForDays(res, 2);
        // 2 days × 86400 seconds = 172800.
        assertEquals("max-age=172800", res.getHeader("Cache-Control"));
    }

    @Test
    void languageLicenceAndActiveReportsBeans() {
        WFLanguageBean lang = new WFLanguageBean();
        lang.setInLang("fr");
        // The two-letter input "fr" gives the five-letter fr_FR and the two-letter fr.
        assertEquals("fr_FR", lang.getValidLang5());
        assertEquals("fr", lang.getValidLang2());
        assertNull(lang.getLanguage(), "no session: not set in the repository");
        // The JSON language list names its entries by five-letter codes.
        assertTrue(lang.getJsonLangList().contains("\"name\":\"de_DE\""), lang.getJsonLangList());

        WFLicenseRedirectBean licence = new WFLicenseRedirectBean();
        // With no valid licence, the bean reports expired, 0 days left, and at least one message.
        assertTrue(licence.isLicenseExpired());
        assertEquals(0L, licence.getNumberOfDaysToLicenseExpire());
        assertFalse(licence.isValidWebFocusLicense() || licence.isValidReportCaster());
        assertFalse(licence.getLicenseMessages().isEmpty());

        ActiveReportsJavaScriptSourceBean ar = new ActiveReportsJavaScriptSourceBean();
        ar.setRequest(req);
        // paths under the static content context (/ibi_apps, with the cache flush key when that is on)
        String path = ar.getPreviewPath("EDA+SERVE", ActiveReportsJavaScriptSourceBean.ARVersion.V2);
        // The + of "EDA+SERVE" is percent-encoded as %2B in the segment after IWAYNODE_, and V2
        // selects the ar_v2 folder.
        assertTrue(path.startsWith("/ibi_apps") && path.endsWith("/webconsole/IWAYNODE_EDA%2BSERVE/ar_v2/"), path);
        // With useBackend off, the path ends in the distribution folder and the node name no
        // longer appears in it.
        ar.setUseBackend(false);
        path = ar.getPreviewPath("EDASERVE");
        assertTrue(path.startsWith("/ibi_apps") && path.endsWith("/activereports/distribution/"), path);
    }
}
