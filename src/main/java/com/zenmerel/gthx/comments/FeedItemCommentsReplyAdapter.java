/*
 * Lists the replies of one comment inside that comment's nested RecyclerView. Like the outer list,
 * each row uses the self or others layout, chosen by comparing the commenter id with the signed-in
 * user's id. A reply row shows only the avatar, name, text and elapsed time, with no reply
 * controls. An avatar tap is the only interaction and sends that reply to
 * FeedItemCommentsReplyListener.profileOnClick. The outer adapter sets the listener right after
 * creating this adapter and forwards it to its own listener.
 */
package com.zenmerel.gthx.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.FeedItemComments;
import com.zenmerel.gthx.utils.DateUtil;

public class FeedItemCommentsReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The ReplyComments object stored on the parent comment; the activity appends newly posted
     * replies to its comments list, so they appear on the next redraw.
     */
    private FeedItemComments.Comments.ReplyComments replyComments;
    private FeedItemCommentsReplyListener feedItemCommentsReplyListener;

    public FeedItemCommentsReplyAdapter(Context context, FeedItemComments.Comments.ReplyComments replyComments) {
        this.context = context;
        this.replyComments = replyComments;
    }

    @Override
    public int getItemCount() {
        // comments has to be non-null; a locally created ReplyComments gets an empty ArrayList and
        // so counts 0 rows.
        return replyComments.comments.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Own replies get type 1 and others type 2; onBindViewHolder repeats this test, so its
        // cast matches.
        if (replyComments.comments.get(position).commenterUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
            return FeedItemCommentsReplySelfViewHolder.VIEW_TYPE;
        } else {
            return FeedItemCommentsReplyOthersViewHolder.VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FeedItemCommentsReplySelfViewHolder.VIEW_TYPE) {
            return new FeedItemCommentsReplySelfViewHolder(LayoutInflater.from(context).inflate(R.layout.feed_item_comments_reply_self_view_holder, parent, false));
        } else {
            return new FeedItemCommentsReplyOthersViewHolder(LayoutInflater.from(context).inflate(R.layout.feed_item_comments_reply_others_view_holder, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FeedItemComments.Comments comment = replyComments.comments.get(position);
        // The same test as getItemViewType, so the holder is of the class created for this type.
        if (comment.commenterUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
            FeedItemCommentsReplySelfViewHolder viewHolder = (FeedItemCommentsReplySelfViewHolder) holder;
            Glide.with(context).load("https://cdn.example/profile_image-thumbnail/" + comment.commenterUserId).placeholder(R.drawable.icon_profile).into(viewHolder.userImageView);
            viewHolder.userNameTextView.setText(comment.commenterUsername);
            viewHolder.commentTextView.setText(comment.comment);
            viewHolder.timeTextView.setText(DateUtil.getElapsedInterval(comment.commentTime, true));
            // A tap passes the reply itself, not its position, so the profile opened does not
            // depend on the row index.
            viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsReplyListener.profileOnClick(comment);
                }
            });
        } else {
            FeedItemCommentsReplyOthersViewHolder viewHolder = (FeedItemCommentsReplyOthersViewHolder) holder;
            Glide.with(context).load("https://cdn.example/profile_image-thumbnail/" + comment.commenterUserId).placeholder(R.drawable.icon_profile).into(viewHolder.userImageView);
            viewHolder.userNameTextView.setText(comment.commenterUsername);
            viewHolder.commentTextView.setText(comment.comment);
            viewHolder.timeTextView.setText(DateUtil.getElapsedInterval(comment.commentTime, true));
            viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedItemCommentsReplyListener.profileOnClick(comment);
                }
            });
        }
    }

    public void setFeedItemCommentsReplyListener(FeedItemCommentsReplyListener feedItemCommentsReplyListener) {
        this.feedItemCommentsReplyListener = feedItemCommentsReplyListener;
    }

    public class FeedItemCommentsReplySelfViewHolder extends RecyclerView.ViewHolder {
        /**
         * Must differ from the others holder's VIEW_TYPE; it only selects the layout inflated.
         */
        public static final int VIEW_TYPE = 1;
        public ImageView userImageView;
        public TextView userNameTextView;
        public TextView timeTextView;
        public TextView commentTextView;

        public FeedItemCommentsReplySelfViewHolder(View itemView) {
            super(itemView);
            userImageView = (ImageView) itemView.findViewById(R.id.userImageView);
            userNameTextView = (TextView) itemView.findViewById(R.id.userNameTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            commentTextView = (TextView) itemView.findViewById(R.id.commentTextView);
        }
    }

    public class FeedItemCommentsReplyOthersViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_TYPE = 2;
        public ImageView userImageView;
        public TextView userNameTextView;
        public TextView timeTextView;
        public TextView commentTextView;

        public FeedItemCommentsReplyOthersViewHolder(View itemView) {
            super(itemView);
            userImageView = (ImageView) itemView.findViewById(R.id.userImageView);
            userNameTextView = (TextView) itemView.findViewById(R.id.userNameTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            commentTextView = (TextView) itemView.findViewById(R.id.commentTextView);
        }
    }

    /**
     * Single callback, used for avatar taps on a reply.
     */
    public interface FeedItemCommentsReplyListener {
        void profileOnClick(FeedItemComments.Comments comment);
    }
}
