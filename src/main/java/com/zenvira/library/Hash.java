/*
 * Computes a checksum that ignores character order. Starting from a fixed seed, each added string
 * adds the sum of its character codes plus one; for example, add("ab") adds 97 + 98 + 1 = 196.
 */
package com.zenvira.library;

public class Hash {
	
    public static final String TAG = "Hash";
    
    private int mHash;

    public Hash()
    {
        mHash = 0xbeef;
    }

    public Hash(String data)
    {
        mHash = 0xbeef;
        add(data);
    }
    
    /**
     * Hashes the decimal text, so add(12) adds 49 + 50 + 1 = 100.
     */
    public void add(int data) 
    {
        add(String.valueOf(data));
    }
    
    public void add(String data)
    {
        for(int i=0; i<data.length(); ++i) {
            int c = data.charAt(i);
            mHash += Math.abs(c);
        }            
        ++mHash;
    }

    public int get()
    {
        return mHash;
    }
    
}
