/*
 * Robolectric tests that drive AudioCacheService with intents against a local HTTP server and
 * check its broadcasts, files and cache maps. Robolectric queues started services instead of
 * running them. forward drains that queue into one ServiceController per class, so each service
 * keeps its state across starts. waitFor keeps idling the main looper and forwarding until a
 * condition holds. One receiver collects every listed broadcast into received, and await takes out
 * the first match.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService and the services it starts, each run as one instance that gets every start of
 * its class, as Android runs them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.fennolor.kidsunited.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name, filled by forward and destroyed in tearDown.
	 */
	private final Map<String, ServiceController<Service>> running = new HashMap<>();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private final byte[] audio = new byte[50000];
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	/**
	 * The original java.io.tmpdir, saved so tearDown can restore it.
	 */
	private String tmpdir;
	/**
	 * Counts across all forwards, so every startCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Android points java.io.tmpdir at the app's cache folder; the cache lives beneath it.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// One distinct byte, so a file of the right length but with uniform content fails
		// assertArrayEquals.
		audio[7] = 7;
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer use chunked encoding, so the slow response has no
			// Content-Length and the downloader sees -1.
			exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The slow file comes in small pieces until the client hangs up.
				for (int i = 0; path.startsWith("/slow") && (i < 500); i++) {
					out.write(audio, 0, 100);
					out.flush();
					Thread.sleep(20);
				}
				// Every path ends with the full array. When a cancelled download hangs up, the
				// failing write is swallowed by the empty catch.
				out.write(audio);
			} catch (Exception e) {
			}
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		// The actions the tests await.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		// PROGRESS comes straight from FileDownloader; the tests use it to see that a download is
		// under way and to read its TOTAL_BYTES.
		filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
		// The broadcasts carry CATEGORY_DEFAULT, so the filter must list it or nothing matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<Service> controller : running.values()) {
			// Destroys every service the test started, so none carries into the next test.
			controller.destroy();
		}
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Hands each started service's intent to the one instance of its class. */
	@SuppressWarnings("unchecked")
	private void forward() throws Exception {
		Intent intent;
		// getNextStartedService takes out each intent it returns. The loop therefore ends only
		// once every start has been delivered, including starts the services made themselves.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				// A service is created only on the first intent of its class; later intents go to
				// the same instance, as on a device.
				running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
			}
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	private AudioCacheService service() throws Exception {
		// A START intent makes sure the service exists, and its one instance is returned.
		start("START", null);
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	private void start(String action, String extra, String... values) throws Exception {
		final Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		for (String value : values) {
			// Every value goes under the same key, so only the last one stays; callers pass at
			// most one.
			intent.putExtra(PREFIX + "extra." + extra, value);
		}
		app.startService(intent);
		forward();
	}

	/** Runs the looper and the services until done, for ten seconds at most. */
	private void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
			// Idling the main looper delivers local broadcasts and main-thread callbacks, and
			// forward then runs any services those callbacks started.
			shadowOf(Looper.getMainLooper()).idle();
			forward();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the broadcast of this action that has value among its extras, and takes it. */
	private Intent await(String action, Object value) throws Exception {
		final List<Intent> found = new ArrayList<>();
		waitFor(() -> {
			for (Intent intent : received) {
				for (String key : intent.getExtras().keySet()) {
					if (intent.getAction().equals(PREFIX + action) && value.equals(intent.getExtras().get(key))) {
						// add returns true, which ends the wait; found keeps the match for
						// afterwards.
						return found.add(intent);
					}
				}
			}
			return false;
		});
		// Removed so that a later await for the same action and value needs a new broadcast.
		received.remove(found.get(0));
		return found.get(0);
	}

	@Test
	public void downloadsAnswersFromTheCacheAndDeletes() throws Exception {
		// Both downloads are queued before either finishes, so FileDownloader runs them one after
		// the other.
		start("DOWNLOAD", "FROM_URI", url("a.mp3"));
		start("DOWNLOAD", "FROM_URI", url("b.mp3"));
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			final String path = await("AudioCache.broadcast.DOWNLOADED", url(name)).getStringExtra(PREFIX + "extra.TO_PATH");
			assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		}
		// The service asks for audio of any subtype in the Accept header.
		assertEquals("audio/*", accept);
		// Matches the PROGRESS whose PROGRESS_BYTES is 50000, the last one for a full file. Its
		// TOTAL_BYTES must equal that length.
		assertEquals((long) audio.length, await("FileDownloader.broadcast.PROGRESS", (long) audio.length).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
		final AudioCacheService service = service();
		// With no download left, the service must have left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		start("DOWNLOAD", "FROM_URI", url("a.mp3"));
		// A second download of a cached URI is answered with ALREADY_IN_CACHE and the same path,
		// and the service stays out of the foreground.
		final String path = await("AudioCache.broadcast.ALREADY_IN_CACHE", url("a.mp3")).getStringExtra(PREFIX + "extra.TO_PATH");
		assertTrue(shadowOf(service).isForegroundStopped());
		start("DELETE", "FROM_URI", url("a.mp3"));
		// DELETED is matched by the path it carries among its extras.
		await("AudioCache.broadcast.DELETED", path);
		assertFalse(new File(path).exists());
		assertFalse(service.isItemAvailable(url("a.mp3")));
	}

	@Test
	public void refusedAndCancelledDownloadsLeaveNoFile() throws Exception {
		final AudioCacheService service = service();
		service.download(url("page.html"));
		// The message carries the full content type with its parameters, although the check
		// compared only "text/html".
		await("AudioCache.broadcast.ERROR", "Unacceptable MIME type: text/html; charset=utf-8");
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("page.html")).status);
		// A refused download leaves no file at the item's path.
		assertFalse(new File(service.getItemPath(url("page.html"))).exists());

		service.download(url("slow.mp3"));
		// Waiting for the first PROGRESS ensures the slow download is running when the cancel
		// arrives. The server keeps writing for about ten seconds, 500 pieces at 20 ms each.
		await("FileDownloader.broadcast.PROGRESS", url("slow.mp3"));
		service.cancelDownload(url("slow.mp3"));
		// STATUS_CHANGE carries the new status name among its extras.
		await("AudioCache.broadcast.STATUS_CHANGE", "CANCELLED");
		assertFalse(new File(service.getItemPath(url("slow.mp3"))).exists());
		// The cancelled download also ends the foreground state.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedFileLoadsInANewServiceAndSwitchingFilesSavesAndLoads() throws Exception {
		AudioCacheService service = service();
		// An item flagged before the first file is named is carried into it.
		service.setItemFlag(url("d.mp3"), true);
		// Names the file that SAVE_CACHE will write.
		service.setCurrentFile("one");
		service.setItemFlag(url("a.mp3"), true);
		start("SAVE_CACHE", "FILENAME", "one");
		await("AudioCache.broadcast.SAVED", "one");

		// A new process: no service and no map in memory.
		running.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerCacheMap("one", null);
		start("LOAD_CACHE", "FILENAME", "one");
		// The loading goes through AudioCacheLoader, whose LOADED the filter also lists.
		await("AudioCacheLoader.broadcast.LOADED", "one");
		service = service();
		service.setCurrentFile("one");
		// The item flagged before the file was named and the one flagged after both came back from
		// the saved file.
		assertTrue(service.isItemAvailable(url("a.mp3")) && service.isItemAvailable(url("d.mp3")));

		final AudioCacheMap two = new AudioCacheMap(9, null);
		two.setDownloaded(url("b.mp3"), true);
		// Written directly with AudioCacheMap, without the service.
		two.save(app, "two");
		service.setItemFlag(url("c.mp3"), true);
		// Switching away saves "one", now holding c.mp3, and then loads "two"; the two awaits
		// below check both steps.
		service.setCurrentFile("two");
		await("AudioCache.broadcast.SAVED", "one");
		await("AudioCache.broadcast.LOADED", "two");
		assertTrue(service.isItemAvailable(url("b.mp3")));
		// a.mp3 belongs only to "one", so the map loaded from "two" must not have it.
		assertFalse(service.hasItem(url("a.mp3")));
		assertTrue(AudioCacheMap.load(app, "one").isAvailable(url("c.mp3")));
	}

	@Test
	public void mergesAnotherFileAndForwardsItsDownloadToIt() throws Exception {
		final AudioCacheMap old = new AudioCacheMap(9, null);
		old.setDownloaded(url("b.mp3"), true);
		old.save(app, "old");
		final AudioCacheService service = service();
		service.setCurrentFile("cur");
		service.setItemFlag(url("c.mp3"), true);
		// The old file's items are merged into the current map, and the file is deleted
		// afterwards.
		service.requestMergeAndDelete("old");
		await("AudioCache.broadcast.LOADED", "old");
		assertTrue(service.isItemAvailable(url("b.mp3")) && service.isItemAvailable(url("c.mp3")));
		// The deletion finishes after LOADED, so the test waits for the file to go.
		waitFor(() -> !app.getFileStreamPath("old").exists());

		// The download was asked for "cur" and finishes after the switch to "other".
		service.download(url("a.mp3"));
		service.setCurrentFile("other");
		await("AudioCache.broadcast.DOWNLOADED", url("a.mp3"));
		// The finished download is recorded in the map that was current when it was requested, not
		// in the one shown now.
		assertFalse(service.hasItem(url("a.mp3")));
		assertTrue(AudioCacheMap.load(app, "cur").isAvailable(url("a.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void mapPastItsSizeDeletesItsLeastRecentlyUsedFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Size 2, with a listener that records each deletion's key and success.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		// The cache folder under the temp directory set in setUp must exist before files are
		// created in it.
		new File(map.getCachePath()).mkdirs();
		for (String key : new String[] {"a", "b", "c"}) {
			// Reading "a" before each add keeps it the most recently used entry. Adding "c" then
			// pushes the map past size 2, and "b" is the least recently used.
			map.isAvailable("a");
			map.setFileName(key, key);
			map.setDownloaded(key, true);
			new File(map.getPath(key)).createNewFile();
		}
		// The deletion runs asynchronously; exactly one happens, for "b".
		waitFor(() -> !deleted.isEmpty());
		assertEquals("[b true]", deleted.toString());
		assertFalse(new File(map.getCachePath(), "b").exists());
		assertTrue(new File(map.getCachePath(), "a").exists());
	}
}
