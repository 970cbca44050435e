package ru.rustore.sdk.pay.internal.purchase.subscription.domain;

/**
 * Describes a subscription period as a count of days, months or years, each unit a separate final
 * class implementing getCount. Equality needs both the same class and the same count, so Day(1)
 * and Month(1) are unequal even though getCount returns 1 for both. Code that needs the unit must
 * test the concrete type, because the interface exposes only the number.
 */
public interface SubscriptionPeriod {
    /**
     * The count is in the implementing class's unit; no range is checked, so zero or a negative
     * number is stored as given.
     */
    int getCount();

    public static final class Day implements SubscriptionPeriod {
        public final int count;

        public Day(int count) {
            this.count = count;
        }

        @Override
        public final int getCount() {
            return this.count;
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // A different period class with the same count is not equal, e.g. Month(3) never
            // equals Day(3).
            if (!(other instanceof Day)) {
                return false;
            }
            Day day = (Day) other;
            return this.count == day.count;
        }

        public final int hashCode() {
            // The hash comes from the count alone, so Day(3), Month(3) and Year(3) share a hash
            // and are told apart only by equals.
            return Integer.hashCode(this.count);
        }

        public final String toString() {
            // Produces text such as "Day(count=7)".
            return "Day(count=" + this.count + ")";
        }
    }

    public static final class Month implements SubscriptionPeriod {
        public final int count;

        public Month(int count) {
            this.count = count;
        }

        @Override
        public final int getCount() {
            return this.count;
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Month)) {
                return false;
            }
            Month month = (Month) other;
            return this.count == month.count;
        }

        public final int hashCode() {
            return Integer.hashCode(this.count);
        }

        public final String toString() {
            return "Month(count=" + this.count + ")";
        }
    }

    public static final class Year implements SubscriptionPeriod {
        public final int count;

        public Year(int count) {
            this.count = count;
        }

        @Override
        public final int getCount() {
            return this.count;
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Year)) {
                return false;
            }
            Year year = (Year) other;
            return this.count == year.count;
        }

        public final int hashCode() {
            return Integer.hashCode(this.count);
        }

        public final String toString() {
            return "Year(count=" + this.count + ")";
        }
    }
}
