/*
 * A list adapter that renders each Talk of a TalkList into an item_talk row, reusing inflated rows
 * through a view holder. Images load asynchronously through Universal Image Loader with shared
 * display options. Before reuse, each row's image loads are cancelled and its tap handlers are
 * cleared. The action button depends on whether the talk's userId matches the session user. For
 * the user's own talk it opens TalkEventDialog and drops the talk on a successful delete. For
 * others it opens ChargeDialog with sender, recipient and talk text.
 */
package kr.co.lanvivia.zultalks.talk.adapter;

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

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;
import kr.co.lanvivia.zultalks.talk.dialog.TalkEventDialog;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import kr.co.lanvivia.zultalks.talk.model.TalkList;
import kr.co.lanvivia.zultalks.talk.post.DeleteTalkTask;

public class TalkAdapter extends BaseAdapter {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Every load, empty URI or failure shows the same empty drawable. Images are decoded down by
	 * powers of two, turned by their EXIF data, and cached in memory and on disk.
	 */
	protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty)
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.empty)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true).delayBeforeLoading(0).cacheOnDisk(true).considerExifParams(true)
		.build();
	
	
	private Context context;
	private TalkList talks;
	private LayoutInflater inflater;
	private String userName;
	private String userId;
	/**
	 * Session fields joined with "///": userId, nickname, gender, age, e.g. "u1///abc///남///25";
	 * handed to ChargeDialog as the sender.
	 */
	private String shareInfo;
	
	public TalkAdapter(Context context, TalkList talks) {
		this.context = context;
		this.talks = talks;
		init();
	}
	
	private void init() {
		// A null list becomes an empty one so getCount returns 0 instead of throwing.
		if(talks == null) {
			talks = new TalkList();
		}
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = ImageLoader.getInstance();
		// The loader must be set up before any displayImage call in getView.
		if(!imageLoader.isInited()) {
			ActivityHelper.initImageLoader(context);
		}
	
		UserSession userSession = UserSession.getInstance(context);
		userName = userSession.getNickname();
		userId = userSession.getUserId();
		shareInfo = userId+"///"+userSession.getNickname()+"///"+userSession.getGender()+"///"+userSession.getAge();
	}
	
	public Talk getTalk(int position){
		return talks.get(position);
	}
	
	public TalkList getTalks() {
		return talks;
	}
	
	public void removeTalk(Talk talk) {
		// Looks the talk up by its id; when nothing matches, nothing is removed but the list is
		// still refreshed.
		int talkIndex = talks.indexOf(talk.id);
		if(talkIndex != -1) {
			talks.remove(talkIndex);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Reads the id of the last row as a number, e.g. "1532" gives 1532; an empty list gives 0; an
	 * id that isn't a number throws NumberFormatException.
	 */
	public int getLastTalkId() {
		if(getCount()>0) {
			return Integer.parseInt(getTalk(getCount() - 1).id);
		} else {
			return 0;
		}
	}
	
	@Override
	public int getCount() {
		return talks.size();
	}

	class ViewHolder {
		ImageView photoView;
		TextView photoCheckView;
		TextView contentView;
		TextView infoView;
		ImageView profilePhotoView;
		TextView profilePhotoCheckView;
		Button actionButton;
	}

	@Override
	public Object getItem(int pos) {
		return getTalk(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position serves as the id, so ids move when a talk is removed.
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
	    ViewHolder holder;
	    // New rows are inflated once and tagged with their holder; recycled rows reuse the tagged
	    // holder instead of calling findViewById again.
	    if (v == null) {
	        v = inflater.inflate(R.layout.item_talk, parent, false);
		    holder = new ViewHolder();
		    holder.photoView = (ImageView) v.findViewById(R.id.photo_iv);
		    holder.photoCheckView = (TextView)v.findViewById(R.id.photo_check_tv);
		    holder.contentView = (TextView) v.findViewById(R.id.content_tv);
		    holder.infoView = (TextView) v.findViewById(R.id.info_tv);
		    holder.profilePhotoView = (ImageView)v.findViewById(R.id.profile_photo_iv);
		    holder.profilePhotoCheckView = (TextView)v.findViewById(R.id.profile_photo_check_tv);
		    holder.actionButton = (Button)v.findViewById(R.id.action_btn);
		    v.setTag(holder);
	    } else {
	        holder = (ViewHolder)v.getTag();
	    }
		final Talk talk = getTalk(pos);
		
		//사진
		if(imageLoader.getLoadingUriForView(holder.photoView) != null) {
			imageLoader.cancelDisplayTask(holder.photoView);
		}
		holder.photoView.setOnClickListener(null);
		holder.photoView.setClickable(false);
		
		// Checked in order: a talk photo ("Y") loads it, "C" shows only the check label, then a
		// profile photo when both profile flags are "Y" and it's visible, otherwise the check
		// label; anything else hides both.
		if(talk.photoFlag.equals("Y")) {
			holder.photoView.setVisibility(View.VISIBLE);
			holder.photoCheckView.setVisibility(View.GONE);
			final String url = talk.getPhotoUrl();
			// The thumbnail comes from the URL plus "&type=thumbNail", while PhotoActivity gets
			// the plain URL.
			imageLoader.displayImage(url + "&type=thumbNail", holder.photoView, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);

					// The tap handler is set only after a successful load.
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, PhotoActivity.class);
							intent.putExtra("url", url);
							context.startActivity(intent);
						}
					});
				}
			});
		} else if (talk.photoFlag.equals("C")) {
			holder.photoView.setVisibility(View.GONE);
			holder.photoCheckView.setVisibility(View.VISIBLE);
		} else if(talk.profileFlag.equals("Y") && talk.profileFlag2.equals("Y")) {
			if(talk.profileVisible.equals("Y")) {
				holder.photoView.setVisibility(View.VISIBLE);
				holder.photoCheckView.setVisibility(View.GONE);
				final ProfileImageUrl profileImageUrl = new ProfileImageUrl();
				profileImageUrl.build(talk.userId, talk.profileExtra);
				final String url = profileImageUrl.url;
				imageLoader.displayImage(url + "&type=thumbNail", holder.photoView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);

						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", url);
								context.startActivity(intent);
							}
						});
					}
				});
			} else {
				holder.photoView.setVisibility(View.GONE);
				holder.photoCheckView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.photoView.setVisibility(View.GONE);
			holder.photoCheckView.setVisibility(View.GONE);
		}


		
		holder.contentView.setText(talk.content);
		String nameColor = talk.getGender().equals("남") ? "#6699FF" : "#FF66FF";
		// The distance string is parsed and rounded, e.g. "3.6" shows as 4km and "0.4" as 0km.
		long distance = Math.round(Double.parseDouble(talk.distance));
		// Built as HTML so only the user name takes the gender color.
		String infoString = talk.prefix + " <font color=\""+nameColor+"\">"+talk.userName+"</font> "+talk.info + " " + distance +"km";
		holder.infoView.setText(Html.fromHtml(infoString)); //첫 컬러는 성별로
		
		//작성자프로필사진
		if(imageLoader.getLoadingUriForView(holder.profilePhotoView) != null) {
			imageLoader.cancelDisplayTask(holder.profilePhotoView);
		}
		holder.profilePhotoView.setOnClickListener(null);
		holder.profilePhotoView.setClickable(false);
		
		// Both views start hidden, so a recycled row keeps no photo from its previous talk unless
		// profileFlag2 is "Y".
		holder.profilePhotoView.setVisibility(View.GONE);
		holder.profilePhotoCheckView.setVisibility(View.GONE);
		
		if(talk.profileFlag2.equals("Y")){
			if(talk.profileVisible.equals("Y")) {
				holder.profilePhotoView.setVisibility(View.VISIBLE);
				final ProfileImageUrl profileImageUrl = new ProfileImageUrl();
				profileImageUrl.build(talk.userId, talk.profileExtra);
				final String url = profileImageUrl.url;
				imageLoader.displayImage(url + "&type=thumbNail", holder.profilePhotoView, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);

						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", url);
								context.startActivity(intent);
							}
						});
					}
				});
			} else {
				holder.profilePhotoCheckView.setVisibility(View.VISIBLE);
			}
		}
		
		//삭제버튼, 쪽지쓰기버튼
		if(talk.userId.equals(userId)) {
			holder.actionButton.setText("삭제");
			holder.actionButton.setTextColor(Color.parseColor("#CC0033"));
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					TalkEventDialog.show(context, talk, new ResultCallback<DeleteTalkTask>(){
						@Override
						public void onResult(DeleteTalkTask result) {
							if(result.isDeleted()) {
								// removeTalk also calls notifyDataSetChanged, so the row
								// disappears.
								removeTalk(talk);
							}
						}
					});
				}
			});
		} else {
			holder.actionButton.setText("쪽지쓰기");
			holder.actionButton.setTextColor(Color.parseColor("#000000"));

			// A final copy lets the click listener read this row's views.
			final ViewHolder finalHolder = holder;
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String label = talk.userName + " (" + talk.info + ")";
					// Recipient fields joined with "///", ending with the rounded distance, e.g.
					// "u2///abc///남///25///4".
					String target = talk.userId + "///" + talk.userName + "///" + talk.getGender() + "///" + talk.getAge()+ "///" + distance;
					String source = "#"+talk.id+"\n";

					// For talk id 77 with photoFlag "N" the text starts "#77\n"; with any other
					// flag the photo label replaces the id line.
					if(!talk.photoFlag.equals("N")) {
						source = "[사진]\n";
					}
					// The text is read from the row's views at click time; infoView holds the
					// rendered text, so the HTML tags are gone.
					source += "내용: " + finalHolder.contentView.getText().toString()+"\n";
					source += "작성자: " + finalHolder.infoView.getText().toString()+"\n";

					ChargeDialog.show(context, label, "Talk", userName, shareInfo, target, source);
				}
			});
		}
		
		return v;
	}
}
