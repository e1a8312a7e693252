// Stand-in for com.crashlytics.android.answers.PurchaseEvent (Fabric).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
    private BigDecimal itemPrice;
    private Currency currency;
    private boolean success;

    public PurchaseEvent putItemPrice(BigDecimal price) { itemPrice = price; return this; }
    public PurchaseEvent putCurrency(Currency c) { currency = c; return this; }
    public PurchaseEvent putSuccess(boolean s) { success = s; return this; }

    @Override
    public String toString() { return "PurchaseEvent " + itemPrice + " " + currency + " success=" + success; }
}
