package com.mivorio.dev331365.app406915;

final class ShowTrackInfoRunnable2 implements Runnable {
	final AudioItem item;
	final Audio50367 audio;

	ShowTrackInfoRunnable2(Audio50367 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		this.audio.removeDialog(3);
		Audio50367.access$4400(this.audio);
		Audio50367.access$5100(this.audio);
		this.audio.infoTitle = this.item.getTitle();
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoExtra = "";
		this.audio.infoStreamDetails = "";
		this.audio.infoDescription = this.item.getDescription();
		Audio50367.access$4800(this.audio);
		this.audio.infoDialogShown = true;
		this.audio.showDialog(2);
	}
}
