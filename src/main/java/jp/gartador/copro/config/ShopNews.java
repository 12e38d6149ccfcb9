/*
 * Parses news entries and prepares them for display. Every start tag appends a NewsItem, and text
 * under "root" fills the last one, merging reserve and created date parts. After parsing,
 * filterNews drops items targeted at other users, moveFavorites moves items that carry favorite
 * shop ids into favoriteNews, computeDates builds each item's Date, and sortNews orders both lists
 * newest first. sortNews reads item.date, so computeDates must run before it.
 */
package jp.gartador.copro.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

@SuppressWarnings("rawtypes")
public class ShopNews extends ResourceXmlParser {
	private String dataName = "ShopNewsDataList";

	/**
	 * Set once any reserve_date without '-' is seen; clearAll does not reset it, and filterNews
	 * does nothing while it is false.
	 */
	private boolean rawReserveDate = false;

	private ArrayList<NewsItem> news = new ArrayList<>();
	private ArrayList<NewsItem> favoriteNews = new ArrayList<>();

	public void clearAll(){
		if (news != null){
			if (news.size() != 0){
				news.clear();
			}
		}
		news = null;
		news = new ArrayList<>();

		if (favoriteNews != null){
			if (favoriteNews.size() != 0){
				favoriteNews.clear();
			}
		}
		favoriteNews = null;
		favoriteNews = new ArrayList<>();

	}

	@Override
	protected void onResourceStart(String tag) {
		// Unlike the other parsers, every start tag appends an item, whatever its name.
		news.add(new NewsItem());
	}
	@Override
	protected void onText(String tag, String key, String value){
		// tag=<root> : ShopNewsDataList.xml を想定
		if (tag.equals("root")){
			if (news.size() <= 0){return;}
			NewsItem shop = news.get(news.size()-1);

			if (key.equals("id")){shop.id = Integer.valueOf(value);}
			else if (key.equals("title")){shop.title = value;}
			else if (key.equals("delete_flag")){shop.deleted = value.equals("1");}
			else if (key.equals("image_id")){
				shop.imageId = Integer.valueOf(value);
			}
			else if (key.equals("image_id2")){
				shop.imageId2 = Integer.valueOf(value);
			}
			else if (key.equals("image_id3")){
				shop.imageId3 = Integer.valueOf(value);
			}
			else if (key.equals("image_id4")){
				shop.imageId4 = Integer.valueOf(value);
			}
			else if (key.equals("favorite_shops_id")){
				// "3,8" becomes {"3", "8"}, and a single value gives a one-element set. An empty
				// string still gives a set of size one, which moveFavorites treats as a favorite.
				if (value != null && value.contains(",")){
					String[] list = value.split(",");
					shop.favoriteShopIds = new HashSet<>(Arrays.asList(list));
				}
				else {
					shop.favoriteShopIds = new HashSet<>();
					shop.favoriteShopIds.add(value);
				}
			}
			else if (key.equals("content")){shop.content = value;}
			else if (key.equals("gender")){shop.gender = value;}
			else if (key.equals("age")){shop.age = value;}
			else if (key.equals("users_property_param1")){shop.userProperty1 = value;}
			else if (key.equals("users_property_param2")){shop.userProperty2 = value;}
			else if (key.equals("reserve_year")){
				shop.reserveYear = value;
			}
			else if (key.equals("reserve_month")){
				shop.reserveMonth = value;
			}
			else if (key.equals("reserve_date")){
				if (value.contains("-")){
					//----------------------------------------------------------------------
					// It is a precondition that it will be in this format.
					//----------------------------------------------------------------------
					// <reserve_date>yyyy-MM-dd HH:mm:ss</reserve_date>
					//----------------------------------------------------------------------
					Date doubleDateTime = AppUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
					// それぞれの単位を切り出す
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
					// The parsed timestamp is reformatted as year/month/day/hour and split on '/'
					// into four strings, which replace any separately given year and month.
					String[] dateTimeStrArray = sdf.format(doubleDateTime).split("/");
					String year = dateTimeStrArray[0];
					String month = dateTimeStrArray[1];
					String date = dateTimeStrArray[2];
					String hour = dateTimeStrArray[3];
					shop.reserveYear = year;
					shop.reserveMonth = month;
					shop.reserveDate = date;
					shop.reserveHour = hour;
				}
				else {
					// A value without '-' is kept verbatim as the day and switches on filtering in
					// filterNews.
					rawReserveDate = true;
					shop.reserveDate = value;
				}
			}
			else if (key.equals("reserve_hour")){
				// A separate reserve_hour applies only while the hour is still the default "00",
				// so a non-zero hour from a full reserve_date wins.
				if (shop.reserveHour != null && !shop.reserveHour.equals("00")){
					// 時間が既に設定されていた場合は無視する
				}
				else {
					shop.reserveHour = value;
				}
			}
			else if (key.equals("created_year")){
				// Created parts only fill reserve parts that are still empty. If created_year
				// arrives before reserve_year, the later reserve_year overwrites it.
				if (shop.reserveYear != null && !shop.reserveYear.equals("")){
					// reserve_year が存在していた場合は無視する
				}
				else {
					shop.reserveYear = value;
				}
			}
			else if (key.equals("created_month")){
				if (shop.reserveMonth != null && !shop.reserveMonth.equals("")){
					// reserve_month が存在していた場合は無視する
				}
				else {
					shop.reserveMonth = value;
				}
			}
			else if (key.equals("created_date")){
				if (shop.reserveDate != null && !shop.reserveDate.equals("")){
					// reserve_date が存在していた場合は無視する
				}
				else {
					shop.reserveDate = value;
				}
			}
			else if (key.equals("created")){shop.created = value;}
			else if (key.equals("target")){shop.target = value;}
			else if (key.equals("target_url")){shop.targetUrl = value;}
		}
	}
	/**
	 * filterValue must hold at least four entries: gender, age, property 1 and property 2. An
	 * empty field on an item matches any user, and a non-empty field must be equal. For example,
	 * gender "F" with filter "M" drops the item, and an item with all four fields empty is kept.
	 */
	public void filterNews(String[] filterValue){
		if (!rawReserveDate){
			return;
		}
		ArrayList<NewsItem> filtered = new ArrayList<>();

		for (NewsItem item : news){
			if(
					(!item.gender.isEmpty() && !item.gender.equals(filterValue[0])) ||
							(!item.age.isEmpty() && !item.age.equals(filterValue[1])) ||
							(!item.userProperty1.isEmpty() && !item.userProperty1.equals(filterValue[2])) ||
							(!item.userProperty2.isEmpty() && !item.userProperty2.equals(filterValue[3]))
			){
				continue;
			}
			filtered.add(item);
		}
		news.clear();
		news = filtered;
	}
	/**
	 * Items with a non-empty favorite set are appended to favoriteNews, without clearing it first;
	 * the rest stay in news in their original order.
	 */
	public void moveFavorites(){
		ArrayList<NewsItem> filtered = new ArrayList<>();
		for (NewsItem item : news){
			if (item.favoriteShopIds != null && item.favoriteShopIds.size() != 0){
				favoriteNews.add(item);
			}
			else {
				filtered.add(item);
			}
		}
		news.clear();
		news = filtered;
	}
	public ArrayList<NewsItem> getNews() {
		return news;
	}

	public ArrayList<NewsItem> getFavoriteNews() {
		return favoriteNews;
	}

	/**
	 * Only items in news are processed, so favoriteNews items keep date as null. Items with
	 * neither full reserve parts nor created are skipped and also keep a null date.
	 */
	public void computeDates() {
		for (NewsItem item : news){
			String dateStr = null;
			if (
					item.reserveYear != null && !item.reserveYear.equals("") &&
							item.reserveMonth != null && !item.reserveMonth.equals("") &&
							item.reserveDate != null && !item.reserveDate.equals("") &&
							item.reserveHour != null && !item.reserveHour.equals("")
			){
				// Reserve parts are joined as year/month/day hour:00:00 to match the slash format
				// below; created uses the dashed format instead.
				dateStr = item.reserveYear + "/" + item.reserveMonth + "/" + item.reserveDate +
						" " + item.reserveHour + ":00:00";
			}
				String format;
				if (dateStr == null || dateStr.equals("")){
					if (item.created == null || item.created.equals("")){
						continue;
					}
					else {
						dateStr = item.created;
						format = "yyyy-MM-dd HH:mm:ss";
					}
				}
				else {
					format = "yyyy/MM/dd HH:mm:ss";
				}
				// 日付データの整形
				Date doubleDateTime = AppUtils.parseDate(dateStr, format);
				item.date = doubleDateTime;
		}
	}

	/**
	 * Sorts newest first: a larger getTime comes earlier, and equal times fall back to the higher
	 * id. For ids 4 and 9 at the same time, 9 comes first. Every item must have a non-null date.
	 */
	public void sortNews() {
		@SuppressWarnings("unchecked")
		Comparator<NewsItem> comparator = null;
		if (news.size() > 1) {
			comparator = new NewsComparator(news);
			Collections.sort(news, comparator);
		}
		if (favoriteNews.size() > 1) {
			comparator = new NewsComparator(favoriteNews);
			Collections.sort(favoriteNews, comparator);
		}
	}

	class NewsComparator implements Comparator {

		ArrayList<NewsItem> list;

		public NewsComparator(ArrayList<NewsItem> list) {
			this.list = list;
		}

		public int compareNews(NewsItem news0, NewsItem news1) {
			if (news0.date.getTime() == news1.date.getTime()) {
				return news1.id - news0.id;
			}
			return (news0.date.getTime() - news1.date.getTime() >= 0) ? -1 : 1;
		}

		@Override
		public int compare(Object obj0, Object obj1) {
			return compareNews((NewsItem) obj0, (NewsItem) obj1);
		}
	}

	/**
	 * Fields are filled only by ShopNews.onText and computeDates. reserveHour starts at "00",
	 * which the reserve_hour rule above relies on.
	 */
	public class NewsItem{
		private int id;
		private int imageId;
		private int imageId2;
		private int imageId3;
		private int imageId4;
		private Set<String> favoriteShopIds;
		private String title;
		private String content;
		private String target = "";
		private String targetUrl = "";
		private String reserveYear;
		private String reserveMonth;
		private String reserveDate;
		private String created;
		private Date date;
		private boolean deleted;
		private String gender = "";
		private String age = "";
		private String userProperty1 = "";
		private String userProperty2 = "";
		private String reserveHour = "00";

		public int getId() {
			return id;
		}

		public int getImageId(){
			return imageId;
		}

		public int getImageId2(){
			return imageId2;
		}

		public int getImageId3(){
			return imageId3;
		}

		public int getImageId4(){
			return imageId4;
		}
		public String getTitle(){
			return title;
		}

		public String getContent(){
			return content;
		}

		public String getTarget(){
			return target;
		}

		public String getTargetUrl(){
			return targetUrl;
		}


		public String getReserveYear() { return reserveYear; }

		public String getReserveMonth() { return reserveMonth; }

		public String getReserveDate() { return reserveDate; }

	}
}
