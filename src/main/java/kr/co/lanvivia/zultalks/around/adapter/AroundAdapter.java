/*
 * Binds nearby-user entries from an AroundItemList to list rows, reusing row views through a
 * ViewHolder stored in each row's tag. The constructor reads the signed-in user's nickname, id and
 * a "///"-joined info string from UserSession once. Rows use these to mark the user's own entry
 * and to pass sender details to ChargeDialog. Each getView call resets per-row state (photo
 * visibility, click handlers, pending image loads) before filling the row, because a recycled row
 * still carries the previous item's settings. getView calls equals on listType, so setListType
 * must be called before rows are drawn.
 */
package kr.co.lanvivia.zultalks.around.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.around.model.AroundItem;
import kr.co.lanvivia.zultalks.around.model.AroundItemList;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.DateFormatter;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;

public class AroundAdapter extends BaseAdapter {

    private Context context;
    private AroundItemList items;
    private LayoutInflater inflater;
    private String listType;
    /**
     * Shared loader singleton; init fetches it again before checking whether it has been
     * configured.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shows the empty drawable while loading, for an empty URI and on failure, and caches in
     * memory and on disk; power-of-two downsampling keeps thumbnail bitmaps small.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .delayBeforeLoading(0)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    // USER
    private String userName;
    private String userId;
    private String userInfo;

    /**
     * A null list is replaced by an empty one in init, so getCount returns 0 rather than failing.
     */
    public AroundAdapter(Context context, AroundItemList items) {
        this.context = context;
        this.items = items;
        init();
    }

    private void init() {
        if (items == null) {
            items = new AroundItemList();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // The loader must be configured before displayImage can be used, so it is configured here
        // on first use.
        if (imageLoader.isInited() == false) {
            ActivityHelper.initImageLoader(context);
        }

        // 유저 정보
        UserSession userSession = UserSession.getInstance(context);
        userName = userSession.getNickname();
        userId = userSession.getUserId();
        // Same layout as acceptorInfo in getView, e.g. id "u1", nickname "Kim", gender "여", age 25
        // gives "u1///Kim///여///25".
        userInfo = userId + "///" + userSession.getNickname() + "///" + userSession.getGender() + "///" + userSession.getAge();
    }

    public AroundItem getAroundItem(int position) {
        return items.get(position);
    }

    public AroundItemList getItems() {
        return items;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAroundItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflate and look up child views only when there is no recycled row; otherwise reuse the
        // holder kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_around, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photo_iv);
            viewHolder.checkView = (TextView) convertView.findViewById(R.id.photo_check_tv);
            viewHolder.profileView = (TextView) convertView.findViewById(R.id.profile_tv);
            viewHolder.introView = (TextView) convertView.findViewById(R.id.intro_tv);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.distance_tv);
            viewHolder.actionButton = (Button) convertView.findViewById(R.id.action_btn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AroundItem item = getAroundItem(position);

        viewHolder.photoView.setVisibility(View.VISIBLE);
        viewHolder.checkView.setVisibility(View.GONE);
        // Only the exact value "남" gets the male avatar and blue name; every other gender value
        // gets the female avatar and pink.
        if (item.gender.equals("남")) {
            viewHolder.photoView.setImageResource(R.drawable.avatar_m);
            viewHolder.profileView.setTextColor(Color.parseColor("#6699FF"));
        } else {
            viewHolder.photoView.setImageResource(R.drawable.avatar_f);
            viewHolder.profileView.setTextColor(Color.parseColor("#FF66FF"));
        }

        // A recycled ImageView may still have a load running for the previous item; cancelling it
        // keeps that old photo from landing on this row.
        if (imageLoader.getLoadingUriForView(viewHolder.photoView) != null) {
            imageLoader.cancelDisplayTask(viewHolder.photoView);
        }
        // Clear any click left by a previous item; a listener is added again only once a photo has
        // loaded.
        viewHolder.photoView.setOnClickListener(null);
        viewHolder.photoView.setClickable(false);
        // With photoYn "Y" and photoConfirmYn "Y" the thumbnail is loaded; with "Y" but
        // unconfirmed the photo is hidden and the check text shown; otherwise the avatar stays.
        if (item.photoYn.equals("Y")) {
            if (item.photoConfirmYn.equals("Y")) {
                ProfileImageUrl profileImageUrl = new ProfileImageUrl();
                profileImageUrl.build(item.userId, item.photoName);
                final String url = profileImageUrl.url;
                // The list requests the thumbnail variant by appending a type parameter, while the
                // full url is what the viewer receives.
                imageLoader.displayImage(url + "&type=thumbNail", viewHolder.photoView, displayOptions, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // The row photo becomes clickable only after a successful load, so a
                        // failed image keeps the placeholder and opens nothing.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 사진 크게보기
                                Intent intent = new Intent(context, PhotoActivity.class);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }
                        });
                    }
                });
            } else {
                viewHolder.photoView.setVisibility(View.GONE);
                viewHolder.checkView.setVisibility(View.VISIBLE);
            }
        }
        // For nickname "Kim", gender "남" and age 30 this gives "Kim (남30세)".
        viewHolder.profileView.setText(String.format("%s (%s%s세)", item.nickname, item.gender, ActivityHelper.getAge(item.birth)));
        viewHolder.introView.setText(item.intro);
        // For the recentF and recentM list types, the last access time is added on a new line as
        // relative time followed by "접속".
        if (listType.equals("recentF") || listType.equals("recentM")) {
            viewHolder.introView.setText(viewHolder.introView.getText() + "\n" + new DateFormatter(item.lastAccess).toRelativeTime() + " 접속");
        }
        viewHolder.distanceView.setText(ActivityHelper.getDistance(item.latitude, item.longitude) + "km");
        // The user's own entry shows "나" with the off background and no action; every other entry
        // gets a message button.
        if (item.userId.equals(userId)) {
            viewHolder.actionButton.setText("나");
            viewHolder.actionButton.setBackgroundResource(R.drawable.btn_bg_off);
            viewHolder.actionButton.setOnClickListener(null);
        } else {
            viewHolder.actionButton.setText("쪽지\n쓰기");
            viewHolder.actionButton.setBackgroundResource(R.drawable.btn_bg_x);
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local name shadows the field, so the sender's name is passed explicitly
                    // as AroundAdapter.this.userName.
                    String userName = String.format("%s (%s%s세)", item.nickname, item.gender, ActivityHelper.getAge(item.birth));
                    // Uses the same "///" layout as userInfo, with the distance added as a fifth
                    // field.
                    String acceptorInfo = item.userId + "///" + item.nickname + "///" + item.gender + "///" + ActivityHelper.getAge(item.birth) + "///" + ActivityHelper.getDistance(item.latitude, item.longitude);
                    ChargeDialog.show(context, userName, "Around", AroundAdapter.this.userName, userInfo, acceptorInfo);
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        ImageView photoView;
        TextView checkView;
        TextView profileView;
        TextView introView;
        TextView distanceView;
        Button actionButton;
    }

}
