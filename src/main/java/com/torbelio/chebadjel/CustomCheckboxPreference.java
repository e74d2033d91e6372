/*
 * A checkbox preference that keeps every standard constructor and binding, then lets the title
 * wrap across lines by turning off single-line mode on the bound title view each time the row is
 * bound.
 */
package com.torbelio.chebadjel;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	@Override public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
		super.onBindViewHolder(viewHolder);
		TextView title = (TextView) viewHolder.findViewById(android.R.id.title);

		// The lookup can find no view with the title id in a custom layout, in which case wrapping
		// is simply left as the layout set it.
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
