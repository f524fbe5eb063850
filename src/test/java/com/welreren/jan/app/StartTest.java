/*
 * Walks through first and later launches. On the first launch, the launcher intent opens the
 * episode list, whose rows come from the app's resource arrays, and a tapped row opens that
 * episode's screen with its text, image and play button. A second Host then relaunches the list,
 * and the test expects the stored playlist status to be FRESH and the same three rows. A separate
 * test builds a one-item playlist to check the relative date text and the fallback description.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherListsEpisodesOpensOneAndLoadsSavedPlaylistNextTime() throws Exception
	{
		Host host = new Host();
		// The package's launch intent must resolve to the list activity.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		assertEquals(Podcast16569.class.getName(), launch.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(Podcast16569.class, launch).setup().get().getListView();
		host.run();
		assertEquals(Arrays.asList("Episode 1: Welcome", "Episode 2: Getting started", "Episode 3: Questions"),
				Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
		assertEquals(3, list.getCount());
		// Tapping row 1 opens the second episode, shown one-based as "2 of 3".
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Podcast16569_Episode.class.getName(), open.getComponent().getClassName());
		Podcast16569_Episode screen = Robolectric.buildActivity(Podcast16569_Episode.class, open).setup().get();
		host.run();
		assertEquals("Podcast", screen.getSupportActionBar().getTitle());
		assertEquals("Episode 2: Getting started", text(screen, R.id.title_text));
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertEquals("The first steps, one at a time.", text(screen, R.id.description_text));
		// The test expects the date row to be hidden for this episode.
		assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
		assertNotNull(((ImageView)screen.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// A fresh Host stands for the next launch.
		host = new Host();
		list = Robolectric.buildActivity(Podcast16569.class, launch).setup().get().getListView();
		host.run();
		// FRESH is the status the test expects once the playlist saved on the first launch has
		// been loaded again.
		assertEquals(PlaylistStatus.FRESH, Podcast16569_PlaylistManager.getStoredStatus(host.app));
		assertEquals(3, list.getCount());
	}

	@Test
	public void episodeShowsPublishedDateAsRelativeTimeAndNoDescriptionText() throws Exception
	{
		Host host = new Host();
		// The published date is formatted with the pattern above, 3 hours before now (3 × 3600000
		// = 10800000 ms).
		String published = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 3 * 3600000));
		// The item's description is null, so the screen is expected to fall back to "No
		// description".
		Podcast16569_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title", null, null, null, null,
				Arrays.asList(new AudioItem("http://127.0.0.1/a.mp3", "A", null, published, 0, null, null, "remote"))));
		Podcast16569_Episode screen = Robolectric.buildActivity(Podcast16569_Episode.class,
				new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		host.run();
		// A date three hours old is shown as "3 hr. ago", and the date row becomes visible.
		assertEquals("3 hr. ago", text(screen, R.id.date_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
		assertEquals("No description", text(screen, R.id.description_text));
	}

	private static String text(Podcast16569_Episode screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
}
