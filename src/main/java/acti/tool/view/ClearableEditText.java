/*
 * Compound view that wraps an inflated EditText and an ImageButton, which empties the field. The
 * button is shown only while the field has focus and holds text. Styled XML attributes set the
 * input type, IME options, hint, maximum length, allowed digits, initial text and inner id. The
 * text, focus and click callbacks are attached only in setListener, so before that call the button
 * does not clear anything. After it, beforeTextChanged, afterTextChanged and focus changes are
 * forwarded to the ClearableEditTextListener, and losing focus trims the text unless the input
 * type is exactly text-password.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.ClearableEditTextListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * An EditText with a clear button; implements TextWatcher, OnFocusChangeListener and OnClickListener.
 */
public class ClearableEditText extends RelativeLayout implements TextWatcher, OnFocusChangeListener, OnClickListener {
	private EditText edit;
	private ImageButton clean;
	private ClearableEditTextListener listener;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// The styled attributes are read from the theme and recycled at the end of adjustEdit, so
		// they must not be used after it returns.
		adjustEdit(context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0));
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.clearable_edittext, null);
		edit = (EditText) v.findViewById(R.id.edit);

		clean = (ImageButton) v.findViewById(R.id.clean);
		addView(v);
	}

	private void adjustEdit(TypedArray typedArray) {
		// When the attribute is absent, the input type defaults to TYPE_TEXT_FLAG_NO_SUGGESTIONS
		// on its own, and the IME action defaults to Next.
		edit.setInputType(typedArray.getInt(R.styleable.ClearableEditText_android_inputType, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
		edit.setImeOptions(typedArray.getInt(R.styleable.ClearableEditText_android_imeOptions, EditorInfo.IME_ACTION_NEXT));
		
		int resourceId = typedArray.getResourceId(R.styleable.ClearableEditText_android_hint, 0);
		if (resourceId != 0)
			edit.setHint(resourceId);
		
		// 0 means unset; any other value replaces every existing filter with a single
		// LengthFilter.
		int maxLength = typedArray.getInteger(R.styleable.ClearableEditText_android_maxLength, 0);
		if (maxLength != 0)
		{
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}

		String digits = typedArray.getString(R.styleable.ClearableEditText_android_digits);
		if (digits != null)
		{
			edit.setKeyListener(DigitsKeyListener.getInstance(digits));
		}

		CharSequence text = typedArray.getText(R.styleable.ClearableEditText_android_text);
		if (text != null)
		{
			edit.setText(text);
		}

		int inputId = typedArray.getResourceId(R.styleable.ClearableEditText_inputId, 0);
		if (inputId != 0)
		{
			// Gives the inner EditText the id set in XML, so other code can find it by that id.
			edit.setId(inputId);
		}

		typedArray.recycle();
	}

	public void setText(String s) {
		edit.setText(s);
	}

	public Editable getText() {
		return edit.getText();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (listener != null) listener.beforeTextChanged(s, this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Worked case: with the field focused and empty, typing "a" makes the button visible;
		// deleting back to "" hides it. Only INVISIBLE and VISIBLE are tested, so a button set to
		// GONE through setCleanVisibility is left as it is.
		if (clean.getVisibility() == View.INVISIBLE && !s.toString().equals("") && edit.isFocused())
			clean.setVisibility(View.VISIBLE);
		else if (clean.getVisibility() == View.VISIBLE && (s.toString().equals("") || !edit.isFocused()))
			clean.setVisibility(View.INVISIBLE);
		if (listener != null)
			listener.afterTextChanged(s, this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && edit.getText().toString().length() != 0)
		{
			clean.setVisibility(View.VISIBLE);
			// Moves the cursor to the end of the text when focus arrives.
			edit.setSelection(edit.length());
		}
		else if (!hasFocus)
		{
			// Only the exact text-class-plus-password-variation value skips trimming; any other
			// type, including other password variations, is trimmed.
			if (edit.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
			{
				// setText fires afterTextChanged, which hides the button because the field is
				// unfocused and sends afterTextChanged to the listener.
				edit.setText(edit.getText().toString().trim());
			}
			clean.setVisibility(View.INVISIBLE);
		}

		if (listener != null)
		{
			// The listener receives the inner EditText, not this wrapper.
			listener.onFocusChange(edit, hasFocus);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Emptying the text fires afterTextChanged, which hides the button.
		edit.setText("");
	}

	public ClearableEditTextListener getListener() {
		return listener;
	}

	public void setListener(ClearableEditTextListener listener) {
		this.listener = listener;
		// Each call adds this watcher again, so calling setListener twice makes every text
		// callback run twice.
		edit.addTextChangedListener(this);
		edit.setOnFocusChangeListener(this);
		clean.setOnClickListener(this);
		// Brings the button into line with the current focus and text at once; if the field is
		// unfocused, this also trims the text.
		onFocusChange(edit, edit.isFocused());
	}
	
	public EditText getEditText(){
		return edit;
	}
	
	public Editable getEditableText()
	{
		return edit.getEditableText();
	}
	
	public void setCleanVisibility(int visibility)
	{
		clean.setVisibility(visibility);
	}
	
	public void setInputType(int type){
		edit.setInputType(type);
	}
	
	public void setHint(int hintId){
		edit.setHint(hintId);
	}
	
	public void setSelection(int index){
		edit.setSelection(index);
	}
	
	public void setOnEditorActionListener(TextView.OnEditorActionListener l){
		edit.setOnEditorActionListener(l);
	}
	
	public void setImeOptions(int type){
		edit.setImeOptions(type);
	}
	
	public void setTypeface(Typeface tf,int style)
	{
		edit.setTypeface(tf, style);
	}
}
