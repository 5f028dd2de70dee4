/*
 * Plays short effects, looping background music and one-off voice clips, and downloads any clip
 * that is not yet in the app's cache folder. Effects go through a shared SoundPool that starts
 * each sample as soon as it finishes loading. Music and voice share a single MediaPlayer, so a
 * voice pauses the music and brings it back when the voice completes. Requests for missing files
 * are queued by name in one list per kind, and the download callback copies the file into the
 * cache and replays the request from the first list that holds that name. One instance is shared
 * by all callers.
 */
package jp.co.zenvovex.android.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.zenvovex.android.MainActivity;
import jp.co.zenvovex.android.R;
import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.Util;

public class SoundManager {

	/**
	 * Added to every name, both for the cache lookup and for the download URL.
	 */
	private static final String SOUND_EXTENSION = ".m4a";
	private SoundPool sp;
	/**
	 * Holds either the music or the voice player, never both; clearMediaPlayer stops it, releases
	 * it and sets it to null.
	 */
	private MediaPlayer mp;
	private static SoundManager instance = null;
	private Context mContext;
	/**
	 * The four pending lists hold names waiting for a download. A finished download serves only
	 * the first list that contains the name, checked in the order sound, music, voice, load.
	 */
	private List<String> needPlaySoundList;
	private List<String> needPlayBgmList;
	private List<String> needPlayVoiceList;
	private List<String> needLoadSoundList;
	/**
	 * playBgm uses this to skip a track that is already playing. clearMediaPlayer resets it, and a
	 * voice never sets it.
	 */
	private String currentPlayMediaName;
	/**
	 * Saved by pauseBgm and replayed by resumeBgm. A null value makes resumeBgm do nothing.
	 */
	private String pausedPlayMediaName;
	private MainActivity mainActivity;
	/**
	 * Applied to new music players and new voice players alike.
	 */
	private float bgmVolume = 1;

	/**
	 * While set, further voices are dropped, not queued. Completion, error, stopVoice and
	 * initVariables clear it.
	 */
	private boolean voiceIsPlaying;
	public static String soundFolderPath;
	/**
	 * Sample ids of downloaded effects. Each new downloaded effect unloads the previous ones
	 * first, so this map holds at most one entry after playSound.
	 */
	private HashMap<String, Integer> downloadSoundMap;
	/**
	 * Bundled effects stay loaded here until initVariables unloads them.
	 */
	private HashMap<String, Integer> soundMap;

	private SoundManager(Context context) {
		File soundFolder = new File(context.getCacheDir().getPath()
				+ "/nogiSound");

		if (!soundFolder.exists() || !soundFolder.isDirectory()) {
			// The result of mkdir is ignored, so a failure shows up later only as missing cache
			// files.
			soundFolder.mkdir();
		}

		soundFolderPath = soundFolder.getPath();

		// 保存Context
		mContext = context;

		needPlaySoundList = new ArrayList<>();
		needPlayBgmList = new ArrayList<>();
		needPlayVoiceList = new ArrayList<>();
		needLoadSoundList = new ArrayList<>();
		this.downloadSoundMap = new HashMap<>();
		this.soundMap = new HashMap<>();

		// At most 3 effects can sound at once.
		sp = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// The listener fires for every load, so loading a sample also starts it once. The first
		// request for a bundled effect plays through here; later requests call play directly.
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// 立即播放
				sp.play(sampleId, 1, 1, 0, 0, 1);
			}
		});

	}

	// 获取单例
	public static SoundManager getInstance(Context context) {
		MyLog.i("nanoha", "SoundManager getInstance:" + instance);
		if (instance == null) {
			instance = new SoundManager(context);
		}

		// This runs on every getInstance call, not only the first. Each call unloads the loaded
		// sounds, forgets pending requests, resets the voice flag and releases the current player.
		instance.initVariables();

		return instance;
	}

	private void initVariables() {
		for (Integer id : soundMap.values()) {
			this.sp.unload(id);
		}
		this.soundMap.clear();
		this.unloadUselessSound();
		this.needLoadSoundList.clear();
		this.needPlayBgmList.clear();
		this.needPlayVoiceList.clear();
		this.needPlaySoundList.clear();
		this.voiceIsPlaying = false;
		this.clearMediaPlayer();
	}

	public void setMainActivity(MainActivity activity) {
		this.mainActivity = activity;
	}

	/**
	 * The first call finds no stored time (default 0, which is not above 100) and only records the
	 * current time. Later calls wipe and recreate the cache folder once 30 days have passed.
	 */
	public void checkDeleteSoundFolder() {
		long prevDeleteSoundFolderTime = Util.getValue(mContext,
				"pre_del_sound_folder_time", 0L);
		long nowTime = (new Date()).getTime();

		if (prevDeleteSoundFolderTime > 100) {
			// 超过一个月
			if ((nowTime - prevDeleteSoundFolderTime) >= (30L * 24 * 60 * 60 * 1000)) {
				File soundFolder = new File(soundFolderPath);

				if (soundFolder.exists()) {
					Util.recursionDeleteFile(soundFolder);
				}

				soundFolder.mkdir();
				Util.saveValue(mContext,
						"pre_del_sound_folder_time", nowTime);
			}
		} else {
			Util.saveValue(mContext, "pre_del_sound_folder_time",
					nowTime);
		}
	}

	/**
	 * This also changes a voice in progress, because the voice uses the same player.
	 */
	public void setBgmVolume(float volume) {
		if (this.mp != null) {
			this.mp.setVolume(volume, volume);
		}

		this.bgmVolume = volume;
	}

	/**
	 * Passing false for force skips the user's sound switch; the download callback relies on this.
	 */
	public void playSound(String needPlaySound, boolean force) {
		if (needPlaySound == null || needPlaySound.length() == 0
				|| needPlaySound.equals("undefined")) {
			return;
		}

		if (force) {
			boolean sound_switch = Util.getValue(mContext,
					"KEY_SOUND_IS_PLAY", true);
			if (!sound_switch) {
				return;
			}
		}

		if (this.soundMap.containsKey(needPlaySound)) {
			sp.play(this.soundMap.get(needPlaySound), 1, 1, 0, 0, 1);
		} else if (needPlaySound.equals("se_close")
				|| needPlaySound.equals("se_normal")
				|| needPlaySound.equals("se_main")
				|| needPlaySound.equals("se_popup")) {
			// This only loads the effect; the load listener starts it.
			if (needPlaySound.equals("se_close")) {
				this.soundMap.put("se_close",
						sp.load(mContext, R.raw.se_close, 0));
			} else if (needPlaySound.equals("se_normal")) {
				this.soundMap.put("se_normal",
						sp.load(mContext, R.raw.se_normal, 0));
			} else if (needPlaySound.equals("se_main")) {
				this.soundMap
						.put("se_main", sp.load(mContext, R.raw.se_main, 0));
			} else if (needPlaySound.equals("se_popup")) {
				this.soundMap.put("se_popup",
						sp.load(mContext, R.raw.se_popup, 0));
			}
		} else {
			// Stops and unloads any earlier downloaded effect, even one still sounding.
			this.unloadUselessSound();
			String soundFilePath = checkSoundFileExist(needPlaySound + SOUND_EXTENSION);
			if (soundFilePath != null) {
				int id = sp.load(soundFilePath, 0);
				this.downloadSoundMap.put(needPlaySound, id);
			} else {
				this.needPlaySoundList.add(needPlaySound);
				downloadSoundFile(needPlaySound);
			}

		}

	}

	public void playSound(String needPlaySound) {
		this.playSound(needPlaySound, true);
	}

	private void unloadUselessSound() {

		for (Integer id : downloadSoundMap.values()) {
			this.sp.stop(id);
			this.sp.unload(id);
		}

		this.downloadSoundMap.clear();

	}

	public void playVoice(String needPlayVoice) {
		MyLog.i("nanoha", "play voice: " + needPlayVoice);
		if (needPlayVoice == null || needPlayVoice.length() == 0
				|| needPlayVoice.equals("undefined")) {
			return;
		}

		boolean voice_switch = Util.getValue(mContext,
				"KEY_VOICE_IS_PLAY", true);
		if (!voice_switch) {
			return;
		}

		// A second voice asked for during playback is lost.
		if (this.voiceIsPlaying) {
			return;
		}

		String soundFilePath = this.checkSoundFileExist(needPlayVoice
				+ SOUND_EXTENSION);
		if (soundFilePath != null) {

			// Pausing records the current track and frees the shared player for the voice.
			this.pauseBgm();
			try {

				// MediaPlayer.create returns null when it fails, so the next line throws and the
				// catch block below handles it.
				mp = MediaPlayer.create(mContext, Uri.parse(soundFilePath));

				mp.setVolume(this.bgmVolume, this.bgmVolume);
				mp.setLooping(false);

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						mp.start();
					}
				});

				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						voiceIsPlaying = false;
						if (mainActivity != null) {
							mainActivity.notifyVoicePlayFinished();
						}
						resumeBgm();
					}
				});

				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
						voiceIsPlaying = false;
						return false;
					}
				});

				// The flag is set only once setup succeeds, so a failed setup leaves it false.
				this.voiceIsPlaying = true;

			} catch (Exception err) {
				MyLog.e("nanoha", "failed to play voice file:" + soundFilePath);
				// the voice is over before it began: the page hears so and the music comes back
				if (mainActivity != null) {
					mainActivity.notifyVoicePlayFinished();
				}
				resumeBgm();
			}
		} else {
			// When the download finishes, playVoice runs again and checks the switch and the busy
			// flag once more.
			this.needPlayVoiceList.add(needPlayVoice);
			downloadSoundFile(needPlayVoice);
		}

	}

	/**
	 * During a voice currentPlayMediaName is null, so a pause at that moment records no track.
	 */
	public void pauseBgm() {
		this.pausedPlayMediaName = currentPlayMediaName;
		this.clearMediaPlayer();
	}

	public void resumeBgm() {
		playBgm(this.pausedPlayMediaName);
	}

	/**
	 * Only makes sure the file is cached. The result is reported through notifyLoadSoundFinished,
	 * and an empty name is reported as false at once.
	 */
	public void loadSound(String needLoadSound) {
		if (needLoadSound == null || needLoadSound.length() == 0
				|| needLoadSound.equals("undefined")) {

			if (this.mainActivity != null) {
				this.mainActivity.notifyLoadSoundFinished(needLoadSound, false);
			}

			return;
		}

		String soundFilePath = this.checkSoundFileExist(needLoadSound
				+ SOUND_EXTENSION);
		if (soundFilePath != null) {
			if (this.mainActivity != null) {
				this.mainActivity.notifyLoadSoundFinished(needLoadSound, true);
			}
		} else {
			this.needLoadSoundList.add(needLoadSound);
			this.downloadSoundFile(needLoadSound);
		}
	}

	public void playBgm(final String name) {
		// 参数检查
		if (name == null || name.length() == 0 || name.equals("undefined")) {
			return;
		}

		boolean bgm_switch = Util.getValue(mContext,
				"KEY_BGM_IS_PLAY", true);
		if (!bgm_switch) {
			return;
		}

		// 如果需要播放的音频跟当前播放的相同的话，什么都不用做
		if (this.currentPlayMediaName != null
				&& this.currentPlayMediaName.equals(name)) {
			return;
		}

		// 直接用raw资源文件
		if (name.equals("m4a_high") || name.equals("bgm_live")
				|| name.equals("bgm_quest") || name.equals("bgm_main")) {
			clearMediaPlayer();
			this.currentPlayMediaName = name;
			int audioRes = R.raw.m4a_high;
			if (name.equals("bgm_live")) {
				audioRes = R.raw.bgm_live;
			} else if (name.equals("bgm_quest")) {
				audioRes = R.raw.bgm_quest;
			} else if (name.equals("bgm_main")) {
				audioRes = R.raw.bgm_main;
			}

			// When create returns null, the volume, looping and start steps are skipped.
			mp = MediaPlayer.create(mContext, audioRes);

			if (mp != null) {
				mp.setVolume(this.bgmVolume, this.bgmVolume);
				mp.setLooping(true);

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						mp.start();
						currentPlayMediaName = name;
					}
				});
			}
			return;
		}

		// 检查背景音乐文件是否存在
		String bgmFilePath = this.checkSoundFileExist(name + SOUND_EXTENSION);
		if (bgmFilePath != null) {

			// Releasing here also ends any voice, but voiceIsPlaying is not cleared.
			clearMediaPlayer();

			try {

				mp = MediaPlayer.create(mContext, Uri.parse(bgmFilePath));
				mp.setVolume(this.bgmVolume, this.bgmVolume);
				mp.setLooping(true);

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						mp.start();
						currentPlayMediaName = name;
					}
				});

			} catch (Exception err) {
				MyLog.e("nanoha", "failed to play bgm file:" + bgmFilePath);
			}
		} else {
			this.needPlayBgmList.add(name);
			downloadSoundFile(name);
		}

	}

	/**
	 * currentPlayMediaName is reset only when a player exists.
	 */
	private void clearMediaPlayer() {
		if (this.mp != null) {
			this.mp.stop();
			this.mp.release();
			this.mp = null;
			this.currentPlayMediaName = null;
		}
	}

	/**
	 * Clearing the queue stops a music download that finishes later from starting playback.
	 */
	public void stopBgm() {
		this.needPlayBgmList.clear();
		this.clearMediaPlayer();
	}

	public void stopVoice() {
		this.needPlayVoiceList.clear();
		this.voiceIsPlaying = false;
		this.clearMediaPlayer();
	}

	/**
	 * Only downloaded effects can be stopped; bundled effects and unknown names are ignored.
	 */
	public void stopSound(String needStopSound) {
		if (this.downloadSoundMap.containsKey(needStopSound)) {
			Integer id = this.downloadSoundMap.get(needStopSound);
			this.sp.stop(id);
			this.sp.unload(id);

			this.downloadSoundMap.remove(needStopSound);
		}
	}

	private void downloadSoundFile(final String name) {

		MyLog.i("nanoha", "downloadSoundFile:" + name);

		final String fileName = name + SOUND_EXTENSION;

		// URL = CDN base derived from MAIN_URL + "assets/sound/" + name + ".m4a".
		String loadUrl = Util
				.getCDNUrlByMainUrl(ZenvovexConfig.MAIN_URL)
				+ "assets/sound/"
				+ fileName;

		// Each call starts its own request, so asking twice for the same missing name downloads it
		// twice.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(loadUrl, new FileAsyncHttpResponseHandler(mContext) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {

				MyLog.i("nanoha", "downloadSoundFile fail:" + statusCode);

				// On failure only load requests are answered. Queued play requests stay in their
				// lists until a later download of the same name succeeds.
				if (needLoadSoundList.contains(name)) {
					needLoadSoundList.remove(name);
					if (mainActivity != null) {
						mainActivity.notifyLoadSoundFinished(name, false);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {

				// 文件保存place
				File newFile = new File(soundFolderPath + "/" + fileName);

				MyLog.i("nanoha", "downloadSoundFile success:" + fileName);

				// Copies the temporary download into the cache folder, where checkSoundFileExist
				// will find it.
				boolean copied = Util.copyFile(file, newFile);
				// the temporary download is not kept beside its copy
				file.delete();
				if (copied) {

					if (needPlaySoundList.contains(name)) {
						needPlaySoundList.remove(name);
						// the sound switch was checked when the sound was asked for
						playSound(name, false);

					} else if (needPlayBgmList.contains(name)) {
						needPlayBgmList.remove(name);
						playBgm(name);

					} else if (needPlayVoiceList.contains(name)) {
						needPlayVoiceList.remove(name);
						playVoice(name);

					} else if (needLoadSoundList.contains(name)) {
						needLoadSoundList.remove(name);
						if (mainActivity != null) {
							mainActivity.notifyLoadSoundFinished(name, true);
						}
					}
				} else {
					// If the copy fails, only a pending load request is answered, with false.
					if (needLoadSoundList.contains(name)) {
						needLoadSoundList.remove(name);
						if (mainActivity != null) {
							mainActivity.notifyLoadSoundFinished(name, false);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the full path when the file is cached, otherwise null; for example, "abc.m4a" gives
	 * soundFolderPath + "/abc.m4a" if that file exists.
	 */
	public String checkSoundFileExist(String fileNamePlusExtension) {
		// 文件检查
		String soundFilePath = soundFolderPath + "/" + fileNamePlusExtension;
		File soundFile = new File(soundFilePath);
		if (soundFile.exists()) {
			return soundFilePath;
		}

		return null;
	}

}
