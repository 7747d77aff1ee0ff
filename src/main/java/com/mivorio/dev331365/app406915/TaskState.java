package com.mivorio.dev331365.app406915;

// The state of a PlaylistFile or PlaylistExpander task.
enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
