/*
 * Prints the current terminal screen held in a tnvid buffer as a one-page PDF through the Android
 * print framework. onLayout creates a fresh PrintedPdfDocument for the chosen attributes and
 * always reports one page. onWrite draws that page, writes it to the destination and then closes
 * and drops the document, so every write needs a layout call before it. drawPage picks the largest
 * monospace font size at which the whole character grid plus margins fits the page, then draws
 * each cell in black or white, underlining it where the attribute bits ask for it.
 */
package dk.jalvilio.tn5250i;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

    class MyPrintDocumentAdapter extends PrintDocumentAdapter
    {
    	/**
    	 * Created in onLayout and set back to null after every write or cancel; onWrite expects it
    	 * to be non-null.
    	 */
    	PrintedPdfDocument mPdfDocument;

    	Activity    activity;
    	tnvid vram;

    	public MyPrintDocumentAdapter(Activity activity,tnvid vram)
    	{
    		super();
    		this.activity = activity;
    		this.vram = vram;
    	}

    	@Override
    	public void onLayout(PrintAttributes oldAttributes,
    			PrintAttributes newAttributes, CancellationSignal cancellationSignal,
    			LayoutResultCallback callback, Bundle metadata) {

    		// A document left over from an earlier layout pass is closed before it is replaced, so
    		// only one document is open at a time.
    		if (mPdfDocument != null) mPdfDocument.close();
    		mPdfDocument = new PrintedPdfDocument(activity, newAttributes);
    		// Respond to cancellation request
    		if (cancellationSignal.isCanceled() ) {
    			Log.e("TN5250","cancel");
    			// The cancel check comes after the document is created, so a cancelled layout
    			// still leaves an open document for the next layout to close.
    			callback.onLayoutCancelled();
    			return;
    		}

    		// The screen is always printed on a single page
    			PrintDocumentInfo info = new PrintDocumentInfo
    					.Builder("print_output.pdf")
    					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
    					.setPageCount(1)
    					.build();
    			// Passing true reports that the content changed, so the framework asks for the
    			// page to be written again after every layout.
    			callback.onLayoutFinished(info, true);
    			Log.e("TN5250","onLayout A");
    	}


    	@Override
    	public void onWrite(final PageRange[] pages,
    			final ParcelFileDescriptor destination,
    			final CancellationSignal cancellationSignal,
    			final WriteResultCallback callback) {
    		// The single page is started with page number 1.
    		int i = 1;
    		    Log.e("TN5250","onWrite");
    				PdfDocument.Page page =     mPdfDocument.startPage(i);

    				if (cancellationSignal.isCanceled()) {
    					callback.onWriteCancelled();
    					// On cancel, the document is closed and cleared, so a later write depends
    					// on a new onLayout.
    					mPdfDocument.close();
    					mPdfDocument = null;

    					return; 
    				}
    				drawPage(page);
    				mPdfDocument.finishPage(page);
    		    try {
    				// The whole document is written to the file descriptor the framework supplied.
    				// The finally block closes the document on both the success path and the
    				// failure path.
    				mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
    			} catch (IOException e) {
    				Log.e("TN5250","onWrite A");
    				callback.onWriteFailed(e.toString());
    				return;
    			    } finally {
    				mPdfDocument.close();
    				mPdfDocument = null;
    			 }
    			// The requested ranges are echoed back as written, which works because there is
    			// only ever one page.
    			callback.onWriteFinished(pages);
    			Log.e("TN5250","onWrite B");
    	}

    	private void drawPage(final PdfDocument.Page pdfPage) {


    		Canvas canvas = pdfPage.getCanvas();
    		PdfDocument.PageInfo pageInfo = pdfPage.getInfo();
    		int w = pageInfo.getPageWidth();
    		int h = pageInfo.getPageHeight();
    		
    	        
    		// The page orientation is stored in myconfig.print_landscape as a side effect, so the
    		// rest of the app can read it.
    		if (w > h) myconfig.print_landscape=true; else myconfig.print_landscape=false;
    		
    		Log.e("TN5250","drawPage w = " + w + " h " + h);
            Paint paint = new Paint();
    		paint.setTextAlign(Paint.Align.LEFT); 
    		        paint.setAntiAlias(true);
    		        paint.setTypeface(Typeface.MONOSPACE);
    		        paint.setFakeBoldText(true);
    		        
    		        // The font size starts at 4 and grows by 1 until the grid no longer fits, then
    		        // steps back one size. For example, with a width of 612, a W width of 6 at
    		        // size 10 and a screen width of 80, the row needs 6*80+108=588, so the loop
    		        // continues; at size 11 with a W width of 7 it needs 668, so the size settles
    		        // at 10.
    		        int size = 4;
    		        boolean ok = true;
    		        
    		        // Grow the font until the screen no longer fits the page with its margins, then step back one size
    		        while (ok) {
    		        	paint.setTextSize(size);
        		        
        		        float[] widths = new float[1];
        		        paint.getTextWidths("W", widths);
        		        int ca_width = (int) Math.ceil(widths[0]);
        		        
        		        Rect mBounds = new Rect();
        		        String my_msg="Wq!^,.0=}]QQQQ";
        		        paint.getTextBounds(my_msg, 0, 10, mBounds);
        		        // The cell height is the bounding-box height of the first ten sample
        		        // characters plus 2 points of spacing.
        		        int ca_height = mBounds.height()+2;
        		        
        		        // The 108 points are the margins: 54 on each side, matching the 54-point
        		        // offsets used when drawing.
        		        if (ca_width * vram.WIDTH + 100 +8 > w) ok=false;

        		        if (ca_height * vram.HEIGHT + 100 +8 > h) ok=false;
        		        
        		        // Only one step back is taken, so if size 4 already fails, printing uses
        		        // size 3.
        		        if (ok) size++; else size--; 
    		        }
    		        
    		        paint.setTextSize(size);
    		        Paint.FontMetrics fm = paint.getFontMetrics();
    		        
    		        
    		        float[] widths = new float[1];
    		        paint.getTextWidths("W", widths);
    		        int ca_width = (int) Math.ceil(widths[0]);
    		        
    		        Rect mBounds = new Rect();
    		        String my_msg="Wq!^,.0=}]QQQQ";
    		        paint.getTextBounds(my_msg, 0, 10, mBounds);
    		        int ca_height = mBounds.height()+2;
    		        
    		        // The descent is subtracted from each cell's bottom to find the text baseline.
    		        int ca_descent= (int) fm.descent;
    		        float ca_ascent= fm.ascent;
    		        
    			// Columns run from 1 to WIDTH, so the array has one extra slot and index 0 is
    			// unused.
    			char[] chars = new char[vram.WIDTH + 1];
    		    int[] bits;
    		    int wbits;
    		    
    		    for (int y = 1; y <=vram.HEIGHT; y++){
    		    	
    				bits= vram.read_line(y);

    				for (int x=1;x<=vram.WIDTH;x++) {
    					// The low 16 bits of each cell hold the character code and the high 16
    					// bits hold attribute flags; code 128 is drawn as U+20AC.
    					chars[x]=(char)(bits[x] & 0xFFff);
    					if (chars[x]==128) chars[x]=0x20AC;
    				}

    				for (int x=1;x<=vram.WIDTH;x++) {

        		        int dest_x1 = 54+(int)((x-1)*ca_width)  ; 
    					// Cell x, y has its left edge at 54+(x-1)*ca_width and its bottom at
    					// 54+y*ca_height; with ca_height 12 and descent 3, row 1's text baseline
    					// is at 63.
    					int dest_y = 54+y * ca_height;
    					
    					wbits = bits[x]&0xFFFF0000;
    					
    					paint.setColor(Color.BLACK);
    					
    					// The colour is reset to black for every cell and switched to white only
    					// when the 0x1000000 attribute bit is set.
    					if ((wbits&0x1000000)==0x1000000) paint.setColor(Color.WHITE);

    					canvas.drawText(chars,x,1,dest_x1,dest_y-ca_descent,paint);

    					// underline
    					if (((wbits&0x200000)==0x200000)) {
    						// The 0x200000 bit draws a line one point above the cell bottom,
    						// across the full cell width, in the text colour.
    						canvas.drawLine(dest_x1,dest_y-1,dest_x1+ca_width,dest_y-1,paint);
    					}
    			
    				}    // END X
    		
    		    } // END OF ROW
    		
    	}
    }
