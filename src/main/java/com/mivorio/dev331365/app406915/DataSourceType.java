/*
 * Kinds of source a player can be given; PlayerController resets to NONE and sets PATH_OR_URL
 * after accepting a path or URL.
 */
package com.mivorio.dev331365.app406915;

public enum DataSourceType {
	NONE,
	FILE_DESCRIPTOR,
	PATH_OR_URL,
	CONTENT_URI
}
