/*
 * One-shot layout listener. Once layout has happened, it removes itself, arranges the chat area by
 * panel state and refreshes the screen matrix for the view's size.
 */
package app.vod.viewer;

import android.view.View;
import android.view.ViewTreeObserver;

public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
	  public final VodViewer owner;

	  public final View view;

	  public LayoutChangeListener(VodViewer owner, View broadScreenView) {
	    this.owner = owner;
	    view = broadScreenView;
	  }

	  @Override
	  public void onGlobalLayout() {
	   // removeOnGlobalLayoutListener exists from API 16. Older releases only have
	   // removeGlobalOnLayoutListener.
	   if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		  view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	   else
		  view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		  
	    if(owner.panelHidden.get()) {
	    	owner.expandChatView();
	    } else {
	    	owner.scheduleChatLayout();
	    }
	    
	    // The image matrix is refreshed here only when screenSizeChanged returns false.
	    if(!owner.screenMatrix.screenSizeChanged(owner.broadScreenView.getWidth(), owner.broadScreenView.getHeight(), owner.keepAspect)) {
	    	owner.screenMatrix.updateImageMatrix();
	    }
	  }
	}
