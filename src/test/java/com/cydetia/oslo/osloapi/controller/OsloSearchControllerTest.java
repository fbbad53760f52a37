/*
 * Runs the home page search endpoints over the fixture repository: text search with highlighting
 * and filters, suggestions, the advanced search whose JSON body lists category and text pairs, and
 * the localised category list. It borrows get and names from OsloHPJSONControllerTest, so answers
 * have the same data and attributes shape and are requested with the same fr-FR header.
 */
package com.cydetia.oslo.osloapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.OsloRepositoryFixture;
import com.cydetia.testsupport.WebappServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Search of the home page: by description, suggestions, the advanced search and the categories.
 */
class OsloSearchControllerTest {

    @BeforeAll
    static void fill() throws Exception {
        OsloRepositoryFixture.fill();
    }

    /**
     * setDoOutput must come before getOutputStream so the request can carry a body. Closing the
     * stream finishes the body before the status is read.
     */
    static JsonNode post(String json, int status) throws Exception {
        HttpURLConnection c = OsloRepositoryFixture.open("/oslo/domains/search/adv");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, c.getResponseCode());
        return new ObjectMapper().readTree(WebappServer.body(c));
    }

    @Test
    void searchesTitlesSummariesAndTagsAndHighlights() throws Exception {
        // "+" decodes to a space and matching ignores case. Each matched word is wrapped in a span
        // whose class comes from cssIdentifier and keeps the title's own case, giving "Quarterly"
        // and "revenue".
        JsonNode hits = OsloHPJSONControllerTest.get("/oslo/domains/search/desc?searchString=quarterly+REVENUE&cssIdentifier=hit", 200);
        assertEquals("revenue.fex", OsloHPJSONControllerTest.names(hits));
        JsonNode found = hits.get("data").get(0).get("attributes").get("searchData").get(0);
        assertEquals("<span class=\"hit\">Quarterly</span> <span class=\"hit\">revenue</span>", found.get("titleText").asText());
        assertEquals("Public", found.get("domainName").asText());
        assertEquals("budget.htm", OsloHPJSONControllerTest.names(
                OsloHPJSONControllerTest.get("/oslo/domains/search/desc?searchString=spending", 200)));
        // excludeExt=fex drops revenue.fex, leaving only revenue.png.
        assertEquals("revenue.png", OsloHPJSONControllerTest.names(
                OsloHPJSONControllerTest.get("/oslo/domains/search/desc?searchString=revenue&excludeExt=fex", 200)));
        // No hits inside Finance leaves data as JSON null, not an empty array.
        assertTrue(OsloHPJSONControllerTest.get("/oslo/domains/search/desc?searchString=revenue&domainsFilter=Finance", 200)
                .get("data").isNull());
        // "+" decodes to a single space, so the search string is blank and the request answers
        // 400.
        assertTrue(OsloHPJSONControllerTest.get("/oslo/domains/search/desc?searchString=+", 400)
                .get("errors").get("detail").asText().contains("Search String is required."));
    }

    @Test
    void suggestsItemsWhoseWordsStartWithTheText() throws Exception {
        assertEquals("budget.htm", OsloHPJSONControllerTest.names(
                OsloHPJSONControllerTest.get("/oslo/domains/search/suggestions?searchString=bud", 200)));
    }

    @Test
    void advancedSearchNeedsATextCriterion() throws Exception {
        // A Tags_txt criterion searches only the tags. The cssIdentifier field is optional in the
        // body.
        JsonNode hits = post("{\"searchCriteriaDataElements\":[{\"category\":\"Tags_txt\",\"searchCriteria\":\"sales\"}],"
                + "\"cssIdentifier\":\"mark\"}", 200);
        assertEquals("revenue.fex", OsloHPJSONControllerTest.names(hits));
        // A CreatedOn criterion alone, or an element with no category, is not a text criterion, so
        // both answer 400 with the same message.
        assertTrue(post("{\"searchCriteriaDataElements\":[{\"category\":\"CreatedOn\",\"searchCriteria\":\"2026\"}]}", 400)
                .get("errors").get("detail").asText().contains("Search Criteria is required."));
        assertTrue(post("{\"searchCriteriaDataElements\":[{\"searchCriteria\":\"sales\"}]}", 400)
                .get("errors").get("detail").asText().contains("Search Criteria is required."));
        // A truncated JSON body answers 400 with the plain "Bad Request" detail.
        assertEquals("Bad Request", post("{\"searchCriteriaDataElements\":", 400).get("errors").get("detail").asText());
    }

    @Test
    void advancedSearchHoldsEveryCriterionOnItsOwnField() throws Exception {
        // The first four characters of Instant's ISO text are the current UTC year, the creation
        // year the fixture's items are expected to carry.
        String year = Instant.now().toString().substring(0, 4);
        assertEquals("revenue.fex", OsloHPJSONControllerTest.names(post("{\"searchCriteriaDataElements\":["
                + "{\"category\":\"CreatedOn\",\"searchCriteria\":\"" + year + "\"},"
                + "{\"category\":\"Title_txt\",\"searchCriteria\":\"quarterly\"}]}", 200)));
        // Every criterion must match on its own field, so "region", which appears only in the
        // summary, gives no hit on Tags_txt and data is null.
        assertTrue(post("{\"searchCriteriaDataElements\":[{\"category\":\"Title_txt\",\"searchCriteria\":\"quarterly\"},"
                + "{\"category\":\"Tags_txt\",\"searchCriteria\":\"region\"}]}", 200).get("data").isNull(),
                "region is in the summary, not in the tags");
    }

    @Test
    void givesTheCategoriesInTheSessionsLanguage() throws Exception {
        // The fixture's open is used directly instead of get, so the header here is "de" rather
        // than fr-FR, and the labels come back in German.
        HttpURLConnection c = OsloRepositoryFixture.open("/oslo/domains/search/categories");
        c.setRequestProperty("Accept-Language", "de");
        assertEquals(200, c.getResponseCode());
        JsonNode categories = new ObjectMapper().readTree(WebappServer.body(c));
        assertEquals(5, categories.size());
        assertEquals("Title_txt", categories.get(0).get("fieldName").asText());
        assertEquals("Titel", categories.get(0).get("description").asText());
        assertTrue(categories.toString().contains("Zuletzt geändert am"), categories.toString());
    }
}
