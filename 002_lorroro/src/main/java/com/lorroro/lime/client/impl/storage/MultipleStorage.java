package com.lorroro.lime.client.impl.storage;

import java.io.File;
import java.util.Date;

/**
 * Spreads the same data over several HddStorage files. write goes to all of them, read returns the
 * copy from the most recently modified file that could be read, and clear clears them all. Only
 * instances of exactly HddStorage are accepted, because read needs their plain file names for the
 * timestamps.
 */
public class MultipleStorage implements AbstractStorage{
	/** The list of file storages used for this application */
	private AbstractStorage sts[];
	
	/**
	 * Holds the HddStorage class, loaded by classForName on first use.
	 */
	static Class hddStorageClass;
	
	public MultipleStorage(AbstractStorage sts[]) {
		super();
		
		//make sure that all AbstractStorages are of class HddStorage
		//as we don't support any other storage but the HDD atm
		for(int i = 0; i < sts.length; i++) {
			// Compares exact classes, so a subclass of HddStorage is rejected too.
			if(sts[i].getClass() != (hddStorageClass != null ? hddStorageClass : (hddStorageClass = classForName("com.lorroro.lime.client.impl.storage.HddStorage")))) {
				throw new IllegalArgumentException();
			}
		}
		
		this.sts = sts;
	}

	public boolean write(byte[] data) {
		boolean oneok = false;
		for(int i = 0; i < sts.length; i++){
			AbstractStorage st = sts[i];
			try{
				if(st.write(data)){
					oneok = true;
				}
			}catch(Exception ignore){}
		}
		// True if at least one storage took the data; an empty array gives false.
		return oneok;
	}

	/**
	 * Reads the data from the most recently modified file that could be read.
	 */
	public byte[] read() {
		boolean found = false;
		Date lastTime = new Date(0);
		byte [] str = null;
		for(int i = 0; i < sts.length; i++){
			AbstractStorage st = sts[i];
			if(st.getClass() != (hddStorageClass != null ? hddStorageClass : (hddStorageClass = classForName("com.lorroro.lime.client.impl.storage.HddStorage")))) {
				throw new IllegalStateException("STORAGE OTHER THAN HDD INSIDE MULTIPLE STORAGE!");
			}
			HddStorage htt = (HddStorage) st;
			String filename = htt.getFileName();
			try{
				File f = new File(filename);
				// File.lastModified gives 0 for a missing file, and found still lets the first
				// readable storage be taken at that time. With times 100 and 200 and both files
				// readable, the second wins; if reading the second fails, the first's data is
				// kept.
				long timestamp = f.lastModified();
				Date newTime = new Date(timestamp);
				if(!found || (newTime.after(lastTime))){
					byte[] data = st.read();
					if(data != null){
						str = data;
						found = true;
						lastTime = newTime;
					}
				}
			}catch(Exception ignore){}
		}
		return str;
	}
	
	public boolean clear(){
		boolean res = true;
		for(int i = 0; i < sts.length; i++){
			AbstractStorage st = sts[i];
			// The &= form calls clear on every storage even after a failure; an empty array gives
			// true.
			res &= st.clear();
		}
		return res;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is raised as an Error, not as a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
