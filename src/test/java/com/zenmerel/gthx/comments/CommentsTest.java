package com.zenmerel.gthx.comments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.TestApp;
import com.zenmerel.gthx.profile.ProfilePublicActivity;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        TestApp.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private int stored() {
        synchronized (server) { return server.comments.size(); }
    }

    @Test
    public void commentsAreListedPostedRepliedToAndTheirRepliesShownAndHidden() throws Exception {
        TestApp.signUp(server, "ann", "secret123");
        TestApp.signUp(server, "ben", "secret123");
        StubServer.Click world = new StubServer.Click();
        StubServer.Comment first = new StubServer.Comment();
        synchronized (server) {
            String ann = server.users.values().iterator().next().id;
            world.id = UUID.randomUUID().toString(); world.from = ann; world.to = ann; world.image = "k/1.jpg"; world.world = true;
            server.clicks.put(world.id, world);
            first.id = UUID.randomUUID().toString(); first.objectId = world.id; first.userId = ann; first.text = "lovely"; first.time = 1;
            server.comments.put(first.id, first);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedItemCommentsActivity.class);
        intent.putExtra(FeedItemCommentsActivity.PARAM_ITEM_ID, world.id);
        FeedItemCommentsActivity comments = (FeedItemCommentsActivity) TestApp.start(intent);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("lovely", text(list, 0, R.id.commentTextView));

        // An empty comment is not posted; a comment goes on top.
        EditText box = comments.findViewById(R.id.commentEditText);
        comments.findViewById(R.id.postTextView).performClick();
        box.setText("so true");
        comments.findViewById(R.id.postTextView).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, stored());
        assertEquals("so true", text(list, 0, R.id.commentTextView));

        // A reply to ann's comment shows under it, and its replies can be hidden and shown again.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.replyTextView).performClick();
        box.setText("agreed");
        comments.findViewById(R.id.postTextView).performClick();
        TestApp.waitFor(() -> stored() == 3 && text(list, 1, R.id.viewReply).equals("HIDE REPLIES"));
        synchronized (server) { assertEquals(1, server.comments.values().stream().filter(c -> first.id.equals(c.parentId)).count()); }
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.viewReply).performClick();
        TestApp.waitFor(() -> text(list, 1, R.id.viewReply).equals("VIEW 1 REPLY"));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.viewReply).performClick();
        TestApp.waitFor(() -> text(list, 1, R.id.viewReply).equals("HIDE REPLIES"));
        RecyclerView replies = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getItemCount() == 1);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.userImageView).performClick();
        Intent profile = TestApp.waitForNextStarted(500);
        assertEquals(ProfilePublicActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first.userId, profile.getStringExtra("PARAM_USER_ID"));
    }
}
