// The game's state (only the parts that SoundPlayer uses)
public final class GameState {

	// sound settings: bit 0 sound on, bit 1 sound effects, bit 2 title theme
	public static int     soundFlags;

	// whether the last loadNextPlayer step loaded a sound file
	public static boolean soundFileLoaded;
}
