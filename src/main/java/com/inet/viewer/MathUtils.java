package com.inet.viewer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * This class provids different convenience methods for mathematical calculations.
 */
public class MathUtils {

    /**
     * Takes a transformation that only contains rotation and scaling and returns the angle of
     * rotation in radians.
     */
    public static double extractRotation( AffineTransform transform ) {
        Point2D p0 = new Point2D.Float( 0, 0 );
        Point2D p1 = new Point2D.Float( 1, 0 ); //1 unit towards east
        
        transform.transform( p0, p0 );
        transform.transform( p1, p1);
        Point2D east = new Point2D.Float( (float)(p1.getX()-p0.getX()), (float)(p1.getY()-p0.getY()) );
        // Scales the image of the unit east vector to length 1, which removes any uniform scaling
        // before the angle is read.
        AffineTransform normalize = AffineTransform.getScaleInstance( 1.0/east.distance( 0.0, 0.0 ), 1.0/east.distance( 0.0, 0.0 ) );
        normalize.transform( east, east );
        
        // asin only yields -pi/2 to pi/2, so for example a 180 degree rotation maps to 0 here.
        return Math.asin( east.getY() );
    }
}
