// Stand-in for the CountryCodePicker view of com.rilixtech.widget:countrycodepicker, which no registry serves.
// A plain TextView showing the selected country's dial code; a tap opens a list of the countries libphonenumber-android
// knows (getSupportedRegions / getCountryCodeForRegion) to choose from. It reads no XML attributes.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    private static PhoneNumberUtil phoneUtil;

    private String nameCode;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode() && !setCountry(Locale.getDefault().getCountry()))
            setCountry("US");
        setOnClickListener(v -> showCountries());
    }

    private static synchronized PhoneNumberUtil phoneUtil(Context context) {
        if (phoneUtil == null)
            phoneUtil = PhoneNumberUtil.createInstance(context.getApplicationContext());
        return phoneUtil;
    }

    /** Selects the country by ISO 3166 name code ("GB", any case); an unknown or null code keeps the selection. */
    public void setCountryForNameCode(String nameCode) {
        setCountry(nameCode);
    }

    /** Dial code of the selected country without "+", e.g. "44". */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneUtil(getContext()).getCountryCodeForRegion(nameCode));
    }

    /** ISO 3166 name code of the selected country, upper case, e.g. "GB". */
    public String getSelectedCountryNameCode() {
        return nameCode;
    }

    private boolean setCountry(String code) {
        if (code == null)
            return false;
        code = code.trim().toUpperCase(Locale.ROOT);
        if (!phoneUtil(getContext()).getSupportedRegions().contains(code))
            return false;
        nameCode = code;
        setText("+" + getSelectedCountryCode() + " " + code);
        return true;
    }

    private void showCountries() {
        final List<String> codes = new ArrayList<>(phoneUtil(getContext()).getSupportedRegions());
        codes.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
        CharSequence[] items = new CharSequence[codes.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = name(codes.get(i)) + " (+" + phoneUtil(getContext()).getCountryCodeForRegion(codes.get(i)) + ")";
        new AlertDialog.Builder(getContext())
            .setItems(items, (dialog, which) -> setCountry(codes.get(which)))
            .show();
    }

    private static String name(String code) {
        return new Locale("", code).getDisplayCountry();
    }
}
