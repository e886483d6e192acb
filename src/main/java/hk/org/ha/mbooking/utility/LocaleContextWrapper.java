/*
 * Returns a context whose resources use a chosen locale, picking the configuration API by Android
 * version, then wraps the result as a LocaleContextWrapper.
 */
package hk.org.ha.mbooking.utility;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

	public LocaleContextWrapper(Context base) {
        super(base);
    }
	
	public static ContextWrapper wrapWithLocale(Context context, Locale newLocale) {

		Resources res = context.getResources();
		Configuration configuration = res.getConfiguration();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocale(newLocale);

			LocaleList localeList = new LocaleList(newLocale);
			// This also sets the process-wide default locale list, not only this context's
			// configuration.
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);

			context = context.createConfigurationContext(configuration);

		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Below JELLY_BEAN_MR1 (4.2).
			configuration.locale = newLocale;

			DisplayMetrics dm = res.getDisplayMetrics();
			// On these versions the existing Resources object is updated in place, and the
			// original context is wrapped instead of a new configuration context.
			res.updateConfiguration(configuration, dm);
		} else {
			// From JELLY_BEAN_MR1 (4.2) up to, but not including, N
			configuration.setLocale(newLocale);
			context = context.createConfigurationContext(configuration);
		}

		return new LocaleContextWrapper(context);
	}
}
