package dk.jalvilio.tn5250i;

public class tnvt {
	private byte[] response_data;
	private MySessionActivity tn5250_main;
	private boolean ft_used[];
	private int ft_address[];
	private int ft_control[];
	private int ft_control2[];
	private int ft_format[];
	private int ft_length[];
	private boolean ft_adjusted_flag[];
	private boolean ft_virgin[];
	
	private int soh_data;
	private int aidkey;
	public boolean alternate;
	private boolean insert_mode;
	public boolean keyboard_open;
	private boolean cursor_blink_mode;
	public int WIDTH5250;
	public int HEIGHT5250;

	public int cursor_y;
	public int cursor_x;
	private int cursor_ic_y;
	private int cursor_ic_x;
	private int mc_cursor_x;
	private int mc_cursor_y;
	private boolean mc_flag;
	private int[] display;
	
	private int soh_pointer;
	private int read_waiting;
	private int[] read_buffer;
	private boolean master_mdt;
	private boolean message_light;
	private boolean response;

	// Restore screen, cursor and field table from saved data.
	private void restore_from_host(String buffer, int read_pos1, int read_pos2)
	{
		char		cmd;
		int		read_pos = read_pos1;
		int		write_pos = 0;
	
		buffer = do_decompress_simple(buffer,read_pos,read_pos2+1-read_pos);
		read_pos2 = buffer.length() - 1;

		cmd = buffer.charAt(read_pos++);
	
		// A size other than the current height selects a new screen size.
		if (cmd != HEIGHT5250)
		{
			if (cmd != 0x18 && cmd != 0x1b)
				 return;
			new_screen_size(cmd);
			if (cmd == 0x18)
				 alternate=false;
			else
				 alternate=true;
		}
	
		while(write_pos < WIDTH5250 * HEIGHT5250 && read_pos <= read_pos2)
		{
			display[write_pos] = (buffer.charAt(read_pos) << 16);
			display[write_pos] += buffer.charAt(read_pos + 1);
			if(buffer.charAt(read_pos) != 0x0)
				display[write_pos]|=0x8000000;
			read_pos += 2;
			write_pos++;
		}
		
		if(read_pos+6 > read_pos2)
			 return;
		
		insert_mode=(return_bool((byte)buffer.charAt(read_pos++)));
		cursor_x=buffer.charAt(read_pos++);
		cursor_y=buffer.charAt(read_pos++);
		cursor_ic_x = buffer.charAt(read_pos++);
		cursor_ic_y = buffer.charAt(read_pos++);
		master_mdt = (return_bool((byte)buffer.charAt(read_pos++)));
		read_waiting = buffer.charAt(read_pos++);
		soh_data = (buffer.charAt(read_pos++) << 16);
		soh_data += (buffer.charAt(read_pos++) << 8);
		soh_data += buffer.charAt(read_pos++);

		for(write_pos=0;write_pos<300;write_pos++)
		{
			ft_virgin[write_pos]=false;
			ft_used[write_pos]=false;
			ft_address[write_pos]=0;
			ft_control[write_pos]=0;
			ft_control2[write_pos]=0;
			ft_format[write_pos]=0;
			ft_length[write_pos]=0;
			ft_adjusted_flag[write_pos]=false;
		}
	
		write_pos=1;
		while(write_pos < 300 && read_pos + 10 <= read_pos2+1)
		{
			 ft_used[write_pos]=true;
			 ft_control[write_pos]=(buffer.charAt(read_pos++) << 8);
			 ft_control[write_pos]+=(buffer.charAt(read_pos++));
	
			 ft_control2[write_pos]=(buffer.charAt(read_pos++) << 8);
			 ft_control2[write_pos]+=(buffer.charAt(read_pos++));
	
			 ft_format[write_pos]=(buffer.charAt(read_pos++) << 8);
			 ft_format[write_pos]+=(buffer.charAt(read_pos++));
	
			 ft_length[write_pos]=(buffer.charAt(read_pos++) << 8);
			 ft_length[write_pos] += (buffer.charAt(read_pos++));
	
			 ft_address[write_pos]=(buffer.charAt(read_pos++) << 8);
			 ft_address[write_pos] += (buffer.charAt(read_pos++));
				 
			 write_pos++;
		}
	
		update_vram();	// and display
	}
	
	// This converts a screen location to index position.
	private int get_index(int y)
	{
 	  return((y-1)*WIDTH5250); 
	}

	// Shift the lines between start and stop by count lines.
	private void do_roll(boolean scrollup, int count, int start, int stop)
	{
		int y;
		int current_count;

		if(start >= stop) 
			return;

		if(scrollup == false)
		{
		  for(current_count=0;current_count < count;current_count++)
			for(y=start;y<stop;y++)
				copyline(y, y + 1);
		}
		else
		{
		
		  for(current_count=0;current_count < count;current_count++)
			for(y=stop;y>start;y--)
				copyline(y, y - 1);
		}
	}
	
	// Copies line target over line source.
	private void copyline(int source, int target)
	{
	    int count;
	    int index1;
	    int index2;
	
	    index1 = get_index(source);
	    index2 = get_index(target);
	
	    for(count = 0; count < WIDTH5250; count++, index1++, index2++)
		display[index1] = display[index2];
	}

	// Insert MDT field.
	private int insert_mdt_field(int place, int startfield, boolean dont_strip_nulls)
	{
		int x;
		int y;
		int place_1, start_pos,writeback,last_letter_pos;
		int last_bytes_stripped=0;
		boolean so=false, dup=false, fer=false;

		if ((ft_format[startfield]&0x700)==0x700)
			  so=true;	// standard shift out
		if ((ft_format[startfield]&0x700)==0x300)
			  dup=true;
		if ((ft_format[startfield]&0x8000)==0x8000)
		   fer=true;  // field exit require
	
		// Row and column of the field start.
		start_pos=ft_address[startfield];
		y=start_pos / WIDTH5250;
		x=start_pos % WIDTH5250;
		
		// Get ending byte (right margin)
		writeback=ft_length[startfield];
		last_letter_pos=start_pos+writeback-1;
		if(last_letter_pos<0 || start_pos<0 || last_letter_pos>=display.length)
			return place;
		last_bytes_stripped=display[last_letter_pos];
	
		// Strip nulls for SO data
		if (so==true)
		{
			for(writeback--;writeback>0;writeback--) {
				if(display[start_pos+writeback-1]!=0)
					break;
			}
		}
		else {
			// Strip off trailing nulls
			if (ft_control2[startfield]==0) {
				while(writeback>0 && display[start_pos+writeback-1]==0)
					writeback--;
			}
		}
			
		if(start_pos<0)
			return place;
	
		read_buffer[place++] = 0x11;
		read_buffer[place++] = y + 1;
		read_buffer[place++] = x + 1;
	
		for(place_1 = 0; place_1 < writeback; place_1++, start_pos++)
		{
			if((display[start_pos] & 0x8000000) == 0x8000000)
			{
			  read_buffer[place++] = (byte)((display[start_pos] & 0xff0000) >> 16);
			}
			else if(so && place_1 + 1 == writeback) {
				if (last_bytes_stripped==0x60) // Dup at end
					read_buffer[place++] = (byte) ((display[start_pos] & 0xf) | 0xd0);
				else
					read_buffer[place++] = (byte)(display[start_pos] & 0xff);
			}
			else
			{
		  if(ft_control2[startfield]==0)
		  {
			  // Null
			  if(!dont_strip_nulls && ((display[start_pos] & 0xff) == 0x00 || (display[start_pos] & 0xff)==0x10 || (display[start_pos] & 0xff)==0x11)) {
				  read_buffer[place++] = 0x40;
			  }
			  else if(dup == false) {
				  read_buffer[place++] = (byte)(display[start_pos] & 0xff);
			  }
			  else if(fer == true && (display[start_pos] & 0xffff) == to_ebcdic('-'))
			  {
			      // Sign by overpunch
				  if((read_buffer[place-1] & 0xff) >= 0xF0 && (read_buffer[place-1] & 0xff) <= 0xF9)
					  read_buffer[place-1]= (read_buffer[place-1] & 0xf) | 0xd0;
			  }
			  else if(fer==true && (display[start_pos] & 0xffff) == to_ebcdic('+')) {
				 ;// +
			  }
			  else
				  read_buffer[place++] = (byte)(display[start_pos] & 0xff);
		  }
		  else
		  {
			  // They want all the nulls
			  read_buffer[place++] = (byte)(display[start_pos] & 0xff);
	
		  }
			}
		}

		ft_format[startfield]&=~(0x8000);
		ft_format[startfield]&=~(0x4000);

		return place;
	}

	// Insert field into build string.
	private int insert_field(int place, int startfield)
	{
		int place_1, start_pos, writeback;
		boolean so=false, dup=false, fer=false;
	
		if ((ft_format[startfield]&0x700)==0x700)
			  so=true;	// standard shift out
		if ((ft_format[startfield]&0x700)==0x300)
			  dup=true;
		if ((ft_format[startfield]&0x8000)==0x8000)
		   fer=true;  // field exit require
	
		start_pos=ft_address[startfield];
		writeback=ft_length[startfield];
	
		if(start_pos < 0 || start_pos + writeback > display.length)
			  return place;
	
		if(so)
			  writeback--;
	
		for(place_1 = 0; place_1 < writeback;start_pos++, place_1++)
		{

			if((display[start_pos] & 0x8000000) == 0x8000000)
			{
				// Begin Field
				read_buffer[place++] = (byte)((display[start_pos] & 0xff0000) >> 16);
			}
			else 
			{
				if(so && place_1+1 ==writeback)
				{
				  if(display[start_pos+1] == 0x60)
					  read_buffer[place++] = (byte)((display[start_pos] &  0xf) | 0xd0);
				  else if((display[start_pos] & 0xff)==0x0)
				  {
					  // null
				      read_buffer[place++] = 0x40;
				  }
				  else
					  read_buffer[place++] = (byte)(display[start_pos] & 0xff);
				}
				else if((display[start_pos] & 0xff)==0x0)
				{
				  // null
				  read_buffer[place++]=0x40;
				}
				else if(dup == false)
					read_buffer[place++] = (byte)(display[start_pos] & 0xff);
				else if(fer && (display[start_pos] & 0xffff) == to_ebcdic('-'))
				{
					// - numeric
					if((read_buffer[place-1] & 0xff) >= 0xF0 && (read_buffer[place-1] & 0xff) <= 0xF9)
					  read_buffer[place-1]=(read_buffer[place-1] & 0x0f) | 0xd0;
				}
				else if(fer && (display[start_pos] & 0xffff) == to_ebcdic('+')) {
					// +
					;
				}
				else
					read_buffer[place++] = (byte)(display[start_pos] & 0xff);
			}
		}
	
		ft_format[startfield]&=~(0x8000);
		ft_format[startfield]&=~(0x4000);
	
		return place;
	}
	
	// Build read data structure for client.
	private int build_read()
	{
	    int field = soh_pointer == 0 ? 1 : soh_pointer;
	    int place = 0;

	    while(field > 0 && field < 300 && ft_used[field] == true)
	    {

			place = insert_field(place, field);
	
			if((ft_control[field] & 0x8F00) == 0x8000)
			{
				if(soh_pointer != 0 && (ft_control[field] & 0x80FF) == 0x80ff)
					field = 0;	
				else if(soh_pointer != 0 && (ft_control[field] & 0x00FF) != 0)
					field= (ft_control[field] & 0x00FF);
				else
					field = field + 1;
			}
			else {
				field = field + 1;
		    }
	    }
	    return place;
	}
	
	// Test if the bit for an aid key is set in the SOH data.
	private boolean switch_off(int attentype)
	{
	    switch(attentype)
	    {
	      case 49:
	      	if((soh_data & 0x1) == 0x1)
			  return true;
		  else
			  return false;

	      case 50:
	    	if((soh_data & 0x2) == 0x2)
			  return true;
		  else
			  return false;

		  case 51:
			if((soh_data & 0x4) == 0x4)
			  return true;
	    	else
			  return false;

		  case 52:
		    	if((soh_data & 0x8) == 0x8)
				  return true;
			  else
				  return false;

		  case 53:
		    	if((soh_data & 0x10) == 0x10)
				  return true;
			  else
				  return false;
	
		  case 54:
			    	if((soh_data & 0x20) == 0x20)
					  return true;
				  else
					  return false;

	      case 55:
			    	if((soh_data & 0x40) == 0x40)
					  return true;
				  else
					  return false;

		  case 56:
			    	if((soh_data & 0x80) == 0x80)
					  return true;
				  else
					  return false;

		  case 57:
			    	if((soh_data & 0x100) == 0x100)
					  return true;
				  else
					  return false;

		  case 58:
			    	if((soh_data & 0x200) == 0x200)
					  return true;
				  else
					  return false;

		  case 59:
			    	if((soh_data & 0x400) == 0x400)
					  return true;
				  else
					  return false;

		  case 60:
			    	if((soh_data & 0x800) == 0x800)
					  return true;
				  else
					  return false;

		  case 177:
			    	if((soh_data & 0x1000) == 0x1000)
					  return true;
				  else
					  return false;

		  case 178:
			    	if((soh_data & 0x2000) == 0x2000)
					  return true;
				  else
					  return false;

		  case 179:
			    	if((soh_data & 0x4000) == 0x4000)
					  return true;
				  else
					  return false;

		  case 180:
			    	if((soh_data & 0x8000) == 0x8000)
					  return true;
				  else
					  return false;

		  case 181:
			    	if((soh_data & 0x10000) == 0x10000)
					  return true;
				  else
					  return false;

		  case 182:
			    	if((soh_data & 0x20000) == 0x20000)
					  return true;
				  else
					  return false;

		  case 183:
			    	if((soh_data & 0x40000) == 0x40000)
					  return true;
				  else
					  return false;

		  case 184:
			    	if((soh_data & 0x80000) == 0x80000)
					  return true;
				  else
					  return false;

		  case 185:
			    	if((soh_data & 0x100000) == 0x100000)
					  return true;
				  else
					  return false;

		  case 186:
			    	if((soh_data & 0x200000) == 0x200000)
					  return true;
				  else
					  return false;

		  case 187:
			    	if((soh_data & 0x400000) == 0x400000)
					  return true;
				  else
					  return false;

		  case 188:
			    	if((soh_data & 0x800000) == 0x800000)
					  return true;
				  else
					  return false;

		  default:
			    	return false;
	      }
	}
	
	// Build MDT read.
	private int build_read_mdt(boolean dontstripnulls) {
	    int place;
	    int count;
		int field;
		boolean found_highlight;
		boolean found_fer;
	    // A group runs from a 0x8601 field to the next 0x8602 field: if one
	    // field in the group is modified, every field in the group is marked modified.
	
	    for(field=0; field < 300; field ++) {
			if(ft_used[field] == true) {
				if(ft_control2[field] == 0x8601) {
					found_highlight=false;
					found_fer=false;
					for(count=field;count<300 && !found_highlight;count++) {
						if((ft_used[count] == true)&&((ft_control2[count] & 0x8600)== 0x8600)) {
							if((ft_format[count]&0x800)!= 0) {
								found_fer=true;
							}
						}
						if((ft_used[count] == true)) {
							if(ft_control2[count] == 0x8602) {
								found_highlight = true;
							}
						}
					}
					if(found_fer == true) {
						for(count=field;count<300;count++) {
							if((ft_used[count] == true)&&((ft_control2[count] & 0x8600)== 0x8600)) {
								ft_format[count] |= 0x800;
							}
							if((ft_used[count] == true)) {
								if(ft_control2[count] == 0x8602) {
									break;
								}
							}
						}
					}
				}
			}
	    }
	
		place=0;
	
	    if(switch_off(aidkey) == true)
			return 0;
	    field = soh_pointer == 0 ? 1 : soh_pointer;
	    count = 0;
	    while(field > 0 && field < 300)
	    {
			if(ft_used[field] == true) {
				 count++;
			}
			else {
				 break;
			}
			if(count>=300)
				  break;
	
			if((ft_format[field]&0x800) != 0) {
				place = insert_mdt_field(place, field, dontstripnulls);
			}
			
			if((ft_control[field] & 0x8F00) == 0x8000)
			{
				if(soh_pointer != 0 && (ft_control[field] & 0x80FF) == 0x80FF)
					break;
				else if(soh_pointer != 0 && (ft_control[field] & 0x00FF) != 0)
					field = (ft_control[field] & 0x00FF);
				else
					field = field + 1;
			}
			else {
				field = field + 1;
			}
	    }
	
	    return place;
	}
	
	// Process CC1 data from host.
	private void do_cc1(int cc1)
	{
		int y,count;
	
		cc1 >>= 5;
	
		if(cc1 != 0x0) keyboard_open=false;
	
		if(cc1 == 0x4 || cc1 == 0x6)
		{
			for(count=1;count < 300;count++)
			{
				if(ft_used[count] == true)
				{
				 if((ft_format[count] & 0x2000) != 0x2000 && (ft_format[count] & 0x800) == 0x800) {
	
					for(y=Math.max(ft_address[count],0);y<ft_address[count]+ft_length[count] && y<display.length;y++)
						  display[y]=0;
				 }
				}
				else
					 break;
			}
	
		}
	
		if(cc1 == 0x2 || cc1 == 0x5 || cc1 == 0x6)
		{
		  master_mdt=false;
		  for(count=1;count < 300;count++)
		  {
			if(ft_used[count] == true)
			{
				if((ft_format[count] & 0x2000) != 0x2000)
					ft_format[count] &= ~(0x800);
			}
			else
				break;
		  }
		}
		if(cc1 == 0x3 || cc1 == 0x7)
		{
		  master_mdt=false;
	
		  for(count=1;count < 300;count++)
		  {
			if(ft_used[count] == true)
			{
				 ft_format[count] &= ~(0x800);
			}
			else
				 break;
		  }
		}
	
		if(cc1 == 0x5 || cc1 == 0x7)
		{
		  for(count=1;count < 300;count++)
		  {
			if(ft_used[count] == true)
			{
				 if((ft_format[count] & 0x2000) != 0x2000)
					  for(y=Math.max(ft_address[count],0);y<ft_address[count]+ft_length[count] && y<display.length;y++)
					  {
						 display[y]=0;
					  }
			}
			else
				 break;
		  }
		}
	}
	
	// Process CC2 data from host.
	private void do_cc2(int cc2)
	{
		if((cc2 & 8) != 0)
	    {

			keyboard_open=true;
	
			if(!mc_flag) { // The MC position takes precedence over the IC position.
			    if((cursor_ic_x + cursor_ic_y) != 2)
			    {
			    	cursor_x = cursor_ic_x;
			    	cursor_y = cursor_ic_y;
			    }
			}
			else {
				cursor_x = mc_cursor_x;
				cursor_y = mc_cursor_y;
			}
	    }
	
	    if((cc2 & 0x4) != 0)
	    {
			tn5250_main.mybell();
	    }
	
		if ((cc2 & 0x20)!=0){
		  cursor_blink_mode=false;
		}
		else if ((cc2 & 0x10)!=0){
		  cursor_blink_mode=true;
		}
		
		if((cc2 & 0x2) != 0)
		{
			message_light=false;
		}
		if((cc2 & 0x1) != 0)
		{
			message_light=true;
		} 
	    check_new_cursor();
	}

	private void make_tnheader(int length,int opcode,int flags)
	{
		response_data = new byte[10+length];
	
		response_data[0] = (byte)((10+length & 0xff00) >> 8);
		response_data[1] = (byte)((10+length & 0x00ff));
		response_data[2] = (byte)0x12;
		response_data[3] = (byte)0xa0;
		response_data[4] = 0;
		response_data[5] = 0;
		response_data[6]=(byte)4;
		response_data[7]= (byte)flags;
		response_data[8]= 0;
		response_data[9]= (byte)opcode;
	
		response = true;
	}

}
