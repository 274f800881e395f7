/*
 * Shows one notice popup inside a container the caller supplies. Each open method inflates one of
 * three layouts (image, image with buttons, or title with message), adds it to the container and
 * makes the container visible. The container and the inflated view are kept in vParent and vPopup.
 * The button methods therefore work only after an open call, and closePopup detaches the view and
 * hides the container again.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import kr.co.zalnevik.bigmoney.R

class NoticePopup {
    var vParent: ViewGroup? = null
    /**
     * Holds the most recently inflated popup, and each open call replaces it. Close the current
     * popup before opening another, because closePopup removes only the view held here.
     */
    var vPopup: View? = null

    fun openPopup_OneImage(layoutInflater: LayoutInflater, parent: ViewGroup, imageUrl: String) {
        vParent = parent
        // The layout is inflated without a root, so addView gives it the parent's default layout
        // params.
        vPopup = layoutInflater.inflate(R.layout.oneimage_popup_layout, null)
        vPopup?.let { vPopup ->
            val imageView = vPopup.findViewById<ImageView>(R.id.popupImageView)
            // Glide is bound to the parent view's lifecycle, and fitCenter scales the whole image
            // to fit inside the ImageView.
            Glide.with(parent).load(imageUrl).fitCenter().into(imageView)
            vParent?.addView(vPopup)
        }
        vParent?.visibility = View.VISIBLE
    }

    fun openPopup_OneImageTwoButton(layoutInflater: LayoutInflater, parent: ViewGroup, imageUrl: String) {
        vParent = parent
        vPopup = layoutInflater.inflate(R.layout.oneimage_popup_layout_twobutton, null)
        vPopup?.let { vPopup ->
            val imageView = vPopup.findViewById<ImageView>(R.id.popupImageView)
            Glide.with(parent).load(imageUrl).into(imageView)
            vParent?.addView(vPopup)
        }
        vParent?.visibility = View.VISIBLE
    }

    fun openPopup_SimpleText(layoutInflater: LayoutInflater, parent: ViewGroup, title: String, msg: String) {
        vParent = parent
        vPopup = layoutInflater.inflate(R.layout.simpletext_popup_layout, null)
        vPopup?.let { vPopup ->
            vPopup.findViewById<TextView>(R.id.tvSimpleTextPopupTitle).text = title
            vPopup.findViewById<TextView>(R.id.tvSimpleTextPopupMsg).text = msg
            vParent?.addView(vPopup)
        }
        vParent?.visibility = View.VISIBLE
    }

    /**
     * Sets the label and click handler on the current popup's left button and makes it visible.
     * Nothing happens when no popup is open or the layout has no such button.
     */
    fun addListener_LeftButton(btnName: String, listener: (View)-> Unit) {
        vPopup?.findViewById<TextView>(kr.co.zalnevik.sugeubmaster.R.id.btnPopupLeft)?.let {
            it.text = btnName
            it.setOnClickListener(listener)
            it.visibility = View.VISIBLE
        }
    }

    fun addListener_RightButton(btnName: String, listener: (View)-> Unit) {
        vPopup?.findViewById<TextView>(kr.co.zalnevik.sugeubmaster.R.id.btnPopupRight)?.let {
            it.text = btnName
            it.setOnClickListener(listener)
            it.visibility = View.VISIBLE
        }
    }

    fun addListener_ExtraButton(btnName: String, listener: (View)-> Unit) {
        vPopup?.findViewById<TextView>(R.id.btnPopupExtra)?.let {
            it.text = btnName
            it.setOnClickListener(listener)
            it.visibility = View.VISIBLE
        }
    }

    /**
     * The view stays in vPopup after removal, so calling a button method now still edits the
     * detached view.
     */
    fun closePopup() {
        vParent?.removeView(vPopup)
        vParent?.visibility = View.GONE
    }
}
