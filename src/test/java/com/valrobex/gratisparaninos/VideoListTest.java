/*
 * Robolectric tests of VideoList against a local FeedServer. They check that the progress bar
 * hides the list during the fetch, and that the playlist shows as one row of three cards with
 * titles, channels and loaded thumbnails. They also check what a tap starts with and without
 * YouTube, and that a failed fetch leaves an empty but visible list.
 */
package com.valrobex.gratisparaninos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import feed.FeedServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1000dp")
public class VideoListTest {

    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedServer("src/test/resources/playlists.tsv");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts VideoList, checks the progress bar hides the list, then lets the fetch run. */
    private static VideoList start() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is only recorded, so the views can be checked while the fetch is still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        VideoList activity = Robolectric.buildActivity(VideoList.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_list).getVisibility());
        // Runs the held fetch on this thread, then idles the main looper so its result reaches the
        // activity and hides the progress bar.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        return activity;
    }

    private static ViewGroup firstRow(VideoList activity) {
        ListView list = activity.findViewById(R.id.card_list);
        assertEquals(1, list.getAdapter().getCount());
        return (ViewGroup) list.getAdapter().getView(0, null, list);
    }

    @Test
    public void startShowsThePlaylistInOneRowWithThumbnails() throws Exception {
        ViewGroup row = firstRow(start());

        assertEquals(3, row.getChildCount());
        // Title and channel per card, in playlist order. The quotes in the first title check that
        // the JSON escaping is undone.
        String[][] expected = {{"Song \"one\"", "Music Kids"}, {"Song two", "Music Kids"}, {"Song three", "Other Channel"}};
        for (int i = 0; i < 3; i++) {
            View cell = row.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) cell.findViewById(R.id.projectName)).getText().toString());
            assertEquals(expected[i][1], ((TextView) cell.findViewById(R.id.Name)).getText().toString());
            ImageView thumbnail = cell.findViewById(R.id.listicon);
            // Thumbnails arrive from ImageLoader's own threads, so the test sleeps and idles the
            // main looper until the posted setImageBitmap runs or 10 seconds pass.
            for (long end = System.currentTimeMillis() + 10000; thumbnail.getDrawable() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void tapWithYoutubeStartsPlayerView() {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        VideoList activity = start();

        // The middle card of row 0 is the second video, vidGrid002.
        firstRow(activity).getChildAt(1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerView.class.getName(), intent.getComponent().getClassName());
        assertEquals("vidGrid002", intent.getStringExtra("Value"));
    }

    @Test
    public void tapWithoutYoutubeOpensTheWatchPageOrAsksToInstallIt() {
        VideoList activity = start();

        firstRow(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=vidGrid001", intent.getDataString());

        // With checkActivities(true), starting an activity that nothing can handle throws, and
        // after that the tap shows the install toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        firstRow(activity).getChildAt(0).performClick();

        assertEquals("Please Install Youtube", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedFetchLeavesAnEmptyList() {
        // With the server down, the fetch fails, yet the list is still shown, with no rows.
        server.stop();
        VideoList activity = start();

        ListView list = activity.findViewById(R.id.card_list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
