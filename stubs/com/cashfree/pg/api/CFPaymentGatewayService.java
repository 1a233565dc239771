// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: checkout
// always answers unpaid, through onPaymentFailure with an error and the order id.
package com.cashfree.pg.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.core.api.CFPayment;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

public final class CFPaymentGatewayService {
    private static final CFPaymentGatewayService instance = new CFPaymentGatewayService();
    private CFCheckoutResponseCallback callback;

    public static CFPaymentGatewayService getInstance() {
        return instance;
    }

    public void setCheckoutCallback(CFCheckoutResponseCallback callback) {
        this.callback = callback;
    }

    public void doPayment(Context context, CFPayment payment) {
        CFCheckoutResponseCallback to = callback;
        String order = payment.getSession().getOrderId();
        new Handler(Looper.getMainLooper()).post(() -> to.onPaymentFailure(new CFErrorResponse("Payments are not available in this build."), order));
    }
}
