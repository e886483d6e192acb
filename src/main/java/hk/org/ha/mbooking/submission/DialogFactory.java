/*
 * Builds a non-cancelable alert dialog whose negative button uploads a string over a given HTTPS
 * connection in a background task and whose positive button only reports cancellation. The
 * callback gets onBegin on the UI thread, then onUploadStart and onProgress from the background
 * thread while writing, and finally onResponse with the parsed JSON and its return_code, or
 * onFailure, back on the UI thread. The connection must already allow output when the button is
 * pressed, since the task writes to it before asking for the response code. The latest dialog is
 * kept in a static field, which the show listener uses to enlarge the button and message text.
 */
package hk.org.ha.mbooking.submission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DialogFactory {

    /**
     * Only onBegin, onResponse and onFailure are called on the UI thread; onUploadStart and
     * onProgress come from the worker thread, so implementations must post any view changes
     * themselves.
     */
    public interface ConnectionCallback {
        void onBegin();
        void onFailure();
        void onProgress(int percent);
        void onCancel();
        void onUploadStart(Boolean value_);
        void onResponse(JSONObject jobj, int return_code);
    }

    /**
     * Overwritten by every createDialog call, so it always points at the most recently built
     * dialog.
     */
    private static AlertDialog currentDialog;

    public DialogFactory() { }

    public static AlertDialog createDialog(Activity parent,
                                           final ConnectionCallback callback_,
                                           String titleString,
                                           String contentString,
                                           String positiveButtonString,
                                           String negativeButtonString,
                                           final HttpsURLConnection connection, final String upload_content) {
        // Without an activity no dialog is built, and the caller gets null instead.
        if (parent == null)
            return null;
        currentDialog = new AlertDialog.Builder(parent).create();
        if (!TextUtils.isEmpty(titleString))
            currentDialog.setTitle(titleString);

        if (!TextUtils.isEmpty(contentString))
            currentDialog.setMessage(contentString);

        // Back presses and outside touches can't close the dialog, so it only ends through one of
        // its two buttons.
        currentDialog.setCancelable(false);

        // Pressing the negative button starts the whole upload and response cycle.
        currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    JSONObject response;
                    int return_code;
                    boolean done = false;

                    private void reportProgress(int percent) {
                        callback_.onProgress(percent);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        callback_.onUploadStart(true);

                        try {
                            OutputStream os = connection.getOutputStream();

                            int size = upload_content.length();

                            // Upload in chunks of a fifth of the content, reporting progress after each
                            int chunk = size / 5;
                            // Counts chunks from 1 so each progress report covers all chunks
                            // written so far.
                            int done = 1;

                            String toUpload = upload_content;

                            while (toUpload.length() > 0) {
                                int length = toUpload.length();
                                // With 12 chars, chunk is 2 and reports run 16, 33, 50, 66, 83,
                                // then 100 on the sixth chunk; under 5 chars chunk is 0 and all is
                                // sent at once with 100; empty content sends nothing and reports
                                // no progress.
                                if (length < chunk || chunk == 0) {
                                    os.write(toUpload.getBytes("utf-8"));
                                    toUpload = "";
                                    reportProgress(100);
                                } else {
                                    String this_batch = toUpload.substring(0, chunk);
                                    os.write(this_batch.getBytes("utf-8"));
                                    toUpload = toUpload.substring(chunk, toUpload.length());
                                    int this_batch_size = this_batch.length();
                                    // Chunk size is measured in chars, not the UTF-8 bytes
                                    // written, so progress follows characters.
                                    reportProgress((int) ((((float) this_batch_size * done) / upload_content.length()) * 100f));
                                }
                                done++;
                            }

                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            // A failed write is only logged, and the task still goes on to ask for
                            // the response code.
                            Log.e("ERR: urlConExecute", e.getMessage());
                        }


                        try {
                            // Any status but 200 leaves response null, which onPostExecute turns
                            // into onFailure.
                            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                InputStream is = connection.getInputStream();
                                if (is != null) {
                                    BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
                                    String response = "";

                                    String line;
                                    // Line breaks are dropped while joining, which JSON parsing
                                    // tolerates.
                                    while ((line = in.readLine()) != null) {
                                        response += line;
                                    }
                                    is.close();

                                    Log.i("===Output json===", response);
                                    // response is set before return_code is read, so JSON lacking
                                    // return_code still reaches onResponse, with return_code left
                                    // at 0.
                                    this.response = new JSONObject(response);
                                    this.return_code = this.response.getInt("return_code");
                                }
                            } else {
                                Log.e("===ERROR===", String.valueOf(connection.getResponseCode()) + " - " + connection.getResponseMessage());
                            }
                        } catch (IOException e) {
                            Log.e(" ====IO Exception === ", e.getMessage());
                        } catch (Exception e) {
                            Log.e(" ====Exception ===== ", e.getMessage());
                        }
                        // releases the socket and its streams, also when writing or reading failed
                        connection.disconnect();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // A null response means the write, the status check, the read or the parse
                        // failed.
                        if (response != null)
                            callback_.onResponse(response, return_code);
                        else
                            callback_.onFailure();
                    }

                    @Override
                    protected void onPreExecute() {
                        callback_.onBegin();
                    }
                }.execute((Void[]) null);
            }
        });

        currentDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback_ != null)
                    callback_.onCancel();
            }
        });


        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog_) {
                // Runs once the dialog is shown, when its buttons and message view exist, setting
                // both buttons and the message to 18dip with no forced capitals.
                DialogFactory.currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                DialogFactory.currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                DialogFactory.currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                DialogFactory.currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                TextView dialogContent = (TextView) DialogFactory.currentDialog.findViewById(android.R.id.message);
                dialogContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
        });

        return currentDialog;
    }

}
