/*
 * Shows one image from the "url" intent extra in a zoomable ScaleImageView. onCreate sets the
 * layout, then calls readIntent, which calls initView, which calls loadImage. This order means the
 * view is found after setContentView and before loading starts. A missing url shows a toast and
 * finishes the activity. A failed load shows a toast with the fail reason and also finishes.
 */
package kr.co.lanvivia.zultalks.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.view.ScaleImageView;

public class PhotoActivity extends Activity {

    /**
     * Set at construction so the listener and toasts can refer to the activity.
     */
    private Context context = this;
    private ScaleImageView photoView;
    private String imageUrl;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * NONE_SAFE leaves the image unscaled unless it must be reduced to fit the maximum texture
     * size; with both caches off, the full image is fetched fresh each time.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .cacheInMemory(false)
            .delayBeforeLoading(0)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityHelper.init(this);
        setContentView(R.layout.activity_photo);

        readIntent();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            this.imageUrl = intent.getExtras().getString("url");
        }

        if (imageUrl == null) {
            Toast.makeText(context, "이미지 정보를 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        initView();
    }

    private void initView() {
        // This screen can be opened before the loader has been configured, so it is configured
        // here on first use.
        if (imageLoader.isInited() == false) {
            ActivityHelper.initImageLoader(context);
        }

        photoView = (ScaleImageView) findViewById(R.id.photoSIV);

        loadImage();
    }

    private void loadImage() {
        imageLoader.displayImage(imageUrl, photoView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였슶니다. (" + failReason + ")", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

}
