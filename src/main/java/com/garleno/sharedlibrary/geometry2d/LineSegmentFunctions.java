/*
 * Static 2D geometry on raw doubles: point-to-segment distance, where lines, rays and segments
 * meet a segment or a closed polygon, an even-odd point-in-region test and clipping against one
 * line. A polygon is a flat array of x,y pairs plus a vertex count, and each region method walks
 * edges (p-1, p) and then the closing edge from the last vertex back to the first. The
 * intersection methods write each point as two doubles at outputSize and return the new size, so
 * calls chain; with a null array they only count.
 */
package com.garleno.sharedlibrary.geometry2d;

public abstract class LineSegmentFunctions {
  /**
   * Returns the squared distance and, if closestPointBuffer is non-null, writes the nearest point
   * into its first two slots. The dot product of the test offset with the segment direction picks
   * the case: below zero the first endpoint, above the squared length the second, else the
   * perpendicular foot. E.g. segment (0,0)-(2,0), test (1,1): projection 2 lies in 0..4, closest
   * point (1,0), cross -2 gives 4/4 = 1.
   */
  public static double distanceSquaredToPoint(double x1, double y1, double x2, double y2, double xTest, double yTest, double[] closestPointBuffer) {
    double xr = x2-x1;
    double yr = y2-y1;
    double xo = xTest-x1;
    double yo = yTest-y1;
    double parallelProjection = xr*xo + yr*yo;
    double magnitudeSquared = xr*xr + yr*yr;
    
    if (parallelProjection < 0) {
      if (closestPointBuffer != null) {
        closestPointBuffer[0] = x1;
        closestPointBuffer[1] = y1;
      }
      xo = xTest-x1;
      yo = yTest-y1;
      return xo*xo + yo*yo;
    } else if (parallelProjection > magnitudeSquared) {
      if (closestPointBuffer != null) {
        closestPointBuffer[0] = x2;
        closestPointBuffer[1] = y2;
      }
      xo = xTest-x2;
      yo = yTest-y2;
      return xo*xo + yo*yo;
    }
    if (closestPointBuffer != null) {
      closestPointBuffer[0] = x1 + parallelProjection*xr/magnitudeSquared;
      closestPointBuffer[1] = y1 + parallelProjection*yr/magnitudeSquared;
    }
    // Squared cross product over squared length is the squared perpendicular distance, with no
    // square root.
    double perpendicularProjection = yr*xo - xr*yo;
    return perpendicularProjection*perpendicularProjection/magnitudeSquared;
  }
  
  /**
   * Minimum over every edge including the closing one; fewer than two vertices returns
   * Double.MAX_VALUE.
   */
  public static double distanceSquaredBetweenPointAndRegionBoundary(double xTest, double yTest, double[] vertices, int vertexCount) {
    double distanceSquared = Double.MAX_VALUE;
    if (vertexCount < 2) {return distanceSquared;}
    double candidateDistanceSquared = Double.MAX_VALUE;
    for (int p=1; p<vertexCount; ++p) {
      // q indexes vertex p's x coordinate.
      int q = p<<1;
      candidateDistanceSquared = distanceSquaredToPoint(vertices[q-2], vertices[q-1], vertices[q], vertices[q+1], xTest, yTest, null);
      if (candidateDistanceSquared < distanceSquared) {distanceSquared = candidateDistanceSquared;}
    }
    int r = (vertexCount-1)<<1;
    candidateDistanceSquared = distanceSquaredToPoint(vertices[r], vertices[r+1], vertices[0], vertices[1], xTest, yTest, null);
    if (candidateDistanceSquared < distanceSquared) {distanceSquared = candidateDistanceSquared;}
    return distanceSquared;
  }
  
  /**
   * cross1 and cross2 give which side of the line each endpoint is on; a hit needs opposite signs
   * or a zero, and the point weights each endpoint by the other's side value. A segment lying
   * along the line makes diff zero and adds nothing. E.g. line through the origin along (1,0),
   * segment (0,-1)-(0,1): sides 1 and -1, diff 2, point (0,0).
   */
  public static int intersectLineAndLineSegment(double x1, double y1, double dirx1, double diry1, double x2, double y2, double x3, double y3, double[] outputPoints, int outputSize) {
    double cross1 = (x2-x1)*diry1 - (y2-y1)*dirx1;
    double cross2 = (x3-x1)*diry1 - (y3-y1)*dirx1;
    if (cross1 <= 0 && cross2 >= 0) {
      double diff = cross2-cross1;
      if (diff != 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = (cross2*x2 - cross1*x3)/(diff);
          outputPoints[outputSize+1] = (cross2*y2 - cross1*y3)/(diff);
        }
        outputSize += 2;
      }
    } else if (cross1 >= 0 && cross2 <= 0) {
      double diff = cross1-cross2;
      if (diff != 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = (-cross2*x2 + cross1*x3)/(diff);
          outputPoints[outputSize+1] = (-cross2*y2 + cross1*y3)/(diff);
        }
        outputSize += 2;
      }
    }
    return outputSize;
  }
  
  /**
   * Strict signs, so an endpoint exactly on the line yields no point, and diff cannot be zero in
   * these branches.
   */
  public static int properIntersectLineAndLineSegment(double x1, double y1, double dirx1, double diry1, double x2, double y2, double x3, double y3, double[] outputPoints, int outputSize) {
    double cross1 = (x2-x1)*diry1 - (y2-y1)*dirx1;
    double cross2 = (x3-x1)*diry1 - (y3-y1)*dirx1;
    if (cross1 < 0 && cross2 > 0) {
      double diff = cross2-cross1;
      if (diff != 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = (cross2*x2 - cross1*x3)/(diff);
          outputPoints[outputSize+1] = (cross2*y2 - cross1*y3)/(diff);
        }
        outputSize += 2;
      }
    } else if (cross1 > 0 && cross2 < 0) {
      double diff = cross1-cross2;
      if (diff != 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = (-cross2*x2 + cross1*x3)/(diff);
          outputPoints[outputSize+1] = (-cross2*y2 + cross1*y3)/(diff);
        }
        outputSize += 2;
      }
    }
    return outputSize;
  }
  
  /**
   * A vertex lying exactly on the line can be reported once by each of its two edges.
   */
  public static int intersectLineAndRegion(double x1, double y1, double dirx1, double diry1, double[] vertices, int vertexCount, double[] outputPoints, int outputSize) {
    if (vertexCount < 2) {return outputSize;}
    for (int p=1; p<vertexCount; ++p) {
      int q = p<<1;
      outputSize = intersectLineAndLineSegment(x1, y1, dirx1, diry1, vertices[q-2], vertices[q-1], vertices[q], vertices[q+1], outputPoints, outputSize);
    }
    int r = (vertexCount-1)<<1;
    outputSize = intersectLineAndLineSegment(x1, y1, dirx1, diry1, vertices[r], vertices[r+1], vertices[0], vertices[1], outputPoints, outputSize);
    return outputSize;
  }
  
  /**
   * Same hit test as intersectLineAndLineSegment, then the point is kept only when the value named
   * angle, the dot product of its offset from (x1,y1) with the direction, is non-negative, so it
   * lies ahead of or at the origin.
   */
  public static int intersectRayAndLineSegment(double x1, double y1, double dirx1, double diry1, double x2, double y2, double x3, double y3, double[] outputPoints, int outputSize) {
    double double1 = (x2-x1)*diry1 - (y2-y1)*dirx1;
    double double2 = (x3-x1)*diry1 - (y3-y1)*dirx1;
    if (double1 <= 0 && double2 >= 0) {
      double diff = double2-double1;
      if (diff == 0) {return outputSize;}
      double angleX = (double2*x2 - double1*x3)/(diff);
      double angleY = (double2*y2 - double1*y3)/(diff);
      double angle = (angleX-x1)*dirx1 + (angleY-y1)*diry1;
      if (angle >= 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = angleX;
          outputPoints[outputSize+1] = angleY;
        }
        outputSize += 2;
      }
    } else if (double1 >= 0 && double2 <= 0) {
      double diff = double1-double2;
      if (diff == 0) {return outputSize;}
      double angleX = (-double2*x2 + double1*x3)/(diff);
      double angleY = (-double2*y2 + double1*y3)/(diff);
      double angle = (angleX-x1)*dirx1 + (angleY-y1)*diry1;
      if (angle >= 0) {
        if (outputPoints != null) {
          outputPoints[outputSize] = angleX;
          outputPoints[outputSize+1] = angleY;
        }
        outputSize += 2;
      }
    }
    return outputSize;
  }
  
  public static int intersectRayAndRegion(double x1, double y1, double dirx1, double diry1, double[] vertices, int vertexCount, double[] outputPoints, int outputSize) {
    if (vertexCount < 2) {return outputSize;}
    for (int p=1; p<vertexCount; ++p) {
      int q = p<<1;
      outputSize = intersectRayAndLineSegment(x1, y1, dirx1, diry1, vertices[q-2], vertices[q-1], vertices[q], vertices[q+1], outputPoints, outputSize);
    }
    int r = (vertexCount-1)<<1;
    outputSize = intersectRayAndLineSegment(x1, y1, dirx1, diry1, vertices[r], vertices[r+1], vertices[0], vertices[1], outputPoints, outputSize);
    return outputSize;
  }
  
  public static boolean regionEnclosesPoint(double xTest, double yTest, double[] vertices, int vertexCount) {
    // Casts a ray toward increasing x; each hit adds 2, so bit 2 is set when the hit count is odd.
    // One crossing gives 2, true; two give 4, false.
    return (intersectRayAndRegion(xTest, yTest, 1.0, 0.0, vertices, vertexCount, null, 0)&2) != 0;
  }
  
  public static int intersectLineSegmentAndLineSegment(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double[] outputPoints, int outputSize) {
    double difX1 = x2-x1;
    double difY1 = y2-y1;
    double difX2 = x4-x3;
    double difY2 = y4-y3;
    
    // z-components of the cross products of each segment's direction with the vectors to the other segment's endpoints
    double crossProduct1 = (x3-x1)*difY1 - (y3-y1)*difX1;
    double crossProduct2 = difY1*(x4-x1) - difX1*(y4-y1);
    double crossProduct3 = (x1-x3)*difY2 - (y1-y3)*difX2;
    double crossProduct4 = difY2*(x2-x3) - difX2*(y2-y3);
    
    // Add a point only if each segment's endpoints lie on different sides of, or on, the other segment's line
    if ((crossProduct1 <= 0 && crossProduct2 >= 0) || (crossProduct1 >= 0 && crossProduct2 <= 0)) {
      if ((crossProduct3 <= 0 && crossProduct4 >= 0) || (crossProduct3 >= 0 && crossProduct4 <= 0)) {
        
        // The point is interpolated along the second segment by its endpoints' side values against
        // the first; a zero denominator means both lie on the first segment's line.
        double denominator = crossProduct2 - crossProduct1;
        if (denominator == 0) {return outputSize;}
        double intersectionX = (crossProduct2*x3 - crossProduct1*x4)/denominator;
        double intersectionY = (crossProduct2*y3 - crossProduct1*y4)/denominator;
        if (outputPoints != null) {
          outputPoints[outputSize] = intersectionX;
          outputPoints[outputSize+1] = intersectionY;
        }
        
        return outputSize+2;
      }
    }
    
    return outputSize;
  }
  
  public static int intersectLineSegmentAndRegion(double x1, double y1, double x2, double y2, double[] vertices, int vertexCount, double[] outputPoints, int outputSize) {
    if (vertexCount < 2) {return outputSize;}
    for (int p=1; p<vertexCount; ++p) {
      int q = p<<1;
      outputSize = intersectLineSegmentAndLineSegment(x1, y1, x2, y2, vertices[q-2], vertices[q-1], vertices[q], vertices[q+1], outputPoints, outputSize);
    }
    int r = (vertexCount-1)<<1;
    outputSize = intersectLineSegmentAndLineSegment(x1, y1, x2, y2, vertices[r], vertices[r+1], vertices[0], vertices[1], outputPoints, outputSize);
    return outputSize;
  }
  
  /**
   * Keeps the part where the side value is at least zero. Each edge runs from the previous vertex
   * to the current one: a strict crossing is written first, then the current vertex if it is on or
   * inside. Returns the count of doubles written; outputPoints must be non-null with room for
   * 4*vertexCount doubles.
   */
  public static int trimRegionToRightOfLine(double[] vertices, int vertexCount, float lineBaseX, float lineBaseY, float lineDirX, float lineDirY, double[] outputPoints) {
    if (vertexCount == 0) {return 0;}
    
    int outputSize = 0;
    int vertexMultiplyByTwo = vertexCount<<1;
    // Starting from the last vertex makes the first pass handle the closing edge.
    double previousPointX = vertices[vertexMultiplyByTwo-2];
    double previousPointY = vertices[vertexMultiplyByTwo-1];
    double currentPointX;
    double currentPointY;
    for (int nodeIndex=0; nodeIndex<vertexCount; ++nodeIndex) {
      int vertexIndex = nodeIndex<<1;
      currentPointX = vertices[vertexIndex];
      currentPointY = vertices[vertexIndex+1];
      
      // If the line intersects the edge, add the intersection to outputPoints
      outputSize = properIntersectLineAndLineSegment(lineBaseX, lineBaseY, lineDirX, lineDirY, previousPointX, previousPointY, currentPointX, currentPointY, outputPoints, outputSize);
      
      // If the current vertex is on the right, add it to outputPoints
      if ((currentPointX - lineBaseX)*lineDirY - (currentPointY - lineBaseY)*lineDirX >= 0) {
        outputPoints[outputSize++] = currentPointX;
        outputPoints[outputSize++] = currentPointY;
      }
      
      // Update previous vertices for next loop run
      previousPointX = currentPointX;
      previousPointY = currentPointY;
    }
    
    return outputSize;
  }
  
  public static double dotProduct(double x1, double y1, double x2, double y2, double x3, double y3) {
    return (x2-x1)*(x3-x1) + (y2-y1)*(y3-y1);
  }
  
  // Negated z-component of the cross product of (x2-x1, y2-y1) and (x3-x1, y3-y1)
  public static double crossProduct(double x1, double y1, double x2, double y2, double x3, double y3) {
    // With (x2,y2) as base plus direction and (x3,y3) the tested point, this equals the side value
    // used above.
    return (y2-y1)*(x3-x1) - (x2-x1)*(y3-y1);
  }
  
}
