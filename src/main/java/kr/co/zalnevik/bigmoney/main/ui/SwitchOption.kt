/*
 * Wraps an inflated option row with a title, a subtitle and a switch, and can only be built
 * through create. setInfo fills in the texts, the switch state and whether the switch is shown.
 * setCallback makes each click on the row call a callback and then flip the switch.
 */
package kr.co.zalnevik.bigmoney.main.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView

class SwitchOption private constructor() {
    var rootView: View? = null

    var tvTitle: TextView? = null

    var tvSubTitle: TextView? = null

    var switch: Switch? = null

    /**
     * true 면 switch 가 보여지고, false 면 숨겨진다.
     */
    var switchVisible: Boolean = true

    fun setInfo(title:String, subTitle:String, switchValue:Boolean, switchVisible: Boolean = true) {
        // The click listener reads this field when a click happens, so calling setInfo after
        // setCallback still changes the click behaviour.
        this.switchVisible = switchVisible

        tvTitle?.text = title
        tvSubTitle?.text = subTitle

        if(switchVisible) {
            switch?.visibility = View.VISIBLE
        } else {
            switch?.visibility = View.GONE
        }

        switch?.isChecked = switchValue
    }

    /**
     * 클릭 시 switch 상태를 토글하고 해당 callback 을 호출한다.
     * switch 가 숨겨져 있으면 항상 callback_On 을 호출한다.
     */
    fun setCallback(callback_On: () -> Unit, callback_Off: () -> Unit) {
        rootView?.setOnClickListener {
            if(switchVisible.not()) {
                callback_On()
            } else {
                // The callback is chosen from the state before the toggle; a checked switch calls
                // callback_Off and then becomes unchecked.
                val checked = switch!!.isChecked
                if (checked) {
                    callback_Off()
                } else {
                    callback_On()
                }

                switch!!.isChecked = checked.not()
                // This branch needs a switch to have been found, otherwise the !! throws on click.
                switch!!.invalidate()
            }
        }
    }

    companion object {
        fun create(
            layoutInflater:LayoutInflater,
            resid_layout:Int,
            resid_switch:Int,
            resid_title: Int,
            resid_subTitle: Int
        ): SwitchOption {
            val option = SwitchOption()
            // Inflated with no parent, so the caller must add rootView to a container.
            option.rootView = layoutInflater.inflate(resid_layout, null)
            option.switch = option.rootView!!.findViewById(resid_switch)
            option.tvTitle = option.rootView!!.findViewById(resid_title)
            option.tvSubTitle = option.rootView!!.findViewById(resid_subTitle)
            return option
        }
    }
}
