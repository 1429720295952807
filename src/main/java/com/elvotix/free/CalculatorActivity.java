/*
 * A working four-function calculator that also serves as a hidden entry point. After every key
 * release it hashes the current entry and the previous value, and if either matches the stored
 * password hash it opens Login with that value and closes itself. onCreate loads the decrypted
 * config into pd, sizes every key and label from a quarter-screen unit, and wires each key through
 * processButton. Digit keys append to curValue, while operator keys call calcPrev, which folds
 * curValue into prevValue using the pending action and shows the result; shouldPrev stops the
 * listener from overwriting that result on the same release.
 */
package com.elvotix.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;
import com.elvotix.free.utils.ScreenUtils;

@SuppressLint("Registered")
public class CalculatorActivity extends Activity {

	/**
	 * Decrypted config; its passhash is compared against the input on every key release and
	 * reloaded from file if that comparison throws.
	 */
	private PersistData pd;
	/**
	 * Size unit from ScreenUtils: each key is this wide and 0.55 of it high, and the text sizes
	 * are fractions of it.
	 */
	private int oneFourth = 0;
	private Vibrator vibr;
	
	/**
	 * Text typed since the last operator; empty means nothing typed yet, and calcPrev resets it to
	 * "0" once it has been consumed.
	 */
	private String curValue="";
	/**
	 * Running result or left operand as a Float string, starting at "0"; it is also tested against
	 * the password hash.
	 */
	private String prevValue="0";
	
	/**
	 * Pending operator: 0 none, 1 add, 2 subtract, 3 multiply, 4 divide; calcPrev applies it and
	 * resets it to 0.
	 */
	private int action=0;
	/**
	 * Set by calcPrev when it has put prevValue on the display, so that this one release skips
	 * displayValue; the listener then clears it.
	 */
	private boolean shouldPrev = false;
	
	private void displayValue(){
		
		TextView t = (TextView)findViewById(R.id.textView16);
		t.setText(curValue);
		
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator);
		String data = ConfigUtils.readConfigAndDecrypt(this);
		// An empty result means no config could be read, so the backup check screen is started and
		// this activity is finished.
		if(data.equals("")) {
			startActivity(new Intent(this, BackupCheckActivity.class));
			finish();
		}
		pd = PersistData.fromJSON(data);
		vibr = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		oneFourth = ScreenUtils.getOneFourth(this);
		displayValue();
		// Each key FrameLayout is resized and given the shared touch listener; the listener tells
		// keys apart by view id.
		processButton((FrameLayout)findViewById(R.id.bt1));
		processButton((FrameLayout)findViewById(R.id.bt2));
		processButton((FrameLayout)findViewById(R.id.bt3));
		processButton((FrameLayout)findViewById(R.id.bt4));
		processButton((FrameLayout)findViewById(R.id.bt5));
		processButton((FrameLayout)findViewById(R.id.bt6));
		processButton((FrameLayout)findViewById(R.id.bt7));
		processButton((FrameLayout)findViewById(R.id.bt8));
		processButton((FrameLayout)findViewById(R.id.bt9));
		processButton((FrameLayout)findViewById(R.id.bt0));
		
		processButton((FrameLayout)findViewById(R.id.back));
		processButton((FrameLayout)findViewById(R.id.equal));
		processButton((FrameLayout)findViewById(R.id.ce));
		processButton((FrameLayout)findViewById(R.id.c));
		processButton((FrameLayout)findViewById(R.id.x));
		processButton((FrameLayout)findViewById(R.id.del));
		processButton((FrameLayout)findViewById(R.id.mult));
		processButton((FrameLayout)findViewById(R.id.min));
		processButton((FrameLayout)findViewById(R.id.plus));
		processButton((FrameLayout)findViewById(R.id.dot));
		
		TextView t = (TextView)findViewById(R.id.textView16);
		// Text sizes scale with the key unit: with oneFourth at 200 px the display gets 100 px,
		// most labels 70 px and textView11 50 px.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.5));
		
		t = (TextView)findViewById(R.id.TextView01);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.TextView02);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.TextView03);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.TextView04);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView12);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView13);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView14);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView15);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView2);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView3);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView4);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView5);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView6);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView7);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView8);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView9);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView1);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView10);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.35));
		t = (TextView)findViewById(R.id.textView11);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(oneFourth*0.25));
		
	}
	
	/**
	 * Resizes the key in place to oneFourth by 0.55 oneFourth (200 px gives 200 by 110) and
	 * installs the listener that carries all of the calculator logic.
	 */
	public void processButton(FrameLayout fl){
		
		ViewGroup.LayoutParams params = fl.getLayoutParams();
		params.width = oneFourth;
		params.height = (int) (oneFourth*0.55);
		
		fl.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Press only gives feedback: a 50 ms vibration unless the DataStorage setting is
				// nonzero, plus the pressed background. The key acts on release, and other events
				// return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					if(DataStorage.getShouldNotVibrate(CalculatorActivity.this)==0)
					    vibr.vibrate(50);
					v.setBackgroundResource(R.color.keyboard_back2);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					switch(v.getId()){
					
						case R.id.bt1:{
							curValue += "1";
							break;
						}
						case R.id.bt2:{
							curValue += "2";
							break;
						}
						case R.id.bt3:{
							curValue += "3";
							break;
						}
						case R.id.bt4:{
							curValue += "4";
							break;
						}
						case R.id.bt5:{
							curValue += "5";
							break;
						}
						case R.id.bt6:{
							curValue += "6";
							break;
						}
						case R.id.bt7:{
							curValue += "7";
							break;
						}
						case R.id.bt8:{
							curValue += "8";
							break;
						}
						case R.id.bt9:{
							curValue += "9";
							break;
						}
						case R.id.bt0:{
							curValue += "0";
							break;
						}
						case R.id.dot:{
							// Only one decimal point is allowed, and on empty input "0." is
							// written so that the text still parses as a float.
							if(curValue.indexOf(".")==-1)
								curValue += curValue.equals("") ? "0." : ".";
							break;
						}
						case R.id.plus:{
							// Pressing an operator first settles any pending one and then records
							// the new one: for 10 − 4 ×, the × press computes 10−4 = 6 into
							// prevValue.
							calcPrev();
							action = 1;
							break;
						}
						case R.id.min:{
							calcPrev();
							action = 2;
							break;
						}
						case R.id.mult:{
							calcPrev();
							action = 3;
							break;
						}
						case R.id.del:{
							calcPrev();
							action = 4;
							break;
						}
						case R.id.c:{
							// C clears only the current entry, whereas CE below also resets the
							// left operand and the pending operator.
							curValue = "";
							break;
						}
						case R.id.ce:{
							curValue = "";
							prevValue = "0";
							action = 0;
							break;
						}
						case R.id.equal:{
							// With no pending operator, = changes nothing.
							if(action!=0)
								calcPrev();
							break;
						}
						case R.id.back:{
							if(curValue.length()>0){
								curValue = curValue.substring(0, curValue.length()-1);
							}
							break;
						}
						case R.id.x:{
							// Reciprocal of the current entry, skipped for empty and "0": "4"
							// becomes "0.25".
							if(!curValue.equals("") && !curValue.equals("0"))						
								curValue = Float.toString(1/Float.parseFloat(curValue));
							break;
						}
					}
					
					// The current entry is tested first and then prevValue; on a match its plain
					// text goes to Login as an extra and this screen finishes.
					try {
						// we check if there's a password with the entered value
						if(CryptBasic.MD5(curValue).equals(pd.passhash)){
							
							Intent intent = new Intent(CalculatorActivity.this, Login.class);
							intent.putExtra(Login.PASSWORD, curValue);
							startActivity(intent);
					    	finish();
					    	
						}else if(CryptBasic.MD5(prevValue).equals(pd.passhash)){
							
							Intent intent = new Intent(CalculatorActivity.this, Login.class);
							intent.putExtra(Login.PASSWORD, prevValue);
							startActivity(intent);
					    	finish();
						
						}
						
					} catch (Exception e) {
						// if an exception is thrown, we reread the config data from file
						String data = ConfigUtils.readConfigAndDecrypt(CalculatorActivity.this);
					    pd = PersistData.fromJSON(data);
					}
					// show the current input unless an intermediate result is displayed
					if(!shouldPrev)
						displayValue();
					// Cleared after every release so that the next key shows curValue again.
					shouldPrev = false;
					// Restores the normal background set aside on press.
					v.setBackgroundResource(R.color.keyboard_back);
				} else
					return false;

				return true;

			}
			
			// Does nothing while curValue is empty or "0", so two operators in a row just replace
			// the pending action. Otherwise it combines the entry with prevValue, shows the result
			// and sets curValue to "0".
			private void calcPrev(){
				
				if(!curValue.equals("") && !curValue.equals("0")) {
										
					shouldPrev = true;
					if(action != 0){
						
						float a = Float.parseFloat(curValue);
						float b = Float.parseFloat(prevValue);
						
						switch(action){
						
							case 1: a = a+b;
									break;
							// prevValue is the left operand for subtraction and division: prev
							// "10", cur "4" gives 6.0 for action 2 and 2.5 for action 4.
							case 2: a = b-a;
									break;
							case 3: a = a*b;
									break;
							case 4: a = b/a;
									break;
						
						}
						
						prevValue = Float.toString(a);
						if(prevValue.length()>10){
							prevValue = shorten(prevValue);
						}
						TextView v = (TextView)findViewById(R.id.textView16);
						v.setText(prevValue);
						// Setting "0" marks the entry as consumed, so another operator press
						// before new digits leaves prevValue untouched.
						curValue = "0";
						
					}else{
						
						// With no pending operator, the entry simply becomes the left operand.
						prevValue = curValue;
						if(prevValue.length()>10){
							prevValue = shorten(prevValue);
						}
						TextView v = (TextView)findViewById(R.id.textView16);
						v.setText(prevValue);
						curValue = "0";
						
					}	
										
					action = 0;
				}	
				
			}

			/** Drops digits of a number longer than ten characters before its exponent, keeping its value. */
			private String shorten(String value){
				// Re-formats the value, then removes just enough characters before the exponent,
				// or before the end, to reach ten. For example, "0.123456789" loses one character
				// to give "0.12345678", and "1.2345678E10", with E at index 9, loses two to give
				// "1.23456E10".
				String f = Float.toString(Float.parseFloat(value));
				int e = f.indexOf('E') == -1 ? f.length() : f.indexOf('E');
				return f.length() > 10 ? f.substring(0, e - (f.length() - 10)) + f.substring(e) : f;
			}

		});
	}
	
}
