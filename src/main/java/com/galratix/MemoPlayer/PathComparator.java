/*
 * Orders path strings for a listing with a fixed order of rules. The sentinel "First" comes first
 * and empty strings last. Names ending in '/' come before those that don't, and the rest use
 * String.compareTo.
 */
package com.galratix.MemoPlayer;

import java.util.Comparator;

public class PathComparator implements Comparator {
	public PathComparator(){}

	// "First" goes to the top, empty entries to the bottom, directories before files
    public int comparePaths(String s1, String s2){
		if(s1.equals("First")){
			return -1;
		}
		if(s2.equals("First")){
			return 1;
		}
        if( s1.length()==0 ) {
            return 1;
        }
        if(s2.length()==0) {
            return -1;
        }
        // For example, "b/" against "a.mp3" returns -1 because only the first ends in '/'. "a/"
        // against "b/" falls through to compareTo.
        if(s1.charAt(s1.length()-1)=='/' && s2.charAt(s2.length()-1)!='/' ) {
            return -1;
        }else if(s1.charAt(s1.length()-1)!='/' && s2.charAt(s2.length()-1)=='/' ) {
            return 1;
        }else{
            return s1.compareTo(s2);
        }
    }

	@Override
	public int compare(Object obj1, Object obj2) {
		// The raw Comparator casts, so a non-String element throws ClassCastException.
		String s1 = (String)obj1;
		String s2 = (String)obj2;
        return comparePaths(s1,s2);
	}
}
