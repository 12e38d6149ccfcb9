/*
 * Defines the negative error codes of the connection flows, gives each a fixed label and sends
 * them to listeners as broadcasts. broadcastError puts a code and its label from getErrorMessage
 * into the extras under errCode and errMessage, and sends them on the action from
 * getActionErrorBroadcast. The listeners in NttO2oDialog call it just before broadcasting the
 * matching error dialog.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * エラーコードと関連定数などを出力するクラス。
 */
public class NttO2oError
{
    static final int errorCode91202      = -91202;     // MCE3_SSID接続失敗
    static final int errorCode91401      = -91401;     // ACE5_自動接続、該当APIDなし
    static final int errorCode91402      = -91402;     // MCE5_手動接続、該当APIDなし
    static final int errorCode91501      = -91501;     // ACE6_管理外AP
    static final int errorCode91502      = -91502;     // MCE6_管理外AP
    static final int errorCode92102      = -92102;     // EMCE6_他社Wi-Fi該当なし
    static final int errorCode91601      = -91601;     // ACE7_Wi-Fi機能有効拒否
    static final int errorCode91602      = -91602;     // MCE7_Wi-Fi機能有効拒否
    static final int errorCode91701      = -91701;     // ACE8_光ST認証失敗
    static final int errorCode91702      = -91702;     // MCE8_光ST認証失敗
    static final int errorCode91801      = -91801;     // ACE9_光ST接続失敗
    static final int errorCode91802      = -91802;     // MCE9_光ST接続失敗
    static final int errorCode91901      = -91901;     // ACE10_光ST疎通失敗
    static final int errorCode91902      = -91902;     // MCE10_光ST疎通失敗
    static final int errorCode91001      = -91001;     // ACE1_手動接続中
    static final int errorCode91002      = -91002;     // MCE1_自動接続中
    static final int errorCode91102      = -91102;     // MCE2_他接続済SSID切断拒否
    static final int errorCode91302      = -91302;     // MCE4_連続接続禁止
    static final int errorCode93001      = -93001;     // PSE1_AP事前登録失敗

    /**
     * Appended after a dot to the app's action prefix; receivers filter on the full string from
     * getActionErrorBroadcast.
     */
    static final String errorBroadcastSuffix = "ERROR_BROADCAST";

    /**
     * Extra keys of the error broadcast. They are public so that receivers outside the package can
     * read them.
     */
    public static final String errCode    = "errCode";
    public static final String errMessage = "errMessage";

    /**
     * Returns the label that matches each code's comment. An unknown code falls to default and
     * gives null, which broadcastError still sends as errMessage.
     */
    static final String getErrorMessage( int errCode )
    {
        switch( errCode )
        {
            case errorCode91001:
                return( "ACE1_手動接続中" );
            case errorCode91002:
                return( "MCE1_自動接続中" );

            case errorCode91102:
                return( "MCE2_他接続済SSID切断拒否" );

            case errorCode91202:
                return( "MCE3_SSID接続失敗" );

            case errorCode91302:
                return( "MCE4_連続接続禁止" );

            case errorCode91401:
                return( "ACE5_自動接続、該当APIDなし" );
            case errorCode91402:
                return( "MCE5_手動接続、該当APIDなし" );

            case errorCode91501:
                return( "ACE6_管理外AP" );
            case errorCode91502:
                return( "MCE6_管理外AP" );

            case errorCode91601:
                return( "ACE7_Wi-Fi機能有効拒否" );
            case errorCode91602:
                return( "MCE7_Wi-Fi機能有効拒否" );

            case errorCode91701:
                return( "ACE8_光ST認証失敗" );
            case errorCode91702:
                return( "MCE8_光ST認証失敗" );

            case errorCode91801:
                return( "ACE9_光ST接続失敗" );
            case errorCode91802:
                return( "MCE9_光ST接続失敗" );


            case errorCode91901:
                return( "ACE10_光ST疎通失敗" );
            case errorCode91902:
                return( "MCE10_光ST疎通失敗" );

            case errorCode92102:
                return( "EMCE6_他社Wi-Fi該当なし" );

            case errorCode93001:
                return( "PSE1_AP事前登録失敗" );

            default:

                return( null );
        }

    }

    static void broadcastError( Context context, int errCode )
    {
        Intent intent = new Intent();

        intent.setAction( getActionErrorBroadcast(context) );

        Bundle errorResponse = new Bundle();

        // Example: error -91602 goes out as errCode -91602 with errMessage MCE7_Wi-Fi機能有効拒否.
        errorResponse.putInt( NttO2oError.errCode, errCode );
        errorResponse.putString( errMessage, getErrorMessage( errCode ) );

        intent.putExtras( errorResponse );

        context.sendBroadcast( intent );
    }

    /**
     * エラー通知用ブロードキャストのアクションを返す。
     * @param context コンテキスト
     * @return エラー通知用ブロードキャストのアクション
     */
    public static String getActionErrorBroadcast( Context context )
    {
        // Built from the same prefix source as the dialog action and differs only in the suffix,
        // so one prefix serves both broadcasts.
        return( AppPrefs.getActionPrefix( context ) + "." + errorBroadcastSuffix );
    }
}
