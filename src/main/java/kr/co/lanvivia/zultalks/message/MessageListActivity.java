/*
 * Shows the user's conversation list, read from the local chatList table, and keeps it current
 * while the screen is visible. onCreate builds the views, wires the buttons, attaches a
 * MessageListAdapter and opens a writable database, then sets ready. From onResume until onPause,
 * pollHandler fetches new messages through ChatManager every 3 seconds and calls refreshList.
 * refreshList queries chatList, optionally limited to friends, merges the rows into the adapter's
 * items by target id and shows or hides the empty-state header. The three buttons change data
 * through ChatManager or change the friendsOnly filter, then refresh the same way, and tapping a
 * row opens MessageActivity with the target's details packed into one string.
 */
package kr.co.lanvivia.zultalks.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.MemoDbHelper;
import kr.co.lanvivia.zultalks.message.adapter.MessageListAdapter;
import kr.co.lanvivia.zultalks.message.model.MessageListItem;

public class MessageListActivity extends ExitConfirmActivity {

    private Context context = this;
    private UserSession session = UserSession.getInstance(context);

    /**
     * Set when the launching intent carries a "GCM" extra; it makes the title bar with the close
     * icon visible and makes Back finish the activity directly.
     */
    private boolean fromGcm = false;

    /**
     * Becomes true only at the end of initViews, after the adapter and database exist, so a poll
     * tick never reaches refreshList before they are set up.
     */
    private boolean ready = false;
    /**
     * Selects the query in refreshList and the empty-list text; flipped by friendToggleButton.
     */
    private boolean friendsOnly = false;

    private LinearLayout titleLayout;
    private ImageView closeImage;
    private Button deleteAllButton;
    private Button confirmAllButton;
    private Button friendToggleButton;

    private TextView headerText;

    private ListView listView;
    private MessageListAdapter adapter;

    private MemoDbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Self-rescheduling poll: each message triggers a fetch and a refresh, then queues the next
     * message 3000 ms later. After onResume sends the first one, the list refreshes at about 0 s,
     * 3 s, 6 s and so on until onPause removes the pending message.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ready == true) {
                // A new ChatManager is built on every tick with the session's current crypt key.
                ChatManager chatManager = new ChatManager(context, session.getCryptKey());
                chatManager.receiveMessages(session.getUserId());
                refreshList();
            }
            // Queued even when ready is false, so the loop only stops through removeMessages(0) in
            // onPause.
            pollHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityHelper.init(this);
        setContentView(R.layout.activity_message_list);

        initViews();
    }

    private void initViews() {
        if (getIntent().hasExtra("GCM")) {
            fromGcm = true;
        }

        titleLayout = (LinearLayout) findViewById(R.id.title_ll);
        closeImage = (ImageView) findViewById(R.id.close_iv);
        deleteAllButton = (Button) findViewById(R.id.delete_all_btn);
        confirmAllButton = (Button) findViewById(R.id.confirm_all_btn);
        friendToggleButton = (Button) findViewById(R.id.friend_toggle_btn);

        listView = (ListView) findViewById(R.id.message_list_lv);

        // Only a launch from a GCM intent reveals the title bar; otherwise it keeps the visibility
        // set in the layout.
        if (fromGcm) {
            titleLayout.setVisibility(View.VISIBLE);
        }

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens a confirmation dialog; only its positive button calls deleteNonFriendChats for the
        // current user and then re-reads the list. The negative button just closes the dialog.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = View.inflate(context, R.layout.popup_alert, null);
                ((TextView) v.findViewById(R.id.popup_title)).setText("모두삭제");
                ((TextView) v.findViewById(R.id.popup_content)).setText("모든 쪽지를 삭제하시겠습니까?\n쪽지를 삭제하면 상대방에게도 삭제됩니다.");
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setView(v)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ChatManager chatManager = new ChatManager(context, session.getCryptKey());
                                chatManager.deleteNonFriendChats(session.getUserId());
                                refreshList();
                            }
                        })
                        .setNegativeButton("취소", null)
                        .create();
                // The inflated view gets a parent only once the dialog is shown, so show() must
                // run before that parent's padding is cleared on the next line.
                dialog.show();
                ((View) v.getParent()).setPadding(0, 0, 0, 0);
            }
        });
        confirmAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = View.inflate(context, R.layout.popup_alert, null);
                ((TextView) v.findViewById(R.id.popup_title)).setText("모두읽음");
                ((TextView) v.findViewById(R.id.popup_content)).setText("모든 쪽지를 읽음처리 하시겠습니까?");
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setView(v)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ChatManager chatManager = new ChatManager(context, session.getCryptKey());
                                // After every chat is marked read, refreshList re-reads
                                // unConfirmCnt so the unread badges and highlighted backgrounds
                                // disappear.
                                chatManager.markAllRead();
                                refreshList();
                            }
                        })
                        .setNegativeButton("취소", null)
                        .create();
                dialog.show();
                ((View) v.getParent()).setPadding(0, 0, 0, 0);
            }
        });
        friendToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the filter; the text color #FF6600 marks it on and #6E6E6E marks
                // it off. The list is then re-queried with the new filter.
                friendsOnly = !friendsOnly;
                if (friendsOnly) {
                    friendToggleButton.setTextColor(Color.parseColor("#FF6600"));
                } else {
                    friendToggleButton.setTextColor(Color.parseColor("#6E6E6E"));
                }
                refreshList();
            }
        });

        // The header holds the empty-state text and is added before setAdapter, which older
        // Android releases require for header views.
        LinearLayout header = (LinearLayout) View.inflate(this, R.layout.list_header, null);
        headerText = (TextView) header.findViewById(R.id.header_tv);
        listView.addHeaderView(header);

        // Passing null makes the adapter create its own empty MessageItemList, which refreshList
        // then fills.
        adapter = new MessageListAdapter(context, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View target, int position, long id) {
                try {
                    // ListView positions count the header as row 0, and getItemAtPosition maps
                    // through the header offset. A tap on the header yields no MessageListItem, so
                    // the exception that follows is caught and printed below.
                    MessageListItem item = (MessageListItem) listView.getItemAtPosition(position);
                    // Fields are joined with "///". For example, target "u1", nickname "nick", sex
                    // "M", an age of 25 from getAge and distance "3km" give
                    // "u1///nick///M///25///3km".
                    String targetInfo = item.targetId + "///"
                            + item.nickname + "///"
                            + item.sex + "///"
                            + ActivityHelper.getAge(item.birthYear) + "///"
                            + item.distance;

                    Intent i = new Intent(context, MessageActivity.class);
                    i.putExtra("targetInfo", targetInfo);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dbHelper = new MemoDbHelper(context);
        // The connection stays open for the activity's lifetime and is closed in onDestroy.
        database = dbHelper.getWritableDatabase();

        ready = true;
    }

    /**
     * Rebuilds the adapter's contents from the database. It updates existing item objects in place
     * rather than replacing them, so profile details the adapter already fetched survive each
     * 3-second poll.
     */
    private void refreshList() {
        Cursor cursor;
        if (friendsOnly) {
            // The friends-only query keeps chatList rows whose targetid appears in the friend
            // table with type 'friend'. It uses the same ordering: most unread first, then newest.
            cursor = database.rawQuery("select * from chatList where targetid in (select targetid from friend where type='friend') order by unConfirmCnt desc, regDate desc", null);
        } else {
            cursor = database.query("chatList", null, null, null, null, null, "unConfirmCnt desc, regDate desc");
        }
        // Collects every target id returned, in query order, for the list update after the loop.
        ArrayList<String> targetIds = new ArrayList<String>();

        String targetId, nickname, sex, distance, msg, regDate;
        int birthYear, unConfirmCount;

        // On an empty result moveToFirst fails and rowNum is 0, so the loop body never runs.
        int rowNum = cursor.getCount();

        cursor.moveToFirst();
        for (int i = 0; i < rowNum; i++) {

            targetId = cursor.getString(cursor.getColumnIndex("targetid"));
            nickname = cursor.getString(cursor.getColumnIndex("targetNickname"));
            sex = cursor.getString(cursor.getColumnIndex("targetSex"));
            birthYear = cursor.getInt(cursor.getColumnIndex("targetBirthYear"));
            distance = cursor.getString(cursor.getColumnIndex("distance"));
            unConfirmCount = cursor.getInt(cursor.getColumnIndex("unConfirmCnt"));
            msg = cursor.getString(cursor.getColumnIndex("msg"));
            regDate = cursor.getString(cursor.getColumnIndex("regDate"));

            targetIds.add(targetId);

            // Looks up an existing item by target id; -1 means this conversation is new to the
            // list and a fresh item is created and appended.
            int index = adapter.getItems().indexOfTarget(targetId);
            MessageListItem item;
            if (index != -1) {
                item = adapter.getItems().get(index);
            } else {
                item = new MessageListItem();
            }

            item.targetId = targetId;
            item.nickname = nickname;
            item.sex = sex;
            item.birthYear = birthYear;
            item.distance = distance;
            item.unConfirmCount = unConfirmCount;
            item.msg = msg;
            item.regDate = regDate;

            if (index == -1) {
                adapter.getItems().add(item);
            }

            cursor.moveToNext();
        }

        cursor.close();

        // Hands the ids seen in this query to the item list before the redraw.
        adapter.getItems().replaceTargetIds(targetIds);
        // This also persists the item list through the adapter's override.
        adapter.notifyDataSetChanged();

        // With no rows, the header shows one of two texts depending on friendsOnly; otherwise it
        // is hidden.
        if (adapter.getCount() == 0) {
            headerText.setVisibility(View.VISIBLE);
            if (friendsOnly) {
                headerText.setText("아직 친구가 없습니다.\n\n친구로 등록한 사람의 쪽지는\n쪽지 전체 삭제시에 삭제되지 않습니다.");
            } else {
                headerText.setText("다른 사람과 주고 받은 쪽지가 없습니다.\n\n채팅, 토크, 주변 메뉴에서 쪽지를 보내면\n쪽지 친구가 생깁니다.");
            }
        } else {
            headerText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first poll runs immediately instead of waiting 3 seconds.
        pollHandler.sendEmptyMessage(0);
        session.setMode(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the queued tick, so polling and database reads stop while the activity is not in
        // front.
        pollHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is closed before its helper.
        database.close();
        dbHelper.close();
    }

    @Override
    public void onBackPressed() {
        // When launched from GCM, Back finishes directly and skips the superclass handling.
        if (fromGcm) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
