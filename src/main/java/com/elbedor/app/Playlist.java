package com.elbedor.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its identity, its metadata and its tracks. {@link PlaylistFile} stores it in a private file,
 *  {@link PlaylistExpander} builds one from string arrays.
 */
class Playlist
{
	String id;
	String name;
	String title;
	String author;
	String version;
	String language;
	String category;
	String description;
	String artwork;
	String imageName;
	String imageUrl;
	String artist;
	String album;
	boolean autoSave;
	int coverImageResId;
	String titlePrefix;

	/**
	 * The list object is final. load builds a new Playlist instead of refilling this one.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Only id and name are set here. Every other field starts as null, false or 0.
	 */
	Playlist(String id, String name)
	{
		this.id   = id;
		this.name = name;
	}


	/**
	 * Loads a playlist from, or saves one to, a private file of the application.
	 *  The field {@link #state} may be set to CANCELLED from another thread; load and save stop then.
	 */
	static class PlaylistFile
	{
		enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set on another thread is seen by load and save between steps.
		 */
		volatile FileState state = FileState.IDLE;

		/** Time when the file was saved, in milliseconds since the epoch. */
		long savedTime;

		private Playlist playlist;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled() { return state == FileState.CANCELLED; }
		boolean isFailed()    { return state == FileState.FAILED; }
		boolean isLoading()   { return state == FileState.LOADING; }
		boolean isSaving()    { return state == FileState.SAVING; }

		/**
		 * The context is not used. With the no-arg constructor this is null until a load reaches
		 * LOADED.
		 */
		Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * Reads the playlist from the private file.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file can't be read.
		 */
		void load(Context context, String name) throws IOException
		{
			// A cancel set before the call reads nothing and leaves the state CANCELLED.
			if (isCancelled())
			{
				return;
			}
			state = FileState.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Checked per line. Returning here leaves the state CANCELLED and the current
					// playlist unchanged.
					if (isCancelled())
					{
						return;
					}
					// Line breaks are put back as '\n', which the JSON parser treats as
					// whitespace.
					text.append(line).append('\n');
				}
				JSONObject json = new JSONObject(text.toString());
				// id, tracks and savedTime are required: a missing one throws JSONException and
				// the load fails. Every other key is optional.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
				// optString with a null fallback keeps absent keys null rather than empty.
				loaded.title           = json.optString("title", null);
				loaded.author          = json.optString("author", null);
				loaded.version         = json.optString("version", null);
				loaded.language        = json.optString("language", null);
				loaded.category        = json.optString("category", null);
				loaded.description     = json.optString("description", null);
				loaded.artwork         = json.optString("artwork", null);
				loaded.imageName       = json.optString("imageName", null);
				loaded.imageUrl        = json.optString("imageUrl", null);
				loaded.artist          = json.optString("artist", null);
				loaded.album           = json.optString("album", null);
				// An absent autoSave reads as false, and an absent coverImageResId as 0.
				loaded.autoSave        = json.optBoolean("autoSave");
				loaded.coverImageResId = json.optInt("coverImageResId");
				loaded.titlePrefix     = json.optString("titlePrefix", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("location", null),
							track.optString("description", null), track.optString("type", null)));
				}
				// A late cancel discards the parsed playlist, so the previous playlist and
				// savedTime stay.
				if (isCancelled())
				{
					return;
				}
				// Read before any field of this object changes, so a missing savedTime fails the
				// load without a partial update.
				savedTime = json.getLong("savedTime");
				playlist  = loaded;
				state     = FileState.LOADED;
			}
			catch (JSONException exc)
			{
				// Malformed or incomplete JSON is reported as an IOException that keeps the cause.
				state = FileState.FAILED;
				throw new IOException("Unreadable playlist file " + name, exc);
			}
			catch (IOException exc)
			{
				// FileNotFoundException is an IOException, so a missing file also ends in FAILED.
				state = FileState.FAILED;
				throw exc;
			}
		}

		/**
		 * Writes the playlist and the time of saving to the private file.
		 * @throws IOException when the file can't be written.
		 */
		void save(Context context, String name) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = FileState.SAVING;
			try
			{
				JSONObject json = new JSONObject();
				// put with a null value removes the key. Null fields are therefore absent from the
				// file, and load reads them back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("version", playlist.version);
				json.put("language", playlist.language);
				json.put("category", playlist.category);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("imageName", playlist.imageName);
				json.put("imageUrl", playlist.imageUrl);
				json.put("artist", playlist.artist);
				json.put("album", playlist.album);
				json.put("autoSave", playlist.autoSave);
				json.put("coverImageResId", playlist.coverImageResId);
				json.put("titlePrefix", playlist.titlePrefix);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("location", item.location);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// A cancel here stops before the file is opened, so the existing file stays as it
				// was.
				if (isCancelled())
				{
					return;
				}
				// The same time goes into the file and into savedTime, so both agree after a save.
				long time = System.currentTimeMillis();
				json.put("savedTime", time);
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				// Updated only once the stream has closed without error. On failure savedTime
				// keeps its previous value.
				savedTime = time;
				state     = FileState.SAVED;
			}
			catch (JSONException exc)
			{
				// Reported as an IOException like a write failure, with the state set to FAILED.
				state = FileState.FAILED;
				throw new IOException("Playlist not written to " + name, exc);
			}
			catch (IOException exc)
			{
				state = FileState.FAILED;
				throw exc;
			}
		}
	}


	/**
	 * Builds a new playlist, with the metadata set in its fields, from arrays that hold one entry per track.
	 */
	static class PlaylistExpander extends Playlist
	{
		/**
		 * Stays true until expand is first called.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set only when all arrays were present and of one length.
		 */
		private boolean expanded;

		PlaylistExpander(String id, String name)
		{
			super(id, name);
		}

		boolean isPending()   { return pending; }
		boolean isRunning()   { return running; }
		boolean isCancelled() { return cancelled; }

		/**
		 * Only sets the flag. A running expand stops before its next track.
		 */
		void cancel()
		{
			cancelled = true;
		}

		/**
		 * Makes one track of each entry of the arrays, which must all be of the same length.
		 * @return This expander, whose {@link #getPlaylist()} gives the result.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			pending = false;
			running = true;
			// A null array or a length mismatch adds no tracks and leaves expanded false, so
			// getPlaylist gives null.
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& titles.length == files.length && descriptions.length == files.length
					&& trackTypes.length == files.length)
			{
				// Tracks go into this expander's own list, after any already there.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					// The argument order is title, location, description, type, the same as in
					// load.
					tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
				// Set even when a cancel cut the loop short, which is why getPlaylist also checks
				// cancelled.
				expanded = true;
			}
			running = false;
			return this;
		}

		/**
		 * @return The expanded playlist, with the metadata of this expander, or <b>null</b> if the expansion
		 *  was cancelled or failed.
		 */
		Playlist getPlaylist()
		{
			// Returns this object itself, not a copy, with the metadata fields that were set on
			// the expander.
			return (expanded && !cancelled) ? this : null;
		}
	}
}
