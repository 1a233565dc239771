// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: web
// checkout of a session.
package com.cashfree.pg.core.api.webcheckout;

import com.cashfree.pg.core.api.CFPayment;
import com.cashfree.pg.core.api.CFSession;

public final class CFWebCheckoutPayment extends CFPayment {
    private CFWebCheckoutPayment(CFSession session) {
        super(session);
    }

    public static final class CFWebCheckoutPaymentBuilder {
        private CFSession session;

        public CFWebCheckoutPaymentBuilder setSession(CFSession session) { this.session = session; return this; }
        public CFWebCheckoutPaymentBuilder setCFWebCheckoutUITheme(CFWebCheckoutTheme theme) { return this; }
        public CFWebCheckoutPayment build() { return new CFWebCheckoutPayment(session); }
    }
}
