/*
 * Whether media is streamed or downloaded first and then played.
 */
package com.mivorio.dev331365.app406915;

enum PlayerType {
	STREAM,
	DOWNLOAD_AND_PLAY
}
