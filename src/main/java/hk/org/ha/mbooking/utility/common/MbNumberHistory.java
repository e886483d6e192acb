/*
 * Keeps a short history of numbers in the "MB_NUMBER" preferences under "mb_set". The list is
 * stored as an ArrayList's toString, for example "[a, b, c]". addNumber appends a number and keeps
 * at most seven, dropping the oldest. getNumbers parses the same string back and reverses it so
 * the newest number comes first.
 */
package hk.org.ha.mbooking.utility.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MbNumberHistory
{
    private Context context;

    public MbNumberHistory(Context context)
    {
        this.context = context;
    }

    /**
     * Returns an empty list when nothing is stored. Parsing strips every bracket and splits on a
     * comma plus optional spaces, so a number containing a comma or bracket would come back split
     * or altered.
     */
    public ArrayList<String> getNumbers()
    {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "MB_NUMBER",
                Context.MODE_PRIVATE);
        String str = prefs.getString("mb_set",
                null);

        ArrayList<String> outData = new ArrayList<String>();
        ArrayList<String> numberList = new ArrayList<String>();

        if (str != null)
        {
            str = str.replace("[", "");
            str = str.replace("]", "");
            numberList = new ArrayList<String>(Arrays.asList(str.split(",\\s*")));
            // Stored order is oldest first, so reversing puts the most recent number at index 0.
            Collections.reverse(numberList);
        }
        outData = numberList;

        return outData;
    }

    public void addNumber(String mbNumber)
    {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "MB_NUMBER",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        // The clear is only queued. The read below still sees the stored value, and at commit the
        // clear takes effect before putString, leaving "mb_set" as the only key in this file.
        ed.clear();

        String str = prefs.getString("mb_set",
                null);

        ArrayList<String> outData = new ArrayList<String>();
        ArrayList<String> numberList = new ArrayList<String>();

        if (str != null)
        {
            str = str.replace("[", "");
            str = str.replace("]", "");
            numberList = new ArrayList<String>(Arrays.asList(str.split(",\\s*")));

            if (numberList.size() > 0)
            {
                // With fewer than seven stored, the new number is simply appended, so the list
                // grows until it reaches seven.
                if (numberList.size() < 7)
                {
                    numberList.add(mbNumber);
                    outData = numberList;
                }
                else
                {
                    outData = new ArrayList<String>();

                    // With seven or more stored, indexes 1 to 6 are kept and the new number is
                    // added. For example, [n1..n7] plus n8 gives [n2..n7, n8].
                    for (int i = 0; i < 6; i++)
                        outData.add(numberList.get((i+1)));

                    outData.add(mbNumber);
                }
            }
            else
            {
                outData = new ArrayList<String>();
                outData.add(mbNumber);
            }
        }
        else
        {
            outData = new ArrayList<String>();
            outData.add(mbNumber);
        }

        // Saved in ArrayList.toString form, the exact format both methods parse.
        ed.putString("mb_set", outData.toString());
        ed.commit();
    }
}
