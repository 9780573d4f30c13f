package com.cylavan;

/**
 * Reads and writes Java primitive types to a byte array in little-endian order.
 */
final class ByteOrder
{
  private ByteOrder() { }

  /**
   * Reads an integer from the byte array in little-endian order.
   */
  public static final int readInt(final byte[] bytes)
  {
    return ((bytes[0]&0xff)<<0)  + ((bytes[1]&0xff)<<8)
         + ((bytes[2]&0xff)<<16) + ((bytes[3]&0xff)<<24);
  }

  /**
   * Writes an integer to the byte array in little-endian order.
   */
  public static final void writeInt(final byte[] bytes, int value)
  {
    bytes[0] = (byte)((value >>> 0) & 0xff);
    bytes[1] = (byte)((value >>> 8) & 0xff);
    bytes[2] = (byte)((value >>> 16) & 0xff);
    bytes[3] = (byte)((value >>> 24) & 0xff);
  }

  /**
   * Reads an double from the byte array in little-endian order.
   */
  public static final double readDouble(final byte[] bytes)
  {
    return Double.longBitsToDouble(readLong(bytes));
  }

  /**
   * Writes an double to the byte array in little-endian order.
   */
  public static final void writeDouble(final byte[] bytes, final double value)
  {
    writeLong(bytes, Double.doubleToLongBits(value));
  }

  /**
   * Reads an long from the byte array in little-endian order.
   */
  public static final long readLong(final byte[] bytes)
  {
    return ((long)(bytes[0]&0xff)<<0)  + ((long)(bytes[1]&0xff)<<8)
         + ((long)(bytes[2]&0xff)<<16) + ((long)(bytes[3]&0xff)<<24)
         + ((long)(bytes[4]&0xff)<<32) + ((long)(bytes[5]&0xff)<<40)
         + ((long)(bytes[6]&0xff)<<48) + ((long)(bytes[7]&0xff)<<56);
  }

  /**
   * Writes an long to the byte array in little-endian order.
   */
  public static final void writeLong(final byte[] bytes, long value)
  {
    bytes[0] = (byte)((value >>> 0) & 0xff);
    bytes[1] = (byte)((value >>> 8) & 0xff);
    bytes[2] = (byte)((value >>> 16) & 0xff);
    bytes[3] = (byte)((value >>> 24) & 0xff);
    bytes[4] = (byte)((value >>> 32) & 0xff);
    bytes[5] = (byte)((value >>> 40) & 0xff);
    bytes[6] = (byte)((value >>> 48) & 0xff);
    bytes[7] = (byte)((value >>> 56) & 0xff);
  }

  /**
   * Writes a short to the byte array in little-endian order.
   */
  public static final void writeShort(final byte[] bytes, short value)
  {
    bytes[0] = (byte)((value >>> 0) & 0xff);
    bytes[1] = (byte)((value >>> 8) & 0xff);
  }

  /**
   * Reads a short from the byte array in little-endian order.
   */
  public static final short readShort(final byte[] bytes)
  {
    return (short)(((bytes[0]&0xff)<<0)  + ((bytes[1]&0xff)<<8));
  }

  public static final byte[] intArrayToByteArray(final int[] val)
  {
    final int length = val == null ? 0 : val.length;
    final byte[] array = new byte[length * 4];
    final byte[] temp = new byte[4];
    for (int i = 0; i < length; i++)
    {
      writeInt(temp, val[i]);

      for (int j = 0; j < 4; j++)
        array[i * 4 + j] = temp[j];
    }
    return array;
  }

  public static final int[] byteArrayToIntArray(final byte[] array)
  {
    final int arrayLength = array == null ? 0 : array.length;
    final int length = arrayLength / 4;
    final int[] val = new int[length];
    final byte[] temp = new byte[4];
    for (int i = 0; i < length; i++)
    {
      for (int j = 0; j < 4; j++)
        temp[j] = array[i * 4 + j];

      val[i] = readInt(temp);
    }
    return val;
  }
}
