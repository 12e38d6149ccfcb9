/*
 * Keeps the text of "result" and "token" elements from a parsed login response. It matches on the
 * element name alone, whatever the parent, so a later element with the same name overwrites an
 * earlier one.
 */
package jp.gartador.copro.config;

import jp.gartador.copro.xml.ResourceXmlParser;

public class LoginData extends ResourceXmlParser {

	private String storeName = "ZuttorideLoginData";
	private String result;
	private String token;

	public LoginData() {
		super();
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onText(String tag, String name, String text) {
		if (name.equals("result")){
			result = text;
		}else if(name.equals("token")){
			token = text;
		}
	}

	public String getToken() {
		return token;
	}

}
