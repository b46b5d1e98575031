package com.drabenix.util;

/**
 * Text held in a range of a char array. Implementations compare by content: {@code equals} is true
 * for any other reference, or {@link String}, with the same characters, and {@code hashCode} depends
 * on the characters alone, so it is the same from run to run.
 */
public interface CharArrayReference extends CharSequence {

	/**
	 * The empty reference.
	 */
	CharArrayReference NULL_REFERENCE = new CharString("");

	/**
	 * @return the array that holds the characters; they start at {@link #getOffset()}
	 */
	char[] getArray();

	/**
	 * @return the index of the first character in {@link #getArray()}
	 */
	int getOffset();

	/**
	 * @return the number of characters, as {@link #length()}
	 */
	int getLength();

	/**
	 * Returns the characters from {@code start} to {@code end} (exclusive) sharing this array.
	 *
	 * @param start the first index
	 * @param end the index past the last
	 * @return a reference over the same array
	 */
	CharArrayReference getSubSequence(int start, int end);

	/**
	 * @param c the character to look for
	 * @return its first index, or -1
	 */
	int indexOf(char c);

	/**
	 * @param c the character to look for
	 * @param from the index to start at
	 * @return its first index at or after {@code from}, or -1
	 */
	int indexOf(char c, int from);

	/**
	 * Copies the characters.
	 *
	 * @param detach true for a copy with an array of its own, false for one that may share this array
	 * @return the copy
	 */
	CharArrayReference copy(boolean detach);

	/**
	 * Gives the characters back to whoever lent them; calling it again is harmless.
	 */
	void release();
}
