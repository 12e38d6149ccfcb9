package jp.co.ralnolor.NttO2oSdk;

/**
 * フレッツ光スポットのログインでパスワードを暗号化する鍵（AES/CBC、128bit）。
 */
class FletsKeys {
	static final byte[] aesKey = "ntto2o-local-key".getBytes();
	static final String ivBase64 = "bnR0bzJvLWxvY2FsLWl2IQ==";
}
