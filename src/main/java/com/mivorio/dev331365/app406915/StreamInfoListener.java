package com.mivorio.dev331365.app406915;

interface StreamInfoListener {

	/** Called on the UI thread with the station's details, or StreamInfo.empty() when its server gave none. */
	void onStreamInfoLoaded(StreamInfo streamInfo);

}
