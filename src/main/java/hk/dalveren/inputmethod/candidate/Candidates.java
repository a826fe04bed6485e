/*
 * Inflates the candidate layout, wires the arrows to page-scroll the strip, and fills the strip
 * with one TextView per word. Every setter clears the strip before adding. Touching a word calls
 * commitSelected. A Chinese pick also puts the character's reverse code at the front of the strip
 * and shows the candidates view. An invalid typed English word is added to the user dictionary and
 * a toast confirms it.
 */
package hk.dalveren.inputmethod.candidate;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hk.dalveren.inputmethod.DalveRen;
import hk.dalveren.inputmethod.R;
import hk.dalveren.inputmethod.ReverseDictionary2;
import hk.dalveren.inputmethod.Settings;

import java.util.List;

/**
 * The candidate strip: words to pick, with arrows that scroll it. Touching a word commits it; an
 * English typed word that the dictionaries lack is also added to the user dictionary. After a
 * Chinese character is picked, the strip shows its code in the reverse lookup method.
 */
public class Candidates {
    /**
     * Words other than marked ones and codes use this colour.
     */
    private static final int COLOR_WORD = Color.BLACK;
    /**
     * addWord uses this colour to decide bold text, so it must differ from the other two.
     */
    private static final int COLOR_MARKED = Color.rgb(0x00, 0x55, 0xCC);
    private static final int COLOR_CODE = Color.rgb(0x99, 0x33, 0x00);

    private final DalveRen mDalveRen;
    private final View mView;
    private final ViewGroup mStrip;
    /**
     * May be null, and then no reverse code is shown.
     */
    private ReverseDictionary2 mReverseDictionary;

    public Candidates(DalveRen dalveRen) {
        mDalveRen = dalveRen;
        mView = LayoutInflater.from(dalveRen).inflate(R.layout.candidates, null);
        mStrip = (ViewGroup) mView.findViewById(R.id.candidates);
        // Hiding the arrow containers with GONE also frees their room for the strip.
        int arrows = Settings.isShowCandidateListArrow() ? View.VISIBLE : View.GONE;
        mView.findViewById(R.id.candidate_left_parent).setVisibility(arrows);
        mView.findViewById(R.id.candidate_right_parent).setVisibility(arrows);
        // The strip's parent must be a HorizontalScrollView, or the cast fails.
        final HorizontalScrollView scroller = (HorizontalScrollView) mStrip.getParent();
        mView.findViewById(R.id.candidate_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroller.pageScroll(View.FOCUS_LEFT);
            }
        });
        mView.findViewById(R.id.candidate_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroller.pageScroll(View.FOCUS_RIGHT);
            }
        });
        updateReverseDictionary();
    }

    public View getView() {
        return mView;
    }

    public void updateReverseDictionary() {
        mReverseDictionary = ReverseDictionary2.getReverseDictionary(mDalveRen);
    }

    public void clearSuggestions() {
        mStrip.removeAllViews();
    }

    /**
     * Mode 1 lists the composer's candidates, mode 2 the words related to the text before the
     * cursor.
     */
    public void setSuggestionsChinese(List<String> words, int mode) {
        clearSuggestions();
        // Each word is added as a Chinese entry whatever the mode.
        for (String word : words) {
            addChineseWord(word);
        }
    }

    private void addChineseWord(final String word) {
        addWord(-1, word, COLOR_WORD, new View.OnClickListener() {
            public void onClick(View v) {
                mDalveRen.commitSelected(word);
                // Runs after the commit, so the code entry is added to whatever the strip holds
                // then.
                showReverseCode(word);
            }
        });
    }

    private void showReverseCode(String word) {
        String code = (mReverseDictionary == null) ? null : mReverseDictionary.get(word);
        if (code != null) {
            // Index 0 puts the code entry before the other views; a null listener leaves it
            // without a commit action on touch.
            addWord(0, word + " " + code, COLOR_CODE, null);
            mDalveRen.setCandidatesViewShown(true);
        }
    }

    /**
     * The typed word first, then the suggestions; the word that space would commit is marked.
     */
    public void setSuggestionsEnglish(String typedWord, List<String> words, boolean typedWordValid,
            boolean autoCorrect) {
        clearSuggestions();
        // The typed word is marked when space would commit it, that is with autocorrect off or
        // when the word is valid.
        if (typedWord != null)
            addTypedWord(typedWord, typedWordValid, !autoCorrect || typedWordValid);
        for (int i = 0; i < words.size(); i++) {
            final String word = words.get(i);
            // With autocorrect on, typing "teh" (invalid) with suggestions [the, ten] leaves "teh"
            // plain and marks "the" in bold.
            boolean marked = i == 0 && autoCorrect && !typedWordValid;
            addWord(-1, word, marked ? COLOR_MARKED : COLOR_WORD, new View.OnClickListener() {
                public void onClick(View v) {
                    mDalveRen.commitSelected(word);
                }
            });
        }
    }

    public void setCandidateSingleWordEnglish(String typedWord, boolean typedWordValid) {
        clearSuggestions();
        // A single typed word is never marked.
        if (typedWord != null)
            addTypedWord(typedWord, typedWordValid, false);
    }

    private void addTypedWord(final String typedWord, final boolean typedWordValid, boolean marked) {
        addWord(-1, typedWord, marked ? COLOR_MARKED : COLOR_WORD, new View.OnClickListener() {
            public void onClick(View v) {
                mDalveRen.commitSelected(typedWord);
                // Only a word the dictionaries lack is added, so a valid word gives no toast.
                if (!typedWordValid) {
                    mDalveRen.addWordToDictionary(typedWord);
                    Toast.makeText(mDalveRen, mDalveRen.getString(R.string.added_word, typedWord),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Puts a word on the strip at the given place, -1 for the end.
     */
    private void addWord(int index, String word, int color, View.OnClickListener listener) {
        TextView view = new TextView(mDalveRen);
        view.setText(word);
        view.setTextSize(18);
        view.setTextColor(color);
        if (color == COLOR_MARKED)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(12, 0, 12, 0);
        view.setGravity(android.view.Gravity.CENTER);
        view.setOnClickListener(listener);
        // An index of -1 appends. The text size is in sp and the padding in pixels.
        mStrip.addView(view, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
