package dk.jalvilio.tn5250i;

import android.content.Intent;
import android.net.Uri;

// 5250 terminal emulator core: parses the data stream received from the host, builds the
// query and read responses, and handles the error line and the field table.
public class tnvt
{

   private MySessionActivity tn5250_main;

   private boolean[] ft_used;
   private int[] ft_address;
   private int[] ft_control;
   private int[] ft_control2;
   private int[] ft_format;
   private int[] ft_length;
   private boolean[] ft_virgin;

   private int read_cc1;
   private int read_cc2;

   private int soh_data;
 
   private int aidkey;
   private boolean prog_error;
   private int prog_error_index;
   public boolean alternate;
   private boolean insert_mode;
   public boolean keyboard_open;
   public int WIDTH5250;
   public int HEIGHT5250;
   private int X5250SIZE;  
   public int cursor_y;
   public int cursor_x;
   private int cursor_ic_y;
   private int cursor_ic_x;
   private boolean ic_order_in_frame;
   private int help_line_pp;

   private boolean mc_flag; /* master change flag */

   private int help_buffer_adr;
   private int buffer_adr;


   private int[] display_help= new int[132+1];

   private int[] display;
   private int datasize;

   private byte[] response_data;
   private int read_waiting;	/* 0 = none, else the kind of read the host waits for */
   private int[] read_buffer;
 


   private boolean host_invite;
   private boolean master_mdt;


   public boolean x_wait;
   public boolean pre_help_state;
 
   private int error_line_y;
   private boolean message_light;
   private boolean response;
   private byte[] help_line;
   


   
private int build_query()
{
     
   int i;
   
   
   /* Build the query reply in the read buffer */
   
   for(i=0;i<3564;i++)
	this.read_buffer[i]=0;
   
   
   
   this.read_buffer[0]=0x00;
   this.read_buffer[1]=0x00;
   this.read_buffer[2]=0x88;
   this.read_buffer[3]=0x00;
   this.read_buffer[4]=0x3a;
   

   this.read_buffer[5]=0xd9;
   this.read_buffer[6]=0x70;
   this.read_buffer[7]=0x80;
   this.read_buffer[8]=0x6;
   this.read_buffer[9]=0x0;
   this.read_buffer[10]=0x1;
   this.read_buffer[11]=0x0;
   this.read_buffer[12]=0x0;
   this.read_buffer[29]=0x1;
   String termType;
   
   if(myconfig.hostary[myconfig.param_my_session].size27x132==true)
	   termType="IBM-3477-FC";
   else
	   termType="IBM-3179-2";
	
   for(i=0;i<7&&(termType.length()-4)>i;i++)	
       this.read_buffer[30+i]=(byte)to_ebcdic(termType.charAt(4+i));
   
   this.read_buffer[37]=0x02;
   this.read_buffer[38]=0x0;
   this.read_buffer[39]=0x0;
   this.read_buffer[40]=0x1;
   this.read_buffer[41]=0x1;
   this.read_buffer[42]=0x1;
   this.read_buffer[43]=0x1;
   this.read_buffer[44]=0x1;
   this.read_buffer[45]=0x0;
   this.read_buffer[49]=0x63;
   this.read_buffer[50]=0x31;
   this.read_buffer[52]=0x0;
   this.read_buffer[53]=0x0;
   

   return 61;
 
   
   
}/* end build_query */



  
public boolean  write_5250(String data_in)
  {
	  
	int data_index, i;
	String data;
	int data_length, field_len;
 
	data=data_in;
	data_length=data.length();
	boolean old_pre_help=this.pre_help_state;
	x_wait=false;
	ic_order_in_frame=false;

	tn5250_main.disp25=true;
	/* Set the fields are untouched flag */

	
	for(i=0; i<300;i++) this.ft_virgin[i]=true;


	/* Reset AID Key */
	this.aidkey=0;

	if (data_length<10)
   	   {
		prog_error=true;
   		return false;
   	   }


	/* Process the command and the data segment */
	
	
	data_index=data.charAt(6)+6;
	
		
	/* Host reports an error code */
    if((data.charAt(7)&0x08)==0x08)
    {
    	if(data_length>=12)
    	{	
    		i=data.charAt(data_index)*256+data.charAt(data_index+1);
    		help_error(i);	
    	}
      	return false;
    }
     	
	switch(data.charAt(9))
	{     
		case(0x05): /*   5250 Restore Display */
			restore_from_host(data, 12, data_length - 1);
			return false;      
		
		case(0x08): /* 5250 Read Initial Attributes (Non-Destructive Read)*/
			make_tnheader(X5250SIZE,0x08,0);
			for(i=0;i<X5250SIZE;i++)
			
				if((this.display[i]&0x08000000)==0x08000000)
					this.response_data[i+10]=(byte)
						((this.display[i]&0x00ff0000)>>16);	
				else
					this.response_data[i+10]=(byte)
					 				(this.display[i]&0x000000ff);
			
			return true;
		
	
		case(0x04): /* 5250 Save */
			save_to_host();
			return true;
		
		case(0x01):   
			host_invite=true;
			break;

		case(0x0b): message_light=true; break;

		case(0x0c): message_light=false; break;


      
		case(0):
			return false;
		
		case(0x0a):
			host_invite=false;
			make_response((byte)0,(byte)0x0a);
			
			return true;
	
		default:
			break;   
		}  

	prog_error=false;
	while(data_index<data_length)
	
	{

		switch(data.charAt(data_index))
      {   

		case(0x02): /* Save screen */
			save_to_host();
			return true;

    	case(0x04):	/* EOP */
      	data_index++;
         break;

		case('#'):	/* Roll */
		{
			if(data_index+3>data_length-1)
			{
				prog_error=true;
				prog_error_index=data_index;
				return false;
			}
			int roll_ctrl=data.charAt(data_index+1)&0xff;
			int top_line=data.charAt(data_index+2)&0xff;
			int bottom_line=data.charAt(data_index+3);
			if(top_line!=0&&top_line<HEIGHT5250&&bottom_line!=0&&bottom_line<=HEIGHT5250&&top_line<bottom_line)
			{
				int lines=roll_ctrl&0x1f;
				if(lines<=bottom_line-top_line+1)
				{
					if(lines==0) lines=1;
					do_roll((roll_ctrl&0x80)==0x80,lines,top_line,bottom_line);
					data_index+=4;
					break;
				}
			}
			prog_error=true;
			prog_error_index=data_index;
			return false;
		}
	
    	case ' ':	/* Clear unit alternate */
	{
		for (i = 0; i < 300; i++) ft_used[i] = false;	
	
		read_waiting = 0;	
		insert_mode = false;
		cursor_ic_x = 1; 
		cursor_ic_y = 1;
		mc_flag = false;
		soh_data = 0;
		for (i = 0; i < 3564; i++) display[i] = 0;
		cursor_x = 1; cursor_y = 1;
		keyboard_open=false;

		if(!alternate)
			{
			alternate = true;
			new_screen_size(27);
      			
			}
	
		error_line_y = HEIGHT5250;
		buffer_adr = 0; 
		data_index++;
		break;
    	} /* end clear unit alternate */

		case('!'):	/* Write error code */
		{
			if(myconfig.param_ignorexhelp)
			{
				keyboard_open=true;
				/* skip the error text */
				while(++data_index<=data_length-1&&data.charAt(data_index)!=0x04);
				break;
			}
			this.pre_help_state=true;
			insert_mode=false;
			keyboard_open=true;
			if(error_line_y>0&&error_line_y<=HEIGHT5250)
			{
				/* copy display_help into the error line */
				for(i=0;i<132;i++)
					this.display[(error_line_y-1)*WIDTH5250+i]=display_help[i];
			}
			int error_adr=get_index(error_line_y);
			buffer_adr=error_adr;
			help_buffer_adr=error_adr;
			data_index=do_error_line(data,data_index+1,data_length-1);
			buffer_adr=error_adr;
			break;
		}
 
    	case(0x11):	/* WTD */
      		ic_order_in_frame = false;
      		data_index = do_wtd(data,data_index+1, data_length-1);
          	break;
	
    
    	case(0x12):	/* Restore screen */
		{
	  		restore_from_host(data, data_index + 1, data_length - 1);
			keyboard_open=true;	
      		return false;
		}

		case(0xf3):	/* Write structured field */
		{
			if(data_index+2>data_length-1)
			{
				prog_error=true;
				prog_error_index=data_index;
				return false;
			}
			int sf_length=(data.charAt(data_index+1)<<8)+data.charAt(data_index+2);
			if(data_index+sf_length>data_length-1)
			{
				prog_error=true;
				prog_error_index=data_index;
				return false;
			}
			if(data.charAt(data_index+4)=='p')
			{
				field_len=build_query();
				make_tnheader(field_len,0x03,0);
				for(i=0;i<field_len;i++)
					response_data[i+10]=(byte)this.read_buffer[i];
				data_index+=sf_length+1;
				break;
			}
			prog_error=true;
			prog_error_index=data_index;
			return false;
		}

      	case('@'):	/* Clear unit */
		
		for (i = 0; i < 300; i++) ft_used[i] = false;	
		
	 	read_waiting = 0; 
	 	insert_mode = false;
		cursor_ic_x = 1; cursor_ic_y = 1; 
		mc_flag = false;

        for (i = 0; i < 3564; i++) display[i] = 0;
		
		cursor_x = 1; cursor_y = 1;
		
		if(alternate)
	  	{
	    	alternate = false;
			new_screen_size(24);   			
	  	}
		
		error_line_y = HEIGHT5250;
	 	
		buffer_adr = 0;
		keyboard_open=false;
	
      	data_index++;
      	break;
     
    
 
      case('R'):	/* Read MDT fields */
      
      	keyboard_open=true;
      	read_waiting = 2;
      
      if(data_index+2>data_length-1)
	{
	  prog_error = true;
	  prog_error_index=data_index;
	 return false; 
	}
      read_cc1=data.charAt(data_index+1);
      read_cc2=data.charAt(data_index+2);
      data_index+=3;
      			
			// allow the program on the host to be autostarted
      if (
			  		(this.display[1]&0xff)==0x80
				&&
			  		(this.display[2]&0xff)==0xfc
				&&
			  		(this.display[3]&0xff)==0xd7
				&&
			  		(this.display[4]&0xff)==0xc3
				&&
			  		(this.display[5]&0xff)==0xd6
				)

   	  	   {
	  			int j;
	  			for(j=0;j< 350;j++)
      			if((this.display[j+12]&0xff)==0) break;
	  			String cc="";
      			for(j=0;j< 350;j++)
    				if((this.display[j+12]&0xff)==0) break;
    				else
    					cc+=""+Character.toString((char)(byte)to_ascii((byte)(this.display[j+12]&0xff)));
    			
	  			if (cc.startsWith("start "))
	  				cc = cc.substring(6);

	      		try
	            { 
	      		  runProcess(cc);
	      		} 
	            catch (Exception e) 
	            { 
	               tn5250_main.do_a_toast("Failed to load program: " + cc, 0, 0);
	            }
      			for(i=0;i< 3564;i++)
      		    	this.display[i]=0x00;
      			autoenter(0xf1); 
	              
	               break;
	   	  	 
			}			
      		
			// same marker without the start flag: only auto enter
			if (
			  		(this.display[1]&0xff)==0
				&&
			  		(this.display[2]&0xff)==0xfc
				&&
			  		(this.display[3]&0xff)==0xd7
				&&
			  		(this.display[4]&0xff)==0xc3
				&&
			  		(this.display[5]&0xff)==0xd6
				)
				autoenter(0xf1); 

      		
	  	
      	break;
	  
	
      case('B'):	/* Read input fields */

   	
      keyboard_open=true;
		read_waiting = 1;
		


		if (data_index+2>data_length-1) {
			prog_error = true; 
			prog_error_index=data_index;
    		return false;
		

		}
		
		read_cc1 = data.charAt(data_index+1);
		read_cc2 = data.charAt(data_index+2);

		data_index+=3;
		break; 

      case('b'):	/* Read screen */
		make_tnheader(X5250SIZE,0x08,0);
		for(i=0;i<X5250SIZE;i++)
			if((this.display[i]&0x08000000)==0x08000000)
				this.response_data[i+10]=(byte)
					((this.display[i]&0x00ff0000)>>16);
			else
				this.response_data[i+10]=(byte)
								(this.display[i]&0x000000ff);
		return true;

      case('r'):	/* Read immediate */

      
      if (master_mdt)
		{
			field_len = build_read();
			make_tnheader(field_len+3,0x03,0);
	
			response_data[10]=(byte)cursor_y;
			response_data[11]=(byte)cursor_x;
			response_data[12]=0;
			for(i=0;i<field_len;i++)
				response_data[i+3+10]=(byte)this.read_buffer[i];

			return true;
			
		 
		}

		make_tnheader(3,0x03,0);
		
		response_data[10]=(byte)cursor_y;
		response_data[11]=(byte)cursor_x;
		response_data[12]=0;

		return true;
			
		

      case('P'):	/* Clear format table */
		for(i=0;i<300;i++) ft_used[i]=false;
      		this.error_line_y=HEIGHT5250;
		insert_mode=false; 
		cursor_ic_x=1;
	 	cursor_ic_y=1; 
		mc_flag=false;
		keyboard_open=false;
		
		data_index++;
		break;

      case(0x82):/* Read MDT fields alternate */

      keyboard_open=true;
      read_waiting = 3;
      
      if(data_index+2>data_length-1)
	{
	  prog_error = true;
	  prog_error_index=data_index;
	 return false; 
	}
      read_cc1 = data.charAt(data_index+1);
      read_cc2 = data.charAt(data_index+2);

      data_index+=3;
      break; 
		
      case(0x83):	/* Read immediate alternate */
			field_len = build_read_mdt(true);
			make_tnheader(field_len+3,0x03,0);
			response_data[10]=(byte)this.cursor_y;
			response_data[11]=(byte)this.cursor_x;
			response_data[12]=0;
			for(i=0;i<field_len;i++)
				response_data[i+3+10]=(byte)this.read_buffer[i];
            return true;

      default:	/* Data */
                    while(data_index<data_length&&data.charAt(data_index)!=0x04)
                    {
                    	if(datasize==1)
                    	{                       	 
                        	save_normal_data(0,data.charAt(data_index));
                          	data_index ++;
                    	}
                    	else
                    	{
                    		save_normal_data(data.charAt(data_index),data.charAt(data_index+1));
                         	data_index += 2;
                    	}
                    }
                    break;
		
	}
	   
	}

	
	if(old_pre_help)
	{
		if(help_line_pp>0)
		{
			i=buffer_adr;
			buffer_adr=help_buffer_adr;
			do_error_line_ary(help_line,0,help_line_pp-1);
			buffer_adr=i;
		}
	}
	update_vram();
	
	return response;
	
}
 

void runProcess(String command)
{
	android.util.Log.e("runProcess", command);
    try
    { 
      
      Intent i = new Intent( android.content.Intent.ACTION_VIEW , Uri.parse( new String(command) ) );
      tn5250_main.startActivity( i );
    } 
    catch (Exception e) 
    { 
       android.util.Log.e("tn5250","runProcess failed "+e.toString());
       tn5250_main.do_a_toast("Failed to run process " + command, 0, 0);
    }
}






private boolean save_field(int control, int control2, int format,
						int ffw_fmt, int address, int length)
{
   int i;
   boolean r_value;
  
   
   r_value=false;
 
	for(i=1;i<300&&ft_used[i]&&ft_address[i]!=address;i++);
   
   
   	if(!((i==300)||(ft_used[i]==false)||(ft_address[i]!=address)))
      {
      r_value=false;
          	  
      ft_format[i]=format&0xffff3fff;
	   
      if(ft_length[i]==0)
	   ft_length[i]=length;
      }   else   {  
	
      r_value=true;
      for(i=1;i<300&&ft_used[i];i++);     
      if(i==300) return true;
          	  
      ft_format[i]=format&0xffff3fff;
	
      ft_used[i]=true;
      ft_address[i]=address;
      ft_length[i]=length;
       
      ft_control[i]=control;
      ft_control2[i]=control2;
      	   
      }
	
      if((format&0x800)==0x800) //ffw_mdt
       master_mdt=true;

   
   return r_value;
}


private void  check_new_cursor()
{
   if(cursor_x==0) cursor_x=1;
   if(cursor_x>(this.WIDTH5250)) cursor_x=WIDTH5250;
  
   if(cursor_y==0)cursor_y=1;
   if(cursor_y>(this.HEIGHT5250)) cursor_y=HEIGHT5250;
}

private int do_error_line(String data, int data_index, int end_of_data)
{
	this.help_line_pp=0;
	while (data_index<=end_of_data && data.charAt(data_index)!='\u0004')
	{
		
		
		
		switch (data.charAt(data_index))
		{
			case '\u000e':
				datasize=2;
				data_index++;
				break;
			case '\u000f':
				datasize=1;
				data_index++;
				break;
			case '\u0013':
				if(data_index+2>end_of_data)
				{
					prog_error = true;
					prog_error_index=data_index;
					return end_of_data;
				}
				 cursor_y=(int)(data.charAt(data_index+1));
				 cursor_x=(int)(data.charAt(data_index+2));
				check_new_cursor();
				data_index+=3;
				break;
			default:
				if (datasize==2)
				{
					if (data_index+1>end_of_data)
					{
						prog_error = true;
						prog_error_index=data_index;
						return end_of_data;
					}
					save_normal_data(data.charAt(data_index),data.charAt(data_index+1));
					data_index+=2;
					break;
				}
				else
				{
					save_normal_data(0,data.charAt(data_index));
					help_line[help_line_pp]=(byte)data.charAt(data_index);
					help_line[help_line_pp]&=0xff;
					if(help_line_pp<help_line.length-1) help_line_pp++;
					data_index++;
					break;
				}
		   }
  		
	  }
		
	
	
	return data_index;
		
		
	
}


private int do_error_line_ary(byte[] data, int data_index, int end_of_data)
{
	
	this.help_line_pp=0;
	while (data_index<=end_of_data && data[data_index]!=4)
	{
		int i=data[data_index];
		if(i<0) i+=256;
		
		
		
		switch (i)
		{
			case '\u000e':
				datasize=2;
				data_index++;
				break;
			case '\u000f':
				datasize=1;
				data_index++;
				break;
			case '\u0013':
				if(data_index+2>end_of_data)
				{
					prog_error = true;
					prog_error_index=data_index;
					return end_of_data;
				}
				 cursor_y=(int)(data[data_index+1]);
				 cursor_x=(int)(data[data_index+2]);
				check_new_cursor();
				data_index+=3;
				break;
			default:
				if (datasize==2)
				{
					if (data_index+1>end_of_data)
					{
						prog_error = true;
						prog_error_index=data_index;
						return end_of_data;
					}
					save_normal_data(i,data[data_index+1]);
					data_index+=2;
					break;
				}
				else
				{
					save_normal_data(0,i);
					help_line[help_line_pp]=(byte)i;
					if(help_line_pp<help_line.length-1) help_line_pp++;
					data_index++;
					break;
				}
		   }
  		
	  }
		
	
	
	return data_index;
		
		
	
}

}
