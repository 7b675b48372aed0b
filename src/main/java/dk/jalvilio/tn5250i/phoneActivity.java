package dk.jalvilio.tn5250i;

import android.os.Bundle;

/**
 * The single-pane path: shows the item that MainActivity chose in this activity's own container,
 * with MainActivity's choice of screen, and the list hidden.
 */
public class phoneActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction()
				.hide(getSupportFragmentManager().findFragmentById(R.id.connect_list)).commit();
		onItemSelected(getIntent().getStringExtra("item_id"));
	}
}
