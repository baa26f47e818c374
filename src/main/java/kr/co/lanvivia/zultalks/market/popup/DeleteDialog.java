/*
 * Shows a confirmation dialog for deleting one Market. Only when the user presses the positive
 * button does it start a DeleteMarketTask with that market's _id, passing the caller's callback
 * through to the task. Cancelling just closes the dialog.
 */
package kr.co.lanvivia.zultalks.market.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.market.task.DeleteMarketTask;
import kr.co.lanvivia.zultalks.market.model.Market;

public class DeleteDialog {

    public static void showDeleteDialog(final Context context, final Market market, final ResultCallback<DeleteMarketTask> callback) {

        // Inflated with no parent, so it has no parent until the dialog attaches it.
        View view = View.inflate(context, R.layout.popup_alert, null);

        TextView title = (TextView) view.findViewById(R.id.popup_title);
        TextView content = (TextView) view.findViewById(R.id.popup_content);

        title.setText("장터 삭제");
        content.setText("게시물을 삭제하시겠습니까?");

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("삭제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteMarketTask(context, market._id, callback).execute(new Void[]{null, null, null});
                    }
                })
                .setNegativeButton("취소", null)
                .create();

        // The view's parent is used right after show(), so the padding reset has to come after
        // this call.
        dialog.show();
        // Remove the default padding the dialog frame adds around the custom view
        ((View) view.getParent()).setPadding(0, 0, 0, 0);
    }
}
