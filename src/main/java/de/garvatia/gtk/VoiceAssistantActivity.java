/*
 * Runs a chat-style voice assistant. Text comes from speech recognition or a text field.
 * sendTextItem wraps it into a QueryEntity, and QueryTask sends it off the UI thread, then turns
 * the reply into chat items and speaks it with the TextSpeaker. sessionId, possibleSuccessors and
 * pendingProcedureCalls carry state between replies: an open session keeps its id and offered
 * follow-ups, and queued remote procedure calls run only when a reply ends the session. Earlier
 * history is inserted once above a disclaimer label in onCreate. A reply spoken with the utterance
 * id "I_ASKED_U_SOMETHING" after a voice query starts listening again when speech finishes.
 */
package de.garvatia.gtk;

import android.animation.LayoutTransition;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.lifecycle.Transformations;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.NavigationActivity;
import app.resources.ThemeSettings;
import app.chat.adapter.ChatAdapter;
import app.history.HistoryConverter;
import app.history.HistoryDaoImpl;
import app.history.HistoryRepository;
import app.ui.listener.Selectable;
import app.ui.listener.SelectionListener;
import app.model.BaseItem;
import app.model.GroupItem;
import app.model.LabelItem;
import app.model.SeparatorItem;
import app.model.TextItem;
import app.voice.net.QueryService;
import app.ui.view.LargeImageView;
import app.ui.view.LargeMovieView;
import app.ui.view.SelectableContentView;
import app.ui.view.SelectableImageView;
import app.ui.view.SuccessorView;
import app.voice.TextSpeaker;
import app.voice.VoiceRecognizer;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentManager;
import app.carmodel.dialog.VoiceAssistantSettingsDialog;
import app.download.HttpUtil;
import app.download.AppStorage;
import app.renvitro.RenviTro;

import com.google.gson.Gson;
import com.porsche.de.goodtoknow.R;

import de.garvatia.cui.bean.Entity;
import de.garvatia.cui.bean.QueryEntity;
import de.garvatia.cui.bean.QueryResponseEntity;
import de.garvatia.cui.bean.RemoteProcedureCall;
import de.garvatia.cui.bean.ResponseHolder;
import de.garvatia.cui.bean.ResponseHolderImage;
import de.garvatia.cui.bean.ResponseHolderOutputSpeech;
import de.garvatia.cui.bean.ResponseHolderSelection;
import de.garvatia.cui.bean.ResponseHolderVideo;
import de.garvatia.cui.bean.Understanding;
import de.garvatia.cui.bean.UnderstandingsWrapper;
import de.garvatia.gtk.fonts.PorscheNextEditText;
import de.garvatia.gtk.fonts.PorscheNextTextView;

import androidx.lifecycle.Observer;
import app.util.FileUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Activity that owns the chat list, the voice and text prompts, the speech engines and the query
 * session state; onCreate must run fully before the listeners and the callbacks can work.
 */
public class VoiceAssistantActivity extends NavigationActivity {

    /**
     * Channel of the latest query; the TTS completion handler relistens only in VOICE mode.
     */
    public enum InputMode {
        VOICE, CHAT
    }

    /**
     * Set to CHAT by the send button and to VOICE by onTextRecorded; it stays null until the first
     * query, so no reply can restart listening before that.
     */
    public InputMode inputMode;
    /**
     * Stores every sent query and every received response, and supplies the latest history entries
     * when the screen opens.
     */
    public HistoryRepository viewModel;
    /**
     * Filled in onCreate; until then any method touching preferences would throw and land in its
     * catch block.
     */
    public AppPrefs preferences = null;
    /**
     * Sent with each query. It is set from a reply that keeps the session open, and cleared on a
     * failed reply, on session end (in processProcedureCalls) and when a query ignores the offered
     * successors.
     */
    public String sessionId;
    /**
     * Loaded on a background task in onCreate and read in onTextRecorded. It stays null if no text
     * arrived, and becomes an empty array if parsing failed.
     */
    public Understanding[] understandings;
    /**
     * Selected car content. Its contentId prefixes preference keys and is passed to content
     * screens, and its manifest name goes into every query.
     */
    public ContentManager contentProvider;
    /**
     * Follow-up phrases of the last reply; the next QueryTask reads them once and then sets the
     * field back to null.
     */
    public String[] possibleSuccessors = null;
    /**
     * Remote procedure calls collected over the replies of one session; they are executed or
     * discarded together by processProcedureCalls.
     */
    public final ArrayList<RemoteProcedureCall> pendingProcedureCalls = new ArrayList<>();
    /**
     * Network state at construction time; the connectivity receiver refreshes it on each change.
     */
    public boolean online = ((GTKApp) App.appContext).isNetworkConnected();

    // Response UI
    public RecyclerView chatView;
    /**
     * Attached to every user bubble through createUserMessage; a tap on a bubble copies its text
     * into the chat input.
     */
    public SelectionListener itemClickListener;

    // Prompt UI
    public VoiceRecognizer recognizer;
    /**
     * Five level bars whose heights grow with the input level while listening.
     */
    public ImageView[] speechVisualizers;
    public ImageView recordButton;
    public LinearLayout interactionLayout;
    public LinearLayout visualizerLayout;
    public ImageView chatButton;

    // Settings UI
    public ImageView settingsButton;
    /**
     * Speaks replies; its completion callback drives the voice dialogue loop.
     */
    public TextSpeaker tts;

    // TextEnter Prompt UI
    public ConstraintLayout chatInputLayout;
    public PorscheNextEditText chatInput;
    public PorscheNextTextView interactButton;
    /**
     * Chosen once in the constructor and shared by the recognizer, the speaker and every
     * QueryEntity.
     */
    public final Locale locale;
    /**
     * Kept in a field so that onDestroy can unregister it.
     */
    public BroadcastReceiver connectivityReceiver;

    /**
     * Maps the build variant to a locale: for example "VERSION_USA" gives Locale.US, and
     * "VERSION_CHINA" gives simplified Chinese. A null or unknown variant falls back to English.
     */
    public VoiceAssistantActivity() {
        Locale tmpLoc;
        if (GTKApp.getVersionVariant() != null) {
            switch (GTKApp.versionVariant) {
                case "VERSION_GERMAN":
                    tmpLoc = Locale.GERMANY;
                    break;
                case "VERSION_INTERNATIONAL":
                    tmpLoc = Locale.ENGLISH;
                    break;
                case "VERSION_USA":
                    tmpLoc = Locale.US;
                    break;
                case "VERSION_CHINA":
                    tmpLoc = Locale.SIMPLIFIED_CHINESE;
                    break;
                default:
                    tmpLoc = Locale.ENGLISH;
            }
        } else {
            tmpLoc = Locale.ENGLISH;
        }
        locale = tmpLoc;
    }

    /**
     * Methods
     */
    public final void removeDisclaimer() {
        try {
            final String disclaimerTitle = getString(R.string.vaDisclaimerHeader),
                    disclaimerContent = getString(R.string.vaDisclaimerBody);
            if (chatView.getAdapter() != null) {
                // An empty adapter gives -1, which the next check skips.
                final int position = chatView.getAdapter().getItemCount() - 1;
                if (position >= 0) {
                    final BaseItem item = ((ChatAdapter) chatView.getAdapter()).getItem(position);
                    if (item instanceof LabelItem) {
                        final LabelItem labelItem = (LabelItem) item;
                        if (labelItem.value != null) {
                            if (labelItem.value.equalsIgnoreCase(disclaimerTitle)) {
                                if (labelItem.name != null) {
                                    if (labelItem.name.equalsIgnoreCase(disclaimerContent)) {
                                        ((ChatAdapter) chatView.getAdapter()).removeItem(position);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Swaps the voice bar and the settings button for the text field, focuses it and asks the
     * input method to show the keyboard; clearChatInput reverses every step.
     */
    public final void showChatInput() {
        try {
            interactionLayout.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            chatInputLayout.setVisibility(View.VISIBLE);
            chatInput.requestFocus();
            ((InputMethodManager) App.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds a picture card. The preview comes from the local file found by resolveImagePath,
     * while the click passes "dm/" plus the raw URL to the content screen. Any failure returns
     * null, so callers store a null first item.
     */
    public final LargeImageView buildImageItem(final ResponseHolderImage image) {
        try {
            final LargeImageView newItem = new LargeImageView(this);
            final Bitmap imgBitmap = BitmapFactory.decodeFile(resolveImagePath(image.getUrl()));
            newItem.setTitle("");
            newItem.setImage(imgBitmap);
            final String url = image.getUrl();
            newItem.setOnClickListener(v -> {
                try {
                    // Stops listening and drops a trailing pending item before leaving for the
                    // content screen.
                    dismissLastItem();
                    final Intent viewContent;
                    // Tablets open the area layout and phones the single-view layout; both get the
                    // same extras.
                    if (App.isTablet()) {
                        viewContent = new Intent(v.getContext(), ContentAreaActivity.class);
                    } else {
                        viewContent = new Intent(v.getContext(), ContentViewActivity.class);
                    }
                    viewContent.putExtra("uniqueName", contentProvider.contentId);
                    viewContent.putExtra("CONTENT_TITLE", "");
                    viewContent.putExtra("CONTENT_FILE", "dm/" + url);
                    startActivity(viewContent);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            return newItem;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * With execute true, walks the queued calls in order: command ordinal 0 stores vehicle
     * settings for this car, and ordinal 1 prepares a video intent. Either way it then empties the
     * queue and ends the session. With execute false, nothing runs and only the clearing happens,
     * as onDestroy uses it.
     */
    public final void processProcedureCalls(final boolean execute) {
        try {
            Intent actionIntent = null;
            if (execute) {
                for (final RemoteProcedureCall procedureCall : pendingProcedureCalls) {
                    // Dispatch uses the enum ordinal, so reordering the command constants changes
                    // which branch runs.
                    switch (procedureCall.getCommand().ordinal()) {
                        case 0:
                            // Store vehicle settings
                            if (procedureCall.getParams() != null) {
                                if (procedureCall.getParams().getVehicleModel() != null) {
                                    // Keys are "<contentId>_modelType" and
                                    // "<contentId>_autoPlayVideo"; sendTextItem reads the autoplay
                                    // key back into later queries.
                                    preferences.putString(contentProvider.contentId + "_modelType", procedureCall.getParams().getVehicleModel());
                                }
                                if (procedureCall.getParams().hasAutoPlayVideoOption()) {
                                    preferences.putBoolean(contentProvider.contentId + "_autoPlayVideo", procedureCall.getParams().isAutoPlayVideo());
                                }
                            }
                            break;
                        case 1:
                            // Open the video
                            if (procedureCall.getParams() != null) {
                                // A later video call overwrites an earlier one, so at most one
                                // streaming activity starts, after the loop.
                                actionIntent = new Intent(VoiceAssistantActivity.this, VideoStreamingActivity.class);
                                actionIntent.putExtra("VIDEO_STREAMING_URL", procedureCall.getParams().getVideoUrl());
                            }
                            break;
                        default:
                            Log.e(ThemeSettings.class.toString(), "Failed to get RPC command");
                            break;
                    }
                }
            }
            // Clear
            pendingProcedureCalls.clear();
            // Clearing the session here means the next query opens a new one.
            sessionId = null;
            // The activity starts only after the queue is cleared, so a failing start leaves no
            // stale calls behind.
            if (actionIntent != null) {
                startActivity(actionIntent);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Keeps the part after the first "#" and places it under the car's storage folder. For
     * example, "x#img/a.png" becomes "<subdir>/dm/img/a.png"; a name without "#" is kept whole,
     * since indexOf gives -1 and substring(0) is used. If anything throws, for example on a null
     * name, it returns "".
     */
    public final String resolveImagePath(final String fileName) {
        String imagePath = "";
        try {
            try {
                int index = fileName.indexOf("#");
                imagePath = fileName.substring(index + 1);
            } catch (IndexOutOfBoundsException e) {
                Log.e(VoiceAssistantActivity.class.toString(), "Failed to extract the relative image path", e);
            }
            imagePath = AppStorage.instance.getSubDir(contentProvider.contentId) + "/dm/" + imagePath;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return imagePath;
    }


    /**
     * Life cycle
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Wires the whole screen. It binds the views, starts the engines and fetches the
        // understandings, then requires a selected car. After that it registers the receivers,
        // callbacks and listeners, loads the history under a disclaimer, and shows either the hint
        // tour or the current mic state.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_voice_assistant);
            preferences = AppPrefs.getInstance();
            chatView = findViewById(R.id.chat_view);
            interactionLayout = findViewById(R.id.interactionLayout);
            recordButton = findViewById(R.id.recordButton);
            chatButton = findViewById(R.id.chatButton);
            visualizerLayout = findViewById(R.id.speechVisualizerLayout);
            speechVisualizers = new ImageView[]{
                    findViewById(R.id.speechVisualizer1),
                    findViewById(R.id.speechVisualizer2),
                    findViewById(R.id.speechVisualizer3),
                    findViewById(R.id.speechVisualizer4),
                    findViewById(R.id.speechVisualizer5)
            };
            settingsButton = findViewById(R.id.settings);
            chatInputLayout = findViewById(R.id.chatInputLayout);
            chatInput = findViewById(R.id.chatInput);
            interactButton = findViewById(R.id.chatInteractButton);
            final LinearLayoutManager chatLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            // Stacking from the end keeps a short chat pinned to the bottom, like a messenger.
            chatLayoutManager.setStackFromEnd(true);
            chatView.setLayoutManager(chatLayoutManager);
            // Animates size changes of the interaction bar when the visualizer appears or hides.
            interactionLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            getActionBarHelper().setTitle(getString(R.string.voiceAssistant));
            getActionBarHelper().setBookmarkVisible(false);
            recognizer = new VoiceRecognizer(this, locale);
            tts = new TextSpeaker(this, locale);
            // Fetch text understandings in a separate thread
            new AsyncTask() {

                @Override
                public Object doInBackground(Object[] objects) {
                    // Runs on a background thread; if it fails, only the replacement step is
                    // skipped and queries still work.
                    try {
                        final HttpUtil httpUtil = null;
                        // A URL stored under "pg.understandings.url" overrides the app default.
                        final String json = httpUtil.fetchText(AppPrefs.getInstance().getString("pg.understandings.url", GTKApp.getUnderstandingsUrl()));
                        if (json != null) {
                            final StringReader reader = new StringReader(json);
                            Understanding[] loaded;
                            try {
                                loaded = new Gson().fromJson(reader, UnderstandingsWrapper.class).getUnderstandings();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                // An empty array makes onTextRecorded skip the replacement loop
                                // without a null check failing.
                                loaded = new Understanding[0];
                            }
                            understandings = loaded;
                        } else {
                            Log.e(VoiceAssistantActivity.class.toString(), "Failed to receive understandings. Won't use them for the moment");
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return null;
                }
            }.execute();
            contentProvider = ((GTKApp) App.appContext).getSelectedCar();
            // Without a selected car the screen cannot build queries or paths. It shows a message,
            // finishes and returns early, which leaves the later listeners unset; onDestroy checks
            // its fields for null.
            if (contentProvider == null) {
                try {
                    Toast.makeText(this, R.string.psa_init_error, Toast.LENGTH_LONG).show();
                    Log.d("VoiceAssistantActivity", "ContentProvider is null. Something went terribly wrong...");
                    finish();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return;
            }
            // Check for volume
            try {
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Replies are spoken, so a muted music stream gets a warning at start.
                if ((audioManager != null) && (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
                    Toast.makeText(this, R.string.vaVolumeLow, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Register for connectivity changes
            final IntentFilter intFilt = new IntentFilter();
            intFilt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // On each connectivity broadcast it re-reads the network state, warns if offline and
            // dims or restores the mic and chat buttons.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        online = ((GTKApp) App.appContext).isNetworkConnected();
                        showOfflineNotice();
                        updateMicState(online);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            registerReceiver(connectivityReceiver, intFilt);
            // Shown when the speech output engine fails to start.
            tts.initCallback = () -> {
                try {
                    Toast.makeText(VoiceAssistantActivity.this, getString(R.string.vaInitFailed), Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };
            // Shown when the speech output engine lacks the chosen locale.
            tts.languageCallback = () -> {
                try {
                    Toast.makeText(VoiceAssistantActivity.this, getString(R.string.vaLangNotSupported), Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };
            tts.setProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String s) {
                    // Only utterances tagged by QueryTask for a still-open session, after a voice
                    // query, restart listening. A restart is posted to the UI thread when the
                    // recognizer still counts as listening; otherwise showVoiceVisualizer posts
                    // itself.
                    if (s.equals("I_ASKED_U_SOMETHING")) {
                        if (inputMode == InputMode.VOICE) {
                            if (recognizer.isListening) {
                                runOnUiThread(() -> {
                                    startVoiceInput();
                                });
                            } else {
                                showVoiceVisualizer();
                            }
                        }
                    }
                }

                @Override
                public void onError(String s) {

                }
            });
            // Settings
            settingsButton.setOnClickListener(v -> {
                // The settings dialog receives the car id under "uniqueName", the same key the
                // content screens get.
                try {
                    final DialogFragment dialog = new VoiceAssistantSettingsDialog();
                    final Bundle bundle = new Bundle();
                    bundle.putString("uniqueName", contentProvider.contentId);
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "SETTINGS");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            // Item listener
            itemClickListener = (view, item) -> {
                // Tapping a user bubble opens the text field pre-filled with its text, so it can
                // be edited and resent; the listener always returns false.
                try {
                    if (item instanceof TextItem) {
                        final TextItem textItem = (TextItem) item;
                        showChatInput();
                        chatInput.setText(textItem.text);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return false;
            };

            // Insert history entries
            viewModel = new HistoryRepository(this);
            final List<BaseItem> items = new ArrayList<>();
            final ChatAdapter adapter = new ChatAdapter(this, items);
            final LiveData liveData = Transformations.map(((HistoryDaoImpl) viewModel.dao).getLatest(10), new HistoryConverter(viewModel));
            liveData.observe(this, new Observer() {
                @Override
                public void onChanged(Object o) {
                    final List entities = (List) o;
                    try {
                        // Converted items go to the top so the disclaimer remains the last item
                        // that removeDisclaimer looks for.
                        final List<BaseItem> converted = convertEntities(entities);
                        items.addAll(0, converted);
                        adapter.notifyItemRangeInserted(0, converted.size());
                        chatView.scrollToPosition(adapter.getItemCount() - 1);
                        // Removing the observer after the first delivery loads history once; later
                        // saves by viewModel don't re-insert rows.
                        liveData.removeObserver(this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            // Add disclaimer at last
            items.add(new LabelItem(getString(R.string.vaDisclaimerHeader), getString(R.string.vaDisclaimerBody)));

            // Scroll to inserted items
            final RecyclerView.AdapterDataObserver newObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    try {
                        // Each insertion, whether a bubble, a reply or the history batch, scrolls
                        // smoothly to the first inserted item.
                        chatView.smoothScrollToPosition(positionStart);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            adapter.registerAdapterDataObserver(newObserver);

            // Bind view to adapter
            chatView.setAdapter(adapter);

            // Auto scroll to bottom
            chatView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // A bottom moving up, such as when the soft keyboard opens, would hide the newest
                // messages, so the list jumps back to the last item.
                if (bottom < oldBottom) {
                    try {
                        // Posting defers the scroll until the current layout pass is done.
                        chatView.postDelayed(() -> {
                            if (chatView.getAdapter() != null) {
                                chatView.scrollToPosition(chatView.getAdapter().getItemCount() - 1);
                            }
                        }, 0L);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            // onClicks
            chatButton.setOnClickListener(v -> {
                // Switches to typing. If speech was being captured, listening stops and the last
                // bubble, if it is a TextItem, moves into the text field and out of the chat, with
                // the cursor at its end.
                try {
                    // Switch to chat
                    showChatInput();
                    // Append recorded input or move on
                    if (recognizer.isListening) {
                        recognizer.stopListening(true);
                        if (chatView.getAdapter() != null) {
                            final int position = chatView.getAdapter().getItemCount() - 1;
                            final BaseItem item = ((ChatAdapter) chatView.getAdapter()).getItem(position);
                            if (item instanceof TextItem) {
                                final TextItem textItem = (TextItem) item;
                                chatInput.setText(textItem.text);
                                ((ChatAdapter) chatView.getAdapter()).removeItem(position);
                                // Set cursor position to the end
                                if (chatInput.getText() != null) {
                                    chatInput.setSelection(chatInput.getText().length());
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            interactButton.setOnClickListener(v -> {
                // An empty field makes this a cancel. Text gets the disclaimer removed, is shown
                // as a bubble with a loading indicator, is sent and sets CHAT mode. In both cases
                // clearChatInput then hides the keyboard and restores the voice bar.
                try {
                    if (chatInput.getText() != null) {
                        final String chatInputText = chatInput.getText().toString();
                        if (chatInputText.length() > 0) {
                            removeDisclaimer();
                            final TextItem textItem = createUserMessage(chatInputText);
                            // Show query
                            if (chatView.getAdapter() != null) {
                                ((ChatAdapter) chatView.getAdapter()).addItem(textItem);
                                ((ChatAdapter) chatView.getAdapter()).showLoading();
                            }
                            sendTextItem(textItem);
                            inputMode = InputMode.CHAT;
                        }
                        clearChatInput();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });

            // Update interact button with send / cancel
            chatInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    try {
                        // The button reads "send" with text and "cancel" when empty, matching what
                        // a click will do.
                        if (s.length() > 0) {
                            interactButton.setText(getString(R.string.send));
                        } else {
                            interactButton.setText(getString(R.string.cancel));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });
            // Send / Cancel via keyboard
            chatInput.setOnEditorActionListener((v, actionId, event) -> {
                try {
                    // An IME action with text sends through the button's own handler; with an
                    // empty field it returns false, leaving the key to default handling.
                    if ((chatInput.getText() != null) && (chatInput.getText().length() > 0)) {
                        interactButton.performClick();
                        return true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return false;
            });
            // Send / Cancel via back button
            chatInput.setOnBackKeyPreImeListener(this::clearChatInput);
            // Toggles capture: a second tap stops listening, while starting first silences any
            // reply being spoken so the microphone doesn't pick it up.
            recordButton.setOnClickListener(v -> {
                try {
                    if (recognizer.isListening) {
                        recognizer.stopListening(false);
                    } else {
                        // Stop speech output if necessary
                        tts.stop();
                        // Start listening
                        showVoiceVisualizer();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            // Recognizer callbacks. heights holds the bars' resting heights for the current
            // capture, and item is the user bubble built from its partial results.
            recognizer.callback = new Selectable() {

                public final int[] heights = new int[speechVisualizers.length];
                public TextItem item;

                @Override
                public void onListeningStarted() {
                    try {
                        for (int i = 0; i < speechVisualizers.length; ++i) {
                            // Resting heights are captured at each start so level changes are
                            // applied on top of them and can be restored exactly.
                            heights[i] = speechVisualizers[i].getLayoutParams().height;
                        }
                        // Clearing the bubble makes the next partial result create a new one
                        // instead of editing the previous utterance.
                        item = null;
                        Log.d("VoiceAssistantActivity", "Started listening for voice input");
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onListeningFinished() {
                    try {
                        for (int i = 0; i < speechVisualizers.length; ++i) {
                            ViewGroup.LayoutParams params = speechVisualizers[i].getLayoutParams();
                            // Restores the resting heights before the bar strip is hidden.
                            params.height = heights[i];
                            speechVisualizers[i].setLayoutParams(params);
                        }
                        Log.d("VoiceAssistantActivity", "Finished listening for voice input");
                        setVisualizerVisible(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                    try {
                        Log.d("VoiceAssistantActivity", "onError()");
                        // Stops capture and hides the bars; any bubble already shown stays in the
                        // chat.
                        recognizer.stopListening(true);
                        setVisualizerVisible(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onPartialResult(String s) {
                    try {
                        Log.d("VoiceAssistantActivity", "Got something: " + s);
                        // Update user chat item with INTERMEDIATE results
                        if (item == null) {
                            if (!s.isEmpty()) {
                                removeDisclaimer();
                                item = createUserMessage(s);
                                if (chatView.getAdapter() != null) {
                                    ((ChatAdapter) chatView.getAdapter()).addItem(item);
                                }
                            }
                        } else {
                            item.text = s;
                            if (chatView.getAdapter() != null) {
                                final ChatAdapter adapter = ((ChatAdapter) chatView.getAdapter());
                                final List<BaseItem> adapterItems = adapter.items;
                                final int position = adapterItems != null ? adapterItems.indexOf(item) : -1;
                                chatView.getAdapter().notifyItemChanged(position);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onTextRecorded(String s) {
                    try {
                        Log.d("VoiceAssistantActivity", "onTextRecorded: '" + s + "' -> trigger Query NOW!");
                        // Each understanding may yield a pair for the recognized text. Its second
                        // value is used as a case-insensitive regex and its first as the
                        // replacement, so ("A", "b") turns "B c" into "A c". Pairs apply in array
                        // order, each on the output of the previous one. A bad pattern is logged
                        // and skipped.
                        if (understandings != null && (understandings.length > 0)) {
                            for (final Understanding understanding: understandings) {
                                final Pair<String, String> replacement = understanding.searchReplacement(s);
                                if (replacement != null) {
                                    try {
                                        s = s.replaceAll("(?i)" + replacement.second, replacement.first);
                                    } catch (PatternSyntaxException e) {
                                        Log.w(VoiceAssistantActivity.class.toString(), "Failed to replace the user input");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Without any partial result no bubble exists yet, so one is created here
                        // to carry the final text into the query.
                        if (item == null) {
                            item = createUserMessage(s);
                        }
                        // Show loading and send the query
                        item.text = s;
                        if (chatView.getAdapter() != null) {
                            ((ChatAdapter) chatView.getAdapter()).showLoading();
                        }
                        sendTextItem(item);
                        // VOICE mode lets the spoken reply restart listening when it asks a
                        // follow-up.
                        inputMode = InputMode.VOICE;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onLevelChanged(float factor) {
                    try {
                        // Update UI
                        for (int i = 0; i < speechVisualizers.length; ++i) {
                            ViewGroup.LayoutParams params = speechVisualizers[i].getLayoutParams();
                            // A bar's height is its resting height plus twice the level factor:
                            // resting 20 px with factor 5 gives 30 px.
                            params.height = (int) (heights[i] + (2 * factor));
                            speechVisualizers[i].setLayoutParams(params);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            // Handle display of hip views
            final boolean recordHipShown = preferences.prefs.contains("WhatsRenviTro_Hip_VA_RECORD5");
            final boolean stopRecordHipShown = preferences.prefs.contains("WhatsRenviTro_Hip_VA_STOP_RECORD5");
            final boolean chatHipShown = preferences.prefs.contains("WhatsRenviTro_Hip_VA_CHAT5");
            final boolean infoHipShown = preferences.prefs.contains("WhatsRenviTro_Hip_VA_INFO5");
            if (recordHipShown && stopRecordHipShown && chatHipShown && infoHipShown) {
                // Update state
                updateMicState(online);
            } else {
                // Show hints
                showHints();
            }
            // Warns once at start if the device began offline.
            showOfflineNotice();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Releases the speech engines and the receiver, then discards queued procedure calls so that
     * no setting is written and no video starts after the screen is gone. super.onDestroy runs
     * last, outside the try, so it runs even if cleanup fails.
     */
    @Override
    public void onDestroy() {
        try {
            if (tts != null) {
                tts.shutdown();
            }
            if (recognizer != null) {
                recognizer.stopListening(true);
                try {
                    final SpeechRecognizer sr = recognizer.speechRecognizer;
                    if (sr != null) {
                        // The recognizer's underlying SpeechRecognizer is destroyed explicitly in
                        // its own try, so a failure there still lets the receiver be unregistered.
                        sr.destroy();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
            // Discard enqueued actions
            processProcedureCalls(false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops capture and closes the text field so the screen resumes in its voice state.
        try {
            if (recognizer != null) {
                recognizer.stopListening(true);
            }
            clearChatInput();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Stops capture and drops the item awaiting an answer. If the last item is a SeparatorItem,
     * loading is hidden and the item before it is removed; if it is a TextItem, that bubble is
     * removed. Other items are left alone.
     */
    public final void dismissLastItem() {
        try {
            recognizer.stopListening(true);
            if (chatView.getAdapter() != null) {
                int lastItemIndex = chatView.getAdapter().getItemCount() - 1;
                final BaseItem lastItem = ((ChatAdapter) chatView.getAdapter()).getItem(lastItemIndex);
                if (lastItem instanceof SeparatorItem) {
                    ((ChatAdapter) chatView.getAdapter()).hideLoading();
                    lastItemIndex--;
                    ((ChatAdapter) chatView.getAdapter()).removeItem(lastItemIndex);
                } else if (lastItem instanceof TextItem) {
                    ((ChatAdapter) chatView.getAdapter()).removeItem(lastItemIndex);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stopping first makes the start a clean restart even if the recognizer still counts as
     * listening.
     */
    public void startVoiceInput() {
        recognizer.stopListening(true);
        showVoiceVisualizer();
    }

    /**
     * Builds a reply group. Its speech text is the display text, or "" when there is none. With
     * pushSuccessors, each offered follow-up becomes a chip, and the selection cards, image or
     * plain, start hidden behind the chips. The three arrays are assigned only at the end, and
     * click handlers read them later. Any failure returns null.
     */
    public final GroupItem buildResponseItem(final QueryResponseEntity entity, final boolean pushSuccessors) {
        try {
            final List<SuccessorView> successorList = new ArrayList<>();
            final List<SelectableContentView> contentViewList = new ArrayList<>();
            final List<SelectableImageView> imageViewList = new ArrayList<>();
            final String speechText;
            if ((entity.getResponse() != null) && (entity.getResponse().getOutputSpeech() != null)) {
                speechText = entity.getResponse().getOutputSpeech().getDisplayText();
            } else {
                speechText = "";
            }
            final GroupItem groupItem = new GroupItem(speechText);

            // Add possible successors
            if ((entity.getPossibleSuccessors() != null) && (pushSuccessors)) {
                for (String possibleSucc : entity.getPossibleSuccessors()) {
                    final SuccessorView successorView = new SuccessorView(this);
                    successorView.setTitle(possibleSucc);
                    // Tapping a chip sends its text as a new user message, hides all chips of this
                    // group and reveals the cards they were hiding.
                    successorView.setOnClickListener(v -> {
                        removeDisclaimer();
                        final TextItem textItem = createUserMessage(possibleSucc);
                        // Show query
                        if (chatView.getAdapter() != null) {
                            ((ChatAdapter) chatView.getAdapter()).addItem(textItem);
                            ((ChatAdapter) chatView.getAdapter()).showLoading();
                        }
                        // These fields are read at click time, by which point the three arrays
                        // below have been filled.
                        if (groupItem.subItems != null) {
                            for (SuccessorView item : groupItem.subItems) {
                                item.setVisibility(View.GONE);
                            }
                        }
                        if (groupItem.extraItems != null) {
                            for (SelectableImageView item : groupItem.extraItems) {
                                item.setVisibility(View.VISIBLE);
                            }
                        }
                        if (groupItem.leafItems != null) {
                            for (SelectableContentView item : groupItem.leafItems) {
                                item.setVisibility(View.VISIBLE);
                            }
                        }
                        sendTextItem(textItem);
                    });
                    successorList.add(successorView);
                }
            }

            // Add navigation if available
            if ((entity.getResponse() != null) && (entity.getResponse().getSelection() != null)) {
                for (ResponseHolderSelection selection : entity.getResponse().getSelection()) {
                    // Selections with an image become image cards with a local preview; others
                    // become text cards. Both open the same content screen with their title.
                    if (selection.hasImage()) {
                        final SelectableImageView selectableImageView = new SelectableImageView(this);
                        selectableImageView.setTitleAndSubtitle(selection.getTitle(), selection.getSubtitle());
                        selectableImageView.setPreviewImage(BitmapFactory.decodeFile(resolveImagePath(selection.getUrl())));
                        final String title = selection.getTitle(), url = selection.getUrl();
                        selectableImageView.setOnClickListener(v -> {
                            try {
                                dismissLastItem();
                                final Intent viewContent;
                                if (App.isTablet()) {
                                    viewContent = new Intent(v.getContext(), ContentAreaActivity.class);
                                } else {
                                    viewContent = new Intent(v.getContext(), ContentViewActivity.class);
                                }
                                viewContent.putExtra("uniqueName", contentProvider.contentId);
                                viewContent.putExtra("CONTENT_TITLE", title);
                                viewContent.putExtra("CONTENT_FILE", "dm/" + url);
                                startActivity(viewContent);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        });
                        // Cards stay hidden only while chips are shown, so history replies, built
                        // with pushSuccessors false, show their cards at once.
                        if (pushSuccessors && (successorList.size() > 0)) {
                            selectableImageView.setVisibility(View.GONE);
                        }
                        imageViewList.add(selectableImageView);
                    } else {
                        final SelectableContentView selectableContentView = new SelectableContentView(this);
                        selectableContentView.setTitleAndSubtitle(selection.getTitle(), selection.getSubtitle());
                        final String title = selection.getTitle(), url = selection.getUrl();
                        selectableContentView.setOnClickListener(v -> {
                            try {
                                dismissLastItem();
                                final Intent viewContent;
                                if (App.isTablet()) {
                                    viewContent = new Intent(v.getContext(), ContentAreaActivity.class);
                                } else {
                                    viewContent = new Intent(v.getContext(), ContentViewActivity.class);
                                }
                                viewContent.putExtra("uniqueName", contentProvider.contentId);
                                viewContent.putExtra("CONTENT_TITLE", title);
                                viewContent.putExtra("CONTENT_FILE", "dm/" + url);
                                startActivity(viewContent);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        });
                        if (pushSuccessors && (successorList.size() > 0)) {
                            selectableContentView.setVisibility(View.GONE);
                        }
                        contentViewList.add(selectableContentView);
                    }
                }
            }
            // Empty lists give empty arrays, so the click handlers above never meet null arrays
            // once this runs.
            groupItem.subItems = successorList.toArray(new SuccessorView[successorList.size()]);
            groupItem.extraItems = imageViewList.toArray(new SelectableImageView[imageViewList.size()]);
            groupItem.leafItems = contentViewList.toArray(new SelectableContentView[contentViewList.size()]);
            return groupItem;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Every user bubble gets itemClickListener as its parent, which makes taps open it for
     * editing.
     */
    public final TextItem createUserMessage(final String text) {
        final TextItem textItem = new TextItem(text);
        textItem.parent = itemClickListener;
        return textItem;
    }

    /**
     * Maps history entities to chat items. A query becomes a user bubble, skipped if it has no
     * request. A response without content becomes an error label; one with a selection, video or
     * picture becomes a group without chips; any other becomes a label from its spoken text. Other
     * entity types are skipped, and an exception returns the items converted so far.
     */
    public final List<BaseItem> convertEntities(List<Entity> entities) {
        final List<BaseItem> resultList = new ArrayList<>();
        try {
            BaseItem addItem;
            for (Entity entity : entities) {
                addItem = null;
                if (entity instanceof QueryEntity) {
                    final QueryEntity queryEntity = (QueryEntity) entity;
                    if (queryEntity.getRequest() == null) {
                        continue;
                    }
                    addItem = createUserMessage(queryEntity.getRequest().getQuery());
                } else if (entity instanceof QueryResponseEntity) {
                    final QueryResponseEntity queryResponseEntity = (QueryResponseEntity) entity;
                    if (queryResponseEntity.getResponse() == null) {
                        addItem = new LabelItem(getString(R.string.vaErrorHeader), getString(R.string.vaErrorBody));
                    } else if ((queryResponseEntity.getResponse().getSelection() != null) ||
                            (queryResponseEntity.getResponse().getVideo() != null) ||
                            (queryResponseEntity.getResponse().getPicture() != null)) {
                        final GroupItem groupItem = buildResponseItem(queryResponseEntity, false);
                        if (groupItem == null) {
                            continue;
                        }
                        if (queryResponseEntity.getResponse().getVideo() != null) {
                            // The video card is attached later by VideoLoadTask, which refreshes
                            // the list when done.
                            new VideoLoadTask(queryResponseEntity.getResponse().getVideo(), groupItem).execute();
                        }
                        if (queryResponseEntity.getResponse().getPicture() != null) {
                            groupItem.firstItem = buildImageItem(queryResponseEntity.getResponse().getPicture());
                        }
                        addItem = groupItem;
                    } else {
                        final ResponseHolderOutputSpeech responseHolderOutputSpeech = queryResponseEntity.getResponse().getOutputSpeech();
                        if (queryResponseEntity.getResponse().getOutputSpeech() == null) {
                            continue;
                        }
                        addItem = new LabelItem(responseHolderOutputSpeech.getText());
                        // A label without a name is left out rather than shown empty.
                        if (((LabelItem) addItem).name == null) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
                resultList.add(addItem);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return resultList;
    }

    /**
     * Builds a query with the typed or spoken text, the car's manifest name, the stored user id,
     * the category "all", the locale and the current session, then runs it on a QueryTask.
     */
    public final void sendTextItem(final TextItem item) {
        try {
            final String manifestName = contentProvider.getManifestName();
            // The id is sent only once stored; before the first successful reply it is null, and
            // QueryTask then saves the id that reply returns.
            final Integer userID = preferences.prefs.contains("VOICE_ASSISTANT_USER_ID")
                    ? Integer.valueOf(preferences.prefs.getInt("VOICE_ASSISTANT_USER_ID", -1)) : null;
            final QueryEntity queryEntity = new QueryEntity(item.text, manifestName, userID, new String[]{"all"}, locale, sessionId);
            // The autoplay flag is added only if a procedure call stored one for this car.
            if (preferences.contains(contentProvider.contentId + "_autoPlayVideo")) {
                queryEntity.setAutoplayVideos(preferences.getBoolean(contentProvider.contentId + "_autoPlayVideo", false));
            }
            new QueryTask().execute(queryEntity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Attaches a video card to a reply group. The background step builds the card with title,
     * duration and a click that starts streaming, then downloads the thumbnail into rounded
     * corners. onPostExecute refreshes the whole list because the group row already exists.
     */
    public class VideoLoadTask extends AsyncTask {

        public final ResponseHolderVideo video;

        public final GroupItem responseItem;

        public VideoLoadTask(final ResponseHolderVideo video, final GroupItem responseItem) {
            super();
            this.video = video;
            this.responseItem = responseItem;
        }

        @Override
        public void onPostExecute(Object o) {
            // A null result means building failed, and the list is left unchanged.
            if ((GroupItem) o != null) {
                if (chatView.getAdapter() != null) {
                    try {
                        // Refresh UI
                        chatView.getAdapter().notifyDataSetChanged();
                        chatView.smoothScrollToPosition(chatView.getAdapter().getItemCount() - 1);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                final LargeMovieView largeMovieView = new LargeMovieView(VoiceAssistantActivity.this);
                largeMovieView.setTitle(video.getTitle());
                largeMovieView.setDuration(video.getDuration());
                largeMovieView.setOnClickListener(v -> {
                    VoiceAssistantActivity.this.dismissLastItem();
                    final Intent viewVideo = new Intent(VoiceAssistantActivity.this, VideoStreamingActivity.class);
                    viewVideo.putExtra("VIDEO_STREAMING_URL", video.getVideoUrl());
                    startActivity(viewVideo);
                });
                // A thumbnail failure is only logged; the card is still attached without a
                // background image.
                try {
                    URL url = new URL(video.getThumbnailUrl());
                    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), url.openConnection().getInputStream());
                    // The 3 dp corner radius is converted to pixels for the current display.
                    drawable.setCornerRadius(FileUtil.dp(3.0F, VoiceAssistantActivity.this));
                    largeMovieView.setBackgroundThumb(drawable);
                } catch (MalformedURLException e) {
                    Log.w(VoiceAssistantActivity.class.toString(), "URL malformed", e);
                } catch (IOException e) {
                    Log.w(VoiceAssistantActivity.class.toString(), "Failed to open connection for thumbnail download", e);
                } catch (Throwable t) {
                    Log.w(VoiceAssistantActivity.class.toString(), "Failed to open connection for thumbnail download II", t);
                }
                responseItem.secondItem = largeMovieView;
                return responseItem;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs one query. The background step settles successor and session handling and sends the
     * query; the UI step renders, speaks and stores the reply and advances the session state.
     */
    public class QueryTask extends AsyncTask {

        @Override
        public void onPostExecute(Object o) {
            final QueryResponseEntity responseEntity = (QueryResponseEntity) o;
            try {
                // A missing reply or an empty response hides loading, shows and speaks the error
                // label and ends the session; possibleSuccessors was already cleared in the
                // background step.
                if ((responseEntity == null) || (responseEntity.getResponse() == null)) {
                    if (chatView.getAdapter() != null) {
                        ((ChatAdapter) chatView.getAdapter()).hideLoading();
                    }
                    final LabelItem item = createErrorItem();
                    ((ChatAdapter) chatView.getAdapter()).addItem(item);
                    tts.speak(item.name, "");
                    sessionId = null;
                    return;
                }
                final ResponseHolder response = responseEntity.getResponse();
                if (chatView.getAdapter() != null) {
                    ((ChatAdapter) chatView.getAdapter()).hideLoading();
                }
                // Only a usable response is saved to history, next to the query saved in
                // doInBackground.
                viewModel.save(responseEntity);
                // The first reply fixes the user id; later queries send it from sendTextItem.
                if (!preferences.prefs.contains("VOICE_ASSISTANT_USER_ID")) {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("VOICE_ASSISTANT_USER_ID", responseEntity.getUserID());
                    editor.apply();
                }
                // Rich replies get a group with follow-up chips, an optional video card filled in
                // later, and an optional picture.
                if ((response.getSelection() != null) ||
                        (response.getVideo() != null) ||
                        (response.getPicture() != null)) {
                    final GroupItem groupItem = buildResponseItem(responseEntity, true);
                    if (groupItem != null) {
                        if (response.getVideo() != null) {
                            new VideoLoadTask(response.getVideo(), groupItem).execute();
                        }
                        if (response.getPicture() != null) {
                            groupItem.setFirstItem(buildImageItem(response.getPicture()));
                        }
                        ((ChatAdapter) chatView.getAdapter()).addItem(groupItem);

                        // A reply that carries a procedure call is not spoken here. An open
                        // session uses the tagged utterance id, so the end of speech can restart
                        // listening in voice mode.
                        if (!response.hasRemoteProcedureCall()) {
                            if (groupItem.speechText != null) {
                                if (responseEntity.isShouldEndSession()) {
                                    tts.speak(groupItem.speechText, "");
                                } else {
                                    tts.speak(groupItem.speechText, "I_ASKED_U_SOMETHING");
                                }
                            }
                        }
                    }
                } else {
                    // Plain replies show a label from the display text but speak getText(). They
                    // are added only when the label has an empty value and a non-empty name.
                    final ResponseHolderOutputSpeech outputSpeech = response.getOutputSpeech();
                    if (outputSpeech != null) {
                        final LabelItem item = new LabelItem(outputSpeech.getDisplayText());
                        if (TextUtils.isEmpty(item.value) && !TextUtils.isEmpty(item.name)) {
                            ((ChatAdapter) chatView.getAdapter()).addItem(item);
                            if (responseEntity.isShouldEndSession()) {
                                tts.speak(outputSpeech.getText(), "");
                            } else {
                                tts.speak(outputSpeech.getText(), "I_ASKED_U_SOMETHING");
                            }
                        }
                    }
                }
                // Calls are queued rather than run, so an open session can keep collecting them
                // until it ends.
                if (response.hasRemoteProcedureCall()) {
                    pendingProcedureCalls.add(response.getRemoteProcedureCall());
                }
                // An open session keeps the server's session id for the next query; a closing
                // reply runs the queued calls, which also clears the session.
                if (!responseEntity.isShouldEndSession()) {
                    sessionId = responseEntity.getSessionId();
                } else {
                    // Process enqueued actions
                    processProcedureCalls(true);
                }
                // The follow-ups are kept for the successor check in the next QueryTask.
                possibleSuccessors = responseEntity.getPossibleSuccessors();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Only the first argument is used; extra entities are logged and ignored.
            QueryResponseEntity response = null;
            try {
                if (objects.length != 0) {
                    if (objects.length > 1) {
                        Log.i(QueryTask.class.toString(), "More than one query entity");
                    }
                    // A query that follows none of the offered successors starts a new session
                    boolean dropSession = false;
                    String possibleSuccessor = null;
                    // Matching: the query is lowercased and trimmed. The first offered phrase it
                    // contains whose word count plus 3 is at least the query's word count replaces
                    // the query. For "show video" (2 words), "please show video now" (4) matches
                    // since 5 >= 4, while "could you please show video of the brakes" (8) does
                    // not. If phrases were offered but none matched, the session info is dropped.
                    if (possibleSuccessors != null && possibleSuccessors.length > 0 && objects[0] != null) {
                        dropSession = true;
                        final QueryEntity.Request request = ((QueryEntity) objects[0]).getRequest();
                        if (request != null) {
                            final String currentQuery = request.getQuery();
                            if (currentQuery != null) {
                                final String checkQuery = currentQuery.toLowerCase().trim();
                                for (final String possibleQuery: possibleSuccessors) {
                                    if ((possibleQuery != null) && checkQuery.contains(possibleQuery.toLowerCase())) {
                                        if (possibleQuery.trim().split(" ").length + 3 >= checkQuery.split(" ").length) {
                                            possibleSuccessor = possibleQuery;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Cleared before sending, so each set of follow-ups applies to exactly one
                    // query.
                    possibleSuccessors = null;
                    if (possibleSuccessor != null) {
                        ((QueryEntity) objects[0]).getRequest().setQuery(possibleSuccessor);
                    } else
                        if (dropSession) {
                        // dropSessionInfo yields the entity that is sent, and the stored session
                        // id is cleared with it.
                        objects[0] = ((QueryEntity) objects[0]).dropSessionInfo();
                        sessionId = null;
                    }
                    // Network call on the background thread; the query is saved to history only
                    // after it returns.
                    response = new QueryService().sendQuery((QueryEntity) objects[0]);
                    viewModel.save((QueryEntity) objects[0]);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return response;
        }
    }

    /**
     * UI
     */
    public final void showHints() {
        try {
            final View[] targets = {
                    recordButton,
                    recordButton,
                    chatButton,
                    recordButton
            };
            final String[] titles = {
                    getString(R.string.hipPsaRecordTitle),
                    getString(R.string.hipPsaRecordTitle),
                    getString(R.string.hipPsaChatTitle),
                    getString(R.string.hipPsaInfoTitle)
            };
            final String[] content = {
                    getString(R.string.hipPsaRecordButton1),
                    getString(R.string.hipPsaRecordButton2),
                    getString(R.string.hipPsaChatButton),
                    getString(R.string.hipPsaSettingsInfo)
            };
            final String[] hipKeys = {
                    "Hip_VA_RECORD5",
                    "Hip_VA_STOP_RECORD5",
                    "Hip_VA_CHAT5",
                    "Hip_VA_INFO5"
            };
            final Runnable[] listeners = {
                    () -> {
                        try {
                            // The first step shows the visualizer with the bar's layout animation
                            // turned off; the second hides it and installs a fresh transition.
                            interactionLayout.setLayoutTransition(null);
                            setVisualizerVisible(true);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    },
                    () -> {
                        try {
                            setVisualizerVisible(false);
                            interactionLayout.setLayoutTransition(new LayoutTransition());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    },
                    () -> { },
                    () -> {
                        try {
                            // The last step replaces the forced enabled look with the real network
                            // state.
                            updateMicState(online);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
            };
            new Handler().postDelayed(() -> {
                try {
                    // The buttons look enabled during the tour whatever the network state, so the
                    // hints point at visible controls.
                    updateMicState(true);
                    final RenviTro.Builder builder = new RenviTro.Builder(App.appContext, (ViewGroup) findViewById(android.R.id.content), preferences);
                    builder.addAllWithActions(targets, titles, content, hipKeys, listeners);
                    builder.showNext();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }, 500L);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void showOfflineNotice() {
        try {
            // Shown at start and on each connectivity change while offline.
            if (!online) {
                Toast.makeText(this, getString(R.string.vaOffline), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Posts itself to the UI thread, so it can be called from the speech output callback as well
     * as from click handlers.
     */
    public final void showVoiceVisualizer() {
        runOnUiThread(() -> {
            visualizerLayout.setVisibility(View.VISIBLE);
            recognizer.startListening();
        });
    }

    public final void updateMicState(final boolean isOnline) {
        try {
            // Offline dims both buttons to 30% opacity; clickability is toggled on the chat button
            // only.
            if (isOnline) {
                recordButton.setAlpha(1.0F);
                chatButton.setAlpha(1.0F);
            } else {
                recordButton.setAlpha(0.3F);
                chatButton.setAlpha(0.3F);
            }
            chatButton.setClickable(isOnline);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread because the recognizer callbacks may call it; hidden bars use GONE,
     * so they take no space.
     */
    public final void setVisualizerVisible(boolean visible) {
        runOnUiThread(() -> {
            visualizerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Uses the same header and body as the error label built for a history response without
     * content.
     */
    public final LabelItem createErrorItem() {
        return new LabelItem(getString(R.string.vaErrorHeader), getString(R.string.vaErrorBody));
    }

    /**
     * Empties the field, hides the keyboard and restores the voice bar and settings button. Pause,
     * the back key and every send or cancel click call it.
     */
    public final void clearChatInput() {
        try {
            if (chatInput.getText() != null) {
                chatInput.getText().clear();
                App.hideKeyboard(chatInput.getWindowToken());
                interactionLayout.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                chatInputLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
