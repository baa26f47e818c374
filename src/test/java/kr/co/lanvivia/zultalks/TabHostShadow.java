package kr.co.lanvivia.zultalks;

import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost starts no tab activity (a real one fails inside ActivityThread) and puts the
 * tab indicators on the TabHost, not in its TabWidget, where MainActivity sets their click
 * listeners. This one puts them in the TabWidget; StartApp opens a tab's activity with its intent.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@RealObject
	TabHost tabHost;

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = Shadow.<ShadowTabSpec>extract(spec).getIndicatorAsView();
		tabHost.removeView(indicator);
		tabHost.getTabWidget().addView(indicator);
	}
}
