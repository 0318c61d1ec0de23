/*
 * Orders strings by their trimmed integer values, so "10" sorts after "9", and non-numeric strings
 * throw NumberFormatException.
 */
package acti.com.util;

import java.util.Comparator;

public class MapKeyComparator implements Comparator<String>{

	public int compare(String str1, String str2) {

        int num1 = Integer.parseInt(str1.trim());
        int num2 = Integer.parseInt(str2.trim());

        if(num1 < num2) {
        	return -1;
        }
        else if(num1 > num2) {
        	return 1;
        }
        else {
        	return 0;
        }
    }
}
