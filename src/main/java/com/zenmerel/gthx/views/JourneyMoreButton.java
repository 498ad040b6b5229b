/*
 * An image button that opens a dialog of actions for one feed item and carries out the chosen
 * action. The item must be set through initialize before the first tap, because showAlert reads
 * its fields with no null check. Which options appear depends on whether the item's fromUserId
 * matches the current user and, if not, on the item's isLeader and isWorld flags and on
 * disableView. Appreciate, save, delete, block, report, unfollow and make-private send a request
 * through ContentManager and show a toast only on success. View, edit transcript and cancel go
 * straight to the listener; nothing is done when a request fails.
 */
package com.zenmerel.gthx.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.android.volley.VolleyError;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.ModularFeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyMoreButton extends AppCompatImageButton {

    /**
     * Each label is both the text shown in the dialog and the key the click switch matches on, so
     * changing one of these strings changes both together.
     */
    private static final String OPTION_APPRECIATE = "Appreciate";
    private static final String OPTION_SAVE_JOURNEY = "Save to your Journey";
    private static final String OPTION_VIEW = "View";
    private static final String OPTION_DELETE = "Delete";
    private static final String OPTION_BLOCK = "Block";
    private static final String OPTION_REPORT = "Report";
    private static final String OPTION_UNFOLLOW = "Unfollow";
    private static final String OPTION_MAKE_PRIVATE = "Make Private";
    private static final String OPTION_CANCEL = "Cancel";
    private static final String OPTION_EDIT_TRANSCRIPT = "Edit Transcript";

    /**
     * Holds the item whose fields pick the options and whose id goes with every request. It is
     * null until initialize is called.
     */
    private ModularFeedItem modularFeedItem;
    /**
     * When true, the View option is left out of the menu built for another user's content.
     */
    private boolean disableView;

    private JourneyMoreButtonListener journeyMoreButtonListener;

    /**
     * Unlike the other two constructors, this one does not call init, so neither the icon nor the
     * click handler is set.
     */
    public JourneyMoreButton(Context context) {
        super(context);
    }

    public JourneyMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JourneyMoreButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The icon is set only when both context and attrs are non-null. Each tap rebuilds the option
     * list from the current item, so changes made through initialize apply to the next tap.
     */
    private void init(Context context, AttributeSet attrs) {

        if (context != null && attrs != null) {
            setImageResource(R.drawable.icon_more_vertical);
        }

        // Resets disableView, so the View option is shown unless initialize later passes true.
        disableView = false;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert();
            }
        });

    }

    /**
     * Leaves disableView unchanged from any earlier call.
     */
    public void initialize(ModularFeedItem modularFeedItem) {
        this.modularFeedItem = modularFeedItem;
    }

    public void initialize(ModularFeedItem modularFeedItem, boolean disableView) {
        this.modularFeedItem = modularFeedItem;
        this.disableView = disableView;
    }

    public void setJourneyMoreButtonListener(JourneyMoreButtonListener journeyMoreButtonListener) {
        this.journeyMoreButtonListener = journeyMoreButtonListener;
    }

    // used to show options
    private void showAlert() {
        // Worked example: another user's item that is neither leader nor world, with View enabled,
        // gives Appreciate, View, Delete, Block, Report, Cancel. A leader item gives Save to your
        // Journey, View, Unfollow, Cancel. The user's own world item gives Make Private then
        // Cancel, with Edit Transcript between them when it is audio.
        boolean isLeader = modularFeedItem.isLeader;
        boolean isWorld = modularFeedItem.isWorld;

        ArrayList<String> optionsList = new ArrayList<>();

        // show these options for content created by the current user
        if (modularFeedItem.fromUserId != null && modularFeedItem.fromUserId.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {

            // For the user's own content, a world item can be made private; otherwise it can be
            // deleted.
            if (modularFeedItem.isWorld) {
                optionsList.add(OPTION_MAKE_PRIVATE);
            } else {
                optionsList.add(OPTION_DELETE);
            }

            // displayType must be non-null here, because equals is called on it.
            if (modularFeedItem.displayType.equals("audio")) {
                optionsList.add(OPTION_EDIT_TRANSCRIPT);
            }

        } else {

            // at the top of the list
            if (!isLeader) {
                // don't show for world posts
                if (!isWorld) {
                    // A world item that is not a leader gets no Appreciate and no Delete, so its
                    // menu is View (if enabled), Block, Report, Cancel.
                    optionsList.add(OPTION_APPRECIATE);
                }
            } else {
                optionsList.add(OPTION_SAVE_JOURNEY);
            }

            // in the middle
            boolean showView = !disableView;
            if (showView) {
                optionsList.add(OPTION_VIEW);
            }

            // near the bottom
            if (!isLeader) {
                if (!modularFeedItem.isWorld) {
                    optionsList.add(OPTION_DELETE);
                }
                optionsList.add(OPTION_BLOCK);
                optionsList.add(OPTION_REPORT);
            } else {
                optionsList.add(OPTION_UNFOLLOW);
            }

        }

        // add this to the bottom
        optionsList.add(OPTION_CANCEL);

        // The array is final so the click handler can map the tapped position back to the same
        // label that was shown, and from the label to its handler.
        final String[] optionsFinal = optionsList.toArray(new String[optionsList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(optionsFinal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {

                String option = optionsFinal[position];

                switch (option) {

                    case OPTION_APPRECIATE: {
                        handleAppreciate();
                        break;
                    }

                    case OPTION_SAVE_JOURNEY: {
                        handleSaveJourney();
                        break;
                    }

                    case OPTION_VIEW: {
                        handleView();
                        break;
                    }

                    case OPTION_DELETE: {
                        handleDelete();
                        break;
                    }

                    case OPTION_EDIT_TRANSCRIPT: {
                        handleEditTranscript();
                        break;
                    }

                    case OPTION_BLOCK: {
                        handleBlock();
                        break;
                    }

                    case OPTION_REPORT: {
                        handleReport();
                        break;
                    }

                    case OPTION_UNFOLLOW: {
                        handleUnfollow();
                        break;
                    }

                    case OPTION_MAKE_PRIVATE: {
                        handleMakePrivate();
                        break;
                    }

                    // Choosing Cancel and dismissing the dialog by touching outside both end in
                    // onCancel, so the listener sees the same callback either way.
                    case OPTION_CANCEL: {
                        if (journeyMoreButtonListener != null) {
                            journeyMoreButtonListener.onCancel();
                        }
                        break;
                    }

                }
            }
        });

        // handle cancellation (i.e. touch outside)
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (journeyMoreButtonListener != null) {
                    journeyMoreButtonListener.onCancel();
                }
            }
        });

        builder.show();
    }

    private void handleAppreciate() {
        // Sends an "appreciate" action for the item's id. On success the listener's appreciated
        // callback runs after the toast.
        ContentManager.INSTANCE.addAction("appreciate", "click", modularFeedItem.id, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Appreciated.", Toast.LENGTH_LONG).show();
                if (journeyMoreButtonListener != null) {
                    journeyMoreButtonListener.appreciated();
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    /**
     * Unlike appreciate, a successful save only shows a toast and tells the listener nothing.
     */
    private void handleSaveJourney() {
        ContentManager.INSTANCE.addAction("save", "click", modularFeedItem.id, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Saved.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    private void handleView() {
        if (journeyMoreButtonListener != null) {
            journeyMoreButtonListener.view();
        }
    }

    /**
     * The listener's delete callback runs only after the server confirms the deletion.
     */
    private void handleDelete() {
        ContentManager.INSTANCE.deleteClick(modularFeedItem.id, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Deleted.", Toast.LENGTH_LONG).show();
                if (journeyMoreButtonListener != null) {
                    journeyMoreButtonListener.delete();
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    /**
     * Makes no request; the listener decides how the transcript is edited.
     */
    private void handleEditTranscript() {
        if (journeyMoreButtonListener != null) {
            journeyMoreButtonListener.editTranscript();
        }
    }

    private void handleBlock() {
        ContentManager.INSTANCE.addAction("block", "click", modularFeedItem.id, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Blocked.", Toast.LENGTH_LONG).show();
                if (journeyMoreButtonListener != null) {
                    journeyMoreButtonListener.block();
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    /**
     * A successful report shows a toast but fires no listener callback.
     */
    private void handleReport() {
        ContentManager.INSTANCE.addAction("report", "click", modularFeedItem.id, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Reported.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    private void handleUnfollow() {
        // An item with a null or empty leaderId returns here, before any request, toast or
        // callback.
        if (modularFeedItem.leaderId == null || modularFeedItem.leaderId.isEmpty()) {
            return;
        }

        // Only leaderId varies between calls; the other arguments are fixed.
        ContentManager.INSTANCE.requestFollower("", modularFeedItem.leaderId, "", "", true, null, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject responseObject, JSONArray responseArray) {
                Toast.makeText(getContext(), "Unfollowed.", Toast.LENGTH_LONG).show();
                if (journeyMoreButtonListener != null) {
                    journeyMoreButtonListener.unfollowed();
                }
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });

    }

    private void handleMakePrivate() {
        // Sends the item's id with a fixed true flag and two nulls. On success it shows a toast,
        // logs SET_POST_PRIVATE_EVENT with the click_id, and then notifies the listener.
        ContentManager.INSTANCE.updateClick(
                modularFeedItem.id,
                true,
                null,
                null,
                new ApiManager.ApiListener() {
                    @Override
                    public void success(JSONObject responseObject, JSONArray responseArray) {
                        Toast.makeText(getContext(), "Hidden.", Toast.LENGTH_LONG).show();
                        String[][] customParameters = {
                                {"click_id", modularFeedItem.id}
                        };
                        AnalyticsManager.INSTANCE.logEvent("SET_POST_PRIVATE_EVENT", customParameters);
                        if (journeyMoreButtonListener != null) {
                            journeyMoreButtonListener.makePrivate();
                        }
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {

                    }
                });
    }

    /**
     * appreciated, delete, block, unfollowed and makePrivate fire only after a successful request.
     * view and editTranscript fire as soon as the option is chosen, and onCancel fires on the
     * Cancel row or on dismissal. Save and report have no callback.
     */
    public interface JourneyMoreButtonListener {

        public void appreciated();

        public void view();

        public void delete();

        public void editTranscript();

        public void block();

        public void unfollowed();

        public void makePrivate();

        public void onCancel();

    }
}
