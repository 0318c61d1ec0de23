package com.zendeza.connection;

/**
 * 回放接口
 */
public interface IPlayback {

	/**
	 * @return 是否正在播放
	 */
	public boolean isPlay();

	/**
	 * 设置播放模式，-NA
	 * 
	 * @param playbackMode
	 *            播放模式——时间间隔-NA
	 * @param playbackSpeed
	 *            播放速率
	 */
	public void setPlayMode(String playbackMode, String playbackSpeed);

	/**
	 * 设置位图回调，-NA
	 * 
	 * @param isNeedBitmapCallback
	 *            是否需要位图回调
	 */
	public void setBitmapCallBack(boolean isNeedBitmapCallback);

	/**
	 * 设置位图回调及解码，
	 * 
	 * @param isNeedBitmapCallback
	 *            是否需要位图回调
	 */
	public void setBitmapCallBackAndDecode(boolean isNeedBitmapCallback);

	/**
	 * 设置当前播放的时间，
	 * 
	 * @param currentTime
	 *            当前播放的时间
	 */
	public void setCurrentTime(long currentTime);
	
	/**
	 * 暂停，
	 */
	public void setPause();
	
	/**
	 * 播放，
	 */
	public void setPlay();
	
	/**
	 * 查看上一次的播放时间，
	 * 
	 * @return 时间
	 */
	public long getLastCurrentTime();

	/**
	 * 清除播放队列，
	 */
	public void clearHttpQueue();
}
