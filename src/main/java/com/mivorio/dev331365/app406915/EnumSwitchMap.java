/*
 * Static tables that map each enum constant's ordinal to a fixed case number starting at 1. They
 * cover switches over playlist mode, playlist status, player state and repeat mode. Each array has
 * one slot per constant, so an unlisted constant keeps 0, which matches no case. Each store has
 * its own try block, so a constant missing at run time leaves its slot at 0 instead of failing
 * class initialization.
 */
package com.mivorio.dev331365.app406915;

/**
 * Ordinal tables that javac generates for enum-based switch statements.
 */
final class EnumSwitchMap {
	/**
	 * Example: SHUFFLE maps to 2 whatever its ordinal, so a switch on
	 * playlistSelectionOrder[mode.ordinal()] reaches case 2.
	 */
	static final int[] playlistSelectionOrder = new int[PlaylistMode.values().length];
	static final int[] playlistStatusOrder = new int[PlaylistStatus.values().length];
	static final int[] playerStateOrder = new int[PlayerState.values().length];
	static final int[] repeatModeOrder = new int[RepeatMode.values().length];
	static {
		try { playlistSelectionOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } 
		catch (NoSuchFieldError ignored) { }
		try { playlistSelectionOrder[PlaylistMode.SHUFFLE.ordinal()] = 2; } 
		catch (NoSuchFieldError ignored) { }
		try { playlistStatusOrder[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; }
		catch (NoSuchFieldError ignored) { }
		try { playlistStatusOrder[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; }
		catch (NoSuchFieldError ignored) { }
		try { playlistStatusOrder[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; }
		catch (NoSuchFieldError ignored) { }
		try { playerStateOrder[PlayerState.Preparing.ordinal()] = 1; } 
		catch (NoSuchFieldError ignored) { }
		try { playerStateOrder[PlayerState.Stopped.ordinal()] = 2; } 
		catch (NoSuchFieldError ignored) { }
		try { playerStateOrder[PlayerState.Playing.ordinal()] = 3; } 
		catch (NoSuchFieldError ignored) { }
		try { playerStateOrder[PlayerState.Paused.ordinal()] = 4; } 
		catch (NoSuchFieldError ignored) { }
		try { repeatModeOrder[RepeatMode.OFF.ordinal()] = 1; }
		catch (NoSuchFieldError ignored) { }
		try { repeatModeOrder[RepeatMode.ONE_TRACK.ordinal()] = 2; }
		catch (NoSuchFieldError ignored) { }
		try { repeatModeOrder[RepeatMode.ALL_TRACKS.ordinal()] = 3; }
		catch (NoSuchFieldError ignored) { }
	}
}
