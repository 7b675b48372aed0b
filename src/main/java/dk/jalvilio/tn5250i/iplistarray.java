/*
 * Fills two-line list rows from an array of host addresses. The superclass puts each address into
 * text2, and getView then sets text1 to the matching host's name.
 */
package dk.jalvilio.tn5250i;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each host of the list as its name and address.
 */
public class iplistarray extends ArrayAdapter<String> {

	public iplistarray(Context context, String[] iplist) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text2, iplist);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row's name comes from myconfig.hostary[position], so iplist must be in the same
		// order as hostary, or names and addresses get mismatched.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(android.R.id.text1)).setText(myconfig.hostary[position].name);
		return row;
	}
}
