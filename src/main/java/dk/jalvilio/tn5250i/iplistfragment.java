/*
 * Lists the saved host sessions from myconfig.hostary and acts on them in one of two modes chosen
 * by myconfig.configure_flag. In configure mode a tap opens the edit dialog, a drag reorders
 * hosts, and the options menu can add, delete all, sort, export by mail or show help. Otherwise a
 * tap starts a session, and a single configured entry connects at once. Each change follows the
 * same steps: change hostary, persist with save_registry, reload display strings with
 * load_iplist_advanced, and set a new adapter on ListView1.
 */
package dk.jalvilio.tn5250i;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.jalvilio.tn5250i.dummy.DummyContent;

public class iplistfragment extends Fragment {
	/**
	 * The dummy content this fragment is presenting.
	 */
	private DummyContent.DummyItem mItem;

	private TouchInterceptor mList;
	private View rootView;
	ListView l2;
	static boolean first_time = true;
	private static final boolean DEBUG = false;
	int bingo_antal = 0;
	/**
	 * Display strings for the list, rebuilt from myconfig after every change; onCreateView uses
	 * its length to decide whether to auto-connect.
	 */
	String iplist[] = null;
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Moves the host at from to position to and shifts the hosts between them one step back toward
	 * from. Example from=1, to=3: slot 1 takes slot 2, slot 2 takes slot 3, and slot 3 gets the
	 * old slot 1.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {
			if (from == to) {
				return;
			}

			iplistarray ad2;
			int direction = -1;
			int i;
			if (from < to) {
				direction = 1;
			}

			// do the reorder
			if (from >= to) {
				direction = -1;
			}
			// The moved host must be held aside first, because the first pass of the shift loop
			// overwrites slot from.
			myconfig.tmphostary = myconfig.hostary[from];
			for (i = from; i != to; i += direction) {
				myconfig.hostary[i] = myconfig.hostary[i + direction];
			}
			myconfig.hostary[to] = myconfig.tmphostary;

			// The new order is saved before reloading, so the list is rebuilt from the stored
			// state.
			myconfig.save_registry(getActivity());
			iplist = myconfig.load_iplist_advanced();
			ad2 = new iplistarray(getActivity(), iplist);
			l2 = ((ListView) rootView.findViewById(R.id.ListView1));
			l2.setAdapter(ad2);

		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public iplistfragment() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Must agree with setHasOptionsMenu in onCreate; outside configure mode no menu is added.
		if (myconfig.configure_flag == true)
			menuInflater.inflate(R.menu.iplist_menu, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myconfig.configure_flag)
			this.setHasOptionsMenu(true);
		else
			this.setHasOptionsMenu(false);

		myconfig.fragment = this;
		// Loaded here, before onCreateView, which reads iplist.length to choose the adapter and
		// the auto-connect.
		iplist = myconfig.load_iplist_advanced();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.iplist_fragment, container, false);
		iplistarray ad2;
        // With exactly one entry outside configure mode, a tablet whose entry is already
        // configured shows an empty list, because the check further down connects to that entry
        // straight away. In every other case the entries are shown as they are.
        if (iplist.length == 1 && myconfig.configure_flag==false ) {
	if (myconfig.is_tablet==true && !myconfig.hostary[0].ip.startsWith("New..."))
		{
	            String tmp[] = {};
	            ad2 = new iplistarray(getActivity(), tmp);
		} else
            ad2 = new iplistarray(getActivity(), iplist);// if we have only
                                                            // one entry, and
                                                            // this not new, then
                                                            // connect to that
                                                            // right a way
		} else
			ad2 = new iplistarray(getActivity(), iplist);

		l2 = ((ListView) rootView.findViewById(R.id.ListView1));
		l2.setAdapter(ad2);

		// The same tap either edits the entry or connects to it, chosen again on each tap from the
		// current configure_flag.
		l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (myconfig.configure_flag == true)
					showconfigDialog(position);
				else {
					make_connection(position);
				}
			}
		});

		// The cast needs ListView1 to be a TouchInterceptor; dragging and the context menu are
		// wired up only in configure mode.
		if (myconfig.configure_flag == true) {
			mList = (TouchInterceptor) l2;
			mList.setDropListener(mDropListener);
			registerForContextMenu(mList);
		}
		// Auto-connect starts the session from inside onCreateView, when the only entry has a real
		// address.
		if (myconfig.configure_flag == false && iplist.length == 1 && !myconfig.hostary[0].ip.startsWith("New...")) {
			make_connection(0);
		}
		return rootView;
	}

	public void do_a_toast(String str) {
		Context context = getActivity();
		CharSequence text = str;
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.add_item:
			do_add();
			return true;
		case R.id.deleteall_item:
			do_deleteall();
			return true;
		case R.id.sort_item:
			do_sort();
			return true;
		case R.id.export_item:
			do_export();
			return true;
		case R.id.help_item:
			do_help();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void do_export() {
		String str, encoded;
		// Only slot 0 is exported; an unset address or the "New.." placeholder stops the export
		// with a message.
		if (myconfig.hostary[0].ip == null || myconfig.hostary[0].ip.startsWith("New..")==true) {
			show_message("Please, first configure the tn5250 session, before using the export option");
			return;
		}
		// name, devicename and user are encoded one by one because they may hold free text; the
		// other values are appended raw, with booleans written as 1 or 0 by return_boolean.
		str = "http://tn5250.example/config?ip=" + myconfig.hostary[0].ip;

		if (myconfig.hostary[0].name != null)
			str = str + "&name=" + Uri.encode(myconfig.hostary[0].name);
		if (myconfig.hostary[0].port != null)
			str = str + "&port=" + myconfig.hostary[0].port;
		if (myconfig.hostary[0].devicename != null)
			str = str + "&devicename=" + Uri.encode(myconfig.hostary[0].devicename);

		if (myconfig.param_licensename != null)
			str = str + "&licensename=" + myconfig.param_licensename;
		if (myconfig.param_licensekey != null)
			str = str + "&licensekey=" + myconfig.param_licensekey;
		if (myconfig.hostary[0].user != null)
			str = str + "&user=" + Uri.encode(myconfig.hostary[0].user);
		// password is never exported
		str = str + "&password=";

		str = str + "&autologin=" + return_boolean(myconfig.hostary[0].enable_auto_login);
		str = str + "&ssl=" + return_boolean(myconfig.hostary[0].use_ssl);
		str = str + "&27x132=" + return_boolean(myconfig.hostary[0].size27x132);
		str = str + "&keepalive=" + return_boolean(myconfig.hostary[0].keepalive);
		str = str + "&codepage=" + myconfig.hostary[0].codepage;
		str = str + "&scrollspeed=" + myconfig.param_scroll_speed;
		str = str + "&confirmexit=" + return_boolean(myconfig.param_confirmexit);
		str = str + "&soundup=" + myconfig.param_sound_up;
		str = str + "&sounddown=" + myconfig.param_sound_down;
		str = str + "&zxing=" + return_boolean(myconfig.param_zxing);
		str = str + "&socketmobile=" + return_boolean(myconfig.param_socketmobile);
		str = str + "&keybannerspeed=" + myconfig.param_banner_speed;
		str = str + "&keybanner2=" + return_boolean(myconfig.param_key2);

		str = str + "&colorbg=" + myconfig.param_color_bg;
		str = str + "&colorborder=" + myconfig.param_color_border;
		str = str + "&colorblue=" + myconfig.param_color_blue;
		str = str + "&colorred=" + myconfig.param_color_red;
		str = str + "&colorpink=" + myconfig.param_color_pink;
		str = str + "&colorwhite=" + myconfig.param_color_white;
		str = str + "&colorgreen=" + myconfig.param_color_green;
		str = str + "&coloryellow=" + myconfig.param_color_yellow;
		str = str + "&colorturq=" + myconfig.param_color_turq;
		str = str + "&colorcursor=" + myconfig.param_color_cursor;
		str = str + "&colorselect=" + myconfig.param_color_select;
		str = str + "&colorbutton=" + myconfig.param_color_button;

		str = str + "&fontsize=" + myconfig.param_fixed_font_size;
		str = str + "&lockscreen=" + return_boolean(myconfig.lockscreen);
		str = str + "&bellerror=" + return_boolean(myconfig.param_xerror);
		str = str + "&fieldexit=" + return_boolean(myconfig.param_fieldexit);
		str = str + "&wifilock=" + return_boolean(myconfig.param_wifilock);
		str = str + "&screenon=" + return_boolean(myconfig.param_screenon);
		str = str + "&barcodeenter=" + return_boolean(myconfig.param_barcode_enter);
		str = str + "&barcodetab=" + return_boolean(myconfig.param_barcode_tab);
		str = str + "&fixedfont=" + return_boolean(myconfig.param_fixedfont);
		str = str + "&hotspot=" + return_boolean(myconfig.param_hotspot);

		str = str + "&portraitkeys=" + return_boolean(myconfig.param_portrait_keys);
		str = str + "&fullheight=" + return_boolean(myconfig.param_pzoom);
		str = str + "&fullwidth=" + return_boolean(myconfig.param_hzoom);
		str = str + "&ignorexhelp=" + return_boolean(myconfig.param_ignorexhelp);
		str = str + "&bgrun=" + return_boolean(myconfig.param_backgroundrun);
		str = str + "&fieldseparator=" + return_boolean(myconfig.param_field_separator);
		// Every used key slot and menu entry is exported with its array index in the parameter
		// name, e.g. knap_a_0, knap_a_1; the empty end slots are left out.
		for (int i = 0; i < myconfig.knap_a.length; i++)
			if (myconfig.knap_a[i] != null)
				str = str + "&knap_a_" + i + "=" + myconfig.knap_a[i];
		for (int i = 0; i < myconfig.knap_b.length; i++)
			if (myconfig.knap_b[i] != null)
				str = str + "&knap_b_" + i + "=" + myconfig.knap_b[i];
		for (int i = 0; i < myconfig.menu_a.length; i++)
			if (myconfig.menu_a[i] != null)
				str = str + "&menu_" + i + "=" + myconfig.menu_a[i];

		// The whole string is encoded again, but the listed characters stay literal, so the
		// separators & and = and the % escapes added earlier keep their meaning.
		encoded = Uri.encode(str, "@#&=*-_.,:!?()/~'%");
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// A mail type with an empty recipient list lets the user pick the mail app and the address
		// in the chooser; if no app can handle it, only a toast is shown.
		emailIntent.setType("message/rfc822");

		String aEmailList[] = { "" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Acme TN5250 for Android configuration");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, encoded);

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(),
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	void do_help() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewAboutDialog = inflater.inflate(R.layout.helpdialog, null);
		// ... add view to dialog content.
		dialog.setContentView(viewAboutDialog);
		dialog.setTitle("Help");
		dialog.setCancelable(true);

		WebView myWebView = (WebView) viewAboutDialog.findViewById(R.id.myweb);
		myWebView.loadUrl("file:///android_asset/helpconfig.htm");

		dialog.show();
	}

	private void do_deleteall() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Warning")
				.setMessage("Do you really want to delete all elements in the list ?")
				.setNeutralButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								iplistarray ad2;
								// After clearing, the empty state is saved and reloaded so the
								// list shows what load_iplist_advanced now returns.
								myconfig.delete_all();
								myconfig.save_registry(getActivity());
								iplist = myconfig.load_iplist_advanced();
								ad2 = new iplistarray(getActivity(), iplist);
								l2 = ((ListView) rootView
										.findViewById(R.id.ListView1));
								l2.setAdapter(ad2);
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * Sorts hosts in place by address. It assumes the non-empty entries fill slots 0 to antal-1,
	 * since only that range is sorted.
	 */
	private void do_sort() {
		int antal, i;
		myconfig.host_list tmp;
		String tmpstr1;
		iplistarray ad2;
		boolean flag;
		antal = 0;
		// Counts hosts with a non-empty address among all MAX_HOSTS slots.
		for (i = 0; i < myconfig.MAX_HOSTS; i++) {
			tmpstr1 = myconfig.hostary[i].ip;
			if (tmpstr1 != null && tmpstr1.length() > 0)
				antal++;
		}
		if (antal <= 1)
			return; // nothing to sort

		flag = true;
		while (flag == true) {
			flag = false;

			// sort
			for (i = 0; flag == false && i < antal - 1; i++) {
				// When both entries are dotted numbers they are compared as such.
				// Otherwise they are compared as plain strings.
				if (myconfig.hostary[i].ip.matches("\\d{1,9}(\\.\\d{1,9})*")
						&& myconfig.hostary[i + 1].ip.matches("\\d{1,9}(\\.\\d{1,9})*")) {
					String ip_addr = myconfig.hostary[i].ip;
					String[] parts = ip_addr.split("\\.");
					long ipAddress;
					ipAddress = 0;
					for (int j2 = 0; j2 < parts.length; j2++) {
						ipAddress += Integer.parseInt(parts[j2]) % 256
								* Math.pow(256, 3 - j2);
					}
					String ip_addr2 = myconfig.hostary[i + 1].ip;
					String[] parts2 = ip_addr2.split("\\.");
					long ipAddress2;
					ipAddress2 = 0;
					for (int j2 = 0; j2 < parts2.length; j2++) {
						ipAddress2 += Integer.parseInt(parts2[j2]) % 256
								* Math.pow(256, 3 - j2);
					}
					if (ipAddress > ipAddress2) {
						tmp = myconfig.hostary[i + 1];
						myconfig.hostary[i + 1] = myconfig.hostary[i];
						myconfig.hostary[i] = tmp;
						flag = true;
					}

				} else {
					// Entries that are not both dotted numbers, such as host names, are ordered
					// with String.compareTo.
					if (myconfig.hostary[i].ip
							.compareTo(myconfig.hostary[i + 1].ip) > 0) {
						tmp = myconfig.hostary[i + 1];
						myconfig.hostary[i + 1] = myconfig.hostary[i];
						myconfig.hostary[i] = tmp;
						flag = true;
					}
				}
			} // for

		} // while

		myconfig.save_registry(getActivity());
		iplist = myconfig.load_iplist_advanced();
		ad2 = new iplistarray(getActivity(), iplist);
		l2 = ((ListView) rootView.findViewById(R.id.ListView1));
		l2.setAdapter(ad2);
	}

	/**
	 * The count of filled slots is used as the index of the new slot, so this too assumes the
	 * filled slots are contiguous from 0.
	 */
	private void do_add() {
		int index;
		index = 0;
		for (int i = 0; i < myconfig.MAX_HOSTS; i++) {
			if (myconfig.hostary[i].ip != null && myconfig.hostary[i].ip.length() > 0)
				index++;
		}
		// When every slot is in use the dialog is not opened.
		if (index >= myconfig.MAX_HOSTS) {
			show_messagebox("No space for more devices");
		} else {
			showconfigDialog(index);
		}
	}

	private void show_message(String str) {

		new AlertDialog.Builder(getActivity())
				.setTitle("Information")
				.setMessage(str)
				.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	private void make_connection(int session) {
		// The chosen index is stored and persisted before the address is checked, so it is saved
		// even when no session starts.
		myconfig.param_my_session = session;
		myconfig.save_registry(getActivity());
		// An empty address or the "New..." placeholder shows a message instead of starting
		// MySessionActivity.
		if (myconfig.hostary[myconfig.param_my_session].ip.length() > 0
		&& myconfig.hostary[myconfig.param_my_session].ip.startsWith("New...")==false) {
			do_a_toast("Connecting...");
			Intent startActIntent = new Intent(getActivity(),
					MySessionActivity.class);
			startActivityForResult(startActIntent, 0);

		} else {
			show_message("An IP address has not been defined for this configuration. Use menu - configure.");
		}
	}

	private void showconfigDialog(int index) {
		FragmentManager fm = getFragmentManager();
		iplistDialogFragment editNameDialog = new iplistDialogFragment();
		editNameDialog.setCancelable(true);
		editNameDialog.setDialogTitle("Configure");
		editNameDialog.show(fm, "input dialog");
		// Gives the dialog this fragment and the slot index after show; the dialog then reports
		// back through onFinishInputDialog.
		editNameDialog.save_mother(this, index);
	}

	// This is the callback from editNameDialog
	// (iplistDialogFragment.java)
	public void onFinishInputDialog() {
		iplistarray ad2;
		// Rebuilds the list from stored data after the dialog has changed a host.
		iplist = myconfig.load_iplist_advanced();
		ad2 = new iplistarray(getActivity(), iplist);
		l2 = ((ListView) rootView.findViewById(R.id.ListView1));
		l2.setAdapter(ad2);
	}

	void show_messagebox(String txt) {
		new AlertDialog.Builder(getActivity())
				.setTitle("Information")
				.setMessage(txt)
				.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Boolean form used in the export query: "1" for true, "0" for false.
	 */
	String return_boolean(boolean b) {
		if (b == true)
			return "1";
		else
			return "0";
	}

}
