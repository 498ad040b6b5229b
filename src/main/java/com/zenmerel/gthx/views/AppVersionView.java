/*
 * Shows the app's installed version name in gray 15sp text, tagged with the API environment from
 * shared preferences, and also opens a hidden debug screen. The two constructors that take
 * attributes run init, which styles the text, fills it through updateVersion and installs a click
 * listener. Each click raises a counter that a delayed Handler task clears, so only a fast burst
 * of taps opens DebugActivity.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.debug.DebugActivity;
import com.zenmerel.gthx.managers.FontsManager;
import com.zenmerel.gthx.managers.SharedPreferencesManager;

public class AppVersionView extends AppCompatTextView {
    /**
     * Tap count that opens the debug screen; only the tap that makes the counter exactly 10 starts
     * it.
     */
    private static final int DEBUG_MODE_ACTIVATE = 10;
    private int debugModeCounter;
    /**
     * The same runnable instance is posted each time so removeCallbacks can cancel the pending
     * reset.
     */
    private Handler debugHandler;
    private Runnable debugRunnable;

    public AppVersionView(Context context) {
        super(context);
    }

    public AppVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public AppVersionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            // Reads the CustomTextView typeface attribute at index 0, defaulting to 0, and maps it
            // to a font through FontsManager; recycle in finally frees the array even if the
            // lookup throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);
            try {
                int typeface = typedArray.getInteger(0, 0);
                super.setTypeface(FontsManager.getInstance(context).getTypeface(typeface));
            } finally {
                typedArray.recycle();
            }
        }

        debugModeCounter = 0;
        debugHandler = new Handler();
        debugRunnable = new Runnable() {
            @Override
            public void run() {
                debugModeCounter = 0;
            }
        };

        setTextColor(ContextCompat.getColor(getContext(), R.color.colorGray));
        // Runs after the attribute typeface, so this regular font is the one left on the view.
        setTypeface(FontsManager.getInstance(context).getTypeface(FontsManager.FONT_PROXIMA_NOVA_REGULAR));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        updateVersion();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptNavigateToDebugMode();
            }
        });
    }

    public void updateVersion() {
        // Stays empty if the package lookup fails, so the text may be only the environment tag or
        // nothing.
        String version = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Defaults to 0 when unset; 1 adds " [Development]", 2 adds " [Staging]", and any other
        // value leaves the version name as is.
        int currentApiVersion = SharedPreferencesManager.INSTANCE.getSharedPreferences().getInt("API_ENVIRONMENT", 0);
        if (currentApiVersion == 1) {
            version += " [Development]";
        } else if (currentApiVersion == 2) {
            version += " [Staging]";
        }
        
        setText(version);
    }

    // Opens the debug screen after enough rapid taps; the counter resets when taps pause.
    private void attemptNavigateToDebugMode() {
        if (++debugModeCounter == DEBUG_MODE_ACTIVATE) {
            Intent intent = new Intent();
            intent.setClass(getContext(), DebugActivity.class);
            getContext().startActivity(intent);
        }

        // Each tap cancels the pending reset and schedules a new one 200 ms out, so taps must be
        // less than 200 ms apart to keep counting; a 300 ms pause after the ninth tap sets the
        // counter back to 0.
        debugHandler.removeCallbacks(debugRunnable);
        debugHandler.postDelayed(debugRunnable, 200);
    }
}
