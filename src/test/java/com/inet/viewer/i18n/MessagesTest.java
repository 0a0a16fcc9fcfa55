/*
 * Scans every .java file under src/main/java for getMsg calls with a literal key and checks each
 * key against the messages bundle; a second test checks that a getMsg argument replaces its
 * placeholder.
 */
package com.inet.viewer.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every text key the viewer's code asks for is in the message bundle, and arguments are filled in.
 */
public class MessagesTest {

    @Test
    public void everyKeyOfTheCodeHasAText() throws IOException {
        // Captures only the first argument when it is a string literal, so Msg.getMsg( "a.b" )
        // yields a.b, while keys built at run time are not checked.
        Pattern call = Pattern.compile( "(?:Msg|Messages)\\s*\\.\\s*getMsg\\s*\\(\\s*\"([^\"]+)\"" );
        ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.viewer.i18n.messages" );
        List<String> missing = new ArrayList<>();
        try( Stream<Path> files = Files.walk( Paths.get( "src/main/java" ) ) ) {
            // The iterator-cast lets Files.readString throw its IOException here, which a lambda
            // in forEach could not.
            for( Path file : (Iterable<Path>)files.filter( f -> f.toString().endsWith( ".java" ) )::iterator ) {
                Matcher m = call.matcher( Files.readString( file ) );
                while( m.find() ) {
                    if( !bundle.containsKey( m.group( 1 ) ) ) {
                        missing.add( file.getFileName() + ": " + m.group( 1 ) );
                    }
                }
            }
        }
        // Comparing with an empty list puts every missing file and key into the failure message.
        assertEquals( new ArrayList<String>(), missing );
    }

    @Test
    public void argumentIsFilledIn() {
        String text = Messages.getMsg( "prompt.expected_type", "Number" );
        assertEquals( true, text.contains( "Number" ) && !text.contains( "{0}" ), text );
    }
}
