/*
 * Package-private activity whose onCreate and setContentView only forward to AppCompatActivity,
 * adding no behaviour of its own.
 */
package com.echo.geotag.widgets;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

class GraphicsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
    }
}
