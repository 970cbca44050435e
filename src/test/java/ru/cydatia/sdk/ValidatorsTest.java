/*
 * Checks three Validators factories on edge inputs: the positive-long validator rejects zero,
 * 3000000000 and words; the toggle validator takes only the exact lower-case words enabled and
 * disabled; the non-negative-double validator takes fractions but rejects negatives and text.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorsTest {
    @Test
    public void eachValidatorAcceptsOnlyItsValues() {
        StringValidator positive = Validators.positiveLongValidator();
        assertTrue(positive.isValid("42"));
        assertFalse(positive.isValid("0"));
        assertFalse(positive.isValid("3000000000"));
        assertFalse(positive.isValid("ten"));

        StringValidator toggle = Validators.toggleValidator();
        assertTrue(toggle.isValid("enabled"));
        assertTrue(toggle.isValid("disabled"));
        assertFalse(toggle.isValid("Enabled"));

        StringValidator nonNegative = Validators.nonNegativeDoubleValidator();
        assertTrue(nonNegative.isValid("0.5"));
        assertFalse(nonNegative.isValid("-0.5"));
        assertFalse(nonNegative.isValid("x"));
    }
}
