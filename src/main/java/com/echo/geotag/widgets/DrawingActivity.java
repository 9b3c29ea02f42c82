package com.echo.geotag.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.echo.geotag.Constants;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finger drawing on a white canvas. Done saves it as a PNG and returns the file's "path".
 */
public class DrawingActivity extends GraphicsActivity {
    DrawView drawView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        drawView = new DrawView(this);
        setContentView(drawView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1)
            return super.onOptionsItemSelected(item);
        File f = new File(Util.getImageDir(getExternalFilesDir(Constants.IMAGE_DIR)),
                "drawing_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            drawView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().putExtra("path", f.getAbsolutePath()));
        } catch (IOException e) {
            RemoteLogger.log("Could not save drawing: " + e);
        }
        finish();
        return true;
    }

    static class DrawView extends View {
        Bitmap bitmap;
        Canvas canvas;
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawView(Context c) {
            super(c);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawBitmap(bitmap, 0, 0, null);
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(e.getX(), e.getY());
            else
                path.lineTo(e.getX(), e.getY());
            if (e.getAction() == MotionEvent.ACTION_UP) {
                canvas.drawPath(path, paint);
                path.reset();
            }
            invalidate();
            return true;
        }
    }
}
