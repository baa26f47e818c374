/*
 * Drives a WebView: a progress bar, if given, is shown when a page starts and hidden when it
 * finishes or fails, and a failed load is replaced by a blank gray page. Link navigation is routed
 * by URL text. URLs containing "openWithExternalBrowser" go to an external viewer, http/https URLs
 * load in the same view, and anything else is parsed as an intent URI. If that intent fails, a
 * store listing is opened from its "package=" entry, and failing that a toast is shown.
 */
package kr.co.lanvivia.zultalks.wv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class mWebViewClient extends  WebViewClient {

	   Context context;
	   ProgressBar mProgressBar;
	   ProgressDialog dialog;
	  
	  public mWebViewClient (Context context, ProgressBar pb) {
		  this.context = context;
		  this.mProgressBar = pb;
	  }
  
	  @Override
	  public void onPageFinished(WebView view, String url) {
		  // The progress bar is optional, so every use is null-checked.
		  if (mProgressBar != null) {
			  mProgressBar.setVisibility(View.GONE);
		  }
	  }
  
	  @Override
	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
		   super.onPageStarted(view, url, favicon);

		   if (mProgressBar != null) {
			   mProgressBar.setVisibility(View.VISIBLE);
		   }
	  }
  
	  @Override
	  public void onReceivedError(WebView view, int error, String description,String failingUrl) {
		   if (mProgressBar != null) {
			   mProgressBar.setVisibility(View.GONE);
		   }
		   String html = "<html><body bgcolor=\"#EEEEEE\"></body></html>";
		   view.loadData(html, "text/html", "UTF-8");
	   }
  
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		   // Checked before the scheme test, so even an http URL carrying this marker opens
		   // outside the WebView.
		   if(url.indexOf("openWithExternalBrowser") != -1){
			   //외부 브라우저 띄우기
			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); // 인텐트 객체를 생성해 줍니다. 웹 페이지를 불러올거기 때문에 인텐트 액션을 ACTION_VIEW로, 그걸 할때 필요한 정보(웹 페이지 주소)가 담긴 Uri 객체를 여기서 생성해서 보내줍니다.
			   context.startActivity(intent);
		   }else{
			   // Matches these schemes anywhere in the URL, not just as a prefix.
			   if(url.indexOf("http://") != -1 || url.indexOf("https://") != -1){
				   //웹 페이지 내에서 링크 클릭시 웹뷰에서 처리
				   view.loadUrl(url);
			   }else{//인텐트 처리
				   // parseUri throws on a malformed URI and startActivity throws when nothing
				   // handles the intent; both land in the fallback below.
				   try {
					   // 웹 페이지가 임의의 화면을 열지 못하도록 브라우저로 열 수 있는 인텐트로만 처리
					   Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					   intent.addCategory(Intent.CATEGORY_BROWSABLE);
					   intent.setComponent(null);
					   intent.setSelector(null);
					   context.startActivity(intent);
				   } catch (Exception e) {
					   try {
						   Map<String, String> params = new HashMap<String, String>();
						   String[] vlist = url.split(";");
						   for(int i=0; i<vlist.length; i++){
							   String[] temp = vlist[i].split("=");
							   if(temp.length == 2) params.put(temp[0], temp[1]);
						   }
						   String marketurl = "market://details?id="+params.get("package");
						   context.startActivity(Intent.parseUri(marketurl, Intent.URI_INTENT_SCHEME));
						   
					   } catch (Exception e2) {
						   Toast msg = Toast.makeText(context, "작업을 수행할 수 있는 어플리케이션이 없습니다.", Toast.LENGTH_SHORT);
						   msg.setGravity(Gravity.TOP, 0, 0);
						   msg.show();
					   }
				   }
			   }
		   }
		   // Every branch handles the URL itself, so true stops the WebView from also loading it.
		   return true;
	  }
}
