/*
 * Collects the string literals the app shares under one class. They fall into display texts for
 * errors and alerts, then identifier strings for events, stored-value keys, goal events and three
 * course identifiers. Nothing here computes or changes a value, so the class holds no state and
 * needs no call order. Apart from the display texts, most values spell the field name in upper
 * case with underscores between words; for example clickTabEvent holds "CLICK_TAB_EVENT". The few
 * exceptions are noted where they occur.
 */
package com.zenmerel.gthx.utils;

/**
 * Every member is a public static final String set from a literal, so each is a compile-time
 * constant. The compiler copies its value into every class that reads it, so a changed value only
 * takes effect in callers once they are recompiled. Each can also serve as a case label in a
 * switch on String.
 */
public class ConstantStrings {

    /* Display subscription upsell */
    public static final String displaySubscriptionUpsell = "DISPLAY_SUBSCRIPTION_UPSELL";

    /* Errors */
    public static final String unknownError = "Unknown error, please contact help@support.example";
    /**
     * From here to the Alerts group the values are display texts rather than identifiers. Several
     * repeat the wording of messages in ErrorMessageUtil, such as the duplicate email, duplicate
     * username and unverified email texts. The two sets are separate literals, so editing one
     * leaves the other as it was.
     */
    public static final String tokenExpired = "Access token has expired.  Please log in again.";
    /**
     * badCredentials mentions only email, while ErrorMessageUtil.BAD_CREDENTIALS also names a
     * username, so the two classes word this failure differently.
     */
    public static final String badCredentials = "Bad email or password.";
    public static final String duplicateEmailError = "Email already in use.";
    public static final String duplicateUsernameError = "Username already in use.";
    public static final String unverifiedEmail = "Email has not be verified.";
    public static final String unknownEmailError = "Email was not found.  Please try again.";
    public static final String invalidVerificationCode = "Invalid verification code.";
    public static final String incorrectCredentialsError = "Incorrect password, please try again.";
    public static final String unauthenticatedError = "You're currently not logged in.  Please log in to continue.";
    public static final String facebookGraphRequestFailedError = "There was an error retrieving data from Facebook.";
    public static final String invalidFacebookAccessToken = "Your Facebook access token is invalid.";
    public static final String linkFacebookError = "Your Facebook account has already been linked to a different account.";
    public static final String inviteContactsError = "There was an issue sending out invites, please try again.";
    public static final String missinFileError = "Missing file.";
    public static final String missingPresignedUrlError = "Missing presigned url.";
    /**
     * unknownUploadError matches ErrorMessageUtil.UNKNOWN_ERROR word for word, whereas
     * unknownError above sends the reader to a support contact instead of asking for a retry.
     */
    public static final String unknownUploadError = "Unknown error, please try again.";
    public static final String subscriptionNotAvailableError = "Subscription is not available for this device.";
    public static final String noProductSelectedError = "Please select a product.";
    public static final String unknownProductError = "Unknown product.";
    /**
     * unknownSubscriptionError has exactly the same text as unknownError; they are independent
     * fields, so keeping them alike after an edit means changing both.
     */
    public static final String unknownSubscriptionError = "Unknown error, please contact help@support.example";
    public static final String paymentNotAllowedError = "Payment is not allowed on your device, please contact help@support.example";
    public static final String subscriptionUnableToVerifyError = "Unable to verify purchase of subscription, please contact help@support.example";
    public static final String invalidPaymentError = "Your current payment method is invalid, please contact help@support.example";
    public static final String purchaseRestoreError = "An error occurred while restoring your purchases, please contact help@support.example";
    public static final String duplicateTransaction = "A transaction from this iTunes account already exists.  Please sign into a different iTunes account to continue.";
    public static final String noPurchasesToRestoreError = "There were no purchases to restore.";

    /* Alerts */
    public static final String purchasesRestoredAlert = "Your purchases were restored successfully.";
    /**
     * Alert texts confirm an outcome or give an instruction rather than report a failure.
     */
    public static final String starterPackRestoredAlert = "Starter pack has been restored.";
    public static final String restoreLifetimePurchaseAlert = "To restore your lifetime subscription, please contact help@support.example";

    /* Events */
    public static final String openNotificationEvent = "OPEN_NOTIFICATION_EVENT";
    /**
     * Event identifiers end in _EVENT and copy their field names; for example openAppEvent holds
     * "OPEN_APP_EVENT". Because these are exact tokens, any change of spelling or case produces a
     * different string that no longer equals the old one.
     */
    public static final String openAppEvent = "OPEN_APP_EVENT";
    public static final String startSessionEvent = "START_SESSION_EVENT";
    public static final String homeActionEvent = "HOME_ACTION_EVENT";
    public static final String clickTagEvent = "CLICK_TAG_EVENT";
    public static final String clickTabEvent = "CLICK_TAB_EVENT";
    public static final String createPostEvent = "CREATE_POST_EVENT";
    public static final String savePostEvent = "SAVE_POST_EVENT";
    public static final String setPostPrivateEvent = "SET_POST_PRIVATE_EVENT";
    public static final String clickAppreciateEvent = "CLICK_APPRECIATE_EVENT";
    /**
     * submitQuickThxEvent writes QUICKTHX as one word, while the goal events further down write
     * QUICK_THX; the two spellings are different strings.
     */
    public static final String submitQuickThxEvent = "SUBMIT_QUICKTHX_EVENT";
    public static final String clickCalendarDayEvent = "CLICK_CALENDAR_DAY_EVENT";
    public static final String scrollToFirstRunDayEvent = "SCROLL_TO_FIRST_RUN_DAY_EVENT";
    public static final String viewFirstRunGoalsDayEvent = "VIEW_FIRST_RUN_GOALS_DAY_EVENT";
    public static final String clickHomeMessageEvent = "CLICK_HOME_MESSAGE_EVENT";
    public static final String clickHomeCourseEvent = "CLICK_HOME_COURSE_EVENT";
    public static final String viewCourseEvent = "VIEW_COURSE_EVENT";
    public static final String followCourseEvent = "FOLLOW_COURSE_EVENT";
    public static final String unfollowCourseEvent = "UNFOLLOW_COURSE_EVENT";
    public static final String segueToDiscoverDetailEvent = "SEGUE_TO_DISCOVER_DETAIL_EVENT";
    public static final String segueToDiscoverDetailCourseEvent = "SEGUE_TO_DISCOVER_DETAIL_COURSE_EVENT";
    public static final String addCommentEvent = "ADD_COMMENT_EVENT";
    public static final String segueToDiscoverDetailLeaderEvent = "SEGUE_TO_DISCOVER_DETAIL_LEADER_EVENT";
    public static final String segueToUserProfileEvent = "SEGUE_TO_USER_PROFILE_EVENT";
    public static final String viewJourneyEvent = "VIEW_JOURNEY_EVENT";
    public static final String viewLeaderJourneyEvent = "VIEW_LEADER_JOURNEY_EVENT";
    public static final String viewPersonalProfileEvent = "VIEW_PERSONAL_PROFILE_EVENT";
    public static final String viewUserProfileEvent = "VIEW_USER_PROFILE_EVENT";
    public static final String viewSettingsEvent = "VIEW_SETTINGS_EVENT";
    public static final String encodeProgressEvent = "ENCODE_PROGRESS_EVENT";
    public static final String s3TransferProgressEvent = "S3_TRANSFER_PROGRESS_EVENT";
    public static final String viewYourJourneyEvent = "VIEW_YOUR_JOURNEY_EVENT";
    public static final String viewWorldJourneyEvent = "VIEW_WORLD_JOURNEY_EVENT";
    public static final String checkPhotoAuthorizationEvent = "CHECK_PHOTO_AUTHORIZATION_EVENT";
    public static final String startCandleRevealEvent = "START_CANDLE_REVEAL_EVENT";
    public static final String resetCandleEvent = "RESET_CANDLE_EVENT";
    public static final String shareCandleEvent = "SHARE_CANDLE_EVENT";
    public static final String subscriptionErrorEvent = "SUBSCRIPTION_ERROR_EVENT";
    public static final String subscriptionVerifyErrorEvent = "SUBSCRIPTION_VERIFY_ERROR_EVENT";
    public static final String subscriptionUpsellEvent = "SUBSCRIPTION_UPSELL_EVENT";
    public static final String viewSubscriptionPopupEvent = "VIEW_SUBSCRIPTION_POPUP_EVENT";
    public static final String purchaseProductEvent = "PURCHASE_PRODUCT_EVENT";
    public static final String viewMomentCandleEvent = "VIEW_MOMENT_CANDLE_EVENT";
    /**
     * viewMomentCandleTimedEvent differs from viewMomentCandleEvent only by TIMED, and the two are
     * distinct tokens.
     */
    public static final String viewMomentCandleTimedEvent = "VIEW_MOMENT_CANDLE_TIMED_EVENT";
    public static final String submitToJourneyEvent = "SUBMIT_TO_JOURNEY_EVENT";
    public static final String removeHomeMessageSectionEvent = "REMOVE_HOME_MESSAGE_SECTION_EVENT";

    /* Constant Keys */

    public static final String sentThxCountKey = "SENT_THX_COUNT_KEY";

    /**
     * Key values follow the same pattern with a _KEY suffix; for example usedCandleCountKey holds
     * "USED_CANDLE_COUNT_KEY".
     */
    public static final String usedCandleCountKey = "USED_CANDLE_COUNT_KEY";

    public static final String lastQuickThxCountKey = "LAST_QUICKTHX_COUNT_KEY";

    public static final String lastQuickThxTimeKey = "LAST_QUICKTHX_TIME_KEY";

    public static final String viewedSessionsCountKey = "VIEWED_SESSIONS_COUNT_KEY";

    public static final String lastReviewDateKey = "LAST_REVIEW_DATE_KEY";

    public static final String enabledShortTokenKey = "ENABLED_SHORT_TOKEN_KEY";

    public static final String disabledQuickThxKey = "DISABLED_QUICKTHX_KEY";

    public static final String lastAppBackgroundTimeKey = "LAST_APP_BACKGROUND_TIME_KEY";

    public static final String minimumBuildKey = "MINIMUM_BUILD_KEY";

    /**
     * These two attribution fields keep the upper-case pattern but carry no _KEY suffix, unlike
     * the keys around them.
     */
    public static final String appsFlyerAttributionCampaign = "APPSFLYER_ATTRIBUTION_CAMPAIGN";
    public static final String appsFlyerAttributionMediaSource = "APPSFLYER_ATTRIBUTION_MEDIA_SOURCE";

    public static final String subscriptionProductIdKey = "SUBSCRIPTION_PRODUCT_ID_KEY";

    public static final String inviteIdKey = "INVITE_ID_KEY";
    public static final String branchCourseIdKey = "BRANCH_COURSE_ID_KEY";
    public static final String branchOriginKey = "BRANCH_ORIGIN_KEY";
    public static final String branchParametersKey = "BRANCH_PARAMETERS_KEY";

    public static final String branchClickIdKey = "BRANCH_CLICK_ID_KEY";

    /**
     * countPostViewEngagementEvent is placed among the keys yet ends in _EVENT like the event
     * identifiers above.
     */
    public static final String countPostViewEngagementEvent = "COUNT_POST_VIEW_ENGAGEMENT_EVENT";

    /* Goal Events */
    public static final String goalOpenPublicJournalEvent = "GOAL_OPEN_PUBLIC_JOURNAL_EVENT";
    /**
     * Goal event values add a GOAL_ prefix to the event pattern, for example
     * "GOAL_SUBSCRIBE_EVENT".
     */
    public static final String goalTapQuickThxEvent = "GOAL_TAP_QUICK_THX_EVENT";
    public static final String goalCreateNewPrivatePostEvent = "GOAL_CREATE_NEW_PRIVATE_POST_EVENT";
    public static final String goalSubscribeEvent = "GOAL_SUBSCRIBE_EVENT";
    public static final String goalSendPostToFriendEvent = "GOAL_SEND_POST_TO_FRIEND_EVENT";
    public static final String goalPressTheCandleEvent = "GOAL_PRESS_THE_CANDLE_EVENT";

    /**
     * The day-numbered variants are three separate literals for days 1 to 3. Nothing here builds
     * the name from a number, so another day needs its own field.
     */
    public static final String goalTapQuickThxDay1Event = "GOAL_TAP_QUICK_THX_DAY_1_EVENT";
    public static final String goalTapQuickThxDay2Event = "GOAL_TAP_QUICK_THX_DAY_2_EVENT";
    public static final String goalTapQuickThxDay3Event = "GOAL_TAP_QUICK_THX_DAY_3_EVENT";

    /**
     * trialPeriodStatusChanged and userHasTrialAccess sit in the goal group but have neither the
     * GOAL_ prefix nor the _EVENT suffix.
     */
    public static final String trialPeriodStatusChanged = "TRIAL_PERIOD_STATUS_CHANGED";

    public static final String userHasTrialAccess = "USER_HAS_TRIAL_ACCESS";

    /* User Activity Micro-commitments */

    public static final String goalOpenTakeCareOfYouEvent = "GOAL_OPEN_TAKE_CARE_OF_YOU_EVENT";
    /**
     * Each of these three goal events shares its name stem with one course id below, for example
     * goalListen60SecondsEvent and courseIdListen60Seconds. Nothing in this class links them, so
     * renaming one leaves its partner unchanged.
     */
    public static final String goalOpenFacingUncertaintyWithGratitudeEvent = "GOAL_OPEN_FACING_UNCERTAINTY_WITH_GRATITUDE_EVENT";
    public static final String goalListen60SecondsEvent = "GOAL_LISTEN_60_SECONDS_EVENT";

    /* Course Ids */

    public static final String courseIdTakeCareOfYou = "9cf6992c-cf2d-11e9-86d1-6ad08ee0008f";
    /**
     * Course ids are fixed strings in the hyphenated hexadecimal UUID layout, kept as text. This
     * class neither parses nor checks them, so an edit must keep every character exact.
     */
    public static final String courseIdOpenFacingUncertaintyWithGratitude = "4b30e650-f035-11e9-8525-8c023674800c";
    public static final String courseIdListen60Seconds = "a9ea7f34-cf34-11e9-86d1-6ad08ee0008f";

}
