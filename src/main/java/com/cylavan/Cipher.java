package com.cylavan;

/**
 * Block cipher that encrypts and decrypts byte buffers.
 */
interface Cipher {
  int encrypt(byte[] result, int len, int off);
  int decrypt(byte[] val, int off);
  /**
   * Block size used by encrypt and decrypt implementations.
   */
  int getBlockLength();
}
