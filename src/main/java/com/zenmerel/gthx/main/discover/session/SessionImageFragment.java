/*
 * Shows one image session of a course: a background image, the course and session titles, a main
 * image, a description and a secondary image, all read from the course and index in its arguments.
 * It has no playback, and its only action is the close button, which finishes the host activity.
 */
package com.zenmerel.gthx.main.discover.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.ModularFeedItem;
import com.zenmerel.gthx.network.VolleySingleton;

public class SessionImageFragment extends Fragment {

    /**
     * Argument keys that the host fills in; both must be set before the view is created, because
     * onCreateView reads them with no checks.
     */
    public static final String PARAM_COURSE = "PARAM_COURSE";
    public static final String PARAM_SESSION_INDEX = "PARAM_SESSION_INDEX";

    // Bind layout components
    private ImageView closeImageView;
    private NetworkImageView backgroundNetworkImageView;
    private TextView courseTitleTextView;
    private TextView courseSessionTextView;
    private TextView courseSessionTitleTextView;
    private NetworkImageView primaryNetworkImageView;
    private TextView descriptionTextView;
    private NetworkImageView secondaryNetworkImageView;

    // Local variables
    private CourseItem courseItem;
    private int sessionIndex;
    private ModularFeedItem courseSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns a view only when it was built with a layout id; otherwise the
        // layout is inflated below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null) {
            // Inflate the layout.
            view = inflater.inflate(R.layout.session_image_fragment, container, false);
        }

        // Bind layout components
        closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
        backgroundNetworkImageView = (NetworkImageView) view.findViewById(R.id.backgroundNetworkImageView);
        courseTitleTextView = (TextView) view.findViewById(R.id.courseTitleTextView);
        courseSessionTextView = (TextView) view.findViewById(R.id.courseSessionTextView);
        courseSessionTitleTextView = (TextView) view.findViewById(R.id.courseSessionTitleTextView);
        primaryNetworkImageView = (NetworkImageView) view.findViewById(R.id.primaryNetworkImageView);
        descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        secondaryNetworkImageView = (NetworkImageView) view.findViewById(R.id.secondaryNetworkImageView);

        // Save the course
        courseItem = (CourseItem) getArguments().getSerializable(PARAM_COURSE);
        sessionIndex = getArguments().getInt(PARAM_SESSION_INDEX);
        // The index picks this page's session from the shared course; an index outside the list
        // throws.
        courseSession = courseItem.sessions.items.get(sessionIndex);

        // Initialize the user interface
        backgroundNetworkImageView.setImageUrl("https://assets.example/app-dev/" + courseSession.backgroundImageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());
        courseTitleTextView.setText(courseItem.courseName);
        // Counts from 1, so index 0 reads "SESSION 1".
        courseSessionTextView.setText("SESSION " + (sessionIndex + 1));
        courseSessionTitleTextView.setText(courseSession.title);
        primaryNetworkImageView.setImageUrl(courseSession.imageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());
        descriptionTextView.setText(courseSession.description);
        secondaryNetworkImageView.setImageUrl("https://assets.example/app-dev/" + courseSession.secondaryImageUrl, VolleySingleton.getInstance(getActivity()).getImageLoader());

        // Set on clicks
        setOnClicks();

        return view;
    }

    private void setOnClicks() {
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity, which closes every session page at once.
                getActivity().finish();
            }
        });
    }
}
