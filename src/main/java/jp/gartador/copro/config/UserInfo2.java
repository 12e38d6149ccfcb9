/*
 * Reads a user status response: only elements directly under root are used, setting the result
 * code, points, rank-up stage and auth token as text, and splitting limit_date into year, month
 * and day strings. onText swallows every exception, so one failing element does not stop later
 * ones. sha256Hex turns a string into a lowercase hex SHA-256 digest of its UTF-8 bytes.
 */
package jp.gartador.copro.config;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

public class UserInfo2 extends ResourceXmlParser {

	private ArrayList<UserInfo2> entries = new ArrayList<UserInfo2>();

	// 初期化（明示的に開放→再初期化）
	public void clearEntries() {
		if (entries != null) {
			if (entries.size() != 0) {
				// 既存entries開放
				entries.clear();
			}
		}
		// 再初期化
		entries = new ArrayList<UserInfo2>();
	}

	/**************************************************
	 *
	 * <root>
	 *     <result_code>
	 *     <points>
	 *     <limit_date>
	 *     <rankup_stage>
	 *     <auth_token>
	 *   </root>
	 *
	 **************************************************/

	public String resultCode;

	public String points;
	public String limitDate;

	public String rankupStage;
	public String authToken;

	public String limitYear;
	public String limitMonth;
	public String limitDay;

	public UserInfo2() {
		super();
	}

	@Override
	protected void onText(String localName, String name, String text) {

		try {
			// ルート直下
			if (localName.equals("root")) {

				if (name.equals("result_code")) {
					// リザルトコードの取得
					this.resultCode = text;
				} else if (name.equals("points")) {
					this.points = text;
				} else if (name.equals("limit_date")) {
					// 有効期限の取得
					limitDate = null;
					// The limit fields are nulled first, so if parsing or formatting below throws,
					// the catch leaves them null instead of holding an older date.
					limitYear = null;
					limitMonth = null;
					limitDay = null;

					Date d = null;
					d = AppUtils.parseDate( text,"yyyy-MM-dd");

					SimpleDateFormat sdf = null;

					// Formatting with slashes and splitting gives [year, month, day, hour]; MM and
					// dd pad to two digits, so month 4 reads "04", and the hour part is unused.
					sdf = new SimpleDateFormat("yyyy/MM/dd/HH");

					String temp = sdf.format(d);

					String[] limitDates = temp.split("/");

					limitYear = limitDates[0];
					limitMonth = limitDates[1];
					limitDay = limitDates[2];
					// limitDate is only stored once the split has worked.
					this.limitDate = text;

				} else if (name.equals("rankup_stage")) {
					this.rankupStage = text;
				} else if (name.equals("auth_token")) {
					// auth_tokenの取得
					this.authToken = text;
					sha256Hex(authToken);
				}
			}
		} catch (Exception e) {}
	}


	public String getPoints() {
		return points;
	}
	public String getRankupStage() {
		return rankupStage;
	}

	public String sha256Hex(String sourceString) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			byte[] bytes = md.digest(sourceString.getBytes("UTF-8"));

			// バイト配列を16進数の文字列に変換
			StringBuffer result = new StringBuffer();
			for ( int i = 0 ;  i < bytes.length ; i++ ) {
				// Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes "ff";
				// single digits get a leading '0', so 0x0A gives "0a" and the result is always 64
				// characters.
				StringBuffer buf = new StringBuffer(Integer.toHexString(0xFF & bytes[i]));
				if (buf.length() == 1) result.append('0');
				result.append(buf);
			}
			return result.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getLimitYear() {
		return limitYear;
	}
	public String getLimitMonth() {
		return limitMonth;
	}
	public String getLimitDay() {
		return limitDay;
	}

}
