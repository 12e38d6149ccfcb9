/*
 * Holds one notice's display fields, filled through setters that all take strings: the numeric
 * setters parse their argument, and the flag setters turn "1" into true. The constructor starts
 * every text field at an empty string, both flags at false, and quantity and position at zero.
 */
package jp.gartador.copro.config;

public class Notice {

    private int quantity;
    private String subtitle;
    private String title, body, footer, note;
    private int position;
    private boolean highlighted;
    private String imageUrl;
    private boolean enabled;

    public Notice(){
        this.title = "";
        this.subtitle = "";
        this.body = "";
        this.footer = "";
        this.note = "";
        this.highlighted = false;
        this.imageUrl = "";
        this.enabled = false;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getFooter() {
        return footer;
    }

    public String getNote() {
        return note;
    }

    public int getPosition() {
        return position;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a whole number, such as ""
     * or "3.5", so the old value stays in place.
     */
    public void setQuantity(String quantity) {
        this.quantity = Integer.valueOf(quantity);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(String position) {
        this.position = Integer.valueOf(position);
    }

    /**
     * Only the exact string "1" gives true; "true", "01" or " 1" give false, and a null argument
     * throws NullPointerException.
     */
    public void setHighlighted(String isHighlighted) {
        if(isHighlighted.equals("1")){
            this.highlighted = true;
        }else{
            this.highlighted = false;
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Follows the same rule as setHighlighted: only "1" enables.
     */
    public void setEnabled(String enabled) {
        if(enabled.equals("1")){
            this.enabled = true;
        }else{
            this.enabled = false;
        }
    }
}
