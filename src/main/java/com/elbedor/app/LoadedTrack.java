package com.elbedor.app;

import java.io.File;

//  A track got into the audio cache: its file, or null when it couldn't be got
final class LoadedTrack {
    final File file;

    LoadedTrack(File file) {
        // file is null after a failed load, as TrackLoader's finish creates it.
        this.file = file;
    }
}
