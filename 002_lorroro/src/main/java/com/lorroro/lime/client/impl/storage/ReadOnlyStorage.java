/*
 * Loads a whole InputStream into memory at construction and then serves those bytes as a read-only
 * AbstractStorage; write and clear always throw UnsupportedOperationException.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Name: ReadOnlyStorage<br>
 * Description: Allows for the reading of an InputStream into memory. This data can then accessed as an AbstractStorage.
 * The standard write and clear methods will throw an UnsupportedOperationException as you would expect.
 */
public class ReadOnlyStorage implements AbstractStorage{
	
	byte[] data;
	
	public ReadOnlyStorage(InputStream in) throws IOException{
	
		byte[] buff = new byte[4096];
		int size = 0;
		int left;
		
		// each read appends after the bytes already read; the buffer grows when nearly full
		for(int nrRead = 0;-1!=nrRead;nrRead=in.read(buff,size,left)){
			size+=nrRead;

			left = buff.length-size;

			// When 100 or fewer bytes of room remain, the buffer grows by 4096: reading 4000 bytes
			// leaves 96 and gives an 8096-byte buffer. left keeps its old value, so the next read
			// asks for at most those 96 bytes.
			if(left<=100){

				byte[] newBuff = new byte[4096+size];
				System.arraycopy(buff,0,newBuff,0,size);
				buff = newBuff;
			}
		}

		// The stream is closed here once its end is reached.
		in.close();

		// Trims the buffer to the bytes actually read; an empty stream gives an empty array, not
		// null.
		data = new byte[size];
		System.arraycopy(buff,0,data,0,size);
	}
	

    /**
     * Reads binary data from storage.
     */
	public byte[] read() throws ReadException{
	
		// Returns a copy, so a caller who changes the result cannot alter the stored data.
		byte[] res = new byte[data.length];
		System.arraycopy(data,0,res,0,data.length);
		return res;
	}
	
    /**
		 * Writes data to storage.
		 * This method will throw an Unsupported Operation Exception
		 */
	public boolean write(byte[] data){
		throw new UnsupportedOperationException("Can not write to a ReadOnlyStorage.");
	}
	
    /**
		 * Clears the storage.
		 * This method will throw an Unsupported Operation Exception
		 */
	public boolean clear(){
		throw new UnsupportedOperationException("Can not clear a ReadOnlyStorage.");
	}
}
