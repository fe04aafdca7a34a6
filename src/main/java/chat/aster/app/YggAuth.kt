package chat.aster.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.SecureRandom
import javax.crypto.Cipher

/**
 * Биометрическая разблокировка. DEK (32 байта) на диске хранится только в виде
 * обёртки, ключ которой (KEK) лежит в Android Keystore и отпускается через
 * BiometricPrompt + CryptoObject.
 *
 * Раскладка blob: [1B ver][12B iv][...] (см. YggCrypto.wrapDekHw).
 */
object YggAuth {

    /**
     * This allows either a strong biometric or the device PIN, pattern or password. Both this
     * check and the prompt use the same flags.
     */
    private const val AUTH_FLAGS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Разрешена ли наша политика BIOMETRIC_STRONG | DEVICE_CREDENTIAL. */
    fun biometricAvailable(ctx: Context): Boolean = try {
        BiometricManager.from(ctx.applicationContext).canAuthenticate(AUTH_FLAGS) ==
            BiometricManager.BIOMETRIC_SUCCESS
    } catch (e: Exception) {
        // Any exception from BiometricManager is treated as unavailable.
        false
    }

    /**
     * Восстановить сессию через биометрию при старте. Ничего не делает, если уже
     * разблокировано, нет hw-обёртки, недоступен ключ/биометрия, или юзер выбрал пароль.
     */
    fun boot(activity: FragmentActivity) {
        try {
            val appCtx = activity.applicationContext
            // boot is silent: each early return and every exception leaves the store locked
            // without notifying anyone.
            if (YggStore.isUnlocked()) return
            if (YggStore.readHwBlob(appCtx) == null) return
            if (!biometricAvailable(appCtx)) return
            if (!YggCrypto.ensureKek(appCtx)) return
            // Читаем режим хранилища из WebView асинхронно, потом — запрос биометрии.
            webVaultMode(activity) { mode ->
                try {
                    // Only an exact "pass" suppresses the prompt. A null from a failed read still
                    // shows biometrics.
                    if (mode != "pass") promptUnwrap(activity, null)
                    // mode=="pass" → биометрию не показываем.
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
    }

    /**
     * Читает localStorage["aster"].mode через bridge WebView на UI-потоке.
     * В callback приходит "pass", "dev", "none" или null, если прочитать не удалось.
     */
    private fun webVaultMode(ctx: Context, cb: (String?) -> Unit) {
        try {
            // The mode is read only from a FragmentActivity that is a MainActivity. Anything else
            // reports null.
            val act = ctx as? FragmentActivity ?: run { cb(null); return }
            val ui = Handler(Looper.getMainLooper())
            ui.post {
                try {
                    val bridge = (act as? MainActivity)?.bridgeForAuth() ?: run { cb(null); return@post }
                    val js = "(function(){try{var r=localStorage.getItem(\"aster\");" +
                        "if(!r)return \"none\";var o=JSON.parse(r);" +
                        "return (o&&o.mode===\"pass\")?\"pass\":\"dev\";}catch(e){return \"none\";}})()"
                    bridge.eval(js) { r ->
                        try {
                            // eval() returns JSON-encoded string "\"pass\"" → strip quotes
                            val s = r?.let { if (it.length>=2 && it.startsWith("\"") && it.endsWith("\"")) it.substring(1, it.length-1) else it }
                            cb(s)
                        } catch (e: Exception) { cb(null) }
                    }
                } catch (e: Exception) { cb(null) }
            }
        } catch (e: Exception) { cb(null) }
    }

    /**
     * Биометрический prompt для обёртки DEK. onAuthed получает cipher после
     * успешной аутентификации, onFail вызывается при отказе или ошибке.
     */
    fun promptWrap(activity: FragmentActivity, onAuthed: (Cipher) -> Unit, onFail: (() -> Unit)? = null) {
        try {
            val appCtx = activity.applicationContext
            var primed: Cipher? = null
            try {
                primed = YggCrypto.newWrapCipher()
            } catch (e: KeyPermanentlyInvalidatedException) {
                // ключ инвалидирован OS — дропнуть мёртвый wrap
                dropDeadHwWrap(appCtx)
                // The callback is wrapped so an exception from it cannot reach the outer catch and
                // call onFail a second time.
                try { onFail?.invoke() } catch (e2: Exception) {}
                return
            } catch (e: UserNotAuthenticatedException) {
                // cipher будет создан после аутентификации
            } catch (e: Exception) {
                try { onFail?.invoke() } catch (e2: Exception) {}
                return
            }
            authBoundCipher(activity, appCtx, null, null, null, primed, true, onAuthed, onFail)
        } catch (e: Exception) { try { onFail?.invoke() } catch (e2: Exception) {} }
    }

    /**
     * Разблокировка хранилища через биометрию: разворачивает DEK из hw-blob
     * и передаёт его в YggStore.unlockWithDek.
     */
    fun promptUnwrap(activity: FragmentActivity, onDone: ((Boolean) -> Unit)?) {
        try {
            val appCtx = activity.applicationContext
            val blob = YggStore.readHwBlob(appCtx)
            if (blob == null) { if (onDone != null) onDone.invoke(false); return }
            // 29 bytes is the 1 version byte plus the 12 IV bytes plus at least 16 more. Only
            // version 1 is accepted, and anything shorter or with another version fails without
            // touching the keys.
            if (blob.size < 29 || blob[0].toInt() != 1) { onDone?.invoke(false); return }
            // The IV is bytes 1 through 12, since the end index 13 is exclusive.
            val iv = blob.copyOfRange(1, 13)
            // KeyPermanentlyInvalidatedException — ключ инвалидирован OS → drop hw-blob + onDone(false).
            // UserNotAuthenticatedException — ключ требует аутентификации, cipher создаётся после prompt.
            var primed: Cipher? = null
            try {
                primed = YggCrypto.newUnwrapCipher(iv)
            } catch (e: KeyPermanentlyInvalidatedException) {
                dropDeadHwWrap(appCtx)
                onDone?.invoke(false); return
            } catch (e: UserNotAuthenticatedException) {
            } catch (e: Exception) {
                onDone?.invoke(false); return
            }
            authBoundCipher(activity, appCtx, onDone, blob, iv, primed)
        } catch (e: Exception) { try { onDone?.invoke(false) } catch (e2: Exception) {} }
    }

    /**
     * Если хранилище не разблокировано и hw-обёртки нет — создаёт свежий DEK,
     * оборачивает его через биометрию, сохраняет blob и разблокирует хранилище.
     * Иначе сообщает onDone(isUnlocked()).
     */
    fun ensureHwWrap(activity: FragmentActivity, onDone: ((Boolean) -> Unit)? = null) {
        try {
            val appCtx = activity.applicationContext
            if (!YggStore.isUnlocked() && YggStore.readHwBlob(appCtx) == null) {
                if (biometricAvailable(appCtx) && YggCrypto.ensureKek(appCtx)) {
                    promptWrap(activity, { boundCipher ->
                        try {
                            val dek = ByteArray(YggCrypto.DEK_BYTES).also { SecureRandom().nextBytes(it) }
                            val blob = YggCrypto.wrapDekHw(dek, boundCipher)
                            // The blob is written before the unlock. If the write throws, the
                            // store stays locked and onDone(false) is reported.
                            YggStore.writeHwBlob(appCtx, blob)
                            YggStore.unlockWithDek(dek)
                            // The local DEK array is wiped only after unlockWithDek returns.
                            try { dek.fill(0) } catch (e: Exception) {}
                            try {
                                YggDiag.mark(appCtx, "wrap hw fresh key_hw=" + YggCrypto.kekLevel(appCtx) + " dek=ok")
                            } catch (e2: Exception) {}
                            try { YggNode.startIfReady(appCtx) } catch (e: Exception) {}
                            try { onDone?.invoke(true) } catch (e: Exception) {}
                        } catch (e: Exception) {
                            try { onDone?.invoke(false) } catch (e2: Exception) {}
                        }
                    }, {
                        try { onDone?.invoke(false) } catch (e: Exception) {}
                    })
                    return
                }
                // This is reached when biometrics are unavailable or ensureKek fails.
                onDone?.invoke(false)
                return
            }
            // An existing hw blob is never rewrapped. With a blob present but the store still
            // locked, this reports false.
            onDone?.invoke(YggStore.isUnlocked())
        } catch (e: Exception) {
            try { onDone?.invoke(false) } catch (e2: Exception) {}
        }
    }

    /**
     * Общий prompt для promptUnwrap / promptWrap: при успехе либо разворачивает
     * blob (cipherForWrap=false), либо отдаёт cipher в onWrapAuthed; при отказе — fail.
     */
    private fun authBoundCipher(
        activity: FragmentActivity,
        appCtx: Context,
        onDone: ((Boolean) -> Unit)?,
        blob: ByteArray?,
        iv: ByteArray?,
        primed: Cipher?,
        cipherForWrap: Boolean = false,
        onWrapAuthed: ((Cipher) -> Unit)? = null,
        onWrapFailed: (() -> Unit)? = null,
    ) {
        // Exactly one callback set is used: onWrapFailed in wrap mode, onDone(false) in unwrap
        // mode.
        val fail: () -> Unit = {
            if (cipherForWrap) {
                try { onWrapFailed?.invoke() } catch (e: Exception) {}
            } else {
                try { onDone?.invoke(false) } catch (e: Exception) {}
            }
        }
        // DEVICE_CREDENTIAL is allowed, so no negative button text is set; BiometricPrompt rejects
        // that combination.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Aster")
            .setSubtitle("Разблокировать локальные данные")
            .setAllowedAuthenticators(AUTH_FLAGS)
            .build()
        val bp = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        // Без CryptoObject берём заранее созданный cipher, иначе создаём его после аутентификации
                        val cipherOut = result.cryptoObject?.cipher
                            ?: primed
                            ?: primeAfterAuth(cipherForWrap, iv)
                        if (!cipherForWrap) {
                            // Without a blob there is nothing to unwrap, so it reports false.
                            if (blob != null) finishUnwrap(appCtx, blob, cipherOut, onDone)
                            else onDone?.invoke(false)
                            return
                        }
                        // Exceptions from onWrapAuthed are swallowed here, so fail() never runs
                        // after the wrap callback has been called.
                        try { onWrapAuthed?.invoke(cipherOut) } catch (e: Exception) {}
                    } catch (e: KeyPermanentlyInvalidatedException) {
                        dropDeadHwWrap(appCtx)
                        fail()
                    } catch (e: Exception) {
                        fail()
                    }
                }
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    fail()
                }
                // A rejected attempt keeps the prompt open. Only onAuthenticationError, which
                // includes cancellation, ends the flow through fail().
                override fun onAuthenticationFailed() { /* prompt позволяет повторить попытку */ }
            })
        try {
            // The CryptoObject is attached only when a cipher exists already. Otherwise the prompt
            // authenticates without one, and the cipher is built in onAuthenticationSucceeded.
            if (primed != null) bp.authenticate(info, BiometricPrompt.CryptoObject(primed))
            else bp.authenticate(info)
        } catch (e: Exception) {
            fail()
        }
    }

    /** Создаёт cipher после аутентификации, если CryptoObject не был передан. */
    private fun primeAfterAuth(forWrap: Boolean, iv: ByteArray?): Cipher =
        if (forWrap) YggCrypto.newWrapCipher()
        else YggCrypto.newUnwrapCipher(
            iv ?: throw IllegalStateException("no iv")
        )

    /** Удаляет hw-обёртку и KEK, ставшие непригодными. */
    private fun dropDeadHwWrap(appCtx: Context) {
        // A failure to clear the stored wrap does not stop the KEK and its level from being
        // deleted.
        try { YggStore.clearHwWrap(appCtx) } catch (e: Exception) {}
        YggCrypto.deleteKek()
        YggCrypto.clearLevel(appCtx)
    }

    /** Разворачивает DEK из blob и разблокирует им YggStore; итог — в onDone. */
    private fun finishUnwrap(appCtx: Context, blob: ByteArray, cipher: Cipher, onDone: ((Boolean) -> Unit)?) {
        try {
            val dek = YggCrypto.unwrapDekHw(blob, cipher)
            YggStore.unlockWithDek(dek)
            try { dek.fill(0) } catch (e: Exception) {}
            try { YggDiag.mark(appCtx, "unlock hw key_hw=" + YggCrypto.kekLevel(appCtx) + " dek=ok selftest=" + YggCrypto.selfTest()) } catch (e: Exception) {}
            try { YggNode.startIfReady(appCtx) } catch (e: Exception) {}
            try { onDone?.invoke(true) } catch (e: Exception) {}
            // Any exception from unwrapping or unlocking falls through to onDone(false) below.
            return
        } catch (e: Exception) {
        }
        try { onDone?.invoke(false) } catch (e: Exception) {}
    }
}
