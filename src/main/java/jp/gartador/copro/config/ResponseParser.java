/*
 * Collects results from an XML response through the ResourceXmlParser callbacks. onText stores
 * attributes of "root" elements in per-resource fields, and onResourceEnd turns them into map
 * entries and then resets those fields for the next resource. Callers call parse with the
 * date-check flag, then read getValues, getResult, hasError, getStampList and getLastId.
 * Collections and last-seen dates persist across parse calls on the same instance.
 */
package jp.gartador.copro.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

import org.xmlpull.v1.XmlPullParserException;

public class ResponseParser extends ResourceXmlParser {

    private String result;
    private HashMap<String, String> stamps;
    /**
     * Keyed by resource id, and each value holds a single name-to-value pair. A later resource
     * with the same id overwrites the earlier entry.
     */
    private HashMap<String, HashMap<String, String>> values2;
    private ArrayList<String> stampList;
    private String id;
    private String usersId;
    private String name;
    private String value;
    private Date created;
    private Date modified;
    /**
     * Set from the first resource saved while this is still null under date checking. Once
     * non-null, it is never replaced and serves as the reference for every later comparison.
     */
    private Date lastCreated;
    private Date lastModified;
    private boolean dateCheck;
    private boolean hasError;

    public ResponseParser() {
        result = "";
        stamps = new HashMap<String, String>();
        values2 = new HashMap<String, HashMap<String, String>>();
        stampList = new ArrayList<String>();
        id = "";
        usersId = "";
        name = "";
        value = "";
        created = null;
        modified = null;
        lastCreated = null;
        lastModified = null;
        dateCheck = false;
        hasError = false;
    }

    public HashMap<String, HashMap<String, String>> getValues() {
        return values2;
    }

    @Override
    protected void onText(String name, String attr, String value) {

        // Only attributes of the "root" element count. Any exception, such as a non-numeric
        // users_id, is swallowed and leaves the field unchanged.
        try {
            if ( name.equals ( "root" ) ) {
                if ( attr.equals("id") ) {
                    id = value;

                } else if ( attr.equals("users_id") ) {
                    // Zero-pads to seven digits, so "42" becomes "0000042" and "007" becomes
                    // "0000007".
                    usersId = String.format("%1$07d", Integer.valueOf(value));

                } else if ( attr.equals("name") ) {
                    this.name = value;

                } else if ( attr.equals("value") ) {
                    this.value = value;
                } else if(attr.equals("result")){

                    // result becomes "ok" whatever its text. An error attribute seen later
                    // replaces it with the error text, and once hasError is set it stays true.
                    result="ok";

                }else if(attr.equals("created")){

                    // Picks the pattern from the default locale string: "ja…", "zh_TW" or "yo" put
                    // the year first, anything containing "th" or "vi" puts the day first, and the
                    // rest, such as "en_US", put the month first.
                    String formatStr = Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo") ?
                            "yyyy-MM-dd HH:mm:ss" : (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ?
                            "dd-MM-yyyy HH:mm:ss" : "MM-dd-yyyy HH:mm:ss");

                    this.created = AppUtils.parseDate(value,formatStr);

                }else if(attr.equals("modified")){

                    String formatStr = Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                            || Locale.getDefault().toString().equals("yo") ?
                            "yyyy-MM-dd HH:mm:ss" : (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ?
                            "dd-MM-yyyy HH:mm:ss" : "MM-dd-yyyy HH:mm:ss");

                    this.modified = AppUtils.parseDate(value,formatStr);

                } else if(attr.equals("error")){
                    if(value.length() > 0) {
                        this.result = value;
                    }
                    hasError = true;
                }
            }
        } catch(Exception e) {
        }

    }

    /**
     * The flag must be stored before super.parse, because onResourceEnd reads it during parsing.
     */
    public void parse(String xml, boolean con) throws IOException, XmlPullParserException {
        this.dateCheck = con;
        super.parse(xml);
    }

    @Override
    protected void onResourceEnd(String name) {
        // id, name and value must all be non-empty for a resource to produce a map entry.
        if ( (!id.isEmpty() && !id.equals("")) && (!this.name.isEmpty() && !this.name.equals("")) && (!this.value.isEmpty() && !this.value.equals("")))  {
            HashMap<String, String> obeseInfo = new HashMap<String, String>();
            obeseInfo.put(this.name,this.value);

            boolean saveData = false;

            if(dateCheck){
                if(lastCreated == null){
                    lastCreated = created;
                    lastModified = modified;

                    saveData = true;

                }else{
                    if(lastCreated!=null && created!=null) {
                        boolean sameValue = false;

                        int check1 = created.compareTo(lastCreated);
                        if(check1==0){
                            sameValue = true;
                        }else {
                            //出力するファイルのcreatedとresponseメッセージのcreatedの値が30秒以内に一致してるか判定
                            long dif = Math.abs(created.getTime() / 1000 - lastCreated.getTime() / 1000);
                            if ( dif <= ( 30 ) ) {
                                sameValue = true;
                            }
                        }
                        if(!sameValue){
                            saveData = true;
                        }else{
                            // A newer created time inside the window clears every entry collected
                            // so far before this resource is added.
                            if(check1>0){
                                values2.clear();
                                saveData = true;
                            }else{
                                // When created is equal or earlier inside the window, modified
                                // decides. Equal means skip, later clears and saves, and earlier
                                // saves only when created matched exactly (check1 is 0).
                                int check2 = modified.compareTo(lastModified);
                                if(check2==0){

                                }else if(check2>0){
                                    values2.clear();
                                    saveData =true;
                                }else{
                                    if(check1>=0){
                                        saveData = true;
                                    }
                                }
                            }
                        }
                    } else {
                        saveData = true;
                    }
                }
            }else{
                saveData=true;
            }
            if(saveData){
                values2.put(id, obeseInfo);
            }
        }

        // usersId is appended to stampList even when it repeats.
        if ( (!id.isEmpty() && !id.equals("")) && (!usersId.isEmpty() && !usersId.equals(""))) {
            stamps.put(id, usersId);
        }
        if ( !usersId.isEmpty() && !usersId.equals("")) {
            stampList.add(usersId);
        }
        if ( !id.isEmpty() && !id.equals("") ) {
            lastId = id;
        }
        // Only these four fields are reset. created and modified carry over, so a resource without
        // its own date attributes is compared using the previous resource's dates.
        id = "";
        usersId = "";
        name = "";
        value= "";
    }

    public String getResult() {
        return result;
    }

    public ArrayList<String> getStampList() {
        return stampList;
    }

    public boolean hasError(){
        return hasError;
    }

    private String lastId;

    public String getLastId() {
        return lastId;
    }
}
