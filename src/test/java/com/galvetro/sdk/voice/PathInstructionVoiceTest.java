/*
 * Checks that PathInstructionVoice speaks the instructions of the sample venue's path from POI G01
 * to POI L101. Before each test a loopback VenueServer is started on a free port, the SDK syncs
 * from it, and its DataApi is kept for POI lookups; the server is stopped after each test.
 * Robolectric's ShadowTextToSpeech records what is spoken, and the tests call the engine's init
 * listener themselves to mark the engine ready. The last test runs the map fragment's navigation
 * demonstration and holds back the utterance listener to show that the walk waits for each
 * utterance to end.
 */
package com.galvetro.sdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.fragment.app.FragmentActivity;

import com.galvetro.sdk.CustomMapFragment;
import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.VenueSync;
import com.galvetro.stubserver.VenueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Spoken route instructions (jobs 7 and 21) for the sample venue's route G01 (level 0) to L101 (level 1). */
@RunWith(RobolectricTestRunner.class)
public class PathInstructionVoiceTest {

    /**
     * The Robolectric application is the context for both the voice and LocaleHelper.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VenueServer server;
    private DataApi api;

    @Before
    public void syncVenue() throws Exception {
        server = new VenueServer(0);
        String baseUrl = server.start();
        SDK sdk = VenueSync.start(VenueSync.config(baseUrl).build());
        // Fails early when the sync ends in any state other than "finished", before any POI is
        // looked up by code.
        assertEquals("finished", VenueSync.awaitSync(sdk));
        api = sdk.getDataApi();
    }

    @After
    public void stopServer() {
        // Each test gets its own server, so this one is shut down to free its port and threads.
        server.stop();
    }

    /** Builds the route's voice, lets its engine start and speaks every instruction in turn. */
    private List<String> spokenRoute() {
        PathInstructionVoice voice = new PathInstructionVoice(context,
                api.getPoiToPoiPath(api.getPoiByCode("G01"), api.getPoiByCode("L101")));
        // A null listener, because this helper does not check the init status.
        voice.initTextToSpeech(null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine is the one the voice has just created, and SUCCESS marks it ready to speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < voice.getInstructionList().size(); i++) {
            // Every index from 0 to size-1 must be accepted, so the shadow's spoken list holds all
            // instructions in route order.
            assertTrue(voice.speakInstruction(i));
        }
        return tts.getSpokenTextList();
    }

    @Test
    public void twoLevelRouteInEnglish() {
        assertEquals(List.of("Go straight and take the escalator.", "Go to Level 1.", "Turn left to your destination."),
                spokenRoute());
    }

    @Test
    public void twoLevelRouteInSimplifiedChinese() {
        // Set before the voice is built, so its instructions come out in Simplified Chinese;
        // "zh-rCN" is in Android resource-qualifier form.
        LocaleHelper.setLanguageCode(context, "zh-rCN");

        assertEquals(List.of("直走，然后乘扶手电梯。", "前往一楼。", "左转前往目的地。"), spokenRoute());
    }

    /** An engine that cannot be asked for its voices, for which TextToSpeech.getVoices() gives null. */
    @Implements(TextToSpeech.class)
    public static class ShadowEngineWithoutVoiceList extends ShadowTextToSpeech {
        /**
         * Only getVoices is replaced, so every other engine call keeps ShadowTextToSpeech's
         * behaviour.
         */
        @Implementation
        protected Set<Voice> getVoices() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowEngineWithoutVoiceList.class)
    public void initListenerHearsOfAnEngineWithoutAVoiceList() {
        PathInstructionVoice voice = new PathInstructionVoice(context,
                api.getPoiToPoiPath(api.getPoiByCode("G01"), api.getPoiByCode("L101")));
        List<Integer> statuses = new ArrayList<>();
        // Records each status the voice passes on to its listener.
        voice.initTextToSpeech(statuses::add);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Exactly one SUCCESS means a null voice list does not turn a successful init into a
        // failure.
        assertEquals(List.of(TextToSpeech.SUCCESS), statuses);
    }

    @Test
    public void routeAnimationSpeaksAndWalksOnWhenTheUtteranceIsDone() throws Exception {
        // setup() takes the activity through create, start and resume, so a fragment can be added
        // to it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomMapFragment fragment = new CustomMapFragment();
        fragment.setDefaultLocationEngineEnabled(false);
        List<String> events = new ArrayList<>();
        fragment.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                events.add("map ready");
            }
        });
        fragment.setNavigationDemonstrationCallback(new CustomMapFragment.NavigationDemonstrationCallback() {
            @Override
            public void onStart(Object start, Object destination) {
                events.add("demo start");
            }

            @Override
            public void onFailed() {
                events.add("demo failed");
            }

            @Override
            public void onEnd() {
            }
        });
        // commitNow attaches the fragment at once, but the map loads on background threads, which
        // is why waitFor polls.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(events, "map ready");
        fragment.demonstrateNavigation(api.getPoiByCode("G01"), api.getPoiByCode("L101"), null);
        waitFor(events, "demo start");

        fragment.animateAutoNavigation();
        // animateAutoNavigation has just created a TextToSpeech engine, so the last instance is
        // that engine.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech tts = shadowOf(engine);
        // The walk's listener is kept aside, so the utterance only ends when the test says so.
        UtteranceProgressListener walk = tts.getUtteranceProgressListener();
        engine.setOnUtteranceProgressListener(null);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Go straight and take the escalator.", tts.getLastSpokenText());

        // Three seconds of looper time with no onDone: the walk must not move on by time alone.
        idle(Duration.ofSeconds(3));
        assertFalse(tts.getSpokenTextList().contains("Go to Level 1."));

        // The utterance id of the first instruction, index 0, which lets the walk go on.
        walk.onDone("instruction0");
        // The rest of the route is spoken within this idle time, with no further onDone from the
        // test.
        idle(Duration.ofSeconds(10));
        // Spoken once as the walk starts and once more when the engine is ready.
        assertEquals(List.of("Go straight and take the escalator.", "Go straight and take the escalator.",
                "Go to Level 1.", "Turn left to your destination."), tts.getSpokenTextList());
    }

    /** Runs the main looper while background work finishes, until the event is reported (at most 10 s). */
    private static void waitFor(List<String> events, String event) throws InterruptedException {
        // Each round gives 10 ms of looper time and 10 ms of real sleep: the sleep lets background
        // threads run, and the looper delivers their callbacks on the main thread.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            idle(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(events.contains(event));
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
