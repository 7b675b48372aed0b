package dk.jalvilio.tn5250i;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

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
    // The JDK's Cp037, Cp273, Cp280, Cp284, Cp285 and Cp297 in the same layout
    public static String ebcdic_037[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0",
            "45 e1", "46 e3", "47 e5", "48 e7", "49 f1", "4a a2", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 21", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f ac", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a a6", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 b5", "a1 7e", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 5e", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5b", "bb 5d",
            "bc af", "bd a8", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff",
            "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff 9f", null};
    public static String ebcdic_273[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 7b", "44 e0",
            "45 e1", "46 e3", "47 e5", "48 e7", "49 f1", "4a c4", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 7e", "5a dc", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 5b", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a f6", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b 23", "7c a7", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 b5", "a1 df", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 40", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd a8", "be b4", "bf d7", "c0 e4", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc a6", "cd f2", "ce f3", "cf f5", "d0 fc", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc 7d", "dd f9", "de fa", "df ff",
            "e0 d6", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec 5c", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc 5d", "fd d9", "fe da", "ff 9f", null};
    public static String ebcdic_280[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 7b",
            "45 e1", "46 e3", "47 e5", "48 5c", "49 f1", "4a b0", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 5d", "52 ea", "53 eb", "54 7d", "55 ed", "56 ee", "57 ef", "58 7e", "59 df", "5a e9", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a f2", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 f9", "7a 3a", "7b a3", "7c a7", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 5b", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 b5", "a1 ec", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 a2", "b1 23", "b2 a5", "b3 b7", "b4 a9", "b5 40", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd a8", "be b4", "bf d7", "c0 e0", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd a6", "ce f3", "cf f5", "d0 e8", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc fc", "dd 60", "de fa", "df ff",
            "e0 e7", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff 9f", null};
    public static String ebcdic_284[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0",
            "45 e1", "46 e3", "47 e5", "48 e7", "49 a6", "4a 5b", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 5d", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f ac", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 23", "6a f1", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b d1", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 b5", "a1 a8", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5e", "bb 21",
            "bc af", "bd 7e", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff",
            "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff 9f", null};
    public static String ebcdic_285[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0",
            "45 e1", "46 e3", "47 e5", "48 e7", "49 f1", "4a 24", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26",
            "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 21", "5b a3", "5c 2a",
            "5d 29", "5e 3b", "5f ac", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a a6", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 b5", "a1 af", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 a2", "b1 5b", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5e", "bb 5d",
            "bc 7e", "bd a8", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff",
            "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff 9f", null};
    public static String ebcdic_297[] = {"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 40",
            "45 e1", "46 e3", "47 e5", "48 5c", "49 f1", "4a b0", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26",
            "51 7b", "52 ea", "53 eb", "54 7d", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a a7", "5b 24", "5c 2a",
            "5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7",
            "69 d1", "6a f9", "6b 2c", "6c 25", "6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8",
            "75 cd", "76 ce", "77 cf", "78 cc", "79 b5", "7a 3a", "7b a3", "7c e0", "7d 27", "7e 3d", "7f 22", "40 20",
            "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
            "8c f0", "8d fd", "8e fe", "8f b1", "90 5b", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ",
            "98 q ", "99 r ", "9a aa", "9b ba", "9c e6", "9d b8", "9e c6", "9f a4", "a0 60", "a1 a8", "a2 s ", "a3 t ",
            "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae",
            "b0 a2", "b1 23", "b2 a5", "b3 b7", "b4 a9", "b5 5d", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
            "bc af", "bd 7e", "be b4", "bf d7", "c0 e9", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ",
            "c8 H ", "c9 I ", "ca ad", "cb f4", "cc f6", "cd f2", "ce f3", "cf f5", "d0 e8", "d1 J ", "d2 K ", "d3 L ",
            "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb", "dc fc", "dd a6", "de fa", "df ff",
            "e0 e7", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
            "ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ",
            "f8 8 ", "f9 9 ", "fa b3", "fb db", "fc dc", "fd d9", "fe da", "ff 9f", null};
    /**
     * Allocated at a fixed size when the object is built, like display and the ft_ arrays.
     */
    private int display_help[] = new int[133];
    // Key codes that keypress_5250 takes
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

    // AID byte values for the function keys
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

    /**
     * These start at 1000 and 0 until make_bmp_and_font sets the size and font metrics.
     */
    public int bmp_height = 1000;
    public int bmp_width = 1000;
    public int real_bmp_height = 1000;
    public int real_bmp_width = 1000;
    public Paint textPaint = new Paint();
    // Custom font vars
    public int charWidth = 0;
    public int charHeight = 0;
    public int charDescent = 0;
    public int charAscent = 2;

    // Field format tables
    //Form fangst
    private final int MAX_FORMATS = 300;
    private final int TN_HEADER = 10;
    // The ft_ arrays hold one entry per field, MAX_FORMATS in all.
    private boolean ft_used[] = new boolean[MAX_FORMATS];
    private int ft_address[] = new int[MAX_FORMATS];
    private int ft_control[] = new int[MAX_FORMATS];
    private int ft_control2[] = new int[MAX_FORMATS];
    private int ft_format[] = new int[MAX_FORMATS];
    private int ft_length[] = new int[MAX_FORMATS];
    private boolean ft_adjusted_flag[] = new boolean[MAX_FORMATS];
    private boolean ft_virgin[] = new boolean[MAX_FORMATS];//yet to be accessed by user program
    // Something to do with cursor and numeric fields.
    boolean numeric_bug = false;

    // Temporary registers for datastream decoding
    private int read_cc1 = 0;
    private int read_cc2 = 0;       // Control characters
    private int soh_data = 0;       // SOH data
    private int aidkey = 0;         // AUX
    private int buffer_adr = 0;     // Generic buffer address


    // Program error flag
    private boolean prog_error = false;
    private int prog_error_index = 0;
    // If we are in alternate screen mode
    public boolean alternate = false;

    // If we are currently in insert mode
    private boolean insert_mode = false;

    // For STATUSBAR information
    private String lastkey_name = null;
    // Keyboard is open/locked variable
    public boolean keyboard_open = false;
    // If TRUE we inverted cursor color to notify the user we are in
    // cursor blink mode
    private boolean cursor_blink_mode = false;

    // Special variables used to make sure the keyboard is less easily locked
    public boolean keyboard_bug = false;
    public boolean keyboard_bug_fer = false;

    // Last protected byte status (if we should skip the cursor to next field when sending)
    private boolean last_adr_1_0 = false;

    // Screen dimensions
    public int WIDTH5250 = 80;
    public int HEIGHT5250 = 24;
    /**
     * Not final, unlike MAXX5250SIZE, so it can be reassigned during the session.
     * Computed once from the initial 80 x 24 size, giving 1920; new_screen_size must update it
     * whenever the width or height changes.
     */
    private int X5250SIZE = WIDTH5250 * HEIGHT5250;

    // Maximum display size of the 5250
    private final int MAXX5250SIZE = 3564;

    // Cursor absolute X/Y values
    public int cursor_y = 1;
    public int cursor_x = 1;
    // IC X/Y values. These are set if there is a IC ord in one of the input frames
    private int cursor_ic_y = 1;
    private int cursor_ic_x = 1;
    // This flag is set if there was a insert cursor in the input frame

    private boolean ic_order_in_frame = false;

    // MC cursor x/y
    private int mc_cursor_x = 1;
    private int mc_cursor_y = 1;
    // Current help screen line position pointer
    private int help_line_pp = 0;
    // MC ord flag
    private boolean mc_flag = false;
    private int help_buffer_adr = 0;
    private boolean graphics_mode = false;
    // Screen contents
    /**
     * 3564 cells = 132 x 27, the largest screen new_screen_size sets up.
     */
    private int display[] = new int[3564];
    private int datasize = 1;
    // Pointer to last SOH order data
    private int soh_pointer = 1;
    // Read waiting flag and saving of old read command
    private int read_waiting = 0;
    /**
     * Sized like display; read_waiting alone does not show whether it holds data.
     */
    private int read_buffer[] = new int[3564];
    // Are we waiting for host invite before we can send?
    private boolean host_invite = false;
    // If true, allows that we clear master_mdt
    private boolean master_mdt = false;
    // Set to true when user input is waiting for processing
    public boolean x_wait = false;          // public for keyboard, kinda violates the principle of encapsulation, though.

    // Boolean to indicate whether we are only writing help or not
    public boolean pre_help_state = false;
    // This is set to the help line position
    private int error_line_y = 24;
    // If message light is on
    private boolean message_light = false;
    private boolean response = false;
    // EBCDIC / Ascii translation tables for the different nations
    private int ebcdic_ascii[] = new int[256];
    private int ascii_ebcdic[] = new int[256];
    private byte help_line[] = new byte[150];

    // Color constants (basic colors), video and screen attributes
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


    // 5250 VT class commands (these implement what is in the 5250 data stream)
    private final int CMD_ESC = 0x04;
    // Write structured field command

    private final int CMD_WSF = 0xF3;
        /**
         * Kept final like the other command codes, so the datastream decoder compares against
         * fixed values for the life of the object.
         */
        private final int CMD_CLEAR_FORMAT_TABLE = 0x50;
        private final int CMD_CLEAR_UNIT = 0x40;
        private final int CMD_CLEAR_UNIT_ALT = 0x20;
    private final int CMD_SAVE = 0x02;
        private final int CMD_RESTORE = 0x12;
        private final int CMD_QUERY = 0x70;
        private final int CMD_ROLL = 0x23;
        private final int CMD_WRITE_ERROR = 0x21;
    // Insert cursor command
    private final int CMD_IC = 0x13;
    // Move cursor command
    private final int CMD_MC = 0x14;
    // Write to display command
    private final int CMD_WTD = 0x11;
    private final int CMD_TD = 0x10;
    // Repeat to address ord
    private final int CMD_RA = 0x02;
    // Set buffer address command
    private final int CMD_SBA = 0x11;
    // Start of field command
    private final int CMD_SF = 0x1D;
    private final int CMD_15 = 0x15;
    private final int CMD_1F = 0x1F;
    private final int CMD_03 = 0x03;
    // Two byte mode command
    private final int CMD_2BYTE = 0x0E;
    // Singlebyte mode CMD
    private final int CMD_1BYTE = 0x0F;
    // Start of header
    private final int CMD_SOH = 0x01;
    // Read commands
    private final int CMD_READ_NOW = 0x72;
    private final int CMD_READ_INPUT = 0x42;
    private final int CMD_READ_MDT = 0x52;
    private final int CMD_READ_MDT_ALT = 0x82;
    private final int CMD_READ_NOW_MDT_ALT = 0x83;
    // Print screen
    private final int CMD_READ_SCREEN = 0x62;
    private final int CMD_GRAPHICS_END = 0x95;
    private final int CMD_GRAPHICS_BEGIN = 0xFF;



    // Telnet command codes
    private final int TN_NONE = 0;
    // When host invites data flush
    private final int TN_INVITE = 1;
    // Regular 5250 output
    private final int TN_OUTPUT = 2;
    private final int TN_PUTGET = 3;
    // When SAVE SCREEN is used
    private final int TN_SAVE_SCREEN = 4;
    // When RESTORE SCREEN is used
    private final int TN_RESTORE_SCREEN = 5;
    // READ IMMEDIATE command for the host
    private final int TN_READ_NOW = 6;
    // Print screen
    private final int TN_READ_SCREEN = 8;
    // Cancel invite code
    private final int TN_CANCEL = 0x0A;

    // MESSAGE LIGHT ON/OFF
    private final int TN_LIGHT_ON = 0x0B;
    private final int TN_LIGHT_OFF = 0x0C;

    // ATTN KEY (for IBM i and AS/400)
    private final int TN_FLAG_ATN = 0x40;
    // SYSREQ key
    private final int TN_FLAG_SRQ = 0x04;
    // HELP key
    private final int TN_FLAG_HELP = 0x01;
    // Plus and minus key event constants
    private final int F_MINUS = 0x8000;
    private final int F_PLUS = 0x4000;
    // If bypass bit in format table is set
    private final int BYPASS = 0x2000;
    // If dup can be used on this field
    private final int DUPENABLE = 0x1000;
    // If MDT for this field is set
    private final int MDT_BIT = 0x800;

    // Format table "FFW"
    private final int TYPE_MASK = 0x700;
    private final int TYPE_ALPHA = 0x100;
    private final int TYPE_NUMERIC = 0x300;
    private final int TYPE_KATAKANA = 0x400;
    private final int TYPE_DIGITS = 0x500;
    private final int TYPE_MAGNETIC = 0x600;
    private final int TYPE_SIGNED = 0x700;
    private final int AUTOENTER = 0x80;
    private final int FIELDEXIT = 0x40;
    private final int MONOCASE = 0x20;
    private final int MANDATORY = 0x8;
    private final int MANDATORY_FILL = 0x7;
    private final int RIGHT_ZERO = 0x5;
    private final int RIGHT_BLANK = 0x6;
    // ATTN KEY (for IBM i and AS/400)
    private final int ATTN = 0x02;
    // SYSREQ key
    private final int SYSREQ = 0x04;


    // 5250 display attributes 0x20 to 0x3F, as update_vram looks them up
    private int att_table[] = {
            COLOR_GREEN, COLOR_GREEN | REVERSE, COLOR_WHITE, COLOR_WHITE | REVERSE,
            COLOR_GREEN | UNDERSCORE, COLOR_GREEN | REVERSE | UNDERSCORE, COLOR_WHITE | UNDERSCORE, NONDISPLAY,
            COLOR_RED, COLOR_RED | REVERSE, COLOR_RED | BLINK, COLOR_RED | REVERSE | BLINK,
            COLOR_RED | UNDERSCORE, COLOR_RED | REVERSE | UNDERSCORE, COLOR_RED | UNDERSCORE | BLINK, NONDISPLAY,
            COLOR_TURQ | SEPARATOR, COLOR_TURQ | REVERSE | SEPARATOR, COLOR_YELLOW | SEPARATOR, COLOR_YELLOW | REVERSE | SEPARATOR,
            COLOR_TURQ | UNDERSCORE, COLOR_TURQ | REVERSE | UNDERSCORE, COLOR_YELLOW | UNDERSCORE, NONDISPLAY,
            COLOR_PINK, COLOR_PINK | REVERSE, COLOR_BLUE, COLOR_BLUE | REVERSE,
            COLOR_PINK | UNDERSCORE, COLOR_PINK | REVERSE | UNDERSCORE, COLOR_BLUE | UNDERSCORE, NONDISPLAY};



    // Read modes
    private final int READ_NONE = 0;
    /**
     * READ_NONE goes with the int read_waiting. That field starts at 0, so a fresh instance
     * matches READ_NONE only if READ_NONE is assigned 0.
     */
    private final int READ_INPUT = 1;
    private final int READ_MDT = 2;
    private final int READ_MDT_ALT = 3;
    // These are the control character AIDs
    private final int AID_CLEAR = 0xBD;
    private final int AID_HELP = 0xF3;
    private final int AID_PRINT = 0xF6;
    private final int AID_RECORD = 0xF8;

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

        error_line_y = HEIGHT5250;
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
			display[buffer_adr] = 65535; // FULL ENABLE				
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
			display[cursor_to_adr(1,error_line_y)] &= ~0xFF0000;
			display[cursor_to_adr(1,error_line_y)] |= 0x220000; // back to normal
			update_vram();
			pre_help_state = false;			
			// copy back the old line stored in display_help to the error_line_y in display array			
			if (error_line_y > 0 && error_line_y <= HEIGHT5250) {
				for (i = 0; i < WIDTH5250; i++) {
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
		temp = display[i] & 0xFF0000;
		temp = temp >> 16;
		response_data[ftp++] = (byte) temp;
		temp = display[i] & 0x00FF;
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
		temp_data[i] = response_data[i];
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
				byte check = response_data[sp+src];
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
			cmp_data[dp++] = response_data[sp+src];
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
	int total = dp;
	char temp_data[] = new char[total];
	for(i = 0; i < total; i++) {
		temp_data[i] = (i < offs) ? s.charAt(i) : (char) (cmp_data[i] & 0xFF);
	}
	String new_s = new String(temp_data);
	return(new_s);
}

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
		
		if(read_pos+9 > read_pos2)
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
	    int count = 0;

	    while(field > 0 && field < 300 && ft_used[field] == true && count++ < 300)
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

// 5250 terminal emulator core: parses the data stream received from the host, builds the
// query and read responses, and handles the error line and the field table.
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
				for(i=0;i<WIDTH5250;i++)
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
      			autoenter(AID_ENTER); 
	              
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
				autoenter(AID_ENTER); 

      		
	  	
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
                    		if(data_index+1>data_length-1)
                    		{
                    			prog_error = true;
                    			prog_error_index=data_index;
                    			return false;
                    		}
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
      
      Intent i = new Intent( android.content.Intent.ACTION_VIEW , Uri.parse( command ) );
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
        if (loop < 300 && (ft_format[loop] & 0x2000) != 0x2000 && ft_used[loop]) adr_to_cursor(ft_address[loop]);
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
        if (fillchar == 0xF0)
        {
          for (i = 0;i < length;i++) display[ft_address[num]+i] = 0xF0;
          update_vram();
          ft_format[num] = ft_format[num] | 0x800;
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
		// When the user name is shorter than 10 characters, Next field is sent before the
		// password is typed.
		if (user.length() < 10) {
			keypress_5250(KEY_NEXT, " ");
		}

		for (int i=0; i<pass.length(); i++) {
			do_local_edit((int)pass.charAt(i), false);
		}

		autoenter(AID_ENTER);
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
			keypress_5250(KEY_ENTER, "ENTER");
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



							autoenter(AID_ENTER);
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

			if (cursor_ic_x == 1 && cursor_ic_y == 1) {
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
		case 0xF1: /* ENTER */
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

	private void help_error( int z_pos ) {
		// Saves the error line as do_read and Reset restore it, then shows the code's four hex
		// digits in columns 2 to 5, whose low nibbles Help sends back. A second code before Help
		// or Reset keeps the line saved with the first.
		if ( ( error_line_y > 0 ) && ( error_line_y <= HEIGHT5250 ) ) {
			for (int i = 0; i < WIDTH5250 && !pre_help_state; i++ ) {
				display_help[ i ] = display[ ( ( error_line_y - 1 ) * WIDTH5250 ) + i ];
			}
			for (int i = 0; i < 4; i++ ) {
				display[ cursor_to_adr( 2 + i, error_line_y ) ] = 0xF0 | ( ( z_pos >> ( 12 - 4 * i ) ) & 0xF );
			}
		}
		pre_help_state = true;
		keyboard_open = true;
		update_vram();
	} // help_error

	private boolean isLetter( char c ) {
		return Character.isLetter( c );
	} // isLetter

	/**
	 * Hex digit value: 'A' and 'a' give 10, 'f' gives 15; any other character gives 0.
	 */
	public int to_int( char z_char ) {
		if ( z_char >= '0' && z_char <= '9' ) {
			return z_char - 48;
		} else if ( z_char >= 'A' && z_char <= 'F' ) {
			return z_char - 65 + 10;
		} else if ( z_char >= 'a' && z_char <= 'f' ) {
			return z_char - 97 + 10;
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
		boolean key_sysreq;
		boolean key_attn;

		if ( z_key == KEY_RESET ) {
			key_reset = true;
		} else {
			key_reset = false;
		}
		if ( z_key == KEY_SYSREQ ) {
			key_sysreq = true;
		} else {
			key_sysreq = false;
		}
		if ( z_key == KEY_ATTN ) {
			key_attn = true;
		} else {
			key_attn = false;
		}

		// While the keyboard is locked only reset, sysreq and attn get through.
		if ( ( !key_reset ) && ( !key_sysreq ) && ( !key_attn ) && ( !keyboard_open ) ) {
			return z_keydone;
		}

		// Reset in help state writes the saved error line back: the row error_line_y, which is
		// 1-based, from display_help (room for 132 columns and one cell more).
		if ( pre_help_state && key_reset ) {
			pre_help_state = false;
			if ( ( error_line_y > 0 ) && ( error_line_y <= HEIGHT5250 ) ) {
				for (int i = 0; i < WIDTH5250; i++ ) {
					display[ ( ( error_line_y - 1 ) * WIDTH5250 ) + i ] = display_help[ i ];
				}
				update_vram();
			}
			insert_mode = false;
			keyboard_open = true;
			x_wait = false;
			return false;
		}

		// Reset reopens a locked keyboard and ends the key without any other action.
		if ( ( !keyboard_open ) && ( !key_sysreq ) && ( !key_attn ) ) {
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
			case KEY_FIELDEXITENTER:
			case KEY_FIELD_MINUS:
			case KEY_FIELD_PLUS: {
				// Field exit, field minus and field plus share this path; only field minus writes a
				// minus sign.
				boolean z_minus = ( z_key == KEY_FIELD_MINUS );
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
								display[ z_cnt ] = 0;
							}
							// The sign cell gets the EBCDIC '-' for field minus and 0 otherwise.
							z_pos = ft_address[ z_field ] + ft_length[ z_field ] - 1;
							if ( z_minus ) {
								display[ z_pos ] = to_ebcdic( '-' );
							} else {
								display[ z_pos ] = 0;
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
									display[ z_epos ] = 0x40;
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

							for (; z_pos < X5250SIZE; z_pos++ ) {
								if ( ( z_pos < ft_address[ z_field ] + ft_length[ z_field ] ) ) {
									display[ z_pos ] = 0x40;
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
						if ( ( ft_format[ z_field ] & 0x80 ) == 0x80 || z_key == KEY_FIELDEXITENTER ) {
							autoenter( AID_ENTER );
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
			case KEY_NEXT:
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
			case KEY_PREVIOUS:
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
			case KEY_INSERT:
				insert_mode = !insert_mode;
				break;
			case KEY_DUP:
				do_dup();
				break;
			case KEY_LEFTDELETE:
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
			case KEY_ERASEINPUT:
				erase_all_input();
				break;
			case KEY_BEGIN:
				// Start of field
				z_field = get_field();
				if ( z_field > 0 ) {
					adr_to_cursor( ft_address[ z_field ] );
				}
				break;
			case KEY_END:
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
			case KEY_LAST: {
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
			case KEY_NEWLINE:
				do_new_line();
				break;
			case KEY_DELETE:
				erase_character();
				break;
			case KEY_RESET:
				insert_mode = false;
				lastkey_name = z_lkey;
				break;
			case KEY_ATTN:
				lastkey_name = z_lkey;
				do_read( ATTN );
				z_keydone = true;
				break;
			case KEY_PRINT:
				lastkey_name = z_lkey;
				do_read( AID_PRINT );
				z_keydone = true;
				break;
			case KEY_SYSREQ:
				lastkey_name = z_lkey;
				do_read( SYSREQ );
				z_keydone = true;
				break;
			case KEY_HELP:
				lastkey_name = z_lkey;
				keypressed_aid( AID_HELP );
				z_keydone = true;
				break;
			case KEY_F1:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF1 );
				z_keydone = true;
				break;
			case KEY_F2:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF2 );
				z_keydone = true;
				break;
			case KEY_F3:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF3 );
				z_keydone = true;
				break;
			case KEY_F4:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF4 );
				z_keydone = true;
				break;
			case KEY_F5:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF5 );
				z_keydone = true;
				break;
			case KEY_F6:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF6 );
				z_keydone = true;
				break;
			case KEY_F7:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF7 );
				z_keydone = true;
				break;
			case KEY_F8:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF8 );
				z_keydone = true;
				break;
			case KEY_F9:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF9 );
				z_keydone = true;
				break;
			case KEY_F10:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF10 );
				z_keydone = true;
				break;
			case KEY_F11:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF11 );
				z_keydone = true;
				break;
			case KEY_F12:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF12 );
				z_keydone = true;
				break;
			case KEY_F13:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF13 );
				z_keydone = true;
				break;
			case KEY_F14:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF14 );
				z_keydone = true;
				break;
			case KEY_F15:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF15 );
				z_keydone = true;
				break;
			case KEY_F16:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF16 );
				z_keydone = true;
				break;
			case KEY_F17:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF17 );
				z_keydone = true;
				break;
			case KEY_F18:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF18 );
				z_keydone = true;
				break;
			case KEY_F19:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF19 );
				z_keydone = true;
				break;
			case KEY_F20:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF20 );
				z_keydone = true;
				break;
			case KEY_F21:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF21 );
				z_keydone = true;
				break;
			case KEY_F22:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF22 );
				z_keydone = true;
				break;
			case KEY_F23:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF23 );
				z_keydone = true;
				break;
			case KEY_F24:
				lastkey_name = z_lkey;
				keypressed_aid( AID_PF24 );
				z_keydone = true;
				break;
			case KEY_ENTER:
				lastkey_name = z_lkey;
				// Outside EOR mode the key queues a single newline byte as the response instead of
				// an AID.
				if ( ( tn5250_main.st != null ) && ( tn5250_main.st.eor_mode ) ) {
					keypressed_aid( AID_ENTER );
				} else {
					response_data = new byte[1];
					response_data[ 0 ] = '\n';
					response = true;
				}
				z_keydone = true;
				break;
			case KEY_CLEAR:
				lastkey_name = z_lkey;
				keypressed_aid( AID_CLEAR );
				z_keydone = true;
				break;
			case KEY_RECORD:
				lastkey_name = z_lkey;
				keypressed_aid( AID_RECORD );
				z_keydone = true;
				break;
			case KEY_PGUP:
				lastkey_name = z_lkey;
				keypressed_aid( AID_SCROLL_DOWN );
				z_keydone = true;
				break;
			case KEY_PGDN:
				lastkey_name = z_lkey;
				keypressed_aid( AID_SCROLL_UP );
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
