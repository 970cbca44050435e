package ru.rustore.unitysdk.core;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int default_open_error = 2131951775;

        private string() {
        }
    }
}
