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

    fun storeSessionKey(sessionKey: String) {
        if (SdkState.SessionProvider.sessionKey() == null) {
            generateSessionKey()
        }
        SdkState.SessionProvider.sessionKey()?.let {
            store.put(sessionKey, it)
            saveStore()
        }
    }

    fun getSessionValue(sessionKey: String) = store.get(sessionKey)

    fun removeSessionKey(sessionKey: String) {
        store.remove(sessionKey)
        saveStore()
    }


    private fun saveStore() {
        SdkState.SessionProvider.setStore(store)
    }

    fun storeVid(vid: String, sessionKey: String) {
        store.putVid(vid, sessionKey)
        saveStore()
    }

}
