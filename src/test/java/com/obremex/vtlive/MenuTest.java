package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Year;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends RiderTestBase {

    // About shows the year and version; Privacy policy opens its page
    @Test
    public void aboutAndPrivacyPolicy() {
        start();
        clickMenu(R.id.action_about);
        String about = ShadowToast.getTextOfLatestToast();
        // Year.now() keeps the check true in any year, while the version is matched literally.
        assertTrue(about, about.contains("© " + Year.now()) && about.contains("v 1.10.9"));
        clickMenu(R.id.privacy_policy);
        assertEquals("https://docs.example/metro_vancouver_transit_live",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Remove ads stays unpaid; only a bought (not pending) purchase hides the ad and the item, also on the next start
    @Test
    public void purchaseRemovesAds() throws Exception {
        start();
        View ad = activity.findViewById(R.id.adView);
        clickMenu(R.id.action_update);
        // Before any purchase arrives, Remove ads only reports the transaction as not completed.
        assertEquals("Transaction not completed!", ShadowToast.getTextOfLatestToast());
        // 4 is pending, so the ad has to stay.
        buy(4);
        assertEquals(View.VISIBLE, ad.getVisibility());
        buy(0);
        assertEquals(View.GONE, ad.getVisibility());
        // The menu is rebuilt only after invalidation, so the item's visibility is read after it.
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_update).isVisible());
        // A new activity still hides the ad, so the purchase outlives the one it was made in.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    // The store reports a purchase of premium in this state (0 bought, 4 pending)
    private void buy(int state) throws Exception {
        // Purchase parses this JSON; productId, purchaseToken and purchaseState are all the test
        // sets, and the signature is empty.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t\",\"purchaseState\":" + state + "}", "")));
        idle();
    }
}
