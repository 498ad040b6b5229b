/*
 * Shows the comments of one feed item, whose id arrives in the starting intent, and lets the user
 * post a comment or reply to one. onCreate loads the list through ContentManager. On success the
 * list is parsed with Gson into feedItemComments, and the adapter is built over that same object.
 * The adapter's listener callbacks change flags on this shared model and then call
 * notifyDataSetChanged to redraw. Which comment is being replied to is held in parentCommentId,
 * which postComment sends with the text. Replies for a comment are fetched only when the user asks
 * to see them, or after a reply is posted to a comment whose replies were not loaded yet.
 */
package com.zenmerel.gthx.comments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.FeedItemComments;
import com.zenmerel.gthx.profile.ProfilePublicActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItemCommentsActivity extends FragmentActivity {
    /**
     * Intent extra key under which the caller must put the item id; onCreate reads it once and
     * keeps it in itemId.
     */
    public static final String PARAM_ITEM_ID = "PARAM_ITEM_ID";
    private ImageView backImageView;
    private RecyclerView recyclerView;
    private EditText commentEditText;
    private TextView postTextView;

    private FeedItemCommentsAdapter feedItemCommentsAdapter;
    /**
     * Null until the first list load succeeds; the adapter holds the same object, so changes made
     * here appear after notifyDataSetChanged.
     */
    private FeedItemComments feedItemComments;

    private String itemId;
    /**
     * Id of the comment that is the current reply target, or null for a top-level post; only
     * replyOnClick sets it.
     */
    private String parentCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_item_comments_acitivty);
        // Runs before the layout manager and click listeners are set, because both use the view
        // fields it fills.
        initViews();
        itemId = getIntent().getStringExtra(PARAM_ITEM_ID);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Asynchronous: the adapter is attached only inside the success callback, so the list
        // stays empty until the response arrives.
        loadData();
        setOnClicks();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.backImageView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        postTextView = (TextView) findViewById(R.id.postTextView);
    }

    private void setOnClicks() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedItemCommentsActivity.this.finish();
            }
        });

        postTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment();
            }
        });
    }

    private void loadData() {
        ContentManager.INSTANCE.listClickComments(itemId, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                feedItemComments = new Gson().fromJson(jsonObject.toString(), FeedItemComments.class);
                feedItemCommentsAdapter = new FeedItemCommentsAdapter(FeedItemCommentsActivity.this, feedItemComments);
                recyclerView.setAdapter(feedItemCommentsAdapter);
                feedItemCommentsAdapter.setFeedItemCommentsListener(new FeedItemCommentsAdapter.FeedItemCommentsListener() {
                    @Override
                    public void replyOnClick(int position) {
                        // Keeps at most one comment in reply mode by clearing every other comment
                        // before toggling the tapped one. Example: comment 2 is replying and
                        // comment 0 is tapped, so 2 is cleared, 0 turns on and parentCommentId
                        // becomes 0's id; tapping 0 again turns it off and sets parentCommentId to
                        // null.
                        for (int i = 0; i < feedItemComments.comments.size(); i++) {
                            if (i != position) {
                                feedItemComments.comments.get(i).isReplying = false;
                            }
                        }
                        feedItemComments.comments.get(position).isReplying = !feedItemComments.comments.get(position).isReplying;
                        if (feedItemComments.comments.get(position).isReplying) {
                            parentCommentId = feedItemComments.comments.get(position).commentId;
                        } else {
                            parentCommentId = null;
                        }
                        feedItemCommentsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void showReply(int position) {
                        // Flips whether the replies are shown, then fetches the replies on every
                        // tap, including a tap that hides them.
                        feedItemComments.comments.get(position).isShowingReplies = !feedItemComments.comments.get(position).isShowingReplies;
                        feedItemCommentsAdapter.notifyDataSetChanged();
                        listCommentReplies(position);
                    }

                    @Override
                    public void profileOnClick(FeedItemComments.Comments comment) {
                        Intent profilePublicIntent = new Intent();
                        profilePublicIntent.setClass(FeedItemCommentsActivity.this, ProfilePublicActivity.class);
                        // ProfilePublicActivity receives the commenter's id under this key.
                        profilePublicIntent.putExtra("PARAM_USER_ID", comment.commenterUserId);
                        startActivity(profilePublicIntent);
                    }
                });
                feedItemCommentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
                // On failure the list keeps no adapter and nothing is retried.
                Toast.makeText(FeedItemCommentsActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * position selects the comment when the request is sent; the result is stored on that same
     * comment, wherever it sits by then.
     */
    private void listCommentReplies(final int position) {
        final FeedItemComments.Comments comment = feedItemComments.comments.get(position);
        String commentId = comment.commentId;

        ContentManager.INSTANCE.listCommentReplies(commentId, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // Replaces the whole replyComments object, including any list postComment built
                // locally, with the server's list.
                comment.replyComments = new Gson().fromJson(jsonObject.toString(), FeedItemComments.Comments.ReplyComments.class);
                feedItemCommentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    private void postComment() {
        String comment = commentEditText.getText().toString();
        // Empty text sends nothing; whitespace-only text is not trimmed, so it is sent.
        if (comment.isEmpty()) {
            return;
        }
        // parentCommentId is null when no comment is in reply mode, which makes this a top-level
        // comment.
        ContentManager.INSTANCE.addComment(itemId, comment, parentCommentId, null, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // The box is cleared only on success, so after a failed post the typed text stays.
                // parentCommentId is not reset here, so later posts go to the same parent until
                // its reply toggle is tapped again.
                commentEditText.setText("");
                FeedItemComments.Comments reply = new Gson().fromJson(jsonObject.toString(), FeedItemComments.Comments.class);
                // The returned comment is placed by its parentCommentId. A reply increments
                // repliesCount on its parent and expands that parent's replies. If no top-level
                // comment matches, the reply is not shown locally. With no list loaded yet, the
                // list is loaded, and lists the new comment too.
                if (feedItemComments == null) {
                    loadData();
                } else if (reply.parentCommentId != null) {
                    for (int i = 0; i < feedItemComments.comments.size(); i++) {
                        if (feedItemComments.comments.get(i).commentId.equals(reply.parentCommentId)) {
                            feedItemComments.comments.get(i).repliesCount++;
                            if (feedItemComments.comments.get(i).replyComments == null) {
                                feedItemComments.comments.get(i).replyComments = new FeedItemComments().new Comments().new ReplyComments();
                                feedItemComments.comments.get(i).replyComments.comments = new ArrayList<>();
                                // Replies posted before, never loaded here, are listed with it.
                                listCommentReplies(i);
                            }
                            feedItemComments.comments.get(i).replyComments.comments.add(reply);
                            feedItemComments.comments.get(i).isShowingReplies = true;
                            break;
                        }
                    }
                } else {
                    // A new top-level comment goes to index 0, the top of the list.
                    feedItemComments.comments.add(0, reply);
                }

                // The adapter can still be null on the path where no list was loaded yet.
                if (feedItemCommentsAdapter != null) {
                    feedItemCommentsAdapter.notifyDataSetChanged();
                }
                // Logs the post with the item id.
                AnalyticsManager.INSTANCE.logEvent("ADD_COMMENT_EVENT", new String[][]{{"click_id", itemId}});
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }
}
