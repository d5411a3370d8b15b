/*
 * Robolectric tests that open VoiceAssistantActivity against a local HTTP server and drive it by
 * typing into the chat or by firing results on the shadow SpeechRecognizer. Each test then checks
 * three things: the bodies the server recorded in voiceQueries, the bubbles in the chat list, and
 * what TextToSpeech spoke or which activity was started. setUp must run before open(), because the
 * server's port is known only once the server starts, and the prefs and ThemeSettings.backendUrl
 * that point the app at it are read when the activity is built. tearDown clears the state that
 * outlives a test: the activity, the query-history database instance, backendUrl and whatever
 * AppStateReset holds.
 */
package de.garvatia.gtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.carmodel.MyContentTest;
import app.carmodel.AppPrefs;
import app.carmodel.dialog.VoiceAssistantSettingsDialog;
import app.chat.adapter.ChatAdapter;
import app.core.AppStateReset;
import app.model.BaseItem;
import app.model.GroupItem;
import app.model.LabelItem;
import app.model.TextItem;
import app.resources.ThemeSettings;
import app.ui.view.LargeImageView;

import com.porsche.de.goodtoknow.R;

import de.garvatia.cui.db.QueryHistoryRoomDatabase;
import de.garvatia.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The voice assistant against the stand-in voice backend (every kind of answer it
 * handles) and understandings, with the sample package installed and selected (ConnectTest's set-up).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    /**
     * Started fresh for each test, so its recorded lists begin empty and voiceQueries.get(0) is
     * always this test's first query.
     */
    StubServer server;
    /**
     * Kept so tearDown can end the activity's lifecycle; open() overwrites it, so only the last
     * opened activity is ended there.
     */
    ActivityController<VoiceAssistantActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the port actually bound, so
        // every URL below must be built after this call.
        server = StubServer.start(0);
        ConnectTest.installSamplePackage(server);
        // The voice backend as an index refresh leaves it; the understandings through their pref;
        // the first-use hints as already seen.
        ThemeSettings.backendUrl = server.url() + "voice";
        // commit() writes synchronously, so the values are in place before open() builds the
        // activity; the understandings URL ends in dump/en, which the server answers with en.json
        // from its understandings folder.
        AppPrefs.instance.prefs.edit()
                .putString("pg.psabackend.url", server.url() + "voice")
                .putString("pg.understandings.url", server.url() + "understandings/dump/en")
                .putBoolean("WhatsRenviTro_Hip_VA_RECORD5", true)
                .putBoolean("WhatsRenviTro_Hip_VA_STOP_RECORD5", true)
                .putBoolean("WhatsRenviTro_Hip_VA_CHAT5", true)
                .putBoolean("WhatsRenviTro_Hip_VA_INFO5", true)
                .commit();
    }

    @After
    public void tearDown() {
        // Null when a test failed before open(); pause, stop and destroy run in lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Closed and nulled so the next test's activity opens its own database instead of reusing
        // this instance and its history.
        if (QueryHistoryRoomDatabase.instance != null) {
            QueryHistoryRoomDatabase.instance.close();
            QueryHistoryRoomDatabase.instance = null;
        }
        // Static and set in setUp, so without this reset it would carry this test's port into the
        // next test.
        ThemeSettings.backendUrl = null;
        AppStateReset.reset();
        server.stop();
    }

    /**
     * setup() takes the new activity through create, start and resume; each call replaces
     * controller, so a test that reopens must destroy the earlier activity itself.
     */
    VoiceAssistantActivity open() {
        controller = Robolectric.buildActivity(VoiceAssistantActivity.class).setup();
        return controller.get();
    }

    /** Types the question and sends it with the chat's send button. */
    static void type(VoiceAssistantActivity a, String question) {
        a.chatButton.performClick();
        a.chatInput.setText(question);
        a.interactButton.performClick();
    }

    static BaseItem lastItem(VoiceAssistantActivity a) {
        ChatAdapter adapter = (ChatAdapter) a.chatView.getAdapter();
        // The last adapter position is the newest bubble; with an empty chat this would ask for
        // position -1.
        return adapter.getItem(adapter.getItemCount() - 1);
    }

    static String spoken(VoiceAssistantActivity a) {
        return shadowOf(a.tts.textToSpeech).getLastSpokenText();
    }

    /** Whether a TextView in the chat shows the text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches the children depth first; in a RecyclerView only rows that currently have views
        // are reached.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Bundle recognised(String text) {
        // The same shape the platform hands to onResults and onPartialResults: a string list under
        // RESULTS_RECOGNITION, here with a single candidate.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    // ---- jobs ----

    @Test
    public void typedQuestionIsAnsweredAsBubbleAndSpoken() {
        VoiceAssistantActivity a = open();
        type(a, "hello there");
        String answer = "Sorry, I found nothing about hello there.";
        // Waits for both the label type and the text, since the question's own bubble is shown
        // first.
        ConnectTest.waitFor(() -> lastItem(a) instanceof LabelItem && shows(a.chatView, answer));

        assertEquals(1, server.voiceQueries.size());
        // Substring checks on the posted JSON rely on compact serialisation, with no space after
        // the colons.
        assertTrue(server.voiceQueries.get(0), server.voiceQueries.get(0).contains("\"query\":\"hello there\""));
        assertTrue(server.voiceQueries.get(0).contains("\"contentPackage\":\"" + ConnectTest.PKG + "\""));
        assertTrue(shows(a.chatView, "hello there"));
        assertEquals(answer, spoken(a));
        // The server hands out a new session id when the request carried none; the activity is
        // expected to keep it.
        assertNotNull(a.sessionId);
    }

    @Test
    public void recognisedPhraseIsCorrectedByUnderstandingsBeforeSending() {
        VoiceAssistantActivity a = open();
        // The correction needs the understandings loaded from the pref set in setUp, so recording
        // starts only after they are in.
        ConnectTest.waitFor(() -> a.understandings != null);
        a.recordButton.performClick();
        ConnectTest.idle();
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(sr);
        assertTrue(a.recognizer.isListening);

        // As on the device, partial text comes first and shows the question's bubble.
        shadowOf(sr).triggerOnPartialResults(recognised("check the tire"));
        assertTrue(lastItem(a) instanceof TextItem);
        shadowOf(sr).triggerOnResults(recognised("check the tire pressure"));
        ConnectTest.waitFor(() -> spoken(a) != null);

        // The recogniser said "tire", but the server records bodies as received, so "tyre" shows
        // that the app corrected the phrase before posting.
        assertTrue(server.voiceQueries.get(0), server.voiceQueries.get(0).contains("\"query\":\"check the tyre pressure\""));
        assertTrue(shows(a.chatView, "check the tyre pressure"));
        // The answer asks on (the session stays open), so listening resumes once it is spoken.
        assertTrue(a.recognizer.isListening);
    }

    @Test
    public void selectionOpensItsPage() {
        VoiceAssistantActivity a = open();
        type(a, "doors");
        ConnectTest.waitFor(() -> lastItem(a) instanceof GroupItem && shows(a.chatView, "Doors and keys"));
        GroupItem group = (GroupItem) lastItem(a);
        assertEquals("I found 1 page.", spoken(a));
        assertEquals(1, group.leafItems.length);

        group.leafItems[0].performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        // The server strips the leading "dm/" from page urls, so "dm/doors.html" here shows that
        // the app put the prefix back.
        assertEquals("dm/doors.html", page.getStringExtra("CONTENT_FILE"));
        assertEquals("Doors and keys", page.getStringExtra("CONTENT_TITLE"));
    }

    @Test
    public void historyShowsAfterReopening() {
        VoiceAssistantActivity first = open();
        type(first, "hello there");
        String answer = "Sorry, I found nothing about hello there.";
        ConnectTest.waitFor(() -> lastItem(first) instanceof LabelItem && shows(first.chatView, answer));
        // Destroyed here because the second open() replaces controller, and tearDown would then
        // end only the second activity.
        controller.pause().stop().destroy();

        VoiceAssistantActivity second = open();
        ConnectTest.waitFor(() -> shows(second.chatView, "hello there") && shows(second.chatView, answer));
        ChatAdapter adapter = (ChatAdapter) second.chatView.getAdapter();
        // Position 0 is the question and position 1 the answer, both read back from the stored
        // history, since no new query was sent.
        assertTrue(adapter.getItem(0) instanceof TextItem);
        assertEquals("hello there", ((TextItem) adapter.getItem(0)).text);
        assertEquals(answer, ((LabelItem) adapter.getItem(1)).name);
    }

    @Test
    public void followUpPhraseIsSentWhenTappedAndShowsItsPages() {
        VoiceAssistantActivity a = open();
        type(a, "doors and seats");
        // The query matches two page titles, so the server also sends both titles as
        // possibleSuccessors, which appear as subItems; with a single page the server sends none.
        ConnectTest.waitFor(() -> lastItem(a) instanceof GroupItem && shows(a.chatView, "Seats"));
        GroupItem group = (GroupItem) lastItem(a);
        assertEquals(2, group.subItems.length);
        // The second page's row stays hidden until its follow-up phrase is used.
        assertEquals(View.GONE, group.leafItems[1].getVisibility());

        // Tapping the phrase posts its title as the next query, carrying the session id.
        group.subItems[1].performClick();
        ConnectTest.waitFor(() -> lastItem(a) instanceof GroupItem && lastItem(a) != group);
        assertTrue(server.voiceQueries.get(1), server.voiceQueries.get(1).contains("\"query\":\"Seats\""));
        assertTrue(server.voiceQueries.get(1).contains("\"sessionId\":\""));
        // These checks are on the first group: its second page row is now shown and the used
        // phrase is hidden.
        assertEquals(View.VISIBLE, group.leafItems[1].getVisibility());
        assertEquals(View.GONE, group.subItems[1].getVisibility());
    }

    @Test
    public void pictureQueryShowsThePictureWhichOpensItsPage() {
        VoiceAssistantActivity a = open();
        type(a, "the cockpit");
        ConnectTest.waitFor(() -> lastItem(a) instanceof GroupItem);
        LargeImageView picture = (LargeImageView) ((GroupItem) lastItem(a)).firstItem;
        // The bubble decodes the package's picture file, not a missing path.
        assertTrue(new File(shadowOf(((BitmapDrawable) picture.holder.thumb.getDrawable()).getBitmap()).getCreatedFromPath()).isFile());

        picture.performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        // The server's picture url is the page of the picture's first hotspot, then "#../" and the
        // picture file, so only the page part up to '#' is fixed here.
        assertTrue(page.getStringExtra("CONTENT_FILE"), page.getStringExtra("CONTENT_FILE").startsWith("dm/cockpit_display.html#"));
    }

    @Test
    public void videoQueryOpensThePackageMovie() {
        VoiceAssistantActivity a = open();
        type(a, "play the video");
        // The server adds a playVideo command unless the body says autoplayVideos false, so the
        // app starts playback without a tap.
        ConnectTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent video = shadowOf(a).getNextStartedActivity();
        // Built the same way the server builds videoUrl, so PKG must be the contentPackage the app
        // sends.
        String movie = server.url() + "movies/" + ConnectTest.PKG + ".mp4";
        assertEquals(VideoStreamingActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(movie, video.getStringExtra("VIDEO_STREAMING_URL"));

        // Its bubble opens the same movie again.
        GroupItem group = (GroupItem) lastItem(a);
        ConnectTest.waitFor(() -> group.secondItem != null);
        group.secondItem.performClick();
        assertEquals(movie, shadowOf(a).getNextStartedActivity().getStringExtra("VIDEO_STREAMING_URL"));
    }

    @Test
    public void settingsQueriesFillSettingsListAndSwipeDeletesOne() throws Exception {
        VoiceAssistantActivity a = open();
        String id = a.contentProvider.contentId;
        // The server matches "my car is (a) X" and answers setVars with vehicleModel "911 Carrera"
        // only when X contains the manifest's displayModel; the app is expected to store it under
        // the content id with "_modelType".
        type(a, "my car is a 911 Carrera");
        ConnectTest.waitFor(() -> AppPrefs.instance.prefs.contains(id + "_modelType"));
        // Contains "automatically" and none of off, no, not, don, never or stop as a word, so the
        // server sets autoPlayVideo to true, which shows below as the yes string.
        type(a, "play videos automatically");
        ConnectTest.waitFor(() -> AppPrefs.instance.prefs.contains(id + "_autoPlayVideo"));
        a.settingsButton.performClick();
        ConnectTest.idle();
        VoiceAssistantSettingsDialog dialog = (VoiceAssistantSettingsDialog) a.getFragmentManager().findFragmentByTag("SETTINGS");
        RecyclerView list = dialog.list;
        ConnectTest.waitFor(() -> list.getChildCount() == 2);
        assertTrue(shows(list, "911 Carrera"));
        assertTrue(shows(list, a.getString(R.string.yes)));

        // Calls onSwiped directly on the list's swipe callback rather than simulating a drag.
        MyContentTest.swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals(1, list.getAdapter().getItemCount());
        // The test does not fix which row comes first, so it counts the remaining keys: exactly
        // one of the two must be left, for example 0 + 1 when the model row was the one swiped.
        assertEquals(1, (AppPrefs.instance.prefs.contains(id + "_modelType") ? 1 : 0) + (AppPrefs.instance.prefs.contains(id + "_autoPlayVideo") ? 1 : 0));
    }

    // ---- error paths ----

    @Test
    public void offlineShowsOfflineMessage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before the activity is built, so the activity is offline from the
        // start.
        shadowOf(cm).setActiveNetworkInfo(null);
        VoiceAssistantActivity a = open();

        assertEquals(a.getString(R.string.vaOffline), ShadowToast.getTextOfLatestToast());
        assertFalse(a.chatButton.isClickable());
    }

    @Test
    public void backendErrorShowsAndSpeaksErrorLabel() {
        // The override matches by exact path, so every request to /voice now gets status 500 with
        // a short text body instead of a voice answer.
        server.fail("/voice", 500);
        VoiceAssistantActivity a = open();
        type(a, "hello there");
        ConnectTest.waitFor(() -> lastItem(a) instanceof LabelItem && shows(a.chatView, a.getString(R.string.vaErrorBody)));

        assertEquals(a.getString(R.string.vaErrorBody), spoken(a));
        // The error bubble carries both the header and the body strings, and only the body is
        // spoken.
        assertTrue(shows(a.chatView, a.getString(R.string.vaErrorHeader)));
    }
}
