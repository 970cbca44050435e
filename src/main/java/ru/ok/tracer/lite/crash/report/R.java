package ru.ok.tracer.lite.crash.report;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int rootca_ssl_rsa2022 = 2131886100;
        public static final int ru_ok_tracer_keep = 2131886101;

        private raw() {
        }
    }
}
