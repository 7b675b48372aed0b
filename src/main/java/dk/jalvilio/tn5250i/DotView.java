/*
 * Renders the terminal screen held in vram onto an off-screen bitmap and shows a zoomed, scrolled
 * window of it, while turning touches and mouse clicks into panning, pinch zoom, cursor moves,
 * clipboard selection and hotspot actions. localdraw paints every cell into xvt.mycanvas. onDraw
 * copies the region of myconfig.realbmp that starts at x_offset/y_offset, scaled by zoom_factor,
 * into the view, after check_zoom has clamped zoom and offsets. onTouch changes the offsets,
 * zoom_factor and extra_y, then calls reload_screen, which only invalidates. rewrite_screen first
 * repaints the bitmap and is needed whenever cell contents change.
 */
package dk.jalvilio.tn5250i;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/*
 * this is the picture showing the 5250 screen.
 */

public class DotView extends View implements View.OnTouchListener {

	private final static String TAG = "Touch";

	// colors
	public final int COLOR        = 0x070000;
	/**
	 * Foreground color lives in bits 16 to 18 of each cell; localdraw masks with 0x00070000 and
	 * compares against these, so a cell value of 0x00040041 selects the green color.
	 */
	public final int COLOR_BLUE   = 0x010000;  
	public final int COLOR_RED    = 0x020000;
	public final int COLOR_PINK   = 0x030000;
	public final int COLOR_GREEN  = 0x040000;
	public final int COLOR_TURQ   = 0x050000;
	public final int COLOR_YELLOW = 0x060000;
	public final int COLOR_WHITE  = 0x070000;

	/**
	 * Flag bits above the color bits; localdraw tests them on the upper 16 bits of each cell, and
	 * cells drawn as one run must match in all of them.
	 */
	public final int REVERSE      = 0x0100000; 
	public final int UNDERSCORE   = 0x0200000; // use 21
	public final int BLINK        = 0x0400000;  // use 22
	public final int SEPARATOR    = 0x0800000;   
	public final int NONDISPLAY   = 0x1000000; // use 24
	public final int DISPLAY_CURSOR = 0x2000000; // use 25
	public final int MOUSE_REVERSE = 0x4000000;
	public final int SCREEN_ATTR  = 0x08000000;
	public final int INPUT_AREA   = 0x10000000;

	
	/**
	 * Touch modes for onTouch: DRAG after a single-finger down, ZOOM after a second finger lands
	 * at least 10 px away, NONE after any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int last_cursor_y=0;

	public boolean has_blink = false;
	public boolean clear_window = false;

	/**
	 * Offsets are in bitmap pixels and form the top-left corner of the source rectangle in onDraw;
	 * check_zoom keeps them at zero or above.
	 */
	public int y_offset = 0; // offset for showing too large for screen bmp from right location
	public int x_offset = 0;  
	/**
	 * View pixels left free above the drawn bitmap; a long press followed by a vertical drag
	 * changes it, clamped to 0 up to half the view height.
	 */
	public int extra_y  = 0;  // extra_y is the invisible field to ease drag
	/**
	 * Bitmap pixels per view pixel, so larger values shrink the picture; with a 1600 px wide
	 * bitmap in an 800 px view, 2 fits the width exactly.
	 */
	public float zoom_factor = 8;
	/**
	 * Set on every single-finger down and cleared once panning moves an offset by more than 10;
	 * while it is set, a long press may start changing extra_y.
	 */
	private boolean extra_y_mode = false;
	private boolean extra_y_dragging = false;
	/**
	 * Horizontal view space left over by the scaled bitmap, computed in onDraw; the image is
	 * shifted right by half of it, so touch mapping subtracts extra/2.
	 */
	private int extra =0;
	
	public boolean show_keyboard_flag = false;
	public boolean show_keyboard_flag2 = false;


	private MySessionActivity tn5250_main;

	// runtime vars for touch
	private float speed_hop = 20f;
	private float zoom_factor_last =0f;

	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	/**
	 * downstart is the touch-down point used for tap and long-press tolerance; it is moved to the
	 * origin whenever two fingers are involved, so the later tap test compares against (0,0).
	 */
	PointF downstart = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * Event time of the last single-finger down; zero turns the long-press check off, which
	 * happens on a second finger and on every release.
	 */
	long  lastdragtime = 0;

	/**
	 * Position and time of the last plain tap, kept so a second tap within 450 ms moves the cursor
	 * to the first tap's position.
	 */
	long lastclicktime = 0;
	int lastclickx1 = 0;
	int lastclicky1 = 0;
	/**
	 * real_mouse_left_down marks a physical left click that began clipboard mode;
	 * ignore_next_mouse_up swallows the release of the click that ended it.
	 */
	public boolean real_mouse_left_down = false;
	public boolean ignore_next_mouse_up = false;

	/**
	 * Volatile, so a write from another thread is seen by the UI thread; onDraw only resets it to
	 * false.
	 */
	public volatile boolean paint_update_flag = false;

	// destination and source rectangles for drawing the bitmap
	Rect r_til = new Rect(0, 0, 0, 0);
	/**
	 * r_fra is the source region in the bitmap, r_til the destination in the view; both are
	 * refilled on every onDraw.
	 */
	Rect r_fra = new Rect(0, 0, 0, 0);

	private static final boolean DEBUG = false;
	private static final boolean DEBUG2 = false;
	private static final boolean DEBUG4 = false;
	private static final boolean DEBUG9 = false;
	private static final boolean DEBUG99 = false;


	private tnvid vram;
	private tnvt  xvt;

	GestureDetector gestureScanner;


	/**
	 * Keeps the shared terminal objects and registers itself as touch listener; scroll speed comes
	 * from myconfig at construction time only.
	 */
	public DotView(Context context, tnvid vram, tnvt xvt, MySessionActivity tn5250_main) {
		super(context);
		this.xvt = xvt;
		this.vram = vram;
		this.tn5250_main =  tn5250_main; 

		this.setOnTouchListener(this); 
		// Overrides the field's initial 8; check_zoom adjusts the value on the first draw.
		zoom_factor = 5;
		if (myconfig.param_scroll_speed.equals("Low")) speed_hop = 0.5f; 
		if (myconfig.param_scroll_speed.equals("Normal")) speed_hop = 1f;
		if (myconfig.param_scroll_speed.equals("High")) speed_hop = 2f;		
		if (myconfig.fxx_offset == false) extra_y = 0;
	}

	/**
	 * Always consumes the event except when a hotspot URL opens the browser. ACTION_UP
	 * deliberately falls through into the ACTION_POINTER_UP handling, so a tap's release runs the
	 * tap logic below.
	 */
	public boolean onTouch(View v, MotionEvent raw_event) {
		WrapMotionEvent event = WrapMotionEvent.wrap(raw_event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			// Equality means only a press where the secondary button alone is down opens the menu;
			// a combination of buttons falls through.
			if (raw_event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {

				// right mouse button
				tn5250_main.rightclick_menu();

				
				return true;
			}


			// A physical left click toggles clipboard mode: the first click starts it, the next
			// one stops it and marks its release to be ignored.
			if (raw_event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {

            if (tn5250_main.mouse_active) {
                    // we are already in clipboard mode
                    // left click while in pointer mode ends clipboard mode
                    real_mouse_left_down = false;
                    ignore_next_mouse_up = true;
                    tn5250_main.stop_clipboard_mode(); 
                } else {
                    // normal, left click starts clipboard mode
                    real_mouse_left_down = true;
                    tn5250_main.start_clipboard_mode(false);
                    downstart.set(event.getX(), event.getY());
                }


            return true;
			}

			// View position to 1-based cell: undo centering and extra_y, scale by zoom, add
			// offset, divide by cell size. With x 100, extra 40, zoom 2, x_offset 0 and charWidth
			// 16: (100-20)*2 = 160, column 1+10 = 11.
			if (tn5250_main.mouse_active) {

				int x_2nd= (int)((event.getX()-extra/2)*zoom_factor)+x_offset;
				int y_2nd= (int)((event.getY()-extra_y)*zoom_factor)+y_offset;

				int x2 = 1 + x_2nd/xvt.charWidth; 
				int y2 = 1 + y_2nd/xvt.charHeight;
				// Positions outside columns 1 to 132 or rows 1 to 27 are dropped without moving
				// the clipboard selection.
				if (x2< 1  || x2 > 132) break;
				if (y2< 1  || y2 > 27) break;

				tn5250_main.clipboard_newpos(x2, y2);

			} else {

				// Starts a drag and arms the long-press check; the time here is compared against
				// later move events.
				lastdragtime = event.getEventTime();

				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				downstart.set(event.getX(), event.getY());
				mode = DRAG;
				extra_y_mode = true;
				extra_y_dragging = false;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			int total_fingers = event.getPointerCount();
			// Three or more fingers toggle the action bar and skip zoom setup.
			if (total_fingers > 2) {
                    // 3 fingers or more
                    ActionBar bar = tn5250_main.getActionBar(); 
                    if (bar.isShowing()) {
                        bar.hide();
                    } else {
                        bar.show();
                    }
                    return true;
			}
			lastdragtime=0;

			oldDist = spacing(event);
			zoom_factor_last =zoom_factor;
			downstart.set(0, 0);
			// A pinch only starts when the fingers are more than 10 px apart, which keeps spacing
			// from being near zero in the zoom step.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;


		case MotionEvent.ACTION_MOVE:

			// In clipboard mode a finger or mouse drag extends the selection to the cell under it
			// using the same mapping as on touch-down.
			if (tn5250_main.mouse_active) {
				// dragging while in mouse mode
				int x_2= (int)((event.getX()-extra/2)*zoom_factor)+x_offset;
				int y_2= (int)((event.getY()-extra_y)*zoom_factor)+y_offset;
				
				int x = 1 + x_2/xvt.charWidth; 
				int y = 1 + y_2/xvt.charHeight;
				
				if (x < 1  || x > 132) return true;
				if (y < 1  || y > 27) return true;
				
				tn5250_main.clipboard_newpos(x, y);
				return true;
			}

			if (mode == DRAG) {

				int vid_height = super.getHeight();

				// extra_y_mode = marked line already on screen
				long tid = event.getEventTime();

				// Long press: more than 300 ms since touch-down, no pan yet, and still within 20
				// px of the last anchor. Then vertical movement changes extra_y instead of
				// scrolling, and downstart follows the finger so each move adds only its own
				// delta.
				if (lastdragtime!=0 && extra_y_mode && tid - lastdragtime > 300)  {
					if (!myconfig.param_super_lock  && (mydiff(event.getX(), downstart.x)<20)  && (mydiff(event.getY(), downstart.y) < 20)) {

						if (tn5250_main.mouse_active) {
							return true;
						}

						int yn =  (int)(event.getY()*zoom_factor)+y_offset;

						calc_mouse_offset(yn);

						extra_y_dragging = true;


						if (event.getY() > downstart.y) {
							// With downstart.y 300, a move to 340 and extra_y 0, extra_y becomes
							// 40; moving back up subtracts the same way.
							extra_y = (int)(extra_y + (event.getY()-downstart.y));
						} else {
							extra_y = (int)(extra_y -(downstart.y- event.getY()));
						}

						if (extra_y < 0) extra_y = 0;

						if (extra_y > vid_height/2) extra_y =vid_height/2;


						downstart.set(event.getX(), event.getY());
						reload_screen();
						break;
					}
				}

				// Pan: the offset moves against the finger, scaled by speed_hop, so dragging right
				// by 10 px with speed_hop 1 lowers x_offset by 10 and reveals more of the left
				// side; check_zoom clamps at draw time.
				if (!myconfig.param_super_lock) { 
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					int tx = x_offset;
					int ty = y_offset;

					x_offset = (int) (x_offset - (event.getX() - start.x) * speed_hop);
					y_offset = (int) (y_offset - (event.getY() - start.y) * speed_hop);

					// Once either offset has moved more than 10 px the touch counts as a pan and
					// can no longer become a long press, unless extra_y dragging already began.
					if (mydiff(x_offset,  tx) > 10 ||  mydiff(y_offset, ty)  > 10) {
						if (!extra_y_dragging)  extra_y_mode = false; // luk drag af
					}

					// start follows the finger so the next move applies only its own increment.
					start.set(event.getX(), event.getY());

					reload_screen();
				}



				break;
			} else if (mode == ZOOM) {

				// Pinch: spreading fingers lowers zoom_factor and enlarges the picture; from 300
				// to 400 px apart the factor drops by 0.5. The bitmap point at the view centre
				// (gx, gy) is kept under the centre by recomputing the offsets.
				float newDist = spacing(event);
				downstart.set(0, 0);

				if (newDist > 10f) {

					if (!myconfig.param_super_lock && ! myconfig.param_fixedfont) {

						matrix.set(savedMatrix);

						double gx = x_offset + (double)(zoom_factor * super.getWidth())/2;
						double gy = y_offset + (double)(zoom_factor * super.getHeight())/2;

						zoom_factor =  zoom_factor +  (oldDist - newDist)/200;
						// Floor of 0.25; there is no upper bound here, and check_zoom may lower
						// the value again.
						if (zoom_factor < 0.25f) zoom_factor = 0.25f;

						oldDist = newDist;

						x_offset = (int) (gx - zoom_factor * (super.getWidth())/2);
						y_offset = (int) (gy - zoom_factor * (super.getHeight())/2); 
						reload_screen();
					}
				}
			}
			break;



		case MotionEvent.ACTION_UP: // 1 eller sidste har sluppet
			// Swallows the release of the physical click that stopped clipboard mode.
			if (ignore_next_mouse_up) {
				ignore_next_mouse_up = false;
				return true;
			}
			
			if (tn5250_main.mouse_active) {
				// in pointer mode 
				if (real_mouse_left_down == false) return true;
				//   check if we have done real dragging ?
				if (mydiff(downstart.x, event.getX()) > 6 || mydiff(downstart.y, event.getY()) >6) {
					real_mouse_left_down= false;
					break;
				}
				// touch ended with small moves, act like singel click
				// exit clipboard mode  
				tn5250_main.stop_clipboard_mode();
				real_mouse_left_down= false;
			}
			// continue as pointer up
		case MotionEvent.ACTION_POINTER_UP:
			ignore_next_mouse_up = false;
			mode = NONE;
			lastdragtime=0;

			// Only a release within 16 px of downstart is a tap; pinches fail this because
			// downstart was moved to the origin.
			if (mydiff(event.getX(), downstart.x)<16 && mydiff(event.getY(), downstart.y) < 16) {

				// check if cursor should be moved
				int mouseclick_x = (int)((event.getX()-extra/2)*zoom_factor)+x_offset;  // the x position that is clicked on
				int mouseclick_y = (int)((event.getY()-extra_y)*zoom_factor)+y_offset; // the y position that is clicked on
				long tid = event.getEventTime();

				// The release that ends a long-press drag of extra_y never moves the cursor or
				// fires a hotspot.
				if (!extra_y_dragging) {

					//  first see if it is double click to move in field
					if (lastclicktime !=0 && tid-lastclicktime < 450) {
						mouseclick_x=lastclickx1;
						mouseclick_y=lastclicky1;
						// do move cursor
						tn5250_main.set_cursor(mouseclick_x/xvt.charWidth, mouseclick_y /xvt.charHeight, true);

					} else {
						int x = 1 + mouseclick_x/xvt.charWidth; 
						int y = 1 + mouseclick_y/xvt.charHeight;
						if (x< 1  || x > 132) break;
						if (y< 1  || y > 27) break;
						// hent line for ny check for hotspot
						int line[] = vram.read_line(y);

						// now scan screen for hotspot
						int p = line[x]; 
						// Bit 0x20000000 marks hotspot cells. Scan left to the start of the run,
						// then collect the low bytes until the run ends.
						if ( (p & 0x20000000) == 0x20000000) {
							// on a hotspot, find where it starts
							while (x > 0) {
								p = line[x];
								if ( (p & 0x20000000) != 0x20000000) break;
								x--;
							}
							x++;
							// The hotspot text is built from the low byte of each cell until the
							// run ends.
							String key = ""; 
							int ymax = line.length;
							for (int i=x; i < ymax; i++) {
								p = line[i];
								if ( (p & 0x20000000) != 0x20000000) break;
								char c = (char)(line[i] & 0xff);  
								key = key + c; 
							}
							if (key.toLowerCase().startsWith("www.")) {
								runexplorer("http://" + key);
								return false;
							}


							if (key.toLowerCase().startsWith("http:") || key.toLowerCase().startsWith("https:")) {
								runexplorer(key);
								return false;
							}
							// test if we hit a function key
							byte z0= (byte)(line[x]);
							byte z1= (byte)(line[x+1] & 0xff); 
							byte z2= (byte)(line[x+2] & 0xff); 

							int fn = 0;
							if (z1 >= 0x30 && z1 <= 0x39) fn = z1 - 0x30;
							if (z2 >= 0x30 && z2 <= 0x39) fn = fn * 10 + (z2 - 0x30);
							// The confirmation toast sits 100 px above the touch, but no higher
							// than y 20.
							int xx = (int)event.getX();
							int yy = (int)event.getY() - 100;
							if (yy < 20) {  
								yy = 20;
							}



							// Any fn outside 1 to 24, including 0 when no digit was found, does
							// nothing.
							switch (fn) {
							case 1:
								tn5250_main.do_function_key(xvt.KEY_F1, "F" + fn);
								tn5250_main.do_a_toast("F1", xx, yy); 
								break; 
							case 2:
								tn5250_main.do_function_key(xvt.KEY_F2, "F" + fn);
								tn5250_main.do_a_toast("F2", xx, yy); 
								break;
							case 3: 
								tn5250_main.do_function_key(xvt.KEY_F3, "F" + fn);
								tn5250_main.do_a_toast("F3", xx, yy); 
								break;
							case 4:
								tn5250_main.do_function_key(xvt.KEY_F4, "F" + fn);
								tn5250_main.do_a_toast("F4", xx, yy); 
								break;
							case 5:
								tn5250_main.do_function_key(xvt.KEY_F5, "F" + fn);
								tn5250_main.do_a_toast("F5", xx, yy); 
								break;
							case 6:
								tn5250_main.do_function_key(xvt.KEY_F6, "F" + fn);
								tn5250_main.do_a_toast("F6", xx, yy); 
								break;
							case 7:
								tn5250_main.do_function_key(xvt.KEY_F7, "F" + fn);
								tn5250_main.do_a_toast("F7", xx, yy); 
								break;
							case 8:
								tn5250_main.do_function_key(xvt.KEY_F8, "F" + fn);
								tn5250_main.do_a_toast("F8", xx, yy); 
								break;
							case 9:
								tn5250_main.do_function_key(xvt.KEY_F9, "F" + fn);
								tn5250_main.do_a_toast("F9", xx, yy); 
								break;
							case 10:
								tn5250_main.do_function_key(xvt.KEY_F10, "F" + fn);
								tn5250_main.do_a_toast("F10", xx, yy); 
								break;
							case 11:
								tn5250_main.do_function_key(xvt.KEY_F11, "F" + fn);
								tn5250_main.do_a_toast("F11", xx, yy); 
								break;
							case 12:
								tn5250_main.do_function_key(xvt.KEY_F12, "F" + fn);
								tn5250_main.do_a_toast("F12", xx, yy); 
								break;
							case 13:
								tn5250_main.do_function_key(xvt.KEY_F13, "F" + fn);
								tn5250_main.do_a_toast("F13", xx, yy); 
								break;
							case 14:
								tn5250_main.do_function_key(xvt.KEY_F14, "F" + fn);
								tn5250_main.do_a_toast("F14", xx, yy); 
								break;
							case 15:
								tn5250_main.do_function_key(xvt.KEY_F15, "F" + fn);
								tn5250_main.do_a_toast("F15", xx, yy); 
								break;
							case 16:
								tn5250_main.do_function_key(xvt.KEY_F16, "F" + fn);
								tn5250_main.do_a_toast("F16", xx, yy); 
								break;
							case 17:
								tn5250_main.do_function_key(xvt.KEY_F17, "F" + fn);
								tn5250_main.do_a_toast("F17", xx, yy); 
								break;
							case 18:
								tn5250_main.do_function_key(xvt.KEY_F18, "F" + fn);
								tn5250_main.do_a_toast("F18", xx, yy); 
								break;
							case 19:
								tn5250_main.do_function_key(xvt.KEY_F19, "F" + fn);
								tn5250_main.do_a_toast("F19", xx, yy); 
								break;
							case 20:
								tn5250_main.do_function_key(xvt.KEY_F20, "F" + fn);
								tn5250_main.do_a_toast("F20", xx, yy); 
								break;
							case 21:
								tn5250_main.do_function_key(xvt.KEY_F21, "F" + fn);
								tn5250_main.do_a_toast("F21", xx, yy); 
								break;
							case 22:
								tn5250_main.do_function_key(xvt.KEY_F22, "F" + fn);
								tn5250_main.do_a_toast("F22", xx, yy); 
								break;
							case 23:
								tn5250_main.do_function_key(xvt.KEY_F23, "F" + fn);
								tn5250_main.do_a_toast("F23", xx, yy); 
								break;
							case 24:
								tn5250_main.do_function_key(xvt.KEY_F24, "F" + fn);
								tn5250_main.do_a_toast("F24", xx, yy); 
								break;


							} 
						} else
						{
							//  remember single click for 2x cursor move
							lastclickx1=mouseclick_x;
							lastclicky1=mouseclick_y;
							lastclicktime=tid;

							tn5250_main.set_cursor(mouseclick_x/xvt.charWidth, mouseclick_y /xvt.charHeight, false);
						}

					}



				}

			} 


			// Every release ends the extra_y drag, which also removes the overlay icon on the next
			// draw.
			extra_y_dragging = false;
			reload_screen();
			break;
		} 
		return true;
	}

	/**
	 * Returns its argument unchanged.
	 */
	private int calc_mouse_offset(int yn) {
		return yn;
	}

	/**
	 * In fixed-font mode the zoom is the font size setting divided by 10, so 15 gives 1.5. The
	 * offsets shift by half the new scaled view size, and check_zoom clamps them on the next draw.
	 */
	public void change_fixed_zoom() {
		if (myconfig.param_fixedfont) {
			zoom_factor = (float)myconfig.param_fixed_font_size / 10; 
			x_offset = (int)(x_offset - (double)(zoom_factor * super.getWidth())/2);
			y_offset = (int)(y_offset - (double)(zoom_factor * super.getHeight())/2);
			reload_screen();
			reload_screen();  
		}
	}

	/**
	 * normalizeScheme lowercases the scheme before the view intent is sent. Any exception from
	 * parsing or starting the activity is logged and reported with a toast instead of propagating.
	 */
	void runexplorer(String key) {
		try {
			Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(key).normalizeScheme());
			tn5250_main.startActivity(myintent);
			tn5250_main.do_a_toast("Starting Web Browser", 0, 0); 

		} catch (Exception ex) 
		{
			Log.e("tn5250", "runexplorer failed " + ex.toString());
			tn5250_main.do_a_toast("Failed to start Web Browser", 0, 0);
		}

	}

	/**
	 * Euclidean distance between the first two pointers; callers only use it once a second pointer
	 * is down.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into the given point instead of allocating
	 * one.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}


	/**
	 * A new size changes what check_zoom computes, so the bitmap is repainted and the view
	 * invalidated.
	 */
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh); 

		// so repaint
		rewrite_screen();

	}


	@Override 
	protected void onDraw(Canvas canvas) {

		// redraw so blinking parts change
		if (has_blink) {
			// localdraw clears has_blink and sets it again only if some cell still blinks, so the
			// bitmap is repainted on each draw while blinking cells exist.
			localdraw(88); 
		}

		int vid_width = super.getWidth();
		int vid_height = super.getHeight(); 

		// draw background color
		xvt.textPaint.setColor(myconfig.param_color_border);
		// The whole view is filled with the border color first, so areas not covered by the bitmap
		// show it.
		canvas.drawRect(0, 0, vid_width, vid_height, xvt.textPaint);

		// if no bitmap, return nothing is set up, return
		if (myconfig.realbmp == null) return; 

		// Zoom and offsets must be clamped before the rectangles below are built from them.
		check_zoom();



		extra  =   (int)(vid_width*zoom_factor - xvt.bmp_width);
		// Free horizontal space in view pixels: a 1000 px view showing a 1600 px bitmap at zoom 2
		// leaves 200, so the image starts at x 100 and is centred.
		extra  =   (int)(vid_width - xvt.bmp_width/zoom_factor);
		if (extra < 0) extra = 0;  

		// Destination width is (bmp_width - x_offset)/zoom, the source width below divided by
		// zoom, so both axes scale by exactly zoom_factor.
		r_til.set(extra/2, 
				extra_y,  // extra is used to show lines not in viewport from 5250 server
				(int)((xvt.bmp_width - x_offset)/ zoom_factor + extra/2), 
				(int)((xvt.bmp_height - y_offset)/ zoom_factor) + extra_y
				);

		r_fra.set(		x_offset, 
				y_offset,
				xvt.bmp_width, 
				xvt.bmp_height);

		// paint the bitmap
		canvas.drawBitmap(myconfig.realbmp,	r_fra, r_til,  null);

		// While extra_y is being dragged outside clipboard mode, an icon is drawn at the view's
		// top-left as feedback.
		if (extra_y_dragging && !tn5250_main.mouse_active ) {
			Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.opned); 
			canvas.drawBitmap(bitmap1, 10, 10, null);
		}


		if (paint_update_flag) {
			paint_update_flag = false;
		}

		super.onDraw(canvas);
	}


	/**
	 * Clamps zoom and offsets to the current view size and records the visible height in myconfig.
	 * onDraw calls it before every draw, so touch handlers may leave out-of-range values behind.
	 */
	public void check_zoom() {

		float oldzoom = zoom_factor;

		float vid_toElementX = (float)super.getWidth();
		float vid_toElementY = (float)super.getHeight() ; 

		if (x_offset < 0 ) x_offset= 0;
		if (y_offset < 0 ) y_offset= 0;

		// Normal full height zoom on horisontal scroll if Landscape mode (auto portrait/landscape implemented)
		if (tn5250_main.is_landscape) {
			// Landscape: if the space below extra_y, times zoom, spans more than the bitmap
			// height, zoom shrinks so the height fits exactly; with bmp_height 1200, a 700 px view
			// and extra_y 100, zoom becomes 2.
			if ( zoom_factor*(vid_toElementY - extra_y)>xvt.bmp_height) { 
				zoom_factor=xvt.bmp_height /(vid_toElementY - extra_y);
				// check hzoom
				if (myconfig.param_hzoom)  {
					if ( zoom_factor*vid_toElementX <xvt.bmp_width ) { 
						zoom_factor=xvt.bmp_width/vid_toElementX;
						Log.e("zoomtrace", "calc new2 zoomfactor " + zoom_factor);
					}
				}

				if (oldzoom != zoom_factor) {
					x_offset = 0;
					y_offset=0;
				}
			}  
		}

		// portrait
		if (!tn5250_main.is_landscape) {
			// Portrait with pzoom fits the height the same way as landscape; otherwise only width
			// is fitted, so a 1600 px bitmap in an 800 px view caps zoom at 2.
			if (myconfig.param_pzoom && !myconfig.param_fixedfont) {	        
				if ( zoom_factor*(vid_toElementY - extra_y)>xvt.bmp_height) { 

					// set zoom to big enough for y size
					zoom_factor=xvt.bmp_height/(vid_toElementY - extra_y);
					if (oldzoom != zoom_factor) {
						x_offset = 0;
						y_offset = 0;
					}
				}
			}  else {
				// Check if this is the default mode where we only check and autozoom in X
				if (zoom_factor*vid_toElementX > xvt.bmp_width) {

					if (oldzoom != xvt.bmp_width / vid_toElementX) {
						zoom_factor = xvt.bmp_width / vid_toElementX;
						x_offset = 0;
						y_offset = 0; 
					}
				}
			}
		}

		//Do only if zoomed in
		if (zoom_factor >0) {
			if (xvt.bmp_height/zoom_factor <= vid_toElementY - extra_y) {
				y_offset = 0;

			}
			if (xvt.bmp_width /zoom_factor <= vid_toElementX) {
				x_offset = 0;

			}
			if ( zoom_factor*(vid_toElementY - extra_y)+y_offset >xvt.bmp_height) {
				y_offset = (int)(xvt.bmp_height - zoom_factor*(vid_toElementY - extra_y));
				if (y_offset < 0)y_offset = 0;
			}
			
			if (zoom_factor*vid_toElementX+x_offset >xvt.bmp_width) x_offset =   (int)(xvt.bmp_width - zoom_factor*vid_toElementX);
			if (x_offset < 0 )x_offset = 0;
			if (y_offset < 0 )y_offset = 0; 
		} 	

		// The old value is kept so a change in the shown height can trigger reset_bund, but only
		// in portrait with portrait keys active.
		int husk_height = myconfig.husk_height;

		if (xvt.bmp_height !=0) myconfig.husk_height = (int)(xvt.bmp_height / zoom_factor)  + extra_y;

		if (husk_height != myconfig.husk_height) { 
			if (myconfig.param_portrait_keys) {
				if (tn5250_main.bund_active) { 
					if (!tn5250_main.is_landscape) {
						// hide bund - regen
						tn5250_main.reset_bund();
					}
				}
			}
		}
	}

	/**
	 * Repaints every row of vram into xvt.mycanvas, grouping runs of cells with equal attributes,
	 * then draws the status line under the last row.
	 */
	void localdraw(int drawmode_dummy) {

		has_blink = false;

		// Index 0 stays unused because columns are 1-based.
		char[] chars = new char[vram.WIDTH+1];

		if (xvt == null) {
			return;
		}

		if (  xvt.mycanvas == null) return; 


		tn5250_main.load_mouse_area();

		// redraw_bitmap
		for (int i = 1; i <= vram.HEIGHT; i++) vram.d_status[i] = true;
		clear_window = false;

		// background color
		xvt.textPaint.setColor(myconfig.param_color_bg); 
		xvt.mycanvas.drawRect(0, 0, xvt.bmp_width, xvt.bmp_height, xvt.textPaint);


		// make a local copy of cursor_y and cursor_x
		// or strange draw troubles may happen
		int l_cursor_y =xvt.cursor_y;
		int l_cursor_x =xvt.cursor_x;

		int fg_color;
		int bg_color;

		int y;
		for (y = 1; y <= vram.HEIGHT; y++) {
			if (vram.d_status[y] || last_cursor_y == y ||
					l_cursor_y == y) {
				vram.d_status[y] = false;

				int line[] = vram.read_line(y); // get the entire line at y

				if (y ==l_cursor_y) {
					// The cursor cell gets DISPLAY_CURSOR for this pass only; the bit is removed
					// again after the row is drawn.
					line[l_cursor_x] = line[l_cursor_x]  | vram.DISPLAY_CURSOR;
				}

				for (int i = 1; i <= vram.WIDTH; i++) {
					// The low 16 bits hold the character; code 0x80 is replaced by 0x20ac before
					// drawing.
					chars[i] = (char)(line[i] & 0xffff);
					if (chars[i] ==  (char)0x80) chars[i] = 0x20ac;
				}

				for (int x = 1; x <= vram.WIDTH; x++) {
					// Upper 16 bits are compared to find runs: if columns 5 to 9 share them, len
					// is 5, one rect and one drawText cover the run, and x jumps to 9.
					int p = line[x] & 0xffff0000; // split the attr data

					int len = 1;
					// search for number of chars with same attr from x position
					for (int i = x+1; i < vram.WIDTH; i++) {
						int q = line[i] & 0xffff0000;
						if (p == q) len++;
						else break;
					}

					// split out the foreground color data
					int fg  = p & 0x00070000;

					switch (fg) {
					case COLOR_GREEN:  
						fg_color = myconfig.param_color_green;
						break; 
					case COLOR_YELLOW:fg_color = myconfig.param_color_yellow;
					break; 
					case COLOR_BLUE:fg_color = myconfig.param_color_blue;
					break; 
					case COLOR_RED:fg_color = myconfig.param_color_red;
					break; 
					case COLOR_PINK:fg_color = myconfig.param_color_pink;
					break; 
					case COLOR_TURQ:fg_color = myconfig.param_color_turq;
					break; 
					case COLOR_WHITE:
					default:
						fg_color = myconfig.param_color_white; 				 
						break; 
					}


					// fg_color fills the cell, bg_color is used for the text
					if ((p & REVERSE) == REVERSE) {
						// The non-reverse case swaps the two colors, so the cell gets the
						// background color and the text the attribute color.
						bg_color = myconfig.param_color_bg;
					} else {
						bg_color = fg_color; 
						fg_color = myconfig.param_color_bg;
					}
					// mouse reverse overrules reverse
					if ((p & MOUSE_REVERSE) == MOUSE_REVERSE) {
						fg_color = myconfig.param_color_select;
					}


					// nondisplay do it invis
					if ((p & vram.NONDISPLAY) == vram.NONDISPLAY) {
						// Nondisplay text gets the same color as its cell fill, which hides it.
						bg_color = fg_color;
					}



					//  pick out blink
					int xblink = p & BLINK;
					//  mark as blink found
					if (xblink == BLINK) {
						has_blink = true;
					} 

					// are we in blink cycle and is this a blink
					if ((p & BLINK)==BLINK && tn5250_main.blink_mode) {
						// During the blink phase set in tn5250_main the text is likewise drawn in
						// the fill color.
						bg_color = fg_color;
					}

					// The bitmap was cleared to the background color above, so filling with that
					// color again would change nothing.
					if (fg_color != myconfig.param_color_bg) {  // when text on same bg as bg do not need to paint bg 	 
						xvt.textPaint.setColor(fg_color);
						xvt.mycanvas.drawRect(xvt.charWidth*(x-1), xvt.charHeight*(y-1), (x-1+len)*xvt.charWidth, y*xvt.charHeight, xvt.textPaint);
					}

					if (myconfig.param_hotspot) {
						// mark hotspot
						if (    (p & 0x20000000)==0x20000000) {
							if ( (p & vram.NONDISPLAY) != vram.NONDISPLAY) {
								xvt.textPaint.setColor(0xff808080);
								xvt.mycanvas.drawRect(xvt.charWidth*(x-1), xvt.charHeight*(y-1)-xvt.charAscent, (x-1+len)*xvt.charWidth, (y-1)*xvt.charHeight, xvt.textPaint); // bund kanten

							}
						}
					}

					// cursor on
					if (((p & DISPLAY_CURSOR)==DISPLAY_CURSOR)) {
						// test if cursor is visible
						if (tn5250_main.cursor_on ) {
							// A cursor on a nondisplay cell turns its text into the cursor color.
							if (((p & NONDISPLAY)==NONDISPLAY)) bg_color = myconfig.param_color_cursor;

							xvt.textPaint.setColor(myconfig.param_color_cursor);
							xvt.mycanvas.drawRect(xvt.charWidth*(x-1), xvt.charHeight*(y-1)-xvt.charAscent, (x-1+1)*xvt.charWidth, (y-1)*xvt.charHeight, xvt.textPaint); //a til b
						}

					}


					// draw the characters

					xvt.textPaint.setColor(bg_color);


					// The baseline is the cell's bottom minus the font descent, so descenders stay
					// inside the row.
					xvt.mycanvas.drawText(chars, x, len, (x-1)*xvt.charWidth, y*xvt.charHeight-xvt.charDescent, xvt.textPaint); // has chars

					// support for underline
					if ((p & UNDERSCORE) == UNDERSCORE) {
						xvt.textPaint.setColor(bg_color);  
						xvt.mycanvas.drawLine(xvt.charWidth*(x-1), xvt.charHeight*y-1, (x-1+len)*xvt.charWidth, xvt.charHeight*y-1, xvt.textPaint);
					}
					// Skips the rest of the run; the loop's own increment moves x to the first
					// cell after it.
					x += len - 1;
				}
				if (y ==l_cursor_y) {
					line[l_cursor_x] = (line[l_cursor_x]  & (~ (vram.DISPLAY_CURSOR & 0xffff0000)));
				}                    
			}

		}
		// Remembered so the next pass also repaints the row the cursor left.
		last_cursor_y =l_cursor_y;  // remember last line updated for cursor 

		// paint status line
		xvt.textPaint.setColor(Color.RED);

		// After the loop y equals HEIGHT+1, so the red band and the green getdisp25 text occupy
		// the row below the screen rows.
		xvt.mycanvas.drawRect(0, xvt.bmp_height-xvt.charHeight+2, 
				xvt.bmp_width, xvt.bmp_height-xvt.charHeight+xvt.charHeight,  
				xvt.textPaint); // bund

		xvt.textPaint.setColor(myconfig.param_color_green);
		xvt.mycanvas.drawText(xvt.getdisp25(tn5250_main.online), 
				xvt.charWidth, y*xvt.charHeight-xvt.charDescent, xvt.textPaint);
		tn5250_main.disp25=false;
	}


	/**
	 * rewrite_screen repaints the bitmap from vram and then invalidates; reload_screen only
	 * redraws the existing bitmap with the current zoom and offsets.
	 */
	public void rewrite_screen() {
		localdraw(1);
		this.invalidate();
	}

	public void reload_screen() {
		this.invalidate();
	}


	public void check_cursor() {
	}

	/**
	 * Absolute difference; the int overload serves the offset comparisons in panning.
	 */
	private float mydiff(float q, float v) {
		if (q>v) return q-v;
		return v-q;
	}
	private float mydiff(int q, int v) {
		if (q>v) return q-v;
		return v-q;
	}
}
