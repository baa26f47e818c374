/*
 * Shows the market screen: a list of posts filtered by category, paged by a "more" footer, with
 * category buttons and a write button. initViews restores the saved category, falls back to "all"
 * if it is unknown, wires the listeners and loads the first page. Each load passes the adapter's
 * items, category, pageSize and nextOffset to a MarketLoadTask, and loadListener refreshes the
 * list, advances nextOffset and sets the header and footer. Every category change, and every
 * return from writing a post, resets nextOffset to 0 before loading, so the list restarts at the
 * top.
 */
package kr.co.lanvivia.zultalks.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map.Entry;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.market.adapter.MarketAdapter;
import kr.co.lanvivia.zultalks.market.task.MarketLoadTask;

/*
 * 
 * 장터 메인화면
 *
 */
public class MarketActivity extends ExitConfirmActivity {
	/**
	 * Points at the activity itself, so the anonymous listeners can use it where `this` would mean
	 * the listener.
	 */
	private Context context = this;
	private UserSession prefs;
	private ListView listView;
	private MarketAdapter adapter;
	private TextView headerView;
	private Button footerButton;
	private Button allCategoryButton;
	private HashMap<String, Button> categoryButtons;
	private String category = "";
	/**
	 * This is overwritten with AppConfig.marketPageSize in initViews before the first load.
	 */
	private int pageSize = 100;
	/**
	 * Offset of the next page to request. It is 0 for a first page and is read back from the
	 * adapter after each successful load.
	 */
	private int nextOffset = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		this.setContentView(R.layout.activity_market);
		this.initViews();
	}
	
	private void initViews(){
		this.prefs = UserSession.getInstance(this.context);
		this.category = this.prefs.getMarketCategory();
		
		// 카테고리 버튼 - 전체
		this.allCategoryButton = (Button) this.findViewById(R.id.category_all_btn);
		this.allCategoryButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Both fields are set before loadItems because the task reads them at call time.
				// selectCategory then saves the choice and highlights it.
				category = "all";
				nextOffset = 0;
				loadItems();
				selectCategory(category, true);
			}
		});
		
		// 카테고리 버튼 - 옵션
		this.categoryButtons = new HashMap<String, Button>();
		this.categoryButtons.put("mobile", (Button)this.findViewById(R.id.category_mobile_btn));
		this.categoryButtons.put("computer", (Button)this.findViewById(R.id.category_computer_btn));
		this.categoryButtons.put("elecron", (Button)this.findViewById(R.id.category_electron_btn));
		this.categoryButtons.put("luxury", (Button)this.findViewById(R.id.category_luxury_btn));
		this.categoryButtons.put("fashion", (Button)this.findViewById(R.id.category_fashion_btn));
		this.categoryButtons.put("coupon", (Button)this.findViewById(R.id.category_coupon_btn));
		this.categoryButtons.put("living", (Button)this.findViewById(R.id.category_living_btn));
		this.categoryButtons.put("beauty", (Button)this.findViewById(R.id.category_beauty_btn));
		this.categoryButtons.put("book", (Button)this.findViewById(R.id.category_book_btn));
		this.categoryButtons.put("game", (Button)this.findViewById(R.id.category_game_btn));
		this.categoryButtons.put("etc", (Button)this.findViewById(R.id.category_etc_btn));
		
		// The key is captured as final so each listener keeps its own code. The same key is what
		// gets saved to prefs and compared in selectCategory.
		for(final Entry<String,Button> entry : this.categoryButtons.entrySet()){
			final String k = entry.getKey();
			entry.getValue().setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					category = k;
					nextOffset = 0;
					loadItems();
					selectCategory(category, true);
				}
			});
		}
		// 저장된 카테고리가 비정상이면 전체로 처리
		if(!this.category.equals("all")){
			// This runs after the map is filled and before the first load. A saved value that is
			// not a key, such as "car", becomes "all" but is not saved here.
			if(!this.categoryButtons.containsKey(this.category)){
				this.category = "all";
			}
		}
		
		// 등록 버튼
		((Button)this.findViewById(R.id.write_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MarketWriteActivity.class);
				intent.putExtra("category", category);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
		
		// 새로고침 헤더 설정
		LinearLayout header = (LinearLayout)View.inflate(this, R.layout.list_header, null);
		this.headerView = (TextView)header.findViewById(R.id.header_tv);
		this.headerView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The header also serves as the retry control shown after a failure. It reloads
				// with nextOffset unchanged.
				loadItems();
			}
		});
		
		// 더보기 푸터 설정
		LinearLayout footer = (LinearLayout)View.inflate(this, R.layout.list_footer, null);
		this.footerButton = (Button)footer.findViewById(R.id.footer_btn);
		this.footerButton .setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Requests the page at the nextOffset set by the last successful load.
				loadItems();
			}
		});
		
		// 리스트뷰 설정
		this.listView = (ListView)this.findViewById(R.id.marketListView);
		this.listView.addHeaderView(header);
		this.listView.addFooterView(footer);
		
		// The adapter's item collection is handed to every task it loads.
		this.adapter = new MarketAdapter(context, null);
		this.listView.setAdapter(this.adapter);
		
		this.pageSize = AppConfig.marketPageSize;
		this.nextOffset = 0;
		this.loadItems();
		// save is false because the category came from prefs or from the fallback, so only the
		// highlight is needed.
		this.selectCategory(this.category, false);
	}
	
	private void loadItems(){
		// A new task is created for each request. It receives the current category, pageSize and
		// nextOffset, and the adapter's own item collection.
		new MarketLoadTask(context, this.adapter.getItems(), this.category, this.pageSize, this.nextOffset, this.loadListener).execute(new Void[]{null, null, null});
	}
	
	/**
	 * With "all" no map key matches, so every option button is drawn unselected.
	 */
	public void selectCategory(String code, Boolean save){
		// 선택 카테고리 저장
		if(save){
			this.prefs.setMarketCategory(code);
		}
		
		// 전체 버튼 색상 처리
		if(code.equals("all")){
			this.allCategoryButton.setTextColor(this.getResources().getColor(android.R.color.white));
			this.allCategoryButton.setBackgroundResource(R.drawable.market_category_left_on);
		}else{
			this.allCategoryButton.setTextColor(this.getResources().getColor(android.R.color.black));
			this.allCategoryButton.setBackgroundResource(R.drawable.market_category_left_off);
		}
		// Padding is set again after setBackgroundResource, because a background drawable that
		// carries padding replaces the view's padding.
		int paddingTB = ActivityHelper.dpToPx(this.context, 16);
		int paddingLR = ActivityHelper.dpToPx(this.context, 12);
		this.allCategoryButton.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		
		// 옵션 카테고리 색상 처리
		for(Entry<String,Button> entry : this.categoryButtons.entrySet()){
			String k = entry.getKey();
			Button b = entry.getValue();
			if(k.equals(code)){
				b.setTextColor(this.getResources().getColor(android.R.color.white));
				b.setBackgroundColor(this.getResources().getColor(R.color.lightOrange));
			}else{
				b.setTextColor(this.getResources().getColor(android.R.color.black));
				b.setBackgroundColor(this.getResources().getColor(android.R.color.white));
			}
		}
	}
	
	ResultCallback<MarketLoadTask> loadListener = new ResultCallback<MarketLoadTask>() {
		@Override
		public void onResult(MarketLoadTask task) {
			if (task.isSuccess()) {
				// 리스트 갱신
				adapter.notifyDataSetChanged();

				// nextOffset still holds this request's offset because it is updated only below,
				// so 0 means a first page. That page jumps to the top.
				if(nextOffset == 0){
					// 목록 최상단으로 강제 이동
					listView.setSelection(0);
					listView.smoothScrollToPosition(0);
				}
				
			    // offset 업데이트
				nextOffset = adapter.getNextOffset();
				
				// 결과에 따른 UI 설정
				if ( adapter.getCount() == 0) {
					headerView.setVisibility(View.VISIBLE);
					headerView.setText("게시물이 존재하지 않습니다.");
				} else {
					headerView.setVisibility(View.GONE);
				}
				
				// 더 불러올 것이 없으면 적용
				if(task.getResultCount() < pageSize){
					footerButton.setVisibility(View.GONE);
				}else{
					footerButton.setVisibility(View.VISIBLE);
				}
			} else {
				// On failure nextOffset and the footer are left as they were, so tapping the
				// header retries the same page.
				headerView.setVisibility(View.VISIBLE);
				headerView.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 등록 후 처리
		if(resultCode == RESULT_OK){
			if(requestCode == 0){
				
				// 카테고리 선택
				if(data.hasExtra("category") && !this.category.equals("all")){
					this.category = data.getStringExtra("category");
				}else{
					this.category = "all";
				}
				
				// The list restarts from the first page, and the resulting category is saved.
				this.nextOffset = 0;
				this.loadItems();
				this.selectCategory(this.category, true);
			}
		}
	}
}
