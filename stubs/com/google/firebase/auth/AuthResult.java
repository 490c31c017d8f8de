// Stand-in for Firebase Auth's AuthResult (not served by any registry; the service can't be had here).
package com.google.firebase.auth;

public class AuthResult {
}
