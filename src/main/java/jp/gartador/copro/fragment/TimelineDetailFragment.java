/*
 * Shows a scrollable timeline of the entries in RootActivityImpl.requestParams as rows of a
 * GridView. Each row draws a date marker, a comment (a balloon, or plain text with an edit button)
 * and up to four image thumbnails. onCreate turns on the activity's loading state, and
 * onCreateView builds the root view and starts a thread whose run() waits 400 ms and then posts
 * populateTimeline to the main thread, which fills the items list and attaches a TimelineAdapter.
 * The adapter's getView builds a TimelineItemView for each new row with bindEntry, then restyles
 * it for its position with updateVisibility, bindEditMode or bindCommentStyle, and updateThumbs.
 * Thumbnails arrive asynchronously from PalletImageManager in onResult, and navigation requests
 * leave through the inherited callback.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.TimeLineList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implements Runnable so the fragment itself can be handed to a new Thread. run() is the delayed
 * load started both from onCreateView and from onResume.
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements
        Runnable {

	/**
	 * Kept across onCreateView calls so the same view tree is returned again instead of being
	 * rebuilt. onDestroy sets it to null, which the posted loader checks before touching views.
	 */
	RelativeLayout rootView;
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Holds one TimelineItemView per timeline entry. The adapter's getCount reads its size, so it
	 * must be rebuilt whenever the entry list changes. onDestroy sets it to null as a signal that
	 * the fragment is gone.
	 */
	private List<TimelineItemView> items = new ArrayList<TimelineItemView>();

	/**
	 * Setup runs only on a fresh creation. When the fragment is restored from saved state,
	 * activity and resources stay unset and no loading indicator is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "TimelineDetailFragment";
		if(savedInstanceState == null){
			// The activity and its Resources are cached here and used by every view-building
			// method below. They are read before onCreateView runs.
			activity = (RootActivityImpl)getActivity();	
			resources = getActivity().getResources();
			// flagS and the loading indicator are switched off again by populateTimeline, or by
			// the early return in run() when the fragment was destroyed first.
			activity.flagS = true;
			activity.showLoading(true);
			// The unread-timeline message is sent only when the id list exists and is non-empty. A
			// null list and an empty list are both skipped.
			if(RootActivityImpl.userInfo.getUnreadTimelineIds() != null && RootActivityImpl.userInfo.getUnreadTimelineIds().size() != 0) {
				callback.onMessage(tag, "update_unread_timeline", null);
			}
		}
	}

	/**
	 * Returns the cached rootView if one exists. Otherwise it builds the view only when there is
	 * no saved state; a restored fragment with no cached view returns null here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A View can have only one parent, and Android throws IllegalStateException when a view
		// that still has a parent is re-added. So the cached root is detached from its old
		// container before it is returned.
		if(rootView != null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) parent.removeView(rootView);
			return rootView;
		}
		if(savedInstanceState == null){
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);			
			// 背景画像追加
			File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png");
	        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
	        // A BitmapDrawable built on a null bitmap simply draws nothing, so a missing
	        // background leaves the root transparent rather than crashing.
	        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			BitmapDrawable bgB = new BitmapDrawable(resources, bitmap);
			// View.setBackground exists only from API 16. Older releases need the deprecated
			// setBackgroundDrawable, and this same split recurs for every background set in this
			// file.
			if(android.os.Build.VERSION.SDK_INT < 16) {
				rootView.setBackgroundDrawable(bgB);
			} else {
				rootView.setBackground(bgB);
			}
			// Loading is deferred to run(), which sleeps and then posts back to the main thread,
			// so this method returns the empty layout immediately while the loading indicator is
			// up.
			new Thread(this).start();							
		}
		return rootView;
	}
	
	/**
	 * Clearing and nulling items and rootView before super.onDestroy lets a loader callback still
	 * queued on the main looper see the nulls and bail out, instead of populating a dead view.
	 */
	@Override
	public void onDestroy() {
		if(items != null) {
			items.clear();
			items = null;
		}
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Must run on the main thread because it creates views and sets the adapter. It reads rootView
	 * and activity, so callers check that the fragment still has its view first.
	 */
	private void populateTimeline() {
		
		// The GridView's own background is removed so that the root background set in onCreateView
		// shows through behind the rows.
		GridView grid = (GridView)rootView.findViewById(R.id.gridView1);
		Date lastDate = null;
		if(android.os.Build.VERSION.SDK_INT < 16) {
			grid.setBackgroundDrawable(null);
		} else {
			grid.setBackground(null);
		}
		
		if(items != null) {
			if(items.size()>0){
				items.clear();
			}
		}
		// A new list replaces the old one on every reload, so the adapter built below counts
		// exactly the entries now in requestParams.
		items = new ArrayList<TimelineItemView>();
		// Becomes true after the first entry that gets the full balloon treatment. Later entries
		// whose author is "user" are then shown as comment lines.
		boolean hasPrevious = false;

        List<TimeLineList.TimeLineItem> timelineList = RootActivityImpl.requestParams.getItems();
		// Entries are processed in list order. The date grouping below assumes that order is
		// chronological, since each entry is compared only with the one before it.
		for (TimeLineList.TimeLineItem en : timelineList) {
            TimelineItemView item = new TimelineItemView(getActivity());
			FrameLayout listRow = new FrameLayout(getActivity());
			boolean newDate = true;

			// The first entry has no predecessor, so newDate stays true and it always starts a
			// date group. For example, entries on day A, day A and day B give newDate values of
			// true, false and true.
			if(lastDate != null) {	
				newDate =	isDifferentDay(lastDate, en.getReserveDate());
			}
			// lastDate is updated after the comparison, so each entry is compared with its
			// immediate predecessor and not with the first entry of the group.
			lastDate = en.getReserveDate();				

			// 2つ目以降のユーザー投稿はコメント欄表示
			if(hasPrevious && en.getAuthor().equals("user")){
				// A "user" entry after the first is bound as a plain text line. The date header is
				// still built, and its visibility is decided later per row.
				item.bindEntryWithLine(en, newDate);
			} else {	
				// バルーン&日付欄挿入
				item.bindEntryFull(en, hasPrevious, newDate);
				// Any entry bound in full, whether first or not written by "user", marks that a
				// previous balloon exists. From then on, "user" entries take the comment-line
				// branch.
				hasPrevious = true;
			}

            items.add(item);			
		}
		// The adapter does not copy items. getCount reads the fragment's items field directly, and
		// getView reads entries by position from requestParams.
		TimelineAdapter adapter = new TimelineAdapter(getActivity(), R.layout.grid_layout, items);
		grid.setAdapter(adapter);	
  
		// データ読み込み完了したら
		activity.flagS = false;
		activity.showLoading(false);
	}		
	
	/**
	 * Formats both dates with the same locale-chosen pattern and compares the strings. Only the
	 * year, month and day fields count, so 23:59 on one day and 00:01 on the next differ, while
	 * two times on the same day do not. The JVM default time zone decides which day a Date falls
	 * on.
	 */
	private boolean isDifferentDay(Date pre, Date now) {
		//これまでの日付と比較
		
		SimpleDateFormat formatDate = null;
		
		// Locale strings containing "ja", or equal to "zh_TW" or "yo", use year-first order.
		// Strings containing "th" or "vi" use day-first order, and every other locale uses
		// month-first order. The order does not change the result here, because both dates share
		// one pattern.
		if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
			formatDate=	new SimpleDateFormat("yyyy/MM/dd");
		} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
			formatDate=	new SimpleDateFormat("dd/MM/yyyy");
		} else {
			formatDate=	new SimpleDateFormat("MM/dd/yyyy");
		}
						
		return !formatDate.format(pre).equals(formatDate.format(now));
	}
	
	/**
	 * Besides restoring the navigation and footer state, onResume reloads the list when the
	 * activity reports that new data has arrived.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// isDataLoaded is reset right after the reload thread starts, so one data change triggers
		// one reload even if onResume runs again.
		if(activity != null && activity.isDataLoaded) {			
			new Thread(this).start();
			activity.isDataLoaded = false;
		}
		if(activity != null){
			// The left and right navigation slots each get the same code for their icon and their
			// click listener. The footer is reset and then hidden while this screen is showing.
			activity.clearPending();
			if(activity.navigationFragment != null) {
				activity.navigationFragment.setLeftIcon(1);
				activity.navigationFragment.setLeftClickListener(1);
				activity.navigationFragment.setRightIcon(2);
				activity.navigationFragment.setRightClickListener(2);
			}
			if(activity.footerFragment != null){
	            activity.footerFragment.selectAll();
	            activity.setFooterVisible(false);
	        }
		}
	}

	/**
	 * Runs on the worker thread started from onCreateView or onResume. Only the sleep happens off
	 * the main thread; all view work is posted to the main looper.
	 */
	@Override
	public void run() {
		try {
			// The 400 ms pause lets the fragment's layout attach before the grid is filled. Any
			// exception, including an interrupt during the sleep, is swallowed by the empty catch,
			// so no load happens in that case.
			Thread.sleep(400);
			// Views may only be touched on the thread that created them. A Handler bound to the
			// main Looper moves the population step onto that thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// If onDestroy has already run, the view and list are null. The loader then
					// only turns the loading state off so the indicator does not stay on screen.
					if(rootView == null || items == null) { activity.flagS = false; activity.showLoading(false); return; }
					populateTimeline();
		            
		            //ハウツー
					ImageView hw = (ImageView)rootView.findViewById(R.id.imageView1);
			        hw.setVisibility(View.VISIBLE);
			        // ratio is the product of the activity's two end factors and scales every
			        // hand-placed margin in this file. For example, factors of 1.2 and 1.25 give
			        // 1.5.
			        float ratio = activity.getEndY() * activity.getEndX();
		        	RelativeLayout.LayoutParams itemP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		        	// The how-to image's left margin is 105 times ratio, truncated. With a ratio
		        	// of 1.5 that gives (int)157.5 = 157 px.
		        	int ww = (int)(105*ratio);
		        	itemP.leftMargin = ww;
		        	hw.setLayoutParams(itemP);
		        	
		        	activity.trackScreen(getActivity().getString(R.string.ga_timeline));
				}
			});
		} catch (Exception e) {}
	}
	
    // Timelineの項目
    private class TimelineItemView extends FrameLayout implements PalletImageManager.ResultListener {

        /**
         * Four thumbnail slots, laid out as two rows of two by buildThumbRows and filled by
         * onResult. They stay null until buildThumbRows runs, so clearThumbs and updateThumbs
         * depend on it.
         */
        ImageView thumb1;
        ImageView thumb2;
        ImageView thumb3;
        ImageView thumb4;
        /**
         * Holds the comment row and, below it, the thumbnail rows. The adapter adds it to the row
         * container next to frame.
         */
        private LinearLayout commentLayout;
        private LinearLayout row1;
        private LinearLayout row2;
        private TimeLineList.TimeLineItem entry;
        private TextView monthLabel;
        private TextView dayLabel;
        private TextView commentText;
        private ImageView circleImage;
        private ImageView pointImage;
        private ImageButton howtoButton;
        private ImageButton editButton;
        private ImageView backgroundImage;
        private ImageView lineImage;
        /**
         * Image ids requested for each thumbnail slot. onResult compares incoming serial ids
         * against them, and -1 means no request has been made for that slot yet.
         */
        int id1 = -1, id2 = -1, id3 = -1, id4 = -1;

        /**
         * Each item view owns its own loader and registers itself as the listener, so results
         * reach the item that asked for them.
         */
        private PalletImageManager imageLoader = new PalletImageManager(getActivity());
        /**
         * Receives the background, the timeline line and the date header (circle, labels and
         * point). The adapter places it in the row container under commentLayout.
         */
        private FrameLayout frame;

        /**
         * A row view for one timeline entry. Its child views are built by one of the bind methods
         * and then restyled per position by the adapter.
         */
        public TimelineItemView(Context context) {
            super(context);
            imageLoader.setListener(this);
            frame = new FrameLayout(getActivity());
        }

        /**
         * Creates the circle, month label, day label and point image and adds them to frame. Every
         * call adds new views, so calling it twice on one item stacks duplicates. updateVisibility
         * later chooses between the circle with its labels and the point.
         */
        private void buildDateHeader(TimeLineList.TimeLineItem en, boolean newDate) {
            float ratio = activity.getEndY() * activity.getEndX();
            File fileNumCircle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/date_circle.png");
            Bitmap bitNumCircle = BitmapFactory.decodeFile(fileNumCircle.getAbsolutePath());
            // The circle is scaled to a square whose side is 0.2 of getDensity(), truncated. If
            // getDensity() returned 1000, the circle would be 200 by 200 px, and that size is
            // reused for the label boxes below.
            bitNumCircle = AppUtils.scaleBitmap(bitNumCircle, (int)(activity.getDensity() * 0.2), (int)(activity.getDensity() * 0.2));
			 //背景
            File fileBG = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png");
            // The same timeline_bg.png image is loaded again as the circle's background drawable,
            // behind the circle bitmap.
            Bitmap bitBG = BitmapFactory.decodeFile(fileBG.getAbsolutePath());				
            BitmapDrawable bgB = new BitmapDrawable(getResources(), bitBG);									
            circleImage = new ImageView(getActivity());
            circleImage.setAdjustViewBounds(false);
            circleImage.setImageBitmap(bitNumCircle);
            circleImage.setBackground(bgB);
            // The layout box uses the scaled bitmap's pixel size. With setAdjustViewBounds(false)
            // the view keeps exactly that box, and the margins place it 39 and 30 ratio units from
            // the left and top.
            FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams(bitNumCircle.getWidth(), bitNumCircle.getHeight());
            int ww = (int)(39*ratio);
            itemP.leftMargin = ww;
            ww = (int)(30*ratio);
            itemP.topMargin = ww;
            itemP.gravity = Gravity.TOP;
            circleImage.setLayoutParams(itemP);
            frame.addView(circleImage);
				
            SimpleDateFormat formatDate = null;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                formatDate=	new SimpleDateFormat("yyyy/MM/dd");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                formatDate=	new SimpleDateFormat("dd/MM/yyyy");
            } else {
                formatDate=	new SimpleDateFormat("MM/dd/yyyy");
            }
            // Splitting on "/" gives three fields in the locale's order. For example, "yyyy/MM/dd"
            // yields year, month and day, while "MM/dd/yyyy" yields month, day and year.
            String[] date = formatDate.format(en.getReserveDate()).split("/");
            // 曜日
            Calendar calendar = Calendar.getInstance();
            calendar.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]), Integer.valueOf(date[2]), 0, 0,0);
            AppUtils.getWeekdayJapanese(calendar.get(Calendar.DAY_OF_WEEK));                            	
            // 月
            monthLabel = new TextView(getActivity());
            // The text size is given in sp (the unit of the float setTextSize overload) and is
            // scaled by the horizontal end factor only.
            monthLabel.setTextSize(14*activity.getEndX());
            monthLabel.setTextColor(Color.parseColor("#cf393a"));
            monthLabel.setTypeface(null, Typeface.BOLD);

            // In every branch the first label shows month and day in the locale's order and the
            // second shows the year. For year-first order these are fields 1/2 and 0; for the
            // other two orders they are fields 0/1 and 2.
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                monthLabel.setText(date[1]+"/"+date[2]);
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                monthLabel.setText(date[0]+"/"+date[1]);
            } else {
                monthLabel.setText(date[0]+"/"+date[1]);
            }
			
            // Month label offsets are 70 and 75 ratio units from the top and left. Its box reuses
            // the circle's bitmap size, so the text is laid out inside the circle's footprint.
            int topM = (int)(70*ratio);
            int leftM = (int)(75*ratio);
				
            itemP = new LayoutParams(bitNumCircle.getWidth(), bitNumCircle.getHeight());
            itemP.leftMargin = leftM;
            itemP.topMargin = topM;
            itemP.gravity = Gravity.TOP;
            monthLabel.setLayoutParams(itemP);
            frame.addView(monthLabel);

            // 日
            dayLabel = new TextView(getActivity());
            // The day label's top margin of 102 ratio units places it below the month label at 70.
            // Both use the circle's box size.
            dayLabel.setGravity(Gravity.CENTER_HORIZONTAL);				
            dayLabel.setTextSize(12*activity.getEndX());
            dayLabel.setTextColor(Color.parseColor("#cf393a"));
            dayLabel.setTypeface(null, Typeface.BOLD);

            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                dayLabel.setText(date[0]);
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                dayLabel.setText(date[2]);
            } else {
                dayLabel.setText(date[2]);
            }
			
            itemP = new LayoutParams(bitNumCircle.getWidth(), bitNumCircle.getHeight());
            ww = (int)(102*ratio);												
            itemP.topMargin = ww;
            ww = (int)(38*ratio);
            itemP.leftMargin = ww;
            itemP.gravity = Gravity.TOP;
            dayLabel.setLayoutParams(itemP);
            frame.addView(dayLabel);		
				
            // linePoint
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_point.png");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Scaling is skipped when the factor is exactly 1.0, because the decoded bitmap is
            // already at the wanted size and decoding once is enough.
            if(activity.getEndX() != 1.0f) {												
                bitmap = AppUtils.scaleBitmap(bitmap, (int)(bitmap.getWidth()*activity.getEndX()), (int)(bitmap.getHeight()*activity.getEndX()));
            }

            pointImage = new ImageView(getActivity());
            pointImage.setAdjustViewBounds(false);
            pointImage.setImageBitmap(bitmap);
            // applyDimension converts 13 dp to pixels using the display density. At a density of
            // 2.0 that is 26 px, so the point's view box is 26 px square whatever the bitmap's
            // size.
            int ww2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 13, getActivity().getResources().getDisplayMetrics());
            itemP = new LayoutParams(ww2, ww2);
            ww = (int)(35*ratio);
            itemP.topMargin = ww;
            ww = (int)(98*ratio);
            itemP.leftMargin = ww;
            itemP.gravity = Gravity.TOP;
            pointImage.setLayoutParams(itemP);
            frame.addView(pointImage);
        }

        /**
         * Drops any previous images before new ones are requested, so a recycled row does not
         * briefly show the last entry's pictures. All four thumbnails must already exist.
         */
        public void clearThumbs() {
            thumb1.setImageBitmap(null);
            thumb2.setImageBitmap(null);
            thumb3.setImageBitmap(null);
            thumb4.setImageBitmap(null);
        }

        /**
         * Called by the loader, possibly off the main thread. The serial id is either the literal
         * "maintenance" or the decimal image id that updateThumbs passed in.
         */
        @Override
        public void onResult(final Bitmap bitmap, final String serialID) {

            try {

                // A maintenance result is forwarded to the host and no thumbnail is touched.
                if (serialID.equals("maintenance")) {
                    callback.onMessage(tag, "maintenance", null);
                    return;
                }

                // The thumbnail update is posted to the main looper because ImageView may only
                // change on the UI thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slots are checked in order and the first match wins. If the same id
                        // is in slots 1 and 2, only thumb1 receives the bitmap. A result whose id
                        // matches no slot is dropped.
                        int requestId = Integer.valueOf(serialID);
                        if (id1 == requestId) {
                            if (thumb1 != null) {
                                thumb1.setImageBitmap(bitmap);
                                thumb1.invalidate();
                            }
                        } else if (id2 == requestId) {
                            if (thumb2 != null) {
                                thumb2.setImageBitmap(bitmap);
                                thumb2.invalidate();
                            }
                        } else if (id3 == requestId) {
                            if (thumb3 != null) {
                                thumb3.setImageBitmap(bitmap);
                                thumb3.invalidate();
                            }
                        } else if (id4 == requestId) {
                            if (thumb4 != null) {
                                thumb4.setImageBitmap(bitmap);
                                thumb4.invalidate();
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        /**
         * Builds every child view that the adapter's later restyling calls rely on: background,
         * line, date header, comment text, edit button, how-to button and thumbnail rows.
         * bindEditMode, bindCommentStyle, updateVisibility and updateThumbs dereference these, so
         * this must run first on each new item.
         */
        public void bindEntry(TimeLineList.TimeLineItem entry) {
        	
            this.entry = entry;
            Bitmap bm = null;
            float ratio = activity.getEndY() * activity.getEndX();
            int ww = 0;
			//背景
            File fileBG = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png");
            Bitmap bitBG = BitmapFactory.decodeFile(fileBG.getAbsolutePath());
            // The background bitmap is scaled in both directions by the horizontal end factor. For
            // example, a 100 by 80 px image with a factor of 1.5 becomes 150 by 120 px.
            if(activity.getEndX() != 1.0f) {
            	bitBG = AppUtils.scaleBitmap(bitBG, (int)(bitBG.getWidth()*activity.getEndX()), (int)(bitBG.getHeight()*activity.getEndX()));
            }
            backgroundImage = new ImageView(getActivity());
            backgroundImage.setImageBitmap(bitBG);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER);                
            // The background is centred without scaling inside a 60 dp square box. At a density of
            // 3.0 that box is 180 px.
            int dd = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (float) 60, getActivity().getResources().getDisplayMetrics());	
            FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams(dd, dd);
            int edgeM = (int)(10*ratio);
            itemP.gravity = Gravity.TOP;
            // The negative top margin pulls the background up by 10 ratio units past the frame's
            // top edge. edgeM is reused later as the edit button's right margin.
            itemP.topMargin = -edgeM;
            backgroundImage.setLayoutParams(itemP);                
            frame.addView(backgroundImage);						

			// バルーンと月日、リンクにかかるTimeline線									
			bm = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
			// Only the height of the line bitmap is scaled, so its width stays at the resource's
			// decoded width.
			if(activity.getEndX() != 1.0f) {
				bm = AppUtils.scaleBitmap(bm, bm.getWidth(), (int)(bm.getHeight()*activity.getEndX()));
			}
            lineImage = new ImageView(getActivity());
            lineImage.setAdjustViewBounds(false);
            lineImage.setImageBitmap(bm);
            int ww2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 30, getActivity().getResources().getDisplayMetrics());
            itemP = new LayoutParams(LayoutParams.WRAP_CONTENT, ww2);
            ww = (int)(90*ratio);
            itemP.topMargin = ww;
            ww = (int)(87*ratio);
            itemP.leftMargin = ww;
            itemP.gravity = Gravity.TOP;
            lineImage.setLayoutParams(itemP);
            frame.addView(lineImage);		
			
            // newDate is passed as false, but buildDateHeader creates the same views either way.
            // Which marker shows is set later by updateVisibility.
            buildDateHeader(entry, false);

            //コメントレイアウト            
            int heightV = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The tag string identifies this layout so it can be found by tag.
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout fl = new FrameLayout(getActivity());
                   
            // バルーン追加
            int widthV2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 6, getActivity().getResources().getDisplayMetrics());				
            commentText = new TextView(getActivity());
            // The scaled size is truncated to whole sp before it is set. With a factor of 1.25, 12
            // × 1.25 = 15 sp, and with 1.1 it becomes (int)13.2 = 13 sp.
            commentText.setTextSize((int)(12*activity.getEndX()));
            // setLineSpacing takes an extra pixel amount and a multiplier, so each line is 1.2
            // times its normal height plus 1.2 px.
            commentText.setLineSpacing((float)1.2, (float)1.2);
            commentText.setTextColor(Color.parseColor("#58585a"));
            // Right padding of 30 ratio units keeps the text clear of the edit button drawn at the
            // top right of the same frame.
            commentText.setPadding(0, 0, (int)(30 * ratio), 0);
            
            commentText.setText(entry.getContent());
            					
            // The plain comment text is 210 dp wide. Its height wraps the content, so long
            // comments grow the row downward.
            ww2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 210, getActivity().getResources().getDisplayMetrics());
            itemP = new LayoutParams(ww2, heightV);
            itemP.gravity = Gravity.TOP;
            int textTopM = (int)(20*ratio);
            itemP.topMargin = textTopM;
            commentText.setLayoutParams(itemP);                 
            fl.addView(commentText);
                       
            // The comment frame fills the width and leaves a bottom margin of 50 ratio units
            // before the thumbnail rows.
            itemP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightV);
            ww = (int)(50*ratio);
            itemP.bottomMargin = ww;
            itemP.gravity = Gravity.TOP;
            fl.setLayoutParams(itemP); 
            
            // 編集アイコン
			 File file2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_write.png");
             // The write icon is read from the common assets folder and scaled by the horizontal
             // end factor unless that factor is exactly 1.0.
             Bitmap bitEdit = BitmapFactory.decodeFile(file2.getAbsolutePath());
             if(activity.getEndX() != 1.0f) {
				 bitEdit = AppUtils.scaleBitmap(bitEdit, (int)(activity.getEndX()*bitEdit.getWidth()), (int)(activity.getEndX()*bitEdit.getHeight()));	
			 }
             
             int ww3 = (int) TypedValue.applyDimension(
                     TypedValue.COMPLEX_UNIT_DIP, (float) 30, getActivity().getResources().getDisplayMetrics());
            // The edit button's background is cleared so that only the icon bitmap shows, without
            // the default button frame.
            editButton = new ImageButton(getActivity()); 

			if(android.os.Build.VERSION.SDK_INT < 16) {
				editButton.setBackgroundDrawable(null);
			} else {
				editButton.setBackground(null);
			}		
           
            editButton.setAdjustViewBounds(false);            
            editButton.setImageBitmap(bitEdit);
            //编辑
            itemP = new LayoutParams(ww3 , ww3);            
			// Combining TOP and RIGHT gravity pins the 30 dp button to the frame's top right
			// corner. Its top margin matches the text's, so both start on the same line.
			itemP.gravity = Gravity.TOP | Gravity.RIGHT;
            itemP.topMargin = textTopM;
            itemP.rightMargin = edgeM;
			editButton.setLayoutParams(itemP);
			fl.addView(editButton);
            
            int ww4 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 240, getActivity().getResources().getDisplayMetrics());           

            itemP = new LayoutParams((int)(activity.getDensity()*0.659), LayoutParams.WRAP_CONTENT);                
            itemP.gravity = Gravity.TOP;
            ww = (int)(215*ratio);
            itemP.leftMargin = ww;
            //行調整
            int allCount = (int)(activity.getDensity()*0.69) - ((int)(40*ratio) + (int)(15*ratio));
            int sizeli = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 12, getActivity().getResources().getDisplayMetrics());
            String str = resources.getString(R.string.timeline_install_txt);
			int number = str.length();
			int menber = allCount/sizeli;
			int lineCount = number/menber;
                
			int index = 1;							
			int emark = 0;

			// 句読点の位置で改行位置をずらす
			while( index*menber + emark < str.length()) {
				// Takes the character just before each line boundary at index × menber + emark.
				// When it is "。" or "、", emark grows by 2, so every later boundary moves two
				// characters to the right. For example, with menber 26, boundaries are first
				// checked at 26, 52 and so on.
				String taragetStr = str.substring(index*menber + emark - 1, (index*menber) + emark);
				if(taragetStr.equals("。")||taragetStr.equals("、")) {
					emark = emark+2;
				}
				index = index + 1;
			} 
			// The link icon is decoded from the common assets folder, and its scaled copy is only
			// computed when the factor differs from 1.0.
			File fileLink = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_link.png");
			Bitmap bitLink = BitmapFactory.decodeFile(fileLink.getAbsolutePath());
			if(activity.getEndX() != 1.0f) {
				AppUtils.scaleBitmap(bitLink, (int)(activity.getEndX()*bitLink.getWidth()), (int)(activity.getEndX()*bitLink.getHeight()));				
			}
            
			// リンク
            int ww5 = (int)(50*activity.getEndX());           

            // The how-to button has a cleared background, and each click sends
            // "move_timeline_howto" to the host through callback.onLog.
            howtoButton = new ImageButton(getActivity()); 
			if(android.os.Build.VERSION.SDK_INT < 16) {
				howtoButton.setBackgroundDrawable(null);
			} else {
				howtoButton.setBackground(null);
			}

            howtoButton.setAdjustViewBounds(false);   
            howtoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onLog(tag, "move_timeline_howto", null);
                }
            });
            // The how-to button is 50 × endX px square and sits 130 and 610 ratio units from the
            // top and left. For example, a ratio of 1.0 places it at (610, 130).
            itemP = new LayoutParams(ww5 , ww5);

            itemP.gravity = Gravity.TOP;
            ww = (int)(130*ratio);
            itemP.topMargin = ww;
            ww = (int)(610*ratio);
            itemP.leftMargin = ww;
            howtoButton.setLayoutParams(itemP);
            fl.addView(howtoButton);	

            // Adds the comment frame first, and buildThumbRows then appends the thumbnail rows
            // after it, so images appear below the text.
            commentLayout.addView(fl); 			
            //コンテンツレイアウト
            this.buildThumbRows(entry, true);           
        }
		
		/**
		 * Builds a plain text line for a "user" entry that follows an earlier balloon, with an
		 * edit button that opens the editor for this entry. No background or line image is created
		 * here.
		 */
		public void bindEntryWithLine(TimeLineList.TimeLineItem entry, boolean newDate) {        	
			this.entry = entry;
            float ratio = activity.getEndY() * activity.getEndX();
            int ww = 0;
            // The text starts 20 ratio units down, or 40 when the entry starts a new date, leaving
            // room for the date header that shows above it.
            int topM = 20;
            if(newDate) {
            	topM = 40;
            }	
			
            // Adds the date header views to frame. Whether they show is decided by
            // updateVisibility.
            buildDateHeader(entry, newDate);

            //コメントレイアウト
            int heightV = ViewGroup.LayoutParams.WRAP_CONTENT;
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout fl = new FrameLayout(getActivity());                        
            
            // バルーン追加
            commentText = new TextView(getActivity());
            commentText.setTextSize((int)(12*activity.getEndX()));
            commentText.setLineSpacing((float)1.2, (float)1.2);
            commentText.setTextColor(Color.parseColor("#58585a"));            
            commentText.setPadding(0, 0, (int)(30 * ratio), 0);
            
            commentText.setText(entry.getContent());
            					
            int ww2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 210, getActivity().getResources().getDisplayMetrics());
            // The text is 210 dp wide with wrapped height. Its top margin is topM scaled by ratio,
            // e.g. 40 × 1.5 = 60 px for a new date.
            FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams(ww2, heightV);

            itemP.gravity = Gravity.TOP;
            int textTopM = (int)(topM*ratio);
            itemP.topMargin = textTopM;            
            commentText.setLayoutParams(itemP);                 
            fl.addView(commentText);
                      
            itemP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightV);
            ww = (int)(50*ratio);
            itemP.bottomMargin = ww;
            itemP.gravity = Gravity.TOP;
            fl.setLayoutParams(itemP); 
                      
			 File file3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_icon_write.png");
             Bitmap bitEdit = BitmapFactory.decodeFile(file3.getAbsolutePath());
             if(activity.getEndX() != 1.0f) {
				 bitEdit = AppUtils.scaleBitmap(bitEdit, (int)(activity.getEndX()*bitEdit.getWidth()), (int)(activity.getEndX()*bitEdit.getHeight()));	
			 }
             // 编辑アイコン
             int ww3 = (int) TypedValue.applyDimension(
                     TypedValue.COMPLEX_UNIT_DIP, (float) 30, getActivity().getResources().getDisplayMetrics());
            editButton = new ImageButton(getActivity()); 
			
			if(android.os.Build.VERSION.SDK_INT < 16) {
				editButton.setBackgroundDrawable(null);
			} else {
				editButton.setBackground(null);
			}
           
            editButton.setAdjustViewBounds(false);            
            editButton.setImageBitmap(bitEdit);
            // The listener reads TimelineItemView.this.entry when clicked, so it uses whichever
            // entry was bound to this item most recently.
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat formatDate = null;

                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        formatDate=	new SimpleDateFormat("yyyy/MM/dd");
                    } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        formatDate=	new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        formatDate=	new SimpleDateFormat("MM/dd/yyyy");
                    }

                    // The date is formatted with the same locale-chosen pattern as the rest of the
                    // file, so the editor receives it in year-first, day-first or month-first
                    // order.
                    String date = formatDate.format(TimelineItemView.this.entry.getReserveDate());					
                    int eid = TimelineItemView.this.entry.getId();
                    // The editor request carries the entry id, the formatted date and
                    // TIMELINE_DATE_DETAIL set to 1, and it is sent through callback.onLog as
                    // "move_timeline_editor".
                    final Bundle args = new Bundle();
                    args.putInt("TIMELINE_ID", eid);
                    args.putString("TIMELINE_DATE", date);
                    args.putInt("TIMELINE_DATE_DETAIL", 1);
                    callback.onLog(tag, "move_timeline_editor", args);
                }
            });
            //编辑
            itemP = new FrameLayout.LayoutParams(ww3 , ww3);            
			itemP.gravity = Gravity.TOP | Gravity.RIGHT;
            itemP.topMargin = textTopM;
            ww = (int)(10*ratio);
            itemP.rightMargin = ww;
            editButton.setLayoutParams(itemP); 
            fl.addView(editButton);

			commentLayout.addView(fl); 
			//コンテンツレイアウト
			this.buildThumbRows(entry, false);
			// The comment layout is offset 215 ratio units both down and right and is 0.659 of
			// getDensity() wide. It is set after the thumbnail rows are added, so the offset moves
			// text and thumbnails together.
			itemP = new LayoutParams((int)(activity.getDensity()*0.659), LayoutParams.WRAP_CONTENT);
			itemP.gravity = Gravity.TOP;
            ww = (int)(215*ratio);
			itemP.topMargin = ww;
            itemP.leftMargin = ww;

			commentLayout.setLayoutParams(itemP);
		}

        /**
         * Builds a balloon row for the first entry or for any entry not written by "user". The
         * background and line are added only when hasPrevious is false, and so is the how-to
         * button.
         */
        public void bindEntryFull(TimeLineList.TimeLineItem entry, boolean hasPrevious, boolean newDate) {
        	this.entry = entry;
            float ratio = activity.getEndY() * activity.getEndX();
            int ww = 0;
            // The background and timeline line are created only for the very first balloon. For
            // later balloons backgroundImage and lineImage stay null.
            if(!hasPrevious) {
				//背景
                File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_bg.png");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if(activity.getEndX() != 1.0f) {
					bitmap = AppUtils.scaleBitmap(bitmap, (int)(bitmap.getWidth()*activity.getEndX()), (int)(bitmap.getHeight()*activity.getEndX()));
				}
                backgroundImage = new ImageView(getActivity());
                backgroundImage.setImageBitmap(bitmap);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER);                
                int dd = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) 60, getActivity().getResources().getDisplayMetrics());	
                // The background is centred in a 60 dp square and raised by 10 ratio units, the
                // same placement that bindEntry uses.
                FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams(dd, dd);
                ww = (int)(10*ratio);
                itemP.gravity = Gravity.TOP;
                itemP.topMargin = -ww;
                backgroundImage.setLayoutParams(itemP);                
                frame.addView(backgroundImage);						

				// バルーンと月日、リンクにかかるTimeline線
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
				if(activity.getEndX() != 1.0f) {
					bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth(), (int)(bitmap.getHeight()*activity.getEndX()));
                }
                lineImage = new ImageView(getActivity());
                lineImage.setImageBitmap(bitmap);
                int ww2 = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, (float) 30, getActivity().getResources().getDisplayMetrics());
                itemP = new LayoutParams(LayoutParams.WRAP_CONTENT, ww2);
                ww = (int)(90*ratio);
                itemP.topMargin = ww;
                ww = (int)(87*ratio);
                itemP.leftMargin = ww;
                itemP.gravity = Gravity.TOP;
                lineImage.setLayoutParams(itemP);
                frame.addView(lineImage);
            }
            // The date header is added for every balloon entry, whether or not it starts a new
            // day.
            buildDateHeader(entry, newDate);

            //コメントレイアウト
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout fl = new FrameLayout(getActivity());

            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "history/date_circle.png");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(activity.getEndX() != 1.0f) {												
				AppUtils.scaleBitmap(bitmap, (int)(activity.getEndX()*bitmap.getWidth()), (int)(activity.getEndX()*bitmap.getHeight()));
			}

            // バルーン追加
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            // getNinePatchChunk returns the stretch data only when the resource was compiled as a
            // nine-patch. The NinePatchDrawable then stretches the balloon around the text while
            // keeping its corners unscaled.
            byte[] chunk = bitmap.getNinePatchChunk();
            // An empty Rect is passed as the padding, so the balloon adds no padding of its own
            // and the explicit setPadding call below controls the text inset.
            NinePatchDrawable np2 = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			commentText = new TextView(getActivity());
			// The size is given in dp here, unlike the sp sizes used for plain text lines.
			commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12);
            commentText.setLineSpacing((float)1.2, (float)1.2);
            commentText.setGravity(Gravity.CENTER_VERTICAL);
            commentText.setTextColor(Color.WHITE);
            commentText.setBackground(np2);
			// The balloon text gets 40 ratio units of padding on the left, 15 on the right and 25
			// above and below. The left and right values also feed the width calculation below.
			int widthV2 = (int)(40*ratio);
			int paddingV = (int)(25*ratio);
			int widthV3 = (int)(15*ratio);
            commentText.setPadding(widthV2, paddingV, widthV3, paddingV);                
			commentText.setText(entry.getContent());
			
			// This is the same characters-per-line estimate as in bindEntry, run on the entry's
			// own content. The usable width is 0.69 of getDensity() minus the left and right
			// padding.
			int allCount = (int)(activity.getDensity()*0.69) - (widthV3+widthV2);										
			int sizeli = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 12, getActivity().getResources().getDisplayMetrics());

			int number = entry.getContent().length();
			int menber = allCount/sizeli;
			int lineCount = number/menber;

			int index = 1;							
			int emark = 0;

			// 句読点の位置で改行位置をずらす
			while( index*menber + emark < entry.getContent().length()) {
				// Checks the character just before each estimated line break. After "。" or "、",
				// the remaining break positions shift two characters later.
				String taragetStr = entry.getContent().substring(index*menber + emark - 1, (index*menber) + emark);
				if(taragetStr.equals("。")||taragetStr.equals("、")) {
					emark = emark+2;
				}
				index = index + 1;
			} 

            entry.getContent().length();

            // The balloon is 0.69 of getDensity() wide and 175 ratio units from the left. Its top
            // margin reuses the 40-unit left padding value.
            LayoutParams itemP = new FrameLayout.LayoutParams((int)(activity.getDensity()*0.69), LayoutParams.WRAP_CONTENT);
            itemP.gravity = Gravity.TOP;
            ww = (int)(175*ratio);
            itemP.leftMargin = ww;
            itemP.topMargin = widthV2;                
            commentText.setLayoutParams(itemP);
            fl.addView(commentText);

            itemP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            itemP.gravity = Gravity.TOP;
            itemP.bottomMargin = widthV2;
            fl.setLayoutParams(itemP);
			 // The how-to link appears only on the first balloon, at the same 610 by 130
			 // ratio-unit position as in bindEntry.
			 if(!hasPrevious) {
				//リンク                                                                 
				 int ww5 = (int)(50*activity.getEndX());           

				 howtoButton = new ImageButton(getActivity()); 
                 howtoButton.setBackground(null);
				 howtoButton.setAdjustViewBounds(false);   
				howtoButton.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        callback.onLog(tag, "move_timeline_howto", null);
					}
				});
				itemP = new LayoutParams(ww5 , ww5);                
				itemP.gravity = Gravity.TOP;
                ww = (int)(130*ratio);
				itemP.topMargin = ww;
                ww = (int)(610*ratio);
				itemP.leftMargin = ww;
				howtoButton.setLayoutParams(itemP);
				fl.addView(howtoButton);	
			 }

            // The thumbnail rows are appended after the balloon frame, so images sit below the
            // balloon in the vertical layout.
            commentLayout.addView(fl);

            this.buildThumbRows(entry, true);
        }

        /**
         * Requests each non-empty slot's image and hides slots without one. A slot with an id of
         * zero or less becomes INVISIBLE but keeps its space, and a whole row becomes GONE only
         * when both of its slots are empty.
         */
        public void updateThumbs(TimeLineList.TimeLineItem entry) {
            clearThumbs();

            if (entry.getImage1Id() > 0) {
                this.id1 = entry.getImage1Id();
                // The loader gets a query string of "id=" followed by the id, and the bare id as
                // the serial that onResult later parses. For example, id 42 becomes "id=42" with
                // serial "42".
                imageLoader.loadImage(getActivity(), "id=" + String.valueOf(this.id1), String.valueOf(this.id1));
                thumb1.setVisibility(View.VISIBLE);
            } else {
                thumb1.setVisibility(View.INVISIBLE);
            }
            if (entry.getImage2Id() > 0) {
                this.id2 = entry.getImage2Id();

                imageLoader.loadImage(getActivity(), "id=" + String.valueOf(this.id2), String.valueOf(this.id2));
                thumb2.setVisibility(View.VISIBLE);
            } else {
                thumb2.setVisibility(View.INVISIBLE);
            }
            // Row 1 stays visible when either of its slots has an image. So an entry with only
            // image 2 shows an invisible gap for slot 1, followed by slot 2.
            if (entry.getImage1Id() > 0 || entry.getImage2Id() > 0) {
                row1.setVisibility(View.VISIBLE);
            } else {
                row1.setVisibility(View.GONE);
            }

            if (entry.getImage3Id() > 0) {
                this.id3 = entry.getImage3Id();
                imageLoader.loadImage(getActivity(), "id=" + String.valueOf(this.id3), String.valueOf(this.id3));
                thumb3.setVisibility(View.VISIBLE);
            } else {
                thumb3.setVisibility(View.INVISIBLE);
            }
            if (entry.getImage4Id() > 0) {
                this.id4 = entry.getImage4Id();
                imageLoader.loadImage(getActivity(), "id=" + String.valueOf(this.id4), String.valueOf(this.id4));
                thumb4.setVisibility(View.VISIBLE);
            } else {
                thumb4.setVisibility(View.INVISIBLE);
            }
            if (entry.getImage3Id() > 0 || entry.getImage4Id() > 0) {
                row2.setVisibility(View.VISIBLE);
            } else {
                row2.setVisibility(View.GONE);
            }
        }

        /**
         * Creates two horizontal rows of two 100 dp thumbnails inside a vertical container and
         * appends it to commentLayout. commentLayout must therefore already exist, and both rows
         * start hidden until updateThumbs runs.
         */
        public void buildThumbRows(TimeLineList.TimeLineItem entry, boolean isBalloon) {

			float ratio = activity.getEndY() * activity.getEndX();
            LinearLayout sv = new LinearLayout(getActivity());
            sv.setOrientation(LinearLayout.VERTICAL);
           
            // Each thumbnail is 100 dp square, e.g. 300 px at a density of 3.0. CENTER_CROP fills
            // that square and cuts off any overflow.
            int bd2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 100, getActivity().getResources().getDisplayMetrics());

            row1 = new LinearLayout(getActivity());
            row1.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams idvParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);                
            row1.setLayoutParams(idvParam);
          
            row2 = new LinearLayout(getActivity());
            row2.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams idvParam2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);                
            row2.setLayoutParams(idvParam2);

            thumb1 = new ImageView(getActivity());
            thumb1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A tap sends the thumbnail's current drawable to the host with
			// "timeline_detail_magnify". The drawable may be null if no image has arrived yet.
			thumb1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView im = (ImageView)v;
                    callback.onMessage(tag, "timeline_detail_magnify", im.getDrawable());
                }
            });

            // A long press saves the shown bitmap to the gallery and always returns true, so the
            // press is consumed and no click follows it.
            thumb1.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					// The null check skips empty slots. The cast holds because onResult sets
					// images with setImageBitmap, which wraps them in a BitmapDrawable.
					if(thumb1.getDrawable() != null) {
					// 画像保存
					Bitmap bimap = ((BitmapDrawable) thumb1.getDrawable()).getBitmap();
					activity.commonHelper.saveToGallery(bimap);
					}
				return true;
				}
			});
			
            LinearLayout.LayoutParams idP = new LinearLayout.LayoutParams(bd2, bd2);
            idP.gravity = Gravity.TOP;
            int topM = (int)(20*ratio);
            idP.topMargin = topM;
            // The first image of each row starts 210 ratio units from the left. The second image's
            // left margin reuses the 20-unit top margin as the gap between the two.
            int leftM = (int)(210*ratio);
            idP.leftMargin = leftM;
            thumb1.setLayoutParams(idP); 
            row1.addView(thumb1);

			thumb2 = new ImageView(getActivity());
            thumb2.setScaleType(ImageView.ScaleType.CENTER_CROP);

			thumb2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView im = (ImageView)v;
                    callback.onMessage(tag, "timeline_detail_magnify", im.getDrawable());
                }
            });

			thumb2.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(thumb2.getDrawable() != null) {
					// 画像保存
					Bitmap bimap = ((BitmapDrawable) thumb2.getDrawable()).getBitmap();
					activity.commonHelper.saveToGallery(bimap);
					}
				return true;
				}
			});
						
            LinearLayout.LayoutParams idP2 = new LinearLayout.LayoutParams(bd2, bd2);
            idP2.gravity = Gravity.TOP;
            idP2.topMargin = topM;
            idP2.leftMargin = topM;
            thumb2.setLayoutParams(idP2); 
            row1.addView(thumb2);

			sv.addView(row1);
		
			thumb3 = new ImageView(getActivity());
			thumb3.setScaleType(ImageView.ScaleType.CENTER_CROP);

			thumb3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView im = (ImageView)v;
                    callback.onMessage(tag, "timeline_detail_magnify", im.getDrawable());
                }
            });

			thumb3.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(thumb3.getDrawable() != null) {
					// 画像保存
					Bitmap bimap = ((BitmapDrawable) thumb3.getDrawable()).getBitmap();
					activity.commonHelper.saveToGallery(bimap);
					}
				return true;
				}
			});
			
            LinearLayout.LayoutParams idP3 = new LinearLayout.LayoutParams(bd2, bd2);
            idP3.gravity = Gravity.TOP;
            idP3.topMargin = topM;
            idP3.leftMargin = leftM;
            // Only the second row's first thumbnail gets a fixed 10 px bottom margin. This value
            // is raw pixels and is not scaled.
            idP3.bottomMargin = 10;                
            thumb3.setLayoutParams(idP3); 
            row2.addView(thumb3);

			thumb4 = new ImageView(getActivity());
			thumb4.setScaleType(ImageView.ScaleType.CENTER_CROP);

			thumb4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView im = (ImageView)v;
                    callback.onMessage(tag, "timeline_detail_magnify", im.getDrawable());
                }
            });

			thumb4.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(thumb4.getDrawable() != null) {
					// 画像保存
					Bitmap bimap = ((BitmapDrawable) thumb4.getDrawable()).getBitmap();
					activity.commonHelper.saveToGallery(bimap);
					}
				return true;
				}
			});
			
            LinearLayout.LayoutParams idP4 = new LinearLayout.LayoutParams(bd2, bd2);
            idP4.gravity = Gravity.TOP;
            idP4.topMargin = topM;
            idP4.leftMargin = topM;                
            thumb4.setLayoutParams(idP4); 
            row2.addView(thumb4);
            sv.addView(row2);
           
            // Both rows are hidden until updateThumbs finds image ids, so entries without images
            // take no vertical space for thumbnails.
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            commentLayout.addView(sv);
        }					

        /**
         * Shows the background and line only for the first row, and chooses between the circle
         * with its date labels and the small point. The adapter passes newDate as isBalloon, so
         * date labels appear only on the first entry of each day.
         */
        public void updateVisibility(TimeLineList.TimeLineItem e, boolean isBalloon, boolean hasPrevious) {

            // backgroundImage and lineImage must be non-null here. That holds for items built by
            // bindEntry, which the adapter uses.
            if(!hasPrevious) {
				backgroundImage.setVisibility(View.VISIBLE);
				lineImage.setVisibility(View.VISIBLE);               
            } else {
				backgroundImage.setVisibility(View.GONE);
				lineImage.setVisibility(View.GONE);
            }

			// When true, the circle and labels show and the point hides. The labels are refreshed
			// from this entry's date, because a recycled row may still show another day's date.
			if(isBalloon) {
				circleImage.setVisibility(View.VISIBLE);
				pointImage.setVisibility(View.GONE);
				monthLabel.setVisibility(View.VISIBLE);
				dayLabel.setVisibility(View.VISIBLE);
                // 日付設定
                SimpleDateFormat formatDate = null;

                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    formatDate=	new SimpleDateFormat("yyyy/MM/dd");
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    formatDate=	new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    formatDate=	new SimpleDateFormat("MM/dd/yyyy");
                }			
                // This is the same field split as buildDateHeader, so the first label gets month
                // and day and the second gets the year.
                String[] date = formatDate.format(e.getReserveDate()).split("/");
                // 曜日
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]), Integer.valueOf(date[2]), 0, 0,0);
                AppUtils.getWeekdayJapanese(calendar.get(Calendar.DAY_OF_WEEK));                            	
                // 月日
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    monthLabel.setText(date[1]+"/"+date[2]);
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    monthLabel.setText(date[0]+"/"+date[1]);
                } else {
                    monthLabel.setText(date[0]+"/"+date[1]);
                }

                // 日
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    dayLabel.setText(date[0]);
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    dayLabel.setText(date[2]);
                } else {
                    dayLabel.setText(date[2]);
                }
  
			} else {
				circleImage.setVisibility(View.GONE);
				pointImage.setVisibility(View.VISIBLE);
				monthLabel.setVisibility(View.GONE);
				dayLabel.setVisibility(View.GONE);
			}
        }
        
        /**
         * Restyles an existing comment text as a plain grey line for a "user" entry. It moves the
         * text 220 ratio units right, attaches the editor click action and hides the how-to
         * button. It uses commentText, editButton and howtoButton created by bindEntry.
         */
        public void bindEditMode(TimeLineList.TimeLineItem entry, boolean newDate) {
        	this.entry = entry;		
        	
        	float ratio = activity.getEndY() * activity.getEndX();			
                        
			// The text sits 30 ratio units down, or 36 when it starts a new date. The edit button
			// shares this top margin.
			int topM = 30;
		
            if(newDate) {
				topM = 36;                
			} 
                  	
            int heightV = ViewGroup.LayoutParams.WRAP_CONTENT;
			int ww2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 210, getActivity().getResources().getDisplayMetrics());			
			// Undoes the balloon styling that bindCommentStyle may have applied when this recycled
			// row showed a different entry: grey sp-sized text, right padding for the button and,
			// below, no background.
			commentText.setTextSize((int)(12*activity.getEndX()));
			commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int)(30 * ratio), 0);
             
            commentText.setText(entry.getContent()); 
			
            FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams(ww2, heightV);
            itemP.gravity = Gravity.TOP;
            int textTopM = (int)(topM*ratio);
            itemP.topMargin = textTopM;
            // A left margin of 220 ratio units places the plain text to the right of the date
            // header. For example, a ratio of 1.5 gives 330 px.
            int ww = (int)(220*ratio);
            itemP.leftMargin = ww;
            commentText.setLayoutParams(itemP); 
			
			// 编辑アイコン       
 			int ww3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (float) 30, getActivity().getResources().getDisplayMetrics());

			itemP = new FrameLayout.LayoutParams(ww3 , ww3);
			itemP.gravity = Gravity.TOP | Gravity.RIGHT;
            itemP.topMargin = textTopM;
            ww = (int)(10*ratio);			
            itemP.rightMargin = ww;
            editButton.setLayoutParams(itemP); 
			// A new listener replaces any previous one. It reads the entry at click time and sends
			// the same editor request as bindEntryWithLine.
			editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat formatDate = null;

                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        formatDate=	new SimpleDateFormat("yyyy/MM/dd");
                    } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                        formatDate=	new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        formatDate=	new SimpleDateFormat("MM/dd/yyyy");
                    }

                    String date = formatDate.format(TimelineItemView.this.entry.getReserveDate());                             	
                    int eid = TimelineItemView.this.entry.getId();
                    final Bundle args = new Bundle();
                    args.putInt("TIMELINE_ID", eid);
                    args.putString("TIMELINE_DATE", date);
                    args.putInt("TIMELINE_DATE_DETAIL", 1);
                    callback.onLog(tag, "move_timeline_editor", args);
                }
            });
			
			if(android.os.Build.VERSION.SDK_INT < 16) {
				commentText.setBackgroundDrawable(null);
			} else {
				commentText.setBackground(null);
			}
			
			// A user line shows the edit button and never the how-to link, whatever the previous
			// style of this recycled row was.
			editButton.setVisibility(View.VISIBLE);
            howtoButton.setVisibility(View.GONE);
		}
		
        /**
         * Restyles an existing comment text as a white nine-patch balloon for a non-user entry or
         * for the first row. It also sets whether the how-to link shows and adds a tap action on
         * the text itself.
         */
        public void bindCommentStyle(final TimeLineList.TimeLineItem entry, boolean hasPrevious, boolean newDate) {		
			if(!hasPrevious) {
				howtoButton.setVisibility(View.VISIBLE);
			} else {
				howtoButton.setVisibility(View.GONE);
			}
			// INVISIBLE rather than GONE keeps the edit button's layout space while hiding it, so
			// the balloon keeps the same frame size as a user line.
			editButton.setVisibility(View.INVISIBLE);
			
        	// バルーンスタイル変更
        	float ratio = activity.getEndY() * activity.getEndX();			
			activity.getDensity();
                                            
            // The balloon is rebuilt from the resource on each call, so every restyled row gets
            // its own drawable.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte[] chunk = bitmap.getNinePatchChunk();
            NinePatch.isNinePatchChunk(chunk);
            NinePatchDrawable np2 = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
            commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)12);
            commentText.setTextColor(Color.WHITE);
            commentText.setBackground(np2);
            int paddingV = (int)(25*ratio);
            commentText.setPadding((int)(40*ratio), paddingV, (int)(15*ratio), paddingV);   
            commentText.setText(entry.getContent());
			
			// The balloon is 0.69 of getDensity() wide, placed 33 ratio units down and 210 right.
			// For example, with getDensity() of 1000 it is 690 px wide.
			FrameLayout.LayoutParams itemP = new FrameLayout.LayoutParams((int)(activity.getDensity()*0.69), LayoutParams.WRAP_CONTENT);
            itemP.gravity = Gravity.TOP;
            int ww = (int)(33*ratio);
            itemP.topMargin = ww;
            ww = (int)(210*ratio);
            itemP.leftMargin = ww;
            commentText.setLayoutParams(itemP);
			// The listener captures this call's entry, which is final, rather than reading the
			// item's current entry when clicked.
			commentText.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View view) {
		        	// インストール時の案内メッセージならハウツーへ
		        	if(entry.getContent().equals("\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3057\u305f\u3002\u30bf\u30a4\u30e0\u30e9\u30a4\u30f3\u306e\u4f7f\u3044\u65b9\u306b\u3064\u3044\u3066\u306f\u3053\u3061\u3089")
		        			|| entry.getContent().equals("Thank you for installation. Click here for the detail on how to use the Timeline")
		        			|| entry.getContent().equals("C\u1ea3m \u01a1n \u0111\u00e3 c\u00e0i \u0111\u1eb7t. C\u00e1ch s\u1eed d\u1ee5ng Timeline tham kh\u1ea3o t\u1ea1i \u0111\u00e2y.")
		        			|| entry.getContent().equals("\u611f\u8b1d\u5b89\u88dd\u3002\u4f60\u80fd\u9ede\u64ca\u9019\u88e1\u770b\u6642\u9593\u7dda\u7684\u7528\u6cd5")
		        			|| entry.getContent().equals("\u0e02\u0e2d\u0e1a\u0e04\u0e38\u0e13\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07!\n\u0e01\u0e14\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e14\u0e39\u0e27\u0e34\u0e18\u0e35\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e44\u0e17\u0e21\u0e4c\u0e44\u0e25\u0e19\u0e4c")) {
		          	  // The content must equal one of five fixed strings exactly, so any change in
		          	  // wording or whitespace means no navigation. Other balloon texts do nothing
		          	  // when tapped.
		          	  callback.onLog(tag, "move_timeline_howto", null);
		        	}	
		      }
		    });
        }	
    }
	
    /**
     * Stored as the row view's tag so that a recycled row gives back its container and the
     * TimelineItemView whose child views were added to it.
     */
    class ViewHolder {
		FrameLayout frame;
        TimelineItemView item;
    }

	/**
	 * Adapts the timeline to the GridView. The row count comes from the fragment's items list,
	 * while each row's data is read by position from RootActivityImpl.requestParams.
	 */
	class TimelineAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int layoutRes;

        /**
         * The inflater comes from the context's system service. The layout id is stored, but
         * getView inflates the timeline row layout directly.
         */
        public TimelineAdapter(Context context, int textViewResourceId,
                List<TimelineItemView> objects) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutRes = textViewResourceId;
        }

        /**
         * Reads the fragment's items field, so the count follows whatever list populateTimeline
         * last built.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * No item object is exposed. Rows read their entry straight from requestParams by
         * position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given, otherwise it inflates a row and builds a TimelineItemView
         * for it with bindEntry. Either way it restyles the row for the entry at this position.
         * Any exception inside is swallowed and the current view is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            try {

                // If items outlives a shrunken requestParams list, positions past its end return
                // the unmodified convertView instead of indexing out of range.
                if (position >= RootActivityImpl.requestParams.getItems().size()) {
                    return view;
                }
                TimelineItemView item = items.get(position);
                TimeLineList.TimeLineItem en = RootActivityImpl.requestParams.getItems().get(position);

                // A recycled row keeps the item view built for an earlier position. Everything
                // below must therefore reset every visible part from the current entry.
                if (view != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {

                    view = inflater.inflate(R.layout.timeline_layout, null);

                    holder = new ViewHolder();
                    holder.frame = ((FrameLayout) view.findViewById(R.id.timeline_frame));
                    holder.item = new TimelineItemView(getActivity());
                    // bindEntry runs once per new row with the entry that first needed it. It
                    // creates all child views that the per-position restyling below changes.
                    holder.item.bindEntry(en);

                    // The frame with date and background is added before commentLayout, so the
                    // comment and thumbnails draw on top inside the row's FrameLayout.
                    holder.frame.addView(holder.item.frame);
                    holder.frame.addView(holder.item.commentLayout);

                    view.setTag(holder);
                }

                boolean hasPrevious;
                boolean newDate;
                // Position 0 is treated as the opening entry: no previous balloon and a new date.
                // Every other position compares its date with the entry just before it, e.g.
                // positions 3 and 4 on the same day give newDate false for 4.
                if (position == 0) {
                    // timeline初期コメント
                    hasPrevious = false;
                    newDate = true;
                } else {
                    // 前の項目と日付が異なるか比較
                    Date lastDate = RootActivityImpl.requestParams.getItems().get(position - 1).getReserveDate();
                    newDate = isDifferentDay(lastDate, en.getReserveDate());
                    hasPrevious = true;
                }

                // newDate is passed as the isBalloon argument, so only the first entry of each day
                // shows the circle and labels and the others show the point.
                holder.item.updateVisibility(en, newDate, hasPrevious);

                // "user" entries after the first get the plain editable style, and everything else
                // gets the balloon. This mirrors the split used in populateTimeline.
                if (hasPrevious && en.getAuthor().equals("user")) {
                    holder.item.bindEditMode(en, newDate);
                } else {
                    holder.item.bindCommentStyle(en, hasPrevious, newDate);
                }

                // Thumbnails are refreshed last, after the text layout is set, and image loads
                // start here every time a row is bound.
                holder.item.updateThumbs(en);

            } catch (Exception e) {

            }
            // Returns the recycled or newly inflated row.
            return view;
        }
    }
}
