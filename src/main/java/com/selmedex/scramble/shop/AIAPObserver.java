/*
 * Receives in-app purchasing callbacks for the activity passed to the base observer. Item-data and
 * purchase responses both arrive here, and neither handler changes any state.
 */
package com.selmedex.scramble.shop;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.selmedex.scramble.BaseActivity;

public class AIAPObserver extends BasePurchasingObserver {

    public AIAPObserver(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

    }
}
