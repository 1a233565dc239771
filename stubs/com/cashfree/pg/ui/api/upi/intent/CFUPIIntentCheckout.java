// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: the
// UPI apps offered, which the stand-in has none of.
package com.cashfree.pg.ui.api.upi.intent;

public final class CFUPIIntentCheckout {
    public static final class CFUPIIntentBuilder {
        public CFUPIIntentCheckout build() { return new CFUPIIntentCheckout(); }
    }
}
