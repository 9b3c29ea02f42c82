/*
 * Runs one API request per intent on the IntentService worker thread. It reads the receiver, URL,
 * parallel param and value arrays, method and call id from the extras, and reports STARTED. It
 * then sends a form POST, a GET built on the configured domain, or a multipart upload with a file.
 * Every reply reaches the receiver with the call id as its result code and a bundle holding the
 * status, progress, text and the response or error JSON. app.api.busy is raised before the request
 * and lowered on success and on each caught failure.
 */
package com.echo.geotag.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.echo.geotag.App;
import com.echo.geotag.BuildConfig;
import com.echo.geotag.Constants;
import com.echo.geotag.EAPref;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public class APIServiceTask extends IntentService {

    /**
     * Kept in a field because sendResult needs it for every reply to the current intent.
     */
    public ResultReceiver receiver;
    App app = App.getInstance();
    /**
     * Also a field, so every sendResult for this intent carries the same id.
     */
    int call_id;

    public APIServiceTask() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        receiver = intent.getParcelableExtra("receiver");
        String url = intent.getStringExtra("url");
        String[] params,vals;
        params = intent.getStringArrayExtra("params");
        vals = intent.getStringArrayExtra("vals");
        boolean multipart = intent.getBooleanExtra("multipart",false);
        String blob_path = intent.getStringExtra("blob_path");
        String call_method = intent.getStringExtra("method");
        call_id = intent.getIntExtra("call_id",0);

        sendResult(APIHelper.STARTED, 0, "Working",null);

        try {
            app.api.busy = true;
            // Reloads the stored account, enterprise id and password, which both request builders
            // read.
            EAPref.loadPreferences(app);
            // The multipart path needs both a true multipart extra and a blob_path; otherwise the
            // plain call runs with the given method.
            if (multipart && blob_path != null) {
                makeMultipartHttpCall(url,params,vals,new File(blob_path));
            } else {
                makeHttpCall(url,params,vals,call_method);
            }
        } catch (SSLPeerUnverifiedException e) {
            firebase.recordException(e);
            app.api.busy = false;
            sendResult(APIHelper.ERROR, 0, "SSL Error",getErrorObject(params,vals,e).toString());
        } catch (Exception e) {
            firebase.recordException(e);
            Log.d("MYLOG",
                    "Error in APIServiceTask: "+e.toString());
            app.api.busy = false;
            // Unsupported methods arrive here as an IOException and are reported as ERROR, with
            // the exception class in the JSON.
            sendResult(APIHelper.ERROR, 0, e.toString(),getErrorObject(params,vals,e).toString());
        }

    }

    /**
     * Pairs each param name with the value at the same index, so vals must be at least as long as
     * params; under JSONObject.put, a null value leaves its key out. Any failure while building is
     * printed and the partial object is returned.
     */
    private JSONObject getErrorObject(String[] params,String[] vals,Exception e) {
        JSONObject json_error = new JSONObject();
        try {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    json_error.put(params[i],vals[i]);
                }
            }
            json_error.put("errorClass",e.getClass().getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json_error;
    }


    private void makeMultipartHttpCall(String url,String[] params,String[] vals,File blob) throws IOException {

        String eid = EAPref.auth_eid;

        Log.d("MYLOG","Beginning Multipart POST to: "+url);

        HttpRequest request = new HttpRequest("POST",url);
        if(params != null){
            // add unique stuff
            for(int index = 0; index < params.length; index++) {
                // Pairs whose value is null are skipped, not sent.
                if(vals[index] != null) {
                    request.addFormField(params[index],vals[index]);
                }
            }
        }
        // Authentication Stuff
        request.addFormField("auth","YOUR_API_AUTH_KEY");
        request.addFormField("account",EAPref.auth_account);
        request.addFormField("source", "2");
        if (eid != null) {
            request.addFormField("enterprise_id",eid);
        }
        // The password and enterprise id are sent only when stored, whereas the plain POST always
        // adds the password.
        if (EAPref.auth_pw != null) {
            request.addFormField("password",EAPref.auth_pw);
        }

        // The file goes in last, after all form fields.
        request.addFile("file",blob);

        // send a request, get some response
        request.execute();
        String result = request.getResponse();

        handleJSONResult(result);
    }

    /**
     * Make an HTTP call
     * Sends the result to the receiver
     * @throws IOException On request failure or an unsupported method.
     */
    private void makeHttpCall(String url,String[] params,String[] vals,String call_method) throws IOException{
        if (call_method == null) {
            // A missing method means POST.
            call_method = "POST"; // default to post
        }
        Log.d("MYLOG","Beginning "+call_method+" to: "+url);

        Log.d(APIServiceTask.class.getSimpleName(),"makeHttpCall method");
        String eid = EAPref.auth_eid;
        String version_code = String.valueOf(BuildConfig.VERSION_CODE);

        HttpRequest request;
        if (call_method.equals("POST")) {
            // For POST, the url is used as given, and the caller's params follow the fixed auth,
            // account, session and version fields.
            request = new HttpRequest(call_method, url);
            request.addFormField("auth", "YOUR_API_AUTH_KEY");
            request.addFormField("account", EAPref.auth_account);
            request.addFormField("password", EAPref.auth_pw);
            request.addFormField("populate_session", "1");
            request.addFormField("source", "2");
            request.addFormField("version_code", version_code);
            request.addFormField("version_name","1.77");
            if (eid != null) {
                request.addFormField("enterprise_id", eid);
            }
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    Log.d("MYLOG", "Param: " + params[i]);
                    request.addFormField(params[i], vals[i]);
                }
            }
        } else if (call_method.equals("GET")) {
            // For GET, the url is only a path under the test or main domain, always over https.
            String domain = (Constants.use_test_domain?Constants.test_domain_base:Constants.domain_base);
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(domain)
                    .path(url)
                    .appendQueryParameter("auth", "YOUR_API_AUTH_KEY")
                    .appendQueryParameter("account",EAPref.auth_account)
                    .appendQueryParameter("source", "2")
                    .appendQueryParameter("version_code",version_code)
                    .appendQueryParameter("version_name","1.77");
            if (eid != null) {
                builder.appendQueryParameter("enterprise_id", eid);
            }
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // Null values are left out of the query string.
                    if (vals[i] != null) {
                        builder.appendQueryParameter(params[i], vals[i]);
                    }
                }
            }
            Uri uri = builder.build();
            request = new HttpRequest(call_method, uri.toString());
            // The password goes in the request body, which HttpRequest always opens, and not in
            // the URL, where server and proxy logs would keep it.
            request.addFormField("password", EAPref.auth_pw);
        } else {
            Log.e("MYLOG","Unsupported method: "+call_method);
            // Caught in onHandleIntent and reported as ERROR.
            throw new IOException();
        }

        // send a request, get some response
        request.execute();
        String result = request.getResponse();
        handleJSONResult(result);
    }

    /**
     * Handle sending of the result to the main thread
     * @param result A string representation of the returned JSON data.
     */
    private void handleJSONResult(String result) {
        // Lowered before replying, so a receiver that starts the next call already sees the helper
        // idle.
        app.api.busy = false;
        sendResult(APIHelper.FINISHED, 100, "Done",result);
    }

    private void sendResult(int status, int progress, String progress_text,String result) {
        Log.d("MYLOG","Sending result from APIServiceTask call_id:"+String.valueOf(call_id)+" progress:"+String.valueOf(progress)+" status:"+String.valueOf(status));
        Bundle output = new Bundle();
        output.putInt("progress", progress);
        if (progress_text != null) {
            output.putString("text_progress", progress_text);
            output.putString(Intent.EXTRA_TEXT, progress_text);
        }
        if (result != null) {
            output.putString("result", result);
        }
        output.putInt("status",status);
        // The receiver sees call_id as the result code and reads the status from the bundle. The
        // text sits under both text_progress and EXTRA_TEXT.
        receiver.send(call_id, output);
    }


}
