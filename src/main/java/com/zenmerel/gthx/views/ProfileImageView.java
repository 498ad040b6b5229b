/*
 * A FrameLayout that inflates the profile image layout and keeps references to its network image
 * view, coloured box and three text views, so that later calls can reach those children without
 * looking them up again.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.UserItem;

public class ProfileImageView extends FrameLayout {

    private NetworkImageView networkImageView;

    private FrameLayout coloredBoxLayout;

    private CustomTextView firstNameTextview;
    private CustomTextView lastNameTextView;
    private CustomTextView textView;

    /**
     * Three distinct user-type codes, 0 to 2, given as public constants so callers can refer to
     * them by name.
     */
    public static final int USER_TYPE_FOLLOWING = 0;
    public static final int USER_TYPE_INVITE = 1;
    public static final int USER_TYPE_THING = 2;

    public ProfileImageView(Context context) {
        super(context);
        setUp();
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }


    /**
     * Each constructor calls setUp, so every child reference is in place as soon as the view is
     * built.
     */
    private void setUp() {

        View view = inflate(getContext(), R.layout.profile_image_view, this);

        coloredBoxLayout = view.findViewById(R.id.coloredBoxLayout);

        firstNameTextview = view.findViewById(R.id.firstNameTextview);
        lastNameTextView = view.findViewById(R.id.lastNameTextView);

        networkImageView = view.findViewById(R.id.networkImageView);

        textView = view.findViewById(R.id.textView);
    }

    public void update(UserItem userItem) {

    }

    public void update(String string, int userType, String firstName) {



    }

}
