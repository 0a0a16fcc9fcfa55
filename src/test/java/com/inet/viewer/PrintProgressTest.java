package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.viewer.print.SwingPrintDialog;
import com.inet.viewer.stub.ReportServerStub;

/**
 * Printing a report of the stand-in server through the print action of the viewer: the dialog,
 * then the pages on the printer, here the JDK's PostScript stream service.
 */
public class PrintProgressTest {

    /**
     * The printer that the print dialog offers besides the installed ones; each print gets a new
     * one, since a stream service writes to one stream.
     */
    private static volatile PrintService printer;

    private static ReportServerStub server;

    private static ReportView view;

    @BeforeAll
    public static void openReport() throws Exception {
        // The lookup reads printer at each call, so the dialog offers the service made for the
        // current print; there is no default printer.
        PrintServiceLookup.registerServiceProvider( new PrintServiceLookup() {
            public PrintService getPrintService( DocFlavor flavor, AttributeSet attributes ) {
                return null;
            }

            public PrintService[] getPrintServices( DocFlavor flavor, AttributeSet attributes ) {
                return new PrintService[] { printer };
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] { printer };
            }

            public MultiDocPrintService[] getMultiDocPrintServices( DocFlavor[] flavors, AttributeSet attributes ) {
                return new MultiDocPrintService[0];
            }

            public PrintService getDefaultPrintService() {
                return null;
            }
        } );
        // Three pages, each introduced by a page line.
        Path report = Files.createTempFile( "print", ".txt" );
        Files.writeString( report, "title: Print test\npage\nText of page one\npage\nText of page two\npage\nText of page three\n" );
        // Port 0; the URL to use is taken from the server afterwards.
        server = ReportServerStub.start( 0, report );
        SwingReportViewer viewer = new SwingReportViewer();
        view = viewer.addNewReportView( new URLRenderData( server.getUrl() ) );
    }

    @AfterAll
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the print action of the viewer, chooses the PostScript printer, pages 1 to 2 and the
     * pages per sheet in the dialog and presses the button.
     * @return the status of the print and the PostScript written
     */
    private static String[] print( String pagesPerSheet, String button ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new service per print, writing into out; the first factory for pageable PostScript is
        // used, and indexing throws if there is none.
        printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories( DocFlavor.SERVICE_FORMATTED.PAGEABLE,
                                                                               "application/postscript" )[0].getPrintService( out );
        // print returns while the dialog is still open, so the dialog is found by polling.
        Progress progress = view.getReportViewer().getViewerContext().print( view );
        SwingPrintDialog dialog = waitForDialog();
        // The dialog's components are changed on the event thread, and the test waits until the
        // button has been pressed.
        SwingUtilities.invokeAndWait( () -> {
            find( dialog, JComboBox.class, "Vcobo_Printer" ).setSelectedItem( printer.getName() );
            // Pages 1 to 2 are chosen by switching to the page range and then setting both
            // spinners.
            find( dialog, AbstractButton.class, "Vrb_Pages" ).doClick();
            find( dialog, JSpinner.class, "Vspin_From" ).setValue( Integer.valueOf( 1 ) );
            find( dialog, JSpinner.class, "Vspin_To" ).setValue( Integer.valueOf( 2 ) );
            find( dialog, JComboBox.class, "Vcobo_multipage" ).setSelectedItem( pagesPerSheet );
            find( dialog, AbstractButton.class, button ).doClick();
        } );
        // Waits at most 600 × 50 ms = 30 s; an unfinished print is reported with whatever status
        // it has then.
        for( int i = 0; i < 600 && !progress.isFinished(); i++ ) {
            Thread.sleep( 50 );
        }
        // ISO-8859-1 maps each byte to one char, so the PostScript is kept byte for byte.
        return new String[] { String.valueOf( progress.getStatus() ), out.toString( StandardCharsets.ISO_8859_1 ) };
    }

    /**
     * Returns the texts of a PostScript document of the JDK, which writes texts, whole or a glyph at
     * a time, as strings of hex digits in angle brackets.
     */
    private static String text( String postScript ) {
        StringBuilder text = new StringBuilder();
        // Each pair of hex digits is one char: <414243> gives ABC. Texts written a glyph at a time
        // come out joined in order.
        Matcher m = Pattern.compile( "<([0-9a-fA-F]+)>" ).matcher( postScript );
        while( m.find() ) {
            // An odd number of digits makes substring throw.
            for( int i = 0; i < m.group( 1 ).length(); i += 2 ) {
                text.append( (char)Integer.parseInt( m.group( 1 ).substring( i, i + 2 ), 16 ) );
            }
        }
        return text.toString();
    }

    /**
     * Counts the sheets of a PostScript document.
     */
    private static int sheets( String postScript ) {
        // MULTILINE lets ^ match at every line start; there is one %%Page: comment per sheet.
        Matcher m = Pattern.compile( "^%%Page:", Pattern.MULTILINE ).matcher( postScript );
        int n = 0;
        while( m.find() ) {
            n++;
        }
        return n;
    }

    @Test
    public void chosenPagesArePrintedWithTheirText() throws Exception {
        String[] result = print( "1", "Vbtn_Print" );
        assertEquals( "2", result[0] );
        // Pages 1 to 2 at one page per sheet give two sheets, and page three is left out.
        assertEquals( 2, sheets( result[1] ) );
        String text = text( result[1] );
        assertTrue( text.contains( "Text of page one" ) && text.contains( "Text of page two" ), text );
        assertFalse( text.contains( "page three" ), text );
    }

    @Test
    public void twoPagesShareOneSheet() throws Exception {
        String[] result = print( "2", "Vbtn_Print" );
        assertEquals( "2", result[0] );
        // Two pages per sheet put both on a single sheet.
        assertEquals( 1, sheets( result[1] ) );
        String text = text( result[1] );
        assertTrue( text.contains( "Text of page one" ) && text.contains( "Text of page two" ), text );
    }

    @Test
    public void canceledDialogPrintsNothing() throws Exception {
        String[] result = print( "1", "Vbtn_Cancel" );
        assertEquals( "3", result[0] );
        // Cancel leaves the stream service unused, so nothing is written.
        assertEquals( "", result[1] );
    }

    /**
     * Waits until the print dialog is showing.
     */
    private static SwingPrintDialog waitForDialog() throws InterruptedException {
        // Up to 400 × 50 ms = 20 s; a dialog that exists but is not yet visible is passed over.
        for( int i = 0; i < 400; i++ ) {
            for( Window w : Window.getWindows() ) {
                if( w instanceof SwingPrintDialog && w.isShowing() ) {
                    return (SwingPrintDialog)w;
                }
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no print dialog" );
    }

    /**
     * Finds a component by class and name in a container.
     */
    private static <T extends Component> T find( Container parent, Class<T> type, String name ) {
        // Depth first, and null when nothing matches, so a wrong name ends in a
        // NullPointerException at the caller.
        for( Component c : parent.getComponents() ) {
            if( type.isInstance( c ) && name.equals( c.getName() ) ) {
                return type.cast( c );
            }
            if( c instanceof Container ) {
                T found = find( (Container)c, type, name );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }
}
