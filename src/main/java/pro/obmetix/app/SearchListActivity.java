/*
 * Lets the user pick or type a search word for a chat room and hands it back as the activity
 * result. onCreate checks the extras, fills a filterable list with the room's recommended words,
 * prefills the editor with the previous word and slides the search bar in. Typing filters the
 * list. The keyboard's Done action, a tapped word and the close icon each set stringToSend and
 * call sendRequest. sendRequest finishes with RESULT_OK and the word, or goes back when the word
 * is empty, blank or unchanged.
 */
package pro.obmetix.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.util.ArrayList;

import pro.obmetix.app.adapters.FilterableStringAdapter;
import pro.obmetix.app.interfaces.AbstractListActivy;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.views.CustomEditText;

/**
 * This activity does not return anything, but it can set the result to {@link android.app.Activity#RESULT_OK} with extra
 */
public class SearchListActivity extends AbstractListActivy {

    private ImageView closeImageView;
    /**
     * Word passed in through SEARCH_WORD_PARAM; sendRequest treats resubmitting it as no change.
     */
    private String oldSearchString;
    /**
     * Intent keys: an int room id and a boolean private-chat flag on input, and the search word
     * both on input and in the returned result.
     */
    public static final String ROOM_ID_PARAM = "id";
    public static final String SEARCH_WORD_PARAM = "searchWord";
    public static final String IS_PM_CHAT = "isPM";

    /**
     * Backing list handed to the adapter; item clicks read it by the clicked position.
     */
    private ArrayList<String> searchWords;
    private LinearLayout searchBarLayout;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Bundle exBundle = getIntent().getExtras();
        // With no extras the activity finishes without setting a result, which Android reports as
        // RESULT_CANCELED.
        if ( exBundle == null ){
            finish();
        } else {
            ChatDataBranch sourceRoom = MainApplication.getRoomIfIsId(exBundle.getInt(ROOM_ID_PARAM));
            // A resolvable room is required unless the chat is flagged as private; a private chat
            // continues with no suggestions.
            if ( sourceRoom == null && ! exBundle.getBoolean(IS_PM_CHAT, false)){
                setResult(RESULT_CANCELED);
                finish();
            } else {
                setContentView(R.layout.activity_choose);
                searchWords = new ArrayList<String>();
                setListAdapter(new FilterableStringAdapter(getApplicationContext(),
                            R.layout.register_list_single_line_item,
                            searchWords));

                // Only a resolved room contributes recommended words; otherwise the list stays
                // empty.
                if ( sourceRoom != null) {
                    searchWords.addAll(sourceRoom.getRoom().getRecomendedSearchWords());
                }
                searchBarLayout = (LinearLayout) findViewById(R.id.searchBarLayout);
                searchEditor = (CustomEditText) findViewById(R.id.Activity_Chose_EditText);
                oldSearchString = getIntent().getExtras().getString(SEARCH_WORD_PARAM);
                searchEditor.append(oldSearchString);

                searchEditor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_search_icn, 0, 0, 0);
                searchEditor.setHint(StringManager.getInstance().getStringByResID(R.string.searchByMessages));

                // Done copies the editor text and submits it. Returning false leaves the editor's
                // default handling in place.
                searchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            stringToSend = searchEditor.getText().toString();
                            sendRequest();
                        }
                        return false;
                    }
                });
                // The animation starts before the text watcher is attached, so the prefilled text
                // above is not filtered by the watcher; onAnimationEnd filters it instead.
                showSearchLayout();
                searchEditor.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        filter(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // DO NOTHING
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });
                closeImageView = (ImageView) findViewById(R.id.Activity_Chose_Close);
                closeImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A null word makes sendRequest go back, so the close icon exits without
                        // returning a word.
                        stringToSend = null;
                        sendRequest();
                    }

                });
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                        stringToSend = searchWords.get(position);

                        sendRequest();
                    }

                });
            }
        }
    }

    private void showSearchLayout(){
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                searchBarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the bar has arrived, the list is filtered by the current text, the editor
                // is focused and the soft keyboard is forced open.
                filter(searchEditor.getText());
                searchEditor.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditor, InputMethodManager.SHOW_FORCED);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "size " + size.y));
        // Slides the bar's y from minus half the display height to 0. For example, on a
        // 1920-pixel-tall display it starts at -960 and accelerates to 0 over 700 ms.
        ValueAnimator moveInAnim = ObjectAnimator.ofFloat(searchBarLayout, "y", -size.y/2, 0);
        moveInAnim.setDuration(700L);

        moveInAnim.setInterpolator(new AccelerateInterpolator());
        set.play(moveInAnim);
        set.start();
    }

    /**
     * Android's Filter.filter runs asynchronously, so the list updates after this call returns.
     */
    protected void filter(CharSequence s) {
        ((FilterableStringAdapter) getListAdapter()).getFilter().filter(s);
    }

    @Override
    protected void sendRequest() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden in both branches before the activity leaves.
        imm.hideSoftInputFromWindow(searchEditor.getWindowToken(), 0);
        // Null, empty, whitespace-only or unchanged input returns through back with no result.
        // Note that oldSearchString is the receiver of equals.
        if ( StringUtils.isNullOrEmpty(stringToSend) || StringUtils.isBlank(stringToSend) || oldSearchString.equals(stringToSend) ) {
            onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra(SEARCH_WORD_PARAM, stringToSend);
            // Only a new, non-blank word is returned, under the same key it arrived with.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
