package kr.gartevo.signagetv

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * 접근성 서비스: 원격 power_off 시 기기 화면을 실제로 잠급니다.
 * The live instance is held only while the system keeps the service connected.
 */
class KeyInjectAccessibilityService : AccessibilityService() {
    companion object {
        private const val TAG = "KeyInjectA11y"

        /**
         * Written by the system's binder callbacks and read from other threads, so it must be
         * volatile.
         */
        @Volatile
        var instance: KeyInjectAccessibilityService? = null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Log.i(TAG, "접근성 서비스 연결됨")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        // Clear the static only if it still points at this object, so a newer connection that has
        // already replaced it is not wiped out.
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** GLOBAL_ACTION_LOCK_SCREEN exists from API 28; below that the answer is false. */
    fun lockScreen(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
    }
}
