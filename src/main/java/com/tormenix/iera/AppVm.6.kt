package com.tormenix.iera

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppVm(application: Application) : AndroidViewModel(application) {
    // Ids of the conversations the user has locked.
    private val lockedChats = mutableStateListOf<String>()
    fun toggleLockChat(convId: String) {
        // Lock or unlock is decided from the local list at tap time; the list changes only after
        // Api.lockChat returns, so on failure it stays as it was.
        val lock = !lockedChats.contains(convId)
        viewModelScope.launch {
            runCatching {
                Api.lockChat(convId, lock)
                if (lock) lockedChats.add(convId) else lockedChats.remove(convId)
            }
        }
    }

    fun blockUser(userId: String, name: String) {
        viewModelScope.launch {
            try {
                Api.blockUser(userId)
                // A failed refresh of the blocked list does not undo the block or hide the
                // confirmation below.
                runCatching { setBlockedUsers(Api.blocks()) }
                // Success confirmations also go through setError.
                setError(Str.t("blocked_n", "n" to name))
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun unblockUser(userId: String) {
        viewModelScope.launch {
            try {
                Api.unblockUser(userId)
                runCatching { setBlockedUsers(Api.blocks()) }
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun loadPrivacy() {
        viewModelScope.launch {
            // Each load is wrapped on its own, so a privacy failure still lets the blocked list
            // load.
            runCatching { setPrivacy(Api.privacy()) }
            runCatching { setBlockedUsers(Api.blocks()) }
        }
    }

    fun loadStarred() {
        viewModelScope.launch {
            try {
                val s = Api.starred()
                setStarredList(s)
                // The starred id set is replaced outright from the fetched list, not merged.
                starredIds = s.map { it.msg.id }.toSet()
            } catch (e: ApiError) { setError(e.message) }
        }
    }
    fun toggleStar(m: Msg) {
        val star = !starredIds.contains(m.id)
        viewModelScope.launch {
            try {
                Api.starMessage(m.id, star)
                if (star) starredIds = starredIds + m.id else starredIds = starredIds - m.id
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun loadSessions() {
        // Sessions are null while the fetch runs and stay null if it fails.
        setSessions(null)
        viewModelScope.launch {
            try {
                val (ss, curKnown) = Api.sessions()
                setSessions(ss); setSessionsCurrentKnown(curKnown)
            } catch (e: ApiError) { setError(e.message) }
        }
    }
    fun revokeSession(s: SessionInfo) {
        viewModelScope.launch {
            try { Api.revokeSession(s.id); loadSessions() } catch (e: ApiError) { setError(e.message) }
        }
    }
    fun revokeOthers() {
        viewModelScope.launch {
            try {
                val n = Api.revokeOtherSessions()
                // Zero revoked sessions gets its own message instead of "0 devices".
                setError(if (n > 0) Str.t("logged_out_n_devices", "n" to n.toString())
                    else Str.t("no_other_devices"))
                loadSessions()
            } catch (e: ApiError) {
                setError(
                    if (e.code == "old_login") Str.t("log_out_and_log_in_again_once_to_manage_devi") else e.message)
            }
        }
    }

    fun setLang(l: String) {
        viewModelScope.launch {
            try { setMe(Api.setLang(l)); setError(Str.t("language_saved")) } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun loadPacks() {
        viewModelScope.launch { try { setPacks(Api.stickerPacks()) } catch (e: ApiError) { setError(e.message) } }
    }
    fun addPack(p: StickerPack) {
        // Packs already added are skipped with no server call.
        if (p.added) return
        viewModelScope.launch {
            try {
                Api.addStickerPack(p.id)
                setPacks(packs.map { if (it.id == p.id) it.copy(added = true) else it })
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun phoneStart(full: String) {
        viewModelScope.launch {
            try { val r = Api.waPhoneChange(full); phoneChg = PhoneChg(full, r.changeId, r.message) }
            catch (e: ApiError) { setError(e.message) }
        }
    }
    fun phoneVerify(code: String) {
        // Verify does nothing unless phoneStart has succeeded first.
        val pc = phoneChg ?: return
        viewModelScope.launch {
            // phoneChg is cleared only on success, so a wrong code can be retried against the same
            // change id.
            try { val me = Api.waPhoneVerify(pc.changeId, code); setMe(me); phoneChg = null; setError(null) }
            catch (e: ApiError) { setError(e.message) }
        }
    }

    fun savePrivacy(p: Api.Privacy) {
        // Privacy is set locally before the save call.
        setPrivacy(p)
        viewModelScope.launch { runCatching { Api.savePrivacy(p) } }
    }
}
