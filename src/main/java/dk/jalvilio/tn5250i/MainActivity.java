/*
 * Runs the app's main screen: a list of actions that shows the chosen screen beside the list when
 * the layout has a detail container, and otherwise opens it in a separate activity. onCreate sets
 * up the barcode Capture library, loads the shared configuration held in myconfig, and asks before
 * importing settings when the activity was started with a VIEW intent. do_import copies URI query
 * parameters into myconfig, saves them and reports the result with show_message. onItemSelected
 * switches the detail container between support fragments and the framework Settings fragment, and
 * checks the lock state first for the configure and settings entries.
 */
package dk.jalvilio.tn5250i;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.socketmobile.capture.android.Capture;

/**
 *   A list-only interface
 */
public class MainActivity extends FragmentActivity implements ConnectListFragment.Callbacks {

	private static final boolean DEBUG = false;
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 * 
	 */
	private boolean mTwoPane;


	/**
	 * Builds a cancelable dialog from the helpdialog layout and shows the bundled quick help page
	 * in its WebView.
	 */
	void do_help() {
		final Dialog dialog = new Dialog(this);
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflate the layout for the help dialog
		View layout= inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);

		dialog.setTitle("Help");
		dialog.setCancelable(true);
		// The WebView is looked up in the inflated layout rather than the activity, because it
		// belongs to the dialog's own view tree.
		WebView w=(WebView) layout.findViewById(R.id.myweb);
		w.loadUrl("file:///android_asset/helpquick.htm");
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        final Context ctx = getApplicationContext();
        // The application context is passed so the Capture client is not tied to this activity's
        // lifetime; logging is turned off.
        Capture.builder(ctx)
        .enableLogging(false)
        .build();
        // is_tablet is set before the registry is loaded, so load_registry already sees it.
        myconfig.is_tablet=true;
        
		myconfig.load_registry(getBaseContext(), true);

		    // Only on a store build that starts in lite mode: a successful license check lifts the
		    // lite flag for this run.
		    if (myconfig.is_google_store && myconfig.is_lite2) {
		    	if (myconfig.check_license()) {
		    		myconfig.is_lite2=false;
		    	}
		    }

		    setTitle("Mocha TN5250");

		    // The detail container exists only in the wide layout, so its presence alone decides
		    // two-pane mode for the activity's lifetime.
		    if (findViewById(R.id.connect_detail_container) != null) {
		    	// If this view is present, then the
		    	// activity should be in two-pane mode.
		    	mTwoPane = true;

		    	// In two-pane mode, list items should be given the
		    	// 'activated' state when touched.
		    	((ConnectListFragment) getSupportFragmentManager().findFragmentById(
		    			R.id.connect_list))
		    	.setActivateOnItemClick(true);
		    }
		    
		    final String action = getIntent().getAction();
		    // A VIEW intent carries a configuration URI; nothing is imported until the user
		    // confirms, and "No" leaves all settings untouched.
		    if (Intent.ACTION_VIEW.equals(action)) {
				new AlertDialog.Builder(this)
					   .setTitle("Warning")
					   .setMessage("Do you want to import a configuration, and overwrite any existing data")
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									// Integer.valueOf in do_import throws NumberFormatException
									// for codepage, colour or font size values that are not
									// integers. Fields assigned before that point are already
									// changed in memory, which is why the catch block loads the
									// stored configuration again.
									do_import();
								} catch (NumberFormatException ex) {
									// a value that is no number: the stored configuration is read back
									myconfig.load_registry(getBaseContext(), true);
									show_message("The configuration could not be loaded");
								}
							}
						})
					    .setNegativeButton("No", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface arg0, int arg1) {

							}
						})
						   .show();
		    }
	}
	
	/**
	 * Returns true only when the text starts with "1": "1" and "10" give true, while "0", "true"
	 * and "yes" give false. Callers never pass null or an empty string.
	 */
	boolean make_boolean(String st) {
		boolean res;
		if (st.startsWith("1")) res=true; else res=false;
		return res;
	}
	
	/**
	 * Reads the intent's data URI and overwrites only those settings whose query parameter is
	 * present and non-empty, so absent keys keep their current values. Host values go only into
	 * host slot 0. Numeric keys are parsed as integers, and flag keys go through make_boolean. The
	 * whole set is saved at the end.
	 */
	void do_import() {
		
		Uri data= getIntent().getData();
		
		String tmp_val;
		
		tmp_val = data.getQueryParameter("ip");
		// Each line below follows the same rule: a missing parameter (null) or an empty one, as in
		// "ip=", leaves the field unchanged.
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].ip=tmp_val;
		
		tmp_val = data.getQueryParameter("name");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].name=tmp_val;
		
		tmp_val = data.getQueryParameter("port");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].port=tmp_val;

		tmp_val = data.getQueryParameter("devicename");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].devicename=tmp_val;

		
		tmp_val = data.getQueryParameter("licensename");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_licensename = tmp_val;

		tmp_val = data.getQueryParameter("licensekey");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_licensekey = tmp_val;

		tmp_val = data.getQueryParameter("user");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].user=tmp_val;

		// The password is always cleared on import, whether or not the URI carries one, so the
		// imported host never keeps the previous password.
		myconfig.hostary[0].password="";
		
		tmp_val = data.getQueryParameter("autologin");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].enable_auto_login=make_boolean(tmp_val);

		tmp_val = data.getQueryParameter("ssl");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].use_ssl=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("27x132");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].size27x132=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("keepalive");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].keepalive=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("codepage");
		// A non-numeric value such as "codepage=abc" throws here and skips every assignment after
		// it, as well as the save.
		if (tmp_val!=null && tmp_val.length()>0) myconfig.hostary[0].codepage= Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("scrollspeed");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_scroll_speed= tmp_val;
		
		tmp_val = data.getQueryParameter("confirmexit");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_confirmexit = make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("soundup");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_sound_up=tmp_val;
		
		tmp_val = data.getQueryParameter("sounddown");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_sound_down=tmp_val;
		
		tmp_val = data.getQueryParameter("zxing");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_zxing = make_boolean(tmp_val);

        tmp_val = data.getQueryParameter("socketmobile");
        if (tmp_val!=null && tmp_val.length()>0) myconfig.param_socketmobile = make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("keybannerspeed");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_banner_speed=tmp_val;
		
		tmp_val = data.getQueryParameter("keybanner2");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_key2 = make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("colorbg");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_bg =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorborder");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_border =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorblue");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_blue =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorred");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_red =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorpink");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_pink =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorwhite");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_white =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorgreen");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_green =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("coloryellow");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_yellow =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorturq");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_turq =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorcursor");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_cursor =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorselect");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_select =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("colorbutton");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_color_button =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("fontsize");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_fixed_font_size =  Integer.valueOf(tmp_val);
		
		tmp_val = data.getQueryParameter("lockscreen");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.lockscreen=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("bellerror");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_xerror=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("fieldexit");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_fieldexit=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("wifilock");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_wifilock=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("screenon");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_screenon=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("barcodeenter");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_barcode_enter=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("barcodetab");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_barcode_tab=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("fixedfont");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_fixedfont=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("hotspot");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_hotspot=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("portraitkeys");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_portrait_keys=make_boolean(tmp_val);
				
		tmp_val = data.getQueryParameter("fullheight");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_pzoom=make_boolean(tmp_val);
				
		tmp_val = data.getQueryParameter("fullwidth");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_hzoom=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("ignorexhelp");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_ignorexhelp=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("bgrun");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_backgroundrun=make_boolean(tmp_val);
		
		tmp_val = data.getQueryParameter("fieldseparator");
		if (tmp_val!=null && tmp_val.length()>0) myconfig.param_field_separator=make_boolean(tmp_val);
		

		
		// Button and menu slots are indexed from 0 to the array length minus 1, so with a length
		// of 3 the keys knap_a_0 to knap_a_2 are read. Keys beyond the array length are ignored.
		for (int t=0;t<myconfig.knap_a.length;t++) {
			tmp_val = data.getQueryParameter("knap_a_" + t);
			if (tmp_val!=null && tmp_val.length()>0) myconfig.knap_a[t]=tmp_val;
		}
		
		for (int t=0;t<myconfig.knap_b.length;t++) {
			tmp_val = data.getQueryParameter("knap_b_" + t);
			if (tmp_val!=null && tmp_val.length()>0) myconfig.knap_b[t]=tmp_val;
		}
		
		for (int t=0;t<myconfig.menu_a.length;t++) {
			tmp_val = data.getQueryParameter("menu_" + t);
			if (tmp_val!=null && tmp_val.length()>0) myconfig.menu_a[t]=tmp_val;
		}
		
		// Saving comes after every parameter has been applied, so a parse failure earlier in the
		// method leaves the stored configuration untouched.
		myconfig.save_registry(this);
		
		show_message("Configuration has been loaded");
	}
	
	/**
	 * Shows a dialog with an Ok button that only closes it.
	 */
	void show_message(String message) {

		new AlertDialog.Builder(this)
			.setTitle("Information")
			.setMessage(message)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

				}
			})
			.show();
	}
	
    /**
     * Callback method from {@link ConnectListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {

    	// In two-pane mode, most entries set myconfig.fragment or myconfig.nativeFragment, and the
    	// code after the switch places it in the detail container. Help, lock/unlock, blocked
    	// entries and unknown ids return early and leave the pane as it is.
    	if (mTwoPane) {
    		// Settings is shown as a framework fragment, the other items as support fragments.
    		boolean use_native=false;
		      
    		// The list fragment passes ids as decimal text, so "3" selects the settings case.
    		switch (Integer.parseInt(id)) {
    		case 1: //connect
		        	  // Only a non-store build whose license check fails is forced into lite mode
		        	  // before the host list opens.
		        	  if (!myconfig.is_google_store && !myconfig.check_license()) {
							myconfig.is_lite2=true;
        			  }
        			  // The connect and configure entries both use iplistfragment; configure_flag
        			  // is the only thing that tells it which mode to run in.
        			  myconfig.configure_flag=false;
        			  myconfig.fragment = new iplistfragment();
        		break;
        	case 2: //configure
        		// When the configuration is locked, the user is offered an unlock dialog and the
        		// current detail pane stays as it is.
        		if (myconfig.is_locked) {
        			log_message();
        			return;
        		}
        		myconfig.configure_flag=true;
        		myconfig.fragment = new iplistfragment();
        		break;
        	case 3: //settings
        		if (myconfig.is_locked) {
        			log_message();
        			return;
        		}
        		// Settings is a framework fragment, so it is placed through getFragmentManager
        		// instead of the support manager.
        		myconfig.nativeFragment = new Settingsfragment();
        		use_native=true;
	          break;
        	case 7: //status
        		myconfig.fragment = new netstatusfragment();
				break;
        	case 8: //help
        		do_help();
        		return;
        	case 9: //about
        		myconfig.fragment = new aboutfragment();
        		break;
        	case 10: //lock / unlock
        		myconfig.run_lock_unlock(this);
        		return;
        	// Ids without a case, such as 4 to 6, do nothing.
        	default:
        		return;
        	}
        	
        	// Each fragment manager only sees its own fragments. Before one kind is placed in the
        	// container, any fragment of the other kind is removed from it, so the two do not end
        	// up stacked in the same container.
        	if (use_native) {
        		myconfig.fragment = getSupportFragmentManager().findFragmentById(R.id.connect_detail_container);
        		if (myconfig.fragment!=null) {
        			FragmentManager fragmentManager = getSupportFragmentManager();
        			Log.e("dev","remove fragment");
        			fragmentManager.beginTransaction().remove(myconfig.fragment).commit();
        			myconfig.fragment=null;
        		}
        		// replace here removes only earlier framework fragments; the support one was
        		// removed just above.
        		getFragmentManager().beginTransaction().replace(R.id.connect_detail_container, myconfig.nativeFragment).commit();
        	} else {
        		myconfig.nativeFragment = getFragmentManager().findFragmentById(R.id.connect_detail_container);
        		if (myconfig.nativeFragment!=null) {
        			Log.e("dev","remove nativeFragment");
        			getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
        			myconfig.nativeFragment=null;
        		}
        		// The reference to the removed settings fragment is cleared first, so only the new
        		// support fragment stays in myconfig.
        		getSupportFragmentManager().beginTransaction().replace(R.id.connect_detail_container, myconfig.fragment).commit();
        	}

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, phoneActivity.class);
            // phoneActivity gets the same id text under "item_id" and shows the matching screen on
            // its own.
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }
    
    
    private void run_unlock() {
    	myconfig.run_unlock(this);
    }

    /**
     * Tells the user the configuration is locked; "Unlock" hands over to myconfig.run_unlock, and
     * "Ok" just closes the dialog.
     */
    private void log_message() {

    	AlertDialog.Builder aboutbox = new AlertDialog.Builder(this);
    	
    	
		aboutbox.setTitle("Information");
		aboutbox.setMessage("The configuration is locked.");
		aboutbox.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				run_unlock();
			}
		});
		aboutbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		aboutbox.show();
    }
}
