/*
 * Tests ThirdPartyLicenses and ThirdPartyLicensesVerify on license.json packages written before
 * the tests into licenses/package under the configured document root, each with a licence and a
 * notice text file. The rows must show version, links and notices and leave out compile-only
 * packages. For one licence install option they must also drop packages marked
 * hideforiseriesmachines, and a history entry without a filename must not break the page. The
 * verifier compares each JSON version with the jar names of a lib folder, which a proxy
 * ServletContext returns from getRealPath.
 */
package com.cydetia.webapp.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;

/**
 * The third-party licence rows from the license.json files under the document root, and their
 * check against the jars of /WEB-INF/lib.
 */
class WebappThirdPartyLicensesTest {

    /**
     * The package folder under the document root. packages() sets it before any test runs, and
     * every test writes into it.
     */
    private static Path pkg;

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) ->
                answers.containsKey(m.getName()) ? answers.get(m.getName())
                        : m.getReturnType() == Enumeration.class ? Collections.emptyEnumeration()
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static void write(String dir, String json) throws Exception {
        // createDirectories also makes missing parents and does not fail if the folder exists, so
        // a later test can add a package with the same helper.
        Path d = Files.createDirectories(pkg.resolve(dir));
        Files.writeString(d.resolve("license.json"), json);
        Files.writeString(d.resolve("LICENSE.txt"), "licence text");
        Files.writeString(d.resolve("NOTICE.txt"), "notice text");
    }

    @BeforeAll
    static void packages() throws Exception {
        pkg = new File(ApplicationValueNames.IBI_DOCUMENT_ROOT.getIBIInitParameter(), "licenses/package").toPath();
        write("commons-io", "{\"name\":\"commons-io\",\"description\":\"Apache Commons IO\",\"version\":\"2.16.1\","
                + "\"licensetype\":\"Apache-2.0\",\"link\":\"https://commons.apache.org/io/\","
                + "\"hideforiseriesmachines\":true,\"thirdpartyfiles\":[\"commons-io-2.16.1.jar\"],"
                + "\"updatehistory\":[{\"filename\":\"commons-io-2.16.1.jar\",\"date_added\":\"2024-05-01\",\"added_in_release\":\"9.3\"}]}");
        // usedonlytocompile is true, so this package must not appear in the rows.
        write("lombok", "{\"name\":\"lombok\",\"description\":\"Project Lombok\",\"usedonlytocompile\":true,"
                + "\"thirdpartyfiles\":[\"lombok-1.18.30.jar\"],\"updatehistory\":[]}");
    }

    @Test
    void rowsFromTheJsonFilesAndTheI5LicenceHidesMarkedOnes() throws Exception {
        String rows = ThirdPartyLicenses.getLicenseCells(false);
        assertTrue(rows.contains(">Apache Commons IO</td>"), rows);
        assertTrue(rows.contains(">2.16.1</td>"), rows);
        // Notice and licence links are GotoLicense calls on the package folder plus file name, and
        // the licence type is the text of the licence link.
        assertTrue(rows.contains("GotoLicense('commons-io/NOTICE.txt')>NOTICE</a>"), rows);
        assertTrue(rows.contains("GotoLicense('commons-io/LICENSE.txt')>Apache-2.0</a>"), rows);
        assertTrue(rows.contains("<a href=https://commons.apache.org/io/ target='_blank'>"), rows);
        // The report folder is the jar name without .jar: commons-io-2.16.1.jar gives
        // open_source/commons-io-2.16.1.
        assertTrue(rows.contains("licenses/open_source/commons-io-2.16.1/dependency-check-report.html"), rows);
        assertFalse(rows.contains("Project Lombok"), "compile-only packages are not listed");

        // the installation option of an I5 licence (5351), read through the configuration repository
        HttpServletRequest request = proxy(HttpServletRequest.class, new HashMap<String, Object>());
        ServletContext context = proxy(ServletContext.class, new HashMap<String, Object>());
        Map<String, String> install = new HashMap<String, String>();
        install.put("INSTOPT_WF_Client_License", "5351");
        // putMap adds the install option to the application settings, where the licence page finds
        // it.
        ApplicationValues.putMap(install);
        try {
            assertFalse(ThirdPartyLicenses.getLicenseInformation(request, context).contains("Apache Commons IO"));
        } finally {
            // Putting null back under the same key removes the option. The final assertion shows
            // the marked package listed again.
            install.put("INSTOPT_WF_Client_License", null);
            ApplicationValues.putMap(install);
        }
        assertTrue(ThirdPartyLicenses.getLicenseInformation(request, context).contains("Apache Commons IO"));
    }

    @Test
    void updateHistoryEntryWithoutAFileNameKeepsThePage() throws Exception {
        // The first history entry has no filename. The row must still be built, and that entry's
        // date still shows in the cell.
        write("shortname", "{\"name\":\"shortname\",\"description\":\"Short Name\",\"version\":\"1.0\","
                + "\"thirdpartyfiles\":[\"a.js\"],\"updatehistory\":[{\"date_added\":\"2024-05-01\"},{\"filename\":\"a.js\"}]}");
        String rows = ThirdPartyLicenses.getLicenseCells(false);
        assertTrue(rows.contains(">Short Name</td>"), rows);
        assertTrue(rows.contains(">2024-05-01<br>"), rows);
    }

    @Test
    void verifyComparesJsonVersionsWithTheLibJars() throws Exception {
        Path lib = Files.createTempDirectory("lib");
        // The lib folder holds an older commons-io jar than license.json names, plus a jar that no
        // package lists.
        Files.createFile(lib.resolve("commons-io-2.15.0.jar"));
        Files.createFile(lib.resolve("extra-1.0.jar"));
        Map<String, Object> answers = new HashMap<String, Object>();
        // The verifier finds the lib folder through getRealPath, and the proxy returns this folder
        // for any path argument.
        answers.put("getRealPath", lib.toString());
        String html = ThirdPartyLicensesVerify.getLicenseInformation(null, proxy(ServletContext.class, answers));
        assertTrue(html.contains("<tr class='problem'><td>Needs Updating</td><td>commons-io</td><td>2.16.1</td><td>2.15.0</td></tr>"), html);
        // extra-1.0.jar yields name extra and version 1.0, and because no package lists it, it is
        // reported as Missing.
        assertTrue(html.contains("<td>extra</td><td>Missing</td><td>1.0</td>"), html);
    }
}
