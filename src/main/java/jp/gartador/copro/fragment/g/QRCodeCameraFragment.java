/*
 * Shows a QR code scanner with a frame image and a torch toggle button, then turns the first valid
 * decoded code into a stamp id sent through the callback as "qrcode_stamp". onCreateView inflates
 * the layout once and starts a thread whose only job is to post setUpViews to the main looper.
 * View setup and hiding of the loading indicator therefore run on the UI thread after the view has
 * been returned. Starting and pausing the scanner and asking for camera permission follow the
 * onStart, onResume and onPause sequence, guarded by scannerStarted and permissionRequested. The
 * static parseQrId checks the code's prefix against the activity's appId before extracting the id.
 */
package jp.gartador.copro.fragment.g;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 QRコード取込画面
 */
public class QRCodeCameraFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Null until the posted setUpViews runs on the main thread, which may come after onResume;
     * startScanner and onPause check it, and setUpViews starts the scanner itself when permission
     * is held.
     */
    private DecoratedBarcodeView scannerView;

    private boolean scannerStarted = false;
    /**
     * Set before a result is processed and reset only by the error dialog's close button, so after
     * a valid code no further scans are sent.
     */
    private boolean resultHandled = false; // QRコードを読み取るとtrue
    // 権限取得リクエストを呼んだらtrue
    boolean permissionRequested = false;

    private ImageView qrBackground;

    private ImageButton lightButton;

    /**
     * Inflated once and reused by later onCreateView calls; onDestroy clears it.
     */
    FrameLayout rootView;

    RootActivityImpl activity;

    /**
     * Returns the part after the first separator when the part before it equals the activity's
     * appId, otherwise "-1". With appId "app", both "app.42" and "app,42" give "42", "app.42.7"
     * still gives "42", and "other.42" or "app" give "-1". The activity passed in must be a
     * RootActivityImpl.
     */
    public static String parseQrId(FragmentActivity activity, String qrID) {
        RootActivityImpl act = (RootActivityImpl)activity;

        // IDの取得
        // ','と'.'の揺らぎに対応する
        String tempQrID = qrID;
        if ( qrID.contains(",") ) {
            tempQrID = qrID.replaceAll(",", ".");
        }
        // split takes a regular expression, so the dot is escaped to split on a literal dot.
        String[] splitCode = tempQrID.split("\\.");
        if ( splitCode.length < 2 ) {
            // IDが取得出来なければ要素数が2にならないため「-1」(エラー)を返す
            return "-1";
        }

        // アプリの識別子が一致しなければアプリのQRコードでは無いと判定する
        if ( act.appId.equals(splitCode[0])) {
            // スタンプQRコード
            return splitCode[1];
        } else {
            return "-1";
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "QRCodeCameraFragment";

        activity = (RootActivityImpl)getActivity();

        // The loading indicator is hidden by the setup that run posts to the main thread.
        activity.showLoading(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A reused view may still be attached to its old parent, and a view can have only one
        // parent, so it is detached before being returned.
        if(rootView!=null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent!=null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // With saved state and no cached view, null is returned and no setup is scheduled.
        if ( null == savedInstanceState ) {

            // The view is returned before setUpViews has run, because run posts the setup back to
            // the main looper.
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);

            // スレッドから画面構築を開始する
            (new Thread(this)).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if(rootView!=null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(scannerView!=null) {
            // Clearing scannerStarted lets the next onResume resume the scanner again.
            scannerView.pause();
            scannerStarted = false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if(activity!=null) {

            activity.clearPending();

            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(1);
                activity.navigationFragment.setLeftClickListener(1);
                activity.navigationFragment.setRightIcon(2);
                activity.navigationFragment.setRightClickListener(2);
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

            if (Build.VERSION.SDK_INT>=23) {

                String[] permissions = {
                        Manifest.permission.CAMERA
                };
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The request is repeated while a rationale should be shown; otherwise it is
                    // made at most once between onStart calls.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) || permissionRequested == false) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
                    }
                    // Scanning waits for a later onResume that finds the permission granted.
                    return;
                }
            }
            startScanner();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Allows one new permission request each time the fragment starts.
        permissionRequested = false;
    }

    /**
     * QRコードスキャナー開始
     */
    private void startScanner() {
        if(scannerView!=null) {
            // Guards against a second resume when both setUpViews and onResume call this.
            if ( scannerStarted==false ) {
                scannerStarted = true;
                scannerView.resume();
            }
        }
    }

    private void setUpViews() {

        // 背景設定
        qrBackground = (ImageView)rootView.findViewById(R.id.qrcode_background);

        // フレーム
        File frameFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"qr/qr_frame.png");
        Bitmap clearBitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath());
        // サイズ調整
        if ( activity.getEndX() != 1.0f ) {
            // Scales width and height by the same getEndX() factor, so a 200x200 frame with factor
            // 1.5 becomes 300x300.
            clearBitmap = AppUtils.scaleBitmap(clearBitmap, clearBitmap.getWidth() * activity.getEndX(), clearBitmap.getHeight() * activity.getEndX());
        }
        qrBackground.setImageBitmap(clearBitmap);

        scannerView = (DecoratedBarcodeView)rootView.findViewById(R.id.zxing_barcode_scanner);
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {

                // Continuous decoding keeps reporting results, even while the error dialog is
                // open; the flag drops them until the dialog is closed.
                if(resultHandled) {
                    return;
                }
                resultHandled = true;

                String qrID = result.getText();
                // Any decoded text is accepted here, and parseQrId alone decides whether it is
                // valid.
                String nowID = parseQrId(getActivity(), qrID);

                if ( nowID.equals("-1")) {
                    // エラーダイアログを開き、閉じるボタンを受け取ったらresultHandled = falseで抜ける
                    String dialogTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                    String dialogMessage = getActivity().getResources().getString(R.string.dialog_qrcode_exist_error);
                    String dialogCloseText = getActivity().getResources().getString(R.string.dialog_button_close);

                    // AlertDialog.Builderクラスを使ってダイアログの準備
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(dialogTitle);
                    alert.setMessage(dialogMessage);

                    // 閉じるボタンの設定
                    alert.setPositiveButton(dialogCloseText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resultHandled = false;
                        }
                    });

                    // ダイアログの作成と表示
                    AlertDialog alertDialog = alert.show();
                    // Because the dialog cannot be cancelled, it can only close through the button
                    // that clears resultHandled, which lets scanning continue.
                    alertDialog.setCancelable(false);
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("QRCODE_ID", nowID);

                // resultHandled stays true after a valid code, so the id is sent only once.
                callback.onMessage(QRCodeCameraFragment.this.tag, "qrcode_stamp", bundle);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        });

        // ライトボタン設定
        File lightBitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"qr/btn_light_off.png");
        Bitmap lightBitmap = BitmapFactory.decodeFile(lightBitmapFile.getAbsolutePath());
        if ( activity.getEndX() != 1.0f ) {
            lightBitmap = AppUtils.scaleBitmap(lightBitmap, lightBitmap.getWidth() * activity.getEndX(), lightBitmap.getHeight() * activity.getEndX());
        }
        // The off and on images are loaded and scaled the same way, then combined so the button's
        // activated state picks which one is shown.
        BitmapDrawable drawableOff = new BitmapDrawable(getResources(), lightBitmap);
        lightBitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"qr/btn_light_on.png");
        lightBitmap = BitmapFactory.decodeFile(lightBitmapFile.getAbsolutePath());
        if ( activity.getEndX() != 1.0f ) {
            lightBitmap = AppUtils.scaleBitmap(lightBitmap, lightBitmap.getWidth() * activity.getEndX(), lightBitmap.getHeight() * activity.getEndX());
        }
        BitmapDrawable drawableOn = new BitmapDrawable(getResources(), lightBitmap);
        StateListDrawable states = new StateListDrawable();
        // The activated entry is added first because StateListDrawable uses the first state that
        // matches; the negated entry covers every other case.
        states.addState(new int[] {android.R.attr.state_activated}, drawableOn);
        states.addState(new int[] {-android.R.attr.state_activated}, drawableOff);
        lightButton = (ImageButton)rootView.findViewById(R.id.lightButton);
        lightButton.setImageDrawable(states);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The torch is switched based on the current activated state, and then the state
                // is flipped so the icon matches: pressing while off turns the torch on and marks
                // the button activated.
                if(lightButton.isActivated()){
                    scannerView.setTorchOff();
                }else{
                    scannerView.setTorchOn();
                }
                lightButton.setActivated(!lightButton.isActivated());
            }
        });

        // QRコードカメラ起動
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    @Override
    public void run() {
        // The worker thread does no work itself; posting to the main looper puts setUpViews on the
        // UI thread, where views must be touched, after onCreateView has returned.
        try {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {

                @Override
                public void run() {

                    setUpViews();
                    activity.showLoading(false);
                }
            });
        } catch (Exception e){
        }
    }
}
