/*
 * Holds a fixed reference to one PlayerController and adds no behavior.
 */
package com.mivorio.dev331365.app406915;

public final class PlayerHandle {
	final PlayerController controller;
	
	public PlayerHandle(PlayerController controller) {
		this.controller = controller;
	}
	
}
