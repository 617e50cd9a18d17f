package kd.bos.mc.validate.service;

import kd.bos.mc.validate.validator.IValidator;

/**
 * Looks up the registered validator of a category.
 */
public class ValidatorHelper {

    private ValidatorHelper() {
    }

    /**
     * @throws RuntimeException when no validator is registered for the category
     */
    public static IValidator getValidator(String category) {
        return ValidatorFactory.getValidator(category);
    }
}
