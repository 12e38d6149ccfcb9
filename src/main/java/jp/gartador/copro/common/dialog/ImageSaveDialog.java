/*
 * Shows a non-cancelable dialog with save and cancel buttons and, on save, writes a bitmap into
 * the device's MediaStore image collection under a numbered name. The button sizes and margins are
 * scaled from values the host activity reports. Saving first closes the dialog, then calls
 * saveToGallery. saveToGallery picks PNG or JPEG from the bitmap's alpha and asks containsTitle
 * for each candidate name until one is free. It then inserts a MediaStore row and streams the
 * compressed bitmap into it.
 */
package jp.gartador.copro.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;

public class ImageSaveDialog {

    RootActivityImpl rootActivity;
    Activity activity;

    /**
     * The cast requires the passed activity to implement RootActivityImpl, otherwise construction
     * throws ClassCastException; both fields then refer to the same object.
     */
    public ImageSaveDialog(Activity activity){
        this.activity = activity;
        this.rootActivity = (RootActivityImpl) activity;
    }

    public void showSaveDialog(final Bitmap bmpWithBackground){

        // rate is getEndY times getEndX and scales the vertical margins below, e.g. rate*740 for
        // the save button's top margin.
        final float rate = rootActivity.getEndY() * rootActivity.getEndX();
        final Dialog dialog = new Dialog(rootActivity);
        LayoutInflater inflater = rootActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog_timeline, null);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancel disabled, back and outside touches do nothing, so only the two buttons close
        // the dialog.
        dialog.setCancelable(false);


        Button btn_save = (Button)dialogView.findViewById(R.id.btn_save_image);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (rootActivity.getDensity()*0.98),(int) (rootActivity.getStartX()*0.085));
        lp.setMargins(0,(int)(rate*740),0,(int)(rate*0.03));
        btn_save.setGravity(Gravity.CENTER);
        btn_save.setLayoutParams(lp);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, and the save then runs within the same click callback
                // on the UI thread.
                dialog.dismiss();
                saveToGallery(bmpWithBackground);

            }
        });


        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        int key_height =  (int)(rootActivity.getStartX()*0.08);
        RelativeLayout.LayoutParams button_param_cancel = new RelativeLayout.LayoutParams((int)(rootActivity.getDensity()*0.98),(int)(rootActivity.getStartX()*0.08));
        // The cancel button's top offset adds its own height (key_height) to rate*774.
        button_param_cancel.setMargins(0,(int)(rate*774) + key_height,0,(int)(rate*0.03));
        btn_cancel.setGravity(Gravity.CENTER);
        btn_cancel.setLayoutParams(button_param_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {dialog.dismiss();}
        });

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setCornerRadius(10);
        shapeDrawable.setColor(Color.WHITE);

        // One GradientDrawable instance backs both buttons.
        btn_save.setBackgroundDrawable(shapeDrawable);
        btn_cancel.setBackgroundDrawable(shapeDrawable);

        dialog.show();
    }

    /**
     * Scans the TITLE column of every external image and stops at the first title containing name
     * as a substring, so an empty name matches any title.
     */
    public static boolean containsTitle(Activity activity,String name){
        boolean contains = false;
        ArrayList<String> fileList = new ArrayList<String>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.TITLE};
        Cursor cursor = activity.getContentResolver().query(collection,projection,null,null,null);
        int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
        while (cursor.moveToNext()){
            String title = cursor.getString(titleIndex);
            fileList.add(title);
            if(title.contains(name)) {
                contains = true;
                break;
            }
        }
        // Reached both after a full scan and after the early break.
        cursor.close();
        return contains;
    }

    public void saveToGallery(Bitmap bmpWithBackground){
        ContentValues values = new ContentValues();
        String img_ext = "";
        // img_ext chosen here also selects the compression format when writing below.
        if (bmpWithBackground.hasAlpha()) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            img_ext = ".png";
        } else {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            img_ext = ".jpg";
        }

        // 既存の画像と重ならない連番のファイル名を探す
        String fileName = "timeline_img_0001";
        // The name is zero-padded to four digits: with _0001 and _0002 taken, cnt reaches 3 and
        // "timeline_img_0003" ends the loop. From 1000 on there is no padding. Each try re-queries
        // all images.
        int cnt = 1;
        while (containsTitle(rootActivity,fileName)){
            cnt++;
            if(cnt >= 2 && cnt <= 9){
                fileName = "timeline_img_" + "000" + cnt;
            }else if(cnt >= 10 && cnt <= 99){
                fileName = "timeline_img_" + "00" + cnt;
            }else if(cnt >= 100 && cnt <= 999){
                fileName = "timeline_img_" + "0" + cnt;
            }else if(cnt > 999) {
                fileName = "timeline_img_" + cnt;
            }
        }



        Uri uri;
        // TITLE carries the extension and DISPLAY_NAME does not; because containsTitle matches
        // substrings, "timeline_img_0001" still finds a stored "timeline_img_0001.png".
        values.put(MediaStore.Images.Media.TITLE, fileName + img_ext);
        values.put(MediaStore.Images.Media.DISPLAY_NAME,fileName);

        //URI初期化
        uri =rootActivity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (bmpWithBackground != null) {
            OutputStream outStream = null;
            try {
                outStream = rootActivity.getContentResolver().openOutputStream(uri);
                //拡張子に合わせた形式で書き出し
                if(img_ext.equals(".png")){
                    // PNG is lossless, so Android ignores the quality argument here.
                    bmpWithBackground.compress(Bitmap.CompressFormat.PNG, 0, outStream);
                } else{
                    // JPEG is written at the highest quality, 100.
                    bmpWithBackground.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Deletes the row inserted above so no empty entry is left when the stream cannot
                // be opened.
                rootActivity.getContentResolver().delete(uri, null, null);
            } finally {
                if (outStream != null) {
                    try {
                        // Runs after both success and a caught failure; a close error is only
                        // logged.
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
