/*
 * Holds the terminal app's settings as static fields and moves them to and from the default
 * SharedPreferences. load_registry fills the fields, the null-terminated key and menu label arrays
 * and the fixed table of host entries from stored values or defaults. save_registry writes them
 * back and commits, so edits made through the list, change and reset helpers persist only once it
 * runs. The host helpers build string lists of host IPs, get_eval_days and check_license derive
 * trial text and a license type through the shared lictype field, and the lock dialogs set or
 * clear a lock string and save at once.
 */
package dk.jalvilio.tn5250i;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;

/**
 * All members are static, so every caller shares one copy of the settings; no code here creates an
 * instance of this class.
 */
public class myconfig {
    private static final boolean DEBUG = false;
    public static final String PREFS_NAME = "MTN5250";

    public static boolean using_big_font = true;
    
    public static boolean param_ignorexhelp = true;
    public static boolean param_key2 = true;
    public static int param_my_session = 0;
    /**
     * Colour fields hold packed ARGB ints from android.graphics.Color, and these starting values
     * are also the defaults load_registry passes when a colour key is absent.
     */
    public static int param_color_bg = Color.BLACK;
    public static int param_color_border = Color.rgb(71, 71, 71);
    public static int param_color_blue = Color.BLUE;
    public static int param_color_red = Color.RED;
    public static int param_color_pink = Color.MAGENTA;
    public static int param_color_white = Color.WHITE;
    public static int param_color_green = Color.GREEN;
    public static int param_color_yellow = Color.YELLOW;
    public static int param_color_turq = Color.CYAN;
    public static int param_color_cursor = Color.rgb(192, 192, 192); // Light gray
    public static int param_color_select = Color.rgb(128, 128, 128); // Gray
    public static int param_color_button = Color.rgb(0xF8, 0xF8, 0xF8); // Near white
    
    /**
     * Whole days since the trial start; get_eval_days sets it, and when that method computes it
     * the value ends between 1 and 30.
     */
    static int days_used;
    
    public static boolean configure_flag = true;
    public static String current_ssl = "SSL";

    public static boolean negotiate_display = true;
    
    /**
     * Holds either a marker starting with ESC, meaning no trial start is recorded yet, or the
     * trial start as decimal seconds since the epoch; it is stored under the key ESC2011.
     */
    public static String param_unregister = "ESC";

    public static boolean param_super_lock = false;
    public static boolean lockscreen = false;
    /**
     * Set together with locked_string by run_lock and cleared together with it by run_unlock;
     * locked_string is the text that must be typed again to unlock.
     */
    public static boolean is_locked = false;
    public static String locked_string = "";

    public static boolean param_hzoom = false;

    public static boolean param_pzoom = true;

    public static boolean param_hotspot = true;

    public static boolean param_field_separator = false;

    public static boolean param_portrait_keys = false;
    // New menu system
    public static int husk_height = 222;

    public static boolean is_tablet_big = false;
    public static boolean is_tablet = false;

    public static host_list tmphostary;
    /**
     * One saved host connection; load_registry fills every field of each slot from keys suffixed
     * with the slot index, and save_registry writes them back in packed order.
     */
    static class host_list {
        public String name;
        public String ip;
        public String port;
        public String devicename;
        public String user;
        public String password;
        public boolean use_ssl;
        public boolean size27x132;
        public boolean keepalive;
        public boolean enable_auto_login;
        public int codepage;
    }
    public static final int MAX_HOSTS = 60;
    /**
     * Fixed table of MAX_HOSTS entries; load_registry puts a fresh host_list in every slot, and an
     * entry with an empty ip counts as unused in the list helpers and in save_registry.
     */
    public static host_list[] hostary = new host_list[MAX_HOSTS];

    /**
     * Default key labels ending in a null sentinel; the loops in load_registry stop at that null,
     * so its slot is never read from preferences and stays null in knap_a.
     */
    public static String[] default_knaps = new String[] {"xnext", "x\u2190", "x\u2191", "x\u2193",
            "x\u2192", "xins", "xdel",  "xpgup","xpgdn", "xenter", "xF1", "xF2", "xF3",
            "xF4", "xF5", "xF6", "xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13", "xF14",
            "xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xF21", "xF22", "xF23", "xF24",
            "xprev", "xf+", "xf-", "xattn", "xsysreq", "xprint", "xhelp", "xclear",
            "xerase", "xreset", "xdup", "xscan", null};
    /**
     * Working copy of default_knaps at the same length; change_knap_a adds or strips the leading x
     * of an entry, and the last slot stays null.
     */
    public static String[] knap_a;
    /**
     * The same 46 labels as default_knaps with the function keys moved first, also ending in a
     * null sentinel.
     */
    public static String[] default_knaps_b = new String[] {"xF1", "xF2", "xF3",
            "xF4", "xF5", "xF6", "xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13", "xF14",
            "xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xF21", "xF22", "xF23", "xF24",
            "xnext", "x\u2190", "x\u2191", "x\u2193",
            "x\u2192", "xins", "xdel",  "xpgup","xpgdn", "xenter", "xprev", "xf+", "xf-", "xattn",
            "xsysreq", "xprint", "xhelp", "xclear",
            "xerase", "xreset", "xdup", "xscan", null};
    public static String[] knap_b;
    /**
     * Default menu labels, null-terminated like the key lists; menu_a is built from it by
     * load_registry and reset_menus.
     */
    public static String[] default_menu = new String[] {"xABC", "xKeys", "xZoom", "xSelect",
            "xPaste", "xLock", "xNext", "xDisconnect","xBarcode scanner", "xVoice input",
            "xQuick guide", "xFull screen","xFont size", "xPrint screen",
            null};
    public static String[] menu_a;
    // end New menu system

    public static String[] key_array = new String[100];

    public static int param_font_size = 1;
    public static int param_fixed_font_size = 15;
    public static boolean param_fixedfont = false;
    public static boolean param_confirmexit = false;
    public static boolean param_xerror = false;
    public static boolean param_screenon = true;
    public static boolean param_fullscreen = true;
    public static boolean param_fieldexit = false;
    public static boolean param_wifilock = false;
    public static boolean param_backgroundrun = false;
    public static boolean param_barcode_enter = false;
    public static boolean param_barcode_tab = false;
    public static String param_track_click;
    public static String param_camera_click;
    public static String param_search_click;
    public static String param_sound_up;
    public static String param_sound_down;
    public static String param_scroll_speed;
    public static String param_banner_speed = "Normal";
    public static boolean param_zxing = false;
    public static boolean param_socketmobile = false;
    public static String param_licensename = "";
    public static String param_licensekey = "";
    public static boolean my_ctrl_flag = false;
    public static boolean print_landscape = false;
    public static android.app.Fragment nativeFragment;  
    public static Fragment fragment;
    public static Bitmap realbmp;
    public static boolean fxx_offset = true;
    public static boolean is_google_store = false;
    public static boolean is_lite2 = true;
    static int lictype = -1;
    
    /**
     * Reads every setting, using the field's current value or a literal as the default when a key
     * is missing. The key, key-B and menu arrays are rebuilt at the length of their defaults with
     * the sentinel slot left null. It must run before the list helpers or save_registry, since
     * they dereference knap_a, knap_b, menu_a and the host entries created here.
     */
    public static void load_registry(Context context, boolean force_no_full) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        knap_a = new String[default_knaps.length];
        for (int i = 0; i < knap_a.length; i++) {
            knap_a[i] = null;
        }
        // Example: default_knaps has 46 labels plus the null, so keys knap_a_0 to knap_a_45 are
        // read and knap_a[46] stays null.
        for (int i = 0; default_knaps[i] != null; i++) {
            knap_a[i] = settings.getString("knap_a_" + i, default_knaps[i]);
        }
        knap_b = new String[default_knaps_b.length];
        for (int i = 0; i < knap_b.length; i++) {
            knap_b[i] = null;
        }
        for (int i = 0; default_knaps_b[i] != null; i++) {
            knap_b[i] = settings.getString("knap_b_" + i, default_knaps_b[i]);
        }

        menu_a = new String[default_menu.length];
        for (int p = 0; p < menu_a.length; p++) {
            menu_a[p] = null;
        }
        for (int p = 0; default_menu[p] != null; p++) {
            String key_menu_a = "menu_a_" + p;
            menu_a[p] = settings.getString(key_menu_a, default_menu[p]);
        }
        // End new menu system

        for (int i = 0; i < MAX_HOSTS; i++) {
            // Each slot gets a new object, so all MAX_HOSTS entries are non-null after this loop,
            // and an unused slot has an empty ip.
            hostary[i] = new host_list();
            hostary[i].name = settings.getString("NAME" + i, "");
            hostary[i].ip = settings.getString("IP" + i, "");
            // A stored empty port is replaced by 23, so port is never empty after loading.
            hostary[i].port = settings.getString("PORT" + i, "23");
            if (hostary[i].port.length() == 0)
                hostary[i].port = "23"; // avoid an empty port

            hostary[i].enable_auto_login = settings.getBoolean("AUTO" + i, false);

            hostary[i].devicename = settings.getString("DEVICE" + i, "");
            hostary[i].user = settings.getString("USER" + i, "");
            hostary[i].password = settings.getString("PASSWORD" + i, "");
            hostary[i].use_ssl = settings.getBoolean("SSL" + i, false);
            hostary[i].size27x132 = settings.getBoolean("SIZE" + i, false);
            hostary[i].keepalive = settings.getBoolean("ALIVE" + i, false);
            // A host with no stored code page gets 37.
            hostary[i].codepage = settings.getInt("CODEPAGE" + i, 37);
        }

        param_scroll_speed = settings.getString("SCROLLSPEED", "Normal");
        param_confirmexit = settings.getBoolean("CONFIRMEXIT", true);
        // save_registry writes none of TRACKBALLFUNCTION, CAMERAFUNCTION or SEARCHFUNCTION, so
        // these values come from whatever the preferences already hold, else these defaults.
        param_track_click = settings.getString("TRACKBALLFUNCTION", "Enter");
        
        param_camera_click = settings.getString("CAMERAFUNCTION", "Next field");
        param_search_click = settings.getString("SEARCHFUNCTION", "Next field");
        param_sound_up = settings.getString("SOUNDUPFUNCTION", "Page up");
        param_sound_down = settings.getString("SOUNDDOWNFUNCTION", "Page down");

        param_zxing = settings.getBoolean("paramZXING", false);
        param_socketmobile = settings.getBoolean("paramSOCKET", false);

        param_banner_speed = settings.getString("KEYBANNERSPEED", "Normal");
        param_key2 = settings.getBoolean("KEY2", false);
        param_my_session = settings.getInt("SESSION", 0);
        // The colour defaults are the fields' current values, so the Color constants above apply
        // only while a key has never been saved.
        param_color_bg = settings.getInt("COLOR_BG", param_color_bg);
        param_color_border = settings.getInt("COLOR_BORDER", param_color_border);
        param_color_blue = settings.getInt("COLOR_BLUE", param_color_blue);
        param_color_red = settings.getInt("COLOR_RED", param_color_red);
        param_color_pink = settings.getInt("COLOR_PINK", param_color_pink);
        param_color_white = settings.getInt("COLOR_WHITE", param_color_white);
        param_color_green = settings.getInt("COLOR_GREEN", param_color_green);
        param_color_yellow = settings.getInt("COLOR_YELLOW", param_color_yellow);
        param_color_turq = settings.getInt("COLOR_TURQ", param_color_turq);
        param_color_cursor = settings.getInt("COLOR_CURSOR", param_color_cursor);
        param_color_select = settings.getInt("COLOR_SELECT", param_color_select);
        param_color_button = settings.getInt("COLOR_BUTTONNEW", param_color_button);
        param_font_size = settings.getInt("FONT", param_font_size);
        param_licensename = settings.getString("COMPANY", "");
        param_licensekey = settings.getString("COMPANYKEY", "");
        
        // The default starts with ESC, which get_eval_days reads as no trial start recorded yet.
        param_unregister = settings.getString("ESC2011", "ESC2");
        param_fieldexit = settings.getBoolean("FIELDEXIT", false);
        param_wifilock = settings.getBoolean("WIFIACTIVE", true);
        param_xerror= settings.getBoolean("XERROR", false);
        print_landscape = settings.getBoolean("PRINTLANDSCAPE", false);
        param_screenon = settings.getBoolean("SCREENON", true);        
        param_barcode_enter = settings.getBoolean("BARCODEENTER", false);
        param_barcode_tab = settings.getBoolean("BARCODETAB", false);

        param_fixed_font_size = settings.getInt("FONTSIZER", 15);
        param_fixedfont= settings.getBoolean("FIXEDFONT", false);
        
        param_super_lock = settings.getBoolean("SUPERLOCK", false);
        lockscreen = settings.getBoolean("LOCKSCREEN", false);
        is_locked = settings.getBoolean("ISLOCKED", false);
        locked_string = settings.getString("LOCKEDSTRING", "");

        param_hotspot = settings.getBoolean("HOTSPOT", true);

        // The default follows is_tablet, so is_tablet must already be set when this runs for
        // tablets to default to portrait keys.
        param_portrait_keys = settings.getBoolean("PORTRAITKEYS", is_tablet);
        if (is_tablet)
            param_pzoom = settings.getBoolean("PZOOM", true);
        else
            param_pzoom = settings.getBoolean("PZOOM", true);
        
        param_hzoom = settings.getBoolean("HZOOM", false);
        
        param_ignorexhelp = settings.getBoolean("XHELP", true);

        param_backgroundrun= settings.getBoolean("BACKGROUNDRUN", true);
        param_fullscreen = settings.getBoolean("FULL", false);

        param_field_separator = settings.getBoolean("SEPARATOR", false);
        
        negotiate_display = settings.getBoolean("NEGO_TELNET", false);
        
        // caller can force full screen off
        if (force_no_full)
            param_fullscreen = false;
    }

    /**
     * Counts host entries with a non-empty ip, then copies the ip of that many slots from the
     * front in index order. The result holds exactly the non-empty IPs when they fill the leading
     * slots, as after save_registry packs them and load_registry reads them back; e.g. IPs in
     * slots 0 and 1 give a two-element array. The host entries must exist, so load_registry runs
     * first.
     */
    public static String[] load_iplist() {
        int p;
        int work=0;
        for (p=0; p<MAX_HOSTS; p++)
            if ((hostary[p].ip != null) && (hostary[p].ip.length() > 0))
                work++; //not null

        String[] bwork = new String[work];

        for (p=0; p<bwork.length; p++)
            bwork[p] = hostary[p].ip;
        return bwork;
    }
    /**
     * Empties only name and ip; because save_registry skips entries with an empty ip, a following
     * save resets every host slot's keys to defaults, while port, user and the other fields stay
     * in memory.
     */
    public static void delete_all() {
        for (int i = 0; i < MAX_HOSTS; i++) {
            hostary[i].name = "";
            hostary[i].ip = "";
        }
    }
    /**
     * Works like load_iplist but tolerates a null table or null slots and never returns an empty
     * array. When no slot has an IP, slot 0's ip becomes "New..." in the shared table itself, so a
     * later save_registry stores it as a host because that ip is non-empty. Otherwise that many
     * slots from the front are listed, with "New..." for any lacking an IP; e.g. IPs in slots 0
     * and 2 only give ip0 and "New...".
     */
    public static String[] load_iplist_advanced() {
        int p;
        if (hostary==null)
        {
           hostary = new host_list[MAX_HOSTS];
           for (int i = 0; i < MAX_HOSTS; i++) {
                hostary[i] = new host_list();
           }
        }
        int work=0;
        for (p=0; p<MAX_HOSTS; p++)
            if ((hostary[p] != null) && (hostary[p].ip != null) && (hostary[p].ip.length() > 0))
                work++; //not null
        if (work==0) {
            if (hostary[0] == null)
                hostary[0] = new host_list();
            hostary[0].ip = "New...";
            work=1;
        }

        String[] bwork = new String[work];

        for (p=0; p<bwork.length; p++) {
            if ((hostary[p] != null) && (hostary[p].ip != null) && (hostary[p].ip.length() > 0))
                bwork[p] = hostary[p].ip;
            else
                bwork[p] = "New...";
        }
        return bwork;
    }
    /**
     * Returns the menu entries before the null sentinel: after load_registry or reset_menus the
     * only null is the last slot, so counting non-nulls and copying that many from the front gives
     * the 14 default labels. menu_a must be built first.
     */
    public static String[] get_menu_a_list() {
        int work=0;
        for (int p=0; p < default_menu.length; p++)
            if (menu_a[p] != null)
                work++; //not null
        String[] bwork = new String[work];
        for (int p=0; p<bwork.length; p++)
            bwork[p] = menu_a[p];
        return bwork;
    }
    /**
     * Adds (flag true) or strips (flag false) the leading x of entry Nr in place; e.g. "xZoom"
     * with false becomes "Zoom", and repeating the same flag changes nothing. Nr must point at a
     * non-null entry, since startsWith on the sentinel null throws NullPointerException, and the
     * change persists only after save_registry.
     */
    public static void change_menu(int Nr, boolean flag) {
        String newstr = menu_a[Nr];
        if (flag == false) {
            if (newstr.startsWith("x"))
                newstr = newstr.substring(1);
        }
        else {
            if (!newstr.startsWith("x"))
                newstr = "x" + newstr;
        }
        menu_a[Nr] = newstr;
    }
    /**
     * Restores menu_a to a fresh copy of default_menu including its null sentinel; nothing is
     * stored until save_registry runs.
     */
    public static void reset_menus(){
        menu_a = new String[default_menu.length];
        for (int p=0; p<menu_a.length; p++)
            menu_a[p] = null;
        for (int p=0; p<default_menu.length; p++) {
            menu_a[p] = default_menu[p];
        }
    }

    //A list
    public static String[] get_knap_a_list() {
        // Counts the non-null key-A labels and returns that many from the front, which with the
        // defaults is 46 labels, as the only null is the sentinel at the end.
        int work=0;
        for (int p=0; p < default_knaps.length; p++)
            if (knap_a[p] != null)
                work++; //not null
        String[] bwork = new String[work];
        for (int p=0; p<bwork.length; p++)
            bwork[p] = knap_a[p];
        return bwork;
    }

    /**
     * Same x-prefix toggle as change_menu, applied to knap_a; e.g. flag false turns "xF3" into
     * "F3", and the sentinel index throws NullPointerException.
     */
    public static void change_knap_a(int Nr, boolean flag) {
        String newstr = knap_a[Nr];
        if (flag == false) {
            if (newstr.startsWith("x"))
                newstr = newstr.substring(1);
        }
        else {
            if (!newstr.startsWith("x"))
                newstr = "x" + newstr;
        }
        knap_a[Nr] = newstr;
    }
    /**
     * Restores knap_a to a fresh copy of default_knaps including the sentinel; the change persists
     * only after save_registry.
     */
    public static void reset_knaps_a(){
        knap_a = new String[default_knaps.length];
        for (int p=0; p<knap_a.length; p++)
            knap_a[p] = null;
        for (int p=0; p<default_knaps.length; p++) {
            knap_a[p] = default_knaps[p];
        }
    }

    // B list
    public static String[] get_knap_b_list() {
        // Counts the non-null key-B labels and returns that many from the front, 46 with the
        // defaults.
        int work=0;
        for (int p=0; p < default_knaps_b.length; p++)
            if (knap_b[p] != null)
                work++; //not null
        String[] bwork = new String[work];
        for (int p=0; p<bwork.length; p++)
            bwork[p] = knap_b[p];
        return bwork;
    }

    /**
     * Same x-prefix toggle as change_knap_a, applied to knap_b.
     */
    public static void change_knap_b(int Nr, boolean flag) {
        String newstr = knap_b[Nr];
        if (flag == false) {
            if (newstr.startsWith("x"))
                newstr = newstr.substring(1);
        }
        else {
            if (!newstr.startsWith("x"))
                newstr = "x" + newstr;
        }
        knap_b[Nr] = newstr;
    }
    /**
     * Restores knap_b to a fresh copy of default_knaps_b including the sentinel; the change
     * persists only after save_registry.
     */
    public static void reset_knaps_b(){
        knap_b = new String[default_knaps_b.length];
        for (int p=0; p<knap_b.length; p++)
            knap_b[p] = null;
        for (int p=0; p<default_knaps_b.length; p++) {
            knap_b[p] = default_knaps_b[p];
        }
    }

    /**
     * Writes all label arrays, host entries and the other settings and commits them synchronously.
     * Host keys for every index are first set to defaults, then hosts with a non-empty ip are
     * written to consecutive indices, so gaps close. Each host's ip must be non-null, which holds
     * for entries created by load_registry.
     */
    public static void save_registry(Context thethis) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thethis);
        SharedPreferences.Editor editor = settings.edit();
        
        // The loop also writes the null sentinel slot, which load_registry never reads back.
        for (int i = 0; i < knap_a.length; i++) {
            editor.putString("knap_a_" + i, knap_a[i]);
        }
        for (int i = 0; i < knap_b.length; i++) {
            editor.putString("knap_b_" + i, knap_b[i]);
        }

        for (int p2=0; p2<menu_a.length; p2++) {
            editor.putString("menu_a_" + p2, menu_a[p2]);
        }
        int p;
        // Resetting every index first clears keys left by hosts that were emptied or that move
        // down in the packing below.
        for (p = 0; p < MAX_HOSTS; p++) {
            editor.putString("NAME" + p, "");
            editor.putString("IP" + p, "");
            editor.putString("PORT" + p, "23");
            editor.putString("DEVICE" + p, "");
            editor.putString("USER" + p, "");
            editor.putString("PASSWORD" + p, "");
            editor.putBoolean("SSL" + p, false);
            editor.putBoolean("SIZE" + p, true);
            editor.putBoolean("ALIVE" + p, false);
            editor.putInt("CODEPAGE" + p, 37);
            editor.putBoolean("AUTO" + p, false);
        }
        // p is the packed output index; e.g. IPs only in slots 0 and 5 are stored as indices 0 and
        // 1, and indices 2 onward keep the defaults written above.
        p=0;
        for (int pm=0; pm<MAX_HOSTS; pm++) {
            if (hostary[pm].ip.length() > 0) {
                editor.putString("NAME" + p, hostary[pm].name);
                editor.putString("IP" + p, hostary[pm].ip);
                editor.putString("PORT" + p, hostary[pm].port);
                editor.putString("DEVICE" + p, hostary[pm].devicename);
                editor.putString("USER" + p, hostary[pm].user);
                editor.putString("PASSWORD" + p, hostary[pm].password);
                editor.putBoolean("SSL" + p, hostary[pm].use_ssl);
                editor.putBoolean("SIZE" + p, hostary[pm].size27x132);
                editor.putBoolean("ALIVE" + p, hostary[pm].keepalive);
                editor.putInt("CODEPAGE" + p, hostary[pm].codepage);
                editor.putBoolean("AUTO" + p, hostary[pm].enable_auto_login);

                p++;
            }
        }
        editor.putString("KEYBANNERSPEED", param_banner_speed);
        editor.putBoolean("paramZXING", param_zxing);
        editor.putBoolean("paramSOCKET", param_socketmobile);
        editor.putBoolean("KEY2", param_key2);
        editor.putString("LOCKEDSTRING", locked_string);
        editor.putBoolean("ISLOCKED", is_locked);
        editor.putBoolean("PRINTLANDSCAPE", print_landscape);
        editor.putString("COMPANY", param_licensename);
        editor.putString("COMPANYKEY", param_licensekey);
        editor.putInt("FONTSIZER", param_fixed_font_size);

        editor.putInt("SESSION", param_my_session);
        editor.putInt("COLOR_BG", param_color_bg);
        editor.putInt("COLOR_BORDER", param_color_border);
        editor.putInt("COLOR_BLUE", param_color_blue);
        editor.putInt("COLOR_RED", param_color_red);
        editor.putInt("COLOR_PINK", param_color_pink);
        editor.putInt("COLOR_WHITE", param_color_white);
        editor.putInt("COLOR_GREEN", param_color_green);
        editor.putInt("COLOR_YELLOW", param_color_yellow);
        editor.putInt("COLOR_TURQ", param_color_turq);
        editor.putInt("COLOR_CURSOR", param_color_cursor);
        editor.putInt("COLOR_SELECT", param_color_select);
        editor.putInt("COLOR_BUTTONNEW", param_color_button);
        editor.putInt("FONT", param_font_size);
        // Persists the trial start or marker that get_eval_days may have set in memory.
        editor.putString("ESC2011", param_unregister);

        editor.putBoolean("NEGO_TELNET", negotiate_display);

        editor.putBoolean("FIELDEXIT", param_fieldexit);
        editor.putBoolean("XHELP", param_ignorexhelp);
        editor.putBoolean("FULL", param_fullscreen);
        editor.putBoolean("BARCODEENTER", param_barcode_enter);
        editor.putBoolean("BARCODETAB", param_barcode_tab);
        editor.putBoolean("SUPERLOCK", param_super_lock);

        editor.putBoolean("PORTRAITKEYS", param_portrait_keys);
        editor.putBoolean("HOTSPOT", param_hotspot);

        editor.putBoolean("SEPARATOR", param_field_separator);

        editor.putBoolean("LOCKSCREEN", lockscreen);

        editor.putString("SCROLLSPEED", param_scroll_speed);
        editor.putBoolean("CONFIRMEXIT", param_confirmexit);
        editor.putString("SOUNDUPFUNCTION", param_sound_up);
        editor.putString("SOUNDDOWNFUNCTION", param_sound_down);
        editor.putBoolean("XERROR", param_xerror);
        editor.putBoolean("WIFIACTIVE", param_wifilock);
        editor.putBoolean("SCREENON", param_screenon);
        editor.putBoolean("FIXEDFONT", param_fixedfont);
        editor.putBoolean("PZOOM", param_pzoom);
        editor.putBoolean("HZOOM", param_hzoom);
        editor.putBoolean("BACKGROUNDRUN", param_backgroundrun);

        editor.commit();
    }
    /**
     * Returns an empty string outside the store build or once lictype is non-negative, so
     * check_license must run before it for a valid key to hide the trial text. Otherwise it
     * derives whole days from the seconds in param_unregister; e.g. a difference of 3 days and 500
     * seconds gives 3 and "Day 3 of 30 day trial".
     */
    public static String get_eval_days() {
        if (is_google_store==false) // Not google store
            return "";
        if (lictype >= 0) // registered
            return "";
        long today_secs = new Date().getTime()/1000L;
        // A value starting with ESC means first run: the current seconds become the start, kept in
        // memory until save_registry stores it under ESC2011.
        if (param_unregister.startsWith("ESC")) { // first time
            days_used = 0;
            param_unregister = "" + today_secs;
        }
        else {
            try {
                days_used = (int) ((today_secs-Long.parseLong(param_unregister)) / (86400));
            }
            catch (Exception ex) {
                // Unparsable text counts as past the trial; the clamp below turns 31 into 30.
                days_used = 31;
            }
        }
        // clamp out-of-range values to the end of the trial
        if ((days_used < 0) || (days_used > 29))
            days_used = 30;
        // Day zero is shown as day one, so a trial started today reads "Day 1 of 30 day trial".
        if (days_used==0)
            days_used++; //first day is day one
        String ret = "Day " + days_used + " of 30 day trial";
        // Only the clamped value 30 reaches this branch, including a negative difference from a
        // clock moved back; it marks the trial as ended with lictype -2.
        if (days_used >= 30) {
            lictype = -2;
        }
        return ret;
    }
    /**
     * Derives a number from the license name and the key's first character and accepts the key
     * only if it begins with that character followed by the number in decimal. On success lictype
     * becomes the first key character minus '0' and is_lite2 is cleared; on failure lictype
     * returns to -1, which also drops a -2 set by get_eval_days. A name or key under two
     * characters fails at once.
     */
    public static boolean check_license() {
        byte ary[] = new byte[255];
        byte ary2[] = new byte[255];
        if (param_licensename.length() < 2) return false;
        if (param_licensekey.length() < 2) return false;
        int i=0;
        // Characters are cut to their low byte, and a name or key longer than 255 characters
        // overruns these buffers and throws ArrayIndexOutOfBoundsException.
        for (i=0; i<param_licensekey.length(); i++)
            ary2[i] = (byte)param_licensekey.charAt(i);
        for (i=0; i<param_licensename.length(); i++) {
            ary[i] = (byte)param_licensename.charAt(i);
            // Upper-case letters are lowered by adding 32, so the name matches regardless of case.
            if (param_licensename.charAt(i)>='A' && (param_licensename.charAt(i)<='Z'))
                ary[i] += 32;
        }
        long total = 0;
        // Only bytes from 'A' through 'z' count, so digits, spaces and most punctuation in the
        // name add nothing; each counted byte adds 145 plus its value.
        for (i=0; i<param_licensename.length(); i++)
            if (ary[i]>='A' && ary[i]<='z')
                total += 145 + ary[i];
        // The sum is multiplied by the key's first byte, then by its own low 8 bits, and kept to
        // 16 bits, so it ends between 0 and 65535 before the small-value replacement.
        total *= ary2[0];
        total *= total & 255;
        total &= 0xffff;
        if (total < 100) total = 2728; //no small values
        String s = ""+param_licensekey.charAt(0) + total; //Add the type to the code
        if (param_licensekey.startsWith(s)) {
            // The first key character is both part of the expected prefix and the source of
            // lictype; e.g. '2' gives lictype 2.
            lictype = ary2[0]-'0';
            is_lite2 = false; //not lite version
            return true;
        }
        else {
            lictype = -1;
            return false;
        }
    }

    /**
     * Opens the unlock dialog when the configuration is locked and the lock dialog otherwise;
     * either dialog changes state only when its Ok button is pressed.
     */
    public static void run_lock_unlock(FragmentActivity thethis) {
        if (is_locked)
            run_unlock(thethis);
        else
            run_lock(thethis);
    }

    /**
     * Shows a dialog whose Ok stores the typed text, even when empty, as locked_string, sets
     * is_locked and saves all settings at once; Cancel changes nothing. The method returns before
     * the user answers.
     */
    public static void run_lock(Activity thethis) {
        final Activity activity = thethis;
        AlertDialog.Builder alert = new AlertDialog.Builder(thethis);

        alert.setTitle("Lock with key");
        alert.setMessage("Lock the configuration, useful for a system administrator");

        // Set an EditText view to get user input
        final EditText input = new EditText(thethis);
        // Suggestions are turned off so the keyboard shows no word suggestions while the key is
        // typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            locked_string = input.getText().toString();
            is_locked = true;
            myconfig.save_registry(activity); 
          }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });
        alert.show();    
    }
    /**
     * Shows a dialog whose Ok compares the typed text with locked_string by exact content; a match
     * clears the lock and saves, anything else shows a Wrong key message and leaves the lock in
     * place.
     */
    public static void run_unlock(FragmentActivity thethis) {
        final FragmentActivity activity = thethis;
        final Context activity2 = thethis;
        AlertDialog.Builder alert = new AlertDialog.Builder(thethis);

        alert.setTitle("Unlock with key");
        alert.setMessage("The configuration is locked.");

        // Set an EditText view to get user input
        final EditText input = new EditText(thethis);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // The null check keeps a missing lock string from throwing; with a null string no
            // input unlocks.
            if (locked_string!=null && locked_string.contentEquals(input.getText().toString())) {
                is_locked = false;
                locked_string = "";
                // Saving here makes the unlock survive a restart, since load_registry reads
                // ISLOCKED and LOCKEDSTRING.
                myconfig.save_registry(activity); 
            }
            else {
                // This nested dialog only reports the mismatch, so another attempt needs the
                // unlock dialog opened again.
                AlertDialog.Builder alert = new AlertDialog.Builder(activity2);

                alert.setTitle("Error");
                alert.setMessage("Wrong key");

                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                  }
                });
                alert.show();

            }
          }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });
        alert.show();    
    }
}
