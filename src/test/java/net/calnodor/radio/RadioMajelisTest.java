/*
 * Drives the radio activity under Robolectric against a local HTTP server bound to the host, port
 * and path of the station address resource, so playback and recording run without reaching the
 * real station. Each test gets a fresh activity and a fresh server from setUp. The shadow media
 * player is told that this address holds one hour of audio with no preparation delay. Tests tap
 * views, then poll with until, which runs pending main-looper work between checks. tearDown stops
 * any recording and waits for the recorder thread before it stops the server, so a test's threads
 * do not outlive it.
 */
package net.calnodor.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioMajelisTest {
	/** Stands in for the station: sends a counting byte pattern until the client goes or the chunks run out. */
	private HttpServer station;
	/** How many 512-byte chunks, one each 10 ms, the station sends before it ends the stream. */
	private int chunks = 1000;
	/**
	 * A cached pool gives each connection its own thread; shutdownNow in tearDown interrupts a
	 * handler that is still sleeping.
	 */
	private ExecutorService stationThreads;
	/**
	 * Kept so tests can pause, stop and destroy the activity, not only read it.
	 */
	private ActivityController<RadioMajelis> controller;
	private RadioMajelis radio;

	/** The station's i-th byte. */
	private static byte streamByte(int i) {
		// Bytes are numbered across chunk borders, so byte 300 is 49 and byte 251 is 0; a file
		// matches only if it starts at the stream's first byte.
		return (byte) (i % 251);
	}

	/**
	 * Up to 500 rounds with 20 ms sleeps, about 10 s in all; if the condition still fails, the
	 * final assert reports "timed out". SplashscreenTest also calls it.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// Runs tasks posted to the main thread, such as the end of stream preparation, before
			// the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(RadioMajelis.class).setup();
		radio = controller.get();
		String address = radio.getString(R.string.port_audio_majelis);
		// Duration is 3600000 ms (one hour) and the preparation delay is 0, so prepare succeeds at
		// once and playback completes after an hour of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new MediaInfo(3600000, 0));
		URL url = new URL(address);
		// A backlog of 0 takes the system default.
		station = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		stationThreads = Executors.newCachedThreadPool();
		station.setExecutor(stationThreads);
		station.createContext(url.getPath(), exchange -> {
			// A length of 0 sends a chunked body of unknown length.
			exchange.sendResponseHeaders(200, 0);
			byte[] chunk = new byte[512];
			try (OutputStream body = exchange.getResponseBody()) {
				// n counts chunks and i counts bytes; with 1000 chunks at 10 ms each, the stream
				// lasts about 10 s and carries 512000 bytes.
				for (int n = 0, i = 0; n < chunks; n++) {
					for (int j = 0; j < chunk.length; j++, i++) {
						chunk[j] = streamByte(i);
					}
					body.write(chunk);
					body.flush();
					// The write fails once the client disconnects, or the sleep is interrupted by
					// shutdownNow; either exception ends the handler.
					Thread.sleep(10);
				}
			} catch (Exception clientGone) {
				// the recording was stopped
			}
		});
		station.start();
	}

	@After
	public void tearDown() throws Exception {
		// Called even when nothing was recorded.
		radio.stopRecording();
		// Still null when record was never tapped while the player was playing.
		if (radio.recorderThread != null) {
			((Thread) radio.recorderThread).join(5000);
		}
		station.stop(0);
		stationThreads.shutdownNow();
	}

	private void tap(int id) {
		radio.findViewById(id).performClick();
	}

	private static int icon(ImageView view) {
		// Gives the resource id the drawable was built from, so icons are compared by id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void assertIcons(int play, int stop, int record) {
		assertEquals(play, icon(radio.play));
		assertEquals(stop, icon(radio.stop));
		assertEquals(record, icon(radio.rec));
	}

	private void playAndRecord() throws Exception {
		tap(R.id.play);
		until(() -> radio.mp.isPlaying());
		tap(R.id.record);
		// More than 2048 bytes means more than four chunks reached the file.
		until(() -> radio.isRecording && recording().length() > 2048);
	}

	private void assertRecorderEnds() throws InterruptedException {
		((Thread) radio.recorderThread).join(5000);
		assertFalse(((Thread) radio.recorderThread).isAlive());
	}

	private File recording() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "RadioCalnodor/record").listFiles();
		// A missing or empty folder gives a file named none, whose length is 0, so length checks
		// fail instead of throwing.
		return files == null || files.length == 0 ? new File("none") : files[0];
	}

	@Test
	public void radioScreenShowsItsViews() {
		assertTrue(radio.findViewById(R.id.adView) instanceof AdView);
		ImageView logo = radio.findViewById(R.id.imageLogo);
		// The logo is checked as the view's background, not its image.
		assertEquals(R.drawable.logo_everywhere, shadowOf(logo.getBackground()).getCreatedFromResId());
		assertIcons(R.drawable.play, R.drawable.stop_off, R.drawable.record_off);
		assertEquals(Color.RED, radio.recd.getCurrentTextColor());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.title_bar_share).getVisibility());
	}

	@Test
	public void playStartsStreamAndRefusesSecondTap() throws Exception {
		tap(R.id.play);
		// The dialog shows as soon as play is tapped, before preparation ends.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Menyambung ke Server Radio", shadowOf(dialog).getMessage());
		until(() -> radio.mp.isPlaying());
		assertFalse(dialog.isShowing());
		assertIcons(R.drawable.play_on, R.drawable.stop, R.drawable.record);

		tap(R.id.play);
		assertEquals("Channel Radio sedang Bekerja, Stop Terlebih Dahulu", ShadowToast.getTextOfLatestToast());
		assertTrue(radio.mp.isPlaying());
	}

	@Test
	public void playShowsErrorWhenStreamCannotBePrepared() throws Exception {
		// EMULATE makes calls in a wrong state act as on a real player instead of being ignored.
		shadowOf(radio.mp).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		// setDataSource for the station address now throws this exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource(radio.getString(R.string.port_audio_majelis)),
				new IOException("server off"));
		tap(R.id.play);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Koneksi Error atau Server Radio sedang OFF", ShadowToast.getTextOfLatestToast());
		assertFalse(radio.mp.isPlaying());
		assertIcons(R.drawable.play, R.drawable.stop_off, R.drawable.record_off);
	}

	@Test
	public void playWorksAgainAfterStreamEnded() throws Exception {
		shadowOf(radio.mp).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		tap(R.id.play);
		until(() -> radio.mp.isPlaying());
		// Advances the clock past the 3600000 ms duration so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(radio.mp).getState());
		tap(R.id.play);
		until(() -> radio.mp.isPlaying());
	}

	@Test
	public void closeWhilePreparingReleasesPlayerAndStartsNothing() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// Background tasks are collected and not run, so preparation is still pending when the
		// activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		shadowOf(radio.mp).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		tap(R.id.play);
		controller.pause().stop().destroy();
		// Preparation finishes only after destroy; the asserts check that it does not start
		// playback on the released player.
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// END means the player was released.
		assertEquals(State.END, shadowOf(radio.mp).getState());
		assertIcons(R.drawable.play, R.drawable.stop_off, R.drawable.record_off);
	}

	@Test
	public void recordAndStopDoNothingWhileNotPlaying() throws Exception {
		tap(R.id.record);
		tap(R.id.stop);
		assertNull(radio.recorderThread);
		assertEquals("", radio.recd.getText().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertIcons(R.drawable.play, R.drawable.stop_off, R.drawable.record_off);
	}

	@Test
	public void recordWritesStreamToFile() throws Exception {
		playAndRecord();
		assertEquals("Sedang Merekam", radio.recd.getText().toString());
		assertIcons(R.drawable.play_on, R.drawable.stop, R.drawable.record_on);
		File file = recording();
		// The name must be four digits, four groups of two digits joined by underscores, and the
		// .mp3 extension.
		assertTrue(file.getName(), file.getName().matches("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp3"));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Built from the length that was read, so any length passes, but every byte must match its
		// stream position.
		byte[] expected = new byte[bytes.length];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = streamByte(i);
		}
		assertArrayEquals(expected, bytes);
	}

	@Test
	public void recordingEndsWithStreamAndCanStartAgain() throws Exception {
		// The handler reads this field per request, so the stream ends after 4 × 512 = 2048 bytes
		// and the recorder stops on its own.
		chunks = 4;
		tap(R.id.play);
		until(() -> radio.mp.isPlaying());
		tap(R.id.record);
		// Kept to show that a second record tap starts a new thread.
		Thread first = radio.recorderThread;
		assertRecorderEnds();
		assertEquals(chunks * 512, recording().length());
		assertFalse(radio.isRecording);
		tap(R.id.record);
		assertNotSame(first, radio.recorderThread);
	}

	@Test
	public void stopEndsRecordingAndPlayerThenPlayWorksAgain() throws Exception {
		playAndRecord();
		tap(R.id.stop);
		assertRecorderEnds();
		assertTrue(recording().length() > 2048);
		assertEquals("End Recorded", radio.recd.getText().toString());
		// IDLE means the player was reset rather than released, which is why play works again
		// below.
		assertEquals(State.IDLE, shadowOf(radio.mp).getState());
		assertEquals("Radio Calnodor telah distop", ShadowToast.getTextOfLatestToast());
		assertIcons(R.drawable.play, R.drawable.stop_off, R.drawable.record_off);

		tap(R.id.play);
		until(() -> radio.mp.isPlaying());
	}

	@Test
	public void closeEndsRecordingAndPlayer() throws Exception {
		playAndRecord();
		controller.pause().stop().destroy();
		assertRecorderEnds();
		assertFalse(radio.isRecording);
		// On destroy the player is released (END), unlike stop, which leaves it IDLE.
		assertEquals(State.END, shadowOf(radio.mp).getState());
		assertEquals("Radio Stoped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsAppLink() {
		tap(R.id.title_bar_share);
		Intent chooser = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = radio.getString(R.string.android_link);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Download Radio Calnodor di : " + link, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRatesRefreshesAndExits() {
		RoboMenu menu = new RoboMenu(radio);
		assertTrue(radio.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());

		radio.onOptionsItemSelected(menu.findItem(R.id.action_rate));
		Intent rate = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=net.calnodor.radio", rate.getDataString());

		radio.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
		// Refresh neither starts an activity nor finishes this one.
		assertNull(shadowOf(radio).getNextStartedActivity());
		assertFalse(radio.isFinishing());

		radio.onOptionsItemSelected(menu.findItem(R.id.action_exit));
		assertTrue(radio.isFinishing());
	}
}
