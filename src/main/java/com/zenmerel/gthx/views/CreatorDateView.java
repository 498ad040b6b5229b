/*
 * Fills a three-line date card each time update is called. The two user ids are stored, the date
 * is shown in the locale's long date style, and each name is resolved on its own through showName.
 * A name comes straight from the current profile when the id matches it; otherwise it arrives
 * later from ProfileManager.getOtherUser. The stored ids let a late answer be dropped if update
 * ran again in between.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.UserItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The date card of a thanks: its date, who it is from and (when known) who it is to. Names come
 * from the current user or from GET USER/<id>. Taps on the names go to the listener.
 */
public class CreatorDateView extends FrameLayout {
    private CustomTextView dateTextView;
    private CustomTextView fromTextView;
    private CustomTextView toTextView;
    /**
     * Ids from the last update call. The asynchronous name answers compare against these to check
     * that they still belong to this card.
     */
    private String fromUserId;
    private String toUserId;
    /**
     * May stay null: both click handlers check for it before calling.
     */
    private CreatorDateViewListener creatorDateViewListener;

    public interface CreatorDateViewListener {
        void userOnClick();

        void toUserOnClick();
    }

    public CreatorDateView(Context context) {
        super(context);
        setUp();
    }

    public CreatorDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        // Inflating with this view as root attaches the layout to this frame, so the lookups below
        // find its children.
        View view = inflate(getContext(), R.layout.creator_date_view, this);
        dateTextView = view.findViewById(R.id.dateTextView);
        fromTextView = view.findViewById(R.id.fromTextView);
        toTextView = view.findViewById(R.id.toTextView);

        fromTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creatorDateViewListener != null)
                    creatorDateViewListener.userOnClick();
            }
        });
        toTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creatorDateViewListener != null)
                    creatorDateViewListener.toUserOnClick();
            }
        });
    }

    public void setCreatorDateViewListener(CreatorDateViewListener creatorDateViewListener) {
        this.creatorDateViewListener = creatorDateViewListener;
    }

    /**
     * Shows the card for a thanks from fromUserId to toUserId (null: no recipient yet), made at
     * timeMillis (milliseconds since the epoch).
     */
    public void update(String fromUserId, String toUserId, long timeMillis) {
        System.out.println("CreatorDateView - update " + fromUserId + " " + toUserId + " " + timeMillis);
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;

        // LONG gives the default locale's full date form, so the text differs between device
        // languages.
        dateTextView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(timeMillis)));
        showName(fromTextView, R.string.creator_date_view_from, fromUserId, true);
        showName(toTextView, R.string.creator_date_view_to, toUserId, false);
    }

    private void showName(final CustomTextView textView, final int format, final String userId, final boolean isFrom) {
        // Hiding first clears a name left from an earlier update. A missing id, a failed lookup or
        // a blank name therefore leaves the line hidden rather than stale.
        textView.setVisibility(View.GONE);
        if (userId == null || userId.isEmpty())
            return;

        // When the id is the current user's and the profile has a name, no request is made. An
        // empty profile name falls through to the lookup.
        UserItem currentUser = ProfileManager.INSTANCE.getCurrentUser();
        if (currentUser != null && userId.equals(currentUser.userId) && currentUser.name != null && !currentUser.name.isEmpty()) {
            setName(textView, format, currentUser.name);
            return;
        }

        // The reply is read as an object with a top-level name field. optString gives an empty
        // string when the field is missing, and setName ignores that.
        ProfileManager.INSTANCE.getOtherUser(userId, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // A later update may have changed the card meanwhile.
                if (jsonObject != null && userId.equals(isFrom ? fromUserId : toUserId))
                    setName(textView, format, jsonObject.optString("name"));
            }

            @Override
            public void failed(ApiError error, VolleyError volleyError) {
                // A failure is only logged, and the line stays hidden.
                System.out.println("CreatorDateView - getOtherUser failed " + userId);
            }
        });
    }

    private void setName(CustomTextView textView, int format, String name) {
        // The literal text "null" is rejected as well, because optString turns a JSON null name
        // into that text.
        if (name == null || name.isEmpty() || name.equals("null"))
            return;

        // The format resource takes the name as its one argument, for example a "From" or "To"
        // prefix.
        textView.setText(getContext().getString(format, name));
        textView.setVisibility(View.VISIBLE);
    }
}
