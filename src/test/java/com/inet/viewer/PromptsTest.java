package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.inet.viewer.stub.ReportServerStub;

/**
 * The prompt values: the text the dialog writes into the report properties for each kind of
 * prompt, reading it back, the checks of the panels, and the prompt dialog itself.
 */
public class PromptsTest {

    private static SinglePromptValue single( Object value, int type ) {
        return new SinglePromptValue( value, "", type );
    }

    private static Calendar day( int year, int month, int day ) {
        // Calendar months start at 0, so day(2024, 1, 31) is 31 January 2024.
        return new GregorianCalendar( year, month - 1, day );
    }

    /**
     * setPromptValues writes prompt&lt;name&gt; in the formula form for single, range and multi
     * values, and createFromURLPropertyValue reads each text back to an equal value.
     */
    @Test
    public void valuesAreWrittenAsPropertiesAndReadBack() {
        // Types as used here: 6 with Double, 8 with Boolean, 9 with Calendar, 10 with Time, 11
        // with String.
        PromptData number = new PromptData( "Amount", null, 6 );
        number.setValues( single( Double.valueOf( 12.5 ), 6 ) );
        PromptData text = new PromptData( "Name", null, 11 );
        // The quote is doubled inside the quoted text, so it's becomes 'it''s'.
        text.setValues( single( "it's", 11 ) );
        PromptData date = new PromptData( "From", null, 9 );
        date.setValues( single( day( 2024, 1, 31 ), 9 ) );
        PromptData range = new PromptData( "Span", null, 6, false, true, false, true, false );
        // Lower end excluded and upper included, written 1.0 _to 5.0: the underscore marks the
        // open end.
        range.setValues( new RangePromptValue( single( Double.valueOf( 1 ), 6 ), single( Double.valueOf( 5 ), 6 ), false, true, 6 ) );
        // The multi value type is 11 + 128 = 139, the same in the prompt and in its
        // MultiPromptValue.
        PromptData multi = new PromptData( "Names", null, 11 + 128, true, false, true, true, false );
        Vector values = new Vector();
        values.add( single( "a, b", 11 ) );
        // Here the upper end is open, written 'x' to_ 'z'; the comma in 'a, b' stays inside the
        // quotes.
        values.add( new RangePromptValue( single( "x", 11 ), single( "z", 11 ), true, false, 11 ) );
        multi.setValues( new MultiPromptValue( values, "", 11 + 128 ) );
        PromptData skipped = new PromptData( "Hidden", null, 8 );
        skipped.setValues( single( Boolean.TRUE, 8 ) );
        // A skipped prompt writes no property.
        skipped.setSkipThisPrompt( true );
        PromptData[] prompts = { number, text, date, range, multi, skipped };

        RenderData data = new URLRenderData( "http://127.0.0.1:1/report" );
        SwingPromptDialog.setPromptValues( data, prompts );

        assertEquals( "12.5", data.getReportProperty( "promptAmount" ) );
        assertEquals( "'it''s'", data.getReportProperty( "promptName" ) );
        assertEquals( "Date(2024,1,31)", data.getReportProperty( "promptFrom" ) );
        assertEquals( "1.0 _to 5.0", data.getReportProperty( "promptSpan" ) );
        assertEquals( "['a, b', 'x' to_ 'z']", data.getReportProperty( "promptNames" ) );
        assertNull( data.getReportProperty( "promptHidden" ) );

        // Hidden is left out, since it has no property to read back.
        for( PromptData prompt : new PromptData[] { number, text, date, range, multi } ) {
            PromptValue read = prompt.createFromURLPropertyValue( data.getReportProperty( "prompt" + prompt.getName() ) );
            assertNotNull( read, prompt.getName() );
            assertEquals( prompt.getPromptValueObject().getStringRepresentation(), read.getStringRepresentation(), prompt.getName() );
            assertEquals( prompt.getPromptValueObject().getClass(), read.getClass() );
        }
        // a text that does not fit the type is no value
        assertNull( number.createFromURLPropertyValue( "Date(2024,1,31)" ) );
        assertNull( date.createFromURLPropertyValue( "'x'" ) );
    }

    /**
     * The single value panel refuses a malformed number, an empty field and a value outside the
     * limits, and stores a valid one, also one corrected after a refused one in a combo box; the
     * range panel refuses a lower limit above the upper one and takes a default range as it is.
     */
    @Test
    public void panelsRefuseInvalidValues() throws Exception {
        PromptData prompt = new PromptData( "Amount", null, 6 );
        prompt.setLimits( single( Double.valueOf( 0 ), 6 ), single( Double.valueOf( 100 ), 6 ) );
        SwingSingleValuePromptPanel panel = SwingViewerUtils.createSinglePromptPanel( null, prompt );
        JTextField field = panel.getInputBox().getTextField();

        field.setText( "abc" );
        // The message may carry more text after this prefix; for the empty field it is exactly the
        // prefix.
        assertTrue( panel.checkAndSave().startsWith( Msg.getMsg( "prompt.invalid_value" ) ) );
        field.setText( "" );
        assertEquals( Msg.getMsg( "prompt.invalid_value" ), panel.checkAndSave() );
        // Formatted with the prompt's own number format, so the text parses whatever the default
        // locale is.
        field.setText( PromptValue.NUMBERFORMAT.format( 150 ) );
        assertTrue( panel.checkAndSave().startsWith( Msg.getMsg( "prompt.isnt_within_limits" ) ) );
        // The refused texts leave the prompt without a value.
        assertNull( prompt.getPromptValueObject() );
        field.setText( PromptValue.NUMBERFORMAT.format( 42 ) );
        assertNull( panel.checkAndSave() );
        // Double values show one decimal: 42 becomes 42.0.
        assertEquals( "42.0", prompt.getPromptValueObject().getStringRepresentation() );

        // with defaults the box is a combo box; a refused text becomes its selected item when the
        // field loses the focus, and the corrected text that the field shows is then the value
        Vector defaults = new Vector();
        defaults.add( single( Double.valueOf( 10 ), 6 ) );
        prompt.setDefaultValues( defaults );
        SwingSingleValuePromptPanel comboPanel = SwingViewerUtils.createSinglePromptPanel( null, prompt );
        JTextField editor = comboPanel.getInputBox().getTextField();
        // On the event thread, since the combo box and its editor are changed.
        SwingUtilities.invokeAndWait( () -> {
            editor.setText( "abc" );
            assertTrue( comboPanel.checkAndSave().startsWith( Msg.getMsg( "prompt.invalid_value" ) ) );
            // The first combo box in the panel, whatever its name.
            find( comboPanel, JComboBox.class, null ).setSelectedItem( "abc" );
            editor.setText( PromptValue.NUMBERFORMAT.format( 25 ) );
            assertNull( comboPanel.checkAndSave() );
        } );
        assertEquals( "25.0", prompt.getPromptValueObject().getStringRepresentation() );

        PromptData rangePrompt = new PromptData( "Span", null, 6, false, true, false, true, false );
        SwingRangeValuePromptPanel rangePanel = (SwingRangeValuePromptPanel)SwingPromptDialog.createPromptPanel( null, rangePrompt );
        // The first value panel is the lower limit and the second the upper.
        setRangeTexts( rangePanel, "9", "3" );
        assertEquals( Msg.getMsg( "prompt.upperMustBeHigher" ), rangePanel.checkAndSave() );
        setRangeTexts( rangePanel, "3", "9" );
        assertNull( rangePanel.checkAndSave() );
        // Both ends included, so a plain to.
        assertEquals( "3.0 to 9.0", rangePrompt.getPromptValueObject().getStringRepresentation() );

        // a default range fills the fields and check boxes, so OK without typing takes it
        PromptData defaultRange = new PromptData( "Span", null, 6, false, true, false, true, false );
        Vector ranges = new Vector();
        ranges.add( new RangePromptValue( single( Double.valueOf( 1 ), 6 ), single( Double.valueOf( 5 ), 6 ), false, true, 6 ) );
        defaultRange.setDefaultValues( ranges );
        // Nothing is typed; the default range is what gets saved.
        assertNull( SwingPromptDialog.createPromptPanel( null, defaultRange ).checkAndSave() );
        assertEquals( "1.0 _to 5.0", defaultRange.getPromptValueObject().getStringRepresentation() );
    }

    private static void setRangeTexts( SwingRangeValuePromptPanel panel, String lower, String upper ) {
        int i = 0;
        for( Component c : panel.getComponents() ) {
            if( c instanceof SwingSingleValuePromptPanel ) {
                ((SwingSingleValuePromptPanel)c).getInputBox().getTextField().setText( i++ == 0 ? lower : upper );
            }
        }
    }

    /**
     * Mended crashes: a boolean prompt whose defaults mix single values and ranges; a date range
     * prompt with a default range that excludes a limit (Calendar values) and with a single current
     * value; a time picked in the calendar window for a time prompt with defaults (a combo box) is stored as
     * java.sql.Time and written as Time(h,m,s); the live check of a time typed against a pattern
     * with quoted text shows its error.
     */
    @Test
    public void mixedDefaultsDateRangesAndPickedTimes() throws Exception {
        PromptData bool = new PromptData( "Flag", null, 8 );
        Vector defaults = new Vector();
        defaults.add( single( Boolean.FALSE, 8 ) );
        defaults.add( new RangePromptValue( single( Boolean.TRUE, 8 ), single( Boolean.TRUE, 8 ), true, true, 8 ) );
        bool.setDefaultValues( defaults );
        SwingSingleValuePromptPanel boolPanel = SwingViewerUtils.createSinglePromptPanel( null, bool );
        // The first default, a single value, is chosen even though a range follows it.
        assertEquals( Boolean.FALSE, boolPanel.getChosenValue().getValue() );

        PromptData dates = new PromptData( "Period", null, 9, false, true, false, true, false );
        Vector ranges = new Vector();
        ranges.add( new RangePromptValue( single( day( 2024, 3, 10 ), 9 ), single( day( 2024, 3, 20 ), 9 ), false, true, 9 ) );
        dates.setDefaultValues( ranges );
        // A single current value on a range prompt; the saved value is the default range instead.
        dates.setValues( single( day( 2024, 3, 1 ), 9 ) );
        PromptPanel datePanel = SwingPromptDialog.createPromptPanel( null, dates );
        assertNull( datePanel.checkAndSave() );
        // The excluded lower limit of 10 March is saved as 11 March, included.
        assertEquals( "Date(2024,3,11) to Date(2024,3,20)", dates.getPromptValueObject().getStringRepresentation() );

        PromptData time = new PromptData( "At", null, 10 );
        Vector times = new Vector();
        // 3600000 ms after the epoch is one hour.
        times.add( single( new Time( 3600000L ), 10 ) );
        time.setDefaultValues( times );
        JDialog owner = new JDialog();
        SwingSingleValuePromptPanel timePanel = SwingViewerUtils.createSinglePromptPanel( owner, time );
        SwingUtilities.invokeAndWait( () -> {
            owner.getContentPane().add( timePanel );
            owner.pack();
            owner.setVisible( true );
        } );
        try {
            // invokeLater, so this thread is free to wait for the date window while the click is
            // handled.
            SwingUtilities.invokeLater( () -> find( timePanel, AbstractButton.class, "prompt.btnDateChooser" ).doClick() );
            DateWindow window = waitForWindow( DateWindow.class );
            SwingUtilities.invokeAndWait( () -> {
                JSpinner spinner = find( window, JSpinner.class, "dateWindow.time" );
                // 90 × 60000 = 5400000 ms later than what the spinner shows.
                spinner.setValue( new Date( ((Date)spinner.getValue()).getTime() + 90 * 60000 ) );
                find( window, AbstractButton.class, "dateWindow.ok" ).doClick();
            } );
            // Lets the events queued by the OK click run before the value is read.
            SwingUtilities.invokeAndWait( () -> {} );
            // The spinner started at the default, so 3600000 + 5400000 ms is stored and the
            // difference is checked.
            assertEquals( 5400000, ((Date)time.getPromptValueObject().getValue()).getTime() - 3600000 );
            assertTrue( time.getPromptValueObject().getValue() instanceof Time );
            assertTrue( time.getPromptValueObject().getStringRepresentation().matches( "Time\\(\\d+,\\d+,\\d+\\)" ) );

            // a time pattern with quoted text (French Canada) and an input that fits no piece of it
            JTextField typed = new JTextField( 10 );
            RealtimeValidationPopup check = new RealtimeValidationPopup( typed, null, 10, false );
            check.setFormat( DateFormat.getTimeInstance( DateFormat.MEDIUM, Locale.CANADA_FRENCH ) );
            SwingUtilities.invokeAndWait( () -> {
                owner.getContentPane().add( typed, BorderLayout.SOUTH );
                owner.pack();
                typed.setText( "x" );
            } );
            assertTrue( check.isPopupError() );
        } finally {
            // Disposed even when an assertion fails, so the window does not stay open into other
            // tests.
            SwingUtilities.invokeAndWait( owner::dispose );
        }
    }

    /**
     * The round trip through the stand-in server: the report asks for its parameter, the dialog
     * shows it, a value typed and confirmed with OK goes back as prompt&lt;name&gt; and comes back
     * rendered in the page; Cancel reports the dialog as canceled.
     */
    @Test
    public void standInAsksForParameterAndRendersTheTypedValue() throws Exception {
        // The path is resolved against the working directory.
        ReportServerStub server = ReportServerStub.start( 0, Paths.get( "stubs/example-report.txt" ) );
        try {
            URLRenderData data = new URLRenderData( server.getUrl() );
            // Without prompt values the server answers with a request for them.
            ViewerException needs = assertThrows( ViewerException.class, data::getPageCount );
            assertTrue( needs.isNeedPrompts() );
            PromptData[] prompts = needs.getPrompts();
            assertEquals( "Region", prompts[0].getName() );

            SwingPromptDialog dialog = new SwingPromptDialog();
            // execute returns only when the dialog is closed, so it runs on its own thread while
            // this one fills in the dialog.
            Thread worker = new Thread( () -> dialog.execute( null, null, prompts, data ) );
            worker.start();
            JDialog shown = waitForWindow( JDialog.class );
            SwingUtilities.invokeAndWait( () -> {
                find( shown, JTextField.class, "promptDialog.inputBox" ).setText( "West" );
                find( shown, AbstractButton.class, "promptDialog.ok" ).doClick();
            } );
            // At most 5 s; the result is checked even if the thread is still running.
            worker.join( 5000 );
            assertFalse( dialog.wasCanceled() );
            SwingPromptDialog.setPromptValues( data, prompts );
            // A text value is written quoted.
            assertEquals( "'West'", data.getReportProperty( "promptRegion" ) );
            byte[] page = data.getPageData( 1 );
            // The page text is UTF-16BE and may start at an odd byte, so both alignments are
            // searched.
            assertTrue( new String( page, StandardCharsets.UTF_16BE ).contains( "West" )
                || new String( page, 1, page.length - 1, StandardCharsets.UTF_16BE ).contains( "West" ) );

            SwingPromptDialog second = new SwingPromptDialog();
            Thread worker2 = new Thread( () -> second.execute( null, null, prompts, data ) );
            worker2.start();
            JDialog shown2 = waitForWindow( JDialog.class );
            SwingUtilities.invokeAndWait( () -> find( shown2, AbstractButton.class, "promptDialog.cancel" ).doClick() );
            worker2.join( 5000 );
            assertTrue( second.wasCanceled() );
        } finally {
            server.stop();
        }
    }

    /**
     * Waits until a window of the class is showing.
     */
    private static <T extends Window> T waitForWindow( Class<T> type ) throws InterruptedException {
        // Up to 100 × 50 ms = 5 s.
        for( int i = 0; i < 100; i++ ) {
            for( Window w : Window.getWindows() ) {
                // A plain JDialog is narrowed to the one named promptDialog, since other dialogs,
                // like the owner in the time test, are JDialogs too.
                if( type.isInstance( w ) && w.isShowing() && (type != JDialog.class || "promptDialog".equals( w.getName() )) ) {
                    return type.cast( w );
                }
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no window " + type.getSimpleName() );
    }

    /**
     * Finds a component by class and name (any name if null) in a container.
     */
    private static <T extends Component> T find( Container parent, Class<T> type, String name ) {
        for( Component c : parent.getComponents() ) {
            // A null name matches the first component of the type.
            if( type.isInstance( c ) && ( name == null || name.equals( c.getName() ) ) ) {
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
