import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Calls SoundPlayer as the game does. Its state is static and its thread can be stopped only once,
// so the players are loaded once, and the tests run in name order in one JVM, stopsSoundAndThread last.
// MicroEmulator closes a MIDI player at its end, so a sound that must play again is stopped by the test
// (an endless one, loop count 0) before then.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPlayerTest {

	private static final SoundPlayer soundPlayer = new SoundPlayer();

	// the steps that loaded a sound file, and the number of steps before loading was done
	private static final List<Integer> loaded = new ArrayList<Integer>();
	private static int                 steps;

	@BeforeClass
	public static void startGame() {
		GameState.soundFlags = 7;
		while (!soundPlayer.loadNextPlayer()) {
			if (GameState.soundFileLoaded) loaded.add(steps);
			steps++;
		}
		// The step that returns done is numbered 20 and also loads a file, so it is recorded here,
		// outside the loop.
		if (GameState.soundFileLoaded) loaded.add(steps);
		soundPlayer.startThread();
	}

	// one game tick
	private static void tick() throws InterruptedException {
		Thread.sleep(67);
		soundPlayer.update();
	}

	// requests a sound from the game's thread; true if it is seen playing within about a second
	private static boolean plays(int index, int loops) throws InterruptedException {
		soundPlayer.playSound((byte)index, 127, loops);
		for (int i = 0; i < 15; i++) {
			tick();
			if (SoundPlayer.isCurrentPlaying()) return true;
		}
		return false;
	}

	@Test
	public void loadsOnePlayerAStep() {
		// Twenty calls returned false, and the 21st, numbered 20, finished.
		assertEquals(20, steps);
		assertEquals(Arrays.asList(0, 1, 4, 5, 7, 8, 17, 20), loaded);

		// once done, a step loads nothing more
		assertTrue(soundPlayer.loadNextPlayer());
		assertFalse(GameState.soundFileLoaded);
	}

	@Test
	public void endlessLoopPlaysUntilStopped() throws InterruptedException {
		assertTrue(plays(5, 0));
		for (int i = 0; i < 12; i++) tick();
		assertTrue(SoundPlayer.isCurrentPlaying());
		// This returns true when a playing sound was stopped; once nothing plays, it returns
		// false.
		assertTrue(SoundPlayer.stopCurrent());
		assertFalse(SoundPlayer.isCurrentPlaying());
	}

	@Test
	public void playsRequestsThroughTheirCodes() throws InterruptedException {
		assertTrue(plays(1, 0));
		// An endless sound left playing would make the next request be dropped, so it is stopped
		// first.
		SoundPlayer.stopCurrent();

		// 19 has no player of its own and plays 17's
		assertTrue(plays(19, 0));
		SoundPlayer.stopCurrent();

		// 6 and 16 map to no sound
		assertFalse(plays(6, 0));
		assertFalse(plays(16, 0));
	}

	@Test
	public void requestWhilePlayingIsDropped() throws InterruptedException {
		assertTrue(plays(4, 0));
		soundPlayer.playSound((byte)5, 127, 1);
		// About a second passes, long enough for a served request to have started.
		for (int i = 0; i < 15; i++) tick();

		// the endless first sound still plays, not the short second one, and nothing follows it
		assertTrue(SoundPlayer.isCurrentPlaying());
		assertTrue(SoundPlayer.stopCurrent());
		for (int i = 0; i < 5; i++) tick();
		assertFalse(SoundPlayer.isCurrentPlaying());
	}

	@Test
	public void followsEachSoundFlag() throws InterruptedException {
		// bit 2 off: no title theme, other sounds play
		GameState.soundFlags = 3;
		assertFalse(plays(0, 0));
		assertTrue(plays(1, 0));
		SoundPlayer.stopCurrent();

		// bit 1 off: the title theme alone
		GameState.soundFlags = 5;
		assertFalse(plays(1, 0));
		assertTrue(plays(0, 0));
		SoundPlayer.stopCurrent();

		// bit 0 off: no sound at all
		GameState.soundFlags = 6;
		assertFalse(plays(0, 0));
		assertFalse(plays(1, 0));
		// The flags are static, so the later tests need all three bits set again.
		GameState.soundFlags = 7;
	}

	@Test
	public void finishedSoundNoLongerPlays() throws Exception {
		// A loop count of 1 lets the sound end by itself, and 30 ticks allow about two seconds for
		// that.
		assertTrue(plays(8, 1));
		int ticks = 0;
		while (SoundPlayer.isCurrentPlaying() && ticks < 30) {
			tick();
			ticks++;
		}
		assertFalse(SoundPlayer.isCurrentPlaying());

		// events of a player that is not the current one are not tracked
		soundPlayer.playerUpdate(Manager.createPlayer(getClass().getResourceAsStream("/collect.mid"), "audio/midi"), PlayerListener.STARTED, null);
		assertFalse(SoundPlayer.isCurrentPlaying());
	}

	@Test
	public void pauseDropsRequestsUntilResume() throws InterruptedException {
		assertTrue(plays(7, 0));
		soundPlayer.pause();
		assertFalse(SoundPlayer.isCurrentPlaying());
		assertFalse(plays(1, 0));

		SoundPlayer.resume();
		assertTrue(plays(1, 0));
		SoundPlayer.stopCurrent();
	}

	@Test
	public void stopsSoundAndThread() throws InterruptedException {
		assertTrue(plays(20, 0));
		assertTrue(SoundPlayer.stopCurrent());
		assertFalse(SoundPlayer.stopCurrent());

		Thread thread = SoundPlayer.playerThread;
		SoundPlayer.stopThread();
		// The join is bounded, so a thread that does not stop fails the assert instead of hanging
		// the run.
		thread.join(1000);
		assertFalse(thread.isAlive());
		// Once the thread is stopped, no request is served.
		assertFalse(plays(20, 0));
	}
}
