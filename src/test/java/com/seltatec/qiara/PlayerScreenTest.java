package com.seltatec.qiara;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    private final Host host = new Host();

    private static RecyclerView trackList(Audioplayer_1597811810_c1b9ae7191 activity)
    {
        ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
        return (RecyclerView) ((ViewGroup) screen.getChildAt(0)).getChildAt(2);
    }

    @Test
    public void firstStartShowsBuiltInTracks() throws Exception
    {
        Audioplayer_1597811810_c1b9ae7191 activity = Robolectric.buildActivity(Audioplayer_1597811810_c1b9ae7191.class).setup().get();
        RecyclerView list = trackList(activity);
        host.runUntil(() -> list.getChildCount() == 3);
        assertEquals("Morning", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
