/*
 * The player screen shows the current playlist's tracks in a grid, plays a tapped track and shows
 * a long-pressed track's tags. onCreate registers for the playlist manager's broadcasts, starts
 * and binds AudioCacheService, and asks the manager to load playlist.json. When the answer is
 * PLAYLIST_NOT_LOADED, expandPlaylist builds a base playlist from string resources and asks the
 * manager to expand and save it. A tap or a long press runs a TrackLoader with the bound cache.
 * For a long press, the loaded file's tags move through the info fields and applyTrackInfo's text
 * into dialog 2, while dialog 3 is the progress dialog.
 */
package com.elbedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

//  The player screen: the playlist's tracks in a grid. A tap plays a track, a long press shows its tags.
public class Audioplayer_1592620380_9066ee76db extends Activity {

    /**
     * The playlist file name goes to the manager's load and expand intents, and the cache file
     * name goes to switchCache.
     */
    private static final String PLAYLIST_FILE    = "playlist.json";
    private static final String AUDIO_CACHE_FILE = "playlist.cache";

//  Track info shown by dialog 2

    String  infoTitle       = "";
    String  infoAlbum       = "";
    String  infoArtist      = "";
    String  infoYear        = "";
    String  infoGenre       = "";
    String  infoComment     = "";
    String  infoLocation    = "";
    String  infoDescription = "";
    /**
     * onCreateDialog builds dialog 2 only while this is true, and clearTrackInfo sets it back to
     * false.
     */
    boolean trackInfoReady;
    String  trackLoadError;

    /**
     * Built by applyTrackInfo and used as dialog 2's message.
     */
    private String trackInfoText = "";

    /**
     * Null until the service connects and again after a disconnect; playTrack and requestTrackInfo
     * hand it to TrackLoader as it is, so a tap before the connection passes null.
     */
    private AudioCacheApi audioCache;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = ((LocalBinder<AudioCacheService>) service).getService();
            // Called on every connection, including a reconnect, so the service is pointed at this
            // screen's cache file each time.
            audioCache.switchCache(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

//  Answers of the playlist manager

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so anything other than NOT_LOADED is LOADED or
            // EXPANDED, and both refill the list from the manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // Cleared and refilled in place because the adapter reads this same list object.
                tracks.clear();
                tracks.addAll(Audioplayer_1592620380_9066ee76db_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                // The final item lets both listeners keep the track bound at this position; a
                // rebind replaces the listeners.
                final AudioItem item = tracks.get(position);
                holder.title.setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playTrack(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        requestTrackInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        grid.setAdapter(adapter);

        // The receiver is registered before the load request below is started, so the answer
        // cannot arrive while nothing listens.
        IntentFilter filter = new IntentFilter();
        String prefix = Audioplayer_1592620380_9066ee76db_PlaylistManager.getPackagePrefix();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service keeps running after this screen unbinds until
        // it is stopped.
        Intent cacheIntent = new Intent("com.elbedor.app.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        startService(Audioplayer_1592620380_9066ee76db_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: the receiver registration and the service binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

//  No playlist file: the base playlist is expanded with the tracks of the string arrays, and saved

    private void expandPlaylist() {
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        // The title copies whatever name the constructor set.
        playlist.title    = playlist.name;
        playlist.author   = getString(R.string.playlist_author);
        playlist.version  = getString(R.string.playlist_version);
        playlist.language = getString(R.string.playlist_language);
        playlist.category = getString(R.string.playlist_category);
        // Made current before the expand request starts; playlistReceiver later reads the expanded
        // result through getCurrentPlaylist.
        Audioplayer_1592620380_9066ee76db_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(Audioplayer_1592620380_9066ee76db_PlaylistManager.getPackagePrefix() + "action.EXPAND",
                null, this, Audioplayer_1592620380_9066ee76db_PlaylistManager.class);
        // Only resource ids go into the intent, not the arrays themselves.
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is also asked to write the playlist to PLAYLIST_FILE after expanding.
        intent.putExtra("com.elbedor.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

//  A tap: the track's file is got into the cache, then AudioService plays it

    private void playTrack(AudioItem item) {
        new TrackLoader(this, audioCache, item, new TrackLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(LoadedTrack loadedTrack) {
                // A result without a file starts nothing and shows nothing; only onError shows a
                // toast.
                if (loadedTrack.file != null) {
                    Intent intent = new Intent(AudioService.ACTION_PLAY, null,
                            Audioplayer_1592620380_9066ee76db.this, AudioService.class);
                    // AudioService releases any player it already has before it plays this path.
                    intent.putExtra("com.elbedor.app.extra.PATH", loadedTrack.file.getPath());
                    startService(intent);
                }
            }

            @Override
            public void onError(String error, int exceptionType) {
                Toast.makeText(Audioplayer_1592620380_9066ee76db.this, error, Toast.LENGTH_LONG).show();
            }
        }).start();
    }

//  A long press: dialog 3 while the track's file is got, then its tags in dialog 2

    private void requestTrackInfo(AudioItem item) {
        // The progress dialog is shown before the load starts; TrackLoadCallback receives the
        // result.
        showDialog(3);
        new TrackLoader(this, audioCache, item, new TrackLoadCallback(this, item)).start();
    }

//  Reads the loaded file's tags off the main thread and shows them on it

    final void handleTrackLoaded(final AudioItem item, final LoadedTrack track) {
        // With no file there are no tags to read, so the error task runs on the main thread
        // instead.
        if (track.file == null) {
            runOnUiThread(new TrackInfoErrorTask(this));
            return;
        }
        // Tags are read on a new thread so that parsing the file does not hold up the main thread,
        // and every result is posted back with runOnUiThread because the fields and dialogs belong
        // to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo trackInfo;
                try {
                    trackInfo = new TrackInfo(track.file);
                } catch (RuntimeException exc) {
                    runOnUiThread(new ResetTrackInfoTask(Audioplayer_1592620380_9066ee76db.this, item));
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackInfoCallback(Audioplayer_1592620380_9066ee76db.this, item).onTrackInfo(trackInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * Resets every field and marks the info as not ready, so dialog 2 cannot be built from an
     * earlier track's values.
     */
    final void clearTrackInfo() {
        infoTitle       = "";
        infoAlbum       = "";
        infoArtist      = "";
        infoYear        = "";
        infoGenre       = "";
        infoComment     = "";
        infoLocation    = "";
        infoDescription = "";
        trackInfoText   = "";
        trackInfoReady  = false;
    }

//  Makes the text of dialog 2: a line for each field that isn't empty

    final void applyTrackInfo() {
        // The title is left out because it is the dialog's title. For example, with only the
        // artist and the year set, the text is two lines, the artist format and then the year
        // format, joined by one newline.
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_location, infoLocation);
        appendInfo(text, R.string.info_description, infoDescription);
        trackInfoText = text.toString();
    }

    /**
     * A null or empty value adds nothing, and a newline goes only between two lines, never first
     * or last; format is a string resource whose placeholder receives value.
     */
    private void appendInfo(StringBuilder text, int format, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(format, value));
        }
    }

//  Drops the dialog 2 built before, so that the next showDialog(2) builds it from the current fields

    final void refreshTrackInfo() {
        // removeDialog forgets the managed dialog, so the next showDialog(2) calls onCreateDialog
        // again instead of showing the earlier text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // While the info is not ready, id 2 falls through to the default handling, which builds no
        // dialog.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
