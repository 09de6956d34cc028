/*
 * A mutable 2D point with Euclidean distance helpers, squared variants that skip the square root,
 * and an in-circle test against three other points.
 */
package com.garleno.sharedlibrary.geometry2d;

public class Point {
  public double x;
  public double y;
  
  public Point(){}
  public Point(double x, double y) {
    this.x = x;
    this.y = y;
    return;
  }
  public Point(Point other) {
    this.x = other.x;
    this.y = other.y;
    return;
  }
  
  public double distanceTo(Point other) {
    return Math.sqrt((other.x - this.x) * (other.x - this.x) + (other.y - this.y) * (other.y - this.y));
  }
  public double distanceTo(double otherX, double otherY) {
    return Math.sqrt((otherX - this.x) * (otherX - this.x) + (otherY - this.y) * (otherY - this.y));
  }
  public double distanceSquaredTo(Point other) {
    return (other.x - this.x) * (other.x - this.x) + (other.y - this.y) * (other.y - this.y);
  }
  public double distanceSquaredTo(double otherX, double otherY) {
    return (otherX - this.x) * (otherX - this.x) + (otherY - this.y) * (otherY - this.y);
  }
  
  // If the 4 points are concyclic, then a point on the circumference through a, b, c will be considered not inside
  public boolean isInsideCircle(Point a, Point b, Point c) {
    double dX = a.x-x;
    double dY = a.y-y;
    double dXb = b.x-x;
    double dYb = b.y-y;
    double xB = b.x*b.x - x*x + b.y*b.y - y*y;
    double dXc = c.x-x;
    double dYc = c.y-y;
    double xC = c.x*c.x - x*x + c.y*c.y - y*y;
    double xA = a.x*a.x - x*x + a.y*a.y - y*y;
    // Expanded 3x3 in-circle determinant with this point as origin. Each third-column entry equals
    // the squared offset plus 2x times the first column plus 2y times the second, which leaves the
    // determinant unchanged. Reversing the order of a, b, c flips its sign.
    double det = dX*(dYb*xC - xB*dYc) - dY*(xC*dXb - xB*dXc) + xA*(dXb*dYc - dYb*dXc);
    return det > 0;
  }
  
  @Override
  public String toString() {
    return "("+x+", "+y+")";
  }
}
