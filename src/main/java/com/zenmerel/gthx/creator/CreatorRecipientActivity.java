/*
 * Lets the user pick one recipient for a thx, either from friends fetched from the server or from
 * the device's contacts, and sends the media keys the activity was started with to that recipient.
 * onCreate reads the keys from the intent, wires two RecyclerViews to their adapters and selects
 * the friends tab. buttonSelected switches tabs and calls loadData, which either asks
 * ContentManager for users or, once the consent popup has been confirmed and READ_CONTACTS
 * granted, runs queryForContacts. Tapping an item in either list stores it in currentUserItem and
 * reveals the send bar, and the send button passes it to ContentManager.addClick. Device contacts
 * are read once into a cache list and filtered by the search text into the list the contacts
 * adapter shows.
 */
package com.zenmerel.gthx.creator;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.RecipientDTO;
import com.zenmerel.gthx.models.UserItem;
import com.zenmerel.gthx.views.CustomButtonView;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends FragmentActivity so the tooltip fragment can be attached through
 * getSupportFragmentManager; the two public getters at the end forward values from the friends
 * adapter.
 */
public class CreatorRecipientActivity extends FragmentActivity {
    // intent keys
    public static String PARAM_QUICK_THX_ID = "PARAM_QUICK_THX_ID";
    public static String PARAM_IMAGE_KEY = "PARAM_IMAGE_KEY";
    public static String PARAM_AUDIO_KEY = "PARAM_AUDIO_KEY";
    public static String PARAM_VIDEO_KEY = "PARAM_VIDEO_KEY";
    /**
     * Read with getIntExtra and a default of -1, so a caller that omits it sends -1 to addClick as
     * the duration.
     */
    public static String PARAM_DURATION_KEY = "PARAM_DURATION_KEY";
    public static String PARAM_S3_PREFIX = "PARAM_S3_PREFIX";
    public static String PARAM_TYPE = "PARAM_TYPE";

    // views
    private ImageView closeImageView;
    private CustomButtonView friendsButton;
    private CustomButtonView contactsButton;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private RecyclerView phoneContactRecyclerView;
    private LinearLayout sendThxLayout;
    private CustomButtonView sendButton;
    private CustomTextView recipientTextView;

    private NestedScrollView contactScrollView;

    // adapters
    private CreatorRecipientAdapter creatorRecipientAdapter;
    private CreatorRecipientPhoneContactAdapter creatorRecipientPhoneContactAdapter;

    // data
    private ArrayList<RecipientDTO> recipientDTOs;
    /**
     * Cache of every qualifying device contact, filled by queryForContacts only while it is empty,
     * so the provider is read once per activity unless nothing qualified.
     */
    private ArrayList<UserItem> recipientActualPhoneContactDTOS;
    /**
     * Filtered copy of the cache, handed to the contacts adapter; it is cleared and refilled in
     * place on each search.
     */
    private ArrayList<UserItem> recipientPhoneContactDTOS;
    private String quickThxId;
    private String imageKey;
    private String audioKey;
    private String videoKey;
    private int durationKey;
    /**
     * Set just before addClick and cleared only on failure or when there is no target; on success
     * the activity finishes, so it blocks repeat sends while a request is pending.
     */
    private boolean isSending;
    private String analyticType;
    private String s3Prefix;

    // view
    private FrameLayout toolTipFragmentHolder;
    private boolean isOnboarding;
    /**
     * Last item tapped in either list; the send button and its success callback both read it, so a
     * recipient must be tapped before sending.
     */
    private UserItem currentUserItem;
    private FrameLayout contactPopupLayout;
    private TextView contactPopupPrivacyPolicyTextView;
    private TextView contactPopupCancelTextView;
    private TextView contactPopupConfirmTextView;

    // state
    private boolean isPopupVisible;


    /**
     * The friends tab is selected before the search TextWatcher is attached, so clearing the
     * search field during that first selection does not trigger an extra load.
     */
    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.creator_recipient_activity);

        closeImageView = findViewById(R.id.closeImageView);
        friendsButton = findViewById(R.id.friendsButton);
        contactsButton = findViewById(R.id.contactsButton);
        searchEditText = findViewById(R.id.searchEditText);
        recyclerView = findViewById(R.id.recyclerView);
        contactScrollView = findViewById(R.id.contactScrollView);
        phoneContactRecyclerView = findViewById(R.id.phoneContactRecyclerView);
        sendThxLayout = findViewById(R.id.sendThxLayout);
        sendButton = findViewById(R.id.sendButton);
        recipientTextView = findViewById(R.id.recipientTextView);
        toolTipFragmentHolder = findViewById(R.id.toolTipFragmentHolder);
        contactPopupLayout = findViewById(R.id.contactPopupLayout);
        contactPopupPrivacyPolicyTextView = findViewById(R.id.contactPopupPrivacyPolicyTextView);
        contactPopupCancelTextView = findViewById(R.id.contactPopupCancelTextView);
        contactPopupConfirmTextView = findViewById(R.id.contactPopupConfirmTextView);

        // intial data
        quickThxId = getIntent().getStringExtra(PARAM_QUICK_THX_ID);
        imageKey = getIntent().getStringExtra(PARAM_IMAGE_KEY);
        audioKey = getIntent().getStringExtra(PARAM_AUDIO_KEY);
        videoKey = getIntent().getStringExtra(PARAM_VIDEO_KEY);
        durationKey = getIntent().getIntExtra(PARAM_DURATION_KEY, -1);
        s3Prefix = getIntent().getStringExtra(PARAM_S3_PREFIX);
        analyticType = getIntent().getStringExtra(PARAM_TYPE);

        // state
        isSending = false;
        isPopupVisible = false;

        // rv setup
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(llm);

        // A second manager is created because a LayoutManager can be attached to only one
        // RecyclerView at a time.
        llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);

        phoneContactRecyclerView.setLayoutManager(llm);

        // init
        recipientActualPhoneContactDTOS = new ArrayList<>();
        recipientDTOs = new ArrayList<>();
        // The friends adapter is built on the same list that loadData clears and refills.
        creatorRecipientAdapter = new CreatorRecipientAdapter(this, recipientDTOs);

        recyclerView.setAdapter(creatorRecipientAdapter);

        recipientPhoneContactDTOS = new ArrayList<>();
        creatorRecipientPhoneContactAdapter = new CreatorRecipientPhoneContactAdapter(this, recipientPhoneContactDTOS);

        phoneContactRecyclerView.setAdapter(creatorRecipientPhoneContactAdapter);

        // view changes
        this.sendThxLayout.setVisibility(View.GONE);
        // The send bar stays hidden until an item is tapped, and the consent popup until the
        // contacts tab is opened without stored consent.
        this.contactPopupLayout.setVisibility(View.GONE);

        // default
        buttonSelected(friendsButton);

        // listeners
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged (CharSequence s, int start, int before, int count) {

            }

            // Every edit reloads the current tab with the new text, including the setText("") in
            // buttonSelected; on the friends tab each change sends a new server request.
            @Override public void afterTextChanged (Editable s) {
                loadData(searchEditText.getText().toString());
            }
        });

        this.creatorRecipientAdapter.setCreatorRecipientListener(new CreatorRecipientAdapter.CreatorRecipientListener() {
            @Override public void onClick (UserItem userItem) {
                // A null item is ignored, leaving any earlier selection and the send bar as they
                // were.
                if (userItem == null) {
                    return;
                }

                currentUserItem = userItem;

                recipientTextView.setText(userItem.name);
                sendThxLayout.setVisibility(View.VISIBLE);
            }

            // Switches to the contacts tab, which can open the consent popup.
            @Override public void addFriend () {
                buttonSelected(contactsButton);
            }
        });

        this.creatorRecipientPhoneContactAdapter.setCreatorRecipientListener(new CreatorRecipientPhoneContactAdapter.CreatorRecipientListener() {
            @Override public void onClick (UserItem userItem) {
                if (userItem == null) {
                    return;
                }

                currentUserItem = userItem;

                recipientTextView.setText(userItem.name);
                sendThxLayout.setVisibility(View.VISIBLE);
            }
        });

        setOnClicks();

        // Keeps the keyboard hidden on entry instead of opening it for the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //region Permissions
    private static int REQUEST_CODE_READ_CONTACTS = 1337;

    @Override public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because queryForContacts requests READ_CONTACTS alone;
        // on denial nothing is loaded and the contacts list keeps its contents.
        if (requestCode == REQUEST_CODE_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                queryForContacts();
            }
        }
    }
    //endregion

    //region Clicks
    private void setOnClicks () {
        // close
        this.closeImageView.setOnClickListener(new View.OnClickListener() {
            // Returns RESULT_OK with a "creator" flag, the same result a successful send to a
            // recipient without phone or email gives.
            @Override public void onClick (View v) {
                Intent intent = new Intent();
                intent.putExtra("creator", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // friends
        this.friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                buttonSelected(friendsButton);
            }
        });

        // contacts
        this.contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                buttonSelected(contactsButton);
            }
        });

        // send
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                // A tap while a send is pending, or before any recipient is chosen, only shows the
                // generic error toast.
                if (isSending) {
                    Toast.makeText(CreatorRecipientActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                } else if (currentUserItem == null) {
                    Toast.makeText(CreatorRecipientActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    boolean isWorld = false;

                    // A null type throws here and is swallowed, so such an item is treated as not
                    // world.
                    try {
                        isWorld = currentUserItem.type.equals("world");
                    } catch (Exception e) {}

                    final boolean firstRunIsWorld = isWorld;

                    // The target defaults to the user id, a non-empty phone wins over an email,
                    // and both get a prefix; a contact with phone 555 and an email is sent to
                    // "phone:555".
                    String to = currentUserItem.userId;

                    if (currentUserItem.phone != null && !currentUserItem.phone.isEmpty()) {
                        to = "phone:" + currentUserItem.phone;
                    } else if (currentUserItem.email != null && !currentUserItem.email.isEmpty()) {
                        to = "email:" + currentUserItem.email;
                    }

                    final String firstRunTo = to;

                    isSending = true;

                    // With no phone, no email and a null userId there is nothing to address, so
                    // the flag is reset and nothing is sent.
                    if (to == null) {
                        isSending = false;
                        Toast.makeText(CreatorRecipientActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                    } else {
                        // Sends the keys read from the intent with the computed target and
                        // isWorld; one of the two callbacks runs when the request ends.
                        ContentManager.INSTANCE.addClick(imageKey, to, null, audioKey, videoKey, durationKey, isWorld, quickThxId, s3Prefix, new ApiManager.ApiListener() {
                            @Override public void success (JSONObject jsonObject, JSONArray jsonArray) {
                                AnalyticsManager.INSTANCE.logEvent("SUBMIT_TO_JOURNEY_EVENT", new String[][] {{"type", analyticType}});

                                // Recomputed from currentUserItem with the same tests used to
                                // build the target, so it is true exactly when the target got a
                                // phone or email prefix.
                                boolean hasPhoneOrEmail = (currentUserItem.phone != null && !currentUserItem.phone.isEmpty()) || (currentUserItem.email != null && !currentUserItem.email.isEmpty());

                                // first run
                                if (firstRunTo.equals(ProfileManager.INSTANCE.getCurrentUser().userId)) {
                                    ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_CREATE_NEW_PRIVATE_POST_EVENT", null);
                                } else if (!firstRunIsWorld) {
                                    // to a friend
                                    ContentManager.INSTANCE.addEvent("first_run", "item", "GOAL_SEND_POST_TO_FRIEND_EVENT", null);
                                }

                                // Phone and email recipients get the item through a share chooser
                                // whose text is a link built from the returned click_id; if
                                // click_id is missing, the link ends with an empty id.
                                if (hasPhoneOrEmail) {
                                    String clickId = "";

                                    try {
                                        clickId = jsonObject.getString("click_id");
                                    } catch (Exception e) {}

                                    String url = "https://share.example/link?click_id=" + clickId;

                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, url);

                                    // Only email recipients get EXTRA_EMAIL filled in; for phone
                                    // recipients the intent carries no address.
                                    if (currentUserItem.email != null && !currentUserItem.email.isEmpty()) {
                                        intent.putExtra(Intent.EXTRA_EMAIL , new String[] {currentUserItem.email});
                                    }

                                    // The activity finishes right after starting the share intent,
                                    // without setting a result.
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("creator", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }

                            @Override public void failed (ApiError apiError, VolleyError volleyError) {
                                // Nothing was sent, so send can be tapped again.
                                isSending = false;
                                Toast.makeText(CreatorRecipientActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });

        this.contactPopupPrivacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                // Opens the privacy policy page in whichever app handles ACTION_VIEW for that
                // address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/#/privacy"));
                startActivity(intent);
            }
        });

        this.contactPopupCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                // Declining returns to the friends tab and resets isPopupVisible, so a later tap
                // on contacts shows the popup again.
                buttonSelected(friendsButton);

                isPopupVisible = false;
                contactPopupLayout.setVisibility(View.GONE);
            }
        });

        this.contactPopupConfirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                // Stores consent in shared preferences, so in later sessions the popup is skipped
                // and loadData reads contacts directly.
                SharedPreferencesManager.INSTANCE.getEditor().putBoolean("SEND_THX_CONTACT", true).commit();

                isPopupVisible = false;
                contactPopupLayout.setVisibility(View.GONE);

                // With consent given, the device contacts can be read.
                queryForContacts();
            }
        });
    }
    //endregion

    //region Data
    private void buttonSelected (CustomButtonView buttonView) {
        // Both buttons are reset to unselected orange text before the chosen one is marked, so
        // exactly one tab is selected afterwards.
        this.friendsButton.setSelected(false);
        this.contactsButton.setSelected(false);

        this.friendsButton.setTextColor(Color.parseColor("#F87A29"));
        this.contactsButton.setTextColor(Color.parseColor("#F87A29"));

        buttonView.setSelected(true);
        buttonView.setTextColor(Color.WHITE);

        // Once the TextWatcher is attached, this also calls loadData with an empty string before
        // the explicit call below.
        this.searchEditText.setText("");

        loadData(null);

        // Which list is shown follows the selection flag set above, not the argument.
        if (this.friendsButton.isSelected()) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.contactScrollView.setVisibility(View.GONE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            this.contactScrollView.setVisibility(View.VISIBLE);

            // The popup appears only while no consent is stored, and isPopupVisible stops repeated
            // taps on contacts from opening it again while it shows.
            if (!SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("SEND_THX_CONTACT", false) && !isPopupVisible) {
                isPopupVisible = true;

                this.contactPopupLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadData (String searchText) {
        // The friends list is cleared on every call, including contacts-tab loads; it is refilled
        // only when the server answers.
        this.recipientDTOs.clear();

        if (this.friendsButton.isSelected()) {
            // The search text goes to the server as given, which is null on a tab switch and ""
            // after clearing; the list is cleared again in the callback so each response replaces
            // the list rather than adding to it.
            ContentManager.INSTANCE.getUsers(searchText, -1, new ApiManager.ApiListener() {
                @Override public void success (JSONObject jsonObject, JSONArray jsonArray) {
                    try {
                        recipientDTOs.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is serialized back to a JSON string and mapped
                            // onto RecipientDTO by Gson; a parse error leaves the loop, is
                            // swallowed, and skips the adapter update.
                            recipientDTOs.add(new Gson().fromJson(jsonArray.get(i).toString(), RecipientDTO.class));
                        }

                        creatorRecipientAdapter.update(recipientDTOs);

                        // The tooltip fragment is attached only after the first successful friends
                        // load; the flag is set to false first, so later loads never attach it
                        // again.
                        if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("FIRST_RUN_CREATOR_SEND", true)) {
                            SharedPreferencesManager.INSTANCE.getEditor().putBoolean("FIRST_RUN_CREATOR_SEND", false).commit();

                            CreatorSendToolTipsFragment creatorSendToolTipsFragment = new CreatorSendToolTipsFragment();

                            getSupportFragmentManager().beginTransaction().replace(toolTipFragmentHolder.getId(), creatorSendToolTipsFragment).commit();
                        }
                    } catch (Exception e) {

                    }
                }

                // A failed request is ignored, with no toast and no retry.
                @Override public void failed (ApiError apiError, VolleyError volleyError) {

                }
            });
        } else if (SharedPreferencesManager.INSTANCE.getSharedPreferences().getBoolean("SEND_THX_CONTACT", false)) {
            // The contacts tab never uses searchText; queryForContacts reads the field itself.
            // Device contacts are read only once the user has consented in the popup.
            queryForContacts();
        }
    }

    private void queryForContacts () {
        // Without the permission this only requests it; loading resumes in
        // onRequestPermissionsResult once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        } else {
            // The provider is read only while the cache is empty, so later searches filter in
            // memory; if no contact qualified, the provider is read again on every call.
            if (recipientActualPhoneContactDTOS.isEmpty()) {
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                // A null cursor or zero rows skips the loop, and a non-null cursor is still closed
                // below.
                if ((cur != null ? cur.getCount() : 0) > 0) {
                    while (cur != null && cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        final UserItem userItem = new UserItem();
                        userItem.name = name;

                        boolean has_phone_number = (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0);

                        // Each phone row overwrites userItem.phone, so the last number the
                        // provider returns for the contact is kept.
                        if (has_phone_number) {
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);

                            while (pCur.moveToNext()) {
                                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                userItem.phone = phoneNo;
                            }

                            pCur.close();
                        }

                        // Emails are queried for every contact but read only when no phone was
                        // found; each email row overwrites the previous one, so the last is kept,
                        // and hasEmails records that at least one existed.
                        Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);

                        boolean hasPhone = userItem.phone != null;
                        boolean hasEmails = false;

                        while (!hasPhone && eCur.moveToNext()) {
                            hasEmails = true;

                            if (userItem.phone == null) {
                                userItem.email = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            }

                            hasPhone = userItem.phone != null;
                        }

                        eCur.close();

                        // keep contacts with a phone number or at least one email
                        if (hasPhone || hasEmails) {
                            recipientActualPhoneContactDTOS.add(userItem);
                        }
                    }
                }

                if (cur != null) {
                    cur.close();
                }
            }

            // The filtered list is rebuilt from the cache on every call, using the current search
            // field.
            recipientPhoneContactDTOS.clear();

            for (int i = 0; i < recipientActualPhoneContactDTOS.size(); i++) {
                // Matching is a case-insensitive substring test on the display name; searching
                // "An" matches "Dana" because both are lower-cased, giving "an" inside "dana".
                String searchText = searchEditText.getText().toString().toLowerCase();
                boolean contains = false;

                if (!searchText.isEmpty()) {
                    contains = recipientActualPhoneContactDTOS.get(i).name.toLowerCase().contains(searchText);
                }

                // An empty search keeps every cached contact.
                if (searchText.isEmpty()) {
                    contains = true;
                }

                if (contains) {
                    recipientPhoneContactDTOS.add(recipientActualPhoneContactDTOS.get(i));
                }
            }


            // An empty result becomes one placeholder item of type EMPTY whose name holds the
            // message, so the list never shows zero rows; the message tells no contacts apart from
            // no matches.
            if (recipientPhoneContactDTOS.isEmpty()) {
                UserItem userItem = new UserItem();
                userItem.type = "EMPTY";

                if (searchEditText.getText().toString().isEmpty()) {
                    userItem.name = "You don’t have any contacts saved in your phone. (I’m not even mad, that’s amazing.) Add contacts to your phone in order for them to show up here.";
                } else {
                    userItem.name = "No results found.";
                }

                recipientPhoneContactDTOS.add(userItem);
            }

            // The adapter was built on this list, which was refilled in place, and is told to
            // redraw every row.
            creatorRecipientPhoneContactAdapter.notifyDataSetChanged();
        }
    }
    //endregion

    //region Tooltip
    public int getAddFriendsTextViewToolTipY () {
        // Both getters forward to the friends adapter, so they report its add-friends text view,
        // not anything in the contacts list.
        return this.creatorRecipientAdapter.getAddFriendsTextViewToolTipY();
    }

    public int getAddFriendsTextViewToolTipHeight () {
        return this.creatorRecipientAdapter.getAddFriendsTextViewToolTipHeight();
    }
    //endregion
}
