/*
 * Shows live video as a paged grid: a ViewPager whose adapter splits the channels of a set of
 * devices into pages of rows × columns and binds each page's cells to those channels. The outer
 * view is a thin facade, and nearly all state lives in the adapter: the device list, the flattened
 * channel list, grid size, playback, gesture and record settings. The ViewPager drives the adapter
 * through instantiateItem, destroyItem and setPrimaryItem. Any change to the devices or the grid
 * size rebuilds the channel list and page count, and notifyDataSetChanged then makes stale pages
 * rebuild, because each page view carries the adapter's hash as its tag. Only the primary page is
 * played, snapshotted or recorded, and a per-cell gesture handler turns taps, long presses and
 * vertical drags into item callbacks, grid switches and brightness or volume steps. Callers pair
 * onResume with onPause, so the connection receiver is registered only between them and every
 * device is stopped on pause.
 */
package com.cd.view.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cd.view.manager.ManagerError;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;
import com.cd.view.util.AdjustBrightness;
import com.cd.view.util.Log;
import com.cd.view.widget.GesturePlaySurfaceView.GestureScaleType;
import com.cd.view.widget.GesturePlaySurfaceView.SimpleOnGestureChangeListener;
import com.hanbang.playsdk.PlaySDK;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Hosts one VideoViewPager that fills the layout and forwards nearly every public call to its
 * VideoPagerAdapter, adding only a log line. The listener fields live here because the adapter's
 * gesture code reads them directly to decide which gestures to enable and whom to call.
 */
public class VideoGridPagerView extends RelativeLayout
{
    final static String TAG = VideoGridPagerView.class.getSimpleName();

    /**
     * Both are created together in initView by every constructor, and the pager's adapter is this
     * mPagerAdapter, so adapter state and the pager's current item describe the same pages.
     */
    protected VideoViewPager mViewPager;
    protected VideoPagerAdapter mPagerAdapter;
    /**
     * Optional; while it is null, page, grid size and device changes are simply not reported.
     */
    protected OnVideoGridPageChangeListener mOnVideoGridPageChangeListener = null;
    /**
     * The three item listeners do double duty: whether each is null decides in onChangeGesture
     * which tap gestures the video surfaces detect at all, so clearing a listener also switches
     * its gesture off.
     */
    protected OnItemClickListener mOnItemClickListener = null;
    protected OnItemDoubleClickListener mOnItemDoubleClickListener = null;
    protected OnItemLongClickListener mOnItemLongClickListener = null;
    /**
     * Built in initView but registered only by onResume and unregistered by onPause, so connection
     * updates reach the grid only between those calls.
     */
    protected BroadcastReceiver mDeviceConnectionStateReceiver;

    /**
     * Callbacks fired from the adapter when the primary page, the grid size or the current device
     * changes.
     */
    public interface OnVideoGridPageChangeListener
    {
        /**
         * channelList is the adapter's own mCurrentChannels list, which is cleared and refilled on
         * the next page change or data rebuild, so a listener that keeps it must copy it.
         */
        void onPageChanged( GridVideoView viewPager, int newPage, List<Channel> channelList );

        void onGridSizeChanged( int newRowCount, int newColumnCount );

        /**
         * Fired only when the first channel's parent device differs by reference from the previous
         * one; either argument is null when its page has no channels.
         */
        void onCurrentDeviceChanged( Device newDevice, Device oldDevice );
    }

    /**
     * For all three item listeners, pageIndex is the pager's current page at event time and item
     * is the touched cell's channel (or, for a zero channel, the channel mapped from the touch
     * point), or null when the cell has none.
     */
    public interface OnItemClickListener
    {
        void onItemClick( GridVideoView gridVideoView, int pageIndex, Channel item );
    }

    public interface OnItemDoubleClickListener
    {
        void onItemDoubleClick( GridVideoView gridVideoView, int pageIndex, Channel item );
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick( GridVideoView gridVideoView, int pageIndex, Channel item );
    }

    /**
     * All three constructors end in initView, so the pager, the adapter and the receiver exist
     * before any setter can be called.
     */
    public VideoGridPagerView( Context context )
    {
        super( context );
        Log.i( TAG, "VideoGridPagerView( Context context )" );
        initView( context );
    }

    public VideoGridPagerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        Log.i( TAG, "VideoGridPagerView( Context context, AttributeSet attrs )" );
        initView( context );
    }

    public VideoGridPagerView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        Log.i( TAG, "VideoGridPagerView( Context context, AttributeSet attrs, int defStyle )" );
        initView( context );
    }

    void initView( Context context )
    {
        Log.i( TAG, "initView( Context context )" );
        mPagerAdapter = new VideoPagerAdapter();
        mViewPager = new VideoViewPager( context );
        mViewPager.setAdapter( mPagerAdapter );
        // With an offscreen limit of 1 the pager keeps the current page plus at most one neighbour
        // on each side, so no more than three GridVideoView pages are attached at once.
        mViewPager.setOffscreenPageLimit( 1 );
        addView( mViewPager, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );

        // 设备连接状态改变通知的接收器
        mDeviceConnectionStateReceiver = new BroadcastReceiver()
        {
            // Reads the serial, the state and the channel-changed flag from the intent extras; a
            // missing state defaults to 0 and a missing flag to false, and a false flag never
            // causes a page rebuild.
            @Override
            public void onReceive( Context context, Intent intent )
            {
                Log.i( TAG, "mDeviceConnectionStateReceiver.onReceive" );
                String deviceSn = intent.getStringExtra( "extra_device_sn" );
                int connectionState = intent.getIntExtra( "extra_connection_state", 0 );
                boolean channelChanged = intent.getBooleanExtra( "extra_channel_changed", false );
                onDeviceConnectionStateChanged( deviceSn, connectionState, channelChanged );
            }
        };
    }

    /**
     * Keeps the user on the same channels across a rebuild. The current page's first channel is
     * captured before the adapter runs, and if the pages were rebuilt the pager jumps to whichever
     * page now holds that channel. Example: a 2x2 grid shows channels 8 to 11 on page 2; a device
     * earlier in the list gains four channels, that first channel moves to index 12, and the view
     * moves to page 12 / 4 = 3.
     */
    void onDeviceConnectionStateChanged( String deviceSn, int connectionState, boolean channelChanged )
    {
        Log.i( TAG, "onDeviceConnectionStateChanged( String deviceSn, int connectionState, boolean channelChanged )" );

        // 记下当前页的第一个通道
        Channel firstChannel = null;
        // Must run before the adapter call, because a channel-list rebuild clears
        // mCurrentChannels.
        if ( !mPagerAdapter.mCurrentChannels.isEmpty() )
        {
            firstChannel = mPagerAdapter.mCurrentChannels.get( 0 );
        }

        if ( mPagerAdapter.onDeviceConnectionStateChanged( deviceSn, connectionState, channelChanged ) )
        {
            int pageIndex = getPageOfChannel( firstChannel );
            // getPageOfChannel gives -1 when there was no first channel or it left the new list;
            // the validity check then leaves the pager where it is, and the equality check avoids
            // a redundant move.
            if ( isValidPage( pageIndex ) && getCurrentPage() != pageIndex )
            {
                setCurrentPage( pageIndex );
            }
        }
    }

    /**
     * The page margin and its drawable belong to the ViewPager itself, so this call takes effect
     * at once, unlike the video margin below.
     */
    public void setPageMargin( Drawable d, int marginPixels )
    {
        Log.i( TAG, "setPageMargin( Drawable d, int marginPixels )" );
        mViewPager.setPageMarginDrawable( d );
        mViewPager.setPageMargin( marginPixels );
    }

    /**
     * Only stores the margins; prepareView applies them when a page view is next bound, so pages
     * already on screen keep their old spacing until they are bound again.
     */
    public void setVideoViewMargin( int xMarginPixels, int yMarginPixels )
    {
        Log.i( TAG, "setVideoViewMargin( int xMarginPixels, int yMarginPixels )" );
        mPagerAdapter.mVideoXMargin = xMarginPixels;
        mPagerAdapter.mVideoYMargin = yMarginPixels;
    }

    /**
     * The adapter keeps only a fixed set of type values and maps any other to its default, then
     * restarts the current page if autoplay is on.
     */
    public void setVideoType( int videoType )
    {
        Log.i( TAG, "setVideoType( int videoType )" );
        mPagerAdapter.setVideoType( videoType );
    }

    public int getVideoType()
    {
        Log.i( TAG, "getVideoType()" );
        return mPagerAdapter.mVideoType;
    }

    /**
     * Sound reaches a channel only while the grid is 1x1; in multi-cell grids the adapter starts
     * every channel with sound off whatever this flag says.
     */
    public void setSound( boolean enable )
    {
        Log.i( TAG, "setSound( boolean enable )" );
        mPagerAdapter.setSound( enable );
    }

    public boolean getSound()
    {
        Log.i( TAG, "getSound()" );
        return mPagerAdapter.mEnableSound;
    }

    /**
     * A null scale type makes the adapter throw NullPointerException; the chosen type is used only
     * in a 1x1 grid, and multi-cell grids use FIT_XY.
     */
    public void setScaleType( GestureScaleType scaleType )
    {
        Log.i( TAG, "setScaleType( GesturePlaySurfaceView.GestureScaleType scaleType )" );
        mPagerAdapter.setScaleType( scaleType );
    }

    public GestureScaleType getScaleType()
    {
        Log.i( TAG, " GesturePlaySurfaceView.GestureScaleType getScaleType()" );
        return mPagerAdapter.mScaleType;
    }

    public void setVideoGesture( boolean enable )
    {
        Log.i( TAG, "setVideoGesture( boolean enable )" );
        mPagerAdapter.setVideoGesture( enable );
    }

    public boolean getVideoGesture()
    {
        Log.i( TAG, "getVideoGesture()" );
        return mPagerAdapter.mVideoGesture;
    }

    public void setGridGesture( boolean enable )
    {
        Log.i( TAG, "setGridGesture( boolean enable )" );
        mPagerAdapter.setGridGesture( enable );
    }

    public boolean getGridGesture()
    {
        Log.i( TAG, "getGridGesture()" );
        return mPagerAdapter.mGridGesture;
    }

    public void setAdjustBrightnessGesture( boolean enable )
    {
        Log.i( TAG, "setAdjustBrightnessGesture( boolean enable )" );
        mPagerAdapter.setAdjustBrightnessGesture( enable );
    }

    public boolean getAdjustBrightnessGesture()
    {
        Log.i( TAG, "getAdjustBrightnessGesture()" );
        return mPagerAdapter.mAdjustBrightnessGesture;
    }

    public void setAdjustVolumeGesture( boolean enable )
    {
        Log.i( TAG, "setAdjustVolumeGesture( boolean enable )" );
        mPagerAdapter.setAdjustVolumeGesture( enable );
    }

    public boolean getAdjustVolumeGesture()
    {
        Log.i( TAG, "getAdjustVolumeGesture()" );
        return mPagerAdapter.mAdjustVolumeGesture;
    }

    /**
     * Handled by the pager, not the adapter: when it is off, swiping between pages is ignored, but
     * taps and drags still reach the video cells.
     */
    public void setScrollGesture( boolean enable )
    {
        Log.i( TAG, "setScrollGesture( boolean enable )" );
        mViewPager.setScrollGesture( enable );
    }

    public boolean getScrollGesture()
    {
        Log.i( TAG, "getScrollGesture()" );
        return mViewPager.mScrollGesture;
    }

    /**
     * Only stores the flag; playback is started by onResume, by page changes in setPrimaryItem, on
     * reconnect and when the video type changes, not by this call.
     */
    public void setAutoPlayPreviewVideo( boolean enable )
    {
        Log.i( TAG, "setAutoPlayPreviewVideo( boolean enable )" );
        mPagerAdapter.mAutoPlayPreviewVideo = enable;
    }

    public boolean getAutoPlayPreviewVideo()
    {
        Log.i( TAG, "getAutoPlayPreviewVideo()" );
        return mPagerAdapter.mAutoPlayPreviewVideo;
    }

    public void setOnVideoGridPageChangeListener( OnVideoGridPageChangeListener l )
    {
        Log.i( TAG, "setOnVideoGridPageChangeListener( OnVideoGridPageChangeListener l )" );
        mOnVideoGridPageChangeListener = l;
    }

    /**
     * Each item-listener setter recomputes gesture flags on the current page right away, so the
     * matching gesture turns on or off without waiting for a page change; other pages get the new
     * flags when they become primary.
     */
    public void setOnItemClickListener( OnItemClickListener l )
    {
        Log.i( TAG, "setOnItemClickListener( OnItemClickListener l )" );
        mOnItemClickListener = l;
        mPagerAdapter.onChangeGesture( getCurrentPageView() );
    }

    public void setOnItemDoubleClickListener( OnItemDoubleClickListener l )
    {
        Log.i( TAG, "setOnItemDoubleClickListener( OnItemDoubleClickListener l )" );
        mOnItemDoubleClickListener = l;
        mPagerAdapter.onChangeGesture( getCurrentPageView() );
    }

    public void setOnItemLongClickListener( OnItemLongClickListener l )
    {
        Log.i( TAG, "setOnItemLongClickListener( OnItemLongClickListener l )" );
        mOnItemLongClickListener = l;
        mPagerAdapter.onChangeGesture( getCurrentPageView() );
    }

    /**
     * Replacing the device list is skipped when it equals the current one; otherwise playback
     * stops, the old devices are stopped and the pages are rebuilt.
     */
    public void setDeviceChannels( List<DeviceChannel> deviceChannels )
    {
        Log.i( TAG, "setDeviceChannels( List<DeviceChannel> deviceChannels )" );
        mPagerAdapter.setDeviceChannels( deviceChannels );
    }

    /**
     * Wraps each device in a DeviceChannel with only its device set; a null list yields an empty
     * list, which clears the grid. Null entries are wrapped too, and later skipped wherever
     * dc.device is checked.
     */
    public void setDevices( List<Device> devices )
    {
        Log.i( TAG, "setDevices( List<Device> devices )" );
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if ( devices != null )
        {
            for ( Device device : devices )
            {
                DeviceChannel dc = new DeviceChannel();
                dc.device = device;
                deviceChannels.add( dc );
            }
        }
        setDeviceChannels( deviceChannels );
    }

    /**
     * A null argument clears the grid to a single empty page.
     */
    public void setDeviceChannel( DeviceChannel dc )
    {
        Log.i( TAG, "setDeviceChannel( DeviceChannel dc )" );
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if ( dc != null )
        {
            deviceChannels.add( dc );
        }
        setDeviceChannels( deviceChannels );
    }

    /**
     * After the list is replaced, the remembered multi-cell grid is reset to 2x2. A later double
     * tap from a 1x1 grid on a device without a zero channel then returns to 2x2, not to a grid
     * kept from an earlier device. The reset happens even when the list was equal and nothing was
     * rebuilt.
     */
    public void setDevice( Device device )
    {
        Log.i( TAG, "setDevice( Device device )" );
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if ( device != null )
        {
            DeviceChannel dc = new DeviceChannel();
            dc.device = device;
            deviceChannels.add( dc );
        }
        setDeviceChannels( deviceChannels );
        mPagerAdapter.mLastRowCount = 2;
        mPagerAdapter.mLastColumnCount = 2;
    }

    /**
     * Returns a copy, so callers can change it without touching the adapter's list.
     */
    public List<DeviceChannel> getDevices()
    {
        Log.i( TAG, " List<DeviceChannel> getDevices()" );
        return new ArrayList<DeviceChannel>( mPagerAdapter.mDeviceChannels );
    }

    /**
     * Rows and columns below 1 are raised to 1. An unchanged size does nothing; otherwise the
     * pages are rebuilt and onGridSizeChanged fires.
     */
    public void setGridSize( int rowCount, int columnCount )
    {
        Log.i( TAG, "setGridSize( int rowCount, int columnCount )" );
        mPagerAdapter.setGridSize( rowCount, columnCount );
    }

    public int getGridRowCount()
    {
        Log.i( TAG, "getGridRowCount()" );
        return mPagerAdapter.mRowCount;
    }

    public int getGridColumnCount()
    {
        Log.i( TAG, "getGridColumnCount()" );
        return mPagerAdapter.mColumnCount;
    }

    public boolean isSingleGrid()
    {
        Log.i( TAG, "isSingleGrid()" );
        return mPagerAdapter.isSingleGrid();
    }

    public int getPageCount()
    {
        Log.i( TAG, "getPageCount()" );
        return mPagerAdapter.getCount();
    }

    /**
     * True for 0 up to getPageCount() - 1; the page count is at least 1 even with no channels.
     */
    public boolean isValidPage( int pageIndex )
    {
        Log.i( TAG, "isValidPage( int pageIndex )" );
        return mPagerAdapter.isValidPage( pageIndex );
    }

    /**
     * Returns a new list on each call; an invalid index gives an empty list rather than an
     * exception.
     */
    public List<Channel> getChannelsInPage( int pageIndex )
    {
        Log.i( TAG, "getChannelsInPage( int pageIndex )" );
        return mPagerAdapter.getChannelsInPage( pageIndex );
    }

    /**
     * Gives -1 when the channel is null or is not in the current flattened list, which is searched
     * with equals.
     */
    public int getPageOfChannel( Channel channel )
    {
        Log.i( TAG, "getPageOfChannel( Channel channel )" );

        return mPagerAdapter.getPageOfChannel( channel );
    }

    /**
     * Finds the channel through the first device whose serial matches, ignoring case; gives -1 for
     * a null or empty serial, a negative index or no match.
     */
    public int getPageOfChannel( String deviceSn, int channelIndex )
    {
        Log.i( TAG, "getPageOfChannel( String deviceSn, int channelIndex )" );

        return mPagerAdapter.getPageOfChannel( deviceSn, channelIndex );
    }

    public void setCurrentPage( int pageIndex )
    {
        Log.i( TAG, "setCurrentPage( int pageIndex )" );
        setCurrentPage( pageIndex, false );
    }

    /**
     * The adapter learns of the switch through setPrimaryItem when the pager next populates; that
     * call stops the old page and may autoplay the new one.
     */
    public void setCurrentPage( int pageIndex, boolean smoothScroll )
    {
        Log.i( TAG, "setCurrentPage( int pageIndex, boolean smoothScroll )" );
        mViewPager.setCurrentItem( pageIndex, smoothScroll );
    }

    public int getCurrentPage()
    {
        Log.i( TAG, "getCurrentPage()" );
        return mViewPager.getCurrentItem();
    }

    /**
     * May be null before the pager's first layout, or after a rebuild between destroyItem and the
     * next setPrimaryItem; the adapter methods that take it return false or do nothing when it is
     * null.
     */
    public GridVideoView getCurrentPageView()
    {
        Log.i( TAG, "GridVideoView getCurrentPageView()" );
        return mPagerAdapter.mCurrentPageView;
    }

    /**
     * Has an effect only while nothing is playing: it re-shows the last picture in every cell of
     * the current page.
     */
    public void refreshCurrentPage()
    {
        Log.i( TAG, "refreshCurrentPage()" );
        mPagerAdapter.refreshCurrentPage();
    }

    /**
     * Returns the adapter's live list, not a copy; it changes on every page change and rebuild.
     */
    public List<Channel> getCurrentPageChannels()
    {
        Log.i( TAG, " getCurrentPageChannels()" );
        return mPagerAdapter.mCurrentChannels;
    }

    /**
     * The parent device of the current page's first channel, or null for an empty page.
     */
    public Device getCurrentDevice()
    {
        Log.i( TAG, "getCurrentDevice()" );
        return mPagerAdapter.mCurrentDevice;
    }

    /**
     * Starts every cell of the current page from startTime; returns false only when there is no
     * current page view, not when a cell fails to start.
     */
    public boolean startVideo( long startTime )
    {
        Log.i( TAG, "startVideo( long startTime )" );
        return mPagerAdapter.startVideo( mPagerAdapter.mCurrentPageView, mPagerAdapter.mCurrentChannels, startTime );
    }

    /**
     * Stops any recording first, then every cell, keeping each cell's last frame visible.
     */
    public void stopVideo()
    {
        Log.i( TAG, "stopVideo()" );
        mPagerAdapter.stopVideo( mPagerAdapter.mCurrentPageView, true );
    }

    /**
     * Set by the adapter's startVideo when at least one cell was started and cleared by stopVideo;
     * it is a page-wide flag and is not tracked per cell.
     */
    public boolean isPlaying()
    {
        Log.i( TAG, "isPlaying()" );
        return mPagerAdapter.mVideoPlaying;
    }

    /**
     * Saves one JPEG for each current-page channel that yields a frame, and returns only the files
     * actually written, possibly none.
     */
    public List<File> snapshot( File pictureDir )
    {
        Log.i( TAG, "snapshot( File pictureDir )" );
        return mPagerAdapter.snapshot( pictureDir );
    }

    public interface OnRecordListener
    {
        void onRecordStopped( List<File> recordFiles );
    }

    /**
     * Returns false when a recording is already running, the directory is unusable, or no channel
     * started recording; l is told once, after every file has ended.
     */
    public boolean startRecord( File recordDir, OnRecordListener l )
    {
        Log.i( TAG, "startRecord( File recordDir, OnRecordListener l )" );
        return mPagerAdapter.startRecord( recordDir, l );
    }

    /**
     * Asks each recording channel to stop; the files are delivered later through the record
     * callbacks, not by this call.
     */
    public void stopRecord()
    {
        Log.i( TAG, "stopRecord()" );
        mPagerAdapter.stopRecord();
    }

    public boolean isRecording()
    {
        Log.i( TAG, "isRecording()" );
        return mPagerAdapter.isRecording();
    }

    /**
     * Recording and playback on the current page are stopped before every device in the list is
     * told to stop, and only then is the receiver unregistered; any exception from unregistering
     * is printed and ignored.
     */
    public void onPause()
    {
        Log.i( TAG, "onPause()" );
        stopRecord();
        stopVideo();

        // 关闭所有设备的所有通道
        for ( DeviceChannel dc : mPagerAdapter.mDeviceChannels )
        {
            if ( dc.device != null )
            {
                dc.device.stopAll();
            }
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( getContext() );
        try
        {
            lbm.unregisterReceiver( mDeviceConnectionStateReceiver );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the receiver for the connection-state action before autoplay starts, so reconnects
     * seen after resume can restart the page.
     */
    public void onResume()
    {
        Log.i( TAG, "onResume()" );

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( getContext() );

        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "action.ydt.device_connection_state_changed" );
            lbm.registerReceiver( mDeviceConnectionStateReceiver, filter );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

        // 自动播放预览视频
        if ( mPagerAdapter.mAutoPlayPreviewVideo )
        {
            // Plays the current page from time 0. It does nothing if the pager has no current page
            // yet; setPrimaryItem autoplays once one appears.
            startVideo( 0 );
        }
    }

    /**
     * The speed applies at once to the current page's channels, and it is reused whenever
     * startVideo begins a channel.
     */
    public void setSpeed( float speed )
    {
        mPagerAdapter.setSpeed( speed );
    }

    /**
     * A ViewPager whose paging by touch can be switched off as a whole.
     */
    protected class VideoViewPager extends ViewPager
    {
        /**
         * True by default, so swiping works until setScrollGesture(false) is called.
         */
        boolean mScrollGesture = true;

        /**
         * Returning false while disabled means the pager does not consume the touch, so it is not
         * dragged.
         */
        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            Log.i( TAG, "onTouchEvent( MotionEvent event )" );
            if ( mScrollGesture )
            {
                return super.onTouchEvent( event );
            }
            return false;
        }

        /**
         * Not intercepting leaves every touch to the child video cells, which keeps their taps and
         * drags working while paging is off.
         */
        @Override
        public boolean onInterceptTouchEvent( MotionEvent event )
        {
            Log.i( TAG, "onInterceptTouchEvent( MotionEvent event )" );
            if ( mScrollGesture )
            {
                return super.onInterceptTouchEvent( event );
            }
            return false;
        }

        public VideoViewPager( Context context )
        {
            super( context );
        }

        void setScrollGesture( boolean enable )
        {
            mScrollGesture = enable;
        }
    }

    /**
     * Holds all grid state. Data flows from the devices into mAllChannels (flattened in
     * onDataSetChanged), then into pages of mRowCount × mColumnCount, then into cells through
     * prepareView. The pager's primary page fills mCurrentChannels, the set that playback, speed,
     * sound, snapshots and recording act on.
     */
    protected class VideoPagerAdapter extends PagerAdapter
    {
        /**
         * Recorded files larger than 256 KiB are kept without reading their duration.
         */
        final static long ENOUGH_RECORD_FILE_LENGTH = 256 * 1024;
        /**
         * The shortest recording kept, in milliseconds; it is checked only for files between the
         * two length limits.
         */
        final static int MIN_RECORD_FILE_DURATION = 3 * 1000;
        /**
         * Recorded files under 4 KiB are deleted without further checks.
         */
        final static long MIN_RECORD_FILE_LENGTH = 4 * 1024;
        /**
         * Lower bound for the page count, so even an empty device list shows one blank page.
         */
        final static int MIN_PAGE_COUNT = 1;
        final static int MIN_ROW_COUNT = 1;
        final static int MIN_COLUMN_COUNT = 1;

        /**
         * Supplies the timestamp part of snapshot and record file names; Locale.US keeps the
         * digits ASCII whatever the device locale.
         */
        final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.US );

        /**
         * The devices as given by the caller; their order fixes the channel order, and so the page
         * order, in mAllChannels.
         */
        final List<DeviceChannel> mDeviceChannels = new ArrayList<DeviceChannel>();
        /**
         * The flattened channel list rebuilt by onDataSetChanged; page p holds the indexes from p
         * × rows × columns up to the next page's start.
         */
        final List<Channel> mAllChannels = new ArrayList<Channel>();
        /**
         * Channels of the primary page; refilled in setPrimaryItem, and emptied by
         * onDataSetChanged until the pager picks a primary page again.
         */
        final List<Channel> mCurrentChannels = new ArrayList<Channel>();

        /**
         * The parent of the first entry in mCurrentChannels, compared by reference to detect
         * device changes.
         */
        Device mCurrentDevice = null;
        GridVideoView mCurrentPageView = null;
        /**
         * Page views released by destroyItem, reused first-in first-out by instantiateItem so
         * views are not recreated on every swipe.
         */
        final Queue<GridVideoView> mPagerRecycler = new LinkedList<GridVideoView>();
        /**
         * A single record session reused across recordings; its lists are emptied when a session
         * finishes.
         */
        RecordTask mRecordTask = new RecordTask();

        int mRowCount = MIN_ROW_COUNT;
        int mColumnCount = MIN_COLUMN_COUNT;
        /**
         * The multi-cell grid to return to from a 1x1 grid on double tap. setGridSize stores the
         * old size here only when it had more than one cell, and the double-tap code sets it to
         * 1x1 when moving off a zero channel.
         */
        int mLastRowCount = 2;
        int mLastColumnCount = 2;
        /**
         * Equals ceil(channels / cells), but is at least MIN_PAGE_COUNT; it is recomputed only in
         * onDataSetChanged.
         */
        int mPageCount = MIN_PAGE_COUNT;
        int mVideoXMargin = 0;
        int mVideoYMargin = 0;

        /**
         * Used only for a 1x1 grid; multi-cell grids start with 40 regardless of this value.
         */
        int mVideoType = 40;
        boolean mEnableSound = false;
        GestureScaleType mScaleType = GestureScaleType.FIT_XY;
        boolean mVideoGesture = false;
        boolean mGridGesture = false;
        boolean mAdjustVolumeGesture = false;
        boolean mAdjustBrightnessGesture = false;

        boolean mAutoPlayPreviewVideo = false;

        /**
         * A page-wide flag, not tracked per cell.
         */
        boolean mVideoPlaying = false;
        float mSpeed = 1.0f;

        /**
         * State of one recording session, shared by every PlaySDKOnRecordFile callback; the lists
         * are Vectors, so each single add, remove or size call is synchronized.
         */
        class RecordTask
        {
            /**
             * Channels still counted as recording; isRecording is true while this list is not
             * empty. Entries leave when their file ends, all at once in stopRecord, or when the
             * final step clears the list.
             */
            final List<Channel> channels = new Vector<Channel>();
            /**
             * Files that passed validation, collected until the session's final step broadcasts
             * them and clears the list.
             */
            final List<File> recordFiles = new Vector<File>();
            /**
             * Channels whose record file has not ended yet. stopRecord leaves them, so the
             * listener hears of the files only once all of them have ended.
             */
            final List<Channel> unendedChannels = new Vector<Channel>();
            /**
             * Set when a channel starts recording and cleared after the listener is called, so one
             * session reports its files once.
             */
            boolean needNotified = false;
        }

        /**
         * Hashes the data that shapes the pages: devices, flattened channels, grid size and page
         * count. prepareView stamps this value on each page view, and getItemPosition compares
         * against it, so pages bound before a change are rebuilt after notifyDataSetChanged.
         * Example: moving from 2x2 to 3x3 changes the hash, so every live page reports
         * POSITION_NONE and is re-instantiated.
         */
        @Override
        public int hashCode()
        {
            Log.i( TAG, "hashCode()" );
            int result = mDeviceChannels.hashCode();
            result = 31 * result + mAllChannels.hashCode();
            result = 31 * result + mRowCount;
            result = 31 * result + mColumnCount;
            result = 31 * result + mPageCount;
            return result;
        }

        /**
         * A view with no tag (as recycleView leaves it) or with a tag from older data reports
         * POSITION_NONE, which makes the pager destroy and re-create that page.
         */
        @Override
        public int getItemPosition( Object object )
        {
            Log.i( TAG, "getItemPosition( Object object )" );
            GridVideoView gvv = (GridVideoView) object;
            // TODO 判断除了hashCode以外的其它情况？
            if ( gvv.getTag() != null && hashCode() == (Integer) gvv.getTag() )
            {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            Log.i( TAG, "public int getCount()" );
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            Log.i( TAG, "isViewFromObject" );
            return view == object;
        }

        /**
         * A recycled view, if any, is taken before a new one is built. The view is added to the
         * container before prepareView binds its channels and stamps the current hash, and the
         * view itself is the key object, matching isViewFromObject.
         */
        @Override
        public Object instantiateItem( ViewGroup container, int position )
        {
            Log.i( TAG, "instantiateItem( ViewGroup container, int position )" );

            GridVideoView gvv = mPagerRecycler.poll();
            if ( gvv == null )
            {
                gvv = new GridVideoView( getContext() );
                Log.i( TAG, "instantiateItem new GridVideoView" );
            }

            container.addView( gvv );
            prepareView( gvv, getChannelsInPage( position ) );

            Log.i( TAG, "instantiateItem position=" + position );
            return gvv;
        }

        /**
         * Clearing mCurrentPageView when its view is destroyed means the next setPrimaryItem sees
         * a different object and refreshes mCurrentChannels, even if the pager hands back the same
         * recycled view. recycleView runs before removal so the cells drop their channels, and
         * then the view joins the queue.
         */
        @Override
        public void destroyItem( ViewGroup container, int position, Object object )
        {
            Log.i( TAG, " destroyItem( ViewGroup container, int position, Object object )" );

            GridVideoView gvv = (GridVideoView) object;
            if ( mCurrentPageView == gvv )
            {
                mCurrentPageView = null;
            }
            recycleView( gvv );
            container.removeView( gvv );
            mPagerRecycler.offer( gvv );

            Log.i( TAG, "destroyItem position=" + position );
        }

        /**
         * The pager calls this on every populate, so the body runs only when the primary object
         * actually changes.
         */
        @Override
        public void setPrimaryItem( ViewGroup container, int position, Object object )
        {
            Log.i( TAG, "setPrimaryItem( ViewGroup container, int position, Object object )" );

            if ( mCurrentPageView != object )
            {
                // The outgoing page is stopped first, which also ends any recording, so playback
                // stays on the primary page.
                stopVideo( mCurrentPageView, true );
                mCurrentPageView = (GridVideoView) object;
                mCurrentChannels.clear();
                mCurrentChannels.addAll( getChannelsInPage( position ) );
                // Saved before recomputing, so the device-change callback can report both the old
                // and the new device.
                Device lastDevice = mCurrentDevice;
                if ( mCurrentChannels.isEmpty() )
                {
                    mCurrentDevice = null;
                }
                else
                {
                    mCurrentDevice = mCurrentChannels.get( 0 ).getParentDevice();
                }
                // Scale type and gesture handlers are applied per page here, because a page built
                // while offscreen may carry settings from before a change.
                onChangeScaleType( mCurrentPageView );
                onChangeGesture( mCurrentPageView );
                if ( mAutoPlayPreviewVideo )
                {
                    startVideo( mCurrentPageView, mCurrentChannels, 0 );
                }
                if ( mOnVideoGridPageChangeListener != null )
                {
                    mOnVideoGridPageChangeListener.onPageChanged( mCurrentPageView, position, mCurrentChannels );
                    if ( mCurrentDevice != lastDevice )
                    {
                        mOnVideoGridPageChangeListener.onCurrentDeviceChanged( mCurrentDevice, lastDevice );
                    }
                }
                Log.i( TAG, "setPrimaryItem position=" + position );
            }
        }

        /**
         * equals compares the lists element by element, so an equal list changes nothing and
         * leaves playback running. Otherwise the page stops without keeping its last frame, every
         * old device is stopped, and the list is replaced (null becomes empty) before the pages
         * are rebuilt.
         */
        void setDeviceChannels( List<DeviceChannel> deviceChannels )
        {
            Log.i( TAG, "setDeviceChannels( List<DeviceChannel> deviceChannels )" );
            if ( !mDeviceChannels.equals( deviceChannels ) )
            {
                stopVideo( mCurrentPageView, false );
                for ( DeviceChannel dc : mDeviceChannels )
                {
                    if ( dc.device != null )
                    {
                        dc.device.stopAll();
                    }
                }
                mDeviceChannels.clear();
                if ( deviceChannels != null )
                {
                    mDeviceChannels.addAll( deviceChannels );
                }
                onDataSetChanged();
            }
        }

        /**
         * Returns true only when the pages were rebuilt because the device reported a channel
         * change; the outer view then restores the current position. A serial that matches no
         * listed device is ignored.
         */
        boolean onDeviceConnectionStateChanged( String deviceSn, int connectionState, boolean channelChanged )
        {
            Log.i( TAG, "onDeviceConnectionStateChanged( String deviceSn, int connectionState,\n                boolean channelChanged )" );

            boolean channelsChanged = false;

            Device foundDevice = null;
            for ( final DeviceChannel dc : mDeviceChannels )
            {
                if ( dc.device != null && dc.device.getDeviceSn().equalsIgnoreCase( deviceSn ) )
                {
                    foundDevice = dc.device;
                    break;
                }
            }

            if ( foundDevice != null )
            {
                if ( channelChanged )
                {
                    onDataSetChanged();
                    channelsChanged = true;
                }
                else
                {
                    // Without a channel change, the current page is restarted as a whole if any of
                    // its channels belongs to the reporting device and autoplay is on; the break
                    // limits this to one restart per broadcast.
                    for ( Channel channel : mCurrentChannels )
                    {
                        Device device = channel.getParentDevice();
                        if ( device.getDeviceSn().equalsIgnoreCase( deviceSn ) )
                        {
                            // 自动播放预览视频
                            if ( mAutoPlayPreviewVideo )
                            {
                                startVideo( mCurrentPageView, mCurrentChannels, 0 );
                            }
                            break;
                        }
                    }
                }
            }

            return channelsChanged;
        }

        /**
         * Example: going from 3x3 to 1x1 stores 3x3 as the last grid, and going on from 1x1 to 2x2
         * leaves it at 3x3, because setGridSize does not store a 1x1 size. The listener is told
         * after onDataSetChanged, so it already sees the new page count.
         */
        void setGridSize( int rowCount, int columnCount )
        {
            Log.i( TAG, "setGridSize( int rowCount, int columnCount )" );
            int newRowCount = Math.max( rowCount, MIN_ROW_COUNT );
            int newColumnCount = Math.max( columnCount, MIN_COLUMN_COUNT );
            if ( newRowCount != mRowCount || newColumnCount != mColumnCount )
            {
                if ( mRowCount > 1 || mColumnCount > 1 )
                {
                    mLastRowCount = mRowCount;
                    mLastColumnCount = mColumnCount;
                }
                mRowCount = newRowCount;
                mColumnCount = newColumnCount;
                onDataSetChanged();
                if ( mOnVideoGridPageChangeListener != null )
                {
                    mOnVideoGridPageChangeListener.onGridSizeChanged( mRowCount, mColumnCount );
                }
            }
        }

        /**
         * Only a changed value is applied, and only to the current page's channels; pages started
         * later pick up mSpeed in startVideo.
         */
        void setSpeed( float speed )
        {
            if ( this.mSpeed != speed )
            {
                this.mSpeed = speed;
                for ( Channel channel : mCurrentChannels )
                {
                    channel.setVideoSpeed( speed );
                }
            }
        }

        /**
         * Clears mCurrentChannels first, so the current-page lists stay empty until the pager's
         * next setPrimaryItem. Example: 10 channels in a 3x3 grid give 10 / 9 = 1 with remainder
         * 1, so 2 pages; no channels give 0, which is raised to 1. notifyDataSetChanged then makes
         * the pager ask getItemPosition about each live page.
         */
        void onDataSetChanged()
        {
            Log.i( TAG, "onDataSetChanged()" );
            mCurrentChannels.clear();
            mAllChannels.clear();
            // Each DeviceChannel is asked for its channels with the current single-grid flag, so
            // the flattened list can differ between 1x1 and multi-cell grids; this is why a
            // grid-size change rebuilds it too.
            for ( DeviceChannel dc : mDeviceChannels )
            {
                if ( dc.device != null )
                {
                    mAllChannels.addAll( dc.getChannels( isSingleGrid() ) );
                }
            }
            int channelCount = mAllChannels.size();
            int gridSize = mRowCount * mColumnCount;
            mPageCount = channelCount / gridSize;
            if ( channelCount % gridSize != 0 )
            {
                ++mPageCount;
            }
            mPageCount = Math.max( mPageCount, MIN_PAGE_COUNT );
            Log.i( TAG, "包含" + mDeviceChannels.size() + "个设备（共" + mAllChannels.size() + "个通道），网格" + mRowCount + "*" + mColumnCount + "（共有" + mPageCount + "页）" );
            notifyDataSetChanged();
        }

        /**
         * Both minimums are 1, so this is true exactly for a 1x1 grid.
         */
        boolean isSingleGrid()
        {
            Log.i( TAG, "isSingleGrid()" );
            return MIN_ROW_COUNT == mRowCount && MIN_COLUMN_COUNT == mColumnCount;
        }

        boolean isValidPage( int pageIndex )
        {
            Log.i( TAG, "isValidPage( int pageIndex )" );
            return ( pageIndex >= 0 ) && ( pageIndex < mPageCount );
        }

        /**
         * Example: 10 channels, a 2x2 grid and page 2 give start 8 and end min(12, 10) = 10, so
         * channels 8 and 9; the last page can hold fewer than rows × columns channels.
         */
        List<Channel> getChannelsInPage( int pageIndex )
        {
            Log.i( TAG, "getChannelsInPage( int pageIndex )" );
            List<Channel> returnedList = new ArrayList<Channel>();
            if ( isValidPage( pageIndex ) )
            {
                try
                {
                    int gridSize = mRowCount * mColumnCount;
                    int start = pageIndex * gridSize;
                    int end = Math.min( start + gridSize, mAllChannels.size() );
                    returnedList.addAll( mAllChannels.subList( start, end ) );
                } catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }

            return returnedList;
        }

        /**
         * Example: index 5 in a 2x2 grid gives page 5 / 4 = 1.
         */
        int getPageOfChannel( Channel channel )
        {
            Log.i( TAG, "getPageOfChannel( Channel channel )" );

            int pageIndex = -1;

            if ( channel != null )
            {
                int index = mAllChannels.indexOf( channel );
                if ( index >= 0 )
                {
                    int gridSize = mRowCount * mColumnCount;
                    pageIndex = index / gridSize;
                }
            }

            return pageIndex;
        }

        int getPageOfChannel( String deviceSn, int channelIndex )
        {
            Log.i( TAG, "getPageOfChannel( String deviceSn, int channelIndex )" );

            int pageIndex = -1;

            if ( deviceSn != null && !deviceSn.isEmpty() && channelIndex >= 0 )
            {
                for ( final DeviceChannel dc : mDeviceChannels )
                {
                    if ( dc.device != null && dc.device.getDeviceSn().equalsIgnoreCase( deviceSn ) )
                    {
                        Channel channel = dc.device.getChannel( channelIndex );
                        pageIndex = getPageOfChannel( channel );
                        break;
                    }
                }
            }

            return pageIndex;
        }

        /**
         * Fills the cells row by row, with k counting across rows, so cell (i, j) gets
         * channelList[i × columns + j], or null when the list is shorter. The cell counts are read
         * from gvv after setGridSize has resized it. Returns false and leaves the view untouched
         * for a null view or list.
         */
        boolean prepareView( final GridVideoView gvv, List<Channel> channelList )
        {
            Log.i( TAG, "prepareView( final GridVideoView gvv, List<Channel> channelList )" );

            boolean result = false;

            if ( gvv != null && channelList != null )
            {
                result = true;

                gvv.setVideoViewMargin( mVideoXMargin, mVideoYMargin );

                gvv.setGridSize( mRowCount, mColumnCount );

                GestureScaleType scaleType = isSingleGrid() ? mScaleType : GestureScaleType.FIT_XY;

                for ( int i = 0, k = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j, ++k )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            videoView.setVideoScaleType( scaleType );
                            Channel channel = null;
                            if ( k < channelList.size() )
                            {
                                channel = channelList.get( k );
                            }
                            videoView.setChannel( channel );
                            videoView.showLastPicture( true );
                        }
                    }
                }

                // Stamped last, so the tag marks a fully bound view; getItemPosition relies on it.
                gvv.setTag( hashCode() );
            }

            return result;
        }

        /**
         * Detaches every cell from its channel and drops the tag, so a view waiting in the
         * recycler cannot pass getItemPosition's hash check.
         */
        boolean recycleView( GridVideoView gvv )
        {
            Log.i( TAG, "recycleView( GridVideoView gvv )" );

            boolean result = false;

            if ( gvv != null )
            {
                result = true;

                for ( int i = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            videoView.setChannel( null );
                        }
                    }
                }

                gvv.setTag( null );
            }

            return result;
        }

        /**
         * Any value other than 10, 20 or 30 is stored as 40; for example, 25 becomes 40. When the
         * value changes and autoplay is on, the current page restarts with the new type; otherwise
         * it is used at the next start. It matters only in a 1x1 grid.
         */
        void setVideoType( int videoType )
        {
            Log.i( TAG, "setVideoType( int videoType )" );
            if ( this.mVideoType != videoType )
            {
                switch ( videoType )
                {
                case 10:
                    this.mVideoType = 10;
                    break;
                case 20:
                    this.mVideoType = 20;
                    break;
                case 30:
                    this.mVideoType = 30;
                    break;
                default:
                    this.mVideoType = 40;
                    break;
                }
                if ( mAutoPlayPreviewVideo )
                {
                    stopVideo( mCurrentPageView, false );
                    startVideo( mCurrentPageView, mCurrentChannels, 0 );
                }
            }
        }

        /**
         * In a 1x1 grid the change goes straight to the single current channel; in a multi-cell
         * grid it is only stored, for use when a 1x1 page next starts.
         */
        void setSound( boolean enable )
        {
            Log.i( TAG, "setSound( boolean enable )" );
            if ( mEnableSound != enable )
            {
                mEnableSound = enable;
                if ( isSingleGrid() && !mCurrentChannels.isEmpty() )
                {
                    Channel channel = mCurrentChannels.get( 0 );
                    channel.setSound( mEnableSound );
                }
            }
        }

        /**
         * An unchanged type does nothing; a change reaches only the current page at once, and
         * other pages get it from prepareView or when they become primary.
         */
        void setScaleType( GestureScaleType scaleType )
        {
            Log.i( TAG, "setScaleType( GesturePlaySurfaceView.GestureScaleType scaleType )" );
            if ( scaleType == null )
            {
                throw new NullPointerException();
            }
            if ( mScaleType != scaleType )
            {
                mScaleType = scaleType;
                onChangeScaleType( mCurrentPageView );
            }
        }

        /**
         * Uses the same rule as prepareView: the stored type only in a 1x1 grid, FIT_XY otherwise;
         * a null view is ignored.
         */
        void onChangeScaleType( GridVideoView gvv )
        {
            Log.i( TAG, "onChangeScaleType( GridVideoView gvv )" );

            if ( gvv != null )
            {
                final GestureScaleType scaleType = isSingleGrid() ? mScaleType : GestureScaleType.FIT_XY;

                for ( int i = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            videoView.setVideoScaleType( scaleType );
                        }
                    }
                }
            }
        }

        /**
         * Each gesture setter recomputes flags on the current page only when the value changes;
         * other pages receive them in setPrimaryItem.
         */
        void setVideoGesture( boolean enable )
        {
            Log.i( TAG, "setVideoGesture( boolean enable )" );
            if ( mVideoGesture != enable )
            {
                mVideoGesture = enable;
                onChangeGesture( mCurrentPageView );
            }
        }

        void setGridGesture( boolean enable )
        {
            Log.i( TAG, "setGridGesture( boolean enable )" );
            if ( mGridGesture != enable )
            {
                mGridGesture = enable;
                onChangeGesture( mCurrentPageView );
            }
        }

        void setAdjustBrightnessGesture( boolean enable )
        {
            Log.i( TAG, "setAdjustBrightnessGesture( boolean enable )" );
            if ( mAdjustBrightnessGesture != enable )
            {
                mAdjustBrightnessGesture = enable;
                onChangeGesture( mCurrentPageView );
            }
        }

        void setAdjustVolumeGesture( boolean enable )
        {
            Log.i( TAG, "setAdjustVolumeGesture( boolean enable )" );
            if ( mAdjustVolumeGesture != enable )
            {
                this.mAdjustVolumeGesture = enable;
                onChangeGesture( mCurrentPageView );
            }
        }

        /**
         * Gesture handler for one cell of one grid view; onChangeGesture installs a new instance
         * for each cell every time it runs, which also resets the scroll state.
         */
        class VideoGesture extends SimpleOnGestureChangeListener
        {
            /**
             * The horizontal limit is the drift that rules out a vertical drag. The vertical limit
             * is the travel needed to start one, the accumulated distance per brightness or volume
             * step, and the brightness change per step.
             */
            final static int HORIZONTAL_SCROLL_THRESHOLD = 16;
            final static int VERTICAL_SCROLL_THRESHOLD = 16;

            final GridVideoView mGridVideoView;
            final SingleVideoView mVideoView;
            /**
             * A reused buffer for getLocationOnScreen, holding x then y.
             */
            int[] mLocation = new int[2];
            /**
             * Scroll distance carried over from events that did not reach a step; it is reset on
             * touch down and after each step.
             */
            float mLastDeltaY = 0f;
            /**
             * Once a drag is taken as vertical it stays vertical until the next touch down, even
             * if its horizontal drift later grows.
             */
            boolean mVerticalScrollFlag = false;

            /**
             * i and j select the cell; the assertions throw unless both the grid and the cell
             * exist.
             */
            VideoGesture( GridVideoView gvv, int i, int j )
            {
                Log.i( TAG, " VideoGesture( GridVideoView gvv, int i, int j )" );

                Assert.assertNotNull( gvv );

                mGridVideoView = gvv;
                mVideoView = gvv.getVideoView( i, j );

                Assert.assertNotNull( mVideoView );
            }

            /**
             * The listener field is read at tap time, so a listener cleared after the gestures
             * were installed is skipped.
             */
            @Override
            public void onImageSingleTapConfirmed( GesturePlaySurfaceView view, RectF current, MotionEvent e )
            {
                Log.i( TAG, "onImageSingleTapConfirmed( GesturePlaySurfaceView view,\n                    RectF current, MotionEvent e )" );
                // mOnItemClickListener 可能已在外部设置null，如果此时还发生点击，需要判断，否则会出现空指针错误
                if ( mOnItemClickListener != null )
                {
                    mOnItemClickListener.onItemClick( mGridVideoView, getCurrentPage(), getMappedChannel( current, e ) );
                }
            }

            /**
             * The double-tap listener hears every double tap. Grid switching follows only when
             * grid gestures are on and the image sits at its original size, so a double tap on a
             * zoomed image does not change the grid.
             */
            @Override
            public void onImageDoubleTap( GesturePlaySurfaceView view, RectF current, MotionEvent e )
            {
                Log.i( TAG, "onImageDoubleTap( GesturePlaySurfaceView view, RectF current,\n                    MotionEvent e )" );
                Channel mappedChannel = getMappedChannel( current, e );
                if ( mOnItemDoubleClickListener != null )
                {
                    mOnItemDoubleClickListener.onItemDoubleClick( mGridVideoView, getCurrentPage(), mappedChannel );
                }

                if ( mGridGesture && mVideoView != null )
                {
                    // mVideoView 处于初始大小的状态才允许执行画面切换
                    if ( current.isEmpty() || GesturePlaySurfaceView.approximatesRectF( current, view.getOriginalDisplayRect() ) )
                    {
                        onChangeGridByDoubleTap( mVideoView.getChannel(), mappedChannel );
                    }
                }
            }

            @Override
            public void onImageLongPress( GesturePlaySurfaceView view, RectF current, MotionEvent e )
            {
                Log.i( TAG, " onImageLongPress( GesturePlaySurfaceView view, RectF current,\n                    MotionEvent e )" );
                if ( mOnItemLongClickListener != null )
                {
                    mOnItemLongClickListener.onItemLongClick( mGridVideoView, getCurrentPage(), getMappedChannel( current, e ) );
                }
            }

            @Override
            public void onImageDown( GesturePlaySurfaceView view, RectF current, MotionEvent e )
            {
                Log.i( TAG, "onImageDown( GesturePlaySurfaceView view, RectF current,\n                    MotionEvent e )" );
                // 初始化
                mLastDeltaY = 0f;
                mVerticalScrollFlag = false;
            }

            /**
             * Side is judged from the touch start: e1's x in screen coordinates is compared with
             * the horizontal centre of the whole grid view. The left half adjusts brightness and
             * the right half volume, whichever cell was touched.
             */
            @Override
            public void onImageScroll( GesturePlaySurfaceView view, RectF current, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
            {
                Log.i( TAG, "onImageScroll( GesturePlaySurfaceView view, RectF current,\n                    MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )" );

                if ( triggerVerticalScroll( view, current, e1, e2 ) )
                {
                    boolean ret = false;

                    view.getLocationOnScreen( mLocation );
                    float motionX = e1.getX() + mLocation[0];

                    mGridVideoView.getLocationOnScreen( mLocation );
                    float centerX = mLocation[0] + mGridVideoView.getWidth() / 2;

                    if ( motionX < centerX )
                    {
                        if ( mAdjustBrightnessGesture )
                        {
                            ret = onAdjustBrightness( mLastDeltaY + distanceY );
                        }
                    }
                    else
                    {
                        if ( mAdjustVolumeGesture )
                        {
                            ret = onAdjustVolume( mLastDeltaY + distanceY );
                        }
                    }
                    // A step resets the carry; otherwise the distance accumulates. Example: three
                    // events of 6 pixels give 6, 12, then 18; the third exceeds 16, takes one step
                    // and resets to 0. Events on a side whose gesture is off keep accumulating,
                    // since ret stays false there.
                    if ( ret )
                    {
                        mLastDeltaY = 0f;
                    }
                    else
                    {
                        mLastDeltaY += distanceY;
                    }
                    mVerticalScrollFlag = true;
                }
            }

            /**
             * An ordinary channel is returned as it is. For a zero channel, the touch point
             * becomes ratios within the displayed image, these go to hitTest, and the parent
             * device's channel at the returned index is used. Example: an image from x 0 to 400
             * touched at x 300 gives xRatio 0.75. A touch outside the image, or a null or empty
             * rect, keeps the zero channel itself.
             */
            Channel getMappedChannel( RectF current, MotionEvent e )
            {
                Log.i( TAG, " getMappedChannel( RectF current, MotionEvent e )" );
                Channel channel = null;
                if ( mVideoView != null && ( channel = mVideoView.getChannel() ) != null )
                {
                    if ( channel.isZeroChannel() && current != null && !current.isEmpty() && e != null && current.contains( e.getX(), e.getY() ) )
                    {
                        float xRatio = ( e.getX() - current.left ) / current.width();
                        float yRatio = ( e.getY() - current.top ) / current.height();
                        int channelIndex = channel.hitTest( xRatio, yRatio );

                        Device device = channel.getParentDevice();
                        channel = device.getChannel( channelIndex );
                    }
                }
                return channel;
            }

            /**
             * Chooses the next grid from the current grid and the tapped cell. From a multi-cell
             * grid it goes to 1x1 on the tapped channel. From 1x1 without a zero channel, it
             * returns to the last multi-cell grid. On a zero channel, it shows the mapped channel
             * alone. On an ordinary channel, it goes to the last grid if that was multi-cell,
             * otherwise back to the zero channel. setGridSize rebuilds the pages before
             * getPageOfChannel runs, so the index fits the new layout.
             */
            void onChangeGridByDoubleTap( Channel channel, Channel mappedChannel )
            {
                Log.i( TAG, " onChangeGridByDoubleTap( Channel channel, Channel mappedChannel )" );
                if ( channel != null && mappedChannel != null )
                {
                    int pageIndex = -1;

                    Device device = channel.getParentDevice();
                    Channel zeroChannel = device.getZeroChannel();
                    if ( isSingleGrid() )
                    {
                        // 没有0通道：切换回上一次的多画面
                        if ( zeroChannel == null )
                        {
                            setGridSize( mLastRowCount, mLastColumnCount );
                            pageIndex = getPageOfChannel( channel );
                        }
                        // 当前是0通道
                        else if ( channel == zeroChannel )
                        {
                            // 切换到对应单通道
                            pageIndex = getPageOfChannel( mappedChannel );
                            // Storing 1x1 here makes the next double tap on that single channel
                            // return to the zero channel instead of opening a multi-cell grid.
                            mLastColumnCount = 1;
                            mLastRowCount = 1;
                        }
                        // 当前是非0通道
                        else
                        {
                            // 上一次是多画面：切换回多画面
                            if ( mLastColumnCount != 1 || mLastRowCount != 1 )
                            {
                                setGridSize( mLastRowCount, mLastColumnCount );
                                pageIndex = getPageOfChannel( channel );
                            }
                            // 上一次是单画面
                            else
                            {
                                // 退回0通道
                                pageIndex = getPageOfChannel( zeroChannel );
                            }
                        }
                    }
                    else
                    {
                        // 回到单画面
                        setGridSize( 1, 1 );
                        pageIndex = getPageOfChannel( channel );
                    }
                    // pageIndex can be -1 when the channel is not in the rebuilt list; it is
                    // passed to the pager as it is.
                    setCurrentPage( pageIndex );
                }
            }

            /**
             * True when both events are single-finger, when the drag is already vertical or has
             * horizontal drift under 16 and vertical travel over 16, and when the image is
             * unzoomed. Example: a drag from (100, 100) to (110, 130) qualifies; one to (120, 130)
             * does not, unless the flag is already set.
             */
            boolean triggerVerticalScroll( GesturePlaySurfaceView view, RectF current, MotionEvent e1, MotionEvent e2 )
            {
                Log.i( TAG, "triggerVerticalScroll( GesturePlaySurfaceView view, RectF current,\n                    MotionEvent e1, MotionEvent e2 )" );
                return // 都是一指操作
                e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1
                        // 已经触发了垂直操作，或者没有触发水平操作
                        && ( mVerticalScrollFlag || ( !( Math.abs( e1.getX() - e2.getX() ) >= HORIZONTAL_SCROLL_THRESHOLD ) && !( Math.abs( e1.getY() - e2.getY() ) <= VERTICAL_SCROLL_THRESHOLD ) ) )
                        // 基本等于初始大小
                        && ( current.isEmpty() || GesturePlaySurfaceView.approximatesRectF( current, view.getOriginalDisplayRect() ) );
            }

            /**
             * Steps up above +16 and down below -16; between them it calls adjustBrightness(0),
             * which only shows the popup. It returns whether a step was taken, so the caller knows
             * to reset the carry.
             */
            boolean onAdjustBrightness( float deltaY )
            {
                Log.i( TAG, "onAdjustBrightness( float deltaY )" );

                boolean ret = false;
                if ( deltaY > VERTICAL_SCROLL_THRESHOLD )
                {
                    adjustBrightness( 1 );
                    ret = true;
                }
                else if ( deltaY < -VERTICAL_SCROLL_THRESHOLD )
                {
                    adjustBrightness( -1 );
                    ret = true;
                }
                else
                {
                    adjustBrightness( 0 );
                }
                return ret;
            }

            /**
             * Uses the same thresholds as onAdjustBrightness but steps the music stream volume
             * instead.
             */
            boolean onAdjustVolume( float deltaY )
            {
                Log.i( TAG, "onAdjustVolume( float deltaY )" );

                boolean ret = false;
                if ( deltaY > VERTICAL_SCROLL_THRESHOLD )
                {
                    adjustVolume( 1 );
                    ret = true;
                }
                else if ( deltaY < -VERTICAL_SCROLL_THRESHOLD )
                {
                    adjustVolume( -1 );
                    ret = true;
                }
                else
                {
                    adjustVolume( 0 );
                }
                return ret;
            }

            /**
             * Changes the system brightness by 16 per step, then reads it back for the popup.
             * Example: a brightness of 128 with a popup maximum of 100 gives progress 128 / 255 ×
             * 100 = 50.
             */
            void adjustBrightness( int flag )
            {
                Log.i( TAG, "adjustBrightness( int flag )" );

                int brightness = AdjustBrightness.getSystemBrightness( getContext() );

                // 调节亮度
                if ( flag > 0 )
                {
                    AdjustBrightness.setSystemBrightness( getContext(), brightness + VERTICAL_SCROLL_THRESHOLD );
                }
                else if ( flag < 0 )
                {
                    AdjustBrightness.setSystemBrightness( getContext(), brightness - VERTICAL_SCROLL_THRESHOLD );
                }

                Log.i( TAG, "调节亮度值=" + brightness );

                AdjustVolumeBrightnessPopupWindow popupWindow = AdjustVolumeBrightnessPopupWindow.getInstance( getContext() );
                int progress = (int) ( AdjustBrightness.getSystemBrightness( getContext() ) / 255f * popupWindow.getMaxProgress() );
                popupWindow.setBrightnessProgress( progress );
                // The popup is centred on the root view, or on this view when there is no root.
                View view = getRootView();
                if ( view == null )
                {
                    view = VideoGridPagerView.this;
                }
                popupWindow.showAtLocation( view, Gravity.CENTER, 0, 0 );
            }

            /**
             * Moves STREAM_MUSIC by one index with no flags, so no system volume UI appears, and
             * the popup shows the value read back. Example: volume 7 of 15 with a popup maximum of
             * 100 gives 7 / 15 × 100 = 46.
             */
            void adjustVolume( int flag )
            {
                Log.i( TAG, " adjustVolume( int flag )" );

                AudioManager am = (AudioManager) getContext().getSystemService( Context.AUDIO_SERVICE );
                int maxVolume = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
                int volume = am.getStreamVolume( AudioManager.STREAM_MUSIC );

                // 调节音量
                if ( flag > 0 )
                {
                    am.setStreamVolume( AudioManager.STREAM_MUSIC, volume + 1, 0 );
                }
                else if ( flag < 0 )
                {
                    am.setStreamVolume( AudioManager.STREAM_MUSIC, volume - 1, 0 );
                }

                Log.i( TAG, "调节音量=" + volume );

                AdjustVolumeBrightnessPopupWindow popupWindow = AdjustVolumeBrightnessPopupWindow.getInstance( getContext() );
                int progress = (int) ( am.getStreamVolume( AudioManager.STREAM_MUSIC ) / (float) maxVolume * popupWindow.getMaxProgress() );
                popupWindow.setVolumeProgress( progress );
                View view = getRootView();
                if ( view == null )
                {
                    view = VideoGridPagerView.this;
                }
                popupWindow.showAtLocation( view, Gravity.CENTER, 0, 0 );
            }
        }

        /**
         * Builds one bitmask for every cell on the page. A tap type is on only while its listener
         * is set; down and scroll are on for brightness or volume drags; the zoom set (double tap,
         * drag, scroll, scale) is on only in a 1x1 grid with video gestures enabled; double tap is
         * also on for grid switching. A null view does nothing.
         */
        void onChangeGesture( final GridVideoView gvv )
        {
            Log.i( TAG, "onChangeGesture( final GridVideoView gvv )" );
            if ( gvv != null )
            {
                int enableGestureFlag = 0;

                if ( mOnItemClickListener != null )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_SINGLE_TAP;
                }
                if ( mOnItemDoubleClickListener != null )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_DOUBLE_TAP;
                }
                if ( mOnItemLongClickListener != null )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_LONG_PRESS;
                }
                if ( mAdjustBrightnessGesture || mAdjustVolumeGesture )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_DOWN | GesturePlaySurfaceView.GESTURE_SCROLL;
                }
                if ( mVideoGesture && isSingleGrid() )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_DOUBLE_TAP | GesturePlaySurfaceView.GESTURE_DRAG | GesturePlaySurfaceView.GESTURE_SCROLL | GesturePlaySurfaceView.GESTURE_SCALE;
                }
                if ( mGridGesture )
                {
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_DOUBLE_TAP;
                }

                for ( int i = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            GesturePlaySurfaceView viewport = videoView.getVideoViewport();

                            viewport.setEnableGestureFlag( enableGestureFlag );

                            // A fresh handler for each cell replaces the old one, so its scroll
                            // state starts clean.
                            viewport.setOnGestureChangeListener( new VideoGesture( gvv, i, j ) );
                        }
                    }
                }
            }
        }

        /**
         * Binds channels to cells the same way prepareView does, then starts each cell. In a
         * multi-cell grid every cell uses type 40 with sound off; only a 1x1 grid uses the stored
         * type and sound. An empty channel list starts nothing and puts the offline message in
         * every cell. Cells past the end of a non-empty list still get startVideo with a null
         * channel. Returns true whenever the view and the list are non-null.
         */
        boolean startVideo( GridVideoView gvv, List<Channel> channelList, long startTime )
        {
            Log.i( TAG, "startVideo( GridVideoView gvv, List<Channel> channelList, long startTime )" );
            boolean result = false;

            if ( gvv != null && channelList != null )
            {
                result = true;

                int videoType = 40;
                boolean enableSound = false;
                if ( isSingleGrid() )
                {
                    videoType = mVideoType;
                    enableSound = mEnableSound;
                }

                for ( int i = 0, k = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j, ++k )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            Channel channel = null;
                            if ( k < channelList.size() )
                            {
                                channel = channelList.get( k );
                            }
                            videoView.setChannel( channel );
                            if ( channelList.isEmpty() )
                            {
                                videoView.showLastPicture( false );
                                videoView.showLoadingAnimation( false );
                                videoView.setMessage( ManagerError.getErrorMessage( VideoGridPagerView.this.getContext(), ManagerError.ERROR_DEVICE_OFFLINE ) );
                            }
                            else
                            {
                                if ( channel != null )
                                {
                                    channel.setSound( enableSound );
                                    channel.setVideoSpeed( mSpeed );
                                }
                                videoView.startVideo( startTime, videoType );
                                mVideoPlaying = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Stopping any recording comes first, so every path that stops the page (page change, data
         * change, pause) also ends recording. Each cell is stopped, its spinner and message are
         * cleared, and its last frame is shown or hidden according to showLastPicture.
         */
        boolean stopVideo( GridVideoView gvv, boolean showLastPicture )
        {
            Log.i( TAG, "stopVideo( GridVideoView gvv, boolean showLastPicture )" );
            boolean result = false;

            if ( gvv != null )
            {
                result = true;

                stopRecord();

                for ( int i = 0; i < gvv.getRowCount(); ++i )
                {
                    for ( int j = 0; j < gvv.getColumnCount(); ++j )
                    {
                        SingleVideoView videoView = gvv.getVideoView( i, j );
                        if ( videoView != null )
                        {
                            videoView.stopVideo();
                            videoView.showLoadingAnimation( false );
                            videoView.setMessage( "" );
                            videoView.showLastPicture( showLastPicture );
                        }
                    }
                }

                mVideoPlaying = false;
            }

            return result;
        }

        /**
         * Writes each current channel's snapshot buffer unchanged to a .jpg file and skips
         * channels that return null. The directory is created if needed and must end up as a
         * directory; otherwise, as with a null directory, the empty list is returned.
         */
        List<File> snapshot( File pictureDir )
        {
            Log.i( TAG, "snapshot( File pictureDir )" );

            long startTime = System.nanoTime();
            List<File> snapshotFiles = new ArrayList<File>();

            if ( pictureDir != null )
            {
                pictureDir.mkdirs();
                if ( pictureDir.isDirectory() && pictureDir.exists() )
                {
                    for ( Channel channel : mCurrentChannels )
                    {
                        byte[] pictureBuffer = channel.snapshot();
                        if ( pictureBuffer != null )
                        {
                            // The name joins the device name, "ch" with the one-based channel
                            // number in two digits, and the local time to the second; for example,
                            // index 2 gives ch03.
                            Device device = channel.getParentDevice();
                            // IPCAM_002_ch03_20140407_151256.jpg
                            String fileName = device.getDeviceParam().deviceName + "_" + String.format( Locale.US, "ch%02d", channel.getIndex() + 1 ) + "_" + mDateTimeFormat.format( Calendar.getInstance().getTime() ) + ".jpg";
                            boolean saved = false;
                            File snapshotFile = null;
                            try
                            {
                                snapshotFile = new File( pictureDir, fileName );
                                BufferedOutputStream outFile = new BufferedOutputStream( new FileOutputStream( snapshotFile ) );
                                outFile.write( pictureBuffer );
                                outFile.close();
                                // The file's modified time is set to the channel's video timestamp
                                // when that is positive, otherwise it keeps the write time; the
                                // broadcast then asks the media scanner to index the file.
                                long timestamp = channel.getVideoTimestamp();
                                if ( timestamp > 0 )
                                {
                                    snapshotFile.setLastModified( timestamp );
                                }
                                getContext().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( snapshotFile ) ) );
                                saved = true;
                            } catch ( Exception e )
                            {
                                e.printStackTrace();
                            }
                            // A file is listed only if every step up to and including the scan
                            // broadcast succeeded.
                            if ( saved )
                            {
                                snapshotFiles.add( snapshotFile );
                            }
                        }
                    }

                    long endTime = System.nanoTime();
                    Log.i( TAG, "保存" + snapshotFiles.size() + "张图像，用时" + ( endTime - startTime ) / 1000 / 1000 + "ms" );
                }
            }

            return snapshotFiles;
        }

        /**
         * Record callback for one channel: it judges that channel's file when the file ends, then
         * checks whether the whole session is finished.
         */
        class PlaySDKOnRecordFile implements PlaySDK.OnRecordFileListener
        {
            Channel mChannel;
            long mTimestamp;
            OnRecordListener mOnRecordListener;
            /**
             * Starts true; an error callback or a failed check sets it false, and no later step
             * sets it back to true, so such a file is deleted.
             */
            boolean mRecordOk;

            PlaySDKOnRecordFile( Channel channel, long timestamp, final OnRecordListener l )
            {
                Log.i( TAG, " PlaySDKOnRecordFile( Channel channel, long timestamp, OnRecordListener l )" );

                mChannel = channel;
                mTimestamp = timestamp;
                mOnRecordListener = l;
                mRecordOk = true;
            }

            /**
             * Marks the file bad and asks the player to stop recording; when the end of the file
             * is reported, it is deleted.
             */
            @Override
            public void onRecordErrorFile( PlaySDK player, int errorCode )
            {
                Log.i( TAG, " onRecordErrorFile( PlaySDK player, int errorCode )" );
                mRecordOk = false;
                player.stopRecordFile();
            }

            /**
             * A missing file, or one under 4 KiB, is rejected. A file over 256 KiB is kept without
             * reading its duration. A file between the two needs a readable duration of at least
             * 3000 ms. Example: a 100 KiB file lasting 2.5 s is deleted, while a 300 KiB file of
             * any length is kept.
             */
            @Override
            public void onRecordFileEnd( PlaySDK player, final String filePath )
            {
                Log.i( TAG, " onRecordFileEnd( PlaySDK player, String filePath )" );

                // 保存已经录像的文件
                File recordFile = new File( filePath );

                // Stays -1 in the log unless the duration was read.
                long duration = -1;

                if ( mRecordOk )
                {
                    // 判断文件是否有效
                    if ( !recordFile.exists() )
                    {
                        mRecordOk = false;
                    }
                    else
                    {
                        long length = recordFile.length();
                        if ( length < MIN_RECORD_FILE_LENGTH )
                        {
                            mRecordOk = false;
                        }
                        else if ( length > ENOUGH_RECORD_FILE_LENGTH )
                        {
                            mRecordOk = true;
                        }
                        else
                        {
                            // 读取文件时长，过短的录像视为无效
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try
                            {
                                mmr.setDataSource( filePath );
                                // A missing duration makes Long.valueOf throw, and the catch then
                                // treats the file as bad.
                                duration = Long.valueOf( mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
                                if ( duration < MIN_RECORD_FILE_DURATION )
                                {
                                    mRecordOk = false;
                                }
                            } catch ( Exception e )
                            {
                                e.printStackTrace();
                                mRecordOk = false;
                            } finally
                            {
                                // release() throws IOException from API 29 on.
                                try
                                {
                                    mmr.release();
                                } catch ( Exception e )
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                if ( mRecordOk )
                {
                    // 文件时间设置为设备时间
                    if ( mTimestamp > 0 )
                    {
                        recordFile.setLastModified( mTimestamp );
                    }
                    // Valid files wait in the session list; they are broadcast and reported only
                    // in the final step.
                    mRecordTask.recordFiles.add( recordFile );

                    Log.i( TAG, "保存录像成功：" + filePath + ", length=" + recordFile.length() + "bytes, duration=" + duration + "ms" );
                }
                else
                {
                    Log.w( TAG, "保存录像失败：" + filePath + ", length=" + recordFile.length() + "bytes, duration=" + duration + "ms" );
                    recordFile.delete();
                }

                // The channel is removed once its file is dealt with. When the last one is
                // removed, isRecording() turns false, and when the last file has ended the final
                // step runs.
                mRecordTask.channels.remove( mChannel );
                mRecordTask.unendedChannels.remove( mChannel );

                onPostRecordFileEnd();
            }

            /**
             * The final step runs only when no channel is left recording and every started file
             * has ended. It is posted to the view, so the scan broadcasts and the listener run on
             * the UI thread. The listener gets a copy, because the lists are cleared afterwards
             * for the next session.
             */
            void onPostRecordFileEnd()
            {
                Log.i( TAG, "onPostRecordFileEnd()" );
                if ( !isRecording() && mRecordTask.unendedChannels.isEmpty() )
                {
                    VideoGridPagerView.this.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for ( File recordFile : mRecordTask.recordFiles )
                            {
                                getContext().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( recordFile ) ) );
                            }
                            // needNotified belongs to the session, so the listener is called at
                            // most once per session even if the final step is posted more than
                            // once; mOnRecordListener is the one passed to startRecord.
                            if ( mRecordTask.needNotified )
                            {
                                if ( mOnRecordListener != null )
                                {
                                    mOnRecordListener.onRecordStopped( new ArrayList<File>( mRecordTask.recordFiles ) );
                                }
                                mRecordTask.needNotified = false;
                            }
                            mRecordTask.channels.clear();
                            mRecordTask.recordFiles.clear();
                        }
                    } );
                }
            }
        }

        /**
         * Each current channel tries to record into its own .mp4 file, named like the snapshots,
         * and only channels whose startRecord returns true join the session. The video timestamp
         * is taken now, to become the file's modified time when the file ends.
         */
        boolean startRecord( File recordDir, final OnRecordListener l )
        {
            Log.i( TAG, "startRecord( File recordDir, final OnRecordListener l )" );
            if ( isRecording() )
            {
                // 防止重复录像
                return false;
            }

            boolean recordOk = false;

            if ( recordDir != null )
            {
                recordDir.mkdirs();
                if ( recordDir.isDirectory() && recordDir.exists() )
                {
                    for ( Channel channel : mCurrentChannels )
                    {
                        Device device = channel.getParentDevice();
                        // IPCAM_002_ch03_20140407_151256.mp4
                        String fileName = device.getDeviceParam().deviceName + "_" + String.format( Locale.US, "ch%02d", channel.getIndex() + 1 ) + "_" + mDateTimeFormat.format( Calendar.getInstance().getTime() ) + ".mp4";
                        String recordPath = recordDir.getAbsolutePath() + File.separator + fileName;
                        Log.i( TAG, "尝试开始录像：" + recordPath );
                        long timestamp = channel.getVideoTimestamp();
                        if ( channel.startRecord( recordPath, new PlaySDKOnRecordFile( channel, timestamp, l ) ) )
                        {
                            mRecordTask.channels.add( channel );
                            mRecordTask.unendedChannels.add( channel );
                            mRecordTask.needNotified = true;
                        }
                    }

                    // True when at least one channel started; channels that failed are not
                    // retried.
                    recordOk = isRecording();
                }
            }

            return recordOk;
        }

        /**
         * Iterates over a copy, so an end callback that runs inside the loop and removes its
         * channel does not disturb the iteration. Clearing channels makes isRecording false at
         * once, while unendedChannels keeps the session open until every file has ended.
         */
        void stopRecord()
        {
            Log.i( TAG, "stopRecord()" );
            if ( isRecording() )
            {
                List<Channel> channels = new ArrayList<Channel>( mRecordTask.channels );
                for ( Channel channel : channels )
                {
                    channel.stopRecord();
                }
                mRecordTask.channels.clear();
            }
        }

        boolean isRecording()
        {
            Log.i( TAG, "isRecording()" );
            return !mRecordTask.channels.isEmpty();
        }

        void refreshCurrentPage()
        {
            Log.i( TAG, "refreshCurrentPage()" );

            if ( mCurrentPageView != null )
            {
                // While playing, the cells show live video, so last pictures are restored only
                // when playback is stopped.
                if ( !mVideoPlaying )
                {
                    for ( int i = 0; i < mCurrentPageView.getRowCount(); ++i )
                    {
                        for ( int j = 0; j < mCurrentPageView.getColumnCount(); ++j )
                        {
                            SingleVideoView videoView = mCurrentPageView.getVideoView( i, j );
                            if ( videoView != null )
                            {
                                videoView.showLastPicture( true );
                            }
                        }
                    }
                }
            }
        }
    }
}
