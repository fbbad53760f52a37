package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.util.regex.Pattern;

/**
 * Every name and value must pass this one: no script tag, script url, frame or event handler attribute.
 */
public class ScriptValidator extends Validator {

    /**
     * (?is) ignores case and lets . span lines. find() searches anywhere, so "x<SCRIPT" and
     * "javascript :" both fail.
     */
    private static final Pattern script = Pattern.compile(
            "(?is)<\\s*/?\\s*(script|iframe|frame|object|embed)\\b|(java|vb)script\\s*:|<[a-z][^>]*\\son[a-z]+\\s*=");

    @Override
    public boolean validate(Item item) {
        // The name is checked as well, so a parameter name holding a tag fails too.
        return !isScript(item.getName()) && !isScript(item.getValue());
    }

    private static boolean isScript(String s) {
        return s != null && script.matcher(s).find();
    }

    @Override
    public String getDescription() {
        return "must hold no script";
    }
}
