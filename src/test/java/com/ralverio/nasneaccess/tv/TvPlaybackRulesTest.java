/*
 * Two Robolectric tests of what TV playback depends on. The first changes the purchases that
 * BillingStandIn holds and checks that TvBillingCache's isPurchased follows them. It polls through
 * JobSupport.await, because the cache's answer can arrive after the calls that change it. The
 * second builds a SecurityCheck over the app context and changes global settings between calls to
 * see how the chain check's result moves.
 */
package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.common.BillingServiceManager;

import jp.co.prirolix.security.check.CheckResult;
import jp.co.prirolix.security.check.SecurityCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import standins.BillingStandIn;

/**
 * Rules TV playback rests on: the purchase states (TvBillingCache over the store stand-in) and the
 * security check's results for what the host shows. (The seek map: TvSeekMapRulesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlaybackRulesTest {

    @Test
    public void purchaseStatesFollowTheStore() throws Exception {
        JobSupport.startStandIns();
        BillingStandIn.clearPurchases();
        BillingServiceManager.createInstance(JobSupport.app());
        TvBillingCache cache = TvBillingCache.getInstance();
        // Both flags must hold before the purchase checks below mean anything, and await polls
        // because they are not guaranteed to be set when createInstance returns.
        assertTrue(JobSupport.await(() -> cache.isEnabled() && cache.isSupported()));
        assertTrue(JobSupport.await(() -> !cache.isPurchased()));

        // Asking to buy leads to the store's screen only; nothing is owned by that alone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BillingServiceManager.getInstance().purchase(activity, 9));
        // tryUpdate returning true shows that a refresh ran, so the false that follows is the
        // store's current answer and not an old value.
        assertTrue(cache.tryUpdate());
        assertFalse(cache.isPurchased());

        // A purchase on the store's side is seen by the cache, and so is its end.
        BillingStandIn.recordPurchase("com.ralverio.nasneaccess.dlf");
        assertTrue(JobSupport.await(cache::isPurchased));
        BillingStandIn.clearPurchases();
        assertTrue(JobSupport.await(() -> !cache.isPurchased()));
        // Another product is not this one.
        BillingStandIn.recordPurchase("some.other.product");
        // Same pattern as above: a refresh ran, and a product id other than the one recorded
        // earlier leaves the cache unpurchased.
        assertTrue(cache.tryUpdate());
        assertFalse(cache.isPurchased());
    }

    @Test
    public void securityCheckReportsWhatTheHostShows() throws Exception {
        JobSupport.startStandIns();
        ContentResolver settings = JobSupport.app().getContentResolver();
        SecurityCheck check = new SecurityCheck(JobSupport.app());
        check.initialize();

        // With nothing set in settings, all three checks give status 1 and detail 4096; the later
        // cases change only the chain check's result.
        assertResult(1, 4096, check.checkSound());
        assertResult(1, 4096, check.fallbackResult());
        assertResult(1, 4096, check.checkChain());

        // USB debugging on: the detail the play screen answers with its debugging message.
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 1);
        assertResult(2, 0x2101, check.checkChain());

        // Developer options on, debugging off.
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(settings, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertResult(2, 0x2100, check.checkChain());
    }

    /**
     * Compares status and detail as one "status/detail" string, so a failure shows both values at
     * once; details are ints, so 0x2101 prints in decimal as 2/8449.
     */
    private static void assertResult(int status, int detail, CheckResult result) {
        assertEquals(status + "/" + detail, result.getStatus() + "/" + result.getDetail());
    }
}
