/*
 * Collects parsed XML records into a list of Notice objects and decides whether a dialog should
 * appear. Each "root" element start appends a new Notice, and text fields under "root" fill the
 * most recently appended one. shouldShow answers true only on its first call after construction or
 * clear, and only when the date saved in per-app SharedPreferences is missing, malformed or judged
 * expired by BeaconStore. clear empties the list and re-arms that once-only check.
 */
package jp.gartador.copro.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.xml.ResourceXmlParser;

public class BeaconAdResponse extends ResourceXmlParser {

    RootActivityImpl rootActivity;

    private String dialogTag = "DialogAdList";

    private ArrayList<Notice> notices = new ArrayList<Notice>();
    /**
     * Set on the first shouldShow call so later calls return false at once; only clear sets it
     * back to false.
     */
    boolean checked = false;

    public BeaconAdResponse() {
    }

    public void clear()
    {
        if(notices != null && notices.size() != 0)
        {
            notices.clear();
        }
        // A list earlier handed out by getNotices is emptied by the clear above and then replaced,
        // so callers must fetch the list again after clearing.
        notices = new ArrayList<Notice>();
        checked = false;
    }

    @Override
    protected void onResourceStart(String name) {
        if(name.equals("root")) {
            this.notices.add(new Notice());
        }
    }

    @Override
    protected void onText(String tag, String name, String value) {
        if(tag.equals("root")) {
            // Text that arrives before any "root" start has no Notice to fill and is dropped.
            if(notices.size() <= 0) return;
            Notice n = this.notices.get(this.notices.size() - 1);
            // Element names map to Notice setters exactly as written here; any name not listed is
            // ignored.
            if(name.equals("id")) n.setQuantity(value);
            else if(name.equals("ad_name")) n.setTitle(value);
            else if(name.equals("title")) n.setSubtitle(value);
            else if(name.equals("content")) n.setBody(value);
            else if(name.equals("link_title")) n.setFooter(value);
            else if(name.equals("link_url")) n.setNote(value);
            else if(name.equals("image_files_id")) n.setPosition(value);
            else if(name.equals("always_display_flag")) n.setEnabled(value);
            else if(name.equals("message_flag")) n.setHighlighted(value);
            else if(name.equals("message")) n.setImageUrl(value);
        }
    }

    @Override
    protected void onResourceEnd(String tag) {
    }

    public boolean shouldShow(Context context) {
        if(checked) return false;
        checked = true;
        Resources resources = context.getResources();
        // The context must be a RootActivityImpl or this cast throws ClassCastException; its appId
        // makes the preference file name prefKey + "_" + appId.
        rootActivity =  (RootActivityImpl)context;
        SharedPreferences preference = context.getSharedPreferences(AppConfig.getInstance().getPrefKey()+"_"+rootActivity.appId, Activity.MODE_PRIVATE);

        String savedTime = new String();
        if(preference.contains("DIALOG_AD_DATE"))
        {
            savedTime = preference.getString("DIALOG_AD_DATE", "-1");
        }

        // Anything other than a date-like string counts as expired. For example, a missing key
        // leaves savedTime as "" and gives true, and a value without "/" also gives true. Only a
        // value containing "/" reaches BeaconStore.isExpired.
        boolean expired = (savedTime == null || savedTime.length() == 0 || savedTime.equals("-1") || savedTime.indexOf("/") == -1 || BeaconStore.isExpired(savedTime));
        if(expired) return true;
        else return false;
    }

    public ArrayList<Notice> getNotices() {
        return this.notices;
    }
}
