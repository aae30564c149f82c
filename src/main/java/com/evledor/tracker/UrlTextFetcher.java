/*
 * Downloads the body of a URL as a UTF-8 string over HTTP GET and returns null instead of throwing
 * when anything fails. fetchText is the public entry point: it asks fetchTextFromUrl to URL-decode
 * the address first, then logs any exception it catches. fetchTextFromUrl builds the URL and opens
 * a connection with an optional User-Agent and timeouts. It reads the response only when the
 * status is 200, and it releases the reader and connection in a finally block.
 */
package com.evledor.tracker;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.util.AppCheckedException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;

public class UrlTextFetcher
   {
   private static final String TAG = "UrlTextFetcher";

   private static final String UTF_8 = "UTF-8";

   /**
    * Fetches the content from the URL passed.
    * 
    * 
    * @return null if an error happens
    */
   public static String fetchText (Context context, String url, String ua)
      {
      String jsonStr = null;

      Exception firstEx = null;
      try
         {
         // Decoding is always requested here, so an escaped address such as "a%20b" is fetched as
         // "a b".
         jsonStr = fetchTextFromUrl (context, url, ua, true);
         }
      catch (Exception e)
         {
         firstEx = e;
         }

      if (firstEx != null)
         {
         CLogger.log (TAG, Log.ERROR, "request #1 -- " + "problem: ", firstEx);
         }

      return jsonStr;
      }

   /**
    * Fetches the content from the URL passed.
    * 
    * @param context
    *           not used
    * @param url
    *           the URL to fetch
    * 
    * @return null if an error happens
    */
   private static String fetchTextFromUrl (Context context, String url, String ua, boolean decode)
      {
      URL requestUrl = null;
      try
         {
         if (decode)
            {
            requestUrl = new URL (URLDecoder.decode (url, UTF_8));
            }
         else
            {
            requestUrl = new URL (url);
            }
         }
      catch (UnsupportedEncodingException decodeEx)
         {
         // An unknown charset name ends the call with null and no log entry.
         return null;
         }
      catch (Exception e)
         {
         // A malformed URL is logged and leaves requestUrl null, so the next check returns null.
         CLogger.log (TAG, Log.ERROR, "request #2 -- " + "problem: ", e);
         }

      if (requestUrl == null)
         return null;

      //
      // setup and perform the call
      //
      HttpURLConnection http = null;
      InputStreamReader bufReader = null;
      StringBuilder respStr = new StringBuilder ();
      try
         {
         //
         // read in the response
         //
         char[] chars = new char[1024 * 4];
         int charsRead = 0;

         http = (HttpURLConnection)requestUrl.openConnection ();

         if (ua != null)
            {
            http.setRequestProperty ("User-Agent", ua);
            }

         // 1 * 60 * 1000 gives 60,000 ms to connect; the read timeout is five times that, 300,000
         // ms.
         int millis_in_minute = 1 * 60 * 1000;
         http.setConnectTimeout (millis_in_minute);
         http.setReadTimeout (5 * millis_in_minute);

         http.setRequestMethod ("GET");

         http.setUseCaches (false);
         http.connect ();

         final int status = http.getResponseCode ();

         //
         // work only on a status of "OK"
         //
         final int STATUS_OK = 200;
         // Any status other than 200 throws AppCheckedException, which the general catch below
         // logs before the method returns null.
         if (STATUS_OK == status)
            {
            bufReader = new InputStreamReader (http.getInputStream (), UTF_8);
            do
               {
               // read returns -1 at end of stream, so only non-negative counts are appended and
               // the loop stops on the first -1.
               charsRead = bufReader.read (chars, 0, chars.length);
               if (charsRead >= 0)
                  {
                  respStr.append (chars, 0, charsRead);
                  }
               } while (charsRead >= 0);
            }
         else
            {
            String exMsg = "Unexpected HTTP status from server: " + status;
            CLogger.info (TAG, "request #2 -- " + exMsg);
            throw new AppCheckedException (exMsg);
            }
         }
      catch (UnknownHostException unknownHost)
         {
         // This exception may occur when the OS is in 'Doze' mode.
         CLogger.log (TAG, Log.ERROR, "request #2 -- " + "problem; possibly in 'doze' mode", unknownHost);
         // Setting the builder to null makes the final line return null, so text that was partly
         // read is dropped.
         respStr = null;
         }
      catch (Exception e)
         {
         CLogger.log (TAG, Log.ERROR, "request #2 -- " + "problem: ", e);
         respStr = null;
         }
      finally
         {
         // This runs on both success and failure; bufReader is still null when the status was not
         // 200.
         FileUtils.closeQuietly (bufReader);
         if (http != null)
            http.disconnect ();
         }

      return (respStr == null) ? null : respStr.toString ();
      }
   }
