package com.galrotia.laguanakmuslimoffline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTheTracks() {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio209583.class.getName());
        Audio209583 activity = Robolectric.buildActivity(Audio209583.class, launch).setup().get();
        host.settle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
