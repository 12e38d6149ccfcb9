package jp.gartador.copro.common.textwatch;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher 
{
	private EditText editText;


	/** EditTextWatcher
	 *	
	 *	Notes:	keeps the watched view to pass it to the handlers
	 */
	public EditTextWatcher(Context context, EditText _editText) {
		editText = _editText;
		return;
	}
	// --------------------------------------------------
	// start implementation
	// --------------------------------------------------
	
	
	public  void handleAfterChange(View view, Editable value) {
		return;
	}
	
	
	public void handleBeforeChange(View view, CharSequence s, int start, int count, int after) {
		return;
	}
	
	
	public void handleChange(View view, CharSequence s, int start, int before, int count) {
		return;
	}
	
	
	// --------------------------------------------------
	// end implementation
	// --------------------------------------------------
	
	
	/** afterTextChanged
	 *	
	 *	Notes:	implementation wrapper interface method
	 */
    public void afterTextChanged(Editable value) {
    	handleAfterChange(editText, value);
	}

	
	/** beforeTextChanged
	 *	
	 *	Notes:	implementation wrapper interface method
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	handleBeforeChange(editText, s, start, count, after);
	}
	
	
	/** onTextChanged
	 *	
	 *	Notes:	implementation wrapper interface method
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	handleChange(editText, s, start, before, count);
	}

}
