package com.cydetia.webutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.View;

import com.cydetia.testsupport.WebappServer;
import com.cydetia.webutil.json.IBIObjectToJsonView;

/**
 * The locale resolver, the multipart resolver and the JSON view, as declared in the Spring context
 * of the running webapp.
 */
class WebutilSpringResolversTest {

    /**
     * Spring stores the DispatcherServlet's context under FrameworkServlet's prefix followed by
     * the servlet name.
     */
    private static WebApplicationContext spring() {
        return (WebApplicationContext) WebappServer.start().getServletContext()
                .getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "ibi_apps");
    }

    @Test
    void localeFromSessionThenCookieThenBrowser() throws Exception {
        LocaleResolver resolver = spring().getBean("localeResolver", LocaleResolver.class);
        assertTrue(resolver instanceof IBILocaleResolver);

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setCookies(new Cookie("IBIWF_language", "de"));
        // A cookie with only a language gets a country: "de" resolves to de_DE.
        assertEquals(new Locale("de", "DE"), resolver.resolveLocale(req));
        req.getSession().setAttribute("IBIWF_language", "it_IT");
        // A language kept in the session wins over the cookie.
        assertEquals(new Locale("it", "IT"), resolver.resolveLocale(req));

        req = new MockHttpServletRequest();
        req.addPreferredLocale(Locale.FRENCH);
        // A browser language without a country resolves the same way: fr gives fr_FR.
        assertEquals(new Locale("fr", "FR"), resolver.resolveLocale(req));

        // through the DispatcherServlet: the response's language is the resolved locale
        HttpURLConnection c = WebappServer.open("/oslo/fs");
        // The IBIWF_LANGPERM cookie is read too; "ja" becomes Content-Language ja-JP.
        c.setRequestProperty("Cookie", "IBIWF_LANGPERM=ja");
        assertEquals("ja-JP", c.getHeaderField("Content-Language"));

        MockHttpServletResponse res = new MockHttpServletResponse();
        resolver.setLocale(req, res, Locale.GERMANY);
        // The cookie is written as language_COUNTRY.
        assertEquals("de_DE", res.getCookie("IBIWF_language").getValue());
    }

    @Test
    void uploadsNeedTheCsrfTokenWhenOneIsSet() throws Exception {
        MultipartResolver resolver = spring().getBean("multipartResolver", MultipartResolver.class);
        assertTrue(resolver instanceof WFCommonsMultipartResolver);
        MultipartHttpServletRequest parsed = resolver.resolveMultipart(upload("good"));
        assertEquals("a,b\n", new String(parsed.getFile("data").getBytes(), StandardCharsets.UTF_8));
        // A token part that differs from the request's CSRFToken attribute makes the whole upload
        // fail.
        assertThrows(MultipartException.class, () -> resolver.resolveMultipart(upload("forged")));
    }

    private static MockHttpServletRequest upload(String token) {
        String b = "XyZ";
        // The token part comes before the file part. The file holds "a,b\n", and the CRLF before
        // the next boundary is not part of it.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"IBIWF_SES_AUTH_TOKEN\"\r\n\r\n" + token
                + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"d.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\na,b\n\r\n--" + b + "--\r\n";
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibi_apps/upload");
        req.setContentType("multipart/form-data; boundary=" + b);
        req.setContent(body.getBytes(StandardCharsets.UTF_8));
        // The attributes name the token field and hold the value that the upload must match.
        req.setAttribute("CSRFTokenName", "IBIWF_SES_AUTH_TOKEN");
        req.setAttribute("CSRFToken", "good");
        return req;
    }

    @Test
    void jsonViewWritesTheModelOrItsFirstException() throws Exception {
        View view = spring().getBean("jsonView", View.class);
        assertTrue(view instanceof IBIObjectToJsonView);
        Map<String, Object> model = new LinkedHashMap<String, Object>();
        // Date(0) is written in the local time zone, which is why the pattern accepts 1969 as well
        // as 1970.
        model.put("when", new Date(0));
        MockHttpServletResponse res = new MockHttpServletResponse();
        view.render(model, new MockHttpServletRequest(), res);
        assertTrue(res.getContentAsString().matches("\\{\"when\":\"19(69|70)/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\"\\}"),
                res.getContentAsString());

        // With an exception in the model, only that exception is written (its message twice) and
        // "when" is left out.
        model.put("error", new IllegalStateException("no such folder"));
        res = new MockHttpServletResponse();
        view.render(model, new MockHttpServletRequest(), res);
        assertEquals("{\"error\":{\"message\":\"no such folder\",\"localizedMessage\":\"no such folder\"}}",
                res.getContentAsString());
    }
}
