/*
 * Downloads one photo by file name from the chat file server, shows it in a zoomable view, and can
 * save it as a JPEG. onCreate shows a spinner and starts PhotoDownloader. That thread stores the
 * decoded bitmap in photoBitmap and reports through uiHandler: 0 for the image, 1 for error text,
 * 2 for progress. The save button compresses that same field. onPause releases the bitmap and
 * finishes, so the screen never resumes.
 */
package kr.co.lanvivia.zultalks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.view.ScaleImageView;
import kr.co.lanvivia.zultalks.data.ChatSocket;

public class ChatPhotoActivity extends Activity
{
  ScaleImageView photoView;
  ProgressDialog loadingDialog;

  Bitmap photoBitmap;
  String fileName;
  Button saveButton;

  /**
   * Saves photoBitmap into a ZulTalk folder on external storage under the given name. If the photo
   * has not loaded yet, the null bitmap throws and the catch shows the failure toast.
   */
  void savePhoto(String saveFilename)
  {
    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    String dirpath = sdcard + "/ZulTalk";
    File dir = new File(dirpath);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File file = new File(dirpath, saveFilename);
    FileOutputStream fos = null;
    try
    {
      // Canonical paths resolve ".." and links, so a name that would land outside the folder is
      // refused before any file is opened.
      if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
      {
        Toast.makeText(this, "사진저장 실패", Toast.LENGTH_SHORT).show();
        return;
      }
      fos = new FileOutputStream(file);
      // Quality 100 keeps the most detail; compress returns false when encoding fails, giving the
      // failure toast.
      if (this.photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
        Toast.makeText(this, "사진이 sdcard/ZulTalk폴더에 저장 되었습니다.", Toast.LENGTH_SHORT).show();
      }
      else
      {
        Toast.makeText(this, "사진저장 실패", Toast.LENGTH_SHORT).show();
      }
      fos.close();
    }
    catch (Exception e)
    {
      Toast.makeText(this, "사진저장 실패", Toast.LENGTH_SHORT).show();
      try { fos.close(); } catch (Exception e2) {}
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    ActivityHelper.init(this);

    setContentView(R.layout.activity_chat_photo);

    this.photoView = ((ScaleImageView)findViewById(R.id.photoImage));

    this.fileName = getIntent().getStringExtra("filename");

    this.saveButton = ((Button)findViewById(R.id.savebutton));

    this.saveButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
          ChatPhotoActivity.this.savePhoto(ChatPhotoActivity.this.fileName);
        }
      });
    this.loadingDialog = new ProgressDialog(this);
    this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    this.loadingDialog.setMessage("로드중..");
    this.loadingDialog.show();

    new PhotoDownloader(this.fileName).start();
  }

  @SuppressLint("HandlerLeak")
Handler uiHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      // photoView is nulled in onPause, so an image that arrives after the pause is skipped.
      if (msg.what == 0 && ChatPhotoActivity.this.photoView != null)
      {
        Bitmap p = (Bitmap)msg.obj;
        ChatPhotoActivity.this.photoView.setImageBitmap(p);
      }
      else if (msg.what == 1)
      {
        String p = (String)msg.obj;
        Toast.makeText(ChatPhotoActivity.this, p, Toast.LENGTH_SHORT).show();
      }
      else if (msg.what == 2)
      {
        int progress = ((Integer)msg.obj).intValue();

        ChatPhotoActivity.this.loadingDialog.setProgress(progress);
        // Dismisses only at 100 and only if still showing; the downloader sends 100 once, after
        // the whole body has been read.
        if ((progress < 100) || 
          (!ChatPhotoActivity.this.loadingDialog.isShowing())) return;
        ChatPhotoActivity.this.loadingDialog.dismiss();
      }
    }
  };

  protected void onPause()
  {
    super.onPause();

    if (this.loadingDialog.isShowing())
    {
      this.loadingDialog.dismiss();
    }
    // recycle frees the pixel memory at once; photoView is cleared with it, so the handler skips
    // any later image.
    if (this.photoBitmap != null)
    {
      this.photoBitmap.recycle();
      this.photoBitmap = null;
      this.photoView = null;
    }

    finish();
  }

  class PhotoDownloader extends Thread
  {
    String remoteFile;
    float fileSize;

    PhotoDownloader(String target)
    {
      this.remoteFile = target;
    }

    /**
     * Sends down:::name with writeUTF and reads the size as a UTF string. It then reads raw bytes
     * into memory, and the loop stops only when the server closes the stream.
     */
    public void run()
    {
      Socket soc = null;
      try
      {
        soc = new Socket(ChatSocket.fileServerHost, 8205);

        OutputStream ous = soc.getOutputStream();
        InputStream ins = soc.getInputStream();

        DataOutputStream queryGen = new DataOutputStream(ous);

        queryGen.writeUTF("down:::" + this.remoteFile);

        DataInputStream dis = new DataInputStream(ins);

        this.fileSize = Integer.parseInt(dis.readUTF());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] tmpBuff = new byte[1024];

        int readCount = 0;
        while ((readCount = ins.read(tmpBuff)) != -1) {
          bos.write(tmpBuff, 0, readCount);
        }

        Message uiMessage = ChatPhotoActivity.this.uiHandler.obtainMessage(2, Integer.valueOf(100));
        ChatPhotoActivity.this.uiHandler.sendMessage(uiMessage);

        byte[] totalbytes = bos.toByteArray();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half width and height, a quarter of the pixels: a 2000x1500
        // photo becomes 1000x750.
        opt.inSampleSize = 2;

        ChatPhotoActivity.this.photoBitmap = BitmapFactory.decodeByteArray(totalbytes, 0, 
          totalbytes.length, opt);

        uiMessage = ChatPhotoActivity.this.uiHandler.obtainMessage(0, ChatPhotoActivity.this.photoBitmap);
        ChatPhotoActivity.this.uiHandler.sendMessage(uiMessage);

        bos.close();
        queryGen.close();
        ous.close();
        ins.close();
        soc.close();
      }
      catch (Exception ex) {
        // Any I/O or parse failure ends here with an error toast. soc is still null if connecting
        // failed, and the inner catch absorbs that close.
        ChatPhotoActivity.this.uiHandler.obtainMessage(1, "사진전송실패").sendToTarget();
        try { soc.close(); } catch (Exception e) {}
      }
    }
  }
}
