/*
 * Exercises the subscription upsell, and the gate in front of it, against a stub server. The first
 * test reads the product rows and checks the terms and privacy links and the empty-selection
 * toast. It then buys through the billing client twice: first with nothing recorded, when the flow
 * ends cancelled, then after recordPurchaseForTest, when a receipt reaches the server. The second
 * test shows a gated button opening the upsell until the server flags the user subscribed and the
 * user signs in again. Billing purchases live in a static map, so teardown clears it.
 */
package com.zenmerel.gthx.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.account.signin.SignInActivity;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private StubServer server;

    @Before
    public void setUp() { server = TestApp.startServer(); }

    @After
    public void tearDown() {
        // PURCHASES in BillingClient is static and outlives the test; a null SKU clears it, so a
        // recorded purchase never leaks into the next test.
        BillingClient.recordPurchaseForTest(null, null);
        server.stop();
    }

    @Test
    public void upsellListsProductsLinksTermsAndBuysThePickedRow() throws Exception {
        TestApp.signUp(server, "una", "secret123");
        Activity upsell = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), SubscriptionUpsellActivity.class));
        RecyclerView rows = upsell.findViewById(R.id.recyclerView);
        // Waits until both product rows are bound; the checks read the second row, index 1, which
        // is the yearly product.
        TestApp.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Yearly", ((TextView) rows.getChildAt(1).findViewById(R.id.productNameTextView)).getText().toString());
        assertEquals("$39.99 / year, All courses and journals, best value.", ((TextView) rows.getChildAt(1).findViewById(R.id.productInfoTextView)).getText().toString());
        assertTrue(((TextView) upsell.findViewById(R.id.disclaimerTextView)).getText().toString().startsWith("Payment is charged"));

        upsell.findViewById(R.id.tosTextView).performClick();
        assertEquals("https://www.app.example/#/terms", shadowOf(upsell).getNextStartedActivity().getDataString());
        upsell.findViewById(R.id.ppTextView).performClick();
        assertEquals("https://www.app.example/#/privacy", shadowOf(upsell).getNextStartedActivity().getDataString());

        upsell.findViewById(R.id.subscribeTextView).performClick();
        // Subscribing with no row picked only shows this toast.
        assertEquals("Please select a product.", ShadowToast.getTextOfLatestToast());

        // The billing stand-in ends an unpaid flow without a purchase: nothing is sent, the screen stays.
        rows.getChildAt(1).findViewById(R.id.rootLayout).performClick();
        upsell.findViewById(R.id.subscribeTextView).performClick();
        // launchBillingFlow posts its USER_CANCELED result to the main looper; idling runs that
        // callback before the server and the screen are checked.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (server) { assertTrue(server.receipts.isEmpty()); }
        assertFalse(upsell.isFinishing());

        // A purchase the store recorded for the picked row's product reaches the server as a receipt with that product.
        BillingClient.recordPurchaseForTest("gthx.sub.yearly", "play-token-1");
        // The yearly row is still picked and its SKU now matches the recorded purchase, so the
        // flow ends OK with that purchase.
        upsell.findViewById(R.id.subscribeTextView).performClick();
        TestApp.waitFor(upsell::isFinishing);
        synchronized (server) {
            assertEquals(1, server.receipts.size());
            JsonObject receipt = server.receipts.get(0);
            // The server gets the short product id, not the recorded SKU gthx.sub.yearly.
            assertEquals("yearly", receipt.get("product_id").getAsString());
            assertEquals("play-token-1", receipt.get("receipt").getAsString());
        }
        // Stored only: the stand-in cannot verify a receipt, so the gate stays closed.
        assertFalse(ProfileManager.INSTANCE.isTrialOrSubscribed());
    }

    @Test
    public void gatedTapOpensUpsellUntilTheServerMarksTheUserSubscribed() throws Exception {
        TestApp.signUp(server, "gus", "secret123");
        Activity main = TestApp.launch();
        main.findViewById(R.id.sendThxButton).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Only the server's flag changes here; the gate is checked again after a fresh sign-in and
        // the main screen that sign-in launches.
        server.setSubscribed("gus", true);
        Activity signIn = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.emailEditText)).setText("gus");
        ((EditText) signIn.findViewById(R.id.passwordEditText)).setText("secret123");
        signIn.findViewById(R.id.nextButton).performClick();
        TestApp.waitFor(signIn::isFinishing);
        main = TestApp.start(shadowOf(signIn).getNextStartedActivity());
        main.findViewById(R.id.sendThxButton).performClick();
        assertEquals(CreatorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
