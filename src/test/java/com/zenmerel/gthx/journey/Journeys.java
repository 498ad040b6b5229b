package com.zenmerel.gthx.journey;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.journey.history.JourneyHistoryActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/** What the journal and journey tests share. */
final class Journeys {

    private Journeys() { }

    static String id(StubServer server, String username) {
        synchronized (server) { return server.users.values().stream().filter(u -> u.username.equals(username)).findFirst().get().id; }
    }

    /** A thanks as the server stores a sent click; the media is a key in the bucket. */
    static String click(StubServer server, String from, String to, String display, String key, String transcript, boolean world, long age) {
        StubServer.Click c = new StubServer.Click();
        c.id = UUID.randomUUID().toString();
        c.from = id(server, from);
        c.to = id(server, to);
        if (display.equals("audio")) c.audio = key; else if (display.equals("video")) c.video = key; else c.image = key;
        c.transcript = transcript;
        c.world = world;
        c.created = System.currentTimeMillis() - age;
        synchronized (server) { server.clicks.put(c.id, c); }
        return c.id;
    }

    static boolean marked(StubServer server, String mark, String userId) {
        synchronized (server) { return server.marks.getOrDefault(mark, Set.of()).contains(userId); }
    }

    /** The history, started with the extras the journal's cards give it. */
    static Intent history(String userId, String clickId, boolean isPublic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyHistoryActivity.class);
        intent.putExtra(JourneyHistoryActivity.PARAM_IS_PUBLIC, isPublic);
        intent.putExtra(JourneyHistoryActivity.PARAM_USER_ID, userId);
        intent.putExtra(JourneyHistoryActivity.PARAM_CLICK_ID, clickId);
        return intent;
    }

    /** The history's centre page, the one that shows the current item. */
    static View centre(JourneyHistoryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").getView();
    }

    /** Picks an option of the more menu under a view. */
    static void choose(View view, String option) {
        view.findViewById(R.id.journeyMoreButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(option));
    }

    /** The row at a position of a list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        TestApp.waitFor(() -> System.currentTimeMillis() > end);
    }
}
