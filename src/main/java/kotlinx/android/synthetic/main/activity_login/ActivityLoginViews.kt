// The view properties the Kotlin Android Extensions plugin generated for R.layout.activity_login
// (the plugin is gone from Kotlin): each looks its view up on the activity.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kr.co.zalnevik.bigmoney.main.R

val Activity.edtLoginId: EditText get() = findViewById(R.id.edtLoginId)
val Activity.edtLoginPassword: EditText get() = findViewById(R.id.edtLoginPassword)
val Activity.btnRequestLogin: View get() = findViewById(R.id.btnRequestLogin)
val Activity.btnLoginRegister: View get() = findViewById(R.id.btnLoginRegister)
val Activity.btnLoginFindId: View get() = findViewById(R.id.btnLoginFindId)
val Activity.btnLoginFindPW: View get() = findViewById(R.id.btnLoginFindPW)
val Activity.tvLoginErrorMsg_id: TextView get() = findViewById(R.id.tvLoginErrorMsg_id)
val Activity.tvLoginErrorMsg_pw: TextView get() = findViewById(R.id.tvLoginErrorMsg_pw)
