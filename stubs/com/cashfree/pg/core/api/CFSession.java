// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: an
// order's payment session.
package com.cashfree.pg.core.api;

public final class CFSession {
    public enum Environment { SANDBOX, PRODUCTION }

    private final String orderId;

    private CFSession(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public static final class CFSessionBuilder {
        private String orderId;

        public CFSessionBuilder setEnvironment(Environment environment) { return this; }
        public CFSessionBuilder setOrderId(String orderId) { this.orderId = orderId; return this; }
        public CFSessionBuilder setPaymentSessionID(String session) { return this; }
        public CFSession build() { return new CFSession(orderId); }
    }
}
