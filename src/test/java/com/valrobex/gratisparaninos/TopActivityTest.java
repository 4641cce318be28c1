/*
 * Robolectric tests of TopActivity against a local FeedServer that reads playlists.tsv. They cover
 * the first-start prompt and download, the saved playlist.xml used when offline, the episode
 * table, what a tap starts, and the share and update menus. Downloads are held in a list instead
 * of running, so each test chooses when one finishes, and idling the main looper delivers results
 * and dialog clicks.
 */
package com.valrobex.gratisparaninos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import feed.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    /**
     * The feed's watch links for the two episodes, which the tests expect back unchanged in the
     * link column and as view-intent data.
     */
    private static final String LINK1 = "https://www.youtube.com/watch?v=vidTop0001&feature=youtube_gdata";
    private static final String LINK2 = "https://www.youtube.com/watch?v=vidTop0002&feature=youtube_gdata";

    private FeedServer server;
    /**
     * AsyncTask bodies queued by the overridden executor, oldest first.
     */
    private final List<Runnable> downloads = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new FeedServer("src/test/resources/playlists.tsv");
        server.start();
        // With this executor, tasks are only recorded, which lets a test act while a download is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fails unless the newest dialog shows exactly this message. It then presses Yes and idles the
     * main looper so the click's work runs.
     */
    private static void clickYes(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the held download run and its result reach the activity. */
    private void finishDownload() {
        // remove(0) throws if no download was queued, so a test that expects one fails at once.
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts on an empty table and says Yes while the download still runs. */
    private TopActivity firstStart() {
        // setup() runs create, start and resume, so the first-start dialog is already showing when
        // clickYes looks for it.
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        clickYes("Update data, please connect to Internet.");
        finishDownload();
        return activity;
    }

    /** A playlist.xml from an earlier download, which the feed no longer serves. */
    private static void saveOldPlaylist(Context context) throws Exception {
        // Neither the title "Saved" nor this link is served by the feed, so a list showing "Saved"
        // proves that the stored file was parsed.
        Files.writeString(new File(context.getExternalFilesDir(null), "playlist.xml").toPath(),
                "<query><results><entry><title>Saved</title><link href=\"https://www.youtube.com/watch?v=saved&amp;x=1\""
                + " rel=\"alternate\"/></entry></results></query>");
    }

    private static List<Object> listed(TopActivity activity) {
        ListView list = activity.findViewById(R.id.listItem);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        return names;
    }

    private static void installYoutube() {
        PackageInfo youtube = new PackageInfo();
        // The tap tests rely on this package being present or absent to choose between PlayerView
        // and a plain view intent.
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
    }

    @Test
    public void firstStartDownloadsParsesAndListsTheFeed() {
        TopActivity activity = firstStart();

        // FeedServer sends the & as &amp;, so this checks that the XML entity was decoded.
        assertEquals(List.of("Episode 1 & friends", "Episode 2"), listed(activity));
        String[][] rows = new DatabaseHandler(activity).SelectAllData();
        // The video id column holds the v parameter of the watch link.
        assertArrayEquals(new String[] {"1", "Episode 1 & friends", "vidTop0001", LINK1}, rows[0]);
        assertArrayEquals(new String[] {"2", "Episode 2", "vidTop0002", LINK2}, rows[1]);
    }

    @Test
    public void firstStartAfterAFailedDownloadShowsAnEmptyList() {
        // The stopped server makes the GET fail. Here the download ends before the prompt is
        // answered, the opposite order to firstStart.
        server.stop();
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        finishDownload();

        clickYes("Update data, please connect to Internet.");

        assertEquals(List.of(), listed(activity));
    }

    @Test
    public void laterStartRefreshesTheTableOnceTheDownloadEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With a stored row there is no first-start dialog to answer.
        new DatabaseHandler(app).InsertItem(7, "Old episode", "old", "https://www.youtube.com/watch?v=old");
        saveOldPlaylist(app);

        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        finishDownload();

        assertEquals(List.of("Episode 1 & friends", "Episode 2"), listed(activity));
        // Row 7 is gone: after the download, the table holds exactly the feed's two episodes.
        assertEquals(2, new DatabaseHandler(app).getTotalRow());
    }

    @Test
    public void laterStartOfflineListsTheSavedPlaylist() throws Exception {
        server.stop();
        Context app = RuntimeEnvironment.getApplication();
        new DatabaseHandler(app).InsertItem(7, "Old episode", "old", "https://www.youtube.com/watch?v=old");
        saveOldPlaylist(app);

        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        finishDownload();

        // Since the download failed, the list comes from the saved playlist.xml, and the table
        // keeps its one old row.
        assertEquals(List.of("Saved"), listed(activity));
        assertEquals(1, new DatabaseHandler(app).getTotalRow());
    }

    @Test
    public void tapWithYoutubePlaysTheVideoInPlayerView() {
        installYoutube();
        TopActivity activity = firstStart();

        // Item 1 is the second episode, so PlayerView must receive vidTop0002.
        shadowOf((ListView) activity.findViewById(R.id.listItem)).performItemClick(1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerView.class.getName(), intent.getComponent().getClassName());
        assertEquals("vidTop0002", intent.getStringExtra("Value"));
        PlayerView player = Robolectric.buildActivity(PlayerView.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/vidTop0002", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tapWithoutYoutubeOpensTheLink() {
        TopActivity activity = firstStart();

        // Without the YouTube package, the tap starts ACTION_VIEW on the full watch link.
        shadowOf((ListView) activity.findViewById(R.id.listItem)).performItemClick(0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LINK1, intent.getDataString());
    }

    @Test
    public void shareMenuOpensTheMarket() {
        TopActivity activity = firstStart();

        shadowOf(activity).clickMenuItem(R.id.menu_share);

        assertEquals("market://search?q=pub:SamplePublisher", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateMenuWithoutNetworkShowsTheErrorAndKeepsTheTable() {
        TopActivity activity = firstStart();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how this test makes the activity see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.menu_update);
        clickYes("Do you want to update data?");

        assertEquals("No internet connection, please connect to internet before update.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The failed connection check cleared nothing, so both rows from firstStart remain.
        assertEquals(2, new DatabaseHandler(activity).getTotalRow());
    }

    @Test
    public void updateMenuWithNetworkDownloadsAgainAndReloadsTheList() throws Exception {
        TopActivity activity = firstStart();
        // A stale row and a stale saved playlist are added so that the assertions show the update
        // replaced them instead of adding to them.
        new DatabaseHandler(activity).InsertItem(9, "Stale", "stale", "https://www.youtube.com/watch?v=stale");
        saveOldPlaylist(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_update);
        clickYes("Do you want to update data?");
        // The update queued a second download, which is the only one left because firstStart
        // already ran the first.
        finishDownload();

        assertEquals(List.of("Episode 1 & friends", "Episode 2"), listed(activity));
        assertEquals(2, new DatabaseHandler(activity).getTotalRow());
    }
}
