// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: why
// checkout failed.
package com.cashfree.pg.core.api.utils;

public final class CFErrorResponse {
    private final String message;

    public CFErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
