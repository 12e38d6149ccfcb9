package jp.co.ralnolor.NttO2oSdk.data;

/**
 * ユーザ属性（未設定の項目は null）。
 */
public class UserInfo {
	public Integer Gender;
	public Integer Yob;
	public Integer Mob;
	public Integer Dob;
	public Integer Area;
	public String Temp1;
	public String Temp2;
	public String Temp3;
	public String Temp4;
	public String Temp5;
}
