/*
 * Speaks a word in one of three ways, chosen by the stored sound quality. Quality 0 uses the
 * offline TextToSpeech engine. Quality 1 uses speech parts that TtsDownloader fetches into queue
 * and PlayNextRunnable plays in order. Quality 2 uses the word's own recorded sound file. The
 * queue's monitor guards queue, player and playbackThread, which are shared with the download and
 * playback threads. A request made while audio is playing stops it rather than starting new audio,
 * and stops or failures are reported through the one listener.
 */
package com.cyrinex.wikileitner;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.cyrinex.AppUtils;
import com.cyrinex.AppUtils2;

import ir.pmpdevs.widget504.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class TextSpeaker
{
    /**
     * The MediaPlayer for the current downloaded part or recorded sound. Null means nothing is
     * playing.
     */
    MediaPlayer player;
    /**
     * The running download thread. TtsDownloader nulls it under the queue lock when it ends or
     * fails.
     */
    Thread playbackThread;
    /**
     * The cleaned text from the last speakText call, read by the download thread and the offline
     * engine.
     */
    String text;
    /**
     * Bound to the looper of the thread that builds the speaker. The download thread posts its
     * error toast here.
     */
    Handler handler = new Handler();
    /**
     * Downloaded part files waiting to play, oldest first. Its monitor is also the lock for the
     * shared playback state.
     */
    ArrayList<File> queue = new ArrayList<File>();
    TextToSpeech.OnUtteranceCompletedListener listener;

    /**
     * A single downloader instance is reused by each new playback thread.
     */
    private Runnable downloadRunnable = new TtsDownloader(this);

    Runnable playNextRunnable = new PlayNextRunnable(this);

    public TextSpeaker(TextToSpeech.OnUtteranceCompletedListener callback)
    {
        listener = callback;
    }

    /**
     * Returns true once speech has started, meaning the offline engine accepted the text or a
     * download thread was launched. False tells speakWord to report completion itself.
     */
    private boolean speakText(String title, int quality)
    {
        boolean hasDownloaded = false;

        if (!AppUtils.isLatinText(title))
        {
            AppUtils.showToastWithSizeOffset(App.instance, App.instance.getString(R.string.persianTTSNotAvailable), 5);
            return false;
        }

        // replaceFirst removes only leading non-letters, so "1. abandon" becomes "abandon". Text
        // made only of digits or symbols is left empty and rejected.
        text = AppUtils2.stripHtml(title).replaceFirst("[^a-zA-Z]*", "");
        if (text.length() == 0) return false;

        //the offline engine handles the lowest sound quality and texts starting with that special english string
        if (quality == 0 || text.startsWith("<speak xml:lang=\"en-US\">"))
            return speakWithTts();

        //try Google TTS
        if (quality == 1)
            if (AppUtils2.isNetworkAvailable())
                synchronized (queue)
            {
                // A new download starts only when nothing is downloading or playing. Otherwise
                // this call just stops the current speech, so a second tap acts as stop.
                boolean doPlay = (playbackThread == null && player == null);

                //stop playback thread
                if (playbackThread != null)
                {
                    // Interrupting, rather than joining, lets the downloader notice between reads
                    // and discard its file under this same lock.
                    playbackThread.interrupt();
                    playbackThread = null;
                }

                //stop playback itself
                if (player != null)
                {
                    player.stop();
                    player.release();
                    player = null;
                    //delete files on queue
                    Iterator<File> i = queue.iterator();
                    while(i.hasNext())
                        i.next().delete();
                    queue.clear();
                }

                //start new thread
                if (doPlay)
                {
                    // The thread runs TtsDownloader over the current text, which has already been
                    // stored.
                    playbackThread = new Thread(downloadRunnable);
                    playbackThread.start();
                    hasDownloaded = true;
                }
            }
        else AppUtils.showToastWithSizeOffset(App.instance, App.instance.getString(R.string.onlineTTSNotAvailable), 5);

        // This else belongs to the network check and runs only for quality 1 while offline. A
        // quality of 2 with no sound file reaches here and returns false without speaking.
        return hasDownloaded;
    }

    /**
     * Plays the word using the stored quality. A null word, a missing file, a stop or a failure to
     * start all call the listener at once with a null id.
     */
    public final void speakWord(WordEntry word, final boolean forceToPlayAudio)
    {
        if (word == null) {if (listener != null) listener.onUtteranceCompleted(null); return;}

        //if volume is too low
        AudioManager audioManager = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);
        // Music volume below a third of the maximum is raised to a third, with the system volume
        // UI shown. For example, with a maximum of 15, a volume of 4 becomes 5.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3)
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, AudioManager.FLAG_SHOW_UI);
            AppUtils.showToastWithSizeOffset(App.instance, "میزان صدا رسانه کم است!\nبه تنظیمات برنامه رفته و با کلیدهای ولوم، صدا را زیاد کنید", 5);
        }

        //without the full version, the recorded sound is only used when forced
        int quality = App.preferences.getInt("soundQuality", 0);
        // Without the unlock, quality 2 falls back to the offline engine unless the caller forces
        // audio, as the sound-quality sample does.
        if (!forceToPlayAudio && quality == 2 && !SettingsActivity.isGoldUnlocked())
            quality = 0;

        // With no recorded sound, or quality below 2, the text path is used.
        if (word.getSoundFile() == null || quality < 2)
        {
            if (!speakText(word.title, quality))
                if (listener != null) listener.onUtteranceCompleted(null);
            return;
        }

        if (!word.getSoundFile().exists()) {if (listener != null) listener.onUtteranceCompleted(null); return;}

        //if playing, stop instead of starting a new audio stream
        if (player != null && player.isPlaying())
        {
            player.stop();
            player.release();
            player = null;
            if (listener != null) listener.onUtteranceCompleted(null);
            return;
        }

        // If setup fails, the player is released and nulled so a later call doesn't treat it as
        // playing.
        try
        {
            player = new MediaPlayer();
            player.setDataSource(word.getSoundFile().getAbsolutePath());
            player.setOnCompletionListener(new PlaybackCompletionListener(this));
            player.prepare();
            player.start();
        }
        catch (Exception e) {if (player != null) player.release(); player = null; if (listener != null) listener.onUtteranceCompleted(null);}
    }

    /**
     * One shared map tags every utterance with the same id. The old completion callback fires only
     * for utterances that carry an id.
     */
    private static HashMap<String, String> utteranceParams;

    /**
     * On the first call with isTTSEnabled set, this only creates the shared engine and returns
     * true, leaving the rest to TtsInitListener. With no engine and the preference off, it shows a
     * toast and returns false.
     */
    public final boolean speakWithTts()
    {
        synchronized (this)
        {
            if (ttsEngine == null && App.preferences.getBoolean("isTTSEnabled", false))
            {
                ttsEngine = new TextToSpeech(App.instance, new TtsInitListener(this));
                return true;
            }
            else if (ttsEngine == null)
            {
                AppUtils.showToastWithSizeOffset(App.instance, App.instance.getString(R.string.offlineTTSNotAvailable), 5);
                return false;
            }

            if (utteranceParams == null)
            {
                utteranceParams = new HashMap<String, String>();
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
            }
            // The listener is set again on each call, because the engine is shared and the most
            // recent speaker must receive the completion.
            ttsEngine.setOnUtteranceCompletedListener(listener);
            ttsEngine.setLanguage(Locale.US);
            ttsEngine.setSpeechRate(0.9f);
            // A call while the engine is speaking stops it and returns false, so speakWord reports
            // completion.
            if (ttsEngine.isSpeaking())
            {
                ttsEngine.stop();
                return false;
            }
            ttsEngine.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
            return true;
        }
    }

    /**
     * Static, so one engine serves every TextSpeaker instance.
     */
    private static TextToSpeech ttsEngine;
}
