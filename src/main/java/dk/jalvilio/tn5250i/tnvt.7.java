package dk.jalvilio.tn5250i;

public class tnvt
{

	private byte[] response_data;

	private MySessionActivity tn5250_main;

	private tnvid vram;

	private boolean[] ft_used;

	private int[] ft_address;

	private int[] ft_format;

	private int[] ft_length;

	private boolean[] ft_adjusted_flag;

	private boolean[] ft_virgin;

	boolean numeric_bug;

	private boolean insert_mode;

	public boolean keyboard_open;

	public boolean keyboard_bug;

	public boolean keyboard_bug_fer;

	public int WIDTH5250;

	public int HEIGHT5250;

	private int X5250SIZE;

	public int cursor_y;

	public int cursor_x;

	private int cursor_ic_y;

	private int cursor_ic_x;

	private int[] display;

	private int read_waiting;

	private boolean master_mdt;

	public boolean x_wait;

	public boolean pre_help_state;

	private boolean response;

	private int[] ebcdic_ascii;

	private int[] att_table;

	private void insert_here(int field, int adr)
	{
		int i;
		// Shifts the field one cell right from adr, walking downward so each cell is copied before
		// it is overwritten. The last character of the field is lost, which is why can_insert_here
		// demands it be blank.
		int adr_end = ft_address[field] + ft_length[field] - 1;
		// Formats with 0x700 keep their last position out of typing, so the shift stops one cell
		// earlier.
		if ((ft_format[field] & 0x700) == 0x700)
		{
			adr_end--;
		}

		for (i = adr_end; i > adr; i--)
		{
			display[i] = display[i - 1];
		}
	}

	private void goto_next_field(int field)
	{
		// Field slots run from 1 to 299 and wrap, and slot 0 is never visited. Unused fields and
		// fields flagged 0x2000 are skipped. If no other field qualifies, the cursor lands on the
		// starting field itself.
		int i = field + 1;

		if (i >= 300)
		{
			i = 1;
		}
		while ((i != field) && ((!ft_used[i]) || ((ft_format[i] & 0x2000) == 0x2000)))
		{
			i++;
			if (i >= 300)
			{
				i = 1;
			}
		}
		adr_to_cursor(ft_address[i]);
	}

	private void goto_previous_field(int field)
	{
		int i = field - 1;

		if (i <= 0)
		{
			i = 299;
		}
		while ((i != field) && ((!ft_used[i]) || ((ft_format[i] & 0x2000) == 0x2000)))
		{
			i--;
			if (i < 1)
			{
				i = 299;
			}
		}
		adr_to_cursor(ft_address[i]);
	}

	private boolean check_input(int aid)
	{
		int x;
		int adr;

		x = 1;
		// Scanning stops at the first unused slot, so fields are expected to fill slots from 1
		// upward without gaps.
		while ((x < 300) && (ft_used[x] == true))
		{
			if (((ft_format[x] & 0x700) == 0x300))
			{
				if ((ft_length[x] > 0) && ((ft_format[x] & 0x2000) != 0x2000) && ((ft_format[x] & 0x700) != 0x600))
				{
					adr = ft_address[x] + ft_length[x];
					if ((byte) (display[adr - 1] & 0xff) == to_ebcdic('-'))
					{
						if ((display[adr - 2] & 0xff) < to_ebcdic('0'))
						{
							keyboard_bug = true;
							keyboard_open = true;
							adr_to_cursor(adr - 2);
							return false;
						}
					}
				}
			}
			if (aid == 0xf1)
			{
				if (((ft_format[x] & 0x8) == 0x8) && (ft_length[x] > 0) && ((ft_format[x] & 0x2000) != 0x2000) && ((ft_format[x] & 0x700) != 0x600) && ((ft_format[x] & 0x800) == 0x0000))
				{
					adr_to_cursor(ft_address[x]);
					keyboard_open = true;
					keyboard_bug = true;
					return false;
				}
			}
			x++;
		}

		return true;
	}

	private void reformat(int field)
	{
		int adr, x, y;
		int[] a = new int[ft_length[field]];

		adr = ft_address[field];
		x = 0;
		y = 1;

		// Only the first run of EBCDIC digits 0xF0 to 0xF9 is kept. Scanning stops at the first
		// non-digit after a digit.
		for (adr = ft_address[field]; ((y != 0) && (adr < ft_address[field] +ft_length[field])); adr++)
		{
			if ((display[adr] >= 0xf0) && (display[adr] <= 0xf9))
			{
				a[x] = display[adr];
				x++;
			} else
			{
				if (x != 0)
				{
					y = 0;
				}
			}
		}
		for (int i = ft_address[field]; (i < ft_address[field] + (ft_length[field] - 1)); i++)
		{
			display[i] = 0x00;
		}

		// Digits are right-aligned ending one cell before the last position, which is left
		// untouched. For a 6-cell field holding F1 F2 40 40 40 60, the result is 00 00 00 F1 F2
		// 60.
		adr = ft_address[field] + (ft_length[field] - 2);
		while (x > 0)
		{
			x--;
			display[adr] = a[x];
			adr--;
		}
	}

	void update_vram_pos(int x, int y)
	{
		int c;
		int ch;
		ch = vram.read(x, y);
		// Keeps the attribute bits already in the vram cell and replaces only the character byte.
		ch = ch & ~0xff;
		c = ebcdic_ascii[(display[cursor_to_adr(y, x)]) & 0xff];

		ch |= c;
		vram.rawwrite(ch, x, y);

		tn5250_main.terminal.localdraw(2);

	}



	public void autologin(String user, String pass) {
		for (int i=0; i<user.length(); i++) {
			do_local_edit((int)user.charAt(i), false);
		}
		// When the user name is shorter than 10 characters, keypress_5250(3, " ") is sent before
		// the password is typed.
		if (user.length() < 10) {
			keypress_5250(3, " ");
		}

		for (int i=0; i<pass.length(); i++) {
			do_local_edit((int)pass.charAt(i), false);
		}

		// 241 is 0xF1, the same aid the field auto-enter sends.
		autoenter(241);
	}


	void update_vram()
	{
		char c = ' ';
		int x;
		int y;
		int ch;
		int pos;
		int att;
		int att_code;

		x = 0;
		y = 0;
		att = 0x40000;
		for (pos = 0; pos < X5250SIZE; pos++)
		{
			ch = display[pos];

			// Bit 0x8000000 marks an attribute cell. Codes 32 to 63 index att_table, and any other
			// code falls back to the default attribute 0x40000.
			if ((ch & 0x8000000) == 0x8000000)
			{
				// attribute position, shown as a blank
				att_code = (ch & 0xff0000) >> 16;
				if ((att_code >= 32) && (att_code <= 63))
				{
					att = att_table[att_code - 32];
				} else
				{
					att = 0x40000;
				}
				c = ' ';
				vram.rawwrite(c, y + 1, x + 1);
			} else
			{
				if (((att & 0x800000) == 0x800000) && ((ch == 0x00) || (ch == 0x40)))
				{
					if (myconfig.param_field_separator == true)
					{
						c = (char) 0xb7;
					} else
					{
						c = ' ';
					}

					// Nulls and EBCDIC blanks inside attributes with bit 0x800000 are drawn as a
					// middle dot or a blank, depending on the setting.
					ch = att + c;
					vram.rawwrite(ch, y + 1, x + 1);
				} else
				{
					// 0x1C is the fill written by do_dup and shows as '*'.
					if ((ch & 0xffff) == 0x1c)
					{
						c = '*';
						ch = att + c;
						vram.rawwrite(ch, y + 1, x + 1);
					} else
					{
						// Values wider than one byte cannot be converted and show as '#' with the
						// extra attribute bit 0x100000.
						if ((ch & 0xffff) > 0xff)
						{
							c = '#';
							ch = (att | 0x100000) + c;
							vram.rawwrite(ch, y + 1, x + 1);
						} else
						{
							ch = to_ascii(ch & 0xff) + att;
							vram.rawwrite(ch, y + 1, x + 1);
						}
					}
				}
			}

			x++;
			if (x >= WIDTH5250)
			{
				x = 0;
				y++;
				if (y >= HEIGHT5250)
				{
					x = 0;
					y = 0;
				}
			}

		}

		vram.makehotspots();
		tn5250_main.terminal.localdraw(3);
	}

	boolean can_insert_here(int field) {
		// Overwrite mode never shifts, so any position is accepted.
		if (insert_mode==false) {
			return true;
		}
		int adr = ft_address[field] + ft_length[field];

		if ((ft_format[field] & 0x700) == 0x700) {
			adr--;
		}

		if (adr<=0) {
			return true;
		}

		byte b = (byte)(display[adr-1] & 0xff);

		// In insert mode, typing is allowed only while the last usable cell is null or blank, so
		// the shift drops nothing.
		if (b==0x00 || b==0x40) {
			return true;
		} else {
			keyboard_bug=true;
			return false;
		}
	}

	public void do_local_edit(int keycode, boolean backtab)
	{
		int adr;
		int field;
		boolean redraw;
		int ic_x = -1;
		int ic_y = -1;


		keyboard_bug = false;

		if ( (myconfig.param_ignorexhelp == false)&& (pre_help_state) ) {
			return;
		}

		// Maps the euro sign U+20AC to 0x80 so it fits in the single byte passed to to_ebcdic.
		if (keycode == 0x20ac) {
			keycode = 0x80;
		}

		if (pre_help_state)
			return;

		redraw = false;

		switch (keycode) {
		case 0x8:
		case 0x7f:
		case -8:
			master_mdt = true;
			field = get_field();

			if ((field > 0) && ((ft_format[field] & 0x2000) != 0x2000)) {
				int cur_pos;
				int right_pos;
				int i;

				// The cursor steps left only while it stays inside the field.
				if (cursor_x > 1) {
					if (cursor_to_adr(cursor_x, cursor_y) > ft_address[field]) {
						cursor_x--;
					}
				}

				cur_pos = cursor_to_adr(cursor_x, cursor_y);
				right_pos = ft_address[field] + ft_length[field] - 1;

				if ((ft_format[field] & 0x700) == 1792) {
					right_pos--;
					if (cur_pos > right_pos) {
						tn5250_main.disp25 = true;
						keyboard_bug = true;
						break;
					}
				}

				// Closes the gap by moving the rest of the field left and blanking the last usable
				// cell.
				for (i = cur_pos + 1; i <= right_pos; i++) {
					display[i - 1] = display[i];
				}

				display[i - 1] = to_ebcdic(' ');
				ft_format[field] = ft_format[field] | 0x0800;

			}
			redraw = true;
			break;

		case 0x0d:
			// ENTER
			keypress_5250(46, "ENTER");
			break;

		case 0x09:
			// TAB or BTAB
			field = get_field();
			// A field requiring field exit (0x40) that has MDT set blocks TAB until field exit is
			// used.
			if ((field > 0) && (myconfig.param_fieldexit == true) && (ft_adjusted_flag[field] == false) && (ft_length[field] > 1)) {
				if (((ft_format[field] & 0x40) == 0x40) && ((ft_format[field] & 0x800) == 0x800)) {
					keyboard_bug = true;
					keyboard_bug_fer = true;
					break;
				}
			}

			if (field > 0) {
				if (backtab) {
					if (ft_address[field] == cursor_to_adr(cursor_x, cursor_y)) {
						goto_previous_field(field);
					} else {

						adr_to_cursor(ft_address[field]);

					}
				} else {
					goto_next_field(field);
				}
			} else {
				adr = cursor_to_adr(cursor_x, cursor_y);
				// Outside a field, the cursor walks back until it lands in an input field.
				while ((adr > 0) && (get_field_input() == 0)) {
					adr--;
					adr_to_cursor(adr);
				}

				field = get_field();
				if ((field > 0) && ((ft_format[field] & 0x2000) != 0x2000)) {

					if (backtab) {
						adr_to_cursor(ft_address[field]);

					} else {
						goto_next_field(field);
					}
				} else {
					int i = 1;
					while ((i < 300) && (ft_used[i]) && ((ft_format[i] & 0x2000) == 0x2000)) {
						i++;
					}
					if (((ft_format[i] & 0x2000) != 0x2000)&&(ft_used[i])) {
						adr_to_cursor(ft_address[i]);
					}
				}

			}
			break;

		default:
			master_mdt = true;
			adr = cursor_to_adr(cursor_x, cursor_y);
			field = get_field();

			if (insert_mode == false) {
				// In overwrite mode only the typed cell changes, so the cursor position is kept
				// and only that cell is redrawn. Insert mode shifts the field and needs a full
				// redraw.
				ic_x = cursor_x;
				ic_y = cursor_y;
			} else {
				ic_x = -1;
				ic_y=-1;
			}


			if ((field <= 0) || ((ft_format[field] & 0x2000) == 0x2000) || (legal_input(keycode, field) == false)) {
				keyboard_bug = true;
				tn5250_main.disp25 = true;
				break;
			}

			if ((ft_format[field] & 0x20) == 0x20) {
				keycode = Character.toUpperCase((char) keycode);
			}

			ft_format[field] = ft_format[field] & (~(0x8000));
			ft_format[field] = ft_format[field] & (~(0x4000));

			// Rejects overwriting a printable character in the last cell of a field requiring
			// field exit once it has been filled.
			if ((ft_virgin[field] == false) && ((display[adr] & 0xff) > 0x40) && ((ft_format[field] & 0x40) == 0x40) && (adr + 1 == ft_address[field] + ft_length[field])) {
				keyboard_bug = true;
				break;
			}

			if ((ft_format[field] & 0x700) == 1792) {
				if (adr + 1 < ft_address[field] + ft_length[field]) {
					if (can_insert_here(field) ==true) {
						if (insert_mode == true) {
							insert_here(field, adr);
						}
						display[adr] = to_ebcdic((byte) (keycode & 0xff));
						adr++;
						// the cursor is not moved onto the last position of the field
						if (adr + 1 < ft_address[field] + ft_length[field]) {
							adr_to_cursor(adr);
						} else {
							ft_virgin[field] = false;
						}
						ft_format[field] |= 0x800;
					}
				} else {
					tn5250_main.disp25 = true;
					keyboard_bug = true;
				}
			} else if (can_insert_here(field) ==true) {
				if (insert_mode == true) {
					insert_here(field, adr);
				}
				display[adr] = to_ebcdic((byte) (keycode & 0xff));
				if (insert_mode == true) {
					if (adr + 1 < ft_address[field] + ft_length[field]) {
						adr_to_cursor(adr + 1);
					}
				}

				adr++;
				if (adr >= ft_address[field] + ft_length[field]) {
					ft_virgin[field] = false;
				}

				ft_format[field] = ft_format[field] | 0x800;

				if (!(insert_mode == true)) { //edit autoenter
					if (adr < ft_address[field] + ft_length[field]) {
						adr_to_cursor(adr);
					} else {
						// A full field flagged 0x80 and not requiring field exit sends the aid
						// itself. Otherwise it advances, except for formats 5, 6 and 0x700.
						if (((ft_format[field] & 0x80) == 0x80) && ((ft_format[field] & 0x40) != 0x40)) {



							autoenter(0xf1);
							response = true;
							keyboard_open = false;
							x_wait = true;



						} else if (((ft_format[field] & 0x40) != 0x40) && ((ft_format[field] & 0x7) != 0x6) && ((ft_format[field] & 0x7) != 0x5) && ((ft_format[field] & 0x700) != 0x700)) {
							ft_virgin[field] = true;
							goto_next_field(field);
						}
					}
				}
			}
			redraw = true;
		}

		// Drawing is skipped while pasting.
		if ((redraw == true) && (!tn5250_main.paste_flag)) {
			if (ic_y == -1) {
				update_vram();
			} else {
				update_vram_pos(ic_y, ic_x);
			}
		}

	}

	void do_new_line()
	{
		int field, first_field;
		int adr, i;
		int start_y;

		field = get_field();

		if (field > 0) {
			first_field = field;
			start_y = cursor_y;
			do {
				// Stops at the first field on a different row, or after cycling back to the
				// starting field.
				if (start_y != cursor_y)
					break;

				goto_next_field(field);
				field = get_field();
			} while (field != first_field);
		} else {


			adr = cursor_to_adr(cursor_x, cursor_y);
			while ((adr != 0) && (get_field_input() == 0)) {
				adr--;
				adr_to_cursor(adr);
			}

			field = get_field();
			if ((field != 0) && ((ft_format[field] & 0x2000) != 0x2000)) {
				goto_next_field(field);
			} else {
				i = 1;
				while ((i < 300) && (ft_used[i]) && ((ft_format[i] & 0x2000) == 0x2000))
					i++;
				if (((ft_format[i] & 0x2000) != 0x2000)&&(ft_used[i])) {
					adr_to_cursor(ft_address[i]);
				}
			}
		}
	}

	void erase_character()
	{
		int adr_end, adr, field;

		field = get_field();
		if ((field > 0) && ((ft_format[field] & 0x2000) != 0x2000)) {
			adr = cursor_to_adr(cursor_x, cursor_y);
			adr_end = ft_address[field] + ft_length[field] - 1;
			// On the reserved last position of a 0x700 field, only that cell is cleared to null.
			if ((ft_format[field] & 0x700) == 1792) {
				adr_end--;
				if (adr > adr_end) {
					display[adr] = 0x00;
					update_vram();
					return;
				}

			}
			do {
				adr++;
				if (adr > adr_end)
					break;

				display[adr - 1] = display[adr];

			} while (true);

			display[adr - 1] = to_ebcdic(' ');

			ft_format[field] = ft_format[field] | 0x800;
		}

		update_vram();

	}

	private void do_dup()
	{
		int field;
		int adr;

		field = get_field();
		master_mdt = true;

		if ((field != 0) && ((ft_format[field] & 0x2000) != 0x2000)) {
			// With bit 0x1000 the rest of the field is filled with 0x1C. Otherwise 0x1C is typed
			// as a normal key and must pass legal_input.
			if ((ft_format[field] & 0x1000) == 0x1000) {
				adr = cursor_to_adr(cursor_x, cursor_y);
				ft_format[field] = ft_format[field] | 0x800;
				for (; adr < ft_address[field] + ft_length[field]; adr++) {
					display[adr] = 0x1c;
				}
				do_local_edit(0x09, false);// do TAB instead

			} else {
				do_local_edit(0x1C, false);
				do_local_edit(0x09, false);

			}
		}

		update_vram();


	}

	boolean keypressed_aid(int aid)
	{
		int field;
		int i;

		// While help is pending, only aid 0xF3 gets through.
		if (  ((myconfig.param_ignorexhelp == false) && (pre_help_state)) && (aid != 0xf3))
		{
			return false;
		}

		switch (aid)
		{
		case 0xF8: {// EKEY
			int target_x;
			int target_y;

			if (cursor_ic_x == 1 || cursor_ic_y == 1) {
				i = 1;
				while ((i < 300) && ft_used[i] && (ft_format[i] & 0x2000) == 0x2000)
					i++;

				if ((i == 300) || (ft_used[i] == false)) {
					// No field found. Go to line 1 col 1
					target_y = 1;
					target_x = 1;
				} else {
					// Screen addresses are 0-based while rows and columns are 1-based. With
					// WIDTH5250 80, address 165 gives row 1 + 2 = 3 and column 1 + 165 - 160 = 6.
					target_y = 1 + ft_address[i] / WIDTH5250;
					target_x = 1 + ft_address[i] - ((target_y - 1) *WIDTH5250);
				}
			} else {
				target_x = cursor_ic_x;
				target_y = cursor_ic_y;
			}

			if ((cursor_y == target_y) && (cursor_x == target_x)) {
				// The cursor is already on the target, so a reply carrying row, column and aid in
				// bytes 10 to 12 is built. Otherwise the cursor only moves.
				make_tnheader(0x3, 0x3, 0);
				response_data[10] = (byte) cursor_y;
				response_data[11] = (byte) cursor_x;
				response_data[12] = (byte) aid;
			} else {
				cursor_x = target_x;
				cursor_y = target_y;
				check_new_cursor();
			}
		}
			// Returns at once, so the second switch and do_read never run for this aid.
			return response;

		case 0xBD: /* Clear Screen */
			// After clearing, control continues into the second switch, where default sends the
			// aid.
			for (i = 0; i < X5250SIZE; i++) {
				display[i] = 0;
			}
			update_vram();
			break;
		}

		switch (aid) {
		case 0xF1: /* ATTN */
			field = get_field();
			if ((field > 0) && (ft_adjusted_flag[field] == false)) {
				if ((ft_length[field] > 1) && (myconfig.param_fieldexit == true)) {
					/* field exit required and MDT set */
					if (((ft_format[field] & 0x40) == 0x40) && ((ft_format[field] & 0x800) == 0x800)) {
						keyboard_bug = true;
						keyboard_bug_fer = true;
						return false;
					}
				}
			}

			// When read_waiting is not 2 or 3, control falls through to default and data is sent
			// without the field checks.
			if ((read_waiting == 2) || (read_waiting == 3)) {
				for (i = 1; ((i < 300) && (ft_used[i] == true)); i++) {
					if (((ft_format[i] & 8) == 8) && ((ft_format[i] & 0x2000) != 0x2000) && ((ft_format[i] & 0x700) != 0x600) && ((ft_format[i] & 0x800) != 0x0800)) {
						keyboard_bug = true;
						numeric_bug = false;

						adr_to_cursor(ft_address[i]);

						return false;
					}
				}

				for (i = 1; ((i < 300) && (ft_used[i] == true)); i++) {
					if (((ft_format[i] & 0x7) == 0x7) && ((ft_format[i] & 0x2000) != 0x2000) && ((ft_format[i] & 0x800) == 0x0800) && ((ft_format[i] & 0x700) != 0x600) && (is_filled(i) == false)) {
						keyboard_bug = true;
						numeric_bug = false;

						adr_to_cursor(ft_address[i]);

						return false;
					}
				}

				do_read(aid);
				break;
			}

		default:
			// Actually send data
			do_read(aid);
			break;
		}

		return response;
	}
}
