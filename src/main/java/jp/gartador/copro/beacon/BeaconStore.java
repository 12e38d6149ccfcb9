/*
 * Keeps per-beacon campaign records from the file "beacon.dat", cached as text in a static string,
 * and answers eligibility questions from that cache. The text is split into lines: the first holds
 * a date stamp, and each following line holds comma-separated fields. These are an identifier, a
 * reset value, a remaining count, a weekday bitmask, start and end times as H:mm, a kind compared
 * with "stamp", a message, and optionally a Base64 encrypted message. Records are found by
 * substring match on the beacon UUID followed by its major value. Each query reloads the cache
 * when it is empty and returns a negative result on that call, so only later calls see the data.
 * saveEntry rewrites the file with a counted-down or reset remaining value and reloads the cache,
 * and broadcastBeacon sends the matching decrypted message as a broadcast.
 */
package jp.gartador.copro.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.common.filestorage.FileStorage;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.network.service.GcmBroadcastReceiver;

/**
 * Holds no instances; the cached text and the registered receiver are static and shared by every
 * caller in the process.
 */
public class BeaconStore {

    /**
     * データファイル読込
     * @param context
     */
    public static String data = "";
    /**
     * Every query reads only this cache, so file changes are not seen until this runs again.
     */
    public static void loadData(Context context){
        data = FileStorage.loadText(context, "beacon.dat");
    }

    /**
     * データファイル保存
     * @param context
     * @param uuid
     * @param major
     * @param minor
     */
    public static void saveEntry(Context context, String uuid, String major, String minor) {
        // The file is read here only to confirm it is present and non-empty; the records
        // themselves are taken from the cached data.
        try {
            //読み込み
            String input = FileStorage.loadText(context, "beacon.dat");
            if(input != null){
                if(input.length() == 0){
                    return;
                }
            }else{
                return;
            }

            String[] result = data.split(System.getProperty("line.separator"));

            // A stamp dated today or later counts as not expired; an older or unparsable stamp
            // counts as expired.
            boolean isExpired = isExpired(result[0]);

            //クォタの減算
            String newResult = new String();
            if(!isExpired) {
                //更新日付が同じ場合はレコードを１行目に追加
                newResult = result[0] + System.getProperty("line.separator");
            } else {
                //１行目に当日のレコードを追加
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                Date date = cal.getTime();
                SimpleDateFormat sdf = null;
                // These locale tests and patterns match the ones isExpired uses to parse the
                // stamp, so a stamp written here can be read back under the same locale.
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    sdf = new SimpleDateFormat("dd-MM-yyyy");
                } else {
                    sdf = new SimpleDateFormat("MM-dd-yyyy");
                }

                String today = sdf.format(date);
                newResult = today + System.getProperty("line.separator");
            }

            // Matching is by substring, so any line that contains the UUID directly followed by
            // the major text matches.
            String filter = uuid + major;
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",", 0);
                    // Counts the remaining value down by one, for example from 2 to 1. On a new
                    // day it is instead reset to the second field, for example 3, without being
                    // counted down.
                    int present = Integer.valueOf(param[2]) - 1;

                    if (isExpired) {
                        present = Integer.valueOf(param[1]); //present値にレコードの上限値を上書きする
                    }

                    String newUUID = param[0];
                    String newQuota = param[1];
                    String newPresnt = String.valueOf(present);
                    String newWeekDay = param[3];
                    String newStartTime = param[4];
                    String newEndTime = param[5];
                    String newKind = param[6];
                    String newMsg = param[7];

                    // The record is rebuilt with its fields in the same order as they were read.
                    newResult += newUUID + "," + newQuota + "," + newPresnt + "," + newWeekDay + "," + newStartTime + "," + newEndTime + "," + newKind + "," + newMsg + (param.length >= 9 ? "," + param[8] : "") + System.getProperty("line.separator");
                } else if (i > 0) {
                    newResult += result[i] + System.getProperty("line.separator");
                }
            }

            //保存
            FileStorage.saveText(context, "beacon.dat", newResult	);

            //再読込
            BeaconStore.loadData(context);

        } catch (Exception e) {
        }
    }



    /**
     * 最新データの取得とブロードキャストの発行
     * @param context
     */
    private static GcmBroadcastReceiver receiver = null;
    /**
     * Registers the receiver once per process, on whichever context reaches this first, and then
     * sends a broadcast carrying the beacon's message. Any exception, including a bad major value
     * or a failed decryption, ends the call without broadcasting.
     */
    public static void broadcastBeacon(Context context, Beacon2 beacon){
        try {
            //レシーバーインスタンスの初回生成処理
            if (receiver == null) {
                receiver = new GcmBroadcastReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction(GcmBroadcastReceiver.class.getName());
                context.registerReceiver(receiver, filter);
            }

            //データ取得
            String input = FileStorage.loadText(context, "beacon.dat");
            if(input != null){
                if(input.length() == 0){
                    return;
                }
            }else{
                return;
            }

            String[] result = data.split(System.getProperty("line.separator"));

            //クォタの検索
            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;

            // This default is sent whenever no matching record has a ninth field.
            String msg = context.getResources().getString(R.string.beacon_ad_default);
            // The loop does not stop at the first match, so the last matching record with an
            // encrypted field decides the message.
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",");
                    if(param.length >= 9)  {
                        // The field is Base64-decoded, decrypted, and turned into text with the
                        // platform default charset.
                        byte[] bytes = Base64.decode(param[8], Base64.DEFAULT);
                        CryptoHelper cryptoHelper = new CryptoHelper(context);
                        byte[] enc = cryptoHelper.decryptBytes(bytes);
                        msg = new String(enc);
                    }
                }
            }

            //Broadcastの発行
            Intent action2 = new Intent();
            action2.putExtra("message",msg);
            action2.putExtra("UUID",beacon.getUuid());
            action2.setAction(GcmBroadcastReceiver.class.getName());
            context.sendBroadcast(action2);

        } catch (Exception e) {
        }
    }


    /**
     * 当日の日付判定
     * @param expireDate
     * @return
     */
    public static boolean isExpired(String expireDate){
        // A null or empty stamp counts as expired.
        if(expireDate != null) {
            if (expireDate.length() == 0) {
                return true;
            }
        }else{
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        // Midnight is appended so that the date-only stamp fits the full date-time pattern.
        String str_date = expireDate + " 00:00:00";
        String pattern;
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
            pattern = "dd-MM-yyyy HH:mm:ss";
        } else {
            pattern = "MM-dd-yyyy HH:mm:ss";
        }

        // If AppUtils.parseDate returns null, for example after the locale changes between writing
        // and reading, the stamp is treated as expired.
        Date baseDate = AppUtils.parseDate(str_date, pattern);

        Calendar compareDate = Calendar.getInstance();
        if(baseDate != null) {
            compareDate.setTime(baseDate);
        }else{
            return true;
        }

        // Today's midnight, so that the comparison ignores the current time of day.
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Date date = today.getTime();

        // Expired only when today's midnight is strictly after the stamp: a stamp for today gives
        // 0 and returns false.
        int cmp = date.compareTo(compareDate.getTime());

        return ( cmp > 0) ? true : false;
    }

    /**
     * 明細（beacon.dat）存在チェック
     * @param context
     * @param beacon
     */
    public static boolean hasRecord(Context context, Beacon2 beacon){
        // An empty cache starts a reload and reports false for this call only.
        if(data == null || data.isEmpty() || data.length() == 0) {
            BeaconStore.loadData(context);
            return false;
        }else{
            String[] result = data.split(System.getProperty("line.separator"));

            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;

            boolean hasRecod = false;
            for (int i = 0; i < result.length; i++) {
                // Because this is a substring test, UUID "ABC" with major 1 also matches a line
                // containing "ABC12".
                if (result[i].contains(filter)) {
                    hasRecod = true;
                }
            }
            return hasRecod;
        }
    }

    /**
     * クォタ存在チェック
     * @param context
     * @param beacon
     */
    public static boolean hasQuota(Context context, Beacon2 beacon){
        if(data == null || data.isEmpty() || data.length() == 0) {
            BeaconStore.loadData(context);
            return false;
        }else{
            String[] result = data.split(System.getProperty("line.separator"));

            //クォタの検索
            int quota = 0;
            // Uses the remaining count from the last matching record; a value of 1 returns true,
            // while 0 or no match at all returns false.
            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",", 0);
                    quota = Integer.valueOf(param[2]);
                }
            }
            if (quota > 0) {
                return true;
            } else{
                return false;
            }
        }
    }

    /**
     * 当日の有効なクーポンのチェック
     * @param context
     * @param beacon
     * @return boolean
     */
    public static boolean isActiveToday(Context context, Beacon2 beacon){
        if(data == null || data.isEmpty() || data.length() == 0) {
            BeaconStore.loadData(context);
            return false;
        }else{
            String[] result = data.split(System.getProperty("line.separator"));

            //対象レコードの検索
            int week = 0;
            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",", 0);
                    // The fourth field is a weekday bitmask; with no match it stays 0 and the
                    // method returns false.
                    week = Integer.valueOf(param[3]);
                }
            }

            int todayOfWeek = 0;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Sunday (DAY_OF_WEEK 1) maps to bit value 1 and Saturday (7) maps to 64. A mask of 62
            // covers Monday to Friday: Monday gives 2 & 62 = 2, true, and Sunday gives 1 & 62 = 0,
            // false.
            todayOfWeek = (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1));

            int dayCondition = (week & todayOfWeek);
            if (dayCondition > 0) {
                return true;
            } else{
                return false;
            }
        }
    }

    /**
     * 有効な当日の時間内のチェック
     * @param context
     * @param beacon
     * @return boolean
     */
    public static boolean isWithinTimeWindow(Context context, Beacon2 beacon){
        // Both ends of the window are set on today's date and both are inclusive, so a window
        // whose end is earlier than its start, such as 22:00 to 02:00, never matches.
        if(data == null || data.isEmpty() || data.length() == 0) {
            BeaconStore.loadData(context);
            return false;
        }else{
            String[] result = data.split(System.getProperty("line.separator"));

            //対象レコードの検索
            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",", 0);
                    String strStartTime = param[4];
                    String strEndTime = param[5];

                    String[] timeStart = strStartTime.split(":");
                    Calendar Start = Calendar.getInstance();
                    Start.setTimeInMillis(System.currentTimeMillis());
                    Start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeStart[0]));
                    Start.set(Calendar.MINUTE, Integer.valueOf(timeStart[1]));
                    Start.set(Calendar.SECOND, 0);

                    String[] timeEnd = strEndTime.split(":");
                    Calendar End = Calendar.getInstance();
                    End.setTimeInMillis(System.currentTimeMillis());
                    End.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeEnd[0]));
                    End.set(Calendar.MINUTE, Integer.valueOf(timeEnd[1]));
                    End.set(Calendar.SECOND, 0);

                    Calendar nowTime = Calendar.getInstance();
                    nowTime.setTimeInMillis(System.currentTimeMillis());

                    int startFlag = nowTime.compareTo(Start);
                    int endFlag = nowTime.compareTo(End);

                    // Returns at the first matching record whose window contains the current time;
                    // otherwise the remaining records are still checked.
                    if ((startFlag >= 0) && (endFlag <= 0)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * クーポン種別の判別
     * @param context
     * @param beacon
     * @return 1: データ未読込、2: stamp、3: それ以外
     */
    public static int getAdType(Context context, Beacon2 beacon){
        // Returns 1 when the cache is empty (and starts a reload), 2 when the first matching
        // record's kind is "stamp", and 3 otherwise, including when nothing matches.
        if(data == null || data.isEmpty() || data.length() == 0) {
            BeaconStore.loadData(context);
            return 1;
        }else{
            String[] result = data.split(System.getProperty("line.separator"));

            //対象レコードの検索
            String adType = "";
            int major2 = Integer.parseInt(beacon.getMajor());
            String major = String.valueOf(major2);
            String filter = beacon.getUuid() + major;
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains(filter)) {
                    String[] param = result[i].split(",", 0);
                    adType = param[6];
                    // Unlike the other queries, this uses the first matching record rather than
                    // the last.
                    break;
                }
            }
            return (adType.equals("stamp")) ? 2 : 3;
        }
    }


}
