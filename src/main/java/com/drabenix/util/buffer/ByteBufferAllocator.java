package com.drabenix.util.buffer;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteBufferReference;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A thread-safe pool of byte buffers. An acquired buffer's array goes back to the pool once the
 * buffer and every sub-sequence taken from it have been released, so a sub-sequence stays valid
 * after its buffer is released.
 */
public class ByteBufferAllocator {

	private static final int MAX_FREE_PER_SIZE = 64;

	private final Map<Integer, ArrayDeque<byte[]>> m_free = new HashMap<>();

	/**
	 * @param size the number of bytes
	 * @return a buffer of that length, starting at offset 0 of an array of its own
	 */
	public ByteBufferReference acquire(int size) {
		byte[] array;
		synchronized (m_free) {
			ArrayDeque<byte[]> free = m_free.get(size);
			array = free == null ? null : free.poll();
		}
		return new Block(array != null ? array : new byte[size]);
	}

	/**
	 * The same as {@code reference.release()}.
	 *
	 * @param reference a buffer from {@link #acquire(int)}
	 */
	public void release(ByteBufferReference reference) {
		reference.release();
	}

	private void recycle(byte[] array) {
		synchronized (m_free) {
			ArrayDeque<byte[]> free = m_free.computeIfAbsent(array.length, size -> new ArrayDeque<>());
			if (free.size() < MAX_FREE_PER_SIZE) {
				free.push(array);
			}
		}
	}

	/**
	 * A pooled buffer; it counts itself and its unreleased sub-sequences as holders of the array.
	 */
	private final class Block implements ByteBufferReference {

		private final byte[] m_array;
		private int m_length;
		private int m_holders = 1;
		private boolean m_released;

		Block(byte[] array) {
			m_array = array;
			m_length = array.length;
		}

		public byte[] getArray() {
			return m_array;
		}

		public int getOffset() {
			return 0;
		}

		public int getLength() {
			return m_length;
		}

		public void setLength(int length) {
			m_length = Objects.checkIndex(length, m_array.length + 1);
		}

		public synchronized ByteArrayReference getSubSequence(int start, int end) {
			if (m_released) {
				throw new IllegalStateException("released");
			}
			Objects.checkFromToIndex(start, end, m_length);
			m_holders++;
			return new Part(start, end - start);
		}

		public synchronized void release() {
			if (!m_released) {
				m_released = true;
				drop();
			}
		}

		private synchronized void drop() {
			if (--m_holders == 0) {
				recycle(m_array);
			}
		}

		/**
		 * A sub-sequence that holds the block's array until it is released.
		 */
		private final class Part implements ByteArrayReference {

			private final int m_offset;
			private final int m_partLength;
			private boolean m_partReleased;

			Part(int offset, int length) {
				m_offset = offset;
				m_partLength = length;
			}

			public byte[] getArray() {
				return m_array;
			}

			public int getOffset() {
				return m_offset;
			}

			public int getLength() {
				return m_partLength;
			}

			public void release() {
				synchronized (Block.this) {
					if (!m_partReleased) {
						m_partReleased = true;
						drop();
					}
				}
			}
		}
	}
}
