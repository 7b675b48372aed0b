/*
 * Builds a plain-text report of the active network's connection state and type, followed by each
 * interface's name and addresses. It returns the report as a padded TextView instead of an
 * inflated layout.
 */
package dk.jalvilio.tn5250i;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Shows whether the device has a network connection, of what kind, and its IP addresses.
 */
public class netstatusfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can return null when no network is active; the null check sends
		// that case to the not connected text.
		NetworkInfo info = cm.getActiveNetworkInfo();
		String str;
		if (info != null && info.isConnected())
			str = "Network: connected\nType: " + info.getTypeName() + "\n";
		else
			str = "Network: not connected\n";
		str = str + "IP addresses:\n";
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress adr : Collections.list(ni.getInetAddresses()))
					str = str + ni.getName() + " " + adr.getHostAddress() + "\n";
		} catch (Exception ex) {
			// A failure while listing interfaces ends the address list early and appends the
			// exception's message, so the view is still shown.
			str = str + ex.getMessage() + "\n";
		}
		TextView t = new TextView(getActivity());
		t.setPadding(20, 20, 20, 20);
		t.setText(str);
		return t;
	}
}
