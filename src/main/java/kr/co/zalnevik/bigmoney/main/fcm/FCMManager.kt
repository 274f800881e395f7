package kr.co.zalnevik.bigmoney.main.fcm

/**
 * One shared holder, so every caller sees the same processor state.
 */
object FCMManager {
    // fcm 구독 서비스 채널
    const val SERVICES_CHANNEL = "1011"

    // FCM 처리 인스턴스
    val instance = FCMProcessor()
}
