// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: how
// checkout ends.
package com.cashfree.pg.core.api.callback;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

public interface CFCheckoutResponseCallback {
    void onPaymentVerify(String orderId);

    void onPaymentFailure(CFErrorResponse response, String orderId);
}
