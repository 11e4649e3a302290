package org.quavilia.taxi42.passenger2.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A TabHost as the phone has it. Robolectric's own shadows of TabHost and TabSpec put the tab
 * indicators into the TabHost instead of its TabWidget, so TabWidget.getChildTabViewAt finds none.
 * A test class that names these (@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}))
 * runs the framework's TabHost code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
