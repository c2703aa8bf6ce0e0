/*
 * Unchecked, so init can throw it without declaring it; the message names the provider through its
 * string form.
 */
package com.ixtenix.talkingfriends.exceptions;

/**
 * Thrown by a 13+ provider while the age gate does not allow 13+ ad positions. The caller drops it.
 */
public class AgeGateNotPassedException extends RuntimeException {

    public AgeGateNotPassedException(Object provider) {
        super("Age gate not passed, 13+ ads not allowed for " + provider);
    }
}
