/*
 * Hosts a ProfilePublicFragment full screen and passes it the user id this activity was started
 * with. The id is copied from the intent extra into the fragment's arguments, and the fragment is
 * placed in rootLayout.
 */
package com.zenmerel.gthx.profile;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenmerel.gthx.R;

public class ProfilePublicActivity extends FragmentActivity {

    public static final String PARAM_USER_ID = "PARAM_USER_ID";

    private FrameLayout rootLayout;
    private ProfilePublicFragment profilePublicFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_public_activity);

        rootLayout = findViewById(R.id.rootLayout);

        // A missing extra gives null here, and the fragment then falls back to the signed-in
        // user's id.
        String userId = getIntent().getStringExtra(PARAM_USER_ID);
        profilePublicFragment = new ProfilePublicFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ProfilePublicFragment.PARAM_USER_ID, userId);
        profilePublicFragment.setArguments(bundle);
        // This runs on every onCreate, recreation included, so a fresh fragment replaces whatever
        // the container held. The commit is allowed even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(rootLayout.getId(), profilePublicFragment).commitAllowingStateLoss();
    }
}
