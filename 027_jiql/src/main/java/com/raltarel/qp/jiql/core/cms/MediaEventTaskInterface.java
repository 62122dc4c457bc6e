package com.raltarel.qp.jiql.core.cms;

/**
 * A <tt>Runnable</tt> task that updates the checksum of a downloaded media file.
 * The MediaEventHandler obtains it from the Spring application context.
 */
public interface MediaEventTaskInterface extends Runnable {
   
   @Override
   void run();
   
   /**
    * MediaEventHandler sets only path and checksum, never the file name.
    */
   void setFileName(String fileName);
   
   void setPath(String path);
   
   void setChecksum(String checksum);

}
