package hk.org.ha.mbooking.enquiry;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tab specs itself and finds the TabWidget only through the
 * activity, so a FragmentTabHost built in a fragment's onCreateView (ClinicInfoFragment) has none yet.
 * These shadows let the framework's TabHost and TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
