/*
 * Parses a QR stamp response through onText, which is called with each element's parent name, name
 * and text. It records the overall result and the result code, and copies the fields of a qr_stamp
 * element into one QrStamp. result and result_code are read whatever their parent is, while stamp
 * fields are read only under qr_stamp; callers then read getResultCode and getStamp. Date fields
 * are parsed with a pattern chosen from the default locale. Exceptions raised while converting a
 * value are caught, so that value stays as it was.
 */
package jp.gartador.copro.fragment.g;

import android.app.Activity;

import java.util.Locale;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig2;

/**
 * QRコード読み取り結果のXML読み取りクラス
 */
public class QRCodeResultFragment extends AppConfig2 {

    private String screenName = "QRCodeResult";
    /**
     * True only when the last result element read was exactly "OK".
     */
    private boolean resultOk = false;

    /**
     * Stays NONE until a result_code element is read.
     */
    private ResultCode resultCode = ResultCode.NONE;

    public enum ResultCode {
        NONE,           // 未定義
        SUCCESS,        // スタンプ化成功
        NOT_EXIST,      // 存在しない
        ALREADY_USED,   // 使用済み
        EXPIRED         // 期限切れ
    }

    /** スタンプ */
    private QrStamp stamp = new QrStamp();

    public ResultCode getResultCode() {
        return resultCode;
    }

    public QrStamp getStamp() {
        return stamp;
    }

    public QRCodeResultFragment(Activity activity) {
        super(activity);
    }

    /**
     * テキストデータ取得
     *
     * @param text
     */
    @Override
    protected void onText(String parentname, String name, String text) {
        try {
            // These checks run before the parent test below, so result and result_code are taken
            // from any parent, including root.
            if (name.equals("result")) {
                if (text.equals("OK")) {
                    resultOk = true;
                } else {
                    resultOk = false;
                }
            } else if (name.equals("result_code")) {
                // 受け取った値から定められた定数をセットする
                if ( text.equals("1") ) {
                    resultCode = ResultCode.NOT_EXIST;
                } else if ( text.equals("2") ) {
                    resultCode = ResultCode.ALREADY_USED;
                } else if ( text.equals("3") ) {
                    resultCode = ResultCode.EXPIRED;
                } else {
                    resultCode = ResultCode.SUCCESS;
                }
            }
            // ルート要素
            if (parentname.equals("root")) {
                return;
            }

            // スタンプ情報
            else if (parentname.equals("qr_stamp")) {
                if (name.equals("id")) {
                    // Integer.valueOf throws on text that is not a number; the catch at the end
                    // then skips the field and leaves the stamp's earlier value.
                    stamp.setId(Integer.valueOf(text));
                } else if (name.equals("apps_id")) {
                    stamp.setAppsId(Integer.valueOf(text));
                } else if (name.equals("title")) {
                    stamp.setTitle(text);
                } else if (name.equals("quantity")) {
                    stamp.setQuantity(text);
                } else if (name.equals("onetime_flag")) {
                    if (text.equals("1")) {
                        stamp.setOnetimeFlag(true);
                    } else {
                        stamp.setOnetimeFlag(false);
                    }
                } else if (name.equals("expiration_date_from")) {
                    // The date pattern follows the default locale string. Any locale containing
                    // "ja", or exactly "zh_TW" or "yo", uses year-month-day; any containing "th"
                    // or "vi" uses day-month-year; all others use month-day-year. For example,
                    // "ja_JP" picks yyyy-MM-dd and "en_US" picks MM-dd-yyyy.
                    if ( Locale.getDefault().toString().contains("ja")
                            || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo")) {
                        stamp.setExpirationDateFrom(AppUtils.parseDate(text, "yyyy-MM-dd"));
                    } else if ( Locale.getDefault().toString().contains("th")
                            || Locale.getDefault().toString().contains("vi") ) {
                        stamp.setExpirationDateFrom(AppUtils.parseDate(text, "dd-MM-yyyy"));
                    } else {
                        stamp.setExpirationDateFrom(AppUtils.parseDate(text, "MM-dd-yyyy"));
                    }
                } else if (name.equals("expiration_date_to")) {
                    if ( Locale.getDefault().toString().contains("ja")
                            || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo")) {
                        stamp.setExpirationDateTo(AppUtils.parseDate(text, "yyyy-MM-dd"));
                    } else if ( Locale.getDefault().toString().contains("th")
                            || Locale.getDefault().toString().contains("vi") ) {
                        stamp.setExpirationDateTo(AppUtils.parseDate(text, "dd-MM-yyyy"));
                    } else {
                        stamp.setExpirationDateTo(AppUtils.parseDate(text, "MM-dd-yyyy"));
                    }
                } else if (name.equals("image_id")) {
                    stamp.setImageId(Integer.valueOf(text));
                } else if (name.equals("enabled")) {
                    if (text.equals("1")) {
                        stamp.setEnabled(true);
                    } else {
                        stamp.setEnabled(false);
                    }
                } else if (name.equals("created")) {
                    // Uses the same locale choice as the date fields, with a time of day added to
                    // each pattern.
                    if ( Locale.getDefault().toString().contains("ja")
                            || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo")) {
                        stamp.setCreated(AppUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss"));
                    } else if ( Locale.getDefault().toString().contains("th")
                            || Locale.getDefault().toString().contains("vi") ) {
                        stamp.setCreated(AppUtils.parseDate(text, "dd-MM-yyyy HH:mm:ss"));
                    } else {
                        stamp.setCreated(AppUtils.parseDate(text, "MM-dd-yyyy HH:mm:ss"));
                    }
                } else if (name.equals("modified")) {
                    if ( Locale.getDefault().toString().contains("ja")
                            || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo")) {
                        stamp.setModified(AppUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss"));
                    } else if ( Locale.getDefault().toString().contains("th")
                            || Locale.getDefault().toString().contains("vi") ) {
                        stamp.setModified(AppUtils.parseDate(text, "dd-MM-yyyy HH:mm:ss"));
                    } else {
                        stamp.setModified(AppUtils.parseDate(text, "MM-dd-yyyy HH:mm:ss"));
                    }
                } else if (name.equals("expiration_date_from_year")) {
                    // The separate year, month and day parts are stored as text without parsing.
                    stamp.setExpirationDateFromYear(text);
                } else if (name.equals("expiration_date_from_month")) {
                    stamp.setExpirationDateFromMonth(text);
                } else if (name.equals("expiration_date_from_day")) {
                    stamp.setExpirationDateFromDay(text);
                } else if (name.equals("expiration_date_to_year")) {
                    stamp.setExpirationDateToYear(text);
                } else if (name.equals("expiration_date_to_month")) {
                    stamp.setExpirationDateToMonth(text);
                } else if (name.equals("expiration_date_to_day")) {
                    stamp.setExpirationDateToDay(text);
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Nothing happens when a resource element starts; all values are gathered in onText.
     */
    @Override
    protected void onResourceStart(String parentName) {
    }
}
