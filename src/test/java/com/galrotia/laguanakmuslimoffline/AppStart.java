/*
 * A single Robolectric test uses AppHost to launch the player screen. It then lays the window out
 * by hand at 480 by 800, prints the bar title, the control texts and the visible rows, and draws
 * the window into a PNG.
 */
package com.galrotia.laguanakmuslimoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): launches the
 * player screen as the launcher does, lets the playlist load, prints what the screen shows and
 * writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        Audio209583 activity = host.launch().get();
        View screen = activity.getWindow().getDecorView();
        // Exact measure specs give the decor view the same size as the bitmap below, so the
        // drawing and the row layout match what is written.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Controls: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts the row views attached after layout, not the playlist's size, so
        // only the rows that fit in 800 pixels are printed.
        for (int n = 0; n < recycler.getChildCount(); n++) {
            View row = recycler.getChildAt(n);
            System.out.println("Row " + (n + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if there is no target folder there, the
        // stream fails with FileNotFoundException and the test fails.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static CharSequence text(Audio209583 activity, int id) {
        // This assumes the id names a TextView in the screen's layout; an id that is not there
        // gives a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
