/*
 * Builds MemberInfo records from resource XML callbacks. Each "root" start adds a record, and text
 * under root fills the newest one. Expiration text is split into year, month and day strings.
 * computeExpirationDates turns these back into a Date, and sortByExpiration orders by that Date.
 * So computeExpirationDates must run before sorting, or every record has a null date and compares
 * as equal.
 */
package jp.gartador.copro.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

public class MemberInfoList extends ResourceXmlParser {
	private String storeName = "ZuttoriderMemberInfoDataList";

	public ArrayList<MemberInfo> members;

	public MemberInfoList() {
		members = new ArrayList<MemberInfo>();
	}

	@Override
	protected void onResourceStart(String baseName) {
		if (baseName.equals("root")){
			members.add(new MemberInfo());
		}
	}

	@Override
	protected void onText(String parent, String name, String text) {
		// Every exception is swallowed. Text arriving before any root record, or an unparseable
		// result, is silently skipped.
		try {
			MemberInfo info = members.get(members.size()-1);
			if (parent.equals("root")) {
				if (name.equals("result")) {
					info.result = Integer.parseInt(text);
				} else if (name.equals("member")) {
					info.member = text;
				} else if (name.equals("plan")) {
					info.plan = text;
				} else if (name.equals("name")) {
					info.name = text;
				} else if (name.equals("expiration")) {
					// The "yyyy/MM/dd/" pattern yields zero-padded parts. Split drops the empty
					// trailing token, leaving exactly three. A failure here leaves all three parts
					// empty.
					Date date = AppUtils.parseDate(text, "yyyy-MM-dd");
					DateFormat format = new SimpleDateFormat("yyyy/MM/dd/");
					String[] dates = format.format(date).split("/");
					info.year=dates[0];
					info.month=dates[1];
					info.day=dates[2];
				} else if (name.equals("type")) {
					info.type = text;
				} else if (name.equals("number")) {
					info.number = text;
				} else if (name.equals("renewal_url")) {
					info.renewalUrl = text;
				} else if (name.equals("edit_url")) {
					info.editUrl = text;
				} else if (name.equals("benefit_url")) {
					info.benefitUrl = text;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * This appends an empty record whose fields all hold their declared defaults.
	 */
	public void addMember() {
		members.add(new MemberInfo());
	}

	@Override
	protected void onResourceEnd(String baseName) {
	}

	public class MemberInfo {
		private String storeName = "ZuttoriderMemberInfoDataList";

		private int result = 0;
		private String member = "";
		private String plan = "";
		private String name = "";
		private String year = "";
		private String month = "";
		private String day = "";
		private String type = "";
		private String number = "";
		private String renewalUrl = "";
		private String editUrl = "";
		private String benefitUrl = "";
		private Date expirationDate;

		public MemberInfo() {
		}

		public String getMember() {
			return member;
		}

		public String getPlan() {
			return plan;
		}

		public String getName() {
			return name;
		}

		public Date getExpirationDate() {
			return expirationDate;
		}

		public String getYear() {
			return year;
		}

		public String getMonth() {
			return month;
		}

		public String getDay() {
			return day;
		}

		public String getType() {
			return type;
		}

		public String getNumber() {
			return number;
		}

		public String getRenewalUrl() {
			return renewalUrl;
		}
	}

	/**
	 * Any list read earlier from members is emptied as well before the field gets a new list.
	 */
	public void clear() {
		if ((members != null) && (members.size() != 0)) {
			members.clear();
		}
		members = new ArrayList<MemberInfo>();
	}

	/**
	 * Only records with non-empty year, month and day get a date. The others keep a null
	 * expirationDate.
	 */
	public void computeExpirationDates() {
		for (MemberInfo m : members) {
			if ((m.year != null) && (!m.year.equals("")) && (m.month != null)
					&& (!m.month.equals("")) && (m.day != null)
					&& (!m.day.equals(""))) {
				String expirationDateStr = m.year + "/" + m.month + "/" + m.day;
				if ((expirationDateStr != null)
						&& (!expirationDateStr.equals(""))) {
					m.expirationDate = AppUtils.parseDate(expirationDateStr,
							"yyyy/MM/dd");
				}
			}
		}
	}
	
	/**
	 * Lists of zero or one record are returned unchanged.
	 */
	public void sortByExpiration() {
		if (members.size() <= 1){
			return;
		}
		ExpirationComparator comparator = new ExpirationComparator(members);
		Collections.sort(members, comparator);
	}


	class ExpirationComparator implements Comparator {

		ArrayList<MemberInfo> items;

		public ExpirationComparator(ArrayList<MemberInfo> items) {
			this.items = items;
		}

		/**
		 * Records with a null date sort after dated ones. For example, a null left and a dated
		 * right gives 1 - 0 = 1, and two nulls give 0. Dated records sort in ascending order,
		 * earliest first.
		 */
		public int compareExpiration(MemberInfo left, MemberInfo right) {
			if (left.expirationDate == null || right.expirationDate == null) {
				return (left.expirationDate == null ? 1 : 0) - (right.expirationDate == null ? 1 : 0);
			}
			if (left.expirationDate.getTime() == right.expirationDate.getTime()) {
				return 0;
			}
	
			if ((left.expirationDate.getTime() - right.expirationDate.getTime()) > 0) {
				return 1; // left.expirationDate.getTime() >
			} else {
				return -1; // left.expirationDate.getTime() <
			}
		}

		@Override
		public int compare(Object leftobj, Object rightobj) {
			MemberInfo left = (MemberInfo) leftobj;
			MemberInfo right = (MemberInfo) rightobj;
			return compareExpiration(left, right);
		}

	}
}
