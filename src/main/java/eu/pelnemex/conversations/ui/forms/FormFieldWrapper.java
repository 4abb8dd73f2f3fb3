package eu.pelnemex.conversations.ui.forms;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import eu.pelnemex.conversations.xmpp.forms.Field;

import java.util.List;

/**
 * Base of the views that show one data-form field. The constructor only inflates the layout; it
 * does not call setValues, since subclass fields are set after super returns.
 */
public abstract class FormFieldWrapper {

    protected final Context context;
    protected final Field field;
    protected final View view;

    protected FormFieldWrapper(Context context, Field field) {
        this.context = context;
        this.field = field;
        this.view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
    }

    /**
     * A required field gets a red " *" after its label.
     */
    protected CharSequence createSpannableLabelString(String label, boolean required) {
        String text = label == null ? "" : label;
        if (!required) {
            return text;
        }
        SpannableString span = new SpannableString(text + " *");
        span.setSpan(new ForegroundColorSpan(Color.RED), text.length(), span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Hook called after the user changes a value; nothing listens for it here.
     */
    protected void invokeOnFormFieldValuesEdited() {
    }

    /**
     * True when the shown values differ from the field's initial values.
     */
    public boolean edited() {
        return !field.getValues().equals(getValues());
    }

    protected abstract void setLabel(String label, boolean required);

    public abstract List<String> getValues();

    protected abstract void setValues(List<String> values);

    public abstract boolean validates();

    protected abstract int getLayoutResource();

    abstract void setReadOnly(boolean readOnly);
}
