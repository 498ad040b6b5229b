/*
 * Tests of the journal tab, run under Robolectric against a stub server that is started fresh for
 * each test and stopped after it. Each test puts clicks straight into the server through
 * Journeys.click. It then opens the tab with openJournal, which waits for a set number of cards,
 * and finds cards by their name text with card. Checks read the intents the app starts and the
 * server's collections, the latter inside synchronized (server). openJournal has to run first,
 * because card and sendFromPublicJournal both use the list field it sets.
 */
package com.zenmerel.gthx.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.creator.CreatorActivity;
import com.zenmerel.gthx.creator.CreatorTest;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.main.journal.JournalFragment;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.stubserver.StubServer;
import com.zenmerel.gthx.subscription.SubscriptionUpsellActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    private StubServer server;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The server must exist before the sign-ups, since each one is made against it.
        server = TestApp.startServer();
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "cy", "secret123");
        TestApp.signUp(server, "ben", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app as ben and taps the Journal tab (its tour seen), waiting for the given number of cards. */
    private void openJournal(int cards) throws Exception {
        main = (MainActivity) TestApp.launch();
        // The tour flag is cleared before the tab is tapped so the tour does not cover the list.
        // The tour test sets it back to true to show the tour.
        SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_JOURNAL", false).commit();
        main.findViewById(R.id.menuJournalImageButton).performClick();
        // get() throws if no JournalFragment has been added yet, so this needs the tab tap above
        // to have taken effect.
        list = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof JournalFragment)
                .findFirst().get().getView().findViewById(R.id.recyclerView);
        // Cards outnumber the seeded clicks (one click from ann gives 3 cards), so each test
        // passes the total it expects, not its click count.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == cards);
    }

    private View card(String name) {
        // The loop has no bound. If no card carries the name, Journeys.row gets no view holder
        // past the end and the test fails with an exception instead of spinning.
        for (int i = 0; ; i++) {
            View row = Journeys.row(list, i);
            if (((TextView) row.findViewById(R.id.nameTextView)).getText().toString().equals(name)) return row;
        }
    }

    /** Writes a thanks in the creator that the public journal's card opens, and sends it. */
    private void sendFromPublicJournal(String thanks) throws Exception {
        // The permission is granted on the shadow application before the creator is started from
        // the card.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card("PUBLIC JOURNAL").findViewById(R.id.creatorOverlayButton).performClick();
        // Robolectric only records activity starts, so the recorded intent is taken and started
        // here by hand.
        CreatorActivity creator = (CreatorActivity) TestApp.start(TestApp.waitForNextStarted(500));
        CreatorTest.write(creator, thanks);
        creator.findViewById(R.id.sendImageButton).performClick();
        // The creator finishing is taken as the sign that the thanks went out.
        TestApp.waitFor(creator::isFinishing);
    }

    private String started() {
        // Returns the class name of the next recorded start, so callers can tell the creator from
        // the upsell.
        return TestApp.waitForNextStarted(500).getComponent().getClassName();
    }

    @Test
    public void journalListsJourneysWithBadgesAndOpensThemOnlyWithTrial() throws Exception {
        String ann = Journeys.id(server, "ann");
        // The returned id is kept to check that the card passes this click to the history.
        String clickId = Journeys.click(server, "ann", "ben", "image", "k/a.jpg", "", false, 0);
        // The trial is on for the first half. It is turned off further down to show that the same
        // buttons then lead to the upsell.
        TestApp.trial(server, "ben", true);
        openJournal(3);
        View card = card("ANN TESTER");
        // One unseen click from ann gives a card count of 1, and the tab badge shows the same
        // total.
        assertEquals("1", ((TextView) card.findViewById(R.id.newCountTextView)).getText().toString());
        TextView tabBadge = main.findViewById(R.id.menuJournalTextView);
        TestApp.waitFor(() -> tabBadge.getText().toString().equals("1") && tabBadge.getVisibility() == View.VISIBLE);

        card.findViewById(R.id.button).performClick();
        android.content.Intent history = TestApp.waitForNextStarted(500);
        assertEquals(ann, history.getStringExtra(JourneyHistoryActivity.PARAM_USER_ID));
        assertEquals(clickId, history.getStringExtra(JourneyHistoryActivity.PARAM_CLICK_ID));
        card.findViewById(R.id.creatorOverlayButton).performClick();
        assertEquals(ann, TestApp.waitForNextStarted(500).getStringExtra(CreatorActivity.PARAM_FROM_USER_ID));
        sendFromPublicJournal("for the sun");
        String ben = Journeys.id(server, "ben");
        // A thanks from the public journal is stored as a world click that ben sends to himself.
        synchronized (server) { assertTrue(server.clicks.values().stream().anyMatch(c -> c.world && ben.equals(c.from) && ben.equals(c.to))); }
        main.findViewById(R.id.sendThxButton).performClick();
        assertEquals(CreatorActivity.class.getName(), started());

        // With the trial off, both the card's button and the send button open the upsell instead.
        TestApp.trial(server, "ben", false);
        card.findViewById(R.id.button).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), started());
        main.findViewById(R.id.sendThxButton).performClick();
        assertEquals(SubscriptionUpsellActivity.class.getName(), started());
    }

    @Test
    public void journalTourShowsThePublicJournalFromWhereverTheListIs() throws Exception {
        // Three clicks aged 0, 500 and 1000 ms, one of them ann's world click, give four cards.
        Journeys.click(server, "ann", "ben", "image", "k/a.jpg", "", false, 0);
        Journeys.click(server, "ann", "ann", "image", "k/w.jpg", "", true, 500);
        Journeys.click(server, "cy", "ben", "image", "k/c.jpg", "", false, 1000);
        TestApp.trial(server, "ben", true);
        openJournal(4);
        // The tour flag is set only after the list has loaded, so tapping the tab again shows the
        // tour over a filled list.
        SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_JOURNAL", true).commit();
        main.findViewById(R.id.menuJournalImageButton).performClick();
        // The user has moved one card along when the tour's second tip shows the public journal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolls one card width plus 10 dp: at density 2 with a 300 px card that is 320 px, past
        // the first card.
        list.scrollBy(list.getChildAt(0).getWidth() + (int) (10 * list.getResources().getDisplayMetrics().density), 0);
        // The tour fragment sits in rootLayout, and its button moves on to the next tip.
        main.getSupportFragmentManager().findFragmentById(R.id.rootLayout).getView().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View shown = null; // the card across the middle of the list
        // Picks the child that crosses the horizontal middle. If none does, shown stays null and
        // the check below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getLeft() < list.getWidth() / 2 && list.getChildAt(i).getRight() > list.getWidth() / 2) shown = list.getChildAt(i);
        }
        assertEquals("PUBLIC JOURNAL", ((TextView) shown.findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void moreMenuOnCardsActsAtTheServerAndReloadsTheList() throws Exception {
        // ben and cy's ids are needed for the server-side checks.
        String ben = Journeys.id(server, "ben"), cy = Journeys.id(server, "cy");
        String fromAnn = Journeys.click(server, "ann", "ben", "image", "k/a.jpg", "", false, 0);
        Journeys.click(server, "cy", "ben", "image", "k/c.jpg", "", false, 500);
        String own = Journeys.click(server, "ben", "ben", "image", "k/b.jpg", "", false, 1000);
        // The follow is written straight into ben's record. Unfollowing the MAYA RIVERS card later
        // drops the list from 5 to 4, which ties that card to this follow.
        synchronized (server) { server.users.get(ben).follows.add("leader:leader-1"); }
        openJournal(5);

        Journeys.choose(card("ANN TESTER"), "Appreciate");
        // Each action is checked at the server as a mark keyed by action and item, with ben as the
        // user.
        TestApp.waitFor(() -> Journeys.marked(server, "appreciate:" + fromAnn, ben));
        Journeys.choose(card("MAYA RIVERS"), "Save to your Journey");
        // The saved item's id, lp-2, comes from the server, not from any click made here.
        TestApp.waitFor(() -> Journeys.marked(server, "save:lp-2", ben));
        Journeys.choose(card("MAYA RIVERS"), "Unfollow");
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 4);
        Journeys.choose(card("MY JOURNAL"), "Delete");
        // Delete removes ben's own click from the server's map.
        TestApp.waitFor(() -> { synchronized (server) { return !server.clicks.containsKey(own); } });
        Journeys.choose(card("ANN TESTER"), "Report");
        TestApp.waitFor(() -> Journeys.marked(server, "report:" + fromAnn, ben));
        // Tapping the tab again reloads the list, which now holds 3 cards.
        main.findViewById(R.id.menuJournalImageButton).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        Journeys.choose(card("CY TESTER"), "Block");
        // Block reloads the list to 2 cards and records cy in ben's blocked set.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        synchronized (server) { assertTrue(server.users.get(ben).blocked.contains(cy)); }
    }
}
