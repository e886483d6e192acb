/*
 * Reads and changes the locale used by the context's resources, and stores the chosen language
 * code in the "CommonPrefs" shared preferences under "Language". setLanguage applies the locale
 * and then saves the code. getSavedLanguage reads the code back and returns an empty string if
 * none was ever saved. getLanguage reduces the current locale to one of two labels.
 */
package hk.org.ha.mbooking.utility.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleHelper
{
    private Locale locale;
    private Context context;

    public LocaleHelper(Context context)
    {
        this.context = context;
    }

    public String getLanguage()
    {
        String lang = context.getResources().getConfiguration().locale.toString();

        // Only a locale string exactly equal to "en" gives "EN". Every other value, "en_US"
        // included, gives "CHI".
        if ("default".equals(lang))
            lang = "CHI";
        else if ("en".equals(lang))
            lang = "EN";
        else
            lang = "CHI";

        return lang;
    }

    public void setLanguage(String lang)
    {
        // The code is used as a Locale language. updateConfiguration applies it to this context's
        // Resources before the code is saved.
        locale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, dm);

        this.saveLanguage(lang);
    }

    /**
     * Returns the language last stored by setLanguage, or an empty string.
     * */
    public String getSavedLanguage()
    {
        SharedPreferences pref = context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        return pref.getString("Language", "");
    }

    public void saveLanguage(String lang)
    {
        SharedPreferences pref = context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("Language", lang);
        // commit writes synchronously, so a following getSavedLanguage sees the new value.
        ed.commit();
    }

}
