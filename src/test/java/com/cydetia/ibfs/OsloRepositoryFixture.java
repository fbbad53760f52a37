/*
 * Builds a repository folder tree once per run in a temporary directory, and points the
 * IBI_REPOSITORY_ROOT system property at it on every fill call. Each item is a folder or file with
 * a sibling .ibfsprops file of key=value lines. Links are empty files whose properties start with
 * a LinkToPath to a repository item. Tests call fill before their requests and open to send them
 * signed in as admin.
 */
package com.cydetia.ibfs;

import com.cydetia.testsupport.WebappServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * A repository folder for the tests of issue 7, made once per run and set as the repository
 * stand-in's folder (system property IBI_REPOSITORY_ROOT, read on each call): two domains,
 * items with descriptions, summaries, tags and an image, a shared item, the user admin with
 * two favorites and two recent items, three users and three groups.
 */
public final class OsloRepositoryFixture {

    /**
     * Basic authorization header value with admin as both the user name and the password.
     */
    public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    /**
     * Root of the tree, null until the first fill. fill is synchronized, so the tree is built only
     * once.
     */
    private static Path root;

    private OsloRepositoryFixture() {
    }

    /**
     * Later calls skip building and only set the property again, so the property is restored even
     * if it was cleared in between.
     */
    public static synchronized Path fill() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("oslo-repo");
            // Folders get their properties through item, files through file and links through
            // link, and missing parent folders are created along the way.
            item("WFC/Repository/Public", "description=Public content\nsortOrder=1");
            item("WFC/Repository/Finance", "description=Finance\nsortOrder=2");
            item("WFC/Repository/Public/Sales", "description=Sales folder");
            file("WFC/Repository/Public/Sales/revenue.fex", "TABLE FILE CAR\nPRINT CAR\nEND\n".getBytes(),
                    "description=Quarterly revenue\nsummary=Revenue by region and quarter\ntags=sales,revenue\nimage=revenue.png");
            // Image file named by the image property of revenue.fex.
            file("WFC/Repository/Public/Sales/revenue.png", Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="), "");
            file("WFC/Repository/Finance/budget.htm", "<html>budget</html>".getBytes(),
                    "description=Budget 2027\nsummary=Planned spending\nsharedWith=*\nowner=jsmith");
            // The Favorites and Priors links to the same two items differ only in their date
            // property.
            link("WFC/UserInfo/admin/Favorites/revenue.lnk", "Public/Sales/revenue.fex", "createdOn=2026-01-02T00:00:00Z");
            link("WFC/UserInfo/admin/Favorites/budget.lnk", "Finance/budget.htm", "createdOn=2026-01-01T00:00:00Z");
            link("WFC/UserInfo/admin/Priors/budget.lnk", "Finance/budget.htm", "lastRunOn=2026-12-10T10:00:00Z");
            link("WFC/UserInfo/admin/Priors/revenue.lnk", "Public/Sales/revenue.fex", "lastRunOn=2026-12-11T09:00:00Z");
            // User entries are empty files, while groups are folders so that they can nest, as
            // Regional does under Managers.
            file("SSYS/USERS/admin", new byte[0], "description=Administrator\nemail=admin@example.com");
            file("SSYS/USERS/jsmith", new byte[0], "description=John Smith\nemail=john.smith@example.com");
            file("SSYS/USERS/adoe", new byte[0], "description=Ann Doe\nemail=ann@example.org");
            item("SSYS/GROUPS/Managers", "description=Managers");
            item("SSYS/GROUPS/Managers/Regional", "description=Regional managers");
            item("SSYS/GROUPS/Staff", "description=All staff");
        }
        System.setProperty("IBI_REPOSITORY_ROOT", root.toString());
        return root;
    }

    /**
     * Creates a folder with a props file named after it beside it, e.g.
     * WFC/Repository/Public.ibfsprops next to WFC/Repository/Public.
     */
    private static void item(String path, String props) throws IOException {
        Files.createDirectories(root.resolve(path));
        Files.write(root.resolve(path + ".ibfsprops"), props.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the parent folders first, so a file can be placed under a folder that has no props
     * file of its own.
     */
    private static void file(String path, byte[] content, String props) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), content);
        Files.write(root.resolve(path + ".ibfsprops"), props.getBytes(StandardCharsets.UTF_8));
    }

    private static void link(String path, String target, String props) throws IOException {
        // The target is relative to WFC/Repository, so Finance/budget.htm becomes
        // IBFS:/WFC/Repository/Finance/budget.htm, and the given props follow on the next line.
        file(path, new byte[0], "LinkToPath=IBFS:/WFC/Repository/" + target + "\n" + props);
    }

    /**
     * @return a connection to the path, signed in as admin
     */
    public static HttpURLConnection open(String path) throws IOException {
        // Opens the connection through WebappServer and adds the admin header before any request
        // is sent.
        HttpURLConnection c = WebappServer.open(path);
        c.setRequestProperty("Authorization", ADMIN);
        return c;
    }
}
