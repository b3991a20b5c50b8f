package com.elbedor.app;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

//  Tags of a track's file, read with MediaMetadataRetriever
final class TrackInfo {
    /**
     * Each tag is null when the file lacks it, because extractMetadata returns null for a missing
     * key.
     */
    final String album;
    final String artist;
    final String year;
    final String genre;

//  Reads the tags; throws a RuntimeException when the file's tags can't be read

    TrackInfo(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable file makes setDataSource throw, so no TrackInfo is built.
            retriever.setDataSource(file.getPath());
            album  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year   = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            genre  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } finally {
            try {
                retriever.release();
            } catch (IOException exc) {
                // nothing is left to free
            }
        }
    }
}
