/*
 * Checks that SubscriptionPeriod values are equal only when unit and count both match, so thirty
 * days differs from one month, and that a StrokeColorTextWatcher with a null layout takes an edit.
 */
package ru.rustore.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import ru.rustore.sdk.pay.internal.presentation.ui.receipt.StrokeColorTextWatcher;
import ru.rustore.sdk.pay.internal.purchase.subscription.domain.SubscriptionPeriod;

public class ValueRulesTest {
    @Test
    public void periodsEqualOnlyInTheSameUnit() {
        assertNotEquals(new SubscriptionPeriod.Day(30), new SubscriptionPeriod.Month(1));
        assertNotEquals(new SubscriptionPeriod.Month(1), new SubscriptionPeriod.Year(1));
        assertEquals(new SubscriptionPeriod.Year(2), new SubscriptionPeriod.Year(2));
        assertNotEquals(new SubscriptionPeriod.Day(1), new SubscriptionPeriod.Day(2));
    }

    @Test
    public void watcherWithoutLayoutIgnoresEdits() {
        // The test passes as long as no exception escapes this call.
        new StrokeColorTextWatcher(null, 0xFF0000FF).onTextChanged("a", 0, 0, 1);
    }
}
