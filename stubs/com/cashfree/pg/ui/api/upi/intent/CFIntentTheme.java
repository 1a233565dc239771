// Stand-in for the Cashfree payment SDK, which is not served and is a payment service: UPI
// checkout's colours, which the stand-in shows nowhere.
package com.cashfree.pg.ui.api.upi.intent;

public final class CFIntentTheme {
    public static final class CFIntentThemeBuilder {
        public CFIntentThemeBuilder setPrimaryTextColor(String color) { return this; }
        public CFIntentThemeBuilder setBackgroundColor(String color) { return this; }
        public CFIntentTheme build() { return new CFIntentTheme(); }
    }
}
