/*
 * Checks the /userlist, /grouplist and /usergrouplist JSON endpoints against the users and groups
 * that OsloRepositoryFixture puts into the repository. Results are compared by id and type only,
 * with users sorted before groups. searchPath filters with asterisk wildcards, and searchRows and
 * searchIndex page the combined list.
 */
package com.cydetia.web.usr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydetia.ibfs.OsloRepositoryFixture;
import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The repository's users and groups as sorted JSON lists, filtered and paged.
 */
class OsloUsrGrpContentRetrieverTest {

    @BeforeAll
    static void fill() throws Exception {
        OsloRepositoryFixture.fill();
    }

    /**
     * The content type is compared after removing spaces and lowercasing. The regex removes every
     * desc and email pair together with its trailing comma, so the comparison depends only on id
     * and type.
     */
    static String ids(String path) throws Exception {
        HttpURLConnection c = WebappServer.open(path);
        assertEquals(200, c.getResponseCode());
        assertEquals("application/json;charset=utf-8", c.getContentType().replace(" ", "").toLowerCase());
        return WebappServer.body(c).replaceAll("\"(desc|email)\":(\"[^\"]*\"|null),?", "");
    }

    @Test
    void listsUsersAndGroupsSorted() throws Exception {
        assertEquals("[{\"id\":\"admin\",\"type\":\"u\"},{\"id\":\"adoe\",\"type\":\"u\"},{\"id\":\"jsmith\",\"type\":\"u\"}]",
                ids("/userlist"));
        assertEquals("[{\"id\":\"Managers\",\"type\":\"g\"},{\"id\":\"Managers/Regional\",\"type\":\"g\"},{\"id\":\"Staff\",\"type\":\"g\"}]",
                ids("/grouplist"));
        // The combined list is admin, adoe, jsmith, Managers, Managers/Regional, Staff.
        // searchIndex=1 is zero-based, so it skips admin, and searchRows=3 returns adoe, jsmith
        // and Managers.
        assertEquals("[{\"id\":\"adoe\",\"type\":\"u\"},{\"id\":\"jsmith\",\"type\":\"u\"},{\"id\":\"Managers\",\"type\":\"g\"}]",
                ids("/usergrouplist?searchRows=3&searchIndex=1"));
    }

    @Test
    void filtersByNameDescriptionOrEmail() throws Exception {
        // The asterisks match any characters on both sides, and SMITH in upper case still finds
        // only jsmith.
        assertEquals("[{\"id\":\"jsmith\",\"type\":\"u\"}]", ids("/userlist?searchPath=*SMITH*"));
        assertEquals("[{\"id\":\"Managers/Regional\",\"type\":\"g\"}]", ids("/grouplist?searchPath=reg*"));
        // "*.*": a dot in the name, description or email
        assertEquals("[{\"id\":\"admin\",\"type\":\"u\"},{\"id\":\"adoe\",\"type\":\"u\"},{\"id\":\"jsmith\",\"type\":\"u\"}]",
                ids("/usergrouplist?searchPath=*.*"));
    }
}
