package hk.dalveren.inputmethod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.UserDictionary;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import hk.dalveren.inputmethod.stubs.UserDictionaryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for DalveRen under Robolectric: builds the service as the platform does,
 * starts input on an EditText and presses keys by touching them on the keyboard view.
 */
public class Host {
    public final DalveRen ime;
    public final EditText field;
    public final Activity activity;
    public EditorInfo editorInfo;

    /** Input type by name (text, multiline, password, email, uri, number, phone, datetime) or number. */
    public static int inputType(String name) {
        switch (name) {
        case "text": return InputType.TYPE_CLASS_TEXT;
        case "multiline": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        case "password": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        case "uri": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        case "number": return InputType.TYPE_CLASS_NUMBER;
        case "phone": return InputType.TYPE_CLASS_PHONE;
        case "datetime": return InputType.TYPE_CLASS_DATETIME;
        // Any other name is read as a number; "0x" hex works too. Text that is neither throws
        // NumberFormatException.
        default: return Integer.decode(name);
        }
    }

    /** Sets exactly these key=value preferences; true and false as booleans, other values as strings. */
    public static void setPrefs(String... prefs) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        for (String pref : prefs) {
            int eq = pref.indexOf('=');
            if (eq < 0)
                continue;
            String key = pref.substring(0, eq), value = pref.substring(eq + 1);
            if (value.equals("true") || value.equals("false"))
                editor.putBoolean(key, Boolean.parseBoolean(value));
            else
                editor.putString(key, value);
        }
        // commit writes synchronously, so the service reads these values when it is created below.
        editor.commit();
    }

    public Host(int inputType, String... prefs) {
        this(inputType, 0, prefs);
    }

    public Host(int inputType, int imeOptions, String... prefs) {
        this(DalveRen.class, inputType, imeOptions, prefs);
    }

    public Host(Class<? extends DalveRen> service, int inputType, int imeOptions, String... prefs) {
        setPrefs(prefs);
        // The stub provider answers the user dictionary's authority, so word queries and inserts
        // resolve under Robolectric.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric
                .buildActivity(Activity.class).setup();
        activity = controller.get();
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        activity.setContentView(field);
        // The field is focused in a focused window, as it is when the platform starts input on it.
        field.requestFocus();
        controller.windowFocusChanged(true);
        ime = Robolectric.buildService(service).create().get();
        // The token must be in place before showWindow in startInput, which needs a window token
        // to show.
        giveWindowToken();
        ime.onInitializeInterface();
        startInput(field);
    }

    /**
     * The platform gives the input method's window a token when it binds the service; Robolectric
     * has no window manager that can, so the token goes straight to the soft input window.
     */
    private void giveWindowToken() {
        try {
            // These private platform members are reached by reflection. If their names change, the
            // test fails with an AssertionError.
            java.lang.reflect.Field window = android.inputmethodservice.InputMethodService.class
                    .getDeclaredField("mWindow");
            window.setAccessible(true);
            Object softInputWindow = window.get(ime);
            java.lang.reflect.Method setToken = softInputWindow.getClass()
                    .getDeclaredMethod("setToken", android.os.IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(softInputWindow, new android.os.Binder());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts input on a field, as the platform does when the field gets focus. */
    public void startInput(EditText target) {
        editorInfo = new EditorInfo();
        InputConnection ic = target.onCreateInputConnection(editorInfo);
        ime.onCreateInputMethodInterface().startInput(ic, editorInfo);
        // The views are made only on the first start. Later starts, such as after a change of
        // input type, reuse them.
        if (ime.getInputView() == null) {
            ime.setInputView(ime.onCreateInputView());
            ime.setCandidatesView(ime.onCreateCandidatesView());
        }
        // false means this is a fresh start, not a restart on the same field.
        ime.onStartInputView(editorInfo, false);
        ime.showWindow(true);
        idle();
    }

    public void idle() {
        // This moves the main looper's clock ahead 300 ms and runs whatever is posted or delayed
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Presses the keys of a text; {N} presses the key whose code is N. */
    public void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            int code = keys.charAt(i);
            if (code == '{') {
                // N may be negative. Setting i to the '}' lets the loop's increment step past it.
                // A missing '}' makes substring throw.
                int end = keys.indexOf('}', i);
                code = Integer.parseInt(keys.substring(i + 1, end));
                i = end;
            }
            press(code);
        }
    }

    /** Whether the keyboard shown has a key with that code. */
    public boolean hasKey(int code) {
        for (Keyboard.Key key : ime.getInputView().getKeyboard().getKeys()) {
            // Keys of zero width do not count as shown. Only the primary code is compared.
            if (key.codes[0] == code && key.width > 0)
                return true;
        }
        return false;
    }

    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : ime.getInputView().getKeyboard().getKeys()) {
            if (key.codes[0] == code && key.width > 0)
                return key;
        }
        throw new AssertionError("no key " + code + " on the keyboard shown");
    }

    /** Touches the centre of the key. */
    public void press(int code) {
        Keyboard.Key key = key(code);
        // The touch goes to the centre so it lands inside the key and not in a gap.
        touch(key.x + key.width / 2, key.y + key.height / 2, 0);
    }

    /** Holds the key down long enough for a long press. */
    public void longPress(int code) {
        Keyboard.Key key = key(code);
        // 1000 ms is held down, long enough for the keyboard view's long-press handling to fire
        // while the looper runs during the hold.
        touch(key.x + key.width / 2, key.y + key.height / 2, 1000);
    }

    /** A touch at (x, y), held for the given time. */
    public void touch(float x, float y, long holdMillis) {
        View view = ime.getInputView();
        // The up event reuses the down time, so the two events form one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public String text() {
        return field.getText().toString();
    }

    /** The field's text with any composing text in brackets. */
    public String marked() {
        Editable text = field.getText();
        int start = BaseInputConnection.getComposingSpanStart(text);
        int end = BaseInputConnection.getComposingSpanEnd(text);
        // With no composing span, the plain text is returned.
        if (start < 0 || end < 0)
            return text.toString();
        return text.subSequence(0, start) + "[" + text.subSequence(start, end) + "]"
                + text.subSequence(end, text.length());
    }

    private ViewGroup strip() {
        return (ViewGroup) ime.getCandidates().getView().findViewById(R.id.candidates);
    }

    public List<String> words() {
        List<String> words = new ArrayList<String>();
        ViewGroup strip = strip();
        for (int i = 0; i < strip.getChildCount(); i++) {
            words.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return words;
    }

    /** Touches a word on the candidate strip. */
    public void pick(String word) {
        ViewGroup strip = strip();
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(word)) {
                // performClick goes through the same listener a tap would.
                strip.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(word + " is not on the strip " + words());
    }
}
