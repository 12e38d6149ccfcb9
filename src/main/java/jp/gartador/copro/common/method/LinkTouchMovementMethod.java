/*
 * Movement method for link TextViews that works out the touched character itself and then acts on
 * the ClickableSpan at that character. getOffsetAt turns the touch point into layout coordinates,
 * removes leading margins and scales character widths by any AbsoluteSizeSpan before walking the
 * line. onTouchEvent selects the span on ACTION_DOWN. On ACTION_UP it either passes a URLSpan's
 * Uri to the listener or calls the span's onClick. getInstance hands out one shared instance, so
 * its listener serves every TextView using it.
 */
package jp.gartador.copro.common.method;

import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMovementMethod extends LinkMovementMethod {
	/**
	 * Shared by every call of getOffsetAt. The synchronized block keeps concurrent callers from
	 * overwriting each other's line bounds while they are checked.
	 */
	private static Rect tempRect = new Rect();
	OnUrlClickListener linkClickListener = null;
	/**
	 * Returns the offset in the whole text nearest the touch point. It returns -1 when the point
	 * lies outside the touched line's bounds, when the line is empty, or when x lies beyond the
	 * summed character widths.
	 */
	private int getOffsetAt(TextView widget, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		// View coordinates become layout coordinates: padding is removed and scroll is added back.
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();
		x += widget.getScrollX();
		y += widget.getScrollY();
		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		synchronized (tempRect) {
			layout.getLineBounds(line, tempRect);
			// まだこの座標は文字の範囲内？？
			if (!tempRect.contains(x, y)) return -1;
		}
		Spanned spanned = (Spanned)widget.getText();
		// 行の開始・終端を取得、クリック個所の位置の計算の準備
		int lineStart = layout.getLineStart(line);
		int lineEnd = layout.getLineEnd(line);
		int length = lineEnd - lineStart;
		if (length == 0) return -1;

		Spanned lineSpanned = (Spanned)spanned.subSequence(lineStart, lineEnd);
		// 行の頭からすべてx方向のオフセットを加算！
		LeadingMarginSpan[] margins = lineSpanned.getSpans(0, length, LeadingMarginSpan.class);
		int lineMargin = 0;
		if (margins != null) {
			for (LeadingMarginSpan margin : margins) {
				lineMargin += margin.getLeadingMargin(true);
			}
		}
		// x is now measured from the start of the text. Two leading-margin spans of 16 px each
		// turn a touch at x=50 into 18.
		x -= lineMargin;
		// 開始位置からクリック位置までの幅を算出
		float[] widths = new float[length];
		Paint paint = widget.getPaint();
		// The widths are measured with the widget's base paint, so runs drawn at another size need
		// the ratio correction below.
		paint.getTextWidths(lineSpanned, 0, length, widths);
		// テキストサイズ
		float textSize = widget.getTextSize();
		// 絶対幅をもつSpanをすべてさがして、すべて拡大比を求める
		AbsoluteSizeSpan[] sizeSpans = lineSpanned.getSpans(
				0, length, AbsoluteSizeSpan.class);
		if (sizeSpans != null) {
			for (AbsoluteSizeSpan sizeSpan : sizeSpans) {
				int spanStart = lineSpanned.getSpanStart(sizeSpan);
				int spanEnd = lineSpanned.getSpanEnd(sizeSpan);
				// A span of size 28 on text of size 14 gives a ratio of 2, which doubles each
				// covered width. The loop bounds are clamped so that only characters inside this
				// line are scaled.
				float ratio = sizeSpan.getSize() / textSize;
				// 拡大比を乗じる（位置は行内の相対位置）
				for (int i = Math.max(0, spanStart); i < Math.min(length, spanEnd); i++) {
					widths[i] *= ratio;
				}
			}
		}
		float sum = 0;
		int offset = -1;
		for (int i = 0; i < length; i++) {
			float currentWidth = widths[i];
			if (sum + currentWidth >= x) {
				// これ以上長いとオーバーする場合、どちらが近いか判断
				offset = (x - sum < (sum + currentWidth) -x) ? i : i + 1;
				offset += lineStart;
				break;
			}
			sum += currentWidth;
		}
		return offset;
	}
	// イベント系
	public static MovementMethod getInstance() {
		// Lazily creates the single shared instance. A listener set on it applies to every
		// TextView that uses the returned method.
		if (instance == null) {
			instance = new LinkTouchMovementMethod();
		}
		return instance;
	}
	private static LinkTouchMovementMethod instance;
	public void setOnUrlClickListener(OnUrlClickListener listener) {
		linkClickListener = listener;
	}
	/**
	 * URLクリック時に発生するイベントリスナ
	 */
	public interface OnUrlClickListener {
		void onUrlClick(TextView textView, Uri url);
	}
	// ////////////////////////////////////////////////////////////////////////////////
	// LinkMovementMethod Override
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		// Only ACTION_DOWN and ACTION_UP are examined. Every path returns false, so the event is
		// never reported as consumed here.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int offset = getOffsetAt(widget, event);
			if (offset != -1) {
				// The zero-length range returns the spans covering this position, and only the
				// first one found is acted on.
				ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
				if (spans.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						// リンクオーバーライド
						if (spans[0] instanceof URLSpan && linkClickListener != null) {
							Uri uri = Uri.parse(((URLSpan) spans[0]).getURL());
							linkClickListener.onUrlClick(widget, uri);
						} else {
							// リスナがなければクリックとしてハンドラに返す
							spans[0].onClick(widget);
						}
					} else if (action == MotionEvent.ACTION_DOWN) {
						// On touch down the whole span text is selected, which gives the link a
						// pressed highlight.
						Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
					}
					// クリックでもリンク以外はお任せ（TextView側の設定）
					return false;
				}
			}
			else {
				// ダウンタッチ時に選択状態を0に戻す
				android.text.Selection.removeSelection(buffer);
			}
		}
		return false;
	}
}
