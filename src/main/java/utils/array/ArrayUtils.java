/*
 * Tells whether an array is null or has no elements.
 */
package utils.array;

public class ArrayUtils {
	
	public static <V> boolean isEmpty(V[] arr) {
		return arr == null || arr.length == 0;
	}
	
}
