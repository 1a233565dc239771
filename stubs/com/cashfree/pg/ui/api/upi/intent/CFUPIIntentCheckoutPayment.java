// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: UPI
// checkout of a session.
package com.cashfree.pg.ui.api.upi.intent;

import com.cashfree.pg.core.api.CFPayment;
import com.cashfree.pg.core.api.CFSession;

public final class CFUPIIntentCheckoutPayment extends CFPayment {
    private CFUPIIntentCheckoutPayment(CFSession session) {
        super(session);
    }

    public static final class CFUPIIntentPaymentBuilder {
        private CFSession session;

        public CFUPIIntentPaymentBuilder setSession(CFSession session) { this.session = session; return this; }
        public CFUPIIntentPaymentBuilder setCfUPIIntentCheckout(CFUPIIntentCheckout checkout) { return this; }
        public CFUPIIntentPaymentBuilder setCfIntentTheme(CFIntentTheme theme) { return this; }
        public CFUPIIntentCheckoutPayment build() { return new CFUPIIntentCheckoutPayment(session); }
    }
}
