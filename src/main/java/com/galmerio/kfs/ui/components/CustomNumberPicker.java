package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galmerio.kfs.R;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A number field with minus and plus buttons. A long press repeats the step until the finger is
 * lifted, and typed text is checked against a pattern and the min/max range.
 */
public class CustomNumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Delay in milliseconds between repeated steps while a button is held.
	 */
	private static int repeatDelay = 30;
	private float value = (float) 0.0;
	private float maxValue = (float) 0.0;
	private float minValue = (float) 0.0;
	private float increment = (float) 0.0;
	/**
	 * 0 means whole numbers; 1 means one decimal place.
	 */
	private int numType = 0;
	private float previousValue = (float) 0.0;
	private String precision = String.valueOf(numType);
	private String lastValidText = null;
	private boolean ignoreTextChange = false;
	/**
	 * When false, the next setValue keeps the text as typed instead of reformatting it, so the
	 * cursor does not jump while the user types.
	 */
	private boolean skipNextUpdate = true;

	private Button decrementButton;
	private Button incrementButton;
	private EditText textField;

	private Handler handler = new Handler();
	private int minIntValue;
	private int maxIntValue;
	private boolean isIncrementing = false;
	private boolean isDecrementing = false;

	OnValueChangeListener valueChangeListener;

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int before, int end) {
			// Catcher to check for valid content

			String inputValue = s.toString();

			// Remember the last valid text so afterTextChanged can revert to it
			if (!ignoreTextChange) {

				// First we check for negatives
				if (inputValue.equals("-") && maxValue == 0) {
					// A lone "-" typed when the maximum is 0 falls back to 0.
					lastValidText = String.valueOf(0);

					// Or it contains a valid number
				} else if (isNumeric(inputValue)) {
					lastValidText = inputValue;
				}

			}

		}

		public void afterTextChanged(Editable s) {

			String inputValue = s.toString();

			// Pass on assuming it's valid for now
			boolean pass = true;

			// Second stage pass, values outside allowed patterns are reverted
			// back
			if (!matchesPattern(inputValue) || (inputValue.contains("-") && !allowsNegative())) {
				// Text that fails the pattern, or is negative when the minimum is not negative, is
				// reverted to the last valid text.
				commitText();
				pass = false;
			}

			// Third, should now only have numerics to set
			if (pass) {

				// Catches empty string inputs potentially causing errors
				if (!inputValue.isEmpty() && isNumeric(inputValue)) {

					// Clamps the value between accepted ranges
					pass = clampInput(inputValue);

					if (pass) {

						// An increment of exactly 0.1 or 1.0 skips rounding. For example, with
						// increment 0.5, typing "2.3" rounds down to "2.0".
						int initIncrement = Float.compare(increment, (float) 0.1);
						int integIncrement = Float.compare(increment, (float) 1.0);

						// Round the increment if not special
						if (initIncrement != 0 && integIncrement != 0) {
							inputValue = roundToIncrement(inputValue);
						}

						// Set the value
						if (!ignoreTextChange) {

							// Assign values based on Type.
							if (numType != 0) {

								if (matchesPattern(inputValue)) {

									// Special increments skip the next text refresh
									if (initIncrement == 0
											|| integIncrement == 0) {
										// For these increments the typed text is left in place
										// without reformatting.
										skipNextUpdate = false;
									}

									setValidValue(inputValue);

									// Else somehow the input has become invalid
								} else {
									commitText();
								}

							} else {

								setValidValue(inputValue);
							}

						}

						// Failsafe if non-numbers or letters and force it to
						// set value to last valid value
					} else {
						commitText();
						textField.selectAll();
					}

					// Don't attempt evaluation on unsupported string values
				} else {
					// Empty or non-numeric partial input such as "-" or "." is left alone until
					// more is typed.
					return;
				}

			}

		}
	};

	// Sets the value to the specified value
	private void setValidValue(String inputValue) {
		try {
			setValue(Float.parseFloat(inputValue));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// Rounds value to whatever the increment is
	private String roundToIncrement(String inputValue) {
		float inputValFloat = 0;

		// Valid number?
		try {
			inputValFloat = Float.parseFloat(inputValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Something divisible by increment?
		if (inputValFloat % increment == 0) {
			// A value that is already a multiple of the increment is kept as typed without a
			// refresh.
			skipNextUpdate = false;

			// It's not divisible by increment
		} else {
			// Truncates toward zero to the previous multiple; float remainders may leave a small
			// error.
			inputValFloat -= inputValFloat % increment;
		}
		inputValue = String.valueOf(inputValFloat);
		return inputValue;
	}

	// Regex check that the text has an allowed number form
	private boolean matchesPattern(String inputValue) {

		// Set the base case, for integers
		Matcher intMatcher = Pattern.compile("^\\d*$").matcher(inputValue);
		Matcher negativeMatcher = Pattern.compile("^-\\d*$").matcher(inputValue);
		Matcher negativeCheckMatcher = Pattern.compile("^-?$").matcher(inputValue);
		Matcher emptyStringMatcher = Pattern.compile("^\\s?$").matcher(inputValue);


		// An empty string, a lone "-" or a single space is accepted here so that partial typing is
		// not rejected.
		boolean valueBool = intMatcher.matches() || negativeMatcher.matches() || negativeCheckMatcher.matches() || emptyStringMatcher.matches();

		// Float support
		if (isDecimalMode()) {

			// Decimal mode replaces the integer result and allows at most one digit after the
			// point.
			intMatcher = Pattern.compile("^\\d*\\.?\\d?$").matcher(inputValue);
			negativeMatcher = Pattern.compile("^-\\d*\\.?\\d?$")
					.matcher(inputValue);
			negativeCheckMatcher = Pattern.compile("^\\.$")
					.matcher(inputValue);

			valueBool = intMatcher.matches() || negativeMatcher.matches() || negativeCheckMatcher.matches();
		}

		return valueBool;

	}

	// Determines if a string is truly numeric or a string
	private boolean isNumeric(String inputValue) {
		try {
			Double.parseDouble(inputValue);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Reverts the value and the text to the last valid text
	private void commitText() {
		// Blocks beforeTextChanged from recording the reverted text; refreshText clears this flag
		// again.
		ignoreTextChange = true;

		try {
			setValue(Float.parseFloat(lastValidText));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Integer type shows the value without decimals
		if (numType == 0) {
			// Throws NumberFormatException if lastValidText holds decimals such as "5.0".
			lastValidText = String.valueOf(Integer.parseInt(lastValidText));
		}

		textField.setText(lastValidText);
		textField.selectAll();
	}

	// Returns true if minValue is negative
	private boolean allowsNegative() {
		return minValue < 0;
	}

	// Checks if type is for Float support
	private boolean isDecimalMode() {
		return numType == 1;
	}

	// Checks the input against the allowed range; out of range input stores a
	// replacement in lastValidText and returns false
	private boolean clampInput(String inputValue) {

		// Floating Value
		if (isDecimalMode()) {

			// Decimal point present?
			if (inputValue.contains(".")) {

				float inputValFloat = 0;
				try {
					inputValFloat = Float.parseFloat(inputValue);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// Int and Dec values
				String[] chunks = String.valueOf(inputValFloat).split("\\.");

				// Dec can't exceed precision amount
				if (!chunks[1].isEmpty()
						&& chunks[1].length() > numType) {

					// Except for the case its ".", let that assign
				} else if (inputValue.equals(".")) {
					lastValidText = String.valueOf(inputValFloat);

					// Value below minimum?
				} else if (inputValFloat < minValue) {
					lastValidText = String.valueOf(minValue);

					// Value out of range?
				} else if (inputValFloat > maxValue) {
					lastValidText = String.valueOf(maxValue);

				} else {
					return true;
				}

				// No dot, check it as an integer
			} else {

				if (inputValue.equals("-")) {

				} else {
					float intValueInCustomNumberPicker = Float.parseFloat(inputValue);

					if (intValueInCustomNumberPicker < minIntValue) {
						// The int bounds are floored copies of the min and max, which refreshText
						// sets.
						lastValidText = String.valueOf(minValue);
					} else if (intValueInCustomNumberPicker > maxIntValue) {
						lastValidText = String.valueOf(maxValue);
					} else {
						return true;
					}
				}

			}

			// Integer support
		} else {

			// Negative input while the maximum is zero
			if (inputValue.contains("-") && maxValue == 0) {
				float inputValFloat = 0;
				try {
					inputValFloat = Float.parseFloat(inputValue);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				boolean pass = matchesPattern(inputValue);

				if (pass) {

					// Less than minimum allowed
					if (inputValFloat < minValue) {
						lastValidText = String.valueOf(minValue);
						// Greater than maximum allowed?
					} else if (inputValFloat > maxValue) {
						lastValidText = String.valueOf(maxValue);
					} else {
						return true;
					}
				}

				// Any other input except a lone "-"
			} else if (!inputValue.equals("-")) {

				// Convert value to float (otherwise defaults to 0) and check against min/max
				float inputValFloat = 0;
				try {
					inputValFloat = Float.parseFloat(inputValue);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// LEFT BRANCH
				// Less than minimum allowed
				if (inputValFloat < minValue) {
					// If minValue is less than 10, assign lastValidText the
					// minimum
					if (Float.compare(minValue, (float) 10.0) < 0) {
						lastValidText = String.valueOf(minValue);
						// if minValue is greater or equal to 10, and they're
						// typing something less than 10. Assign it
					} else if (Float.compare(inputValFloat, (float) 10.0) < 0) {
						return true;
						// inputted values are >= 10, which can't suffice the minimum.
					} else {
						lastValidText = String.valueOf(minValue);
					}

					// RIGHT branch
					// Input is entirely greater than range
				} else if (inputValFloat > maxValue) {
					lastValidText = String.valueOf(maxValue);

					// Last option is its proper value, return true
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public CustomNumberPicker(Context context) {
		super(context);
		init(context);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The returned TypedArray is not read.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomNumberPicker, 0, 0);
		attributes.recycle();
		init(context);

	}

	private void init(Context context) {

		// Preview construction
		if (isInEditMode()) {
			// The layout editor preview skips inflation, so the view fields remain null.
			return;
		}

		setOrientation(HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_number_picker, this, true);

		decrementButton = (Button) findViewById(R.id.btnDecrement);
		decrementButton.setOnClickListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setOnTouchListener(this);

		incrementButton = (Button) findViewById(R.id.btnIncrement);
		incrementButton.setOnClickListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setOnTouchListener(this);

		textField = (EditText) findViewById(R.id.txtValue);
		textField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					EditText view = (EditText) v;
					String inputValue = view.getText().toString();
					float inputValFloat = 0;
					try {
						inputValFloat = Float.parseFloat(inputValue);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Quantity / Final validation check
					int comparison = Float.compare(inputValFloat, minValue);
					if (comparison < 0) {
						view.setText(isDecimalMode() ? String.valueOf(minValue) : String.format(Locale.US, "%.0f", minValue));
					}
				}
			}
		});

	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnIncrement:
			increment();
			break;

		case R.id.btnDecrement:
			decrement();
			break;
		}
	}

	public boolean onLongClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnIncrement:
			isIncrementing = true;
			break;
		case R.id.btnDecrement:
			isDecrementing = true;
			break;
		}
		// Starts repeating; each run posts the next one until onTouch clears the flags.
		handler.post(new RepeatRunnable());
		// return true so the long click is consumed
		return true;
	}

	class RepeatRunnable implements Runnable {
		public void run() {
			if (isIncrementing) {
				increment();
				handler.postDelayed(new RepeatRunnable(), repeatDelay);
			} else if (isDecrementing) {
				decrement();
				handler.postDelayed(new RepeatRunnable(), repeatDelay);
			}
		}
	};

	public boolean onTouch(View v, MotionEvent event) {
		// Lifting or cancelling the touch ends the repeat. Returning false lets the click and
		// long-click handlers still run.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isIncrementing) {
			isIncrementing = false;
		} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isDecrementing) {
			isDecrementing = false;
		}
		return false;
	}

	public void decrement() {
		// Steps go through BigDecimal built from the float strings to avoid binary drift. For
		// example, 0.3 - 0.1 gives 0.2, not 0.19999999.
		BigDecimal bd1 = new BigDecimal(Float.toString(value));
		BigDecimal bd2 = new BigDecimal(Float.toString(increment));
		float result = bd1.subtract(bd2).floatValue();
		if(result < minValue) {
			setValue(minValue);
			return;
		}
		setValue(result);
	}

	public void increment() {
		BigDecimal bd1 = new BigDecimal(Float.toString(value));
		BigDecimal bd2 = new BigDecimal(Float.toString(increment));
		float result = bd1.add(bd2).floatValue();
		// The result is clamped to maxValue rather than left unchanged.
		if (result > maxValue) {
			setValue(maxValue);
			return;
		}
		setValue(result);
	}

	public interface OnValueChangeListener {

		/**
		 * @param picker
		 *            The CustomNumberPicker associated with this listener.
		 * @param oldVal
		 *            The previous value.
		 * @param newVal
		 *            The new value.
		 */
		void onValueChange(CustomNumberPicker picker, float oldVal, float newVal);
	}

	@SuppressWarnings("unused")
	public OnValueChangeListener getOnValueChangeListener() {
		return valueChangeListener;
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		valueChangeListener = listener;
	}

	public void setValue(float value) {
		// The listener is notified on every set, even if the value did not change.
		previousValue = this.value;
		this.value = value;
		if (skipNextUpdate) {
			refreshText();
		} else {
			skipNextUpdate = true;
		}
		if (valueChangeListener != null) {
			valueChangeListener.onValueChange(this, previousValue, this.value);
		}
	}

	private void refreshText() {

		// The watcher is detached while the text is set programmatically so that the change is not
		// validated as user input.
		textField.removeTextChangedListener(textWatcher);

		// Evaluate precision format
		if (numType == 1) {
			precision = String.valueOf(numType);
			// Decimal mode always shows one decimal place.
			textField.setText(String.format(Locale.US, "%." + "1" + "f", value));
		} else {

			// Negative zero keeps the minus sign that formatting emits
			if (String.valueOf(value).equals("-0.0")) {
				textField.setText(String.format("%." + "0" + "f", value));
			} else {
				textField.setText(String.format("%." + "0" + "f", value));
			}
		}

		// Text changes are handled again
		ignoreTextChange = false;
		// In integer mode precision keeps its initial "0"; it becomes "1" only after decimal mode
		// has refreshed once.
		lastValidText = String.format(Locale.US, "%." + precision + "f",value);
		String maxValueString = String.format("%." + "0" + "f", maxValue);
		// Recomputed on every refresh, so it reflects setThreshold only after the next setValue.
		minIntValue = (int) Math.floor(minValue);
		maxIntValue = (int) Math.floor(maxValue);
		int absMinValue = Math.abs(minIntValue);
		int absMaxValue = Math.abs(maxIntValue);


		// Select all when the text is as long as the maximum, otherwise put
		// the cursor at the end
		if (numType == 0) {
			// ignoreTextChange is always false here because it was just cleared, so only the
			// length check decides.
			if (!ignoreTextChange
					&& lastValidText.length() == maxValueString.length()) {
				textField.selectAll();
			} else {
				int pos = textField.getText().length();
				textField.setSelection(pos, pos);
			}
		}

		// Reenable textChangeListener
		textField.addTextChangedListener(textWatcher);
	}

	public float getValue() {
		return value;
	}

	/**
	 * When min exceeds max, the minimum is set to max and false is returned. The current value is
	 * not clamped.
	 */
	public boolean setThreshold(float min, float max) {
		boolean valid = true;

		maxValue = max;

		if (min > max) {
			valid = false;
			minValue = max;
		} else {
			minValue = min;
		}

		return valid;
	}

	public float getIncrement() {
		return increment;
	}

	public void setIncrement(float inc) {
		increment = inc;
	}

	public int getNumType() {
		return numType;
	}

	public void setNumType(int numType) {
		this.numType = numType;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getMinValue() {
		return minValue;
	}

	@Override
	public void setEnabled(boolean enabled) {
		decrementButton.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return decrementButton.isEnabled()
				&& incrementButton.isEnabled() && textField.isEnabled();
	}

	public EditText getEditText() {
		return textField;
	}
}
