// The Profile tab: hosts ProfileFragment, ProfileSettingsFragment and ProfilePublicFragment on a back stack.
package com.zenmerel.gthx.main.profile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.profile.ProfileFragment;
import com.zenmerel.gthx.profile.ProfilePublicFragment;
import com.zenmerel.gthx.profile.ProfileSettingsFragment;

/**
 * Profile tab. ProfileFragment is the root of a child stack; settings and the public profile are
 * pushed on it. Their back and close buttons call the activity's onBackPressed, which pops this
 * stack. MainActivity forwards the photo flow here for the settings page on top.
 */
public class ProfileContainerFragment extends Fragment {

    private static final String TAG_ROOT = "ProfileFragment";

    private ProfileFragment profileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_container_fragment, container, false);

        // The child manager outlives this view, so the root is added only once.
        Fragment root = getChildFragmentManager().findFragmentByTag(TAG_ROOT);
        if (root instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) root;
        } else {
            profileFragment = new ProfileFragment();
            getChildFragmentManager().beginTransaction().add(R.id.profileContainerLayout, profileFragment, TAG_ROOT).commit();
        }

        // ProfileFragment's clicks call this listener without a null check.
        profileFragment.setProfileFragmentListener(new ProfileFragment.ProfileFragmentListener() {
            @Override
            public void settingsOnClick() {
                push(new ProfileSettingsFragment());
            }

            @Override
            public void publicOnClick() {
                // ProfilePublicFragment reads its arguments without a null check.
                ProfilePublicFragment profilePublicFragment = new ProfilePublicFragment();
                Bundle bundle = new Bundle();
                bundle.putString(ProfilePublicFragment.PARAM_USER_ID, ProfileManager.INSTANCE.getCurrentUser().userId);
                profilePublicFragment.setArguments(bundle);
                push(profilePublicFragment);
            }
        });

        return view;
    }

    private void push(Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(R.id.profileContainerLayout, fragment).addToBackStack(null).commit();
    }

    /**
     * Reloads the root page, but only while its views exist.
     */
    public void loadData() {
        if (profileFragment != null && profileFragment.getView() != null) {
            profileFragment.loadData();
        }
    }

    /**
     * Pops every pushed page, back to ProfileFragment.
     */
    public void resetFragmentStacks() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void openCamera() {
        ProfileSettingsFragment settingsFragment = getSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.openCamera();
        }
    }

    public void setImage() {
        ProfileSettingsFragment settingsFragment = getSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.setImage();
        }
    }

    /**
     * A null uri means the camera's own file (request 2001); the gallery passes the picked image.
     */
    public void setImage(Uri uri) {
        ProfileSettingsFragment settingsFragment = getSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.setImage(uri);
        }
    }

    private ProfileSettingsFragment getSettingsFragment() {
        if (!isAdded()) {
            return null;
        }
        Fragment top = getChildFragmentManager().findFragmentById(R.id.profileContainerLayout);
        return top instanceof ProfileSettingsFragment ? (ProfileSettingsFragment) top : null;
    }
}
