/*
 * Runs AudioCacheService end to end under Robolectric against a local HttpServer that counts
 * requests and answers "body of <path>", as audio, or as HTML for paths ending in .html. A
 * receiver records every local broadcast of the AudioCache and FileDownloader actions. Helpers
 * start the service with intents, then runStartedServices runs each IntentService that the app
 * started and drains the main looper so that broadcasts arrive. The tests cover downloads, cache
 * hits, rejected HTML, deletion, saving and loading cache files, and status reports through the
 * bound API and SET_ITEM.
 */
package com.zaldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.example.app.";

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // The content type is the only difference between the two kinds of reply, so it is
            // what the HTML refusal test depends on.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so it is done before the next step of
        // a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // IntentFilter.match needs every category on an intent to be in the filter, so broadcasts
        // that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // Only create() runs here; each command is delivered later through withIntent and
        // startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Does what Android does with the services that the app started: runs each, then delivers the
     * broadcasts on the main thread, until nothing more is started.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception
    {
        // Posted work runs first, so that services started by it are in the queue read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;

        // getNextStartedService consumes the queue, so the loop also picks up services that the
        // handlers inside it start, and it ends only when none are left.
        while ((next = shadowOf(app).getNextStartedService()) != null)
        {
            // The cast assumes every started service is an IntentService.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildIntentService(type, next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(String action, String extra, String value) throws Exception
    {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);

        if (extra != null)
            intent.putExtra(PREFIX + "extra." + extra, value);

        // Flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();

        // Keeps the text after the last dot, so "com.example.app.AudioCache.broadcast.DOWNLOADED"
        // gives "DOWNLOADED".
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));

        return actions;
    }

    private Intent last(String action)
    {
        Intent found = null;

        // Later matches overwrite earlier ones, so this gives the most recent broadcast, or null
        // when none matched.
        for (Intent intent : received)
            if (intent.getAction().endsWith("." + action))
                found = intent;

        return found;
    }

    private String download(String path) throws Exception
    {
        String url = url(path);
        // Unlike start, this does not run the started services, so a test can queue several
        // downloads first.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url))
                .startCommand(0, 1);
        return url;
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheAndLeavesTheForegroundAfterTheLast() throws Exception
    {
        String first = download("/first.mp3");
        String second = download("/second.mp3");
        // Both downloads are queued but not yet run, and the service is expected to be in the
        // foreground already.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();

        assertTrue(actions().contains("PROGRESS"));
        assertEquals(2, actions().stream().filter("DOWNLOADING"::equals).count());
        assertEquals(2, actions().stream().filter("DOWNLOADED"::equals).count());

        for (String url : new String[] {first, second})
        {
            File file = new File(service.getCachePath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertEquals("body of " + url.substring(url.lastIndexOf('/')), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.isCached(url));
        }

        // The foreground is expected to end only once the second, last queued download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedUrlAnswersAlreadyInCacheUnlessOverwriting() throws Exception
    {
        String url = download("/song.mp3");
        runStartedServices();
        assertEquals(1, hits.get());

        // A second download of the same URL must not reach the server: the hit count stays 1.
        download("/song.mp3");
        runStartedServices();
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The direct call is expected to return true and fetch the file again, which raises the
        // hit count to 2.
        assertTrue(service.download(url, true, false, null));
        runStartedServices();
        assertEquals(2, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlReplyWithAnError() throws Exception
    {
        String url = download("/page.html");
        runStartedServices();

        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        // No file is left in the cache after the refusal, and the item's status is ERROR.
        assertFalse(new File(service.getCachePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception
    {
        String url = download("/gone.mp3");
        runStartedServices();
        String path = service.getCachePath(url);

        start("DELETE", "FROM_URI", url);

        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savesTheCacheAndLoadsItBackAfterTheRegistryIsCleared() throws Exception
    {
        // The current cache file is set before the download so that the download is recorded under
        // it.
        service.setCurrentFile("saved_cache", false);
        runStartedServices();
        String url = download("/kept.mp3");
        runStartedServices();

        start("SAVE_CACHE", "FILENAME", "saved_cache");
        assertEquals("saved_cache", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved_cache").exists());

        // With null stored for this name, the restarted service can learn of the URL only by
        // reading the saved file, which happens once the started services run.
        AudioCacheService.putCacheMap("saved_cache", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("saved_cache", false);
        assertFalse(restarted.isCached(url));
        runStartedServices();
        assertTrue(restarted.isCached(url));

        received.clear();
        // A new controller, so that start() drives a service whose current file was set to the
        // saved one; LOAD_CACHE carries no file name extra.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile("saved_cache", false);
        start("LOAD_CACHE", null, null);
        assertEquals("saved_cache", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(controller.get().isCached(url));
    }

    @Test
    public void writesADownloadIntoItsOwnCacheFileWhenTheCurrentFileChanged() throws Exception
    {
        service.setCurrentFile("first_cache", false);
        runStartedServices();
        String url = download("/late.mp3");
        // The current file changes after the download is queued but before it runs.
        service.setCurrentFile("second_cache", false);
        runStartedServices();

        assertEquals(url, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The service's current map does not track the URL, but the first cache file, read
        // straight from storage, does.
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheLoader.load(app, "first_cache").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theBoundApiReportsStatusChangesToItsListener() throws Exception
    {
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((fileName, status) -> heard.add(fileName + "=" + status));
        String url = url("/bound.mp3");

        // No looper idle follows, so the listener is expected to be called before setItemStatus
        // returns.
        api.setItemStatus(url, CacheItem.Status.QUEUED);

        assertTrue(api.isTracked(url));
        assertEquals(api.getFileName(url) + "=QUEUED", heard.get(0));
    }

    @Test
    public void setItemSetsTheStatusThatStatusChangeReports() throws Exception
    {
        String url = url("/item.mp3");
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        // Idling delivers the STATUS_CHANGE broadcast, whose FILE extra is fed back into SET_ITEM
        // with the status given by its enum name.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = last("STATUS_CHANGE");

        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SET_ITEM")
                .putExtra(PREFIX + "extra.FILE", change.getStringExtra(PREFIX + "extra.FILE"))
                .putExtra(PREFIX + "extra.STATUS", "CANCELLED")).startCommand(0, 1);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
    }
}
