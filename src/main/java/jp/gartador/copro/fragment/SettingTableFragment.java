/*
 * Builds a settings screen that shows either an FAQ list or a how-to guide as a column of tappable
 * cells, chosen by the SETTING_ID argument: 0 gives the FAQ and any other value gives the guide.
 * onCreate reads the argument and turns on the activity's loading indicator. onCreateView inflates
 * the root layout once and starts a thread whose only job is to post the building work back to the
 * main thread. That work adds the header image first, because its height becomes the top margin of
 * the cell column, then builds one section, then hides the indicator. Each cell is a QuestionCell
 * styled by the parity of an id; title cells show or hide the hidden cell tagged with their own id
 * plus one.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implements Runnable so that onCreateView can hand the fragment itself to a new Thread. The
 * fields hold the root view, the owning activity and values shared between the header and section
 * builders.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {
	RelativeLayout rootView;
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Selects the section: 0 builds the FAQ and anything else builds the how-to guide.
	 * QuestionCell also reads it to pick label widths and to decide whether the answer icon is
	 * drawn.
	 */
	int settingId = 0;
	/**
	 * Pixel height of the scaled header bitmap. addHeaderImage writes it and both section builders
	 * use it as the top margin of their cell container, so it is still 0 if a section is built
	 * before the header.
	 */
	int headerHeight = 0;
	boolean initialized = false;
	boolean busy = false; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "SettingTableFragment";
		// The fragment must be created with an arguments Bundle; Bundle.getInt returns 0 when the
		// key is absent, which selects the FAQ.
		this.settingId = getArguments().getInt("SETTING_ID");
		// The cast requires the hosting activity to be a RootActivityImpl; its scale factors,
		// flags and loading, footer and navigation helpers are used throughout this class.
		this.activity = (RootActivityImpl)getActivity();
		this.resources = getActivity().getResources();
        // Within this class the indicator is turned off only at the end of the work that run()
        // posts.
        this.activity.showLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// When onCreateView runs again on the same fragment instance, the tree built earlier is
    	// returned as it is, so the cells are not rebuilt and no second thread is started.
    	if ( this.rootView != null ) {
	        // rootViewは既にインフレートされたViewなので
	        // 取り組む前に親要素から外す必要がある.
	        ViewGroup parent = (ViewGroup) this.rootView.getParent();
	        // A View can have only one parent, so the new container's addView would throw
	        // IllegalStateException if the old parent still held rootView.
	        if ( parent != null ) {
	            parent.removeView(this.rootView);
	        }
	        return this.rootView;
    	}
        // With a saved state and no existing rootView, nothing is inflated and the method returns
        // null.
        if (savedInstanceState == null) {
        	// Inflated with a null parent, so the root's own layout params are not applied against
        	// a container; the section builders later look up scrollView1 and setting_table_frame
        	// inside this tree.
        	this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
        	this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

        	// rootView is assigned before the thread starts because the work posted from run()
        	// reads that field.
        	new Thread(this).start();
       	}
        return this.rootView;
    }
    
    @Override
    public void onDestroy() {
    	// Detaching all children and dropping the reference lets the built cells be collected with
    	// the fragment; after this the reuse branch in onCreateView no longer has a tree to
    	// return.
    	if ( this.rootView != null ) {
    		this.rootView.removeAllViews();
    		this.rootView = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
		super.onResume();
		// activity is assigned in onCreate from getActivity(); without it none of the navigation
		// or footer calls can be made.
		if ( this.activity == null) {
			return;
		}
		this.activity.clearPending();
		if ( this.activity.navigationFragment != null ) {
			this.activity.navigationFragment.setLeftIcon(1);
			this.activity.navigationFragment.setLeftClickListener(1);
			this.activity.navigationFragment.setRightIcon(2);
			this.activity.navigationFragment.setRightClickListener(2);
		}
		// The footer is hidden only when the activity has a footer fragment.
		if ( this.activity.footerFragment != null) {
			this.activity.setFooterVisible(false);
		}
    }

	@Override
	public void run() {
    	// Runs on the worker thread started in onCreateView and does nothing there but post, so
    	// every view change below happens on the main thread as Android requires. Any exception
    	// thrown while posting is caught and ignored.
    	try {
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
		        public void run() {
		        	// Must come before either section so that headerHeight already holds the
		        	// header height when the container's top margin is set.
		        	addHeaderImage();
		        	if (settingId == 0) {
		        		addFaqSection();
		        	} else {
		        		addHowtoSection();
		        	}
		        	activity.showLoading(false);
		        }    	
		    });
    	} catch (Exception e) {}
	}
	
	/**
	 * Loads the header PNG from the directory given by getUrlCommonCommon and scales it by getEndX
	 * when that factor is not exactly 1.0. For example, a 640x200 bitmap with getEndX 1.5 becomes
	 * 960x300 and headerHeight becomes 300. BitmapFactory.decodeFile returns null for a missing or
	 * undecodable file, and the getWidth or getHeight call then throws NullPointerException.
	 */
	private void addHeaderImage() {
		String file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_header_img.png";
		Bitmap wall = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
		// Both dimensions are multiplied by getEndX only, so the image keeps its aspect ratio.
		if (activity.getEndX() != 1.0f) {
			wall = AppUtils.scaleBitmap(wall, wall.getWidth() * activity.getEndX(), wall.getHeight() * activity.getEndX());
		}
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(wall);
        rootView.addView(image);
        // Read after scaling, so the margin matches the pixels actually displayed.
        headerHeight = wall.getHeight();
	}
	
	/**
	 * Adds a bold section label to rootView, then fills a RelativeLayout with alternating question
	 * and answer cells and puts it into the scrolling frame below the header.
	 */
	private void addFaqSection() {
    	ScrollView parent = (ScrollView)rootView.findViewById(R.id.scrollView1);
    	final FrameLayout cellsContainer = (FrameLayout)parent.findViewById(R.id.setting_table_frame);
		// size is the product of both activity factors. With getEndX 1.5 and getEndY 1.2 it is
		// 1.8, so the label's top margin is (int)(25*1.8) = 45 and its left margin is
		// (int)(22*1.8) = 39.
		float size = activity.getEndY() * activity.getEndX();
		String strLabel = resources.getString(R.string.setting_table_faq);
		TextView label = new TextView(getActivity());
		label.setTextColor(Color.parseColor("#41413f"));
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		label.setTypeface(null, Typeface.BOLD);
		label.setText(strLabel);
    	RelativeLayout.LayoutParams layoutParamsLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	layoutParamsLabel.topMargin = (int)(25.0f * size);
    	layoutParamsLabel.leftMargin = (int)(22.0f * size);
    	label.setLayoutParams(layoutParamsLabel);
    	// The label is a direct child of rootView, not of the ScrollView found above, so it does
    	// not scroll with the cells.
    	rootView.addView(label);
    	
    	final RelativeLayout container = new RelativeLayout(getActivity());
    	int faqCount;
    	// When isExpanded is set, only the first question and its answer are built (2 rows);
    	// otherwise all 18 rows are built as nine pairs.
    	if (activity.isExpanded) {
    		faqCount = 2;
    	} else {
    		faqCount = 18;
    	}
    	for (int i = 0; i < faqCount; i++) {
			// Ids start at 1 because a RelativeLayout rule whose anchor is 0 is treated as having
			// no anchor, so a cell with id 0 could not be placed below.
			final int id = i + 1;
			QuestionCell questionCell = new QuestionCell(getActivity());
			questionCell.setId(id);
			// findViewWithTag compares tags with equals, so the Integer autoboxed from id + 1 in
			// the listener matches this Integer tag.
			questionCell.setTag(Integer.valueOf(id));
	    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	if (i > 0) {
	    		// i equals the previous cell's id, which chains each cell directly below the one
	    		// before; cell 1 has no rule and sits at the top.
	    		layoutParams.addRule(RelativeLayout.BELOW, i);
	    	}
		    questionCell.setLayoutParams(layoutParams);
		    
		    // even positions hold questions, odd positions hold answers
		    String strText = "";
		    // Each case sets a fallback text and replaces it with the string resource whenever
		    // resources is set, which onCreate does.
		    switch (i) {
			case 0:
				strText = "推奨環境を教えて下さい。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_spec_title);
				}
				break;
			case 1:
		        strText = "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";
				if (resources != null) {
					strText = resources.getString(R.string.faq_spec_text);
				}
				break;
			case 2:
				strText = "クーポンの種類を教えて下さい。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_kind_title);
				}
				break;
			case 3:
		        strText = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_kind_text);
				}
				break;
			case 4:
				strText = "クーポンの使い方を教えて下さい。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_used_title);
				}
				break;
			case 5:
		        strText = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_used_text);
				}
				break;
			case 6:
				strText = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_reversion_title);
				}
				break;
			case 7:
		        strText = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_coupon_reversion_text);
				}
				break;
			case 8:
				strText = "スタンプはどうやってもらえるのですか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_stamp_get_title);
				}
				break;
			case 9:
		        strText = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_stamp_get_text);
				}
				break;
			case 10:
				strText = "スタンプが貯まるとどうなるのですか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_stamp_complete_title);
				}
				break;
			case 11:
		        strText = "お得なクーポンをプレゼント致します。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_stamp_complete_text);
				}
				break;
			case 12:
				strText = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_history_title);
				}
				break;
			case 13:
		        strText = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_history_text);
				}
				break;
			case 14:
				strText = "次回来店予定を登録するとどうなるのですか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_reserve_title);
				}
				break;
			case 15:
		        strText = "予約日の前日に、プッシュ通知にてお知らせ致します。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_reserve_text);
				}
				break;
			case 16:
				strText = "お友達にどうやって紹介するのですか？";
				if (resources != null) {
					strText = resources.getString(R.string.faq_introduce_title);
				}
				break;
			case 17:
		        strText = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
				if (resources != null) {
					strText = resources.getString(R.string.faq_introduce_text);
				}
				break;
			}
		    
	        // createFaqItem receives the 0-based i, so its parity check makes odd i an answer
	        // cell: white background, reddish text, the answer icon on the FAQ screen, and no
	        // arrow.
	        final View child = questionCell.createFaqItem(i, strText);
	        container.addView(child);
	        // Answers start hidden and get no listener; continue skips the listener code below.
	        if (i % 2 != 0) {
	        	child.setVisibility(View.GONE);
	        	continue;
	        }
	        // A question with id n opens the cell tagged n + 1. For example, question i=2 has id 3
	        // and opens cell 4, built from i=3. Opening calls setArrowState(false) and closing
	        // calls setArrowState(true).
	        child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					QuestionCell current = (QuestionCell)v;
					QuestionCell next = (QuestionCell)container.findViewWithTag(id + 1);
					// Both row counts are even, so every question built here is followed by its
					// answer.
					if (next == null) {
						return;
					}
					if (next.getVisibility() == View.GONE) {
						current.setArrowState(false);
						next.setVisibility(View.VISIBLE);
					} else {
						current.setArrowState(true);
						next.setVisibility(View.GONE);
					}
				}
			});
    	}

    	// The container fills the frame, starting headerHeight pixels down and leaving
    	// (int)(150*size) pixels at the bottom; with size 1.8 that gap is 270.
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	layoutParams.topMargin = headerHeight;
    	layoutParams.bottomMargin = (int)(150.0f * size);
    	container.setLayoutParams(layoutParams);
    	container.setBackgroundColor(Color.BLACK);
    	cellsContainer.addView(container);
	}
	
	/**
	 * Builds the how-to guide in the same way as the FAQ. Here title rows alternate with hidden
	 * description rows, some rows depend on activity flags, and two header rows open a detail
	 * screen.
	 */
	private void addHowtoSection() {
    	ScrollView parent = (ScrollView)rootView.findViewById(R.id.scrollView1);
    	final FrameLayout cellsContainer = (FrameLayout)parent.findViewById(R.id.setting_table_frame);
		float size = activity.getEndY() * activity.getEndX();
		String strLabel = resources.getString(R.string.setting_table_howto);
		TextView label = new TextView(getActivity());
		label.setTextColor(Color.parseColor("#41413f"));
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		label.setTypeface(null, Typeface.BOLD);
		label.setText(strLabel);
    	RelativeLayout.LayoutParams layoutParamsLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	layoutParamsLabel.topMargin = (int)(25.0f * size);
    	layoutParamsLabel.leftMargin = (int)(22.0f * size);
    	label.setLayoutParams(layoutParamsLabel);
    	rootView.addView(label);
    	
    	RelativeLayout container = new RelativeLayout(getActivity());
    	int guideCount;
    	// With isExpanded set, 10 rows (five title and description pairs) are built with their own
    	// resource set; otherwise up to 17 rows are built.
    	if (activity.isExpanded) {
    		guideCount = 10;
    	} else {
    		guideCount = 17;
    	}
    	// Because skipped rows leave lastId unchanged, ids stay consecutive. For example, in the
    	// non-expanded guide with dialogShown set, cases 6 to 12 are skipped, so case 13 gets id 7
    	// and case 14 gets id 8.
    	int lastId = 1;
    	for (int i = 0; i < guideCount; i++) {
			final int id = lastId;
			// The listener is an anonymous class, so it captures the container through this final
			// local.
			final RelativeLayout container1 =container;
			QuestionCell questionCell = new QuestionCell(getActivity());
			questionCell.setId(id);
			questionCell.setTag(Integer.valueOf(id));
	    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	// The anchor is id - 1, the last cell actually added, rather than i, so the chain
	    	// stays unbroken when rows are skipped.
	    	if (id > 1) {
	    		layoutParams.addRule(RelativeLayout.BELOW, id - 1);
	    	}
		    questionCell.setLayoutParams(layoutParams);
		    
		    // bGuide marks description rows, which start hidden and have no toggle. bHeader marks
		    // the two rows in cases 7 and 8 that use the history cell background and open a detail
		    // screen. createItem maps these flags to the ids 21, 1 or 0.
		    boolean bGuide = false;
		    boolean bHeader = false;
		    String strText = "";
		    // In expanded mode, cases 6 to 9 have no fallback text, so those rows stay empty if
		    // resources is null.
		    if (activity.isExpanded) {
		    	switch (i) {
		    	case 0:
		    		strText = "クーポン";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_add_member_title);
		    		}
		    		break;
		    	case 1:
		    		bGuide = true;
		    		strText = "お店で使えるお得なクーポンが配信されます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_add_member_text);
		    		}
		    		break;
		    	case 2:
		    		strText = "ニュース";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_news_title);
		    		}
		    		break;
		    	case 3:
		    		bGuide = true;
		    		strText = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_news_text_zuttoride);
		    		}
		    		break;
		    	case 4:
		    		strText = "メニュー";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_request_load_service_title_zuttoride);
		    		}
		    		break;
		    	case 5:
		    		strText = "お店の商品やサービスなどを確認出来ます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_request_load_service_text_zuttoride);
		    		}
		    		bGuide = true;
		    		break;
		    	case 6:
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_stamp_title);
		    		}
		    		break;
		    	case 7:
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_stamp_text_zuttoride);
		    		}
		    		bGuide = true;
		    		break;
		    	case 8:
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_setting_title);
		    		}
		    		break;
		    	case 9:
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_setting_text_zuttoride);
		    		}
		    		bGuide = true;
		    		break;
		    	}
		    	
		    } else {
		    	switch (i) {
		    	case 0:
		    		strText = "クーポン";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_coupon_title);
		    		}
		    		break;
		    	case 1:
		    		bGuide = true;
		    		strText = "お店で使えるお得なクーポンが配信されます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_coupon_text);
		    		}
		    		break;
		    	case 2:
		    		strText = "ニュース";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_news_title);
		    		}
		    		break;
		    	case 3:
		    		bGuide = true;
		    		strText = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_news_text);
		    		}
		    		break;
		    	case 4:
		    		strText = "メニュー";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_menu_title);
		    		}
		    		break;
		    	case 5:
		    		bGuide = true;
		    		strText = "お店の商品やサービスなどを確認出来ます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_menu_text);
		    		}
		    		break;
		    	case 6:
		    		// When activity.dialogShown is set, cases 6 to 12, 15 and 16 are skipped,
		    		// leaving eight rows: cases 0 to 5, 13 and 14.
		    		if (!activity.dialogShown) {
			    		strText = "来店履歴";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_history_title);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 7:
		    		if (!activity.dialogShown) {
			    		bGuide = true;
			    		bHeader = true;
			    		strText = "次回来店予定とは";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_history_reserve_text);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 8:
		    		if (!activity.dialogShown) {
			    		bGuide = true;
			    		bHeader = true;
			    		strText = "タイムラインとは";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_history_timeline_text);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 9:
		    		if (!activity.dialogShown) {
			    		strText = "お友達に紹介";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_introduce_title);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 10:
		    		if (!activity.dialogShown) {
		    			strText = "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_introduce_text);
			    		}
			    		bGuide = true;
			    		break;
		    		}
		    		continue;
		    	case 11:
		    		if (!activity.dialogShown) {
			    		strText = "スタンプ";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_stamp_title);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 12:
		    		if (!activity.dialogShown) {
			    		strText = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_stamp_text);
			    		}
			    		bGuide = true;
			    		break;
		    		}
		    		continue;
		    	case 13:
		    		strText = "設定";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_setting_title);
		    		}
		    		break;
		    	case 14:
		    		bGuide = true;
		    		strText = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
		    		if (resources != null) {
		    			strText = resources.getString(R.string.howto_setting_text);
		    		}
		    		break;
		    	case 15:
		    		if (!activity.dialogShown) {
			    		strText = "アクセス";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_access_title);
			    		}
			    		break;
		    		}
		    		continue;
		    	case 16:
		    		if (!activity.dialogShown) {
			    		bGuide = true;
			    		strText = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
			    		if (resources != null) {
			    			strText = resources.getString(R.string.howto_access_text);
			    		}
			    		break;
		    		}
		    		continue;
		    	default:
		    		strText = null;
		    		break;
		    	}
		    }
		    
	        // Only the flags and the text reach the cell; the row index does not.
	        final View child = questionCell.createItem(bGuide, strText, bHeader);
	        container.addView(child);
	        // Header rows are also guide rows, so they start hidden too, and only plain title rows
	        // receive the toggle listener.
	        if (bGuide) {
	        	child.setVisibility(View.GONE);
	        } else if (!bHeader) {
	        	child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QuestionCell current = (QuestionCell)v;
						QuestionCell next = (QuestionCell)container1.findViewWithTag(id + 1);
						if (next == null) {
							return;
						}
						if (next.getVisibility() == View.GONE) {
							current.setArrowState(false);
							next.setVisibility(View.VISIBLE);
						} else {
							current.setArrowState(true);
							next.setVisibility(View.GONE);
						}
				    	// In the non-expanded guide without dialogShown, no row is skipped, so id
				    	// 7 is the history title (case 6) and ids 8 and 9 are its two header rows
				    	// (cases 7 and 8). This branch toggles the second header along with the
				    	// first. When dialogShown is set, id 7 is the settings title instead,
				    	// which is why the flag is checked here.
				    	if (id == 7 && !activity.dialogShown && !activity.isExpanded) {
				    		QuestionCell next2 = (QuestionCell)container1.findViewWithTag(id + 2);
				    		if (next2.getVisibility() == View.GONE) {
				    			next2.setVisibility(View.VISIBLE);
				    		} else {
				    			next2.setVisibility(View.GONE);
				    		}
				    	}
					}
				});
	        }
	        
	        // The reserve row (id 8) sends SETTING_ID 0 and the timeline row (id 9) sends 1. Each
	        // is passed with this fragment's tag and the event name move_setting_detail to the
	        // callback inherited from the base fragment.
	        if (bHeader && !activity.dialogShown) {
	        	child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
			        	Bundle bundle = new Bundle();
			        	bundle.putInt("SETTING_ID", id == 8 ? 0 : 1);
			        	callback.onLog(tag, "move_setting_detail", bundle);
					}
				});
	        }
	        // entries skipped with continue do not consume an id
	        lastId++;
    	}

    	// The container uses the same layout as in the FAQ: a top margin of headerHeight, a bottom
    	// margin of 150*size, and a black background.
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	layoutParams.topMargin = headerHeight;
    	layoutParams.bottomMargin = (int)(150.0f * size);
    	container.setLayoutParams(layoutParams);
    	container.setBackgroundColor(Color.BLACK);
    	cellsContainer.addView(container);
	}

	
    /**
     * A FrameLayout that builds its own children from a style id and keeps its arrow image so that
     * a tap can swap it. It reads the outer fragment's activity and settingId.
     */
    private class QuestionCell extends FrameLayout {
        ImageView arrowView;

        public QuestionCell(Context context) {
          super(context);
        }

        /**
         * Header takes precedence over guide. Both 21 and 1 are odd, so on the guide screen
         * (settingId 1) both get the wider description label; 21 then gets its own background and
         * arrow, while 1 ends up as a white cell with no arrow.
         */
        private FrameLayout createItem(boolean bGuide, String text, boolean bHeader) {
        	int id = 0;
        	if (bHeader) {
        		id = 21;
        	} else if (bGuide) {
        		id = 1;
        	}
        	return createFaqItem(id, text);
        }
        
        /**
         * Adds the optional icon, the label and, for most ids, the arrow to this cell, and returns
         * the cell itself so that callers can add it to their container.
         */
        private FrameLayout createFaqItem(int id, String text) {
	        float size = activity.getEndY() * activity.getEndX();
	        String file;
	        Bitmap image;
	        
	        // The answer icon is drawn only on the FAQ screen for odd ids. Its scaled bitmap size
	        // becomes its layout size, and ScaleType.CENTER keeps it from being stretched.
	        if (settingId == 0 && id % 2 != 0) {
	        	file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_a.png";
                image = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
                if (activity.getEndX() != 1.0f) {
                    image = AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight() * activity.getEndX());
                }
	        	
	        	ImageView iconView = new ImageView(getActivity());
	    		iconView.setScaleType(ScaleType.CENTER);
	    		iconView.setImageBitmap(image);
	    		FrameLayout.LayoutParams layoutParamsIconView = new FrameLayout.LayoutParams(image.getWidth(), image.getHeight());
	    	    layoutParamsIconView.topMargin = (int)(20.0f * size);
	    	    layoutParamsIconView.leftMargin = (int)(35.0f * size);
	    	    iconView.setLayoutParams(layoutParamsIconView);	        
	        	
	    	    addView(iconView);

	        }
	        
	        TextView labelView = new TextView(getActivity());
	        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	        labelView.setTypeface(null, Typeface.BOLD);
	        labelView.setLineSpacing(1.2f, 1.2f);

	        LayoutParams layoutParamsLabelView;
	        // The label width is a fraction of activity.getDensity(): 0.73 for FAQ answers, 0.85
	        // for guide descriptions and 0.83 otherwise. For example, if getDensity returned 1000,
	        // a FAQ answer label would be 730 pixels wide, placed 90*size from the left next to
	        // the icon.
	        if (settingId == 0 && id % 2 != 0) {
	        	layoutParamsLabelView = new FrameLayout.LayoutParams((int)(0.73 * activity.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT);
		    	layoutParamsLabelView.leftMargin = (int)(90.0f * size);
				labelView.setTextColor(Color.parseColor("#5b5b5a"));
	        } else if (settingId == 1 && id % 2 != 0) {
	        	layoutParamsLabelView = new FrameLayout.LayoutParams((int)(0.73 * activity.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT);
	        	layoutParamsLabelView = new FrameLayout.LayoutParams((int)(0.85 * activity.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT);
		    	layoutParamsLabelView.leftMargin = (int)(50.0f * size);
				labelView.setTextColor(Color.parseColor("#5b5b5a"));
	        } else {
	        	layoutParamsLabelView = new FrameLayout.LayoutParams((int)(0.83 * activity.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT);
		    	layoutParamsLabelView.leftMargin = (int)(30.0f * size);
		    	labelView.setTextColor(Color.parseColor("#5b5b5a"));
	        }
	    	// All labels get the same 20*size top and bottom margins, which set the cell's height
	    	// around the wrapped text.
	    	layoutParamsLabelView.topMargin = (int)(20.0f * size);
	    	layoutParamsLabelView.gravity = Gravity.CENTER_VERTICAL;
	    	layoutParamsLabelView.bottomMargin = (int)(20.0f * size);

	        labelView.setText(text);

	        addView(labelView, layoutParamsLabelView);
        	
	        // The default arrow is the icon_up image, the same one setArrowState(true) loads, so a
	        // closed cell looks the same before and after it is toggled.
	        file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_up.png";
	        Bitmap wall = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				wall = AppUtils.scaleBitmap(wall, wall.getWidth() * activity.getEndX(), wall.getHeight() * activity.getEndX());
			}
	        
	        arrowView = new ImageView(getActivity());
    		arrowView.setScaleType(ScaleType.CENTER);
    		arrowView.setImageBitmap(wall);
    		
    		FrameLayout.LayoutParams layoutParamsCellsContainer;
    		// Checked before parity because 21 is odd. Header rows swap the background and the
    		// arrow for the history cell and howto arrow images.
    		if (id == 21) {
	    		file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png";
	    		Bitmap background = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
	    		this.setBackground(new BitmapDrawable(getResources(), background));
	    		
		        file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_howto_arrow.png";
		        wall = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
				if (activity.getEndX() != 1.0f) {
					wall = AppUtils.scaleBitmap(wall, wall.getWidth() * activity.getEndX(), wall.getHeight() * activity.getEndX());
				}
	    		
	    		arrowView.setImageBitmap(wall);    		
	    		layoutParamsCellsContainer = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		} else if (id % 2 != 0) {
    			this.setBackgroundColor(Color.WHITE);
    			labelView.setTextColor(Color.parseColor("#c86b67"));
    			return this;
    		} else {
	    		// Even ids, the questions and titles, get the question cell background together
	    		// with the default arrow.
	    		file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_question_cell.png";
	    		Bitmap background = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
	    		this.setBackground(new BitmapDrawable(getResources(), background));
	
	    		layoutParamsCellsContainer = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		}
    		// The arrow sits at the right edge, centred vertically and inset by (int)(25*size)
    		// pixels.
    		layoutParamsCellsContainer.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    		layoutParamsCellsContainer.rightMargin = (int)(25.0f * size);
    		
    		addView(arrowView, layoutParamsCellsContainer);
    		return this;
        }
        
        /**
         * true loads icon_up, the image cells start with, and false loads icon_down; the listeners
         * pass false when they open a cell. Only cells whose arrowView was added, the questions
         * and titles, are toggled this way.
         */
        private void setArrowState(boolean isOpen) {
        	String file;
	        
	        if (isOpen) {
		        file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_up.png";
	        } else {
		        file = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_down.png";
	        }
	        Bitmap wall = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
			if (activity.getEndX() != 1.0f) {
				wall = AppUtils.scaleBitmap(wall, wall.getWidth() * activity.getEndX(), wall.getHeight() * activity.getEndX());
			}
	        
    		arrowView.setImageBitmap(wall);
    		arrowView.invalidate();
        }
    }	
}
