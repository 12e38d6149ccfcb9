/*
 * Reads shop data with one class for both container and entries: each shop start appends a new
 * ShopInfo, and text under shop fills the last appended one, turning "1" flags into booleans,
 * prefixing bare image links with a scheme and parsing the extension field as JSON. findShop looks
 * an id up on the container first and then in the list, and getExtensionValue builds on it to read
 * one string key from a shop's extension, giving null whenever a step finds nothing.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ShopInfo extends ResourceXmlParser {

	private String dataTag;
	private boolean active;
	
	// ショップデータ
	private int id;
	private String name;
	private int categoryId;
	private String explanation;
	private String zip;
	private String address;
	private String tel;
	private String openHours;
	private String holiday;
	private String url;
	private String email;
	private String lineId;
	private String twitterUrl;
	private String facebookUrl;
	private String blogUrl;
	private String imageId;
	private String topImageLink;
	private float  latitude;
	private float  longitude;
	private boolean firstShopFlag;	
	private boolean reservationFlag;	
	private String reservationUrl;
	private JSONObject extension;
	private ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();

	/**
	 * Returns null when no shop has the id, the shop has no extension, the key is missing or JSON
	 * null, or getString throws.
	 */
	public String getExtensionValue(int shop_id,String key){

		ShopInfo shop = findShop(shop_id);
		if (shop == null)
			return null;
		JSONObject extension = shop.getExtension();

		if (extension == null)
			return null;

		// isNull is true both for an absent key and for an explicit JSON null.
		if( extension.isNull(key))
			return null;

		String value = null;
		try {
			value =  extension.getString(key);
		} catch(JSONException e){
			return null;
		}
		return value;
	}


	public ShopInfo findShop( int id ) {
		// The container's own id stays 0, so findShop(0) returns the container itself before any
		// entry; among entries with the same id the first in list order wins.
		if( this.id == id ) return this;
		else{

			for( ShopInfo obj : shops ) {
				if( obj.getId() == id ) return obj;
			}
			return null;
		}
	}

	// 初期化（明示的に開放→再初期化）
	public void clearShops() {
		// Clearing empties the old list too, so a list taken earlier from getShops becomes empty.
		if (shops != null) {
			if (shops.size() != 0) {
				// 既存Shops開放
				shops.clear();
			}
		}
		// 再初期化
		shops = new ArrayList<ShopInfo>();
	}
	// 解析前のデフォルト値設定
	public ShopInfo( ) {
		super();
		this.active = false;
		this.dataTag = "ShopCategoryData";
		this.id = 0;
		this.name = "";
		this.categoryId = 0;
		this.explanation = "";
		this.zip = "";
		this.address = "";
		this.tel = "";
		this.openHours = "";
		this.holiday = "";
		this.url = "";
		this.email = "";
		this.lineId = "";
		this.twitterUrl = "";
		this.facebookUrl = "";
		this.blogUrl = "";
		this.imageId = "";
		this.topImageLink = "";
		this.latitude = 0.0f;
		this.longitude = 0.0f;
		this.firstShopFlag = false;
		this.reservationFlag = false;
		this.reservationUrl = "";
		this.extension = null;
	}
	

	// ショップ（親）の解析開始時にサブショップのエントリーオブジェクトを生成する
	@Override
	protected  void onResourceStart( String localName ) {

		// shopエントリポイントを生成する
		if( localName.equals("shop") ) {
			// Each shop element starts one entry; all later text under shop goes to it.
			shops.add(new ShopInfo() );
		}
	}

	@Override
	protected void onText( String parentName, String localName, String text ) {

		if ( parentName.equals("shop") ) {

			// 要素に応じて*onResourceStart:が先呼ばれるので、
			// すでにエントリーオブジェクト生成さーれいるはず
			if( shops.size() <= 0 ) return;
				ShopInfo currentShop = shops.get( shops.size()-1 );

			if( localName.equals("id") ) {
				// Integer.valueOf and Float.valueOf throw NumberFormatException on empty or
				// non-numeric text; onText does not catch it.
				currentShop.id = Integer.valueOf(text);
			} else if( localName.equals("shop_name") ) {
				currentShop.name = text;
			} else if( localName.equals("category_id") ) {
				currentShop.categoryId = Integer.valueOf(text);
			} else if( localName.equals("shop_url") ) {
				currentShop.url = text;
			} else if( localName.equals("shop_zip") ) {
				currentShop.zip = text;
			} else if( localName.equals("shop_email") ) {
				currentShop.email = text;
			} else if( localName.equals("shop_address") ) {
				currentShop.address = text;
			} else if( localName.equals("shop_tel") ) {
				currentShop.tel = text;
			} else if( localName.equals("shop_open_hours") ) {
				currentShop.openHours = text;
			} else if( localName.equals("shop_holiday") ) {
				currentShop.holiday = text;
			} else if( localName.equals("shop_blog_url") ) {
				currentShop.blogUrl = text;
			} else if( localName.equals("shop_line_id") ) {
				currentShop.lineId = text;
			} else if( localName.equals("shop_twitter_url") ) {
				currentShop.twitterUrl = text;
			} else if( localName.equals("shop_facebook_url") ) {
				currentShop.facebookUrl = text;
			} else if( localName.equals("shop_explain") ) {
				currentShop.explanation = text;
			} else if( localName.equals("latitude") ) {
				currentShop.latitude = Float.valueOf(text);
			} else if( localName.equals("longitude") ) {
				currentShop.longitude = Float.valueOf(text);
			} else if( localName.equals("shop_image_id") ) {
				currentShop.imageId = text;
				
			} else if( localName.equals("top_image_link") ) {
				currentShop.topImageLink = text;
				if( text.length() == 0 || currentShop.topImageLink.contains("http") ) {
					currentShop.topImageLink = text;
				}
				else {
					currentShop.topImageLink = "https://" + text;
				}

			} else if( localName.equals("first_shop_flag") ) {
				// The flag is reset first, so only exact "1" sets it and any other text, including
				// "true", clears it.
				currentShop.firstShopFlag = false;
			if( text.equals("1") ) currentShop.firstShopFlag = true;
			}
			else if( localName.equals("shop_reservation_url") ) {
				currentShop.reservationUrl = text;
			} else if ( localName.equals("shop_reservation_flag") ) {
				currentShop.reservationFlag = false;
				if( text.equals("1") ) currentShop.reservationFlag = true;
			}
			else if ( localName.equals("shop_extension") ) {
			 	// Empty text leaves the extension unchanged, and malformed JSON is ignored, so the
			 	// entry keeps its previous extension, null by default.
			 	if( text!= null && text.length() > 0){
					try {
						currentShop.extension = new JSONObject(text);
					} catch (JSONException e) {
						// NOP
					}
				}
			}
		}
	}

	/**
	 * On the container these getters return the constructor defaults; the parsed values sit on the
	 * entries from getShops.
	 */
	public int getId() {
		return this.id;
	}
	@Override
	protected  void onResourceEnd(String localName) {
		// shopノードの終了時　
	}
	public String getName() {
		return this.name;
	}
	public int getCategoryId() {
		return this.categoryId;
	}
	public String getExplanation() {
		return this.explanation;
	}
	public String getZip() {
		return this.zip;
	}
	public String getAddress() {
		return this.address;
	}
	public String getTel() {
		return this.tel;
	}
	public String getOpenHours() {
		return this.openHours;
	}
	public String getHoliday() {
		return this.holiday;
	}
	public String getUrl() {
		return this.url;
	}
	public String getEmail() {
		return this.email;
	}
	public String getLineId() {
		return this.lineId;
	}
	public String getTwitterUrl() {
		return this.twitterUrl;
	}
	public String getFacebookUrl() {
		return this.facebookUrl;
	}
	public String getBlogUrl() {
		return this.blogUrl;
	}
	public String getImageId() {
		return this.imageId;
	}
	public String getTopImageLink() {
		return this.topImageLink;
	}
	public float getLatitude() {
		return this.latitude;
	}
	public boolean getFirstShopFlag() {
		return this.firstShopFlag;
	}
	public String getReservationUrl() {
		return this.reservationUrl;
	}
	public boolean getReservationFlag() {
		return this.reservationFlag;
	}
	public float getLongitude() {
		return this.longitude;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ShopInfo> getShops() {
		return this.shops;
	}

	/**
	 * May be null when no valid extension JSON was parsed for this entry.
	 */
	public JSONObject getExtension(){
		return this.extension;
	}
}
