/*
 * Presents a login screen, and its companion object holds the login flow that other screens call
 * as well. As the user types, the id and password are checked. startLogin disables the inputs and
 * calls requestLogin, which signs a timestamp with HMAC-SHA256, AES-encrypts the password and
 * sends both through LoginRequester. On success, the account, the nickname and at most one
 * still-valid allowed product are written to AccountPref before the caller's success callback
 * runs. Failures come back as message strings whose prefix decides how they are shown. Closing the
 * screen plays a shrinking circular reveal centered on a passed-in icon position or on the bottom
 * center.
 */
package kr.co.zalnevik.bigmoney.main

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.android.synthetic.main.activity_login.*
import kr.co.zalnevik.bigmoney.main.helper.InputEnabler
import kr.co.zalnevik.bigmoney.main.pref.AccountPref
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper
import kr.co.zalnevik.bigmoney.main.webview.HttpHelper
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

class LoginActivity : AppCompatActivity() {

    /**
     * The id and password checkers set these flags. The editor actions and the login button start
     * a login only when both are true.
     */
    var enableId = false
    var enablePassword = false
    /**
     * These defaults are replaced in onCreate with remote config values. The id checker and the
     * password checker read them on every text change.
     */
    var MAX_ID_LENGTH = 10
    var MAX_PW_LENGTH = 16

    companion object {
        val TAG = "AccountActivity"

        /**
         * The extra holds an "x:y" pixel pair that animateHideCircleEffectFromBottomCenter parses
         * as the center of the closing circle.
         */
        val ICON_POS = "icon_pos"
        /**
         * While this is true, requestLogin returns at once without calling either success or
         * failed.
         */
        var isProcessing = AtomicBoolean(false)

        /**
         * No icon position is passed, so closing this screen animates from the bottom center.
         */
        fun startActivity(act: Activity, requestCode: Int) {
            Intent(act, LoginActivity::class.java).also {
                act.startActivityForResult(it, requestCode)
            }
        }
        fun startActivity(act: Activity, requestCode: Int, closeAnimX: Int, closeAnimY: Int) {
            Intent(act, LoginActivity::class.java).also {
                // The coordinates are encoded as one string. For example, (540, 1800) becomes
                // "540:1800".
                it.putExtra(ICON_POS, "$closeAnimX:$closeAnimY")
                act.startActivityForResult(it, requestCode)
            }
        }

        fun requestLoginWithOriginPassword(act: Activity, userId: String, passwordOrigin: String, success: () -> Unit, failed: (String) -> Unit) {
            requestLogin(act, userId, passwordOrigin, success, failed)
        }
        fun requestLoginWithEncryptedPassword(act: Activity, userId: String, encryptedPassword: String, success: () -> Unit, failed: (String) -> Unit) {
            // If decryption throws, decryptSavingPassword returns "decryptFailed", and that text
            // is sent as the password.
            val passwordOrigin = decryptSavingPassword(encryptedPassword)
            requestLogin(act, userId, passwordOrigin, success, failed)
        }
        private fun requestLogin(act: Activity, userId: String, passwordOrigin: String, success: () -> Unit, failed: (String) -> Unit) {
            SB_DLog.d(TAG, "start Login process")
            if(isProcessing.get()) {
                SB_DLog.e(TAG, "block to duplicate Login process")
                return
            }

            // The user id is appended directly to AUTH_USER_URL with no separator added, so the
            // configured URL must already end where the id belongs.
            val requrl = String.format("%s%s", FBRemoteConfig.fbData.AUTH_USER_URL, userId)
            SB_DLog.e(TAG, "requestLogin requrl: $requrl")
            // The same millisecond timestamp feeds the signature input, the AES IV and the
            // request's timestamp field, so all three must come from this one value.
            val timeStamp = "${System.currentTimeMillis()}"
            val authHeaderAccessKey = FBRemoteConfig.fbData.AUTH_USER_ACCESSKEY
            val authHeaderSecretKey = FBRemoteConfig.fbData.AUTH_USER_SECRETKEY
            var dataToEncrypt = ""
            var dataEncrypted_SHA256 = ""
            var passwordEncrypted = ""

            try {
                // The signature is the HMAC of timestamp followed by access key, keyed with the
                // secret key.
                dataToEncrypt = "${timeStamp}${authHeaderAccessKey}"
                dataEncrypted_SHA256 = encryptSHA256(dataToEncrypt, authHeaderSecretKey)
                // Appending "000" to a 13-digit millisecond timestamp gives exactly 16 characters,
                // which is what encryptAES cuts from its IV string.
                passwordEncrypted = encryptAES(passwordOrigin, "${timeStamp}000", authHeaderSecretKey)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(act, "암호화 모듈 작동 실패", Toast.LENGTH_SHORT).show()
                dataEncrypted_SHA256 = ""
                passwordEncrypted = "error"
            }

            Log.e(TAG, "password encrypted")

            // The "Alert:" prefix makes startLogin's failure handler strip it and show the rest in
            // a dialog instead of a toast.
            if(FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES.isEmpty()) {
                val msg = "Alert:서버의 상품코드를 확인 할 수 없는 상태입니다.\n고객센터로 문의 해 주세요."
                failed(msg)
                return
            }
            // Success and failure reach the callers only through the setSuccess and setFailed
            // handlers attached here.
            LoginRequester(
                url = requrl,
                userPassword = passwordEncrypted,
                timestamp = timeStamp,
                accessKey = authHeaderAccessKey,
                signature = dataEncrypted_SHA256,
                TIME_OUT = 10000
            )
                .setFailed(failed)
                .setSuccess { productList, userInfo ->
                    AccountPref.saveAccountInfo(act, userId, encryptSavingPassword(passwordOrigin), userInfo.userNumber)
                    // The saved password is the AES form from encryptSavingPassword, so a later
                    // requestLoginWithEncryptedPassword can decrypt and replay it.
                    AccountPref.setNickname(act, userInfo.nickname)
                    if(productList.isEmpty()) {
                        AccountPref.saveUserProductInfo(act, "", "", "", "")
                    } else {
                        // Product info is cleared first, so a list with no allowed, unexpired item
                        // leaves the product empty.
                        AccountPref.saveUserProductInfo(act, "", "", "", "")
                        for (item in productList) {
                            // Items whose itemID is not among the allowed codes are skipped
                            // entirely.
                            val productCode = FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES.firstOrNull { it == item.itemID } // 반드시 허용된 상품코드 중 하나여야 한다.
                            if(productCode != null) {
                                val productStartDate = productDateFormatter(item.startDate)
                                val productEndDate = productDateFormatter(item.endDate)
                                AccountPref.saveUserProductInfo(act, item.itemID, item.itemName, productStartDate, productEndDate)
                                AccountPref.savePremiumLog(act)
                                // getRemainDate is read right after the dates are saved. A
                                // negative value clears the entry and the loop tries the next
                                // item; otherwise the loop stops.
                                if (AccountPref.getRemainDate(act) < 0) {
                                    AccountPref.saveUserProductInfo(act, "", "", "", "")
                                } else {
                                    break // 유효한 상품을 뒤의 만료된 상품이 지우지 않게 한다.
                                }
                            }
                        }
                    }
                    // Called only after every preference write above, so the caller sees the
                    // updated account state.
                    success()
                }
                .execute()
        }

        /**
         * Uses the configured SAVING_PASSWORD_IV instead of a timestamp, so the same password
         * always gives the same stored text. On failure, the literal "encryptedFailed" is returned
         * and saved.
         */
        fun encryptSavingPassword(passwordOrigin: String): String {
            val encryptedPassword: String
            try {
                encryptedPassword = encryptAES(passwordOrigin, FBRemoteConfig.fbData.SAVING_PASSWORD_IV, FBRemoteConfig.fbData.AUTH_USER_SECRETKEY)
                return encryptedPassword
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return "encryptedFailed"
            }
        }
        fun decryptSavingPassword(encryptedPassword: String): String {
            val decryptedPassword: String
            try {
                decryptedPassword = decryptAES(encryptedPassword, FBRemoteConfig.fbData.SAVING_PASSWORD_IV, FBRemoteConfig.fbData.AUTH_USER_SECRETKEY)
                return decryptedPassword
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return "decryptFailed"
            }
        }

        /**
         * The key is the UTF-8 bytes of privateKey, and the MAC is returned as Base64 without line
         * breaks. A missing algorithm or a bad key is rethrown as SignatureException, which
         * requestLogin's catch handles.
         */
        fun encryptSHA256(contents: String, privateKey: String): String {
            val sha256_HMAC: Mac
            val secret_key: Key

            try {
                sha256_HMAC = Mac.getInstance("HmacSHA256")
                secret_key = SecretKeySpec(privateKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
                sha256_HMAC.init(secret_key)
                val hash = Base64.encode(sha256_HMAC.doFinal(contents.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
                return String(hash, Charset.forName("UTF-8"))
            } catch (e: NoSuchAlgorithmException) {
                throw SignatureException("error building signature, no such algorithm in device : " + "HmacSHA256" + " ")
            } catch (e: InvalidKeyException) {
                throw SignatureException("error building signature, invalid key " + "HmacSHA256")
            }

        }

        /**
         * The IV string must have at least 16 characters, or substring throws. Those 16 characters
         * are used as UTF-8 bytes, so they must be single-byte characters for the IV to be 16
         * bytes.
         */
        fun encryptAES(contents: String, iv: String, pk: String): String {
            val cipher: Cipher
            val keySpec: Key
            val ivSpec: IvParameterSpec
            val encrypted: ByteArray
            val ivBytes: ByteArray
            val pkbytes: ByteArray
            val encrypt_pk: ByteArray

            // IV는 앞 16자만 사용
            ivBytes = iv.substring(0, 16).toByteArray(Charsets.UTF_8)

            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            // The key is always 32 bytes. A shorter key is zero-padded and a longer one is cut.
            // For example, a 10-byte secret fills bytes 0..9 and leaves 10..31 as zero, while a
            // 40-byte secret keeps only its first 32 bytes.
            pkbytes = ByteArray(32)
            encrypt_pk = pk.toByteArray(Charset.forName("UTF-8"))

            val len = encrypt_pk.size

            if (len > pkbytes.size) {
                System.arraycopy(encrypt_pk, 0, pkbytes, 0, pkbytes.size)
            } else {
                System.arraycopy(encrypt_pk, 0, pkbytes, 0, len)
            }

            keySpec = SecretKeySpec(pkbytes, "AES")
            ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            encrypted = cipher.doFinal(contents.toByteArray(Charset.forName("UTF-8")))
            // Ciphertext is returned as single-line Base64, the same form decryptAES decodes.
            val hash = Base64.encode(encrypted, Base64.NO_WRAP)
            return String(hash, Charset.forName("UTF-8"))
        }

        /**
         * Reverses encryptAES. The input must be Base64 made from the same IV string and key, or
         * doFinal throws, for example on bad padding.
         */
        fun decryptAES(contents: String, iv: String, pk: String): String {
            val cipher: Cipher
            val keySpec: Key
            val ivSpec: IvParameterSpec
            val b = Base64.decode(contents, Base64.NO_WRAP)
            val ivBytes: ByteArray
            val pkbytes: ByteArray
            val encrypt_pk: ByteArray
            val decrypted: ByteArray

            // IV는 앞 16자만 사용
            ivBytes = iv.substring(0, 16).toByteArray(Charsets.UTF_8)
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // The key bytes are built exactly as in encryptAES, which is required for decryption
            // to match.
            pkbytes = ByteArray(32)
            encrypt_pk = pk.toByteArray(Charset.forName("UTF-8"))
            val len = encrypt_pk.size

            if (len > pkbytes.size) {
                System.arraycopy(encrypt_pk, 0, pkbytes, 0, pkbytes.size)
            } else {
                System.arraycopy(encrypt_pk, 0, pkbytes, 0, len)
            }

            keySpec = SecretKeySpec(pkbytes, "AES")
            ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            decrypted = cipher.doFinal(b)

            return String(decrypted, Charset.forName("UTF-8"))
        }

        /**
         * Turns an 8-character compact date into dash-separated form, for example "12345678" into
         * "1234-56-78". A 10-character value with a dash is returned unchanged, and anything else
         * becomes "N/A".
         */
        fun productDateFormatter(date: String): String {
            if (date.length == 8) {
                val year = date.substring(0, 4)
                val month = date.substring(4, 6)
                val day = date.substring(6, 8)
                return "$year-$month-$day"
            }
            else if(date.length == 10 && date.contains("-")) {
                return date
            }
            return "N/A"
        }

        /**
         * A user counts as logged in whenever a non-empty user id is stored.
         */
        fun isLoginedUser(context: Context): Boolean {
            val userId = getUserId(context)
            return userId.length > 0
        }
        fun getNickname(context: Context): String {
            val nickname = AccountPref.getNickname(context)
            // An empty stored nickname falls back to the defaultNickName string resource.
            return if(nickname.length == 0) context.getString(R.string.defaultNickName) else nickname
        }
        fun logout(context: Context) {
            AccountPref.removeAccountInfo(context)
        }
        fun getUserId(context: Context): String {
            return AccountPref.getUserId(context)
        }
    }

    var iconPos:String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // iconPos stays empty when the extra is absent, which selects the bottom-center animation
        // origin.
        intent.extras?.getString(ICON_POS)?.let { iconPos = it }

        // The limits must be set here, before initButtons attaches the checkers that read them.
        MAX_ID_LENGTH = FBRemoteConfig.fbData.MAX_ID_LENGTH.toInt()
        MAX_PW_LENGTH = FBRemoteConfig.fbData.MAX_PW_LENGTH.toInt()

        initButtons()
    }
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        actFinish()
    }
    private fun initButtons() {
        // 초기에는 에러 메시지를 비운다.
        tvLoginErrorMsg_id.text = ""
        tvLoginErrorMsg_pw.text = ""

        edtLoginId.requestFocus(0)
        // InputEnabler is given the login button and the id checker.
        edtLoginId.addTextChangedListener(
            InputEnabler(
                btnRequestLogin,
                inputChecker_userId
            )
        )
        // With a valid id, focus moves to the password field and false is returned. Otherwise true
        // is returned and the action is consumed.
        edtLoginId.setOnEditorActionListener(TextView.OnEditorActionListener { tv, actionId, keyEvent->
            if(actionId != EditorInfo.IME_FLAG_NO_ENTER_ACTION && enableId) {
                edtLoginPassword.requestFocus()
                return@OnEditorActionListener false
            }
            return@OnEditorActionListener true
        })
        edtLoginPassword.addTextChangedListener(
            InputEnabler(
                btnRequestLogin,
                inputChecker_userPassword
            )
        )
        // A login starts only when both the id and the password are currently valid.
        edtLoginPassword.setOnEditorActionListener(TextView.OnEditorActionListener { tv, actionId, keyEvent->
            if(actionId != EditorInfo.IME_FLAG_NO_ENTER_ACTION && enableId && enablePassword) {
                startLogin()
                return@OnEditorActionListener false
            }
            return@OnEditorActionListener true
        })
        // The click is guarded by the same two flags as the editor action.
        btnRequestLogin.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(enableId && enablePassword) {
                    startLogin()
                }
            }
        })
        // An empty configured URL shows a toast instead of opening a page. The find-id and
        // find-password buttons follow the same rule.
        btnLoginRegister.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val registerUrl = FBRemoteConfig.fbData.MEMBER_REGISTER_URL
                if(registerUrl.isEmpty()) {
                    Toast.makeText(this@LoginActivity, "준비 중 입니다...", Toast.LENGTH_SHORT).show()
                } else {
                    HttpHelper.openWebPage(this@LoginActivity, registerUrl)
                }
            }
        })
        btnLoginFindId.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val findIdUrl = FBRemoteConfig.fbData.MEMBER_FIND_ID_URL
                if(findIdUrl.isEmpty()) {
                    Toast.makeText(this@LoginActivity, "준비 중 입니다...", Toast.LENGTH_SHORT).show()
                } else {
                    HttpHelper.openWebPage(this@LoginActivity, findIdUrl)
                }
            }
        })
        btnLoginFindPW.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val findPWUrl = FBRemoteConfig.fbData.MEMBER_FIND_PW_URL
                if(findPWUrl.isEmpty()) {
                    Toast.makeText(this@LoginActivity, "준비 중 입니다...", Toast.LENGTH_SHORT).show()
                } else {
                    HttpHelper.openWebPage(this@LoginActivity, findPWUrl)
                }
            }
        })
    }
    /**
     * Accepts only ASCII letters and digits, up to MAX_ID_LENGTH. With a limit of 10, "abc123"
     * passes, "abc_1" fails the pattern and an 11-character id fails the limit. The return value
     * also depends on the last password result.
     */
    var inputChecker_userId: InputEnabler.InputChecker = object:
        InputEnabler.InputChecker {
        val HANGUL_2_BYTE_ENCODING = "euc-kr"
        val MIN_ID_LENGTH = 1

        override fun check(text: CharSequence): Boolean {
            val textLength = text.length
            if(textLength == 0) {
                errorMsgChange_id("")
                enableId = false
                return false
            } else {
                val inputData = text.toString()
                val inputLength = inputData.length

                // The anchored pattern must match the whole text, so any space or non-ASCII
                // character fails.
                val idPattern = Pattern.compile("^[a-zA-Z0-9]+$");

                if(idPattern.matcher(text).matches() == false) {
                    val errMsg = getString(R.string.pleaseKeepTheInputType)
                    errorMsgChange_id(errMsg)
                    enableId = false
                } else if (inputLength < MIN_ID_LENGTH) {
                    errorMsgChange_id("")
                    enableId = false
                } else if (inputLength > MAX_ID_LENGTH) {
                    val errMsg = getString(R.string.pleaseKeepTheInputLimit)
                    errorMsgChange_id(errMsg)
                    enableId = false
                } else {
                    errorMsgChange_id("")
                    enableId = true
                }
            }
            // This is true only when the stored password flag is also true, so typing a valid id
            // alone never enables login.
            return if (enableId && enablePassword)
                true
            else
                false
        }
    }
    /**
     * Any characters are allowed in the password; only its length is checked.
     */
    var inputChecker_userPassword: InputEnabler.InputChecker = object:
        InputEnabler.InputChecker {
        val HANGUL_2_BYTE_ENCODING = "euc-kr"
        val MIN_PW_LENGTH = 1

        override fun check(text: CharSequence): Boolean {
            val textLength = text.length
            if(textLength == 0) {
                errorMsgChange_pw("")
                enablePassword = false
                return false
            } else {
                val inputData = text.toString()
                val inputLength = inputData.length

                if (inputLength < MIN_PW_LENGTH) {
                    errorMsgChange_pw("")
                    enablePassword = false
                }
                // This if/else always sets enablePassword for non-empty text. For example, with a
                // limit of 16, 17 characters show the limit message and 16 characters pass.
                if (inputLength > MAX_PW_LENGTH) {
                    val errMsg = getString(R.string.pleaseKeepTheInputLimit_Password)
                    errorMsgChange_pw(errMsg)
                    enablePassword = false
                } else {
                    errorMsgChange_pw("")
                    enablePassword = true
                }
            }

            return if (enableId && enablePassword)
                true
            else
                false
        }
    }
    private fun disableLoginInputViews() {
        edtLoginId.isEnabled = false
        edtLoginPassword.isEnabled = false
        btnRequestLogin.isEnabled = false
    }
    private fun enableLoginInputViews() {
        edtLoginId.isEnabled = true
        edtLoginPassword.isEnabled = true
        btnRequestLogin.isEnabled = true
    }
    /**
     * The inputs are disabled before the request, so no second login can start while one is
     * pending. Each callback below re-enables them.
     */
    private fun startLogin() {
        val id = edtLoginId.text.toString().trim()
        // Both values are trimmed here, while the checkers validated the untrimmed text.
        val password = edtLoginPassword.text.toString().trim()

        disableLoginInputViews()

        requestLoginWithOriginPassword(this, id, password,
            successLogin@{
                // The result is set before actFinish, and finish runs only after the closing
                // animation ends.
                setResult(MainActivity.ACT_RESULT_LOGIN_REFRESH)
                actFinish()
                enableLoginInputViews()
            },
            failedLogin@{
                // Removes the six-character "Alert:" prefix and shows the remaining text in a
                // simple dialog.
                if(it.startsWith("Alert:")) {
                    val alertMessage = it.substring(6)
                    AlertDialogHelper.openSimpleAlert(this, alertMessage)
                } else if (it.startsWith("HTTP=")) {
                    val response = it.substring(6)
                    AlertDialogHelper.openSimpleAlert(this, "HTTP 통신이 원활하지 않습니다.\n\n(${response})")
                } else {
                    // Any message without a known prefix is shown as a short toast.
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
                enableLoginInputViews()
            }
        )
    }
    private fun errorMsgChange_id(msg: String) {
        tvLoginErrorMsg_id.text = msg
    }

    private fun errorMsgChange_pw(msg: String) {
        tvLoginErrorMsg_pw.text = msg
    }



    /**
     * Finishing is deferred to the animation's end callback, so the screen closes only after the
     * circle has shrunk.
     */
    private fun actFinish() {
        animateHideCircleEffectFromBottomCenter() { finish() }
    }
    private fun animateHideCircleEffectFromBottomCenter(finished: () -> Unit) {
        // Animates the whole content view, so it must already be laid out for its width and height
        // to be non-zero.
        val root = findViewById<View>(android.R.id.content)

        val width = root.width.toDouble()
        val height = root.height.toDouble()
        val bottomMenuHeight = resources.getDimension(R.dimen.bottomMenuHeight_P).toDouble()


        var cx = 0
        var cy = 0
        // Compute the coordinates of the center bottom
        if(iconPos.isEmpty()) {
            // The default center is the horizontal middle, half a bottom menu height above the
            // bottom. On a 1080×1920 root with a 150 px menu, that gives (540, 1845).
            cx = root.width / 2
            cy = root.height - (bottomMenuHeight / 2).toInt()
        } else {
            // iconPos must be "x:y" with two integers, or split and toInt throw.
            val posArr = iconPos.split(":")
            cx = posArr[0].toInt()
            cy = posArr[1].toInt()
        }

        val finalRadius = Math.hypot(bottomMenuHeight, bottomMenuHeight).toFloat()

        // Starting at the root's diagonal length covers the whole view from any center, then the
        // circle shrinks to 0 over 500 ms.
        val anim = ViewAnimationUtils.createCircularReveal(root, cx, cy, Math.hypot(width, height).toFloat(), 0f)
        root.setBackgroundColor(Color.TRANSPARENT)
        anim.duration = 500
        anim.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator?) {

            }
            override fun onAnimationEnd(animator: Animator?) {
                // The root is hidden before the callback runs, so the view does not reappear at
                // full size before the activity closes.
                root.setVisibility(View.GONE);
                finished()
            }

            override fun onAnimationCancel(animator: Animator?) {

            }

            override fun onAnimationStart(animator: Animator?) {

            }
        })
        anim.start()
    }
}
