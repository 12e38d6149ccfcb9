/*
 * Shows the message popup from inside an activity. onStart wraps the launching intent's extras in
 * a PopupDialogFragment, which builds the same ntto2o_popup dialog as MessageDisplayHelper, and
 * dismissing that dialog finishes the activity. The activity's content is an empty transparent
 * full-screen frame, so only the dialog is seen, and without extras the activity finishes at once.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowDialogActivity extends FragmentActivity {
	
	/**
	 * Removes any fragment already added under the tag, so repeated calls leave one popup instead
	 * of stacking them. commitAllowingStateLoss lets the commit go through even after state is
	 * saved, but that change is then missing from the saved state.
	 */
	private void showFragment(FragmentManager fragmentmanager, String s, Fragment fragment) {

		if(fragmentmanager == null) return;

		FragmentTransaction fragmenttransaction = fragmentmanager.beginTransaction();
		Fragment fragmentByTag = fragmentmanager.findFragmentByTag(s);
		if(fragmentByTag != null) fragmenttransaction.remove(fragmentByTag);
		fragmenttransaction.add(fragment, s);
		fragmenttransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout root = new FrameLayout(this.getApplicationContext());
		// 背景を透明にする
		root.setBackgroundColor(Color.TRANSPARENT);

		// -1 is MATCH_PARENT for both width and height.
		this.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * onStart runs on every return to the foreground, not only after onCreate, so the popup is
	 * added again each time; showFragment's replacement by tag keeps it to one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = this.getIntent();
		
		if(intent != null && intent.getExtras() != null) {
            PopupDialogFragment newfragment = PopupDialogFragment.newInstance(intent.getExtras());
            
            showFragment(this.getSupportFragmentManager(), PopupDialogFragment.class.getName(), newfragment);
            
		}
		else {
			this.finish();
		}
	}
	
	public static class PopupDialogFragment extends DialogFragment {
		public static PopupDialogFragment newInstance(Bundle bundle) {
			PopupDialogFragment fragment = new PopupDialogFragment();
			
			// Arguments are kept by the framework when the fragment is recreated, so
			// onCreateDialog reads the message from them and not from a field.
			fragment.setArguments(bundle);
			
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = this.getActivity();
			final Bundle arguments = this.getArguments();
			// Returns no dialog when the fragment is detached or was created without arguments.
			if(activity == null || arguments == null) return null;
			
			final Context context = activity.getApplicationContext();
			final int layoutId = context.getResources().getIdentifier("ntto2o_popup", "layout", context.getPackageName());
			
			// Resources are looked up through the application context, but the Dialog is built on
			// the activity so that it has a window to attach to.
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layoutId);
			
			{
				final int appNameId = context.getResources().getIdentifier("app_name", "id", context.getPackageName());
				TextView appText = (TextView)dialog.findViewById(appNameId);
				String title = context.getString(context.getResources().getIdentifier("ntto2o_popup_title", "string", context.getPackageName()));

				if(HttpUtil.isEmpty(title)) {
					title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				}
				
				appText.setText(title);
			}
			{
				final int iconId = context.getResources().getIdentifier("icon", "id", context.getPackageName());
				ImageView imageView = (ImageView)dialog.findViewById(iconId);
				final int popupIconId = context.getResources().getIdentifier("ntto2o_popup_icon", "drawable", context.getPackageName());
				
				// 0 means the ntto2o_popup_icon drawable is absent; the app icon is used, and a
				// failed lookup leaves the image view unchanged.
				if(popupIconId == 0) {
					PackageManager pMgr = context.getPackageManager();
			        try {
			            imageView.setImageDrawable(pMgr.getApplicationIcon(context.getPackageName()));
			        } catch (PackageManager.NameNotFoundException e) {
			        }
				}
				else {
					imageView.setImageResource(popupIconId);
				}
			}
			{
				final int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
				TextView messageText = (TextView)dialog.findViewById(messageId);
				
				messageText.setText(arguments.getString("MsgText"));
			}
			{
				final int showId = context.getResources().getIdentifier("show", "id", context.getPackageName());
				Button button = (Button)dialog.findViewById(showId);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The arguments still hold every message key, so yes forwards them through
						// the same LocalNotificationReceiver broadcast as the notification.
						MessageDisplayHelper.sendMessageBroadcast(context, arguments, layoutId);
						dialog.dismiss();
					}
				});
			}
			{
				final int finishId = context.getResources().getIdentifier("finish", "id", context.getPackageName());
				Button button = (Button)dialog.findViewById(finishId);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			
			dialog.setCanceledOnTouchOutside(false);
			
			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			
			final Activity activity = this.getActivity();
			if(activity == null) return;

			activity.finish();
		}
	}
}
