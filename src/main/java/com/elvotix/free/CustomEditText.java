package com.elvotix.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that takes focus on touch without reporting itself as a text editor, so no soft
 * keyboard opens.
 */
public class CustomEditText extends EditText {

	boolean mIsTextEditor = true;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return mIsTextEditor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Take focus without reporting as a text editor, so no soft keyboard opens
		mIsTextEditor = false;
		requestFocus();
		mIsTextEditor = true;

		return true;
	}
}
