/*
 * Tests Validate, the value validation engine. addBean ties the Parms class to /tool; each
 * annotated setter gives the rule for the parameter named after it, so setIs508 covers is508.
 * check wraps a name and value in an Item with a GET VarState, runs validate, and asserts that the
 * returned boolean matches the result stored in the ValidationResult. Every test calls init before
 * addBean or validate. The script check runs on every url, including those with no bean.
 */
package com.cydetia.valuevalidation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.valuevalidation.annotation.ValidField;
import com.cydetia.valuevalidation.annotation.ValidatorClasses;
import com.cydetia.valuevalidation.objects.Item;
import com.cydetia.valuevalidation.objects.ValidationResult;
import com.cydetia.valuevalidation.objects.VarState;
import com.cydetia.valuevalidation.objects.Variable;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules of the value validation engine: the script check, the rules of annotated beans found from the url up,
 * and the validators they name.
 */
class FiltersValidateTest {

    /** a bean whose setters name the rules of their parameters */
    public static class Parms {
        /**
         * cls names one validator; the test shows upper-case TRUE passing, so the boolean check
         * ignores case.
         */
        @ValidField(cls = ValidatorClasses.BooleanValidator)
        public void setIs508(String s) {
        }

        @ValidField(clss = {ValidatorClasses.MasterFileNameVadidator, ValidatorClasses.IBFSPathEncodedValidator})
        public void setMaster(String s) {
        }

        /**
         * A value with quotes and a space, which are outside the Base64 alphabet, still passes
         * here, so a value need not satisfy every listed class.
         */
        @ValidField(clss = {ValidatorClasses.JsonValidator, ValidatorClasses.Base64Validator})
        public void setStartUpConditions(String s) {
        }

        /**
         * With ignoreCase, "Bar:Stacked;pie" passes although the class lists only lower case; a
         * space is not in the class, so "bar pie" fails.
         */
        @ValidField(regex = "[a-z0-9_.:;]*", ignoreCase = true)
        public void setVisTypes(String s) {
        }

        /**
         * values names the class and methodName its static method that returns the allowed set;
         * ignoreCase lets "Chart" match "chart".
         */
        @ValidField(values = Parms.class, methodName = "tools", ignoreCase = true)
        public void setTool(String s) {
        }

        public static Set<String> tools() {
            return Set.of("chart", "report");
        }
    }

    /**
     * "/ibi_apps" is the context path of the VarState; the assert keeps the two ways of reading
     * the outcome in agreement on every call.
     */
    private static ValidationResult check(Validate validate, String url, String name, String value) {
        ValidationResult result = new ValidationResult(new Item(name, value,
                new VarState(url, "/ibi_apps", Variable.Methods.GET, VarState.CSRFState.NotTested)));
        boolean passed = validate.validate(result);
        assertEquals(passed, result.getResult() == ValidationResult.Result.Passed);
        return result;
    }

    private static boolean passes(Validate validate, String url, String name, String value) {
        return check(validate, url, name, value).getResult() == ValidationResult.Result.Passed;
    }

    @Test
    void valuesPassTheRulesOfTheirUrl() throws Exception {
        Validate validate = new Validate();
        validate.init();
        validate.addBean("/tool", Parms.class.getName());

        assertTrue(passes(validate, "/tool", "is508", "TRUE"));
        // The rules of /tool also apply to urls below it, such as "/tool/sub/page".
        assertTrue(passes(validate, "/tool/sub/page", "is508", "false"));
        ValidationResult bad = check(validate, "/tool", "is508", "maybe");
        assertEquals("BooleanValidator: must be true or false", bad.simpleReason());
        // On a url with no registered bean the boolean rule does not apply, so "maybe" passes.
        assertTrue(passes(validate, "/other", "is508", "maybe"));
        // An empty value passes the boolean rule.
        assertTrue(passes(validate, "/tool", "is508", ""));

        assertTrue(passes(validate, "/tool", "master", "baseapp/car"));
        assertTrue(passes(validate, "/tool", "master", "IBFS%3A%2FEDA%2FEDASERVE%2Fbaseapp%2Fcar.mas"));
        // An IBFS path that climbs with .. fails the path rules.
        assertFalse(passes(validate, "/tool", "master", "IBFS:/WFC/../../etc/passwd"));
        assertTrue(passes(validate, "/tool", "startUpConditions", "\"a\": 1"));
        assertTrue(passes(validate, "/tool", "startUpConditions", "eyJhIjoxfQ=="));
        assertFalse(passes(validate, "/tool", "startUpConditions", "{a: ~"));
        assertTrue(passes(validate, "/tool", "visTypes", "Bar:Stacked;pie"));
        assertFalse(passes(validate, "/tool", "visTypes", "bar pie"));
        assertTrue(passes(validate, "/tool", "tool", "Chart"));
        assertFalse(passes(validate, "/tool", "tool", "texteditor"));
    }

    @Test
    void noNameOrValueHoldsScript() throws Exception {
        Validate validate = new Validate();
        validate.init();
        // A lone "<" followed by a space, and a word containing "on" with no tag around it, both
        // pass the script check.
        assertTrue(passes(validate, "/a", "text", "1 < 2 and onion = 3"));
        assertTrue(passes(validate, "/a", "", ""));
        for (String s : new String[] {"<SCRIPT src=x>", "javascript:alert(1)", "<img src=x onerror=alert(1)>",
            "< iframe src=x>"}) {
            ValidationResult r = check(validate, "/a", "text", s);
            assertEquals("ScriptValidator", r.getFailedValidator().getName(), s);
        }
        // The parameter name is checked as well as the value.
        assertFalse(passes(validate, "/a", "<script>", "1"));
        // A value that passes has no reason, so simpleReason is null.
        assertNull(check(validate, "/a", "b", "c").simpleReason());
    }
}
