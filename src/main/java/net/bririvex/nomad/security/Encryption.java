/*
 * Declares the operations that turn a string into a ciphertext string and back, keyed by an
 * element identifier and a caller-supplied IV.
 */
package net.bririvex.nomad.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

interface Encryption {

    String encrypt(String elementId, String value, String iv) throws GeneralSecurityException, IOException;

    String decrypt(String elementId, String encryptedString, String iv) throws GeneralSecurityException, IOException;
}
