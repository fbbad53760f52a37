package com.cydetia.valuevalidation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the setter of a request parameter with the rule its value must pass; the parameter is named after the setter
 * (<tt>setItem</tt> takes <tt>item</tt>). The value passes if it passes one of the rules given:
 * <ul>
 * <li><tt>cls</tt>, <tt>clss</tt>: validators</li>
 * <li><tt>regex</tt>: a regular expression the whole value matches</li>
 * <li><tt>values</tt> and <tt>methodName</tt>: a static method of that class returning the allowed values as a
 * <tt>Set&lt;String&gt;</tt></li>
 * </ul>
 * <tt>ignoreCase</tt> applies to regex and values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidField {

    /**
     * Each default stands for a rule not given: None yields no validator, an empty clss adds none,
     * and Void.class with an empty methodName names no values method.
     */
    ValidatorClasses cls() default ValidatorClasses.None;

    ValidatorClasses[] clss() default {};

    String regex() default "";

    Class<?> values() default Void.class;

    String methodName() default "";

    boolean ignoreCase() default false;
}
