// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: a
// checkout of one session.
package com.cashfree.pg.core.api;

public abstract class CFPayment {
    private final CFSession session;

    protected CFPayment(CFSession session) {
        this.session = session;
    }

    public CFSession getSession() {
        return session;
    }
}
