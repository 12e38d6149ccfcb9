/*
 * Parses reservation entries: each root start appends a new Reservation and makes it current, text
 * callbacks fill its fields, and the root end drops entries without a date and joins the held date
 * text with the start and end time texts. Dates arrive in fixed server formats, are reformatted
 * into a locale-dependent order and read back through AppUtils.parseDate with the matching
 * pattern. After parsing, removeDuplicates keeps one entry per day and sortByTime orders the list
 * by date. clearReservations must run before parsing because the list starts null.
 */
package jp.gartador.copro.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

public class ReserveData extends ResourceXmlParser {

	/**************************************************
	 * 
	 *  <root>
	 *     <id>
	 *     <content>
	 *     <author>
	 *     <reserve_date>
	 *     <reserve_time_start>
	 *     <reserve_time_end>
	 *     <modified>
	 *   </root>
	 * 
	 **************************************************/
	
	
	
	private String dataTag;
	/**
	 * onResourceStart adds to this list without a null check, which is why clearReservations has
	 * to come first.
	 */
	private ArrayList<Reservation> reservations = null;

	// 保持テンポラリ(date)
	private String reserveDateText	= "";
	/**
	 * Start and end texts wait here until the root end, where each is joined as "<date text> <time
	 * text>" and must then match yyyy-MM-dd HH:mm:ss.
	 */
	private String startText	= "";
	private String endText	= "";


	// 初期化（明示的に開放→再初期化）
	public void clearReservations() {
		// Clearing empties the old list before replacing it, so a list taken earlier from
		// getReservations turns empty and is no longer the one that parsing fills.
		if( reservations != null ) {
			if ( reservations.size() != 0 ) {
				//既存reservations開放
				reservations.clear();
			}
		}
		//再初期化
		reservations = new ArrayList<Reservation>();
	}


	// 解析前のデフォルト値設定
	public ReserveData( ) {
		super();
		dataTag = "ReserveData";
	}


	@Override
	protected  void onResourceStart( String localName ) {
		// Only root opens an entry; currentReservation keeps pointing at the last appended one
		// until the next root start.
		if( localName.equals("root") ) {
			// 新規予約アイテム追加
			reservations.add( new Reservation() );
			// カレントエントリを切り替え
			currentReservation = reservations.get( reservations.size()-1 );
		}
	}

	@Override
	protected void onText( String localName, String name, String text ) {
		
		Date d = null;
		if( name.equals("id") ) {
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text, and
			// nothing here catches it.
			this.currentReservation.id = Integer.valueOf(text);
			
		} else if( name.equals("content") ) {
			this.currentReservation.content = text;
			
		} else if( name.equals("author") ) {
			this.currentReservation.author = text;


		} else if( name.equals("reserve_date") ) {
			// The raw text is kept before parsing, so it still feeds the time composition even if
			// the parse below fails.
			this.reserveDateText = text;

			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
			String format = null;

			try {
				d = sdf0.parse( text );
			} catch (ParseException e) {
				// On failure reserveDate stays null, and onResourceEnd then removes the whole
				// entry.
				return;
			}

			// The default locale string picks the order: "ja", zh_TW and "yo" keep year-month-day,
			// "th" and "vi" use day-month-year, every other locale month-day-year; contains()
			// matches those letters anywhere in the string.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
					Locale.getDefault().toString().equals("yo")) {
				format = new SimpleDateFormat("yyyy-MM-dd").format(d);
			}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
				format = new SimpleDateFormat("dd-MM-yyyy").format(d);
			}else{
				format = new SimpleDateFormat("MM-dd-yyyy").format(d);
			}

			// The same three-way test picks the read-back pattern, so the string is always parsed
			// in the order it was written in.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
					Locale.getDefault().toString().equals("yo")) {
				this.currentReservation.reserveDate = AppUtils.parseDate(format,"yyyy-MM-dd");
			}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
				this.currentReservation.reserveDate =  AppUtils.parseDate(format,"dd-MM-yyyy");
			}else{
				this.currentReservation.reserveDate =  AppUtils.parseDate(format,"MM-dd-yyyy");
			}


		} else if( name.equals("reserve_time_start") ) {
			this.startText = text;


		} else if( name.equals("reserve_time_end") ) {
			this.endText = text;


		} else if( name.equals("modified") ) {
			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				d = sdf0.parse( text );
			} catch (ParseException e) {
				// Unlike a bad reserve_date, an unparsable modified value removes the current
				// entry right away.
				reservations.remove( this.currentReservation );
				return;
			}

			String format = null;
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
					Locale.getDefault().toString().equals("yo")) {
				format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
			}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
				format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(d);
			}else{
				format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(d);
			}

		if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
				Locale.getDefault().toString().equals("yo")) {
			this.currentReservation.modified =  AppUtils.parseDate(format,"yyyy-MM-dd HH:mm:ss");
		}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
			this.currentReservation.modified =  AppUtils.parseDate(format,"dd-MM-yyyy HH:mm:ss");
		}else{
			this.currentReservation.modified =  AppUtils.parseDate(format,"MM-dd-yyyy HH:mm:ss");
		}
		}
		
	}
	
	/**
	 * Shared by onText and onResourceEnd; switched on every root start.
	 */
	private Reservation currentReservation;

	/**
	 * Returns the live list, not a copy, and null before the first clearReservations.
	 */
	public ArrayList<Reservation> getReservations() {
		return reservations;
	}

	/**
	 * タグ終了チェック
	 */
	@Override
	protected  void onResourceEnd(String localName) {
		Date d = null;
		// An entry without a reserveDate is removed and its held times cleared, so the two time
		// blocks below are skipped for it.
		if( localName.equals("root") ) {
			// 予約アイテム1つ分の終了
			if( this.currentReservation.reserveDate == null ) {
				reservations.remove( this.currentReservation );
				this.startText = "";
				this.endText = "";
			}
			
			// 予約アイテム1つ分の開始時間/終了時間の合成

			// 開始時刻生成
			if(this.startText != null && !this.startText.equals("")) {
				// Date text in yyyy-MM-dd, a space and time text in HH:mm:ss form one string in
				// sdf1's pattern; a time without seconds does not match it.
				String tmp = this.reserveDateText + " " + this.startText;

				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				try {
					d = sdf1.parse( tmp );
				} catch (ParseException e) {

				}

				String format = null;

				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
						Locale.getDefault().toString().equals("yo")) {
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
					format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(d);
				}else{
					format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(d);
				}

				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
						Locale.getDefault().toString().equals("yo")) {
					this.currentReservation.startTime =  AppUtils.parseDate(format,"yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
					this.currentReservation.startTime =  AppUtils.parseDate(format,"dd-MM-yyyy HH:mm:ss");
				}else{
					this.currentReservation.startTime =  AppUtils.parseDate(format,"MM-dd-yyyy HH:mm:ss");
				}


				// Cleared here so the next entry cannot inherit this time when it has no
				// reserve_time_start of its own.
				this.startText = "";
			}


			// 終了時刻生成
			if(this.endText != null && !this.endText.equals("")) {
				String tmp = this.reserveDateText + " " + this.endText;

				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				try {
					d = sdf1.parse( tmp );
				} catch (ParseException e) {

				}

				String format = null;

				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
						Locale.getDefault().toString().equals("yo")) {
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
					format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(d);
				}else{
					format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(d);
				}

				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
						Locale.getDefault().toString().equals("yo")) {
					this.currentReservation.endTime =  AppUtils.parseDate(format,"yyyy-MM-dd HH:mm:ss");
				}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
					this.currentReservation.endTime =  AppUtils.parseDate(format,"dd-MM-yyyy HH:mm:ss");
				}else{
					this.currentReservation.endTime =  AppUtils.parseDate(format,"MM-dd-yyyy HH:mm:ss");
				}
				this.endText = "";
			}



			// テンポラリをクリア
			this.reserveDateText = "";
		}
	
	}


	/**
	 * 重複処理（同じ予約日のものは更新日時の新しい方を残す）
	 */
	public void removeDuplicates() {

		// The loop runs over a copy so entries can be removed from reservations while iterating.
		ArrayList<Reservation> list = new ArrayList<Reservation>(reservations);

		// 重複処理
		Reservation former = null;

		SimpleDateFormat sdf1;

		// Only the formatted calendar day is compared, in the same locale-dependent order used
		// during parsing.
		if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||
				Locale.getDefault().toString().equals("yo")) {
			sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
			sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		}else{
			sdf1 = new SimpleDateFormat("MM-dd-yyyy");
		}

		// Each entry is compared only with the last kept one, so same-day entries merge only when
		// adjacent, as after sortByTime. For same-day A, B, C with modified 5, 9, 7: A loses to B,
		// then C loses to B, leaving B; equal modified times keep the later entry.
		for( Reservation later : list ) {

			if( former != null ) {
				
				// reserveDate is non-null here because onResourceEnd removed entries without one.
				String papa = sdf1.format(former.reserveDate);
				String chi = sdf1.format(later.reserveDate);
				
				// 予約日が一致した場合
				if( papa.equals(chi) ) {
					
					if( former.modified.getTime() > later.modified.getTime() ) {

						// formerの方が新しければlaterを削除し、formerを比較対象のまま残す
						reservations.remove( later );
						continue;
					}
					else {
						// そうでなければformerを削除
						reservations.remove( former );
					}
				}
			}
			
			// 次の比較対象
			former = later;
		}
	}
	
	/**
	 * 時刻でソート
	 */
	public void sortByTime() {

		// Sorts by reserveDate ascending; Collections.sort is stable, so same-day entries keep
		// their parse order.
		if( reservations.size() > 1 ){
			// Interface Compatrator 実装クラスでのソート
			ReservationComparator cmp = new ReservationComparator( reservations );
			
			Collections.sort( reservations, cmp );
		}
	}
	
	// 比較用
	class ReservationComparator implements Comparator {
		
		ArrayList<Reservation> reservations;
		
		public ReservationComparator( ArrayList<Reservation> res ) {
			reservations = res;
		}
		
		public int compareReservations( Reservation papaReservation, Reservation childReservation ) {
			// Returning only the sign of the long difference keeps the int result right for any
			// gap, where casting the difference could overflow.
			if( (papaReservation.reserveDate.getTime() - childReservation.reserveDate.getTime() ) < 0 ) return -1;
			else if( (papaReservation.reserveDate.getTime() - childReservation.reserveDate.getTime() ) > 0 ) return 1;
			else return 0;
		}
		
		@Override
		public int compare( Object papa, Object chiled ) {
			// The raw Comparator casts each argument, so a non-Reservation element would throw
			// ClassCastException.
			return compareReservations( (Reservation)papa, (Reservation)chiled );
		}
	}
	
	
	// 予約アイテム
	public class Reservation {
		/**
		 * The fields are private, yet ReserveData writes them directly, which Java allows from the
		 * enclosing class.
		 */
		private int id;
		private Date reserveDate 	= null;
		private Date startTime 		= null;
		private Date endTime 		= null;
		private Date modified		= null;
		private String content 	= "";
		private boolean enabled	= false;
		private String author		= "";
		
		public Reservation() {
			super();
		}
		
		public int getId() {
			return this.id;
		}
		public Date getReserveDate() {
			return this.reserveDate;
		}
		public Date getStartTime() {
			return this.startTime;
		}
		public Date getEndTime() {
			return this.endTime;
		}
		public String getContent() {
			return this.content;
		}
		public boolean getEnabled() {
			return this.enabled;
		}
		public String getAuthor() {
			return this.author;
		}
	};




}
