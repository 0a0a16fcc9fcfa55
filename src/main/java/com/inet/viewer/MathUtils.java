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
    public static double extractRotation( AffineTransform serverpage_originalTransform ) {
        Point2D p0 = new Point2D.Float( 0, 0 );
        Point2D p1 = new Point2D.Float( 1, 0 ); //1 unit towards east
        
        serverpage_originalTransform.transform( p0, p0 );
        serverpage_originalTransform.transform( p1, p1);
        Point2D p3 = new Point2D.Float( (float)(p1.getX()-p0.getX()), (float)(p1.getY()-p0.getY()) );
        // Scales the image of the unit east vector to length 1, which removes any uniform scaling
        // before the angle is read.
        AffineTransform aa = AffineTransform.getScaleInstance( 1.0/p3.distance( 0.0, 0.0 ), 1.0/p3.distance( 0.0, 0.0 ) );
        aa.transform( p3, p3 );
        
        // asin only yields -pi/2 to pi/2, so for example a 180 degree rotation maps to 0 here.
        return Math.asin( p3.getY() );
    }
}
