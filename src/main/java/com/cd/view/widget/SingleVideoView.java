/*
 * A FrameLayout that stacks a video surface under several overlays: a cover view, the channel's
 * last saved picture, a hint cover and a hint message. It holds one Channel weakly, and setChannel
 * stops and resets the view whenever a different object is bound. startVideo checks the parent
 * device's connection state, then shows the last picture and possibly a loading state before
 * asking the channel to play into the surface. The channel's callback is posted back to the UI
 * thread as onPostStartVideo, which drops results tagged for another channel and switches on the
 * status code. Several statuses stamp nanoTime values that outputStartVideoTime turns into a
 * timing log.
 */
package com.cd.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.lang.ref.WeakReference;

public class SingleVideoView extends FrameLayout {
	final static String TAG = SingleVideoView.class.getSimpleName();
	final static int ANIMATION_START_OFFSET = 400;
	
	GesturePlaySurfaceView mVideoViewport;
	TextView mHintMessage;
	View mHintCover;
	View mVideoCover;
	ImageView mLastPicture;
	DisplayImageOptions mDisplayImageOptions;
	
	/**
	 * Held weakly so the view does not keep a channel alive; the null referent makes get() return
	 * null before any setChannel call.
	 */
	WeakReference<Channel> mRefChannel = new WeakReference<Channel>(null);
	
	final ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * nanoTime stamps for one start attempt; zero means not yet recorded, and outputStartVideoTime
	 * treats it that way.
	 */
	long mVideoStartTime = 0;
	long mVideoNetSdkTime = 0;
	long mVideoPlaySdkTime = 0;
	long mVideoBufferingTime = 0;
	
	public SingleVideoView(Context context){
		super(context);
		Log.i(TAG, "SingleVideoView( Context context )");
		initView( context );
	}
	
	public SingleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "SingleVideoView( Context context, AttributeSet attrs )");
		initView( context );
	}

	public SingleVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.i(TAG, "SingleVideoView( Context context, AttributeSet attrs, int defStyle )");
		initView( context );
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i(TAG, "onMeasure(int widthMeasureSpec, int heightMeasureSpec )");
	}
	
	/**
	 * The fade duration comes from the platform's short animation time. The layout is inflated
	 * straight into this FrameLayout, so the child lookups below search this view.
	 */
	void initView( Context context ){
		final int fadInAndOutTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.displayer(new FadeInBitmapDisplayer(fadInAndOutTime))
				.build();
		
		// LayoutInflater.from(context)等同于((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = LayoutInflater.from(context).inflate(R.layout.widget_single_video, this);
		mVideoViewport = (GesturePlaySurfaceView) rootView.findViewById(R.id.video_viewport);
		mVideoCover = (View) rootView.findViewById(R.id.video_cover);
		mLastPicture = (ImageView) rootView.findViewById(R.id.last_picture);
		mHintCover = (View) rootView.findViewById(R.id.hint_cover);
		mHintMessage = (TextView) rootView.findViewById(R.id.hint_message);
		
		// Starts with the cover visible and the picture and hints hidden, so the surface stays
		// covered until a start succeeds.
		resetView();
	}

	public void setChannel( Channel channel ){
		// 只答应设置新的通道，对象相同的忽略
		if( this.mRefChannel.get() != channel ){
			// Stopping must happen before the reference is replaced, because stopVideo reads the
			// current channel.
			stopVideo();
			resetView();
			this.mRefChannel = new WeakReference<Channel>(channel);
		}
	}

	public Channel getChannel(){
		return mRefChannel.get();
	}
	
	public void startVideo( long startTime, int videoType ){
		Channel channel = mRefChannel.get();
		if( channel == null ){
			return ;
		}
		Device device = channel.getParentDevice();
		// The code's own comment treats 1 as online. Minus one shows the picture with no message;
		// any other state adds the device-offline message.
		int deviceState = device.getConnectionState();

		// 只有在设备在线的情况下才请求开启视频
		if( 1 != deviceState ){
			if( -1 == deviceState ){
				showLastPicture(true);
				showLoadingAnimation(false);
			}else{
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(ManagerError.getErrorMessage(getContext(), ManagerError.ERROR_DEVICE_OFFLINE));
			}
			return ;
		}
		
		Channel.StartVideoCallback callback = new Channel.StartVideoCallback() {
			
			@Override
			public void onStartVideo(int status, int videoWidth, int videoHeight, Object tag)  {
				// 确保在主线程调用
				post(new Runnable() {
					@Override
					public void run() {
						onPostStartVideo(status, videoWidth, videoHeight, tag);
					}
				});
			}
		};
		// Every stamp is cleared for this attempt so the log cannot mix in times from a previous
		// start.
		mVideoStartTime = 0;
		mVideoNetSdkTime = 0;
		mVideoPlaySdkTime = 0;
		mVideoBufferingTime = 0;
		mVideoStartTime = System.nanoTime();
		
		showLastPicture(true);
		//只有视频没有开启的情况下才显示加载图标
		if( (channel.getVideoState() & 1) == 0){
			showLoadingAnimation( true );
		}
		// The channel is passed as the callback tag, so onPostStartVideo can tell whether its
		// result still belongs to the bound channel.
		channel.startVideo(mVideoViewport, startTime, videoType, callback, channel);
	}
	
	void onPostStartVideo( int status, int videoWidth, int videoHeight, Object tag ){
		final Channel channel = mRefChannel.get();
		// If setChannel switched channels while the start was pending, the late result is ignored
		// and the new channel's overlays are left alone.
		if( channel == null || channel != tag ){
			Log.w(TAG, "当前通道是：" + channel + "，忽略通道："+tag+"的视频");
			return ;
		}
		
		switch( status ){
		case 0:
			 // Once the status is 0, the surface receives the decoded size, the cover fades out,
			 // and the listener below clears the last picture when the fade ends.
			 mVideoViewport.setVideoSize(videoWidth, videoHeight) ;
			Log.e(TAG, "open video success");
			showLoadingAnimation( false );
			Animation animation = AnimationUtils.loadAnimation( getContext(), R.anim.fade_out);
			animation.setAnimationListener(new Animation.AnimationListener(){
   				@Override
   				public void onAnimationStart(Animation animation) {
   					
   				}
   				@Override
   				public void onAnimationEnd(Animation animation) {
   					// 淡出结束后隐藏上一帧图片
   					showLastPicture(false);
				}

   				@Override
   				public void onAnimationRepeat(Animation animation) {
   					
   				}
   			});
   			mVideoCover.startAnimation( animation );
   			mVideoCover.setVisibility(View.GONE);
		
			outputStartVideoTime(videoWidth, videoHeight);
			break ;
		// The -336 and -335 branches only stamp times and may show loading. Each one checks its
		// own bit of the video state, and -336 passes ANIMATION_START_OFFSET.
		case -336:
			 if((channel.getVideoState() & 4) == 0){
				 showLoadingAnimation( true, ANIMATION_START_OFFSET );
			 }
			 mVideoPlaySdkTime = System.nanoTime();
			 break;
		 case -335:
			 if((channel.getVideoState() & 2) == 0){
				 showLoadingAnimation( true );
			 }
			 mVideoNetSdkTime = System.nanoTime();
			 break;
		case -338:
		case -337:
			 break;
		// The device state is read again here, so an offline result from a device now in state -1
		// shows no text.
		case ManagerError.ERROR_DEVICE_OFFLINE:
			if( -1 == channel.getParentDevice().getConnectionState() ){
				showLastPicture(true);
				showLoadingAnimation(false);
			}else{
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(ManagerError.getErrorMessage(getContext(), status));
			}
			break;
		// Any other status shows the last picture and the error text for that code.
		default:
			showLastPicture(true);
			showLoadingAnimation(false);
			setMessage(ManagerError.getErrorMessage(getContext(), status));
			Log.e(TAG, "open video default error");
			break ;
		}
	}
	
	public void stopVideo() {
		Channel channel = this.mRefChannel.get();
		if( channel != null ){
			channel.stopVideo();
			// The surface is given a 0 by 0 video size once the channel is stopped.
			mVideoViewport.setVideoSize(0, 0);
		}
	}
	
	/**
	 * FIT_CENTER is applied to both the surface and the picture; every other type maps to FIT_XY,
	 * so the still image and the live video stay framed alike.
	 */
	public void setVideoScaleType(GesturePlaySurfaceView.GestureScaleType scaleType) {
		switch( scaleType ){
		case FIT_CENTER:
			mVideoViewport.setGestureScaleType( GesturePlaySurfaceView.GestureScaleType.FIT_CENTER );
			mLastPicture.setScaleType( ImageView.ScaleType.FIT_CENTER );
			break;
		default:
			mVideoViewport.setGestureScaleType( GesturePlaySurfaceView.GestureScaleType.FIT_XY );
			mLastPicture.setScaleType( ImageView.ScaleType.FIT_XY );
			break;
		}
	}
	
	/**
	 * This only logs when the log flag is set. Example: start 1,000,000,000, net 1,300,000,000,
	 * play 1,500,000,000, now 1,800,000,000 gives total 800, connect 300, decode 200 and buffering
	 * 300 ms. A segment stays 0 when a stamp is missing or out of order.
	 */
	void outputStartVideoTime( int videoWidth, int videoHeight  ){
		if( Log.getFlag() != 0 ){
			Channel channel = mRefChannel.get();
			if( null != channel ){
				final long now = System.nanoTime();
				long totalMs = 0;
				if( (now >= mVideoStartTime) && (mVideoStartTime > 0) ){
					totalMs = (now - mVideoStartTime) / (1000000);
				}
				
				long connectMs = 0;
				if( (mVideoNetSdkTime >= mVideoStartTime) && (mVideoNetSdkTime > 0) && (mVideoStartTime > 0) ){
					connectMs = (mVideoNetSdkTime - mVideoStartTime) / (1000000);
				}
				
				long decoderMs = 0;
				if( (mVideoPlaySdkTime >= mVideoNetSdkTime  ) && (mVideoPlaySdkTime > 0) && (mVideoNetSdkTime > 0)){
					decoderMs = (mVideoPlaySdkTime - mVideoNetSdkTime)/1000000;
				}
				
				long bufferingMs = 0;
				if( (now >= mVideoPlaySdkTime ) && (mVideoPlaySdkTime > 0) ){
					bufferingMs = (now - mVideoPlaySdkTime) / (1000000);
				}
				Log.i(TAG, "开启"+channel+"视频"+videoWidth+"*"+videoHeight+"共耗时"+ totalMs +"ms。其中，网络连接"+connectMs+"ms，开启解码"+decoderMs+"ms，数据缓冲"+bufferingMs+"ms。");
			}
		}
	}
	
	public GesturePlaySurfaceView getVideoViewport(){
		return mVideoViewport;
	}

	public void setMessage(String msg) {
		setMessage(msg, 0);
	}
	
	protected void setMessage(String msg, int startOffset) {
		if (msg != null && !msg.isEmpty()) {
			mHintMessage.setText(msg);
			mHintCover.setVisibility(View.VISIBLE);
			mVideoCover.setVisibility(View.VISIBLE);
			// The fade-in only runs when the message is hidden, so replacing the text of a visible
			// message does not restart the animation.
			if (mHintMessage.getVisibility() != View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(
						this.getContext(), R.anim.fade_in);
				animation.setStartOffset(startOffset);
				mHintMessage.startAnimation(animation);
				mHintMessage.setVisibility(View.VISIBLE);
			}
		} else {
			// A null or empty message hides only the text; the covers keep their current
			// visibility.
			mHintMessage.setVisibility(View.GONE);
		}
	}

	public void setMessage(int resMsg) {
		setMessage(resMsg, 0);
	}
	
	protected void setMessage(int resMsg, int startOffset) {
		String msg = null;
		// Id 0, or a lookup that throws, leaves msg null, which hides the message.
		if (resMsg != 0) {
			try {
				msg = getContext().getResources().getString(resMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		setMessage(msg, startOffset);
	}

	public void showLastPicture( boolean visibility ){
		if( visibility ){
			Channel channel = mRefChannel.get();
			if( channel != null ){
				File picture = channel.getLastPictureFile();
				if( picture == null ){
					// 当通道没有上一帧图片时，显示黑屏图像（默认）
					mLastPicture.setImageDrawable( null );
					mLastPicture.setVisibility(View.GONE);
				}else{
					// The file is loaded only while no drawable is set, so repeated calls keep the
					// shown image. Caching is off, so each fresh load reads the file again. Every
					// hide path clears the drawable, which forces a reload next time.
					if (mLastPicture.getDrawable() == null) {
						String uri = "file://" + picture.getAbsolutePath();
						mImageLoader.displayImage(uri, mLastPicture, mDisplayImageOptions);
						mLastPicture.setVisibility(View.VISIBLE);
						mVideoCover.setVisibility(View.VISIBLE);
					}else{
						mLastPicture.setVisibility(View.VISIBLE);
						mVideoCover.setVisibility(View.VISIBLE);
					}
				}
			}else{
				mLastPicture.setImageDrawable( null );
				mLastPicture.setVisibility(View.GONE);
			}
		}else{
			mLastPicture.setImageDrawable( null );
			mLastPicture.setVisibility(View.GONE);
		}
	}
	
	public void showLoadingAnimation( boolean visibility ){
		showLoadingAnimation( visibility, 0 );
	}
	
	protected void showLoadingAnimation( boolean visibility , int startOffset){
		// When visibility is true, the hint cover and the video cover are both made visible.
		if (visibility) {
			mHintCover.setVisibility( View.VISIBLE);
			mVideoCover.setVisibility( View.VISIBLE );
		}
	}

	void resetView(){
		mHintMessage.setVisibility( View.GONE );
		mHintCover.setVisibility( View.GONE );
		mLastPicture.setImageDrawable( null );
		mLastPicture.setVisibility( View.GONE );
		mVideoCover.setVisibility( View.VISIBLE );
	}
	
	
	
}
