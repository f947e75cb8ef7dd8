import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Loads the game's sound players and plays them from a background thread
public final class SoundPlayer implements Runnable, PlayerListener {

	// background thread that plays sounds requested from other threads
	public static volatile Thread    playerThread     = null;
	/**
	 * Nothing in this class resets this, so a thread started after stopThread() leaves its loop at
	 * once.
	 */
	public static volatile boolean   stopRequested    = false;

	private static volatile int      pendingSoundIndex;
	private static volatile int      pendingVolume;

	private static volatile int      pendingLoops;
	private static volatile boolean  hasPendingSound = false;

	private static final String[]     soundFiles      = {
		"/title_theme.mid",   //  0
		"/player_fire.mid",   //  1
		null,                 //  2
		null,                 //  3
		"/destroy.mid",       //  4
		"/collide.mid",       //  5
		null,                 //  6
		"/collect.mid",       //  7
		"/astronaut_die.mid", //  8
		null,                 //  9
		null,                 // 10
		null,                 // 11
		null,                 // 12
		null,                 // 13
		null,                 // 14
		null,                 // 15
		null,                 // 16
		"/shield.mid",        // 17
		null,                 // 18
		null,                 // 19
		"/warp.mid",          // 20
	};

	// maps a requested sound to the player index that plays it (-1 = no sound)
	private static final byte[]  soundCodes      = {
		0,   //  0
		1,   //  1
		4,   //  2
		1,   //  3
		4,   //  4
		5,   //  5
		-1,  //  6
		7,   //  7
		8,   //  8
		7,   //  9
		1,   // 10
		1,   // 11
		1,   // 12
		1,   // 13
		1,   // 14
		5,   // 15
		-1,  // 16
		17,  // 17
		4,   // 18
		17,  // 19
		20,  // 20
	};

	private static volatile boolean paused       = false;
	private static volatile int     currentIndex = -1;
	private static volatile int     loadIndex    = 0;
	private static volatile int     queuedIndex  = -1;
	private static          int     queuedVolume;
	private static          int     queuedLoops;
	private static volatile boolean ignoreCurrent;
	private static          Player[] players       = null;
	private static volatile Player   currentPlayer  = null;
	private static          int      cooldownMs     = 0;
	private static          int[]    remainingLoops = null;
	private static          boolean[]  playing        = null;

	private static boolean canPlayIndex(int soundIndex) {
		// Bit 0x01 gates all sounds; player 0 additionally needs 0x04 and every other player 0x02.
		if ((GameState.soundFlags & 0x01) == 0) return false;
		if (soundIndex == 0) {
			return (GameState.soundFlags & 0x04) != 0;
		}
		return (GameState.soundFlags & 0x02) != 0;
	}

	public final void run() {

		while (!stopRequested) {

			if (hasPendingSound) {

				playSound((byte)pendingSoundIndex, pendingVolume, pendingLoops);

			}

			try {
				Thread.sleep(67);
			} catch (Exception e1) {
			}
		}
	}

	public final synchronized void startThread() {

		// create new player thread
		playerThread =  new Thread(this);

		// start player thread
		playerThread.start();
	}

	public static synchronized void stopThread() {
		hasPendingSound = false;
		stopRequested = true;
		playerThread = null;
	}

	// per-tick update: clears finished sounds and retries a queued one
	public final synchronized void update() {
		// Counts down by the same 67 ms the player thread sleeps, assuming one call per tick.
		if (cooldownMs > 0) cooldownMs -= 67;

		if (currentPlayer != null && currentIndex != -1) {
			if (playing[currentIndex]) {
				// A player back in REALIZED or UNREALIZED is no longer playing even if no STOPPED
				// or END_OF_MEDIA event reached playerUpdate, so the flag is cleared here.
				if (currentPlayer.getState() == Player.REALIZED ||
					currentPlayer.getState() == Player.UNREALIZED) {
					playing[currentIndex] = false;
					remainingLoops[currentIndex] = 0;
				}
			}
		}

		if (queuedIndex != -1) playSound((byte)queuedIndex, queuedVolume, queuedLoops);
	}

	// pause sounds and stop the current one
	public final synchronized void pause() {
		paused = true;
		stopCurrent();
		ignoreCurrent = false;
	}

	// allow sounds to play again
	public static synchronized void resume() {
		paused = false;
	}

	// load next player (returns true once all players are loaded)
	public final synchronized boolean loadNextPlayer() {

		// Set true below only on steps that tried to open a file, even if creating the player
		// failed.
		GameState.soundFileLoaded = false;

		if (loadIndex != soundFiles.length) {

			System.gc();

			if (players == null) {
				players = new Player[soundFiles.length];
			}

			if (remainingLoops == null) remainingLoops = new int[soundFiles.length];
			if (playing == null) playing = new boolean[soundFiles.length];

			if (soundFiles[loadIndex] != null) {

					remainingLoops[loadIndex] = 0;
					playing[loadIndex] = false;

				// attempt to create player (and add it to player list)
				try {

					// if using a WAV file
					if (soundFiles[loadIndex].indexOf(".wav") != -1) {
						// Some devices accept only one of the two WAV content types, so the other
						// is tried on failure.
						try {
							players[loadIndex] = javax.microedition.media.Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/x-wav");
						} catch (Exception e1) {
							players[loadIndex] = javax.microedition.media.Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/wav");
						}

					// else if using an AMR file
					} else if (soundFiles[loadIndex].indexOf(".amr") != -1) {

						players[loadIndex] = javax.microedition.media.Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/amr");

					// else assume using a MIDI file
					} else {
						players[loadIndex] = javax.microedition.media.Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/midi");
					}

					players[loadIndex].addPlayerListener(this);

				// exception occurred while creating player
				} catch (Exception e1) {

				}

				// A failed creation leaves this entry null, so playSound skips it.
				GameState.soundFileLoaded = true;

			// null sound filename specified (meaning no player will be initialized)
			} else {
				players[loadIndex] = null;
			}

			// increment load index (to the next player)
			loadIndex++;

			// loading of players is not complete (so return false)
			if (loadIndex != soundFiles.length) return false;

			System.gc();

		// all players have been loaded (so return true)
		} else return true;

		// all players were just loaded (so return true)
		return true;
	}

	// play sound (using player index)
	public final synchronized void playSound(byte soundIndex, int volume, int loops) {

		byte soundCode = soundCodes[soundIndex];

		if (soundCode == -1) {
			return;
		}

		// Requests made while paused are discarded, not kept for resume().
		if (paused) {
			if (hasPendingSound) hasPendingSound = false;
			queuedIndex = -1;
			return;
		}

		if (Thread.currentThread() != playerThread) {
			if (!hasPendingSound) {
				// This stores the already-mapped player index, and run() passes it through
				// soundCodes a second time, so every player index used in soundCodes must map to
				// itself (4 to 4, 17 to 17, and so on).
				pendingSoundIndex = soundCode;
				pendingVolume = volume;
				pendingLoops = loops;
				hasPendingSound = true;
			}
			return;
		}

		// The pending request is consumed here whether or not the checks below let it play.
		hasPendingSound = false;

		if (!canPlayIndex(soundCode)) {
			queuedIndex = -1;
			return;
		}

		if (isCurrentPlaying()) {
			queuedIndex = -1;
			return;
		}

		if (cooldownMs > 0) {
			queuedIndex = -1;
			return;
		}

		// terminate early if we have no sounds
		if (players == null) {
			queuedIndex = -1;
			return;
		}

		// terminate early if specified sound player is null
		if (players[soundCode] == null) {
			queuedIndex = -1;
			return;
		}

		queuedVolume = volume;
		queuedLoops = loops;

		// same sound still selected: restart it without setting it up again
		if (currentIndex == soundCode && !ignoreCurrent) {
			currentIndex = -1;
		} else {
			// If the previous player was still started, the new sound is not started now but
			// queued for the next update(); a second request while one is queued is dropped.
			if (stopCurrent()) {
				if (queuedIndex != -1) {
					if (!ignoreCurrent) {
						queuedIndex = -1;
						return;
					}
				}
				ignoreCurrent = false;
				// The queued value is also a player index that update() maps again through
				// soundCodes, which relies on the same self-mapping rule.
				queuedIndex = soundCode;
				return;
			}
			ignoreCurrent = false;
			queuedIndex = -1;
			currentPlayer = players[soundCode];


			if (currentPlayer.getState() == Player.UNREALIZED) {
				try {
					currentPlayer.realize();
				} catch (Exception e1) { /* keep going */ }
			}

			// Also reached after stopCurrent() deallocated this player, which leaves it REALIZED.
			if (currentPlayer.getState() == Player.REALIZED) {
				try {
					currentPlayer.prefetch();
				} catch (Exception e1) { /* keep going */ }
			}

			try {
				// set the corresponding volume level
				VolumeControl volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");
				// Scales a 0 to 128 volume onto the 0 to 100 control range: 128 gives 100, 64
				// gives 50.
				if (volumeControl != null) volumeControl.setLevel((100 * volume) >> 7);
			} catch (Exception e1) {
				// ignore
			}

			remainingLoops[soundCode] = loops - 1;

			try {
				// A loops value of 0 becomes -1, which loops until stopped, because setLoopCount
				// rejects 0.
				currentPlayer.setLoopCount((loops == 0) ? -1 : loops);
			} catch (Exception e1) { /* keep going */ }
		}

		// play current sound player
		try {
			currentIndex = soundCode;
			currentPlayer.start();
		} catch (Exception e1) {
			// sound could not be played, so drop the current player
			currentPlayer = null;
			currentIndex = -1;
		}
	}

	// player update observer
	public final synchronized void playerUpdate(
		Player player,
		String event,
		Object eventData
	) {

		// Events for a player that is no longer current are ignored, so a late STOPPED cannot
		// clear another sound's flag.
		if (currentIndex == -1) return;

		// only track events of the current player
		if (player != currentPlayer) return;

		if (currentPlayer == null) return;

		// mark current sound as "playing"
		if (event == PlayerListener.STARTED) {
			playing[currentIndex] = true;

		// mark current sound as "stopped"
		} else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
			playing[currentIndex] = false;
		}
	}

	// stop current sound player (returns true if it was playing)
	public static synchronized boolean stopCurrent() {

		boolean wasPlaying = false;

		if (currentPlayer != null && currentIndex != -1) {

			remainingLoops[currentIndex] = 0;

			if (currentPlayer.getState() != Player.CLOSED) {
				try {
					if (currentPlayer.getState() == Player.STARTED) {
						wasPlaying = true;
						currentPlayer.stop();
					}
				} catch (Exception e1) {

				}

				try {
					currentPlayer.deallocate();
				} catch (Exception e1) {

				}
			}

			playing[currentIndex] = false;
		}

		// prevent misuse of current player specified as being null
		currentPlayer = null;

		// prevent misuse of current player index specified as -1
		currentIndex = -1;
		return wasPlaying;
	}

	public static synchronized boolean isCurrentPlaying() {
		if (currentPlayer == null || currentIndex == -1) return false;
		if (currentPlayer.getState() == Player.STARTED) return true;
		return playing[currentIndex];
	}
}
