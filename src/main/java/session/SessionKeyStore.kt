/*
 * Keeps a map from session name to session key in a SessionStore taken from SdkState, or a new one
 * when SdkState has none. The store is written back to SdkState after each change. storeSessionKey
 * generates the shared key when none exists, then records it under the session name.
 */
package session

import app.config.SdkState
import app.sdk.recorder.lib.util.IdGenerator
import app.sdk.recorder.lib.util.store.SessionStore

internal class SessionKeyStore {

    private val store = SdkState.SessionProvider.store()
        ?: SessionStore(null)

    fun generateSessionKey() {
        SdkState.SessionProvider.setSessionKey(IdGenerator.newId())
    }

    fun storeSessionKey(sessionName: String) {
        if (SdkState.SessionProvider.sessionKey() == null) {
            generateSessionKey()
        }
        SdkState.SessionProvider.sessionKey()?.let {
            store.put(sessionName, it)
            saveStore()
        }
    }

    fun getSessionValue(sessionName: String) = store.get(sessionName)

    fun removeSessionKey(sessionName: String) {
        store.remove(sessionName)
        saveStore()
    }


    private fun saveStore() {
        SdkState.SessionProvider.setStore(store)
    }

    fun storeVid(vid: String, sessionName: String) {
        store.putVid(vid, sessionName)
        saveStore()
    }

}
