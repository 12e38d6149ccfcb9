/*
 * A FrameLayout that intercepts touches to recognise a multi-finger stamp, judges it and reports
 * the result to subclasses through hook methods. dispatchTouchEvent logs each event and feeds
 * recordTouchEvent, which builds a timed touch string and marks which finger counts were held. It
 * then stores snapshots of finger positions in pointFrames or currentPoints. When the last finger
 * lifts or the gesture is cancelled, checkStamp judges the collected points, fills _touchFormData
 * and calls onStampAccepted or onError. After every check, reset clears the per-gesture point
 * state.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nortadex.echosdk.net.NetworkCheck;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EchossLayout extends FrameLayout {
	private Context context;
	/**
	 * When false, dispatchTouchEvent hands every event straight to the normal FrameLayout dispatch
	 * and no stamp data is collected.
	 */
	private boolean inputStampEnabled = true;
	private DisplayMetrics displayMetrics;

	/**
	 * Read only in checkStamp: an accepted stamp opens StampEffectDialog only while this is true
	 * and the touch count reaches getAuthProcDotCount.
	 */
	private boolean stampingEffectEnabled = false;
	private StampEffectDialog stampEffectDialog = null;

	/**
	 * When false, pointer down and up events and moves with more than one finger are consumed here
	 * and never reach child views.
	 */
	private boolean multiTouchEnabled = false;
	/**
	 * When true, a two-finger touch that produced no pointFrames is reset without a spacing check,
	 * an error or a touch log.
	 */
	private boolean ignoreMultitouchZoom = false;

	protected EchossLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initContext(context);
	}

	protected EchossLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContext(context);
	}

	protected EchossLayout(Context context) {
		super(context);
		initContext(context);
	}

	private void initContext(Context context){
		// In the layout editor preview nothing is initialised, so fields such as context and
		// _touchFormData stay null there.
		if(isInEditMode()) return;
		this.context = context;
		_touchFormData = new ArrayList<NameValuePair>();

		reset();
	}

	/**
	 * Event time of the last ACTION_DOWN; every offset in recordTouchEvent and in the debug log is
	 * measured from it.
	 */
	private long downTime = 0;
	private int lastEventOffset = 0;
	private int lastPointerCount = 0;
	/**
	 * Finger count last recorded after the first finger lifted; reset to 5 on each ACTION_DOWN.
	 */
	private int pendingPointerCount = 5;
	/**
	 * True until the first ACTION_POINTER_UP of the gesture; it selects which branch of the count
	 * tracking in recordTouchEvent runs.
	 */
	private boolean gestureStarting = true;
	private int maxPointerCount = 0;
	/**
	 * Indexed by finger count: entry n is set once n fingers were held for longer than
	 * EchossManager.defaultDotCount milliseconds, and checkStamp compares it with the enabled
	 * patterns.
	 */
	private boolean[] pointerSeen = new boolean[EchossManager.patternDotCount];

	// 터치 시퀀스 문자열을 쌓고, 감지된 터치 점 개수를 기록
	private void recordTouchEvent(MotionEvent event) {
		int pointerCount = event.getPointerCount();

		// A new gesture starts here: timing, count tracking and the sequence string are reset.
		// touchSequence starts null, so an ACTION_DOWN has to arrive before any other event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downTime = event.getEventTime();
			lastPointerCount = 0;
			gestureStarting = true;
			lastEventOffset = 0;
			pendingPointerCount = 5;
			touchSequence = "";
		}

		// Nothing is appended for a lone first finger. Recording begins at the first
		// ACTION_POINTER_DOWN and then continues for every later event, because the string is no
		// longer empty.
		if (!touchSequence.equals("") || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			int milliseconds = (int)(event.getEventTime() - downTime);
			String type = "D";
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				type = "M";
			} else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				type = "U";
			}
			// Each record is the count, a plus sign and the milliseconds padded to three digits,
			// then +type,x,y for each pointer in parent coordinates, ended by ^. For example, two
			// pointers going down 45 ms after ACTION_DOWN give 2+045+D,120.0,300.0+D,180.0,310.0^.
			touchSequence += pointerCount + "+" + String.format("%03d", milliseconds);
			for (int i = 0; i < pointerCount; ++i) {
				touchSequence += "+" + type + "," +
						(event.getX(i) + this.getLeft()) + "," + (event.getY(i) + this.getTop());
			}
			touchSequence += "^";
		}

		// Count tracking looks only at down and up events. A count is taken as held when more than
		// EchossManager.defaultDotCount ms passed since the previous non-move event.
		if (event.getAction() != MotionEvent.ACTION_MOVE) {
			final int currentEventOffset = (int)(event.getEventTime() - downTime);
			if (currentEventOffset > lastEventOffset + EchossManager.defaultDotCount) {
				// Before the first finger lifts, the count held during the elapsed interval is
				// lastPointerCount, not the count of this event. The first such count above one
				// becomes maxPointerCount.
				if (gestureStarting) {
					if (lastPointerCount < EchossManager.patternDotCount) {
						pointerSeen[lastPointerCount] = true;
					}
					if (maxPointerCount == 0 && lastPointerCount > 1) {
						maxPointerCount = lastPointerCount;
					}
				} else if (pendingPointerCount != pointerCount) {
					// After a finger has lifted, a held count is recorded once per change. If it
					// fell below the maximum, the stored frames are reordered so the remaining
					// fingers come first.
					if (pointerCount < EchossManager.patternDotCount) {
						pointerSeen[pointerCount] = true;
					}
					if (maxPointerCount > pointerCount) {
						reorderPointers(event);
						maxPointerCount = pointerCount;
					}
					pendingPointerCount = pointerCount;
				}
			}
			lastEventOffset = currentEventOffset;
			lastPointerCount = pointerCount;
			// Only the first pointer-up ends the starting phase, so all later changes use the
			// branch above.
			if (gestureStarting && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				gestureStarting = false;
			}
		}
	}

	//// Stamp Process //////

	private long lastStampTime = 0;
	protected String touchSequence = null;
	/**
	 * Set once a stamp is accepted, so a second ACTION_UP or ACTION_CANCEL in the same gesture
	 * returns at once; ACTION_DOWN clears it.
	 */
	private boolean stampHandled = false;

	/**
	 * Runs on ACTION_UP or ACTION_CANCEL and ends every path with reset. It returns false only for
	 * the three early rejections, which lets dispatchTouchEvent continue with normal dispatch;
	 * every other path returns true, so the event is consumed.
	 */
	private boolean checkStamp(int value) {
		// Too few fingers ever touched, so this is not a stamp attempt and it is dropped without
		// an error.
		if(touchPointCount < EchossManager.getTouchDetectDotCount())
		{
			reset();
			return false;
		}

		if(!NetworkCheck.isAvailable(context))
		{
			onError("S003", EchossManager.getInstance().getMessage("S003"));
			reset();
			return false;
		}

		// The error code depends on EchossManager.isExceptModel: B002 when it is true, otherwise
		// B001.
		if(!EchossManager.isAppIdMatched()) {
			String errCd = EchossManager.isExceptModel()?"B002":"B001";
			onError(errCd, EchossManager.getInstance().getMessage(errCd));
			reset();
			return false;
		}

		float xdpi = displayMetrics.xdpi;
		float ydpi = displayMetrics.ydpi;

		// Positive dpi values from EchossManager override the device metrics in the millimetre
		// spacing check.
		if (EchossManager.getXDpi() > 0) {
			xdpi = EchossManager.getXDpi();
		}
		if (EchossManager.getYDpi() > 0) {
			ydpi = EchossManager.getYDpi();
		}

		// Frames exist only if some event had at least getAuthProcDotCount fingers; otherwise the
		// currentPoints snapshot is judged in the else branch.
		if (pointFrames.size() > 0) {
			// The last frame was taken at the highest count, touchPointCount, so its first
			// touchPointCount entries are real positions. A count above patternDotCount fails this
			// check, so the attempt is rejected with log code 2.
			if(!StampAppTestCase.checkPointSpacing(pointFrames.get(pointFrames.size()-1), touchPointCount, xdpi, ydpi)) {
				EchossLog.d("echosdk", "checkStamp return false [xdpi : " + xdpi + " ydpi : " + ydpi + "]");
				EchossManager.getInstance().sendTouchLog(this.context, touchPointCount, false, "2");

				reset();
				return true;
			}

			if(_touchFormData == null) {
				_touchFormData = new ArrayList<NameValuePair>();
			}

			// The form is refilled on every check that passes spacing, before the pattern and rate
			// checks, so it can hold data from a stamp later rejected with S001 or S002.
			_touchFormData.clear();

			// device model name
			_touchFormData.add(new BasicNameValuePair("modlNm", Build.MODEL));

			// -------------------------------------------
			if(this.displayMetrics != null) {
				_touchFormData.add(new BasicNameValuePair("dpi", String.valueOf(displayMetrics.densityDpi)));
				_touchFormData.add(new BasicNameValuePair("density", String.valueOf(displayMetrics.density)));
				_touchFormData.add(new BasicNameValuePair("xdpi", String.valueOf(displayMetrics.xdpi)));
				_touchFormData.add(new BasicNameValuePair("ydpi", String.valueOf(displayMetrics.ydpi)));
				_touchFormData.add(new BasicNameValuePair("hpic", String.valueOf(displayMetrics.heightPixels)));
				_touchFormData.add(new BasicNameValuePair("wpic", String.valueOf(displayMetrics.widthPixels)));
			}

			// -------------------------------------------
			boolean exceptC1 = (touchPointCount < EchossManager.patternDotCount);
			// Frames holding -1 padding are dropped only when the stamp used the full pattern
			// count. The last frame was taken with all patternDotCount fingers and so has no
			// padding.
			if(!exceptC1) {
				// 엉뚱한 좌표 (-1) 데이터 삭제
				for(int i=pointFrames.size()-1; i>=0; i--) {
					ArrayList<EchossPoint> points = pointFrames.get(i);
					boolean removeCheck = false;
					for(int k=0; k<points.size(); k++){
						if(points.get(k).x < 0) {
							removeCheck = true;
							break;
						}
					}
					if(removeCheck) {
						pointFrames.remove(i);
					}
				}
			}

			// Five fixed slots become p_x1 to p_x5, p_y1 to p_y5 and s_1 to s_5; slots beyond the
			// fingers present in a frame carry -1.
			for(int p = 0; p < 5; p++) {

				EchossPointStr str = this.getStringData(p, 0);
				// touch point x
				_touchFormData.add(new BasicNameValuePair("p_x" + (p+1), str.x));

				// touch point y
				_touchFormData.add(new BasicNameValuePair("p_y" + (p+1), str.y));

				// touch point size
				_touchFormData.add(new BasicNameValuePair("s_" + (p+1), str.size));
			}

			// C1 on/off checker
			if(!EchossManager.isPatternEnabled(0)) {
				// When pattern 0 is off, each enabled pattern index must have been held as a
				// finger count during the gesture (see pointerSeen). The first one missing rejects
				// the stamp with S001.
				for(int i=1; i < EchossManager.patternDotCount ; i++){
					if(EchossManager.isPatternEnabled(i)) {
						if(!pointerSeen[i])
						{
							EchossLog.d("FINTERING : " + i + " -- " + pointerSeen[i]);
							onError("S001", EchossManager.getInstance().getMessage("S001"));
							reset();
							return true;
						}
					}
				}
			}

			Calendar cal = Calendar.getInstance();
			long currentTime = cal.getTimeInMillis();
			// A stamp within 1000 ms of the previous accepted one is rejected with S002. Clearing
			// lastStampTime means the attempt right after such a rejection is never rate-limited.
			if(lastStampTime != 0 && currentTime - lastStampTime < 1000) {
				EchossManager.getInstance().sendTouchLog(this.context, touchPointCount, false, "1");

				onError("S002", EchossManager.getInstance().getMessage("S002"));
				reset();

				lastStampTime = 0;
				return true;
			}
			lastStampTime = currentTime;

			// 날인 이펙트 실행
			if(stampingEffectEnabled && (EchossManager.getAuthProcDotCount() <= touchPointCount)) {
				// 중심 구하기
				EchossLayout.EchossPoint centPoint = this.calculateCenterPoint();
				// The effect is centred on the average of the first frame's positive positions,
				// and stopStampingEffect ends it later.
				stampEffectDialog = new StampEffectDialog(context, new Point(centPoint.x, centPoint.y));
				stampEffectDialog.startStampEffect();
			}

			// The hook runs before the touch log is sent and before reset clears the frames.
			this.onStampAccepted();
			stampHandled = true;

			EchossManager.getInstance().sendTouchLog(this.context, touchPointCount, false, "1");

			reset();

			return true;
		}
		else {
			// No frames were taken: at least getTouchDetectDotCount fingers touched, but never
			// getAuthProcDotCount.
			if (ignoreMultitouchZoom && touchPointCount == 2) {
				reset();
				return true;
			}
			else if (StampAppTestCase.checkPointSpacing(currentPoints, touchPointCount, xdpi, ydpi)) {
				// The snapshot passed the spacing check even though no frame was taken. S001 is
				// raised only from getEffectApplyDotCount fingers up, and the attempt is logged
				// with code 1 either way.
				if (touchPointCount >= EchossManager.getEffectApplyDotCount()) {
					onError("S001", EchossManager.getInstance().getMessage("S001"));
				}

				EchossManager.getInstance().sendTouchLog(this.context, touchPointCount, false, "1");
				reset();
				return true;
			} else {
				// Badly spaced snapshot points are discarded and logged with code 2.
				currentPoints.clear();

				EchossManager.getInstance().sendTouchLog(this.context, touchPointCount, false, "2");
				reset();
				return true;
			}
		}
	}

	//////////
	// 중심 좌표 구하기
	private EchossPoint calculateCenterPoint()
	{
		int cnt = 0;
		EchossPoint point = new EchossPoint(0, 0, 0);
		// Averages only the first frame's positions with x and y above zero, which excludes the -1
		// padding; for example, (100,200) and (300,400) give (200,300).
		ArrayList<EchossPoint> centFrame = pointFrames.get(0); // 첫번째 프레임 기준으로 좌표 겟
		for(EchossPoint p : centFrame)
		{
			if(p.x > 0 && p.y > 0){
				point.x += p.x;
				point.y += p.y;
				cnt++;
				EchossLog.d("Center Point Add : " + p.x + "," + p.y);
			}
		}

		// With no usable point the divisor becomes 1, so the result is (0,0).
		if(cnt == 0) cnt = 1;
		point.x = point.x / cnt;
		point.y = point.y / cnt;
		EchossLog.d("Center Point : " + point.x + "," + point.y);

		return point;
	}

	/**
	 * Called when the finger count drops below the maximum after a lift. Each remaining finger is
	 * matched to the nearest of five positions in a reference frame, and every full frame is
	 * rewritten with the matched positions first, followed by the unmatched ones in index order.
	 */
	private void reorderPointers(MotionEvent event) {
		int pointerCount = event.getPointerCount();

		// find first full set of points
		int lastIndex = -1;
		// The reference is the first frame whose fifth slot holds a real position rather than -1
		// padding; if there is no such frame, nothing is reordered.
		for (int i = 0; i < pointFrames.size(); ++i) {
			ArrayList<EchossPoint> frame = pointFrames.get(i);
			if (frame.size() <= 5 && frame.get(4).x != -1) {
				lastIndex = i;
				break;
			}
		}
		if (lastIndex == -1) return;

		int[] newOrder = new int[pointerCount];
		ArrayList<EchossPoint> frame = pointFrames.get(lastIndex);
		for (int i = 0; i < pointerCount; ++i) {
			float x = event.getX(i);
			float y = event.getY(i);
			// find nearest point
			int minIndex = -1;
			float minDistance = 9999;
			for (int j = 0; j < 5; ++j) {
				EchossPoint p = frame.get(j);
				// Distance is Manhattan (|dx|+|dy|) in pixels, measured against a starting bound
				// of 9999.
				float d = Math.abs(x - p.x) + Math.abs(y - p.y);
				if (d < minDistance) {
					minDistance = d;
					minIndex = j;
				}
			}
			newOrder[i] = minIndex;
		}

		// find leftover indexes
		ArrayList<Integer> leftOvers = new ArrayList<Integer>();
		// Each matched index is removed once from 0..4. For example, fingers nearest to slots 3
		// and 1 give newOrder [3,1], leftovers [0,2,4] and the final order [3,1,0,2,4].
		for (int i = 0; i < 5; ++i) {
			leftOvers.add(i);
		}
		for (int i = 0; i < pointerCount; ++i) {
			int s = leftOvers.size();
			for (int j = 0; j < s; ++j) {
				if (newOrder[i] == leftOvers.get(j)) {
					leftOvers.remove(j);
					break;
				}
			}
		}

		// build final order
		ArrayList<Integer> pointIndexes = new ArrayList<Integer>();
		for (int i = 0; i < pointerCount; ++i) {
			pointIndexes.add(newOrder[i]);
		}
		for (int i = 0; i < leftOvers.size(); ++i) {
			pointIndexes.add(leftOvers.get(i));
		}

		// reorder in-place
		for (int i = 0; i < pointFrames.size(); ++i) {
			frame = pointFrames.get(i);
			if (frame.size() <= 5 && frame.get(4).x != -1) {
				ArrayList<EchossLayout.EchossPoint> newData = new ArrayList<EchossLayout.EchossPoint>();
				for (int j = 0; j < pointIndexes.size(); ++j) {
					int index = pointIndexes.get(j);
					newData.add(frame.get(index));
				}
				// Replacing the frame at the same index keeps the frame order; frames with padding
				// in slot five are left unchanged.
				pointFrames.remove(i);
				pointFrames.add(i, newData);
			}
		}
	}

	/**
	 * Clears only the per-gesture point state. touchSequence and the timing fields are reset by
	 * recordTouchEvent on ACTION_DOWN, and stampHandled is cleared in dispatchTouchEvent.
	 */
	private void reset(){
		pointFrames.clear();
		touchPointCount = 0;
		maxPointerCount = 0;
		for (int i = 0; i < EchossManager.patternDotCount; ++i) {
			pointerSeen[i] = false;
		}
	}

	////////////////////////////////

	protected class EchossPointStr{
		/**
		 * Comma-joined text values for one finger slot, as sent in _touchFormData.
		 */
		public String x="";
		public String y="";
		public String size="";

		public EchossPointStr(String x, String y, String size){
			this.x  = x;
			this.y = y;
			this.size = size;
		}
	}

	/**
	 * Builds the text for slot index from the first, second-to-last and last frames, or from fewer
	 * when fewer frames exist, and needs at least one frame. For example, x values 100.0, 102.0,
	 * 105.0 and 110.0 over four frames give 100.0,105.0,110.0.
	 */
	public EchossPointStr getStringData(int index, int pointer){
		int lastIndex = pointFrames.size();
		String x = "";
		String y = "";
		String size = "";
		if(lastIndex >= 3) {
			x = String.valueOf(pointFrames.get(0).get(index).x) + ","
					+ String.valueOf(pointFrames.get(lastIndex-2).get(index).x) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).x);

			y = String.valueOf(pointFrames.get(0).get(index).y) + ","
					+ String.valueOf(pointFrames.get(lastIndex-2).get(index).y) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).y);

			size = String.valueOf(pointFrames.get(0).get(index).size) + ","
					+ String.valueOf(pointFrames.get(lastIndex-2).get(index).size) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).size);

		}
		else if(lastIndex >= 2) {
			x = String.valueOf(pointFrames.get(0).get(index).x) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).x);

			y = String.valueOf(pointFrames.get(0).get(index).y) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).y);

			size = String.valueOf(pointFrames.get(0).get(index).size) + ","
					+ String.valueOf(pointFrames.get(lastIndex-1).get(index).size);
		}
		else {

			x = String.valueOf(pointFrames.get(0).get(index).x);

			y = String.valueOf(pointFrames.get(0).get(index).y);

			size = String.valueOf(pointFrames.get(0).get(index).size);
		}

		return new EchossPointStr(x, y, size);
	}

	public interface StampEffectListener {
		public void finishedStampingEffect();
	}

	protected void onStampAccepted() {
		// 사용자 구현
	}

	/**
	 * The listener is called only when the dialog reports its dismissal; with no running effect,
	 * nothing happens and the listener is never called. The field is cleared at once, so a second
	 * call does nothing.
	 */
	public void stopStampingEffect(final StampEffectListener listener) {
		if (stampEffectDialog != null) {
			stampEffectDialog.endStampEffect(new StampEffectDialog.StampEffectListener() {

				@Override
				public void dismissStampEffectDialog() {
					if (listener != null)
						listener.finishedStampingEffect();
				}
			});
			stampEffectDialog = null;
		}
	}

	public void applyStampingEffect(boolean apply) {
		stampingEffectEnabled = apply;
	}

	///////////////////////////////
	// touch layout data container

	// 1, 2,3,4 회차 터치 점들의 묶음
	private ArrayList<ArrayList<EchossPoint>> pointFrames = new ArrayList<ArrayList<EchossPoint>>();
	// 현재 터치 점들 (처음 터치 시)
	private ArrayList<EchossPoint> currentPoints = new ArrayList<EchossPoint>();
	// 감지된 최대 터치 점 개수
	private int touchPointCount = 0;

	// 전송 폼데이터 (서버 전달용)
	public ArrayList<NameValuePair> _touchFormData = null;
	/////////////////////////////

	protected class EchossPoint{
		/**
		 * A value of -1 in x, y and size marks an empty slot in a frame.
		 */
		public float x = 0;
		public float y = 0;
		public float size = 0;

		public EchossPoint(float x, float y, float size)
		{
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}

	///////////////////////////////


	public static String eventActionToString(MotionEvent event){
		// The raw action matches the pointer cases only for pointer index 0; the masked switch
		// below catches pointer down and up for other indices. Any other action gives an empty
		// string.
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				return "Down";
			case MotionEvent.ACTION_UP:
				return "Up";
			case MotionEvent.ACTION_MOVE:
				return "Move";
			case MotionEvent.ACTION_CANCEL:
				return "Cancel";
			case MotionEvent.ACTION_OUTSIDE:
				return "Outside";
			case MotionEvent.ACTION_POINTER_DOWN:
				return "Pointer Down";
			case MotionEvent.ACTION_POINTER_UP:
				return "Pointer Up";
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				return "Pointer Down";
			case MotionEvent.ACTION_POINTER_UP:
				return "Pointer Up";
		}
		return "";
	}

	/**
	 * 디버그용 이벤트 시작 로그
	 * @param log
	 */
	public void onLogData(String log) {
		// 사용자 구현
	}

	/**
	 * 처리치 못한 에러 결과가 있을때
	 * @param errCode
	 * @param errMsg
	 */
	public void onError(String errCode, String errMsg) {
		// 사용자 구현
	}

	/**
	 * 날인의 진행 여부를 판단함
	 * @param enabled
	 */
	public void setInputStamp(boolean enabled) {
		inputStampEnabled = enabled;
	}

	public boolean getInputStamp() {
		return inputStampEnabled;
	}

	/**
	 * checkStamp reads displayMetrics directly, so this has to be called before the first stamp is
	 * checked.
	 */
	public void init(DisplayMetrics dm) {
		displayMetrics = dm;
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {

		if(!inputStampEnabled) return super.dispatchTouchEvent(event);
		
		/////////////////////////////////////////////
		int pointerCount = event.getPointerCount();
		// T is milliseconds since the last ACTION_DOWN; positions are in parent coordinates,
		// rounded to whole pixels.
		String log = "e:[" + eventActionToString(event) + "] Count:[" + pointerCount + "] T:["+(event.getEventTime() - downTime) +"] ";

		for(int i=0; i<pointerCount; i++) {
			float posX = event.getX(i) + this.getLeft();
			float posY = event.getY(i) + this.getTop();

			log += " | " + String.format("%.0f,%.0f", posX, posY);
		}
		onLogData(log);
		EchossLog.d("echosdk", log + " \n");
		/////////////////////////////////////////////


		// record touch event
		recordTouchEvent(event);

		// Recording happens before this switch, so the ACTION_UP is already in touchSequence when
		// checkStamp runs.
		switch (event.getAction()) {

			// 터치 시작점
			case MotionEvent.ACTION_DOWN:
				this.stampHandled = false;

				break;
			// 터치 종료 점
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// After an accepted stamp, the remaining up events of the gesture are consumed
				// without another check.
				if(stampHandled) return true;
				// 점찍는 부분
				boolean checkResult = checkStamp(0);
				// A false result (too few fingers, no network, app id mismatch) falls through to
				// normal dispatch, while true consumes the event.
				if(checkResult) return checkResult;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			// 터치 무빙 상태
			case MotionEvent.ACTION_MOVE:
				// While EchossManager.enabled is false, moves are consumed and no frame or
				// snapshot is taken.
				if(!EchossManager.enabled) return true;
		}

		// With enough fingers for a stamp the event is always consumed. A frame of patternDotCount
		// slots is added only when the count has not dropped below the highest count seen, and
		// missing fingers are padded with -1.
		if (pointerCount >= EchossManager.getAuthProcDotCount()) {

			if( touchPointCount <= pointerCount) {
				touchPointCount = pointerCount;
				ArrayList<EchossPoint> points = new ArrayList<EchossPoint>();
				pointFrames.add(points);

				for(int i=0; i < EchossManager.patternDotCount; i++) {
					points.add(
							i > pointerCount-1?
									new EchossPoint(-1, -1, -1):
									new EchossPoint(
											event.getX(i) + this.getLeft(),
											event.getY(i) + this.getTop(),
											event.getSize(i)));
				}
				return true;
			}
			else {
				return true;
			}
		}

		// Between the detect and auth thresholds, only the latest snapshot at the highest count is
		// kept in currentPoints, for the frameless branch of checkStamp.
		if (pointerCount >= EchossManager.getTouchDetectDotCount() &&
				touchPointCount <= pointerCount) {
			touchPointCount = pointerCount;
			currentPoints.clear();
			for(int i=0; i < pointerCount; i++) {
				EchossPoint point = new EchossPoint(event.getX(i) + this.getLeft(),
						event.getY(i) + this.getTop(),
						event.getSize(i));
				currentPoints.add(point);
			}
		}

		if (!multiTouchEnabled &&
				(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
						(pointerCount > 1 && event.getAction() == MotionEvent.ACTION_MOVE)))
			return true;

		EchossLog.d("echosdk", "dispatchTouchEvent : 307");
		return super.dispatchTouchEvent(event);
	}

	public void enableMultiTouch(boolean enabled) {
		multiTouchEnabled = enabled;
	}

	public boolean isEnableMultiTouch() {
		return multiTouchEnabled;
	}

    public void ignoreMultitouchZoomAction(boolean ignore) {
        ignoreMultitouchZoom = ignore;
    }
}
