// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: web
// checkout's colours, which the stand-in shows nowhere.
package com.cashfree.pg.core.api.webcheckout;

public final class CFWebCheckoutTheme {
    public static final class CFWebCheckoutThemeBuilder {
        public CFWebCheckoutThemeBuilder setNavigationBarBackgroundColor(String color) { return this; }
        public CFWebCheckoutThemeBuilder setNavigationBarTextColor(String color) { return this; }
        public CFWebCheckoutTheme build() { return new CFWebCheckoutTheme(); }
    }
}
