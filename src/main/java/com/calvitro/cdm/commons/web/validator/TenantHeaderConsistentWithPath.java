/*
 * Class-level Bean Validation constraint that rejects a PathTenantAware object when its tenant
 * value from the path and the one from the header are both present but differ. The validation
 * provider calls the nested Validator for each annotated object, and that validator keeps no state
 * from the annotation.
 */
package com.calvitro.cdm.commons.web.validator;

import com.calvitro.cdm.commons.web.models.PathTenantAware;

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
@Constraint(validatedBy = TenantHeaderConsistentWithPath.Validator.class)
public @interface TenantHeaderConsistentWithPath {
    String message() default "hybris-tenant header must match path.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<TenantHeaderConsistentWithPath, PathTenantAware> {

        @Override
        public void initialize(final TenantHeaderConsistentWithPath tenantHeaderConsistentWithPath) {
        }

        @Override
        public boolean isValid(final PathTenantAware pathTenantAware, final ConstraintValidatorContext constraintValidatorContext) {
            // A null on either side passes, so only two present, unequal values fail: path "t1"
            // with no header is valid, path "t1" with header "t2" is not.
            return pathTenantAware.getPathTenant() == null || pathTenantAware.getHeaderTenant() == null
                    || pathTenantAware.getPathTenant().equals(pathTenantAware.getHeaderTenant());
        }
    }
}
