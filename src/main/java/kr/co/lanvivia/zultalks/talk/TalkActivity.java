/*
 * Shows the talk board: a list with a tappable header for notices and retry, a footer button for
 * the next page, a write button and long-press reporting. loadTalks starts a ListTalkTask on the
 * adapter's own talk list, and loadListener then refreshes the list, header and footer. lastIdx is
 * the state they share: 0 for the first page, or the last shown talk id for later pages. Returning
 * from a successful write resets it and reloads from the top.
 */
package kr.co.lanvivia.zultalks.talk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.talk.adapter.TalkAdapter;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import kr.co.lanvivia.zultalks.talk.post.ListTalkTask;
import kr.co.lanvivia.zultalks.talk.post.ReportTalkTask;

/*
 * 
 * 토크 메인화면
 *
 */
public class TalkActivity extends ExitConfirmActivity {
	private Context context = this;
	private ListView listView;
	private TalkAdapter adapter;
	private TextView headerView;
	private Button footerButton;
	/**
	 * This is only a starting value; initViews replaces it with AppConfig.talkPageSize before the
	 * first load.
	 */
	private int pageSize = 100;
	/** 0 loads the first page; otherwise the page after this talk id. */
	private int lastIdx = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		this.setContentView(R.layout.activity_talk);
		this.initViews();
	}

	private void initViews() {
		// 등록 버튼
		((Button)this.findViewById(R.id.write_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(context, TalkWriteActivity.class), 0);
			}
		});

		// 새로고침 헤더 설정
		LinearLayout header = (LinearLayout)View.inflate(this, R.layout.list_header, null);
		this.headerView = (TextView)header.findViewById(R.id.header_tv);
		this.headerView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// This reloads with the current lastIdx, so after an empty first page it asks for
				// the first page again.
				loadTalks();
			}
		});

		// 더보기 푸터 설정
		LinearLayout footer = (LinearLayout)View.inflate(this, R.layout.list_footer, null);
		this.footerButton = (Button)footer.findViewById(R.id.footer_btn);
		this.footerButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The next page starts after the last talk the adapter holds, and lastIdx keeps
				// this id until a write resets it.
				lastIdx = adapter.getLastTalkId();
				loadTalks();
			}
		});

		// 리스트뷰 설정
		this.listView = (ListView)this.findViewById(R.id.talkListView);
		this.listView.addHeaderView(header);
		this.listView.addFooterView(footer);

		this.adapter = new TalkAdapter(context, null);
		this.listView.setAdapter(this.adapter);

		// 다른 회원의 토크를 길게 누르면 신고
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer rows are not Talk objects, so the instanceof check keeps them,
				// and the user's own talks, out of reporting; returning false lets the long press
				// pass on.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Talk && !((Talk) item).userId.equals(UserSession.getInstance(context).getUserId())) {
					report((Talk) item);
					return true;
				}
				return false;
			}
		});

		this.pageSize = AppConfig.talkPageSize;
		// loadListener is an instance field set before onCreate runs, so it is ready for this
		// first load even though it is declared further down.
		this.loadTalks();
	}

	private void loadTalks() {
		new ListTalkTask(context, this.adapter.getTalks(), "all", this.pageSize, this.lastIdx, this.loadListener).execute(new Void[]{null, null, null});
	}

	private void report(final Talk talk) {
		final EditText reasonEdit = new EditText(context);
		reasonEdit.setHint("신고 사유");
		new AlertDialog.Builder(context)
				.setTitle("토크 신고")
				.setView(reasonEdit)
				.setPositiveButton("신고", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The talk's id and content go with the typed reason, and the null
						// callback means this screen does not react to the result.
						new ReportTalkTask(context, talk.id, talk.content, reasonEdit.getText().toString(), null).execute(new Void[]{null, null, null});
					}
				})
				.setNegativeButton("취소", null)
				.show();
	}

	ResultCallback<ListTalkTask> loadListener = new ResultCallback<ListTalkTask>() {
		@Override
		public void onResult(ListTalkTask task) {
			if (task.isLoaded()) {
				// 리스트 갱신
				adapter.notifyDataSetChanged();

				// Only a first-page load jumps to the top; after a footer load the list keeps its
				// current position.
				if(lastIdx == 0){
					// 목록 최상단으로 강제 이동
					listView.setSelection(0);
					listView.smoothScrollToPosition(0);
				}

				// 결과에 따른 UI 설정
				if (adapter.getCount() == 0) {
					headerView.setVisibility(View.VISIBLE);
					headerView.setText("게시물이 존재하지 않습니다.");
				} else {
					headerView.setVisibility(View.GONE);
				}

				// 더 불러올 것이 없으면 적용
				if(task.getCount() < pageSize){
					footerButton.setVisibility(View.GONE);
				}else{
					footerButton.setVisibility(View.VISIBLE);
				}
			} else {
				// The header retries the same page: lastIdx is still the one this request used.
				headerView.setVisibility(View.VISIBLE);
				headerView.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 등록 후 처리
		if(resultCode == RESULT_OK && requestCode == 0){
			this.lastIdx = 0;
			this.loadTalks();
		}
	}
}
