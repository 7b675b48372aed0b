package dk.jalvilio.tn5250i;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class tnvt
{

    public final int KEY_NEWLINE = 1;
    public final int KEY_INSERT = 2;
    public final int KEY_NEXT = 3;
    public final int KEY_PREVIOUS = 4;
    public final int KEY_LEFTDELETE = 5;
    public final int KEY_ERASEINPUT = 6;
    public final int KEY_DUP = 7;
    public final int KEY_DELETE = 8;
    public final int KEY_BEGIN = 9;
    public final int KEY_END = 10;
    public final int KEY_LAST = 11;
    /**
     * Value 12 is not assigned.
     */
    public final int KEY_FIELDEXITENTER = 13;
    public final int KEY_FIELDEXIT = 14;
    public final int KEY_RESET = 15;
    public final int KEY_FIELD_MINUS = 16;
    public final int KEY_FIELD_PLUS = 17;
    public final int KEY_ATTN = 18;
    public final int KEY_PRINT = 19;
    public final int KEY_SYSREQ = 20;
    public final int KEY_HELP = 21;
    public final int KEY_F1 = 22;
    public final int KEY_F2 = 23;
    public final int KEY_F3 = 24;
    public final int KEY_F4 = 25;
    public final int KEY_F5 = 26;
    public final int KEY_F6 = 27;
    public final int KEY_F7 = 28;
    public final int KEY_F8 = 29;
    public final int KEY_F9 = 30;
    public final int KEY_F10 = 31;
    public final int KEY_F11 = 32;
    public final int KEY_F12 = 33;
    public final int KEY_F13 = 34;
    public final int KEY_F14 = 35;
    public final int KEY_F15 = 36;
    public final int KEY_F16 = 37;
    public final int KEY_F17 = 38;
    public final int KEY_F18 = 39;
    public final int KEY_F19 = 40;
    public final int KEY_F20 = 41;
    public final int KEY_F21 = 42;
    public final int KEY_F22 = 43;
    public final int KEY_F23 = 44;
    public final int KEY_F24 = 45;

    public final int KEY_ENTER = 46;
    public final int KEY_CLEAR = 47;

    public final int KEY_RECORD = 48;
    public final int KEY_PGUP = 49;
    public final int KEY_PGDN = 50;


    private final int AID_PF1 = 0x31;
    private final int AID_PF2 = 0x32;
    private final int AID_PF3 = 0x33;
    private final int AID_PF4 = 0x34;
    private final int AID_PF5 = 0x35;
    private final int AID_PF6 = 0x36;
    private final int AID_PF7 = 0x37;
    private final int AID_PF8 = 0x38;
    private final int AID_PF9 = 0x39;
    private final int AID_PF10 = 0x3A;
    private final int AID_PF11 = 0x3B;
    private final int AID_PF12 = 0x3C;
    /**
     * PF13 to PF24 keep the low digits of PF1 to PF12, with B instead of 3 in the high nibble.
     */
    private final int AID_PF13 = 0xB1;
    private final int AID_PF14 = 0xB2;
    private final int AID_PF15 = 0xB3;
    private final int AID_PF16 = 0xB4;
    private final int AID_PF17 = 0xB5;
    private final int AID_PF18 = 0xB6;
    private final int AID_PF19 = 0xB7;
    private final int AID_PF20 = 0xB8;
    private final int AID_PF21 = 0xB9;
    private final int AID_PF22 = 0xBA;
    private final int AID_PF23 = 0xBB;
    private final int AID_PF24 = 0xBC;

    // Graphics vars

    public int bmp_height = 1000;
    public int bmp_width = 1000;
    public int real_bmp_height = 1000;
    public int real_bmp_width = 1000;

    public Paint textPaint = new Paint();

    public int charWidth = 0;
    public int charHeight = 0;
    public int charDescent = 0;
    public int charAscent = 2;


    //Form fangst
    private final int MAX_FORMATS = 300;
    private final int TN_HEADER = 10;


    private boolean ft_used[] = new boolean[MAX_FORMATS];
    private int ft_address[] = new int[MAX_FORMATS];
    private int ft_control[] = new int[MAX_FORMATS];
    private int ft_control2[] = new int[MAX_FORMATS];
    private int ft_format[] = new int[MAX_FORMATS];
    private int ft_length[] = new int[MAX_FORMATS];
    private boolean ft_adjusted_flag[] = new boolean[MAX_FORMATS];


    private boolean ft_virgin[] = new boolean[MAX_FORMATS];//yet to be accessed by user program

    boolean numeric_bug = false;

    private int read_cc1 = 0;
    private int read_cc2 = 0;


    private int soh_data = 0;
    private int aidkey = 0;
    private boolean prog_error = false;
    private int prog_error_index = 0;

    public boolean alternate = false;

    private boolean insert_mode = false;

    private String lastkey_name = null;

    public boolean keyboard_open = false;

    private boolean cursor_blink_mode = false;

    public boolean keyboard_bug = false;
    public boolean keyboard_bug_fer = false;
    private boolean last_adr_1_0 = false;



    public int WIDTH5250 = 80;
    public int HEIGHT5250 = 24;
    /**
     * Computed once from the initial 80 x 24 size, giving 1920; new_screen_size must update it
     * whenever the width or height changes.
     */
    private int X5250SIZE = WIDTH5250 * HEIGHT5250;
    public int cursor_y = 1;
    public int cursor_x = 1;
    private int cursor_ic_y = 1;
    private int cursor_ic_x = 1;
    private boolean ic_order_in_frame = false;
    private int mc_cursor_x = 1;
    private int mc_cursor_y = 1;
    private int help_line_pp = 0;
    private boolean mc_flag = false;
    private int help_buffer_adr = 0;

    private int buffer_adr = 0;

    private boolean graphics_mode = false;

    /**
     * 3564 cells = 132 x 27, the largest screen new_screen_size sets up.
     */
    private int display[] = new int[3564];

    private int datasize = 1;
    private int soh_pointer = 1;
    private int read_waiting = 0;
    private int read_buffer[] = new int[3564];

    private boolean host_invite = false;
    private boolean master_mdt = false;

    public boolean x_wait = false;

    public boolean pre_help_state = false;

    private int error_line_y = 24;
    private boolean message_light = false;
    private boolean response = false;

    private int ebcdic_ascii[] = new int[256];
    private int ascii_ebcdic[] = new int[256];
    private byte help_line[] = new byte[150];

    /**
     * The colour is a 3-bit value in bits 16 to 18, masked by COLOR. The other attributes are
     * single bits above it, so blue reversed is 0x110000.
     */
    private final int COLOR = 0x70000;
    private final int COLOR_BLUE = 0x10000;
    private final int COLOR_RED = 0x20000;
    private final int COLOR_PINK = 0x30000;
    private final int COLOR_GREEN = 0x40000;
    private final int COLOR_TURQ = 0x50000;
    private final int COLOR_YELLOW = 0x60000;
    private final int COLOR_WHITE = 0x70000;
    private final int REVERSE = 0x100000;
    private final int UNDERSCORE = 0x200000;
    private final int BLINK = 0x400000;
    private final int SEPARATOR = 0x800000;
    private final int NONDISPLAY = 0x1000000;
    private final int DISPLAY_CURSOR = 0x2000000;
    private final int MOUSE_REVERSE = 0x4000000;
    private final int SCREEN_ATTR = 0x8000000;
    private final int INPUT_AREA = 0x10000000;

    private final int CMD_ESC = 0x04;
    private final int CMD_WSF = 0xF3;
    private final int CMD_SAVE = 0x02;

    private final int AID_ENTER = 0xF1;
    private final int AID_SCROLL_UP = 0xF5;
    private final int AID_SCROLL_DOWN = 0xF4;

    private final int DUP_CHARACTER = 28; //^\

    public String help_data = "";
    public int help_lines = 0;

    public boolean beepon = false;
    public boolean beepon2 = false;


    public boolean init(MySessionActivity tno, tnvid v)
    {

        tn5250_main = tno;
        vram = v;
        int i;
        // Every code starts out mapped to a blank (ASCII 32, EBCDIC 0x40), so an unmapped code
        // shows as a space.
        for (i = 0; i < 256; i++)
        {
            ebcdic_ascii[i] = 32;
            ascii_ebcdic[i] = 0x40;
        }

        init_all();
        reset_format_table();
        return make_bmp_and_font();
    }

    public boolean make_bmp_and_font()
    {

        textPaint = new Paint();

        textPaint.setColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setFakeBoldText(true);
        if (myconfig.using_big_font)
        {
            textPaint.setTextSize(24);
        } else
        {
            textPaint.setTextSize(12);
        }


        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();
        float widths[] = new float[1];
        textPaint.getTextWidths("W", widths);

        charWidth = (int) Math.ceil(widths[0]);

        charHeight = (int) Math.ceil(fontmetrics.descent - fontmetrics.top);


        Rect bounds = new Rect();
        textPaint.getTextBounds("Wq!^,.0=}]QQQQ", 0, 10, bounds);

        // The line height comes from the drawn bounds of the first ten characters, "Wq!^,.0=}]",
        // plus 2 pixels, and it replaces the font-metrics value set above.
        charHeight = bounds.height() + 2;

        charDescent = (int) fontmetrics.descent;
        charAscent = (int) fontmetrics.ascent;


        // One row more than the screen: 24 rows give a bitmap 25 character rows high.
        bmp_width = vram.WIDTH * charWidth;
        bmp_height = (vram.HEIGHT + 1) * charHeight;

        // The bitmap is always sized for 132 by 28 cells, one row more than the largest screen
        // new_screen_size sets up (132 by 27), so it fits any screen size. For example, a 7 by 14
        // pixel cell gives 924 by 392 pixels, about 724 KB at 2 bytes per pixel in RGB_565.
        real_bmp_width = charWidth * 132;
        real_bmp_height = charHeight * 28;


        // An existing bitmap is reused as it is, so its size stays what the font gave when it was
        // first created.
        if (myconfig.realbmp == null)
        {

            try
            {

                myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);


            } catch (OutOfMemoryError e)
            {
                Log.e("tn5250", "memory problem zoom " + e);

                // retry with the small font
                textPaint.setTextSize(12);
                fontmetrics = textPaint.getFontMetrics();
                myconfig.using_big_font = false;


                widths = new float[1];
                textPaint.getTextWidths("W", widths);

                charWidth = (int) Math.ceil(widths[0]);
                // In this retry the line height comes from the font metrics alone, not from glyph
                // bounds.
                charHeight = (int) Math.ceil(fontmetrics.descent - fontmetrics.top);

                charDescent = (int) fontmetrics.descent;
                charAscent = (int) fontmetrics.ascent;


                bmp_width = vram.WIDTH * charWidth;
                bmp_height = (vram.HEIGHT + 1) * charHeight;

                real_bmp_width = charWidth * 132;
                real_bmp_height = charHeight * 28;


                Log.e("tn5250b", "height " + charHeight + " width " + charWidth
                        + " w= " + bmp_width + " h= " + bmp_height);

                try
                {

                    myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);

                } catch (OutOfMemoryError e1)
                {

                    Log.e("tn5250", "fatal memory problem zoom " + e1);
                    // Leaving the bitmap null means the next call tries to allocate it again;
                    // false tells the caller no bitmap exists.
                    myconfig.realbmp = null;
                    return false;


                }

                mycanvas = new Canvas(myconfig.realbmp);

                textPaint.setColor(myconfig.param_color_border);
                if (mycanvas != null)
                {
                    mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height, textPaint);
                }
                return true;


            }


        }

        mycanvas = new Canvas(myconfig.realbmp);

        textPaint.setColor(myconfig.param_color_border);
        if (mycanvas != null)
        {
            mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height, textPaint);
        }
        return true;
    }


    /**
     * Writes text at the 1-based cursor. A newline only moves down and a carriage return only goes
     * back to column 1. The text wraps at vram.WIDTH, and moving past the last row scrolls up one
     * line and keeps the cursor on the last row. The screen is redrawn once after the whole
     * string; an empty string only redraws.
     */
    public void write(String s)
    {
        int p;
        p = s.length();
        for (int i = 0; i < p; i++)
        {
            char pp = s.charAt(i);
            switch (pp)
            {
                case '\n':
                    cursor_y++;
                    break;
                case '\r':
                    cursor_x = 1;
                    break;
                default:
                    vram.rawwrite(pp, cursor_y, cursor_x);
                    cursor_x++;
                    if (cursor_x > vram.WIDTH)
                    {
                        cursor_x = 1;
                        cursor_y++;

                    }


            }
            if (cursor_y > vram.HEIGHT)
            {
                vram.scroll_up();
                cursor_y = vram.HEIGHT;

            }

        }
        tn5250_main.terminal.rewrite_screen();
    }



    private void reset_format_table()
    {

        for (int i = 0; i < MAX_FORMATS; i++)
        {
            ft_used[i] = false;
            ft_adjusted_flag[i] = false;

            ft_virgin[i] = false;


        }
        ft_used[1] = true;
        // Entry 1 starts at address 1 and covers the rest of the screen: 80 x 24 - 2 = 1918 cells,
        // addresses 1 to 1918.
        ft_address[1] = cursor_to_adr(2, 1);
        ft_length[1] = (WIDTH5250 * HEIGHT5250) - 2;
        ft_control[1] = 0;
        ft_control2[1] = 0;
        ft_format[1] = 0;

        error_line_y = 1;
    }


    /**
     * Turns 1-based column x and row y into a 0-based linear address, with 0 treated as 1. With
     * width 80, (1,1) gives 0 and (80,24) gives 79 + 23 * 80 = 1919. It depends on WIDTH5250, so
     * it must run after the width is set.
     */
    private int cursor_to_adr(int x, int y)
    {

        if (y == 0)
            y = 1;

        if (x == 0)
            x = 1;

        y--;
        return x - 1 + y * WIDTH5250;
    }

    private void new_screen_size(int r)
    {
        // The size must be set on vram before make_bmp_and_font, which reads vram.WIDTH and
        // vram.HEIGHT.
        vram.HEIGHT = r;
        HEIGHT5250 = r;
        // Only 27 rows selects 132 columns; any other row count gives 80.
        if (r == 27)
        {
            WIDTH5250 = 132;
        } else
        {
            WIDTH5250 = 80;
        }
        vram.WIDTH = WIDTH5250;
        X5250SIZE = WIDTH5250 * HEIGHT5250;
        for (int i = 0; i < MAXX5250SIZE; i++)
        {
            display[i] = 0;
        }
        // Only the used flags are cleared; the other table arrays keep old values, which count for
        // nothing while their entry is unused.
        for (int i = 0; i < MAX_FORMATS; i++)
        {

            ft_used[i] = false;
        }

        error_line_y = HEIGHT5250;
        cursor_ic_x = 1;
        cursor_ic_y = 1;
        mc_cursor_x = 1;
        mc_cursor_y = 1;
        mc_flag = false;
        cursor_x = 1;
        cursor_y = 1;
        make_bmp_and_font();
        if (!myconfig.param_fixedfont) tn5250_main.terminal.zoom_factor = 8f;


    }


}
