/*
 * Edits the key banner entries kept in myconfig.knap_a. Each entry is shown with a check state
 * taken from a leading "x": a tap toggles it through change_knap_a, a drag reorders knap_a, and
 * reset restores the entries with reset_knaps_a, each followed by save_registry. Every change
 * rebuilds the DataModel list and a new CustomAdapter. Back returns to Settingsfragment.
 */
package dk.jalvilio.tn5250i;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class keybannerfragment extends Fragment {
	private TouchInterceptor mList;
	private View rootView;
	ListView l2;
	private static final boolean DEBUG = false;
	private String[] knaplist = null; //the list is saved in myconfig.knap_a
	private CustomAdapter adapter2;
	ArrayList<DataModel> dataModels;

	/**
	 * Moves the entry at from to position to with the same shift as the host list, then rebuilds
	 * the list while keeping the scroll position.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {
			if (from == to) {
				return;
			}

			int direction = -1;
			int i;
			if (from < to) {
				direction = 1;
			}

			// do the reorder
			if (from >= to) {
				direction = -1;
			}
			String tmpstr = myconfig.knap_a[from];

			for (i = from; i != to; i += direction) {
				myconfig.knap_a[i] = myconfig.knap_a[i + direction];
			}
			myconfig.knap_a[to] = tmpstr;

			// Read before the adapter is replaced, which would otherwise move the list back to the
			// top.
			int pos = l2.getFirstVisiblePosition();

			myconfig.save_registry(getActivity());

			load_list_again();
			l2.setSelection(pos);

		}
	};

	void load_list_again() {
//load strings
		knaplist = myconfig.get_knap_a_list();

		dataModels = new ArrayList<>();

		// A leading "x" means checked and is removed for display, so "xF3" shows as "F3", checked.
		for (int i = 0; i < knaplist.length; i++) {
			if (knaplist[i].startsWith("x"))
				dataModels.add(new DataModel(knaplist[i].substring(1), true));
			else
				dataModels.add(new DataModel(knaplist[i], false));
		}

		adapter2 = new CustomAdapter(dataModels, getActivity());

		l2.setAdapter(adapter2);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.keybanner_menu, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		knaplist = myconfig.get_knap_a_list();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.iplist_fragment, container, false);

//load strings
		dataModels = new ArrayList<>();
		for (int i = 0; i < knaplist.length; i++) {
			// Null entries are skipped here, so a row index counts only the non-null entries.
			if(knaplist[i]!=null) {
				if (knaplist[i].startsWith("x"))
					dataModels.add(new DataModel(knaplist[i].substring(1), true));
				else
					dataModels.add(new DataModel(knaplist[i], false));
			}
		}

//adpter made
		adapter2 = new CustomAdapter(dataModels, getActivity());

		l2 = ((ListView) rootView.findViewById(R.id.ListView1));

//link adapter to listview
		l2.setAdapter(adapter2);

		l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The row position is the index into dataModels and is passed as is to
				// change_knap_a.
				DataModel dataModel = (DataModel) dataModels.get(position);
				dataModel.checked = !dataModel.checked;
				adapter2.notifyDataSetChanged();
				myconfig.change_knap_a(position, dataModel.checked);
				myconfig.save_registry(getActivity());
			}
		});

		// The cast needs the shared iplist_fragment layout's ListView1 to be a TouchInterceptor.
		mList = (TouchInterceptor) l2;
		mList.setDropListener(mDropListener);
		registerForContextMenu(mList);

		// The list must hold focus so its key listener receives the Back key.
		l2.setFocusableInTouchMode(true);
		l2.requestFocus();

		l2.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Back swaps in a new Settingsfragment in connect_detail_container and
					// consumes the event, so default Back handling does not also run.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						FragmentManager fm =getFragmentManager();
						Settingsfragment fragment = new Settingsfragment();
						fm.beginTransaction()
								.replace(R.id.connect_detail_container, fragment)
								.commit();
						return true;
					}
				}
				return false;
			}
		});
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.help_item:
				do_help();
				return true;
			case R.id.reset_item:
				// Reset is saved and then shown by rebuilding the list.
				myconfig.reset_knaps_a();
				myconfig.save_registry(getActivity());
				load_list_again();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void do_help(){
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewAboutDialog = inflater.inflate(R.layout.helpdialog, null);
// ... add view to dialog content.
		dialog.setContentView(viewAboutDialog);
		dialog.setTitle("Help");
		dialog.setCancelable(true);

		WebView myWebView = (WebView) viewAboutDialog.findViewById(R.id.myweb);
		myWebView.loadUrl("file:///android_asset/helpbannerkeys.htm");

		dialog.show();
	}
}
