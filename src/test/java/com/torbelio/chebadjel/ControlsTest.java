/*
 * Checks under Robolectric screen qualifiers that the column grid of 3 columns becomes 4 on a
 * large landscape screen and stays 3 on a phone, and that the custom checkbox preference lets its
 * title wrap.
 */
package com.torbelio.chebadjel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	@Test
	@Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
	public void tabletInLandscapeGetsMoreColumnsAndKeepsThemWhenShownAgain() {
		// Host shows the grid, takes it off the screen and shows it again, so 4 also means the
		// wider count survives a second layout.
		assertEquals(4, Host.spanCountOnScreen());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void phoneKeepsItsColumns() {
		assertEquals(3, Host.spanCountOnScreen());
	}

	@Test
	public void boundPreferenceTitleIsNoLongerHeldToOneLine() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View base = new CheckBoxPreference(activity).getView(null, new FrameLayout(activity));
		// The framework preference's title is single-line, so the false below comes from binding
		// the custom preference.
		assertTrue(((TextView) base.findViewById(android.R.id.title)).isSingleLine());
		TextView title = Host.boundPreferenceTitle();
		assertFalse(title.isSingleLine());
		assertEquals("A title too long to stand on one line of a narrow screen", title.getText().toString());
	}
}
