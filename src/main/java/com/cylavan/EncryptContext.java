/*
 * Declares, on top of Cipher, the steps of a key exchange: starting it with an algorithm and bit
 * length, trading public and session keys as byte arrays, checking hashes, then ending it.
 */
package com.cylavan;

interface EncryptContext extends Cipher
{
   public void beginKeyExchange(Server.EncryptionAlgorithm alg, int n_bit_length);
   
   public byte[] exportPublicKeyToCAPI();

   public void importCAPIPublicKey(byte[] data);

   public void generateSessionKey();

   public byte[] exportSessionKeyToCAPI();

   public void importCAPISessionKey(byte[] sessionKey);

   public boolean validServerHash(byte[] cypher);

   public byte[] getClientHash();

   public void endKeyExchange();
   
   public void dispose();
}
