/*
 * A checkbox preference that binds like the library version, except that it switches its title
 * view to multi-line afterwards so long titles wrap instead of staying on one line.
 */
package com.sylario.dancemonkey;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Declared final, so subclasses cannot replace or skip the wrapping step.
	 */
	@Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Allow the title to wrap over multiple lines
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The row layout may have no view with the platform title id, in which case the title is
        // left as bound.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
