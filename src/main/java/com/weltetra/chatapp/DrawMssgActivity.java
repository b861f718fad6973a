/*
 * The activity puts a DrawView into the draw_canvas container and wires the send button. The view
 * collects every stroke into a single Path and repaints it whole on each touch event. send()
 * renders the view into a bitmap of its current size and writes it to the cache directory. If any
 * step fails, no result is set and the activity stays open.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltetra.chatapp.uk.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A finger-drawing canvas. Send saves the drawing as a PNG and returns its path as "drawingPath".
 * "txtName" (the chat's participants) is shown as the title.
 */
public class DrawMssgActivity extends BaseActivity {

    private DrawView drawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_mssg);

        setTitle(getIntent().getStringExtra("txtName"));

        drawView = new DrawView(this);
        ((ViewGroup) findViewById(R.id.draw_canvas)).addView(drawView);

        findViewById(R.id.btn_send_drawing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        try {
            // The bitmap takes the view's laid-out size. Before layout that size is 0, so
            // createBitmap throws and the catch below keeps the screen open.
            Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
            drawView.draw(new Canvas(bitmap));

            // The millisecond timestamp gives each send its own file in the cache.
            File file = new File(getCacheDir(), "drawing_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

            Intent result = new Intent();
            result.putExtra("drawingPath", file.getAbsolutePath());
            setResult(Activity.RESULT_OK, result);
            finish(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Black strokes on white, following the finger.
     */
    private static class DrawView extends View {
        private Path path = new Path();
        private Paint paint = new Paint();

        public DrawView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(8f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // White is painted first, so the saved PNG has an opaque background rather than
            // transparent pixels.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath, so separate strokes are not joined; moves and the
            // lift extend the line to the finger.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(), event.getY());
            else
                path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the gesture, so the view keeps getting its moves.
            return true;
        }
    }
}
