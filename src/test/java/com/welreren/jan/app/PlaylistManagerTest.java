/*
 * Drives the playlist service through its EXPAND, SAVE, LOAD and CANCEL jobs. Each job is checked
 * by the status the service stores and by the broadcasts it sends. A receiver registered in the
 * constructor turns every broadcast into an "ACTION STATUS" string in the shared broadcasts list,
 * which check() compares and then clears. For jobs whose in-progress state must be seen, hold()
 * sends a Held intent, which parks the service's worker on its first extra read. While parked, the
 * stored status and the three busy flags can be read, or a CANCEL can be sent, before the test
 * releases it.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String NAME = "com.examplepublisher.jan.app.Podcast16569.PlaylistManager.";
	private static final String EXTRA = "com.examplepublisher.jan.app.PlaylistManager.extra.";
	private final Host host = new Host();
	private final List<String> broadcasts = new ArrayList<String>();

	public PlaylistManagerTest()
	{
		IntentFilter filter = new IntentFilter();
		// Only these five broadcast actions are recorded, so any other broadcast the service sends
		// never shows up in the expected lists.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(NAME + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Strips NAME plus the ten characters of "broadcast." from the action, so an ERROR
				// broadcast carrying STATUS ERROR_SAVING is recorded as "ERROR ERROR_SAVING", and
				// one without a STATUS extra becomes, for example, "PLAYLIST_EXPANDED null".
				broadcasts.add(intent.getAction().substring(NAME.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	@Test
	public void expandedPlaylistIsSavedThenGoesStaleAndCorruptFileFailsToLoad() throws Exception
	{
		// A current playlist is set first; the next test shows that EXPAND fails with
		// ERROR_EXPANDING when the job has no extras.
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "Title").build());
		Intent expand = job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.podcast16569_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast16569_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast16569_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast16569_track_types);
		Held held = hold(expand, PlaylistStatus.EXPANDING);
		// The flags come in reads() order: isExpanding, isLoadingOrExpanding, isSavingOrExpanding.
		// All three are true during an expansion.
		assertEquals(Arrays.asList(true, true, true), reads());
		held.release.countDown();
		check(null, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED null");
		assertEquals(3, Podcast16569_PlaylistManager.getCurrentPlaylist().getSize());

		held = hold(job("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"), PlaylistStatus.SAVING);
		// While saving, only isSavingOrExpanding is true.
		assertEquals(Arrays.asList(false, false, true), reads());
		held.release.countDown();
		check(null, PlaylistStatus.SAVED, "PLAYLIST_SAVED null");

		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE below, so the load
		// reports STALE instead of loading.
		Thread.sleep(20);
		check(job("LOAD").putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L),
				PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
		assertEquals(Arrays.asList(false, false, false), reads());
		// Mode 0 is MODE_PRIVATE, which replaces the saved file with bytes the loader cannot read.
		// Without a MAX_AGE the load then fails with ERROR_LOADING rather than STALE.
		OutputStream out = host.app.openFileOutput("list.dat", 0);
		out.write("corrupt".getBytes("UTF-8"));
		out.close();
		check(job("LOAD").putExtra(EXTRA + "FILENAME", "list.dat"), PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
	}

	@Test
	public void jobsWithoutPlaylistOrFileNameFail() throws Exception
	{
		// Failures are sent on the ERROR action, with the failure kind as STATUS.
		check(job("EXPAND"), PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
		// SAVE with a file name but no current playlist set yet in this test fails.
		check(job("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"), PlaylistStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "Title").build());
		// With a playlist but no FILENAME extra, SAVE fails the same way.
		check(job("SAVE"), PlaylistStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
	}

	@Test
	public void cancelStopsRunningLoadAndExpand() throws Exception
	{
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "Title").build());
		for (String job : new String[] {"LOAD", "EXPAND"})
		{
			// Appending "ING" turns the job name into its running status, LOADING or EXPANDING.
			Held held = hold(job(job).putExtra(EXTRA + "FILENAME", "list.dat"), PlaylistStatus.valueOf(job + "ING"));
			// For LOAD this expects [false, true, false]; for EXPAND it expects all three flags
			// true.
			assertEquals(Arrays.asList(job.equals("EXPAND"), true, job.equals("EXPAND")), reads());
			// CANCEL is delivered while the first job's worker is still parked, so the cancel is
			// seen before that job finishes.
			host.app.startService(job("CANCEL"));
			host.deliver();
			held.release.countDown();
			// The released worker finishes on its own thread, so the test waits for its broadcast
			// before check() compares the list.
			host.until(() -> !broadcasts.isEmpty());
			// check() with a null job starts nothing and only asserts, expecting CANCELLED_LOADING
			// or CANCELLED_EXPANDING as both the stored status and the ERROR broadcast's STATUS.
			check(null, PlaylistStatus.valueOf("CANCELLED_" + job + "ING"), "ERROR CANCELLED_" + job + "ING");
		}
	}

	private Intent job(String action)
	{
		// An explicit intent with action NAME + "action." + the job name, no data, aimed at the
		// service class.
		return new Intent(NAME + "action." + action, null, host.app, Podcast16569_PlaylistManager.class);
	}

	/**
	 * Starts the job if one is given, then asserts the stored status and the exact, ordered
	 * broadcast list.
	 */
	private void check(Intent job, PlaylistStatus status, String... expected) throws Exception
	{
		if (job != null)
			host.app.startService(job);
		host.run();
		assertEquals(status, Podcast16569_PlaylistManager.getStoredStatus(host.app));
		assertEquals(Arrays.asList(expected), broadcasts);
		// Clearing here means each check sees only the broadcasts sent since the previous check.
		broadcasts.clear();
	}

	private List<Boolean> reads()
	{
		return Arrays.asList(Podcast16569_PlaylistManager.isExpanding(host.app), Podcast16569_PlaylistManager.isLoadingOrExpanding(host.app),
				Podcast16569_PlaylistManager.isSavingOrExpanding(host.app));
	}

	/**
	 * Starts the job and returns once its worker waits at the job's first extra, its status stored.
	 */
	private Held hold(Intent job, PlaylistStatus status) throws Exception
	{
		// Wrapping the job makes its string and int extra getters block until the test counts down
		// release.
		Held held = new Held(job);
		host.app.startService(held);
		host.deliver();
		// Fails if the worker reads no string or int extra within 10 seconds.
		assertTrue(held.reached.await(10, TimeUnit.SECONDS));
		assertEquals(status, Podcast16569_PlaylistManager.getStoredStatus(host.app));
		return held;
	}

	/**
	 * A job whose worker waits at its first extra until released, so its status can be read and it can be cancelled.
	 */
	private static final class Held extends Intent
	{
		/**
		 * Counted down by the worker on its first extra read. Later reads count it down again,
		 * which has no further effect.
		 */
		final CountDownLatch reached = new CountDownLatch(1);
		/**
		 * Counted down only by the test. Once it reaches zero, every later extra read passes
		 * straight through.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		Held(Intent job)
		{
			// Intent's copy constructor carries over the job's action, component and extras.
			super(job);
		}

		@Override
		public String getStringExtra(String name)
		{
			hold();
			return super.getStringExtra(name);
		}

		@Override
		public int getIntExtra(String name, int defaultValue)
		{
			hold();
			return super.getIntExtra(name, defaultValue);
		}

		private void hold()
		{
			reached.countDown();
			try
			{
				// If the test never releases the latch, the wait times out after 10 seconds and
				// the worker carries on.
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of letting the worker continue as if
				// released.
				throw new AssertionError(e);
			}
		}
	}
}
