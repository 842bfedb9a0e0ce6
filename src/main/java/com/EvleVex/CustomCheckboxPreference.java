/*
 * Lets a checkbox preference's title wrap onto several lines. After the base class binds the row,
 * single-line mode is turned off on the title view.
 */
package com.EvleVex;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may wrap onto several lines.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    	super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The view fetched is android.R.id.title. If the bound layout has no such view, the title
        // stays as the base class left it.
        TextView summaryView = ((TextView) holder.findViewById(
                android.R.id.title));

        if (summaryView != null) {
            summaryView.setSingleLine(false);
    	}
    }
}
