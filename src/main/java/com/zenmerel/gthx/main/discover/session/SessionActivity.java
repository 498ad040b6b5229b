/*
 * Shows one course's sessions as swipeable pages, with one fragment per session chosen by its
 * media type, and opens on the session index passed in the intent. Each fragment gets the course
 * object and its own page index as arguments. The page listener keeps audio in step with the
 * visible page by pausing every audio fragment and then playing only the selected one. Each page
 * change, and the first page at launch, logs an analytics event and asks ContentManager to update
 * the course stats. Three fixed course ids also record a first-run goal event.
 */
package com.zenmerel.gthx.main.discover.session;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.global.ViewPagerFragmentAdapter;
import com.zenmerel.gthx.managers.AnalyticsManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.CourseItem;

public class SessionActivity extends FragmentActivity {

    /**
     * Intent extra keys: the course must be a Serializable CourseItem, and the session index falls
     * back to 0 when absent.
     */
    public static final String PARAM_COURSE = "PARAM_COURSE";
    public static final String PARAM_SESSION_INDEX = "PARAM_SESSION_INDEX";

    private ViewPager viewPager;
    private CourseItem courseItem;
    private int sessionIndex;

    private ViewPagerFragmentAdapter fragmentAdapter;
    /**
     * Holds one fragment per session, in the same order as courseItem.sessions.items, so a page
     * position, a session index and an array slot all name the same session.
     */
    private Fragment[] fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.session_activity);

        // Bind layout components
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // Save the course
        courseItem = (CourseItem) getIntent().getSerializableExtra(PARAM_COURSE);
        sessionIndex = getIntent().getIntExtra(PARAM_SESSION_INDEX, 0);

        // Initialize the fragment array
        try {
            // A missing course or session list throws here; the toast is shown and onCreate
            // returns before the pager gets an adapter, so the pager has no pages.
            fragments = new Fragment[courseItem.sessions.items.size()];
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        for (int i = 0; i < fragments.length; i++) {
            Bundle bundle = new Bundle();
            switch (courseItem.sessions.items.get(i).mediaType) {
                // Any other type is listed like an image (DiscoverDetailAdapter's arrow), so it opens as one.
                default:
                case "image":
                    fragments[i] = new SessionImageFragment();
                    bundle.putSerializable(SessionImageFragment.PARAM_COURSE, courseItem);
                    bundle.putInt(SessionImageFragment.PARAM_SESSION_INDEX, i);
                    fragments[i].setArguments(bundle);
                    break;
                case "audio":
                    fragments[i] = new SessionAudioFragment();
                    bundle.putSerializable(SessionAudioFragment.PARAM_COURSE, courseItem);
                    bundle.putInt(SessionAudioFragment.PARAM_SESSION_INDEX, i);
                    // Only the page the user opened starts playing by itself: for types [image,
                    // audio, audio] and sessionIndex 2, slot 1 gets false and slot 2 gets true.
                    bundle.putBoolean(SessionAudioFragment.PARAM_SESSION_SHOULD_START_AUDIO, (i == sessionIndex));
                    fragments[i].setArguments(bundle);
                    break;
                case "video":
                    fragments[i] = new SessionVideoFragment();
                    // The keys come from this activity's own constants rather than from the
                    // fragment class.
                    bundle.putSerializable(PARAM_COURSE, courseItem);
                    bundle.putInt(PARAM_SESSION_INDEX, i);
                    fragments[i].setArguments(bundle);
                    break;
            }
        }
        fragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragments, null);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pause all audio and play the selected one
                for (int i = 0; i < courseItem.sessions.items.size(); i++) {
                    // Walks every session, not just the old and new pages, so all other audio
                    // pages end up paused. The cast only runs for "audio" entries, and any
                    // exception from one fragment is swallowed so the loop goes on to the rest.
                    switch (courseItem.sessions.items.get(i).mediaType) {
                        case "audio":
                            try {
                                ((SessionAudioFragment) fragments[i]).pauseAudio();
                                if (i == position) {
                                    ((SessionAudioFragment) fragments[i]).playAudio();
                                }
                            } catch (Exception e) {
                            }
                            break;
                    }
                }

                // Log event
                AnalyticsManager.INSTANCE.logEvent("START_SESSION_EVENT", new String[][] { {"course_session_id", courseItem.sessions.items.get(position).id} });

                // Update item stats
                ContentManager.INSTANCE.getCourse(courseItem.courseId, "" + position, null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        viewPager.setAdapter(fragmentAdapter);
        // Keeps every page alive, so each audio fragment keeps its player and the listener can
        // pause pages that are off screen.
        viewPager.setOffscreenPageLimit(fragments.length);
        viewPager.setCurrentItem(sessionIndex);

        // Update item stats
        ContentManager.INSTANCE.getCourse(courseItem.courseId, "" + sessionIndex, null);

        // Log first run goals
        logFirstRunGoalsEvent();
    }

    // Functions
    private void logFirstRunGoalsEvent() {
        // Stays null for any other course, so nothing is recorded.
        String event = null;
        if (courseItem.courseId.equals("a9ea7f34-cf34-11e9-86d1-6ad08ee0008f")) {
            event = "GOAL_LISTEN_60_SECONDS_EVENT";
        } else if (courseItem.courseId.equals("9cf6992c-cf2d-11e9-86d1-6ad08ee0008f")) {
            event = "GOAL_OPEN_TAKE_CARE_OF_YOU_EVENT";
        } else if (courseItem.courseId.equals("4b30e650-f035-11e9-8525-8c023674800c")) {
            event = "GOAL_OPEN_FACING_UNCERTAINTY_WITH_GRATITUDE_EVENT";
        }

        if (event != null) {
            ContentManager.INSTANCE.addEvent("first_run", "item", event, null);
        }
    }
}
