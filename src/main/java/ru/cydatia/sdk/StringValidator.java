package ru.cydatia.sdk;

/**
 * Checks one string value.
 */
interface StringValidator {
    /**
     * Each implementation decides what a null value gives; this contract does not say.
     */
    boolean isValid(String value);
}
