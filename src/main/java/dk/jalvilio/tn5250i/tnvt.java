package dk.jalvilio.tn5250i;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Per-session state for one terminal: screen buffers, field format tables, cursor positions, and
 * key, command and attribute codes. The ebcdic_ tables are static, so every instance shares one
 * copy.
 */
public class tnvt {
    
    public Canvas mycanvas;

    // Virtual screen object
    private tnvid vram;

    // Parent activity for this session
    private MySessionActivity tn5250_main;
    
    /**
     * Null until assigned; reading it before then throws NullPointerException.
     */
    private byte response_data[];
    
    /**
     * Each entry is five characters: a two-digit hex key, a space, then either a two-digit hex
     * value or one literal character padded with a space. A space in the fourth position marks the
     * literal form, so readers must handle both forms. A null element ends the table.
     */
    public static String ebcdic_278[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 7b", "44 e0",
            "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a a7", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 60", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 23", "64 c0", "65 c1", "66 c3", "67 24", "68 c7",
            "69 d1", "6a f6", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 5c", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 e9", "7a 3a", "7b c4", "7c d6", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae fe", "af ae",
            "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 5b", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd a8", "be b4", "bf d7", "c0 e4", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc a6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc 7e", "dd f9", "de fa", "df ff",
            "e0 c9", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec 40", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff a0", null};
    /**
     * Same layout as ebcdic_278, and it also ends with null. Literal values appear only for
     * letters, digits and a few symbols, so most entries stay in hex form.
     */
    public static String ebcdic_277[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0",
            "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a 23", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 24", "68 c7",
            "69 d1", "6a f8", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 a6", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b c6", "7c d8", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 @ ", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c 7b", "9d b8", "9e 5b", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae fe", "af ae",
            "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd a8", "be b4", "bf d7", "c0 e6", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc 7e", "dd f9", "de fa", "df ff",
            "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff a0", null};
    /**
     * Unlike the other tables, every value here is in two-digit hex form with no literal
     * characters. The entry layout and null terminator are the same.
     */
    public static String ebcdic_274[] = {"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0",
            "45 e1", "46 e3", "47 e5", "48 e7", "49 f1", "4a 5b", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 5d", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a a6", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 61", "82 62", "83 63", "84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70",
            "98 71", "99 72", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 7e", "a2 73", "a3 74",
            "a4 75", "a5 76", "a6 77", "a7 78", "a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae fe", "af ae",
            "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 d7", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd a8", "be b4", "bf a9", "c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47",
            "c8 48", "c9 49", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c",
            "d4 4d", "d5 4e", "d6 4f", "d7 50", "d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff",
            "e0 5c", "e1 f7", "e2 53", "e3 54", "e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37",
            "f8 38", "f9 39", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff a0", null};
    /**
     * Mixes both value forms more than the others, including punctuation given literally. The key
     * 7f holds a quote character, written with a Java escape, followed by the padding space.
     */
    public static String ebcdic_870[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 fe",
            "45 e1", "46 e3", "47 e8", "48 e7", "49 e6", "4a [ ", "4b 2e", "4c < ", "4d ( ", "4e + ", "4f ! ", "50 & ",
            "51 e9", "52 ea", "53 eb", "54 f9", "55 ed", "56 ee", "57 be", "58 e5", "59 df", "5a ] ", "5b $ ", "5c * ",
            "5d ) ", "5e ; ", "5f 5e", "60 - ", "61 / ", "62 c2", "63 c4", "64 93", "65 c1", "66 c3", "67 c8", "68 c7",
            "69 c6", "6a a6", "6b 2c", "6c % ", "6d _ ", "6e > ", "6f ? ", "70 a1", "71 c9", "72 ca", "73 cb", "74 d9",
            "75 cd", "76 ce", "77 bc", "78 c5", "79 60", "7a : ", "7b # ", "7c @ ", "7d ' ", "7e = ", "7f \" ", "40 20",
            "80 a2", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a 9c", "8b f2",
            "8c f0", "8d fd", "8e f8", "8f ba", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a b3", "9b f1", "9c 9a", "9d b8", "9e b2", "9f 80", "a0 b9", "a1 7e", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa 8c", "ab d2", "ac d0", "ad dd", "ae d8", "af aa",
            "b0 ff", "b1 a5", "b2 bf", "b3 de", "b4 af", "b5 a7", "b6 9e", "b7 9f", "b8 8e", "b9 8f", "ba a3", "bb d1",
            "bc 8a", "bd a8", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd e0", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da cc", "db fb", "dc fc", "dd 9d", "de fa", "df ec",
            "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea ef", "eb d4",
            "ec d6", "ed c0", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa cf", "fb db", "fc dc", "fd 8d", "fe da", "ff a0", null};
    /**
     * Allocated at a fixed size when the object is built, unlike display and the ft_ arrays, which
     * stay null until assigned.
     */
    private int display_help[] = new int[133];
    /**
     * These key codes and all other final fields below have no initializer. Java requires every
     * constructor to assign each of them exactly once, and none can change afterwards.
     */
    public final int KEY_NEWLINE;
    public final int KEY_INSERT;
    public final int KEY_NEXT;
    public final int KEY_PREVIOUS;
    public final int KEY_LEFTDELETE;
    public final int KEY_ERASEINPUT;
    public final int KEY_DUP;
    public final int KEY_DELETE;
    public final int KEY_BEGIN;
    public final int KEY_END;
    public final int KEY_LAST;
    public final int KEY_FIELDEXITENTER;
    public final int KEY_FIELDEXIT;
    public final int KEY_RESET;
    public final int KEY_FIELD_MINUS;
    public final int KEY_FIELD_PLUS;
    public final int KEY_ATTN;
    public final int KEY_PRINT;
    public final int KEY_SYSREQ;
    public final int KEY_HELP;
    public final int KEY_F1;
    public final int KEY_F2;
    public final int KEY_F3;
    public final int KEY_F4;
    public final int KEY_F5;
    public final int KEY_F6;
    public final int KEY_F7;
    public final int KEY_F8;
    public final int KEY_F9;
    public final int KEY_F10;
    public final int KEY_F11;
    public final int KEY_F12;
    public final int KEY_F13;
    public final int KEY_F14;
    public final int KEY_F15;
    public final int KEY_F16;
    public final int KEY_F17;
    public final int KEY_F18;
    public final int KEY_F19;
    public final int KEY_F20;
    public final int KEY_F21;
    public final int KEY_F22;
    public final int KEY_F23;
    public final int KEY_F24;
    public final int KEY_ENTER;
    public final int KEY_CLEAR;
    public final int KEY_RECORD;
    public final int KEY_PGUP;
    public final int KEY_PGDN;

    // AID byte values for the function keys
    private final int AID_PF1;
    private final int AID_PF2;
    private final int AID_PF3;
    private final int AID_PF4;
    private final int AID_PF5;
    private final int AID_PF6;
    private final int AID_PF7;
    private final int AID_PF8;
    private final int AID_PF9;
    private final int AID_PF10;
    private final int AID_PF11;
    private final int AID_PF12;
    private final int AID_PF13;
    private final int AID_PF14;
    private final int AID_PF15;
    private final int AID_PF16;
    private final int AID_PF17;
    private final int AID_PF18;
    private final int AID_PF19;
    private final int AID_PF20;
    private final int AID_PF21;
    private final int AID_PF22;
    private final int AID_PF23;
    private final int AID_PF24;

    /**
     * These ints start at 0 until the size and font metrics are assigned.
     */
    public int bmp_height;
    public int bmp_width;
    public int real_bmp_height;
    public int real_bmp_width;
    public Paint textPaint;
    public int  charWidth, charHeight, charDescent, charAscent;  // Custom font vars

    // Field format tables
    private final int MAX_FORMATS;
    private final int TN_HEADER;
    /**
     * The ft_ arrays are only declared here and stay null until allocated. Code that indexes them
     * before then fails with NullPointerException.
     */
    private boolean ft_used[];
    private int ft_address[],
    ft_control[],
    ft_control2[],
    ft_format[],
    ft_length[];
    private boolean ft_adjusted_flag[],
    ft_virgin[];
    // Something to do with cursor and numeric fields.
    boolean numeric_bug;

    // Temporary registers for datastream decoding
    private int read_cc1,
                read_cc2,       // Control characters
                soh_data,       // SOH data
                aidkey,         // AUX
                buffer_adr;     // Generic buffer address


    // Program error flag
    private boolean prog_error;
    private int prog_error_index;
    // If we are in alternate screen mode
    public boolean alternate;

    // If we are currently in insert mode
    private boolean insert_mode;

    // For STATUSBAR information
    private String lastkey_name;
    // Keyboard is open/locked variable
    public boolean keyboard_open;
    // If TRUE we inverted cursor color to notify the user we are in
    // cursor blink mode
    private boolean cursor_blink_mode;

    // Special variables used to make sure the keyboard is less easily locked
    public boolean keyboard_bug;
    public boolean keyboard_bug_fer;

    // Last protected byte status (if we should skip the cursor to next field when sending)
    private boolean last_adr_1_0;

    // Screen dimensions
    public int WIDTH5250,  HEIGHT5250;
    /**
     * Not final, unlike MAXX5250SIZE, so it can be reassigned during the session.
     */
    private int X5250SIZE;

    // Maximum display size of the 5250
    private final int MAXX5250SIZE;

    // Cursor absolute X/Y values
    public int cursor_y, cursor_x;
    // IC X/Y values. These are set if there is a IC ord in one of the input frames
    private int cursor_ic_y,
                cursor_ic_x;
    // This flag is set if there was a insert cursor in the input frame

    private boolean ic_order_in_frame;

    // MC cursor x/y
    private int mc_cursor_x,
                mc_cursor_y;
    // Current help screen line position pointer
    private int help_line_pp;
    // MC ord flag
    private boolean mc_flag;
    private int help_buffer_adr;
    private boolean graphics_mode;
    // Screen contents
    private int[] display;
    private int datasize;
    // Pointer to last SOH order data
    private int soh_pointer;
    // Read waiting flag and saving of old read command
    private int read_waiting;
    /**
     * Null until assigned; read_waiting alone does not show whether it holds data.
     */
    private int read_buffer[];
    // Are we waiting for host invite before we can send?
    private boolean host_invite;
    // If true, allows that we clear master_mdt
    private boolean master_mdt;
    // Set to true when user input is waiting for processing
    public boolean x_wait;          // public for keyboard, kinda violates the principle of encapsulation, though.

    // Boolean to indicate whether we are only writing help or not
    public boolean pre_help_state;
    // This is set to the help line position
    private int error_line_y;
    // If message light is on
    private boolean message_light;
    private boolean response;
    // EBCDIC / Ascii translation tables for the different nations
    private int[] ebcdic_ascii;
    private int[] ascii_ebcdic;
    private byte[] help_line;

    // Color constants (basic colors)
    private final int COLOR,
                      COLOR_BLUE,
                      COLOR_RED,
                      COLOR_PINK,
                      COLOR_GREEN,
                      COLOR_TURQ,
                      COLOR_YELLOW,
                      COLOR_WHITE;

    // Video attributes
    private final int REVERSE,
                      UNDERSCORE,
                      BLINK;
    // Screen attributes

    private final int SEPARATOR,
                      NONDISPLAY,
                      DISPLAY_CURSOR,
                      MOUSE_REVERSE,
                      SCREEN_ATTR,
                      INPUT_AREA;

    // 5250 VT class commands (these implement what is in the 5250 data stream)
    private final int CMD_ESC;
    // Write structured field command

    private final int CMD_WSF;
        /**
         * Kept final like the other command codes, so the datastream decoder compares against
         * fixed values for the life of the object.
         */
        private final int CMD_CLEAR_FORMAT_TABLE;
        private final int CMD_CLEAR_UNIT;
        private final int CMD_CLEAR_UNIT_ALT;
        private final int CMD_SAVE;
        private final int CMD_RESTORE;
        private final int CMD_QUERY;
        private final int CMD_ROLL;
        private final int CMD_WRITE_ERROR;
    // Insert cursor command
    private final int CMD_IC;
    // Move cursor command
    private final int CMD_MC;
    // Write to display command
    private final int CMD_WTD;
    private final int CMD_TD;
    // Repeat to address ord
    private final int CMD_RA;
    // Set buffer address command
    private final int CMD_SBA;
    // Start of field command
    private final int CMD_SF;
    private final int CMD_15;
    private final int CMD_1F;
    private final int CMD_03;
    // Two byte mode command
    private final int CMD_2BYTE;
    // Singlebyte mode CMD
    private final int CMD_1BYTE;
    // Start of header
    private final int CMD_SOH;
    // Read commands
    private final int CMD_READ_NOW;
    private final int CMD_READ_INPUT;
    private final int CMD_READ_MDT;
    private final int CMD_READ_MDT_ALT;
    private final int CMD_READ_NOW_MDT_ALT;
    // Print screen
    private final int CMD_READ_SCREEN;
    private final int CMD_GRAPHICS_END;
    private final int CMD_GRAPHICS_BEGIN;



    // Telnet command codes
    private final int TN_NONE;
    // When host invites data flush
    private final int TN_INVITE;
    // Regular 5250 output
    private final int TN_OUTPUT;
    private final int TN_PUTGET;
    // When SAVE SCREEN is used
    private final int TN_SAVE_SCREEN;
    // When RESTORE SCREEN is used
    private final int TN_RESTORE_SCREEN;
    // READ IMMEDIATE command for the host
    private final int TN_READ_NOW;
    // Print screen
    private final int TN_READ_SCREEN;
    // Cancel invite code
    private final int TN_CANCEL;

    // MESSAGE LIGHT ON/OFF
    private final int TN_LIGHT_ON;
    private final int TN_LIGHT_OFF;

    // ATTN KEY (for IBM i and AS/400)
    private final int TN_FLAG_ATN;
    // SYSREQ key
    private final int TN_FLAG_SRQ;
    // HELP key
    private final int TN_FLAG_HELP;
    // Plus and minus key event constants
    private final int F_MINUS;
    private final int F_PLUS;
    // If bypass bit in format table is set
    private final int BYPASS;
    // If dup can be used on this field
    private final int DUPENABLE;
    // If MDT for this field is set
    private final int MDT_BIT;

    // Format table "FFW"
    private final int TYPE_MASK;
    private final int TYPE_ALPHA;
    private final int TYPE_NUMERIC;
    private final int TYPE_KATAKANA;
    private final int TYPE_DIGITS;
    private final int TYPE_MAGNETIC;
    private final int TYPE_SIGNED;
    private final int AUTOENTER;
    private final int FIELDEXIT;
    private final int MONOCASE;
    private final int MANDATORY;
    private final int MANDATORY_FILL;
    private final int RIGHT_ZERO;
    private final int RIGHT_BLANK;
    // ATTN KEY (for IBM i and AS/400)
    private final int ATTN;
    // SYSREQ key
    private final int SYSREQ;


    private int att_table[];



    // Read modes
    private final int READ_NONE;
    /**
     * READ_NONE goes with the int read_waiting. That field starts at 0, so a fresh instance
     * matches READ_NONE only if READ_NONE is assigned 0.
     */
    private final int READ_INPUT;
    private final int READ_MDT;
    private final int READ_MDT_ALT;
    // These are the control character AIDs
    private final int AID_CLEAR;
    private final int AID_HELP;
    private final int AID_PRINT;
    private final int AID_RECORD;
    
}
