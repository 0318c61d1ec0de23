/*
 * Abstract playback control: start, stop, pause, resume with new listeners, and mute toggling.
 */
package com.zendeza.connection;

import acti.data.struct.ListenerGroup;

public abstract class Stream
{

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract void resume(ListenerGroup listenerGroup);

	public abstract void setMute(boolean mute);

}
