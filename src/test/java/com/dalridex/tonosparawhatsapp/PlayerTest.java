/*
 * Robolectric tests for previewing a tone, setting it as ringtone, notification or alarm, and
 * sharing it, on the NUEVOS tab and on a category screen. Before each test, two tones of category
 * 2, Hola and Gallo, are written to a temporary folder and served over a local HTTP server. Every
 * prepared media source reports a set duration, and a small provider replaces the media store so
 * that inserts return uris. The tests click through the UI and wait on TestSupport.waitFor until
 * the background downloads finish. Row 0 is Gallo and row 1 is Hola, as the assertions check.
 */
package com.dalridex.tonosparawhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Preview, set as ringtone/notification/alarm and share, on NUEVOS and on a category screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Holds the served tone files; the rule deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Serves the folder; stopped after every test and, in one test, halfway through to refuse
     * connections.
     */
    private HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Gallo's served file: every copy and every shared stream is compared with its bytes, and one
     * test deletes it so the server refuses the request.
     */
    private File gallo;

    /**
     * The device's media store, as far as the app and RingtoneManager use it: a new row gets the
     * next id, and a row is audio. (Robolectric's own refuses a delete that matches no row.)
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The uri from the last successful insert, which assertSetAs expects to become the
         * default.
         */
        private Uri inserted;
        /**
         * When true, insert returns null, as a media store that adds no row would.
         */
        private boolean full;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "audio/mp3"; }
        public Uri insert(Uri uri, ContentValues values) {
            // The appended id comes from the number of insert statements the shadow resolver has
            // recorded, so successive inserts get different ids.
            return full ? null : (inserted = ContentUris.withAppendedId(uri, shadowOf(getContext().getContentResolver()).getInsertStatements().size()));
        }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();

    @Before
    public void serve() throws Exception {
        TestSupport.writeTone(folder.getRoot(), 2, "Hola", 1_700_000_000_000L);
        gallo = TestSupport.writeTone(folder.getRoot(), 2, "Gallo", 1_700_000_100_000L);
        server = TestSupport.serve(folder.getRoot());
        // Every prepared source reports 1000 ms, which the seek checks rely on; the last test
        // replaces this with per-file durations.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        mediaStore.attachInfo(app, null);
        // The provider is registered under both authorities, so media uris with or without the
        // user prefix reach the same provider.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        // Storage permission is granted by default; the first set-as test denies it so that the
        // request can be checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Clicks a row and returns once the loading indicator is gone, whether the preview download
     * succeeded or failed.
     */
    private static void tap(View page, int row) {
        shadowOf((ListView) page.findViewById(R.id.list3)).performItemClick(row);
        TestSupport.waitFor(() -> page.findViewById(R.id.pbReproductor).getVisibility() == View.GONE);
    }

    /**
     * The resource the play button's drawable was created from, which tells ic_play apart from
     * ic_pause.
     */
    private static int icon(View page) {
        return shadowOf(((ImageView) page.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    /** Picks the item of the set-as dialog and waits for the storage error. */
    private static void setAsShowsTheStorageError(View screen, int item) {
        // Cleared first so that a toast from an earlier step can't satisfy the wait.
        ShadowToast.reset();
        screen.findViewById(R.id.ivSet).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestSupport.waitFor(() -> "Error accediendo al almacenamiento".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void previewPlaysPausesSeeksAndMovesOnNuevos() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        TabNuevosFragment nuevos = (TabNuevosFragment) TestSupport.page(activity, TabNuevosFragment.class);

        tap(page, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.loReproductor).getVisibility());
        assertEquals("Gallo", ((TextView) page.findViewById(R.id.tvTono)).getText().toString());
        // Playback starts only after the download and prepare, so the test waits instead of
        // asserting at once.
        TestSupport.waitFor(() -> nuevos.mMediaPlayer != null && nuevos.mMediaPlayer.isPlaying());
        // The player plays the cached download named after the tone, not the server url.
        assertEquals(DataSource.toDataSource(new File(app.getCacheDir(), "Gallo.mp3").getAbsolutePath()),
                shadowOf(nuevos.mMediaPlayer).getDataSource());
        assertEquals(R.drawable.ic_pause, icon(page));

        page.findViewById(R.id.ivPlay).performClick();
        assertEquals(R.drawable.ic_play, icon(page));
        assertEquals(false, nuevos.mMediaPlayer.isPlaying());
        page.findViewById(R.id.ivPlay).performClick();
        assertEquals(true, nuevos.mMediaPlayer.isPlaying());

        SeekBar seekBar = page.findViewById(R.id.seekBar);
        // Calling the listener with fromUser true acts as a drag; idling the looper lets the seek
        // reach the player, which then reports 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, nuevos.mMediaPlayer.getCurrentPosition());

        // ivRight moves on to the next row, Hola, which has to be downloaded before it plays.
        page.findViewById(R.id.ivRight).performClick();
        TestSupport.waitFor(() -> nuevos.mMediaPlayer != null && nuevos.mMediaPlayer.isPlaying());
        assertEquals("Hola", ((TextView) page.findViewById(R.id.tvTono)).getText().toString());

        // Leaving the page pauses it: the player is released.
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Releasing the player leaves the field null and the icon back on play.
        assertNull(nuevos.mMediaPlayer);
        assertEquals(R.drawable.ic_play, icon(page));
    }

    @Test
    public void aFailedPreviewDownloadGivesBackThePlayButtonOnNuevos() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        TabNuevosFragment nuevos = (TabNuevosFragment) TestSupport.page(activity, TabNuevosFragment.class);

        // A folder stands where the download is saved; then the server refuses the request.
        assertTrue(new File(app.getCacheDir(), "Gallo.mp3").mkdir());
        // Removing Hola's served file makes the server answer row 1 with an error instead of the
        // file.
        assertTrue(new File(folder.getRoot(), "2/Hola.mp3").delete());
        // Row 0 fails on writing the cache file and row 1 on the response; each must leave the
        // play button showing and no player.
        for (int row = 0; row < 2; row++) {
            tap(page, row);
            assertEquals(View.VISIBLE, page.findViewById(R.id.ivPlay).getVisibility());
            assertEquals(R.drawable.ic_play, icon(page));
            assertNull(nuevos.mMediaPlayer);
        }
    }

    @Test
    public void setAsAsksForAccessThenSetsEachTypeOnNuevos() throws Exception {
        // With neither storage permission nor the write-settings grant, the first set-as tap must
        // request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        TestSupport.setWriteSettings(app, false);
        ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
        PrincipalActivity activity = controller.get();
        View page = TestSupport.syncedNuevos(activity);
        tap(page, 0);

        page.findViewById(R.id.ivSet).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        // Declined, it is asked again on the next tap, not on return.
        controller.pause().resume();
        // The same request object shows that returning to the activity asked nothing new.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        page.findViewById(R.id.ivSet).performClick();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        // Once the permission is granted, returning to the activity opens the write-settings
        // screen, because writing settings is still off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A second return with the setting still off does not open that screen again.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.setWriteSettings(app, true);
        // With both granted, this tap opens the set-as dialog that assertSetAs works on.
        page.findViewById(R.id.ivSet).performClick();

        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] toasts = {"Se estableció como tono llamada", "Se estableció como SMS/Notificación/Whatsapp", "Se estableció como Alarma"};
        // Dialog item i maps to the folder, type, column and toast at index i; after the first
        // type the dialog has to be opened again.
        for (int i = 0; i < 3; i++) {
            if (i > 0)
                page.findViewById(R.id.ivSet).performClick();
            assertSetAs(activity, i, folders[i], types[i], flags[i], toasts[i]);
        }
    }

    /**
     * Picks an item of the latest dialog and checks the whole chain: the toast, the copy in the
     * public folder byte for byte, the last media store insert pointing at that copy with the
     * type's flag set, and the type's default being the uri that insert returned.
     */
    private void assertSetAs(Activity activity, int item, String directory, int type, String flag, String toast) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers exactly three types.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(item);
        // The toast is checked right after the click, before the wait for the new default.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());

        TestSupport.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), "Gallo.mp3");
        assertArrayEquals(Files.readAllBytes(gallo.toPath()), Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, row.getAsBoolean(flag));
        assertEquals(mediaStore.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void setAsAndShareStopWhenTheDownloadFails() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        tap(page, 0);

        // A folder stands where the download is saved.
        File cached = new File(app.getCacheDir(), "Gallo.mp3");
        // The cached file is swapped for a folder, so the next download can't be saved.
        assertTrue(cached.delete() && cached.mkdir());
        setAsShowsTheStorageError(page, 0);
        shadowOf(activity).clearNextStartedActivities();
        // AsyncTasks run inline here, so the share's download finishes within the click and one
        // idle of the looper is enough before checking that no chooser started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page.findViewById(R.id.ivShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Reset so that later steps and tests use the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The server refuses the request.
        assertTrue(gallo.delete());
        setAsShowsTheStorageError(page, 0);

        // With the server stopped, the connection is refused.
        server.stop(0);
        setAsShowsTheStorageError(page, 0);
        // After the three failures, the ringtone default is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsKeepsTheDefaultWhenTheMediaStoreAddsNoEntry() {
        // An existing default, which must survive because every insert returns null.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/external/audio/media/1");
        mediaStore.full = true;
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        tap(page, 0);

        page.findViewById(R.id.ivSet).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A recorded insert shows that the app reached the media store before the default is read
        // back.
        TestSupport.waitFor(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsAContentUriOfTheToneOnNuevos() throws Exception {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        tap(page, 0);

        page.findViewById(R.id.ivShare).performClick();
        assertShared(activity);
    }

    /** Called right after the click: the chooser starts only once the main looper runs. */
    private void assertShared(Activity activity) throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        // peek leaves the intent in place, so getNextStartedActivity can still take it below.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The tone goes out through the app's own content provider, and reading that uri must give
        // back the served bytes.
        assertEquals("content", uri.getScheme());
        assertEquals(Constants.STREAM_PROVIDER_AUTHORITY, uri.getAuthority());
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(gallo.toPath()), is.readAllBytes());
        }
    }

    @Test
    public void categoryScreenPlaysSetsAndShares() throws Exception {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        TestSupport.syncedNuevos(activity);
        ActivityController<TonosGenerico> controller = TestSupport.openCategory(activity, R.id.button_voice);
        TonosGenerico generico = controller.get();
        View screen = generico.findViewById(android.R.id.content);

        tap(screen, 0);
        assertEquals("Gallo", ((TextView) generico.findViewById(R.id.tvTono)).getText().toString());
        // A max of 1000 is the duration set in serve, so it shows that the player was prepared.
        TestSupport.waitFor(() -> ((SeekBar) generico.findViewById(R.id.seekBar)).getMax() == 1000);
        assertEquals(R.drawable.ic_pause, icon(screen));
        SeekBar seekBar = generico.findViewById(R.id.seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        // Idling for 100 ms lets the screen's progress updates run; progress at or past 600 shows
        // that the seek took effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(seekBar.getProgress() >= 600);

        // Without the write-settings grant its screen opens; declined, not again on return.
        TestSupport.setWriteSettings(app, false);
        shadowOf(generico).clearNextStartedActivities();
        screen.findViewById(R.id.ivSet).performClick();
        // The write-settings screen opens straight from the tap here, with no dialog shown first.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(generico).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertNull(shadowOf(generico).getNextStartedActivity());
        TestSupport.setWriteSettings(app, true);
        screen.findViewById(R.id.ivSet).performClick();
        // Item 2 is the alarm.
        assertSetAs(generico, 2, Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.Media.IS_ALARM, "Se estableció como Alarma");

        screen.findViewById(R.id.ivShare).performClick();
        assertShared(generico);
    }

    @Test
    public void setAsShowsTheStorageErrorWhenTheFolderIsUnwritable() throws Exception {
        // A folder where the copy should go: the file can't be written.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Hola.mp3").mkdirs());
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        TestSupport.syncedNuevos(activity);
        TonosGenerico generico = TestSupport.openCategory(activity, R.id.button_voice).get();
        // Row 1 is Hola, whose copy would have to go where the folder stands.
        tap(generico.findViewById(android.R.id.content), 1);

        // Item 1 is the notification type, whose public folder holds the blocking directory.
        setAsShowsTheStorageError(generico.findViewById(android.R.id.content), 1);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void categoryScreenPlaysOnlyTheLastPickedToneAndNotOnceLeft() {
        // Gallo lasts 2 s, Hola 1 s: the seek bar's max tells which one was prepared.
        DataSource galloCopy = DataSource.toDataSource(new File(app.getCacheDir(), "Gallo.mp3").getAbsolutePath());
        // The duration depends on which cached file is prepared, which makes the seek bar's max
        // tell the two tones apart.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(dataSource.equals(galloCopy) ? 2000 : 1000, 0));
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        TestSupport.syncedNuevos(activity);
        ActivityController<TonosGenerico> controller = TestSupport.openCategory(activity, R.id.button_voice);
        View screen = controller.get().findViewById(android.R.id.content);
        ListView list = screen.findViewById(R.id.list3);
        List<Runnable> downloads = new ArrayList<>();
        // Downloads are queued instead of run, so the test chooses the order in which they finish.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);

        // Gallo, then Hola is picked, and Gallo's download ends last.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // Hola's download, queued second, finishes first and Gallo's last; a max of 1000 shows
        // that only Hola, the last tone picked, was prepared.
        downloads.get(1).run();
        downloads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekBar)).getMax());

        // The screen is left while the download runs.
        shadowOf(list).performItemClick(0);
        controller.pause();
        // Gallo's third download finishes after the pause; the screen must not play it, so the
        // play icon stays and the max is still Hola's 1000.
        downloads.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(R.drawable.ic_play, icon(screen));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekBar)).getMax());
    }
}
