// Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry serves.
// It has the members that CustomCheckboxPreference calls and hands on to the framework's
// android.preference.CheckBoxPreference, which reads the title, summary and checked state and
// binds them to the view.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's class, this extends the framework's CheckBoxPreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	public CheckBoxPreference(Context context) {
		super(context);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onBindViewHolder(PreferenceViewHolder holder) {
		onBindView(holder.itemView);
	}
}
