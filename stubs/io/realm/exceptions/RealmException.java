/*
 * Stand-in for Realm 0.8x's io.realm.exceptions.RealmException, written for this project from the
 * app's calls (not Realm's code).
 */
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String pMessage) {
        super(pMessage);
    }
}
