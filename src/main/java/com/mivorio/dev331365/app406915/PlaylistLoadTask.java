package com.mivorio.dev331365.app406915;

// The type of Radio77560.loadTask, a field that nothing in the app assigns or reads.
final class PlaylistLoadTask {
}
