/*
 * Shows a camera barcode scanner whose frame and cancel images are read from files under the
 * common URL path and scaled by the activity's getEndX() factor. The layout is inflated once in
 * onCreateView and reused if the view is created again. setUpViews wires the continuous-decode
 * callback and starts the scanner only when camera permission is already held. onResume requests
 * the permission if it is missing and otherwise starts scanning, while onPause pauses the scanner
 * and clears scannerStarted so the next resume starts it again. The first accepted scan stores a
 * card number on RootActivityImpl.userInfo and sends an "update_card_number" message.
 */
package jp.gartador.copro.fragment.g;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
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
 バーコード取込画面
 */
public class BarCodeCameraFragment extends AbstractCommonFragment {

    /**
     * Zxing scanner view found in the inflated layout; it is null until setUpViews runs, which is
     * why startScanner and onPause check it.
     */
    private DecoratedBarcodeView scannerView;

    /**
     * True while startScanner has resumed the scanner; it stops a second resume when setUpViews
     * and then onResume both call startScanner.
     */
    private boolean scannerStarted = false;

    /**
     * Nothing in this class sets it back to false, so only one scan is acted on per fragment
     * instance.
     */
    private boolean barcodeHandled = false; // バーコードを読み取るとtrue

    // 権限取得リクエストを呼んだらtrue
    boolean permissionRequested = false;

    private ImageView backgroundView;
    private ImageButton cancelButton;

    /**
     * The inflated layout is kept for the fragment's life so a later onCreateView call reuses it
     * instead of inflating again; onDestroy clears it.
     */
    FrameLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Resource string that chooses the barcode format accepted in setUpViews: "0" is Code 128, "1"
     * is EAN-13, and any other value is Codabar.
     */
    String barcodeType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "BarCodeCameraFragment";
        resources = getActivity().getResources();

        activity = (RootActivityImpl)getActivity();
        barcodeType = resources.getString(R.string.barcode_type);

        // The loading indicator stays on until onCreateView has finished setUpViews.
        activity.showLoading(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A view reused from an earlier call may still be attached to its old parent, and a view
        // can have only one parent, so it is detached before being returned.
        if(rootView!=null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent!=null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // When restoring from saved state with no cached view, nothing is inflated and null is
        // returned.
        if ( null == savedInstanceState ) {

            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_barcode, null);
            setUpViews();
            activity.showLoading(false);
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

        // Clearing scannerStarted lets the next onResume resume the scanner again.
        if(scannerView!=null) {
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
                activity.navigationFragment.setLeftIcon(0);
                activity.navigationFragment.setLeftClickListener(0);
                activity.navigationFragment.setRightIcon(2);
                activity.navigationFragment.setRightClickListener(2);
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

            // Runtime camera permission applies from API 23; on lower versions the scanner starts
            // directly.
            if (Build.VERSION.SDK_INT>=23) {

                String[] permissions = {
                        Manifest.permission.CAMERA
                };
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The request is repeated when the system says a rationale should be shown;
                    // otherwise it is made at most once between onStart calls, because
                    // permissionRequested is only reset there.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) || permissionRequested == false) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
                    }
                    // Scanning does not start here; it waits for a later onResume that finds the
                    // permission granted.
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

    private void setUpViews() {

        backgroundView = (ImageView)rootView.findViewById(R.id.barcode_background);

        // フレーム
        File frameFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/reader_frame.png");
        Bitmap clearBitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath());
        // サイズ調整
        if ( activity.getEndX() != 1.0f ) {
            // Both sides are scaled by the same factor, so a 200x100 image with factor 1.5 becomes
            // 300x150; a factor of exactly 1.0 keeps the decoded bitmap as it is.
            clearBitmap = AppUtils.scaleBitmap(clearBitmap, clearBitmap.getWidth() * activity.getEndX(), clearBitmap.getHeight() * activity.getEndX());
        }
        backgroundView.setImageBitmap(clearBitmap);

        // バーコード処理クラスに渡す設定値
        final BarcodeFormat barcodeFormat;
        switch (barcodeType) {
            case "0":
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "1":   // JAN13桁
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "2":
            default:
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
        }
        scannerView = (DecoratedBarcodeView)rootView.findViewById(R.id.zxing_barcode_scanner);
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // When activity.active is false, only the format chosen from barcodeType is
                // accepted; otherwise UPC-A, Codabar and EAN-13 are all accepted whatever
                // barcodeType says.
                if(activity.active==false) {
                    if (!result.getBarcodeFormat().equals(barcodeFormat)) {
                        return;
                    }
                    // Decoding is continuous, so one code can be reported many times; the flag
                    // makes only the first report count.
                    if ( barcodeHandled ) {
                        return;
                    }
                    barcodeHandled = true;

                    String cardNumber = "";
                    // A 12-digit read gets a leading zero, so "490123456789" becomes
                    // "0490123456789"; any other length is kept unchanged.
                    if ( result.getText().length() == 12 ) {
                        cardNumber = "0"+result.getText();
                    } else {
                        cardNumber = result.getText();
                    }

                    RootActivityImpl.userInfo.setMembershipNumber(cardNumber);
                    // Passes the number on through sendMessageWithData and shows the loading
                    // indicator while the receiver handles it.
                    BarCodeCameraFragment.this.sendMessageWithData(BarCodeCameraFragment.this.tag, "update_card_number", "InputBarcode");
                    activity.showLoading(true);
                } else {
                    if (!result.getBarcodeFormat().equals(BarcodeFormat.UPC_A)
                            && !result.getBarcodeFormat().equals(BarcodeFormat.CODABAR)
                            && !result.getBarcodeFormat().equals(BarcodeFormat.EAN_13)
                    ) {
                        return;
                    }
                    // 読み取り成功が複数回発生しても処理を1度だけ行う
                    if ( barcodeHandled ) {
                        return;
                    }
                    barcodeHandled = true;

                    String cardNumber = "";
                    if ( result.getText().length() == 12 ) {
                        cardNumber = "0"+result.getText();
                    } else {
                        cardNumber = result.getText();
                    }

                    RootActivityImpl.userInfo.setMembershipNumber(cardNumber);
                    BarCodeCameraFragment.this.sendMessageWithData(BarCodeCameraFragment.this.tag, "update_card_number", "InputBarcode");
                    activity.showLoading(true);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        });

        // キャンセルボタン
        File cancelFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/reader-cancel.png");
        Bitmap cancelBitmap = BitmapFactory.decodeFile(cancelFile.getAbsolutePath());
        if ( activity.getEndX() != 1.0f ) {
            cancelBitmap = AppUtils.scaleBitmap(cancelBitmap, cancelBitmap.getWidth() * activity.getEndX(), cancelBitmap.getHeight() * activity.getEndX());
        }
        cancelButton = (ImageButton)rootView.findViewById(R.id.cancel);
        cancelButton.setImageBitmap(cancelBitmap);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends a "navigation_left" message with value 1 under the
                // NavigationFragment tag through the shared callback.
                callback.onMessage("NavigationFragment", "navigation_left", 1);
            }
        });

        // バーコードカメラ起動
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }
    /**
     * バーコードスキャナー開始
     */
    private void startScanner() {
        // Does nothing before setUpViews has found the view, or when the scanner is already
        // started.
        if(scannerView!=null) {
            if ( scannerStarted==false ) {
                scannerStarted = true;
                scannerView.resume();
            }
        }
    }
}
