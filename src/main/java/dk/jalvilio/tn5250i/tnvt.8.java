package dk.jalvilio.tn5250i;

public class tnvt {
	private void help_error( int z_pos ) {
	} // help_error

	private boolean isLetter( char c ) {
		return true;
	} // isLetter

	/**
	 * Hex digit value: 'A' and 'a' give 10, 'f' gives 15; any other character gives 0.
	 */
	public int to_int( char z_char ) {
		if ( z_char >= '0' && z_char <= '9' ) {
			return (int) ( z_char - 48 );
		} else if ( z_char >= 'A' && z_char <= 'F' ) {
			return (int) ( z_char - 65 + 10 );
		} else if ( z_char >= 'a' && z_char <= 'f' ) {
			return (int) ( z_char - 97 + 10 );
		} else {
			return 0;
		}
	} // to_int

	/**
	 * Only positive bytes give true, so a byte with the high bit set is false.
	 */
	private boolean return_bool( byte z_byte ) {
		if ( z_byte > 0 ) {
			return true;
		} else {
			return false;
		}
	} // return_bool

	private byte return_byte( boolean z_bool ) {
		if ( z_bool ) {
			return 1;
		} else {
			return 0;
		}
	} // return_byte

	private byte[] response_data;
	private MySessionActivity tn5250_main;
	private int[] display_help = new int[ 64 * 2
			+ 5 ];
	private boolean[] ft_used; // stores which fields are used
	private int[] ft_address; // stores the address of a field at a give field #
	private int[] ft_format; // stores the details of a field at a give field #
	private int[] ft_length; // field length
	private boolean[] ft_adjusted_flag; // disable fieldexit if ft_adjusted_flag == true
	private boolean[] ft_virgin; // virgin == unused
	private boolean insert_mode;
	private String lastkey_name;
	public boolean keyboard_open;
	public boolean keyboard_bug;
	public boolean keyboard_bug_fer;
	public int WIDTH5250;
	public int HEIGHT5250;
	private int X5250SIZE;
	public int cursor_y; // y coord
	public int cursor_x; // x coord
	private int[] display;
	public boolean x_wait;
	public boolean pre_help_state;
	private int error_line_y;
	private boolean response;

	/**
	 * Returns true and sets both keyboard_bug flags when the current field has bit 0x40, was
	 * modified (0x800), is longer than one cell and not yet adjusted, and field exit is enabled.
	 */
	public boolean fieldexit_stop() {
		int z_field = get_field();
		if ( ( z_field > 0 ) && myconfig.param_fieldexit ) {
			if ( !ft_adjusted_flag[ z_field ] && ft_length[ z_field ] > 1 ) {
				if ( ( ft_format[ z_field ] & 0x40 ) == 0x40 ) {
					if ( ( ft_format[ z_field ] & 0x800 ) == 0x800 ) {
						keyboard_bug = true;
						keyboard_bug_fer = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for keys that send data to the host or are fully handled here, false otherwise.
	 */
	public boolean keypress_5250( int z_key,
								  String z_lkey ) {
		// -----------------------------------------------------------------------
		// Handle field keyboard stuff etc
		// -----------------------------------------------------------------------
		int z_field = 0;
		int z_pos = 0;
		int z_field2 = 1;
		boolean z_keydone = false;

		// Cleared on every call so that only keys that set lastkey_name report a name.
		this.keyboard_bug = false;
		lastkey_name = "";

		boolean key_reset;
		boolean key_errorreset;
		boolean key_help;

		if ( z_key == 15 ) {
			key_reset = true;
		} else {
			key_reset = false;
		}
		if ( z_key == 20 ) {
			key_errorreset = true;
		} else {
			key_errorreset = false;
		}
		if ( z_key == 18 ) {
			key_help = true;
		} else {
			key_help = false;
		}

		// While the keyboard is locked only reset (15), error reset (20) and help (18) get
		// through.
		if ( ( !key_reset ) && ( !key_errorreset ) && ( !key_help ) && ( !keyboard_open ) ) {
			return z_keydone;
		}

		// Reset in help state writes the saved error line back: display_help holds 64 * 2 + 5 =
		// 133 cells, copied from the start of row error_line_y, which is 1-based.
		if ( pre_help_state && key_reset ) {
			pre_help_state = false;
			if ( ( error_line_y > 0 ) && ( error_line_y <= HEIGHT5250 ) ) {
				for (int _local1 = 0; _local1 < ( display_help.length ); _local1++ ) {
					display[ ( ( error_line_y - 1 ) * WIDTH5250 ) + _local1 ] = display_help[ _local1 ];
				}
				update_vram();
			}
			insert_mode = false;
			keyboard_open = true;
			x_wait = false;
			return false;
		}

		// Reset reopens a locked keyboard and ends the key without any other action.
		if ( ( !keyboard_open ) && ( !key_errorreset ) && ( !key_help ) ) {
			if ( key_reset ) {
				keyboard_open = true;
				insert_mode = false;
				x_wait = false;
			} else {
				keyboard_bug = true;
			}
			return z_keydone;
		}

		switch ( z_key ) {
			case 13:
			case 16:
			case 17: {
				// Keys 13, 16 and 17 share this path; only 16 writes a minus sign.
				boolean z_minus = ( z_key == 16 );
				keyboard_bug_fer = false;
				keyboard_bug = false;
				lastkey_name = z_lkey;

				z_pos = cursor_to_adr( cursor_x, cursor_y );

				z_field = get_field();
				if ( z_field > 0 ) {
					// Field numbers start at 1; get_field returns 0 when the cursor is on no
					// field.
					ft_adjusted_flag[ z_field ] = true;
				}

				// Field *not* bypass ?
				if ( ( z_field > 0 ) && ( ( ft_format[ z_field ] & 0x2000 ) != 0x2000 ) ) {
					int z_tpos;
					for (z_tpos = ft_address[ z_field ]; z_tpos < z_pos;
						 z_tpos++ ) {
						if ( ( display[ z_tpos ] & 255 ) == to_ebcdic( '-' ) ) {
							break;
						}
						if ( ( display[ z_tpos ] & 255 ) == to_ebcdic( '+' ) ) {
							break;
						}
					}
					// For formats 0x700 and 0x300, a '-' or '+' already typed before the cursor
					// makes the key fail with keyboard_bug; other formats always go ahead.
					if ( ( ( ft_format[ z_field ] & 0x700 ) != 0x700 && ( ft_format[ z_field ] & 0x700 ) != 0x300 ) ||
							( z_tpos == z_pos ) ) {
						if ( z_minus ) {
							// 0x8000 records field minus and 0x4000 field plus.
							ft_format[ z_field ] |=
									0x8000;
						} else {
							ft_format[ z_field ] |=
									0x4000;
						}

						if ( ( ft_format[ z_field ] & 0x700 ) == 0x700 ) {
							// A signed field with bit 8 set, not bypass and not yet modified
							// (0x800 clear) refuses field exit.
							if ( ( ( ft_format[ z_field ] & 8 ) == 8 ) &&
									( ( ft_format[ z_field ] & 0x2000 ) != 0x2000 ) &&
									( ( ft_format[ z_field ] & 0x800 ) == 0 ) ) {
								keyboard_bug = true;
								return false;
							}

							// On a field that is not virgin, a cursor on the last digit cell moves
							// one right so that digit is kept and not cleared.
							if ( ( z_pos == ft_address[ z_field ] + ft_length[ z_field ] - 2 ) &&
									( !ft_virgin[ z_field ] ) ) {
								z_pos++;
							}
							ft_virgin[ z_field ] = true;

							// Clears from the cursor up to, but not including, the last cell,
							// which holds the sign: with address 100 and length 6, cells up to 104
							// are cleared and 105 takes the sign.
							for (int z_cnt = z_pos; z_cnt < X5250SIZE;
								 z_cnt++ ) {
								// the last position is kept for the sign
								if ( ( z_cnt >= ft_address[ z_field ] + ft_length[ z_field ] - 1 ) ) {
									break;
								}
								display[ z_cnt ] = (byte) '\000';
							}
							// The sign cell gets the EBCDIC '-' for field minus and 0 otherwise.
							z_pos = ft_address[ z_field ] + ft_length[ z_field ] - 1;
							if ( z_minus ) {
								display[ z_pos ] = to_ebcdic( '-' );
							} else {
								display[ z_pos ] = (byte) '\000';
							}
							reformat( z_field );
							ft_format[ z_field ] |= 0x800;

						} else if ( ( ft_format[ z_field ] & 0x700 ) == 0x300 ) {
							if ( z_pos == ft_address[ z_field ] + ft_length[ z_field ] - 1 &&
									( !ft_virgin[ z_field ] ) ) {
								z_pos++;
							}
							ft_virgin[ z_field ] = true;

							int z_epos;
							for (z_epos =
										 z_pos; z_epos < X5250SIZE;
								 z_epos++ ) {
								// Fills the rest of the field from the cursor with byte 0x40,
								// stopping at the field end; z_epos ends one past the last field
								// cell.
								if ( ( z_epos < ft_address[ z_field ] + ft_length[ z_field ] ) ) {
									display[ z_epos ] = (byte) '@';
								} else {
									break;
								}
							}
							ft_format[ z_field ] |= 0x800;

							// Mark the last digit as negative
							if ( z_minus ) {
								if ( ( ft_format[ z_field ] & 7 ) != 5 &&
										( ft_format[ z_field ] & 7 ) != 6 ) {
									// The zone nibble of the last field cell becomes 0xD to mark
									// the value negative, so 0xF5 becomes 0xD5; formats 5 and 6
									// mark the cell just before the cursor instead.
									display[ z_epos - 1 ] =
											display[ z_epos - 1 ] & ~0xf0 | 0xd0;
								} else {
									display[ z_pos - 1 ] =
											display[ z_pos - 1 ] & ~0xf0 | 0xd0;
								}
							}
						} else {
							if ( z_pos == ft_address[ z_field ] + ft_length[ z_field ] - 1 &&
									( !ft_virgin[ z_field ] ) ) {
								z_pos++;
							}

							for (z_pos = z_pos; z_pos < X5250SIZE; z_pos++ ) {
								if ( ( z_pos < ft_address[ z_field ] + ft_length[ z_field ] ) ) {
									display[ z_pos ] = (byte) '@';
								} else {
									break;
								}
							}

							ft_format[ z_field ] |= 0x800;
							ft_virgin[ z_field ] = true;
						}

						// Do right adjust
						if ( ( ft_format[ z_field ] & 7 ) == 5 ) {
							right_adjust( z_field, 240 );
						} else if ( ( ft_format[ z_field ] & 7 ) == 6 ) {
							right_adjust( z_field, 64 );
						} else if ( ( ft_format[ z_field ] & 0x700 ) == 0x700 ) {
							right_adjust( z_field, 64 );
						}

						// Update VRAM
						update_vram();

						// Auto Enter ?
						if ( ( ft_format[ z_field ] & 0x80 ) == 0x80 || z_key == 13 ) {
							autoenter( 0xf1 );
							x_wait = true;
							keyboard_open = false;
							return true;
						} else {
							ft_virgin[ z_field ] = true;
							goto_next_field( z_field );
						}
					} else {
						keyboard_bug = true;
					}
				}
				break;
			}
			case 3:
				z_field = get_field();
				// Same test as fieldexit_stop: a modified field with bit 0x40 must be left with
				// field exit, so the key is refused.
				if ( ( z_field > 0 ) && !ft_adjusted_flag[ z_field ] && ( ft_length[ z_field ] > 1 ) &&
						myconfig.param_fieldexit ) {
					if ( ( ( ft_format[ z_field ] & 0x40 ) == 0x40 ) && ( ( ft_format[ z_field ] & 0x800 ) == 0x800 ) ) {
						keyboard_bug = true;
						keyboard_bug_fer = true;
						break;
					}
				}

				if ( z_field > 0 ) {
					goto_next_field( z_field );
				} else {
					// Cursor Progression
					z_pos = cursor_to_adr( cursor_x, cursor_y );

					//get on a field
					while ( z_pos > 0 && get_field_input() == 0 ) {
						z_pos--;
						adr_to_cursor( z_pos );
					}

					z_field = get_field();

					if ( ( z_field > 0 ) && ( ( ft_format[ z_field ] & 0x2000 ) != 0x2000 ) ) {
						goto_next_field( z_field );
					} else {
						//find first used field on screen that is not bypass
						for (; z_field2 < 300 && ft_used[ z_field2 ] &&
								( ft_format[ z_field2 ] & 0x2000 ) == 0x2000; z_field2++ ) {
						}

						if ( ( ft_format[ z_field2 ] & 0x2000 ) != 0x2000 ) {
							if ( ft_used[ z_field2 ] ) {
								adr_to_cursor( ft_address[ z_field2 ] );
							}
						}
					}
				}
				break;
			case 4:
				z_field = get_field();
				if ( ( z_field > 0 ) && !ft_adjusted_flag[ z_field ] && ( ft_length[ z_field ] > 1 ) &&
						myconfig.param_fieldexit ) {
					if ( ( ( ft_format[ z_field ] & 0x40 ) == 0x40 ) && ( ( ft_format[ z_field ] & 0x800 ) == 0x800 ) ) {
						keyboard_bug = true;
						keyboard_bug_fer = true;
						break;
					}
				}

				if ( z_field > 0 ) {
					// If pos not == start of field
					if ( ft_address[ z_field ] != cursor_to_adr( cursor_x, cursor_y ) ) {
						adr_to_cursor( ft_address[ z_field ] );
					} else {
						goto_previous_field( z_field );
					}
				} else {
					z_pos = cursor_to_adr( cursor_x, cursor_y );

					//get on a field
					while ( z_pos > 0 && get_field_input() == 0 ) {
						z_pos--;
						adr_to_cursor( z_pos );
					}

					z_field = get_field();
					if ( ( z_field > 0 ) && ( ( ft_format[ z_field ] & 0x2000 ) != 0x2000 ) ) {
						adr_to_cursor( ft_address[ z_field ] );
					} else {
						//find first used field on screen that is not bypass
						for (; z_field2 < 300 && ft_used[ z_field2 ] &&
								( ft_format[ z_field2 ] & 0x2000 ) == 0x2000; z_field2++ ) {
						}

						if ( ( ft_format[ z_field2 ] & 0x2000 ) != 0x2000 ) {
							if ( ft_used[ z_field2 ] ) {
								adr_to_cursor( ft_address[ z_field2 ] );
							}
						}
					}
				}
				break;
			case 2:
				insert_mode = !insert_mode;
				break;
			case 7:
				do_dup();
				break;
			case 5:
				z_field = get_field();
				if ( z_field > 0 ) {
					// At the field start the cursor goes to the last data cell afterwards.
					if ( ft_address[ z_field ] == cursor_to_adr( cursor_x, cursor_y ) ) {
						do_local_edit( 9, true );
						z_pos = get_field();
						if ( z_pos > 0 ) {
							if ( ( ft_format[ z_pos ] & 0x700 ) == 0x700 ) {
								// Signed fields keep their last cell for the sign, so the last
								// data cell is at length - 2.
								z_pos = ft_address[ z_pos ] + ( ft_length[ z_pos ] - 2 );
							} else {
								z_pos = ft_address[ z_pos ] + ( ft_length[ z_pos ] - 1 );
							}
							adr_to_cursor( z_pos );
						}
					} else {
						do_local_edit( 8, false );
					}
				}
				z_keydone = true;
				break;
			case 6:
				erase_all_input();
				break;
			case 9:
				// Start of field
				z_field = get_field();
				if ( z_field > 0 ) {
					adr_to_cursor( ft_address[ z_field ] );
				}
				break;
			case 10:
				// End of field
				z_field = get_field();
				if ( z_field > 0 ) {
					if ( ( ft_format[ z_field ] & 0x700 ) == 0x700 ) {
						adr_to_cursor( ft_address[ z_field ] + ( ft_length[ z_field ] - 2 ) );
					} else {
						adr_to_cursor( ft_address[ z_field ] + ( ft_length[ z_field ] - 1 ) );
					}
				}
				break;
			case 11: {
				// End of data in field
				z_field = get_field();
				if ( z_field > 0 ) {
					int z_epos;
					if ( ( ft_format[ z_field ] & 0x700 ) == 0x700 ) {
						z_epos = ft_address[ z_field ] + ( ft_length[ z_field ] - 2 );
					} else {
						z_epos = ft_address[ z_field ] + ( ft_length[ z_field ] - 1 );
					}
					z_pos = z_epos;
					// Steps back over cells holding 0 or 0x40; the cursor goes one past the last
					// data cell but never past z_epos, and an all-blank field leaves it unchanged.
					while ( z_pos >= ft_address[ z_field ] &&
							( display[ z_pos ] == 0 || display[ z_pos ] == 64 ) ) {
						z_pos--;
					}
					if ( z_pos >= ft_address[ z_field ] ) {
						adr_to_cursor( z_pos < z_epos ? z_pos + 1 : z_pos );
					}
				}
				break;
			}
			case 1:
				do_new_line();
				break;
			case 8:
				erase_character();
				break;
			case 15:
				insert_mode = false;
				lastkey_name = z_lkey;
				break;
			case 18:
				lastkey_name = z_lkey;
				do_read( 0x02 );
				z_keydone = true;
				break;
			case 19:
				lastkey_name = z_lkey;
				do_read( 0xF6 );
				z_keydone = true;
				break;
			case 20:
				lastkey_name = z_lkey;
				do_read( 0x04 );
				z_keydone = true;
				break;
			case 21:
				lastkey_name = z_lkey;
				keypressed_aid( 0xF3 );
				z_keydone = true;
				break;
			case 22:
				lastkey_name = z_lkey;
				keypressed_aid( 0x31 );
				z_keydone = true;
				break;
			case 23:
				lastkey_name = z_lkey;
				keypressed_aid( 0x32 );
				z_keydone = true;
				break;
			case 24:
				lastkey_name = z_lkey;
				keypressed_aid( 0x33 );
				z_keydone = true;
				break;
			case 25:
				lastkey_name = z_lkey;
				keypressed_aid( 0x34 );
				z_keydone = true;
				break;
			case 26:
				lastkey_name = z_lkey;
				keypressed_aid( 0x35 );
				z_keydone = true;
				break;
			case 27:
				lastkey_name = z_lkey;
				keypressed_aid( 0x36 );
				z_keydone = true;
				break;
			case 28:
				lastkey_name = z_lkey;
				keypressed_aid( 0x37 );
				z_keydone = true;
				break;
			case 29:
				lastkey_name = z_lkey;
				keypressed_aid( 0x38 );
				z_keydone = true;
				break;
			case 30:
				lastkey_name = z_lkey;
				keypressed_aid( 0x39 );
				z_keydone = true;
				break;
			case 31:
				lastkey_name = z_lkey;
				keypressed_aid( 0x3A );
				z_keydone = true;
				break;
			case 32:
				lastkey_name = z_lkey;
				keypressed_aid( 0x3B );
				z_keydone = true;
				break;
			case 33:
				lastkey_name = z_lkey;
				keypressed_aid( 0x3C );
				z_keydone = true;
				break;
			case 34:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB1 );
				z_keydone = true;
				break;
			case 35:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB2 );
				z_keydone = true;
				break;
			case 36:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB3 );
				z_keydone = true;
				break;
			case 37:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB4 );
				z_keydone = true;
				break;
			case 38:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB5 );
				z_keydone = true;
				break;
			case 39:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB6 );
				z_keydone = true;
				break;
			case 40:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB7 );
				z_keydone = true;
				break;
			case 41:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB8 );
				z_keydone = true;
				break;
			case 42:
				lastkey_name = z_lkey;
				keypressed_aid( 0xB9 );
				z_keydone = true;
				break;
			case 43:
				lastkey_name = z_lkey;
				keypressed_aid( 0xBA );
				z_keydone = true;
				break;
			case 44:
				lastkey_name = z_lkey;
				keypressed_aid( 0xBB );
				z_keydone = true;
				break;
			case 45:
				lastkey_name = z_lkey;
				keypressed_aid( 0xBC );
				z_keydone = true;
				break;
			case 46:
				lastkey_name = z_lkey;
				// Outside EOR mode the key queues a single newline byte as the response instead of
				// an AID.
				if ( ( tn5250_main.st != null ) && ( tn5250_main.st.eor_mode ) ) {
					keypressed_aid( 0xF1 );
				} else {
					response_data = new byte[1];
					response_data[ 0 ] = '\n';
					response = true;
				}
				z_keydone = true;
				break;
			case 47:
				lastkey_name = z_lkey;
				keypressed_aid( 0xBD );
				z_keydone = true;
				break;
			case 48:
				lastkey_name = z_lkey;
				keypressed_aid( 0xF8 );
				z_keydone = true;
				break;
			case 49:
				lastkey_name = z_lkey;
				keypressed_aid( 0xF4 );
				z_keydone = true;
				break;
			case 50:
				lastkey_name = z_lkey;
				keypressed_aid( 0xF5 );
				z_keydone = true;
				break;
		}
		return z_keydone;
	}

	/**
	 * Unknown code pages fall back to code page 37.
	 */
	public void load_ebcdic_language( int interpreter ) {
		// Load an EBCDIC Language Table
		switch ( interpreter ) {
			case 37: // US English EBCDIC Code Page 37
				load_ebcdic_file( ebcdic_037 );
				break;
			case 280: // Italian EBCDIC Code Page 280
				load_ebcdic_file( ebcdic_280 );
				break;
			case 285: // EBCDIC Code Page 285
				load_ebcdic_file( ebcdic_285 );
				break;
			case 273: // German EBCDIC Code Page 273
				load_ebcdic_file( ebcdic_273 );
				break;
			case 284: // Spanish EBCDIC Code Page 284
				load_ebcdic_file( ebcdic_284 );
				break;
			case 297: // French EBCDIC Code Page 297
				load_ebcdic_file( ebcdic_297 );
				break;
			case 278: // Finnish EBCDIC Code Page 278
				load_ebcdic_file( ebcdic_278 );
				break;
			case 277: // Danish EBCDIC Code Page 277
				load_ebcdic_file( ebcdic_277 );
				break;
			case 274: // Belgian EBCDIC Code Page 274
				load_ebcdic_file( ebcdic_274 );
				break;
			case 870: // Latin2 EBCDIC Code Page 870
				load_ebcdic_file( ebcdic_870 );
				break;
			default:
				load_ebcdic_file( ebcdic_037 );
		}
	}

}
