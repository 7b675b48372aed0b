package dk.jalvilio.tn5250i;

public class tnvt {

    private byte response_data[];
    private boolean ft_used[];
    private int ft_address[];
    private int ft_control2[];
    private int ft_format[];
    private int ft_length[];
    private int soh_data;
    private int aidkey;
    private boolean prog_error;
    private int prog_error_index;
    public boolean alternate;
    private boolean insert_mode;
    public boolean keyboard_open;
    private boolean last_adr_1_0;
    public int WIDTH5250, HEIGHT5250;
    private int X5250SIZE;
    public int cursor_y, cursor_x;
    private int cursor_ic_y, cursor_ic_x;
    private boolean ic_order_in_frame;
    private int mc_cursor_x, mc_cursor_y;
    private boolean mc_flag;
    private int buffer_adr;
    private boolean graphics_mode;
    private int display[];
    private int datasize;
    private int soh_pointer;
    private int read_waiting;
    private int read_buffer[];
    public boolean x_wait;
    private int error_line_y;
    private boolean response;

    private int do_wtd(String data_spaced, int i, int data_len)
    {
        int code;
        int loop;
        int loop2;
        int old_buffer_adr;
        int x;
        int fcw1, fcw2, ffw;
        int field_len;
        int field_end;
        boolean kbd_open;
        boolean saved;
        char ic_byte;
        char fill_char;


        i++;

        // Check for cc1 byte
        if (i > data_len)
        {
            prog_error = true;
            prog_error_index = i-1;
            return data_len;
        }
        else
        {
            do_cc1(data_spaced.charAt(i-1));
            kbd_open = keyboard_open;
            last_adr_1_0 = false;
        };

        // Save ic_byte (use for cc2)
        ic_byte = data_spaced.charAt(i);

        // Last position of the previous field, -1 if none since the last SBA
        field_end = -1;

        // Start WTD loop
        for (loop = i+1; loop<=data_len; loop++)
        {
            // Exit loop if this is a cc2 char
            if (data_spaced.charAt(loop) == 4)
            {
           	   break;
            }
        	else code = data_spaced.charAt(loop);

            if (graphics_mode)
            {
                if (code == 0x95) graphics_mode = false;
            }
            else
            {
                // Check for various orders
                switch(code)
                {
                    case 0x0f:
                        datasize = 1;
                    	break;

                    case 0xff:
                        if (loop == i+1) graphics_mode = true;
                        else
                        {
                            save_normal_data(0, code);
                        }
                    	break;

                    case 0x0e:
                        datasize = 2;
                    	break;

                    case 0x13:
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        ic_order_in_frame = true;
                        mc_flag = false;
                        cursor_ic_y = data_spaced.charAt(loop+1);
                        cursor_ic_x = data_spaced.charAt(loop+2);
                        cursor_x = cursor_ic_x;
                        cursor_y = cursor_ic_y;
                        check_new_cursor();
                        loop += 2;
                        kbd_open = true;
                        break;

                    case 0x14:
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        mc_flag = true;
                        mc_cursor_y = data_spaced.charAt(loop+1);
                        mc_cursor_x = data_spaced.charAt(loop+2);
                        loop += 2;
                        kbd_open = true;
                        break;

                    case 0x15:
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        code = (data_spaced.charAt(loop+1) << 8) + data_spaced.charAt(loop+2);
                        if (loop+1 +code > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        // Skip the whole order including its length bytes
                        loop += code;
                        break;

                    case 0x11:
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        old_buffer_adr = cursor_to_adr(data_spaced.charAt(loop+2), data_spaced.charAt(loop+1));
                        if (data_spaced.charAt(loop+2) == 0 && data_spaced.charAt(loop+1) == 1) last_adr_1_0 = true; else last_adr_1_0 = false;
                        loop += 2;
                        if (old_buffer_adr < X5250SIZE) buffer_adr = old_buffer_adr;
                        field_end = -1;
                        break;

                    case 0x02:
                        if (loop+3 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        old_buffer_adr = buffer_adr;
                        code = cursor_to_adr(data_spaced.charAt(loop+2), data_spaced.charAt(loop+1));
                        loop += 2;
                        if (code >= X5250SIZE || buffer_adr > code)
                        {
                            prog_error = true;
                            prog_error_index = loop-2;
                            return data_len;
                        }
                        else
                        {
                            fill_char = data_spaced.charAt(loop+1);

                            while (buffer_adr <= code)
                            {
                                display[buffer_adr] = fill_char & 0xFFFF;
                                buffer_adr++;
                            }
                            for (loop2 = 0; loop2<300; loop2++)
                            {
                                if (ft_used[loop2])
                                {
                                    if (ft_address[loop2]-1 >= old_buffer_adr)
                                      if (ft_address[loop2]-1 < buffer_adr)
                                        if (buffer_adr != 0)
                                        {
                                            if ((ft_control2[loop2] & 0x8600) != 0x8600)
                                            {
                                        		ft_format[loop2] = (ft_format[loop2] | 0x2000);
                                                ft_length[loop2] = 0;
                                                ft_format[loop2] = (ft_format[loop2] & (~ 0x800));
                                            }
                                        }
                                }
                            }
                            if (buffer_adr >= X5250SIZE) buffer_adr = 0;
                        }
                        loop++;
                        break;

                    case 0x01:
                        // SOH
                        if (loop+1 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        code = data_spaced.charAt(loop+1);
                        if (loop+1+code > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        soh_data = 0;
                        if (code >= 3) soh_pointer = data_spaced.charAt(loop+4);
                        if (code >= 4)
                        {
                            x = data_spaced.charAt(loop+5);
                            if (x > 0 && x <= HEIGHT5250) error_line_y = x;
                            if (code >= 5)
                            {
                                if (loop+8 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                soh_data = (data_spaced.charAt(loop+6) << 16) + (data_spaced.charAt(loop+7) << 8) + data_spaced.charAt(loop+8);
                            }
                        }

                        // Clear fields table
                        for (loop2 = 0; loop2<300; loop2++) ft_used[loop2] = false;

                        cursor_ic_x = 1;
                        cursor_ic_y = 1;
                        mc_flag = false;
                        loop += (code+1);

                    	kbd_open = false;

                        break;

                    case 0x1d:
                        // Start of field
                        loop++;
                        if (loop > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop-1;
                            return data_len;
                        }
                        fcw1 = 0;
                        fcw2 = 0;
                        ffw = 0;
                        // Read the control words up to the attribute byte
                        for (; loop <= data_len && (data_spaced.charAt(loop) & 0xE0) != 0x20; loop += 2)
                        {
                            x = data_spaced.charAt(loop);
                            if ((x & 0xFF) == 0x84)
                            {
                                if (loop+1 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                fcw2 = (x << 8) + data_spaced.charAt(loop+1);
                            }
                            else if ((x & 0xFF) == 0x80)
                            {
                                if (loop+1 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                fcw1 = (x << 8) + data_spaced.charAt(loop+1);
                            }
                            else if ((x & 0xC0) == 0x40)
                            {
                                if (loop+1 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                ffw = (x << 8) + data_spaced.charAt(loop+1);
                            }
                            else if ((x & 0xFF) == 0x86)
                            {
                                if (loop+1 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                if ((data_spaced.charAt(loop+1) & 0xFF) <= 3)
                                    fcw2 = (x << 8) + data_spaced.charAt(loop+1);
                            }
                        }
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        field_len = (data_spaced.charAt(loop+1) << 8) + data_spaced.charAt(loop+2);
                        if (field_end != -1) buffer_adr = field_end+1;
                        if (field_len > X5250SIZE - buffer_adr - 1)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        if (last_adr_1_0) saved = save_field(fcw1, fcw2, ffw, data_spaced.charAt(loop), 0, field_len);
                        else saved = save_field(fcw1, fcw2, ffw, data_spaced.charAt(loop), buffer_adr+1, field_len);
                        // Attribute in front of the field
                        display[buffer_adr] = 0x8000000 | data_spaced.charAt(loop) << 16;
                        x = field_len + buffer_adr + 1;
                        if (x < X5250SIZE)
                        {
                            // Normal attribute after the field
                            if (saved) display[x] = 0x8200000;
                            field_end = x-1;
                        }
                        buffer_adr++;
                        if (buffer_adr >= X5250SIZE) buffer_adr = 0;
                        loop += 2;
                        break;

                    case 0x10:
                        if (loop+2 > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        code = data_spaced.charAt(loop+1);
                        code = (code << 8) + data_spaced.charAt(loop+2);
                        if (loop+2 +code > data_len)
                        {
                            prog_error = true;
                            prog_error_index = loop;
                            return data_len;
                        }
                        for (loop2 = 0; loop2<code; loop2++)
                            save_normal_data(0, data_spaced.charAt(loop+3+loop2) & 0xFF);
                        loop += (code+2);
                        break;

                    case 0x03:
                        // Skip order and its parameters
                        loop += 4;
                    	break;

                    default:
                        if (datasize == 2)
                        {
                            if (code < 0x40)
                            {
                                save_normal_data(0, code);
                                datasize = 1;
                            }
                            else
                            {
                                if (loop+1 > data_len)
                                {
                                    prog_error = true;
                                    prog_error_index = loop;
                                    return data_len;
                                }
                                save_normal_data(code, data_spaced.charAt(loop+1));
                                loop++;
                            }
                        }
                        else save_normal_data(0, code);
                        break;
                }
            }
        }
        if (ic_order_in_frame == false)
            if (kbd_open == false || (cursor_x == 1 && cursor_y == 1))
            {
                loop2 = 1;
                while (loop2 < 300 && ft_used[loop2] && (ft_format[loop2] & 0x2000) == 0x2000)
                    loop2++;
                if (loop2 < 300 && (ft_format[loop2] & 0x2000) != 0x2000 && ft_used[loop2])
                    adr_to_cursor(ft_address[loop2]);
                else
                {
                    cursor_x = 1;
                    cursor_y = 1;
                }
            }

        // Do cc2 byte
        do_cc2(ic_byte);
        return loop;
    }

	public void init_all()
    {
        int loop;

        for (loop = 0; loop<3564; loop++) display[loop] = 0;
        for (loop = 0; loop<300; loop++) ft_used[loop] = false;
        error_line_y = HEIGHT5250;
        insert_mode = false;
        read_waiting = 0;
        cursor_ic_x = 1;
        cursor_ic_y = 1;
        mc_flag = false;
        mc_cursor_x = 1;
        mc_cursor_y = 1;
        cursor_x = 1;
        cursor_y = 1;
        if (alternate)
        {
            alternate = false;
            new_screen_size(24);
        }
        buffer_adr = 0;
    	keyboard_open = false;
    }

    public synchronized byte[] read()
    {
    	byte data[];
    	
    	if (response)
    	{
    		if (aidkey != 2 && aidkey != 4 && aidkey != 0)
    			x_wait = true;
    		response = false;
    		return(this.response_data);
    	}
    	else
    	{
		  data = new byte[0];
		  return(data);
    	}
    }

    int get_field()
    {
        int i, size;
        int cursor_adr;

        cursor_adr = cursor_to_adr(cursor_x, cursor_y);
        for (i = 1;i <300 && ft_used[i]; i++)
        {
            size = ft_length[i];
            if (size == 0) size = 1;

            if (cursor_adr >= ft_address[i] && cursor_adr < ft_address[i]+size)
            {
                return (i);
            }
        }
        return (0);
    }

    public int get_field_index(int x, int y) {
        int i, size;
        int cursor_adr;

        cursor_adr = cursor_to_adr(x, y);
        for (i = 1; i < 300 && ft_used[i]; i++) {
            size = ft_length[i];
            if (size == 0) size = 1;

            if (cursor_adr >= ft_address[i] && cursor_adr < ft_address[i] + size) {
                return (i);
            }
        }
        return (0);
    }

    int get_field_input()
    {
        int i, size;
        int cursor_adr;

        cursor_adr = cursor_to_adr(cursor_x, cursor_y);
        for (i = 1;i <300 && ft_used[i]; i++)
        {
            size = ft_length[i];
            if (cursor_adr >= ft_address[i] && cursor_adr < ft_address[i]+size)
            {
                if ((ft_format[i] & 0x2000) != 0x2000)
                	return (i);
                return (0);
            }
        }
        return (0);
    }

	private void erase_all_input()
    {
      int loop, loop2, cursor_adr;

      for (loop=1; loop<300; loop++)
      {
        if (ft_used[loop] == false) break;
        if ((ft_format[loop] & 0x800) == 0x800)
        {
          cursor_adr = ft_address[loop];
          for (loop2 = 0; loop2<ft_length[loop]; loop2++)
          {
            display[cursor_adr] = 0;
            cursor_adr++;
          }
        }
      }

      if (cursor_ic_x == 1 && cursor_ic_y == 1)
      {
        loop = 1;
        while (loop < 300 && ft_used[loop] && (ft_format[loop] & 0x2000) == 0x2000) loop++;
        if (loop < 300 && (ft_format[loop] & 0x2000) != 0x2000) adr_to_cursor(ft_address[loop]);
        else adr_to_cursor(0);
      }
      else
      {
        cursor_x = cursor_ic_x;
        cursor_y = cursor_ic_y;
      }
      update_vram();
	}

    private boolean is_filled(int num)
    {
      int lp;

      lp = ft_address[num]+ft_length[num]-1;
      if ((ft_format[num] & 0x700) == 0x700) lp--;
      for (int i = ft_address[num]; i <= lp;i++)
      {
        if ((display[i] & 0xFFFF) == 0)
		{
		  return false;
		}
	  }
      return true;
    }

	private void right_adjust(int num, int fillchar)
    {
      int i, j, end;
      int length;
      int temp[];

	  length = ft_length[num];
      end = ft_address[num]+length-1;
      if ((ft_format[num] & 0x700) == 0x700)
      {
        length--;
        end--;
      }
      temp = new int[length];
      for (i = 0; i < length;i++) temp[i] = fillchar;

      for (j = ft_address[num]; j <= end; j++)
      {
        if (display[j] == 0 || (display[j] & 0xFFFF) == to_ebcdic(0x20)) continue;
        break;
      }
      if (j > end)
      {
        if (fillchar == 0xF0) for (i = 0;i < length;i++)
        {
          display[ft_address[num]+i] = 0xF0;
        }
        return;
      }
      while (end >= ft_address[num])
      {
        if (display[end] == 0 || (display[end] & 0xFFFF) == to_ebcdic(0x20)) end--;
        else break;
      }
      for (i = length-1; end >= j; i--)
      {
        temp[i] = display[end];
        end--;
      }
      for (i = 0; i < length; i++) display[ft_address[num]+i] = temp[i];
      update_vram();
      ft_format[num] = ft_format[num] | 0x800;
    }

    public boolean do_goto(int new_x, int new_y)
    {
      cursor_x = new_x;
      cursor_y = new_y;
	  return new_x>=1 && new_x<=WIDTH5250 && new_y>=1 && new_y<=HEIGHT5250;
    }

    public int get_field_pos()
	{
	  return get_field();
	}

    public boolean do_goto_field(int index)
	{
	  goto_next_field(index);
	  return true;
	}

    private void adr_to_cursor(int adr)
    {
      cursor_y = adr / WIDTH5250;
      cursor_x = adr - (cursor_y * WIDTH5250) + 1;
      cursor_y++;
      if (cursor_y > HEIGHT5250) cursor_y = HEIGHT5250;
      if (cursor_x > WIDTH5250) cursor_x = WIDTH5250;
    }

	private boolean legal_input(int character, int field)
    {
      int maxtype, cursor_adr;

	  // No input?
      if ((ft_format[field] & 0x2000) == 0x2000) return false;

      maxtype = ft_format[field] & 0x700;
      switch(maxtype)
      {
        case 0x100:
          if ((isLetter((char)character)) || character == ',' ||
          	  character == '.' || character == '-' || character == ' ') return true;
          break;
        case 0x300:
          // Check for valid number character in a decimal type field
          if ((character >= '0' && character <= '9') || character == 44 || character == 46 || character == 32 ||
          	character == 0x2D || character == 0x2B)
          {
            cursor_adr = cursor_to_adr(cursor_x, cursor_y);
            // Check for illegal '-'
            if (character == 0x2D)
            {
            	if (cursor_adr > ft_address[field])
            	{
            		if (display[cursor_adr-1] < 0xF0 || display[cursor_adr-1] > 0xF9)
	            	{
	            		// A minus must follow a digit
	            		return false;
	            	}
            	}
            }
            return true;
          }
          break;
        case 0x500:
          if ((character >= '0' && character <= '9') || character == 0x1C) return true;
          break;
        case 0x600:
          break;
        case 0x700:
          if ((character >= '0' && character <= '9')) return true;
          break;
        default:
          return true;
      }
	  return false;
    }

    private void autoenter(int key)
    {
      int len;
      if (read_waiting == 1) len = build_read();
      else len = build_read_mdt(false);
      make_tnheader(len+3, 3, 0);
      response_data[10] = (byte)cursor_y;
      response_data[11] = (byte)cursor_x;
      response_data[12] = (byte)key;
      for (int i = 0; i<len; i++)
      {
        response_data[3+10+i] = (byte)read_buffer[i];
      }
    }

}
