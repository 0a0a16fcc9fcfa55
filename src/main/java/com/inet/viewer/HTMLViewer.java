package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.text.html.ImageView;

/**
 * This is the GUI element of a simple web browser with a history
 */
public class HTMLViewer extends JFrame {

  private LocalBehaviour localbehaviour;  // listener for the GUI events

  private JEditorPane editorpane;         // the element to show the URL's
    
  private URL location;                 // the current location
  private HTMLDocument htmldocument;    // the pane's first html "document"

  private JButton backward, forward;    // the buttons
  private JTextField url;               // the textfield in which you can enter an URL
    
  /**
   * The last element of backurls is always the current page. forwardurls is used as a stack whose
   * last element is the next page for "forward".
   */
  private Vector backurls, forwardurls; // vectors with the history of URL's
    
  /**
   * The constructor
   */
  public HTMLViewer() {
    super();
    initAttributes();
    setupGUI();
  }
    
  /**
   * Shows an URL by setting it to the editorpane
   * @param url 
   */
  public void showURL( URL url ) {
    // A null URL still replaces location but leaves the history untouched; the frame is only shown
    // and raised.
    location = url;
    if ( location != null ) {
      // Every call appends, even a repeat of the current URL, so reloading the same page adds an
      // extra back step.
      backurls.add( url ); // add URL to URL-history
      forwardurls.clear(); // clear old forward history
      setPage( url );      // show URL
      // Two entries are needed because the last one is the page being shown.
      backward.setEnabled( backurls.size() >= 2 ); // enable backward button, if back history has at least 2 elements
      forward.setEnabled( false );                 // disable forward button, since the history is not going forward by setting a new URL
    }
    if (!isVisible()) { setVisible( true ); }
    toFront();
  }

  //-----------------------------< several init-methods >-----------------------------
    
  /**
   * Initiates the attributes
   */
  private void initAttributes( ) {
    localbehaviour = new LocalBehaviour(this);
    backurls = new Vector();
    forwardurls = new Vector();
    htmldocument = null;
  }
    
  /**
   * Just sets up the GUI for this frame ...
   */
  private void setupGUI() {
    editorpane = new JEditorPane();
    backward = new JButton("<<");
    forward = new JButton(">>");
    url = new JTextField();
        
    backward.setEnabled( false );
    forward.setEnabled( false );

    editorpane.setEditable( false );
    editorpane.setBorder( BorderFactory.createBevelBorder(BevelBorder.LOWERED) );
    editorpane.setContentType( "text/html" );
        
    // Setting the kit replaces the pane's document, so the cast below relies on this line running
    // first.
    editorpane.setEditorKit( new ExtendedHTMLEditorKit(this) );

    htmldocument = (HTMLDocument) editorpane.getDocument();
    htmldocument.setAsynchronousLoadPriority( 5 );
    htmldocument.setPreservesUnknownTags(false);
    htmldocument.setTokenThreshold( 1000 );

    JPanel buttons;
    getContentPane().setLayout( new BorderLayout() );
      
    buttons = new JPanel( new GridLayout(1, 2, 4, 4) );
    buttons.add( backward );
    buttons.add( forward );

    JPanel fields = new JPanel( new BorderLayout(4, 0) );
    fields.add( buttons, BorderLayout.WEST );
    fields.add( url, BorderLayout.CENTER );
    fields.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );

    JScrollPane content = new JScrollPane( editorpane );
    content.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );

    getContentPane().add( fields, BorderLayout.NORTH );
    getContentPane().add( content, BorderLayout.CENTER );

    // Closing only hides the frame (see windowClosing), so the instance and its history survive
    // the next showURL.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    setSize( 640, 480 );

    editorpane.addHyperlinkListener( localbehaviour );
    url.addKeyListener( localbehaviour );
    backward.addActionListener( localbehaviour );
    forward.addActionListener( localbehaviour );
    addWindowListener( localbehaviour );     
  }
    
  //-----------------------------< menu-methods > ---------------------------------
    
  /**
   * Goes a step forward, if forward history is non-empty
   */
  public void next( ) {
    if (forwardurls.size() > 0) {
      // The newest forward entry is taken from the end, which mirrors how back() pushes onto it.
      URL url = (URL) forwardurls.elementAt( forwardurls.size() - 1 ); // get URL to go to
      backurls.add( url );          // add URL to back history
      forwardurls.removeElementAt( forwardurls.size() - 1 );
      forward.setEnabled( forwardurls.size() > 0 );
      backward.setEnabled( true );
      setPage( url );               // now go to URL
    }
  }

  /**
   * Goes a step back, if back history is non-empty
   */
  public void back( ) {
    if (backurls.size() > 1) { // the current page is the last url, so at least one other url is needed
      URL url = (URL) backurls.elementAt( backurls.size() - 2 );          // get URL to go to
      // Example: back history [A, B, C] shows B, pushes C onto forward, and leaves back as [A, B].
      forwardurls.add( backurls.elementAt( backurls.size() - 1 ) );   // add URL for forward mode
      backurls.removeElementAt( backurls.size() - 1 );
      backward.setEnabled( backurls.size() > 1 );
      forward.setEnabled( true );
      setPage( url );
    }
  }

  /**
   * Shows an URL using an JEditorPane, with the URL-Stuff
   * @param url page to show
   */
  private void setPage( URL url ) {
    // A null URL is ignored here, so the page and the address field stay unchanged.
    if (url != null) {
      try {
        // the document loads asynchronously and JEditorPane drops its errors, so the page is
        // opened here first to reach the error handling below
        url.openStream().close();
        // use JEditorPane for showing stuff ...
        editorpane.setPage( url );
        // The address field is updated only after setPage succeeded.
        this.url.setText( url.toExternalForm() );
        this.url.setForeground( Color.black );

      // catch error for unknown host
      } catch (UnknownHostException exc) {
        // The page stays as it was and only the address turns red. The URL has already been added
        // to the history by the caller.
        this.url.setForeground( Color.red );

      } catch (Throwable t) {                                 // other errors?
        // Any other failure replaces the page content with a generated error page.
        showError( t );
      }
    }
  }
    
  /**
   * The method showError shows an error to the current buffer
   * @param t 
   */
  private void showError( Throwable t ) {
    StringBuffer buffer = new StringBuffer();
          
    buffer.append( "<html>" );
    buffer.append( "<head><title>ERROR</title></head>" );
    buffer.append( "<body>" );
    buffer.append( "<h3>" );
    buffer.append( "ERROR: " + t.getLocalizedMessage() );
    buffer.append( "</h3>" );
    buffer.append( "</body>" );
    buffer.append( "</html>" );
          
    editorpane.setText( buffer.toString() );
  }

    

  /**
   * Class for the appropriate functionality
   */
  private static class LocalBehaviour extends WindowAdapter implements KeyListener, HyperlinkListener, ActionListener {

    private final HTMLViewer htmlViewer;
    
    private LocalBehaviour( HTMLViewer htmlViewer ) {
      super();
      this.htmlViewer = htmlViewer;
    }
    
    @Override
    public void windowClosing( WindowEvent evt ) {
      // Hiding instead of disposing matches DO_NOTHING_ON_CLOSE and keeps the history.
      htmlViewer.setVisible( false );
    }    
  
    public void hyperlinkUpdate( HyperlinkEvent e ) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

        if (e instanceof HTMLFrameHyperlinkEvent) {
          // Links targeting a frame are handled inside the document and never enter the history.
          ((HTMLDocument) htmlViewer.editorpane.getDocument()).processHTMLFrameHyperlinkEvent( (HTMLFrameHyperlinkEvent) e );
        } else {
          htmlViewer.showURL( e.getURL() );
        }
      }
    }

    public void actionPerformed( ActionEvent e ) {
      Object source = e.getSource();

      // The source is compared by identity with the two buttons; other sources are ignored.
      if ( source == htmlViewer.forward ) {
        htmlViewer.next();
      } else if ( source == htmlViewer.backward ) {
        htmlViewer.back();
      }
    }

    public void keyPressed( KeyEvent evt ) { /* nothing to do */ }
    public void keyReleased( KeyEvent evt ) { /* nothing to do */ }
    public void keyTyped( KeyEvent evt ) {
      // Only the Enter key loads the address.
      if (evt.getKeyChar() == '\n') {
        try {
          String url = htmlViewer.url.getText();
        
          // if no protocol was found, prepend "http://"
          if (url.indexOf(':') == -1) { url = "http://" + url; }
        
          URL u = new URL( url );
        
          htmlViewer.url.setForeground( Color.black );
          htmlViewer.showURL( u );
        
        } catch (MalformedURLException exc) {
          htmlViewer.url.setForeground( Color.red );
        }
      }
    }
  }

  private static class ExtendedHTMLEditorKit extends HTMLEditorKit {
    
    private final HTMLViewer htmlViewer;
    
    private ExtendedHTMLEditorKit( HTMLViewer htmlViewer ) {
      super();
      this.htmlViewer = htmlViewer;
    }
    
    public ViewFactory getViewFactory() {
      // A new factory is created on every call.
      return new ExtendedViewFactory( htmlViewer );
    }
  }

  private static class ExtendedViewFactory extends HTMLEditorKit.HTMLFactory {
    
    private final HTMLViewer htmlViewer;
    
    private ExtendedViewFactory( HTMLViewer htmlViewer ) {
      super();
      this.htmlViewer = htmlViewer;
    }
    
    public View create( Element e ) {
      View result = null;

      // Use an extended view to handle the "IMG"-tags:
      if (e.getName().equals("img")) {
        // Only "img" and "input" elements get the custom views; all others use the default HTML
        // views.
        result = new ExtendedImageView( htmlViewer, e );

      } else if (e.getName().equals("input")) {
        result = new ExtendedFormView( htmlViewer, e );

      } else {
        result = super.create( e );
      }
            
      return result;
    }
  }

  /**
   * Class to paint radiobuttons and checkboxes.
   */
  private static class ExtendedFormView extends FormView {
    
    private final HTMLViewer htmlViewer;
    
    public ExtendedFormView( HTMLViewer htmlViewer, Element e ) {
      super(e);
      this.htmlViewer = htmlViewer;
    }
    
    protected Component createComponent( ) {
      
      final Component c = super.createComponent();
        
      if (c instanceof JRadioButton) {
        final JRadioButton r = (JRadioButton) c;
        // The button is made opaque and painted with the editor's background so it blends with the
        // page.
        r.setOpaque(true);
        r.setBackground( getEditor().getBackground() );
      
      } else if (c instanceof JCheckBox) {
        final JCheckBox r = (JCheckBox) c;
        // This assumes the checkbox border is a CompoundBorder, otherwise it throws
        // ClassCastException. Only its inner border is kept.
        r.setBorder( ((CompoundBorder)r.getBorder()).getInsideBorder() );
        r.setOpaque(true);
        r.setBackground( getEditor().getBackground() );
      }
        
      return c;
    }
      
    private JEditorPane getEditor( ) {
      // The container of a view created for this kit is the JEditorPane that shows the page.
      return (JEditorPane) getContainer();
    }
  }

  /**
   * Image view that paints only if an image URL is known
   */
  private static class ExtendedImageView extends ImageView {
    
    private final HTMLViewer htmlViewer;
    
    public ExtendedImageView( HTMLViewer htmlViewer, Element e ) {
      super(e);
      this.htmlViewer = htmlViewer;
    }

    public void paint( Graphics g, Shape r ) {
      // An image whose URL cannot be resolved paints nothing at all.
      if (getImageURL()!=null) {
          super.paint(g, r);
      }
    }
  }
}
