/*
 * Builds lookup lists of themes and buttons from XML. onResourceStart appends an empty Theme or
 * Button for each "themes" or "buttons" element, and onText fills in the most recently appended
 * one. getThemeName and getButtonName then map a numeric id string to the stored name. Parsing
 * adds to the lists; clear replaces both so that a reparse starts empty.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ThemeDataParser extends ResourceXmlParser {

    public String dataLabel = "BaseData";

    private ArrayList<Theme> themes;
    private ArrayList<Button> buttons;

    public ThemeDataParser() {
        themes = new ArrayList<Theme>();
        buttons = new ArrayList<Button>();
    }

    public void clear() {
        if ( themes != null ) {
            themes.clear();
            themes = null;
        }
        themes = new ArrayList<Theme>();
        if ( buttons != null ) {
            buttons.clear();
            buttons = null;
        }
        buttons = new ArrayList<Button>();
    }

    @Override
    protected void onResourceStart(String name) {
        if ( name.equals("themes") ) {
            themes.add(new Theme());
        } else if ( name.equals("buttons") ) {
            buttons.add(new Button());
        }
    }

    @Override
    protected void onText(String name, String attr, String value) {
        // Text arriving before any element of its kind has started is dropped. A non-numeric id is
        // swallowed, leaving the item's id at 0.
        try {
            if ( name.equals("themes") ) {
                if ( themes.size() <= 0 ) {
                    return;
                }
                Theme item = themes.get(themes.size() - 1);
                if ( attr.equals("id") ) {
                    item.setId ( Integer.valueOf(value) );
                } else if ( attr.equals("name") ) {
                    item.setName ( value );
                }
            } else if ( name.equals("buttons") ) {
                if ( buttons.size() <= 0 ) {
                    return;
                }
                Button item = buttons.get(buttons.size() - 1);
                if ( attr.equals("id") ) {
                    item.setId ( Integer.valueOf(value) );
                } else if ( attr.equals("name") ) {
                    item.setName ( value );
                }
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Scans every theme, so with duplicate ids the last match wins. An unknown id gives "", an
     * entry that never got a name gives null, and a non-numeric id throws NumberFormatException.
     */
    public String getThemeName(String id) {
        if ( id == null || id.equals("") ) {
            return "";
        }
        int val = Integer.valueOf(id);
        String ret = "";
        for ( Theme item : themes ) {
            if ( item.getId() == val ) {
                ret = item.name;
            }
        }
        return ret;
    }
    /**
     * Same lookup as getThemeName but without the null or empty check, so those inputs throw
     * NumberFormatException.
     */
    public String getButtonName(String id) {
        int val = Integer.valueOf(id);
        String ret = "";
        for ( Button item : buttons ) {
            if ( item.id == val ) {
                ret = item.name;
            }
        }
        return ret;
    }

    private class Theme {
        private int id;
        private String name;
        private void setId ( int id ) {
            this.id = id;
        }
        private void setName ( String name ) {
            this.name = name;
        }
        public int getId() {
            return id;
        }
    }
    private class Button {
        private int id;
        private String name;
        private void setId ( int id ) {
            this.id = id;
        }
        private void setName ( String name ) {
            this.name = name;
        }
    }

}
