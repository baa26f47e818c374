package kr.co.lanvivia.zultalks.wv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class webViewClient extends WebViewClient {
	
	   Context context;
	  
	  public webViewClient (Context context) {
		  this.context = context;
	  }
  
	  @Override
	  public void onReceivedError(WebView view, int error, String description,String failingUrl) {
		   view.loadData("<html><style>html{background-color:#f7f7f0}</style></html>", "text/html", "utf-8");
		   Toast.makeText(context, description, Toast.LENGTH_SHORT).show();		   
	   }
  
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  
		  boolean result = true;
		   if(url.indexOf("openWithExternalBrowser") != -1){
			   //외부 브라우저 띄우기
			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); // 인텐트 객체를 생성해 줍니다. 웹 페이지를 불러올거기 때문에 인텐트 액션을 ACTION_VIEW로, 그걸 할때 필요한 정보(웹 페이지 주소)가 담긴 Uri 객체를 여기서 생성해서 보내줍니다.
			   context.startActivity(intent);
		   } else {
			   if(url.contains("http://") || url.contains("https://")) {
				   //웹 페이지 내에서 링크 클릭시 웹뷰에서 처리
				   result = super.shouldOverrideUrlLoading(view, url);
			   } else {
				   Uri uri = Uri.parse(url);
				   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				   try {
					   context.startActivity(intent);
				   } catch (ActivityNotFoundException e) {
					   Toast.makeText(context, "작업을 수행할 수 있는 어플리케이션이 없습니다.", Toast.LENGTH_SHORT).show();
				   }
			   }
		   }
		   return result;
	  }
}
