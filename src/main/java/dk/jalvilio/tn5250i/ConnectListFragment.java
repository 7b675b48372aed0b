/*
 * Shows the DummyContent items as a list, each row showing an item's label, and hands a tapped
 * row's id to the hosting activity. The activity must implement Callbacks, because onAttach casts
 * it and each click calls it. setActivateOnItemClick uses getListView, so it works only once the
 * fragment's view exists.
 */
package dk.jalvilio.tn5250i;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.jalvilio.tn5250i.dummy.DummyContent;

/**
 * The main list; a selection goes to the activity's Callbacks with the item's id.
 */
public class ConnectListFragment extends ListFragment {

	public interface Callbacks {
		void onItemSelected(String id);
	}

	private Callbacks mCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, DummyContent.ITEMS));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity without Callbacks fails here with a ClassCastException when attached,
		// not later at a click.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position indexes DummyContent.ITEMS directly, which matches the row because the
		// adapter shows that same list in the same order.
		mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	/**
	 * With true the chosen row stays marked.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
