/*
 * Stores small flags and strings as files: a flag is set when its file exists, and a value is the
 * file's UTF-8 text. Every method builds the path the same way, in this app's external files
 * directory or, when StaticApp's externalPackageToUsePreferencesFrom is set, in that package's
 * files directory beside it. Every method swallows all exceptions, so failures show up only as
 * false, null or no change.
 */
package com.garleno.sharedlibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ExternalFlags {
   
   public static boolean check(String filename) {
      boolean flag=false;
      try {
         File file=null;
         StaticApp app=StaticApp.getInstance();
         if (app.externalPackageToUsePreferencesFrom!=null) {
            // getExternalFilesDir(null) normally ends in Android/data/<this package>/files, so
            // climbing two levels and appending <other package>/files reaches the sibling app's
            // directory.
            file=new File(app.getExternalFilesDir(null),"../../"+app.externalPackageToUsePreferencesFrom+"/files/"+filename);
         } else {
            file=new File(StaticApp.getInstance().getExternalFilesDir(null), filename);
         }
         if (file.exists())
            flag=true;
      } catch (Exception ex) {
      }
      // Also false when StaticApp or the directory lookup throws, since the catch leaves flag
      // unchanged.
      return flag;
   }
   
   public static void set(String filename) {
      try {
         File file=null;
         StaticApp app=StaticApp.getInstance();
         if (app.externalPackageToUsePreferencesFrom!=null) {
            file=new File(app.getExternalFilesDir(null),"../../"+app.externalPackageToUsePreferencesFrom+"/files/"+filename);
         } else {
            file=new File(StaticApp.getInstance().getExternalFilesDir(null), filename);
         }
         // createNewFile leaves an existing file and its content alone, and its false result is
         // ignored.
         file.createNewFile();
      } catch (Exception ex) {
      }
   }
   
   public static void set(String filename, String content) {
      try {
         File file=null;
         StaticApp app=StaticApp.getInstance();
         if (app.externalPackageToUsePreferencesFrom!=null) {
            file=new File(app.getExternalFilesDir(null),"../../"+app.externalPackageToUsePreferencesFrom+"/files/"+filename);
         } else {
            file=new File(StaticApp.getInstance().getExternalFilesDir(null), filename);
         }
         file.createNewFile();
         FileOutputStream outputStream = null;
         try {
            // FileOutputStream truncates the file, so setting "ab" and then "c" leaves just "c".
            outputStream = new FileOutputStream(file);
            // A null content throws here, which the inner catch swallows, leaving an empty file.
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
         } catch (Exception ex){
         } finally {
            if (outputStream!=null)
               try {
                  outputStream.close();
               } catch (IOException ex) {
               }
         }
      } catch (Exception ex) {        
      }
   }
   
   public static String get(String filename) {
      String content=null;
      try {
         File file=null;
         StaticApp app=StaticApp.getInstance();
         if (app.externalPackageToUsePreferencesFrom!=null) {
            file=new File(app.getExternalFilesDir(null),"../../"+app.externalPackageToUsePreferencesFrom+"/files/"+filename);
         } else {
            file=new File(StaticApp.getInstance().getExternalFilesDir(null), filename);
         }
         // One read of up to 1024 bytes: an empty file gives -1 and a file of 1024 bytes or more
         // fills the buffer, so both return null; only 1 to 1023 bytes become the string.
         byte[] data = new byte[1024];
         FileInputStream inputStream = null;
         try {
            // A missing file makes this throw FileNotFoundException, caught below, so get returns
            // null.
            inputStream = new FileInputStream(file);
            int numBytes = inputStream.read(data);
            if (numBytes>0 && numBytes<data.length)
               content=new String(data, 0, numBytes, StandardCharsets.UTF_8);
         } catch (IOException ex){
         } finally {
            if (inputStream!=null)
               try {
                  inputStream.close();
               } catch (IOException ex) {                  
               }
         }
      } catch (Exception ex) {
      }     
      return content;
   }
   
   public static void clear(String filename) {
      try {
         File file=null;
         StaticApp app=StaticApp.getInstance();
         if (app.externalPackageToUsePreferencesFrom!=null) {
            file=new File(app.getExternalFilesDir(null),"../../"+app.externalPackageToUsePreferencesFrom+"/files/"+filename);
         } else {
            file=new File(StaticApp.getInstance().getExternalFilesDir(null), filename);
         }
         // Deleting a file that doesn't exist is not an error, and the boolean result is ignored.
         file.delete();
      } catch (Exception ex) {         
      }
   }

}
