package com.syvalio.roomunitapplication.e2e;

/**
 * Null arrays count as empty: reverse does nothing, and lookups return -1 or false.
 */
public class ByteArrayUtils {

	/**
	 * Reverse a byte array without using a temporary array. Operation is 
	 * done "in place".
	 * 
	 * @param arr the array to be reversed.
	 * 
	 */
	public static void reverse(byte[] arr) {
		if (arr != null) {
			reverseRange(arr, 0, arr.length);
		}
	}

	/**
	 * Reverse a section of a byte array without using a temporary 
	 * array. Operation is done "in place".
	 * 
	 * @param arr  the array to be reversed.
	 * @param from the start index of the section to be reversed (inclusive).
	 * @param to   the end index of the section to be reversed (exclusive).
	 */
	private static void reverseRange(byte[] arr, int from, int to) {
		if (arr != null) {
			// Just in case...
			if (from < 0) {
				from = 0;
			}
			// A "to" past the end is clamped; with length 5 and to 10, last is 4.
			int last = Math.min(arr.length, to) - 1;	// inclusive
			// Loop for only half of the array, the indices of the last half will be calculated.
			while (last > from) {
				// For {1,2,3,4} this swaps 0 with 3, then 1 with 2. In odd lengths the middle
				// element stays in place.
				byte temp = arr[last];
				arr[last] = arr[from];
				arr[from] = temp;
				last--;		// decrement to the previous index
				from++;		// increment to the next index.
			}
		}
	}

	/**
	 * Checks if a byte array contains a specified byte value.
	 * 
	 * @param arr   the byte array to be checked.
	 * @param value the byte value to check for.
	 * @return <code>true</code> if the value is found, <code>false</code> otherwise.
	 */
	public static boolean containsByte(byte[] arr, byte value) {
		return indexOfByte(arr, value) != -1;
	}

	/**
	 * Checks if a short array contains a specified short value.
	 * 
	 * @param arr   the short array to be checked.
	 * @param value the short value to check for.
	 * @return <code>true</code> if the value is found, <code>false</code> otherwise.
	 */
	public static boolean containsShort(short[] arr, short value) {
		return indexOfShort(arr, value) != -1;
	}

	/**
	 * Checks for the index of a specified byte value in a byte array.
	 * 
	 * @param arr     the byte array to be checked.
	 * @param value   the byte value to check for.
	 * @return the index of the first occurrence of the specified value in
	 * 			the array, -1 if not found.
	 */
	public static int indexOfByte(byte[] arr, byte value) {
		if (arr != null) {
			// Returns the first match. An empty array gives -1.
			for (int i = 0; i < arr.length; i++) {
				if (value == arr[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Checks for the index of a specified short value in a short array.
	 * 
	 * @param arr     the short array to be checked.
	 * @param value   the short value to check for.
	 * @return the index of the first occurrence of the specified value in
	 * 			the array, -1 if not found.
	 */
	public static int indexOfShort(short[] arr, short value) {
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				if (value == arr[i]) {
					return i;
				}
			}
		}
		return -1;
	}
}
