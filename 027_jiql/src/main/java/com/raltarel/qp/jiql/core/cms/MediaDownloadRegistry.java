/*
 * Keeps one process-wide set of file URLs whose download is in progress, so that callers can
 * refuse to fetch the same URL twice at once. Starting a download adds its URL and completing it
 * removes the URL, both under the instance lock.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.HashSet;
import java.util.Set;

public class MediaDownloadRegistry {

   private static MediaDownloadRegistry singleton;

   /**
    * List of currently downloading (or waiting to be download) file urls
    * String format: decoded url + / + filename, ex http://localhost:8080/qp/widget/cats.jpg
    */
   private Set<String> currentDownloads = new HashSet<String>();

   private MediaDownloadRegistry() {
      // singleton, only accessible by getInstance()
   }


   /**
    * Lazily creates the single instance; the static lock makes concurrent first calls share the
    * same one.
    */
   public static synchronized MediaDownloadRegistry getInstance() {
      if (singleton == null) {
         singleton = new MediaDownloadRegistry();
      }
      return singleton;
   }


   /**
    * A URL already in the set raises E5092 instead of being added again.
    */
   public synchronized void registerDownloadStart(String fileUrl) throws QException {
      if (!this.currentDownloads.contains(fileUrl)) {
         this.currentDownloads.add(fileUrl);
      } else {
         throw new QException(QExceptionCode.E5092, new String[] { fileUrl });
      }
   }


   public synchronized void registerDownloadComplete(String fileUrl) {
      if (this.currentDownloads.contains(fileUrl)) {
         this.currentDownloads.remove(fileUrl);
      }
   }


   public boolean isBeingDownloaded(String url) {
      return this.currentDownloads.contains(url);
   }


   public boolean isEmpty() {
      return (this.currentDownloads.size() == 0);
   }

}
