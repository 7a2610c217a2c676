/*
 * Bean Validation constraint for String fields and parameters whose nested validator accepts only
 * the allowed characters.
 */
package com.calvitro.cdm.commons.web.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A String of letters, digits, '_' and '-' only; null passes.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NonSpecialCharacters.Validator.class)
public @interface NonSpecialCharacters {
    String message() default "must match pattern: [a-zA-Z0-9_-]*$";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<NonSpecialCharacters, String> {

        /**
         * Compiled once and shared; Pattern is immutable and can be used across threads.
         */
        private static final Pattern ALLOWED = Pattern.compile("[a-zA-Z0-9_-]*");

        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context) {
            // matches() requires the whole value to fit, so "a-b_1" passes and "a b" fails; the
            // pattern's * lets the empty string pass too.
            return value == null || ALLOWED.matcher(value).matches();
        }
    }
}
