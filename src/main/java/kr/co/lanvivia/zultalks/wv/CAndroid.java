/*
 * Wraps a supplied Context with small UI helpers: a custom-layout popup dialog, a short toast,
 * finishing the host activity, and opening another app by package name. The app helper scans the
 * installed packages and either launches the app or opens its store listing, showing a toast when
 * no activity can handle that link. Every helper works only through the stored context, so it must
 * be set by the constructor before any call.
 */
package kr.co.lanvivia.zultalks.wv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kr.co.lanvivia.zultalks.R;

public class CAndroid extends Activity {
	Context context;
	
	public CAndroid (Context context) {
				
		this.context = context;
	}
	
	/*
		파라메터 : 제목, 내용
		팝업창 표시.
	*/
	public void alert (String title, String content) {
		
		LinearLayout alertView = (LinearLayout) View.inflate(context, R.layout.popup_alert, null);				
		
		LinearLayout alertTitleWrap = (LinearLayout)alertView.findViewById(R.id.popup_titleWrap);
		TextView alertTitle = (TextView)alertView.findViewById(R.id.popup_title);
		TextView alertMsg = (TextView)alertView.findViewById(R.id.popup_content);
		
		// The title row is hidden entirely when the title is empty; a null title throws
		// NullPointerException here.
		if (title.length() > 0) {
			alertTitleWrap.setVisibility(View.VISIBLE);
			alertTitle.setText(title);
		} else {
			alertTitleWrap.setVisibility(View.GONE);
		}
		
		alertMsg.setText(content);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setView(alertView);
		alert.setNeutralButton("확인", new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				
			}
		});
		
		alert.create();
		alert.show();
		
		// After show() the inflated layout has been placed inside the dialog's own container, so
		// its parent exists; removing that container's padding lets the custom layout reach the
		// dialog edges.
		View alertParent = (View)alertView.getParent();
		alertParent.setPadding(0,0,0,0);
	}
	
	public void app (String name) {
		
		if(this.appCheck(name)) {
			this.appRun(name);
		} else {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+name)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "작업을 수행할 수 있는 어플리케이션이 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public boolean appCheck (String name) {
		
		boolean result = false;
		
		PackageManager pm = context.getPackageManager();

		// Linear scan of all installed packages; an empty list or no match leaves result false.
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES); 

		for(int i=0; i<packs.size(); i++) {
			if(packs.get(i).packageName.equals(name)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public void appRun (String name) {
		
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(name);
		// The launch intent is null for a package without a launcher activity, in which case
		// nothing happens.
		if (intent != null) context.startActivity(intent);
	}	
	
	/**
	 * The context must be an Activity, or this cast throws ClassCastException.
	 */
	public void close () {
		((Activity) context).finish();
	}
	
	public void toast (String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
