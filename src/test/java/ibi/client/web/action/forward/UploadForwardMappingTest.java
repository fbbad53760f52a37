package ibi.client.web.action.forward;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UploadForwardMappingTest {

    @Test
    void onlyNamesOfTheMappingExistTheRestFallBackToWelcome() {
        IBIForwardAction action = new IBIForwardAction();
        assertTrue(action.isForwardMappingExist("welcome"));
        assertTrue(action.isForwardMappingExist("datasource-import-results"));
        assertFalse(action.isForwardMappingExist("no-such-page"));
        assertFalse(action.isForwardMappingExist(null));
    }
}
