/*
 * Public entry point for protecting per-element string values: encrypt and decrypt with a
 * caller-supplied IV, and clear to delete the key stored for an element.
 */
package net.bririvex.nomad.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface SecurityManager {

    void clear(String elementId) throws GeneralSecurityException, IOException;

    String getEncryptedValue(String elementId, String value, String iv) throws GeneralSecurityException, IOException;

    String getDecryptedValue(String elementId, String encryptedString, String iv) throws GeneralSecurityException, IOException;
}
