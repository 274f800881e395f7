/*
 * Lets the user pan and pinch-zoom an image in an ImageView through a Matrix, keeping the scale
 * between a fit-to-screen value and 7 and the image bounded by the screen edges. setSizes derives
 * the fit scale, onTouch turns finger motion into translations and scales, and updateImageMatrix
 * clamps the result and applies it to the view. The Y scale is stored negative, so the image is
 * drawn flipped vertically.
 */
package kr.co.zalnevik.libanchorlive.utility;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ScreenMatrixContoller implements View.OnTouchListener{
	
	////////////////////////////////////////////////////////////////////// 필드 ////////////////////////////////////////////////////////////////////////////////

	public String TAG = "ScreenMatrixContoller";

	/**
	 * When true, onTouch ignores every event and returns false; this is set by a null ImageView or
	 * by unusedController.
	 */
	public boolean UNUSABLE = false;

	public ImageView imageView;
	public int resourceWidth, resourceHeight;
	public int screenWidth, screenHeight;

	public Matrix matrix = new Matrix();
	/**
	 * The smaller of the per-axis screen-to-image ratios, used as the lowest allowed zoom; it
	 * stays 0 until setSizes runs.
	 */
	public float fitScale = 0f;
	public ALIGN align = ALIGN.CENTER;

	public float[] matrixValues = new float[9];
	
	// 터치 상태
	public enum MODE {
		NONE,
		DRAG,
		ZOOM
	};
	public enum ALIGN {
		CENTER(0),
		TOP(1),
		;
		
		public int num;
		private ALIGN(int n) { num = n; }
		public int Int() { return this.num; }


	    public static ALIGN define(int value) {
	        for (ALIGN aln : ALIGN.values()) {
	            if (aln.Int() == value) return aln;
	        }
	        return ALIGN.CENTER;
	    }

		public static String convertString(int value) {
	        String name = String.valueOf(value);
	        for (ALIGN aln : ALIGN.values()) {
	            if (aln.Int() == value) {
	            	name = aln.toString();
	                break;
	            }
	        }
	        return name;
	    }

	}
	// 터치 처리
	public MODE mode = MODE.NONE;
	public PointF startPoint = new PointF();              
	public PointF lastPoint = new PointF();                  
	public PointF midPoint = new PointF();                
	public float oldDistance = 1f;
	public float scale = 1.f;
	public long downTime = 0;

	

	
	
	////////////////////////////////////////////////////////////////////// 메소드 ////////////////////////////////////////////////////////////////////////////////	
	/** 기본 생성자*/
	public ScreenMatrixContoller(ImageView imageView)
	{
		//작동할 이미지뷰 설정
		setImageView(imageView);
	}

	/** screen, resource 사이즈 설정 */
	public final void setSizes(final int resourceW, final int resourceH, final int screenW, final int screenH)
	{
		//뷰사이즈와 계산을 위한 기본사이즈 설정
		resourceWidth = resourceW;
		resourceHeight = resourceH;
		screenWidth = screenW;
		screenHeight = screenH;
		
		//resourceSize가 0이면 screenSize로 대체
		SB_DLog.secretD(TAG, "resourceSize : "+resourceW+"/"+resourceH);
		// A zero image dimension falls back to the screen size, giving a fit scale of 1.
		if(resourceW == 0 || resourceH == 0){
			SB_DLog.secretD(TAG, "screenSize is zero. fix equal to viewSize");
			resourceWidth = screenW;
			resourceHeight = screenH;
		}
		
		SB_DLog.secretD(TAG, "screenSize : "+screenWidth+"/"+screenHeight);

		//screen에 resource를 꽉차게 들어오게 하는 비율값 설정
		float scaleX = (float)screenW/(float)resourceWidth;
		float scaleY = (float)screenH/(float)resourceHeight;
		SB_DLog.secretD(TAG, "fitScaleX < fitScaleY : "+scaleX+" < "+scaleY);
		// For example, a 720x1280 image on a 1080x1920 screen gives 1.5 on both axes. A 500x500
		// image on 1000x500 gives 2 and 1, so fitScale is 1 and the whole image stays visible.
		if(scaleX < scaleY){
			fitScale = scaleX;
		}else{
			fitScale = scaleY;
		}
	}

	
	
	/** view touch 처리*/
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		if(UNUSABLE)
			return false;

		boolean isTerminateAction = false;

		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {//터치이벤트 Action
		case MotionEvent.ACTION_DOWN:
			
			SB_DLog.secretD(TAG, "Touch - ACTION_DOWN");
			// Each gesture starts from the matrix the view is showing now.
			matrix.set(imageView.getImageMatrix());
			startPoint.set(event.getX(), event.getY());
			lastPoint.set(event.getX(), event.getY());
			mode = MODE.DRAG;
			downTime = System.nanoTime();

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			
			SB_DLog.secretD(TAG, "Touch - ACTION_POINTER_DOWN");
			
			// Clearing downTime makes the tap test on lifting measure from zero rather than from
			// the first finger's press.
			downTime = 0;
			
			oldDistance = spacing(event);
			// Fingers within 10 px of each other stay in the earlier mode, which also keeps later
			// ratio divisions away from tiny distances.
			if (oldDistance > 10f) {
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = MODE.ZOOM;
			}
			break;

		case MotionEvent.ACTION_UP:    
				
		case MotionEvent.ACTION_POINTER_UP:

			mode = MODE.NONE;
			SB_DLog.secretD(TAG, "Touch - ACTION_UP");
			SB_DLog.secretD(TAG, "touch time check : "+(System.nanoTime() - downTime)+" < "+ 200 * 1000000L);
			
			// A lift within 200 ms with under 30 px of total travel counts as a tap, and only a
			// tap returns true; for example, 10 px right and 5 px down gives 15, which is a tap. A
			// slower lift falls through to the move case, which, with mode now NONE, just
			// reapplies the clamps.
			if(System.nanoTime() - downTime < 200 * 1000000L){
				float moveX = event.getX() - startPoint.x;
				float moveY = event.getY() - startPoint.y;
				float absMoveX = Math.abs(moveX);
				float absMoveY = Math.abs(moveY);
				SB_DLog.secretD(TAG, "move up : "+(Math.abs(moveX) + Math.abs(moveY))+" / x: "+absMoveX+" y: "+absMoveY );
				if(absMoveX + absMoveY < 30){
					isTerminateAction = true;
				}
				return isTerminateAction;
			}
		case MotionEvent.ACTION_MOVE:
			
			SB_DLog.secretD(TAG, "Touch - ACTION_MOVE");
			
			if (mode == MODE.DRAG) {
				float moveX = event.getX() - lastPoint.x;
				float moveY = event.getY() - lastPoint.y;
				
				// Panning moves by half the finger travel times the current scale, so at scale 2 a
				// 100 px drag moves the image 100 px.
				matrix.postTranslate(moveX * (0.5f * scale), moveY  * (0.5f * scale));
				
				lastPoint.set(event.getX(), event.getY());
			} else if (mode == MODE.ZOOM) {
				float newDist = spacing(event);
				SB_DLog.secretD(TAG, "scr-newDist=" + newDist);
				if (newDist > 10f) {
					// Scales by the change in finger distance about the midpoint set at
					// pointer-down: going from 100 to 150 px scales by 1.5, and 150 becomes the
					// new base.
					float newDistNormal = (newDist / oldDistance);
					matrix.postScale(newDistNormal, newDistNormal, midPoint.x, midPoint.y);
					oldDistance = newDist;
				}
			}
			
			updateImageMatrix();

			break;
		}
		
		return isTerminateAction; // indicate event was handled	
	}
	
	/**resourceSize 변경시 setSizes로 변경사항 반영, 뷰강제영향(resetScale, option), default true*/
	public boolean resourceSizeChanged(final int resourceW, final int resourceH){
		return this.resourceSizeChanged(resourceW, resourceH, true);
	}
	
	/**resourceSize 변경시 setSizes로 변경사항 반영, 뷰강제영향(resetScale, option)*/
	public boolean resourceSizeChanged(final int resourceW, final int resourceH, boolean resetScale){

		// Reacts when the width or the height differs; the same size returns false.
		if(resourceWidth != resourceW || resourceHeight != resourceH){
			setSizes(resourceW, resourceH, screenWidth, screenHeight);

			// postScale(0, 0) collapses the scale to zero, and updateImageMatrix then raises it to
			// fitScale, so the image resets to fit the new size.
			if(resetScale) matrix.postScale(0, 0);
			updateImageMatrix();
			
			return true;
		}
		return false;
	}
	
	/**screenSize 변경시 setSizes로 변경사항 반영, 뷰강제영향(resetScale, option) default true*/
	public boolean screenSizeChanged(final int screenW, final int screenH){
		return this.screenSizeChanged(screenW, screenH, true);
	}
	
	/**screenSize 변경시 setSizes로 변경사항 반영, 뷰강제영향(resetScale, option)*/
	public boolean screenSizeChanged(final int screenW, final int screenH, boolean resetScale){
		// Same rule: either dimension may differ.
		if(screenWidth != screenW || screenHeight != screenH){
			setSizes(resourceWidth, resourceHeight, screenW, screenH);
			
			if(resetScale) matrix.postScale(0, 0);
			updateImageMatrix();
			
			return true;
		}
		return false;
	}
	
	/**새롭게 이미지뷰를 등록, null일 경우 등록 하지 않고 사용중지 상태, Target 강제영향 있음*/
	public void setImageView(ImageView imageView)
	{
		//유효한 참조값을 판단하여 사용
		if(imageView != null){
			this.imageView = imageView;
			this.imageView.setVisibility(View.VISIBLE);
			this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			UNUSABLE = false;
		}else{
			UNUSABLE = true;
			SB_DLog.debugW(TAG, "can't register null ImageView. matrixController set to unsused mode");
		}
	}
	
	/** 컨트롤러 사용중지 */
	public void unusedController()
	{
		UNUSABLE = true;
	}
	
	/** 컨트롤러 사용 재개 */
	public void useController()
	{
		UNUSABLE = false;
	}
	
	public void setAlign(final ALIGN align)
	{
		this.align = align;
	}
	/** 두 손가락 사이의 거리 계산
	 * 
	 * @param event 터치 이벤트
	 */
	public final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.abs(Math.sqrt(x * x + y * y));
	}

	/**최종 상용구 결과를 imageView에 적용*/
	public void updateImageMatrix() {

		SB_DLog.secretD(TAG, "updateImageMatrix");

	    float screenX = screenWidth;
	    float screenY = screenHeight;

		matrix.getValues(matrixValues); // 매트릭스 값을 가져온다.
		
		//반전되었을 때 고려해서 절대값 사용
		matrixValues[Matrix.MSCALE_Y] = Math.abs(matrixValues[Matrix.MSCALE_Y]);
		
		float MAX_SCALE = 7.f;
		
		// Out-of-range scales reset both axes together; for example, 8 on X becomes 7 on both, and
		// 0.8 under a fitScale of 1 becomes 1 on both.
		if(matrixValues[Matrix.MSCALE_X] > MAX_SCALE || matrixValues[Matrix.MSCALE_Y] > MAX_SCALE){
			matrixValues[Matrix.MSCALE_Y] = MAX_SCALE;
			matrixValues[Matrix.MSCALE_X] = MAX_SCALE;
		}else if(matrixValues[Matrix.MSCALE_X] < fitScale || matrixValues[Matrix.MSCALE_Y] < fitScale){
			//충분히 들어가게 강제
				matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = fitScale;
		}
		

	    float movedX = matrixValues[Matrix.MTRANS_X];
	    float rebasedImgX = resourceWidth * matrixValues[Matrix.MSCALE_X];
	    // fullScreen is the screen width left over by the scaled image. If it is not negative the
	    // image is centred; otherwise the left edge is held between fullScreen and 0 so no gap
	    // shows. For example, a screen 1000 wide and an image 1500 wide give -500, so x stays
	    // within -500 to 0.
	    float fullScreen = screenX - (rebasedImgX);
	    if(fullScreen >= 0) {
	        matrixValues[Matrix.MTRANS_X] = fullScreen / 2;
	    } else {
	        if(movedX < fullScreen) {
	            matrixValues[Matrix.MTRANS_X] = fullScreen;
	        }
	        else if(movedX >= 0) {
	            matrixValues[Matrix.MTRANS_X] = 0;

	        }
	    }

	    movedX = matrixValues[Matrix.MTRANS_Y];
	    rebasedImgX = resourceHeight * matrixValues[Matrix.MSCALE_Y];
	    fullScreen = screenY - (rebasedImgX);
	    // Because of the negative scale, the image spans from MTRANS_Y minus its scaled height up
	    // to MTRANS_Y. With a screen 1000 high and an image 600 high, CENTER sets 800, covering
	    // 200 to 800, and TOP sets 600, covering 0 to 600.
	    if(fullScreen >= 0) {
	    	if(align == ALIGN.CENTER){
	    		matrixValues[Matrix.MTRANS_Y] = screenY - fullScreen / 2;
	    	}else if(align == ALIGN.TOP){
	    		matrixValues[Matrix.MTRANS_Y] = screenY - (fullScreen);
	    	}
	    } else {
	        // A taller image keeps MTRANS_Y between screenY and its own scaled height, leaving no
	        // gap at the top or bottom.
	        if(movedX > rebasedImgX) {
	            matrixValues[Matrix.MTRANS_Y] = rebasedImgX;
	        }
	        else if(movedX <= screenY) {
	            matrixValues[Matrix.MTRANS_Y] = screenY;
	        }
	    }
		// The flip is restored before the values are stored, while scale keeps the positive X
		// value for drag speed.
		matrixValues[Matrix.MSCALE_Y] = -matrixValues[Matrix.MSCALE_Y];
	    scale = matrixValues[Matrix.MSCALE_X];
	    SB_DLog.secretD(TAG, "matrix - posX : "+matrixValues[Matrix.MTRANS_X]+" / posY : "+matrixValues[Matrix.MTRANS_Y]);
	    SB_DLog.secretD(TAG, "matrix - scaleX : "+matrixValues[Matrix.MSCALE_X]+" / scaleY : "+matrixValues[Matrix.MSCALE_Y]);
		matrix.setValues(matrixValues);

		imageView.setImageMatrix(matrix);
	}
}
