/*
 * Holds a rank-up result: text callbacks set a flag, a stamp rank and a count from matching
 * elements, and reset() restores their defaults.
 */
package jp.gartador.copro.config;

import jp.gartador.copro.xml.ResourceXmlParser;

public class RankUpData extends ResourceXmlParser {

	private String dataTag;
	private String stampRank;
	private String rankupCount;
	private boolean rankedUp;
	
	public RankUpData( ) {
		super();
		dataTag = "RankUpData";
	}

	/**
	 * The constructor does not call this, so the string fields start null.
	 */
	public void reset() {
		rankedUp = false;
		stampRank = "";
		rankupCount = "0";
	}
	
	@Override
	protected  void onResourceStart( String localName ) {
		
	}


	@Override
	protected void onText( String localName, String name, String text ) {

		if ( name.equals("rankup") ) {
			this.rankedUp = false;
			// Only the exact text "1" sets the flag; any other text leaves it false.
			if( text.equals("1") ) {
				this.rankedUp = true;
			}
		} else if ( name.equals("stamp_rank") ) {
			if( text == null || text.length() == 0 ) this.stampRank = "regular";
			else this.stampRank = text;
		} else if ( name.equals("rankup_count") ) {
			this.rankupCount = text;
		}
	}

	
	// ステージアップフラグ
	public boolean getRankedUp() {
		return this.rankedUp;
	}

	// スタンプランク
	public String getStampRank() {
		return this.stampRank;
	}
	
}
