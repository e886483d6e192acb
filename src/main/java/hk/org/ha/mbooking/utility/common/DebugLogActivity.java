/*
 * Keeps a plain-text log file in the app's files directory and forwards messages to Android's
 * logcat. The public context and activity fields must be set by the caller before any file method
 * runs. Paths for existence checks and deletion are built from context's package name, while reads
 * and writes go through activity's openFileInput and openFileOutput. appendLog calls readLog and
 * rewrites the whole file with the new timestamped entry placed ahead of the old contents, so the
 * newest entry comes first. onCreate only calls the superclass.
 */
package hk.org.ha.mbooking.utility.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLogActivity extends Activity
{
    private int logCount = 0;
    /**
     * Must be set before deleteLogFile, appendLog or logFileExists, which take the package name
     * from it to build the file path.
     */
    public Context context;
    /**
     * Must be set before appendLog or readLog, because its openFileInput and openFileOutput do the
     * actual reading and writing of log.txt.
     */
    public Activity activity;

    public void deleteLogFile()
    {
        String path = String.format("data/data/%1$s/files/log.txt", this.context.getPackageName());

        File f = new File(path);

        if (f.exists())
            f.delete();
    }

    public void appendLog(String text)
    {
        String path = String.format("data/data/%1$s/files/log.txt", this.context.getPackageName());

        String output = text;

        File f = new File(path);
        // When the file is missing it is created and output stays as the bare text with no
        // timestamp, so the first entry carries none.
        if (!f.exists())
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // The new entry goes in front of the old contents, so existing "A" and text "B" become
            // "<timestamp> B \nA".
            output = String.format("%1$s \n%2$s", this.currentTimestamp()+" "+text, readLog());
        }

        try
        {
            // MODE_PRIVATE replaces the file's contents, which is why the old text was read first
            // and folded into output.
            FileOutputStream fOut = this.activity.openFileOutput("log.txt",Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(output);
            osw.append(System.getProperty("line.separator"));
            osw.close();
        }
        catch (IOException ioe)
        {
            Log.e("Exception", "File write failed: " + ioe.toString());
        }
    }

    /**
     * @param level :
     *              e - Log.e("TAG", "Error Message");
     *              i - Log.i("TAG", "Informational Message");
     *              w - Log.w("TAG", "Warning Message");
     *              d - Log.d("TAG", "Debug Message");
     *              v - Log.v("TAG", "Verbose Message");
     *              default is Log.i
     * **/
    public void logMessage(String level, String tag, String message)
    {
        // Only an empty tag is replaced. A null tag passes through, since "".equals(null) is
        // false.
        if ("".equals(tag))
            tag = "===";

        // Matching ignores case, so "E" acts like "e". A null level throws NullPointerException
        // here.
        switch(level.toLowerCase())
        {
            case "e":
                Log.e(tag, message);
                break;
            case "i":
                Log.i(tag, message);
                break;
            case "w":
                Log.w(tag, message);
                break;
            case "d":
                Log.d(tag, message);
                break;
            case "v":
                Log.v(tag, message);
                break;
            default:
                // Unknown levels log at info level under the "===" tag and ignore the tag passed
                // in.
                Log.i("===", message);
                break;
        }
    }

    /**
     * Returns an empty string when the file is missing or cannot be read. The exception is logged,
     * not thrown.
     */
    public String readLog()
    {
        String ret = "";

        try
        {
            InputStream inputStream = this.activity.openFileInput("log.txt");

            if (inputStream != null)
            {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String receiveString = "";
                StringBuilder sb = new StringBuilder();

                // readLine strips line terminators and nothing is added between lines, so the
                // returned text has the file's lines joined end to end.
                while ((receiveString = br.readLine()) != null)
                {
                    sb.append(receiveString);
                }

                inputStream.close();
                ret = sb.toString();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public String currentTimestamp()
    {
        // Day-first pattern with millisecond precision, formatted in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Date date = new Date();

        return sdf.format(date);
    }

    public boolean logFileExists()
    {
        String path = String.format("data/data/%1$s/files/log.txt", this.context.getPackageName());
        File f = new File(path);

        if (f.exists())
            return true;
        else
            return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
