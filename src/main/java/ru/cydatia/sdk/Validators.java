package ru.cydatia.sdk;

class Validators {

    public static StringValidator acceptAll() {
        return (k) -> true;
    }

    /**
     * Accepts only values that parse as an int greater than zero. Values beyond int range fail
     * even though a long parse follows, so "3000000000" is rejected.
     */
    public static StringValidator positiveLongValidator() {
        return (k) -> isNonNegativeInt(k) && Long.parseLong(k) > 0;
    }

    private static boolean isNonNegativeInt(String k) {
        try {
            return Integer.parseInt(k) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNonNegativeDouble(String k) {
        try {
            return Double.parseDouble(k) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static StringValidator toggleValidator() {
        // The match is exact and case-sensitive. A null input throws.
        return (k) -> k.equals("enabled") || k.equals("disabled");
    }

    public static StringValidator nonNegativeDoubleValidator() {
        return Validators::isNonNegativeDouble;
    }
}
