package kr.co.lanvivia.zultalks.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.c.a.b.a.b;
import com.c.a.b.a.d;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.f.c;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.Utils;
import kr.co.lanvivia.zultalks.common.view.ScaleImageView;

/**
 * Full-screen viewer for one image URL passed as the "url" extra.
 */
public class PhotoActivity extends Activity {

    private Context context = this;
    private ScaleImageView photoView;
    private String imageUrl;

    protected d_2 imageLoader = d_2.a();
    /**
     * Unlike the list thumbnails, no sampling and no caching, so the image is shown at full size.
     */
    protected c_2 displayOptions = new c_2.a()
            .a(d.NONE_SAFE)
            .a(false)
            .d(0)
            .b(false)
            .c(true)
            .a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utils.setupWindow(this);
        setContentView(R.layout.activity_photo);

        readIntent();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            this.imageUrl = intent.getExtras().getString("url");
        }

        // Without a URL the activity closes; initView still runs after finish() in this call.
        if (imageUrl == null) {
            Toast.makeText(context, "이미지 정보를 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        initView();
    }

    private void initView() {
        if (imageLoader.b() == false) {
            Utils.initImageLoader(context);
        }

        photoView = (ScaleImageView) findViewById(R.id.photoSIV);

        loadImage();
    }

    private void loadImage() {
        // A failed load shows the reason and closes the viewer rather than leaving an empty
        // screen.
        imageLoader.a(imageUrl, photoView, displayOptions, new c() {
            @Override
            public void a(String imageUri, View view, b failReason) {
                super.a(imageUri, view, failReason);
                Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였슶니다. (" + failReason + ")", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

}
