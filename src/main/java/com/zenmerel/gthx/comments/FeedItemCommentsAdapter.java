/*
 * Binds the top-level comments of one FeedItemComments to a RecyclerView. Each row uses one of two
 * layouts, chosen by whether the commenter is the signed-in user. A row shows the avatar, name,
 * text, elapsed time and a reply toggle colored by isReplying. It also shows a replies label and a
 * nested RecyclerView filled by FeedItemCommentsReplyAdapter. The adapter keeps no state besides
 * the model and the listener. Each tap goes to FeedItemCommentsListener, whose owner changes the
 * model and calls notifyDataSetChanged. setFeedItemCommentsListener has to be called before a row
 * is tapped, because the click handlers call the listener without a null check.
 */
package com.zenmerel.gthx.comments;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.FeedItemComments;
import com.zenmerel.gthx.utils.DateUtil;

public class FeedItemCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's own object, read at bind time, so this adapter has no copy to keep in sync.
     */
    private FeedItemComments feedItemComments;
    private FeedItemCommentsListener feedItemCommentsListener;

    public FeedItemCommentsAdapter(Context context, FeedItemComments feedItemComments) {
        this.context = context;
        this.feedItemComments = feedItemComments;
    }

    @Override
    public int getItemCount() {
        // Only top-level comments are rows; replies live in each row's nested list.
        return feedItemComments.comments.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The commenter id is compared with the signed-in user's id: own comments get type 1, all
        // others type 2. onBindViewHolder repeats the same test, so the holder cast there matches
        // the type created here.
        if (feedItemComments.comments.get(position).commenterUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
            return FeedItemCommentsSelfViewHolder.VIEW_TYPE;
        } else {
            return FeedItemCommentsOthersViewHolder.VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FeedItemCommentsSelfViewHolder.VIEW_TYPE) {
            // Inflated against parent without attaching, so layout params come from the
            // RecyclerView, which adds the view itself.
            return new FeedItemCommentsSelfViewHolder(LayoutInflater.from(context).inflate(R.layout.feed_item_comments_self_view_holder, parent, false));
        } else {
            return new FeedItemCommentsOthersViewHolder(LayoutInflater.from(context).inflate(R.layout.feed_item_comments_others_view_holder, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FeedItemComments.Comments comment = feedItemComments.comments.get(position);
        // A fresh layout manager on each bind, because a RecyclerView layout manager can belong to
        // only one RecyclerView at a time.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        if (comment.commenterUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
            final FeedItemCommentsSelfViewHolder viewHolder = (FeedItemCommentsSelfViewHolder) holder;
            // The avatar URL is built from the commenter id, with the profile icon shown until the
            // image loads.
            Glide.with(context).load("https://cdn.example/profile_image-thumbnail/" + comment.commenterUserId).placeholder(R.drawable.icon_profile).into(viewHolder.userImageView);
            viewHolder.userNameTextView.setText(comment.commenterUsername);
            viewHolder.commentTextView.setText(comment.comment);
            // Time is shown as the interval elapsed since commentTime, formatted by DateUtil.
            viewHolder.timeTextView.setText(DateUtil.getElapsedInterval(comment.commentTime, true));
            // The reply label is turquoise while this comment is the reply target, otherwise
            // black.
            if (comment.isReplying) {
                viewHolder.replyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorTurquoise));
            } else {
                viewHolder.replyTextView.setTextColor(Color.BLACK);
            }
            // With zero replies the label is blank and the nested list is hidden. When shown, the
            // label reads "HIDE REPLIES". Otherwise it gives the count, for example 1 gives "VIEW
            // 1 REPLY" and 3 gives "VIEW 3 REPLIES".
            if (comment.repliesCount > 0) {
                if (comment.isShowingReplies) {
                    viewHolder.viewReply.setText("HIDE REPLIES");
                    viewHolder.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewReply.setText("VIEW " + comment.repliesCount + " REPL" + ((comment.repliesCount == 1) ? "Y" : "IES"));
                    viewHolder.recyclerView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.viewReply.setText("");
                viewHolder.recyclerView.setVisibility(View.GONE);
            }
            // The nested adapter is built only once replies are loaded, with a new instance on
            // each bind over the comment's replyComments.
            if (comment.replyComments != null) {
                final FeedItemCommentsReplyAdapter feedItemCommentsReplyAdapter = new FeedItemCommentsReplyAdapter(context, comment.replyComments);
                viewHolder.recyclerView.setAdapter(feedItemCommentsReplyAdapter);
                viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
                // Avatar taps in the nested list go to the same outer listener, so the activity
                // opens profiles the same way at both levels.
                feedItemCommentsReplyAdapter.setFeedItemCommentsReplyListener(new FeedItemCommentsReplyAdapter.FeedItemCommentsReplyListener() {
                    @Override
                    public void profileOnClick(FeedItemComments.Comments comment) {
                        feedItemCommentsListener.profileOnClick(comment);
                    }
                });
            }

            viewHolder.replyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the position bound here, which the activity uses as an index into
                    // comments.
                    feedItemCommentsListener.replyOnClick(position);
                }
            });

            viewHolder.viewReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsListener.showReply(position);
                }
            });

            viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsListener.profileOnClick(comment);
                }
            });
        } else {
            // Mirrors the self branch; only the layout and the yellow reply highlight differ.
            final FeedItemCommentsOthersViewHolder viewHolder = (FeedItemCommentsOthersViewHolder) holder;
            Glide.with(context).load("https://cdn.example/profile_image-thumbnail/" + comment.commenterUserId).placeholder(R.drawable.icon_profile).into(viewHolder.userImageView);
            viewHolder.userNameTextView.setText(comment.commenterUsername);
            viewHolder.commentTextView.setText(comment.comment);
            viewHolder.timeTextView.setText(DateUtil.getElapsedInterval(comment.commentTime, true));
            if (comment.isReplying) {
                viewHolder.replyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorYellow));
            } else {
                viewHolder.replyTextView.setTextColor(Color.BLACK);
            }
            if (comment.repliesCount > 0) {
                if (comment.isShowingReplies) {
                    viewHolder.viewReply.setText("HIDE REPLIES");
                    viewHolder.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewReply.setText("VIEW " + comment.repliesCount + " REPL" + ((comment.repliesCount == 1) ? "Y" : "IES"));
                    viewHolder.recyclerView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.viewReply.setText("");
                viewHolder.recyclerView.setVisibility(View.GONE);
            }
            if (comment.replyComments != null) {
                final FeedItemCommentsReplyAdapter feedItemCommentsReplyAdapter = new FeedItemCommentsReplyAdapter(context, comment.replyComments);
                viewHolder.recyclerView.setAdapter(feedItemCommentsReplyAdapter);
                viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
                feedItemCommentsReplyAdapter.setFeedItemCommentsReplyListener(new FeedItemCommentsReplyAdapter.FeedItemCommentsReplyListener() {
                    @Override
                    public void profileOnClick(FeedItemComments.Comments comment) {
                        feedItemCommentsListener.profileOnClick(comment);
                    }
                });
            }

            viewHolder.replyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsListener.replyOnClick(position);
                }
            });

            viewHolder.viewReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsListener.showReply(position);
                }
            });

            viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsListener.profileOnClick(comment);
                }
            });
        }
    }

    public void setFeedItemCommentsListener(FeedItemCommentsListener feedItemCommentsListener) {
        this.feedItemCommentsListener = feedItemCommentsListener;
    }

    /**
     * Caches the row's views, looked up by id in the self layout; the nested recyclerView holds
     * the replies.
     */
    public class FeedItemCommentsSelfViewHolder extends RecyclerView.ViewHolder {
        /**
         * Must differ from the others holder's VIEW_TYPE, since onCreateViewHolder picks the
         * layout by this value.
         */
        public static final int VIEW_TYPE = 1;
        public ImageView userImageView;
        public TextView userNameTextView;
        public TextView timeTextView;
        public TextView commentTextView;
        public TextView replyTextView;
        public TextView viewReply;
        public RecyclerView recyclerView;

        public FeedItemCommentsSelfViewHolder(View itemView) {
            super(itemView);
            userImageView = (ImageView) itemView.findViewById(R.id.userImageView);
            userNameTextView = (TextView) itemView.findViewById(R.id.userNameTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            commentTextView = (TextView) itemView.findViewById(R.id.commentTextView);
            replyTextView = (TextView) itemView.findViewById(R.id.replyTextView);
            viewReply = (TextView) itemView.findViewById(R.id.viewReply);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        }
    }

    /**
     * Same view ids as the self holder, looked up in the others layout.
     */
    public class FeedItemCommentsOthersViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_TYPE = 2;
        public ImageView userImageView;
        public TextView userNameTextView;
        public TextView timeTextView;
        public TextView commentTextView;
        public TextView replyTextView;
        public TextView viewReply;
        public RecyclerView recyclerView;

        public FeedItemCommentsOthersViewHolder(View itemView) {
            super(itemView);
            userImageView = (ImageView) itemView.findViewById(R.id.userImageView);
            userNameTextView = (TextView) itemView.findViewById(R.id.userNameTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            commentTextView = (TextView) itemView.findViewById(R.id.commentTextView);
            replyTextView = (TextView) itemView.findViewById(R.id.replyTextView);
            viewReply = (TextView) itemView.findViewById(R.id.viewReply);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        }
    }

    /**
     * Reply and show-replies callbacks receive a row position; the profile callback receives the
     * comment itself, which may be a top-level comment or a reply.
     */
    public interface FeedItemCommentsListener {
        void showReply(int position);

        void replyOnClick(int position);

        void profileOnClick(FeedItemComments.Comments comment);
    }
}
