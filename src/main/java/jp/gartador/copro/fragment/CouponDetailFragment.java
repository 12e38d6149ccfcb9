/*
 * Shows the detail screen for the coupon whose id arrives in the "COUPON_ID" argument. onCreate
 * finds that coupon in the activity's coupon list and fixes startDate and endDate by coupon type.
 * onCreateView inflates the layout and starts a thread whose run() waits 400 ms and then, on the
 * main looper, builds either a ScratchView seal for an unscratched promotion coupon or the full
 * card from CouponCardView. The card's bottom bar counts down to endDate through a Timer whose
 * ticks post to the fragment's handler, sharing timer and timeOffset with the fragment. Use and
 * reserve actions and most link taps are reported through callback, and onCouponUseResult stamps
 * the card, resends the use request or shows an error.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * クーポン詳細
 */
public class CouponDetailFragment extends AbstractCommonFragment implements Runnable, LinkTouchMovementMethod.OnUrlClickListener{
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout layout;
	/**
	 * Set in onCreate according to the coupon type. A null endDate is the no-expiry case, which
	 * hides the countdown and shows the no-limit text; startDate is read by the use button and by
	 * the elapsed-time check in createContentView.
	 */
	private Date startDate, endDate;
	TextView descriptionView;
	LinkTouchMovementMethod linkMovementMethod;
	CouponData.Coupon coupon;
	CouponCardView cardView;
	/**
	 * Counts automatic resends of COUPON_USE after failed results; onCouponUseResult resends while
	 * it is below 5, so the sixth failure in a row shows the error dialog and resets it to 0.
	 */
	int failCount = 0;
	/**
	 * Non-null only between startCountdown and stopCountdown or onDestroy; onCouponUseResult reads
	 * it to decide whether a countdown is running.
	 */
	Timer timer = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; countdown ticks run on a
	 * Timer thread and post here so text views are only changed on that looper.
	 */
	Handler handler = new Handler();
	long startNanos = 0;
	int couponId = 0;
	int screenWidth;
	/**
	 * The clock value the countdown subtracts from endDate; startCountdown seeds it from the
	 * device clock and the stored app time, and each tick adds 1000 ms instead of reading the
	 * clock again.
	 */
	long timeOffset;
	/**
	 * Only showCouponDetail sets this, for birthday coupons; it lets the use button skip the
	 * start-time check and makes the bottom bar show time left until endDate instead of time since
	 * start. onResume clears it.
	 */
	boolean	isBirthCoupon = false;
    /**
     * Set by showCallDialog and cleared by the call dialog's buttons; while it stays true,
     * onResume shows the stored dialog once CALL_PHONE has been granted.
     */
    private boolean pendingCall = false;
    /**
     * Built by the reserve button and shown by showCallDialog, possibly later from onResume after
     * the permission prompt.
     */
    private AlertDialog dialog = null;
    /**
     * Limits the permission request to one per start unless the system says a rationale should be
     * shown; onStart clears it.
     */
    private boolean permissionRequested = false;
	/**
	 * True while a use confirmation dialog is open, so repeated taps on the use button don't stack
	 * dialogs.
	 */
	boolean processing = false;

	/**
	 * Decides whether the coupon may be used yet. offset is the device clock minus the stored app
	 * time, added to the coupon's current time (or the device clock when the coupon has none) and
	 * compared with startDate. For example, stored app time 10,000 and device clock 70,000 give
	 * offset 60,000; coupon time 1,000,000 then counts as 1,060,000, so a startDate of 1,050,000
	 * allows use. Birthday coupons skip the comparison; otherwise a notice dialog is shown.
	 */
	private View.OnClickListener useClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar cal = Calendar.getInstance();
			long offset = cal.getTimeInMillis() - AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
			long startTime = startDate.getTime();
			Date nowTime = coupon.getCurrentTime() == null ? new Date() : coupon.getCurrentTime();
			long currentTime = nowTime.getTime();
			AlertDialog.Builder builder;

			if ((currentTime + offset > startTime) || isBirthCoupon) {
				if(processing) {
					return;
				}
				// Both buttons set this back to false, and the dialog is made non-cancelable
				// below, so it can't be closed any other way that would leave the flag set.
				processing	= true;
				final String title = resources.getString(R.string.dialog_confirm_title);
				final String message = resources.getString(R.string.dialog_coupon_use);
				final String yes = resources.getString(R.string.dialog_button_yes);
				final String no = resources.getString(R.string.dialog_button_no);
				builder = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								processing	= false;
								activity.trackEvent(getActivity().getString(R.string.ga_coupon_detail),
										getActivity().getString(R.string.ga_coupon_use_act), getActivity().getString(R.string.ga_coupon_use));
								Bundle args = new Bundle();
								args.putInt("COUPON_ID", couponId);
								// Hands the use request to the callback with the coupon id;
								// onCouponUseResult resends this same message when it is given a
								// failure result.
								callback.onMessage(tag, "COUPON_USE", args);
							}
						})
						.setNegativeButton(no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								processing	= false;
							}
						});
			} else {
				final String title = resources.getString(R.string.dialog_confirm_title);
				final String message = resources.getString(R.string.dialog_coupon_invalid);
				final String yes = resources.getString(R.string.dialog_button_close);
				builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
					}
				});
			}
			// setCancelable is applied to the shown dialog, so back presses and outside taps don't
			// close either dialog; only its buttons do.
			AlertDialog dlg = builder.show();
			dlg.setCancelable(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set first because every callback message and log below passes tag.
        tag = "CouponDetailFragment";
		// 再生成させない
		if (savedInstanceState != null) {
			return;
		}
        activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		// The loading indicator stays on until the block posted by run() hides it.
		activity.showLoading(true);

        // Read by createContentView, which uses larger fonts when the width is 1440 to 1600
        // pixels.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // クーポンIDをリセット
        AppPreferences.getInstance(getContext()).setCouponId(activity.appId, null);
		// The stored coupon id is cleared before reading the argument. An id of -1 skips the
		// lookup, leaving coupon null; run() then only hides the loading indicator.
		couponId = getArguments().getInt("COUPON_ID");

		// クーポン読込
		activity.userInfo.hasUnreadCoupon(couponId);
		if(couponId != -1){
			// The first coupon with a matching id wins; if none matches, coupon stays null with
			// the same result as -1.
			for (CouponData.Coupon couponData : activity.couponData.getCoupons()) {
				if (couponData.getId() != couponId) continue;
				coupon = couponData;
				break;
			}
		}
		if (coupon != null) {
            activity.sendJsonRequest("coupon", String.valueOf(coupon.getId()));

            // Birthday, stamp, install and introduce coupons take their period from the coupon
            // instance, from its local creation time to its expiry; other types take it from the
            // master's expiration range.
            if(coupon.getMaster().getType() == CouponData.CouponType.COUPON_BIRTH
                    || coupon.getMaster().getType() == CouponData.CouponType.COUPON_STAMP
                    || coupon.getMaster().getType() == CouponData.CouponType.COUPON_INSTALL
                    || coupon.getMaster().getType() == CouponData.CouponType.COUPON_INTRODUCE) {
                // 誕生日・スタンプ・インストール・紹介クーポン
                startDate = coupon.getCreatedLocal();
                endDate = coupon.getExpiry();
                // A start equal to the expiry is treated as no expiry by clearing endDate.
                if(endDate != null && startDate.compareTo(endDate) == 0) {
                    endDate = null;
                }
            } else {
                // その他クーポン
                startDate = coupon.getMaster().getExpirationStart();
                endDate = coupon.getMaster().getExpirationEnd();
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On re-creation returns the field, which onCreate left unbuilt.
		if (savedInstanceState != null) {
			return layout;
		}
		layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);

        // Background image decoded from a file under the common path; below API 16 the older
        // setBackgroundDrawable is used because setBackground was added in 16.
        Bitmap image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
        BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
        if(Build.VERSION.SDK_INT < 16) {
            layout.setBackgroundDrawable(drawable);
        } else {
            layout.setBackground(drawable);
        }

		// Created here but styled and added to the card by createContentView; web URLs in its text
		// become links whose taps reach onUrlClick through the movement method.
		descriptionView = new TextView(getActivity());
		descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
		descriptionView.setLinksClickable(true);
		linkMovementMethod = (LinkTouchMovementMethod)LinkTouchMovementMethod.getInstance();
		linkMovementMethod.setOnUrlClickListener(this);

		// run() builds the content off this call; it needs onCreate to have set coupon and the
		// dates.
		new Thread(this).start();

		return layout;
	}

	@Override
	public void onDestroy() {
		// Stops countdown ticks so they no longer post updates after the fragment is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (layout != null) {
			// Clearing layout also makes a still-pending block from run() return without building
			// anything.
			layout.removeAllViews();
			layout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
        super.onResume();
        // activity is null when onCreate returned early on re-creation.
        if (activity == null) {
            return;
        }
        activity.clearPending();
        // Cleared on every resume; showCouponDetail sets it again only while building a birthday
        // card.
        isBirthCoupon = false;
        if(activity.navigationFragment != null) {
            activity.navigationFragment.setLeftIcon(1);
            activity.navigationFragment.setLeftClickListener(1);
            activity.navigationFragment.setRightIcon(2);
            activity.navigationFragment.setRightClickListener(2);
        }
        if(activity.footerFragment != null) {
            activity.showFooterMessage("COUPON,", (NavigationButton) null);
            activity.setFooterVisible(true);
        }

        // Showing the call dialog stops at the permission prompt; when the activity resumes after
        // the user grants it, this shows the stored dialog.
        if (pendingCall && ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED){
            showCallDialog();
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		permissionRequested	= false;
    }

	@Override
	public void run() {
		try {
			// Runs on the thread started in onCreateView; views may only be built on the main
			// looper, hence the post.
			Thread.sleep(400);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// layout is null after onDestroy and coupon is null when no coupon matched;
					// either way only the loading indicator is hidden.
					if (layout == null || coupon == null) {
						activity.showLoading(false);
						return;
					}
					// Only an unscratched promotion coupon shows the scratch seal; every other
					// coupon shows the detail card.
					if ((coupon.getMaster().getType() == CouponData.CouponType.COUPON_PROMOTION) && !coupon.isScratched()) {
						showScratch();
					} else {
						showCouponDetail();
					}
					activity.showLoading(false);
					activity.trackScreen(getActivity().getString(R.string.ga_coupon_detail));
				}
			});
		} catch (Exception ignore) {}
	}

	// プロモーションクーポン
	private void showScratch() {
		// The scratch screen replaces the wood background with a solid color.
		if(Build.VERSION.SDK_INT < 16) {
			layout.setBackgroundDrawable(null);
		} else {
			layout.setBackground(null);
		}
		layout.setBackgroundColor(Color.parseColor("#C61511"));

		// rate scales margins. For example, getEndX 1.5 and getEndY 1.2 give rate 1.8, so the hit
		// image's top margin is (int)(120 * 1.8) = 216 px and the seal's is 189 px.
		float rate = activity.getEndX() * activity.getEndY();
		ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.coupon_detail_frame);

		try {
			// Images are scaled by getEndX on both axes only when it isn't 1, keeping the aspect
			// ratio. The hit image comes from getUrlCommon while the seal comes from
			// getUrlCommonCommon.
			Bitmap image1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_scratch_hit.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				image1 = AppUtils.scaleBitmap(image1, image1.getWidth() * activity.getEndX(), image1.getHeight() * activity.getEndX());
			}
			ImageView imageView1 = new ImageView(getActivity());
			imageView1.setImageBitmap(image1);
			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams1.topMargin = (int)(120.0f * rate);
			imageView1.setLayoutParams(layoutParams1);
			frameLayout.addView(imageView1);

			Bitmap image2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				image2 = AppUtils.scaleBitmap(image2, image2.getWidth() * activity.getEndX(), image2.getHeight() * activity.getEndX());
			}
			// The ScratchView is sized to the scaled seal bitmap and added after the hit image in
			// the same FrameLayout, so it is drawn above it.
			ScratchView view = new ScratchView(getActivity());
			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(image2.getWidth(), image2.getHeight());
			layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams2.topMargin = (int)(105.0f * rate);
			view.setLayoutParams(layoutParams2);
			frameLayout.addView(view);
		} catch (Exception ex) {}
	}

	/**
	 * Draws the seal bitmap and erases it under the finger. onSizeChanged replaces the bitmap with
	 * a mutable decode and a Canvas over it, which onTouch draws into; a touch that lands on an
	 * already cleared pixel reports scratch_clear with the coupon id instead of erasing.
	 */
	public class ScratchView extends View implements View.OnTouchListener {
		private Canvas mCanvas;
		private Bitmap mBitmap = null;
		private Path mPath = new Path();
		ArrayList<Path> paths = new ArrayList<Path>();

		public ScratchView(Context context) {
			super(context);
			// onSizeChanged replaces this immutable decode with a mutable one during layout,
			// before the view is drawn or touched.
			mBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				mBitmap = AppUtils.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getEndX(), mBitmap.getHeight() * activity.getEndX());
			}
			this.setOnTouchListener(this);
		}

		private void erasePath(Canvas canvas, Path path) {
			// SRC mode writes the paint's color instead of blending it, and the color is fully
			// transparent, so the 60 px round stroke sets those bitmap pixels to 0.
			Paint mPaint = new Paint();
			mPaint.setDither(true);
			mPaint.setAntiAlias(true);
			// 透過
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			mPaint.setColor(Color.argb(0, 0, 0, 0));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeWidth(60.0f);
			canvas.drawPath(path, mPaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			try {
				// Draws the current, partly erased bitmap at the view's origin.
				canvas.drawBitmap(mBitmap, 0, 0, null);
				super.onDraw(canvas);
			} catch (Exception ex) {}
		}

		@Override
		protected void onSizeChanged (int w, int h, int oldw, int oldh) {
			try {
				// inMutable is needed because the Canvas below draws into the bitmap. Every size
				// change reloads the seal, so erased areas come back.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inMutable = true;
				mBitmap = null;
				mBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath(), opt);
				if (activity.getEndX() != 1.0f) {
					mBitmap = AppUtils.scaleBitmap(mBitmap, mBitmap.getWidth() * activity.getEndX(), mBitmap.getHeight() * activity.getEndX());
				}
				mCanvas = null;
				mCanvas = new Canvas(mBitmap);
			} catch (Exception ex) {}
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			float pointX = motionEvent.getX();
			float pointY = motionEvent.getY();
			switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// getPixel reads the bitmap under the finger; 0 is exactly what erasePath
					// writes, so touching an erased spot ends scratching and sends scratch_clear
					// instead.
					int pixel = mBitmap.getPixel((int)pointX, (int)pointY);
					if(pixel == 0) {
						Bundle args = new Bundle();
						args.putInt("COUPON_ID", coupon.getId());
						callback.onMessage(tag, "scratch_clear", args);
						return false;
					}
					// Returning true from ACTION_DOWN makes the view receive the MOVE and UP
					// events of this gesture; each new gesture starts a new path.
					mPath.reset();
					mPath.moveTo(pointX, pointY);
					erasePath(mCanvas, mPath);
					invalidate();
					return true;
				case MotionEvent.ACTION_MOVE:
					// The whole path is stroked again on every move, so gaps between sampled
					// points are erased too.
					mPath.lineTo(pointX, pointY);
					erasePath(mCanvas, mPath);
				break;
				case MotionEvent.ACTION_UP:
					mPath.lineTo(pointX, pointY);
					erasePath(mCanvas, mPath);
					final RectF bounds = new RectF();
					int paddingX = 30;
					int paddingY = 30;
					mPath.computeBounds(bounds, true);
					bounds.left -= paddingX;
					bounds.right += paddingX;
					bounds.top -= paddingY;
					bounds.bottom += paddingY;
				break;
				default: return false;
			}
			invalidate();
			return false;
		}
	}

	/**
	 * Logs move_scratch with the current coupon's id through the callback; coupon must be
	 * non-null.
	 */
	public void moveToScratch() {
		Bundle args = new Bundle();
		args.putInt("COUPON_ID", coupon.getId());
		callback.onLog(tag, "move_scratch", args);
	}

	// クーポン詳細表示
	private void showCouponDetail() {
		// Builds the card: a colored header strip chosen by type, the CouponCardView content, a
		// bottom strip, then either no buttons (while activity.dialogShown is true) or use and
		// reserve buttons, and finally starts the countdown. Must run on the main looper after
		// onCreate.
		float rate = activity.getEndX() * activity.getEndY();
		ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.coupon_detail_frame);

		LinearLayout topLayout = new LinearLayout(getActivity());
		topLayout.setOrientation(LinearLayout.VERTICAL);
		File file = null;
		if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_NORMAL) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_red.png");
		} else if(coupon.getMaster().getType() == CouponData.CouponType.COUPON_BIRTH) {
			// Set here so the use button and the countdown treat this coupon as a birthday coupon.
			isBirthCoupon = true;
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_pink.png");
		} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_PROMOTION) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_gold.png");
		} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_STAMP) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_blue.png");
		} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_INSTALL) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_green.png");
		} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_INTRODUCE) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_orange.png");
		}

		Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (activity.getEndX() != 1.0f) {
			image = AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight() * activity.getEndX());
		}
		// getDensity() is used as the full width here; for 1080 and getEndX 1.5 the strips are
		// 1080 - 48 = 1032 px wide, and the 16 * 1.5 = 24 px left margin leaves 24 px on the right
		// too.
		float width = activity.getDensity() - (32.0f * activity.getEndX());
		BitmapDrawable drawable = new BitmapDrawable(resources, image);
		ImageView imageView = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < 16) {
			imageView.setBackgroundDrawable(drawable);
		} else {
			imageView.setBackground(drawable);
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = (int)(30.0f * rate);
		layoutParams.leftMargin = (int)(16.0f * activity.getEndX() + image.getWidth() * 0);
		imageView.setLayoutParams(layoutParams);
		topLayout.addView(imageView);
		// createContentView must run before startCountdown because it creates textViewLimit,
		// without which the countdown does not start.
		cardView = new CouponCardView(getActivity());
		topLayout.addView(cardView.createContentView());

		LinearLayout underLayout = new LinearLayout(getActivity());
		underLayout.setOrientation(LinearLayout.HORIZONTAL);
		Bitmap image2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_under.png").getAbsolutePath());
		if (activity.getEndX() != 1.0f) {
			image2 = AppUtils.scaleBitmap(image2, image2.getWidth() * activity.getEndX(), image2.getHeight() * activity.getEndX());
		}
		BitmapDrawable drawable2 = new BitmapDrawable(resources, image2);
		ImageView imageView2 = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < 16) {
			imageView2.setBackgroundDrawable(drawable2);
		} else {
			imageView2.setBackground(drawable2);
		}
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView2.setLayoutParams(layoutParams2);
		underLayout.addView(imageView2);
		topLayout.addView(underLayout);

		FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The whole block's top margin is 30 * rate plus 80% of the bottom strip image's height,
		// for example 30 + 40 = 70 px with rate 1 and a 50 px strip.
		layoutParams3.topMargin = (int)(30.0f * rate + (image2.getHeight() * 0.8));
		layoutParams3.leftMargin = (int)(16.0f * activity.getEndX());
		topLayout.setLayoutParams(layoutParams3);
		// While activity.dialogShown is true no buttons are added; only the bottom margin is kept.
		if (activity.dialogShown) {
			layoutParams3.bottomMargin = (int)(100.0f * rate);
			topLayout.setLayoutParams(layoutParams3);
		} else {
			// Reservation enabled and not locked gives two small buttons side by side; otherwise
			// one full-size use button.
			if (activity.appConfig.isReserveFlag() && !activity.appConfig.isReserveLocked()) {
				// The value is truncated to int and passed to scaleBitmap as the width, with a
				// height of 0.359 of it; for getDensity() 1080 the button image is 432 by 155 px.
				double buttonHeight = (int)(activity.getDensity() * 0.4);
				LinearLayout buttonLayout = new LinearLayout(getActivity());
				underLayout.setOrientation(LinearLayout.HORIZONTAL);
				underLayout.setPadding(0, 0, 0, 0);
				Bitmap image3 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use_small.png").getAbsolutePath());
				image3 = AppUtils.scaleBitmap(image3, buttonHeight, (int)(buttonHeight * 0.359));
				ImageButton button1 = new ImageButton(getActivity());
				button1.setOnClickListener(useClickListener);
				if(Build.VERSION.SDK_INT < 16) {
					button1.setBackgroundDrawable(null);
				} else {
					button1.setBackground(null);
				}
				button1.setImageBitmap(image3);
				button1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams buttonParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The negative right margin draws the reserve button 10 * getEndX px closer to the
				// use button.
				buttonParam1.rightMargin = -(int)(10.0f * activity.getEndX());
				buttonParam1.leftMargin = (int)(20.0f * rate);
				button1.setRight(-10);
				button1.setLayoutParams(buttonParam1);
				buttonLayout.addView(button1);

				Bitmap image4 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_reserve_small.png").getAbsolutePath());
				buttonHeight = (int)(activity.getDensity() * 0.4);
				image4 = AppUtils.scaleBitmap(image4, buttonHeight, (int)(buttonHeight * 0.359));
				ImageButton button2 = new ImageButton(getActivity());
				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A reserve URL wins and is logged as move_web. Without one, a reserve
						// phone number gives a confirmation dialog showing the number, and no
						// number gives a notice; both dialogs are stored in dialog, their positive
						// buttons send CALLING, and both are shown through showCallDialog, which
						// first needs CALL_PHONE.
						if ((activity.appConfig.getReserveUrl() == null) || (activity.appConfig.getReserveUrl().equals("")) ) {
							if ((activity.appConfig.getReserveTel() == null) || (activity.appConfig.getReserveTel().equals(""))) {
								final String title = resources.getString(R.string.dialog_confirm_title);
								final String message = resources.getString(R.string.dialog_reserve_unregister);
								final String yes = resources.getString(R.string.dialog_button_close);
								dialog = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(message)
										.setPositiveButton(yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												callback.onMessage(tag, "CALLING", null);
                                                pendingCall = false;
											}
										}).create();
								// Stored in the field so onResume can show it after the permission
								// prompt.
								dialog.setCancelable(false);
                                showCallDialog();
							} else {
								final String title = resources.getString(R.string.dialog_confirm_title);
								final String message = resources.getString(R.string.dialog_call_confirm);
								final String yes = resources.getString(R.string.dialog_button_yes);
								final String no = resources.getString(R.string.dialog_button_no);
								dialog = new AlertDialog.Builder(getActivity())
										.setTitle(title).setMessage(message + activity.appConfig.getReserveTel())
										.setPositiveButton(yes,new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog,int which){
												callback.onMessage(tag, "CALLING", null);
                                                pendingCall = false;
											}
										})
										.setNegativeButton(no,new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog,int which){
                                                pendingCall = false;
											}
										})
										.create();
								dialog.setCancelable(false);
                                showCallDialog();
							}
						} else {
							Bundle args = new Bundle();
							args.putString("MOVE_URL", activity.appConfig.getReserveUrl());
							args.putString("ACCESS", "1");
							callback.onLog(tag, "move_web", args);
						}
					}
				});
				if(Build.VERSION.SDK_INT < 16) {
					button2.setBackgroundDrawable(null);
				} else {
					button2.setBackground(null);
				}
				button2.setImageBitmap(image4);
				button2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				buttonParams2.gravity = Gravity.LEFT;
				button2.setLayoutParams(buttonParams2);
				buttonLayout.addView(button2);

				LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams4.topMargin = (int)(20.0f * rate);
				layoutParams4.bottomMargin = (int)(100.0f * rate);
				buttonLayout.setLayoutParams(layoutParams4);
				topLayout.addView(buttonLayout);
			} else {
				// Without reservation a single centered use button is shown, scaled like the other
				// images.
				Bitmap image3 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use.png").getAbsolutePath());
				if (activity.getEndX() != 1.0f) {
					image3 = AppUtils.scaleBitmap(image3, image3.getWidth() * activity.getEndX(), image3.getHeight() * activity.getEndX());
				}
				ImageButton button = new ImageButton(getActivity());
				button.setOnClickListener(useClickListener);
				if(Build.VERSION.SDK_INT < 16) {
					button.setBackgroundDrawable(null);
				} else {
					button.setBackground(null);
				}
				button.setImageBitmap(image3);
				button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams5.gravity = Gravity.CENTER_HORIZONTAL;
				layoutParams5.topMargin = (int)(20.0f * rate);
				layoutParams5.bottomMargin = (int)(100.0f * rate);
				button.setLayoutParams(layoutParams5);
				topLayout.addView(button);
			}
		}
		frameLayout.addView(topLayout);
		// Starts after the card is attached; it returns early when the card has no countdown.
		cardView.startCountdown();
	}

	private void showCallDialog() {
		// Marked pending before the permission check so onResume can finish the job after the
		// prompt.
		pendingCall = true;
		// Below API 23 the permission is granted at install, so the dialog is shown directly.
		if (Build.VERSION.SDK_INT >= 23) {
			String[] permissions = {"android.permission.CALL_PHONE"};
			if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
				// 電話の権限がなければ要求する
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CALL_PHONE") || !permissionRequested) {
					// Requests only when a rationale should be shown or no request was made since
					// onStart; otherwise it returns silently. The dialog is then shown from
					// onResume rather than from a result callback.
					permissionRequested = true;
					FragmentActivity fragmentActivity = getActivity();
					ActivityCompat.requestPermissions(fragmentActivity, permissions, 1001);
				}
				return;
			}
		}
		// dialog must have been built by the reserve button before this call.
		dialog.show();
	}

	/**
	 * Shows a non-cancelable dialog with a single close button that does nothing else.
	 */
	public void showErrorDialog(String title, String message) {
		final String modalMessage = resources.getString(R.string.dialog_button_close);
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(modalMessage, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
		dlg.setCancelable(false);
	}

	public void onCouponUseResult(boolean success) {
		// On success a running countdown is stopped with force, which shows the used stamp; with
		// no countdown the stamp is shown directly. On failure, starting from failCount 0, the
		// first five failures resend COUPON_USE and the sixth shows the error and resets the
		// count.
		if(success) {
			if(timer != null) {
				cardView.stopCountdown(true);
			} else{
				cardView.showExpiredStamp();
			}
		} else {
			if (failCount < 5) {
				failCount++;
				Bundle args = new Bundle();
				args.putInt("COUPON_ID", couponId);
				callback.onMessage(tag, "COUPON_USE", args);
			} else {
				String title = resources.getString(R.string.dialog_error_title);
				String message = resources.getString(R.string.dialog_coupon_use_error);
				failCount = 0;
				showErrorDialog(title, message);
			}
		}
	}

	// URLclick
	@Override
	public void onUrlClick(TextView view, Uri uri) {
		String url = uri.toString();
		if (url.contains("www.youtube")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} else {
			Bundle args = new Bundle();
			args.putString("MOVE_URL", uri.toString());
			args.putString("ACCESS", "1");
			callback.onLog(tag, "move_web", args);
		}
	}

	/**
	 * Vertical card with header, description, optional image, detail rows and a bottom bar with
	 * the validity text and countdown. It is its own image loader listener, and its countdown
	 * methods share timer, timeOffset and handler with the fragment.
	 */
	private class CouponCardView extends LinearLayout implements PalletImageManager.ResultListener {
		TextView stampSurplus = null;
		TextView dateView = null;
		TextView textViewLimit = null;
		TextView textViewDate = null;
		boolean hasExpired = false;
		ImageView stampImage = null;
		PalletImageManager imageLoader = new PalletImageManager(getActivity());

		LinearLayout detailLayout;

		public CouponCardView(Context context) {
			super(context);
			imageLoader.setListener(this);
			this.setOrientation(LinearLayout.VERTICAL);
		}

		// 使用済みスタンプ表示
		private void showExpiredStamp() {
			// Adds the used stamp to the fragment's frame, 73% across the detail box's width and
			// 50 * rate below its top, so detailLayout must already be laid out; a 1000 px wide
			// box puts it 730 px from the left. When the stamp animation ends, coupon_stamp_end is
			// sent.
			ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);
			FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.coupon_detail_frame);
			Bitmap image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_expired_stamp.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				image = AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight() * activity.getEndX());
			}
			float rate = activity.getEndX() * activity.getEndY();
			ImageView stampView = new ImageView(getActivity());
			stampView.setImageBitmap(image);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int)(detailLayout.getWidth() * 0.73);
			params.topMargin = (int)(detailLayout.getTop() + 50.0f * rate);
			stampView.setLayoutParams(params);
			frameLayout.addView(stampView);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					sendMessage(tag, "coupon_stamp_end");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});
			stampView.startAnimation(animation);
		}

		public LinearLayout createContentView() {
			// Builds every child of the card and returns this. It reads coupon, startDate, endDate
			// and descriptionView, and can run only once per view because descriptionView can have
			// only one parent.
			float rate = activity.getEndX() * activity.getEndY();
			LinearLayout layoutHeader = new LinearLayout(getActivity());
			layoutHeader.setOrientation(LinearLayout.HORIZONTAL);
			File file = null;
			int color = 0;
			// The type picks both the icon and a color, used for the card background and the
			// description text.
			if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_NORMAL) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_nomal.png");
				setBackgroundColor(Color.parseColor("#c61511"));
				color = Color.parseColor("#c61511");
			} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_BIRTH) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_present.png");
				setBackgroundColor(Color.parseColor("#ee396e"));
				color = Color.parseColor("#ee396e");
			} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_PROMOTION) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_scratch_get.png");
				setBackgroundColor(Color.parseColor("#daa727"));
				color = Color.parseColor("#daa727");
			} else if (coupon.getMaster().getType() == CouponData.CouponType.COUPON_STAMP) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_complete.png");
				setBackgroundColor(Color.parseColor("#0077ce"));
				color = Color.parseColor("#0077ce");
			} else if(coupon.getMaster().getType() == CouponData.CouponType.COUPON_INSTALL) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_install.png");
				setBackgroundColor(Color.parseColor("#12a94e"));
				color = Color.parseColor("#12a94e");
			} else if(coupon.getMaster().getType() == CouponData.CouponType.COUPON_INTRODUCE) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_friends.png");
				setBackgroundColor(Color.parseColor("#f18742"));
				color = Color.parseColor("#f18742");
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
			}
			ImageView imageViewIcon = new ImageView(getActivity());
			imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageViewIcon.setImageBitmap(bitmap);
			layoutHeader.addView(imageViewIcon);

			// The title size is truncated to whole sp, e.g. 16 * 1.5 = 24.
			int fontSize = (int)(16.0f * activity.getEndX());
			final TextView textViewTitle = new TextView(getActivity());
			textViewTitle.setTypeface(null, Typeface.BOLD);
			textViewTitle.setTextColor(Color.WHITE);
			textViewTitle.setTextSize(fontSize);
			textViewTitle.setText(coupon.getMaster().getTitle());
			textViewTitle.setPadding((int)(20.0f * rate), 0, (int)(0 * rate), 0);
			layoutHeader.addView(textViewTitle);
			layoutHeader.setPadding((int)(20.0f * rate), (int)(35.0f * rate), (int)(20.0f * rate), 0);
			addView(layoutHeader);

			descriptionView.setTextColor(color);
			descriptionView.setBackgroundResource(R.drawable.frame_border_no_shadow);
			descriptionView.setTextSize(14.0f * activity.getEndX());
			descriptionView.setText(coupon.getMaster().getContent());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int)(30.0f * rate);
			params.leftMargin = (int)(16.0f * rate);
			params.rightMargin = (int)(16.0f * rate);
			descriptionView.setPadding(20, 20, 20, 20);
			descriptionView.setLayoutParams(params);
			addView(descriptionView);
			// Set after adding so taps on links in the description reach onUrlClick.
			descriptionView.setMovementMethod(linkMovementMethod);

			int infoId = coupon.getMaster().getImageId();
			// A positive image id adds a hidden image view; the loader fetches it with the id as
			// the name, and onResult sizes and reveals it.
			if (infoId > 0) {
				stampImage = new ImageView(getActivity());
				stampImage.setScaleType(ImageView.ScaleType.FIT_XY);
				stampImage.setImageBitmap(null);
				stampImage.setBackgroundColor(Color.WHITE);
				stampImage.setBackgroundResource(R.drawable.frame_border_no_shadow);
				stampImage.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = (int)(30.0f * rate);
				layoutParams.leftMargin = (int)(16.0f * rate);
				layoutParams.rightMargin = (int)(16.0f * rate);
				stampImage.setLayoutParams(layoutParams);

				String id = String.valueOf(infoId);
				// 画像の表示
				imageLoader.loadImage(getActivity(), "id=" + id, id);
				addView(stampImage);
			}

			detailLayout = new LinearLayout(getActivity());
			detailLayout.setOrientation(LinearLayout.VERTICAL);
			detailLayout.setBackgroundResource(R.drawable.frame_border_no_shadow);
			LinearLayout detailLayoutInner = new LinearLayout(getActivity());
			detailLayoutInner.setOrientation(LinearLayout.HORIZONTAL);

			// 適用店舗
			String title_store = resources.getString(R.string.coupon_require_spatial);
			TextView textViewTitleStore = new TextView(getActivity());
			textViewTitleStore.setTextColor(Color.parseColor("#5d5d5d"));
			textViewTitleStore.setTextSize(10.0f * activity.getEndX());
			textViewTitleStore.setText(title_store);
			textViewTitleStore.setPadding(0, 0, (int)(35.0f * rate), 0);
			// Label columns are 19% of getDensity() wide, so the values in each row start at the
			// same x.
			LinearLayout.LayoutParams layoutParams01 = new LinearLayout.LayoutParams((int)(activity.getDensity() * 0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewTitleStore.setLayoutParams(layoutParams01);
			textViewTitleStore.setPadding(0, 0, (int)(15.0f * rate), 0);
			detailLayoutInner.addView(textViewTitleStore);

			// 適用店舗テキスト
			TextView textViewStore = new TextView(getActivity());
			textViewStore.setTextColor(Color.parseColor("#939393"));
			textViewStore.setTextSize(11.0f * activity.getEndX());
			textViewStore.setText(coupon.getMaster().getAttention());
			LinearLayout.LayoutParams layoutParams02 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			layoutParams02.bottomMargin = (int)(10.0f * rate);
			detailLayoutInner.setLayoutParams(layoutParams02);
			detailLayoutInner.addView(textViewStore);

			LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			detailLayoutParams.leftMargin = (int)(15.0f * rate);
			detailLayoutParams.bottomMargin = (int)(10.0f * rate);
			detailLayoutInner.setLayoutParams(detailLayoutParams);
			detailLayout.addView(detailLayoutInner);

			/// 破線
			Bitmap image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				// The dotted line is stretched horizontally only, keeping its height.
				image = AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight());
			}
			ImageView imageViewLine = new ImageView(getActivity());
			imageViewLine.setImageBitmap(image);
			detailLayout.addView(imageViewLine);

			LinearLayout detailLayoutInner2 = new LinearLayout(getActivity());
			detailLayoutInner2.setOrientation(LinearLayout.HORIZONTAL);

			// 利用条件
			String title_use_condition = resources.getString(R.string.coupon_require_use);
			TextView textViewTitleUseCondition = new TextView(getActivity());
			textViewTitleUseCondition.setText(title_use_condition);
			textViewTitleUseCondition.setTextSize(10.0f * activity.getEndX());
			textViewTitleUseCondition.setTextColor(Color.parseColor("#5d5d5d"));
			textViewTitleUseCondition.setPadding(0, 0, (int)(35.0f * rate), 0);
			LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams((int)(activity.getDensity() * 0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewTitleUseCondition.setPadding(0, 0, (int)(15.0f * rate), 0);
			textViewTitleUseCondition.setLayoutParams(layoutParams5);
			detailLayoutInner2.addView(textViewTitleUseCondition);

			// 利用条件テキスト
			TextView textViewUseCondition = new TextView(getActivity());
			textViewUseCondition.setTextColor(Color.parseColor("#939393"));
			textViewUseCondition.setTextSize(11.0f * activity.getEndX());
			textViewUseCondition.setText(coupon.getMaster().getRequirement());
			detailLayoutInner2.addView(textViewUseCondition);

			LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams6.topMargin = (int)(10.0f * rate);
			layoutParams6.leftMargin = (int)(15.0f * rate);
			layoutParams6.bottomMargin = (int)(10.0f * rate);
			detailLayoutInner2.setLayoutParams(layoutParams6);
			detailLayout.addView(detailLayoutInner2);

			/// 破線
			Bitmap image2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png").getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				image2 = AppUtils.scaleBitmap(image2, image2.getWidth() * activity.getEndX(), image2.getHeight());
			}
			ImageView imageViewLine2 = new ImageView(getActivity());
			imageViewLine2.setImageBitmap(image2);
			detailLayout.addView(imageViewLine2);

			LinearLayout detailLayoutInner3 = new LinearLayout(getActivity());
			detailLayoutInner3.setOrientation(LinearLayout.HORIZONTAL);

			// 有効期限タイトル
			String title_term = resources.getString(R.string.coupon_require_term);
			TextView textViewTitleTerm = new TextView(getActivity());
			textViewTitleTerm.setText(title_term);
			textViewTitleTerm.setTextSize(10.0f * activity.getEndX());
			textViewTitleTerm.setTextColor(Color.parseColor("#5d5d5d"));
			textViewTitleTerm.setPadding(0, 0, (int)(35.0f * rate), 0);
			LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams((int)(activity.getDensity() * 0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			textViewTitleTerm.setPadding((int)(10.0f * rate), 0, (int)(15.0f * rate), 0);
			textViewTitleTerm.setLayoutParams(layoutParams7);
			detailLayoutInner3.addView(textViewTitleTerm);

			// 有効期限
			TextView textViewTerm = new TextView(getActivity());
			textViewTerm.setTextSize(11.0f * activity.getEndX());
			textViewTerm.setTextColor(Color.parseColor("#939393"));
			String textTerm;

			// Without an end date the period shows the no-limit text.
			if(endDate == null) {
				// 期間なし
				textTerm = resources.getString(R.string.coupon_limit_without);
			} else {
				String year = resources.getString(R.string.date_year);
				String month = resources.getString(R.string.date_month);
				String day = resources.getString(R.string.date_day);
				SimpleDateFormat dateDataFormat;
				// The format follows the default locale's string form: any containing "ja",
				// exactly "zh_TW" or exactly "yo" gets year, month and day with the localized unit
				// strings; any containing "th" or "vi" gets day/month/year; all others
				// month/day/year, so "en_US" formats as MM/dd/yyyy.
				if (Locale.getDefault().toString().contains("ja") ||
								Locale.getDefault().toString().equals("zh_TW") ||
								Locale.getDefault().toString().equals("yo")
						) {
					// 日本語などのロケールの場合 表示年月日
					dateDataFormat = new SimpleDateFormat("\uff5e yyyy" + year + "MM" + month + "dd" + day);
				} else if (Locale.getDefault().toString().contains("th") ||
								Locale.getDefault().toString().contains("vi")
						) {
					// ロケールタイのとベトナムの場合 表示日月年
					dateDataFormat = new SimpleDateFormat("\uff5e dd/MM/yyyy");
				} else {
					// それ以外は米国式 表示月日年
					dateDataFormat = new SimpleDateFormat("\uff5e MM/dd/yyyy");
				}
				textTerm = dateDataFormat.format(endDate);
			}
			textViewTerm.setText(textTerm);
			detailLayoutInner3.addView(textViewTerm);

			LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams8.leftMargin = (int)(5.4 * rate);
			layoutParams8.topMargin = (int)(5.4 * rate);
			detailLayoutInner3.setLayoutParams(layoutParams8);
			detailLayout.addView(detailLayoutInner3);

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.topMargin = (int)(15.0f * rate);
			param.leftMargin = (int)(16.0f * rate);
			param.rightMargin = (int)(16.0f * rate);
			param.bottomMargin = (int)(20.0f * rate);
			detailLayout.setPadding(20, 20, 20, 20);
			detailLayout.setLayoutParams(param);
			addView(detailLayout);

			LinearLayout layoutBottom = new LinearLayout(getActivity());
			layoutBottom.setOrientation(LinearLayout.HORIZONTAL);
			layoutBottom.setBackgroundColor(Color.parseColor("#212121"));

			// timeCount is the milliseconds since startDate, using the coupon's current time when
			// it has one; for a birthday coupon with an end date it is the time left until endDate
			// instead. A negative value means the period has not begun.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			Date currentTime = (coupon.getCurrentTime() == null ? calendar.getTime() : coupon.getCurrentTime());
			float timeCount = currentTime.getTime() - startDate.getTime();
			if(isBirthCoupon && endDate != null) {
				timeCount = endDate.getTime() - currentTime.getTime();
			}
			dateView = new TextView(getActivity());
			dateView.setGravity(Gravity.CENTER);
			dateView.setTextColor(Color.WHITE);

			int dateSize = 12;
			String date;

			// Three cases: before start (larger "before" text), within a period with an end date,
			// and no end date (no-limit text). Only the middle case gets a countdown.
			if(timeCount < 0.0f) {
				dateSize = 20;
				date = resources.getString(R.string.coupon_limit_before);
				dateView.setText(date);
				dateView.setTextSize((int)(dateSize * activity.getEndX()));
			} else if(endDate != null) {
				date = resources.getString(R.string.coupon_limit_between);
				dateView.setText(date);
				dateSize = (int)(12 * activity.getEndX());
				// Screens 1440 to 1600 px wide get a slightly larger font.
				if(screenWidth >= 1440 && screenWidth <= 1600){
					dateSize = (int)(14 * activity.getEndX());
				}
				dateView.setTextSize(dateSize);
			} else {
				date = resources.getString(R.string.coupon_limit_without);
				dateSize = 17;
				hasExpired = true;
				dateView.setText(date);
				dateView.setTextSize((int)(dateSize * activity.getEndX()));
			}

			LinearLayout.LayoutParams layoutParamsDate = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4.0f);
			layoutParamsDate.gravity = Gravity.CENTER;
			dateView.setLayoutParams(layoutParamsDate);

			layoutBottom.addView(dateView);

			// 有効期間内の場合
			if (!(timeCount < 0.0f) && (endDate != null)) {
				// Runs only when the period has begun and there is an end date.
				long	endTime = endDate.getTime();
				Date	nowTime = (coupon.getCurrentTime() == null ? new Date() : coupon.getCurrentTime());
				long	nowMillis = nowTime.getTime();
				// Same clock correction as startCountdown: offset = stored app time - coupon time,
				// timeOffset = device clock - offset. For stored 5,000, coupon time 2,000 and
				// device clock 10,000, offset is 3,000 and timeOffset 7,000; an endTime of 17,000
				// leaves 10,000 ms, shown as 00:00:10.
				long offset = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId) - nowMillis;
				timeOffset = new Date().getTime() - offset;
				double remainingTime = (double)(endTime - timeOffset);
				// Birthday coupons use timeCount, already the time left until endDate.
				if (isBirthCoupon){
					remainingTime = (long) timeCount;
				}

				final	int second =  1000;
				final	int minute =  60 * second;
				final	int hour = 60 * minute;
				final	int day = 24 * hour;
				// Each unit is truncated and then wrapped. For 90,061,000 ms: days 1, hours 25 %
				// 24 = 1, minutes 1501 % 60 = 1, seconds 90061 % 60 = 1, shown as 1, the day
				// string and 01:01:01.
				final	int days = (int)(remainingTime / day);
				final	int hours = (int)(remainingTime / hour) % 24;
				final	int minutes = (int)(remainingTime / minute) % 60;
				final	int seconds = (int)(remainingTime / second) % 60;

				String displayDate;
				final String hh = String.format("%1$02d", hours);
				final String mm = String.format("%1$02d", minutes);
				final String ss = String.format("%1$02d", seconds);

				int text_font_size;
				int textDateSize = (int)(29 * activity.getEndX());

				// Longer remaining times get smaller fonts: over 100 days, 10 to 100, 1 to 9, and
				// under a day.
				if(days > 100) {
					text_font_size = (int)(12 * activity.getEndX());
					if(screenWidth >= 1440 && screenWidth <= 1600){
						text_font_size = (int)(14 * activity.getEndX());
					}
					dateView.setTextSize(text_font_size);
					textDateSize = (int)(21 * activity.getEndX());
				} else if(days >= 10) {
					text_font_size = (int)(13 * activity.getEndX());
					if(screenWidth >= 1440 && screenWidth <= 1600){
						text_font_size = (int)(15 * activity.getEndX());
					}
					dateView.setTextSize(text_font_size);
					textDateSize = (int)(27 * activity.getEndX());
					if(screenWidth >= 1440 && screenWidth <= 1600){
						textDateSize = (int)(29 * activity.getEndX());
					}
				} else if(days >= 1) {
					text_font_size = (int)(13 * activity.getEndX());
					if(screenWidth >= 1440 && screenWidth <= 1600){
						text_font_size = (int)(15 * activity.getEndX());
					}
					dateView.setTextSize(text_font_size);
				} else {
					text_font_size = (int)(14 * activity.getEndX());
					if(screenWidth >= 1440 && screenWidth <= 1600){
						text_font_size = (int)(16 * activity.getEndX());
					}
					dateView.setTextSize(text_font_size);
				}
				LinearLayout layout = new LinearLayout(getActivity());

				if(days > 0) {
					String day_title = resources.getString(R.string.date_day);
					displayDate = String.valueOf(days) + day_title + hh + ":" + mm + ":" + ss;
				} else {
					displayDate = hh + ":" + mm + ":" + ss;
				}

				textViewLimit = new TextView(getActivity());
				textViewLimit.setGravity(Gravity.CENTER);
				textViewLimit.setTextSize(textDateSize);
				textViewLimit.setTypeface(null, Typeface.BOLD);
				textViewLimit.setTextColor(Color.WHITE);

				// A negative remaining time shows zeros instead of negative fields.
				if(remainingTime < 0.0) {
					textViewLimit.setText("00:00:00");
				} else {
					hasExpired = true;
					textViewLimit.setText(displayDate);
				}
				LinearLayout.LayoutParams layoutParamsLimit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
				layoutParamsLimit.gravity = Gravity.CENTER;
				textViewLimit.setLayoutParams(layoutParamsLimit);
				layoutBottom.addView(textViewLimit);
			}

			LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams10.gravity = Gravity.CENTER_HORIZONTAL;
			layoutBottom.setPadding(8, 8, 8, 8);
			layoutBottom.setLayoutParams(layoutParams10);
			addView(layoutBottom);
			return this;
		}

		@Override
		public void onResult(Bitmap bitmap, String bitmapName) {
			// The loader reports maintenance by name; it is forwarded through the callback and
			// nothing is shown.
			if(bitmapName.equals("maintenance")) {
				callback.onMessage(tag, "maintenance", null);
				return;
			}
			if(bitmap == null) {
				return;
			}
			float rate = activity.getEndX() * activity.getEndY();
			// The image is scaled to the card's inner width. For getDensity() 1080, getEndX 1.5
			// and rate 1.8 the width is 1080 - 48 - 57.6 = 974.4, so a 500 px image is scaled by
			// about 1.95.
			float width  = activity.getDensity() - (activity.getEndX() * 32.0f) - (32.0f * rate);
			float scale = width / (float)bitmap.getWidth();
			if(scale != 0.0f) {
				bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}

			try {
				// Corners are rounded, the view is sized to the exact bitmap and only then made
				// visible.
				if ( (stampImage != null) && (bitmap != null) && !bitmap.isRecycled() ) {
					stampImage.setImageBitmap(null);
					bitmap = AppUtils.roundCorners(bitmap, 6, 6);
					stampImage.setImageBitmap(bitmap);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
					params.topMargin = (int)(30.0f * rate);
					params.leftMargin = (int)(16.0f * rate);
					params.rightMargin = (int)(16.0f * rate);
					stampImage.setLayoutParams(params);
					stampImage.setPadding(0, 0, 0, 0);
					stampImage.setBackgroundResource(R.drawable.frame_border_no_shadow);
					stampImage.setVisibility(View.VISIBLE);
				}
			} catch (RuntimeException ex) {
				// Any runtime failure while setting the image clears it.
				stampImage.setImageBitmap(null);
			}
		}

		public void stopCountdown(boolean force) {
			// Without a running timer there is nothing to stop; a timer only exists when endDate
			// is set, so endDate is non-null below.
			if (timer == null) {
				return;
			}
			timer.cancel();
			timer = null;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			long endTime = endDate.getTime();
			Date nowTime = (coupon.getCurrentTime() == null ? c.getTime() : coupon.getCurrentTime());
			long currentTime = nowTime.getTime();
			long offset = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId) - currentTime;
			// timeOffset is recomputed from the clocks here rather than taken from the tick count.
			timeOffset = c.getTime().getTime() - offset;

			int remaining = (int) Math.ceil(endTime - timeOffset);
			// The timer is already cancelled, so a positive remaining time without force stops the
			// countdown without the stamp; force or time up shows the used stamp.
			if (remaining > 0 && !force) {
				return;
			}
			hasExpired = false;
			showExpiredStamp();
		}

		public void startCountdown() {
			if (timer != null) {
				return;
			}
			// textViewLimit exists only when createContentView built a countdown, that is when the
			// period has begun and there is an end date.
			if (textViewLimit == null)  {
				return;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Timer(false) runs on a non-daemon thread, which onDestroy and stopCountdown cancel.
			timer = new Timer(false);
			startNanos = System.nanoTime();
			final long endTime = endDate.getTime();
			Date nowTime = (coupon.getCurrentTime() == null ? calendar.getTime() : coupon.getCurrentTime());
			long currentTime = nowTime.getTime();
			long offset = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId) - currentTime;
			timeOffset = calendar.getTime().getTime() - offset;
			// First tick after 100 ms, then every 1000 ms; every tick posts to handler so the text
			// view is changed on its looper. Ticks always compute endDate minus timeOffset, even
			// for birthday coupons whose first text came from timeCount.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							double remainingTime = (double)(endTime - timeOffset);
							timeOffset += 1000;

							final	int second =  1000;
							final	int minute =  60 * second;
							final	int hour = 60 * minute;
							final	int day = 24 * hour;
							final	int days = (int)(remainingTime / day);
							final	int hours = (int)(remainingTime / hour) % 24;
							final	int minutes = (int)(remainingTime / minute) % 60;
							final	int seconds = (int)(remainingTime / second) % 60;

							String displayDate;
							final String hh = String.format("%1$02d", hours);
							final String mm = String.format("%1$02d", minutes);
							final String ss = String.format("%1$02d", seconds);

							if(days > 0) {
								String day_title = resources.getString(R.string.date_day);
								displayDate = String.valueOf(days) + day_title + hh + ":" + mm + ":" + ss;
							} else {
								displayDate = hh + ":" + mm + ":" + ss;
							}
							textViewLimit.setText(displayDate);
							// Once the rounded-up remaining time is 0 or less,
							// stopCountdown(false) checks again against the clock and shows the
							// stamp.
							int limit = (int) Math.ceil(remainingTime);
							if (limit > 0) {
								return;
							}
							stopCountdown(false);
						}
					});
				}
			}, 100, 1000);
		}
	}
}
