/*
 * Turns numeric dialog codes into dialog display requests sent as broadcasts, and turns those
 * broadcasts back into parameters a screen can show. Senders fill a Bundle with the keys below and
 * pass it to sendDialogBroadcast, which tags it with an action built from the app's action prefix.
 * A receiver passes the same Bundle to getDialogParams, which loads the message text and button
 * labels and builds click listeners from the dialog code. The listeners behind the Wi-Fi enable
 * and SSID connection prompts start the connection work. On refusal or failure they broadcast an
 * error code and then a follow-up error dialog the same way, clearing the manager's connecting
 * flag.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/**
 * 各種ダイアログの定数などを出力するクラス。<br>
 * 共通定数クラス。
 */
public class NttO2oDialog
{
    /**
     * Bundle keys written by every sender of a dialog broadcast and read back by getDialogParams;
     * dialogNumber holds a DialogCodes value and is the only one of these keys declared public.
     */
    public static final String dialogNumber   = "dialogNumber";
    /**
     * Holds a DialogType value; getDialogParams reads it with plain getInt, so a Bundle without it
     * yields 0, which is the DIALOG type.
     */
    static final String dialogTypeKey     = "dialog_type";
    /**
     * When true, getPositiveListener attaches a listener that dismisses the progress dialog and
     * clears both connecting flags, unless the dialog code has its own positive action.
     */
    static final String progressCancelKey = "progress_cancel";
    /**
     * Read only by the positive listener of dialog20Code, as the SSID to connect to.
     */
    static final String targetSsidKey     = "target_ssid";
    /**
     * String resource ids for the button labels; getDialogParams reads them with a default of -1
     * and shows no label for a missing key.
     */
    static final String yesButtonResIdKey = "btn_yes_resid";
    static final String noButtonResIdKey  = "btn_no_resid";
    /**
     * Auto-dismiss time read as a long with a default of -1, which DialogParams documents as not
     * dismissing by itself.
     */
    static final String delayTimeKey      = "delay_time";
    /**
     * Tag passed to Logger by the listeners below.
     */
    static final String logTag                   = "ManualConnectionActivity";
    /**
     * Appended after a dot to the app's action prefix to form the dialog broadcast action.
     */
    static final String dialogBroadcastSuffix    = "DIALOG_BROADCAST";

    /**
     * Maps a dialog code to a string resource by name through getIdentifier in the calling
     * package, then loads its text. For example, dialog20Code (18205) looks up the resource named
     * mc_dialog_20. A code with no case, including the -1 that the cancel listener writes, leaves
     * m_id at -1 and returns null, so the dialog carries no message.
     */
    static String getMessageText( Context context, int dialogNumber )
    {
        // -1 marks "no case matched"; it is never assigned by a branch.
        int m_id = -1;
        String mess = null;

        switch( dialogNumber )
        {
            case DialogCodes.dialog12Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_12", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog12Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_12", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog13Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_13", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog14Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_14", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog15Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_15", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog19Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_19", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog20Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_20", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog14Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_14", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog15Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_15", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog19Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_19", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog20Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_20", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog21Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_21", "string", context.getPackageName() );
                break;

            case DialogCodes.etcDialog21Code:
                m_id = context.getResources().getIdentifier( "mc_etc_dialog_21", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog16Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_16", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog17Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_17", "string", context.getPackageName() );
                break;

            case DialogCodes.dialog18Code:
                m_id = context.getResources().getIdentifier( "mc_dialog_18", "string", context.getPackageName() );
                break;

            case DialogCodes.progress1Code:
                m_id = context.getResources().getIdentifier( "mc_progress_1", "string", context.getPackageName() );
                break;

            case DialogCodes.progress2Code:
                m_id = context.getResources().getIdentifier( "mc_progress_2", "string", context.getPackageName() );
                break;

            case DialogCodes.progress3Code:
                m_id = context.getResources().getIdentifier( "mc_progress_3", "string", context.getPackageName() );
                break;

            case DialogCodes.progress4Code:
                m_id = context.getResources().getIdentifier( "mc_progress_4", "string", context.getPackageName() );
                break;

            case DialogCodes.progress5Code:
                m_id = context.getResources().getIdentifier( "mc_progress_5", "string", context.getPackageName() );
                break;

            case DialogCodes.progress6Code:
                m_id = context.getResources().getIdentifier( "mc_progress_6", "string", context.getPackageName() );
                break;

            case DialogCodes.progress7Code:
                m_id = context.getResources().getIdentifier( "mc_progress_7", "string", context.getPackageName() );
                break;

            case DialogCodes.progress8Code:
                m_id = context.getResources().getIdentifier( "mc_progress_8", "string", context.getPackageName() );
                break;

            case DialogCodes.progress9Code:
                m_id = context.getResources().getIdentifier( "mc_progress_9", "string", context.getPackageName() );
                break;

            case DialogCodes.progress10Code:
                m_id = context.getResources().getIdentifier( "mc_progress_10", "string", context.getPackageName() );
                break;

            case DialogCodes.progress11Code:
                m_id = context.getResources().getIdentifier( "mc_progress_11", "string", context.getPackageName() );
                break;

            case DialogCodes.progress12Code:
                m_id = context.getResources().getIdentifier( "mc_progress_12", "string", context.getPackageName() );
                break;

            case DialogCodes.progressApCode:
                m_id = context.getResources().getIdentifier( "mc_progress_ap", "string", context.getPackageName() );
                break;

            case DialogCodes.progress13Code:
                m_id = context.getResources().getIdentifier( "mc_progress_13", "string", context.getPackageName() );
                break;

            case DialogCodes.progress14Code:
                m_id = context.getResources().getIdentifier( "mc_progress_14", "string", context.getPackageName() );
                break;
 
            // The toast codes look up names with the ac_ prefix, while dialog and progress codes
            // use mc_.
            case DialogCodes.toast22Code:
                m_id = context.getResources().getIdentifier( "ac_toast_22", "string", context.getPackageName() );
                break;

            case DialogCodes.toast23Code:
                m_id = context.getResources().getIdentifier( "ac_toast_23", "string", context.getPackageName() );
                break;

            case DialogCodes.toast24Code:
                m_id = context.getResources().getIdentifier( "ac_toast_24", "string", context.getPackageName() );
                break;

            case DialogCodes.etcToast24Code:
                m_id = context.getResources().getIdentifier( "ac_etc_toast_24", "string", context.getPackageName() );
                break;

        }

        // getString is reached only when a case assigned an id.
        if( m_id == -1 ) return( null );

        mess = context.getString( m_id );

        return( mess );
    }

    /**
     * Sends the Bundle as the extras of a broadcast whose action comes from
     * getActionDialogBroadcast for this context. A receiver has to register for that same action
     * string to get it, and then decodes the extras with getDialogParams.
     */
    static void sendDialogBroadcast( Context context, Bundle params )
    {
        Intent intent = new Intent();

        intent.setAction( getActionDialogBroadcast(context) );

        // All keys of params travel as extras, so the receiver sees exactly what the sender put
        // in.
        intent.putExtras( params );

        context.sendBroadcast( intent );
    }

    /**
     * Shared ending of every failure and refusal path in this class. It first broadcasts the error
     * dialog, then marks the manager as not connecting and reports an unsuccessful result through
     * SSIDService.
     */
    private static void broadcastAndReset( Context context, Bundle params )
    {
        sendDialogBroadcast( context, params );

        ManualConnectionManager.getInstance( context ).setConnecting( false );
        SSIDService.notifyConnectResult( context, false );
    }

    /**
     * Runs when Wi-Fi could not be turned on. It broadcasts error -91602 on the error action, then
     * an error dialog with the given code, an OK button and the cancel flag set, and resets the
     * connection state through broadcastAndReset. Callers pass dialog14Code or etcDialog14Code to
     * match the prompt that was answered.
     */
    private static void broadcastWifiEnableFailure( Context context, int errorDialogCode )
    {
        NttO2oError.broadcastError( context, NttO2oError.errorCode91602 );

        Bundle dialogParams = new Bundle();

        dialogParams.putInt( dialogNumber, errorDialogCode );
        dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
        dialogParams.putBoolean( progressCancelKey , true );
        // The OK label is resolved by name in the calling package; getDialogParams turns this id
        // into the positive button text.
        dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

        broadcastAndReset( context, dialogParams );
    }

    /**
     * Builds the positive button action from the dialog code and flags in params. A cancellable
     * progress dialog first gets a dismiss listener; the switch then replaces it for the four
     * Wi-Fi prompt codes, so their own action wins even when the cancel flag is set. Any other
     * code without the flag returns null, meaning no positive action. The result is rebuilt on
     * each getDialogParams call, so it holds no state between dialogs.
     */
    static DialogInterface.OnClickListener getPositiveListener( final Context context, final Bundle params )
    {
        DialogInterface.OnClickListener listener = null;

        // A missing dialogNumber reads as 0, which matches no DialogCodes value, so only the
        // cancel flag can produce a listener then.
        final int dialogNum     = params.getInt( dialogNumber );
        boolean   cancelEnabled = params.getBoolean( progressCancelKey, false );

        // キャンセルボタンが有効なプログレスなら、キャンセルボタン押下時コールバック定義
        if( cancelEnabled )
        {
            listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    Bundle dialogParams = new Bundle();

                    // -1 matches no case in getMessageText, so the receiver gets a dismiss request
                    // with no text.
                    dialogParams.putInt( dialogNumber, -1 );
                    dialogParams.putInt( dialogTypeKey, DialogType.PROGRESS_DIALOG_DISMISS );

                    // Both the normal and the etc connecting flags are cleared, because this
                    // cancel action is attached whatever the dialog code is.
                    ManualConnectionManager.getInstance(context).setConnecting( false );
                    ManualConnectionManager.getInstance(context).setEtcConnecting( false );
                    sendDialogBroadcast( context, dialogParams );
                }
            };
        }

        // ダイアログ番号ごとにボタン押下時コールバック指定
        switch( dialogNum )
        {
            case DialogCodes.dialog19Code:
                // Wi-Fi機能をONにして接続するボタン
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Enabling Wi-Fi and polling its state run on a new thread, so the 500 ms
                        // sleeps do not hold up the thread that delivered the click.
                        new Thread( new Runnable(){
                            
                            @Override
                            public void run()
                            {
                                final WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

                                // Fails at once only when the enable call returns false and the
                                // radio is not already on. An already enabled radio passes even if
                                // the call reports false.
                                if( !wifiManager.setWifiEnabled( true ) && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
                                {
                                    broadcastWifiEnableFailure( context, DialogCodes.dialog14Code );
                                    return;
                                }

                                // 有効化が反映されるまで待つ
                                int waited = 0;
                                // Polls every 500 ms until the state reads ENABLED. It gives up on
                                // an UNKNOWN state or on the counter. waited is compared before it
                                // is incremented, so the check fails when it reads 20, after 20
                                // sleeps of 500 ms, about 10 seconds. An interrupted sleep is only
                                // logged, and polling goes on.
                                while( true )
                                {
                                    if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) break;
                                    if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN || waited++ >= 20 )
                                    {
                                        broadcastWifiEnableFailure( context, DialogCodes.dialog14Code );
                                        return;
                                    }

                                    try
                                    {
                                        Logger.verbose( logTag, "waiting" );
                                        Thread.sleep( 500 );
                                    }
                                    catch( InterruptedException ex )
                                    {
                                        Logger.error( logTag, ex );
                                    }
                                }

                                // Once Wi-Fi is on, the manager decides how to connect. On success
                                // the current connection info starts the connection. onFailure is
                                // empty, so this listener takes no step of its own on failure.
                                final ManualConnectionManager m = ManualConnectionManager.getInstance( context );

                                m.decideWifiConnect( wifiManager, new SSIDService.WifiConnectListener(){

                                    @Override
                                    public void onSuccess()
                                    {
                                        m.startConnection( wifiManager.getConnectionInfo() );
                                    }

                                    @Override
                                    public void onFailure()
                                    {
                                    }
                                } );
                            }
                        } ).start();
                    }
                };

                break;

            case DialogCodes.etcDialog19Code:
                // Wi-Fi機能をONにして接続するボタン
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Same enable-and-wait steps as the dialog19Code branch, with the same
                        // limit of 20 sleeps. Failures show etcDialog14Code instead, and the wait
                        // ends in decideWifiEtcConnect.
                        new Thread( new Runnable(){
                            
                            @Override
                            public void run()
                            {
                                final WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

                                if( !wifiManager.setWifiEnabled( true ) && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
                                {
                                    broadcastWifiEnableFailure( context, DialogCodes.etcDialog14Code );
                                    return;
                                }

                                // 有効化が反映されるまで待つ
                                int waited = 0;
                                // Here the ENABLED test sits in the loop condition; the counting
                                // is the same as in the dialog19Code loop.
                                while( wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
                                {
                                    if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN || waited++ >= 20 )
                                    {
                                        broadcastWifiEnableFailure( context, DialogCodes.etcDialog14Code );
                                        return;
                                    }

                                    try
                                    {
                                        Logger.verbose( logTag, "waiting" );
                                        Thread.sleep( 500 );
                                    }
                                    catch( InterruptedException ex )
                                    {
                                        Logger.error( logTag, ex );
                                    }
                                }

                                ManualConnectionManager m = ManualConnectionManager.getInstance( context );

                                // Both callbacks are empty, so nothing further happens in this
                                // listener after the hand-off.
                                m.decideWifiEtcConnect( wifiManager, new SSIDService.WifiConnectListener(){

                                    @Override
                                    public void onSuccess()
                                    {
                                    }

                                    @Override
                                    public void onFailure()
                                    {
                                    }
                                } );
                            }
                        } ).start();
                    }
                };

                break;

            case DialogCodes.dialog20Code:
                // 指定SSIDに接続するボタン
                listener = new DialogInterface.OnClickListener()
                {
                    // Connects to the SSID carried under targetSsidKey through SSIDService's
                    // default dialog. On success the manager starts its connection with the new
                    // connection info. On failure it records KPI event MCE3, broadcasts error
                    // -91202 and shows dialog15Code as an error dialog with OK, then resets the
                    // connecting state.
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {

                        // Logs, to the log broadcast action, whether the API level is at least 23
                        // and whether location is enabled, before the attempt.
                        Logger.infoFormatted( logTag, "判定1：" + (Build.VERSION.SDK_INT >= 23), Logger.getLogBroadcastAction(context) );
                        Logger.infoFormatted( logTag, "判定2：" + SdkUtil.isLocationEnabled(context), Logger.getLogBroadcastAction(context) );

                        // getString returns null for a missing key, and that null is passed on as
                        // the SSID.
                        String       targetSsid      = params.getString( targetSsidKey );
                        final WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

                        Logger.verbose( logTag, targetSsid + "に接続" );

                        // 指定SSIDに接続。
                        SSIDService.connectWithDefaultDialog( context , wifiManager, targetSsid, new SSIDService.WifiConnectListener(){

                            @Override
                            public void onSuccess()
                            {
                                ManualConnectionManager.getInstance( context ).startConnection( wifiManager.getConnectionInfo() );
                            }

                            @Override
                            public void onFailure()
                            {
                                // KPI entry carrying only the event name; the ten fields after it
                                // are empty strings.
                                NttO2oKpi.addLog( context
                                    , "MCE3"
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , "" );

                                NttO2oError.broadcastError( context, NttO2oError.errorCode91202 );

                                Bundle dialogParams = new Bundle();

                                dialogParams.putInt( dialogNumber, DialogCodes.dialog15Code );
                                dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
                                dialogParams.putBoolean( progressCancelKey , true );
                                dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

                                // Error dialog goes out before the connecting flag is cleared and
                                // failure is reported.
                                NttO2oDialog.broadcastAndReset( context, dialogParams );
                            }
                        } );
                    }
                };

                break;

            case DialogCodes.etcDialog20Code:
                // Wi-Fi自動接続にするボタン
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        final WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

                        SSIDService.connectOrScanWithDialog( context , wifiManager, true, false, new SSIDService.WifiConnectListener(){

                            @Override
                            public void onSuccess()
                            {
                                // Looks up the access point record by the BSSID now connected.
                                // When one is found, its latitude, longitude and ID fill three of
                                // the KPI fields; otherwise the entry carries only the event name.
                                ApidInfo ai = ShopDataManager.getApidByBssid( context, wifiManager.getConnectionInfo().getBSSID() );

                                if( ai != null )
                                {
                                    NttO2oKpi.addLog( context
                                        , "EMCN2"
                                        , ""
                                        , ""
                                        , ""
                                        , String.valueOf( ai.Latitude )
                                        , String.valueOf( ai.Longitude )
                                        , String.valueOf( ai.ID )
                                        , ""
                                        , ""
                                        , ""
                                        , "" );
                                }
                                else
                                {
                                    NttO2oKpi.addLog( context
                                        , "EMCN2"
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , "" );
                                }
                                // Success is reported only after the KPI entry is written, and the
                                // connecting flag is cleared here directly rather than through
                                // broadcastAndReset.
                                Logger.debug( logTag, "接続成功", context, Logger.getLogBroadcastAction(context) );
                                ManualConnectionManager.getInstance( context ).setConnecting( false );
                                SSIDService.notifyConnectResult( context, true );

                                NttO2oWifi.getCurrentShopId( context );
                            }

                            @Override
                            public void onFailure()
                            {
                                NttO2oKpi.addLog( context
                                    , "EMCE6"
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , ""
                                    , "" );

                                NttO2oError.broadcastError( context, NttO2oError.errorCode92102 );

                                Bundle dialogParams = new Bundle();

                                dialogParams.putInt( dialogNumber, DialogCodes.etcDialog15Code );
                                dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
                                dialogParams.putBoolean( progressCancelKey , true );
                                dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

                                NttO2oDialog.broadcastAndReset( context, dialogParams );
                            }
                        } );
                    }
                };

                break;
        }

        // May be null, in which case the button has no action.
        return( listener );
    }

    /**
     * Builds the negative button action. Only the four Wi-Fi prompt codes get one. Each of them
     * records a KPI event, broadcasts an error code, replaces the prompt with an error dialog and
     * resets the connecting state. Any other code returns null, and the cancel flag plays no part
     * here.
     */
    static DialogInterface.OnClickListener getNegativeListener( final Context context, final Bundle params )
    {
        DialogInterface.OnClickListener listener = null;
        final int dialogNum = params.getInt( dialogNumber );

        switch( dialogNum )
        {
            // dialog20Code and etcDialog20Code share event MCE2 and error -91102. They differ only
            // in the follow-up dialog: dialog14Code versus etcDialog14Code.
            case DialogCodes.dialog20Code:
                // Wi-Fi自動接続にしないボタン。エラーダイアログを投げる
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        NttO2oKpi.addLog( context, "MCE2", "", "", "", "", "", "", "", "", "", "" );

                        NttO2oError.broadcastError( context, NttO2oError.errorCode91102 );

                        Bundle dialogParams = new Bundle();

                        dialogParams.putInt( dialogNumber, DialogCodes.dialog14Code );
                        dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
                        dialogParams.putBoolean( progressCancelKey , true );
                        dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

                        NttO2oDialog.broadcastAndReset( context, dialogParams );
                    }
                };
                break;

            case DialogCodes.etcDialog20Code:
                // Wi-Fi自動接続にしないボタン。エラーダイアログを投げる
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        NttO2oKpi.addLog( context, "MCE2", "", "", "", "", "", "", "", "", "", "" );

                        NttO2oError.broadcastError( context, NttO2oError.errorCode91102 );

                        Bundle dialogParams = new Bundle();

                        dialogParams.putInt( dialogNumber, DialogCodes.etcDialog14Code );
                        dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
                        dialogParams.putBoolean( progressCancelKey , true );
                        dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

                        NttO2oDialog.broadcastAndReset( context, dialogParams );
                    }
                };
                break;

            // One listener serves both codes. dialogNum, captured as final, picks the follow-up
            // dialog at click time. Example: a refusal on etcDialog19Code (18208) broadcasts
            // -91602 and then shows etcDialog14Code (18206).
            case DialogCodes.etcDialog19Code:
            case DialogCodes.dialog19Code:
                // Wi-Fi機能をONにしないボタン。エラーダイアログを投げる
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        NttO2oKpi.addLog( context, "MCE7", "", "", "", "", "", "", "", "", "", "" );

                        NttO2oError.broadcastError( context, NttO2oError.errorCode91602 );

                        Bundle dialogParams = new Bundle();

                        if( dialogNum == DialogCodes.dialog19Code ){
                            dialogParams.putInt( dialogNumber, DialogCodes.dialog14Code );
                        } else {
                            dialogParams.putInt( dialogNumber, DialogCodes.etcDialog14Code );
                        }

                        dialogParams.putInt( dialogTypeKey, DialogType.ERROR_DIALOG );
                        dialogParams.putBoolean( progressCancelKey , true );
                        dialogParams.putInt( yesButtonResIdKey, context.getResources().getIdentifier( "app_ok", "string", context.getPackageName() ) );

                        NttO2oDialog.broadcastAndReset( context, dialogParams );
                    }
                };
                break;
        }

        return( listener );
    }

    /**
     * ダイアログ表示用ブロードキャストのアクションを返す。
     * @param context コンテキスト
     * @return ダイアログ表示用ブロードキャストのアクション
     */
    public static String getActionDialogBroadcast( Context context )
    {
        // Example: with an action prefix of abc, the action is abc.DIALOG_BROADCAST. Sender and
        // receiver only match when both contexts yield the same prefix.
        return( AppPrefs.getActionPrefix(context) + "." + dialogBroadcastSuffix );
    }

    /**
     * ブロードキャストで受け取ったパラメータからダイアログ表示パラメータを生成する。
     * @param context コンテキスト
     * @param bundle ブロードキャストのパラメータ
     * @return ダイアログ表示パラメータ。bundleがnullならnull
     */
    public static DialogParams getDialogParams( Context context, Bundle bundle )
    {
        // Null extras give null rather than an empty parameter set.
        if( bundle == null ) return( null );

        DialogParams dialogParams = new DialogParams();

        // An absent type reads as 0 (DIALOG). An absent dialog number reads as -1 and gives a null
        // message.
        dialogParams.type    = bundle.getInt( dialogTypeKey );
        dialogParams.message = getMessageText( context, bundle.getInt( dialogNumber, -1 ) );

        // A button label is set only for an id the sender supplied. -1 leaves it null, which
        // DialogParams documents as no button.
        int positiveResId = bundle.getInt( yesButtonResIdKey, -1 );
        if( positiveResId != -1 )
        {
            dialogParams.positive = context.getString( positiveResId );
        }

        int negativeResId = bundle.getInt( noButtonResIdKey, -1 );
        if( negativeResId != -1 )
        {
            dialogParams.negative = context.getString( negativeResId );
        }

        // Listeners are rebuilt from the same bundle on the receiving side, so the dialog code and
        // cancel flag alone decide the button actions. A listener may be null even when a label is
        // set, for example the OK button of an error dialog without the cancel flag.
        dialogParams.positiveListener = getPositiveListener( context, bundle );
        dialogParams.negativeListener = getNegativeListener( context, bundle );
        // The delay is passed through unchanged; nothing here acts on it.
        dialogParams.delayTime        = bundle.getLong( delayTimeKey, -1L );

        return( dialogParams );
    }

    /**
     * ダイアログ種別定数
     */
    public static class DialogType
    {
        /**
         * 一般的なダイアログ表示をする
         */
        public static final int DIALOG                   = 0;
        /**
         * プログレスダイアログを表示する
         */
        public static final int PROGRESS_DIALOG          = 1;
        /**
         * エラーダイアログを表示する
         */
        public static final int ERROR_DIALOG             = 2;
        /**
         * トーストを表示する
         */
        public static final int TOAST                    = 3;
        /**
         * プログレスダイアログを表示する
         */
        public static final int PROGRESS_DIALOG_SHOW     = 4;
        /**
         * プログレスダイアログを消す
         */
        public static final int PROGRESS_DIALOG_DISMISS  = 5;
        /**
         * タイマーダイアログを表示する
         */
        public static final int TIMER_DIALOG             = 6;
    }

    /**
     * ダイアログ番号定数
     */
    static class DialogCodes
    {
        /**
         * The values must stay distinct because they are case labels in the same switch
         * statements, where a duplicate would not compile. The listener factories keep each etc
         * code within the etc family. For example, refusing etcDialog20Code (18209) leads to
         * etcDialog14Code (18206), while refusing dialog20Code (18205) leads to dialog14Code
         * (18202).
         */
        public final static int dialog12Code              = 18201;
        public final static int etcDialog12Code           = 18210;
        public final static int dialog15Code              = 18203;
        public final static int etcDialog15Code           = 18207;
        public final static int dialog19Code              = 18204;
        public final static int etcDialog19Code           = 18208;
        public final static int dialog20Code              = 18205;
        public final static int etcDialog20Code           = 18209;
        public final static int dialog21Code              = 18211;
        public final static int etcDialog21Code           = 18212;
        public final static int dialog14Code              = 18202;
        public final static int etcDialog14Code           = 18206;
        public final static int dialog16Code              = 11001;
        public final static int dialog17Code              = 13001;
        public final static int dialog18Code              = 12001;
        public final static int dialog13Code              = 21001;
        public final static int progress1Code             = 22001;
        public final static int progress2Code             = 22101;
        public final static int progress12Code            = 22102;
        public final static int progress13Code            = 22103;
        public final static int progress3Code             = 22201;
        public final static int progress4Code             = 22301;
        public final static int progress5Code             = 22401;
        public final static int progress6Code             = 22501;
        public final static int progress7Code             = 22502;
        public final static int progress8Code             = 22503;
        public final static int progress9Code             = 22504;
        public final static int progress10Code            = 22505;
        public final static int progress11Code            = 22506;
        public final static int progress14Code            = 28201;
        public final static int progressApCode            = 28202;
        public final static int toast22Code               = 23001;
        public final static int toast23Code               = 23201;
        public final static int toast24Code               = 23101;
        public final static int etcToast24Code            = 23102;
    }

    /**
     * ダイアログ表示パラメータ
     */
    public static class DialogParams
    {
        /**
         * DialogType の値
         */
        public int type = -1;

        /**
         * ダイアログのメッセージテキスト
         */
        public String message = null;

        /**
         * ダイアログのボタンに表示されるテキスト
         * ボタンを表示しない場合、nullを設定してください
         */
        public String positive = null, negative = null;

        /**
         * ダイアログのボタン押下時のアクションを定義するリスナー
         * ボタンを表示しない場合、nullを設定してください
         */
        public DialogInterface.OnClickListener positiveListener = null, negativeListener = null;

        /**
         * ダイアログが自動で消えるまでの時間
         * 自動で消さない場合、-1に設定してください
         */
        public long delayTime = -1;
    }
}
