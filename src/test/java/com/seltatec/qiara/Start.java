/*
 * Builds the launcher activity, waits until a playlist exists, then walks the window's views
 * depth-first and prints each text it finds.
 */
package com.seltatec.qiara;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: builds the launcher activity, runs the services
 * it starts as the system would, and prints what the screen then shows. Run by the README's start
 * command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // setup() runs create, start, resume and visible, so the window's views exist before they
        // are read.
        Audioplayer_1597811810_c1b9ae7191 activity = Robolectric.buildActivity(Audioplayer_1597811810_c1b9ae7191.class).setup().get();

        // Printing starts only once the playlist getter returns non-null.
        new Host().runUntil(() -> Audioplayer_1597811409_abfae7b5ee_PlaylistManager.getPlaylist() != null);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        // Buttons and other TextView subclasses print their text here, while views that are
        // neither text nor groups print nothing.
        if (view instanceof TextView)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            // Children are visited in index order, so output follows layout order; an empty group
            // adds no lines.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
