/*
 * Draws a drone icon on the map. setParameters stores the position, yaw and bitmap and precomputes
 * a perspective matrix that tilts the bitmap by pitch and roll around its center. draw then
 * rotates that by yaw minus the map's rotation and moves it to the projected position. Hit testing
 * uses a circle of half the scaled bitmap height, and until setParameters supplies a bitmap
 * nothing is drawn and nothing hits.
 */
package com.garleno.sharedlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

public class DroneMapAnnotation extends MapAnnotation {
  
   private double latitude=0;
   private double longitude=0;
   private double yaw=0;
   private Bitmap bmp=null;
   private float radiusSquared;
   private float centerXY[];
   private Matrix pitchRollMatrix=new Matrix();
   private Matrix transformationMatrix=new Matrix();
   private float[] srcPoints={0,0,0,0,0,0,0,0};
   private float[] dstPoints={0,0,0,0,0,0,0,0};
   
   public DroneMapAnnotation() {
      super();
      interactible=true;
      centerXY = new float[2];
   }
  
   /**
    * Pitch and roll are in degrees; bmp must be non-null because its size is read directly.
    */
   public void setParameters(Bitmap inbmp, double inlatitude, double inlongitude, double pitch, double roll, double inyaw, double scaleX) {
      latitude=inlatitude;
      longitude=inlongitude;
      bmp=inbmp;
      yaw=inyaw;

      // With pitch and roll 0, cp=1, sp=0, cr=1 and sr=0, so rx0=0, ry0=1, rz0=0 and k=1, which
      // gives a plain scaled copy.
      double pr=3.141592653589793*pitch/180.0;
      double cp=Math.cos(pr);
      double sp=Math.sin(pr);
      pr=-3.141592653589793*roll/180.0;
      double cr=Math.cos(pr);
      double sr=-Math.sin(pr);
      
      double rx0=cr*0    -sp*sr;
      double ry0=sr*0    +cr*1;
      double rz0=cr*0    +sr*cp;
      
      srcPoints[0] = 0;
      srcPoints[1] = 0;
      srcPoints[2] = bmp.getWidth();
      srcPoints[3] = 0;
      srcPoints[4] = bmp.getWidth();
      srcPoints[5] = bmp.getHeight();
      srcPoints[6] = 0;
      srcPoints[7] = bmp.getHeight();
      // Corners are centered on the bitmap middle and sign-flipped, so with zero tilt a 100x60
      // bitmap at scaleX 2 maps corner (0,0) to (-100,-60).
      for (int i = 0; i < 8; i+=2) {
         double x       = bmp.getWidth () /2 - srcPoints[i  ];
         double y       = bmp.getHeight() /2 - srcPoints[i+1];
         double k=1.0-(x*rz0+y*sp)/bmp.getWidth();
         dstPoints[i  ] = -(float)((x*ry0+y*0    )/k*scaleX);
         dstPoints[i+1] = -(float)((x*rx0+y*cp   )/k*scaleX);
      }
      // Maps the four corners; centering them at the origin lets draw rotate about the icon's
      // middle before translating.
      pitchRollMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
      
      // For a 60 pixel high bitmap at scaleX 2 this becomes 60 squared, 3600.
      radiusSquared= (float) (bmp.getHeight()*scaleX/2.0);
      radiusSquared*=radiusSquared;
   }

   @Override
   public void draw(Canvas canvas, MapCanvasProjection canvasProjection) {
      if (bmp!=null) {
         canvasProjection.latLngToXY(latitude, longitude, longitude, centerXY, 0);
         double mapRotation = canvasProjection.angleFromUpToNorthClockwiseRadians();
         mapRotation=mapRotation*180/3.141592653589793;
         transformationMatrix.set(pitchRollMatrix);
         // Order matters: rotating after translating would swing the icon around the canvas origin
         // instead of its own center.
         transformationMatrix.postRotate((float)(yaw-mapRotation));
         transformationMatrix.postTranslate(centerXY[0],centerXY[1]);
         canvas.drawBitmap(bmp, transformationMatrix, null);
      }
   }

   @Override
   public boolean isInsideAnnotation(float x, float y, MapCanvasProjection canvasProjection) {
      if (bmp!=null) {
         canvasProjection.latLngToXY(latitude, longitude, longitude, centerXY, 0);
         float dx=x-centerXY[0];
         float dy=y-centerXY[1];
         // Strict comparison, so a point exactly on the circle edge is not inside.
         return dx*dx + dy*dy < radiusSquared;
      }
      else
         return false;
   }

   @Override
   public LatLngBounds getLatLngBounds() {
      return new LatLngBounds(latitude,longitude);
   }

}
