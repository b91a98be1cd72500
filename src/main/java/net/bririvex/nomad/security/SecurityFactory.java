/*
 * Returns a new Keystore-backed symmetric security manager on every call.
 */
package net.bririvex.nomad.security;

public class SecurityFactory {

    public static SecurityManager newSecurityManagerInstance() {
        return new SecurityManagerSymmetric();
    }
}
