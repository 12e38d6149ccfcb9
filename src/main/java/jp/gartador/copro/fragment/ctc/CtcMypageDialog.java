/*
 * Shows a single code image with a close button in a transparent dialog that has no title.
 * onCreate builds the Dialog and calls setupViews, which loads both bitmaps, scales them and adds
 * them to the layout's frame. onCreateDialog returns that prebuilt dialog, and onActivityCreated
 * sizes its window from activity values.
 */
package jp.gartador.copro.fragment.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class CtcMypageDialog extends DialogFragment
{
    private String tag = "CTCMypageDialog";

    public interface CtcMypageDialogCallback
    {

    }

    private CtcMypageDialogCallback listener = null;

    // Activity
    private RootActivityImpl activity;

    Resources resources;

    // ダイアログフレーム
    private FrameLayout dialogFrame;

    // ダイアログ
    private Dialog dialog;

    // 閉じるボタン
    Button closeButton;

    // イメージビュー
    private ImageView codeImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();

        // The dialog is built in onCreate, which DialogFragment calls before onCreateDialog hands
        // it back.
        dialog = new Dialog(getActivity());
        // requestFeature must precede setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

        setupViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    public void setupViews() {
        float endY = activity.getEndY();
        float endX = activity.getEndX();

        // View対応付け
        dialogFrame = (FrameLayout)dialog.findViewById(R.id.ctc_detail_dialog_frame);

        // Bitmapの生成
        Bitmap im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/" + "login_popup_code" + ".png").getAbsolutePath());

        // Unscaled image width, used below for the close button's horizontal offset.
        int orgBitmapWidth = im.getWidth();

        // リサイズ
        if (activity.getEndX() != 1) {
            // The image is scaled by the activity's getEndX factor only when that factor is not 1;
            // the layout below uses the scaled size.
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        // BitmapをDrawableとして取得
        Drawable d = new BitmapDrawable(getResources(), im);

        // ImageViewを作成
        codeImageView = new ImageView(getActivity());
        codeImageView.setBackground(d);

        // 画像の配置調整
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        // The image sits 49 dp plus the navigation bar height below the top of the frame and is
        // sized to the scaled bitmap.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        codeImageView.setLayoutParams(params);

        dialogFrame.addView(codeImageView);

        // The close icon comes from the getUrlCommonCommon base, unlike the code image.
        im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/" + "mypage_popup_btn_close" + ".png").getAbsolutePath());

        if (activity.getEndX() != 1) {
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        d = new BitmapDrawable(getResources(), im);

        closeButton = new Button(getActivity());
        closeButton.setBackground(d);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Buttonの配置調整
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, getActivity().getResources().getDisplayMetrics());
        int _margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The button top is 41 dp plus the navigation bar height, 8 dp above the image, so it
        // overlaps the image's top edge.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        // On a centred child, the left margin shifts the button right by half of (unscaled image
        // width minus scaled button width), plus 8 dp.
        params.leftMargin = ((int)(orgBitmapWidth - im.getWidth()) / 2 + _margin);
        closeButton.setLayoutParams(params);

        // It is added after the image, so it is drawn above the image without bringToFront.
        dialogFrame.addView(closeButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dialogサイズ
        Dialog dialog = getDialog();

        // Window width and height come from getDensity and getStartX cast to int; getDialog
        // returns the dialog built in onCreate.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)activity.getDensity();
        params.height = (int)activity.getStartX();

        dialog.getWindow().setAttributes(params);
    }

}
