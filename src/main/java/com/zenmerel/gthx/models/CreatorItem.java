/*
 * Static lookup tables of appearance choices. PRIMARY_COLOR holds hex colour strings, and the
 * other four arrays hold Android resource ids for simple, gradient and audio backgrounds and for
 * audio colours. Callers pick an entry by index, so any index must stay below that array's length.
 * AUDIO_BACKGROUND and AUDIO_BUBBLE_BACKGROUND both have six entries, so one scheme index can
 * address both in parallel.
 */
package com.zenmerel.gthx.models;

import com.zenmerel.gthx.R;

public class CreatorItem {

    /**
     * Twenty-seven #RRGGBB strings that Color.parseColor accepts. The final modifier fixes only
     * the array reference, so any caller could still overwrite elements of this shared table.
     */
    public static final String PRIMARY_COLOR[] = {
                    "#d92f27",
                    "#f7a126",
                    "#f9e430",
                    "#bbee09",
                    "#34c807",
                    "#09e1a1",
                    "#08d3f1",
                    "#1c7ef7",
                    "#d61cf7",
                    "#f71c93",
                    "#9d1cf7",
                    "#1c45f7",
                    "#ef7cdc",
                    "#ef6f6e",
                    "#efc581",
                    "#efefc5",
                    "#b3efc5",
                    "#b1b2f1",
                    "#ffffff",
                    "#c1c1c1",
                    "#575757",
                    "#000000",
                    "#6e9561",
                    "#d26617",
                    "#cfd217",
                    "#7eb5c8",
                    "#e78b99"};

    /**
     * Fourteen drawable resource ids for calls such as setBackgroundResource, not colour values;
     * index i holds simple_background_(i+1).
     */
    public static final int SIMPLE_BACKGROUND[] = {
            R.drawable.simple_background_1,
            R.drawable.simple_background_2,
            R.drawable.simple_background_3,
            R.drawable.simple_background_4,
            R.drawable.simple_background_5,
            R.drawable.simple_background_6,
            R.drawable.simple_background_7,
            R.drawable.simple_background_8,
            R.drawable.simple_background_9,
            R.drawable.simple_background_10,
            R.drawable.simple_background_11,
            R.drawable.simple_background_12,
            R.drawable.simple_background_13,
            R.drawable.simple_background_14};

    /**
     * Twenty-six entries. Index i maps to gradient_background_(i+1) only up to index 17. From
     * index 18 onward it maps to i+2, since gradient_background_19 is not listed; for example,
     * index 18 is gradient_background_20 and index 25 is gradient_background_27.
     */
    public static final int GRADIENT_BACKGROUND[] = {
            R.drawable.gradient_background_1,
            R.drawable.gradient_background_2,
            R.drawable.gradient_background_3,
            R.drawable.gradient_background_4,
            R.drawable.gradient_background_5,
            R.drawable.gradient_background_6,
            R.drawable.gradient_background_7,
            R.drawable.gradient_background_8,
            R.drawable.gradient_background_9,
            R.drawable.gradient_background_10,
            R.drawable.gradient_background_11,
            R.drawable.gradient_background_12,
            R.drawable.gradient_background_13,
            R.drawable.gradient_background_14,
            R.drawable.gradient_background_15,
            R.drawable.gradient_background_16,
            R.drawable.gradient_background_17,
            R.drawable.gradient_background_18,
            R.drawable.gradient_background_20,
            R.drawable.gradient_background_21,
            R.drawable.gradient_background_22,
            R.drawable.gradient_background_23,
            R.drawable.gradient_background_24,
            R.drawable.gradient_background_25,
            R.drawable.gradient_background_26,
            R.drawable.gradient_background_27};

    /**
     * Six drawable ids; index i holds audio_scheme_background_(i+1).
     */
    public static final int AUDIO_BACKGROUND[] = {
            R.drawable.audio_scheme_background_1,
            R.drawable.audio_scheme_background_2,
            R.drawable.audio_scheme_background_3,
            R.drawable.audio_scheme_background_4,
            R.drawable.audio_scheme_background_5,
            R.drawable.audio_scheme_background_6};

    /**
     * Holds R.color ids, not colour ints, so each must be resolved, for example with
     * ContextCompat.getColor, before being used as a colour.
     */
    public static final int[] AUDIO_BUBBLE_BACKGROUND = {
            R.color.audio_scheme_1,
            R.color.audio_scheme_2,
            R.color.audio_scheme_3,
            R.color.audio_scheme_4,
            R.color.audio_scheme_5,
            R.color.audio_scheme_6};
}
