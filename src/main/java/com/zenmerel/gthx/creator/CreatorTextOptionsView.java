package com.zenmerel.gthx.creator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.FontsManager;

/**
 * The text editor's option bar: alignment (tap cycles left, centre, right), highlight (on/off),
 * font (tap cycles the four creator fonts), clear and done. Taps go to the listener; the set...
 * methods only show a state the editor copied from an existing text.
 */
public class CreatorTextOptionsView extends FrameLayout {
    // Options 0..3, in the order CreatorTextEditFrameLayoutView maps them back.
    private static final int[] FONT_IDS = {FontsManager.FONT_PROXIMA_NOVA_BOLD, FontsManager.FONT_GEORGIA_BOLD,
            FontsManager.FONT_PATTAYA_REGULAR, FontsManager.FONT_SIX_CAPS};
    private static final int[] ALIGNMENT_LABELS = {R.string.creator_text_options_view_left,
            R.string.creator_text_options_view_center, R.string.creator_text_options_view_right};

    private TextView alignmentTextView;
    private TextView highlightTextView;
    private TextView fontTextView;
    private TextView doneTextView;

    private int alignment;
    private boolean isHighlighted;
    private int font;
    private CreatorTextOptionsListener creatorTextOptionsListener;

    public interface CreatorTextOptionsListener {
        void setTextAlignment(int position);

        void setTextHighlight(int color);

        void setTextFont(Typeface typeface);

        void setTextClear();

        void setTextDone();
    }

    public CreatorTextOptionsView(Context context) {
        super(context);
        setUp();
    }

    public CreatorTextOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        View view = inflate(getContext(), R.layout.creator_text_options_view, this);
        alignmentTextView = view.findViewById(R.id.alignmentTextView);
        highlightTextView = view.findViewById(R.id.highlightTextView);
        fontTextView = view.findViewById(R.id.fontTextView);
        doneTextView = view.findViewById(R.id.doneTextView);

        setTextAlignment(0);
        setTextHighlight(false);
        setTextFont(0);

        alignmentTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextAlignment((alignment + 1) % ALIGNMENT_LABELS.length);
                if (creatorTextOptionsListener != null)
                    creatorTextOptionsListener.setTextAlignment(alignment);
            }
        });
        highlightTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextHighlight(!isHighlighted);
                // Transparent (0) is what the editor reads as "no highlight".
                if (creatorTextOptionsListener != null)
                    creatorTextOptionsListener.setTextHighlight(isHighlighted ? ContextCompat.getColor(getContext(), R.color.colorOrange) : Color.TRANSPARENT);
            }
        });
        fontTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextFont((font + 1) % FONT_IDS.length);
                if (creatorTextOptionsListener != null)
                    creatorTextOptionsListener.setTextFont(FontsManager.getInstance(getContext()).getTypeface(FONT_IDS[font]));
            }
        });
        view.findViewById(R.id.clearTextView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creatorTextOptionsListener != null)
                    creatorTextOptionsListener.setTextClear();
            }
        });
        doneTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creatorTextOptionsListener != null)
                    creatorTextOptionsListener.setTextDone();
            }
        });
    }

    public void setCreatorTextOptionsListener(CreatorTextOptionsListener creatorTextOptionsListener) {
        this.creatorTextOptionsListener = creatorTextOptionsListener;
    }

    public void setShowDoneButton(boolean shouldShow) {
        doneTextView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects alignment option 0 (left), 1 (centre) or 2 (right). This replaces
     * View.setTextAlignment on purpose: the editor calls it with the option, not a View constant.
     */
    @Override
    public void setTextAlignment(int option) {
        // View's constructor may get here before the layout is inflated.
        if (alignmentTextView == null || option < 0 || option >= ALIGNMENT_LABELS.length)
            return;

        alignment = option;
        alignmentTextView.setText(ALIGNMENT_LABELS[option]);
    }

    public void setTextHighlight(boolean highlighted) {
        isHighlighted = highlighted;
        highlightTextView.setSelected(highlighted);
        highlightTextView.setAlpha(highlighted ? 1f : 0.5f);
    }

    /**
     * Selects font option 0..3 (Proxima Nova Bold, Georgia Bold, Pattaya, Six Caps); the option's
     * label is shown in that font.
     */
    public void setTextFont(int option) {
        if (option < 0 || option >= FONT_IDS.length)
            return;

        font = option;
        fontTextView.setTypeface(FontsManager.getInstance(getContext()).getTypeface(FONT_IDS[option]));
    }
}
