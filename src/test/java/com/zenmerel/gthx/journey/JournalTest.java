package com.zenmerel.gthx.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.journal.JournalFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    private StubServer server;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "ben", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app as ben and opens the Journal tab (its tour already seen). */
    private MainActivity openJournal() throws Exception {
        MainActivity main = (MainActivity) TestApp.launch();
        SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_JOURNAL", false).commit();
        main.findViewById(R.id.menuJournalImageButton).performClick();
        JournalFragment journal = (JournalFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof JournalFragment).findFirst().get();
        list = journal.getView().findViewById(R.id.recyclerView);
        return main;
    }

    private View card(String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Journeys.row(list, i);
            if (((TextView) row.findViewById(R.id.nameTextView)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private void choose(View row, String option) {
        row.findViewById(R.id.journeyMoreButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(option));
    }

    @Test
    public void journalListsJourneysWithBadgesAndOpensThemOnlyWithTrial() throws Exception {
        String ann = Journeys.id(server, "ann");
        String clickId = Journeys.click(server, "ann", "ben", "image", "k/a.jpg", "", false, 0);
        server.setTrial("ben", true);
        Journeys.signIn("ben");
        MainActivity main = openJournal();
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        View card = card("ANN TESTER");
        assertEquals("1", ((TextView) card.findViewById(R.id.newCountTextView)).getText().toString());
        TextView tabBadge = main.findViewById(R.id.menuJournalTextView);
        TestApp.waitFor(() -> tabBadge.getVisibility() == View.VISIBLE);
        assertEquals("1", tabBadge.getText().toString());

        card.findViewById(R.id.button).performClick();
        Intent history = TestApp.waitForNextStarted(500);
        assertEquals(JourneyHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(ann, history.getStringExtra(JourneyHistoryActivity.PARAM_USER_ID));
        assertEquals(clickId, history.getStringExtra(JourneyHistoryActivity.PARAM_CLICK_ID));
        card.findViewById(R.id.creatorOverlayButton).performClick();
        assertEquals(ann, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
        main.findViewById(R.id.sendThxButton).performClick();
        assertEquals(CreatorActivity.class.getName(), TestApp.waitForNextStarted(500).getComponent().getClassName());

        // Without a trial the same taps lead to the upsell.
        server.setTrial("ben", false);
        Journeys.signIn("ben");
        card.findViewById(R.id.button).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.waitForNextStarted(500).getComponent().getClassName());
        card.findViewById(R.id.creatorOverlayButton).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), TestApp.waitForNextStarted(500).getComponent().getClassName());
    }

    @Test
    public void moreMenuOnCardsActsAtTheServerAndReloadsTheList() throws Exception {
        TestApp.signUp(server, "cy", "secret123");
        Journeys.signIn("ben");
        String ben = Journeys.id(server, "ben"), cy = Journeys.id(server, "cy");
        String fromAnn = Journeys.click(server, "ann", "ben", "image", "k/a.jpg", "", false, 0);
        Journeys.click(server, "cy", "ben", "image", "k/c.jpg", "", false, 500);
        String own = Journeys.click(server, "ben", "ben", "image", "k/b.jpg", "", false, 1000);
        synchronized (server) { server.users.get(ben).follows.add("leader:leader-1"); }
        MainActivity main = openJournal();
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);

        choose(card("ANN TESTER"), "Appreciate");
        TestApp.waitFor(() -> marked("appreciate:" + fromAnn, ben));
        choose(card("MAYA RIVERS"), "Save to your Journey");
        TestApp.waitFor(() -> marked("save:lp-2", ben));
        choose(card("MAYA RIVERS"), "Unfollow");
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 4);
        synchronized (server) { assertFalse(server.users.get(ben).follows.contains("leader:leader-1")); }
        choose(card("MY JOURNAL"), "Delete");
        TestApp.waitFor(() -> { synchronized (server) { return !server.clicks.containsKey(own); } });
        choose(card("ANN TESTER"), "Report");
        TestApp.waitFor(() -> marked("report:" + fromAnn, ben));
        main.findViewById(R.id.menuJournalImageButton).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        choose(card("CY TESTER"), "Block");
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        synchronized (server) { assertTrue(server.users.get(ben).blocked.contains(cy)); }
    }

    private boolean marked(String mark, String userId) {
        synchronized (server) { return server.marks.getOrDefault(mark, java.util.Set.of()).contains(userId); }
    }
}
