/*
 * Lets a checkbox preference's title wrap onto several lines. The four constructors pass straight
 * to the superclass, and binding turns off single-line mode on the title view.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
									int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The title is found by the platform id; a layout without that view is left unchanged.
		TextView title = (TextView)holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
