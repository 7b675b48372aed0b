/*
 * Keeps a fixed, static list of menu items, each an id and a label; toString returns the label,
 * which is what an ArrayAdapter shows.
 */
package dk.jalvilio.tn5250i.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the main list, with the ids that MainActivity.onItemSelected switches on.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	static {
		// The ids skip 4 to 6, so they are not list positions; code must pick an item by its id,
		// not by its index.
		ITEMS.add(new DummyItem("1", "Connect"));
		ITEMS.add(new DummyItem("2", "Configure"));
		ITEMS.add(new DummyItem("3", "Settings"));
		ITEMS.add(new DummyItem("7", "Status"));
		ITEMS.add(new DummyItem("8", "Help"));
		ITEMS.add(new DummyItem("9", "About"));
		ITEMS.add(new DummyItem("10", "Lock/Unlock"));
	}

	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
