/*
 * Reads a maintenance flag and message from the "root" text fields of a parsed response. A flag of
 * exactly "1" turns maintenance mode on and any other value turns it off. reset restores the
 * defaults before the object is reused.
 */
package jp.gartador.copro.config;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ErrorResponse extends ResourceXmlParser {

    // データタグ
    private String dataTag = "MaintenanceData";
    /**
     * Stays at the last parsed value until reset, and is false by default.
     */
    private boolean maintenance = false;
    private String maintenanceText = "";

    public ErrorResponse() {
    }

    public void reset() {
        // デフォルトは非メンテナンスモードに設定
        this.maintenance = false;
        this.maintenanceText = "";
    }

    @Override
    protected void onResourceStart(String name) {
    }

    @Override
    protected void onText(String tag, String name, String text) {
        // Any exception, such as a NullPointerException from null text, is swallowed, so the
        // earlier values are kept.
        try {
            if(tag.equals("root")) {
                if (name.equals("maintenance_flg")) {
                    if(text.equals("1")) {
                        // メンテナンスモードに変更
                        this.maintenance = true;
                    } else {
                        // メンテナンスモード以外に変更
                        this.maintenance = false;
                    }
                } else if(name.equals("maintenance_text")) {
                    // The text is stored as given, and an empty message is allowed.
                    this.maintenanceText = text;
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    public boolean isMaintenance() { return this.maintenance; }
    public String getMaintenanceText() { return this.maintenanceText; }
}
