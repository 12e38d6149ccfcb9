/*
 * One class serves both as the parsed response and as each app item: a "list" start appends a new
 * ShopAppInfoList to apps, text inside list fills the last appended item, and text inside
 * paginator sets currentPage and nextPage on the container. totalCount is not read from the XML;
 * it only changes through setTotalCount. Callers read paging from the container and app fields
 * from the items in getApps.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ShopAppInfoList extends ResourceXmlParser {

	/**************************************************
	 *
	 * <root>
	 *   <success value="1">
	 *   <error value="0">
	 *   <paginator>
	 *     <current value="1">                   -> currentPage
	 *     <next value="0">                      -> nextPage
	 *     <total_count value="8">
	 *   </paginator>
	 *   <list>
	 *     <id value="13">
	 *     <app_name>
	 *     <shops_id value="367">
	 *     <shop_name>
	 *     <shop_code value="a483k003">
	 *     <industry_type value="3">
	 *     <icon_files_id value="32448">
	 *     <distance value="866.5">
	 *     <latitude value="35.15156">
	 *     <longitude value="137.0312">
	 *     <app_detail value="1000,0,000,0,000,0">
	 *     <introduction_url>
	 *   </list>
	 * </root>
	 **************************************************/

	private String dataTag = "ShopAppInfoList";
	private int    totalCount   = 0;
	private int    id           = 0;
	private String appName      = "";
	private String industryType = "";
	private int    iconFilesId  = 0;
	private String appDetail    = "";
	private String introductionUrl     = "";
	private String shopCode     = "";
	private int    shopsId      = 0;
	private String shopName     = "";
	private float  latitude     = 0.0f;
	private float  longitude    = 0.0f;
	private String distance     = "";

	public String label = "";

	// ページング情報
	public int currentPage = 0;
	public int nextPage = 0;
	/**
	 * Each item is a full ShopAppInfoList, so it carries its own empty apps list.
	 */
	private ArrayList<ShopAppInfoList>  apps = new ArrayList<ShopAppInfoList>();


	// 初期化（明示的に開放→再初期化）
	public void clearApps() {
		// Clearing empties the old list before replacing it, so a list taken earlier from getApps
		// turns empty and is not refilled.
		if( apps != null ) {
			if ( apps.size() != 0 ) {
				//既存apps開放
				apps.clear();
			}
		}
		//再初期化
		apps = new ArrayList<ShopAppInfoList>();
	}


	// 解析前のデフォルト値設定
	public ShopAppInfoList() {
		// The constructor leaves latitude, longitude and the paging fields at their declared
		// initial values.
		super();
		// 総件数
		this.totalCount   = 0;

		// アプリデータ
		// id
		this.id           = 0;
		// アプリ名
		this.appName      = "";
		// 業界タイプ
		this.industryType = "";
		// アイコン画像ID
		this.iconFilesId  = 0;
		// appDetail
		this.appDetail = "";
		// URL
		this.introductionUrl     = "";
		// ショップコード
		this.shopCode     = "";
		// ショップID
		this.shopsId      = 0;
		// ショップ名
		this.shopName     = "";
		// 基点からの距離
		this.distance     = "";
	}



	// 店舗リストの解析完了時アプリの総数を設定する
	public void setTotalCount( int value ) {
		// No element sets this; it keeps 0 until this is called.
		this.totalCount = value;
	}


	// リストの新規リスト開始時にエントリー・オブジェクトを生成する
	@Override
	protected  void onResourceStart( String localName ) {

		// appsデータエントリポイントを生成する
		if( localName.equals("list") ) {
			// Only list starts an item, so each list element yields exactly one app entry.
			apps.add(new ShopAppInfoList() );
		}
	}


	@Override
	protected void onText( String parentName, String localName, String text ) {

			// 要素に応じて*onResourceStart:が先呼ばれるので、
			// すでにエントリーオブジェクト生成さーれいるはず
			if ( parentName.equals("list") ) {

				// Text under list before any item exists is dropped.
				if( apps.size() <= 0 ) return;
				ShopAppInfoList currentApp = apps.get( apps.size()-1 );

				if( localName.equals("id") ) {
					// Integer.valueOf and Float.valueOf throw NumberFormatException on empty or
					// non-numeric text, and onText does not catch it.
					currentApp.id = Integer.valueOf(text);

				} else if( localName.equals("app_name") ) {
					currentApp.appName = text;

				} else if( localName.equals("industry_type") ) {
					currentApp.industryType = text;

				} else if( localName.equals("icon_files_id") ) {
					currentApp.iconFilesId = Integer.valueOf(text);

				} else if( localName.equals("app_detail") ) {
					currentApp.appDetail = text;

				} else if( localName.equals("introduction_url") ) {
					currentApp.introductionUrl = text;

				} else if( localName.equals("shops_id") ) {
					currentApp.shopsId = Integer.valueOf(text);

				} else if( localName.equals("shop_name") ) {
					currentApp.shopName = text;


				} else if( localName.equals("shop_code") ) {
					currentApp.shopCode = text;

				} else if( localName.equals("latitude") ) {
					// "35.15156" becomes the nearest float, so trailing digits can shift slightly.
					currentApp.latitude = Float.valueOf(text);

				} else if( localName.equals("longitude") ) {
					currentApp.longitude = Float.valueOf(text);

				} else if( localName.equals("distance") ) {
					// distance is stored as text, so "866.5" stays exactly as sent.
					currentApp.distance = text;

				}

			// ページング情報
			} else if ( parentName.equals("paginator") ) {

				// These fields belong to the container, e.g. current 1 and next 0 from the layout
				// above.
				if ( localName.equals("current") ) {
					this.currentPage = Integer.valueOf(text);
				} else if ( localName.equals("next") ) {
					this.nextPage = Integer.valueOf(text);
				}
			}
	}

	public int getTotalCount() {
		return this.totalCount;
	}

	@Override
	protected  void onResourceEnd(String localName) {
	}


	/**
	 * On the container these getters return the constructor defaults; the parsed values live on
	 * the items from getApps.
	 */
	public int getId() {
		return this.id;
	}
	public String getAppName() {
		return this.appName;
	}
	public String getIndustryType() {
		return this.industryType;
	}
	public int getIconFilesId() {
		return this.iconFilesId;
	}
	public String getAppDetail() {
		return this.appDetail;
	}
	public String getIntroductionUrl() {
		return this.introductionUrl;
	}
	public String getShopCode() {
		return this.shopCode;
	}
	public String getDistance() {
		return this.distance;
	}

	// ページング情報
	public int getCurrentPage() {
		return this.currentPage;
	}
	public int getNextPage() {
		return this.nextPage;
	}

	public ArrayList<ShopAppInfoList> getApps() {
		return this.apps;
	}
}
