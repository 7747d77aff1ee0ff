package com.mivorio.dev331365.app406915;

import android.content.Context;

final class PodcastPreferences {
	// Whether remote tracks are streamed or downloaded before they play, kept with the screens' other audio preferences
	static PlayerType getPlayerType(Context context) {
		// With nothing stored, the default is STREAM; a stored name with no matching constant
		// makes valueOf throw.
		return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
