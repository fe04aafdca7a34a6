/*
 * Shows one ephemeral site visit in a WebView whose network traffic is all served by a bound
 * engine service over raw binder transactions. onCreate prepares the browser engine and then binds
 * the service. On connection, openVisit runs on the io pool: it resolves the intent token to a
 * ticket and owner, opens a visit, and hands the main thread a URL to load. Every WebView request
 * then goes through fetch and exchange, and finished or superseded visits are closed with another
 * transaction. The counter gen ties each async result to the intent token that started it. visit
 * and host are volatile because WebView request threads read them, and the remembered ledger and
 * pending-wipe journal live in SharedPreferences.
 */
package chat.aster.app

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/** Isolated browser for one ephemeral site visit; the intent token is the
 * capability. This activity only drives the engine service binder. */
class EphSiteActivity : Activity() {
    /**
     * Main-thread handler that io work and engine-preparation callbacks post their results to.
     */
    private val ui = Handler(Looper.getMainLooper())
    // app-scoped pool for binder RPCs (never the main thread)
    private val io: ExecutorService = Executors.newCachedThreadPool {
        // The cached pool grows a thread per concurrent RPC and reuses idle ones; threads are
        // named and marked daemon.
        Thread(it, "aster-site").apply { isDaemon = true }
    }
    /**
     * Current WebView; null before the first load and again after dropWeb.
     */
    private var web: WebView? = null
    private var rootView: LinearLayout? = null
    private var titleView: TextView? = null
    private var rememberBtn: Button? = null
    private var notice: TextView? = null
    private var status: TextView? = null

    @Volatile private var host: String = ""       // current visit host ("" if none)
    @Volatile private var visit: Long = 0L        // engine visit id
    /**
     * Captured as g before work leaves the main thread; every later step compares it with the live
     * value.
     */
    @Volatile private var gen: Int = 0            // bumps per new intent token
    /**
     * Set on the main thread only after META validates; while null, str() falls back to app
     * resources.
     */
    private var meta: EphSitePolicy.Meta? = null
    private var owner: String = ""
    /**
     * Decides, through EphSitePolicy.forgetOnEnd, whether storage is wiped at the end of the
     * visit; also picks the remember button label.
     */
    private var remembered: Boolean = false
    /**
     * Name of the per-visit WebView profile; non-null only while a WebView created with one is
     * alive.
     */
    private var profile: String? = null
    /**
     * The same instance is sent with every VISIT call this activity makes.
     */
    private val life = Binder()                   // VISIT/DONE scoping binder
    /**
     * Bounds concurrent fetch RPCs to INFLIGHT_MAX; further requests block their WebView thread
     * until a slot frees.
     */
    private val inflight = Semaphore(INFLIGHT_MAX)

    /**
     * Written on connect and disconnect; call() reads it once per transaction.
     */
    private var svc: IBinder? = null
    private val conn = object : ServiceConnection {
        // Runs on the main thread, so gen and the token are snapshotted here; an onNewIntent that
        // arrives afterwards makes this attempt stale.
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            svc = b
            val g = gen
            val t = token()
            io.execute { openVisit(t, g) }
        }
        override fun onServiceDisconnected(n: ComponentName?) {
            svc = null
            // fail() ignores this if the activity is already finishing.
            ui.post { fail("engine") }
        }
    }

    /** Binder RPC on the io pool. false = no binder or transport failure. */
    private fun call(code: Int, w: (Parcel) -> Unit, r: (Parcel) -> Unit): Boolean {
        // Transaction codes: TX_TICKET resolves a token, TX_OPEN opens a visit, TX_FETCH proxies
        // one request, TX_CLOSE closes a visit.
        val b = svc ?: return false
        val d = Parcel.obtain(); val p = Parcel.obtain()
        var ok = false
        try {
            // Every transaction starts with the same interface descriptor, followed by the
            // caller's arguments.
            d.writeInterfaceToken(EphSiteService.DESCRIPTOR)
            w(d)
            // The reader runs only when transact returns true. Any exception, including one thrown
            // inside the reader, is swallowed and yields false, but variables the reader already
            // set keep their values.
            if (b.transact(code, d, p, 0)) { r(p); ok = true }
        } catch (_: Throwable) { } finally { d.recycle(); p.recycle() }
        return ok
    }

    /**
     * A missing extra gives "", which then fails META and closes the task quietly.
     */
    private fun token() = intent.getStringExtra(EXTRA_TOKEN) ?: ""

    /** Post to the main thread, dropping results that belong to a previous
     * intent token (rapid re-open race) or a destroyed activity. */
    private fun post(g: Int, r: () -> Unit) {
        // Example: result posted with g=3 after onNewIntent made gen 4 is discarded.
        ui.post { if (g == gen && !isDestroyed) r() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and at most once per process; dirSet lives in the companion,
        // so it survives activity recreation.
        if (!dirSet) { EphProc.init(this); dirSet = true }   // once per process
        super.onCreate(savedInstanceState)
        // Never recreate from instance state with a stale disposable token.
        if (savedInstanceState != null) { finishAndRemoveTask(); return }
        // FLAG_SECURE blocks screenshots and display on non-secure outputs.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)
        // also keep the task out of recents screenshots
        if (Build.VERSION.SDK_INT >= 33) {
            try { setRecentsScreenshotEnabled(false) } catch (_: Throwable) { }
        }
        // Built before the support check so fail() has a status view to write into.
        buildUi()
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back navigation goes through this callback; older releases reach back()
            // via onBackPressed.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        }
        if (!supported()) { fail("webview"); return }     // back/close work pre-engine
        // Init the pinned browser engine FIRST, then bind and open.
        EphSiteWeb.prepareProcess({ ui.post(it) }, { bind() })
    }

    private fun bind() {
        // A false return means the service could not be bound, so no connection callback will
        // come.
        if (!bindService(Intent(this, EphSiteService::class.java), conn, BIND_AUTO_CREATE))
            fail("engine")
    }

    /** META, then VISIT (then DONE if superseded). Touches neither the
     * viewport nor the remember-ledger before META validates the ticket. */
    private fun openVisit(token: String, g: Int) {
        // These locals shadow the owner field, which is assigned later on the main thread.
        var ticket = ""; var owner = ""
        // META writes the token and reads ticket then owner; a transport failure leaves ticket
        // empty.
        call(EphSiteService.TX_TICKET,
            { it.writeString(token) },
            { ticket = it.readString() ?: ""; owner = it.readString() ?: "" })
        // An unresolvable token closes the task silently instead of showing an error page.
        if (ticket.isEmpty()) { post(g) { finishAndRemoveTask() }; return }
        val m = EphSitePolicy.meta(ticket)
        if (m == null || !EphSitePolicy.ownerOk(owner)) {
            post(g) { fail("ticket") }; return
        }
        // Remembered if already stored for this owner, or newly granted by the ticket.
        val rem = prefs().getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        // Three-way result used below: YES, NO or NEW_OWNER.
        val state = EphSitePolicy.remembered(rem, m.originId, owner)
        // Trace: YES gives true; NO with m.remember gives true and is written to the ledger;
        // NEW_OWNER gives false.
        val wantRemember = state == EphSitePolicy.Rem.YES ||
            (state == EphSitePolicy.Rem.NO && m.remember)
        // The ledger is written only on a new grant, and apply() persists it asynchronously.
        if (wantRemember && state == EphSitePolicy.Rem.NO) {
            val p = prefs().edit()
            p.putStringSet(KEY_REMEMBERED,
                EphSitePolicy.remember(rem, m.originId, owner, true))
            p.apply()
        }
        // Owner-mismatch: purge bounded origins for the id, recreate clean.
        post(g) {
            this.meta = m; this.owner = owner
            this.remembered = wantRemember
            if (state == EphSitePolicy.Rem.NEW_OWNER) newOwner(m)
            showTitle()
        }
        // err defaults to "engine", so a transport failure maps to the engine message; a
        // successful reply overwrites it.
        var vid = 0L; var sHost = ""; var err = "engine"
        // VISIT sends the token, the remember flag and the life binder, and reads the visit id,
        // site host and error string.
        call(EphSiteService.TX_OPEN,
            {
                it.writeString(token)
                it.writeInt(if (wantRemember) 1 else 0)
                it.writeStrongBinder(life)
            },
            { vid = it.readLong(); sHost = it.readString() ?: ""; err = it.readString() ?: "" })
        // The visit may already exist on the engine side, so it is closed even though its result
        // is dropped.
        if (g != gen) {
            // Superseded while in-flight: close the (possibly created) visit.
            if (vid != 0L) call(EphSiteService.TX_CLOSE, { it.writeLong(vid) }, {})
            return
        }
        // A zero id, any error, or a host that fails isSiteHost all end in the failure screen.
        if (vid == 0L || err.isNotEmpty() || !EphSitePolicy.isSiteHost(sHost)) {
            post(g) { fail(err.ifEmpty { "engine" }) }; return
        }
        // Close the visit again if superseded or destroyed meanwhile.
        ui.post {
            if (g != gen || isDestroyed) {
                // DONE is a binder RPC, so it is sent from the io pool, not the main thread.
                io.execute { call(EphSiteService.TX_CLOSE, { it.writeLong(vid) }, {}) }
                return@post
            }
            // Set before load so fetch sees a live visit; load also derives the profile name from
            // host.
            visit = vid; host = sHost
            // Runs its cleanup only on the first successful visit in the process.
            sweep()
            load("https://$sHost${m.path}", EphSitePolicy.isPerVisit(sHost))
        }
    }

    /**
     * Runs with the owner field already set by the posted block; clears this origin from the
     * ledger and deletes the storage kept under its originId.
     */
    private fun newOwner(m: EphSitePolicy.Meta) {
        val rem = prefs().getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        val p = prefs().edit()
        p.putStringSet(KEY_REMEMBERED, EphSitePolicy.remember(rem, m.originId, owner, false))
        p.apply()
        WebStorage.getInstance().deleteOrigin("https://${m.originId}.eph.invalid")
        notice?.setText(str("open.newOwner", R.string.site_new_owner))
        notice?.visibility = View.VISIBLE
    }

    /** Called off the main thread via the WebViewClient. Blocking; bounded. */
    internal fun fetch(req: WebResourceRequest): WebResourceResponse {
        // Snapshotting host keeps siteTarget and the later RPC consistent even if endVisit clears
        // host meanwhile.
        val h = host   // snapshot for this request
        val target = EphSitePolicy.siteTarget(req.url.toString(), h)
            ?: return EphSiteWeb.blocked()
        // Checked after target resolution; a cleared visit blocks requests that arrive during
        // teardown.
        if (visit == 0L) return EphSiteWeb.blocked()        // no visit/refusal
        // Cap in-flight RPCs; excess requests wait for a slot.
        inflight.acquireUninterruptibly()
        try {
            return exchange(req, target)
        } finally {
            inflight.release()
        }
    }

    private fun exchange(req: WebResourceRequest, target: String): WebResourceResponse {
        // Pairs are flattened, e.g. [("Accept","text/html")] becomes ["Accept","text/html"].
        val hs = EphSitePolicy.requestHeaders(req.requestHeaders)
            .flatMap { listOf(it.first, it.second) }.toTypedArray()
        var resp: WebResourceResponse? = null
        var err = "engine"
        call(EphSiteService.TX_FETCH, {
            it.writeLong(visit)
            it.writeString(req.method)
            it.writeString(target)
            it.writeStringArray(hs)
            it.writeInt(if (req.isForMainFrame) 1 else 0)
        }, { p ->
            err = p.readString() ?: ""
            if (err.isNotEmpty()) return@call
            val status = p.readInt()
            val reason = (p.readString() ?: "").ifBlank { "OK" }
            val mime = (p.readString() ?: "").ifEmpty { "application/octet-stream" }
            val charset = p.readString()
            val kv = p.createStringArray() ?: emptyArray()
            // 0 means the body follows inline as a byte array; otherwise a file descriptor
            // follows, wrapped so that closing the stream closes it.
            val bodyFlag = p.readInt()
            val input: InputStream = if (bodyFlag == 0) {
                ByteArrayInputStream(p.createByteArray() ?: ByteArray(0))
            } else {
                ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.CREATOR.createFromParcel(p))
            }
            val headers = LinkedHashMap<String, String>()
            var i = 0
            // Repeated names are joined, e.g. ["Set-Cookie","a","Set-Cookie","b"] gives "a, b"; a
            // trailing unpaired element is ignored.
            while (i + 1 < kv.size) { headers.merge(kv[i], kv[i + 1]) { a, b -> "$a, $b" }; i += 2 }
            // WebResourceResponse can NOT express 3xx, so ANY redirect
            // fails closed, must not log in or cross origins.
            resp = when (status) {
                in 300..399 -> null.also { err = "redirect" }
                in 100..599 -> WebResourceResponse(
                    mime, charset, status, reason, headers, input)
                else -> null
            }
            // A body that no response hands on is closed here, with its descriptor.
            if (resp == null) try { input.close() } catch (_: Exception) {}
        })
        // Redirect / unsupported status / transport failure.
        return resp ?: (if (req.isForMainFrame) errorResponse(err) else EphSiteWeb.empty(502))
    }

    /**
     * dropWeb forgets when the previous WebView had a profile, then the new WebView is configured
     * from scratch.
     */
    private fun load(url: String, useProfile: Boolean) {
        // Isolation invariant: release ANY existing WebView (and its
        // profile) before configuring a new one.
        dropWeb(forget = profile != null)
        EphSiteWeb.sweepVisitProfiles()
        val w = WebView(this)
        // Reset before choosing so a failed profile setup does not leave an old name behind.
        profile = null
        if (useProfile && EphSiteWeb.profiles()) {
            // Example: host "x-3f.site" gives "v3f"; with no '-' the whole host before the first
            // dot is used.
            val name = "v" + host.substringAfter('-').substringBefore('.')
            EphSiteWeb.useVisitProfile(w, name); profile = name
        } else if (useProfile) {
            // Bounded storage fallback (pre-Profile): journal the origin.
            journal("https://$host", true)
        }
        web = w
        EphSiteWeb.configure(w, { host }, ::fetch, { finish() })
        // Weight 1 with zero height lets the WebView fill the space below the bar and notice.
        root().addView(w, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The opening/error text is hidden once a page is shown; fail() makes it visible again.
        status?.visibility = View.GONE
        w.loadUrl(url)
    }

    /** Once per process: drop origins journaled by an unfinished visit, and
     * every stored origin that is neither remembered nor the current host. */
    private fun sweep() {
        // swept is a companion flag, so this runs once per process.
        if (swept) return
        swept = true
        val wsm = WebStorage.getInstance()
        val pending = prefs().getStringSet(KEY_PENDING, emptySet()) ?: emptySet()
        for (o in pending) wsm.deleteOrigin(o)
        if (pending.isNotEmpty())
            prefs().edit().remove(KEY_PENDING).apply()
        val keep = EphSitePolicy.rememberedIds(
            prefs().getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet())
            .map { "https://$it.eph.invalid" }.toSet() + "https://$host"
        // The origins arrive asynchronously; keys are compared without a trailing slash.
        wsm.getOrigins { result ->
            val map = result as? Map<*, *> ?: return@getOrigins
            for (k in map.keys) {
                val o = k.toString().trimEnd('/')
                if (o !in keep) wsm.deleteOrigin(o)
            }
        }
    }

    // Views
    private fun root() = rootView!!

    /**
     * Strings supplied by the ticket metadata override the app's resources key by key.
     */
    private fun str(key: String, res: Int): String = meta?.strings?.get(key) ?: getString(res)

    private fun buildUi() {
        // Explicit colors for the webview frame + title so the system theme cannot
        // produce unreadable provider/status text in dark mode.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // Text and background colors are picked for the current night-mode setting.
        val fg = if (dark) Color.rgb(230, 230, 230) else Color.rgb(20, 20, 20)
        val bgc = if (dark) Color.rgb(24, 24, 24) else Color.rgb(250, 250, 250)
        val col = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            it.setBackgroundColor(bgc)
        }
        val bar = LinearLayout(this).also {
            it.orientation = LinearLayout.HORIZONTAL
            it.gravity = Gravity.CENTER_VERTICAL
            // Padding values are raw pixels.
            it.setPadding(24, 12, 12, 12)
        }
        titleView = TextView(this).also {
            it.setTextColor(fg); it.textSize = 16f; it.setSingleLine(true)
            it.text = ""
        }
        // Weight 1 makes the title take the width left over by the two buttons.
        bar.addView(titleView, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        rememberBtn = Button(this).also {
            // Stays hidden until showTitle runs after META.
            it.isAllCaps = false; it.visibility = View.GONE
            it.setOnClickListener { toggleRemember() }
        }
        bar.addView(rememberBtn)
        bar.addView(Button(this).also {
            it.isAllCaps = false; it.text = getString(R.string.site_close)
            // finish() leads to onDestroy, which ends the visit and schedules the process exit.
            it.setOnClickListener { finish() }
        })
        col.addView(bar)
        notice = TextView(this).also {
            it.setTextColor(fg); it.textSize = 14f
            it.setPadding(24, 0, 24, 12)
            it.visibility = View.GONE
        }
        col.addView(notice)
        status = TextView(this).also {
            it.setTextColor(fg); it.textSize = 16f; it.setPadding(48, 48, 48, 48)
            it.text = getString(R.string.site_opening)
        }
        col.addView(status)
        if (Build.VERSION.SDK_INT >= 26)
            // Excludes the whole view tree, WebView included, from autofill on API 26+.
            col.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        rootView = col
        setContentView(col)
    }

    private fun showTitle() {
        val m = meta ?: return
        val label = EphSitePolicy.cleanDisplay(m.display)
        titleView?.text = label   // rendered as TEXT, never decoded as html
        status?.text = str("site.opening", R.string.site_opening)
        rememberBtn?.visibility = View.VISIBLE
        rememberBtn?.text = str(if (remembered) "site.forget" else "site.remember",
            if (remembered) R.string.site_forget else R.string.site_remember)
        if (Build.VERSION.SDK_INT >= 33) {
            // The recents entry uses the cleaned site label.
            setTaskDescription(ActivityManager.TaskDescription.Builder().setLabel(label).build())
        }
    }

    private fun toggleRemember() {
        val m = meta ?: return
        // The ledger is keyed by owner, so nothing is toggled without one.
        if (owner.isEmpty()) return
        remembered = !remembered
        val rem = prefs().getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        val p = prefs().edit()
        p.putStringSet(KEY_REMEMBERED,
            EphSitePolicy.remember(rem, m.originId, owner, remembered))
        p.apply()
        // Forgetting deletes the origin's stored data right away.
        if (!remembered) WebStorage.getInstance()
            .deleteOrigin("https://${m.originId}.eph.invalid")
        // Refreshes the button label for the new state.
        showTitle()
    }

    private fun fail(code: String) {
        // Ignore late/cancelled async failures after the activity was
        // finished (back-pressed during prepareProcess/bind/load).
        if (isFinishing || isDestroyed) return
        status?.visibility = View.VISIBLE
        val (title, body) = errText(code)
        status?.text = "$title\n\n$body"
        // Ends the WebView's life; forgetOnEnd decides whether its storage is wiped.
        dropWeb(forget = EphSitePolicy.forgetOnEnd(host, remembered))   // end of lifetime
    }

    /**
     * "target" reuses the ticket texts, and any unknown code, including "", gets the offline
     * texts.
     */
    private fun errText(code: String): Pair<String, String> = when (code) {
        "engine", "closed" -> str("site.err.engine.t", R.string.site_err_engine_t) to
            str("site.err.engine", R.string.site_err_engine)
        "redirect" -> str("site.err.redirect.t", R.string.site_err_redirect_t) to
            str("site.err.redirect", R.string.site_err_redirect)
        "ticket" -> str("site.err.ticket.t", R.string.site_err_ticket_t) to
            str("site.err.ticket", R.string.site_err_ticket)
        "method" -> str("site.err.method.t", R.string.site_err_method_t) to
            str("site.err.method", R.string.site_err_method)
        "target" -> str("site.err.ticket.t", R.string.site_err_ticket_t) to
            str("site.err.ticket", R.string.site_err_ticket)
        "upstream" -> str("site.err.upstream.t", R.string.site_err_upstream_t) to
            str("site.err.upstream", R.string.site_err_upstream)
        "webview" -> getString(R.string.site_err_webview_t) to getString(R.string.site_err_webview)
        else -> str("site.err.offline.t", R.string.site_err_offline_t) to
            str("site.err.offline", R.string.site_err_offline)
    }

    private fun errorResponse(code: String): WebResourceResponse {
        val (t, b) = errText(code)
        // The page comes from policy-built HTML and its CSP permits only inline styles.
        val html = EphSitePolicy.errorPage(t, b, EphSitePolicy.cleanDisplay(meta?.display ?: ""))
        return WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway",
            mapOf("Cache-Control" to "no-store",
                "Content-Security-Policy" to "default-src 'none'; style-src 'unsafe-inline'"),
            ByteArrayInputStream(html.toByteArray()))
    }

    private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

    /** Adds or removes an origin in the pending-wipe journal. */
    private fun journal(origin: String, on: Boolean) {
        val p = prefs().getStringSet(KEY_PENDING, emptySet()) ?: emptySet()
        val n = EphSitePolicy.journal(p, origin, on)
        // Writes only when the set actually changed; commit() persists it synchronously.
        if (n != p) {
            val e = prefs().edit()
            if (n.isEmpty()) e.remove(KEY_PENDING) else e.putStringSet(KEY_PENDING, n)
            e.commit()
        }
    }

    // Page back, else finish.
    @Suppress("DEPRECATION")
    override fun onBackPressed() = back()
    /**
     * Shared by the predictive-back callback and onBackPressed.
     */
    private fun back() { val w = web; if (w?.canGoBack() == true) w.goBack() else finish() }

    // Lifecycle
    override fun onPause() { web?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }

    // A new intent token replaces the visit; bump generation first so
    // results from the old token are dropped.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // gen is bumped before the teardown, so anything the old token still has in flight is
        // dropped.
        gen++
        val g = gen
        endVisit()
        meta = null; owner = ""; notice?.visibility = View.GONE
        status?.visibility = View.VISIBLE
        status?.text = getString(R.string.site_opening)
        val t = token()
        // Without a binder yet, onServiceConnected picks up the current token and gen when it
        // arrives.
        if (svc != null) io.execute { openVisit(t, g) }
    }

    /** Tear down the active webview, wiping its storage when [forget]. */
    private fun dropWeb(forget: Boolean) {
        // Clearing web first makes back() and repeated calls see no WebView.
        val w = web ?: return
        web = null
        w.stopLoading()
        if (forget) {
            // Cache, history and form data are cleared on the WebView before it is destroyed.
            w.clearCache(true)
            w.clearHistory()
            w.clearFormData()
            if (profile != null) {
                // Storage lives in the per-visit profile: wipe it.
                try { WebViewCompat.getProfile(w).webStorage.deleteAllData() }
                catch (_: Throwable) { }
            } else {
                // Shared default storage: delete this origin and its journal entry.
                WebStorage.getInstance().deleteOrigin("https://$host")
                // The journal entry is removed only after the origin is deleted, so sweep still
                // covers an interrupted wipe.
                journal("https://$host", false)
            }
        }
        root().removeView(w)
        w.destroy()
        // Discard the per-visit profile LAST, only once the WebView is
        // destroyed; and do not forget a remembered site's state.
        val p = profile
        // A profile is discarded only when forgetting; a kept one stays for its remembered state.
        if (p != null && forget) EphSiteWeb.dropProfile(p)
        profile = null
    }

    /** End the active engine visit and drop its webview. */
    private fun endVisit() {
        // visit is zeroed before DONE is sent, so fetch calls arriving now are blocked.
        val v = visit; visit = 0L
        if (v != 0L) io.execute { call(EphSiteService.TX_CLOSE, { it.writeLong(v) }, {}) }
        dropWeb(forget = EphSitePolicy.forgetOnEnd(host, remembered))
        // Cleared only after dropWeb, which needs host to delete the origin.
        host = ""
    }

    override fun onDestroy() {
        endVisit()
        // Unbinding errors, such as a bind that never succeeded, are swallowed.
        try { unbindService(conn) } catch (_: Throwable) { }
        super.onDestroy()
        // Kill this process once the activity is finished; delayed so
        // window/service teardown finishes cleanly.
        if (isFinishing) ui.postDelayed(
            { android.os.Process.killProcess(android.os.Process.myPid()) }, EXIT_DELAY_MS)
    }

    companion object {
        /**
         * Intent extra carrying the disposable token that token() reads.
         */
        const val EXTRA_TOKEN = "t"
        private const val PREFS = "eph_site"
        private const val KEY_REMEMBERED = "remembered"
        private const val KEY_PENDING = "pending"
        private const val EXIT_DELAY_MS = 800L
        /**
         * Process-wide flags read by onCreate and sweep.
         */
        @Volatile private var dirSet = false
        @Volatile private var swept = false
        private const val INFLIGHT_MAX = 6            // capped engine binder threads

        /**
         * Delegates to EphSiteWeb; onCreate calls it and shows the webview error screen when it
         * returns false.
         */
        fun supported(): Boolean = EphSiteWeb.supported()
    }
}
