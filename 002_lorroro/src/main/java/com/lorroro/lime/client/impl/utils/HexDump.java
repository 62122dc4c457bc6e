/*
 * Prints a byte array to standard output as a hex dump: rows of 16 bytes in hex, each row followed
 * by the same bytes as printable characters.
 */
package com.lorroro.lime.client.impl.utils;

public class HexDump {
    static final int width = 16;
    /**
     * Print <code>buf</code> to stdout in hex dump format.
     */
    public static void dump( byte buf[] ) {
        StringBuffer sbuf = new StringBuffer( 32 );
        // On the last row, each missing byte is padded with three spaces so the text column lines
        // up. For example, 20 bytes give two rows, the second with 4 hex pairs and 12 blanks. An
        // empty array prints nothing.
        for ( int index = 0; index < buf.length; index += width )
        {
            sbuf.setLength( 0 );
            for ( int j = 0; j < width; j++ )
            {
                if ( j + index < buf.length )
                {
                    // %02x on a Byte prints its two's-complement bits, so -1 appears as "ff".
                    // Negative bytes fall outside 32..126 and show as '.'.
                    System.out.print( String.format("%02x ", new Byte(buf[ index+j])) );
                    if ( buf[ j+index ] >= 32 && buf[ index+j ] < 127 )
                        sbuf.append( (char) buf[ j+index ] );
                    else
                        sbuf.append( '.' );
                }
                else
                {
                    System.out.print( "   " );
                }
            }
            System.out.println( "  " + sbuf );
        }
    }
}
