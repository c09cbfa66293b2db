/*
 * Shows a floating card over the current screen for text handed to this activity through the
 * process-text intent, and asks a remote assistant about that text. onCreate reads and trims the
 * selection, finishes at once if it is empty, builds every view in code and then starts the SMART
 * mode. startProcessing restyles the mode chips and checks for a stored login token. It then
 * builds a prompt for the chosen mode and hands the token, session, cookie and prompt to a
 * BackgroundTask on a single-thread executor. The views, the answer string and the cancelled flag
 * are fields shared between this class and the listener and task objects it creates, which receive
 * this activity.
 */
package com.galratro.app;

import common.IoUtils;

import R.ActionClickListener;
import R.AiMode;
import R.BackgroundTask;
import R.DialogClickListener;

import kotlin.Pair;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import base.LifecycleHook;

import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessTextActivity extends LifecycleHook {

    public TextView answerTextView;

    public ProgressBar loadingBar;

    public Button copyButton;

    public LinkedHashMap<AiMode, TextView> modeButtons;

    /**
     * Holds one worker thread, so a task submitted by a later mode switch waits behind any task
     * still running from an earlier one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Shared cancellation flag. startProcessing sets it at every mode switch and clears it only
     * when a request is actually submitted. onDestroy sets it for good.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Holds the trimmed selection. It is never empty once onCreate gets past its early finish.
     */
    public String selectedText = "";

    /**
     * Reset to empty at each new request.
     */
    public String answer = "";

    /**
     * Converts density-independent pixels to pixels and truncates toward zero. For example, 18 dp
     * at density 2.75 gives 49.5, which becomes 49.
     */
    public final int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or a missing extra both fall back to an empty string, so the empty
        // check below covers all three cases.
        CharSequence processText = intent != null ? intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) : null;
        selectedText = StringsKt.trim(
                processText != null ? processText.toString() : ""
        ).toString();
        // Finishing before any view is built leaves modeButtons, loadingBar and the other view
        // fields null, so startProcessing must never run on this path.
        if (selectedText.length() == 0) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#66000000"));
        // The translucent root fills the screen and gets its own listener with code 0, separate
        // from the close button's code 1.
        root.setOnClickListener(new ActionClickListener(this, 0));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setPadding(dp(18f), dp(16f), dp(18f), dp(16f));
        // Making the card clickable lets it consume taps, so touches inside the card never reach
        // the root's listener.
        card.setClickable(true);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#F50B1224"));
        // Android reads the eight radii in x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. Here the top corners get 24 dp and the bottom corners 18 dp.
        cardBg.setCornerRadii(new float[]{dp(24f),dp(24f),dp(24f),dp(24f),dp(18f),dp(18f),dp(18f),dp(18f)});
        cardBg.setStroke(dp(1f), Color.parseColor("#6660A5FA"));
        card.setBackground(cardBg);
        card.setElevation(dp(16f));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_app_mark);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(30f), dp(30f)));
        TextView title = new TextView(this);
        title.setText("پرسش از Lumo Assistant");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // A zero width with weight 1 makes the title take all the space the icon and close button
        // leave.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(dp(10f));
        title.setLayoutParams(titleParams);
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setLayoutParams(new LinearLayout.LayoutParams(dp(32f), dp(32f)));
        close.setOnClickListener(new ActionClickListener(this, 1));
        header.addView(icon);
        header.addView(title);
        header.addView(close);
        card.addView(header);

        TextView selectedLabel = new TextView(this);
        selectedLabel.setText(selectedText);
        selectedLabel.setTextColor(Color.parseColor("#93C5FD"));
        selectedLabel.setTextSize(12f);
        selectedLabel.setMaxLines(2);
        selectedLabel.setEllipsize(TextUtils.TruncateAt.END);
        selectedLabel.setPadding(dp(10f), dp(8f), dp(10f), dp(8f));
        LinearLayout.LayoutParams selParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selParams.topMargin = dp(10f);
        selectedLabel.setLayoutParams(selParams);
        GradientDrawable selBg = new GradientDrawable();
        selBg.setColor(Color.parseColor("#242563EB"));
        selBg.setCornerRadius(dp(12f));
        selBg.setStroke(dp(1f), Color.parseColor("#3360A5FA"));
        selectedLabel.setBackground(selBg);
        card.addView(selectedLabel);

        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams modeRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeRowParams.topMargin = dp(10f);
        modeRow.setLayoutParams(modeRowParams);

        Pair[] entries = new Pair[]{
                new Pair(AiMode.SMART, "هوشمند"),
                new Pair(AiMode.TRANSLATE_FA, "ترجمه فارسی"),
                new Pair(AiMode.EXPLAIN, "توضیح ساده"),
                new Pair(AiMode.SUMMARIZE, "خلاصه‌سازی")
        };
        // A LinkedHashMap keeps the chips in the order of entries. Because the row inherits the
        // card's RTL direction, the first entry is drawn at the right edge. A repeated mode would
        // keep its first position but take the last label.
        LinkedHashMap<AiMode, String> modes = new LinkedHashMap<>(MapsKt.mapCapacity(4));
        for (Pair entry : entries) {
            modes.put((AiMode) entry.getFirst(), (String) entry.getSecond());
        }
        // This is the only map startProcessing walks to restyle the chips, so each mode offered
        // must be added here.
        modeButtons = new LinkedHashMap<>();
        for (Map.Entry<AiMode, String> mode : modes.entrySet()) {
            TextView chip = new TextView(this);
            chip.setText(mode.getValue());
            chip.setTextSize(11.5f);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(10f), dp(6f), dp(10f), dp(6f));
            // Zero width with equal weights gives the four chips equal widths, whatever their
            // label lengths.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMarginEnd(dp(5f));
            chip.setLayoutParams(params);
            // Each chip's listener carries its own AiMode key along with this activity and code 2.
            chip.setOnClickListener(new DialogClickListener(this, 2, mode.getKey()));
            modeButtons.put(mode.getKey(), chip);
            modeRow.addView(chip);
        }
        card.addView(modeRow);

        // A 4 dp horizontal bar in indeterminate mode. startProcessing only toggles its
        // visibility.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setIndeterminate(true);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4f));
        barParams.topMargin = dp(10f);
        loadingBar.setLayoutParams(barParams);
        card.addView(loadingBar);

        ScrollView scrollView = new ScrollView(this);
        // The fixed 190 dp height keeps the card size steady and lets long answers scroll inside
        // it.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190f));
        scrollParams.topMargin = dp(8f);
        scrollView.setLayoutParams(scrollParams);
        GradientDrawable answerBg = new GradientDrawable();
        answerBg.setColor(Color.parseColor("#14FFFFFF"));
        answerBg.setCornerRadius(dp(14f));
        answerBg.setStroke(dp(1f), Color.parseColor("#2494A3B8"));
        scrollView.setBackground(answerBg);
        scrollView.setPadding(dp(12f), dp(10f), dp(12f), dp(10f));

        answerTextView = new TextView(this);
        answerTextView.setText("در حال دریافت پاسخ از Lumo Assistant...");
        answerTextView.setTextColor(Color.parseColor("#F1F5F9"));
        answerTextView.setTextSize(13.5f);
        answerTextView.setLineSpacing(dp(4f), 1.0f);
        answerTextView.setTextIsSelectable(true);
        // A paragraph is laid out right to left if it holds any strong RTL character, so mixed
        // answers read correctly.
        answerTextView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        scrollView.addView(answerTextView);
        card.addView(scrollView);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(12f);
        actions.setLayoutParams(actionsParams);

        copyButton = new Button(this);
        copyButton.setText("کپی پاسخ");
        copyButton.setAllCaps(false);
        // Copying starts disabled. startProcessing disables it again at every new request and on
        // the missing-token path.
        copyButton.setEnabled(false);
        copyButton.setTextSize(12.5f);
        copyButton.setTextColor(Color.parseColor("#E2E8F0"));
        GradientDrawable copyBg = new GradientDrawable();
        copyBg.setColor(Color.parseColor("#24FFFFFF"));
        copyBg.setCornerRadius(dp(12f));
        copyBg.setStroke(dp(1f), Color.parseColor("#3894A3B8"));
        copyButton.setBackground(copyBg);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, dp(42f), 1f);
        copyParams.setMarginEnd(dp(8f));
        copyButton.setLayoutParams(copyParams);
        copyButton.setOnClickListener(new ActionClickListener(this, 2));

        Button openApp = new Button(this);
        openApp.setText("ادامه در چت اپ");
        openApp.setAllCaps(false);
        openApp.setTextSize(12.5f);
        openApp.setTextColor(Color.WHITE);
        GradientDrawable openBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#2563EB"), Color.parseColor("#7C3AED")}
        );
        openBg.setCornerRadius(dp(12f));
        openApp.setBackground(openBg);
        // Weights 1 and 1.2 split the row's free width. For example, 220 px of free width gives
        // 100 px to copy and 120 px to this button.
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0, dp(42f), 1.2f);
        openApp.setLayoutParams(openParams);
        openApp.setOnClickListener(new ActionClickListener(this, 3));

        actions.addView(copyButton);
        actions.addView(openApp);
        card.addView(actions);

        // Gravity.BOTTOM pins the card to the bottom of the full-screen root, with side and bottom
        // margins.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        cardParams.leftMargin = dp(12f);
        cardParams.rightMargin = dp(12f);
        cardParams.bottomMargin = dp(16f);
        root.addView(card, cardParams);
        setContentView(root);

        // The first request always uses SMART. Other modes come from chip taps.
        startProcessing(AiMode.SMART);
    }

    @Override
    public final void onDestroy() {
        // The flag is set before the executor is shut down, so anything checking it sees the
        // cancellation even if it ignores the interrupt.
        cancelled.set(true);
        // shutdownNow interrupts the running task and drops any queued task.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void startProcessing(AiMode mode) {
        // Highlights only the chip whose key matches mode and resets every other chip, so exactly
        // one chip looks active.
        for (Map.Entry<AiMode, TextView> entry : modeButtons.entrySet()) {
            boolean active = entry.getKey() == mode;
            entry.getValue().setTextColor(Color.parseColor(active ? "#FFFFFF" : "#CBD5E1"));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor(active ? "#2563EB" : "#1AFFFFFF"));
            bg.setCornerRadius(dp(10f));
            bg.setStroke(dp(1f), Color.parseColor(active ? "#93C5FD" : "#2694A3B8"));
            entry.getValue().setBackground(bg);
        }
        // Marks any earlier request as cancelled before deciding whether a new one can start. If
        // the token turns out blank, the flag stays set.
        cancelled.set(true);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
        String storedToken = prefs.getString("auth_token", "");
        // Tolerates a null stored value. A token made only of spaces is trimmed to empty and then
        // rejected as blank.
        String token = StringsKt.trim(storedToken == null ? "" : storedToken).toString();
        // With no token, the bar is hidden and a login hint is shown, and no task is submitted.
        if (StringsKt.isBlank(token)) {
            loadingBar.setVisibility(View.GONE);
            answerTextView.setText("برای استفاده از پاسخ سریع، ابتدا یک‌بار وارد حساب کاربری خود در اپ Lumo Assistant شوید (روی «ادامه در چت اپ» بزنید).");
            copyButton.setEnabled(false);
            return;
        }

        // A fresh flag for this request only, passed to the task alongside the shared one.
        AtomicBoolean localCancel = new AtomicBoolean(false);
        // Cleared only now that a request is sure to be sent.
        cancelled.set(false);
        answer = "";
        copyButton.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        answerTextView.setText("در حال پردازش...");

        // The selection is trimmed and cut to at most 4000 characters before it goes into the prompt.
        String text = StringsKt.take(StringsKt.trim(selectedText).toString(), 4000);
        String prompt;
        // Each mode prepends its own fixed instruction to the same trimmed text. An AiMode value
        // not handled here throws NoWhenBranchMatchedException.
        switch (mode) {
            case SMART: {
                // Counts characters in the Arabic-script Unicode block, U+0600 up to but not
                // including U+0700.
                int persianCount = 0;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    if ('\u0600' <= ch && ch < '\u0700') {
                        persianCount++;
                    }
                }
                // Counts ASCII letters only, so accented Latin letters count toward neither total.
                // For example, "Hello world" gives 10 Latin and 0 others, which passes both tests
                // below. "Hi" fails the minimum of six. Twenty Latin letters with ten
                // Arabic-script characters fail, because 20 is not greater than 20.
                int latinCount = 0;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')) {
                        latinCount++;
                    }
                }
                // Mostly Latin text is treated as English and translated; anything else gets a general answer.
                prompt = latinCount > persianCount * 2 && latinCount >= 6
                        ? "\u0645\u062a\u0646 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u0632\u06cc\u0631 \u0631\u0627 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u0631\u0648\u0627\u0646 \u062a\u0631\u062c\u0645\u0647 \u06a9\u0646 \u0648 \u0627\u06af\u0631 \u0627\u0635\u0637\u0644\u0627\u062d \u062a\u062e\u0635\u0635\u06cc \u062f\u0627\u0631\u062f \u062f\u0631 \u06cc\u06a9 \u062e\u0637 \u06a9\u0648\u062a\u0627\u0647 \u062a\u0648\u0636\u06cc\u062d \u0628\u062f\u0647:\n\n"
                                .concat(text)
                        : "\u0628\u0647 \u0645\u062a\u0646 \u0632\u06cc\u0631 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u062f\u0642\u06cc\u0642\u060c \u06a9\u0648\u062a\u0627\u0647 \u0648 \u06a9\u0627\u0631\u0628\u0631\u062f\u06cc \u067e\u0627\u0633\u062e \u0628\u062f\u0647 \u06cc\u0627 \u0622\u0646 \u0631\u0627 \u062a\u0648\u0636\u06cc\u062d \u0628\u062f\u0647:\n\n"
                                .concat(text);
                break;
            }
            case TRANSLATE_FA:
                prompt = "\u0645\u062a\u0646 \u0632\u06cc\u0631 \u0631\u0627 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u0631\u0648\u0627\u0646\u060c \u062f\u0642\u06cc\u0642 \u0648 \u0637\u0628\u06cc\u0639\u06cc \u062a\u0631\u062c\u0645\u0647 \u06a9\u0646 (\u0641\u0642\u0637 \u062a\u0631\u062c\u0645\u0647 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633):\n\n"
                        .concat(text);
                break;
            case EXPLAIN:
                prompt = "\u0645\u062a\u0646 \u0632\u06cc\u0631 \u0631\u0627 \u062e\u06cc\u0644\u06cc \u0633\u0627\u062f\u0647\u060c \u0634\u0641\u0627\u0641 \u0648 \u062e\u0644\u0627\u0635\u0647 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u062a\u0648\u0636\u06cc\u062d \u0628\u062f\u0647:\n\n"
                        .concat(text);
                break;
            case SUMMARIZE:
                prompt = "\u0645\u062a\u0646 \u0632\u06cc\u0631 \u0631\u0627 \u062f\u0631 \u0686\u0646\u062f \u0646\u06a9\u062a\u0647 \u06a9\u0644\u06cc\u062f\u06cc \u0648 \u06a9\u0648\u062a\u0627\u0647 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u062e\u0644\u0627\u0635\u0647 \u06a9\u0646:\n\n"
                        .concat(text);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // Both the session and the cookie are read on the calling thread before the task is
        // queued.
        String sessionId = IoUtils.readSession(this);
        String cookie = null;
        // The lookup is tried with and then without a trailing slash. Any exception is swallowed
        // and leaves cookie null, which is passed on as is.
        try {
            cookie = CookieManager.getInstance().getCookie("https://chat-service.example/");
            if (cookie == null) {
                cookie = CookieManager.getInstance().getCookie("https://chat-service.example");
            }
        } catch (Exception ignored) {
        }
        // The task gets this activity and both cancellation flags along with the request data. The
        // trailing 1 is a code passed to the BackgroundTask constructor.
        executor.execute(new BackgroundTask(token, sessionId, cookie, prompt, this, localCancel, 1));
    }
}
