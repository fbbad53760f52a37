/*
 * Loads per-url parameter rules from a text resource into a two-level map and checks request items
 * against them. init clears and refills the map from rule lines and @bean lines; both paths build
 * their Variable objects through getVariable. validate first runs the script check on the name and
 * value, then finds the rule with findVariable, which walks up the url path and finally tries "*",
 * and passes the item if any of the rule's validators passes, recording each passing validator in
 * the result. Until init has run the map is empty, so validate applies only the script check.
 */
package com.cydetia.valuevalidation;

import com.cydetia.valuevalidation.annotation.ValidField;
import com.cydetia.valuevalidation.annotation.ValidatorClasses;
import com.cydetia.valuevalidation.objects.Item;
import com.cydetia.valuevalidation.objects.ValidationResult;
import com.cydetia.valuevalidation.objects.Variable;
import com.cydetia.valuevalidation.validators.RegexValidator;
import com.cydetia.valuevalidation.validators.ScriptValidator;
import com.cydetia.valuevalidation.validators.Validator;
import com.cydetia.valuevalidation.validators.ValuesValidator;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The value validation engine. Every parameter name and value must pass the {@link ScriptValidator}; a parameter that
 * has a rule at the url (or at a url above it, or at <tt>*</tt>) must also pass one of the rule's validators. An
 * empty value passes a rule.
 * <p>
 * The rules come from <tt>valuevalidation_rules.txt</tt> beside this class, one a line:
 * <ul>
 * <li><tt>&lt;url&gt; &lt;parameter&gt; &lt;validator&gt;[,&lt;validator&gt;...]</tt>, a validator being one of
 * {@link ValidatorClasses} or <tt>regex:&lt;pattern&gt;</tt></li>
 * <li><tt>&lt;url&gt; @bean &lt;class&gt;</tt>: the {@link ValidField} setters of the class give the rules</li>
 * </ul>
 */
public class Validate implements ValidateInterface {

    private static final Log logger = LogFactory.getLog(Validate.class);

    /**
     * A relative name, so getResourceAsStream looks for it in this class's package.
     */
    static final String Rules = "valuevalidation_rules.txt";

    /**
     * Key of the rules that apply at every url; findVariable tries it last.
     */
    private static final String AnyUrl = "*";

    /**
     * Runs before any rule on every item, against both the name and the value.
     */
    private final Validator scriptValidator = new ScriptValidator();

    /** url -> parameter name -> rule */
    private final Map<String, Map<String, Variable>> rules = new HashMap<String, Map<String, Variable>>();

    public Validate() {
    }

    /**
     * Loads the rules.
     *
     * @throws IOException if the rules can't be read
     */
    public void init() throws IOException {
        // Clearing first lets init be called again without keeping the rules of an earlier load.
        rules.clear();
        try (InputStream in = Validate.class.getResourceAsStream(Rules)) {
            if (in == null) {
                throw new IOException("can't find " + Rules);
            }
            // Reads the whole resource as UTF-8 and splits it on LF or CRLF.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // A limit of 3 keeps the validator list whole: "/run name
                // BooleanValidator,regex:x" gives "/run", "name" and "BooleanValidator,regex:x".
                String[] parts = line.split("\\s+", 3);
                if (parts.length < 3) {
                    logger.error("value validation rule ignored: " + line);
                } else if (parts[1].equals("@bean")) {
                    addBean(parts[0], parts[2]);
                } else {
                    // getVariable returns the rule already made for this url and parameter, so
                    // repeated lines add validators to the same rule.
                    Variable variable = getVariable(parts[0], parts[1]);
                    for (String name : parts[2].split(",")) {
                        // "regex:" is 6 characters long, and the pattern is case sensitive; any
                        // other name is trimmed and looked up with valueOf, which throws
                        // IllegalArgumentException for an unknown name and stops init.
                        variable.addValidator(name.startsWith("regex:") ? new RegexValidator(name.substring(6), false)
                                : ValidatorClasses.valueOf(name.trim()).newValidator());
                    }
                }
            }
        }
    }

    /**
     * Creates the url's map and the Variable only when they are absent.
     */
    private Variable getVariable(String url, String name) {
        Map<String, Variable> vars = rules.computeIfAbsent(url, k -> new HashMap<String, Variable>());
        return vars.computeIfAbsent(name, k -> new Variable(url, name));
    }

    /**
     * Every public method, inherited ones included, that has ValidField and a name starting with
     * "set" becomes a rule, named as in setItemName giving itemName.
     */
    void addBean(String url, String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.error("value validation rules of " + className + " not loaded: " + e);
            return;
        }
        for (Method method : cls.getMethods()) {
            ValidField field = method.getAnnotation(ValidField.class);
            if (field == null || !method.getName().startsWith("set")) {
                continue;
            }
            Variable variable = getVariable(url, Introspector.decapitalize(method.getName().substring(3)));
            // cls defaults to None, whose newValidator gives null; addValidator drops it.
            addValidator(variable, field.cls().newValidator());
            for (ValidatorClasses vc : field.clss()) {
                addValidator(variable, vc.newValidator());
            }
            if (field.regex().length() > 0) {
                variable.addValidator(new RegexValidator(field.regex(), field.ignoreCase()));
            }
            // Both values and methodName are needed; the static no-argument method is called with
            // a null receiver.
            if (field.values() != Void.class && field.methodName().length() > 0) {
                try {
                    @SuppressWarnings("unchecked")
                    Set<String> values = (Set<String>) field.values().getMethod(field.methodName()).invoke(null);
                    variable.addValidator(new ValuesValidator(values, field.ignoreCase()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    logger.error("values of " + variable.getName() + " not loaded: " + e);
                }
            }
            rules.computeIfAbsent(url, k -> new HashMap<String, Variable>()).put(variable.getName(), variable);
        }
    }

    private static void addValidator(Variable variable, Validator validator) {
        if (validator != null) {
            variable.addValidator(validator);
        }
    }

    /**
     * @param url the url after the context path
     * @param name the parameter name
     * @return the rule of the parameter at the url, at the nearest url above it, or at any url; null if none
     */
    Variable findVariable(String url, String name) {
        // A null url is searched as "".
        String u = url == null ? "" : url;
        for (;;) {
            Map<String, Variable> vars = rules.get(u);
            if (vars != null && vars.containsKey(name)) {
                return vars.get(name);
            }
            // "/a/b/run" is tried as "/a/b/run", "/a/b", "/a" and then ""; "" has no '/', which
            // ends the loop.
            int i = u.lastIndexOf('/');
            if (i < 0) {
                break;
            }
            u = u.substring(0, i);
        }
        // When no url on the path has the parameter, the "*" rules decide.
        Map<String, Variable> vars = rules.get(AnyUrl);
        return vars == null ? null : vars.get(name);
    }

    @Override
    public boolean validate(ValidationResult validationResult) {
        Item item = validationResult.getItem();
        // A script failure returns at once, with ScriptValidator as the failed validator; no rule
        // is looked up.
        if (!scriptValidator.validate(item)) {
            return fail(validationResult, scriptValidator);
        }
        validationResult.getPassedValidators().add(scriptValidator);
        Variable variable = findVariable(item.getUrl(), item.getName());
        // A null or empty value, no rule, or a rule with no validators passes once the script
        // check has passed.
        if (variable != null && item.getValue() != null && item.getValue().length() > 0
                && !variable.getValidators().isEmpty()) {
            boolean passed = false;
            // Every validator runs, without stopping at the first pass, so each one that passes is
            // recorded.
            for (Validator validator : variable.getValidators()) {
                if (validator.validate(item)) {
                    validationResult.getPassedValidators().add(validator);
                    passed = true;
                }
            }
            if (!passed) {
                // When none passes, the rule's first validator is reported: with
                // BooleanValidator,regex:x and the value "maybe", BooleanValidator.
                return fail(validationResult, variable.getValidators().get(0));
            }
        }
        validationResult.setResult(ValidationResult.Result.Passed);
        return true;
    }

    /**
     * Records the validator and the Failed result, then gives the false that validate returns.
     */
    private static boolean fail(ValidationResult validationResult, Validator validator) {
        validationResult.setFailedValidator(validator);
        validationResult.setResult(ValidationResult.Result.Failed);
        return false;
    }
}
