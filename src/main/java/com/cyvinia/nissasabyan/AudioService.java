package com.cyvinia.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

/**
 * Plays the screens' playlists. A screen binds with the START action and reads the service
 * through a ServiceBinder, commands it with started intents (play, pause, stop, previous, next)
 * and follows it through global broadcasts. The playlist handed over by setPlaylist is shared
 * with the screen: the service moves its current index and sets its playbackState.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Tracks that failed in a row. The screens reset it on every user command; the service resets
	 * it when a track starts playing and stops skipping once it reaches the playlist's size.
	 */
	public int errorCount;
	/**
	 * Whether a failing track is skipped for the next one. The screens clear it when the user picks
	 * a track, so a track chosen by hand that fails is only reported; a track's end sets it again.
	 */
	private boolean continuePlaying = true;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	// true from onPrepared until the player is released: position and duration are known
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private PlayerType playerType = PlayerType.STREAM;
	private String nowPlayingText = "";

	public String getPlayAction()
	{
		return "com.cyvinia.nissasabyan.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.cyvinia.nissasabyan.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.cyvinia.nissasabyan.audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return "com.cyvinia.nissasabyan.audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return "com.cyvinia.nissasabyan.audio.action.NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	// A remote track is streamed from the network; assets and local files are played
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	// The player holds a prepared track, so position and duration can be asked for
	public boolean hasTrack()
	{
		return player != null && prepared;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	// Milliseconds, or -1 without a prepared track
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	// Milliseconds, or -1 without a prepared track
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int msec)
	{
		if (hasTrack())
		{
			player.seekTo(msec);
			Intent intent = newBroadcast("com.cyvinia.nissasabyan.broadcast.POSITION_CHANGED");
			intent.putExtra("com.cyvinia.nissasabyan.extra.SEEK_POSITION", msec);
			sendBroadcast(intent);
		}
	}

	public void setContinuePlaying(boolean continuePlaying)
	{
		this.continuePlaying = continuePlaying;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = PlayerType.values()[intent.getIntExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", playerType.ordinal())];
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action != null)
		{
			playerType = PlayerType.values()[intent.getIntExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", playerType.ordinal())];
			if (action.equals(getPlayAction()))
			{
				play(intent.getIntExtra("com.cyvinia.nissasabyan.extra.TRACK_INDEX", -1));
			}
			else if (action.equals(getPauseAction()))
			{
				if (state == PlaybackState.Playing)
				{
					player.pause();
					setState(PlaybackState.Paused);
				}
			}
			else if (action.equals(getStopAction()))
			{
				stop();
			}
			else if (action.equals(getPreviousAction()))
			{
				if (playlist != null && playlist.previous())
				{
					startTrack();
				}
			}
			else if (action.equals(getNextAction()))
			{
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				{
					startTrack();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (playlist != null)
		{
			playlist.playbackState = PlaybackState.Stopped;
		}
		state = PlaybackState.Stopped;
	}

	/**
	 * Plays the track at index; -1 plays the current track, or the first without one. The paused
	 * current track resumes where it was.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		boolean resume = state == PlaybackState.Paused && hasTrack() && AudioItem.areEqual(playlist.getItem(index), currentItem);
		playlist.setCurrentIndex(index);
		if (resume)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			startTrack();
		}
	}

	/**
	 * Prepares the playlist's current track asynchronously: an asset from the playlist's folder,
	 * anything else by its URI. onPrepared starts it.
	 */
	private void startTrack()
	{
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		sendBroadcast(newBroadcast("com.cyvinia.nissasabyan.broadcast.TRACK_CHANGED"));
		String title = currentItem.title;
		setNowPlayingText(title != null && title.length() > 0 ? title : Uri.parse(currentItem.uri).getLastPathSegment());
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String filename = currentItem.uri;
				String folder = playlist.folder;
				if (folder != null && !"".equals(folder))
				{
					filename = folder + "/" + filename;
				}
				AssetFileDescriptor afd = getAssets().openFd(filename);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				player.setDataSource(this, Uri.parse(currentItem.uri));
			}
			player.prepareAsync();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		errorCount = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat mode decides (Playlist.advance): ONE_TRACK plays it
	 * again, ALL_TRACKS wraps from the last track to the first, OFF goes on and stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			continuePlaying = true;
			startTrack();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// handled: the player does not go on to onCompletion
		return true;
	}

	/**
	 * Reports the current track as failed. While continuePlaying is set the next track is tried,
	 * until as many tracks in a row have failed as the playlist holds.
	 */
	private void fail()
	{
		releasePlayer();
		errorCount++;
		Intent intent = newBroadcast("com.cyvinia.nissasabyan.broadcast.ERROR");
		intent.putExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
		sendBroadcast(intent);
		if (continuePlaying && playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL))
		{
			startTrack();
		}
		else
		{
			stop();
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		Intent intent = newBroadcast("com.cyvinia.nissasabyan.broadcast.STATE_CHANGED");
		intent.putExtra("com.cyvinia.nissasabyan.extra.STATE", state.name());
		intent.putExtra("com.cyvinia.nissasabyan.extra.PLAYER_TYPE", playerType.ordinal());
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = newBroadcast("com.cyvinia.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.cyvinia.nissasabyan.extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
