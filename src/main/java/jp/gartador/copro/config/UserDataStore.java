package jp.gartador.copro.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;
import jp.gartador.copro.prefs.AppPreferences;

public class UserDataStore extends ResourceXmlParser {
	private String storeName = "UserData";

	private String created;

	private String userId;

	private String transferCode;
	private String spareText1;
	private String userName;
	private String birthday;
	private String gender;
	private String age;
	private String jobs;
	private String propertyParam1;
	private String propertyParam2;
	private boolean pushMessageOn;
	private boolean spareFlag;
	private String extraParam;
	private String memo;

	private String pushDeviceId;
	private int imageId;
	private int spareCount;

	private String membershipNumber;
	private String cardNumber1;
	private String cardNumber2;
	private String cardNumber3;
	private String cardNumber4;
	private boolean spareFlag2;
	private boolean spareFlag3;
	private String appVersion;
	private String serverAppVersion;

	public Set<String> unreadNewsIds;
	public int unreadNewsCount;
	private int unreadCouponCount;
	public Set<String> unreadCouponIds;
	private int unreadTimelineCount;
	public Set<String> unreadTimelineIds;
	private int unreadStampCount;

	private String stampRank;
	private int rankupCount;
	private String futurePayCardNumber;

	private String currentParamName;

	private AppConfig userKeys = new AppConfig();
	private Context context;
	private String appId = "";
	private String sentinelAppId = "";

	RootActivityImpl rootActivity;

	public UserDataStore(Activity activity) {
		super();

		created = null;

		storeName = "UserData";

		appId = "";
		// appIdと比較する番兵値
		sentinelAppId = "255";

		userId = "";
		transferCode = "";
		spareText1 = "";
		userName = "";
		gender = "";
		age = "";
		jobs = "";
		propertyParam1 = "";
		propertyParam2 = "";
		birthday = "";

		pushMessageOn = true;
		spareFlag = false;
		extraParam = "";
		memo = "";

		pushDeviceId = "";
		imageId = 0;
		spareCount = 0;
		currentParamName = "";

		membershipNumber = "";
		cardNumber1 = "";
		cardNumber2 = "";
		cardNumber3 = "";
		cardNumber4 = "";
		spareFlag2 = false;
		spareFlag3 = false;

		appVersion = "";
		serverAppVersion = "";

		unreadNewsCount = 0;
		unreadCouponCount = 0;
		unreadTimelineCount = 0;
		unreadStampCount = 0;
		stampRank = "";
		rankupCount = 0;

		futurePayCardNumber = "";

		context = activity.getApplicationContext();
		rootActivity = (RootActivityImpl) activity;
		appId = rootActivity.appId;
		userId = AppPreferences.getInstance(context).getUserId(
				rootActivity.appId);

		// version情報のセット
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (NameNotFoundException e) {
		}

	}

	public void reset() {

		if ((unreadNewsIds != null) && (!unreadNewsIds.isEmpty()) && (unreadNewsIds.size() != 0)) {
			unreadNewsIds.clear();
		}
		unreadNewsIds = new HashSet<String>();

		if ((unreadCouponIds != null) && (!unreadCouponIds.isEmpty()) && (unreadCouponIds.size() != 0)) {
			unreadCouponIds.clear();
		}
		unreadCouponIds = new HashSet<String>();

		if ((unreadTimelineIds != null) && (!unreadTimelineIds.isEmpty()) && (unreadTimelineIds.size() != 0)) {
			unreadTimelineIds.clear();
		}
		unreadTimelineIds = new HashSet<String>();

		unreadNewsCount = 0;
		unreadCouponCount = 0;
		unreadTimelineCount = 0;
		unreadStampCount = 0;
		stampRank = "regular";

	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	@Override
	protected void onResourceStart(String baseName) {
		currentParamName = "";
	}

	@Override
	protected void onText(String parentName, String fieldName, String value) {
		String[] list;

		try {
			if (parentName.equals("root")) {
				if (fieldName.equals("id")) {
					// IDは未設定のときにのみ保存する
					if (userId.length() == 0) {
						userId = value;
						setUserId(userId);
					}
				} else if (fieldName.equals("stamp_rank")) {
					// スタンプカードのランクを取得
					if ((value == null) || (value.length() == 0)
							|| value.equals("")) {
						stampRank = "regular";
					} else {
						stampRank = value;
					}
				} else if (fieldName.equals("rankup_count")) {
					// ランクアップ数を取得
					rankupCount = Integer.valueOf(value);
				} else if (fieldName.equals("membership_number")) {
					// メンバーズカード番号を取得
					value = value.trim();
					list = value.split(",");
					cardNumber1 = list[0];
					if (list.length > 1) {
						cardNumber2 = list[1];
						cardNumber3 = list[2];
						cardNumber4 = list[3];
					}
				}
			} else if (parentName.equals("params")) {
				if (fieldName.equals("name")) {
					currentParamName = value;
				} else if (fieldName.equals("value")) {
					if (currentParamName.equals("TRANSFER_CODE")) {
						transferCode = value;
					} else if (currentParamName.equals("device_type")) {
					} else if (currentParamName.equals("USER_IMAGE_ID")) {
						imageId = Integer.valueOf(value);
					} else if (currentParamName.equals("USER_NAME")) {
						userName = value;
					} else if (currentParamName.equals("USER_BIRTHDAY")) {
						birthday = value;
					} else if (currentParamName.equals("gender")) {
						gender = value;
					} else if (currentParamName.equals("age")) {
						age = value;
					} else if (currentParamName.equals("jobs")) {
						jobs = value;
					}else if (currentParamName.equals("property_param1")) {
						propertyParam1 = value;
					}else if (currentParamName.equals("property_param2")) {
						propertyParam2 = value;
					}
					// 未読のTimeline,Coupon,Newsの件数とIDリスト
					else if (currentParamName.equals("UNREAD_NEWS_ADDNUM")) {
						unreadNewsCount = Integer.valueOf(value);
					} else if (currentParamName.equals("UNREAD_NEWS_LIST")) {
						if ((value != null) && (value.contains(","))) {
							list = value.split(",");
							unreadNewsIds = new HashSet<String>(
									Arrays.asList(list));
						} else {
							unreadNewsIds = new HashSet<String>();
							if ((value != null) && (!value.equals(""))) {
								if (value.equals(" ")) {
								}else{
									unreadNewsIds.add(value);
								}
							}
						}
					} else if (currentParamName
							.equals("UNREAD_COUPON_ADDNUM")) {
						unreadCouponCount = Integer.valueOf(value);
					} else if (currentParamName
							.equals("UNREAD_COUPON_LIST")) {
						if ((value != null) && (value.contains(","))) {
							list = value.split(",");
							unreadCouponIds = new HashSet<String>(
									Arrays.asList(list));
						} else {
							unreadCouponIds = new HashSet<String>();
							if ((value != null) && (!value.equals(""))) {
								if (value.equals(" ")) {
								}else{
									unreadCouponIds.add(value);
								}
							}
						}
					} else if (currentParamName
							.equals("UNREAD_TIMELINE_ADDNUM")) {
						unreadTimelineCount = Integer.valueOf(value);
					} else if (currentParamName
							.equals("UNREAD_TIMELINE_LIST")) {
						if ((value != null) && (value.contains(","))) {
							list = value.split(",");
							unreadTimelineIds = new HashSet<String>(
									Arrays.asList(list));
						} else {
							unreadTimelineIds = new HashSet<String>();
							if ((value != null) && (!value.equals(""))) {
								if (value.equals(" ")) {
								}else{
									unreadTimelineIds.add(value);
								}
							}
						}
					} else if (currentParamName
							.equals("UNREAD_STAMP_ADDNUM")) {
						unreadStampCount = Integer.valueOf(value);
					} else if (currentParamName.equals("push_device_id")) {
						pushDeviceId = value;
					} else if (currentParamName.equals("push_message_on_flag")) {
						if (value.equals("0")) {
							pushMessageOn = false;
						} else {
							pushMessageOn = true;
						}
					} else if (currentParamName.equals("push_message_badge")) {
						
					} else if ((currentParamName.equals("membership_number") && !appId
							.equals(sentinelAppId))
							|| (currentParamName.equals("card_number")
									&& appId.equals(sentinelAppId))){
						// appIdが番兵値ならcard_number、それ以外はmembership_numberを会員番号とする
						membershipNumber = value;
					} else if (currentParamName.equals("card_number1")) {
						cardNumber1 = value;
					} else if (currentParamName.equals("card_number2")) {
						cardNumber2 = value;
					} else if (currentParamName.equals("card_number3")) {
						cardNumber3 = value;
					} else if (currentParamName.equals("card_number4")) {
						cardNumber4 = value;
					} else if (currentParamName.equals("APP_VERSION")) {
						if ((appVersion == null) || (appVersion.length() == 0)) {
							appVersion = value;
						}
						serverAppVersion = value;
					} else if (currentParamName.equals("orix_future_pay_card_number")) {
						if ((value != null) && (!value.equals(""))){
							if (value.equals(" ")) {
							}else{
								futurePayCardNumber = value;
								String prefName = AppConfig.getInstance().getPrefKey()
										+ "_" + rootActivity.appId;
								SharedPreferences preferences = context
										.getSharedPreferences(prefName, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("FuturePayRegist_" + rootActivity.appId, true);
								editor.commit();
							}
						}
						
					}
				} else if (fieldName.equals("created")) {
					if (currentParamName.equals("USER_BIRTHDAY")) {
						created = value;
					}
				}
			} else if (parentName.equals("orix_future_pay_card_number")) {
				if (fieldName.equals("card_number")) {
					if ((value != null) && (!value.equals(""))){
						if (value.equals(" ")) {
						}else{
							futurePayCardNumber = value;
						}
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	public void setPushMessageOn(boolean pushMessageOn) {
		this.pushMessageOn = pushMessageOn;
	}

	public String getPushDeviceId() {
		return pushDeviceId;
	}

	public void setPushDeviceId(String pushDeviceId) {
		this.pushDeviceId = pushDeviceId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean hasUnreadNews(int id) {
		if (unreadNewsIds == null) {
			return false;
		}
		return unreadNewsIds.contains(String.valueOf(id));
	}

	public String getTransferCode() {
		return transferCode;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean hasUnreadCoupon(int id) {
		if (unreadCouponIds == null) {
			return false;
		}
		return unreadCouponIds.contains(String.valueOf(id));
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getJobs() {
		return jobs;
	}

	public void setJobs(String jobs) {
		this.jobs = jobs;
	}

	public String getPropertyParam1() {
		return propertyParam1;
	}

	public String getPropertyParam2() {
		return propertyParam2;
	}

	public void setPropertyParam1(String propertyParam1) {
		this.propertyParam1 = propertyParam1;
	}

	public void setPropertyParam2(String propertyParam2) {
		this.propertyParam2 = propertyParam2;
	}
	public void setExtraParam(String extraParam) {
		this.extraParam = extraParam;
	}

	public boolean isPushMessageOn() {
		return pushMessageOn;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getImageId() {
		return imageId;
	}

	public void setMembershipNumber(String membershipNumber) {
		this.membershipNumber = membershipNumber;
	}

	public int getUnreadTimelineCount() {
		return this.unreadTimelineCount;
	}

	public void setCardNumber1(String cardNumber1) {
		this.cardNumber1 = cardNumber1;
	}

	public HashSet<String> getUnreadTimelineIds() {
		return (HashSet<String>) this.unreadTimelineIds;
	}

	public void setCardNumber2(String cardNumber2) {
		this.cardNumber2 = cardNumber2;
	}

	public int getUnreadStampCount() {
		return this.unreadStampCount;
	}

	public void setCardNumber3(String cardNumber3) {
		this.cardNumber3 = cardNumber3;
	}

	public String getMembershipNumber() {
		return membershipNumber;
	}

	public void setCardNumber4(String cardNumber4) {
		this.cardNumber4 = cardNumber4;

	}

	public String getCardNumber1() {
		return cardNumber1;
	}

	public void setStampRank(String stampRank) {
		this.stampRank = stampRank;
	}

	public String getCardNumber2() {
		return cardNumber2;
	}

	public void setFuturePayCardNumber(String futurePayCardNumber) {
		this.futurePayCardNumber = futurePayCardNumber;
	}

	public String getCardNumber3() {
		return cardNumber3;
	}

	public String getCardNumber4() {
		return cardNumber4;

	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getServerAppVersion() {
		return serverAppVersion;
	}

	public String getStampRank() {
		return stampRank;
	}

	public String getFuturePayCardNumber() {
		return futurePayCardNumber;
	}

	/**
	 * 6桁のランダムな文字列を引き継ぎコードとして生成する。
	 */
	public void generateTransferCode(){
		transferCode = AppUtils.randomString(6);
	}



}
