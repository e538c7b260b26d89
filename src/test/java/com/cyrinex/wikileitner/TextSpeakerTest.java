package com.cyrinex.wikileitner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyrinex.AppUtils;
import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;

import ir.pmpdevs.widget504.R;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import server.LoopbackServer;

/** The pronunciation job as a learner runs it: the widget's Play button and the settings' sample. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSpeakerTest {
	static final String NET_ERROR = "دسترسی به موتور گفتار آنلاین میسر نیست!";
	/** Played media files and their sizes when played. */
	final List<String> played = new CopyOnWriteArrayList<>();
	final List<Long> sizes = new CopyOnWriteArrayList<>();
	final AtomicInteger completions = new AtomicInteger();
	final List<String> requests = LoopbackServer.ttsRequests();

	@Before
	public void setUp() {
		Host.prepare();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String path = ReflectionHelpers.getField(source, "dataSource");
			played.add(path);
			sizes.add(new File(path).length());
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		requests.clear();
	}

	@After
	public void tearDown() {
		LoopbackServer.stop();
		SettingsActivityTest.reset();
	}

	// --- quality 0 and 2 from the widget: the offline engine ---

	@Test
	public void theEngineSpeaksTheTitleAndTheIconReturns() {
		engineSpeaksFromTheWidget(0);
	}

	@Test
	public void recordedSoundNeedsGoldSoTheWidgetUsesTheEngine() {
		engineSpeaksFromTheWidget(2);
		assertTrue(played.isEmpty());
	}

	void engineSpeaksFromTheWidget(int quality) {
		int widget = widget(quality, true);
		Host.tap(Leitner_WidgetProvider.class, "PlayClicked");
		assertEquals(R.drawable.stop, icon(widget));
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(List.of("abandon"), shadowOf(engine).getSpokenTextList());
		assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
		play(() -> !speaking());
		assertEquals(R.drawable.speak, icon(widget));
	}

	@Test
	public void withoutSpeechDataTheEngineIsNotAvailable() {
		int widget = widget(0, false);
		Host.tap(Leitner_WidgetProvider.class, "PlayClicked");
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(toasted(App.instance.getString(R.string.offlineTTSNotAvailable)));
		assertFalse(speaking());
		assertEquals(R.drawable.speak, icon(widget));
	}

	// --- quality 1: the online speech ---

	@Test
	public void onlineSpeechIsFetchedPlayedAndDeleted() {
		serve();
		int widget = widget(1, false);
		Host.tap(Leitner_WidgetProvider.class, "PlayClicked");
		play(() -> !speaking());
		assertEquals(List.of("abandon"), requests);
		assertEquals(1, played.size());
		assertTrue(sizes.get(0) > 44);
		assertFalse(new File(played.get(0)).exists());
		assertEquals(R.drawable.speak, icon(widget));
	}

	@Test
	public void aLongTitleComesInPartsRequestedAndPlayedInOrder() {
		serve();
		App.preferences.edit().putInt("soundQuality", 1).commit();
		String last = " The quick brown fox jumps over the lazy dog while the farmer sleeps under the old oak tree.";
		TextSpeaker speaker = speaker();
		speaker.speakWord(word("Go. Come back home soon." + last), false);
		play(() -> played.size() == 3 && speaker.player == null);
		assertEquals(List.of("Go.", " Come back home soon.", last), requests);
		assertTrue(sizes.get(0) < sizes.get(1) && sizes.get(1) < sizes.get(2));
		assertTrue(played.stream().noneMatch(path -> new File(path).exists()));
		assertTrue(completions.get() > 0);
	}

	@Test
	public void withoutTheServerTheNetworkErrorShows() {
		int widget = widget(1, false);
		Host.tap(Leitner_WidgetProvider.class, "PlayClicked");
		play(() -> !speaking());
		assertTrue(toasted(NET_ERROR));
		assertEquals(R.drawable.speak, icon(widget));
	}

	@Test
	public void aPersianTitleIsRefused() {
		serve();
		for (int quality : new int[] { 0, 1 }) {
			App.preferences.edit().putInt("soundQuality", quality).putBoolean("isTTSEnabled", true).commit();
			ShadowToast.reset();
			speaker().speakWord(word("سلام"), false);
			assertTrue(toasted(App.instance.getString(R.string.persianTTSNotAvailable)));
		}
		assertEquals(2, completions.get());
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(requests.isEmpty());
	}

	// --- quality 2 in the settings: the recorded sample ---

	@Test
	public void theSettingsSamplePlaysTheRecordingThenFallsBack() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> App.database != null));
		SeekBar bar = settings.soundQualitySeekBar;
		bar.setProgress(bar.getMax());
		SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
		listener.onStopTrackingTouch(bar);
		assertEquals(2, App.preferences.getInt("soundQuality", -1));
		File recording = settings.currentWord.getSoundFile();
		assertTrue(recording.exists());
		assertEquals(List.of(recording.getAbsolutePath()), played);
		play(() -> App.preferences.getInt("soundQuality", -1) == 0 && bar.getProgress() == 0);
	}

	@Test
	public void withGoldEachCardOfEitherWidgetPlaysItsOwnRecording() throws Exception {
		SettingsActivityTest.gold();
		App.preferences.edit().putInt("soundQuality", 2).commit();
		File files = new File(App.getFilesDirPath());
		List<String> recordings = List.of(new File(files, "2Sound.mp3").getPath(), new File(files, "14Sound.mp3").getPath());
		for (Class<?> provider : new Class<?>[] { Leitner_WidgetProvider.class, Leitner_WidgetProvider1.class }) {
			App.preferences.edit().putInt("normalModeCardNo", 1).commit();
			played.clear();
			Host.placeWidget(provider);
			for (int taps : new int[] { 1, 12 }) {
				for (int i = 0; i < taps; i++)
					Host.tap(provider, "NextClicked");
				Host.tap(provider, "PlayClicked");
				play(() -> !(boolean) ReflectionHelpers.getStaticField(provider, "speaking"));
			}
			assertEquals(recordings, played);
		}
		assertFalse(Arrays.equals(Files.readAllBytes(Path.of(recordings.get(0))), Files.readAllBytes(Path.of(recordings.get(1)))));
	}

	// --- the downloader's branches ---

	@Test
	public void partsSplitAtDotsAndSpacesButNotInsideNumbers() {
		serve();
		TextSpeaker speaker = speaker();
		speaker.text = "It costs 3.5 dollars. Wait... " + "abcd ".repeat(29) + "abcd.";
		new TtsDownloader(speaker).run();
		assertEquals(List.of("It costs 3.5 dollars.", " Wait.", " " + "abcd ".repeat(19), "abcd ".repeat(10) + "abcd."),
				requests);
		play(() -> completions.get() > 0);
		assertEquals(4, played.size());

		// a run with no space is cut after 99 characters
		requests.clear();
		speaker.text = "a".repeat(150) + ".";
		Thread download = new Thread(new TtsDownloader(speaker));
		download.setDaemon(true);
		download.start();
		assertTrue(Host.idleUntil(() -> requests.size() == 2));
		assertEquals(List.of("a".repeat(99), "a".repeat(51) + "."), requests);
		play(() -> played.size() == 6 && speaker.player == null);
	}

	@Test
	public void aSecondSpeakWhileDownloadingStopsIt() throws Exception {
		serve();
		App.preferences.edit().putInt("soundQuality", 1).commit();
		String first = "The quick brown fox jumps over the lazy dog while the farmer sleeps under the old oak tree.";
		WordEntry word = word(first + " Then it runs home. And eats.");
		TextSpeaker speaker = speaker();
		Thread download;
		// Holding the queue keeps the first part out of it until the second speak has come.
		synchronized (speaker.queue) {
			speaker.speakWord(word, false);
			download = speaker.playbackThread;
			assertTrue(Host.idleUntil(() -> blockedOn(download, speaker.queue)));
			speaker.speakWord(word, false);
		}
		download.join(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(download.isAlive());
		assertEquals(List.of(first), requests);
		assertTrue(played.isEmpty());
		assertTrue(speaker.queue.isEmpty());
		assertNull(speaker.player);
		assertEquals(0, new File(App.getFilesDirPath()).list((dir, name) -> name.startsWith("tts")).length);
		assertTrue(completions.get() > 0);
	}

	@Test
	public void aFailedFirstPartEndsWithTheNetworkError() {
		serve();
		App.preferences.edit().putInt("soundQuality", 1).commit();
		TextSpeaker speaker = speaker();
		// espeak refuses a NUL character, so the server answers 500 to this part
		speaker.speakWord(word("Hello\u0000world. Goodbye."), false);
		// the toast is posted to the main looper before the thread reports and ends
		play(() -> speaker.playbackThread == null && toasted(NET_ERROR));
		assertTrue(completions.get() > 0);
		assertEquals(List.of("Hello\u0000world."), requests);
		assertTrue(played.isEmpty());
	}

	// --- helpers ---

	/** Sets the quality, answers the settings' speech-data check as the platform would, places a widget. */
	static int widget(int quality, boolean voiceData) {
		App.preferences.edit().putInt("soundQuality", quality).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(settings).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				voiceData ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(voiceData, App.preferences.getBoolean("isTTSEnabled", !voiceData));
		return Host.placeWidget(Leitner_WidgetProvider.class);
	}

	TextSpeaker speaker() {
		return new TextSpeaker(id -> completions.incrementAndGet());
	}

	static WordEntry word(String title) {
		WordEntry word = new WordEntry();
		word.title = title;
		return word;
	}

	/** Starts this JVM's stand-in server; another one holding port 80 would hide the requests. */
	static void serve() {
		LoopbackServer.start();
		assertNotNull("port 80 is held by another server", ReflectionHelpers.getStaticField(LoopbackServer.class, "server"));
	}

	static boolean speaking() {
		return ReflectionHelpers.getStaticField(Leitner_WidgetProvider.class, "speaking");
	}

	static int icon(int widget) {
		return shadowOf(((ImageView) Host.widgetView(widget, R.id.front_play)).getDrawable()).getCreatedFromResId();
	}

	static boolean toasted(String message) {
		return ShadowToast.showedToast(AppUtils.reshapeArabic(message));
	}

	static boolean blockedOn(Thread thread, Object lock) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info != null && info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
				&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
	}

	/** Lets threads work and the main looper's clock run (media completes on it) until the condition holds. */
	static void play(BooleanSupplier condition) {
		assertTrue(Host.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}));
	}
}
