package com.mivorio.dev331365.app406915;

import android.app.Service;
import android.os.Binder;

// The binder AudioService and AudioCacheService return from onBind: it hands the bound service itself to the connection.
final class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
