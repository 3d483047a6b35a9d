package jp.valvirio.tapmailer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one HTTP request in the background and broadcasts the response body as a String extra under
 * HTTP_RESPONSE.
 */
public class RestTask extends AsyncTask<HttpUriRequest, Void, String> {
    public static final String HTTP_RESPONSE = "httpResponse";

    // instance members
    private Context mContext;
    private String mAction;
    private HttpClient mClient;

    /**
     * constructor
     *
     * @param context
     * @param action
     */
    public RestTask(Context context, String action) {
        mContext = context;
        mAction = action;
        mClient = new DefaultHttpClient();
    }

    @Override
    protected String doInBackground(HttpUriRequest... requests) {
        String json = null;
        try {
            // should have only one item in requests
            HttpUriRequest request = requests[0];
            // execute request
            HttpResponse serverResponse = mClient.execute(request);
            // read the response body as a string
            BasicResponseHandler handler = new BasicResponseHandler();
            // BasicResponseHandler throws for status codes of 300 and above, so error responses
            // also become null.
            json = handler.handleResponse(serverResponse);
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        } finally {
            mClient.getConnectionManager().shutdown();
        }
        return json;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // send action with extra of http response,
        // BroadcastReceiver receives this broadcast and parse return information
        Intent intent = new Intent(mAction);
        // Restricts delivery to this app's own receivers.
        intent.setPackage(mContext.getPackageName());
        // A null result is still broadcast, so the receiver must handle null.
        intent.putExtra(HTTP_RESPONSE, result);
        mContext.sendBroadcast(intent);
    }
}
