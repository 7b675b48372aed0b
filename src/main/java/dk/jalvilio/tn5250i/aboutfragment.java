/*
 * Builds one padded TextView whose text is the app's label and version, then a lite or licensee
 * line, then the evaluation text from myconfig.
 */
package dk.jalvilio.tn5250i;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the app's name and version and its licence state.
 */
public class aboutfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PackageManager pm = getActivity().getPackageManager();
		String str = getActivity().getApplicationInfo().loadLabel(pm).toString();
		try {
			str = str + " " + pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		// The lite flag wins; the licensee name is shown only when it is off.
		if (myconfig.is_lite2)
			str = str + "\nLite version";
		else
			str = str + "\nLicensed to " + myconfig.param_licensename;
		str = str + "\n" + myconfig.get_eval_days();
		TextView t = new TextView(getActivity());
		t.setPadding(20, 20, 20, 20);
		t.setText(str);
		return t;
	}
}
