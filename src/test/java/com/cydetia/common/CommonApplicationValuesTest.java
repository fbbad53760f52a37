/*
 * Checks the settings rules in ApplicationValues: a runtime map value beats a system property,
 * which beats the built-in default; the "<name>.enabled" filter switches; and how WFParmMasking
 * hides secret parameters. The first test changes process-wide state and undoes it in finally, so
 * the webapp of the other tests sees the defaults again.
 */
package com.cydetia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.logging.utils.WFParmMasking;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The rules the settings rest on: where a value comes from, filter switches, masking of secrets.
 */
class CommonApplicationValuesTest {

    @Test
    void valuesComeFromRuntimeThenSystemThenDefault() {
        // the shared values are not re-initialised here: the webapp of the other tests may use them
        try {
            assertEquals("/ibi_apps", ApplicationValueNames.IBI_WEBAPP_CONTEXT_DEFAULT.getIBIInitParameter());
            System.setProperty("IBI_WEBAPP_CONTEXT_DEFAULT", "/fromSystem");
            assertEquals("/fromSystem", ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_WEBAPP_CONTEXT_DEFAULT));
            // The system property is still set here, so this shows that the runtime map comes
            // first.
            ApplicationValues.putMap(Collections.singletonMap("IBI_WEBAPP_CONTEXT_DEFAULT", "/fromRuntime"));
            assertEquals("/fromRuntime", ApplicationValueNames.IBI_WEBAPP_CONTEXT_DEFAULT.getIBIInitParameter());
            assertTrue(Collections.list(ApplicationValues.getIBIInitParameterNames()).contains("IBI_WEBAPP_CONTEXT_DEFAULT"));

            // " TRUE ", with spaces and capitals, still counts as enabled; "false" and an unset
            // switch both count as off.
            System.setProperty("CommonTestFilter.enabled", " TRUE ");
            System.setProperty("CommonTestOffFilter.enabled", "false");
            assertTrue(ApplicationValues.isFilterEnabled("CommonTestFilter"));
            assertFalse(ApplicationValues.isFilterEnabled("CommonTestOffFilter"));
            assertFalse(ApplicationValues.isFilterEnabled("CommonTestNoSuchFilter"));
        } finally {
            // A null runtime value, together with the cleared property, lets the default show
            // again, as checked after the block.
            ApplicationValues.putMap(Collections.singletonMap("IBI_WEBAPP_CONTEXT_DEFAULT", null));
            System.clearProperty("IBI_WEBAPP_CONTEXT_DEFAULT");
            System.clearProperty("CommonTestFilter.enabled");
            System.clearProperty("CommonTestOffFilter.enabled");
        }
        assertEquals("/ibi_apps", ApplicationValueNames.IBI_WEBAPP_CONTEXT_DEFAULT.getIBIInitParameter());
    }

    @Test
    void secretParametersAreMasked() {
        // Only the value of IBIC_pass is replaced; the other parameters and their order stay as
        // they were.
        StringBuilder url = new StringBuilder("/ibi_apps/WFServlet?IBIC_user=joe&IBIC_pass=s3cret&x=1");
        WFParmMasking.maskParmsUrl(url);
        assertEquals("/ibi_apps/WFServlet?IBIC_user=joe&IBIC_pass=" + WFParmMasking.MASK + "&x=1", url.toString());
        // Masking is chosen by parameter name: the SMTP password is hidden and the server name is
        // shown.
        assertEquals(WFParmMasking.MASK, WFParmMasking.getParameterDisplayValue("IBI_EMAIL_SMTP_PASS", "pw"));
        assertEquals("smtp.local", WFParmMasking.getParameterDisplayValue("IBI_EMAIL_SERVER", "smtp.local"));
    }
}
