/*
 * Holds layout settings for an image, a web view and controls, parsed from a JSON object, with
 * defaults of visible image, button, text and controls, hidden web view, sizes of 1.0 and
 * positions of 0.0. parseStyle overwrites only keys that are present and non-null, so call reset
 * first to drop values left from an earlier parse.
 */
package jp.gartador.copro.config;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStyle {

    public boolean loaded = false;
    public String style = "";
    public boolean imageVisible = true;
    public boolean webviewVisible = false;
    public boolean buttonVisible = true;

    public double imageWidth = 1.0;
    public double imageHeight = 1.0;
    public double imageX = 0.0;
    public double imageY = 0.0;

    public boolean textVisible = true;
    public boolean ctrlVisible = true;

    public double webviewWidth = 1.0;
    public double webviewHeight = 1.0;
    public double webviewX = 0.0;
    public double webviewY = 0.0;

    //jsonObjectをそのまま持たせておいて、どのタイミングでも使えるようにする
    public JSONObject json = null;


    public void reset(){

        loaded = false;
        style = "";
        imageVisible = true;
        webviewVisible = false;
        buttonVisible = true;

        imageWidth = 1.0;
        imageHeight = 1.0;
        imageX = 0.0;
        imageY = 0.0;

        textVisible = true;
        ctrlVisible = true;

        webviewWidth = 1.0;
        webviewHeight = 1.0;
        webviewX = 0.0;
        webviewY = 0.0;

        json = null;
    }

    /**
     * Sets loaded before reading anything, so a JSONException from a key of the wrong type still
     * leaves loaded true, keeps every field set before it, skips the rest and does not store json.
     * A null argument throws NullPointerException, which is not caught here.
     */
    public void parseStyle(final JSONObject json) {

        try {
            loaded = true;

            if (!json.isNull("style"))
                style = json.getString("style");

            if (!json.isNull("image_visible"))
                imageVisible = json.getBoolean("image_visible");

            if (!json.isNull("webview_visible"))
                webviewVisible = json.getBoolean("webview_visible");

            if (!json.isNull("button_visible"))
                buttonVisible = json.getBoolean("button_visible");

            if (!json.isNull("image")) {
                JSONObject image = json.getJSONObject("image");
                if (!image.isNull("width"))
                    imageWidth = image.getDouble("width");

                if (!image.isNull("height"))
                    imageHeight = image.getDouble("height");

                if (!image.isNull("x_position"))
                    imageX = image.getDouble("x_position");

                if (!image.isNull("y_position"))
                    imageY = image.getDouble("y_position");

                if (!image.isNull("text_visible"))
                    textVisible = image.getBoolean("text_visible");

                if (!image.isNull("ctrl_visible"))
                    ctrlVisible = image.getBoolean("ctrl_visible");
            }

            if (!json.isNull("webview")) {
                // Reuses the local name image, but these keys come from the webview object;
                // text_visible and ctrl_visible are read only from the image object.
                JSONObject image = json.getJSONObject("webview");
                if (!image.isNull("width"))
                    webviewWidth = image.getDouble("width");
                if (!image.isNull("height"))
                    webviewHeight = image.getDouble("height");
                if (!image.isNull("x_position"))
                    webviewX = image.getDouble("x_position");
                if (!image.isNull("y_position"))
                    webviewY = image.getDouble("y_position");
            }

            // Kept only after every key has parsed, so callers can read further settings from it
            // later.
            this.json = json;

        }catch (JSONException e){
            //エラーは無視する
        }
    }
}
