package com.mivorio.dev331365.app406915;

import android.os.Environment;

final class DeviceState {
	// The audio cache lives on external storage: it can be written only while that is mounted.
	static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
