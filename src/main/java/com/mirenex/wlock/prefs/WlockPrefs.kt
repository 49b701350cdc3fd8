/*
 * Gathers in one object the SharedPreferences file name and the key strings stored in it, covering
 * login state, mode, cached values, setup prompts, permission prompts and end-to-end settings. The
 * object holds only compile-time string constants, so it keeps no state and needs no
 * initialisation order.
 */
package com.mirenex.wlock.prefs

/**
 * SharedPreferences 常量集中管理（wlock_prefs）。
 *
 * 说明：
 * - wlock_prefs：wlock 模块用于保存权限/设置状态的偏好文件
 */
object WlockPrefs {
    // SharedPreferences 文件名
    const val NAME = "wlock_prefs"

    // 初始化流程完成标记
    const val SETUP_COMPLETE = "setup_complete"
    // 已登录用户名
    const val LOGGED_USERNAME = "logged_username"
    // 用户选择的 mode：parent/child
    const val USER_MODE = "user_mode"
    // USER_MODE 的取值
    const val MODE_PARENT = "parent"
    /**
     * USER_MODE holds one of these two strings; renaming either value or any key here leaves data
     * saved under the old spelling unread.
     */
    const val MODE_CHILD = "child"
    // ParentHomeActivity：上次选中的设备 ID
    const val PARENT_HOME_LAST_DEVICE_ID = "parent_home_last_device_id"
    // 家长端：功能调查是否完成及所选项
    const val PARENT_FEATURE_SURVEY_DONE = "parent_feature_survey_done"
    /**
     * The done flag and the selections are separate entries, so each is written and read on its
     * own.
     */
    const val PARENT_FEATURE_SURVEY_SELECTIONS = "parent_feature_survey_selections"
    // 小孩端：阅读页离线语音识别选择的年级编码
    const val READING_OFFLINE_SELECTED_GRADE = "reading_offline_selected_grade"
    // 阅读：是否优先使用本地 ASR
    const val READING_USE_LOCAL_ASR = "reading_use_local_asr"
    // 小孩端：学校与年级
    const val CHILD_SCHOOL_GRADE = "child_school_grade"
    // 家长端用户：是否为系统管理员
    const val PARENT_IS_SUPERADMIN = "parent_is_superadmin"
    // 用户头像图片地址
    const val USER_AVATAR_URL = "user_avatar_url"
    // 用户头像源
    const val USER_AVATAR_SOURCE = "user_avatar_source"

    // 当前账号 MireNex userId
    const val MIRENEX_USER_ID = "mirenex_user_id"

    // MireNex userId 最近一次更新时间（ms since epoch）
    const val MIRENEX_USER_ID_UPDATED_AT_MS = "mirenex_user_id_updated_at_ms"

    // 容错备份：登录会话（username + cookies）
    const val CHILD_SESSION_BACKUP_USERNAME = "child_session_backup_username"
    /**
     * These backup keys are distinct from LOGGED_USERNAME, USER_MODE and MIRENEX_USER_ID, so the
     * backup and the live values are stored apart and can differ.
     */
    const val CHILD_SESSION_BACKUP_COOKIES = "child_session_backup_cookies"

    // 上次模式
    const val CHILD_SESSION_BACKUP_MODE = "child_session_backup_mode"

    // 最近一次成功的 MireNex userId
    const val CHILD_SESSION_BACKUP_MIRENEX_USER_ID = "child_session_backup_mirenex_user_id"

    // 最近一次更新 CHILD_SESSION_BACKUP_MIRENEX_USER_ID 的时间（ms since epoch）
    const val CHILD_SESSION_BACKUP_MIRENEX_USER_ID_UPDATED_AT_MS = "child_session_backup_mirenex_user_id_updated_at_ms"

    // 缓存：child 端是否已有家长，及缓存时间
    const val CHILD_HAS_PARENT_CACHED = "child_has_parent_cached"
    /**
     * The flag and its time are two entries, so a writer must update both for the time to match
     * the flag.
     */
    const val CHILD_HAS_PARENT_CACHED_AT_MS = "child_has_parent_cached_at_ms"

    // 外网 IP 缓存，及缓存时间
    const val EXTERNAL_IP_CLIENT_LAST = "external_ip_client_last"
    /**
     * The same pairing holds here: the IP value and its time are stored under two keys.
     */
    const val EXTERNAL_IP_CLIENT_LAST_AT_MS = "external_ip_client_last_at_ms"

    // 设置向导：各项权限“不再询问”标记
    const val SETUP_NEVER_ASK_ACCESSIBILITY = "setup_never_ask_accessibility"
    const val SETUP_NEVER_ASK_ADMIN = "setup_never_ask_admin"
    const val SETUP_NEVER_ASK_DEVICE_OWNER = "setup_never_ask_device_owner"
    /**
     * This is its own key beside SETUP_NEVER_ASK_DEVICE_OWNER, so the two flags are set and
     * cleared independently.
     */
    const val SETUP_NEVER_ASK_DEVICE_OWNER_CONFIRMED = "setup_never_ask_device_owner_confirmed"
    const val SETUP_NEVER_ASK_OVERLAY = "setup_never_ask_overlay"
    const val SETUP_NEVER_ASK_USAGE = "setup_never_ask_usage"

    // 权限“不再询问”标记
    const val CHILD_CAMERA_PERMISSION_NEVER_ASK = "child_camera_permission_never_ask"
    const val CHILD_MIC_PERMISSION_NEVER_ASK = "child_mic_permission_never_ask"
    const val NEARBY_WIFI_PERMISSION_NEVER_ASK = "nearby_wifi_permission_never_ask"
    const val LOCATION_PERMISSION_NEVER_ASK = "location_permission_never_ask"

    // 端到端加密首装流程是否完成
    const val E2E_SETUP_COMPLETE = "e2e_setup_complete"

    // 端到端模式
    const val E2E_MODE = "e2e_mode"

    // 旧版 seed 存储的 key
    const val E2E_PARANOID_SEED_B64_LEGACY = "e2e_paranoid_seed_b64"

}
