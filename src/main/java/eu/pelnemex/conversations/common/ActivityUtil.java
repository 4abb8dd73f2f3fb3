/*
 * Static helpers that start an Activity by class, optionally with a data Uri or one typed extra,
 * and that show, hide or toggle the soft keyboard for an EditText through the InputMethodManager.
 */
package eu.pelnemex.conversations.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dodola.rocoo.Hack;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivityUtil {

	public ActivityUtil() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	public static void switchActivity(Context context, Class<?> dstClass){
    	Intent intent = new Intent();
    	intent.setClass(context, dstClass);
		context.startActivity(intent);
	}
	public static void switchActivity(Context context, Class<?> dstClass, Uri uri){
    	Intent intent = new Intent();
    	intent.setClass(context, dstClass);
    	intent.setData(uri);
		context.startActivity(intent);
	}
	/**
	 * A null value starts the activity with no extra at all. Otherwise the first matching branch
	 * below picks the putExtra overload, and a value matching none still starts the activity, just
	 * without the extra.
	 */
	public static void switchActivity(Context context, Class<?> dstClass, String key, Object value){
    	if (value == null){
    		switchActivity(context, dstClass);
            return;
		}
		Intent intent = new Intent();
		intent.setClass(context, dstClass);

		// Boxed primitives are matched by exact class and unboxed by the cast, so an Integer value
		// is stored as an int extra.
		if (value.getClass() == Integer.class) {
			intent.putExtra(key, (int) value);
		} else if (value instanceof CharSequence) {
			intent.putExtra(key, (CharSequence) value);
		} else if (value instanceof CharSequence[]) {
			intent.putExtra(key, (CharSequence[]) value);
		} else if (value instanceof String) {
			intent.putExtra(key, (String) value);
		} else if (value instanceof String[]) {
			intent.putExtra(key, (String[]) value);
		} else if (value.getClass() == Boolean.class) {
			intent.putExtra(key, (boolean) value);

		} else if (value.getClass() == Double.class) {
			intent.putExtra(key, (double) value);
		} else if (value.getClass() == Short.class) {
			intent.putExtra(key, (short) value);
		} else if (value.getClass() == Long.class) {
			intent.putExtra(key, (long) value);
		} else if (value.getClass() == Byte.class) {
			intent.putExtra(key, (byte) value);
		} else if (value.getClass() == Float.class) {
			intent.putExtra(key, (float) value);
		} else if (value instanceof Bundle){
			intent.putExtra(key, (Bundle) value);
		} else if (value instanceof Serializable) {
			intent.putExtra(key, (Serializable) value);
		} else if (value instanceof Parcelable) {
			intent.putExtra(key, (Parcelable) value);
		} else if (value instanceof ArrayList) {
			ArrayList list = (ArrayList) value;

			// The list overload is chosen from the first element only; an empty list or an
			// unmatched element type adds no extra.
			if (list.size() > 0) {
				Object v = list.get(0);

				if (v instanceof Integer) {
					intent.putIntegerArrayListExtra(key, list);
				} else if (v instanceof String) {
					intent.putStringArrayListExtra(key, list);
				} else if (v instanceof CharSequence) {
					intent.putCharSequenceArrayListExtra(key, list);
				} else if (v instanceof Parcelable) {
					intent.putParcelableArrayListExtra(key, list);
				}
			}
		}
		context.startActivity(intent);
	}

	/**
	 * mContext must be an Activity, since it is cast to read the focused view; with no focused
	 * view the keyboard is left alone.
	 */
	public static void hideSoftKeyboard(Context mContext) {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = ((Activity)mContext).getCurrentFocus();
		if (null != focusedView) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	public static void showSoftKeyboard(Context mContext, EditText editText) {
		if (editText == null) {
			return;
		}
		// Focus is requested first so the keyboard opens for this field.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * true makes the field focusable by touch, focuses it and shows the keyboard; false makes it
	 * unfocusable and clears its focus without an explicit call to hide the keyboard.
	 */
	public static void setEditable(Context mContext, EditText editText, boolean flag) {
		if (flag) {
			InputMethodManager inputManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
			inputManager.showSoftInput(editText, 0);
		} else {
			editText.setFocusableInTouchMode(false);
			editText.clearFocus();
		}

	}

}
