/*
 * Lets the user pick a place name, either from places near the device's GPS position or from place
 * predictions for text typed into a search box. Each edit of non-empty text sends a place search.
 * Clearing the box falls back to a GPS fix, and every fix fetches the places around it. Both
 * result sets feed one adapter: googleMapPlaces, when non-null, takes precedence over
 * googleMapPlacesNearBy, so each success handler nulls the other set before refreshing. The close
 * button, row taps and the permission branch call the listener with no null check, so one has to
 * be set before they can fire.
 */
package com.zenmerel.gthx.creator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.GoogleMapPlaces;
import com.zenmerel.gthx.models.GoogleMapPlacesNearBy;
import com.zenmerel.gthx.views.CustomTextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorLocationPickerView extends FrameLayout {


    /**
     * Callbacks supplied by the host; the view reports closing, a chosen name and a need for
     * location permission only through these.
     */
    public interface CreatorLocationPickerListener {
        void onCloseImageClick();

        void onLocationSelected(String name);

        void onRequestLocationPermission();
    }

    private ImageButton locationImageButton;
    private ProgressBar progressBar;
    private ImageButton closeImageButton;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private CreatorLocationPickerAdapter creatorLocationPickerAdapter;
    /**
     * Coordinates of the last GPS fix, written by the location listener and read by
     * getNearbyPlaces.
     */
    private double longitude;
    private double latitude;
    /**
     * Nearby results, shown only while googleMapPlaces is null.
     */
    private GoogleMapPlacesNearBy googleMapPlacesNearBy;
    /**
     * Search predictions; while non-null they are what the adapter counts and binds.
     */
    private GoogleMapPlaces googleMapPlaces;
    private CreatorLocationPickerListener creatorLocationPickerListener;
    /**
     * The active GPS listener, kept so it can be removed on the next request or on detach.
     */
    private LocationListener locationListener;

    public CreatorLocationPickerView(@NonNull Context context) {
        super(context);
        setUp();
    }

    public CreatorLocationPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreatorLocationPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    /**
     * Shared by all three constructors: inflates the layout into this frame, wires the list to its
     * adapter and hooks up the search box and buttons, with the progress bar starting hidden.
     */
    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_location_picker_view, this);
        locationImageButton = view.findViewById(R.id.locationImageButton);
        progressBar = view.findViewById(R.id.progressBar);
        closeImageButton = view.findViewById(R.id.closeImageButton);
        searchEditText = view.findViewById(R.id.searchEditText);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar.setVisibility(GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        creatorLocationPickerAdapter = new CreatorLocationPickerAdapter();
        recyclerView.setAdapter(creatorLocationPickerAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is captured here so the reply handler can compare it with the box's
                // text when the reply arrives.
                String query = searchEditText.getText().toString();
                // Dropping the predictions hands the list back to nearby results, and getLocation
                // fetches fresh ones from a new fix.
                if (query.isEmpty()) {
                    googleMapPlaces = null;
                    getLocation();
                } else {
                    // Every edit sends its own request with a fresh random UUID string, so replies
                    // can come back out of order.
                    ContentManager.INSTANCE.getPlaces(query, UUID.randomUUID().toString(), new ApiManager.ApiListener() {
                        @Override
                        public void success(JSONObject result, JSONArray extras) {
                            // A reply for a query the box no longer holds is dropped.
                            if (!query.equals(searchEditText.getText().toString())) {
                                return;
                            }
                            // Clearing nearby results means that after the box is emptied the list
                            // shows nothing until a new nearby reply arrives, instead of older
                            // places.
                            googleMapPlacesNearBy = null;
                            googleMapPlaces = new Gson().fromJson(result.toString(), GoogleMapPlaces.class);
                            creatorLocationPickerAdapter.notifyDataSetChanged();
                        }

                        // Failures are ignored; the list keeps whatever it showed before.
                        @Override
                        public void failed(ApiError error, VolleyError volleyError) {
                        }
                    });
                }
            }
        });
        setOnClicks();
    }

    private void setOnClicks() {
        locationImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });
        closeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creatorLocationPickerListener.onCloseImageClick();
            }
        });
    }

    public void setCreatorLocationPickerListener(CreatorLocationPickerListener creatorLocationPickerListener) {
        this.creatorLocationPickerListener = creatorLocationPickerListener;
    }

    /**
     * Shows the progress bar, then either starts GPS updates or asks the host for permission; only
     * a location fix hides the bar again.
     */
    public void getLocation() {
        progressBar.setVisibility(VISIBLE);
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // One listener at a time: a new request replaces the one before.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    progressBar.setVisibility(GONE);
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    getNearbyPlaces();
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
            // Updates come from the GPS provider no more often than every 2000 ms and only after a
            // move of at least 10 m, until the listener is removed.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        } else {
            // Since getLocation is public, it can be called again once permission has been
            // granted.
            creatorLocationPickerListener.onRequestLocationPermission();
        }
    }

    /**
     * Passes longitude before latitude, with 100.0 as the radius argument.
     */
    private void getNearbyPlaces() {
        ContentManager.INSTANCE.getNearbyPlaces(longitude, latitude, 100.0, new ApiManager.ApiListener() {
            @Override
            public void success(JSONObject result, JSONArray extras) {
                // Places around the device are shown only while no query is typed.
                if (!searchEditText.getText().toString().isEmpty()) {
                    return;
                }
                // Clearing predictions here makes the adapter show these nearby rows.
                googleMapPlaces = null;
                googleMapPlacesNearBy = new Gson().fromJson(result.toString(), GoogleMapPlacesNearBy.class);
                creatorLocationPickerAdapter.notifyDataSetChanged();
            }

            @Override
            public void failed(ApiError error, VolleyError volleyError) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The GPS updates end with the view.
        if (locationListener != null) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * The inner adapter reads the outer view's two result fields directly, and getItemCount and
     * onBindViewHolder apply the same order: predictions first, then nearby results.
     */
    public class CreatorLocationPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LocationViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.creator_location_picker_adapter, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            if(googleMapPlaces != null) {
                locationViewHolder.titleCustomTextView.setText(googleMapPlaces.predictions.get(position).structuredFormatting.mainText);
                locationViewHolder.subTitleCustomTextView.setText(googleMapPlaces.predictions.get(position).structuredFormatting.secondaryText);
            } else {
                // Only reached when predictions are null; getItemCount returns 0 when both sets
                // are null, so no row is bound then and nearby results are set here.
                locationViewHolder.titleCustomTextView.setText(googleMapPlacesNearBy.results.get(position).name);
                locationViewHolder.subTitleCustomTextView.setText(googleMapPlacesNearBy.results.get(position).vicinity);
            }
            // Each bind sets a new click listener, replacing the one left from the holder's
            // earlier position.
            locationViewHolder.rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the title shown in the row (the prediction's main text or the
                    // place's name), not the subtitle.
                    creatorLocationPickerListener.onLocationSelected(locationViewHolder.titleCustomTextView.getText().toString());
                }
            });
        }

        @Override
        public int getItemCount() {
            if(googleMapPlaces != null) {
                return googleMapPlaces.predictions.size();
            } else if(googleMapPlacesNearBy != null){
                return googleMapPlacesNearBy.results.size();
            } else {
                return 0;
            }
        }

        /**
         * Holds the row's views so each bind can fill them without looking them up again.
         */
        protected class LocationViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout rootLayout;
            private CustomTextView titleCustomTextView;
            private CustomTextView subTitleCustomTextView;

            public LocationViewHolder(@NonNull View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.rootLayout);
                titleCustomTextView = itemView.findViewById(R.id.titleCustomTextView);
                subTitleCustomTextView = itemView.findViewById(R.id.subTitleCustomTextView);
            }
        }
    }
}
