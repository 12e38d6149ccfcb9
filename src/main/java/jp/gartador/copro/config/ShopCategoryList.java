/*
 * Reads shop categories: each shop_categories start appends a new ShopCategoryList item, and id
 * and name text under it fill the last appended one, so the container's own id and name stay 0 and
 * "".
 */
package jp.gartador.copro.config;

import java.util.ArrayList;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ShopCategoryList extends ResourceXmlParser {
	
	private String dataTag;
	private boolean ready;
	
	// カテゴリデータ
	private int id;
	private String name;
	private ArrayList<ShopCategoryList> categories = new ArrayList<ShopCategoryList>();
	
	// 初期化（明示的に開放→再初期化）
	public void clearCategories() {
		// Clearing empties the old list too, so a list taken earlier from getCategories becomes
		// empty.
		if (categories != null) {
			if (categories.size() != 0) {
				// 既存categories開放
				categories.clear();
			}
		}
		// 再初期化
		categories = new ArrayList<ShopCategoryList>();
	}

	
	// 解析前のデフォルト値設定
	public ShopCategoryList( ) {
		super();
		this.ready = false;
		this.dataTag = "ShopCategoryData";
		this.id = 0;
		this.name = "";
	}


	// リストの新規リスト開始時にカテゴリ・オブジェクトを生成する
	@Override
	protected void onResourceStart(String localName) {

		// カテゴリエントリポイントを生成する
		if (localName.equals("shop_categories")) {
			categories.add(new ShopCategoryList());
		}
	}

	@Override
	protected void onText(String parentName, String localName, String text) {

		// 要素に応じて*onResourceStart:が先呼ばれるので、
		// すでにエントリーオブジェクト生成さーれいるはず
		if ( parentName.equals("shop_categories")) {

			// Text before any category exists is dropped; a non-numeric id throws
			// NumberFormatException from Integer.valueOf.
			if( categories.size() <= 0 ) return;
			ShopCategoryList currentShopCategory = categories.get( categories.size()-1 );

			if( localName.equals("id") ) {
				currentShopCategory.id = Integer.valueOf(text);
			} else if( localName.equals("name") ) {
				currentShopCategory.name = text;
			}
		}
	}

	@Override
	protected  void onResourceEnd(String localName) {
	}
	
	
	public int getId() {
		return this.id;
	}
	public String getName() {
		return this.name;
	}

	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ShopCategoryList> getCategories() {
		return this.categories;
	}
}
