/*
 * Builds activities and views with Robolectric and checks what the user sees. The preferences
 * screen is reached from the episode menu, and the play-mode choice made there is taken up by the
 * next episode screen. Other tests check that an episode without a track hides its cache items,
 * and cover the about dialog, the marquee title's focus, and the sliding panel's attribute and
 * parcelled state.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.preference.ListPreference;
import android.view.AbsSavedState;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * Sets a one-track playlist and opens the episode screen on track 0. It then creates the
	 * options menu on a fresh MenuBuilder so that clickMenuItem has items to find.
	 */
	private Podcast16569_Episode episode(Host host)
	{
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "Podcast")
				.addTracks(new String[] {"http://127.0.0.1/1.mp3"}, new String[] {"One"}, new String[] {"First"}, new String[] {"remote"})
				.build());
		Podcast16569_Episode screen = Robolectric.buildActivity(Podcast16569_Episode.class,
				new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		screen.onCreateOptionsMenu(new MenuBuilder(screen));
		return screen;
	}

	@Test
	public void preferencesChooseThePlayModeThatTheEpisodeScreenTakes() throws Exception
	{
		Host host = new Host();
		Podcast16569_Episode screen = episode(host);
		// The default play mode is STREAM before any preference is stored.
		assertEquals(PlayMode.STREAM, screen.playMode);
		shadowOf(screen).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		ListPreference playMode = (ListPreference)preferences.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());
		assertEquals("[Stream, Download]", java.util.Arrays.toString(playMode.getEntries()));
		// Setting DOWNLOAD updates the summary to its entry text and the stored default read by
		// getDefaultPlayMode.
		playMode.setValue("DOWNLOAD");
		assertEquals("Download", playMode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
		// A new screen built from the same intent picks up the changed default.
		Podcast16569_Episode next = Robolectric.buildActivity(Podcast16569_Episode.class, screen.getIntent()).setup().get();
		assertEquals(PlayMode.DOWNLOAD, next.playMode);
	}

	@Test
	public void episodeOpenedWithoutATrackOffersNoCacheOptions() throws Exception
	{
		Host host = new Host();
		episode(host);
		// Built with no intent, so no TRACK_INDEX is given, even though episode() left a playlist
		// in place.
		Podcast16569_Episode screen = Robolectric.buildActivity(Podcast16569_Episode.class).setup().get();
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		host.run();
		// The test expects both download and delete to be hidden once the menu has been prepared
		// and host.run() has returned.
		assertFalse(menu.findItem(R.id.download).isVisible() || menu.findItem(R.id.delete).isVisible());
	}

	@Test
	public void aboutBoxShowsTheAppsNameAndVersion() throws Exception
	{
		Podcast16569_Episode screen = episode(new Host());
		shadowOf(screen).clickMenuItem(R.id.about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Podcast", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void episodeTitleKeepsItsFocusSoItsMarqueeRuns() throws Exception
	{
		new Host();
		TextView title = (TextView)Robolectric.buildActivity(Podcast16569_Episode.class).setup().get().findViewById(R.id.title_text);
		title.requestFocus();
		// The title is expected to report focus even after clearFocus, which keeps its MARQUEE
		// ellipsis scrolling.
		title.clearFocus();
		assertTrue(title instanceof ScrollingTextView);
		assertTrue(title.isFocused());
		assertEquals(android.text.TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
	}

	@Test
	public void slidingPanelReadsItsDurationAndKeepsItsSavedState()
	{
		Host host = new Host();
		// The animationDuration attribute of 500 lands in the private field of the same name;
		// without the attribute the field is 300.
		SlidingPanel panel = new SlidingPanel(host.app, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
		assertEquals(500, (int)ReflectionHelpers.getField(panel, "animationDuration"));
		panel = new SlidingPanel(host.app, Robolectric.buildAttributeSet().build());
		assertEquals(300, (int)ReflectionHelpers.getField(panel, "animationDuration"));
		Parcel parcel = Parcel.obtain();
		// Writes the parcel in the layout SavedState reads back: the superclass state first, then
		// the panel's int state, here 2.
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
		parcel.writeInt(2);
		// The parcel must be rewound before CREATOR can read it from the start.
		parcel.setDataPosition(0);
		SlidingPanel.SavedState state = (SlidingPanel.SavedState)SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
		Parcel copy = Parcel.obtain();
		// Writing the state out and reading it back must keep the value 2.
		state.writeToParcel(copy, 0);
		copy.setDataPosition(0);
		assertEquals(2, ((SlidingPanel.SavedState)SlidingPanel.SavedState.CREATOR.createFromParcel(copy)).state);
	}
}
