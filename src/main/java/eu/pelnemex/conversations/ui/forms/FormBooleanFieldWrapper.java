/*
 * Binds a boolean form field to a checkbox found in the wrapper's view. Every toggle clears any
 * error shown on the box and reports an edit to listeners. Values go in and out as a one-element
 * string list of "true" or "false". validates() rejects a required box that is left unchecked.
 */
package eu.pelnemex.conversations.ui.forms;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.xmpp.forms.Field;

import java.util.ArrayList;
import java.util.List;

public class FormBooleanFieldWrapper extends FormFieldWrapper {
	protected CheckBox checkBox;

	protected FormBooleanFieldWrapper(Context context, Field field) {
		super(context, field);
		this.checkBox = (CheckBox) this.view.findViewById(R.id.field);
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Hack.class);
				}
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Clearing the error here removes an earlier "required" message as soon as the
				// user toggles the box.
				FormBooleanFieldWrapper.this.checkBox.setError(null);
				FormBooleanFieldWrapper.this.invokeOnFormFieldValuesEdited();
			}
		});
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	@Override
	protected void setLabel(String label, boolean required) {
		final CheckBox field = (CheckBox) this.view.findViewById(R.id.field);
		field.setText(createSpannableLabelString(label, required));
	}

	@Override
	public List<String> getValues() {
		List<String> list = new ArrayList<String>();
		list.add(Boolean.toString(this.checkBox.isChecked()));
		return list;
	}

	@Override
	protected void setValues(List<String> values) {
		// An empty list leaves the box unchecked; otherwise only the first entry is read.
		// parseBoolean gives true only for "true" in any case, so "1" or "yes" leave it unchecked.
		if (values.size() == 0) {
			this.checkBox.setChecked(false);
		} else {
			this.checkBox.setChecked(Boolean.parseBoolean(values.get(0)));
		}
	}

	@Override
	public boolean validates() {
		if (!this.checkBox.isChecked() && this.field.isRequired()) {
			this.checkBox.setError(this.context.getString(R.string.this_field_is_required));
			this.checkBox.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean edited() {
		// With no stored value, an unchecked box counts as unchanged, so only checking it marks
		// the field as edited.
		if (this.field.getValues().size() == 0) {
			return this.checkBox.isChecked();
		} else {
			return super.edited();
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.form_boolean;
	}

	@Override
	void setReadOnly(boolean readOnly) {
		this.checkBox.setEnabled(!readOnly);
	}
}
