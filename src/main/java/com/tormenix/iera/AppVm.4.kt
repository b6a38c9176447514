package com.tormenix.iera

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** App state + orchestration. */
class AppVm(app: Application) : AndroidViewModel(app) {
    private lateinit var prefs: Prefs
    private lateinit var convs: SnapshotStateList<Conv>
    private lateinit var chats: SnapshotStateMap<String, List<Msg>>
    private lateinit var rt: Realtime

    // ---- Telegram Login ----
    var tgStep by mutableStateOf(0)      // 2 ask name after verification
    var tgNonce by mutableStateOf("")
    var tgUrl by mutableStateOf("")
    var tgPhone by mutableStateOf("")
    private var tgSignup: String? = null
    var tgVia by mutableStateOf("")

    var waEnabled by mutableStateOf(false)

    fun loadWaConfig() {
        viewModelScope.launch {
            // Any failure, including a missing "enabled" field, leaves waEnabled false.
            try { waEnabled = Api.waConfig().optBoolean("enabled", false) }
            catch (e: Exception) { waEnabled = false }
        }
    }

    fun waStart(cc: String, local: String) {
        val full = fullPhone(cc, local) ?: run { error = Str.t("enter_your_phone_number"); return }
        // Only the digits of the country code are saved.
        prefs.cc = cc.filter { it.isDigit() }
        loading = true; error = null
        viewModelScope.launch { waStartRequest(full) }
    }

    fun tgStart(cc: String, local: String) {
        val full = fullPhone(cc, local) ?: run { error = Str.t("enter_your_phone_number"); return }
        prefs.cc = cc.filter { it.isDigit() }
        loading = true; error = null
        viewModelScope.launch { tgStartRequest(full) }
    }
    fun tgVerify(code: String) {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = Api.tgVerify(tgNonce, code)
                // A profile is still needed, so the signup token is kept for tgComplete and step 2
                // asks for a name. An "expired" or "too_many" error sends the flow back to step 0.
                if (r.optBoolean("needs_profile")) { tgSignup = r.getString("signup_token"); tgStep = 2 }
                else finishLogin(r)
            } catch (e: ApiError) { error = e.message; if (e.code == "too_many" || e.code == "expired") { tgStep = 0 } }
            finally { loading = false }
        }
    }
    fun tgComplete(name: String, ref: String = "") {
        loading = true; error = null
        viewModelScope.launch {
            // The name is trimmed. tgSignup may be null if tgVerify never reached step 2.
            try { finishLogin(Api.tgComplete(tgNonce, tgSignup, name.trim(), ref)) }
            catch (e: ApiError) { error = e.message } finally { loading = false }
        }
    }
    private fun finishLogin(r: JSONObject) {
        // The token is set on Api and also saved in prefs.
        Api.token = r.getString("token"); prefs.token = Api.token
        // The parsed user is stored as JSON alongside the token.
        me = parseUser(r.getJSONObject("user")); prefs.userJson = userJson(me!!)
        tgStep = 0
        startSession()
    }

    /** Matched a device contact book → friends already on iera. */
    fun contactsMatch(hashes: List<String>) {
        viewModelScope.launch {
            try {
                // Your own account is left out of the matches.
                searchResults = Api.contactsMatch(hashes).filter { it.id != me?.id }
                if (searchResults.isEmpty()) error = Str.t("none_of_your_contacts_are_on_iera_yet")
            } catch (e: ApiError) { error = e.message }
        }
    }

    fun logout() {
        // Stopping rt comes first, then the token is cleared from both Api and prefs.
        rt.stop(); tgStep = 0; prefs.token = null; prefs.userJson = null; Api.token = null
        me = null; convs.clear(); chats.clear(); openConvId = null; openPeer = null
        showSettings = false; tab = 0
    }
}
