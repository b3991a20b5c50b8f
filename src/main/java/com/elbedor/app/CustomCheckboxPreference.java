/*
 * Checkbox preference whose title may wrap over several lines: after the standard binding fills
 * the row, the TextView found under android.R.id.title is switched out of single-line mode. The
 * constructors only pass their arguments on.
 */
package com.elbedor.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {

        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        // The standard binding runs first, so the title view is already filled before its line
        // mode is changed.
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);

        // A row layout without that id simply keeps its default title.
        if (title != null) {

            title.setSingleLine(false);
        }
    }

}
