/*
 * Forwards each APIServiceTask reply to one registered Receiver on the handler's thread, and shows
 * an Error toast when the result code is 4.
 */
package com.echo.geotag.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

public class APIResultReceiver extends ResultReceiver {

    private Receiver mReceiver;
    private Context cx;

    public APIResultReceiver(Handler handler,Context ctx) {
        super(handler);
        cx = ctx;
    }
    public void setReceiver(Receiver receiver) {
            mReceiver = receiver;
        }

    public interface Receiver {
            void onReceiveResult(int resultCode, Bundle resultData);
        }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Replies that arrive before setReceiver, or after it is set to null, are not forwarded.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
        // The code APIServiceTask sends is its call id; the status is carried inside the bundle.
        if (resultCode == 4) {
            if (cx != null) {
                Toast.makeText(cx,"Error",Toast.LENGTH_LONG).show();
            } else {
                Log.e("MYLOG","Tried to show error");
            }
        }
    }
}
