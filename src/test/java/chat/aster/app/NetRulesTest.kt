/*
 * Tests three things: NetEngine's start from stored state, two timing rules of NetConfigStore, and
 * the Noise NK handshake. The first test saves a config, a secret and a DNS list, clears the
 * engine's configured flag and waits for ensureInit after MainActivity starts. It then reads the
 * engine back through netStatus, including a one-time DNS wipe. WipeLatch and LkgSaver are checked
 * step by step with fixed times. The handshake test rebuilds the responder from Blake2s, HMAC,
 * HKDF and NoiseCipher and checks NoiseNK's messages and split keys against it.
 */
package chat.aster.app

import com.google.crypto.tink.subtle.X25519
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.security.GeneralSecurityException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uniffi.aster_ygg.netStatus

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    // Waits for the work queued on NetEngine's utility thread so far.
    private fun settle() = CountDownLatch(1).also { l -> NetEngine.run { l.countDown() } }.await(10, TimeUnit.SECONDS)

    @Test
    fun startConfiguresTheEngineFromTheStoredConfigAndSecret() {
        val app = RuntimeEnvironment.getApplication()
        val store = NetConfigStore.store(app)
        // Locking first means the unlock starts from a locked store whatever earlier tests left.
        YggStore.lock(); YggStore.unlockWithDek(ByteArray(32) { 7 })
        val cfg = NetConfigStore.Config("proxy", yggEnabled = false, yggOnly = false,
            proxy = NetConfigStore.Proxy("http", "proxy.example", 3128, "u"), dns = NetConfigStore.Dns("system"))
        // Each save has to report success.
        assertTrue(store.saveConfig(cfg) && store.saveSecret("pw".toByteArray()) && store.saveDnsLkg("""["a.example"]"""))
        // As in a new process: the engine is not configured yet (other tests of this JVM configured it).
        NetEngine::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, false)
        // MainActivity's start loads AsterNet, whose load runs NetEngine.ensureInit.
        val act = AppRun.start()
        val done = CountDownLatch(1)
        NetEngine.ensureInit(act) { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(NetEngine.configured && NetEngine.secretSet)
        assertEquals(cfg, NetEngine.cfg)
        val st = JSONObject(netStatus())
        val policy = st.getJSONObject("policy")
        assertEquals("proxy" to "proxy.example", policy.getString("mode") to policy.getJSONObject("proxy").getString("host"))
        assertTrue(st.getBoolean("secret"))
        assertEquals("""["a.example"]""", st.getJSONArray("dnsLkg").toString())

        // A DNS RAM wipe reconfigures with an empty list once; the next configure brings the stored list back.
        NetEngine.wipeDnsRam(act)
        settle()
        assertEquals(0, JSONObject(netStatus()).getJSONArray("dnsLkg").length())
        assertTrue(JSONObject(netStatus()).getJSONObject("policy").getBoolean("wipe"))
        // Flipping metered is a change of network facts, which gives the next configure.
        NetEngine.updateNetFacts(act, !NetEngine.facts.metered, NetEngine.facts.privateDns)
        settle()
        assertEquals("""["a.example"]""", JSONObject(netStatus()).getJSONArray("dnsLkg").toString())
        YggStore.lock()
        // Resets the engine to the default config on its own thread, with the store locked.
        NetEngine.run { NetEngine.applyConfig(act, NetConfigStore.DEFAULT) }
        settle()
    }

    @Test
    fun wipeLatchIsTakenOnceAndLkgSavesAreRateLimited() {
        // take is false until armed, and pending reads the latch without using it up. take uses it
        // once, and restore arms it again.
        val w = NetConfigStore.WipeLatch()
        assertFalse(w.take())
        w.arm()
        assertTrue(w.pending() && w.pending())
        assertTrue(w.take())
        assertFalse(w.pending() || w.take())
        w.restore()
        assertTrue(w.take())

        val s = NetConfigStore.LkgSaver()
        // With nothing written, a save waits 5 s.
        assertEquals(5_000L, s.delayFor(0))
        assertTrue(s.changed("[1]", 1_000)); s.written("[1]")
        assertFalse(s.changed("[1]", 500_000))        // unchanged
        assertFalse(s.changed("[2]", 30_000))         // inside the minute after a write
        // The last write was checked at 1 s, so the minute runs to 61 s; from 30 s that leaves
        // 31_000 ms. At 60 s only 1 s is left, and the 5 s floor applies.
        assertEquals(31_000L, s.delayFor(30_000))    // a save after an open waits out that minute
        assertEquals(5_000L, s.delayFor(60_000))
        assertTrue(s.changed("[2]", 61_000))
        assertTrue(s.changed("[2]", 62_000))          // a failed save (not written) is tried again
        s.written("[2]")
        // 100 s is only 38 s after the write checked at 62 s, inside the one-minute gap.
        assertFalse(s.changed("[3]", 100_000))       // the gap counts from the checked save at 62 s
    }

    /**
     * Lowercase two-digit hex per byte.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun noiseNkHandshakeMatchesAResponderBuiltFromTheSamePrimitives() {
        // BLAKE2s-256 (RFC 7693 "abc") and HMAC-HASH with its 64-byte block, as Noise defines them.
        assertEquals("508c5e8c327c14e2e1a72ba34eeb452f37458b209ed63a294d999b4c86675982", hex(Blake2s.hash(arrayOf("abc".toByteArray()))))
        val key = ByteArray(32) { it.toByte() }; val m = "message".toByteArray()
        // The key is zero-padded to the 64-byte block and XORed with the pad byte; the assertion
        // is HMAC = H(K^0x5c || H(K^0x36 || m)).
        fun pad(x: Int) = ByteArray(64) { i -> ((if (i < 32) key[i].toInt() else 0) xor x).toByte() }
        assertArrayEquals(Blake2s.hash(pad(0x5c), Blake2s.hash(pad(0x36), m)), Blake2s.hmac(key, arrayOf(m)))

        val s = X25519.generatePrivateKey()
        val ini = NoiseNK(X25519.publicFromPrivate(s))
        val hello = "hello relay".toByteArray()
        val msg1 = ini.write1(hello)

        // Responder of Noise_NK_25519_ChaChaPoly_BLAKE2s.
        var h = Blake2s.hash(arrayOf("Noise_NK_25519_ChaChaPoly_BLAKE2s".toByteArray()))
        var ck = h
        fun mixHash(d: ByteArray) { h = Blake2s.hash(h, d) }
        fun hkdf(ikm: ByteArray): Pair<ByteArray, ByteArray> {
            // Two-output HKDF: temp = HMAC(ck, ikm), out1 = HMAC(temp, 0x01), out2 = HMAC(temp,
            // out1 || 0x02).
            val t = Blake2s.hmac(ck, arrayOf(ikm)); val a = Blake2s.hmac(t, arrayOf(byteArrayOf(1)))
            return a to Blake2s.hmac(t, arrayOf(a, byteArrayOf(2)))
        }
        // Each mixKey moves ck to the first output and returns a cipher keyed with the second.
        fun mixKey(ikm: ByteArray) = hkdf(ikm).let { (c, k) -> ck = c; NoiseCipher(k) }
        // An empty prologue, then the responder's static key, known beforehand in the NK pattern.
        mixHash(ByteArray(0)); mixHash(X25519.publicFromPrivate(s))
        // Message 1 is the initiator's 32-byte ephemeral key followed by the encrypted payload.
        val re = msg1.copyOfRange(0, 32)
        mixHash(re)
        val c1 = msg1.copyOfRange(32, msg1.size)
        // es: responder static with initiator ephemeral. The payload opens with h as associated
        // data and must equal hello.
        assertArrayEquals(hello, mixKey(X25519.computeSharedSecret(s, re)).open(h, c1))
        mixHash(c1)
        val e = X25519.generatePrivateKey()
        mixHash(X25519.publicFromPrivate(e))
        // ee: the responder's new ephemeral with the initiator's. Message 2 is that ephemeral key
        // plus an empty sealed payload.
        val c2 = mixKey(X25519.computeSharedSecret(e, re)).seal(h, ByteArray(0))
        val msg2 = X25519.publicFromPrivate(e) + c2
        // Split: the first key is initiator to responder, the second responder to initiator.
        val (rIn, rOut) = hkdf(ByteArray(0)).let { NoiseCipher(it.first) to NoiseCipher(it.second) }

        // A second initiator has its own ephemeral key, so the message built for ini's fails to
        // decrypt.
        assertThrows(GeneralSecurityException::class.java) {
            NoiseNK(X25519.publicFromPrivate(s)).apply { write1(hello) }.read2(msg2)
        }
        assertEquals(0, ini.read2(msg2).size)
        val (tx, rx) = ini.split()
        // tx, sealed by the initiator, must open with the responder's incoming key, and rOut must
        // open with rx.
        assertEquals("watch", String(rIn.open(ByteArray(0), tx.seal(ByteArray(0), "watch".toByteArray()))))
        assertEquals("hit", String(rx.open(ByteArray(0), rOut.seal(ByteArray(0), "hit".toByteArray()))))
    }
}
