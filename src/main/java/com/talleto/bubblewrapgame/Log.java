/*
 * Writes any object's string form to standard output; null prints as null.
 */
package com.talleto.bubblewrapgame;

public class Log
{
   public static void p (Object object)
   {
      System.out.println (object);
   }
}
