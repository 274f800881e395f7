package kr.co.zalnevik.bigmoney.main.fcm

/**
 * Fcm 등록 데이터
 */
data class FCMRegData(
        val urlAddUser: String, //최신 토큰 전송 url
        val uid: String, //단말기의 ID
        val userId: String, //단말기의 전화번화
        val productCode: String, //지정 해주세요
        val deviceString: String, //단말기의 고유정보
        val agreePush: Boolean //푸시수신여부
)
