/*
 * Builds HTTP(S) POST connections that send a JSON body to a server whose host part is put
 * together at runtime from string resources, and hands each connection back for the caller to
 * read. A constructor sets the scheme prefix and the endpoint path. The endpoint comes either from
 * a submission type code or from an action name that the application object resolves. Every open
 * method sets the same headers and timeouts and can install TlsSocketFactory on some SDK levels.
 * It then writes the body all at once, writes it in fifths with progress callbacks, or writes
 * nothing. readStream turns the response stream into one string.
 */
package hk.org.ha.mbooking.utility.common;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.submission.mBookingSubmitVerifyInputInfoMainActivity;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;

public class HttpsRequester {
    private Context context;
    private String scheme;
    /**
     * Path appended after the host. setSubmissionType sets it only for codes 7 and 8, and
     * setEndpoint sets it from an action name.
     */
    private String endpoint;
    private AesDecryptor aesDecryptor;

    public HttpsRequester(Context context, String scheme, int submissionType) {
        this.aesDecryptor = new AesDecryptor();
        this.setContext(context);
        this.setScheme(scheme);
        this.setSubmissionType(submissionType);
    }

    /**
     * setContext must run before setEndpoint, because setEndpoint reads the application context.
     */
    public HttpsRequester(Context context, String scheme, String action) {
        this.aesDecryptor = new AesDecryptor();
        this.setContext(context);
        this.setScheme(scheme);
        this.setEndpoint(action);
    }

    /**
     * Joins scheme, decrypted host and endpoint. On MalformedURLException it logs the error and
     * returns null.
     */
    private URL buildUrl() {
        URL url = null;

        StringBuilder urlBuilder = new StringBuilder().append(this.scheme);

        // Casts the context itself, not its application context, so the Context given to the
        // constructor must itself be an mBookingMapping or this throws ClassCastException.
        mBookingMapping mBookingMapping = (mBookingMapping) this.context;
        // The encrypt suffix is the key for decryptCombined, so the host part depends on
        // what ran before.
        String key = mBookingMapping.getEncryptSuffix();

        // Passes three resource strings and the suffix key to the static decryptCombined; the
        // result sits between the scheme and the endpoint.
        urlBuilder.append(AesDecryptor.decryptCombined(this.context.getString(R.string.d1), this.context.getString(R.string.d2), this.context.getString(R.string.d3), key));
        urlBuilder.append(this.endpoint);

        try {
            url = new URL(urlBuilder.toString());
        } catch (MalformedURLException e) {
            Log.e("ERR: getRequestUrl", e.getMessage());
        }

        return url;
    }

    /**
     * Encodes the body as UTF-8 and writes it in one call. Closing the stream ends the chunked
     * request body. An IOException is only logged, so the caller still gets the connection back.
     */
    private void writeBody(HttpsURLConnection conn, String body) {
        try {
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("utf-8"));
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("ERR: urlConExecute", e.getMessage());
        }
    }

    /**
     * Writes the body in blocks of length/5 characters and reports a percentage after each block.
     * For a 23-character body the block is 4, so five full blocks report 17, 34, 52, 69 and 86,
     * and the 3 characters left report 100.
     */
    private void writeBodyWithProgress(HttpsURLConnection conn, String body, mBookingSubmitVerifyInputInfoMainActivity.SubmitTask task) {
        try {
            OutputStream os = conn.getOutputStream();

            // Integer division, so any characters left over from the five equal blocks end up in a
            // shorter final block.
            int textBlockSize = body.length()/5;
            int currentBlock = 1;
            Integer currentPercentage = 0;
            String bodyChunk = "";
            String bodyLeft = body;
            while( bodyLeft.length() > 0 ){
                // Only a remainder shorter than one block takes this branch, and it always reports
                // 100. When the length divides by five exactly, the fifth full block already
                // computes 100, since 5 × block / length equals 1.
                if( bodyLeft.length() < textBlockSize) {
                    bodyChunk = bodyLeft;
                    os.write(bodyChunk.getBytes("utf-8"));
                    bodyLeft="";
                    currentPercentage = 100;
                }else{
                    bodyChunk = bodyLeft.substring(0,textBlockSize);
                    os.write(bodyChunk.getBytes("utf-8"));
                    bodyLeft = bodyLeft.substring(textBlockSize, bodyLeft.length());
                    // Every full block has the same length, so chunk length × block number equals
                    // the characters written so far. The value is then taken as a fraction of the
                    // whole body.
                    currentPercentage = (int)((bodyChunk.length()*(float)currentBlock / body.length()) * 100f);
                }
                task.updateProgress(currentPercentage);
                currentBlock++;
            }
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("ERR: urlConExecute", e.getMessage());
        }
    }

    /**
     * readLine strips line terminators and the lines are joined with nothing between them, so a
     * multi-line response comes back as a single line. The stream passed in is closed at the end.
     */
    public String readStream(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(inputStream, "utf-8"));
        String line;
        String urlResponse = "";

        while ((line = in.readLine()) != null)
        {
            urlResponse += line;

        }

        inputStream.close();

        return urlResponse;
    }

    /**
     * Sends the body before returning, so the caller only needs to read the response. If
     * url.openConnection throws, the result is null. A later failure returns a connection that is
     * only partly set up, and each exception is logged.
     */
    public HttpsURLConnection openConnection(int timeout, String body) {
        HttpsURLConnection conn = null;

        // The SDK level comes from the application object, not from Build.VERSION, so a value of 0
        // is possible and is handled below.
        int androidVersion = ((mBookingMapping)this.context.getApplicationContext()).getSdkVersion();

        URL url = this.buildUrl();

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("USER-AGENT", "mbook-app-user");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Chunked streaming sends the body in 1024-byte chunks instead of buffering all of it
            // to compute a Content-Length.
            conn.setChunkedStreamingMode(1024);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Custom socket factory for these versions
            if(androidVersion == 0 || (androidVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && androidVersion < Build.VERSION_CODES.LOLLIPOP)) {
                // The range covers API 16 to 20, since ICE_CREAM_SANDWICH_MR1 is 15 and LOLLIPOP
                // is 21. The key and algorithm exceptions caught below can come only from this
                // constructor, because they are checked exceptions that no other call in the try
                // block declares.
                conn.setSSLSocketFactory(new TlsSocketFactory());

            }

            this.writeBody(conn, body);
        } catch (IOException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyManagementException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (UnrecoverableKeyException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        }

        return conn;
    }

    /**
     * Same setup as openConnection, but it writes through writeBodyWithProgress. A reported SDK
     * level of 0 does not install TlsSocketFactory here.
     */
    public HttpsURLConnection openConnectionWithProgress(int timeout, String body, mBookingSubmitVerifyInputInfoMainActivity.SubmitTask task) {
        HttpsURLConnection conn = null;

        int androidVersion = ((mBookingMapping)this.context.getApplicationContext()).getSdkVersion();

        URL url = this.buildUrl();

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("USER-AGENT", "mbook-app-user");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setChunkedStreamingMode(1024);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Custom socket factory for these versions
            if(androidVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && androidVersion < Build.VERSION_CODES.LOLLIPOP) {
                conn.setSSLSocketFactory(new TlsSocketFactory());

            }

            this.writeBodyWithProgress(conn, body, task);
        } catch (IOException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyManagementException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (UnrecoverableKeyException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        }

        return conn;
    }

    /**
     * Configures the connection but writes no body, even though doOutput is true. The caller
     * decides what to send or whether to connect.
     */
    public HttpsURLConnection openEmptyConnection(int timeout) {
        HttpsURLConnection conn = null;

        int androidVersion = ((mBookingMapping)this.context.getApplicationContext()).getSdkVersion();

        URL url = this.buildUrl();

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("USER-AGENT", "mbook-app-user");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setChunkedStreamingMode(1024);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Custom socket factory for these versions
            if(androidVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && androidVersion < Build.VERSION_CODES.LOLLIPOP) {
                conn.setSSLSocketFactory(new TlsSocketFactory());

            }

        } catch (IOException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyManagementException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (UnrecoverableKeyException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        }

        return conn;
    }



    /**
     * Builds its URL without buildUrl, from four pieces: the application's encoded value and three
     * Base64 resources. The scheme and endpoint wrap them, in the order shown where the URL is
     * built.
     */
    public HttpsURLConnection openConnectionByPath(int timeout, String body) {
        HttpsURLConnection conn = null;

        int androidVersion = ((mBookingMapping)this.context.getApplicationContext()).getSdkVersion();

        // new String uses the platform default charset on the decoded bytes.
        String d1 = new String(Base64.decode(((mBookingMapping)this.context.getApplicationContext()).getEncodedValue(), Base64.DEFAULT));
        String d2 = new String(Base64.decode(this.context.getString(R.string.d1start), Base64.DEFAULT));
        String d3 = new String(Base64.decode(this.context.getString(R.string.d2start), Base64.DEFAULT));
        String d4 = new String(Base64.decode(this.context.getString(R.string.d3start), Base64.DEFAULT));

        // d3 holds a bracketed, comma-separated list of byte values followed by plain text
        d3 = d3.substring(1,d3.length());
        // After the leading "[" is dropped, each element except the last must be a whole number
        // from -128 to 127, otherwise Byte.parseByte throws. Each number becomes one char. The
        // last element holds a number, then "]", then text that is appended unchanged, so "[n1,
        // n2]tail" gives char(n1), char(n2) and "tail". If the last element has no "]", nothing is
        // added for it.
        String[] d3Bytes = d3.split(",");
        int i =0;
        String d3Converted = "";
        for(i = 0; i < d3Bytes.length ; i++) {
            if(i == d3Bytes.length -1) {
                if(d3Bytes[i].contains("]")) {
                    String f = d3Bytes[i].split("]")[0].trim();
                    byte b = Byte.parseByte(f);
                    d3Converted += (char)b;
                    d3Converted+= d3Bytes[i].split("]")[1];
                }

            } else {
                String f = d3Bytes[i].trim();
                byte b = Byte.parseByte(f);
                d3Converted += (char)b;
            }
        }

        URL url = null;

        try {
            url = new URL(this.scheme+ d1.toString() + d2 + d3Converted + d4 + this.endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("USER-AGENT", "mbook-app-user");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setChunkedStreamingMode(1024);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Custom socket factory for these versions
            if(androidVersion == 0 || (androidVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && androidVersion < Build.VERSION_CODES.LOLLIPOP)) {
                conn.setSSLSocketFactory(new TlsSocketFactory());

            }

            this.writeBody(conn, body);
        } catch (IOException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyManagementException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (KeyStoreException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        } catch (UnrecoverableKeyException e) {
            Log.e("ERR: createHttpsUrlCon", e.getMessage());
        }

        return conn;
    }

    /**
     * Any code other than 7 or 8 leaves the endpoint as it was, which is null when called from the
     * constructor.
     */
    public void setSubmissionType(int submissionType) {
        switch (submissionType){
            case 7:
                this.endpoint = "qrcodesubmission";
                break;
            case 8:
                this.endpoint = "qrcoderesubmission";
                break;
        }

    }
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Null or an unknown code returns before the assignment, so the earlier scheme is kept.
     */
    public void setScheme(String scheme) {
        String tmpscheme = "";

        if("S".equals(scheme)) {
            tmpscheme = "https://";
        } else if("N".equals(scheme)) {
            tmpscheme = "http://";
        } else {
            return;
        }

        this.scheme = tmpscheme;


    }
    /**
     * The mapping is entirely up to the application's getActionPath, so an unknown action gives
     * whatever that method returns.
     */
    public void setEndpoint(String action) {
        mBookingMapping mBookingMapping = (mBookingMapping)this.context.getApplicationContext();
        this.endpoint = mBookingMapping.getActionPath(action);
    }
}
