package com.garleno.sharedlibrary.geometry2d;

import java.util.ArrayList;

public class Polygon {
  public ArrayList<Point> points;
  
  public Polygon(){
    this.points = new ArrayList<Point>();
  }
  /**
   * The list is stored as given, not copied, so later changes to it change this polygon.
   */
  public Polygon(ArrayList<Point> points){
    this.points = points;
  }

  // Goal: Determine if a point is enclosed by the polygon, if the point is on the polygon boundary, we declare it to be outside
  public boolean encloses(Point point) {
    
    if (points.size() <= 2) {return false;} // These can't be valid polygons
    
    // Count the boundary crossings of a ray cast east from the point
    // These endpoints are overwritten on the first pass; the size check above keeps get(1) in
    // range.
    LineSegment boundary = new LineSegment(points.get(0), points.get(1));
    boolean enclosed = false;
    for (int index = 0; index < points.size(); ++index) {
      // Produce the boundary line segment
      if (index == points.size()-1) {
        boundary.a = points.get(points.size()-1);
        boundary.b = points.get(0);
      } else {
        boundary.a = points.get(index);
        boundary.b = points.get(index+1);
      }
      
      // If the point lies on the boundary, return false
      if (boundary.touches(point)) {return false;}
      // Track the number of boundary crossings
      if ((boundary.a.y > point.y) != (boundary.b.y > point.y)) {
        double crossX = boundary.a.x + (point.y - boundary.a.y) * (boundary.b.x - boundary.a.x) / (boundary.b.y - boundary.a.y);
        if (crossX > point.x) {enclosed = !enclosed;}
      }
    }
    
    return enclosed;
  }
  
  /**
   * Requires at least one point. E.g. the square (0,0),(1,0),(1,1),(0,1) sums to -2 and is
   * reported clockwise, which holds when y grows downward. A zero sum, as for a flat polygon, is
   * reported not clockwise.
   */
  public boolean isClockwise() {
    Point prev = points.get(points.size()-1);
    boolean clockwise = true;
    double sumOverEdges = 0;
    int index=0;
    while (index < points.size()) {
      Point current = points.get(index);
      sumOverEdges += (current.x - prev.x) * (current.y + prev.y);
      prev = current;
      ++index;
    }
    if (sumOverEdges >= 0) {clockwise = false;}
    else {clockwise = true;}
    return clockwise;
  }
  
  /**
   * Returns the boundary's crossings with the line, in boundary order. A vertex on the line is
   * returned only when its neighbours lie strictly on opposite sides. Touching vertices and edges
   * lying along the line give nothing.
   */
  public ArrayList<Point> pointsOfIntersection(Line line) {
    // The distance across the line used here and in cut is -line.t(p): positive on the side the
    // walk in cut treats as positive for this file's clockwise sense (y pointing down).
    ArrayList<Point> cutPoints = new ArrayList<Point>();
    
    for (int index = 0; index < points.size(); ++index) {
      Point p1 = points.get(index);
      Point p2;
      if (index == points.size() - 1) {
        p2 = points.get(0);
      } else {
        p2 = points.get(index+1);
      }
      Point previous;
      if (index == 0) {
        previous = points.get(points.size()-1);
      } else {
        previous = points.get(index-1);
      }

      double distanceBefore = -line.t(previous);
      double distance1 = -line.t(p1);
      double distance2 = -line.t(p2);
      
      if (distance1 < 0) {
        if (distance2 < 0) {
          // No intersection or touch
        } else if (distance2 > 0) {
          // Standard cut
          // Add new vertex where the edge crosses the line
          cutPoints.add(line.pointOfIntersection((new LineSegment(p1, p2)).getLine()));
        } else {
          // p2 is on the line; handled on the next edge
        }
      } else if (distance1 > 0) {
        if (distance2 < 0) {
          // Standard cut
          // Add new vertex where the edge crosses the line
          cutPoints.add(line.pointOfIntersection((new LineSegment(p1, p2)).getLine()));
        } else {
          // No intersection, or p2 is on the line and handled on the next edge
        }
      } else {
        if (distance2 < 0) {
          if (distanceBefore > 0) {
            // The boundary crosses the line at this vertex
            cutPoints.add(p1);
          }
        } else if (distance2 > 0) {
          if (distanceBefore < 0) {
            // The boundary crosses the line at this vertex
            cutPoints.add(p1);
          }
        } else {
          // No intersection or touch
        }
      }
      
    } // End for-loop over edges
    
    return cutPoints;
  }
  
  /**
   * First copies the boundary with crossing points inserted and flagged as cut. Then it walks each
   * piece on one side, jumping along the line between neighbouring cut vertices.
   */
  public ArrayList<Polygon> cut(Line line) {
    boolean clockwise = isClockwise();
    
    ArrayList<Polygon> cutPolygons = new ArrayList<Polygon>(); // Pieces of the polygon on either side of the cutting line
    
    // Try not to create cuts where the cutting line touches an enclosed vertex that is not a cut vertex
    ArrayList<Point> vertices = new ArrayList<Point>(); // Regular vertices and cut vertices
    // vertices, cut and vertexPolygons stay index-aligned: every add to one has a matching add to
    // the others.
    ArrayList<Boolean> cut = new ArrayList<Boolean>(); // Tracks if vertices were cut
    ArrayList<Polygon> vertexPolygons = new ArrayList<Polygon>(); // Tracks which polygon each vertex resides on
    ArrayList<Integer> cutIndices = new ArrayList<Integer>(); // Indices of the cut vertices
    
    // Create vertices and add cut vertices
    for (int index = 0; index < points.size(); ++index) {
      Point p1 = points.get(index);
      Point previous;
      if (index == 0) {previous = points.get(points.size()-1);}
      else {previous = points.get(index-1);}
      Point p2;
      if (index == points.size()-1) {p2 = points.get(0);}
      else {p2 = points.get(index+1);}

      double distanceBefore = -line.t(previous);
      double distance = -line.t(p1);
      double distance2 = -line.t(p2);
      
      if (distance < 0) {
        // Add pure vertex
        if (distance2 < 0) {
          // Add pure vertex
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
        } else if (distance2 > 0) {
          // Add pure vertex, then add new vertex where the edge crosses the line
          Point p3 = line.pointOfIntersection((new LineSegment(p1, p2)).getLine());
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
          // Inserted right after p1, so vertices stays in boundary order.
          vertices.add(p3);
          vertexPolygons.add(null);
          cut.add(true);
          cutIndices.add(vertices.size()-1);
        } else {
          // Add pure vertex
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
        }
      } else if (distance > 0) {
        // Add pure vertex
        if (distance2 < 0) {
          // Add pure vertex, then add new vertex where the edge crosses the line
          Point p3 = line.pointOfIntersection((new LineSegment(p1, p2)).getLine());
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
          vertices.add(p3);
          vertexPolygons.add(null);
          cut.add(true);
          cutIndices.add(vertices.size()-1);
        } else if (distance2 > 0) {
          // Add pure vertex
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
        } else {
          // Add pure vertex
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(false);
        }
      } else {
        // The vertex is on the line
        if (distance2 < 0) {
          if (distanceBefore < 0) {
            // Touches the line and stays on the same side; add a pure vertex
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(false);
          } else if (distanceBefore > 0) {
            // Crosses the line at this vertex
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(true);
            cutIndices.add(vertices.size()-1);
          } else {
            // Leaves the line
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(true);
            cutIndices.add(vertices.size()-1);
          }
        } else if (distance2 > 0) {
          if (distanceBefore < 0) {
            // Crosses the line at this vertex
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(true);
            cutIndices.add(vertices.size()-1);
          } else if (distanceBefore > 0) {
            // Touches the line and stays on the same side; add a pure vertex
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(false);
          } else {
            // Leaves the line
            vertices.add(p1);
            vertexPolygons.add(null);
            cut.add(true);
            cutIndices.add(vertices.size()-1);
          }
        } else if (distanceBefore < 0) {
          // Arrives on the line
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(true);
          cutIndices.add(vertices.size()-1);
        } else if (distanceBefore > 0) {
          // Arrives on the line
          vertices.add(p1);
          vertexPolygons.add(null);
          cut.add(true);
          cutIndices.add(vertices.size()-1);
        }
        // A vertex whose neighbours are both on the line is not added
      }
      
    } // End for-loop over edges
    
    // Sort the cut vertex indices by their position along the line (selection sort)
    {
      // After sorting, neighbours in cutIndices are consecutive along the line, which is how the
      // walk pairs cut vertices. The sort is quadratic in the number of cut vertices.
      for (int index = 0; index < cutIndices.size(); ++index) {
        // Find minIndex
        int minIndex = index;
        double minAlongLine = line.l(vertices.get(cutIndices.get(index)));
        for (int compareIndex = index+1; compareIndex < cutIndices.size(); ++compareIndex) {
          double alongLine = line.l(vertices.get(cutIndices.get(compareIndex)));
          if (alongLine < minAlongLine) {
            minAlongLine = alongLine;
            minIndex = compareIndex;
          }
        }
        // Swap index and minIndex
        int cutPairedVertexIndicesIndexTemp = cutIndices.get(index);
        cutIndices.set(index, cutIndices.get(minIndex));
        cutIndices.set(minIndex, cutPairedVertexIndicesIndexTemp);
      }
    }
    
    // Create mutual references between cut vertices
    ArrayList<Integer> indexOfCutPairedVertex = new ArrayList<Integer>(vertices.size()); // vertices.size() length initialized to 0
    for (int index = 0; index < vertices.size(); ++index) {indexOfCutPairedVertex.add(0);}
    for (int cutIndex = 0; cutIndex < cutIndices.size(); ++cutIndex) {
      int vertexIndex = cutIndices.get(cutIndex);
      indexOfCutPairedVertex.set(vertexIndex, cutIndex+1);
    }
    
    for (int nodeIndex = 0; nodeIndex < vertices.size(); ++nodeIndex) {
      // vertexPolygons only marks visited vertices, so each piece is built once.
      if (vertexPolygons.get(nodeIndex) != null) {continue;} // It is already on some polygon
      // A cut vertex can belong to two pieces, so it never starts one. A vertex at distance
      // exactly 0 (on the line, by t) starts none either.
      if (cut.get(nodeIndex)) {continue;} // It is a cut vertex on the cut line
      Point start = vertices.get(nodeIndex);
      if (-line.t(start) > 0) { // It is a valid start point for a cut polygon

        Polygon polygon = new Polygon();
        cutPolygons.add(polygon);
        vertexPolygons.set(nodeIndex, polygon);
        polygon.points.add(start);
        
        int currentNode = (nodeIndex == vertices.size()-1 ? 0 : nodeIndex+1);
        Point current = vertices.get(currentNode);
        // Points are compared by reference: the walk ends only on returning to this same object.
        while (current != start) { // The end point
          vertexPolygons.set(currentNode, polygon);
          polygon.points.add(current);
          int nextNode = currentNode+1;
          if (nextNode == vertices.size()) {nextNode = 0;}
          
          // At a cut vertex, the walk leaves the boundary when the next vertex is also cut or not
          // on this piece's side. It then continues from the neighbouring cut vertex along the
          // line.
          if (cut.get(currentNode) &&
              (cut.get(nextNode) || !(-line.t(vertices.get(nextNode)) > 0))) {
            // Jump to other paired cut point
            for (int index = 0; index < cutIndices.size(); ++index) {
              if (cutIndices.get(index) == currentNode) {
                // Which neighbour is taken depends on orientation; the negative side below uses
                // the opposite one.
                if (clockwise) {currentNode = cutIndices.get(index+1);}
                else {currentNode = cutIndices.get(index-1);}
                break;
              }
            }
          } else {
            currentNode = nextNode;
          }
          current = vertices.get(currentNode);
        }
        
      } else if (-line.t(start) < 0) { // It is a valid start point for a cut polygon
        
        Polygon polygon = new Polygon();
        cutPolygons.add(polygon);
        vertexPolygons.set(nodeIndex, polygon);
        polygon.points.add(start);
        
        int currentNode = (nodeIndex == vertices.size()-1 ? 0 : nodeIndex+1);
        Point current = vertices.get(currentNode);
        while (current != start) { // The end point
          vertexPolygons.set(currentNode, polygon);
          polygon.points.add(current);
          int nextNode = currentNode+1;
          if (nextNode == vertices.size()) {nextNode = 0;}
          
          if (cut.get(currentNode) &&
              (cut.get(nextNode) || !(-line.t(vertices.get(nextNode)) < 0))) {
            // Jump to other paired cut point
            for (int index = 0; index < cutIndices.size(); ++index) {
              if (cutIndices.get(index) == currentNode) {
                if (clockwise) {currentNode = cutIndices.get(index-1);}
                else {currentNode = cutIndices.get(index+1);}
                break;
              }
            }
          } else {
            currentNode = nextNode;
          }
          current = vertices.get(currentNode);
        }
        
      }
    } // End for-loop over nodeIndex
    
    return cutPolygons;
  }
  
  /**
   * Centre of the bounding box, not the centroid; an empty polygon gives (0,0). E.g.
   * (0,0),(4,0),(0,2) gives (2,1).
   */
  public Point getCenter() {
    double minX=0;
    double maxX=0;
    double minY=0;
    double maxY=0;
    
    if (points.size() > 0) {
      minX = points.get(0).x;
      maxX = points.get(0).x;
      minY = points.get(0).y;
      maxY = points.get(0).y;
      for (int index = 1; index < points.size(); ++index) {
        if (points.get(index).x < minX) {minX = points.get(index).x;}
        if (points.get(index).x > maxX) {maxX = points.get(index).x;}
        if (points.get(index).y < minY) {minY = points.get(index).y;}
        if (points.get(index).y > maxY) {maxY = points.get(index).y;}
      }
    }
    
    return new Point((maxX+minX)/2, (maxY+minY)/2);
  }
  
  /**
   * Trapezoid sum over edges; requires at least one point. The square (0,0),(1,0),(1,1),(0,1) sums
   * to -1, so 1 is returned. A negative sum matches isClockwise returning true.
   */
  public double area() {
    double area = 0;
    Point previous = points.get(points.size()-1);
    int index=0;
    while (index < points.size()) {
      Point current = points.get(index);
      area += (previous.y + current.y) * 0.5 * (current.x-previous.x);
      previous = current;
      ++index;
    }
    
    if (area < 0) {return -area;}
    return area;
  }
  
}
