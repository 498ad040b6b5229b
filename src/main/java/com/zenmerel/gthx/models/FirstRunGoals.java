/*
 * Gson model with one boolean per first-run goal, read from upper-case event keys. Gson matches
 * these keys case-sensitively, and each flag stays false when its key is absent.
 * HomeDTO.firstRunGoals does not use this class, because inside HomeDTO the name FirstRunGoals
 * resolves to HomeDTO's own nested class.
 */
package com.zenmerel.gthx.models;

import com.google.gson.annotations.SerializedName;

public class FirstRunGoals {

    @SerializedName("GOAL_TAP_QUICK_THX_EVENT")
    public boolean goalTapQuickThxEvent;

    @SerializedName("GOAL_TAP_QUICK_THX_DAY_1_EVENT")
    public boolean goalTapQuickThxDay1Event;

    @SerializedName("GOAL_TAP_QUICK_THX_DAY_2_EVENT")
    public boolean goalTapQuickThxDay2Event;

    @SerializedName("GOAL_TAP_QUICK_THX_DAY_3_EVENT")
    public boolean goalTapQuickThxDay3Event;

    @SerializedName("GOAL_SUBSCRIBE_EVENT")
    public boolean goalSubscribeEvent;

    @SerializedName("GOAL_CREATE_NEW_PRIVATE_POST_EVENT")
    public boolean goalCreateNewPrivatePostEvent;

    @SerializedName("GOAL_PRESS_THE_CANDLE_EVENT")
    public boolean goalPressTheCandleEvent;

    @SerializedName("GOAL_LISTEN_60_SECONDS_EVENT")
    public boolean goalListen60SecondsEvent;

    @SerializedName("GOAL_OPEN_PUBLIC_JOURNAL_EVENT")
    public boolean goalOpenPublicJournalEvent;

    @SerializedName("GOAL_SEND_POST_TO_FRIEND_EVENT")
    public boolean goalSendPostToFriendEvent;

    @SerializedName("GOAL_OPEN_TAKE_CARE_OF_YOU_EVENT")
    public boolean goalOpenTakeCareOfYouEvent;

    @SerializedName("GOAL_OPEN_FACING_UNCERTAINTY_WITH_GRATITUDE_EVENT")
    public boolean goalOpenFacingUncertaintyWithGratitudeEvent;
}
