/*
 * Edits one host entry in a dialog. save_mother must set the owning list and the index before the
 * view is built, since onCreateView reads myconfig.hostary[index] at once. The fields are filled
 * from that entry; OK writes every field back into the same object, saves, reloads and tells the
 * list, while Cancel only closes.
 */
package dk.jalvilio.tn5250i;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

/**
 * Edits myconfig.hostary[index]; OK stores and saves the entry and tells the host list.
 */
public class iplistDialogFragment extends DialogFragment {
	/**
	 * Shown as the dialog title; it must be set before the view is created.
	 */
	private String title;
	private iplistfragment mother;
	private int index;

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void save_mother(iplistfragment mother, int index) {
		this.mother = mother;
		this.index = index;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(title);
		final View v = inflater.inflate(R.layout.iplist_dialog, container, false);
		// The entry object itself is edited, so OK changes it in place inside hostary.
		final myconfig.host_list h = myconfig.hostary[index];
		// the code pages that tnvt.load_ebcdic_language knows
		final String codepages[] = getResources().getStringArray(R.array.codepages);
		final Spinner codepage = (Spinner) v.findViewById(R.id.codepage);
		codepage.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codepages));
		// A code page missing from the list falls back to the first entry, since indexOf gives -1
		// and max turns it into 0.
		codepage.setSelection(Math.max(0, Arrays.asList(codepages).indexOf("" + h.codepage)));
		text(v, R.id.name).setText(h.name);
		text(v, R.id.ip).setText(h.ip);
		// The port is kept as text, both shown and stored.
		text(v, R.id.port).setText(h.port);
		text(v, R.id.devicename).setText(h.devicename);
		text(v, R.id.user).setText(h.user);
		text(v, R.id.password).setText(h.password);
		check(v, R.id.ssl).setChecked(h.use_ssl);
		check(v, R.id.size27x132).setChecked(h.size27x132);
		check(v, R.id.keepalive).setChecked(h.keepalive);
		check(v, R.id.autologin).setChecked(h.enable_auto_login);

		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				h.name = text(v, R.id.name).getText().toString();
				h.ip = text(v, R.id.ip).getText().toString();
				h.port = text(v, R.id.port).getText().toString();
				h.devicename = text(v, R.id.devicename).getText().toString();
				h.user = text(v, R.id.user).getText().toString();
				h.password = text(v, R.id.password).getText().toString();
				h.use_ssl = check(v, R.id.ssl).isChecked();
				h.size27x132 = check(v, R.id.size27x132).isChecked();
				h.keepalive = check(v, R.id.keepalive).isChecked();
				h.enable_auto_login = check(v, R.id.autologin).isChecked();
				// Spinner entries must be plain numbers, or Integer.parseInt throws here.
				h.codepage = Integer.parseInt((String) codepage.getSelectedItem());
				// Saved before the reload, so load_registry reads back the edited list.
				myconfig.save_registry(getActivity());
				// the stored list is packed: an entry whose address was emptied is gone
				myconfig.load_registry(getActivity(), false);
				// mother must have been set by save_mother; the list is told only after the
				// reload.
				mother.onFinishInputDialog();
				dismiss();
			}
		});
		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				dismiss();
			}
		});
		return v;
	}

	private EditText text(View v, int id) {
		return (EditText) v.findViewById(id);
	}

	private CheckBox check(View v, int id) {
		return (CheckBox) v.findViewById(id);
	}
}
