/*
 * Class-level Bean Validation constraint that rejects a PathClientAware object when its client
 * value from the path and the one from the header are both present but differ. The validation
 * provider calls the nested Validator for each annotated object, and that validator keeps no state
 * from the annotation.
 */
package com.calvitro.cdm.commons.web.validator;

import com.calvitro.cdm.commons.web.models.PathClientAware;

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
@Constraint(validatedBy = ClientHeaderConsistentWithPath.Validator.class)
public @interface ClientHeaderConsistentWithPath {
    String message() default "hybris-client header must match path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ClientHeaderConsistentWithPath, PathClientAware> {

        @Override
        public void initialize(final ClientHeaderConsistentWithPath clientHeaderConsistentWithPath) {
        }

        @Override
        public boolean isValid(final PathClientAware pathClientAware, final ConstraintValidatorContext constraintValidatorContext) {
            // A null on either side passes, so only two present, unequal values fail: path "c1"
            // with no header is valid, path "c1" with header "c2" is not.
            return pathClientAware.getPathClient() == null || pathClientAware.getHeaderClient() == null || pathClientAware.getPathClient().equals(pathClientAware.getHeaderClient());
        }
    }
}
