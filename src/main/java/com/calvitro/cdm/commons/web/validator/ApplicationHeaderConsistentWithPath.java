/*
 * Class-level Bean Validation constraint that rejects a PathAppAware object when its application
 * value from the path and the one from the header are both present but differ. The validation
 * provider calls the nested Validator for each annotated object, and that validator needs no setup
 * from the annotation.
 */
package com.calvitro.cdm.commons.web.validator;

import com.calvitro.cdm.commons.web.models.PathAppAware;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ApplicationHeaderConsistentWithPath.Validator.class)
public @interface ApplicationHeaderConsistentWithPath {
    String message() default "hybris-app header must match path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ApplicationHeaderConsistentWithPath, PathAppAware> {

        @Override
        public void initialize(final ApplicationHeaderConsistentWithPath applicationHeaderConsistentWithPath) {
        }

        @Override
        public boolean isValid(final PathAppAware pathAppAware, final ConstraintValidatorContext constraintValidatorContext) {
            // A null on either side passes, so only two present, unequal values fail: path "a"
            // with no header is valid, path "a" with header "b" is not.
            return pathAppAware.getPathApp() == null || pathAppAware.getHeaderApp() == null || pathAppAware.getPathApp().equals(pathAppAware.getHeaderApp());
        }
    }
}
