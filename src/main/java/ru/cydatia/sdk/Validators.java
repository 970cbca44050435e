package ru.cydatia.sdk;

/**
 * Factories for StringValidator lambdas that check configuration values given as text; parse
 * failures return false instead of throwing.
 */
class Validators {

    public static StringValidator acceptAll() {
        return (value) -> true;
    }

    public static StringValidator positiveLongValidator() {
        // The int parse runs first, so "5" passes, "0" fails the positive check, and "3000000000"
        // fails because it exceeds int range before the long comparison runs.
        return (value) -> isNonNegativeInt(value) && Long.parseLong(value) > 0;
    }

    private static boolean isNonNegativeInt(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNonNegativeDouble(String value) {
        try {
            return Double.parseDouble(value) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static StringValidator toggleValidator() {
        // Exact, case-sensitive match; a null value throws NullPointerException because equals is
        // called on it.
        return (value) -> value.equals("enabled") || value.equals("disabled");
    }

    public static StringValidator nonNegativeDoubleValidator() {
        return Validators::isNonNegativeDouble;
    }
}
