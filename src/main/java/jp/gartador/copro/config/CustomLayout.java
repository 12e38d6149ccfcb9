/*
 * Holds layout settings read from the JSON asset layout_set/cnbFile.json as a single shared
 * instance. getInstance creates the instance and loads it on the first call, and a "style" key in
 * the JSON then selects the FREE or DEFAULT layout style. If the asset is absent, load returns
 * false and both the JSON and the style stay null.
 */
package jp.gartador.copro.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomLayout {


    // レイアウトスタイル
    public enum LayoutStyle {
        LAYOUT_STYLE_DEFAULT,
        LAYOUT_STYLE_FREE,
    };

    private static String layoutTag = "CustomLayoutData";

    private static CustomLayout instance = null;

    private LayoutStyle style;
    private JSONObject json;
    private boolean loaded = false;

    // インスタンスの生成
    public static CustomLayout getInstance(Context context) {

        // The instance is stored before load runs, so if load throws, the exception is swallowed
        // and the partly loaded instance is still returned; later calls do not reload it.
        try {
            if (instance == null) {
                instance = new CustomLayout();
                instance.load(context);
            }
            return instance;

        } catch (Exception ex) {

        }

        return instance;
    }

    public LayoutStyle getStyle() {
        return this.style;
    }
    public JSONObject getJson() {
        return this.json;
    }

    public boolean load(Context context) throws IOException, JSONException {

        String assetName = "layout_set";

        // The asset directory is listed so that a missing file gives false instead of an
        // IOException from open.
        String[] list = context.getAssets().list(assetName);
        List<String> outlist = Arrays.asList(list);

        // ファイルの存在チェック
        if(outlist.contains("cnbFile.json") == false) {
            return false;
        }

        InputStream in = null;
        InputStreamReader inReader = null;

        StringBuilder layoutStr = new StringBuilder();
        try {
            in = context.getAssets().open(assetName+"/"+"cnbFile.json");
            inReader = new InputStreamReader(in);
            int len = 0;
            char[] buf = new char[1024];
            // read returns -1 at end of stream, which ends the loop; each chunk holds at most 1024
            // chars.
            while((len=inReader.read(buf)) >= 0) {
                String tmp = new String(buf, 0, len);
                layoutStr.append(tmp);
            }
        } finally {
            if(in != null) {
                in.close();
            }
            if(inReader != null) {
                inReader.close();
            }
        }

        json = new JSONObject(new String(layoutStr));
        loaded = true;


        if(loaded) {
            // When load runs from getInstance, instance is already assigned, so this reads back
            // the JSON parsed just above.
            CustomLayout custom = getInstance(context);
            JSONObject json = custom.getJson();
            if (json.has("style")) {
                // Compared case-insensitively, so "Free" or "FREE" selects FREE and any other
                // value selects DEFAULT; without the key, style stays null.
                this.style = (json.getString("style").toLowerCase().equals("free"))?LayoutStyle.LAYOUT_STYLE_FREE:LayoutStyle.LAYOUT_STYLE_DEFAULT;
            }
        }
        return  loaded;
    }
}
