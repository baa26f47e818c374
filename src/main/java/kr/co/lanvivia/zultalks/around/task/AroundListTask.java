/*
 * Fetches one page of the nearby-user list in the background and merges it into a caller-owned
 * AroundItemList. The request is a JSON object holding the action, list type, user id, AppConfig
 * coordinates and an optional start offset. It is AES-encrypted with the session key and posted as
 * "v", with the user id as "t". A cancellable progress dialog is shown from onPreExecute. On
 * completion or cancellation the dialog is dismissed and the callback receives the task, whose
 * isLoaded and getLoadedCount report whether parsing finished and how many items were added.
 */
package kr.co.lanvivia.zultalks.around.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.netlib.http.HttpConnection;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.around.model.AroundItem;
import kr.co.lanvivia.zultalks.around.model.AroundItemList;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class AroundListTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private AroundItemList items;
    private String type;
    private ProgressDialog progressDialog;

    /**
     * 0 means the first page: no offset is sent and the list is cleared before adding; larger
     * values append.
     */
    private int start;
    /**
     * Stays false when the request is cancelled or parsing throws.
     */
    private boolean loaded = false;
    private int loadedCount = 0;

    private ResultCallback<AroundListTask> callback;

    public AroundListTask(Context context, AroundItemList items, String type, int start, ResultCallback<AroundListTask> callback) {
        this.context = context;
        this.items = items;
        this.type = type;
        this.start = start;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null when any step of building or sending the request throws.
        String result = null;

        try {
            JSONObject param = new JSONObject();
            param.put("action", "around");
            param.put("actionType", "list");
            param.put("type", type);
            param.put("userid", UserSession.getInstance(context).getUserId());
            param.put("latitude", AppConfig.latitude);
            param.put("longitude", AppConfig.longitude);

            if (start > 0) {
                param.put("start", start);
            }

            // The JSON text is encrypted with the session's crypt key, then encoded by
            // AesEncryptor.encode into the string sent as "v".
            String encryptedParam = AesEncryptor.encode(new AesEncryptor(UserSession.getInstance(context).getCryptKey()).encrypt(param.toString()));

            HttpConnection httpClient = new HttpConnection(context);
            httpClient.setUrl(AppConfig.siteUrl);
            httpClient.setUsePost(true);
            httpClient.addParam("v", encryptedParam);
            httpClient.addParam("t", UserSession.getInstance(context).getUserId());
            httpClient.connect();
            result = httpClient.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A cancel from the dialog ends here instead of in onPostExecute; the callback still runs,
        // and isLoaded reports false.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (callback != null) {
            callback.onResult(this);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("목록을 불러오는 중 입니다.");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AroundListTask.this.cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String s) {
        parseList(s);
    }

    /**
     * loaded is set only after every element is added; a failure partway leaves the earlier items
     * in the list, counted in loadedCount.
     */
    protected void parseList(String result) {
        super.onPostExecute(result);

        try {
            JSONArray jsonArray = new JSONArray(result);
            // The clear happens only after the response parses as an array, so an unparsable
            // first-page reply leaves the previous list in place.
            if (start == 0) {
                items.clear();
            }

            AroundItem item = null;
            JSONObject itemObject = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                itemObject = jsonArray.getJSONObject(i);
                item = new AroundItem(itemObject);
                items.add(item);
                loadedCount++;
            }

            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "목록을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }

        // Dismissal and the callback run whether parsing succeeded or not.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (callback != null) {
            callback.onResult(this);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Can be nonzero even when isLoaded is false, if parsing failed after some items were added.
     */
    public int getLoadedCount() {
        return loadedCount;
    }

}
