/*
 * Keeps one long-lived WebSocket to the server, applies the server's JSON commands to device
 * settings and answers each with an ack or a state report. start() registers the instance and
 * schedules an immediate connect on an IO coroutine. The OkHttp listener marks server contact on
 * open and on each message, sends a hello on open, and routes text to handleMessage. Close or
 * failure schedules a new attempt after 5 seconds until stop() sets isStopped. Commands are stored
 * in SignagePrefs and announced through broadcasts limited to this app's package, so only this
 * app's receivers get them.
 */
package kr.gartevo.signagetv

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 서버와 영구적으로 연결되는 WebSocket 비동기 클라이언트.
 * 연결 끊김 시 5초 후 무한 재시도 로직을 가집니다.
 */
class WsClient(
    private val context: Context,
    private val wsUrl: String,
    private val deviceId: String
) {
    /**
     * The action strings are used with setPackage(context.packageName), so these broadcasts reach
     * only receivers inside this app.
     */
    companion object {
        private const val TAG = "SignageWsClient"
        const val ACTION_DISPLAY_CHANGED  = "kr.gartevo.signagetv.ACTION_DISPLAY_CHANGED"
        const val ACTION_POWER_STATE_CHANGED = "kr.gartevo.signagetv.ACTION_POWER_STATE_CHANGED"
        const val ACTION_PAIR_SUCCESS = "kr.gartevo.signagetv.ACTION_PAIR_SUCCESS"
        const val EXTRA_SCREEN_ON = "screen_on"

        /** 리모컨 키 명령 브로드캐스트 액션 */
        const val ACTION_REMOTE_KEY = "kr.gartevo.signagetv.ACTION_REMOTE_KEY"
        /** remote_key 브로드캐스트 인텐트에 담길 키코드 extra 키 */
        const val EXTRA_KEY = "extra_key"

        /** 하단 티커 공지 브로드캐스트 */
        const val ACTION_TICKER_NOTICE = "kr.gartevo.signagetv.ACTION_TICKER_NOTICE"

        /** 최소권한 설정 필요 브로드캐스트 */
        const val ACTION_REQUIRE_PERMISSIONS = "kr.gartevo.signagetv.ACTION_REQUIRE_PERMISSIONS"

        /**
         * 현재 활성 WsClient 참조.
         * start() 시 등록되고 stop() 시 해제됩니다.
         */
        @Volatile
        var activeInstance: WsClient? = null
            /**
             * Only this class can set the reference. stop() clears it only when it still points to
             * the stopping client, so stopping an older client never removes a newer one.
             */
            private set
    }

    /**
     * SupervisorJob keeps the scope alive when a child coroutine such as a connect attempt or a
     * manifest sync throws. Dispatchers.IO runs that blocking work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 means no read timeout, so a quiet but healthy socket stays open. The
     * 30-second ping lets OkHttp notice a dead link and report it through onFailure. A connect
     * that takes longer than 10 seconds also ends in onFailure and a retry 5 seconds later.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the socket from the most recent doConnect. It is replaced on each attempt and cleared
     * by stop().
     */
    private var webSocket: WebSocket? = null
    /**
     * Holds at most one pending connect coroutine, because scheduleReconnect cancels the previous
     * one before it launches a new one.
     */
    private var connectJob: Job? = null
    /**
     * Volatile because stop() writes it on the caller's thread while OkHttp listener threads and
     * IO coroutines read it.
     */
    @Volatile private var isStopped = false
    /**
     * Set to true only in onOpen. It goes false on closing, closed, failure and stop().
     * sendStateReport refuses to send while it is false.
     */
    @Volatile var isConnected = false
        private set

    /**
     * The flag is cleared before scheduleReconnect, which returns at once while isStopped is true.
     * A delay of 0 skips the wait and connects on the next IO dispatch.
     */
    fun start() {
        isStopped = false
        activeInstance = this   // 활성 인스턴스 등록
        scheduleReconnect(0)
    }

    /**
     * isStopped is set first so that the onClosing and onClosed callbacks caused by this close do
     * not schedule another connect. Code 1000 is the normal-closure status.
     */
    fun stop() {
        isStopped = true
        connectJob?.cancel()
        webSocket?.close(1000, "stopped")
        webSocket = null
        isConnected = false
        // 활성 인스턴스 해제
        if (activeInstance === this) activeInstance = null
    }

    /**
     * Cancelling the old job first means that if both onFailure and onClosed fire for one socket,
     * the second call replaces the first. Only one timer runs and only one connect follows.
     */
    private fun scheduleReconnect(delayMs: Long) {
        if (isStopped) return
        connectJob?.cancel()
        connectJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            // The flag is checked again after the delay because stop() may run during the 5000 ms
            // wait.
            if (!isStopped) doConnect()
        }
    }

    private fun doConnect() {
        // Any earlier socket is cancelled so only one connection stays live. Any exception from
        // that cancel is ignored.
        try { webSocket?.cancel() } catch (_: Exception) {}
        val request = Request.Builder().url(wsUrl).build()
        // The listener's callbacks run on OkHttp's threads, not in scope, so they share state with
        // the coroutines only through the volatile fields.
        val socket = okHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // A report sent before this point is dropped, because sendStateReport checks this
                // flag.
                isConnected = true
                // WebSocket 연결 성공 = 서버 하트비트 수신 마킹
                SignagePrefs.markServerContact(context)
                Log.i(TAG, "WebSocket 서버 연결 성공: $wsUrl")
                // 접속 직후 기기 현재 설정 상태 알림
                sendHello(ws)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // 서버 메시지 수신 = 서버 하트비트 마킹
                SignagePrefs.markServerContact(context)
                // Replies go back on the same socket that delivered the message, not on the
                // webSocket field.
                handleMessage(ws, text)
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                isConnected = false
                // Sends the matching close frame to finish the close handshake. OkHttp then calls
                // onClosed, which handles the reconnect.
                ws.close(code, reason)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                isConnected = false
                // A close by the server or the network leads to a new attempt after 5 seconds,
                // unless stop() was called.
                if (!isStopped) scheduleReconnect(5000L)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                isConnected = false
                Log.w(TAG, "WebSocket 연결 오류 (5초 후 재시도): ${t.message}")
                // This path covers refused connections, handshake errors, connect timeouts and
                // failed pings. Each one retries after the same 5 seconds.
                if (!isStopped) scheduleReconnect(5000L)
            }
        })
        webSocket = socket
        // stop() may have run while the socket was being created; it cannot close a socket it
        // has not seen, so the new one is cancelled here.
        if (isStopped) socket.cancel()
    }

    /**
     * 전원 상태 실질 판단
     * 실제 디스플레이(isInteractive)와 서버 소프트 전원(screen_on) 중 하나라도 OFF면 false
     */
    private fun isEffectiveScreenOn(): Boolean {
        // isInteractive is true when the device is awake and its screen can take input.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Both parts must be true. For example, a display that is awake while the stored screen_on
        // is false after a power_off reports false.
        return powerManager.isInteractive && SignagePrefs.isScreenOn(context)
    }

    /**
     * Sent once on every successful open. Unlike the state report, it carries the stored device
     * token so the server can identify the device on this connection.
     */
    private fun sendHello(ws: WebSocket) {
        // 기기 헬스 상태도 함께 보고
        val batteryOk = SignagePrefs.isBatteryOptIgnored(context)
        val axOk = SignagePrefs.isAccessibilityServiceReady(context)
        val permsOk = SignagePrefs.areMandatoryPermissionsGranted(context)
        val obj = JSONObject().apply {
            put("type", "hello")
            put("device_id", deviceId)
            put("token", SignagePrefs.getDeviceToken(context))
            put("timezone", SignagePrefs.getTimezoneId())
            put("owner_email", SignagePrefs.getOwnerEmail(context))
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("app_version", "2.6.4")
            put("control_mode", SignagePrefs.getControlMode(context))
            put("active_folder_key", SignagePrefs.getActiveFolderKey(context))
            put("rotation", SignagePrefs.getRotation(context))
            put("scale_mode", SignagePrefs.getScaleMode(context))
            // 소프트 OFF도 실질 OFF로 보고
            put("screen_on", isEffectiveScreenOn())
            put("permissions_ok", permsOk)
            put("battery_opt_ok", batteryOk)
            put("accessibility_ok", axOk)
        }
        ws.send(obj.toString())
    }

    /**
     * 현재 디바이스 상태 보고
     * 원격 명령 처리 완료 직후 서버에 즉시 알림
     */
    fun sendStateReport(trigger: String = "remote_osd") {
        // Public, so other code can reach it through activeInstance. When no socket exists or the
        // link is down, the report is dropped and never queued.
        val ws = webSocket ?: return
        if (!isConnected) return
        val batteryOk = SignagePrefs.isBatteryOptIgnored(context)
        val axOk = SignagePrefs.isAccessibilityServiceReady(context)
        val permsOk = SignagePrefs.areMandatoryPermissionsGranted(context)
        val obj = JSONObject().apply {
            put("type", "state_report")
            put("device_id", deviceId)
            put("timezone", SignagePrefs.getTimezoneId())
            put("owner_email", SignagePrefs.getOwnerEmail(context))
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            // The trigger tells the server why the report was sent. Callers inside this class pass
            // values such as "manifest_synced" or "remote_power_off".
            put("trigger", trigger)
            put("control_mode", SignagePrefs.getControlMode(context))
            put("active_folder_key", SignagePrefs.getActiveFolderKey(context))
            put("rotation", SignagePrefs.getRotation(context))
            put("scale_mode", SignagePrefs.getScaleMode(context))
            // 소프트 OFF도 실질 OFF로 보고
            put("screen_on", isEffectiveScreenOn())
            put("permissions_ok", permsOk)
            put("battery_opt_ok", batteryOk)
            put("accessibility_ok", axOk)
        }
        ws.send(obj.toString())
    }

    /**
     * Every ack has the same four fields. detail is an empty string unless the caller gives a
     * reason or a value.
     */
    private fun sendAck(ws: WebSocket, cmd: String, ok: Boolean, detail: String = "") {
        val obj = JSONObject().apply {
            put("type", "ack")
            put("cmd", cmd)
            put("ok", ok)
            put("detail", detail)
        }
        ws.send(obj.toString())
    }

    private fun handleMessage(ws: WebSocket, raw: String) {
        try {
            val obj = JSONObject(raw)
            // A message without a type gives an empty string and falls through to the logging
            // branch.
            when (obj.optString("type")) {

                // ── 초기 접속 시 서버에서 전달받는 영구 보안 토큰 ─────────
                "welcome" -> {
                    // A blank or missing token leaves the stored token as it is, so a welcome
                    // message without one does not erase it.
                    val assignedToken = obj.optString("token", "")
                    if (assignedToken.isNotBlank()) {
                        SignagePrefs.setDeviceToken(context, assignedToken)
                        Log.i(TAG, "서버 기기 보안 토큰 수신 및 저장 완료")
                    }
                    // 페어링 코드, 소유자 정보, 기기 이름 복원
                    val code = obj.optString("pairing_code", "")
                    if (code.isNotBlank()) SignagePrefs.setPairingCode(context, code)
                    val owner = obj.optString("owner_email", "")
                    if (owner.isNotBlank()) SignagePrefs.setOwnerEmail(context, owner)
                    val devName = obj.optString("device_name", "")
                    if (devName.isNotBlank()) SignagePrefs.setDeviceName(context, devName)

                    // The paired flag changes only when the key is present. A false value clears
                    // it without a broadcast, and only true sends ACTION_PAIR_SUCCESS.
                    if (obj.has("is_paired")) {
                        val isPaired = obj.optBoolean("is_paired", false)
                        SignagePrefs.setPaired(context, isPaired)
                        if (isPaired) {
                            context.sendBroadcast(Intent(ACTION_PAIR_SUCCESS).setPackage(context.packageName))
                        }
                    }
                }

                // ── 타임라인 스케줄 서버 동기화 전송 수신 ────────────────────────
                "sync_schedule" -> {
                    // A missing or non-object schedule saves nothing, but the ack still reports
                    // success.
                    val scheduleObj = obj.optJSONObject("schedule")
                    if (scheduleObj != null) {
                        SignagePrefs.saveScheduleJson(context, scheduleObj)
                    }
                    sendAck(ws, "sync_schedule", true)
                }

                // ── 서버 선언적 콘텐츠 매니페스트 푸시 수신 ─────────────────
                "sync_manifest" -> {
                    val manifestObj = obj.optJSONObject("manifest")
                    if (manifestObj != null) {
                        SignagePrefs.saveManifestJson(context, manifestObj)
                        // 매니페스트 수신 즉시 화면 갱신 알림
                        context.sendBroadcast(Intent(ACTION_DISPLAY_CHANGED).setPackage(context.packageName))
                        // 모든 폴더 변경분 다운로드 후 서버에 최신 상태 보고
                        scope.launch {
                            LocalCacheSyncManager.syncAllFolders(context) {
                                sendStateReport("manifest_synced")
                            }
                        }
                    }
                    // The ack goes out without waiting for the downloads, and also when no
                    // manifest was present.
                    sendAck(ws, "sync_manifest", true)
                }

                // ── 원격 제어 모드 동기화 ──────────────────────
                "set_control_mode" -> {
                    // A message without control_mode is treated as a request for manual_remote.
                    val requestedControlMode = obj.optString("control_mode", "manual_remote")
                    // Only server_schedule is gated. The stored mode is forced to manual_remote,
                    // the UI is asked to show the permission prompt, and the ack fails. The return
                    // leaves handleMessage, so the success path below does not run.
                    if (
                        requestedControlMode == "server_schedule" &&
                        !SignagePrefs.areMandatoryPermissionsGranted(context)
                    ) {
                        // 권한 미부여 시 강제 매뉴얼 유지
                        SignagePrefs.setControlMode(context, "manual_remote")
                        context.sendBroadcast(Intent(ACTION_REQUIRE_PERMISSIONS).setPackage(context.packageName))
                        context.sendBroadcast(Intent(ACTION_DISPLAY_CHANGED).setPackage(context.packageName))
                        sendAck(ws, "set_control_mode", false, "permissions_required")
                        // 권한 차단 거부 시에도 서버에 실제 상태(manual_remote) 동기화
                        sendStateReport("permission_blocked_mode_switch")
                        return
                    }
                    // Any other value is stored as sent, without checking it against the known
                    // modes.
                    SignagePrefs.setControlMode(context, requestedControlMode)
                    context.sendBroadcast(Intent(ACTION_DISPLAY_CHANGED).setPackage(context.packageName))
                    sendAck(ws, "set_control_mode", true, requestedControlMode)
                    // 즉시 상태 보고
                    sendStateReport("control_mode_changed")
                }

                // ── 원격 폴더 배포 명령 수신 ────────────────
                "switch_folder" -> {
                    // A missing folder_key selects the folder named "default".
                    val folderKey = obj.optString("folder_key", "default")
                    SignagePrefs.setActiveFolderKey(context, folderKey)
                    context.sendBroadcast(
                        Intent(ScheduleFallbackManager.ACTION_SWITCH_FOLDER)
                            .setPackage(context.packageName)
                            .putExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY, folderKey)
                    )
                    sendAck(ws, "switch_folder", true, folderKey)
                }

                // ── 원격 디스플레이 회전/비율 제어 ──────────
                "set_display" -> {
                    // Only the keys present in the message are changed. For example, a message
                    // with only scale_mode keeps the current rotation.
                    if (obj.has("rotation"))
                        SignagePrefs.setRotation(context, obj.optInt("rotation", 0))
                    if (obj.has("scale_mode"))
                        SignagePrefs.setScaleMode(context, obj.optString("scale_mode", "crop"))
                    context.sendBroadcast(Intent(ACTION_DISPLAY_CHANGED).setPackage(context.packageName))
                    sendAck(ws, "set_display", true)
                }

                // ── 실시간 잠금 / 대기화면 제어 ────────────────
                "power_off" -> {
                    // Without the mandatory permissions the screen state is not changed. The
                    // server gets a failed ack and a report of the unchanged state.
                    if (!SignagePrefs.areMandatoryPermissionsGranted(context)) {
                        context.sendBroadcast(Intent(ACTION_REQUIRE_PERMISSIONS).setPackage(context.packageName))
                        sendAck(ws, "power_off", false, "permissions_required")
                        sendStateReport("permission_blocked_power_off")
                        return
                    }
                    // 1) 내부 전원 상태 false 영속 저장
                    SignagePrefs.setScreenOn(context, false)
                    // 2) 런처 화면 리렌더 브로드캐스트
                    context.sendBroadcast(
                        Intent(ACTION_POWER_STATE_CHANGED).setPackage(context.packageName)
                            .putExtra(EXTRA_SCREEN_ON, false)
                    )
                    // 3) 접근성 서비스로 기기 실제 하드웨어 Lock 시도
                    val acc = KeyInjectAccessibilityService.instance
                    // A missing accessibility service counts the same as a failed lock.
                    val locked = acc?.lockScreen() ?: false
                    // 접근성 서비스 연결 상태: null = 미연결(접근성 서비스 비활성화 상태)
                    val accOnline = KeyInjectAccessibilityService.instance != null
                    // The detail tells three cases apart: the lock succeeded; the service is
                    // connected but the lock failed; or no service is connected, so only the
                    // launcher's blackout applies. The ack is ok in all three cases.
                    sendAck(ws, "power_off", true,
                        if (locked) "hardware_locked" else if (accOnline) "lock_attempted" else "blackout_only")
                    // 화면 OFF 완료 즉시 서버에 실제 전원 상태 보고
                    sendStateReport("remote_power_off")
                }
                "power_on" -> {
                    if (!SignagePrefs.areMandatoryPermissionsGranted(context)) {
                        context.sendBroadcast(Intent(ACTION_REQUIRE_PERMISSIONS).setPackage(context.packageName))
                        sendAck(ws, "power_on", false, "permissions_required")
                        sendStateReport("permission_blocked_power_on")
                        return
                    }
                    // 복귀 시 재생할 폴더 키 연동 (전달 시 적용)
                    val targetFolder = obj.optString("folder_key", SignagePrefs.getActiveFolderKey(context))
                    SignagePrefs.setActiveFolderKey(context, targetFolder)
                    // 1) 내부 전원 상태 true 영속 저장
                    SignagePrefs.setScreenOn(context, true)
                    // 2) 런처 화면 리렌더 + 선택 플레이리스트 갱신 브로드캐스트
                    context.sendBroadcast(
                        Intent(ACTION_POWER_STATE_CHANGED).setPackage(context.packageName)
                            .putExtra(EXTRA_SCREEN_ON, true)
                            .putExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY, targetFolder)
                    )
                    // 3) LaunchProxyActivity로 화면을 깨우고 대상 폴더 재생
                    LaunchProxyActivity.wakeAndLaunchPlayer(context, targetFolder)
                    // The ack's detail is the folder that was launched, whether the server named
                    // it or it was kept from before.
                    sendAck(ws, "power_on", true, targetFolder)
                    // 전원 복구 즉시 상태 보고
                    sendStateReport("remote_power_on")
                }

                // ── 하단 티커 공지 수신 ──────────────────────
                "ticker_notice" -> {
                    // Each missing field takes a default, so a bare message shows empty text as a
                    // bottom ticker for 300 seconds.
                    val action     = obj.optString("action", "show")
                    val text       = obj.optString("text", "")
                    val style      = obj.optString("style", "bottom_ticker")
                    val durationSec = obj.optInt("duration_sec", 300)
                    // 하단 티커 자막 브로드캐스트
                    val intent = Intent(ACTION_TICKER_NOTICE).apply {
                        setPackage(context.packageName)
                        putExtra("action", action)
                        putExtra("text", text)
                        putExtra("style", style)
                        putExtra("duration_sec", durationSec)
                    }
                    context.sendBroadcast(intent)
                    sendAck(ws, "ticker_notice", true, action)
                }

                // ── 기기 페어링 성공 완료 수신 ──────────
                "pair_success" -> {
                    // Unlike welcome, this message always sets the paired flag to true, even when
                    // owner and name are blank.
                    val owner = obj.optString("owner_email", "")
                    if (owner.isNotBlank()) SignagePrefs.setOwnerEmail(context, owner)
                    val devName = obj.optString("device_name", "")
                    if (devName.isNotBlank()) SignagePrefs.setDeviceName(context, devName)
                    SignagePrefs.setPaired(context, true) // 성공 시 페어링 플래그 설정
                    Log.i(TAG, "기기 페어링 성공 완료 수신: owner=$owner, name=$devName")

                    context.sendBroadcast(Intent(ACTION_PAIR_SUCCESS).setPackage(context.packageName))
                    sendAck(ws, "pair_success", true, "paired")
                    // 페어링 완료 즉시 상태 보고
                    sendStateReport("pair_success")
                }

                // ── 미승인 기기 최소권한 설정 호출 수신 ──────────────────────
                "require_permissions" -> {
                    context.sendBroadcast(Intent(ACTION_REQUIRE_PERMISSIONS).setPackage(context.packageName))
                    sendAck(ws, "require_permissions", true)
                }

                // ── 관리자 현장 검증용 권한 즉시 승인 푸시 수신 ──────────
                "approve_permissions" -> {
                    // This only records the confirmation. Actual Android permissions are not
                    // granted by it.
                    SignagePrefs.setPermissionsConfirmedByUser(context, true)
                    context.sendBroadcast(Intent(ACTION_DISPLAY_CHANGED).setPackage(context.packageName))
                    sendAck(ws, "approve_permissions", true)
                    // 권한 승인 즉시 상태 보고
                    sendStateReport("permissions_approved")
                }

                // ── 서버 Keep-Alive ping → pong 응답 ──
                "ping" -> {
                    // This is a JSON pong at the application level, separate from the protocol
                    // pings that OkHttp sends every 30 seconds.
                    ws.send(JSONObject().apply { put("type", "pong") }.toString())
                }

                else -> Log.d(TAG, "기타 메시지 수신: ${obj.optString("type")}")
            }
        } catch (e: Exception) {
            // Malformed JSON or any failure while a command is handled is logged and the message
            // is dropped without an ack, so the connection stays open.
            Log.e(TAG, "메시지 처리 오류: ${e.message}")
        }
    }
}
