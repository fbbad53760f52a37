/*
 * Exercises the home page's JSON listing endpoints against the repository that
 * OsloRepositoryFixture writes, reading each answer with Jackson. A folder is addressed either by
 * a handle taken from an earlier answer or by the URL-safe Base64 of its IBFS path, built by id.
 * get and names are package-static, so the search tests reuse them and get the same checks and the
 * same fr-FR language header.
 */
package com.cydetia.oslo.osloapi.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.OsloRepositoryFixture;
import com.cydetia.testsupport.WebappServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The home page's REST API (/oslo/fs/...) on the repository of {@link OsloRepositoryFixture}.
 */
class OsloHPJSONControllerTest {

    /**
     * Runs once before the tests, because every request below reads the files it writes.
     */
    @BeforeAll
    static void fill() throws Exception {
        OsloRepositoryFixture.fill();
    }

    static String id(String path) {
        // The URL-safe alphabet uses "-" and "_" in place of "+" and "/", so the encoded path can
        // stand as a single URL path segment.
        return Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    static JsonNode get(String path, int status) throws Exception {
        // The anonymous favorites request below uses WebappServer.open and is refused, so the
        // fixture's open must supply a signed-in user.
        HttpURLConnection c = OsloRepositoryFixture.open(path);
        c.setRequestProperty("Accept-Language", "fr-FR");
        assertEquals(status, c.getResponseCode(), path);
        // The body is parsed whatever the status, because error answers are also JSON, carrying an
        // "errors" object.
        return new ObjectMapper().readTree(WebappServer.body(c));
    }

    static String names(JsonNode bean) {
        StringBuilder sb = new StringBuilder();
        // Joins each entry's name with commas in answer order, for example "Public,Finance", so
        // the asserts check the order as well as the set. An empty data array gives "".
        bean.get("data").forEach(d -> sb.append(sb.length() == 0 ? "" : ",").append(d.get("attributes").get("name").asText()));
        return sb.toString();
    }

    @Test
    void listsTheRootAndFoldersByHandleAndByPath() throws Exception {
        JsonNode root = get("/oslo/fs/domains", 200);
        assertEquals(2, root.get("meta").get("page").get("totalItems").asInt());
        assertEquals("Public,Finance", names(root));
        JsonNode publicFolder = root.get("data").get(0);
        assertEquals("Folder", publicFolder.get("type").asText());
        assertTrue(publicFolder.get("attributes").get("container").asBoolean());

        // The handle from the root listing serves directly as a path segment.
        JsonNode byHandle = get("/oslo/fs/domains/" + publicFolder.get("id").asText(), 200);
        assertEquals("Sales", names(byHandle));
        String salesHandle = byHandle.get("data").get(0).get("id").asText();

        JsonNode sales = get("/oslo/fs/domains/" + id("IBFS:/WFC/Repository/Public/Sales"), 200);
        assertEquals("revenue.fex,revenue.png", names(sales));
        JsonNode revenue = sales.get("data").get(0).get("attributes");
        assertEquals("Quarterly revenue", revenue.get("description").asText());
        assertEquals("Revenue by region and quarter", revenue.get("summary").asText());
        // The parentID of an item in Sales equals the handle that the Public listing gave for
        // Sales, so a folder's handle is the same whether it is reached by handle or by path.
        assertEquals(salesHandle, revenue.get("parentID").asText());
        assertEquals("IBFS:/WFC/Repository/Public/Sales/revenue.fex", revenue.get("path").asText());
        assertTrue(revenue.get("actions").asText().contains("run"), revenue.toString());
        assertTrue(revenue.get("metaData").toString().contains("\"tags\""), revenue.toString());
    }

    @Test
    void listsSharedItemsAndAnEmptyVirtualFolderIsNotFound() throws Exception {
        // The virtual listing of Finance holds the items shared there, each marked sharedAccess
        // and carrying its owner's name.
        JsonNode shared = get("/oslo/fs/domains/" + id("IBFS:/WFC/Repository/Finance") + "/virtual", 200);
        assertEquals("budget.htm", names(shared));
        assertTrue(shared.get("data").get(0).get("attributes").get("sharedAccess").asBoolean());
        assertEquals("jsmith", shared.get("data").get(0).get("attributes").get("ownerName").asText());

        // Public has no shared items, so the virtual listing answers 404 with a JSON error rather
        // than an empty list.
        JsonNode error = get("/oslo/fs/domains/" + id("IBFS:/WFC/Repository/Public") + "/virtual", 404);
        assertEquals("Virtual item Not Found", error.get("errors").get("detail").asText());
        assertEquals("404 NOT_FOUND", error.get("errors").get("status").asText());
    }

    @Test
    void listsTheUsersFavoritesByCreationAndRecentItemsLastRunFirst() throws Exception {
        // Favorites are listed in creation order, budget first, while recents are listed by last
        // run, which reverses the order.
        JsonNode favorites = get("/oslo/fs/domains/favorites", 200);
        assertEquals("budget.lnk,revenue.lnk", names(favorites));
        assertEquals("Budget 2027", favorites.get("data").get(0).get("attributes").get("description").asText());
        assertEquals("budget.lnk,revenue.lnk",
                names(get("/oslo/fs/domains/favorites/" + id("IBFS:/WFC/UserInfo/admin/Favorites"), 200)));
        assertEquals("revenue.lnk,budget.lnk", names(get("/oslo/fs/domains/recents", 200)));

        // nobody signed in: no favorites
        HttpURLConnection anonymous = WebappServer.open("/oslo/fs/domains/favorites");
        assertEquals(404, anonymous.getResponseCode());
        // another user's favorites are not listed
        assertEquals(404, get("/oslo/fs/domains/favorites/" + id("IBFS:/WFC/UserInfo/jsmith/Favorites"), 404)
                .get("errors").get("code").asInt(404));
    }

    @Test
    void streamsAnItemsImage() throws Exception {
        // The image of revenue.fex is the sibling file revenue.png, and its bytes come back
        // unchanged as image/png.
        HttpURLConnection c = OsloRepositoryFixture.open("/oslo/fs/resource/image/" + id("IBFS:/WFC/Repository/Public/Sales/revenue.fex"));
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        assertArrayEquals(Files.readAllBytes(OsloRepositoryFixture.fill().resolve("WFC/Repository/Public/Sales/revenue.png")),
                c.getInputStream().readAllBytes());
        // A folder with no image answers 404 with a "No image" message.
        assertTrue(get("/oslo/fs/resource/image/" + id("IBFS:/WFC/Repository/Finance"), 404)
                .get("errors").get("detail").asText().contains("No image"));
    }

    @Test
    void listsTheLanguagesWithTheCurrentOne() throws Exception {
        JsonNode languages = get("/oslo/fs/language/list", 200);
        // The current language follows the Accept-Language header set in get: fr-FR gives "fr_FR",
        // and languageTag keeps the hyphen form.
        assertEquals("fr_FR", languages.get("currentLanguage").asText());
        assertEquals("fr-FR", languages.get("languageTag").asText());
        // Each language entry gives a two-letter name2 and a five-character name5.
        assertTrue(languages.get("languages").toString().contains("{\"name2\":\"de\",\"name5\":\"de_DE\""), languages.toString());
    }

    @Test
    void anUnknownHandleOrAPathOutOfTheRepositoryIsNotFound() throws Exception {
        // A well-formed string that matches no handle gives "Invalid handle".
        JsonNode error = get("/oslo/fs/domains/0123456789abcdef0123", 404);
        assertEquals("Not Found", error.get("errors").get("title").asText());
        assertTrue(error.get("errors").get("detail").asText().contains("Invalid handle"), error.toString());
        // A path whose ".." segments climb out of the repository gives "Invalid path", not a
        // listing.
        error = get("/oslo/fs/domains/" + id("IBFS:/WFC/Repository/../../.."), 404);
        assertTrue(error.get("errors").get("detail").asText().contains("Invalid path"), error.toString());
    }
}
