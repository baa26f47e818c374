/*
 * Renders each conversation row of the message list from a MessageItemList, reusing row views
 * through ViewHolder. getView fills in the avatar, age label, unread badge, friend or blocked
 * label, formatted date and a one-line message preview. When an item's profile details are not
 * loaded yet, it starts a ProfileFetchTask whose success callback stores them on that same item
 * and calls notifyDataSetChanged, so a later getView can show the thumbnail. notifyDataSetChanged
 * is overridden to persist the list after every change, whether the activity or one of those
 * callbacks triggers it.
 */
package kr.co.lanvivia.zultalks.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.DateFormatter;
import kr.co.lanvivia.zultalks.data.FriendManager;
import kr.co.lanvivia.zultalks.message.model.MessageItemList;
import kr.co.lanvivia.zultalks.message.model.MessageListItem;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;
import kr.co.lanvivia.zultalks.profile.task.ProfileFetchTask;

public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared with the activity through getItems, which modifies it in place during refreshList.
     */
    private MessageItemList items;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Loading, empty and failed images all show the same placeholder. Results are cached in memory
     * and on disk and downsampled by powers of two.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .delayBeforeLoading(0)
            .cacheOnDisk(true).considerExifParams(true).build();

    public MessageListAdapter(Context context, MessageItemList items) {
        this.context = context;
        this.items = items;
        initialize();
    }

    private void initialize() {
        // A null list is replaced by an empty one, so getCount and getItems never see null.
        if (items == null) {
            items = new MessageItemList();
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // The loader is configured once per process; later adapters find it already initialized.
        if (!imageLoader.isInited())
            ActivityHelper.initImageLoader(context);
    }

    public MessageListItem getMessageItem(int position) {
        return items.get(position);
    }

    public MessageItemList getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessageItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; its looked-up children are
        // cached in a ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message_list, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.photo_iv);
            holder.photoCheck = (TextView) convertView.findViewById(R.id.photo_check_tv);
            holder.unConfirmCount = (TextView) convertView.findViewById(R.id.un_confirm_cnt_tv);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.msg_ll);
            holder.nickname = (TextView) convertView.findViewById(R.id.nickname_tv);
            holder.profile = (TextView) convertView.findViewById(R.id.profile_tv);
            holder.distance = (TextView) convertView.findViewById(R.id.distance_tv);
            holder.friend = (TextView) convertView.findViewById(R.id.friend_tv);
            holder.regDate = (TextView) convertView.findViewById(R.id.reg_date_tv);
            holder.content = (TextView) convertView.findViewById(R.id.content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MessageListItem item = getMessageItem(position);

        // Recycled rows may carry the hidden-photo state from another item, so the default
        // visibility is restored first.
        holder.photo.setVisibility(View.VISIBLE);
        holder.photoCheck.setVisibility(View.GONE);

        // "M" gives the male avatar and a blue nickname; every other value falls to the female
        // branch.
        if (item.sex.equals("M")) {
            holder.photo.setImageResource(R.drawable.avatar_m);
            holder.nickname.setTextColor(Color.parseColor("#6699FF"));
            holder.profile.setText(String.format("남%s" + "세", ActivityHelper.getAge(item.birthYear)));
        } else {
            holder.photo.setImageResource(R.drawable.avatar_f);
            holder.nickname.setTextColor(Color.parseColor("#FF66FF"));
            holder.profile.setText(String.format("여%s" + "세", ActivityHelper.getAge(item.birthYear)));
        }

        // Cancels an image still loading into this recycled view, so an earlier row's thumbnail
        // cannot land on this row.
        if (imageLoader.getLoadingUriForView(holder.photo) != null) {
            imageLoader.cancelDisplayTask(holder.photo);
        }
        // Clears any click listener left by a previous row, so only a freshly loaded thumbnail
        // becomes tappable.
        holder.photo.setOnClickListener(null);
        holder.photo.setClickable(false);

        // A thumbnail is shown only when details are loaded and both photoYn and photoFriendYn are
        // "Y". If photoFriendYn is not "Y", the photo is replaced by photoCheck; if photoYn is not
        // "Y", the gender avatar stays.
        if (item.detailLoaded) {
            if (item.photoYn.equals("Y")) {
                if (item.photoFriendYn.equals("Y")) {
                    ProfileImageUrl imageUrl = new ProfileImageUrl();
                    imageUrl.build(item.targetId, item.profileCode);
                    final String photoUrl = imageUrl.url;
                    // The list requests the URL with "&type=thumbNail" appended, while a tap
                    // passes the plain URL to PhotoActivity.
                    imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.photo, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(context, PhotoActivity.class);
                                    i.putExtra("url", photoUrl);
                                    context.startActivity(i);
                                }
                            });
                        }
                    });
                } else {
                    holder.photo.setVisibility(View.GONE);
                    holder.photoCheck.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Before details arrive, every getView call for this item starts a fetch. On success
            // the callback writes to the captured item object, which stays in the list because
            // refreshList updates items in place.
            new ProfileFetchTask(context, item.targetId, new ResultCallback<ProfileFetchTask>() {
                @Override
                public void onResult(ProfileFetchTask result) {
                    if (result.isSuccess()) {
                        item.detailLoaded = true;
                        item.photoYn = result.getPhotoYn();
                        item.photoFriendYn = result.getPhotoFriendYn();
                        item.profileCode = result.getProfileCode();

                        // Redraws the list so the branch above can pick up the fetched photo
                        // settings.
                        MessageListAdapter.this.notifyDataSetChanged();
                    }
                }
            }).execute();
        }

        // Zero unread hides the badge and uses the off background; any other count shows the
        // number, for example "3", on the on background.
        if (item.unConfirmCount == 0) {
            holder.unConfirmCount.setVisibility(View.GONE);
            holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_off);
        } else {
            holder.unConfirmCount.setVisibility(View.VISIBLE);
            holder.unConfirmCount.setText(Integer.toString(item.unConfirmCount));
            holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_on);
        }

        holder.nickname.setText(item.nickname);
        holder.distance.setText(item.distance);
        // Blocked is checked first, so a target that is both blocked and a friend shows only the
        // blocked label.
        if (FriendManager.isBlocked(item.targetId)) {
            holder.friend.setVisibility(View.VISIBLE);
            holder.friend.setTextColor(Color.parseColor("#FF0000"));
            holder.friend.setText("※차단");
        } else if (FriendManager.isFriend(item.targetId)) {
            holder.friend.setVisibility(View.VISIBLE);
            holder.friend.setTextColor(Color.parseColor("#FF6600"));
            holder.friend.setText("♥친구");
        } else {
            holder.friend.setVisibility(View.GONE);
        }
        DateFormatter dateFormatter = new DateFormatter();
        dateFormatter.setDate(item.regDate);
        String regDate = dateFormatter.format();

        holder.regDate.setText(regDate);
        // Line breaks become spaces so the preview stays on one line, for example "hi\nthere"
        // becomes "hi there".
        holder.content.setText(item.msg.replace("\n", " "));

        return convertView;
    }

    /**
     * Every refresh also saves the item list, including refreshes from the 3-second poll and
     * profile-fetch callbacks.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        items.persist();
    }

    /**
     * Caches a row's child views so getView does not repeat findViewById for recycled rows.
     */
    class ViewHolder {
        ImageView photo;
        TextView photoCheck;
        TextView unConfirmCount;
        LinearLayout messageLayout;
        TextView nickname;
        TextView profile;
        TextView distance;
        TextView friend;
        TextView regDate;
        TextView content;
    }
}
