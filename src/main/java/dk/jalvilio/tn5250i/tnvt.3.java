package dk.jalvilio.tn5250i;

public class tnvt
{   
    
    private int aidkey;        
    private boolean insert_mode;    
    public boolean keyboard_open;
    public boolean keyboard_bug;
    public boolean keyboard_bug_fer;
    
    public int WIDTH5250 = 0;
    public int HEIGHT5250 = 0;    
    private int X5250SIZE;
    
    // cursor position
    public int cursor_y, cursor_x;
    private int cursor_ic_y, cursor_ic_x;                   
    
    private boolean[] ft_used;
    private int[] ft_address;
    private int[] ft_control;
    private int[] ft_control2;
    private int[] ft_format;
    private int[] ft_length;
    private int buffer_adr;
    private int[] display;    
    private int read_waiting, soh_data, read_cc1, read_cc2;
    private int[] read_buffer;    
    private boolean master_mdt;
    
    public boolean x_wait;
    public boolean beepon, beepon2;
   

    public boolean pre_help_state;
    private int[] display_help = new int [(132 + 1)];
    
    private int error_line_y;             
	
    private boolean prog_error;
    private boolean message_light;
    private String lastkey_name;
            
    private boolean response;
    private byte[] response_data;	
    private MySessionActivity tn5250_main;          

private int ebcdic_ascii [];	
private int ascii_ebcdic []; 

public void save_ebcdic(String s) {
	int len = s.length();
		
	if (len < 4) return;
		
	// Characters 0-1 give the EBCDIC code as two base-16 digits; at 3 comes either a literal
	// character or, when 4 is not a space, two more base-16 digits. Later lines overwrite earlier
	// mappings in both tables.
	int code1 = to_int(s.charAt(0))*16 + to_int(s.charAt(1));
		
	int code2 = 0;
	if (len > 4) {			
		if (s.charAt(4) != ' ') {			
			code2 = to_int(s.charAt(3))*16 + to_int(s.charAt(4));
		}
		else {
			code2 = s.charAt(3);
		}
	}
	else {
		code2 = s.charAt(3);
	}		
		
	ebcdic_ascii[code1] = code2;
	ascii_ebcdic[code2] = code1;
} 


// INIT ebcdic ascii conversion arrays
public void reset_ebcdic() {		
	int i = 0;
	for (i = 0; i < 256; i++) {				
		// Unmapped EBCDIC reads as ASCII space (32) and unmapped ASCII writes as EBCDIC space
		// (0x40).
		ebcdic_ascii[i] = 32;
		ascii_ebcdic[i] = 64;
	}
} 

public void load_ebcdic_file(String[] arylines) {
	int j = 0;		
	reset_ebcdic();

	for (;;)
	{	
		// Stops only at the first null entry, so the array must hold a null after its last line.
		String s = arylines[j++];
		if (s == null) {
			break;
		}
		// Lines of one character or less and lines starting with '#' are skipped.
		if (s != null && s.length() > 1)
		{				
			if (s.charAt(0) != '#') {					
				save_ebcdic(s);
			}
		}            
	}
}	

public int to_ascii(int in) { 
    in &= 0xFF;
    return ebcdic_ascii[in];    
}

private int to_ebcdic(int in) {                
    // 28 bypasses the table and is returned as is.
    if (in == 28) {
        return (28);
    }                    
    in &= 0xFF;
    return ascii_ebcdic[in];    
}


public boolean has_statusline_data() {
    boolean has_data = false;
    if (x_wait == true) has_data = true;
    if (keyboard_open == false) has_data = true;
    if (keyboard_bug_fer == true) has_data = true;
    if (keyboard_bug == true) has_data = true;
    if (pre_help_state == true) has_data = true;    
    if (prog_error == true) has_data = true;
    return has_data;
}	


public String getdisp25(boolean isOnline) {

	String disp25;
	if (isOnline == false) {		
		disp25 = "";
		disp25 += "OFFLINE ";
		return disp25;			
	}		
	if (beepon == true && keyboard_bug == false) {			
		beepon = false;
	}
	if (beepon2 == true && pre_help_state == false) {
		beepon2 = false;		
	}

	if (myconfig.hostary[myconfig.param_my_session].use_ssl) {
		disp25 = "" + myconfig.current_ssl + " " + cursor_y + " "  + cursor_x;
	}
	else {
		disp25 = "" + cursor_y + " "  + cursor_x;		
	}		

	if (x_wait == false) {
		// Checked in priority order, so LOCK hides X-FER, X-ERROR and X-HELP.
		if (keyboard_open == false) {					
			disp25 += " LOCK";
		}						
		else if (keyboard_bug_fer == true) {
			disp25 += " X-FER (f+- required)";
		}               	
		else if (keyboard_bug == true) {
			disp25 += " X-ERROR";
			// The bell rings once per X-ERROR state; beepon is cleared above once keyboard_bug is
			// off, so a later error rings again.
			if (beepon == false) {
				beepon = true;
				if (myconfig.param_xerror) tn5250_main.mybell();
			}                    
		}
		else if (pre_help_state == true) {
			disp25 += " X-HELP";
			if (beepon2 == false) {
				beepon2 = true;
				if (myconfig.param_xerror) tn5250_main.mybell();
			}         
		}

	} else if (pre_help_state == true) {
		disp25 += " X-HELP";
	} else {
		disp25 += " X-WAIT";
	}
	
	if (insert_mode == true) {
		disp25 += " INS";
	}			
	if (message_light == true) {
		disp25 += " M";
	}
	if (x_wait == true && lastkey_name != null) {
		disp25 += " " + lastkey_name;
	}		
		
	if (prog_error == true) {
		disp25 += " X-PROG ERROR";
		// Shown once, then cleared, so the next call leaves it out.
		prog_error = false;
	}
	
	if (myconfig.is_lite2) {
		disp25 = "LITE VERSION " + disp25;
	}
	
	return(disp25);	        		
}	
	
  
private void save_normal_data(int C1, int C2) {	
	int tempint = 0;	
	// C1 of 0 with C2 in 32..63 is stored as an attribute: flag 0x8000000 plus C2 from bit 16 up,
	// so 0x20 gives 0x8200000.
	if (C1 == 0 && C2 >= 32 && C2 <= 63) {			
		tempint = 0x8000000;					
		tempint += (C2 << 16);	
		display[buffer_adr] = tempint;			
		buffer_adr++;
		// buffer_adr wraps to 0 at X5250SIZE, so writing past the end continues at the top of the
		// screen.
		if (buffer_adr >= X5250SIZE) {
			buffer_adr = 0; // todo . turn into batch copy ?
		}
	}
	else { 			
		// A nonzero C1 takes two cells: C2 with C1 in bits 8-15, then a 65535 cell.
		if (C1 > 0) {
			display[buffer_adr] = C2 + (C1<<8);			
			buffer_adr++;
			if (buffer_adr >= X5250SIZE) {
				buffer_adr = 0; // todo . turn into batch copy ?
			}						
			display[buffer_adr] = (int) 65535; // FULL ENABLE				
			buffer_adr++;
			if (buffer_adr >= X5250SIZE) {
				buffer_adr = 0; // todo . turn into batch copy ?
			}						
		}
		else {
			display[buffer_adr] = C2;							
			buffer_adr++;		
			if (buffer_adr >= X5250SIZE) {
				buffer_adr = 0; // todo . turn into batch copy ?
			}				
		}

	}	
}

private void do_read (int aidkey) {	
	
	tn5250_main.disp25 = true;
	this.aidkey = aidkey;
	int i =0;
	int readlen = 0;
	if (aidkey == 0xF6) { // PRINT MAGIC
		make_tnheader(3,3,0);
		// Bytes 10-12 hold cursor row, cursor column and the aid; field data follows from byte 13.
		response_data[10] = (byte) cursor_y; 
		response_data[11] = (byte) cursor_x;
		response_data[12] = (byte) 0xF6;   
	}
	else if (aidkey == 2) { // INVITE
		make_tnheader(0,0,0x40);
	}
	else if (aidkey == 4) { // ROLL DOWN ok
		make_tnheader(0,0,4);
	}

	else if  (aidkey == 0xF3) {  // HELP KEY                                                       

		if (pre_help_state == true) {
			make_tnheader(2,3,1);
			// Low nibbles of columns 2 to 5 on the error line are packed two per byte: 1,2,3,4
			// give 0x12 0x34.
			int t1 = display[cursor_to_adr(2,error_line_y)] & 0x0F;                
			int t2 = display[cursor_to_adr(3,error_line_y)] & 0x0F;
			int t3 = display[cursor_to_adr(4,error_line_y)] & 0x0F;
			int t4 = display[cursor_to_adr(5,error_line_y)] & 0x0F;
			response_data[10] = (byte) ((t1 << 4) + t2);
			response_data[11] = (byte) ((t3 << 4) + t4);		
			display[cursor_to_adr(1,error_line_y)] &= ~0xFF000;
			display[cursor_to_adr(1,error_line_y)] |= 0x220000; // back to normal
			update_vram();
			pre_help_state = false;			
			// copy back the old line stored in display_help to the error_line_y in display array			
			if (error_line_y > 0 && error_line_y <= HEIGHT5250) {
				for (i = 0; i < 132; i++) {
					display[(error_line_y-1)*WIDTH5250+i] = display_help[i];
				}
			}
			update_vram();            
		}
		else {
			make_tnheader(3,3,0);
			response_data[10] = (byte) cursor_y; 
			response_data[11] = (byte) cursor_x;		                
			response_data[12] = (byte) 0xF3;            	
		}                
	}
	else {
		// Every aid key other than those handled above locks the keyboard before the read is
		// answered.
		keyboard_open = false;    
		switch (read_waiting) {
			case 0 :
				if (check_input(aidkey) == true) {
					readlen = build_read_mdt(false);
					make_tnheader(readlen + 3,3,0);
					response_data[10] = (byte) cursor_y; 
					response_data[11] = (byte) cursor_x;
					response_data[12] = (byte) aidkey;
					for(i = 0; i < readlen; i++) response_data[i+3+10] = (byte) read_buffer[i];
				}              
				break;
			case 1 :
				// In read state 1 field data goes out only when master_mdt is set and the aid is
				// not one of these four; otherwise only cursor and aid are sent.
				if (master_mdt == true && aidkey != 0xBD && aidkey != 0xF3 && aidkey != 0xF6 && aidkey != 0xF8) {
					readlen = build_read();
					make_tnheader(readlen + 3,3,0);
					response_data[10] = (byte) cursor_y; 
					response_data[11] = (byte) cursor_x;
					response_data[12] = (byte) aidkey;
					for(i = 0; i < readlen; i++) response_data[i+3+10] = (byte) read_buffer[i];
				}
				else { 
					make_tnheader(3,3,0);
					response_data[10] = (byte) cursor_y; 
					response_data[11] = (byte) cursor_x;	                            	
					response_data[12] = (byte) aidkey;
				}
				break;

			case 2 :
				if (check_input(aidkey) == true) {
					readlen = build_read_mdt(false);
					make_tnheader(readlen + 3,3,0);
					response_data[10] = (byte) cursor_y; 
					response_data[11] = (byte) cursor_x;
					response_data[12] = (byte) aidkey;
					for(i = 0; i < readlen; i++) response_data[i+3+10] = (byte) read_buffer[i];
				}
				break;
			case 3 :
				if (check_input(aidkey) == true) {
					readlen = build_read_mdt(true);
					make_tnheader(readlen + 3,3,0);
					response_data[10] = (byte) cursor_y; 
					response_data[11] = (byte) cursor_x;
					response_data[12] = (byte) aidkey;
					for(i = 0; i < readlen; i++) response_data[i+3+10] = (byte) read_buffer[i];
				}
				break;
		}
		do_cc1(read_cc1);
		do_cc2(read_cc2);			
		// Pending control values are applied once, after this read, then cleared.
		read_cc1 = 0;
		read_cc2 = 0;
	}
	
}

private void make_response(byte r0, byte r1) {
	// Fixed 10-byte record whose first two bytes give its length, with r0 at byte 7 and r1 at byte
	// 9.
	response_data =  new byte [10];		
	response_data[0] = 0;
	response_data[1] = 10;
	response_data[2] = 18;
	response_data[3] = (byte) 160;
	response_data[4] = 0;
	response_data[5] = 0;
	response_data[6] = 4;
	response_data[7] = r0; 
	response_data[8] = 0;
	response_data[9] = r1; 		
	response = true;
}

// Builds a compressed save-to-host response: header, screen (char and attribute
// per position), cursor and read state, then the used field table entries.
private void save_to_host() {	
	int i;
	// 13 header bytes, 10 state bytes and 2 bytes per cell, plus 10 per used field below; 80x24
	// gives 13+10+3840 = 3863 before fields.
	int total = 13+10+WIDTH5250*HEIGHT5250*2;	
	int k = 0;
	int ft_cnt = 0; // used fields
	int ftp = 13; // start of screen data

	for(i = 1; i < 300; i++) {
		if (ft_used[i] == true) ft_cnt++;
	}

	total += ft_cnt*10;

	response_data =  new byte [total];		
	response_data[0] = (byte) ((total & 0xFF00)>>8);
	response_data[1] = (byte) (total & 0x00FF);	
	response_data[2] = 18;
	response_data[3] = (byte) 160;
	response_data[4] = 0;
	response_data[5] = 0;
	response_data[6] = 4;              // save to host
	response_data[7] = 0;
	response_data[8] = 0;
	response_data[9] = 4;
	response_data[10] = 4;              // save command 
	response_data[11] = 18;
	response_data[12] = (byte) HEIGHT5250;
	int temp;	
	for (i = 0; i < WIDTH5250*HEIGHT5250; i++) {
		// Each cell is saved as its attribute byte (bits 16-23), then its character byte (bits
		// 0-7).
		temp = (int) (display[i] & 0xFF0000);
		temp = temp >> 16;
		response_data[ftp++] = (byte) temp;
		temp = (int) (display[i] & 0x00FF);
		response_data[ftp++] = (byte) temp;
	}
	response_data[ftp++] = return_byte(insert_mode);
	response_data[ftp++] = (byte) cursor_x;
	response_data[ftp++] = (byte) cursor_y;			
	response_data[ftp++] = (byte) cursor_ic_x;
	response_data[ftp++] = (byte) cursor_ic_y;	
	response_data[ftp++] = return_byte(master_mdt);			
	response_data[ftp++] = (byte) read_waiting;
	response_data[ftp++] = (byte) (soh_data >> 16);	
	response_data[ftp++] = (byte) ((soh_data & 0xFF00)>>8);	
	response_data[ftp++] = (byte) (soh_data & 0x00FF);	
	// save the ft's last
	for (i = 1; i <= ft_cnt; i++) {		
        response_data[ftp++] = (byte) ((ft_control[i] & 0xFF00)>>8);   // control byte
        response_data[ftp++] = (byte) (ft_control[i] & 0x00FF);    // control byte        
        response_data[ftp++] = (byte) ((ft_control2[i] & 0xFF00)>>8);   // control byte
        response_data[ftp++] = (byte) (ft_control2[i] & 0x00FF);    // control byte    
        response_data[ftp++] = (byte) ((ft_format[i] & 0xFF00)>>8);   // format
        response_data[ftp++] = (byte) (ft_format[i] & 0x00FF);    // format
        response_data[ftp++] = (byte) ((ft_length[i] & 0xFF00)>>8);   // field length
        response_data[ftp++] = (byte) (ft_length[i] & 0x00FF);    // field length
        response_data[ftp++] = (byte) ((ft_address[i] & 0xFF00)>>8);   // field address        
        response_data[ftp++] = (byte) (ft_address[i] & 0x00FF);    // field address
	}
	// COMPRESS THE DATA
	response = true;            
	// Bytes 0..11 stay uncompressed and compression starts at the height byte, so the length in
	// bytes 0-1 becomes 12 plus the compressed size.
	k = 12;
	k = k + do_compress_simple(12,total-12);        	
	response_data[0] = (byte) ((k & 0xFF00)>>8);
	response_data[1] = (byte) (k & 0x00FF);		
	byte temp_data[] = new byte[k];
	for(i = 0; i < k; i++) {
		temp_data[i] = (byte) response_data[i];
	}
	response_data = temp_data;		
}


//return bytes of data
int do_compress_simple (int p1, int p2) {
	int src = 0;
	int sp = p1;
	int i = p2;
	int ln = 0;	
	int dp = 0; // compressed length
	int cmp_data[] = new int[p2+10];      
	for (src = 0; src < i; src++) {
		ln = 0;
		if (src < (i-1)) {
			if (response_data[sp+src] == response_data[sp+src+1]) {
				// compress
				ln = 2;
				byte check = (byte) response_data[sp+src];
				// A run is written as 192+n followed by the byte, with n from 2 to 63 so the
				// marker fits one byte: five 0x40 bytes become 0xC5 0x40.
				while (((src + ln) < i) && (check == response_data[sp+src+ln]) && ln < 63 ) {
					ln++;
				} 
				ln = ln + 192;
				cmp_data[dp++] = (byte) ln;
				// Once output grows past the input, gives up and returns p2; response_data is
				// untouched because the copy below happens only when dp < i.
				if (dp > i) return i;
				cmp_data[dp++] = (byte) check;
				if (dp > i) return i;
				ln -= 192;
				src = src + ln -1;
			}
		}
		if (ln == 0) {
			if ((response_data[sp+src] & 0xC0) == 192) {                        // escape bytes that look like a repeat marker
				// 193 is a run of one, so a literal in 0xC0..0xFF goes out as two bytes and is
				// never read as a run marker.
				cmp_data[dp++] = (byte) 193;
			}
			if (dp > i) return i;
			cmp_data[dp++] = (byte) response_data[sp+src];
			if (dp > i) return i;
		}
	}
	if (dp < i) {
		for (int k = 0; k < dp; k++) {
			response_data[p1+k] = (byte) cmp_data[k];                    
		}
		// The decompressor takes bit 7 of the first byte as the compressed flag and masks it off a
		// first literal, so a first byte with top bits 00 gets it set here.
		if ((response_data[p1+0] & 0xC0) == 0) {
			response_data[p1+0] |= 0x80;
		}                                       
		return dp;
	}
	return i;
}

String do_decompress_simple(String s, int offs, int len) {
	int cmp_data[] = new int[2048*30];
	// Input with bit 7 of the first byte clear, or an offs out of range, comes back unchanged.
	if (offs < 0 || offs >= s.length() || (s.charAt(offs+0) & 0x80) == 0) {
		return s;
	}
	int src = 0;                        
	int dp = offs; // output position
	int i = Math.min(len, s.length() - offs);
	int ln = 0;
	// Output is capped at the 61440 entries of cmp_data; anything longer is cut off.
	while (src < i && dp < cmp_data.length) {
		byte check;
		if (src==0 && ((s.charAt(offs)) & 0xC0)!=192)
		   {
			ln = (byte) (s.charAt(src+offs) & 0x7F);
			src++;
		   }
		else { 
		     ln = (byte) s.charAt(src+offs);
		     src++; 
		}
		// The cast sign-extends chars above 127; this restores 0..255 so markers compare against
		// 192.
		if (ln < 0) ln += 256;
		if (ln >= 192) {
			ln -= 192;
			// A marker with no value byte after it ends decoding and its run is dropped.
			if (src >= i) {
				break;
			}
			check = (byte) s.charAt(src+offs);
			src++;
			while (ln > 0 && dp < cmp_data.length) {
				cmp_data[dp++] = (byte) check;                            
				ln -= 1;
			}
		}
		else {
			cmp_data[dp++] = (byte) ln;
		}
	}
	int total = offs + dp;
	char temp_data[] = new char[total];
	for(i = 0; i < total; i++) {
		temp_data[i] = (i < cmp_data.length) ? (char) (cmp_data[i] & 0xFF) : (char) 0;
	}
	String new_s = new String(temp_data);
	return(new_s);
}
}
