/*
 * Tests /designer over HTTP against the repository that OsloRepositoryFixture fills once before
 * all tests. open requests a page and takes the view name from its data-view attribute and the
 * model from its JSON script block. It joins them into one {"view","model"} object so tests can
 * assert on JSON fields. The tests cover the view chosen for each tool, the workbook fallback when
 * a feature property is off, the page for a request with no tool, and the error model for a
 * missing or unknown item.
 */
package com.cydetia.web.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.OsloRepositoryFixture;
import com.cydetia.testsupport.WebappServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /designer opens a designer tool on a repository item: the view it picks and the model it shows.
 */
class OsloDesignerControllerTest {

    @BeforeAll
    static void fill() throws Exception {
        OsloRepositoryFixture.fill();
    }

    /** @return the view's name and the model, as {"view":..., "model":...} */
    static JsonNode open(String query) throws Exception {
        HttpURLConnection c = OsloRepositoryFixture.open("/designer?" + query);
        assertEquals(200, c.getResponseCode(), query);
        String body = WebappServer.body(c);
        // (?s) lets . cross newlines; if no data-view attribute is found, replaceFirst returns the
        // whole body unchanged.
        String view = body.replaceFirst("(?s).*data-view=\"([a-z]*)\".*", "$1");
        // Both .* are greedy, so the capture runs from the last application/json opener to the
        // last </script>; readTree then throws if that text is not JSON.
        String json = body.replaceFirst("(?s).*type=\"application/json\">(.*)</script>.*", "$1");
        return new ObjectMapper().createObjectNode().put("view", view).set("model", new ObjectMapper().readTree(json));
    }

    @Test
    void opensTheToolAskedForInItsView() throws Exception {
        // The item may be percent-encoded, as here, or raw, as in the requests below.
        JsonNode auto = open("tool=autoprompt&item=IBFS%3A%2FWFC%2FRepository%2FPublic%2FSales%2Frevenue.fex");
        assertEquals("autoprompt", auto.get("view").asText());
        JsonNode model = auto.get("model");
        assertEquals("autoprompt", model.get("tool").asText());
        assertEquals("edit", model.get("mode").asText());
        assertEquals("fex", model.get("type").asText());
        assertEquals("Quarterly revenue", model.get("itemInfo").get("description").asText());
        // startLocation is the folder that holds the item.
        assertEquals("IBFS:/WFC/Repository/Public/Sales", model.get("startLocation").asText());
        assertTrue(model.get("itemInfo").get("policy").get("opRun").asBoolean());
        assertTrue(model.get("ibi").get("allowedTools").has("framework"));

        JsonNode portal = open("tool=portaldesigner&item=IBFS:/WFC/Repository/Public");
        // portaldesigner is shown in the pvd view, and a folder item opens in mode new rather than
        // edit.
        assertEquals("pvd", portal.get("view").asText());
        assertEquals("new", portal.get("model").get("mode").asText());

        JsonNode text = open("tool=texteditor&item=IBFS:/WFC/Repository/Finance/budget.htm");
        assertEquals("designer", text.get("view").asText());
        assertEquals("htm", text.get("model").get("type").asText());
    }

    @Test
    void theFrameworkDesignerFallsBackToTheWorkbookWhenItsFeatureIsOff() throws Exception {
        // The server runs in this JVM and the controller sees this property; clearing it in
        // finally keeps the feature on for the other tests.
        System.setProperty("IBI_FEATURE_DesignerFrameWork", "false");
        try {
            JsonNode model = open("tool=framework&item=IBFS:/WFC/Repository/Public/Sales/revenue.fex").get("model");
            assertEquals("workbook", model.get("tool").asText(), model.toString());
        } finally {
            System.clearProperty("IBI_FEATURE_DesignerFrameWork");
        }
    }

    @Test
    void anItemWithoutAToolGoesToInfoAssist() throws Exception {
        // With no tool the page has no data-view or JSON model, so the open helper cannot be used
        // and the raw HTML is checked.
        HttpURLConnection c = OsloRepositoryFixture.open("/designer?item=IBFS:/WFC/Repository/Public/Sales/revenue.fex");
        assertEquals(200, c.getResponseCode());
        String body = WebappServer.body(c);
        assertTrue(body.contains("<dl id=\"ia\"><dt>item</dt><dd>IBFS:/WFC/Repository/Public/Sales/revenue.fex</dd>"), body);
    }

    @Test
    void aMissingOrUnknownItemShowsTheError() throws Exception {
        // With no item, the model's tool is "error" and its error field holds the message.
        JsonNode missing = open("tool=chart").get("model");
        assertEquals("error", missing.get("tool").asText());
        assertEquals("Must Have An Item", missing.get("error").asText());
        JsonNode unknown = open("tool=chart&item=IBFS:/WFC/Repository/nothing.fex").get("model");
        // For an unknown item, the error text quotes the item path.
        assertTrue(unknown.get("error").asText().contains("IBFS:/WFC/Repository/nothing.fex"), unknown.toString());
    }
}
