/*
 * Lets the signed-in user view and edit their profile, change their password and log out.
 * onCreateView binds the form and caps the bio field at 150 characters. loadData then fetches
 * settings, and updateProfile fills the form from ProfileManager's current user. The update button
 * checks required fields and the email format, then sends every field through
 * ProfileManager.updateSettings, with the phone rebuilt from the picker's calling code. Picture
 * changes are handed to the owner through ProfileSettingsEditFragmentListener, and the owner can
 * show the progress bar with showUploadingImage until the next updateProfile hides it.
 */
package com.zenmerel.gthx.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.splash.SplashActivity;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSettingsEditFragment extends Fragment {

    // Interface
    private ProfileSettingsEditFragmentListener profileSettingsEditFragmentListener;

    // UI
    private LinearLayout replaceImageLayout;
    private ImageView profileImageView;
    private ProgressBar progressBar;
    private EditText usernameEditText;
    private EditText firstNameEditText;
    /**
     * Holds the last name: it is filled from lastName and sent back as the last name.
     */
    private EditText fullNameEditText;
    /**
     * Holds the bio: it is filled from and sent as the user's bio.
     */
    private EditText intentionEditText;
    private EditText emailEditText;
    private CountryCodePicker countryCodePicker;
    private EditText phoneEditText;
    private TextView updateInfoTextView;
    private EditText currentPasswordEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    private TextView changePasswordTextView;
    private TextView intentionCharacterCount;
    private TextView logoutTextView;

    /**
     * On Create View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null)
            view = inflater.inflate(R.layout.profile_settings_edit_fragment, container, false);

        replaceImageLayout = view.findViewById(R.id.replaceImageLayout);
        profileImageView = view.findViewById(R.id.profileImageView);
        progressBar = view.findViewById(R.id.progressBar);
        usernameEditText = view.findViewById(R.id.usernameEditText);
        firstNameEditText = view.findViewById(R.id.firstNameEditText);
        fullNameEditText = view.findViewById(R.id.fullNameEditText);
        intentionEditText = view.findViewById(R.id.intentionEditText);
        intentionCharacterCount = view.findViewById(R.id.intentionCharacterCount);
        emailEditText = view.findViewById(R.id.emailEditText);
        countryCodePicker = view.findViewById(R.id.countryCodePicker);
        phoneEditText = view.findViewById(R.id.phoneEditText);
        updateInfoTextView = view.findViewById(R.id.updateInfoTextView);
        currentPasswordEditText = view.findViewById(R.id.currentPasswordEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        retypePasswordEditText = view.findViewById(R.id.retypePasswordEditText);
        changePasswordTextView = view.findViewById(R.id.changePasswordTextView);
        logoutTextView = view.findViewById(R.id.logoutTextView);

        // The bar starts hidden, and only showUploadingImage makes it visible.
        progressBar.setVisibility(View.GONE);

        intentionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Truncating calls setText, which fires afterTextChanged again. The second pass
                // finds 150 characters and only updates the counter, so there is no loop. Example:
                // pasting up to 160 characters trims the text to the first 150 and shows
                // "150/150".
                if(intentionEditText.getText().toString().length() > 150) {
                    intentionEditText.setText(intentionEditText.getText().toString().substring(0, 150));
                    // setText resets the cursor, so it is put back at the end.
                    intentionEditText.setSelection(intentionEditText.getText().toString().length());
                }
                intentionCharacterCount.setText(intentionEditText.getText().toString().length() + "/" + "150");
            }
        });

        // loadData is asynchronous, so the form fills only when the settings response arrives,
        // after this view is returned.
        loadData();
        setOnClicks();

        AnalyticsManager.INSTANCE.logEvent("VIEW_SETTINGS_EVENT", null);

        return view;
    }

    /**
     * Set On Clicks
     */
    private void setOnClicks() {
        replaceImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a picture is left to the listener; with none set, the tap does nothing.
                if(profileSettingsEditFragmentListener != null)
                    profileSettingsEditFragmentListener.editPictureOnClick();
            }
        });

        updateInfoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfileSettings();
            }
        });

        changePasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the session first, then restarts at SplashActivity. NEW_TASK with
                // CLEAR_TOP, plus finishAffinity, removes this activity and those below it with
                // the same affinity, so back does not return to the settings.
                ProfileManager.INSTANCE.logout();
                Intent i = new Intent(getContext(), SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finishAffinity();
            }
        });
    }

    /**
     * Load Data
     */
    public void loadData() {
        // The callback ignores the response and reads the current user from ProfileManager. On
        // failure the form keeps whatever it held, and a page the user has left is not filled.
        ProfileManager.INSTANCE.getSettings(new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                if (getContext() != null)
                    updateProfile();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {

            }
        });
    }

    /**
     * Update Profile
     */
    private void updateProfile() {
        // Hides any bar shown by showUploadingImage once the form is refilled.
        progressBar.setVisibility(View.GONE);

        // The cache key from ProfileManager is part of the request signature, so a new key forces
        // a fresh load of the picture even when imageKey is unchanged.
        Glide.with(getContext())
                .load(ProfileManager.INSTANCE.getCurrentUser().imageKey)
                .signature(new ObjectKey(ProfileManager.INSTANCE.getProfileCacheImageKey()))
                .placeholder(R.drawable.icon_profile)
                .into(profileImageView);

        usernameEditText.setText(ProfileManager.INSTANCE.getCurrentUser().username);

        firstNameEditText.setText(ProfileManager.INSTANCE.getCurrentUser().firstName);
        fullNameEditText.setText(ProfileManager.INSTANCE.getCurrentUser().lastName);
        intentionEditText.setText(ProfileManager.INSTANCE.getCurrentUser().bio);
        emailEditText.setText(ProfileManager.INSTANCE.getCurrentUser().email);

        // With an empty default region, parse accepts only numbers starting with "+". Others
        // throw, and the phone field then shows the stored number as it is.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(getContext());
        String phoneNumber = ProfileManager.INSTANCE.getCurrentUser().phoneNumber;
        try {
            // Example: a stored number of "+44" followed by national digits gives country code 44.
            // Removing "+44" leaves only the national digits for the field, and the picker is set
            // separately below.
            String countryCode = phoneUtil.parse(phoneNumber, "").getCountryCode() + "";
            phoneNumber = phoneNumber.replace("+" + countryCode, "");
            phoneEditText.setText(phoneNumber);
        }
        catch(Exception e) { phoneEditText.setText(phoneNumber); }

        // The picker is set from the stored country name code, which is kept apart from the
        // calling code parsed above.
        countryCodePicker.setCountryForNameCode(ProfileManager.INSTANCE.getCurrentUser().countryCode);
    }

    /**
     * Update User Profile Settings
     */
    private void updateProfileSettings() {

        // Form validated correctly
        boolean formValid = true;

        // Every check below runs before returning, so all bad fields are marked in one pass.
        String username = usernameEditText.getText().toString();
        String firstName = firstNameEditText.getText().toString();
        String lastName = fullNameEditText.getText().toString();
        String bio = intentionEditText.getText().toString();
        String email = emailEditText.getText().toString();

        if(firstName.isEmpty()) {
            firstNameEditText.setError("This field is required");
            formValid = false;
        }

        if(lastName.isEmpty()) {
            fullNameEditText.setError("This field is required");
            formValid = false;
        }

        if(username.isEmpty()) {
            usernameEditText.setError("This field is required");
            formValid = false;
        }

        // An empty email also fails the pattern check below, and that second setError replaces
        // this message with the format error.
        if(email.isEmpty()) {
            emailEditText.setError("This field is required");
            formValid = false;
        }

        // Validate that the email matches the android email pattern
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError("Must be a valid email address");
            formValid = false;
        }

        // Nothing is sent unless every check passed. The update call reads the fields again and
        // builds the phone as "+", the picker's calling code and the phone field, which reverses
        // the split done in updateProfile.
        if(!formValid)
            return;

        // Update the user settings
        ProfileManager.INSTANCE.updateSettings(
                firstNameEditText.getText().toString(),  // First name
                fullNameEditText.getText().toString(),  // Last name
                intentionEditText.getText().toString(),
                ProfileManager.INSTANCE.getCurrentUser().imageKey,  // Image Key
                emailEditText.getText().toString(),  // Email address
                usernameEditText.getText().toString(),  // Username
                "+" + countryCodePicker.getSelectedCountryCode() + phoneEditText.getText().toString(),  // Phone Number
                countryCodePicker.getSelectedCountryNameCode(),  // Country Code
                new ApiManager.ApiListener() {
                    // Only success gives feedback, and the form keeps the entered values either
                    // way.
                    @Override
                    public void success(JSONObject jsonObject, JSONArray jsonArray) {
                        Toast.makeText(getActivity(), "Your profile has been successfully updated.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failed(ApiError apiError, VolleyError volleyError) {
                    }
                }
        );
    }

    /**
     * Change Password
     */
    private void changePassword() {

        // Check length
        if(passwordEditText.getText().toString().length() < 6) {
            // The length check runs before the match check, so a short pair gets only this message
            // even if the two fields differ.
            Toast.makeText(getActivity(), "Passwords must be 6 characters or more!", Toast.LENGTH_LONG).show();
            return;
        }

        // Check matches
        if(!passwordEditText.getText().toString().equals(retypePasswordEditText.getText().toString())) {
            // An exact comparison of the two entries, case and whitespace included.
            Toast.makeText(getActivity(), "Passwords must match.", Toast.LENGTH_LONG).show();
            return;
        }

        // The current password is sent along with the new one and is not checked locally, so it
        // may be empty here.
        ProfileManager.INSTANCE.resetPassword(null, passwordEditText.getText().toString(), null,
                currentPasswordEditText.getText().toString(), new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {
                // The password fields are not cleared after success.
                Toast.makeText(getActivity(), "Your password has been updated.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failed(ApiError apiError, VolleyError volleyError) {
            }
        });
    }

    /**
     * Set Profile Edit listener
     */
    public void setProfileSettingsEditFragmentListener(ProfileSettingsEditFragmentListener profileSettingsEditFragmentListener) {
        // Replaces any earlier listener; passing null turns picture taps off.
        this.profileSettingsEditFragmentListener = profileSettingsEditFragmentListener;
    }

    /**
     * Show Uploading Image
     */
    public void showUploadingImage() {
        // Stays visible until updateProfile runs and hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Profile Settings Edit Fragment Listener
     */
    public interface ProfileSettingsEditFragmentListener {
        /**
         * Called when the replace-image area is tapped.
         */
        public void editPictureOnClick();

    }
}
