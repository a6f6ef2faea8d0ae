package com.siemens.mp.io;

/**
 * The phone's storage: the files in the working directory. Its size in bytes
 * is the system property storage.size, Integer.MAX_VALUE when that is not set.
 */
public final class File {
    private File() {
    }

    /**
     * 1 when the file is in storage, else 0.
     */
    public static int exists(String fileName) {
	// Only a regular file counts, so a directory of that name gives 0.
	return new java.io.File(fileName).isFile() ? 1 : 0;
    }

    /**
     * The bytes left in storage.
     */
    public static int spaceAvailable() {
	long used = 0;
	// Only files directly in the working directory are summed; subdirectories are not.
	java.io.File[] files = new java.io.File(".").listFiles();
	for(int i=0;i<files.length;i++)
	    if(files[i].isFile())
		used += files[i].length();
	// If more is used than storage.size allows, this gives 0, never a negative count.
	return (int)Math.max(0, Integer.getInteger("storage.size", Integer.MAX_VALUE) - used);
    }
}
