/*
 * Collects the text of the "result" and "quantity" children of a "root" element as raw strings;
 * each stays empty until parsing sets it.
 */
package jp.gartador.copro.config;

public class PurchaseResult extends jp.gartador.copro.xml.ResourceXmlParser {

    public String result = "";
    public String quantity = "";

    @Override
    protected void onText(String currentElement, String relationPath, String text) {
        // Any exception here, such as one from a null element name, is dropped, and both fields
        // keep their values.
        try{
            if(currentElement.equals("root")) {
                if (relationPath.equals("result")) {
                    this.result = text;
                }
                else if(relationPath.equals("quantity")){
                    this.quantity = text;
                }
            }
        }catch(Exception e){

        }
    }

    public String getQuantity(){
        return quantity;
    }
}
