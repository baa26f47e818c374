/*
 * Feeds a list of market posts to rows, one recycled view per post. Each row loads the post's
 * thumbnail through the shared image loader and opens the full photo on a tap once loaded. It also
 * writes the writer, category name and distance. For my own posts the button deletes the post and
 * removes it from the list; for others it opens the 쪽지 charge dialog with my info and the writer's
 * as ///-joined texts.
 */
package kr.co.lanvivia.zultalks.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Arrays;
import java.util.List;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.market.model.Market;
import kr.co.lanvivia.zultalks.market.model.MarketList;
import kr.co.lanvivia.zultalks.market.popup.DeleteDialog;
import kr.co.lanvivia.zultalks.market.task.DeleteMarketTask;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;

/**
 * List adapter for market posts. Each row shows the photo, the content, the writer line with
 * category and distance, and either a delete or a message button.
 */
public class MarketAdapter extends BaseAdapter {
	/**
	 * Parallel to CATEGORY_NAMES by index: eleven server category codes and their eleven display
	 * names.
	 */
	private static final List<String> CATEGORIES = Arrays.asList("mobile", "computer", "elecron", "luxury", "fashion", "coupon", "living", "beauty", "book", "game", "etc");
	private static final String[] CATEGORY_NAMES = {"모바일", "컴퓨터", "가전", "명품", "패션", "쿠폰", "생활", "뷰티", "도서", "게임", "기타"};

	private ImageLoader imageLoader;
	/**
	 * Loading, empty and failed images all show the empty drawable, and images are cached in
	 * memory and on disk and decoded at power-of-two reduced sizes.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty)
			.showImageForEmptyUri(R.drawable.empty)
			.showImageOnFail(R.drawable.empty)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheInMemory(true).delayBeforeLoading(0).cacheOnDisk(true).considerExifParams(true)
			.build();

	private Context context;
	private MarketList items;
	private LayoutInflater inflater;
	private String userName;
	private String userId;
	private String userInfo;

	public MarketAdapter(Context context, MarketList items) {
		this.context = context;
		// A null list becomes empty, so counts and lookups never see null.
		this.items = items == null ? new MarketList() : items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		// Configures the shared loader on first use, before any row asks it for an image.
		if (!imageLoader.isInited()) {
			ActivityHelper.initImageLoader(context);
		}
		UserSession userSession = UserSession.getInstance(context);
		userName = userSession.getNickname();
		userId = userSession.getUserId();
		// My own info in the ///-joined form (id, nickname, gender, age), passed on when writing a
		// 쪽지.
		userInfo = userId + "///" + userName + "///" + userSession.getGender() + "///" + userSession.getAge();
	}

	public MarketList getItems() {
		return items;
	}

	/** The offset of the page after the rows loaded so far. */
	public int getNextOffset() {
		// Paging uses the row count as the offset: with 20 rows loaded, the next page starts at
		// 20.
		return items.size();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = inflater.inflate(R.layout.item_market, parent, false);
		}
		ImageView photoView = (ImageView) v.findViewById(R.id.photo_iv);
		TextView infoView = (TextView) v.findViewById(R.id.info_tv);
		Button actionButton = (Button) v.findViewById(R.id.action_btn);
		final Market market = items.get(position);

		// A recycled row may still be loading the previous post's photo, which would otherwise
		// land on this one.
		if (imageLoader.getLoadingUriForView(photoView) != null) {
			imageLoader.cancelDisplayTask(photoView);
		}
		// Cleared so a reused row cannot open the previous post's photo before this one loads.
		photoView.setOnClickListener(null);
		// Posts without a photo, which has an empty default, hide the image.
		if (market.photo.equals("")) {
			photoView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.VISIBLE);
			// The full-size URL; the list appends &type=thumbNail to it for the thumbnail.
			final String url = AppConfig.marketImgUrl + "name=" + market.photo;
			// The list loads the thumbnail; a tap on a loaded photo opens the full one.
			imageLoader.displayImage(url + "&type=thumbNail", photoView, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, PhotoActivity.class);
							intent.putExtra("url", url);
							context.startActivity(intent);
						}
					});
				}
			});
		}

		((TextView) v.findViewById(R.id.content_tv)).setText(market.content);
		// Whole kilometres from the current position, also used in the 쪽지 target.
		final long distance = ActivityHelper.getDistance(market.latitude, market.longitude);
		int index = CATEGORIES.indexOf(market.category);
		String color = market.gender.equals("남") ? "#6699FF" : "#FF66FF";
		// An unknown category shows no name. The writer is blue for "남" and pink otherwise, for
		// example "kim 모바일 3km".
		infoView.setText(Html.fromHtml("<font color=\"" + color + "\">" + market.writer + "</font> " + (index < 0 ? "" : CATEGORY_NAMES[index]) + " " + distance + "km"));

		if (market.userId.equals(userId)) {
			actionButton.setText("삭제");
			actionButton.setTextColor(Color.parseColor("#CC0033"));
			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DeleteDialog.showDeleteDialog(context, market, new ResultCallback<DeleteMarketTask>() {
						@Override
						public void onResult(DeleteMarketTask task) {
							// The post is looked up again by _id because the list may have changed
							// while the dialog was open. It is removed only if the task deleted it
							// and it is still in the list.
							int index = items.indexOfName(market._id);
							if (task.isDeleted() && index != -1) {
								items.remove(index);
								notifyDataSetChanged();
							}
						}
					});
				}
			});
		} else {
			actionButton.setText("쪽지쓰기");
			actionButton.setTextColor(Color.parseColor("#000000"));
			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The target in the same ///-joined form, with the distance as a bare number,
					// for example "7///nick///여///25///3".
					String target = market.userId + "///" + market.nickname + "///" + market.gender + "///" + market.age + "///" + distance;
					ChargeDialog.show(context, market.writer, "Market", userName, userInfo, target);
				}
			});
		}
		return v;
	}
}
