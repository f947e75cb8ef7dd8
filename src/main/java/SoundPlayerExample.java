// Does the game's part: loads the sounds, starts the player thread and plays the requested sounds.
// Arguments: the sound flags, then the sound indices to play (e.g. 7 0 1 6 17)
public final class SoundPlayerExample {

	/**
	 * 67 ms gives about 15 ticks a second (1000 / 67 ≈ 14.9), so the 15-tick wait below is roughly
	 * one second.
	 */
	private static final int TICK_MS = 67;

	public static void main(String[] args) throws InterruptedException {
		GameState.soundFlags = Integer.parseInt(args[0]);
		SoundPlayer soundPlayer = new SoundPlayer();

		// load the players, one step a call, as a loading screen does
		int loaded = 0;
		boolean done;
		do {
			done = soundPlayer.loadNextPlayer();
			// This is checked after every step, including the one that returns done, because the
			// last step can also load a file.
			if (GameState.soundFileLoaded) loaded++;
		} while (!done);
		System.out.println("loaded " + loaded + " sound files");

		soundPlayer.startThread();

		for (int i = 1; i < args.length; i++) {
			int index = Integer.parseInt(args[i]);
			// With a loop count of 1, the sound ends by itself; with 0 (endless), the counting
			// loop below would never finish.
			soundPlayer.playSound((byte)index, 127, 1);

			// wait about a second for the sound to start, then count the ticks until it ends
			int ticks = 0;
			while (ticks < 15 && !SoundPlayer.isCurrentPlaying()) ticks = tick(soundPlayer, ticks);
			if (!SoundPlayer.isCurrentPlaying()) {
				System.out.println("sound " + index + ": not played");
				continue;
			}
			// The count restarts here so that the printed ticks cover only the time the sound
			// played.
			ticks = 0;
			while (SoundPlayer.isCurrentPlaying()) ticks = tick(soundPlayer, ticks);
			System.out.println("sound " + index + ": played, ended after " + ticks + " ticks");
		}

		soundPlayer.pause();
		SoundPlayer.stopThread();

		// java sound keeps threads of its own alive
		System.exit(0);
	}

	// one game tick: wait, then update the sound player
	private static int tick(SoundPlayer soundPlayer, int ticks) throws InterruptedException {
		Thread.sleep(TICK_MS);
		soundPlayer.update();
		return ticks + 1;
	}
}
