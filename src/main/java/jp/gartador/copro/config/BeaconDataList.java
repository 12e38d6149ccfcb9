/*
 * Collects beacon entries from resource XML callbacks and writes them to beacon.dat as a dated
 * file of comma-separated schedule lines. A "root" start opens a new entry and a "list" start adds
 * a schedule to the latest entry. Text under root, setting, list and ad always fills the last
 * entry, or the last schedule of that entry, so callbacks must arrive in document order.
 * rebuildBeaconFile then reads the previous beacon.dat and carries over each uuid+major key's
 * remaining visits unless that file's start date has expired. It deletes cached files whose image
 * id changed and writes one line per schedule.
 */
package jp.gartador.copro.config;

import android.content.Context;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.common.filestorage.FileStorage;
import jp.gartador.copro.xml.ResourceXmlParser;

public class BeaconDataList extends ResourceXmlParser {
	private String storeName = "iBeaconDataList";

	private ArrayList<BeaconEntry> beacons;
	private ArrayList<Notice> ads;

	public BeaconDataList() {
		super();
		beacons = new ArrayList<BeaconEntry>();
		ads = new ArrayList<Notice>();
	}
	
	/**
	 * Any list returned earlier by getBeacons is emptied too, because the old list is cleared
	 * before it is replaced.
	 */
	public void clear() {
		if ((beacons != null) && (beacons.size() != 0)) {
			beacons.clear();
		}
		beacons = new ArrayList<BeaconEntry>();

		if ((ads != null) && (ads.size() != 0)) {
			ads.clear();
		}
		ads = new ArrayList<Notice>();
	}

	// 既存のbeacon.datの残り回数と画像IDを引き継いで書き直す
	public void rebuildBeaconFile(Context context) {
		// Any exception, such as a non-numeric field, leaves the method before saveText, so the
		// old beacon.dat stays as it was.
		try {
			String existingContent = FileStorage.loadText(context, "beacon.dat");
			
			String startDate = "";
			HashMap<String, Integer> remainVisits = new HashMap<String, Integer>();
			HashMap<String, Integer> imageIDList = new HashMap<String, Integer>();
			if (existingContent != null){
				// A line without a comma counts as the header, and only the first one becomes
				// startDate. Comma lines are keyed by field 0, with remaining visits in field 2
				// and the image id in field 7. For example, "K,5,3,127,a,b,f,12,x" maps K to 3 and
				// K to 12. When a key repeats, the later line wins.
				for (String temp : existingContent.split(System.getProperty("line.separator"))) {
					if (!temp.contains(",")){
						if (startDate.length()==0){
							startDate = temp;
						}
						continue;
					}
					
					String w[] = temp.split(",");
					if (w.length>=3){
						remainVisits.put(w[0], Integer.valueOf(w[2]));
						if (w.length>=8){
							imageIDList.put(w[0], Integer.valueOf(w[7]));
						}
					}
				}
			}

			// 日付をセット
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			Date date = calendar.getTime();
			SimpleDateFormat sdf;
			// The choice matches on the default locale's string form. A string containing "ja", or
			// equal to zh_TW or yo, gets year-first. A string containing "th" or "vi" gets
			// day-first. Every other locale gets month-first.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			} else {
				if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
					sdf = new SimpleDateFormat("dd-MM-yyyy");
				else
					sdf = new SimpleDateFormat("MM-dd-yyyy");
			}
			
			// The header is always today's date, so the next rebuild measures expiry from this
			// run.
			String data = sdf.format(date) + System.getProperty("line.separator");
			
			boolean isExpire = BeaconStore.isExpired(startDate);
			for (BeaconEntry entry : beacons) {
				String remainKey = entry.uuid + entry.major;
				String visitCountStr;
				// Visits reset to timeLimit when the stored period has expired or no count exists
				// for this key. timeLimit must be numeric or the whole save is abandoned.
				if ((!isExpire) && (remainVisits.containsKey(remainKey))){
					visitCountStr = String.valueOf(remainVisits.get(remainKey));
				}else{
					visitCountStr = String.valueOf(Integer.valueOf(entry.setting.timeLimit));
				}
				
				if (imageIDList.containsKey(remainKey)){
					// The map's Integer is unboxed against the int, so this compares values. A
					// changed id removes the file named after entryId.
					if (imageIDList.get(remainKey) != entry.setting.imageFilesId){
						// 変わっているならdeleteすればいい
						FileStorage.deleteFile(context, "beacon." + String.valueOf(entry.entryId));
					}
				}
				
				// The last field holds the default resource text unless the ad is highlighted. In
				// that case it holds the ad's imageUrl, which onText fills from the "message"
				// element. The value is encrypted and then Base64-encoded.
				String message = context.getResources().getString(R.string.beacon_ad_default);
				if (entry.ad.isHighlighted()) {
					message = entry.ad.getImageUrl();
				}
				CryptoHelper helper = new CryptoHelper(context);
				byte[] encrypted = helper.encryptObject((Object) message);
				String base64Ad = Base64.encodeToString(encrypted, Base64.DEFAULT);

				// An entry with no schedules writes no line. Fields 2 and 7 of each line hold the
				// values that the parsing loop above reads back.
				for (int j = 0; j < entry.setting.schedules.size(); j++) {
					BeaconSchedule s = entry.setting.schedules.get(j);
					data += entry.uuid + entry.major + "," // 1
							+ entry.setting.timeLimit + "," // 2
							+ String.valueOf(visitCountStr) + ","
							+ String.valueOf(entry.setting.weekdayMask) + ","
							+ s.startTime + "," + s.endTime + ","
							+ entry.setting.function + ","
							+ String.valueOf(entry.setting.imageFilesId) + "," // 8
							+ base64Ad
							+ System.getProperty("line.separator");
				}
			}
			FileStorage.saveText(context, "beacon.dat", data);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResourceStart(String baseName) {
		if (baseName.equals("list")) {
			if(beacons.size() <= 0){
				return;
			}
			BeaconEntry e = beacons.get(beacons.size() - 1);
			e.setting.schedules.add(new BeaconSchedule());
		} else if (baseName.equals("ad")) {
			ads.add(new Notice());
		} else if (baseName.equals("root")) {
			beacons.add(new BeaconEntry());
		}
	}

	@Override
	protected void onText(String parent, String name, String text) {
		if (parent.equals("root")) {
			if(beacons.size() <= 0){
				return;
			}
			BeaconEntry e = beacons.get(beacons.size() - 1);
			if (name.equals("id")) {
				e.entryId = Integer.valueOf(text);
			} else if (name.equals("device_id")) {
				e.deviceId = text;
			} else if (name.equals("uuid")) {
				e.uuid = text;
			} else if (name.equals("major")) {
				e.major = text;
			} else if (name.equals("minor")) {
				e.minor = text;
			} else if (name.equals("ibeacons_settings_id")) {
				e.settingsId = text;
			} else if (name.equals("ibeacons_ads_id")) {
				e.adsId = text;
			}
		} else if (parent.equals("setting")) {
			if(beacons.size() <= 0){
				return;
			}
			BeaconEntry e = beacons.get(beacons.size() - 1);
			if (name.equals("id")) {
				e.setting.settingId = Integer.valueOf(text);
			} else if (name.equals("title")) {
				e.setting.title = text;
			} else if (name.equals("function")) {
				e.setting.function = text;
			} else if (name.equals("image_files_id")) {
				e.setting.imageFilesId = Integer.valueOf(text);
			} else if (name.equals("time_limit")) {
				e.setting.timeLimit = text;
			} else if (name.equals("weekday_sun")) {
				// Each weekday sets one bit, from Sunday at bit 0 to Saturday at bit 6. For
				// example, weekday_wed "1" ORs in 8. A "0" never clears a bit already set.
				e.setting.weekdayMask = e.setting.weekdayMask
						| Integer.valueOf(text);
			} else if (name.equals("weekday_mon")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 1);
			} else if (name.equals("weekday_tue")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 2);
			} else if (name.equals("weekday_wed")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 3);
			} else if (name.equals("weekday_thu")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 4);
			} else if (name.equals("weekday_fri")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 5);
			} else if (name.equals("weekday_sat")) {
				e.setting.weekdayMask = e.setting.weekdayMask
						| (Integer.valueOf(text) << 6);
			}
		} else if (parent.equals("list")) {
			if(beacons.size() <= 0){
				return;
			}
			BeaconEntry e = beacons.get(beacons.size() - 1);
			if(e.setting.schedules.size() <= 0){
				return;
			}
			BeaconSchedule l = e.setting.schedules.get(e.setting.schedules
					.size() - 1);
			if (name.equals("id")) {
				l.scheduleId = Integer.valueOf(text);
			} else if (name.equals("ibeacons_settings_id")) {
				l.settingId = text;
			} else if (name.equals("start_time")) {
				l.startTime = text;
			} else if (name.equals("end_time")) {
				l.endTime = text;
			}
		} else if (parent.equals("ad")) {
			if(beacons.size() <= 0){
				return;
			}
			BeaconEntry e = beacons.get(beacons.size() - 1);
			// These setters receive ad elements under different names. For example, id goes to
			// quantity and message goes to imageUrl.
			if (name.equals("id")) {
				e.ad.setQuantity(text);
			} else if (name.equals("ad_name")) {
				e.ad.setTitle(text);
			} else if (name.equals("title")) {
				e.ad.setSubtitle(text);
			} else if (name.equals("content")) {
				e.ad.setBody(text);
			} else if (name.equals("link_title")) {
				e.ad.setFooter(text);
			} else if (name.equals("link_url")) {
				e.ad.setNote(text);
			} else if (name.equals("image_files_id")) {
				e.ad.setPosition(text);
			} else if (name.equals("always_display_flag")) {
				e.ad.setEnabled(text);
			} else if (name.equals("message_flag")) {
				e.ad.setHighlighted(text);
			} else if (name.equals("message")) {
				e.ad.setImageUrl(text);
			}
		}
	}

	@Override
	protected void onResourceEnd(String baseName) {

	}

	public ArrayList<BeaconEntry> getBeacons() {
		return beacons;
	}

	/**
	 * The constructor gives every string field a non-null empty value and creates a fresh setting
	 * and Notice. This keeps the rebuild key, uuid+major joined with no separator, free of nulls.
	 */
	public class BeaconEntry {
		@SuppressWarnings("unused")
		private int entryId;
		private String deviceId;
		private String uuid;
		private String major;
		private String minor;
		@SuppressWarnings("unused")
		private String settingsId;
		@SuppressWarnings("unused")
		private String adsId;
		private BeaconSetting setting;
		private Notice ad;

		public BeaconEntry() {
			deviceId = "";
			uuid = "";
			major = "";
			minor = "";
			settingsId = "";
			adsId = "";
			setting = new BeaconSetting();
			ad = new Notice();
		}

		public int getEntryId() {
			return entryId;
		}

		public String getUuid() {
			return uuid;
		}

		public String getMajor() {
			return major;
		}

		public String getMinor() {
			return minor;
		}

		public BeaconSetting getSetting() {
			return setting;
		}

		public Notice getAd() {
			return ad;
		}
	}

	/**
	 * An imageFilesId of -1 means no image_files_id element was parsed. The weekdayMask starts at
	 * 0 and collects bits from onText.
	 */
	public class BeaconSetting {
		private int settingId;
		private String title;
		private String function;
		private String timeLimit;
		private int imageFilesId;
		private long weekdayMask;

		public int getImageFilesId() {
			return imageFilesId;
		}

		private ArrayList<BeaconSchedule> schedules;

		public BeaconSetting() {
			title = "";
			function = "";
			timeLimit = "";
			imageFilesId = -1;
			schedules = new ArrayList<BeaconSchedule>();
		}
	}

	/**
	 * One schedule holds a start and end time, copied as text into beacon.dat.
	 */
	public class BeaconSchedule {

		@SuppressWarnings("unused")
		private int scheduleId;
		@SuppressWarnings("unused")
		private String settingId;
		private String startTime;
		private String endTime;

		public BeaconSchedule() {
			settingId = "";
			startTime = "";
			endTime = "";
		}
	}
}
