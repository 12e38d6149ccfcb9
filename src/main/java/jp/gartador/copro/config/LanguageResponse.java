/*
 * Splits the comma-separated "languages" text into a static list shared by every instance. clear
 * must run first, because the list is null until then. Adding to a null list throws, the catch
 * swallows it, and nothing is recorded.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.xml.ResourceXmlParser;

public class LanguageResponse extends ResourceXmlParser {

    // 言語リスト
    public static List<String> languages;
    String rawLanguages;

    public void clear()
    {
        if(languages != null && languages.size() != 0)
        {
            languages.clear();
        }
        languages = new ArrayList<String>();
    }

    @Override
    protected void onText(String tag, String name, String text) {
        try {
            if(tag.equals("languages")) {
                if (name.equals("languages")) {
                    this.rawLanguages = text;
                    // Splits on commas without trimming: "ja,en" gives "ja" and "en", while "ja,
                    // en" gives "ja" and " en". Each parsed element appends to the entries already
                    // there.
                    String[] vals = rawLanguages.split(",");
                    for (String s : vals) {
                        languages.add(s);
                    }
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    public List<String> getLanguages() {return languages; }

}
