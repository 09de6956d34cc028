/*
 * Stores boolean flags as empty files in the app's internal files directory: a flag counts as set
 * while its file exists. set and clear ignore failures, so only check confirms the result.
 */
package com.garleno.sharedlibrary;

import java.io.File;

public class InternalFlags
{
    public static boolean check(String filename)
    {
        File flag = new File(StaticApp.getInstance().getFilesDir(), filename);
        return flag.exists();
    }

    public static void set(String filename)
    {
        File flag = new File(StaticApp.getInstance().getFilesDir(), filename);
        try
        {
            flag.createNewFile();
        }
        catch(Exception e)
        {

        }
    }

    public static void clear(String filename)
    {
        File flag = new File(StaticApp.getInstance().getFilesDir(), filename);
        flag.delete();
    }
}
