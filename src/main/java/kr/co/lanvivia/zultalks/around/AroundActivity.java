/*
 * Shows a paged list in one of four categories, chosen by buttons, with a header text view for
 * empty, error and location messages and a footer button for loading more. Category buttons, the
 * header and the footer all call loadList, which starts an AroundListTask with the current
 * category and offset. The task works on the adapter's own item list and reports back through
 * loadCallback, which advances offset and updates the header and footer. The category, the offset
 * and the adapter's item list are state shared by these paths, and initViews must run before any
 * load because it creates the views the callback touches.
 */
package kr.co.lanvivia.zultalks.around;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.around.adapter.AroundAdapter;
import kr.co.lanvivia.zultalks.around.task.AroundListTask;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;

public class AroundActivity extends ExitConfirmActivity {
    private Context appContext = this;
    private UserSession prefs = UserSession.getInstance(appContext);
    private HashMap<String, Button> categoryButtons;
    private TextView emptyView;
    private Button moreButton;
    private ListView listView;
    private AroundAdapter aroundadapter;
    private String category       = "";
    private int pageSize          = 100;
    private int offset            = 0;
    /**
     * The callback adds no items itself; it only refreshes the adapter and advances offset by the
     * loaded count, so the next load continues after the rows already shown.
     */
    ResultCallback<AroundListTask> loadCallback = new ResultCallback<AroundListTask>() {
        @Override
        public void onResult(AroundListTask result) {
            if (result.isLoaded()) {
                aroundadapter.notifyDataSetChanged();
                // The offset is checked before it is advanced, so a zero here means this result
                // began a fresh list and the view returns to the top.
                if (offset == 0) {
                    listView.setSelection(0);
                    listView.smoothScrollToPosition(0);
                }
                offset = offset + result.getLoadedCount();
                if (aroundadapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("목록이 존재하지 않습니다.");
                }
                else {
                    emptyView.setVisibility(View.GONE);
                }
                moreButton.setVisibility(View.VISIBLE);
                // A page shorter than pageSize is taken as the last one; with pageSize 100, loads
                // of 100 and then 40 leave offset at 140 and hide the button.
                if (result.getLoadedCount() < pageSize) {
                    moreButton.setVisibility(View.GONE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the header shows a retry message, and tapping the header calls
                // loadList again with the unchanged offset.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
            }
        }
    };

    private void initViews() {
        // Restores the category from the session; updateCategoryStyles writes it back on every
        // change.
        category = prefs.getLastCategory();
        categoryButtons = new HashMap<String, Button>();
        categoryButtons.put("nearF", (Button)findViewById(R.id.category_near_f));
        categoryButtons.put("nearM", (Button)findViewById(R.id.category_near_m));
        categoryButtons.put("recentF", (Button)findViewById(R.id.category_recent_f));
        categoryButtons.put("recentM", (Button)findViewById(R.id.category_recent_m));
        for (HashMap.Entry<String, Button> entry : categoryButtons.entrySet()) {
            // A final copy of the key is needed so each anonymous listener captures its own
            // button's category.
            final String buttonKey = entry.getKey();
            Button button = entry.getValue();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    category = buttonKey;
                    updateCategoryStyles();
                    // Resetting offset makes the next load start from the first row of the new
                    // category.
                    offset = 0;
                    loadList();
                }
            });
        }

        // List header
        LinearLayout header = (LinearLayout) View.inflate(AroundActivity.this, R.layout.list_header, null);
        // This header view serves as the empty, error and location notice, and doubles as a retry
        // trigger.
        emptyView = (TextView)header.findViewById(R.id.header_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadList();
            }
        });
        // List footer
        LinearLayout footer = (LinearLayout) View.inflate(AroundActivity.this, R.layout.list_footer, null);
        moreButton = (Button)footer.findViewById(R.id.footer_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the next page using the offset kept by the callback.
                loadList();
            }
        });
        listView = (ListView)findViewById(R.id.around_lv);
        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(header);
        listView.addFooterView(footer);

        aroundadapter = new AroundAdapter(appContext, null);
        listView.setAdapter(aroundadapter);
        offset = 0;
        updateCategoryStyles();
        loadList();
    }

    private void loadList() {
        // Non-positive coordinates are treated as no location, and the list is cleared so rows
        // from an earlier load are not left on screen.
        if (AppConfig.latitude <= 0.0 || AppConfig.longitude <= 0.0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("\n단말기에서 위치정보를 받아오지 못하였습니다.\n\n단말기 설정에서 위치정보 사용을 허용하신 후에 이용하여 주십시오.\n");

            aroundadapter.getItems().clear();
            aroundadapter.notifyDataSetChanged();
        } else {
            aroundadapter.setListType(category);
            new AroundListTask(appContext, aroundadapter.getItems(), category, offset, loadCallback)
                    .execute(new Void[]{null, null, null});
            return;
        }
    }

    /**
     * Highlights the selected category button and greys the others, and also persists the
     * selection.
     */
    public void updateCategoryStyles() {
        prefs.saveCategory(category);
        for (HashMap.Entry<String, Button> entry : categoryButtons.entrySet()) {
            String key = entry.getKey();
            Button button = entry.getValue();
            if (key.equals(category)) {
                button.setTextColor(Color.parseColor("#FF6600"));
                button.setTypeface(null, Typeface.BOLD);
            } else {
                button.setTextColor(Color.parseColor("#6E6E6E"));
                button.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        // initViews must follow setContentView because it looks up views from this layout.
        setContentView(R.layout.activity_around);

        initViews();
    }

}
