/*
 * Keeps one process-wide client. The first init call builds it, and later init calls leave it
 * unchanged whatever token they carry, while getClient hands it out or throws if it was never
 * built.
 */
package com.norlarix.myapps.droidwallet.DropBox;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), accessToken);
        }
    }
    public static void init(DbxCredential credential) {
        // Rebuilds the credential with the same access token, refresh token and app key, but with
        // an expiry value of -1.
        DbxCredential newCred =  new DbxCredential(credential.getAccessToken(), Long.valueOf(-1), credential.getRefreshToken(), credential.getAppKey());
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), newCred);
        }
    }
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
