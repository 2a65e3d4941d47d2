/*
 * Runs the crossword-solving screen. It builds a grid from an XML layout passed in the launching
 * intent, draws it through cwr into a scrollable image, and turns touches, swipes, soft-keyboard
 * keys and hardware keys into moves and letters on cw. It also streams an audio track from an
 * intent URL through a MediaPlayer, with play/pause, skip-back and a seek bar fed by the player's
 * callbacks. The entry is saved to shared preferences on pause, under a key built from the game
 * id, and restored when onStart first builds the grid. The options menu offers submitting a
 * completed grid, toggling a solution view, sharing, and two info pages.
 */
package se.selvalor.melodikrysset;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.selvalor.melodikrysset.Crossword.CrossDefinition;
import se.selvalor.melodikrysset.Crossword.Frill;
import se.selvalor.melodikrysset.Crossword.Position;
import se.selvalor.melodikrysset.Crossword.Word;
import se.selvalor.melodikrysset.Renderer.Point;

/**
 * Acts as its own click, touch and media-player listener. onClick and onTouch therefore dispatch
 * on the view id, and the player callbacks work on the single mediaPlayer field.
 */
public class SolverActivity extends Activity implements OnClickListener,
        OnTouchListener, OnCompletionListener, OnBufferingUpdateListener,
        OnPreparedListener {

    /**
     * Set in drawCross; the key, touch and render paths that use it rely on onStart having run
     * drawCross first.
     */
    public Renderer cwr;
    private Crossword cw;
    private Crossword.CrossDefinition cd;
    private SizeSensitiveImageView cross;
    /**
     * True until the completion toast has been shown once. It is cleared at creation when the
     * intent carries a solution, so that toast never appears on a solution view.
     */
    private Boolean neverCompleted = true;
    private SeekBar seekBarProgress;
    private TextView start;
    private TextView end;
    private TextView loading;
    private LinearLayout playerGui;
    private KeyboardView keyboardView;
    private LinearLayout wrapper;
    private MediaPlayer mediaPlayer;
    private ImageButton buttonPlayPause;
    private ImageButton buttonBack;
    /**
     * Zero until onPrepared stores the stream's duration; the seek bar, seek target and
     * remaining-time text are all computed from it.
     */
    private int mediaFileLengthInMilliseconds = 0;
    /**
     * Main-thread handler that reposts the seek-bar updater once a second while audio plays.
     */
    private final Handler handler = new Handler();
    /**
     * Time of the last onResume; onKeyUp drops every key that arrives within 500 ms of it.
     */
    private long resumedOn;
    /**
     * Scale returned by cwr.fitTo when the grid is first fitted to the screen width.
     */
    protected float originalScale;
    /**
     * Last bitmap drawn by reRender. Its size drives the scroll limits and the tap-to-box mapping.
     * It is null before the first draw, and scrollSanity treats that as a 0×0 image.
     */
    private Bitmap crossBitmap;
    /**
     * Letters accepted as grid entries: A to Z plus Å, Ä and Ö. Keys are compared after
     * upper-casing.
     */
    static final String PERMITTED = "ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
    /**
     * Large negative offset passed to scrollSanity on both axes to push the scroll toward the
     * top-left, where the clamp stops it at the limit, or at 0 when the image fits.
     */
    static final int SCROLL_RESET = -0x1267;
    /**
     * Time of the last arrow, space or delete key. It is updated even when the throttle in onKeyUp
     * drops the key.
     */
    private long lastKey;
    /**
     * Menu item ids for submit, solution toggle and share; onOptionsItemSelected and
     * onPrepareOptionsMenu look items up by them.
     */
    static final int OPTION_SUBMIT = Menu.FIRST + 999;
    static final int OPTION_SOLUTION = Menu.FIRST + 1000;
    static final int OPTION_SHARE = Menu.FIRST + 1001;

    /**
     * Last touch point seen on the grid. Each move scrolls by the distance from it and then
     * replaces it.
     */
    protected float mx;
    protected float my;
    /**
     * Set by ACTION_MOVE and cleared by ACTION_UP in the grid's touch listener.
     */
    protected Boolean dragging = false;
    /**
     * Static, so every instance of this activity shares it. onPause records whether audio was
     * playing so onResume can restart it, and onDestroy clears it.
     */
    private static boolean resume;
    /**
     * True while the solution view is on. It appends " - Facit" to the title, turns on cw's error
     * display and blocks letter entry.
     */
    private boolean showingFacit = false;
    /**
     * True until drawCross completes. onStart builds the grid only while it is true and just
     * redraws afterwards.
     */
    private boolean virgin = true;
    private SharedPreferences mPreferences;
    /**
     * The intent's "id" extra; it is the suffix of the preferences key the entry is saved under.
     */
    private String gameid;
    /**
     * Taken from the "active" extra and true only when that extra is exactly "true". It gates the
     * submit menu item and the completion toast.
     */
    private boolean active = false;
    /**
     * The intent's "puretime" extra. It is sent as the label of analytics events and passed on to
     * SubmitActivity.
     */
    String puretime = "";

    /**
     * The title is the "time" extra; through string concatenation a missing extra shows as the
     * text "null".
     */
    private void updateTitle() {
        Intent i = getIntent();
        setTitle(i.getStringExtra("time") + (showingFacit ? " - Facit" : ""));
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.main);
        Intent i = getIntent();
        updateTitle();
        gameid = i.getStringExtra("id");
        // initView finds the views and creates mediaPlayer, so it must run before the error
        // listener and data source are set below.
        initView();
        // Build.VERSION.SDK is parsed as an integer. On API 11 and up, the action bar shows an up
        // arrow, which onOptionsItemSelected handles as android.R.id.home.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            ImageView view = (ImageView) findViewById(android.R.id.home);
            view.setPadding(4, 0, 0, 0);
        }

        // The indeterminate title-bar spinner starts hidden and is turned on only when streaming
        // begins.
        getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        // Every error hides the spinner. The toast and hiding of the whole player are skipped only
        // when mediaPlayer is null and what is -38. Returning true marks the error handled, so
        // MediaPlayer does not go on to call onCompletion.
        mediaPlayer.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                getWindow().setFeatureInt(
                        Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
                if (mediaPlayer != null || what != -38) {
                    Toast.makeText(SolverActivity.this,
                            "Kunde inte spela upp ljudströmmen p.g.a. nätverksproblem",
                            Toast.LENGTH_SHORT).show();
                    wrapper.setVisibility(View.GONE);
                }
                return true;
            }
        });
        try {
            String mp3Url = i.getStringExtra("mp3link");
            // Streaming starts only for a non-null http or https URL. Otherwise the wrapper stays
            // hidden as initView left it, the player never prepares, and both buttons stay
            // disabled.
            if (mp3Url != null && URLUtil.isNetworkUrl(mp3Url)) {
                mediaPlayer.setDataSource(mp3Url);
                mediaPlayer.prepareAsync(); // prepare async
                // to not
                // block
                // main
                // thread
                Log.d("Kryss",
                        "Starting stream: " + mp3Url);
                // The spinner shows while buffering; onPrepared or the error listener turns it
                // off.
                getWindow().setFeatureInt(
                        Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
                // The wrapper becomes visible with the controls still hidden, so only the loading
                // text shows until onPrepared reveals playerGui.
                wrapper.setVisibility(View.VISIBLE);
                playerGui.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // A failure from setDataSource or prepareAsync is reported in a toast, and the
            // activity carries on without audio.
            Toast.makeText(this, "Initieringsproblem: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Both buttons stay disabled until onPrepared, because start, pause and seekTo are valid
        // only on a prepared player.
        buttonPlayPause.setEnabled(false);
        buttonBack.setEnabled(false);

        cross = (SizeSensitiveImageView) findViewById(R.id.cross);

        // Re-clamps the scroll after every size change of the grid view, since the limits depend
        // on its width and height.
        cross.setOnResizeListener(new OnResizeListener() {

            @Override
            public void OnResize(int id, int xNew, int yNew, int xOld,
                    int yOld) {
                scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
            }
        });
        // Dragging scrolls the grid. A release also maps the touch point to a grid box and
        // highlights it.
        cross.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // Only records the start point; nothing scrolls yet.
                case MotionEvent.ACTION_DOWN: {
                    mx = event.getX();
                    my = event.getY();
                    break;
                }
                // Applies the last bit of movement, then clears dragging before the check below,
                // so that check runs with dragging false on every release.
                case MotionEvent.ACTION_UP: {
                    float curX = event.getX();
                    float curY = event.getY();
                    float offX = mx - curX;
                    float offY = my - curY;
                    scrollSanity(cross, offX, offY);
                    dragging = false;
                    break;
                }
                // Offsets are the previous point minus the current one. A finger moving from x 200
                // to 180 gives offX 20, so scrollX grows by 20 and the content follows the finger
                // left.
                case MotionEvent.ACTION_MOVE: {
                    float curX = event.getX();
                    float curY = event.getY();
                    float offX = mx - curX;
                    float offY = my - curY;
                    scrollSanity(cross, offX, offY);
                    mx = curX;
                    my = curY;
                    dragging = true;
                    break;
                }
                }
                // Tests the ACTION_UP bit of the action code. It also needs a drawn bitmap, so
                // touches before the first draw select nothing.
                if (!dragging
                        && (event.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP
                        && crossBitmap != null) {
                    // Converts view coordinates to bitmap coordinates for a centered image. With a
                    // bitmap 800 wide in a 480-wide view, compensateX is 160, so a tap at x 100
                    // with scrollX 0 lands at bitmap x 260.
                    int compensateX = (crossBitmap.getWidth() - v.getWidth()) / 2;
                    int compensateY = (crossBitmap.getHeight() - v.getHeight()) / 2;
                    Position p = cwr.findBox(new Point(
                            (int) event.getX() + cross.getScrollX()
                                    + compensateX,
                            (int) event.getY() + cross.getScrollY()
                                    + compensateY));
                    // The found box becomes cw's highlighted letter, and the grid is redrawn with
                    // no previous word.
                    cw.setHighlightLetter(p);
                    reRender(null);
                }
                return true;
            }
        });
        // A solution extra marks a solution view, so the completion toast is suppressed from the
        // start.
        if (getIntent().hasExtra("facit")) {
            neverCompleted = false;
        }
        if (getIntent().hasExtra("active")) {
            String activeString = getIntent().getStringExtra("active");
            active = "true".equals(activeString);
        }
        puretime = getIntent().getStringExtra("puretime");

        // Reports a screen view for the crossword screen each time the activity is created.
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(
            "UA-XXXX-Y");
        tracker.send(MapBuilder.createAppView().set("&cd",
            "kryss").build());
    }

    /**
     * Scrolls the grid view by the given offset, then clamps the scroll so the image cannot be
     * dragged past its edges. The limits are symmetric around 0, the same centering the tap
     * mapping assumes. With a bitmap 800 wide in a 480-wide view, leftLimit is (480-800)/2 = -160
     * and rightLimit is 800-480-160 = 160.
     */
    private void scrollSanity(SizeSensitiveImageView cross, float offX,
            float offY) {
        // A null bitmap counts as 0×0, which makes the view larger than the image on both axes and
        // pins the scroll to 0,0.
        int imageWidth = 0;
        if (crossBitmap != null) {
            imageWidth = crossBitmap.getWidth();
        }
        int imageHeight = 0;
        if (crossBitmap != null) {
            imageHeight = crossBitmap.getHeight();
        }
        int areaWidth = cross.getWidth();
        int areaHeight = cross.getHeight();
        int currentPosX = cross.getScrollX();
        int currentPosY = cross.getScrollY();
        int newPosX = currentPosX + (int) offX;
        int newPosY = currentPosY + (int) offY;
        int topLimit = (areaHeight - imageHeight) / 2;
        int bottomLimit = imageHeight - areaHeight + topLimit;
        int leftLimit = (areaWidth - imageWidth) / 2;
        int rightLimit = imageWidth - areaWidth + leftLimit;

        // This check comes first, so when the view is taller than the image the limits are ignored
        // and the axis is pinned to 0. Equal sizes give both limits 0.
        if (areaHeight > imageHeight) {
            newPosY = 0;
        } else if (newPosY < topLimit) {
            newPosY = topLimit;
        } else if (newPosY > bottomLimit) {
            newPosY = bottomLimit;
        }
        if (areaWidth > imageWidth) {
            newPosX = 0;
        } else if (newPosX < leftLimit) {
            newPosX = leftLimit;
        } else if (newPosX > rightLimit) {
            newPosX = rightLimit;
        }

        cross.scrollTo(newPosX, newPosY);
    }

    /**
     * Draws the whole grid into a new bitmap via cwr.draw, passing the word that was current
     * before the change (or null), and shows it. crossBitmap is replaced, so later scroll and tap
     * math uses the new size.
     */
    private void reRender(Word word) {
        crossBitmap = cwr.draw(word);
        cross.setImageBitmap(crossBitmap);
    }

    /**
     * Builds the crossword from the intent's "layout" XML. It takes the text of the first array
     * element and of the first numbers element, and makes a Frill for each item element with
     * integer x, y and type attributes. A missing layout, element or attribute, or a non-integer
     * value, throws; the catch then toasts, logs and finishes without building cw.
     */
    private void drawCross() {
        ArrayList<Frill> frills = new ArrayList<Crossword.Frill>();
        String array;
        String numbers;
        try {
            String XMLlayout = getIntent().getStringExtra("layout");
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(XMLlayout));
            Element root = builder.parse(is).getDocumentElement();
            NodeList xArrays = root.getElementsByTagName("array");
            // Takes the first text child. An empty element has no child, so item(0) returns null
            // and the call throws into the catch below.
            array = xArrays.item(0).getChildNodes().item(0).getNodeValue();
            NodeList xNumbers = root.getElementsByTagName("numbers");
            numbers = xNumbers.item(0).getChildNodes().item(0).getNodeValue();
            NodeList items = root.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                NamedNodeMap attrs = items.item(i).getAttributes();
                // -1 marks a value that was not parsed; a frill is added only when all three were
                // set.
                int x = -1, y = -1, type = -1;
                String xStr = attrs.getNamedItem("x").getNodeValue();
                if (xStr != null)
                    x = Integer.parseInt(xStr);
                String yStr = attrs.getNamedItem("y").getNodeValue();
                if (yStr != null)
                    y = Integer.parseInt(yStr);
                String tStr = attrs.getNamedItem("type").getNodeValue();
                if (tStr != null)
                    type = Integer.parseInt(tStr);
                if (!(x == -1 || y == -1 || type == -1))
                    frills.add(new Frill(x, y, type));
            }
        } catch (Exception e) {
            Toast.makeText(this, "XML layout problem: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            Log.e("Kryss",
                    "XML layout problem: " + e.getMessage());
            finish();
            return;
        }
        // Reached only after a successful parse.
        cd = new CrossDefinition(array, numbers, frills);
        cw = new Crossword(cd, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Drawable correct = getResources().getDrawable(R.drawable.correct);
        cwr = new Renderer(cw, metrics.density, correct);
        // Fits the grid to 19/20 of the screen width; on a screen 1080 pixels wide that is 1026
        // pixels.
        originalScale = cwr.fitTo((metrics.widthPixels * 19) / 20);
        cwr.reveal = false;
        // Restores the entry that onPause wrote under the same "saved.game" plus game id key.
        cw.setEntry(mPreferences.getString("saved.game" + gameid, ""));
        String solution = getIntent().getStringExtra("facit");
        // Only a solution of exactly 90 characters is applied; any other length is shown in a
        // toast and not applied.
        if (solution != null) {
            if (solution.length() == 90) {
                cw.setSolution(solution);

            } else {
                Toast.makeText(this, "Trasigt facit: " + solution,
                        Toast.LENGTH_SHORT).show();
            }
        }
        reRender(null);
        // Cleared only here, so a failed parse, which returns early, leaves it true.
        this.virgin = false;
    }

    /**
     * Looks up the views, hides the player until a stream is prepared, and attaches the custom
     * soft keyboard. It creates mediaPlayer with this activity as its buffering, completion and
     * prepared listener.
     */
    private void initView() {
        start = (TextView) findViewById(R.id.start);
        end = (TextView) findViewById(R.id.end);

        wrapper = (LinearLayout) findViewById(R.id.wrapper);
        wrapper.setVisibility(View.GONE);
        playerGui = (LinearLayout) findViewById(R.id.Player);
        playerGui.setVisibility(View.INVISIBLE);
        loading = (TextView) findViewById(R.id.loading);
        Keyboard keyboard = new Keyboard(this, R.xml.keyboard);
        keyboardView = (KeyboardView) findViewById(R.id.playKeyboard);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setVisibility(View.VISIBLE);
        // Swipes become arrow key events and key taps become key events carrying the key's primary
        // code. All of them go straight into onKeyUp and skip onKeyDown.
        keyboardView.setOnKeyboardActionListener(new OnKeyboardActionListener() {

            // Starts at 0, so no key tap is dropped before the first swipe.
            private long lastSwipe = 0;

            @Override
            public void swipeUp() {
                long eventTime = System.currentTimeMillis();
                lastSwipe = eventTime;
                KeyEvent ke = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0,
                        0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                onKeyUp(KeyEvent.KEYCODE_DPAD_UP, ke);
            }

            @Override
            public void swipeRight() {
                long eventTime = System.currentTimeMillis();
                lastSwipe = eventTime;
                KeyEvent ke = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0,
                        0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, ke);
            }

            @Override
            public void swipeLeft() {
                long eventTime = System.currentTimeMillis();
                lastSwipe = eventTime;
                KeyEvent ke = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0,
                        0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, ke);
            }

            @Override
            public void swipeDown() {
                long eventTime = System.currentTimeMillis();
                lastSwipe = eventTime;
                KeyEvent ke = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0,
                        0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, ke);
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                long eventTime = System.currentTimeMillis();
                // ignore key presses right after a swipe
                if (eventTime - lastSwipe < 500)
                    return;
                KeyEvent ke = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                // primaryCode is used as the key code; onKeyUp first tries it as a character code
                // before falling back to the event's display label.
                onKeyUp(primaryCode, ke);
                // Refreshes the options menu after every key, so the submit item's enabled state
                // follows completion.
                checkSubmitBtnEnabled();
            }
        });

        buttonPlayPause = (ImageButton) findViewById(R.id.ButtonTestPlayPause);
        buttonPlayPause.setOnClickListener(this);
        buttonBack = (ImageButton) findViewById(R.id.ButtonSkipback);
        buttonBack.setOnClickListener(this);

        seekBarProgress = (SeekBar) findViewById(R.id.SeekBarTestPlay);
        seekBarProgress.setMax(99); // It means 100% .0-99
        seekBarProgress.setOnTouchListener(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    /**
     * Shows elapsed and remaining time in minutes and seconds. At 75 s into a 200000 ms stream,
     * start reads "1:15" and end reads "-2:05".
     */
    private void textProgress() {
        int now = mediaPlayer.getCurrentPosition() / 1000;
        String startTxt = String.format("%d:%02d", now / 60, now % 60);
        int left = mediaFileLengthInMilliseconds / 1000 - now;
        String endTxt = String.format("-%d:%02d", left / 60, left % 60);
        start.setText(startTxt);
        end.setText(endTxt);
    }

    /**
     * Method which updates the SeekBar primary progress by current song
     * playing position
     */
    private void primarySeekBarProgressUpdater() {
        // Progress is position over duration times 100 on a 0 to 99 bar, so 30 s into a 120 s
        // stream gives 25. While playing, the method reposts itself every 1000 ms; after a pause
        // or completion the chain stops until onClick or onResume starts it again. A player
        // exception is logged and also ends the chain.
        try {
            if (mediaPlayer != null) {
                seekBarProgress
                        .setProgress((int) (((float) mediaPlayer
                                .getCurrentPosition() / mediaFileLengthInMilliseconds) * 100f));
                textProgress();
                if (mediaPlayer.isPlaying()) {
                    Runnable notification = new Runnable() {
                        public void run() {
                            primarySeekBarProgressUpdater();
                        }
                    };
                    handler.postDelayed(notification, 1000);
                }
            }
        } catch (Exception e) {
            Log.w("Kryss",
                    "Sorry, the media player seems unstable: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ButtonTestPlayPause) {
            /** ImageButton onClick event handler. Method which start/pause mediaplayer playing */

            if (!mediaPlayer.isPlaying()) {
                // Each start also sends an analytics event labeled with puretime.
                mediaPlayer.start();
                buttonPlayPause.setImageResource(R.drawable.button_pause);
                // The screen is kept on only while playing; pause and completion turn that off.
                buttonPlayPause.setKeepScreenOn(true);

                Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(
                                "UA-XXXX-Y");
                tracker.send(MapBuilder.createEvent("melodikryssetip4",
                                "starta",
                                puretime,
                                null).build());

            } else {
                mediaPlayer.pause();
                buttonPlayPause.setImageResource(R.drawable.button_play);
                buttonPlayPause.setKeepScreenOn(false);
            }

            // Runs after both start and pause. It updates once and keeps updating only if the
            // player is playing.
            primarySeekBarProgressUpdater();
        }
        if (v.getId() == R.id.ButtonSkipback) {
            // Skips back 15 s, clamped at 0; from 9 s it goes to 0.
            int pos = mediaPlayer.getCurrentPosition();
            pos -= 15000; // milliseconds
            if (pos < 0)
                pos = 0;
            mediaPlayer.seekTo(pos);
            // While playing, the updater refreshes the times; when paused, they are refreshed here
            // once.
            if (!mediaPlayer.isPlaying()) {
                textProgress();
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.SeekBarTestPlay) {
            /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position */
            if (mediaPlayer.isPlaying()
                    && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
                SeekBar sb = (SeekBar) v;
                int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100)
                        * Math.min(sb.getProgress(), sb.getSecondaryProgress());
                mediaPlayer.seekTo(playPositionInMillisecconds);
            }
        }
        // Returns false, so the SeekBar still handles the touch itself and moves its thumb.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        /** MediaPlayer onCompletion event handler. Method which calls then song playing is complete*/
        buttonPlayPause.setImageResource(R.drawable.button_play);
        buttonPlayPause.setKeepScreenOn(false);
        // Rewinds so the next play press starts from the beginning.
        mediaPlayer.seekTo(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        /** Method which updates the SeekBar secondary progress by current song loading from URL position*/
        seekBarProgress.setSecondaryProgress(percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        /** Method which is called when the mediaplayer is prepared to begin media playback. 
            The playback of the audio stream may not start until start() is called. */
        
        buttonPlayPause.setEnabled(true);
        buttonBack.setEnabled(true);

        // Set Duration
        mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the
                                                                   // song
                                                                   // length in
                                                                   // milliseconds from
                                                                   // URL
        playerGui.setVisibility(View.VISIBLE);
        // Re-clamps and redraws the grid, hides the spinner, and shows 0:00 with the full length
        // before playback starts.
        playerGui.setEnabled(true);
        loading.setVisibility(View.GONE);
        scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
        reRender(null);
        getWindow()
                .setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        textProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses here and records in the static flag whether audio was playing, so onResume
        // restarts it only in that case.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resume = true;
        } else {
            resume = false;
        }
        // cw is null when drawCross failed, so nothing is saved then. Otherwise the entry is
        // committed synchronously under "saved.game" plus the game id.
        if (cw != null) {
            SharedPreferences.Editor e = mPreferences.edit();
            e.putString("saved.game" + gameid, cw.getEntry());
            e.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // The grid is built only on the first start; later starts just redraw it, keeping cw and
        // the current entry.
        if (virgin) {
            drawCross();
            scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
        } else {
            reRender(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the 500 ms window in which onKeyUp ignores keys.
        resumedOn = System.currentTimeMillis();
        if (resume) {
            mediaPlayer.start();

            buttonPlayPause.setKeepScreenOn(true);
            primarySeekBarProgressUpdater();
        }
    }

    @Override
    public void onDestroy() {
        // Releases and nulls the player, and clears the static resume flag so a later instance
        // does not start playing by itself.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            resume = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            // In the solution view, back leaves that view and is consumed; a second back reaches
            // super and leaves the activity.
            if (showingFacit) {
                showingFacit = false;
                cw.setShowErrors(showingFacit);
                updateTitle();
                reRender(null);
                return true;
            }
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys in the first 500 ms after onResume are consumed with no effect.
        if (System.currentTimeMillis() - resumedOn < 500)
            return true; // ignore input
        switch (keyCode) {
        case KeyEvent.KEYCODE_ZOOM_IN: {
            cwr.zoomIn();
            reRender(null);

            return true;
        }
        case KeyEvent.KEYCODE_ZOOM_OUT: {
            cwr.zoomOut();
            reRender(null);
            // Zooming out shrinks the bitmap, so the old scroll may lie past the new limits. Zoom
            // in only widens them, so it needs no clamp.
            scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);

            return true;
        }
        case KeyEvent.KEYCODE_MENU: {
            // Not consumed, so the system can still open the options menu.
            return false;
        }
        default: {
            Word previous = null;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                previous = cw.toggleDirection();
                reRender(previous);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Arrow keys closer than 50 ms to the previous one are dropped, but lastKey still
                // moves. Presses at 0, 30 and 60 ms act only on the first, since each later one is
                // 30 ms after the one before.
                if (System.currentTimeMillis() - lastKey > 50) {
                    previous = cw.moveDown();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (System.currentTimeMillis() - lastKey > 50) {
                    previous = cw.moveUp();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (System.currentTimeMillis() - lastKey > 50) {
                    previous = cw.moveLeft();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (System.currentTimeMillis() - lastKey > 50) {
                    previous = cw.moveRight();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            case KeyEvent.KEYCODE_SPACE:
                // Space and delete use a longer 150 ms gap; space toggles direction like the
                // center key.
                if (System.currentTimeMillis() - lastKey > 150) {
                    previous = cw.toggleDirection();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            case KeyEvent.KEYCODE_DEL: // backspace
                if (System.currentTimeMillis() - lastKey > 150) {
                    previous = cw.deleteLetter();
                    reRender(previous);
                }
                lastKey = System.currentTimeMillis();
                break;
            default: {
                // A soft-key code such as 97 casts to 'a' and upper-cases to 'A'. A hardware
                // KEYCODE_A is 29, which is no letter, so the event's display label is used
                // instead.
                char c = Character.toUpperCase((char) keyCode);
                if (PERMITTED.indexOf(c) == -1) {
                    c = Character.toUpperCase(event.getDisplayLabel());
                }
                if (PERMITTED.indexOf(c) != -1) {
                    // In the solution view letters are refused with a toast; the break still leads
                    // to return true, so the key is consumed.
                    if(showingFacit) { Toast.makeText(this, "Du kan inte skriva i facit", Toast.LENGTH_SHORT).show();
                    	break; }
                    // previous is the word that was current before the letter; reRender receives
                    // it.
                    previous = cw.playLetter(c);
                    reRender(previous);
                    // The completion toast shows at most once, only for active puzzles and not on
                    // solution views.
                    if (neverCompleted && cw.isCompleted() && active) {
                        Toast.makeText(this,
                                "Nu kan du skicka in om du vill.\nTryck på menyknappen.",
                                Toast.LENGTH_SHORT).show();
                        neverCompleted = false;
                    }
                } else {
                    // let the system handle all other keys
                    return super.onKeyUp(keyCode, event);
                }
            }
            }
            return true;
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        {
            // A solution view gets the check item in place of submit; submit appears only for
            // active puzzles. Share and the two info items are always added.
            if (getIntent().hasExtra("facit")) {
                MenuItem facit = menu.add(0, OPTION_SOLUTION, 0, "Rätta");
                ZapApp.compat.prepActionMenu(facit);
            } else if (active) {
                MenuItem submit = menu.add(0, OPTION_SUBMIT, 0, "Skicka");
                ZapApp.compat.prepActionMenu(submit);
            }

            MenuItem share = menu.add(0, OPTION_SHARE, 0, "Dela...");
            share.setIcon(R.drawable.share_btn);
            ZapApp.compat.prepActionMenu(share);
            menu.add(0, InfoActivity.NODE_INFO, 0, "Instruktioner");
            menu.add(0, InfoActivity.NODE_LINK, 0, "Länkar");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @TargetApi(11)
    private void checkSubmitBtnEnabled() {
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enables submit only when cw reports the grid complete. On API 11 and up, the title is
        // also recolored: white when enabled, the disabledMenuItem color when not.
        MenuItem mi = menu.findItem(OPTION_SUBMIT);
        if (mi != null) {
            boolean completed = cw.isCompleted();
            mi.setEnabled(completed);
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
                if (completed) {
                    // white text
                    SpannableString spanString = new SpannableString(
                            mi.getTitle());
                    spanString.setSpan(new ForegroundColorSpan(
                            Color.WHITE), 0, spanString.length(), 0);
                    mi.setTitle(spanString);

                } else {
                    // grey text
                    SpannableString spanString = new SpannableString(
                            mi.getTitle());
                    spanString
                            .setSpan(
                                    new ForegroundColorSpan(
                                            getApplicationContext()
                                                    .getResources()
                                                    .getColor(
                                                            R.color.disabledMenuItem)),
                                    0, spanString.length(), 0);
                    mi.setTitle(spanString);
                }
            }
        }
        return true;
    }

    // Falls back to onOptionsItemSelected when the super call throws
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retval = false;
        try {
            // try to invoke menu by calling supermethod
            retval = super.onMenuItemSelected(featureId, item);
        } catch (Exception e) {
            retval = onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            retval = true;
            break;
        default:
            switch (item.getItemId()) {
            // The info and link items open InfoActivity with their id as the filter. Only the home
            // case sets retval to true.
            case InfoActivity.NODE_INFO:
            case InfoActivity.NODE_LINK: {
                Intent i = new Intent(this, InfoActivity.class);
                i.putExtra("filter", item.getItemId());
                startActivity(i);
                break;
            }

            case OPTION_SUBMIT:
                // Turns on verbose analytics logging and sends a submit event. It then opens
                // SubmitActivity with the current entry, game id and puretime.
                GoogleAnalytics.getInstance(this).getLogger()
                        .setLogLevel(Logger.LogLevel.VERBOSE);

                Tracker tracker = GoogleAnalytics
                        .getInstance(this)
                        .getTracker(
                                getString(R.string.ga_trackingId));
                tracker.send(MapBuilder.createEvent(
                                getString(R.string.eventCategory),
                                "skicka1_kryssplan",
                                puretime,
                                null).build());

                Intent i = new Intent(this, SubmitActivity.class);
                i.putExtra("entry", cw.getEntry());
                i.putExtra("id", getIntent().getStringExtra("id"));
                i.putExtra("puretime", getIntent().getStringExtra("puretime"));
                startActivity(i);
                break;
            case OPTION_SOLUTION:
                // Toggles the solution view; back in onKeyDown also turns it off.
                showingFacit = !showingFacit;
                cw.setShowErrors(showingFacit);
                updateTitle();
                reRender(null);
                break;
            case OPTION_SHARE:
                // Shares a plain-text subject built from the "time" extra plus a fixed link,
                // through the filtered chooser below.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "Melodikrysset " + getIntent().getStringExtra("time"));
                intent.putExtra(Intent.EXTRA_TEXT,
                        "http://sverigesradio.se/sida/artikel.aspx?programid=2078&artikel=723047");
                startActivity(generateCustomChooserIntent(intent));
                break;
            default:
                break;
            }
        }
        return retval;
    }

    /**
     * Only share targets whose lower-case label is in includedApps, or whose package is in
     * includedPackages, end up in the list. The last one becomes the chooser's main intent and the
     * rest are initial intents. If nothing matches, or nothing handles the type, a plain chooser
     * for the prototype is returned.
     */
    private Intent generateCustomChooserIntent(Intent prototype) {
        String[] includedApps = new String[] { "facebook", "twitter", "gmail" };
        String[] includedPackages = new String[] { "com.android.mms",
                "com.android.email" };
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent target;
        HashMap<String, String> info;
        // The query uses a bare intent with only the action and type, so matching depends on those
        // alone.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
                dummy, 0);
        Intent chooserIntent;
        final String title = "Dela...";
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // Entries without activity info are skipped.
                if (resolveInfo.activityInfo == null)
                    continue;
                // Labels are lower-cased before comparison, so any casing matches; package names
                // are lower-cased before the exact match.
                String simpleName = String.valueOf(resolveInfo.activityInfo
                        .loadLabel(getPackageManager()));
                String packageName = resolveInfo.activityInfo.packageName
                        .toLowerCase();
                if (Arrays.asList(includedApps).contains(
                        simpleName.toLowerCase())
                        || Arrays.asList(includedPackages).contains(
                                packageName)) {
                    info = new HashMap<String, String>();
                    info.put("packageName",
                            resolveInfo.activityInfo.packageName);
                    info.put("className", resolveInfo.activityInfo.name);
                    info.put("simpleName", simpleName);
                    intentMetaInfo.add(info);
                }
            }
            if (!intentMetaInfo.isEmpty()) {
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each target is a clone of the prototype pinned to one package and activity,
                    // so it keeps the subject and text extras.
                    target = (Intent) prototype.clone();
                    target.setPackage(metaInfo.get("packageName"));
                    target.setClassName(metaInfo.get("packageName"),
                            metaInfo.get("className"));
                    targetedShareIntents.add(target);
                }
                // With three matches, the third becomes the chooser's main intent and the first
                // two become initial intents; with one match the initial list is empty.
                chooserIntent = Intent.createChooser(
                        targetedShareIntents
                                .remove(targetedShareIntents.size() - 1), title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[] {}));
                return chooserIntent;
            }
        }
        // Reached when no activity handles the type or none passes the filter.
        chooserIntent = Intent.createChooser(prototype, title);
        return chooserIntent;
    }
}
