/*
 * Limits attempts per number by keeping a log in the "RETRY_LIST" preferences under "retry_set".
 * Each attempt is three flat entries: a time in milliseconds, a number and a type, "sub" or "enq".
 * The log is stored as an ArrayList's toString. addRetry appends a LabelledItem's code, label and
 * value, and canRetry reads those positions as time, number and type. canRetry prunes the log to
 * attempts still inside their type's window, caps each entry for the given number, rewrites the
 * log and reports whether that number is under both limits.
 */
package hk.org.ha.mbooking.utility.common;

import android.content.Context;
import android.content.SharedPreferences;

import hk.org.ha.mbooking.utility.LabelledItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RetryManager
{
    /**
     * The sub and enq windows are in minutes, and the two maxima are attempt counts. The
     * constructor sets all four.
     */
    private int subWindow = 0; // in minutes
    private int subMax = 0; // times
    private int enqWindow = 0; // in minutes
    private int enqMax = 0; // times
    private Context context;

    public RetryManager(Context context, int enqWindow, int enqMax, int subWindow, int subMax)
    {
        this.context = context;
        this.setEnqWindow(enqWindow);
        this.setEnqMax(enqMax);
        this.setSubWindow(subWindow);
        this.setSubMax(subMax);
    }

    /**
     * Returns whole minutes, truncated toward zero, so 150000 ms gives 2. The result is negative
     * when t2 is before t1.
     */
    public long minutesBetween(long t1, long t2)
    {
        long diff = t2 - t1;

        return diff / (60 * 1000);
    }

    /**
     * Checking retry attempts, return true if retry
     * is allowed according to the attempt & window configurations
     * otherwise return false.
     * */
    public boolean canRetry(String mbNumber)
    {
        Calendar cal = new GregorianCalendar();
        boolean allowEnq = true;
        boolean allowSub = true;
        int enqCount = 0;
        int subCount = 0;
        String _mbNumber, _mbTime, _mbAttemptType;
        ArrayList<String> inData = new ArrayList<String>();
        ArrayList<String> outData = new ArrayList<String>();
        SharedPreferences prefs = this.context.getSharedPreferences(
                "RETRY_LIST",
                Context.MODE_PRIVATE);

        String str = prefs.getString("retry_set",
                null);

        if (str != null)
        {
            str = str.replace("[", "");
            str = str.replace("]", "");
            // Splits on bare commas. The ", " that toString writes leaves leading spaces, which
            // the trims below remove.
            inData = new ArrayList<String>(Arrays.asList(str.split(",")));

            // The entries are read in groups of three, and a trailing partial group is ignored.
            int inSize = inData.size()/3;
            int ind = 0;

            for (int i = 0; i < inSize; i++)
            {
                ind = i * 3;
                _mbTime = inData.get(ind).trim();
                _mbNumber = inData.get((ind + 1)).trim();
                _mbAttemptType = inData.get((ind + 2)).trim();

                long timeDiff;

                // A time field that is not a number makes Long.valueOf throw
                // NumberFormatException.
                timeDiff = (int) this.minutesBetween(Long.valueOf(_mbTime), cal.getTimeInMillis());

                // A "sub" entry survives only if its age is at least 0 and under subWindow
                // minutes. Future-dated or older entries are dropped, and so are entries of any
                // other type. Other numbers' entries in the window are kept as they are.
                if (timeDiff >= 0 && timeDiff < this.getSubWindow())
                {
                    if ("sub".equals(_mbAttemptType))
                    {
                        if (_mbNumber.equals(mbNumber))
                        {
                            subCount++;

                            // This number's in-window entries are counted in full, but only the
                            // first subMax are kept. With subMax 3 and four such entries, three
                            // are kept and subCount is 4.
                            if (subCount <= this.getSubMax())
                            {
                                outData.add(_mbTime);
                                outData.add(_mbNumber);
                                outData.add(_mbAttemptType);
                            }
                        }
                        else
                        {
                            outData.add(_mbTime);
                            outData.add(_mbNumber);
                            outData.add(_mbAttemptType);
                        }
                    }
                }

                // Enquiry entries are checked against their own window and maximum in the same
                // way.
                if (timeDiff >= 0 && timeDiff < this.getEnqWindow())
                {
                    if ("enq".equals(_mbAttemptType))
                    {
                        if (_mbNumber.equals(mbNumber))
                        {
                            enqCount++;

                            if (enqCount <= this.getEnqMax())
                            {
                                outData.add(_mbTime);
                                outData.add(_mbNumber);
                                outData.add(_mbAttemptType);
                            }
                        }
                        else
                        {
                            outData.add(_mbTime);
                            outData.add(_mbNumber);
                            outData.add(_mbAttemptType);
                        }
                    }
                }
            }
        }

        // The key is removed, then written back only if something survived. An empty result leaves
        // it absent, and it reads as null next time.
        clearRetries();

        if (outData.size() > 0)
            prefs.edit().putString("retry_set", outData.toString()).commit();

        // The counts cover only this number's in-window entries. Reaching the maximum blocks
        // further attempts: with enqMax 3, three recent enquiries give false, and a maximum of 0
        // always gives false.
        if (enqCount >= this.getEnqMax())
            allowEnq = false;

        if (subCount >= this.getSubMax())
            allowSub = false;

        // Retry is allowed only when both the enquiry and submission limits allow it.
        return (allowEnq && allowSub) ? true : false;
    }

    public void addRetry(LabelledItem attempt)
    {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "RETRY_LIST",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        // The clear is only queued. The read below still sees the stored log, and at commit the
        // clear runs before putString, leaving only "retry_set" in this file.
        ed.clear();

        String str = prefs.getString("retry_set",
                null);

        ArrayList<String> outData = new ArrayList<String>();
        ArrayList<String> inData = new ArrayList<String>();

        if (str != null)
        {
            str = str.replace("[", "");
            str = str.replace("]", "");
            inData = new ArrayList<String>(Arrays.asList(str.split(",")));

            if (inData.size() > 0)
            {
                // The item's code, label and value are appended as the time, number and type that
                // canRetry expects.
                inData.add(attempt.getItemCode());
                inData.add(attempt.getItemLabel());
                inData.add(attempt.getItemValue());
                outData = inData;

                ed.putString("retry_set", outData.toString());
                ed.commit();
            }
            else
            {
                outData = new ArrayList<String>();
                outData.add(attempt.getItemCode());
                outData.add(attempt.getItemLabel());
                outData.add(attempt.getItemValue());
                ed.putString("retry_set", outData.toString());
                ed.commit();
            }
        }
        else
        {
            outData = new ArrayList<String>();
            outData.add(attempt.getItemCode());
            outData.add(attempt.getItemLabel());
            outData.add(attempt.getItemValue());
            ed.putString("retry_set", outData.toString());
            ed.commit();
        }
    }

    /**
     * Resets all the previous retry attempts, if any.
     * */
    public void clearRetries()
    {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "RETRY_LIST",
                Context.MODE_PRIVATE);

        // commit writes synchronously, so a save that follows in canRetry is not undone by a late
        // removal.
        prefs.edit().remove("retry_set").commit();
    }

    public void setSubWindow(int subWindow) {
        this.subWindow = subWindow;
    }

    public int getSubWindow() {
        return this.subWindow;
    }

    public void setSubMax(int subMax) {
        this.subMax = subMax;
    }

    public int getSubMax() {
        return this.subMax;
    }

    public void setEnqWindow(int enqWindow) {
        this.enqWindow = enqWindow;
    }

    public int getEnqWindow() {
        return this.enqWindow;
    }

    public void setEnqMax(int enqMax) {
        this.enqMax = enqMax;
    }

    public int getEnqMax() {
        return this.enqMax;
    }
}
