package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.util.regex.Pattern;

/**
 * The value must be a master file name, possibly after its application folders (<tt>app/sub/name</tt>), with or
 * without <tt>.mas</tt>.
 */
public class MasterFileNameVadidator extends Validator {

    /**
     * \w already covers letters, digits and '_'. Steps are joined by single slashes, so
     * "app/sub/name.mas" passes but "/name" and "a//b" fail.
     */
    private static final Pattern name = Pattern.compile("(?i)[\\w$#@-]+(/[\\w$#@-]+)*(\\.mas)?");

    @Override
    public boolean validate(Item item) {
        return item.getValue() != null && name.matcher(item.getValue()).matches();
    }

    @Override
    public String getDescription() {
        return "must be a master file name";
    }
}
