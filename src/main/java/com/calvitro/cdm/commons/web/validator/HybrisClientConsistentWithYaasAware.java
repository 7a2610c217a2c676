/*
 * Bean Validation constraint for String fields and parameters, checked by its nested validator
 * against a single regular expression.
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
 * A client name as YaaSAware takes it, "organization.service"; null passes.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HybrisClientConsistentWithYaasAware.Validator.class)
public @interface HybrisClientConsistentWithYaasAware {
    // Two parts separated by a dot. The first is 3 to 16 characters of lowercase letters, digits
    // and '-', starting with a letter and not ending with '-'; the second is 2 to 24 such
    // characters. E.g. "abc.de" passes and "ab.cd" fails.
    String PATTERN = "^[a-z][a-z0-9-]{1,14}[a-z0-9][.][a-z][a-z0-9-]{0,22}[a-z0-9]$";

    String message() default "Client must match pattern: " + PATTERN;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<HybrisClientConsistentWithYaasAware, String> {

        private static final Pattern CLIENT = Pattern.compile(PATTERN);

        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context) {
            return value == null || CLIENT.matcher(value).matches();
        }
    }
}
