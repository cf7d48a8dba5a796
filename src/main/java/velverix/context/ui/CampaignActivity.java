/*
 * Shows one campaign on its own screen and reports what the user chose. start packs the mode,
 * campaign id, payload text and images into an intent; onCreate unpacks them with fallbacks for
 * anything missing and builds the panel. The star and survey buttons send the answer through
 * CampaignResponseTask on a background executor and then close the screen. The static
 * UIEventsHandler.isCampaignVisible flag is set on create and resume and cleared on finish and
 * destroy, so other code can check whether a campaign is on screen.
 */
package velverix.context.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.core.constants.SdkEnums;
import velverix.ruleengine.sync.CampaignResponseTask;

/**
 * The campaign screen. Its views are built in code: an image, the payload's "title" and "text",
 * and a close button, in a white panel placed by the mode: "Mini" (and RATING, SURVEY) centred,
 * "Header" at the top, "Footer" at the bottom, "Fullscreen" filling the screen. RATING adds five
 * star buttons whose choice is reported (code 1000); SURVEY shows the payload's "questions"
 * ([{"qid": .., "q": ..}]) with an answer field each and reports the answers on submit (code 1001).
 * UIEventsHandler.isCampaignVisible is true while the screen shows.
 */
public class CampaignActivity extends Activity {
    /**
     * Intent extra keys shared by start and onCreate; changing one side alone would make onCreate
     * read nothing.
     */
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_CAMPAIGN_ID = "campaignId";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_IMAGE = "image";
    static final String EXTRA_SECOND_IMAGE = "secondImage";
    static final String EXTRA_GIF = "gif";

    /**
     * Read from the intent in onCreate and used later by the click listeners, so it is kept as a
     * field; "" when the intent has none.
     */
    private String campaignId = "";

    /**
     * Starts the campaign screen in a new task (the caller may hold only the application context).
     * mode is "Fullscreen", "Mini", "Header", "Footer", "RATING" or "SURVEY". Failures are
     * swallowed.
     */
    public static void start(Context context, String mode, String campaignId, String payload, Bitmap image,
                             Bitmap secondImage, byte[] gif) {
        try {
            Intent intent = new Intent(context, CampaignActivity.class);
            // Needed because the caller may pass a non-Activity context, which cannot start an
            // activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_MODE, mode);
            intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
            intent.putExtra(EXTRA_PAYLOAD, payload);
            // The bitmaps travel as Parcelable extras inside the intent itself.
            intent.putExtra(EXTRA_IMAGE, image);
            intent.putExtra(EXTRA_SECOND_IMAGE, secondImage);
            intent.putExtra(EXTRA_GIF, gif);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view is built, so the flag is already true while the layout is prepared.
        UIEventsHandler.isCampaignVisible = true;

        Intent intent = getIntent();
        String mode = intent.getStringExtra(EXTRA_MODE);
        // Null becomes "" so the equalsIgnoreCase checks below cannot throw; an empty mode falls
        // to the centred layout.
        if (mode == null)
            mode = "";
        campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID);
        if (campaignId == null)
            campaignId = "";
        // Starts as an empty object so optString below yields "" when the payload extra is missing
        // or not valid JSON.
        JSONObject payload = new JSONObject();
        try {
            payload = new JSONObject(intent.getStringExtra(EXTRA_PAYLOAD));
        } catch (Exception ex) {
        }
        Bitmap image = null;
        Bitmap secondImage = null;
        byte[] gif = null;
        try {
            // Extras that are missing or fail to unparcel leave these null, and addImage then
            // skips them.
            image = intent.getParcelableExtra(EXTRA_IMAGE);
            secondImage = intent.getParcelableExtra(EXTRA_SECOND_IMAGE);
            gif = intent.getByteArrayExtra(EXTRA_GIF);
        } catch (Exception ex) {
        }
        // A GIF is shown as its first frame only.
        if (gif != null) {
            // decodeByteArray returns null for bytes it cannot decode, and then the first image is
            // kept.
            Bitmap frame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
            if (frame != null)
                image = frame;
        }

        FrameLayout root = new FrameLayout(this);
        // ARGB colour with alpha 0x80, about half-transparent black, dimming the app behind the
        // panel.
        root.setBackgroundColor(0x80000000);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 this is 32.
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);

        // The second image goes under the first; both are skipped when null.
        addImage(content, image);
        addImage(content, secondImage);
        addText(content, payload.optString("title", ""), 20, true);
        addText(content, payload.optString("text", ""), 16, false);

        // The mode test ignores case, so "rating" or "Survey" work too; every other mode adds no
        // extra controls.
        if (mode.equalsIgnoreCase("RATING"))
            addStars(content);
        else if (mode.equalsIgnoreCase("SURVEY"))
            addSurvey(content, payload.optJSONArray("questions"));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, which clears the visibility flag.
                finish();
            }
        });
        content.addView(close);

        // The panel scrolls so that long surveys stay reachable.
        ScrollView panel = new ScrollView(this);
        panel.setBackgroundColor(Color.WHITE);
        // Lets the content stretch to the panel's full height when the panel fills the screen.
        panel.setFillViewport(true);
        panel.addView(content);

        FrameLayout.LayoutParams params;
        // Only "Fullscreen" fills both directions; every other mode sizes the panel height to its
        // content.
        if (mode.equalsIgnoreCase("Fullscreen")) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (mode.equalsIgnoreCase("Header")) {
                params.gravity = Gravity.TOP;
            } else if (mode.equalsIgnoreCase("Footer")) {
                params.gravity = Gravity.BOTTOM;
            } else {
                // Reached for "Mini", "RATING", "SURVEY", an empty mode and any unknown mode.
                params.gravity = Gravity.CENTER;
                params.setMargins(dp(24), dp(24), dp(24), dp(24));
            }
        }
        root.addView(panel, params);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is one static shared by every instance, so it is set again here in case another
        // instance's finish or onDestroy cleared it.
        UIEventsHandler.isCampaignVisible = true;
    }

    @Override
    public void finish() {
        // Cleared before super.finish so the flag is false by the time the screen starts closing.
        UIEventsHandler.isCampaignVisible = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Covers a destroy that did not go through finish, so the flag does not stay true.
        UIEventsHandler.isCampaignVisible = false;
        super.onDestroy();
    }

    private int dp(int value) {
        // Scales by screen density and truncates: at density 0.75, dp(3) gives 2.25 and returns 2.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void addImage(LinearLayout content, Bitmap bitmap) {
        if (bitmap == null)
            return;
        ImageView imageView = new ImageView(this);
        // Keeps the image's aspect ratio when its height wraps a full-width view.
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
        content.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addText(LinearLayout content, String text, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        // The int is taken as sp, the default unit of setTextSize, so text follows the user's font
        // scale.
        view.setTextSize(sizeSp);
        if (bold)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(view);
    }

    /**
     * Five buttons "1 ★" to "5 ★"; a tap reports the number of stars (code 1000) and closes.
     */
    private void addStars(LinearLayout content) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 1; i <= 5; i++) {
            // A final copy per pass, so each listener reports its own count from 1 to 5.
            final int stars = i;
            Button star = new Button(this);
            star.setText(stars + " \u2605");
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The rating goes as a string, e.g. "4"; any failure to start the task is
                        // dropped and the screen closes all the same.
                        new CampaignResponseTask(getApplicationContext(), campaignIds(),
                                SdkEnums.CampaignEvent.Type.CmpTypeRated, String.valueOf(stars))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ex) {
                    }
                    finish();
                }
            });
            // Width 0 with weight 1 gives the five buttons equal shares of the row.
            row.addView(star, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(row);
    }

    /**
     * One question text and answer field per entry of "questions"; submit reports
     * [{"campid": id, "response": [{"qid", "value", "extra": ""}, ...]}] (code 1001) and closes.
     */
    private void addSurvey(LinearLayout content, final JSONArray questions) {
        // Parallel lists: index i of qids belongs to the answer field at index i of answers.
        final List<Object> qids = new ArrayList<Object>();
        final List<EditText> answers = new ArrayList<EditText>();
        if (questions != null) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                // Entries that are not objects are skipped before anything is added, so both lists
                // stay the same length.
                if (question == null)
                    continue;
                addText(content, question.optString("q", ""), 16, false);
                EditText answer = new EditText(this);
                answer.setTextColor(Color.BLACK);
                content.addView(answer);
                // opt returns null for a question without "qid", and putting null into a
                // JSONObject drops the key, so that answer is sent without "qid".
                qids.add(question.opt("qid"));
                answers.add(answer);
            }
        }
        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray response = new JSONArray();
                    // One entry per answer field in question order; two questions give a
                    // "response" array of two objects.
                    for (int i = 0; i < answers.size(); i++) {
                        JSONObject answer = new JSONObject();
                        answer.put("qid", qids.get(i));
                        answer.put("value", answers.get(i).getText().toString());
                        answer.put("extra", "");
                        response.put(answer);
                    }
                    JSONObject entry = new JSONObject();
                    // One campaign entry holding every answer, wrapped in an array as the task's
                    // data.
                    entry.put("campid", campaignId);
                    entry.put("response", response);
                    JSONArray data = new JSONArray();
                    data.put(entry);
                    new CampaignResponseTask(getApplicationContext(), campaignIds(),
                            SdkEnums.CampaignEvent.Type.CmpTypeSurveyed, data)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                }
                // Closes whether or not the report could be built and started.
                finish();
            }
        });
        content.addView(submit);
    }

    /**
     * The task takes a list of ids; this screen always has exactly one.
     */
    private ArrayList<String> campaignIds() {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(campaignId);
        return ids;
    }
}
