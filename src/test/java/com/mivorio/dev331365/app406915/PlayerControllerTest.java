/*
 * Checks PlayerController's state guard around a MediaPlayer, using one five-second fake tune that
 * takes half a second to prepare. Commands the current state refuses throw IllegalStateException,
 * yet the last command attempted is still kept in the command field. Queries return defaults
 * without throwing or being recorded.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public final class PlayerControllerTest {
	private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
	private final PlayerController controller = new PlayerController();

	@Before
	public void tune() {
		// The half-second preparation delay keeps the player preparing long enough for release to
		// interrupt it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUNE), new ShadowMediaPlayer.MediaInfo(5000, 500));
	}

	@Test
	public void aCommandRefusedInTheStateThrowsAndIsStillRecordedButQueriesAreNot() throws Exception {
		assertThrows(IllegalStateException.class, controller::pause);
		assertThrows(IllegalStateException.class, () -> controller.seekTo(100));
		controller.setVolume(1f, 1f);
		controller.setDataSource(TUNE);
		// A second data source on a player that already has one is refused.
		assertThrows(IllegalStateException.class, () -> controller.setDataSource(TUNE));
		controller.release();
		assertThrows(IllegalStateException.class, () -> controller.setLooping(true));
		assertFalse(controller.isPlaying());
		assertEquals(0, controller.getCurrentPosition());
		// The refused setLooping stays the recorded command; isPlaying and getCurrentPosition
		// after it did not replace it.
		assertEquals(PlayerCommand.SET_LOOPING, controller.command);
	}

	@Test
	public void releaseWhilePreparingEndsInReleasedAndFreesTheEngine() throws Exception {
		controller.setDataSource(TUNE);
		MediaPlayer preparing = controller.player;
		preparing.prepareAsync();
		// The state is set by hand because prepareAsync went straight to the raw player.
		controller.setState(PlayerState.PREPARING);
		controller.release();
		assertEquals(PlayerState.RELEASED, controller.state);
		assertNull(controller.player);
		// Runs until the old player's shadow reaches END, showing the engine was released even
		// though the controller dropped its reference.
		new AndroidHost().runUntil(() -> shadowOf(preparing).getState() == ShadowMediaPlayer.State.END);
	}
}
