package jp.gartador.copro.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.config.UserInfo2;

/**
 * ポイント詳細画面
 * GET_POINT が result_code 100 を返したときに表示する (保有ポイント・有効期限・ランク)
 */
public class PointDetailFragment extends AbstractCommonFragment {
	private RootActivityImpl activity;
	private RelativeLayout rootView;

	private void addRow(LinearLayout frame, String title, String value) {
		TextView titleView = new TextView(getActivity());
		titleView.setText(title);
		titleView.setTextColor(Color.rgb(102, 102, 102));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView valueView = new TextView(getActivity());
		valueView.setText(value);
		valueView.setTextColor(Color.BLACK);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		frame.addView(valueView, valueParams);
	}

	private void buildLayout() {
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		LinearLayout pointFrame = (LinearLayout) scrollView.findViewById(R.id.point_frame);
		pointFrame.removeAllViews();
		pointFrame.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()), 0, 0);

		UserInfo2 point = RootActivityImpl.pointResponse;
		addRow(pointFrame, getString(R.string.point_detail_points), point.points + getString(R.string.point_detail_unit));
		if (point.limitDate != null && !point.limitDate.equals("")) {
			addRow(pointFrame, getString(R.string.point_detail_limit), getString(R.string.point_detail_limit_format, point.limitYear, point.limitMonth, point.limitDay));
		}
		if (point.rankupStage != null && !point.rankupStage.equals("")) {
			addRow(pointFrame, getString(R.string.point_detail_rank), point.rankupStage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "PointDetailFragment";
		activity = (RootActivityImpl) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
			rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_point, null);
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
		}
		// 再表示のたびに最新の取得結果を表示
		buildLayout();
		activity.showLoading(false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearPending();
			if (activity.navigationFragment != null) {
				activity.navigationFragment.setLeftIcon(0);
				activity.navigationFragment.setLeftClickListener(0);
				activity.navigationFragment.setRightIcon(2);
				activity.navigationFragment.setRightClickListener(2);
				activity.setHeaderVisible(true);
			}
			if (activity.footerFragment != null) {
				activity.setFooterVisible(true);
			}
		}
	}
}
