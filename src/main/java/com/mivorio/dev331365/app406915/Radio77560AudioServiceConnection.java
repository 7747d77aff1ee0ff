package com.mivorio.dev331365.app406915;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Once bound, the radio hands the service its stations (unless the service plays another screen's) and shows its state.
final class Radio77560AudioServiceConnection implements ServiceConnection {
	final Radio77560 radio;

	Radio77560AudioServiceConnection(Radio77560 radio) {
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be this app's ServiceBinder, or the cast fails.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceBound = true;
		radio.updateServicePlaylist(radio.playlist);
		radio.readyVolumePanel();
		radio.updatePlaybackUi();
	}

	public final void onServiceDisconnected(ComponentName name) {
		// audioService stays set after a disconnect; only serviceBound records the loss.
		radio.serviceBound = false;
	}
}
