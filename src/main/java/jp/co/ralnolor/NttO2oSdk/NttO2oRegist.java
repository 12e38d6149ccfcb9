package jp.co.ralnolor.NttO2oSdk;

import java.util.Map;

/**
 * ユーザ属性の登録・取得の結果通知先。
 */
public class NttO2oRegist {

	public interface PutUserInfoResultListener {
		void onStart();

		void onSuccess();

		void onFailed(String errCode, String errMessage, Throwable e);
	}

	public interface GetUserInfoResultListener {
		void onStart();

		void onSuccess(Map<String, String> userInfo);

		void onFailed(String errCode, String errMessage, Throwable e);
	}
}
