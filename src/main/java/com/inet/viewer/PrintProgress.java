package com.inet.viewer;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

import com.inet.viewer.print.CustomMediaSizeName;
import com.inet.viewer.print.MarginsPanel;
import com.inet.viewer.print.SwingPrintDialog;
import com.inet.viewer.print.Transparency;

/**
 * The print job of a report view. It asks for printer and options in the print dialog if wanted,
 * then prints the chosen pages of the report, one or more per sheet. The paper, orientation and
 * margins that it offers are those of the report's first printed page.
 */
public class PrintProgress extends Progress {

    /**
     * Twips per millimetre; the page data measure in twips, 1/1440 inch.
     */
    private static final float TWIPS_PER_MM = 1440 / 25.4f;

    /**
     * Twips per point, the unit of the printer graphics.
     */
    private static final float TWIPS_PER_POINT = 20;

    /**
     * The zoom of the painter that draws one point per 20 twips: the painter scales by zoom / 15.
     */
    private static final float PRINT_ZOOM = 15 / TWIPS_PER_POINT;

    /**
     * Used both to list the printers and for the dialog, so only printers that accept a Pageable
     * are offered.
     */
    private static final DocFlavor FLAVOR = DocFlavor.SERVICE_FORMATTED.PAGEABLE;

    private final int fromPage;

    private final int toPage;

    private final boolean showDialog;

    private volatile PrinterJob job;

    /**
     * Creates the print job; {@link #startProgress()} runs it.
     * @param view the view of the report
     * @param fromPage the first page to print, 1-based
     * @param toPage the last page to print, -1 for the last page of the report
     * @param showDialog true to let the user choose printer and options first
     */
    public PrintProgress( ReportView view, int fromPage, int toPage, boolean showDialog ) {
        super( view, 6 );
        this.fromPage = fromPage;
        this.toPage = toPage;
        this.showDialog = showDialog;
    }

    /**
     * Cancels the print job; pages already sent to the printer stay printed.
     */
    @Override
    public void cancel() {
        setStatus( 3 );
        PrinterJob printerJob = job;
        if( printerJob != null ) {
            printerJob.cancel();
        }
    }

    /**
     * @return the name of the progress
     */
    @Override
    public String getName() {
        return "Print progress";
    }

    /**
     * Shows the dialog if wanted and prints. Canceling the dialog ends with status 3 and prints
     * nothing.
     */
    @Override
    public void run() {
        try {
            RenderData data = getReportView().getReportData();
            // A toPage of -1 means the last page; the result is never below fromPage, so fromPage
            // 3 and toPage 1 print page 3 only.
            int lastPage = Math.max( fromPage, toPage < 0 ? data.getPageCount() : toPage );
            PrintHost host = new PrintHost( data );
            // The first page is read once before the dialog: its size gives the paper, and it
            // fills host.reportInfo for the title and for whether the format may be changed.
            PageInfo firstPage = host.readPageInfo( fromPage, data.getPageData( fromPage ) );

            PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
            addPageFormat( attributes, firstPage );
            attributes.add( new PageRanges( fromPage, lastPage ) );
            // The title of the report data comes first; the title of the report info is used only
            // when there is none.
            String title = data.getReportTitle() != null ? data.getReportTitle() : host.reportInfo != null ? host.reportInfo.title : null;
            if( title != null ) {
                attributes.add( new JobName( title, null ) );
            }

            PrintService service;
            if( showDialog ) {
                // A report without report info counts as editable.
                service = showDialog( attributes, lastPage, host.reportInfo == null || host.reportInfo.isUserPageFormat );
                // The dialog was canceled: status 3, nothing is printed and no error is shown.
                if( service == null ) {
                    setStatus( 3 );
                    return;
                }
            } else {
                service = PrintServiceLookup.lookupDefaultPrintService();
                if( service == null ) {
                    // Without the dialog there is no other way to pick a printer, so a missing
                    // default printer ends with status 4 through the catch below.
                    throw new ViewerException( Msg.getMsg( "print.no_printer" ) );
                }
            }
            print( service, attributes, host, firstPage );
            // A cancel during printing keeps status 3 instead of completed.
            if( getStatus() != 3 ) {
                setStatus( 2 );
            }
        } catch( Throwable th ) {
            // An error after a cancel, such as the PrinterAbortException that PrinterJob.print
            // throws for a canceled job, is only logged.
            if( getStatus() == 3 ) {
                ViewerUtils.log( "Print: Operation canceled by user" );
            } else {
                if( context != null ) {
                    context.showError( th, getReportView() );
                }
                setErrorMessage( th.getMessage() );
                setStatus( 4 );
            }
        }
    }

    /**
     * Shows the print dialog on the event thread and waits until the user closes it.
     * @param attributes the attributes to show and change
     * @param pageCount the number of pages of the report
     * @param pageFormatEditable false if the report does not let the user change paper and margins
     * @return the chosen printer, null if the user canceled
     * @throws Exception if no printer is installed or the dialog fails
     */
    private PrintService showDialog( final PrintRequestAttributeSet attributes, final int pageCount, final boolean pageFormatEditable ) throws Exception {
        // The printers are looked up on this thread; only the dialog itself runs on the event
        // thread.
        final PrintService[] services = PrintServiceLookup.lookupPrintServices( FLAVOR, null );
        if( services.length == 0 ) {
            throw new ViewerException( Msg.getMsg( "print.no_printer" ) );
        }
        // Lets the anonymous class hand back the choice; it stays null if the user cancels.
        final PrintService[] chosen = new PrintService[1];
        ViewerUtils.runOnEventThread( new Runnable() {
            public void run() {
                SwingPrintDialog dialog = new SwingPrintDialog( parent, services, PrintServiceLookup.lookupDefaultPrintService(), FLAVOR,
                                                                attributes, pageCount, pageFormatEditable );
                if( dialog.showDialog() ) {
                    chosen[0] = dialog.getPrintService();
                }
            }
        } );
        return chosen[0];
    }

    /**
     * Sets paper, orientation and margins of the attributes to those of the page: a standard paper
     * of the same size if there is one, else a custom size; landscape if the page is wider than
     * high; the borders of the page as margins.
     * @param attributes the attributes of the print job
     * @param info the size and borders of the page
     */
    private static void addPageFormat( PrintRequestAttributeSet attributes, PageInfo info ) {
        // Size with borders in mm; for example 720 + 10466 + 720 twips make 11906 twips, 210 mm.
        float width = ( info.getPageWidth() + info.getWestBorder() + info.getEastBorder() ) / TWIPS_PER_MM;
        float height = ( info.getPageHeight() + info.getNorthBorder() + info.getSouthBorder() ) / TWIPS_PER_MM;
        // The paper is given upright; a landscape page is printed turned on it.
        float x = Math.min( width, height );
        float y = Math.max( width, height );
        MediaSizeName media = MediaSize.findMedia( x, y, MediaSize.MM );
        MediaSize size = media == null ? null : MediaSize.getMediaSizeForName( media );
        // findMedia gives the closest size; only a size that differs by less than 1 mm is the same.
        if( size == null || Math.abs( size.getX( MediaSize.MM ) - x ) >= 1 || Math.abs( size.getY( MediaSize.MM ) - y ) >= 1 ) {
            media = new CustomMediaSizeName( x, y, MediaSize.MM );
        }
        attributes.add( media );
        // A square page counts as portrait.
        attributes.add( width > height ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT );
        // The order is west, north, east, south, that is left, top, right, bottom, in mm.
        MarginsPanel.setMargins( attributes, new float[] { info.getWestBorder() / TWIPS_PER_MM, info.getNorthBorder() / TWIPS_PER_MM,
                        info.getEastBorder() / TWIPS_PER_MM, info.getSouthBorder() / TWIPS_PER_MM }, MediaSize.MM );
    }

    /**
     * Prints the pages of the page ranges on the printer, as many per sheet as the NumberUp
     * attribute asks for.
     * @param service the printer
     * @param attributes the attributes of the print job
     * @param host the host for the page loader
     * @param firstPage the page info of the first page, for the grid of the sheets
     * @throws Exception if printing fails
     */
    private void print( PrintService service, PrintRequestAttributeSet attributes, PrintHost host, PageInfo firstPage ) throws Exception {
        List<Integer> pages = new ArrayList<Integer>();
        // These are the ranges as the dialog left them, read in the order listed.
        for( int[] range : ( (PageRanges)attributes.get( PageRanges.class ) ).getMembers() ) {
            for( int page = range[0]; page <= range[1]; page++ ) {
                pages.add( Integer.valueOf( page ) );
            }
        }
        NumberUp numberUp = (NumberUp)attributes.get( NumberUp.class );
        // Only the presence of the Transparency attribute matters; its value is not read.
        boolean transparency = attributes.get( Transparency.class ) != null;

        // Page ranges and pages per sheet are done here: the sheets are the document of the
        // printer, and printers need not support NumberUp.
        PrintRequestAttributeSet jobAttributes = new HashPrintRequestAttributeSet( attributes );
        jobAttributes.remove( PageRanges.class );
        jobAttributes.remove( NumberUp.class );
        jobAttributes.remove( Transparency.class );

        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService( service );
        // Without NumberUp there is one page per sheet. The page format comes from the job
        // attributes, so paper, orientation and margins of the dialog apply.
        Sheets sheets = new Sheets( printerJob.getPageFormat( jobAttributes ), pages, numberUp == null ? 1 : numberUp.getValue(), transparency, host,
                                   firstPage );
        printerJob.setPageable( sheets );
        // The total counts sheets, not report pages; print sets the progress to the number of the
        // sheet.
        setTotalProgress( sheets.getNumberOfPages() );
        // Set only now, so a cancel before this point only sets status 3, and the check below then
        // skips printing.
        job = printerJob;
        if( getStatus() != 3 ) {
            printerJob.print( jobAttributes );
        }
    }

    /**
     * The sheets of the print job: each shows up to <code>perSheet</code> pages of the report in a
     * grid over the printable area, each page scaled to fit its cell and centered in it. A single
     * page per sheet puts the part inside the page borders into the printable area, so the margins
     * of the dialog are those of the printed page; several pages per sheet keep their borders, so
     * they stay apart. The printer may ask for a sheet more than once.
     */
    private class Sheets implements Pageable, Printable {

        private PageFormat format;

        private final List<Integer> pages;

        private final int perSheet;

        private final boolean transparency;

        private final PrintHost host;

        private final Map<Integer, byte[]> pageData = new HashMap<Integer, byte[]>();

        private int cachedSheet = -1;

        private int columns = 1;

        Sheets( PageFormat format, List<Integer> pages, int perSheet, boolean transparency, PrintHost host, PageInfo first ) {
            this.pages = pages;
            this.perSheet = perSheet;
            this.transparency = transparency;
            this.host = host;
            // The orientation of the sheet and the grid that give the largest pages, measured with
            // the first page. On a tie the orientation of the report stays; two upright pages, for
            // example, come out larger side by side on a turned sheet.
            PageFormat turned = (PageFormat)format.clone();
            turned.setOrientation( format.getOrientation() == PageFormat.PORTRAIT ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT );
            float best = 0;
            // Every divisor of perSheet is tried as the column count, on both orientations; for 6
            // per sheet that is 1x6, 2x3, 3x2 and 6x1.
            for( PageFormat sheet : new PageFormat[] { format, turned } ) {
                for( int cols = 1; cols <= perSheet; cols++ ) {
                    if( perSheet % cols == 0 ) {
                        // The scale is capped at 1, so for small pages several layouts tie at 1
                        // and the first one tried wins.
                        float scale = getScale( first, sheet.getImageableWidth() / cols, sheet.getImageableHeight() / ( perSheet / cols ) );
                        // Strictly greater, so on a tie the earlier layout stays, and the
                        // untouched format comes before the turned one.
                        if( scale > best ) {
                            best = scale;
                            columns = cols;
                            this.format = sheet;
                        }
                    }
                }
            }
        }

        @Override
        public int getNumberOfPages() {
            // Rounds up: 7 pages at 2 per sheet make 4 sheets, the last one half empty.
            return ( pages.size() + perSheet - 1 ) / perSheet;
        }

        @Override
        public PageFormat getPageFormat( int sheet ) {
            return format;
        }

        @Override
        public Printable getPrintable( int sheet ) {
            return this;
        }

        /**
         * Draws the pages of the sheet.
         */
        @Override
        public int print( Graphics graphics, PageFormat pageFormat, int sheet ) {
            // After a cancel the printer is told there are no more sheets.
            if( sheet >= getNumberOfPages() || getStatus() == 3 ) {
                return NO_SUCH_PAGE;
            }
            setProgress( sheet + 1 );
            // The page data of one sheet are loaded only once even if the printer asks for the
            // sheet again; the data of the sheet before are dropped.
            if( sheet != cachedSheet ) {
                pageData.clear();
                cachedSheet = sheet;
            }
            double cellWidth = pageFormat.getImageableWidth() / columns;
            double cellHeight = pageFormat.getImageableHeight() / ( perSheet / columns );
            // The last sheet may hold fewer pages; its other cells stay empty.
            for( int i = 0; i < perSheet && sheet * perSheet + i < pages.size(); i++ ) {
                Integer page = pages.get( sheet * perSheet + i );
                byte[] data = pageData.get( page );
                if( data == null ) {
                    data = host.data.getPageData( page.intValue() );
                    pageData.put( page, data );
                }
                PageInfo info = host.readPageInfo( page.intValue(), data );
                // A page whose data have no page info leaves its cell blank.
                if( info == null ) {
                    continue;
                }
                Rectangle bounds = getBounds( info );
                float scale = getScale( info, cellWidth, cellHeight );
                // Cells fill row by row: with 2 columns, i = 3 is column 1 of row 1.
                double cellX = pageFormat.getImageableX() + i % columns * cellWidth;
                double cellY = pageFormat.getImageableY() + i / columns * cellHeight;
                // A copy per cell, so the clip and transform of one cell do not carry over to the
                // next.
                Graphics2D g = (Graphics2D)graphics.create();
                g.clip( new Rectangle2D.Double( cellX, cellY, cellWidth, cellHeight ) );
                // Twips times scale divided by 20 give points; an 11906-twip page at scale 0.5 is
                // 297.65 points wide and is centered in its cell.
                g.translate( cellX + ( cellWidth - bounds.width * scale / TWIPS_PER_POINT ) / 2, cellY + ( cellHeight - bounds.height * scale / TWIPS_PER_POINT ) / 2 );
                // Scaled after the translation, so the centering offset stays in unscaled points.
                g.scale( scale, scale );
                // The page data start at the corner of the report page.
                g.translate( -bounds.x / TWIPS_PER_POINT, -bounds.y / TWIPS_PER_POINT );
                Graphics2DPainter painter = new Graphics2DPainter();
                painter.setZoomFactor( PRINT_ZOOM );
                painter.setTransparency( transparency );
                painter.setGraphics( g );
                new PageLoader( getReportView(), painter, host, false, true ).paintPage( data );
                g.dispose();
            }
            return PAGE_EXISTS;
        }

        /**
         * Returns the part of the page that is printed, in twips: without the page borders for one
         * page per sheet, else the whole page.
         */
        private Rectangle getBounds( PageInfo info ) {
            if( perSheet == 1 ) {
                return new Rectangle( info.getWestBorder(), info.getNorthBorder(), info.getPageWidth(), info.getPageHeight() );
            }
            return new Rectangle( 0, 0, info.getWestBorder() + info.getPageWidth() + info.getEastBorder(),
                                  info.getNorthBorder() + info.getPageHeight() + info.getSouthBorder() );
        }

        /**
         * Returns the scale at which the printed part of the page fits into the cell, at most 1.
         */
        private float getScale( PageInfo info, double cellWidth, double cellHeight ) {
            Rectangle bounds = getBounds( info );
            // Example: a cell 288 points wide and a page 11906 twips wide give 288 * 20 / 11906,
            // about 0.48; the cap of 1 means pages are never enlarged.
            double scale = Math.min( cellWidth * TWIPS_PER_POINT / bounds.width, cellHeight * TWIPS_PER_POINT / bounds.height );
            return (float)Math.min( 1, scale );
        }
    }

    /**
     * The smallest host that the page loader needs to print a page: it keeps the report and page
     * info of the page and loads the embedded fonts. The screen's PageView is not used because
     * printing would change the page shown. The members for loading a page from the server are not
     * used: printing hands the page data to the loader.
     */
    private class PrintHost implements PageHost {

        private final RenderData data;

        private final ArrayList fonts = new ArrayList();

        private int page;

        private boolean measuring;

        private ReportInfo reportInfo;

        private PageInfo pageInfo;

        PrintHost( RenderData data ) {
            this.data = data;
        }

        /**
         * Reads the page data up to the page info, without drawing.
         * @param pageNumber the number of the page
         * @param pageData the data of the page
         * @return the page info, null if the data are null or have none
         */
        PageInfo readPageInfo( int pageNumber, byte[] pageData ) {
            page = pageNumber;
            // Reset so that data without page info give null rather than the info of the page read
            // before.
            pageInfo = null;
            measuring = true;
            try {
                new PageLoader( getReportView(), new Graphics2DPainter(), this, false, true ).paintPage( pageData );
            } finally {
                measuring = false;
            }
            return pageInfo;
        }

        @Override
        public RenderData getReportData() {
            return data;
        }

        @Override
        public int getPageNumber() {
            return page;
        }

        @Override
        public void clearFontCache() {
            fonts.clear();
        }

        @Override
        public byte[] getPageData() {
            return null;
        }

        @Override
        public void setPageData( byte[] pageData ) {
        }

        @Override
        public boolean isCanceled() {
            // Lets the loader stop when the print job is canceled.
            return getStatus() == 3;
        }

        @Override
        public void showError( Throwable e ) {
            if( context != null ) {
                context.showError( e, getReportView() );
            }
        }

        @Override
        public boolean isPromptDialogOpen() {
            return false;
        }

        @Override
        public void requestPrompts( PromptData[] prompts ) {
        }

        @Override
        public boolean writeReportInfo( ReportInfo info ) {
            // Each page overwrites it; the first page's info decides the title and whether the
            // format may be changed.
            reportInfo = info;
            return true;
        }

        /**
         * Keeps the page info; while measuring it stops the loader before anything is drawn.
         */
        @Override
        public boolean writePageInfo( PageInfo info ) {
            pageInfo = info;
            return !measuring;
        }

        @Override
        public Font getEmbeddedFont( int fontID, int kind ) {
            return ViewerUtils.getFont( fonts, fontID, 72, data );
        }
    }
}
